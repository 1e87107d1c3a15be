/*
 * Receives a string request's outcome: the response tagged with its requestKey, or an error
 * message.
 */
package com.obberex.mhcsdk.tasks;

public interface ResponseCallback {
    public void onResponseReceived(String requestKey, String response);
    public void onError(String errorMessage);
}
