/*
 * Builds a doctor search form with first and last name fields and a single-choice list of
 * specialties. onActivityCreated clears the form and starts a task that loads
 * "transparency/getAllSpecialties" into data. onPostExecute styles the form and rebuilds the list:
 * "Any", then a fixed general medicine row, then one row per server item. Tapping a row selects it
 * and copies its tag into taxonomyID. The search action in the options menu reads both names and
 * taxonomyID and opens a new screen with detail_type "SearchResults".
 */
package com.obberex.mhc;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchDoctorsMenu extends MhcFragment {
	private static final String TAG = "SearchDoctorsMenu";

	private View rootView;
	/**
	 * Raw specialty array from the server. Each item must carry "name" and "taxonomyID", or the
	 * list build stops.
	 */
	JSONArray data;

	EditText firstName;
	EditText lastName;

	/**
	 * An empty string stands for the "Any" row. It is reset in onActivityCreated and overwritten
	 * by each row click.
	 */
	String taxonomyID;

	public SearchDoctorsMenu() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setTitle(getResources().getString(R.string.doctors));

		rootView = inflater.inflate(R.layout.search_doctor, container, false);

		firstName = (EditText) rootView.findViewById(R.id.search_firstname);
		lastName = (EditText) rootView.findViewById(R.id.search_lastname);

		infoURL = MhcUtils.getInfoURL("Hospital%20Details");

		// so the fragment is not recreated (keeps the data)
		setRetainInstance(true);

		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		menu.findItem(R.id.action_infoContent).setVisible(true);

		MenuItem searchItem = menu.findItem(R.id.action_search);
		// The search item's action view is cast to a TextView, and clicks are handled by the
		// listener set on that view.
		TextView actionBarView = (TextView) searchItem.getActionView();

		actionBarView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle arguments = new Bundle();

				arguments.putString("detail_type", "SearchResults");
				// param3 is either "" for Any, a single server taxonomyID, or the comma-separated
				// "2,9,33" of the general medicine row.
				arguments.putString("param1", firstName.getText().toString());
				arguments.putString("param2", lastName.getText().toString());
				arguments.putString("param3", taxonomyID);

				MhcUIHelper.startNewActivity(getActivity(), arguments, mTwoPane);
			}
		});

		searchItem.setVisible(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Resetting here keeps taxonomyID in step with the "Any" row, which is preselected when
		// the list is rebuilt.
		firstName.setText("");
		lastName.setText("");
		taxonomyID = "";

		task = new TransparencyTask(context);
		task.execute((Void) null);
	}

	/**
	 * Builds a plain TextView row whose tag holds the taxonomy string. Its click handler enforces
	 * single selection among the siblings in the same parent.
	 */
	private TextView getSpecialtyRow(LayoutInflater inflater, String specialty,
			String taxonomy) {
		TextView item = new TextView(getActivity());
		
		MhcThemeManager.makeBodyBold(item);
		MhcThemeManager.styleSelectableListItem(item);

		item.setPadding(0, 10, 0, 10);
		item.setText(specialty);
		item.setGravity(Gravity.LEFT);
		
		item.setTag(taxonomy);

		item.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the row that is already selected leaves the selection and taxonomyID
				// unchanged.
				if (v.isSelected()) {
				    return;
				}

				// Deselect all the other items
			    ViewGroup parent = (ViewGroup) v.getParent();
			    
			    // The loop walks every child of the list, dividers included, and clears only the
			    // ones that are selected.
			    for(int i = 0; i < parent.getChildCount(); i++) {
			        View child = parent.getChildAt(i);
			        
			        if (child.isSelected()) {
			        	child.setSelected(false);
			        }
			    }
			    
			    // Select the clicked item
			    v.setSelected(true);
			    
			    // For example, tapping the general medicine row sets taxonomyID to "2,9,33".
			    taxonomyID = v.getTag().toString();
			}
		});
		
		return item;
	}

	private class TransparencyTask extends MHCAsyncTask {

		public TransparencyTask(Context context) {
			super(context);
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			try {
				// No request parameters are sent. Theme "1" matches the loadTheme call in
				// onPostExecute.
				JSONObject response = MhcUtils.makePageAPIAndThemeCalls(
						"transparency/getAllSpecialties", null, "1");

				// A non-success status or a missing "status" or "data" key ends the task with
				// false, and onPostExecute shows the error.
				if (!response.getString("status").equals("success")) {
					setError(response);

					return false;
				}

				if (response.has("extraData")) {
					setUnReportedPoints(response.getJSONObject("extraData"));
				}

				data = response.getJSONArray("data");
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
				if (getActivity() == null || getActivity().isFinishing()) {
					return;
				}

				loadTheme("1");

				MhcThemeManager.styleSectionTitleHd1((TextView) rootView
						.findViewById(R.id.name_lblView));
				MhcThemeManager.styleSectionTitleHd1((TextView) rootView
						.findViewById(R.id.speciality_lblView));

				MhcThemeManager.styleField(firstName);
				MhcThemeManager.styleField(lastName);

				displayEarnedPoints();

				try {
					LayoutInflater vi = (LayoutInflater) context
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

					LinearLayout linearLayout = (LinearLayout) rootView
							.findViewById(R.id.specialities_layout);
					// The list is cleared first, so running the task again rebuilds it instead of
					// appending a second copy.
					linearLayout.removeAllViews();

					TextView anySpecialtyRow = getSpecialtyRow(vi, "Any", "");
					// Preselected to match the empty taxonomyID set in onActivityCreated.
					anySpecialtyRow.setSelected(true);
					linearLayout.addView(anySpecialtyRow);

					MhcThemeManager.addListDivider(getActivity(),
							linearLayout);

					TextView generalMedicineRow = getSpecialtyRow(vi,
							"General, Family & Internal Medicine", "2,9,33");
					linearLayout.addView(generalMedicineRow);

					MhcThemeManager.addListDivider(getActivity(),
							linearLayout);

					// A JSONException on any item leaves the earlier rows in place and skips
					// styleListBlock.
					for (int i = 0; i < data.length(); i++) {
						JSONObject thisItem = data.getJSONObject(i);

						TextView specialtyRow = getSpecialtyRow(vi,
								thisItem.getString("name"),
								thisItem.getString("taxonomyID"));
						linearLayout.addView(specialtyRow);

						MhcThemeManager.addListDivider(getActivity(),
								linearLayout);						
					}
					
					MhcThemeManager.styleListBlock(rootView);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
