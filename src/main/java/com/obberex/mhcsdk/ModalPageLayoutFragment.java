/*
 * Shows a page fragment full screen inside a dialog with a title bar and a close button, and lets
 * that page call back through DialogIf to retitle the bar, close the dialog or flag that user
 * state changed. Callers set the fragment, the hosting activity and an optional dismiss listener
 * before showing it. Each resume installs the page into the child container. On dismissal the
 * listener runs first, then the activity's current fragment is reloaded if user state was flagged,
 * or else the theme captured before the page loaded is reapplied.
 */
package com.obberex.mhcsdk;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.obberex.mhcsdk.utils.NavigationUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class ModalPageLayoutFragment extends DialogFragment implements DialogIf {

    private static final String TAG = "ModalPageLayoutFragment";
    DialogInterface.OnDismissListener dismissListener;
    JSONObject themeJSON;
    FragmentActivity fragmentActivity;
    MhcBaseFragment page;
    View rootView;
    Fragment fragment;
    HashMap<String, String> modalAttrs;
    /**
     * Set by the hosted page through setUserStateAffected; onDismiss uses it to choose between
     * reloading and restoring the theme.
     */
    boolean userStateAffected = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Requested before the view is returned, since a window feature can't be requested once
        // the dialog's content is set.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        rootView = inflater.inflate(R.layout.lib_modal_pagelayout, container);

        rootView.findViewById(R.id.close_btn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                });

        getDialog().setTitle(" ");
        return rootView;
    }

    private void loadPage() {
        if (themeJSON == null)
            themeJSON = MhcUser.getInstance().theme.getThemeJSONObject();
        // The fragment must have been set through setFragment and must be an MhcBaseFragment;
        // otherwise the cast or the next call throws.
        page = (MhcBaseFragment) fragment;
        page.setDialogInterface(this);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.page_containerid, page);
        transaction.commit();
    }

    @Override
    public void onResume() {
        super.onResume();

        // This runs on every resume, so the page is replaced again each time; the theme snapshot
        // is taken only on the first resume.
        loadPage();

        // Fit the dialog width and height to the window to use the device's full width.
        ViewGroup.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        // Window.getAttributes returns WindowManager.LayoutParams, so the cast holds, and
        // setAttributes makes the window apply the new size.
        getDialog().getWindow().setAttributes(
                (android.view.WindowManager.LayoutParams) params);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null)
            dismissListener.onDismiss(dialog);
        if (userStateAffected) {
            // Relies on setFragmentActivity having been called; otherwise null is what gets passed
            // here.
            NavigationUtil.reloadCurrentFragment(fragmentActivity);
        }
        else {
            // Restore the theme saved before the page was loaded.
            try {
                // themeJSON is the snapshot taken on the first loadPage; if loading fails the
                // exception is dropped and the theme stays as the page left it.
                MhcUser.getInstance().theme.loadTheme(themeJSON);
            }
            catch (Exception e) {

            }
        }
    }

    public void setFragmentActivity(FragmentActivity fragmentActivity) {
        this.fragmentActivity = fragmentActivity;
    }

    private void cancelForm() {
        dismiss();
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public void setModalAttrs(HashMap<String, String> modalAttrs) {
        this.modalAttrs = modalAttrs;
    }

    public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public void setUserStateAffected(boolean state) {
        this.userStateAffected = state;
    }

    /**
     * Works only after onCreateView has set rootView; an earlier call throws NullPointerException.
     */
    @Override
    public void updateTitleBar(String titleText) {
        ((TextView) rootView.findViewById(R.id.titleView)).setText(titleText);
    }

    @Override
    public void closeDialog() {
        dismiss();
    }
}
