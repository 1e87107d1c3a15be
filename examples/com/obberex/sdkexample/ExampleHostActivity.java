/*
 * Sets up a FrameLayout container built in code, starts the SDK, authenticates one fixed member
 * with an HMAC-SHA256 signature, then asks the SDK to load a page into that container. onCreate
 * needs this order: the container gets its id before setContentView, init runs before
 * authenticate, and authenticate runs before loadPage. The activity is also the SDK's event
 * callback. onEvent collects each event into events, and authStatus keeps what authenticate
 * returned; code outside the activity reads both.
 */
package com.obberex.sdkexample;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.obberex.mhcsdk.MHCSDK;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Example host of the MHC SDK: authenticates a member by the host's own identifiers and loads an
 * SDK page into the host's container. The server is the setting mhc.server, passed as hostname.
 */
public class ExampleHostActivity extends FragmentActivity implements MHCSDK.MHCEventCallback {
    public static final String API_KEY = "demo-sdk-key";
    public static final String CLIENT_IDENTIFIER = "demo-vendor";
    /** Known to the host's backend only; a real host gets the signature from its backend. */
    static final String SIGNING_SECRET = "demo-signing-secret";

    /**
     * Each entry reads "type: message", for example "click: Contact support", added in the order
     * the SDK reports them.
     */
    public final List<String> events = new ArrayList<>();
    /**
     * generateViewId returns an id that cannot clash with the ids aapt generates, so loadPage can
     * find this container by id.
     */
    public final int containerId = View.generateViewId();
    public String authStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(containerId);
        setContentView(container);
        MHCSDK.getInstance().init(this);

        String member = "proxy-alex";
        // Whole seconds, because integer division drops the milliseconds: 12345678 ms becomes
        // "12345".
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        HashMap<String, Object> options = new HashMap<>();
        // System.getProperty returns null when mhc.server is not set, so the hostname option is
        // then null.
        options.put("hostname", System.getProperty("mhc.server"));
        options.put("logLevel", MHCSDK.LOG_DEBUG);
        // The signed text joins key, client, member and timestamp with colons. The same timestamp
        // is also passed on its own, so the signature can be checked against it.
        authStatus = MHCSDK.authenticate(this, API_KEY, CLIENT_IDENTIFIER, member,
                sign(API_KEY + ":" + CLIENT_IDENTIFIER + ":" + member + ":" + timestamp), timestamp, options, this);
        MHCSDK.loadPage(this, containerId, "com.obberex://namedlink/sdk-home", null, this);
    }

    @Override
    public void onEvent(String eventType, String message, boolean fromRemote) {
        events.add(eventType + ": " + message);
    }

    /**
     * Returns the HMAC-SHA256 of the text's UTF-8 bytes, keyed with SIGNING_SECRET. The result is
     * 32 bytes written as 64 lowercase hex characters.
     */
    static String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SIGNING_SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                // %02x pads each byte to two digits and prints negative bytes unsigned: 0x0a gives
                // "0a" and -1 gives "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // Wraps the checked algorithm and key exceptions, so callers such as onCreate need no
            // try block.
            throw new IllegalStateException(e);
        }
    }
}
