/*
 * Builds the Available tab of a reimbursements screen from a JSON payload. For the chosen plan
 * year it lists each open period with its date range, its earned and total amounts, and its
 * upload, submit and help actions, followed by one row per receipt with view, edit and delete
 * links. getContent must run first: it stores the data and inflates contentView, and updateDisplay
 * reads both. Periods and receipts are cached in maps keyed by id so click handlers can hand them
 * to the upload/edit dialog. Submitting a period or deleting a receipt posts the id in a
 * background task, then either navigates to this tab's link or asks the parent to show an error.
 */
package com.obberex.mhc;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhcsdk.MHCDialog;
import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;
import com.obberex.mhcsdk.utils.Theme;
import com.obberex.mhcsdk.widgets.Icon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passed to tabbedParent.initSpinner as its PlanYearSelected implementation, so updateDisplay is
 * the entry point through which a plan-year choice reaches this tab.
 */
public class ReimbursementsAvailableTab implements ReimbursementsTabbedFragment.PlanYearSelected {

	public static String TAG = "ReimbursementsAvailableTab";
	boolean mTwoPane = false;
	JSONObject data;
	FragmentActivity activity;
	ReimbursementsTabbedFragment tabbedParent;
	View contentView;
	
	Spinner plansSpinner;
	/**
	 * Period objects keyed by period id, filled while updateDisplay draws rows and read by
	 * showUploadForm and editReceipt; entries are overwritten but never removed, so ids from an
	 * earlier plan year stay in the map.
	 */
	HashMap<String, JSONObject> periods = new HashMap<String, JSONObject>();
	/**
	 * Receipt objects keyed by receipt id, filled the same way and read by editReceipt to pass the
	 * full receipt to the dialog.
	 */
	HashMap<String, JSONObject> receiptsMap = new HashMap<String, JSONObject>();
	/**
	 * These three arrays are replaced only when a plan year matches; before that they are empty,
	 * so the row loop in updateDisplay draws nothing.
	 */
	JSONArray reimbursablePrograms = new JSONArray();
	JSONArray availableList = new JSONArray();
	JSONArray allPeriods = new JSONArray();

	/**
	 * Holds the last period drawn, then the period looked up by showUploadForm or editReceipt just
	 * before it is serialized into the dialog arguments.
	 */
	JSONObject reimbursementPeriod;
	/**
	 * Shared between each help icon's touch and click listeners: the touch listener stores the raw
	 * screen coordinates and the click listener then places the help popup there.
	 */
	Point helpTextPosition = new Point();

    /**
     * Holds the most recently started submit or delete task.
     */
    private 
	MHCAsyncTask task = null;

	public ReimbursementsAvailableTab(ReimbursementsTabbedFragment tabbedItemsFragment, boolean twoPane) {
		tabbedParent=tabbedItemsFragment;
		this.activity=tabbedParent.getActivity();
		this.mTwoPane=twoPane;
	}

	public View getContent(JSONObject data){
		this.data=data;
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so the returned view is attached by whoever calls getContent.
		contentView = inflater.inflate(R.layout.reimbursements_available_layout, null);
		View contentBlock = contentView.findViewById(R.id.contentBlockView);
		MhcThemeManager.makeContentBlock(contentBlock);

		TextView headerText = (TextView) contentView.findViewById(R.id.planYearsLblView);
		MhcThemeManager.makeBodyBold(headerText);

		View spinnerBlock = contentView.findViewById(R.id.spinnerView);
		MhcThemeManager.styleSpinner(spinnerBlock);

		plansSpinner = (Spinner)contentView.findViewById(R.id.spinner);
		
		tabbedParent.initSpinner(plansSpinner,this,"Available");
	
		// Both branches restore the parent's static selectedIndex and redraw for its static
		// selectedPlanYearId, so the tab opens on the plan year last chosen.
		if(ReimbursementsTabbedFragment.selectedIndex==0){
			plansSpinner.setSelection(ReimbursementsTabbedFragment.selectedIndex);
			updateDisplay(ReimbursementsTabbedFragment.selectedPlanYearId);
		}else{
			plansSpinner.setSelection(ReimbursementsTabbedFragment.selectedIndex);
			updateDisplay(ReimbursementsTabbedFragment.selectedPlanYearId);
		}
		return contentView;
	}

