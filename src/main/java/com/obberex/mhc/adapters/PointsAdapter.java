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
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhcsdk.utils.Theme;

import java.util.ArrayList;

/**
 * This is an Adapter class for the list of points history.
 *
 * For items found in collections, one Adapter class can be used for multiple screens so long as
 * they have the same set of attributes. This particular Adapter class handles points history rows.
 */
public class PointsAdapter extends ArrayAdapter<GenericItem> {
    private final Context context;
    ArrayList<GenericItem> historyPoints;

    /**
     * This is a parameterized constructor that receives specific context and a list of the items to
     * display.
     *
     * @param context The context passed to this method has been set up by the calling activity.
     * @param historyPoints The list of points history items to display.
     */
    public PointsAdapter(Context context, ArrayList<GenericItem> historyPoints) {
        // Same list instance as the base adapter's, so positions stay in step with getCount.
        super(context, R.layout.points_history_item_layout, historyPoints);
        this.context = context;
        this.historyPoints = historyPoints;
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
    public View getView(int position, View convertView, ViewGroup parent) {
        // Create inflater object to create view objects for each "row" in the list.
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate view object for each list item.
        View rowView = convertView;
        // Recycled rows are reused; every field below is set again for each position.
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.points_history_item_layout, parent, false);
        }

        // Retrieve data from the arraylist for the given position
        GenericItem points = historyPoints.get(position);

        // Now create the views specific for the data item
        // Display points activity date
        TextView dateView = (TextView) rowView.findViewById(R.id.ph_pointsHistoryDateView);
        MhcThemeManager.makeBody(dateView);
        // For example, 2021-03-09 becomes 03/09/2021.
        String date = MhcUtils.formatDateString(points.getDate(), "yyyy-MM-dd", "MM/dd/yyyy");
        dateView.setText(date);

        // Display the points value
        TextView amtView = (TextView) rowView.findViewById(R.id.pr_pointsHistoryAmtView);
        MhcThemeManager.makeNumberBlock(amtView, Theme.POINTS_BLOCK);
        // The points value is text1, shown as given.
        amtView.setText(points.getText1());

        // Display the activity description
        TextView descView = (TextView) rowView.findViewById(R.id.pr_pointsHistoryDescView);
        MhcThemeManager.makeHeading2(descView);
        descView.setText(points.getName());

        View divider = rowView.findViewById(R.id.dividerView);
        MhcThemeManager.styleDivider(divider, Theme.LIST_BLOCK, Theme.DIVIDER_COLOR);

        // Apply padding to the list of points
        View pointsView = rowView.findViewById(R.id.pointsDataView);
        // Padding goes on the inner data view, not the row, so the divider keeps its full width.
        MhcThemeManager.applyListBlockPadding(pointsView);
        return rowView;
    }

    /**
     * Make sure nobody can select any of the points rows.
     */
    @Override
    public boolean isEnabled(int position) {
        // Every row is disabled, so no row can be selected or clicked.
        return false;
    }
}
