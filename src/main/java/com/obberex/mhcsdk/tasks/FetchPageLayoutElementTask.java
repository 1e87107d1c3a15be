package com.obberex.mhcsdk.tasks;

import android.content.Context;
import android.util.Log;

import com.obberex.mhcsdk.APIResponseHandler;
import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
* <p>Description: This is the {@link MHCAsyncTask task} that allows MHC SDK API calls to return a single Page Layout Element (PLE) object.</p>
* @see OnLayoutElementFetchedListener
 */
public class FetchPageLayoutElementTask extends MHCAsyncTask {
    public interface OnLayoutElementFetchedListener {
        public void onLayoutElementFetched(JSONObject fetchedElementData);
    }

    private static final String TAG = "FetchPageLayoutElement";

    JSONObject pageLayoutElement;
    String layoutElementID, pageParameters, elementState;
    OnLayoutElementFetchedListener onLayoutElementFetchedListener;
    APIResponseHandler apiResponseHandler;

    /**
     * The {@link FetchPageLayoutElementTask} calling method takes six parameters.
     *
     * @param context
     * @param layoutElementID pass a String object containing the layoutElementID of the object that needs to be refreshed.
     * @param pageParameters the pageParameters sent for this Page Layout Element; an empty value is sent when none are given.
     * @param elementState the element states to send; an empty JSON object is sent when {@code null}.
     * @param onLayoutElementFetchedListener see {@link OnLayoutElementFetchedListener}
     * @param apiResponseHandler
     *
     * @see FetchPageLayoutElementTask
     */
    public FetchPageLayoutElementTask(Context context, String layoutElementID, String pageParameters, String elementState, OnLayoutElementFetchedListener onLayoutElementFetchedListener, APIResponseHandler apiResponseHandler) {
        super(context, false);
        this.layoutElementID = layoutElementID;
        this.pageParameters = pageParameters;
        this.elementState = elementState;
        // This overrides whatever the base constructor set, so the fetch never shows progress.
        this.showProgress = false;
        this.onLayoutElementFetchedListener = onLayoutElementFetchedListener;
        this.apiResponseHandler = apiResponseHandler;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            String url = Utils.getUrlForApi("getPageLayoutElement/");

            List<NameValuePair> data = new ArrayList<>();
            data.add(new NameValuePair("pageLayoutElementID",this.layoutElementID));

            // A null state becomes the literal "{}" and the field is overwritten, so a rerun of
            // this object sends "{}" too.
            if (elementState == null) elementState = new JSONObject().toString();
            data.add(new NameValuePair("elementsStates",elementState));

            String overlayPageParameters = "";

            // Null and empty both end up as "", so the element ID key is always present in
            // pageParameters.
            if (pageParameters != null && !pageParameters.isEmpty()) {
                overlayPageParameters = pageParameters;
            }

            // The API expects pageParameters keyed by the layout element ID
            JSONObject pageParametersCallbackObj = new JSONObject();
            // Example: ID "12" with parameters "a=1" is sent as {"12":"a=1"}; with no parameters
            // it is sent as {"12":""}.
            pageParametersCallbackObj.put(layoutElementID, overlayPageParameters);
            data.add(new NameValuePair("pageParameters", pageParametersCallbackObj.toString()));

            JSONObject apiResult = Utils.getAPIResult(url, data);

            // A non-success status is passed to the handler as the whole result object, not only
            // its message.
            if (!apiResult.getString("status").equals("success")) {
                if (apiResponseHandler != null) apiResponseHandler.setError(apiResult);
                return false;
            }

            // When "data" is absent, pageLayoutElement stays null and the listener is still called
            // with null.
            if (apiResult.has("data")) pageLayoutElement = apiResult.getJSONObject("data");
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
            // The fetched element goes only to the listener; a failure never calls it.
            if (onLayoutElementFetchedListener !=null) onLayoutElementFetchedListener.onLayoutElementFetched(pageLayoutElement);
        }
    }
}
