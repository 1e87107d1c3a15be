/*
 * Builds a Material bottom navigation bar from a JSON array of nav items, keeps per-item data
 * (title, links, badge text, image URLs and downloaded icons) in a map keyed by menu item id, and
 * opens an item's in-app link when it is tapped. setNavItemsArray and setBottomNavigationView must
 * both be called before loadBottomNavigation, which reads the array and uses the view. Icons are
 * fetched asynchronously, and the delegate caches each finished bitmap in the item's map and puts
 * it on the item when the item's checked state fits. applyTheme and styleMenuItem restyle titles,
 * icons and badges from the current user theme. setBottomNavigationState hides or shows the bar
 * and adjusts the margins of nearby containers.
 */
package com.obberex.mhcsdk.utils;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.behavior.HideBottomViewOnScrollBehavior;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.obberex.mhcsdk.MhcBaseFragment;
import com.obberex.mhcsdk.MhcUser;
import com.obberex.mhcsdk.R;
import com.obberex.mhcsdk.tasks.FetchServerSidePlainImage;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageBottomMenuNavigator {

  private static final String TAG = "PageBottomMenuNavigator";

  FragmentActivity activity;
  BottomNavigationView bottomNavigationView;
  MhcBaseFragment mhcFragment;
  JSONArray navItems;
  /**
   * Keyed by menu item id, which equals the item's index in navItems. Each value holds title,
   * resolvedInAppLink, inAppLink and badgeText, plus selectedImageURL, deselectedImageURL,
   * selectedIcon and deselectedIcon when present. It is null until loadBottomNavigation runs, and
   * isBottomNavigationActive checks for that.
   */
  HashMap<Integer, HashMap<String, Object>> bottomNavMenuItems;
  /**
   * True while adjustBottomMargin has added the bar height to the page group container's bottom
   * margin, so the height is added or removed only once per change of state.
   */
  boolean bottomNavAdjusted = false;
  /**
   * Id of the item checked on the next load; handleMenuItemClick updates it so that a reload keeps
   * the last tapped item checked.
   */
  int selectedMenuItemIndex = 0;


  /**
   * Each download passes its MenuItem as the tag, so one item can have a selected and a deselected
   * download in flight; the URL tells which finished.
   */
  FetchServerSidePlainImage.AsyncResponse delegate = new FetchServerSidePlainImage.AsyncResponse() {
    @Override
    public void processFinish(boolean success, Object tag, String url, Bitmap bm) {
      // A failed or empty download leaves the item's current icon as it is.
      if (!success || bm == null) return;
      BitmapDrawable drawable = new BitmapDrawable(bm);

      if (tag == null || url == null) return;

      // The tag is always the MenuItem passed to _downloadMenuImage.
      MenuItem item = (MenuItem) tag;

      HashMap<String, Object> itemHm = bottomNavMenuItems.get(item.getItemId());
      if (itemHm == null) return;
      BitmapDrawable newIcon;
      BitmapDrawable newDeselectedIcon;

      // The slot is chosen by comparing the URL with the stored selectedImageURL, and any other
      // URL counts as the deselected image, so a finished deselected download lands in
      // deselectedIcon.
      if (url.equals(itemHm.get("selectedImageURL"))) {
        itemHm.put("selectedIcon", drawable);
        newIcon = drawable;
        newDeselectedIcon = null;
      } else {
        itemHm.put("deselectedIcon", drawable);
        newIcon = null;
        newDeselectedIcon = drawable;
      }

      // The drawable goes on the item only when it matches the item's current checked state;
      // otherwise it is only cached for styleMenuItem to use later.
      if (item.isChecked() && newIcon != null) {
        item.setIcon(newIcon);
        applySelectedImageColor(item);
      } else if (!item.isChecked() && newDeselectedIcon != null) {
        item.setIcon(newDeselectedIcon);
        applyDeselectedImageColor(item);
      }

    }
  };

  /**
   * Tints the item's current icon with the theme's selected image color using SRC_IN, which keeps
   * the icon's shape and replaces its colors; it does nothing when the theme has no such color.
   */
  private void applySelectedImageColor(MenuItem item){
    HashMap<String, Integer> itemStyle = MhcUser.getInstance().theme.getElement(Theme.BOTTOM_NAVIGATION, Theme.SELECTED_ITEM);
    if (itemStyle != null && itemStyle.containsKey(Theme.IMAGE_COLOR)) {
      Drawable newIcon = item.getIcon();
      if (newIcon != null) {
        newIcon.setColorFilter(new PorterDuffColorFilter(itemStyle.get(Theme.IMAGE_COLOR), PorterDuff.Mode.SRC_IN));
        item.setIcon(null);                   // clear and reassign so the tinted icon is applied
        item.setIcon(newIcon);
      }
    }
  }

  /**
   * Deselected counterpart of applySelectedImageColor; it reads the theme's deselected item style.
   */
  private void applyDeselectedImageColor(MenuItem item){
    HashMap<String, Integer> itemStyle = MhcUser.getInstance().theme.getElement(Theme.BOTTOM_NAVIGATION, Theme.DESELECTED_ITEM);
    if (itemStyle != null && itemStyle.containsKey(Theme.IMAGE_COLOR)) {
      Drawable newIcon = item.getIcon();
          newIcon.setColorFilter(new PorterDuffColorFilter(itemStyle.get(Theme.IMAGE_COLOR), PorterDuff.Mode.SRC_IN));
          item.setIcon(null);                   // clear and reassign so the tinted icon is applied
          item.setIcon(newIcon);
    }
  }

  /**
   * Returns early until the bar is loaded and visible. It then restyles every menu item by its
   * checked state and applies the theme's background color.
   */
  public void applyTheme() {
    if (!isBottomNavigationActive()) return;
    if (bottomNavigationView.getVisibility() != View.VISIBLE) return;
    Menu menu = bottomNavigationView.getMenu();
    for (int i = 0; i < menu.size(); i++) {
      styleMenuItem(menu.getItem(i), menu.getItem(i).isChecked());
    }
    HashMap<String, Integer> container = MhcUser.getInstance().theme.getElement(Theme.BOTTOM_NAVIGATION);
    if (container == null) return;
    if (container.containsKey(Theme.BGCOLOR)) {
      bottomNavigationView.setBackgroundColor(container.get(Theme.BGCOLOR));
    }
    if (container.containsKey(Theme.TOP_BORDER_COLOR)) {
    }

  }

  public void setNavItemsArray(JSONArray navItems) {
    this.navItems = navItems;
  }


  /**
   * Items with no entry in bottomNavMenuItems are skipped. A cached icon is applied and tinted at
   * once; without one, a download starts and the delegate applies the icon when it is done, so
   * each call without a cached icon starts a new download.
   */
  public void styleMenuItem(MenuItem item, boolean selectedItem) {

    HashMap<String, Object> entry = null;

    if (bottomNavMenuItems.containsKey(item.getItemId())) {
      entry = bottomNavMenuItems.get(item.getItemId());
    }
    if (entry == null) return;

    SpannableString s = new SpannableString(item.getTitle());
    if (selectedItem) {
      item.setTitle(ThemeManager.styleSpannableString(activity, s, Theme.BOTTOM_NAVIGATION, Theme.SELECTED_ITEM));
      if (entry.get("selectedIcon") != null) {
        item.setIcon((Drawable) entry.get("selectedIcon"));
        applySelectedImageColor(item);
      } else if (entry.get("selectedImageURL") != null) {
        _downloadMenuImage(entry.get("selectedImageURL").toString(), item);
      }

      // loadBottomNavigation always stores badgeText, as an empty string unless the value parsed
      // as a number, so only items that got a number have their badge styled.
      if (!entry.get("badgeText").toString().isEmpty())
        ThemeManager.styleBadge(bottomNavigationView.getOrCreateBadge(item.getItemId()), Theme.BOTTOM_NAVIGATION, Theme.SELECTED_BADGE);
    } else {
      item.setTitle(ThemeManager.styleSpannableString(activity, s, Theme.BOTTOM_NAVIGATION, Theme.DESELECTED_ITEM));
      if (entry.get("deselectedIcon") != null) {
        item.setIcon((Drawable) entry.get("deselectedIcon"));
        applyDeselectedImageColor(item);
      } else if (entry.get("deselectedImageURL") != null) {
        _downloadMenuImage(entry.get("deselectedImageURL").toString(), item);
      }

      if (!entry.get("badgeText").toString().isEmpty())
        ThemeManager.styleBadge(bottomNavigationView.getOrCreateBadge(item.getItemId()), Theme.BOTTOM_NAVIGATION, Theme.DESELECTED_BADGE);
    }
  }


  /**
   * Starts a background fetch with no progress indicator. The menu item is passed as the tag so
   * the delegate can find the item's map entry.
   */
  private void _downloadMenuImage(String url, MenuItem menuItem) {
    FetchServerSidePlainImage fetchImage = new FetchServerSidePlainImage(activity, url, menuItem, delegate);
    fetchImage.showProgress(false);
    fetchImage.execute((Void) null);      // kicks off async process to call our listener when done
  }


  /**
   * Rebuilds the menu from scratch, and the fresh map replaces the old one, so icons cached before
   * are dropped and downloaded again.
   */
  public void loadBottomNavigation() {

    if (navItems == null || navItems.length() == 0) return;

    bottomNavMenuItems = new HashMap<>();
    Menu menu = bottomNavigationView.getMenu();
    menu.clear();
    // At most five items are added, the most Material's bottom navigation allows; for example an
    // array of seven yields items 0 to 4.
    int itemCount = navItems.length() <= 5 ? navItems.length() : 5;

    for (int i = 0; i < itemCount; i++) {

      // A JSON error is logged and skips the rest of that item, and the loop goes on with the next
      // index. A missing title adds no menu item, but a missing link key leaves the item in the
      // menu with no map entry.
      try {
        JSONObject navItem = navItems.getJSONObject(i);
        String title = navItem.getString("title");


        MenuItem item = menu.add(0, i, Menu.NONE, title);                         // item id == index into navItems
        // Only the item whose index equals selectedMenuItemIndex is checked; if that index is past
        // the loaded count, no item is checked here.
        if (i == selectedMenuItemIndex) item.setChecked(true);


        HashMap<String, Object> itemData = new HashMap();
        itemData.put("title", title);

        itemData.put("resolvedInAppLink", UIHelper.sanitizeInAppLink(navItem.getString("resolvedInAppLink")));
        itemData.put("inAppLink", navItem.getString("inAppLink"));

        // Defaults to empty so styleMenuItem can call toString on it. A badge is set only when the
        // text parses as an integer: "3" shows number 3, while "new" is logged and keeps the empty
        // default.
        itemData.put("badgeText", "");
        if (navItem.has("badgeText")) {
          try {
            int number = Integer.parseInt(navItem.getString("badgeText"));
            bottomNavigationView.getOrCreateBadge(i).setNumber(number);
            itemData.put("badgeText", navItem.getString("badgeText"));
          } catch (Exception e) {
            Log.d(TAG, "Badge could not be displayed: " + e.getMessage());
          }
        }

        // The map is stored before the image URLs are added, and later puts go into the same map
        // object, so the delegate can compare against them.
        bottomNavMenuItems.put(i, itemData);

        // The 64x64 URL is preferred over the 96x96 one, so at most one selected and one
        // deselected download start per item, both tagged with the same menu item.
        if (navItem.has("selected64x64ImageURL")) {
          String url = navItem.getString("selected64x64ImageURL");
          itemData.put("selectedImageURL", url);
          _downloadMenuImage(url, item);
        } else if (navItem.has("selected96x96ImageURL")) {
          String url = navItem.getString("selected96x96ImageURL");
          itemData.put("selectedImageURL", url);
          _downloadMenuImage(url, item);
        }

        if (navItem.has("deselected64x64ImageURL")) {
          String url = navItem.getString("deselected64x64ImageURL");
          itemData.put("deselectedImageURL", url);
          _downloadMenuImage(url, item);
        } else if (navItem.has("deselected96x96ImageURL")) {
          String url = navItem.getString("deselected96x96ImageURL");
          itemData.put("deselectedImageURL", url);
          _downloadMenuImage(url, item);
        }
      } catch (JSONException e) {
        Log.e(TAG, e.toString());

      }


    }
  }


  /**
   * True only when a view is attached and a load has stored at least one item.
   */
  public boolean isBottomNavigationActive() {
    return bottomNavigationView != null && bottomNavMenuItems != null && !bottomNavMenuItems.isEmpty();
  }

  /**
   * Clears the whole fragment back stack before loading the item's inAppLink, so the page opens at
   * the root, and it remembers the tapped id for later loads. Reselecting an item takes the same
   * path and reloads its page.
   */
  void handleMenuItemClick(MenuItem item) {
    HashMap<String, Object> itemHm = bottomNavMenuItems.get(item.getItemId());
    if (itemHm == null) return;
    if (activity.getSupportFragmentManager().getBackStackEntryCount() > 0)
      activity.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    selectedMenuItemIndex = item.getItemId();
    item.setChecked(true);
    NavigationUtil.getAndLoadFragmentForLink(activity, itemHm.get("inAppLink").toString());
  }


  /**
   * Both the selected and the reselected listener send the item to handleMenuItemClick.
   */
  public void setBottomNavigationView(BottomNavigationView bottomNavigationView, FragmentActivity activity, MhcBaseFragment mhcBaseFragment) {

    this.activity = activity;
    this.bottomNavigationView = bottomNavigationView;
    this.mhcFragment = mhcBaseFragment;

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


  // Hides the bottom navigation and removes the page container's bottom margin,
  // or shows it again, optionally with the hide-on-scroll behavior.
  @SuppressLint("RestrictedApi")
  public void setBottomNavigationState(boolean hide, boolean animation) {
    if (!isBottomNavigationActive()) return;
    if (hide) {
      bottomNavigationView.setVisibility(View.GONE);
      View containerView = activity.findViewById(R.id.page_container);
      if (containerView != null) {
        CoordinatorLayout.LayoutParams lParams = (CoordinatorLayout.LayoutParams) containerView.getLayoutParams();
        // Only the bottom margin is set to zero; the left, top and right margins are kept.
        lParams.setMargins(lParams.leftMargin, lParams.topMargin, lParams.rightMargin, 0);
        containerView.setLayoutParams(lParams);
      }
    } else {
      bottomNavigationView.setVisibility(View.VISIBLE);
      // With animation, the first call attaches hide-on-scroll behavior and later calls slide the
      // bar back into view. Without animation, any behavior is removed so the bar stays fixed.
      if (animation) {
        CoordinatorLayout.LayoutParams lParams = (CoordinatorLayout.LayoutParams) bottomNavigationView.getLayoutParams();
        if (lParams.getBehavior() == null) {
          lParams.setBehavior(new HideBottomViewOnScrollBehavior());
        } else {
          ((HideBottomViewOnScrollBehavior) lParams.getBehavior()).slideUp(bottomNavigationView);
        }
      } else {
        CoordinatorLayout.LayoutParams lParams = (CoordinatorLayout.LayoutParams) bottomNavigationView.getLayoutParams();
        lParams.setBehavior(null);
      }

    }

    // The page group margin follows the dots view. A shown bar with dots present adds the bar
    // height once, and hiding the bar or losing the dots takes it off again, with
    // bottomNavAdjusted as the guard.
    View dots = activity.findViewById(R.id.dots);
    if (!hide && dots != null && !bottomNavAdjusted) {
      adjustBottomMargin(true);
    } else if ((hide || dots == null) && bottomNavAdjusted) {
      adjustBottomMargin(false);
    }
  }

    /**
     * Adds or subtracts 56 dp, converted to pixels, on the page group container's bottom margin
     * and records the new state in bottomNavAdjusted. If the params are not CoordinatorLayout
     * params, the ClassCastException is printed and the flag stays unchanged.
     */
    private void adjustBottomMargin(boolean addMarginToBottom){
      View pagegroupBase = activity.findViewById(R.id.pagegroup_container);
      if (pagegroupBase != null) {
        try {
          final int bottomNavHeight = (int) UIHelper.convertDpToPixel(56f, activity);
          CoordinatorLayout.LayoutParams lParams = (CoordinatorLayout.LayoutParams) pagegroupBase.getLayoutParams();
          if (addMarginToBottom) {
            lParams.bottomMargin = lParams.bottomMargin + bottomNavHeight;
            bottomNavAdjusted = true;
          } else {

            lParams.bottomMargin = lParams.bottomMargin - bottomNavHeight;
            bottomNavAdjusted = false;
          }
        } catch (ClassCastException e) {
          e.printStackTrace();
        }
      }
    }


    /**
     * Checks the first menu item whose resolved link matches menuLink by Utils.compareLinks; map
     * keys equal menu indices, so getItem(key) finds the same item. Unlike handleMenuItemClick, it
     * loads no page and leaves selectedMenuItemIndex unchanged.
     */
    public void highlightSelectedMenu (String menuLink){
      // 1. check for possible null conditions
      if (menuLink == null || menuLink.isEmpty() || !isBottomNavigationActive()) return;

      // 2. iterate through menu items
      for (Integer key : bottomNavMenuItems.keySet()) {
        HashMap<String, Object> menuItem = bottomNavMenuItems.get(key);
        if (menuItem == null) continue;

        // 3. compare the menu item's resolved link with the given link
        if (!Utils.compareLinks(menuItem.get("resolvedInAppLink").toString(), menuLink)) continue;

        // 4. check the first matching item and stop
        if (!bottomNavigationView.getMenu().getItem(key).isChecked()) {
          bottomNavigationView.getMenu().getItem(key).setChecked(true);
        }
        return;
      }
    }
  }
