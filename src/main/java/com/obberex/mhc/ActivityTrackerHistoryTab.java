/*
 * Builds the step-history tab as a standalone view. The inflated layout gets its title, divider
 * and list block styled, and each name/value pair of the given history becomes one list row
 * through ActivityStepsAdapter. Callers construct it with the host activity, then call getContent
 * for each view they need.
 */
package com.obberex.mhc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.mhc.adapters.ActivityStepsAdapter;
import com.obberex.mhc.data.GenericItem;
import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhcsdk.NameValuePair;

import java.util.ArrayList;

public class ActivityTrackerHistoryTab {

    public static String TAG = "ActivityTrackerHistoryUIHelper";


    FragmentActivity activity = null;

    boolean mTwoPane = false;

    public ActivityTrackerHistoryTab(FragmentActivity parentActivity, boolean twoPane) {
        this.activity = parentActivity;
        this.mTwoPane = twoPane;
    }


    /**
     * history must be non-null; an empty list yields the styled view with an empty list.
     */
    public View getContent(ArrayList<NameValuePair>  history) {

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view =  inflater.inflate(R.layout.activity_tracker_history_layout, null);

        MhcThemeManager.styleSectionTitleHd1((TextView) view.findViewById(R.id.stepsLblView));


        ArrayList<GenericItem> items = new ArrayList<GenericItem>();

        // A pair named N with value V becomes a row dated N showing V as its first text, and the
        // rows keep the order of the input.
        for(NameValuePair one: history) {
            GenericItem item = new GenericItem();
            item.setDate(one.getName());
            item.setText1(one.getValue());
            items.add(item);
        }

        ActivityStepsAdapter stepsAdapter = new ActivityStepsAdapter(activity, items);
        ListView lv = (ListView) view.findViewById(R.id.stephistory_listView);
        lv.setAdapter(stepsAdapter);
        MhcThemeManager.styleListViewDivider(lv);


        MhcThemeManager.styleListBlock(view.findViewById(R.id.listBlockView));

        return view;
    }
}
