/*
 * Shows the detail of one store purchase. onCreateView inflates the layout and reads the purchase
 * ID from the "user_item_id" argument. onActivityCreated then starts StoreOrderDetailTask, which
 * calls the "getUserStorePurchaseDetail" page API in the background with that ID as
 * "userPurchaseID" and keeps the response's "data". On the UI thread it fills the order fields and
 * adds optional links to the store item and to its reward fulfillment. The data field is written
 * by the background step and read only in onPostExecute after a successful result.
 */
package com.obberex.mhc;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhcsdk.NameValuePair;
import com.obberex.mhcsdk.tasks.MHCAsyncTask;
import com.obberex.mhcsdk.utils.Theme;
import com.obberex.mhcsdk.widgets.Icon;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class StoreOrderDetailFragment extends MhcFragment {

    private static final String TAG = "StoreOrderDetailFragment";
    /**
     * Set in doInBackground and read in onPostExecute; it is only assigned when the API status is
     * "success".
     */
    JSONObject data;
    /**
     * Stays null when the arguments lack "user_item_id"; the null is still sent as the request
     * parameter.
     */
    String itemID;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setTitle(getResources().getString(R.string.order_detail));

        // The same page ID is passed to the API call and to loadTheme after the result arrives.
        setPageId("109");

        this.rootView = inflater.inflate(R.layout.store_order_detail_layout, container, false);

        if (getArguments().containsKey("user_item_id")) {
            this.itemID = getArguments().getString("user_item_id");
        }

        return this.rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // task and context are not declared in this class and come from MhcFragment.
        task = new StoreOrderDetailTask(context);

        task.execute((Void) null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem onMenu = menu.findItem(R.id.action_infoContent);
        // Hides the info action for this screen only.
        onMenu.setVisible(false);
    }

    private class StoreOrderDetailTask extends MHCAsyncTask {

        public StoreOrderDetailTask(Context context) {

            super(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {

                // Make call to API
                List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                nvps.add(new NameValuePair("userPurchaseID", itemID));

                // Make REST call to api and load theme for that api.

                JSONObject json = MhcUtils.makePageAPIAndThemeCalls("getUserStorePurchaseDetail", nvps, pageId);

                // Any status other than "success" records the error via setError and reports
                // failure; a missing "status" key throws instead and fails without setError.
                if (json.getString("status").equals("success")) {

                    data = json.getJSONObject("data");

                    if (json.has("extraData")) {
                        // extraData is optional and only forwarded when present.
                        setUnReportedPoints(json.getJSONObject("extraData"));
                    }

                } else {
                    setError(json);
                    return false;
                }
            } catch (Exception e) {
                // Any exception, including a missing "data" object, is logged and turns into a
                // false result, which leads to showError.
                Log.e(TAG, "Exception", e);
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            super.onPostExecute(success);

            if (!success) {
                showError();
            } else {

                Activity activity = getActivity();

                // The task can finish after the fragment has left its activity or while the
                // activity is closing; the views are not touched in that case.
                if (activity != null && !activity.isFinishing()) {

                    // load page for themes
                    loadTheme(pageId);


                    displayEarnedPoints();


                    // Each label is joined straight to its value below, with no separator added
                    // here.
                    String reference = getResources().getString(R.string.store_order_ref);
                    String item = getResources().getString(R.string.item);
                    String date = getResources().getString(R.string.store_date);
                    String amount = getResources().getString(R.string.store_amount);
                    String quantity = getResources().getString(R.string.store_quantity);
                    String total = getResources().getString(R.string.store_total_cost);
                    String status = getResources().getString(R.string.store_status);
                    
                    View contentBlock = rootView.findViewById(R.id.contentBlockView);
                             
                    MhcThemeManager.makeContentBlock(contentBlock);

                    String cancellationMessage = MhcUtils.parseJSON(data, "cancellationMessage", "");
                    


                    // The cancellation message view is only styled and shown when the response has
                    // a non-empty message.
                    if (!cancellationMessage.isEmpty()) {
                        
                        TextView mesgView = (TextView) rootView.findViewById(R.id.mesgView);
                        
                        MhcThemeManager.makeBody(mesgView);
                        mesgView.setText(cancellationMessage);
                        mesgView.setVisibility(View.VISIBLE);
                    }


                    TextView orderView = (TextView) rootView.findViewById(R.id.orderView);

                    MhcThemeManager.makeBody(orderView);

                    String orderRef = MhcUtils.parseJSON(data, "orderReference", "");
                    orderView.setText(reference + orderRef);


                    String storeItemName = MhcUtils.parseJSON(data, "storeItemName", "");

                    final String storeItemID = MhcUtils.parseJSON(data, "storeItemID", "");


                    TextView itemLblView = (TextView) rootView.findViewById(R.id.itemLblView);
                    MhcThemeManager.makeBody(itemLblView);
                    itemLblView.setText(item);
                    
                    
                    TextView itemView = (TextView) rootView.findViewById(R.id.itemView);

                    // Without an item ID the name is plain text; with one it becomes a link, for
                    // example ID 42 targets "Store/Item-42".
                    if (storeItemID.isEmpty()) {

                        MhcThemeManager.makeBody(itemView);

                    } else {

                        MhcThemeManager.makeLink(itemView);

                        final String targetMhc = "Store/Item-" + storeItemID;

                        itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // getActivity() is read at click time, not captured when the
                                // listener is set.
                                MhcUIHelper.navigateLink(getActivity(), targetMhc, mTwoPane);
                            }
                        });

                    }

                    itemView.setText(storeItemName);


                    TextView dateView = (TextView) rootView.findViewById(R.id.dateView);
                    MhcThemeManager.makeBody(dateView);
                    String purchaseDate = MhcUtils.parseJSON(data, "purchasedDate", "");
                    // The purchase date is reformatted from the yyyy-MM-dd pattern to the MMM dd,
                    // yyyy pattern.
                    dateView.setText(date + MhcUtils.formatDateString(purchaseDate, "yyyy-MM-dd" , "MMM dd, yyyy"));


                    TextView amountView = (TextView) rootView.findViewById(R.id.amountView);
                    MhcThemeManager.makeBody(amountView);
                    // One view shows either the entered amount or the quantity, chosen by
                    // userCanEnterAmount, which defaults to false.
                    boolean userCanEnterAmount = MhcUtils.parseJSONBoolean(data, "userCanEnterAmount", false);

                    if (userCanEnterAmount) {
                        String amountString = MhcUtils.parseJSON(data, "amountString", "");
                        amountView.setText(amount + amountString);
                    } else {
                        String qty = MhcUtils.parseJSON(data, "quantity", "");
                        amountView.setText(quantity + qty);
                    }


                    TextView totalCostView = (TextView) rootView.findViewById(R.id.totalCostView);
                    MhcThemeManager.makeBody(totalCostView);
                    String totalCostString = MhcUtils.parseJSON(data, "totalCostString", "");
                    totalCostView.setText(total + totalCostString);

                    TextView statusView = (TextView) rootView.findViewById(R.id.statusView);
                    MhcThemeManager.makeBody(statusView);


                    String orderStatus = MhcUtils.capitalize(MhcUtils.parseJSON(data, "orderStatus", ""));
                    statusView.setText(status + orderStatus);


                    final String userRewardFulfillmentID = MhcUtils.parseJSON(data, "userRewardFulfillmentID", "");

                    // The fulfillment bar only appears when the purchase has a fulfillment ID;
                    // tapping it opens FulfillmentDetail with that ID.
                    if (!userRewardFulfillmentID.isEmpty()) {

                        View rewardStatusBarView = rootView.findViewById(R.id.rewardStatusBarView);
                        
                        MhcThemeManager.styleFooterBar(rewardStatusBarView);

                        rewardStatusBarView.setVisibility(View.VISIBLE);


                        TextView rewardStatusLinkView = (TextView) rootView.findViewById(R.id.rewardStatusLinkView);
                        
                        MhcThemeManager.makeLink(rewardStatusLinkView);
                        MhcThemeManager.makeBodyEmphasis(rewardStatusLinkView);
                        
                        Icon chevron = (Icon)rootView.findViewById(R.id.chevron_iconView);
                        
                        MhcThemeManager.setIcon(chevron, Theme.CHEVRON_ICON);

                        rewardStatusBarView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                Bundle arguments = new Bundle();
                                arguments.putString("detail_type", "FulfillmentDetail");
                                arguments.putString("user_item_id", userRewardFulfillmentID);
                                MhcUIHelper.startNewActivity(getActivity(), arguments, mTwoPane);
                            }
                        });
                        
                        MhcUIHelper.addTouchFeedback(rewardStatusBarView);
                    }
                }
            }
        }
    }
}
