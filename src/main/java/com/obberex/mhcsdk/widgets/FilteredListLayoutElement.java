/*
 * Configures and renders a card that shows a list of child elements above a row grid of filter
 * tiles, either chips or segments. loadData reads theme sizes, builds one tile per JSON filter
 * entry, notes which tiles start selected, then lets the parent load the list elements and keeps a
 * full copy of them in origList. loadPageElementView lays the tiles out in TableRows, reducing the
 * column count until chips fit the screen, and gives each tile a click listener. A click toggles
 * that tile, adjusts the other tiles' selection, rebuilds the element list from origList and
 * reloads the parent view. applyTheme replays clicks on the initially selected tiles, so it only
 * filters once loadPageElementView has attached the listeners.
 */
package com.obberex.mhcsdk.widgets;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.fragment.app.FragmentActivity;

import com.obberex.mhcsdk.MhcUser;
import com.obberex.mhcsdk.R;
import com.obberex.mhcsdk.utils.Theme;
import com.obberex.mhcsdk.utils.ThemeManager;
import com.obberex.mhcsdk.utils.UIHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The configuration/management object for a Filtered List card. This configuration element is for a list view object
 * which can have filters configured on it, so that the filter values which are specified in the list objects are
 * used to subset the list on the user screen.
 **/

public class FilteredListLayoutElement extends CollectionLayoutElement {
    private static final String TAG = "FilteredListPLE";
    /**
     * Tiles in the order of the JSON "filters" array; the whole list is replaced when loadData
     * finds that key, and an entry that throws while being built is left out.
     */
    List<PageLayoutElementTile> filters = new ArrayList<>();
    String filterFieldName;
    /**
     * Stays null unless the JSON has "initiallySelectedFilters"; while it is null the no-filter
     * tile is the one marked for initial selection.
     */
    List<String> initiallySelectedFilters;
    /**
     * Added by filterData as the only element when no element matches the selected filters; stays
     * null if it is absent or fails to load.
     */
    PageLayoutElement noResultsElement;
    /**
     * Full set of list elements as loaded by the parent; filterData always rebuilds elements from
     * this copy, so filtering never loses elements.
     */
    List<PageLayoutElement> origList;
    /**
     * The tile whose value is null or empty; if several such tiles exist the last one built is
     * kept. It is reselected whenever every tile ends up deselected.
     */
    PageLayoutElementTile noFilterTile;

    /**
     * Starts at 3 or the "numberOfColumnsSmall" value, then loadPageElementView lowers it until
     * chips fit; the lowered value stays in the field.
     */
    int numberOfColumns = 3;
    String filterSelectionType = FILTER_SINGLE;
    String filterDisplayType = FILTER_DISPLAY_CHIP;

    /**
     * Filled from the theme's filtered-list block. segmentHeight is converted from dp to pixels
     * because it becomes a view height. The other values stay in theme units and are compared
     * against deviceWidth, which is converted to dp.
     */
    int segmentHeight = 0;
    int interChipHorizontalPadding = 0;
    int leftMargin = 0;
    int rightMargin = 0;
    int leftPadding = 0;
    int rightPadding = 0;
    int chipWidth = 0;
    int deviceWidth = 0;

    public static String FILTER_SINGLE = "single";
    public static String FILTER_MULTIPLE = "multiple";
    public static String FILTER_DISPLAY_CHIP = "chips";
    public static String FILTER_DISPLAY_SEG = "segments";

    /**
     * Tiles that applyTheme clicks; filled while the filters are parsed in loadData.
     */
    ArrayList<PageLayoutElementTile> initiallySelected = new ArrayList<>();

    /**
     * Constructor. Parent view holder objects can be passed in to access the outside world.
     *
     * @param fragmentContext - an activity object to enable this element to interact with the device UX
     */
    public FilteredListLayoutElement(FragmentActivity fragmentContext) {
        super(fragmentContext);
    }

