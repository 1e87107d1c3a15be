/*
 * Builds the points summary screen around a circular progress chart. getContent reads "pointsData"
 * to fill the next-level figure and the summary label, and to set the chart's size and percentage
 * from current and next-level points. If the payload has a recommended reward, a tappable
 * recommendation block is shown. Otherwise an optional HTML summary description is rendered in a
 * WebView with a divider. Maxed-out users get a congratulations label and no center figure.
 */
package com.obberex.mhc;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhc.widgets.CircularProgressBar;
import com.obberex.mhcsdk.MhcUser;
import com.obberex.mhcsdk.utils.Theme;
import com.obberex.mhcsdk.widgets.Icon;

import org.json.JSONException;
import org.json.JSONObject;

//Points Summary UI helper
public class PointsSummaryTab {
    public static String TAG = "PointsSummaryTab";
    FragmentActivity activity;
    boolean mTwoPane = false;

    public PointsSummaryTab(FragmentActivity fragmentActivity, boolean twoPane) {
        activity = fragmentActivity;
        mTwoPane = twoPane;
    }

    /**
     * A JSONException stops filling at the failing key; the view is still returned with whatever
     * was set so far.
     */
    public View getContent(JSONObject contentData) {
        LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = vi.inflate(R.layout.points_summary_layout, null);

        MhcThemeManager.makeContentBlock(view.findViewById(R.id.contentBlockView));

        View recLayout = (View)view.findViewById(R.id.pointsSumm_rec);
        // The recommendation block is styled up front even though it only becomes visible when the
        // payload has a recommended reward.
        MhcThemeManager.styleRecommendedBlock(recLayout);
        MhcThemeManager.styleRecommendedItem(recLayout);

        Icon chevronImg = (Icon)recLayout.findViewById(R.id.chevron_iconView);
        MhcThemeManager.setIcon(chevronImg, Theme.CHEVRON_ICON);

        try {
            JSONObject pointsData = contentData.getJSONObject("pointsData");
            boolean maxedOut = pointsData.getBoolean("maxedOut");
            // nextLevelPoints starts at 0 so a null value still lets the percentage be computed
            // below.
            int nextLevelPoints = 0, currentLevelPoints, totalPoints = 0;

            if (!pointsData.isNull("nextLevelPoints")) {
                nextLevelPoints = pointsData.getInt("nextLevelPoints");
                String nextLevelText = MhcUtils.formatNumberAsString(nextLevelPoints);
                TextView nextLevelView = (TextView)view.findViewById(R.id.chart_bottomLabel1);
                MhcThemeManager.makeFiguresValue(nextLevelView);
                nextLevelView.setText(nextLevelText);
                // The figure is filled even when maxed out, but is only made visible when the user
                // is not maxed out.
                if (!maxedOut) {
                    nextLevelView.setVisibility(View.VISIBLE);
                }
            }

            TextView summLblView2 = (TextView)view.findViewById(R.id.chart_bottomLabel2);
            MhcThemeManager.makeFiguresLabel(summLblView2);
            summLblView2.setText(pointsData.getString("summaryDisplayText"));
            // The payload's summary text is always read first and then replaced, so
            // "summaryDisplayText" is required even for maxed-out users.
            if (maxedOut) {
                MhcThemeManager.makeFiguresValue(summLblView2);
                summLblView2.setText(activity.getResources().getString(R.string.congrats));
            }

            if (contentData.has("recommendedRewardItem")) {
                JSONObject reward = contentData.getJSONObject("recommendedRewardItem");
                // Read before any view changes, so a reward without "inAppLink" aborts before the
                // block is shown.
                String link = reward.getString("inAppLink");

                View recItem = view.findViewById(R.id.pointsSumm_rec);
                recItem.setVisibility(View.VISIBLE);

                recItem.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Opens the link with the tablet check as the two-pane flag, not the
                        // stored mTwoPane.
                        MhcUIHelper.navigateLink(activity, link, MhcUIHelper.isTablet(activity));
                    }
                });

                TextView nameView = (TextView) view.findViewById(R.id.recRewardView);
                nameView.setText(reward.getString("reward"));

                TextView descView = (TextView) view.findViewById(R.id.recDescView);
                String desc = reward.getString("description");
                if (reward.has("frequencyText")) {
                    // The frequency text, when present, goes on its own line below the
                    // description.
                    desc += "\n" + reward.getString("frequencyText");
                }
                descView.setText(desc);
            } else {
                // Falls back to an empty string when the key is absent, so nothing extra is shown
                // in that case.
                String summDesc = MhcUtils.parseJSON(contentData, "summaryDescription", "");
                if (!summDesc.isEmpty()) {
                    View divider = (View)view.findViewById(R.id.dividerView);
                    MhcThemeManager.styleDivider(divider, Theme.ARTICLE_DIVIDER);
                    divider.setVisibility(View.VISIBLE);

                    WebView wv = (WebView)view.findViewById(R.id.descView);
                    // loadWebView returns the WebView it loaded, so it is made visible only after
                    // the content has been set.
                    MhcUIHelper.loadWebView(activity, wv, summDesc).setVisibility(View.VISIBLE);
                }
            }

            currentLevelPoints = pointsData.getInt("currentLevelPoints");

            String progress = "";
            // Maxed-out users get an empty center label instead of their current points.
            if (!maxedOut)
                progress = MhcUtils.formatNumberAsString(currentLevelPoints);

            int chartWidth = MhcUIHelper.getDeviceWidth(activity);
            int margin = MhcUser.getInstance().theme.getCbBoundaryWidth();
            // The theme's content block boundary width is taken off so the chart fits inside the
            // block; for example 1200 - 48 = 1152 px.
            chartWidth = chartWidth - margin;
            int calculatedWidth = chartWidth;
            // In two-pane mode the chart gets a third of that width, e.g. 1152 / 3 = 384 px.
            if (mTwoPane)
                calculatedWidth = chartWidth / 3;

            CircularProgressBar circularProgressBar = (CircularProgressBar)view.findViewById(R.id.progressChart);
            MhcThemeManager.styleCircularChart(circularProgressBar, Theme.POINTS_CIRCLE_CHART);
            circularProgressBar.setSize(calculatedWidth);
            // Despite its name, this is the span of the current level: points earned so far plus
            // points still needed.
            totalPoints = nextLevelPoints + currentLevelPoints;
            int progressPercent = 0;
            // The guard avoids dividing by zero. For example 300 current and 700 to go gives 300 *
            // 100 / 1000 = 30, and integer division rounds down. With a null next-level value and
            // any current points above 0, the result is 100.
            if (totalPoints > 0)
                progressPercent = currentLevelPoints * 100 / totalPoints;
            circularProgressBar.setProgress(progressPercent);

            TextView summLblView1 = (TextView)view.findViewById(R.id.chart_centerLabel);
            MhcThemeManager.makeHighlightNumber(summLblView1);
            summLblView1.setText(progress);

        } catch (JSONException e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }

        return view;
    }
}
