/*
 * Models a list row that shows one themed button and reports the row's itemID when it is tapped.
 * loadData fills name and itemID from JSON and marks the element as SingleButtonTemplate, which
 * the list adapter maps to view type 3. The nested holder is built with the button-click listener
 * and styles the button once. Each bind then sets the label and a click handler for the current
 * element.
 */
package com.obberex.mhcsdk.widgets;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.obberex.mhcsdk.R;
import com.obberex.mhcsdk.utils.Theme;
import com.obberex.mhcsdk.utils.ThemeManager;
import com.obberex.mhcsdk.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class LayoutTemplateSingleButton extends LayoutTemplateBaseElement
{
    private static final String TAG = "SingleButtonTemplate";
    public String name;
    int dividerColor = 0;

    public void loadData(JSONObject dataObject) throws JSONException 
    {
        // This type is what makes the adapter choose view type 3 and the button layout for this
        // element.
        templateType = TemplateType.SingleButtonTemplate;
        itemID = Utils.parseJSON(dataObject,"itemID", "");
        name = Utils.parseJSON(dataObject,"name", "");
    }

    public void setDividerColor(int dividerColor) 
    {
        this.dividerColor = dividerColor;
    }

    public static class SingleButtonItemViewHolder extends LayoutTemplateViewHolder 
    {
        PageLayoutElementButton buttonView;
        LayoutTemplateListAdapter.OnButtonClickedListener onButtonClickedListener;

        public SingleButtonItemViewHolder(View itemView, LayoutTemplateListAdapter.OnButtonClickedListener onButtonClickedListener) 
        {
            super(itemView);
            this.onButtonClickedListener = onButtonClickedListener;
            buttonView = itemView.findViewById(R.id.primaryButtonView);
            ThemeManager.makePageLayoutElementButton(buttonView, Theme.PRIMARY_BUTTON);
        }
        @Override
        public void bindData(LayoutTemplateBaseElement data) 
        {
            LayoutTemplateSingleButton buttonItem = (LayoutTemplateSingleButton) data;
            // The position is read once at bind time and captured by the lambda, so a row bound
            // with NO_POSITION ignores clicks until it is bound again.
            int adapterPosition = getAdapterPosition();

            buttonView.setText(buttonItem.name);
            itemView.setOnClickListener(v -> {
                if (adapterPosition != RecyclerView.NO_POSITION && onButtonClickedListener != null) 
                {
                    onButtonClickedListener.onButtonClicked(buttonItem.itemID);
                }
            });
        }

    }
    
}
