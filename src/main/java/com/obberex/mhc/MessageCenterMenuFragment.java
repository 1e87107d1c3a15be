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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.obberex.mhc.adapters.MessagesAdapter;
import com.obberex.mhc.data.MhcAppUser;
import com.obberex.mhc.data.UserMessage;
import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class displays the inbox with headers for all of the user's messages.
 */
public class MessageCenterMenuFragment extends MhcFragment {
	
	private static final String TAG = "MessageCenterMenuFragment";
	private View rootView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setTitle(getResources().getString(R.string.notifications));
		setPageId("17");
		rootView = inflater.inflate(R.layout.message_center_layout, container, false);
		setHasOptionsMenu(true);
        // The fragment is retained across configuration changes, so the running task keeps
        // pointing to this instance.
        setRetainInstance(true);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A new fetch starts each time the activity is created, so the list is reloaded on every
		// visit.
		task = new MessageCenterTask(context);
		task.execute((Void)null);
		
	}

	/**
	 * Make the "edit" button visible. Hide the "Info content" button. The edit button
	 * gives the user an option of modifying the Messages list ("delete messages")
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflator) {
	    super.onCreateOptionsMenu(menu, inflator);
		MenuItem item = menu.findItem(R.id.action_infoContent);
        item.setVisible(false);
        
        // Show the "Edit messages" button in the action bar.
        item = menu.findItem(R.id.action_edit);
        item.setVisible(true);
        TextView actionView = (TextView) item.getActionView();
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Bundle args = new Bundle();
            	// Edit mode is opened by this "detail_type" key, and it reads the shared message
            	// list loaded here.
            	args.putString("detail_type", "EditMessageList");
            	MhcUIHelper.startNewActivity(getActivity(), args, mTwoPane);
            }
        });
	}
	
	/**
	 * Get all messages of this user from the server.
	 */
	private class MessageCenterTask extends MHCAsyncTask {

		public MessageCenterTask(Context context) {
			super(context);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				MhcAppUser currentUser = MhcAppUser.getInstance();
				
				// Fetch the messages together with the themes for these pages
				pageIds = new String[] {"17", "18", "19", "110"};
				JSONObject response = MhcUtils.makeAPIAndMultipleThemeCalls("getUserMessages",null,pageIds);
				
				if (!response.getString("status").equals("success")) {
					setError(response);
					return false;
				}
				
				if(response.has("extraData"))
					setUnReportedPoints(response.getJSONObject("extraData"));
				
				JSONArray data = response.getJSONArray("data");
				ArrayList<UserMessage> messages = new ArrayList<UserMessage>();
				UserMessage message;
				
				for (int i = 0; i < data.length(); i++) {
					// Every field is required. One missing key throws, the whole load fails and
					// the earlier list stays.
					JSONObject messageJSON = data.getJSONObject(i);
					message = new UserMessage();
					message.setId(messageJSON.getString("id"));
					message.setSubject(messageJSON.getString("subject"));
					message.setBody(messageJSON.getString("body"));
					message.setExcerpt(messageJSON.getString("excerpt"));
					message.setOpened(messageJSON.getBoolean("opened"));
					// This turns a server date like 2020-03-05 into 03/05/2020.
					message.setDateSent(MhcUtils.formatDateString(messageJSON.getString("deliveredDate"),"yyyy-MM-dd","MM/dd/yyyy"));
					messages.add(message);
				}

				// The list is replaced only after every item has parsed.
				currentUser.setMessageList(messages);
				return true;
			} 
			catch (Exception e) 
			{
				Log.e(TAG, e.toString());
				return false;
			}
		}

		/**
		 * Display all headers in the "inbox". Clicking on a header
		 * takes the user into the message details page.
		 */
		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			if(success == false){
				showError();
				return;
			}
			
			// If the Activity is null or already finishing, there is nothing left to display.
			if(getActivity()==null || getActivity().isFinishing())
				return;
			
			if(mTwoPane)
				loadTheme("110");
			else
				loadTheme("17");
			
			displayEarnedPoints();
			
			MhcAppUser currentUser = MhcAppUser.getInstance();
			ListView listView = (ListView)rootView.findViewById(R.id.messageCenter_listView);
			MhcThemeManager.styleListViewDivider(listView);
			listView.setAdapter(new MessagesAdapter(getActivity(), currentUser.getMessageList()));
			
			// Listen for user clicking and selecting a message to display.
			if (currentUser.getMessageList().size() > 0) {
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Bundle args = new Bundle();
						args.putString("detail_type", "MessageDetail");
						// The click position is passed as the ID, so the detail page has to index
						// the same shared list in the same order.
						args.putString("detail_id",""+position);
						
						// Open the message details page
						MhcUIHelper.startNewActivity(MessageCenterMenuFragment.this.getActivity(), args, mTwoPane);
					}
				});
			} else {
				// There are no messages in their message center.
				UserMessage message = new UserMessage();
				message.setExcerpt(getResources().getString(R.string.noMessages));
				message.setId("0");
				message.setOpened(true);
				// No click listener is set in this branch, so the placeholder row cannot be
				// opened.
				currentUser.getMessageList().add(message);
			}
			
			MhcThemeManager.styleListBlock(rootView);
		}
	}

}
