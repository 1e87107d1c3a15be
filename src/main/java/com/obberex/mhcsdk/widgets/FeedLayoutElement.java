/*
 * Shows a social feed as a page element. loadData turns a JSON payload into a header element
 * followed by post elements, and a RecyclerView adapter renders that list once getPageElementView
 * has inflated the layout. Scrolling near the end fetches more posts with GetMoreFeedElementsTask,
 * using postsOffset and currentSort. Pull-to-refresh and sort changes refetch the whole element,
 * and the result goes back through loadData. Post detail fragments, the create-post sheet and the
 * adapter's listeners report comments, reactions, deletions and new posts back here, where the
 * matching post is found by ID, updated in place and the adapter notified.
 */
package com.obberex.mhcsdk.widgets;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.obberex.mhcsdk.FeedPostFragment;
import com.obberex.mhcsdk.FragmentFactory;
import com.obberex.mhcsdk.MhcUser;
import com.obberex.mhcsdk.R;
import com.obberex.mhcsdk.tasks.DeleteFeedPostTask;
import com.obberex.mhcsdk.tasks.FetchPageLayoutElementTask;
import com.obberex.mhcsdk.tasks.GetMoreFeedElementsTask;
import com.obberex.mhcsdk.tasks.LogSentimentTask;
import com.obberex.mhcsdk.utils.LocalizedStrings;
import com.obberex.mhcsdk.utils.SwipeWrapper;
import com.obberex.mhcsdk.utils.Theme;
import com.obberex.mhcsdk.utils.ThemeManager;
import com.obberex.mhcsdk.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedLayoutElement extends PageLayoutElement
    implements FeedPostFragment.NewCommentAddedListener, FeedPostFragment.DeleteCommentListener, FeedPostFragment.PostReactionListener, FeedPostFragment.DeletePostListener, GetMoreFeedElementsTask.OnFeedDataFetchedListener, FetchPageLayoutElementTask.OnLayoutElementFetchedListener {
    private static final String TAG = "FeedLayoutElement";
    /**
     * Display order of the feed. After loadData, index 0 holds the header and posts follow; posts
     * created here are inserted at index 1, directly below the header.
     */
    protected ArrayList<FeedBaseElement> feedBaseElements = new ArrayList<>();
    String feedID;
    String userAvatarURL;
    String userName;
    String sortType;
    JSONArray sentimentTypeData;
    int postCount;
    /**
     * Sort order sent with paging and refresh requests. It changes only in onSortOrderChanged;
     * loadData reads the payload's order into sortType instead.
     */
    String currentSort = "RECENT ACTIVITY";
    /**
     * Read from the payload in loadData, sent with every paging request and copied into each
     * post's JSON.
     */
    double initialPostTimestamp;
    boolean isReadOnly;
    boolean isFeedUnavailable;
    String membersListInAppLink;
    SwipeWrapper.SwipeHandle swipeRefreshLayout;
    RecyclerView recyclerView;
    FeedElementsAdapter adapter;
    RecyclerView.LayoutManager layoutManager;
    /**
     * Guards paging. It is set when a page request, refresh or sort refetch starts and cleared in
     * feedDataFetched or onLayoutElementFetched, so scroll events during a request start no second
     * one.
     */
    boolean isLoadingMore = false;
    /**
     * How close to the end the last visible item must be to trigger paging: with 20 items, loading
     * starts once position 17 is visible, since 20 <= 17 + 3.
     */
    int visibleThreshold = 3;
    /**
     * Count of posts received so far, used as the offset of the next page request. loadData resets
     * it to the size of its posts array and feedDataFetched advances it.
     */
    int postsOffset = 0;
    boolean hasMoreToLoad = false;
    /**
     * Kept across reloads, so a refresh reloads the same header object instead of creating a new
     * one.
     */
    FeedHeaderElement header;

    public FeedLayoutElement(FragmentActivity context) {
        super(context);
    }

    @Override
    public boolean loadData(JSONObject json) throws JSONException {
        super.loadData(json);
        feedID = Utils.parseJSON(json, "feedID", "");
        if (feedID.isEmpty())
            isReadOnly = true;
        userAvatarURL = Utils.parseJSON(json, "userAvatarURL", "");
        userName = Utils.parseJSON(json, "userName", "");
        sortType = Utils.parseJSON(json, "sortType", "RECENT ACTIVITY");
        postCount = Utils.parseJSONGetInt(json, "postCount", 0);
        initialPostTimestamp = Utils.parseJSONGetDouble(json, "initialPostTimestamp", 0.0d);
        isReadOnly = Utils.parseJSONBoolean(json, "readOnly", true);
        isFeedUnavailable = Utils.parseJSONBoolean(json, "feedUnavailable", false);
        membersListInAppLink = Utils.parseJSON(json, "membersListInAppLink", "");
        // Rebuilding from an empty list makes a refresh replace the header and posts rather than
        // append duplicates.
        feedBaseElements.clear();
        if (header == null)
            header = new FeedHeaderElement();
        header.loadData(context, json);
        header.setReadOnly(isReadOnly);
        feedBaseElements.add(header);
        // This must be read before the posts are built, because getPostFromJSON copies this array
        // into each post.
        sentimentTypeData = json.has("sentimentTypeData") ? json.getJSONArray("sentimentTypeData") : null;
        if (json.has("posts")) {
            JSONArray posts = json.getJSONArray("posts");
            // A full load resets paging to this payload's posts; for example, postCount 50 with 20
            // posts gives offset 20 and turns paging on.
            postsOffset = posts.length();
            feedBaseElements.addAll(getPostsFromJSON(posts));
            if (postCount > posts.length())
                hasMoreToLoad = true;
        }
        // Before the view is built there is no adapter yet; afterwards the adapter is told to
        // redraw the rebuilt list.
        if (adapter != null)
            adapter.notifyDataSetChanged();
        return true;
    }

    /**
     * Converts the entries in array order; a getJSONObject failure aborts the whole batch with
     * JSONException.
     */
    private List<FeedBaseElement> getPostsFromJSON(JSONArray posts) throws JSONException {
        List<FeedBaseElement> elements = new ArrayList<>();
        for (int x = 0; x < posts.length(); x++) {
            JSONObject postJSON = posts.getJSONObject(x);
            elements.add(getPostFromJSON(postJSON));
        }
        return elements;
    }

    /**
     * Writes feed-level data (author, sentiment types, timestamp, element ID, page parameters)
     * into the given post JSON itself before building the element, so each post carries these
     * values. A failed put is only logged, and the post is still built from whatever was written.
     */
    private FeedPostElement getPostFromJSON(JSONObject postJSON) {
        try {
            postJSON.put("userName", userName);
            postJSON.put("userAvatarURL", userAvatarURL);
            postJSON.put("sentimentTypeData", sentimentTypeData);
            postJSON.put("initialPostTimestamp", initialPostTimestamp);
            postJSON.put("layoutElementID", layoutElementID);
            postJSON.put("pageParameters", getApplicablePageParameters());
        } catch (JSONException e) {
            Log.e(TAG, "Cannot create post object from JSON: " + e);
        }
        FeedPostElement post = new FeedPostElement();
        post.loadData(getParentPage().getActivity(), postJSON);
        post.loadData(getParentPage().getActivity(), postJSON);
        post.setReadOnly(isReadOnly);
        return post;
    }

    @Override
    public void applyTheme() {

    }

    /**
     * Inflates a fresh layout on every call and returns either the no-access state or the feed
     * list.
     */
    @Override
    public View getPageElementView(FragmentActivity context, int position) {
        pageLayoutElementView = LayoutInflater.from(context).inflate(R.layout.lib_ple_feed_layout, null);
        HashMap<String, Integer> themeParams = MhcUser.getInstance().theme.getElement(Theme.SOCIAL_FEED);
        if (themeParams != null) {
            // Side padding is replaced only when both theme margins exist; the layout's top and
            // bottom padding are kept.
            if (themeParams.get(Theme.LEFT_MARGIN) != null && themeParams.get(Theme.RIGHT_MARGIN) != null) {
                pageLayoutElementView.setPadding(themeParams.get(Theme.LEFT_MARGIN), pageLayoutElementView.getPaddingTop(),
                        themeParams.get(Theme.RIGHT_MARGIN), pageLayoutElementView.getPaddingBottom());
            }
        }
        // An unavailable feed shows the no-access text, hides the list and returns before
        // loadPageElementView, so no adapter, paging or refresh is set up.
        if (isFeedUnavailable) {
            pageLayoutElementView.findViewById(R.id.unavailableView).setVisibility(View.VISIBLE);
            ((TextView) pageLayoutElementView.findViewById(R.id.no_access_hdr)).setText(LocalizedStrings.get(context, "no_access_feed_hdr"));
            ((TextView) pageLayoutElementView.findViewById(R.id.no_access)).setText(LocalizedStrings.get(context, "no_access_feed"));
            pageLayoutElementView.findViewById(R.id.feedItemsRecyclerView).setVisibility(View.GONE);
            return pageLayoutElementView;
        }
        pageLayoutElementView.setTag("");
        loadPageElementView(context, position, false);
        return pageLayoutElementView;
    }

    @Override
    public void loadPageElementView(FragmentActivity context, int position, boolean forceUpdate) {
        // Does nothing until getPageElementView has inflated the layout, or when the base class
        // reports it is already loading or rendered. forceUpdate is not consulted.
        if (pageLayoutElementView == null)
            return;
        View innerView = this.pageLayoutElementView;
        if (isLoadingOrRendered())
            return;
        FloatingActionButton fab = innerView.findViewById(R.id.fab_scroll_to_top);
        ThemeManager.styleFloatingActionButton(fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recyclerView.smoothScrollToPosition(0);
            }
        });

        // The adapter is built over feedBaseElements; the later loads, pages and edits in this
        // class change that list and then call the adapter's notify methods.
        adapter = new FeedElementsAdapter(context, feedBaseElements);
        adapter.setHasStableIds(true);
        adapter.setPostActionListener(postActionListener);
        adapter.setFeedActionListener(feedActionListener);
        recyclerView = innerView.findViewById(R.id.feedItemsRecyclerView);
        recyclerView.setAdapter(adapter);
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The scroll-to-top button appears on a downward scroll of more than 10 pixels and
                // hides once the list can no longer scroll up.
                if (dy > 10)
                    fab.show();
                else if (!recyclerView.canScrollVertically(-1)) {
                    fab.hide();
                }
                if (!hasMoreToLoad)
                    return;
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager == null)
                    return;
                int totalItemCount = layoutManager.getItemCount();
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                if (!isLoadingMore && (totalItemCount <= (lastVisibleItem + visibleThreshold))) {
                    // Close to the end of the list: load the next page of posts
                    isLoadingMore = true;
                    // The loading footer is added before the request; feedDataFetched removes it
                    // whether the request succeeds or fails.
                    adapter.addLoadingFooter();
                    String offsetStr = String.valueOf(postsOffset);
                    // The request carries the current offset and sort, and its results arrive in
                    // feedDataFetched.
                    new GetMoreFeedElementsTask(FeedLayoutElement.this.context, "post", feedID, initialPostTimestamp, offsetStr, currentSort, layoutElementID, pageParameters, FeedLayoutElement.this, apiResponseHandler).execute((Void) null);
                }
            }
        });
        // Pull-to-refresh refetches the whole element with the current sort state and blocks
        // paging until onLayoutElementFetched runs.
        swipeRefreshLayout = SwipeWrapper.wrapXmlViewInSwipe(recyclerView, () -> {
            isLoadingMore = true;
            new FetchPageLayoutElementTask(FeedLayoutElement.this.context, layoutElementID, pageParameters, getElementsStates(),
                    FeedLayoutElement.this, apiResponseHandler).execute((Void) null);
        });
        int color = ThemeManager.getColorForTheme(Theme.SOCIAL_FEED, null, Theme.BGCOLOR);
        // When the theme lookup returns -1, the fixed fallback colour is used for the dividers
        // instead.
        if (color == -1)
            color = Color.parseColor("#F6F6F6");
        recyclerView.addItemDecoration(new CustomDividerItemDecoration(FeedLayoutElement.this.context, 8, color));
    }

    /**
     * Builds the refetch state keyed by this element's ID, for example
     * {"<layoutElementID>":{"sortType":"RECENT ACTIVITY"}}. If building it fails, an empty object
     * is returned.
     */
    private String getElementsStates() {
        JSONObject states = new JSONObject();
        try {
            JSONObject elementState = new JSONObject();
            elementState.put("sortType", currentSort);
            states.put(layoutElementID, elementState);
        } catch (JSONException e) {
            Log.e(TAG, "Could not create a elementsStates object: " + e);
        }
        return states.toString();
    }

    /**
     * Unknown post IDs are ignored, and the adapter is not redrawn here.
     */
    @Override
    public void commentDeleted(String postID, String commentID) {
        FeedPostElement post = getPostForID(postID);
        if (post != null)
            post.deleteComment(commentID);
    }

    @Override
    public void react(String sentimentType, String postID, String commentID, boolean like) {
        FeedPostElement post = getPostForID(postID);
        if (post != null)
            post.react();
        adapter.notifyDataSetChanged();
    }

    /**
     * Linear scan that skips the header and other non-post elements and returns the first post
     * whose postID matches, or null.
     */
    private FeedPostElement getPostForID(String postID) {
        FeedPostElement post = null;
        for (FeedBaseElement element : feedBaseElements) {
            if (!(element instanceof FeedPostElement))
                continue;
            FeedPostElement p = (FeedPostElement) element;
            if (p.postID.equals(postID)) {
                post = p;
                break;
            }
        }
        return post;
    }

    /**
     * Packs the post's current state into a Bundle for FragmentFactory and registers this element
     * as every listener of the resulting FeedPostFragment, so changes made in the detail view flow
     * back here. Without a navigationHandler the fragment is built but never shown.
     */
    public void displayPost(String postID, boolean startKeyboard) {
        FeedPostElement post = getPostForID(postID);
        if (post == null)
            return;

        Bundle args = new Bundle();
        args.putString("user_item_id", feedID);
        args.putString("detail_type", "FeedPost");
        if (post.postJSON != null)
            args.putString("post_json", post.postJSON.toString());
        if (post.sentimentTypeData != null)
            args.putString("sentimentTypeData", post.sentimentTypeData.toString());
        args.putBoolean("open_keyboard", startKeyboard);
        args.putBoolean("item_is_deleted", post.isDeleted);
        args.putBoolean("read_only", post.isReadOnly);
        args.putInt("likes_count", post.numberOfLikes);
        args.putBoolean("user_liked_post", post.userLiked);
        if (post.deletedComments != null)
            args.putString("deleted_ids", post.deletedComments.toString());
        Fragment extendedFragment = FragmentFactory.createFragment(args);
        // The cast relies on the "FeedPost" detail_type making FragmentFactory return a
        // FeedPostFragment.
        FeedPostFragment feedPostFragment = (FeedPostFragment) extendedFragment;
        feedPostFragment.setCommentDeletedListener(this);
        feedPostFragment.setPostReactionListener(this);
        feedPostFragment.setNewCommentAddedListener(this);
        feedPostFragment.setDeletePostListener(this);
        if (navigationHandler != null)
            feedPostFragment.setNavigationHandler(navigationHandler);
        if (apiResponseHandler != null)
            feedPostFragment.setApiResponseHandler(apiResponseHandler);
        if (navigationHandler != null)
            navigationHandler.loadFragmentDirectly(extendedFragment);
    }

    /**
     * Appends the saved comment to the post's JSON, creating the comments array if absent, and
     * increments commentCount (a missing count becomes 1, and 4 becomes 5). It then reloads the
     * post from that JSON so the row shows both changes.
     */
    @Override
    public void afterCommentSaved(String postID, JSONObject commentJSON) {
        FeedPostElement post = getPostForID(postID);
        if (post == null)
            return;
        try {
            JSONObject postJSON = post.postJSON;
            JSONArray comments = postJSON.has("comments") ? postJSON.getJSONArray("comments") : null;
            if (comments == null)
                comments = new JSONArray();
            comments.put(commentJSON);
            postJSON.put("comments", comments);
            int count = Utils.parseJSONGetInt(postJSON, "commentCount", 0) + 1;
            postJSON.put("commentCount", count);
            post.postJSON = postJSON;
            post.loadData(getParentPage().getActivity(), postJSON);
            if (adapter != null)
                adapter.notifyDataSetChanged();
        } catch (Exception e) {
            // Any failure, including a null postJSON, is logged; a failure at the first step
            // leaves the post unchanged.
            Log.e(TAG, "Could not add comment to adapter: " + e);
        }
    }

    @Override
    public void deletePost(String postID) {
        // The post stays in the list; only its own delete() is called before the list is redrawn.
        FeedPostElement post = getPostForID(postID);
        if (post != null)
            post.delete();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * New posts are appended after the existing ones and the offset advances; for example, offset
     * 20 plus 20 new posts with postCount 40 stops further paging.
     */
    @Override
    public void feedDataFetched(boolean success, JSONArray posts) {
        if (adapter != null)
            adapter.removeLoadingFooter();
        if (success && adapter != null && posts != null) {
            try {
                feedBaseElements.addAll(getPostsFromJSON(posts));
                adapter.notifyDataSetChanged();
                postsOffset += posts.length();
                if (postsOffset >= postCount)
                    hasMoreToLoad = false;
            } catch (Exception e) {
                Log.e(TAG, "Could not load additional data " + e);
            }
        }
        // Cleared on every outcome, so a failed page can be retried by scrolling again.
        isLoadingMore = false;
    }

    @Override
    public void onLayoutElementFetched(JSONObject json) {
        // Both indicators are reset before the null check, so a failed refresh still unblocks
        // paging and stops the spinner.
        isLoadingMore = false;
        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setRefreshing(false);
        if (json == null)
            return;
        try {
            // The refreshed element data is nested under the layoutElement key, and loadData
            // replaces the list with it.
            loadData(json.getJSONObject("layoutElement"));
        } catch (JSONException e) {
            Log.e(TAG, "Could not refresh feed layout element: " + e);
        }
    }

    /**
     * Row-level actions from the adapter. Delete and like call the server first and update the row
     * only in the task's callback.
     */
    private final FeedElementsAdapter.PostActionListener postActionListener = new FeedElementsAdapter.PostActionListener() {
        @Override
        public void onDeletePost(FeedPostElement feedPostElement, int position) {
            // The delete request runs only after the user confirms, and the position captured at
            // the tap is used to redraw just that row.
            feedPostElement.getUserConfirmation(() -> new DeleteFeedPostTask(context, feedPostElement.postID,
                    new DeleteFeedPostTask.OnPostDeletedListener() {

                        @Override
                        public void onPostDeleted(String postID) {
                            feedPostElement.delete();
                            if (adapter != null)
                                adapter.notifyItemChanged(position);
                        }
                    }, apiResponseHandler).execute((Void) null));
        }

        @Override
        public void onLikePost(FeedPostElement feedPostElement, int position) {
            // Sends the opposite of the current like state, so each tap toggles it; react()
            // updates the local post only when the callback fires.
            new LogSentimentTask(context, feedPostElement.sentimentType, !feedPostElement.userLiked,
                    feedPostElement.postID, null, new LogSentimentTask.OnSentimentLoggedListener() {
                @Override
                public void onSentimentLogged(String sentimentType, String postID, String commentID) {
                    feedPostElement.react();
                    if (adapter != null)
                        adapter.notifyItemChanged(position);
                }
            }, apiResponseHandler).execute((Void) null);
        }

        @Override
        public void onDisplayPost(FeedPostElement feedPostElement) {
            displayPost(feedPostElement.postID, false);
        }

        @Override
        public void onStartNewComment(FeedPostElement feedPostElement) {
            displayPost(feedPostElement.postID, true);
        }
    };

    /**
     * Header-level actions: opening the members list, creating a post and changing the sort order.
     */
    private final FeedElementsAdapter.FeedActionListener feedActionListener = new FeedElementsAdapter.FeedActionListener() {
        @Override
        public void onViewMembers() {
            // Nothing happens when no members link was supplied or no response handler is set.
            if (membersListInAppLink != null && !membersListInAppLink.isEmpty() && apiResponseHandler != null) {
                apiResponseHandler.navigateLink(membersListInAppLink);
            }
        }

        @Override
        public void onNewPost() {
            FeedCreatePostBottomSheet fragment = new FeedCreatePostBottomSheet();
            fragment.setUserInformation(feedID, userName, userAvatarURL);
            fragment.setApiResponseHandler(apiResponseHandler);
            fragment.setImageHandler(imageHandler);
            fragment.setNewPostAddedListener(new FeedCreatePostBottomSheet.NewPostAddedListener() {
                @Override
                public void postAdded(JSONObject postJSON) {
                    // The new post goes through getPostFromJSON, so it gets the same feed-level
                    // fields as loaded posts, and it is placed at index 1, right after the header.
                    FeedPostElement post = getPostFromJSON(postJSON);
                    feedBaseElements.add(1, post);
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            });
            fragment.show(context.getSupportFragmentManager(), "create_post");
        }

        @Override
        public void onSortOrderChanged(String sortOrder) {
            // A refetch starts only when the chosen order differs from the sortType read in
            // loadData. currentSort is updated before the request so that getElementsStates sends
            // the new order.
            if (!sortType.equals(sortOrder)) {
                isLoadingMore = true;
                currentSort = sortOrder;
                new FetchPageLayoutElementTask(context, layoutElementID, pageParameters, getElementsStates(),
                        FeedLayoutElement.this, apiResponseHandler).execute((Void) null);
            }
        }
    };
}
