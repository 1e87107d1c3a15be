/*
 * Opens pages from the wellness hub and checks each SDK element kind: form inputs with validation
 * and a date picker, a button that sends the form, a list with paging and search, segments and
 * filters, selectable tiles, a delayed modal dialog and a modal page. Each test opens a hub row
 * through open, waits for text that marks the page as rendered, then taps labels through AppDriver
 * and waits for the server's answer. input and error index the rows of multi_ele_uiView, tile
 * climbs from a label up to its tile, and screen returns the fragment currently shown.
 */
package com.obberex.mhc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.obberex.mhcsdk.widgets.PageLayoutElementTile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.time.LocalDate;

/** Each element kind of the SDK renders from a stand-in page and its action reaches the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PageElementsTest {

    /**
     * Waiting for text that only the opened page shows means callers always start on a rendered
     * page.
     */
    private static FragmentActivity open(String row, String shown) throws Exception {
        FragmentActivity home = AppDriver.openWellnessHub();
        AppDriver.tap(home, row);
        AppDriver.waitForText(home, shown);
        return home;
    }

    private static EditText input(FragmentActivity home, int row) {
        ViewGroup rows = home.findViewById(R.id.frame_container).findViewById(R.id.multi_ele_uiView);
        // Form rows are counted in steps of two children, so row 1 is child 2 and row 3 is child
        // 6; the children in between are not read here.
        return rows.getChildAt(2 * row).findViewById(R.id.ui_input);
    }

    private static String error(FragmentActivity home, int row) {
        ViewGroup rows = home.findViewById(R.id.frame_container).findViewById(R.id.multi_ele_uiView);
        // Reads the error text of the same child that input uses, so the index of a row means the
        // same thing in both helpers.
        return ((TextView) rows.getChildAt(2 * row).findViewById(R.id.ui_err_mesg)).getText().toString();
    }

    private static PageLayoutElementTile tile(FragmentActivity home, String label) {
        View view = AppDriver.find(home.findViewById(R.id.frame_container), label);
        // The loop has no null check, so the label must sit inside a PageLayoutElementTile or the
        // walk ends in an exception.
        while (!(view instanceof PageLayoutElementTile)) {
            view = (View) view.getParent();
        }
        return (PageLayoutElementTile) view;
    }

    private static Fragment screen(FragmentActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    @Test
    public void aFormKeepsItsAnswersAtTheStandIn() throws Exception {
        FragmentActivity home = open("Health profile", "Your health profile");
        Fragment form = screen(home);
        input(home, 0).setText("Sam");
        input(home, 1).setText("182");
        input(home, 2).setText("Walk every day");
        // The date is typed as MM/dd/yyyy text into the fourth row.
        input(home, 3).setText("03/15/2024");
        AppDriver.tap(home, "Yoga");
        AppDriver.tap(home, "Save");
        // A different fragment instance that shows the form's label again proves the page was
        // reloaded, so the values asserted next come from the server and not from the fields just
        // typed.
        AppDriver.waitUntil("the form shown again", () -> screen(home) != form && AppDriver.screen(home).contains("Preferred name"));
        assertEquals("Sam", input(home, 0).getText().toString());
        assertEquals("182", input(home, 1).getText().toString());
        assertEquals("Walk every day", input(home, 2).getText().toString());
        assertEquals("03/15/2024", input(home, 3).getText().toString());
        // The tile's selected state also survived the reload.
        assertTrue(tile(home, "Yoga").isSelected());
    }

    @Test
    public void aFormChecksItsRulesBeforeItSends() throws Exception {
        FragmentActivity home = open("Health profile", "Your health profile");
        Fragment form = screen(home);
        // An empty name and a weight of 42, below the 50 lb minimum, each produce their own
        // message on the matching row.
        input(home, 0).setText("");
        input(home, 1).setText("42");
        AppDriver.tap(home, "Save");
        assertEquals("Value required", error(home, 0));
        assertEquals("Enter a weight between 50 and 700 lb.", error(home, 1));
        // Running the main looper for a second lets any delayed send happen; the same fragment
        // instance afterwards shows that nothing was sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(screen(home) == form);

        // a date typed as free text: touching the field again opens the calendar on today
        input(home, 3).setText("next spring");
        // An ACTION_DOWN touch at 0,0 is enough to make the field open its DatePickerDialog.
        input(home, 3).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        DatePicker calendar = ((DatePickerDialog) AppDriver.latestDialog()).getDatePicker();
        LocalDate today = LocalDate.now();
        // DatePicker months are zero-based, hence the +1: month 2 becomes March. Free text that
        // cannot be read as a date leaves the calendar on today.
        assertEquals(today, LocalDate.of(calendar.getYear(), calendar.getMonth() + 1, calendar.getDayOfMonth()));
    }

    @Test
    public void aButtonSendsTheFormAndOpensTheServersNextPage() throws Exception {
        FragmentActivity home = open("Health profile", "Your health profile");
        input(home, 0).setText("Jamie");
        input(home, 2).setText("Sleep more");
        AppDriver.tap(home, "Send to my coach");
        // The next page repeats the name typed in row 0 and the goals typed in row 2.
        AppDriver.waitForText(home, "Your coach will review your profile, Jamie.");
        assertTrue(AppDriver.screen(home).contains("Goals: Sleep more"));
        AppDriver.tap(home, "Back to the hub");
        AppDriver.waitForText(home, "Your wellness hub");
    }

    @Test
    public void aListLoadsMoreRowsAndASearchAsksTheStandIn() throws Exception {
        FragmentActivity home = open("Resources", "Search resources");
        // "Move more" is absent before More Results, so it can only arrive with the next page of
        // rows.
        assertFalse(AppDriver.screen(home).contains("Move more"));
        AppDriver.tap(home, "More Results");
        AppDriver.waitForText(home, "Move more");

        View search = home.findViewById(R.id.frame_container).findViewById(R.id.searchInputView);
        EditText query = search.findViewById(R.id.search_input);
        query.setText("sleep");
        // IME_ACTION_SEARCH submits the query the way the keyboard's search key would.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView results = home.findViewById(R.id.frame_container).findViewById(R.id.itemsRecyclerView);
        // The adapter is filled after the search returns, so the wait polls for the expected two
        // results for "sleep".
        AppDriver.waitUntil("the search results", () -> results.getAdapter() != null && results.getAdapter().getItemCount() == 2);
        StringBuilder found = new StringBuilder();
        for (int i = 0; i < 2; i++) {
            // Each holder is created and bound by hand, so the row's text can be read without
            // depending on which rows the RecyclerView has laid out.
            RecyclerView.ViewHolder row = results.getAdapter().createViewHolder(results, results.getAdapter().getItemViewType(i));
            results.getAdapter().bindViewHolder(row, i);
            found.append(AppDriver.texts(row.itemView));
        }
        assertTrue(found.toString(), found.toString().contains("Sleep better") && found.toString().contains("Sleep and stress"));

        query.setText("snorkel");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A query with no matches shows the empty-list message instead of rows.
        AppDriver.waitForText(home, "No records found.");
    }

    @Test
    public void segmentsOpenTheirPagesAndFiltersNarrowTheList() throws Exception {
        FragmentActivity home = open("Activities", "Brisk walk");
        // No wait follows this tap, so the Mind segment's items are expected to be on screen at
        // once.
        AppDriver.tap(home, "Mind");
        String shown = AppDriver.screen(home);
        assertTrue(shown, shown.contains("Meditation") && shown.contains("Yoga"));
        assertFalse(shown, shown.contains("Brisk walk") || shown.contains("Push-ups"));

        AppDriver.tap(home, "Rewards");
        AppDriver.waitForText(home, "Finish a health assessment");
        // The Earned filter narrows the rewards list with no wait, leaving only earned entries.
        AppDriver.tap(home, "Earned");
        shown = AppDriver.screen(home);
        assertTrue(shown, shown.contains("Walked 7,500 steps"));
        assertFalse(shown, shown.contains("Finish a health assessment"));
    }

    @Test
    public void selectionsAreKeptAtTheStandIn() throws Exception {
        FragmentActivity home = open("Interests", "Your topics:");
        AppDriver.tap(home, "Sleep");
        AppDriver.tap(home, "Stress");
        AppDriver.tap(home, "Save");
        // The server echoes both topics in the order they were tapped.
        AppDriver.waitForText(home, "Your topics: Sleep, Stress");
        assertTrue(tile(home, "Sleep").isSelected());
    }

    @Test
    public void aModalDialogShowsAfterItsDelayAndSendsTheChoice() throws Exception {
        FragmentActivity home = open("Daily check-in", "Today:");
        // Before the delay there is either no dialog at all or one that does not yet show the
        // prompt.
        assertTrue(AppDriver.latestDialog() == null || !AppDriver.screen(home).contains("How are you feeling today?"));
        // Advancing the main looper by two seconds lets the dialog's delay elapse.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AppDriver.waitForText(home, "How are you feeling today?");
        AppDriver.tap(home, "Great");
        AppDriver.waitForText(home, "Today: Great");
        assertFalse(AppDriver.screen(home).contains("How are you feeling today?"));
    }

    @Test
    public void aModalPageOpensAndItsDismissalReachesTheStandIn() throws Exception {
        FragmentActivity home = open("Getting started", "Quick tips:");
        AppDriver.waitForText(home, "Drink water");
        AppDriver.tap(home, "Got it");
        AppDriver.waitForText(home, "Quick tips: read");
        // After the dismissal the page reads "read" and the modal's content is gone.
        assertFalse(AppDriver.screen(home).contains("Drink water"));
    }
}
