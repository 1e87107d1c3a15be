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
import android.widget.ListView;
import android.widget.TextView;

import com.obberex.mhc.adapters.MessagesAdapter;
import com.obberex.mhc.data.MhcAppUser;
import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhcsdk.MHCDialog;
import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class displays the message list with options for selecting and deleting messages.
 */
public class MessageCenterEditFragment extends MhcFragment  {
	private static final String TAG = "MessageCenterEditFragment";
	private View rootView;
	/**
	 * The adapter gets this same list object, so rows the user checks show up here. Replacing the
	 * list would cut that link.
	 */
	private ArrayList<String> messagesToDelete=new ArrayList<String>();;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setTitle(getResources().getString(R.string.notifications));
		setPageId("18");
		if(mTwoPane)
			loadTheme("110");
		else
			loadTheme("18");
		rootView = inflater.inflate(R.layout.message_center_layout, container, false);
		MhcThemeManager.styleListBlock(rootView);
		MhcAppUser currentUser = MhcAppUser.getInstance();
		// The adapter is only attached when there are messages. With no list or an empty one, the
		// list view stays unset.
		if (currentUser.getMessageList() != null && currentUser.getMessageList().size() != 0) {
			ListView listView = (ListView)rootView.findViewById(R.id.messageCenter_listView);
			// The "true" argument together with messagesToDelete turns on selection in the
			// adapter, unlike the plain inbox adapter.
			listView.setAdapter(new MessagesAdapter(getActivity(), currentUser.getMessageList(), true, messagesToDelete));
		}
		
		return rootView;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflator) {
	    super.onCreateOptionsMenu(menu, inflator);
        // Hide the "info" button
		MenuItem item = menu.findItem(R.id.action_infoContent);
        item.setVisible(false);

        // Show the "Delete selected messages" button in the action bar.
        MenuItem myItem = menu.findItem(R.id.action_delete);
        TextView actionView = (TextView) myItem.getActionView();
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	deleteSelectedMessages();
            }
        });
    	
        myItem.setVisible(true);
        
        // Show the "Cancel" button in the action bar.
        myItem = menu.findItem(R.id.action_cancel);
        actionView = (TextView) myItem.getActionView();
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Cancel just goes back. Nothing is sent and the checked IDs are dropped with the
            	// fragment.
            	getActivity().onBackPressed();
            }
        });
    	
        myItem.setVisible(true);

		
	}

	/**
	 * User clicked the "Delete these messages" button. Ask them to confirm,
	 * then make an API call to delete the selected messages.
	 */
	public void deleteSelectedMessages() {
		// If no messages were checked, then display an alert and exit.
		if (messagesToDelete.isEmpty()) {
			final MHCDialog dialog = new MHCDialog(context, MHCDialog.DialogType.INFO_MESSAGE);
			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			};

			dialog.setListener(listener);
			dialog.setTitle(context.getResources().getString(R.string.alert));
			dialog.setMessage(context.getResources().getString(R.string.no_messages_selected));
			dialog.setButtonLabel(context.getResources().getString(R.string.ok_lbl));

			dialog.show();
			
			return;
		} else {
			// Messages have been selected for deletion, so let's ask for confirmation.

			final MHCDialog dialog = new MHCDialog(context, MHCDialog.DialogType.CONFIRM);
			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// The delete task and the global data refresh are started one after the other
					// with no wait between them. Their order on the server is not set by this
					// code.
					task = new DeleteMessageTask(context);
					task.execute((Void)null);
					(new GlobalApplicationDataTask(getActivity())).execute((Void)null); 
				}
			};

			dialog.setTitle(context.getResources().getString(R.string.confirm));
			dialog.setMessage(context.getResources().getString(R.string.delete_messages_alert));
			dialog.setPositiveButtonLabel(context.getResources().getString(R.string.accept));
			dialog.setNegativeButtonLabel(context.getResources().getString(R.string.cancel));
			dialog.setPositiveListener(listener);

			dialog.show();
		}
	}
	
	
	/**
	 * This class makes an API call asking the server to delete the selected messages.
	 */
	private class DeleteMessageTask extends MHCAsyncTask {

		public DeleteMessageTask(Context context) {
			super(context);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// This repeats the empty check at call time, so an empty selection counts as
				// success without a request.
				if (messagesToDelete.isEmpty()) {
					return true;
				}
				
				// Convert the list of message IDs into a JSONArray
				JSONArray messageIdsJSON = new JSONArray(messagesToDelete);

				// Make API call
				String url = MhcUtils.getUrlForApi("deleteUserMessages/");
						  
				List<NameValuePair> inputData = new ArrayList<NameValuePair>();
				// The IDs are sent as one JSON array string in the "ids" field, for example
				// ["12","15"].
				inputData.add(new NameValuePair("ids", messageIdsJSON.toString()));
				JSONObject result = MhcUtils.getAPIResult(url, inputData);
				
				// Any status other than "success" is a failure. A missing "status" throws and is
				// caught below, which also returns false.
				if (result.getString("status").equals("success")) {
					return true;
				} else {
					setError(result);
					return false;
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			if(success==false){
				showError();
				return;
			}

			// Done. Return to the previous page.
			if (getActivity() == null) {
				return;
			}
			getActivity().onBackPressed();
		}
		
	}

	
}
