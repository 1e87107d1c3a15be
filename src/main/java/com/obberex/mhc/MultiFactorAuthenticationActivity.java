/*
 * Collects a multi-factor code from the user and, depending on the "action" extra, uses it to log
 * in, to save an MFA setup, or to validate a password. onCreate reads the intent extras, including
 * a JSON list of MFA methods. The entry marked "selected" in that list sets selectedType,
 * selectedDestination and the masked "code sent to" text. onCreate then wires the continue button
 * to one of three inner tasks. Resending a code or switching methods goes through
 * ResendMFACodeTask, whose callback either redraws the screen from returned method data or
 * finishes with the send result. The config and validation paths finish with RESULT_OK and the
 * entered code, while the login path starts the app, shows the EULA, or opens this screen again.
 */
package com.obberex.mhc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.fraggjkee.smsconfirmationview.SmsConfirmationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.obberex.mhc.data.MhcAppUser;
import com.obberex.mhc.helpers.AcknowledgeEULATask;
import com.obberex.mhc.helpers.InsetsHelper;
import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhc.helpers.ResendMFACodeTask;
import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;
import com.obberex.mhcsdk.utils.LocalizedStrings;
import com.obberex.mhcsdk.utils.LoginUtil;
import com.obberex.mhcsdk.utils.RootCheckUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity allows the user to enter the
 * MFA code they received via SMS or Email, or from an authenticator app.
 */
public class MultiFactorAuthenticationActivity extends AppCompatActivity {
    /**
     * Used for log lines by the activity and by the validation and login tasks, which declare no
     * TAG of their own.
     */
    private static final String TAG = "MFAActivity";
    /**
     * Overwritten by setupMFAData from the "selected" entry and by the method picker. Its value
     * decides how the destination is masked, whether the resend link shows, and which method the
     * picker leaves out.
     */
    String selectedType = SMS_TYPE;
    /**
     * Stays empty until setupMFAData finds a selected entry with a "destination"; it is passed to
     * the resend and save tasks.
     */
    String selectedDestination = "";
    /**
     * Defaults to the login flow when the intent carries no ACTION extra.
     */
    String action = MFA_LOGIN_ACTION;
    String username = "";
    String password = "";
    /**
     * Passed to every ResendMFACodeTask; in SaveMFAConfigTask it picks the login-server endpoint
     * and adds the stored credentials.
     */
    boolean preAuth = false;
    /**
     * Hidden while a login runs and shown again only when that login fails with a message.
     */
    View containerView;
    /**
     * Raw JSON array text from the latest setupMFAData call; displayVerificationMethods parses it
     * to list alternatives. It stays null when no "mfadata" extra or callback data arrived.
     */
    String mfaData;
    /**
     * Set per selected type in setupMFAData and read in onResume for the action bar and page
     * tracking; it is null if no entry was selected.
     */
    String title;
    String allowedMFATypes;

    /**
     * Values of the ACTION extra; the continue button compares action against these three, and a
     * value matching none makes the button do nothing.
     */
    public static final String MFA_LOGIN_ACTION = "mfa_login";
    public static final String MFA_CONFIG_ACTION = "mfa_config";
    public static final String MFA_PWD_VALIDATION_ACTION = "mfa_pwd_validation";
    public static final String ACTION = "action";
    public static final String PRE_AUTH = "preauth";
    /**
     * Compared exactly against each method's "type" field in the MFA data, so case matters: SMS is
     * upper case, the other two are lower case.
     */
    public static final String EMAIL_TYPE = "email";
    public static final String SMS_TYPE = "SMS";
    public static final String AUTHAPP_TYPE = "totp";

