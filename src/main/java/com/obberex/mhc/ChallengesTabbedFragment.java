/*
 * Shows a challenge in three tabs (race map, progress and leaders) and fetches all three tabs'
 * data and theme blocks in one background call. onCreate picks the opening tab, onCreateView
 * inflates the tab layout and the separate race map view and asks for the Google map
 * asynchronously, and onActivityCreated starts ChallengesTask. The task parses the response into
 * raceData, progressData and leadersData, then builds the race view, adds the tabs and selects the
 * opening one. loadTabContent, the TabBar.TabSelected callback, swaps the matching view into
 * tabContent. The static selectedTab and startTab fields are shared by every instance of the
 * fragment.
 */
package com.obberex.mhc;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhc.widgets.TabBar;
import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Challenges Fragment
 * It has 3 tabs - Race, Progress and Leaders
 * Each tab has its own theme block
 *
 */
public class ChallengesTabbedFragment extends MhcFragment implements TabBar.TabSelected, OnMapReadyCallback {

    private static final String TAG = "ChallengesTabbedFrag";

    /**
     * Tab names serve both as the labels added to the TabBar and as the keys that loadTabContent
     * compares against.
     */
    public static final String RACE_TAB = "Race";
    public static final String PROGRESS_TAB = "Progress";
    public static final String LEADERS_TAB = "Leaders";

    /**
     * Sub-tab keys for the leaders tab; this class only stores the chosen one in startSubTab,
     * which defaults to the seven-day list.
     */
    public static final String LEADERS_TODAY_SUBTAB = "Leaders-Today";
    public static final String LEADERS_SEVENDAYS_SUBTAB = "Leaders-SevenDays";
    public static final String LEADERS_OVERALL_SUBTAB = "Leaders-Overall";

    /**
     * Static, so the selected tab is shared by all instances rather than held per fragment.
     */
    static String selectedTab = "Race";
    /**
     * A one-shot start tab: onCreate copies it into selectedTab and then resets it to Race.
     */
    static String startTab = "Race";
    public static String startSubTab = LEADERS_SEVENDAYS_SUBTAB;
    /**
     * These start as empty objects so a tab can still be built from them when the response lacks
     * that section.
     */
    private JSONObject raceData = new JSONObject();
    private JSONObject progressData = new JSONObject();
    private JSONObject leadersData = new JSONObject();

    LinearLayout tabContent;
    TabBar bar;
    View rootView;
    View raceMapView;
    Bundle savedInstanceState;
    boolean reload = false;
    GoogleMap map;
    /**
     * Set from the response; when false, onPostExecute disables the Progress and Leaders tabs,
     * leaving only Race usable.
     */
    boolean isEligible = false;
    String activityEntryText = "";

    public ChallengesTabbedFragment() {

    }

    /**
     * Must be called before the fragment's onCreate to take effect, and it applies to only one
     * creation.
     */
    public static void setStartTab(String tab) {
        startTab = tab;
    }

    public static void setStartSubTab(String tab) {
        startSubTab = tab;
    }

    private void setSelectedTab(String selectedTab) {
        ChallengesTabbedFragment.selectedTab = selectedTab;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectedTab = startTab;
        // Resetting here makes later instances open on Race unless setStartTab is called again.
        startTab = "Race";
        // A link to "challenges/progress" (after entering steps or a sync) opens on the Progress tab.
        if (getArguments() != null && getArguments().getString("nav_link", "").toLowerCase().endsWith("/progress")) {
            // The nav link check runs after startTab is applied, so it wins over any start tab
            // that was set.
            selectedTab = PROGRESS_TAB;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        setTitle(getResources().getString(R.string.challenges));
        this.savedInstanceState = savedInstanceState;

        rootView = inflater.inflate(R.layout.tabbed_layout, container, false);

        tabContent = (LinearLayout)rootView.findViewById(R.id.tabContentView);
        bar = (TabBar)rootView.findViewById(R.id.tabBarView);
        bar.setDelegate(this);

        infoURL = MhcUtils.getInfoURL("Challenges");

        // The race view is inflated on its own and kept outside tabContent; loadTabContent reuses
        // this one view each time Race is shown.
        raceMapView = inflater.inflate(R.layout.challenges_race_layout, container, false);

        // If no SupportMapFragment with this id is found, onMapReady never runs and map stays
        // null.
        if (map == null) {

            SupportMapFragment mapFrag = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map));
            if (mapFrag != null) {
                mapFrag.getMapAsync(this);
            }
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        task = new ChallengesTask(context);

        task.execute((Void)null);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // The map arrives asynchronously, so it may be set before or after ChallengesTask hands
        // map to the race tab.
        this.map = map;
        setUpMap();
    }

