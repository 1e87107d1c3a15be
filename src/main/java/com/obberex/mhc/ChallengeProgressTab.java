/*
 * Builds the Progress tab view for a challenge from one JSON object of channel data. It inflates
 * the progress layout, applies theme styles, and sizes a circular chart to the screen width or to
 * one third of it in two-pane mode. The chart and labels are filled from the current leg's
 * completed and remaining miles. It also wires a refresh link and, when no tracker is linked,
 * buttons that open tracker settings or a manual step-entry dialog. Each call to getContent builds
 * a fresh view, so the caller owns and attaches the returned view.
 */
package com.obberex.mhc;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;
import com.obberex.mhc.widgets.CircularProgressBar;
import com.obberex.mhcsdk.MhcUser;
import com.obberex.mhcsdk.utils.Theme;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class ChallengeProgressTab {

    public static String TAG = "ChallengeProgressTab";
    /**
     * Host activity, used for the inflater, resources, fragment transactions and as the context
     * passed to the refresh task and dialog.
     */
    FragmentActivity activity;
    /**
     * When true the chart takes one of three columns instead of the full usable width; the flag is
     * also passed on to every screen opened from this tab.
     */
    boolean mTwoPane = false;

    public ChallengeProgressTab(FragmentActivity activity, boolean twoPane) {
        this.activity = activity;
        this.mTwoPane = twoPane;

    }

    /**
     * Populate the Progress tab
     */
    public View getContent(JSONObject channelData) {
        LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so root layout params from the XML are not applied until the
        // caller adds the view to a container.
        View rootView = mInflater.inflate(R.layout.challenges_progress_layout, null);

        // Style fonts per the theme
        MhcThemeManager.makeContentBlock(rootView.findViewById(R.id.contentBlockView));
        MhcThemeManager.makeFiguresValue((TextView) rootView.findViewById(R.id.challenges_milestoneView));
        MhcThemeManager.makeFiguresLabel((TextView) rootView.findViewById(R.id.challenges_milesView));
        MhcThemeManager.makeFiguresLabel((TextView) rootView.findViewById(R.id.myChallengeMilesLblView));
        MhcThemeManager.makeHeading2((TextView) rootView.findViewById(R.id.totalMilesLblView));
        MhcThemeManager.makeHeading2((TextView) rootView.findViewById(R.id.todayMilesLblView));
        MhcThemeManager.makeHeading2((TextView) rootView.findViewById(R.id.weeklyMilesLblView));
        MhcThemeManager.makeFiguresValueSmall((TextView) rootView.findViewById(R.id.totalMiles_view));
        MhcThemeManager.makeFiguresValueSmall((TextView) rootView.findViewById(R.id.today_view));
        MhcThemeManager.makeFiguresValueSmall((TextView) rootView.findViewById(R.id.lastWeek_view));
        MhcThemeManager.makeLink((TextView) rootView.findViewById(R.id.useTracker_button));
        MhcThemeManager.makeLink((TextView) rootView.findViewById(R.id.enterSteps_button));
        MhcThemeManager.styleDivider(rootView.findViewById(R.id.divider1), Theme.CONTENT_DIVIDER);
        MhcThemeManager.styleDivider(rootView.findViewById(R.id.divider2), Theme.CONTENT_DIVIDER);

        // Any missing required key jumps to the catch, leaving every later step undone, while the
        // styled but partly filled view is still returned.
        try {
            // MilesToGo fields
            String milesCompletedInLegText = channelData.getString("milesCompletedInLegText");
            // Leg miles arrive as strings and are parsed to floats for the percentage; the
            // matching "Text" fields are the display forms.
            float milesCompletedInLeg = Float.valueOf(channelData.getString("milesCompletedInLeg"));
            String milesRemainingInLegText = channelData.getString("milesRemainingInLegText");
            float milesRemainingInLeg = Float.valueOf(channelData.getString("milesRemainingInLeg"));

            TextView challenges_milesView = (TextView) rootView.findViewById(R.id.challenges_milesView);
            TextView challenges_milestoneView = (TextView) rootView.findViewById(R.id.challenges_milestoneView);
            boolean isEnded = channelData.getBoolean("isEnded");
            boolean isGracePeriod = false;
            // Optional key; when absent the challenge counts as not in a grace period.
            if (channelData.has("isGracePeriod"))
                isGracePeriod = channelData.getBoolean("isGracePeriod");

            int deviceWidth = MhcUIHelper.getDeviceWidth(activity);
            int cbBoundaryWidth = MhcUser.getInstance().theme.getCbBoundaryWidth();
            // Usable chart width is the screen width minus the theme's boundary, e.g. 1080 − 60 =
            // 1020 px; in two-pane mode that becomes 1020 / 3 = 340 px.
            int chartSize = deviceWidth - cbBoundaryWidth;

            if (mTwoPane == true) {
                int cbColumnCount = 3;
                chartSize = (deviceWidth - cbBoundaryWidth) / cbColumnCount;
            }

            CircularProgressBar progress = (CircularProgressBar) rootView.findViewById(R.id.progressChart);
            MhcThemeManager.styleCircularChart(progress, Theme.CHALLENGES_CIRCLE_CHART);
            progress.setSize(chartSize);

            TextView chart_centerLabel = (TextView) rootView.findViewById(R.id.chart_centerLabel);
            MhcThemeManager.makeHighlightNumber(chart_centerLabel);

            // Exact zero means the current leg is finished: the congratulations text and the last
            // completed milestone are shown, and the chart progress and center label keep their
            // layout defaults.
            if (milesRemainingInLeg == 0) {
                challenges_milesView.setText(activity.getResources().getString(R.string.congrats_on_reaching));
                challenges_milestoneView.setText(channelData.getString("lastCompletedMilestone"));
            } else {
                String milesToNextMilestone = String.format(activity.getResources().getString(R.string.miles_to_next_stop), milesRemainingInLegText);
                // Percent of the leg done, truncated to an int, e.g. 3 completed and 1 remaining
                // give 100 * 3 / 4 = 75; the remaining value is non-zero in this branch, so the
                // sum is non-zero unless completed is its exact negative.
                progress.setProgress((int) (100 * milesCompletedInLeg / (milesCompletedInLeg + milesRemainingInLeg)));
                chart_centerLabel.setText(milesCompletedInLegText);
                challenges_milesView.setText(milesToNextMilestone);
                challenges_milestoneView.setText(channelData.getString("nextMilestoneName"));
            }
            challenges_milesView.setVisibility(View.VISIBLE);
            challenges_milestoneView.setVisibility(View.VISIBLE);
            // Converts the end date from yyyy-MM-dd to MM/dd/yyyy for the step-entry dialog; when
            // the key is absent an empty string is passed instead.
            String raceEndedDate = (channelData.has("raceEndedDate") ? MhcUtils.formatDateString(channelData.getString("raceEndedDate"), "yyyy-MM-dd", "MM/dd/yyyy") : "");
            String totalMilesText = channelData.getString("userMilesTotalText");
            String todayMilesText = channelData.getString("userMilesTodayText");
            String weekMilesText = channelData.getString("userMilesThisWeekText");

            // Miles totals row
            ((TextView) rootView.findViewById(R.id.totalMiles_view)).setText(totalMilesText);
            ((TextView) rootView.findViewById(R.id.today_view)).setText(todayMilesText);
            ((TextView) rootView.findViewById(R.id.lastWeek_view)).setText(weekMilesText);

            // Refresh link
            TextView activity_refreshBtn = (TextView) rootView.findViewById(R.id.activity_refreshBtn);
            MhcThemeManager.makeLink(activity_refreshBtn);
            activity_refreshBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Each tap starts a new refresh task with the route string naming the screen
                    // to return to afterwards.
                    new RefreshFromDeviceTask(activity, "Challenges/progress", mTwoPane).execute((Void) null);
                }
            });

            // Copied into final locals so the click listeners below can capture them.
            final String raceStartDate = channelData.getString("startDate");
            final String raceEndDate = raceEndedDate;
            final String destinationPage = "challenges/progress";
            boolean hasLinkedActTracker = channelData.getBoolean("hasLinkedActivityTracker");
            // Manual entry is offered only when no activity tracker is linked and the challenge is
            // still running or in its grace period; refreshing from a device makes no sense then,
            // so that link is hidden.
            if (hasLinkedActTracker == false && (isEnded == false || isGracePeriod == true)) {
                //hide the refresh link when device has not been linked
                activity_refreshBtn.setVisibility(View.GONE);

                // "Use Tracker" button
                View useTrackerBtn = rootView.findViewById(R.id.useTracker_button);
                useTrackerBtn.setVisibility(View.VISIBLE);
                useTrackerBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Bundle arguments = new Bundle();
                        arguments.putBoolean("two_pane", mTwoPane);
                        String nav_link = "challenges/progress";
                        arguments.putString("nav_link", nav_link);
                        SettingsActivityTrackerMenuFragment fragment = new SettingsActivityTrackerMenuFragment();
                        fragment.setArguments(arguments);
                        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                        // Tablets swap the detail pane with a slide animation, phones replace the
                        // main frame; adding to the back stack lets Back return to this tab.
                        if (MhcUIHelper.isTablet(activity)) {
                            transaction.setCustomAnimations(R.anim.slide_in_left, 0,
                                    0, R.anim.slide_out_right);
                            transaction.replace(R.id.menuitem_detail_container, fragment);
                        } else {
                            transaction.replace(R.id.frame_container, fragment);
                        }
                        transaction.addToBackStack("Tagged Fragment");
                        transaction.commit();
                    }
                }); /* end Use Tracker Button */

                String activityEntryText = MhcUtils.parseJSON(channelData, "activityEntryText", "");
                // "Enter Steps" button
                View btn = rootView.findViewById(R.id.enterSteps_button);
                btn.setVisibility(View.VISIBLE);

                btn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // The start date is parsed at tap time, so a bad date string affects only
                        // the dialog, not the tab.
                        Calendar startDate = MhcUtils.formatStringToDate(raceStartDate);
                        LogActivity activityFragment = new LogActivity(activity, mTwoPane, startDate, raceEndDate, destinationPage, activityEntryText);

                        // LogActivity is shown through the framework fragment manager, not the
                        // support manager used for the tracker screen.
                        activityFragment.show(activity.getFragmentManager(), "dialog_frag");

                    }
                });

            }
        } catch (JSONException e) {
            // A JSON failure is only logged.
            e.printStackTrace();
        }
        return rootView;
    }
}
