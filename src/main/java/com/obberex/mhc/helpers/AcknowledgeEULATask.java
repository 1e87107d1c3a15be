/*
 * Calls the acknowledgeEULA/ API in the background. When the response status is "success" it marks
 * the EULA as accepted on the shared MhcAppUser and reports true. Any other status, or an
 * exception, reports false. The delegate gets the outcome in onPostExecute.
 */
package com.obberex.mhc.helpers;

import android.app.Activity;
import android.util.Log;

import com.obberex.mhc.data.MhcAppUser;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;

import org.json.JSONObject;

/**
 * Tells the server that the user accepted the EULA, then reports the outcome to the delegate.
 */
public class AcknowledgeEULATask extends MHCAsyncTask {
    private static final String TAG = "AcknowledgeEULATask";
    private final AcknowledgeEULAResponse delegate;

    public interface AcknowledgeEULAResponse {
        void processFinish(boolean accepted);
    }

    public AcknowledgeEULATask(Activity activity, AcknowledgeEULAResponse delegate) {
        super(activity);
        this.delegate = delegate;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            JSONObject result = MhcUtils.getAPIResult(MhcUtils.getUrlForApi("acknowledgeEULA/"), null);
            // getString throws when the response has no status field, which lands in the catch and
            // yields false.
            if (result.getString("status").equals("success")) {
                MhcAppUser.getInstance().setEulaAccepted(true);
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        delegate.processFinish(success);
    }
}
