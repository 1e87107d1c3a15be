/*
 * Shows a store screen with two tabs, one for store items and one for the user's orders. Once the
 * activity is created, a background task fetches the store detail and the purchase history in one
 * combined request, along with the themes of both tab pages. On success it registers both tabs on
 * the tab bar and selects the tab chosen in onCreate. The tab bar then calls back into
 * loadTabContent, which replaces the content area with a view built from the fetched JSON. A
 * caller can pick the opening tab through the static setStartTab before the fragment is created.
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
import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 
 * A tabbed fragment that represents a store which displays the store items and the user's orders
 * 
 */
public class StoreTabbedFragment extends MhcFragment implements TabBar.TabSelected{

	public static final String ITEMS_TAB = "Items";
	public static final String ORDERS_TAB = "Orders";
	private static final String TAG = "StoreTabbedFragment";
	
	/**
	 * Both fields are static, so every instance shares them; startTab is a one-shot request that
	 * onCreate reads and then resets.
	 */
	static String selectedTab = ITEMS_TAB;
	static String startTab = ITEMS_TAB;
	
 	TabBar bar;
	LinearLayout tabContent;
	
	JSONObject store;
	JSONObject orders;
	
	JSONObject userBalance = new JSONObject();
	
	/**
	 * Takes effect only if called before onCreate; e.g. setStartTab(ORDERS_TAB) opens the next
	 * store on Orders, and the one after that opens on Items again.
	 */
	public static void setStartTab(String tab){
		startTab = tab;
	}
	
	private void setSelectedTab(String tab){
		selectedTab = tab;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		selectedTab = startTab;
		// Reset so a store opened later without setStartTab starts on Items.
		startTab = ITEMS_TAB;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		
		setTitle(getResources().getString(R.string.store));
		View rootView = inflater.inflate(R.layout.tabbed_layout, container, false);
		
		// Have the content area be a LinearLayout so we can add content to it
		tabContent = (LinearLayout)rootView.findViewById(R.id.tabContentView);
		
		bar = (TabBar)rootView.findViewById(R.id.tabBarView);
		
		// The bar reports tab selections through loadTabContent on this fragment.
		bar.setDelegate(this);
		
		infoURL = MhcUtils.getInfoURL("Store");
		return rootView;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		task = new GetStoreDetailsTask(context);
		task.execute((Void) null);

	}	
	@Override
	public void loadTabContent(String tabSelected){
		View tabView = null;
		
		LinearLayout.LayoutParams my_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT, 1.0F);
		
		setSelectedTab(tabSelected);
	
		// Cleared first so only the view of the newly selected tab remains.
		tabContent.removeAllViews();
		
		if(tabSelected.equals(ITEMS_TAB)){	
			// Set the theme for the Tab
			loadTheme("106");
			
			MhcThemeManager.makeTabControl(bar);
			bar.reInit();
			
			StoreItemsTab itemstTab = new StoreItemsTab(getActivity(), mTwoPane);
			// Tabs are registered only after the task succeeded, so store holds the fetched detail
			// by the time a tab is selected.
			tabView = itemstTab.getContent(store);
			
		} else if(tabSelected.equals(ORDERS_TAB)){	
			// Set the theme for the Tab
			loadTheme("108");
			
			MhcThemeManager.makeTabControl(bar);
			bar.reInit();
			
			StoreOrdersTab ordersTab = new StoreOrdersTab(getActivity(), mTwoPane);
			// The orders tab gets the three balance strings copied from the store detail, together
			// with the purchase history.
			tabView = ordersTab.getContent(userBalance, orders);
		} 
		tabContent.addView(tabView, my_params);

	}
	
	private class GetStoreDetailsTask extends MHCAsyncTask {
		public GetStoreDetailsTask(Context context){
			super(context);
		}

		@Override
		protected Boolean doInBackground(Void... params) {	
			
			try {    
				
				// The two lists are parallel: entry i of postData holds the parameters for call i,
				// and null means the call takes none.
				ArrayList<String> apiCalls = new ArrayList<String>();
				ArrayList<List<NameValuePair>> postData =  new ArrayList<List<NameValuePair>>();		
				
				apiCalls.add("getUserStoreDetail");
				postData.add(null);
				apiCalls.add("getUserStorePurchaseHistory");
				postData.add(null);
				
				// Both tab themes are fetched with the data, so switching tabs needs no further
				// request.
				pageIds = new String[] {"106", "108"};
				
				HashMap<String, JSONObject> response = MhcUtils.makeMultipleAPIAndThemeCalls(apiCalls, postData, pageIds);
				
				// The "status" entry describes the combined request as a whole; each call's own
				// result is stored under its API name and is checked below.
				if(!response.get("status").getString("status").equals("success")){
					setError(response.get("result"));
					return false;
				} else {
					if(response.containsKey("extraData")){
						setUnReportedPoints(response.get("extraData"));
					}
					// Stays set once any of the calls has failed
					boolean bFail = false;
					for (String key : response.keySet()) {
						if(key.equals("getUserStoreDetail")){
							store =  response.get(key);
							if(!store.getString("status").equals("success")){
								bFail = true;
							}
						} else if(key.equals("getUserStorePurchaseHistory")){
							orders =  response.get(key);
							if(!orders.getString("status").equals("success")){
								bFail = true;
							}
						}
					}
					// The balance fields are copied only when both calls succeeded; otherwise
					// the failing result is reported as the error and the task returns false.
					if(bFail){
						// Reports the failing result, e.g. a store status of "error" reports
						// store, while a successful store with failed orders reports orders.
						setError((store != null && !"success".equals(store.optString("status"))) ? store : orders);
						return false;
					} else {
						// Any missing key makes getJSONObject or getString throw, which lands in
						// the catch and fails the task.
						JSONObject data = store.getJSONObject("data");
						userBalance.put("balanceString", data.getString("balanceString"));
						userBalance.put("totalEarnedString", data.getString("totalEarnedString"));
						userBalance.put("totalSpentString", data.getString("totalSpentString"));
					}
				}
					
						
			} catch (Exception e) {
				// Every exception, including missing JSON keys, ends in false, so onPostExecute
				// shows the stored error.
				Log.e(TAG, "Exception", e);				
				
				return false;
			}		
			return true;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(!result){				
				showError();
				return;
			}
			// The activity may have closed while the request ran, and then there is no bar left to
			// fill.
			if ((getActivity() == null) || getActivity().isFinishing()){ 
				return;
			}
			
			try {
				displayEarnedPoints();
				
				// Tabs are added before init, and the tab chosen in onCreate is selected
				// afterwards.
				bar.addTab(ITEMS_TAB);
				bar.addTab(ORDERS_TAB);
				bar.init();
				bar.setSelectedTab(selectedTab);
				
			} catch(Exception e){}
		}		
	}

}
