/*
 * Fetches a page layout group from the server and shows its pages in a swipeable ViewPager, with a
 * row of indicator dots under it. The arguments read in onCreateView give the group id and
 * optional page parameters. onActivityCreated then starts FetchPageLayoutGroupTask, which reads
 * the JSON in the background and builds one page fragment per entry on the main thread. After that
 * the pager listener keeps the theme, dots and title in step with the visible page. The dot views,
 * the prebuilt fragment list and the navigation and API handlers are shared state between the
 * task, the adapter and the listener.
 */
package com.obberex.mhcsdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obberex.mhcsdk.tasks.MHCAsyncTask;
import com.obberex.mhcsdk.utils.Theme;
import com.obberex.mhcsdk.utils.ThemeManager;
import com.obberex.mhcsdk.utils.UIHelper;
import com.obberex.mhcsdk.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A fragment showing a group of PageLayouts in a swipeable pager
 * with a row of page indicator dots.
 */
public class LibPageLayoutGroupFragment extends MhcBaseFragment {

    /**
     * Log tag for errors raised while fetching the group.
     */
    private static final String TAG = "LibPageLayoutGroupFrag";

    /**
     * Set from the "user_item_id" argument and sent to the API as pageLayoutGroupID.
     */
    String pageLayoutGroupId = "";
    /**
     * Passed through both to the group request and to every page fragment's arguments, but only
     * when it is non-empty.
     */
    String pageParameters = "";

    /**
     * Raw page entries from the response; stays null if the response has no "layoutPages", and
     * then no pager is built.
     */
    JSONArray layoutPages;
    /**
     * Prebuilt page fragments indexed by pager position; the adapter returns these instead of
     * creating new ones.
     */
    ArrayList<Fragment> pageFragments = new ArrayList<>();

    /**
     * Pager position shown first; the server may override it through "initialPageIndex".
     */
    int initialPageIndex = 0;

    String displayType = "swipe";

    private ViewPager mPager;
    private PagerAdapter pagerAdapter;
    private View rootView;

    /**
     * Dot and page count, set from layoutPages.length() once the fetch succeeds.
     */
    private static int numPages;

    /**
     * Dot size and paddings are in dp and converted to pixels in setPagerDots.
     */
    int DOT_SIZE = 3;
    int DOT_PADDING = 5;
    int DOT_VERT_PADDING = 10;
    int selectedDotColor = Color.DKGRAY;
    int deselectedDotColor = Color.GRAY;
    /**
     * Alphas run from 0 to 255; theme opacities arrive as percentages and are scaled into this
     * range.
     */
    int selectedDotAlpha = 255;
    int deselectedDotAlpha = 255;

    String SELECTED_DOT_STR = new String(Character.toChars(Integer.parseInt("f111",16)));
    String DESELECTED_DOT_STR = new String(Character.toChars(Integer.parseInt("f111",16)));

    /**
     * Defaults to this fragment, so pages report navigation and API results to the group. The
     * handlers are handed to each page when it is built, so the setters only reach pages created
     * afterwards.
     */
    NavigationInterface navigationHandler = this;
    APIResponseHandler apiResponseHandler = this;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public LibPageLayoutGroupFragment(){};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Arguments are read here because onActivityCreated, which starts the fetch that uses
        // them, runs after onCreateView.
        rootView = inflater.inflate(R.layout.lib_page_layout_group, container, false);

        if (getArguments().containsKey("user_item_id")) {
            pageLayoutGroupId = getArguments().getString("user_item_id");
        }

        if (getArguments().containsKey("pageParameters")) {
            pageParameters = getArguments().getString("pageParameters");
        }

        // Keeps this instance, with its fetched pages and handlers, across configuration changes.
        setRetainInstance(true);

