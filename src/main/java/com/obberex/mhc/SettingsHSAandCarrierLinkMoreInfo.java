/*
 * Collects additional information the server asked for while linking an account. The account id,
 * info text and prompt arrive as fragment arguments and the two texts are shown. The submit action
 * reads the additional-info field and starts ProvideMoreInfoTask, which posts accountID and
 * additionalInfo to provideAccountInformationNeeded/. If the server still needs more, another
 * screen of the same detail type opens with the new info and prompt, so the step can repeat.
 * Otherwise a message is shown and the HSACarrier link is opened.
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
import android.widget.TextView;

import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SettingsHSAandCarrierLinkMoreInfo extends MhcFragment {
	private final static String TAG = "SettingsHSAandCarrierLinkMoreInfo";
	private View rootView;
	private boolean moreInformationNeeded = false;
	private String accountID;
	String promptText = "";
	String info = "";
	private String additionalInfo;
	
	
	public SettingsHSAandCarrierLinkMoreInfo() {
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		
		setTitle(getResources().getString(R.string.link_account));
		
		rootView = inflater.inflate(R.layout.settings_hsacarrier_provide_moreinfo,
				container, false);
		
		View listBlock = rootView.findViewById(R.id.listBlockView);
		MhcThemeManager.styleListBlock(listBlock);

		// getArguments() must be non-null here; each key is optional, and a missing param1 leaves
		// accountID null when it is posted.
		if (getArguments().containsKey("param1")) {
			accountID = getArguments().getString("param1");
		}

		if (getArguments().containsKey("param2")) {
			// This local copy is only displayed; the info field is filled later from the server
			// response.
			String info = getArguments().getString("param2");
			TextView view = (TextView) rootView.findViewById(R.id.settings_hsaAccountMoreInfoView);
			MhcThemeManager.makeBody(view);
			view.setText(info);
		}
		
		if (getArguments().containsKey("param3")) {
			String prompt = getArguments().getString("param3");
			TextView view = (TextView) rootView.findViewById(R.id.settings_hsaAccountPromptView);
			MhcThemeManager.makeBody(view);
			view.setText(prompt);
		}
		
        setRetainInstance(true);
		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		MenuItem infoMenuItem = menu.findItem(R.id.action_infoContent);
        infoMenuItem.setVisible(false);
        MenuItem menuItem = menu.findItem(R.id.action_submit);
        TextView submitButton = (TextView) menuItem.getActionView();

        submitButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick (View v) {
        		// The field is read at click time on the UI thread, before the task reads
        		// additionalInfo in the background.
        		TextView ed = (TextView) rootView.findViewById(R.id.settings_hsaAdditionalInfoView);
        		additionalInfo = ed.getText().toString();
        		task = new ProvideMoreInfoTask(context);
        		task.execute((Void) null);	
        		
        	}
        });
        menuItem.setVisible(true);
	}
	private class ProvideMoreInfoTask extends MHCAsyncTask {
		/**
		 * Looked up at construction, on the UI thread.
		 */
		String message = context.getResources().getString(R.string.acc_linked);
		public ProvideMoreInfoTask(Context context) {
			super(context);
		}
		
		@Override
		protected Boolean doInBackground(Void... arg0) {
			/* if there are errors making the call, return false.
			 * else return true
			 */
			boolean success = false;

			try {
				String apiURL = MhcUtils.getUrlForApi("provideAccountInformationNeeded/");				
				List<NameValuePair> nvps = new ArrayList <NameValuePair>();
				nvps.add(new NameValuePair("accountID", accountID));
				nvps.add(new NameValuePair("additionalInfo", additionalInfo));
				
				JSONObject results = MhcUtils.getAPIResult(apiURL, nvps);
				
				if (results.getString("status").equals("success")) {
					if(results.has("extraData")) {
						setUnReportedPoints(results.getJSONObject("extraData"));
					}
					JSONObject data = results.getJSONObject("data");
					// Unlike LinkAccountTask, moreInformationNeeded is required here: getBoolean
					// throws when the key is missing, and the catch turns that into a failed task.
					moreInformationNeeded = data.getBoolean("moreInformationNeeded");
					if(data.has("promptText")) {
						promptText = data.getString("promptText");
					}
					if(data.has("info")) {
						info = data.getString("info");
					}
					success = true;
				}
				else {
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
				// The next screen gets the freshly returned info and prompt, while accountID is
				// passed through unchanged.
				if(moreInformationNeeded) {
					Bundle arguments = new Bundle();
					arguments.putString("detail_type", "ProvideInfoHSAandCarrierAccounts");
					arguments.putString("param1", accountID);
					arguments.putString("param2", info);
					arguments.putString("param3", promptText);
					MhcUIHelper.startNewActivity(getActivity(), arguments, mTwoPane);
				}
				else {
					// navigateLink is called right after showMessageDialog, not from a dialog
					// button listener as on the first linking screen.
					MhcUIHelper.showMessageDialog(context, message);
					MhcUIHelper.navigateLink(getActivity(), "HSACarrier", mTwoPane);
				}
				
			} else {
				showError();
			}
		}
	}
	
	}
