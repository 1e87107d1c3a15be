/*
 * Shows one feed post with its comments in a RecyclerView and lets the user add comments and
 * replies, like, delete, and page in older comments by scrolling. onCreateView reads the post JSON
 * and display flags from the arguments and builds an adapter over the shared feedBaseElements
 * list, which is filled with the post followed by its comments. It then wires the scroll-to-top
 * button, the paging scroll listener and the comment input. Network calls run as async tasks whose
 * results change feedBaseElements and then notify the adapter. Host-supplied listeners hear about
 * deleted posts and comments, post reactions and saved comments. The host's bottom navigation is
 * hidden in onCreateView and restored in onDestroyView.
 */
package com.obberex.mhcsdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.obberex.mhcsdk.tasks.DeleteFeedPostTask;
import com.obberex.mhcsdk.tasks.GetMoreFeedElementsTask;
import com.obberex.mhcsdk.tasks.LogSentimentTask;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;
import com.obberex.mhcsdk.utils.ImageLoader;
import com.obberex.mhcsdk.utils.LocalizedStrings;
import com.obberex.mhcsdk.utils.Theme;
import com.obberex.mhcsdk.utils.ThemeManager;
import com.obberex.mhcsdk.utils.Utils;
import com.obberex.mhcsdk.widgets.CustomDividerItemDecoration;
import com.obberex.mhcsdk.widgets.FeedBaseElement;
import com.obberex.mhcsdk.widgets.FeedCommentElement;
import com.obberex.mhcsdk.widgets.FeedElementsAdapter;
import com.obberex.mhcsdk.widgets.FeedPostElement;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnFeedDataFetchedListener so the GetMoreFeedElementsTask started from the scroll
 * listener reports each page back through feedDataFetched.
 */
public class FeedPostFragment extends MhcBaseFragment implements GetMoreFeedElementsTask.OnFeedDataFetchedListener {
    private static final String TAG = "FeedPostFragment";
    NavigationInterface navigationHandler;
    ShapeableImageView userAvatarImage;
    /**
     * Comments embedded in the post_json argument; they are the first batch rendered before any
     * paging happens.
     */
    protected JSONArray comments = new JSONArray();
    protected ArrayList<FeedBaseElement> feedBaseElements = new ArrayList<>();
    FeedElementsAdapter adapter;
    RecyclerView recyclerView;
    FeedPostElement post;
    JSONObject postJSON;
    String postID;
    String userAvatarURL;
    JSONArray sentimentTypeData;
    double initialPostTimestamp;
    String layoutElementID;
    String pageParameters;

    boolean isReadOnly = false;
    boolean openKeyboard = false;

    DeletePostListener deletePostListener;
    DeleteCommentListener commentDeletedListener;
    PostReactionListener postReactionListener;
    NewCommentAddedListener newCommentAddedListener;
    APIResponseHandler apiResponseHandler;

    int commentCount = 0;
    /**
     * Number of comments received so far (embedded plus every fetched page); sent as the offset of
     * the next page request and compared with commentCount to stop paging.
     */
    int commentsOffset = 0;
    /**
     * Adapter position of the comment being replied to; stays -1 until a reply is started, and
     * AddFeedCommentTask inserts a new reply right after it.
     */
    int replyPosition = -1;
    int numberOfLikes;

    /**
     * hasMoreToLoad gates paging at all, while isLoadingMore keeps a second request from starting
     * before feedDataFetched has handled the current one.
     */
    boolean hasMoreToLoad = false;
    boolean isLoadingMore = false;
    /**
     * How many rows before the end of the list a new page is requested.
     */
    int visibleThreshold = 3;
    boolean isDeleted;
    /**
     * IDs of comments to render as deleted; stays null when the deleted_ids argument is absent or
     * fails to parse.
     */
    ArrayList<String> deletedComments;
    boolean userLiked;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed so the system calls onPrepareOptionsMenu, which hides the menu items when there
        // is no toolbar.
        setHasOptionsMenu(true);

        Bundle b = getArguments();

