/*
 * Shows a configurable list that users can search, filter and select from, and submits the chosen
 * item IDs to the server. loadData reads the search, filter and result settings from the page
 * JSON, keeps the first page of results as a cache, and restores filters and selected IDs saved by
 * onPause. loadPageElementView then builds the views and wires a debounced SearchView listener.
 * That listener either filters itemList on the device or calls performSearch, whose
 * FetchSearchResultsTask feeds the server's results back through loadDataSet into filteredList,
 * the list the adapter shows. Taps update selectedItemsMap, which decides whether the primary
 * button is enabled; InvokeActionTask sends its keys either straight from that button or through
 * the review dialog. loadData must run before the view is loaded, because the view code reads the
 * fields it sets.
 */
package com.obberex.mhcsdk.widgets;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.R;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;
import com.obberex.mhcsdk.utils.LocalizedStrings;
import com.obberex.mhcsdk.utils.Theme;
import com.obberex.mhcsdk.utils.ThemeManager;
import com.obberex.mhcsdk.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SearchFilterElement which allows users to search a list of items/categories and apply filters to the search.
 * <p>
 * There are 2 displayTypes.
 * displayType = 'selection' shows a list of items with a primary button.
 * displayType = 'navigation' shows a list of items that can be selected to navigate to a new page.
 * There are several configuration options such as the search placeholder, search methods, list item image sizes, etc.
 * </p>
 */
public class SearchAndFilterLayoutElement extends PageLayoutElement implements LayoutTemplateListAdapter.OnItemSelectedListener, LayoutTemplateListAdapter.OnButtonClickedListener, ReviewSelectionsDialog.ActionButtonClickListener, SelectFiltersDialog.OnApplyFiltersButtonClickListener {

    private static final String TAG = "SearchFilterElement";
    /**
     * Created on the thread that builds the element. Each text change removes the pending
     * searchRunnable before posting a new one, so only the latest query runs.
     */
    private Handler handler = new Handler();
    private Runnable searchRunnable;
    /**
     * A query is acted on only after 600 ms pass with no further text change.
     */
    private static final int DEBOUNCE_DELAY_MS = 600;
    /**
     * itemID given to the appended 'view more results' button row.
     */
    private static final int SHOW_MORE_BUTTON_ID = 1;

    String label; //view property topLine1Text
    String description; //view property topLine2Text
    String fieldKey; //fieldKey
    /**
     * Field names checked against each item in listItemMatchesSearchQuery. Only itemLine1,
     * itemLine2 and itemLine3 can match, and if the list is empty no item matches a non-empty
     * query.
     */
    List<String> searchInFields = new ArrayList<>(); // searchInFields
    /**
     * Any value other than startsWith or endsWith is treated as contains in
     * listItemMatchesSearchQuery.
     */
    String searchMethod = "contains"; // startsWith, endsWith
    String placeholder; //placeholder
    boolean reviewSelections;
    String reviewButtonLabel;
    String reviewPageTitle;
    boolean hasActionButton;
    String actionButtonLabel;
    String selectedItemLink;
    /**
     * The value "navigation" turns taps into link navigation and hides the primary button. When
     * loadData finds a result object, it replaces this default with that object's displayType.
     */
    String searchItemDisplayType = "selection";
    JSONArray filters; //filters

    boolean isItemImageRounded;
    int itemImageWidthSmall;
    int itemImageHeightSmall;
    int itemImageWidthLarge;
    int itemImageHeightLarge;

    /**
     * Results for an empty query, kept so that clearing the search box can show them again without
     * a server call. Set to null after a server search with a non-empty query.
     */
    JSONArray cachedResultItems; //result
    /**
     * Server-side total. It can be larger than the length of cachedResultItems when only part of
     * the data set was sent.
     */
    int cachedTotalCount = 0;

    String trailingImageURL;
    String trailingSelectedImageURL;
    String trailingDeselectedImageURL;
    int trailingImageWidthSmall;
    int trailingImageHeightSmall;
    int trailingImageWidthLarge;
    int trailingImageHeightLarge;


    /**
     * Together with autoSearchThreshold, decides whether typed text is filtered on the device or
     * sent to the server; see the search listener in loadPageElementView.
     */
    boolean clientSideSearchAllowed;
    int autoSearchThreshold = 0;

    boolean hasSearch = true;
    /**
     * True only when the cached array holds every item the server counts, so filtering on the
     * device cannot miss any result.
     */
    boolean clientHasAllData = false;
    private SearchView searchView;
    private RecyclerView recyclerView;
    private LayoutTemplateListAdapter adapter;
    private TextView noResultsView;
    /**
     * All parsed items of the last data set loaded, used as the source for local filtering. Every
     * entry is a LayoutTemplate1 built by getListItemLayouts.
     */
    private List<LayoutTemplateBaseElement> itemList = new ArrayList<>();
    /**
     * The same list instance is handed to the adapter, so it is only ever cleared and refilled in
     * place; assigning a new list would leave the adapter showing the old rows.
     */
    private List<LayoutTemplateBaseElement> filteredList = new ArrayList<>();
    String oldQuery = "";
    ReviewSelectionsDialog reviewSelectionsDialog;
    /**
     * Selected items keyed by itemID. A value is null for an ID restored in loadData until that
     * item is parsed again in getListItemLayouts.
     */
    Map<String, LayoutTemplateBaseElement> selectedItemsMap = new HashMap<>();
    /**
     * Maps filterType to displayType. A non-empty map shows the filter icon, and
     * FetchSearchResultsTask uses a "boolean" entry to send a fixed true value.
     */
    Map<String, String> filtersDisplayTypeMap = new HashMap<>();
    PageLayoutElementButton button;
    /**
     * Maps filterType to the selected values. Replaced as a whole by applyFilters and saved by
     * onPause.
     */
    HashMap<String, List<String>> selectedFiltersMap = new HashMap<>();

