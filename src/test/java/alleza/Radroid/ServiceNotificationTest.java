/*
 * Drives ServiceNotification the way a user and the app do, then checks the foreground
 * notification it posts and the player state it keeps in _Constants. Notification views are
 * inflated from their RemoteViews so that texts can be read and buttons clicked. Each click's
 * started intent is read, and the looper is then run so the service can act on it. Commands can
 * also be sent straight to the service. A scripted MediaPlayer provider injects errors per data
 * source, to follow restarts, the fall back to a station's next URL and the stop at its last URL.
 */
package alleza.Radroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/** The foreground notification, and the service's restarts on player errors. */
@RunWith(RobolectricTestRunner.class)
public class ServiceNotificationTest {
    /**
     * Cedar FM's first URL; the media info provider tells it apart from the second URL by this
     * string.
     */
    private static final String CEDAR = "http://stations.example:8089/lebanon/cedar-fm.mp3";

    private static void waitFor(String state) {
        // Passes the awaited state as the failure message, so a timeout names the state that never
        // came.
        assertTrue(state, Host.runUntil(() -> _Constants.getPlayerState().equals(state), 20000));
    }

    private static Notification notification() {
        // Reads the notification most recently passed to startForeground by the current service;
        // after stopForeground this is null.
        return shadowOf(Host.service.get()).getLastForegroundNotification();
    }

    private static View inflate(RemoteViews views) {
        Application app = RuntimeEnvironment.getApplication();
        // Applying the RemoteViews into a real parent makes their texts and click handlers usable
        // in the test.
        return views.apply(app, new FrameLayout(app));
    }

    /** Taps a notification button and gives the action of the intent it starts. */
    private static String tap(RemoteViews views, int id) {
        // The click fires the button's pending intent. The started service is peeked without being
        // consumed, and its action is read before the looper runs, so the service handles the
        // command afterwards.
        inflate(views).findViewById(id).performClick();
        String action = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getAction();
        Host.run(500);
        return action;
    }

    @Test
    public void notificationWhileHiddenTogglesShowsAndCloses() {
        Host.prepare();
        // Sets up ActivityMain as on a first launch with Lebanon chosen and returns it.
        ActivityMain a = Host.firstRun("Lebanon");
        Host.tapRow(a.findViewById(R.id.recyclerViewAllStations), "Cedar FM");
        waitFor("Playing");
        ImageView logo = a.findViewById(R.id.imageViewStationLogo);
        assertTrue(Host.runUntil(() -> logo.getDrawable() != null, 20000));
        // Hides the activity so the notification becomes the way to control playback.
        Host.main.pause().stop();
        Host.run(500);
        Notification n = notification();
        View small = inflate(n.contentView);
        assertEquals("Cedar FM", ((TextView) small.findViewById(R.id.name)).getText().toString());
        assertEquals("Playing Cedar FM", ((TextView) small.findViewById(R.id.textViewNotificationDuration)).getText().toString());
        // The big view shows the station's logo (32 px from the station stand-in).
        ImageView art = inflate(n.bigContentView).findViewById(R.id.status_bar_album_art);
        assertEquals(32, ((BitmapDrawable) art.getDrawable()).getBitmap().getWidth());

        // While playing, the play/stop button sends reset-and-stop, which leaves the player in
        // "Reset".
        assertEquals(_Constants.ACTION.RESET_AND_STOP_ACTION, tap(n.contentView, R.id.playStopButton));
        assertEquals("Reset", _Constants.getPlayerState());
        // Play again: the activity's play command brings the app to the front.
        assertEquals(_Constants.ACTION.PREPARE_AND_PLAY_ACTION, tap(notification().bigContentView, R.id.playStopButton));
        waitFor("Playing");
        Host.run(500);
        assertTrue(_Constants.isActivityVisible());
        Host.main.pause().stop();
        Host.run(500);

        assertEquals(_Constants.ACTION.SHOW_ACTIVITY_ACTION, tap(notification().bigContentView, R.id.showButton));
        assertTrue(_Constants.isActivityVisible());
        // Show brings back the same activity instance, with the player area visible, rather than a
        // new one.
        assertSame(a, Host.main.get());
        assertTrue(Host.shown(a, R.id.playerInclude));

        Host.main.pause().stop();
        Host.run(500);
        // Close only ends foreground mode: the notification goes away but playback stays
        // "Playing".
        assertEquals(_Constants.ACTION.STOPFOREGROUND_ACTION, tap(notification().bigContentView, R.id.closeButton));
        assertTrue(shadowOf(Host.service.get()).isForegroundStopped());
        assertNull(notification());
        assertEquals("Playing", _Constants.getPlayerState());
    }

    /** Sends the service a command, as the activity's and the notification's intents do. */
    private static void command(String action) {
        Application app = RuntimeEnvironment.getApplication();
        // The 50 ms run lets the service handle the command before the next step.
        app.startService(new Intent(app, ServiceNotification.class).setAction(action));
        Host.run(50);
    }

