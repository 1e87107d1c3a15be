/*
 * Robolectric tests drive the logged-in member through the health coach, its biometric history, an
 * assessment, and the links embedded in a risk's detail HTML. Most tests open a risk with
 * openRisk, use follow() to pull a link's href out of the HTML last loaded into the WebView, and
 * tap it through AppDriver.tapLink. shown() reports which fragment fills frame_container, so a
 * wait can tell that navigation has finished. submit() inflates the current fragment's options
 * menu into a RoboMenu and clicks the Submit action view. Dates appear as MM/dd/yyyy, and today()
 * gives the current date in that form.
 */
package com.obberex.mhc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/** Health coach, assessments, quiz, survey, care gaps and goals and topic opt-out, from Alex's menu and the links the stand-in gives. */
@RunWith(RobolectricTestRunner.class)
public class HealthTest {
    /** the glyph of the checkmarkCompleteIcon the stand-in themes the care pages with (health.json) */
    private static final String CHECKED = "\uf058";

    @Test
    public void theHealthCoachShowsRisksAndTheirHistoryTakesAndLosesAValue() throws Exception {
        // Each test logs in afresh and waits for HomeMenuFragment before navigating.
        FragmentActivity home = login();
        AppDriver.tapMenu(home, "My Health Coach");
        AppDriver.waitForText(home, "Blood Pressure (systolic)");
        assertTrue(AppDriver.screen(home).contains("126 mmHg"));
        assertTrue(AppDriver.screen(home).contains("Unknown"));
        AppDriver.tap(home, "My Health Risks");
        AppDriver.waitForText(home, "Heart Disease");
        assertTrue(AppDriver.screen(home).contains("7.5 %"));
        AppDriver.tap(home, "My Biometrics");
        AppDriver.waitForText(home, "HDL Cholesterol");

        // Tapping a biometric opens its detail, with its description and latest value.
        AppDriver.tap(home, "HDL Cholesterol");
        AppDriver.waitForText(home, "HDL is the good cholesterol: higher is better.");
        assertTrue(AppDriver.screen(home).contains("52 mg/dL"));
        AppDriver.tap(home, "History");
        AppDriver.waitForText(home, "Health Screening");
        assertTrue(AppDriver.screen(home).contains("03/12/2025"));

        AppDriver.tap(home, "Add");
        // The Add dialog opens synchronously, so it is already the latest dialog.
        Dialog add = AppDriver.latestDialog();
        ((EditText) add.findViewById(R.id.addbio_valueView)).setText("58");
        // The search is limited to the dialog's window, so the dialog's Add is tapped, not the
        // screen's Add.
        AppDriver.tap(add.getWindow().getDecorView(), "Add");
        AppDriver.waitForText(home, "58 mg/dL");
        // A value the member entered is labelled as self reported.
        assertTrue(AppDriver.screen(home).contains("Self reported"));

        // Edit mode shows a checkbox beside each history row; isShown confirms it is visible.
        AppDriver.tap(home, "Edit");
        CheckBox added = checkboxOf(home, "58 mg/dL");
        assertTrue(added.isShown());
        added.performClick();
        AppDriver.tap(home, "Delete");
        // Accept confirms the deletion; the value supplied by the server (52) must remain.
        AppDriver.tap(home, "Accept");
        AppDriver.waitUntil("the value removed", () -> !AppDriver.screen(home).contains("58 mg/dL"));
        assertTrue(AppDriver.screen(home).contains("52 mg/dL"));
    }

