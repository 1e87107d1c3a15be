/*
 * Static one-line wrappers that each build a platform object, set one BitmapFactory.Options field,
 * or forward a call to a given view or widget. No state is shared and no call order is required.
 * Each method passes its arguments through unchanged and returns whatever the wrapped constructor
 * or method returns.
 */
package androidx.tracing;

import android.app.Notification;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.media.session.MediaSessionManager;
import android.security.keystore.KeyGenParameterSpec;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.WindowInsets;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.fraggjkee.smsconfirmationview.SmsConfirmationView;

import dalvik.system.DelegateLastClassLoader;

public final class Trace$$ExternalSyntheticApiModelOutline0 {

    public static Notification.DecoratedMediaCustomViewStyle newDecoratedMediaCustomViewStyle() {
        return new Notification.DecoratedMediaCustomViewStyle();
    }

    public static MediaSessionManager.RemoteUserInfo newRemoteUserInfo(String packageName, int pid, int uid) {
        return new MediaSessionManager.RemoteUserInfo(packageName, pid, uid);
    }

    /**
     * The builder comes back unconfigured, so the caller still sets key parameters and calls
     * build; purposes is a bit mask of KeyProperties purpose flags.
     */
    public static KeyGenParameterSpec.Builder newKeyGenParameterSpecBuilder(String keystoreAlias, int purposes) {
        return new KeyGenParameterSpec.Builder(keystoreAlias, purposes);
    }

    /**
     * outConfig is normally filled in by a decode, so setting it here replaces what an earlier
     * decode reported.
     */
    public static void setOutConfig(BitmapFactory.Options options, Bitmap.Config config) {
        options.outConfig = config;
    }

    /**
     * The decoder reads inPreferredColorSpace at decode time, so it must be set before the options
     * reach a decode call.
     */
    public static void setInPreferredColorSpace(BitmapFactory.Options options, ColorSpace colorSpace) {
        options.inPreferredColorSpace = colorSpace;
    }

    public static void m_2() {
    }

    public static void setOutColorSpace(BitmapFactory.Options options, ColorSpace colorSpace) {
        options.outColorSpace = colorSpace;
    }

    public static void m$1() {
    }

    public static void saveAttributeDataForStyleable(RecyclerView recyclerView, Context context, int[] styleable, AttributeSet attrs, TypedArray typedArray, int defStyleAttr, int defStyleRes) {
        recyclerView.saveAttributeDataForStyleable(context, styleable, attrs, typedArray, defStyleAttr, defStyleRes);
    }

    public static void saveAttributeDataForStyleable(ViewPager2 viewPager2, Context context, int[] styleable, AttributeSet attrs, TypedArray typedArray, int defStyleAttr, int defStyleRes) {
        viewPager2.saveAttributeDataForStyleable(context, styleable, attrs, typedArray, defStyleAttr, defStyleRes);
    }

    /**
     * type picks a floating or primary action mode; the result is null when no mode starts.
     */
    public static ActionMode startActionMode(SmsConfirmationView view, ActionMode.Callback callback, int type) {
        return view.startActionMode(callback, type);
    }

    /**
     * This loader searches dexPath before asking parent, except for platform classes.
     */
    public static DelegateLastClassLoader newDelegateLastClassLoader(String dexPath, ClassLoader parent) {
        return new DelegateLastClassLoader(dexPath, parent);
    }

    /**
     * Returns null while the drawer layout is not attached to a window.
     */
    public static WindowInsets getRootWindowInsets(DrawerLayout drawerLayout) {
        return drawerLayout.getRootWindowInsets();
    }
}
