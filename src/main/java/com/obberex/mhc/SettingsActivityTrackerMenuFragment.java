/*
 * Shows the user's external activity apps and devices in two lists, linked and not linked, and
 * lets the user link, relink or unlink them. onCreate starts ListAccountsTask, which loads data
 * for page id "87" in the background, sorts the returned apps into linkedAccounts and
 * unlinkedAccounts and stores userInstructions. Its onPostExecute then calls displayData to
 * rebuild both lists. Tapping an entry either starts LinkAccountTask through linkAccount or opens
 * a relink/unlink dialog, whose unlink choice runs UnlinkAccountTask. The appID field is shared
 * state: it has to name the tapped account before unlinking, because UnlinkAccountTask reads the
 * field and takes no argument.
 */
package com.obberex.mhc;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.obberex.mhc.data.MhcAppUser;
import com.obberex.mhc.data.UserExternalAccount;
import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhcsdk.MHCDialog;
import com.obberex.mhcsdk.MHCDialog.DialogType;
import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment for the activity tracker settings (connect and disconnect desired activity trackers)
 * 
 */
public class SettingsActivityTrackerMenuFragment extends MhcFragment {
	
	private static final String TAG = "SetActTrackerMenuFrag";

	/** The root view. */
	private View rootView;
	
	/** The unlinked accounts. */
	ArrayList<UserExternalAccount> unlinkedAccounts = new ArrayList<UserExternalAccount>();
	
	/** The linked accounts. */
	ArrayList<UserExternalAccount> linkedAccounts = new ArrayList<UserExternalAccount>();
	
	/** The app ID. */
	String appID = "0";
		
	/** The user instructions. */
	String userInstructions;
	
	/** The dialog width. */
	int dialogWidth = 0;
	
	/** The dialog height. */
	int dialogHeight = 0;
	
	/** The action. */
	String action = "";

	/*
	 * (non-Javadoc)
	 * @see com.obberex.mhc.MhcFragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setTitle(getResources().getString(R.string.activity_devices));
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.settings_activity_tracker_layout, container, false);
		
		// The relink/unlink dialog size is worked out once, from the screen, before any dialog
		// opens; displayDialog applies it after show().
		dialogWidth = MhcUIHelper.getDeviceWidth(getActivity());
		dialogHeight = MhcUIHelper.getDeviceHeight(getActivity());
		
		//use the shorter side of the screen as the base for the dialog width
		if (dialogWidth > dialogHeight) {
			int temp = dialogWidth;
			dialogWidth = dialogHeight;
			dialogHeight = temp;
		}
		
		// Width becomes 90% of the shorter side and height half of the longer side, so a 1920x1080
		// screen in either orientation gives 972 by 960.
		dialogWidth = (int)(dialogWidth * .9);
		dialogHeight = (int)(dialogHeight * .5);

		// Tablets shrink the dialog further: 972 by 960 becomes 583 by 480, with the int casts
		// dropping the fractions.
		if (MhcUIHelper.isTablet(context)) {
			dialogWidth = (int)(dialogWidth * .6);
			dialogHeight = (int)(dialogHeight * .5);
		}
		
		
	    // Keeps this fragment instance across configuration changes of the activity, so the
	    // account lists and the dialog size survive with it.
	    setRetainInstance(true);
				
		return rootView;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.obberex.mhc.MhcFragment#onCreate(android.os.Bundle)
	 */
	public void onCreate(Bundle savedInstanceState) {
	       		
		super.onCreate(savedInstanceState);
				
		// Loading starts as soon as the fragment is created, before any view exists; the rows are
		// built when the task's onPostExecute calls displayData.
		task = new ListAccountsTask(context);
		task.execute((Void)null);

	}

	/*
	 * (non-Javadoc)
	 * @see com.obberex.mhc.MhcFragment#onActivityCreated(android.os.Bundle)
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
	       		
		super.onActivityCreated(savedInstanceState);
		// Renders the lists held at this moment. These may still be the initial empty lists if
		// ListAccountsTask has not finished, in which case its onPostExecute renders them again.
		displayData();

	}
		
   /**
    * Unlink account.
    */
  private void unlinkAccount() {
	  // Unlinks whichever account the appID field names, so callers set appID to the tapped
	  // account first.
	  UnlinkAccountTask task = new UnlinkAccountTask(getActivity());
	  task.execute((Void)null);
  }

