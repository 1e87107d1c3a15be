/*
 * Builds and refreshes the Summary tab of the reimbursements screen from the plan-year JSON that
 * the tabbed parent passes in. getContent inflates and styles the layout and registers this object
 * as the spinner delegate for the Summary tab. It then either draws the stored plan year at once
 * or leaves it to the spinner selection to call updateDisplay. updateDisplay picks one plan year,
 * caches its summary and period arrays in fields, and shows either an ineligibility message or a
 * chart of earned against remaining amounts. The upload link opens selectPeriod's popup of
 * available periods, and a qualifying period leads to showUploadForm, which reads the same cached
 * fields, so updateDisplay must have run first.
 */
package com.obberex.mhc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhc.widgets.CircularProgressBar;
import com.obberex.mhcsdk.MHCDialog;
import com.obberex.mhcsdk.MhcUser;
import com.obberex.mhcsdk.utils.Theme;
import com.obberex.mhcsdk.widgets.Icon;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reimbursements summary tab
 */
public class ReimbursementsSummaryTab implements ReimbursementsTabbedFragment.PlanYearSelected {

	public static String TAG = "ReimbursementsSummaryTab";

	/**
	 * Root of the inflated layout; updateDisplay looks up views on it and selectPeriod anchors its
	 * popup to it, so getContent must run before either.
	 */
	View contentView;

	FragmentActivity activity;
	
	boolean mTwoPane = false;

	/**
	 * data is the whole response given to getContent; summary is the reimbursementPlanSummary of
	 * the plan year matched in updateDisplay, later read again for reimbursablePrograms.
	 */
	JSONObject data, summary;

	/**
	 * Periods of the matched plan year: availableList fills the period popup, and both lists are
	 * merged into the upload form's allPeriods.
	 */
	JSONArray availableList, historyList;

	/**
	 * Available periods keyed by id, filled while the popup is built so showUploadForm can find
	 * the tapped period; entries stay across popups and a repeated id replaces the earlier entry.
	 */
	HashMap<String, JSONObject> periods = new HashMap<String, JSONObject>();

	ReimbursementsTabbedFragment tabbedParent;

	/**
	 * Keeps the value of the last matched plan year; if no plan year matches an id, the previous
	 * value stays in effect.
	 */
	boolean isEligible = false;

	String ineligibilityMessage;

	/**
	 * Held in a field so a period row's click listener can dismiss it before opening the upload
	 * form.
	 */
	PopupWindow periodPopup;

	Spinner plansSpinner;

	public ReimbursementsSummaryTab(ReimbursementsTabbedFragment parent,
			boolean twoPane) {
		tabbedParent = parent;
		activity = parent.getActivity();
		mTwoPane  =twoPane;
	}

