/*
 * Shows the detail screen for one reward item, either an incentive or a points item, using data
 * fetched from the server. onCreate reads the title and picks the detail type, and onCreateView
 * reads the item ids. onActivityCreated then starts RewardDetailTask, which fills the shared data
 * and id fields; its onPostExecute calls loadUI to style and fill the views. Rows built by loadUI
 * open the self-report and not-applicable dialogs, and each dialog runs a submit task that posts
 * to the API. A successful self-report replaces data and calls loadUI again, while a
 * not-applicable report shows a message and then navigates to the summary page.
 */
package com.obberex.mhc;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhc.widgets.CircularProgressBar;
import com.obberex.mhcsdk.MHCDialog;
import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;
import com.obberex.mhcsdk.utils.Theme;
import com.obberex.mhcsdk.widgets.Icon;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

/**
 * Needed because displaySelfReportDialog builds a SimpleDateFormat without a locale.
 */
@SuppressLint("SimpleDateFormat")
public class RewardDetailFragment extends MhcFragment
{
	private static final String TAG = "RewardDetailFragment";
	private static final String INCENTIVE_DETAILS = "IncentiveDetails";
	private static final String POINT_DETAILS = "PointDetails";
	/**
	 * Stays INCENTIVE_DETAILS unless the title argument is exactly "Points"; it chooses the page
	 * id, the tab names written back to the tabbed fragments, and the summary link.
	 */
	private String type = INCENTIVE_DETAILS;
	/**
	 * Server id of the item, read from data by the fetch and self-report tasks; the dialog click
	 * handlers read it when clicked and pass it on as userIncentiveID.
	 */
	String id;
	/**
	 * Current item JSON that loadUI reads; RewardDetailTask replaces it with the response's
	 * "data", and SubmitSelfRportDataTask with "data"."item".
	 */
	JSONObject data;
	/**
	 * Comes from the "user_item_id" argument and is sent as the itemID parameter; it stays null if
	 * that argument is absent.
	 */
	String itemID;
	private View rootView;
	private boolean reloadUI = false;
	String completionID = "-1";
	String tabNumber = "1";
	/**
	 * An empty value keeps the fulfillment footer hidden; the footer click handler reads the field
	 * when clicked.
	 */
	String userRewardFulfillmentID = "";
	/**
	 * These three NA fields change only when their keys are present in data, so after a reload
	 * they keep the values from the earlier load.
	 */
	boolean naAllowed = false;
	String naInstructions = "";
	boolean naCommentsRequired = false;
    /**
     * Reads the title before super.onCreate so setTitle and screenName are set first. For example,
     * the title "Points" gives screenName "Points Details" and POINT_DETAILS. getArguments() must
     * not be null.
     */
    public void onCreate(Bundle savedInstanceState) 
    {
		if (getArguments().containsKey("param2")) 
		{
			title = getArguments().getString("param2");
			setTitle(title);
			screenName = title + " Details";
			if(title.equals("Points"))
			{
				type = POINT_DETAILS;
			}
		}
		super.onCreate(savedInstanceState);
	}
    
    
	/**
	 * Only inflates the layout and records arguments; views stay empty until loadUI runs after the
	 * fetch succeeds.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Inflate the layout for this fragment
	    rootView = inflater.inflate(R.layout.rewarditem_detail_layout, container, false);
	    if (getArguments().containsKey("param1"))
		{
			completionID = getArguments().getString("param1");
		}

		if (getArguments().containsKey("user_item_id"))
		{
			itemID = getArguments().getString("user_item_id");
		}
		if (getArguments().containsKey("tab_number")) 
		{
			tabNumber = getArguments().getString("tab_number");
		}
	    return rootView;
	}
	
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		// The fetch starts here, once the activity exists, because its result handler needs
		// getActivity() and context.
		task = new RewardDetailTask(context);
		task.execute((Void) null);
		reloadUI = false;
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu,MenuInflater inflater)
    {
		super.onCreateOptionsMenu(menu,inflater);
        // Assumes the menu built by the superclass contains action_infoContent; a null item would
        // throw here.
        MenuItem item = menu.findItem(R.id.action_infoContent);
        item.setVisible(false);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Needs data to be loaded. Any missing JSON key throws, and the catch only logs it, so views
	 * set before the failing step stay as they are and later ones stay hidden or empty.
	 */
	private void loadUI()
	{	
		
		CircularProgressBar chart = (CircularProgressBar) rootView.findViewById(R.id.progressChart);
		chart.setMax(100);
		MhcThemeManager.styleCircularChart(chart, Theme.CIRCLE_CHART);
		int size=MhcUIHelper.getDeviceWidth(getActivity());
		int chartPadding=MhcUIHelper.getPadding(context, 20);
		if(MhcUIHelper.isTablet(context))
		{
			// Tablets size the chart from five sevenths of the device width. For example, width
			// 1400 with padding 40 gives contentWidth 1000, then 1000/5-40=160 in landscape or
			// 1000/3-40=293 in portrait. Phones use half the width, so 720 gives 360.
			int contentWidth=(size*5)/7;
			if(MhcUIHelper.isInLandscapeMode(getActivity()))
			{
				size=(contentWidth/5)-chartPadding;
			}
			else
			{
				size=(contentWidth/3)-chartPadding;
			}
		}
		else
		{
			size=(size/2);
		}
		chart.setSize(size);
		try
		{
			// Removes the unit so only the number shows in the chart centre, e.g. "50 points"
			// becomes "50".
			String paymentString = data.getString("paymentString").replace(" points", "");
			TextView nameView = (TextView) rootView.findViewById(R.id.detail_nameView);
			MhcThemeManager.makeHeading2(nameView);			
			nameView.setText(data.getString("name"));			
			TextView freqView = (TextView) rootView.findViewById(R.id.detail_freqView);
			MhcThemeManager.makeBody(freqView);
			// Progress is all or nothing: status code "C" fills the chart to 100, and any other
			// code leaves it at 0.
			boolean completed = data.getString("statusCode").equals("C");
			if(!completed)
			{	
				chart.setMax(100);
				chart.setProgress(0);
				chart.invalidate();
				TextView chartVal=(TextView) rootView.findViewById(R.id.chart_centerLabel);
				MhcThemeManager.makeFiguresValue(chartVal);
				chartVal.setText(paymentString);
				if(type.equals(INCENTIVE_DETAILS))
				{
					// Records in the tabbed fragment's static selectedTab the tab that matches
					// this item's state.
					IncentivesTabbedFragment.selectedTab = "Available";
				}
				else
				{
					PointsTabbedFragment.selectedTab = "Available";
				}
			}
			else
			{
				chart.setMax(100);
				chart.setProgress(100);
				chart.invalidate();
				TextView chartVal=(TextView) rootView.findViewById(R.id.chart_centerLabel);
				MhcThemeManager.makeFiguresValue(chartVal);
				chartVal.setText(paymentString);
				if(type.equals(INCENTIVE_DETAILS))
				{
					IncentivesTabbedFragment.selectedTab = "Completed";
				}
				else
				{
					PointsTabbedFragment.selectedTab = "History";
				}
			}
			final boolean selfReportAllowed=data.getBoolean("selfReportAllowed");
			boolean maxedOut=data.getBoolean("maxedOut");
			boolean maxedOutForPeriod=data.getBoolean("maxedOutForPeriod");
			// Converts the server's yyyy-MM-dd date to MM/dd/yyyy for display; it is shown only
			// when the item is maxed out.
			String dateCompleted = MhcUtils.formatDateString(data.getString("dateCompleted"), "yyyy-MM-dd", "MM/dd/yyyy");
			if (maxedOut)
			{
				freqView.setText("Completed on " + dateCompleted);
			}
			else
			{
				freqView.setText(data.getString("frequencyText"));
			}
			// statusText is optional; when it is absent or empty, the status view keeps whatever
			// the layout gave it.
			String statusText="";
			if(data.has("statusText"))
			{
				statusText=data.getString("statusText");
			}
			if(!statusText.isEmpty())
			{
				TextView statusView = (TextView) rootView.findViewById(R.id.detail_statusView);
				MhcThemeManager.makeBody(statusView);
				statusView.setText(statusText);	
			}
			// hide completed & not completed layouts by default
			View completedLayout = rootView.findViewById(R.id.detail_completedLayout);
			// All four sections are hidden first, so each call to loadUI, including the one after
			// a self-report, shows only the sections the new data calls for.
			completedLayout.setVisibility(View.GONE);
			TextView completedFreq = (TextView) rootView.findViewById(R.id.detail_completedFreq);
			completedFreq.setVisibility(View.GONE);
			View notCompletedLayout = rootView.findViewById(R.id.detail_notcompletedLayout);
			notCompletedLayout.setVisibility(View.GONE);
			View NALayout=rootView.findViewById(R.id.detail_NALayout);
			NALayout.setVisibility(View.GONE);
			if (completed) 
			{
				// show/theme completed view & text
				completedLayout.setVisibility(View.VISIBLE);
				TextView completedView = (TextView) rootView.findViewById(R.id.detail_completedView);
				MhcThemeManager.makeBody(completedView);
				Icon icon=(Icon) rootView.findViewById(R.id.check_complete_iconView);
				MhcThemeManager.setIcon(icon, Theme.CHECKMARK_COMPLETE_ICON);
				completedView.setText("Did it!");
				completedView.setVisibility(View.VISIBLE);
				String canDoItAgainText = "";
				// Items that can still be earned show the frequency line, and the "do it again"
				// period text is appended only when this period's limit is reached.
				if(!maxedOut)
				{
					MhcThemeManager.makeBody(completedFreq);
					// show frequency text
					if(data.has("canDoItAgainPeriodText"))
					{
						canDoItAgainText = data.getString("canDoItAgainPeriodText");
					}
					if(maxedOutForPeriod)
					{
						completedFreq.setText(completedFreq.getText() + " " + canDoItAgainText);
					}
					completedFreq.setVisibility(View.VISIBLE);
				}
			}
			// Self-reporting is offered only while neither the overall limit nor the period limit
			// is reached; completed items get the "did it again" text instead of the layout's
			// default.
			if(selfReportAllowed && !maxedOut && !maxedOutForPeriod)
			{
				notCompletedLayout.setVisibility(View.VISIBLE);
				final TextView selfReportView = (TextView) rootView.findViewById(R.id.detail_selfreportLayout);
				MhcThemeManager.makeBody(selfReportView);
				Icon icon=(Icon) rootView.findViewById(R.id.check_incomplete_iconView);
				MhcThemeManager.setIcon(icon, Theme.CHECKMARK_INCOMPLETE_ICON);
				final String selfReportText = data.getString("selfReportText");
				if(completed)
				{
					selfReportView.setText(context.getResources().getString(R.string.did_again_click_here));
				}
				selfReportView.setVisibility(View.VISIBLE);
				notCompletedLayout.setOnClickListener(new View.OnClickListener()
				{	
					@Override
					public void onClick(View arg0) 
					{
						displaySelfReportDialog(id,selfReportText);
					}
				});
			}
			if(data.has("notApplicableAllowed"))
			{
				naAllowed = data.getBoolean("notApplicableAllowed");
			}
			// The not-applicable row is offered only for items that can be self-reported, that
			// allow NA, and that are not completed yet.
			if(selfReportAllowed && naAllowed && !completed)
			{
				NALayout.setVisibility(View.VISIBLE);
				Icon icon=(Icon) rootView.findViewById(R.id.na_check_incomplete_iconView);
				MhcThemeManager.setIcon(icon, Theme.CHECKMARK_INCOMPLETE_ICON);
				TextView naView = (TextView) rootView.findViewById(R.id.detail_NAView);
				MhcThemeManager.makeBody(naView);
				if(data.has("notApplicableText"))
				{
					naInstructions = data.getString("notApplicableText");
				}
				if(data.has("notApplicableRequiresComment"))
				{
					naCommentsRequired = data.getBoolean("notApplicableRequiresComment");
				}
				
				naView.setVisibility(View.VISIBLE);
				
				NALayout.setOnClickListener(new View.OnClickListener()
				{	
					
					@Override
					public void onClick(View arg0) 
					{
						displayNADialog(id,naInstructions,naCommentsRequired);
					}
				});
			}
			WebView webView = (WebView) rootView.findViewById(R.id.detail_webView);			
			MhcUIHelper.loadWebView(getActivity(), webView, data.getString("info"));	
			// Uses "" as the fallback when the key is absent, which leaves the fulfillment footer
			// hidden.
			userRewardFulfillmentID = MhcUtils.parseJSON(data, "userRewardFulfillmentID", "");
			if(!userRewardFulfillmentID.isEmpty())
			{
				View fulfillmentFooter = rootView.findViewById(R.id.rewardStatusFooterView);	
				MhcThemeManager.styleFooterBar(fulfillmentFooter);
				fulfillmentFooter.setVisibility(View.VISIBLE);
				TextView statusLink = (TextView) rootView.findViewById(R.id.rewardStatusLinkView);
				MhcThemeManager.makeLink(statusLink);
				MhcThemeManager.makeBodyEmphasis(statusLink);	
				Icon chevronIcon = (Icon) rootView.findViewById(R.id.chevron_iconView);
				MhcThemeManager.setIcon(chevronIcon, Theme.CHEVRON_ICON);	
				// Opens a separate fulfillment-detail screen keyed by the fulfillment id, not by
				// this item's id.
				fulfillmentFooter.setOnClickListener(new View.OnClickListener() 
				{
					public void onClick(View view) 
					{
						Bundle detailData = new Bundle();
						detailData.putString("detail_type", "FulfillmentDetail");
						detailData.putString("user_item_id", userRewardFulfillmentID);
						MhcUIHelper.startNewActivity(getActivity(), detailData,mTwoPane);
					}
				});
				MhcUIHelper.addTouchFeedback(fulfillmentFooter);
			}
		} catch (Exception e)
		{
			Log.e(TAG, "Exception", e);
		}
	}
	
