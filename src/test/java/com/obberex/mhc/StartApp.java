package com.obberex.mhc;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts the stand-in server and the launcher under Robolectric and
 * prints the texts on screen; with -Dmhc.user and -Dmhc.password it logs in and prints the
 * member's home screen and menu.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Without -Dmhc.user only the login screen is printed. A failed login shows the app's latest
     * dialog when there is one, since it says more than the assertion message.
     */
    @Test
    public void start() throws Exception {
        AppDriver.startServer();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        System.out.println("== Login screen ==\n" + AppDriver.texts(login.getWindow().getDecorView()));
        String user = System.getProperty("mhc.user", "");
        if (user.isEmpty()) {
            return;
        }
        Activity home;
        try {
            home = AppDriver.loginToHome(user, System.getProperty("mhc.password", ""));
        } catch (AssertionError e) {
            System.out.println("== Login failed ==\n" + (AppDriver.latestDialog() == null ? e.getMessage()
                    : AppDriver.texts(AppDriver.latestDialog().getWindow().getDecorView())));
            return;
        }
        View screen = home.findViewById(R.id.frame_container);
        // The home screen fills frame_container after login returns, so it is printed only once it
        // holds some text.
        AppDriver.waitUntil("the home screen", () -> AppDriver.texts(screen).length() > 0);
        System.out.println("== Home screen ==\n" + AppDriver.texts(home.getWindow().getDecorView()));
        System.out.println("== Menu ==\n" + AppDriver.rows(home.findViewById(R.id.list_slidermenu)));
    }
}
