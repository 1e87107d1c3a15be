package com.obberex.mhcsdk.widgets;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obberex.mhcsdk.MhcUser;
import com.obberex.mhcsdk.R;
import com.obberex.mhcsdk.utils.LocalizedStrings;
import com.obberex.mhcsdk.utils.Theme;
import com.obberex.mhcsdk.utils.ThemeManager;
import com.obberex.mhcsdk.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectFiltersDialog extends DialogFragment implements LayoutTemplateListAdapter.OnItemSelectedListener {
    private static final String TAG = "SelectFiltersDialog";
    // datasource for the view list
    private List<LayoutTemplateBaseElement> selectedList = new ArrayList<>();
    // A layout inflated view for this fragment. Saved so it can be used to access the views in the fragment layout.
    View rootView;
    // Control views used in the fragment layout
    TextView titleView;
    private RecyclerView recyclerView;
    String pageTitle;
    PageLayoutElementButton primaryButton;

    private LayoutTemplateListAdapter adapter;

    Map<String, List<LayoutTemplate2>> filtersMap = new HashMap<>(); // map of filter type to list of data objects
    Map<String, List<String>> filterSelectionsMap = new HashMap<>(); // map of filter type to list of selection values

    JSONArray filtersJSON; // JSON array of the filters

    OnApplyFiltersButtonClickListener onApplyFiltersButtonClickListener;
    @Override
    public int getTheme() {
        // Dialog style applied by DialogFragment when it builds the dialog.
        return R.style.FullScreenDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.review_selections_layout, container, false);
        ThemeManager.styleSearchViewContainer(rootView, Theme.SEARCH_FILTER_LIST);
        ThemeManager.setBackgroundColor(rootView, Theme.SEARCH_FILTER_LIST, Theme.FILTER_LIST, Theme.BGCOLOR);
        View backButton = rootView.findViewById(R.id.back_btn);
        backButton.setOnClickListener(view -> dismiss());
        ThemeManager.styleModalToolBar(rootView.findViewById(R.id.titleBarView));
        titleView = rootView.findViewById(R.id.titleView);
        titleView.setText(LocalizedStrings.get(getActivity(), "filter"));
        // Populate the filter list
        if (filtersJSON != null) {
            // The list is rebuilt on every view creation from the stored JSON and current
            // selections.
            selectedList = getFilterListElements(filtersJSON);
        }
        recyclerView = rootView.findViewById(R.id.itemsRecyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new LayoutTemplateListAdapter(getActivity(), selectedList);
        adapter.setOnItemSelectedActionListener(this);
        recyclerView.setAdapter(adapter);

        ArrayList<String> filterListAttribArr = new ArrayList<>(Arrays.asList(Theme.SEARCH_FILTER_LIST, Theme.FILTER_LIST, Theme.HORIZONTAL_DIVIDER));
        HashMap<String, Integer> filterListDividerStyle = MhcUser.getInstance().theme.getElement(filterListAttribArr);
        // -1 means no theme color; the theme value is used only if present.
        int dividerColor = -1;
        if (filterListDividerStyle.containsKey(Theme.COLOR)) {
            dividerColor = filterListDividerStyle.get(Theme.COLOR);
        }
        if (dividerColor == -1) {
            dividerColor = Color.parseColor("#F6F6F6");
        }
        recyclerView.addItemDecoration(new CustomDividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL, dividerColor));
        // Set the button label and style
        primaryButton = rootView.findViewById(R.id.primaryButtonView);
        primaryButton.setText(LocalizedStrings.get(getActivity(), "apply"));
        ThemeManager.makePageLayoutElementButton(primaryButton, Theme.PRIMARY_BUTTON);
        setButtonState();
        primaryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (onApplyFiltersButtonClickListener != null) 
                {
                    // Hands over the same map given to setSelectionsData, now changed in place by
                    // the user's choices.
                    onApplyFiltersButtonClickListener.applyFilters(filterSelectionsMap);
                }
                // Dismiss the dialog
                dismiss();
            }
        });
        return rootView;
    }

    /**
     * Creates a list of layout template elements from the JSON array
     * @param filters JSON array of the filter definitions
     * @return header and value elements for every filter
     */
    private ArrayList<LayoutTemplateBaseElement> getFilterListElements(JSONArray filters) {
        ArrayList<LayoutTemplateBaseElement> filterListElements = new ArrayList<>();
        // Each filter adds a header row, then one row per value unless it is boolean. A bad filter
        // is logged and skipped, leaving rows added before the failure in place.
        for (int i = 0; i < filters.length(); i++) {
            try {
                JSONObject filter = filters.getJSONObject(i);
                JSONObject itemData = new JSONObject();
                String filterType = Utils.parseJSON(filter,"filterType", "");
                String displayType = Utils.parseJSON(filter,"displayType", "");
                String displayName = Utils.parseJSON(filter,"displayName", "");
                // Resets the value rows of this filter type, so a rebuild does not keep stale
                // items.
                filtersMap.put(filterType, new ArrayList<LayoutTemplate2>());

                itemData.put("layoutElementType", LayoutTemplateBaseElement.TemplateType.Template2.type);
                itemData.put("name", displayName);
                itemData.put("isHeader", "true");
                itemData.put("filterType", filterType);
                itemData.put("displayType", displayType);
                itemData.put("trailingSelectedImageURL", Utils.parseJSON(filter,"trailingSelectedImageURL", ""));
                itemData.put("trailingDeselectedImageURL", Utils.parseJSON(filter,"trailingDeselectedImageURL", ""));
                // A boolean filter is toggled on the header itself; other headers only label their
                // values.
                if (displayType.equals("boolean")) {
                    itemData.put("isSelectable", "true");
                } else {
                    itemData.put("isSelectable", "false");
                }
                LayoutTemplate2 headerItem = new LayoutTemplate2();
                headerItem.loadData(itemData);
                // filterSelectionsMap needs an entry for every filterType in the JSON, or this
                // throws NullPointerException.
                if (displayType.equals("boolean") && filterSelectionsMap.get(filterType).contains(displayName)) {
                    headerItem.selected = true;
                } else {
                    headerItem.selected = false;
                }
                filterListElements.add(headerItem);

                JSONArray values = null;

                if (filter.has("values")) {
                    values = filter.getJSONArray("values");
                }
                // Boolean filters have no value rows
                if (displayType.equals("boolean")) {
                    values = null;
                }

                if (values != null) {
                    for (int j = 0; j < values.length(); j++) {
                        JSONObject value = new JSONObject();
                        value.put("layoutElementType", LayoutTemplateBaseElement.TemplateType.Template2.type);
                        value.put("name", values.getString(j));
                        itemData.put("isHeader", "false");
                        value.put("filterType", filterType);
                        value.put("displayType", displayType);
                        value.put("trailingSelectedImageURL", Utils.parseJSON(filter,"trailingSelectedImageURL", ""));
                        value.put("trailingDeselectedImageURL", Utils.parseJSON(filter,"trailingDeselectedImageURL", ""));
                        itemData.put("isSelectable", "true");
                        LayoutTemplate2 valueItem = new LayoutTemplate2();
                        valueItem.loadData(value);
                        filtersMap.get(filterType).add(valueItem);
                        filterListElements.add(valueItem);
                    }
                    // Select items that were already selected
                    List<String> selectedValuesCopy = new ArrayList<>(filterSelectionsMap.get(filterType));
                    // _selectItem toggles, so each stored value is removed and then re-added as it
                    // turns the matching row on.
                    for (String value: selectedValuesCopy) {
                        for (LayoutTemplate2 item: filtersMap.get(filterType)) {
                            if (item.name.equals(value)) {
                                _selectItem(item);
                            }
                        }

                    }
                }

            } catch (JSONException e) {
                Log.e(TAG, "Could not load a search result item: " + e);
            }
        }
        return filterListElements;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }

    }

    /**
     * Updates the dialog with the list of selected items to show the user or sets the selected
     * items list if this function was called before creating a view.
     *
     * @param pageTitle The title of the dialog
     * @param filtersJSONArray The data source for the filters
     * @param selectedFilters The selected filters
     */
    public void setSelectionsData(String pageTitle, JSONArray filtersJSONArray, Map<String, List<String>> selectedFilters) {
        this.pageTitle = pageTitle;
        this.filtersJSON = filtersJSONArray;
        this.filterSelectionsMap = selectedFilters;
    }

    //
    // When the user clicked one of the filter items
    //
    @Override
    public void onItemSelected(LayoutTemplateBaseElement selectedItem, int position) {
        // Only LayoutTemplate2 rows are built here, so the cast holds.
        LayoutTemplate2 element = (LayoutTemplate2) selectedItem;
        _selectItem(element);
        // A single-select change can clear other rows, so the whole list is redrawn instead of one
        // row.
        if (element.displayType.equals("singleSelectList")) {

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            if (adapter != null) {
                adapter.notifyItemChanged(position);
            }
        }
        setButtonState();
    }

    /**
     * Keeps each row's selected flag and filterSelectionsMap in step; the map must hold a list for
     * the row's filterType.
     */
    private void _selectItem(LayoutTemplate2 element) {
        if (element.isSelectable) {
            element.selected = !element.selected;
        }
        // The contains checks keep each value at most once in the selections list.
        if ( element.selected && !filterSelectionsMap.get(element.filterType).contains(element.name) ) {
            // Add the value to the selections of its filter type
            filterSelectionsMap.get(element.filterType).add(element.name);
        } else if (!element.selected && filterSelectionsMap.get(element.filterType).contains(element.name) ) {
            filterSelectionsMap.get(element.filterType).remove(element.name);
        }
        // For single-select filters every other value of the same type is cleared, both in the
        // rows and in the map.
        if (element.displayType.equals("singleSelectList")) {
            // Deselect all other selected values if only one item can be selected
            for(LayoutTemplate2 value: filtersMap.get(element.filterType)) {
                if (!value.name.equals(element.name)) {
                    value.selected = false;
                    if (filterSelectionsMap.get(value.filterType).contains(value.name)) {
                        filterSelectionsMap.get(value.filterType).remove(value.name);
                    }
                }
            }
        }
    }

    /**
     * Sets the state of the action button at the bottom of the dialog
     */
    private void setButtonState() {
        if ( primaryButton == null ) {
            return;
        }
        // Applying is always allowed, even with nothing selected, to clear all filters.
        primaryButton.enable();
    }

    public void setOnApplyFiltersButtonClickListener(OnApplyFiltersButtonClickListener onApplyFiltersButtonClickListener)
    {
        this.onApplyFiltersButtonClickListener = onApplyFiltersButtonClickListener;
    }

    // Implemented by the user of this class so they have callbacks for
    // each button action available in the dialog.
    public interface OnApplyFiltersButtonClickListener
    {
        void applyFilters(Map<String, List<String>> selectedFilters);
    }
}
