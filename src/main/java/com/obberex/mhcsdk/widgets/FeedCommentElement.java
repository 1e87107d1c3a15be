/*
 * Represents one feed comment and the RecyclerView holder that displays it. loadData extends the
 * base parse with comment fields and builds commentText, prefixing the replied-to name when there
 * is one. The holder looks up and themes its views once in the constructor, then on each bind sets
 * visibility, text and click listeners from the element. Delete, reply and like taps go to the
 * adapter's CommentActionListener with the element and the position read at bind time.
 */
package com.obberex.mhcsdk.widgets;

import android.content.Context;
import android.text.SpannableString;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;
import com.obberex.mhcsdk.R;
import com.obberex.mhcsdk.utils.ImageLoader;
import com.obberex.mhcsdk.utils.LocalizedStrings;
import com.obberex.mhcsdk.utils.Theme;
import com.obberex.mhcsdk.utils.ThemeManager;
import com.obberex.mhcsdk.utils.Utils;

import org.json.JSONObject;

public class FeedCommentElement extends FeedBaseElement {
    private static final String TAG = "FeedPostCommentElement";

    public String commentID;
    public String commenterName;
    public String commentText;
    public String commenterAvatarURL;
    public String commentTimeDescription;
    public String commentRepliedToName;

    public FeedPostElement post;

    /**
     * The inflated layout must contain every id looked up here; styling is applied once, and
     * bindData only switches the like font and visibility.
     */
    public static class CommentViewHolder extends FeedElementViewHolder {
        TextView commentView;
        TextView commentatorNameView;
        TextView timestampView;

        ShapeableImageView avatarImageView;

        TextView likeView;
        TextView replyView;
        TextView deleteView;

        TextView commentDeletedView;
        View commentContainer;

        FeedElementsAdapter.CommentActionListener commentActionListener;

        public CommentViewHolder(View itemView, FeedElementsAdapter.CommentActionListener commentActionListener) {
            super(itemView);
            this.commentActionListener = commentActionListener;

            commentView = itemView.findViewById(R.id.comment);
            commentatorNameView = itemView.findViewById(R.id.commentatorName);
            timestampView = itemView.findViewById(R.id.timestampView);

            avatarImageView = itemView.findViewById(R.id.commentatorAvatar);

            likeView = itemView.findViewById(R.id.likeView);
            replyView = itemView.findViewById(R.id.replyView);
            deleteView = itemView.findViewById(R.id.deleteView);

            commentDeletedView = itemView.findViewById(R.id.deleted);
            commentDeletedView.setText(LocalizedStrings.get(commentDeletedView.getContext(), "comment_deleted"));

            commentContainer = itemView.findViewById(R.id.commentContainer);

            MaterialCardView materialCommentCard = itemView.findViewById(R.id.commentCard);

            ThemeManager.styleFont(commentatorNameView, Theme.SOCIAL_FEED, Theme.COMMENTER_NAME);
            ThemeManager.styleFont(commentView, Theme.SOCIAL_FEED, Theme.COMMENT_TEXT);
            ThemeManager.styleFont(timestampView, Theme.SOCIAL_FEED, Theme.COMMENT_TIME);
            ThemeManager.styleFont(likeView, Theme.SOCIAL_FEED, Theme.COMMENT_LIKE_LINK);
            ThemeManager.styleFont(replyView, Theme.SOCIAL_FEED, Theme.COMMENT_REPLY_LINK);
            ThemeManager.styleFont(deleteView, Theme.SOCIAL_FEED, Theme.COMMENT_DELETE_LINK);
            ThemeManager.styleFont(commentDeletedView, Theme.SOCIAL_FEED, Theme.DELETED_POST);
            ThemeManager.setBackgroundColor(commentDeletedView, Theme.SOCIAL_FEED, Theme.DELETED_POST, Theme.BGCOLOR);

            ThemeManager.setBackgroundColor(itemView, Theme.SOCIAL_FEED, Theme.COMMENT_CARD, Theme.COLOR);

            materialCommentCard.setCardBackgroundColor(ThemeManager.getColorForTheme(Theme.SOCIAL_FEED, Theme.COMMENT_BG, Theme.COLOR));
        }

