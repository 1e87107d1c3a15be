/*
 * Lists the user's dependents and lets the user send each unregistered dependent a registration
 * invitation. onActivityCreated starts DependentsSettingTask, which loads data for page id "83" in
 * the background and turns each JSON entry into a UserDependent. Its onPostExecute inflates one
 * row per dependent, or a no-items block when there are none. Each row's send button copies its
 * dependent id and the current text of its email field into the shared dependentID and
 * emailAddress fields, then starts SendRegistrationEmailTask. That task reads those two fields to
 * post the invitation, so they have to be set before it runs.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obberex.mhc.data.UserDependent;
import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment containing the list of dependents for this user.
 * 
 */
public class SettingsDependentsMenuFragment extends MhcFragment {
	
	/** The Constant TAG. */
	private static final String TAG = "SettingsDepsMenuFrag";


	/** The root view. */
	private View rootView;
	
	/** The dependents. */
	ArrayList<UserDependent> dependents = new ArrayList<UserDependent>();
	
	/** The dependent id. */
	String dependentID;

	/** The email address. */
	String emailAddress;
	
	/*
	 * (non-Javadoc)
	 * @see com.obberex.mhc.MhcFragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setTitle(getResources().getString(R.string.dependents));
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.settings_dependents_layout, container, false);
        
        // Keeps this fragment instance, and so its dependents list, across configuration changes
        // of the activity.
        setRetainInstance(true);
				
		return rootView;
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see com.obberex.mhc.MhcFragment#onActivityCreated(android.os.Bundle)
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
	       		
		super.onActivityCreated(savedInstanceState);
	
		
		// Loading starts once the activity exists; the rows are built in the task's onPostExecute,
		// not here.
		task = new DependentsSettingTask(context);
		task.execute((Void)null);

	}
		
	
	/*
	 * (non-Javadoc)
	 * @see com.obberex.mhc.MhcFragment#onCreateOptionsMenu(android.view.Menu, android.view.MenuInflater)
	 */
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {					
		super.onCreateOptionsMenu(menu, menuInflater);				
		MenuItem menuItem = menu.findItem(R.id.action_infoContent);
		// Hides the info-content action item on this screen.
		menuItem.setVisible(false);	
	}


  /**
   * Send Registration Task.
   */
  private class SendRegistrationEmailTask extends MHCAsyncTask {

	  /** The message. */
	  String message = SettingsDependentsMenuFragment.this.context.getResources().getString(R.string.invitation_sent);

	  /**
	   * Constructor.
	   * 
	   * @param context
	   */
	  	public SendRegistrationEmailTask (Context context) {
			// The message field reads the outer fragment's context when the task is constructed,
			// so that context has to be available at that point.
			super(context);
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			try {				
				// Posts the dependent id and email set by the last button tap. A status other than
				// "success" keeps the server error for showError, and a thrown exception, such as
				// a missing status key, is logged and counted as failure.
				String url = MhcUtils.getUrlForApi("sendInvitation/");  
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();			
				nameValuePairs.add(new NameValuePair("dependentID", dependentID));		
				nameValuePairs.add(new NameValuePair("emailAddress", emailAddress));
				JSONObject json = MhcUtils.getAPIResult(url,nameValuePairs);				
				String status = json.getString("status");				
				if (!status.equals("success")) {
					setError(json);
					return false;
				}
				
				if( json.has("extraData")) {
					JSONObject extraData = json.getJSONObject("extraData");
					// The optional extraData goes to setUnReportedPoints, and onPostExecute shows
					// it through displayEarnedPoints.
					setUnReportedPoints(extraData);
				}				
			}
			catch (Exception e) {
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
      			// On success, shows any earned points, then a dialog titled with the invite text
      			// and carrying the invitation-sent message.
      			displayEarnedPoints();
      			MhcUIHelper.showMessageDialog(SettingsDependentsMenuFragment.this.context, SettingsDependentsMenuFragment.this.context.getResources().getString(R.string.invite_dependents), message);
            }	
        }
        
	}


  /**
   * DependentsSettingTask
   */
  private class DependentsSettingTask extends MHCAsyncTask {
	  
	  /**
	   * Constructor
	   * 
	   * @param aContext
	   */
	  	public DependentsSettingTask (Context aContext) {
			super(aContext);
		}