	@Override
	public void updateDisplay(String selectedPlanYearId){
		if(data==null) return;
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout lstLayout = (LinearLayout) contentView.findViewById(R.id.reimbursements_LayoutView);
		
		MhcThemeManager.styleListBlock(lstLayout);
		// Clearing first keeps repeated calls from stacking duplicate rows.
		lstLayout.removeAllViews();
		try{

			if(data.has("planYears")){
				JSONArray planYears = data.getJSONArray("planYears");
				// An id of "0" means no explicit choice; the first plan year flagged priority
				// becomes the default. With ids "11" and "12", where only "12" has priority true,
				// defaultPlanYearId becomes "12" and that year's lists are loaded; after that a
				// later priority year cannot override it, because the id is no longer "0".
				String defaultPlanYearId = selectedPlanYearId;
				
				int planYearCount = planYears.length();
				for(int i=0; i<planYearCount; i++){
					JSONObject planYearObj = planYears.getJSONObject(i);
					String planYearId = planYearObj.getString("planYearId");
					boolean priorityFlag = false;
					if(planYearObj.has("priority")){
						priorityFlag = planYearObj.getBoolean("priority");
					}
					if(defaultPlanYearId.equals("0") && priorityFlag){
						defaultPlanYearId = planYearId;
					}
					if(planYearId.equals(defaultPlanYearId)){
						JSONObject planSummary = planYearObj.getJSONObject("reimbursementPlanSummary");
						reimbursablePrograms = planSummary.getJSONArray("reimbursablePrograms");
						availableList = planYearObj.getJSONArray("reimbursementsAvailable");
						JSONArray historyList = planYearObj.getJSONArray("reimbursementsHistory");
						// Combine both lists
						allPeriods = new JSONArray();
						for(int j=0; j<historyList.length(); j++){
							allPeriods.put(historyList.get(j));
						}
						
						for(int j=0; j<availableList.length(); j++){
							allPeriods.put(availableList.get(j));
						}
						
						// An ineligible plan year switches the parent to its Summary tab and
						// returns before any row is drawn, leaving the list empty.
						boolean eligible = planSummary.getBoolean("eligible");
						if(eligible == false){
							tabbedParent.bar.setSelectedTab("Summary");
							return;
						}
					}
				}
			}
			
			for(int i=0; i<availableList.length(); i++){
				JSONObject period = availableList.getJSONObject(i);
				// Overwritten on every pass, so after the loop it holds the last available period.
				reimbursementPeriod = period;
				String id = period.getString("id");
				periods.put(id, period);
				
				View periodLayout = inflater.inflate(R.layout.reimbursements_available_item, lstLayout, false);

				View dateRangeLayout = periodLayout.findViewById(R.id.dateRange_Layout);
				MhcThemeManager.makeSectionBlock(dateRangeLayout);

				String startDate= period.getString("periodStartDate");
				String endDate = period.getString("periodEndDate");
				
				TextView startEndDates = (TextView) periodLayout.findViewById(R.id.dateRange_view);
				MhcThemeManager.makeBodyBold(startEndDates);
				// Each date is converted from yyyy-MM-dd to MM/dd/yy, and the two results are
				// joined by a hyphen.
				startEndDates.setText(MhcUtils.formatDateString(startDate,"yyyy-MM-dd","MM/dd/yy")+"-"+
						MhcUtils.formatDateString(endDate,"yyyy-MM-dd","MM/dd/yy"));
				String balanceStr=MhcUtils.formatAmountAsString(period.getString("earnedAmount"))
											+ " of " + MhcUtils.formatAmountAsString(period.getString("totalAmount"));

				TextView balanceView = (TextView) periodLayout.findViewById(R.id.amount_view);
				MhcThemeManager.makeBodyBold(balanceView);
				balanceView.setText(balanceStr);

				String status = period.getString("status");
				// This one flag gates the period's upload button and also the edit and delete
				// links of each of its receipts below.
				boolean uploadFlag = status.equals("uploading") || status.equals("pendingResubmission");

				TextView uploadButton = (TextView) periodLayout.findViewById(R.id.uploadButton);
				if(uploadFlag){
					uploadButton.setEnabled(true);;
					// The tag packs "id,availableAmount" and the click handler splits it on the
					// comma. A tag of p7,25.00 opens the upload form for p7, while p7,0 shows the
					// amount alert. The id must contain no comma for parts[0] and parts[1] to line
					// up.
					uploadButton.setTag(period.getString("id")+","+period.getString("availableAmount"));
					uploadButton.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View view) {
						  	String key = view.getTag().toString();
							String[] parts = key.split(",");
							String periodID = parts[0];
							float avalAmount = Float.parseFloat(parts[1]);
							if(avalAmount > 0){
								showUploadForm(periodID);
							}else{
								showAlert();
							}
						}
					});
				}else{
					uploadButton.setEnabled(false);;
				}

