/*
 * Loads a user's deductible and HSA balances with a single background API call and builds a screen
 * of account balances, a deductible chart and link-status alerts from the result. onCreateView
 * inflates the layout with its main section hidden, and onActivityCreated starts HSAAccountsTask.
 * doInBackground parses the response into fragment fields (carrier, vChartURL, plan, linkStatus,
 * linkErrorMessage, hasLinkedAccounts) and into the HSA account list kept on the MhcAppUser
 * singleton. onPostExecute then reads that shared state to fill the views, showing either a native
 * chart module on tablets or a WebView chart on phones, and reveals the main section last.
 */
package com.obberex.mhc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obberex.mhc.data.MhcAppUser;
import com.obberex.mhc.data.UserExternalAccount;
import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;
import com.obberex.mhcsdk.utils.Theme;
import com.obberex.mhcsdk.widgets.Icon;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This fragment is used to show links for HSA and Deductibles pages
 */
public class HSAandDeductiblesMenuFragment extends MhcFragment {
    public enum Network {IN_NETWORK, OUT_OF_NETWORK};
    public enum PlanType {INDIVIDUAL, FAMILY, FAMILY_AGG};
    private static final String TAG = "HSAandDeductiblesMenuFragment";
/**
 * Holds the last element of carrierAccounts once parsing finishes; it stays null when the response
 * has no carriers, and the UI code uses that null as the test for whether to show the deductible
 * section.
 */
JSONObject carrier;
View mainLayout;
private View rootView;
/**
 * Chart address from an inNetwork entry; onPostExecute appends the chart size and page id to it
 * before loading it.
 */
String vChartURL;
DeductiblesDisplayModule ddm = new DeductiblesDisplayModule();
/**
 * Starts true and is always overwritten from the response's hasLinkedAccount before the UI is
 * built.
 */
boolean hasLinkedAccounts = true;
/**
 * Both start empty, so the alert check at the end of onPostExecute stays false when no carrier
 * reports a link status.
 */
String linkStatus = "", linkErrorMessage = "";
/**
 * Stays INDIVIDUAL unless a carrier reports familyAggregate or familyEmbedded.
 */
private PlanType plan = PlanType.INDIVIDUAL;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitle(getResources().getString(R.string.accounts));
        rootView = inflater.inflate(R.layout.hsa_and_carrier_accounts_layout, container,false);

