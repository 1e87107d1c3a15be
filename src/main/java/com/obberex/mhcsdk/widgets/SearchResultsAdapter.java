/*
 * Feeds a RecyclerView from a list of PageLayoutElements, choosing a row layout by each element's
 * type. getItemViewType maps the element type to a small integer, and onCreateViewHolder turns
 * that integer into an inflated layout and its holder. onBindViewHolder then lets the holder fill
 * itself from the element at that position.
 */
package com.obberex.mhcsdk.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.obberex.mhcsdk.R;

import java.util.List;

public class SearchResultsAdapter extends RecyclerView.Adapter<PageLayoutElementViewHolder> {
    private static final String TAG = "SearchResultsAdapter";
    private List<PageLayoutElement> mData;
    private LayoutInflater mInflater;

    public SearchResultsAdapter(Context context, List<PageLayoutElement> data) {
        this.mInflater = LayoutInflater.from(context);
        // The list is held by reference, so later changes to it appear once the adapter is
        // notified.
        this.mData = data;
    }

    // inflates the row layout from xml when needed
    @Override
    public PageLayoutElementViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Types 1 and 2 (HTML and multi-user-input elements) share the multi-label row, 3 gets the
        // full-width button row, and any other value falls back to the multi-label row.
        if(viewType == 1 || viewType ==2) {
            View view = mInflater.inflate(R.layout.lib_ple_multilabelitem_layout, parent, false);
            return new MultiLabelItemLayoutElement.MultiLabelItemViewHolder(view);
        } else if(viewType == 3) {
            View view = mInflater.inflate(R.layout.lib_ple_fullwidthbutton_layout, parent, false);
            return new FullWidthButtonLayoutElement.FullWidthButtonViewHolder(view);
        }

        View view = mInflater.inflate(R.layout.lib_ple_multilabelitem_layout, parent, false);
        return new MultiLabelItemLayoutElement.MultiLabelItemViewHolder(view);
    }

    // binds the data to the view in each row
    @Override
    public void onBindViewHolder(PageLayoutElementViewHolder holder, int position) {
        PageLayoutElement pageLayoutElement = mData.get(position);
        holder.bindData(pageLayoutElement);
    }

    // calculates total number of rows
    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Element types not listed in the switch keep the default 1, so they render as multi-label
        // rows.
        int type = 1;
        PageLayoutElement element = mData.get(position);

        switch (element.getElementType()) {
            case HTMLLayoutElement:
                type = 1;
                break;
            case MultiUserInputLayoutElement:
                type = 2;
                break;
            case FullWidthButtonLayoutElement:
                type = 3;
                break;
        } // switch

        return type;
    }

    // convenience method for getting data at click position
    PageLayoutElement getItem(int position) {
        return mData.get(position);
    }
}
