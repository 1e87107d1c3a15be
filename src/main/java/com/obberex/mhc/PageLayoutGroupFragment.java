/*
 * Adapts the library page-layout-group fragment so that it marks its own group in the navigation
 * menu and routes links through MhcUIHelper. It also restyles the background, the action bar and
 * the navigation menu when a reduced theme loads. loadReducedTheme passes two image callbacks to
 * MhcThemeManager, and each one rebuilds its view path from getView() when it runs. The instance
 * is retained across activity recreation.
 */
package com.obberex.mhc;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhcsdk.LibPageLayoutGroupFragment;
import com.obberex.mhcsdk.MHCSDK;
import com.obberex.mhcsdk.tasks.FetchServerSideImage;

/*
    This class represents a list of page layouts the user will be presented with
    to choose from.
 */
public class PageLayoutGroupFragment extends LibPageLayoutGroupFragment {

    private static final String TAG = "PageLayoutGroupFrag";

    /**
     * Background-image callback: it shows the downloaded bitmap in background_view, hides that
     * view on failure, and stops if the view cannot be found.
     */
    private FetchServerSideImage.AsyncResponse imgDownloadDelegate = new FetchServerSideImage.AsyncResponse(){
        @Override
        public void processFinish(boolean success, String url, Bitmap bitmap)
        {
            ViewGroup v = ((ViewGroup)getView());
            if (v == null) { return; }

            // Where background_view is searched depends on the API key. With an empty key the
            // search uses the parent of the fragment root, and otherwise it uses the fragment's
            // own root view.
            v = (MHCSDK.getApiKey().isEmpty()) ? (ViewGroup) v.getParent() : v;

            if (v == null) { return; }

            bgImageView = (ImageView) v.findViewById(R.id.background_view);

            if (bgImageView == null) { return; }

            // could not find new image
            if (!success)
            {
                bgImageView.setVisibility(View.GONE);
                return;
            }

            BitmapDrawable d = new BitmapDrawable(getResources(), bitmap);
            bgImageView.setImageDrawable(d);
            bgImageView.setVisibility(View.VISIBLE);
        }
    };

    /**
     * This works like the navigation callback in PageLayoutFragment: it climbs two levels to the
     * menu container and paints either the slider ListView or the two-pane menuitem_list frame.
     */
    FetchServerSideImage.AsyncResponse navDelegate = new FetchServerSideImage.AsyncResponse(){
        @Override
        public void processFinish(boolean success, String url, Bitmap bitmap)
        {
            // could not find new image
            if (!success) { return; }

            // getView() is null once the view has been destroyed.
            View rootView = getView();
            if (rootView == null) { return; }
            ViewGroup menuListViewGroup = (ViewGroup) rootView.getParent();
            if (menuListViewGroup == null) { return; }
            ViewGroup menuControlFragmentContainer = (ViewGroup) menuListViewGroup.getParent();
            if (menuControlFragmentContainer == null) { return; }

            BitmapDrawable d = new BitmapDrawable(getResources(), bitmap);
            if (!mTwoPane)
            {
                ListView listView = (ListView) menuControlFragmentContainer.findViewById(R.id.list_slidermenu);
                if (listView == null) { return; }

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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // This requires an arguments bundle. When user_item_id is absent, entityId stays empty, so
        // the link that gets highlighted is "pagelayoutgroup/group-".
        String entityId = "";

        if (getArguments().containsKey("user_item_id"))
        {
            entityId = getArguments().getString("user_item_id");
        }

        MhcUIHelper.selectLinkInNavMenu("pagelayoutgroup/group-" + entityId);

        setNavigationHandler(this);
        setApiResponseHandler(this);
        setHasOptionsMenu(true);

        // With the instance retained, the delegate fields and other state survive an activity
        // recreation instead of being built again.
        this.setRetainInstance(true);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // we want to call the implementation in the parent and then override
        // hiding the info button
        super.onCreateOptionsMenu(menu, inflater);
        menu.findItem(R.id.action_infoContent).setVisible(false);
    }

    @Override
    protected void loadReducedTheme(String themeId)
    {
        super.loadReducedTheme(themeId);

        if (getView() == null) { return; }
        ViewGroup v = (ViewGroup) getView().getParent();
        if (v == null) { return; }

        // set the background image
        bgImageView = (ImageView) v.findViewById(R.id.background_view);
        // The bitmap arrives later through imgDownloadDelegate, which does its own lookup of the
        // view.
        MhcThemeManager.styleAppBackground(getActivity(), imgDownloadDelegate, v);

        // style the action bar
        MhcThemeManager.styleActionBar(getActivity().getActionBar(), title);

        // Unlike PageLayoutFragment, this styles the action bar without checking dialogInterface
        // first.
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
                // A missing or mistyped list fragment is caught, so the list is left unrefreshed
                // and theming is not cut short.
                MenuItemListFragment menuListFrag = (MenuItemListFragment)getActivity().getSupportFragmentManager().findFragmentById(R.id.menuitem_list);
                menuListFrag.getListView().invalidateViews();

            }catch(Exception e) {}
        }
    }

    @Override
    public void navigateInAppLink(String url, WebView webView, DialogInterface.OnDismissListener listener)
    {
        // The WebView is not used, and the shorter overloads below fill in null for the missing
        // arguments.
        MhcUIHelper.navigateLink(getActivity(), url, mTwoPane, false, null, dialogInterface, listener);
    }

    @Override
    public void navigateInAppLink(String url, WebView webView)
    {
        navigateInAppLink(url, webView, null);
    }

    @Override
    public void navigateInAppLink(String url)
    {
        navigateInAppLink(url, null);
    }

    @Override
    public void setTitle(String title)
    {
        super.setTitle(title);
        // After the superclass has set the title, the activity's action-bar title is always
        // updated through the helper as well.
        MhcUIHelper.setActionBarTitle(getActivity(), title);
    }

    @Override
    public void navigateLink(String link)
    {
        // The link is passed on exactly as given, with no fallback for null or empty values.
        MhcUIHelper.navigateLink(getActivity(), link, mTwoPane, false, null, dialogInterface);
    }
}
