/*
 * Runs the SDK's entry points through the example host activity against the server that
 * AppDriver.startServer starts. The first test follows a successful authentication through a
 * named-link page, a support callback, a PDF link and an in-page link, then deauthenticates and
 * checks that loadPage reports an authentication error to the host. The second test shows that a
 * wrong signature leaves the SDK unauthenticated. MHCSDK is set up through static calls, so what
 * one test sets carries over to the next unless it is reset.
 */
package com.obberex.mhcsdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.obberex.mhc.AppDriver;
import com.obberex.sdkexample.ExampleHostActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** The SDK's entry points, run by the example host against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SdkTest {

    /**
     * Clears the host's API key and points the SDK back at the app's own frame container, so tests
     * that run later in the same process don't inherit the host's settings.
     */
    @After
    public void giveTheSdkBackToTheApp() {
        MHCSDK.setApiKey("");
        MHCSDK.setContainerId(com.obberex.mhc.R.id.frame_container);
    }

    @Test
    public void aHostAuthenticatesLoadsAPageFollowsItsLinksAndDeauthenticates() throws Exception {
        AppDriver.startServer();
        ExampleHostActivity host = Robolectric.buildActivity(ExampleHostActivity.class).setup().get();
        assertEquals(MHCSDK.AUTH_SUCCEEDED, host.authStatus);
        View container = host.findViewById(host.containerId);
        AppDriver.waitUntil("the page of the named link", () -> AppDriver.texts(container).contains("Welcome, Alex"));

        AppDriver.tap(container, "Contact support");
        assertEquals("contactSupport: member home", host.events.get(host.events.size() - 1));

        AppDriver.tap(container, "Benefits guide");
        // The PDF link starts an intent for an outside viewer, which Robolectric records rather
        // than launches.
        Intent pdf = shadowOf(host).getNextStartedActivity();
        assertEquals("application/pdf", pdf.getType());

        AppDriver.tap(container, "Interests");
        AppDriver.waitUntil("the linked page", () -> AppDriver.texts(container).contains("Pick the topics you care about"));

        assertEquals(MHCSDK.DEAUTH_SUCCEEDED, MHCSDK.deauthenticate());
        MHCSDK.loadPage(host, host.containerId, "com.obberex://namedlink/sdk-home", null, host);
        assertEquals(MHCSDK.EVENT_AUTH_ERR + ": user authentication required", host.events.get(host.events.size() - 1));
    }

    @Test
    public void aWrongSignatureFailsAndLoadPageAsksForAuthentication() throws Exception {
        AppDriver.startServer();
        ExampleHostActivity host = Robolectric.buildActivity(ExampleHostActivity.class).setup().get();
        // The host already authenticated during its setup, so deauthenticating first leaves only
        // the wrong signature to decide the status.
        MHCSDK.deauthenticate();
        HashMap<String, Object> options = new HashMap<>();
        options.put("hostname", System.getProperty("mhc.server"));
        String status = MHCSDK.authenticate(host, ExampleHostActivity.API_KEY, ExampleHostActivity.CLIENT_IDENTIFIER,
                "proxy-alex", "0000", String.valueOf(System.currentTimeMillis() / 1000), options, host);
        assertEquals(MHCSDK.AUTH_FAILED, status);
        host.events.clear();
        MHCSDK.loadPage(host, host.containerId, "com.obberex://namedlink/sdk-home", null, host);
        assertEquals(MHCSDK.EVENT_AUTH_ERR + ": user authentication required", host.events.get(0));
    }
}