          mainLayout = rootView.findViewById(R.id.main_layout);
          // Kept hidden until onPostExecute has filled every section, so a half-built screen is
          // never shown.
          mainLayout.setVisibility(View.GONE);
        // Keeps this instance, and the fields the task fills, across configuration changes.
        setRetainInstance(true);
        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated runs after onCreateView, so rootView and mainLayout already exist when
        // the task's results arrive.
        this.task = new HSAAccountsTask(context);
        this.task.execute((Void) null);
    }

    private class HSAAccountsTask extends MHCAsyncTask {

        public HSAAccountsTask(Context context) { super(context);  }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean isSuccessful = false;

            try {
                MhcAppUser user = MhcAppUser.getInstance();
                String[] pageIds = {
                        "70",
                        "72",
                        "73" };
                // The ids are copied onto the fragment's pageIds field; onPostExecute later loads
                // the theme for the first one.
                HSAandDeductiblesMenuFragment.this.pageIds = pageIds;
                JSONObject response = MhcUtils.makeAPIAndMultipleThemeCalls("getUserDeductibleAndHSACombined",
                        null,
                        pageIds);
                // On a non-success status the error is recorded and false is returned, which makes
                // onPostExecute call showError and skip the UI.
                if (!response.getString("status").equals("success")) { setError(response);
                    return isSuccessful; }
                if (response.has("extraData")) {
                    setUnReportedPoints(response.getJSONObject("extraData"));
                }
                JSONObject data = response.getJSONObject("data");
                // getJSONObject and getBoolean throw when a key is missing, and the catch below
                // turns that into a failed task.
                hasLinkedAccounts = data.getBoolean("hasLinkedAccount");
                infoURL = MhcUtils.getInfoURL("Balances");

// Process carrier data
   if (data.has("carrierAccounts")) {
           JSONArray carrierAccounts = data.getJSONArray("carrierAccounts");
       for (int i = 0; i < carrierAccounts.length(); i ++) {
             // Every pass overwrites carrier, so the last element wins; vChartURL, plan and the
             // link fields change only when their keys are present, so with several carriers they
             // can come from different elements.
             carrier = carrierAccounts.getJSONObject(i);
// look at the networks field for vChartURL
           if (carrier.has("networks")) {
               JSONArray networks = carrier.getJSONArray("networks");
               for (int j = 0; j < networks.length(); j++) {
                   JSONObject network = networks.getJSONObject(j);
                   if (network.getString("networkType").equals("inNetwork")) {
                       if (network.has("vChartURL")) {
                           vChartURL = network.getString("vChartURL");
                           // This break leaves only the networks loop; later carriers can still
                           // replace vChartURL.
                           break;
                       }
                   }
               }
           }
           // Any other planType value leaves plan at its previous value.
           if (carrier.has("planType")) {
               String planType = carrier.getString("planType");
               if (planType.equals("familyAggregate")) {
                   plan = HSAandDeductiblesMenuFragment.PlanType.FAMILY_AGG;
               } else if (planType.equals("familyEmbedded")) {
                   plan = HSAandDeductiblesMenuFragment.PlanType.FAMILY;
               }
           }
           if (carrier.has("linkStatus")) {
              linkStatus = carrier.getString("linkStatus");
           }
           if (carrier.has("linkErrorMessage")) {
               linkErrorMessage = carrier.getString("linkErrorMessage");
           }

       } // end for each carrier
   } // end if (carrier data)

// Process HSA data
                ArrayList<UserExternalAccount> userExternalAccounts = new ArrayList<UserExternalAccount>();
                if (data.has("HSAAccounts")) {
                    JSONArray hsaAccounts = data.getJSONArray("HSAAccounts");
                    for (int i = 0; i < hsaAccounts.length(); i++) {
                        JSONObject json = hsaAccounts.getJSONObject(i);
                        UserExternalAccount account = new UserExternalAccount();
                        // Each getString throws if its key is absent, so one incomplete HSA entry
                        // fails the whole task and leaves the user's account list unchanged.
                        account.setAccountName(json.getString("name"));
                        account.setAccountValue(json.getString("balanceString"));
                        account.setBalanceDate(json.getString("balanceDate"));
                        account.setFetchedDate(json.getString("fetchedDate"));
                        account.setId(json.getString("userAccountID"));
                        account.setInfoURL(json.getString("infoURL"));
                        account.setLinkStatus(json.getString("linkStatus"));
                        account.setLinkErrorMessage(json.getString("linkErrorMessage"));
                        account.setType(UserExternalAccount.AccountType.HSA);
                        userExternalAccounts.add(account);
                    }

                }
                // Replaces the user's list even when it is empty, which the UI uses to hide the
                // HSA section.
                user.setExternalAccountList(userExternalAccounts);
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
                return false;
            }

            return true;
        }


        @SuppressLint("CutPasteId")
        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            // A false result comes from either a non-success status or a caught exception.
            if (!success) {
                showError();
                return;
            }
            MhcAppUser mhcUser = MhcAppUser.getInstance();
            // The task can finish after the fragment has left its activity, so views are touched
            // only while the activity is alive.
            if (getActivity() != null && !getActivity().isFinishing()) {
                loadTheme("70");
                displayEarnedPoints();
// Layout, descriptions, fonts and colors
                MhcThemeManager.makeContentBlock(rootView.findViewById(R.id.hsa_accounts_linearlayout));

                MhcThemeManager.makeContentBlock(rootView.findViewById(R.id.deductible_chart_layout));

                MhcThemeManager.makeLink((TextView) rootView.findViewById(R.id.hsacarrier_configLblView));
                MhcThemeManager.makeBody((TextView) rootView.findViewById(R.id.hsacarrier_configDescLblView));
                MhcThemeManager.makeFiguresLabel((TextView) rootView.findViewById(R.id.balanceView)); // "Balance for (your name)"
                MhcThemeManager.makeBody((TextView) rootView.findViewById(R.id.networkTypeView));


     // no balances, so hide the HSA accounts list
                if (mhcUser.getExternalAccountList().size() <= 0) {
                    // With an empty list the loop below adds nothing, so only the container needs
                    // hiding.
                    rootView.findViewById(R.id.hsa_accounts_linearlayout).setVisibility(View.GONE);
                }

                // carrier is null when carrierAccounts is missing or is an empty array.
                if (carrier == null) { // hide this section not having data -- chart part
                    View dedSectionLayout = rootView.findViewById(R.id.ded_section_layout); // outer layout
                    if (dedSectionLayout != null)  dedSectionLayout.setVisibility(View.GONE);
                }

// HSA Accounts list
                float density  = context.getResources().getDisplayMetrics().density;
                // Converts 10 dp to pixels; at density 2.0 the padding is 20 px.
                int padding = (int) (10 * density);
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout accountListContainer = (LinearLayout) rootView.findViewById(R.id.hsa_accounts_linearlayout);
                TextView nameTextView, amountTextView, asofTextView;
                for (UserExternalAccount account : mhcUser.getExternalAccountList()) {
                    LinearLayout itemLayout = new LinearLayout(context);
                    itemLayout.setOrientation(LinearLayout.VERTICAL);
                    itemLayout.setPadding(padding, padding, padding, padding);
                    // itemLayout is configured here, but only the inflated listItem is added to
                    // the container.
                    itemLayout.setTag(account.getType());
                    if(account.getType().equals(UserExternalAccount.AccountType.HSA)) {
                        View listItem = inflater.inflate(R.layout.hsa_and_carrier_hsaaccount, accountListContainer, false);
                        nameTextView = (TextView) listItem.findViewById(R.id.hsa_nameTextView);
                        MhcThemeManager.makeFiguresLabel(nameTextView);
                        nameTextView.setText(account.getAccountName());
                        amountTextView = (TextView) listItem.findViewById(R.id.hsa_amountTextView);
                        MhcThemeManager.makeFiguresValue(amountTextView);
                        amountTextView.setText(account.getAccountValue());
                        asofTextView = (TextView) listItem.findViewById(R.id.hsa_asofTextView);
                        MhcThemeManager.makeBody(asofTextView);
                        asofTextView.setText(getResources().getString(R.string.balance_as_of) + " " + account.getBalanceDate());
                        // The error message is stored in the icon's tag and read back when the
                        // icon is tapped.
                        if (account.getLinkStatus().equals("error")) {
                            Icon icon = (Icon) listItem.findViewById(R.id.alertImageView);
                            MhcThemeManager.setIcon(icon, Theme.ALERT_ICON);
                            icon.setVisibility(View.VISIBLE);
                            icon.setTag(account.getLinkErrorMessage());
                            icon.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    MhcUIHelper
                                     .showMessageDialog(context, v.getTag().toString());
                                }
                            });
                        }

                        accountListContainer.addView(listItem);

                        // Divider
                        if (1 < mhcUser.getExternalAccountList().size()) {
                            // With two or more accounts a divider follows every item, including
                            // the last; with one account no divider is added.
                            MhcThemeManager.addListDivider(getActivity(), accountListContainer);
                        }
                    }
                }

        if (carrier != null) {
           TextView balTextView = null;
           // Tablets get the native chart driven by DeductiblesDisplayModule; other devices get a
           // details link and a WebView chart. A loadData failure is only logged, and the chart
           // code below still runs.
           if (MhcUIHelper.isTablet(getActivity())) {
               try {
                   ddm.loadData(carrier);
               } catch (JSONException ex) {
                   Log.e(TAG, ex.toString());
               }
// Choose chart layout:
               View chartLayout;
               // The layout is chosen from ddm's plan, while the balance label further down uses
               // the plan parsed in doInBackground.
               if (ddm.getPlan().equals(PlanType.FAMILY_AGG))  {
                   chartLayout = rootView.findViewById(R.id.agg_layout);
                   chartLayout.setVisibility(View.VISIBLE);
                   rootView.findViewById(R.id.family_layout).setVisibility(View.GONE);
               } else {
                   rootView.findViewById(R.id.agg_layout).setVisibility(View.GONE);
                   chartLayout = rootView.findViewById(R.id.family_layout);
                   chartLayout.setVisibility(View.VISIBLE);
               }

               // The in-network choice is selected before ddm.init receives the layout.
               chartLayout.findViewById(R.id.inNetworkChoice).setSelected(true);
               ddm.init(getActivity(), chartLayout);
               balTextView=(TextView) chartLayout.findViewById(R.id.balanceView);
           } else {
// See details link
              TextView detailsLinkView = (TextView) rootView.findViewById(R.id.detailsLinkView);
              MhcThemeManager.makeLink(detailsLinkView);
               if (detailsLinkView!=null) {
                   detailsLinkView.setOnClickListener(new View.OnClickListener() {
                       @Override
                       public void onClick(View v) {
                           Bundle data = new Bundle();
                           data.putString("detail_type", "ExternalAccountDetail");
                           // The last parsed carrier is passed as a JSON string in param1 for the
                           // detail screen to read.
                           data.putString("detail_id", ""+ v.getTag());
                           data.putString("param1", carrier.toString());
                           MhcUIHelper.startNewActivity(getActivity(), data, mTwoPane);
                        }
                   });
               }

                TextView networkTypeView = (TextView) rootView.findViewById(R.id.networkTypeView);
                if (networkTypeView != null) networkTypeView.setText("In Network");
               WebView carrierChartView = (WebView) rootView.findViewById(R.id.carrier_chartView);
               if (carrierChartView != null) {
                   carrierChartView.getSettings().setJavaScriptEnabled(true);
// Set size parameters
                   int width = MhcUIHelper.getDeviceWidth(getActivity()) / 2;
                   int height = (int) (MhcUIHelper.getDeviceHeight(getActivity()) / 2.5);
                   LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
                   params.gravity = Gravity.CENTER;
                   carrierChartView.setLayoutParams(params);
                   // chart size in dp, followed by the page id
                   if (vChartURL != null) {
                       // Pixels are divided by density to get dp; with 540 x 768 px at density 3.0
                       // the URL gains "180/256/70/S/".
                       vChartURL = vChartURL + (int) (width / density) + "/" + (int) (height / density)+"/70/S/";
                       carrierChartView.loadUrl(vChartURL);
                   }
               }
               balTextView=(TextView) rootView.findViewById(R.id.balanceView);
           } // end if tablet

           if (balTextView != null) {
               // An aggregate family plan is labelled "Family"; embedded family and individual
               // plans use the user's first name.
               if (plan == PlanType.FAMILY_AGG)
                   balTextView.setText(context.getResources().getString(R.string.balance_for) + " Family");
               else{
                   balTextView.setText
                           (context.getResources().getString(R.string.balance_for) + " " + MhcAppUser.getInstance().getFirstName());
               }
           }
        } // end if carrier exists

 // The link fields come from the carrier loop, so the deductible alert appears only when a carrier
 // reported an error status and a non-empty message.
 if (linkStatus.equals("error") && !linkErrorMessage.isEmpty()) {
     Icon icon = (Icon) rootView.findViewById(R.id.ded_alertImageView);
     MhcThemeManager.setIcon(icon, Theme.ALERT_ICON);
     icon.setVisibility(View.VISIBLE);
     icon.setTag(linkErrorMessage);
     icon.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
             MhcUIHelper
                     .showMessageDialog(context, v.getTag().toString());
         }
     });
 }
                String configError = "";
                // Having no linked accounts takes precedence; otherwise the no-data message
                // appears only when there is neither carrier nor HSA data.
                if (!hasLinkedAccounts) {  // never linked HSA/Ext accts
                  configError =  context.getResources().getString(R.string.link_accounts);
                } else if (hasLinkedAccounts && (carrier == null)
                        && (mhcUser.getExternalAccountList().size() <= 0)) {
                  configError = context.getResources().getString(R.string.balance_data_not_available);
                }
                // An empty configError means data was found, and the message view keeps its layout
                // visibility.
                if (!configError.isEmpty()) {
                    TextView configTextView = (TextView) rootView.findViewById(R.id.configTextView);
                    MhcThemeManager.makeHeading2(configTextView);
                    configTextView.setVisibility(View.VISIBLE);
                    configTextView.setText(configError);
                }


                // The configuration link is wired on every successful load, whether or not any
                // data was found.
                rootView.findViewById(R.id.hsacarrier_configLblView).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MhcUIHelper.navigateLink(getActivity(), "HSACarrier", mTwoPane);
                    }
                });
              // Revealed last, after every section has been filled or hidden.
              mainLayout.setVisibility(View.VISIBLE);
            }
        }

    }
}
