package com.obberex.mhc;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.obberex.mhc.helpers.MhcThemeManager;
import com.obberex.mhc.helpers.MhcUIHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills the Race tab: the banner (ineligibility message) and the race map with one marker per
 * milestone, joined by segments styled complete or incomplete, and one marker per racer where the
 * racer is on the route.
 */
public class ChallengesRaceTab {

    public static String TAG = "ChallengesRaceTab";
    FragmentActivity activity;
    boolean mTwoPane = false;

    public ChallengesRaceTab(FragmentActivity activity, boolean twoPane) {
        this.activity = activity;
        this.mTwoPane = twoPane;
    }

    /**
     * raceView is the inflated challenges_race_layout. map may be null when the map is not ready
     * yet; only the banner is filled then.
     */
    public View getContent(View raceView, JSONObject raceData, GoogleMap map) {
        // The banner is the parent of raceText_View and holds the three divider views.
        TextView raceText = (TextView) raceView.findViewById(R.id.raceText_View);
        // This cast depends on the layout making raceText_View's parent the banner.
        View banner = (View) raceText.getParent();
        MhcThemeManager.styleRaceBanner(banner);
        MhcThemeManager.makeBody(raceText);

        try {
            if (!raceData.getBoolean("eligible")) {
                raceText.setText(raceData.getString("ineligibilityMessage"));
                raceText.setVisibility(View.VISIBLE);
            } else {
                raceText.setVisibility(View.GONE);
            }

            // The banner is filled before this check, so it still shows when there is no map or no
            // milestones.
            if (map == null || !raceData.has("map") || !raceData.getJSONObject("map").has("milestones"))
                return raceView;

            JSONArray milestones = raceData.getJSONObject("map").getJSONArray("milestones");
            LatLng previous = null;
            LatLng current = null;
            // Milestones are taken in list order. Each one after the first is joined to the one
            // before it.
            for (int i = 0; i < milestones.length(); i++) {
                JSONObject milestone = milestones.getJSONObject(i);
                boolean completed = milestone.getBoolean("isCompleted");
                LatLng point = new LatLng(milestone.getDouble("latitude"), milestone.getDouble("longitude"));

                // The marker icon is a themed text label with the milestone name.
                TextView label = new TextView(activity);
                label.setText(milestone.getString("name"));
                MhcThemeManager.styleMapMarker(label, completed);
                Marker marker = map.addMarker(new MarkerOptions().position(point).title(milestone.getString("name")));
                // The label is never attached to a layout; it is only drawn into a bitmap for the
                // icon.
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(MhcUIHelper.getBitmapFromView(label)));

                // The segment leading to a milestone counts as complete once that milestone is.
                if (previous != null) {
                    PolylineOptions segment = new PolylineOptions().add(previous).add(point);
                    MhcThemeManager.styleMapSegments(segment, completed);
                    map.addPolyline(segment);
                }
                previous = point;
                // The first milestone is always taken, so the camera has a target even when none
                // is completed. After that, current moves to each completed milestone. For
                // example, [done, done, open] gives the second milestone.
                if (completed || current == null)
                    current = point;
            }

            // The racers (map.participants), the member's own marker in the complete style.
            JSONArray racers = raceData.getJSONObject("map").optJSONArray("participants");
            // optJSONArray gives null when participants is missing, and then no racer markers are
            // added.
            for (int i = 0; racers != null && i < racers.length(); i++) {
                JSONObject racer = racers.getJSONObject(i);
                TextView label = new TextView(activity);
                label.setText(racer.getString("name"));
                // A missing isCurrentUser counts as false, so that racer gets the incomplete
                // style.
                MhcThemeManager.styleMapMarker(label, racer.optBoolean("isCurrentUser"));
                Marker marker = map.addMarker(new MarkerOptions().title(racer.getString("name")).snippet(racer.optString("milesText"))
                        .position(new LatLng(racer.getDouble("latitude"), racer.getDouble("longitude"))));
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(MhcUIHelper.getBitmapFromView(label)));
            }

            // Centre on the last completed milestone, or the start when none is completed.
            if (current != null)
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(current, 5));
        } catch (JSONException e) {
            // A missing or mistyped field stops the rest of the map. Markers and segments already
            // added stay on it.
            Log.e(TAG, "Exception", e);
        }
        return raceView;
    }
}
