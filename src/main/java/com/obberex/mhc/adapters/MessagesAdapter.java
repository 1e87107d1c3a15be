package com.obberex.mhc.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obberex.mhc.R;
import com.obberex.mhc.data.UserMessage;
import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhcsdk.utils.Theme;
import com.obberex.mhcsdk.widgets.Icon;

import java.util.ArrayList;

/**
 * This is an Adapter class for the list on the Message Center screen.
 */
public class MessagesAdapter extends ArrayAdapter<UserMessage> {
    private final Context context;
    /**
     * The same list instance as the base adapter's; getView indexes into it directly.
     */
    private final ArrayList<UserMessage> messages;
    private boolean editMode = false;
    /**
     * Null with the two-argument constructor; only edit mode reads it, and edit mode is never on
     * with that constructor.
     */
    private ArrayList<String> messagesToDelete;

    /**
     * This is a constructor that receives specific context and a list of the items to
     * display.
     *
     * @param context The context passed to this method has been set up by the calling activity.
     * @param messages The arraylist of messages to display.
     */
    public MessagesAdapter(Context context, ArrayList<UserMessage> messages) {
        // A new row is inflated for each call, so no state from a previous item carries over.
        super(context, R.layout.message_center_list_item_layout, messages);
        this.context = context;
        this.messages = messages;
        editMode = false;
        messagesToDelete = null;
    }

    /**
     * This is a parameterized constructor that receives specific context and a list of the items to
     * display when they are paired to a flag to be used to determine if list items' chevron icons
     * or checkbox icons display.
     *
     * @param context The activity passed to this method has been set up by the calling activity.
     * @param messages The list of messages to display.
     * @param editMode  This is a boolean flag. A true value triggers the switch from the display of
     *                  chevron icons to checkbox icons. A false value indicates otherwise.
     * @param messagesToDelete The collection that receives the ids of the messages selected for
     *                         deletion.
     */
    public MessagesAdapter(Context context, ArrayList<UserMessage> messages, boolean editMode, ArrayList<String> messagesToDelete) {
        super(context, R.layout.message_center_list_item_layout, messages);
        this.context = context;
        this.messages = messages;
        this.editMode = editMode;
        this.messagesToDelete = messagesToDelete;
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

        final UserMessage message = messages.get(position);

        // If the no msgs id, the set the resource accordingly.
        if (message.getId().equals("0")) {
            // The id "0" marks the placeholder "no messages" entry, drawn with its own layout, and
            // its excerpt as text.
            View rowView = inflater.inflate(R.layout.no_items_mesg_layout, parent, false);
            MhcThemeManager.styleNoItemsBlock(rowView, message.getExcerpt());
            return rowView;
        } else {
            // Inflate view object for each list item.
            View rowView = inflater.inflate(R.layout.message_center_list_item_layout, parent, false);
            MhcThemeManager.applyListBlockPadding(rowView);

            // Now get specific data for the list item
            TextView subjectView = (TextView) rowView.findViewById(R.id.subjectView);
            MhcThemeManager.makeHeading2(subjectView);
            TextView dateView = (TextView) rowView.findViewById(R.id.dateView);
            MhcThemeManager.makeBody(dateView);
            TextView bodyView = (TextView) rowView.findViewById(R.id.bodyView);
            MhcThemeManager.makeBody(bodyView);
            final Icon selectIcon = rowView.findViewById(R.id.select_iconView);
            Icon unreadIcon = rowView.findViewById(R.id.unread_iconView);
            MhcThemeManager.setIcon(unreadIcon, Theme.UNREAD_ICON);

            subjectView.setText(message.getSubject());
            dateView.setText(message.getDateSent());
            bodyView.setText(message.getExcerpt());

            /*  If the message has been opened and not in edit mode, hide the icons layout.
             */
            if (message.isOpened() && !editMode) {
                // Hide both chevron and checkbox icons
                View iconLayout = rowView.findViewById(R.id.icons_layout);
                // Opened messages outside edit mode have no icons at all.
                iconLayout.setVisibility(View.GONE);
            }

            // Display the unread icon when unread
            if (!message.isOpened()) {
                unreadIcon.setVisibility(View.VISIBLE);
                // When not in edit mode, center the unread icon.
                if (!editMode) {
                    // Centering applies only outside edit mode; in edit mode the select icon takes
                    // that space.
                    unreadIcon.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    unreadIcon.setGravity(Gravity.CENTER);
                }

            }

            /*  If in edit mode and not displaying "no msgs" row. Add the checkbox; else just display
                the chevron.
             */
            if (editMode && !message.getId().equals("0")) {
                // When in edit mode hide the chevron
                rowView.findViewById(R.id.chevron_iconView).setVisibility(View.GONE);
                // Display the checkbox
                final boolean selected = messagesToDelete.contains(message.getId());
                MhcThemeManager.setIcon(selectIcon, selected ? Theme.CHECKMARK_COMPLETE_ICON : Theme.CHECKMARK_INCOMPLETE_ICON);
                selectIcon.setVisibility(View.VISIBLE);
                // For opened messages, center the select icon.
                if (message.isOpened()) {
                    selectIcon.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    selectIcon.setGravity(Gravity.CENTER);
                }

                // Toggle handler that will either add the msg id to the delete collection or remove it
                // depending what state it's in. Each time it's clicked, simply reverse the state.
                rowView.setId(selected ? R.drawable.check : R.drawable.checkbox_unchecked);
                rowView.setTag(message.getId());
                rowView.setClickable(true);
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String messageId = v.getTag().toString();
                        // The view id holds the checked state: R.drawable.check means the row is
                        // checked, R.drawable.checkbox_unchecked means it is unchecked.
                        if (v.getId() == R.drawable.check) {
                            // This item was checked so uncheck it.
                            MhcThemeManager.setIcon(selectIcon, Theme.CHECKMARK_INCOMPLETE_ICON);
                            v.setId(R.drawable.checkbox_unchecked);
                            // Remove Id from messages deletion
                            if (messagesToDelete.contains(messageId)) {
                                messagesToDelete.remove(messageId);
                            }
                        } else {
                            // This item was not checked so check it. Add the id to the delete selection
                            // collection.
                            MhcThemeManager.setIcon(selectIcon, Theme.CHECKMARK_COMPLETE_ICON);
                            v.setId(R.drawable.check);
                            // A new row starts in the message's current selection state, so the
                            // id is only added here when it is not already selected.
                            messagesToDelete.add(messageId);
                        }
                    }
                });
            } else { // Not in edit mode, so just display the chevron
                Icon chevronIcon = rowView.findViewById(R.id.chevron_iconView);
                MhcThemeManager.setIcon(chevronIcon, Theme.CHEVRON_ICON);
                // Always false here, because id "0" returned earlier.
                if (message.getId().equals("0")) {
                    chevronIcon.setVisibility(View.GONE);
                }
            }

            return rowView;
        }
    }
}
