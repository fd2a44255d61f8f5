package alleza.Radroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.DatabaseServer;
import stubs.StationServer;

/**
 * The host's part that Robolectric records but does not run: it hands each started
 * ServiceNotification intent to one ServiceController, builds the app's activities that the app
 * starts, gives every media source a MediaInfo and mounts external storage. The replacement
 * database server and the station stand-in from stubs/ run beside it. Used by the start and the
 * tests.
 */
public final class Host {
    /**
     * Android hands a started service a copy of the intent; Robolectric keeps the caller's object,
     * which the app sets again for its next command. Named in robolectric.properties.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class CopyingContextImpl extends ShadowContextImpl {
        @Implementation
        @Override
        protected ComponentName startService(Intent service) {
            return super.startService(new Intent(service));
        }

        @Implementation
        @Override
        protected ComponentName startForegroundService(Intent service) {
            return super.startForegroundService(new Intent(service));
        }
    }

    public static ServiceController<ServiceNotification> service;
    public static ActivityController<ActivityMain> main;
    public static final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private static int startId;

    private Host() {
    }

    public static void prepare() {
        // An earlier test's recorder streams without end and would hold up the AsyncTask queue.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("AsyncTask #")) {
                thread.interrupt();
            }
        }
        DatabaseServer.start();
        DatabaseServer.reset();
        StationServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 300));
        _Constants.setPlayerState("");
        _Constants.setRecorderState("");
        _Constants.selectedIndex = 0;
        _Constants.setBitmap(null);
        service = null;
        main = null;
        activities.clear();
    }

    /** Starts ActivityMain the way the launcher does. */
    public static ActivityMain launch() {
        main = Robolectric.buildActivity(ActivityMain.class, new Intent(Intent.ACTION_MAIN)).setup();
        activities.add(main);
        return main.get();
    }

    /** Runs the app until done holds or maxMs of real time pass; each step moves its clock 50 ms. */
    public static boolean runUntil(BooleanSupplier done, long maxMs) {
        long end = System.currentTimeMillis() + maxMs;
        while (true) {
            step();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Runs the app for ms of its own time. */
    public static void run(long ms) {
        for (long t = 0; t < ms; t += 50) {
            step();
        }
    }

    /**
     * The first run as a user goes through it: picks the country on the picker, presses Next,
     * waits for the three sync steps and presses Next again. Returns at the station lists.
     */
    public static ActivityMain firstRun(String country) {
        ActivityMain activity = launch();
        RecyclerView countries = activity.findViewById(R.id.recyclerViewCountries);
        if (!runUntil(() -> countries.getAdapter().getItemCount() > 0, 20000)) {
            throw new AssertionError("no countries listed");
        }
        tapRow(countries, country);
        activity.findViewById(R.id.buttonNext).performClick();
        TextView stat = activity.findViewById(R.id.textViewStat);
        if (!runUntil(() -> stat.getText().toString().equals(activity.getString(R.string.done)) && shown(activity, R.id.buttonNext), 30000)) {
            throw new AssertionError("sync did not finish: " + stat.getText() + ", rows shown: "
                    + shown(activity, R.id.progressBarInfiniteData) + shown(activity, R.id.progressBarInfiniteGenre) + shown(activity, R.id.progressBarInfiniteImage));
        }
        activity.findViewById(R.id.buttonNext).performClick();
        run(500);
        return activity;
    }

    /** The player's Lists button. */
    public static View listsButton(ActivityMain activity) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(R.string.lists), View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /** Leaves the player for the station lists, as its Lists button does. */
    public static void lists(ActivityMain activity) {
        listsButton(activity).performClick();
        run(500);
    }

    /** Taps the row of a list that shows text. */
    public static View tapRow(RecyclerView list, String text) {
        View row = row(list, text);
        if (row == null) {
            throw new AssertionError("no row " + text);
        }
        row.performClick();
        run(300);
        return row;
    }

    /** The row of a list that shows text, or null. */
    public static View row(RecyclerView list, String text) {
        run(100);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewById(R.id.textViewText);
            if (name != null && name.getText().toString().equals(text)) {
                return row;
            }
        }
        return null;
    }

    /** Clicks the menu item of that order, as ActivityMain tells its items apart. */
    public static void clickMenu(Menu menu, int order) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getOrder() == order) {
                ((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
                return;
            }
        }
        throw new AssertionError("no menu item " + order);
    }

    /** The app's settings file. */
    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Settings", Context.MODE_PRIVATE);
    }

    public static boolean shown(Activity activity, int id) {
        View v = activity.findViewById(id);
        return v != null && v.isShown();
    }

    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadow = shadowOf(app);
        while (shadow.getNextStoppedService() != null) {
            if (service != null) {
                service.destroy();
                service = null;
            }
        }
        Intent intent;
        while ((intent = shadow.getNextStartedService()) != null) {
            if (intent.getComponent() == null || !intent.getComponent().getClassName().equals(ServiceNotification.class.getName())) {
                continue;
            }
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
            if (service == null) {
                service = Robolectric.buildService(ServiceNotification.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        while ((intent = shadow.getNextStartedActivity()) != null) {
            String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            if (name.equals(ActivityMain.class.getName())) {
                if (main != null && !main.get().isDestroyed()) {
                    main.newIntent(intent).restart().resume();
                } else {
                    main = Robolectric.buildActivity(ActivityMain.class, intent).setup();
                    activities.add(main);
                }
            } else if (name.equals(ActivitySettings.class.getName())) {
                activities.add(Robolectric.buildActivity(ActivitySettings.class, intent).setup());
            }
        }
    }
}
