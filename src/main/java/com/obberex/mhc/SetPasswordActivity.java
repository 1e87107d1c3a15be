/*
 * A screen where a user replaces their password. It reads the username and a policy text from the
 * launching intent, checks the three entry fields locally, then sends an encrypted request through
 * a background task. When biometric sign-in is allowed, switched on, supported and a stored access
 * token exists, tapping a fingerprint view runs device authentication; its callback puts the
 * stored token into the current-password field and into a field the task sends in place of the
 * current password. On success the task stores any returned session and token values and opens the
 * login screen; on an invalid-token error it clears the token, may refresh it and retries once.
 */
package com.obberex.mhc;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build.VERSION;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.mhcsdk.AESCipher;
import com.obberex.mhc.helpers.FingerprintHandler;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;
import com.obberex.mhcsdk.utils.LoginUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SetPasswordActivity extends FragmentActivity {

    /**
     * Set only from the "username_key" extra; without it the value stays null and is handed to the
     * cipher unchanged.
     */
    String username;
    TextView errorView;
    /**
     * Both passwords are written by validatePassword just before the task starts and read by the
     * task on its background thread.
     */
    String currPassword;
    String newPassword;
    /**
     * Empty means the request carries the encrypted current password as "cop"; non-empty means it
     * carries this token as "accesstoken" instead. The fingerprint callback and the retry path
     * fill it, and an invalidToken reply clears it.
     */
    String accessTokenForPassword = "";
    private static final String TAG = "SetPasswordActivity";
    /**
     * At most one of these two helpers is created in onCreate, chosen by SDK level;
     * launchFPAuthentication creates the other lazily if it is ever needed.
     */
    FingerprintAuthentication fingerprintAuthentication;
    BiometricAuthentication biometricAuthentication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Orientation is fixed before the layout is inflated: landscape on tablets, portrait
        // otherwise.
        if (MhcUIHelper.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.set_password_layout);

        // With no extras, the username stays null and the policy view keeps its layout text.
        Bundle extras = getIntent().getExtras();
        String passwordPolicy;
        if (extras != null) {
            if (extras.containsKey("username_key")) {
                this.username = extras.getString("username_key");
            }
            if (extras.containsKey("password_policy")) {
                passwordPolicy = extras.getString("password_policy");
                TextView policyView = (TextView) findViewById(R.id.passwordPolicyView);
                policyView.setText(passwordPolicy);
            }
        }

        final View cancelButton = findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finishActivity();
            }
        });

        final View saveButton = findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                validatePassword();
            }
        });

        errorView = (TextView) findViewById(R.id.errorView);

        // allowBioAuth falls back to "false" when nothing is stored, so the fingerprint view stays
        // hidden by default.
        String allowBioAuth = MhcUIHelper.getStoredValue(getApplicationContext(), "allow_bio_auth", "false");
        String useBioAuth = MhcUIHelper.getStoredValue(getApplicationContext(), "use_bioauth");
        String accessTkn = MhcUIHelper.getDecryptedValue(getApplicationContext(), "access_token", "");

        // On API 28 and above availability stays true without a device check. On 23 to 27 the
        // fingerprint helper decides, and below 23 the option is always off.
        boolean isFingerPrintAuthAvailable = true;
        if (VERSION.SDK_INT >= 28) {
            biometricAuthentication = new BiometricAuthentication(this, authCallback);
        } else if (VERSION.SDK_INT >= 23) {
            fingerprintAuthentication = new FingerprintAuthentication();
            isFingerPrintAuthAvailable = fingerprintAuthentication.deviceSupportsFingerprintAuth(this);
        } else {
            isFingerPrintAuthAvailable = false;
        }
       // All three flags must hold and a stored access token must exist; otherwise the fingerprint
       // view keeps its visibility from the layout.
       if (allowBioAuth.equals("true") && isFingerPrintAuthAvailable && useBioAuth.equals("true")) {
           if (! accessTkn.isEmpty()) {
               View fpPasswordView = findViewById(R.id.fp_passwordView);
               fpPasswordView.setVisibility(View.VISIBLE);
               fpPasswordView.setOnClickListener(new View.OnClickListener() {
                   public void onClick(View v) {
                       launchFPAuthentication();
                   }
               });
           }
        }

    }

    /**
     * A false result leaves every field as it was. On success the token is read again from
     * storage, not reused from onCreate, and written into the current-password field so the
     * empty-field check in validatePassword passes.
     */
    FingerprintHandler.AuthCallback authCallback = new FingerprintHandler.AuthCallback() {
        @Override
        public void processFinish(boolean output) {
            if (!output) {
                return;
            }
            accessTokenForPassword = MhcUIHelper.getDecryptedValue(SetPasswordActivity.this, "access_token", "");
            ((EditText) findViewById(R.id.curr_passwordView)).setText(accessTokenForPassword);
            ((EditText) findViewById(R.id.new_passwordView)).requestFocus();
        }
    };
    /**
     * The API 28 branch can face a null helper because onCreate only builds the helper for its own
     * SDK level. Below 28 the older fingerprint path runs with the same callback.
     */
    private void launchFPAuthentication() {
        if (VERSION.SDK_INT >= 28) {
            if (biometricAuthentication == null)
                biometricAuthentication = new BiometricAuthentication(this, authCallback);
            biometricAuthentication.authenticate();
        } else {
            if (fingerprintAuthentication == null)
                fingerprintAuthentication = new FingerprintAuthentication();
            fingerprintAuthentication.authenticateUsingFingerprint(SetPasswordActivity.this, authCallback);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Show the Up button in the action bar.
        ActionBar actionBar = getActionBar();
        // The title and the tracked page name use the same label.
        MhcUIHelper.setActionBarTitle(this, "Reset Password");
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.show();

        MhcUIHelper.trackPage(this, "Reset Password");

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The slide-out animation also applies to the Up button, which routes here through
        // onOptionsItemSelected.
        overridePendingTransition(0, R.anim.slide_out_right);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up is treated as Back, so both leave with the same transition.
                onBackPressed();

                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.actions_bar_menu, menu);

        //hide the irrelevant menu items
        menu.findItem(R.id.action_edit).setVisible(false);
        menu.findItem(R.id.action_cancel).setVisible(false);
        menu.findItem(R.id.action_delete).setVisible(false);
        menu.findItem(R.id.action_submit).setVisible(false);
        menu.findItem(R.id.action_infoContent).setVisible(false);

        return true;
    }


    /**
     * Used by the cancel button and by the task when a failed request leaves no message to show.
     */
    public void finishActivity() {
        finish();
    }

    /**
     * Every error found is gathered, each on its own line, before anything is shown. Example:
     * current empty, new "abc", confirm "abd" shows the current-password message and the mismatch
     * message together. The mismatch check runs only when both new fields are non-empty, so an
     * empty field reports "unspecified" and never "mismatch".
     */
    private void validatePassword() {
        currPassword = ((EditText) findViewById(R.id.curr_passwordView)).getText().toString();
        newPassword = ((EditText) findViewById(R.id.new_passwordView)).getText().toString();
        String confirmPassword = ((EditText) findViewById(R.id.new_confirmPasswordView)).getText().toString();

        String errorMessage = "";
        if (currPassword.isEmpty()) {
            errorMessage = getResources().getString(R.string.provide_current_password) + "\n";
        }
        if (newPassword.isEmpty() || confirmPassword.isEmpty()) {
            errorMessage += getResources().getString(R.string.password_unspecified) + "\n";
        }

        if (!newPassword.isEmpty() && !confirmPassword.isEmpty() && !newPassword.equals(confirmPassword)) {
            errorMessage += getResources().getString(R.string.password_mismatch) + "\n";
        }

        // Only a clean form starts the task, and its true flag allows one token refresh and retry.
        if (errorMessage.length() > 0) {
            errorView.setText(errorMessage);
            errorView.setVisibility(View.VISIBLE);
        } else {
            new SetNewPasswordTask(this, true).execute((Void) null);
        }

    }

    /**
     * Starts login with the username and a sign-in prompt; this screen is not finished here, only
     * animated over.
     */
    private void initiateLoginProcess() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("username_key", this.username);
        intent.putExtra("login_instr", "Password reset. Please Login.");
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, 0);
    }

    /**
     * message carries the error text to onPostExecute, refreshTokenIfRequired allows one
     * refresh-and-retry, and sentAccessToken records whether this run sent a token instead of the
     * current password.
     */
    private class SetNewPasswordTask extends MHCAsyncTask {
        String message = "";
        boolean refreshTokenIfRequired = false;
        boolean sentAccessToken = false;
        public SetNewPasswordTask(Context context, boolean refreshTokenIfRequired) {
            super(context);
            this.refreshTokenIfRequired = refreshTokenIfRequired;
        }

        @Override
        protected Boolean doInBackground(Void... arg) {
            boolean processedSuccessfully = true;
            try {
                // Each value is encrypted by its own call. Only the username's second result
                // element is sent, as "shio"; the second elements from the password calls are not
                // used.
                AESCipher aesCipher = new AESCipher();
                String[] userNameEncryptedData;
                String encryptedUsername = "";
                String encryptedCurrentPassword = "";
                String encryptedNewPassword = "";
                String shio = "";
                try {
                    //encrypt the username and passwords
                    userNameEncryptedData = aesCipher.encrypt(SetPasswordActivity.this.username);
                    encryptedUsername = userNameEncryptedData[0];
                    shio = userNameEncryptedData[1];
                    encryptedCurrentPassword = aesCipher.encrypt(currPassword)[0];
                    encryptedNewPassword = aesCipher.encrypt(newPassword)[0];
                } catch (Exception es) {
                    // If encryption throws, the values not yet set stay empty strings and the
                    // request is still sent.
                    Log.e(TAG, "Error encrypting data: " + es.toString());
                }
                String urlForLoginServer = MhcUtils.getUrlForLoginServerApi("resetPassword/");
                List<NameValuePair> nvPairs = new ArrayList<NameValuePair>();
                nvPairs.add(new NameValuePair("ou", encryptedUsername));
                // Exactly one proof of identity goes with the request: the token when one was
                // loaded, otherwise the encrypted current password.
                if (! accessTokenForPassword.isEmpty()) {
                    nvPairs.add(new NameValuePair("accesstoken", accessTokenForPassword));
                    sentAccessToken = true;
                } else {
                    nvPairs.add(new NameValuePair("cop", encryptedCurrentPassword));
                }
                nvPairs.add(new NameValuePair("newop", encryptedNewPassword));
                nvPairs.add(new NameValuePair("shio", shio));

                // Any exception from this call, or from reading "status", "errorCode" or
                // "errorMessage", reaches the outer catch, which sets the server error text and
                // reports failure.
                JSONObject responseObj = MhcUtils.getAPIResult(urlForLoginServer, nvPairs);
                String status = responseObj.getString("status");
                if (status.equals("success")) {
                    // Each returned field is stored only when present. Token values go through
                    // encrypted storage and their expirations are stored as plain values.
                    if (responseObj.has("data")) {
                        JSONObject dataObj = responseObj.getJSONObject("data");
                        if (dataObj.has("sessionKey")) {
                            MhcUIHelper.handleSessionKey(mContext, dataObj.getString("sessionKey"), null);
                        }
                        if (dataObj.has("accessToken")) {
                            MhcUIHelper.storeEncryptedValue(mContext, "access_token", dataObj.getString("accessToken")+"");
                        }
                        if (dataObj.has("accessTokenExpiration")) {
                            MhcUIHelper.storeValue(mContext, "access_token_exp", dataObj.getString("accessTokenExpiration")+"");
                        }
                        if (dataObj.has("refreshToken")) {
                            MhcUIHelper.storeEncryptedValue(mContext, "refresh_token", dataObj.getString("refreshToken")+"");
                        }
                        if (dataObj.has("refreshTokenExpiration")) {
                            MhcUIHelper.storeValue(mContext, "refresh_token_exp", dataObj.getString("refreshTokenExpiration")+"");
                        }
                    }
                } else {
                    processedSuccessfully = false;
                    String errCode = responseObj.getString("errorCode");
                    // An invalidToken reply clears the stored token and the one held for this
                    // screen. Only on the first attempt does it ask LoginUtil to refresh, so the
                    // retry can pick up a new stored token.
                    if (errCode.equals("invalidToken")) {
                        MhcUIHelper.storeEncryptedValue(SetPasswordActivity.this, "access_token", "");
                        SetPasswordActivity.this.accessTokenForPassword = "";
                        message = "Failed to save new password. Try again.";
                        if (refreshTokenIfRequired) {
                            //exec token refresh commands
                            LoginUtil loginUtil = new LoginUtil(this.mContext, null);
                            loginUtil.refreshAccessToken();
                        }
                    } else {
                        message = responseObj.getString("errorMessage");
                    }
                }
            } catch(Exception ex){
                Log.e(TAG, "Exception", ex);
                message = SetPasswordActivity.this.getResources().getString(R.string.server_err);
                processedSuccessfully = false;
            }
            return processedSuccessfully;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);

            // Success always leads to the login screen; the failure branch below handles retry and
            // error display.
            if (success) {
                initiateLoginProcess();
            } else {
                // A retry happens only when the first attempt sent a token. Example: attempt one
                // sends a token and gets invalidToken; the token is cleared and a refresh is
                // requested; here the token is reloaded and a second task runs with the flag
                // false, so at most two requests are made.
                if (refreshTokenIfRequired && sentAccessToken) {
                    refreshTokenIfRequired = false;
                    //try again
                    accessTokenForPassword = MhcUIHelper.getDecryptedValue(SetPasswordActivity.this, "access_token", "");
                    new SetNewPasswordTask(SetPasswordActivity.this, false).execute((Void) null);
                    return;
                }
                // With no stored token left, the fingerprint option is hidden and the
                // current-password field, which may hold token text from the callback, is emptied
                // for typing.
                if (MhcUIHelper.getDecryptedValue(SetPasswordActivity.this, "access_token", "").isEmpty()) {
                    findViewById(R.id.fp_passwordView).setVisibility(View.GONE);
                    EditText currPasswordView = (EditText) findViewById(R.id.curr_passwordView);
                    currPasswordView.setText("");
                    currPasswordView.requestFocus();
                }
                // If the server sends an empty error message, the screen closes instead of showing
                // an error.
                if (message.length() > 0) {
                    errorView.setText(message);
                    errorView.setVisibility(View.VISIBLE);
                } else {
                    finishActivity();
                }
            }
        }
    }


}
