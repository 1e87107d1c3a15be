/*
 * Builds the "points available" screen from a JSON payload and returns it as one inflated view.
 * getContent fills the figures block from "pointsData": total points, next-level points or a
 * congratulations text, and the completed level's image and name. On tablets it also loads a chart
 * into a WebView. It then builds list rows from the first section of "availableList": incentives
 * first, then any activities not yet completed. Each row gets a click listener, and the listeners
 * use the activity and two-pane flag stored by the constructor to open a detail screen or the
 * activity tracker.
 */
package com.obberex.mhc;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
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

//Points Available UI helper
public class PointsAvailableTab {
    public static String TAG = "PointsAvailableTab";
    /**
     * Used to inflate layouts, read resources and as the navigation context for the click
     * listeners.
     */
    FragmentActivity activity;
    /**
     * Passed through to every navigation call so the target opens in the right pane layout.
     */
    boolean mTwoPane = false;

    public PointsAvailableTab(FragmentActivity fragmentActivity, boolean twoPane) {
        activity = fragmentActivity;
        mTwoPane = twoPane;
    }

    /**
     * Any JSONException from a required key ends the fill at that point, so the caller still gets
     * a view, styled but only filled up to the failing key.
     */
    public View getContent(JSONObject contentData) {
        LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the caller decides where the returned view is attached.
        final View view = vi.inflate(R.layout.points_available_layout, null);

        View contentBlock = (View)view.findViewById(R.id.contentBlockView);
        MhcThemeManager.makeContentBlock(contentBlock);

        TextView levelLabelView = (TextView)view.findViewById(R.id.level_label);
        MhcThemeManager.makeFiguresLabel(levelLabelView);

        TextView totalLabelView = (TextView)view.findViewById(R.id.total_label);
        MhcThemeManager.makeFiguresLabel(totalLabelView);

        TextView nextLabelView = (TextView)view.findViewById(R.id.nextlevel_label);
        MhcThemeManager.makeFiguresLabel(nextLabelView);

        TextView headerView = (TextView)view.findViewById(R.id.points_listHdrView);
        MhcThemeManager.styleSectionTitleHd1(headerView);

        LinearLayout pointsListView = (LinearLayout)view.findViewById(R.id.pointsAvailable_pointsListView);
        // Read once here and reused below for both the level label gravity and whether the chart
        // is shown.
        boolean isTablet = MhcUIHelper.isTablet(activity);

        try {
            JSONObject pointsData = contentData.getJSONObject("pointsData");
            // Required key: if "maxedOut" is missing, nothing below is filled.
            boolean maxedOut = pointsData.getBoolean("maxedOut");

            TextView totalPtsView = (TextView)view.findViewById(R.id.pointsAvailable_TotalView);
            MhcThemeManager.makeFiguresValue(totalPtsView);
            String totalPointsStr = MhcUtils.formatNumberAsString(pointsData.getInt("totalPoints"));
            totalPtsView.setText(totalPointsStr);

            TextView nextLevelView = (TextView)view.findViewById(R.id.pointsAvailable_NextLevelView);
            MhcThemeManager.makeFiguresValue(nextLevelView);
            // When maxed out, "nextLevelPoints" is never read, so the payload may leave it out.
            if (!maxedOut) {
                String nextLevelPtsStr = MhcUtils.formatNumberAsString(pointsData.getInt("nextLevelPoints"));
                nextLevelView.setText(nextLevelPtsStr);
            } else {
                MhcThemeManager.makeBodyEmphasis(nextLevelView);
                nextLevelView.setText(activity.getResources().getString(R.string.congrats));
            }

            View levelLayout = (View) view.findViewById(R.id.reward_level);
            ImageView imageView = (ImageView) levelLayout.findViewById(R.id.reward_imageView);
            // This inner catch takes any exception, not only JSON errors, so a missing or
            // non-integer "completedLevelImage" shows the level1 drawable instead of aborting the
            // screen.
            try {
                imageView.setImageResource(pointsData.getInt("completedLevelImage"));
            } catch (Exception ex) {
                imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.level1));
            }
            TextView completedLevelView = (TextView)levelLayout.findViewById(R.id.rewardlabel_textView);
            completedLevelView.setText(pointsData.getString("completedLevelName"));
            if (isTablet) {
                completedLevelView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
            }

            // Phones skip the chart entirely, so "chartURL" is only required on tablets.
            if (isTablet) {
                WebView chartWV = (WebView) view.findViewById(R.id.points_historyChartView);
                WebSettings webSettings = chartWV.getSettings();
                webSettings.setJavaScriptEnabled(true);
                String chartURL = contentData.getString("chartURL");
                // A fixed path segment plus the large-size marker is appended to the
                // server-provided base URL.
                chartURL = chartURL + "54/L/";
                chartWV.loadUrl(chartURL);
                chartWV.setVisibility(View.VISIBLE);
            }

