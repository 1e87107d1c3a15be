/*
 * Offers biometric login after sign-in. "Enable" stores "use_bioauth" as "true" and opens
 * BiometricAuthEnabledActivity. "Skip" stores it as "false". Both paths then go through
 * finishActivity, which closes the screen only while backToLogin is true.
 */
package com.obberex.mhc;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obberex.mhc.helpers.MhcUIHelper;

/**
 * Recommends Biometric Authentication to the user. This screen allows to navigate to the
 * Biometric Authentication enabled screen or "Skip" this feature.
 */

public class RecommendBiometricAuthActivity extends Activity {
    private static final String TAG = RecommendBiometricAuthActivity.class.getSimpleName();

    // Whether finishActivity() closes this screen.
    boolean backToLogin = true;
    String userIdentifier;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Orientation is locked: landscape on tablets and portrait on phones.
        if (MhcUIHelper.isTablet(this)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.recommend_bio_auth_layout);
        final Activity activity = this;

        TextView enable_biometric = (TextView) findViewById(R.id.enable_fp_link);
        enable_biometric.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Enable Biometric Authentication and start the Biometric Authentication enabled activity.
                MhcUIHelper.storeValue(getApplicationContext(), "use_bioauth", "true");
                Intent bioAuthIntent = new Intent(activity, BiometricAuthEnabledActivity.class);
                startActivity(bioAuthIntent);
                overridePendingTransition(R.anim.slide_in_left, 0);
                // Finishing after the next activity starts keeps this screen out of the back
                // stack.
                finishActivity();
            }
        });

        TextView skip_biometric = (TextView) findViewById(R.id.skip_link);
        skip_biometric.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Make Biometric Authentication as disabled and close this screen.
                MhcUIHelper.storeValue(getApplicationContext(), "use_bioauth", "false");
                finishActivity();
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();
        ActionBar ab = getActionBar();
        // The action bar is titled "Login" and shown each time the screen resumes; the page view
        // is tracked under "Biometric Authentication".
        MhcUIHelper.setActionBarTitle(this, "Login");
        ab.show();
        MhcUIHelper.trackPage(this, "Biometric Authentication");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // A slide-out-to-the-right animation replaces the default exit transition when going back.
        overridePendingTransition(0, R.anim.slide_out_right);
    }

    public void finishActivity() {
        // When backToLogin is false, both buttons leave this screen open.
        if (backToLogin){
            finish();
        }
    }
}
