package com.obberex.mhcsdk.widgets;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obberex.mhcsdk.R;
import com.obberex.mhcsdk.utils.Theme;
import com.obberex.mhcsdk.utils.ThemeManager;

import java.util.ArrayList;
import java.util.List;

public class ReviewSelectionsDialog extends DialogFragment implements LayoutTemplateListAdapter.OnItemSelectedListener 
{
    private static final String TAG = "ReviewSelectionsDialog";
    // A list of data models for each item in the review list
    private List<LayoutTemplateBaseElement> selectedList = new ArrayList<>();

    // A layout inflated view for this fragment. Saved so it can be used to access the views in the fragment layout.
    View rootView;
    // Control views used in the fragment layout
    TextView titleView;
    private RecyclerView recyclerView;
    String pageTitle;
    String buttonLabel = "";
    PageLayoutElementButton primaryButton;

    // A list of the model IDs for the selected items
    List<String> selectedItemIDs = new ArrayList<>();
    // Optional button click listeners
    ActionButtonClickListener actionButtonClickListener;

    
    private LayoutTemplateListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.review_selections_layout, container, false);
        ThemeManager.styleSearchViewContainer(rootView, Theme.SEARCH_FILTER_LIST);
        View backButton = rootView.findViewById(R.id.back_btn);
        // Both dialogs dismiss on back without calling their action listener.
        backButton.setOnClickListener(view -> dismiss());
        ThemeManager.styleModalToolBar(rootView.findViewById(R.id.titleBarView));
        titleView = rootView.findViewById(R.id.titleView);
        titleView.setText(pageTitle);
        recyclerView = rootView.findViewById(R.id.itemsRecyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        // The adapter wraps the current selectedList; a later setSelectionsData swaps the field
        // but not the adapter's list.
        adapter = new LayoutTemplateListAdapter(getActivity(),selectedList);
        adapter.setOnItemSelectedActionListener(this);
        recyclerView.setAdapter(adapter);
        // Set the button label and style
        primaryButton = rootView.findViewById(R.id.primaryButtonView);
        primaryButton.setText(buttonLabel);
        ThemeManager.makePageLayoutElementButton(primaryButton, Theme.PRIMARY_BUTTON);
        // The list may have been set before the view existed, so the button state is refreshed
        // once the button is found.
        setButtonState();
        primaryButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                if (actionButtonClickListener != null) {
                    // Passes the live ID list, not a copy, so the listener sees later toggles too.
                    actionButtonClickListener.onButtonClicked(selectedItemIDs);
                }
            }
        });
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null)
        {
            // Stretches the dialog window to the full screen; getDialog is null when shown as an
            // embedded fragment.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT);
        }

    }

    /**
     * Sets the state of the action button at the bottom of the dialog
     */
    private void setButtonState() {
        if ( primaryButton == null ) {
            return;
        }
        // The action button is usable only while at least one item ID is selected.
        if ( selectedItemIDs.size() > 0) {
            primaryButton.enable();
        } else {
            primaryButton.disable();
        }
    }

    /**
     * Updates the dialog with the list of selected items to show the user or sets the selected
     * items list if this function was called before creating a view.
     *  
     * @param pageTitle The title of the dialog
     * @param buttonLabel The action button label
     * @param selectedItems A list of models that will eventually be in the data source for this dialog
     *                      but not necessarily at this point in time.
     */
    public void setSelectionsData(String pageTitle, String buttonLabel, List<LayoutTemplateBaseElement> selectedItems) 
    {
        this.pageTitle = pageTitle;
        this.buttonLabel = buttonLabel;
        selectedList = selectedItems;
        // IDs are replaced with those of the new list.
        selectedItemIDs.clear();
        for (LayoutTemplateBaseElement element: selectedList) {
            selectedItemIDs.add(element.itemID);
        }
        setButtonState();
        if(adapter != null){
            adapter = new LayoutTemplateListAdapter(getActivity(),selectedList);
            adapter.setOnItemSelectedActionListener(this);
            recyclerView.setAdapter(adapter);
        }
    }

    //
    // When the user clicked one of the listed items
    //
    @Override
    public void onItemSelected(LayoutTemplateBaseElement searchItem, int position) 
    {
        // Only LayoutTemplate1 elements may be shown here; any other type throws
        // ClassCastException.
        LayoutTemplate1 selectedItem = (LayoutTemplate1) searchItem;
        if (selectedItem.isSelectable) {
            selectedItem.selected = !selectedItem.selected;
        }
        // Unselectable items keep their state, but their ID is still added or removed again on
        // each click.
        if ( selectedItem.selected ) {
            // Add the item ID to the selected item IDs.
            selectedItemIDs.add(selectedItem.itemID);
        } else {
            // Removes one occurrence only, so duplicates added earlier may remain.
            selectedItemIDs.remove(selectedItem.itemID);
        }

        if(adapter != null){
            adapter.notifyItemChanged(position);
        }
        setButtonState();
    }

    public void setActionButtonClickListener(ActionButtonClickListener actionButtonClickListener)
    {
        this.actionButtonClickListener = actionButtonClickListener;
    }

    // Implemented by the user of this class so they have callbacks for 
    // each button action available in the dialog.
    public interface ActionButtonClickListener
    {
        void onButtonClicked(List<String> selectedItemIDs);
    }   

}
