/*
 * Shows deductible details in two tabs, in-network and out-of-network, from JSON passed in the
 * "param1" argument. The JSON is loaded into a DeductiblesDisplayModule, whose plan type decides
 * which detail layout to inflate. One tabbed layout hosts that detail view, and loadTabContent has
 * the module fill it for the chosen tab after applying that tab's theme.
 */
package com.obberex.mhc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhc.widgets.TabBar;

import org.json.JSONObject;

/**
 * 
 * Displays the deductible details for the user/family, split into
 * in-network and out-of-network tabs
 */

public class DeductiblesDetailsFragment extends MhcFragment implements TabBar.TabSelected {

	private static final String TAG = "DeductiblesDetailsFragment";

	public static final String IN_NETWORK_TAB = "In Network";
	public static final String OUT_NETWORK_TAB = "Out of Network";

	private View contentView;

	/**
	 * Static, so the chosen tab is shared by all instances and reused the next time the details
	 * are opened.
	 */
	static String selectedTab = IN_NETWORK_TAB;
	static String startTab = IN_NETWORK_TAB;
	TabBar bar;
	LinearLayout tabContent;

	DeductiblesDisplayModule ddm = new DeductiblesDisplayModule();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		setTitle(getResources().getString(R.string.details));

		if (getArguments().containsKey("param1")) {
			String json = getArguments().getString("param1");

			try {
				JSONObject jo = new JSONObject(json);
				ddm.loadData(jo);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The aggregate layout is used only for the FAMILY_AGG plan; every other plan gets the
		// family layout.
		if (ddm.getPlan().equals(HSAandDeductiblesMenuFragment.PlanType.FAMILY_AGG)) {
			contentView = inflater.inflate(R.layout.deductibles_aggregate_details, container, false);
		} else {
			contentView = inflater.inflate(R.layout.deductibles_family_details, container, false);
		}
		ddm.init(getActivity(), contentView);

		setRetainInstance(true);
		infoURL = MhcUtils.getInfoURL("Deductibles");

		//create tabs
		View rootView = inflater.inflate(R.layout.tabbed_layout, container, false);
		tabContent = (LinearLayout) rootView.findViewById(R.id.tabContentView);
		bar = (TabBar) rootView.findViewById(R.id.tabBarView);
		bar.setDelegate(this);

		// The bar is styled once before the tabs exist, then restyled with each tab's theme in
		// loadTabContent.
		MhcThemeManager.makeTabControl(bar);

		bar.addTab(IN_NETWORK_TAB);
		bar.addTab(OUT_NETWORK_TAB);
		bar.init();
		bar.setSelectedTab(selectedTab);

		return rootView;
	}

	@Override
	public void loadTabContent(String tab) {

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);

		tabContent.removeAllViews();

		if (tab.equals(IN_NETWORK_TAB)) {
			// Theme 72 is in-network and 73 is out-of-network; the bar is rebuilt so it takes on
			// the new theme's styling.
			loadTheme("72");
			MhcThemeManager.makeTabControl(bar);
			bar.reInit();
		}
		else if (tab.equals(OUT_NETWORK_TAB)) {
			loadTheme("73");
			MhcThemeManager.makeTabControl(bar);
			bar.reInit();
		}

		// Both tabs pass the same contentView, so the module refills one view for whichever tab is
		// chosen.
		tabContent.addView(ddm.getContent(tab, contentView, getActivity()), params);
	}
}
