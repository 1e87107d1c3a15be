/*
 * Shows one hospital's details, passed in as a JSON string under "json_data" and parsed into a
 * TransparencyObject. The "action" argument picks the result type, which decides where "param1" is
 * stored and which price and case-count fields appear. All filling happens synchronously inside
 * onCreateView through displayHospitalDetails, with no network task. Most of that method applies
 * theme styles to fixed views and copies survey result strings from the hospital object into them.
 */
package com.obberex.mhc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obberex.mhc.data.TransparencyObject;
import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchHospitalDetailsFragment extends MhcFragment {
	private static final String TAG = "SearchHospitalDetailsFragment";

	/**
	 * The three values compared against the "action" argument. Any other value stores param1 as
	 * kaiserID and still shows the price block, without the Medicare price label.
	 */
	public static final String HOSPITALS_KAISER = "HospitalsKaiser";
	public static final String HOSPITALS_PROCEDURES = "HospitalsProcedures";
	public static final String HOSPITALS_RATINGS = "HospitalsRatings";

	String procedure;
	String procedureName;
	String kaiserID;
	/**
	 * Used when the arguments carry no "action" key.
	 */
	String resultsType = HOSPITALS_PROCEDURES;

	private View rootView;

	public SearchHospitalDetailsFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setTitle(getResources().getString(R.string.map));

		rootView = inflater.inflate(R.layout.hospital_details_layout, container, false);

		if (getArguments().containsKey("action")) {
			resultsType = getArguments().getString("action");
		}

		if (getArguments().containsKey("param1")) {
			// param1 fills procedure only for the procedures type, and kaiserID otherwise.
			// procedureName is read from param2 in both cases and is null if param2 is absent.
			if (resultsType.equals(HOSPITALS_PROCEDURES)) {
				procedure = getArguments().getString("param1");
			} else {
				kaiserID = getArguments().getString("param1");
			}

			procedureName = getArguments().getString("param2");
		}

		// Without "json_data", nothing is filled in, and the layout shows its default contents.
		if (getArguments().containsKey("json_data")) {
			String jsonString = getArguments().getString("json_data");

			try {
				JSONObject data = new JSONObject(jsonString);

				TransparencyObject hospital = new TransparencyObject();
				hospital.fromJSON(data);

				// rootView has just been inflated above, which displayHospitalDetails relies on
				// for every findViewById.
				displayHospitalDetails(hospital);
			} catch (JSONException ex) {
				// might not have any data in it.
			}
		}

		// so the fragment is not recreated (keeps the data)
		setRetainInstance(true);

		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// The info item is hidden on this screen.
		menu.findItem(R.id.action_infoContent).setVisible(false);
	}
	
	private void displayHospitalDetails(TransparencyObject hospital) {
		// Theme id "10" is loaded before any view is styled, so the styling calls below run after
		// it.
		loadTheme("10");
		
		TextView nameView = (TextView) rootView.findViewById(R.id.nameView);
		MhcThemeManager.styleSectionTitleHd2(nameView);
		nameView.setText(hospital.getName());

		TextView address1View = (TextView) rootView.findViewById(R.id.address1View);
		MhcThemeManager.makeBody(address1View);
		address1View.setText(hospital.getAddress1());
		
		TextView address2View = (TextView) rootView.findViewById(R.id.address2View);
		MhcThemeManager.makeBody(address2View);
		String address2 = hospital.getAddress2();
		// getAddress2() must return non-null here, or isEmpty throws. When it is empty, the view
		// keeps the visibility set by the layout.
		if (!address2.isEmpty()) {
			address2View.setText(address2);
			address2View.setVisibility(View.VISIBLE);
		}

		TextView cityView = (TextView) rootView.findViewById(R.id.cityView);
		MhcThemeManager.makeBody(cityView);
		cityView.setText(hospital.getCity() + ", " + hospital.getZipCode());

		TextView phoneView = (TextView) rootView.findViewById(R.id.phoneView);
		MhcThemeManager.makeLink(phoneView);

		// Unlike address2, the phone is checked for null. A missing or empty phone hides the view
		// and attaches no click handler.
		if (hospital.getPhone() == null || hospital.getPhone().isEmpty()) {
			phoneView.setVisibility(View.GONE);
		} else {
			// Formatted with the "US" region. The click handler dials the displayed formatted
			// text, not the raw value.
			phoneView.setText(MhcUtils.formatTelephoneNumber(hospital.getPhone(),
					"US"));
			phoneView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MhcUIHelper.dialPhone(getActivity(), ((TextView) v)
							.getText().toString());
				}
			});
		}

		((TextView) rootView.findViewById(R.id.procedureView))
				.setText(procedureName);

		// Only the procedures type swaps in the average Medicare price label. The other types keep
		// the label from the layout.
		if (resultsType.equals(HOSPITALS_PROCEDURES)) {
			((TextView) rootView.findViewById(R.id.priceLblView))
					.setText(getString(R.string.avgMedicarePrice_lbl));
		}

		// For procedures and Kaiser results, both amount and numberOfCases must be non-null, since
		// numberOfCases.equals is called directly.
		if (!resultsType.equals(HOSPITALS_RATINGS)) {
			String amount = hospital.getAmount();
			String numberOfCases = hospital.getNumberOfCases();

			((TextView) rootView.findViewById(R.id.priceView))
					.setText(MhcUtils.formatAmountAsString(amount));

			// show "fewer than 11" when the number of cases is less than 11
			if (numberOfCases.equals("*")) {
				numberOfCases = "fewer than 11";
			}

			((TextView) rootView.findViewById(R.id.numberOfCasesView))
					.setText(numberOfCases);
		}

		// Ratings results hide the whole price block instead of leaving its fields empty.
		if (resultsType.equals(HOSPITALS_RATINGS)) {
			rootView.findViewById(R.id.priceInfoLayout).setVisibility(View.GONE);
		}

		MhcThemeManager.makeBody((TextView) rootView.findViewById(R.id.priceCaveatView));

		MhcThemeManager.styleSectionTitleHd2((TextView) rootView.findViewById(R.id.patientSurveyLblView));
		MhcThemeManager.makeBody((TextView) rootView.findViewById(R.id.caveatView));

		MhcThemeManager.makeBodyEmphasis((TextView) rootView.findViewById(R.id.nationalAvgLblView1));
		MhcThemeManager.makeBodyEmphasis((TextView) rootView.findViewById(R.id.nationalAvgLblView2));
		MhcThemeManager.makeBodyEmphasis((TextView) rootView.findViewById(R.id.nationalAvgLblView3));
		MhcThemeManager.makeBodyEmphasis((TextView) rootView.findViewById(R.id.nationalAvgLblView4));
		MhcThemeManager.makeBodyEmphasis((TextView) rootView.findViewById(R.id.nationalAvgLblView5));
		MhcThemeManager.makeBodyEmphasis((TextView) rootView.findViewById(R.id.nationalAvgLblView6));

		MhcThemeManager.makeBodyEmphasis((TextView) rootView.findViewById(R.id.painControlledLblView));
		MhcThemeManager.makeBodyEmphasis((TextView) rootView.findViewById(R.id.helpLblView));
		MhcThemeManager.makeBodyEmphasis((TextView) rootView.findViewById(R.id.nursesCommLblView));
		MhcThemeManager.makeBodyEmphasis((TextView) rootView.findViewById(R.id.docCommLblView));
		MhcThemeManager.makeBodyEmphasis((TextView) rootView.findViewById(R.id.hospitalRecLblView));
		MhcThemeManager.makeBodyEmphasis((TextView) rootView.findViewById(R.id.hospitalRatingLblView));


		MhcThemeManager.makeBodyEmphasis((TextView) rootView.findViewById(R.id.procedureView));
		MhcThemeManager.makeBodyEmphasis((TextView) rootView.findViewById(R.id.priceLblView));
		MhcThemeManager.makeBody((TextView) rootView.findViewById(R.id.priceView));

		MhcThemeManager.makeBodyEmphasis((TextView) rootView.findViewById(R.id.numCasesLblView));
		MhcThemeManager.makeBody((TextView) rootView.findViewById(R.id.numberOfCasesView));

		MhcThemeManager.makeBody((TextView) rootView.findViewById(R.id.nationalAvgView1));
		MhcThemeManager.makeBody((TextView) rootView.findViewById(R.id.nationalAvgView2));
		MhcThemeManager.makeBody((TextView) rootView.findViewById(R.id.nationalAvgView3));
		MhcThemeManager.makeBody((TextView) rootView.findViewById(R.id.nationalAvgView4));
		MhcThemeManager.makeBody((TextView) rootView.findViewById(R.id.nationalAvgView5));
		MhcThemeManager.makeBody((TextView) rootView.findViewById(R.id.nationalAvgView6));

		// The survey results are copied as returned by the hospital object, with no formatting.
		TextView nurseCommView = (TextView) rootView.findViewById(R.id.nurseCommView);
		MhcThemeManager.makeBody(nurseCommView);
		nurseCommView.setText(hospital.getNurseCommResults());

		TextView docCommView = (TextView) rootView.findViewById(R.id.docCommView); 
		MhcThemeManager.makeBody(docCommView);
		docCommView.setText(hospital.getDocCommResults());

		TextView helpView = (TextView) rootView.findViewById(R.id.helpView);
		MhcThemeManager.makeBody(helpView);
		helpView.setText(hospital.getHelpResults());

		TextView painView = (TextView) rootView.findViewById(R.id.painView); 
		MhcThemeManager.makeBody(painView);
		painView.setText(hospital.getPainResults());

		TextView hospitalRatingView = (TextView) rootView.findViewById(R.id.hospitalRatingView); 
		MhcThemeManager.makeBody(hospitalRatingView);
		hospitalRatingView.setText(hospital.getHospitalRatingResults());

		TextView recHospitalView = (TextView) rootView.findViewById(R.id.recHospitalView);
		MhcThemeManager.makeBody(recHospitalView);
		recHospitalView.setText(hospital.getRecHospitalResults());
		
		// Applied last, after every child view has been styled and filled.
		MhcThemeManager.styleListBlock(rootView.findViewById(R.id.listBlockView));
	}
}