    @Test
    public void playFromNotificationWhenPausedAndNoStartAfterResetOrEnd() {
        Host.prepare();
        Application app = RuntimeEnvironment.getApplication();
        // Gives _Reporter a directory in the app's files dir.
        _Reporter.myDir = app.getFilesDir().getPath();
        // No activity is started here; the service plays the single URL set directly in
        // _Constants.
        _Constants.media_urls = new ArrayList<>(List.of(CEDAR));
        command(_Constants.ACTION.PREPARE_AND_PLAY_ACTION);
        waitFor("Playing");
        // The player refuses calls in the wrong state, as a device's does.
        shadowOf((MediaPlayer) ReflectionHelpers.getField(Host.service.get(), "mp")).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // Paused, the notification offers play, and play plays again.
        command(_Constants.ACTION.PAUSE_ACTION);
        command(_Constants.ACTION.STARTFOREGROUND_ACTION);
        // Pause followed by start-foreground posts a notification whose button must offer play,
        // not stop.
        assertEquals(_Constants.ACTION.PREPARE_AND_PLAY_ACTION, tap(notification().contentView, R.id.playStopButton));
        waitFor("Playing");

        // A reset, or the service's end, between preparation and the start 300 ms later: nothing starts.
        command(_Constants.ACTION.PREPARE_AND_PLAY_ACTION);
        waitFor("Prepared");
        command(_Constants.ACTION.RESET_ACTION);
        Host.run(500);
        assertEquals("Reset", _Constants.getPlayerState());
        command(_Constants.ACTION.PREPARE_AND_PLAY_ACTION);
        waitFor("Prepared");
        app.stopService(new Intent(app, ServiceNotification.class));
        Host.run(500);
        // Stopping the service clears Host.service; the state stays "Prepared", which shows the
        // delayed start never ran.
        assertNull(Host.service);
        assertEquals("Prepared", _Constants.getPlayerState());
    }

    @Test
    public void playerErrorsRestartThenFallBackThenStopAtLastUrl() throws Exception {
        Host.prepare();
        // Cedar FM's first URL: the server dies, then a stream error; its second URL: a stream error.
        LinkedList<Integer> errors = new LinkedList<>(List.of(MediaPlayer.MEDIA_ERROR_SERVER_DIED, MediaPlayer.MEDIA_ERROR_IO, MediaPlayer.MEDIA_ERROR_IO));
        List<String> sources = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(src -> {
            sources.add(src.equals(DataSource.toDataSource(CEDAR)) ? "first" : "second");
            // Six minutes long with a 300 ms preparation delay. Each error fires 1000 ms into
            // playback: server death as the error itself, stream errors as the extra code of an
            // unknown error.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(600000, 300);
            int error = errors.isEmpty() ? 0 : errors.remove();
            if (error == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                info.scheduleErrorAtOffset(1000, error, 0);
            } else if (error != 0) {
                info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, error);
            }
            return info;
        });
        ActivityMain a = Host.firstRun("Lebanon");
        Host.tapRow(a.findViewById(R.id.recyclerViewAllStations), "Cedar FM");
        List<ServiceController<ServiceNotification>> services = new ArrayList<>();
        assertTrue(Host.runUntil(() -> {
            // Records each new service instance as it appears, to count how many restarts took
            // place.
            if (Host.service != null && !services.contains(Host.service)) {
                services.add(Host.service);
            }
            return sources.size() == 3 && _Constants.getPlayerState().equals("Error");
        }, 30000));
        // Gives the note time to appear on screen.
        Host.run(300);
        String note = a.getString(R.string.problem_playing);
        TextView shown = a.getWindow().getDecorView().findViewById(R.id.noteText);
        assertEquals(note, shown.getText().toString());
        assertTrue(shown.isShown());
        // At the last URL nothing restarts.
        Host.run(3000);
        // Server death restarts on the same URL, the stream error then moves to the second URL,
        // and the error there ends the sequence.
        assertEquals("[first, first, second]", sources.toString());
        assertEquals(3, services.size());
        // Three services were created, and the last one is still the live one.
        assertSame(services.get(2), Host.service);
        assertEquals("Error", _Constants.getPlayerState());
        // The station is left on its second URL, which has index 1.
        assertEquals(1, _Constants.selectedIndex);
        String issues = new String(Files.readAllBytes(new File(a.getFilesDir(), "issue.log").toPath()));
        // The split limit of -1 keeps a trailing empty piece, so pieces minus one counts the
        // logged error lines: exactly two.
        assertEquals(2, issues.split("getMediaPlayerState\\(\\).error: " + note, -1).length - 1);
        assertTrue(Host.shown(a, R.id.fabPlay));
    }
}
