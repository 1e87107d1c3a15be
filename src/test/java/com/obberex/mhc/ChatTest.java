/*
 * A Robolectric test of the Wellness Hub coach chat. It sends QUESTION, waits for ANSWER and the
 * attached PDF link, likes the answer, and checks that the like is still there after leaving the
 * chat and coming back. The like state is read as the colour of the like icon's pixel at (0, 0)
 * and compared with LIKED and NOT_LIKED. likeIcon finds the icon by climbing from the answer's
 * text view up to its RecyclerView row.
 */
package com.obberex.mhc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private static final String QUESTION = "How can I sleep better?", ANSWER = "Aim for seven to nine hours of sleep.";
    /** the one pixel of the like icon, selected and not (chat.json) */
    private static final int LIKED = 0xFF1C5D99, NOT_LIKED = 0xFF9AA5B1;

    @Test
    public void theCoachAnswersAndALikeIsKept() throws Exception {
        FragmentActivity home = AppDriver.openWellnessHub();
        AppDriver.tap(home, "Ask a coach");
        AppDriver.waitForText(home, "Hi, I am Sam, your health coach.");
        ((EditText) home.findViewById(R.id.chatInput)).setText(QUESTION);
        // The send button must be enabled once the input holds text.
        assertTrue(home.findViewById(R.id.btnSend).isEnabled());
        home.findViewById(R.id.btnSend).performClick();
        AppDriver.waitForText(home, ANSWER);
        assertTrue(AppDriver.screen(home).contains(QUESTION));
        AppDriver.tap(home, "Sleep tips.pdf");
        Intent file = shadowOf(home).getNextStartedActivity();
        assertEquals("application/pdf", file.getType());
        // Tapping the attachment must start an activity with the PDF type and data ending in
        // /content/sleep-tips.pdf.
        assertTrue(file.getDataString().endsWith("/content/sleep-tips.pdf"));

        assertEquals(NOT_LIKED, likeColor(home));
        likeIcon(home).performClick();
        AppDriver.waitUntil("the answer liked", () -> likeColor(home) == LIKED);

        // Going back to the hub and opening the chat again reloads it, so the question, answer and
        // like must all come back.
        AppDriver.tapMenu(home, "Wellness Hub");
        AppDriver.waitForText(home, "Your wellness hub");
        AppDriver.tap(home, "Ask a coach");
        AppDriver.waitForText(home, ANSWER);
        assertTrue(AppDriver.screen(home).contains(QUESTION));
        assertEquals(LIKED, likeColor(home));
    }

    /** The like icon of the coach's answer, once its texts have been revealed one by one. */
    private static ImageView likeIcon(FragmentActivity home) {
        // Advancing the main looper's clock by one second lets the delayed reveal finish before
        // the answer text is searched for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View row = AppDriver.find(home.findViewById(R.id.frame_container), ANSWER);
        // Climbs from the answer's text view to the direct child of the RecyclerView, the whole
        // message row, where the "like" tag is looked up.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        return row.findViewWithTag("like");
    }

    private static int likeColor(FragmentActivity home) {
        // The icon's drawable is cast to BitmapDrawable to read its top-left pixel.
        return ((BitmapDrawable) likeIcon(home).getDrawable()).getBitmap().getPixel(0, 0);
    }
}
