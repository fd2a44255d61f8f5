/*
 * Checks the storage and recorder rules that the rest of the app depends on, each in isolation and
 * running under Robolectric with the application context. Every test builds its own
 * _DatabaseHandler or _Recorder and sets its state directly. Each then asserts the returned
 * values: table reads before and after the first write, recent-list ordering, translation
 * fallbacks, URL splitting, recording file names and the bit-rate/duration tables.
 */
package alleza.Radroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

/** The rules the app rests on: the database, station URLs and the recorder's names and rates. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Application context shared by every test, used both for the database and for the cache
     * directory that holds the recording files.
     */
    private final Context c = RuntimeEnvironment.getApplication();

    @Test
    public void databaseTablesAndTranslations() {
        _DatabaseHandler db = new _DatabaseHandler(c, "lebanon");
        // tables are made on the first write; until then they read as empty
        assertTrue(db.getAllStations().isEmpty());
        assertTrue(db.getAllStationsOfSpecificTable("jordan").isEmpty());
        assertTrue(db.getAllStationsNamesOfSpecificTable("jordan", true).isEmpty());
        // A table that was never written yields null for a lookup rather than failing.
        assertNull(db.getStationByName("A", "nowhere"));
        assertFalse(db.hasGenres());
        // Four stations, where D has an empty genre: the genre lists below leave out the empty
        // genre and keep first-seen order.
        for (String[] s : new String[][]{{"A", "News"}, {"B", "Music"}, {"C", "News"}, {"D", ""}}) {
            _Station station = new _Station(s[0]);
            station.setUrl(0, "http://x/" + s[0]);
            station.setGenre(s[1]);
            db.addStation(station);
        }
        assertEquals(Arrays.asList("News", "Music"), db.getAllStationsGenres(false));
        // With true, duplicate genres are kept (News twice); with false, each genre appears once.
        assertEquals(Arrays.asList("News", "Music", "News"), db.getAllStationsGenres(true));

        // a re-added recent station moves to the end and is kept once
        db.addStationToSpecificTable(db.getStationByName("A", null), "recent");
        db.addStationToSpecificTable(db.getStationByName("B", null), "recent");
        db.addStationToSpecificTable(db.getStationByName("A", null), "recent");
        assertEquals(Arrays.asList("B", "A"), db.getAllStationsNamesOfSpecificTable("recent", true));
        // The flag flips the order: true gives insertion order (B, A), false gives the reverse (A,
        // B).
        assertEquals(Arrays.asList("A", "B"), db.getAllStationsNamesOfSpecificTable("recent", false));

        // The lists hold English, Arabic and Spanish words in step, so index 0 in each is a
        // translation of the same word; only News has a Spanish entry.
        db.addTranslation(Arrays.asList("News", "Music"), Arrays.asList("أخبار", "موسيقى"), Collections.singletonList("Noticias"), null);
        // The lookup ignores case: "news" finds the row stored as "News".
        assertEquals("Noticias", db.getTranslationOf("news", "es"));
        assertEquals("News", db.getTranslationOf("أخبار", "en"));
        // no entry for the language, no row, an unknown language: the word itself
        assertEquals("Music", db.getTranslationOf("Music", "es"));
        assertEquals("All", db.getTranslationOf("All", "ar"));
        assertEquals("News", db.getTranslationOf("News", "de"));
        // A null word gives an empty string, not null.
        assertEquals("", db.getTranslationOf(null, "en"));
    }

    @Test
    public void stationUrlsSplitOnCommaSpaceOnly() {
        _Station s = new _Station("S");
        s.setUrls("http://a/1, http://a/2");
        assertEquals(Arrays.asList("http://a/1", "http://a/2"), s.getUrls());
        // Without the space after the comma, the whole string is kept as one URL.
        s.setUrls("http://a/1,http://a/2");
        assertEquals(Collections.singletonList("http://a/1,http://a/2"), s.getUrls());
        // several URLs come back from the database as they went in
        s.setUrls(Arrays.asList("http://a/1", "http://a/2"));
        _DatabaseHandler db = new _DatabaseHandler(c, "lebanon");
        db.addStation(s);
        assertEquals(Arrays.asList("http://a/1", "http://a/2"), db.getStationByName("S", null).getUrls());
    }

    @Test
    public void recorderAddsCountToTakenName() throws IOException {
        File dir = new File(c.getCacheDir(), "recordings");
        dir.mkdirs();
        new File(dir, "my_station.mp3").createNewFile();
        new File(dir, "my_station (1) .mp3").createNewFile();
        File stream = new File(c.getCacheDir(), "stream.mp3");
        try (FileOutputStream out = new FileOutputStream(stream)) {
            // The local stream is 3000 zero bytes, so its whole length can be checked after the
            // copy.
            out.write(new byte[3000]);
        }
        // Clears any recorder state left by an earlier test before the new run.
        _Constants.setRecorderState("");
        _Recorder recorder = new _Recorder();
        recorder.activity = Robolectric.buildActivity(Activity.class).setup().get();
        recorder.link = stream.toURI().toString();
        recorder.recordedDir = dir.getPath();
        recorder.recordName = "My Station";
        recorder.duration = 1;
        // Runs the recording synchronously on the test thread and returns the path of the file it
        // wrote.
        String path = recorder.doInBackground();
        assertEquals(new File(dir, "my_station (2) .mp3").getPath(), path);
        // The full 3000 bytes are copied even though duration is 1, because the stream ends first.
        assertEquals(3000, new File(path).length());
        // the stream ended
        assertEquals("rec_error", _Constants.getRecordingState());
    }

    @Test
    public void bitRateTables() {
        _Recorder recorder = new _Recorder();
        // Each listed rate is half the one before; every one must survive the round trip to a
        // duration and back exactly.
        for (int rate : new int[]{1024000, 512000, 256000, 128000, 64000, 32000, 16000, 8000, 4000, 2000, 1000}) {
            assertEquals(rate, recorder.durationToBitRate(recorder.bitRateToDuration(rate)));
        }
        // 2000 bytes at 128 kb/s last 125 ms; the default 250 ms per read is 64 kb/s
        assertEquals(125, recorder.bitRateToDuration(128000));
        assertEquals(64000, recorder.durationToBitRate(250));
        // a rate the tables don't list is paced and shown all the same
        assertEquals(166, recorder.bitRateToDuration(96000));
        assertEquals(96, recorder.durationToBitRate(166) / 1000);
        // A zero duration maps to a zero rate and does not fail on division.
        assertEquals(0, recorder.durationToBitRate(0));
    }
}
