/*
 * Runs the activity tracker screen, which has a Summary tab and a History tab. When the activity
 * is created, two background tasks start. One reads the activity plan summary into ua and the
 * manual-entry and linked-account flags, and decides showChart. The other fills stepList with the
 * last 30 days of daily steps. Once the summary task succeeds it adds both tabs to the bar and
 * selects selectedTab. loadTabContent, the TabBar.TabSelected callback, then rebuilds the tab area
 * from whatever those fields hold at that moment.
 */
package com.obberex.mhc;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obberex.mhc.data.UserActivity;
import com.obberex.mhc.data.UserExternalAccount;
import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhc.widgets.TabBar;
import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityTrackerTabbedFragment extends MhcFragment  implements TabBar.TabSelected {
	public static final String SUMMARY_TAB = "Summary";
	public static final String HISTORY_TAB = "History";
	private static final String TAG = "ActTrackerTabbedFrag";
	TabBar bar;
	LinearLayout tabContent;
	/**
	 * Static, so the value is shared by every instance and survives the fragment being recreated.
	 * A caller can set startTab before creation to open on a tab other than Summary.
	 */
	static String selectedTab = SUMMARY_TAB;
	static String startTab = SUMMARY_TAB;
	private View rootView;
	boolean hasLinkedAccount = false;
	boolean allowsManualActivityEntry = false;
	/**
	 * Kept as the raw string from the response and handed unchanged to the manual-entry views.
	 * Defaults to empty when the key is absent.
	 */
	String numberOfPastDaysAllowed = "";
	String activityEntryText = "";
	UserActivity ua;
	int stepsThisBenefitYear = 0;
	/**
	 * Chooses between the chart summary and the no-linked-accounts content. It is only set to
	 * true, inside ActivityTrackerTask.
	 */
	boolean showChart = false;
	ArrayList<UserExternalAccount> accounts = new ArrayList<UserExternalAccount>();
	ArrayList<NameValuePair> stepList = new ArrayList<NameValuePair>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
      	// startTab is copied into selectedTab and then reset, so a requested start tab applies to
      	// one creation only and later screens open on Summary.
      	selectedTab = startTab;
      	startTab = SUMMARY_TAB;
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                Bundle savedInstanceState) {
		setTitle(getResources().getString(R.string.activity_tracker));
	    rootView = inflater.inflate(R.layout.tabbed_layout, container, false);
	    tabContent = (LinearLayout) rootView.findViewById(R.id.tabContentView);
	    bar = (TabBar)rootView.findViewById(R.id.tabBarView); 
	    bar.setDelegate(this);
	    // The fragment instance is retained across configuration changes, so the fetched fields
	    // keep their values.
	    setRetainInstance(true);
	    return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Both tasks are started at once and run independently. Afterwards the task field refers
		// to the history task.
		task = new ActivityTrackerTask(context);
		task.execute((Void) null);
		
		task = new ActivityHistoryTask(context);
		task.execute((Void) null);
	}
	
	@Override
	public void loadTabContent(String tab) {
		View item = null;
		// Weight 1.0 with MATCH_PARENT lets the single tab view fill the content area.
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
		// Only one tab's view is shown at a time, so the previous one is removed before the new
		// one is built.
		tabContent.removeAllViews();
		if(tab.equals(SUMMARY_TAB)) {
			// The theme id matches the page id that ActivityTrackerTask passes to
			// makePageAPIAndThemeCalls. The History branch uses the history task's id in the same
			// way.
			loadTheme("20");
			MhcThemeManager.makeTabControl(bar);
			bar.reInit();
			// For example, no linked account with manual entry allowed but zero steps this benefit
			// year leaves showChart false. The user then sees the manual-entry or no-account
			// content instead of the chart.
			if (!showChart || ua == null) {// nothing to chart yet
				ActivityTrackerNoLinkedAccountsFragment t = new ActivityTrackerNoLinkedAccountsFragment();
				item = t.getContent(getActivity(), allowsManualActivityEntry, 
						activityEntryText, numberOfPastDaysAllowed);
			} else {
				ActivityTrackerSummaryTab t = new ActivityTrackerSummaryTab(getActivity(), mTwoPane);
				item = t.getContent(ua);
			}
		} else if(tab.equals(HISTORY_TAB)) {
			loadTheme("21");
			MhcThemeManager.makeTabControl(bar);
			bar.reInit();
			// stepList is read at the moment the tab is selected, so it shows whatever the history
			// task has stored by then.
			ActivityTrackerHistoryTab t = new ActivityTrackerHistoryTab(getActivity(), mTwoPane);
			item = t.getContent(stepList);
		} 
		tabContent.addView(item, p);	
	}

	  // get activity history
	  private class ActivityHistoryTask extends MHCAsyncTask {
		    public ActivityHistoryTask(Context context) {
		      super(context);
		    }

		    @Override
		    protected Boolean doInBackground(Void... arg0) {
		      // Any exception, including a missing key or a bad date, is logged and makes the task
		      // report failure.
		      try {
					Calendar c = java.util.Calendar.getInstance();
					// The requested window starts 30 days before the current date, formatted as
					// yyyy-MM-dd.
					c.add(Calendar.DAY_OF_MONTH, -30);
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
					String startDate = df.format(c.getTime());
					List<NameValuePair> postData = new ArrayList<NameValuePair>();
		        	postData.add(new NameValuePair("startDate", startDate));
		        	JSONObject json = MhcUtils.makePageAPIAndThemeCalls("getUserDailyActivityHistoryCombined", postData, 
		        			"21");
		        		
		        	String status = json.getString("status");
		        	// Any status other than "success" is treated as a failure, and the error
		        	// details go to setError.
		        	if (!status.equals("success")) {
		        		setError(json);
		        		return false;
		        	}
		        	
		        		JSONObject data = json.getJSONObject("data");

		                // infoURL is required here. If it is missing, an exception is thrown
		                // before stepList is cleared, so the previous entries stay.
		                infoURL = data.getString("infoURL");
			 
		                JSONArray activityHistory = data.getJSONArray("userDailyActivityHistory");
		                stepList.clear();
		                for (int i = 0; i < activityHistory.length(); i++) {
		                    JSONObject userActivity = activityHistory.getJSONObject(i);

		                String date = userActivity.getString("date");
		                // The server date arrives as yyyy-MM-dd and is stored for display as
		                // MM/dd/yyyy.
		                date = MhcUtils.formatDateString(date, "yyyy-MM-dd", "MM/dd/yyyy");
		                String steps = "0";
		                // A missing or JSON-null steps value is shown as "0" rather than failing
		                // the whole list.
		                if (userActivity.has("steps") && !userActivity.isNull("steps")) {
			                steps = MhcUtils.formatNumberAsString(userActivity.getInt("steps"));
		                }
			                    
		                // Entries are appended; the list is cleared above on each run of this
		                // task, and tasks run one after another.
		                stepList.add(new NameValuePair(date, steps));
		             }
		        	
		      } catch (Exception ex) {
		        	Log.e(TAG, ex.toString());
		        	return false;
		      }
		      return true;
		    }

		    @Override
		    protected void onPostExecute(Boolean success) {
		      super.onPostExecute(success);
		      // Nothing else happens on success, because the History tab reads stepList when it is
		      // selected.
		      if(!success) {// error
		    	  showError();
		      }	
		    }
	  }
 
	  // get current steps
	  private class ActivityTrackerTask extends MHCAsyncTask {
	    public ActivityTrackerTask(Context context) {
	      super(context);
	    }
	
	    @Override
	    protected Boolean doInBackground(Void... arg0) {
	      try {
	    	  	JSONObject jsonActivityPlan = null;
	    	  	// Page id "20" is recorded before the call, the same id the Summary tab later
	    	  	// passes to loadTheme.
	    	  	pageIds = new String[]{"20"};
	        	JSONObject json = MhcUtils.makePageAPIAndThemeCalls("getActivityPlanSummaryCombined", null, 
	        			"20");
	        	String status = json.getString("status");
	        	if (!status.equals("success")) { // in case of error
	        		setError(json);
	        		return false;
	        	}
	        	
	        	// extraData is optional, and setUnReportedPoints is called only when the response
	        	// has it.
	        	if (json.has("extraData")) {
	        		setUnReportedPoints(json.getJSONObject("extraData"));
	        	}
	        	
	        	JSONObject data = json.getJSONObject("data");

                infoURL = data.getString("infoURL");
                allowsManualActivityEntry = MhcUtils.parseJSONBoolean(data, "allowsManualActivityEntry", false);
                numberOfPastDaysAllowed = MhcUtils.parseJSON(data, "numberOfPastDaysAllowed", "");
                activityEntryText = MhcUtils.parseJSON(data, "activityEntryExplanationText", "");
                // getBoolean throws if hasLinkedAccount is absent, which fails the whole task.
                hasLinkedAccount = data.getBoolean("hasLinkedAccount");
                // a linked account disables manual entry
                if (hasLinkedAccount) {
                	allowsManualActivityEntry = false;
                }
                // Without a non-empty activityPlanSummary, ua is left as it was (null on the first
                // run), and the Summary tab falls back to the no-linked-accounts content.
                if (data.has("activityPlanSummary")) {
                	jsonActivityPlan = data.getJSONObject("activityPlanSummary");
                } else {
                	jsonActivityPlan = null;
                }
   			 
                if (jsonActivityPlan != null && jsonActivityPlan.length() > 0) {
		                ua = new UserActivity();
		                
		                // currentLevel, currentLevelName, completedLevelName and summaryChartURL
		                // are required: getString throws if any is missing. Each other field is
		                // set only when present and not JSON-null, and only stepsToday falls back
		                // to 0.
		                ua.setCurrentLevel(jsonActivityPlan.getString("currentLevel"));
		                if (jsonActivityPlan.has("stepsToday") && !jsonActivityPlan.isNull("stepsToday"))
		                	ua.setStepsToday(jsonActivityPlan.getInt("stepsToday"));
		                else
		                	ua.setStepsToday(0);
		                if (jsonActivityPlan.has("earnedReward") && !jsonActivityPlan.isNull("earnedReward"))
		                	ua.setEarnedReward(jsonActivityPlan.getLong("earnedReward"));
		                if (jsonActivityPlan.has("maxedOut") && !jsonActivityPlan.isNull("maxedOut"))
		                	ua.setMaxedOut(jsonActivityPlan.getBoolean("maxedOut"));
		                if (jsonActivityPlan.has("stepsThisBenefitYear") && !jsonActivityPlan.isNull("stepsThisBenefitYear"))
		                	ua.setStepsThisBenefitYear(jsonActivityPlan.getInt("stepsThisBenefitYear"));
		                // A separate copy with a default of 0 is kept so that the showChart test
		                // below works even when the plan summary has no such value.
		                stepsThisBenefitYear = MhcUtils.parseJSONGetInt(jsonActivityPlan, "stepsThisBenefitYear", 0);
		                if (jsonActivityPlan.has("daysRemaining") && !jsonActivityPlan.isNull("daysRemaining"))
		                	ua.setDaysRemaining(jsonActivityPlan.getString("daysRemaining"));
		                if (jsonActivityPlan.has("totalReward") && !jsonActivityPlan.isNull("totalReward"))
		                	ua.setTotalReward(jsonActivityPlan.getLong("totalReward"));
		                if (jsonActivityPlan.has("stepsToNextLevel") && !jsonActivityPlan.isNull("stepsToNextLevel"))
		                	ua.setStepsToNextLevel(jsonActivityPlan.getInt("stepsToNextLevel"));
		                if (jsonActivityPlan.has("stepsInCurrentLevel") && !jsonActivityPlan.isNull("stepsInCurrentLevel"))
		                	ua.setStepsInCurrentLevel(jsonActivityPlan.getInt("stepsInCurrentLevel"));
		                
		                ua.setCurrentLevelName(jsonActivityPlan.getString("currentLevelName"));
		                ua.setCompletedLevelName(jsonActivityPlan.getString("completedLevelName"));
		                ua.setSummaryChartURL(jsonActivityPlan.getString("summaryChartURL"));
		                // These three are copied after the linked-account override, so ua carries
		                // the final manual-entry flag.
		                ua.setAllowsManualActivityEntry(allowsManualActivityEntry);
		                ua.setNumberOfPastDaysAllowed(numberOfPastDaysAllowed);
		                ua.setActivityEntryText(activityEntryText);
		                if (jsonActivityPlan.has("hasActivityPlan"))
		                	ua.setHasActivityPlan(jsonActivityPlan.getBoolean("hasActivityPlan"));
	
		                		
	                }
                // Because a linked account forces manual entry off, the first clause reduces to
                // hasLinkedAccount. The second requires manual entry and at least one step this
                // benefit year.
                if ((hasLinkedAccount && !allowsManualActivityEntry) || // linked account
                	(allowsManualActivityEntry && stepsThisBenefitYear > 0))
                	showChart = true;
	      } catch (Exception ex) {
	        	Log.e(TAG, "Exception: " + ex.getMessage());
	        	return false;
	      }
	      return true;
	    }
	
	    @Override
	    protected void onPostExecute(Boolean success) {
	      super.onPostExecute(success);
	      if(!success) {// error
	    	  showError();
	    	  // On failure no tabs are added, so the tab area stays empty.
	    	  return;
	      }	  
	      // The tab bar is only touched while the host activity is still attached and not
	      // finishing.
	      if ((getActivity() == null) || (getActivity().isFinishing()))
	    	  return; 
	  	  displayEarnedPoints();
	      
	      // Tabs are added only after the summary data exists. Selecting selectedTab then leads to
	      // loadTabContent for the tab that opens.
	      bar.addTab(SUMMARY_TAB);
		  bar.addTab(HISTORY_TAB);
		  bar.init();
		  bar.setSelectedTab(selectedTab);
		 
	    }
	  }
}
