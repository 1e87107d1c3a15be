/*
 * Builds the tablet menu list from the user's menu items, stores the adapter and list in
 * MhcAppUser, and opens a tapped row's in-app link in two-pane mode.
 */
package com.obberex.mhc;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.obberex.mhc.adapters.MenuAdapter;
import com.obberex.mhc.data.MhcAppUser;
import com.obberex.mhc.data.UserMenuItem;
import com.obberex.mhc.helpers.MhcUIHelper;

/**
 * The tablet's menu list; a tapped row opens its screen in the detail pane.
 */
public class MenuItemListFragment extends ListFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MhcAppUser appUser = MhcAppUser.getInstance();
        MenuAdapter menuAdapter = new MenuAdapter(getActivity(), appUser.getMenuItemList());
        // Stored in the MhcAppUser singleton so other code can reach and refresh this list.
        appUser.setMenuAdapter(menuAdapter);
        appUser.setMenuListView(getListView());
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        setListAdapter(menuAdapter);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // A null item means the row opens nothing: the tap is ignored and the stored selection
        // does not change.
        UserMenuItem item = MhcUIHelper.getOpenableMenuItem(position);
        if (item == null) {
            return;
        }
        MhcAppUser.getInstance().setSelectedMenuPosition(position);
        MhcUIHelper.openMenuLink(getActivity(), item.getInAppLink(), true);
        // Redraws the rows after the new position is stored, so the highlight moves to the tapped
        // row.
        MhcAppUser.getInstance().getMenuAdapter().notifyDataSetChanged();
    }
}
