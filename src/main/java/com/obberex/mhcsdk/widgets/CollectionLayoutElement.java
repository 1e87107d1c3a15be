/*
 * Builds a list block of child page elements from JSON and shows them either as views in a
 * LinearLayout with optional divider lines or, once a search element has been set, as items of a
 * RecyclerView fed by SearchResultsAdapter. loadData reads the total count and the children and
 * creates a "more results" button when fewer children than the total are loaded. A click on it
 * runs FetchMoreResultsTask, which asks the data source for the rows after displayedCount and
 * passes them to loadAdditionalData to append. displayedCount is the shared cursor for these
 * steps, and setSearchLayoutElement must be called before the view is built because it picks the
 * display mode.
 */
package com.obberex.mhcsdk.widgets;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obberex.mhcsdk.MhcUser;
import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.R;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;
import com.obberex.mhcsdk.utils.Theme;
import com.obberex.mhcsdk.utils.ThemeManager;
import com.obberex.mhcsdk.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectionLayoutElement extends PageLayoutElement
{
    private static final String TAG = "ListLayoutElement";

    /**
     * List-mode parent for item views, divider views and the button view; assigned in
     * loadPageElementView and used again by loadAdditionalData, so list-mode appends need the view
     * to have been built.
     */
    LinearLayout container;

    /**
     * Kept so loadAdditionalData can take the button out and add it back after the new rows,
     * keeping it last.
     */
    View loadMoreButtonView;
    FullWidthButtonLayoutElement loadMoreButton;
    int pagination = 0;
    /**
     * Server-side total from "totalCount"; while it stays 0 the check displayedCount < countRows
     * never holds, so no button is created.
     */
    int countRows = 0;
    /**
     * Number of children loaded so far, sent as the fetch offset. Example: 20 of 50 loaded gives
     * offset 20; after 20 more it is 40 and the button stays; after the last 10 it is 50 and the
     * button is not added again.
     */
    int displayedCount = 0;

    RecyclerView recyclerView;
    SearchLayoutElement searchLayoutElement;

    SearchResultsAdapter adapter;

    /**
     * Zero means no divider views are added in list mode; otherwise each item view is followed by
     * a one-pixel line of this color.
     */
    int dividerColor = 0;

    public CollectionLayoutElement(FragmentActivity context) {
        super(context);
        // The theme may hold no entry for this block, in which case dividerColor stays 0.
        HashMap<String, Integer> colors = MhcUser.getInstance().theme.getElement(Theme.COLLECTION_BLOCK);
        if(colors!=null) {
            if (colors.containsKey(Theme.DIVIDER_COLOR)) {
                dividerColor = colors.get(Theme.DIVIDER_COLOR);
            }
        }
    }

    @Override
    public boolean loadData(JSONObject layoutItem) throws JSONException {
        super.loadData(layoutItem);
        if(layoutItem.has("pagination")) {
            pagination =  layoutItem.getInt("pagination");
        }
        // The isNull check keeps a JSON null from reaching getInt, which would throw; countRows
        // then keeps its previous value.
        if(layoutItem.has("totalCount") && !layoutItem.isNull("totalCount")) {
            countRows = layoutItem.getInt("totalCount");
        }
        if(layoutItem.has("layoutElements")) {
            JSONArray layoutElements = layoutItem.getJSONArray("layoutElements");

            // Clearing and resetting the count makes a repeated loadData replace the children
            // instead of appending to them.
            elements.clear();
            displayedCount = 0;
            ArrayList<PageLayoutElement> pageLayoutElementArrayList = getPageLayoutElements(layoutElements);
            // A size mismatch means at least one child failed to build or load, so the whole block
            // fails; elements has already been cleared at this point.
            if (pageLayoutElementArrayList.size() != layoutElements.length())
                return false;
            elements.addAll(pageLayoutElementArrayList);
            displayedCount += elements.size();

            if (displayedCount < countRows) {
                FullWidthButtonLayoutElement moreButton = new FullWidthButtonLayoutElement(context);
                loadMoreButton = moreButton;
                loadMoreButton.setButtonTitle(context.getResources().getString(R.string.more_results));
                // Each click starts a separate fetch task.
                loadMoreButton.setClickListener(v -> {
                    FetchMoreResultsTask fetchMoreResultsTask = new FetchMoreResultsTask(context);
                    fetchMoreResultsTask.execute((Void) null);
                });
                // In search mode the button lives in the adapter's list as its last item; in list
                // mode loadPageElementView adds its view directly instead.
                if(searchLayoutElement!=null) {
                    elements.add(moreButton);
                }
            }

            if(searchLayoutElement!=null) {
                // The adapter is created in loadPageElementView, so in search mode this step
                // relies on the view having been built first.
                adapter.notifyDataSetChanged();
            }
        }
        return true;
    }

    @Override
    public void applyTheme() {
        // In search mode the shadow styling is applied to the RecyclerView in loadPageElementView
        // instead.
        if(searchLayoutElement == null) {
            ThemeManager.styleShadowContainer(container, Theme.COLLECTION_BLOCK);
        }

        if(elements!=null){
            for (PageLayoutElement pageLayoutElement: elements) {
                pageLayoutElement.applyTheme();
            }
        }
    }

    // Helper methods

    private ArrayList<PageLayoutElement> getPageLayoutElements(JSONArray layoutElements) throws JSONException {
        // Children for which create returns null or loadData returns false are dropped, which is
        // why callers compare the result's size with the array length. Each kept child receives
        // this element's handlers and page parameters.
        ArrayList<PageLayoutElement> pageLayoutElements = new ArrayList<PageLayoutElement>();
        for(int layoutElementsIndex= 0; layoutElementsIndex < layoutElements.length(); layoutElementsIndex++)
        {
            JSONObject layoutElement = layoutElements.getJSONObject(layoutElementsIndex);
            PageLayoutElement pageElement = PageLayoutElement.create(context, layoutElement, getParentPage());
            if(pageElement !=null && pageElement.loadData(layoutElement)) {
                pageElement.setApiResponseHandler(apiResponseHandler);
                pageElement.setNavigationHandler(navigationHandler);
                pageElement.setPageParameters(pageParameters);
                pageElement.setLayoutHandler(layoutHandler);
                pageLayoutElements.add(pageElement);
            }
        }
        return pageLayoutElements;
    }

    @Override
    public View getPageElementView(FragmentActivity context, int viewWidth) {
        pageLayoutElementView = LayoutInflater.from(context).inflate(R.layout.lib_ple_collection_layout, null);
        pageLayoutElementView.setTag("");

        loadPageElementView(context, viewWidth, pageLayoutElementView);

        return pageLayoutElementView;
    }

    /**
     * Builds the body inside parentView and returns the view stored by getPageElementView; the
     * branch depends on whether a search element was set.
     */
    public View loadPageElementView(FragmentActivity context, int viewWidth, View parentView) {
        if(searchLayoutElement == null) {
            container = (LinearLayout) parentView.findViewById(R.id.itemsListView);
            container.setContentDescription(this.context.getResources().getString(R.string.acc_list));
            // Emptying the container first keeps a rebuild from duplicating rows.
            container.removeAllViews();
            // One full-width, one-pixel-high layout shared by every divider view.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
            for(PageLayoutElement pageElement : elements) {
                // Handlers are assigned again from the current fields so each child uses the
                // values held at build time.
                pageElement.setApiResponseHandler(apiResponseHandler);
                pageElement.setNavigationHandler(navigationHandler);
                pageElement.setLayoutHandler(layoutHandler);
                pageElement.setPageParameters(pageParameters);

                View itemView = pageElement.getPageElementView(context, viewWidth);
                container.addView(itemView);
                // A divider follows every item, including the last.
                if(dividerColor != 0) {
                    View divider = new View(this.context);
                    divider.setLayoutParams(lp);
                    divider.setBackgroundColor(dividerColor);
                    container.addView(divider);
                }
            }

            // Show the load-more button if one was created
            if(loadMoreButton != null) {
                loadMoreButtonView = loadMoreButton.getPageElementView(context, viewWidth);
                container.addView(loadMoreButtonView);
                loadMoreButton.applyTheme();
            }
        }else {
            // Search mode: changes to elements are later announced to the adapter with
            // notifyDataSetChanged, and the built-in vertical divider decoration is used instead
            // of dividerColor views.
            recyclerView = parentView.findViewById(R.id.itemsRecyclerView);
            recyclerView.setVisibility(View.VISIBLE);
            adapter = new SearchResultsAdapter(context, elements);
            RecyclerView.LayoutManager recyclerViewLayoutManager;
            recyclerViewLayoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(recyclerViewLayoutManager);
            recyclerView.setAdapter(adapter);
            ThemeManager.styleShadowContainer(recyclerView, Theme.COLLECTION_BLOCK);

            DividerItemDecoration itemDecor = new DividerItemDecoration(this.context, DividerItemDecoration.VERTICAL);
            recyclerView.addItemDecoration(itemDecor);
        }
        return pageLayoutElementView;
    }

    /**
     * The network request runs in doInBackground and only fills errors and layoutElements;
     * onPostExecute reads them afterwards and appends the rows.
     */
    private class FetchMoreResultsTask extends MHCAsyncTask {

        JSONArray errors;
        JSONArray layoutElements;

        public FetchMoreResultsTask(Context context) {
            super(context);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try
            {
                String url = Utils.getUrlForApi("getFromDataSource/");

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                if(searchLayoutElement!=null){
                    // Search mode sends the search element's ID and, only when both field key and
                    // query are non-null, a "parameters" JSON object mapping that key to the query
                    // text.
                    nameValuePairs.add(new com.obberex.mhcsdk.NameValuePair("layoutElementID", searchLayoutElement.getLayoutElementID() +""));
                    if(searchLayoutElement.getQueryString()!=null && searchLayoutElement.getFieldKey()!=null) {
                        JSONObject fieldJson = new JSONObject();
                        fieldJson.put(searchLayoutElement.getFieldKey(), searchLayoutElement.getQueryString());
                        nameValuePairs.add(new com.obberex.mhcsdk.NameValuePair("parameters", fieldJson.toString()));
                    }
                } else {
                    nameValuePairs.add(new NameValuePair("layoutElementID",layoutElementID + ""));
                }
                // Using the loaded count as offset asks the server for the rows that follow those
                // already shown.
                nameValuePairs.add(new NameValuePair("offset", displayedCount + ""));
                if(pageParameters != null && !pageParameters.isEmpty()) {
                    nameValuePairs.add(new NameValuePair("pageParameters", pageParameters));
                }

                // A status other than "success" is passed to setError and fails the task; any
                // exception, including a missing "status" key, goes to setAPIException.
                JSONObject jsonObject = Utils.getAPIResult(url, nameValuePairs);
                if (jsonObject.getString("status").equals("success")) {
                    if (jsonObject.has("data")) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        if (data.has("errorMessages")) {
                            errors = data.getJSONArray("errorMessages");
                        }
                        if (data.has("layoutElements")) {
                            layoutElements = data.getJSONArray("layoutElements");
                        }
                    }
                } else {
                    if (apiResponseHandler != null)
                        apiResponseHandler.setError(jsonObject);
                    return false;
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
                if(apiResponseHandler!=null)
                    apiResponseHandler.setAPIException();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {

            super.onPostExecute(success);

            // First, deal with connection failures....
            if (!success) {
                // Error details were already handed to the handler in the background step; this
                // only triggers the display.
                if(apiResponseHandler != null)
                {
                    apiResponseHandler.showError();
                }
                return;
            }
            // Responses can have data, errors, or both
            if(apiResponseHandler != null)
            {
                JSONArray applicationErrors = errors;
            }
            // Append the newly fetched elements
            if(layoutElements!=null)
            {
                try {
                    loadAdditionalData(layoutElements);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Uses the same all-or-nothing check as loadData: if any child fails, nothing is appended and
     * displayedCount is not advanced.
     */
    public boolean loadAdditionalData(JSONArray layoutElements) throws JSONException {

        ArrayList<PageLayoutElement> pageLayoutElementArrayList = getPageLayoutElements(layoutElements);
        if (pageLayoutElementArrayList.size() != layoutElements.length())
            return false;

        displayedCount += pageLayoutElementArrayList.size();

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        if(searchLayoutElement == null) {
            // The button view is taken out so the new rows go above it; it is added back only if
            // more rows remain.
            container.removeView(loadMoreButtonView);
            elements.addAll(pageLayoutElementArrayList);
            for(PageLayoutElement pageElement : pageLayoutElementArrayList) {
                pageElement.setApiResponseHandler(apiResponseHandler);
                pageElement.setNavigationHandler(navigationHandler);
                pageElement.setLayoutHandler(layoutHandler);
                View itemView = pageElement.getPageElementView(context, 0);
                container.addView(itemView);
                if(dividerColor != 0) {
                    View divider = new View(this.context);
                    divider.setLayoutParams(lp);
                    divider.setBackgroundColor(dividerColor);
                    container.addView(divider);
                }
            }
            // Example: total 50 with 50 now loaded leaves the button off, ending paging.
            if(displayedCount < countRows && loadMoreButtonView != null) {
                container.addView(loadMoreButtonView);
            }
        }else {
            // The button is appended to the new batch so it ends up last again.
            if (displayedCount < countRows && loadMoreButton != null) {
                pageLayoutElementArrayList.add(loadMoreButton);
            }
            // Replace the trailing load-more button with the new elements
            if (elements.size() > 0) {
                // Drops the current last entry, the trailing button carried over from the previous
                // batch, before adding the new rows; with an empty list nothing is appended.
                elements.remove(elements.size() - 1);
                elements.addAll(pageLayoutElementArrayList);
                adapter.notifyDataSetChanged();
            }
        }
        return true;
    }

    /**
     * Setting this switches display mode, theming and fetch parameters, so it has to happen before
     * loadPageElementView.
     */
    public void setSearchLayoutElement(SearchLayoutElement searchLayoutElement){
        this.searchLayoutElement = searchLayoutElement;
    }

    public void loadRecyclerView() {
    }
}
