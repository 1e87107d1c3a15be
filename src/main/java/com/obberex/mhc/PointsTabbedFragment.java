/*
 * Backs a points screen split into four tabs (Summary, Available, Rewards, History) whose data
 * comes from one background request. onActivityCreated starts PointsListTask. The task calls the
 * combined points API together with the theme pages 53 to 56, then builds one JSON bundle per tab.
 * When it succeeds, onPostExecute adds the four tabs and selects the starting one. loadTabContent
 * is the TabBar.TabSelected callback: it applies the tab's theme and builds that tab's view from
 * its prebuilt bundle, so it depends on the task having filled these fields first.
 */
package com.obberex.mhc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obberex.mhc.data.MhcAppUser;
import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhc.widgets.TabBar;
import com.obberex.mhcsdk.MhcUser;
import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PointsTabbedFragment extends MhcFragment implements TabBar.TabSelected {

	private static final String TAG = "PointsTabbedFragment";

	/**
	 * These names are both the TabBar labels and the keys that loadTabContent compares with
	 * equals, so they must match exactly.
	 */
	public static final String SUMMARY_TAB = "Summary";
	public static final String AVAILABLE_TAB = "Available";
	public static final String REWARDS_TAB = "Rewards";
	public static final String HISTORY_TAB = "History";

	LinearLayout tabContent;
	TabBar bar;

	/**
	 * Each bundle stays null until PointsListTask succeeds; each is passed unchanged to its tab's
	 * getContent.
	 */
	private JSONObject summaryData;
	private JSONObject rewardsData;
	private JSONObject availableData;
	private JSONObject historyData;

	/**
	 * Static, so setStartTab can be called before the fragment exists; onCreate consumes the value
	 * once.
	 */
	static String startTab = SUMMARY_TAB;
	static String selectedTab = SUMMARY_TAB;

	Resources resources;
	String packageName;

	public static void setStartTab(String tab) {
		startTab = tab;
	}

	private void setSelectedTab(String tab) {
		selectedTab = tab;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Resetting startTab makes a request apply to one creation only: after
		// setStartTab(HISTORY_TAB), this fragment opens on History, but the next new one opens on
		// Summary.
		selectedTab = startTab;
		startTab = SUMMARY_TAB;
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		setTitle(getResources().getString(R.string.points));

		View view = inflater.inflate(R.layout.tabbed_layout, container, false);

		tabContent = (LinearLayout) view.findViewById(R.id.tabContentView);
		bar = (TabBar) view.findViewById(R.id.tabBarView);
		bar.setDelegate(this);

		infoURL = MhcUtils.getInfoURL("Points");

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Cached here because doInBackground reads them for getIdentifier, so they must be set
		// before the task is executed.
		packageName = getActivity().getPackageName();
		resources = getResources();

		task = new PointsListTask(context);
		task.execute((Void) null);

	}

	@Override
	public void loadTabContent(String tabItem) {

		View tabView = null;
		// MATCH_PARENT in both directions with weight 1 makes the tab view fill tabContent.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);

		// Clears the previous tab so only one tab view is shown at a time.
		tabContent.removeAllViews();

		if (tabItem.equals(SUMMARY_TAB)) {
			// The theme ids 53 to 56 are the same pageIds that PointsListTask fetches; after each
			// theme load, the tab control styling and the bar are set up again.
			loadTheme("53");
			MhcThemeManager.makeTabControl(bar);
			bar.reInit();
			tabView = new PointsSummaryTab(getActivity(), mTwoPane).getContent(summaryData);
		} else if (tabItem.equals(AVAILABLE_TAB)) {
			loadTheme("54");
			MhcThemeManager.makeTabControl(bar);
			bar.reInit();
			tabView = new PointsAvailableTab(getActivity(), mTwoPane).getContent(availableData);
		} else if (tabItem.equals(REWARDS_TAB)) {
			loadTheme("55");
			MhcThemeManager.makeTabControl(bar);
			bar.reInit();
			tabView = new PointsRewardsTab(getActivity(), mTwoPane).getContent(rewardsData);
		} else if (tabItem.equals(HISTORY_TAB)) {
			loadTheme("56");
			MhcThemeManager.makeTabControl(bar);
			bar.reInit();
			tabView = new PointsHistoryTab(getActivity(), mTwoPane).getContent(historyData);
		}

		// tabItem is expected to be one of the four tab constants, because only those set tabView.
		tabContent.addView(tabView, layoutParams);

	}

	/**
	 * Fetches and reshapes all points data off the UI thread, and returns true only when every
	 * bundle was built.
	 */
	private class PointsListTask extends MHCAsyncTask {

		public PointsListTask(Context context) {
			super(context);
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			try {
				List<NameValuePair> values = new ArrayList<NameValuePair>();
				values.add(new NameValuePair("returnCombinedList", "1"));

				// Asks the server for activities only when the activity tracker module is enabled.
				if (MhcAppUser.getInstance().isModuleEnabled(MhcAppUser.Menu.ACTIVITY_TRACKER))
					values.add(new NameValuePair("includeActivities", "1"));
				else
					values.add(new NameValuePair("includeActivities", "0"));

				pageIds = new String[] {"53", "54", "55", "56"};

				JSONObject contentResult = MhcUtils.makeAPIAndMultipleThemeCalls("getPointsCombined", values, pageIds);

				// A non-success status is passed to setError and the task returns false, which
				// makes onPostExecute show the error.
				if (contentResult.getString("status").equals("success")) {

					if(contentResult.has("extraData"))
						setUnReportedPoints(contentResult.getJSONObject("extraData"));

					JSONObject data = contentResult.getJSONObject("data");
					JSONObject pointsPlanSummary = data.getJSONObject("pointsPlanSummary");

					JSONArray availablePoints = data.getJSONArray("pointsAvailable");
					JSONArray pointsHistory = data.getJSONArray("pointsHistory");
					JSONArray levels = data.getJSONArray("levels");

					//put the commonly used data in a separate json
					JSONObject pointsData = new JSONObject();
					pointsData.put("currentLevelPoints", pointsPlanSummary.getString("currentLevelPoints"));
					pointsData.put("totalPoints", pointsPlanSummary.getString("pointsThisBenefitYear"));
					pointsData.put("completedLevelName", pointsPlanSummary.getString("completedLevelName"));
					pointsData.put("nextLevelPoints", pointsPlanSummary.getString("nextLevelPoints"));
					pointsData.put("nextLevel", pointsPlanSummary.getString("nextLevel"));
					pointsData.put("nextLevelName", pointsPlanSummary.getString("nextLevelName"));
					pointsData.put("nextLevelRewardText", pointsPlanSummary.getString("nextLevelRewardText"));
					// For example, completedLevel "3" looks up the drawable "level3";
					// getIdentifier yields 0 when no such drawable exists.
					String resourceName = "level" + pointsPlanSummary.getString("completedLevel");
					pointsData.put("completedLevelImage", resources.getIdentifier(resourceName, "drawable", packageName));
					// Defaults to false when the server omits maxedOut.
					pointsData.put("maxedOut", pointsPlanSummary.has("maxedOut") ? pointsPlanSummary.getBoolean("maxedOut") : false);
					pointsData.put("summaryDisplayText", pointsPlanSummary.getString("summaryDisplayText"));

					summaryData = new JSONObject();
					summaryData.put("pointsData", pointsData);

					// A recommended reward is added only when the key is present, not JSON null
					// and has at least one field.
					if(pointsPlanSummary.has("recommendedRewardItem") && !pointsPlanSummary.isNull("recommendedRewardItem")) {
						JSONObject recommendedRewardInput = pointsPlanSummary.getJSONObject("recommendedRewardItem");
						if(recommendedRewardInput != null && recommendedRewardInput.length() > 0) {

							JSONObject recommendedReward = new JSONObject();

							// fails the item when it has no numeric id
							recommendedRewardInput.getInt("id");
							String itemId =	recommendedRewardInput.getString("itemID");
							String reward = recommendedRewardInput.getString("paymentString");
							String name = recommendedRewardInput.getString("name");

							// With itemID "42", this gives "Points/point-42".
							String linkText = "Points/point-" + itemId;
							recommendedReward.put("itemID", itemId);
							recommendedReward.put("reward", reward);
							recommendedReward.put("description", name);
							recommendedReward.put("inAppLink", linkText);

							if (recommendedRewardInput.has("frequencyText"))
								recommendedReward.put("frequencyText", recommendedRewardInput.getString("frequencyText"));

							summaryData.put("recommendedRewardItem", recommendedReward);
						}
					}

					if(pointsPlanSummary.has("summaryDescription"))
						summaryData.put("summaryDescription", pointsPlanSummary.getString("summaryDescription"));

					String chartUrl = data.getString("pointChartURL");

					Point dimension = MhcUIHelper.getDeviceSize(getActivity());
					//convert the pixels to dips
					float scale = context.getResources().getDisplayMetrics().density;

					// For example, a 1080 px width at density 3 with a boundary width of 20 gives
					// 360 - 20 = 340; in two-pane mode the boundary is not subtracted and the
					// result is 1080 * 0.5 / 3 = 180.
					int chartWidth = (int) ((MhcUIHelper.getDeviceWidth(getActivity()) / scale) - MhcUser.getInstance().theme.getCbBoundaryWidth());
					if (mTwoPane)
						chartWidth = (int) (dimension.x * 0.5 / scale); //if in two pane mode

					// The height is a quarter of the screen height in dips, or a third in
					// landscape; for example, 1920 px at density 3 gives 160, and a landscape
					// height of 1080 gives 120.
					int chartHeight = (int) (dimension.y / (scale * 4));

					if (MhcUIHelper.isInLandscapeMode(getActivity()))
						chartHeight = (int) (dimension.y / (scale * 3));

					// The size is appended as path segments, for example "340/160/".
					chartUrl += chartWidth + "/" + chartHeight + "/";

					// Only these three bundles carry the chart URL; summaryData has none.
					availableData = new JSONObject();
					availableData.put("pointsData", pointsData);
					availableData.put("availableList", availablePoints);
					availableData.put("chartURL", chartUrl);

					historyData = new JSONObject();
					historyData.put("pointsData", pointsData);
					historyData.put("historyList", pointsHistory);
					historyData.put("chartURL", chartUrl);

					rewardsData = new JSONObject();
					rewardsData.put("pointsData", pointsData);
					rewardsData.put("rewardsList", levels);
					rewardsData.put("chartURL", chartUrl);
				} else {
					setError(contentResult);
					return false;
				}

			} catch (Exception ex) {
				// Any exception, such as a missing JSON key, is logged and reported as failure.
				Log.e(TAG, "Exception", ex);
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			super.onPostExecute(success);

			// On failure no tabs are added, so loadTabContent is never triggered with empty
			// bundles.
			if (!success) {
				showError();
				return;
			}

			// The activity may have been closed while the request ran.
			if (getActivity() != null && !getActivity().isFinishing()) {
				try {

					displayEarnedPoints();

					bar.addTab(SUMMARY_TAB);
					bar.addTab(AVAILABLE_TAB);
					bar.addTab(REWARDS_TAB);
					bar.addTab(HISTORY_TAB);
					// The bar is initialised after all tabs are added and before the tab chosen in
					// onCreate is selected.
					bar.init();
					bar.setSelectedTab(selectedTab);
				} catch(Exception ex) {}
			}

		}
	}

}
