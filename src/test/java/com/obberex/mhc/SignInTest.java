/*
 * Each test drives the sign-in screens one activity at a time: the Intent an activity starts is
 * taken with next, checked by open for the expected class, and built with Robolectric. The server
 * is started before every test, and each wait polls through AppDriver.waitUntil because the app's
 * calls finish in the background. StandInServer.lastSent gives the codes and passwords the server
 * sent, so tests can type them back in.
 */
package com.obberex.mhc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhcsdk.MhcUser;
import com.obberex.standin.StandInServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBuild;

/** The sign-in flows reached from the login screen, each against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Before
    public void setUp() throws Exception {
        // Starts the server before each test, so every test begins from the server's initial data.
        AppDriver.startServer();
    }

    @Test
    public void registrationGivesTheMemberCredentialsToLogInWith() throws Exception {
        RegisterNameActivity name = open(RegisterNameActivity.class, tapOnLogin(R.id.login_registerView));
        // The info item opens a dialog about registration, which is closed before filling in the
        // form.
        shadowOf(name).clickMenuItem(R.id.action_infoContent);
        waitForDialog("Registration");
        AppDriver.latestDialog().dismiss();
        type(name, R.id.reg_firstname, "Casey");
        type(name, R.id.reg_lastname, "Rivera");
        type(name, R.id.reg_ssn, "MHC-7730-CR");
        name.findViewById(R.id.reg_dob).performClick();
        DatePickerDialog picker = (DatePickerDialog) AppDriver.latestDialog();
        // The month argument is zero-based, so 5 is shown as 06 in the field.
        picker.updateDate(1992, 5, 18);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.waitUntil("the date of birth", () -> text(name, R.id.reg_dob).equals("06/18/1992"));
        name.findViewById(R.id.reg_step1_button).performClick();

        RegisterCredentialsActivity credentials = open(RegisterCredentialsActivity.class, next(name));
        // The email field is filled in from the name already entered.
        assertEquals("casey.rivera@example.com", text(credentials, R.id.reg_email_address));
        credentials.findViewById(R.id.privacy_textView).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The privacy link opens a popup whose WebView loads a page ending in /privacy.html.
        assertTrue(shadowOf((WebView) popup.getContentView()).getLastLoadedUrl().endsWith("/privacy.html"));
        popup.dismiss();
        type(credentials, R.id.reg_username, "casey.rivera");
        type(credentials, R.id.reg_password, "Sunrise42");
        type(credentials, R.id.reg_confirm_password, "Sunrise24");
        credentials.findViewById(R.id.reg_step2_button).performClick();
        // The mismatch is flagged on the field straight away, with no wait, before any server
        // call.
        assertEquals("Passwords must match", ((EditText) credentials.findViewById(R.id.reg_confirm_password)).getError().toString());
        type(credentials, R.id.reg_confirm_password, "Sunrise42");
        credentials.findViewById(R.id.reg_step2_button).performClick();
        waitForDialog("Registration successful. Please log in.");
        AppDriver.latestDialog().findViewById(R.id.infodialog_buttonView).performClick();

        LoginActivity login = open(LoginActivity.class, next(credentials));
        // The login screen arrives with the new username already filled in.
        assertEquals("casey.rivera", text(login, R.id.login_usernameView));
        Activity home = AppDriver.loginToHome("casey.rivera", "Sunrise42");
        AppDriver.waitUntil("Casey's home screen", () -> AppDriver.texts(home.findViewById(R.id.frame_container)).contains("Messages"));
    }

    @Test
    public void usernameRecoveryFillsInTheMembersUsername() throws Exception {
        UsernameRecoveryActivity recovery = open(UsernameRecoveryActivity.class, tapOnLogin(R.id.login_forgotUsernameView));
        type(recovery, R.id.reg_firstname, "Riley");
        type(recovery, R.id.reg_lastname, "Chen");
        type(recovery, R.id.reg_ssn, "MHC-0000-XX");
        ((TextView) recovery.findViewById(R.id.reg_dob)).setText("11/05/1988");
        recovery.findViewById(R.id.reg_step1_button).performClick();
        // An id the server doesn't know gives its message in the step's error view, and no screen
        // is started.
        AppDriver.waitUntil("the server's message", () -> text(recovery, R.id.reg_step1_errorView)
                .equals("We could not find an active member with these details."));

        type(recovery, R.id.reg_ssn, "MHC-6120-RC");
        recovery.findViewById(R.id.reg_step1_button).performClick();
        LoginActivity login = open(LoginActivity.class, next(recovery));
        String screen = AppDriver.texts(login.findViewById(android.R.id.content));
        assertTrue(screen, screen.contains("Username recovered. Please Login.") && screen.contains("riley.mfa"));
    }

    @Test
    public void aPasswordResetSendsATemporaryPasswordThatMustBeReplacedAtLogin() throws Exception {
        // The locked account's dialog must appear; the reset below is for a different account.
        AppDriver.submitLogin("pat.locked", "Welcome5!");
        waitForDialog("Account is locked");

        ResetPasswordActivity reset = open(ResetPasswordActivity.class, tapOnLogin(R.id.login_forgotPasswordView));
        type(reset, R.id.resetpassword_editText, "sam.patel@example.com");
        shadowOf(reset).clickMenuItem(R.id.action_submit);
        waitForDialog("Please check your email for instructions.");
        // The temporary password is read from what the server sent to that address.
        String temporary = StandInServer.lastSent("sam.patel@example.com");

        LoginActivity login = AppDriver.submitLogin("sam.reset", temporary);
        // Logging in with the temporary password leads to SetPasswordActivity instead of the home
        // screen.
        SetPasswordActivity setPassword = open(SetPasswordActivity.class, next(login));
        assertTrue(AppDriver.texts(setPassword.findViewById(android.R.id.content)).contains("At least 8 characters"));
        type(setPassword, R.id.curr_passwordView, temporary);
        type(setPassword, R.id.new_passwordView, "Harbor2024");
        type(setPassword, R.id.new_confirmPasswordView, "Harbor2024");
        setPassword.findViewById(R.id.saveButton).performClick();
        Intent backToLogin = next(setPassword);
        // The message reaches the login screen through the "login_instr" extra.
        assertEquals("Password reset. Please Login.", backToLogin.getStringExtra("login_instr"));
        Activity home = AppDriver.loginToHome("sam.reset", "Harbor2024", backToLogin);
        AppDriver.waitUntil("Sam's home screen", () -> AppDriver.texts(home.findViewById(R.id.frame_container)).contains("Messages"));
    }

    @Test
    public void anMfaLoginNeedsTheCodeTheServerSent() throws Exception {
        LoginActivity login = AppDriver.submitLogin("riley.mfa", "Welcome3!");
        MultiFactorAuthenticationActivity mfa = open(MultiFactorAuthenticationActivity.class, next(login));
        assertTrue(text(mfa, R.id.code_sent_to).endsWith("(xxx)-xxx-4477"));
        String first = StandInServer.lastSent("+15550104477");

        mfa.findViewById(R.id.resend_code).performClick();
        // Waits until a newer code has been sent, so the first code is then stale and must be
        // refused.
        AppDriver.waitUntil("a new code", () -> !first.equals(StandInServer.lastSent("+15550104477")));
        type(mfa, R.id.sms_code_view, first);
        mfa.findViewById(R.id.continue_button).performClick();
        waitForDialog("The code you entered is not correct. Please try again.");
        AppDriver.latestDialog().dismiss();

        type(mfa, R.id.sms_code_view, StandInServer.lastSent("+15550104477"));
        mfa.findViewById(R.id.continue_button).performClick();
        // The latest code is accepted and leads to PhoneNavigationActivity.
        assertEquals(PhoneNavigationActivity.class.getName(), next(mfa).getComponent().getClassName());
    }

    @Test
    public void afterLoginTheAppOffersBiometricLoginAndEnablesIt() throws Exception {
        // a device with enrolled biometrics
        ShadowBiometricManager device = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        device.setCanAuthenticate(true);
        LoginActivity login = AppDriver.submitLogin("morgan.bio", "Welcome6!");
        // Login starts two screens, taken in the order next returns them: the biometric offer,
        // then PhoneNavigationActivity.
        Intent offered = next(login);
        assertEquals(PhoneNavigationActivity.class.getName(), next(login).getComponent().getClassName());
        RecommendBiometricAuthActivity offer = open(RecommendBiometricAuthActivity.class, offered);
        AppDriver.tap(offer.findViewById(android.R.id.content), "Enable biometric login");
        // Enabling stores the text "true" under the use_bioauth key.
        assertEquals("true", MhcUIHelper.getStoredValue(offer, "use_bioauth"));
        BiometricAuthEnabledActivity enabled = open(BiometricAuthEnabledActivity.class, next(offer));
        AppDriver.tap(enabled.findViewById(android.R.id.content), "Continue");
        assertTrue(enabled.isFinishing());
    }

    @Test
    public void aRootedDeviceIsRefusedAndLogOutEndsTheServersSession() throws Exception {
        // With test-keys build tags the app refuses the login with code 100 and starts no
        // activity.
        ShadowBuild.setTags("test-keys");
        LoginActivity login = AppDriver.submitLogin("drew.secure", "Welcome7!");
        waitForDialog("This app cannot be used on a rooted device. (100)");
        assertNull(shadowOf(login).getNextStartedActivity());

        // release-keys tags let the same account log in.
        ShadowBuild.setTags("release-keys");
        Activity home = AppDriver.loginToHome("drew.secure", "Welcome7!");
        // Strips the "sessionid=" prefix to keep the bare key; after logout the old key is put
        // back and an API call answers invalidSession, so the server no longer accepts it.
        String session = MhcUser.getInstance().getSessionKey().substring("sessionid=".length());
        AppDriver.tapMenu(home, "Log Out");
        assertEquals(LoginActivity.class.getName(), next(home).getComponent().getClassName());
        MhcUser.getInstance().setSessionKey(session);
        JSONObject answer = MhcUtils.getAPIResult(MhcUtils.getUrlForApi("getGlobalApplicationData/"), null);
        assertEquals("invalidSession", answer.getString("errorCode"));
    }

    /** Opens the login screen and taps one of its links; returns the screen it starts. */
    private static Intent tapOnLogin(int link) throws Exception {
        // Builds a new LoginActivity on each call and returns what the tapped link starts.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(link).performClick();
        return next(login);
    }

    /** The next screen the activity starts, once its background work has done so. */
    private static Intent next(Activity activity) throws Exception {
        // peek leaves the Intent queued while polling; get then removes it, so each call takes one
        // started Intent.
        AppDriver.waitUntil("the next screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // A missing Intent fails here with a clear assertion, before getComponent is reached.
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void waitForDialog(String text) throws Exception {
        // The latest dialog may not exist yet, so it is null-checked before its text is searched.
        AppDriver.waitUntil("\"" + text + "\" in a dialog", () -> AppDriver.latestDialog() != null
                && AppDriver.texts(AppDriver.latestDialog().getWindow().getDecorView()).contains(text));
    }

    private static void type(Activity activity, int field, String text) {
        ((TextView) activity.findViewById(field)).setText(text);
    }

    private static String text(Activity activity, int view) {
        return ((TextView) activity.findViewById(view)).getText().toString();
    }
}
