/*
 * Renders the rows of a user's earned rewards from UserFulfillment entries, showing the earned
 * date in three parts, the reward name, where it was earned, its status and a chevron. Only one
 * row layout exists, so any recycled view is reused as it is. Every field is rewritten on each
 * call, so no text from an earlier row remains.
 */
package com.obberex.mhc.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obberex.mhc.R;
import com.obberex.mhc.data.UserFulfillment;
import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhcsdk.utils.Theme;
import com.obberex.mhcsdk.widgets.Icon;

import java.util.ArrayList;

public class UserFulfillmentAdapter extends ArrayAdapter<UserFulfillment> {

	private final Context context;
  	/**
  	 * This is the same list handed to the superclass, so the positions that getView receives index
  	 * straight into it.
  	 */
  	private final ArrayList<UserFulfillment> fulfillments;

  	public UserFulfillmentAdapter(Context context, ArrayList<UserFulfillment> fulfillments) {
  		super(context, R.layout.earned_rewards_list_item_layout, fulfillments);

  		this.context=context;
  		this.fulfillments=fulfillments;
	}

  	public View getView(int position, View convertView, ViewGroup parent) {
  		
  		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

  		// A recycled view is always this same layout, so it only needs inflating when none is
  		// supplied.
  		if (convertView == null) {
  			convertView = inflater.inflate(R.layout.earned_rewards_list_item_layout, parent, false);
  		}
  		
  		UserFulfillment ff = fulfillments.get(position);
  		
  		// show earned date as 3 part block
		View dateBlock = convertView.findViewById(R.id.dateBlock);
  		MhcThemeManager.styleListDateBlock(dateBlock);
		TextView date1 = (TextView) convertView.findViewById(R.id.date1_View);
		TextView date2 = (TextView) convertView.findViewById(R.id.date2_View);
		TextView date3 = (TextView) convertView.findViewById(R.id.date3_View);
		String earnedDateText = ff.getEarnedDate();
		// The earned date must have at least three "-" separated parts, or the array reads below
		// throw; for example "2022-11-03" fills the three views with "2022", "11" and "03".
		String[] dateParts = earnedDateText.split("-");
		date1.setText(dateParts[0]);
		date2.setText(dateParts[1]);
		date3.setText(dateParts[2]);

  		TextView rewardTextView = (TextView) convertView.findViewById(R.id.fulfillmentItem_View);
  		MhcThemeManager.makeBody(rewardTextView);
  		rewardTextView.setText(ff.getRewardName());
  		TextView earnedFromTextView = (TextView) convertView.findViewById(R.id.earnedFrom_View);
  		MhcThemeManager.makeBody(earnedFromTextView);
  		earnedFromTextView.setText(ff.getEarnedFromText());
  		TextView statusTextView = (TextView) convertView.findViewById(R.id.status_View);
  		MhcThemeManager.makeBody(statusTextView);
		statusTextView.setText(ff.getStatus());
		
		Icon chevronIcon = (Icon) convertView.findViewById(R.id.chevron_iconView);
 		MhcThemeManager.setIcon(chevronIcon, Theme.CHEVRON_ICON);
 		// Padding is applied last, to the whole row view rather than to a single child.
 		MhcThemeManager.applyListBlockPadding(convertView);

	  return convertView;
  	}
  	
}
