/*
 * The login screen fills in the username from the intent, then from the decrypted stored value,
 * then from the pre-populated value. It checks both fields before running UserLoginTask. The task
 * signs in through LoginUtil and fetches the member's menu in the background. onPostExecute then
 * routes by loginStatus: the app (after the EULA if needed), set-password, multi-factor, the
 * rooted-device handler, or an error dialog.
 */
package com.obberex.mhc;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obberex.mhc.data.MhcAppUser;
import com.obberex.mhc.helpers.AcknowledgeEULATask;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;
import com.obberex.mhcsdk.utils.LoginUtil;
import com.obberex.mhcsdk.utils.RootCheckUtil;

/**
 * The launcher: username and password login, then the EULA when it is not yet accepted, then the
 * member's screens.
 */
public class LoginActivity extends AppCompatActivity {
    private static final String TAG = "LoginActivity";
    private EditText usernameView;
    private EditText passwordView;
    /**
     * One instance is created in onCreate. It is given to LoginUtil, and its error code is read
     * when the login reports a rooted device.
     */
    private RootCheckUtil rootCheckUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tablets are locked to landscape and phones to portrait.
        setRequestedOrientation(MhcUIHelper.isTablet(this) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_login);
        rootCheckUtil = new RootCheckUtil(this);
        usernameView = findViewById(R.id.login_usernameView);
        passwordView = findViewById(R.id.login_passwordView);

        // An empty extra counts as missing, just like a null one.
        String username = getIntent().getStringExtra("username_key");
        if (username == null || username.isEmpty()) {
            username = MhcUIHelper.getDecryptedValue(this, "username_key", "");
        }
        // getDecryptedValue is given "" as its default, so an empty result here falls through to
        // the pre-populated username.
        if (username.isEmpty()) {
            username = MhcUIHelper.getStoredValue(this, "prepop_username");
        }
        usernameView.setText(username);

        String instructions = getIntent().getStringExtra("login_instr");
        TextView instructionsView = findViewById(R.id.login_instrView);
        // The instructions view is made visible only when the extra is present and non-empty.
        if (instructions != null && !instructions.isEmpty()) {
            instructionsView.setText(instructions);
            instructionsView.setVisibility(View.VISIBLE);
        }

        Button loginButton = findViewById(R.id.login_buttonView);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
        // Registration and both recovery screens are plain activity starts, with no extras.
        startOnClick(R.id.login_registerView, RegisterNameActivity.class);
        startOnClick(R.id.login_forgotUsernameView, UsernameRecoveryActivity.class);
        startOnClick(R.id.login_forgotPasswordView, ResetPasswordActivity.class);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MhcUIHelper.setActionBarTitle(this, getString(R.string.login));
        MhcUIHelper.trackPage(this, "Login");
    }

    /**
     * Attaches a click listener to the view that starts activityClass from this activity.
     */
    private void startOnClick(int viewId, final Class<?> activityClass) {
        findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, activityClass));
            }
        });
    }

    private void attemptLogin() {
        // The username is trimmed but the password is not, so spaces inside or around a password
        // are sent as typed.
        String username = usernameView.getText().toString().trim();
        String password = passwordView.getText().toString();
        // The username is checked first, so only one field error is shown per attempt.
        if (username.isEmpty()) {
            usernameView.setError(getString(R.string.username_required));
            return;
        }
        if (password.isEmpty()) {
            passwordView.setError(getString(R.string.password_required));
            return;
        }
        // a new sign-in shows the home screen's activity card once again, as the biometric login does
        MhcAppUser.getInstance().setSeenActivityCard(false);
        // The login runs off the UI thread, and its result comes back in onPostExecute.
        new UserLoginTask(this, username, password).execute((Void) null);
    }

    /** Logs in, then fetches the member's menu. */
    private class UserLoginTask extends MHCAsyncTask {
        final String username;
        final String password;
        LoginUtil loginUtil;
        /**
         * Starts as failure, so an exception thrown by login itself leaves the status at
         * LOGIN_FAILURE.
         */
        int loginStatus = LoginUtil.LOGIN_FAILURE;
        String message = "";

        UserLoginTask(Context context, String username, String password) {
            super(context);
            this.username = username;
            this.password = password;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                loginUtil = new LoginUtil(LoginActivity.this, rootCheckUtil);
                loginStatus = loginUtil.login(username, password, null, null, true);
                // Any status other than success ends the task with LoginUtil's message. The status
                // is kept so onPostExecute can route by it.
                if (loginStatus != LoginUtil.LOGIN_SUCCESS) {
                    message = loginUtil.getErrorMessage();
                    return false;
                }
                // The menu is fetched only after a successful login, and before onPostExecute
                // starts the app.
                MhcUIHelper.getUserModules();
            } catch (Exception ex) {
                Log.e(TAG, "Login failed", ex);
                // A thrown exception replaces the message with the generic server-connection text.
                // If getUserModules throws after a successful login, loginStatus is still
                // LOGIN_SUCCESS.
                message = getString(R.string.err_connecting_server);
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (success) {
                if (MhcAppUser.getInstance().isEulaAccepted()) {
                    MhcUtils.startApp(LoginActivity.this, "");
                } else {
                    // processFinish calls startApp for either value of accepted.
                    MhcUtils.showEULADialog(LoginActivity.this, new AcknowledgeEULATask.AcknowledgeEULAResponse() {
                        @Override
                        public void processFinish(boolean accepted) {
                            MhcUtils.startApp(LoginActivity.this, "");
                        }
                    });
                }
            } else if (loginStatus == LoginUtil.LOGIN_RESET_PASSWORD) {
                // The set-password screen gets the typed username and the password policy from
                // this LoginUtil.
                Intent intent = new Intent(LoginActivity.this, SetPasswordActivity.class);
                intent.putExtra("username_key", username);
                intent.putExtra("password_policy", loginUtil.getPasswordPolicy());
                startActivity(intent);
            } else if (loginStatus == LoginUtil.MFA_REQUIRED) {
                // The multi-factor screen gets the credentials, the MFA data and PRE_AUTH set to
                // true.
                Intent intent = new Intent(LoginActivity.this, MultiFactorAuthenticationActivity.class);
                intent.putExtra("username", username);
                intent.putExtra("pwd", password);
                intent.putExtra("mfadata", loginUtil.getMFAdata());
                intent.putExtra(MultiFactorAuthenticationActivity.PRE_AUTH, true);
                startActivity(intent);
            } else if (loginStatus == LoginUtil.LOGIN_ROOTED) {
                // The error code comes from the same RootCheckUtil that was given to LoginUtil.
                MhcUIHelper.handleRootedDevice(LoginActivity.this, rootCheckUtil.getErrorCode());
            } else {
                MhcUIHelper.showMessageDialog(LoginActivity.this, getString(R.string.unable_to_login), message);
            }
        }
    }
}
