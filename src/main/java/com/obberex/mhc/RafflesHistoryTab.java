/*
 * Builds the list view for past raffle entries. Each element of the JSON array becomes a
 * UserFulfillment row shown through UserFulfillmentAdapter, and tapping a row opens the raffle
 * detail for that row's id.
 */
package com.obberex.mhc;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.mhc.adapters.UserFulfillmentAdapter;
import com.obberex.mhc.data.UserFulfillment;
import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RafflesHistoryTab {
	public static String TAG = "RafflesHistoryTab";
	boolean mTwoPane = false;	
	FragmentActivity activity;
	View contentView;
	
	public RafflesHistoryTab(FragmentActivity container, boolean twoPane){
		this.activity = container;
		mTwoPane = twoPane;
	}

	/**
	 * Each call inflates a new view and replaces contentView. Every element must have "id", "name"
	 * and "drawingDate". If any is missing, the JSONException skips the rest, the list gets no
	 * adapter, and the returned view shows an empty list.
	 */
	public View getContent(JSONArray data) {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.raffles_list_layout, null);
		try{
			final ArrayList<UserFulfillment> raffles = new ArrayList<UserFulfillment>();
			raffles.clear();
			JSONObject jo = null;
			for (int i =0;i<data.length();i++){
				jo = data.getJSONObject(i);
				Log.e(TAG,jo.toString());
				UserFulfillment raffle = new UserFulfillment();
				
				raffle.setId(jo.getString("id"));
				raffle.setRewardName(jo.getString("name"));
				// The drawing date is reformatted from year-month-day to abbreviated
				// month-day-year and shown in the earned-date slot.
				String drawingDate = MhcUtils.formatDateString(jo.getString("drawingDate"), "yyyy-MM-dd", "MMM-dd-yyyy");
				raffle.setEarnedDate(drawingDate);
				// Earned-from text and status are left empty because history rows have neither.
				raffle.setEarnedFromText("");
				raffle.setStatus("");
				raffles.add(raffle);
			}
			
			ListView lst = (ListView) contentView.findViewById(R.id.raffles_listView);
			MhcThemeManager.styleListViewDivider(lst);
			// getting adapter by passing the raffles ArrayList
	        UserFulfillmentAdapter adapter = new UserFulfillmentAdapter(activity, raffles);
	        lst.setAdapter(adapter);
	        // A click listener is attached only when there is at least one row.
	        if (raffles.size() >0 ){
				lst.setOnItemClickListener(new ListView.OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
						Bundle arguments = new Bundle();
			            arguments.putString("detail_type", "RaffleDetail");
			            // The position indexes raffles directly because the adapter was built from
			            // that same list in the same order.
			            arguments.putString("user_item_id", raffles.get(position).getId());
			            MhcUIHelper.startNewActivity(activity, arguments, mTwoPane);
					}
				});
	        }
	        MhcThemeManager.styleListBlock(lst);
		}catch (JSONException e) {
	        e.printStackTrace();
	    }
		
		return contentView;	
	}
	

	
}
