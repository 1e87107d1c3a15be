/*
 * Shows one care gap and records the user's response to it. onCreateView inflates the layout,
 * reads the "user_item_id" argument and sizes the response dialog, then onActivityCreated starts
 * FetchCareGapDetailsTask, which loads the details into the fragment's fields in the background
 * and, on the UI thread, builds one tappable row per response choice and loads the HTML
 * description. Tapping a row opens displayDialog, which may ask for a comment and a date;
 * confirming runs SubmitCareGapResponseTask, which posts the response and then navigates back to
 * this care gap to reload it. The fields are shared state, written by the fetch and read by the
 * dialog and submit task.
 */
package com.obberex.mhc;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;
import com.obberex.mhcsdk.utils.Theme;
import com.obberex.mhcsdk.widgets.Icon;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CareGapDetailFragment extends MhcFragment
{
	private static final String TAG = "CareGapDetailFragment";
	
	private View rootView;
	
	/**
	 * Stays "0" when the arguments lack "user_item_id"; it is sent on both the fetch and the
	 * submit and builds the reload link.
	 */
	String careGapID = "0";
	/**
	 * The current response fields stay empty until the fetch fills them; currentResponseDate is
	 * held as MM/dd/yyyy after conversion from the server's yyyy-MM-dd.
	 */
	String currentResponseID = "";
	String currentResponseDate = "";
	String currentResponseComment = "";
	String descriptionHTML, name, title;
	/**
	 * Stays null when the server omits responseChoices, which onPostExecute checks before building
	 * rows.
	 */
	JSONArray responseChoices;
	
	/**
	 * Computed once in onCreateView and applied to every response dialog window.
	 */
	int dialogWidth = 0;
	int dialogHeight = 0;
	
	public CareGapDetailFragment() 
	{
		
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		setTitle( getResources().getString( R.string.caregap_details ) );
		
		rootView = inflater.inflate( R.layout.care_gap_detail_layout, container, false );
		
		// The fragment must be created with an arguments bundle, because getArguments() is
		// dereferenced directly.
		if( getArguments().containsKey( "user_item_id" ) ) 
			careGapID = getArguments().getString( "user_item_id" );
		
		dialogWidth = MhcUIHelper.getDeviceWidth( getActivity() );
		dialogHeight = MhcUIHelper.getDeviceHeight( getActivity() );
		// Swapping makes width the shorter side, so the dialog has the same size in either
		// orientation: a 1920x1080 screen gives width 1080 and height 1920.
		if( dialogWidth > dialogHeight )
		{
			int temp = dialogWidth;
			dialogWidth = dialogHeight;
			dialogHeight = temp;
		}
		
		// Compound assignment truncates to int: 1080 becomes 972 and 1920 becomes 1152.
		dialogWidth *= 0.9;
		dialogHeight *= 0.6;
		
		// On a tablet the sizes shrink again, here 972 to 583 and 1152 to 576.
		if( MhcUIHelper.isTablet( context ) )
		{
			dialogWidth *= 0.6;
			dialogHeight *= 0.5;
		}
		
		return rootView;
	}
	
	@Override
	public void onActivityCreated( Bundle savedInstanceState )
	{
		super.onActivityCreated( savedInstanceState );
		task = new FetchCareGapDetailsTask( context );
		task.execute( (Void) null );
	}
	
	@Override
	public void onCreateOptionsMenu( Menu menu, MenuInflater inflater ) {
	    super.onCreateOptionsMenu( menu, inflater );
	    // The menu must already hold R.id.action_infoContent, because the item from findItem is
	    // used without a null check.
	    menu.findItem( R.id.action_infoContent ).setVisible( false );
	}
	
	/**
	 * Loads the care gap in the background and builds the screen from the result.
	 */
	private class FetchCareGapDetailsTask extends MHCAsyncTask
	{
		public FetchCareGapDetailsTask( Context ctx ) 
		{
			super( ctx );
		}

		@Override
		protected Boolean doInBackground( Void... arg0 ) 
		{
			try
			{
				List < NameValuePair > params = new ArrayList<NameValuePair>();
				params.add( new NameValuePair( "careGapID", careGapID ) );

				// The same "93" is passed to loadTheme once the data arrives.
				JSONObject json = MhcUtils.makePageAPIAndThemeCalls( "getUserCareGapDetail", params, "93" );

				// A non-success status is passed to setError and returns false, so onPostExecute
				// shows the error; any exception, such as a missing "status" or "data" key, is
				// logged and also returns false.
				if( json.getString( "status" ).equals( "success" ) )
				{
					if( json.has( "extraData" ) )
	                {
	                    setUnReportedPoints( json.getJSONObject( "extraData" ) );
	                }

                    JSONObject observedData = json.getJSONObject( "data" );
                            
					if( observedData.has( "descriptionHTML" ) )
						descriptionHTML = observedData.getString( "descriptionHTML" );

					if( observedData.has( "name" ) )
						name = observedData.getString( "name" );
						
					if( observedData.has( "title" ) )
						title = observedData.getString( "title" );
					
					if( observedData.has( "responseChoices" ) )
						responseChoices = observedData.getJSONArray("responseChoices");
					
					if( observedData.has( "currentResponseID" ) )
						currentResponseID = observedData.getString( "currentResponseID" );
					
					if( observedData.has( "currentResponseDate" ) )
					{
						String responseDate = observedData.getString( "currentResponseDate" );
						currentResponseDate = MhcUtils.formatDateString(responseDate, "yyyy-MM-dd", "MM/dd/yyyy" );
					}
					
					if( observedData.has( "currentResponseComment" ) )
						currentResponseComment = observedData.getString( "currentResponseComment" );
				}
				else
				{
					setError( json );
					return false;
				}
				
			}
			catch( Exception e )
			{
				Log.e( TAG, e.toString() );
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute( Boolean result ) 
		{
			super.onPostExecute( result );
			if( !result )
				showError();
			else
			{
				// The fragment may have left its activity while the request ran, and the views
				// below need a live activity.
				if( getActivity() == null || getActivity().isFinishing() )
					return;
					
				loadTheme( "93" );
				displayEarnedPoints();
				
				MhcThemeManager.styleSubjectBlock( rootView.findViewById( R.id.contentBlockView ) );

				TextView titleView = (TextView) rootView.findViewById( R.id.titleView );
				MhcThemeManager.styleFont( titleView, Theme.SUBJECT_BLOCK, Theme.SUBJECTBLOCK_SUBJECT );
				titleView.setText( title );
				
				if ( responseChoices != null && responseChoices.length() > 0 )
				{
					// A JSONException in any choice ends the loop, and rows added before it stay
					// on screen.
					try
					{
						LinearLayout responsesLayout = (LinearLayout)rootView.findViewById( R.id.responsesLayout );

						LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
						
						for (int i = 0; i < responseChoices.length(); i++)
						{
							JSONObject responseChoice = responseChoices.getJSONObject( i );

							String responseText = "";
							if( responseChoice.has( "responseText" ) )
								responseText = responseChoice.getString( "responseText" );

							String responseID = "";
							if( responseChoice.has( "responseID" ) )
								responseID = responseChoice.getString( "responseID" );
                            
							View itemLayout = inflater.inflate( R.layout.care_gap_response_item_layout , null);

							Icon iconView = (Icon) itemLayout.findViewById( R.id.ck_iconView );
							MhcThemeManager.setIcon( iconView, Theme.CHECKMARK_INCOMPLETE_ICON );

							final TextView responseView = (TextView) itemLayout.findViewById( R.id.caregap_responseView );
							MhcThemeManager.makeBody( responseView );
							responseView.setText( responseText );

							// The whole choice is stored as the row's tag in JSON text, so
							// ResponseSelectedListener can parse it back without an index into
							// responseChoices.
							itemLayout.setTag( responseChoice.toString() );
							itemLayout.setOnClickListener( new ResponseSelectedListener() );
							
							responsesLayout.addView( itemLayout );
							
							// Both IDs default to empty, so a choice without a responseID is
							// marked when no current response exists.
							if( responseID.equals( currentResponseID ) )
							{
								MhcThemeManager.setIcon( iconView, Theme.CHECKMARK_COMPLETE_ICON );
								
								// The date line is added only when a date is stored and the choice
								// has prompt text; it is added right after its row, so it appears
								// beneath it.
								if( !currentResponseDate.isEmpty() )
								{
									String datePromptText = "";
									if( responseChoice.has( "datePromptText" ) )
										datePromptText = responseChoice.getString( "datePromptText" );
									
									if( !datePromptText.isEmpty() )
									{
										final TextView dateView = new TextView( context );
										MhcThemeManager.makeBody( dateView );
										dateView.setText( datePromptText + " " + currentResponseDate );
										dateView.setPadding( MhcUIHelper.getPadding( context, 40 ), 0, 0, 0 );
										responsesLayout.addView( dateView );
									}
								}
							}
						}
					}
					catch (JSONException e)
					{
					}
				}

				MhcThemeManager.styleDivider( rootView.findViewById( R.id.dividerView ), Theme.SUBJECT_BLOCK, Theme.DIVIDER_COLOR );
				
				final WebView detailsView = (WebView) rootView.findViewById( R.id.caregap_detailsView );
				if( descriptionHTML != null && ! descriptionHTML.isEmpty() )
					MhcUIHelper.loadWebView( getActivity(), detailsView, descriptionHTML );
			}
		}
	}
	
	/**
	 * Parses the tapped row's tag back into a choice and opens the response dialog for it.
	 */
	private class ResponseSelectedListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			final View view = v;
			String responseText = "";
			String responseID = "";
			boolean promptForComment = false;
			boolean promptForDate = false;
			String datePromptText = "";
			try {
				JSONObject responseChoice = new JSONObject( view.getTag().toString() );
				
				responseID = "";
				if( responseChoice.has("responseID") )
					responseID = responseChoice.getString("responseID");

				promptForComment = false;
				if( responseChoice.has("promptForComment") )
					promptForComment = responseChoice.getBoolean("promptForComment");
				
				responseText = "";
				if( responseChoice.has("responseText") ) 
					responseText = responseChoice.getString("responseText");
				
				promptForDate = false;
				if( responseChoice.has("promptForDate") )
					promptForDate = responseChoice.getBoolean("promptForDate");
				
				datePromptText = "";
				if( responseChoice.has("datePromptText") )
					datePromptText = responseChoice.getString("datePromptText");
				
			} catch (JSONException e) {
			} 
			
 			// If the tag fails to parse, the defaults remain and the dialog still opens with an
 			// empty ID and no prompts.
 			displayDialog( responseID, responseText, promptForComment, promptForDate, datePromptText );
		}
	}
	
	private void displayDialog( String responseID, String responseText, boolean promptForComment, boolean promptForDate, String datePromptText )
	{
		// Final copies let the anonymous listeners below capture these values.
		final String respID = responseID;
		final boolean prompt4Comment = promptForComment;
		final boolean prompt4Date = promptForDate;
		
		final Dialog dialog = new Dialog( getActivity() );
		dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
		dialog.setContentView( R.layout.care_gap_response_dialog_layout  );
		
		TextView instrView = (TextView) dialog.findViewById( R.id.instrView );
		instrView.setText( responseText );
		
		EditText commentsView = (EditText) dialog.findViewById( R.id.commentsView );
		if( !promptForComment )
			commentsView.setVisibility( View.GONE );
		else
		{
			MhcThemeManager.styleField( commentsView );
			// Prefilling happens only when the dialog is for the response already on record.
			if( respID.equals( currentResponseID ) && ! currentResponseComment.isEmpty() )
				commentsView.setText( currentResponseComment );
		}
		
		TextView dateLabelView = (TextView) dialog.findViewById( R.id.dateTextView );
		final TextView dateView = (TextView) dialog.findViewById( R.id.dateView );
		if( !promptForDate )
		{
			dateLabelView.setVisibility( View.GONE );
			dateView.setVisibility( View.GONE );
		}
		else
		{
			MhcThemeManager.makeBody( dateLabelView );
			dateLabelView.setText( datePromptText );
			MhcThemeManager.styleField( dateView );
			
			// A stored date is used only for the current response; any other choice starts from
			// today.
			if( respID.equals( currentResponseID ) && ! currentResponseDate.isEmpty() )
			{
				dateView.setText( currentResponseDate );
				dateView.setTag( currentResponseDate );
			}
			else
			{
				//Default to today if a date was not previously entered
				Calendar c = Calendar.getInstance();
				SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy" );
				String td = df.format( c.getTime() );
				// Text already in the date field wins over today's date.
				if( ! dateView.getText().toString().isEmpty() )
					td = dateView.getText().toString();
				
				dateView.setText( td );
				dateView.setTag( td );
			}
			
			dateView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The tag must be MM/dd/yyyy: the parts give month, day and year, and one is
					// taken from the month because DatePickerDialog counts months from zero.
					String dateStr = v.getTag().toString();
					String[] parts = dateStr.split( "/" );
					
					int y, m, d;
					
					m = Integer.parseInt( parts[0] ) - 1;
					d = Integer.parseInt( parts[1] );
					y = Integer.parseInt( parts[2] );
					
					DatePickerDialog.OnDateSetListener callBack = new DatePickerDialog.OnDateSetListener()
					{
						public void onDateSet( DatePicker view, int year, int month, int day )
						{
							// Time.set also takes a zero-based month, and the result is formatted
							// back to MM/dd/yyyy, the form the OK handler and the submit
							// conversion expect.
							Time time = new Time();
							time.set( day, month, year );
							
							CharSequence dt = DateFormat.format( "MM/dd/yyyy", time.toMillis(true) );
							dateView.setText( dt.toString() );
						}
					};
					
		            DatePickerDialog datePickerDialog = MhcUIHelper.getHoloDatePicker( context, callBack, y, m, d );
		            datePickerDialog.setMessage( context.getResources().getString( R.string.select_date ) );
		            datePickerDialog.show();
		            
				}
			}
			);
		}
	
		
		
		TextView okButton = (TextView) dialog.findViewById( R.id.confirmButton );
		MhcThemeManager.makeLink( okButton );
		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Both checks run, so both messages can appear together.
				boolean validated = true;
				
				// The comment field is read even when hidden; the submit task adds a comment only
				// if the text is non-empty.
				EditText entryView = (EditText) dialog.findViewById( R.id.commentsView );
				String entry = entryView.getText().toString();
				
				if( prompt4Comment && entry.isEmpty() )
				{
					validated = false;
					MhcUIHelper.showMessageDialog( context, "Please try again", "Enter some text in the comments field" );
				}
				
				TextView dateEntryView = (TextView) dialog.findViewById( R.id.dateView );
				CharSequence dt = dateEntryView.getText();
				if( prompt4Date && dt.toString().isEmpty() )
				{
					validated = false;
					MhcUIHelper.showMessageDialog( context, "Please try again", "Provide a date" );
				}
				
				if( validated )
				{
					dialog.dismiss();
					SubmitCareGapResponseTask submitTask = new SubmitCareGapResponseTask( context );
					// The date text is passed even when no date was asked for; the submit task
					// drops responseDate only when it is empty.
					submitTask.setData( respID, entry, dt.toString() );
					submitTask.execute( (Void) null );
				}
			}
		}
	);

		
		TextView cancelButton = (TextView) dialog.findViewById( R.id.cancelButton );
		MhcThemeManager.makeLink( cancelButton );
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		}
	  );
		
		MhcThemeManager.styleDialog( dialog, responseText );
		// Not cancelable, so only Cancel or a valid OK closes the dialog.
		dialog.setCancelable( false );
		dialog.show();
		// The window takes the size computed in onCreateView.
		dialog.getWindow().setLayout( dialogWidth, dialogHeight );
	}
	
	/**
	 * Posts one response for this care gap and reloads the page on success.
	 */
	class SubmitCareGapResponseTask extends MHCAsyncTask
	{
		private static final String TAG = "SubmitCareGapResponseTask";
		
		String responseID = "";
		String responseComment = "";
		String responseDate = "";
		
		public SubmitCareGapResponseTask( Context ctx ) 
		{
			super( ctx );
		}
		
		/**
		 * Must be called before execute; otherwise only the care gap and an empty response ID are
		 * sent.
		 */
		public void setData( String id, String c, String d )
		{
			responseID = id;
			responseComment = c;
			responseDate = d;
		}

		@Override
		protected Boolean doInBackground( Void... arg0 ) 
		{
			try
			{
				String url = MhcUtils.getUrlForApi( "registerUserCareGapResponse/" );

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add( new NameValuePair( "careGapID", careGapID ) );
				params.add( new NameValuePair( "responseID", responseID ) );
				
				// Comment and date are optional parameters, left out when empty.
				if( ! responseComment.isEmpty() )
					params.add( new NameValuePair( "responseComment", responseComment ) );
				
				if( ! responseDate.isEmpty() )
				{
					// Converts back to yyyy-MM-dd, the inverse of the conversion done after
					// fetching.
					String newDate = MhcUtils.formatDateString(responseDate, "MM/dd/yyyy", "yyyy-MM-dd" );
					params.add( new NameValuePair( "responseDate", newDate ) );
				}
				
				JSONObject json = MhcUtils.getAPIResult(url, params);				
				if( json.getString( "status" ).equals( "success" ) )
				{
					if( json.has( "extraData" ) )
	                {
	                    setUnReportedPoints( json.getJSONObject( "extraData" ) );
	                }
				}
				else
				{
					setError( json );
					return false;
				}
				
			}
			catch( Exception e )
			{
				Log.e( TAG, e.toString() );
				return false;
			}
			
			return true;
		}
		
		@Override
	    protected void onPostExecute( Boolean result ) 
	    {
	    	super.onPostExecute( result );
	    	// On success the page is reopened through this care gap's link, passing mTwoPane, so a
	    	// fresh fetch shows the new response; failure calls showError.
	    	if( !result )
	    		showError();
	    	else
	    	{
	    		//reload this page to reflect the new response data
	    		MhcUIHelper.navigateLink( getActivity(), "CareGaps/caregap-" + careGapID, mTwoPane );
	    	}
	    }
	}
}
