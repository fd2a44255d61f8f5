/*
 * Drives ActivityMain through its first run under Robolectric, with Host to launch, step the main
 * looper and tap list rows, and the stubbed DatabaseServer as the remote data. Every test calls
 * Host.prepare before launching, then polls with Host.runUntil because the country list and the
 * sync arrive asynchronously. Results are checked through views, SharedPreferences, files in the
 * app folder and a fresh _DatabaseHandler on the same database, closed after each use. The rate-us
 * test relaunches through Host.main, so launches add up as uses within one test.
 */
package alleza.Radroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

import stubs.DatabaseServer;

/** The country picker, the station sync and the error dialogs with the logs. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    /**
     * Next stays hidden until a row is tapped; the tap then stores the lower-case country key and
     * the first-run defaults checked below.
     */
    @Test
    public void pickerListsCountriesAndNextStoresChoice() {
        Host.prepare();
        ActivityMain a = Host.launch();
        RecyclerView list = a.findViewById(R.id.recyclerViewCountries);
        // 2 is the number of countries the sample data gives, Jordan and Lebanon.
        assertTrue(Host.runUntil(() -> list.getAdapter().getItemCount() == 2, 20000));
        assertNotNull(Host.row(list, "Jordan"));
        assertFalse(Host.shown(a, R.id.buttonNext));
        Host.tapRow(list, "Lebanon");
        // The label shows the display name while the stored key is lower case.
        assertEquals("Selected country: Lebanon", ((TextView) a.findViewById(R.id.selectCountryTextView)).getText().toString());
        assertTrue(Host.shown(a, R.id.buttonNext));
        a.findViewById(R.id.buttonNext).performClick();
        SharedPreferences p = Host.prefs();
        assertEquals("lebanon", p.getString("Country", ""));
        assertTrue(p.getBoolean("AutoPlay", false) && p.getBoolean("useLastPlayed", false) && p.getBoolean("KeepScreenOn", false));
        assertFalse(p.getBoolean("SaveImageLocally", true));
        assertEquals(250, p.getInt("kilobytes", 0));
        assertEquals("64 kb/s", p.getString("kilobytesString", ""));
        // The marker file and the country folder are checked straight after the click on Next.
        assertTrue(new File(a.getFilesDir(), "firstRunFile").exists());
        assertTrue(new File(a.getFilesDir(), "lebanon").isDirectory());
        // A new handler on the same file sees the translations the app stored; getTranslationOf
        // finds the English word and returns the asked language.
        _DatabaseHandler db = new _DatabaseHandler(a, "lebanon");
        assertEquals("Liban", db.getTranslationOf("Lebanon", "fr"));
        assertEquals("Música", db.getTranslationOf("Music", "es"));
        db.close();
        // the sync starts on the splash
        assertTrue(Host.shown(a, R.id.relativeLayoutSplash));
        // The splash shows the fetching text as the sync starts.
        assertEquals(a.getString(R.string.fetching_data), ((TextView) a.findViewById(R.id.textViewStat)).getText().toString());
        // Nothing is asserted here; this lets the sync run to its end before the test finishes.
        Host.runUntil(() -> Host.shown(a, R.id.buttonNext), 30000);
    }

    @Test
    public void syncStoresStationsAndNextOpensLists() {
        Host.prepare();
        ActivityMain a = Host.launch();
        RecyclerView list = a.findViewById(R.id.recyclerViewCountries);
        assertTrue(Host.runUntil(() -> list.getAdapter().getItemCount() > 0, 20000));
        Host.tapRow(list, "Lebanon");
        a.findViewById(R.id.buttonNext).performClick();
        TextView stat = a.findViewById(R.id.textViewStat);
        // The sync counts as finished when the status reads Done and Next is shown again.
        assertTrue(Host.runUntil(() -> stat.getText().toString().equals("Done") && Host.shown(a, R.id.buttonNext), 30000));
        for (int id : new int[]{R.id.textViewSyncingData, R.id.textViewSyncingGenre, R.id.textViewSyncingImage}) {
            // Index 3 of getCompoundDrawables is the bottom drawable, present on each of the three
            // sync rows once the sync is over.
            assertNotNull(((TextView) a.findViewById(id)).getCompoundDrawables()[3]);
        }
        for (int id : new int[]{R.id.progressBarInfiniteData, R.id.progressBarInfiniteGenre, R.id.progressBarInfiniteImage}) {
            assertEquals(View.GONE, a.findViewById(id).getVisibility());
        }
        _DatabaseHandler db = new _DatabaseHandler(a, "lebanon");
        // Ascending means insertion order, so this also checks the order in which the sync wrote
        // the stations.
        assertEquals(Arrays.asList("Beirut News", "Cedar FM", "Mountain Sport", "Sawt 93"), db.getAllStationsNamesOfSpecificTable("lebanon", true));
        // A null table means the handler's current one, lebanon.
        _Station cedar = db.getStationByName("Cedar FM", null);
        // Both links sit in the one urls column and come back as a list through _Station.
        assertEquals(Arrays.asList("http://stations.example:8089/lebanon/cedar-fm.mp3", "http://stations.example:8089/lebanon/cedar-fm-backup.mp3"), cedar.getUrls());
        assertEquals("Music", cedar.getGenre());
        assertEquals("http://stations.example:8089/lebanon/cedar-fm.png", cedar.getImageUrl());
        assertEquals("http://stations.example:8089/lebanon/sawt-93.mp3", db.getStationByName("Sawt 93", null).getUrl(0));
        db.close();
        // SaveImageLocally is off after the first run: no logos in the country folder
        String[] files = new File(a.getFilesDir(), "lebanon").list();
        // list gives null for a missing folder, which also counts as no logos.
        assertEquals(0, files == null ? 0 : files.length);
        // A second Next leaves the splash for the station lists.
        a.findViewById(R.id.buttonNext).performClick();
        Host.run(500);
        assertTrue(Host.shown(a, R.id.stationsInclude));
        RecyclerView all = a.findViewById(R.id.recyclerViewAllStations);
        assertTrue(all.isShown());
        assertNotNull(Host.row(all, "Cedar FM"));
        assertEquals(4, all.getAdapter().getItemCount());
    }

    /**
     * de is not one of the handler's languages, so getTranslationOf returns the English names
     * unchanged and the stored key stays lower-case English.
     */
    @Test
    @Config(qualifiers = "de")
    public void pickerFallsBackToEnglish() {
        Host.prepare();
        ActivityMain a = Host.launch();
        assertEquals("de", a.getResources().getConfiguration().getLocales().get(0).getLanguage());
        RecyclerView list = a.findViewById(R.id.recyclerViewCountries);
        assertTrue(Host.runUntil(() -> list.getAdapter().getItemCount() > 0, 20000));
        assertNotNull(Host.row(list, "Jordan"));
        assertNotNull(Host.row(list, "Lebanon"));
        Host.tapRow(list, "Jordan");
        a.findViewById(R.id.buttonNext).performClick();
        assertEquals("jordan", Host.prefs().getString("Country", ""));
        assertTrue(Host.runUntil(() -> Host.shown(a, R.id.buttonNext), 30000));
    }

    @Test
    public void offlineShowsRetryAndReporterLogs() {
        Host.prepare();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored later in the same test.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityMain a = Host.launch();
        Host.run(300);
        // With no network the fetch fails with FileNotFoundException, which _Reporter logs.
        assertTrue(_Reporter.readThis(1).contains("FileNotFoundException"));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("Retry", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        String log = _Reporter.readThis(0);
        assertTrue(log, log.contains("ActivityMain.exception().customExceptionText: No internet connection."));
        // still offline: a retry shows the dialog again and appends a second entry
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(300);
        AlertDialog d2 = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d2 != d && d2.isShowing());
        // Splitting with limit -1 yields one part more than there are matches, so a log with the
        // message twice gives 3 parts and 2 here.
        assertEquals(2, _Reporter.readThis(0).split("No internet connection\\.", -1).length - 1);
        // back online, Retry lists the countries
        shadowOf(cm).setActiveNetworkInfo(online);
        d2.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RecyclerView list = a.findViewById(R.id.recyclerViewCountries);
        assertTrue(Host.runUntil(() -> list.getAdapter().getItemCount() == 2, 20000));
        assertFalse(d2.isShowing());
    }

    @Test
    public void optionsMenu() {
        Host.prepare();
        ActivityMain a = Host.firstRun("Lebanon");
        Menu m = ((Toolbar) a.findViewById(R.id.mainToolbar)).getMenu();
        // Items are picked by position through Host.clickMenu; as asserted after each, 2 opens
        // settings, 4 the submit page, 6 share, 5 about and 3 sync.
        assertEquals(6, m.size());
        Host.clickMenu(m, 2);
        assertEquals(ActivitySettings.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        Host.clickMenu(m, 4);
        assertEquals("http://radroid.example/submit-your-channel/", shadowOf(a).getNextStartedActivity().getDataString());
        Host.clickMenu(m, 6);
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(a.getString(R.string.message_to_share), share.getStringExtra(Intent.EXTRA_TEXT));
        Host.clickMenu(m, 5);
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.about_text), ((TextView) about.findViewById(android.R.id.message)).getText().toString());
        about.dismiss();
        // Sync clears the cached logos and re-reads the country database
        File old = new File(a.getFilesDir(), "lebanon/Old.png");
        // A stray logo file shows whether Sync deletes the cached logos.
        assertTrue(write(old));
        // A station added on the server after the first sync must appear once Sync has re-read the
        // data.
        DatabaseServer.write("lebanon1server.firebaseio.com", "Links/New Wave", "http://stations.example:8089/lebanon/new-wave.mp3");
        Host.clickMenu(m, 3);
        assertFalse(old.exists());
        assertTrue(Host.runUntil(() -> Host.shown(a, R.id.buttonNext), 30000));
        assertTrue(Host.shown(a, R.id.splashInclude));
        _DatabaseHandler db = new _DatabaseHandler(a, "lebanon");
        assertTrue(db.containsName("New Wave"));
        db.close();
        a.findViewById(R.id.buttonNext).performClick();
        Host.run(500);
        assertTrue(Host.shown(a, R.id.stationsInclude));
        assertNotNull(Host.row(a.findViewById(R.id.recyclerViewAllStations), "New Wave"));
    }

    @Test
    public void rateUsEveryTenthLoadUntilRated() {
        // Uses counts launches; the rate dialog appears on the 10th and, once Rated is set, not on
        // the 20th.
        Host.prepare();
        Host.firstRun("Lebanon");
        // The latest dialog after the first run; launches 2 to 9 must not replace it.
        Dialog before = ShadowDialog.getLatestDialog();
        for (int uses = 2; uses < 10; uses++) {
            relaunch();
        }
        assertEquals(9, Host.prefs().getInt("Uses", 0));
        assertSame(before, ShadowDialog.getLatestDialog());
        ActivityMain a = relaunch();
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rate != before && rate.isShowing());
        assertEquals(a.getString(R.string.go_rate), ((TextView) rate.findViewById(android.R.id.message)).getText().toString());
        // The neutral button sets Rated.
        rate.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.run(100);
        assertTrue(Host.prefs().getBoolean("Rated", false));
        for (int uses = 11; uses <= 20; uses++) {
            relaunch();
        }
        assertEquals(20, Host.prefs().getInt("Uses", 0));
        // The same dialog is still the latest, so the 20th launch showed none because Rated is
        // true.
        assertSame(rate, ShadowDialog.getLatestDialog());
    }

    private static ActivityMain relaunch() {
        // The controller of the last launch is torn down so each relaunch counts as one more use.
        Host.main.pause().stop().destroy();
        return Host.launch();
    }

    private static boolean write(File f) {
        try {
            // createNewFile returns false when the file already exists, so the assert also fails
            // on a leftover file.
            return f.createNewFile();
        } catch (java.io.IOException e) {
            // Turns the checked I/O error into a test failure.
            throw new AssertionError(e);
        }
    }
}
