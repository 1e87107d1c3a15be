/*
 * Builds the biometrics tab of a health coach screen from a JSON payload. getContent inflates the
 * layout and reads "healthCoachData". When biometrics are not completed it shows a no-data message
 * and hides the chart. Otherwise it sizes a chart to the screen, loads it in a WebView, and passes
 * "healthCoachList" to loadList. loadList adds one range-bar row per entry through getView and may
 * show a warning linking to the health assessment. The activity, two-pane flag, inflated view and
 * healthCoachData are shared through fields, so getContent must run before loadList.
 */
package com.obberex.mhc;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.mhc.data.MhcAppUser;
import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.widgets.RangeBarView;
import com.obberex.mhcsdk.MhcUser;
import com.obberex.mhcsdk.utils.Theme;
import com.obberex.mhcsdk.widgets.Icon;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HealthCoachBiometricsTab {
    public static String TAG = "HealthCoachBiometricsTab";

    FragmentActivity activity;
    /**
     * Passed unchanged to MhcUIHelper.navigateLink and startNewActivity when a row or the
     * assessment link is tapped.
     */
    boolean mTwoPane = false;
    /**
     * Set only by getContent; loadList looks up its list and warning views here, so it throws a
     * NullPointerException if called before getContent.
     */
    View contentView;
    /**
     * Set by getContent and read again by loadList for the "dataIncomplete" flag and text.
     */
    JSONObject healthCoachData;
    boolean biometricsCompleted = false;

    public HealthCoachBiometricsTab(FragmentActivity activity, boolean twoPane) {
        this.activity = activity;
        this.mTwoPane = twoPane;
    }

    /**
     * Returns the inflated view in every case. A JSONException stops the remaining steps and is
     * only printed, so a missing key leaves a partly filled view rather than failing the caller.
     */
    public View getContent(JSONObject contentJson) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.healthcoach_layout, null);

        try {
            healthCoachData = contentJson.getJSONObject("healthCoachData");
            biometricsCompleted = healthCoachData.getBoolean("biometricsCompleted");

            if (!biometricsCompleted) {
                View contentBlockLayout = contentView.findViewById(R.id.contentBlockView);
                MhcThemeManager.makeContentBlock(contentBlockLayout);

                TextView noBioView = (TextView) contentView.findViewById(R.id.healthcoach_nobioValuesView);
                MhcThemeManager.makeHeading2(noBioView);

                // With the assessment module enabled, the text already set in the layout is kept;
                // only otherwise is it replaced by the no_bio_data string.
                if (! MhcAppUser.getInstance().isModuleEnabled(MhcAppUser.Menu.ASSESSMENT)) {
                    noBioView.setText(activity.getResources().getString(R.string.no_bio_data));
                }
                noBioView.setVisibility(View.VISIBLE);

                View containerLayout = contentView.findViewById(R.id.chart_container);
                if (containerLayout != null) {
                    containerLayout.setVisibility(View.GONE);
                }

                // Early return skips the chart and the list entirely, so loadList is never called
                // in this case.
                return contentView;
            }

            // Get the url to display the chart:
            String chartURLBase = contentJson.getString("chartURL");
            WebView chartWebView = (WebView)contentView.findViewById(R.id.healthcoach_chartView);

            if (chartWebView != null) {
                // Style the containing content block:
                View chartContainer = contentView.findViewById(R.id.chart_container);
                MhcThemeManager.makeContentBlock(chartContainer);
                chartWebView.setBackgroundColor(Color.TRANSPARENT);

                // Allow Javascript:
                chartWebView.getSettings().setJavaScriptEnabled(true);

                // Compute the chart size:
                Point size = MhcUIHelper.getDeviceSize(activity);
                // The width is converted from pixels to density-independent units, because the
                // chart URL takes sizes in those units.
                float density = activity.getResources().getDisplayMetrics().density;
                int deviceWidth = MhcUIHelper.getDeviceWidth(activity);
                int density_width = (int)(deviceWidth/density);
                // Worked example: a width of 1080 px at density 2.75 gives 392, then 80% is 313. A
                // boundary width of 11 px takes off 4 more, leaving 309. A height of 2200 px
                // divided by 11 gives 200.
                int chartWidth = (int)(0.8 * density_width);
                int cbBoundaryWidth = 0;
                cbBoundaryWidth = MhcUser.getInstance().theme.getCbBoundaryWidth();
                chartWidth -= (int)(cbBoundaryWidth / density);
                int chartHeight = (int)(size.y/(density * 4));
                // The sizes are appended straight after the base URL with no separator added, so
                // with the example above the URL ends in "309/200/27/L/".
                chartURLBase += chartWidth + "/" + chartHeight + "/27/L/";

                // Load the chart url:
                chartWebView.loadUrl(chartURLBase);
            }

            // Load the biometrics list:
            JSONArray biometricsJson = contentJson.getJSONArray("healthCoachList");
            // Runs after healthCoachData is set above, which loadList depends on.
            loadList(biometricsJson);
        }
        catch (JSONException err) {
            err.printStackTrace();
        }

        return contentView;
    }

    public void loadList(JSONArray jsonArray) {
        LinearLayout itemsLayout = (LinearLayout) contentView.findViewById(R.id.healthcoach_itemsLayout);

        MhcThemeManager.styleListBlock(itemsLayout);
        // Clearing first means a repeated call replaces the rows instead of adding duplicates.
        itemsLayout.removeAllViews();
        itemsLayout.refreshDrawableState();

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                // Use this for range bars:
                View rowLayout = inflater.inflate(R.layout.range_bar_layout, itemsLayout, false);
                MhcUIHelper.addTouchFeedback(rowLayout);
                // getView fills and returns the same view it is given.
                rowLayout = getView(jsonObject, rowLayout);

                MhcThemeManager.applyListBlockPadding(rowLayout);
                itemsLayout.addView(rowLayout);
                // A divider follows every row, including the last one.
                MhcThemeManager.addListDivider(activity, itemsLayout);
            }

            // Show a link to complete the health assessment if data is incomplete:
            boolean dataIncomplete = healthCoachData.getBoolean("dataIncomplete");
            // A missing key throws a JSONException, caught below. The warning is then skipped, but
            // the rows already added stay.
            String dataIncompleteText = healthCoachData.getString("dataIncompleteText");

            if (MhcAppUser.getInstance().isModuleEnabled(MhcAppUser.Menu.ASSESSMENT) && dataIncomplete && dataIncompleteText != null) {
                TextView warningView = (TextView) contentView.findViewById(R.id.healthcoach_incompleteWarningView);
                MhcThemeManager.makeBody(warningView);
                MhcThemeManager.applyListBlockPadding(warningView);
                warningView.setText(dataIncompleteText);
                warningView.setVisibility(View.VISIBLE);

                // Add a link to the health assessment:
                TextView warningLinkView = (TextView) contentView.findViewById(R.id.healthcoach_incompleteWarningLinkView);
                MhcThemeManager.makeLink(warningLinkView);
                warningLinkView.setText("Health Assessment");
                warningLinkView.setVisibility(View.VISIBLE);

                warningLinkView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        MhcUIHelper.navigateLink(activity, "MyAssessment", mTwoPane);
                    }
                });
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each of the five range values falls back to 0 when its string does not parse as a float. A
     * missing key instead throws a JSONException, which ends the loop in loadList at this row.
     */
    private View getView(JSONObject jsonObject, View convertView) throws JSONException {
        String name = jsonObject.getString("name");
        String riskLevel = jsonObject.getString("riskLevel");
        String riskDisplayString = jsonObject.getString("riskDisplayString");
        boolean isUnknown = jsonObject.getBoolean("valueIsUnknown");

        float low = 0;
        try {
            // For example, an empty "lowLimit" string throws NumberFormatException here, leaving
            // low at 0.
            low = Float.parseFloat(jsonObject.getString("lowLimit"));
        }
        catch (NumberFormatException err1) {
        }

        float acceptLow = 0;
        try {
            acceptLow = Float.parseFloat(jsonObject.getString("lowCutoff"));
        }
        catch (NumberFormatException err) {
        }

        float acceptHigh = 0;
        try {
            acceptHigh = Float.parseFloat(jsonObject.getString("highCutoff"));
        }
        catch (NumberFormatException err) {
        }

        float high = 0;
        try {
            high = Float.parseFloat(jsonObject.getString("highLimit"));
        }
        catch (NumberFormatException err) {
        }

        float current = 0;
        try {
            String currentStr = jsonObject.getString("riskValue");
            current = Float.parseFloat(currentStr);
        }
        catch (NumberFormatException err) {
        }

        // Unlike the range values, a non-integer direction has no fallback and throws to the
        // caller.
        int optimalDirection = jsonObject.getInt("direction");

        RangeBarView rangeBarView = (RangeBarView) convertView.findViewById(R.id.control);
        rangeBarView.init(name, riskDisplayString, riskLevel, low, acceptLow, acceptHigh, high, current, optimalDirection, isUnknown);

        Icon chevronIcon = (Icon) convertView.findViewById(R.id.chevron_iconView);
        MhcThemeManager.setIcon(chevronIcon, Theme.CHEVRON_ICON);

        final String itemType = jsonObject.getString("type");
        final String itemID = jsonObject.getString("healthRiskID");
        // Kept as the text "true" or "false" because the detail screen receives it as a string
        // argument.
        final String dataIncomplete = ""+jsonObject.getBoolean("dataIncomplete");

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle arguments = new Bundle();
                // Only the exact type "disease" opens a health risk detail; any other value,
                // including an unknown one, opens a biometric value detail.
                if (itemType.equals("disease")) {
                    arguments.putString("detail_type", "HealthRiskDetail");
                }
                else {
                    arguments.putString("detail_type", "BiometricValueDetail");
                }
                arguments.putString("detail_id", ""+itemID);
                arguments.putString("param1", dataIncomplete);
                MhcUIHelper.startNewActivity(activity, arguments, mTwoPane);
            }
        });

        return convertView;
    }
}