    @Test
    public void anAssessmentTakesEachKindOfAnswerAndItsSubmissionShowsInHistory() throws Exception {
        FragmentActivity home = login();
        AppDriver.tapMenu(home, "My Assessment");
        AppDriver.waitForText(home, "Sleep Check");
        AppDriver.tap(home, "Health Risk Assessment");
        AppDriver.waitForText(home, "How would you rate your overall health?");
        // Question views inside frame_container are tagged with their question ids.
        View screen = home.findViewById(R.id.frame_container);

        AppDriver.tap(home, "Good");
        // Question 1102 is answered with a date picker; updateDate's month is 0-based, so 0 is
        // January and the field shows 01/15/2025.
        screen.findViewWithTag("1102").performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2025, 0, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.waitForText(home, "01/15/2025");
        type(screen.findViewWithTag("1103"), "Sleep more");
        // Question 1104's tag carries a qid_ prefix, and its free text goes in the "other" field
        // inside it.
        type(screen.findViewWithTag("qid_1104").findViewById(R.id.other_editText), "Scooter");
        // Question 1105 takes its answer in a separate input dialog, closed with Done.
        screen.findViewWithTag("1105").performClick();
        ((EditText) AppDriver.latestDialog().findViewById(R.id.qa_inputView)).setText("I work night shifts.");
        AppDriver.tap(AppDriver.latestDialog().getWindow().getDecorView(), "Done");
        // Progress reaches 100% only when every question is answered; find returning null would
        // fail the test here.
        assertEquals("100%", AppDriver.find(screen, "100%").getText().toString());

        submit(home);
        AppDriver.waitForText(home, "Your assessment has been received.");
        // Declines the follow-up offer shown after submission and returns to the assessment with
        // its submitted date.
        AppDriver.tap(home, "Not Now");
        AppDriver.waitForText(home, "Submitted: ");
        assertTrue(AppDriver.screen(home).contains(today()));

        AppDriver.tapMenu(home, "My Assessment");
        AppDriver.waitForText(home, "Sleep Check");
        AppDriver.tap(home, "History");
        AppDriver.waitForText(home, today());
        // The history row shows the server's "13 of 20" figure for today's submission.
        assertTrue(AppDriver.screen(home).contains("13 of 20"));
        // Opening the row shows every answer, including the dialog's text and the other field's
        // text.
        AppDriver.tap(home, today());
        AppDriver.waitForText(home, "I work night shifts.");
        String detail = AppDriver.screen(home);
        assertTrue(detail.contains("01/15/2025") && detail.contains("Scooter") && detail.contains("Sleep more"));
    }

    @Test
    public void theQuizLinkScoresRightAndWrongAnswersAndMarksTheWrongOne() throws Exception {
        FragmentActivity home = openRisk("Heart Disease");
        follow(home, R.id.healthcoachdetail_descriptionView, "Take the heart health quiz");
        AppDriver.waitForText(home, "Heart Health Quiz");
        assertTrue(AppDriver.screen(home).contains("Three questions about keeping your heart healthy."));
        // 600 minutes is the wrong answer; the other two are right, and one wrong answer fails the
        // quiz.
        AppDriver.tap(home, "Below 120/80");
        AppDriver.tap(home, "600 minutes");
        AppDriver.tap(home, "Oatmeal");
        submit(home);
        AppDriver.waitForText(home, "You did not pass the quiz. Please try again.");
        AppDriver.tap(home, "OK");
        // After OK, the quiz comes back with the earlier answers still selected.
        AppDriver.waitUntil("the quiz again", () -> shown(home) instanceof Quiz && AppDriver.screen(home).contains("Oatmeal"));
        View screen = home.findViewById(R.id.frame_container);
        // Mark icons are tagged icon_ plus the question id: the wrongly answered 2102 has a
        // visible one, and the correctly answered 2101 has none at all (null, not hidden).
        assertTrue(screen.findViewWithTag("icon_2102").isShown());
        assertEquals(null, screen.findViewWithTag("icon_2101"));

        AppDriver.tap(home, "150 minutes");
        // Choosing another answer hides the mark at once, before resubmitting.
        assertFalse(screen.findViewWithTag("icon_2102").isShown());
        submit(home);
        AppDriver.waitForText(home, "Congratulations, you passed the quiz!");
    }

    @Test
    public void theVideoLinkPlaysItsVideoAndThenOffersItsQuiz() throws Exception {
        FragmentActivity home = openRisk("Heart Disease");
        follow(home, R.id.healthcoachdetail_descriptionView, "Watch: a healthy heart in three minutes");
        AppDriver.waitUntil("the video", () -> shown(home) instanceof VideoPlayer);
        ((VideoPlayer) shown(home)).onCompletion(null);
        AppDriver.waitForText(home, "Would you like to take the quiz now?");
        AppDriver.tap(home, "OK");
        AppDriver.waitForText(home, "Heart Health Quiz");
        assertTrue(shown(home) instanceof Quiz);
    }

