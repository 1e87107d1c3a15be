/*
 * Each test logs in with the ALEX credentials, opens a side-menu screen, edits its fields and
 * submits, then closes the message dialog that follows. Tests that check persistence leave through
 * Home and reopen the screen so it is loaded again before checking. Text is set straight into
 * EditTexts by id, and submit expects a dialog to be open once its message is shown.
 */
package com.obberex.mhc;

import static com.obberex.mhc.AppDriver.ALEX;
import static com.obberex.mhc.AppDriver.ALEX_PASSWORD;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Alex's profile and dependents, from the Settings part of the side menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static Activity openProfile() throws Exception {
        Activity home = AppDriver.loginToHome(ALEX, ALEX_PASSWORD);
        AppDriver.tapMenu(home, "Profile");
        // Waits for a topic label, so the opt-out checkboxes exist before a test looks one up by
        // tag.
        AppDriver.waitForText(home, "Nutrition tips");
        return home;
    }

    /** Taps Submit in the action bar and waits for the message the profile screen then shows. */
    private static void submit(Activity home, String message) throws Exception {
        // The decor view is searched because the action bar sits outside frame_container.
        AppDriver.tap(home.getWindow().getDecorView(), "Submit");
        AppDriver.waitForText(home, message);
        // Closing the dialog lets the next submit wait for a new message.
        AppDriver.latestDialog().dismiss();
    }

    private static void type(Activity home, int field, String text) {
        ((EditText) home.findViewById(field)).setText(text);
    }

    @Test
    public void aProfileChangeIsSavedAndShowsAfterAReload() throws Exception {
        Activity home = openProfile();
        assertTrue(AppDriver.screen(home).contains("alex.morgan@example.com"));
        type(home, R.id.settings_city, "Evanston");
        type(home, R.id.settings_zipcode, "60201");
        // The checkbox tagged topic_ck_1 starts checked, so unchecking it is a change the reload
        // can show.
        CheckBox nutrition = home.findViewById(R.id.optouts_layout).findViewWithTag("topic_ck_1");
        assertTrue(nutrition.isChecked());
        nutrition.setChecked(false);
        submit(home, "Your changes have been saved.");

        // Going through Home makes Profile load again instead of showing the text just typed.
        AppDriver.tapMenu(home, "Home");
        AppDriver.tapMenu(home, "Profile");
        AppDriver.waitForText(home, "Evanston");
        assertTrue(AppDriver.screen(home).contains("60201"));
        assertFalse(((CheckBox) home.findViewById(R.id.optouts_layout).findViewWithTag("topic_ck_1")).isChecked());
    }

    @Test
    public void passwordMistakesShowTheirMessages() throws Exception {
        Activity home = openProfile();
        type(home, R.id.settings_passwordView, ALEX_PASSWORD);
        type(home, R.id.settings_newPasswordView, "Sunrise2024");
        type(home, R.id.settings_newPasswordRepeatView, "Sunrise2025");
        submit(home, "The new passwords do not match.");
        type(home, R.id.settings_passwordView, ALEX_PASSWORD);
        type(home, R.id.settings_newPasswordView, "Sunrise2024");
        // The repeat field still holds the mismatched value from the first try, so the mismatch
        // message comes again.
        submit(home, "The new passwords do not match.");

        // a refused update leaves the typed current password in force, so a wrong one is refused again
        for (int attempt = 0; attempt < 2; attempt++) {
            type(home, R.id.settings_passwordView, "NotMyPassword1");
            type(home, R.id.settings_newPasswordView, "Sunrise2024");
            type(home, R.id.settings_newPasswordRepeatView, "Sunrise2024");
            submit(home, "The current password is incorrect.");
        }

        type(home, R.id.settings_passwordView, ALEX_PASSWORD);
        type(home, R.id.settings_newPasswordView, "Sunrise2024");
        type(home, R.id.settings_newPasswordRepeatView, "Sunrise2024");
        // Changes the password, then sets it back with the new one as current, so the account ends
        // with ALEX_PASSWORD as before.
        submit(home, "Your changes have been saved.");
        type(home, R.id.settings_passwordView, "Sunrise2024");
        type(home, R.id.settings_newPasswordView, ALEX_PASSWORD);
        type(home, R.id.settings_newPasswordRepeatView, ALEX_PASSWORD);
        submit(home, "Your changes have been saved.");
    }

    @Test
    public void anInvitationIsSentToADependentAndKept() throws Exception {
        Activity home = AppDriver.loginToHome(ALEX, ALEX_PASSWORD);
        AppDriver.tapMenu(home, "Dependents");
        AppDriver.waitForText(home, "Jamie Morgan");
        // The name label's parent is the dependent's row; the email field and button are then
        // found inside that row only.
        View jamie = (View) AppDriver.find(home.findViewById(R.id.frame_container), "Jamie Morgan").getParent();
        ((EditText) jamie.findViewById(R.id.dependent_emailView)).setText("jamie.morgan@example.com");
        AppDriver.tap(jamie, "Send invitation");
        AppDriver.waitForText(home, "The invitation has been sent.");
        AppDriver.latestDialog().dismiss();

        AppDriver.tapMenu(home, "Home");
        AppDriver.tapMenu(home, "Dependents");
        AppDriver.waitForText(home, "Jamie Morgan");
        jamie = (View) AppDriver.find(home.findViewById(R.id.frame_container), "Jamie Morgan").getParent();
        // The sent-date line must begin with today's date in US month/day/year form.
        String today = new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(new Date());
        assertTrue(AppDriver.texts(jamie).contains("jamie.morgan@example.com"));
        assertTrue(AppDriver.texts(jamie), ((TextView) jamie.findViewById(R.id.dependent_emailSentView)).getText().toString().startsWith(today));
    }
}
