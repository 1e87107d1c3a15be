/*
 * A single test walks the program finder: it searches, marks programs, filters to free ones, keeps
 * only some in the review dialog and joins them, then searches again to see which are marked
 * Joined. The search helper sets the query without submitting it and advances the main looper's
 * clock so the list's pause before filtering has elapsed.
 */
package com.obberex.mhc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.SearchView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SearchAndFilterTest {

    /** "Find a program": the stand-in searches and filters the programs; those kept in the review dialog are joined. */
    @Test
    public void searchFilterReviewAndJoin() throws Exception {
        FragmentActivity home = AppDriver.openWellnessHub();
        AppDriver.tap(home, "Find a program");
        AppDriver.waitForText(home, "Walking challenge");
        // Before any search the list holds only part of the programs, so Nordic walking is not
        // shown yet.
        assertFalse(AppDriver.screen(home).contains("Nordic walking"));

        search(home, "walk");
        AppDriver.waitForText(home, "Nordic walking");
        assertFalse(AppDriver.screen(home).contains("Couch to 5K"));
        AppDriver.tap(home, "Walking challenge");
        AppDriver.tap(home, "Nordic walking");

        // The filter dialog applies its choices when its primary button is tapped.
        home.findViewById(R.id.filterImg).performClick();
        AppDriver.waitForText(home, "Free only");
        AppDriver.tap(home, "Free only");
        AppDriver.latestDialog().findViewById(R.id.primaryButtonView).performClick();
        // Nordic walking costs $15, so the free-only filter removes it while Walking challenge
        // stays.
        AppDriver.waitUntil("only the free walking program", () -> !AppDriver.screen(home).contains("Nordic walking"));
        assertTrue(AppDriver.screen(home).contains("Walking challenge"));

        AppDriver.tap(home, "Review selections");
        AppDriver.waitForText(home, "Your selections");
        // Tapping Nordic walking in the review dialog drops it, so only Walking challenge should
        // be joined.
        AppDriver.tap(home, "Nordic walking");
        AppDriver.tap(home, "Join programs");
        AppDriver.waitForText(home, "Joined");

        search(home, "walk");
        AppDriver.waitForText(home, "Nordic walking");
        // Joined appears under Walking challenge and not under Nordic walking, which keeps its
        // price line.
        assertTrue(AppDriver.screen(home).contains("Walking challenge\nFitness - Free\nJoined\nNordic walking\nFitness - $15\n"));
        assertFalse(AppDriver.screen(home).contains("$15\nJoined"));
    }

    /** Types into the list's search box and lets its 600 ms pause pass. */
    private static void search(Activity activity, String text) {
        ((SearchView) activity.findViewById(R.id.searchView)).setQuery(text, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }
}
