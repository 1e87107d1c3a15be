/*
 * Draws the History tab of the reimbursements screen for one plan year. getContent inflates and
 * styles the tab and hands its spinner to the parent fragment along with this tab. It then either
 * draws at once or only moves the spinner to the shared index. updateDisplay finds the chosen plan
 * year in the JSON given to getContent and sends the user to the Summary tab when the plan is not
 * eligible; otherwise it lists each reimbursement period followed by its receipts. Drawn receipts
 * are kept in receiptsMap, so a view link can hand the receipt and its period to a
 * ReimbursementsUploadReceipt dialog in view mode.
 */
package com.obberex.mhc;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReimbursementsHistoryTab implements ReimbursementsTabbedFragment.PlanYearSelected {

    public static String TAG = "ReimbursementsHistoryTab";
    ReimbursementsTabbedFragment tabbedParent;
    /**
     * Taken from the parent at construction, so the parent fragment must already be attached to an
     * activity when this tab is built; it is then used for inflating, resources and dialogs.
     */
    FragmentActivity activity;
    View contentView;
    /**
     * Response last passed to getContent; updateDisplay does nothing while it is null, so
     * getContent must run first.
     */
    JSONObject data;
    Spinner plansSpinner;  //used to select the plan year to display
    boolean mTwoPane = false;
    /**
     * Period id to period object, filled as periods are drawn; entries from earlier draws stay,
     * and a repeated id keeps the period drawn last.
     */
    HashMap<String, JSONObject> periods = new HashMap<String, JSONObject>();
    /**
     * Receipt id to receipt object, filled while drawing and read by viewReceipt when a view link
     * is tapped; a receipt id seen again replaces the earlier entry.
     */
    HashMap<String, JSONObject> receiptsMap = new HashMap<String, JSONObject>();
    JSONArray reimbursablePrograms;
    /**
     * Starts as an empty array, so drawing before any plan year has matched lists nothing; it is
     * only replaced when a plan year id matches, otherwise the list from the previous call is
     * drawn again.
     */
    JSONArray historyList = new JSONArray();
    /**
     * Holds the period being drawn by updateDisplay; each receipt's view link keeps its own period.
     */
    JSONObject reimbursementPeriod;   //class variable so that we will have access to it when the view receipt link is selected
    //constructor
    public ReimbursementsHistoryTab(ReimbursementsTabbedFragment parent, boolean isTwoPane) {
        tabbedParent = parent;
        activity = parent.getActivity();
        mTwoPane = isTwoPane;
    }

    //builds the content view of this tab
    public View getContent(JSONObject data) {
        this.data = data;

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.reimbursements_available_layout, null);
        MhcThemeManager.makeContentBlock(contentView.findViewById(R.id.contentBlockView));
        MhcThemeManager.makeBodyBold((TextView) contentView.findViewById(R.id.planYearsLblView));
        MhcThemeManager.styleSpinner(contentView.findViewById(R.id.spinnerView));
        plansSpinner = (Spinner) contentView.findViewById(R.id.spinner);

        tabbedParent.initSpinner(plansSpinner, this, "History");  //(the spinner, this tab, header lbl)

        //set initial values
        if (ReimbursementsTabbedFragment.selectedIndex == 0) { //We have not yet set the spinner to anything
            // Index 0 means the spinner has not been moved yet, so the list is drawn right away
            // for the shared plan-year id.
            plansSpinner.setSelection(ReimbursementsTabbedFragment.selectedIndex);
            updateDisplay(ReimbursementsTabbedFragment.selectedPlanYearId);
        } else {
            // In this branch the method only moves the spinner to the shared index and draws
            // nothing itself.
            plansSpinner.setSelection(ReimbursementsTabbedFragment.selectedIndex);
        }
        return contentView;
    }


    /** displays the history */
    @Override
    public void updateDisplay(String planYearId) {
        if (data == null || planYearId == null) return;  //Nothing to display.  Leave the display as it was.
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // A value of "0" is replaced below by the first plan year marked priority.
        String currentPlanYear = planYearId;
        LinearLayout reimbursementsListView = (LinearLayout) contentView.findViewById(R.id.reimbursements_LayoutView);
        MhcThemeManager.styleListBlock(reimbursementsListView);
        // Each call rebuilds the list from scratch; without this, rows from the previous plan year
        // would stay above the new ones.
        reimbursementsListView.removeAllViews();
        try {

            //find the data of the selected plan year
            JSONArray planYears = null;
            if (data.has("planYears")) {
                planYears = data.getJSONArray("planYears");

                for (int i=0; i < planYears.length(); i++) {
                    JSONObject planYear = planYears.getJSONObject(i);
                    String entryPlanYearId = planYear.getString("planYearId");
                    boolean priority = false;
                    if (planYear.has("priority"))
                        priority = planYear.getBoolean("priority");
                    // The priority check runs before the id match in the same pass, so the
                    // priority entry itself is the one drawn: with planYearId "0" and entries A
                    // (no priority) and B (priority true), currentPlanYear becomes B on the second
                    // pass and B matches there. Once replaced it is no longer "0", so later
                    // priority entries change nothing.
                    if (currentPlanYear.equals("0") && priority)  //always display the list with priority set true
                        currentPlanYear = entryPlanYearId;
                    if (entryPlanYearId.equals(currentPlanYear)) {
                        JSONObject reimbursementPlanSummary = planYear.getJSONObject("reimbursementPlanSummary");
                        reimbursablePrograms = reimbursementPlanSummary.getJSONArray("reimbursablePrograms");
                        historyList = planYear.getJSONArray("reimbursementsHistory");
                        boolean eligible = reimbursementPlanSummary.getBoolean("eligible");
                        if (!eligible) {  //The user is not eligible.  Display the summary page
                            // The list was already cleared above, so an ineligible plan year
                            // leaves this tab empty while the parent's tab bar switches to
                            // Summary.
                            tabbedParent.bar.setSelectedTab("Summary");
                            return;
                        }

                    }
                }
            }

            for (int i=0; i < historyList.length(); i++) {   //For each periods
                reimbursementPeriod = historyList.getJSONObject(i);
                periods.put(reimbursementPeriod.getString("id"), reimbursementPeriod);
                View listItem = inflater.inflate(R.layout.reimbursements_available_item, reimbursementsListView, false);
                MhcThemeManager.makeSectionBlock(listItem.findViewById(R.id.dateRange_Layout));
                String periodStartDate = reimbursementPeriod.getString("periodStartDate");
                String periodEndDate = reimbursementPeriod.getString("periodEndDate");
                TextView dateRangeView = (TextView) listItem.findViewById(R.id.dateRange_view);
                MhcThemeManager.makeBodyBold(dateRangeView);
                // Both dates go from yyyy-MM-dd to MM/dd/yy, with a two-digit year, and are joined
                // with a hyphen.
                dateRangeView.setText(MhcUtils.formatDateString(periodStartDate, "yyyy-MM-dd", "MM/dd/yy") + "-" + MhcUtils.formatDateString(periodEndDate, "yyyy-MM-dd", "MM/dd/yy"));
                // Reads as the earned amount against the total, each formatted by
                // formatAmountAsString, in the form "<earned> of <total>".
                String totalAmtText = MhcUtils.formatAmountAsString(reimbursementPeriod.getString("earnedAmount")) + " of " + MhcUtils.formatAmountAsString(reimbursementPeriod.getString("totalAmount"));
                TextView totalAmtView = (TextView) listItem.findViewById(R.id.amount_view);
                MhcThemeManager.makeBodyBold(totalAmtView);
                totalAmtView.setText(totalAmtText);
                View buttonsLayout = listItem.findViewById(R.id.buttons_layout);
                // History rows carry no actions, so the item's button area is hidden.
                buttonsLayout.setVisibility(View.GONE);
                reimbursementsListView.addView(listItem);
                MhcThemeManager.addListDivider(activity, reimbursementsListView);
                //Draw the list of receipts
                JSONArray receiptsList = reimbursementPeriod.getJSONArray("receipts");
                int rlLen = receiptsList.length();
                for (int j=0; j < rlLen; j++) {
                    View receiptListItem = inflater.inflate(R.layout.reimbursements_receipt_item, reimbursementsListView, false);
                    JSONObject receipt = receiptsList.getJSONObject(j);
                    final String receiptID = receipt.getString("id");
                    // Copied into a final local because the anonymous listener can only capture
                    // effectively final locals, and by the time the link is tapped the field holds
                    // the last period drawn.
                    final JSONObject receiptPeriod = reimbursementPeriod;
                    receiptsMap.put(receiptID, receipt);
                    TextView programNameView = (TextView) receiptListItem.findViewById(R.id.program_name_view);
                    MhcThemeManager.makeBodyEmphasis(programNameView);
                    programNameView.setText(receipt.getString("programName"));
                    TextView amtView = (TextView) receiptListItem.findViewById(R.id.amt_view);
                    MhcThemeManager.makeBody(amtView);
                    amtView.setText(MhcUtils.formatAmountAsString(receipt.getString("amount")));
                    TextView statusView = (TextView) receiptListItem.findViewById(R.id.status_view);
                    MhcThemeManager.makeBody(statusView);
                    statusView.setText(receipt.getString("statusText"));
                    TextView filenameView = (TextView) receiptListItem.findViewById(R.id.filename_view);
                    MhcThemeManager.makeLink(filenameView);
                    filenameView.setText(receipt.getString("fileName"));
                    // The image URL rides on the view's tag and is read back in the click handler
                    // below.
                    filenameView.setTag(receipt.getString("imageURL"));
                    filenameView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            MhcUIHelper.displayUploadedReceipt(activity, contentView, v.getTag().toString());
                        }
                    });
                    TextView updateDateView = (TextView) receiptListItem.findViewById(R.id.upload_date_view);
                    MhcThemeManager.makeBody(updateDateView);
                    String updated_label = activity.getResources().getString(R.string.updated_lbl);
                    updateDateView.setText(updated_label +  " " + MhcUtils.formatDateString(receipt.getString("updatedDate"), "yyyy-MM-dd", "MM/dd/yy"));
                    // Edit and delete are hidden and only the view link is shown, so receipts in
                    // history can be opened but not changed.
                    View editLink = receiptListItem.findViewById(R.id.edit_receipt);
                    editLink.setVisibility(View.GONE);
                    View deleteLink = receiptListItem.findViewById(R.id.delete_receipt);
                    deleteLink.setVisibility(View.GONE);
                    TextView viewLink = (TextView) receiptListItem.findViewById(R.id.view_receipt);
                    MhcThemeManager.makeLink(viewLink);
                    viewLink.setVisibility(View.VISIBLE);
                    viewLink.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            viewReceipt(receiptID, receiptPeriod);
                        }
                    });
                    reimbursementsListView.addView(receiptListItem);
                    MhcThemeManager.addListDivider(activity, reimbursementsListView);
                }

            }

        } catch (JSONException e) {
            // Any missing or mistyped key ends the drawing here; rows already added stay on screen
            // and only a stack trace is printed.
            e.printStackTrace();
        }

    }


    /**
     * Serializes the period and the stored receipt to JSON strings in the arguments and opens
     * ReimbursementsUploadReceipt with the VIEW_RECEIPT action through the activity's platform
     * fragment manager. The receipt comes from receiptsMap, so the id must belong to a receipt
     * drawn by updateDisplay.
     */
    private void viewReceipt(String receiptId, JSONObject reimbursementPeriod) {
        Bundle bundle = new Bundle();
        bundle.putString("reimbursementPeriod", reimbursementPeriod.toString() );
        JSONObject receipt = receiptsMap.get(receiptId);
        bundle.putString("reimbursementReceipt", receipt.toString());
        bundle.putInt("action", ReimbursementsUploadReceipt.VIEW_RECEIPT);  //view action
        ReimbursementsUploadReceipt dialog = new ReimbursementsUploadReceipt();
        dialog.setArguments(bundle);
        dialog.setFragmentActivity(activity);
        dialog.show(activity.getFragmentManager(), "dialog_frag");
    }



}
