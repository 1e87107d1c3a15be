/*
 * Builds the points rewards screen, reusing the "points available" layout with its header
 * retitled. getContent fills the same figures block from "pointsData", shows a chart on tablets,
 * and lays out one tile per entry in "rewardsList". On phones the tiles stack in a single list
 * with dividers. On tablets they go into centered horizontal rows that are created before the data
 * is read: two rows in landscape, four in portrait.
 */
package com.obberex.mhc;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//Points Reward UI Helpers
public class PointsRewardsTab {
    public static String TAG = "PointsRewardsUIHelper";
    FragmentActivity activity;
    boolean mTwoPane = false;

    public PointsRewardsTab(FragmentActivity fragmentActivity, boolean twoPane) {
        activity = fragmentActivity;
        mTwoPane = twoPane;
    }

    public View getContent(JSONObject contentData) {
        LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Same layout as the available tab; only the header text and the list contents differ.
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
        headerView.setText(activity.getResources().getString(R.string.points_rewards));

        LinearLayout pointsListView = (LinearLayout)view.findViewById(R.id.pointsAvailable_pointsListView);
        // Built but not used in the code shown.
        LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        boolean isTablet = MhcUIHelper.isTablet(activity);
        boolean isLandscape = MhcUIHelper.isInLandscapeMode(activity);
        LinearLayout rowLayout = null;
        LinearLayout rowLayout2 = null;
        LinearLayout rowLayout3 = null;
        LinearLayout rowLayout4 = null;
        // The row containers exist only on tablets; on phones they stay null and the tile loop
        // adds straight to pointsListView instead.
        if (isTablet) {
            rowLayout = new LinearLayout(activity);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            rowLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            pointsListView.addView(rowLayout);

            rowLayout2 = new LinearLayout(activity);
            rowLayout2.setOrientation(LinearLayout.HORIZONTAL);
            rowLayout2.setGravity(Gravity.CENTER_HORIZONTAL);
            pointsListView.addView(rowLayout2);

            // Portrait tablets get four rows because each row holds only three tiles there.
            if (!isLandscape) {
                rowLayout3 = new LinearLayout(activity);
                rowLayout3.setOrientation(LinearLayout.HORIZONTAL);
                rowLayout3.setGravity(Gravity.CENTER_HORIZONTAL);
                pointsListView.addView(rowLayout3);

                rowLayout4 = new LinearLayout(activity);
                rowLayout4.setOrientation(LinearLayout.HORIZONTAL);
                rowLayout4.setGravity(Gravity.CENTER_HORIZONTAL);
                pointsListView.addView(rowLayout4);
            }
        }

        // A JSONException ends filling at the failing key; rows added so far stay, and the view is
        // still returned.
        try {
            JSONObject pointsData = contentData.getJSONObject("pointsData");
            boolean maxedOut = pointsData.getBoolean("maxedOut");

            TextView totalPtsView = (TextView)view.findViewById(R.id.pointsAvailable_TotalView);
            MhcThemeManager.makeFiguresValue(totalPtsView);
            totalPtsView.setText(MhcUtils.formatNumberAsString(pointsData.getInt("totalPoints")));

            TextView nextLevelView = (TextView)view.findViewById(R.id.pointsAvailable_NextLevelView);
            MhcThemeManager.makeFiguresValue(nextLevelView);
            if (!maxedOut) {
                nextLevelView.setText(MhcUtils.formatNumberAsString(pointsData.getInt("nextLevelPoints")));
            } else {
                // The maxed-out case sets its look directly here: small system text in dark grey
                // instead of the figures style.
                nextLevelView.setTextAppearance(activity, android.R.style.TextAppearance_Small);
                nextLevelView.setTextColor(activity.getResources().getColor(R.color.textColorDarkGrey));
                nextLevelView.setText(activity.getResources().getString(R.string.congrats));
            }

            View levelLayout = view.findViewById(R.id.reward_level);
            ImageView imageView = (ImageView) levelLayout.findViewById(R.id.reward_imageView);
            // The inner catch takes any exception, so a bad or missing "completedLevelImage" falls
            // back to level1.
            try {
                imageView.setImageResource(pointsData.getInt("completedLevelImage"));
            } catch (Exception ex) {
                imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.level1));
            }
            TextView completedLevelView = (TextView)levelLayout.findViewById(R.id.rewardlabel_textView);
            completedLevelView.setText(pointsData.getString("completedLevelName"));
            if (isTablet) {
                completedLevelView.setGravity(Gravity.CENTER);
            }

