/*
 * Shows and edits the signed-in user's profile: email, username, password, phone numbers, home
 * address, email and content preferences, challenge opt-ins and biometric sign-in.
 * onActivityCreated starts ProfileSettingTask, which fetches the user information in the
 * background and stores it in the fragment's fields; its onPostExecute then themes the form, fills
 * it, and shows, disables or hides each section by its display mode. The submit menu item creates
 * an UpdateProfileTask, copies the form entries into it through setProfileOptionsToUpdate, and
 * runs it. That task validates, sends only the changed or enabled values, and reruns itself once
 * if the server reports invalidToken. The biometric callback puts the stored access token into the
 * current-password field, and that token is then sent in place of the current password.
 */
package com.obberex.mhc;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obberex.mhc.data.MhcAppUser;
import com.obberex.mhcsdk.AESCipher;
import com.obberex.mhc.helpers.FingerprintHandler;
import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;
import com.obberex.mhcsdk.utils.LoginUtil;
import com.obberex.mhcsdk.utils.Theme;
import com.obberex.mhcsdk.widgets.Icon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment whose fields are shared by both tasks. The load task fills the current* and mode fields
 * and assigns the view fields; the update task and the helpers below read them back. Before the
 * load succeeds, the view fields are still null.
 */
public class SettingsProfileMenuFragment extends MhcFragment{
    private View rootView;
    private final static String TAG = "SettingsProfileMenuFrag";
    /**
     * Display modes sent by the server. A section in "edit" mode is editable and its values may be
     * sent. In "view" mode it is shown but disabled. In "hide" mode its layout is gone. For
     * username, any value other than hide shows the field; for password, only edit shows it.
     */
    private final static String DISPLAY_EDIT = "edit";
    private final static String DISPLAY_VIEW = "view";
    private final static String DISPLAY_HIDE = "hide";
    /**
     * Email preference values. The loaded value picks the checked radio button, and
     * setEmailPreferences maps the checked button back to one of these strings.
     */
    private final static String ALL_EML = "all";
    private final static String IMP_EML = "important";
    private final static String CRITICAL_EML = "critical";
    /**
     * Phone types. They are matched against each server entry's "type", used as the
     * preferred-phone value, and written back as "type" in getPhoneNumbersJSONString.
     */
    private final static String PH_HOME = "home";
    private final static String PH_MOBILE = "mobile";
    private final static String PH_OTHER = "other";
    /**
     * Public key for setScrollToSection. When scrollToSection equals it, the load task scrolls the
     * page to the email preferences block.
     */
    public final static String EMAIL_PREFERENCES = "EmailPreferences";
    private String email;
    /**
     * Decides whether the periodic summary checkbox is shown and whether periodicEmailSummary is
     * sent on update. It is read unconditionally from the response, so the load fails if the key
     * is missing.
     */
    private boolean periodicEmailSummaryEnabled = false;
    private boolean periodicEmailSummary = false;
    private String periodicEmailSummaryDescription;
    private String periodicEmailSummaryLabel;
    /**
     * Decrypted from the ou/shio pair in the load response; it stays empty when either key is
     * missing. After a successful update it is compared with the new username to decide whether
     * local storage needs rewriting.
     */
    String username = "";
    /**
     * Both challenge opt-ins default to true and are overwritten only when the response carries
     * the key.
     */
    boolean optInChallengeCommunications = true;
    boolean optInChallengeLeaderboard = true;
    boolean isChallengesModuleEnabled = false;
    boolean emailOptOutEnabled = false;
    String emailOptOutDescription;
    /**
     * Defaults to ALL_EML. A loaded value that matches none of the three constants leaves every
     * radio button unchecked.
     */
    String emailPreferences = ALL_EML;
    /**
     * Stays null unless the server sends optOutTopics. When it is non-null, the update always
     * sends topicOptOuts, even if the array is empty.
     */
    JSONArray optOutTopics;
    /**
     * Maps a topic id to its opt-out help text. Its key set is also the list of topics that
     * getOptOutTopics reports back.
     */
    HashMap<String, String> topicHelpMap = new HashMap<>();
    /**
     * View references, assigned in the load task's onPostExecute. passwordView and its two
     * companions are assigned only when passwordDisplayMode is edit, and the email radio buttons
     * only when email opt-out is enabled.
     */
    EditText newEmailView;
    EditText usernameView;
    EditText passwordView;
    EditText newPasswordView;
    EditText newPasswordRepeatView;
    CheckBox periodicEmailCk;
    CheckBox challengesCommCk;
    CheckBox challengesLBCk;
    RadioButton allMessagesRb;
    RadioButton impMessagesRb;
    RadioButton criticalMessagesRb;
    EditText homePhoneView;
    EditText mobilePhoneView;
    EditText otherPhoneView;
    RadioButton homeRb;
    RadioButton mobileRb;
    RadioButton otherRb;
    EditText address1View;
    EditText address2View;
    EditText cityView;
    EditText stateView;
    EditText zipcodeView;
    /**
     * Replaced by the server's policy text only when that text is non-empty.
     */
    String passwordPolicy = "";
    String phoneNumber = "";
    /**
     * Loaded phone numbers, kept as digits only so that phoneNumbersChanged compares like with
     * like. currentPreferredPhone holds the type of the entry marked preferred, or "" if there is
     * none.
     */
    String currentHomePhone = "";
    String currentMobilePhone = "";
    String currentOtherPhone = "";
    String currentPreferredPhone = "";
    /**
     * Loaded address parts. Each stays null when the response lacks that key.
     */
    String currentAddress1;
    String currentAddress2;
    String currentCity;
    String currentState;
    String currentZipCode;
    /**
     * Set by UpdateProfileTask when address validation fails; onPostExecute then calls
     * markInvalidAddressFields.
     */
    boolean hasAddressError = false;
    String emailDisplayMode = DISPLAY_EDIT;
    String homeAddressDisplayMode = DISPLAY_EDIT;
    String phoneNumbersDisplayMode = DISPLAY_EDIT;
    String usernameDisplayMode = DISPLAY_EDIT;
    String passwordDisplayMode = DISPLAY_EDIT;
    /**
     * Derived by negating the show*Link flags from the response. A missing flag leaves its link
     * visible.
     */
    boolean hideSupportLink = false;
    boolean hidePrivacyLink = false;
    boolean hideTOULink = false;
    boolean hideEULALink = false;
    AlertDialog alertDialog;
    /**
     * URL that showEULADialog loads into its WebView.
     */
    String eulaURL = "";
    BiometricAuthentication biometricAuthentication;
    FingerprintAuthentication fingerprintAuthentication;
    /**
     * Holds the stored access token once the biometric callback has run. When non-empty, the
     * password change sends it as "accesstoken" instead of the encrypted current password.
     */
    String accessTokenForPassword = "";
    /**
     * Shared by both biometric paths. Each time it fires, it copies the decrypted stored access
     * token into the field above and into the current-password box, then moves focus to the
     * new-password box.
     */
    FingerprintHandler.AuthCallback authCallback = new FingerprintHandler.AuthCallback(){
        @Override
        public void processFinish(boolean result) {
            // The empty default means no token is stored.
            accessTokenForPassword = MhcUIHelper.getDecryptedValue(context, "access_token", "");
            // A fresh lookup rather than the passwordView field, so this works even before the
            // load task has assigned that field.
            EditText passwordView = ((EditText)rootView.findViewById(R.id.settings_passwordView));
            passwordView.setText(accessTokenForPassword);

            ((EditText)rootView.findViewById(R.id.settings_newPasswordView)).requestFocus();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout and hides the list block. The block is made visible only after the
        // profile data has loaded.
        setTitle(getResources().getString(R.string.profile));
        rootView = inflater.inflate(R.layout.settings_profile_layout, container, false);
        // Kept hidden so that the half-filled, unstyled form is not shown while the load task
        // runs.
        rootView.findViewById(R.id.listBlockView).setVisibility(View.GONE);
        // needed for rotation
        setRetainInstance(true);
        return rootView;
    }

    // scroll to this section of the page
    static String scrollToSection = "";
    public static void setScrollToSection(String sectionId){
        scrollToSection = sectionId;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Wires the link click handlers, starts loading the profile, then decides whether the
        // biometric option and the fingerprint link are shown. The load runs asynchronously, so
        // the form is filled later in ProfileSettingTask.onPostExecute.
        super.onActivityCreated(savedInstanceState);
        ///////////////////////////////
        // Privacy Policy and EULA
        ///////////////////////////////

        rootView.findViewById(R.id.eula_linkView).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showEULADialog();
            }
        });

        ((TextView)rootView.findViewById(R.id.support_textView)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                MhcUIHelper.sendSupportEmail(context);
            }
        });

        // Opens the privacy page in a popup anchored to the page root.
        rootView.findViewById(R.id.privacy_textView).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                MhcUIHelper.displayURLPopup(getActivity(), rootView, "https://www.obberex.com/privacy.html");
            }
        });

        rootView.findViewById(R.id.termsofuse_textView).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                MhcUIHelper.displayURLPopup(getActivity(), rootView, "https://www.obberex.com/tos.html");
            }
        });

        // manage fingerprint authentication
        final View bioAuthView = rootView.findViewById(R.id.fp_passwordView);
        bioAuthView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                launchFPAuthentication();
            }
        });

        // The task field holds whichever task was last started; the update flow reuses it.
        task = new ProfileSettingTask(context);
        task.execute((Void) null);


        // bio auth is allowed for this app
        String allowBioAuth = MhcUIHelper.getStoredValue(context, "allow_bio_auth", "false");

        // get setting of the user
        String useBioAuth = MhcUIHelper.getStoredValue(getActivity(), "use_bioauth");
        // On API 28 and up, biometrics are assumed available. On 23 to 27 the device is asked
        // about fingerprint support. Below 23 the option stays off.
        boolean isBioAuthEnabled = false;
        if (Build.VERSION.SDK_INT >= 28){
            biometricAuthentication = new BiometricAuthentication(getActivity(), authCallback);
            isBioAuthEnabled = true;
        }
        else if (Build.VERSION.SDK_INT >= 23){
            fingerprintAuthentication = new FingerprintAuthentication();
            isBioAuthEnabled = fingerprintAuthentication.deviceSupportsFingerprintAuth(getActivity());
        }

        // display option to set fp login option
        if (allowBioAuth.equals("true") && isBioAuthEnabled){
            // the layout is hidden => make it visible and set the
            // default value of the checkbox
            rootView.findViewById(R.id.bioauth_HdrView).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.bioauth_layout).setVisibility(View.VISIBLE);
            CheckBox bioauthView = ((CheckBox)rootView.findViewById(R.id.settings_bioauthCkView));
            if (useBioAuth.equals("true")) {
                bioauthView.setChecked(true);
            }

            // check if button needs to be displayed
            String accessToken = MhcUIHelper.getDecryptedValue(context, "access_token", "");
            // The link is offered only when a stored access token exists, because the callback
            // fills the password box with that token.
            if (isBioAuthEnabled && useBioAuth.equals("true") && !accessToken.isEmpty()) {
                // display FP link
                bioAuthView.setVisibility(View.VISIBLE);
            }
        }

        rootView.setVisibility(View.GONE);
        rootView.setVisibility(View.VISIBLE);
    }

    /**
     * Function called when the user touches the "Login with fingerprint" link
     */
    private void launchFPAuthentication(){
        // Creates the authenticator lazily in case onActivityCreated did not create one, then
        // starts the prompt. The biometric class got the callback in its constructor; the
        // fingerprint class receives it with each call.
        if (Build.VERSION.SDK_INT >= 28) {
            if (biometricAuthentication == null) {
                biometricAuthentication = new BiometricAuthentication(getActivity(), authCallback);
            }

            biometricAuthentication.authenticate();
        }

        else {
            if (fingerprintAuthentication == null) {
                fingerprintAuthentication = new FingerprintAuthentication();
            }

            fingerprintAuthentication.authenticateUsingFingerprint(getActivity(), authCallback);
        }
    }



    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem infoItem = menu.findItem(R.id.action_infoContent);
        infoItem.setVisible(false);

        final MenuItem submitItem = menu.findItem(R.id.action_submit);
        TextView submitText = (TextView) submitItem.getActionView();
        // submit the profile changes
        submitText.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // A new task on every tap, created with retry enabled so that one invalidToken
                // failure can be retried with a refreshed token.
                task = new UpdateProfileTask(context, true);
                setProfileOptionsToUpdate((UpdateProfileTask)task);
                task.execute((Void) null);
            }
        });
        submitItem.setVisible(true);
    }

    /**
     * Copies the form entries into the task. Each guard matches the condition under which the load
     * task created that view: password views exist only in edit mode, and the email radio buttons
     * only when opt-out is enabled. Before the load succeeds, the null checks skip the text
     * fields.
     */
    private void setProfileOptionsToUpdate(UpdateProfileTask task){
        if (passwordView != null){
            task.setPassword(passwordView.getText().toString(),
                    newPasswordView.getText().toString());
        }
        if (usernameView != null){
            task.setUsername(usernameView.getText().toString());
        }
        if (newEmailView != null){
            task.setEmail(newEmailView.getText().toString());
        }
        if (emailOptOutEnabled){
            task.setEmailPreferences(allMessagesRb.isChecked(), impMessagesRb.isChecked(),
                    criticalMessagesRb.isChecked());
        }
        if (periodicEmailCk != null){
            task.setPeriodicEmailPreferences(periodicEmailCk.isChecked());
        }
        if (isChallengesModuleEnabled){
            task.setChallengeCommunications(challengesCommCk.isChecked(), challengesLBCk.isChecked());
        }
    }

    /**
     * Fetches the user information and theme in the background, stores the values in the fragment
     * fields, then builds and fills the form on the UI thread.
     */
    private class ProfileSettingTask extends MHCAsyncTask {

        public ProfileSettingTask(Context context){
            super(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The same page id is passed to the API call here and to loadTheme in
                // onPostExecute.
                pageIds = new String[]{"82"};
                List<NameValuePair> parms = new ArrayList<>();
                // useShio=true accompanies the request; the response's ou and shio values are
                // decrypted further down.
                parms.add(new NameValuePair("useShio", Boolean.TRUE.toString()));

                JSONObject jsonResult = MhcUtils.makePageAPIAndThemeCalls("getUserInformation", parms, "82");
                String status = jsonResult.getString("status");
                // Any status other than "success" records the server error and returns false, so
                // onPostExecute shows it.
                if (status.equals("success")) {
                    // this is where existing information is delivered...
                    JSONObject data = jsonResult.getJSONObject("data");
                    // email and periodicEmailSummaryEnabled are read without has(), so a response
                    // missing either throws and the catch returns false.
                    email = data.getString("email");
                    periodicEmailSummaryEnabled = data.getBoolean("periodicEmailSummaryEnabled");
                    if (data.has("periodicEmailSummary")){
                        periodicEmailSummary = data.getBoolean("periodicEmailSummary");
                    }
                    if (data.has("periodicEmailSummaryDescription")){
                        periodicEmailSummaryDescription = data.getString("periodicEmailSummaryDescription");
                    }
                    if (data.has("periodicEmailSummaryLabel")){
                        periodicEmailSummaryLabel = data.getString("periodicEmailSummaryLabel");
                    }
                    if (data.has("optInChallengeCommunications")){
                        optInChallengeCommunications = data.getBoolean("optInChallengeCommunications");
                    }
                    if (data.has("optInChallengeLeaderboard")){
                        optInChallengeLeaderboard = data.getBoolean("optInChallengeLeaderboard");
                    }
                    if (data.has("phoneNumber")){
                        phoneNumber = data.getString("phoneNumber");
                    }
                    // Each entry sets the field for its type. A repeated type overwrites the
                    // earlier number, and currentPreferredPhone ends up as the type of the last
                    // entry flagged preferred. Numbers are stripped to digits, so "(555) 123-4567"
                    // becomes "5551234567". Every entry must carry "preferred", or the load fails.
                    if (data.has("phoneNumbers")) {
                        JSONArray jsArray = data.getJSONArray("phoneNumbers");
                        for (int i = 0; i < jsArray.length(); ++i) {
                            JSONObject phone = jsArray.getJSONObject(i);
                            if (phone.getString("type").equals(PH_HOME)){
                                currentHomePhone = getCleanedPhoneNumber(phone.getString("phoneNumber"));
                            }
                            if (phone.getString("type").equals(PH_MOBILE)){
                                currentMobilePhone = getCleanedPhoneNumber(phone.getString("phoneNumber"));
                            }
                            if (phone.getString("type").equals(PH_OTHER)){
                                currentOtherPhone = getCleanedPhoneNumber(phone.getString("phoneNumber"));
                            }
                            if (phone.getBoolean("preferred")){
                                currentPreferredPhone = phone.getString("type");
                            }
                        }
                    }
                    // Address parts are read only when present, so any part missing from the
                    // response keeps its null value.
                    if (data.has("homeAddress")) {
                        JSONObject jsonAddress = data.getJSONObject("homeAddress");
                        if (jsonAddress.has("streetAddress1")) {
                            currentAddress1 = jsonAddress.getString("streetAddress1");
                        }
                        if (jsonAddress.has("streetAddress2")) {
                            currentAddress2 = jsonAddress.getString("streetAddress2");
                        }
                        if (jsonAddress.has("city")) {
                            currentCity = jsonAddress.getString("city");
                        }
                        if (jsonAddress.has("state")) {
                            currentState = jsonAddress.getString("state");
                        }
                        if (jsonAddress.has("zipCode")) {
                            currentZipCode = jsonAddress.getString("zipCode");
                        }
                    }
                    // Display modes keep DISPLAY_EDIT unless the server overrides them.
                    if (data.has("emailDisplayMode")){
                        emailDisplayMode = data.getString("emailDisplayMode");
                    }
                    if (data.has("homeAddressDisplayMode")){
                        homeAddressDisplayMode = data.getString("homeAddressDisplayMode");
                    }
                    if (data.has("phoneNumbersDisplayMode")){
                        phoneNumbersDisplayMode = data.getString("phoneNumbersDisplayMode");
                    }
                    if (data.has("usernameDisplayMode")){
                        usernameDisplayMode = data.getString("usernameDisplayMode");
                    }
                    if (data.has("passwordDisplayMode")){
                        passwordDisplayMode = data.getString("passwordDisplayMode");
                    }
                    if (data.has("emailOptOutEnabled")){
                        emailOptOutEnabled = data.getBoolean("emailOptOutEnabled");
                    }
                    if (data.has("emailOptOutDescription")){
                        emailOptOutDescription = data.getString("emailOptOutDescription");
                    }
                    if (data.has("emailPreferences")){
                        emailPreferences = data.getString("emailPreferences");
                    }
                    if (data.has("optOutTopics")){
                        optOutTopics = data.getJSONArray("optOutTopics");
                    }
                    if (data.has("passwordPolicy")){
                        passwordPolicy = data.getString("passwordPolicy");
                    }
                    if (data.has("eulaURL")){
                        eulaURL = data.getString("eulaURL");
                    }
                    // The server sends show flags, which are stored inverted:
                    // showSupportLink=false gives hideSupportLink=true.
                    if (data.has("showSupportLink")){
                        hideSupportLink = !data.getBoolean("showSupportLink");
                    }
                    if (data.has("showPrivacyLink")){
                        hidePrivacyLink = !data.getBoolean("showPrivacyLink");
                    }
                    if (data.has("showTermsOfUseLink")){
                        hideTOULink = !data.getBoolean("showTermsOfUseLink");
                    }
                    if (data.has("showEULALink")){
                        hideEULALink = !data.getBoolean("showEULALink");
                    }
                    // decrypt
                    if (data.has("ou") && data.has("shio")){
                        new AESCipher();
                        username = AESCipher.decrypt(data.getString("ou"), data.getString("shio"));
                    }
                }
                else {
                    setError(jsonResult);
                    return false;
                }
                return true;
            }
            catch (Exception ex){
                Log.e(TAG, ex.toString());
                return false;
            }
        }

        @SuppressLint("NewApi")
        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);

            // Skips all view work once the activity is gone or finishing, since the views may no
            // longer be attached.
            if (getActivity() == null || getActivity().isFinishing()){
                return; // activity has been destroyed -- ignore
            }
            // On success, themes every section, applies each display mode, fills fields from the
            // loaded values, builds the opt-out topic rows, and finally shows the list block.
            if (success) {
                loadTheme("82");
                MhcThemeManager.styleListBlock(rootView);
                MhcThemeManager.styleField((EditText)rootView.findViewById(R.id.settings_homephoneView));
                MhcThemeManager.styleField((EditText)rootView.findViewById(R.id.settings_mobilephoneView));
                MhcThemeManager.styleField((EditText)rootView.findViewById(R.id.settings_otherphoneView));
                newEmailView = ((EditText)rootView.findViewById(R.id.settings_newEmailView));
                MhcThemeManager.styleField(newEmailView);
                usernameView = ((EditText)rootView.findViewById(R.id.settings_usernameView));
                // Any mode other than hide shows and fills the username, and stores it encrypted
                // under username_key on each load. Only view mode disables it.
                if (!usernameDisplayMode.equals(DISPLAY_HIDE)) {
                    MhcThemeManager.styleSectionTitleHd1((TextView)rootView.findViewById(R.id.settings_usernameLblView));
                    MhcThemeManager.styleField(usernameView);
                    usernameView.setText(username);
                    // store in local storage (encrypted)
                    MhcUIHelper.storeEncryptedValue(getActivity(), "username_key", username);
                    if (usernameDisplayMode.equals(DISPLAY_VIEW)) {
                        usernameView.setEnabled(false);
                    }
                }
                else {
                    rootView.findViewById(R.id.settings_usernameLblView).setVisibility(View.GONE);
                    rootView.findViewById(R.id.settings_usernameView).setVisibility(View.GONE);
                }
                // Only edit mode assigns the password view fields. In any other mode they stay
                // null, and the whole password layout is hidden.
                if (passwordDisplayMode.equals(DISPLAY_EDIT)) {
                    MhcThemeManager.styleSectionTitleHd1((TextView)rootView.findViewById(R.id.settings_passwordLblView));
                    passwordView = ((EditText)rootView.findViewById(R.id.settings_passwordView));
                    MhcThemeManager.styleField(passwordView);
                    newPasswordView = ((EditText)rootView.findViewById(R.id.settings_newPasswordView));
                    MhcThemeManager.styleField(newPasswordView);
                    newPasswordRepeatView = ((EditText)rootView.findViewById(R.id.settings_newPasswordRepeatView));
                    MhcThemeManager.styleField(newPasswordRepeatView);
                }
                else {
                    rootView.findViewById(R.id.password_layout).setVisibility(View.GONE);
                }

                MhcThemeManager.styleSectionTitleHd1((TextView)rootView.findViewById(R.id.settings_newEmailLblView));
                MhcThemeManager.styleSectionTitleHd1((TextView)rootView.findViewById(R.id.settings_phonesLblView));
                MhcThemeManager.styleSectionTitleHd1((TextView)rootView.findViewById(R.id.settings_addressLblView));
                MhcThemeManager.styleSectionTitleHd1((TextView)rootView.findViewById(R.id.settings_emailPrefLblView));
                MhcThemeManager.styleSectionTitleHd1((TextView)rootView.findViewById(R.id.settings_contentLblView));
                MhcThemeManager.styleSectionTitleHd1((TextView)rootView.findViewById(R.id.settings_challengesPrefHdrView));

                MhcThemeManager.makeBody((TextView) rootView.findViewById(R.id.settings_passwordPolicy));
                MhcThemeManager.makeBodyBold((TextView) rootView.findViewById(R.id.send_email_pref_lbl));
                MhcThemeManager.makeBodyBold((TextView) rootView.findViewById(R.id.preferred_LblView));
                MhcThemeManager.makeBody((TextView)rootView.findViewById(R.id.home_phone_LblView));
                MhcThemeManager.makeBody((TextView)rootView.findViewById(R.id.mobile_phone_LblView));
                MhcThemeManager.makeBody((TextView)rootView.findViewById(R.id.other_phone_LblView));
                MhcThemeManager.makeBody((TextView) rootView.findViewById(R.id.all_messages_lbl));
                MhcThemeManager.makeBody((TextView) rootView.findViewById(R.id.imp_messages_lbl));
                MhcThemeManager.makeBody((TextView) rootView.findViewById(R.id.critical_messages_lbl));
                MhcThemeManager.makeBody((TextView) rootView.findViewById(R.id.settings_periodicEmailLlbView));
                MhcThemeManager.makeBodyBold((TextView) rootView.findViewById(R.id.send_content_pref_lbl));
                MhcThemeManager.makeBody((TextView) rootView.findViewById(R.id.settings_challengesComm_lblView));
                MhcThemeManager.makeBody((TextView) rootView.findViewById(R.id.settings_challengesLB_lblView));

                // Each link is either hidden or styled. The support link hides link_divView1; the
                // privacy link and the terms link each hide link_divView2.
                TextView supportTextView = (TextView)rootView.findViewById(R.id.support_textView);
                if (hideSupportLink){
                    supportTextView.setVisibility(View.GONE);
                    rootView.findViewById(R.id.link_divView1).setVisibility(View.GONE);
                }
                else {
                    MhcThemeManager.makeLink(supportTextView);
                }

                TextView privacyTextView = (TextView)rootView.findViewById(R.id.privacy_textView);
                if (hidePrivacyLink){
                    privacyTextView.setVisibility(View.GONE);
                    rootView.findViewById(R.id.link_divView2).setVisibility(View.GONE);
                }
                else {
                    MhcThemeManager.makeLink(privacyTextView);
                }
                TextView touTextView = (TextView)rootView.findViewById(R.id.termsofuse_textView);
                if (hideTOULink){
                    touTextView.setVisibility(View.GONE);
                    rootView.findViewById(R.id.link_divView2).setVisibility(View.GONE);
                }
                else {
                    MhcThemeManager.makeLink(touTextView);
                }

                TextView eulaTextView = (TextView)rootView.findViewById(R.id.eula_linkView);
                if (hideEULALink){
                    eulaTextView.setVisibility(View.GONE);
                }
                else {
                    MhcThemeManager.makeLink(eulaTextView);
                }
                // if all the links are hidden, we hide the section header
                if (hideEULALink && hideTOULink && hidePrivacyLink && hideSupportLink){
                    rootView.findViewById(R.id.info_use_lbl).setVisibility(View.GONE);
                }
                // style link for fingerprint authentication
                MhcThemeManager.makeLink((TextView)rootView.findViewById(R.id.fp_passwordView));

                MhcThemeManager.styleDivider(rootView.findViewById(R.id.link_divView1), Theme.LINK_DIVIDER, Theme.COLOR);
                MhcThemeManager.styleDivider(rootView.findViewById(R.id.link_divView2), Theme.LINK_DIVIDER, Theme.COLOR);
                MhcThemeManager.makeExplanation((TextView)rootView.findViewById(R.id.email_pref_descView));
                MhcThemeManager.makeExplanation((TextView)rootView.findViewById(R.id.settings_periodicEmailDescView));
                MhcThemeManager.makeExplanation((TextView)rootView.findViewById(R.id.settings_contentPref_InstrView));
                MhcThemeManager.makeExplanation((TextView)rootView.findViewById(R.id.settings_passwordPolicy));
                MhcThemeManager.makeExplanation((TextView)rootView.findViewById(R.id.info_use_lbl));
                // These checkboxes are assigned on every successful load, so the update can read
                // them without null checks.
                periodicEmailCk = (CheckBox) rootView.findViewById(R.id.settings_periodicEmailCkView);
                MhcThemeManager.styleCheckmark(getActivity(), periodicEmailCk, null);
                challengesCommCk = (CheckBox) rootView.findViewById(R.id.settings_challengesCommCkView);
                MhcThemeManager.styleCheckmark(getActivity(), challengesCommCk, null);
                challengesLBCk = (CheckBox) rootView.findViewById(R.id.settings_challengesLBCkView);
                MhcThemeManager.styleCheckmark(getActivity(), challengesLBCk, null);


                // FP auth
                MhcThemeManager.styleSectionTitleHd1((TextView)rootView.findViewById(R.id.bioauth_HdrView));
                MhcThemeManager.makeBody((TextView)rootView.findViewById(R.id.settings_fpLoginLblView));
                CheckBox bioAuthView = (CheckBox)rootView.findViewById(R.id.settings_bioauthCkView);
                MhcThemeManager.styleCheckmark(getActivity(), bioAuthView, null);

                // The email field is filled whatever the mode. View disables it and hide removes
                // its layout.
                newEmailView = ((EditText)rootView.findViewById(R.id.settings_newEmailView));
                newEmailView.setText(email);
                if (emailDisplayMode.equals(DISPLAY_VIEW)) {
                    newEmailView.setEnabled(false);
                }
                else if (emailDisplayMode.equals(DISPLAY_HIDE)) {
                    rootView.findViewById(R.id.email_layout).setVisibility(View.GONE);
                }
                // The email preferences section is shown if either feature is on, and each
                // sub-block is hidden on its own. Periodic only hides the opt-out options; opt-out
                // only hides the periodic layout; neither hides the whole section.
                if (periodicEmailSummaryEnabled || emailOptOutEnabled) {
                    if (!periodicEmailSummaryEnabled){
                        // hide
                        rootView.findViewById(R.id.settings_emailPrefLayoutView).setVisibility(View.GONE);
                    }
                    else {
                        if (periodicEmailSummary){
                            ((CheckBox)rootView.findViewById(R.id.settings_periodicEmailCkView)).setChecked(true);
                        }
                        ((TextView)rootView.findViewById(R.id.settings_periodicEmailLlbView)).setText(periodicEmailSummaryLabel);
                        ((TextView)rootView.findViewById(R.id.settings_periodicEmailDescView)).setText(periodicEmailSummaryDescription);
                    }
                    if (!emailOptOutEnabled){
                        rootView.findViewById(R.id.email_options_layout).setVisibility(View.GONE);
                    }
                    else {
                        MhcThemeManager.makeBodyBold((TextView) rootView.findViewById(R.id.send_email_pref_lbl));
                        ((TextView)rootView.findViewById(R.id.email_pref_descView)).setText(emailOptOutDescription);
                        // These radio buttons are created only here, which is why
                        // setProfileOptionsToUpdate and the update task guard their use with
                        // emailOptOutEnabled.
                        allMessagesRb = (RadioButton)rootView.findViewById(R.id.radioButton_allMessages);
                        MhcThemeManager.styleRadioButton(getActivity(), allMessagesRb);
                        allMessagesRb.setOnClickListener(new MessagesSelectorListener());
                        impMessagesRb = (RadioButton)rootView.findViewById(R.id.radioButton_impMessages);
                        MhcThemeManager.styleRadioButton(getActivity(), impMessagesRb);
                        impMessagesRb.setOnClickListener(new MessagesSelectorListener());
                        criticalMessagesRb = (RadioButton)rootView.findViewById(R.id.radioButton_criticalMessages);
                        MhcThemeManager.styleRadioButton(getActivity(), criticalMessagesRb);
                        criticalMessagesRb.setOnClickListener(new MessagesSelectorListener());

                        // An empty or unknown stored value leaves all three unchecked.
                        if (!emailPreferences.isEmpty()){
                            if (emailPreferences.equals(ALL_EML)){ allMessagesRb.setChecked(true); }
                            else if (emailPreferences.equals(IMP_EML)){ impMessagesRb.setChecked(true); }
                            else if (emailPreferences.equals(CRITICAL_EML)){criticalMessagesRb.setChecked(true); }
                        }
                    }
                }
                else {
                    rootView.findViewById(R.id.email_pref_layout).setVisibility(View.GONE);
                }

                // Builds one row per topic. Any exception stops the remaining rows but is caught
                // here, so the rest of the page still loads.
                if (optOutTopics != null && optOutTopics.length() > 0){
                    try {
                        rootView.findViewById(R.id.content_pref_layout).setVisibility(View.VISIBLE);
                        LinearLayout optOutLayout = (LinearLayout) rootView.findViewById(R.id.optouts_layout);
                        LayoutInflater inflater = (LayoutInflater) getActivity()
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                        for (int j = 0; j < optOutTopics.length(); j++) {
                            JSONObject topic = optOutTopics.getJSONObject(j);
                            String topicId = topic.getString("id");
                            String topicName = topic.getString("name");
                            String topicOptOutText = topic.getString("optOutText");
                            boolean topicIsOptedOut = topic.getBoolean("isOptOut");

                            // A repeated topic id replaces the earlier help text, and
                            // getOptOutTopics then reports that id only once.
                            topicHelpMap.put(topicId, topicOptOutText);

                            View v = inflater.inflate(R.layout.optout_topics_list_item, null);

                            MhcThemeManager.setIcon((Icon)v.findViewById(R.id.topic_helpView), Theme.HELP_ICON);
                            TextView nameView = (TextView)v.findViewById(R.id.topic_nameView);
                            MhcThemeManager.makeBody(nameView);
                            nameView.setText(topicName);

                            View helpView = v.findViewById(R.id.topic_helpView);
                            // The topic id stored as the tag lets the shared click handler find
                            // the help text.
                            helpView.setTag(topicId);
                            helpView.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    String helpText = topicHelpMap.get(view.getTag());
                                    MhcUIHelper.displayContextHelp(getActivity(), rootView, view, helpText);
                                }
                            });
                            CheckBox topicCheckBox = (CheckBox)v.findViewById(R.id.topic_CkView);
                            MhcThemeManager.styleCheckmark(getActivity(), topicCheckBox, null);
                            // tag used by getOptOutTopics() to read the checkbox back
                            topicCheckBox.setTag("topic_ck_" + topicId);
                            // topics are checked if they are *not* opt out
                            if (!topicIsOptedOut){
                                topicCheckBox.setChecked(true);
                            }

                            optOutLayout.addView(v);
                        }
                    }
                    catch (Exception ex){
                        Log.e(TAG, ex.toString());
                    }
                }
                // The challenge preferences are shown only when the user's app profile has the
                // challenges module. This flag also gates reading and sending the two checkboxes
                // on update.
                isChallengesModuleEnabled = MhcAppUser.getInstance().isModuleEnabled(MhcAppUser.Menu.CHALLENGES);
                if (isChallengesModuleEnabled) {
                    rootView.findViewById(R.id.settings_challengesPrefHdrView).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.settings_challengesCommLayoutView).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.settings_challengesLBLayoutView).setVisibility(View.VISIBLE);
                    if (optInChallengeCommunications) {
                        ((CheckBox) rootView.findViewById(R.id.settings_challengesCommCkView)).setChecked(true);
                    }
                    if (optInChallengeLeaderboard) {
                        ((CheckBox) rootView.findViewById(R.id.settings_challengesLBCkView)).setChecked(true);
                    }
                }

                // The formatting watcher and the focus validator are attached before setText, so
                // the loaded digits also pass through the watcher.
                homePhoneView = ((EditText)rootView.findViewById(R.id.settings_homephoneView));
                homePhoneView.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
                homePhoneView.setOnFocusChangeListener(new FocusChangeListener());
                homePhoneView.setText(currentHomePhone);
                mobilePhoneView = ((EditText)rootView.findViewById(R.id.settings_mobilephoneView));
                mobilePhoneView.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
                mobilePhoneView.setOnFocusChangeListener(new FocusChangeListener());
                mobilePhoneView.setText(currentMobilePhone);
                otherPhoneView = ((EditText)rootView.findViewById(R.id.settings_otherphoneView));
                otherPhoneView.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
                otherPhoneView.setOnFocusChangeListener(new FocusChangeListener());
                otherPhoneView.setText(currentOtherPhone);
                homeRb = (RadioButton)rootView.findViewById(R.id.radioButton_home);
                MhcThemeManager.styleRadioButton(getActivity(), homeRb);
                homeRb.setOnClickListener(new RadioButtonClickedListener());
                mobileRb = (RadioButton)rootView.findViewById(R.id.radioButton_mobile);
                MhcThemeManager.styleRadioButton(getActivity(), mobileRb);
                mobileRb.setOnClickListener(new RadioButtonClickedListener());
                otherRb = (RadioButton)rootView.findViewById(R.id.radioButton_other);
                MhcThemeManager.styleRadioButton(getActivity(), otherRb);
                otherRb.setOnClickListener(new RadioButtonClickedListener());

                // Checks the radio button for the loaded preferred type. An empty or unknown value
                // checks none.
                if (!currentPreferredPhone.isEmpty()){
                    if (currentPreferredPhone.equals(PH_HOME)){ homeRb.setChecked(true); }
                    else if (currentPreferredPhone.equals(PH_MOBILE)){ mobileRb.setChecked(true); }
                    else if (currentPreferredPhone.equals(PH_OTHER)){otherRb.setChecked(true); }
                }

                // View mode disables the numbers and the preferred selectors; hide removes the
                // phone layout.
                if (phoneNumbersDisplayMode.equals(DISPLAY_VIEW)) {
                    homePhoneView.setEnabled(false);
                    mobilePhoneView.setEnabled(false);
                    otherPhoneView.setEnabled(false);
                    homeRb.setEnabled(false);
                    mobileRb.setEnabled(false);
                    otherRb.setEnabled(false);
                }
                else if (phoneNumbersDisplayMode.equals(DISPLAY_HIDE)) {
                    rootView.findViewById(R.id.phones_layout).setVisibility(View.GONE);
                }

                // The four required address fields get the group validator on blur. address2 is
                // optional and has none. A null loaded value is shown as empty text.
                address1View = ((EditText)rootView.findViewById(R.id.settings_address1));
                MhcThemeManager.styleField(address1View);
                address1View.setOnFocusChangeListener(new AddressFocusChangeListener());
                address1View.setText(currentAddress1);
                address2View = ((EditText)rootView.findViewById(R.id.settings_address2));
                MhcThemeManager.styleField(address2View);
                address2View.setText(currentAddress2);
                cityView = ((EditText)rootView.findViewById(R.id.settings_city));
                MhcThemeManager.styleField(cityView);
                cityView.setOnFocusChangeListener(new AddressFocusChangeListener());
                cityView.setText(currentCity);
                stateView = ((EditText)rootView.findViewById(R.id.settings_state));
                MhcThemeManager.styleField(stateView);
                stateView.setOnFocusChangeListener(new AddressFocusChangeListener());
                stateView.setText(currentState);
                zipcodeView = ((EditText)rootView.findViewById(R.id.settings_zipcode));
                MhcThemeManager.styleField(zipcodeView);
                zipcodeView.setOnFocusChangeListener(new AddressFocusChangeListener());
                zipcodeView.setText(currentZipCode);

                // View mode disables all five fields; hide removes the address layout.
                if (homeAddressDisplayMode.equals(DISPLAY_VIEW)) {
                    address1View.setEnabled(false);
                    address2View.setEnabled(false);
                    cityView.setEnabled(false);
                    stateView.setEnabled(false);
                    zipcodeView.setEnabled(false);
                }
                else if (homeAddressDisplayMode.equals(DISPLAY_HIDE)) {
                    rootView.findViewById(R.id.address_layout).setVisibility(View.GONE);
                }


                // Keeps the layout's default policy text when the server sent none.
                if (passwordPolicy.length() > 0) {
                    TextView passwordPolicyView = ((TextView) rootView.findViewById(R.id.settings_passwordPolicy));
                    passwordPolicyView.setText(passwordPolicy);
                }

                rootView.findViewById(R.id.listBlockView).setVisibility(View.VISIBLE);

                // Manage focus on page
                rootView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Clear focus here from edittext
                        View current = getActivity().getCurrentFocus();
                        if(current!=null && current.hasFocus())
                            current.clearFocus();

                        return false;
                    }
                });

                // Honours a pending scroll request once, clearing focus first so that a focused
                // field does not pull the view back.
                if (scrollToSection.equals(EMAIL_PREFERENCES)){
                    View current = getActivity().getCurrentFocus();
                    if(current!=null){
                        current.clearFocus();
                    }

                    // Assumes the inflated root is a ScrollView. The scroll is posted so that it
                    // runs after layout, when the section's top offset is known.
                    final ScrollView sv = (ScrollView)rootView;
                    sv.post(new Runnable() {
                        @Override
                        public void run() {
                            View optionsView = rootView.findViewById(R.id.email_pref_layout);
                            sv.scrollTo(0, optionsView.getTop());
                        }
                    });
                    // Cleared so that later loads do not scroll again.
                    scrollToSection = "";
                }
            }
            else {
               // Shows the error recorded by setError, or the default one.
               showError();
            }
        }
    }

    /**
     * Validates the form and posts the changes. Validation errors collect in message, and any
     * error stops the server call. An invalidToken reply clears the stored token, refreshes it,
     * and lets onPostExecute rerun the task once with retry disabled.
     */
    private class UpdateProfileTask extends MHCAsyncTask {

        /**
         * Validation errors, one "- text" line each. Empty means the update may proceed; after a
         * successful call it is replaced by the saved message.
         */
        String message = "";
        String newUsername = "";
        String currentPassword = "";
        String newPassword = "";
        String newEmail = "";
        String emailPreferences = "";
        String userPeriodicEmailSetting = "false";
        String optInChallengeCommunicationsStr = "false";
        String optInChallengeLeaderboardStr = "false";

        boolean refreshTokenIfRequired = false; // retry once with a refreshed token on invalidToken
        /**
         * Server error code from a failed call. onPostExecute uses it to choose between retry and
         * error display.
         */
        String errorCode = "";

        /**
         * Pass true from the menu and false for the retry, so the retry cannot retry again.
         */
        public UpdateProfileTask(Context context, boolean refreshTokenIfRequired){
            super(context);
            this.refreshTokenIfRequired = refreshTokenIfRequired;
        }

        public void setUsername(String name){
            newUsername = name;
        }

        public void setPassword(String pwd, String newPwd){
            currentPassword = pwd;
            newPassword = newPwd;
        }

        public void setEmail(String email){
            newEmail = email;
        }

        /**
         * The first checked option in the order all, important, critical wins. If none is checked,
         * the field keeps its initial empty string, and that empty string is what gets sent.
         */
        public void setEmailPreferences(boolean allOptions, boolean impOptions, boolean criticalOptions){
            if (allOptions){ emailPreferences = ALL_EML; }
            else if (impOptions){ emailPreferences = IMP_EML; }
            else if (criticalOptions){ emailPreferences = CRITICAL_EML; }
        }

        /**
         * Only a checked box changes the default "false".
         */
        public void setPeriodicEmailPreferences(boolean periodicEmailSummary){
            if (periodicEmailSummary){ userPeriodicEmailSetting = "true"; }
        }

        /**
         * Each unchecked box keeps its default "false" string.
         */
        public void setChallengeCommunications(boolean communications, boolean leaderboard){
            if (communications)
                optInChallengeCommunicationsStr = "true";
            if (leaderboard)
                optInChallengeLeaderboardStr = "true";
        }

        /**
         * Builds the parameter list section by section in edit mode only, adds error lines to
         * message, and calls the server only if no errors were found. The return value reports
         * whether the call failed, not whether validation passed.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // encrypt returns two strings: element 0 is sent as the value and element 1 as
                // shio.
                AESCipher mCipher = new AESCipher();
                List<NameValuePair> parms = new ArrayList<>();
                // check if username should be updated
                if (usernameDisplayMode.equals(DISPLAY_EDIT)) {
                    // check input form data
                    String usernameValid = isUsernameValid();
                    if (usernameValid.isEmpty()) {
                        String[] encValues = mCipher.encrypt(newUsername);
                        parms.add(new NameValuePair("newou", encValues[0]));
                        parms.add(new NameValuePair("shio", encValues[1]));
                    }
                    else {
                        message += usernameValid;
                    }
                }
                // check if password should be updated
                if (passwordDisplayMode.equals(DISPLAY_EDIT)) {
                    // check input form data
                    String passwordValid = isPasswordValid();
                    // When the password is valid but the new one is empty, nothing is sent, so the
                    // password is left unchanged.
                    if (passwordValid.isEmpty()) {
                        if (!newPassword.isEmpty()) {
                            String[] encNewPwd = mCipher.encrypt(newPassword);
                            parms.add(new NameValuePair("newop", encNewPwd[0]));
                            parms.add(new NameValuePair("shio", encNewPwd[1]));
                            // use the access token from biometric authentication if available,
                            // otherwise the current password
                            if (!accessTokenForPassword.isEmpty()) {
                                parms.add(new NameValuePair("accesstoken", accessTokenForPassword));
                            }
                            else {
                                // Only the encrypted value of the current password is sent as cop.
                                String[] encCurrentPwd = mCipher.encrypt(currentPassword);
                                parms.add(new NameValuePair("cop", encCurrentPwd[0]));
                            }
                        }
                    }
                    else {
                        message += passwordValid;
                    }
                }
                // check if email should be updated
                if (emailDisplayMode.equals(DISPLAY_EDIT)) {
                    if (!newEmail.isEmpty()) {
                        parms.add(new NameValuePair("newEmail", newEmail));
                    }
                }

                if (optOutTopics != null){
                    parms.add(new NameValuePair("topicOptOuts", getOptOutTopics()));
                }
                // all phone numbers are resent if any number or the preferred one has changed
                if (phoneNumbersDisplayMode.equals(DISPLAY_EDIT)) {
                    if (!isPhoneNumberValid(homePhoneView) ||
                            !isPhoneNumberValid(mobilePhoneView) ||
                            !isPhoneNumberValid(otherPhoneView)) {
                        message += "- " +  context.getResources().getString(R.string.phone_instr) + "\n";
                    }
                    String preferredPhone = getPreferredPhone();
                    if (!isPreferredNumberValid(preferredPhone)) {
                        message += "- " +  context.getResources().getString(R.string.preferred_ph_err) + "\n";
                    }
                    // The full list is sent only when a cleaned number or the preferred type
                    // differs from what was loaded.
                    boolean preferredPhoneChanged = !currentPreferredPhone.equals(preferredPhone);
                    boolean phoneNumbersChanged = phoneNumbersChanged();
                    if (preferredPhoneChanged || phoneNumbersChanged) {
                        parms.add(new NameValuePair("phoneNumbers", getPhoneNumbersJSONString(preferredPhone)));
                    }
                }
                // check if address changed
                if (homeAddressDisplayMode.equals(DISPLAY_EDIT)) {
                    // An invalid address records both a message line and hasAddressError, so the
                    // fields get marked afterwards. A valid address is sent only when some part
                    // changed.
                    if (!isAddressValid()) {
                        message += "- " + context.getResources().getString(R.string.address_instr) + "\n";
                        hasAddressError = true;
                    }
                    else if (hasAddressChanged()){
                        parms.add(new NameValuePair("homeAddress", getAddressJSONString()));
                    }
                }
                /////////////////////////////////
                // don't do anything if there's any error!!!
                /////////////////////////////////
                if (message.length() > 0){
                    return true;
                }

                // email preferences
                if (emailOptOutEnabled){
                    parms.add(new NameValuePair("emailPreferences", emailPreferences));
                }
                // periodic email
                if (periodicEmailSummaryEnabled){
                    parms.add(new NameValuePair("periodicEmailSummary", userPeriodicEmailSetting));
                }
                // challenges communications
                if (isChallengesModuleEnabled){
                    parms.add(new NameValuePair("optInChallengeCommunications", optInChallengeCommunicationsStr));
                    parms.add(new NameValuePair("optInChallengeLeaderboard", optInChallengeLeaderboardStr));
                }
                for (NameValuePair p : parms){ Log.e(TAG, "Name: "+p.getName());}

                JSONObject jsonResult = MhcUtils.getAPIResult(MhcUtils.getUrlForApi("setUserInformation/"), parms);
                String status = jsonResult.getString("status");

                Log.e(TAG, "setUserInformation status: " + status);

                // A failure reply must carry errorCode, or the read throws and the catch returns
                // false with errorCode still empty.
                if (!status.equals("success")) {
                    errorCode = jsonResult.getString("errorCode");
                    // Clears the stored and in-memory tokens so that a stale token is not reused.
                    // A refresh is then requested on this background thread, but only when retry
                    // is still allowed.
                    if (errorCode.equals("invalidToken")){
                        // reset access token in local storage
                        MhcUIHelper.storeEncryptedValue(context, "access_token", "");
                        accessTokenForPassword = "";
                        // refresh tokens in LocalStorage
                        if (refreshTokenIfRequired) {
                            LoginUtil loginUtil = new LoginUtil(mContext, null);
                            loginUtil.refreshAccessToken();
                        }
                    }
                    else if (errorCode.equals("invalidCredential")){
                        // This message replaces the server's for a wrong current password.
                        errorMessage = "The current password is incorrect.";
                    }
                    else {
                        setError(jsonResult);
                    }
                    return false;
                }
                // store current info for the next server call
                if (jsonResult.has("data")) {
                    JSONObject jsonData = jsonResult.getJSONObject("data");
                    if (jsonData.has("sessionKey")) {
                        MhcUIHelper.handleSessionKey(context, jsonData.getString("sessionKey"), null);
                    }
                    if (jsonData.has("accessToken")) {// reset in local storage
                        MhcUIHelper.storeEncryptedValue(context, "access_token", "" + jsonData.getString("accessToken"));
                    }
                    if (jsonData.has("accessTokenExpiration")) {// stored unencrypted
                        MhcUIHelper.storeValue(context, "access_token_exp", "" + jsonData.getString("accessTokenExpiration"));
                    }
                    if (jsonData.has("refreshToken")) {
                        MhcUIHelper.storeEncryptedValue(context, "refresh_token", "" + jsonData.getString("refreshToken"));
                    }
                    if (jsonData.has("refreshTokenExpiration")) {
                        MhcUIHelper.storeValue(context, "refresh_token_exp", "" + jsonData.getString("refreshTokenExpiration"));
                    }
                }
                // store the new username encrypted in local storage
                if (!newUsername.equals(username)) {
                    MhcUIHelper.storeEncryptedValue(getActivity(), "username_key", newUsername);
                }
            }
            catch (Exception ex){
                Log.e(TAG, ex.toString());
                return false;
            }
            return true;
        }


        /**
         * On success, shows the saved message or the validation errors and always clears the three
         * password boxes. On failure, either reruns once after invalidToken or shows the error.
         */
        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            if (success) {
                // An empty message means the server accepted the update. Only then are the saved
                // text and the biometric opt-in written.
                if (message.length() == 0) {
                    message = context.getResources().getString(R.string.changes_saved);
                    CheckBox bioAuthView = (CheckBox)rootView.findViewById(R.id.settings_bioauthCkView);
                    // only if allowed in this app
                    if (bioAuthView.getVisibility() == View.VISIBLE) {
                        // update the fingerprint link on this page
                        View bioAuthLabel = rootView.findViewById(R.id.fp_passwordView);
                        // user wants to activate in the session:
                        if (bioAuthView.isChecked()) {
                            // store in local storage
                            MhcUIHelper.storeValue(getActivity(), "use_bioauth", "true");
                            bioAuthLabel.setVisibility(View.VISIBLE);
                        }
                        else {
                            // store in local storage
                            MhcUIHelper.storeValue(getActivity(), "use_bioauth", "false");
                            bioAuthLabel.setVisibility(View.GONE);
                        }
                    }
                }
                // mark the invalid address fields
                if (hasAddressError) {
                    markInvalidAddressFields();
                }
                // clear the password entries
                EditText currentPasswordField = ((EditText)rootView.findViewById(R.id.settings_passwordView));
                currentPasswordField.setText("");
                EditText newPasswordField = ((EditText)rootView.findViewById(R.id.settings_newPasswordView));
                newPasswordField.setText("");
                EditText retypePassword = ((EditText)rootView.findViewById(R.id.settings_newPasswordRepeatView));
                retypePassword.setText("");

                MhcUIHelper.showMessageDialog(context, context.getResources().getString(R.string.update_account), message);
            }
            else { // error
                // Clearing the flag before building the new task gives exactly one retry. The
                // retry rereads the token now in storage and copies the form entries again; those
                // entries are unchanged because the password boxes were not cleared on this path.
                if (errorCode.equals("invalidToken") && refreshTokenIfRequired) {
                    // retry server call once with new token
                    refreshTokenIfRequired = false;
                    accessTokenForPassword = MhcUIHelper.getDecryptedValue(context, "access_token", "");
                    task = new UpdateProfileTask(context, refreshTokenIfRequired);
                    setProfileOptionsToUpdate((UpdateProfileTask)task);
                    task.execute((Void) null);
                }
                else {
                    // With no stored token left, the fingerprint link is removed and the
                    // token-filled password box is emptied, and the user is asked to type the
                    // password.
                    if (MhcUIHelper.getDecryptedValue(context, "access_token", "").isEmpty()) { // no access token available anymore
                        rootView.findViewById(R.id.fp_passwordView).setVisibility(View.GONE);
                        EditText valueView = ((EditText) rootView.findViewById(R.id.settings_passwordView));
                        valueView.setText("");
                        errorMessage = "Biometric authentication failed. Enter your current password instead.";
                    }
                    showError();
                }
            }
        }

    }

    ///////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////
    //
    //  Helper functions
    //
    private void showEULADialog(){
        // Shows the EULA in a title-less dialog that can be closed only by its close link. The
        // agree and disagree buttons are hidden, and the agree link is relabelled by styling and
        // reused as the close control.
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.acknowledge_eula_layout);
        WebView webview = (WebView) dialog.findViewById(R.id.eulaWebView);
        webview.loadUrl(eulaURL);
        dialog.findViewById(R.id.eula_agreeButton).setVisibility(View.GONE);
        dialog.findViewById(R.id.eula_disagreeButton).setVisibility(View.GONE);
        // the close button is styled like links
        TextView okButton = (TextView)dialog.findViewById(R.id.eula_agreeLink);
        MhcThemeManager.makeLink(okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        okButton.setVisibility(View.VISIBLE);
        MhcThemeManager.styleDialog(dialog, "End User License Agreement");
        // dialog can only be closed with the link
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Returns "" when the username box is non-empty, otherwise one error line. It checks only for
     * emptiness.
     */
    private String isUsernameValid(){
        String username = usernameView.getText().toString();
        String errorString = "";
        // validate the field
        if (username.isEmpty()){
            errorString = "- " + context.getResources().getString(R.string.username_invalid) + "\n";
        }

        return errorString;
    }


    /**
     * Returns "" when valid. With current "", new "a" and repeat "a", it asks for the current
     * password. With new "a" and repeat "b", it reports a mismatch. With all three empty, it
     * returns "". When the biometric callback filled the current box with the token, that box
     * counts as provided.
     */
    private String isPasswordValid(){
        String currentPassword = passwordView.getText().toString();
        String newPassword = newPasswordView.getText().toString();
        String newPasswordRepeat = newPasswordRepeatView.getText().toString();

        String errorString = "";
        if (currentPassword.isEmpty() && !newPassword.isEmpty() && !newPasswordRepeat.isEmpty()){
            // user must provide current password
            if (currentPassword.isEmpty()){
                errorString += "- " + context.getResources().getString(R.string.provide_current_password) + "\n";
            }
        }
        // A new password must be typed twice and match. doInBackground then sends it if
        // newPassword is not empty.
        if (!newPassword.isEmpty() || !newPasswordRepeat.isEmpty()){
            // validate the field
            if (!newPassword.equals(newPasswordRepeat)){
                errorString += "- " + context.getResources().getString(R.string.password_mismatch) + "\n";
            }
        }

        return errorString;
    }


    /**
     * Builds one [id, flag] pair per key in topicHelpMap, in HashMap iteration order. The flag is
     * "true" when the box is unchecked (opted out), so the result looks like "[[12, false], [7,
     * true]]". The result is "" only when optOutTopics is null, and "[]" when no topics exist.
     */
    private String getOptOutTopics(){
        String optOuts = "";
        // format is ((id, optin/optout), (id, optin/optout)...)
        if (optOutTopics != null){
            ArrayList<ArrayList<String>> allopts = new ArrayList<>();
            Log.e(TAG, "topicHelpMap KEYSET >>>> "+topicHelpMap.keySet());
            for (String key : topicHelpMap.keySet()){
                ArrayList<String> topic = new ArrayList<>();
                CheckBox topicView = (CheckBox)rootView.findViewWithTag("topic_ck_" + key);
                // CHECKED == opt in!
                String optInOut = topicView.isChecked() ? "false" : "true";
                topic.add(""+key);
                topic.add(optInOut);
                allopts.add(topic);
            }
            optOuts = allopts.toString();
        }
        return optOuts;
    }

    /**
     * Valid when the digits are empty or exactly 10. "(555) 123-4567" passes. "+1 555 123 4567"
     * gives 11 digits and fails. "abc" fails because the text is non-empty but yields no digits.
     */
    private boolean isPhoneNumberValid(EditText numberView){
        boolean isValid;
        String value = numberView.getText().toString();
        String cleanedNumber = getCleanedPhoneNumber(value);
        // cleaned number can be either empty or 10 digits
        if (!(value.length() > 0 && cleanedNumber.length() == 0)) {
            isValid = (cleanedNumber.length() == 0 || cleanedNumber.length() == 10);
        }
        else {
            isValid = false;
        }

        return isValid;
    }

    /**
     * Removes every non-digit, so formatting added by the text watcher is ignored.
     */
    private String getCleanedPhoneNumber(String value){
        String cleaned = value.replaceAll("[^0-9]", "");
        return cleaned;
    }

    /**
     * True as soon as any of the three boxes contains at least one digit.
     */
    private boolean hasPhoneNumbers(){
        String homeNumber = getCleanedPhoneNumber(homePhoneView.getText().toString());
        if (homeNumber.length() > 0) return true;

        String mobileNumber = getCleanedPhoneNumber(mobilePhoneView.getText().toString());
        if (mobileNumber.length() > 0) return true;

        String otherNumber = getCleanedPhoneNumber(otherPhoneView.getText().toString());
        return otherNumber.length() > 0;
    }

    /**
     * Compares the cleaned box text with the cleaned loaded numbers, so reformatting alone does
     * not count as a change.
     */
    private boolean phoneNumbersChanged(){
        String homePhone = getCleanedPhoneNumber(homePhoneView.getText().toString());
        if (!homePhone.equals(currentHomePhone)){ return true;}
        String mobilePhone = getCleanedPhoneNumber(mobilePhoneView.getText().toString());
        if (!mobilePhone.equals(currentMobilePhone)){ return true;}
        String otherPhone = getCleanedPhoneNumber(otherPhoneView.getText().toString());
        return !otherPhone.equals(currentOtherPhone);
    }

    /**
     * Always lists all three types in the order home, mobile, other. Blank numbers are sent as "",
     * and preferred is true only for the type passed in.
     */
    private String getPhoneNumbersJSONString(String preferredPhone){
        JSONArray numbersArray = new JSONArray();
        try {
            String homePhone = getCleanedPhoneNumber(homePhoneView.getText().toString());
            JSONObject homePhoneJSON = new JSONObject();
            homePhoneJSON.put("type", PH_HOME);
            homePhoneJSON.put("phoneNumber", homePhone);
            homePhoneJSON.put("preferred", preferredPhone.equals(PH_HOME) ? true : false);
            numbersArray.put(homePhoneJSON);

            String mobilePhone = getCleanedPhoneNumber(mobilePhoneView.getText().toString());
            JSONObject mobilePhoneJSON = new JSONObject();
            mobilePhoneJSON.put("type", PH_MOBILE);
            mobilePhoneJSON.put("phoneNumber", mobilePhone);
            mobilePhoneJSON.put("preferred", preferredPhone.equals(PH_MOBILE) ? true : false);
            numbersArray.put(mobilePhoneJSON);

            String otherPhone = getCleanedPhoneNumber(otherPhoneView.getText().toString());
            JSONObject otherPhoneJSON = new JSONObject();
            otherPhoneJSON.put("type", PH_OTHER);
            otherPhoneJSON.put("phoneNumber", otherPhone);
            otherPhoneJSON.put("preferred", preferredPhone.equals(PH_OTHER) ? true : false);
            numbersArray.put(otherPhoneJSON);
        }
        catch (JSONException ex){

        }
        return numbersArray.toString();
    }

    /**
     * Returns the first checked type in the order home, mobile, other, or "" when none is checked.
     */
    private String getPreferredPhone(){
        if (homeRb.isChecked()){
            return PH_HOME;
        }
        else if (mobileRb.isChecked()){
            return PH_MOBILE;
        }
        else if (otherRb.isChecked()){
            return PH_OTHER;
        }
        else return "";
    }

    /**
     * When any box has digits, a preferred type must be chosen and that type's box must have
     * digits. For example, home "5551234567", mobile empty and mobile preferred gives false. When
     * no box has digits, the answer is always true.
     */
    private boolean isPreferredNumberValid(String preferredPhone){
        // if user has set at least one number, then one must be selected
        // and the preferred phone type must have a cleaned value
        if (hasPhoneNumbers()){
            if (preferredPhone.isEmpty()){
                return false;
            }
            else {
                String cleaned = getCleanedPhoneNumber(homePhoneView.getText().toString());
                if (preferredPhone.equals(PH_HOME) && cleaned.length() > 0){
                    return true;
                }
                cleaned = getCleanedPhoneNumber(mobilePhoneView.getText().toString());
                if (preferredPhone.equals(PH_MOBILE) && cleaned.length() > 0){
                    return true;
                }
                cleaned = getCleanedPhoneNumber(otherPhoneView.getText().toString());

                return preferredPhone.equals(PH_OTHER) && cleaned.length() > 0;
            }
        }
        else {
            // no number => no preferred by default.
            return true;
        }
    }

    /**
     * Valid when address1, city and state are non-empty and the zip code is exactly 5 characters
     * long (its characters are not checked), or when all four are empty. address2 is ignored, so
     * zip "1234" fails while an address with only address2 filled passes.
     */
    private boolean isAddressValid(){
        String address1 = address1View.getText().toString();
        String city = cityView.getText().toString();
        String state = stateView.getText().toString();
        String zipcode = zipcodeView.getText().toString();

        // all required fields are provided
        if (address1.length() > 0 && city.length() > 0 &&
                state.length() > 0 && zipcode.length() == 5){
            return true;
        }
        else {
            // all fields are empty => no address to be provided
            if (address1.length() == 0 && city.length() == 0 &&
                    state.length() == 0 && zipcode.length() == 0){
                return true;
            }
            return false;
        }
    }

    /**
     * Compares each of the five fields with its loaded value, address2 included, and stops at the
     * first difference.
     */
    private boolean hasAddressChanged(){
        String address1 = address1View.getText().toString();
        String address2 = address2View.getText().toString();
        String city = cityView.getText().toString();
        String state = stateView.getText().toString();
        String zipcode = zipcodeView.getText().toString();

        if (!address1.equals(currentAddress1)){ return true; }
        if (!address2.equals(currentAddress2)){ return true; }
        if (!city.equals(currentCity)){ return true; }
        if (!state.equals(currentState)){ return true; }

        return !zipcode.equals(currentZipCode);
    }

    /**
     * Sends all five parts, including empty ones, under the keys the load response uses.
     */
    private String getAddressJSONString(){
        String address1 = address1View.getText().toString();
        String address2 = address2View.getText().toString();
        String city = cityView.getText().toString();
        String state = stateView.getText().toString();
        String zipcode = zipcodeView.getText().toString();

        JSONObject jsonAddress = new JSONObject();
        try {
            jsonAddress.put("streetAddress1", address1);
            jsonAddress.put("streetAddress2", address2);
            jsonAddress.put("city", city);
            jsonAddress.put("state", state);
            jsonAddress.put("zipCode", zipcode);
        }
        catch (JSONException ex){

        }
        return jsonAddress.toString();
    }

    /**
     * Applies the same rule as isAddressValid. When the rule holds, every error is cleared;
     * otherwise each empty required field gets "Data missing", and a non-empty zip code whose
     * length is not 5 gets the invalid message.
     */
    private void markInvalidAddressFields(){
        String address1 = address1View.getText().toString();
        String city = cityView.getText().toString();
        String state = stateView.getText().toString();
        String zipcode = zipcodeView.getText().toString();

        if ((address1.length() > 0 && city.length() > 0 && state.length() > 0 && zipcode.length() == 5)
                || (address1.length() == 0 && city.length() == 0 && state.length() == 0 && zipcode.length() == 0)) {
            address1View.setError(null);
            cityView.setError(null);
            stateView.setError(null);
            zipcodeView.setError(null);
        }
        else {
            if (address1.isEmpty()) {
                address1View.setError("Data missing");
            }
            if (city.isEmpty()) {
                cityView.setError("Data missing");
            }
            if (state.isEmpty()) {
                stateView.setError("Data missing");
            }
            if (zipcode.isEmpty()) {
                zipcodeView.setError("Data missing");
            }
            else if (zipcode.length() != 5) {
                zipcodeView.setError("Zip Code is invalid");
            }
        }
    }

    /**
     * Keeps the three email radio buttons exclusive by unchecking all of them and rechecking the
     * one clicked.
     */
    private class MessagesSelectorListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            allMessagesRb.setChecked(false);
            impMessagesRb.setChecked(false);
            criticalMessagesRb.setChecked(false);

            ((RadioButton)view).setChecked(true);
        }
    }

    /**
     * Same exclusivity for the three preferred-phone radio buttons.
     */
    private class RadioButtonClickedListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            homeRb.setChecked(false);
            mobileRb.setChecked(false);
            otherRb.setChecked(false);

            ((RadioButton)view).setChecked(true);
        }
    }

    /**
     * Watcher that caps a field at a fixed length. Once the length reaches the limit, it trims any
     * excess and moves focus to the next field to the right, or clears focus if there is none.
     */
    private class CustomTextWatcher implements TextWatcher{

        private EditText mEditText;
        private int limit;

        public CustomTextWatcher(EditText e, int limit){
            mEditText = e;
            this.limit = limit;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String str = mEditText.getText().toString();
            if (str.length() >= this.limit) {

                if(str.length() > this.limit){       // trim text beyond the limit
                    // Detached during the trim, because setText would otherwise call
                    // afterTextChanged again on this same watcher.
                    mEditText.removeTextChangedListener(this);
                    mEditText.setText(mEditText.getText().toString().substring(0, this.limit));
                    mEditText.addTextChangedListener(this);
                }


                View nextView = mEditText.focusSearch(View.FOCUS_RIGHT);

                if (null != nextView) {
                    // Request focus forward
                    nextView.requestFocus();
                }
                else {

                    mEditText.clearFocus();
                }

            }
        }
    }

    /**
     * On blur, a phone box whose digit count is neither 0 nor 10 gets the phone error. A box left
     * without digits unchecks its own preferred radio button, so that no empty number stays
     * preferred. Text with no digits at all passes here and is rejected only on submit.
     */
    private class FocusChangeListener implements View.OnFocusChangeListener{

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if(!hasFocus) {
                EditText numberView = (EditText)(v);
                if (numberView != null) {
                    String value = numberView.getText().toString();
                    String cleanedNumber = getCleanedPhoneNumber(value);
                    if (!(cleanedNumber.length() == 0 || cleanedNumber.length() == 10)) {
                        numberView.setError(context.getResources().getString(R.string.phone_instr));
                    }
                    else if (v.getId() == R.id.settings_homephoneView) {
                        if (cleanedNumber.length() == 0 && homeRb.isChecked()) {
                            homeRb.setChecked(false);
                        }
                    }
                    else if (v.getId() == R.id.settings_mobilephoneView) {
                        if (cleanedNumber.length() == 0 && mobileRb.isChecked()) {
                            mobileRb.setChecked(false);
                        }
                    }
                    else if (v.getId() == R.id.settings_otherphoneView) {
                        if (cleanedNumber.length() == 0 && otherRb.isChecked()) {
                            otherRb.setChecked(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * On blur of address1, city, state or zip, applies the same all-or-nothing rule as
     * isAddressValid. A valid group clears every error. Otherwise the blurred field loses its own
     * error once it has text, and the full set of missing-field errors is raised only when the zip
     * code, the last field, loses focus.
     */
    private class AddressFocusChangeListener implements View.OnFocusChangeListener{
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String address1 = address1View.getText().toString();
                    String city = cityView.getText().toString();
                    String state = stateView.getText().toString();
                    String zipcode = zipcodeView.getText().toString();
                    boolean isValidAddress = false;
                    // all required fields are provided
                    if (address1.length() > 0 && city.length() > 0 &&
                            state.length() > 0 && zipcode.length() == 5) {
                        isValidAddress = true;
                    }
                    else {
                        // all fields are empty => no address to be provided
                        if (address1.length() == 0 && city.length() == 0 &&
                                state.length() == 0 && zipcode.length() == 0) {
                            isValidAddress = true;
                        }
                    }
                    if (isValidAddress) {
                        address1View.setError(null);
                        cityView.setError(null);
                        stateView.setError(null);
                        zipcodeView.setError(null);
                    } else {
                        EditText valueView = (EditText) (v);
                        // field check
                        String value = valueView.getText().toString();
                        if (!value.isEmpty()) {
                            // reset error status
                            valueView.setError(null);
                        }
                        // create group error if it's the last one
                        if (v.getId() == R.id.settings_zipcode) {
                            if (address1.isEmpty()) {
                                address1View.setError("Data missing");
                            }
                            if (city.isEmpty()) {
                                cityView.setError("Data missing");
                            }
                            if (state.isEmpty()) {
                                stateView.setError("Data missing");
                            }
                            if (zipcode.isEmpty()) {
                                zipcodeView.setError("Data missing");
                            }
                            else if (zipcode.length() != 5) {
                                zipcodeView.setError("Zip Code is invalid");
                            }
                        }
                     }
                }
        }
    }

}
