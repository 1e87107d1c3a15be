// Stand-in for Play Core 1.x (com.google.android.play:core), not served to this build.
package com.google.android.play.core.tasks;

public interface OnCompleteListener<ResultT> {
    void onComplete(Task<ResultT> task);
}