            // Only the first section is rendered; an empty array leaves the list container empty
            // and unstyled.
            JSONArray sectionList = contentData.getJSONArray("availableList");
            if (sectionList.length() > 0) {
                JSONObject section = sectionList.getJSONObject(0);

                LinearLayout itemsLayout = new LinearLayout(activity);
                itemsLayout.setOrientation(LinearLayout.VERTICAL);
                itemsLayout.setLayoutParams(new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

                JSONArray incentives = section.getJSONArray("incentives");
                // Each incentive becomes one row followed by a divider, so the list ends with a
                // divider after the last row.
                for (int i=0; i < incentives.length(); i++) {
                    JSONObject item = incentives.getJSONObject(i);
                    // Items are inflated with no parent, so root layout params from the item XML
                    // are dropped until the row is added to itemsLayout.
                    View listItem = vi.inflate(R.layout.points_available_item_layout, null);

                    // Touch feedback is added before the row is styled or given a listener; it
                    // only depends on the row view itself.
                    MhcUIHelper.addTouchFeedback(listItem);

                    TextView pointsView = (TextView)listItem.findViewById(R.id.pa_pointsView);
                    // The value is styled before the text is set; the order does not matter for a
                    // plain TextView.
                    MhcThemeManager.makeNumberBlock(pointsView, Theme.POINTS_BLOCK);
                    pointsView.setText("" + item.getInt("paymentAmount"));

                    //Left padding of the list block goes on the points view's parent
                    int padding = MhcThemeManager.getElementAttribute(Theme.LIST_BLOCK,null, Theme.LEFT_PADDING);
                    View pointsViewParent = (View)pointsView.getParent();
                    pointsViewParent.setPadding(padding, pointsViewParent.getPaddingTop(), pointsViewParent.getPaddingRight(),
                            pointsViewParent.getPaddingBottom());

                    TextView nameView = (TextView)listItem.findViewById(R.id.pa_pointsDescView);
                    MhcThemeManager.makeHeading2(nameView);
                    nameView.setText(item.getString("name"));

                    // "frequencyText" is optional; without it the limit view keeps whatever the
                    // layout gives it.
                    if (item.has("frequencyText")) {
                        TextView freqView = (TextView)listItem.findViewById(R.id.pa_pointsLimitView);
                        MhcThemeManager.makeBody(freqView);
                        freqView.setText(item.getString("frequencyText"));
                    }

                    Icon chevronImg = (Icon)listItem.findViewById(R.id.chevron_iconView);
                    MhcThemeManager.setIcon(chevronImg, Theme.CHEVRON_ICON);

                    itemsLayout.addView(listItem);

                    MhcThemeManager.addListDivider(activity, itemsLayout);

                    // Items without "itemType" count as incentives; any other value makes the row
                    // open the activity tracker instead.
                    String itemType = "incentive";
                    if (item.has("itemType"))
                        itemType = item.getString("itemType");
                    if (itemType.equals("incentive")) {
                        // The item ID is kept as the view tag because IncentiveClickedListener
                        // reads it back from the clicked view; incentive items therefore need
                        // "itemID".
                        listItem.setTag(item.getString("itemID"));
                        listItem.setOnClickListener(new IncentiveClickedListener());
                    } else {
                        listItem.setOnClickListener(new ActivityClickedListener());
                    }
                }

                // "activities" is optional, but when present each entry needs "status", and
                // entries with status "completed" are skipped.
                if (section.has("activities")) {
                    JSONArray activities = section.getJSONArray("activities");
                    for (int i=0; i < activities.length(); i++) {
                        JSONObject item = activities.getJSONObject(i);
                        String itemStatus = item.getString("status");

                        if (!itemStatus.equals("completed")) {
                            // Unlike the incentive rows, this passes the list as parent with
                            // attachToRoot false so the row's root layout params from XML are
                            // kept, while the row itself is added to itemsLayout below.
                            View listItem = vi.inflate(R.layout.points_available_item_layout, pointsListView, false);
                            // The server ID becomes the view ID; it is not read back by the click
                            // handler, which only opens the tracker.
                            listItem.setId(item.getInt("id"));

                            TextView pointsView = (TextView)listItem.findViewById(R.id.pa_pointsView);
                            pointsView.setText("" + item.getInt("paymentAmount"));
                            MhcThemeManager.makeNumberBlock(pointsView, Theme.POINTS_BLOCK);

                            TextView nameView = (TextView)listItem.findViewById(R.id.pa_pointsDescView);
                            MhcThemeManager.makeHeading2(nameView);
                            nameView.setText(item.getString("name"));

                            Icon chevronImg = (Icon)listItem.findViewById(R.id.chevron_iconView);
                            MhcThemeManager.setIcon(chevronImg, Theme.CHEVRON_ICON);

                            MhcUIHelper.addTouchFeedback(listItem);
                            listItem.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // A menu position of -1 means the activity tracker is not in
                                    // the user's menu, so the tap does nothing.
                                    boolean isAuthorized = MhcAppUser.getInstance().getMenuPosition(MhcAppUser.Menu.ACTIVITY_TRACKER) != -1;
                                    if (!isAuthorized)
                                        return;

                                    MhcUIHelper.navigateLink(activity, "MyActivityTracker", mTwoPane);
                                }
                            });

                            itemsLayout.addView(listItem);

                            MhcThemeManager.addListDivider(activity, itemsLayout);
                        }
                    }
                }

                // The whole list is added as one child so styleListBlock below applies to the
                // finished list.
                pointsListView.addView(itemsLayout);
                MhcThemeManager.styleListBlock(pointsListView);
            }

        } catch (JSONException e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }

        return view;
    }

    /**
     * Opens the point detail screen for the incentive whose ID was stored as the row's tag.
     */
    private class IncentiveClickedListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Bundle arguments = new Bundle();
            arguments.putString("detail_type", "PointDetail");
            // Relies on the tag set for incentive rows; a row without a tag would throw here.
            arguments.putString("user_item_id", view.getTag().toString());
            arguments.putString("param2", "Points");

            MhcUIHelper.startNewActivity(activity, arguments, mTwoPane);
        }
    }

    /**
     * Used for non-incentive items in the incentive list; it applies the same menu check as the
     * activity rows before opening the tracker.
     */
    private class ActivityClickedListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            boolean isAuthorized = MhcAppUser.getInstance().getMenuPosition(MhcAppUser.Menu.ACTIVITY_TRACKER) != -1;
            if (!isAuthorized)
                return;
            MhcUIHelper.navigateLink(activity, "MyActivityTracker", mTwoPane);
        }
    }
}
