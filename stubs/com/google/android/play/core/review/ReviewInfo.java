// Stand-in for Play Core 1.x (com.google.android.play:core), not served to this build.
package com.google.android.play.core.review;

/** Never handed out by the stand-in manager. */
public abstract class ReviewInfo {
}
