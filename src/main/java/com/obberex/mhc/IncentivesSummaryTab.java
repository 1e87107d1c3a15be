/*
 * Builds the incentives summary tab. It reads earned and available amounts from "incentivesData",
 * and if both are zero it replaces the whole layout with a no-incentives message. Otherwise it
 * sizes a circular progress chart from the screen width and fills it with the percentage earned.
 * The earned amount goes in the chart centre and totalAmount below it. Finally it shows either a
 * recommended reward item that links in-app, or an HTML summaryDescription in a WebView. Themes
 * are applied through MhcThemeManager before any data is read, and a JSONException leaves the
 * partly filled view to be returned.
 */
package com.obberex.mhc;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhc.widgets.CircularProgressBar;
import com.obberex.mhcsdk.MhcUser;
import com.obberex.mhcsdk.utils.Theme;

import org.json.JSONException;
import org.json.JSONObject;

public class IncentivesSummaryTab {


    FragmentActivity activity;
    boolean mTwoPane = false;
    public static String TAG = "IncentivesSummaryTab";

    public IncentivesSummaryTab(FragmentActivity activ, boolean twoPane) {
        activity = activ;
        mTwoPane = twoPane;
    }

    /**
     * Returns a new detached view built from the response; it is either the summary layout or the
     * no-data message inside it.
     */
    public View getContent(JSONObject responseData) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.incentives_summary_layout, null);


        View contentBlock = view.findViewById(R.id.contentBlockView);
        MhcThemeManager.makeContentBlock(contentBlock);


        // The recommendation block is styled up front but only made visible later, when
        // "recommendedRewardItem" is present.
        View recView = view.findViewById(R.id.incentivesSumm_rec);
        MhcThemeManager.styleRecommendedBlock(recView);
        MhcThemeManager.styleRecommendedItem(recView);

        try {

            JSONObject incentivesData = responseData.getJSONObject("incentivesData");
            float earnedAmount = 0;
            String earnedAmountStr = "";


            // When "earnedAmount" is null or absent, earnedAmount stays 0 and the chart centre
            // shows an empty string.
            if (!incentivesData.isNull("earnedAmount")) {
                earnedAmount = Float.valueOf(incentivesData.getString("earnedAmount"));
                earnedAmountStr = MhcUtils.formatAmountAsString("" + earnedAmount);
            }
            float availableAmount = Float.parseFloat(incentivesData.getString("availableAmount"));

            // Both being zero means nothing to chart. The early return also means totalAmount
            // below is never 0 + 0.
            if (earnedAmount == 0 && availableAmount == 0) {
                //add the no data view
                View noDataView = inflater.inflate(R.layout.no_items_mesg_layout, null);

                MhcThemeManager.styleNoItemsBlock(noDataView, activity.getString(R.string.no_incentives_available));

                // The summary layout's root must be a ViewGroup; all of its children are swapped
                // for the single no-data view.
                ViewGroup layout = (ViewGroup) view;
                layout.removeAllViews();
                layout.addView(noDataView);

                return view;
            }

            int screenWidth = MhcUIHelper.getDeviceWidth(activity);

            // For example, a 1080 px screen with an 80 px boundary gives 1000. In two-pane mode it
            // becomes 1000 / 3 = 333 after integer division.
            int plotWidth = screenWidth - MhcUser.getInstance().theme.getCbBoundaryWidth();

            if (mTwoPane)
                plotWidth = plotWidth / 3;

            float totalPayments = Float.valueOf(incentivesData.getString("totalAmount"));
            String totalPaymentsStr = MhcUtils.formatAmountAsString("" + totalPayments);

            TextView label = (TextView) view.findViewById(R.id.chart_bottomLabel1);
            MhcThemeManager.makeFiguresLabel(label);
            label.setText(totalPaymentsStr);

            label.setVisibility (View.VISIBLE);

            label = (TextView) view.findViewById(R.id.chart_bottomLabel1);
            label.setText(activity.getString(R.string.earned_out_of));
            label.setVisibility (View.VISIBLE);

            CircularProgressBar cp = (CircularProgressBar) view.findViewById(R.id.progressChart);
            cp.setSize(plotWidth);
            MhcThemeManager.styleCircularChart(cp, Theme.INCENTIVE_CIRCLE_CHART);

            // The chart's whole equals available plus earned; it does not use the "totalAmount"
            // value read above.
            float totalAmount = availableAmount + earnedAmount;

            // This is truncated to an int percent. For example, earned 30 and available 70 give
            // 30, and earned 1 and available 2 give 33 (from 33.3).
            int progress = (int)(100 * earnedAmount / totalAmount);
            cp.setProgress(progress);

            TextView chartCenter = (TextView) view.findViewById(R.id.chart_centerLabel);
            MhcThemeManager.makeHighlightNumber(chartCenter);
            chartCenter.setText(earnedAmountStr);


            TextView bottomLabel = (TextView) view.findViewById(R.id.chart_bottomLabel2);
            MhcThemeManager.makeFiguresValue(bottomLabel);

            totalPaymentsStr = MhcUtils.formatAmountAsString("" + totalPayments);
            bottomLabel.setText(totalPaymentsStr);
            bottomLabel.setVisibility(View.VISIBLE);

            // A recommended item takes the place of the summary description, so only one of the
            // two is ever filled.
            if (responseData.has("recommendedRewardItem")) {
                JSONObject recommendedItem = responseData.getJSONObject("recommendedRewardItem");

                final String link = recommendedItem.getString("inAppLink");

                View recView1 = view.findViewById(R.id.incentivesSumm_rec);
                recView1.setVisibility(View.VISIBLE);
                recView1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The pane mode here comes from isTablet rather than the stored two-pane
                        // flag.
                        MhcUIHelper.navigateLink(activity, link, MhcUIHelper.isTablet(activity));
                    }
                });

                TextView rewardView = (TextView) view.findViewById(R.id.recRewardView);

                String reward = recommendedItem.getString("reward");
                rewardView.setText(reward);

                TextView recDescView = (TextView) view.findViewById(R.id.recDescView);
                String description = recommendedItem.getString("description");

                // The optional frequency text goes on its own line below the description.
                if (recommendedItem.has("frequencyText"))
                    description += "\n" + recommendedItem.getString("frequencyText");

                recDescView.setText(description);
            } else {
                // An empty result leaves the divider and web view in their inflated state.
                String summaryDescription = MhcUtils.parseJSON(responseData, "summaryDescription","");

                if (!summaryDescription.isEmpty()) {
                    View divider = view.findViewById(R.id.dividerView);
                    MhcThemeManager.styleDivider(divider, Theme.ARTICLE_DIVIDER);
                    divider.setVisibility(View.VISIBLE);
                    WebView description = (WebView) view.findViewById(R.id.descView);

                    // The view returned by loadWebView is the one made visible.
                    description = MhcUIHelper.loadWebView(activity, description, summaryDescription);

                    description.setVisibility(View.VISIBLE);
                }
            }
        }
        catch (JSONException e)
        {
            Log.e(TAG, "Exception: " + e.getMessage());
        }

        return  view;

    }


}
