/*
 * Builds the "available" incentives tab from a JSON response. For each entry in availableList it
 * adds a heading with the insured name, then a vertical list of rows for that person's incentives
 * and for any of their activities whose status is not "completed". It then writes the formatted
 * availableAmount into the totals view. Every row is inflated from one shared list-item layout and
 * styled through MhcThemeManager. The activity and two-pane flag stored at construction are read
 * again later by the click listeners when a row is tapped. A JSONException stops the build
 * partway, and the partly filled view is still returned.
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

public class IncentivesAvailableTab
{

    /**
     * Host activity; it is used to inflate and create views, and it is passed on to navigation
     * when a row is tapped.
     */
    FragmentActivity activity;
    /**
     * Passed unchanged to MhcUIHelper navigation calls, so that tapped rows open in the layout
     * mode the caller chose.
     */
    boolean mTwoPane = false;
    
    public static String TAG = "IncentivesAvailableTab";

    public IncentivesAvailableTab(FragmentActivity activity, boolean twoPane) {
        this.activity = activity;
        mTwoPane = twoPane;
    }

    /**
     * Builds a new, detached view tree on every call from the given response. The caller must
     * attach the returned view; inflating with a null root means the root's own layout params are
     * not applied here.
     */
    public View getContent(JSONObject responseData) {

        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View tabContent = inflater.inflate(R.layout.incentives_available_layout,null);


        LinearLayout paymentListView = (LinearLayout)tabContent.findViewById(R.id.incentives_paymentsLayoutView);
        // Clears any children declared in the layout so that only the sections generated below
        // appear.
        paymentListView.removeAllViews();

        //add a section for each insured person to the content view
        try {
            // Read first even though it is only used for the totals, so a missing "incentivesData"
            // key aborts before any section is built.
            JSONObject incentivesData = responseData.getJSONObject("incentivesData");
            JSONArray insuredList = responseData.getJSONArray("availableList");

            // Each insured entry adds two children in order: its name heading, then its row list,
            // so every list sits directly under its own name.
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
                JSONArray incentives;
                incentives = insuredData.getJSONArray("incentives");

                for (int j = 0; j < incentives.length(); j++) {


                    JSONObject incentiveData = incentives.getJSONObject(j);


                    // The list view is passed only to supply layout params; attachToRoot is false
                    // because the row is added to incentiveList instead.
                    View view = inflater.inflate(R.layout.incentives_list_item_layout, paymentListView, false);
                    // The view id comes from the JSON "id", so rows are identified by server ids
                    // rather than generated ones.
                    view.setId(incentiveData.getInt("id"));

                    TextView amountText = (TextView) view.findViewById(R.id.inc_amtView);
                    MhcThemeManager.makeNumberBlock(amountText, Theme.INCENTIVES_BLOCK);
                    amountText.setText(incentiveData.getString("paymentString"));

                    // The amount's container takes its left padding from the list block theme,
                    // while its top, right and bottom padding are kept as inflated.
                    int leftPad = MhcThemeManager.getElementAttribute(Theme.LIST_BLOCK, null, Theme.LEFT_PADDING);
                    View amountParent = (View)amountText.getParent();
                    amountParent.setPadding(leftPad, amountParent.getPaddingTop(),
                            amountParent.getPaddingRight(), amountParent.getPaddingBottom());


                    TextView typeText = (TextView) view.findViewById(R.id.inc_nameView);
                    MhcThemeManager.makeHeading2(typeText);
                    typeText.setText(incentiveData.getString("name"));


                    Icon chevronIcon = (Icon) view.findViewById(R.id.chevron_iconView);
                    MhcThemeManager.setIcon(chevronIcon, Theme.CHEVRON_ICON);


                    // A row without an "itemType" key is treated as an incentive and so opens the
                    // detail screen.
                    String itemType = "incentive";
                    if (incentiveData.has("itemType"))
                        itemType = incentiveData.getString("itemType");

                    if (itemType.equals("incentive")) {
                        // The tag holds the itemID string that IncentiveClickedListener reads back
                        // when the row is tapped.
                        view.setTag(incentiveData.getString("itemID"));
                        view.setOnClickListener(new IncentiveClickedListener());

                    } else {
                        // Only non-incentive rows in the first insured section (i == 0) link to
                        // the activity tracker. In later sections the chevron is hidden and the
                        // row gets no click listener.
                        if (i == 0)
                            view.setOnClickListener(new ActivityClickedListener());
                        else
                            chevronIcon.setVisibility(View.INVISIBLE);

                    }

                    MhcUIHelper.addTouchFeedback(view);
                    incentiveList.addView(view);

                    //add the list divider
                    MhcThemeManager.addListDivider(activity, incentiveList);
                }

                //add the activities that are not completed yet
                if (insuredData.has("activities")) {
                    JSONArray activities = insuredData.getJSONArray("activities");


                    for (int j = 0; j < activities.length(); j++) {


                        JSONObject activityData = activities.getJSONObject(j);

                        // getString throws if "status" is missing, which ends the whole build.
                        // Completed activities are left out of this tab.
                        if (!activityData.getString("status").equals("completed")) {

                            View view = inflater.inflate(R.layout.incentives_list_item_layout, paymentListView, false);
                            view.setId(activityData.getInt("id"));

                            TextView amountText = (TextView) view.findViewById(R.id.inc_amtView);
                            MhcThemeManager.makeNumberBlock(amountText, Theme.INCENTIVES_BLOCK);
                            amountText.setText(activityData.getString("paymentString"));

                            int leftPad = MhcThemeManager.getElementAttribute(Theme.LIST_BLOCK, null, Theme.LEFT_PADDING);
                            View amountParent = (View) amountText.getParent();
                            amountParent.setPadding(leftPad, amountParent.getPaddingTop(),
                                    amountParent.getPaddingRight(), amountParent.getPaddingBottom());


                            TextView typeText = (TextView) view.findViewById(R.id.inc_nameView);
                            MhcThemeManager.makeHeading2(typeText);
                            typeText.setText(activityData.getString("name"));


                            Icon chevronIcon = (Icon) view.findViewById(R.id.chevron_iconView);
                            MhcThemeManager.setIcon(chevronIcon, Theme.CHEVRON_ICON);


                            // The same rule as for non-incentive rows applies: the tracker link is
                            // active only in the first section, and later sections hide the
                            // chevron.
                            if (i == 0)
                                view.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        // A tap does nothing when getMenuPosition reports -1 for
                                        // the activity tracker menu entry.
                                        if (MhcAppUser.getInstance().getMenuPosition(MhcAppUser.Menu.ACTIVITY_TRACKER) == -1)
                                            return;

                                        MhcUIHelper.navigateLink(activity, "MyActivityTracker", mTwoPane);

                                    }
                                });
                            else
                                chevronIcon.setVisibility(View.INVISIBLE);


                            incentiveList.addView(view);

                            MhcThemeManager.addListDivider(activity, incentiveList);
                        }
                    }

                }

                paymentListView.addView(incentiveList);
            }



            //set up the totals
            TextView totalsTextView = (TextView)tabContent.findViewById(R.id.totals_view);

            // The amount arrives as a string and goes through formatAmountAsString for display.
            // The list block is styled only after every section has been added.
            String totalAvailableAmtStr = incentivesData.getString("availableAmount");
            String totalAmtStr = MhcUtils.formatAmountAsString(totalAvailableAmtStr);

            totalsTextView.setText(totalAmtStr);
            MhcThemeManager.makeContentBlock(totalsTextView);
            MhcThemeManager.makeFiguresValue(totalsTextView);
            MhcThemeManager.styleListBlock(paymentListView);
        }
        catch (JSONException e)
        {
            // Only the message is logged; the view built up to this point is still returned.
            Log.e(TAG, "Exception: " + e.getMessage());
        }

        return  tabContent;

    }


    /**
     * Opens an incentive detail screen for the row's itemID, labelled with the "Incentives" value
     * as param2.
     */
    private class IncentiveClickedListener implements View.OnClickListener
    {

        @Override
        public void onClick(View view) {


            Bundle arguments = new Bundle();
            arguments.putString("detail_type", "IncentiveDetail");
            // This requires the row's tag to have been set to the itemID when the row was built.
            arguments.putString("user_item_id", view.getTag().toString());
            arguments.putString("param2", "Incentives");

            MhcUIHelper.startNewActivity(activity, arguments, mTwoPane);

        }
    }
    /**
     * Sends the user to the activity tracker, unless that entry has no menu position.
     */
    private class ActivityClickedListener implements View.OnClickListener
    {

        @Override
        public void onClick(View v) {

            if (MhcAppUser.getInstance().getMenuPosition(MhcAppUser.Menu.ACTIVITY_TRACKER) == -1)
                return;

            MhcUIHelper.navigateLink(activity, "MyActivityTracker", mTwoPane);

        }
    }


}
