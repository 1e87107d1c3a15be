/*
 * Shows the user's earned rewards in a list, fetching them with an API call off the main thread.
 * onCreateView inflates the layout and sets the title, page id and info URL, and onActivityCreated
 * starts EarnedRewardsTask. Its doInBackground fills the fulfillments list; its onPostExecute
 * applies the page theme, binds that list to the ListView and opens a detail screen on item tap.
 * The fulfillments field is shared between the background and UI steps and is read only after a
 * successful background run.
 */
package com.obberex.mhc;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obberex.mhc.adapters.UserFulfillmentAdapter;
import com.obberex.mhc.data.UserFulfillment;
import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * This Fragment lists the user's earned rewards.
 */

public class EarnedRewardsMenuFragment extends MhcFragment
{
	private final static String TAG = "EarnedRewardsMenuFragment";

    /**
     * Null until doInBackground reaches the data array; rebuilt from scratch on each run.
     */
    ArrayList<UserFulfillment> fulfillments;

    private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		setTitle(getResources().getString(R.string.earned_rewards));
        setPageId("100");
		
		rootView = inflater.inflate(R.layout.earned_rewards_layout, container, false);

        infoURL = MhcUtils.getInfoURL("EarnedRewards");

        setHasOptionsMenu(true);

        // Retaining the instance keeps this fragment, and the fields the task writes into, across
        // configuration changes.
        setRetainInstance(true);
		
		return rootView;
	}

	@Override
	public void onActivityCreated( Bundle savedInstanceState ) {

		super.onActivityCreated( savedInstanceState );

		// Started once the host activity exists; the result is handled in onPostExecute on the
		// main thread.
		task = new EarnedRewardsTask(context);
        task.execute(new Void[]{null});

	}

    // use an async task to retrieve the data (which is an API call)
    private class EarnedRewardsTask extends MHCAsyncTask
    {

        public EarnedRewardsTask(Context context) {
            super(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            JSONObject result;

            try {

                pageIds = new String[]{"100"};

                // get the json result from our server
                result = MhcUtils.makePageAPIAndThemeCalls("getUserRewardFulfillments", null, "100");

                // Any status other than success stores the response as the error and fails the
                // task, so onPostExecute shows the error instead of the list.
                if (!result.getString("status").equals("success")) {
                    setError(result);
                    return false;
                }

                if (result.has("extraData")) {
                    setUnReportedPoints(result.getJSONObject("extraData"));
                }

                // data is required. A missing key or a missing field in any entry throws and is
                // caught below, which fails the whole load rather than skipping that entry.
                JSONArray fulfillmentArray = result.getJSONArray("data");

                fulfillments = new ArrayList<>();

                for (int i = 0; i < fulfillmentArray.length(); i++) {
                    JSONObject fObj = fulfillmentArray.getJSONObject(i);

                    UserFulfillment fulfillment = new UserFulfillment();
                    fulfillment.setId(fObj.getString("userRewardFulfillmentID"));
                    fulfillment.setClientRewardId(fObj.getString("clientRewardID"));
                    fulfillment.setRewardName(fObj.getString("fulfilledRewardName"));
                    fulfillment.setAmount(fObj.getString("amountString"));
                    fulfillment.setStatus(MhcUtils.capitalize(fObj.getString("fulfillmentStatus")));

                    // convert it from the one format to MMM-dd-yyyy
                    fulfillment.setPendingDate(MhcUtils.formatDateString(fObj.getString("pendingDate"), "yyyy-MM-dd", "MMM-dd-yyyy"));

                    // convert it from the one format to MMM-dd-yyyy
                    fulfillment.setEarnedDate(MhcUtils.formatDateString(fObj.getString("earnedDate"), "yyyy-MM-dd", "MMM-dd-yyyy"));

                    fulfillment.setEarnedFromText("From: " + fObj.getString("earnedFromText"));

                    fulfillments.add(fulfillment);
                }
            } catch (Exception e) {
                // Parsing and network errors are only logged; returning false sends them to
                // showError.
                Log.e(TAG, e.toString());
                return false;
            }

            return true;

        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            // if we had an error then notify the user
            if( !success ) {
                showError();
                return;
            }

            // the user may have moved on
            if(  getActivity() == null || getActivity().isFinishing() ) {
                return;
            }

            // Loaded before the styling calls below, so the list uses this page's theme.
            loadTheme("100");

            displayEarnedPoints();

            ListView eList = (ListView) rootView.findViewById(R.id.earnedRewards_listView);
            MhcThemeManager.styleListViewDivider(eList);
            eList.setAdapter(new UserFulfillmentAdapter(getActivity(), fulfillments));
            // The click listener is attached only when there are items. position indexes the same
            // list the adapter shows, and the fulfillment id goes to the detail screen along with
            // detail_type FulfillmentDetail.
            if( fulfillments.size() > 0 ) {
                eList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view,
                                            int position, long id) {
                        Bundle bundle = new Bundle();
                        bundle.putString("detail_type", "FulfillmentDetail");
                        bundle.putString("user_item_id", fulfillments.get(position).getId());
                        MhcUIHelper.startNewActivity(getActivity(),bundle,mTwoPane);

                    }

                });
            }

            // style the list
            MhcThemeManager.styleListBlock(eList);

        }
    }
}
