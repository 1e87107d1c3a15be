/*
 * Hosts the three reimbursements tabs and the plan-year data they share. onCreate resolves the
 * opening tab from a navigation link, and onActivityCreated starts a background fetch. The fetch
 * fills the plan-year labels, the label-to-id map and the spinner adapter, choosing the priority
 * plan year unless stickyPlanYear is set. onPostExecute adds the tabs to the bar. loadTabContent,
 * the TabBar.TabSelected callback, builds a new tab object on each switch. Static fields for tab,
 * index and plan-year id carry the selection across instances. Each tab registers through
 * initSpinner, so a spinner change reaches the delegate of the currently selected tab.
 */
package com.obberex.mhc;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhc.widgets.TabBar;
import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReimbursementsTabbedFragment extends MhcFragment implements TabBar.TabSelected {

	private static final String TAG = "ReimbursementsTabbedFragment";
	 
	/**
	 * These ids are also the labels given to the tab bar and the keys of spinnerDelegates.
	 */
	public static final String SUMMARY_TAB = "Summary", AVAILABLE_TAB="Available",  HISTORY_TAB="History";

	ArrayAdapter<String> spinnerDataAdapter;

	/**
	 * startTab is where the next opening begins and selectedTab is the tab shown now.
	 */
	static String startTab = "Summary";
	static String selectedTab = "Summary";
	/**
	 * Shared with the tabs: index 0 is the blank entry, plan years start at 1, and id "0" stands
	 * for the priority plan year.
	 */
	public static int selectedIndex  = 0;
	public static String selectedPlanYearId = "0";

	TabBar bar;

	LinearLayout tabContent;
	
	JSONObject data;
	JSONArray planYears;
	boolean isEligible = true;
	/**
	 * When true, the priority plan year does not override the stored selection on the next load.
	 * It is cleared after every load. Static, since a change reloads the screen in a new instance.
	 */
	static boolean stickyPlanYear = false;
		
	/**
	 * Spinner labels: a blank first entry, then one date range per plan year, so index i+1 is
	 * planYears[i].
	 */
	ArrayList<String> planYearList = new ArrayList<String>();
	/**
	 * Maps each label to its plan year id; two plan years with the same date range share one key
	 * and the later id wins.
	 */
	HashMap<String, String> planYearsMap =  new HashMap<String, String>();
	/**
	 * Keyed by tab id; a tab that is rebuilt replaces its earlier entry.
	 */
	HashMap<String, PlanYearSelected> spinnerDelegates = new HashMap<String, ReimbursementsTabbedFragment.PlanYearSelected>();
	
	public static void setStartTab( String tabId) {
		startTab = tabId;
	}
	
	public static void setSelectedTab(String tabId) {
		selectedTab = tabId;
	}
	
	public static void setSelectedIndex(int index, String planId) {
		selectedIndex = index;
		selectedPlanYearId = planId;
	}

	public static void goToTab(String tag) {
		selectedTab = tag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A link such as "reimbursement/available" opens on its tab.
		for (String tab : new String[] {SUMMARY_TAB, AVAILABLE_TAB, HISTORY_TAB})
			if (getArguments().getString("nav_link", "").equalsIgnoreCase("reimbursement/" + tab))
				setStartTab(tab);

		// The resolved start tab becomes the current tab, before startTab is reset.
		selectedTab = startTab;

		// ensures next start is at summary
		startTab = SUMMARY_TAB;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setTitle(getResources().getString(
				R.string.reimbursements));
		View tabbedView = inflater.inflate(R.layout.tabbed_layout, container, false);

		tabContent = (LinearLayout) tabbedView.findViewById(R.id.tabContentView);

		bar = (TabBar) tabbedView.findViewById(R.id.tabBarView);
		bar.setDelegate(this);

		infoURL = MhcUtils.getInfoURL("Reimbursements");

		return tabbedView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// Data is fetched on each activity creation; tabs are added only after the fetch finishes.
		task = new ReimbursementTask(context);
		task.execute((Void) null);
	}

	public void enableTab(String tab, boolean enable) {
		bar.enableTab(tab, enable);
	}

	@Override
	public void loadTabContent(String tag) {

		setSelectedTab(tag);
		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f);

		tabContent.removeAllViews();

		View contentView = null;

		if (tag.equals(SUMMARY_TAB)) {
			
			// Applies the same page id that the fetch requested themes for, then restyles and
			// rebuilds the tab bar before the new tab is built.
			loadTheme("61");
			
			MhcThemeManager.makeTabControl(bar);
			bar.reInit();
		
			ReimbursementsSummaryTab summary = new ReimbursementsSummaryTab(
					this, mTwoPane);
			contentView = summary.getContent(data);
			
		} else if (tag.equals(AVAILABLE_TAB)) {
			
			loadTheme("62");
			
			MhcThemeManager.makeTabControl(bar);
			bar.reInit();
			
			ReimbursementsAvailableTab available = new ReimbursementsAvailableTab(
					this, mTwoPane);
			contentView = available.getContent(data);
			

		} else if (tag.equals(HISTORY_TAB)) {
			
			loadTheme("63");
			
			MhcThemeManager.makeTabControl(bar);
			bar.reInit();
			
			ReimbursementsHistoryTab history = new ReimbursementsHistoryTab(
					this, mTwoPane);
			contentView = history.getContent(data);
			

		} 
			
		// The container was emptied above, so only the newly built tab is shown.
		tabContent.addView(contentView, lParams);

	}
	
	public interface PlanYearSelected {
		public void updateDisplay(String planYearId);
	}

	public void initSpinner(Spinner planSpinner, PlanYearSelected selected,
			String tab) {

		// Registers the tab before the listener exists, so the first selection event can already
		// reach it.
		spinnerDelegates.put(tab, selected);

		planSpinner.setAdapter(getSpinnerDataAdapter());

		planSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View selectedItem,
					int position, long id) {

				try {

					TextView selected = (TextView) selectedItem;

					MhcThemeManager.styleSpinnerSelectedItem(selected);
					selected.setPadding(3, 3, 3, 3); // Set padding

					String planYearId = getPlanYearsMap().get(
							selected.getText().toString());

					// The blank entry has no id and falls back to "0", the priority plan year.
					if(planYearId == null)
						planYearId = "0";
					
					ReimbursementsTabbedFragment.setSelectedIndex(position, planYearId);

					// The delegate is chosen by the current selectedTab, not by which spinner
					// fired.
					PlanYearSelected delegate = spinnerDelegates
							.get(selectedTab);

					if (delegate != null)
						delegate.updateDisplay(planYearId);

				} catch (Exception e) {

					e.printStackTrace();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	private class ReimbursementTask extends MHCAsyncTask {

		public ReimbursementTask(Context _context) {
			super(_context);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				String menuAction = "getReimbursementPlanYears";
				// Page ids whose themes are fetched together with the data.
				pageIds =   new String[] {"61", "62", "63" };

				List<NameValuePair> replacableParams = null;

				// Get the data
				JSONObject responseObject = MhcUtils
						.makeAPIAndMultipleThemeCalls(menuAction,
								replacableParams, pageIds);
				// A non-success status stores the error for showError in onPostExecute.
				if (!responseObject.getString("status").equals("success")) {
					setError(responseObject);
					return false;
				}

				if (responseObject.has("extraData")) {

					setUnReportedPoints(responseObject.getJSONObject("extraData"));
					
				}

				data = responseObject.getJSONObject("data");

				JSONObject currentPlanYear;
				
				if (data.has("planYears")) {

					// Cleared so a reload does not add a second copy of every label.
					planYearList.clear();
					planYearsMap.clear();

					planYearList.add("");

					planYears = data.getJSONArray("planYears");
					String date = "";
					for (int i = 0; i < planYears.length(); i++) {

						currentPlanYear = planYears.getJSONObject(i);

						JSONObject summary = currentPlanYear.getJSONObject("reimbursementPlanSummary");

						// The label is "start - end" in MM/dd/yyyy, only the start when the end is
						// missing, or " - end" when the start is missing.
						date  = "";
						
						if (summary.has("planStartDate")) {
							date += MhcUtils.formatDateString(
									summary.getString("planStartDate"),
									"yyyy-MM-dd", "MM/dd/yyyy");
						}

						if (summary.has("planEndDate")) {
							date += " - " + MhcUtils.formatDateString(
									summary.getString("planEndDate"),
									"yyyy-MM-dd", "MM/dd/yyyy");
						}

						planYearList.add(date);

						String planYearId = currentPlanYear.getString("planYearId");

						planYearsMap.put(date, planYearId);
						// set priority
						Boolean priority = false;
						
						if(currentPlanYear.has("priority"))
							priority = currentPlanYear.getBoolean("priority");

						// The priority year's index is i+1 to skip the blank entry; if several
						// years are flagged, the last one wins.
						if (priority && !stickyPlanYear) {
							selectedPlanYearId = planYearId;
							selectedIndex = i + 1;
						}
					}
				}

				// Cleared after every load, whether or not plan years were present.
				stickyPlanYear = false;  //reset the sticky year.
				
				spinnerDataAdapter = new ArrayAdapter<String>(
						getActivity(),
						android.R.layout.simple_spinner_item, planYearList) {

					@Override
					public View getDropDownView(int position, View convertView,
							ViewGroup parent) {

						View view;

						// Position 0 becomes a zero-height hidden row, so the blank entry cannot
						// be picked from the list but still shows when selected.
						if (position == 0) {
							TextView tv = new TextView(getContext());
							tv.setHeight(0);
							tv.setVisibility(View.GONE);
							view = tv;

						} else {
							// Pass convertView as null to prevent reuse of
							// special case views
							view = super.getDropDownView(position, null, parent);
							MhcThemeManager.styleField((TextView) view, 0);
						}

						// Hide scrollbar
						parent.setVerticalScrollBarEnabled(false);

						return view;
					}
				};

				spinnerDataAdapter
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			} catch (Exception e) {

				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result == false) {
				showError();
			} else {
				
				// The fragment may have left its activity during the fetch, and then nothing is
				// built.
				if (getActivity() == null || getActivity().isFinishing()) {
					return;
				}

				try {
					
					displayEarnedPoints();

					bar.addTab(SUMMARY_TAB);
					bar.addTab(AVAILABLE_TAB);
					bar.addTab(HISTORY_TAB);

					bar.init();
					
					// Opens the tab resolved in onCreate or set while this fragment was shown.
					bar.setSelectedTab(selectedTab);
					
				} catch(Exception e) {
					
					Log.e(TAG, e.getMessage());
				}
			}
		}
	}

	public ArrayList<String> getPlanYearList() {
		return planYearList;
	}

	public void setPlanYearList(ArrayList<String> planYearList) {
		this.planYearList = planYearList;
	}

	public HashMap<String, String> getPlanYearsMap() {
		return planYearsMap;
	}

	public void setPlanYearsMap(HashMap<String, String> planYearsMap) {
		this.planYearsMap = planYearsMap;
	}

	public ArrayAdapter<String> getSpinnerDataAdapter() {
		return spinnerDataAdapter;
	}

	public void setSpinnerDataAdapter(ArrayAdapter<String> spinnerDataAdapter) {
		this.spinnerDataAdapter = spinnerDataAdapter;
	}

	public boolean isStickyPlanYear() {
		return stickyPlanYear;
	}

	public void setStickyPlanYear(boolean stickyPlanYear) {
		// Writes the static flag, so the setting outlives this instance and applies to the next
		// load.
		this.stickyPlanYear = stickyPlanYear;
	}
}
