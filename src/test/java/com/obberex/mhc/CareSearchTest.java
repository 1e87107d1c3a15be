/*
 * Robolectric tests that open a care search (Doctors, Hospitals, Urgent Care) from Alex's menu and
 * check the results on the Google Maps map and in the dialogs and screens behind it. The map's
 * markers and listeners are read by reflection through field. markers copies the marker list,
 * titles renders each marker as "title: snippet" in list order, and tapMarker calls the stored
 * click listener, showing the info window only when the listener returns false. Markers titled
 * "group" open a dialog whose ListView list() reads from the latest dialog and tapRow clicks.
 * screen and tapAction reach the fragment in frame_container and its action-bar actions.
 */
package com.obberex.mhc;

import static com.obberex.mhc.AppDriver.ALEX;
import static com.obberex.mhc.AppDriver.ALEX_PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Doctors, Hospitals and Urgent Care from Alex's menu: searches of the stand-in's Los Angeles region on the map stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CareSearchTest {

    @Test
    public void doctorsOfASpecialtyNearby_theirDetailsAndTheRegionsPrices() throws Exception {
        FragmentActivity home = open("Doctors");
        AppDriver.waitForText(home, "Cardiology");
        AppDriver.tap(home, "Cardiology");
        // The search runs through the Search action in the action bar, found and tapped by
        // tapAction.
        tapAction(home, R.id.action_search, "Search");
        GoogleMap map = map(home);
        // Cardiologists in the map's box: two at one place (a group), one alone; the one in Santa Monica is not there.
        AppDriver.waitUntil("the doctors", () -> markers(map).size() == 2);
        // The order is the map's marker order; the group marker is titled "group" and carries a
        // snippet of its own.
        assertEquals("[group: mpoi-dtmp#0#2, Angela Reyes, DO: Cardiology, 1800 E 1st St]", titles(map));
        Marker reyes = marker(map, "Angela Reyes, DO");
        tapMarker(map, reyes);
        // The info window shows the title on one line and the snippet on the next.
        assertEquals("Angela Reyes, DO\nCardiology, 1800 E 1st St\n", infoWindow(map, reyes));

        tapMarker(map, marker(map, "group"));
        // list() is null while no dialog is showing, so this waits for the group's dialog.
        AppDriver.waitUntil("the group's doctors", () -> list() != null);
        assertEquals("James Chen, MD\nPriya Natarajan, MD\n", AppDriver.rows(list()));
        tapRow(list(), "James Chen, MD");
        AppDriver.waitForText(home, "Stanford University School of Medicine");
        assertTrue(AppDriver.screen(home).contains("Doctor Information\nJames Chen, MD\n1200 W 7th St\nDowntown Medical Plaza\n"
                + "Los Angeles, 90017\n213-555-0102\nSpecialty\nCardiology\nMedical school\nStanford University School of Medicine\n"
                + "Graduation year\n1998\nGender\nMale\n"));
        // Two Close taps, one for the doctor's details and one for the group's list.
        AppDriver.tap(home, "Close");
        AppDriver.tap(home, "Close");

        tapAction(home, R.id.action_costs, "Costs");
        AppDriver.waitForText(home, "Electrocardiogram (ECG)");
        assertTrue(AppDriver.screen(home).contains("Office visit, new patient (30 min)\n$118.42\n"));
        // The costs screen replaces the results fragment in frame_container.
        assertTrue(screen(home) instanceof SearchCostsResultsFragment);
    }

    @Test
    public void hospitalsForAProcedure_aHospitalsPriceAndSurvey() throws Exception {
        FragmentActivity home = open("Hospitals");
        AppDriver.waitForText(home, "Surgical Procedures");
        AppDriver.tap(home, "Surgical Procedures");
        AppDriver.waitForText(home, "Hip or knee replacement");
        // Searching before any procedure is picked brings up a message dialog; its button is
        // clicked to dismiss it before the real search.
        AppDriver.tap(home, "Search");
        AppDriver.waitForText(home, "Select a surgical procedure");
        AppDriver.latestDialog().findViewById(R.id.infodialog_buttonView).performClick();
        AppDriver.tap(home, "Hip or knee replacement");
        AppDriver.tap(home, "Search");

        GoogleMap map = map(home);
        AppDriver.waitUntil("the hospitals", () -> markers(map).size() == 2);
        // Hollywood Presbyterian does not do the procedure; Santa Monica Bay is off the map.
        assertEquals("[General Silverlake Hospital: 2 Star Patient Rating, 212 Cases, Central Medical Center: 4 Star Patient Rating, 348 Cases]",
                titles(map));
        Marker central = marker(map, "Central Medical Center");
        tapMarker(map, central);
        assertEquals("Central Medical Center\n4 Star Patient Rating, 348 Cases\n", infoWindow(map, central));
        ((GoogleMap.OnInfoWindowClickListener) field(map, "infoWindowClickListener")).onInfoWindowClick(central);
        AppDriver.waitUntil("the hospital's details", () -> screen(home) instanceof SearchHospitalDetailsFragment);
        // The screen text is passed as the failure message so a mismatch shows what was on screen.
        assertTrue(AppDriver.screen(home), AppDriver.screen(home).startsWith("Central Medical Center\n1401 S Grand Ave\nLos Angeles, 90015\n"
                + "213-555-0202\nHip or knee replacement\nAverage Medicare Price\n$16,980\nNumber of cases\n348\n"));
        assertTrue(AppDriver.screen(home).contains("Nurses communicated well\nSometimes:4%, Usually:16%, Always:80%\n"));
    }

    @Test
    public void urgentCareNearTheMember_afterTheLocationPermission() throws Exception {
        FragmentActivity home = open("Urgent Care");
        GoogleMap map = map(home);
        // The Urgent Care search runs right after opening, before any location is granted.
        AppDriver.waitUntil("the centres downtown", () -> markers(map).size() == 2);
        // The single clinic's snippet is null, so titles prints "null" after its name.
        assertEquals("[group: mpoi-wilshire#0#2, Boyle Heights Walk-In Clinic: null]", titles(map));
        tapMarker(map, marker(map, "group"));
        AppDriver.waitUntil("the centres at one place", () -> list() != null);
        assertEquals("Wilshire Urgent Care\nCityMed Express Care\n", AppDriver.rows(list()));
        tapRow(list(), "CityMed Express Care");
        AppDriver.waitForText(home, "Suite 240");
        AppDriver.tap(home, "Close");
        AppDriver.tap(home, "Close");

        // The screen asked for the location; once granted, the map moves to where the member is.
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        // The screen is expected to have requested fine location on its own when it opened.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(asked.requestedPermissions));
        // The permission is granted and a GPS last-known location is set before the result is
        // delivered, so the screen finds a location when it reacts to the grant.
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(34.02);
        here.setLongitude(-118.485);
        shadowOf(home.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // The permission result is delivered by hand with the request's own code and permissions,
        // as Android would after the user agrees.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        AppDriver.waitUntil("the centre in Santa Monica", () -> titles(map).contains("Santa Monica Urgent Care"));
        // Pasadena must not be in the results near the new location.
        assertFalse(titles(map).contains("Pasadena"));

        tapMarker(map, marker(map, "Santa Monica Urgent Care"));
        // For this single marker the test waits for the details screen's address rather than
        // checking an info window.
        AppDriver.waitForText(home, "2020 Santa Monica Blvd");
        assertTrue(AppDriver.screen(home).contains("Urgent Care\nSanta Monica Urgent Care\n2020 Santa Monica Blvd\nSanta Monica, 90404\n"));
        AppDriver.tap(home, "310-555-0304");
        // Tapping the phone number must start ACTION_DIAL with a tel: URI for that number.
        Intent dial = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:310-555-0304", dial.getData().toString());
    }

    @Test
    public void hospitalsByPatientRating_aGroupsRowsAndDetails() throws Exception {
        FragmentActivity home = open("Hospitals");
        AppDriver.waitForText(home, "Patient Ratings");
        AppDriver.tap(home, "Patient Ratings");
        AppDriver.tap(home, "1 Star");
        AppDriver.tap(home, "2 Stars");
        AppDriver.tap(home, "Done");

        GoogleMap map = map(home);
        AppDriver.waitUntil("the hospitals", () -> markers(map).size() == 2);
        // 3 and 4 stars only: General Silverlake (2 stars) is left out; two hospitals share one campus.
        assertEquals("[group: mpoi-cmc#0#2, Hollywood Presbyterian Hospital: 3 Star Patient Rating, 150 Cases]", titles(map));
        tapMarker(map, marker(map, "group"));
        AppDriver.waitUntil("the campus's hospitals", () -> list() != null);
        assertEquals("Central Medical Center\nCentral Children's Hospital\n", AppDriver.rows(list()));
        tapRow(list(), "Central Children's Hospital");
        AppDriver.waitUntil("the hospital's details", () -> screen(home) instanceof SearchHospitalDetailsFragment);
        String shown = AppDriver.screen(home);
        assertTrue(shown, shown.startsWith("Central Children's Hospital\n1401 S Grand Ave\nLos Angeles, 90015\n213-555-0205\nPatient survey results\n"));
        // A search by rating shows no "Number of cases" row in the details, unlike the procedure
        // search.
        assertFalse(shown.contains("Number of cases"));
    }

    static FragmentActivity open(String menu) throws Exception {
        // Each call logs in fresh; callers wait for their own screen text after the menu tap.
        FragmentActivity home = (FragmentActivity) AppDriver.loginToHome(ALEX, ALEX_PASSWORD);
        AppDriver.tapMenu(home, menu);
        return home;
    }

    static Fragment screen(FragmentActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** Taps the screen's action-bar action showing this label, in the menu built as the action bar builds it. */
    static void tapAction(FragmentActivity home, int id, String label) {
        // The item must be visible before the view inside its action view that shows the label is
        // tapped, so a hidden action fails with an assertion.
        MenuBuilder menu = new MenuBuilder(home);
        screen(home).onCreateOptionsMenu(menu, home.getMenuInflater());
        assertTrue(menu.findItem(id).isVisible());
        AppDriver.tap(menu.findItem(id).getActionView(), label);
    }

    static ListView list() {
        // Returns null when no dialog exists, or when the latest dialog has no itemsListView, so
        // waits on list() keep polling.
        return AppDriver.latestDialog() == null ? null : AppDriver.latestDialog().findViewById(R.id.itemsListView);
    }

    static void tapRow(ListView list, String text) {
        // Each row is rendered fresh with a null convertView and its trimmed text compared
        // exactly. The first match is clicked; with no match, the error lists every row.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (AppDriver.texts(row).trim().equals(text)) {
                list.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError("No row " + text + " in\n" + AppDriver.rows(list));
    }

    /** The results screen's map (the Google Maps stand-in). */
    static GoogleMap map(FragmentActivity home) throws Exception {
        // The map fragment is found by its "mapFragment" tag. getMapAsync hands over the map in a
        // callback, stored in a one-element array because a lambda cannot assign a local variable.
        AppDriver.waitUntil("the map", () -> home.getSupportFragmentManager().findFragmentByTag("mapFragment") != null);
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) home.getSupportFragmentManager().findFragmentByTag("mapFragment")).getMapAsync(m -> map[0] = m);
        AppDriver.waitUntil("the map", () -> map[0] != null);
        return map[0];
    }

    // The map stand-in keeps its markers and listeners in fields; a tap on the map calls the listener as Maps does.
    @SuppressWarnings("unchecked")
    static List<Marker> markers(GoogleMap map) {
        // A copy, so callers iterate a fixed list even if the map adds or removes markers
        // meanwhile.
        return new ArrayList<>((List<Marker>) field(map, "markers"));
    }

    static String titles(GoogleMap map) {
        List<String> out = new ArrayList<>();
        for (Marker m : markers(map)) out.add(m.getTitle() + ": " + m.getSnippet());
        return out.toString();
    }

    static Marker marker(GoogleMap map, String title) {
        for (Marker m : markers(map)) if (title.equals(m.getTitle())) return m;
        throw new AssertionError("No marker " + title + " in " + titles(map));
    }

    static void tapMarker(GoogleMap map, Marker marker) {
        // A listener returning true has handled the tap itself; on false the info window is shown.
        if (!((GoogleMap.OnMarkerClickListener) field(map, "markerClickListener")).onMarkerClick(marker)) marker.showInfoWindow();
    }

    static String infoWindow(GoogleMap map, Marker marker) {
        assertTrue(marker.isInfoWindowShown());
        // The info window's text comes from the content view the stored adapter builds for the
        // marker.
        return AppDriver.texts(((GoogleMap.InfoWindowAdapter) field(map, "infoWindowAdapter")).getInfoContents(marker));
    }

    static Object field(Object o, String name) {
        try {
            // getDeclaredField looks only at the object's own class, not its superclasses; any
            // reflection failure becomes an AssertionError.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
