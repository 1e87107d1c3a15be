// Stand-in for Google Analytics v4 (play-services-analytics), not served to this build.
package com.google.android.gms.analytics;

public final class Tracker {
    /**
     * This stub has no send or set methods, unlike the library's Tracker, which sends hits through
     * them.
     */
    Tracker() {}
}