    /**
     * Build a Filtered List configuration object based on the contract. This object implements the
     * collection interfaces in support of the card list view. Uses helper method to build up the
     * filter page element objects (chips or segements) then uses the parent elements to populate the
     * list of filterable objects.
     *
     * @param data - a JSON object which holds the service loadData for the Collection Layout filter list
     * @return - a boolean indicator that the spec was able to be resolved
     * @throws JSONException - if the loadData is not valid
     */
    @Override
    public boolean loadData(JSONObject data) throws JSONException {
        // Theme values are read first because the chip width and margins feed the fit check in
        // loadPageElementView; if the theme lacks a margin or padding key, that value counts as 0.
        getConfigValuesFromTheme();

        if (data.has("filterValue")) {
            filterFieldName = data.getString("filterValue");
        }

        if (data.has("filterSelectionType")) {
            filterSelectionType = data.getString("filterSelectionType");
        }

        if (data.has("filterDisplayTypeSmall")) {
            filterDisplayType = data.getString("filterDisplayTypeSmall");
        }

        // Each entry is read on its own, so one unreadable entry is logged and skipped without
        // dropping the rest.
        if (data.has("initiallySelectedFilters")) {
            initiallySelectedFilters = new ArrayList<>();
            JSONArray sfJArr = data.getJSONArray("initiallySelectedFilters");
            for (int ix = 0; ix < sfJArr.length(); ix++) {
                try {
                    initiallySelectedFilters.add(sfJArr.getString(ix));
                } catch (Exception exc) {
                    Log.e(TAG, "Exception setting up initial filters list: " + exc.toString());
                }
            }
        }

        // A value that getInt cannot read as a number leaves the previous column count in place.
        if (data.has("numberOfColumnsSmall")) {
            try {
                numberOfColumns = data.getInt("numberOfColumnsSmall");
            } catch (Exception exc) {
                // no action required - ignore string value type
            }
        }

        // Image sizes are read only in chip mode and default to 0; they are applied only to tiles
        // that also give the matching image URL.
        int chipWidthSelected = (filterDisplayType.equals(FILTER_DISPLAY_CHIP) && data.has("selectedChipImageWidthSmall")) ? data.getInt("selectedChipImageWidthSmall") : 0;
        int chipHeightSelected = (filterDisplayType.equals(FILTER_DISPLAY_CHIP) && data.has("selectedChipImageHeightSmall")) ? data.getInt("selectedChipImageHeightSmall") : 0;
        int chipWidthDeselected = (filterDisplayType.equals(FILTER_DISPLAY_CHIP) && data.has("deselectedChipImageWidthSmall")) ? data.getInt("deselectedChipImageWidthSmall") : 0;
        int chipHeightDeselected = (filterDisplayType.equals(FILTER_DISPLAY_CHIP) && data.has("deselectedChipImageHeightSmall")) ? data.getInt("deselectedChipImageHeightSmall") : 0;

        if (data.has("noResultsElement")) {
            noResultsElement = _loadPageLayoutElement(data.getJSONObject("noResultsElement"));
        }

        // tabCount feeds the "tab n of m" accessibility text of segment tiles.
        if (data.has("filters")) {
            filters = new ArrayList<>();
            JSONArray jData = data.getJSONArray("filters");
            int tabCount = jData.length();
            for (int ix = 0; ix < jData.length(); ix++) {
                try {
                    JSONObject element = jData.getJSONObject(ix);
                    PageLayoutElementTile workingFilter = null;
                    boolean isChip = false;

                    // Any display type other than "chips" produces segment tiles.
                    if (filterDisplayType.equals(FILTER_DISPLAY_CHIP)) {
                        workingFilter = new ChipPageLayoutElementTile(context);
                        isChip = true;

                        workingFilter.setTileType(PageLayoutElementTile.CHIP_TYPE);

                        ((ChipPageLayoutElementTile) workingFilter).setChipWidth(chipWidth);
                    } else {
                        workingFilter = new SegmentPageLayoutElementTile(context);
                        workingFilter.setTileType(PageLayoutElementTile.SEGMENT_TYPE);

                        // Segments get first and last flags for their end styling; with a single
                        // entry only the first flag is set because of the else-if. With three
                        // entries, index 0 is first and index 2 is last.
                        if (ix == 0) {
                            ((SegmentPageLayoutElementTile) workingFilter).setFirst(true);
                        } else if (ix == (jData.length() - 1)) {
                            ((SegmentPageLayoutElementTile) workingFilter).setLast(true);
                        }
                    }

                    if (element.has("text")) {
                        workingFilter.setCenterText(element.getString("text"));
                    }

                    if (element.has("value")) {
                        workingFilter.setInternalValue(element.getString("value"));
                    }

                    if (workingFilter.tileType.equals(PageLayoutElementTile.CHIP_TYPE)) {
                        // Unlike the has() check above, getString throws when "text" is missing,
                        // so such an entry reaches the catch below and is not added.
                        workingFilter.setAccessibilityText(element.getString("text") + " button");
                    } else {
                        workingFilter.setAccessibilityText(element.getString("text") + " tab " + (ix + 1) + " of " + tabCount);
                    }

                    if (isNoFilterTile(workingFilter)) {
                        noFilterTile = workingFilter;
                    }

                    if (element.has("selectedImageURL")) {
                        if (isChip) {
                            ((ChipPageLayoutElementTile) workingFilter).setSelectedImageURL(element.getString("selectedImageURL"));
                            ((ChipPageLayoutElementTile) workingFilter).setSelectedImageWidth(chipWidthSelected);
                            ((ChipPageLayoutElementTile) workingFilter).setSelectedImageHeight(chipHeightSelected);
                        } else {
                            ((SegmentPageLayoutElementTile) workingFilter).setSelectedImageURL(element.getString("selectedImageURL"));
                        }
                    }

                    if (element.has("deselectedImageURL")) {
                        if (isChip) {
                            ((ChipPageLayoutElementTile) workingFilter).setDeselectedImageURL(element.getString("deselectedImageURL"));
                            ((ChipPageLayoutElementTile) workingFilter).setDeselectedImageWidth(chipWidthDeselected);
                            ((ChipPageLayoutElementTile) workingFilter).setDeselectedImageHeight(chipHeightDeselected);
                        } else {
                            ((SegmentPageLayoutElementTile) workingFilter).setDeselectedImageURL(element.getString("deselectedImageURL"));
                        }
                    }

                    // With an explicit list, a tile starts selected when its value is in that
                    // list; without one, only the no-filter tile starts selected.
                    if (initiallySelectedFilters != null) {
                        if (initiallySelectedFilters.contains(workingFilter.getInternalValue())) {
                            initiallySelected.add(workingFilter);
                        }
                    } else {
                        if (isNoFilterTile(workingFilter)) {
                            initiallySelected.add(workingFilter);
                        }
                    }

                    workingFilter.setVisibility(View.VISIBLE);
                    filters.add(workingFilter);
                } catch (Exception exc) {
                    Log.e(TAG, "Exception setting up filters: " + exc.toString());
                }
            }
        }

        // The parent fills elements here, so the origList snapshot has to be taken after this
        // call.
        boolean retValue = super.loadData(data);
        origList = new ArrayList<>();
        origList.addAll(elements);

        return retValue;
    }

