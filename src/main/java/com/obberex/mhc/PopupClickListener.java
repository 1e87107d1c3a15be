/*
 * Click listener that, on any tap, asks MhcUIHelper to show its URL popup for the stored activity
 * and root view, passing an empty string.
 */
package com.obberex.mhc;

import android.app.Activity;
import android.view.View;

import com.obberex.mhc.helpers.MhcUIHelper;

class PopupClickListener implements View.OnClickListener {

    Activity activity;
    View rootView;

    PopupClickListener(Activity activity, View rootView) {
        this.activity = activity;
        this.rootView = rootView;
    }

    @Override
    public void onClick(View v) {

        MhcUIHelper.displayURLPopup(activity, rootView, "");

    }
}
