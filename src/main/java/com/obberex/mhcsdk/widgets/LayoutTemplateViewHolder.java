/*
 * Base for every list row holder: the adapter calls bindData with the element at the row's
 * position.
 */
package com.obberex.mhcsdk.widgets;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Layout Template View Holder
 */
public abstract class LayoutTemplateViewHolder extends RecyclerView.ViewHolder
{    
    public LayoutTemplateViewHolder(View itemView)
    {
        super(itemView);
    }
    public abstract void bindData(LayoutTemplateBaseElement data);
}
