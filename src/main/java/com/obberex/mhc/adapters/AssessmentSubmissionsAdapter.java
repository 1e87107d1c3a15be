package com.obberex.mhc.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.mhc.R;
import com.obberex.mhc.data.GenericItem;
import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhcsdk.utils.Theme;
import com.obberex.mhcsdk.widgets.Icon;

import java.util.ArrayList;

/**
 * This is an Adapter class for lists of assessment submissions.
 *
 * For items found in collections, one Adapter class can be used for multiple screens so long as
 * they have the same set of attributes. This particular Adapter class handles the Assessment
 * Submissions lists.
 */
public class AssessmentSubmissionsAdapter extends ArrayAdapter<GenericItem> {
    private final FragmentActivity activity;
    /**
     * Same list instance as the base adapter's; getView indexes into it directly, so positions
     * must stay in step with getCount.
     */
    ArrayList<GenericItem> submissionsList;
    /**
     * Only passed on to the detail screen; it does not change how rows are drawn.
     */
    boolean mTwoPane = false; // Used for two-pane layouts

    /**
     * This is a parameterized constructor that receives specific context and a list of the items
     * to display.
     *
     * For items found in collections, one Adapter class can be used for multiple screens so long
     * as they have the same set of attributes. The items found in the arraylist passed to this
     * parameterized constructor, however, are generic.
     *
     * @param activity The activity that displays the list.
     * @param submissionsList The list of Assessment Submissions items to display.
     * @param mTwoPane This is a boolean flag. A true value indicates the display is a two-pane
     *                 layout. It is passed on when the details are shown.
     */
    public AssessmentSubmissionsAdapter(FragmentActivity activity, ArrayList<GenericItem> submissionsList, boolean mTwoPane) {
        super(activity, R.layout.assessment_available_item_layout, submissionsList);
        this.activity = activity;
        this.submissionsList = submissionsList;
        this.mTwoPane = mTwoPane;
    }

    /**
     * This method is called by Android to display the list items on the screen.
     *
     * @param position The index of the current item being displayed.
     * @param convertView View for the current list item, or null if a new one must be inflated.
     * @param parent The parent view group the convertView belongs to.
     *
     * @return  this method returns a view object representing the same.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Create inflater object to create view objects for each "row" in the list.
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate view object for each list item.
        View rowView = convertView;
        // Recycled rows keep their earlier state, so row 3 visibility is set again further down.
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.assessment_available_item_layout, parent, false);
        }

        // Retrieve data from the arraylist for the given position
        GenericItem item = submissionsList.get(position);

        // Now create the views specific for the data item
        // Display the chevron
        Icon chevronView = (Icon) rowView.findViewById(R.id.chevron_iconView);
        MhcThemeManager.setIcon(chevronView, Theme.CHEVRON_ICON);

        // Display name of the completed assessment
        TextView nameView = (TextView) rowView.findViewById(R.id.row1View);
        MhcThemeManager.makeHeading3(nameView);
        nameView.setText(item.getName());

        // Display the label before the submitted date
        TextView row2LabelView = (TextView) rowView.findViewById(R.id.row2LblView);
        MhcThemeManager.makeBody(row2LabelView);
        row2LabelView.setText(activity.getResources().getString(R.string.submitted));

        // Display the submitted date
        TextView dateView = (TextView) rowView.findViewById(R.id.row2View);
        MhcThemeManager.makeBody(dateView);
        // Dates arrive as yyyy-MM-dd and are shown as MM/dd/yyyy, e.g. 2021-03-09 becomes
        // 03/09/2021.
        String date = MhcUtils.formatDateString(item.getDate(), "yyyy-MM-dd", "MM/dd/yyyy");
        dateView.setText(date);

        // Display row 3 if row3 item values are present
        if (item.getText1()!= null && !item.getText1().isEmpty()) {
            // Row 3 is made visible here and hidden otherwise, so a recycled row that showed row 3
            // does not keep its old text for an item whose text1 is empty.
            View row3LytView = rowView.findViewById(R.id.row3Layout);
            row3LytView.setVisibility(View.VISIBLE);
            TextView row3LabelView = (TextView) rowView.findViewById(R.id.row3LblView);
            MhcThemeManager.makeBody(row3LabelView);
            row3LabelView.setText(item.getText1());

            TextView row3View = (TextView) rowView.findViewById(R.id.row3View);
            MhcThemeManager.makeBody(row3View);
            // text1 is the label and text2 the value; text2 is shown even when it is null or
            // empty.
            row3View.setText(item.getText2());
        } else {
            rowView.findViewById(R.id.row3Layout).setVisibility(View.GONE);
        }

        // Set the unique identifier for this list item in the tag attribute and show the details
        // when the item is clicked.
        rowView.setTag(item.getId());
        // The listener reads the id from the tag at click time rather than capturing the item, so
        // a recycled row opens the item it currently shows.
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Build a Bundle to pass the required parameters to the other fragment or activity.
                Bundle arguments = new Bundle();
                arguments.putString("detail_type", "AssessmentSubmission");
                // The tag is always set just above, so it is non-null here; an item with a null id
                // would make getTag().toString() throw.
                arguments.putString("user_item_id", v.getTag().toString());

                // Now show the details and pass the arguments.
                MhcUIHelper.startNewActivity(activity, arguments, mTwoPane);
            }
        });

        // Set padding
        MhcThemeManager.applyListBlockPadding(rowView);

        // Finally add touch feedback
        MhcUIHelper.addTouchFeedback(rowView);
        // Padding and touch feedback are applied last, after all content is set.
        return rowView;
    }
}
