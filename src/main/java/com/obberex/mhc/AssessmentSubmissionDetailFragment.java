/*
 * Fetches one assessment submission by id and fills a detail layout with its name, submit date,
 * optional primary score and HTML text. onCreateView reads the id from "user_item_id" and
 * onActivityCreated starts FetchSubmissionDetailsTask. Its background step fills the string fields
 * and its onPostExecute writes them into the rows and a web view.
 */
package com.obberex.mhc;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * One assessment detail
 *
 */

public class AssessmentSubmissionDetailFragment extends MhcFragment {

    private static final String TAG = "AssessmentSubmissionDetailFragment";
    private View rootView;

    /**
     * "0" is sent to the server when no "user_item_id" argument is given.
     */
    String assessmentSubmissionID = "0";
    String name;
    String dateSubmitted;
    String contentHTML;
    /**
     * An empty name keeps the score row hidden, so both score fields matter only when the server
     * sends a name.
     */
    String primaryScoreName = "";
    String primaryScoreString;

    public AssessmentSubmissionDetailFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setTitle("");
        // Page id "97" matches the theme the task requests and loadTheme applies.
        setPageId("97");

        rootView = inflater.inflate(R.layout.assessment_submission_detail_layout, container, false);
        // getArguments() must be non-null; the id is read here, before the fetch that uses it.
        if (getArguments().containsKey("user_item_id")) {
            assessmentSubmissionID = getArguments().getString("user_item_id");
        }
        // The instance is retained across activity recreation, but onActivityCreated runs again on
        // the new activity and starts a fresh fetch.
        setRetainInstance(true);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        task = new FetchSubmissionDetailsTask(this.context);
        task.execute((Void) null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu,inflater);
        // The info action is always hidden on this screen.
        menu.findItem(R.id.action_infoContent).setVisible(false);
    }

    /* Fetch the submission details async task.  Upon success, display the details and upon failure show the error.
     */
    private class FetchSubmissionDetailsTask extends MHCAsyncTask {


        public FetchSubmissionDetailsTask(Context ctx) {
            super(ctx);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            List<NameValuePair> postData;
            JSONObject retval;
            JSONObject data;

            try {
                // Start with the post variables for the data fetch
                postData = new ArrayList<NameValuePair>();
                postData.add(new NameValuePair("assessmentSubmissionID", assessmentSubmissionID));

                // fetch the data and the theme
                retval = MhcUtils.makePageAPIAndThemeCalls("getAssessmentSubmissionDetails", postData, "97");
                // A non-success status stores the error for showError in onPostExecute.
                if (!retval.getString("status").equals("success")) {
                    setError(retval);
                    return false;
                }
                if (retval.has("extraData")) {
                    setUnReportedPoints(retval.getJSONObject("extraData"));
                }
                data = retval.getJSONObject("data");
                // "name", "dateSubmitted" and "text" are required: a missing one makes getString
                // throw and the whole fetch report failure. The score fields are optional.
                name = data.getString("name");
                // Converts the server's year-month-day form into month/day/year for display.
                dateSubmitted = MhcUtils.formatDateString(data.getString("dateSubmitted"), "yyyy-MM-dd", "MM/dd/yyyy");
                if (data.has("primaryScoreName")) {
                    primaryScoreName = data.getString("primaryScoreName");
                }
                if (data.has("primaryScoreString")) {
                    primaryScoreString = data.getString("primaryScoreString");
                }

                contentHTML = data.getString("text");

            } catch (Exception e) {
                Log.e(TAG, e.toString());
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);

            if (!success) {
                showError();
                return;
            }
            // The UI is skipped when the activity is gone or closing.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            loadTheme("97");
            displayEarnedPoints();
            // style the subject block
            View block = rootView.findViewById(R.id.blockView);
            MhcThemeManager.styleSubjectBlock(block);

            TextView tvRow1 = (TextView) rootView.findViewById(R.id.row1View);
            tvRow1.setText(name);

            TextView tvRow2Lbl = (TextView) rootView.findViewById(R.id.row2LblView);
            tvRow2Lbl.setText(context.getResources().getString(R.string.submitted));
            TextView tvRow2 = (TextView) rootView.findViewById(R.id.row2View);
            tvRow2.setText(dateSubmitted);

            // The score row is made visible only when a score name was received.
            if (!primaryScoreName.isEmpty()) {
                View row3Lay = rootView.findViewById(R.id.row3Layout);
                row3Lay.setVisibility(View.VISIBLE);
                TextView tvRow3Lbl = (TextView) rootView.findViewById(R.id.row3LblView);
                tvRow3Lbl.setText(primaryScoreName);
                TextView tvRow3 = (TextView) rootView.findViewById(R.id.row3View);
                tvRow3.setText(primaryScoreString);
            }
            // The web view is loaded only for non-empty HTML, leaving it untouched otherwise.
            if (contentHTML != null && !contentHTML.isEmpty()) {
                WebView webView = (WebView) rootView.findViewById(R.id.detail_webView);
                MhcUIHelper.loadWebView(getActivity(), webView, contentHTML);
            }
        }
    }
}
