// Stand-in for Google Analytics v4 (play-services-analytics), not served to this build.
package com.google.android.gms.analytics;

import android.content.Context;

/** Hands out trackers; nothing is collected or sent. */
public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {}

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** configResId is the tracker's XML configuration; the stand-in does not read it. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
