/*
 * Base row holder for the feed list; each subclass fills its views from one feed element.
 */
package com.obberex.mhcsdk.widgets;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class FeedElementViewHolder extends RecyclerView.ViewHolder
{
	public FeedElementViewHolder(View itemView)
	{
		super(itemView);
	}

	public abstract void bindData(FeedBaseElement feedElement);
}