    @Test
    public void theSurveyLinkTakesAnswersOnceAndThenSaysItIsDone() throws Exception {
        FragmentActivity home = openRisk("Diabetes");
        follow(home, R.id.healthcoachdetail_descriptionView, "Tell us what would help");
        AppDriver.waitForText(home, "Would you join a free diabetes prevention program?");
        AppDriver.tap(home, "Maybe");
        submit(home);
        AppDriver.waitForText(home, "Thank you, your survey has been submitted.");
        AppDriver.tap(home, "OK");
        // Submission returns to the home screen.
        AppDriver.waitUntil("the home screen", () -> shown(home) instanceof HomeMenuFragment);

        // A second visit shows the completion message with today's date instead of the questions.
        openRisk(home, "Diabetes");
        follow(home, R.id.healthcoachdetail_descriptionView, "Tell us what would help");
        AppDriver.waitForText(home, "You completed this survey on " + today() + ". Thank you!");
        assertFalse(AppDriver.screen(home).contains("Would you join"));
    }

    @Test
    public void careGapAndCareGoalLinksKeepTheMembersResponse() throws Exception {
        FragmentActivity home = openRisk("Heart Disease");
        follow(home, R.id.healthcoachdetail_descriptionView, "Your blood pressure check");
        AppDriver.waitForText(home, "Have you had your blood pressure checked this year?");
        AppDriver.tap(home, "I had it checked");
        // Tapping a response opens a dialog that asks for the date.
        Dialog response = AppDriver.latestDialog();
        assertEquals("Checked on", ((TextView) response.findViewById(R.id.dateTextView)).getText().toString());
        response.findViewById(R.id.dateView).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is 0-based, so 10 is November and the field shows 11/03/2025.
        picker.updateDate(2025, 10, 3);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.waitUntil("the date picked", () -> "11/03/2025".equals(((TextView) response.findViewById(R.id.dateView)).getText().toString()));
        // The search is limited to the response dialog, so its own OK is tapped.
        AppDriver.tap(response.getWindow().getDecorView(), "OK");
        AppDriver.waitForText(home, "Checked on 11/03/2025");
        // The chosen response now carries the checkmark glyph the care pages use.
        assertEquals(CHECKED, checkOf(home, "I had it checked"));

        openRisk(home, "Heart Disease");
        follow(home, R.id.healthcoachdetail_descriptionView, "Your walking goal");
        AppDriver.waitForText(home, "Walk 150 minutes a week");
        assertTrue(AppDriver.screen(home).contains("Planned 06/30/2027"));
        // Before the tap the goal's response is unchecked, so the later check comes from this
        // answer.
        assertFalse(CHECKED.equals(checkOf(home, "I am working on it")));
        AppDriver.tap(home, "I am working on it");
        AppDriver.tap(AppDriver.latestDialog().getWindow().getDecorView(), "OK");
        AppDriver.waitUntil("the goal's response checked", () -> CHECKED.equals(checkOf(home, "I am working on it")));
    }

