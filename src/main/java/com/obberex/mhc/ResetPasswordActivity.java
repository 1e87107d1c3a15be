/*
 * Lets a user ask for a password reset by sending the identifier typed on the screen to the login
 * server's reset endpoint. The styled submit view and the submit menu item both read the text
 * field into userIdentifier and start a ResetPasswordTask. The task fills the shared message and
 * backToLogin fields off the UI thread. When it completes, a dialog shows the message, and
 * dismissing it closes the screen unless the server answered with a non-success status.
 */
package com.obberex.mhc;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhcsdk.MHCDialog;
import com.obberex.mhcsdk.MHCDialog.DialogType;
import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ResetPasswordActivity extends Activity {

	private static final String TAG = "ResetPasswordFragment";
	/**
	 * Written by the task's background thread and read on the UI thread when the dialog is
	 * dismissed. Only a non-success status clears it, so after an exception the screen still
	 * closes.
	 */
	boolean backToLogin = true;
	/**
	 * The task reads this field when it runs rather than taking a copy, so it must be set before
	 * execute is called.
	 */
	String userIdentifier;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {		
        super.onCreate(savedInstanceState);
        
        // Tablets are locked to landscape and phones to portrait.
        if (MhcUIHelper.isTablet(this)) {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.reset_password_layout);
        
    }
	
	@Override
	public void onResume() {		
		super.onResume();
		
		ActionBar ab = getActionBar();
	    MhcUIHelper.setActionBarTitle(this, "Reset Password");
		ab.setDisplayHomeAsUpEnabled(true);
		ab.show();
		
		MhcUIHelper.trackPage(this, "Reset Password");
	}

	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	    // Called after super so this exit animation replaces the default one; 0 means the screen
	    // underneath gets no enter animation.
	    overridePendingTransition(0, R.anim.slide_out_right);
	}	
		
	@Override    
	public boolean onCreateOptionsMenu(Menu menu) {
    
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.actions_bar_menu, menu);
   
		// The shared action bar menu has items this screen does not use, so they are hidden.
		menu.findItem(R.id.action_edit).setVisible(false);
		menu.findItem(R.id.action_delete).setVisible(false);
		menu.findItem(R.id.action_infoContent).setVisible(false);
   
		//add padding
		int padding = MhcUIHelper.getPadding(this,10);
    
		MenuItem mi = menu.findItem(R.id.action_cancel);
		MhcThemeManager.styleMenuItemDefault(mi, getResources().getString(R.string.action_bar_cancel));
		TextView textView = (TextView)mi.getActionView();
		// Taps on the action view go to this listener rather than to onOptionsItemSelected, so
		// both paths close the screen.
		textView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ResetPasswordActivity.this.finish();				
			}
		});		
		textView.setPadding(padding, padding, padding, padding);
		mi.setVisible(true);
   
		mi = menu.findItem(R.id.action_submit);
   
		//style button
		MhcThemeManager.styleMenuItemDefault(mi, getResources().getString(R.string.action_bar_submit));
		textView = (TextView)mi.getActionView();
		textView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				processResetPassword();
			}
		});	
		textView.setPadding(padding, padding, padding, padding);
		mi.setVisible(true);
   
		return true;
	}

   
 	private void processResetPassword() {

 		// Repeats the steps of the action_submit case in onOptionsItemSelected, so the two must be
 		// changed together.
 		userIdentifier = ((TextView) findViewById(R.id.resetpassword_editText)).getText().toString();
 		ResetPasswordTask task = new ResetPasswordTask(this);
 		task.execute((Void) null);   	     
 	}
    
   
 	@Override
 	public boolean onOptionsItemSelected(MenuItem item) {

 		// Handle item selection    
 		switch (item.getItemId()) {
 		case android.R.id.home:
        	onBackPressed();
 			return true;
        case R.id.action_cancel:
        	finish();
        	return true;
 		case R.id.action_submit:
 			
 			userIdentifier = ((TextView) findViewById(R.id.resetpassword_editText)).getText().toString();
 			ResetPasswordTask task = new ResetPasswordTask(this);
 			task.execute((Void) null);
 	        return true;
 		default:
 			return super.onOptionsItemSelected(item);
 		}        
 	}  
    
 	private class ResetPasswordTask extends MHCAsyncTask {

 		/**
 		 * Starts as the success text and is replaced on any failure, so onPostExecute can show it
 		 * without checking the result.
 		 */
 		String message = getResources().getString(R.string.check_email_for_instr);
    
 		public ResetPasswordTask(Context context) {
 			super(context);
 		}

 		@Override
 		protected Boolean doInBackground(Void... params) {                                           

 			try {                	 

 				// Reset on each run so the outcome of an earlier failed attempt does not carry
 				// over.
 				backToLogin = true;
            
 				String methodName = "initiatePasswordReset/";

 				String url = MhcUtils.getUrlForLoginServerApi(methodName);            

 				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
 				nameValuePairs.add(new NameValuePair("userIdentifier", userIdentifier));
                                         
 				JSONObject jsonObj = MhcUtils.getAPIResult(url, nameValuePairs);
            
 				// A missing status key or a null result throws here and falls into the catch,
 				// which reports a server error.
 				String status = jsonObj.getString("status");                    
            
 				if (!status.equals("success")) {
                
 					backToLogin = false;
                
 					// Uses the server's error text if it has one, otherwise the no-active-user
 					// string.
 					message = MhcUtils.getErrorMessage(jsonObj, getResources().getString(R.string.no_active_user));
 					return false;
 				} 

 			} catch (Exception e) {
 				Log.e(TAG, "Exception", e);
 				message = getResources().getString(R.string.server_err);
 				return false;
 			} 
         
 			return true;
 		}

 		@Override
 		protected void onPostExecute(final Boolean success) {                        

 			// The message is shown whether success is true or false, and only backToLogin decides
 			// what happens next.
 			super.onPostExecute(success);

 			showMessage(message);            
 		}                
    
 	} //ResetPasswordTask
    
 	public void finishActivity() {
    	
 		// After a failure status the screen stays open so the user can correct the identifier and
 		// try again.
 		if (backToLogin) {
 			finish();
 		}
 	}

 	public void showMessage(String message) {
    
 		final MHCDialog dialog = new MHCDialog(ResetPasswordActivity.this, DialogType.INFO_MESSAGE, true);
    
 		OnClickListener listener = new OnClickListener() {

 			public void onClick(View view) {
 				dialog.dismiss();
            
 				finishActivity();
 			}    		
 		};

 		dialog.setTitle(getResources().getString(R.string.reset_password));		    
 		dialog.setListener(listener);               
 		dialog.setMessage(message);
 		dialog.setButtonLabel(getResources().getString(R.string.ok));

 		// The task may finish after the user has left through cancel or back, so the dialog is
 		// shown only while the activity is not finishing.
 		if(!isFinishing()){
 			dialog.show();
 		}
 	}
}
