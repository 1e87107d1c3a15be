/*
 * Shows the survey named by the "user_item_id" argument and lets the user submit answers from an
 * action bar item. A fetch task loads the questions together with theme page "92". Two server
 * error codes are treated as outcomes rather than failures: "invalidParameter" shows a fixed
 * not-available message, and "alreadyCompleted" shows the server's message; both hide the submit
 * item. In every other case the Questionnaire helper builds the question views and returns the
 * list used to count required answers. Submitting is refused with a dialog until every required
 * question is answered; a successful submit shows a confirmation dialog that leads to the home
 * page.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obberex.mhc.data.Question;
import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhcsdk.MHCDialog;
import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;
import com.obberex.mhcsdk.utils.Theme;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 
 * A fragment that displays a survey with questions requiring user input.
 * 
 */
public class Survey extends MhcFragment{
	
	private static final String TAG = "Survey";

	String surveyID;
	
	private View rootView;
	
	JSONObject data;
	/**
	 * Replaced by the list from displayQuestions. While it is still empty both counts are zero, so
	 * a submit click goes straight to the request.
	 */
	ArrayList<Question> questionList = new ArrayList<Question>();
	
	Questionnaire questionnaire;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		setTitle(getResources().getString(R.string.survey));
		
		rootView = inflater.inflate(R.layout.questions_layout, container, false);					
		
		// The submitted layout is not displayed on this form
		View SubmitLayoutView = rootView.findViewById(R.id.submittedLayout);	
		SubmitLayoutView.setVisibility(View.GONE);	
		
        Bundle args = getArguments();
        
        // Without this argument, surveyID stays null and is sent as it is.
        if(args.containsKey("user_item_id")){      
        	surveyID = args.getString("user_item_id");        
        }	 	 
        
        questionnaire = new Questionnaire(getActivity(), Questionnaire.Type.SURVEY);
		
