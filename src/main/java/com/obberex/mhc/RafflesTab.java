/*
 * Builds one raffle list view for the tab named by the type argument, "Current", "Upcoming" or
 * "History", each matched exactly. Each JSON element becomes a GenericItem, and the type chooses
 * the subtitle, the adapter and the text shown for an empty list. An empty array gives a single,
 * unclickable placeholder row; tapping a real row opens that raffle's detail.
 */
package com.obberex.mhc;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.mhc.adapters.RafflesHistoryListAdapter;
import com.obberex.mhc.adapters.RafflesListAdapter;
import com.obberex.mhc.data.GenericItem;
import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RafflesTab {
	public static String TAG = "RafflesTab";
	boolean mTwoPane = false;	
	FragmentActivity activity;
	View contentView;

	public RafflesTab(FragmentActivity fragmentActivity, boolean twoPane){
		this.activity = fragmentActivity;
		mTwoPane = twoPane;
	}

	/**
	 * A type other than the three known values gets no subtitle. On an empty array it also gets a
	 * placeholder row with no name.
	 */
	public View getContent(JSONArray data,String type) {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.raffles_list_layout, null);
		try{
			final ArrayList<GenericItem> raffles = new ArrayList<GenericItem>();
			raffles.clear();
			JSONObject jo = null;
			for (int i =0;i<data.length();i++){
				jo = data.getJSONObject(i);
				GenericItem raffle = new GenericItem();
				raffle.setId(MhcUtils.parseJSON(jo, "id", "0"));
				raffle.setName(MhcUtils.parseJSON(jo, "name", ""));
				// The image URL is stored in text1 for the adapter to use.
				raffle.setText1(MhcUtils.parseJSON(jo, "imageURL", ""));
				if(type.equals("Current")){
					// "Current" rows require entryDeadline and "Upcoming" rows require startDate.
					// If the key is missing, getString throws and the list ends up with no
					// adapter. "History" rows get no subtitle.
					raffle.setText2("Entry Deadline \n"+MhcUtils.formatDateString(jo.getString("entryDeadline"), "yyyy-MM-dd", "MMM-dd-yyyy"));
				}else if(type.equals("Upcoming")){
					raffle.setText2("Start Date \n"+MhcUtils.formatDateString(jo.getString("startDate"), "yyyy-MM-dd", "MMM-dd-yyyy"));
				}
				// drawingDate is optional and defaults to an empty string before it is formatted.
				String str = MhcUtils.parseJSON(jo, "drawingDate", "");
				String drawingDate = MhcUtils.formatDateString(str, "yyyy-MM-dd", "MMM-dd-yyyy");
				raffle.setDate(drawingDate);
				raffles.add(raffle);				
			}
			// Adds one placeholder row with id "0" so that the list shows a type-specific "none"
			// message instead of staying blank.
			if(data.length()==0){
				GenericItem raffle = new GenericItem();
				raffle.setId("0");
				if(type.equals("Current")){
					raffle.setName(activity.getResources().getString(R.string.no_currentraffles_text));
				}else if(type.equals("Upcoming")){
					raffle.setName(activity.getResources().getString(R.string.no_upcomingraffles_text));
				}else if(type.equals("History")){
					raffle.setName(activity.getResources().getString(R.string.no_historyraffles_text));
				}				
				raffles.add(raffle);	
			}
			
			ListView lst = (ListView) contentView.findViewById(R.id.raffles_listView);
			MhcThemeManager.styleListViewDivider(lst);
			// getting adapter by passing the raffles ArrayList
			if(type.equals("History")){
				RafflesHistoryListAdapter adapter = new RafflesHistoryListAdapter(activity, raffles);
		        lst.setAdapter(adapter);
			}else{
				RafflesListAdapter adapter = new RafflesListAdapter(activity, raffles);
		        lst.setAdapter(adapter);	
			}
	        
	        // This checks data rather than raffles, so the placeholder row never gets a click
	        // listener.
	        if (data.length() >0 ){
				lst.setOnItemClickListener(new ListView.OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
						Bundle arguments = new Bundle();
			            arguments.putString("detail_type", "RaffleDetail");
			            // The id is the parsed "id", or "0" when the element has none, and it goes
			            // to the detail screen as "user_item_id".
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
