/*
 * Lists the documents of the user's plans as tappable rows and saves a tapped document through
 * createAndSaveDocument. BenefitsSummariesTask fetches page "78" with makePageAPIAndThemeCalls in
 * the background. It turns each entry of "data" into a UserPlan whose documents are title/URL
 * NameValuePairs. onPostExecute then inflates one row per document. A row click stores that
 * document's URL and name in documentURL and documentName. onRequestPermissionsResult reuses both
 * fields to retry the save once storage permissions come back.
 */
package com.obberex.mhc;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obberex.mhc.data.UserPlan;
import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;
import com.obberex.mhcsdk.utils.Theme;
import com.obberex.mhcsdk.widgets.Icon;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BenefitsSummaryMenuFragment extends MhcFragment {
	private static final String TAG = "BenefitsSummaryMenuFrag";
	private String documentURL = "";
	private String documentName = "";
	View rootView;
	private boolean hasPDFReader;
	ArrayList<UserPlan> userPlans;
    private final String READ_STORAGE_PERMISSION = Manifest.permission.READ_EXTERNAL_STORAGE;
    private final String WRITE_STORAGE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	/**
	 * Only results carrying this code can set the blocked flag or clear the granted flag in
	 * onRequestPermissionsResult.
	 */
	private static final int BENEFITS_DOC_DOWNLOAD_PERMISSION_REQUEST_CODE = 115;
	int notificationId = 20;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		setTitle(getResources().getString(R.string.benefits_descriptions));
		rootView = inflater.inflate(R.layout.benefits_items_layout, container, false);
	    // infoURL is inherited and points at the PlanDocuments info-content endpoint.
	    infoURL = MhcUtils.getUrlForApi("getInfoContent/PlanDocuments/");
	    hasPDFReader = MhcUIHelper.hasPDFReaderInstalled(context);
		setRetainInstance(true);
		return rootView;	
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		task = new BenefitsSummariesTask(context);
		task.execute((Void) null);
	}
	
	private class BenefitsSummariesTask extends MHCAsyncTask {
		public BenefitsSummariesTask(Context context) {
			super(context);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// The same page id "78" is passed to the API call and to loadTheme, so all three
				// must match.
				pageIds = new String[] { "78" };
				
				JSONObject jsonObject = MhcUtils.makePageAPIAndThemeCalls("getPlanDocuments", null, "78");

				// Any status other than "success" is recorded with setError and the task returns
				// false, so onPostExecute shows an error instead of the list.
				if (!jsonObject.getString("status").equals("success")) {
					setError(jsonObject);
					return false;
				}

				 if (jsonObject.has("extraData")) {
		    		// extraData is optional; when present it feeds setUnReportedPoints, which
		    		// displayEarnedPoints later uses.
		    		setUnReportedPoints(jsonObject.getJSONObject("extraData"));
		    	}

				// The list is replaced on each run, so running the task again does not duplicate
				// plans.
				userPlans = new ArrayList<>();
				JSONArray plansJSONArray = jsonObject.getJSONArray("data");

				// for each plan get the document information
				for (int i = 0; i < plansJSONArray.length(); i++) {
					JSONObject planDataObject = plansJSONArray.getJSONObject(i);
					UserPlan userPlan = new UserPlan();
					// type, descriptiveText, fullName and name are required: a missing key makes
					// getString throw and sends the whole task to the catch. logoURL and documents
					// are optional.
					userPlan.setType(planDataObject.getString("type"));
					userPlan.setDescriptiveText(planDataObject.getString("descriptiveText"));
					userPlan.setFullName(planDataObject.getString("fullName"));
					if (planDataObject.has("logoURL"))
						userPlan.setLogoURL(planDataObject.getString("logoURL"));
					userPlan.setName(planDataObject.getString("name"));
					userPlan.setType(planDataObject.getString("type"));
					
					// document array contains name value pairs for document name and url
					if (planDataObject.has("documents")) {
						// Each document needs both title and documentURL, and the JSON order
						// becomes the row order on screen.
						List<NameValuePair> docNameValuePairs = new ArrayList<NameValuePair>();
						JSONArray documentJsonArray = planDataObject.getJSONArray("documents");
						for (int j = 0; j < documentJsonArray.length(); j++) {
							JSONObject document = documentJsonArray.getJSONObject(j);
							String documentName = document.getString("title");
							String url = document.getString("documentURL");
							docNameValuePairs.add(new NameValuePair(documentName,url));
						} 
						
						userPlan.setDocuments(docNameValuePairs);
					}
					
					userPlans.add(userPlan);
				}

			} catch (Exception x) {
				// Any parse or network failure is logged and flagged with setAPIException, and the
				// task returns false.
				Log.e(TAG, "Exception", x);
				setAPIException();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (!result) {
				showError();
			} else {
				
				if (getActivity() != null && !getActivity().isFinishing()) {
					loadTheme("78");
					displayEarnedPoints();

					LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.benefititems_linearLayoutView);
					LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					
					if (userPlans == null)
						userPlans = new ArrayList<UserPlan>();
					
					// Becomes true at the first plan with a non-empty document list. For example,
					// two plans with no documents add no rows and end in the no-items block.
					boolean hasDocuments = false;
					for (final UserPlan plan : userPlans) {
						
						if (plan.getDocuments() != null && plan.getDocuments().size() > 0) {
							hasDocuments = true;
							for (NameValuePair docNameValuePair : plan.getDocuments() ) {
								View benefitsItemView = inflater.inflate(R.layout.benefits_summary_item, linearLayout, false);
								MhcUIHelper.addTouchFeedback(benefitsItemView);
								Icon chevronIcon = (Icon) benefitsItemView.findViewById(R.id.chevron_iconView);
								MhcThemeManager.setIcon(chevronIcon, Theme.CHEVRON_ICON);
								TextView nameText = (TextView) benefitsItemView.findViewById(R.id.summary_nameView);

								MhcThemeManager.makeBodyBold(nameText);
								nameText.setText(docNameValuePair.getName());
								// The pair is stored as the row's tag, so the click handler reads
								// the tapped row's URL and name from the view rather than from the
								// loop.
								benefitsItemView.setTag(docNameValuePair);
								benefitsItemView.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										NameValuePair docNameValuePair = ((NameValuePair) v.getTag());
										documentURL = docNameValuePair.getValue();
										documentName = docNameValuePair.getName();
										downloadSummaryDoc();
									}
								});
								linearLayout.addView(benefitsItemView);
								// A divider follows every row, including the last one.
								MhcThemeManager.addListDivider(getActivity(), linearLayout);
							}
						}
					}
					if (!hasDocuments) {
						// The view is inflated with no parent and then added directly to the list
						// container.
						View noItemsView = inflater.inflate(R.layout.no_items_mesg_layout, null, false);
						MhcThemeManager.styleNoItemsBlock(noItemsView, context.getResources().getString(R.string.no_benefits));
						linearLayout.addView(noItemsView);
					}
					
					// Styling runs after the rows or the no-items block have been added to the
					// same container.
					MhcThemeManager.styleListBlock(rootView.findViewById(R.id.benefititems_linearLayoutView));
				}
			}
		}
	}

	private void downloadSummaryDoc() {
		createAndSaveDocument(documentURL, documentName);
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// For each permission, a grant or a denial whose rationale can still be shown counts as
		// not blocked. A denial there clears the granted flag, and a denial with no rationale (the
		// user chose "don't ask again") sets the blocked flag. For example, read granted and write
		// blocked gives a dialog and no save, because the blocked check is tested first.
		boolean isUserBlockedToStoragePerission = false;
		boolean hasGrantedStorgeReadWritePermission = true;

		for(int i=0;i<permissions.length;i++) {
			String permission = permissions[i];

			int result = grantResults[i];
			// grantResults is read at the same index as permissions, so the two arrays must have
			// the same length.
			if (getActivity().shouldShowRequestPermissionRationale(permission) || result == PackageManager.PERMISSION_GRANTED) {
				// this means user denied your request gracefully

				if(result != PackageManager.PERMISSION_GRANTED && ((requestCode==BENEFITS_DOC_DOWNLOAD_PERMISSION_REQUEST_CODE) )){
					hasGrantedStorgeReadWritePermission = false;
				}
			} else {
				// this means previously user denied request and also, user checked "disable this permission dialog from appearing again"
				if(requestCode==BENEFITS_DOC_DOWNLOAD_PERMISSION_REQUEST_CODE){
					isUserBlockedToStoragePerission = true;
				}


			}
		}
		if(isUserBlockedToStoragePerission){
			MhcUIHelper.showMessageDialog(getActivity(), getResources().getString(R.string.insufficient_perm), getResources().getString(R.string.storage_perm_dna));
		}else if(hasGrantedStorgeReadWritePermission) {
			// Retries the save with the URL and name kept from the last row click.
			createAndSaveDocument(documentURL, documentName);
		}
	}
}