	public View getContent(JSONObject _data) {

		data = _data;

		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent; the fragment adds the returned view to its tab container with
		// its own layout params.
		contentView = inflater.inflate(
				R.layout.reimbursements_summary_layout, null);

		MhcThemeManager.makeContentBlock(contentView.findViewById(R.id.contentBlockView));
		
		MhcThemeManager.makeContentBlock(contentView.findViewById(R.id.summaryContentBlockLayout));
		
		TextView tempView = (TextView) contentView.findViewById(R.id.planYearsLblView);
		MhcThemeManager.makeBodyBold(tempView);

		View spinnerView = contentView.findViewById(R.id.spinnerView);
		MhcThemeManager.styleSpinner(spinnerView);
		
		plansSpinner = (Spinner)contentView.findViewById(R.id.spinner);
		// Gives the spinner the parent's shared adapter and registers this tab under SUMMARY_TAB,
		// so later selections call updateDisplay here.
		tabbedParent.initSpinner(plansSpinner, this, ReimbursementsTabbedFragment.SUMMARY_TAB);
		
		final View uploadReceiptHelp = contentView.findViewById(R.id.helpIconView);
		MhcThemeManager.setIcon((Icon)uploadReceiptHelp, Theme.HELP_ICON);
		uploadReceiptHelp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				String msg = activity.getResources().getString(R.string.reimbursement_upload_help);
				MhcUIHelper.displayContextHelp(activity, contentView, uploadReceiptHelp, msg );
			}
		});
		
		// Index 0 is the blank first spinner entry, so the display is drawn directly with the
		// stored id, where "0" means the priority plan year. For any other index the listener
		// installed by initSpinner calls updateDisplay once the selection is delivered.
		if (ReimbursementsTabbedFragment.selectedIndex == 0) {
			plansSpinner.setSelection(ReimbursementsTabbedFragment.selectedIndex);
			updateDisplay(ReimbursementsTabbedFragment.selectedPlanYearId);
		} 
		else {
			plansSpinner.setSelection(ReimbursementsTabbedFragment.selectedIndex);
		}

		return contentView;
	}

	@Override
	public void updateDisplay(String planYearSelectedId) {
		
		// Nothing is drawn until both the response and an id are present.
		if (data != null && planYearSelectedId != null) {

			try {
								
				// If the selectedPlanId is 0 use the priority plan
				if (data.has("planYears")) {
					JSONArray planYears = data.getJSONArray("planYears");
		
					JSONObject curPlanYear;
		
					// curId can change inside the loop: with "0", the first plan year flagged
					// priority becomes the target and matches in that same pass. Example: ids "A"
					// and "B" with B flagged and input "0" give curId "B" at i=1, so B's summary
					// is loaded.
					String curId = planYearSelectedId;
		
					for (int i = 0; i < planYears.length(); i++) {
						curPlanYear = planYears.getJSONObject(i);
						String pyId = curPlanYear.getString("planYearId");
						Boolean priority = false;
						if (curPlanYear.has("priority"))
							priority =  curPlanYear.getBoolean("priority");
		
						if (curId.equals("0") && priority)
							curId = pyId;
						
						// The loop does not stop at a match, so if ids repeat, the last matching
						// plan year is the one kept.
						if (pyId.equals(curId)) {
							summary = curPlanYear.getJSONObject("reimbursementPlanSummary");
							isEligible = summary.getBoolean("eligible");
							ineligibilityMessage = summary.getString("ineligibilityMessage");
							availableList = curPlanYear.getJSONArray("reimbursementsAvailable");
							historyList = curPlanYear.getJSONArray("reimbursementsHistory");
						}
					}
				}
				// The ineligible path hides the summary layout, disables the other two tabs and
				// returns before any amounts are read.
				if (!isEligible) {
					WebView ineligibleView = (WebView)contentView.findViewById(R.id.ineligible_mesgView);
					MhcUIHelper.loadWebView(activity, ineligibleView, ineligibilityMessage).setVisibility(View.VISIBLE);
					contentView.findViewById(R.id.summary_layout).setVisibility(View.GONE);
					
					tabbedParent.enableTab(ReimbursementsTabbedFragment.AVAILABLE_TAB, false);
					tabbedParent.enableTab(ReimbursementsTabbedFragment.HISTORY_TAB, false);
					return;
				}
				
				WebView ineligibleView = (WebView)contentView.findViewById(R.id.ineligible_mesgView);
				ineligibleView.setVisibility(View.GONE);
				contentView.findViewById(R.id.summary_layout).setVisibility(View.VISIBLE);
				
				tabbedParent.enableTab(ReimbursementsTabbedFragment.AVAILABLE_TAB, true);
				tabbedParent.enableTab(ReimbursementsTabbedFragment.HISTORY_TAB, true);
				
				// Defaults used when the summary lacks an amount, giving zero for that figure.
				String earnedAmountStr="0.00";
				String totalAmountStr="0.00";
				float earnedAmount = 0, remainingAmount = 0,totalAmount;
				
				
				String earnedAmountText = "", remainingAmountText = "";
				
				
				if(summary != null) {
					
					if(summary.has("earnedAmount"))
						earnedAmountStr = summary.getString("earnedAmount");
					
					if(summary.has("totalAmount"))
						totalAmountStr = summary.getString("totalAmount");
					
					// Amounts arrive as decimal strings; remaining is total minus earned, so a
					// total of "500.00" and earned "125.00" give 375.0 remaining.
					earnedAmount = Float.valueOf(earnedAmountStr);
					earnedAmountText += MhcUtils.formatAmountAsString(earnedAmount + "");
					
					totalAmount = Float.valueOf(totalAmountStr);
					remainingAmount = totalAmount - earnedAmount;
					remainingAmountText += MhcUtils.formatAmountAsString(remainingAmount + "");
				}
				
				
				
				// Chart size is the device width less the theme's content-block boundary width,
				// and a third of that in two-pane mode.
				int screenWidth = MhcUIHelper.getDeviceWidth(activity);
				screenWidth -= MhcUser.getInstance().theme.getCbBoundaryWidth();
				
				int progressBarSize = screenWidth;
				if(mTwoPane)
					progressBarSize = screenWidth/3;
				
				CircularProgressBar circularBar = (CircularProgressBar) contentView
						.findViewById(R.id.progressChart);
				MhcThemeManager.styleCircularChart(circularBar, Theme.REIMBURSEMENT_CIRCLE_CHART);
				circularBar.setSize(progressBarSize);

				int progress = 0;

				// Earned share of the total as a whole percent: earned 125 and remaining 375 give
				// 12500/500 = 25; the cast truncates, so 33.9 becomes 33.
				progress = (int) ((100 * earnedAmount) / (earnedAmount + remainingAmount));
				circularBar.setProgress(progress);
				
				TextView centerLabel = (TextView) contentView.findViewById(R.id.chart_centerLabel);
				MhcThemeManager.makeHighlightNumber(centerLabel);
				centerLabel.setText(earnedAmountText);

				TextView remainingView = (TextView) contentView.findViewById(R.id.reimbursementsSumm_remainingView);
				MhcThemeManager.makeFiguresLabel(remainingView);
				remainingView.setText(remainingAmountText + " Remaining");
				remainingView.setVisibility(View.VISIBLE);

				TextView uploadReceiptView = (TextView) contentView.findViewById(R.id.reimbursementsSumm_uploadReceiptView);
				
				// The upload link acts only when at least one period is available; otherwise its
				// listener is cleared and a tap does nothing.
				if (availableList.length() > 0) {
					uploadReceiptView.setSelected(true);
					uploadReceiptView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							selectPeriod();
						}
					});
				}
				else {
					uploadReceiptView.setSelected(false);
					uploadReceiptView.setOnClickListener(null);
				}
				
				MhcThemeManager.makeLink(uploadReceiptView);
				

			} catch (JSONException e) {
				// A missing key stops the rest of the update, and views changed before it keep
				// their new state.
				e.printStackTrace();
				Log.e(TAG, e.getMessage());
			}
		}
	}

	/**
	 * Builds a centered popup with one tappable start-to-end row per available period; each row's
	 * tag carries the amount, status and id that its listener checks.
	 */
	@SuppressLint("InflateParams")
	private void selectPeriod() {

		// Each tap on the upload link creates a new popup and replaces the field, so dismiss acts
		// on the latest one.
		periodPopup = new PopupWindow(activity);
		final LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = inflater
				.inflate(R.layout.generic_linear_layout, null);
		
		MhcThemeManager.styleBlockNoPadding(popupView
				,Theme.POP_UP);
		
		LinearLayout contentLayout = (LinearLayout) popupView
				.findViewById(R.id.generic_linearLayoutView);
		contentLayout.setPadding(0, 0, 0, 0);

		TextView tempView = new TextView(activity);

		MhcThemeManager.styleSectionTitleHd1(tempView);
		
		tempView.setGravity(Gravity.CENTER);
		tempView.setText(activity.getResources().getString(R.string.select_period));
		contentLayout.addView(tempView);

		int screenWidth = MhcUIHelper.getDeviceWidth(activity);
		int screenHeight = MhcUIHelper.getDeviceHeight(activity);
		
		// Handle landscape mode
		if(screenWidth > screenHeight) {
			// Swaps the sides so the width is always the shorter one, which keeps the popup size
			// the same in either orientation: 1920x1080 becomes width 1080 and height 1920, giving
			// a 756x960 popup.
			int temp = screenHeight;
			screenHeight = screenWidth;
			screenWidth = temp;
		}

		int popupWidth = (int) (screenWidth * 0.7);
		int popupHeight = (int) (screenHeight * 0.5);
		TextView curLabelView;
		JSONObject curPeriod;

		try {
			for (int i = 0; i < availableList.length(); i++) {
				curPeriod = availableList.getJSONObject(i);
				String curId = curPeriod.getString("id");
				periods.put(curId, curPeriod);

				curLabelView = (TextView) inflater.inflate(
						R.layout.generic_textview_layout, contentLayout, false);
				
				MhcThemeManager.makeBody(curLabelView);
				
				String startDate = curPeriod.getString("periodStartDate");
				String endDate = curPeriod.getString("periodEndDate");

				// Converts from year-month-day to month/day with a two-digit year for the row
				// label.
				startDate = MhcUtils.formatDateString(startDate, "yyyy-MM-dd", "MM/dd/yy");
				endDate = MhcUtils.formatDateString(endDate, "yyyy-MM-dd", "MM/dd/yy");
				
				String periodval = startDate + "-" + endDate;
				
				curLabelView.setText(periodval);
				// The tag is "amount,status,id" and is split on commas in the listener, so each of
				// the three fields must be free of commas.
				curLabelView.setTag(curPeriod.getString("availableAmount") + ","
						+ curPeriod.getString("status") + "," + curId);
				
				curLabelView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Object tagObj = view.getTag();
						String tagStr = tagObj.toString();
						String[] tags = tagStr.split(",");
						
						Float amount = Float.parseFloat(tags[0]);
						String status = tags[1];
						String periodId = tags[2];
						
						// Any status other than "uploading" or "pendingResubmission" gives the
						// pending-review alert; otherwise a positive amount opens the form and
						// zero or less gives the amount alert, so "uploading" with "0.00" shows
						// the amount alert.
						if( !( status.equals("uploading")
								|| status.equals("pendingResubmission")) ) {

							showAlert(activity.getString(R.string.reimbursement_pending_review_alert));

						} else if(amount > 0){
							
							// Only the path to the upload form closes the popup; after either
							// alert it stays open.
							periodPopup.dismiss();
							showUploadForm(periodId);
						
						} else {
							showAlert(activity.getString(R.string.reimbursement_amount_alert));
						}
					}
				});
				
				contentLayout.addView(curLabelView);
				
				MhcThemeManager.addListDivider(activity, contentLayout);
			}
		} catch (JSONException e) {
			// Rows added before the failing period remain, and the popup is still shown.
			e.printStackTrace();

			Log.e(TAG, "Exception: " + e.getMessage());
		}

		periodPopup.setContentView(popupView);
		// Outside-touchable together with focusable lets a touch outside the popup close it.
		periodPopup.setOutsideTouchable(true);
		periodPopup.setFocusable(true);
		periodPopup.setHeight(popupHeight);
		periodPopup.setWidth(popupWidth);

		periodPopup.showAtLocation(contentView, Gravity.CENTER, 0, 0);
	}

	/**
	 * Packs the chosen period, the plan's reimbursable programs and every period of the plan year,
	 * as JSON strings, into the upload dialog's arguments and shows it.
	 */
	private void showUploadForm(String selectedPeriodId) {
		
		try {
			JSONArray programs = summary.getJSONArray("reimbursablePrograms");
			// The id must have been stored by selectPeriod while it built the popup.
			JSONObject selectedPeriod = periods.get(selectedPeriodId);
			
			Bundle b = new Bundle();
			b.putInt("action", ReimbursementsUploadReceipt.UPLOAD_RECEIPT);
			b.putString("reimbursementPeriod", selectedPeriod.toString());
			b.putString("reimbursablePrograms", programs.toString());
			
			JSONArray allPeriods = new JSONArray();
			
			// History periods come first in allPeriods, then available ones.
			for(int i = 0; i < historyList.length(); i++)
				allPeriods.put(historyList.get(i));
			
			for(int i = 0; i < availableList.length(); i++)
				allPeriods.put(availableList.get(i));
			
			b.putString("allPeriods", allPeriods.toString());
	
			ReimbursementsUploadReceipt uploadReceiptDialog = new ReimbursementsUploadReceipt();
			uploadReceiptDialog.setArguments(b);
			uploadReceiptDialog.setFragmentActivity(activity);
			uploadReceiptDialog.show(activity.getFragmentManager(), "dialog_frag");
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(TAG, "Exception: " + e.getMessage());
		}
	}
	
	/**
	 * Shows a one-button informational dialog with the given message.
	 */
	private void showAlert(String alertMsg) {
		
		MHCDialog alertDialog = new MHCDialog(activity, MHCDialog.DialogType.INFO_MESSAGE);
		alertDialog.setMessage(alertMsg);
		String okLabel = activity.getResources().getString(R.string.ok);
		alertDialog.setButtonLabel(okLabel);
		alertDialog.show();
	}

}
