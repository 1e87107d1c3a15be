/*
 * Fragment shown when no activity tracker account is linked. It styles the instructions and offers
 * a link to the device and app settings screen. When manual entry is allowed, it also shows a link
 * that opens the LogActivity dialog. Inside the fragment lifecycle, onCreateView reads the three
 * settings from arguments and onActivityCreated calls loadView. It can also serve as a plain view
 * builder through getContent, which sets the same fields before calling loadView.
 */
package com.obberex.mhc;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;
import com.obberex.mhc.helpers.MhcUtils;

import java.util.Calendar;

/**
 * Display options for activity tracker when user has no linked accounts.
 */
public class ActivityTrackerNoLinkedAccountsFragment extends MhcFragment {

    /**
     * Set from arguments or from getContent; loadView and the log link read them, so they must be
     * set before loadView runs.
     */
    boolean allowsManualActivityEntry = false;
    String activityEntryText = "";
    String numberOfPastDaysAllowed = "";

    View rootView;

    FragmentActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setTitle(getResources().getString(R.string.activity_tracker));

        //Link infoURL to the page
        infoURL =  MhcUtils.getUrlForApi("getInfoContent/Activity%20Tracker/");

        // Inflate the layout for this fragment
        rootView =  inflater.inflate(R.layout.activity_tracker_no_accounts, container, false);


        // getArguments() must be non-null. Absent keys keep the defaults, so manual entry stays
        // hidden and no past-day limit applies.
        if (getArguments().containsKey("param1")) {
            allowsManualActivityEntry = getArguments().getBoolean("param1");
        }
        if (getArguments().containsKey("param2")) {
            activityEntryText = getArguments().getString("param2");
        }
        if (getArguments().containsKey("param3")) {
            numberOfPastDaysAllowed = getArguments().getString("param3");
        }
        activity = getActivity();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        loadView();
        loadTheme("20");
    }


    /**
     * Works on whatever rootView currently holds, so the layout must be inflated before this is
     * called.
     */
    public void loadView() {

        MhcThemeManager.styleListBlock(rootView);
        MhcThemeManager.styleSectionTitleHd1((TextView) rootView.findViewById(R.id.welcomeLblView));
        MhcThemeManager.makeBody((TextView) rootView.findViewById(R.id.instr1View));
        MhcThemeManager.makeBody((TextView) rootView.findViewById(R.id.instr2View));
        MhcThemeManager.makeBody((TextView) rootView.findViewById(R.id.linkInstrView));
        TextView settingsView = (TextView) rootView.findViewById(R.id.settingsLblView);
        MhcThemeManager.makeLink(settingsView);
        settingsView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                MhcUIHelper.navigateLink(activity, "ActivityDevicesApps", mTwoPane);
            }
        });


        if (allowsManualActivityEntry) {
            View logArea = rootView.findViewById(R.id.logActivityLayout);
            logArea.setVisibility(View.VISIBLE);

            MhcThemeManager.makeBody((TextView)rootView.findViewById(R.id.logInstrView));
            TextView logView = (TextView) rootView.findViewById(R.id.logActivityLinkView);
            MhcThemeManager.makeLink(logView);

            logView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Calendar earliestDate = null;
                    // An empty value means no earliest date, and null is passed to LogActivity.
                    // Otherwise the text must parse as an int, and its sign is forced negative:
                    // "7" and "-7" both give seven days before now, while "0" gives the current
                    // moment.
                    if(!numberOfPastDaysAllowed.isEmpty())
                    {
                        int limit = Integer.parseInt(numberOfPastDaysAllowed);
                        earliestDate = Calendar.getInstance();
                        if(limit > 0)
                            limit = -1*limit;
                        earliestDate.add(Calendar.DATE, limit);

                    }

                    // The dialog is shown with tag dialog_frag through the activity's
                    // getFragmentManager().
                    new LogActivity(activity, mTwoPane, earliestDate, "", "MyActivityTracker", activityEntryText).
                            show(activity.getFragmentManager(), "dialog_frag");
                }
            });
        }

    }

    /**
     * Builds the view outside the fragment lifecycle, using the given activity and entry settings.
     */
    public View getContent(FragmentActivity parentActivity, boolean manualEntryFlag, String manualEntryText, String allowPastDays) {

        // Fields are assigned before inflating and calling loadView, because loadView and its
        // click handlers read them; the handlers use the inherited mTwoPane as it stands.
        activity = parentActivity;
        allowsManualActivityEntry = manualEntryFlag;
        activityEntryText = manualEntryText;
        numberOfPastDaysAllowed = allowPastDays;

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView =  inflater.inflate(R.layout.activity_tracker_no_accounts, null);

        loadView();

        return rootView;
    }


}
