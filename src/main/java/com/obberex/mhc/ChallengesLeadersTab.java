/*
 * Builds the Leaders tab: three leaderboards (this week, today, overall) are inflated into
 * separate lists from the channel JSON, and only one is visible at a time. getContent fills all
 * lists, records the current user's row position in each, and wires three buttons that call
 * showList. showList switches visibility and the header text, stores the choice in
 * ChallengesTabbedFragment's shared start sub-tab, and scrolls according to the user's position.
 * showList relies on rootView and the list fields set by getContent, so getContent must run first.
 */
package com.obberex.mhc;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhcsdk.utils.Theme;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChallengesLeadersTab {

    public static String TAG = "ChallengesLeadersTab";
    FragmentActivity activity;
    boolean mTwoPane = false;
    /**
     * Kept after getContent so showList can look up the header and scroll view later.
     */
    View rootView;

    LinearLayout weekLeadersList;
    LinearLayout todayLeadersList;
    LinearLayout overallLeadersList;
    TextView overallBtn;
    TextView todayBtn;
    TextView lastWeekBtn;

    String overallLbl;
    String todayLbl;
    String last7DaysLbl;

    /**
     * 1-based row of the current user in each list, or 0 if the user is not in it; showList uses
     * them to decide scrolling.
     */
    int posLast7Days = 0;
    int posToday = 0;
    int posOverall = 0;

    public ChallengesLeadersTab(FragmentActivity activity, boolean twoPane) {
        this.activity = activity;
        this.mTwoPane = twoPane;
    }

    /**
     * Populate the Leaders tab
     */
    public View getContent(JSONObject channelData) {
        // Get layout file
        LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        rootView = mInflater.inflate(R.layout.challenges_leaders_layout, null);

        // Leaders lists
        weekLeadersList = (LinearLayout) rootView.findViewById(R.id.challenges_weekLeadersListView);
        todayLeadersList = (LinearLayout) rootView.findViewById(R.id.challenges_todayLeadersListView);
        overallLeadersList = (LinearLayout) rootView.findViewById(R.id.challenges_overallLeadersListView);

        // Style fonts
        MhcThemeManager.makeSectionBlock(rootView.findViewById(R.id.leaderHeader1View), false);
        MhcThemeManager.makeSectionBlock(rootView.findViewById(R.id.leaderHeader2View), false);
        MhcThemeManager.styleListDivider(rootView.findViewById(R.id.divider1View));
        MhcThemeManager.styleListDivider(rootView.findViewById(R.id.divider2View));
        MhcThemeManager.makeLink((TextView) rootView.findViewById(R.id.lastWeekButton));
        MhcThemeManager.makeLink((TextView) rootView.findViewById(R.id.todayButton));
        MhcThemeManager.makeLink((TextView) rootView.findViewById(R.id.overallButton));
        MhcThemeManager.makeHeading3((TextView) rootView.findViewById(R.id.leaderHeader2View));

        try {
            // Populate the lists
            posLast7Days = populateList(channelData.getJSONObject("thisWeek").getJSONArray("topMiles"), weekLeadersList);   // this week
            posToday = populateList(channelData.getJSONObject("today").getJSONArray("topMiles"), todayLeadersList);   // today
            posOverall = populateList(channelData.getJSONObject("overall").getJSONArray("topMiles"), overallLeadersList);   // overall leaders

        } catch (JSONException e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }

        // Configure buttons
        todayLbl = activity.getResources().getString(R.string.today_leaderboard);
        last7DaysLbl = activity.getResources().getString(R.string.week_leaderboard);
        overallLbl = activity.getResources().getString(R.string.overall_leaderboard);

        lastWeekBtn = (TextView) rootView.findViewById(R.id.lastWeekButton);
        todayBtn = (TextView) rootView.findViewById(R.id.todayButton);
        overallBtn = (TextView) rootView.findViewById(R.id.overallButton);

        lastWeekBtn.setSelected(true);

        lastWeekBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showList("Leaders-SevenDays", false);
            }
        });

        todayBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showList("Leaders-Today", false);
            }
        });

        overallBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showList("Leaders-Overall", false);
            }
        });

        // Opens whichever sub-tab was last recorded in the shared static and scrolls to the bottom
        // after a delay, whatever the user's position.
        showList(ChallengesTabbedFragment.startSubTab, true);

        return rootView;
    }

    private void showList(String startSubTab, boolean scroll) {
        // Stores the selection so a rebuilt tab reopens the same leaderboard.
        ChallengesTabbedFragment.setStartSubTab(startSubTab);
        int pos = 0;
        TextView contributorsLabelView = (TextView) rootView.findViewById(R.id.leaderHeader2View);

        // A name matching none of the three branches leaves visibility and header unchanged and
        // scrolls to the top, since pos stays 0.
        if (startSubTab.equals("Leaders-SevenDays")) {
            contributorsLabelView.setText(activity.getResources().getString(R.string.contributors_week));

            weekLeadersList.setVisibility(LinearLayout.VISIBLE);
            todayLeadersList.setVisibility(LinearLayout.GONE);
            overallLeadersList.setVisibility(LinearLayout.GONE);
            pos = posLast7Days;

        } else if (startSubTab.equals("Leaders-Today")) {
            contributorsLabelView.setText(activity.getResources().getString(R.string.contributors_today));

            weekLeadersList.setVisibility(LinearLayout.GONE);
            todayLeadersList.setVisibility(LinearLayout.VISIBLE);
            overallLeadersList.setVisibility(LinearLayout.GONE);
            pos = posToday;

        } else if (startSubTab.equals("Leaders-Overall")) {
            contributorsLabelView.setText(activity.getResources().getString(R.string.contributors_overall));

            weekLeadersList.setVisibility(LinearLayout.GONE);
            todayLeadersList.setVisibility(LinearLayout.GONE);
            overallLeadersList.setVisibility(LinearLayout.VISIBLE);
            pos = posOverall;

        }
        // On first show scroll to the bottom; otherwise go to the bottom only when the user's row is past the tenth
        final ScrollView sv = (ScrollView) rootView.findViewById(R.id.challenges_leadersScrollView);
        // E.g. pos 12 scrolls to the view's bottom edge, pos 5 or 0 to the top.
        final int newY = pos > 10 ? sv.getBottom() : 0;
        if (scroll) {
            // Delayed by 500 ms so the lists have been laid out before scrolling; an immediate
            // fullScroll could run before the content has a height.
            sv.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sv.fullScroll(View.FOCUS_DOWN);
                }
            }, 500L);
        } else {
            sv.scrollTo(0, newY);
        }
    }

    /**
     * Populate a leaderboard list
     */
    private int populateList(JSONArray leaders, LinearLayout list) throws JSONException {
        // Create the layout vars
        LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        // Stays 0 when no row is flagged; if several are, the last one wins.
        int pos = 0;
        for (int i = 0; i < leaders.length(); i++) {
            JSONObject leaderData = leaders.getJSONObject(i);
            // Inflated against the list so its layout params apply, but not attached, so it is
            // added below only after its fields are set.
            View rowView = mInflater.inflate(R.layout.challenges_leaders_item_layout, list, false);

            // Style fonts
            TextView nameView = (TextView) rowView.findViewById(R.id.nameView);
            MhcThemeManager.makeHeading2(nameView);
            String name = leaderData.getString("name");
            nameView.setText(name);

            // Name
            if (leaderData.has("isCurrentUser") && leaderData.getBoolean("isCurrentUser")) {
                //it is current user, so the name gets the emphasis font
                MhcThemeManager.styleFont(nameView, Theme.HEADING2_EMPHASIS);
                // Counts rows in the array, including "..." gap rows, so the value is the array
                // index plus one, not the leader's rank.
                pos = i + 1;
            }

            // Rank
            TextView rankView = (TextView) rowView.findViewById(R.id.rankView);
            MhcThemeManager.makeNumberBlock(rankView, Theme.LEADERS_BLOCK);
            //there's no rank for elipses
            if (name.equals("...")) {
                rankView.setVisibility(View.GONE);
                list.addView(rowView);
                MhcThemeManager.addListDivider(activity, list);
            } else {
                // Concatenating with "" keeps the call on the CharSequence overload of setText
                // rather than a resource-id int.
                rankView.setText("" + leaderData.getString("rank"));
                String milesText = leaderData.getString("milesText");
                TextView milesView = (TextView) rowView.findViewById(R.id.milesView);
                MhcThemeManager.makeHeading2(milesView);
                milesView.setText(milesText);
                list.addView(rowView);
                MhcThemeManager.addListDivider(activity, list);
            }
        }
        // Block styling is applied once, after every row and divider has been added.
        MhcThemeManager.styleListBlock(list);
        return pos;
    }
}
