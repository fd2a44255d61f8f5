/*
 * Drives ActivityMain through Host the way a user would and reads back what the station lists
 * show. Each test reaches the station lists through Host.firstRun, then clicks section headers,
 * types into the toolbar search, selects genre tabs or long-presses rows to enter multi-select.
 * The reading helpers (names, marked, latest) each advance the app through Host.run before
 * looking, so a click's posted work has run by the time its result is checked. Host and _Constants
 * keep their state in static fields, so Host.prepare has to run before every test.
 */
package alleza.Radroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The station lists, search, and multi-select in Recent and Favourites. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    /**
     * Set at the start of each test from Host.firstRun; JUnit creates a new instance for every
     * test, so nothing carries over through this field.
     */
    private ActivityMain a;

    @Before
    public void setUp() {
        // Restarts and resets the stub servers, clears the player and recorder state in _Constants
        // and drops the controllers Host kept, so intents from this test never reach an earlier
        // test's service or activity.
        Host.prepare();
    }

    @Test
    public void tabHeadersSwitchPanels() {
        // firstRun picks the country, waits for the sync to finish and returns with All stations
        // showing.
        a = Host.firstRun("Lebanon");
        assertTrue(Host.shown(a, R.id.relativeLayoutAllStationsList));
        RecyclerView all = a.findViewById(R.id.recyclerViewAllStations);
        // names reads only the rows the RecyclerView has laid out, in screen order; all four
        // stations fit, so this checks the whole list.
        assertEquals(Arrays.asList("Beirut News", "Cedar FM", "Mountain Sport", "Sawt 93"), names(all));
        assertEquals(Arrays.asList("All", "News", "Music", "Sports"), tabs(a));

        // Every header click is followed by run(500) so the panel switch has been handled on the
        // main looper before visibility is checked.
        a.findViewById(R.id.relativeLayoutRecent).performClick();
        Host.run(500);
        assertTrue(Host.shown(a, R.id.relativeLayoutRecentStationsList));
        assertFalse(Host.shown(a, R.id.relativeLayoutAllStationsList));
        // Nothing has been played or liked yet, so Recent and Favourites show their empty-state
        // texts.
        assertTrue(Host.shown(a, R.id.textViewNoRecent));
        a.findViewById(R.id.relativeLayoutFavourites).performClick();
        Host.run(500);
        assertTrue(Host.shown(a, R.id.relativeLayoutFavouritesStationsList));
        assertTrue(Host.shown(a, R.id.textViewNoFavourites));
        a.findViewById(R.id.relativeLayoutRecordings).performClick();
        Host.run(500);
        assertTrue(Host.shown(a, R.id.relativeLayoutRecordingsList));
        assertTrue(Host.shown(a, R.id.textViewProblemRecordings));
        a.findViewById(R.id.relativeLayoutAllStations).performClick();
        Host.run(500);
        assertTrue(Host.shown(a, R.id.relativeLayoutAllStationsList));
        assertFalse(Host.shown(a, R.id.relativeLayoutRecordingsList));
        // Returning to All stations still shows all four rows, so switching panels does not filter
        // that list.
        assertEquals(4, names(all).size());
    }

    @Test
    @Config(qualifiers = "es")
    public void searchAndGenreTabsFilter() {
        // Under the "es" qualifier the country picker shows translated names, so the country is
        // passed as the picker displays it.
        a = Host.firstRun("Líbano");
        RecyclerView all = a.findViewById(R.id.recyclerViewAllStations);
        TabLayout tabs = a.findViewById(R.id.toolBarGenresAllStations);
        // Index 2 is the third tab, which is Music in the English order All, News, Music, Sports
        // checked in the previous test.
        assertEquals("Música", tabs.getTabAt(2).getText().toString());
        SearchView search = (SearchView) ((Toolbar) a.findViewById(R.id.mainToolbar)).getMenu()
                .findItem(R.id.action_search).getActionView();
        // Submit is false, so the list has to filter on the text change alone; names runs the app
        // for 100 ms before reading.
        search.setQuery("sawt", false);
        assertEquals(Arrays.asList("Sawt 93"), names(all));
        // no name has "músic": the translated genre decides
        search.setQuery("músic", false);
        assertEquals(Arrays.asList("Cedar FM", "Sawt 93"), names(all));
        // An empty query brings back all four rows.
        search.setQuery("", false);
        assertEquals(4, names(all).size());

        // Tab 3 is Sports and leaves one station; tab 0 (All) removes the genre filter again.
        tabs.getTabAt(3).select();
        assertEquals(Arrays.asList("Mountain Sport"), names(all));
        tabs.getTabAt(0).select();
        assertEquals(4, names(all).size());
    }

    @Test
    public void multiSelectInRecentAndFavourites() {
        a = Host.firstRun("Lebanon");
        // Each station is played and then liked from the player; Host.lists goes back to the lists
        // before the next one is played.
        play(a, "Beirut News");
        a.findViewById(R.id.fabLike).performClick();
        Host.lists(a);
        play(a, "Cedar FM");
        a.findViewById(R.id.fabLike).performClick();
        Host.lists(a);
        a.findViewById(R.id.relativeLayoutRecent).performClick();
        RecyclerView recent = a.findViewById(R.id.recyclerViewRecent);
        // Recent lists the most recently played station first.
        assertEquals(Arrays.asList("Cedar FM", "Beirut News"), names(recent));

        View buttons = a.findViewById(R.id.relativeLayoutRecentStationsListOfClearButtons);
        // A long press starts multi-select, marks the pressed row and shows the bar of clear
        // buttons; from then on a tap toggles a row's mark instead of playing the station.
        Host.row(recent, "Beirut News").performLongClick();
        Host.run(100);
        assertTrue(buttons.isShown());
        assertEquals(Arrays.asList("Beirut News"), marked(recent));
        Host.tapRow(recent, "Cedar FM");
        // marked reports rows in screen order, not in the order they were marked.
        assertEquals(Arrays.asList("Cedar FM", "Beirut News"), marked(recent));
        Host.tapRow(recent, "Cedar FM");
        assertEquals(Arrays.asList("Beirut News"), marked(recent));
        a.findViewById(R.id.button_select_all_recent).performClick();
        Host.run(100);
        assertEquals(2, marked(recent).size());
        // Cancel leaves multi-select and unmarks every row.
        a.findViewById(R.id.button_cancel_recent).performClick();
        Host.run(100);
        assertFalse(buttons.isShown());
        assertEquals(0, marked(recent).size());
        Host.row(recent, "Cedar FM").performLongClick();
        // While multi-select is on, Back ends it the same way Cancel does.
        a.onBackPressed();
        Host.run(100);
        assertFalse(buttons.isShown());
        assertEquals(0, marked(recent).size());

        Host.row(recent, "Beirut News").performLongClick();
        // Deleting asks first; confirm presses the positive button of that dialog.
        a.findViewById(R.id.button_delete_selected_recent).performClick();
        confirm();
        assertEquals(Arrays.asList("Cedar FM"), names(recent));

        a.findViewById(R.id.relativeLayoutFavourites).performClick();
        RecyclerView favourites = a.findViewById(R.id.recyclerViewFavourites);
        // Deleting from Recent leaves the likes alone, so both stations are still in Favourites.
        assertEquals(Arrays.asList("Cedar FM", "Beirut News"), names(favourites));
        Host.row(favourites, "Cedar FM").performLongClick();
        a.findViewById(R.id.button_select_all_favourites).performClick();
        // Select all followed by delete removes every favourite, and the empty-state text comes
        // back.
        a.findViewById(R.id.button_delete_selected_favourites).performClick();
        confirm();
        assertEquals(0, names(favourites).size());
        assertTrue(Host.shown(a, R.id.textViewNoFavourites));
    }

    /** Taps the station in All stations and waits until it plays. */
    static void play(ActivityMain a, String station) {
        // Switches to All stations first, because the player or another panel may be showing after
        // an earlier step.
        a.findViewById(R.id.relativeLayoutAllStations).performClick();
        Host.tapRow(a.findViewById(R.id.recyclerViewAllStations), station);
        // Waits up to 20 s of real time for _Constants to report Playing for this station; the
        // audio comes from the station stub.
        assertTrue(Host.runUntil(() -> _Constants.getPlayerState().equals("Playing")
                && _Constants.media_name.equals(station), 20000));
    }

    static AlertDialog latest() {
        // Runs the app for 100 ms so a dialog opened by a posted action exists. The result is cast
        // to the support AlertDialog, so a dialog of any other type would throw here.
        Host.run(100);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the latest dialog. */
    static void press(int which) {
        // run(300) afterwards lets the dismissal and the button's action take effect before the
        // caller checks anything.
        latest().getButton(which).performClick();
        Host.run(300);
    }

    static void confirm() {
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** All texts shown under a view, one a line. */
    static String texts(View v) {
        // Works depth-first: a TextView gives its text and a newline, a ViewGroup gives the joined
        // texts of its children, and any other view gives an empty string because the loop
        // condition fails at once.
        if (v instanceof TextView) {
            return ((TextView) v).getText() + "\n";
        }
        StringBuilder s = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return s.toString();
    }

    /** The genre tabs of All stations. */
    static List<String> tabs(ActivityMain a) {
        // Returns the tab labels in tab order.
        TabLayout tabs = a.findViewById(R.id.toolBarGenresAllStations);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            names.add(tabs.getTabAt(i).getText().toString());
        }
        return names;
    }

    static List<String> names(RecyclerView list) {
        // Only attached children are read, so rows scrolled out of view are not included. Each row
        // is expected to have a textViewText.
        Host.run(100);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.textViewText)).getText().toString());
        }
        return names;
    }

    /** Rows shown as selected in multi-select. */
    static List<String> marked(RecyclerView list) {
        Host.run(100);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row counts as marked when its relativeLayoutOfBackground view is in the selected
            // state.
            if (row.findViewById(R.id.relativeLayoutOfBackground).isSelected()) {
                names.add(((TextView) row.findViewById(R.id.textViewText)).getText().toString());
            }
        }
        return names;
    }
}
