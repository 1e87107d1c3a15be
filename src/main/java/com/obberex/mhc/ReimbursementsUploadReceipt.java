/*
 * Shows a dialog for uploading, editing or viewing one reimbursement receipt within a period.
 * onCreate parses the period, program list, receipt and period list from the fragment arguments as
 * JSON. onCreateView then builds either the editable form through initUploadForm or the read-only
 * view through loadViewReceiptData, depending on the action argument. In the form, an image comes
 * from the gallery, the CameraPhotoHandler dialog or the reuse dialog, and each returns through
 * onActivityResult, which records the file name and either clears imageID for a fresh file or sets
 * it to an existing image. done checks the program, amount, dates and attachment against the
 * period, then UploadReceiptTask posts the form in the background and shows a confirmation or the
 * server error.
 */
package com.obberex.mhc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhcsdk.MHCDialog;
import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;
import com.obberex.mhcsdk.utils.Theme;
import com.obberex.mhcsdk.widgets.Icon;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReimbursementsUploadReceipt extends DialogFragment {

	/**
	 * Supplied through setFragmentActivity and used for resources, help pop-ups, the result dialog
	 * and navigation; onCreateView reads it, so it has to be set before the dialog is shown.
	 */
	FragmentActivity fragmentActivity;
	View rootView;
	/**
	 * Request codes that onActivityResult uses to tell the gallery picker, the reuse dialog and
	 * the camera dialog apart.
	 */
	private static final int SELECT_IMAGE = 1;
	private static final int REUSE_IMAGE = 2;
	private static final int CAPTURE_IMAGE = 3;
	/**
	 * Values for the "action" argument; onCreateView treats UPLOAD_RECEIPT and EDIT_RECEIPT as the
	 * editable form and any other value as the read-only view.
	 */
	public static final int UPLOAD_RECEIPT = 1;
	public static final int EDIT_RECEIPT = 2;
	public static final int VIEW_RECEIPT = 3;

	/**
	 * Request codes passed to requestPermissions; onRequestPermissionsResult uses them to decide
	 * whether to continue with captureImage or uploadImage.
	 */
	private static final int CAMERA_PERMISSION_REQUEST_CODE = 111;
	private static final int IMAGE_UPLOAD_PERMISSION_REQUEST_CODE = 112;

	private final String CAMERA_PERMISSION = "android.permission.CAMERA";
	private final String READ_STORAGE_PERMISSION = "android.permission.READ_EXTERNAL_STORAGE";
	private final String WRITE_STORAGE_PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE";
	
	boolean cameraPermDoNotAsk = false;
	boolean storagePermDoNotAsk = false;
	
	/**
	 * Local path of a newly picked or captured image; UploadReceiptTask sends this file when
	 * imageID is empty.
	 */
	private String selectedImagePath;

	private static final String TAG = "ReimbursementsUploadReceipt";

	/**
	 * When non-empty, the upload refers to an image already on the server instead of sending a
	 * file. It starts as the receipt id when editing, is set by a reuse result and is cleared when
	 * a new image is picked or captured.
	 */
	String imageID = "";

	EditText amountView, attachmentView, userNotesView;
	TextView fromDateView, toDateView;
	Spinner programsSpinner;
	float spinnerTextSize;

	JSONObject reimbursementPeriod,  reimbursementReceipt;
	JSONArray programs, periods;
	String periodStartDate, periodEndDate, periodId, availableAmount;
	/**
	 * Program name to program id, filled by initUploadForm so UploadReceiptTask can turn the
	 * spinner's selected name back into an id; with duplicate names the last id wins.
	 */
	HashMap<String, String> reimbursablePrograms = new HashMap<String, String>();

	int action = UPLOAD_RECEIPT;
	/**
	 * Sent as the "id" parameter; stays "0" for a new receipt and becomes the receipt's own id
	 * when a receipt argument is given.
	 */
	String receiptId = "0";
	String errorMessage = "", errorCode = "";
	/**
	 * Upper limit for the amount: the period's available amount plus this receipt's own amount
	 * when editing a receipt that is not rejected, so an edit can keep its current value.
	 */
	float availableAmt;
	String title = "";

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		try {

			// Arguments are read in a fixed order inside one try block, so a JSONException on one
			// argument leaves that argument and every later one at its default value.
			Bundle args = getArguments();

			if (args.containsKey("action")) {
				action = getArguments().getInt("action");
			}

			if (args.containsKey("reimbursementPeriod")) {
				String periodJSON = getArguments().getString(
						"reimbursementPeriod");
				reimbursementPeriod = new JSONObject(periodJSON);

				periodId = reimbursementPeriod.getString("id");

				// Period dates are kept as MM/dd/yyyy, the same format the date fields show, so
				// done can compare them directly with the field text.
				periodStartDate = MhcUtils.formatDateString(
						reimbursementPeriod.getString("periodStartDate"),
						"yyyy-MM-dd", "MM/dd/yyyy");
				periodEndDate = MhcUtils.formatDateString(
						reimbursementPeriod.getString("periodEndDate"),
						"yyyy-MM-dd", "MM/dd/yyyy");

			}

			if (args.containsKey("reimbursablePrograms")) {
				String programsStr = getArguments().getString(
						"reimbursablePrograms");
				programs = new JSONArray(programsStr);

			}

			if (args.containsKey("reimbursementReceipt")) {
				String reimbursementReceiptStr = getArguments().getString(
						"reimbursementReceipt");
				reimbursementReceipt = new JSONObject(reimbursementReceiptStr);
				receiptId = reimbursementReceipt.getString("id");
				// Editing starts with the existing image, so saving without choosing a new one
				// sends only this id and no file.
				imageID = receiptId;
			}

			if (args.containsKey("allPeriods")) {
				String periodsStr = getArguments().getString("allPeriods");
				periods = new JSONArray(periodsStr);
			}

			spinnerTextSize = getActivity().getResources().getDimension(
					R.dimen.textLg3);

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	@SuppressLint("NewApi")
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only one request code arrives per call, so only the camera flags or only the storage
		// flags can be set. The denied flags mark permissions blocked from further prompts, and
		// the req flags mark plain denials.
		boolean reqCamera = false, reqStorage = false;
		boolean deniedCamera = false, deniedStorage = false;
		for (int i = 0; i < permissions.length; i++) {
			String permission = permissions[i];
			int grantResult = grantResults[i];

			// Denied with "don't ask again": the user has to enable it in settings
			if (!shouldShowRequestPermissionRationale(permission) && grantResult != PackageManager.PERMISSION_GRANTED) {

				if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
					deniedCamera = true;
				} else if (requestCode == IMAGE_UPLOAD_PERMISSION_REQUEST_CODE) {
					deniedStorage = true;
				}

			} else if (grantResult != PackageManager.PERMISSION_GRANTED) {

				if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
					reqCamera = true;
				} else if (requestCode == IMAGE_UPLOAD_PERMISSION_REQUEST_CODE) {
					reqStorage = true;
				}

			}
		}
		
		
		// Messages are chosen in priority order: blocked camera, blocked storage, denied camera,
		// denied storage. Only when every permission in the result was granted does the code go on
		// to captureImage or uploadImage, matching the request code.
		if (deniedCamera) {
			MhcUIHelper.showMessageDialog(getActivity(), getResources()
					.getString(R.string.insufficient_perm),
					getResources().getString(R.string.camera_perm_dna));
		} else if (deniedStorage) {
			MhcUIHelper.showMessageDialog(getActivity(), getResources()
					.getString(R.string.insufficient_perm),
					getResources().getString(R.string.storage_perm_dna));
		} else if (reqCamera) {
			MhcUIHelper.showMessageDialog(getActivity(), getResources()
					.getString(R.string.insufficient_perm),
					getResources().getString(R.string.camera_perm));
		} else if (reqStorage) {
			MhcUIHelper.showMessageDialog(getActivity(), getResources()
					.getString(R.string.insufficient_perm),
					getResources().getString(R.string.storage_perm));
		} else if (!reqCamera && requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
			captureImage();
		} else if (!reqStorage && requestCode == IMAGE_UPLOAD_PERMISSION_REQUEST_CODE) {
			uploadImage();

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The title bar comes from the layout and is styled by MhcThemeManager, so the platform
		// dialog title is switched off before any content is added.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		try {

			// Upload and edit share one layout and one form; they differ only in the title and in
			// whether initUploadForm pre-fills it from reimbursementReceipt.
			if (action == UPLOAD_RECEIPT) {
				rootView = inflater.inflate(
						R.layout.reimbursements_upload_receipt, container);

				title = fragmentActivity.getResources().getString(
						R.string.upload_lbl);

				// Opening the form for upload.  Need the dates and programs
				if (reimbursementPeriod != null) {
					initUploadForm(reimbursementPeriod);
				}

			} else if (action == EDIT_RECEIPT) {
				
				rootView = inflater.inflate(
						R.layout.reimbursements_upload_receipt, container);
				
				title = fragmentActivity.getResources().getString(R.string.edit_receipt);

				// Opening the form for editing.  Need the receipt object and dates and programs
				if (reimbursementPeriod != null) {
					initUploadForm(reimbursementPeriod);
				}
				
			} else {
				rootView = inflater.inflate(
						R.layout.reimbursements_view_receipt, container);
				
				title = fragmentActivity.getResources().getString(
						R.string.view_receipt);

				// The view layout is filled straight from reimbursementReceipt and the period
				// dates, so this branch needs the "reimbursementReceipt" argument.
				loadViewReceiptData();
			}
			
			MhcThemeManager.styleDialogTitleBar(rootView.findViewById(R.id.titleBarView), title);
			
			// Each help icon is looked up by id and wired only when the inflated layout contains
			// it.
			Icon helpIcon = (Icon) rootView.findViewById(R.id.receiptAmountHelp);
			MhcThemeManager.setIcon(helpIcon, Theme.HELP_ICON);
			
			if (helpIcon != null) {
				
				helpIcon.setOnClickListener(new View.OnClickListener() {
        			public void onClick(View v) {
        				View view = rootView.findViewById(R.id.amount_inputView);
        				String helpText = getActivity().getResources().getString(R.string.reimbursement_amount_help);
        		    	
        				// The help text is anchored to the amount field rather than to the icon.
        				MhcUIHelper.displayContextHelp(fragmentActivity, rootView, view, helpText);
        			}
        		});
			}
			
			helpIcon = (Icon) rootView.findViewById(R.id.receiptDatesHelp);
			MhcThemeManager.setIcon(helpIcon, Theme.HELP_ICON);
			
			if (helpIcon != null) {
				
				helpIcon.setOnClickListener(new View.OnClickListener() {
        			public void onClick(View v) {
        				// The dates help is anchored to the end date field.
        				View view = rootView.findViewById(R.id.toDate_view);
        				String helpText = getActivity().getResources().getString(R.string.reimbursement_dates_help);
        				MhcUIHelper.displayContextHelp(fragmentActivity, rootView, view, helpText);
        			}
        		});
			}

		} catch (Exception e) {
			// Any failure while building the view is logged, and the possibly partial rootView is
			// still returned.
			e.printStackTrace();
		}

		return rootView;
	}

	public void setFragmentActivity(FragmentActivity fragmentActivity) {
		this.fragmentActivity = fragmentActivity;
	}

	/*
	 * View receipt functions
	 */
	public void loadViewReceiptData() throws JSONException {
		// Fills the read-only layout from reimbursementReceipt: period range, program, amount,
		// receipt dates, notes and an optional link to the uploaded image; stored dates are
		// converted from yyyy-MM-dd to MM/dd/yyyy for display.
		MhcThemeManager.styleListBlock(rootView);
		MhcThemeManager.styleDialogTitleBar(rootView.findViewById(R.id.titleBarView), title);

		String periodDateText = "Period: " + periodStartDate + " to "
				+ periodEndDate;
		TextView periodView = (TextView) rootView.findViewById(R.id.period_view);
		MhcThemeManager.makeBody(periodView);
		periodView.setText(periodDateText);

		TextView programView = (TextView) rootView.findViewById(R.id.program_name);
		MhcThemeManager.makeHeading2(programView);
		programView.setText(reimbursementReceipt.getString("programName"));

		TextView amountView = (TextView) rootView.findViewById(R.id.amount_View);
		MhcThemeManager.makeHeading2(amountView);
		amountView.setText(MhcUtils.formatAmountAsString(reimbursementReceipt
				.getString("amount")));

		TextView fromDateView = (TextView) rootView.findViewById(R.id.fromDate_view);
		MhcThemeManager.makeBody(fromDateView);
		TextView toLblView = (TextView) rootView.findViewById(R.id.toLbl_view);
		MhcThemeManager.makeBody(toLblView);
		fromDateView.setText(MhcUtils.formatDateString(
				reimbursementReceipt.getString("startDate"), "yyyy-MM-dd",
				"MM/dd/yyyy"));

		TextView toDateView = (TextView) rootView.findViewById(R.id.toDate_view);
		MhcThemeManager.makeBody(toDateView);
		toDateView.setText(MhcUtils.formatDateString(
				reimbursementReceipt.getString("endDate"), "yyyy-MM-dd",
				"MM/dd/yyyy"));

		TextView userNotesView = (TextView) rootView.findViewById(R.id.userNotes_view);
		MhcThemeManager.styleField(userNotesView);
		userNotesView.setText(reimbursementReceipt.getString("userNote"));

		String adminNotes = reimbursementReceipt.getString("adminNote");

		// A JSON null read with getString comes back as the text "null", so that text is treated
		// like an empty note and the admin notes view keeps its layout visibility.
		if (adminNotes != null && !adminNotes.isEmpty()
				&& !adminNotes.equals("null")) {

			TextView adminNotesView = (TextView) rootView.findViewById(R.id.adminNotes_view);
			MhcThemeManager.styleField(adminNotesView);
			
			adminNotesView.setText(adminNotes);
			adminNotesView.setVisibility(View.VISIBLE);
		}

		String fileName = reimbursementReceipt.getString("fileName");
		String imageUrl = reimbursementReceipt.getString("imageURL");

		TextView fileNameView = (TextView) rootView.findViewById(R.id.filename_view);
		// The image URL rides in the view tag, so the click handler can hand it to
		// displayUploadedReceipt without another field.
		if (!fileName.isEmpty()) {

			MhcThemeManager.makeLink(fileNameView);
			fileNameView.setText(fileName);
			fileNameView.setTag(imageUrl);

			fileNameView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					MhcUIHelper.displayUploadedReceipt(fragmentActivity,
							rootView, v.getTag().toString());
				}
			});
			fileNameView.setVisibility(View.VISIBLE);
		}

        TextView doneView = (TextView) rootView.findViewById(R.id.doneLink);
        MhcThemeManager.makeLink(doneView);
        // In view mode Done only dismisses the dialog; nothing is sent.
        doneView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeForm();
			}
		});
	}

	/*
	 * Upload Receipt / Edit Receipt functions
	 */
	public void initUploadForm(JSONObject reimbursementPeriod)
			throws JSONException {

		// Builds the editable form: it styles the dialog, shows the period range, pre-fills every
		// field from reimbursementReceipt when one was given, and wires the date pickers, image
		// links, Cancel and Done. The empty defaults let the same pre-fill code run for a new
		// receipt.
		MhcThemeManager.styleDialog(getDialog(), title);
		View receiptListView = rootView.findViewById(R.id.receiptList);
		MhcThemeManager.styleListBlock(receiptListView);
		rootView.findViewById(R.id.titleBarView);

		String periodDateText = periodStartDate + " to " + periodEndDate;
		TextView periodView = (TextView) rootView.findViewById(R.id.period_view);
		MhcThemeManager.makeSectionBlock(periodView);
		MhcThemeManager.makeBodyBold(periodView);
		periodView.setText(periodDateText);

		// Set the saved data

		String amount = "", programName = "", startDate = "", endDate = "";
		String userNotes = "", adminNotes = "", fileName = "", imageUrl = "";

		if (reimbursementReceipt != null) {
			amount = reimbursementReceipt.getString("amount");
			programName = reimbursementReceipt.getString("programName");
			startDate = reimbursementReceipt.getString("startDate");
			endDate = reimbursementReceipt.getString("endDate");
			userNotes = reimbursementReceipt.getString("userNote");
			adminNotes = reimbursementReceipt.getString("adminNote");
			fileName = reimbursementReceipt.getString("fileName");

			imageUrl = reimbursementReceipt.getString("imageURL");
		}

		// Example: an available amount of 100 with an accepted receipt of 25.5 gives a limit of
		// 125.5; if that receipt was rejected its amount is not added and the limit stays 100.
		availableAmount = reimbursementPeriod.getString("availableAmount");
		availableAmt = Float.parseFloat(availableAmount);

		// The receipt's own amount is added back unless it was rejected
		float amt = 0;
		// amount is non-empty only when reimbursementReceipt was read above, so the status lookup
		// never runs for a new receipt.
		if (!amount.isEmpty()
				&& !reimbursementReceipt.getString("status")
						.equals("rejected")) {
			amt = Float.parseFloat(amount);
		}

		availableAmt += amt;

		availableAmount = ""
				+ MhcUtils.round(availableAmt, 2);

		amountView = (EditText) rootView.findViewById(R.id.amount_inputView);
		MhcThemeManager.styleField(amountView);
		// The hint shows the rounded limit, and done reuses the same string in its over-limit
		// error.
		amountView.setHint("Amount (Max $" + availableAmount + ")"); 
		if (!amount.isEmpty()) {
			amountView.setText(amount);
		}

		View view = rootView.findViewById(R.id.spinnerView);
		MhcThemeManager.styleSpinner(view);
		programsSpinner = (Spinner) rootView.findViewById(R.id.spinner);
		
		programsSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parentView, View itemView,
							int position, long id) {
						
						// Any exception while styling the chosen row is ignored, so selecting an
						// item never interrupts the form.
						try {
							
							TextView selectedItemView = (TextView) itemView;

							MhcThemeManager.styleSpinnerSelectedItem(selectedItemView);
							selectedItemView.setPadding(3, 3, 3, 3);
		
							// Picking any real program hides the warning that done shows while the
							// placeholder is still selected.
							if (!selectedItemView.getText().toString()
									.equals("Select Program")) {
								rootView.findViewById(
										R.id.selectProgram_view).setVisibility(
										View.GONE);
							}
						
						} catch (Exception e) {
							
						}

					}

					@Override
					public void onNothingSelected(AdapterView<?> parentView) {
					}
				});

		// Add the available reimbursable programs to the spinner. Need to also
		// store the name-id pairs for later use
		ArrayList<String> programNames = new ArrayList<String>();
		// The placeholder takes position 0, so program i of the JSON array sits at spinner
		// position i + 1; for example, editing a receipt whose program is the second entry selects
		// position 2. done treats this text as no choice.
		programNames.add("Select Program");

		int selectedProgramIndex = 0;

		for (int i = 0; i < programs.length(); ++i) {

			JSONObject reimbursableProgram = programs.getJSONObject(i);
			String name = reimbursableProgram.getString("name");
			programNames.add(name);

			if (name.equals(programName)) {
				selectedProgramIndex = i + 1;
			}

			reimbursablePrograms.put(name,
					reimbursableProgram.getString("id"));
		}

		final ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_spinner_item,
				programNames) {
			@Override
			public View getDropDownView(int position, View convertView,
					ViewGroup parent) {
				// Passing null instead of convertView makes each drop-down row a fresh view, so
				// the styling below is never applied on top of a recycled row.
				View v = super.getDropDownView(position, null, parent);
				MhcThemeManager.styleField((TextView) v, 0);
				parent.setVerticalScrollBarEnabled(false);
				return v;
			}
		};

		spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
		programsSpinner.setAdapter(spinnerArrayAdapter);

		// If editing a receipt, set the program in the spinner
		if (selectedProgramIndex > 0) {
			// Position 0 is the spinner's default, so only a matched program needs an explicit
			// selection.
			programsSpinner.setSelection(selectedProgramIndex);
		}
		
		MhcThemeManager.makeBodyBold((TextView) rootView.findViewById(R.id.fromLbl));
		MhcThemeManager.makeBodyBold((TextView) rootView.findViewById(R.id.toLbl));

		fromDateView = (TextView) rootView.findViewById(R.id.fromDate_view);
		MhcThemeManager.styleField(fromDateView);
		
		fromDateView.setText(MhcUtils.formatDateString(startDate, "yyyy-MM-dd",
				"MM/dd/yyyy"));

		// setDate records the pre-filled text and opens a date picker on tap; the same handler
		// serves both date fields.
		setDate(getActivity(), fromDateView);
		
		toDateView = (TextView) rootView.findViewById(R.id.toDate_view);
		MhcThemeManager.styleField(toDateView);
		
		toDateView.setText(MhcUtils.formatDateString(endDate, "yyyy-MM-dd",
				"MM/dd/yyyy"));

		setDate(getActivity(), toDateView);

		attachmentView = (EditText) rootView.findViewById(R.id.filename_view);
		MhcThemeManager.styleField(attachmentView);
		
		// For a new receipt the attachment field keeps its layout state until onActivityResult
		// fills it.
		if (!fileName.isEmpty()) {

			attachmentView.setText(fileName);
			attachmentView.setTag(imageUrl);
			attachmentView.setVisibility(View.VISIBLE);
		}

		userNotesView = (EditText) rootView.findViewById(R.id.userNotes_view);
		MhcThemeManager.styleField(userNotesView);

		if (!userNotes.isEmpty()) {
			userNotesView.setText(userNotes);
		}

		if (!adminNotes.isEmpty() && !adminNotes.equals("null")) {

			TextView adminNotesView = (TextView) rootView
					.findViewById(R.id.adminNotes_view);
			
			MhcThemeManager.styleField(adminNotesView);
			
			adminNotesView.setText(adminNotes);
			adminNotesView.setVisibility(View.VISIBLE);
		}
		
		TextView linkView = (TextView) rootView.findViewById(R.id.chooseImageLink);
		MhcThemeManager.makeLink(linkView);
		linkView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		       
				// On API 23 and later the picker opens only after onRequestPermissionsResult sees
				// both storage permissions granted; older versions grant them at install, so the
				// picker opens at once.
				if (Build.VERSION.SDK_INT >= 23) {
					requestPermissions(
			        		new String[]{READ_STORAGE_PERMISSION, WRITE_STORAGE_PERMISSION},
			        		IMAGE_UPLOAD_PERMISSION_REQUEST_CODE);
				 } else { 
					 uploadImage();
				 }
				
				
			}
		});

		linkView = (TextView) rootView.findViewById(R.id.reuseImageLink);
		MhcThemeManager.makeLink(linkView);
		linkView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					reuseImage();

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		// The capture link is shown only on devices that report a camera.
		if (getActivity().getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA)) {
			
			linkView = (TextView) rootView.findViewById(R.id.captureImage);
			MhcThemeManager.makeLink(linkView);
			linkView.setVisibility(View.VISIBLE);
			linkView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					if (Build.VERSION.SDK_INT >= 23) {
						// Capture asks for storage and camera together under one request code, so
						// all three must be granted before captureImage runs.
						requestPermissions(
				        		new String[]{READ_STORAGE_PERMISSION, WRITE_STORAGE_PERMISSION,CAMERA_PERMISSION},
				        		CAMERA_PERMISSION_REQUEST_CODE);
					 } else {
						 captureImage();
					 }
					
				}
			});
		}

        linkView = (TextView) rootView.findViewById(R.id.cancelLink);
        MhcThemeManager.makeLink(linkView);
        linkView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeForm();
			}
		});


        linkView = (TextView) rootView.findViewById(R.id.doneLink);
        MhcThemeManager.makeLink(linkView);
        linkView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				done();
			}
		});
	}

	@SuppressLint("NewApi")
	private void captureImage() {
		// The camera dialog gets this fragment as its target with CAPTURE_IMAGE, and
		// onActivityResult reads the file path from its "selectedFilename" extra under that code.
		CameraPhotoHandler dialog = new CameraPhotoHandler();
		dialog.setTargetFragment(this, CAPTURE_IMAGE);
		dialog.show(getActivity().getFragmentManager(), "dialog_frag");

	}

	private void uploadImage() {
		
		// Below API 19 a generic content chooser limited to local images is used; from 19 on, the
		// gallery picker over external image storage is used. Both return through onActivityResult
		// with SELECT_IMAGE.
		if (Build.VERSION.SDK_INT < 19) {
					
		    Intent intent = new Intent();
		    intent.setType("image/*");
		    intent.setAction(Intent.ACTION_GET_CONTENT);
		    intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		    startActivityForResult(intent, SELECT_IMAGE);
	    
		} else {
			
			Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

			startActivityForResult(intent, SELECT_IMAGE);
			
		}
	}

	/*
	 * Launch reuse dialog
	 */
	private void reuseImage() throws JSONException {

		// The reuse dialog gets the current period and the full period list, so the "allPeriods"
		// argument must have been supplied; its answer returns to onActivityResult as REUSE_IMAGE
		// with a file name and a receipt id.
		ReimbursementsReuseReceipt dialog = new ReimbursementsReuseReceipt();

		Bundle args = new Bundle();

		args.putString("reimbursementPeriod", reimbursementPeriod.toString());
		args.putString("periods", periods.toString());

		dialog.setArguments(args);
		dialog.setTargetFragment(this, REUSE_IMAGE);
		dialog.setFragmentActivity(fragmentActivity);
		dialog.show(getActivity().getFragmentManager(), "dialog_frag");

	}

	/*
	 * Activity result handler
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		String selectedFileName;
		// A cancelled pick leaves the attachment, path and imageID unchanged.
		if (resultCode == Activity.RESULT_OK) {

			// CHOOSE IMAGE
			if (requestCode == SELECT_IMAGE) {
				// getPath may return null; a fixed display name is then shown while
				// selectedImagePath stays null, and UploadReceiptTask reports img_upload_failed
				// unless an image is reused later.
				selectedImagePath = getPath(data.getData());
				
				if(selectedImagePath != null) {
					
					// The display name is the last path segment; for example
					// "/sdcard/DCIM/receipt1.jpg" splits into "", "sdcard", "DCIM" and
					// "receipt1.jpg", and "receipt1.jpg" is shown.
					String[] value = selectedImagePath.split("/");
					selectedFileName = (value.length > 0) ? value[value.length - 1] : "";
			    	
			    } else {
			    	selectedFileName = "receipt_image.jpg";
			    }
				
				
				attachmentView.setText(selectedFileName);
				// Clearing imageID makes the upload send the new file instead of the previously
				// referenced image.
				imageID = "";

			}
			
			//REUSE IMAGE
			if (requestCode == REUSE_IMAGE) {

				String receiptImagePath = data.getExtras().get("selectedFilename").toString();
				
				selectedFileName = receiptImagePath;
				 attachmentView.setText(selectedFileName);
				 // A reused image keeps its server id, so the upload sends this id and no file;
				 // selectedImagePath is left as it was.
				 imageID = data.getExtras().getString("selectedReceiptID");
			}

			//TAKE IMAGE
			if (requestCode == CAPTURE_IMAGE) {
				selectedImagePath = data.getExtras().get("selectedFilename")
						.toString();
				
				String[] value = selectedImagePath.split("/");
				selectedFileName = (value.length > 0) ? value[value.length - 1] : "";
    			
				attachmentView.setText(selectedFileName);
				imageID = "";

			}

			// These run for every OK result and hide the missing-image warning that done may have
			// shown.
			attachmentView.setVisibility(View.VISIBLE);

			rootView.findViewById(R.id.imageRequired_view)
					.setVisibility(View.GONE);

		}
	}

	@SuppressWarnings("unused")
	private Bitmap decodeUri(Uri selectedImage) throws FileNotFoundException {

		// Decodes a downsampled bitmap in two passes: first only the dimensions, then the pixels
		// with a power-of-two sample size.
		Bitmap image;

		// Decode image size
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(getActivity().getContentResolver()
				.openInputStream(selectedImage), null, o);

		// The new size we want to scale to
		final int REQUIRED_SIZE = 140;

		// Find the correct scale value. It should be the power of 2.
		int width_tmp = o.outWidth, height_tmp = o.outHeight;
		// The scale doubles while both halved sides stay at least REQUIRED_SIZE. Example: 1000x800
		// halves to 500x400 and then 250x200 (scale 4); the next halving would give 125, below
		// 140, so the image is decoded at about 250x200.
		int scale = 1;
		while (true) {
			if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) {
				break;
			}
			width_tmp /= 2;
			height_tmp /= 2;
			scale *= 2;
		}

		// Decode with inSampleSize
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		image = BitmapFactory.decodeStream(getActivity().getContentResolver()
				.openInputStream(selectedImage), null, o2);

		return image;
	}

	@SuppressWarnings("deprecation")
	public String getPath(Uri uri) {

		if (uri == null) {
			Log.e(TAG, "URI IS NULL!!!!");
			return null;
		}

		// Asks the content resolver for the MediaStore DATA column, which holds a file path for
		// media items.
		String[] projection = { MediaStore.Images.Media.DATA };
		String filepath = null;
					
		Cursor cursor = getActivity().getContentResolver().query(uri,
				projection, null, null, null);
	
		// If the provider returns no cursor, the URI's own path is used; an empty cursor yields
		// null.
		if (cursor != null) {
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			if (cursor.moveToFirst()) {
				filepath = cursor.getString(column_index);
			}
		
		} else {
		
			filepath = uri.getPath();
		}

		return filepath;
		
	}

	/*
	 * Set the Date using DatePicker clicked on a field
	 */
	@SuppressLint("SimpleDateFormat")
	private void setDate(final Activity context, final TextView dateView) {

		// The tag keeps the text the field started with; the click handler reads the current text
		// instead.
		dateView.setTag(dateView.getText().toString());
		dateView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				String date = ((TextView) v).getText().toString();

				// An empty field opens the picker on today's date, formatted the same way as the
				// field text.
				if (date.isEmpty()) {
					Calendar cal = Calendar.getInstance();
					SimpleDateFormat df = new SimpleDateFormat(
							"MM/dd/yyyy");
					date = df.format(cal.getTime());

				}

				// The text must be MM/dd/yyyy. The month is made zero-based for the picker, so a
				// month field of 03 becomes 2.
				String[] parts = date.split("/");

				int month = Integer.parseInt(parts[0]) - 1;
				int day = Integer.parseInt(parts[1]);
				int year = Integer.parseInt(parts[2]);

				DatePickerDialog.OnDateSetListener pDateSetListener = new DatePickerDialog.OnDateSetListener() {

					// Called when a date has been chosen in the dialog
					public void onDateSet(DatePicker view, int rYear,
							int monthOfYear, int dayOfMonth) {

						// Time.set takes a zero-based month like the picker, so monthOfYear is
						// used as is and formatted back to MM/dd/yyyy.
						Time chosenDate = new Time();
						chosenDate.set(dayOfMonth, monthOfYear, rYear);
						CharSequence strDate = DateFormat.format(
								"MM/dd/yyyy", chosenDate.toMillis(true));

						dateView.setText(strDate.toString());

						// Picking a date clears this field's error and hides the shared date error
						// line; done checks again on the next tap.
						dateView.setError(null);

						// The dates are OK, can hide the error view
						rootView.findViewById(R.id.incorrectDates_view)
								.setVisibility(View.GONE);
					}
				};
				DatePickerDialog	holoDialog = MhcUIHelper.getHoloDatePicker(context, pDateSetListener,
	                    year, month, day);
		        		
                holoDialog.setMessage(fragmentActivity.getResources().getString(
                        R.string.select_date));
				holoDialog.show();
			}
		});
		

	}

	/*
	 * Close the form
	 */
	private void closeForm() {
		dismiss();
	}

	private void done() {

		// Every check runs even after one fails, so all problems are shown at once; cancel records
		// any failure, and focusView only ever points at the amount field.
		boolean cancel = false;
		View focusView = null;

		String amount = amountView.getText().toString();
		String filename = attachmentView.getText().toString();


		// getSelectedItem returns the shown name; the placeholder text means no program was
		// picked.
		String programName = (String) programsSpinner.getSelectedItem();
		if (programName.equals("Select Program")) {
			rootView.findViewById(R.id.selectProgram_view).setVisibility(
					View.VISIBLE);
			cancel = true;

		}

		if (amount.isEmpty()) {
			amountView.setError(fragmentActivity.getResources().getString(
					R.string.amt_required));
			focusView = amountView;
			cancel = true;
		} else {

			// Example with availableAmt 125.5: "130" fails the limit check, "abc" parses to 0 and
			// fails the zero check, and "50" passes.
			float amt;
			try {
				amt = Float.parseFloat(amount);
			} catch (NumberFormatException e) {
				amt = 0;
			}

			// Only an exact zero is rejected here. Text that cannot be parsed as a number is
			// treated as zero.
			if (amt == 0) {
				amountView
						.setError(fragmentActivity.getResources().getString(
								R.string.amt_greate_zero_reqd));
				focusView = amountView;
				cancel = true;
			} else if (amt > availableAmt) {
				amountView.setError("Maximum of $" + availableAmount
						+ " is allowed.");
				focusView = amountView;
				cancel = true;
			}

		}

		String startDate = fromDateView.getText().toString();
		if (startDate == null || startDate.isEmpty()) {
			
			fromDateView
					.setError(fragmentActivity.getResources().getString(
							R.string.receipt_date_not_selected));
			
	        TextView startDateErrorView = (TextView) rootView
					.findViewById(R.id.incorrectDates_view);
	        
	        startDateErrorView.setText(fragmentActivity.getResources().getString(
					R.string.receipt_date_not_selected));
	        startDateErrorView.setVisibility(View.VISIBLE);
			
			cancel = true;

		} else if (MhcUtils.isDate1BeforeDate2(startDate, periodStartDate,
				"MM/dd/yyyy")
				|| MhcUtils.isDate1BeforeDate2(periodEndDate, startDate,
						"MM/dd/yyyy")) {
			// The start date is rejected when it falls before the period start or when the period
			// end falls before it; both comparisons use MM/dd/yyyy.
			fromDateView
					.setError(fragmentActivity.getResources().getString(
							R.string.receipt_outside_period));

			TextView datesErrorView = (TextView) rootView
					.findViewById(R.id.incorrectDates_view);
			datesErrorView.setText(fragmentActivity.getResources().getString(
					R.string.receipt_dates_must_be_in_period));
			datesErrorView.setVisibility(View.VISIBLE);
			cancel = true;
		}


		String endDate = toDateView.getText().toString();

		// The end date is optional. When given, it must lie inside the period and must not be
		// before the start date. Both checks use incorrectDates_view: the period check only shows
		// that line with whatever text it already holds, while the order check replaces the text.
		if (endDate != null && !endDate.isEmpty()) {

			if (MhcUtils.isDate1BeforeDate2(endDate, periodStartDate,
					"MM/dd/yyyy")
					|| MhcUtils.isDate1BeforeDate2(periodEndDate, endDate,
							"MM/dd/yyyy")) {
				toDateView
						.setError(fragmentActivity.getResources().getString(
								R.string.receipt_dates_out_period));
				

				rootView.findViewById(R.id.incorrectDates_view).setVisibility(
						View.VISIBLE);
				cancel = true;
			}

		    if (MhcUtils.isDate1BeforeDate2(endDate, startDate,
						"MM/dd/yyyy")) {
					TextView datesErrorView = (TextView) rootView.findViewById(R.id.incorrectDates_view);
					datesErrorView.setText(fragmentActivity.getResources().getString(R.string.receipt_start_after_end_date));
					datesErrorView.setVisibility(View.VISIBLE);
				   cancel = true;
			}
		

		}

		// An attachment name is required whether it came from a new file or a reused image.
		if (filename.isEmpty()) {
			rootView.findViewById(R.id.imageRequired_view).setVisibility(
					View.VISIBLE);
			cancel = true;
		}

		if (focusView != null) {
			focusView.requestFocus();
		}

		// UploadReceiptTask reads the views, imageID and selectedImagePath when it runs, so it
		// sends them in the state they are in at that point.
		if (!cancel) {

			UploadReceiptTask task = new UploadReceiptTask(getActivity());
			task.execute((Void) null);

		}
	}

	/**
	 * Keeps the server's error text and code in fields, so showError, called from onPostExecute,
	 * can display them after doInBackground returns.
	 */
	private void setError(JSONObject jsonResults) {

		errorMessage = MhcUtils.getErrorMessage(jsonResults, "");
		errorCode = MhcUtils.parseJSON(jsonResults, "errorCode", "");
	}

	private void showError() {
		MhcUIHelper.showError(fragmentActivity, errorCode, errorMessage);
	}

	/**
	 * Posts the form to the uploadReimbursementReceipt API. doInBackground builds the request and
	 * returns whether the server answered with status success, and onPostExecute shows the
	 * confirmation dialog or the stored error.
	 */
	private class UploadReceiptTask extends MHCAsyncTask {

		public UploadReceiptTask(Context context) {
			super(context);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {

				JSONObject jsonResults = null;
				String results;

				String URL = MhcUtils.getUrlForApi("uploadReimbursementReceipt/");

				// id is "0" for a new receipt, or the existing receipt's id when editing.
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();

				// Request parameters sent to the server
				pairs.add(new NameValuePair("id", receiptId));
				pairs.add(new NameValuePair("periodID", periodId));

				String program = (String) programsSpinner.getSelectedItem();
				// The id comes from the name-to-id map built in initUploadForm; done has already
				// rejected the placeholder.
				pairs.add(new NameValuePair("reimbursableProgramID",
						"" + reimbursablePrograms.get(program)));

				pairs.add(new NameValuePair("amount", amountView.getText()
						.toString()));
				// Dates go back in the server's yyyy-MM-dd format, and empty optional values are
				// left out of the request.
				pairs.add(new NameValuePair("startDate", MhcUtils
						.formatDateString(fromDateView.getText().toString(),
								"MM/dd/yyyy", "yyyy-MM-dd")));

				String endDate = toDateView.getText().toString();

				if (endDate != null && !endDate.isEmpty()) {
					pairs.add(new NameValuePair("endDate", MhcUtils
							.formatDateString(endDate,
									"MM/dd/yyyy", "yyyy-MM-dd")));
				}

				String userNote = userNotesView.getText().toString();
				if (!userNote.isEmpty()) {
					pairs.add(new NameValuePair("userNote", userNote));

				}

				pairs.add(new NameValuePair("fileName", attachmentView
						.getText().toString()));

				// With an imageID the request is a plain API call that reuses the stored image.
				// Otherwise the file at selectedImagePath is uploaded with the same parameters,
				// and a missing path stops here with img_upload_failed.
				if (!imageID.isEmpty()) {
					pairs.add(new NameValuePair("imageID", imageID));
					jsonResults = MhcUtils.getAPIResult(URL, pairs);
				} else {

					if (selectedImagePath == null || selectedImagePath.isEmpty()) {
						errorMessage = fragmentActivity.getResources().getString(
								R.string.img_upload_failed);
						return false;
					}

					jsonResults = MhcUtils.uploadImageFileToServer(URL,
							pairs, new File(selectedImagePath));
				}

				results = jsonResults.getString("status");

				// Any status other than success stores the server's message and code for
				// showError.
				if (!results.equals("success")) {
					setError(jsonResults);
					return false;
				}

				if (jsonResults.has("extraData")) {

					JSONObject extraData = jsonResults.getJSONObject("extraData");
					// extraData, when present, is handed to MhcUIHelper.setUnReportedPoints.
					MhcUIHelper.setUnReportedPoints(extraData);

				}

				return true;

			} catch (Exception e) {

				// Any exception is logged and reported as failure; errorMessage then keeps
				// whatever text it held before, and showError displays that.
				Log.e(TAG, "Exception", e);
			}
			return false;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			super.onPostExecute(success);

			if (success) {

				// On success a one-button info dialog confirms the upload; its button runs the
				// navigation and then closes this form.
				final MHCDialog dialog = new MHCDialog(fragmentActivity,
						MHCDialog.DialogType.INFO_MESSAGE);

				dialog.setTitle(fragmentActivity.getResources().getString(
						R.string.upload_complete));

				dialog.setMessage(fragmentActivity.getResources().getString(
						R.string.upload_mesg));

				dialog.setButtonLabel(fragmentActivity.getResources()
						.getString(R.string.done_caps));
				dialog.setListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();

			    		// On success, the app goes to the available reimbursements screen before
			    		// this form is closed, keeping the plan year.
			    		ReimbursementsTabbedFragment.stickyPlanYear = true;
			    		MhcUIHelper.navigateLink(fragmentActivity, "reimbursement/available",
			    									MhcUIHelper.isTablet(getActivity()),true);
						
						closeForm();

					}
				});

				dialog.show();

			} else {

				// Failure displays errorCode and errorMessage as they were set during
				// doInBackground.
				showError();
			}

		}

	}

}
