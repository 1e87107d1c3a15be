package com.obberex.mhc.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obberex.mhc.R;
import com.obberex.mhc.data.UserMessage;
import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhcsdk.utils.Theme;
import com.obberex.mhcsdk.widgets.Icon;

import java.util.ArrayList;

/**
 * This is an Adapter class for the messages list on the Home screen.
 */
public class HomeMessagesAdapter extends ArrayAdapter<UserMessage> {
    private final Context context;
    private final ArrayList<UserMessage> messages;
    /**
     * Defaults to true so the two-argument constructor shows the chevron and date.
     */
    private boolean displayNextIcon = true;

    /**
     * This is a parameterized constructor that receives specific context and a list of the items to
     * display and set all items' chevron icon to be displayed.
     *
     * @param context The context passed to this method has been set up by the calling activity.
     * @param messages The arraylist of messages to display.
     */
    public HomeMessagesAdapter(Context context, ArrayList<UserMessage> messages) {
        // The layout given to the base class differs from the home_message_item_layout that
        // getView inflates.
        super(context, R.layout.message_center_list_item_layout, messages);
        this.context = context;
        this.messages = messages;
    }

    /**
     * This is a parameterized constructor that receives specific context and a list of the items to
     * display when they are paired to a flag to be used to determine if the list items' chevron
     * icons display.
     *
     * @param context The activity passed to this method has been set up by the calling activity.
     * @param messages The list of messages to display.
     * @param displayNextIcon  This is a boolean flag. A true value indicates the chevron icon and
     *                         date of all list items should be displayed and a false value
     *                         indicates otherwise.
     */
    public HomeMessagesAdapter(Context context, ArrayList<UserMessage> messages, boolean displayNextIcon) {
        super(context, R.layout.message_center_list_item_layout, messages);
        this.context = context;
        this.messages = messages;
        this.displayNextIcon = displayNextIcon;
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
        // Rows are recycled, so every visibility set below must also be undone where needed.
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.home_message_item_layout, parent, false);
        }

        // Find the views of the row
        TextView subjectView =(TextView) rowView.findViewById(R.id.subjectView);
        TextView bodyView = (TextView) rowView.findViewById(R.id.bodyView);
        TextView dateView =(TextView) rowView.findViewById(R.id.dateView);

        Icon unreadIcon = (Icon) rowView.findViewById(R.id.unread_iconView);
        MhcThemeManager.setIcon(unreadIcon, Theme.UNREAD_ICON);

        Icon chevronIcon = (Icon) rowView.findViewById(R.id.chevron_iconView);
        MhcThemeManager.setIcon(chevronIcon, Theme.CHEVRON_ICON);
        // Hiding is never reversed, but one adapter has a single fixed flag, so all its rows
        // agree.
        if (!displayNextIcon) {
            chevronIcon.setVisibility(View.GONE);
            dateView.setVisibility(View.GONE);
        }
        // Now get specific data for the list item
        UserMessage message = messages.get(position);

        subjectView.setText(message.getSubject());
        MhcThemeManager.makeHeading3(subjectView);
        bodyView.setText(message.getExcerpt());
        MhcThemeManager.makeBody(bodyView);
        dateView.setText(message.getDateSent());
        MhcThemeManager.makeBody(dateView);
        // Both branches set visibility, so a recycled row never keeps the unread state of its
        // previous message.
        if (!message.isOpened()) {
            unreadIcon.setVisibility(View.VISIBLE);
        } else {
            unreadIcon.setVisibility(View.GONE);
        }
        // Padding is applied last, after all text and icons are in place.
        MhcThemeManager.applyListBlockPadding(rowView);
        return rowView;
    }
}
