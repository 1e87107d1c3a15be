package com.obberex.mhc.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obberex.mhc.R;
import com.obberex.mhc.data.MhcAppUser;
import com.obberex.mhc.data.UserMenuItem;
import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhcsdk.utils.Theme;

import java.util.ArrayList;

/**
 * This is an Adapter class for the list of the navigation menu.
 *
 * For each of the items to be displayed on the navigation menu, the data is supplied by a global
 * collection.
 */
public class MenuAdapter extends ArrayAdapter<UserMenuItem> {
    /**
     * The menu items passed to the constructor are not kept; getView reads them from the
     * MhcAppUser singleton, so both lists must stay the same size.
     */
    private final Context context;
    /**
     * Never assigned in this class.
     */
    Bitmap bmp;

    /**
     * This is a parameterized constructor that receives specific context and a list of the items to
     * display.
     *
     * @param context The context passed to this method has been set up by the calling activity.
     * @param menuItems The collection of UserMenuItem values passed to the base adapter.
     */
    public MenuAdapter(Context context, ArrayList<UserMenuItem> menuItems) {
        // The list given here only sets the base count; rows come from appUser.getMenuItemList().
        super(context,R.layout.menu_item_layout, menuItems);
        this.context = context;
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

        // The menu data is kept in a global collection.
        MhcAppUser appUser = MhcAppUser.getInstance();

        // The first row before the menu items is the section for the logo and user name.
        // Set the content for the first table row.
        if (position == 0) {
            // Inflate view object for the first menu row (for logo/user name)
            View rowView = inflater.inflate(R.layout.menu_header_layout, parent, false);

            // Retrieve the user's full name.
            String userName = MhcUIHelper.getDecryptedValue(getContext(),
                    "fullname", "");

            // Set value in the TextView
            TextView userNameLabel = rowView.findViewById(R.id.menuUserNameView);
            // The decrypted name defaults to an empty string, so a missing value shows a blank
            // label rather than null.
            userNameLabel.setText(userName);
            // Set the theme value for fonts
            MhcThemeManager.styleFont(userNameLabel, Theme.NAVIGATION_MENU, Theme.NAVMENU_USERNAME);
            MhcThemeManager.applyLeftRightPadding(userNameLabel, Theme.NAVIGATION_MENU);

            ImageView imageView = rowView.findViewById(R.id.logoImageView);

            // Check if the logo has already been saved in the app user collection.
            if (appUser.getLogo() != null) {
                // The cached drawable is reused so the stored image is not decoded from storage on
                // every redraw.
                imageView.setImageDrawable(appUser.getLogo());
            } else {
                Bitmap MyBitmap = null;
                // If a logo URL is known, load the image from storage.
                if (!appUser.getLogoURL().isEmpty()) {
                    // getLogoURL must not be null here, because isEmpty is called on it.
                    MyBitmap = MhcUtils.loadImageFromStorage(getContext(), appUser.getLogoURL());
                }
                if (MyBitmap != null) {
                    // Found image in storage, create BitmapDrawable, save it in the app user
                    // collection and apply it to the image view.
                    BitmapDrawable bmpDrawable = new BitmapDrawable(context.getResources(), MyBitmap);
                    imageView.setImageDrawable(bmpDrawable);
                    // Cached only after a successful load; the default logo is never cached, so
                    // loading is tried again on the next header draw.
                    appUser.setLogo(bmpDrawable);
                } else {
                    // Logo not found; use the default logo.
                    imageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.logo));
                }
            }

