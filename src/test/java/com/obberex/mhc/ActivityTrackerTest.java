/*
 * Robolectric tests that log the demo member in through AppDriver and exercise the activity
 * tracker from end to end. They cover a walk entered by hand that raises today's and the yearly
 * step counts and shows in the history list, the messages for empty, future-dated and too long
 * entries, and linking, syncing and unlinking an outside tracker app. Each test starts from a
 * fresh login, waits on screen text or conditions through AppDriver.waitUntil, and reads step
 * counts by stripping grouping commas from text views. Two tests also recreate the activity to
 * check what survives a configuration change.
 */
package com.obberex.mhc;

import static com.obberex.mhc.AppDriver.ALEX;
import static com.obberex.mhc.AppDriver.ALEX_PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhcsdk.MhcBaseFragment;
import com.obberex.mhcsdk.NameValuePair;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Alex's activity tracker (activity.json): steps entered by hand, the checks of an entry, and a linked tracker app. */
@RunWith(RobolectricTestRunner.class)
public class ActivityTrackerTest {

    @Test
    public void aLoggedWalkAddsToTheStepsShown() throws Exception {
        FragmentActivity home = openTracker();
        // Both counts are read before the entry, so the checks are relative and do not depend on
        // the steps already stored.
        int today = steps(home, R.id.activity_todaysStepsView), year = steps(home, R.id.activity_totalStepsView);
        AppDriver.tap(home, "Log a walk or run");
        AppDriver.waitForText(home, "Submit");
        ((TextView) AppDriver.latestDialog().findViewById(R.id.logActivity_durationView)).setText("30");
        AppDriver.tap(home, "Submit");
        // The null check keeps the condition from throwing while the view is absent; the expected
        // gain assumes 100 steps a minute, so 30 minutes give 3000.
        AppDriver.waitUntil("the walk's steps (30 min x 100)", () -> home.findViewById(R.id.activity_todaysStepsView) != null
                && steps(home, R.id.activity_todaysStepsView) == today + 3000);
        assertEquals(year + 3000, steps(home, R.id.activity_totalStepsView));

        ActivityTrackerTabbedFragment tracker = (ActivityTrackerTabbedFragment) home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        // Waits for 31 entries, today plus the 30 days before it, before the History tab is
        // opened.
        AppDriver.waitUntil("the 31 days of history (from 30 days back)", () -> tracker.stepList.size() == 31);
        AppDriver.tap(home, "History");
        // The first row must be today's date in US format followed by its count with grouping
        // commas.
        String todayRow = new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(Calendar.getInstance().getTime());
        String rows = AppDriver.rows(home.findViewById(R.id.stephistory_listView));
        assertTrue(rows, rows.startsWith(todayRow + "\n" + String.format(Locale.US, "%,d", today + 3000) + "\n"));

        // turning the device: the retained screen loads its history again and still lists each day once
        home.recreate();
        // Runs the recreate callbacks so the retained fragment is attached to the new activity.
        shadowOf(Looper.getMainLooper()).idle();
        // Reads MhcBaseFragment's private task field by reflection so the test can wait for the
        // reload it starts.
        Field task = MhcBaseFragment.class.getDeclaredField("task");
        task.setAccessible(true);
        AsyncTask<?, ?, ?> reload = (AsyncTask<?, ?, ?>) task.get(tracker);
        AppDriver.waitUntil("the history loaded again", () -> reload.getStatus() == AsyncTask.Status.FINISHED);
        AppDriver.tap(tracker.getActivity(), "History");
        rows = AppDriver.rows(tracker.getActivity().findViewById(R.id.stephistory_listView));
        // Each day's row gives two text lines, date and count, so 31 days must give exactly 62
        // lines; a day listed twice would give more.
        assertEquals(rows, 31 * 2, rows.split("\n").length);
    }