				MhcThemeManager.makeLink(uploadButton);

				// Submit availability comes straight from the server's canSubmit value,
				// independent of the status check above.
				boolean submitFlag=period.getBoolean("canSubmit");
				TextView submitButton = (TextView) periodLayout.findViewById(R.id.submitButton);
				if(submitFlag){
					submitButton.setEnabled(true);
					submitButton.setTag(id);
					submitButton.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View view) {
						  	String key = view.getTag().toString();
							submitReceipt(key);
						}
					});
				}else{
					submitButton.setEnabled(false);
				}

				MhcThemeManager.makeLink(submitButton);

				View submitHelpIcon = (View) periodLayout.findViewById(R.id.receiptSubmitHelp);
				MhcThemeManager.setIcon((Icon)submitHelpIcon, Theme.HELP_ICON);

				submitHelpIcon.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View view) {
						String body= activity.getResources().getString(R.string.reimbursement_submit_help);
						MhcUIHelper.displayContextHelp(activity, contentView, helpTextPosition, body);
						}
					});

				// Returning false leaves the touch unconsumed, so the click listener still fires
				// and reads the position recorded here.
				submitHelpIcon.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent e) {
						helpTextPosition.set((int)e.getRawX(), (int)e.getRawY());
						return false;
					}
				});

				// Each period row is followed by a divider, and then by its own receipt rows.
				lstLayout.addView(periodLayout);
				MhcThemeManager.addListDivider(activity, lstLayout);

				// A missing receipts array throws JSONException and ends the whole build at this
				// period.
				JSONArray receipts = period.getJSONArray("receipts");
				int receiptsCount = receipts.length();
				for(int receiptsIdx = 0; receiptsIdx < receiptsCount; receiptsIdx++){
					View itemLayout = inflater.inflate(R.layout.reimbursements_receipt_item, lstLayout, false);
					JSONObject receipt = receipts.getJSONObject(receiptsIdx);
					final String receiptID = receipt.getString("id");
					receiptsMap.put(receiptID, receipt);
					TextView programName = (TextView) itemLayout.findViewById(R.id.program_name_view);
					MhcThemeManager.makeBodyEmphasis(programName);
					programName.setText(receipt.getString("programName"));
					
					TextView itemAmountText = (TextView) itemLayout.findViewById(R.id.amt_view);
					MhcThemeManager.makeBody(itemAmountText);
					itemAmountText.setText(MhcUtils.formatAmountAsString(receipt.getString("amount")) );

					TextView statusText = (TextView) itemLayout.findViewById(R.id.status_view);
					statusText.setText(receipt.getString("statusText"));
					MhcThemeManager.makeBody(statusText);

					TextView filenameLinkView = (TextView) itemLayout.findViewById(R.id.filename_view);
					MhcThemeManager.makeLink(filenameLinkView);
					filenameLinkView.setText(receipt.getString("fileName"));
					// The image URL rides on the view's tag and is read back when the filename is
					// tapped.
					filenameLinkView.setTag(receipt.getString("imageURL"));
					filenameLinkView.setOnClickListener(new View.OnClickListener(){
						public void onClick(View v) {
							MhcUIHelper.displayUploadedReceipt(activity, contentView, v.getTag().toString());
						}
					});
					// Date
					
					TextView uploadDateText = (TextView) itemLayout.findViewById(R.id.upload_date_view);
					MhcThemeManager.makeBody(uploadDateText);
					String date = activity.getResources().getString(R.string.updated_lbl) + " " 
							+ MhcUtils.formatDateString(receipt.getString("updatedDate"), "yyyy-MM-dd", "MM/dd/yy");
					uploadDateText.setText(date);
					
					// Edit
					TextView editLinkView = (TextView) itemLayout.findViewById(R.id.edit_receipt);
					// The tag carries the enclosing period's id, and receiptID is captured from
					// the loop, so editReceipt gets both.
					editLinkView.setTag(id);
					if (uploadFlag) {
						editLinkView.setEnabled(true);
						editLinkView.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								editReceipt(v.getTag().toString(), receiptID);
							}
						});
					} else {
						editLinkView.setEnabled(false);
					}
					MhcThemeManager.makeLink(editLinkView);

					// Delete
					TextView deleteLinkView = (TextView) itemLayout.findViewById(R.id.delete_receipt);
					if (uploadFlag) {
						deleteLinkView.setEnabled(true);
						deleteLinkView.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								deleteReceipt(receiptID);
							}
						});
					} else {
						deleteLinkView.setEnabled(false);
					}
					MhcThemeManager.makeLink(deleteLinkView);

					lstLayout.addView(itemLayout);
					MhcThemeManager.addListDivider(activity, lstLayout);
				}
			}
		}catch(JSONException e){
			e.printStackTrace();
			Log.e(TAG, "Exception: " + e.getMessage());
		}
	}	
	
	private void showAlert(){
		MHCDialog dialog = new MHCDialog(activity, MHCDialog.DialogType.INFO_MESSAGE);
		dialog.setMessage(activity.getString(R.string.reimbursement_amount_alert));
		dialog.setButtonLabel(activity.getResources().getString(R.string.ok));
		
		dialog.show();	
	}
	
	/**
	 * Looks up the period by id and passes it, the plan's programs and the combined periods list
	 * as JSON strings in the dialog's arguments, with the UPLOAD_RECEIPT action.
	 */
	private void showUploadForm(String periodID){

		// Find the correct reimbursementsPeriod record
		reimbursementPeriod = periods.get(periodID);

		Bundle args = new Bundle();
		args.putInt("action", ReimbursementsUploadReceipt.UPLOAD_RECEIPT);
		args.putString("reimbursementPeriod",reimbursementPeriod.toString());
		args.putString("reimbursablePrograms",reimbursablePrograms.toString());
		args.putString("allPeriods",allPeriods.toString());
  	   	ReimbursementsUploadReceipt dialog = new ReimbursementsUploadReceipt();
  		dialog.setArguments(args);
  	   	dialog.setFragmentActivity(activity);
  		dialog.show(activity.getFragmentManager(), "dialog_frag");	 
	}

	
	/**
	 * Same as showUploadForm, but with the EDIT_RECEIPT action and the stored receipt added; the
	 * receipt id must have been cached by updateDisplay.
	 */
	private void editReceipt(String periodID, String receiptID){
		// Find the correct reimbursementsPeriod record
		reimbursementPeriod = periods.get(periodID);
		
		Bundle args = new Bundle();
		args.putInt("action", ReimbursementsUploadReceipt.EDIT_RECEIPT);
		args.putString("reimbursementPeriod", reimbursementPeriod.toString());
		args.putString("reimbursablePrograms", reimbursablePrograms.toString());
		args.putString("allPeriods",allPeriods.toString());
		args.putString("reimbursementReceipt", receiptsMap.get(receiptID).toString());
		ReimbursementsUploadReceipt dialog = new ReimbursementsUploadReceipt();
		dialog.setArguments(args);
		dialog.setFragmentActivity(activity);
		dialog.show(activity.getFragmentManager(), "dialog_frag");

		
	}

	/**
	 * Asks for confirmation first; the delete task starts only from the positive button, which
	 * also dismisses the dialog.
	 */
	private void deleteReceipt(final String receiptID){
		final MHCDialog dialog = new MHCDialog(activity, MHCDialog.DialogType.CONFIRM);
		View.OnClickListener listenerPos = new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				task = new DeleteReceiptTask(activity,receiptID);
				task.execute((Void) null);
			}
			
		};
		
		dialog.setTitle(activity.getResources().getString(R.string.confirm));
		dialog.setMessage(activity.getResources().getString(R.string.delete_receipt_alert));
		dialog.setPositiveButtonLabel(activity.getResources().getString(R.string.accept));
	   	dialog.setNegativeButtonLabel(activity.getResources().getString(R.string.cancel));
	   	dialog.setPositiveListener(listenerPos);
		dialog.show();
	}

	/**
	 * Starts the submit task immediately, without a confirmation step.
	 */
	private void submitReceipt(String periodID){
		task = new SubmitPeriodTask(activity,periodID);
		task.execute((Void) null);		
	}

	/**
	 * Posts the period id to submit the whole period.
	 */
	private class SubmitPeriodTask extends MHCAsyncTask {
		
		String periodID;

		public SubmitPeriodTask(Context context, String periodID) {
			super(context);
			this.periodID=periodID;
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				String url=MhcUtils.getUrlForApi("submitReimbursementPeriod/");
				List<NameValuePair> postParams = new ArrayList<NameValuePair>();
				postParams.add(new NameValuePair("id", periodID));

				JSONObject response=MhcUtils.getAPIResult(url,postParams);
			    // On success, any extraData is forwarded to the parent; any other status hands the
			    // whole response to setError so showError can present it later.
			    if(response.getString("status").equals("success")){
			    	if(response.has("extraData")){
			    		tabbedParent.setUnReportedPoints(response.getJSONObject("extraData"));
			    	}
			    }else{
			    	tabbedParent.setError(response);
			    	return false;
			    }
			} catch (Exception ex) {
				Log.e(TAG, ex.toString());
				return false;
			}
			
			return true;
		}
		
		/**
		 * Runs after doInBackground. Failure shows the error stored by setError; success sets the
		 * parent's sticky plan year, then navigates to reimbursement/available, passing whether
		 * the device is a tablet.
		 */
		protected void onPostExecute(final Boolean success) {
			super.onPostExecute(success);
			if (!success) {
				tabbedParent.showError();
			} else {

				tabbedParent.setStickyPlanYear(true);

			    MhcUIHelper.navigateLink(activity, "reimbursement/available", MhcUIHelper.isTablet(activity), true);
				
			}
			
		}
	}

	/**
	 * Mirrors SubmitPeriodTask, but posts a receipt id to the deleteReimbursementReceipt endpoint.
	 */
	private class DeleteReceiptTask extends MHCAsyncTask {
		
		String receiptID;

		public DeleteReceiptTask(Context context,String receiptID) {
			super(context);
			this.receiptID=receiptID;
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				String url=MhcUtils.getUrlForApi("deleteReimbursementReceipt/");
				List<NameValuePair> postParams = new ArrayList<NameValuePair>();
				postParams.add(new NameValuePair("id", receiptID));

				// The response is handled like a submit response: extraData on success goes to the
				// parent, and any other status goes to setError.
				JSONObject response=MhcUtils.getAPIResult(url,postParams);
			    if(response.getString("status").equals("success")){
			    	if(response.has("extraData")){
			    		tabbedParent.setUnReportedPoints(response.getJSONObject("extraData"));
			    	}
			    }else{
			    	tabbedParent.setError(response);
			    	return false;
			    }
			} catch (Exception ex) {
				Log.e(TAG, ex.toString());
				return false;
			}
			
			return true;
		}
		
		/**
		 * Same outcome handling as a submit: an error on failure, or the sticky plan year and
		 * navigation on success.
		 */
		protected void onPostExecute(final Boolean success) {
			super.onPostExecute(success);
			if (!success) {
				tabbedParent.showError();
			} else {

				tabbedParent.setStickyPlanYear(true);

			    MhcUIHelper.navigateLink(activity, "reimbursement/available", MhcUIHelper.isTablet(activity), true);
				
			}
			
		}
	}
}
