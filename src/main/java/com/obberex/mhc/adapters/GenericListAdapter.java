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
import com.obberex.mhcsdk.utils.Theme;
import com.obberex.mhcsdk.widgets.Icon;

import java.util.ArrayList;

/**
 * This is an Adapter class for generic list items.
 *
 * For items found in collections, one Adapter class can be used for multiple screens so long as
 * they have the same set of attributes. This particular Adapter class handles all lists/collections
 * whose rows show only the name property of the object. The generic items used with this Adapter
 * are:
 * - id:  the unique identifier for the item
 * - name:  title. This value is what is displayed.
 */
public class GenericListAdapter extends ArrayAdapter<GenericItem> {
    /**
     * Kept separately from the base class so getView can reach the inflater service directly.
     */
    private final Context context;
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
     * @param items The arraylist of items to display.
     */
    public GenericListAdapter(Context context, ArrayList<GenericItem> items) {
        super(context, R.layout.generic_listitem_layout, items);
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
        // Recycled rows are reused as is; every view below is set again for each position.
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.generic_listitem_layout, parent, false);
        }

        // Set padding
        MhcThemeManager.applyListBlockPadding(rowView);

        // Display the chevron
        Icon chevronView = (Icon) rowView.findViewById(R.id.chevron_iconView);
        // The chevron is drawn on every row, although this adapter attaches no click handling
        // itself.
        MhcThemeManager.setIcon(chevronView, Theme.CHEVRON_ICON);

        // Retrieve data from the arraylist for the given position
        GenericItem item = items.get(position);

        // Now create the views specific for the data item
        // Display item name
        TextView nameView = (TextView) rowView.findViewById(R.id.nameView);
        MhcThemeManager.makeBodyBold(nameView);
        // Only the name is shown; other item fields are ignored here.
        nameView.setText(item.getName());

        // Set item id as a value in the tag attribute
        rowView.setTag(item.getId());
        // The id is stored in the tag so the list's click handler can read which item was chosen.
        return rowView;
    }
}
