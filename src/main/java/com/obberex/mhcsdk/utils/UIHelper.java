package com.obberex.mhcsdk.utils;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.mhcsdk.AESCipher;
import com.obberex.mhcsdk.AppOperationsIf;
import com.obberex.mhcsdk.Config;
import com.obberex.mhcsdk.MHCDialog;
import com.obberex.mhcsdk.MHCSDK;
import com.obberex.mhcsdk.NavigationInterface;

/**
 * Screen, preference and dialog helpers of the SDK. The app's MhcUIHelper uses the same
 * preference store and cipher through these methods.
 */
public class UIHelper {
    private static final String TAG = "UIHelper";
    public static final String PREFERENCES = "mhc_preferences";

    public static SharedPreferences getApplicationPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** Also kept in the SDK configuration, where Config reads the servers. */
    public static void storeValue(Context context, String key, String value) {
        getApplicationPreferences(context).edit().putString(key, value).apply();
        MHCSDK.storeValue(key, value);
    }

    public static String getStoredValue(Context context, String key, String defaultValue) {
        return getApplicationPreferences(context).getString(key, defaultValue);
    }

    /** Stored as "shio:ciphertext"; an empty value is stored as it is. */
    public static void storeEncryptedValue(Context context, String key, String value) {
        String stored = "";
        if (value != null && !value.isEmpty()) {
            try {
                String[] encrypted = new AESCipher().encrypt(value);
                stored = encrypted[1] + ":" + encrypted[0];
            } catch (Exception e) {
                Log.e(TAG, "Error encrypting " + key + ": " + e);
            }
        }
        getApplicationPreferences(context).edit().putString(key, stored).apply();
    }

    public static String getDecryptedValue(Context context, String key, String defaultValue) {
        String stored = getApplicationPreferences(context).getString(key, "");
        int separator = stored.indexOf(':');
        if (separator < 0) {
            return defaultValue;
        }
        try {
            return AESCipher.decrypt(stored.substring(separator + 1), stored.substring(0, separator));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /** Keeps the session cookie for the server's WebViews; API calls send MhcUser's session key. */
    public static void handleSessionKey(Context context, String sessionKey, String serverName) {
        if (serverName == null || serverName.isEmpty()) {
            serverName = Config.getServer();
        }
        CookieManager.getInstance().setCookie(serverName, "sessionid=" + sessionKey);
    }

    public static float convertDpToPixel(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static float convertPixelsToDp(float px, Context context) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    public static int getPadding(Context context, int dp) {
        return (int) convertDpToPixel(dp, context);
    }

    public static Point getDeviceSize(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    public static int getDeviceWidth(Activity activity) {
        return getDeviceSize(activity).x;
    }

    public static int getDeviceHeight(Activity activity) {
        return getDeviceSize(activity).y;
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (options.outHeight > reqHeight || options.outWidth > reqWidth) {
            int halfHeight = options.outHeight / 2;
            int halfWidth = options.outWidth / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /** Drops the scheme, e.g. "com.obberex://PageLayout/page-3" gives "PageLayout/page-3". */
    public static String sanitizeInAppLink(String link) {
        if (link == null) {
            return "";
        }
        int scheme = link.indexOf("://");
        if (scheme >= 0) {
            link = link.substring(scheme + 3);
        }
        while (link.startsWith("/")) {
            link = link.substring(1);
        }
        return link;
    }

    /** Dims a view while it is pressed. */
    public static void addTouchFeedback(View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setAlpha(0.5f);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    v.setAlpha(1f);
                }
                return false;
            }
        });
    }

    public static Path composeRoundedRectPath(RectF rect, float topLeft, float topRight, float bottomRight, float bottomLeft) {
        Path path = new Path();
        path.addRoundRect(rect, new float[]{topLeft, topLeft, topRight, topRight,
                bottomRight, bottomRight, bottomLeft, bottomLeft}, Path.Direction.CW);
        return path;
    }

    public static DatePickerDialog getHoloDatePicker(Context context, DatePickerDialog.OnDateSetListener listener,
                                                     int year, int month, int day) {
        return new DatePickerDialog(context, android.R.style.Theme_Holo_Light_Dialog, listener, year, month, day);
    }

    public static void showMessageDialog(Context context, String message) {
        showMessageDialog(context, "", message);
    }

    public static void showMessageDialog(Context context, String title, String message) {
        MHCDialog dialog = new MHCDialog(context, MHCDialog.DialogType.INFO_MESSAGE);
        dialog.setTitle(title == null ? "" : title);
        dialog.setMessage(message);
        MHCSDK.setMessageDialog(dialog);
        dialog.show();
    }

    /** Shows the error; a lost session is also reported to the host through the event callback. */
    public static void showError(Context context, String errorCode, String errorMessage) {
        if ("invalidSession".equals(errorCode) && MHCSDK.getEventCallback() != null) {
            MHCSDK.getEventCallback().onEvent(MHCSDK.EVENT_AUTH_ERR, errorMessage, true);
        }
        showMessageDialog(context, errorMessage);
    }

    public static void displayHTMLPopup(View anchor, String html) {
        TextView textView = new TextView(anchor.getContext());
        int padding = getPadding(anchor.getContext(), 12);
        textView.setPadding(padding, padding, padding, padding);
        textView.setBackgroundColor(0xFFFFFFFF);
        textView.setText(Html.fromHtml(html));
        PopupWindow popup = new PopupWindow(textView, anchor.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setOutsideTouchable(true);
        popup.showAsDropDown(anchor);
    }

    public static int measureTextViewHeight(FragmentActivity activity, String text, int fontSize, int width,
                                            Typeface typeface, int padding) {
        TextView textView = new TextView(activity);
        textView.setPadding(padding, padding, padding, padding);
        textView.setTypeface(typeface);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        textView.setText(text);
        textView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return textView.getMeasuredHeight();
    }

    /** Shows the HTML; in-app links go to the page's navigation, the SSO return link logs in. */
    public static WebView loadWebView(final FragmentActivity activity, WebView webView, String html,
                                      final NavigationInterface navigationHandler, final AppOperationsIf appInterface) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                if (uri.getQueryParameter("auth") != null && appInterface != null) {
                    NavigationUtil.postSSOLogin(activity, uri.toString(), appInterface);
                } else if (navigationHandler != null) {
                    navigationHandler.navigateInAppLink(uri.toString(), view);
                } else {
                    return false;
                }
                return true;
            }
        });
        webView.loadDataWithBaseURL(Config.getServer(), html, "text/html", "UTF-8", null);
        return webView;
    }
}