	/**
	 * Posts a self-report for an item. On success it swaps in the returned item as data and id, so
	 * loadUI redraws the screen as completed.
	 */
	class SubmitSelfRportDataTask extends MHCAsyncTask
	{
		private static final String TAG  = "SubmitSelfRportDataTask";
		String userIncentiveID = "";
		String insuredComments = "";
		String dateCompleted = "";
		public SubmitSelfRportDataTask(Context context) 
		{
			super(context);
		}
		
		/**
		 * Must be called before execute; fields left unset are sent as empty strings.
		 */
		public void setData(String userIncentiveID,String insuredComments,String dateCompleted) 
		{
			this.userIncentiveID = userIncentiveID;
			this.insuredComments = insuredComments;
			this.dateCompleted = dateCompleted;
		}		

		@Override
		protected Boolean doInBackground(Void... arg0) 
		{
			try
			{
				String url = MhcUtils.getUrlForApi("setIncentiveCompleted/");
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new NameValuePair("id", userIncentiveID));
				nvps.add(new NameValuePair("insuredComments",insuredComments));
				// The dialog gives MM/dd/yyyy, and this converts it back to the server's
				// yyyy-MM-dd.
				nvps.add(new NameValuePair("dateCompleted",MhcUtils.formatDateString(dateCompleted,"MM/dd/yyyy", "yyyy-MM-dd")));
				JSONObject returnJson = MhcUtils.getAPIResult(url, nvps);
				// Any status other than "success" stores the error and returns false, so
				// onPostExecute calls showError.
				if(!returnJson.getString("status").equals("success"))
				{
					setError(returnJson);
					return false;
				}
				JSONObject jsonObj=returnJson.getJSONObject("data");
				// The updated item sits under data.item here, unlike the fetch task, where data
				// itself is the item.
				data=jsonObj.getJSONObject("item");
				id = data.getString("id");
				//get un-reported extra data
				if(returnJson.has("extraData"))
				{
					JSONObject extraData = returnJson.getJSONObject("extraData");
					setUnReportedPoints(extraData);
				}
			}
			catch (Exception e) 
			{
				Log.e(TAG, e.toString());
				return false;
			}
			return true;
		}
		
