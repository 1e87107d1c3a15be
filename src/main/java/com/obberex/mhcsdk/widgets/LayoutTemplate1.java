/*
 * Describes a list row with up to three text lines, a leading image and a trailing image, and
 * binds it through the nested Template1ItemViewHolder. loadData copies the row's fields from JSON
 * and substitutes defaults for missing keys. bindData turns those fields into text, visibility and
 * images each time the row is shown. The trailing image is chosen from the display type and the
 * selected flag, and a row tap is passed to the adapter's OnItemSelectedListener with the item and
 * its position. The template type is not set here, so it keeps the base default Template1.
 */
package com.obberex.mhcsdk.widgets;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.imageview.ShapeableImageView;
import com.obberex.mhcsdk.R;
import com.obberex.mhcsdk.utils.ImageLoader;
import com.obberex.mhcsdk.utils.Theme;
import com.obberex.mhcsdk.utils.ThemeManager;
import com.obberex.mhcsdk.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class LayoutTemplate1 extends LayoutTemplateBaseElement {

    private static final String TAG = "ListItemTemplate1";
    public String itemLine1;
    public String itemLine2;
    public String itemLine3;

    String itemImageURL;
    String trailingImageURL;

    /**
     * Maximum line counts for the labels. loadData does not set them, so after loadData they are
     * 0, which _loadLabel treats as leaving the label's line limit unchanged.
     */
    int numLines1;
    int numLines2;
    int numLines3;
    int numLines4;
    int numLines5 = 0;

    String trailingSelectedImageURL;
    String trailingDeselectedImageURL;

    boolean selected;
    public String inAppLink;
    boolean isSelectable;
    boolean isItemImageRounded;
    /**
     * loadData overwrites this initial value with "" when the JSON has no displayType key.
     */
    public String displayType = "selection";
    int itemImageWidthSmall;
    int itemImageHeightSmall;
    int itemImageWidthLarge;
    int itemImageHeightLarge;

    int trailingImageWidthSmall;
    int trailingImageHeightSmall;
    int trailingImageWidthLarge;
    int trailingImageHeightLarge;
    int dividerColor = 0;

    /**
     * Missing string keys become "" and missing sizes become 0. Missing flags take their listed
     * defaults: the item image is rounded and the row is selectable but not selected.
     */
    public void loadData(JSONObject json) throws JSONException {
        this.itemID = Utils.parseJSON(json, "itemID", "");
        this.itemLine1 = Utils.parseJSON(json, "itemLine1", "");
        this.itemLine2 = Utils.parseJSON(json, "itemLine2", "");
        this.itemLine3 = Utils.parseJSON(json, "itemLine3", "");
        this.itemImageURL = Utils.parseJSON(json, "itemImageURL", "");
        this.isItemImageRounded = Utils.parseJSONBoolean(json,"isItemImageRounded", true);

        this.selected = Utils.parseJSONBoolean(json, "selected", false);
        this.isSelectable = Utils.parseJSONBoolean(json, "isSelectable", true);

        this.inAppLink = Utils.parseJSON(json,"inAppLink", "");
        this.displayType = Utils.parseJSON(json, "displayType", "");

        this.trailingImageURL = Utils.parseJSON(json,"trailingImageURL", "");
        this.trailingSelectedImageURL = Utils.parseJSON(json,"trailingSelectedImageURL", "");
        this.trailingDeselectedImageURL = Utils.parseJSON(json,"trailingDeselectedImageURL", "");

        this.itemImageWidthSmall = Utils.parseJSONGetInt(json, "itemImageWidthSmall", 0);
        this.itemImageHeightSmall = Utils.parseJSONGetInt(json, "itemImageHeightSmall", 0);
        this.itemImageWidthLarge = Utils.parseJSONGetInt(json, "itemImageWidthLarge", 0);
        this.itemImageHeightLarge = Utils.parseJSONGetInt(json, "itemImageHeightLarge", 0);

        this.trailingImageWidthSmall = Utils.parseJSONGetInt(json, "trailingImageWidthSmall", 0);
        this.trailingImageHeightSmall = Utils.parseJSONGetInt(json, "trailingImageHeightSmall", 0);
        this.trailingImageWidthLarge = Utils.parseJSONGetInt(json, "trailingImageWidthLarge", 0);
        this.trailingImageHeightLarge = Utils.parseJSONGetInt(json, "trailingImageHeightLarge", 0);
    }

    public void setDividerColor(int color) {
        this.dividerColor = color;
    }

    public static class Template1ItemViewHolder extends LayoutTemplateViewHolder {
        LayoutTemplateListAdapter.OnItemSelectedListener searchItemActionListener;
        public ShapeableImageView itemImageView;
        public ImageView trailingImageView;
        public TextView itemLine1;
        public TextView itemLine2;
        public TextView itemLine3;

        public Template1ItemViewHolder(View itemView, LayoutTemplateListAdapter.OnItemSelectedListener searchItemActionListener) {
            super(itemView);

            this.searchItemActionListener = searchItemActionListener;
            this.itemImageView = itemView.findViewById(R.id.itemImageView);
            this.trailingImageView = itemView.findViewById(R.id.trailingImageView);

            this.itemLine1 = itemView.findViewById(R.id.itemLine1);
            this.itemLine2 = itemView.findViewById((R.id.itemLine2));
            this.itemLine3 = itemView.findViewById(R.id.itemLine3);
            // The trailing image is tinted with the social-feed delete icon colour.
            ThemeManager.setImageForegroundColor(trailingImageView, Theme.SOCIAL_FEED, Theme.DELETE_POST_ICON, Theme.FOREGROUND_COLOR);

            ThemeManager.styleFont(itemLine1, new ArrayList<String>(Arrays.asList(Theme.SEARCH_FILTER_LIST, Theme.SEARCH_RESULT_ITEM, Theme.LINE1)));
            ThemeManager.styleFont(itemLine2, new ArrayList<String>(Arrays.asList(Theme.SEARCH_FILTER_LIST, Theme.SEARCH_RESULT_ITEM, Theme.LINE2)));
            ThemeManager.styleFont(itemLine3, new ArrayList<String>(Arrays.asList(Theme.SEARCH_FILTER_LIST, Theme.SEARCH_RESULT_ITEM, Theme.LINE3)));
            ThemeManager.setBackgroundColor(itemView, Theme.SEARCH_FILTER_LIST, Theme.SEARCH_RESULT_ITEM, Theme.BGCOLOR);
        }

        /**
         * position is captured at bind time and used by the click handler below.
         */
        public void bindData(LayoutTemplateBaseElement baseItem) {
            LayoutTemplate1 item = (LayoutTemplate1)baseItem;
            final int position = getAdapterPosition();

            _loadLabel(itemLine1, item.itemLine1, item.numLines1);
            _loadLabel(itemLine2, item.itemLine2, item.numLines2);
            _loadLabel(itemLine3, item.itemLine3, item.numLines3);

            // The trailing image follows a priority order. A navigation row with a trailing URL
            // shows that image; otherwise selected picks the selected or deselected URL, and an
            // empty URL in the chosen case hides the view. For example, displayType "selection",
            // selected true and an empty trailingSelectedImageURL give a hidden image even when a
            // deselected URL is set. isSelectable is not consulted here.
            if (item.displayType.equals("navigation") && !item.trailingImageURL.isEmpty()) {
                ImageLoader.load(item.trailingImageURL, trailingImageView, 0, 0, 0);
                trailingImageView.setVisibility(View.VISIBLE);
            } else if (item.selected && !item.trailingSelectedImageURL.isEmpty()) {
                ImageLoader.load(item.trailingSelectedImageURL, trailingImageView, 0, 0, 0);
                trailingImageView.setVisibility(View.VISIBLE);
            } else if (item.selected == false && !item.trailingDeselectedImageURL.isEmpty()) {
                ImageLoader.load(item.trailingDeselectedImageURL, trailingImageView, 0, 0, 0);
                trailingImageView.setVisibility(View.VISIBLE);
            } else {
                trailingImageView.setVisibility(View.GONE);
            }

            // An empty itemImageURL, which is the loadData default, removes the leading image from
            // the layout.
            if (!item.itemImageURL.isEmpty()) {
                ImageLoader.load(item.itemImageURL, itemImageView, 0, 0, 0);
                itemImageView.setVisibility(View.VISIBLE);
            } else {
                itemImageView.setVisibility(View.GONE);
            }

            // Taps are ignored when the captured position is NO_POSITION or when no listener was
            // supplied.
            itemView.setOnClickListener(v -> {
                if (position != RecyclerView.NO_POSITION) {
                    if (searchItemActionListener != null)
                        searchItemActionListener.onItemSelected(item, position);
                }
            });
        }

        /**
         * A null string hides the label. An empty string, which loadData yields for missing keys,
         * still leaves the label visible with no text.
         */
        void _loadLabel(TextView label, String str, int numLines) {
            if (str != null) {
                label.setText(str);
                if (numLines != 0) {
                    label.setMaxLines(numLines);
                }
                label.setVisibility(View.VISIBLE);
            } else {
                label.setVisibility(View.GONE);
            }
        }
    }
}
