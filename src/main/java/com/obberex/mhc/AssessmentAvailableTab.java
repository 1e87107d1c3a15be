/*
 * Builds the scrollable "available assessments" view from a JSON array of assessment objects. A
 * divider goes first. Then either a "no assessments" heading or one tappable row per entry is
 * added, and the block is styled last. Each row opens that assessment's detail through
 * MhcUIHelper, using the id stored as the row's tag.
 */
package com.obberex.mhc;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhcsdk.utils.Theme;
import com.obberex.mhcsdk.widgets.Icon;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssessmentAvailableTab {

	public static String TAG = "AssessmentAvailableTab";
	FragmentActivity activity;
	boolean mTwoPane = false;

	public AssessmentAvailableTab(FragmentActivity act, boolean twoPane) {
		activity = act;
		mTwoPane = twoPane;
	}

	/**
	 * Each entry needs name, progress and id. dateSubmitted is read through isNull, so a missing
	 * key counts as not submitted.
	 */
	public View getContent(JSONArray data) {
		LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v =  li.inflate(R.layout.generic_scroll_layout, null);
		LinearLayout itemsLayout = (LinearLayout) v.findViewById(R.id.generic_linearLayoutView);
		
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		View item = li.inflate(R.layout.divider_view, null);
		itemsLayout.addView(item, p);
		
		try {
			// The empty message is added, the loop below runs zero times, and the block is still
			// styled.
			if (data.length() == 0) { // no items
				item = li.inflate(R.layout.generic_textview_layout, null);
				TextView tv = (TextView) item;
				tv.setText(activity.getResources().getString(R.string.no_assessments));
				MhcThemeManager.makeHeading2(tv);
				itemsLayout.addView(tv);
			} 
			for (int i=0; i < data.length(); i++) {
				JSONObject json = data.getJSONObject(i);
				item = li.inflate(R.layout.assessment_available_item_layout, null);
				Icon icon = (Icon)item.findViewById(R.id.chevron_iconView);
				MhcThemeManager.setIcon(icon, Theme.CHEVRON_ICON);
				
				TextView tv = (TextView)item.findViewById(R.id.row1View);
				MhcThemeManager.makeHeading3(tv);
				tv.setText(json.getString(("name")));
				
				tv = (TextView)item.findViewById(R.id.row2LblView);
				MhcThemeManager.makeBody(tv);
				tv.setText("Progress:");
				
				tv = (TextView)item.findViewById(R.id.row2View);
				MhcThemeManager.makeBody(tv);
				// Progress is shown as a percentage, so a value of "40" displays as "40%".
				tv.setText(json.getString("progress") + "%");
				
				tv = (TextView)item.findViewById(R.id.row3LblView);
				MhcThemeManager.makeBody(tv);
				
				View ll = item.findViewById(R.id.row3Layout);
				ll.setVisibility(View.VISIBLE);
				
				// When nothing is submitted, only the label is set and row3View keeps its layout
				// default. Otherwise the date is converted from yyyy-MM-dd to MM/dd/yyyy.
				if (json.isNull("dateSubmitted")) {
						tv.setText(activity.getResources().getString(R.string.not_submitted));
				}
				else {
					  tv.setText(activity.getResources().getString(R.string.submitted));
	                   tv = (TextView)item.findViewById(R.id.row3View);
	                   MhcThemeManager.makeBody(tv);
	                   tv.setText(MhcUtils.formatDateString(json.getString("dateSubmitted"), 
	                		   "yyyy-MM-dd", "MM/dd/yyyy"));
				}
			
				itemsLayout.addView(item);
				MhcThemeManager.addListDivider(activity, itemsLayout);
				
				// The row is added before the id is read, so if id is missing the row stays
				// visible without a click handler and the loop stops.
				item.setTag(json.getString("id"));
			     item.setOnClickListener(new View.OnClickListener() {
	    			 public void onClick(View v) {
	    			    Bundle args = new Bundle();
	    		    	args.putString("detail_type", "Assessment");
	    		    	// The tag set above carries the assessment id into the click handler, so
	    		    	// each row opens its own item.
	    		    	args.putString("user_item_id",v.getTag().toString());
	    		    	MhcUIHelper.startNewActivity(activity, args, mTwoPane);
	    			 }
			     });   
			    MhcUIHelper.addTouchFeedback(item);
			}
			MhcThemeManager.styleListBlock(itemsLayout);// add box
		}
		catch (JSONException e) {
			Log.e(TAG, e.toString());
		}
		return v;
	}
}
