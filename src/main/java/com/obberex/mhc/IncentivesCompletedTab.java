/*
 * Builds the "completed" incentives tab from a JSON response, reusing the available tab's layouts.
 * For each entry in completedList it adds the insured name, then rows for each incentive with a
 * checkmark icon, then a row for every activity listed under that person, regardless of status.
 * Rows typed "incentive" open a detail screen keyed by the itemID held in the row tag. Other rows
 * link to the activity tracker only in the first section. The formatted earnedAmount fills the
 * totals view at the end. The stored activity and two-pane flag are read by the click listeners
 * when a row is tapped, and a JSONException ends the build while the partial view is still
 * returned.
 */
package com.obberex.mhc;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.mhc.data.MhcAppUser;
import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhcsdk.utils.Theme;
import com.obberex.mhcsdk.widgets.Icon;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IncentivesCompletedTab {

    /**
     * Host activity; it is used for inflation and view creation, and as the navigation source for
     * row taps.
     */
    FragmentActivity activity;
    /**
     * Passed to the navigation helpers so that tapped rows open in the caller's layout mode.
     */
    boolean mTwoPane = false;
    public static String TAG = "IncentivesCompletedTab";

    public IncentivesCompletedTab(FragmentActivity activ, boolean twoPane) {
        activity = activ;
        mTwoPane = twoPane;
    }

    /**
     * Builds a fresh, detached view tree on each call; the caller attaches the returned view.
     */
    public View getContent(JSONObject responseData) {

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Uses the same layout as the available tab, so the list container and totals view ids
        // match there.
        View view = inflater.inflate(R.layout.incentives_available_layout, null);

        LinearLayout paymentListView = (LinearLayout) view.findViewById(R.id.incentives_paymentsLayoutView);
        // Removes any children from the layout so that only the generated sections remain.
        paymentListView.removeAllViews();

        try {

            // Read before the loop, so a missing key fails before any section is added; it is used
            // only for the earned total.
            JSONObject incentivesData = responseData.getJSONObject("incentivesData");

            //add a section for each insured person to the content view
            JSONArray insuredList = responseData.getJSONArray("completedList");

            for (int i = 0; i < insuredList.length(); i++) {

                JSONObject insuredData = insuredList.getJSONObject(i);
                String insuredName = insuredData.getString("insuredName");

                TextView insuredNameText = new TextView(activity);
                MhcThemeManager.styleSectionTitleHd1(insuredNameText);
                insuredNameText.setText(insuredName);

                paymentListView.addView(insuredNameText);

                LinearLayout incentiveList = new LinearLayout(activity);
                incentiveList.setOrientation(LinearLayout.VERTICAL);
                incentiveList.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));


                JSONArray incentives = insuredData.getJSONArray("incentives");
                for (int j = 0; j < incentives.length(); j++) {


                    JSONObject incentive = incentives.getJSONObject(j);
                    // The list view is given only for layout params. The row is later added to the
                    // per-person incentiveList, not to this parent.
                    View rowView = inflater.inflate(R.layout.incentives_list_item_layout, paymentListView, false);
                    rowView.setId(incentive.getInt("id"));

                    //show the completed checkmark
                    Icon checkEmblem = (Icon) rowView.findViewById(R.id.check_iconView);
                    // Incentive rows get the completed checkmark, and their icon container, which
                    // the layout keeps hidden, is made visible.
                    MhcThemeManager.setIcon(checkEmblem, Theme.CHECKMARK_COMPLETE_ICON);

                    View iconContainer = rowView.findViewById(R.id.icon_container);
                    iconContainer.setVisibility(View.VISIBLE);

                    TextView amountText = (TextView) rowView.findViewById(R.id.inc_amtView);
                    MhcThemeManager.makeNumberBlock(amountText, Theme.INCENTIVES_BLOCK);

                    amountText.setText(incentive.getString("paymentString"));


                    TextView typeText = (TextView) rowView.findViewById(R.id.inc_nameView);
                    MhcThemeManager.makeHeading2(typeText);
                    typeText.setText(incentive.getString("name"));


                    Icon chevronIcon = (Icon) rowView.findViewById(R.id.chevron_iconView);
                    MhcThemeManager.setIcon(chevronIcon, Theme.CHEVRON_ICON);


                    String itemType = "incentive";
                    if (incentive.has("itemType"))
                        itemType = incentive.getString("itemType");

                    // A missing "itemType" counts as "incentive". Only incentive rows store an
                    // itemID tag and open the detail screen.
                    if (itemType.equals("incentive")) {
                        // Prefixing "" still yields the itemID string, which becomes the tag read
                        // back by IncentiveClickedListener.
                        rowView.setTag("" + incentive.getString("itemID"));
                        rowView.setOnClickListener(new IncentiveClickedListener());

                    } else {
                        // Non-incentive rows are tappable only in the first insured section (i ==
                        // 0); later sections hide the chevron and set no listener.
                        if (i == 0)
                            rowView.setOnClickListener(new ActivityClickedListener());
                        else
                            rowView.findViewById(R.id.chevron_iconView).setVisibility(View.INVISIBLE);

                    }


                    incentiveList.addView(rowView);
                    MhcUIHelper.addTouchFeedback(rowView);

                    //add the list divider
                    MhcThemeManager.addListDivider(activity, incentiveList);
                }


                //add the activities
                if (insuredData.has("activities")) {
                    JSONArray activities = insuredData.getJSONArray("activities");
                    for (int j = 0; j < activities.length(); j++) {


                        JSONObject activityData = activities.getJSONObject(j);

                        View rowView = inflater.inflate(R.layout.incentives_list_item_layout, paymentListView, false);
                        rowView.setId(activityData.getInt("id"));

                        //show the icon container
                        View iconContainer = rowView.findViewById(R.id.icon_container);
                        // The icon container is shown here too, but no checkmark icon is set on
                        // activity rows.
                        iconContainer.setVisibility(View.VISIBLE);

                        TextView amountText = (TextView) rowView.findViewById(R.id.inc_amtView);
                        MhcThemeManager.makeNumberBlock(amountText, Theme.INCENTIVES_BLOCK);
                        amountText.setText(activityData.getString("paymentString"));


                        TextView typeText = (TextView) rowView.findViewById(R.id.inc_nameView);
                        MhcThemeManager.makeHeading2(typeText);
                        typeText.setText(activityData.getString("name"));


                        Icon chevronIcon = (Icon) rowView.findViewById(R.id.chevron_iconView);
                        MhcThemeManager.setIcon(chevronIcon, Theme.CHEVRON_ICON);


                        // The tracker link is limited to the first insured section, and rows in
                        // later sections show no chevron.
                        if (i == 0)
                            rowView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // A tap is ignored when the activity tracker has no menu
                                    // position (-1).
                                    if (MhcAppUser.getInstance().getMenuPosition(MhcAppUser.Menu.ACTIVITY_TRACKER) == -1)
                                        return;

                                    MhcUIHelper.navigateLink(activity, "MyActivityTracker", mTwoPane);

                                }
                            });
                        else
                            rowView.findViewById(R.id.chevron_iconView).setVisibility(View.INVISIBLE);


                        incentiveList.addView(rowView);
                        MhcThemeManager.addListDivider(activity, incentiveList);

                    }
                }


                // The person's list is added after their name heading, so the sections alternate
                // between heading and list.
                paymentListView.addView(incentiveList);
            }


            //set up the totals
            TextView totalsTextView = (TextView) view.findViewById(R.id.totals_view);

            // The earned total comes from "incentivesData" and is formatted by
            // formatAmountAsString before display.
            String totalEarnedAmtStr = incentivesData.getString("earnedAmount");
            String totalAmtStr = MhcUtils.formatAmountAsString(totalEarnedAmtStr);

            totalsTextView.setText(totalAmtStr);
            MhcThemeManager.makeContentBlock(totalsTextView);
            MhcThemeManager.makeFiguresValue(totalsTextView);
            MhcThemeManager.styleListBlock(paymentListView);

        } catch (JSONException e) {
            // Only the exception message is logged; the partly built view is returned as is.
            Log.e(TAG, "Exception: " + e.getMessage());
        }

        return view;
    }

    /**
     * Opens the incentive detail screen for the itemID held in the tapped row's tag.
     */
    private class IncentiveClickedListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            Bundle arguments = new Bundle();
            arguments.putString("detail_type", "IncentiveDetail");
            // This requires the tag to have been set to the itemID when the row was built.
            arguments.putString("user_item_id", view.getTag().toString());
            arguments.putString("param2", "Incentives");

            MhcUIHelper.startNewActivity(activity, arguments, mTwoPane);

        }
    }

    /**
     * Navigates to the activity tracker unless that menu entry has no position.
     */
    private class ActivityClickedListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            if (MhcAppUser.getInstance().getMenuPosition(MhcAppUser.Menu.ACTIVITY_TRACKER) == -1)
                return;

            MhcUIHelper.navigateLink(activity, "MyActivityTracker", mTwoPane);

        }
    }
}
