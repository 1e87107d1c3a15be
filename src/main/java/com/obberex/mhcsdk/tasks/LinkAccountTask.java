/*
 * Asks the linkExternalApp API for authorization links for an external app, then opens one in a
 * viewing activity. doInBackground builds a callback URI, sends it with the app ID, and keeps the
 * mobile and web authorization URIs from a successful reply. onPostExecute tries the mobile URI
 * first and falls back to the web one when starting it throws. Errors and earned points are
 * reported through the APIResponseHandler. Both phases use that handler, so it must be set before
 * the task runs.
 */
package com.obberex.mhcsdk.tasks;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.obberex.mhcsdk.APIResponseHandler;
import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LinkAccountTask extends MHCAsyncTask {

    private static final String TAG = "LinkAccountTask";
    boolean relink = false;
    String authURL;
    String mobileAuthURL;
    APIResponseHandler apiResponseHandler = null;
    String appID;
    String callbackURI;
    String successInAppLink;
    String failureInAppLink;

    /**
     * Used when the caller supplies its own callback URI; the in-app link fields stay null.
     */
    public LinkAccountTask(Context context, APIResponseHandler handler, String appID, String callbackURI) {
        super(context);
        this.apiResponseHandler = handler;
        this.appID = appID;
        this.callbackURI = callbackURI;
    }

    /**
     * callbackURI stays null with this constructor, so doInBackground substitutes the default
     * scheme URI and adds the in-app links to it.
     */
    public LinkAccountTask(Context context, APIResponseHandler handler, String appID, String successInAppLink, String failureInAppLink ) {
        super(context);
        this.apiResponseHandler = handler;
        this.appID = appID;
        this.successInAppLink = successInAppLink;
        this.failureInAppLink = failureInAppLink;
    }

    protected Boolean doInBackground(Void... params) {
        try {
            String apiName = "linkExternalApp/";
            String url = Utils.getUrlForApi(apiName);

            List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
            urlParameters.add(new NameValuePair("appID", appID));
            if (this.callbackURI == null || this.callbackURI.isEmpty()) {
                this.callbackURI = "com.obberex://ActivityDevicesApps/";
            }

            Uri.Builder uriBuilder = Uri.parse(this.callbackURI).buildUpon();
            if (this.successInAppLink != null && !this.successInAppLink.isEmpty()) {
                uriBuilder.appendQueryParameter("successInAppLink", this.successInAppLink);
            }
            if (this.failureInAppLink != null && !this.failureInAppLink.isEmpty()) {
                uriBuilder.appendQueryParameter("failureInAppLink", this.failureInAppLink);
            }
            this.callbackURI = uriBuilder.build().toString();

            urlParameters.add(new NameValuePair("callbackURI", this.callbackURI));

            JSONObject jsonObject = Utils.getAPIResult(url, urlParameters);
            String status = jsonObject.getString("status");
            if (status.equals("success")) {
                // extraData is optional; when present, it is passed to the handler before the
                // links are read.
                if (jsonObject.has("extraData")) {//register the unreported point
                    JSONObject extraData = jsonObject.getJSONObject("extraData");
                    apiResponseHandler.setUnReportedPoints(extraData);
                }
                JSONObject data = jsonObject.getJSONObject("data");
                // getString throws if a key is missing, which falls into the catch and returns
                // false.
                authURL = data.getString("authorizationURI");
                mobileAuthURL = data.getString("mobileAuthorizationURI");
            } else {
                // Any status other than "success" is passed to the handler as the error and fails
                // the task.
                apiResponseHandler.setError(jsonObject);
                return false;
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, e.toString());
            return false;
        }
        return true;
    }

    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (result == false) {
            this.apiResponseHandler.showError();
        } else {
            this.apiResponseHandler.displayEarnedPoints();
            String authURLToOpen = mobileAuthURL;
            try {
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(authURLToOpen));
                this.mContext.startActivity(myIntent);
                // Clearing the URL marks that the mobile link opened, so the fallback below is
                // skipped.
                authURLToOpen = "";
            } catch (Exception e) {
                android.util.Log.e(TAG, "Activity App is not installed");
                // If starting the mobile link throws, for example because no installed activity
                // handles it, the web authorization URI is opened instead.
                authURLToOpen = authURL;
            }
            if (authURLToOpen.isEmpty())
                return;
            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(authURLToOpen));
            this.mContext.startActivity(myIntent);
        }
    }

    public void setApiResponseHandler(APIResponseHandler apiResponseHandler) {
        this.apiResponseHandler = apiResponseHandler;
    }
}
