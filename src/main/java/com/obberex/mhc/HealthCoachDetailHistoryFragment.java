/*
 * Shows one health risk's recorded history: a load task fetches the entries, units, read-only flag
 * and note, then fills a chart WebView, an optional note row and an entry list in a view kept
 * hidden until that succeeds. Editable histories let the user add a value through a dialog, or
 * enter edit mode, tick self-reported entries and delete them after confirming. The add and delete
 * tasks both end in reloadHistory, so the list is rebuilt from the server, not patched locally.
 * The load task writes the shared fields in the background, and its post-execute step reads them.
 */
package com.obberex.mhc;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhcsdk.MHCDialog;
import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;
import com.obberex.mhcsdk.utils.Theme;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HealthCoachDetailHistoryFragment extends MhcFragment {
    
    /**
     * Log tag for the fragment and the load task; the two nested write tasks declare their own.
     */
    private static final String TAG = "HlthCoachDetHistoryFrag";
	private View rootView;
	/**
	 * Base chart address from the "param2" argument; the load task appends the chart size and
	 * layout suffix before loading it.
	 */
	private String riskSummaryURL;
	
	/**
	 * Stays empty unless a "detail_id" argument is given; while it is empty, every request sends
	 * userHealthRiskId instead.
	 */
	private String healthRiskId = "";
	private String userHealthRiskId = "";
	/**
	 * Replaced only when a response contains "history", so a reload without that key keeps the
	 * entries from the earlier load.
	 */
	private JSONArray history = new JSONArray();
	/**
	 * units starts as "" and is appended after each known value, so with no units a value shows as
	 * the number plus a trailing space.
	 */
	private String dataType, units = "";
	/**
	 * When the server marks the history read-only, the whole button bar is hidden and no click
	 * handlers are attached.
	 */
	private boolean readOnly = false;
	private String riskName = "";
	private String note ="";
	/**
	 * Holds only the check boxes of self-reported rows, so edit mode reveals selection for those
	 * rows alone; cleared and refilled on each load.
	 */
	private	ArrayList<CheckBox> checkboxArray = new ArrayList<CheckBox>();
	/**
	 * Ids of the currently ticked rows, added on check and removed on uncheck; the remove task
	 * sends the whole list.
	 */
	private ArrayList<String> valuesToDelete = new ArrayList<String>();

    /**
     * add and edit show in normal mode, cancel and delete in edit mode; _editBiometricValue and
     * _cancelEditBiometricValue swap the two pairs.
     */
    TextView add, edit, cancel, delete;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

    	// The title is set as soon as the view is created, before any data arrives.
    	setTitle(getResources().getString(R.string.history));
    	
        // Do not attach this view to the parent container here; the fragment transaction adds it
        rootView = inflater.inflate(R.layout.health_coach_detail_history, container, false);        
    	MhcThemeManager.styleListBlock(rootView.findViewById(R.id.listBlockView));
    	MhcThemeManager.makeSectionBlock(rootView.findViewById(R.id.healthriskhistory_buttonsView));
        // Hidden until the load task builds the list, so the user never sees empty labels or an
        // unsized chart.
        rootView.setVisibility(View.GONE);
        // The instance is retained across configuration changes, so the fields filled by the load
        // task outlive a rotation.
        setRetainInstance(true);      
       return rootView;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so rootView is already inflated when the links are looked up
        // here.
        super.onActivityCreated(savedInstanceState);
    	    	
    	add = (TextView) rootView.findViewById(R.id.healthriskhistory_addView);
    	MhcThemeManager.makeLink(add);
    	
    	edit = (TextView) rootView.findViewById(R.id.healthriskhistory_editView);
    	MhcThemeManager.makeLink(edit);
    	
    	cancel = (TextView) rootView.findViewById(R.id.healthriskhistory_cancelView);
    	MhcThemeManager.makeLink(cancel);
    	
    	delete = (TextView) rootView.findViewById(R.id.healthriskhistory_deleteView);
    	MhcThemeManager.makeLink(delete);
    	
        // getArguments() must not be null here, but each key is optional and keeps its field
        // default when absent.
        if (getArguments().containsKey("detail_id")) {
            healthRiskId = getArguments().getString("detail_id");
        }
        if (getArguments().containsKey("user_item_id")) {
        	userHealthRiskId = getArguments().getString("user_item_id");
        } 
        if (getArguments().containsKey("param1")) {
            riskName = getArguments().getString("param1");
        }
        if (getArguments().containsKey("param2")) {
            riskSummaryURL = getArguments().getString("param2");
        }      
        
        // The load starts only after the arguments are read, because the request uses healthRiskId
        // or userHealthRiskId.
        task = new MyRiskHistoryTask(context);
        task.execute((Void) null);
        
        infoURL = MhcUtils.getUrlForApi("getInfoContent/HealthRiskHistory/");
    }
    
    /**
     * Builds and shows the add-value dialog; only a successful submit dismisses it and starts
     * SubmitBiometricDataTask.
     */
    private void _addBiometricValue() {
    	final Dialog dialog = new Dialog(context);
    	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	dialog.setContentView(R.layout.add_biometric_values_layout);
    	
    	final TextView dateLabelView = (TextView) dialog.findViewById(R.id.addbio_dateTextView);
    	MhcThemeManager.makeBodyEmphasis(dateLabelView);
    	
    	final TextView incorrectDateView = (TextView) dialog.findViewById(R.id.addbio_instrDateIncorrect);  
    	MhcThemeManager.styleFont(incorrectDateView, Theme.ALERT_TEXT);  	
    	
    	final TextView reqFieldView = (TextView) dialog.findViewById(R.id.addbio_instrReqView);
    	MhcThemeManager.styleFont(reqFieldView, Theme.ALERT_TEXT);
    	    	
    	final TextView valueTextView = (TextView) dialog.findViewById(R.id.addbio_valueTextView);
    	MhcThemeManager.makeBodyEmphasis(valueTextView);
    	valueTextView.setText(riskName);
    	
    	final TextView unitsView = (TextView) dialog.findViewById(R.id.addbio_valueUnitsView);
    	MhcThemeManager.makeBody(unitsView);
    	unitsView.setText(units);
    	
    	// This will be used to access the user's data when the popup closes.
    	final EditText valueView = (EditText) dialog.findViewById(R.id.addbio_valueView);
    	MhcThemeManager.styleField(valueView);
    	
    	final TextView dateView = (TextView) dialog.findViewById(R.id.addbio_dateView);
    	MhcThemeManager.styleField(dateView);
    	
    	// The date field starts at today in MM/dd/yyyy, the same pattern the click handler splits
    	// and the submit check parses.
    	SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
    	Calendar c = Calendar.getInstance();
    	dateView.setText(dateFormat.format(c.getTime()));	    		
    	
		dateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// get the current date
				String currentDate = dateView.getText().toString();
				// Splitting on "/" relies on the MM/dd/yyyy text set above; a month field of "03"
				// becomes 2 because the picker counts months from zero.
				String[] currentDateParts = currentDate.split("/");
				int month = Integer.parseInt(currentDateParts[0]) -1;
				int day = Integer.parseInt(currentDateParts[1]);
				int year = Integer.parseInt(currentDateParts[2]);
			
				DatePickerDialog.OnDateSetListener dateCallback = new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int month, int day) {
						Time chosenDate = new Time();
						// The picker returns a zero-based month, and Time.set takes its month the
						// same way, so no adjustment is needed before formatting it back.
						chosenDate.set(day, month, year);
						
						// Converted to milliseconds so DateFormat can render the same MM/dd/yyyy
						// pattern the submit check expects.
						long chosenMillis = chosenDate.toMillis(true);
						CharSequence newDate = DateFormat.format("MM/dd/yyyy", chosenMillis);
						dateView.setText(newDate.toString());
					}
				};
	
				DatePickerDialog dpd = MhcUIHelper.getHoloDatePicker(context, dateCallback, year, month, day);
				dpd.setMessage(context.getResources().getString(R.string.select_date));
				dpd.show();
			}
		});    	
		
    	TextView addButton = (TextView) dialog.findViewById(R.id.addbio_submitButton);
    	MhcThemeManager.makeLink(addButton);
    	addButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				boolean valid = false;
				
		    	String date = dateView.getText().toString();
		    	boolean isDateInFuture = MhcUtils.isDateInFuture(date, "MM/dd/yyyy");
				
		    	// Both checks always run, so an empty value and a future date can show their two
		    	// alert messages together.
		    	valid = true;
		    	String value = valueView.getText().toString();
		    	// Only emptiness is checked here; the text goes to the server as typed.
		    	if (value.isEmpty()) {
		    		reqFieldView.setVisibility(View.VISIBLE);
		    		valid = false;
		    	} else {
		    		reqFieldView.setVisibility(View.GONE);
		    	}    
		    	
		    	if (isDateInFuture) {
		    		incorrectDateView.setVisibility(View.VISIBLE);
		    		valid = false;
		    	} else {
		    		incorrectDateView.setVisibility(View.GONE);
		    	}
		    	
		    	if (valid) {
					// The dialog closes before the task starts; the server result and any error
					// are handled in the task's onPostExecute.
					dialog.dismiss(); 
					
			    	SubmitBiometricDataTask task = new SubmitBiometricDataTask(context);
			    	task.setData(value, date);
			    	task.execute((Void) null); 
				}	
			}	
		});
 
    	TextView cancelButton = (TextView) dialog.findViewById(R.id.addbio_cancelButton);
    	MhcThemeManager.makeLink(cancelButton);
    	cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// close the dialog
				dialog.dismiss(); 		
			}	
		});     	
    	
		MhcThemeManager.styleDialog(dialog, this.context.getResources().getString(R.string.add_value));
		dialog.show();
    }

    /**
     * Enters edit mode: swaps the add/edit links for cancel/delete and shows each self-reported
     * row's check box along with its parent view.
     */
    private void _editBiometricValue() {    	
    	add.setVisibility(View.GONE);
    	edit.setVisibility(View.GONE);
    	cancel.setVisibility(View.VISIBLE);
    	delete.setVisibility(View.VISIBLE);   	

    	// With no self-reported rows, only the buttons change and there is nothing to reveal.
    	if (checkboxArray == null || checkboxArray.size() == 0)
    		return;
    	for (CheckBox ckb:checkboxArray) {
    		View parentView = (View) ckb.getParent();
    		parentView.setVisibility(View.VISIBLE);
    		ckb.setVisibility(View.VISIBLE);
    	}

    }	
 
    /**
     * Leaves edit mode and empties the selection, so a later delete sends nothing from this
     * session.
     */
    private void _cancelEditBiometricValue() {
    	add.setVisibility(View.VISIBLE);
    	edit.setVisibility(View.VISIBLE);
    	cancel.setVisibility(View.GONE);
    	delete.setVisibility(View.GONE);

    	//clear the list of biometric to delete   	
    	valuesToDelete.clear();
    	
    	if (checkboxArray == null || checkboxArray.size() == 0)
    		return;
    	for (CheckBox ckb:checkboxArray) {
    		View parentView = (View) ckb.getParent();
    		// Only the parent view is hidden; the check box itself keeps its own visibility for
    		// the next edit mode.
    		parentView.setVisibility(View.GONE);
    	}
    }   
    
    private void _deleteBiometricValue() {    	
    	_confirmDelete();
    }  
	
    /**
     * Confirmation dialog; the message depends on whether anything is selected, and accepting
     * dismisses it and starts RemoveBiometricDataTask.
     */
    private void _confirmDelete() {
		final MHCDialog dialog = new MHCDialog(context, MHCDialog.DialogType.CONFIRM);
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss(); 
				
				// remove the selected biometric values
		    	RemoveBiometricDataTask task = new RemoveBiometricDataTask(context);
		    	task.execute((Void) null); 
			}	
		};
		
		dialog.setTitle(this.context.getResources().getString(R.string.confirm));
		if (valuesToDelete.size()==0) 
			dialog.setMessage(getString(R.string.no_items_to_delete_alert));
		else 
			dialog.setMessage(getString(R.string.delete_riskhistory_alert));
		dialog.setPositiveButtonLabel(this.context.getResources().getString(R.string.accept));
		dialog.setNegativeButtonLabel(this.context.getResources().getString(R.string.cancel));		
		dialog.setPositiveListener(listener);
	
    	dialog.show();
    }      
    
	/**
	 * Fetches the history in the background and, on success, builds the whole screen in
	 * onPostExecute; reloadHistory reuses it after each add or delete.
	 */
	private class MyRiskHistoryTask extends MHCAsyncTask {
		public MyRiskHistoryTask(Context context) {
			super(context);
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();

				// The health risk id wins when it is set; otherwise the user health risk id is
				// sent, the same choice SubmitBiometricDataTask makes.
				if (!healthRiskId.isEmpty()) {
					nvps.add(new NameValuePair("healthRiskID", healthRiskId));
				} else {
					nvps.add(new NameValuePair("userHealthRiskID", userHealthRiskId));
				}

				JSONObject object = MhcUtils.makePageAPIAndThemeCalls ("getUserHealthRiskHistory", nvps, "33");

				// A non-success status is passed to setError and reported by showError in
				// onPostExecute.
				if (!object.getString("status").equals("success")) {
					HealthCoachDetailHistoryFragment.this.setError(object);
					return false;
				}
				
				object = object.getJSONObject("data");
				
		    	if (object.has("dataType")) {
		    		dataType = object.getString("dataType");
		    	}
		    	
		    	if (object.has("history")) {
		    		history = object.getJSONArray("history");
		    	}
		    	
		    	// The server can send the text "null" for units; that keeps the previous value, ""
		    	// on the first load.
		    	if (object.has("units") && !object.getString("units").equals("null")) {
		    		units = object.getString("units");
		    	}
		    	
		    	if (object.has("readOnly")) {
		    		readOnly = object.getBoolean("readOnly");
		    	}
		    	
		    	if (object.has("note")) {
		    		note = object.getString("note");
		    	}		    	
		    	
		    	return true;
			} catch (Exception e) {
				Log.e(TAG, "Exception", e);
			}

			return false;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			if (!success) {
				HealthCoachDetailHistoryFragment.this.showError();
			} else {
		        // The fragment may be detached or its activity finishing by the time the
		        // background work returns, so nothing is built then.
		        if (getActivity() != null && !getActivity().isFinishing()) {
		        	// The same "33" passed to makePageAPIAndThemeCalls is used here and in the
		        	// chart URL suffix.
		        	HealthCoachDetailHistoryFragment.this.loadTheme("33");
		        	displayEarnedPoints();
		        	
					TextView tv = (TextView) rootView.findViewById(R.id.healthriskhistory_nameView);
					MhcThemeManager.styleSectionTitleHd1(tv);
					tv.setText(riskName);

			    	// Listeners are attached on every successful load, so after a reload each link
			    	// has exactly one handler.
			    	if (!readOnly) {
			    	    add.setVisibility(View.VISIBLE);
			    	    add.setClickable(true);
			    	    add.setOnClickListener(new View.OnClickListener() {
			                @Override
			                public void onClick(View v) {
			            		_addBiometricValue();
			                }
			            });
			    	    
			    	    edit.setVisibility(View.VISIBLE);
			    	    edit.setClickable(true);
			    	    edit.setOnClickListener(new View.OnClickListener() {
			                @Override
			                public void onClick(View v) {
			            		_editBiometricValue();
			                }
			            });
			    	    
			    	    // Cancel and delete start hidden because edit mode begins only when edit
			    	    // is tapped.
			    	    cancel.setVisibility(View.GONE);
			    	    cancel.setClickable(true);
			    	    cancel.setOnClickListener(new View.OnClickListener() {
			                @Override
			                public void onClick(View v) {
			            		_cancelEditBiometricValue();
			                }
			            });			 
			    	    
			    	    delete.setVisibility(View.GONE);
			    	    delete.setClickable(true);
			    	    delete.setOnClickListener(new View.OnClickListener() {
			                @Override
			                public void onClick(View v) {
			            		_deleteBiometricValue();
			                }
			            });
			    	} else {
			    		View buttonView = rootView.findViewById(R.id.healthriskhistory_buttonsView);
			    		buttonView.setVisibility(View.GONE);
			    	    //hide all buttons if action set as readonly
			    	    add.setVisibility(View.GONE);
			    	    edit.setVisibility(View.GONE);
			    	    cancel.setVisibility(View.GONE);			    		 
			    	    delete.setVisibility(View.GONE);
			    	} 

		        	WebView graphView = (WebView) rootView.findViewById(R.id.healthriskhistory_chartView);
		    		// JavaScript is enabled because the chart is a web page drawn in the WebView.
		    		graphView.getSettings().setJavaScriptEnabled(true);  
		    		// append the chart size in density-independent units to the chart URL
		    		String chartURL = riskSummaryURL;
		    		// Sizes are divided by density to get dp; on a phone 1080x1920 px at density 3
		    		// gives 360 and 1920/15 = 128, so "360/128/33/S/" is appended.
		    		Point pt = MhcUIHelper.getDeviceSize(getActivity());
		    		float density = HealthCoachDetailHistoryFragment.this.context.getResources().getDisplayMetrics().density;
		    		
		    		if (MhcUIHelper.isPhone(HealthCoachDetailHistoryFragment.this.context)) {
		    			chartURL += ((int) (pt.x / density)) + "/" + ((int) (pt.y / (density*5.0f))) + "/33/S/";		    			
		    		} else {
		    			// tablet - 80% of the width, 25% of the height
		    			chartURL += ((int) ((0.80 * pt.x) / density)) + "/" + ((int) ((0.25 * pt.y) / density)) + "/33/L/";
		    		}	    		
		    		
		    		graphView.loadUrl(chartURL); 		    		
		        	
					// The note row stays hidden unless the response supplied non-empty text.
					if (note != null && !note.isEmpty()) {
						tv = (TextView) rootView.findViewById(R.id.healthriskhistory_noteView);
						MhcThemeManager.makeBody(tv);
						tv.setText(note);
				    	TableRow noteRow = (TableRow) rootView.findViewById(R.id.healthriskhistory_noteTRView);
				    	noteRow.setVisibility(View.VISIBLE);
					}

					try {		        	
			        	LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.healthriskhistory_layoutView);
			    		LayoutInflater inflater = (LayoutInflater) HealthCoachDetailHistoryFragment.this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			    		// Old rows, check boxes and selections are cleared first, so a reload
			    		// never duplicates entries or keeps ids of deleted rows.
			    		layout.removeAllViews();
			    		checkboxArray.clear();
			    		valuesToDelete.clear();
			    		
			    		if (history != null && history.length() > 0) {
				    		for (int i = 0; i < history.length(); i++) {
				    			JSONObject hist = history.getJSONObject(i);
				    			
				    			View itemView = inflater.inflate(R.layout.health_coach_detail_history_item, null);

				    			// populate the check box for each biometric value
				    			final CheckBox cb = (CheckBox) itemView.findViewById(R.id.ckView);
				    			MhcThemeManager.styleCheckmark(HealthCoachDetailHistoryFragment.this.context, cb, null);
				    			String id = hist.getString("id");
				    			// The entry id is kept in the tag so the click handler can read it
				    			// without a lookup.
				    			cb.setTag(id);
				    			cb.setOnClickListener(new View.OnClickListener() {
				    				@Override
				    				public void onClick(View view) {
				    					CheckBox cb = (CheckBox) view;
				    					String id = view.getTag().toString();
				    					if (cb.isChecked())
				    						valuesToDelete.add(id);
				    					else
				    						valuesToDelete.remove(id);
				    				}
				    			});		
				    			
						    	TextView dateView = (TextView) itemView.findViewById(R.id.dateView);
						    	MhcThemeManager.makeBody(dateView);
				    			// Server dates in yyyy-MM-dd are shown as MM/dd/yyyy, with a
				    			// leading space as separator from the check box.
				    			dateView.setText(" " + MhcUtils.formatDateString(hist.getString("date"),"yyyy-MM-dd", "MM/dd/yyyy"));
						    	TextView valueView = (TextView) itemView.findViewById(R.id.valueView);
						    	MhcThemeManager.makeBodyBold(valueView);					    	
				    			String displayValue = hist.getString("displayValue");
				    			// A value flagged unknown, or sent as the text "null", shows as
				    			// "Unknown" without units; otherwise 120 with units "kg" shows as
				    			// "120 kg".
				    			if (hist.getBoolean("valueUnknown") || displayValue.equals("null"))
				    				displayValue = "Unknown";
				    			else				// Add units if the value is something other than null
				    				displayValue = displayValue + " " + units;
				    			valueView.setText(displayValue);	
						    	TextView typeView = (TextView) itemView.findViewById(R.id.typeView);		
						    	MhcThemeManager.makeBody(typeView);
				    			boolean selfReported =  hist.getBoolean("userEntered");
				    			if (selfReported)
								    typeView.setText(HealthCoachDetailHistoryFragment.this.context.getResources().getString(R.string.self_reported));
				    			else
								    typeView.setText(HealthCoachDetailHistoryFragment.this.context.getResources().getString(R.string.health_screening));	
				    			
				    			// Only self-reported entries join checkboxArray, so only they can
				    			// be selected in edit mode; screening results stay fixed.
				    			if (selfReported)
				    				checkboxArray.add(cb);
				    			
				    			layout.addView(itemView);
				    			// A divider follows every row, including the last.
				    			MhcThemeManager.addListDivider(HealthCoachDetailHistoryFragment.this.context, layout);
				    		}				
							MhcThemeManager.styleListBlock(layout);
			    		}
						
			        	// Reached only if every entry parsed; a JSONException leaves the view
			        	// hidden and is only logged.
			        	rootView.setVisibility(View.VISIBLE);
					} catch (JSONException e) {
						Log.e(TAG, "Exception: ", e);
					}
		        }		    	
			}
			
		}
	}	
	
	
	/**
	 * A fresh task object is needed each time, since an AsyncTask instance can execute only once.
	 */
	private void reloadHistory() {
        task = new MyRiskHistoryTask(context);
        task.execute((Void) null);
	}
	
	// remove the list of selected biometric simultaneously 
	class RemoveBiometricDataTask extends MHCAsyncTask {
		private static final String TAG = "RemoveBiometricDataTask";
		public RemoveBiometricDataTask(Context context) {
			super(context);
		}	

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// The selected ids go as one parameter holding a JSON array, for example
				// ["12","15"], so several entries are removed in one request.
				JSONArray jArray = new JSONArray(valuesToDelete);

				String url = MhcUtils.getUrlForApi("removeUserHealthRiskHistoryEntry/");
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new NameValuePair("userHealthRiskHistoryID", jArray.toString()));
				JSONObject jResponse  = MhcUtils.getAPIResult(url, nvps);
				if (!jResponse.getString("status").equals("success")) {
					HealthCoachDetailHistoryFragment.this.setError(jResponse);
					return false;
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success); 
			if (!success) {
				HealthCoachDetailHistoryFragment.this.showError();
			} else {
				// The removed ids are gone from the server, so they leave the selection too.
				valuesToDelete.clear();
				// reload the risk history data
				reloadHistory();
			}
		}		
	}
	
	/**
	 * setData must be called before execute; otherwise value and date are sent as empty strings.
	 */
	class SubmitBiometricDataTask extends MHCAsyncTask {
		private static final String TAG = "SubmitBiometricDataTask";
		String value = "";
		String dateAdded = "";
		
		public SubmitBiometricDataTask(Context context) {
			super(context);
		}
		
		public void setData (String val, String date) {
			value = val;
			dateAdded = date;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Sends the value and MM/dd/yyyy date together with whichever risk id the load
				// task also used.
				String url = MhcUtils.getUrlForApi("addUserHealthRiskHistoryEntry/");
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				if (!healthRiskId.isEmpty())
					nvps.add(new NameValuePair("healthRiskID", healthRiskId));
				else
					nvps.add(new NameValuePair("userHealthRiskID", userHealthRiskId));
					
				nvps.add(new NameValuePair("value", value));
				nvps.add(new NameValuePair("date", dateAdded));
				JSONObject jResponse  = MhcUtils.getAPIResult(url, nvps);
				if (!jResponse.getString("status").equals("success")) {
					HealthCoachDetailHistoryFragment.this.setError(jResponse);
					return false;
				}
			} catch (Exception e) {
				// Failures are logged and reported through showError; the dialog is already
				// closed, so the entry has to be typed again.
				Log.e(TAG, e.toString());
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success); 
			if (!success) {
				HealthCoachDetailHistoryFragment.this.showError();
			} else {
				// reload the risk history data
				reloadHistory();
			}
		}		
	}
}
