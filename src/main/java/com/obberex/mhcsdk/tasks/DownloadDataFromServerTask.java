/*
 * Downloads the raw response at filePath off the UI thread and hands it to a ResponseCallback with
 * the caller's requestKey, or passes an error message on failure.
 */
package com.obberex.mhcsdk.tasks;

import android.content.Context;

import com.obberex.mhcsdk.utils.Utils;

public class DownloadDataFromServerTask extends MHCAsyncTask {
    ResponseCallback callback;
    String filePath, requestKey, response, error;

    public DownloadDataFromServerTask(Context context, String filePath, String requestKey, ResponseCallback callback) {
        super(context);
        this.filePath = filePath;
        this.requestKey = requestKey;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... v) {
        try {
            response = Utils.getAPIResultString(filePath, null);
        } catch (Exception e) {
            // The message embeds the exception's string form so the callback sees the cause.
            error = String.format("Error downloading data from %s Exception: %s", filePath, e);
            return false;
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        // Without a callback the result is simply dropped.
        if (callback == null) return;

        if (!result) callback.onError(error);
        else callback.onResponseReceived(requestKey, response);
    }
}
