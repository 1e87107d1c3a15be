package com.obberex.sdkexample;

import android.view.View;

import com.obberex.mhc.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's SDK example command: starts the stand-in server, opens ExampleHostActivity under
 * Robolectric and prints the authentication result, the page it loaded and, after a tap on the page's
 * "Contact support" link, the events the SDK reported to the host.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    @Test
    public void run() throws Exception {
        AppDriver.startServer();
        ExampleHostActivity host = Robolectric.buildActivity(ExampleHostActivity.class).setup().get();
        System.out.println("== authenticate ==\n" + host.authStatus);
        View container = host.findViewById(host.containerId);
        // The wait also ends when the SDK reports an event, so an error event ends the wait even
        // if no page text appears.
        AppDriver.waitUntil("the SDK page", () -> AppDriver.texts(container).length() > 0 || !host.events.isEmpty());
        System.out.println("== page ==\n" + AppDriver.texts(container));
        // The tap happens only when the link is there, so the events are printed either way.
        if (AppDriver.find(container, "Contact support") != null) {
            AppDriver.tap(container, "Contact support");
        }
        System.out.println("== events ==\n" + String.join("\n", host.events));
    }
}
