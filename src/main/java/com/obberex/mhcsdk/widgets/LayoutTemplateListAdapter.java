/*
 * Feeds a list of template elements into a RecyclerView and picks a row layout and view holder for
 * each element. getItemViewType turns each element's template type into a code of 1, 2 or 3.
 * onCreateViewHolder inflates the layout for that code and builds the holder with the listener
 * current at that moment. onBindViewHolder then passes the element at that position to the
 * holder's bindData, so listeners should be set before any rows are created.
 */
package com.obberex.mhcsdk.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.obberex.mhcsdk.R;

import java.util.List;

/**
 * 
 * ListAdapter for getting ideal data into recycler view in list item layout.
 * 
 *
 */
public class LayoutTemplateListAdapter extends RecyclerView.Adapter<LayoutTemplateViewHolder> 
{

    private static final String TAG = "LayoutTemplateListAdapter";
    /**
     * The caller's list is stored, not copied, so changes to it show here, but rows only redraw
     * after a notify call.
     */
    private List<LayoutTemplateBaseElement> mData;
    private LayoutInflater mInflater;
    /**
     * Read only when a holder is created, so a holder that already exists keeps whichever listener
     * was set at that time.
     */
    OnItemSelectedListener onItemSelectedListener;
    OnButtonClickedListener  onButtonClickedListener;

    // data is passed into the constructor
    public LayoutTemplateListAdapter(Context context, List<LayoutTemplateBaseElement> data) 
    {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
    }
    @Override
    public LayoutTemplateViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view;
        LayoutTemplateViewHolder viewHolder;
        // Codes 1 and 2 get the item templates with the selection listener, and code 3 gets the
        // single-button row with the button listener.
        switch (viewType)
        {
            case 1:
                view = mInflater.inflate(R.layout.lib_template1_layout, parent, false);
                viewHolder = new LayoutTemplate1.Template1ItemViewHolder(view,onItemSelectedListener);
                break;
            case 2:
                view = mInflater.inflate(R.layout.lib_template2_layout, parent, false);
                viewHolder = new LayoutTemplate2.ListItemTemplate2ItemViewHolder(view,onItemSelectedListener);
                break;
            case 3:
                view = mInflater.inflate(R.layout.lib_template3_layout, parent, false);
                viewHolder = new LayoutTemplateSingleButton.SingleButtonItemViewHolder(view, onButtonClickedListener);
                break;
            default:
                viewHolder = null;
                break;
        }
        return viewHolder;
    }

    // binds the data to the TextView/ImageView in each cell
    @Override
    public void onBindViewHolder(LayoutTemplateViewHolder holder, int position) 
    {
        LayoutTemplateBaseElement baseElement = mData.get(position);
        // Each holder casts the element to its own template class, and it works because the
        // element and the view type both come from this same position.
        holder.bindData(baseElement);
    }

    // total number of cells
    @Override
    public int getItemCount() {
        return mData.size();
    }


    @Override
    public int getItemViewType(int position){
        LayoutTemplateBaseElement.TemplateType itemType = mData.get(position).getTemplateType(); 
        int viewType;
        switch (itemType)
        {
            case SingleButtonTemplate:
                viewType = 3;
                break;
            // default sits directly above Template1 and falls through into it, so any template
            // type not listed here is drawn with layout 1.
            default:
            case Template1:
                viewType = 1;
                break;
            case Template2:
                viewType = 2;
                break;
        }
        return viewType;
    }

    // convenience method for getting data at click position
    LayoutTemplateBaseElement getItem(int position) {
        return mData.get(position);
    }

    // allows clicks events to be caught
    public void setOnItemSelectedActionListener(OnItemSelectedListener onItemSelectedListener)
    {
        this.onItemSelectedListener = onItemSelectedListener;
    }
    public void setOnButtonClickedListener(OnButtonClickedListener onButtonClickedListener)
    {
        this.onButtonClickedListener = onButtonClickedListener;
    }
    // parent activity will implement this method to respond to click events
    public interface OnItemSelectedListener
    {
        public void onItemSelected(LayoutTemplateBaseElement layoutTemplateBaseElement, int position);
    }
    public interface OnButtonClickedListener
    {
        public void onButtonClicked(String itemID);
    }
}
