// Stand-in for Firebase Analytics (firebase-analytics), not served to this build.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;

/** Nothing is collected or uploaded. */
public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    private String currentScreen;

    private FirebaseAnalytics() {}

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /** Only remembers the screen name. */
    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        currentScreen = screenName;
    }
}
