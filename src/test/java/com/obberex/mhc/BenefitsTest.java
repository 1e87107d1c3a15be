/*
 * Robolectric tests that log in as ALEX and drive the benefits screens through AppDriver, matching
 * the screen text against fixed expected strings. For downloads, the saved bytes are compared with
 * the same file fetched straight from the server, whose base URL comes from the mhc.server system
 * property. Each test starts from its own login. saveTo answers the ACTION_CREATE_DOCUMENT request
 * that a screen starts, supplies a temp file, and waits for both the write and the task's posted
 * result. submit and closeMessage drive the link-account form, one pressing the fragment's submit
 * action and the other closing each message dialog that shows the given text.
 */
package com.obberex.mhc;

import static com.obberex.mhc.AppDriver.ALEX;
import static com.obberex.mhc.AppDriver.ALEX_PASSWORD;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

/** Plan documents, ID cards, HSA and deductibles, linked accounts, the help center and resources, from Alex's menu. */
@RunWith(RobolectricTestRunner.class)
public class BenefitsTest {

    @Test
    public void aSavedPlanDocumentHoldsTheServersFile() throws Exception {
        Activity home = AppDriver.loginToHome(ALEX, ALEX_PASSWORD);
        AppDriver.tapMenu(home, "Plan Summary");
        AppDriver.waitForText(home, "Dental Plan Summary");
        // Both document titles must be adjacent and in this order, separated by a newline, in the
        // screen text.
        assertTrue(AppDriver.screen(home).contains("Summary of Benefits and Coverage\nMedical Plan Handbook"));

        AppDriver.tap(home, "Medical Plan Handbook");
        // Tapping the row must start a create-document request whose title is the document name;
        // saveTo asserts that title.
        File saved = saveTo(home, "Medical Plan Handbook");
        // The expected bytes are fetched from /benefits/doc/ on the same server, so the check does
        // not depend on what the handbook contains.
        assertArrayEquals(serverFile("doc/blueriver-handbook.pdf"), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void theIdCardsShowAndACardSavesAsPdf() throws Exception {
        FragmentActivity home = (FragmentActivity) AppDriver.loginToHome(ALEX, ALEX_PASSWORD);
        AppDriver.tapMenu(home, "ID Cards");
        AppDriver.waitForText(home, "Vision - ClearSight Vision");
        assertTrue(AppDriver.screen(home).contains("Alex Morgan\nMedical - BlueRiver Health\nMember ID\nBRH-2048-7731\nGroup\n88120"));
        assertTrue(AppDriver.screen(home).contains("Sam Morgan\nMedical - BlueRiver Health\nMember ID\nBRH-2048-7732"));

        AppDriver.tap(home, "Dental - Summit Dental");
        AppDriver.waitForText(home, "Summit Dental Plus");
        assertTrue(AppDriver.screen(home).contains("Alex Morgan\nMember ID\nLink Account\nGroup\nD-3310\nCleanings\n100%"));
        // Back returns from the dental card to the card list; the wait below makes sure the list
        // is shown again before the medical card is tapped.
        home.onBackPressed();

        AppDriver.waitForText(home, "Medical - BlueRiver Health");
        AppDriver.tap(home, "Medical - BlueRiver Health");
        // The download is only triggered once the fragment in frame_container is the card detail
        // and both card faces have drawables.
        AppDriver.waitUntil("the card's two faces", () -> {
            Fragment card = home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
            return card instanceof BenefitsIDCardDetailFragment && card.getView().<ImageView>findViewById(R.id.cardFrontFace_View).getDrawable() != null
                    && card.getView().<ImageView>findViewById(R.id.cardBackFace_View).getDrawable() != null;
        });
        Fragment card = home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        // The action bar is not tapped; a RoboMenu is filled by the fragment's own
        // onCreateOptionsMenu and its download item is passed to onOptionsItemSelected.
        RoboMenu menu = new RoboMenu(home);
        card.onCreateOptionsMenu(menu, home.getMenuInflater());
        card.onOptionsItemSelected(menu.findItem(R.id.action_download));
        // The expected file name is built from the plan type, "IDCard" and the member's name
        // without a space.
        File saved = saveTo(home, "Medical_IDCard_AlexMorgan.pdf");
        assertArrayEquals(serverFile("card/7001-501.pdf"), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void theHsaBalanceAndTheDeductiblesInAndOutOfNetworkShow() throws Exception {
        Activity home = AppDriver.loginToHome(ALEX, ALEX_PASSWORD);
        AppDriver.tapMenu(home, "HSA and Deductibles");
        AppDriver.waitForText(home, "See details");
        assertTrue(AppDriver.screen(home).contains("HealthSave HSA\n$2,431.18\nBalance as of 2024-05-01\nBalance for Alex\nIn Network\n"));
        assertTrue(AppDriver.screen(home).contains("/benefits/chart/alex.demo-101-inNetwork/"));

        AppDriver.tap(home, "See details");
        AppDriver.waitForText(home, "Out of Network");
        // Worked numbers: Alex has spent $650.00 of the $1,500 member maximum, leaving $850.00;
        // Sam has spent $200.00, leaving $1,300.00.
        assertTrue(AppDriver.screen(home).contains("(Max: $1,500 Member/$3,000 Family)\nSpent\nRemaining\nAlex Morgan\n$650.00\n$850.00\nSam Morgan\n$200.00\n$1,300.00"));
        AppDriver.tap(home, "Out of Network");
        AppDriver.waitForText(home, "(Max: $3,000 Member/$6,000 Family)");
        assertTrue(AppDriver.screen(home).contains(" you pay 40%"));
        // Out of network, Sam's spent and remaining amounts both show as "Unavailable".
        assertTrue(AppDriver.screen(home).contains("Sam Morgan\nUnavailable\nUnavailable\nMembers"));
    }

    /**
     * The qualifiers give a 1280dp-wide landscape screen, on which the menu list and the detail
     * container sit side by side.
     */
    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h800dp-land")
    public void onATabletTheDeductiblesShowBesideTheMenu() throws Exception {
        AppDriver.startServer();
        // loginToHome is not used here; the intent the login activity starts is built into a
        // MenuItemListActivity with Robolectric and set up directly.
        LoginActivity login = AppDriver.submitLogin(ALEX, ALEX_PASSWORD);
        AppDriver.waitUntil("the member's screens", () -> shadowOf(login).peekNextStartedActivity() != null);
        FragmentActivity tablet = Robolectric.buildActivity(MenuItemListActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        ListView menu = tablet.findViewById(android.R.id.list);
        // Each adapter row is rendered and its text compared exactly with "HSA and Deductibles\n".
        // If no row matches, nothing is clicked and the wait on the detail container is what
        // fails.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (AppDriver.texts(menu.getAdapter().getView(i, null, menu)).equals("HSA and Deductibles\n")) menu.performItemClick(null, i, i);
        }
        // Texts are read only from the detail container, so the menu list's text does not mix into
        // the matches.
        View screen = tablet.findViewById(R.id.menuitem_detail_container);
        AppDriver.waitUntil("the deductibles", () -> AppDriver.texts(screen).contains("Out of Network"));
        assertTrue(AppDriver.texts(screen).contains("$2,431.18\nBalance as of 2024-05-01\nBalance for Alex\n"));
        assertTrue(AppDriver.texts(screen).contains("(Max: $1,500 Member/$3,000 Family)\nSpent\nRemaining\nAlex Morgan\n$650.00"));
        AppDriver.tap(screen, "Out of Network");
        // There is no wait after the tab tap: the out-of-network figures ($3,000 member maximum,
        // Alex at $120.00) must already be on screen.
        assertTrue(AppDriver.texts(screen).contains("(Max: $3,000 Member/$6,000 Family)\nSpent\nRemaining\nAlex Morgan\n$120.00"));
    }

    @Test
    public void linkingAnAccountWithWhatItAsksForAddsItAndRemovingItTakesItAway() throws Exception {
        FragmentActivity home = (FragmentActivity) AppDriver.loginToHome(ALEX, ALEX_PASSWORD);
        AppDriver.tapMenu(home, "HSA and Carrier Accounts");
        AppDriver.waitForText(home, "Link Account");
        // startsWith pins the order: the linked accounts first, then the Link Account entry.
        assertTrue(AppDriver.screen(home).startsWith("BlueRiver Health\nClearSight Vision\nHealthSave HSA\nLink Account\n"));

        AppDriver.tap(home, "Link Account");
        AppDriver.waitForText(home, "Account linking terms.");
        // Only the accounts that are not yet linked are offered here.
        assertTrue(AppDriver.screen(home).startsWith("Select the account to link\nSummit Dental\nLakeshore HSA Bank\n"));
        AppDriver.tap(home, "Summit Dental");
        // The terms view is clicked and only a username is set, so the first submit is expected to
        // ask for both username and password.
        home.findViewById(R.id.settings_hsaTermsView).performClick();
        ((EditText) home.findViewById(R.id.settings_usernameView)).setText("alexm");
        submit(home);
        closeMessage(home, "Please enter your username and password.");

        ((EditText) home.findViewById(R.id.settings_hsaAccountPasswordView)).setText("Smile24");
        // "Smile24" is expected to be refused by the carrier; "Smile42" is then accepted and the
        // form asks for a ZIP code.
        submit(home);
        closeMessage(home, "Summit Dental did not accept this username and password.");
        ((EditText) home.findViewById(R.id.settings_hsaAccountPasswordView)).setText("Smile42");
        submit(home);
        AppDriver.waitForText(home, "Enter the ZIP code on your Summit Dental account.");
        home.onBackPressed();   // the link screen loads its accounts again, each once
        AppDriver.waitForText(home, "Select the account to link\nSummit Dental\nLakeshore HSA Bank\nEnter your username");
        AppDriver.tap(home, "Summit Dental");
        // No username or password is set again before this submit, yet the ZIP prompt is expected,
        // so the form must keep what was entered.
        submit(home);
        AppDriver.waitForText(home, "Enter the ZIP code on your Summit Dental account.");
        ((EditText) home.findViewById(R.id.settings_hsaAdditionalInfoView)).setText("60614");
        submit(home);
        closeMessage(home, "Your account has been linked.");
        AppDriver.waitForText(home, "Summit Dental");
        // The new account appears second, between BlueRiver Health and ClearSight Vision.
        assertTrue(AppDriver.screen(home).startsWith("BlueRiver Health\nSummit Dental\nClearSight Vision\nHealthSave HSA\nLink Account\n"));

        AppDriver.tap(home, "Summit Dental");
        AppDriver.waitForText(home, "Remove Account");
        AppDriver.tap(home, "Remove Account");
        // "Remove Account" opens a confirmation, and "Remove" confirms it.
        AppDriver.tap(home, "Remove");
        closeMessage(home, "The account has been removed.");
        // A wait rather than an assertion, because the list is only refreshed after the message
        // has been closed.
        AppDriver.waitUntil("the list without Summit Dental", () -> AppDriver.screen(home).startsWith("BlueRiver Health\nClearSight Vision\n"));
    }

    @Test
    public void theHelpCenterLinksToTheClientsResources() throws Exception {
        FragmentActivity home = (FragmentActivity) AppDriver.loginToHome(ALEX, ALEX_PASSWORD);
        AppDriver.tapMenu(home, "Help Center");
        AppDriver.waitForText(home, "/benefits/help\n");
        // The help page HTML is fetched directly from the server so its contact text and resource
        // link can be checked.
        String page = new String(serverFile("help"));
        // The page is the failure message, so a failing run prints the whole HTML.
        assertTrue(page, page.contains("Call Member Services") && page.contains("<a href=\"com.obberex://resources/resource-1\">Using Your Benefits</a>"));

        AppDriver.tapLink((WebView) home.findViewById(R.id.app_webView), "com.obberex://resources/resource-1");
        AppDriver.waitForText(home, "Your medical, dental and vision plans cover preventive care");
        AppDriver.tapLink((WebView) home.findViewById(R.id.app_webView), "com.obberex://resources/resource-2");
        AppDriver.waitForText(home, "Your deductible is what you pay for covered care");
    }


    /** Waits for the message dialog and taps its button. */
    private static void closeMessage(Activity activity, String message) throws Exception {
        AppDriver.waitForText(activity, message);
        // Every dialog Robolectric has recorded is checked. isShowing skips dismissed ones, and
        // each showing dialog containing the message gets its button clicked.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && AppDriver.texts(dialog.getWindow().getDecorView()).contains(message)) {
                dialog.findViewById(R.id.infodialog_buttonView).performClick();
            }
        }
    }

    /** Taps the screen's Submit button in the action bar. */
    private static void submit(FragmentActivity activity) {
        // The fragment in frame_container is asked to build its options menu into a fresh
        // RoboMenu. The submit item's action view is clicked rather than the item itself.
        Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        RoboMenu menu = new RoboMenu(activity);
        screen.onCreateOptionsMenu(menu, activity.getMenuInflater());
        menu.findItem(R.id.action_submit).getActionView().performClick();
    }

    /** Answers the save dialog that the screen opened with a new file, and waits until the file is written. */
    private static File saveTo(Activity activity, String title) throws Exception {
        // The screen starts the save request asynchronously, so the test waits for it to appear
        // before taking it.
        AppDriver.waitUntil("the save dialog", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
        assertEquals(title, request.intent.getStringExtra(Intent.EXTRA_TITLE));
        // A temp file is removed when the JVM exits. Its URI is returned as the picker's RESULT_OK
        // data, so the app writes into it.
        File file = File.createTempFile("saved", ".pdf");
        file.deleteOnExit();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The wait ends once the file ends with the PDF end marker "%%EOF\n". read returns an
        // empty array on error, so a file that is not readable yet just keeps the wait going.
        AppDriver.waitUntil("the saved file", () -> file.length() > 0 && new String(read(file)).endsWith("%%EOF\n"));
        // the save task runs on AsyncTask's serial executor: once a later task has run, its result is posted
        CountDownLatch saved = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(saved::countDown);
        saved.await();
        // Idling the main looper runs the result the save task posted, so any error message is on
        // screen before the check below.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppDriver.screen(activity).contains("The document could not be downloaded."));
        return file;
    }

    /**
     * Returns an empty array instead of throwing, so the polling condition above sees false rather
     * than failing.
     */
    private static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            return new byte[0];
        }
    }

    private static byte[] serverFile(String name) throws Exception {
        // The URL is the mhc.server property followed by "/benefits/" and the name.
        // try-with-resources closes the stream after readAllBytes.
        try (InputStream in = new URL(System.getProperty("mhc.server") + "/benefits/" + name).openStream()) {
            return in.readAllBytes();
        }
    }
}
