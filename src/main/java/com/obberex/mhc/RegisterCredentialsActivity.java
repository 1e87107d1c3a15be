/*
 * Runs the second registration step. onCreate pre-fills username and email from the intent extras
 * and shows any password policy passed in. The register button calls initiateRegistrationStep2,
 * which validates the fields on the UI thread. Only when every field passes does it start
 * RegisterCredentialsTask, which encrypts the username and password with AESCipher and posts them
 * with the email to setUserInformation on the login server. Success shows a dialog whose OK button
 * opens LoginActivity with the username. Failure puts the message into errorMsgView.
 */
package com.obberex.mhc;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obberex.mhcsdk.AESCipher;
import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhcsdk.MHCDialog;
import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The second screen to register credential with MHC server.
 */
public class RegisterCredentialsActivity extends Activity {
    private static final String TAG = "RegisterCredActivity";
    /**
     * Filled from the form on the UI thread by initiateRegistrationStep2 and read later by
     * RegisterCredentialsTask in the background.
     */
    String username, emailAddress, password, confirmPassword;
    TextView errorMsgView;

    // pass these values from calling activity
    String currentUsername, currentEmail;
    /**
     * Defaults to "" so that the length check in onCreate works when no policy extra is passed.
     */
    String passwordPolicy = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_credentials_layout);

        if (MhcUIHelper.isTablet(this)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // retrieve the parameters.
        Bundle b = getIntent().getExtras();
        // Each extra is optional. With no extras, currentUsername and currentEmail stay null, and
        // setText(null) shows an empty field.
        if (b != null) {
            if (b.containsKey("username_key"))
                currentUsername = b.getString("username_key");
            if (b.containsKey("email_key"))
                currentEmail = b.getString("email_key");
            if (b.containsKey("password_policy"))
                passwordPolicy = b.getString("password_policy");
        }

        // initialize the screens.
        ((EditText) findViewById(R.id.reg_username)).setText(currentUsername);
        ((EditText) findViewById(R.id.reg_email_address)).setText(currentEmail);
        // When no policy is passed, the policy view keeps the text from the layout.
        if ( passwordPolicy.length() > 0)
            ((TextView) findViewById(R.id.reg_passwordPolicyView)).setText(passwordPolicy);

        // initialize the buttons
        final Button mRegisterButton = (Button) findViewById(R.id.reg_step2_button);
        mRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initiateRegistrationStep2();
            }
        });

        errorMsgView = (TextView) findViewById(R.id.reg_step2_errorView);

        // The login form is the anchor view for the privacy and terms popups below.
        final View rootView = (View) findViewById(R.id.login_form);
        final Activity activity = this;

        // support email
        TextView supportTextView = (TextView) findViewById(R.id.support_textView);
        supportTextView.setText("Support");
        supportTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MhcUIHelper.sendSupportEmail(activity);
            }
        });

        // privacy policy URL
        TextView privacyTextView = (TextView) findViewById(R.id.privacy_textView);
        privacyTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Shows the privacy page in a popup over the form instead of leaving the app; the
                // terms link below works the same way.
                MhcUIHelper.displayURLPopup(activity, rootView, "https://www.wellness-portal.example/privacy.html");
            }
        });

        // tos URL
        TextView termsOfUseTextView = (TextView) findViewById(R.id.termsofuse_textView);
        termsOfUseTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MhcUIHelper.displayURLPopup(activity, rootView, "https://www.wellness-portal.example/tos.html");
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the actions bar menu and hide every item except the info icon
        getMenuInflater().inflate(R.menu.actions_bar_menu, menu);
        // Only the info icon stays visible; the edit, cancel, delete and submit actions share this
        // menu resource but are hidden on this screen.
        menu.findItem(R.id.action_edit).setVisible(false);
        menu.findItem(R.id.action_cancel).setVisible(false);
        menu.findItem(R.id.action_delete).setVisible(false);
        menu.findItem(R.id.action_submit).setVisible(false);

        MhcThemeManager.styleInfoIconDefault(menu.findItem(R.id.action_infoContent));

        // get the menu item to set up the action listener
        MenuItem infoItem = menu.findItem(R.id.action_infoContent);
        TextView actionView = (TextView) infoItem.getActionView();
        // MhcUIHelper.getPadding computes the padding from 10 for the left, top and bottom sides
        // and from 20 for the right side.
        int paddingLeftRight = MhcUIHelper.getPadding(getApplicationContext(), 10);
        int paddingTopBottom=paddingLeftRight;
        actionView.setPadding(paddingLeftRight,paddingTopBottom,MhcUIHelper.getPadding(getApplicationContext(), 20), paddingTopBottom);
        // Clicks on the custom action view open the Credentials info content through
        // displayInfoContent.
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                displayInfoContent();
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    private void displayInfoContent() {

        String infoUrl= MhcUtils.getUrlForApi("getInfoContent/Credentials/");
        MhcUIHelper.showInfoContentDialog(RegisterCredentialsActivity.this, infoUrl);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, R.anim.slide_out_right);
    }

    /**
     * when the home or Info icon is selected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem option) {

        int pressed = option.getItemId();
        switch (pressed) {
            // The home arrow acts like the back key, including its slide-out animation.
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_infoContent:
                // Implement Info content
                String infoUrl=MhcUtils.getUrlForApi("getInfoContent/Credentials/");;
                MhcUIHelper.showInfoContentDialog(this, infoUrl);
                return true;
            default:
                return super.onOptionsItemSelected(option);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MhcUIHelper.setActionBarTitle(this, "Credentials");

        ActionBar ab = getActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.show();

        // registration: step 2
        MhcUIHelper.trackPage(this, "Register Credentials");
    }

    public void initiateRegistrationStep2() {
        // Each failing check overwrites focusView, so the last failure in check order gets focus.
        // For example, if both email and username are empty, both show errors and the cursor goes
        // to username.
        View focusView = null; // the field with errors that will be focused.

        EditText editText = (EditText) findViewById(R.id.reg_email_address);
        emailAddress = editText.getText().toString();
        if (TextUtils.isEmpty(emailAddress)) {
            focusView = editText;
            editText.setError(getString(R.string.error_field_required));
        }

        editText = (EditText) findViewById(R.id.reg_confirm_password);
        final EditText confirmPasswordText = editText;
        confirmPassword = editText.getText().toString();
        if (TextUtils.isEmpty(confirmPassword)) {
            focusView = editText;
            editText.setError(getString(R.string.error_field_required));

        }

        editText = (EditText) findViewById(R.id.reg_password);
        password = editText.getText().toString();
        if (TextUtils.isEmpty(password)) {
            focusView = editText;
            editText.setError(getString(R.string.error_field_required));
        }

        // This runs even when one password is empty. With password "abc" and confirm "", the
        // confirm field first gets the required error, and this error then replaces it.
        if (!password.equals(confirmPassword)) {
            // mismatching passwords
            focusView = confirmPasswordText;
            confirmPasswordText.setError(getResources().getString(R.string.passwords_must_match));
        }

        editText = (EditText) findViewById(R.id.reg_username);
        username = editText.getText().toString();
        if (TextUtils.isEmpty(username)) {
            focusView = editText;
            editText.setError(getString(R.string.error_field_required));
        }

        // At this point, if the data is not valid, set the focus to the field the user needs to set.
        if (focusView != null) {
            focusView.requestFocus();
        } else {
            // The server call starts only after every check has passed.
            new RegisterCredentialsTask(this).execute((Void) null);
        }
    }

    private void initiateLoginProcess() {
        // The entered username is passed on so that the login screen can pre-fill it; this
        // activity is not finished here.
        Intent loginIntent = new Intent(this, LoginActivity.class);
        loginIntent.putExtra("username_key", username);
        this.startActivity(loginIntent);
        overridePendingTransition(R.anim.slide_in_left, 0);
    }

    /**
     * Shows message in a popup dialog
     * @param title - the dialog box title text
     * @param message - the dialog box message text
     */
    private void showDialog(String title, String message) {

        final MHCDialog dialog = new MHCDialog(RegisterCredentialsActivity.this,
                MHCDialog.DialogType.INFO_MESSAGE);

        // Set listener for the popup buttons
        dialog.setListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses the dialog before moving to the login screen.
                dialog.dismiss();
                initiateLoginProcess();
            }
        });
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setButtonLabel(getResources().getString(R.string.ok));
        dialog.show();
    }

    /**
     * Represents an asynchronous registration task that sends the
     * user's credentials to the MHC server.
     */
    private class RegisterCredentialsTask extends MHCAsyncTask {
        /**
         * Set in the background in every path and read in onPostExecute to choose what to show.
         */
        String message = "";

        public RegisterCredentialsTask(Context context) {
            super(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                AESCipher cryptUtil = new AESCipher();
                String url = MhcUtils.getUrlForLoginServerApi("setUserInformation/");
                List<NameValuePair> requestParams = new ArrayList<NameValuePair>();

                // encrypt returns an array. For the username, both the first and second elements
                // are sent as "newou" and "shio"; for the password, only the first element is
                // sent, as "newop".
                String[] crypted = cryptUtil.encrypt(username);
                requestParams.add(new NameValuePair("newou", crypted[0]));
                requestParams.add(new NameValuePair("shio", crypted[1]));

                crypted = cryptUtil.encrypt(password);
                requestParams.add(new NameValuePair ("newop", crypted[0]));

                // The email address is sent as typed, without encryption.
                requestParams.add(new NameValuePair("newEmail", emailAddress));
                JSONObject jobj = MhcUtils.getAPIResult(url, requestParams);

                if (!jobj.getString("status").equals("success")) {
                    // The server's error text is used when present, with reg_not_completed as the
                    // fallback.
                    message = MhcUtils.getErrorMessage(jobj, getResources().getString(R.string.reg_not_completed));
                    return false;
                } else {
                    message=getResources().getString(R.string.reg_successful);;
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
                // Any exception, such as a network or JSON error, is reported with the generic
                // server error text.
                message=getResources().getString(R.string.server_err);;
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            if (success) {
                showDialog("Please Login", message);
            } else {
                // The error view is revealed only when there is a message to show.
                if ( !message.isEmpty()) {
                    errorMsgView.setText(message);
                    errorMsgView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

}
