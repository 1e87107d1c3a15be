/*
 * Base RecyclerView holder for page layout elements that keeps the item view, leaving subclasses
 * to bind a PageLayoutElement in bindData.
 */
package com.obberex.mhcsdk.widgets;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public abstract class PageLayoutElementViewHolder extends RecyclerView.ViewHolder {

    public PageLayoutElementViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    public abstract void bindData(PageLayoutElement data);
}
