/*
 * Hosts the health coach screen, a tab bar offering biometrics, health risks or an unavailable
 * notice. Once the activity is created, a background task fetches the combined risk overview with
 * two page themes. It splits userHealthRisks by type into two lists and wraps each list with the
 * shared completion flags and its own chart URL. On the UI thread the task adds tabs according to
 * availability and selects one, and loadTabContent, the TabSelected callback, builds the matching
 * tab view. selectedTab and startTab are static, so their values are shared across instances.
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

public class HealthCoachTabbedFragment extends MhcFragment implements
		TabBar.TabSelected {

	public final static String RISKS_TAB = "My Health Risks",
			BIOMETRICS_TAB = "My Biometrics", UNAVAILABLE_TAB = "Unavailable";
	LinearLayout tabContent;
	String healthCoachUnavailableText;

	/**
	 * Static and shared by every instance; onCreate sets it and loadTabContent updates it on each
	 * tab switch.
	 */
	static String selectedTab = BIOMETRICS_TAB;
	/**
	 * A one-shot override: onCreate consumes it and resets it to biometrics, so setStartTab
	 * affects only the next fragment created.
	 */
	static String startTab = BIOMETRICS_TAB;
	boolean healthRisksAvailable = true;
	boolean biometricsAvailable = true;
	
	TabBar bar;
	private final static String TAG = "HealthCoachTabbedFragment";

	private JSONObject riskData;
	private JSONObject biometricData;
	JSONArray risksList, biometricsList;

	public static void setStartTab(String startTab) {
		HealthCoachTabbedFragment.startTab = startTab;
	}

	private void setSelectedTab(String selectedTab) {
		HealthCoachTabbedFragment.selectedTab = selectedTab;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set the default tab
		setSelectedTab(startTab);
		// set the start
		startTab = BIOMETRICS_TAB;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Init the fragment
		setTitle(getResources().getString(R.string.health_coach));

		View rootView = inflater.inflate(R.layout.tabbed_layout,
				container, false);
		tabContent = (LinearLayout) rootView.findViewById(R.id.tabContentView);
		bar = (TabBar) rootView.findViewById(R.id.tabBarView);
		bar.setDelegate(this);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// load the data
		task = new MyHealthCoachTask(context);
		task.execute((Void) null);
	}

	private class MyHealthCoachTask extends MHCAsyncTask {

		public MyHealthCoachTask(Context context) {
			super(context);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = true;
			try {
				
				// the page Ids
				pageIds = new String[] { "27", "28" };
	
				// request page data
				JSONObject data = MhcUtils.makeAPIAndMultipleThemeCalls(
						"getUserHealthRiskOverviewCombined", null, pageIds);
	
				String status = data.getString("status");
				
				// Any status other than success records the error and returns false, so
				// onPostExecute shows the error instead of tabs.
				if (!status.equals("success")) {
					// error grabbing data
					setError(data);
					return false;
				}
				
				if(data.has("extraData")) {
					setUnReportedPoints(data.getJSONObject("extraData"));
				}
				
				// getting data
				JSONObject theData = data.getJSONObject("data");
				infoURL = theData.getString("infoURL");
				
				String bmURL = theData.getString("biometricSummaryURL");
				String rsURL = theData.getString("summaryURL");
				
				JSONArray userHealthRisks;
				
				JSONObject htData;
				
				// Entries typed "disease" go to the risks list and all others go to the biometrics
				// list. When the key is absent, both lists keep their earlier values, which are
				// null on a first load.
				if(theData.has("userHealthRisks")){
					userHealthRisks = theData.getJSONArray("userHealthRisks");
				
					// build the data arrays 
					biometricsList = new JSONArray();
					risksList = new JSONArray();
					for (int i = 0; i < userHealthRisks.length(); i++) {
						htData = userHealthRisks.getJSONObject(i);
		
						// separate them out onto their right tabs
						if (htData.getString("type").equals("disease")) {
							risksList.put(htData);
						}
						else {
							biometricsList.put(htData);
						}
		
					}
				}
	
				if(theData.has("healthRisksAvailable")){
					healthRisksAvailable = theData.getBoolean("healthRisksAvailable");
				}
				if(theData.has("biometricsAvailable")) {
					biometricsAvailable = theData.getBoolean("biometricsAvailable");
				}
				if(theData.has("healthCoachUnavailableText")) {
					healthCoachUnavailableText = theData.getString("healthCoachUnavailableText");
				}
				
				// One flags object is shared by both tab payloads. Absent keys default to not
				// incomplete, empty text and completed, so the tabs are built as if the data were
				// complete.
				htData = new JSONObject();
				if(theData.has("dataIncomplete")){
					htData.put("dataIncomplete",theData.getBoolean("dataIncomplete"));
				} else {
					htData.put("dataIncomplete", false);
				}
				if(theData.has("dataIncompleteText")){
					htData.put("dataIncompleteText",theData.getString("dataIncompleteText"));
				} else {
					htData.put("dataIncompleteText","");
				}
				if (theData.has("biometricsCompleted")) {
					htData.put("biometricsCompleted", theData.getBoolean("biometricsCompleted"));
				} else {
					htData.put("biometricsCompleted", true);
				}
				if (theData.has("healthAssessmentCompleted")) {
					htData.put("healthAssessmentCompleted", theData.getBoolean("healthAssessmentCompleted"));
				} else {
					htData.put("healthAssessmentCompleted", true);
				}
				
				// populating string data
				biometricData = new JSONObject();
				biometricData.put("healthCoachData", htData);
				biometricData.put("healthCoachList", biometricsList);
				biometricData.put("chartURL", bmURL);
				
				riskData = new JSONObject();
				riskData.put("healthCoachData", htData);
				riskData.put("healthCoachList", risksList);
				riskData.put("chartURL", rsURL);
			} catch (Exception e) {
				Log.e(TAG, "Exception", e);
				result = false;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (!result) {
				showError();
				return;
			}

			// Skips building tabs once the activity is gone or finishing.
			if (getActivity() != null && !getActivity().isFinishing())

				try {

					// show points earned
					displayEarnedPoints();
					
					// Tabs are added biometrics first. When only one source is available,
					// selectedTab is forced to that source, overriding the start tab; when neither
					// is available, only the unavailable tab is added. For example, with risks
					// only, the bar gets RISKS_TAB and it is selected.
					if (biometricsAvailable) {
						bar.addTab(BIOMETRICS_TAB);
						if(!healthRisksAvailable)
							selectedTab = BIOMETRICS_TAB;
					}
					if (healthRisksAvailable) {
						bar.addTab(RISKS_TAB);
						if(!biometricsAvailable)
							selectedTab = RISKS_TAB;
					}
					if(!healthRisksAvailable && !biometricsAvailable) {
						bar.addTab(UNAVAILABLE_TAB);
						selectedTab = UNAVAILABLE_TAB;
					}
					bar.init();
					bar.setSelectedTab(selectedTab);
					// A bar with a single child view offers no choice, so it is hidden.
					if (bar.getChildCount() == 1) {
						bar.setVisibility(View.GONE);
					}
				} catch (Exception e) {

				}
		} // on post execute
	}

	/**
	 * Loads a tab view glob.
	 */
	@Override
	public void loadTabContent(String tab) {

		// Filling both ways with weight 1 makes the tab view take all the space in tabContent.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT, 1f);
		View view = null;
		selectedTab = tab;
		// Only one tab view is kept, so the previous one is removed before the new one is added.
		tabContent.removeAllViews();

		if (tab.equals(BIOMETRICS_TAB)) {
			// These are the same page ids fetched in the task. The page theme is loaded before the
			// bar is restyled and reinitialised.
			loadTheme("27");
			MhcThemeManager.makeTabControl(bar);
			bar.reInit();

			HealthCoachBiometricsTab bioTab = new HealthCoachBiometricsTab(
					getActivity(), mTwoPane);
			view = bioTab.getContent(biometricData);
		}

		else if (tab.equals(RISKS_TAB)) {
			loadTheme("28");
			MhcThemeManager.makeTabControl(bar);
			bar.reInit();

			HealthCoachRisksTab listTab = new HealthCoachRisksTab(getActivity(),
					mTwoPane);
			view = listTab.getContent(riskData);

		}
		else if (tab.equals(UNAVAILABLE_TAB)) {
			
			// The unavailable tab loads no page theme and receives the text from the response,
			// which stays null if that key was missing.
			HealthCoachUnavailableTab unTab = new HealthCoachUnavailableTab(getActivity(), mTwoPane);
			view = unTab.getContent(healthCoachUnavailableText);
		}

		tabContent.addView(view, params);
	}
}