    @Test
    public void aTopicOptOutAsksForTheCommentItNeedsAndIsKept() throws Exception {
        FragmentActivity home = openRisk("Heart Disease");
        follow(home, R.id.healthcoachdetail_descriptionView, "Stop heart health messages");
        AppDriver.waitForText(home, "You will no longer get heart health tips and reminders.");
        // Kept because the error dialog that follows becomes the latest dialog.
        Dialog optOut = AppDriver.latestDialog();
        // Opting out with an empty comment is refused with a prompt.
        AppDriver.tap(home, "Opt Out");
        AppDriver.waitForText(home, "Please enter your comments.");
        // Dismisses the prompt, leaving the opt-out dialog open for the comment.
        AppDriver.latestDialog().findViewById(R.id.infodialog_buttonView).performClick();
        ((EditText) optOut.findViewById(R.id.optout_commentsView)).setText("I see my cardiologist.");
        AppDriver.tap(optOut.getWindow().getDecorView(), "Opt Out");
        AppDriver.waitForText(home, "You have opted out of this topic.");
        AppDriver.tap(home, "Done");
        // Done closes the opt-out dialog itself.
        AppDriver.waitUntil("the dialog closed", () -> !optOut.isShowing());

        follow(home, R.id.healthcoachdetail_descriptionView, "Stop heart health messages");
        AppDriver.waitForText(home, "You have already opted out of this topic.");
        // Dismisses the already-opted-out notice before following the link again.
        AppDriver.latestDialog().findViewById(R.id.optedout_statusButton).performClick();

        // turned while the topic loads: the dialog closes, and the answer that comes after it fills nothing
        follow(home, R.id.healthcoachdetail_descriptionView, "Stop heart health messages");
        // Flushes the platform fragment manager so the dialog is attached before the activity is
        // recreated.
        home.getFragmentManager().executePendingTransactions();
        home.recreate();
        // Waits until no AsyncTask is running, meaning the topic's load has returned; idling the
        // main looper then delivers its result to the dismissed dialog, and the test passes if
        // nothing throws.
        AppDriver.waitUntil("the topic's answer", () -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String today() {
        // Locale.US keeps the digits and separators fixed whatever the device locale.
        return new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(new Date());
    }

    private static FragmentActivity login() throws Exception {
        FragmentActivity home = (FragmentActivity) AppDriver.loginToHome(AppDriver.ALEX, AppDriver.ALEX_PASSWORD);
        AppDriver.waitUntil("the home screen", () -> shown(home) instanceof HomeMenuFragment);
        return home;
    }

    /** Opens the health coach's risk with this name. */
    private static FragmentActivity openRisk(String name) throws Exception {
        // Starts from a fresh login; the two-argument form reuses an activity that is already
        // logged in.
        return openRisk(login(), name);
    }

    private static FragmentActivity openRisk(FragmentActivity home, String name) throws Exception {
        AppDriver.tapMenu(home, "My Health Coach");
        AppDriver.waitForText(home, "My Health Risks");
        AppDriver.tap(home, "My Health Risks");
        AppDriver.waitForText(home, name);
        AppDriver.tap(home, name);
        // Requiring "History" as well as the fragment type makes sure the detail's content has
        // loaded.
        AppDriver.waitUntil("the detail of " + name, () -> shown(home) instanceof HealthCoachDetailFragment && AppDriver.screen(home).contains("History"));
        return home;
    }

    /** Taps the link with this text in the HTML the stand-in gave the web view. */
    private static void follow(FragmentActivity home, int webViewId, String text) {
        WebView web = home.findViewById(R.id.frame_container).findViewById(webViewId);
        // Matches an anchor whose text is exactly this string (quoted, so regex characters are
        // literal) and captures its href; only the plain <a href="..."> form matches.
        Matcher link = Pattern.compile("<a href=\"([^\"]*)\">" + Pattern.quote(text) + "</a>").matcher(shadowOf(web).getLastLoadDataWithBaseURL().data);
        // The link text is the failure message, so a missing link names itself.
        assertTrue(text, link.find());
        AppDriver.tapLink(web, link.group(1));
    }

    private static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** Types into a question's field and finishes with the keyboard's Done, as the member does. */
    private static void type(View field, String text) {
        ((EditText) field).setText(text);
        ((EditText) field).onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** Taps the screen's Submit action. */
    private static void submit(FragmentActivity home) {
        // Inflates the shown fragment's options menu into a fresh RoboMenu; the fragment must
        // offer action_submit and keep it visible.
        RoboMenu menu = new RoboMenu(home);
        shown(home).onCreateOptionsMenu(menu, home.getMenuInflater());
        MenuItem submit = menu.findItem(R.id.action_submit);
        assertTrue(submit.isVisible());
        // The click goes to the item's action view, which is where the screen listens.
        submit.getActionView().performClick();
    }

    /** The check icon's glyph beside this care gap or goal response. */
    private static String checkOf(FragmentActivity home, String response) {
        View row = AppDriver.find(home.findViewById(R.id.frame_container), response);
        // The icon sits in the same parent as the response text; a response that is not found
        // gives "".
        return row == null ? "" : ((TextView) ((View) row.getParent()).findViewById(R.id.ck_iconView)).getText().toString();
    }

    /** The checkbox in the history row that shows this value. */
    private static CheckBox checkboxOf(FragmentActivity home, String value) {
        View row = AppDriver.find(home.findViewById(R.id.frame_container), value);
        // The value must be on screen; otherwise row is null and the call fails.
        return ((View) row.getParent()).findViewById(R.id.ckView);
    }
}
