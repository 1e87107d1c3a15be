/*
 * Builds and runs an activity's bottom navigation bar from a JSON array of at most five entries.
 * setBottomNavigationView must run first to supply the view and activity and to install the tap
 * listeners. Then setNavItemsArray and loadBottomNavigation fill both the menu and
 * bottomNavMenuItems, whose per-item maps hold links, badge text, image URLs and the icons that
 * the download delegate caches once each image arrives. Taps, link navigation and the landing page
 * all end in MhcUIHelper.navigateLink. setBottomNavigationState shows or hides the bar and shifts
 * container bottom margins by 56dp, with two flags recording which shifts are in place.
 */
package com.obberex.mhc;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.behavior.HideBottomViewOnScrollBehavior;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.obberex.mhc.data.MhcAppUser;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhcsdk.MhcUser;
import com.obberex.mhcsdk.tasks.FetchServerSidePlainImage;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;
import com.obberex.mhcsdk.utils.Theme;
import com.obberex.mhcsdk.utils.ThemeManager;
import com.obberex.mhcsdk.utils.UIHelper;
import com.obberex.mhcsdk.utils.Utils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BottomMenuNavigator {

    private static final String TAG = "BottomMenuNavigator";

    BottomNavigationView bottomNavigationView;
    /**
     * Keyed by menu item id, which loadBottomNavigation sets to the entry's array index (0 to 4).
     * Each value holds "title", "resolvedInAppLink", "inAppLink" and "badgeText" ("" unless a
     * numeric badge was parsed), optionally "selectedImageURL" and "deselectedImageURL", and the
     * Drawables "selectedIcon" and "deselectedIcon" once the delegate stores them. Null until
     * loadBottomNavigation runs, which isBottomNavigationActive checks.
     */
    HashMap<Integer, HashMap<String, Object>> bottomNavMenuItems;
    JSONArray navItems;
    AppCompatActivity activity;

    /**
     * True while the page group container carries the extra 56dp bottom margin, so
     * adjustPageGroupBottomMargin adds it at most once and removes it only after adding it.
     */
    boolean bottomNavAdjustedForPageGroup=false;
    /**
     * True while the frame container carries the extra 56dp bottom margin;
     * setMarginToAccommodateBotNav flips it on each add or remove.
     */
    boolean frameBotMarginAdjusted=false;
    /**
     * Holds the id of the last tapped item, which equals its index because ids are assigned from
     * array positions.
     */
    int selectedMenuItemIndex=0;

    /**
     * Runs when each image fetch finishes; the tag is the MenuItem handed to
     * FetchServerSidePlainImage, and imageUrl tells which of that item's two icons was fetched.
     */
    FetchServerSidePlainImage.AsyncResponse delegate = new FetchServerSidePlainImage.AsyncResponse(){
        @Override
        public void processFinish(boolean success, Object menuItemTag, String imageUrl, Bitmap bitmap) {
            if(success && bitmap!=null) {
                BitmapDrawable drawable = new BitmapDrawable(bitmap);

                if(menuItemTag == null || imageUrl == null)
                    return;

                MenuItem menuItem = (MenuItem)menuItemTag;
                HashMap<String, Object>menuItemValues = bottomNavMenuItems.get(menuItem.getItemId());
                if(menuItemValues == null)
                    return;

                // the downloaded image is either the selected or the deselected icon of the item
                boolean isSelected = imageUrl.equals(menuItemValues.get("selectedImageURL"));

                // After this branch exactly one of drawable and imgDeselected is non-null, so
                // below only the icon matching its role can be shown.
                BitmapDrawable imgDeselected = null;

                if (isSelected) {
                    menuItemValues.put("selectedIcon", drawable);
                } else {
                    menuItemValues.put("deselectedIcon", drawable);
                    imgDeselected = drawable;
                    drawable = null;
                }

                // The icon is always cached, but it is shown only if it fits the item's checked
                // state; for example, a deselected icon arriving for the checked item is kept for
                // a later styleMenuItem call and not displayed now.
                if (menuItem.isChecked()) {
                    if (drawable != null) {
                        menuItem.setIcon(drawable);
                        applySelectedImageColor(menuItem);
                    }
                } else {
                    if (imgDeselected != null) {
                        menuItem.setIcon(imgDeselected);
                        applyDeselectedImageColor(menuItem);
                    }
                }
            }
        }
    };

    /**
     * Tints the item's current icon with the theme's selected image color using SRC_IN, which
     * keeps the icon's shape and alpha and replaces its colors. Nothing changes if the theme has
     * no such color or the item has no icon.
     */
    private void applySelectedImageColor(MenuItem menuItem) {
        HashMap<String, Integer> menuSelectedStyle = MhcUser.getInstance().theme.getElement(Theme.BOTTOM_NAVIGATION,
                Theme.SELECTED_ITEM);
        if (menuSelectedStyle != null && menuSelectedStyle.containsKey(Theme.IMAGE_COLOR)) {
            Drawable icon = menuItem.getIcon();
            if (icon != null) {
                icon.setColorFilter(new PorterDuffColorFilter(menuSelectedStyle.get(Theme.IMAGE_COLOR), PorterDuff.Mode.SRC_IN));
                menuItem.setIcon(null);
                menuItem.setIcon(icon);
            }
        }
    }

    /**
     * Same tinting with the deselected color, but with no null check on the icon, so callers set
     * an icon on the item before calling.
     */
    private void applyDeselectedImageColor(MenuItem menuItem) {
        HashMap<String, Integer> menuDeselectedStyle = MhcUser.getInstance().theme.getElement(Theme.BOTTOM_NAVIGATION,
                Theme.DESELECTED_ITEM);
        if (menuDeselectedStyle != null && menuDeselectedStyle.containsKey(Theme.IMAGE_COLOR)) {
            Drawable icon = menuItem.getIcon();
            icon.setColorFilter(new PorterDuffColorFilter(menuDeselectedStyle.get(Theme.IMAGE_COLOR), PorterDuff.Mode.SRC_IN));
            menuItem.setIcon(null);
            menuItem.setIcon(icon);
        }
    }

    /**
     * Restyles every item by its checked state, then sets the bar background. It returns early
     * when no items are loaded or the bar is not visible, so a hidden bar keeps its old look until
     * this runs again while it is visible.
     */
    public void applyTheme() {

        if(! isBottomNavigationActive())
            return;

        if(bottomNavigationView.getVisibility() != View.VISIBLE)
            return;

        Menu navMenu = bottomNavigationView.getMenu();

        for(int i=0; i < navMenu.size(); i++) {
                styleMenuItem(navMenu.getItem(i), navMenu.getItem(i).isChecked());
        }

        HashMap<String, Integer> element_style = MhcUser.getInstance().theme.getElement(Theme.BOTTOM_NAVIGATION);
        if(element_style == null)
            return;

        if(element_style.containsKey(Theme.BGCOLOR))
            bottomNavigationView.setBackgroundColor(element_style.get(Theme.BGCOLOR));

        if(element_style.containsKey(Theme.TOP_BORDER_COLOR)) {
        }

    }

    /**
     * Only stores the array; loadBottomNavigation must be called afterwards to build the menu from
     * it.
     */
    public void setNavItemsArray(JSONArray items) {
        navItems = items;
    }

    /**
     * Gives one item its selected or deselected title style, icon and badge style. A cached icon
     * is set and tinted at once; without one, the matching URL is downloaded and the delegate
     * shows the icon later. Items with no map entry are left unchanged.
     */
    public void styleMenuItem(MenuItem menuItem, boolean applySelected) {

        HashMap<String, Object> menuItemValues=null;

        if(!bottomNavMenuItems.containsKey(menuItem.getItemId()))
            menuItemValues = null;
        else
            menuItemValues = bottomNavMenuItems.get(menuItem.getItemId());

        if (menuItemValues == null) {
            return;
        }

        SpannableString spanString = new SpannableString(menuItem.getTitle());

        if (applySelected) {

            menuItem.setTitle(ThemeManager.styleSpannableString(this.activity, spanString, Theme.BOTTOM_NAVIGATION,
                    Theme.SELECTED_ITEM));

            if (menuItemValues.get("selectedIcon") != null) {
                menuItem.setIcon((Drawable) menuItemValues.get("selectedIcon"));
                this.applySelectedImageColor(menuItem);
            } else if (menuItemValues.get("selectedImageURL") != null) {
                _downloadMenuImage(menuItemValues.get("selectedImageURL").toString(), menuItem);
            }

            // "badgeText" is non-empty only when loadBottomNavigation parsed a number and created
            // a badge, so getOrCreateBadge here returns that existing badge rather than adding an
            // empty one.
            if(! menuItemValues.get("badgeText").toString().isEmpty()) {
                BadgeDrawable badge = bottomNavigationView.getOrCreateBadge(menuItem.getItemId());
                ThemeManager.styleBadge(badge, Theme.BOTTOM_NAVIGATION, Theme.SELECTED_BADGE);
            }
        } else {

            menuItem.setTitle(ThemeManager.styleSpannableString(this.activity, spanString, Theme.BOTTOM_NAVIGATION,
                    Theme.DESELECTED_ITEM));

            if (menuItemValues.get("deselectedIcon") != null) {
                menuItem.setIcon((Drawable) menuItemValues.get("deselectedIcon"));
                this.applyDeselectedImageColor(menuItem);
            } else if (menuItemValues.get("deselectedImageURL") != null)
                _downloadMenuImage(menuItemValues.get("deselectedImageURL").toString(), menuItem);

            if(! menuItemValues.get("badgeText").toString().isEmpty()) {
                BadgeDrawable badge = bottomNavigationView.getOrCreateBadge(menuItem.getItemId());
                ThemeManager.styleBadge(badge, Theme.BOTTOM_NAVIGATION, Theme.DESELECTED_BADGE);
            }
        }
    }

    /**
     * Starts one background fetch with no progress indicator; the MenuItem travels as the tag so
     * the delegate can find the item's map entry when the image arrives.
     */
    private void _downloadMenuImage(String url, final MenuItem menuItem) {

        MHCAsyncTask asyncTask;

        asyncTask = new FetchServerSidePlainImage(activity, url, menuItem, delegate);

        asyncTask.showProgress(false);
        asyncTask.execute(new Void[]{null});
    }

    /**
     * Adds at most five menu items, so seven entries give items 0 to 4. Each item id is its array
     * index, which the id lookups and getItem(key) elsewhere rely on. An entry whose key is
     * missing throws JSONException and is logged and skipped; if "title" was present, its menu
     * item has already been added but gets no map entry, so taps on it are ignored.
     */
    public void loadBottomNavigation() {

        if(navItems == null || navItems.length() == 0)
            return;

        bottomNavMenuItems = new HashMap();

        Menu menu = bottomNavigationView.getMenu();

        //getting bottom navigation items
        for (int i = 0; i < (navItems.length() > 5 ? 5 : navItems.length()); i++) {

            JSONObject item;
            try {

                item = navItems.getJSONObject(i);
                String menuTitle = item.getString("title");

                MenuItem menuItem = menu.add(Menu.NONE, i, Menu.NONE, menuTitle);

                HashMap<String, Object> btNavItem = new HashMap<>();
                btNavItem.put("title", menuTitle);
                btNavItem.put("resolvedInAppLink", MhcUIHelper.sanitizeInAppLink(item.getString("resolvedInAppLink")));
                btNavItem.put("inAppLink", item.getString("inAppLink"));
                btNavItem.put("badgeText", "");

                if (item.has("badgeText")) {
                    try {
                        // Text that isn't a whole number, such as "new", makes parseInt throw, so
                        // no badge is shown and "badgeText" stays "".
                        int num = Integer.parseInt(item.getString("badgeText"));
                        BadgeDrawable badge = bottomNavigationView.getOrCreateBadge(i);
                        badge.setNumber(num);
                        btNavItem.put("badgeText", item.getString("badgeText"));
                    } catch(Exception e) {
                        Log.d(TAG, "Badge could not be displayed: " + e.getMessage());
                    }
                }

                bottomNavMenuItems.put(i, btNavItem);

                if (i == 0) {
                    // the first item serves as the landing page
                    MhcAppUser.getInstance().setLandingPageInAppLink(item.getString("resolvedInAppLink"));
                }

                String urlSelectedImage = "";
                // The 64x64 URL wins over the 96x96 one; with neither, no selected URL is stored
                // and the item never gets a selected icon. The selected and deselected fetches run
                // side by side, and the delegate caches whichever finishes, in any order.
                if (item.has("selected64x64ImageURL")) {
                    urlSelectedImage = item.getString("selected64x64ImageURL");
                    btNavItem.put("selectedImageURL", urlSelectedImage);
                    this._downloadMenuImage(urlSelectedImage, menuItem);
                } else if (item.has("selected96x96ImageURL")) {
                    urlSelectedImage = item.getString("selected96x96ImageURL");
                    btNavItem.put("selectedImageURL", urlSelectedImage);
                    this._downloadMenuImage(urlSelectedImage, menuItem);
                }

                if (item.has("deselected64x64ImageURL")) {
                    String urlDeselectedImage = item.getString("deselected64x64ImageURL");
                    btNavItem.put("deselectedImageURL", urlDeselectedImage);
                    this._downloadMenuImage(urlDeselectedImage, menuItem);
                } else if (item.has("deselected96x96ImageURL")) {
                    String urlDeselectedImage = item.getString("deselected96x96ImageURL");
                    btNavItem.put("deselectedImageURL", urlDeselectedImage);
                    this._downloadMenuImage(urlDeselectedImage, menuItem);
                }
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * True only after setBottomNavigationView and a loadBottomNavigation that stored at least one
     * entry; most public methods return early otherwise.
     */
    public boolean isBottomNavigationActive() {
        if(bottomNavigationView != null &&
            bottomNavMenuItems != null && !bottomNavMenuItems.isEmpty())
            return true;

        return false;
    }

    public int getCurrentSelectedMenuIndex() {
        return selectedMenuItemIndex;
    }

    /**
     * Opens the first item's inAppLink when the splash-screen link matches that item's resolved
     * link or is null or empty; otherwise it opens the splash link. Both paths set
     * push_on_backstack to false, and nothing opens when there is no item 0 and no splash link.
     */
    public void navigateToLandingBottomNavItem() {

        HashMap<String, Object> landingPage;
        String landingPageLink="";

        if(! isBottomNavigationActive())
            return;

        Bundle b = new Bundle();
        b.putBoolean("push_on_backstack", false);

        landingPage = bottomNavMenuItems.get(0);

        landingPageLink = MhcUser.getInstance().getSplashScreenLink();

        if(landingPage != null && Utils.compareLinks(landingPage.get("resolvedInAppLink").toString(), landingPageLink)) {

                if (landingPage != null)
                    MhcUIHelper.navigateLink(activity, landingPage.get("inAppLink").toString(), false, false, b);

        } else {
            if(landingPageLink != null && !landingPageLink.isEmpty())
                //navigate to splash screen
                MhcUIHelper.navigateLink(activity, landingPageLink, false, true, b);
            else {
                if (landingPage != null)
                    MhcUIHelper.navigateLink(activity, landingPage.get("inAppLink").toString(), false, false, b);
            }
        }
    }

    /**
     * When the target link matches an item, setSelectedItemId fires the bar's selected or
     * reselected listener, so handleMenuItemClick navigates to that item's own inAppLink instead
     * of link. With no match, the back stack is cleared and link is opened. When bypassAdd2BkStk
     * is true the bundle stays null, so push_on_backstack is not set.
     */
    public void navigateToLocation(String link, String target_resolvedInAppLink, boolean bypassAdd2BkStk) {

        if(link == null || link.isEmpty())
            return;

        Bundle b=null;

        if(! bypassAdd2BkStk) {
            b = new Bundle();
            b.putBoolean("push_on_backstack", false);
        }

        boolean navigated=false;

        if(isBottomNavigationActive() && target_resolvedInAppLink != null && !target_resolvedInAppLink.isEmpty()) {
            for (Integer key : bottomNavMenuItems.keySet()) {

                HashMap<String, Object> navItem = bottomNavMenuItems.get(key);
                if(navItem == null)
                    continue;

                if (Utils.compareLinks(target_resolvedInAppLink, navItem.get("resolvedInAppLink").toString())) {
                    bottomNavigationView.setSelectedItemId(key);
                    navigated=true;
                    break;
                }
            }

        }

        if(! navigated) {
            //check if the activity's backstack has pages
            if(activity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
                // Passing null with POP_BACK_STACK_INCLUSIVE pops every entry, so navigation
                // starts from an empty fragment back stack.
                activity.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            MhcUIHelper.navigateLink(activity, link, false, false, b);
        }
    }

    /**
     * Both listeners call this, so tapping the item that is already selected navigates to it
     * again. The back stack is cleared before navigateLink runs, so the tapped page is not stacked
     * on earlier ones.
     */
    void handleMenuItemClick(MenuItem bottomNavMenuItem) {

        HashMap<String, Object> navMenuItem;

        navMenuItem = bottomNavMenuItems.get(bottomNavMenuItem.getItemId());
        if(navMenuItem == null)
            return;

        //check if the activity's backstack has pages
        if(activity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
            activity.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        String resolvedInApplink = navMenuItem.get("resolvedInAppLink").toString();

        Bundle b = new Bundle();

        // the landing page is not pushed on the backstack
        if(Utils.compareLinks(MhcAppUser.getInstance().getLandingPageInAppLink(), resolvedInApplink))
            b.putBoolean("push_on_backstack", false);

        // save selected menu index position
        selectedMenuItemIndex = bottomNavMenuItem.getItemId();

        bottomNavMenuItem.setChecked(true);

        //for highlighting drawer menu
        MhcAppUser.getInstance().selectDrawerNavMenu(resolvedInApplink);

        // mark the navigation as coming from the menu
        b.putBoolean("from_menu", true);

        MhcUIHelper.navigateLink(activity, navMenuItem.get("inAppLink").toString(), false, true, b);
    }

    /**
     * Must be called before the other methods, which use activity and bottomNavigationView without
     * null checks, except the visibility accessors.
     */
    public void setBottomNavigationView(BottomNavigationView bottomNavigationView, AppCompatActivity activity) {
        this.activity= activity;
        this.bottomNavigationView = bottomNavigationView;
        this.bottomNavigationView.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                handleMenuItemClick(item);
                // Returning true lets the bar show the tapped item as selected.
                return true;
            }
        });

        this.bottomNavigationView.setOnItemReselectedListener(new NavigationBarView.OnItemReselectedListener() {
            @Override
            public void onNavigationItemReselected(@NonNull MenuItem item) {

                handleMenuItemClick(item);
            }
        });
    }

    /**
     * Hiding sets the bar to GONE and zeroes page_container's bottom margin. Showing it on a page
     * that isn't a bottom navigation item removes the scroll behavior so the bar stays put. On a
     * bottom navigation page it installs HideBottomViewOnScrollBehavior, or, if a behavior is
     * already set, slides the bar back up after scrolling may have hidden it.
     */
    public void setBottomNavigationState(boolean hide, boolean isBottomNavItem) {

        if(! isBottomNavigationActive())
            return;

        if(hide) {
            bottomNavigationView.setVisibility(View.GONE);
            //find the page container and clear its bottom margin
            View fl = activity.findViewById(R.id.page_container);
            if(fl != null) {
                // The cast expects page_container to sit in a CoordinatorLayout; any other parent
                // throws ClassCastException here, which this method does not catch.
                ViewGroup.MarginLayoutParams mlp = (CoordinatorLayout.LayoutParams)fl.getLayoutParams();
                mlp.setMargins(mlp.leftMargin, mlp.topMargin, mlp.rightMargin, 0);
                fl.setLayoutParams(mlp);
            }
        } else {

            bottomNavigationView.setVisibility(View.VISIBLE);
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) bottomNavigationView.getLayoutParams();

            if (!isBottomNavItem) { //for non-navigation items

                params.setBehavior(null);

            } else { // this is a bottom navigation item. hide bottom navigation on scroll down.

                if (params.getBehavior() == null) {
                    params.setBehavior(new HideBottomViewOnScrollBehavior());
                } else {
                    ((HideBottomViewOnScrollBehavior) params.getBehavior()).slideUp(bottomNavigationView);
                }
            }
        }

        View vwPageGroupDots = activity.findViewById(R.id.dots);

        // Inside this branch the dots view exists, so the page group margin is added when the bar
        // is shown and removed when it is hidden, each at most once thanks to
        // bottomNavAdjustedForPageGroup.
        if(vwPageGroupDots != null) { //if its a page group..
            // If the frame container still has its 56dp and page_container exists, this removes
            // it; if page_container is absent it leaves the margin as it is.
            if(frameBotMarginAdjusted)
                setMarginToAccommodateBotNav();

            // if hide=false, dot != null, !bottomNavAdjustedForPageGroup => adjust .
            // if dot == null || hide, bottomNavAdjustedForPageGroup => restore.
            if(! hide && vwPageGroupDots != null && !bottomNavAdjustedForPageGroup) {
                adjustPageGroupBottomMargin(true);
            } else if ((hide || vwPageGroupDots == null) && bottomNavAdjustedForPageGroup) {
                adjustPageGroupBottomMargin(false);
            }
        }
        else { //if later it changes to a non-pagegroup, reset the condition to false

            bottomNavAdjustedForPageGroup=false;

            //accomodate for the fixed footer's margin, 56dp
            setMarginToAccommodateBotNav();
        }
    }

    /**
     * Moves the page group container's bottom margin by 56dp converted through
     * UIHelper.convertDpToPixel and records the result in bottomNavAdjustedForPageGroup. Nothing
     * happens if the activity has no pagegroup_container.
     */
    private void adjustPageGroupBottomMargin(boolean addMargin) {

        View vwPageGroupContainer = activity.findViewById(R.id.pagegroup_container);
        if(vwPageGroupContainer != null ) {

            try {
                int botNavItsMarginPadding = (int) UIHelper.convertDpToPixel(56f, activity);
                ViewGroup.MarginLayoutParams mlp = (CoordinatorLayout.LayoutParams) vwPageGroupContainer.getLayoutParams();
                if(addMargin) {
                    mlp.bottomMargin += botNavItsMarginPadding;
                    bottomNavAdjustedForPageGroup=true;
                }
                else
                {
                    mlp.bottomMargin -= botNavItsMarginPadding;
                    bottomNavAdjustedForPageGroup=false;
                }
            } catch(ClassCastException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds 56dp to frame_container's bottom margin when there is no page_container and none was
     * added yet, and removes it when page_container exists and it was added. For example, the
     * first call with no page_container adds it and sets the flag; a later call once
     * page_container exists removes it and clears the flag. Every other combination changes
     * nothing.
     */
    private void setMarginToAccommodateBotNav() {

        View vwFrameContainer = activity.findViewById(R.id.frame_container);
        if (vwFrameContainer == null)
            return;

        View vwPageContainer = activity.findViewById(R.id.page_container);
        // With page_container present and no margin added, there is nothing to take back, so this
        // returns before reading the layout params.
        if(vwPageContainer != null && !frameBotMarginAdjusted) {
            return ;
        }

        int botNavItsMarginPadding = (int) UIHelper.convertDpToPixel(56f,activity);
        ViewGroup.MarginLayoutParams mlp = (CoordinatorLayout.LayoutParams)vwFrameContainer.getLayoutParams();

        if(vwPageContainer != null && frameBotMarginAdjusted) { // -reduce .
            mlp.bottomMargin -= botNavItsMarginPadding;
            frameBotMarginAdjusted=false;

        } else if (vwPageContainer == null && !frameBotMarginAdjusted){ // -restore .
            mlp.bottomMargin += botNavItsMarginPadding;
            frameBotMarginAdjusted=true;
        }
    }

    /**
     * Only the entry at id 0 counts; this reads the loaded map rather than the landing link stored
     * in MhcAppUser.
     */
    public boolean isLandingPageLink(String resolvedInAppLink) {

        if(isBottomNavigationActive()) {
            HashMap<String, Object> landingPage = bottomNavMenuItems.get(0);
            if(landingPage != null)
                return Utils.compareLinks(landingPage.get("resolvedInAppLink").toString(), resolvedInAppLink);
        }

        return  false;
    }

    /**
     * Checks the matching item with setChecked instead of setSelectedItemId, so no listener fires
     * and no navigation happens. getItem(key) finds it by position because ids equal indices. Only
     * the first match is checked.
     */
    public void highlightSelectedMenu(String target_resolvedInAppLink) {
        if(target_resolvedInAppLink != null && !target_resolvedInAppLink.isEmpty() && isBottomNavigationActive()) {
            for (Integer key : bottomNavMenuItems.keySet()) {

                HashMap<String, Object> navItem = bottomNavMenuItems.get(key);
                if(navItem == null)
                    continue;

                if (Utils.compareLinks(navItem.get("resolvedInAppLink").toString(), target_resolvedInAppLink)) {
                    if(!bottomNavigationView.getMenu().getItem(key).isChecked())
                        bottomNavigationView.getMenu().getItem(key).setChecked(true);
                    break;
                }
            }

        }
    }

    /**
     * Changes visibility only, skipping the margin and behavior handling of
     * setBottomNavigationState, and it works even before any items are loaded.
     */
    public void setBottomNavVisibility(int view_visibility) {
        if(bottomNavigationView == null)
            return;

        bottomNavigationView.setVisibility(view_visibility);
    }

    /**
     * Reports GONE when no view has been set, so callers treat a missing bar as hidden.
     */
    public int getBottomNavVisibility() {
        if(bottomNavigationView == null)
            return View.GONE;

        return bottomNavigationView.getVisibility();
    }
}