    /**
     * Link account.
     *
     * @param id the id
     * @param reLinkApp the re-link app
     */
    private void linkAccount(String id, boolean reLinkApp) {
	  appID = id;	 /// track this for the callback	  
	  String deeplinkPathAndQuery = "com.obberex://ActivityDevicesApps/";
	    if ( getArguments().containsKey("nav_link") ){
	    	deeplinkPathAndQuery = "com.obberex://" + getArguments().getString("nav_link");
	    }	  
	  
	  // The task is kept in the fragment's shared task field, and the fragment itself is passed to
	  // it together with the account id and link.
	  task = new LinkAccountTask(context, this, appID, deeplinkPathAndQuery);
	  task.execute((Void)null);
  }

  /**
   * Display data.
   */
  private void displayData() {
	  
	  
		MhcThemeManager.styleListBlock(rootView.findViewById(R.id.listBlockView));

		TextView tv = (TextView)rootView.findViewById(R.id.welcomeLblView);
		MhcThemeManager.styleSectionTitleHd1(tv);

		tv = (TextView)rootView.findViewById(R.id.activitytracker_instructionsTextView);
		MhcThemeManager.makeBody(tv);
		tv.setText(userInstructions);
		
		LinearLayout layout = (LinearLayout)rootView.findViewById(R.id.activity_accountsListView);
	
			
		// Each call rebuilds the lists from scratch: removeAllViews drops the rows of the previous
		// pass, so displayData can run more than once without duplicating entries.
		layout.removeAllViews();  
		
		// A single 10-pixel-high LayoutParams is reused for the spacer view added after every row
		// in both lists.
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,10);

		
		// Only non-device accounts that are not linked reach this list. Each row keeps the account
		// id in its tag for the click handler.
		for (UserExternalAccount account : unlinkedAccounts) {
			TextView view = new TextView(context);
			MhcThemeManager.makeLink(view);		
			view.setTag(account.getId());
			view.setText(account.getAccountName());
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only one account can be linked from here: while any account is linked, a tap
					// shows a message instead of starting a link.
					if (linkedAccounts.size() > 0) {
						MhcUIHelper.showMessageDialog(getActivity(), context.getResources().getString(R.string.already_linked), context.getResources().getString(R.string.unlink_current_account));
					}
					else {
						linkAccount((String)v.getTag(),false);
					}
					
				}	
			});				
			layout.addView(view);
			
			View v = new View(context);
			v.setLayoutParams(lp);
			layout.addView(v);
			
		}
		
		tv = (TextView)rootView.findViewById(R.id.activitytracker_unlinkInstructionsView);
		MhcThemeManager.makeBody(tv);
		// The unlink instructions are made visible only when at least one account is linked.
		if (linkedAccounts.size() > 0) {
			tv.setVisibility(View.VISIBLE);
		}
		
		layout = (LinearLayout)rootView.findViewById(R.id.activity_linkedAccountsListView);
		layout.removeAllViews(); 

		for (final UserExternalAccount linkedAccount: linkedAccounts) {
			TextView view = new TextView(context);
			MhcThemeManager.makeLink(view);		
			view.setTag(linkedAccount.getId());
			view.setText(linkedAccount.getAccountName());
			view.setOnClickListener((new OnClickListener() {
				@Override
				public void onClick(final View view) {
		
					// The tapped id is stored in the shared field because the dialog's unlink
					// choice runs UnlinkAccountTask, which reads appID.
					appID = (String)view.getTag();
					// isUserDevice decides whether the dialog offers relink.
					displayDialog(appID, ((TextView)view).getText().toString(), linkedAccount.isUserDevice());
				}	
			}));				
	
			layout.addView(view);
			
			
			
			View v = new View(context);
			v.setLayoutParams(lp);
			layout.addView(v);

		}

  }
  
  /**
   * Display dialog.
   * 
   * @param appID Application ID
   * @param appName Application Name
   * @param isUserDevice If appID is a device
   */
  private void displayDialog(final String appID, String appName, final boolean isUserDevice) {	  	  
	  
		// Builds a title-less custom dialog offering unlink, relink (non-device accounts only) and
		// cancel; each choice dismisses the dialog before it acts.
		final Dialog dialog = new Dialog(getActivity()); 
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.activity_tracker_relink_unlink_dialog_layout);
		
		TextView lbl = (TextView)dialog.findViewById(R.id.appName);
		lbl.setText(appName);

	
		lbl = (TextView) dialog.findViewById(R.id.unlinkApp);			
		lbl.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();						
					// Unlink relies on the appID field, which the row click set to the same value
					// as this method's appID parameter.
					unlinkAccount();
				}
			});

		lbl = (TextView)dialog.findViewById(R.id.relinkApp);
		
		if (isUserDevice) {
			// don't let user relink their device
			lbl.setVisibility(View.GONE);		
		}
		else {

			lbl.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();	
					
					// Relink goes through the same linkAccount path as a first link, which also
					// sets the appID field again.
					linkAccount(appID,true); 
				}
			});			
		}

		View tv = dialog.findViewById(R.id.cancelButton);			
		tv.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
		
				}
			});

		MhcThemeManager.styleDialog(dialog, null);			
		
		// With cancelable off, the back key does not close the dialog, so the buttons are the way
		// out.
		dialog.setCancelable(false);
		dialog.show();
		// The window size is applied after show(), using the values computed in onCreateView.
		dialog.getWindow().setLayout(dialogWidth, dialogHeight);
	  
  }
  
