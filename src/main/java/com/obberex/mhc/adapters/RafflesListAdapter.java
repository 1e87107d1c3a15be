/*
 * Renders the rows of a raffle list, each with a name, an optional image and optional deadline
 * text, while an item with id "0" gets a message row instead. The image file name comes from text1
 * and is loaded from local storage first. If it is not stored locally, it is fetched from the
 * server at most once per file name through FetchServerSideImage. The shared delegate then finds
 * the waiting view in raffleImages and sets the bitmap only if that view's tag still names the
 * same file. This check matters because the list recycles row views between raffles.
 */
package com.obberex.mhc.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obberex.mhc.R;
import com.obberex.mhc.data.GenericItem;
import com.obberex.mhc.data.MhcAppUser;
import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhcsdk.tasks.FetchServerSideImage;
import com.obberex.mhcsdk.utils.Theme;
import com.obberex.mhcsdk.widgets.AspectRatioImageView;
import com.obberex.mhcsdk.widgets.Icon;

import java.util.ArrayList;
import java.util.HashMap;

public class RafflesListAdapter extends ArrayAdapter<GenericItem> {

    	private static final String TAG = "RafflesListAdapter";
    	
	private final Context context;
  	private final ArrayList<GenericItem> items;
  	
  	/**
  	 * Maps an image file name to the view waiting on its server fetch; entries are never removed
  	 * here, so a file name is requested once per adapter.
  	 */
  	HashMap<String,ImageView> raffleImages = new HashMap<String,ImageView>();
	/**
	 * Computed once when the adapter is built; at density 2.0 this is 100 px, and it is the height
	 * given to images that arrive from the server.
	 */
	int imageHeight = (int) (50 * MhcAppUser.getInstance().getDeviceDensity());// convert to px from dp
	
	// define asynchronous task response delegate to be called when image fetch is complete
  	FetchServerSideImage.AsyncResponse delegate =  new FetchServerSideImage.AsyncResponse(){
  		
  		@Override
          public void processFinish(boolean result, String fileName, Bitmap image){
          	
     		// Results are matched to a view by file name alone, since the callback carries no row
     		// position.
     		ImageView rImageView = raffleImages.get(fileName);
     		if (result) {
	             
	     		// The view may have been recycled for another raffle since the request, in which
	     		// case its tag names a different file and the bitmap is not applied.
	     		if((rImageView)!=null && fileName.equals(rImageView.getTag())){
	     			
	     			rImageView.setImageBitmap(image);
	     			
	     			// scale layout to match image
	     			ViewGroup.LayoutParams lp = rImageView.getLayoutParams();
					lp.height = imageHeight;
					rImageView.requestLayout();
	     		}
     		}
     		else{
     			
     			// hide the imageView if it still shows this file
     			if(fileName.equals(rImageView.getTag())){
     				rImageView.setVisibility(View.GONE);
     			}
     		}
  		}
  	};

  	public RafflesListAdapter(Context context, ArrayList<GenericItem> items) {
  		super(context, R.layout.raffle_list_item_layout, items);

  		this.context=context;
  		this.items=items;
		
	}

  	public View getView(int position, View convertView, ViewGroup parent) {
  		
  		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  		
  		// determine which item to render
  		GenericItem item = items.get(position);
  		boolean showEmptyListMesg = item.getId().equals("0");
  		if(showEmptyListMesg){
  			
  			convertView = inflater.inflate(R.layout.no_items_mesg_layout, null);
  			MhcThemeManager.styleNoItemsBlock(convertView, item.getName());
  			
  		} else {
  			// A recycled view may be the message row, so only a view that holds the raffle name
  			// view is reused.
  			if (convertView == null || convertView.findViewById(R.id.raffleNameView) == null) {
  				convertView = inflater.inflate(R.layout.raffle_list_item_layout, parent, false);
  			}
  			
  			View itemBlock = convertView;
  			MhcThemeManager.applyListBlockPadding(itemBlock);
  			Icon chevronIcon = (Icon) itemBlock.findViewById(R.id.chevron_iconView);
  			MhcThemeManager.setIcon(chevronIcon, Theme.CHEVRON_ICON);
  			
  			TextView nameTextView = (TextView) itemBlock.findViewById(R.id.raffleNameView);
  			MhcThemeManager.makeFiguresLabel(nameTextView);
			nameTextView.setText(item.getName());
				
			// display image if applicable
			String imageFileName = item.getText1();
			AspectRatioImageView raffleImageView = (AspectRatioImageView)convertView.findViewById(R.id.raffleImageView);
			// The tag records which file this view should currently show, and the fetch callback
			// compares against it.
			raffleImageView.setTag(imageFileName);
			// Cleared first, so a recycled row never keeps an earlier raffle's image.
			raffleImageView.setImageDrawable(null);
			// An empty text1 means the raffle has no image, and the view is left cleared.
			if(!imageFileName.isEmpty()){
				raffleImageView.setVisibility(View.VISIBLE);
				
				// At density 3.0 this is 210 px; it sizes locally stored images and is passed to
				// the server fetch.
				int raffleImageHeight = (int) (70 * MhcAppUser.getInstance().getDeviceDensity());// convert to px from dp
				Bitmap raffleBitmap = MhcUtils.loadImageFromStorage(context, imageFileName);
		    	if(raffleBitmap!=null){
		    		raffleImageView.setImageBitmap(raffleBitmap);
					
		    		// scale layout to match image
		    		ViewGroup.LayoutParams lp = raffleImageView.getLayoutParams();
					lp.height = raffleImageHeight;
					raffleImageView.requestLayout();
		    	}
		    	else{
		    		
		    		// have to get image from server
		    		if(!raffleImages.containsKey(imageFileName)){
		    	    	raffleImages.put(imageFileName, raffleImageView);
		    	    	new FetchServerSideImage(context, imageFileName, null, 0, raffleImageHeight, delegate).execute((Void) null);
		    		}
		    	}
			}
			
			// display deadline if applicable
			if(!item.getText2().isEmpty()){
				
				// Footer styling is applied only when there is deadline text to show.
				TextView deadlineTextView = (TextView) itemBlock.findViewById(R.id.deadlineView);
	  			MhcThemeManager.styleFooterBar(deadlineTextView);
	  			MhcThemeManager.makeBodyEmphasis(deadlineTextView);
				deadlineTextView.setText(item.getText2());
			}
			else{
				// The text is cleared so a recycled row does not keep an earlier raffle's
				// deadline.
				TextView deadlineTextView = (TextView) itemBlock.findViewById(R.id.deadlineView);
				deadlineTextView.setText("");
			}
			
		  	// set the tag to be the item's id
		  	convertView.setTag(item.getId());
  		}
  				
	  return convertView;
  	}
  	
}
