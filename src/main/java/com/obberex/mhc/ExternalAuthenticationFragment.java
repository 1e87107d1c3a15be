/*
 * Presents a client's external sign-in page in a WebView. When a stored access token and the
 * biometric settings allow it, it also lets the user sign in again with a fingerprint or biometric
 * prompt instead. Either prompt reports through one shared callback, which starts a background
 * login task using the stored token and username. On success the task opens the EULA dialog or the
 * app; on failure it shows the rooted-device handler or an error dialog. A flag set once in
 * onCreate from the starting orientation holds back the session-timeout dialog and the prompts in
 * an instance that starts in the wrong orientation.
 */
package com.obberex.mhc;

import android.app.ActionBar;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.mhc.data.MhcAppUser;
import com.obberex.mhc.helpers.AcknowledgeEULATask;
import com.obberex.mhc.helpers.FingerprintHandler;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhcsdk.MHCDialog;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;
import com.obberex.mhcsdk.utils.LoginUtil;
import com.obberex.mhcsdk.utils.RootCheckUtil;

public class ExternalAuthenticationFragment extends FragmentActivity {
	private static final String TAG = "ExternalAuthFragment";
    /**
     * Shared with UserLoginTask, which passes it to LoginUtil and reads its error code when login
     * reports a rooted device.
     */
    RootCheckUtil rootCheckUtil = null;
    private MHCAsyncTask userLoginTask = null; // Task to login
	private String clientLoginURL;
	/**
	 * Set when the intent carries a session_timeout extra and cleared when that dialog's OK button
	 * is pressed; while it is set, onCreate does not launch the biometric prompt by itself.
	 */
	private boolean fromSessionTimeout = false;
    FingerprintAuthentication fingerprintAuthentication = null;
    BiometricAuthentication biometricAuthentication;
    FingerprintHandler.AuthCallback authCallback = null;
    /**
     * Becomes true only when the settings, the stored token and the device support checks in
     * onCreate all pass. The session-timeout dialog's OK handler reads it at click time, after
     * onCreate has finished setting it.
     */
    boolean bioAuthEligible = false;
    /**
     * False when the starting orientation differs from the one requested in onCreate, for example
     * a tablet created in portrait. Nothing sets it back to true in this instance.
     */
    boolean okToDisplayDialog = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Lock the orientation for the device type. While the current orientation is not the locked one,
        // no dialogs are displayed
        int orientation = this.getResources().getConfiguration().orientation;
        if (MhcUIHelper.isTablet(this)) // Lock tablet screen to landscape mode
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            // A tablet starting in portrait will be rotated to landscape, so this instance shows
            // nothing.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) // if orientation is currently portrait
                okToDisplayDialog = false;
        }
        else // Lock phone to portrait mode
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) // if orientation is currently landscape
                okToDisplayDialog = false;
        }

		setContentView(R.layout.external_auth_layout);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.containsKey("clientAuthURL"))
			clientLoginURL = bundle.getString("clientAuthURL");
		
		// finishActivity only requests finishing; the rest of onCreate still runs afterwards.
		if (clientLoginURL == null || clientLoginURL.isEmpty())
			finishActivity();
		
		// Only the presence of the key matters, not its value. The dialog is shown here, before
		// the biometric setup below has run.
		if (bundle != null && bundle.containsKey("session_timeout")) {
			fromSessionTimeout = true;
			displaySessionTimeout();
		}
		
		View changeClientLayout = findViewById(R.id.changeclient_view);
		MhcUIHelper.addTouchFeedback(changeClientLayout);
		changeClientLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Clear existing client guid if user is selecting a different client
				MhcUIHelper.storeValue(ExternalAuthenticationFragment.this, "cguid", "");
				finishActivity();
			}
		});
		
		WebView authWebView = (WebView) findViewById(R.id.auth_webview);
		// The loader receives the same display flag as the dialogs in this activity.
		MhcUIHelper.loadWebViewURL(this, authWebView, clientLoginURL, okToDisplayDialog);

        rootCheckUtil = new RootCheckUtil(this);

        // One callback serves both prompt kinds. A false result is ignored, so the user stays on
        // this screen and can retry from the biometric login view.
        authCallback = new FingerprintHandler.AuthCallback() {
            @Override
            public void processFinish(boolean output) {
                if (output) {
                    MhcAppUser.getInstance().setSeenActivityCard(false);
                    userLoginTask = new UserLoginTask(ExternalAuthenticationFragment.this);
                    userLoginTask.execute((Void) null);
                }
            }
        };

        // Check if device supports biometric authentication - only possible from Marshmallow (23)
        String isAuthSettingEnabled = MhcUIHelper.getStoredValue(getApplicationContext(), "allow_bio_auth", "false");
        // All three conditions must hold. The allow_bio_auth and use_bioauth values must both be
        // the string "true", and a non-empty decrypted access token must exist, because the login
        // task signs in with that token.
        String token = MhcUIHelper.getDecryptedValue(getApplicationContext(), "access_token", "");
        String useBioAuth = MhcUIHelper.getStoredValue(getApplicationContext(), "use_bioauth");
        if (isAuthSettingEnabled.equals("true") && !token.isEmpty() && useBioAuth.equals("true")) {
            boolean deviceSupportsBioAuth = false;
            // On P and later, support is assumed without any device check. On M through O, the
            // fingerprint helper checks hardware, permission, enrolled fingerprints and key setup.
            // Below M the biometric login view is never shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                biometricAuthentication = new BiometricAuthentication(this, authCallback);
                deviceSupportsBioAuth = true;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                fingerprintAuthentication = new FingerprintAuthentication();
                deviceSupportsBioAuth = fingerprintAuthentication.deviceSupportsFingerprintAuth(this);
            }
            if (deviceSupportsBioAuth) {
                bioAuthEligible = true;
                View biometricLogin = findViewById(R.id.bioauth_loginView);
                biometricLogin.setVisibility(View.VISIBLE);
                biometricLogin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                       launchFPAuthentication();
                    }
                });

                // If the session time-out is already displayed then we will wait for the user to click OK
                // before we do the fingerprint auth
                if (!fromSessionTimeout)
                    if (okToDisplayDialog)
                        launchFPAuthentication();
            }
        }
	}

    /**
     * Launch the fingerprint or biometric authentication, depending on the OS version
     */
    private void launchFPAuthentication() {
        // Nothing is shown while the device is not in the locked orientation
        if (!okToDisplayDialog)
            return;
        // Branches on the same API levels as onCreate and builds the helper lazily if onCreate did
        // not. The fingerprint path checks support again and generates its key anew before
        // starting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (biometricAuthentication == null)
                biometricAuthentication = new BiometricAuthentication(this, authCallback);
            biometricAuthentication.authenticate();
        } else {
            if (fingerprintAuthentication == null)
                fingerprintAuthentication = new FingerprintAuthentication();
            fingerprintAuthentication.authenticateUsingFingerprint(this , authCallback);
        }
    }
	
	public void finishActivity() {
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBar actionBar = getActionBar();
        MhcUIHelper.setActionBarTitle(this, "");
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(false);
        actionBar.show();

        // Page tracking uses the client selector title string.
        MhcUIHelper.trackPage(this, getResources().getString(R.string.clientselector_title));
    }

    /**
     * Calls the EULA dialog and subsequently the app
     */
    public void showEULADialog() {
        // The acknowledgement callback starts the app whatever value it receives.
        MhcUtils.showEULADialog(this, new AcknowledgeEULATask.AcknowledgeEULAResponse() {
            @Override
            public void processFinish(boolean output) {
                MhcUtils.startApp(ExternalAuthenticationFragment.this, "");
            }
        });
    }

    public void displaySessionTimeout() {
        // Don't show the dialog while the device is not in the locked orientation
        if (!okToDisplayDialog)
            return;
        // Only the negative button is set, labelled OK, so it is the dialog's sole action.
        final MHCDialog dialog = new MHCDialog(this, MHCDialog.DialogType.INFO_MESSAGE);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fromSessionTimeout = false;
                dialog.dismiss();
                // Only a FingerprintAuthentication instance is resumed here. On P and later,
                // onCreate builds the biometric helper instead and leaves this field null, so
                // pressing OK starts no prompt.
                if (bioAuthEligible)
                    if (fingerprintAuthentication != null)
                        fingerprintAuthentication.authenticateUsingFingerprint(ExternalAuthenticationFragment.this, authCallback);
            }
        };
        dialog.setTitle(getResources().getString(R.string.session_timedout));
        dialog.setMessage((getResources().getString(R.string.pl_login)));
        dialog.setNegativeButtonLabel(getResources().getString(R.string.ok_lbl));
        dialog.setNegativeListener(onClickListener);
        dialog.show();
    }

    /**
     * Logs in with the stored token and then downloads the user's modules
     */
    private class UserLoginTask extends MHCAsyncTask {
        String message = "";
        /**
         * Starts as success so that a failure before login returns, such as an exception, is never
         * taken for the rooted case in onPostExecute.
         */
        int loginStatus = LoginUtil.LOGIN_SUCCESS;
        LoginUtil loginUtil = null;
        String username = "";
        public UserLoginTask(Context context) {
            super(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                String token = MhcUIHelper.getDecryptedValue(getApplicationContext(), "access_token", "");
                username = MhcUIHelper.getDecryptedValue(getApplicationContext(), "username_key", "");
                LoginUtil loginUtil = new LoginUtil(ExternalAuthenticationFragment.this, rootCheckUtil);
                // The second and fourth arguments are null; the stored token is what signs the
                // user in.
                loginStatus = loginUtil.login(username, null, token, null,true);
                if (loginStatus != LoginUtil.LOGIN_SUCCESS) {
                    message = loginUtil.getErrorMessage();
                    return false;
                }
            } catch (Exception ex) {
                Log.e(TAG, "Login Exception!" + ex.toString());
                message = getResources().getString(R.string.err_connecting_server);
                return false;
            }

            try {
                // Runs only after a successful login. Any failure here also ends with the generic
                // connection-error message.
                MhcUIHelper.getUserModules();
            } catch (Exception ex) {
                Log.e(TAG, "UserModules Exception", ex);
                message = getResources().getString(R.string.err_connecting_server);
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (success) {
                if (!MhcAppUser.getInstance().isEulaAccepted())
                    showEULADialog();
                else
                    MhcUtils.startApp(ExternalAuthenticationFragment.this, "");
            } else {
                // For example, when login returns LOGIN_ROOTED, message holds the util's error
                // text, but the rooted handler is shown instead, with rootCheckUtil's error code.
                if (loginStatus == LoginUtil.LOGIN_ROOTED) {
                    MhcUIHelper.handleRootedDevice(ExternalAuthenticationFragment.this, rootCheckUtil.getErrorCode());
                } else {
                    // An empty message means no dialog at all, for example when LoginUtil returned
                    // a failure status with an empty error message.
                    if (!message.isEmpty())
                        MhcUIHelper.showMessageDialog(mContext, mContext.getResources().getString(R.string.unable_to_login), message, null, null);
                }

            }
        }
    }
}