    @Test
    public void anEmptyOrInvalidEntryShowsItsMessage() throws Exception {
        FragmentActivity home = openTracker();
        int today = steps(home, R.id.activity_todaysStepsView);
        AppDriver.tap(home, "Log a walk or run");
        AppDriver.waitForText(home, "Submit");
        Dialog entry = AppDriver.latestDialog();
        // Submitting with no values shows the dialog's own error view rather than a separate
        // dialog.
        AppDriver.tap(home, "Submit");
        assertEquals(View.VISIBLE, entry.findViewById(R.id.logActivity_errorView).getVisibility());
        assertTrue(AppDriver.screen(home).contains("Please enter the date and the minutes of activity."));

        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        ((TextView) entry.findViewById(R.id.logActivity_dateView)).setText(new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(tomorrow.getTime()));
        ((TextView) entry.findViewById(R.id.logActivity_durationView)).setText("30");
        AppDriver.tap(home, "Submit");
        AppDriver.waitForText(home, "The date cannot be in the future.");
        // Closes the message dialog; the entry dialog kept in entry stays open and is filled
        // again.
        AppDriver.latestDialog().findViewById(R.id.infodialog_buttonView).performClick();

        ((TextView) entry.findViewById(R.id.logActivity_dateView)).setText(new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(Calendar.getInstance().getTime()));
        ((TextView) entry.findViewById(R.id.logActivity_durationView)).setText("900");
        AppDriver.tap(home, "Submit");
        AppDriver.waitForText(home, "Enter the minutes of the activity, from 1 to 600.");
        // None of the refused entries changed today's steps.
        assertEquals(today, steps(home, R.id.activity_todaysStepsView));

        // turning the device with the entry open: the entry, made again without its values, closes
        AppDriver.latestDialog().findViewById(R.id.infodialog_buttonView).performClick();
        AppDriver.tap(home, "Log a walk or run");
        AppDriver.waitForText(home, "Submit");
        Fragment tracker = home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        home.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // The entry is looked up through the platform fragment manager under the tag dialog_frag;
        // null means it did not come back after recreation.
        assertNull(tracker.getActivity().getFragmentManager().findFragmentByTag("dialog_frag"));
    }

    /** The app's sign-in page is played by the test: it allows the link, and the browser returns to the app's link. */
    @Test
    public void aLinkedTrackerAppSyncsItsStepsAndCanBeUnlinked() throws Exception {
        FragmentActivity home = (FragmentActivity) AppDriver.loginToHome(ALEX, ALEX_PASSWORD);
        AppDriver.tapMenu(home, "Tracker Apps");
        AppDriver.waitForText(home, "FitBand");
        AppDriver.tap(home, "FitBand");
        AppDriver.waitUntil("the app's sign-in page", () -> shadowOf(home).peekNextStartedActivity() != null);
        // The started intent's data must point at the authorize page for the app; the test then
        // grants access itself by calling the API directly.
        assertTrue(shadowOf(home).getNextStartedActivity().getDataString().endsWith("/content/authorize/?appID=fitband"));
        JSONObject allowed = MhcUtils.getAPIResult(MhcUtils.getUrlForApi("authorizeExternalApp/"),
                Arrays.asList(new NameValuePair("appID", "fitband"), new NameValuePair("allowed", "true")));
        String back = allowed.getJSONObject("data").getString("redirectURI");
        assertEquals("com.obberex://ActivityDevicesApps/", back);

        // A new navigation activity is started from the returned URI, the way the browser would
        // hand it back.
        FragmentActivity app = Robolectric.buildActivity(PhoneNavigationActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(back))).setup().get();
        AppDriver.waitUntil("FitBand linked", () -> AppDriver.texts(app.findViewById(R.id.activity_linkedAccountsListView)).contains("FitBand"));

        AppDriver.waitForText(app, "Linked\nView Activity Tracker");   // back from linking, the dialog leads to the tracker
        AppDriver.tap(app, "OK");
        AppDriver.waitForText(app, "Refresh from my tracker");
        int today = steps(app, R.id.activity_todaysStepsView);
        AppDriver.tap(app, "Refresh from my tracker");
        AppDriver.waitUntil("the tracker's steps synced", () -> app.findViewById(R.id.activity_todaysStepsView) != null
                && steps(app, R.id.activity_todaysStepsView) == today + 6840);

        AppDriver.tapMenu(app, "Tracker Apps");
        AppDriver.waitUntil("FitBand linked", () -> AppDriver.texts(app.findViewById(R.id.activity_linkedAccountsListView)).contains("FitBand"));
        AppDriver.tap(app, "FitBand");
        AppDriver.tap(app, "Unlink");
        // Unlinked means the app shows again in the available list and no longer in the linked
        // list.
        AppDriver.waitUntil("FitBand unlinked", () -> app.findViewById(R.id.activity_accountsListView) != null
                && AppDriver.texts(app.findViewById(R.id.activity_accountsListView)).contains("FitBand")
                && !AppDriver.texts(app.findViewById(R.id.activity_linkedAccountsListView)).contains("FitBand"));
    }

    private static FragmentActivity openTracker() throws Exception {
        FragmentActivity home = (FragmentActivity) AppDriver.loginToHome(ALEX, ALEX_PASSWORD);
        AppDriver.tapMenu(home, "Activity Tracker");
        AppDriver.waitForText(home, "Steps today");
        return home;
    }

    private static int steps(Activity activity, int id) {
        // Commas are stripped first, so 12,345 parses as 12345; a text that is not a number throws
        // NumberFormatException.
        return Integer.parseInt(((TextView) activity.findViewById(id)).getText().toString().replace(",", ""));
    }
}
