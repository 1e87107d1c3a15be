/*
 * Asks the server to send a multi-factor authentication code of a given type to a destination,
 * then reports the outcome through the MFACodeSent callback on the UI thread. doInBackground picks
 * the login-server or regular API URL by the preAuth flag, posts the parameters and, on a
 * "success" status, keeps any MFAInfo array as a JSON string. onPostExecute hands that string and
 * any error message to the callback.
 */
package com.obberex.mhc.helpers;

import android.content.Context;
import android.util.Log;

import com.obberex.mhc.R;
import com.obberex.mhc.data.MhcAppUser;
import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;
import com.obberex.mhcsdk.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ResendMFACodeTask extends MHCAsyncTask {
    /**
     * mfaData and errorMessage are filled in doInBackground and read only in onPostExecute.
     */
    String username, destination, type, password, mfaData, errorMessage;
    boolean preAuth;
    Context activity;
    MFACodeSent callback;

    private static final String TAG = "ResendMFACodeTask";
    public interface MFACodeSent {
        void codeSent(boolean success, String errorMessage, String mfaData);
    }

    public ResendMFACodeTask(Context context, String type, String destination, MFACodeSent callback, boolean isPreAuth){
        super(context);
        activity = context;
        this.type = type;
        this.destination = destination;
        this.callback = callback;
        preAuth = isPreAuth;
    }

    public ResendMFACodeTask(Context context, String type, String destination, String uname, String pwd, MFACodeSent callback, boolean isPreAuth){
        this(context, type, destination, callback, isPreAuth);
        username = uname;
        password = pwd;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            // Pre-auth requests go to the login-server base URL, all others to the regular API
            // base.
            String url = preAuth?MhcUtils.getUrlForLoginServerApi("sendMFACode/") : MhcUtils.getUrlForApi("sendMFACode/");
            //Add parameters
            List<NameValuePair> params = new ArrayList<>();
            params.add(new NameValuePair("MFAType", type));
            params.add(new NameValuePair("destination", destination));

            // Pre-auth calls also send the stored ou, op and shio credential values; they are
            // skipped when getCredentials returns null.
            if (preAuth) {
                HashMap<String, String> userInfo = MhcAppUser.getInstance().getCredentials();
                if (userInfo != null) {
                    params.add(new NameValuePair("ou", userInfo.get("ou")));
                    params.add(new NameValuePair("op", userInfo.get("op")));
                    params.add(new NameValuePair("shio", userInfo.get("shio")));
                }
            }
            //Access url
            JSONObject resultJSON = MhcUtils.getAPIResult(url, params);
            String status = resultJSON.getString("status");
            if (status.equals("success")) {
                JSONObject jDataObj = resultJSON.getJSONObject("data");
                // MFAInfo is optional, and if it is absent mfaData stays null and reaches the
                // callback as null.
                if (jDataObj.has("MFAInfo")) {
                    mfaData = jDataObj.getJSONArray("MFAInfo").toString();
                }
            } else {
                // The server's errorMessage is used when present, otherwise the send_code_failed
                // string resource.
                errorMessage = Utils.parseJSON(resultJSON, "errorMessage", mContext.getResources().getString(R.string.send_code_failed));
                return false;
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception", ex);
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        // After an exception errorMessage is still null, so the callback receives a null message
        // rather than "".
        if (callback != null) {
            if (success) {
                callback.codeSent(success, "", mfaData);
            } else {
                callback.codeSent(success, errorMessage, mfaData);
            }
        }
    }
}
