/*
 * Shows a dialog listing earlier uploaded receipts, with a date header for each period that has
 * any, so that one can be picked for reuse. onCreate parses the "periods" argument, and
 * onCreateView draws the list and wires its links. Tapping a row or its file name goes through
 * selectRow, which highlights one row and records its receipt id and file name. The done link
 * returns that choice through the target fragment's onActivityResult, so the caller must set a
 * target fragment, and setFragmentActivity is needed before a file name is tapped.
 */
package com.obberex.mhc;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Dialog that lists the previously uploaded receipts so that one of them can be selected for reuse
 */
public class ReimbursementsReuseReceipt extends DialogFragment {
    private static final String TAG = "ReimbursementsReuseReceipt";

    JSONArray periods ;
    FragmentActivity fragmentActivity;
    View rootView;
    /**
     * "0" means no row has been chosen; done checks for it and then only closes the dialog.
     */
    String selectedReceiptID = "0";

    //reads the periods passed in the arguments
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The argument must hold a JSON array string; if parsing fails periods stays null, the
            // loop in onCreateView then throws, and its catch-all leaves the list empty.
            periods = new JSONArray(getArguments().getString("periods"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run before the dialog's content is set, which is why it comes ahead of the inflate.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        rootView = inflater.inflate(R.layout.reimbursements_reuse_receipt, container);
        MhcThemeManager.styleDialog(getDialog(), getResources().getString(R.string.reuse_receipt));
        TextView cancelLink = (TextView) rootView.findViewById(R.id.cancelLink);
        MhcThemeManager.makeLink(cancelLink);
        cancelLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancelForm();
            }
        });
        TextView doneLink = (TextView) rootView.findViewById(R.id.doneLink);
        MhcThemeManager.makeLink(doneLink);
        doneLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                done();

            }
        });

        //Draw the list of receipts
        try {
            final LinearLayout listView = (LinearLayout) rootView.findViewById(R.id.receipts_list);
            MhcThemeManager.styleListBlock(listView);
            listView.removeAllViews();
            for (int i = 0; i < periods.length(); i++) {
                JSONObject period = periods.getJSONObject(i);
                JSONArray receiptsList = period.getJSONArray("receipts");
                int rlLen = receiptsList.length();
                // Periods without receipts get no date header either.
                if (rlLen == 0) continue;  //If we have no receipts then skip
                String periodStartDate = period.getString("periodStartDate");
                String periodEndDate = period.getString("periodEndDate");
                TextView dateRangeView = new TextView(getActivity());
                MhcThemeManager.makeSectionBlock(dateRangeView);
                MhcThemeManager.makeBodyBold(dateRangeView);
                dateRangeView.setGravity(Gravity.CENTER);
                dateRangeView.setText(MhcUtils.formatDateString(periodStartDate, "yyyy-MM-dd", "MM/dd/yy") + "-" + MhcUtils.formatDateString(periodEndDate, "yyyy-MM-dd", "MM/dd/yy"));
                listView.addView(dateRangeView);


                for (int j = 0; j < rlLen; j++) {
                    JSONObject receipt = receiptsList.getJSONObject(j);
                    final String receiptID = receipt.getString("id");
                    View listItem = inflater.inflate(R.layout.reimbursements_reuse_receipt_item, listView, false);
                    TextView programNameView = (TextView) listItem.findViewById(R.id.program_name_view);
                    MhcThemeManager.makeBodyEmphasis(programNameView);
                    programNameView.setText(receipt.getString("programName"));
                    TextView filenameView = (TextView) listItem.findViewById(R.id.filename_view);
                    MhcThemeManager.makeLink(filenameView);
                    String filename = receipt.getString("fileName");
                    filenameView.setText(filename);
                    filenameView.setTag(receipt.getString("imageURL"));
                    filenameView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // The parent of the file-name view must be the row whose tag holds the
                            // id and name, so the file name has to stay a direct child of the item
                            // layout's root; tapping it both selects the row and shows the image.
                            selectRow((View) v.getParent());
                            MhcUIHelper.displayUploadedReceipt(fragmentActivity, rootView, v.getTag().toString());
                        }
                    });

                    TextView updateDateView = (TextView) listItem.findViewById(R.id.upload_date_view);
                    MhcThemeManager.makeBody(updateDateView);
                    String updated_label = getResources().getString(R.string.updated_lbl);
                    updateDateView.setText(updated_label +  " " + MhcUtils.formatDateString(receipt.getString("updatedDate"), "yyyy-MM-dd", "MM/dd/yy"));
                    // selectRow splits this tag at the first comma only: id 42 with file name
                    // a,b.pdf gives the tag 42,a,b.pdf, read back as 42 and a,b.pdf.
                    listItem.setTag(receiptID + "," + filename);  //we need the ReceiptID and filename
                    listItem.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            selectRow(v);
                        }
                    });
                    listView.addView(listItem);
                    MhcThemeManager.addListDivider(getActivity(), listView);

                }
            }

            listView.invalidate();

        } catch (Exception e) {
            e.printStackTrace();
        }


        return rootView;
    }

    /**
     * Tapping the row that is already selected does nothing. Otherwise every selected sibling in
     * the list, headers and dividers included, is cleared before this row is marked, so at most
     * one row is selected at a time.
     */
    private void selectRow(View v) {
        if (v.isSelected()) return;
        ViewGroup parent = (ViewGroup) v.getParent();

        for (int i = 0; i < parent.getChildCount(); i++) {
            View currRow = parent.getChildAt(i);
            if (currRow.isSelected())
                currRow.setSelected(false);  //deselect all rows
        }
        v.setSelected(true);  //select this row

        String receiptIdAndFilename = v.getTag().toString();
        String[] arr = receiptIdAndFilename.split(",", 2);  //the filename may itself contain commas

        selectedReceiptID = arr[0];
        selectedFilename = arr[1];

    }


    /**
     * Used only when a file name is tapped, to show the uploaded image.
     */
    public void setFragmentActivity(FragmentActivity fragmentActivity) {
        this.fragmentActivity = fragmentActivity;

    }

    //called when the cancel link is slected
    private void cancelForm() {

        this.dismiss();

    }

    /**
     * The extras are added to the hosting activity's own Intent, so they stay on it after the
     * dialog closes; getTargetFragment returns null unless the caller set one.
     */
    private void done() {
        if (selectedReceiptID.equals("0")) //NO receipt was selected
        {
            this.dismiss();  //close the popup window
            return;
        }

        Intent intent = getActivity().getIntent();
        intent.putExtra("selectedReceiptID", "" + selectedReceiptID);
        intent.putExtra("selectedFilename", selectedFilename);
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        this.dismiss();   //close the popup window

    }

    /**
     * Empty until a row is chosen, then set together with selectedReceiptID in selectRow.
     */
    String selectedFilename = "";

}
