/*
 * Background task that marks one user incentive as completed on the server, sending its id, the
 * member's comments and the completion date. setData must run before the task starts; fields left
 * unset go out as empty strings. On failure it keeps an error code and message and shows them
 * through MhcUIHelper; success shows nothing.
 */
package com.obberex.mhc.helpers;

import android.content.Context;
import android.util.Log;

import com.obberex.mhc.R;
import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

class SubmitSelfRportDataTask extends MHCAsyncTask {
        private static final String TAG = "SubmitSelfRportDataTask";
        String userIncentiveID = "";
        String insuredComments = "";
        String dateCompleted = "";
        String errorCode = "";
        String errorMessage = "";

        public SubmitSelfRportDataTask(Context context) {
            super(context);
        }

        /**
         * completion_id goes out as the id parameter, and date is expected in MM/dd/yyyy form.
         */
        public void setData(String completion_id, String comments, String date) {
            userIncentiveID = completion_id;
            insuredComments = comments;
            dateCompleted = date;
        }

        @Override
        protected Boolean doInBackground(Void... param) {
            try {
                String urlString = MhcUtils.getUrlForApi("setIncentiveCompleted/");
                List<NameValuePair> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new NameValuePair("id", userIncentiveID));
                nameValuePairs.add(new NameValuePair("insuredComments", insuredComments));
                // The date is rewritten from month/day/year order to the year-month-day order the
                // request carries.
                nameValuePairs.add(new NameValuePair("dateCompleted",
                        MhcUtils.formatDateString(dateCompleted, "MM/dd/yyyy", "yyyy-MM-dd")));
                JSONObject jsonResult = MhcUtils.getAPIResult(urlString, nameValuePairs);
                // Any status other than "success", or a response without a status, counts as
                // failure and keeps the server's error; exceptions are logged and also give false.
                if (!jsonResult.getString("status").equals("success")) {
                    errorCode = MhcUtils.parseJSON(jsonResult, "errorCode", "");
                    errorMessage = MhcUtils.getErrorMessage(jsonResult, "");
                    return false;
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                // On an exception errorCode stays "" and the message is the generic server error
                // string, unlike the server-reported case above.
                errorMessage = mContext.getString(R.string.server_err);
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            // The member learns that the completion was not recorded.
            if (!success) {
                MhcUIHelper.showError(mContext, errorCode, errorMessage);
            }
        }
}
