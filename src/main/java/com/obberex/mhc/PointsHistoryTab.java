/*
 * Builds the points history screen: a sized WebView chart loaded from the payload's "chartURL" and
 * a ListView of completed incentives. getContent converts the first cycle of "historyList" into
 * GenericItem entries (date, name, payment text) and hands them to a PointsAdapter. The two-pane
 * flag picks the size marker appended to the chart URL.
 */
package com.obberex.mhc;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.mhc.adapters.PointsAdapter;
import com.obberex.mhc.data.GenericItem;
import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//Points History UI helper
public class PointsHistoryTab {
    public static String TAG = "PointsHistoryTab";
    FragmentActivity activity;
    boolean mTwoPane = false;

    public PointsHistoryTab(FragmentActivity fragmentActivity, boolean twoPane) {
        activity = fragmentActivity;
        mTwoPane = twoPane;
    }

    /**
     * A JSONException stops filling at the failing key; the view is still returned, possibly with
     * no adapter set on the list.
     */
    public View getContent(JSONObject contentData) {
        LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = vi.inflate(R.layout.points_history_layout, null);

        View contentBlock = (View)view.findViewById(R.id.contentBlockView);
        MhcThemeManager.makeContentBlock(contentBlock);

        TextView headingView = (TextView)view.findViewById(R.id.points_historyLblView);
        MhcThemeManager.styleSectionTitleHd1(headingView);

        try {
            // Sizes are given in dp and converted to pixels, so the chart keeps the same physical
            // size across screen densities: 310x160 dp on phones and 640x250 dp on tablets.
            int chartWidth = (int)MhcUIHelper.convertDpToPixel(310, activity);
            int chartHeight = (int)MhcUIHelper.convertDpToPixel(160, activity);
            if (MhcUIHelper.isTablet(activity)) {
                chartWidth = (int)MhcUIHelper.convertDpToPixel(640, activity);
                chartHeight = (int)MhcUIHelper.convertDpToPixel(250, activity);
            }

            WebView chartWV = (WebView) view.findViewById(R.id.points_historyChartView);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(chartWidth, chartHeight);
            // Centers the fixed-size chart inside its LinearLayout parent, which matters on wide
            // screens where the chart is narrower than the parent.
            lp.gravity = Gravity.CENTER;
            chartWV.setLayoutParams(lp);
            WebSettings webSettings = chartWV.getSettings();
            webSettings.setJavaScriptEnabled(true);
            String chartURL = contentData.getString("chartURL");
            // A fixed segment is appended to the base URL, then "L/" in two-pane mode or "S/"
            // otherwise.
            chartURL += "56/";
            if (mTwoPane) {
                chartURL += "L/";
            } else {
                chartURL += "S/";
            }
            // JavaScript is enabled before loading because the settings must be in place when the
            // page runs.
            chartWV.loadUrl(chartURL);

            ArrayList<GenericItem> historyList = new ArrayList<>();

            JSONArray valueList = contentData.getJSONArray("historyList");

            // Only the first cycle is shown; an empty "historyList" gives an empty adapter rather
            // than an error.
            if (valueList.length() > 0) {
                JSONObject cycle = valueList.getJSONObject(0);
                JSONArray actList = cycle.getJSONArray("incentives");
                for (int i=0; i < actList.length(); i++) {
                    JSONObject actItem = actList.getJSONObject(i);

                    GenericItem pointsEntry = new GenericItem();
                    pointsEntry.setDate(actItem.getString("dateCompleted"));
                    pointsEntry.setName(actItem.getString("name"));
                    // "paymentString" is kept as text, so the adapter shows it as the server
                    // formatted it.
                    pointsEntry.setText1(actItem.getString("paymentString"));

                    historyList.add(pointsEntry);
                }
            }

            PointsAdapter adapter = new PointsAdapter(activity, historyList);
            ListView historyListView = (ListView)view.findViewById(R.id.points_historyListView);
            historyListView.setAdapter(adapter);
            MhcThemeManager.styleListBlock(historyListView);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return view;
    }

}
