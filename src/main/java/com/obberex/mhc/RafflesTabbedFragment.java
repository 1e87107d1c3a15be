/*
 * Shows the user's raffles split across three tabs, with each tab styled by its own server theme.
 * onCreate fixes which tab opens first from the static startTab, and onActivityCreated starts
 * GetRaffleTask. That task fetches the raffles and the three themes in the background and sorts
 * each raffle by its status into currentData, upcomingData or historyData. On success
 * onPostExecute adds the tabs and selects selectedTab. The TabBar, with this fragment as its
 * delegate, then drives loadTabContent, which rebuilds the content area from the matching array.
 */
package com.obberex.mhc;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhc.widgets.TabBar;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A fragment that shows the user's raffles in "Current", "Upcoming" and "History" tabs.
 */
public class RafflesTabbedFragment extends MhcFragment implements TabBar.TabSelected {
    private static final String TAG = RafflesTabbedFragment.class.getSimpleName();
    public static final String CURRENT_TAB = "Current";
    public static final String UPCOMING_TAB = "Upcoming";
    public static final String HISTORY_TAB = "History";

    static String startTab = CURRENT_TAB; // this will be "Current" unless another tab is set through setStartTab().
    /**
     * Static, so it is shared by every instance of this class; loadTabContent updates it and
     * onPostExecute reselects it.
     */
    static String selectedTab = CURRENT_TAB; // this will be "Current", "Upcoming" or "History"

    TabBar bar;
    LinearLayout tabContent;

    JSONArray currentData = new JSONArray();
    JSONArray upcomingData = new JSONArray();
    JSONArray historyData = new JSONArray();

    /**
     * A one-shot setting that must be called before the fragment's onCreate. For example,
     * setStartTab(HISTORY_TAB) makes the next fragment open on History, but onCreate resets
     * startTab, so a later fragment created without this call opens on Current.
     */
    public static void setStartTab(String tabName) {
        startTab = tabName;
    }

    private void setSelectedTab(String tabName) {
        selectedTab = tabName;
    }

    public RafflesTabbedFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // set to the passed in startTab only when fragment is created and reset back to CURRENT_TAB.
        selectedTab = startTab;
        startTab=CURRENT_TAB;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitle(getResources().getString(R.string.raffles));
        View rootView = inflater.inflate(R.layout.tabbed_layout, container, false);
        tabContent = (LinearLayout) rootView.findViewById(R.id.tabContentView);
        bar = (TabBar) rootView.findViewById(R.id.tabBarView);

        // assign the callback methods of the tab control.
        bar.setDelegate( this );
        // infoURL is inherited from MhcFragment and is set here with the info address for the
        // Raffles section.
        infoURL=MhcUtils.getInfoURL("Raffles");
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Started after the view exists because onPostExecute adds tabs to bar, which onCreateView
        // assigns.
        task = new GetRaffleTask(context);
        task.execute((Void) null);
    }

    @Override
    public void loadTabContent(String tabName) {

        // MATCH_PARENT with weight 1.0 lets the tab's view fill the whole content area.
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);

        View result = null;
        setSelectedTab(tabName);
        // Clears the previous tab's view so that only the selected tab's content is shown.
        tabContent.removeAllViews();

        // tabName is expected to be one of the three tab constants. Each branch loads the theme
        // whose id matches a pageId fetched by GetRaffleTask, restyles the bar with it, and only
        // then re-initialises the bar.
        if (tabName.equals(CURRENT_TAB)) {
            loadTheme("102");
            MhcThemeManager.makeTabControl(bar);
            bar.reInit();

            // A new RafflesTab is built on every tab switch, so the view always reflects the
            // arrays last filled by GetRaffleTask.
            result = new RafflesTab(getActivity(), mTwoPane).getContent(currentData, selectedTab);
        } else if (tabName.equals(UPCOMING_TAB)) {
            loadTheme("103");
            MhcThemeManager.makeTabControl(bar);
            bar.reInit();

            result = new RafflesTab(getActivity(), mTwoPane).getContent(upcomingData, selectedTab);
        } else if (tabName.equals(HISTORY_TAB)) {
            loadTheme("104");
            MhcThemeManager.makeTabControl(bar);
            bar.reInit();

            result = new RafflesTab(getActivity(), mTwoPane).getContent(historyData, selectedTab);
        }
        tabContent.addView(result, cp);
    }

    /**
     * Loads the user's raffles and themes from the MHC server and sorts the raffles into the tabs.
     */
    private class GetRaffleTask extends MHCAsyncTask {

        public GetRaffleTask(Context context) {
            super(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject json;
                // These are the same theme ids that loadTabContent later applies for Current,
                // Upcoming and History.
                pageIds = new String[]{"102", "103", "104"};
                json = MhcUtils.makeAPIAndMultipleThemeCalls("getUserRaffles",
                        null, pageIds);

                // A non-success status records the server error and returns false, which makes
                // onPostExecute call showError instead of building tabs.
                if (!json.getString("status").equals("success")) {
                    setError(json);
                    return false;
                }

                if (json.has("extraData")) {
                    setUnReportedPoints(json.getJSONObject("extraData"));
                }

                JSONArray data = json.getJSONArray("data");
                // Fresh arrays replace the old ones, so running the task again does not duplicate
                // raffles. They are filled on the background thread and read on the UI thread only
                // after onPostExecute.
                currentData = new JSONArray();
                upcomingData = new JSONArray();
                historyData = new JSONArray();
                for (int i = 0; i < data.length(); i++) {
                    JSONObject raffle = data.getJSONObject(i);
                    // The status is lower-cased and defaults to "" when missing. "Active" or
                    // "closed" goes to Current and "Scheduled" goes to Upcoming. Any other value,
                    // including a missing status, lands in History.
                    String status = MhcUtils.parseJSON(raffle, "status", "").toLowerCase();
                    if (status.equals("active") || status.equals("closed")) {
                        currentData.put(raffle);
                    } else if (status.equals("scheduled")) {
                        upcomingData.put(raffle);
                    } else {
                        historyData.put(raffle);
                    }
                }
            } catch (Exception e) {
                // Any failure, such as a missing status or data key, is logged and reported as
                // false.
                Log.e(TAG, "Exception", e);
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            if (!success) {
                showError();
            } else {
                try{
                    // Skips all UI work when the fragment is detached or its activity is closing,
                    // because bar and the views may no longer be usable.
                    if (getActivity() == null || getActivity().isFinishing())
                        return;
                    displayEarnedPoints();

                    // Tabs are added in a fixed order and initialised before setSelectedTab
                    // reopens the tab chosen in onCreate.
                    bar.addTab(CURRENT_TAB);
                    bar.addTab(UPCOMING_TAB);
                    bar.addTab(HISTORY_TAB);
                    bar.init();
                    bar.setSelectedTab(selectedTab);
                } catch (Exception e2) {
                    // ignore.
                }
            }
        }
    }
}
