/*
 * Dialog for opting out of one topic, identified by setTopic. Building the view wires four buttons
 * and starts a fetch of the topic's opt-out details together with theme page "99". When the fetch
 * says the user has already opted out, the already-opted-out layout is shown; otherwise the
 * opt-out text and a comment field are shown. Confirm enforces the comment-required flag from the
 * fetch and then posts the opt-out; on success the form is swapped for a confirmation layout.
 * setTopic and setFragmentActivity must be called before the dialog is shown, because the submit
 * task and error dialogs use their values.
 */
package com.obberex.mhc;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TopicOptOutDialogFragment extends DialogFragment{

	private static final String TAG = "TopicOptOutDialogFrag";
	
	private View rootView;
	
	/**
	 * Used as the context for the submit task and error dialogs; the fetch task uses getActivity
	 * instead.
	 */
	FragmentActivity fragmentActivity;
	
	/**
	 * These hold defaults until the fetch overwrites each field that is present in its data.
	 */
	String topicId = "";
	String optOutText = "";
	boolean optOutCommentRequired = false;
	boolean isOptOut = false;
	String dateOptedOut = "";
	/**
	 * Filled from the server's notApplicableComments, then overwritten with the edit text when
	 * confirm is pressed.
	 */
	String comments = "";
	
	/**
	 * Filled by setError, or by the fetch on failure, and read by showError.
	 */
	String errorMessage = "";
	String errorCode = "";
	
	public void setTopic(String topicId){
		this.topicId = topicId;
	}

	public void setFragmentActivity(FragmentActivity fragmentActivity){
		this.fragmentActivity = fragmentActivity;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        
    }
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {       
    	
    	// Must be requested before the dialog's content is shown.
    	getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
    	// Inflate the layout for this fragment
    	rootView = inflater.inflate(R.layout.topic_opt_out_layout, container);	    	
    	
       	TextView cancelButton =  (TextView)rootView.findViewById(R.id.optout_cancelButton);	              	
    	
    	cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeForm();
			}
		});
    	
    	TextView confirmButton =  (TextView)rootView.findViewById(R.id.optout_confirmButton);
    	confirmButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				
				EditText textview = (EditText)rootView.findViewById(R.id.optout_commentsView);				
				comments = textview.getText().toString();
				
				// The flag comes from the fetch; when it is false an empty comment is accepted.
				if (optOutCommentRequired && comments.isEmpty()){
					MhcUIHelper.showMessageDialog(fragmentActivity, getResources().getString(R.string.title_try_again), getResources().getString(R.string.comments_required));
					return;
				}
				
				new SubmitTopicOptOut(fragmentActivity).execute((Void) null);
			}
		});
    	
    	// Cancel, done and the status button all just dismiss the dialog.
    	TextView doneButton =  (TextView)rootView.findViewById(R.id.optout_doneButton);	    	    	  
    	doneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeForm();
			}
		});
    	
    	TextView closeButton =  (TextView)rootView.findViewById(R.id.optedout_statusButton);	    	    	  
    	closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeForm();
			}
		});

		// Started on every view creation; the form is themed and shown only when this fetch
		// finishes.
		new FetchOptOutTopicDetails(getActivity()).execute((Void) null);
			
		return rootView;
    }
    
    private void closeForm(){
    	dismiss();
    }

    /**
     * The dialog never survives a pause; a submit still running later touches rootView of the
     * dismissed dialog, and a fetch still running finds the fragment detached and stops.
     */
    @Override
    public void onPause() {
        super.onPause();
        dismiss();
    }
    
    private void applyTheme(){

    	// Styles the dialog with the opt-out title before its buttons and labels are styled.
    	MhcThemeManager.styleDialog(getDialog(), getResources().getString(R.string.opt_out));
    	    	
    	TextView cancelButton =  (TextView)rootView.findViewById(R.id.optout_cancelButton);	
    	MhcThemeManager.makeLink(cancelButton);
    	
    	TextView confirmButton =  (TextView)rootView.findViewById(R.id.optout_confirmButton);	    
    	MhcThemeManager.makeLink(confirmButton);
    	
    	TextView doneButton =  (TextView)rootView.findViewById(R.id.optout_doneButton);	    	    	  
    	MhcThemeManager.makeLink(doneButton);
    	
    	TextView closeButton =  (TextView)rootView.findViewById(R.id.optedout_statusButton);	    	    	  
    	MhcThemeManager.makeLink(closeButton);
   	
    	TextView optoutOnDate =  (TextView)rootView.findViewById(R.id.optedOutLabel);	
    	MhcThemeManager.makeBody(optoutOnDate);
    	
    	TextView optoutLabel =  (TextView)rootView.findViewById(R.id.confirmLabel);	
    	MhcThemeManager.makeBody(optoutLabel);
    	
    	TextView optoutConfirmLabel =  (TextView)rootView.findViewById(R.id.optoutConfirmLabel);	
    	MhcThemeManager.makeBody(optoutConfirmLabel);
    }
  
    private void setError(JSONObject response){
    	errorMessage = MhcUtils.getErrorMessage(response, "");			
		// A response without errorCode leaves it as an empty string.
		errorCode = MhcUtils.parseJSON(response, "errorCode", "");
    }
    private void showError(){
    	MhcUIHelper.showError(fragmentActivity, errorCode, errorMessage);
    }
    private class SubmitTopicOptOut extends MHCAsyncTask {
		public SubmitTopicOptOut(Context context){
			super(context);
		}	
		@Override
		protected Boolean doInBackground(Void... params) {			
			JSONObject response;
			
			try {				
					
				String urlString = MhcUtils.getUrlForApi("setUserTopicOptOut/");			
				
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();			
				nameValuePairs.add(new NameValuePair("id", topicId));			
				nameValuePairs.add(new NameValuePair("notApplicableComments", comments));
				// This dialog only ever sends an opt-out, so the flag is fixed.
				nameValuePairs.add(new NameValuePair("isOptOut", "true"));
							
				response = MhcUtils.getAPIResult(urlString, nameValuePairs);		
				
				if(!response.getString("status").equals("success")){
					setError(response);
					return false;
				}

				if(response.has("extraData")){
					// This class is not an MhcFragment, so the static helper is used instead.
					MhcUIHelper.setUnReportedPoints(response.getJSONObject("extraData"));
				}	
				
			}catch (Exception e) {				
				
				Log.e(TAG, "Exception", e);
				return false;
			}		
			return true;
		}
		@Override			
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			if(!result){
				showError();
				return;
			}		
			// Replaces the opt-out form with the confirmation layout.
			rootView.findViewById(R.id.optout_Layout).setVisibility(View.GONE);	
			rootView.findViewById(R.id.confirm_optedoutLayout).setVisibility(View.VISIBLE);	
		}
	}
    private class FetchOptOutTopicDetails extends MHCAsyncTask {
		public FetchOptOutTopicDetails(Context context){
			super(context);
		}	
		@Override
		protected Boolean doInBackground(Void... params) {
			
			JSONObject response;
			
			try {    				
        		
        		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        		nameValuePairs.add(new NameValuePair("id", topicId));	
        			                
                response = MhcUtils.makePageAPIAndThemeCalls("getOptOutTopic", nameValuePairs, "99");

                if(!response.getString("status").equals("success")){
					// Unlike setError, this fills only errorMessage and leaves errorCode as it
					// was.
					errorMessage = MhcUtils.getErrorMessage(response, "");
					return false;
                }
               
				if(response.has("extraData")){
					MhcUIHelper.setUnReportedPoints(response.getJSONObject("extraData"));
				}
	        				                	            	            
	            JSONObject data = response.getJSONObject("data");
	           
	            // Each field is optional; e.g. with isOptOut absent it stays false and the opt-out
	            // form is shown.
	            if(data.has("optOutText"))
	            	optOutText = data.getString("optOutText");
						
				if(data.has("optOutCommentRequired"))
					optOutCommentRequired = data.getBoolean("optOutCommentRequired");	
				
				if(data.has("isOptOut"))
					isOptOut = data.getBoolean("isOptOut");
				
				if(data.has("dateOptedOut")){
					dateOptedOut = data.getString("dateOptedOut");
				}
				if(data.has("notApplicableComments")){
					comments = data.getString("notApplicableComments");
				}
				
            }catch (Exception e) {				
				
				Log.e(TAG, "Exception", e);
				return false;
			}	
			return true;
		}
		
		@Override			
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			// onPause dismissed the dialog, so a fetch that ends after it has no form to fill.
			if(!isAdded()){
				return;
			}
			
			if(!result){
				showError();
				// After a failed fetch the user sees the error and the dialog closes.
				closeForm();
				return;
			}	
			
			// Load theme for this dialog
			MhcThemeManager.loadTheme("99");

			applyTheme();
			
			if(isOptOut){
				rootView.findViewById(R.id.already_optedoutLayout).setVisibility(View.VISIBLE);	
			}else{
				rootView.findViewById(R.id.optout_Layout).setVisibility(View.VISIBLE);	
				
				TextView textview = (TextView)rootView.findViewById(R.id.optout_textView);	
				
				MhcThemeManager.makeBody(textview);
								
				// optOutText is rendered as HTML and can be scrolled inside the text view.
				textview.setText(Html.fromHtml(optOutText));
				textview.setMovementMethod(new ScrollingMovementMethod());
				
				// When a comment is optional the hint is changed; when it is required the layout's
				// hint stays.
				if (!optOutCommentRequired){
					// Change hint
					EditText commentsView = (EditText)rootView.findViewById(R.id.optout_commentsView);
					MhcThemeManager.styleField(commentsView);
					commentsView.setHint(getResources().getString(R.string.comments_optional_hint));
				}
			}						
		}		
	}
}
