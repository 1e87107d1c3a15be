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
        appUser.setMenuAdapter(menuAdapter);
        appUser.setMenuListView(getListView());
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        setListAdapter(menuAdapter);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        MhcAppUser appUser = MhcAppUser.getInstance();
        UserMenuItem item = appUser.getUserMenuItem(position);
        if (item == null || position == 0 || position == appUser.getMenuItemList().size() - 1
                || (item.getIsSectionName() && !item.isClickableSectionName())) {
            return;
        }
        appUser.setSelectedMenuPosition(position);
        Bundle options = new Bundle();
        options.putBoolean("push_on_backstack", false);
        options.putBoolean("from_menu", true);
        MhcUIHelper.navigateLink(getActivity(), item.getInAppLink(), true, true, options);
        appUser.getMenuAdapter().notifyDataSetChanged();
    }
}