    /**
     * Constructor.
     *
     * @param act activity
     */
    public SearchAndFilterLayoutElement(FragmentActivity act) {
        super(act);
    }

    /**
     * Parses the configuration and cached results from pageJson and restores saved state; returns
     * true even when optional keys are missing.
     */
    @Override
    public boolean loadData(JSONObject pageJson) throws JSONException {
        // The superclass runs first; the restore step below reads its arguments and
        // layoutElementID.
        super.loadData(pageJson);
        // Defaults to an empty array, so a page without searchFields ends with hasSearch false.
        JSONArray searchFields = new JSONArray();
        if (pageJson.has("searchFields")) {
            searchFields = pageJson.getJSONArray("searchFields");
        }
        if (searchFields.length() > 0) {
            // Only the first entry of searchFields is used; any further entries are ignored.
            JSONObject searchFieldJSON = searchFields.getJSONObject(0);
            if (searchFieldJSON.has("fieldKey")) {
                fieldKey = searchFieldJSON.getString("fieldKey");
            }
            if (searchFieldJSON.has("searchInFields")) {
                JSONArray arr = searchFieldJSON.getJSONArray("searchInFields");
                for (int i = 0; i < arr.length(); i++) {
                    searchInFields.add(arr.getString(i));
                }
            }
            if (searchFieldJSON.has("searchMethod")) {
                searchMethod = searchFieldJSON.getString("searchMethod");
            }
            if (searchFieldJSON.has("placeholder")) {
                placeholder = searchFieldJSON.getString("placeholder");
            }
        } else {
            // Without a search field, filters are never read below, so the filter icon also stays
            // hidden.
            hasSearch = false;
        }

        label = Utils.parseJSON(pageJson, "topLine1Text", "");
        description = Utils.parseJSON(pageJson, "topLine2Text", "");
        reviewSelections = Utils.parseJSONBoolean(pageJson, "reviewSelections", false);
        reviewButtonLabel = Utils.parseJSON(pageJson, "reviewButtonLabel", "");
        reviewPageTitle = Utils.parseJSON(pageJson, "reviewPageTitle", "");
        hasActionButton = Utils.parseJSONBoolean(pageJson, "hasActionButton", false);
        actionButtonLabel = Utils.parseJSON(pageJson, "actionButtonLabel", "");
        // Client-side search is allowed unless the page turns it off.
        clientSideSearchAllowed = Utils.parseJSONBoolean(pageJson, "clientSideSearchAllowed", true);
        autoSearchThreshold = Utils.parseJSONGetInt(pageJson, "autoSearchThreshold", 0);
        // Filters are only taken when a search field exists.
        if (hasSearch) {
            if (pageJson.has("filters")) {
                filters = pageJson.getJSONArray("filters");
            }
        }
        if (filters != null) {
            // Starts with the initially selected values from the configuration; a restored map
            // from arguments may replace it further down.
            selectedFiltersMap = getSelectedFilters(filters);
            // Records each filter's displayType by filterType. A later filter with the same
            // filterType overwrites the earlier one, and a malformed entry is logged and skipped.
            for (int i = 0; i < filters.length(); i++) {
                try {
                    JSONObject filter = filters.getJSONObject(i);
                    String filterType = Utils.parseJSON(filter, "filterType", "");
                    String displayType = Utils.parseJSON(filter, "displayType", "");
                    filtersDisplayTypeMap.put(filterType, displayType);
                } catch (JSONException e) {
                    Log.e(TAG, "Exception parsing filters: " + e);
                }
            }
        }
        // Image sizes fall back to 25/50 for item images and 20/40 for trailing images, small and
        // large, when the result object omits them.
        if (pageJson.has("result")) {
            JSONObject resultObject = pageJson.getJSONObject("result");
            if (resultObject.has("resultItems")) {
                cachedResultItems = resultObject.getJSONArray("resultItems");
            }
            isItemImageRounded = Utils.parseJSONBoolean(resultObject, "isItemImageRounded", false);
            itemImageWidthSmall = Utils.parseJSONGetInt(resultObject, "itemImageWidthSmall", 25);
            itemImageHeightSmall = Utils.parseJSONGetInt(resultObject, "itemImageHeightSmall", 25);
            itemImageWidthLarge = Utils.parseJSONGetInt(resultObject, "itemImageWidthLarge", 50);
            itemImageHeightLarge = Utils.parseJSONGetInt(resultObject, "itemImageHeightLarge", 50);
            trailingImageWidthSmall = Utils.parseJSONGetInt(resultObject, "trailingImageWidthSmall", 20);
            trailingImageHeightSmall = Utils.parseJSONGetInt(resultObject, "trailingImageHeightSmall", 20);
            trailingImageWidthLarge = Utils.parseJSONGetInt(resultObject, "trailingImageWidthLarge", 40);
            trailingImageHeightLarge = Utils.parseJSONGetInt(resultObject, "trailingImageHeightLarge", 40);
            trailingImageURL = Utils.parseJSON(resultObject, "trailingImageURL", "");
            trailingSelectedImageURL = Utils.parseJSON(resultObject, "trailingSelectedImageURL", "");
            trailingDeselectedImageURL = Utils.parseJSON(resultObject, "trailingDeselectedImageURL", "");
            cachedTotalCount = Utils.parseJSONGetInt(resultObject, "totalCount", 0);
            searchItemDisplayType = Utils.parseJSON(resultObject, "displayType", "");
            selectedItemLink = Utils.parseJSON(resultObject, "inAppLink", "");
        }

        // Example: totalCount 40 with 40 cached items sets clientHasAllData. With 20 cached items
        // it stays false, so typed text may go to the server. Without a result object the cache is
        // null and the flag stays false.
        if (cachedResultItems != null && cachedTotalCount == cachedResultItems.length()) {
            clientHasAllData = true;
        }

        // Reads the state written by onPause. The keys are suffixed with layoutElementID so
        // several elements on one page do not overwrite each other.
        if (arguments != null) {
            try {
                String selectedFiltersKey = "selectedFiltersMap_" + this.layoutElementID;
                if (arguments.containsKey(selectedFiltersKey)) {
                    HashMap<String, List<String>> map = (HashMap<String, List<String>>) arguments.getSerializable(selectedFiltersKey);
                    // Goes through applyFilters, which stores the map and starts a server search.
                    // The query is empty because searchView has not been created yet at this
                    // point.
                    applyFilters(map);
                }
            } catch (Exception e) {
                Log.e(TAG, "Could not restore selected filters: " + e);
            }
            try {
                String selectedItemsKey = "selectedItemsMap_" + this.layoutElementID;
                if (arguments.containsKey(selectedItemsKey)) {
                    // Only IDs were saved, so each is stored with a null value. setButtonState
                    // already counts them, and getListItemLayouts fills in the element when the
                    // item is parsed again.
                    HashSet<String> hashSet = (HashSet<String>) arguments.getSerializable(selectedItemsKey);
                    for (String item : hashSet) {
                        selectedItemsMap.put(item, null);
                    }
                }
            } catch (Exception e) {
                // A failed restore of either map is logged and does not stop loading.
                Log.e(TAG, "Could not restore selected items: " + e);
            }
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getPageElementView(FragmentActivity act, int topMargin) {
        // The empty tag is replaced by layoutElementID later in loadPageElementView when a
        // layoutHandler is present.
        pageLayoutElementView = LayoutInflater.from(act).inflate(R.layout.lib_ple_search_filter_layout, null);
        pageLayoutElementView.setTag("");
        loadPageElementView(act, topMargin, false);
        return pageLayoutElementView;
    }

    @Override
    public void loadPageElementView(FragmentActivity act, int topMargin, boolean refreshImages) {
        // Nothing to fill before getPageElementView has inflated the view. isLoadingOrRendered
        // stops a second call from wiring the listeners and decorations again.
        if (pageLayoutElementView == null) return;
        if (isLoadingOrRendered()) return;
        isRendered = true;

        // Container
        ThemeManager.styleSearchViewContainer(pageLayoutElementView, Theme.SEARCH_FILTER_LIST);

        // Label
        TextView labelTextView = pageLayoutElementView.findViewById(R.id.label);
        // Label and description are hidden when empty; loadData sets them to an empty string when
        // topLine1Text or topLine2Text is absent.
        if (!label.isEmpty()) {
            labelTextView.setText(label);
            ThemeManager.styleFont(labelTextView, Theme.SEARCH_FILTER_LIST, Theme.TOP_LINE1_TEXT);
        } else {
            labelTextView.setVisibility(View.GONE);
        }
        // Description
        TextView descriptionTextView = pageLayoutElementView.findViewById(R.id.description);
        if (!description.isEmpty()) {
            descriptionTextView.setText(description);
            ThemeManager.styleFont(descriptionTextView, Theme.SEARCH_FILTER_LIST, Theme.TOP_LINE2_TEXT);
        } else {
            descriptionTextView.setVisibility(View.GONE);
        }
        // No results view
        noResultsView = pageLayoutElementView.findViewById(R.id.noResultsView);
        noResultsView.setText(LocalizedStrings.get(context, "no_results_found"));
        // Search view
        searchView = pageLayoutElementView.findViewById(R.id.searchView);
        // The search box is hidden when loadData found no fieldKey, which is also the key the
        // server search sends the query under.
        if (fieldKey == null) {
            searchView.setVisibility(View.GONE);
        } else {
            ThemeManager.styleSearchView(searchView);
            if (placeholder != null && !placeholder.isEmpty()) {
                searchView.setQueryHint(placeholder);
            }
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String newText) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Cancels the search still pending from the previous keystroke, so typing
                    // "abc" quickly runs a single search for "abc".
                    handler.removeCallbacks(searchRunnable);
                    searchRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // An empty query shows the cached results again with no server call.
                            // When there is no cache, itemList has just been cleared, so the local
                            // result is empty and the empty query goes to the server
                            // (clientHasAllData is false whenever the cache is null).
                            if (newText.isEmpty()) {
                                itemList.clear();
                                if (cachedResultItems != null) {
                                    loadDataSet(cachedResultItems, cachedTotalCount);
                                    return;
                                }
                            }
                            List<LayoutTemplateBaseElement> searchResultList = getFilteredData(newText);
                            // Example with threshold 3 and only part of the data local: 5 local
                            // matches are shown at once with a load-more row, while 2 matches send
                            // the query to the server. Setting clientSideSearchAllowed to false
                            // always sends the query to the server.
                            if (clientSideSearchAllowed && (clientHasAllData || (searchResultList.size() > autoSearchThreshold))) {
                                filteredList.clear();
                                filteredList.addAll(searchResultList);
                                // Local matches may be incomplete, so a 'view more results' row is
                                // appended; tapping it reaches onButtonClicked(String), which asks
                                // the server.
                                if (!clientHasAllData) {
                                    showLoadMoreButton(filteredList);
                                }
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                performSearch(newText, selectedFiltersMap);
                            }
                        }
                    };
                    handler.postDelayed(searchRunnable, DEBOUNCE_DELAY_MS);
                    // Returning true reports the text change as handled.
                    return true;
                }
            });
        }
        // Filter image
        ImageView filterImageView = pageLayoutElementView.findViewById(R.id.filterImg);
        // The filter icon appears only when loadData parsed at least one filter.
        if (filtersDisplayTypeMap.isEmpty()) {
            filterImageView.setVisibility(View.GONE);
        } else {
            filterImageView.setOnClickListener(view -> {
                SelectFiltersDialog dialog = new SelectFiltersDialog();
                // The dialog gets the current selection; applying it calls applyFilters on this
                // element.
                dialog.setSelectionsData(reviewPageTitle, filters, selectedFiltersMap);
                dialog.setOnApplyFiltersButtonClickListener(this);
                dialog.show(context.getSupportFragmentManager(), "filter_selections");
            });
        }

        recyclerView = pageLayoutElementView.findViewById(R.id.itemsRecyclerView);
        // loadDataSet needs recyclerView and noResultsView, which are assigned above. It runs
        // before the adapter exists, so it skips the notify, and the adapter built next wraps the
        // already filled filteredList.
        if (cachedResultItems != null) {
            loadDataSet(cachedResultItems, cachedTotalCount);
        }
        adapter = new LayoutTemplateListAdapter(act, filteredList);
        adapter.setOnItemSelectedActionListener(this);
        adapter.setOnButtonClickedListener(this);
        recyclerView.setAdapter(adapter);

        // Create a LinearLayoutManager and set it to the RecyclerView
        LinearLayoutManager layoutManager = new LinearLayoutManager(act);
        recyclerView.setLayoutManager(layoutManager);

        int dividerColor = ThemeManager.getColorForTheme(Theme.SEARCH_FILTER_LIST, null, Theme.BGCOLOR);
        // White is replaced with a fixed color so the dividers do not match a white background.
        if (dividerColor == Color.WHITE) {
            dividerColor = Color.parseColor("#F6F6F6");
        }
        CustomDividerItemDecoration customDividerItemDecoration = new CustomDividerItemDecoration(context, LinearLayoutManager.VERTICAL, dividerColor);
        recyclerView.addItemDecoration(customDividerItemDecoration);

        button = pageLayoutElementView.findViewById(R.id.primaryButtonView);
        // Precedence: navigation lists have no button, then the review dialog, then a direct
        // action button, and otherwise no button.
        if (searchItemDisplayType.equals("navigation")) {
            pageLayoutElementView.findViewById(R.id.div).setVisibility(View.GONE);
            button.setVisibility(View.GONE);
        } else if (reviewSelections) {
            button.setText(reviewButtonLabel);
            // getSelectedList is read when the button is tapped, so the dialog shows the selection
            // as it is at that moment.
            button.setOnClickListener(view -> {
                reviewSelectionsDialog = new ReviewSelectionsDialog();
                reviewSelectionsDialog.setSelectionsData(reviewPageTitle, actionButtonLabel, getSelectedList());
                reviewSelectionsDialog.setActionButtonClickListener(this);
                reviewSelectionsDialog.show(context.getSupportFragmentManager(), "review_selections");
            });
        } else if (hasActionButton) {
            button.setText(actionButtonLabel);
            button.setOnClickListener(view -> {
                submitUserInput();
            });
        } else {
            pageLayoutElementView.findViewById(R.id.div).setVisibility(View.GONE);
            button.setVisibility(View.GONE);
        }
        // Styled only when shown. It starts enabled only if some item, including one restored in
        // loadData, is already selected.
        if (button.getVisibility() == View.VISIBLE) {
            setButtonState();
            ThemeManager.makePageLayoutElementButton(button, Theme.PRIMARY_BUTTON);
            ThemeManager.applyMarginsToView(button, Theme.PRIMARY_BUTTON);
        }

        //final point in loading process when we have the details and the UI
        if (layoutHandler != null) {
            final View rootView = pageLayoutElementView;
            // The tag carries the ID under which the measured height is reported.
            rootView.setTag(layoutElementID);
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Get the height of the view after measurement
                    int height = rootView.getMeasuredHeight();
                    // Passes before measurement report 0 and are skipped. The listener removes
                    // itself after the first positive height, so each render reports its height
                    // once.
                    if (height > 0) {
                        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        if (layoutHandler != null) {
                            layoutHandler.setElementHeight(rootView.getTag().toString(), height);
                        }
                    }
                }
            });
        }

    }

    /**
     * Display the data to fill the recycler view.
     *
     * @param resultItems list of items
     * @param totalCount have a separate count is necessary since we may get only a subset of the items
     */
    private void loadDataSet(JSONArray resultItems, int totalCount) {
        // Visibility follows totalCount, not the array length, so a zero total shows the
        // no-results text even if items were sent.
        displayResultsState((totalCount != 0));
        itemList.clear();
        // itemList is reassigned, unlike filteredList, since the adapter never holds it.
        itemList = this.getListItemLayouts(resultItems);
        filteredList.clear();
        filteredList.addAll(itemList);
        // Example: 20 items of a total of 40 with search enabled appends a non-selectable 'refine
        // your search' row after the items.
        if (hasSearch && resultItems.length() < totalCount) {
            showRefineResultsMessage(filteredList);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Store the search filters and selected items in the bundle.
     * @param outState the bundle
     */
    @Override
    public void onPause(Bundle outState) {
        // Store the search filters in outState
        if (outState != null) {
            // Only non-empty state is stored, so an element with nothing selected leaves no keys
            // behind.
            if (selectedFiltersMap != null && !selectedFiltersMap.isEmpty()) {
                outState.putSerializable("selectedFiltersMap_" + layoutElementID, selectedFiltersMap);
            }
            if (selectedItemsMap != null && !selectedItemsMap.isEmpty()) {
                // The selection is saved as a set of item IDs only; loadData restores them with
                // null values.
                HashSet<String> selection = new HashSet<>(selectedItemsMap.keySet());
                outState.putSerializable("selectedItemsMap_" + layoutElementID, selection);
            }
        }
    }

    /**
     * This method parses the result items from the API and converts them into List Template 1 layout elements.
     *
     * @param resultItems The JSONArray containing the result items from the API.
     * @return An ArrayList containing the converted LayoutTemplateBaseElement objects.
     */
    private ArrayList<LayoutTemplateBaseElement> getListItemLayouts(JSONArray resultItems) {
        // Each item's JSON is changed in place: the element's shared display settings are copied
        // into it before LayoutTemplate1 parses it.
        ArrayList<LayoutTemplateBaseElement> list = new ArrayList<>();
        for (int i = 0; i < resultItems.length(); i++) {
            try {
                JSONObject item = resultItems.getJSONObject(i);
                item.put("layoutElementType", LayoutTemplateBaseElement.TemplateType.Template1.type);
                item.put("isItemImageRounded", isItemImageRounded);
                item.put("itemImageWidthSmall", itemImageWidthSmall);
                item.put("itemImageHeightSmall", itemImageHeightSmall);
                item.put("itemImageWidthLarge", itemImageWidthLarge);
                item.put("itemImageHeightLarge", itemImageHeightLarge);
                item.put("trailingImageWidthSmall", trailingImageWidthSmall);
                item.put("trailingImageHeightSmall", trailingImageHeightSmall);
                item.put("trailingImageWidthLarge", trailingImageWidthLarge);
                item.put("trailingImageHeightLarge", trailingImageHeightLarge);
                item.put("trailingImageURL", trailingImageURL);
                item.put("trailingSelectedImageURL", trailingSelectedImageURL);
                item.put("trailingDeselectedImageURL", trailingDeselectedImageURL);
                item.put("displayType", searchItemDisplayType);
                item.put("inAppLink", selectedItemLink);
                LayoutTemplate1 layoutTemplate1 = new LayoutTemplate1();
                layoutTemplate1.loadData(item);
                // The selected flag is restored only for selectable items. A stored ID matching a
                // non-selectable item stays in the map without marking the row.
                if (selectedItemsMap.containsKey(layoutTemplate1.itemID) && layoutTemplate1.isSelectable) {
                    layoutTemplate1.selected = true;
                }
                // Replaces the null placeholder left by loadData with the parsed element, so
                // getSelectedList can return it.
                if (selectedItemsMap.containsKey(layoutTemplate1.itemID) && selectedItemsMap.get(layoutTemplate1.itemID) == null) {
                    selectedItemsMap.put(layoutTemplate1.itemID, layoutTemplate1); // add selected item to the map if we have just come back to this page
                }
                list.add(layoutTemplate1);
            } catch (JSONException e) {
                // A malformed item is logged and left out; the rest of the list still loads.
                Log.e(TAG, "Could not load a search result item: "+e);
            }
        }
        return list;
    }

    /**
     * Get the list of items based on the search query.
     *
     * @param newText search query
     * @return list of items matching the search query
     */
    private List<LayoutTemplateBaseElement> getFilteredData(String newText) {
        // Works from itemList, so the refine and load-more rows, which live only in filteredList,
        // never appear in results.
        List<LayoutTemplateBaseElement> resultList = new ArrayList<>();
        for (LayoutTemplateBaseElement tempObj : itemList) {
            if (tempObj instanceof LayoutTemplate1) {
                LayoutTemplate1 item = (LayoutTemplate1) tempObj;
                // An empty query keeps every item.
                if (newText.isEmpty()) {
                    resultList.add(tempObj);
                } else {
                    // An item is added once, at the first field that matches, so matching on two
                    // fields does not duplicate it.
                    for (String s : searchInFields) {
                        boolean isMatching = listItemMatchesSearchQuery(item, s, newText);
                        if (isMatching) {
                            resultList.add(item);
                            break;
                        }
                    }
                }
            }
        }
        return resultList;
    }

    /**
     * Create an instance of the 'Load More' button.
     * @param list The list of elements to add the button to.
     */
    private void showLoadMoreButton(List<LayoutTemplateBaseElement> list) {
        //show 'Display more results'
        try {
            // Built as a SingleButtonTemplate row with the fixed SHOW_MORE_BUTTON_ID and added at
            // the end of the list.
            JSONObject buttonJSON = new JSONObject();
            buttonJSON.put("layoutElementType", LayoutTemplateBaseElement.TemplateType.SingleButtonTemplate.type);
            buttonJSON.put("name", LocalizedStrings.get(context, "view_more_results"));
            buttonJSON.put("itemID", SHOW_MORE_BUTTON_ID);
            LayoutTemplateSingleButton buttonElement = new LayoutTemplateSingleButton();
            buttonElement.loadData(buttonJSON);
            list.add(buttonElement);
        } catch (JSONException e) {
            Log.e(TAG, "Could not create the 'Display more results' button: " + e);
        }
    }

    /**
     * Create an instance of the 'Refine your search results' text element.
     * @param list The list of elements to add the text to.
     */
    private void showRefineResultsMessage(List<LayoutTemplateBaseElement> list) {
        //show text 'Refine your search'
        try {
            // A plain text row; isSelectable false means onItemSelected never toggles its selected
            // flag.
            JSONObject textTemplate = new JSONObject();
            textTemplate.put("layoutElementType", LayoutTemplateBaseElement.TemplateType.Template1.type);
            textTemplate.put("itemLine1", LocalizedStrings.get(context, "refine_search"));
            textTemplate.put("isSelectable", false);
            LayoutTemplate1 layoutTemplate1 = new LayoutTemplate1();
            layoutTemplate1.loadData(textTemplate);
            list.add(layoutTemplate1);
        } catch (JSONException e) {
            Log.e(TAG, "Could not create 'Refine your search' text: " + e);
        }
    }

    /**
     * Check if a specific field of a LayoutTemplate1 item matches the search query.
     * @param item The LayoutTemplate1 item to check.
     * @param field The field to check.
     * @param query The search query.
     * @return True if the field matches the query, false otherwise.
     */
    private boolean listItemMatchesSearchQuery(LayoutTemplate1 item, String field, String query) {
        // Stays null for any field name other than the three item lines, so such fields never
        // match.
        String fieldValue = null;
        boolean isMatching = false;

        switch (field) {
            case "itemLine1":
                fieldValue = item.itemLine1;
                break;
            case "itemLine2":
                fieldValue = item.itemLine2;
                break;
            case "itemLine3":
                fieldValue = item.itemLine3;
                break;
            default:
                break;
        }

        if (fieldValue != null) {
            // The comparison ignores case. Example: field "Apple Pie" with query "PIE" matches
            // with contains and endsWith but not startsWith.
            String lowerCaseFieldValue = fieldValue.toLowerCase();
            String lowerCaseQuery = query.toLowerCase();
            // searchMethod can either be 'contains' (default), 'startsWith', or 'endsWith'
            switch (searchMethod) {
                case "startsWith":
                    isMatching = lowerCaseFieldValue.startsWith(lowerCaseQuery);
                    break;
                case "endsWith":
                    isMatching = lowerCaseFieldValue.endsWith(lowerCaseQuery);
                    break;
                case "contains":
                default:
                    isMatching = lowerCaseFieldValue.contains(lowerCaseQuery);
                    break;
            }
        }
        return isMatching;
    }

    /**
     * Display the 'no results' label if 'results' is false else show the results list.
     *
     * @param results whether or not there are any results to display
     */
    private void displayResultsState(boolean results) {
        // true shows the list and hides the no-results text; false does the reverse.
        if (results) {
            noResultsView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            noResultsView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * For a search with a given query and selected filters,
     * fetch (new) search results from the server.
     *
     * @param searchTerm      search term
     * @param selectedFiltersMap selected filters
     */
    public void performSearch(String searchTerm, final Map<String, List<String>> selectedFiltersMap) {
        // The results are applied later in FetchSearchResultsTask.onPostExecute through
        // loadDataSet.
        oldQuery = searchTerm;
        new FetchSearchResultsTask(context, searchTerm, selectedFiltersMap).execute((Void) null);
    }

    /**
     * Fetch data from dataSource. This occurs when the user enters something in the {@code SearchView}.
     */
    private class FetchSearchResultsTask extends MHCAsyncTask {
        /**
         * Query and filters are captured when the task is created; later UI changes do not affect
         * a running request.
         */
        String queryStr;
        Map<String, List<String>> selectedFiltersMap;

        /**
         * results, errors and totalCountForSearch are set by doInBackground and read by
         * onPostExecute.
         */
        JSONArray results;
        JSONArray errors;
        int totalCountForSearch = 0;

        /**
         * Instantiates a new FetchSearchResults task to make the API call and parse the response.
         *
         * @param ctx context
         * @param queryStr search query
         * @param selectedFiltersMap selected filters
         */
        public FetchSearchResultsTask(Context ctx, String queryStr, final Map<String, List<String>> selectedFiltersMap) {
            super(ctx, false);
            this.queryStr = queryStr;
            this.selectedFiltersMap = selectedFiltersMap;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                String urlPath = Utils.getUrlForApi("getJSONFromDataSource/");
                List<NameValuePair> urlParams = new ArrayList<>();
                urlParams.add(new NameValuePair("layoutElementID", layoutElementID));
                JSONObject searchObj = new JSONObject();
                // The query is sent under fieldKey. Example: fieldKey "name" and text "ab" sends
                // searchParameters {"name":"ab"}.
                searchObj.put(fieldKey, queryStr);
                urlParams.add(new NameValuePair("searchParameters", searchObj.toString()));

                // add the selected filters, if any.
                if (selectedFiltersMap != null) {
                    JSONObject selectedFiltersObj = new JSONObject();
                    for (String key : selectedFiltersMap.keySet()) {
                        // Filters with an empty list are left out. A boolean filter always sends
                        // ["true"], whatever value its list holds.
                        if (!selectedFiltersMap.get(key).isEmpty()) {
                            if (filtersDisplayTypeMap.get(key).equals("boolean")) {
                                selectedFiltersObj.put(key, new JSONArray("[\"true\"]"));
                            } else {
                                selectedFiltersObj.put(key, new JSONArray(selectedFiltersMap.get(key)));
                            }
                        }
                    }
                    // filterParameters is sent only when at least one filter has values.
                    if (selectedFiltersObj.length() > 0) {
                        urlParams.add(new NameValuePair("filterParameters", selectedFiltersObj.toString()));
                    }
                }
                String pageParams = getApplicablePageParameters();
                if (pageParams != null && !pageParams.isEmpty()) {
                    urlParams.add(new NameValuePair("pageParameters", pageParams));
                }

                JSONObject response = Utils.getAPIResult(urlPath, urlParams);
                String status = response.getString("status");
                // Any status other than success records the response as the error and fails the
                // task, and onPostExecute then shows it.
                if (status.equals("success")) {
                    if (response.has("data")) {
                        JSONObject data = response.getJSONObject("data");
                        if (data.has("errorMessages")) {
                            errors = data.getJSONArray("errorMessages");
                        }
                        if (data.has("result")) {
                            JSONObject result = data.getJSONObject("result");
                            if (result.has("resultItems")) {
                                results = result.getJSONArray("resultItems");
                            }
                            totalCountForSearch = Utils.parseJSONGetInt(result, "totalCount", 0);
                        }
                    }
                } else {
                    if (apiResponseHandler != null) {
                        apiResponseHandler.setError(response);
                    }
                    return false;
                }

            } catch (Exception e) {
                // Network and JSON failures alike are reported as an API exception.
                Log.e(TAG, "Exception", e);
                if (apiResponseHandler != null) {
                    apiResponseHandler.setAPIException();
                }
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (!result) {
                if (apiResponseHandler != null) {
                    apiResponseHandler.showError();
                }
            } else if (apiResponseHandler != null && (errors == null) && (results != null)) {
                // Cache the result.
                if (queryStr == null || queryStr.isEmpty()) {
                    cachedResultItems = results;
                    cachedTotalCount = totalCountForSearch;
                    clientHasAllData = (totalCountForSearch == results.length());
                } else {
                    cachedResultItems = null;
                    cachedTotalCount = 0;
                    clientHasAllData = false;
                }
                loadDataSet(results, totalCountForSearch);
            } else if (apiResponseHandler != null && errors != null && errors.length() > 0) {
                // Error messages that come with a successful status are shown.
                showErrorMessages(errors, "dataError");
            }
        }
    }

    /**
     * When a list item is selected, navigate to it or add it to the selection locally.
     */
    @Override
    public void onItemSelected(LayoutTemplateBaseElement item, int position) {
        // The adapter's item is treated as a LayoutTemplate1.
        LayoutTemplate1 template1 = (LayoutTemplate1) item;
        if (template1.displayType.equals("navigation")) {
            if (apiResponseHandler != null) {
                // Navigation items do nothing when their inAppLink is empty.
                if (template1.inAppLink != null && !template1.inAppLink.isEmpty()) {
                    apiResponseHandler.navigateLink(template1.inAppLink);
                }
            }
        } else {
            // Only selectable items toggle. The map is then synced to the flag either way, so a
            // non-selectable, unselected item is removed.
            if (template1.isSelectable) {
                template1.selected = !template1.selected;
            }
            if (template1.selected) {
                selectedItemsMap.put(template1.itemID, template1);
            } else {
                selectedItemsMap.remove(template1.itemID);
            }
            if (adapter != null) {
                // Refreshes only the tapped row, then updates the primary button's enabled state.
                adapter.notifyItemChanged(position);
            }
            setButtonState();
        }
    }

    @Override
    public void applyTheme() {
    }

    @Override
    public void onButtonClicked(String text) {
        // this is called from the button inside the template only when user wants to load more results.
        this.performSearch(searchView.getQuery().toString(), selectedFiltersMap);
    }

    private void setButtonState() {
        // The button does not exist before loadPageElementView; it is enabled only while at least
        // one ID is selected.
        if (button == null) return;
        if (!selectedItemsMap.isEmpty()) {
            button.enable();
        } else {
            button.disable();
        }
    }

    // get the selected list from selectedItemsMap
    private List<LayoutTemplateBaseElement> getSelectedList() {
        // A copy, so the dialog cannot change the map. Values can be null for IDs restored in
        // loadData whose items have not been parsed since.
        return new ArrayList<>(selectedItemsMap.values());
    }

    /**
     * Parse the {@code JSONArray} of selected filters and return it as a map where the
     * {@code filterType} is the key and a list of corresponding values are mapped as the value.
     *
     * @param filters {@code JSONArray} of selected filters
     * @return map of selected filters if there are any else return an empty {@code HashMap}
     */
    private HashMap<String, List<String>> getSelectedFilters(JSONArray filters) {
        // Every filter gets an entry, even with no initial values. A repeated filterType replaces
        // the earlier list.
        HashMap<String, List<String>> selectedFiltersMap = new HashMap<>();
        for (int i=0; i<filters.length(); i++) {
            try {
                JSONObject filterObject = filters.getJSONObject(i);
                String filterType = Utils.parseJSON(filterObject, "filterType", "");
                String displayType = Utils.parseJSON(filterObject, "displayType", "");
                String displayName = Utils.parseJSON(filterObject, "displayName", "");
                selectedFiltersMap.put(filterType, new ArrayList<>());
                JSONArray arr = null;
                if (filterObject.has("initiallySelectedValues")) {
                    arr = filterObject.getJSONArray("initiallySelectedValues");
                }
                if (arr != null) {
                    for (int j = 0; j < arr.length(); j++) {
                        // For a boolean filter, an initial "true" stores the filter's displayName
                        // rather than the value. Example: displayName "Open now" gives ["Open
                        // now"]; any other initial value adds nothing.
                        if (displayType.equals("boolean")) {
                            if (arr.getString(j).equals("true")) {
                                selectedFiltersMap.get(filterType).add(displayName);
                            }
                        } else {
                            selectedFiltersMap.get(filterType).add(arr.getString(j));
                        }
                    }
                }
            } catch (JSONException e) {
                // A parse error ends that filter's processing, but an entry already put for it
                // stays in the map.
                Log.e(TAG, "Could not load selected filters: " + e);
            }
        }
        return selectedFiltersMap;
    }

    @Override
    public void onButtonClicked(List<String> selectedList) {
        // Called by the review dialog's action button; submits the items still selected there.
        selectedItemsMap.keySet().retainAll(selectedList);
        submitUserInput();
    }

    @Override
    public void applyFilters(Map<String, List<String>> map) {
        // The cast requires the caller to pass a HashMap. The stored map is what onPause saves and
        // what later searches send.
        selectedFiltersMap = (HashMap<String, List<String>>)map;
        // Falls back to an empty query when the search view is not built yet, as when loadData
        // restores filters.
        String query = searchView == null || searchView.getQuery() == null ? "" : searchView.getQuery().toString();
        performSearch(query, map);
    }

    private class InvokeActionTask extends MHCAsyncTask {

        /**
         * Unless the server sets noRefetchWithoutInAppLink, a successful submit navigates even
         * with no link, which reloads the page.
         */
        boolean reloadPage = true;
        String inAppLink;
        JSONArray errors;

        public InvokeActionTask(Context ctx) {
            super(ctx,false);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                String urlPath = Utils.getUrlForApi("submitSelections/");
                List<NameValuePair> urlParams = new ArrayList<>();
                urlParams.add(new NameValuePair("layoutElementID", layoutElementID));
                String pageParams = getApplicablePageParameters();
                if (pageParams != null && !pageParams.isEmpty()) {
                    urlParams.add(new NameValuePair("pageParameters", pageParams));
                }
                // The selected item IDs are sent as a JSON array; the parameter is left out when
                // nothing is selected.
                if (selectedItemsMap != null && !selectedItemsMap.isEmpty()) {
                    JSONArray selections = new JSONArray();
                    for (String s : selectedItemsMap.keySet()) {
                        selections.put(s);
                    }
                    urlParams.add(new NameValuePair("selections", selections.toString()));
                }
                JSONObject response = Utils.getAPIResult(urlPath, urlParams);
                String status = response.getString("status");
                if (status.equals("success")) {
                    // extraData is handed over as unreported points and shown in onPostExecute by
                    // displayEarnedPoints.
                    if (response.has("extraData") && apiResponseHandler != null) {
                        JSONObject pointsObject = response.getJSONObject("extraData");
                        apiResponseHandler.setUnReportedPoints(pointsObject);
                    }
                    if (response.has("data")) {
                        JSONObject data = response.getJSONObject("data");
                        if (data.has("errorMessages")) {
                            errors = data.getJSONArray("errorMessages");
                        }
                        if (data.has("inAppLink")) {
                            inAppLink = data.getString("inAppLink");
                        }
                        if (data.has("noRefetchWithoutInAppLink")) {
                            reloadPage = !data.getBoolean("noRefetchWithoutInAppLink");
                        }
                    }
                } else {
                    if (apiResponseHandler != null) {
                        apiResponseHandler.setError(response);
                    }
                    return false;
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
                if (apiResponseHandler != null) {
                    apiResponseHandler.setAPIException();
                }
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // On failure the review dialog stays open and the stored error is shown.
            if (!result) {
                if (apiResponseHandler != null) {
                    apiResponseHandler.showError();
                }
                return;
            }
            // Dismissed after a successful response, even when errorMessages follow.
            if (reviewSelectionsDialog != null) {
                reviewSelectionsDialog.dismiss();
            }
            if (apiResponseHandler != null) {
                apiResponseHandler.displayEarnedPoints();
                // If we got errors in the response..
                if (errors != null && errors.length() > 0) {
                    List<String> errorList = new ArrayList<>();
                    for (int i = 0; i < errors.length(); i++) {
                        try {
                            errorList.add(errors.getString(i));
                        } catch (JSONException e) {
                            Log.e(TAG, "Could not process error: " + e);
                        }
                    }

                    String errorsLabel = LocalizedStrings.get(context, "errors_lbl");
                    // Uses the singular label when there is exactly one message and the plural
                    // label otherwise, followed by the messages one per line.
                    String s = String.format("%s \n %s", (errorList.size() == 1) ? LocalizedStrings.get(context, "error_lbl") : errorsLabel, String.join("\n", errorList));

                    try {
                        JSONObject errorResponse = new JSONObject();
                        errorResponse.put("errorCode", "dataError");
                        errorResponse.put("errorMessage", s);
                        apiResponseHandler.setError(errorResponse);
                        apiResponseHandler.showError();
                    } catch (Exception e) {
                        Log.e(TAG, "Could not display error: " + e);
                    }
                } else if (reloadPage || (inAppLink != null && !inAppLink.isEmpty())) {
                    // If the action does not call in app link, the page still needs to get refetched.
                    apiResponseHandler.navigateLink(inAppLink);
                }
            }
        }
    }

    /**
     * Entry point for both the direct action button and the review dialog's action button.
     */
    private void submitUserInput() {
        new InvokeActionTask(context).execute((Void) null);
    }

}