		return rootView;
	}
	
	// Load the survey questions
	 @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);		
					
		task = new FetchSurveyTask(context);
		task.execute((Void) null);
					
	 }
	 @Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {

	    	super.onCreateOptionsMenu(menu, menuInflater);
	    	// The info item is hidden and the submit item is shown; the submit item's action view
	    	// is a TextView that gets the click handler.
	    	MenuItem item = menu.findItem(R.id.action_infoContent);
	    	item.setVisible(false);	
	    		    	
	    	item = menu.findItem(R.id.action_submit);
			item.setVisible(true);
			
			TextView v = (TextView) item.getActionView();
			
			v.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	
	            	questionnaire.processFinalInput();
	            	// Submit goes ahead only when every required question is answered; e.g. 5
	            	// required and 4 answered opens the dialog and sends nothing.
	            	if (getCountRequired() != getCountAnsweredRequired()){
	            		showSubmitDialog();
	            	} else {
	            		task = new SubmitQuestionnaireTask(context);
	            		task.execute((Void) null);
	            	}	
	            	
	            }
	        });
			
	    }
	 private void showSubmitDialog() {
			MHCDialog dialog = new MHCDialog(context, MHCDialog.DialogType.INFO_MESSAGE);
			dialog.setTitle(getResources().getString(R.string.submit_survey));
			dialog.setMessage(getResources().getString(R.string.survey_ans_reqd));
			dialog.setNegativeButtonLabel(getResources().getString(R.string.close));
			dialog.show();
		}
	 
	 /**
	  * Counts questions that are both answered and required, for comparison with getCountRequired.
	  */
	 private int getCountAnsweredRequired() {
		 int count = 0;
		 for (Question question : questionList) {
			 if (question.isAnswered() && question.isRequired()) {
				 count++;
			 }
		 }
		 return count;
	 }
	 
	 private int getCountRequired() {
		 int count = 0;
		 for (Question question : questionList) {
			 if (question.isRequired()) {
				 count++;
			 }
		 }
		 return count;
	 }
	 
	 /**
	  * Set when the survey cannot be taken; onPrepareOptionsMenu reads it after
	  * invalidateOptionsMenu.
	  */
	 boolean submitDisabled = false;
	 
	 @Override
		public void onPrepareOptionsMenu (Menu menu) {
				
			MenuItem item = menu.findItem(R.id.action_submit);
			
			// This can only hide the item; showing it is left to onCreateOptionsMenu.
			if (submitDisabled){				
				item.setVisible(false);
			}	      
		}
	 private class FetchSurveyTask extends MHCAsyncTask {
			
			/**
			 * Set in doInBackground and read in onPostExecute; message carries the server text for
			 * an already completed survey.
			 */
			boolean notAvailable = false;
			boolean completed = false;
			String message = "";
			public FetchSurveyTask(Context context){
				super(context);				
			}
	
			@Override
			protected Boolean doInBackground(Void... params) {	
				
				try {                
	        		
	        		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	        		nameValuePairs.add(new NameValuePair("surveyID", surveyID));		        		
	        		
	        		// Load the question data
	        		JSONObject response = MhcUtils.makePageAPIAndThemeCalls("getSurveyQuestions", nameValuePairs, "92");
	        		if(!response.getString("status").equals("success")){
	        			// Both special codes return true, so onPostExecute shows a message rather
	        			// than the error dialog. If errorCode is absent, getString throws and the
	        			// task fails.
	        			if(response.getString("errorCode").equals("invalidParameter")){
	        				// The survey is no longer available, let the app display a message
	        				notAvailable = true;
	        				return true;
	        			}
	        			if(response.getString("errorCode").equals("alreadyCompleted")){
	        				// The survey is already completed
	        				completed = true;
	        				message = response.getString("errorMessage");	        				
	        				return true;
	        			}
	        			setError(response);
	        			return false;
	        		}
	        		
	        		if(response.has("extraData")){
	        			setUnReportedPoints(response.getJSONObject("extraData"));
	        		}
	        				                	            	            
	                // Kept for onPostExecute, where displayQuestions builds the question views
	                // from it.
	                data = response.getJSONObject("data");	                
	                
	            } catch (Exception e) {    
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
				if ((getActivity() == null) || getActivity().isFinishing()){ 
					return;
				}
				
				// This theme was fetched in the same request as the questions.
				loadTheme("92");
				
				displayEarnedPoints();
				
				View progressView = rootView.findViewById(R.id.progressLayout);
				
				MhcThemeManager.styleProgressBar(progressView);
				
				MhcThemeManager.applyListBlockPadding(progressView);

				MhcThemeManager.styleBlockNoPadding(rootView.findViewById(R.id.listBlockView),
						Theme.LIST_BLOCK);	
				
				if (!notAvailable && !completed){
					try {					
						
						questionList = questionnaire.displayQuestions(data, rootView);		

						questionnaire.setProgress();
						
					} catch (Exception e) {
						Log.e(TAG, "Exception", e);						
					}
				} else {
					
					submitDisabled = true;	
	        		// Makes the menu run onPrepareOptionsMenu again, which now hides submit.
	        		getActivity().invalidateOptionsMenu();
					
					if (notAvailable){
						// The fixed text replaces the message; in the completed case the server's
						// errorMessage is kept.
						message = "The survey is no longer available.";
					} 
					
					LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    	// Inflated without a parent; addView below supplies the layout parameters.
			    	TextView newView = (TextView)mInflater.inflate(R.layout.generic_textview_layout, null);
			    	newView.setText(message);
			    	
			    	LinearLayout m_linearLayout = (LinearLayout)rootView.findViewById(R.id.assessment_layoutView);
					
					m_linearLayout.addView(newView);	
					
					// With no questions shown, the progress area is hidden.
					rootView.findViewById(R.id.progressLayout).setVisibility(View.GONE);	
					
				}
			}		
		}
	 
	 private class SubmitQuestionnaireTask extends MHCAsyncTask  {
			public SubmitQuestionnaireTask(Context context){
				super(context);
			}	
			@Override
			protected Boolean doInBackground(Void... params) {			
				JSONObject response;
				try {				
						
					String urlString = MhcUtils.getUrlForApi("provideQuestionnaireAnswers/");			
					
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();	
					
					nameValuePairs.add(new NameValuePair("surveyID", surveyID));		
					// The answers come from the same questionnaire that built the views, so they
					// reflect whatever the user entered.
					nameValuePairs.add(new NameValuePair("questionnaireAnswers", questionnaire.getAnswers()));
					nameValuePairs.add(new NameValuePair("submitResults", "1"));
							
					response = MhcUtils.getAPIResult(urlString, nameValuePairs);				
					
					if(!response.getString("status").equals("success")){
						setError(response);
						return false;
					}			
					if(response.has("extraData")){
						setUnReportedPoints(response.getJSONObject("extraData"));
					}				
					
				} catch (Exception e) {				
					
					Log.e(TAG, "Exception", e);
					// Records an API error so showError in onPostExecute has something to display.
					setAPIException();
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
				
				displayEarnedPoints();
				
				// Give the user some feedback
				String message = context.getResources().getString(R.string.survey_submitted);  				 		
				final MHCDialog dialog = new MHCDialog(context, MHCDialog.DialogType.INFO_MESSAGE);
				
				dialog.setListener(new View.OnClickListener() {
					 @Override
					 public void onClick(View v) {	
						 // Navigation to Home happens only when the user presses the dialog's
						 // button.
						 dialog.dismiss();
						 // Go to home page
						 MhcUIHelper.navigateLink(getActivity(), "Home", mTwoPane);	
					 }					
				});
				
				// title is inherited from MhcFragment and set by setTitle in onCreateView.
				dialog.setTitle(title);
				dialog.setMessage(message);
				dialog.setButtonLabel(context.getResources().getString(R.string.ok));
								
				dialog.show();
				
			}		
		}
}
