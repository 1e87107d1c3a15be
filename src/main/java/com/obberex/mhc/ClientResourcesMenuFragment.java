/*
 * Shows a single client resource as HTML in a WebView. onCreateView takes the title from the
 * selected menu item, reads the resource id and optional page parameters from the arguments, and
 * highlights the matching entry in the navigation menu. onActivityCreated starts
 * FetchResourceContentTask, which requests the resource together with theme page 98. On success
 * its onPostExecute applies the theme and the server-side name as title, then loads the HTML.
 */
package com.obberex.mhc;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obberex.mhc.data.MhcAppUser;
import com.obberex.mhc.data.UserMenuItem;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ClientResourcesMenuFragment extends MhcFragment {

	private static final String TAG = "ClientResMenuFragment";

	private View rootView;
	/**
	 * Stays "0" when the arguments carry no user_item_id.
	 */
	String resourceID = "0";
	String resourceName = "";
	/**
	 * Stays null until a fetch succeeds; onPostExecute loads nothing when it is null or empty.
	 */
	String contentHTML;
	String pageParameters = "";

	public ClientResourcesMenuFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		UserMenuItem it = MhcAppUser.getInstance().getUserMenuItem(MhcAppUser.getInstance().getSelectedMenuPosition());
		if (it != null) {
			setTitle(it.getName());
			resourceName = it.getName();
		}

		rootView = inflater.inflate(R.layout.webview_layout, container, false);

		// getArguments() is used without a null check, so the fragment must be created with
		// arguments.
		if (getArguments().containsKey("user_item_id")) {
			resourceID = getArguments().getString("user_item_id");
		}

		if (getArguments().containsKey("pageParameters")) {
			pageParameters = getArguments().getString("pageParameters");
		}

		MhcAppUser appUser = MhcAppUser.getInstance();
		// The nav link is built from the id, e.g. id "12" gives "resources/resource-12"; -1 means
		// no menu entry matches and the menu is left unchanged.
		int navItemPosition = appUser.getNavLinkPositionInMenu("resources/resource-" + resourceID);
		if (navItemPosition > -1 && appUser.getMenuListView() != null) {
			appUser.getMenuListView().setItemChecked(navItemPosition, true);
			appUser.getMenuListView().setSelection(navItemPosition);
			appUser.setSelectedMenuPosition(navItemPosition);
		}

		// Retaining the instance keeps resourceID, contentHTML and the other fields across
		// configuration changes.
		setRetainInstance(true);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		task = new FetchResourceContentTask(context);
		task.execute((Void) null);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		super.onCreateOptionsMenu(menu, inflater);
		MenuItem item = menu.findItem(R.id.action_infoContent);
		// The info action is hidden for resource pages.
		item.setVisible(false);
	}

	/**
	 * Represents an asynchronous task used to fetch resource content
	 */
	private class FetchResourceContentTask extends MHCAsyncTask {

		public FetchResourceContentTask(Context c) {
			super(c);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				pageIds = new String[] { "98" };

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new NameValuePair("resourceID", resourceID));

				// pageParameters is sent only when non-empty, so an empty string and null both
				// leave it out of the request.
				if (pageParameters != null && !pageParameters.isEmpty()) {
					nameValuePairs.add(new NameValuePair("pageParameters", pageParameters));
				}

				JSONObject response = MhcUtils.makePageAPIAndThemeCalls("getResource", nameValuePairs, pageIds[0]);

				// check if response is success or not
				if (response.getString("status").equals("success")) {

					if (response.has("extraData")) {
						setUnReportedPoints(response.getJSONObject("extraData"));
					}

					JSONObject data = response.getJSONObject("data");
					// getString throws when contentHTML is missing, and the catch then reports the
					// fetch as failed.
					contentHTML = data.getString("contentHTML");
					if (data.has("name")) {
						resourceName = data.getString("name");
					}
				} else {
					setError(response);
					return false;
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {

			super.onPostExecute(success);

			if (!success) {
				showError();
			} else {
				if ((getActivity() == null)
						|| (getActivity().isFinishing() == true)) {
					return;
				}

				loadTheme("98");

				// The title is replaced only when the server's name differs from the current one.
				if (!resourceName.equals(getTitle())) {
					setTitle(resourceName);
				}

				displayEarnedPoints();
				if (contentHTML != null && !contentHTML.isEmpty()) {
					// The root of webview_layout is cast directly to WebView, so that layout's
					// root must be a WebView.
					MhcUIHelper.loadWebView(getActivity(), (WebView) rootView, contentHTML);
				}
			}
		}
	}
}
