/*
 * Asks the server to sync activity tracker data, then opens the given in-app link on success. On
 * failure it shows the server's error code and message. The work runs in doInBackground, and
 * onPostExecute uses the FragmentActivity saved in the constructor for either outcome.
 */
package com.obberex.mhc;

import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;

import org.json.JSONObject;

/**
 * Asks the MHC server to sync the activity tracker data and then
 * navigates to the in app link provided.
 */
public class RefreshFromDeviceTask extends MHCAsyncTask {
    private static final String TAG = RefreshFromDeviceTask.class.getSimpleName();
    String errorCode;
    String errorMessage;
    String inAppLink ="";
    boolean mTwoPane = false;
    /**
     * Kept as a FragmentActivity because both navigateLink and showError in onPostExecute take it.
     */
    FragmentActivity context;

    public RefreshFromDeviceTask(FragmentActivity context, String inAppLink, boolean mTwoPaneOpt) {
        super(context);
        this.context = context;
        this.inAppLink = inAppLink;
        this.mTwoPane = mTwoPaneOpt;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            JSONObject jobj;

            String apiUrl= "syncActivityTracker/";
            apiUrl = MhcUtils.getUrlForApi(apiUrl);
            jobj = MhcUtils.getAPIResult(apiUrl, null); // this call syncs the activity tracker data.

            // On failure, errorCode and errorMessage are read from the reply. debugMessage
            // replaces errorMessage only when errorMessage is null or empty.
            if (!jobj.getString("status").equals("success")) {
                errorCode = jobj.getString("errorCode");
                errorMessage = jobj.getString("errorMessage");
                if (jobj.has("debugMessage")){
                    String debugMessage = jobj.getString("debugMessage");
                    if (errorMessage == null || errorMessage.isEmpty())
                        errorMessage = debugMessage;
                }

                return false;
            }
        } catch (Exception e) {
            // If the reply lacks errorCode, getString throws, and the task ends here with
            // errorCode and errorMessage still null; onPostExecute then passes those nulls to
            // showError.
            Log.e(TAG, e.toString());
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        super.onPostExecute(success);
        if (!success) {
            // show the error.
            MhcUIHelper.showError(context, errorCode, errorMessage );
        }
        else
        {
            // Navigation happens only after a successful sync, with the link and pane mode given
            // to the constructor.
            MhcUIHelper.navigateLink(context, inAppLink, mTwoPane);
        }
    }
}
