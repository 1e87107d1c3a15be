/*
 * Fragment that asks the server to link the user's account with an external activity app, then
 * opens either that app or a web authorization page. onCreateView reads the app ID and nav link
 * from the arguments, and onActivityCreated starts LinkAccountTask for a fresh instance. The task
 * posts the app ID and stores both authorization URIs. On success it tries to launch the installed
 * app named by the mobile URI, and otherwise loads the web URI into the web view. The instance is
 * retained, so the task, the URIs and the shown page outlive a configuration change.
 */
package com.obberex.mhc;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Links the user to an external activity app.
 */
public class ActivityTrackerLinkAccountFragment extends MhcFragment {
    private static final String TAG = "ActivityTrackerLinkAcc";

    /**
     * The App ID of the external app
     */
    private String appID;

    private View rootView;
    String authURL;
    String mobileAuthURL;
    String navLink;
    // Page shown in the web view; loaded again into a view created after a configuration change.
    String shownURL;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setTitle(getResources().getString(R.string.back));

        rootView = inflater.inflate(R.layout.webview_layout, container, false);


        // getArguments() must be non-null; a missing key leaves the field unchanged.
        if (getArguments().containsKey("detail_id")) {
            appID = getArguments().getString("detail_id");
        }

        if (getArguments().containsKey("nav_link")) {
            navLink = getArguments().getString("nav_link");
        }

        // Keeping the instance lets task and shownURL survive rotation, which onActivityCreated
        // relies on so it does not post the link request again.
        setRetainInstance(true);

        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The request runs only when no task exists yet; a retained instance that already showed a
        // page reloads it into the newly inflated view instead.
        if (task == null) {
            task = new LinkAccountTask(context);
            task.execute((Void) null);
        } else if (shownURL != null) {
            ((WebView) rootView.findViewById(R.id.app_webView)).loadUrl(shownURL);
        }


    }

    private class LinkAccountTask extends MHCAsyncTask {

        public LinkAccountTask(Context context) {
            super(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {


            try {
                String url = MhcUtils.getUrlForApi("linkExternalApp/");
                List<NameValuePair> postArgs = new ArrayList<>();

                postArgs.add(new NameValuePair("appID", appID));

                postArgs.add(new NameValuePair("callbackURI","com.obberex://ActivityDevicesApps/"));

                JSONObject json = MhcUtils.getAPIResult(url, postArgs);

                // Any status other than success is recorded through setError and returned as
                // failure, which onPostExecute turns into showError.
                if (!json.getString("status").equals("success")) {
                    setError(json);
                    return false;
                }

                if (json.has("extraData")) {
                    setUnReportedPoints(json.getJSONObject("extraData"));
                }

                JSONObject data = json.getJSONObject("data");

                authURL = data.getString("authorizationURI");
                mobileAuthURL = data.getString("mobileAuthorizationURI");


            } catch (Exception e) {
                // Network and parse errors end here, and so does a missing key, because getString
                // throws when a key is absent; all count as failure.
                Log.e(TAG, e.toString());
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (!result) {
                showError();
                return;
            }


            // The fragment may have been detached while the request ran; in that case none of the
            // UI steps below run.
            if (getActivity() == null || getActivity().isFinishing())
                return;


            displayEarnedPoints();

            PackageManager pm = context.getPackageManager();
            String url = "";
            Intent launchIntent;

            try {
                // The mobile URI is looked up as a package name. A null intent is turned into
                // NameNotFoundException so that both cases share the fallback below.
                launchIntent = pm.getLaunchIntentForPackage(mobileAuthURL);
                if (launchIntent != null) {
                    launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    startActivity(launchIntent);
                } else {
                    throw new PackageManager.NameNotFoundException();
                }

            } catch (PackageManager.NameNotFoundException e) {
                Log.i(TAG,"Activity App is not installed");
                // Falls back to the web authorization URI when the app cannot be launched; it is
                // shown in this screen's web view.
                url = authURL;
            }

            // url stays empty only when the external app was launched, so the web view is left
            // untouched in that case.
            if(url.isEmpty()) return;
            shownURL = url;
            ((WebView) rootView.findViewById(R.id.app_webView)).loadUrl(url);
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Hide the information icon
        menu.findItem(R.id.action_infoContent).setVisible(false);
    }
}
