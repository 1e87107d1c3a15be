/*
 * Builds the assessment history view: a list of past submissions shown through a ListView backed
 * by AssessmentSubmissionsAdapter. An empty array hides the list and adds a "no history" message
 * instead. Otherwise each JSON entry is copied into a GenericItem before the adapter is attached.
 */
package com.obberex.mhc;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.mhc.adapters.AssessmentSubmissionsAdapter;
import com.obberex.mhc.data.GenericItem;
import com.obberex.mhc.helpers.MhcThemeManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssessmentHistoryTab {

	public static String TAG = "AssessmentHistoryTab";
	FragmentActivity activity;
	boolean mTwoPane = false;

	public AssessmentHistoryTab(FragmentActivity act, boolean twoPane) {
		activity = act;
		mTwoPane = twoPane;
	}

	public View getContent(JSONArray data) {
		LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout =  (LinearLayout)li.inflate(R.layout.assessment_submissions_layout, null);
		ListView itemsLayout = (ListView) layout.findViewById(R.id.listView);
		View item;
		
		try {
			// For an empty history, the message view is added below the hidden ListView inside the
			// same layout.
			if (data.length() == 0) {// no items
				item = li.inflate(R.layout.no_items_mesg_layout, null);
				MhcThemeManager.styleNoItemsBlock(item, activity.getResources().getString(R.string.no_assessment_history));
				itemsLayout.setVisibility(View.GONE);// hide
				LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				layout.addView(item, p);
			}
			else {
				ArrayList<GenericItem> al = new ArrayList<GenericItem>();
				for (int i=0; i < data.length(); i++) {
					JSONObject json = data.getJSONObject(i);
					GenericItem gi = new GenericItem();
					gi.setId(json.getString(("assessmentSubmissionID")));
					gi.setName(json.getString(("name")));
					// The date is passed on in its raw server form, and any formatting is left to
					// the adapter.
					gi.setDate(json.getString(("dateSubmitted")));
					// When primaryScoreName is present, primaryScoreString must be present too, or
					// a JSONException is thrown.
					if (json.has("primaryScoreName")) {
						gi.setText1(json.getString("primaryScoreName"));
						gi.setText2(json.getString("primaryScoreString"));
					}
					al.add(gi);
				}
				itemsLayout.setAdapter(new AssessmentSubmissionsAdapter(activity, al, mTwoPane));
				MhcThemeManager.styleListViewDivider(itemsLayout);
				MhcThemeManager.styleListBlock(itemsLayout);
			}
		}
		catch (JSONException e) {
			Log.e(TAG, "Exception: " + e.getMessage());
		}
		
		return layout;
	}
}
