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
 * <p>Description: This is the {@link MHCAsyncTask task} that allows MHC SDK API calls to return a further set of
 * posts or comments from an MHC Feed.</p>
 */
public class GetMoreFeedElementsTask extends MHCAsyncTask {
    /**
     * The success argument is always true, because the listener is only called when the fetch
     * succeeds.
     */
    public interface OnFeedDataFetchedListener {
        public void feedDataFetched(boolean success, JSONArray feedElements);
    }

    private static final String TAG = "GetMoreFeedElementsTask";

    /**
     * The two values are not symmetric: COMMENTS is "comments" but POSTS is "post", so callers
     * must pass these constants and not the API key names.
     */
    public static final String COMMENTS = "comments";
    public static final String POSTS = "post";
    JSONArray feedElements;
    String dataType, objectID, offset, sortType, layoutElementID, pageParameters;
    OnFeedDataFetchedListener onFeedDataFetchedListener;
    APIResponseHandler apiResponseHandler;
    double initialPostTimestamp;

    /**
     * The {@link GetMoreFeedElementsTask} calling method returns additional feed elements.
     *
     * @param context
     * @param dataType "comments" returns a set of Feed comments from a Feed Post. "post" returns a set of Feed Posts from a Feed.
     * @param objectID pass the objectID of the parent Feed or, if used with the comments datatype, the Feed Post.
     * @param initialPostTimestamp the timestamp sent as the starting point of the request.
     * @param offset pass the latest offset that was used to return a subset of data elements.
     * @param sortType the sort type sent with the request.
     * @param layoutElementID pass the layoutElementID of the layout element that is being used to render this Feed.
     * @param pageParameters sent only when not empty.
     * @param onFeedDataFetchedListener see {@link OnFeedDataFetchedListener}
     * @param apiResponseHandler
     *
     * @see GetMoreFeedElementsTask
     */
    public GetMoreFeedElementsTask(Context context, String dataType, String objectID, double initialPostTimestamp, String offset, String sortType, String layoutElementID, String pageParameters, OnFeedDataFetchedListener onFeedDataFetchedListener, APIResponseHandler apiResponseHandler) {
        super(context, false);
        this.onFeedDataFetchedListener = onFeedDataFetchedListener;
        this.dataType = dataType;
        this.objectID = objectID;
        this.initialPostTimestamp = initialPostTimestamp;
        this.sortType = sortType;
        this.layoutElementID = layoutElementID;
        this.pageParameters = pageParameters;
        this.offset = offset;
        // Progress display is forced off for paging requests, whatever the base constructor chose.
        this.showProgress = false;
        this.apiResponseHandler = apiResponseHandler;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        String urlAPI;
        String idName;

        // Any dataType other than COMMENTS, including a misspelled one, requests posts. dataType
        // must not be null, because that throws here, outside the try block.
        if (dataType.equals(COMMENTS)) {
            urlAPI = "getFeedComments/";
            idName = "postID";
        } else {
            urlAPI = "getFeedPosts/";
            idName = "feedID";
        }

        try {
            String url = Utils.getUrlForApi(urlAPI);

            List<NameValuePair> feedData = new ArrayList<>();
            feedData.add(new NameValuePair(idName, objectID));
            // The timestamp is sent as Java's double text, e.g. 1.5E9 for 1500000000, not as an
            // integer string.
            feedData.add(new NameValuePair("initialPostTimestamp", Double.toString(initialPostTimestamp)));
            // offset and sortType are sent as given, even when null or empty.
            feedData.add(new NameValuePair("offset", offset));
            feedData.add(new NameValuePair("sortType", sortType));
            feedData.add(new NameValuePair("layoutElementID", layoutElementID));

            // pageParameters are sent only when non-empty; a null or empty value omits the key
            // entirely.
            if (pageParameters != null && !pageParameters.isEmpty()) feedData.add(new NameValuePair("pageParameters", pageParameters));

            JSONObject apiResult = Utils.getAPIResult(url, feedData);

            if (!apiResult.getString("status").equals("success")) {
                if (apiResponseHandler != null) apiResponseHandler.setError(apiResult);
                return false;
            }

            if (apiResult.has("data")) {
                JSONObject responseData = apiResult.getJSONObject("data");

                // Results are stored only when the key matches the data type. An unrecognised type
                // used the posts endpoint but stores nothing, so the listener gets null.
                if (dataType.equals(POSTS) && responseData.has("posts")) feedElements = responseData.getJSONArray("posts");
                else if (dataType.equals(COMMENTS) && responseData.has("comments")) feedElements = responseData.getJSONArray("comments");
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
            // feedElements may be null when the response lacks the expected array.
            if (onFeedDataFetchedListener != null) onFeedDataFetchedListener.feedDataFetched(result, feedElements);
        }
    }
}
