/*
 * Builds the activity tracker summary view from a UserActivity. Users without an activity plan get
 * a minimal layout showing only today's steps, while the others get level and step figures plus a
 * chart loaded in a web view. The constructor stores the host activity and the two-pane flag,
 * which getContent uses for inflation, chart sizing and click handlers. The links start
 * RefreshFromDeviceTask, open the ActivityDevicesApps screen or show the LogActivity dialog.
 */
package com.obberex.mhc;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.mhc.data.UserActivity;
import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhcsdk.MhcUser;
import com.obberex.mhcsdk.utils.Theme;

import java.util.Calendar;

public class ActivityTrackerSummaryTab {

    public static String TAG = "ActivityTrackerSummaryUIHelper";


    FragmentActivity activity = null;

    boolean mTwoPane = false;

    public ActivityTrackerSummaryTab(FragmentActivity parentActivity, boolean twoPane) {
        this.activity = parentActivity;
        this.mTwoPane = twoPane;
    }


    /**
     * ua must be non-null; it is final so that the log handler can read its past-day limit and
     * entry text when clicked.
     */
    public View getContent(final UserActivity ua) {

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //Users without an activity plan only get the steps for today
        View view;
        // hasActivityPlan picks the layout here and is checked again below, where the minimal case
        // returns early, so everything after that return applies only to the full layout.
        if(!ua.hasActivityPlan()) {
            view = inflater.inflate(R.layout.activity_tracker_minimal_layout, null);
        }
        else {
            view =  inflater.inflate(R.layout.activity_tracker_layout, null);
        }

        MhcThemeManager.styleDivider(view.findViewById(R.id.dividerView), Theme.CONTENT_DIVIDER);
        MhcThemeManager.makeContentBlock(view.findViewById(R.id.contentBlockView));

        TextView refreshView = (TextView) view.findViewById(R.id.activity_refreshBtn);
        MhcThemeManager.makeLink(refreshView);
        refreshView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                new RefreshFromDeviceTask(activity, "MyActivityTracker", mTwoPane).execute((Void) null);
            }
        });

        // With manual entry, the refresh link is hidden and the settings and log links are shown
        // instead. Otherwise the refresh link stays and the log area keeps its layout-defined
        // visibility.
        if(ua.isAllowsManualActivityEntry()) {
            refreshView.setVisibility(View.GONE);

            View manualEntry = view.findViewById(R.id.logActivityLayout);
            manualEntry.setVisibility(View.VISIBLE);

            TextView settings = (TextView) view.findViewById(R.id.activity_settingsBtn);
            MhcThemeManager.makeLink(settings);
            settings.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    MhcUIHelper.navigateLink(activity, "ActivityDevicesApps", mTwoPane);

                }
            });

            TextView log = (TextView) view.findViewById(R.id.activity_logBtn);
            MhcThemeManager.makeLink(log);

            log.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Calendar earliestDate = null;
                    // Same limit rule as the no-accounts screen: empty text means no earliest
                    // date, and a positive count such as "30" becomes thirty days back.
                    // Non-numeric text makes parseInt throw.
                    if(!ua.getNumberOfPastDaysAllowed().isEmpty())
                    {
                        int limit = Integer.parseInt(ua.getNumberOfPastDaysAllowed());
                        earliestDate = Calendar.getInstance();
                        if(limit > 0)
                            limit = -1*limit;
                        earliestDate.add(Calendar.DATE, limit);

                    }

                    new LogActivity(activity, mTwoPane, earliestDate, "", "MyActivityTracker", ua.getActivityEntryText()).
                            show(activity.getFragmentManager(), "dialog_frag");
                }
            });

        }

        // Minimal layout: only today's step count and its label are styled and filled before
        // returning.
        if(!ua.hasActivityPlan()) {
            TextView todaySteps = (TextView) view.findViewById(R.id.activity_stepsTodayView);
            MhcThemeManager.styleFont(todaySteps, Theme.HIGHLIGHT_NUMBER);

            TextView todayStepsLbl = (TextView) view.findViewById(R.id.activity_stepsTodayLblView);
            MhcThemeManager.makeHeading2(todayStepsLbl);

            todaySteps.setText(MhcUtils.formatNumberAsString(ua.getStepsToday()));

            return view;
        }

        MhcThemeManager.makeContentBlock(view.findViewById(R.id.chartBlockView));


        TextView stepsLevelLblView = (TextView) view.findViewById(R.id.activity_stepsThisLvlLblView);
        MhcThemeManager.makeFiguresLabel(stepsLevelLblView);

        TextView activity_todaysStepsLbl = (TextView) view.findViewById(R.id.activity_todaysStepsLblView);
        MhcThemeManager.makeHeading2(activity_todaysStepsLbl);

        TextView nextLevelStepsLbl = (TextView) view.findViewById(R.id.activity_nextLvlStepsLblView);
        MhcThemeManager.makeHeading2(nextLevelStepsLbl);

        TextView totalStepsLbl = (TextView) view.findViewById(R.id.activity_totalStepsLblView);
        MhcThemeManager.makeHeading2(totalStepsLbl);


        TextView stepsLevelView = (TextView) view.findViewById(R.id.activity_stepsThisLvlView);
        MhcThemeManager.styleFont(stepsLevelView, Theme.HIGHLIGHT_NUMBER);

        TextView activity_todaysStepsView = (TextView) view.findViewById(R.id.activity_todaysStepsView);
        MhcThemeManager.makeFiguresValueSmall(activity_todaysStepsView);

        TextView nextLevelStepsView = (TextView) view.findViewById(R.id.activity_nextLvlStepsView);
        MhcThemeManager.makeFiguresValueSmall(nextLevelStepsView);

        TextView totalStepsView = (TextView) view.findViewById(R.id.activity_totalStepsView);
        MhcThemeManager.makeFiguresValueSmall(totalStepsView);


        //Set up chart view
        WebView chartView = (WebView) view.findViewById(R.id.activity_chartView);
        chartView.setBackgroundColor(Color.TRANSPARENT);
        chartView.getSettings().setJavaScriptEnabled(true);
        String chartURL = ua.getSummaryChartURL();
        // Pixel sizes are divided by the density to get density-independent units for the chart.
        float deviceScaleFactor = activity.getResources().getDisplayMetrics().density;
        int deviceWidth = (int) (MhcUIHelper.getDeviceWidth(activity)/deviceScaleFactor);
        // Two-pane mode gives the chart 80% of the width, then the content block boundary width,
        // also converted, is subtracted. Example: 1080 px at density 3 is 360; two-pane mode makes
        // it 288, and a 30 px boundary removes 10, giving 278.
        if(mTwoPane) {
            deviceWidth = (int) (deviceWidth * 0.8);
        }
        int cbWidth = (int) (MhcUser.getInstance().theme.getCbBoundaryWidth()/deviceScaleFactor);
        deviceWidth = deviceWidth - cbWidth;
        // Height is the screen height over density times 1.9: 1920 px at density 3 gives 1920/5.7,
        // truncated to 336.
        int deviceHeight = (int) (MhcUIHelper.getDeviceHeight(activity)/(deviceScaleFactor*1.9));


        String width = Integer.toString(deviceWidth);
        String height = Integer.toString(deviceHeight);

        // The chart URL gets the width, the height, a fixed 20 and a pane suffix. For example, the
        // base gets "278/336/20/L/" appended in two-pane mode, or ends in "S/" otherwise.
        chartURL = chartURL + width + "/" + height + "/" + "20" + "/";
        if(mTwoPane) {
            chartURL = chartURL +"L/";
        }
        else {
            chartURL = chartURL +"S/";
        }

        chartView.loadUrl(chartURL);


        //Load steps data
        if(ua.isMaxedOut()) {
            // When isMaxedOut, the level figure shows the reached_top_level string in large green
            // text instead of a number; the other three figures are filled either way.
            stepsLevelView.setTextAppearance(activity, android.R.style.TextAppearance_Large);
            stepsLevelView.setTextColor(activity.getResources().getColor(R.color.green));
            stepsLevelView.setText(activity.getResources().getString(R.string.reached_top_level));
        }
        else
            stepsLevelView.setText(MhcUtils.formatNumberAsString(ua.getStepsInCurrentLevel()));

        activity_todaysStepsView.setText(MhcUtils.formatNumberAsString(ua.getStepsToday()));
        nextLevelStepsView.setText(MhcUtils.formatNumberAsString(ua.getStepsToNextLevel()));
        totalStepsView.setText(MhcUtils.formatNumberAsString(ua.getStepsThisBenefitYear()));


        return view;
    }
}