            // Show the logo unless the logo URL is the "dummy" placeholder.
            if (!appUser.getLogoURL().equals("dummy")) {
                // Visibility is only ever set to visible here, so a "dummy" URL leaves the
                // layout's default visibility in place.
                imageView.setVisibility(View.VISIBLE);
            }
            // Set this flag so this row is not selectable
            rowView.setEnabled(false);
            // Disabled with no listener so that a tap on the header does nothing.
            rowView.setOnClickListener(null);
            return rowView;
        } else {
            // If last row then display the footer layout
            if (position == appUser.getMenuItemList().size() - 1) {
                // Inflate view object for the last menu row (for footer)
                View footerView = inflater.inflate(R.layout.menu_footer_layout, parent, false);

                View divider = footerView.findViewById(R.id.nav_divider);
                MhcThemeManager.styleDivider(divider, Theme.NAVIGATION_MENU, Theme.DIVIDER_COLOR);
                // Set this flag so this row is not selectable
                footerView.setEnabled(false);
                footerView.setOnClickListener(null);

                return footerView;
            }
            // Inflate view object for each menu row
            LinearLayout itemView = (LinearLayout) inflater.inflate(R.layout.menu_item_layout, parent, false);
            // The row's view id is set to its position so menu code can find which row was chosen.
            itemView.setId(position);
            MhcThemeManager.styleNavMenuItem(itemView);

            // The selected menu item is styled differently from the others.
            TextView textView = itemView.findViewById(R.id.menuNameView);
            // Rows are inflated new on every call, so both font branches are needed to style every
            // row.
            if (MhcAppUser.getInstance().getSelectedMenuPosition() ==  position) {
                // Selected
                MhcThemeManager.styleFont(textView, Theme.NAVIGATION_MENU, Theme.NAVMENU_SELECTED);
            } else {
                // Not selected
                MhcThemeManager.styleFont(textView, Theme.NAVIGATION_MENU, Theme.NAVMENU_DESELECTED);
            }

            int selectedColor = MhcThemeManager.getElementAttribute(Theme.NAVIGATION_MENU, Theme.NAVMENU_SELECTED, Theme.FONT_COLOR);
            int normalColor = MhcThemeManager.getElementAttribute(Theme.NAVIGATION_MENU, Theme.NAVMENU_DESELECTED, Theme.FONT_COLOR);
            // Order matters: ColorStateList picks the first state set that matches, so the empty
            // set must stay last as the default.
            int[][] states = new int[][] {
                    new int[] { android.R.attr.state_selected}, // selected
                    new int[] { android.R.attr.state_activated}, //activated
                    new int[] { android.R.attr.state_pressed}, // pressed
                    new int[] { }
            };

            int[] colors = new int[] {
                    selectedColor,
                    selectedColor,
                    selectedColor,
                    normalColor
            };
            ColorStateList myList = new ColorStateList(states, colors);
            // Make sure theme is loaded and there is a color value for font attribute
            if(selectedColor != 0 && normalColor != 0) {
                textView.setTextColor(myList);
            }

            /*
                Items may be rows which are clickable or section rows which are categories or
                separators that are not clickable.
             */
            // Retrieve the UserMenuItem for the position index and set its values in the menu layout.
            UserMenuItem menuItem = appUser.getMenuItemList().get(position);
            textView.setText(menuItem.getName());
            // Clickable section names keep normal item styling and stay enabled.
            if (!menuItem.isClickableSectionName()) {
                if (menuItem.getIsSectionName()) {
                    LinearLayout layout = itemView.findViewById(R.id.menu_linearlayoutView);
                    TextView blueTextView = itemView.findViewById(R.id.blueMenuNameView);
                    blueTextView.setText(menuItem.getName());
                    blueTextView.setVisibility(View.VISIBLE);
                    MhcThemeManager.styleFont(blueTextView, Theme.NAVIGATION_MENU, Theme.NAVMENU_CATEGORY);
                    textView.setVisibility(View.GONE);
                    View divider = itemView.findViewById(R.id.nav_divider);
                    // Looks the divider up again instead of reusing the divider variable; it is
                    // the same view.
                    MhcThemeManager.styleDivider(itemView.findViewById(R.id.nav_divider), Theme.NAVIGATION_MENU, Theme.DIVIDER_COLOR);
                    divider.setVisibility(View.VISIBLE);

                    // The result of this call is not used.
                    MhcUIHelper.getPadding(context, 5);

                    // If the category value is blank, then set the item to show nothing and
                    // change the height to 5.
                    if (menuItem.getName().isEmpty()) {
                        int pad_5 = MhcUIHelper.getPadding(context, 5);
                        // An empty category name turns into a spacer 5 units tall, sized with
                        // getPadding.
                        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, pad_5));
                        blueTextView.setVisibility(View.GONE);
                    }

                    // Set this flag to indicate that the section row is not selectable.
                    itemView.setEnabled(false);
                    // A section header has no listener and is disabled, so taps on it do nothing.
                    itemView.setOnClickListener(null);
                }
            }
            // The last row is drawn by the footer branch above, so the final menu item is never
            // shown as a normal row.
            return itemView;
        }
    }
}
