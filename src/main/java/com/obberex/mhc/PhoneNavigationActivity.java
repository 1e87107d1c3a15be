/*
 * Builds the phone's member screen around a side drawer and an optional bottom bar. The drawer
 * list is bound to the menu list on the shared MhcAppUser singleton. A bottom bar is built only
 * when the saved menu data holds a non-empty bottomNavItems array. On a fresh start it opens a
 * landing screen, through the bottom bar when that is active and otherwise through the landing
 * menu row, then follows any link carried by the intent through MhcUIHelper.navigateLink. Drawer
 * taps go through openMenuItem, which picks the bottom navigator or MhcUIHelper.openMenuLink and
 * records the selection on MhcAppUser.
 */
package com.obberex.mhc;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.obberex.mhc.adapters.MenuAdapter;
import com.obberex.mhc.data.MhcAppUser;
import com.obberex.mhc.data.UserMenuItem;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhcsdk.MHCSDK;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The phone's member screens: the server's menu in the side drawer, its bottom bar when the
 * server gives one, and the screen in R.id.frame_container.
 */
public class PhoneNavigationActivity extends AppCompatActivity {
    private static final String TAG = "PhoneNavigationActivity";
    private DrawerLayout drawerLayout;
    /**
     * Stays null when the menu data has no bottom items or cannot be parsed, so every use below
     * checks for null first.
     */
    private BottomMenuNavigator bottomMenuNavigator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_phone_navigation);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        MhcAppUser appUser = MhcAppUser.getInstance();
        // Marks the shared user as single-pane; the navigation calls in this activity pass twoPane
        // false, so screens go into R.id.frame_container.
        appUser.setmTwoPane(false);

        drawerLayout = findViewById(R.id.drawer_layout);
        ListView menuListView = findViewById(R.id.list_slidermenu);
        // The adapter and list view are stored on the shared user so that openMenuItem and
        // MhcUIHelper.refreshUnreadMessageCount can redraw the selection from anywhere.
        MenuAdapter menuAdapter = new MenuAdapter(this, appUser.getMenuItemList());
        appUser.setMenuAdapter(menuAdapter);
        appUser.setMenuListView(menuListView);
        menuListView.setAdapter(menuAdapter);
        menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openMenuItem(position);
            }
        });

        try {
            // The string is the data object saved by MhcUIHelper.getUserModules; a null or
            // unparsable string throws, and the catch below turns that into a log line and no
            // bottom bar.
            JSONArray navItems = new JSONObject(appUser.getLastMenuData()).optJSONArray("bottomNavItems");
            if (navItems != null && navItems.length() > 0) {
                BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation);
                bottomMenuNavigator = new BottomMenuNavigator();
                // The navigator gets its view and items before loadBottomNavigation runs, and the
                // bar is made visible only after applyTheme.
                bottomMenuNavigator.setBottomNavigationView(bottomNavigationView, this);
                bottomMenuNavigator.setNavItemsArray(navItems);
                bottomMenuNavigator.loadBottomNavigation();
                bottomMenuNavigator.applyTheme();
                bottomNavigationView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Log.e(TAG, "No bottom navigation: " + e);
        }

        // Lets SDK screens hide and restore the bar; both callbacks do nothing when no bar was
        // built.
        MHCSDK.setOnBottomNavDisplayListener(new MHCSDK.OnBottomNavDisplayListener() {
            @Override
            public void onHideBottomNav() {
                if (bottomMenuNavigator != null) {
                    bottomMenuNavigator.setBottomNavigationState(true, false);
                }
            }

            @Override
            public void onRestoreBottomNav() {
                if (bottomMenuNavigator != null) {
                    bottomMenuNavigator.setBottomNavigationState(false, true);
                }
            }
        });

        // Only on a fresh start: after recreation the fragment manager restores the shown screen,
        // and opening the landing screen again would replace it.
        if (savedInstanceState == null) {
            if (bottomMenuNavigator != null && bottomMenuNavigator.isBottomNavigationActive()) {
                bottomMenuNavigator.navigateToLandingBottomNavItem();
            } else {
                // Position 0 is the blank header row that getOpenableMenuItem rejects, so a
                // landing position of 0 or -1 opens row 1 instead, e.g. max(-1, 1) = 1.
                openMenuItem(Math.max(appUser.getLandingPagePosition(), 1));
            }
            // A nav_link extra takes precedence; the intent's data URI is used only when that
            // extra is absent.
            String navLink = getIntent().getStringExtra("nav_link");
            if (navLink == null && getIntent().getData() != null) {
                // a com.obberex://<link> deep link, e.g. from the home screen's activity card
                navLink = getIntent().getData().toString();
                appUser.setBackFromLinkingActivityTracker(navLink.startsWith("com.obberex://ActivityDevicesApps"));
            }
            // A notification tap always opens the message center, replacing any link found above.
            if ("yes".equals(getIntent().getStringExtra("from_notification"))) {
                navLink = "MessageCenter";
            }
            // The link opens on top of the landing screen just loaded; an empty link opens
            // nothing.
            if (navLink != null && !navLink.isEmpty()) {
                MhcUIHelper.navigateLink(this, navLink, false);
            }
        }
    }

    /** Opens the screen of a menu row; header, footer and section rows open nothing. */
    private void openMenuItem(int position) {
        MhcAppUser appUser = MhcAppUser.getInstance();
        // Null for the header, footer and non-clickable section rows; returning here also leaves
        // the drawer open on such taps.
        UserMenuItem item = MhcUIHelper.getOpenableMenuItem(position);
        if (item == null) {
            return;
        }
        drawerLayout.closeDrawer(GravityCompat.START);
        // With an active bottom bar the navigator gets both the raw and the resolved link;
        // otherwise openMenuLink replaces the screen without a back-stack entry.
        if (bottomMenuNavigator != null && bottomMenuNavigator.isBottomNavigationActive()) {
            bottomMenuNavigator.navigateToLocation(item.getInAppLink(), item.getResolvedInAppLink(), false);
        } else {
            MhcUIHelper.openMenuLink(this, item.getInAppLink(), false);
        }
        // The selection is recorded after navigating, and notifyDataSetChanged redraws the
        // drawer's highlight.
        appUser.setSelectedMenuPosition(position);
        appUser.getMenuAdapter().notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button shown by setDisplayHomeAsUpEnabled toggles the drawer instead of
        // navigating up, and the event is consumed.
        if (item.getItemId() == android.R.id.home) {
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
            } else {
                drawerLayout.openDrawer(GravityCompat.START);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; only a second press reaches the normal back handling.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
}