        @Override
        public void bindData(FeedBaseElement element) {

            FeedCommentElement commentElement = (FeedCommentElement) element;
            // Listeners report this position as read at bind time, not the holder's position at
            // the moment of the tap.
            final int pos = getAdapterPosition();

            // A deleted comment shows only the deleted notice and returns early; the hidden views
            // keep the text and listeners from their previous bind.
            if (commentElement.isDeleted) {
                commentDeletedView.setVisibility(View.VISIBLE);
                avatarImageView.setVisibility(View.GONE);
                commentContainer.setVisibility(View.GONE);
                return;
            } else {
                // Holders are recycled, so visibility is restored on each bind that shows a live
                // comment.
                commentDeletedView.setVisibility(View.GONE);
                avatarImageView.setVisibility(View.VISIBLE);
                commentContainer.setVisibility(View.VISIBLE);
            }

            // An empty URL skips loading, leaving whatever image the view already holds.
            if (!commentElement.commenterAvatarURL.isEmpty()) {
                ImageLoader.load(commentElement.commenterAvatarURL, avatarImageView, 0, 0, 0);
            }

            if (!commentElement.isDeleted) {
                if (commentElement.commentRepliedToName != null && !commentElement.commentRepliedToName.isEmpty()) {
                    SpannableString ss = new SpannableString(commentElement.commentText);
                    // The styled range is the name plus one character, which covers the colon that
                    // loadData inserts; for name "abc" and text "hi", commentText is "abc: hi" and
                    // characters 0 to 4 ("abc:") are styled.
                    ThemeManager.styleSpannableString(commentElement.context, ss, 0, commentElement.commentRepliedToName.length() + 1,
                            Theme.SOCIAL_FEED, Theme.COMMENT_REPLIESTO_NAME);
                    commentView.setText(ss, TextView.BufferType.SPANNABLE);
                } else {
                    commentView.setText(commentElement.commentText);
                }
            }
            commentatorNameView.setText(commentElement.commenterName);
            timestampView.setText(commentElement.commentTimeDescription);

            // The delete link appears only on the user's own comments that are not read-only.
            if (commentElement.userCreated && !commentElement.isDeleted && !commentElement.isReadOnly) {
                deleteView.setOnClickListener(view -> {
                    if (pos != RecyclerView.NO_POSITION) {
                        commentActionListener.onDeleteComment(commentElement, pos);
                    }
                });
                deleteView.setVisibility(View.VISIBLE);
            } else {
                deleteView.setVisibility(View.GONE);
            }

            if (!commentElement.isReadOnly) {
                // User can reply to and like comments only if the comment is not read-only
                replyView.setOnClickListener(view -> {
                    if (pos != RecyclerView.NO_POSITION) {
                        commentActionListener.onReplyToComment(commentElement, pos);
                    }
                });
                replyView.setVisibility(View.VISIBLE);

                likeView.setOnClickListener(view -> {
                    if (pos != RecyclerView.NO_POSITION) {
                        commentActionListener.onLikeComment(commentElement, pos);
                    }
                });
                likeView.setVisibility(View.VISIBLE);

                // A recycled view gets the selected or the plain link font on every bind.
                if (commentElement.userLiked) {
                    ThemeManager.styleFont(likeView, Theme.SOCIAL_FEED, Theme.COMMENT_LIKE_SELECTED);
                } else {
                    ThemeManager.styleFont(likeView, Theme.SOCIAL_FEED, Theme.COMMENT_LIKE_LINK);
                }
            } else {
                // Hidden links keep any listener from an earlier bind, but hidden views receive no
                // taps.
                replyView.setVisibility(View.GONE);
                likeView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void loadData(Context c, JSONObject commentObject) {
        // The base parse must run first because commentText is built from the inherited text
        // field.
        super.loadData(c, commentObject);

        commentID = Utils.parseJSON(commentObject, "commentID", "");
        // getItemID parses this id, so a non-numeric comment id yields 0.
        itemID = commentID;
        commenterName = Utils.parseJSON(commentObject, "commenterName", "");
        commenterAvatarURL = Utils.parseJSON(commentObject, "commenterAvatarURL", "");
        commentTimeDescription = Utils.parseJSON(commentObject, "commentTimeDescription", "");
        commentRepliedToName = Utils.parseJSON(commentObject, "commentRepliedToName", "");

        if (commentRepliedToName != null && !commentRepliedToName.isEmpty()) {
            // Example: commentRepliedToName "abc" and text "hi" give "abc: hi", the form the
            // holder's span range relies on.
            commentText = String.format("%s: %s", commentRepliedToName, text);
        } else {
            commentText = text;
        }
    }

    public void setPost(FeedPostElement post) {
        this.post = post;
    }

}