    /**
     * The order here matters. The layout is set before setupMFAData because that method fills
     * views looked up by id. Extras are read before the button is wired and the first code is
     * sent, so action, selectedType and selectedDestination are already in place. setupMFAChoices
     * runs last so the resend link and picker match the selected type.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tablets are locked to landscape, everything else to portrait.
        if (MhcUIHelper.isTablet(this)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.mfa_codeinput_layout);

        InsetsHelper.applyScrollableInsets(findViewById(R.id.main), this);

        // With no extras every field keeps its default, and the continue button stays inert
        // because of the check in its listener.
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            if (extras.containsKey(ACTION)) {
                action = extras.getString(ACTION);
            }
            if (extras.containsKey(PRE_AUTH)) {
                preAuth = extras.getBoolean(PRE_AUTH);
            }
            if (extras.containsKey("username")) {
                username = extras.getString("username");
            }
            if (extras.containsKey("pwd")) {
                password = extras.getString("pwd");
            }
            // Runs before the initial send below, so a config flow sends the code to the selected
            // method's destination rather than to the SMS default with an empty destination.
            if (extras.containsKey("mfadata")) {
                setupMFAData(extras.getString("mfadata"));
            }
            if (extras.containsKey("allowedMFATypes")) {
                allowedMFATypes = extras.getString("allowedMFATypes");
            }
        }
        containerView = findViewById(R.id.submitCodeContainer);

        // The entered code is read inside the click listener, so each task gets whatever is typed
        // when the button is pressed.
        SmsConfirmationView codeView = (SmsConfirmationView) findViewById(R.id.sms_code_view);

        Button continueButton = (Button) findViewById(R.id.continue_button);
        continueButton.setText(LocalizedStrings.get(this, "continue_label"));
        continueButton.setOnClickListener(view -> {
            if (extras != null) {
                if (action.equals(MFA_LOGIN_ACTION)) {
                    // The container is hidden during the login attempt; onPostExecute makes it
                    // visible again only on a failure that carries a message.
                    containerView.setVisibility(View.INVISIBLE);
                    MHCAsyncTask loginTask = new UserLoginWithMFACodeTask(MultiFactorAuthenticationActivity.this,
                            username,
                            password,
                            codeView.getEnteredCode());
                    // Only the login task gets a status message; the config and validation tasks
                    // run without one.
                    loginTask.setStatusMessage(LocalizedStrings.get(this, "loggingin_lbl"));
                    loginTask.execute((Void) null);
                } else if (action.equals(MFA_CONFIG_ACTION)) {
                    SaveMFAConfigTask mfaTask = new SaveMFAConfigTask(MultiFactorAuthenticationActivity.this,
                            selectedType, selectedDestination,
                            codeView.getEnteredCode());
                    mfaTask.execute((Void) null);
                } else if (action.equals(MFA_PWD_VALIDATION_ACTION)) {
                    PasswordAndCodeValidationTask pwdTask = new PasswordAndCodeValidationTask(MultiFactorAuthenticationActivity.this,
                            username,
                            password,
                            codeView.getEnteredCode());
                    pwdTask.execute((Void) null);
                }
            }
        });

        /**
         * When configuring MFA, send a code to the selected destination
         * unless an authenticator app is used.
         */
        if (action.equals(MFA_CONFIG_ACTION) && !selectedType.equals(AUTHAPP_TYPE)) {
            // codeSentCallback is a field initializer, so it is already assigned when onCreate
            // runs and this first send can use it.
            ResendMFACodeTask task = new ResendMFACodeTask(MultiFactorAuthenticationActivity.this, selectedType, selectedDestination, codeSentCallback, preAuth);
            task.execute((Void) null);
        }
        setupMFAChoices();
    }

    /**
     * Only the first entry with "selected" true is used; the loop breaks after it, and entries
     * without that key or with false are skipped. If none is selected, selectedType, the
     * destination and the displayed text keep their earlier values. It is also called from the
     * send callback, which redraws the screen from new data. A null argument returns before
     * mfaData is touched, and malformed JSON is logged with any fields already set left in place.
     */
    void setupMFAData(String mfaData) {
        if (mfaData == null) {
            return;
        }
        this.mfaData = mfaData;
        TextView mfaCodeLabel = findViewById(R.id.conf_code_label);
        mfaCodeLabel.setText(LocalizedStrings.get(this, "conf_code_label"));
        TextView mfaCodeInstructions = findViewById(R.id.conf_code_instr);
        mfaCodeInstructions.setText(LocalizedStrings.get(this, "conf_code_label"));

        TextView codeSentTo = findViewById(R.id.code_sent_to);

        try {
            JSONArray jsonArray = new JSONArray(mfaData);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                if (obj.has("selected")) {
                    if (obj.getBoolean("selected")) {
                        // If the selected entry has no "destination", the previous destination is
                        // kept.
                        if (obj.has("destination")) {
                            selectedDestination = obj.getString("destination");
                        }
                        SpannableStringBuilder ssBuilder = new SpannableStringBuilder();
                        // Without a "type" the text and title are not updated, but the break below
                        // still ends the search.
                        if (obj.has("type")) {
                            selectedType = obj.getString("type");
                            if (selectedType.equals(EMAIL_TYPE)) {
                                ssBuilder.append(LocalizedStrings.get(this, "email_code1"));
                                ssBuilder.append(" ");
                                String[] emailParts = selectedDestination.split("@");
                                int emailNameLength = emailParts[0].length();
                                String maskedEmail;
                                // Local parts longer than three characters are cut to their first
                                // two characters before the stars are added.
                                if (emailNameLength > 3) {
                                    maskedEmail = emailParts[0].substring(0,2);
                                } else {
                                    maskedEmail = emailParts[0];
                                }
                                // Stars fill positions 2 up to length-2. For "johnsmith" (9 chars)
                                // that gives "jo" + 6 stars + "h" = "jo******h". An empty
                                // local part makes emailNameLength 0, so no last character is
                                // appended.
                                for (int ei = 2; ei < emailNameLength - 1; ei++) {
                                    maskedEmail += "*";
                                }
                                // Keeps the last character of a non-empty local part, after the
                                // stars.
                                if (emailNameLength > 0)
                                    maskedEmail += emailParts[0].substring(emailNameLength - 1);
                                if (emailParts.length > 1)
                                    maskedEmail += "@" + emailParts[1];
                                // The whole masked address, domain included, is shown in bold.
                                SpannableString spannableString = new SpannableString(maskedEmail);
                                spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0,
                                        spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                ssBuilder.append(spannableString);
                                ssBuilder.append(". ");

                                ssBuilder.append(LocalizedStrings.get(this, "email_code2"));
                                title = LocalizedStrings.get(this, "email_auth_title");
                            } else if (selectedType.equals(AUTHAPP_TYPE)) {
                                if (action.equals(MFA_CONFIG_ACTION)) {
                                    ssBuilder.append(LocalizedStrings.get(this, "auth_app_code_config"));
                                } else {
                                    ssBuilder.append(LocalizedStrings.get(this, "auth_app_code"));
                                }
                                title = LocalizedStrings.get(this, "app_auth_title");
                            } else {
                                // Any type other than email or authenticator app is treated as a
                                // phone number. For "5551234567" this gives "(xxx)-xxx-4567"; a
                                // destination shorter than four characters, such as "12", is
                                // appended whole as "(xxx)-xxx-12".
                                String maskedPhoneNumber;
                                if (selectedDestination.length() >= 4) {
                                    maskedPhoneNumber = "(xxx)-xxx-" + selectedDestination.substring(
                                            selectedDestination.length() - 4);
                                } else {
                                    maskedPhoneNumber = "(xxx)-xxx-" + selectedDestination;
                                }
                                SpannableString spannableString = new SpannableString(maskedPhoneNumber);
                                ssBuilder.append(LocalizedStrings.get(this, "sms_code"));
                                ssBuilder.append(" ").append(spannableString);
                                title = LocalizedStrings.get(this, "sms_auth_title");
                            }
                            codeSentTo.setText(ssBuilder);
                        }
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error getting MFA Config: " + e);
        }
    }

    /**
     * Called from onCreate and again after a method is picked, so the resend link's visibility and
     * the picker always follow the current selectedType. The resend listener reads the fields when
     * clicked, so it sends to the latest type and destination.
     */
    void setupMFAChoices() {
        TextView resendCodeView = findViewById(R.id.resend_code);
        resendCodeView.setText(LocalizedStrings.get(this, "resend_code_label"));
        if (selectedType.equals(AUTHAPP_TYPE)) {
            resendCodeView.setVisibility(View.GONE);
        } else {
            resendCodeView.setVisibility(View.VISIBLE);
            resendCodeView.setOnClickListener(view -> {
                // Uses the constructor without username and password, unlike the send made from
                // the method picker.
                ResendMFACodeTask task = new ResendMFACodeTask(MultiFactorAuthenticationActivity.this, selectedType, selectedDestination, codeSentCallback, preAuth);
                task.execute((Void) null);
            });
        }

        // The alternative-method picker is offered for login and password validation only, never
        // while configuring MFA.
        if (action.equals(MFA_LOGIN_ACTION) || action.equals(MFA_PWD_VALIDATION_ACTION)) {
            displayVerificationMethods(this, selectedType);
        }
    }

    /**
     * Builds the alternatives once per call from mfaData, keeping every entry whose type differs
     * from mfaType. The click listener closes over that list, so the sheet shows the methods known
     * when this method last ran. If no alternatives exist, the link keeps its layout visibility
     * and no listener is set here.
     */
    private void displayVerificationMethods(Activity activity, String mfaType) {
        TextView diffMethodView = findViewById(R.id.diff_method);
        diffMethodView.setText(LocalizedStrings.get(this, "diff_conf_method"));

        try {
            String typeToAvoid = mfaType;

            // Missing mfaData is read as an empty list; malformed data throws a JSONException,
            // caught below. Either way the link keeps its layout visibility.
            JSONArray mfaMethods = new JSONArray(mfaData != null ? mfaData : "[]");

            JSONArray otherMethods = new JSONArray();
            for (int i = 0; i < mfaMethods.length(); i++) {
                JSONObject obj = mfaMethods.getJSONObject(i);
                // Entries without a "type" count as alternatives here, but they produce no row
                // when the sheet is built.
                if (!(obj.has("type") && obj.getString("type").equals(typeToAvoid))) {
                    otherMethods.put(obj);
                }
            }
            if (otherMethods.length() > 0) {
                diffMethodView.setVisibility(View.VISIBLE);
                diffMethodView.setOnClickListener(view -> {
                    // A new dialog and view are inflated on every click, so rows are not
                    // duplicated across repeated openings.
                    final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(activity);
                    View bsView = LayoutInflater.from(activity)
                            .inflate(R.layout.choose_verification_method,
                                    activity.findViewById(R.id.modalBottomSheetContainer));
                    int padding = MhcUIHelper.getPadding(activity, 10);
                    LinearLayout verificationMethodsView = bsView.findViewById(R.id.verificationMethodsView);

                    TextView selectAltMethodView = new TextView(activity);
                    selectAltMethodView.setText(LocalizedStrings.get(this, "change_conf_method"));
                    selectAltMethodView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                    selectAltMethodView.setPadding(padding, padding, padding, padding);
                    selectAltMethodView.setGravity(Gravity.CENTER);
                    verificationMethodsView.addView(selectAltMethodView);
                    for (int i = 0; i < otherMethods.length(); i++) {
                        try {
                            JSONObject obj = otherMethods.getJSONObject(i);
                            if (obj.has("type")) {
                                TextView methodView = new TextView(activity);
                                String type = obj.getString("type");
                                // getString throws if "destination" is missing; the per-row catch
                                // below then drops only that row, and the other rows are still
                                // added.
                                String destination = obj.getString("destination");
                                if (type.equals(SMS_TYPE)) {
                                    methodView.setText(LocalizedStrings.get(this, "sms_auth"));
                                } else if (type.equals(EMAIL_TYPE)) {
                                    methodView.setText(LocalizedStrings.get(this, "email_auth"));
                                } else if (type.equals(AUTHAPP_TYPE)) {
                                    methodView.setText(LocalizedStrings.get(this, "auth_app_auth"));
                                }
                                methodView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                                methodView.setTextColor(activity.getResources().getColor(R.color.new_mhc_blue));
                                methodView.setPadding(padding, padding, padding, padding);
                                methodView.setMovementMethod(LinkMovementMethod.getInstance());
                                methodView.setGravity(Gravity.CENTER);
                                // Picking a row sets selectedType, reruns setupMFAChoices so the
                                // resend link and picker treat the new type as current, then sends
                                // a code to that entry's destination along with the user's
                                // credentials. selectedDestination and the displayed text change
                                // only if the send callback returns method data.
                                methodView.setOnClickListener(clickView -> {
                                    selectedType = type;
                                    setupMFAChoices();
                                    ResendMFACodeTask resendMFACodeTask = new ResendMFACodeTask(MultiFactorAuthenticationActivity.this, type, destination, username, password, codeSentCallback, preAuth);
                                    resendMFACodeTask.execute((Void) null);
                                    bottomSheetDialog.dismiss();
                                });
                                verificationMethodsView.addView(methodView);
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "Error setting up MFA verification methods: " + e);
                        }
                    }
                    View cancelButton = bsView.findViewById(R.id.cancel_button);
                    cancelButton.setOnClickListener(clickView -> bottomSheetDialog.dismiss());
                    bottomSheetDialog.setContentView(bsView);
                    BottomSheetBehavior<View> bsBehavior = BottomSheetBehavior.from((View) bsView.getParent());
                    // The peek is 90% of the device height, truncated to an int; for a height of
                    // 1999 that is 1799.1, so 1799.
                    int peakViewHeight = (int) (MhcUIHelper.getDeviceHeight(activity) * 0.9);
                    bsBehavior.setPeekHeight(peakViewHeight);
                    bottomSheetDialog.show();
                });
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error setting up MFA verification methods: " + e);
        }
    }

    // Shows the new MFA data, or returns the send result to the caller when there is none
    ResendMFACodeTask.MFACodeSent codeSentCallback = (success, errMessage, data) -> {
        // Non-null data redraws the selected method, text and title whatever success says, and the
        // activity stays open. Null data ends the screen with RESULT_OK even when sending failed;
        // the success flag and error message travel in the extras with an empty userEnteredCode,
        // so the caller must read success.
        if (data != null) {
            setupMFAData(data);
        } else {
            Intent intent = new Intent();
            intent.putExtra("success", success);
            intent.putExtra("errorMessage", errMessage);
            intent.putExtra("userEnteredCode", "");
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    /**
     * Submits the chosen type, destination and entered code as the primary method. A "success"
     * status closes the screen, returning the code and any "data" from the reply. Any other
     * status, or any exception, shows the incorrect-code dialog and leaves the screen open for
     * another try.
     */
    private class SaveMFAConfigTask extends MHCAsyncTask {
        private static final String TAG = "SaveMFAConfigTask";
        String type;
        String destination;
        String userEnteredCode;
        String data;
        public SaveMFAConfigTask(Context context, String type,
                                 String destination, String userEnteredCode) {
            super(context);
            this.type = type;
            this.destination = destination;
            this.userEnteredCode = userEnteredCode;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                String api = MhcUtils.getUrlForLoginServerApi("saveMFAInfo/");
                // With preAuth the call goes to the login server endpoint, otherwise to the
                // regular API endpoint.
                if (!preAuth) {
                    api = MhcUtils.getUrlForApi("saveMFAInfo/");
                }
                List<NameValuePair> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new NameValuePair("MFAType", type));
                nameValuePairs.add(new NameValuePair("destination", destination));
                nameValuePairs.add(new NameValuePair("userEnteredCode", userEnteredCode));
                nameValuePairs.add(new NameValuePair("isPrimary", "1"));

                // Stored credentials are added only before authentication; if getCredentials
                // returns null the request is sent without them.
                if (preAuth) {
                    HashMap<String, String> credentials = MhcAppUser.getInstance().getCredentials();
                    if (credentials != null) {
                        nameValuePairs.add(new NameValuePair("ou", credentials.get("ou")));
                        nameValuePairs.add(new NameValuePair("op", credentials.get("op")));
                        nameValuePairs.add(new NameValuePair("shio", credentials.get("shio")));
                    }
                }

                JSONObject result = MhcUtils.getAPIResult(api, nameValuePairs);
                // A reply without "status" makes getString throw, which the catch below turns into
                // a false result.
                if (result.getString("status").equals("success")) {
                    if (result.has("data")) {
                        // data stays null when the reply has no "data", and the result intent then
                        // omits it.
                        data = result.getString("data");
                    }
                } else {
                    return false;
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            if (!success) {
                MhcUIHelper.showMessageDialog(MultiFactorAuthenticationActivity.this,
                        LocalizedStrings.get(MultiFactorAuthenticationActivity.this, "code_incorrect"),
                        LocalizedStrings.get(MultiFactorAuthenticationActivity.this,"code_incorrect_message"));
            } else {
                Intent intent = new Intent();
                intent.putExtra("userEnteredCode", userEnteredCode);
                if (data != null) {
                    intent.putExtra("data", data);
                }
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    /**
     * Checks the password and entered code together. Only a PASSWORD_VALID status counts as
     * success; any other status or an exception shows the incorrect-code dialog. On success it
     * returns the entered code to the caller.
     */
    private class PasswordAndCodeValidationTask extends MHCAsyncTask {
        int loginStatus = LoginUtil.LOGIN_SUCCESS;
        String uname;
        String pwd;
        String userEnteredCode;

        public PasswordAndCodeValidationTask(Context context, String uname, String pwd, String userEnteredCode) {
            super(context);
            this.uname = uname;
            this.pwd = pwd;
            this.userEnteredCode = userEnteredCode;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // Unlike the login task, no root-check helper is passed here.
                LoginUtil loginUtil = new LoginUtil(MultiFactorAuthenticationActivity.this, null);
                loginStatus = loginUtil.validatePassword(uname, pwd, userEnteredCode);
                if (loginStatus == LoginUtil.PASSWORD_VALID) {
                    return true;
                }
            } catch (Exception e) {
                Log.e(TAG, "Password validation with MFA code failure: " + e);
                return false;
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            if (success) {
                Intent intent = new Intent();
                intent.putExtra("userEnteredCode", userEnteredCode);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                MhcUIHelper.showMessageDialog(MultiFactorAuthenticationActivity.this,
                        LocalizedStrings.get(MultiFactorAuthenticationActivity.this, "code_incorrect"),
                        LocalizedStrings.get(MultiFactorAuthenticationActivity.this,"code_incorrect_message"));
            }

        }
    }

    /**
     * Performs the actual login with the entered code. On success it records the login, stores the
     * screen density and loads the user's modules before onPostExecute picks the next screen.
     * Every failure sets message or loginStatus so onPostExecute can choose a branch.
     */
    private class UserLoginWithMFACodeTask extends MHCAsyncTask {
        String username = "";
        String password;
        String message = "";
        String userEnteredCode;
        int loginStatus = LoginUtil.LOGIN_SUCCESS;
        RootCheckUtil rootCheckUtil;
        LoginUtil loginUtil = null;

        /**
         * This constructor leaves password and userEnteredCode null, so doInBackground takes the
         * access-token login branch. username stays "" rather than null, so the stored username is
         * not loaded.
         */
        public UserLoginWithMFACodeTask(AppCompatActivity activity) {
            super(activity);
            rootCheckUtil = new RootCheckUtil(activity);
        }

        public UserLoginWithMFACodeTask(AppCompatActivity activity, String uname, String pwd, String code) {
            super(activity);
            username = uname;
            password = pwd;
            userEnteredCode = code;
            rootCheckUtil = new RootCheckUtil(activity);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // The stored token is read even when the code-based branch is used.
                String accessToken = MhcUIHelper.getDecryptedValue(mContext, "access_token", "");
                // Only a null username is replaced by the stored one; an empty string is sent as
                // is.
                if (username == null)
                    username = MhcUIHelper.getDecryptedValue(mContext, "username_key", "");

                loginUtil = new LoginUtil(mContext, rootCheckUtil);
                if (userEnteredCode != null) {
                    loginStatus = loginUtil.login(username, password, userEnteredCode);
                } else {
                    loginStatus = loginUtil.login(username, password, accessToken, null, true);
                }
                // The error text from LoginUtil is what the dialog in onPostExecute shows.
                if (loginStatus != LoginUtil.LOGIN_SUCCESS) {
                    message = loginUtil.getErrorMessage();
                    return false;
                }
            } catch (Exception e) {
                Log.e(TAG, "Login Exception!" + e);
                message = LocalizedStrings.get(MultiFactorAuthenticationActivity.this, "err_connecting_server");
                return false;
            }

            // The logged-in status and density are saved before modules are fetched. If that fetch
            // fails, loginStatus is still LOGIN_SUCCESS, so onPostExecute falls through to the
            // message branch and shows the server error.
            MhcUIHelper.saveUserLoginStatus(MultiFactorAuthenticationActivity.this, "logged");
            float deviceDensity = MultiFactorAuthenticationActivity.this.getResources().getDisplayMetrics().density;
            MhcAppUser.getInstance().setDeviceDensity(deviceDensity);

            try {
                MhcUIHelper.getUserModules();
            } catch (Exception e) {
                Log.e(TAG, "UserModules Exception", e);
                message = LocalizedStrings.get(MultiFactorAuthenticationActivity.this, "err_connecting_server");
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            // The branches are tried in order: success, MFA required, rooted device, then any
            // message. A failure with an empty message matches none of them and shows nothing.
            if (success) {
                if (!MhcAppUser.getInstance().isEulaAccepted()) {
                    showEULADialog();
                } else {
                    MhcUtils.startApp((AppCompatActivity) mContext, "");
                }
            } else if (loginStatus == LoginUtil.MFA_REQUIRED) {
                // Opens another instance with fresh MFA data and preAuth true; no ACTION extra is
                // set, so that instance defaults to the login flow, and this one is not finished.
                Intent intent = new Intent(mContext, MultiFactorAuthenticationActivity.class);
                intent.putExtra("username", username);
                intent.putExtra("pwd", password);
                intent.putExtra("mfadata", loginUtil.getMFAdata());
                intent.putExtra(PRE_AUTH, true);
                mContext.startActivity(intent);
            } else if (loginStatus == LoginUtil.LOGIN_ROOTED) {
                MhcUIHelper.handleRootedDevice(mContext, rootCheckUtil.getErrorCode());
            } else if (!message.isEmpty()) {
                containerView.setVisibility(View.VISIBLE);
                MhcUIHelper.showMessageDialog(mContext,
                        LocalizedStrings.get(MultiFactorAuthenticationActivity.this, "unable_to_login"),
                        message);
            }
        }

        /**
         * The app starts once the EULA task reports back, whatever value processFinish receives.
         */
        public void showEULADialog() {
            final AppCompatActivity activity = (AppCompatActivity) mContext;
            MhcUtils.showEULADialog(activity, new AcknowledgeEULATask.AcknowledgeEULAResponse() {
                @Override
                public void processFinish(boolean output) {
                    MhcUtils.startApp(activity, "");
                }
            });
        }
    }


    /**
     * title comes from setupMFAData, which runs in onCreate before this, and it is null when no
     * method was selected.
     */
    @Override
    public void onResume() {
        super.onResume();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            MhcThemeManager.styleNoThemeSupportActionBar(this, actionBar, title);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.show();
        }
        MhcUIHelper.trackPage(this, title);
    }

    /**
     * Plays a slide-out-right exit animation after the default back handling.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, R.anim.slide_out_right);
    }
}