/*------------------------------------- Callbacks ------------------------------------------*/  
  
  	/**
	  * Restart
	  * 
	  *Used to reload current page 
	  * (if already on page. if not just load the page)
	  */
	 private void restart() {	
		 // Reloads by navigating to this screen's own link, passing the fragment's two-pane flag.
		 MhcUIHelper.navigateLink(getActivity(), "ActivityDevicesApps", mTwoPane);
	}	
	
	/**
	 * Get Button.
	 * 
	 * @param account UserExternalAccount information
	 * @return TextView object
	 */
	private TextView _getButton(UserExternalAccount account) {
		  // Builds a bold label for an account, tagged with its id in the same way as the rows in
		  // displayData.
		  TextView view = new TextView(context);
		  MhcThemeManager.makeBodyBold(view);
		  view.setTag(account.getId());
		  view.setText(account.getAccountName());
		  return view;
	}
	
	/**
	 * Unlink Account Task.
	 */
	class UnlinkAccountTask extends MHCAsyncTask {
		public UnlinkAccountTask (Context context) {
			super(context);
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Posts the current appID to the unlinkExternalApp API. Any status other than
				// "success" stores the server error for showError, and any exception, including a
				// missing status key, is logged and reported as failure.
				String url = MhcUtils.getUrlForApi("unlinkExternalApp/");  
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();			
				nameValuePairs.add(new NameValuePair("appID", appID));
				JSONObject json = MhcUtils.getAPIResult(url,nameValuePairs);				
				String status = json.getString("status");				
				if (!status.equals("success")) {
					setError(json);
					return false;
				}
			}
			catch (Exception e) {
				Log.e(TAG, "Exception", e);
				return false;
			}			
			return true;
		}  
			
		@Override
		protected void onPostExecute(final Boolean success) {
			super.onPostExecute(success);
			if (!success) {
				showError();
			} 
			else {
				// On success, restart() reloads this page so the changed link state is shown.
				restart();
			}	
		}

	}
  
	/**
	 * List Account Task.
	 */
	private class ListAccountsTask extends MHCAsyncTask {
		
		/**
		 * Constructor.
		 * 
		 * @param context Context object
		 */
		public ListAccountsTask (Context context) {
			super(context);
		}
		@Override
		protected Boolean doInBackground(Void... params) {

			try {				
				UserExternalAccount acct = null;
				unlinkedAccounts = new ArrayList<UserExternalAccount>();
				linkedAccounts = new ArrayList<UserExternalAccount>();			    

				// get user info
				pageIds = new String[1];
				pageIds[0] = "87";
				// Fetches the page data together with its theme. A status other than "success"
				// keeps the server error for showError.
				JSONObject json = MhcUtils.makePageAPIAndThemeCalls("getExternalApps", null, "87");		
				String status = json.getString("status");				
				if (!status.equals("success")) {
					setError(json);
					return false;
				}
				if (json.has("extraData")) {
					JSONObject extraData = json.getJSONObject("extraData");
					// The optional extraData goes to setUnReportedPoints; onPostExecute later
					// calls displayEarnedPoints.
					setUnReportedPoints(extraData);
				}
					
				
				JSONObject info = json.getJSONObject("data");

				// getString and getJSONArray throw when a key is absent, so a missing infoURL,
				// userInstructions, externalApps, name, appID, linkStatus or linkErrorMessage
				// fails the whole load.
				infoURL = info.getString("infoURL");
				userInstructions = info.getString("userInstructions");
		
				JSONArray externalApps = info.getJSONArray("externalApps");
				
				linkedAccounts = new ArrayList<UserExternalAccount>();
				unlinkedAccounts = new ArrayList<UserExternalAccount>();
				JSONObject extApp;
				for (int i=0; i< externalApps.length(); i++) {
					extApp = externalApps.getJSONObject(i);
					acct = new UserExternalAccount();
					acct.setAccountName(extApp.getString("name"));
					acct.setId(extApp.getString("appID"));
					acct.setLinkStatus(extApp.getString("linkStatus"));
					acct.setLinkErrorMessage(extApp.getString("linkErrorMessage"));
					
					// We check to see if various attributes exist in case the API isn't sending these back
					if (extApp.has("isUserDevice")) {
						acct.setUserDevice(extApp.getBoolean("isUserDevice"));
					}
					// For the user's own device, the displayed name is deviceName when the server
					// supplies it.
					if (acct.isUserDevice() && extApp.has("deviceName")) {
						acct.setAccountName(extApp.getString("deviceName"));
					}
				
					// Accounts whose linkStatus is exactly "linked" go to linkedAccounts. Of the
					// rest, devices are dropped and only non-device apps become linkable entries.
					if (acct.getLinkStatus().equals("linked")) {						
						linkedAccounts.add(acct);
					}
					else if (!acct.isUserDevice()) {	
						unlinkedAccounts.add(acct);
					}	
				 }
				
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				return false;
			}
			
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			super.onPostExecute(success);
			if (!success) {
				showError();
			}
		else {
			// just in case asynctask completes after app is destroyed
			if(getActivity() != null && !getActivity().isFinishing())	{
				
				// Applies the theme for page "87" and shows earned points before the lists are
				// rebuilt.
				loadTheme("87");
				displayEarnedPoints();
				displayData();
				
				// See if we just returned to this page after linking an account from the activity tracker setup.
				// If so, display message and link to view Activity Tracker data.
				if (linkedAccounts.size() > 0 && MhcAppUser.getInstance().isBackFromLinkingActivityTracker()) {
					// The flag is cleared before the dialog opens, so the prompt appears only once
					// for each return from linking.
					MhcAppUser.getInstance().setBackFromLinkingActivityTracker(false);
					displayViewTrackerDialog();								
				}
			
			}
			}			
		}

	}

	/**
	 * Display 'View Activity Tracker' dialog.
	 */
	private void displayViewTrackerDialog() {
		  // In the confirm dialog, OK goes to the tracker data page and "not now" reloads this
		  // settings page; both dismiss the dialog first.
		  MHCDialog dlg = new MHCDialog(context, DialogType.CONFIRM);
		  String message = context.getResources().getString(R.string.view_activity_tracker);	  		
		  OnClickListener positiveListener = new View.OnClickListener() {
			   public void onClick(View v) {
				  dlg.dismiss();
			      MhcUIHelper.navigateLink(getActivity(), "MyActivityTracker", mTwoPane);
			   }
		  };
		  OnClickListener negListener = new View.OnClickListener() {
			   public void onClick(View v) {
				   dlg.dismiss();
			      MhcUIHelper.navigateLink(getActivity(), "ActivityDevicesApps", mTwoPane);
			   }
		  };
		  
		  dlg.setPositiveButtonLabel(context.getResources().getString(R.string.ok));
		  dlg.setNegativeButtonLabel(context.getResources().getString(R.string.not_now));
		  dlg.setPositiveListener(positiveListener);
		  dlg.setNegativeListener(negListener);	  
		  
		  dlg.setTitle("Linked");
		  dlg.setMessage(message);  
		  
		  dlg.show();
	}
	
	
	
}
