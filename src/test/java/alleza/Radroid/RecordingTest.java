/*
 * Robolectric tests for recording a station to a file, the dialog that saves, renames or deletes
 * it, the recordings list with its lengths, playback, search and multi-select delete, and the
 * animated marks on the playing row. setUp sets the default time zone and runs Host.prepare; each
 * test then opens Lebanon with Host.firstRun and keeps the activity in the field a, so the @After
 * method can stop a recorder still running and put the zone back. Recordings live in a Recordings
 * folder under the public DCIM directory, held in dir and checked directly on disk. Dialog helpers
 * and list readers come from ListsTest; record() and write() are local helpers.
 */
package alleza.Radroid;

import static alleza.Radroid.ListsTest.confirm;
import static alleza.Radroid.ListsTest.latest;
import static alleza.Radroid.ListsTest.marked;
import static alleza.Radroid.ListsTest.names;
import static alleza.Radroid.ListsTest.press;
import static alleza.Radroid.ListsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import stubs.DatabaseServer;
import stubs.StationServer;

/** Recording, the recordings list with its multi-select, and the row marks. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private ActivityMain a;
    private File dir;
    /**
     * Field initialisers run before setUp changes the zone, so this holds the zone to restore.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        // lengths and clocks read the same in a half-hour time zone
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        Host.prepare();
        // The folder the app records into and lists; tests create, delete and inspect files here.
        dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Recordings");
    }

    @After
    public void stopRecorder() {
        TimeZone.setDefault(zone);
        // a recorder left running would hold up every later AsyncTask
        if (a != null && _Constants.getRecordingState().equals("rec_recording")) {
            a.findViewById(R.id.fabStopRecord).performClick();
        }
    }

    @Test
    public void recordThenSaveRenamedOrDelete() throws IOException {
        a = Host.firstRun("Lebanon");
        ListsTest.play(a, "Beirut News");
        record();
        // The default name is the station name in lower case with spaces as underscores: Beirut
        // News gives beirut_news.mp3, Short FM gives short_fm.mp3.
        File file = new File(dir, "beirut_news.mp3");
        // the station's MP3 frames
        byte[] head = Arrays.copyOf(Files.readAllBytes(file.toPath()), 4);
        assertEquals(Arrays.toString(new byte[]{(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x64}), Arrays.toString(head));
        assertTrue(Host.runUntil(() -> texts(a.getWindow().getDecorView()).contains("Recording 64 kb/s"), 20000));

        a.findViewById(R.id.fabStopRecord).performClick();
        AlertDialog save = latest();
        EditText name = editText(save.getWindow().getDecorView());
        assertEquals("beirut_news.mp3", name.getText().toString());
        // Renaming in the save dialog moves the file: the default name no longer exists and
        // morning.mp3 has content.
        name.setText("morning.mp3");
        confirm();
        // the recorder's connection is closed once it stops
        assertTrue(Host.runUntil(() -> StationServer.STREAMS.get() == 0, 5000));
        assertFalse(file.exists());
        assertTrue(new File(dir, "morning.mp3").length() > 0);
        assertTrue(Host.shown(a, R.id.fabStartRecord));
        // the rate-us dialog follows a saved recording
        assertTrue(texts(latest().getWindow().getDecorView()).contains(a.getString(R.string.go_rate)));
        // The neutral button on the rate-us dialog stores Rated in preferences.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(a.shPreferences().getBoolean("Rated", false));

        record();
        a.findViewById(R.id.fabStopRecord).performClick();
        // Negative on the save dialog asks to delete, and confirm() accepts, leaving only
        // morning.mp3 in the folder.
        press(DialogInterface.BUTTON_NEGATIVE);
        confirm();
        assertFalse(file.exists());
        assertEquals(Arrays.asList("morning.mp3"), Arrays.asList(dir.list()));

        // two files share the prefix and the second has " (2) ": the new one takes a free name
        write(file, 100);
        write(new File(dir, "beirut_news (2) .mp3"), 100);
        // this time the stream tells its bit rate, one the recorder's table doesn't list
        ShadowMediaMetadataRetriever.addMetadata("http://stations.example:8089/lebanon/beirut-news.mp3", MediaMetadataRetriever.METADATA_KEY_BITRATE, "192000");
        record();
        // With beirut_news.mp3 and beirut_news (2) .mp3 taken, the new recording becomes
        // beirut_news (3) .mp3 and the 100-byte file is left untouched.
        assertEquals(100, new File(dir, "beirut_news (2) .mp3").length());
        assertTrue(new File(dir, "beirut_news (3) .mp3").length() > 0);
        // The reported 192000 bit/s shows as 192 kb/s, against 64 kb/s when the stream gave no
        // rate.
        assertTrue(Host.runUntil(() -> texts(a.getWindow().getDecorView()).contains("Recording 192 kb/s"), 20000));
    }

    @Test
    public void recorderErrorDeletesPartialFile() throws IOException {
        // a station whose stream ends after 6000 bytes
        File stream = new File(RuntimeEnvironment.getApplication().getCacheDir(), "short.mp3");
        write(stream, 6000);
        // The station's link in the stub points at the local file URI, so the recorder reads the
        // 6000 bytes and then reaches the end.
        DatabaseServer.write("lebanon1server.firebaseio.com", "Links/Short FM", stream.toURI().toString());
        a = Host.firstRun("Lebanon");
        ListsTest.play(a, "Short FM");
        a.findViewById(R.id.fabStartRecord).performClick();
        File file = new File(dir, "short_fm.mp3");
        // The partial file first gets data and is then removed once the recorder fails.
        assertTrue(Host.runUntil(() -> file.length() > 0, 20000));
        assertTrue(Host.runUntil(() -> !file.exists(), 20000));
        assertEquals("rec_error", _Constants.getRecordingState());
        assertTrue(Host.runUntil(() -> texts(a.getWindow().getDecorView()).contains(a.getString(R.string.problem_record)), 20000));
        assertTrue(Host.shown(a, R.id.fabStartRecord));
    }

    @Test
    public void recordingsListShowsLengthAndPlays() throws IOException {
        // every recording opened by descriptor reads as 65 s long
        DataSource.setFileDescriptorTransform((fd, offset) -> "recording");
        ShadowMediaMetadataRetriever.addMetadata("recording", MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
        a = Host.firstRun("Lebanon");
        RecyclerView list = a.findViewById(R.id.recyclerViewRecordings);
        // the folder is gone, as before the storage permission
        assertTrue(dir.delete());
        a.findViewById(R.id.relativeLayoutRecordings).performClick();
        Host.run(300);
        // Without the folder the problem text replaces the list; mkdirs then brings the folder
        // back for the rest of the test.
        assertTrue(Host.shown(a, R.id.textViewProblemRecordings));
        assertFalse(list.isShown());
        assertTrue(dir.mkdirs());

        ListsTest.play(a, "Beirut News");
        record();
        a.findViewById(R.id.fabStopRecord).performClick();
        confirm();
        Host.lists(a);
        a.findViewById(R.id.relativeLayoutRecordings).performClick();
        Host.run(300);
        assertTrue(list.isShown());
        assertFalse(Host.shown(a, R.id.textViewProblemRecordings));
        View row = Host.row(list, "beirut_news");
        // 65000 ms is 1 minute 5 seconds, shown as 01:05.
        assertEquals("01:05", ((TextView) row.findViewById(R.id.textViewAdditionalText)).getText().toString());

        row.performClick();
        ProgressBar p = a.findViewById(R.id.progressBarRecordings);
        assertTrue(Host.runUntil(() -> p.isShown() && p.getProgress() > 0, 20000));
        // The bar's max is the 600000 ms duration the shadow player reports for this source.
        assertEquals(600000, p.getMax());
        // the radio stops for the recording
        assertFalse(_Constants.getPlayerState().equals("Playing"));

        // After a search, a tap plays the row's own recording, whatever its place in the folder.
        File other = new File(dir, "other.mp3");
        write(other, 100);
        // other.mp3 reads 2000 ms and every other source 1000 ms, so the bar's max shows which
        // file was played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(source.equals(DataSource.toDataSource(a, Uri.fromFile(other))) ? 2000 : 1000, 0));
        SearchView search = (SearchView) ((Toolbar) a.findViewById(R.id.mainToolbar)).getMenu().findItem(R.id.action_search).getActionView();
        // For each name the tab is opened again, the search filters it, the row is tapped, and the
        // matching max must follow; playing by folder position would give the other max.
        for (String name : Arrays.asList("beirut_news", "other")) {
            a.findViewById(R.id.relativeLayoutRecordings).performClick();
            search.setQuery(name, false);
            Host.tapRow(list, name);
            assertTrue(name, Host.runUntil(() -> p.getMax() == (name.equals("other") ? 2000 : 1000), 5000));
        }
    }

    @Test
    public void recordingsMultiSelect() throws IOException {
        a = Host.firstRun("Lebanon");
        write(new File(dir, "first.mp3"), 100);
        write(new File(dir, "second.mp3"), 100);
        a.findViewById(R.id.relativeLayoutRecordings).performClick();
        RecyclerView list = a.findViewById(R.id.recyclerViewRecordings);
        View buttons = a.findViewById(R.id.relativeLayoutRecordingsListOfClearButtons);
        // A long press starts multi-select with that row marked and shows the clear buttons; later
        // taps toggle marks instead of playing.
        Host.row(list, "first").performLongClick();
        assertTrue(buttons.isShown());
        assertEquals(Arrays.asList("first"), marked(list));
        Host.tapRow(list, "second");
        assertEquals(2, marked(list).size());
        Host.tapRow(list, "second");
        assertEquals(Arrays.asList("first"), marked(list));
        // Select all marks both rows; Cancel clears the marks and hides the buttons.
        a.findViewById(R.id.button_select_all_recordings).performClick();
        assertEquals(2, marked(list).size());
        a.findViewById(R.id.button_cancel_recordings).performClick();
        assertEquals(0, marked(list).size());
        assertFalse(buttons.isShown());
        Host.row(list, "first").performLongClick();
        // Back also leaves multi-select and clears the marks.
        a.onBackPressed();
        assertEquals(0, marked(list).size());
        assertFalse(buttons.isShown());

        Host.row(list, "second").performLongClick();
        // Deleting the marked row removes it from both the list and the folder.
        a.findViewById(R.id.button_delete_selected_recordings).performClick();
        confirm();
        assertEquals(Arrays.asList("first"), names(list));
        assertEquals(Arrays.asList("first.mp3"), Arrays.asList(dir.list()));

        // A name that begins other names: only its own file goes. The app once took the first file
        // in the folder's order that began with it, so a name listed after a longer one is used.
        String talk = null;
        // Tries groups talk0 to talk9, each with talkN (1) .mp3, talkN.mp3 and talkN (2) .mp3; a
        // group is kept only when dir.list() does not give talkN.mp3 first among names starting
        // with talkN, otherwise its files are deleted and the next b is tried.
        for (int b = 0; b < 10 && talk == null; b++) {
            List<File> group = new ArrayList<>();
            for (String suffix : Arrays.asList(" (1) ", "", " (2) ")) {
                group.add(new File(dir, "talk" + b + suffix + ".mp3"));
                write(group.get(group.size() - 1), 100);
            }
            String first = null;
            for (String f : dir.list()) {
                // Keeps the first matching name in dir.list() order; later matches leave it
                // unchanged.
                first = first == null && f.startsWith("talk" + b) ? f : first;
            }
            if (first.equals("talk" + b + ".mp3")) {
                group.forEach(File::delete);
            } else {
                talk = "talk" + b;
            }
        }
        a.findViewById(R.id.relativeLayoutRecordings).performClick();
        Host.row(list, talk).performLongClick();
        a.findViewById(R.id.button_delete_selected_recordings).performClick();
        confirm();
        assertFalse(new File(dir, talk + ".mp3").exists());
        // After talkN.mp3 is deleted, first.mp3 and the two numbered talk files remain, three in
        // all.
        assertEquals(3, dir.list().length);
    }

    @Test
    public void playingRowShowsLoadAndRecordingMarks() {
        // stations take 3 s to prepare
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 3000));
        a = Host.firstRun("Lebanon");
        RecyclerView all = a.findViewById(R.id.recyclerViewAllStations);
        Host.tapRow(all, "Beirut News");
        // Preparing lasts 3000 ms, long enough to switch to the lists and see the loading mark.
        assertTrue(Host.runUntil(() -> _Constants.getPlayerState().equals("Preparing"), 20000));
        Host.listsButton(a).performClick();
        // frames() counts the AnimationDrawable's frames, so 3 marks loading and 2 marks
        // recording.
        assertTrue(Host.runUntil(() -> frames(all) == 3, 2000)); // load.gif
        assertTrue(Host.runUntil(() -> _Constants.getPlayerState().equals("Playing"), 20000));
        // back to the player that plays, and record there
        Host.tapRow(all, "Beirut News");
        record();
        Host.lists(a);
        assertEquals(2, frames(all)); // recording.gif
        // the list drawn again for a genre tab and All keeps it
        TabLayout tabs = a.findViewById(R.id.toolBarGenresAllStations);
        // Choosing another genre tab and then All draws the rows again, and the recording mark
        // must still be there.
        tabs.getTabAt(1).select();
        tabs.getTabAt(0).select();
        assertEquals(2, frames(all));
    }

    /** Frames of the animated mark in the Beirut News row, 0 without one. */
    private static int frames(RecyclerView list) {
        View row = Host.row(list, "Beirut News");
        // No row, or a drawable that isn't animated, counts as 0 frames.
        Drawable d = row == null ? null : ((ImageView) row.findViewById(R.id.imageViewOfSelection_model)).getDrawable();
        return d instanceof AnimationDrawable ? ((AnimationDrawable) d).getNumberOfFrames() : 0;
    }

    /** Starts recording and waits until the running time shows. */
    private void record() {
        View start = a.findViewById(R.id.fabStartRecord);
        // Start must be enabled before the click, so recording can begin for the station shown.
        assertTrue(start.isEnabled());
        start.performClick();
        TextView time = a.findViewById(R.id.textViewStationRecordingState);
        // The time must be in 00:ss form and past 00:00, so at least one second has been recorded
        // before the test goes on.
        assertTrue(Host.runUntil(() -> Host.shown(a, R.id.fabStopRecord) && time.isShown()
                && time.getText().toString().matches("00:\\d\\d") && !time.getText().toString().equals("00:00"), 20000));
    }

    /**
     * Depth-first search for the first EditText in the view tree, or null if there is none.
     */
    private static EditText editText(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = editText(((ViewGroup) v).getChildAt(i));
            if (e != null) {
                return e;
            }
        }
        return null;
    }

    /**
     * Writes the given number of zero bytes, creating or replacing the file; try-with-resources
     * closes the stream even when the write fails.
     */
    private static void write(File file, int bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
    }
}
