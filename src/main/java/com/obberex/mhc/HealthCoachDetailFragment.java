/*
 * Shows one health-risk or biometric detail that is fetched in the background. onCreateView picks
 * the theme page from detail_type and inflates a hidden layout. onActivityCreated reads detail_id
 * and starts HealthRiskDetailTask. Its doInBackground writes the text fields, and its
 * onPostExecute reads them on the UI thread to style and fill the views, wire the History link and
 * reveal the layout. The fields are shared between the two threads in that order.
 */
package com.obberex.mhc;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Shows one health risk or biometric value ("detail_type" HealthRiskDetail or
 * BiometricValueDetail) with a link to its history.
 */
public class HealthCoachDetailFragment extends MhcFragment {

	private static final String TAG = "HealthCoachDetailFrag";
	private View rootView;
	/**
	 * Empty by default: with no "detail_id" argument, the request is sent with an empty
	 * healthRiskID.
	 */
	private String healthRiskId = "";
	private String name = "";
	private String riskLevel = "";
	private String riskDisplayString = "";
	private String description = "";
	private String historyChartURL = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setTitle(getResources().getString(R.string.details));
		// Page 37 themes a health risk, page 30 a biometric value.
		if ("HealthRiskDetail".equals(getArguments().getString("detail_type")))
			setPageId("37");
		else
			setPageId("30");
		// rootView is kept so onPostExecute can find the views later.
		rootView = inflater.inflate(R.layout.healthcoach_detail_layout, container, false);
		// Hidden until the detail has loaded.
		rootView.setVisibility(View.GONE);
		// The fragment instance, and the fields the task filled, survive a configuration change.
		setRetainInstance(true);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getArguments().containsKey("detail_id")) {
			healthRiskId = getArguments().getString("detail_id");
		}
		// task and context are inherited from the base fragment. Starting the task here means the
		// fetch runs only after the host activity exists.
		task = new HealthRiskDetailTask(context);
		task.execute((Void) null);
	}

	private class HealthRiskDetailTask extends MHCAsyncTask {
		public HealthRiskDetailTask(Context context) {
			super(context);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new NameValuePair("healthRiskID", healthRiskId));
				// pageId was set in onCreateView, so this call fetches the page data and the theme
				// for that page together.
				JSONObject object = MhcUtils.makePageAPIAndThemeCalls("getUserHealthRiskDetail", nvps, pageId);
				// getString throws if "status" is missing. Like the required keys below, that
				// lands in the catch and the task reports failure.
				if (!object.getString("status").equals("success")) {
					setError(object);
					return false;
				}
				// extraData is optional, so unreported points are recorded only when the response
				// carries it.
				if (object.has("extraData")) {
					setUnReportedPoints(object.getJSONObject("extraData"));
				}
				object = object.getJSONObject("data");
				name = object.getString("name");
				riskLevel = object.getString("riskLevel");
				riskDisplayString = object.getString("riskDisplayString");
				// description is read through MhcUtils.parseJSON with "" as its third argument,
				// not with getString. When that yields an empty value, the description view stays
				// hidden.
				description = MhcUtils.parseJSON(object, "description", "");
				historyChartURL = object.getString("historyChartURL");
				return true;
			} catch (Exception e) {
				Log.e(TAG, "Exception", e);
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			// Failure is handled before the activity check, so showError runs even while the
			// activity is finishing.
			if (!success) {
				showError();
				return;
			}
			// Stops when the fragment is detached or its activity is closing; the steps below rely
			// on getActivity() and getResources().
			if (getActivity() == null || getActivity().isFinishing()) {
				return;
			}
			// The page theme is loaded before any styling call, so the styles below use this
			// page's theme.
			loadTheme(pageId);
			displayEarnedPoints();

			TextView nameView = (TextView) rootView.findViewById(R.id.healthcoachdetail_nameView);
			MhcThemeManager.styleSectionTitleHd1(nameView);
			nameView.setText(name);

			TextView valueView = (TextView) rootView.findViewById(R.id.healthcoachdetail_valueView);
			MhcThemeManager.styleRiskValues(valueView, riskLevel);
			valueView.setText(riskDisplayString);

			// The WebView is made visible only when there is description text to load.
			if (!description.isEmpty()) {
				WebView webView = (WebView) rootView.findViewById(R.id.healthcoachdetail_descriptionView);
				webView.setVisibility(View.VISIBLE);
				MhcUIHelper.loadWebView(getActivity(), webView, description);
			}

			TextView historyView = (TextView) rootView.findViewById(R.id.healthcoachdetail_historyView);
			MhcThemeManager.makeLink(historyView);
			historyView.setText(getResources().getString(R.string.history));
			historyView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The history screen shows param1 as its heading and appends the chart size
					// to param2.
					Bundle args = new Bundle();
					args.putString("detail_type", "HealthRiskHistory");
					args.putString("detail_id", healthRiskId);
					args.putString("param1", name);
					args.putString("param2", historyChartURL);
					// The history screen gets detail_id plus name and chart URL as param1 and
					// param2. mTwoPane is passed on to startNewActivity.
					MhcUIHelper.startNewActivity(getActivity(), args, mTwoPane);
				}
			});
			rootView.setVisibility(View.VISIBLE);
		}
	}
}
