/*
 * Builds the health risk tab from a JSON payload that holds a healthCoachData block, a chartURL
 * and a healthCoachList array. getContent inflates the layout and copies the block's flags into
 * fields. When the health assessment is not completed it shows only the no-risks heading;
 * otherwise it loads a sized HTML chart into a WebView and passes the list to loadList. loadList
 * turns each array entry into a range bar row through getView and, based on the flags getContent
 * stored, may add a warning that links to the assessment. loadList relies on contentView, so
 * getContent must run first.
 */
package com.obberex.mhc;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.mhc.data.MhcAppUser;
import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.widgets.RangeBarView;
import com.obberex.mhcsdk.MhcUser;
import com.obberex.mhcsdk.utils.Theme;
import com.obberex.mhcsdk.widgets.Icon;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HealthCoachRisksTab {

	FragmentActivity activity;
	View contentView; 
	boolean mTwoPane = false;

	public static String TAG = "HealthCoachRisksTab";
	/**
	 * These defaults hold until getContent reads the healthCoachData block. loadList later reads
	 * dataIncomplete and dataIncompleteText to decide whether to show the warning panel.
	 */
	boolean healthAssessmentCompleted = true;
	boolean dataIncomplete = false;
	String dataIncompleteText = "";

	public HealthCoachRisksTab(FragmentActivity controller, boolean twoPane) {
		activity = controller;
		mTwoPane = twoPane;
	}

	public View getContent(JSONObject theData){
		View view;
		
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so the caller attaches it; every later lookup in loadList and
		// getView goes through this view.
		contentView = inflater.inflate(
				R.layout.healthcoach_layout, null);
		JSONObject healthCoachData;
		JSONArray healthCoachList;
		String chartURL;
		
		try {
			// Each of these getters throws JSONException when its key is missing, which skips the
			// rest of the try block and returns the partly built view.
			healthCoachData = theData.getJSONObject("healthCoachData");
			dataIncompleteText = healthCoachData.getString("dataIncompleteText");
			dataIncomplete = healthCoachData.getBoolean("dataIncomplete");
			healthAssessmentCompleted = healthCoachData.getBoolean("healthAssessmentCompleted");
			
			// Without a completed assessment neither the chart nor the list is built, and only the
			// heading is shown.
			if(!healthAssessmentCompleted){
				MhcThemeManager.makeContentBlock(contentView.findViewById(R.id.contentBlockView));

				TextView noRisksView = (TextView) contentView.findViewById(R.id.healthcoach_noRisksView);
				MhcThemeManager.makeHeading2(noRisksView);
				noRisksView.setVisibility(View.VISIBLE);
				
				// hide the chart view
				view = contentView.findViewById(R.id.chart_container);
				if (view != null)
					view.setVisibility(View.GONE);
				
				return contentView;
			}
			
			chartURL = theData.getString("chartURL");
			
			//html chart used
			WebView wv = (WebView) contentView.findViewById(R.id.healthcoach_chartView);
			if(wv != null){
				MhcThemeManager.makeContentBlock(contentView.findViewById(R.id.chart_container));
				// transparent background
				wv.setBackgroundColor(Color.TRANSPARENT);
				wv.getSettings().setJavaScriptEnabled(true);
				Point size = MhcUIHelper.getDeviceSize(activity);
				float density = activity.getResources().getDisplayMetrics().density;
				
				int deviceWidth = MhcUIHelper.getDeviceWidth(activity);
				
				// Pixels are converted to dp before scaling: 1080 px at density 3 gives 360 dp,
				// and 360 times 0.80 gives 288.
				int chartWidth = (int) ((int)(deviceWidth/density) * 0.80); // webview is 80% of the device width in dp
				
				// get the chart background boundary width from theme
				int chartRightMargin =  (int) (MhcUser.getInstance().theme.getCbBoundaryWidth() / density);
				chartWidth -= chartRightMargin;
				// The height is a quarter of the screen height in dp: 1920 px at density 3 gives
				// 1920 / 12 = 160.
				int chartHeight = (int) (size.y/(density*4));
				// Width and height are appended to the base URL as path segments, for example base
				// + "278/160/28/L/".
				String endURL = chartURL + chartWidth + "/"+ chartHeight + "/28/L/";
				wv.loadUrl(endURL);
			}
			
			healthCoachList = theData.getJSONArray("healthCoachList");
			loadList(healthCoachList);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		return contentView;
	}
	
	/**
	 * Rebuilds the rows from scratch; removeAllViews drops rows from any earlier call, so calling
	 * this again does not duplicate items.
	 */
	public void loadList(JSONArray data) {
		LinearLayout list = (LinearLayout) contentView.findViewById(R.id.healthcoach_itemsLayout);
		MhcThemeManager.styleListBlock(list);
		list.removeAllViews();
		list.refreshDrawableState();
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		list.setVisibility(View.VISIBLE);

		JSONObject aRiskItem;
		try {
			// A JSONException from any entry, including one thrown inside getView, ends the loop,
			// so later rows are left out and the warning panel below is skipped.
			for (int i = 0; i < data.length(); i++) {
				aRiskItem = data.getJSONObject(i);
				// Inflated against the list to get its layout params but not attached, because it
				// is added explicitly below after styling.
				View rangebarItem = inflater.inflate(R.layout.range_bar_layout, list, false);
				View view;
				view = this.getView(aRiskItem, rangebarItem);
				MhcThemeManager.applyListBlockPadding(view);

				list.addView(view);
				// A divider follows every row, including the last one.
				MhcThemeManager.addListDivider(activity, list);
			}

			// only adds panel if its configured to be shown
			if (MhcAppUser.getInstance().isModuleEnabled(MhcAppUser.Menu.ASSESSMENT) && (dataIncomplete)) {
				if (dataIncompleteText != null) {
					TextView warn = (TextView) contentView
							.findViewById(R.id.healthcoach_incompleteWarningView);
					MhcThemeManager.makeBody(warn);
					MhcThemeManager.applyListBlockPadding(warn);
					warn.setText(dataIncompleteText);

					warn.setVisibility(View.VISIBLE);
					
					TextView navigatorView = (TextView) contentView
							.findViewById(R.id.healthcoach_incompleteWarningLinkView);
					MhcThemeManager.makeLink(navigatorView);
					navigatorView.setText("Health Assessment");
					navigatorView.setVisibility(View.VISIBLE);
					// give action for the panel
					navigatorView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							MhcUIHelper.navigateLink(activity, "MyAssessment", mTwoPane);
						}
					});
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fills one range bar row from a risk entry and wires its click to a detail screen. A missing
	 * required key throws JSONException, which propagates to loadList.
	 */
	private View getView(JSONObject riskItem, View view) throws JSONException {
		
		RangeBarView rangeBar = (RangeBarView) view.findViewById(R.id.control);

		String rangeBarName;
		String rangeBarValue;
		final String rangeBarRisk;
		boolean rangeBarMissingData;
		float rangeBarLowLimit = 0;
		float rangeBarLowCutoff = 0;
		float rangeBarHighCutoff = 0;
		float rangeBarHighLimit = 0;
		float rangeBarActualValue = 0;
		int direction;
		final String itemType;
		final String itemID;
		final String dataIncomplete;

		rangeBarName = riskItem.getString("name");
		rangeBarRisk = riskItem.getString("riskLevel");
		rangeBarValue = riskItem.getString("riskDisplayString");
		rangeBarMissingData = riskItem.getBoolean("valueIsUnknown");
		// The numeric bounds arrive as strings. A value that does not parse, such as "n/a", leaves
		// the default 0 in place instead of failing the row.
		try {
			rangeBarLowLimit = Float.parseFloat(riskItem.getString("lowLimit"));
		} catch( NumberFormatException e ) {
		}
		try {
			rangeBarLowCutoff = Float.parseFloat(riskItem.getString("lowCutoff"));
		} catch( NumberFormatException e ) {
		}
		try {
			rangeBarHighCutoff = Float.parseFloat(riskItem.getString("highCutoff"));
		} catch( NumberFormatException e ) {
		}
		try {
			rangeBarHighLimit = Float.parseFloat(riskItem.getString("highLimit"));
		} catch( NumberFormatException e ) {
		}
		try {
			rangeBarActualValue = Float.parseFloat(riskItem.getString("riskValue"));
		} catch( NumberFormatException e ) {
		}
		direction = riskItem.getInt("direction");

		rangeBar.init(rangeBarName, rangeBarValue, rangeBarRisk, rangeBarLowLimit, rangeBarLowCutoff, rangeBarHighCutoff, rangeBarHighLimit, rangeBarActualValue, direction, rangeBarMissingData);

		
		//set color to chevron
		Icon chevronIcon = (Icon)view.findViewById(R.id.chevron_iconView);
		MhcThemeManager.setIcon(chevronIcon, Theme.CHEVRON_ICON);

		// add item id for sending out to details and act as flag to determine mode
		itemType = riskItem.getString("type");
		itemID = riskItem.getString("healthRiskID");
		// Stored as the text "true" or "false" because it is passed on as a string Bundle
		// argument.
		dataIncomplete = riskItem.getBoolean("dataIncomplete") + "";
		// add item click handling
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle arguments = new Bundle();
				// Only the type "disease" opens the health risk detail; every other type opens the
				// biometric value detail.
				if (itemType.equals("disease")) {
					arguments.putString("detail_type", "HealthRiskDetail");
				} else {
					arguments.putString("detail_type", "BiometricValueDetail");
				}

				arguments.putString("detail_id", itemID + "");
				arguments.putString("param1", dataIncomplete);
				MhcUIHelper.startNewActivity(activity, arguments, mTwoPane);
			}
		});

		return view;

	} 

}
