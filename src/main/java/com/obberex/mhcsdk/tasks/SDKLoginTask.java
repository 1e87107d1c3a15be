/*
 * Logs a user in through LoginUtil.authenticateUsingIdentifiers on a background thread. The user
 * and client identifiers, timestamp, signature and API key are supplied through setters before the
 * task runs. The call uses fixed type names for the identifiers and the authentication, and
 * succeeds only when it returns LOGIN_SUCCESS. On any other outcome, the error field holds the
 * LoginUtil message or the exception text, which getError returns.
 */
package com.obberex.mhcsdk.tasks;

import android.content.Context;
import android.util.Log;

import com.obberex.mhcsdk.utils.LoginUtil;

public class SDKLoginTask extends MHCAsyncTask {

    private static final String TAG = "SDKLogin";
    /**
     * Stays empty on success, so an empty value after the task means no error was recorded.
     */
    String error = "";
    String userIdentifier;
    String userIdentifierType;
    String clientIdentifier;
    String clientIdentifierType;
    String authenticationTimestamp;
    String authenticationSignature;
    String authenticationType;
    String apiKey;

    public SDKLoginTask(Context context) {
        super(context);
    }

    /**
     * Call this before execute; the base class reads the message when it builds the dialog in
     * onPreExecute.
     */
    public void setStatusMessage(String message) {
        super.setStatusMessage(message);
    }

    /**
     * Also has to be set before execute, since onPreExecute decides at that point whether to show
     * the dialog.
     */
    public void showProgress(boolean show) {
        super.showProgress(show);
    }

    protected Boolean doInBackground(Void... params) {

        LoginUtil loginUtil = new LoginUtil(this.mContext, null);
        try {
            if (loginUtil.authenticateUsingIdentifiers(this.userIdentifier, "proxyID", this.clientIdentifier,
                    "vendorClientID", this.authenticationTimestamp, this.authenticationSignature,
                    "authenticateProxyID", this.apiKey) == LoginUtil.LOGIN_SUCCESS) {
                return true;
            } else {
                error = loginUtil.getErrorMessage();
            }
        } catch (Exception e) {
            // An exception from the login call counts as failure, and its text replaces any
            // earlier message.
            error = e.toString();
            android.util.Log.e(TAG, e.getStackTrace().toString());
        }

        return false;
    }

    public void setUserIdentifier(String userIdentifier) {
        this.userIdentifier = userIdentifier;
    }

    public void setUserIdentifierType(String userIdentifierType) {
        this.userIdentifierType = userIdentifierType;
    }

    public void setClientIdentifier(String clientIdentifier) {
        this.clientIdentifier = clientIdentifier;
    }

    public void setClientIdentifierType(String clientIdentifierType) {
        this.clientIdentifierType = clientIdentifierType;
    }

    public void setAuthenticationTimestamp(String authenticationTimestamp) {
        this.authenticationTimestamp = authenticationTimestamp;
    }

    public void setAuthenticationSignature(String authenticationSignature) {
        this.authenticationSignature = authenticationSignature;
    }

    public void setAuthenticationType(String authenticationType) {
        this.authenticationType = authenticationType;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * Meant to be read after the task finishes, because the value is written on the background
     * thread.
     */
    public String getError() {
        return this.error;
    }
}
