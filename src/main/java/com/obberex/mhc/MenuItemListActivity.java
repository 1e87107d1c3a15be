/*
 * Tablet host: locks landscape, marks the user session as two-pane and, on first creation only,
 * opens the landing page and then any "nav_link" from the intent.
 */
package com.obberex.mhc;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.obberex.mhc.data.MhcAppUser;
import com.obberex.mhc.helpers.MhcUIHelper;

/**
 * The tablet's member screens: the menu list (MenuItemListFragment) beside the screen in
 * R.id.menuitem_detail_container.
 */
public class MenuItemListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // Set before setContentView, so the fragments inflated with the layout already see
        // two-pane mode.
        MhcAppUser.getInstance().setmTwoPane(true);
        setContentView(R.layout.activity_menuitem_list);
        // On re-creation the restored fragments keep their screens, so nothing is navigated again.
        if (savedInstanceState == null) {
            MhcAppUser appUser = MhcAppUser.getInstance();
            // The landing page opens first, and any nav_link then opens on top of it.
            MhcUIHelper.navigateLink(this, appUser.getLandingPageInAppLink(), true, true);
            String navLink = getIntent().getStringExtra("nav_link");
            if (navLink != null && !navLink.isEmpty()) {
                MhcUIHelper.navigateLink(this, navLink, true);
            }
        }
    }
}