	  	@Override
		protected Boolean doInBackground(Void... params) {

			try {				
			    
				// A fresh list replaces the old one on every run, so the rows reflect only the
				// latest response.
				dependents = new ArrayList<UserDependent>();
				    

				// get user info
				pageIds = new String[1];
				pageIds[0] = "83";
				// Fetches the page data together with its theme. A status other than "success"
				// keeps the server error for showError.
				JSONObject json = MhcUtils.makePageAPIAndThemeCalls("getDependents", null, "83");		
				String status = json.getString("status");				
				if (!status.equals("success")) {
					setError(json);
					return false;
				}
				if( json.has("extraData")) {
					JSONObject extraData = json.getJSONObject("extraData");
					setUnReportedPoints(extraData);
				}
				
				JSONObject data = json.getJSONObject("data");
				// getString, getBoolean and getJSONArray throw on missing keys, so an absent
				// infoURL, dependents array or any per-dependent field fails the whole load.
				infoURL  = data.getString("infoURL");
			
				JSONArray dependentsArray = data.getJSONArray("dependents");

				
				JSONObject dependentJSON;
				UserDependent dependent;
				for (int i=0; i < dependentsArray.length(); i++) {
					dependentJSON = dependentsArray.getJSONObject(i);									
   				    dependent = new UserDependent();
					dependent.setDependentID(dependentJSON.getString("dependentID"));	
					dependent.setEmailAddress(dependentJSON.getString("emailAddress"));		
					// The sent date is reformatted from the server's yyyy-MM-dd order to
					// MM/dd/yyyy order, with the time part kept.
					dependent.setEmailSentDate(MhcUtils.formatDateString(dependentJSON.getString("emailSentDate"), "yyyy-MM-dd hh:mm:ss", "MM/dd/yyyy hh:mm:ss"));		
					dependent.setName(dependentJSON.getString("name"));		
					dependent.setSignUpComplete(dependentJSON.getBoolean("signUpComplete"));		

					
					dependents.add(dependent);
				}

			}
			catch (Exception e) {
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
		
    				// Applies the theme for page "83" and shows earned points before the rows are
    				// built.
    				loadTheme("83");
            	    displayEarnedPoints();
            	    
            		LayoutInflater inflater =  (LayoutInflater) SettingsDependentsMenuFragment.this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            		LinearLayout layout = (LinearLayout)rootView.findViewById(R.id.dependents_layoutView);
            		
            		// With no dependents, a styled no-items message is added and the method
            		// returns early, so the list block styling at the end is skipped.
            		if(dependents != null && dependents.size()==0){
            			View view = inflater.inflate(R.layout.no_items_mesg_layout, null);
            			MhcThemeManager.styleNoItemsBlock(view, getResources().getString(R.string.no_dependents_text));
            			layout.addView(view);
            			return;
            		}
            		
            		
            		for (UserDependent dependent: dependents) {
            			// The row is inflated against the container without being attached, so it
            			// takes its layout params from the container and addView below attaches
            			// it.
            			View view = inflater.inflate(R.layout.settings_dependents_list_item, layout, false);
            			
            			TextView tv = (TextView)view.findViewById(R.id.dependent_nameView);
            			MhcThemeManager.makeHeading1(tv);
            			tv.setText(dependent.getName());
            			
            			tv = (TextView)view.findViewById(R.id.emailLblView);
            			MhcThemeManager.makeBodyBold(tv);

            			EditText et = (EditText)view.findViewById(R.id.dependent_emailView);
            			MhcThemeManager.styleField(et);
            			et.setText(dependent.getEmailAddress());

            			tv = (TextView)view.findViewById(R.id.emailSentLblView);
            			MhcThemeManager.makeBodyBold(tv);

            			tv = (TextView)view.findViewById(R.id.dependent_emailSentView);
            			MhcThemeManager.makeBody(tv);
            			tv.setText(dependent.getEmailSentDate());

            			tv = (TextView)view.findViewById(R.id.dependent_emailSentStatusView);
            			MhcThemeManager.makeBodyBold(tv);
            			
        				// The status label reads "Registered" only when the dependent's sign-up is
        				// complete.
        				tv.setText(!dependent.isSignUpComplete() ? "Not Registered" : "Registered");

            			tv = (TextView)view.findViewById(R.id.dependent_sendEmailButton);
            			// Registered dependents get a read-only email field and a disabled send
            			// button, but the row still gets its tag and listener.
            			if(dependent.isSignUpComplete()){            				
	            				et = (EditText)view.findViewById(R.id.dependent_emailView);
	            				et.setEnabled(false);
	            				tv.setEnabled(false);
            				
            			}         			
            			MhcThemeManager.makeLink(tv);
            			tv.setTag(dependent.getDependentID());
            			// email field of this list item, read when its send button is tapped
            			final EditText emailField = et;
            			// emailField is captured per row, so each button sends the text currently
            			// in its own row's field, which may differ from the loaded address if
            			// edited.
            			tv.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View view) {
								// These shared fields are what SendRegistrationEmailTask reads, so
								// they are assigned before the task is executed.
								dependentID = view.getTag().toString();

				                emailAddress = emailField.getText().toString();
	
				                
				                new SendRegistrationEmailTask(SettingsDependentsMenuFragment.this.context).execute((Void)null);
								
							}	
	            			});					
            			
            			layout.addView(view);
            			
            			// A divider follows every row, including the last.
            			MhcThemeManager.addListDivider(getActivity(), layout);
            			

            		}
            		
            		View v = (View)rootView.findViewById(R.id.dependents_layoutView);
            		// The list block is styled once, after all rows are added.
            		MhcThemeManager.styleListBlock(v);
         
    			}
            }			
        }
        

	}
	
 
}