    /**
     * Builds, loads and wires a child element with this element's handlers and page parameters;
     * returns null if the input is null, creation fails or loadData reports failure.
     */
    private PageLayoutElement _loadPageLayoutElement(JSONObject data) throws JSONException {
        if (data == null) {
            return null;
        }

        PageLayoutElement ple = PageLayoutElement.create(context, data, getParentPage());
        if (ple == null) {
            return null;
        }

        boolean success = ple.loadData(data);
        if (!success) {
            return null;
        }

        ple.setApiResponseHandler(apiResponseHandler);
        ple.setNavigationHandler(navigationHandler);
        ple.setPageParameters(pageParameters);
        ple.setLayoutHandler(layoutHandler);

        return ple;
    }

    @Override
    public void applyTheme() {
        // The shadow container and filter group styling are applied only when no search element is
        // present.
        if (searchLayoutElement == null) {
            ThemeManager.styleShadowContainer(pageLayoutElementView, Theme.FILTERED_LIST_BLOCK);
            ThemeManager.styleFiltersGroup(pageLayoutElementView, filterDisplayType);
        }

        if (elements != null) {
            for (PageLayoutElement ple : elements) {
                ple.applyTheme();
            }
        }

        // Initially selected tiles go through their click listener, which selects them, filters
        // the list and reloads the view; every other tile is explicitly deselected.
        for (PageLayoutElementTile filter : filters) {
            if (initiallySelected.contains(filter)) {
                filter.callOnClick();
            } else {
                filter.setSelected(false);
            }
        }
    }

