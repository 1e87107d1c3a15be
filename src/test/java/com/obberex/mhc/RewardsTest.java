/*
 * Each test logs in afresh with the ALEX credentials, opens one rewards module from the side menu,
 * and drives it by tapping visible text and waiting for expected text before asserting on
 * AppDriver's text dump of the screen. The private helpers pair every tap with a wait, search a
 * view tree depth-first for the first visible text field or WebView, read or tap list rows, and
 * parse the store balance. Several tests change something on one screen, such as a report or an
 * order, and then check it on another, so the order of steps inside a test matters.
 */
package com.obberex.mhc;

import static com.obberex.mhc.AppDriver.ALEX;
import static com.obberex.mhc.AppDriver.ALEX_PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/** Incentives, points, earned rewards, the rewards store and raffles, from Alex's menu against the stand-in's rewards. */
@RunWith(RobolectricTestRunner.class)
public class RewardsTest {

    /**
     * Logs in anew and waits for text that only the loaded module shows; callers must pick such
     * text, or the next tap can land on a half-built screen.
     */
    private static FragmentActivity open(String menu, String shown) throws Exception {
        FragmentActivity home = (FragmentActivity) AppDriver.loginToHome(ALEX, ALEX_PASSWORD);
        AppDriver.tapMenu(home, menu);
        AppDriver.waitForText(home, shown);
        return home;
    }

    /**
     * Tapping and then waiting keeps the next step from running before the screen it expects has
     * appeared.
     */
    private static void tapThen(Activity home, String text, String shown) throws Exception {
        AppDriver.tap(home, text);
        AppDriver.waitForText(home, shown);
    }

    /**
     * The whole screen dump is the failure message, so a failed check shows what was actually on
     * screen.
     */
    private static void shows(Activity home, String text) {
        assertTrue(AppDriver.screen(home), AppDriver.screen(home).contains(text));
    }