            if (isTablet) {
                WebView chartWV = (WebView)view.findViewById(R.id.points_historyChartView);
                WebSettings webSettings = chartWV.getSettings();
                webSettings.setJavaScriptEnabled(true);
                String chartURL = contentData.getString("chartURL");
                // A fixed segment and the large-size marker are added to the server's base URL.
                chartURL += "58/L/";
                chartWV.loadUrl(chartURL);
                chartWV.setVisibility(View.VISIBLE);
            }

            JSONArray rewardList = contentData.getJSONArray("rewardsList");
            // MAX_COLUMNS and MAX_COLUMNS_LANDSCAPE only set the tile width; how many tiles go in
            // each row is set separately by the rowIndex checks below.
            int rewardIndex = 0, rowIndex = 0, MAX_COLUMNS = 4, MAX_COLUMNS_LANDSCAPE = 6;
            int itemsPerRow = MAX_COLUMNS;
            int deviceWidth = MhcUIHelper.getDeviceWidth(activity);
            int itemWidth;
            // Integer arithmetic; for example a 1400 px wide device gives 1400 * 5 / 7 = 1000 px
            // for the tiles.
            deviceWidth = deviceWidth * 5 / 7;  //rewards use 5/7 of the device width
            if (isLandscape) {
                itemsPerRow = MAX_COLUMNS_LANDSCAPE;
            }
            // With 1000 px that is 1000 / 4 = 250 px per tile in portrait and 1000 / 6 = 166 px in
            // landscape, and the fraction is dropped.
            itemWidth = deviceWidth / itemsPerRow;

            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT );
            // The margins are raw pixel values, not dp, so they look smaller on denser screens.
            lparams.setMargins(5, 5, 5, 5);
            lparams.gravity = Gravity.CENTER;

            // rewardIndex walks the JSON array while rowIndex counts placed tiles; both advance
            // once per reward.
            while(rewardIndex < rewardList.length()) {
                JSONObject rewardItem = rewardList.getJSONObject(rewardIndex);
                rewardIndex++;

                View listItem = vi.inflate(R.layout.points_reward_item_layout, null);

                TextView pointsView = (TextView)listItem.findViewById(R.id.pr_pointsLevelView);
                MhcThemeManager.makeFiguresLabel(pointsView);
                pointsView.setText(rewardItem.getString("pointThreshold"));

                String levelImage = "level";
                // Without "level" the name stays "level", and getIdentifier returns 0 if no
                // drawable has that name.
                if (rewardItem.has("level"))
                    levelImage += rewardItem.getString("level");
                imageView = (ImageView)listItem.findViewById(R.id.reward_imageView);

                imageView.setImageResource(activity.getResources().getIdentifier(levelImage, "drawable", activity.getPackageName()));

                TextView nameView = (TextView)listItem.findViewById(R.id.rewardlabel_textView);
                nameView.setText(rewardItem.getString("name"));

                TextView pointsAmtView = (TextView)listItem.findViewById(R.id.pr_pointsAmtView);
                MhcThemeManager.makeFiguresLabel(pointsAmtView);
                // Removes ".00" wherever it appears, so "25.00" shows as "25".
                pointsAmtView.setText(rewardItem.getString("paymentString").replace(".00",""));

                if (isTablet) {
                    // The same params object is shared by every tile; it is only read when a tile
                    // is laid out, so sharing is harmless as long as nothing changes it later.
                    listItem.setLayoutParams(lparams);
                    if (isLandscape) {
                        // In landscape the first five tiles (rowIndex 0 to 4) go in row one and
                        // every later tile goes in row two.
                        if (rowIndex < 5) {
                            rowLayout.addView(listItem);
                        } else {
                            rowLayout2.addView(listItem);
                        }
                    } else {
                        // In portrait tiles fill rows of three: indexes 0-2, 3-5 and 6-8, and
                        // index 9 onward all go in the fourth row.
                        if (rowIndex < 3) {
                            rowLayout.addView(listItem, lparams);
                        } else if (rowIndex < 6) {
                            rowLayout2.addView(listItem, lparams);
                        } else if (rowIndex < 9) {
                            rowLayout3.addView(listItem, lparams);
                        } else {
                            rowLayout4.addView(listItem, lparams);
                        }
                    }
                } else {
                    // Phones get a plain vertical list with a divider after every tile.
                    pointsListView.addView(listItem);
                    MhcThemeManager.addListDivider(activity, pointsListView);
                }

                rowIndex++;
            }

            MhcThemeManager.styleListBlock(pointsListView);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return view;
    }

}
