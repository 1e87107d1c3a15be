/*
 * Builds the store's order history view. The header totals come from orderSummary, and each entry
 * of jsonResponse's "data" array becomes a UserFulfillment row shown through
 * UserFulfillmentAdapter. Tapping a row opens the StoreOrderDetail screen with that order's id.
 */
package com.obberex.mhc;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.mhc.adapters.UserFulfillmentAdapter;
import com.obberex.mhc.data.UserFulfillment;
import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreOrdersTab {
    public static String TAG = "StoreOrdersTab";

    FragmentActivity activity;
    View contentView;
    boolean mTwoPane = false;
    JSONArray ordersData;

    public StoreOrdersTab(FragmentActivity act, boolean twoPane) {
        this.activity = act;
        this.mTwoPane = twoPane;
    }

    public View getContent(JSONObject orderSummary, JSONObject jsonResponse) {

        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.contentView = inflater.inflate(R.layout.store_orders_layout, null);

        final String totalEarned = activity.getResources().getString(R.string.store_total_earned);
        final String available = activity.getResources().getString(R.string.store_available);
        final String spent = activity.getResources().getString(R.string.store_spent);

        try {
            // A missing "data" array is caught below and the view comes back with unset headers
            // and no list.
            this.ordersData = jsonResponse.getJSONArray("data");

            View contentBlock = this.contentView.findViewById(R.id.contentBlock);

            MhcThemeManager.makeContentBlock(contentBlock);
            
            TextView totalEarnedView = (TextView) this.contentView.findViewById(R.id.earnedView);
            
            MhcThemeManager.makeHeading3(totalEarnedView);
            // Each total falls back to "0" when its key is absent from orderSummary.
            String totalEarnedString = MhcUtils.parseJSON(orderSummary, "totalEarnedString", "0");
            totalEarnedView.setText(totalEarned + totalEarnedString);


            TextView availableView = (TextView) this.contentView.findViewById(R.id.availableView);
            
            MhcThemeManager.makeHeading3(availableView);
            String balance = MhcUtils.parseJSON(orderSummary, "balanceString", "0");
            availableView.setText(available + balance);


            TextView spentView = (TextView) this.contentView.findViewById(R.id.spentView);
            MhcThemeManager.makeHeading3(spentView);
            String totalSpentString = MhcUtils.parseJSON(orderSummary, "totalSpentString", "0");
            spentView.setText(spent + totalSpentString);


            final ArrayList<UserFulfillment> fulfillments = new ArrayList<UserFulfillment>();
            // Every order needs all five keys; one missing key throws, ends parsing, and skips the
            // adapter setup below, leaving the list empty.
            for (int i = 0; i < this.ordersData.length(); i++) {
                JSONObject orderJson = this.ordersData.getJSONObject(i);
                UserFulfillment uf = new UserFulfillment();
                uf.setId(orderJson.getString("id"));
                uf.setRewardName(orderJson.getString("storeItemName"));
                // The order's total cost is stored in the model's "earned from" slot so the shared
                // adapter can display it.
                uf.setEarnedFromText(orderJson.getString("totalCostString"));

                String orderStatus = orderJson.getString("orderStatus");

                uf.setStatus(MhcUtils.capitalize(orderStatus));

                String purchasedDate = orderJson.getString("purchasedDate");

                // This list uses the MMM-dd-yyyy pattern, which differs from the detail screen's
                // MMM dd, yyyy.
                uf.setEarnedDate(MhcUtils.formatDateString(purchasedDate, "yyyy-MM-dd", "MMM-dd-yyyy"));


                fulfillments.add(uf);
            }

            ListView pv =  (ListView) this.contentView.findViewById(R.id.orders_listView);
            
            MhcThemeManager.styleListViewDivider(pv);

            // Adapter over the parsed orders
            UserFulfillmentAdapter adapter = new UserFulfillmentAdapter(activity, fulfillments);
            pv.setAdapter(adapter);

            // The click listener is only attached when at least one order was parsed.
            if (fulfillments.size() > 0) {

                pv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    public void onItemClick(AdapterView<?> a, View v, int i, long id) {

                        Bundle arguments = new Bundle();
                        arguments.putString("detail_type", "StoreOrderDetail");
                        // Position i is used as an index into fulfillments, the same list that was
                        // given to the adapter.
                        arguments.putString("user_item_id", fulfillments.get(i).getId());
                        MhcUIHelper.startNewActivity(activity, arguments, mTwoPane);

                    }
                });
            }
            
            MhcThemeManager.styleListBlock(pv);
            
        } catch (JSONException e) {
            // The failure is only printed; nothing is logged under TAG here, unlike in the items
            // tab.
            e.printStackTrace();
        }

        return this.contentView;
    }


}