        boolean supportsToolbar = MHCSDK.isSupportsToolBar();
        hideBottomNavigation = true;
        hideBottomNavigationWhenScrolling = true;
        // Asks the host to hide its bottom navigation; onDestroyView makes the matching
        // onRestoreBottomNav call.
        if(MHCSDK.getOnBottomNavDisplayListener() != null) {
            MHCSDK.getOnBottomNavDisplayListener().onHideBottomNav();
        }

        if(b != null) {
            if(b.containsKey("post_json")) {
                try {
                    postJSON = new JSONObject(b.getString("post_json"));
                    if(postJSON.has("comments")) {
                        comments = postJSON.getJSONArray("comments");
                        // Paging starts after the embedded comments, so with 10 embedded comments
                        // the first page request uses offset 10.
                        commentsOffset = comments.length();
                    }

                    userAvatarURL = Utils.parseJSON(postJSON, "userAvatarURL", "");
                } catch (JSONException e) {
                    Log.e(TAG, "Error loading post - " + e);
                }

                commentCount = Utils.parseJSONGetInt(postJSON, "commentCount", 0);

                // More comments exist on the server than were embedded, e.g. commentCount 25 with
                // 10 embedded, so the scroll listener may fetch further pages.
                if(commentCount > comments.length()) {
                    hasMoreToLoad = true;
                }

                postID = Utils.parseJSON(postJSON, "postID", "");
                initialPostTimestamp = Utils.parseJSONGetDouble(postJSON, "initialPostTimestamp", 0.0);
                layoutElementID = Utils.parseJSON(postJSON, "layoutElementID", "");
                pageParameters = Utils.parseJSON(postJSON, "pageParameters", "");
            }

            if(b.containsKey("sentimentTypeData")) {
                try {
                    sentimentTypeData = new JSONArray(b.getString("sentimentTypeData"));
                } catch (JSONException e) {
                    Log.e(TAG, "Cannot load sentimentTypeData: " + e);
                }
            }

            if(b.containsKey("open_keyboard")) {
                openKeyboard = b.getBoolean("open_keyboard");
            }

            if(b.containsKey("read_only")) {
                isReadOnly = b.getBoolean("read_only");
            }

            if(b.containsKey("item_is_deleted")) {
                isDeleted = b.getBoolean("item_is_deleted");
            }

            // The JSON array of IDs is copied into a list that getCommentFromJSON checks for each
            // comment it builds.
            if(b.containsKey("deleted_ids")) {
                try {
                    JSONArray jsonData = new JSONArray(b.getString("deleted_ids"));
                    deletedComments = new ArrayList<>(jsonData.length());
                    for (int c = 0; c < jsonData.length(); ++c) {
                        deletedComments.add(jsonData.getString(c));
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to load  deletedComments " + e);
                }
            }

            if(b.containsKey("likes_count")) {
                numberOfLikes = b.getInt("likes_count");
            }

            if(b.containsKey("user_liked_post")) {
                userLiked = b.getBoolean("user_liked_post");
            }
        }

        // The layout variant depends on whether the SDK is set to show its own toolbar; only the
        // toolbar variant gets styled and a back handler below.
        if(supportsToolbar) {
            rootView = inflater.inflate(R.layout.lib_ple_feedpost_layout, container, false);
        } else {
            rootView = inflater.inflate(R.layout.lib_ple_feedpost_layout_no_toolbar, container, false);
        }

        if(supportsToolbar) {
            Toolbar toolbar = rootView.findViewById(R.id.toolbar);
            if(toolbar != null) {
                ThemeManager.styleToolBar(toolbar);
                // The toolbar's navigation icon behaves like the system back button of the hosting
                // activity.
                toolbar.setNavigationOnClickListener(view -> {
                    if (getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                });
            }
        }

        final FloatingActionButton fabScrollToTop = rootView.findViewById(R.id.fab_scroll_to_top);
        ThemeManager.styleFloatingActionButton(fabScrollToTop);
        fabScrollToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recyclerView.smoothScrollToPosition(0);
            }
        });

        recyclerView = (RecyclerView) rootView.findViewById(R.id.feedItemsRecyclerView);
        recyclerView.setVisibility(View.VISIBLE);

        // The adapter and this fragment share feedBaseElements, so every later insert into that
        // list must be followed by a notify call on the adapter.
        adapter = new FeedElementsAdapter(context, feedBaseElements);
        adapter.setCommentActionListener(commentActionListener);
        adapter.setPostActionListener(postActionListener);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        int color = ThemeManager.getColorForTheme(Theme.SOCIAL_FEED, null, Theme.BGCOLOR);

        // a white divider would not be visible, so use light gray instead
        if(color == Color.WHITE){
            int lightGray = Color.parseColor("#F6F6F6");
            color = lightGray;
        }

        recyclerView.addItemDecoration(new CustomDividerItemDecoration(context, 8, color));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // A downward scroll of more than 10 pixels shows the button; it is hidden only
                // once the list is back at the very top, where it cannot scroll further up.
                if (dy > 10) {
                    fabScrollToTop.show();
                } else if(!recyclerView.canScrollVertically(-1)){
                    fabScrollToTop.hide();
                }

                // Once every comment has been loaded, the listener only handles the scroll-to-top
                // button.
                if(!hasMoreToLoad) {
                    return;
                }

                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager == null) {
                    return;
                }

                int totalItemCount = layoutManager.getItemCount();
                int lastVisibleItemPosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();

                // Requests a page when the last visible row is within visibleThreshold of the end,
                // e.g. 12 items with the last visible at index 9 gives 12 <= 12. The footer is
                // added before the request so the user sees loading at the bottom.
                if (!isLoadingMore && totalItemCount <= (lastVisibleItemPosition + visibleThreshold)) {
                    isLoadingMore = true;
                    adapter.addLoadingFooter();

                    String offset = String.valueOf(commentsOffset);

                    // Passing this fragment as the listener routes the result to feedDataFetched,
                    // which removes the footer and clears isLoadingMore.
                    GetMoreFeedElementsTask task = new GetMoreFeedElementsTask(context, "comments", postID, initialPostTimestamp, offset, "RECENT ACTIVITY", layoutElementID, pageParameters, FeedPostFragment.this, apiResponseHandler);
                    task.execute((Void)null);
                }
            }
        });

        userAvatarImage = rootView.findViewById(R.id.userAvatar);
        if(!userAvatarURL.isEmpty()) {
            ImageLoader.load(userAvatarURL, userAvatarImage, 0, 0, 0);
        }

        View newCommentContainer = rootView.findViewById(R.id.newCommentContainer);
        ThemeManager.setBackgroundColor(newCommentContainer, Theme.SOCIAL_FEED, Theme.COMMENT_CARD, null);
        // Read-only mode removes the whole comment input area, so no comment or reply can be
        // submitted from this screen.
        if(isReadOnly) {
            newCommentContainer.setVisibility(View.GONE);
        }

        TextInputLayout newCommentTextInputLayout = (TextInputLayout) rootView.findViewById(R.id.addNewComment);
        TextInputEditText newCommentTextInputEditText = (TextInputEditText) rootView.findViewById(R.id.newComment);

        ThemeManager.styleTextInputLayout(newCommentTextInputLayout, Theme.FIELD, null);

        TextInputEditText newComment = rootView.findViewById(R.id.newComment);
        // Tapping or focusing the comment field hides the scroll-to-top button.
        newComment.setOnClickListener( view -> {
            fabScrollToTop.hide();
        });
        newComment.setOnFocusChangeListener((view, hasFocus) -> {
            fabScrollToTop.hide();
        });
        newComment.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                // Only the GO action submits; other editor actions return false so the default
                // handling still runs.
                if(actionId == EditorInfo.IME_ACTION_GO) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                    String commentID = null;
                    // The field's tag holds the ID of the comment being replied to, set by
                    // startNewComment; an empty tag means a top-level comment, so commentID stays
                    // null.
                    if(view.getTag() != null && !view.getTag().toString().isEmpty()) {
                        commentID = view.getTag().toString();
                    }

                    AddFeedCommentTask task = new AddFeedCommentTask(getContext(), postID, commentID, view.getText().toString());
                    task.execute((Void)null);
                    // Resetting text, tag and hint returns the field to top-level comment mode, so
                    // a later submit is not sent as another reply.
                    newComment.setText("");
                    newComment.setTag("");
                    newComment.setHint(LocalizedStrings.get(newComment.getContext(),"comment_prompt"));
                    return true;
                }
                return false;
            }
        });

        // Fills the list with the post and its embedded comments before the view is returned, and
        // opens the keyboard if open_keyboard was set.
        loadAllComments(comments);

        return rootView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if(MHCSDK.isSupportsToolBar()) {
            return;
        }
        // Without the SDK toolbar, every menu item contributed for this screen is hidden.
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(MHCSDK.getOnBottomNavDisplayListener() != null) {
            MHCSDK.getOnBottomNavDisplayListener().onRestoreBottomNav();
        }
    }

    @Override
    public void feedDataFetched(boolean success, JSONArray jsonResponse) {
        // The loading footer is removed whatever the outcome, so a failed or empty page does not
        // leave a spinner behind.
        if(adapter != null) {
            adapter.removeLoadingFooter();
        }
        // On failure isLoadingMore is cleared but hasMoreToLoad is kept, so scrolling near the end
        // again retries the same offset.
        if(!success || adapter == null) {
            isLoadingMore = false;
            return;
        } else {
            try {
                if(jsonResponse == null) {
                    isLoadingMore = false;
                    return;
                }

                commentsOffset = commentsOffset + jsonResponse.length();
                // New pages go in at the very end, after the comments already shown. With 1 post
                // and 5 comments (size 6), a fetched page is inserted from index 6.
                int startIndex = feedBaseElements.size();

                List<FeedBaseElement> newData = loadComments(jsonResponse);

                feedBaseElements.addAll(startIndex, newData);

                adapter.notifyDataSetChanged();

                // Paging stops once the received count reaches the total, e.g. total 25 with pages
                // of 10, 10 and 5 stops after the third page.
                if(commentsOffset >= commentCount) {
                    hasMoreToLoad = false;
                }

            } catch (Exception e) {
                Log.e(TAG, "Could not load additional comments " + e);
            }
        }

        // Reached after both the normal path and the caught exception, so the next scroll near the
        // end can start another request.
        isLoadingMore = false;
    }

    /**
     * Rebuilds the list from scratch: the post element goes to index 0 with the state flags read
     * from the arguments, and the comments follow in array order.
     */
    private void loadAllComments(JSONArray jsonArray) {
        feedBaseElements.clear();

        try {
            post = new FeedPostElement();
            post.loadData(context, postJSON);
            post.setDeleted(isDeleted);
            post.setReadOnly(isReadOnly);
            post.setUserLiked(userLiked);
            post.setNumberOfLikes(numberOfLikes);
            feedBaseElements.add(post);

            if(jsonArray != null) {
                List<FeedBaseElement> commentsData = loadComments(jsonArray);
                feedBaseElements.addAll(commentsData);
            }

            // The adapter is null when this runs before onCreateView has created it; the list is
            // still filled and shown once the adapter is attached.
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }

            if(openKeyboard) {
                startNewComment("", LocalizedStrings.get(getActivity(),"comment_prompt"));
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not load comments: " + e);
        }
    }

    /**
     * Builds one comment element per array entry in order; getJSONObject throws JSONException if
     * an entry is not an object, and the caller's catch then drops the whole batch.
     */
    private List<FeedBaseElement> loadComments(JSONArray jsonArray) throws JSONException {
        List<FeedBaseElement> items = new ArrayList<>();

        for(int c=0; c<jsonArray.length(); c++) {
            FeedCommentElement comment = getCommentFromJSON(jsonArray.getJSONObject(c));
            items.add(comment);
        }

        return items;
    }

    /**
     * Writes the shared sentimentTypeData into the comment JSON before loading it, so every
     * comment element gets the reaction types along with its own data. The passed object itself is
     * modified.
     */
    private FeedCommentElement getCommentFromJSON(JSONObject commentJSON) {
        try {
            commentJSON.put("sentimentTypeData", sentimentTypeData);
        } catch (Exception e) {
            Log.e(TAG, "Could not load comment from JSON: " + e);
        }

        FeedCommentElement commentElement = new FeedCommentElement();
        commentElement.loadData(context, commentJSON);
        commentElement.setReadOnly(isReadOnly);
        // Links each comment to the post element built in loadAllComments.
        commentElement.setPost(post);

        // A comment whose ID is in the deleted_ids argument is shown as deleted even if the server
        // data still lists it.
        if(deletedComments != null && deletedComments.contains(commentElement.commentID)) {
            commentElement.setDeleted(true);
        }

        return commentElement;
    }

    /**
     * Runs on the RecyclerView's message queue, after pending layout, so the field exists when
     * focus and keyboard are requested. The tag set here decides later whether a submit is a
     * reply; openKeyboard is cleared so the argument only opens the keyboard once.
     */
    private void startNewComment(String commentID, String placeholder) {
        recyclerView.post(() -> {
            TextInputEditText newComment = rootView.findViewById(R.id.newComment);
            newComment.requestFocus();
            newComment.setHint(placeholder);
            newComment.setTag(commentID);

            InputMethodManager imm =  (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(newComment, InputMethodManager.SHOW_IMPLICIT);
            openKeyboard = false;
        });
    }

    /**
     * Handles per-comment actions coming from the adapter's comment rows; each receives the
     * element and its adapter position.
     */
    private final FeedElementsAdapter.CommentActionListener commentActionListener = new FeedElementsAdapter.CommentActionListener() {
        public void onDeleteComment(FeedCommentElement comment, int position) {
            // The delete request is only built inside the confirmation callback, so nothing is
            // sent until the user confirms.
            comment.getUserConfirmation(() -> {
                OnCommentDeletedListener onCommentDeletedListener = new OnCommentDeletedListener() {
                    @Override
                    public void onCommentDeleted(String commentID) {
                        // Runs only after the server reports success; the row at the position
                        // captured when the action started is redrawn as deleted.
                        comment.delete();
                        if (adapter != null) {
                            adapter.notifyItemChanged(position);
                        }
                    }
                };

                DeleteFeedCommentTask deleteCommentTask = new DeleteFeedCommentTask(getContext(), postID, comment.commentID, onCommentDeletedListener, apiResponseHandler);
                deleteCommentTask.execute((Void) null);
            });
        }

        public void onLikeComment(FeedCommentElement comment, int position) {
            //update comment here
            comment.react();
            LogSentimentTask logSentimentTask = new LogSentimentTask(context, comment.sentimentType, comment.userLiked, postID, comment.commentID, null, apiResponseHandler);
            logSentimentTask.execute((Void) null);

            if(adapter != null) {
                adapter.notifyItemChanged(position);
            }
        }

        public void onReplyToComment(FeedCommentElement comment, int position) {
            // Remembered so the reply saved by AddFeedCommentTask is inserted directly below this
            // comment.
            replyPosition = position;
            startNewComment(comment.commentID, String.format(LocalizedStrings.get(context, "reply_to"), comment.commenterName));
        }
    };

    /**
     * Handles actions from the post row; onDisplayPost is left empty because the post is already
     * on screen.
     */
    private final FeedElementsAdapter.PostActionListener postActionListener = new FeedElementsAdapter.PostActionListener() {
        public void onDeletePost(FeedPostElement post, int position) {
            post.getUserConfirmation(() -> {
                DeleteFeedPostTask deletePostTask = new DeleteFeedPostTask(context, post.postID, new DeleteFeedPostTask.OnPostDeletedListener() {
                    @Override
                    public void onPostDeleted(String postID) {
                        // After a confirmed server delete the post row is marked deleted, the host
                        // is told the post ID, and the screen is left through onBackPressed.
                        post.delete();
                        if (adapter != null) {
                            adapter.notifyItemChanged(position);
                        }

                        if (deletePostListener != null) {
                            deletePostListener.deletePost(postID);
                        }

                        onBackPressed();
                    }
                }, apiResponseHandler);
                deletePostTask.execute((Void) null);
            });
        }

        public void onLikePost(FeedPostElement post, int position) {
            // Unlike comment likes, the post's new state is sent as the negation of the current
            // userLiked, and react() runs only in the success callback. The local state and the
            // host's PostReactionListener change only once the server has accepted it.
            LogSentimentTask logSentimentTask = new LogSentimentTask(context, post.sentimentType, !post.userLiked, post.postID, null, new LogSentimentTask.OnSentimentLoggedListener() {
                @Override
                public void onSentimentLogged(String sentimentType, String postID, String commentID) {
                    post.react();
                    if (adapter != null) {
                        adapter.notifyItemChanged(position);
                    }

                    if (postReactionListener != null) {
                        postReactionListener.react(post.sentimentType, post.postID, null, post.userLiked);
                    }
                }
            }, apiResponseHandler);
            logSentimentTask.execute((Void) null);
        }

        public void onStartNewComment(FeedPostElement post) {
            startNewComment("", LocalizedStrings.get(getActivity(),"comment_prompt"));
        }

        public void onDisplayPost(FeedPostElement postElement) {

        }
    };

    /**
     * Deletes one comment on the server, then notifies both the per-call listener that redraws the
     * row and the fragment-wide DeleteCommentListener.
     */
    private class DeleteFeedCommentTask extends MHCAsyncTask {
        String commentID;
        String postID;
        JSONArray errors;
        OnCommentDeletedListener onCommentDeletedListener;
        APIResponseHandler apiResponseHandler;

        public DeleteFeedCommentTask(Context context, String postID, String commentID, OnCommentDeletedListener onCommentDeletedListener, APIResponseHandler apiResponseHandler) {
            super(context, false);
            this.postID = postID;
            this.commentID = commentID;
            this.onCommentDeletedListener = onCommentDeletedListener;
            this.apiResponseHandler = apiResponseHandler;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {

                String url = Utils.getUrlForApi("deleteFeedComment/");

                List<NameValuePair> params = new ArrayList<>();
                params.add(new NameValuePair("commentID", commentID));

                JSONObject jsonResponse = Utils.getAPIResult(url, params);

                // Any status other than success is passed to the response handler and the task
                // fails; errorMessages inside a successful response are stored without making the
                // task fail.
                if(jsonResponse.getString("status").equals("success")) {
                    if(jsonResponse.has("data")) {
                        JSONObject data = jsonResponse.getJSONObject("data");
                        if(data.has("errorMessages")) {
                            errors = data.getJSONArray("errorMessages");
                        }
                    }
                } else {
                    if(apiResponseHandler != null) {
                        apiResponseHandler.setError(jsonResponse);
                    }
                    return false;
                }

            } catch (Exception ex) {
                Log.e(TAG, "Exception", ex);
                if(apiResponseHandler != null) {
                    apiResponseHandler.setAPIException();
                }
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            // On failure the handler shows whatever error was recorded during doInBackground, and
            // neither listener is called.
            if(!success) {
                if(apiResponseHandler != null) {
                    apiResponseHandler.showError();
                }
            } else {
                if(onCommentDeletedListener != null) {
                    onCommentDeletedListener.onCommentDeleted(commentID);
                }

                if(commentDeletedListener != null) {
                    commentDeletedListener.commentDeleted(postID, commentID);
                }
            }
        }
    }

    /**
     * Saves a new comment or reply through the API and inserts the returned comment into the list.
     * It reads the fragment's apiResponseHandler when it runs, not a copy taken at construction.
     */
    private class AddFeedCommentTask extends MHCAsyncTask {
        JSONArray errors;
        JSONObject commentJSON;
        String postID;
        String commentID;
        String text;

        public AddFeedCommentTask(Context context, String postID, String commentID, String text) {
          super(context, false);
          this.commentID = commentID;
          this.postID = postID;
          this.text = text;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            try {
                String url = Utils.getUrlForApi("addFeedComment/");
                List<NameValuePair> params = new ArrayList<>();
                params.add(new NameValuePair("postID", postID));
                // A reply carries the parent commentID; a top-level comment sends only postID and
                // text.
                if(commentID != null && !commentID.isEmpty()) {
                  params.add(new NameValuePair("commentID", commentID));
                }
                params.add(new NameValuePair("commentText", text));

                JSONObject jsonResponse = Utils.getAPIResult(url, params);

                if(jsonResponse.getString("status").equals("success")) {
                    if(jsonResponse.has("data")) {
                        JSONObject data = jsonResponse.getJSONObject("data");
                        if(data.has("errorMessages")) {
                            errors = data.getJSONArray("errorMessages");
                        }
                        if(data.has("comment")) {
                          commentJSON = data.getJSONObject("comment");
                        }
                        // A successful response whose data lacks a comment object counts as a
                        // failure, since there is nothing to insert.
                        if(commentJSON == null) {
                          return false;
                        }
                    }
                } else {
                    if(apiResponseHandler != null) {
                        apiResponseHandler.setError(jsonResponse);
                    }
                    return false;
                }
            } catch (Exception ex) {
                Log.e(TAG, "Exception", ex);
                if(apiResponseHandler != null) {
                    apiResponseHandler.setAPIException();
                }

                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            if(!success) {
                if(apiResponseHandler != null) {
                    apiResponseHandler.showError();
                }

            } else {
                try {
                    // The server's comment JSON is given the current user's avatar URL, so the
                    // inserted row shows the commenter's picture.
                    commentJSON.put("commenterAvatarURL", userAvatarURL);
                } catch (Exception e) {
                    Log.e(TAG, "Could not add userAvatarURL to a new comment: " + e);
                }

                if(newCommentAddedListener != null) {
                    newCommentAddedListener.afterCommentSaved(postID, commentJSON);
                }

                post.incrementCommentsCount();
                int addAtIndex = feedBaseElements.size();

                // Replies go right after the comment replied to, e.g. replyPosition 3 gives index
                // 4. Top-level comments go just after the last visible row, e.g. index 6 when row
                // 5 is the last one shown. They are appended to the end when there is no layout
                // manager.
                if(commentID != null) {
                    addAtIndex = replyPosition + 1;
                } else {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    if(linearLayoutManager != null) {
                        addAtIndex = linearLayoutManager.findLastVisibleItemPosition();
                        addAtIndex = addAtIndex + 1;
                    }
                }
                feedBaseElements.add(addAtIndex, getCommentFromJSON(commentJSON));

                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // Only top-level comments scroll into view; a reply is inserted next to a comment
                // the user just tapped.
                if(commentID == null) {
                    recyclerView.scrollToPosition(addAtIndex);
                }
            }
        }
    }

    /**
     * Tells the host which post was deleted, so it can drop the post from its own feed.
     */
    public interface DeletePostListener {
        void deletePost(String postID);
    }

    public void setDeletePostListener(DeletePostListener deletePostListener) {
        this.deletePostListener = deletePostListener;
    }

    /**
     * Tells the host which comment on which post was deleted, after the server confirmed it.
     */
    public interface DeleteCommentListener {
        void commentDeleted(String postID, String commentID);
    }

    public void setCommentDeletedListener(DeleteCommentListener commentDeletedListener) {
        this.commentDeletedListener = commentDeletedListener;
    }

    /**
     * Tells the host about a post reaction the server accepted; isAdd carries the post's userLiked
     * state after the toggle, and commentID is null for post reactions.
     */
    public interface PostReactionListener {
        void react(String sentimentType, String postID, String commentID, boolean isAdd);
    }

    public void setPostReactionListener(PostReactionListener postReactionListener) {
        this.postReactionListener = postReactionListener;
    }

    /**
     * Gives the host the saved comment JSON, already including the commenter avatar URL, before it
     * is inserted into this screen's list.
     */
    public interface NewCommentAddedListener {
        void afterCommentSaved(String postID, JSONObject commentJSON);
    }

    public void setNewCommentAddedListener(NewCommentAddedListener newCommentAddedListener) {
        this.newCommentAddedListener = newCommentAddedListener;
    }

    /**
     * Per-request callback that DeleteFeedCommentTask fires after a successful delete, used here
     * to redraw the affected row.
     */
    public interface OnCommentDeletedListener {
        void onCommentDeleted(String commentID);
    }

    public void setNavigationHandler(NavigationInterface navigationHandler) {
        this.navigationHandler = navigationHandler;
    }

    /**
     * Paging, delete and like tasks take the handler when they are created, so it has to be set
     * before those actions happen to take effect.
     */
    public void setApiResponseHandler(APIResponseHandler apiResponseHandler) {
        this.apiResponseHandler = apiResponseHandler;
    }
}
