/*
 * Drives the login screen against the server that AppDriver starts, covering a refused password,
 * the extras a launch intent carries, and a normal login that reaches the member's home screen.
 * Each test works through AppDriver helpers that submit credentials and then poll with waitUntil,
 * so every assertion on screen text runs only after the app has rendered the server's answer.
 */
package com.obberex.mhc;

import static com.obberex.mhc.AppDriver.ALEX;
import static com.obberex.mhc.AppDriver.ALEX_PASSWORD;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every login in this class has a server to answer it.
        AppDriver.startServer();
    }

    @Test
    public void wrongPasswordShowsTheServersErrorAndStaysOnLogin() throws Exception {
        LoginActivity login = AppDriver.submitLogin(ALEX, "not-the-password");
        AppDriver.waitUntil("the error dialog", () -> AppDriver.latestDialog() != null
                && AppDriver.texts(AppDriver.latestDialog().getWindow().getDecorView()).contains("verify your username"));
        // No activity was started and the login activity is not finishing, so a refused login
        // keeps the member on this screen.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void theLaunchIntentPrefillsTheUsernameShowsInstructionsAndOpensItsLinkAfterLogin() throws Exception {
        // The same extras are passed again to loginToHome below, so the nav_link can be followed
        // once the login succeeds.
        Intent launch = new Intent().putExtra("username_key", ALEX)
                .putExtra("login_instr", "Password reset. Please Login.").putExtra("nav_link", "MessageCenter");
        // Copying the intent before setClassName points only this copy at LoginActivity and leaves
        // the launch intent unchanged for its later use.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(launch).setClassName("com.obberex.mhc", LoginActivity.class.getName())).setup().get();
        String screen = AppDriver.texts(login.findViewById(android.R.id.content));
        // Passing the collected text as the message shows what the screen held when the check
        // fails.
        assertTrue(screen, screen.contains(ALEX) && screen.contains("Password reset. Please Login."));

        FragmentActivity home = (FragmentActivity) AppDriver.loginToHome(ALEX, ALEX_PASSWORD, launch);
        AppDriver.waitUntil("the linked screen", () -> home.getSupportFragmentManager()
                .findFragmentById(R.id.frame_container) instanceof MessageCenterMenuFragment);
    }

    @Test
    public void loginReachesTheMembersHomeScreen() throws Exception {
        Activity home = AppDriver.loginToHome(ALEX, ALEX_PASSWORD);
        AppDriver.waitUntil("the home tiles", () -> AppDriver.texts(home.findViewById(R.id.frame_container)).contains("Messages"));
        ListView menu = home.findViewById(R.id.list_slidermenu);
        String menuTexts = AppDriver.rows(menu);
        assertTrue(menuTexts, menuTexts.contains("Alex Morgan") && menuTexts.contains("Message Center"));
    }
}
