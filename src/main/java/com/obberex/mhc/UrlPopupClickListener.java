/*
 * A click listener that ignores the clicked view and opens a URL popup for the stored activity,
 * anchored at the stored root view.
 */
package com.obberex.mhc;

import android.app.Activity;
import android.view.View;

import com.obberex.mhc.helpers.MhcUIHelper;

class UrlPopupClickListener implements View.OnClickListener {
    final RegisterCredentialsActivity owner;
    final Activity activity;
    final View rootView;

    UrlPopupClickListener(RegisterCredentialsActivity owner, final Activity activity, final View rootView) {
        this.owner = owner;
        this.activity = activity;
        this.rootView = rootView;
    }

    public void onClick(View v) {
        MhcUIHelper.displayURLPopup(activity, rootView, "");
    }
}
