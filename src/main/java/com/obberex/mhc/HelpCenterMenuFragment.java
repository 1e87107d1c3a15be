/*
 * Shows the help center page in a full-screen web view. Once the activity is created, a background
 * task asks the API for the help center URL along with the theme for page 91. On success the UI
 * step loads that theme and opens the URL in the web view with a progress indicator; on failure it
 * shows the error.
 */
package com.obberex.mhc;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;

import org.json.JSONObject;

public class HelpCenterMenuFragment extends MhcFragment {
	
	private static final String TAG = "HelpCenterMenuFragment";
	private String helpCenterURL;
	
	View rootView;
		
	public HelpCenterMenuFragment() {
		// empty default constructor		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Init the fragment
		setTitle(getResources().getString(R.string.help_center));
		View rootView = inflater.inflate(R.layout.webview_layout, container, false);
		
		// Preventing the fragment from recreating itself on rotation
		setRetainInstance(true);
		// Kept in a field because onPostExecute finds the web view through it after the task
		// finishes.
		this.rootView = rootView;
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		task = new HelpCenterTask(context);
		task.execute((Void) null);
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		super.onCreateOptionsMenu(menu, inflater);

		// Hides the info item on this screen. findItem returns null when the menu lacks that id,
		// so the item must be present in the inflated menu.
		menu.findItem(R.id.action_infoContent).setVisible(false);
	}

	private class HelpCenterTask extends MHCAsyncTask {

		public HelpCenterTask(Context context) {
			super(context);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = true;
			try {
				// the page Id
				String pageId = "91";
				pageIds = new String[] { pageId };

				// GET API HELP CENTER URL
				JSONObject data = MhcUtils.makePageAPIAndThemeCalls(
						"getHelpCenterURL", null, pageId);

				String status = data.getString("status");
				// A non-success status stores the error and returns false. Any exception, such as
				// a missing data key, is logged and also yields false.
				if (!status.equals("success")) {
					// error grabbing data
					setError(data);
					return false;
				} else {
					// grab the help center URL from the data object
					data = data.getJSONObject("data");
					helpCenterURL = data
							.getString("helpCenterURL");
				}
			} catch (Exception e) {
				Log.e(TAG, "Exception", e);
				result = false;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (!result) {
				showError();
				return;
			}

			
			// set theme
			loadTheme("91");
			
			// load web view
			WebView wv = (WebView) rootView
					.findViewById(R.id.app_webView);

			MhcUIHelper.showWebViewWithProgressIndicator(context, wv,
					helpCenterURL, true);
		}
	}
}
