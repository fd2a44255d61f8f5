/*
 * Robolectric tests that drive the player screen of ActivityMain after Host's first run for
 * Lebanon, mostly by tapping a station row in All stations. They check playback state and the
 * clock, Next and Previous, volume, likes kept on the database stub, the About and report dialogs,
 * Back handling, logo caching and the ad banner. The open helper installs a ShadowMediaPlayer info
 * provider that adds to the sources list whether each data source it is asked about was the Cedar
 * FM stream, so a test can assert which stream was prepared. Player buttons are found by their
 * visible text through a depth-first view search, and list() reaches a lists tab through the
 * player's Lists button.
 */
package alleza.Radroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import stubs.DatabaseServer;

/** The player screen, reached by a tap in All stations. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Base of the station streams; open compares each media source with the Cedar FM file under
     * it.
     */
    private static final String URL = "http://stations.example:8089/lebanon/";
    /**
     * Database stub name that the likes and report tests read and write through DatabaseServer.
     */
    private static final String DB = "lebanon1server.firebaseio.com";
    /**
     * JUnit builds a new instance for each test, so this starts empty in every test and only holds
     * sources seen since open.
     */
    private final List<String> sources = new ArrayList<>();

    /** First run for Lebanon, then a tap on station's row; records the player's data sources. */
    private ActivityMain open(String station) {
        Host.prepare();
        // Any source other than Cedar FM is logged as "other", so a later "[cedar]" means exactly
        // one preparation, and of the right stream.
        ShadowMediaPlayer.setMediaInfoProvider(src -> {
            sources.add(src.equals(DataSource.toDataSource(URL + "cedar-fm.mp3")) ? "cedar" : "other");
            // Each source reports a 600000 ms duration and a 300 ms preparation delay.
            return new ShadowMediaPlayer.MediaInfo(600000, 300);
        });
        ActivityMain a = Host.firstRun("Lebanon");
        Host.tapRow(a.findViewById(R.id.recyclerViewAllStations), station);
        return a;
    }

    /** Waits until playing and past the service's own start 300 ms after prepared. */
    private static void playing() {
        // The test fails if the state never reads Playing within the 20000 limit; the extra
        // Host.run(1000) lets a further second of scheduled work pass.
        assertTrue(Host.runUntil(() -> _Constants.getPlayerState().equals("Playing"), 20000));
        Host.run(1000);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String name(ActivityMain a) {
        return text(a.findViewById(R.id.playerInclude), R.id.textViewStationName);
    }

    /** The player's button that shows the text of string resource res. */
    private static View button(ActivityMain a, int res) {
        return find(a.findViewById(R.id.playerInclude), a.getString(res));
    }

    /**
     * Depth-first, pre-order search that returns the first TextView whose text equals the given
     * string, or null if none matches; buttons match too, since Button extends TextView.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            return v;
        }
        // For a view that is not a ViewGroup the loop condition is false at once, so leaves end
        // the recursion.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Goes to the lists with the player's Lists button and opens the tab. */
    private static RecyclerView list(ActivityMain a, int tab, int list) {
        // The player's Lists button leaves the player first; the 300 ms run then lets the tab
        // switch settle before the RecyclerView is returned.
        button(a, R.string.lists).performClick();
        a.findViewById(tab).performClick();
        Host.run(300);
        return a.findViewById(list);
    }

    @Test
    public void tapPlaysStationAndStopResets() {
        // the clock reads the same in a half-hour time zone
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            // The try/finally puts the default zone back even when an assertion fails, so later
            // tests in the same JVM keep their zone.
            tapPlaysAndStopResets();
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private void tapPlaysAndStopResets() {
        ActivityMain a = open("Cedar FM");
        assertTrue(Host.shown(a, R.id.playerInclude));
        assertEquals("Cedar FM", name(a));
        playing();
        // Exactly one entry: a second would mean the tap prepared twice or prepared another
        // source.
        assertEquals("[cedar]", sources.toString());
        Host.run(3000);
        TextView clock = a.findViewById(R.id.textViewStationState);
        assertTrue(clock.isShown());
        // After the 1000 ms in playing() and 3000 ms here the clock reads a few seconds, e.g.
        // 00:04; the pattern allows 00:01 to 00:09, and the actual text is the failure message.
        assertTrue(clock.getText().toString(), clock.getText().toString().matches("00:0[1-9]"));
        // Index 1 is Cedar FM's place in the station order, with Beirut News at 0 and Sawt 93 at 3
        // in the next test.
        assertEquals(1, a.shPreferences().getInt("LastPlayedStationIndex", -1));

        a.findViewById(R.id.fabStop).performClick();
        Host.run(500);
        // Stop resets the player, hides and zeroes the clock and brings back Play.
        assertEquals("Reset", _Constants.getPlayerState());
        assertFalse(clock.isShown());
        assertEquals("00:00", clock.getText().toString());
        assertTrue(Host.shown(a, R.id.fabPlay));
        // The default true makes this fail if WasPlaying was never written, not only if it is
        // true.
        assertFalse(a.shPreferences().getBoolean("WasPlaying", true));
        assertNotNull(Host.row(list(a, R.id.relativeLayoutRecent, R.id.recyclerViewRecent), "Cedar FM"));
    }

    @Test
    public void nextAndPreviousWrapAroundAndAutoPlay() {
        ActivityMain a = open("Sawt 93");
        playing();
        // From Sawt 93 at index 3, Next lands on Beirut News at index 0 and Previous goes back to
        // 3, so the order wraps at both ends; AutoPlay is not yet off, so each move also starts
        // playback, seen as the stored index changing.
        button(a, R.string.next).performClick();
        assertEquals("Beirut News", name(a));
        assertTrue(Host.runUntil(() -> a.shPreferences().getInt("LastPlayedStationIndex", -1) == 0, 20000));
        playing();
        button(a, R.string.previous).performClick();
        assertEquals("Sawt 93", name(a));
        assertTrue(Host.runUntil(() -> a.shPreferences().getInt("LastPlayedStationIndex", -1) == 3, 20000));
        playing();

        // Without AutoPlay the chosen station waits and the playing one goes on.
        a.shPreferences().edit().putBoolean("AutoPlay", false).apply();
        button(a, R.string.next).performClick();
        Host.run(3000);
        assertEquals("Beirut News", name(a));
        assertEquals("Playing", _Constants.getPlayerState());
        // Still 3: the stored index follows the playing station, not the shown one.
        assertEquals(3, a.shPreferences().getInt("LastPlayedStationIndex", -1));
        View back = a.findViewById(R.id.fabBackToPlaying);
        assertTrue(back.isShown());
        // the arrow, the like button, About and the logo don't cover each other
        List<View> parts = Arrays.asList(back, a.findViewById(R.id.fabLike), button(a, R.string.about), a.findViewById(R.id.imageViewStationLogo));
        // Pairs are taken with i < j, so each of the six pairs of the four views is compared once,
        // in window coordinates.
        for (int i = 0; i < parts.size(); i++) {
            for (int j = i + 1; j < parts.size(); j++) {
                assertFalse(i + " covers " + j, Rect.intersects(bounds(parts.get(i)), bounds(parts.get(j))));
            }
        }
        // The arrow brings back the playing Sawt 93 without restarting it, and then hides.
        back.performClick();
        Host.run(500);
        assertEquals("Sawt 93", name(a));
        assertFalse(back.isShown());
        assertEquals("Playing", _Constants.getPlayerState());

        // Play on the shown station makes it the playing one: the arrow goes
        button(a, R.string.next).performClick();
        Host.run(500);
        assertTrue(back.isShown());
        // Play starts the shown Beirut News, so the stored index moves to 0 and the arrow hides.
        a.findViewById(R.id.fabPlay).performClick();
        assertTrue(Host.runUntil(() -> a.shPreferences().getInt("LastPlayedStationIndex", -1) == 0, 20000));
        playing();
        assertFalse(back.isShown());
    }

    /**
     * Window rectangle from getLocationInWindow plus the view's width and height; a 56x56 view at
     * (10, 20) gives Rect(10, 20, 66, 76).
     */
    private static Rect bounds(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return new Rect(at[0], at[1], at[0] + v.getWidth(), at[1] + v.getHeight());
    }

    /**
     * The bar on screen and the system music stream must agree on the same level.
     */
    private static void assertVolume(int expected, ProgressBar bar, AudioManager audio) {
        assertEquals(expected, bar.getProgress());
        assertEquals(expected, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void volumeButtonsKeysAndStreamFollow() {
        ActivityMain a = open("Cedar FM");
        AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
        ProgressBar bar = a.findViewById(R.id.progressBarVolume);
        // The bar's max must equal the stream's max, so a long press can be checked against it.
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertEquals(max, bar.getMax());
        View up = a.findViewById(R.id.fabSoundUp);
        View down = a.findViewById(R.id.fabSoundDown);
        // Starting from 0, a click and each volume key move one step, and onKeyDown returns true
        // for both keys, showing the activity handled them.
        up.performClick();
        assertVolume(1, bar, audio);
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertVolume(2, bar, audio);
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertVolume(1, bar, audio);
        // A long press jumps to the end of the range, and a further click at max or at 0 leaves
        // the level where it is, so it stays within 0..max.
        up.performLongClick();
        assertVolume(max, bar, audio);
        up.performClick();
        assertVolume(max, bar, audio);
        down.performLongClick();
        assertVolume(0, bar, audio);
        down.performClick();
        assertVolume(0, bar, audio);
        // Changed elsewhere while the app was away: the bar follows on return.
        Host.main.pause().stop();
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        Host.main.restart().resume();
        // Only the bar is checked: resume must read the stream again to show the 9 set while the
        // activity was stopped.
        assertEquals(9, bar.getProgress());
    }

    @Test
    public void likeAndUnlikeRateStationAndFavourite() {
        ActivityMain a = open("Cedar FM");
        TextView likes = a.findViewById(R.id.textViewStationLikes);
        // The About dialog in stationInfoAndReport reads 7 likes, so one like here makes the
        // stored rating 8.
        a.findViewById(R.id.fabLike).performClick();
        assertTrue(Host.runUntil(() -> likes.isShown() && "8".equals(String.valueOf(DatabaseServer.read(DB, "/Ratings/Cedar FM"))), 20000));
        assertEquals("8", likes.getText().toString());
        assertTrue(Host.shown(a, R.id.fabLiked));
        // Liking also puts Cedar FM in Favourites, and a tap on that row returns to the player.
        Host.tapRow(list(a, R.id.relativeLayoutFavourites, R.id.recyclerViewFavourites), "Cedar FM");
        assertTrue(Host.shown(a, R.id.playerInclude));
        // Away and back: a favourite reads its count again.
        button(a, R.string.next).performClick();
        Host.run(500);
        // The next station isn't liked, so its count hides and the Like button shows.
        assertFalse(likes.isShown());
        assertTrue(Host.shown(a, R.id.fabLike));
        button(a, R.string.previous).performClick();
        assertTrue(Host.runUntil(() -> likes.isShown() && likes.getText().toString().equals("8"), 20000));
        assertTrue(Host.shown(a, R.id.fabLiked));

        // Unliking takes the stored rating from 8 back to 7 and hides the count.
        a.findViewById(R.id.fabLiked).performClick();
        assertTrue(Host.runUntil(() -> "7".equals(String.valueOf(DatabaseServer.read(DB, "/Ratings/Cedar FM"))), 20000));
        assertFalse(likes.isShown());
        assertTrue(Host.shown(a, R.id.fabLike));

        // Another user's like that lands between the app's read and its write still counts.
        a.findViewById(R.id.fabLike).performClick();
        // A wall-clock sleep rather than Host.run, so the stub is bumped between the app's read
        // and its write; the expected 9 is 7 plus the other user's 1 plus the app's 1.
        sleep(1000);
        // The stub returns the count as a Number, so it is turned into an int before adding one.
        DatabaseServer.write(DB, "Ratings/Cedar FM", ((Number) DatabaseServer.read(DB, "/Ratings/Cedar FM")).intValue() + 1);
        assertTrue(Host.runUntil(() -> likes.isShown() && "9".equals(String.valueOf(DatabaseServer.read(DB, "/Ratings/Cedar FM"))), 20000));
        a.findViewById(R.id.fabLiked).performClick();
        // Unliking takes 9 to 8, not back to the 7 this test started from.
        assertTrue(Host.runUntil(() -> "8".equals(String.valueOf(DatabaseServer.read(DB, "/Ratings/Cedar FM"))), 20000));
        // A station with no rating yet gets 1; a favourite whose rating is gone reads 0.
        DatabaseServer.write(DB, "Ratings/Cedar FM", null);
        a.findViewById(R.id.fabLike).performClick();
        assertTrue(Host.runUntil(() -> likes.isShown() && "1".equals(String.valueOf(DatabaseServer.read(DB, "/Ratings/Cedar FM"))), 20000));
        assertEquals("1", likes.getText().toString());
        // The rating is removed while Cedar FM stays a favourite; leaving and coming back must
        // show 0, not the 1 from before.
        DatabaseServer.write(DB, "Ratings/Cedar FM", null);
        button(a, R.string.next).performClick();
        Host.run(500);
        button(a, R.string.previous).performClick();
        assertTrue(Host.runUntil(() -> likes.isShown() && likes.getText().toString().equals("0"), 20000));

        a.findViewById(R.id.fabLiked).performClick();
        Host.run(500);
        // After the last unlike Cedar FM is no longer a favourite, so its row is gone.
        assertNull(Host.row(list(a, R.id.relativeLayoutFavourites, R.id.recyclerViewFavourites), "Cedar FM"));
    }

    /**
     * Turns an interruption into an AssertionError, so callers need no throws clause.
     */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void stationInfoAndReport() {
        // A device has an ANDROID_ID; Robolectric's is empty.
        Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device1");
        ActivityMain a = open("Cedar FM");
        button(a, R.string.about).performClick();
        // The test waits until the latest dialog exists and is showing before reading it as About.
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 20000));
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Station: Cedar FM (Music)", text(about.getWindow().getDecorView(), R.id.textViewName_about));
        assertEquals("Country: Lebanon", text(about.getWindow().getDecorView(), R.id.textViewCountry_about));
        assertEquals("Likes: 7", text(about.getWindow().getDecorView(), R.id.textViewLikes));

        // About's positive button opens the report dialog, which must be a different AlertDialog,
        // checked by identity.
        about.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(300);
        AlertDialog report = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(report != about && report.isShowing());
        report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The last of the report's writes is the exception log.
        assertTrue(Host.runUntil(() -> String.valueOf(DatabaseServer.read(DB, "/Reports")).contains("Reporter exception log"), 20000));
        Map<String, Object> reports = (Map<String, Object>) DatabaseServer.read(DB, "/Reports");
        // A single report, keyed by the station name and a time; its issue log holds the ad's
        // onAdFailedToLoad entry seen in the banner test, and indexLink is 0.
        assertEquals(1, reports.size());
        String key = reports.keySet().iterator().next();
        assertTrue(key, key.startsWith("Cedar FM Time: "));
        Map<String, Object> node = (Map<String, Object>) reports.get(key);
        assertTrue(String.valueOf(node.get("Reporter issue log")).contains("onAdFailedToLoad"));
        assertEquals("0", String.valueOf(node.get("indexLink")));
    }

    @Test
    public void backStopsThenLeavesPlayerThenExits() {
        ActivityMain a = open("Cedar FM");
        playing();
        // Recent, left in multi-select and not shown, doesn't take the Back presses
        RecyclerView recent = list(a, R.id.relativeLayoutRecent, R.id.recyclerViewRecent);
        // A long press leaves Recent in multi-select, then the All stations tab hides it before
        // Cedar FM is tapped again.
        Host.row(recent, "Cedar FM").performLongClick();
        a.findViewById(R.id.relativeLayoutAllStations).performClick();
        Host.tapRow(a.findViewById(R.id.recyclerViewAllStations), "Cedar FM");
        assertTrue(Host.shown(a, R.id.playerInclude));
        // The first Back only stops playback and stays on the player, the second returns to the
        // stations, and the third finishes the activity.
        a.onBackPressed();
        Host.run(500);
        assertEquals("Reset", _Constants.getPlayerState());
        assertTrue(Host.shown(a, R.id.playerInclude));
        a.onBackPressed();
        Host.run(500);
        assertTrue(Host.shown(a, R.id.stationsInclude));
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void logoDownloadedThenCachedOnRetry() throws Exception {
        ActivityMain a = open("Cedar FM");
        a.shPreferences().edit().putBoolean("SaveImageLocally", true).apply();
        ImageView logo = a.findViewById(R.id.imageViewStationLogo);
        assertTrue(Host.runUntil(() -> logo.getDrawable() != null, 20000));
        // The first logo is 32 pixels wide, and the bitmap handed to _Constants has the same
        // width.
        assertEquals(32, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());
        assertEquals(32, _Constants.getBitmap().getWidth());

        // A cached logo in the country folder wins when the logo is tapped.
        File dir = new File(a.getFilesDir(), "lebanon");
        Files.createDirectories(dir.toPath());
        // A 7x5 PNG named after the station; its width of 7 tells it apart from the downloaded
        // 32-pixel logo.
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "Cedar FM.png"));
        logo.performClick();
        assertTrue(Host.runUntil(() -> logo.getDrawable() != null && ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth() == 7, 20000));
        // the notification shows the cached logo too
        assertEquals(7, _Constants.getBitmap().getWidth());
    }

    @Test
    public void bannerFailsHiddenAndHideButton() throws Exception {
        // No station is tapped here: the banner is checked on the first screen after the first
        // run.
        Host.prepare();
        ActivityMain a = Host.firstRun("Lebanon");
        View container = a.findViewById(R.id.adContainer);
        assertEquals(View.GONE, container.getVisibility());
        // Ad failures are logged to issue.log in the files folder, and the line must read exactly
        // as written here, code 3 included.
        String issues = new String(Files.readAllBytes(new File(a.getFilesDir(), "issue.log").toPath()));
        assertTrue(issues, issues.contains("onAdFailedToLoad( int i: 3)"));
        // As if an ad had come: the hide-ad button hides its container.
        container.setVisibility(View.VISIBLE);
        a.findViewById(R.id.hideAd).performClick();
        assertEquals(View.GONE, container.getVisibility());
    }
}
