/*
 * Renders the rows of a raffle history list from GenericItem entries. Each getView call picks one
 * of two layouts. An item whose id is "0" gets a fresh message row that shows its name. Any other
 * item gets the normal row, with a name heading, a chevron icon and a date split into three parts.
 * A recycled view is reused only when it holds the normal row's name view, and a finished normal
 * row is tagged with its item id.
 */
package com.obberex.mhc.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obberex.mhc.R;
import com.obberex.mhc.data.GenericItem;
import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhcsdk.utils.Theme;
import com.obberex.mhcsdk.widgets.Icon;

import java.util.ArrayList;

public class RafflesHistoryListAdapter extends ArrayAdapter<GenericItem> {

    	private static final String TAG = "RafflesHistoryListAdapter";
    	
	private final Context context;
  	/**
  	 * This is the same list handed to the superclass, so the positions that getView receives index
  	 * straight into it.
  	 */
  	private final ArrayList<GenericItem> items;
  	
  	public RafflesHistoryListAdapter(Context context, ArrayList<GenericItem> items) {
  		super(context, R.layout.raffles_historylist_item_layout, items);

  		this.context=context;
  		this.items=items;
		
	}

  	public View getView(int position, View convertView, ViewGroup parent) {
  		
  		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  		
  		// determine which item to render
  		GenericItem item = items.get(position);
  		// An id of "0" marks a placeholder entry whose name carries the message text, as in an
  		// empty list.
  		boolean showEmptyListMesg = item.getId().equals("0");
  		if(showEmptyListMesg){

  			// The message row is inflated fresh on every call and never reused, so any convertView
  			// passed in is dropped.
  			convertView = inflater.inflate(R.layout.no_items_mesg_layout, null);
  			MhcThemeManager.styleNoItemsBlock(convertView, item.getName());

  		} else {

  			// A recycled view may be the message row, so only a view with the normal row layout
  			// is reused.
  			if (convertView == null || convertView.findViewById(R.id.itemName_View) == null) {
  				convertView = inflater.inflate(R.layout.raffles_historylist_item_layout, parent, false);
  			}
  			
  			View itemBlock = convertView;
  			MhcThemeManager.applyListBlockPadding(itemBlock);
  			Icon chevronIcon = (Icon) itemBlock.findViewById(R.id.chevron_iconView);
  			MhcThemeManager.setIcon(chevronIcon, Theme.CHEVRON_ICON);
  			
  			TextView nameTextView = (TextView) itemBlock.findViewById(R.id.itemName_View);
  			MhcThemeManager.makeHeading2(nameTextView);
			nameTextView.setText(item.getName());
			
			// show date as 3 part block
			View dateBlock = convertView.findViewById(R.id.dateBlock);
	  		MhcThemeManager.styleListDateBlock(dateBlock);
			TextView date1 = (TextView) convertView.findViewById(R.id.date1_View);
			TextView date2 = (TextView) convertView.findViewById(R.id.date2_View);
			TextView date3 = (TextView) convertView.findViewById(R.id.date3_View);
			String dateText = item.getDate();
			// The date must have at least three "-" separated parts, or the array reads below
			// throw; for example "2021-05-17" fills date1, date2 and date3 with "2021", "05" and
			// "17".
			String[] dateParts = dateText.split("-");
			date1.setText(dateParts[0]);
			date2.setText(dateParts[1]);
			date3.setText(dateParts[2]);
  			
		  	// set the tag to be the item's id
		  	convertView.setTag(item.getId());
  		}
  				
	  return convertView;
  	}
  	
}