		@Override
		protected void onPostExecute(final Boolean success) 
		{
			super.onPostExecute(success);
			if (!success) 
			{
				showError();
			}
			else
			{
				// If the activity is gone or finishing, the views are not touched.
				if(getActivity() == null || getActivity().isFinishing())
				{
					return;
				}
				displayEarnedPoints();
				loadUI();
			}
		}
	}
	
	/**
	 * Reports an item as not applicable with optional comments. It does not update data; instead
	 * it shows a success message whose OK button navigates to the incentives or points summary,
	 * depending on type.
	 */
	class SubmitNotApplicableTask extends MHCAsyncTask
	{
		private static final String TAG  = "SubmitNATask";
		String userIncentiveID = "";
		String naComments = "";
		public SubmitNotApplicableTask(Context context) 
		{
			super(context);
		}
		
		public void setData(String userIncentiveID,String naComments) 
		{
			this.userIncentiveID = userIncentiveID;
			this.naComments = naComments;
		}		

		@Override
		protected Boolean doInBackground(Void... arg0) 
		{
			try
			{
				String url = MhcUtils.getUrlForApi("setIncentiveNotApplicable/");
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new NameValuePair("id", userIncentiveID));
				nvps.add(new NameValuePair("notApplicableComments",naComments));
				JSONObject returnJson = MhcUtils.getAPIResult(url, nvps);
				if(!returnJson.getString("status").equals("success"))
				{
					setError(returnJson);
					return false;
				}
				//get un-reported extra data
				if(returnJson.has("extraData"))
				{
					JSONObject extraData = returnJson.getJSONObject("extraData");
					setUnReportedPoints(extraData);
				}
			}
			catch (Exception e) 
			{
				Log.e(TAG, e.toString());
				return false;
			}
			return true;
		}
		
		@Override
		protected void onPostExecute(final Boolean success) 
		{
			super.onPostExecute(success);
			if (!success) 
			{
				showError();	
			}
			else
			{
				displayEarnedPoints();
				final String layoutMessage = context.getResources().getString(R.string.reported_na);
				final MHCDialog dialog = new MHCDialog(context,MHCDialog.DialogType.INFO_MESSAGE);
				dialog.setListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View arg0) 
					{
						dialog.dismiss();
						if(type.equals(INCENTIVE_DETAILS))
						{
							MhcUIHelper.navigateLink(getActivity(), "WellnessIncentives/Summary",mTwoPane);
						}
						else
						{
							MhcUIHelper.navigateLink(getActivity(), "Points/Summary",mTwoPane);
						}
					}
				});
				dialog.setTitle(context.getResources().getString(R.string.success));
				dialog.setMessage(layoutMessage);
				dialog.setButtonLabel(context.getResources().getString(R.string.ok));
				dialog.show();
			}
		}
	}
	
	/**
	 * Builds the self-report dialog with today's date as the default. Submitting needs non-empty
	 * comments; it then dismisses the dialog and posts the comments, the date and the item id
	 * through SubmitSelfRportDataTask.
	 */
	private void displaySelfReportDialog(final String userIncentiveID,final String instructions)
	{
	    final Dialog dialog = new Dialog(context);
	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    dialog.setContentView(R.layout.wellness_incentive_self_report);
		TextView reqView=(TextView) dialog.findViewById(R.id.selfreport_instrReqView);
	    MhcThemeManager.styleFont(reqView,Theme.ALERT_TEXT);
	    TextView textView=(TextView) dialog.findViewById(R.id.selfreport_dateTextView);
	    MhcThemeManager.makeBody(textView);
	    TextView dateView=(TextView) dialog.findViewById(R.id.selfreport_dateView);
	    MhcThemeManager.styleField(dateView);
	    EditText locationView=(EditText) dialog.findViewById(R.id.selfreport_locationView);
	    MhcThemeManager.styleField(locationView);
	    TextView reportView=(TextView) dialog.findViewById(R.id.selfreport_instrView);
	    MhcThemeManager.styleField(reportView);
	    reportView.setText(instructions);
	    reportView.setMovementMethod(new ScrollingMovementMethod());
	    final TextView dateCompletedView = (TextView) dialog.findViewById(R.id.selfreport_dateView);
	    MhcThemeManager.styleField(dateCompletedView);
	    // set default date value
	    final Calendar mCal = Calendar.getInstance();
	    final SimpleDateFormat dateformat = new SimpleDateFormat("MM/dd/yyyy");
		String date = dateformat.format(mCal.getTime());
		dateCompletedView.setText(date);
		// The tag holds the picker's starting date; choosing a date changes only the text, so
		// reopening the picker starts again from the tag value.
		dateCompletedView.setTag(date);
		dateCompletedView.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v) 
			{
				String datestring = v.getTag().toString();
				String[] parts = datestring.split("/");
				// Splits MM/dd/yyyy and subtracts 1 from the month because the picker counts
				// months from 0, so "03/15/..." opens at month 2, day 15.
				int month = Integer.parseInt(parts[0]) - 1;
				int day = Integer.parseInt(parts[1]);
				int year = Integer.parseInt(parts[2]);				
				// Callback received when a date is picked
			   DatePickerDialog.OnDateSetListener callBack = new DatePickerDialog.OnDateSetListener()
			   {
			      @Override
			      public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
			      {
			    	  	Time chosenDate = new Time();
		                // Time.set takes day, month, year with months counted from 0, matching
		                // monthOfYear, and the result is formatted back to MM/dd/yyyy for
		                // submission.
		                chosenDate.set(dayOfMonth, monthOfYear, year);
		                CharSequence strDate = DateFormat.format("MM/dd/yyyy",chosenDate.toMillis(true));
		                dateCompletedView.setText(strDate.toString());
			      }
			   };
			   DatePickerDialog dp =  MhcUIHelper.getHoloDatePicker(context, callBack, year, month, day);
			   dp.setMessage(context.getResources().getString(R.string.select_date));
			   // Caps the picker at the current moment so a future completion date cannot be
			   // chosen.
			   dp.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
			   dp.show(); 
			}
		});
	    TextView completeButton=(TextView) dialog.findViewById(R.id.selfreport_completeButton);
	    MhcThemeManager.makeLink(completeButton);
	    completeButton.setOnClickListener(new View.OnClickListener()
	    {
			public void onClick(View v)
			{
				//get the comments text
				String comments = ((TextView) dialog.findViewById(R.id.selfreport_locationView)).getText().toString();
				String dateCompleted = ((TextView) dialog.findViewById(R.id.selfreport_dateView)).getText().toString();
				// Comments are always required for a self-report, and the date always has a value
				// from the default.
				if(!comments.isEmpty())
				{
					dialog.dismiss();
					SubmitSelfRportDataTask submitInfo = new SubmitSelfRportDataTask(context);
					submitInfo.setData(userIncentiveID,comments,dateCompleted);
					submitInfo.execute((Void) null);
				}
				else
				{
					MhcUIHelper.showMessageDialog(context, "Please try again", "Enter some text in the comments field");
				}
			}
		});
	    TextView cancelButton=(TextView) dialog.findViewById(R.id.selfreport_cancelButton);
	    MhcThemeManager.makeLink(cancelButton);
	    cancelButton.setOnClickListener(new View.OnClickListener()
	    {
			public void onClick(View v)
			{
				dialog.dismiss();				
			}
		});	
	    // set dialog theme
	    MhcThemeManager.styleDialog(dialog, context.getResources().getString(R.string.self_report));
	    dialog.show();
	}
	
	/**
	 * Builds the not-applicable dialog. Comments are checked only when commentsRequired is true,
	 * so an empty comment is submitted when the item does not require one.
	 */
	private void displayNADialog(final String userIncentiveID, final String instructions,final boolean commentsRequired)
	{
	    final Dialog dialog = new Dialog(context);
	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    dialog.setContentView(R.layout.reward_details_na_dialog_layout);
		    
	    TextView reportView=(TextView) dialog.findViewById(R.id.NA_instrView);
	    MhcThemeManager.styleField(reportView);
	    reportView.setText(instructions);
	    TextView reqView=(TextView) dialog.findViewById(R.id.NA_instrReqView);
	    MhcThemeManager.styleFont(reqView,Theme.ALERT_TEXT);
	    final TextView commentsView=(TextView) dialog.findViewById(R.id.NA_commentsView);
	    MhcThemeManager.styleField(commentsView);
	    TextView completeButton=(TextView) dialog.findViewById(R.id.completeButton);
	    MhcThemeManager.makeLink(completeButton);
	    completeButton.setOnClickListener(new View.OnClickListener()
	    {
			public void onClick(View v)
			{
				//get the comments text
				String comments = commentsView.getText().toString();
				if(commentsRequired && comments.isEmpty())
				{
					MhcUIHelper.showMessageDialog(context, "Please try again", "Enter some text in the comments field");
				}
				else
				{
					dialog.dismiss();
					SubmitNotApplicableTask submitNA = new SubmitNotApplicableTask(context);
					submitNA.setData(userIncentiveID,comments);
					submitNA.execute((Void) null);
				}
			}
		});
	    TextView cancelButton=(TextView) dialog.findViewById(R.id.cancelButton);
	    MhcThemeManager.makeLink(cancelButton);
	    cancelButton.setOnClickListener(new View.OnClickListener()
	    {
			public void onClick(View v)
			{
				dialog.dismiss();				
			}
		});
	    // set dialog theme
	    MhcThemeManager.styleDialog(dialog, context.getResources().getString(R.string.report_na));
	    dialog.show();
	}
	
	/**
	 * Loads the item for itemID. On success it applies the page theme, styles the content block
	 * and divider, and hands off to loadUI.
	 */
	private class RewardDetailTask extends MHCAsyncTask 
	{

		public RewardDetailTask(Context context) 
		{
			super(context);			
		}

		@Override
		protected Boolean doInBackground(Void... params) 
		{		
			try
			{
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new NameValuePair("itemID", itemID));
				// The page id depends on type and is used both for the combined page, API and
				// theme call and for loadTheme afterwards.
				pageId = "50";
				if(type.equals(POINT_DETAILS))
				{
					pageId = "58";
				}
				JSONObject returnJson=MhcUtils.makePageAPIAndThemeCalls("getUserRewardItem",nvps,pageId);
				if(!returnJson.getString("status").equals("success"))
				{
					setError(returnJson);
					return false;
				}
				data=returnJson.getJSONObject("data");
				id = data.getString("id");
				// extraData is optional; when present, it is stored through setUnReportedPoints
				// before displayEarnedPoints runs in onPostExecute.
				if(returnJson.has("extraData"))
				{
					JSONObject extraData = returnJson.getJSONObject("extraData");
					setUnReportedPoints(extraData);
				}
			}
			catch (Exception e) 
			{
				Log.e(TAG, "Exception", e);
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) 
		{
			super.onPostExecute(success);
			if (!success) 
			{
				showError();
			}
			else
			{
				// The result is dropped if the activity has gone away while the request was
				// running.
				if(getActivity() == null || getActivity().isFinishing())
				{
					return;
				}
				loadTheme(pageId);
				displayEarnedPoints();
				View contentView = rootView.findViewById(R.id.contentBlockView);
				MhcThemeManager.makeContentBlock(contentView);
				View divider = rootView.findViewById(R.id.dividerView);
				MhcThemeManager.styleListDivider(divider);
				loadUI();
			}
		}
	}
}
