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

import java.util.ArrayList;

/**
 * This is an Adapter class for the list on the Activity Tracker History screen.
 *
 * For items found in collections, one Adapter class can be used for multiple screens so long as
 * they have the same set of attributes. This particular Adapter class handles the Activity Tracker
 * history list display.
 */
public class ActivityStepsAdapter extends ArrayAdapter<GenericItem> {
    /**
     * Kept separately from the base class so getView can reach the inflater service directly.
     */
    private final Context context;
    /**
     * The same list instance the base class holds, so changes made through the adapter and through
     * this field are seen by both.
     */
    private final ArrayList<GenericItem> items;

    /**
     * This is a parameterized constructor that receives specific context and a list of the items to
     * display.
     *
     * For items found in collections, one Adapter class can be used for multiple screens so long as
     * they have the same set of attributes. The items found in the arraylist passed to this
     * parameterized constructor, however, are generic.
     *
     * @param context The context passed to this method has been set up by the calling activity.
     * @param items The arraylist of items to display: a date and a steps value per item.
     */
    public ActivityStepsAdapter(Context context, ArrayList<GenericItem> items) {
        // The layout id given to the base class is not used for rows, because getView inflates its
        // own layout; it must still match the row layout for anything the base class inflates
        // itself.
        super(context, R.layout.activity_tracker_history_item_layout, items);
        this.context = context;
        this.items = items;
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
        // A recycled row keeps every setting from its previous item, so each view below must be
        // set again for every position, not only on first inflation.
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.activity_tracker_history_item_layout, parent, false);
        }

        // Apply the padding and margins from the theme settings.
        MhcThemeManager.applyListBlockPadding(rowView);

        // Retrieve data from the arraylist for the given position
        GenericItem item = items.get(position);

        // Now create the views specific for the data item
        TextView dateView = (TextView) rowView.findViewById(R.id.dateView);
        // Styling runs on every call, including for recycled rows, so a theme change applied
        // between calls is picked up on the next scroll.
        MhcThemeManager.makeFiguresValueSmall(dateView);
        dateView.setText(item.getDate());

        TextView stepsView = (TextView) rowView.findViewById(R.id.stepsView);
        MhcThemeManager.makeFiguresValueSmall(stepsView);
        // text1 holds the step count for this list; it is shown as given, with no number
        // formatting.
        stepsView.setText(item.getText1());

        return rowView;
    }
}
