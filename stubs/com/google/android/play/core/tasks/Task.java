// Stand-in for Play Core 1.x (com.google.android.play:core), not served to this build.
package com.google.android.play.core.tasks;

/** An already finished task: listeners run as soon as they are added. */
public class Task<ResultT> {
    private final ResultT result;
    private final Exception exception;

    /** exception null means success with result. */
    public Task(ResultT result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    /**
     * Returns null when the task failed, where the library's getResult throws instead.
     */
    public ResultT getResult() {
        return result;
    }

    public Task<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> listener) {
        listener.onComplete(this);
        return this;
    }

    public Task<ResultT> addOnFailureListener(OnFailureListener listener) {
        if (exception != null) {
            listener.onFailure(exception);
        }
        return this;
    }
}
