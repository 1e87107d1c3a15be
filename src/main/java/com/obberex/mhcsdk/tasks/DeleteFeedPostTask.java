/*
 * Deletes a feed post through the deleteFeedPost API and reports the outcome back on the UI
 * thread. doInBackground sends the postID and turns a non-"success" status, or any exception, into
 * false after recording the failure on the APIResponseHandler. onPostExecute then either asks that
 * handler to show the recorded error or tells the listener which post was deleted.
 */
package com.obberex.mhcsdk.tasks;

import android.content.Context;
import android.util.Log;

import com.obberex.mhcsdk.APIResponseHandler;
import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeleteFeedPostTask extends MHCAsyncTask {
    public interface OnPostDeletedListener {
        public void onPostDeleted(String postID);
    }

    private static final String TAG = "DeleteFeedPostTask";

    JSONArray errors;
    String postID;
    OnPostDeletedListener onPostDeletedListener;
    APIResponseHandler apiResponseHandler;

    public DeleteFeedPostTask(Context context, String postID, OnPostDeletedListener onPostDeletedListener, APIResponseHandler apiResponseHandler) {
        super(context, false);
        this.postID = postID;
        this.onPostDeletedListener = onPostDeletedListener;
        this.apiResponseHandler = apiResponseHandler;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            String url = Utils.getUrlForApi("deleteFeedPost/");

            List<NameValuePair> data = new ArrayList<>();
            data.add(new NameValuePair("postID",postID));
            JSONObject apiResult = Utils.getAPIResult(url, data);

            // A missing "status" key makes getString throw, so that case goes through the
            // exception branch below rather than this one.
            if (!apiResult.getString("status").equals("success")) {
                if (apiResponseHandler != null) apiResponseHandler.setError(apiResult);
                return false;
            }

            if (apiResult.has("data")) {
                JSONObject responseData = apiResult.getJSONObject("data");

                // Any errorMessages returned with a success status are kept in errors; they do not
                // change the result, which stays true.
                if (responseData.has("errorMessages")) errors = responseData.getJSONArray("errorMessages");
            }
        } catch (Exception e) {
            Log.e(TAG,"Exception",e);
            if (apiResponseHandler != null) apiResponseHandler.setAPIException();
            return false;
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        // When result is false, doInBackground has already called setError or setAPIException, so
        // showError displays whichever was recorded.
        if (!result) {
            if (apiResponseHandler != null) apiResponseHandler.showError();
        } else {
            // The id passed back is the one given to the constructor, not one read from the
            // response.
            if (onPostDeletedListener !=null) onPostDeletedListener.onPostDeleted(postID);
        }
    }
}
