/*
 * Test helper that drives the app through its real activities under Robolectric. startServer
 * starts one StandInServer for the JVM and publishes its URL in the mhc.server system property.
 * loginToHome then fills the login screen, agrees to the EULA if it shows, and builds the
 * navigation activity from the intent the login started. The screen, tap and find helpers walk the
 * visible view trees of the main frame and of showing dialogs and match whole trimmed texts.
 * waitUntil idles the main looper between polls until a condition holds or 20 seconds pass.
 */
package com.obberex.mhc;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.standin.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Drives the app from its launcher against one stand-in server, as a member would. */
public final class AppDriver {
    static final String ALEX = "alex.demo";
    static final String ALEX_PASSWORD = "Welcome1!";
    /**
     * Shared by all tests in the JVM; only the synchronized startServer creates it.
     */
    private static StandInServer server;

    private AppDriver() {
    }

    /** Starts the stand-in server once and points the app's setting at it. */
    public static synchronized void startServer() throws Exception {
        if (server == null) {
            server = StandInServer.start(0);
        }
        // Set on every call, even when the server already runs, so the property holds the server's
        // URL again if it was changed.
        System.setProperty("mhc.server", server.getUrl());
    }

    /** Runs the main looper until the condition holds; background tasks run on their own threads. */
    public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling runs posted main-thread work, such as results handed back from background
            // tasks, before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked after the condition, so a condition that holds on the last
            // poll still passes; fail throws and ends the loop.
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            // A short pause gives background threads time between polls.
            Thread.sleep(20);
        }
    }

    /** Opens the launcher, types the credentials and taps Log In. */
    public static LoginActivity submitLogin(String username, String password) {
        return submitLogin(username, password, new Intent());
    }

    public static LoginActivity submitLogin(String username, String password, Intent launch) {
        // The class name is set on the given intent, so any data or extras the caller put on it
        // reach LoginActivity; setup takes it through create, start and resume.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                launch.setClassName("com.obberex.mhc", LoginActivity.class.getName())).setup().get();
        ((EditText) login.findViewById(R.id.login_usernameView)).setText(username);
        ((EditText) login.findViewById(R.id.login_passwordView)).setText(password);
        login.findViewById(R.id.login_buttonView).performClick();
        return login;
    }

    /** Logs in and opens the member's screens the way the app starts them. */
    public static Activity loginToHome(String username, String password) throws Exception {
        return loginToHome(username, password, new Intent());
    }

    public static Activity loginToHome(String username, String password, Intent launch) throws Exception {
        startServer();
        LoginActivity login = submitLogin(username, password, launch);
        waitUntil("the member's screens", () -> {
            Dialog eula = latestDialog();
            // The EULA dialog may show on first login; agreeing inside the wait loop handles it
            // whenever it appears.
            if (eula != null && eula.findViewById(R.id.eula_agreeButton) != null) {
                eula.findViewById(R.id.eula_agreeButton).performClick();
            }
            // Done once the login has started the next activity; peek leaves that intent queued
            // for getNextStartedActivity below.
            return shadowOf(login).peekNextStartedActivity() != null;
        });
        Intent next = shadowOf(login).getNextStartedActivity();
        // Builds the navigation activity from that intent directly, since Robolectric only records
        // started activities and does not launch them.
        return Robolectric.buildActivity(PhoneNavigationActivity.class, next).setup().get();
    }

    /** Logs Alex in and opens the Wellness Hub page from the side menu. */
    public static FragmentActivity openWellnessHub() throws Exception {
        FragmentActivity home = (FragmentActivity) loginToHome(ALEX, ALEX_PASSWORD);
        tapMenu(home, "Wellness Hub");
        waitForText(home, "Your wellness hub");
        return home;
    }

    /** Taps the side-menu row with this name. */
    public static void tapMenu(Activity home, String name) {
        ListView menu = home.findViewById(R.id.list_slidermenu);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            StringBuilder row = new StringBuilder();
            // Each row is built fresh through the adapter and its visible texts joined, so a row
            // with one text equals its name after trimming.
            collect(menu.getAdapter().getView(i, null, menu), row);
            if (row.toString().trim().equals(name)) {
                // A null view is passed; the click reaches the list's listener with position and
                // id only.
                menu.performItemClick(null, i, i);
                return;
            }
        }
        fail("No menu row " + name + " in\n" + rows(menu));
    }

    /** The texts of the main screen and of the dialogs over it. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder(texts(activity.findViewById(R.id.frame_container)));
        // Texts of showing dialogs follow those of the main frame, in the order Robolectric
        // recorded the dialogs.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                collect(dialog.getWindow().getDecorView(), out);
            }
        }
        return out.toString();
    }

    public static void waitForText(Activity activity, String text) throws InterruptedException {
        waitUntil("\"" + text + "\" on screen", () -> screen(activity).contains(text));
    }

    /** Taps the visible view showing this text (or the nearest clickable view holding it), in a dialog first. */
    public static void tap(Activity activity, String text) {
        View view = null;
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Dialogs are searched newest first, as the latest is on top; the main frame is searched
        // only when no showing dialog holds the text.
        for (int i = dialogs.size() - 1; i >= 0 && view == null; i--) {
            if (dialogs.get(i).isShowing()) {
                view = find(dialogs.get(i).getWindow().getDecorView(), text);
            }
        }
        if (view == null) {
            view = find(activity.findViewById(R.id.frame_container), text);
        }
        if (view == null) {
            fail("Nothing shows \"" + text + "\" in\n" + screen(activity));
        }
        click(view);
    }

    /** Taps the view under root showing this text, or the nearest clickable view holding it. */
    public static void tap(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            fail("Nothing shows \"" + text + "\" in\n" + texts(root));
        }
        click(view);
    }

    private static void click(View view) {
        // Climbs to the nearest clickable ancestor, e.g. from a label to its clickable row; if
        // none is clickable, the topmost view reached is clicked anyway.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** Taps a link of the page a web view shows: its client decides where the link goes. */
    public static void tapLink(WebView webView, String link) {
        // Only the client's decision runs; nothing is loaded into the web view by this call.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(link);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return new HashMap<>();
            }
        });
    }

    /** The first visible text view under root whose text is this text, a clickable one first. */
    public static TextView find(View root, String text) {
        TextView clickable = find(root, text, true);
        // A clickable match anywhere in the tree wins over an earlier one that is not clickable.
        return clickable != null ? clickable : find(root, text, false);
    }

    private static TextView find(View root, String text, boolean clickable) {
        // An invisible or gone view hides its whole subtree.
        if (root == null || root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Matches the whole trimmed text, never part of it; the search is depth first, in child
        // order.
        if (root instanceof TextView && text.equals(String.valueOf(((TextView) root).getText()).trim())
                && (root.isClickable() || !clickable)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text, clickable);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog counts; if it is no longer showing the result is null even when
        // an older dialog still shows.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The texts of the visible text views under root, one a line. */
    public static String texts(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    /** The texts of every row of a list, one a line. */
    public static String rows(ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            collect(list.getAdapter().getView(i, null, list), out);
        }
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            // A web view contributes HTML loaded as data, with tags turned into spaces and runs of
            // whitespace collapsed, or else the last URL it loaded.
            ShadowWebView.LoadDataWithBaseURL html = shadowOf((WebView) view).getLastLoadDataWithBaseURL();
            String shown = html != null ? html.data.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim()
                    : shadowOf((WebView) view).getLastLoadedUrl();
            if (shown != null && !shown.isEmpty()) {
                out.append(shown).append('\n');
            }
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.append(text).append('\n');
            } else if (view instanceof EditText && ((EditText) view).getHint() != null) {
                out.append('[').append(((EditText) view).getHint()).append("]\n");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
