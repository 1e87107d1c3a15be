/*
 * Describes a row in a filter list, either a group heading or a selectable filter option, and
 * binds it through the nested ListItemTemplate2ItemViewHolder. loadData marks the element as
 * Template2 and reads its name, filter type, flags and trailing image URLs from JSON. bindData
 * styles the name as a heading or an item and chooses the trailing image from the selectable and
 * selected flags. It also forwards row taps to the adapter's OnItemSelectedListener.
 */
package com.obberex.mhcsdk.widgets;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obberex.mhcsdk.R;
import com.obberex.mhcsdk.utils.ImageLoader;
import com.obberex.mhcsdk.utils.Theme;
import com.obberex.mhcsdk.utils.ThemeManager;
import com.obberex.mhcsdk.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class LayoutTemplate2 extends LayoutTemplateBaseElement {

    private static final String TAG = "LayoutTemplate2";
    public String name;

    public String filterType;

    String trailingSelectedImageURL;
    String trailingDeselectedImageURL;

    boolean selected;
    boolean isSelectable;
    public String displayType;
    boolean isHeader;
    
    int trailingImageWidthSmall;
    int trailingImageHeightSmall;
    int trailingImageWidthLarge;
    int trailingImageHeightLarge;
    int dividerColor = 0;

    public void loadData(JSONObject json) throws JSONException {
        // Setting Template2 here lets getTemplateType tell these elements apart from the base
        // default Template1.
        this.setTemplateType(TemplateType.Template2);

        this.itemID = Utils.parseJSON(json, "itemID", "");
        this.name = Utils.parseJSON(json, "name", "");

        this.filterType = Utils.parseJSON(json,"filterType", "");
        // Missing string keys give "", except displayType, which defaults to multiSelectList.
        // Flags default to not selected, selectable and not a header.
        this.displayType = Utils.parseJSON(json, "displayType", "multiSelectList");

        this.selected = Utils.parseJSONBoolean(json, "selected", false);

        this.isSelectable = Utils.parseJSONBoolean(json, "isSelectable", true);
        this.isHeader = Utils.parseJSONBoolean(json,"isHeader", false);

        this.trailingSelectedImageURL = Utils.parseJSON(json,"trailingSelectedImageURL", "");
        this.trailingDeselectedImageURL = Utils.parseJSON(json,"trailingDeselectedImageURL", "");

        this.trailingImageWidthSmall = Utils.parseJSONGetInt(json, "trailingImageWidthSmall", 0);
        this.trailingImageHeightSmall = Utils.parseJSONGetInt(json, "trailingImageHeightSmall", 0);
        this.trailingImageWidthLarge = Utils.parseJSONGetInt(json, "trailingImageWidthLarge", 0);
        this.trailingImageHeightLarge = Utils.parseJSONGetInt(json, "trailingImageHeightLarge", 0);
    }

    public void setDividerColor(int color) {
        this.dividerColor = color;
    }
    public static class ListItemTemplate2ItemViewHolder extends LayoutTemplateViewHolder {
        LayoutTemplateListAdapter.OnItemSelectedListener onItemSelectedListener;
        public ImageView trailingImageView;
        public TextView nameView;

        public ListItemTemplate2ItemViewHolder(View itemView, LayoutTemplateListAdapter.OnItemSelectedListener onItemSelectedListener) {
            super(itemView);

            this.onItemSelectedListener = onItemSelectedListener;
            this.trailingImageView = itemView.findViewById(R.id.trailingImageView);

            this.nameView = itemView.findViewById(R.id.nameView);
            // Only the trailing tint is applied here; the name font is chosen on each bind because
            // it depends on isHeader.
            ThemeManager.setImageForegroundColor(trailingImageView, Theme.SOCIAL_FEED, Theme.DELETE_POST_ICON, Theme.FOREGROUND_COLOR);
        }

        public void bindData(LayoutTemplateBaseElement baseItem) {
            LayoutTemplate2 item = (LayoutTemplate2)baseItem;
            final int position = getAdapterPosition();

            nameView.setText(item.name);

            // Both branches set the tag and the font, so a recycled row does not keep a header's
            // "skipDiv" tag or heading style.
            if (item.isHeader) {
                itemView.setTag("skipDiv");
                ThemeManager.styleFont(nameView, Theme.SEARCH_FILTER_LIST, Theme.FILTER_GROUP_HEADING);
            } else {
                itemView.setTag("");
                ThemeManager.styleFont(nameView, Theme.SEARCH_FILTER_LIST, Theme.FILTER_ITEM);
            }

            // A non-selectable row never shows a trailing image. Otherwise selected picks the
            // selected or deselected URL, and an empty URL hides the view. For example, a
            // selectable, unselected row with a deselected URL shows that image.
            if (item.isSelectable == false) {
                trailingImageView.setVisibility(View.GONE);
            } else if (item.selected && !item.trailingSelectedImageURL.isEmpty()) {
                ImageLoader.load(item.trailingSelectedImageURL, trailingImageView, 0, 0, 0);
                trailingImageView.setVisibility(View.VISIBLE);
            } else if (item.selected == false && !item.trailingDeselectedImageURL.isEmpty()) {
                ImageLoader.load(item.trailingDeselectedImageURL, trailingImageView, 0, 0, 0);
                trailingImageView.setVisibility(View.VISIBLE);
            } else {
                trailingImageView.setVisibility(View.GONE);
            }

            // The position was captured at bind time; taps are dropped when it is NO_POSITION or
            // when no listener was given.
            itemView.setOnClickListener(v -> {
                if (position != RecyclerView.NO_POSITION) {
                    if (onItemSelectedListener != null)
                        onItemSelectedListener.onItemSelected(item, position);
                }
            });
        }
    }
}
