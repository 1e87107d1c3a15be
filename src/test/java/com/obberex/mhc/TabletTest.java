/*
 * Logs in on a landscape screen with a 720dp smallest width and checks that the member's screens
 * open as the two-pane MenuItemListActivity, with the menu list beside a detail container.
 * Robolectric only records the activity that the login starts, so the test takes that intent from
 * the login's shadow and builds the activity from it. It then waits for HomeMenuFragment in the
 * detail pane, clicks the menu's third row and waits for the message list there.
 */
package com.obberex.mhc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw720dp-w1280dp-h800dp-land")
public class TabletTest {

    @Test
    public void onATabletTheMenuAndTheScreenStandSideBySide() throws Exception {
        AppDriver.startServer();
        LoginActivity login = AppDriver.submitLogin(AppDriver.ALEX, AppDriver.ALEX_PASSWORD);
        AppDriver.waitUntil("the member's screens", () -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MenuItemListActivity.class.getName(), next.getComponent().getClassName());
        FragmentActivity tablet = Robolectric.buildActivity(MenuItemListActivity.class, next).setup().get();
        AppDriver.waitUntil("the home screen", () -> tablet.getSupportFragmentManager()
                .findFragmentById(R.id.menuitem_detail_container) instanceof HomeMenuFragment);

        ListView menu = tablet.findViewById(android.R.id.list);
        menu.performItemClick(null, 2, 2);
        AppDriver.waitUntil("the message list", () -> AppDriver.texts(tablet.findViewById(R.id.menuitem_detail_container))
                .contains("Welcome to your health program"));
        assertTrue(AppDriver.rows(menu).contains("Message Center"));
    }
}
