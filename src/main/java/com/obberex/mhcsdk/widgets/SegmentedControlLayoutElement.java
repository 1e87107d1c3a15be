/*
 * Renders a row of tappable text segments, each opening its own in-app link, with one marked as
 * selected. loadData reads the segment titles in order, maps each title to its link and remembers
 * the title at selectedSegmentIndex. loadPageElementView builds a TextView per segment with thin
 * dividers between them, marks the selected one and, when a layoutHandler is set, reports the
 * row's measured height. applyTheme then styles the views collected there.
 */
package com.obberex.mhcsdk.widgets;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.mhcsdk.R;
import com.obberex.mhcsdk.utils.ThemeManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SegmentedControlLayoutElement extends PageLayoutElement {
    private static final String TAG = "SegmentedControlLE";
    HashMap<String, String> segments = new HashMap<>();
    ArrayList<String> segList = new ArrayList<>();
    String selectedSegmentTitle;
    View selectedSegmentView;
    ArrayList<TextView> segmentViews = new ArrayList<>();

    public SegmentedControlLayoutElement(FragmentActivity context) {
        super(context);
    }

    @Override
    public boolean loadData(JSONObject dataObj) throws JSONException {
        super.loadData(dataObj);
        // Defaults to the first segment; an index outside the array leaves no segment selected.
        int selectedIndex = 0;

        if(dataObj.has("selectedSegmentIndex"))
            selectedIndex = dataObj.getInt("selectedSegmentIndex");

        if(dataObj.has("segments")) {
            JSONArray segmentArray = dataObj.getJSONArray("segments");

            for (int i = 0; i < segmentArray.length(); i++) {
                JSONObject segment = segmentArray.getJSONObject(i);
                segList.add(segment.getString("title"));
                // Links are keyed by title, so two segments with the same title both use the later
                // link.
                segments.put(segment.getString("title"), segment.getString("inAppLink"));
                if(i == selectedIndex)
                    this.selectedSegmentTitle = segment.getString("title");
            }
        }
        return true;
    }

    @Override
    public View getPageElementView(FragmentActivity activity, int position) {
        pageLayoutElementView = LayoutInflater.from(activity).inflate(R.layout.lib_ple_segmentedcontrol_layout, null);

        pageLayoutElementView.setTag("");
        loadPageElementView(activity, position, pageLayoutElementView);

        return pageLayoutElementView;
    }

    public View loadPageElementView(FragmentActivity activity, int position, View view) {
        // A view already tagged with this element's ID has been built before and is returned
        // unchanged; getPageElementView clears the tag, so a fresh inflation is always filled.
        if(view.getTag().toString().equals(layoutElementID))
            return view;

        LinearLayout pleView = (LinearLayout)view;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)view.getLayoutParams();

        if(params != null) {
            // Margins are in pixels and apply only when the view already has LinearLayout params.
            params.setMargins(25,25,25,25);
        }

        TableRow tableRow = (TableRow)pleView.findViewById(R.id.segmentedControlView);
        // Weight 1 gives every segment an equal share of the row width; dividers are 1 pixel wide
        // and full height.
        TableRow.LayoutParams segParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 1);
        TableRow.LayoutParams divParams = new TableRow.LayoutParams(1, TableRow.LayoutParams.MATCH_PARENT);

        for(int i=0; i<segList.size(); i++) {
            String title = segList.get(i);
            TextView segmentView = new TextView(activity);
            segmentView.setText(title);
            // The tag carries the segment's link, which the click handler passes to navigateLink.
            segmentView.setTag(segments.get(title));
            segmentView.setContentDescription(title + " button ");
            segmentView.setBackgroundColor(Color.WHITE);
            segmentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    apiResponseHandler.navigateLink(view.getTag().toString());
                }
            });

            tableRow.addView(segmentView, segParams);

            // Dividers go only between segments, so n segments get n-1 dividers.
            if(i < segList.size() - 1) {
                View div = new View(activity);
                div.setTag("div");
                div.setLayoutParams(divParams);
                tableRow.addView(div);
            }

            segmentViews.add(segmentView);

            if(title.equals(selectedSegmentTitle)) {
                selectedSegmentView = segmentView;
                selectedSegmentView.setSelected(true);
            }
        }

        view.setTag(layoutElementID);

        if(layoutHandler != null) {
            final View finalView = view;
            view.setTag(layoutElementID);

            // Reports the first positive measured height once under the element's ID, then stops
            // listening.
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int height = finalView.getMeasuredHeight();

                    if(height > 0) {
                        finalView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        if(layoutHandler != null)
                            layoutHandler.setElementHeight(finalView.getTag().toString(), height);
                    }
                }
            });
        }


        view.clearFocus();
        return view;
    }

    @Override
    public void applyTheme() {
        // Relies on segmentViews and selectedSegmentView, which are filled only after
        // loadPageElementView has built the row.
        ThemeManager.styleSegmentedControl(pageLayoutElementView, segmentViews, selectedSegmentView);
    }
}
