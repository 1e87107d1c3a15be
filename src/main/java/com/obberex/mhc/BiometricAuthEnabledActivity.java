/*
 * Confirmation screen shown once biometric login is enabled. It locks orientation to landscape on
 * tablets and to portrait otherwise. On every resume it shows the action bar titled "Login" and
 * tracks the page. Tapping the continue link closes the screen.
 */
package com.obberex.mhc;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obberex.mhc.helpers.MhcUIHelper;

public class BiometricAuthEnabledActivity extends Activity {
    private static final String TAG = "BiometricAuthEnabledActivity";
    String userIdentifier;
    /**
     * Starts true, and finishActivity closes the screen only while it stays true.
     */
    boolean backToLogin = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (MhcUIHelper.isTablet(this))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.bio_auth_enabled_layout);

        TextView continueLink = (TextView) findViewById(R.id.continue_link);
        continueLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });

    }


    @Override
    public void onResume() {
        super.onResume();
        // The result is used without a null check, so the activity's theme must provide an action
        // bar.
        ActionBar actionBar = getActionBar();
        MhcUIHelper.setActionBarTitle(BiometricAuthEnabledActivity.this, "Login");
        actionBar.show();
        MhcUIHelper.trackPage(this, "Biometric Authentication");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back leaves with a slide-out-to-the-right exit animation and no enter animation.
        overridePendingTransition(0, R.anim.slide_out_right);
    }

    public void finishActivity() {
        if (backToLogin)
            finish();
    }
}