    /**
     * The fragment now in frame_container; the info test calls its options-menu callbacks on it
     * directly.
     */
    private static Fragment screen(FragmentActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** Types into the dialog's text field and taps its button. */
    private static void answer(String text, String button) {
        // Assumes the previous tap opened the dialog; if its tree holds no visible EditText, field
        // returns null and setText throws a NullPointerException.
        Dialog dialog = AppDriver.latestDialog();
        field(dialog.getWindow().getDecorView()).setText(text);
        AppDriver.tap(dialog.getWindow().getDecorView(), button);
    }

    /**
     * Pre-order depth-first search that returns the first visible EditText in child order; only
     * the EditText's own visibility is checked, not its parents'.
     */
    private static EditText field(View view) {
        if (view instanceof EditText && view.getVisibility() == View.VISIBLE) {
            return (EditText) view;
        }
        // The instanceof test sits in the loop condition, so a leaf view ends the loop at once and
        // the method returns null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The rows of the list on screen (lists show only the rows they lay out). */
    private static String rows(Activity home, int listId) {
        // The list is looked up inside frame_container, so only the list in the current screen is
        // read.
        return AppDriver.rows((ListView) home.findViewById(R.id.frame_container).findViewById(listId));
    }

    /** Taps the row of the list on screen that shows this text. */
    private static void tapRow(Activity home, int listId, String text) {
        // Each row view is built from the adapter, so rows not yet laid out can still be found and
        // tapped.
        ListView list = home.findViewById(R.id.frame_container).findViewById(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Needs a line break right after the text, so a row whose line continues past it, such
            // as "Spa weekend getaway 2", does not match "Spa weekend getaway".
            if (AppDriver.texts(list.getAdapter().getView(i, null, list)).contains(text + "\n")) {
                // The click goes through the list's item listener, with the position also passed
                // as the row id.
                list.performItemClick(null, i, i);
                return;
            }
        }
        // Lists the laid-out rows so a failure shows what the list offered.
        throw new AssertionError("No row " + text + " in\n" + AppDriver.rows(list));
    }

    /** The points balance the store shows ("Balance: 1,650 points"). */
    private static int balance(Activity home) {
        // (?s) lets .* cross line breaks; "Balance: 1,650 points" keeps "1,650", which becomes
        // 1650 once the commas are removed. With no match the whole screen is kept and parseInt
        // throws.
        String shown = AppDriver.screen(home).replaceAll("(?s).*Balance: ([0-9,]+) points.*", "$1");
        return Integer.parseInt(shown.replace(",", ""));
    }

    /**
     * Walks item detail, confirmation and the placed order; it returns on the order screen whose
     * number begins "MHC-".
     */
    private static void buy(FragmentActivity home, String item, String price) throws Exception {
        tapThen(home, item, "Price: " + price);
        tapThen(home, "Order", "Please confirm your order.");
        tapThen(home, "Place order", "Order #: MHC-");
    }

    @Test
    public void aReportedIncentiveMovesToCompletedAndOneThatDoesNotApplyLeaves() throws Exception {
        // The summary reads $125 earned out of $275; reporting the flu shot later raises the
        // earned amount to $175, which is $50 more.
        FragmentActivity home = open("Wellness Incentives", "earned out of");
        shows(home, "$125\nearned out of\n$275");
        tapThen(home, "Available", "Join the prenatal program");
        tapThen(home, "Get a flu shot", "I did it! Report it");
        // No wait after this tap: the report dialog opens, and answer takes it as the latest
        // dialog.
        AppDriver.tap(home, "I did it! Report it");
        answer("Corner pharmacy", "Complete");
        AppDriver.waitForText(home, "Did it!");
        // The completion date must be today's date in the app's month/day/year form.
        shows(home, "Completed on " + LocalDate.now().format(DateTimeFormatter.ofPattern("MM/dd/yyyy")));
        shows(home, "Reward status");

        home.onBackPressed();
        AppDriver.waitForText(home, "Get a flu shot");
        shows(home, "$175");
        tapThen(home, "Available", "Join the prenatal program");
        // A reported incentive must no longer be offered under Available.
        assertFalse(AppDriver.screen(home), AppDriver.screen(home).contains("Get a flu shot"));

        // The not-applicable path asks for a reason, then shows a confirmation whose OK leads back
        // to the summary.
        tapThen(home, "Join the prenatal program", "This does not apply to me");
        AppDriver.tap(home, "This does not apply to me");
        answer("Not expecting", "Submit");
        AppDriver.waitForText(home, "Reported as not applicable.");
        tapThen(home, "OK", "earned out of");
        // Waits for a different available incentive, since the prenatal one should be gone from
        // the list.
        tapThen(home, "Available", "Get a dental cleaning");
        assertFalse(AppDriver.screen(home), AppDriver.screen(home).contains("Join the prenatal program"));
    }

    @Test
    public void aReportedActivityAddsPointsToTheHistory() throws Exception {
        FragmentActivity home = open("Points", "points to Platinum");
        tapThen(home, "Available", "Log a healthy meal");
        // Reads the line after "Total points"; for example "Total points\n1,225\n" gives 1225.
        int total = Integer.parseInt(AppDriver.screen(home).replaceAll("(?s).*Total points\n([0-9,]+)\n.*", "$1").replace(",", ""));
        tapThen(home, "Log a healthy meal", "Did it again? Click here to report it.");
        AppDriver.tap(home, "Did it again? Click here to report it.");
        Dialog report = AppDriver.latestDialog();
        // Reports the meal as done two days ago, so the history row must carry that date and not
        // today's.
        LocalDate day = LocalDate.now().minusDays(2);
        report.findViewById(R.id.selfreport_dateView).performClick();
        DatePickerDialog picker = (DatePickerDialog) AppDriver.latestDialog();
        // updateDate takes a zero-based month, hence the minus one.
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String picked = day.format(DateTimeFormatter.ofPattern("MM/dd/yyyy"));
        // Waits until the report dialog shows the picked date, so the report is submitted with it.
        AppDriver.waitUntil("the picked date", () -> ((TextView) report.findViewById(R.id.selfreport_dateView)).getText().toString().equals(picked));
        field(report.getWindow().getDecorView()).setText("Salmon and greens");
        AppDriver.tap(report.getWindow().getDecorView(), "Complete");
        AppDriver.waitForText(home, "Completed 7 of 20 times.");

        home.onBackPressed();
        // The new history row holds the picked date, the activity name and +25 points.
        AppDriver.waitUntil("the points history", () -> rows(home, R.id.points_historyListView).contains(picked + "\nLog a healthy meal\n+25"));
        tapThen(home, "Available", "Total points");
        // Locale.US gives comma grouping that matches the screen, e.g. 1225 + 25 = 1250 shown as
        // "1,250".
        shows(home, "Total points\n" + String.format(Locale.US, "%,d", total + 25));
    }

    @Test
    public void anEarnedRewardTakesTheMembersInput() throws Exception {
        FragmentActivity home = open("Earned Rewards", "From: ");
        // The reward starts Pending and names the level that earned it.
        assertTrue(rows(home, R.id.earnedRewards_listView).contains("$25.00 gift card\nFrom: Points: Silver level\nPending"));
        tapRow(home, R.id.earnedRewards_listView, "$25.00 gift card");
        AppDriver.waitForText(home, "Email address for your e-gift card");
        // The first visible text field in the reward screen is the e-gift card email field.
        field(home.findViewById(R.id.frame_container)).setText("alex@example.com");
        tapThen(home, "Submit", "Your changes have been saved.");
        // Closes the saved-changes dialog through its own button.
        AppDriver.latestDialog().findViewById(R.id.infodialog_buttonView).performClick();

        home.onBackPressed();
        AppDriver.waitForText(home, "From: ");
        tapRow(home, R.id.earnedRewards_listView, "$25.00 gift card");
        // After reopening, the screen may not be built yet, so field can be null until the saved
        // email is loaded.
        AppDriver.waitUntil("the saved input", () -> field(home.findViewById(R.id.frame_container)) != null
                && field(home.findViewById(R.id.frame_container)).getText().toString().equals("alex@example.com"));
    }

    @Test
    public void buyingAnItemSpendsPointsAndOpensTheOrder() throws Exception {
        FragmentActivity home = open("Rewards Store", "Insulated water bottle");
        // Reads the balance before buying; the item costs 300 points, so the store must show
        // exactly 300 less afterwards.
        int before = balance(home);
        buy(home, "Insulated water bottle", "300 points");
        shows(home, "Status: Pending");
        tapThen(home, "Reward status", "Rewards Store order MHC-");

        AppDriver.tapMenu(home, "Rewards Store");
        AppDriver.waitForText(home, "Balance: ");
        assertEquals(before - 300, balance(home));
        tapThen(home, "Orders", "Spent: ");
        // The newest order row starts with today's three-letter month name in US English.
        assertTrue(rows(home, R.id.orders_listView).startsWith(LocalDate.now().format(DateTimeFormatter.ofPattern("MMM", Locale.US))));
    }

    @Test
    public void aPurchaseBeyondThePointsShowsTheServersMessage() throws Exception {
        // Two logins share the account: the first stops on the item page, the second buys it and
        // spends 1,200 points, so the first's later order must be refused by the server.
        FragmentActivity first = open("Rewards Store", "Fitness tracker band");
        tapThen(first, "Fitness tracker band", "Price: 1,200 points");

        FragmentActivity second = open("Rewards Store", "Fitness tracker band");
        buy(second, "Fitness tracker band", "1,200 points");

        tapThen(first, "Order", "Please confirm your order.");
        AppDriver.tap(first, "Place order");
        // Only the start of the message is checked, since the balance it names depends on earlier
        // purchases.
        AppDriver.waitForText(first, "This order costs 1,200 points but your balance is ");
    }

    @Test
    public void aRaffleCountsDownAndTakesEntriesFromTheStore() throws Exception {
        FragmentActivity home = open("Raffles", "Spa weekend getaway");
        // Each of the three raffle tabs has its own expected entry; the won raffle in History
        // leads to its prize.
        assertTrue(rows(home, R.id.raffles_listView).contains("Garden starter kit"));
        tapThen(home, "Upcoming", "Kayak adventure");
        tapThen(home, "History", "Movie night tickets");
        tapRow(home, R.id.raffles_listView, "Fitness tracker raffle");
        AppDriver.waitForText(home, "You won!");
        tapThen(home, "Reward status", "Fitness tracker band");

        AppDriver.tapMenu(home, "Raffles");
        AppDriver.waitForText(home, "Spa weekend getaway");
        tapRow(home, R.id.raffles_listView, "Spa weekend getaway");
        AppDriver.waitForText(home, "Entry deadline");
        // Saves the current entry count so the purchase below can be checked to add exactly one.
        int entries = Integer.parseInt(AppDriver.screen(home).replaceAll("(?s).*Your entries: (\\d+).*", "$1"));
        String seconds = ((TextView) home.findViewById(R.id.seconds_View)).getText().toString();
        // Moves the main looper's clock on by two seconds; the countdown's seconds text must
        // change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(seconds.equals(((TextView) home.findViewById(R.id.seconds_View)).getText().toString()));

        AppDriver.tapMenu(home, "Rewards Store");
        AppDriver.waitForText(home, "Spa weekend raffle entry");
        buy(home, "Spa weekend raffle entry", "50 points");
        AppDriver.tapMenu(home, "Raffles");
        AppDriver.waitForText(home, "Spa weekend getaway");
        tapRow(home, R.id.raffles_listView, "Spa weekend getaway");
        AppDriver.waitForText(home, "Your entries: " + (entries + 1));
    }

    @Test
    public void eachModuleShowsItsInfoAndFollowsItsLinks() throws Exception {
        FragmentActivity home = (FragmentActivity) AppDriver.loginToHome(ALEX, ALEX_PASSWORD);
        // Each row holds the menu entry, text that shows the module has loaded, and text expected
        // in its info page.
        String[][] modules = {{"Wellness Incentives", "earned out of", "health savings account"}, {"Points", "points to", "Points add up"},
                {"Earned Rewards", "From: ", "Every reward you earn"}, {"Rewards Store", "Balance: ", "Spend the points"},
                {"Raffles", "Spa weekend getaway", "Raffle entries come from"}};
        for (String[] module : modules) {
            AppDriver.tapMenu(home, module[0]);
            AppDriver.waitForText(home, module[1]);
            // Builds the fragment's options menu in a RoboMenu and selects the info item directly,
            // without going through an action bar.
            RoboMenu menu = new RoboMenu(home);
            screen(home).onCreateOptionsMenu(menu, home.getMenuInflater());
            MenuItem info = menu.findItem(R.id.action_infoContent);
            screen(home).onOptionsItemSelected(info);
            AppDriver.waitUntil(module[0] + " info", () -> {
                // The info dialog may not exist yet, so each step is null-checked before reading
                // what was last loaded with loadDataWithBaseURL.
                WebView page = AppDriver.latestDialog() == null ? null : webView(AppDriver.latestDialog().getWindow().getDecorView());
                return page != null && shadowOf(page).getLastLoadDataWithBaseURL() != null
                        && shadowOf(page).getLastLoadDataWithBaseURL().data.contains(module[2]);
            });
            // Closes the info dialog before the next module opens its own.
            AppDriver.latestDialog().dismiss();
        }

        AppDriver.tapMenu(home, "Points");
        AppDriver.waitForText(home, "Recommended for you");
        // The recommended tab leads to an activity that can be reported again.
        tapThen(home, "Recommended for you", "Did it again? Click here to report it.");
        shows(home, "Log a healthy meal");

        AppDriver.tapMenu(home, "Earned Rewards");
        AppDriver.waitForText(home, "From: ");
        // A reward earned from an order links back to that order and then to the item bought.
        tapRow(home, R.id.earnedRewards_listView, "From: Rewards Store order MHC-100041");
        AppDriver.waitForText(home, "Shipped to your home address.");
        tapThen(home, "Rewards Store order MHC-100041", "Order #: MHC-100041");
        tapThen(home, "Insulated water bottle", "Price: 300 points");
    }

    /**
     * Same depth-first search as field, but for the first WebView and without a visibility check.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
