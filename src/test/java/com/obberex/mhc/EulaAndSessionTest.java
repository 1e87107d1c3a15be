/*
 * Robolectric tests drive the app through AppDriver against a server started before each test, and
 * cover the EULA (accepting it and declining it) and a session the server has ended. Each test
 * logs in, waits with AppDriver.waitUntil for screen content that arrives asynchronously, acts on
 * views or dialogs, and then checks the next activity the app started through Robolectric's
 * shadow.
 */
package com.obberex.mhc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.widget.ListView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.obberex.mhcsdk.MhcUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EulaAndSessionTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test begins with AppDriver's server running.
        AppDriver.startServer();
    }

    /** Jordan has not accepted the EULA; the server gives Jordan a bottom bar. */
    @Test
    public void agreeingToTheEulaOpensTheMembersScreensWithTheBottomBar() throws Exception {
        Activity home = AppDriver.loginToHome("jordan.demo", "Welcome2!");
        assertTrue(MhcUser.getInstance().isEulaAccepted());
        BottomNavigationView bottomBar = home.findViewById(R.id.bottom_navigation);
        // The bottom bar's menu is checked only after the home tiles appear, so the home screen
        // has finished loading by the time its items are counted.
        AppDriver.waitUntil("the home tiles", () -> AppDriver.texts(home.findViewById(R.id.frame_container)).contains("Assessment"));
        Menu items = bottomBar.getMenu();
        // Five items, with Messages second (index 1), are what the server gives this member.
        assertEquals(5, items.size());
        assertEquals("Messages", items.getItem(1).getTitle().toString());
    }

    @Test
    public void disagreeingWithTheEulaReturnsToLogin() throws Exception {
        // Unlike loginToHome, submitLogin stops once the login is sent, which leaves the EULA
        // dialog for the test to answer.
        LoginActivity login = AppDriver.submitLogin("jordan.demo", "Welcome2!");
        AppDriver.waitUntil("the EULA", () -> AppDriver.latestDialog() != null
                && AppDriver.latestDialog().findViewById(R.id.eula_disagreeButton) != null);
        AppDriver.latestDialog().findViewById(R.id.eula_disagreeButton).performClick();
        // getNextStartedActivity returns the intent the login activity launched last, so declining
        // must start LoginActivity again.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void anEndedSessionShowsTheServersMessageThenReturnsToLogin() throws Exception {
        Activity home = AppDriver.loginToHome(AppDriver.ALEX, AppDriver.ALEX_PASSWORD);
        AppDriver.waitUntil("the home screen", () -> AppDriver.texts(home.findViewById(R.id.frame_container)).contains("Messages"));
        // Replacing the key on the shared MhcUser singleton makes the next request carry a session
        // the server treats as ended.
        MhcUser.getInstance().setSessionKey("ended");
        ListView menu = home.findViewById(R.id.list_slidermenu);
        // Clicks the slider menu entry at position 2 (id 2) with no view, which triggers a request
        // under the ended key.
        menu.performItemClick(null, 2, 2);
        AppDriver.waitUntil("the session message", () -> AppDriver.latestDialog() != null
                && AppDriver.texts(AppDriver.latestDialog().getWindow().getDecorView()).contains("session has expired"));
        // Only after the message's button is pressed does the app go back to the login screen.
        AppDriver.latestDialog().findViewById(R.id.infodialog_buttonView).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
