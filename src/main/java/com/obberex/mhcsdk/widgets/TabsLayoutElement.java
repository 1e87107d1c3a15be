/*
 * Renders a tabbed container element from JSON config and the app theme. loadData reads the tab
 * list and style, resolves the selected and unselected tab and font attributes, and starts
 * background image downloads. loadPageElementView then builds one Material TabLayout tab and one
 * embedded page-layout fragment per tab, precomputes each tab's background drawables, and
 * registers a selection listener. Selecting a tab restyles it and swaps its fragment into a shared
 * panel, or first fetches the tab's elements from the server through FetchTabContentTask. Every
 * theme lookup starts from the theme name chosen by tabStyle, so tabStyle must be set before any
 * lookup.
 */
package com.obberex.mhcsdk.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.google.android.material.tabs.TabLayout;
import com.obberex.mhcsdk.APIResponseHandler;
import com.obberex.mhcsdk.FragmentFactory;
import com.obberex.mhcsdk.LibPageLayoutFragment;
import com.obberex.mhcsdk.MHCSDK;
import com.obberex.mhcsdk.MhcUser;
import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.PlaceholderFragment;
import com.obberex.mhcsdk.R;
import com.obberex.mhcsdk.tasks.FetchServerSidePlainImage;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;
import com.obberex.mhcsdk.utils.Theme;
import com.obberex.mhcsdk.utils.ThemeManager;
import com.obberex.mhcsdk.utils.UIHelper;
import com.obberex.mhcsdk.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabsLayoutElement extends PageLayoutElement {
    private static final String TAG = "TabsLayoutElement";
    /**
     * Values compared against tabStyle: lines builds BorderDrawable backgrounds, buttons rounds
     * every corner, and any other value falls through to the segments drawables; the theme root is
     * the line-tabs theme unless the style is segments or buttons.
     */
    public static final String TAB_STYLE_LINES = "lines";
    public static final String TAB_STYLE_BUTTONS = "buttons";
    public static final String TAB_STYLE_SEGMENTS = "segments";
    /**
     * Values of the tab width setting read from the tab group theme; equalWidth switches the
     * TabLayout to MODE_FIXED and makes label width measurement divide the available width by the
     * tab count.
     */
    public static final String TAB_WIDTH_CONTENTWIDTH = "contentWidth";
    public static final String TAB_WIDTH_EQUALWIDTH = "equalWidth";

    /**
     * Used when the config has no "tabStyle" key.
     */
    String tabStyle = TAB_STYLE_SEGMENTS;
    /**
     * Set in loadData from the tabs array length and used to spot the last tab in divider, spacing
     * and corner-rounding code; loadPageElementView declares a local of the same name with the
     * same value.
     */
    int tabCount = 0;
    TabLayout tabs;
    /**
     * Generated at render time and given to the content frame, so that each tab element on a page
     * has its own container id for fragment replace calls.
     */
    int tabPanel_id;
    /**
     * Keyed by tab name; a tab with no "name" is stored under "", and a later tab with the same
     * name replaces the earlier entry while both tabs still appear in the bar.
     */
    HashMap<String, LibPageLayoutFragment> tabFragments;
    /**
     * Names of tabs that are not reload tabs and whose config lacks "layoutElements"; all are
     * requested in one batch call at the end of rendering.
     */
    JSONArray tabsToFetch;
    /**
     * Built once per tab at render time and reused on every selection change by applyTabTheme, so
     * alpha set on a drawable stays on that instance.
     */
    HashMap<String, Drawable> tabSelectedDrawables;
    HashMap<String, Drawable> tabUnSelectedDrawables;
    /**
     * Theme attribute maps for the two tab states; they are filled in loadData and read when
     * drawables, padding, opacity and fonts are applied.
     */
    HashMap<String, Integer> tabSelectedAttrs;
    HashMap<String, Integer> tabUnSelectedAttrs;
    HashMap<String, Integer> selectedFontAttrs;
    HashMap<String, Integer> unselectedFontAttrs;
    /**
     * The selected and unselected tab background URLs are first set from the theme in
     * downloadImages, then overwritten with each tab's own config values every time
     * setAllTabImages runs.
     */
    String tabSelectedBgImageURL;
    String tabUnselectedBgImageURL;
    String outerBgImageURL;
    String tabGroupBgImageURL;
    /**
     * Raw config of each tab by name, read later by the measurement helpers, setAllTabImages and
     * the fetch task.
     */
    HashMap<String, JSONObject> tabJSONData;
    /**
     * Tabs whose config has reloadContent true; they are fetched from the server on every
     * selection instead of being shown from memory.
     */
    ArrayList<String> tabsToReload;
    String initiallyActiveTabName;
    String currentSelectedTabName;
    /**
     * The tab restored from the saved index; its first selection fetches content instead of
     * showing the fragment directly, and is then cleared to null.
     */
    TabLayout.Tab fetchAndLoadTab;
    String interTabLineColor;
    /**
     * Divider values are in pixels, converted from dp in getInterTabAttributes; the four line
     * paddings are only read when the line width is above zero.
     */
    int interTabLineWidth = 0;
    int interTabLineBottomPadding = 0;
    int interTabLineTopPadding = 0;
    int interTabLineLeftPadding = 0;
    int interTabLineRightPadding = 0;
    int interTabPadding = 0;

    /**
     * Keys looked up in the attribute maps for lines-style edges; each width is multiplied by one
     * dp in pixels in getTabDrawableWithBorder.
     */
    private static final String TOP_LINE_WIDTH = "topLineWidth";
    private static final String TOP_LINE_CLR = "topLineColor";
    private static final String BOT_LINE_WIDTH = "bottomLineWidth";
    private static final String BOT_LINE_CLR = "bottomLineColor";
    private static final String LT_LINE_WIDTH = "leftLineWidth";
    private static final String LT_LINE_CLR = "leftLineColor";
    private static final String RT_LINE_WIDTH = "rightLineWidth";
    private static final String RT_LINE_CLR = "rightLineColor";

    /**
     * Raw "tabs" array from loadData; loadPageElementView reads its length directly, so loadData
     * with a "tabs" key must run before rendering.
     */
    JSONArray tabsArray;

    public TabsLayoutElement(FragmentActivity context) {
        super(context);
    }

    /**
     * Reads style, tabs and the initially active tab name, resolves the theme attribute maps and
     * divider settings, and queues image downloads, always returning true. tabStyle is assigned
     * first because every theme lookup picks its root from it, and tabsArray and tabCount are set
     * before downloadImages walks them. Without "tabs", tabsArray stays null and tabCount keeps
     * its value, so on a first load the download loop runs zero times.
     */
    @Override
    public boolean loadData(JSONObject rawData) throws JSONException {
        super.loadData(rawData);
        if (rawData.has("tabStyle")) {
            tabStyle = rawData.getString("tabStyle");
        }
        if (rawData.has("tabs")) {
            tabsArray = rawData.getJSONArray("tabs");
            tabCount = tabsArray.length();
            tabCount = tabsArray.length();
        }
        if (rawData.has("initiallyActiveTabName")) {
            initiallyActiveTabName = rawData.getString("initiallyActiveTabName");
        }
        // Recreated on each load so reload names from earlier data don't carry over;
        // loadPageElementView appends to it.
        tabsToReload = new ArrayList<>();

        tabSelectedAttrs = new HashMap<>();
        tabUnSelectedAttrs = new HashMap<>();
        selectedFontAttrs = new HashMap<>();
        unselectedFontAttrs = new HashMap<>();
        // The empty maps created just above are replaced by the maps the theme returns.
        tabSelectedAttrs = getTabAttributesFromTheme(true);
        tabUnSelectedAttrs = getTabAttributesFromTheme(false);
        selectedFontAttrs = getFontAttributesFromTheme(true);
        unselectedFontAttrs = getFontAttributesFromTheme(false);
        // Fills the divider and spacing fields later read by applyInterTabPadding, fixDividers and
        // applyTheme.
        getInterTabAttributes();
        downloadImages();

        return true;
    }

    /**
     * Saves the selected index under "lastSelectedIndex_" plus the element id, the key
     * loadPageElementView looks for in arguments, then pauses each tab fragment. tabs must already
     * exist when outState is given. If nothing is selected the saved value is -1, getTabAt(-1)
     * returns null on restore, and the configured initial tab is used.
     */
    @Override
    public void onPause(Bundle outState) {
        if (outState != null) {
            String resumeTabIndexBundleKey = "lastSelectedIndex_" + layoutElementID;
            int selectedTabIndex = tabs.getSelectedTabPosition();
            outState.putInt(resumeTabIndexBundleKey, selectedTabIndex);
        }

        if (tabFragments != null) {
            for (String tabName : tabFragments.keySet()) {
                LibPageLayoutFragment fragment = tabFragments.get(tabName);
                fragment.onPause();
            }
        }
    }

    /**
     * Inflates the tabs layout and tags it with an empty string, so the tag check in
     * loadPageElementView doesn't treat the new view as already rendered.
     */
    @Override
    public View getPageElementView(FragmentActivity context, int pageParam_id) {
        pageLayoutElementView = LayoutInflater.from(context).inflate(R.layout.lib_ple_tabs_layout, null);
        pageLayoutElementView.setTag("");

        loadPageElementView(context, pageParam_id, false);

        return pageLayoutElementView;
    }

    /**
     * Builds every tab, its fragment and its drawables, wires the selection listener, restores or
     * picks the first active tab, fixes the bar height, reports the measured height and starts the
     * batch fetch. It returns early when there is no view, when a load is already in progress or
     * done, or when the view tag already equals the element id.
     */
    @Override
    public void loadPageElementView(FragmentActivity activity, int pageParam_id, boolean loadHiddenChildren) {
        if (pageLayoutElementView == null) {
            return;
        }

        if (isLoadingOrRendered())
            return;
        // Marked before any work so a nested or repeated call returns at the check above.
        isRendered = true;

        final View elementView = pageLayoutElementView;
        // The tag is set to the element id near the end of this method, so a view that finished
        // rendering is not built twice.
        if (elementView.getTag().toString().equals(layoutElementID)) return;

        final View content = elementView.findViewById(R.id.simpleFrameLayout);
        tabPanel_id = View.generateViewId();
        content.setId(tabPanel_id);

        // All per-render collections start empty, so a second render does not keep drawables or
        // fragments from the first.
        tabFragments = new HashMap<>();
        tabsToFetch = new JSONArray();
        tabSelectedDrawables = new HashMap<>();
        tabUnSelectedDrawables = new HashMap<>();
        tabJSONData = new HashMap<>();

        int tabCount = tabsArray.length();

        tabs = (TabLayout)elementView.findViewById(R.id.tabs);
        // Selection is shown only through the background drawables swapped in applyTabTheme.
        tabs.setSelectedTabIndicator(null); //remove default tab indicator, if any

        if (getTabWidthSetting().equals(TAB_WIDTH_EQUALWIDTH)) {
            tabs.setTabMode(TabLayout.MODE_FIXED);
        }


        // The loop keeps going after a match, so with duplicate names the last matching tab wins;
        // 0 is used when no name matches.
        int initiallyActiveTabIndex = 0;
        for (int j = 0; j < tabCount; j++) {
            try {
                JSONObject tabConfig = tabsArray.getJSONObject(j);
                // A tab without "name" uses "" as its key in every map, which also matches an
                // initiallyActiveTabName of "".
                String tabName = "";
                if (tabConfig.has("name")) {
                    tabName = tabConfig.getString("name");
                }
                tabJSONData.put(tabName, tabConfig);

                if (tabName.equals(initiallyActiveTabName)) {
                    initiallyActiveTabIndex = j;
                }

                // Each fragment gets the element's arguments plus flags that make it render
                // embedded, without its own toolbar or bottom navigation.
                Bundle args = new Bundle();
                args.putAll(arguments);
                args.putString("detail_type", "PageLayout");
                args.putBoolean("display_toolbar", false);
                args.putBoolean("display_bottomnav", false);
                args.putBoolean("is_in_group", true);
                args.putString("title",this.getParentPage().getTitle());

                //force a tab content reload if reloadContent attribute is set
                if (tabConfig.has("reloadContent") && tabConfig.getBoolean("reloadContent") == true) {
                    tabsToReload.add(tabName);
                } else {
                    //Fetch the tab's layoutElements from server if it is not already present with the tab's JSON data
                    if (tabConfig.has("layoutElements") == false) {
                        tabsToFetch.put(tabName);
                    }
                }

                // A fragment is created even for tabs with no elements yet; loadTabContent shows a
                // placeholder until the fetch fills it.
                LibPageLayoutFragment layout = (LibPageLayoutFragment)FragmentFactory.createFragment(args);
                layout.setApiResponseHandler(apiResponseHandler);
                layout.setNavigationHandler(navigationHandler);

                //Render the layoutElements if they are present with the tab's config JSON
                if (tabConfig.has("layoutElements")) {
                    layout.setLayoutElements(EmbeddedPageLayoutElement.getEmbeddedElementsList(tabConfig.getJSONArray("layoutElements"), uniqLayoutElementID));
                }
                layout.setPageParametersMap(pageParametersMap);
                tabFragments.put(tabName, layout);
                TabLayout.Tab tab = tabs.newTab();
                View tabView = LayoutInflater.from(context).inflate(R.layout.lib_ple_tab_layout, null);
                TextView labelView = (TextView) tabView.findViewById(R.id.tabLabel);
                if (tabConfig.has("label")) {
                    labelView.setText(tabConfig.getString("label"));
                }
                tab.setCustomView(tabView);
                tab.setContentDescription(labelView.getText());
                // The tag carries the tab name, which the listener, theme and image code use to
                // find the tab's config, fragment and drawables.
                tab.setTag(tabName);
                tabs.addTab(tab);

                //create all background drawables and store as a property. This tab's specific background image need to be set later
                if (tabStyle.equals(TAB_STYLE_LINES)) {
                    tabSelectedDrawables.put(tabName, getTabDrawableWithBorder(tabSelectedAttrs, j));
                    tabUnSelectedDrawables.put(tabName, getTabDrawableWithBorder(tabUnSelectedAttrs, j));
                } else if (tabStyle.equals(TAB_STYLE_BUTTONS)) {
                    tabSelectedDrawables.put(tabName, getTabDrawable(tabSelectedAttrs, j, true));
                    tabUnSelectedDrawables.put(tabName, getTabDrawable(tabUnSelectedAttrs, j, true));
                } else {
                    //segments style tabs
                    tabSelectedDrawables.put(tabName, getTabDrawable(tabSelectedAttrs, j, false));
                    tabUnSelectedDrawables.put(tabName, getTabDrawable(tabUnSelectedAttrs, j, false));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Needs every tab's custom view, so it runs after all tabs are added.
        applyInterTabPadding();

        // On selection the tab is restyled, dividers are updated and the current name is recorded;
        // reload tabs and the restored tab go through a single-tab fetch, whose completion loads
        // the panel, while others are shown straight from their fragment.
        TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                applyTabTheme(tab);
                fixDividers();

                currentSelectedTabName = tab.getTag().toString();

                if (tabsToReload.contains(currentSelectedTabName)) {
                    fetchAndLoadTab = null;
                    new FetchTabContentTask(context, currentSelectedTabName).execute((Void)null);
                } else if (tab == fetchAndLoadTab) {
                    fetchAndLoadTab = null;
                    new FetchTabContentTask(context, currentSelectedTabName).execute((Void)null);
                } else {
                    loadTabContent(currentSelectedTabName);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Only restyles; the panel content is replaced by the next selected tab.
                applyTabTheme(tab);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        };

        tabs.addOnTabSelectedListener(tabSelectedListener);

        // Restores the index saved in onPause. With two tabs and a saved index of 2, getTabAt
        // returns null, fetchAndLoadTab stays null and the initial index is kept.
        String resumeTabIndexBundleKey = "lastSelectedIndex_" + layoutElementID;
        if (arguments != null && arguments.containsKey(resumeTabIndexBundleKey)) {
            int savedTabIndex = arguments.getInt(resumeTabIndexBundleKey);
            fetchAndLoadTab = tabs.getTabAt(savedTabIndex);
            if (fetchAndLoadTab != null) //only restore the tab if it still exists
                initiallyActiveTabIndex = savedTabIndex;
        }
        // TabLayout selects the first tab automatically when it is added to an empty bar, before
        // the listener exists, so selecting index 0 here is a reselect and does not reach
        // onTabSelected.
        tabs.getTabAt(initiallyActiveTabIndex).select();

        if (initiallyActiveTabIndex == 0) {
            // Covers that case by calling the listener directly, so the first tab's content and
            // theme are loaded.
            tabSelectedListener.onTabSelected(tabs.getTabAt(0)); //trying to fire the tab select event manually
        }

        // Runs after all tabs and attribute maps exist, because the height is the largest estimate
        // over every tab.
        setTabLayoutHeight();

        // Marks the view as rendered for the early check and is the key passed to the layout
        // handler with the height.
        elementView.setTag(layoutElementID);
        if (layoutHandler != null) {
            elementView.setTag(layoutElementID);
            ViewTreeObserver vto = elementView.getViewTreeObserver();

            // Waits for the first layout pass with a non-zero height, reports it, and removes
            // itself so the height is reported only once.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int height = elementView.getMeasuredHeight();
                    if (height > 0) {
                        elementView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        if (layoutHandler != null) {
                            layoutHandler.setElementHeight(elementView.getTag().toString(), height);
                        }
                    }
                }
            });
        }
        elementView.clearFocus();

        // Fetched in one call without a progress indicator; the panel reloads afterwards only if
        // the selected tab is among these names.
        if (tabsToFetch != null && tabsToFetch.length() > 0) {
            MHCAsyncTask task = new FetchTabContentTask(context, tabsToFetch);
            task.showProgress(false);
            task.execute((Void)null);
        }
    }

    /**
     * Shows a tab's fragment in the shared panel, or a placeholder when the fragment has no
     * elements yet. Nothing happens when the parent page is not visible or the panel is missing.
     * Modal pages use the page's child fragment manager, others the activity's. The commit runs
     * only while the activity is resumed and not finishing or destroyed, because committing after
     * state is saved throws IllegalStateException; otherwise the transaction is dropped and the
     * panel keeps its old content until the next selection or fetch.
     */
    private void loadTabContent(final String tabName) {
        if (!getParentPage().isVisible() ) {
            return;
        }

        View parentView = pageLayoutElementView.findViewById(tabPanel_id);
        if (parentView == null) return;

        Fragment contentFragment = tabFragments.get(tabName);
        if (!((LibPageLayoutFragment) contentFragment).hasLayoutElements()) {
            contentFragment = new PlaceholderFragment();
        }

        FragmentManager fm;
        if (this.getParentPage().isDisplayedModally()) {
            fm = this.getParentPage().getChildFragmentManager();
        } else {
            fm = context.getSupportFragmentManager();
        }

        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.setReorderingAllowed(true);
        // replace detaches whatever is in the panel, so only one tab's content is attached at a
        // time.
        fragmentTransaction.replace(tabPanel_id, contentFragment);
        if (context.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)
                && !context.isFinishing() && !context.isDestroyed()) {
            fragmentTransaction.commit();
        }
    }

    /**
     * Styles the outer container, the tab group and its alignment, each tab, optional spacing and
     * the content panel; it does nothing before the tabs exist.
     */
    @Override
    public void applyTheme() {
        if (tabs == null) return;


        /*
            1. Apply the group wrapper outer themes
         */
        View wrapperOuter = pageLayoutElementView.findViewById(R.id.tabControlContainer);
        //check if the outer container has a background image to apply

        Bitmap bitmap1 = Utils.getServerSideImage(outerBgImageURL);
        // If no bitmap is returned for the outer background URL, the outer container is styled
        // with a null image.
        Drawable backgroundImage = null;
        if (bitmap1 != null) {
            backgroundImage = new BitmapDrawable(context.getResources(), bitmap1);
        }
        ThemeManager.styleTabControlGroupOuterContainer(wrapperOuter, tabStyle, backgroundImage);


        /*
            2. Apply the group inner themes
         */
        View tabControlGroup = pageLayoutElementView.findViewById(R.id.tabControlGroup);
        ThemeManager.styleTabControlGroup(tabControlGroup, tabStyle);

        //Apply the alignment of the tab group
        String tabsAlignment = getTabsAlignment();
        int tabsAlignmentGravity;
        if (tabsAlignment.equals("left")) {
            tabsAlignmentGravity = Gravity.LEFT;
        } else if (tabsAlignment.equals("right")) {
            tabsAlignmentGravity = Gravity.RIGHT;
        } else {
            tabsAlignmentGravity = Gravity.CENTER; //default to center aligned
        }

        // Center keeps the inflated layout; left or right moves the group by gravity and makes the
        // TabLayout wrap its content so it can shift to that side.
        if (tabsAlignmentGravity != Gravity.CENTER) {
            FrameLayout.LayoutParams tabGroupLayoutParams = (FrameLayout.LayoutParams) tabControlGroup.getLayoutParams();
            tabGroupLayoutParams.gravity = tabsAlignmentGravity;
            tabControlGroup.setLayoutParams(tabGroupLayoutParams);

            //Setting the tabs layout to wrap the content.
            RelativeLayout.LayoutParams tabLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            tabs.setLayoutParams(tabLayout);
        }

        /*
            3. Apply tab theme
         */
        for (int k = 0; k < tabs.getTabCount(); k ++) {
            TabLayout.Tab tab = tabs.getTabAt(k);
            applyTabTheme(tab);
        }

        /*
            3.1 (Optional) Apply the inter tab spacing when no divider lines are used
         */
        if (interTabLineWidth == 0 && interTabPadding > 0) {
            applyInterTabSpacing();
        }

        /*
            4. Style the container panel
         */
        View tabPanel = pageLayoutElementView.findViewById(tabPanel_id);
        ThemeManager.styleTabPanel(tabPanel, tabStyle);
    }

    /**
     * Hides the divider on the selected tab, the last tab and the tab just before the selected
     * one, so no line touches the selected tab or trails the bar. With four tabs and tab 2
     * selected, dividers of tabs 1, 2 and 3 are hidden and only tab 0 shows one.
     */
    private void fixDividers() {
        if (interTabLineWidth == 0) return;

        for (int k = 0; k < tabs.getTabCount(); k ++) {
            TabLayout.Tab tab = tabs.getTabAt(k);
            View tabView = tab.getCustomView();
            View divider = tabView.findViewById(R.id.tabDivider);
            if (tab.isSelected() || tab.getPosition() == tabCount-1 || tab.getPosition() == tabs.getSelectedTabPosition()-1) {
                divider.setVisibility(View.INVISIBLE);
            } else {
                divider.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Colors and sizes each tab's divider once at render time; the color must be a string
     * Color.parseColor accepts, such as "#RRGGBB", or it throws IllegalArgumentException.
     */
    private void applyInterTabPadding() {
        if (interTabLineWidth == 0) return;

        for (int k = 0; k < tabs.getTabCount(); k ++) {
            TabLayout.Tab tab = tabs.getTabAt(k);
            View tabView = tab.getCustomView();
            View divider = tabView.findViewById(R.id.tabDivider);
            if (interTabLineColor != null) {
                divider.setBackgroundColor(Color.parseColor(interTabLineColor));
            }
            LinearLayout.LayoutParams lineDivider = (LinearLayout.LayoutParams) divider.getLayoutParams();
            lineDivider.width = interTabLineWidth;
            lineDivider.setMargins(interTabLineLeftPadding, interTabLineTopPadding, interTabLineRightPadding, interTabLineBottomPadding);
        }
    }

    /**
     * Adds horizontal margins so neighbouring tabs sit 2 × interTabPadding apart: with 8 px and
     * three tabs the margins are (0,0,8,0), (8,0,8,0) and (8,0,0,0). A single tab takes the first
     * branch.
     */
    private void applyInterTabSpacing() {
        if (interTabPadding == 0) return;

        for (int k = 0; k < tabs.getTabCount(); k ++) {
            TabLayout.Tab tab = tabs.getTabAt(k);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tab.view.getLayoutParams();
            if (k == 0) {
                lp.setMargins(0,0,interTabPadding,0);
            } else if (k == tabCount-1) {
                lp.setMargins(interTabPadding,0,0,0);
            } else {
                lp.setMargins(interTabPadding,0,interTabPadding,0);
            }
        }
    }

    /**
     * Applies the state-specific background, opacity, padding, label font and images to one tab,
     * choosing the selected or unselected set from tab.isSelected(). It is called for both tabs on
     * each selection change and for all tabs in applyTheme.
     */
    private void applyTabTheme(TabLayout.Tab tab) {
        HashMap<String, Integer> _tabAttrs = tabSelectedAttrs;
        HashMap<String, Integer> _fontAttrs = selectedFontAttrs;
        HashMap<String, Drawable> backgroundElems = tabSelectedDrawables;

        if (!tab.isSelected()) {
            _tabAttrs = tabUnSelectedAttrs;
            _fontAttrs = unselectedFontAttrs;
            backgroundElems = tabUnSelectedDrawables;
        }

        View tabView = tab.view;
        tabView.setBackgroundDrawable(backgroundElems.get(tab.getTag().toString()));

        //set opacity
        if (_tabAttrs.containsKey(Theme.OPACITY)) {
            // Opacity is a percentage mapped to 0–255 with integer division: 50 gives 50 * 255 /
            // 100 = 127.
            int opacity = (_tabAttrs.get(Theme.OPACITY) * 255 / 100);
            if (tabView.getBackground() != null) {
                tabView.getBackground().setAlpha(opacity);
            }
        }

        //set tab padding, if specified
        if (ThemeManager.hasPaddingAttributes(_tabAttrs)) {
            tabView.setPadding( _tabAttrs.get(Theme.LEFT_PADDING), _tabAttrs.get(Theme.TOP_PADDING) , _tabAttrs.get(Theme.RIGHT_PADDING), _tabAttrs.get(Theme.BOTTOM_PADDING));
        }

        //set font attributes
        TextView tabTitle = tab.getCustomView().findViewById(R.id.tabLabel);
        if (tabTitle != null) {
            ThemeManager._applyFontAttributes(tabTitle, _fontAttrs);
        }

        // Images depend on the selection state, so they are swapped on every restyle.
        setAllTabImages(tab);
    }

    /**
     * Fixes the bar height to the largest estimate over every tab in both states, so switching
     * selection never needs more room.
     */
    private void setTabLayoutHeight() {

        int tabHeight = 0;
        for (int x=0;x<tabs.getTabCount();x++) {
            TabLayout.Tab tab = tabs.getTabAt(x);
            String tabName = tab.getTag().toString();
            View tabView = tab.getCustomView();
            TextView tabTitle = tabView.findViewById(R.id.tabLabel);
            String label = tabTitle.getText().toString();

            int height1 = _getTabHeight(tabName, label, true);
            if (height1 > tabHeight) {
                tabHeight = height1;
            }

            int height2 = _getTabHeight(tabName, label, false);
            if (height2 > tabHeight) {
                tabHeight = height2;
            }
        }

        ViewGroup.LayoutParams lparams = tabs.getLayoutParams();
        lparams.height = tabHeight;
        tabs.setLayoutParams(lparams);
    }

    /**
     * Estimates one tab's height in pixels: the label height measured at its available width, plus
     * the image heights and the tab's vertical padding summed and converted from dp. The font map
     * must hold a font size or unboxing throws. For example, an image total of 30 and paddings of
     * 10 give 40, which at density 2.0 adds 80 pixels to the text height.
     */
    private int _getTabHeight(String tabName, String label, boolean isSelected ) {
        HashMap<String, Integer> fontAttrs = selectedFontAttrs;
        if (isSelected == false) {
            fontAttrs = unselectedFontAttrs;
        }
        TextView textView = new TextView(context);
        textView.setText(label);
        ThemeManager._applyFontAttributes(textView, fontAttrs);

        int fontSize = fontAttrs.get(Theme.FONT_SIZE);

        int labelWidth = _getTabLabelWidth(tabName, isSelected);
        Typeface tf = textView.getTypeface();
        int textHeight = UIHelper.measureTextViewHeight(context, label, fontSize, labelWidth, tf, 0);

        int aspectRatioHeight = _getTabVericalImageSizes(tabName, isSelected); //image height
        int paddings = _getTabVerticalPadding(isSelected);
        int newHeight = (int)UIHelper.convertDpToPixel(aspectRatioHeight + paddings, context);

        int totalHeight = textHeight + newHeight;

        return totalHeight;
    }

    /**
     * Returns the width a label can wrap in: device width minus the group and outer group
     * horizontal margins and padding and the tab's horizontal padding. For content width that
     * whole value is returned; for equal width it is split by tab count and the state's leading
     * and trailing image widths, each plus image padding, are subtracted. For example, 1080 px
     * over 3 tabs gives 360, and a 24-wide leading image with 16 px padding leaves 320.
     */
    private int _getTabLabelWidth(String tabName, boolean isTabSelected) {
        int deviceWidth = (int) (UIHelper.getDeviceWidth(context) - UIHelper.convertDpToPixel( _getTabControlGroupOuterMarginsAndPadding() +  _getTabControlGroupMarginsAndPadding() + _getTabHorizontalPadding(isTabSelected), context));
        if (getTabWidthSetting().equals(TAB_WIDTH_CONTENTWIDTH)) {
            return deviceWidth;
        }

        int tabWidth = deviceWidth/tabs.getTabCount();

        //Get Image elements first, then subtract the width from tabWidth
        int horizontalPadding = (int)UIHelper.convertDpToPixel(_getTabImageHorizontalPadding(isTabSelected), context);
        try {
            JSONObject tabJSON = tabJSONData.get(tabName);

            if (isTabSelected == true) {
                //left
                if (tabJSON.has("leadingSelectedImageURL")) {
                    tabWidth = tabWidth - tabJSON.getInt("leadingSelectedImageWidth") - horizontalPadding;
                }
                //right
                if (tabJSON.has("trailingSelectedImageURL")) {
                    tabWidth = tabWidth - tabJSON.getInt("trailingSelectedImageWidth") - horizontalPadding;
                }
            } else {
                //left
                if (tabJSON.has("leadingDeselectedImageURL")) {
                    tabWidth = tabWidth - tabJSON.getInt("leadingDeselectedImageWidth") - horizontalPadding;
                }
                //right
                if (tabJSON.has("trailingDeselectedImageURL")) {
                    tabWidth = tabWidth - tabJSON.getInt("trailingDeselectedImageWidth") - horizontalPadding;
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return tabWidth;
    }

    /**
     * Adds each top and bottom image height for the given state plus image padding; 0 when the tab
     * has neither. The padding comes from the selected-state theme object in both states.
     */
    private int _getTabVericalImageSizes(String tabName, boolean isTabSelected) {
        int imageHeight = 0;
        int padding = (int)UIHelper.convertDpToPixel(_getTabImageVerticalPadding(true),context);
        try {
            JSONObject tabJSON = tabJSONData.get(tabName);

            if (isTabSelected == true) {
                //top
                if (tabJSON.has("topSelectedImageURL")) {
                    imageHeight = imageHeight + tabJSON.getInt("topSelectedImageHeight") + padding;
                }

                //bottom
                if (tabJSON.has("bottomSelectedImageURL")) {
                    imageHeight = imageHeight + tabJSON.getInt("bottomSelectedImageHeight") + padding;
                }
            } else {
                //top
                if (tabJSON.has("topDeselectedImageURL")) {
                    imageHeight = imageHeight + tabJSON.getInt("topDeselectedImageHeight") + padding;
                }

                //bottom
                if (tabJSON.has("bottomDeselectedImageURL")) {
                    imageHeight = imageHeight + tabJSON.getInt("bottomDeselectedImageHeight") + padding;
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return imageHeight;
    }

    /**
     * Sums two paddings from the state's tab control theme object; a missing key counts as 0, and
     * any exception returns the partial sum. The three helpers below follow the same pattern for
     * other keys.
     */
    private int _getTabHorizontalPadding(boolean isTabSelected ) {
        int paddings = 0;
        try {
            JSONObject tabObj = _getTabControlThemeObject(isTabSelected);
            paddings =  Utils.parseJSONGetInt(tabObj, Theme.RIGHT_PADDING, 0);
            paddings +=  Utils.parseJSONGetInt(tabObj, Theme.LEFT_PADDING, 0);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return paddings;
    }

    private int _getTabVerticalPadding(boolean isTabSelected ) {
        int paddings = 0;
        try {
            JSONObject tabObj = _getTabControlThemeObject(isTabSelected);
            paddings =  Utils.parseJSONGetInt(tabObj, Theme.TOP_PADDING, 0);
            paddings +=  Utils.parseJSONGetInt(tabObj, Theme.BOTTOM_PADDING, 0);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return paddings;
    }

    private int _getTabImageHorizontalPadding(boolean isTabSelected ) {
        int paddings = 0;
        try {
            JSONObject tabObj = _getTabControlThemeObject(isTabSelected);
            paddings =  Utils.parseJSONGetInt(tabObj, Theme.IMAGE_RIGHT_PADDING, 0);
            paddings +=  Utils.parseJSONGetInt(tabObj, Theme.IMAGE_LEFT_PADDING, 0);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return paddings;
    }

    private int _getTabImageVerticalPadding(boolean isTabSelected ) {
        int paddings = 0;
        try {
            JSONObject tabObj = _getTabControlThemeObject(isTabSelected);
            paddings =  Utils.parseJSONGetInt(tabObj, Theme.IMAGE_TOP_PADDING, 0);
            paddings +=  Utils.parseJSONGetInt(tabObj, Theme.IMAGE_BOTTOM_PADDING, 0);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return paddings;
    }

    /**
     * Adds left and right padding and margins of the outer group theme section; 0 when the section
     * is absent.
     */
    int _getTabControlGroupOuterMarginsAndPadding() {
        int val = 0;
        try {
            JSONObject themeObj = _getTabsThemeObject();
            if (themeObj.has(Theme.TAB_CONTROL_GROUP_OUTER)) {
                themeObj = themeObj.getJSONObject(Theme.TAB_CONTROL_GROUP_OUTER);
                val = Utils.parseJSONGetInt(themeObj, Theme.LEFT_PADDING, 0);
                val += Utils.parseJSONGetInt(themeObj, Theme.LEFT_MARGIN, 0);
                val += Utils.parseJSONGetInt(themeObj, Theme.RIGHT_PADDING, 0);
                val += Utils.parseJSONGetInt(themeObj, Theme.RIGHT_MARGIN, 0);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return val;
    }

    /**
     * Same sum for the inner tab group section.
     */
    int _getTabControlGroupMarginsAndPadding() {
        int val = 0;
        try {
            JSONObject themeObj = _getTabsThemeObject();
            if (themeObj.has(Theme.TAB_CONTROL_GROUP)) {
                themeObj = themeObj.getJSONObject(Theme.TAB_CONTROL_GROUP);
                val = Utils.parseJSONGetInt(themeObj, Theme.LEFT_PADDING, 0);
                val += Utils.parseJSONGetInt(themeObj, Theme.LEFT_MARGIN, 0);
                val += Utils.parseJSONGetInt(themeObj, Theme.RIGHT_PADDING, 0);
                val += Utils.parseJSONGetInt(themeObj, Theme.RIGHT_MARGIN, 0);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return val;
    }

    /**
     * Starts a background fetch for a URL that is non-empty and not already available; nothing
     * here waits for it, so the image may arrive after rendering.
     */
    private void _downloadImage(String imageURL) {
        if (imageURL != null && !imageURL.isEmpty() && !MhcUser.isImageAvailable(imageURL)) {
            FetchServerSidePlainImage task = new FetchServerSidePlainImage(context, imageURL, null, false);
            task.execute((Void) null); //Download all the images from server for using them later
        }
    }

    /**
     * Starts downloads for up to eight optional images per tab, then for the outer, group,
     * unselected and selected tab backgrounds named by the theme, storing those four theme URLs in
     * fields. An exception in one tab's config skips that tab's remaining images only.
     */
    private void downloadImages() {
        for (int p = 0; p < tabCount; p++) {
            try {
                JSONObject tabConfig = tabsArray.getJSONObject(p);

                /*
                    Tab wrapper - individual tab:
                    Downloading the individual tab background images
                 */
                if (tabConfig.has("backgroundSelectedImageURL")) {
                    _downloadImage(tabConfig.getString("backgroundSelectedImageURL"));
                }
                if (tabConfig.has("backgroundDeselectedImageURL")) {
                    _downloadImage(tabConfig.getString("backgroundDeselectedImageURL"));
                }

                /*
                    Tab wrapper - Images
                 */
                //download left images if available
                if (tabConfig.has("leadingSelectedImageURL")) {
                    _downloadImage(tabConfig.getString("leadingSelectedImageURL"));
                }
                if (tabConfig.has("leadingDeselectedImageURL")) {
                    _downloadImage(tabConfig.getString("leadingDeselectedImageURL"));
                }

                //download right images if available
                if (tabConfig.has("trailingSelectedImageURL")) {
                    _downloadImage(tabConfig.getString("trailingSelectedImageURL"));
                }
                if (tabConfig.has("trailingDeselectedImageURL")) {
                    _downloadImage(tabConfig.getString("trailingDeselectedImageURL"));
                }

                //download top images if available
                if (tabConfig.has("topSelectedImageURL")) {
                    _downloadImage(tabConfig.getString("topSelectedImageURL"));
                }
                if (tabConfig.has("topDeselectedImageURL")) {
                    _downloadImage(tabConfig.getString("topDeselectedImageURL"));
                }

                //download bottom images if available
                if (tabConfig.has("bottomSelectedImageURL")) {
                    _downloadImage(tabConfig.getString("bottomSelectedImageURL"));
                }
                if (tabConfig.has("bottomDeselectedImageURL")) {
                    _downloadImage(tabConfig.getString("bottomDeselectedImageURL"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /*
            Downloading the outer wrapper and tab group background images
         */
        Theme appTheme = MhcUser.getInstance().theme;
        ArrayList<String> themePath = new ArrayList<>();
        themePath.add(_getTabsThemeName());
        themePath.add(Theme.TAB_CONTROL_GROUP_OUTER);
        outerBgImageURL = appTheme.getBackgroundImageURL(themePath);
        if (outerBgImageURL != null)
            _downloadImage(outerBgImageURL);

        //download the Tab Group Background image
        themePath = new ArrayList<>();
        themePath.add(_getTabsThemeName());
        themePath.add(Theme.TAB_CONTROL_GROUP);
        tabGroupBgImageURL = appTheme.getBackgroundImageURL(themePath);
        if (tabGroupBgImageURL != null)
            _downloadImage(tabGroupBgImageURL);

        //download the Unselected Tab's Background image and set property
        themePath = new ArrayList<>();
        themePath.add(_getTabsThemeName());
        themePath.add(Theme.TAB_CONTROL);
        tabUnselectedBgImageURL = appTheme.getBackgroundImageURL(themePath);
        if (tabUnselectedBgImageURL != null)
            _downloadImage(tabUnselectedBgImageURL);

        //download the Selected Tab's Background image and set property
        themePath.add(Theme.SELECTED);
        tabSelectedBgImageURL = appTheme.getBackgroundImageURL(themePath);
        if (tabSelectedBgImageURL != null)
            _downloadImage(tabSelectedBgImageURL);
    }

    //Create a rounded rectangle with a border
    private GradientDrawable getTabDrawable(HashMap<String,Integer> attrs, int tabIndex, boolean isRoundNeeded) {

        // A rounded end value forces all corners round, otherwise the plain corner radius is used;
        // the radii set just below are always replaced by the call after the stroke. The stroke is
        // added only with a border color, at 2 px unless a border width is given.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);

        int radius = 0;
        if (attrs.containsKey(Theme.CALC_ROUNDED_END)) {
            radius = attrs.get(Theme.CALC_ROUNDED_END).intValue();
            isRoundNeeded = true;
        } else if (attrs.containsKey(Theme.CORNER_RADIUS)) {
            radius = attrs.get(Theme.CORNER_RADIUS).intValue();
        }
        if (radius > 0) {
            drawable.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        }

        int borderWidth = 2;

        if (attrs.containsKey(Theme.BGCOLOR)) {
            if (attrs.get(Theme.BGCOLOR).intValue() != android.R.color.transparent) {
                drawable.setColor(attrs.get(Theme.BGCOLOR).intValue()); //Bg color
            }
        }

        if (attrs.containsKey(Theme.BORDER_WIDTH)) {
            borderWidth = attrs.get(Theme.BORDER_WIDTH).intValue();
        }
        if (attrs.containsKey(Theme.BORDER_COLOR)) {
            drawable.setStroke(borderWidth, attrs.get(Theme.BORDER_COLOR).intValue());
        }

        // Radii come in pairs for top-left, top-right, bottom-right and bottom-left. With radius
        // 10, tab 0 of three gets {10,10,0,0,0,0,10,10}, the last gets the mirror, and middle tabs
        // are square; a single tab takes the first-tab branch.
        if (isRoundNeeded == true) {
            drawable.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        } else {
            if (tabIndex == 0) {
                drawable.setCornerRadii(new float[]{radius, radius, 0, 0,0, 0, radius, radius});
            } else if (tabIndex == tabCount-1) {
                drawable.setCornerRadii(new float[]{0, 0, radius, radius, radius, radius, 0, 0});
            } else {
                drawable.setCornerRadii(new float[]{0, 0, 0, 0,0, 0, 0, 0});
            }
        }

        return drawable;
    }

    /**
     * Wraps a fully rounded fill in a BorderDrawable with per-edge lines scaled by one dp. The
     * border color key is removed from the map passed in, so the removal persists in that shared
     * attribute map. Inner left and right edges get half width so two adjacent halves match a full
     * outer edge: with one dp of 3 px and a right width of 2, inner tabs get 3 px and the last tab
     * 6 px.
     */
    public BorderDrawable getTabDrawableWithBorder(HashMap<String,Integer> attrs, int tabIndex) {
        attrs.remove(Theme.BORDER_COLOR);
        GradientDrawable d = getTabDrawable(attrs, tabIndex, true);
        int borderWidth = Utils.getOneDp(context);
        BorderDrawable border = new BorderDrawable(d);
        if (attrs.containsKey(BOT_LINE_WIDTH) && attrs.get(BOT_LINE_WIDTH) > 0 && attrs.containsKey(BOT_LINE_CLR)) {
            border.setBottomBorder(borderWidth * attrs.get(BOT_LINE_WIDTH), attrs.get(BOT_LINE_CLR));
        }
        if (attrs.containsKey(TOP_LINE_WIDTH) && attrs.get(TOP_LINE_WIDTH) > 0 && attrs.containsKey(TOP_LINE_CLR)) {
            border.setTopBorder(borderWidth * attrs.get(TOP_LINE_WIDTH), attrs.get(TOP_LINE_CLR));
        }
        if (attrs.containsKey(RT_LINE_WIDTH) && attrs.get(RT_LINE_WIDTH) > 0 && attrs.containsKey(RT_LINE_CLR)) {
            if (tabIndex != tabCount-1) {
                border.setRightBorder(borderWidth * attrs.get(RT_LINE_WIDTH) / 2, attrs.get(RT_LINE_CLR));
            } else {
                border.setRightBorder(borderWidth * attrs.get(RT_LINE_WIDTH), attrs.get(RT_LINE_CLR));
            }
        }

        if (attrs.containsKey(LT_LINE_WIDTH) && attrs.get(LT_LINE_WIDTH) > 0 && attrs.containsKey(LT_LINE_CLR)) {
            if (tabIndex != 0) {
                border.setLeftBorder(borderWidth * attrs.get(LT_LINE_WIDTH)/2, attrs.get(LT_LINE_CLR));
            } else {
                border.setLeftBorder(borderWidth * attrs.get(LT_LINE_WIDTH), attrs.get(LT_LINE_CLR));
            }
        }
        return border;
    }

    /**
     * Shows the state's background image and the four edge images of one tab, hiding those the
     * config lacks. The two background URL fields are overwritten with this tab's config values,
     * or null. When a URL exists but no bitmap is returned, the background view keeps its previous
     * image and visibility. A URL without its width or height key throws, leaving the remaining
     * images as they were.
     */
    private void setAllTabImages(TabLayout.Tab tab) {
        View tabView = tab.getCustomView();
        AspectRatioImageView img_left = tabView.findViewById(R.id.imgOnLeft);
        AspectRatioImageView img_right = tabView.findViewById(R.id.imgOnRight);
        AspectRatioImageView img_top = tabView.findViewById(R.id.imgOnTop);
        AspectRatioImageView img_bottom = tabView.findViewById(R.id.imgOnBottom);

        ImageView bgImage = tabView.findViewById(R.id.background_view);

        JSONObject tabJSON;
        try {
            String tabName = tab.getTag().toString();
            tabJSON = tabJSONData.get(tabName);
            boolean isTabSelected = tab.isSelected();

            //check if we have background image, if yes apply that on the tab
            tabSelectedBgImageURL = null;
            if (tabJSON.has("backgroundSelectedImageURL")) {
                tabSelectedBgImageURL = tabJSON.getString("backgroundSelectedImageURL");
            }
            tabUnselectedBgImageURL = null;
            if (tabJSON.has("backgroundDeselectedImageURL")) {
                tabUnselectedBgImageURL = tabJSON.getString("backgroundDeselectedImageURL");
            }

            if (isTabSelected == true && tabSelectedBgImageURL != null && !tabSelectedBgImageURL.isEmpty()) {
                Bitmap tabSelectedBg = Utils.getServerSideImage(tabSelectedBgImageURL);
                if (tabSelectedBg != null) {
                    bgImage.setImageBitmap(tabSelectedBg);
                    bgImage.setVisibility(View.VISIBLE);
                }
            } else if (isTabSelected == false && tabUnselectedBgImageURL != null && !tabUnselectedBgImageURL.isEmpty()) {
                Bitmap tabUnSelectedBg = Utils.getServerSideImage(tabUnselectedBgImageURL);
                if (tabUnSelectedBg != null) {
                    bgImage.setImageBitmap(tabUnSelectedBg);
                    bgImage.setVisibility(View.VISIBLE);
                }
            } else {
                bgImage.setVisibility(View.GONE);
            }

            if (isTabSelected == true && tabJSON.has("leadingSelectedImageURL")) {
                _loadTabImage(img_left, tabJSON.getString("leadingSelectedImageURL"), tabJSON.getInt("leadingSelectedImageWidth"), tabJSON.getInt("leadingSelectedImageHeight"), tabSelectedAttrs);
            } else if (isTabSelected == false && tabJSON.has("leadingDeselectedImageURL")) {
                _loadTabImage(img_left, tabJSON.getString("leadingDeselectedImageURL"), tabJSON.getInt("leadingDeselectedImageWidth"), tabJSON.getInt("leadingDeselectedImageHeight"), tabUnSelectedAttrs);
            } else {
                _loadTabImage(img_left, "", 0, 0, null);
            }

            if (isTabSelected == true && tabJSON.has("trailingSelectedImageURL")) {
                _loadTabImage(img_right, tabJSON.getString("trailingSelectedImageURL"), tabJSON.getInt("trailingSelectedImageWidth"), tabJSON.getInt("trailingSelectedImageHeight"), tabSelectedAttrs);
            } else if (isTabSelected == false && tabJSON.has("trailingDeselectedImageURL")) {
                _loadTabImage(img_right, tabJSON.getString("trailingDeselectedImageURL"), tabJSON.getInt("trailingDeselectedImageWidth"), tabJSON.getInt("trailingDeselectedImageHeight"), tabUnSelectedAttrs);
            } else {
                _loadTabImage(img_right, "", 0, 0, null);
            }

            if (isTabSelected == true && tabJSON.has("topSelectedImageURL")) {
                _loadTabImage(img_top, tabJSON.getString("topSelectedImageURL"), tabJSON.getInt("topSelectedImageWidth"), tabJSON.getInt("topSelectedImageHeight"), tabSelectedAttrs);
            } else if (isTabSelected == false && tabJSON.has("topDeselectedImageURL")) {
                _loadTabImage(img_top, tabJSON.getString("topDeselectedImageURL"), tabJSON.getInt("topDeselectedImageWidth"), tabJSON.getInt("topDeselectedImageHeight"), tabUnSelectedAttrs);
            } else {
                _loadTabImage(img_top, "", 0, 0, null);
            }

            if (isTabSelected == true && tabJSON.has("bottomSelectedImageURL")) {
                _loadTabImage(img_bottom, tabJSON.getString("bottomSelectedImageURL"), tabJSON.getInt("bottomSelectedImageWidth"), tabJSON.getInt("bottomSelectedImageHeight"), tabSelectedAttrs);
            } else if (isTabSelected == false && tabJSON.has("bottomDeselectedImageURL")) {
                _loadTabImage(img_bottom, tabJSON.getString("bottomDeselectedImageURL"), tabJSON.getInt("bottomDeselectedImageWidth"), tabJSON.getInt("bottomDeselectedImageHeight"), tabUnSelectedAttrs);
            } else {
                _loadTabImage(img_bottom, "", 0, 0, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty URL hides the view. Otherwise width and height are scaled by device density, so 24
     * × 24 at 2.5 becomes 60 × 60, and tabAttrs must not be null. Padding is applied when image
     * bottom padding exists, but all four image padding keys are then unboxed.
     */
    private void _loadTabImage(AspectRatioImageView imgView, String imageURL, int width, int height, HashMap<String, Integer> tabAttrs) {
        if (!imageURL.isEmpty()) {
            imgView.setVisibility(View.VISIBLE);
            float deviceDensity = MhcUser.getInstance().getDeviceDensity();
            imgView.getLayoutParams().height = (int) (height * deviceDensity);
            imgView.getLayoutParams().width = (int) (width * deviceDensity);
            imgView.requestLayout();

            Bitmap bmp = Utils.getServerSideImage(imageURL);
            if (bmp != null) {
                imgView.setImageBitmap(bmp);
            }

            //check for image padding attributes
            if (tabAttrs.containsKey(Theme.IMAGE_BOTTOM_PADDING)) {
                imgView.setPadding( tabAttrs.get(Theme.IMAGE_LEFT_PADDING), tabAttrs.get(Theme.IMAGE_TOP_PADDING) , tabAttrs.get(Theme.IMAGE_RIGHT_PADDING), tabAttrs.get(Theme.IMAGE_BOTTOM_PADDING));
            }
        } else {
            imgView.setVisibility(View.GONE);
        }
    }

    /*
        Returns the setting of the alignment of the tab control group.
        Default values is CENTER.
     */
    private String getTabsAlignment() {
        // Any value other than "left" or "right", including one read from the theme, is treated as
        // center by applyTheme.
        String tabAlignment = "center";
        try {
            JSONObject themeObj = _getTabsThemeObject();
            if (themeObj.has(Theme.TAB_CONTROL_GROUP_OUTER)) {
                themeObj = themeObj.getJSONObject(Theme.TAB_CONTROL_GROUP_OUTER);
                if (themeObj.has(Theme.ALIGNMENT)) {
                    tabAlignment = themeObj.getString(Theme.ALIGNMENT);
                }
            }

        } catch(Exception e) {
            e.printStackTrace();
        }
        return tabAlignment;
    }

    /*
        Returns the tab width setting value - default is TAB_WIDTH_CONTENTWIDTH value
     */
    private String getTabWidthSetting() {
        // A missing theme object or section throws or is skipped, and the default is returned.
        String tabWidth = TAB_WIDTH_CONTENTWIDTH;
        try {
            JSONObject themeObj = _getTabsThemeObject();
            if (themeObj.has(Theme.TAB_CONTROL_GROUP)) {
                themeObj = themeObj.getJSONObject(Theme.TAB_CONTROL_GROUP);
                if (themeObj.has(Theme.TAB_WIDTH)) {
                    tabWidth = themeObj.getString(Theme.TAB_WIDTH);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return tabWidth;
    }

    /**
     * Reads divider color, spacing and line width from the tab group section, converting dp to
     * pixels; line paddings stay 0 unless the line width is positive.
     */
    private void getInterTabAttributes() {
        try {
            JSONObject themeObj = _getTabsThemeObject();
            if (themeObj.has(Theme.TAB_CONTROL_GROUP)) {
                themeObj = themeObj.getJSONObject(Theme.TAB_CONTROL_GROUP);
                if (themeObj.has(Theme.INTER_TAB_LINE_COLOR)) {
                    interTabLineColor = themeObj.getString(Theme.INTER_TAB_LINE_COLOR);
                }
                if (themeObj.has(Theme.INTER_TAB_PADDING)) {
                    interTabPadding = (int)UIHelper.convertDpToPixel(Utils.parseJSONGetInt(themeObj, Theme.INTER_TAB_PADDING, 0), context);
                }
                if (themeObj.has(Theme.INTER_TAB_LINE_WIDTH)) {
                    interTabLineWidth = (int)UIHelper.convertDpToPixel(Utils.parseJSONGetInt(themeObj, Theme.INTER_TAB_LINE_WIDTH, 0), context);
                }
                if (interTabLineWidth > 0) {
                    if (themeObj.has(Theme.INTER_TAB_LINE_BOTTOM_PADDING)) {
                        interTabLineBottomPadding = (int)UIHelper.convertDpToPixel(Utils.parseJSONGetInt(themeObj, Theme.INTER_TAB_LINE_BOTTOM_PADDING, 0), context);
                    }
                    if (themeObj.has(Theme.INTER_TAB_LINE_TOP_PADDING)) {
                        interTabLineTopPadding = (int)UIHelper.convertDpToPixel(Utils.parseJSONGetInt(themeObj, Theme.INTER_TAB_LINE_TOP_PADDING, 0), context);
                    }
                    if (themeObj.has(Theme.INTER_TAB_LINE_LEFT_PADDING)) {
                        interTabLineLeftPadding = (int)UIHelper.convertDpToPixel(Utils.parseJSONGetInt(themeObj, Theme.INTER_TAB_LINE_LEFT_PADDING, 0), context);
                    }
                    if (themeObj.has(Theme.INTER_TAB_LINE_RIGHT_PADDING)) {
                        interTabLineRightPadding = (int)UIHelper.convertDpToPixel(Utils.parseJSONGetInt(themeObj, Theme.INTER_TAB_LINE_RIGHT_PADDING, 0), context);
                    }
                }
            }

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /*
    Returns the tab attributes for selected and unselected states
    @param - isSelected - if true, returns the selected state tab attrs, otherwise unselected one
 */
    private HashMap<String, Integer> getTabAttributesFromTheme(boolean isSelected) {
        // The unselected path is theme name then TAB_CONTROL; the selected path adds SELECTED.
        Theme appTheme = MhcUser.getInstance().theme;
        ArrayList<String> themePath = new ArrayList<>();
        themePath.add(_getTabsThemeName());
        themePath.add(Theme.TAB_CONTROL);

        HashMap<String, Integer> attrs;
        if (isSelected == false) {
            attrs = appTheme.getElement(themePath);
        } else {
            themePath.add(Theme.SELECTED);
            attrs = appTheme.getElement(themePath);
        }

        return attrs;
    }

    /*
        Returns the font attributes for selected and unselected states
        @param - isSelected - if true, returns the selected state tab font attrs, otherwise unselected one
    */
    private HashMap<String, Integer> getFontAttributesFromTheme(boolean isSelected) {
        // Label attributes sit under LABEL, with SELECTED inserted before it for the selected
        // state.
        Theme appTheme = MhcUser.getInstance().theme;

        ArrayList<String> themePath = new ArrayList<>();
        themePath.add(_getTabsThemeName());
        themePath.add(Theme.TAB_CONTROL);

        HashMap<String, Integer> attrs;
        if (isSelected == false) {
            themePath.add(Theme.LABEL);
            attrs = appTheme.getElement(themePath);
        } else {
            themePath.add(Theme.SELECTED);
            themePath.add(Theme.LABEL);
            attrs = appTheme.getElement(themePath);
        }

        return attrs;
    }

    /*
        Returns the raw theme object for the current tab control style
     */
    private JSONObject _getTabsThemeObject() {
        Theme appTheme = MhcUser.getInstance().theme;
        return appTheme.getRawElement(_getTabsThemeName());
    }

    /**
     * Segments map to SEG_TABS, buttons to BUTTON_TABS, and anything else, including "lines", to
     * LINE_TABS.
     */
    private String _getTabsThemeName() {
        String tabsThemeName = Theme.LINE_TABS;
        if (tabStyle.equals(TAB_STYLE_SEGMENTS)) {
            tabsThemeName = Theme.SEG_TABS;
        } else if (tabStyle.equals(TAB_STYLE_BUTTONS)) {
            tabsThemeName = Theme.BUTTON_TABS;
        }
        return tabsThemeName;
    }

    /**
     * Raw theme object for one tab state, read by the padding helpers.
     */
    private JSONObject _getTabControlThemeObject(boolean isTabSelected) {
        Theme appTheme = MhcUser.getInstance().theme;

        ArrayList<String> themePath = new ArrayList<>();
        themePath.add(_getTabsThemeName());
        themePath.add(Theme.TAB_CONTROL);
        if (isTabSelected) {
            themePath.add(Theme.SELECTED);
        }

        JSONObject tabObj = appTheme.getRawElement(themePath);
        return tabObj;
    }

    /**
     * Public hooks with empty bodies.
     */
    public void styleLineTabs() {
        /* no op */
    }

    public void styleButtonTabs() {
        /* no op */
    }

    public void styleSegmentsTab() {
        /* no op */
    }

    /**
     * Posts the element id, the requested tab names as a JSON array and page parameters to the tab
     * content API in the background. On success it keeps the returned tabs object and merges any
     * returned page parameters into the shared map. On the main thread it then sets elements on
     * each returned tab's fragment and reloads the panel if the selected tab was requested.
     */
    private class FetchTabContentTask extends MHCAsyncTask {
        APIResponseHandler apiHandler;
        LayoutHandler layoutHandler ;
        JSONObject tabs;
        JSONArray tabsToFetch;
        String tabToFetchAndLoad;
        ArrayList<String> tabNamesList = new ArrayList<>();

        /**
         * Stores only the two handlers; tabsToFetch is not set by this constructor.
         */
        public FetchTabContentTask(Context context, APIResponseHandler _apiHandler, LayoutHandler _layoutHandler, boolean showProgress) {
            super(context, showProgress);
            apiHandler = _apiHandler;
            layoutHandler = _layoutHandler;
        }

        /**
         * Single-tab request used by the selection listener.
         */
        public FetchTabContentTask(Context context, String tabName) {
            super(context);
            tabsToFetch = new JSONArray();
            tabsToFetch.put(tabName);
            tabToFetchAndLoad = tabName;
        }

        /**
         * Batch request; it keeps the same JSONArray object the element built, not a copy.
         */
        public FetchTabContentTask(Context context, JSONArray _tabsToFetch) {
            super(context);
            tabsToFetch = _tabsToFetch;
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            try {
                String apiPath = "getTabContent/";
                String urlStr = Utils.getUrlForApi(apiPath);
                MHCSDK.MHCLog(TAG,MHCSDK.SEVERITY_LOW,"Making API call: " + urlStr, null);

                List<NameValuePair> postParams = new ArrayList<>();
                postParams.add(new NameValuePair("page_layout_element_id", layoutElementID));

                //This is how the list of tabs should be passed to the server
                postParams.add(new NameValuePair("tab_names", tabsToFetch.toString()));

                //add page parameters
                if (pageParameters != null && !pageParameters.isEmpty())
                    postParams.add(new NameValuePair("pageParameters",pageParameters));
                // For each requested tab whose config names a pageParametersID present in the map,
                // that value is sent under the tab name: tab "b" with id "p1" and a map entry "p1"
                // gives {"b": value of "p1"}. A name missing from tabJSONData throws and fails the
                // task.
                JSONObject pageParametersByTabName = new JSONObject();
                for(int i=0; i < tabsToFetch.length(); i++) {
                    String tabName = tabsToFetch.getString(i);
                    tabNamesList.add(tabName);

                    JSONObject tabJSON = tabJSONData.get(tabName);
                    String pageParam_id = null;
                    if (tabJSON.has("pageParametersID"))
                        pageParam_id = tabJSON.getString("pageParametersID");
                    if(pageParametersMap != null && pageParam_id != null && pageParametersMap.has(pageParam_id) )
                        pageParametersByTabName.put(tabName, pageParametersMap.getString(pageParam_id));
                }
                postParams.add(new NameValuePair("page_parameters_by_tab_name",pageParametersByTabName.toString()));

                //make the API call
                JSONObject result = Utils.getAPIResult(urlStr, postParams);

                //parse the response
                if (result.getString("status").equals("success") ) {
                    JSONObject data = result.getJSONObject("data");
                    if (data.has("tabs")) {
                        tabs = data.getJSONObject("tabs");
                    }
                    if (data.has("pageParameters")) {
                        //take the new pageParameters returned in the response and add to the dictionary used for creating the pageview.
                        try {
                            JSONObject pageParametersJSON = data.getJSONObject("pageParameters");
                            if(pageParametersJSON != null) {
                                // Returned keys replace existing ones of the same name; a failure
                                // here is logged without failing the task.
                                pageParametersMap = pageParametersMap == null ? new JSONObject() : pageParametersMap;
                                //loop thru all of the page parameters returned and add to the map dict.
                                Iterator<String> keys = pageParametersJSON.keys();
                                while( keys.hasNext() ) {
                                    String key = keys.next();
                                    pageParametersMap.put(key, pageParametersJSON.get(key));
                                }
                            }
                        } catch(Exception e) {
                            Log.e(TAG,"Exception getting page parameters for Tab Content: " + tabsToFetch + " exception: " + e);
                        }
                    }
                } else {
                    return false;
                }
            } catch (Exception e) {
                Log.e(TAG,"Exception loading tabs >> " + e.toString());
                MHCSDK.MHCLog(TAG,MHCSDK.SEVERITY_HIGH,e.toString(),e);
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean task_status) {
            super.onPostExecute(task_status);
            if (!task_status) {
                return;
            }

            // A success response without "tabs" iterates nothing.
            Iterator<String> it = tabs != null ? tabs.keys() : new JSONObject().keys();
            while (it.hasNext() ) {
                try {
                    String tabName = it.next();
                    JSONArray blocks = tabs.getJSONArray(tabName);
                    // A returned tab name with no fragment throws inside the try and only that
                    // entry is skipped.
                    LibPageLayoutFragment layout = tabFragments.get(tabName);
                    layout.setLayoutElements(EmbeddedPageLayoutElement.getEmbeddedElementsList(blocks, uniqLayoutElementID));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Fragments of other tabs are updated without loading, and their content appears at
            // their next selection.
            if (tabNamesList.contains(currentSelectedTabName)) {
                loadTabContent(currentSelectedTabName);
            }
        }
    }
}
