package com.obberex.mhc.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obberex.mhc.R;
import com.obberex.mhc.data.UserIncentive;

import java.util.ArrayList;

/**
 * This is an Adapter class for the list of incentives.
 *
 * An incentive with the id "0" is shown as a plain text row instead of a list item.
 */
public class IncentivesAdapter extends ArrayAdapter<UserIncentive> {
    private final Context context;
    private final ArrayList<UserIncentive> incentives;

    /**
     * This is a parameterized constructor that receives specific context and a list of the
     * incentives to display.
     *
     * @param context The context passed to this method has been set up by the calling activity.
     * @param incentives The list of incentives to display.
     */
    public IncentivesAdapter(Context context, ArrayList<UserIncentive> incentives) {
        // The same layout is inflated for every row, with no view recycling.
        super(context, R.layout.incentives_list_item_layout, incentives);
        this.context = context;
        this.incentives = incentives;
    }

    /**
     * This method is called by Android to display the list items on the screen.
     *
     * @param position The index of the current item being displayed.
     * @param convertView View for the current list item.
     * @param parent The parent view group the list item belongs to.
     *
     * @return  this method returns a view object representing the same.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        // Create inflater object to create view objects for each "row" in the list.
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate view object for each list item.
        View rowView = inflater.inflate(R.layout.incentives_list_item_layout, parent, false);

        // Retrieve data from the arraylist for the given position
        // Now create the views specific for the data item
        UserIncentive incentive = incentives.get(position);
        // The id "0" marks a placeholder entry; getId must be non-null, or equals throws.
        if (incentive.getId().equals("0")) {
            // Create a plain TextView showing the eligible member text
            TextView textView = new TextView(context);
            // This Context overload of setTextAppearance is deprecated on newer platform levels
            // but still works.
            textView.setTextAppearance(context, android.R.style.TextAppearance_DeviceDefault_Large);
            // Padding is given in raw pixels, not density-independent units.
            textView.setPadding(5,  5, 5, 5);
            textView.setText(incentive.getEligibleMember());
            // The placeholder row is a new, bare TextView, not the inflated layout, so it has none
            // of the item styling.
            return textView;
        } else {
            TextView amtView = (TextView) rowView.findViewById(R.id.inc_amtView);
            TextView nameView = (TextView) rowView.findViewById(R.id.inc_nameView);
            // The payment amount is shown as given, with no currency formatting.
            amtView.setText(incentive.getPaymentAmount());
            nameView.setText(incentive.getName());
            return rowView;
        }
    }
}
