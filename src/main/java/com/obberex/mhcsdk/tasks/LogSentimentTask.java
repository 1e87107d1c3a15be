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

/**
 * <p>Description: This is the {@link MHCAsyncTask task} that allows MHC SDK API calls to add or delete a sentiment
 * on a feed post, comment or chat message.</p>
 */
public class LogSentimentTask extends MHCAsyncTask {
    /**
     * The listener gets the IDs of a Feed sentiment; for a chat message, postID and commentID are
     * null and the message ID is not passed.
     */
    public interface OnSentimentLoggedListener {
        public void onSentimentLogged(String sentimentType, String postID, String commentID);
    }

    private static final String TAG = "LogSentimentTask";
    JSONArray errors;
    String sentimentType, postID, commentID, chatMessageID;
    /**
     * isChatMessage stays false unless the chat constructor sets it, which selects the Feed
     * endpoints.
     */
    boolean isChatMessage = false, isPositive;
    OnSentimentLoggedListener onSentimentLoggedListener;
    APIResponseHandler apiResponseHandler;

    /**
     * The {@link LogSentimentTask} calling method takes seven parameters for a Feed-based sentiment.
     *
     * @param context
     * @param sentimentType
     * @param isPositive {@code true} if a positive sentiment is being logged. {@code false} if a positive sentiment is being deleted.
     * @param postID the objectID of the Feed Post. Sent only when not empty.
     * @param commentID the commentID. Sent only when not empty.
     * @param onSentimentLoggedListener see {@link OnSentimentLoggedListener}
     * @param apiResponseHandler
     * @see LogSentimentTask
     */
    public LogSentimentTask(Context context, String sentimentType, boolean isPositive, String postID, String commentID, OnSentimentLoggedListener onSentimentLoggedListener, APIResponseHandler apiResponseHandler) {
        super(context, false);

        this.sentimentType = sentimentType;
        this.isPositive = isPositive;
        this.postID = postID;
        this.commentID = commentID;
        this.onSentimentLoggedListener = onSentimentLoggedListener;
        this.apiResponseHandler = apiResponseHandler;
    }

    /**
     * The {@link LogSentimentTask} calling method takes seven parameters for a Chat Message-based sentiment.
     *
     * @param context
     * @param sentimentType
     * @param isPositive {@code true} if a positive sentiment is being logged. {@code false} if a positive sentiment is being deleted.
     * @param isChatMessage {@code true} if the sentiment belongs to a Chat Message.
     * @param messageID
     * @param onSentimentLoggedListener see {@link OnSentimentLoggedListener}
     * @param apiResponseHandler
     * @see LogSentimentTask
     */
    public LogSentimentTask(Context context, String sentimentType, boolean isPositive, boolean isChatMessage, String messageID, OnSentimentLoggedListener onSentimentLoggedListener, APIResponseHandler apiResponseHandler) {
        // The chat constructor leaves postID and commentID unset, so only messageID can be sent.
        super(context, false);

        this.sentimentType = sentimentType;
        this.isPositive = isPositive;
        this.isChatMessage = isChatMessage;
        this.chatMessageID = messageID;
        this.onSentimentLoggedListener = onSentimentLoggedListener;
        this.apiResponseHandler = apiResponseHandler;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // The endpoint is chosen by two flags: chat or Feed, then add (isPositive) or delete
            // (not isPositive).
            String apiMethod = "addFeedSentiment/";

            List<NameValuePair> feedData = new ArrayList<>();

            if (this.isChatMessage) {
                apiMethod = "addChatMessageSentiment/";

                if (!this.isPositive) {
                    apiMethod = "deleteChatMessageSentiment/";
                }

                // An empty or null message ID is omitted rather than sent empty; the request then
                // goes out with only sentimentType.
                if (this.chatMessageID != null && !this.chatMessageID.isEmpty()) feedData.add(new NameValuePair("messageID", this.chatMessageID));
            } else {
                if (!this.isPositive) {
                    apiMethod = "deleteFeedSentiment/";
                }

                // postID and commentID are each added only when non-empty, so a comment sentiment
                // can send both IDs or just one.
                if (this.postID != null && !this.postID.isEmpty()) feedData.add(new NameValuePair("postID", this.postID));

                if (this.commentID != null && !this.commentID.isEmpty()) feedData.add(new NameValuePair("commentID", this.commentID));
            }

            // sentimentType is always sent, even when null.
            feedData.add(new NameValuePair("sentimentType", this.sentimentType));

            String url = Utils.getUrlForApi(apiMethod);
            JSONObject apiResult = Utils.getAPIResult(url, feedData);

            if (!apiResult.getString("status").equals("success")) {
                if (apiResponseHandler != null) apiResponseHandler.setError(apiResult);
                return false;
            }

            if (apiResult.has("data")) {
                JSONObject responseData = apiResult.getJSONObject("data");

                // Error messages in a successful response are stored but not reported; the
                // listener still fires.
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

        if (!result) {
            if (apiResponseHandler != null) apiResponseHandler.showError();
        } else {
            // The listener fires for both add and delete and is not told which happened; the
            // caller must remember isPositive.
            if (onSentimentLoggedListener != null) onSentimentLoggedListener.onSentimentLogged(sentimentType, postID, commentID);
        }
    }
}
