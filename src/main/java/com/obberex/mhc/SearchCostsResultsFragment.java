/*
 * Shows Medicare prices for a zip code passed in the fragment arguments. onCreateView inflates the
 * view and reads the zip code. onActivityCreated then starts a background task that calls
 * "transparency/getRegionPrices" and stores infoURL and the price array in fields. Back on the
 * main thread, the task either shows an error or, if the activity is still alive, applies theme
 * "4", shows earned points, and fills the list with one row and divider per price. If the array is
 * empty it shows the dependents_noDependentsView view instead.
 */
package com.obberex.mhc;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchCostsResultsFragment extends MhcFragment {
	private static final String TAG = "SearchCostsResultsFrag";

	/**
	 * Written only by the background task; stays null if the request fails before the "data"
	 * object is read.
	 */
	JSONArray medicarePrices;
	/**
	 * Stays null when the arguments lack "param1", and is then sent as the zipCode value as is.
	 */
	String zipCode;

	private View rootView;

	public SearchCostsResultsFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setTitle(getResources().getString(R.string.costs));

		rootView = inflater.inflate(R.layout.generic_linear_layout, container,
				false);
		// getArguments() is dereferenced directly, so a fragment created without an arguments
		// bundle throws here.
		if (getArguments().containsKey("param1")) {
			zipCode = getArguments().getString("param1");
		}

		// so the fragment is not recreated (keeps the data)
		setRetainInstance(true);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Started here rather than in onCreateView so the view already exists when onPostExecute
		// reads rootView.
		task = new FetchCostsTask(context);
		task.execute((Void) null);
	}

	private class FetchCostsTask extends MHCAsyncTask {

		public FetchCostsTask(Context context) {
			super(context);
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			try {

				List<NameValuePair> pairs = new ArrayList<NameValuePair>();

				pairs.add(new NameValuePair("zipCode", zipCode));

				// The third argument "4" is the same theme id that onPostExecute passes to
				// loadTheme.
				JSONObject response = MhcUtils.makePageAPIAndThemeCalls(
						"transparency/getRegionPrices", pairs, "4");

				// A status other than "success" goes through setError and ends the task with
				// false. A missing "status" key throws and lands in the catch, which also returns
				// false.
				if (!response.getString("status").equals("success")) {
					setError(response);

					return false;
				}

				if (response.has("extraData")) {
					setUnReportedPoints(response.getJSONObject("extraData"));
				}

				JSONObject data = response.getJSONObject("data");

				// Both keys are required. If either is missing, the task throws and returns false,
				// so medicarePrices keeps its previous value.
				infoURL = data.getString("infoURL");
				medicarePrices = data.getJSONArray("medicarePrices");
			} catch (Exception ex) {
				Log.e(TAG, ex.toString());

				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			super.onPostExecute(success);

			if (success == false) {
				showError();
			} else {
				// The fragment may have been detached while the request ran, and touching its
				// views then would fail.
				if (getActivity() == null || getActivity().isFinishing()) {
					return;
				}

				loadTheme("4");
				displayEarnedPoints();

				if (medicarePrices != null && medicarePrices.length() == 0) {
					((TextView) rootView
							.findViewById(R.id.dependents_noDependentsView))
							.setVisibility(View.VISIBLE);

				} else {
					LayoutInflater vi = (LayoutInflater) context
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

					LinearLayout linearLayout = (LinearLayout) rootView
							.findViewById(R.id.generic_linearLayoutView);

					try {
						// A JSONException on any item, such as a missing "name" or "nonFacPrice",
						// stops the loop. Rows already added stay, and styleListBlock is skipped.
						for (int i = 0; i < medicarePrices.length(); i++) {
							JSONObject thisItem = medicarePrices
									.getJSONObject(i);

							View row = vi.inflate(
									R.layout.search_costs_item_layout,
									linearLayout, false);

							TextView nameView = (TextView) row
									.findViewById(R.id.cost_nameView);
							MhcThemeManager.makeHeading2(nameView);
							nameView.setText(thisItem.getString("name"));

							TextView priceView = (TextView) row
									.findViewById(R.id.cost_priceView);
							MhcThemeManager.makeBody(priceView);
							priceView.setText(MhcUtils
									.formatAmountAsString(thisItem
											.getString("nonFacPrice")));

							linearLayout.addView(row);

							// A divider follows every row, including the last one.
							MhcThemeManager.addListDivider(getActivity(),
									linearLayout);
						}

						MhcThemeManager.styleListBlock(linearLayout);

					} catch (JSONException e) {
						Log.e(TAG, e.toString());
					}
				}
			}
		}
	}
}
