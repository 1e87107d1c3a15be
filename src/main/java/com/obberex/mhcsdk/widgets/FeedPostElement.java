/*
 * Holds one social-feed post parsed from JSON and binds it into a card row through the nested
 * PostViewHolder. loadData fills the post fields from the JSON object. incrementCommentsCount and
 * deleteComment adjust that state afterwards. bindData reads the state on every bind to set text,
 * images, visibility and tap handlers, and it forwards taps to the adapter's PostActionListener
 * with the post and, where needed, its adapter position. Theme styling is applied once per holder
 * in the constructor, while the like icon's tint is reapplied on each bind because it depends on
 * the post.
 */
package com.obberex.mhcsdk.widgets;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.imageview.ShapeableImageView;
import com.obberex.mhcsdk.MhcUser;
import com.obberex.mhcsdk.R;
import com.obberex.mhcsdk.utils.ImageLoader;
import com.obberex.mhcsdk.utils.LocalizedStrings;
import com.obberex.mhcsdk.utils.Theme;
import com.obberex.mhcsdk.utils.ThemeManager;
import com.obberex.mhcsdk.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedPostElement extends FeedBaseElement {
    private static final String TAG = "FeedPostElement";
    public String postID;
    public String posterName;
    public String posterAvatarURL;
    public String postTimeDescription;
    public String commentsTxt;
    /**
     * The raw JSON passed to loadData, kept as given after the post fields are parsed from it.
     */
    JSONObject postJSON;
    /**
     * IDs of comments marked deleted; null until loadData finds the key or deleteComment first
     * adds one.
     */
    JSONArray deletedComments;
    /**
     * Comment count from JSON; loadData and incrementCommentsCount both rebuild commentsTxt from
     * it, so the two stay in step.
     */
    int commentCount;

    /**
     * Caches the row's child views once at creation, so bindData can reuse them when the row is
     * recycled for another post.
     */
    public static class PostViewHolder extends FeedElementViewHolder {
        FeedElementsAdapter.PostActionListener postActionListener;
        ExpandableTextView postView;
        ShapeableImageView posterAvatarImageView;
        TextView posterNameView;
        TextView postTimeView;
        ImageView postImageView;
        ImageView deletePostView;
        TextView numberCommentsView;
        TextView commentView;
        ImageView sentimentImageView;
        TextView sentimentCountView;
        ImageView likeActionImage;
        TextView likeActionText;
        View actionContainer;
        ImageView commentImage;
        TextView deletedMessageView;
        View postHeader;
        View divider;
        View statusContainer;

        public PostViewHolder(View itemView, FeedElementsAdapter.PostActionListener postActionListener) {
            super(itemView);
            this.postActionListener = postActionListener;
            postView = itemView.findViewById(R.id.post);
            posterAvatarImageView = itemView.findViewById(R.id.posterAvatar);
            posterNameView = itemView.findViewById(R.id.posterName);
            postTimeView = itemView.findViewById(R.id.postTime);
            postImageView = itemView.findViewById(R.id.postImage);
            deletePostView = itemView.findViewById(R.id.deletePost);
            numberCommentsView = itemView.findViewById(R.id.numberComments);
            commentView = itemView.findViewById(R.id.commentText);
            sentimentImageView = itemView.findViewById(R.id.likedImg);
            sentimentCountView = itemView.findViewById(R.id.likedTxt);
            likeActionImage =  itemView.findViewById(R.id.likeActionImage);
            likeActionText =  itemView.findViewById(R.id.likeActionText);
            actionContainer = itemView.findViewById(R.id.actionContainer);
            commentImage =  itemView.findViewById(R.id.commentImage);
            deletedMessageView = itemView.findViewById(R.id.deleted);
            // The deleted-post banner text does not depend on the post, so it is set once here
            // instead of on each bind.
            deletedMessageView.setText(LocalizedStrings.get(deletedMessageView.getContext(), "post_deleted"));
            postHeader = itemView.findViewById(R.id.postHeader);
            divider = itemView.findViewById(R.id.divider);
            statusContainer = itemView.findViewById(R.id.statusContainer);

            // The card background is applied before the check below, so rows get it even when the
            // theme has no social-feed section.
            ThemeManager.setBackgroundColor(itemView, Theme.SOCIAL_FEED, null, Theme.CARD_COLOR);

            // Without a social-feed theme element, the remaining font and tint calls are skipped
            // and the views keep their layout styling.
            if (MhcUser.getInstance().theme.getElement(Theme.SOCIAL_FEED) == null) {
                return;
            }
            ThemeManager.styleFont(posterNameView, Theme.SOCIAL_FEED, Theme.POSTER_NAME);
            ThemeManager.styleFont(postTimeView, Theme.SOCIAL_FEED, Theme.POST_TIME);
            ThemeManager.styleFont(postView, Theme.SOCIAL_FEED, Theme.POST_TEXT);
            ThemeManager.styleFont(sentimentCountView, Theme.SOCIAL_FEED, Theme.SENTIMENT_COUNT);
            ThemeManager.styleFont(numberCommentsView, Theme.SOCIAL_FEED, Theme.COMMENT_COUNT);
            ThemeManager.styleFont(likeActionText, Theme.SOCIAL_FEED, Theme.POST_LIKE_TEXT);
            ThemeManager.styleFont(commentView, Theme.SOCIAL_FEED, Theme.POST_COMMENT_TEXT);
            ThemeManager.styleFont(deletedMessageView, Theme.SOCIAL_FEED, Theme.DELETED_POST);
            ThemeManager.setBackgroundColor(deletedMessageView, Theme.SOCIAL_FEED, Theme.DELETED_POST, Theme.BGCOLOR);
            ThemeManager.setImageForegroundColor(deletePostView, Theme.SOCIAL_FEED, Theme.DELETE_POST_ICON, Theme.FOREGROUND_COLOR);
            ThemeManager.setImageForegroundColor(likeActionImage, Theme.SOCIAL_FEED, Theme.POST_LIKE_IMG, Theme.COLOR);
            ThemeManager.setImageForegroundColor(sentimentImageView, Theme.SOCIAL_FEED, Theme.POST_LIKE_IMG_SELECTED, Theme.COLOR);

            ThemeManager.setImageForegroundColor(commentImage, Theme.SOCIAL_FEED, Theme.POST_COMMENT_IMG, Theme.COLOR);
            ThemeManager.setBackgroundColor(divider, Theme.SOCIAL_FEED, Theme.SENTIMENT_H_DIV, Theme.COLOR);
        }

        public void bindData(FeedBaseElement item) {
            FeedPostElement post = (FeedPostElement)item;
            // Read once at bind time and captured by the lambdas below. RecyclerView returns
            // NO_POSITION when the holder has no adapter position, and taps that carry it are
            // dropped.
            int position = getAdapterPosition();

            // Deleted posts show only the banner and return early, so no images or text are set
            // for them on this bind, and the row click handler is cleared.
            if (post.isDeleted) {
                itemView.setOnClickListener(null);
                deletedMessageView.setVisibility(View.VISIBLE);

                postHeader.setVisibility(View.GONE);
                postView.setVisibility(View.GONE);
                postImageView.setVisibility(View.GONE);
                statusContainer.setVisibility(View.GONE);
                actionContainer.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);

                return;
            } else {
                // Every view hidden in the deleted branch is made visible again here, since a
                // recycled holder may last have shown a deleted post.
                deletedMessageView.setVisibility(View.GONE);

                postHeader.setVisibility(View.VISIBLE);
                postView.setVisibility(View.VISIBLE);
                postImageView.setVisibility(View.VISIBLE);
                statusContainer.setVisibility(View.VISIBLE);
                actionContainer.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);
            }

            // Read-only posts lose the like and comment actions, and the delete icon below is also
            // hidden for them.
            if (post.isReadOnly) {
                actionContainer.setVisibility(View.GONE);
            } else {
                // The like image and the like text report the same action, so tapping either one
                // calls onLikePost with this post.
                likeActionImage.setOnClickListener(v -> {
                    if (position != RecyclerView.NO_POSITION) {
                        postActionListener.onLikePost(post, position);
                    }
                });
                likeActionText.setOnClickListener(v -> {
                    if (position != RecyclerView.NO_POSITION) {
                        postActionListener.onLikePost(post, position);
                    }
                });
                // Tapping the comment count or the comment label starts a new comment. There is no
                // position check because onStartNewComment takes only the post.
                numberCommentsView.setOnClickListener(v -> postActionListener.onStartNewComment(post));
                commentView.setOnClickListener(v -> postActionListener.onStartNewComment(post));
            }

            // Tapping the card itself opens the post.
            itemView.setOnClickListener(v -> postActionListener.onDisplayPost(post));
            if (!post.posterAvatarURL.isEmpty()
                    || !post.isDeleted) {
                ImageLoader.load(post.posterAvatarURL, posterAvatarImageView, 0, 0, 0);
                posterAvatarImageView.setVisibility(View.VISIBLE);
            } else {
                posterAvatarImageView.setVisibility(View.INVISIBLE);
            }

            // Only the first URL in imageURLs is loaded, with deviceWidth passed to the loader; a
            // null or empty list hides the image area.
            if (!post.isDeleted && post.imageURLs != null && !post.imageURLs.isEmpty()) {
                ImageLoader.load(post.imageURLs.get(0), postImageView, post.deviceWidth, 0, 0);
                postImageView.setVisibility(View.VISIBLE);
            } else {
                postImageView.setVisibility(View.GONE);
            }

            // The see-more styling is set on the expandable text view before the text, and the
            // text is capped at four lines.
            postView.setTheme(Theme.SOCIAL_FEED, Theme.SEE_MORE);
            if (!post.isDeleted) {
                postView.setMaxLines(4);
                postView.setText(post.text);
                posterNameView.setText(post.posterName);
                postTimeView.setText(post.postTimeDescription);
            } else {
                posterNameView.setText("");
                postTimeView.setText("");
            }

            // commentsTxt is prebuilt by loadData or incrementCommentsCount, for example "4 "
            // followed by the comments string.
            numberCommentsView.setText(post.commentsTxt);

        // The delete icon appears only on the user's own posts that are neither deleted nor
        // read-only; otherwise it is hidden, so a recycled row cannot keep showing it.
        if (post.userCreated && !post.isDeleted && !post.isReadOnly) {
            deletePostView.setOnClickListener(v -> {
                if (position != RecyclerView.NO_POSITION) {
                    postActionListener.onDeletePost(post, position);
                }
            });
            deletePostView.setVisibility(View.VISIBLE);
        } else {
            deletePostView.setVisibility(View.GONE);
        }
        
        // Update sentiment count
        sentimentCountView.setText(post.numberOfLikes + "");
        
        // Always show current count sentiment image
        ImageLoader.load(post.selectedLikeImageURL, sentimentImageView, 0, 0, 0);

            // The action icon and its tint follow userLiked: a liked post gets the selected image
            // and selected tint, and an unliked one gets the unselected pair. Both branches reset
            // the tint because the view may still carry the other state from a previous post.
            if (post.userLiked) {
                 ImageLoader.load(post.selectedLikeImageURL, likeActionImage, 0, 0, 0);
                 ThemeManager.setImageForegroundColor(likeActionImage, Theme.SOCIAL_FEED, Theme.POST_LIKE_IMG_SELECTED, Theme.COLOR);
            } else {
                 ImageLoader.load(post.unselectedLikeImageURL, likeActionImage, 0, 0, 0);
                 ThemeManager.setImageForegroundColor(likeActionImage, Theme.SOCIAL_FEED, Theme.POST_LIKE_IMG, Theme.COLOR);
            }

    }
}

    /**
     * Calls the base loader first, then reads the post fields; missing string keys become "" and a
     * missing commentCount becomes 0. For commentCount 3, the label is "3 " plus the comments
     * string resource.
     */
    @Override
    public void loadData(Context context, JSONObject postJSON) {
        super.loadData(context, postJSON);
        this.postJSON = postJSON;

        // itemID and postID get the same value, so the base element's ID matches the post's.
        this.itemID = this.postID = Utils.parseJSON(postJSON, "postID", "");
        this.posterName = Utils.parseJSON(postJSON, "posterName", "");
        this.posterAvatarURL = Utils.parseJSON(postJSON, "posterAvatarURL", "");
        this.postTimeDescription = Utils.parseJSON(postJSON, "postTimeDescription", "");
        this.commentCount = Utils.parseJSONGetInt(postJSON, "commentCount", 0);
        this.commentsTxt = this.commentCount + " " + context.getString(R.string.comments);

        // deletedComments is replaced only when the key is present. If the value is not an array,
        // getJSONArray throws, the error is logged and the field keeps its earlier value.
        try {
            if (postJSON.has("deletedComments")) {
                deletedComments = postJSON.getJSONArray("deletedComments");
            }
        } catch (JSONException e) {
            Log.e(TAG, "Could not load deleted comments: " + e);
        }
    }

    /**
     * Raises the count by one and rebuilds the label the same way loadData does, for example 3
     * becomes 4 with the text "4 " plus the comments string. The row shows the new text on its
     * next bind.
     */
    public void incrementCommentsCount() {
        this.commentCount++;
        this.commentsTxt = this.commentCount + " " + context.getString(R.string.comments);
    }

    /**
     * Creates the list on first use and appends the ID. IDs are not checked for duplicates, and
     * commentCount is not changed.
     */
    public void deleteComment(String commentID) {
        if (deletedComments == null) {
            deletedComments = new JSONArray();
        }
        deletedComments.put(commentID);
    }
}
