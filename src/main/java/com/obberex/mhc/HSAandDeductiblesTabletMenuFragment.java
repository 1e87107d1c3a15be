/*
 * Shows a user's HSA account balances and plan deductibles on one tablet screen, with an
 * in-network/out-of-network tab bar above the deductible chart. onCreateView builds the tab bar
 * and a separate, detached content view. onActivityCreated then starts a background task that
 * makes one combined API call and stores the carrier, plan type, link status and HSA accounts in
 * fields and on the shared app user. When the task finishes on the UI thread, it fills and styles
 * the content view, hides empty sections and makes either the aggregate or the family chart layout
 * visible. loadTabContent later reads that choice to place the deductible content for the selected
 * tab.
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

import com.obberex.mhc.data.MhcAppUser;
import com.obberex.mhc.data.UserExternalAccount;
import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhc.widgets.TabBar;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;
import com.obberex.mhcsdk.utils.Theme;
import com.obberex.mhcsdk.widgets.Icon;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HSAandDeductiblesTabletMenuFragment extends MhcFragment implements TabBar.TabSelected {
	public static final String IN_NETWORK_TAB = "In Network";
	public static final String OUT_NETWORK_TAB = "Out of Network";

	private static final String TAG = "HSAandDeductiblesTabletMenuFragment";

	/**
	 * Static, so every instance shares the tab choice; it starts on the in-network tab and is what
	 * both selection calls in onPostExecute apply.
	 */
	static String selectedTab = IN_NETWORK_TAB;
	static String startTab = IN_NETWORK_TAB;
	
	TabBar bar;
	DeductiblesDisplayModule ddm = new DeductiblesDisplayModule();
	LinearLayout tabContent;
	/**
	 * Starts true and is overwritten from hasLinkedAccount; when false, onPostExecute shows the
	 * link-accounts prompt.
	 */
	boolean hasLinkedAccounts = true;
	/**
	 * Holds the last entry of carrierAccounts after parsing; stays null when there is none, which
	 * hides the deductible chart and skips the carrier section.
	 */
	JSONObject carrier;
	/**
	 * With these empty defaults, no deductible alert icon appears unless a carrier sets the status
	 * to "error" with a non-empty message.
	 */
	String linkStatus = "";
	String linkErrorMessage = "";

    private View contentView;
    private View rootView;

    public enum PlanType {INDIVIDUAL, FAMILY, FAMILY_AGG};
    /**
     * Stays INDIVIDUAL unless a carrier reports familyAggregate or familyEmbedded; it only picks
     * the balance label text, while the chart layout follows ddm's own plan.
     */
    private PlanType plan = PlanType.INDIVIDUAL;

    public enum Network {IN_NETWORK, OUT_OF_NETWORK};

	String vChartURL;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setTitle(getResources().getString(R.string.accounts));

		rootView = inflater.inflate(R.layout.tabbed_layout, container, false);
		tabContent = (LinearLayout)rootView.findViewById(R.id.tabContentView);	
		bar = (TabBar)rootView.findViewById(R.id.tabBarView);
		bar.setDelegate(this);
		MhcThemeManager.makeTabControl(bar);
		bar.addTab(IN_NETWORK_TAB);
		bar.addTab(OUT_NETWORK_TAB);
		bar.init();
		// Hidden until the task finishes and finds an HSA account or carrier to show.
		bar.setVisibility(View.GONE);	
		// Inflated without attaching; loadTabContent adds it into tabContent on each tab
		// selection.
		contentView = inflater.inflate(R.layout.hsa_and_carrier_accounts_layout, container, false);
		// Keeps this fragment and its fields across configuration changes.
		setRetainInstance(true);
				
		return rootView;
	}
	
	public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The fetch starts only once the activity exists, because onPostExecute reads the activity
        // and contentView.
        task = new HSAAccountsTask(context);
        task.execute((Void)null);
    }
	
	@Override
	public void loadTabContent(String tab) {
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);		
		// Clearing first matters because contentView is re-added on every tab change, and adding a
		// view that still has a parent throws.
		tabContent.removeAllViews();
		// The deductibles fill the plan's layout that shows (aggregate or family), inside contentView.
		View aggLayout = contentView.findViewById(R.id.agg_layout);
		// For a family-aggregate plan agg_layout is visible, so ddm fills it; for any other plan
		// family_layout gets the content.
		ddm.getContent(tab, aggLayout.getVisibility() == View.VISIBLE ? aggLayout : contentView.findViewById(R.id.family_layout), this.getActivity());
		tabContent.addView(contentView, params);
	}
	
	
	/*
	 * Async class to load HSA accounts and networks
	 * 
	 */
	private class HSAAccountsTask extends MHCAsyncTask
	{
		public HSAAccountsTask(Context context)
		{
			super(context);
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			try
			{
				// tablet will be single page
				
				MhcAppUser appUser = MhcAppUser.getInstance();			
				// The second ID is later passed to loadTheme as the page theme.
				pageIds = new String[] { "70", "72", "73"};
				JSONObject jsonResult = MhcUtils.makeAPIAndMultipleThemeCalls("getUserDeductibleAndHSACombined", null, pageIds);
				String status = jsonResult.getString("status");
				if (status.equals("success"))
				{
					
					if(jsonResult.has("extraData")){
						setUnReportedPoints(jsonResult.getJSONObject("extraData"));
					}
					
					JSONObject jsonData = jsonResult.getJSONObject("data");
					
					// getBoolean throws when the key is absent, which lands in the catch and fails
					// the whole task.
					hasLinkedAccounts = jsonData.getBoolean("hasLinkedAccount");
					infoURL = MhcUtils.getInfoURL("Balances");

					if (jsonData.has("carrierAccounts"))
					{						
						JSONArray carrierarray = jsonData.getJSONArray("carrierAccounts");
						// Each carrier overwrites carrier, and overwrites linkStatus,
						// linkErrorMessage and plan where it has those keys, so with two carriers
						// the second wins; a carrier without planType keeps the earlier value.
						for (int i = 0; i < carrierarray.length(); i++)
						{
							carrier = carrierarray.getJSONObject(i);
							if(carrier.has("networks")) {
								JSONArray networksArray = carrier.getJSONArray("networks");			
								for (int j = 0; j < networksArray.length(); j++) {					
									JSONObject networkObj = networksArray.getJSONObject(j);
									if (networkObj.getString("networkType").equals("inNetwork")) {
										if(networkObj.has("vChartURL")) {
											vChartURL = networkObj.getString("vChartURL");
											// The break ends only the networks loop, keeping this
											// carrier's first in-network URL; a later carrier can
											// still replace it.
											break;
										}
									}
								}
							}

							
							if(carrier.has("planType")) {
								String pType = carrier.getString("planType");
								if(pType.equals("familyAggregate")) {
									plan = PlanType.FAMILY_AGG;
								} else if(pType.equals("familyEmbedded")) {
									plan = PlanType.FAMILY;
								}
							}
							if(carrier.has("linkStatus")) {
								linkStatus = carrier.getString("linkStatus");
							}
							if(carrier.has("linkErrorMessage")) {
								linkErrorMessage = carrier.getString("linkErrorMessage");
							}
							
							
						}
					}
					
					// get other accounts

					ArrayList<UserExternalAccount> accounts = new ArrayList<>();
					// Every field is read with getString, so an HSA entry missing any key throws
					// and the task returns false.
					if(jsonData.has("HSAAccounts"))
					{
						JSONArray hsaArray = jsonData.getJSONArray("HSAAccounts");
						for (int i = 0; i < hsaArray.length(); i++)
						{
							JSONObject hsaObj = hsaArray.getJSONObject(i);
							UserExternalAccount hsa = new UserExternalAccount();
							hsa.setAccountName(hsaObj.getString("name"));
							hsa.setAccountValue(hsaObj.getString("balanceString"));
							hsa.setBalanceDate(hsaObj.getString("balanceDate"));
							hsa.setFetchedDate(hsaObj.getString("fetchedDate"));
							hsa.setId(hsaObj.getString("userAccountID"));
							hsa.setInfoURL(hsaObj.getString("infoURL"));	
							hsa.setLinkStatus(hsaObj.getString("linkStatus"));
							hsa.setLinkErrorMessage(hsaObj.getString("linkErrorMessage"));

							hsa.setType(UserExternalAccount.AccountType.HSA);
							accounts.add(hsa);
						}
					}
					
					// Replaces the user's list even when it is empty, which makes onPostExecute
					// hide the accounts section.
					appUser.setExternalAccountList(accounts);
				}
				else
				{
					// A non-success status is passed to setError, and the false result makes
					// onPostExecute call showError.
					setError(jsonResult);
					return false;
				}
			}
			catch (Exception e)
			{
				Log.e(TAG, "Exception", e);

				return false;
			}

			return true;
		}
		@Override
		 protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result)
			{
				MhcAppUser user = MhcAppUser.getInstance();
				
				// fail silently
				if (getActivity() == null || getActivity().isFinishing())
				{
					return;
				}
				
				
				loadTheme(pageIds[1]); // page theme
				displayEarnedPoints();

				View accountsV = contentView.findViewById(R.id.hsa_accounts_linearlayout);
				if(user.getExternalAccountList().size() <= 0)
				{
					accountsV.setVisibility(View.GONE);
				}
				
				View dataV = contentView.findViewById(R.id.deductible_chart_layout);
				if(carrier == null)
				{
					if (dataV != null)
						dataV.setVisibility(View.GONE);
				}

				View contentBlock = contentView.findViewById(R.id.contentBlockView);
				// Both sections are gone only when there are no HSA accounts and no carrier; then
				// the block and the tab bar are hidden too.
				if (accountsV.getVisibility() == View.GONE && dataV.getVisibility() == View.GONE) 
				{
					// hide the whole block otherwise there still will be an empty table into the screen
					contentBlock.setVisibility(View.GONE);
					bar.setVisibility(View.GONE);
				}
				else
				{
					MhcThemeManager.makeContentBlock(contentBlock);
					bar.setVisibility(View.VISIBLE);
				}

				contentBlock = contentView.findViewById(R.id.contentBlockView2); 
				MhcThemeManager.makeContentBlock(contentBlock); // this one always visible 

				// Converts 10dp to pixels; for example, a density of 2.0 gives 20.
				int viewPadding = (int)(10 * context.getResources().getDisplayMetrics().density);
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				LinearLayout hsaAccountsLayout =  (LinearLayout)contentView.findViewById(R.id.hsa_accounts_linearlayout);
				
				// inflate list of accounts
				for (UserExternalAccount account : user.getExternalAccountList())
				{
					LinearLayout layout = new LinearLayout(context);
					layout.setOrientation(LinearLayout.VERTICAL);
					layout.setPadding(viewPadding, viewPadding, viewPadding, viewPadding);
					
					layout.setTag(account.getType());
					
					if (account.getType().equals(UserExternalAccount.AccountType.HSA))
					{
						View v = inflater.inflate(R.layout.hsa_and_carrier_hsaaccount, hsaAccountsLayout, false);
						
						TextView tv = (TextView)v.findViewById(R.id.hsa_nameTextView);
						MhcThemeManager.makeFiguresLabel(tv);
						tv.setText(account.getAccountName());
	
						tv = (TextView)v.findViewById(R.id.hsa_amountTextView);
						MhcThemeManager.makeFiguresValue(tv);
						tv.setText(account.getAccountValue());

						tv = (TextView)v.findViewById(R.id.hsa_asofTextView);
						MhcThemeManager.makeBody(tv);
						String balanceInfo = getResources().getString(R.string.balance_as_of) + " " + account.getBalanceDate(); 
						tv.setText(balanceInfo);
						
						
						// Each account with a link error gets its own alert icon; the message
						// rides in the icon's tag so the click listener reads it from the tapped
						// view.
						if (account.getLinkStatus().equals("error"))
						{
							Icon alertIcon = (Icon)v.findViewById(R.id.alertImageView);
							MhcThemeManager.setIcon(alertIcon, Theme.ALERT_ICON);
							alertIcon.setVisibility(View.VISIBLE);
							alertIcon.setTag(account.getLinkErrorMessage());
							alertIcon.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{									
									MhcUIHelper.showMessageDialog(context, v.getTag().toString());									
								}
							});
						}
						
						hsaAccountsLayout.addView(v);
						
						// A divider follows every row, including the last.
						MhcThemeManager.addContentDivider(getActivity(), hsaAccountsLayout);
					}
					
				}
				
				// carrier info

				TextView tv = null;
				if(carrier != null) {					
										
					// deductible chart
					if(MhcUIHelper.isTablet(HSAandDeductiblesTabletMenuFragment.this.getActivity())) {
				        try {
				        	// A JSONException from loadData is only logged, so the layouts below
				        	// are still set up with whatever ddm holds.
				        	ddm.loadData(carrier);
				            bar.setSelectedTab(selectedTab);
						}
						catch (JSONException e) {
							Log.e(TAG, e.toString());
						}
						
						View chartLayout = null;
						// Exactly one of the two layouts becomes visible; loadTabContent checks
						// agg_layout's visibility to choose its target.
						if(ddm.getPlan().equals(PlanType.FAMILY_AGG)) {
							chartLayout = contentView.findViewById(R.id.agg_layout);
							chartLayout.setVisibility(View.VISIBLE);
							contentView.findViewById(R.id.family_layout).setVisibility(View.GONE);
						} else {
							contentView.findViewById(R.id.agg_layout).setVisibility(View.GONE);
							chartLayout = contentView.findViewById(R.id.family_layout);
							chartLayout.setVisibility(View.VISIBLE);			
						}
						ddm.init(HSAandDeductiblesTabletMenuFragment.this.getActivity(), contentView);				
						tv = (TextView)chartLayout.findViewById(R.id.balanceView);
				        
				    }
					if(tv != null) {
						// For FAMILY_AGG the label reads balance_for plus " Family"; for any other
						// plan it ends with the user's first name.
						if(plan == PlanType.FAMILY_AGG) {
							tv.setText(context.getResources().getString(R.string.balance_for) + " Family");
						} else {
							tv.setText(context.getResources().getString(R.string.balance_for) + " " +  MhcAppUser.getInstance().getFirstName());
						}
					}					
				}
				
				
				// Only the status and message from the last carrier that had them are checked
				// here.
				if(linkStatus.equals("error") && (!linkErrorMessage.isEmpty())) {
					Icon alertIcon = (Icon)contentView.findViewById(R.id.ded_alertImageView);
					MhcThemeManager.setIcon(alertIcon, Theme.ALERT_ICON);
					alertIcon.setVisibility(View.VISIBLE);
					alertIcon.setTag(linkErrorMessage);
					alertIcon.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{									
							MhcUIHelper.showMessageDialog(context, v.getTag().toString());									
						}

					});					
				}
				
				// configure
				{
					tv = (TextView)contentView.findViewById(R.id.hsacarrier_configLblView);
					MhcThemeManager.makeLink(tv);
					tv = (TextView)contentView.findViewById(R.id.hsacarrier_configDescLblView);
					MhcThemeManager.makeBody(tv);
					tv = (TextView)contentView.findViewById(R.id.balanceView);
					MhcThemeManager.makeFiguresLabel(tv);
					
					
					
					String txt = "";
					tv = (TextView)contentView.findViewById(R.id.configTextView);
					
					// When neither branch matches, txt stays empty and configTextView keeps the
					// visibility its layout gave it.
					if (!hasLinkedAccounts)
					{
						txt = context.getResources().getString(R.string.link_accounts);													
						MhcThemeManager.makeBody(tv);
					}
					else 	if (hasLinkedAccounts && carrier == null && user.getExternalAccountList().size() <= 0)
					{
						txt = context.getResources().getString(R.string.balance_data_not_available);						
						MhcThemeManager.makeHeading2(tv);
					}
					
					if (!txt.isEmpty())
					{
						tv.setVisibility(View.VISIBLE);
						tv.setText(txt);
					}		
					tv = (TextView)contentView.findViewById(R.id.hsacarrier_configLblView);
					MhcThemeManager.makeLink(tv);
					tv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							MhcUIHelper.navigateLink(getActivity(), "HSACarrier", mTwoPane);
						}
					});
				}
				
				// This selection runs after every visibility and style change above, unlike the
				// call inside the tablet branch, which runs before the chart layout is chosen.
				bar.setSelectedTab(selectedTab);
			}
			else
			{
				// Reached on any false result, whether from a non-success status or from an
				// exception while parsing.
				showError();
			}
		}			
	}
}
