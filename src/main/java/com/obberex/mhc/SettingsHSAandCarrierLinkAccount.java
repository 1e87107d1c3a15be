/*
 * Links one external account in two stages. When the activity is created, a background task loads
 * the external accounts and keeps only the unlinked ones. It also fetches the terms text, then
 * themes the screen and adds one radio button per kept account. The submit action checks, in
 * order, the terms checkbox, the selected account and non-empty credentials before a second task
 * posts them to linkAccount/. The response then either opens a follow-up screen carrying
 * accountID, info and promptText, or shows a message whose OK button opens the HSACarrier link.
 */
package com.obberex.mhc;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obberex.mhc.data.UserExternalAccount;
import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhcsdk.MHCDialog;
import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsHSAandCarrierLinkAccount extends MhcFragment {
	private final static String TAG = "SettingsHSAandCarrierLinkAccount";
	private View rootView;
	/**
	 * Filled by UnlinkedAccountsTask on the background thread with only the accounts whose
	 * linkStatus is unlinked, then read in onPostExecute to build the radio buttons.
	 */
	ArrayList<UserExternalAccount> accountList = new ArrayList<UserExternalAccount>();
	private String accountID;
	private String username;
	private String password;
	/**
	 * These three are written by LinkAccountTask only when the response carries the matching key,
	 * so a value from an earlier successful submit stays in place if a later response omits it.
	 */
	boolean moreInformationNeeded=false;
	String promptText = "";
	String info = "";
	/**
	 * Maps each generated radio button id to its account id, so submitData can turn the
	 * RadioGroup's checked id back into the accountID sent to the server.
	 */
	HashMap<Integer,String> accountIDMap = new HashMap<Integer,String>();
	private String terms;
	
	public SettingsHSAandCarrierLinkAccount() {
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		
		setTitle(getResources().getString(R.string.link_account));
		
		rootView = inflater.inflate(R.layout.settings_hsacarrier_link_account,
				container, false);
		
        // Keeps this fragment instance, and with it the loaded lists and entered values, across
        // configuration changes.
        setRetainInstance(true);
        
		return rootView;
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);


		// The account list is requested once the activity exists; submitData relies on
		// accountIDMap, which stays empty until this task's onPostExecute has run.
		task = new UnlinkedAccountsTask(context);
		task.execute((Void) null);
	}
	
	private class UnlinkedAccountsTask extends MHCAsyncTask {
		public UnlinkedAccountsTask(Context context) {
			super(context);
		}
		
		@Override
		protected Boolean doInBackground(Void... arg0) {
			/* if there are errors making the call, return false.
			 * else return true
			 */
			boolean success = false;
			// Both collections are cleared first so a repeated load does not append duplicate
			// accounts or stale id mappings.
			accountList.clear();
			accountIDMap.clear();
			
			try {
				
				// The same page key is passed to loadTheme in onPostExecute, so the data and the
				// theme come from the same page.
				JSONObject itemObject = MhcUtils.makePageAPIAndThemeCalls("getExternalAccounts", null, "85");
				
				if (itemObject.getString("status").equals("success")) {
					JSONObject itemData = itemObject.getJSONObject("data");
					// getString throws when infoURL is absent; the exception lands in the catch
					// below and the task reports failure.
					infoURL = itemData.getString("infoURL");
					JSONArray items = itemData.getJSONArray("externalAccounts");
					
					for (int i = 0; i < items.length(); i++) {
						JSONObject item = items.getJSONObject(i);
	
						String status = item.getString("linkStatus");
						UserExternalAccount ue = new UserExternalAccount();
						ue.setId(item.getString("accountID"));
						// userAccountID is the only optional field per account; a missing
						// accountID, name, linkStatus or linkErrorMessage throws and aborts the
						// whole load.
						if (item.has("userAccountID")) {
							ue.setUserAccountID(item.getString("userAccountID"));
						}
						ue.setAccountName(item.getString("name"));
						ue.setLinkStatus(status);
						ue.setLinkErrorMessage(item.getString("linkErrorMessage"));

						// Accounts in any other link state are built but dropped, so they never
						// get a radio button.
						if(status.equals("unlinked")) {
							accountList.add(ue);
						}
					}

					// The terms call only runs after a successful account load; a non-success
					// status leaves terms unchanged and the task still succeeds, but an exception
					// here fails the whole task.
					String apiURL = MhcUtils.getUrlForApi("getTermsAndConditions/");
					JSONObject results = MhcUtils.getAPIResult(apiURL, null);
					
					if (results.getString("status").equals("success")) {
						
						JSONObject data = results.getJSONObject("data");
						terms = data.getString("text");

					}
 	
					success = true;
				} else {
					// setError records the failed response so that showError in onPostExecute can
					// present it.
					setError(itemObject);
				}
				
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
			
			return success;
			
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			
			if (success) {

				// The theme is loaded before any view below is styled.
				loadTheme("85");
				
				View listBlock = rootView.findViewById(R.id.listBlockView);
				MhcThemeManager.styleListBlock(listBlock);
				
				TextView titleView = (TextView) rootView.findViewById(R.id.selectAccountLblView);
				MhcThemeManager.styleSectionTitleHd1(titleView);
				
				titleView = (TextView) rootView.findViewById(R.id.enterCredentialsLblView);
				MhcThemeManager.styleSectionTitleHd1(titleView);
				
				titleView = (TextView) rootView.findViewById(R.id.settings_usernameLblView);
				MhcThemeManager.makeBody(titleView);
				
				titleView = (TextView) rootView.findViewById(R.id.settings_hsaAccountPasswordLblView);
				MhcThemeManager.makeBody(titleView);
				
				titleView = (TextView) rootView.findViewById(R.id.readLblView);
				MhcThemeManager.makeBodyBold(titleView);
				
				
				// Filled with the terms further down, and only when a terms text was received.
				TextView accountTerms = (TextView) rootView.findViewById(R.id.settings_hsaAccountTermsView);
				MhcThemeManager.makeBody(titleView);
		
				EditText ed = (EditText) rootView.findViewById(R.id.settings_usernameView);
				MhcThemeManager.styleField(ed);
				
				ed = (EditText) rootView.findViewById(R.id.settings_hsaAccountPasswordView);
				MhcThemeManager.styleField(ed);
				
				MhcThemeManager.styleListDivider(rootView.findViewById(R.id.dividerView1));
				MhcThemeManager.styleListDivider(rootView.findViewById(R.id.dividerView2));
				MhcThemeManager.styleListDivider(rootView.findViewById(R.id.dividerView3));
				
				CheckBox acceptTerms = (CheckBox) rootView.findViewById(R.id.settings_hsaTermsView);
				MhcThemeManager.styleCheckmark(getActivity(), acceptTerms, null);
				MhcThemeManager.applyListBlockPadding(acceptTerms);
				
				titleView = (TextView) rootView.findViewById(R.id.agreeTermsLblView);
				MhcThemeManager.makeBody(titleView);
				
				View ckbox = rootView.findViewById(R.id.ckLayoutView);
				MhcThemeManager.applyListBlockPadding(ckbox);
				
				/* populate fields with data */
				
				RadioGroup listContainer = (RadioGroup) rootView.findViewById(R.id.settings_hsaAccountsView);
				MhcThemeManager.applyListBlockPadding(listContainer);
				
				// Ids start at 1 and rise by one per account, so three accounts get ids 1, 2 and
				// 3. None of them is -1, the id RadioGroup reports when nothing is checked.
				int itemId = 1;
				for (UserExternalAccount ue: accountList) {

					RadioButton radio = new RadioButton(context);
					MhcThemeManager.styleRadioButton(getActivity(), radio);
					radio.setId(itemId);
					accountIDMap.put(Integer.valueOf(itemId), ue.getId());
					itemId++;
					MhcThemeManager.makeBodyBold(radio);
					radio.setText(ue.getAccountName());
					// With exactly one unlinked account, it is preselected so the user only has to
					// enter credentials.
					if(accountList.size()==1) {
						radio.setChecked(true);
					}
					listContainer.addView(radio);
	
				}
				
				if (terms != null) {
					accountTerms.setText(Html.fromHtml(terms));
				}
				
				// The block is made visible only on a successful load.
				listBlock.setVisibility(View.VISIBLE);
				
			} else {
				showError();
			}
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// The info action is hidden, and the submit item's action view is used as a clickable
		// button that runs submitData.
		MenuItem infoMenuItem = menu.findItem(R.id.action_infoContent);
        infoMenuItem.setVisible(false);
        MenuItem menuItem = menu.findItem(R.id.action_submit);
        TextView submitButton = (TextView) menuItem.getActionView();

        submitButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick (View v) {
        		submitData();	
        		
        	}
        });
        menuItem.setVisible(true);
	}
	
	/**
	 * Each validation failure shows a dialog and returns, so LinkAccountTask only starts once all
	 * three checks pass.
	 */
	private void submitData() {
		CheckBox ch = (CheckBox) rootView.findViewById(R.id.settings_hsaTermsView);
		if(ch.isChecked()==false) {
			MhcUIHelper.showMessageDialog(context, context.getResources().getString(R.string.terms_not_accepted));
			return;
		}
		
		RadioGroup rg = (RadioGroup) rootView.findViewById(R.id.settings_hsaAccountsView);
		// With no radio checked, the id is -1, which has no entry in accountIDMap. The lookup then
		// yields null and triggers the selection message.
		accountID = accountIDMap.get(Integer.valueOf(rg.getCheckedRadioButtonId()));
		if(accountID==null || accountID.isEmpty() || accountID.equals("-1")) {
			MhcUIHelper.showMessageDialog(context, context.getResources().getString(R.string.acc_selection_reqd));
			return;
		}
		
		EditText ed = (EditText) rootView.findViewById(R.id.settings_hsaAccountPasswordView);
		password = ed.getText().toString();
		EditText usernameEd = (EditText) rootView.findViewById(R.id.settings_usernameView);
		username = usernameEd.getText().toString();
		
		
		if(username.isEmpty() || password.isEmpty()) {
			MhcUIHelper.showMessageDialog(context, context.getResources().getString(R.string.credentials_reqd));
			// When both fields are empty, the password field gets focus first and the username
			// field then takes it, so focus ends on the first field.
			if(password.isEmpty()) {
				ed.requestFocus();
			}
			if(username.isEmpty()) {
				usernameEd.requestFocus();
			}
			return;
		}
		
	
		
		// accountID, username and password are stored in fields first because LinkAccountTask
		// reads them from its background thread.
		task = new LinkAccountTask(context);
		task.execute((Void) null);
	}
	
	
	private class LinkAccountTask extends MHCAsyncTask {
		/**
		 * Resolved when the task is constructed on the UI thread, before doInBackground runs.
		 */
		String message = context.getResources().getString(R.string.acc_linked);
		
		public LinkAccountTask(Context context) {
			super(context);
		}
		
		@Override
		protected Boolean doInBackground(Void... arg0) {
			/* if there are errors making the call, return false.
			 * else return true
			 */
			boolean success = false;

			try {
				String apiURL = MhcUtils.getUrlForApi("linkAccount/");				
				List<NameValuePair> nvps = new ArrayList <NameValuePair>();
				nvps.add(new NameValuePair("accountID", accountID));
				nvps.add(new NameValuePair("username", username));
				nvps.add(new NameValuePair("password", password));
				
				JSONObject results = MhcUtils.getAPIResult(apiURL, nvps);
				
				if (results.getString("status").equals("success")) {
					
					if(results.has("extraData")) {
						// Points reported in extraData are stored here and shown by
						// displayEarnedPoints once the task succeeds.
						setUnReportedPoints(results.getJSONObject("extraData"));
					}
					
					JSONObject data = results.getJSONObject("data");
					// Each of these three keys is optional in data; a missing one leaves the
					// field's current value.
					if(data.has("moreInformationNeeded")) {		
						moreInformationNeeded=data.getBoolean("moreInformationNeeded");
					}
					if(data.has("promptText")) {
						promptText = data.getString("promptText");
					}
					if(data.has("info")) {
						info = data.getString("info");
					}
					
					success = true;
				} else {
					setError(results);					
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
			return success;
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			
			if (success) {
				displayEarnedPoints();

				// The follow-up screen receives the account id, info text and prompt under param1
				// to param3, the keys SettingsHSAandCarrierLinkMoreInfo reads in onCreateView.
				if(moreInformationNeeded) {
					Bundle arguments = new Bundle();
					arguments.putString("detail_type", "ProvideInfoHSAandCarrierAccounts");
					arguments.putString("param1", accountID);
					arguments.putString("param2", info);
					arguments.putString("param3", promptText);
					MhcUIHelper.startNewActivity(getActivity(), arguments, mTwoPane);
				}
				else {
					// Navigation to the HSACarrier link happens only when the user presses the
					// dialog's OK button, which also dismisses the dialog.
					final MHCDialog dialog = new MHCDialog(context, MHCDialog.DialogType.INFO_MESSAGE, true);
			            dialog.setListener(new View.OnClickListener() {
			                @Override
			                public void onClick(View view) {
			                    dialog.dismiss();
			            		MhcUIHelper.navigateLink(getActivity(), "HSACarrier", mTwoPane);
			                }
			            });
			            dialog.setMessage(message);
			            dialog.setButtonLabel(context.getResources().getString(R.string.ok));
			            dialog.show();
				}
				
			} else {
				showError();
			}
		}
	}
}