    private void setUpMap() {
        if (map != null) {
            map.getUiSettings().setZoomControlsEnabled(false);
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void loadTabContent(String tab) {

        // Weight 1 with MATCH_PARENT makes the tab view fill the space below the bar.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);

        // tabContent holds one tab view at a time, so the previous tab's view is removed before
        // the new one is added.
        tabContent.removeAllViews();

        View content = null;

        // Each tab loads its own theme block and then rebuilds the tab bar so the bar picks up
        // that theme's styling. An unknown tab name leaves content null.
        if (tab.equals(RACE_TAB)) {
            loadTheme("40");
            MhcThemeManager.makeTabControl(bar);
            bar.reInit();
            // Race reuses the view built in onPostExecute, while Progress and Leaders are rebuilt
            // from cached JSON on each selection without a new request.
            content = raceMapView;
        }
        else if (tab.equals(PROGRESS_TAB)) {
            loadTheme("42");
            MhcThemeManager.makeTabControl(bar);
            bar.reInit();
            ChallengeProgressTab progressTab = new ChallengeProgressTab(getActivity(), mTwoPane);
            content = progressTab.getContent(progressData);
        }
        else if (tab.equals(LEADERS_TAB)) {
            loadTheme("44");
            MhcThemeManager.makeTabControl(bar);
            bar.reInit();
            ChallengesLeadersTab leadersTab = new ChallengesLeadersTab(getActivity(), mTwoPane);
            content = leadersTab.getContent(leadersData);
        }

        tabContent.addView(content, params);
    }

    @SuppressWarnings("unused")
    private class ChallengesTask extends MHCAsyncTask {

        public ChallengesTask(Context c) { super(c); }

        @Override
        protected Boolean doInBackground(Void... voids) {

            String completedMilestone = "";

            try {

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                // Sizes of the leader and user lists requested from the server, sent as strings.
                nameValuePairs.add(new NameValuePair("leaderListLength", "10"));
                nameValuePairs.add(new NameValuePair("userListLength", "17"));

                // The three theme page ids match the ones loadTabContent passes to loadTheme: 40
                // for Race, 42 for Progress and 44 for Leaders.
                pageIds = new String[]{"40", "42","44"};

                JSONObject response = MhcUtils.makeAPIAndMultipleThemeCalls(
                        "getUserChallengeRaceCombined", nameValuePairs, pageIds);

                // check if response is success or not
                if (response.getString("status").equals("success")) {

                    if (response.has("extraData")) {
                        setUnReportedPoints(response.getJSONObject("extraData"));
                    }

                    JSONObject data = response.getJSONObject("data");
                    // getBoolean throws when eligible is missing, and the catch below then turns
                    // the whole fetch into a failure.
                    isEligible = data.getBoolean("eligible");
                    activityEntryText =  MhcUtils.parseJSON(data, "activityEntryExplanationText", "");

                    if (data.has("summary")) {
                        raceData = data.getJSONObject("summary");
                    }

                    // The eligibility fields are added even when there is no summary, so the race
                    // tab always receives them.
                    raceData.put("eligible", data.getBoolean("eligible"));

                    raceData.put("ineligibilityMessage", data.getString("ineligibilityMessage"));

                    if (data.has("progress")) {
                        progressData = data.getJSONObject("progress");
                        if (raceData.length() > 0) {

                            // getBoolean throws when the summary has no isEnded, which also makes
                            // the task fail.
                            boolean raceEnded = raceData.getBoolean("isEnded");

                            progressData.put("isEnded", raceEnded);
                            progressData.put("startDate", raceData.getString("startDate"));

                            // Milestones are read only for an ended race; otherwise
                            // lastCompletedMilestone stays an empty string.
                            if (raceEnded && raceData.has("map")) {
                                JSONObject mapObj = raceData.getJSONObject("map");
                                if (mapObj.has("milestones")) {
                                    JSONArray path = mapObj.getJSONArray("milestones");
                                    // Each completed milestone overwrites the previous one, so the
                                    // last completed one in array order wins: with [A done, B
                                    // done, C not] the result is "B".
                                    for (int p = 0; p < path.length(); p++) {
                                        JSONObject json = path.getJSONObject(p);
                                        boolean isCompleted = json.getBoolean("isCompleted");
                                        if (isCompleted) {
                                            completedMilestone = json.getString("name");
                                        }
                                    }
                                }
                            }

                            // Race fields are copied into progressData so the progress tab can be
                            // built from that one object.
                            progressData.put("lastCompletedMilestone", completedMilestone);
                            progressData.put("activityEntryText", activityEntryText);

                            if (raceData.has("isGracePeriod")) {
                                progressData.put("isGracePeriod", raceData.getBoolean("isGracePeriod"));
                            }

                            if (raceData.has("raceEndedDate")) {
                                progressData.put("raceEndedDate", raceData.getString("raceEndedDate"));
                            }
                        }
                    }

                    if (data.has("leaders")) {
                        leadersData = data.getJSONObject("leaders");
                    }

                    return true;
                }
                else {
                    setError(response);
                    return false;
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            super.onPostExecute(success);

            if (!success) {
                showError();
            }
            else {
                // nothing to do if the activity is gone or finishing
                if ((getActivity() == null) || (getActivity().isFinishing() == true)) {
                    return;
                }
                try {
                    displayEarnedPoints();
                    // load the challenge theme
                    loadTheme("40");
                    // The map may still be null here if onMapReady has not run yet.
                    ChallengesRaceTab raceTab = new ChallengesRaceTab(getActivity(), mTwoPane);
                    raceMapView = raceTab.getContent(raceMapView, raceData, map);

                    // Tabs are added only after a successful fetch, so the bar stays empty while
                    // loading or after an error.
                    bar.addTab(RACE_TAB);
                    bar.addTab(PROGRESS_TAB);
                    bar.addTab(LEADERS_TAB);

                    // init must run after all tabs are added and before a tab is selected or
                    // enabled.
                    bar.init();
                    bar.setSelectedTab(selectedTab);
                    if (isEligible == false) {
                        bar.enableTab(PROGRESS_TAB, false);
                        bar.enableTab(LEADERS_TAB, false);
                    }
                }
                catch (Exception e) {
                }
            }
        }
    }
}