        return rootView;
    }

    /**
     * Ensures one tagged TextView exists per page and resets every dot to the deselected look.
     * Dots are created only when no view with tag "dot_i" exists yet, so repeated calls reuse
     * them. Theme opacity is a percentage, so 50 becomes 50 * 255 / 100 = 127 in integer math.
     */
    private void setPagerDots(){
        final LinearLayout dotsLayout = (LinearLayout)rootView.findViewById(R.id.dots);
        final Typeface fontAwesome = FontManager.getTypeface(context, FontManager.FONT_AWESOME);
        final int size = (int)UIHelper.convertDpToPixel(DOT_SIZE, context);
        final int padding_h = (int)UIHelper.convertDpToPixel(DOT_PADDING, context);
        final int padding_v = (int)UIHelper.convertDpToPixel(DOT_VERT_PADDING, context);
        HashMap<String,Integer> dotsBlock = MhcUser.getInstance().theme.getElement(Theme.DOTS_BLOCK);
        if (dotsBlock != null) {
            deselectedDotColor = dotsBlock.get(Theme.DESELECTED_DOT_COLOR);
            deselectedDotAlpha = dotsBlock.get(Theme.DESELECTED_DOT_OPACITY) * 255 / 100;
            selectedDotColor = dotsBlock.get(Theme.SELECTED_DOT_COLOR);
            selectedDotAlpha = dotsBlock.get(Theme.SELECTED_DOT_OPACITY) * 255 / 100;
        }

        // Every dot is reset first so that highlightDotAt only has to restyle the one selected
        // dot.
        for (int i=0; i < numPages; i++){

            TextView dot = (TextView)rootView.findViewWithTag("dot_" + i);
            if (dot == null){
                dot = new TextView(context);
                dot.setPadding(padding_h, padding_v, padding_h, padding_v);
                dot.setTag("dot_" + i);
                dot.setTypeface(fontAwesome);
                dot.setTextSize(size);
                dotsLayout.addView(dot);
            }
            dot.setTextColor(ThemeManager.getAlphaColor(deselectedDotColor, deselectedDotAlpha));
            dot.setText(DESELECTED_DOT_STR);
        }
    }

    /**
     * Relies on setPagerDots having already created the view tagged "dot_" + dot.
     */
    private void highlightDotAt(int dot){
        TextView t_dot = (TextView)rootView.findViewWithTag("dot_" + dot);
        t_dot.setText(SELECTED_DOT_STR);
        t_dot.setTextColor(ThemeManager.getAlphaColor(selectedDotColor, selectedDotAlpha));
    }

    /**
     * Runs the group request off the main thread and stores its fields for onPostExecute to
     * consume.
     */
    private class FetchPageLayoutGroupTask extends MHCAsyncTask {

        public FetchPageLayoutGroupTask(Context context) {
            super(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                String urlToLoad = Utils.getUrlForApi("getPageLayoutGroup/");
                List<NameValuePair> args = new ArrayList<NameValuePair>();
                args.add(new NameValuePair("pageLayoutGroupID", pageLayoutGroupId));
                args.add(new NameValuePair("formFactor", MhcUser.getInstance().getFormFactor()));
                // Empty or null parameters are left out of the request entirely.
                if (pageParameters != null && !pageParameters.isEmpty())
                    args.add(new NameValuePair("pageParameters", pageParameters));

                JSONObject response = Utils.getAPIResult(urlToLoad, args);
                // Any status other than "success" records the response through setError and
                // reports failure. Exceptions such as a missing "status" key are logged and also
                // report failure.
                if (response.getString("status").equals("success")) {
                    if (response.has("extraData")){
                        setUnReportedPoints(response.getJSONObject("extraData"));
                    }

                    JSONObject data = response.getJSONObject("data");

                    // Each of these keys is optional; a missing key leaves the field's previous
                    // value in place.
                    if (data.has("layoutPages"))
                        layoutPages = data.getJSONArray("layoutPages");

                    if (data.has("initialPageIndex"))
                        initialPageIndex = data.getInt("initialPageIndex");

                    if (data.has("displayType"))
                        displayType = data.getString("displayType");
                } else {
                    setError(response);
                    return false;
                }

            } catch (Exception e) {
                Log.e(TAG,e.toString());
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            if (!success){
                showError();
            } else {
                // Stops if the activity has gone away while the request was running, since
                // fragments and views can no longer be attached.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                loadTheme(pageLayoutGroupId);
                displayEarnedPoints();

                if (layoutPages != null){
                    // Pages are built eagerly and the list is cleared first, so a repeated fetch
                    // replaces the old fragments rather than adding to them.
                    numPages = layoutPages.length();

                    pageFragments.clear();
                    for (int i=0; i<numPages; i++){
                        pageFragments.add(getPageFragment(i));
                    }

                    mPager = (ViewPager)rootView.findViewById(R.id.pager);
                    pagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
                    mPager.setAdapter(pagerAdapter);
                    mPager.setCurrentItem(initialPageIndex, false);
                    // Keeps every page alive off screen, for example 3 neighbours for 4 pages.
                    // With a single page the value is 0, which ViewPager raises to its default of
                    // 1.
                    mPager.setOffscreenPageLimit(numPages -1);



                    final ViewPager.SimpleOnPageChangeListener listener = new ViewPager.SimpleOnPageChangeListener(){
                        @Override
                        public void onPageSelected(int position){
                            super.onPageSelected(position);
                            // Applies the page's own theme, redraws the dots, highlights the new
                            // position and shows the page title. Pages marked fetchBeforeDisplay
                            // get no layout elements at build time, so they load their content
                            // from the server when selected.
                            final LibPageLayoutFragment curPageFragment = (LibPageLayoutFragment) pageFragments.get(position);
                            loadReducedTheme(curPageFragment.pageLayoutId);
                            setPagerDots();
                            highlightDotAt(position);
                            setTitle(curPageFragment.getTitle());

                            if (curPageFragment.isFetchBeforeDisplay())
                                curPageFragment.refreshDataFromServer();
                        }
                    };
                    mPager.addOnPageChangeListener(listener);

                    setPagerDots();
                    // Posted so the first selection runs after the pager has laid out. Calling the
                    // listener directly applies the initial page's theme, dots and title even
                    // though no swipe happened. The pager was already moved to initialPageIndex.
                    mPager.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPageSelected(initialPageIndex);
                        }
                    });
                }
            }
        }
    }

    /**
     * Loads the theme of the given page and keeps the pager background transparent.
     * @param layoutPageId id of the page whose theme is loaded
     */
    protected void loadReducedTheme(String layoutPageId){
        // Must only run after mPager is assigned, which happens before the listener that calls it
        // is attached.
        ThemeManager.loadTheme(layoutPageId);
        mPager.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Builds the arguments for one page from layoutPages entry pageNum and creates the fragment
     * through FragmentFactory. If parsing throws part-way through, the values read before the
     * error are kept and the rest keep their empty or false defaults. When fetchBeforeDisplay is
     * true, layoutElements is blanked so the page fetches its own content later.
     */
    private Fragment getPageFragment(int pageNum){
        JSONObject obj;
        String layoutElements = "";
        String themeElements = "";
        String pageTitle = "";
        String pageId = "";
        boolean fetchBeforeDisplay = false;
        try {
            obj = layoutPages.getJSONObject(pageNum);

            if (obj.has("layoutElements"))
                layoutElements = obj.getString("layoutElements");
            if (obj.has("themeElements"))
                themeElements = obj.getString("themeElements");
            pageId = obj.getString("pageID");
            pageTitle = obj.getString("pageTitle");
            fetchBeforeDisplay = obj.getBoolean("fetchBeforeDisplay");
            if (fetchBeforeDisplay)
                layoutElements = "";

        } catch (Exception e){
        }

        final Bundle detailArgs = new Bundle();
        detailArgs.putString("user_item_id", pageId);
        if (pageParameters != null && !pageParameters.isEmpty())
            detailArgs.putString("pageParameters", pageParameters);

        detailArgs.putString("detail_type", "PageLayout");
        detailArgs.putString("title", pageTitle);
        detailArgs.putString("layout_elements", layoutElements);
        detailArgs.putString("theme_elements", themeElements);
        detailArgs.putBoolean("two_pane", mTwoPane);
        detailArgs.putBoolean("fetch_before_display", fetchBeforeDisplay);
        detailArgs.putBoolean("is_in_group", true);

        final Fragment newFragment = FragmentFactory.createFragment(detailArgs);
        // Hands this group's handlers to the new page, casting it to LibPageLayoutFragment.
        if (navigationHandler != null)
            ((LibPageLayoutFragment)newFragment).setNavigationHandler(navigationHandler);
        if (apiResponseHandler != null)
            ((LibPageLayoutFragment)newFragment).setApiResponseHandler(apiResponseHandler);

        return newFragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // Started here, after the view exists, because onPostExecute looks up the pager and dot
        // views in rootView.
        task = new LibPageLayoutGroupFragment.FetchPageLayoutGroupTask(context);
        task.execute((Void)null);
    }

    /**
     * Serves the fragments prebuilt in pageFragments; its page count comes from numPages.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            return pageFragments.get(position);
        }

        @Override
        public int getCount() {

            return numPages;
        }
    }

    public NavigationInterface getNavigationHandler() {
        return navigationHandler;
    }

    public void setNavigationHandler(NavigationInterface navigationHandler) {
        this.navigationHandler = navigationHandler;
    }

    public APIResponseHandler getApiResponseHandler() {
        return apiResponseHandler;
    }

    public void setApiResponseHandler(APIResponseHandler apiResponseHandler) {
        this.apiResponseHandler = apiResponseHandler;
    }
}
