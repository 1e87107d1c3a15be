// Stand-in for Play Core 1.x (com.google.android.play:core), not served to this build.
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;

import com.google.android.play.core.tasks.Task;

/** Behaves like a device without the Play Store: no review flow is available. */
public final class ReviewManagerFactory {
    private ReviewManagerFactory() {}

    public static ReviewManager create(Context context) {
        return new ReviewManager() {
            @Override
            public Task<ReviewInfo> requestReviewFlow() {
                return new Task<>(null, new Exception("Review flow unavailable: no Play Store"));
            }

            @Override
            public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
                // The real flow completes whether or not a dialog was shown.
                return new Task<>(null, null);
            }
        };
    }
}
