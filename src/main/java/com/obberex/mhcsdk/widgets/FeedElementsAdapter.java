/*
 * Shows feed header, post and comment elements as rows in one RecyclerView, with an optional
 * loading row at the end. The view type is chosen from each element's runtime class, and each
 * holder is built with the matching listener, so listeners should be set before holders are
 * created. The loading footer is not in mData: isLoadingAdded adds one extra position after the
 * last element. getItemCount, getItemViewType, getItemId and onBindViewHolder all treat that last
 * position specially while the flag is set. The caller's list is kept and changed in place by
 * addItems.
 */
package com.obberex.mhcsdk.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.obberex.mhcsdk.R;

import java.util.List;

//=====================================================================
// Adapter class for the feed posts
//=====================================================================

public class FeedElementsAdapter extends RecyclerView.Adapter<FeedElementViewHolder>
{
	/**
	 * Header actions, passed to the header holder.
	 */
	public interface FeedActionListener
	{
		void onViewMembers();
		void onNewPost();
		void onSortOrderChanged(String sortOrder);
	}

	/**
	 * Post actions, passed to post holders; some callbacks also receive the row position.
	 */
	public interface PostActionListener
	{
		void onStartNewComment(FeedPostElement postElement);
		void onLikePost(FeedPostElement postElement, int position);
		void onDisplayPost(FeedPostElement postElement);
		void onDeletePost(FeedPostElement postElement, int position);
	}

	/**
	 * Comment actions, passed to comment holders along with the row position.
	 */
	public interface CommentActionListener
	{
		void onLikeComment(FeedCommentElement commentElement, int position);
		void onReplyToComment(FeedCommentElement commentElement, int position);
		void onDeleteComment(FeedCommentElement commentElement, int position);
	}

	private static final String TAG = "FeedPostsAdapter";
	CommentActionListener commentActionListener;
	PostActionListener postActionListener;
	FeedActionListener feedActionListener;
	private LayoutInflater mInflater;
	private List<FeedBaseElement> mData;
	/**
	 * While true, one extra row for the loading footer follows the last element.
	 */
	private boolean isLoadingAdded = false;

	// data is passed into the constructor
	public FeedElementsAdapter(Context context, List<FeedBaseElement> data)
	{
		this.mInflater = LayoutInflater.from(context);
		// The list is stored as given, so addItems also changes the caller's list.
		this.mData = data;
	}

	public void setCommentActionListener(CommentActionListener commentActionListener)
	{
		this.commentActionListener = commentActionListener;
	}

	public void setPostActionListener(PostActionListener postActionListener)
	{
		this.postActionListener = postActionListener;
	}

	public void setFeedActionListener(FeedActionListener feedActionListener)
	{
		this.feedActionListener = feedActionListener;
	}

	public void addItems(List<FeedBaseElement> posts)
	{
		int previousSize = mData.size();
		mData.addAll(posts);
		// New rows start at the old size; for example, 10 elements plus 5 new ones notifies
		// positions 10 to 14.
		notifyItemRangeInserted(previousSize, posts.size());
	}

	public void addLoadingFooter()
	{
		isLoadingAdded = true;
		// The footer sits one past the last element; with 10 elements it is position 10.
		notifyItemInserted(mData.size());
	}

	public void removeLoadingFooter()
	{
		// Notifies only when a footer is present, so repeated calls are harmless.
		if (isLoadingAdded)
		{
			isLoadingAdded = false;
			notifyItemRemoved(mData.size());
		}
	}

	// inflates the row layout from xml when needed
	@Override
	public FeedElementViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View view;
		// View types: 1 header, 2 post, 3 comment, 5 loading footer.
		switch (viewType)
		{
			case 1:
				view  = mInflater.inflate(R.layout.feed_header_layout, parent, false);
				return new FeedHeaderElement.FeedHeaderHolder(view, feedActionListener);
			case 2:
				view = mInflater.inflate(R.layout.feed_post_layout, parent, false);
				return new FeedPostElement.PostViewHolder(view, postActionListener);
			case 3:
				view = mInflater.inflate(R.layout.feed_comment_layout, parent, false);
				return new FeedCommentElement.CommentViewHolder(view, commentActionListener);
			case 5:
				view = mInflater.inflate(R.layout.item_loading, parent, false);
				return new LoadingViewHolder(view);
		}

		// Any other type falls back to a comment row.
		view = mInflater.inflate(R.layout.feed_comment_layout, parent, false);
		return new FeedCommentElement.CommentViewHolder(view, commentActionListener);
	}

	// binds the element data to the view holder of each row
	@Override
	public void onBindViewHolder(FeedElementViewHolder holder, int position)
	{
		// The footer row has no element behind it, so binding is skipped for it.
		if (isLoadingAdded)
		{
			if (position == getItemCount() -1)
			{
				return;
			}
		}
		holder.bindData(mData.get(position));
	}

	// total number of rows
	@Override
	public int getItemCount()
	{
		// A null list shows no rows at all, not even the footer.
		if (mData == null)
			return 0;
		return mData.size() + (isLoadingAdded ? 1 : 0);
	}

	@Override
	public long getItemId(int position)
	{
		if (isLoadingAdded)
		{
			if (position == getItemCount() -1)
			{
				// The footer always reports ID 0; RecyclerView uses IDs only when stable IDs are
				// enabled.
				return 0;
			}
		}
		return mData.get(position).getItemID();
	}

	@Override
	public int getItemViewType(int position)
	{
		if (isLoadingAdded)
		{
			if (position == getItemCount() -1)
			{
				return 5;
			}
		}
		// Checked in order: header, then post, then comment; any other element class also gets
		// type 3.
		if (mData.get(position) instanceof FeedHeaderElement)
			return 1;
		if ((mData.get(position) instanceof FeedPostElement))
			return 2;
		if ((mData.get(position) instanceof FeedCommentElement))
			return 3;
		return 3;
	}

	/**
	 * Footer row holder: it starts a fade-in on the progress bar once, when created, and has
	 * nothing to bind.
	 */
	static class LoadingViewHolder extends FeedElementViewHolder
	{
		ProgressBar progressBar;
		LoadingViewHolder(View itemView)
		{
			super(itemView);
			progressBar = itemView.findViewById(R.id.progressBar);
			Animation animation = AnimationUtils.loadAnimation(itemView.getContext(), R.anim.fade_in);
			progressBar.startAnimation(animation);
		}

		@Override
		public void bindData(FeedBaseElement feedElement) {
		}
	}
}