    @Override
    public View getPageElementView(final FragmentActivity fragmentActivity, final int outerCardWidth) {
        LayoutInflater inflater = LayoutInflater.from(fragmentActivity);

        // The layout is inflated without a parent, and loadPageElementView then fills this new
        // view.
        pageLayoutElementView = inflater.inflate(R.layout.lib_ple_filtered_collection_layout, null);
        pageLayoutElementView.setTag("");

        loadPageElementView(fragmentActivity, outerCardWidth, pageLayoutElementView);

        pageLayoutElementView.setVisibility(View.VISIBLE);

        return pageLayoutElementView;
    }

    /**
     * Refilters elements and redraws the list through the parent only, so this class's tile grid
     * and click listeners are not rebuilt on a click.
     */
    private void reloadView(final FragmentActivity fragmentActivity, final int outerCardWidth, final View view){
        filterData();
        super.loadPageElementView(fragmentActivity, outerCardWidth, view);
    }

    @Override
    public View loadPageElementView(final FragmentActivity fragmentActivity, final int outerCardWidth, final View myView) {
        // Filtering up front happens only with an explicit initial list, and it uses whatever
        // tiles are selected at that moment; otherwise the full list is shown.
        if (initiallySelectedFilters != null) {
            filterData();
        }

        super.loadPageElementView(fragmentActivity, outerCardWidth, myView);

        // Segments always fit, so only chip layouts shrink. Example with deviceWidth 360, padding
        // 8, left and right margin 16 each, zero paddings and chipWidth 100: 4 columns give
        // (360-24-32)/4 = 76, which does not fit; 3 columns give (360-16-32)/3 = 104, which fits,
        // so the loop stops at 3.
        while (!doAllChipsFit(numberOfColumns)) {
            numberOfColumns--;
        }
        // Cells get width 0 and this weight, so each of the numberOfColumns cells takes an equal
        // share of the row.
        float cellWeight = 1.0f/((float)numberOfColumns);

        TableRow.LayoutParams cellLayoutParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, cellWeight);
        ViewGroup.LayoutParams rowDivLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        TableRow.LayoutParams divLayoutParams = new TableRow.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT);
        ViewGroup.LayoutParams fillLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2);

        TableLayout itemsTable = myView.findViewById(R.id.itemsTableView);
        if (filters.size() > 0) {
            // The accessibility label is chosen from the first tile's type; every tile shares that
            // type because the display type decides it.
            if (filters.get(0).getTileType().equals(PageLayoutElementTile.CHIP_TYPE))
                itemsTable.setContentDescription("Filter List");
            else
                itemsTable.setContentDescription("Tab List "+ filters.size() + "items");
        }
        TableRow.LayoutParams rowLayoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        TableRow dataTableRow = new TableRow(context);
        dataTableRow.setLayoutParams(rowLayoutParams);
        itemsTable.addView(dataTableRow);
        int cc = 0;
        // Tiles fill rows left to right. After each tile, either a 1px vertical divider is added,
        // or the row is full, in which case a 1px full-width divider goes in and a new row starts.
        // A new row follows every full row, including the last one. Example with 5 tiles and 3
        // columns: row 1 holds tile, div, tile, div, tile; row 2 holds tile, div, tile, div.
        for (int ix = 0; ix < filters.size(); ix++) {
            try {
                PageLayoutElementTile element = filters.get(ix);

                // Configure the on click logic and filtering for each filter tile
                element.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PageLayoutElementTile renderTile = (PageLayoutElementTile)view;

                        // Clicking the selected no-filter tile does nothing, so it cannot be
                        // turned off directly.
                        if(isNoFilterTile(renderTile) && renderTile.isSelected()){ return; }

                        // In single mode a selected tile ignores clicks, which keeps exactly that
                        // one selected; in multiple mode the click falls through and deselects it.
                        if (filterSelectionType.equals(FILTER_SINGLE) && renderTile.isSelected()) {
                            return;
                        }

                        // The clicked tile's new state must be set before setFiltersStates reads
                        // it, and both must happen before reloadView reads the selection.
                        renderTile.toggleState();

                        setFiltersStates(renderTile);

                        reloadView(fragmentActivity, outerCardWidth, myView);
                    }
                });

                ThemeManager.styleFilter(element);
                element.setLayoutParams(cellLayoutParams);
                dataTableRow.addView(element);
                cc++;

                if (cc == numberOfColumns) {
                    cc = 0;

                    View div1 = new View(context);
                    div1.setLayoutParams(rowDivLayoutParams);
                    div1.setTag("vDiv");
                    itemsTable.addView(div1);

                    if (filters.size() > ix) {
                        dataTableRow = new TableRow(context);
                        dataTableRow.setLayoutParams(rowLayoutParams);
                        itemsTable.addView(dataTableRow);
                    }
                } else {
                    View divider = new View(context);
                    divider.setTag("hDiv");
                    divider.setLayoutParams(divLayoutParams);
                    dataTableRow.addView(divider);
                }
            } catch (Exception exc) {
                exc.printStackTrace();
                Log.e(TAG, "Exception rendering filters: " + exc.toString());
            }
        }

        // The last partial row is padded with empty weighted cells and dividers so its tiles keep
        // the same widths as tiles in full rows. With 5 tiles and 3 columns, cc is 2 and one blank
        // cell is added.
        if (cc != 0) {
            if (cc < numberOfColumns) {
                for (; cc < numberOfColumns; cc++) {
                    View cell = new View(context);
                    TableRow.LayoutParams cParms = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, cellWeight);
                    cell.setLayoutParams(cParms);
                    dataTableRow.addView(cell);

                    View divider = new View(context);
                    divider.setTag("hDiv");
                    divider.setLayoutParams(divLayoutParams);
                    dataTableRow.addView(divider);
                }
            }
        }

        // Chip tiles are styled and measured, then all are set to the tallest measured height so
        // the rows line up; segment tiles get the theme's fixed height and are styled afterwards.
        if (filterDisplayType.equals(FILTER_DISPLAY_CHIP)) {
            int maxFilterHeight = 0;
            for (PageLayoutElementTile filter : filters) {
                ThemeManager.styleFilter(filter);

                int currentFilterHeight = ((ChipPageLayoutElementTile) filter).getFilterHeight();
                if (maxFilterHeight < currentFilterHeight) {
                    maxFilterHeight = currentFilterHeight;
                }
            }

            for (PageLayoutElementTile filter : filters) {
                ((ChipPageLayoutElementTile) filter).setHeight(maxFilterHeight);
            }
        } else {
            for (PageLayoutElementTile filter : filters) {
                ((SegmentPageLayoutElementTile) filter).setHeight(segmentHeight);
                ThemeManager.styleFilter(filter);
            }
        }
        itemsTable.setVisibility(View.VISIBLE);
        myView.clearFocus();

        return pageLayoutElementView;
    }

    /**
     * Reads the filtered-list theme block. Any exception, such as a missing block, is logged, and
     * every field not yet set keeps its earlier value.
     */
    private void getConfigValuesFromTheme() {
        Theme theme = MhcUser.getInstance().theme;
        try {
            JSONObject chipTheme = theme.getRawElement(Theme.FILTERED_LIST_BLOCK);
            if (chipTheme.has(Theme.SEG_HEIGHT)) {
                segmentHeight = (int) UIHelper.convertDpToPixel(chipTheme.getInt(Theme.SEG_HEIGHT), context);
            }
            if (chipTheme.has(Theme.INTER_CHIP_HORIZONTAL_PADDING)) {
                interChipHorizontalPadding = chipTheme.getInt(Theme.INTER_CHIP_HORIZONTAL_PADDING);
            }
            leftMargin = chipTheme.optInt(Theme.LEFT_MARGIN, 0);
            rightMargin = chipTheme.optInt(Theme.RIGHT_MARGIN, 0);
            leftPadding = chipTheme.optInt(Theme.LEFT_PADDING, 0);
            rightPadding = chipTheme.optInt(Theme.RIGHT_PADDING, 0);
            if (chipTheme.has(Theme.CHIP_WIDTH)) {
                chipWidth = chipTheme.getInt(Theme.CHIP_WIDTH);
            }
            // Device width is converted to dp so it can be compared with the theme's chip width,
            // margins and paddings in doAllChipsFit.
            deviceWidth = (int) UIHelper.convertPixelsToDp(UIHelper.getDeviceWidth(context), context);
        } catch (Exception exc) {
            Log.e(TAG, exc.toString());
        }
    }

    /**
     * The available width is the device width minus the gaps between numberOfTiles tiles and the
     * side margins and paddings. The truncated width per tile must be strictly greater than
     * chipWidth. Zero tiles and segment layouts count as fitting.
     */
    private boolean doAllChipsFit(int numberOfTiles) {
        if ( filterDisplayType.equals(FILTER_DISPLAY_SEG) ){
            return true;
        }

        if (numberOfTiles == 0) {
            return true;
        }

        float tilesWidthSpace = (deviceWidth - ((numberOfTiles - 1) * interChipHorizontalPadding) - leftMargin - leftPadding - rightMargin - rightPadding);

        int tileWidth = (int) (tilesWidthSpace / numberOfTiles);

        return tileWidth > chipWidth;
    }

    /**
     * Called after the clicked tile has been toggled. Tiles with the same center label as the
     * clicked tile, including itself, are left unchanged.
     */
    private void setFiltersStates(PageLayoutElementTile renderTile) {
        if (renderTile.isSelected()) {
            for (PageLayoutElementTile filter : filters) {
                if (filter.getCenterLabel().equals(renderTile.getCenterLabel())) {
                    continue;
                }

                //If the selected filter was the "No" filter, make sure to turn off all other filters.
                if( isNoFilterTile(renderTile) ){
                    filter.setSelected(false);
                    continue;
                }

                //Otherwise, turn off the "No" filter, and in single selection mode all other filters too.
                if ( isNoFilterTile(filter) || filterSelectionType.equals(FILTER_SINGLE)) {
                    filter.setSelected(false);
                }
            }
        } else {
            // Deselecting the last selected tile falls back to the no-filter tile, if one exists.
            if (getSelectedFilters().size() == 0) {
                //If no filters are applied, make sure that the "No" filter is selected.
                if (noFilterTile != null){
                    noFilterTile.setSelected(true);
                }
            }
        }
    }

    private boolean isNoFilterTile(PageLayoutElementTile ple) {
        return ple.getInternalValue() == null || ple.getInternalValue().isEmpty();
    }

    /**
     * Returns the values of the selected tiles in tile order; a selected no-filter tile adds its
     * null or empty value.
     */
    private ArrayList<String> getSelectedFilters() {
        ArrayList<String> selectedFilters = new ArrayList<>();

        for (PageLayoutElementTile filter : filters) {
            if (filter.isSelected()) {
                selectedFilters.add(filter.getInternalValue());
            }
        }

        return selectedFilters;
    }

    /**
     * Rebuilds elements from origList using the current tile selection. An element is kept if its
     * filter values contain any selected value. When a null or empty value is selected, every
     * element whose filter values are non-null is kept.
     */
    private void filterData() {
        elements.clear();

        ArrayList<String> selectedFilters = getSelectedFilters();

        //If no filters are selected, then let's add back all of the original elements.
        if ( selectedFilters.size() == 0 ){
            elements.addAll( origList );
            return;
        }

        //We have filters, so let's check each ple to see if its getFilterValues() match
        //up with the selected filter values.
        for (PageLayoutElement ple : origList) {
            // Elements without filter values are dropped whenever any filter is selected, even the
            // no-filter tile.
            if ( ple.getFilterValues() == null ){ continue; }

            for (String selectedFilter : selectedFilters) {
                // The contains check stops an element from being added twice when it matches
                // several selected values; with "a" and "b" selected, an element tagged "b" is
                // added once.
                if ( elements.contains(ple) ){ continue; }

                //Make sure that an empty, or No filter doesn't remove the elements
                if ( selectedFilter == null || selectedFilter.isEmpty() ) {
                    elements.add(ple);
                    continue;
                }

                //Otherwise keep the element only if it carries the selected filter value.
                if (ple.getFilterValues().contains(selectedFilter)) {
                    elements.add(ple);
                }
            }
        }

        if ( elements.size() == 0 && noResultsElement != null ) {
            elements.add( noResultsElement );
        }
    }
}
