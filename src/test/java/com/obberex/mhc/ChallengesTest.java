/*
 * Robolectric tests of Alex's Challenges screen. One collects the titles of the Race tab's map
 * markers through the map's private markers field, then checks the Overall leaders against them:
 * ranks 1 up, miles never rising, every leader on the map, ten rows. The other reads the total
 * miles, logs a 20-minute run and waits for the total to grow by about 1.7. openChallenges logs in
 * and waits for the Progress tab; miles turns a text such as "12.3 mi" into a number.
 */
package com.obberex.mhc;

import static com.obberex.mhc.AppDriver.ALEX;
import static com.obberex.mhc.AppDriver.ALEX_PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Alex's race (activity.json "challenge"): the route and racers on the map, the leaders, and a run that adds miles. */
@RunWith(RobolectricTestRunner.class)
public class ChallengesTest {

    @Test
    public void theRaceShowsTheRacersOnTheMapAndTheLeadersInOrder() throws Exception {
        FragmentActivity home = openChallenges();
        List<String> titles = new ArrayList<>();
        // The marker titles are collected first, so each leader can be checked against the map.
        for (Marker marker : markers(home)) titles.add(marker.getTitle());
        assertTrue(titles.toString(), titles.contains("Astoria") && titles.contains("Florence"));

        AppDriver.tap(home, "Leaders");
        AppDriver.tap(home, "Overall");
        LinearLayout list = home.findViewById(R.id.challenges_overallLeadersListView);
        // last starts at Double.MAX_VALUE so the first row always passes the ordering check.
        double last = Double.MAX_VALUE;
        int rows = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.nameView);
            // Children without a nameView are skipped and are not counted as rows.
            if (name == null) continue;
            double miles = miles(((TextView) list.getChildAt(i).findViewById(R.id.milesView)).getText());
            // The rank must equal the running row count (1, 2, 3 ...), and miles may tie but never
            // rise.
            assertEquals(String.valueOf(++rows), ((TextView) list.getChildAt(i).findViewById(R.id.rankView)).getText().toString());
            assertTrue(name.getText() + " after " + last, miles <= last);
            assertTrue(name.getText() + " is not on the map", titles.contains(name.getText().toString()));
            last = miles;
        }
        assertEquals(10, rows);
        assertTrue(AppDriver.texts(list).contains("Alex Morgan"));
    }

    @Test
    public void aRunEnteredInTheChallengeAddsToTheMembersMiles() throws Exception {
        FragmentActivity home = openChallenges();
        AppDriver.tap(home, "Progress");
        // The total is read before the run is logged, as the base for the expected increase.
        double total = miles(((TextView) home.findViewById(R.id.totalMiles_view)).getText());
        AppDriver.tap(home, "Enter activity");
        AppDriver.waitForText(home, "Submit");
        AppDriver.tap(home, "Running");
        ((TextView) AppDriver.latestDialog().findViewById(R.id.logActivity_durationView)).setText("20");
        AppDriver.tap(home, "Submit");
        // Worked example: with a starting total of 12.30, the wait ends when the shown total is
        // between 13.94 and 14.06 (12.30 + 1.7 ± 0.06). The null check covers the view not being
        // there while the screen reloads.
        AppDriver.waitUntil("the miles of the run (20 min x 170 steps = 1.7 mi)", () -> {
            TextView shown = home.findViewById(R.id.totalMiles_view);
            return shown != null && Math.abs(miles(shown.getText()) - total - 1.7) < 0.06;
        });
    }

    private static FragmentActivity openChallenges() throws Exception {
        FragmentActivity home = (FragmentActivity) AppDriver.loginToHome(ALEX, ALEX_PASSWORD);
        AppDriver.tapMenu(home, "Challenges");
        AppDriver.waitForText(home, "Progress");
        return home;
    }

    /** The markers on the Race tab's map stand-in (it keeps them in memory). */
    @SuppressWarnings("unchecked")
    private static List<Marker> markers(FragmentActivity home) throws Exception {
        // The fragment's map field is read, then GoogleMap's declared markers field; the live list
        // is returned, not a copy.
        GoogleMap map = ((ChallengesTabbedFragment) home.getSupportFragmentManager().findFragmentById(R.id.frame_container)).map;
        Field markers = GoogleMap.class.getDeclaredField("markers");
        markers.setAccessible(true);
        return (List<Marker>) markers.get(map);
    }

    private static double miles(CharSequence text) {
        // Only the " mi" suffix is stripped; any other text makes parseDouble throw.
        return Double.parseDouble(text.toString().replace(" mi", ""));
    }
}
