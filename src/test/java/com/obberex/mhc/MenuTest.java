/*
 * Checks the slide-out menu of PhoneNavigationActivity after a real login. Clicking an entry swaps
 * the fragment in frame_container. The home screen's info action opens a dialog whose WebView
 * loads the server's info HTML. The Log Out entry starts LoginActivity and clears the session key.
 * findWebView searches a dialog's view tree for the WebView that the info check reads.
 */
package com.obberex.mhc;

import static com.obberex.mhc.AppDriver.ALEX;
import static com.obberex.mhc.AppDriver.ALEX_PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.obberex.mhcsdk.MhcUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Test
    public void tappingAMenuEntryOpensItsScreen() throws Exception {
        Activity home = AppDriver.loginToHome(ALEX, ALEX_PASSWORD);
        // Waiting for HomeMenuFragment first means the click lands on a menu that is ready, and
        // the later instanceof check sees a fragment that was replaced.
        AppDriver.waitUntil("the home screen", () -> ((PhoneNavigationActivity) home).getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof HomeMenuFragment);
        ListView menu = home.findViewById(R.id.list_slidermenu);
        // Position 2 and id 2 name the third row; a null view is passed because only the position
        // is used to choose the entry.
        menu.performItemClick(null, 2, 2);
        AppDriver.waitUntil("the message list", () -> AppDriver.texts(home.findViewById(R.id.frame_container))
                .contains("Welcome to your health program"));
        assertTrue(((PhoneNavigationActivity) home).getSupportFragmentManager()
                .findFragmentById(R.id.frame_container) instanceof MessageCenterMenuFragment);
    }

    @Test
    public void theInfoButtonShowsTheServersInfoContent() throws Exception {
        FragmentActivity home = (FragmentActivity) AppDriver.loginToHome(ALEX, ALEX_PASSWORD);
        AppDriver.waitUntil("the home screen", () -> AppDriver.texts(home.findViewById(R.id.frame_container)).contains("Messages"));
        Fragment screen = home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        // RoboMenu lets the test call the fragment's onCreateOptionsMenu directly and then read
        // the item it inflated.
        RoboMenu menu = new RoboMenu(home);
        screen.onCreateOptionsMenu(menu, home.getMenuInflater());
        MenuItem info = menu.findItem(R.id.action_infoContent);
        assertTrue(info.isVisible());
        // The dialog loads its content asynchronously, so the check that follows polls instead of
        // asserting at once.
        screen.onOptionsItemSelected(info);
        AppDriver.waitUntil("the info content", () -> {
            // latestDialog is checked for null before its window is read; the search then looks
            // for the WebView inside the dialog's decor view.
            WebView webView = AppDriver.latestDialog() == null ? null : findWebView(AppDriver.latestDialog().getWindow().getDecorView());
            // The shadow records the last loadDataWithBaseURL call, and its data field holds the
            // HTML that was loaded.
            return webView != null && shadowOf(webView).getLastLoadDataWithBaseURL() != null
                    && shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("personal health program");
        });
    }

    @Test
    public void logOutFromTheMenuEndsTheSessionAndReturnsToLogin() throws Exception {
        Activity home = AppDriver.loginToHome(ALEX, ALEX_PASSWORD);
        ListView menu = home.findViewById(R.id.list_slidermenu);
        // Log Out is taken as the second-to-last adapter position: with 8 rows that gives position
        // 6.
        int logOut = menu.getAdapter().getCount() - 2;
        assertTrue(AppDriver.rows(menu).endsWith("Log Out\n"));
        menu.performItemClick(null, logOut, logOut);
        // peekNextStartedActivity does not consume the intent, so getNextStartedActivity on the
        // next line still returns it.
        AppDriver.waitUntil("the login screen", () -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // After log out, the singleton's session key is the empty string.
        assertEquals("", MhcUser.getInstance().getSessionKey());
    }

    /**
     * Searches depth first in child order and returns the first WebView it finds, or null when the
     * tree holds none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
