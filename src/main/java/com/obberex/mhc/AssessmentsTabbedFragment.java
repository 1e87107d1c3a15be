/*
 * Shows the user's assessments in an Available tab and a History tab inside a TabBar. A background
 * task fetches the assessments, submissions and default questions in one combined call and stores
 * them in fields. On success the task adds both tabs and selects the starting tab. The bar then
 * calls loadTabContent, registered as its delegate, and that method builds each tab's view from
 * the stored fields. When the server reports a single assessment, the Available tab opens that
 * assessment directly instead of a list.
 */
package com.obberex.mhc;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhc.widgets.TabBar;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssessmentsTabbedFragment extends MhcFragment implements TabBar.TabSelected {

    private static final String TAG = "AssessmentsTabbedFragment";

    TabBar bar;
    LinearLayout tabContent;
    /**
     * Filled only by the background task; loadTabContent reads them after the task has added the
     * tabs.
     */
    JSONObject data, defaultAssessment;
    JSONArray assessments, submissionsList;
    /**
     * When true, the Available tab replaces the list with the default assessment taken from the
     * "questions" object.
     */
    boolean singleAssessment = false;

    public static final String AVAILABLE_TAB = "Available";
    public static final String HISTORY_TAB = "History";

    /**
     * Static, so it is shared by every instance; it is set only in onCreate and read when the tabs
     * are first selected.
     */
    static String selectedTab = AVAILABLE_TAB;
    /**
     * One-shot start tab: a caller sets it before this fragment is created, and onCreate consumes
     * it and resets it.
     */
    static String startTab = AVAILABLE_TAB;

    public static void setStartTab(String tab) {
        startTab = tab;
    }
    private void setSelectedTab(String tab) {
        selectedTab = tab;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Copy the requested start tab, then reset it. For example, setStartTab(HISTORY_TAB) opens
        // History once, and the next instance opens Available again.
        setSelectedTab(startTab);
        setStartTab(AVAILABLE_TAB);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        setTitle(getResources().getString(R.string.assessment));
        View rootView = inflater.inflate(R.layout.tabbed_layout, container, false);

        tabContent = (LinearLayout)rootView.findViewById(R.id.tabContentView);

        bar = (TabBar)rootView.findViewById(R.id.tabBarView);
        // This fragment receives tab selections through TabBar.TabSelected.
        bar.setDelegate(this);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The fetch starts only once the activity exists; all tab building waits for
        // onPostExecute.
        task = new FetchAssessmentsTask(context);
        task.execute((Void)null);
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem menuItem = menu.findItem(R.id.action_infoContent);
        menuItem.setVisible(false);
    }

    // Fetch available and past assessments done by the user
    private class FetchAssessmentsTask extends MHCAsyncTask {

        public FetchAssessmentsTask(Context context) {
            super(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                // Three page ids are requested with the API call; loadTabContent later applies the
                // themes for "23" and "24".
                pageIds = new String[]{"23", "24", "25"};

                JSONObject
                    jResponse = MhcUtils.makeAPIAndMultipleThemeCalls("getAssessmentsCombined", null, pageIds);

                String status = jResponse.getString("status");
                // A non-success status records the server error, and onPostExecute then shows it
                // instead of the tabs.
                if( !status.equals("success")) {
                    setError(jResponse);
                    return false;
                }

                if (jResponse.has("extraData")) {
                    JSONObject extraData = jResponse.getJSONObject("extraData");
                    setUnReportedPoints(extraData);
                }

                data = jResponse.getJSONObject("data");
                JSONObject jAssessments = data.getJSONObject("assessments");
                assessments = jAssessments.getJSONArray("assessments");
                submissionsList = data.getJSONArray("submissions");
                defaultAssessment = data.getJSONObject("questions");
                // Any missing key throws a JSONException into the catch below, so a partial
                // response counts as failure.
                singleAssessment = jAssessments.getBoolean("singleAssessment");

            }  catch (Exception e) {
                Log.e(TAG, "Exception", e);
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            if( !success ) {
                showError();
                return;
            }

            // The task can finish after the fragment has left its activity, so views are not
            // touched then.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            try {

                displayEarnedPoints();

                // add tabs
                bar.addTab(AVAILABLE_TAB);
                bar.addTab(HISTORY_TAB);
                // The tabs must be added before init, and init must run before a tab can be
                // selected.
                bar.init();
                bar.setSelectedTab(selectedTab);
            } catch (Exception e) {;}
        }
    }

    @Override
    public void loadTabContent(String title) {

        View content = null;
        // A weight of 1 with MATCH_PARENT lets the tab view fill the remaining space below the
        // bar.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, (float)1.0);
        // Clear the previous tab's view, because each selection builds a new one.
        tabContent.removeAllViews();

        if (title.equals(AVAILABLE_TAB)) {

            if (!singleAssessment) {

                // The theme is applied before the bar is restyled and reinitialised, so the bar
                // picks up that page's tab styling.
                loadTheme("23");

                MhcThemeManager.makeTabControl(bar);
                bar.reInit();

                AssessmentAvailableTab tab = new AssessmentAvailableTab(getActivity(), mTwoPane);
                content = tab.getContent(assessments);

            } else {
                // load the default assessment directly
                Bundle bundle = new Bundle();
                bundle.putString("detail_type", "Assessment");
                bundle.putString("param1", defaultAssessment.toString());
                bundle.putString("param2", submissionsList.toString());

                if( MhcUIHelper.isTablet(getActivity())) {
                    bundle.putBoolean("back_disabled", true);
                    // Tablet path: leave this screen first, then open the assessment in a new
                    // activity whose back action is disabled.
                    onBackPressed();
                    MhcUIHelper.startNewActivity(getActivity(), bundle, mTwoPane);
                } else {
                    Fragment fragment = FragmentFactory.createFragment(bundle);

                    if (fragment != null) {
                        // replace the current fragment with the assessment
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        // Phone path: the assessment fragment takes this fragment's place in the
                        // frame container.
                        transaction.replace(R.id.frame_container, fragment);
                        transaction.commit();
                    }
                }
            }

        } else if (title.equals(HISTORY_TAB)) {
            loadTheme("24");

            MhcThemeManager.makeTabControl(bar);
            bar.reInit();

            AssessmentHistoryTab tab = new AssessmentHistoryTab(getActivity(), mTwoPane);
            content = tab.getContent(submissionsList);
        }

        // add the content to the content view
        if( content != null) {
            // content stays null in the single-assessment branch and for an unknown title, so
            // nothing is added then.
            tabContent.addView(content, lp);
        }

    }
}
