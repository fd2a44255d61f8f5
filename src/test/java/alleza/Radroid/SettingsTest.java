/*
 * Tests ActivitySettings as it is opened from ActivityMain's options menu. It first checks that
 * stored values are shown, that Back drops edits and that Save stores them. It also checks the
 * settings flow with no network, where a dialog offers a retry, and a reset to defaults that asks
 * first. A country change is followed back into ActivityMain, which syncs the new country and
 * lists its stations, tabs and saved logos. Shared state lives in the preferences read through
 * Host.prefs() and in marker files in the app's files dir.
 */
package alleza.Radroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

/** ActivitySettings, and back from Settings after a country change. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void settingsShowStoredValuesBackAndSave() {
        Host.prepare();
        ActivityMain main = Host.firstRun("Lebanon");
        ActivitySettings s = openSettings(main);
        assertEquals("Lebanon", ((Spinner) s.findViewById(R.id.spinnerCountries)).getSelectedItem());
        // The first three boxes start checked and saving images starts unchecked; the rate starts
        // at 64 kb/s.
        assertTrue(box(s, R.id.checkBoxLastPlayed).isChecked() && box(s, R.id.checkBoxAutoPlay).isChecked() && box(s, R.id.checkBoxKeepScreenOn).isChecked());
        assertFalse(box(s, R.id.checkBoxSaveImageLocally).isChecked());
        assertEquals("64 kb/s", ((Spinner) s.findViewById(R.id.spinnerkilobytes)).getSelectedItem());
        // Tapping About opens a dialog whose message is the about text.
        s.findViewById(R.id.textViewAbout).performClick();
        assertEquals(s.getString(R.string.about_text), message());
        // Back keeps the stored values
        box(s, R.id.checkBoxAutoPlay).performClick();
        s.findViewById(R.id.backButtonSettings).performClick();
        assertTrue(s.isFinishing());
        // The unchecked AutoPlay box was not saved, so the stored true remains.
        assertTrue(Host.prefs().getBoolean("AutoPlay", false));
        // Save stores them; the same country changes nothing else
        s = openSettings(main);
        box(s, R.id.checkBoxAutoPlay).performClick();
        ((Spinner) s.findViewById(R.id.spinnerkilobytes)).setSelection(1);
        s.findViewById(R.id.buttonSave).performClick();
        assertTrue(s.isFinishing());
        SharedPreferences p = Host.prefs();
        assertFalse(p.getBoolean("AutoPlay", true));
        assertEquals(125, p.getInt("kilobytes", 0));
        assertEquals("128 kb/s", p.getString("kilobytesString", ""));
        assertEquals("lebanon", p.getString("Country", ""));
        // Saving the same country sets no sync for the return to ActivityMain and keeps the
        // first-run marker file.
        assertFalse(p.getBoolean("SyncWhenBack", true));
        assertTrue(new File(s.getFilesDir(), "firstRunFile").exists());
        s = openSettings(main);
        assertFalse(box(s, R.id.checkBoxAutoPlay).isChecked());
        assertEquals("128 kb/s", ((Spinner) s.findViewById(R.id.spinnerkilobytes)).getSelectedItem());
    }

    @Test
    public void countryChangeReloadsNewCountryWithLogos() {
        Host.prepare();
        ActivityMain main = Host.firstRun("Lebanon");
        Host.tapRow(main.findViewById(R.id.recyclerViewAllStations), "Sawt 93");
        // Waits until playing Sawt 93 stores 3 as the last played index, so that the reset to 0
        // below is visible.
        assertTrue(Host.runUntil(() -> Host.prefs().getInt("LastPlayedStationIndex", 0) == 3, 20000));
        Host.lists(main);
        ActivitySettings s = openSettings(main);
        // Stops ActivityMain so that it will come back through restart after Settings.
        Host.main.pause().stop();
        box(s, R.id.checkBoxSaveImageLocally).performClick();
        ((Spinner) s.findViewById(R.id.spinnerCountries)).setSelection(0);
        s.findViewById(R.id.buttonSave).performClick();
        SharedPreferences p = Host.prefs();
        assertEquals("jordan", p.getString("Country", ""));
        // A new country resets the last played index, asks for a sync on return, creates the
        // country's logo folder and removes the first-run marker.
        assertEquals(0, p.getInt("LastPlayedStationIndex", -1));
        assertTrue(p.getBoolean("SyncWhenBack", false));
        assertTrue(new File(s.getFilesDir(), "jordan").isDirectory());
        assertFalse(new File(s.getFilesDir(), "firstRunFile").exists());
        // back in ActivityMain: the new country is synced, its logos saved, and listed
        Host.main.restart().resume();
        assertTrue(Host.runUntil(() -> Host.shown(main, R.id.buttonNext), 30000));
        assertFalse(p.getBoolean("SyncWhenBack", true));
        main.findViewById(R.id.buttonNext).performClick();
        Host.run(500);
        RecyclerView all = main.findViewById(R.id.recyclerViewAllStations);
        assertTrue(all.isShown());
        assertEquals(3, all.getAdapter().getItemCount());
        assertNotNull(Host.row(all, "Amman FM"));
        // the tabs are the new country's, in its stations' order
        assertEquals(Arrays.asList("All", "Music", "News", "Sports"), ListsTest.tabs(main));
        // With saving images on, each Jordan station's logo is saved as its name plus ".png".
        String[] logos = new File(s.getFilesDir(), "jordan").list();
        Arrays.sort(logos);
        assertEquals(Arrays.asList("Amman FM.png", "Jordan News.png", "Petra Sport.png"), Arrays.asList(logos));
    }

    @Test
    public void offlineRetryResetAndLeavingStartsMain() {
        Host.prepare();
        // With ActivityMain not marked as running, leaving Settings must start it.
        _Constants.mainActivityIsRunning = false;
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, opening Settings shows the connection dialog and logs the
        // exception.
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivitySettings s = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(s.getString(R.string.problem_connecting), message());
        assertTrue(read(new File(s.getFilesDir(), "issue.log")).endsWith("ActivitySettings.exception().customExceptionText: No internet connection."));
        shadowOf(cm).setActiveNetworkInfo(online);
        // The positive button retries once the network is back, and the two countries then load.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Spinner countries = s.findViewById(R.id.spinnerCountries);
        assertTrue(Host.runUntil(() -> countries.getCount() == 2, 20000));
        // Save with no stored country stores the shown one and starts ActivityMain on leaving
        s.findViewById(R.id.buttonSave).performClick();
        // With no stored country, Save stores the first one shown.
        assertEquals("jordan", Host.prefs().getString("Country", ""));
        assertEquals(ActivityMain.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        // Reset asks first, then clears every setting
        s = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        s.findViewById(R.id.textViewResetToDefault).performClick();
        d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(s.getString(R.string.default_question), message());
        // The question alone changes nothing; the country is still stored.
        assertEquals("jordan", Host.prefs().getString("Country", ""));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the reset finish before the preferences are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Host.prefs().getAll().isEmpty());
        assertTrue(s.isFinishing());
        assertEquals(ActivityMain.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
    }

    /** Opens Settings from ActivityMain's options menu (item order 2) and waits for its countries. */
    private static ActivitySettings openSettings(ActivityMain main) {
        Host.clickMenu(((Toolbar) main.findViewById(R.id.mainToolbar)).getMenu(), 2);
        Host.run(100);
        // The settings activity is the latest entry in Host.activities.
        ActivitySettings s = (ActivitySettings) Host.activities.get(Host.activities.size() - 1).get();
        Spinner countries = s.findViewById(R.id.spinnerCountries);
        // Waits for both countries so that callers can read or set the spinner at once.
        assertTrue(Host.runUntil(() -> countries.getCount() == 2, 20000));
        return s;
    }

    private static String read(File f) {
        try {
            return new String(java.nio.file.Files.readAllBytes(f.toPath()));
        } catch (java.io.IOException e) {
            // Rethrows the IOException as an AssertionError, so a missing log fails the test
            // without every caller declaring IOException.
            throw new AssertionError(e);
        }
    }

    private static CheckBox box(ActivitySettings s, int id) {
        return s.findViewById(id);
    }

    private static String message() {
        // Reads the message text of the dialog shown most recently.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
