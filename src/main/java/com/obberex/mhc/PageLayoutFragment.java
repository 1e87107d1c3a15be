/*
 * Adapts the library page-layout fragment so that loading a theme restyles the app background
 * image, the action bar, the navigation menu and the action-bar menu items through
 * MhcThemeManager, and so that every link goes through MhcUIHelper. loadTheme hands two
 * FetchServerSideImage.AsyncResponse callbacks, delegate and navDelegate, to the theme manager.
 * Each callback rebuilds its path from getView() up the view tree when it runs, because the
 * fragment's view may be gone or detached by then. setTitle keeps the title field that loadTheme
 * passes to the action-bar styling.
 */
package com.obberex.mhc;

import android.app.ActionBar;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhcsdk.LibPageLayoutFragment;
import com.obberex.mhcsdk.MhcUser;
import com.obberex.mhcsdk.tasks.FetchServerSideImage;

import org.json.JSONObject;

public class PageLayoutFragment extends LibPageLayoutFragment {

    private static final String TAG = "PageLayoutFragment";
    /**
     * Background-image callback: it finds background_view again, stores it in the shared
     * bgImageView field, and then shows the downloaded bitmap or hides the view when the download
     * failed.
     */
    FetchServerSideImage.AsyncResponse delegate = new FetchServerSideImage.AsyncResponse(){
        @Override
        public void processFinish(boolean success, String url, Bitmap bitmap)
        {
            ViewGroup v = ((ViewGroup)getView());
            if (v == null) { return; }
            // The background view is a sibling of this fragment's root, not a child, so the search
            // starts one level up.
            v = (ViewGroup) v.getParent();
            if (v == null) { return; }

            bgImageView = (ImageView) v.findViewById(R.id.background_view);

            // could not find new image
            if (!success)
            {
                if (bgImageView != null) {
                    bgImageView.setVisibility(View.GONE);
                }
                return;
            }

            BitmapDrawable d = new BitmapDrawable(getResources(), bitmap);
            if (bgImageView != null) {
                bgImageView.setImageDrawable(d);
                bgImageView.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Navigation-menu callback: it climbs two levels from the fragment root to the container that
     * holds the menu. In single-pane mode it paints the slider ListView, and in two-pane mode it
     * paints the menuitem_list frame.
     */
    FetchServerSideImage.AsyncResponse navDelegate = new FetchServerSideImage.AsyncResponse(){
        @Override
        public void processFinish(boolean success, String url, Bitmap bitmap)
        {
            // could not find new image
            if (!success) { return; }

            // Like the background delegate, this stops quietly when the view is gone.
            if (getView() == null) { return; }
            ViewGroup menuListViewGroup = (ViewGroup) getView().getParent();
            if (menuListViewGroup == null) { return; }
            ViewGroup menuControlFragmentContainer = (ViewGroup) menuListViewGroup.getParent();
            if (menuControlFragmentContainer == null) { return; }

            BitmapDrawable d = new BitmapDrawable(getResources(), bitmap);
            if (!mTwoPane)
            {
                ListView listView = (ListView) menuControlFragmentContainer.findViewById(R.id.list_slidermenu);
                if (listView == null) { return; }

                // View.setBackground exists only from API 16, so older devices use the deprecated
                // setBackgroundDrawable instead.
                if (Build.VERSION.SDK_INT >= 16) {
                    listView.setBackground(d);
                }else{
                    listView.setBackgroundDrawable(d);
                }
            }else{
                View menuListFrame = (View) menuControlFragmentContainer.findViewById(R.id.menuitem_list);
                if (menuListFrame == null) { return; }

                menuListFrame.setBackground(d);
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Both handlers are set before super.onActivityCreated, so they are already in place when
        // the superclass setup runs.
        setNavigationHandler(this);
        setApiResponseHandler(this);

        // this fragment contributes items to the options menu
        setHasOptionsMenu(true);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // we want to call the implementation in the parent and then override
        // hiding the info button
        super.onCreateOptionsMenu(menu, inflater);
        // This assumes the menu inflated by the superclass contains action_infoContent, since
        // findItem returns null for an item that is absent.
        menu.findItem(R.id.action_infoContent).setVisible(false);
    }

    @Override
    public void navigateInAppLink(String url, WebView webView, DialogInterface.OnDismissListener listener)
    {
        // The WebView argument is not used. The dialogInterface is passed along so that navigation
        // knows about the current dialog.
        MhcUIHelper.navigateLink(getActivity(), url, mTwoPane, false, null, dialogInterface, listener);
    }

    @Override
    public void navigateInAppLink(String url, WebView webView)
    {
        // The shorter overloads pass null for the missing arguments and all end up in the
        // three-argument version.
        navigateInAppLink(url, webView, null);
    }

    @Override
    public void navigateInAppLink(String url)
    {
        navigateInAppLink(url, null);
    }

    @Override
    protected void loadTheme(final String themeId)
    {
        super.loadTheme(themeId);

        JSONObject themeData = MhcUser.getInstance().getServerSideThemes().get(themeId);

        if (themeData != null)
        {
            MhcUser.getInstance().getServerSideThemes().put(themeId, themeData);
        }

        // After the superclass has loaded the theme, the app-side theme manager loads the same
        // theme id.
        MhcThemeManager.loadTheme(themeId);

        if (getView() == null) { return; }
        ViewGroup v = (ViewGroup) getView().getParent();
        if (v == null) { return; }

        // set the background image
        bgImageView = (ImageView) v.findViewById(R.id.background_view);
        // The styling finishes later, asynchronously, through delegate, which looks up the
        // background view again rather than relying on the one found here.
        MhcThemeManager.styleAppBackground(getActivity(), delegate, v);

        // style the action bar
        if (dialogInterface == null)
        {
            // The action bar is restyled only when no dialog is attached to this fragment.
            MhcThemeManager.styleActionBar(getActivity().getActionBar(), title);
        }

        // This is the same grandparent container that navDelegate reaches, so both code paths
        // style the same menu views.
        ViewGroup menuControlFragmentContainer = (ViewGroup)v.getParent();
        if (menuControlFragmentContainer == null) { return; }

        // style the nav menu background
        if (!mTwoPane)
        {
            ListView listView = (ListView) menuControlFragmentContainer.findViewById(R.id.list_slidermenu);
            if (listView != null)
            {
                MhcThemeManager.styleNavMenu(getActivity(), navDelegate, listView);
                listView.invalidate();
            }
        }else{
            View menuListFrame = menuControlFragmentContainer.findViewById(R.id.menuitem_list);
            MhcThemeManager.styleNavMenu(getActivity(), navDelegate, menuListFrame);

            try {
                // Any failure to find or cast the list fragment is caught, so the list simply
                // isn't refreshed and the rest of the theming still runs.
                MenuItemListFragment menuListFrag = (MenuItemListFragment)getActivity().getSupportFragmentManager().findFragmentById(R.id.menuitem_list);
                menuListFrag.getListView().invalidateViews();

            }catch(Exception e) {}
        }

        // Menu items are styled only after actionBarMenu has been set, and each item gets its
        // localized label.
        if (actionBarMenu != null)
        {
            MhcThemeManager.styleMenuItem(actionBarMenu.findItem(R.id.action_edit), getResources().getString(R.string.action_bar_edit));
            MhcThemeManager.styleMenuItem(actionBarMenu.findItem(R.id.action_cancel), getResources().getString(R.string.action_bar_cancel));
            MhcThemeManager.styleMenuItem(actionBarMenu.findItem(R.id.action_delete), getResources().getString(R.string.action_bar_delete));
            MhcThemeManager.styleMenuItem(actionBarMenu.findItem(R.id.action_submit), getResources().getString(R.string.action_bar_submit));
            MhcThemeManager.styleMenuItem(actionBarMenu.findItem(R.id.action_search), getResources().getString(R.string.action_bar_search));
            MhcThemeManager.styleMenuItem(actionBarMenu.findItem(R.id.action_costs), getResources().getString(R.string.action_bar_costs));
            MhcThemeManager.styleInfoIcon(actionBarMenu.findItem(R.id.action_infoContent));
        }
    }

    /**
     * The title field is stored so that later loadTheme calls pass the current title to
     * styleActionBar. Without an action bar the helper sets the title, with a custom action-bar
     * view its titleView is updated, and otherwise the standard action-bar title is set.
     */
    @Override
    public void setTitle(String title)
    {
        super.setTitle(title);

        this.title = title;
        ActionBar actionBar = getActivity().getActionBar();

        if (actionBar == null) {
            MhcUIHelper.setActionBarTitle(getActivity(), title);
            return;
        }

        if (actionBar.getCustomView()!=null)
        {
            TextView titleView = (TextView) actionBar.getCustomView().findViewById(R.id.titleView);
            if (titleView != null){
                titleView.setText(title);
            }
        }else{
            actionBar.setTitle(title);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // On resume the action-bar title is set again whenever the stored pageName differs from
        // the current title.
        if (!this.pageName.equals(getTitle()))
        {
            this.setTitle(getTitle());
        }
    }

    @Override
    public void navigateLink(String link)
    {
        if ((link == null) || link.isEmpty())
        {
            link = "com.obberex://PageLayout/page-" + this.pageLayoutId;
        }
        MhcUIHelper.navigateLink(getActivity(), link, mTwoPane, false, null, dialogInterface);
    }

    @Override
    public void showError()
    {
        // The error shown comes from the context, errorCode and errorMessage fields that this
        // fragment inherits.
        MhcUIHelper.showError(this.context, this.errorCode, this.errorMessage);
    }
}
