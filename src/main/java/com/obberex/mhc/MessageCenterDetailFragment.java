/*
 * Shows the message at the list position given as "detail_id", taken from the message list held by
 * MhcAppUser. Subject, date and body are themed and filled once the activity exists. The first
 * time an unopened message is shown, it is flagged opened locally and MarkOpenedTask reports this
 * to the server. On success the task refreshes the app-wide data through
 * GlobalApplicationDataTask.
 */
package com.obberex.mhc;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.obberex.mhc.data.MhcAppUser;
import com.obberex.mhc.data.UserMessage;
import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Shows one message from the shared message list ("detail_id" is its list position) and marks it
 * as opened on the server the first time it is shown.
 */
public class MessageCenterDetailFragment extends MhcFragment {
	private static final String TAG = "MessageCenterDetailFrag";
	private View rootView;
	private UserMessage message;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setTitle(getResources().getString(R.string.notifications));
		setPageId("19");
		// The theme comes from page 110 in two-pane mode and page 19 otherwise; pageId stays "19"
		// either way.
		if (mTwoPane)
			loadTheme("110");
		else
			loadTheme("19");
		rootView = inflater.inflate(R.layout.message_detail_layout, container, false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The position indexes the list the message screen built, in the server's order.
		int position = Integer.parseInt(getArguments().getString("detail_id"));
		// detail_id must be a decimal integer string, or parseInt throws. It must also be a valid
		// index into the list, or get throws.
		message = MhcAppUser.getInstance().getMessageList().get(position);

		MhcThemeManager.styleSubjectBlock(rootView.findViewById(R.id.messageDetail_subjectBlockView));
		TextView subjectView = (TextView) rootView.findViewById(R.id.messageDetail_subjectView);
		MhcThemeManager.styleNotificationSubject(subjectView);
		subjectView.setText(message.getSubject());
		TextView dateView = (TextView) rootView.findViewById(R.id.messageDetail_dateView);
		MhcThemeManager.styleNotificationDate(dateView);
		dateView.setText(message.getDateSent());
		// With a null body, the WebView is left as it was inflated.
		if (message.getBody() != null)
			MhcUIHelper.loadWebView(getActivity(), (WebView) rootView.findViewById(R.id.messageDetail_bodyView), message.getBody());

		if (!message.isOpened()) {
			// The flag is set before the request and is not reset when the request fails, so
			// showing the message again sends nothing.
			message.setOpened(true);
			task = new MarkOpenedTask(context);
			task.execute((Void) null);
		}
	}

	/**
	 * Tells the server the message was read, then refreshes the unread count.
	 */
	private class MarkOpenedTask extends MHCAsyncTask {

		public MarkOpenedTask(Context context) {
			super(context);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				List<NameValuePair> inputData = new ArrayList<NameValuePair>();
				inputData.add(new NameValuePair("id", message.getId()));
				// The request carries only the message id.
				JSONObject result = MhcUtils.getAPIResult(MhcUtils.getUrlForApi("setUserMessageOpened/"), inputData);
				if (result.getString("status").equals("success")) {
					return true;
				}
				setError(result);
			} catch (Exception e) {
				// On an exception, setError is not called, so showError shows whatever error is
				// already stored.
				Log.e(TAG, e.toString());
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			if (!success) {
				showError();
				return;
			}
			// The refresh runs only on success and only while the activity is alive.
			if (getActivity() != null && !getActivity().isFinishing())
				(new GlobalApplicationDataTask(getActivity())).execute((Void) null);
		}
	}
}
