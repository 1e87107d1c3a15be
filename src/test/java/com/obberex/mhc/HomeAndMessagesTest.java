/*
 * Robolectric tests of the message center and two extras on the home screen: the unread count on
 * its message tile and an activity popup card. unreadOnHome reads MessageCountView's private count
 * field by reflection, treating "" as 0, and the first test checks that opening and then deleting
 * a message leaves that count one lower. The second test checks the card's phone and navigate
 * actions and that the card is not shown again after the member returns home.
 */
package com.obberex.mhc;

import static com.obberex.mhc.AppDriver.ALEX;
import static com.obberex.mhc.AppDriver.ALEX_PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.obberex.mhc.data.MhcAppUser;
import com.obberex.mhc.data.UserMessage;
import com.obberex.mhc.widgets.MessageCountView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;

/** The message center and the home screen's extras: its unread count and the activity card. */
@RunWith(RobolectricTestRunner.class)
public class HomeAndMessagesTest {

    private static Fragment shown(Activity activity) {
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** The unread count the home screen's message tile draws ("" for none). */
    private static int unreadOnHome(Activity home) throws Exception {
        // Waits for the home fragment and its Messages tile, so the count has been drawn.
        AppDriver.waitUntil("the home screen", () -> shown(home) instanceof HomeMenuFragment
                && AppDriver.texts(home.findViewById(R.id.frame_container)).contains("Messages"));
        // The field is read by reflection; renaming it or changing it from a String breaks this
        // helper.
        Field count = MessageCountView.class.getDeclaredField("count");
        count.setAccessible(true);
        String text = (String) count.get(home.findViewById(R.id.messageCount));
        // "" means no unread messages; otherwise the text is the number, so "3" gives 3.
        return text.isEmpty() ? 0 : Integer.parseInt(text);
    }

    private static PopupWindow latestPopup() {
        // The most recent popup window shown anywhere in the application.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void aMessageOpensWithItsBodyIsDeletedAndTheUnreadCountDrops() throws Exception {
        Activity home = AppDriver.loginToHome(ALEX, ALEX_PASSWORD);
        int unread = unreadOnHome(home);
        assertTrue(AppDriver.rows(home.findViewById(R.id.home_messageList)).contains("New incentive available"));
        AppDriver.tapMenu(home, "Message Center");
        AppDriver.waitForText(home, "New incentive available");
        ListView list = home.findViewById(R.id.messageCenter_listView);
        int row = 0;
        while (!((UserMessage) list.getAdapter().getItem(row)).getSubject().equals("New incentive available")) row++;
        list.performItemClick(null, row, row);
        AppDriver.waitForText(home, "A new wellness incentive is waiting for you.");
        // Opening the unread message lowers the shared MhcAppUser count by exactly one.
        AppDriver.waitUntil("the unread count", () -> MhcAppUser.getInstance().getUnreadMessageCount() == unread - 1);

        home.onBackPressed();
        AppDriver.waitForText(home, "New incentive available");
        // The search covers the whole window, not only frame_container, so Edit is found outside
        // the content.
        AppDriver.tap(home.getWindow().getDecorView(), "Edit");
        AppDriver.waitUntil("the edit list", () -> shown(home) instanceof MessageCenterEditFragment);
        // a message picked, the list redrawn and the message tapped again is no longer picked
        AppDriver.tap(home, "Welcome to your health program");
        ListView edit = home.findViewById(R.id.frame_container).findViewById(R.id.messageCenter_listView);
        ((BaseAdapter) edit.getAdapter()).notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        AppDriver.tap(home, "Welcome to your health program");
        AppDriver.tap(home, "New incentive available");
        AppDriver.tap(home.getWindow().getDecorView(), "Delete");
        AppDriver.tap(home, "Accept");
        AppDriver.waitUntil("the message list", () -> shown(home) instanceof MessageCenterMenuFragment
                && AppDriver.screen(home).contains("Welcome to your health program"));
        // The deleted message is gone from the list after it reloads.
        assertFalse(AppDriver.rows(home.findViewById(R.id.messageCenter_listView)).contains("New incentive available"));

        AppDriver.tapMenu(home, "Home");
        // The home tile shows the same one-lower count.
        assertEquals(unread - 1, unreadOnHome(home));
        assertFalse(AppDriver.rows(home.findViewById(R.id.home_messageList)).contains("New incentive available"));
    }

    @Test
    public void theActivityCardShowsOnceAndItsButtonOpensItsLink() throws Exception {
        Activity home = AppDriver.loginToHome(ALEX, ALEX_PASSWORD);
        // The card pops up on its own after login.
        AppDriver.waitUntil("the activity card", () -> latestPopup() != null && latestPopup().isShowing());
        PopupWindow card = latestPopup();
        String texts = AppDriver.texts(card.getContentView());
        // The card's texts are joined with line breaks, so the points figure and its label read as
        // "25\npoints\n".
        assertTrue(texts, texts.contains("You walked 52,000 steps this week.") && texts.contains("25\npoints\n"));
        assertNotNull(card.getContentView().findViewById(R.id.popupcard_bgImageLayout).getBackground());
        AppDriver.tap(card.getContentView(), "1-800-555-0134");
        Intent dial = shadowOf(home).getNextStartedActivity();
        // The dial intent's number has its dashes removed.
        assertEquals(Intent.ACTION_DIAL + " tel:18005550134", dial.getAction() + " " + dial.getData());
        AppDriver.tap(card.getContentView(), "Navigate");
        // Navigate closes the card before starting the link.
        assertFalse(card.isShowing());
        Intent link = shadowOf(home).getNextStartedActivity();
        assertEquals("com.obberex://MyActivityTracker", link.getDataString());
        // Builds a second activity from the link's intent to show that the deep link opens the
        // activity tracker.
        Activity opened = Robolectric.buildActivity(PhoneNavigationActivity.class, link).setup().get();
        AppDriver.waitUntil("the activity tracker", () -> shown(opened) instanceof ActivityTrackerTabbedFragment);

        AppDriver.tapMenu(home, "Message Center");
        AppDriver.tapMenu(home, "Home");
        unreadOnHome(home);
        // Returning home shows no new card: the latest popup is still the same dismissed card.
        assertSame(card, latestPopup());
        assertFalse(card.isShowing());
    }
}
