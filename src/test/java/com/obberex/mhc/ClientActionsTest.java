/*
 * A Robolectric test that taps the items on the "Share and rate" hub page and checks what each
 * action from the server's answer does on the device. Copying puts the member code on the
 * clipboard, "Rate the app" opens the store page, "Rate it here" starts no activity, and "Connect
 * my tracker" opens the tracker's sign-in page.
 */
package com.obberex.mhc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Actions the server sends with an answer (extraData.clientActions) run on the device. */
@RunWith(RobolectricTestRunner.class)
public class ClientActionsTest {

    @Test
    public void theServersClientActionsRun() throws Exception {
        FragmentActivity home = AppDriver.openWellnessHub();
        AppDriver.tap(home, "Share and rate");
        AppDriver.waitForText(home, "Copy my member code");

        AppDriver.tap(home, "Copy my member code");
        ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip is set asynchronously, so the test waits for it before reading its first item.
        AppDriver.waitUntil("the member code on the clipboard", () -> clipboard.getPrimaryClip() != null);
        assertEquals("MHC-4412-AM", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        AppDriver.tap(home, "Rate the app");
        AppDriver.waitUntil("the store page", () -> shadowOf(home).peekNextStartedActivity() != null);
        // getNextStartedActivity also consumes this intent, so the later null check sees only what
        // "Rate it here" starts.
        assertEquals("market://details?id=com.obberex.mhc", shadowOf(home).getNextStartedActivity().getDataString());

        AppDriver.tap(home, "Rate it here");
        // One second of the main looper's clock runs anything the tap posted, so an activity it
        // starts would show up before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(home).getNextStartedActivity());

        AppDriver.tap(home, "Connect my tracker");
        AppDriver.waitUntil("the tracker's sign-in page", () -> shadowOf(home).peekNextStartedActivity() != null);
        Intent signIn = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, signIn.getAction());
        // The URL is the failure message, so a mismatch shows the URL that was opened.
        assertTrue(signIn.getDataString(), signIn.getDataString().endsWith("/content/authorize/?appID=stepcounter"));
    }
}
