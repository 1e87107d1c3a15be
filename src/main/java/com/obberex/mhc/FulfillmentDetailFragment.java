/*
 * Shows the fulfillment status of one earned reward. When the activity is created, a background
 * task posts the item ID from the arguments to the fulfillment detail page call and keeps the
 * returned data object. On the UI thread it then fills the earned/pending/processed timeline,
 * reward name, source link, redemption text, image, optional user-input form and description from
 * that object. The form's submit link starts a second task that posts the typed text with the same
 * item ID and, on success, refreshes earned points and shows a confirmation dialog. Both tasks
 * record errors in the background and call showError afterwards, and both depend on itemID and
 * rootView being set in onCreateView first.
 */
package com.obberex.mhc;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhc.widgets.FulfillmentStatusBarView;
import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.tasks.FetchServerSideImage;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;
import com.obberex.mhcsdk.utils.Theme;
import com.obberex.mhcsdk.widgets.AspectRatioImageView;
import com.obberex.mhcsdk.widgets.Icon;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FulfillmentDetailFragment extends MhcFragment {
	private static final String TAG = "FulfillmentDetailFragment";


	String fromText;
	String emphasisText;
	String rewardName;
	String itemID;
	private View rootView;

	String userInput;
	String userInputPrompt;


	/**
	 * Written only by a successful detail fetch in doInBackground; every display step in
	 * onPostExecute reads from it, so nothing may read it before that task succeeds.
	 */
	JSONObject data;		// this will contain all data for the screen


	public FulfillmentDetailFragment() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		setTitle(getResources().getString(R.string.reward_status));
		// the pageId for this screen is set here rather than taken from the page api
		setPageId("101");

		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		rootView = inflater.inflate(R.layout.fulfillment_item_detail_layout, container, false);

		Bundle args = getArguments();

		// getArguments() must not be null here; when the key is absent, itemID stays null and both
		// tasks send it as it is.
		if (args.containsKey("user_item_id")) {
			itemID = getArguments().getString("user_item_id");
		}

		infoURL = MhcUtils.getInfoURL("EarnedRewards");

		return rootView;
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // The fetch is stored in the inherited task field, which the reward image fetch later
        // reuses for its own task.
        task = new FulfillmentDetailTask(context);
        task.execute((Void) null); 
        
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Assumes the inherited menu contains action_infoContent; findItem returns null otherwise
		// and setVisible would throw.
		MenuItem infoItem = menu.findItem(R.id.action_infoContent);
		infoItem.setVisible(false);
	}


	private class FulfillmentDetailTask extends MHCAsyncTask {
		
		public FulfillmentDetailTask(Context context) {
			super(context);
		}
		
		@Override
		protected Boolean doInBackground(Void... args) {
			// Starts true and is cleared on a non-success status or on any exception, such as a
			// missing "status" or "data" key.
			boolean success = true;

			try {
				List<NameValuePair> postData = new ArrayList<NameValuePair>();
				postData.add(new NameValuePair("userRewardFulfillmentID", itemID));
				
				// Uses the pageId "101" set in onCreateView, so the theme fetched here matches the
				// loadTheme call in onPostExecute.
				JSONObject apiResult = MhcUtils.makePageAPIAndThemeCalls("getUserRewardFulfillmentDetail", postData, pageId);
				String status = apiResult.getString("status");
    				
				if (!status.equals("success")) {
                	
					// Any status other than "success" hands the whole result to setError, which
					// showError uses later on the UI thread.
					setError(apiResult);
					success = false;
    				
				} else {
					data = apiResult.getJSONObject("data");

                    // check for un reported points earned
					if (apiResult.has("extraData")) {
						// The extra data is stored now and shown by displayEarnedPoints once the
						// task returns to the UI thread.
						setUnReportedPoints(apiResult.getJSONObject("extraData"));
					}
				}

			} catch (Exception e) {
				Log.e(TAG, "Exception", e); 

				success = false;
			}
			
			return success;

		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);

			if (!success) {
				showError();
			} else {
				
				
				// make sure fragment is still attached to activity
				if (getActivity() != null && !getActivity().isFinishing()) {
						
					// The page theme must be loaded before the styling calls below, which style
					// views from it.
					loadTheme(pageId);
					displayEarnedPoints();

					MhcThemeManager.makeContentBlock(rootView.findViewById(R.id.contentBlockView));

					TextView label = (TextView) rootView.findViewById(R.id.earnedLabel);
					MhcThemeManager.styleFont(label, Theme.CHART_TEXT);

					label = (TextView) rootView.findViewById(R.id.pendingLabel);
					MhcThemeManager.styleFont(label, Theme.CHART_TEXT);

					label = (TextView) rootView.findViewById(R.id.processedLabel);
					MhcThemeManager.styleFont(label, Theme.CHART_TEXT);

					Icon alertIcon =  (Icon) rootView.findViewById(R.id.alert_iconView);

					final String failedDate = MhcUtils.parseJSON(data, "failedDate", "");
					final String failureMessage = MhcUtils.parseJSON(data, "failureMessageText", getResources().getString(R.string.failure_message));

					// A non-empty failedDate switches the icon to the alert icon and relabels the
					// processed step as failed; tapping the icon shows the failure text, which
					// defaults to a resource string. With no failedDate the icon is removed from
					// the layout.
					if (!failedDate.isEmpty()) {
						MhcThemeManager.setIcon(alertIcon, Theme.ALERT_ICON);

						TextView processedLabel = (TextView) rootView.findViewById(R.id.processedLabel);
						processedLabel.setText(getResources().getString(R.string.failed_lbl));

						alertIcon.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								MhcUIHelper.showMessageDialog(getActivity(), "Fulfillment Failed", failureMessage);
							}
						});

					} else {
						alertIcon.setVisibility(View.GONE);
					}


					String earnedDate = MhcUtils.parseJSON(data, "earnedDate", "");
					// Each date is reformatted from year-month-day to month/day/year; a missing
					// date starts as the empty string.
					earnedDate  = MhcUtils.formatDateString(earnedDate, "yyyy-MM-dd", "MM/dd/yyyy");

					String pendingDate = MhcUtils.parseJSON(data, "pendingDate", "");
					pendingDate  = MhcUtils.formatDateString(pendingDate, "yyyy-MM-dd", "MM/dd/yyyy");

					String processedDate = MhcUtils.parseJSON(data, "processedDate", "");
					processedDate  = MhcUtils.formatDateString(processedDate, "yyyy-MM-dd", "MM/dd/yyyy");

					String status = MhcUtils.parseJSON(data, "status", "pending");

					// Processed only when a processed date exists after formatting; it drives the
					// last styling flag of the status bar.
					boolean isProcessed = !processedDate.isEmpty();

					FulfillmentStatusBarView statusBar = (FulfillmentStatusBarView) rootView.findViewById(R.id.control);
					MhcThemeManager.styleStatusBar(getActivity(), statusBar, true, true, isProcessed);

					TextView dateLabel = (TextView) rootView.findViewById(R.id.earnedDateLabel);
					dateLabel.setText(earnedDate);
					MhcThemeManager.styleFont(dateLabel, Theme.CHART_TEXT);

					dateLabel = (TextView) rootView.findViewById(R.id.pendingDateLabel);
					dateLabel.setText(pendingDate);
					MhcThemeManager.styleFont(dateLabel, Theme.CHART_TEXT);

					dateLabel = (TextView) rootView.findViewById(R.id.processedDateLabel);
					dateLabel.setText(processedDate);
					MhcThemeManager.styleFont(dateLabel, Theme.CHART_TEXT);

					// Display the status bar only after its views have been set
					rootView.findViewById(R.id.fulfillmentStatusBarView).setVisibility(View.VISIBLE);

					// The Reward Name
					TextView valueLabel = (TextView) rootView.findViewById(R.id.nameView);
					MhcThemeManager.makeFiguresLabel(valueLabel);
					valueLabel.setText(MhcUtils.parseJSON(data, "fulfilledRewardName", ""));


					// the earned from
					valueLabel = (TextView) rootView.findViewById(R.id.fromView);
					valueLabel.setText(MhcUtils.parseJSON(data, "earnedFromText", ""));
					final String earnedFromLink = MhcUtils.parseJSON(data, "earnedFromLink", "");
					// With a link the label is styled as a link and a tap navigates there, taking
					// two-pane mode into account; otherwise it gets plain body style and no click
					// action.
					if (!earnedFromLink.isEmpty()) {
						MhcThemeManager.makeLink(valueLabel);
						valueLabel.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								MhcUIHelper.navigateLink(getActivity(), earnedFromLink, mTwoPane, false);
							}
						});
					} else {
						MhcThemeManager.makeBody(valueLabel);
					}


					final String redemptionText = MhcUtils.parseJSON(data, "redemptionText", "");
					final String redemptionLink = MhcUtils.parseJSON(data, "redemptionLink", "");

					TextView emphasisTxtView = (TextView) rootView.findViewById(R.id.emphasisView);
					MhcThemeManager.styleBlockWithBorder(emphasisTxtView, Theme.EMPHASIS_BLOCK);

					// Three cases: no text hides the block; text with a link makes it a tappable
					// link that opens the URI in another app; text alone gets emphasis styling.
					if (!redemptionText.isEmpty()) {
						if (!redemptionLink.isEmpty()) {

							MhcThemeManager.makeLink(emphasisTxtView);

							emphasisTxtView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
				                    try { 
				                        Uri uri = Uri.parse(redemptionLink);
				                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				                        // Any exception, such as no app able to handle the URI, is
				                        // caught and the tap has no effect.
				                        context.startActivity(intent);
				                    } catch(Exception e) {
				                        //doNothing
				                    }
								}
							});
						} else {
							MhcThemeManager.makeBodyEmphasis(emphasisTxtView);
						}

						emphasisTxtView.setText(redemptionText);

					} else {
						emphasisTxtView.setVisibility(View.GONE);
					}					

					// Reward Image Section
					String rewardImage = MhcUtils.parseJSON(data, "imageURL", "");
					if (!rewardImage.isEmpty()) {
						AspectRatioImageView rewardImageView =  (AspectRatioImageView) rootView.findViewById(R.id.rewardImageView);

						Bitmap image = MhcUtils.loadImageFromStorage(context, rewardImage);
						// One quarter of the device height, for example 2000 px gives 500 px; used
						// both for a cached image and as the target height of a fetched one.
						int noImageHeight = (int) (MhcUIHelper.getDeviceHeight(getActivity()) * .25);

						if (image != null) {
							rewardImageView.setImageBitmap(image);

							rewardImageView.getLayoutParams().height = noImageHeight;
							rewardImageView.requestLayout();
						} else {
							// When the image is not in local storage it is fetched from the server
							// into the view, and this task replaces the detail task in the task
							// field.
							task = new FetchServerSideImage(context, rewardImage, rewardImageView, 0, noImageHeight, null);
							task.execute((Void) null);
						}

					}

					// The user input section
					String prompt = MhcUtils.parseJSON(data, "userInputPrompt", "");
					// The prompt, field and submit link are made visible only when the server
					// sends a non-empty prompt.
					if (!prompt .isEmpty()) {

						TextView promptTxtView = (TextView) rootView.findViewById(R.id.userPromptView);
						MhcThemeManager.makeBody(promptTxtView);
						promptTxtView.setText(prompt);
						promptTxtView.setVisibility(View.VISIBLE);


						EditText userInputEditView = (EditText) rootView.findViewById(R.id.userInputEditView);
						MhcThemeManager.styleField(userInputEditView);
						userInputEditView.setText(MhcUtils.parseJSON(data, "userInput", ""));
						userInputEditView.setVisibility(View.VISIBLE);

						// Compared as text: a missing key defaults to "true" and leaves the link
						// enabled, while any other value disables it.
						boolean canSubmit = MhcUtils.parseJSON(data, "canSubmitUserInput", "true").equals("true");
						TextView submitLinkView = (TextView) rootView.findViewById(R.id.submitLinkView);

						if (!canSubmit) {
							submitLinkView.setEnabled(false);
						}

						MhcThemeManager.makeLink(submitLinkView);
						submitLinkView.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {

								// Reads the field at tap time, so the text the user typed is sent,
								// not the value loaded from the server.
								EditText userInputEditView = (EditText) rootView.findViewById(R.id.userInputEditView);
								String userInputProvided = userInputEditView.getText().toString();									

								new ProvideUserInputTask(context, userInputProvided).execute((Void) null);
							}
						});
						
						submitLinkView.setVisibility(View.VISIBLE);

					}					

					// The divider
					View view =  rootView.findViewById(R.id.dividerView);
					MhcThemeManager.styleDivider(view, Theme.ARTICLE_DIVIDER);

					// The Message
					WebView contentWebView = (WebView) rootView.findViewById(R.id.descView);
					MhcUIHelper.loadWebView(getActivity(), contentWebView, MhcUtils.parseJSON(data, "fulfillmentDescription", ""));
				}
			}

		}
	}		


	/**
	 * Saves the user's input for this reward item and, on success, refreshes earned points and
	 * confirms with a "changes saved" dialog.
	 */
	private class ProvideUserInputTask extends MHCAsyncTask {
		
		String userInputProvided = "";
		/**
		 * Dialog title and message are resolved from resources when the task is constructed, not
		 * when the dialog appears.
		 */
		String title = context.getResources().getString(R.string.completed_lbl);
		String message = context.getResources().getString(R.string.changes_saved);

		public ProvideUserInputTask(Context context, String userInput) {
			super(context);

			userInputProvided = userInput;
		}
		
		@Override
		protected Boolean doInBackground(Void... args) {
			boolean success = true;

			try {
				List<NameValuePair> postData = new ArrayList<NameValuePair>();
				postData.add(new NameValuePair("userRewardFulfillmentID", itemID));
				postData.add(new NameValuePair("userInput", userInputProvided));

				// Unlike the detail fetch, this is a plain API call with no theme load, posting
				// both the item ID and the input text.
				JSONObject apiResult = MhcUtils.getAPIResult(MhcUtils.getUrlForApi("setUserRewardFulfillmentDetail/"), postData);

				String status = apiResult.getString("status");
				
				if (!status.equals("success")) {
					setError(apiResult);
					success = false;
				} else {
                    // check for un reported points earned
					if (apiResult.has("extraData")) {
						setUnReportedPoints(apiResult.getJSONObject("extraData"));
					}
				}

			} catch (Exception e) {
				Log.e(TAG, e.toString());
				success = false;
			}

			return success;
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			
			if (!success) {
				showError();
			} else {
                // Points from any extra data are shown before the confirmation dialog opens.
                displayEarnedPoints();

				// The logic for displaying this message is different than the standard API Error
				MhcUIHelper.showMessageDialog(context, title, message);

			}
		}
	}	
}
