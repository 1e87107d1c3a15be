/*
 * Dialog for logging a walking or running activity with a date and a duration. onCreateView builds
 * and styles the form: a two-tab type selector with walking preselected, and a date field that
 * starts at today and opens a picker floored at raceStartDate. submitData validates the entries
 * and, if they pass, runs SubmitActivity. That task posts the duration, the date in server format
 * and the selected tab's label in lower case. After the task the dialog closes either way,
 * navigating to navLink on success. Constructor values live only in fields, so a system-recreated
 * dialog closes itself.
 */
package com.obberex.mhc;

import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhc.widgets.TabBar;
import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;
import com.obberex.mhcsdk.utils.Theme;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class LogActivity extends  DialogFragment implements TabBar.TabSelected
{
	private static final String TAG = "LogActivity";



	TabBar activityBar;
	View popupView;
	String navLink;
	boolean mTwoPane = false;
	/**
	 * Sets the earliest date the picker allows; when null, no lower bound is applied.
	 */
	Calendar raceStartDate = Calendar.getInstance();
	/**
	 * Gives the last date an entry may have, as MM/dd/yyyy; an empty value turns that check off in
	 * submitData.
	 */
	String lastDate = "";
	/**
	 * Shown above the form only when not empty.
	 */
	String explanationText = "";
	FragmentActivity ctx;


	public LogActivity(FragmentActivity ctx, boolean twoPane, Calendar raceStartDate, String lastDate, String link, String explainText)
	{

		this.mTwoPane  = twoPane;
		this.raceStartDate = raceStartDate;
		this.lastDate  = lastDate;
		this.ctx       = ctx;
		this.navLink   = link;
		this.explanationText = explainText;
	}

	/**
	 * For the system, which re-creates the dialog after a turn or a restore; the values that the
	 * other constructor takes are gone then, so onCreate closes the re-created dialog.
	 */
	public LogActivity()
	{
	}

	public void onCreate(Bundle savedState){
	    super.onCreate(savedState);
	    if (savedState != null) {
	        dismiss();
	    }
	}

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState)
	{

		// Runs before the content is inflated and styled, since a window feature has to be
		// requested before the dialog's content is set.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		popupView = inflater.inflate(R.layout.challenges_log_activity_layout,container);

		MhcThemeManager.styleDialog(getDialog(), getResources().getString(R.string.log_activity), popupView);
		
		activityBar = (TabBar) popupView.findViewById(R.id.tabBarView);

		activityBar.setDelegate(this);
		MhcThemeManager.makeAnswerSelector(activityBar);    
		// The label text matters beyond display: SubmitActivity sends the selected label
		// lower-cased, e.g. "Walking" is posted as "walking".
		activityBar.addTab(getResources().getString(R.string.walking));
		activityBar.addTab(getResources().getString(R.string.running));
		activityBar.init();
		activityBar.setSelectedTab(getResources().getString(R.string.walking));
        TextView activityLbl = (TextView)popupView.findViewById(R.id.activityLblView);
        MhcThemeManager.makeBodyEmphasis(activityLbl);
        TextView dateLbl = (TextView)popupView.findViewById(R.id.dateLblView);
        MhcThemeManager.makeBodyEmphasis(dateLbl);
        TextView durationLbl = (TextView)popupView.findViewById(R.id.durationLblView);
        MhcThemeManager.makeBodyEmphasis(durationLbl);

        TextView submitView = ((TextView)popupView.findViewById(R.id.submitButtonView));
        

        MhcThemeManager.makeLink(submitView);
        
        TextView cancelView = ((TextView)popupView.findViewById(R.id.cancelButtonView));
        
        MhcThemeManager.makeLink(cancelView);
        
		TextView unitView = (TextView)popupView.findViewById(R.id.unitsLblView);
		MhcThemeManager.makeBody(unitView);
		TextView errorView = (TextView)popupView.findViewById(R.id.logActivity_errorView);
        MhcThemeManager.styleFont(errorView, Theme.ALERT_TEXT);
        if(explanationText.isEmpty() == false){
        	
        	TextView explainView = (TextView)popupView.findViewById(R.id.logActivity_instrView);
        	MhcThemeManager.makeExplanation(explainView);
        	explainView.setVisibility(View.VISIBLE);
        	explainView.setText(explanationText);
        	
        }
        EditText durationField = (EditText)popupView.findViewById(R.id.logActivity_durationView);
        MhcThemeManager.styleField(durationField);

        final TextView dateView = (TextView)popupView.findViewById(R.id.logActivity_dateView);
       
		Calendar cal = Calendar.getInstance();

		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
		String myDate = sdf.format(cal.getTime());
		MhcThemeManager.styleField(dateView);
        dateView.setText(myDate);
        // The tag keeps the initial date; the picker listener changes only the text, and the click
        // handler seeds the picker from the tag.
        dateView.setTag(myDate);

		dateView.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					// the tag holds the initial date as MM/dd/yyyy
					String[] date = v.getTag().toString().split("/");
					// Calendar and DatePicker months are zero-based, so the displayed month is
					// reduced by one; onDateSet's monthOfYear is zero-based too, matching
					// Time.set.
					int month = Integer.parseInt(date[0]) - 1;
					int day = Integer.parseInt(date[1]);
					int year = Integer.parseInt(date[2]);
					DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {

						public void onDateSet(android.widget.DatePicker view, int year,int monthOfYear, int dayOfMonth)
						{
							Time chosenDate = new Time();
							chosenDate.set(dayOfMonth, monthOfYear, year);
							// toMillis(true) ignores daylight saving when turning the chosen day
							// into milliseconds, before it is formatted back to MM/dd/yyyy.
							long dt = chosenDate.toMillis(true);
							CharSequence strDate  = DateFormat.format("MM/dd/yyyy",dt);
							
							dateView.setText(strDate.toString());
						}

					};
					DatePickerDialog datePickerDialog = MhcUIHelper.getHoloDatePicker(ctx, dateListener, year, month, day);
					// Hides the calendar view so the picker shows only its spinners.
					datePickerDialog.getDatePicker().setCalendarViewShown(false);

					if (raceStartDate != null)
					{
						// Days before the race start cannot be picked.
						datePickerDialog.getDatePicker().setMinDate(raceStartDate.getTimeInMillis());
					}

					datePickerDialog.show();
				}
			}
		);
        
        popupView.findViewById(R.id.cancelButtonView).setOnClickListener(
			new View.OnClickListener()
			{

				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
       
        popupView.findViewById(R.id.submitButtonView).setOnClickListener(
			new View.OnClickListener()
			{

				@Override
				public void onClick(View v) {
					submitData();
				}
			});
		return popupView;
	}
    String dateStr;
    String duration;
    /**
     * Stores the date and duration in fields for SubmitActivity to read, then runs the checks in
     * order, stopping at the first that fails. Empty fields show the inline error view; a date
     * past lastDate or in the future gets a message dialog. The task starts only when no check
     * failed.
     */
    private void submitData()
    {
    	String error = "";
        dateStr = ((TextView) popupView.findViewById(R.id.logActivity_dateView)).getText().toString();
         duration = ((TextView) popupView.findViewById(R.id.logActivity_durationView)).getText().toString();
     
        // true when the entry must not be submitted
        boolean invalidEntry = false;
        if(dateStr.isEmpty() || duration.isEmpty()){
        	
        	((TextView) popupView.findViewById(R.id.logActivity_errorView)).setVisibility(View.VISIBLE);
        	invalidEntry = true;
        }
        else if(lastDate != "" && MhcUtils.isDate1BeforeDate2(lastDate,dateStr, "MM/dd/yyyy")){
        	
    		error = String.format(ctx.getResources().getString(R.string.date_entry_race_ended), lastDate,lastDate);
    		invalidEntry = true;
    	}
    	else if(MhcUtils.isDateInFuture(dateStr, "MM/dd/yyyy")){
    		
    		error  = ctx.getResources().getString(R.string.date_in_future_lbl);
    		
    		invalidEntry = true;
    	}
        
    	// A dialog appears only for the two date checks; the empty-field case leaves error empty
    	// and relies on the inline error view.
    	if(error.length() > 0){
    		String title  = ctx.getResources().getString(R.string.title_try_again);
    	    MhcUIHelper.showMessageDialog(ctx, title, error);
    	}    	
        
        if(invalidEntry == false){
            (new SubmitActivity(ctx)).execute((Void)null);
        }
    }

    private void dismissWindow(){
        
        dismiss();
    }

    @Override
    public void loadTabContent(String tabContent)
    {
    }
    
	private class SubmitActivity extends MHCAsyncTask
	{
	    /**
	     * Filled from the response on a non-success status and read by onPostExecute to choose and
	     * fill the error dialog.
	     */
	    String errorMessage = "";
	    String errorCode    = "";
	    
		public SubmitActivity(Context context)
		{
			super(context);
		}

		@Override
		protected Boolean doInBackground(Void... param)
		{
			try
			{

				String url = MhcUtils.getUrlForApi("addUserActivity/");
                List<NameValuePair> postData = new ArrayList<NameValuePair>();
                postData.add(new NameValuePair("duration", duration));
                // The date is entered as MM/dd/yyyy but sent as yyyy-MM-dd.
                String serverDate = MhcUtils.formatDateString(dateStr,"MM/dd/yyyy","yyyy-MM-dd");
                postData.add(new NameValuePair("date", serverDate));
                String activityType = activityBar.getSelectedTab().getText().toString().toLowerCase();
                postData.add(new NameValuePair("activity", activityType));
				JSONObject jsonObject = MhcUtils.getAPIResult(url, postData);

				if(!jsonObject.getString("status").equals("success"))
				{
				    errorCode = MhcUtils.parseJSON(jsonObject, "errorCode", "");
				    errorMessage = MhcUtils.getErrorMessage(jsonObject, "");
					return false;
				}else{
	                if(jsonObject.has("extraData")){
	                    
	                    JSONObject extraData = jsonObject.getJSONObject("extraData");
	                    // Earned points go straight to MhcUtils, since this dialog has no response
	                    // handler.
	                    MhcUtils.setUnReportedPoints(extraData);
	                }				    
				}
				

			}
			catch(Exception ex)
			{
				Log.e(TAG, "Exception", ex);
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);
			if(!result)
			{
			    // Error dialogs appear only while ctx is alive. An invalidSession code goes to
			    // MhcUIHelper.showError; any other failure gets a plain dialog titled "Error". The
			    // log dialog closes in both cases.
			    if(ctx!=null && !ctx.isFinishing()){
		            if(errorCode.equals("invalidSession")){
		                MhcUIHelper.showError(ctx, errorCode, errorMessage);
		            }
		            else{
		                MhcUIHelper.showMessageDialog(ctx, "Error", errorMessage);
		            }
			    }
                dismissWindow();
			}
			else
			{
				// Success opens navLink, using the tablet layout when ctx is a tablet, then closes
				// the dialog.
				MhcUIHelper.navigateLink(ctx, navLink, MhcUIHelper.isTablet(ctx));
				dismissWindow();
			}
		}
	}



}
