/*
 * Shows a user's incentives in three tabs: summary, available and completed. onCreate fixes which
 * tab opens, and onActivityCreated starts IncentiveListTask. That task fetches one combined
 * payments response, plus the themes for three page ids, and builds one JSON object per tab. All
 * three objects share the same reward amounts object. Only after the task succeeds does
 * onPostExecute add the tabs and select one. loadTabContent, the TabBar.TabSelected callback, then
 * swaps in the view for a tab from the stored objects. The selected and start tab are static, so
 * they are shared by every instance of the fragment.
 */
package com.obberex.mhc;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obberex.mhc.data.MhcAppUser;
import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhc.widgets.TabBar;
import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IncentivesTabbedFragment extends MhcFragment  implements TabBar.TabSelected
{


    /**
     * These strings are both the labels added to the tab bar and the names loadTabContent compares
     * against, so renaming one changes both.
     */
    public final static String AVAILABLE_TAB = "Available";
    public final static String COMPLETED_TAB = "Completed";
    public final static String SUMMARY_TAB = "Summary";
    /**
     * Static, so the selection is shared across instances; onCreate sets it from startTab and
     * onPostExecute selects it once the tabs exist.
     */
    static String selectedTab = SUMMARY_TAB;
    /**
     * Read and then reset to the summary tab by onCreate, so a value given through setStartTab
     * affects only the next fragment created.
     */
    static String startTab = SUMMARY_TAB;

    /**
     * Built by IncentiveListTask; they stay null until the task succeeds, and loadTabContent hands
     * them to the tab views.
     */
    private JSONObject summaryData;
    private JSONObject availableData;
    private JSONObject historyData;
    private static final String TAG = "IncentivesTabbedFragment";

    /**
     * Static so a caller can choose the opening tab before the fragment exists, e.g.
     * setStartTab(AVAILABLE_TAB) makes the next instance open on the available tab.
     */
    public static void setStartTab(String tab){


        startTab = tab;
    }

    private void setSelectedTab(String tab){

        selectedTab = tab;
    }

    @Override
    public void onCreate(Bundle b){

        super.onCreate(b);
        // the requested start tab applies once; later openings fall back to the summary
        setSelectedTab(startTab);
        startTab=SUMMARY_TAB;

    }


    /**
     * Both are assigned in onCreateView and used later by loadTabContent and by the task's
     * onPostExecute.
     */
    TabBar bar;
    LinearLayout tabContent;


    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,
            Bundle bundle) {
        setTitle(getResources().getString(R.string.incentives));
        View view = inflater.inflate(R.layout.tabbed_layout, container, false);

        tabContent=(LinearLayout)view.findViewById(R.id.tabContentView);
        bar=(TabBar)view.findViewById(R.id.tabBarView);
        bar.setDelegate(this);

        infoURL  = MhcUtils.getInfoURL("incentiveSummary");
        return view;
    }

    boolean reload=false;
    public void onActivityCreated(Bundle savedState){

        super.onActivityCreated(savedState);
        // The load starts again each time the activity is created for this fragment; until it
        // finishes, the tab bar stays empty.
        this.task =new IncentiveListTask(context);
        this.task.execute((Void)null);
    }


    /**
     * The named tab's view replaces whatever the container held, since removeAllViews runs first.
     * Each branch loads that tab's page theme, then restyles and reinitialises the bar under it,
     * and builds the view from that tab's JSON object. The page ids here are the same three that
     * the task fetched themes for.
     */
    public  void loadTabContent(String tabName){

        // Both dimensions match the parent with weight 1, so the tab view fills the content
        // container.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT,1f);
        View content=null;
        tabContent.removeAllViews();

        if(tabName.equals(SUMMARY_TAB)){

            loadTheme("46");
            MhcThemeManager.makeTabControl(bar);
            bar.reInit();
            content = new IncentivesSummaryTab(getActivity(),  mTwoPane).getContent(summaryData);
        }else if(tabName.equals(AVAILABLE_TAB)){

            loadTheme("47");
            MhcThemeManager.makeTabControl(bar);
            bar.reInit();
            content = new IncentivesAvailableTab(getActivity(), mTwoPane).getContent(availableData);
        }else if(tabName.equals(COMPLETED_TAB)){

            loadTheme("48");
            MhcThemeManager.makeTabControl(bar);
            bar.reInit();
            content = new IncentivesCompletedTab(getActivity(), mTwoPane).getContent(historyData);
        }

        tabContent.addView(content,params);

    }


    /**
     * Runs the combined payments request off the main thread and fills summaryData, availableData
     * and historyData. It returns true only when every required key was read.
     */
    private class IncentiveListTask extends MHCAsyncTask{

        public IncentiveListTask(Context context)
        {
            super(context);
        }

        @Override
        protected Boolean doInBackground(Void... arg0)
        {
            try
            {


                List<NameValuePair> postData = new ArrayList<NameValuePair>();
                postData.add(new NameValuePair("returnCombinedList", "1"));
                // includeActivities is sent as 1 only when the activity tracker module is enabled
                // for the current user; otherwise it is 0.
                if(MhcAppUser.getInstance().isModuleEnabled(MhcAppUser.Menu.ACTIVITY_TRACKER)){

                    postData.add(new NameValuePair("includeActivities", "1"));
                }else{

                    postData.add(new NameValuePair("includeActivities", "0"));
                }
                // The same three page ids that loadTabContent passes to loadTheme, so the tab
                // themes arrive with the data in one call.
                pageIds = new String[]{"46","47","48"};
                JSONObject jsonObject = MhcUtils.makeAPIAndMultipleThemeCalls("getPaymentsCombined", postData, pageIds);
                // A non-success status hands the whole response to setError and returns false, so
                // onPostExecute shows the error and adds no tabs.
                if(!jsonObject.getString("status").equals("success"))
                {
                    // share error with feature fragment.
                    setError(jsonObject);
                    return false;
                }
                else
                {
                    if(jsonObject.has("extraData")){

                        setUnReportedPoints(jsonObject.getJSONObject("extraData"));
                    }
                    // From here on, a missing key makes the org.json getters throw, which lands in
                    // the catch below and fails the task.
                    jsonObject = jsonObject.getJSONObject("data");

                    JSONObject incentivesData = jsonObject.getJSONObject("paymentsSummary");

                    JSONArray availableList  = jsonObject.getJSONArray("paymentsAvailable");
                    JSONArray completedList  = jsonObject.getJSONArray("paymentsHistory");

                    String earned = incentivesData.getString("earnedReward");
                    String total  = incentivesData.getString("totalReward");
                    Float earnedValue = Float.valueOf(earned);
                    // The available amount is total minus earned: total "100" and earned "35" give
                    // 65.0, which is stored as the string "65.0". A non-numeric value throws
                    // NumberFormatException and fails the task.
                    float available = Float.valueOf(total) - earnedValue;
                    JSONObject rewardData = new JSONObject();
                    rewardData.put("earnedAmount", earned);
                    rewardData.put("totalAmount", total);
                    rewardData.put("availableAmount", available+"");

                    summaryData = new JSONObject();
                    summaryData.put("incentivesData",rewardData);
                    // The recommended item is optional: it is skipped when absent, JSON null, or
                    // an empty object.
                    if(incentivesData.has("recommendedRewardItem") && !incentivesData.isNull("recommendedRewardItem")){

                        JSONObject recommendedReward = incentivesData.getJSONObject("recommendedRewardItem");
                        if(recommendedReward!=null && recommendedReward.length()>0){


                            JSONObject recReward = new JSONObject();
                            recommendedReward.getInt("id");
                            
                            String itemID = recommendedReward.getString("itemID");
                            recReward.put("itemID", itemID);
                            recReward.put("reward", recommendedReward.getString("paymentString"));
                            recReward.put("description", recommendedReward.getString("name"));
                            // The in-app link is built from itemID, e.g. itemID "12" gives
                            // "WellnessIncentives/incentive-12".
                            recReward.put("inAppLink", "WellnessIncentives/incentive-"+itemID);
                            if(recommendedReward.has("frequencyText")){
    
                                recReward.put("frequencyText", recommendedReward.getString("frequencyText"));
                            }    
                            summaryData.put("recommendedRewardItem", recReward);
                        }
                    }
                    if(incentivesData.has("summaryDescription"))
                    	summaryData.put("summaryDescription", incentivesData.getString("summaryDescription"));

                    // The same rewardData instance goes into all three tab objects, so the
                    // summary, available and completed tabs show identical amounts.
                    availableData = new JSONObject();
                    availableData.put("incentivesData",rewardData);
                    availableData.put("availableList", availableList);

                    historyData = new JSONObject();
                    historyData.put("incentivesData",rewardData);
                    historyData.put("completedList", completedList);


                }


            }
            catch (Exception ex)
            {
                // Any exception only logs its message and returns false, which leads onPostExecute
                // to showError.
                Log.e(TAG, "Exception: "+ex.getMessage());
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);
            // share error with feature fragment
            if(!result)
            {
                showError();
            }
            else
            {

                // Skips the UI work when the fragment is no longer attached or its activity is
                // closing, since the task can finish after either happens.
                if(getActivity()!=null && !getActivity().isFinishing()){
                    try
                    {
                        displayEarnedPoints();
                        // Tabs are added in a fixed order and only on success; selectedTab is the
                        // value onCreate chose.
                        bar.addTab(SUMMARY_TAB);
                        bar.addTab(AVAILABLE_TAB);
                        bar.addTab(COMPLETED_TAB);
                        bar.init();
                        bar.setSelectedTab(selectedTab);
                    }
                    catch(Exception ex)
                    {
                    }
                }
            }
        }
    }

}
