/*
 * Downloads one PDF plan document, whose URL comes from the fragment argument "param1", into a
 * fixed file on external storage and then offers to open it in an installed PDF viewer.
 * onActivityCreated starts BenefitsSummaryTask. Its doInBackground makes sure the "pdf" folder and
 * "planDocument.pdf" exist and passes the URL and file to MhcUtils.downloadPDF. onPostExecute
 * calls showPdf on success and appends a status line to the layout. showPdf builds the same path
 * again on its own, so the two paths must be kept in step.
 */
package com.obberex.mhc;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class BenefitsSummaryDocumentFragment extends MhcFragment {
	private static final String TAG = "BenefitsSummaryDocumentFragment";
	/**
	 * Stays empty unless onCreateView finds "param1"; in that case the task still runs with the
	 * empty string.
	 */
	private String documentURL = "";
	View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setTitle(getResources().getString(R.string.benefits_summary));
		rootView = inflater.inflate(R.layout.generic_linear_layout, container,
				false);

		// getArguments() is used without a null check, so the fragment must be created with an
		// arguments bundle.
		if (getArguments().containsKey("param1")) {
			documentURL = getArguments().getString("param1");
		}
		setRetainInstance(true); //dont get rid of me yet, for screen rotation
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// task and context come from MhcFragment. The task starts here, after onCreateView,
		// because onPostExecute writes into rootView.
		task = new BenefitsSummaryTask(context);
		task.execute((Void) null);
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	super.onCreateOptionsMenu(menu,inflater);
        // Hides the info action that the superclass menu adds; the menu must contain
        // action_infoContent or findItem returns null.
        MenuItem info = menu.findItem(R.id.action_infoContent);
		info.setVisible(false);    
    }
	

	private class BenefitsSummaryTask extends MHCAsyncTask {

		// constructor
		public BenefitsSummaryTask(Context _context) {
			super(_context);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean loaded = false;

			try {
				String root = Environment.getExternalStorageDirectory().toString();
				File myDir = new File(root, "pdf");
				if (!myDir.exists()) {
					myDir.mkdir();
				}

				File file = new File(myDir, "planDocument.pdf");
				// A createNewFile failure is only printed, and the download is still attempted
				// into the same File.
				if (!file.exists())
					try {
						file.createNewFile();

					} catch (IOException e) {
						e.printStackTrace();
					}

				// Any exception from folder setup, file setup or the download lands in the outer
				// catch, and the task reports false.
				loaded = MhcUtils.downloadPDF(documentURL, file);

			} catch (Exception x) {
				Log.e(TAG, "Exception downloading plan document", x);
				loaded = false;
			}

			return loaded;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// call pdf activity
			String msg = context.getResources().getString(R.string.doc_not_downloaded);
			if (result) {
				try {
					showPdf();
					msg = context.getResources().getString(R.string.doc_downloaded);
				} catch (Exception dnf) {
					showError();
				}
			}

			// rootView and context belong to the activity, so nothing is added if the activity is
			// gone or finishing when the task completes.
			if (getActivity() != null && !getActivity().isFinishing()) {

				LinearLayout linearLayout = (LinearLayout) rootView
						.findViewById(R.id.generic_linearLayoutView);
				TextView messageView = new TextView(context);
				messageView.setTextAppearance(context,
						android.R.style.TextAppearance_Medium);
				messageView.setText(msg);
				linearLayout.addView(messageView);
			}
		}

	}

	public void showPdf() {
		File file = new File(Environment.getExternalStorageDirectory()
				+ "/pdf/planDocument.pdf");
		PackageManager packageManager = getActivity().getPackageManager();
		Intent testIntent = new Intent(Intent.ACTION_VIEW);
		// The probe intent carries only a MIME type and no data, so the query asks whether any
		// activity handles PDFs at all.
		testIntent.setType("application/pdf");
		List list = packageManager.queryIntentActivities(testIntent,
				PackageManager.MATCH_DEFAULT_ONLY);
		// With no PDF handler nothing is opened and no exception is thrown, so onPostExecute still
		// shows the success text.
		if (list.size() > 0) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			Uri uri = Uri.fromFile(file);
			intent.setDataAndType(uri, "application/pdf");
			startActivity(Intent.createChooser(intent, "Opening PDF"));
		}
	}

}
