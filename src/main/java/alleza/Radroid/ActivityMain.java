/*
 * Runs a country-based internet radio client in one activity: a splash screen that picks a country
 * and syncs station data, four station lists (recent, favourites, all stations, recordings) and a
 * player screen, swapped by goFrom. Station links, genres and logo URLs are read from Firebase
 * into _DatabaseHandler tables, and arrayStations, indexed by currentSelected, holds the names the
 * screens work on. Streaming runs in ServiceNotification, which the activity commands through
 * intents in serviceDoThis and watches by polling the state strings in _Constants every 100 ms. At
 * start and after each reload, setPath decides whether to sync, load stations from the database,
 * or show the player or the lists. sync fetches links before genres and genres before images,
 * gated by the done flags.
 */
package alleza.Radroid;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.MutableData;
import com.firebase.client.Transaction;
import com.firebase.client.ValueEventListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

/**
 * Only one of splashInclude, stationsInclude and playerInclude is meant to be visible at a time,
 * and inside stationsInclude only one of the four panels in relativeLayouts. goFrom and
 * showAndHide switch them by hiding the old view and showing the new one.
 */
public class ActivityMain extends AppCompatActivity {
    /**
     * Names of the current country's stations, in the order the country table returns them.
     * currentSelected, LastPlayedStationIndex and the image loaders in tasks all index into it, so
     * it is cleared together with tasks before any reload.
     */
    private List<String> arrayStations = new ArrayList<>();

    /**
     * Image loaders added in step with arrayStations by getAllLocalFiles, so tasks.run(i) loads
     * the logo of arrayStations.get(i) into imageViewStationLogo.
     */
    private _ImagesLoadTasks tasks = new _ImagesLoadTasks();

    /**
     * Index in arrayStations of the station shown on the player. play() saves it as
     * LastPlayedStationIndex, which setPath and the back-to-playing button read back.
     */
    private int currentSelected = 0;
    /**
     * Which list is open: 0 recent, 1 favourites, 2 all stations, 3 recordings, matching the
     * positions in relativeLayouts. It is -1 until showAndHide runs the first time. filter,
     * onBackPressed, menu and the search listener branch on it.
     */
    private int visible = -1;
    /**
     * Progress flags of one sync run, set by getNamesAndLinks, getGenres and downloadImages.
     * getGenres waits for doneData, getImages waits for doneData and doneGenres, and done() shows
     * the Next button only once all three are true.
     */
    private boolean doneData = false, doneGenres = false, doneImages = false;
    private List<RelativeLayout> relativeLayouts = new ArrayList<>();

    private TextView textViewStationState, textViewStationLikes, textViewStationName;
    private FrameLayout splashInclude, playerInclude, stationsInclude;
    private RelativeLayout relativeLayoutSplash, relativeLayoutRecordings, relativeLayoutAllStations, relativeLayoutRecent, relativeLayoutFavourites;
    /**
     * myDir is the app's internal files folder. language is the two-letter code used for
     * translations and for the country list; setPath takes it from the locale once, and sync
     * forces it to "en" when the locale's language has no country list.
     */
    private String myDir, language;
    private ImageButton fabPlay, fabStop, fabLike, fabLiked, fabStartRecord, fabStopRecord, fabSoundUp, fabSoundDown,
            fabBackToPlaying;
    private ImageView imageViewStationLogo;
    private ProgressBar progressBarVolume;
    private RecyclerView recyclerViewCountries;
    private Snackbar snackbar;
    private TabLayout toolBarGenresAllStations;
    private Intent serviceIntent;
    private InterstitialAd interstitialAd;
    private LinearLayout linearLayout;
    /**
     * Plays saved recordings inside the activity, apart from the service's stream. It is stopped
     * when the stream starts preparing and on back press.
     */
    private MediaPlayer mediaPlayerRecordings = new MediaPlayer();
    private SearchView searchViewAndroidActionBar;
    private ProgressBar progressBarPreparing;
    /**
     * Folder under myDir named after the saved country, where logo PNGs are cached; it stays empty
     * until a country is known. onCreate sets it with a trailing separator and later code without
     * one; both work because it is only used as a parent folder.
     */
    private String countryDataDir = "";
    /**
     * Adapters for the all-stations list (myAdapter), favourites, recent and recordings. Each
     * stays null until its list is first built, and each rebuild replaces it with a new adapter.
     */
    private _MyAdapter allRecordsMyAdapter, allFavouritesMyAdapter, allRecentMyAdapter, myAdapter;
    /**
     * DCIM/Recordings on shared external storage. It stays null when storage was not mounted in
     * onCreate, until setToRecord fills in the path without creating the folder.
     */
    private File recordingsSavingPlace;
    /**
     * Station database for the saved country. It stays null until a country has been saved and
     * onCreate or the country picker in sync creates it.
     */
    private _DatabaseHandler databaseHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Firebase needs the Android context set before any reference is created, and the click
        // handlers and sync create references.
        Firebase.setAndroidContext(this);
        setContentView(R.layout.activity_main);

        MobileAds.initialize(this,
                "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");

        // The interstitial is requested once here; showAd displays it only after it has loaded and
        // while the chosen station is playing.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        interstitialAd.loadAd(new AdRequest.Builder().build());

        AdView adview = findViewById(R.id.adView);
        adview.loadAd(new AdRequest.Builder()
                .build());

        // Static flag in _Constants, cleared again in onDestroy.
        _Constants.mainActivityIsRunning = true;

        _Constants.sharedContext = this;

        // One intent object is reused for every service command; serviceDoThis only changes its
        // action before sending it.
        serviceIntent = new Intent(this, ServiceNotification.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Runtime permissions exist from Android 6.0 (API 23); older versions grant them at
            // install time.
            checkPermissions(new String[]{Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.INTERNET});
        }
        myDir = this.getFilesDir().getAbsolutePath();
        _Reporter.myDir = myDir;
        // The saved country also names its data folder; a country value X gives <files folder>/X/
        // for the cached logos.
        String country = shPreferences().getString("Country", "");
        if (country.length() > 0) {
            countryDataDir = myDir + File.separator + country + File.separator;
        }
        final Toolbar mainToolbar = findViewById(R.id.mainToolbar);
        setSupportActionBar(mainToolbar);

        mainToolbar.setOverflowIcon(ContextCompat.getDrawable(this, R.drawable.menu));

        mainToolbar.inflateMenu(R.menu.main_menu);

        recyclerViewCountries = findViewById(R.id.recyclerViewCountries);
        recyclerViewCountries.setLayoutManager(new LinearLayoutManager(this));
        // The country list starts with an empty adapter of zero items. sync() swaps in the country
        // picker when no country is saved.
        recyclerViewCountries.setAdapter(new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return null;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            }

            @Override
            public int getItemCount() {
                return 0;
            }
        });
        fabPlay = findViewById(R.id.fabPlay);

        fabStop = findViewById(R.id.fabStop);

        fabLike = findViewById(R.id.fabLike);

        fabLiked = findViewById(R.id.fabLiked);

        progressBarPreparing = findViewById(R.id.progressBarPreparing);

        fabStartRecord = findViewById(R.id.fabStartRecord);

        fabStopRecord = findViewById(R.id.fabStopRecord);

        fabSoundUp = findViewById(R.id.fabSoundUp);

        fabSoundDown = findViewById(R.id.fabSoundDown);

        imageViewStationLogo = findViewById(R.id.imageViewStationLogo);

        textViewStationName = findViewById(R.id.textViewStationName);

        textViewStationState = findViewById(R.id.textViewStationState);

        progressBarVolume = findViewById(R.id.progressBarVolume);

        // The four list panels under stationsInclude. Their order in relativeLayouts below defines
        // the indices used by visible.
        final RelativeLayout relativeLayoutAllStationsList = findViewById(R.id.relativeLayoutAllStationsList),
                relativeLayoutFavouritesStationsList = findViewById(R.id.relativeLayoutFavouritesStationsList),
                relativeLayoutRecentStationsList = findViewById(R.id.relativeLayoutRecentStationsList),
                relativeLayoutRecordingsList = findViewById(R.id.relativeLayoutRecordingsList);

        relativeLayoutRecent = findViewById(R.id.relativeLayoutRecent);
        relativeLayoutFavourites = findViewById(R.id.relativeLayoutFavourites);
        relativeLayoutAllStations = findViewById(R.id.relativeLayoutAllStations);
        relativeLayoutRecordings = findViewById(R.id.relativeLayoutRecordings);

        relativeLayoutSplash = findViewById(R.id.relativeLayoutSplash);
        textViewStationLikes = findViewById(R.id.textViewStationLikes);

        // Indices 0 to 3 here are the codes of visible and of showAndHide's argument, and
        // showAndHide compares them to choose the slide direction.
        relativeLayouts.add(0, relativeLayoutRecentStationsList);
        relativeLayouts.add(1, relativeLayoutFavouritesStationsList);
        relativeLayouts.add(2, relativeLayoutAllStationsList);
        relativeLayouts.add(3, relativeLayoutRecordingsList);

        toolBarGenresAllStations = findViewById(R.id.toolBarGenresAllStations);

        splashInclude = findViewById(R.id.splashInclude);
        playerInclude = findViewById(R.id.playerInclude);
        stationsInclude = findViewById(R.id.stationsInclude);
        final RelativeLayout relativeLayoutAd = findViewById(R.id.adContainer);
        fabBackToPlaying = findViewById(R.id.fabBackToPlaying);
        linearLayout = findViewById(R.id.all);
        // Recordings are kept in DCIM/Recordings on shared storage, created if missing. When
        // storage is not mounted the field stays null, and recordThis arms the storage-error path
        // on the record button.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            recordingsSavingPlace = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separator + "Recordings" + File.separator);

            if (!recordingsSavingPlace.exists()) {
                recordingsSavingPlace.mkdirs();
            }
        }
        // The database handler is created here only when a country is already saved; on the first
        // run the country picker in sync creates it.
        if (shPreferences().getString("Country", "").length() > 0) {
            databaseHandler = new _DatabaseHandler(this, shPreferences().getString("Country", ""));
        }
        // Chooses the first screen: a sync when no country or stations are known, otherwise the
        // lists or the player.
        setPath();

        // Cleared at start so that onResume, which reloads everything when this flag is set, does
        // not reload again right after onCreate.
        getSharedPreferences("Settings", MODE_PRIVATE).edit().putBoolean("SyncWhenBack", false).apply();

        fabLike.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {

                // The station is looked up with a null table argument and copied into favourites.
                // setTABLE_COUNTRY with the saved country follows each such side-table write, here
                // and in play().
                databaseHandler.addStationToSpecificTable(databaseHandler.getStationByName(arrayStations.get(currentSelected), null), "favourites");
                databaseHandler.setTABLE_COUNTRY(shPreferences().getString("Country", ""));
                switchActivation(fabLiked, fabLike);
                textViewStationLikes.setText("0");
                // Adds 1 to the station's rating in the country database, in a transaction that
                // runs again when another user changed it meanwhile; no rating yet counts as 0.
                // The label reads "0" until the write returns.
                new Firebase("https://" + shPreferences().getString("Country", "") + "1server.firebaseio.com/").child("Ratings").child(arrayStations.get(currentSelected)).runTransaction(new Transaction.Handler() {
                    @Override
                    public Transaction.Result doTransaction(MutableData mutableData) {

                        int i = mutableData.getValue() == null ? 0 : Integer.parseInt(mutableData.getValue().toString());

                        mutableData.setValue(i + 1);
                        return Transaction.success(mutableData);
                    }

                    @Override
                    public void onComplete(FirebaseError firebaseError, boolean committed, DataSnapshot dataSnapshot) {
                        // A committed transaction returns the new total, which is shown. A failed
                        // or aborted one hides the label rather than leave the placeholder "0"
                        // visible.
                        if (committed) {
                            textViewStationLikes.setText(String.valueOf(dataSnapshot.getValue()));
                            textViewStationLikes.setVisibility(View.VISIBLE);
                        } else {
                            textViewStationLikes.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }
        });
        fabLiked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The favourites row and the rating are removed only when the favourites table
                // exists. The buttons swap back and the count is hidden either way.
                if (databaseHandler.tableExists(databaseHandler.getReadableDatabase(), "favourites")) {
                    databaseHandler.deleteStation(databaseHandler.getStationByName(arrayStations.get(currentSelected), "favourites"), "favourites");
                    new Firebase("https://" + shPreferences().getString("Country", "") + "1server.firebaseio.com/").child("Ratings").child(arrayStations.get(currentSelected)).runTransaction(new Transaction.Handler() {
                        @Override
                        public Transaction.Result doTransaction(MutableData mutableData) {

                            // Decrements the shared rating in a transaction that reruns on
                            // concurrent change; a missing value counts as 0. For example, a
                            // stored 5 becomes 4.
                            int i = mutableData.getValue() == null ? 0 : Integer.parseInt(mutableData.getValue().toString());

                            mutableData.setValue(i - 1);
                            return Transaction.success(mutableData);
                        }

                        // The result is not used, since the count label is hidden right after the
                        // request.
                        @Override
                        public void onComplete(FirebaseError firebaseError, boolean committed, DataSnapshot dataSnapshot) {

                        }
                    });
                }
                switchActivation(fabLike, fabLiked);
                textViewStationLikes.setVisibility(View.INVISIBLE);
            }
        });
        fabBackToPlaying.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Jumps back to the station that play() last saved. setToPlay reloads its logo,
                // URLs and like state, and starts it after a second when AutoPlay is on.
                currentSelected = shPreferences().getInt("LastPlayedStationIndex", 0);
                setToPlay(arrayStations.get(currentSelected));
                textViewStationName.setText(arrayStations.get(currentSelected));
                if (shPreferences().getBoolean("AutoPlay", true)) {
                    if (!(_Constants.getPlayerState().equals("Stopped")) || !(_Constants.getPlayerState().equals("Reset"))
                            || !(_Constants.getPlayerState().equals("Error"))) {
                        fabStop.performClick();
                    }
                } else if (_Constants.getPlayerState().equals("Playing") && (shPreferences().getInt("LastPlayedStationIndex", 0) != currentSelected)) {
                    fabBackToPlaying.setVisibility(View.VISIBLE);
                    textViewStationName.setTypeface(Typeface.DEFAULT);

                } else if (shPreferences().getInt("LastPlayedStationIndex", 0) == currentSelected) {
                    fabBackToPlaying.setVisibility(View.INVISIBLE);
                    textViewStationName.setTypeface(Typeface.DEFAULT_BOLD);
                }
            }
        });

        // The four header tabs switch lists with a slide. Each all* method also makes its own
        // header unclickable, so a second tap on the open list does nothing.
        relativeLayoutRecent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                allRecent(true);
            }
        });

        relativeLayoutAllStations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                allStations(true);
            }
        });

        relativeLayoutRecordings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                allRecs(true);
            }
        });

        relativeLayoutFavourites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                allFavourites(true);
            }
        });

        // Hides the banner container; a later onAdLoaded would show it again.
        findViewById(R.id.hideAd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                relativeLayoutAd.setVisibility(View.GONE);
            }
        });

        fabStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // stop(true) also clears WasPlaying, so the next start does not reopen the player.
                // onBackPressed uses stop(false), which keeps it.
                stop(true);
            }
        });
        fabPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A running or starting stream is stopped and reset first. The stop button shows
                // at once, and the state poller calls play() when the service reports Prepared.
                if (isNetworkAvailable()) {
                    if (_Constants.getPlayerState().equals("Playing") || _Constants.getPlayerState().equals("Preparing") || _Constants.getPlayerState().equals("Prepared")) {
                        fabStop.performClick();
                    }
                    switchActivation(fabStop, fabPlay);
                    prepare();
                } else {
                    // Without a network, the Retry button clicks play again, which rechecks the
                    // connection.
                    exception(null, getString(R.string.problem_connecting), getString(R.string.retry), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            fabPlay.performClick();
                        }
                    });
                }
            }
        });
        // progressBarVolume mirrors STREAM_MUSIC in the stream's own steps: its max is the stream
        // maximum and each tap moves one step. For example, with a maximum of 15 and volume 7, one
        // tap down sets 6.
        final AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        fabSoundDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (progressBarVolume.getProgress() > 0) {
                    progressBarVolume.setProgress(progressBarVolume.getProgress() - 1);
                    // FLAG_PLAY_SOUND makes the system play a short tone at the new level.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progressBarVolume.getProgress(), AudioManager.FLAG_PLAY_SOUND);
                }
            }
        });
        fabSoundUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (progressBarVolume.getProgress() < progressBarVolume.getMax()) {
                    progressBarVolume.setProgress(progressBarVolume.getProgress() + 1);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progressBarVolume.getProgress(), AudioManager.FLAG_PLAY_SOUND);
                }
            }
        });
        // A long press jumps straight to 0 or to the maximum. Returning true consumes the press,
        // so no click follows it.
        fabSoundDown.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (progressBarVolume.getProgress() > 0) {
                    progressBarVolume.setProgress(0);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progressBarVolume.getProgress(), AudioManager.FLAG_PLAY_SOUND);
                }
                return true;
            }
        });
        fabSoundUp.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (progressBarVolume.getProgress() < progressBarVolume.getMax()) {
                    progressBarVolume.setProgress(progressBarVolume.getMax());
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progressBarVolume.getProgress(), AudioManager.FLAG_PLAY_SOUND);
                }
                return true;
            }
        });
        // Read here and again in onStart, onRestart and onResume, because the volume can change
        // while the activity is hidden.
        progressBarVolume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        progressBarVolume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        // The banner container is shown only after an ad has loaded. When loading fails it is
        // hidden and the error code is reported to _Reporter.
        adview.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                relativeLayoutAd.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                relativeLayoutAd.setVisibility(View.GONE);
                _Reporter.issue("ActivityMain.onCreate().adview.setAdListener().onAdFailedToLoad( int i: " + String.valueOf(errorCode) + ")", "Loading ad failed, setting banner to be hidden");
            }

        });
        // Starts the two polling loops, which repost themselves every 100 ms. The argument is the
        // state treated as already handled: "" lets the first poll act on the current player
        // state, and "rec_ready" skips work while the recorder is idle.
        getMediaPlayerState("");
        getRecorderState("rec_ready");
        _Constants.setActivityVisible(true);
    }

    /**
     * Collects the permissions not yet granted. If any are missing, the whole input array is
     * requested with request code 100 and false is returned; otherwise it returns true.
     */
    private boolean checkPermissions(String[] permissions) {
        ArrayList<String> Permissions = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this,
                    permission)
                    != PackageManager.PERMISSION_GRANTED) {
                Permissions.add(permission);
            }
        }
        if (!Permissions.isEmpty()) {
            ActivityCompat.requestPermissions(this,
                    permissions,
                    100);
            return false;
        }
        return true;
    }

    /**
     * Writes Text in the platform's default charset, replacing any earlier content of fName. On an
     * IOException, exception() gets empty text, so it only reports the error and shows no dialog.
     */
    private void createFile(File fName, String Text) {
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(fName);
            fileOutputStream.write(Text.getBytes());
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (IOException e) {
            exception(e,"","",null);
        }
    }

    /**
     * Refreshes the sync screen after each sync step. Until all three flags are set it shows
     * "fetching data" and hides Next. Once they are, it shows "done" and arms Next to load the
     * stations just stored.
     */
    private void done() {
        final Button buttonNext = findViewById(R.id.buttonNext);
        final TextView textViewSync = findViewById(R.id.textViewStat);
        if (isAllDone()) {
            textViewSync.setVisibility(View.VISIBLE);
            textViewSync.setText(R.string.done);
            textViewSync.setTextColor(ContextCompat.getColor(getApplicationContext(),
                    R.color.colorAccent));
            buttonNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A sync from the menu leaves the old stations loaded, so they are read again.
                    arrayStations.clear();
                    tasks.clear();
                    // With the database now filled and arrayStations empty, setPath loads the
                    // stations through getAllLocalFiles, then opens the lists or the player.
                    setPath();
                    v.setVisibility(View.INVISIBLE);
                    textViewSync.setVisibility(View.INVISIBLE);
                    textViewSync.setText(R.string.fetching_data);
                    textViewSync.setTextColor(ContextCompat.getColor(getApplicationContext(),
                            R.color.colorNotActiveText));
                    ActivityMain.this.resetViews();
                    // Reset for the next sync run, which starts again from the links step.
                    doneData = false;
                    doneImages = false;
                    doneGenres = false;
                }
            });
            buttonNext.setVisibility(View.VISIBLE);
        } else {
            textViewSync.setVisibility(View.VISIBLE);
            textViewSync.setText(R.string.fetching_data);
            textViewSync.setTextColor(ContextCompat.getColor(getApplicationContext(),
                    R.color.colorNotActiveText));
            buttonNext.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows an error dialog at the bottom of the screen and reports to _Reporter, in three cases.
     * With no custom text, only a non-empty exception message is reported and no dialog appears.
     * With custom text, the dialog shows it and it is reported. Texts containing "AppCompat" or
     * "Theme", or starting with "Your" or "your", are neither reported nor shown; a null exception
     * with empty text does nothing.
     */
    private void exception(@Nullable Exception exception, String customExceptionText, String retry, @Nullable DialogInterface.OnClickListener onClickListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(ActivityMain.this);
        android.support.v7.app.AlertDialog d = builder.create();
        d.setIcon(R.drawable.alert);
        d.setTitle(R.string.error);
        d.getWindow().setGravity(Gravity.BOTTOM);
        d.getWindow().setWindowAnimations(R.style.AppTheme_NoActionBar_PopupOverlay);
        ColorDrawable back = new ColorDrawable(ContextCompat.getColor(ActivityMain.this, R.color.colorPrimary));
        InsetDrawable inset = new InsetDrawable(back, 0);
        d.getWindow().setBackgroundDrawable(inset);
        // A Retry button appears only when retry equals the Retry string and a listener is given.
        // Passing "" gives a dialog with only Close.
        if (retry.equals(getString(R.string.retry)) && onClickListener != null) {
            d.setButton(AlertDialog.BUTTON_POSITIVE, retry, onClickListener);
        }
        d.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog1, int which) {
                dialog1.dismiss();
            }
        });
        if (customExceptionText.length() == 0 && exception != null && exception.getMessage() != null) {
            if (exception.getMessage().length() > 0 && (!(exception.getMessage()).contains("AppCompat") && !(exception.getMessage()).startsWith("Your") && !(exception.getMessage()).contains("Theme") && !(exception.getMessage()).startsWith("your"))) {
                _Reporter.exception("ActivityMain.exception().exception", exception);
            }
        } else if (customExceptionText.length() > 0 && (!(customExceptionText).contains("AppCompat") && !(customExceptionText).startsWith("Your") && !(customExceptionText).contains("Theme") && !(customExceptionText).startsWith("your"))) {
            d.setMessage(customExceptionText);
            _Reporter.issue("ActivityMain.exception().customExceptionText", customExceptionText);
            d.show();
        }
    }

    /**
     * Loads the country's station names into arrayStations and one image loader per station, in
     * the same order so indices match. A missing or empty country table starts a sync instead.
     * When stations were loaded, setPath runs again and, finding them, opens the lists or the
     * player.
     */
    private void getAllLocalFiles(String country) {
        if (databaseHandler != null) {
            if (databaseHandler.tableExists(databaseHandler.getReadableDatabase(), country)) {

                if (!databaseHandler.getAllStationsOfSpecificTable(country).isEmpty()) {
                    for (_Station ch : databaseHandler.getAllStationsOfSpecificTable(country)) {
                        arrayStations.add(ch.getName());
                        // The loader only targets imageViewStationLogo. It runs later through
                        // tasks.run(i), when getIMG finds no usable cached PNG.
                        tasks.addLoadingTask(new _ImageLoadTask(getApplicationContext(), ch.getImageUrl(), imageViewStationLogo, false));
                    }
                } else {
                    sync();
                }
            } else {
                sync();
            }
        }
        // Skipped when nothing was loaded, so a sync started above is not followed by setPath.
        if (!arrayStations.isEmpty()) {
            setPath();
        }

    }

    /**
     * Shows the logo of arrayStations[index]. When caching is on and a non-empty <name>.png exists
     * in countryDataDir, that file is used; otherwise the loader for that index runs. For example,
     * station "Alpha" reads countryDataDir/Alpha.png.
     */
    private void getIMG(final int index) {

        final File imgPropFile = new File(countryDataDir, arrayStations.get(index) + ".png");

        // The old logo is cleared first, so a slow load never leaves the previous station's image
        // showing.
        imageViewStationLogo.setImageResource(0);
        // Tapping the logo retries the load after one second, but only if the same station is
        // still selected.
        imageViewStationLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (currentSelected == index) {
                            getIMG(index);

                        }
                    }
                }, 1000);
            }
        });
        if (shPreferences().getBoolean("SaveImageLocally", true) && imgPropFile.exists() && imgPropFile.length() > 0) {
            Bitmap cached = BitmapFactory.decodeFile(imgPropFile.getAbsolutePath());
            imageViewStationLogo.setImageBitmap(cached);
            // The decoded bitmap is also stored in _Constants.
            _Constants.setBitmap(cached);
        } else {

            tasks.run(index);
        }
    }

    /**
     * Downloads the logos of one IMG snapshot. Keys are station names and values are image links,
     * kept in two lists with equal positions. _ImageDownloadTask gets the caching setting and both
     * folders, and calls the click listener as its completion callback, which marks the image step
     * done. When the snapshot is missing or empty nothing runs and doneImages stays false.
     */
    private void downloadImages(DataSnapshot dataSnapshot, final TextView textView, final RelativeLayout relativeLayout, final ProgressBar forever) {

        if (dataSnapshot.exists() && dataSnapshot.hasChildren()) {
            List<String> imageLinks = new ArrayList<>();
            List<String> imageNames = new ArrayList<>();
            for (DataSnapshot data : dataSnapshot.getChildren()) {
                imageLinks.add(data.getValue().toString());
                imageNames.add(data.getKey());
            }
            ProgressBar p = findViewById(R.id.progressBarSyncingImage);
            new _ImageDownloadTask(shPreferences().getBoolean("SaveImageLocally", true), countryDataDir, myDir, p, imageNames, imageLinks, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    relativeLayout.setVisibility(View.VISIBLE);
                    textView.setTextColor(ContextCompat.getColor(ActivityMain.this.getApplicationContext(),
                            R.color.colorAccent));
                    forever.setVisibility(View.GONE);
                    textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.check);
                    doneImages = true;
                    done();
                }
            }).execute();
        }
    }

    /**
     * Slides a view in from one parent width to the left. The 100 ms start offset makes it begin
     * as the 100 ms out-animation of the view it replaces ends.
     */
    private Animation inFromLeftAnimation(@Nullable Animation.AnimationListener animationListener) {
        Animation inFromLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
        );
        if (animationListener != null) {
            inFromLeft.setAnimationListener(animationListener);
        }
        inFromLeft.setStartOffset(100);
        inFromLeft.setDuration(100);
        inFromLeft.setInterpolator(new AccelerateInterpolator());
        return inFromLeft;
    }

    /**
     * Mirror of inFromLeftAnimation, entering from one parent width to the right.
     */
    private Animation inFromRightAnimation(@Nullable Animation.AnimationListener animationListener) {
        Animation inFromRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
        );
        if (animationListener != null) {
            inFromRight.setAnimationListener(animationListener);
        }
        inFromRight.setStartOffset(100);
        inFromRight.setDuration(100);
        inFromRight.setInterpolator(new AccelerateInterpolator());
        return inFromRight;
    }

    /**
     * True only after all three sync steps of the current run have finished.
     */
    private boolean isAllDone() {
        return (doneData & doneImages & doneGenres);
    }

    /**
     * True when there is an active network that reports itself connected; a network that is still
     * connecting counts as unavailable.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Lists the non-empty .mp3 files in the recordings folder. Type 0 gives names with ".mp3"
     * removed, for display and search; type 1 gives absolute paths; any other type gives an empty
     * list. For example, "news.mp3" gives "news" for type 0 and its full path for type 1.
     */
    private List<String> listRecordings(int type) {
        List<String> recordings = new ArrayList<>();
        // listFiles() gives null while the folder is missing or can't be read. Without mounted
        // storage recordingsSavingPlace may not be set.
        File[] files = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? recordingsSavingPlace.listFiles() : null;
        if (files != null) {
            for (File singleFile : files) {
                if (singleFile.length() > 0) {
                    if (type == 0) {
                        if (singleFile.getName().endsWith(".mp3")) {
                            recordings.add(singleFile.getName().replace(".mp3", ""));
                        }
                    } else if (type == 1) {
                        if (singleFile.getAbsolutePath().endsWith(".mp3")) {
                            recordings.add(singleFile.getAbsolutePath());
                        }
                    }
                }
            }
        }
        return recordings;
    }

    /**
     * Slides a view out to the left over 100 ms with no start offset, so the paired in-animation
     * can follow it.
     */
    private Animation outToLeftAnimation(@Nullable Animation.AnimationListener animationListener) {
        Animation outToLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
        );
        if (animationListener != null) {
            outToLeft.setAnimationListener(animationListener);
        }
        outToLeft.setDuration(100);
        outToLeft.setInterpolator(new AccelerateInterpolator());
        return outToLeft;
    }

    /**
     * Mirror of outToLeftAnimation, leaving to the right.
     */
    private Animation outToRightAnimation(@Nullable Animation.AnimationListener animationListener) {
        Animation outtoRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, +1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
        );
        if (animationListener != null) {
            outtoRight.setAnimationListener(animationListener);
        }
        outtoRight.setDuration(100);
        outtoRight.setInterpolator(new AccelerateInterpolator());
        return outtoRight;
    }

    /**
     * Runs when the poller sees Prepared. It tells the service to start, records the station as
     * last played and as recent, and keeps the screen on if that setting is on. The interstitial
     * check starts after 30 s, and the list adapters are refreshed so they mark the playing
     * station.
     */
    private void play() {
        serviceDoThis("action.play");
        SharedPreferences.Editor editor = shPreferences().edit();
        editor.putInt("LastPlayedStationIndex", currentSelected);
        databaseHandler.addStationToSpecificTable(databaseHandler.getStationByName(arrayStations.get(currentSelected), null), "recent");
        databaseHandler.setTABLE_COUNTRY(shPreferences().getString("Country", ""));
        // WasPlaying makes setPath reopen the player on the next start; stop(true) clears it.
        editor.putBoolean("WasPlaying", true);
        editor.apply();

        if (shPreferences().getBoolean("KeepScreenOn", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        switchActivation(fabStop, fabPlay);
        showAd(arrayStations.get(currentSelected), 30000);
        if (myAdapter != null) {
            myAdapter.notifyDataSetChanged();
        }
        if (allFavouritesMyAdapter != null) {
            allFavouritesMyAdapter.notifyDataSetChanged();
        }
        if (allRecentMyAdapter != null) {
            allRecentMyAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Stops any running or starting stream, then after `after` ms presses play only if `name` is
     * still the selected station. Skipping through several stations within the delay therefore
     * starts only the last one.
     */
    private void playAfter(final String name, int after) {
        if (_Constants.getPlayerState().equals("Preparing") || _Constants.getPlayerState().equals("Playing") || _Constants.getPlayerState().equals("Prepared")) {
            fabStop.performClick();
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (name.equals(arrayStations.get(currentSelected))) {
                    fabPlay.performClick();
                }
            }
        }, after);
    }

    /**
     * Asks the service to prepare the current stream. Playback itself starts through play() once
     * the state becomes Prepared.
     */
    private void prepare() {
        try {
            serviceDoThis("action.prepareandplay");
        } catch (Exception e) {
            _Reporter.exception("ActivityMain.prepare()", e);
        }
    }

    /**
     * Arms the record buttons for one station with a fresh _Recorder. An AsyncTask can be executed
     * only once, so after each stop, and on a tap once the last recorder has finished, the method
     * calls itself to build a new one. When the network or storage check fails, only the start
     * button is armed, to recheck and, on success, rebuild and press itself.
     */
    private void recordThis(final Context context, final String recordingDir, final String name, final String url, final Activity activity) {
        if (isNetworkAvailable()) {
            // Recording needs mounted external storage, no recording already running or preparing,
            // and an existing recordings folder. The same condition is checked again on a tap of
            // the record button before retrying.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && !_Constants.getRecordingState().equals("rec_recording") && !_Constants.getRecordingState().equals("rec_preparing") && recordingsSavingPlace != null && recordingsSavingPlace.isDirectory() && recordingsSavingPlace.exists()) {

                final _Recorder recorder = new _Recorder();
                recorder.link = url;
                recorder.context = context;
                recorder.linearLayout = linearLayout;

                recorder.duration = shPreferences().getInt("kilobytes", 250);
                recorder.prefs = shPreferences();
                recorder.activity = activity;
                recorder.recordedDir = recordingDir;
                recorder.recordName = name;

                // A tap on a new recorder starts the stream if needed and runs the recorder. A tap
                // after it has finished builds a new recorder, and the next tap starts that one.
                fabStartRecord.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (recorder.getStatus().equals(AsyncTask.Status.PENDING)) {

                            if (!_Constants.getPlayerState().equals("Playing")) {
                                fabPlay.performClick();
                            }

                            try {
                                recorder.execute();
                            } catch (Exception e) {
                                _Reporter.exception("ActivityMain.recordThis().fabStartRecord.click()", e);

                            }
                        } else if (recorder.getStatus().equals(AsyncTask.Status.FINISHED)) {
                            recordThis(context, recordingDir, name, url, activity);
                        }
                    }

                });
                fabStopRecord.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        try {
                            // The cancel request is repeated until the recorder reports itself
                            // cancelled, before its file is used.
                            recorder.getResult();
                            while (!recorder.isCancelled()) {
                                recorder.cancel(true);
                            }

                            // Unless the recorder reported rec_error, a dialog offers to keep the
                            // file under an editable name or to delete it.
                            if (!_Constants.getRecordingState().equals("rec_error")) {

                                final EditText taskEditText = new EditText(ActivityMain.this);
                                taskEditText.setText(recorder.recordedFile.getName());
                                AlertDialog dialog = new AlertDialog.Builder(ActivityMain.this)
                                        .setTitle(R.string.recordings)
                                        .setMessage(new File(recorder.finalName).getParent())
                                        .setView(taskEditText)
                                        .setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {


                                            @Override
                                            public void onClick(final DialogInterface dialog, int which) {
                                                // Delete asks again, showing the file name with the
                                                // language's question mark, before deleting. A
                                                // SecurityException is ignored, and both dialogs
                                                // close in any case.
                                                final AlertDialog yes_no_dialog = new AlertDialog.Builder(ActivityMain.this)
                                                        .setMessage(questionMark(getString(R.string.delete) + " " + recorder.recordedFile.getName()))
                                                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog_, int which) {

                                                                dialog_.dismiss();

                                                            }
                                                        })
                                                        .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog_, int which) {

                                                                try {
                                                                    recorder.recordedFile.delete();
                                                                } catch (SecurityException exception) {

                                                                } finally {
                                                                    dialog_.dismiss();
                                                                    dialog.dismiss();

                                                                }

                                                            }
                                                        }).create();
                                                ColorDrawable back = new ColorDrawable(ContextCompat.getColor(ActivityMain.this, R.color.colorPrimary));
                                                InsetDrawable inset = new InsetDrawable(back, 0);
                                                yes_no_dialog.getWindow().setBackgroundDrawable(inset);

                                                yes_no_dialog.show();
                                            }
                                        }).setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Save renames the file inside recordingDir to the
                                                // typed name, as typed. listRecordings shows only
                                                // names ending in .mp3, so a name without that
                                                // ending drops out of the list.
                                                File saved = new File(recordingDir, taskEditText.getText().toString());
                                                recorder.recordedFile.renameTo(saved);

                                                // A non-empty saved file leads to the rating dialog,
                                                // unless the user has already rated.
                                                if (saved.length() > 0) {

                                                    if (!shPreferences().getBoolean("Rated", false)) {
                                                        showRateUsDialog();
                                                    }
                                                }
                                            }
                                        }).create();
                                dialog.getWindow().setGravity(Gravity.BOTTOM);

                                ColorDrawable back = new ColorDrawable(ContextCompat.getColor(ActivityMain.this, R.color.colorPrimary));
                                InsetDrawable inset = new InsetDrawable(back, 0);
                                dialog.getWindow().setBackgroundDrawable(inset);

                                dialog.show();

                                // The note names recorder.finalName, the path before any rename
                                // chosen in the dialog.
                                note(0, activity.getString(R.string.saved_as) + recorder.finalName, 3000);
                            } else {
                                // After a recording error, the partial file is removed.
                                try {
                                    if (recorder.recordedFile != null && recorder.recordedFile.exists()) {
                                        recorder.recordedFile.delete();
                                    }
                                } catch (SecurityException ignored) {

                                }
                            }
                        } catch (Exception e) {
                            // Any failure here shows an error without Retry, since the retry text
                            // is empty.
                            exception(null, getString(R.string.problem_record), "", null);
                        }
                        // Re-arms both buttons with a new recorder for the same station, whatever
                        // happened above.
                        recordThis(context, recordingDir, name, url, activity);
                    }
                });
            } else {
                // Storage not ready, or a recording already running or preparing: tapping start
                // rechecks, and when the check now passes it rebuilds the recorder and presses
                // start again to run it.
                fabStartRecord.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && !_Constants.getRecordingState().equals("rec_recording") && !_Constants.getRecordingState().equals("rec_preparing") && recordingsSavingPlace != null && recordingsSavingPlace.isDirectory() && recordingsSavingPlace.exists()) {
                            recordThis(context, recordingDir, name, url, activity
                            );
                            fabStartRecord.performClick();
                        } else {
                            exception(null, getString(R.string.problem_sd), getString(R.string.retry), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    recordThis(context, recordingDir, name, url, activity);
                                    fabStartRecord.performClick();
                                }
                            });
                            // A recording still running is stopped when the storage check fails.
                            if (_Constants.getRecordingState().equals("rec_recording")) {
                                fabStopRecord.performClick();
                            }
                        }
                    }
                });
            }
        } else {
            // No network when the buttons were armed: tapping start rechecks the connection before
            // rebuilding and starting.
            fabStartRecord.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isNetworkAvailable()) {
                        recordThis(context, recordingDir, name, url, activity);
                        fabStartRecord.performClick();
                    } else {

                        exception(null, getString(R.string.problem_connecting), getString(R.string.retry), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                recordThis(context, recordingDir, name, url, activity);
                                fabStartRecord.performClick();
                            }
                        });
                        if (_Constants.getRecordingState().equals("rec_recording")) {
                            fabStopRecord.performClick();
                        }
                    }
                }
            });
        }
    }

    /**
     * Loads station `name` into the player: its logo after a second if it is still selected, its
     * first stream URL, the recorder, and the like state with its rating. With AutoPlay it also
     * starts playback after a second. An empty name does nothing. Callers set currentSelected
     * themselves, some before and some after this call.
     */
    private void setToPlay(String name) {

        if (name.length() > 0) {
            imageViewStationLogo.setImageResource(0);
            // The delayed load compares the index, so a station switched away from in the meantime
            // does not get this logo.
            final int i = arrayStations.indexOf(name);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (i == currentSelected) {
                        getIMG(i);
                    }
                }
            }, 1000);
            textViewStationName.setText(name);

            // Each newly loaded station starts from its first URL.
            if (_Constants.selectedIndex > 0) {
                _Constants.selectedIndex = 0;
            }
            // The URLs go to _Constants, where setToRecord reads the one at selectedIndex.
            _Constants.media_urls = databaseHandler.getStationByName(name, null).getUrls();
            if (shPreferences().getBoolean("AutoPlay", true)) {
                playAfter(name, 1000);
            }
            setToRecord(name);
            // Liked stations show the filled button and fetch the shared rating once; a failed
            // read hides the count.
            if ((this.recent_or_favourite_OfCurrentCountry("favourites", false) != null) && this.recent_or_favourite_OfCurrentCountry("favourites", false).contains(name)) {
                switchActivation(fabLiked, fabLike);
                textViewStationLikes.setText("0");
                new Firebase("https://" + shPreferences().getString("Country", "") + "1server.firebaseio.com/").child("Ratings").child(name).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // A missing rating shows as 0.
                        int i = dataSnapshot.getValue() == null ? 0 : Integer.parseInt(dataSnapshot.getValue().toString());
                        textViewStationLikes.setText(String.valueOf(i));
                        textViewStationLikes.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onCancelled(FirebaseError firebaseError) {
                        textViewStationLikes.setText("0");
                        textViewStationLikes.setVisibility(View.INVISIBLE);
                    }
                });
            } else {

                switchActivation(fabLike, fabLiked);
                textViewStationLikes.setText("0");
                textViewStationLikes.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Passes the station's selected URL to recordThis. When onCreate set no folder, the
     * DCIM/Recordings path is set here without creating it, so recordThis's directory check
     * decides whether recording can start.
     */
    private void setToRecord(String name) {
        if (recordingsSavingPlace != null) {
            recordThis(this, recordingsSavingPlace.getAbsolutePath(), name, _Constants.media_urls.get(_Constants.selectedIndex), this);
        } else {
            recordingsSavingPlace = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separator + "Recordings" + File.separator);
            recordThis(this, recordingsSavingPlace.getAbsolutePath(), name, _Constants.media_urls.get(_Constants.selectedIndex), this);
        }

    }

    /**
     * Checks every `after` ms whether the interstitial can be shown: the stream is Playing, `name`
     * is still selected, and the ad has loaded. Any failed check schedules the same check again,
     * so the loop ends only when the ad is shown or the station list is empty. When called from
     * play(), the interval is 30 s.
     */
    private void showAd(final String name, int after) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!arrayStations.isEmpty()) {
                    if (_Constants.getPlayerState().equals("Playing") && name.equals(arrayStations.get(currentSelected)) && interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    } else {
                        showAd(name, after);
                    }
                }
            }
        }, after);
    }

    /**
     * Shows the first button and removes the second from the layout (GONE rather than INVISIBLE).
     */
    private void switchActivation(ImageButton buttonToAct, ImageButton buttonToDis) {
        buttonToAct.setVisibility(View.VISIBLE);
        buttonToDis.setVisibility(View.GONE);
    }

    /**
     * Has two modes. With no saved country and no database, it loads the country list from the
     * root database and shows the picker; choosing a country and pressing Next calls sync again.
     * Otherwise, for the saved country, it fetches links, genres and images into the database, or
     * loads local data when stations are already there. Its retry listener simply runs sync again.
     */
    private void sync() {
        final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                sync();
            }
        };
        if (shPreferences().getString("Country", "").length() <= 0 && databaseHandler == null) {

            if (isNetworkAvailable()) {
                relativeLayoutSplash.setVisibility(View.GONE);
                final List<String> keysListCountries = new ArrayList<>(), valueList = new ArrayList<>();
                // Countries/<language> maps each display name (key) to the value that becomes the
                // Country setting, which also names the data folder and the country's database.
                new Firebase("https://app-database.example/").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        DataSnapshot Countries = snapshot.child("Countries");
                        DataSnapshot Genres = snapshot.child("Genres");

                        for (DataSnapshot data : Countries.child(language).getChildren()) {
                            keysListCountries.add(data.getKey());
                            valueList.add(data.getValue().toString());
                        }

                        // The country keys for each supported language are collected in node order
                        // and stored as translations once a country is chosen.
                        List<String> enCountries = new ArrayList<>();
                        for (DataSnapshot data : Countries.child("en").getChildren()) {
                            enCountries.add(data.getKey());
                        }
                        List<String> arCountries = new ArrayList<>();
                        for (DataSnapshot data : Countries.child("ar").getChildren()) {
                            arCountries.add(data.getKey());
                        }
                        List<String> esCountries = new ArrayList<>();
                        for (DataSnapshot data : Countries.child("es").getChildren()) {
                            esCountries.add(data.getKey());
                        }
                        List<String> frCountries = new ArrayList<>();
                        for (DataSnapshot data : Countries.child("fr").getChildren()) {
                            frCountries.add(data.getKey());
                        }
                        List<String> enGenres = new ArrayList<>();
                        List<String> arGenres = new ArrayList<>();
                        List<String> esGenres = new ArrayList<>();
                        List<String> frGenres = new ArrayList<>();

                        // Each child of Genres holds one genre under the language keys en, ar, es
                        // and fr. The four lists stay aligned by position only when every genre
                        // has all four keys.
                        for (DataSnapshot data : Genres.getChildren()) {
                            for (DataSnapshot genreTranslated : data.getChildren()) {
                                if (genreTranslated.getKey().equals("en")) {
                                    enGenres.add(genreTranslated.getValue().toString());
                                }
                                if (genreTranslated.getKey().equals("ar")) {
                                    arGenres.add(genreTranslated.getValue().toString());
                                }
                                if (genreTranslated.getKey().equals("es")) {
                                    esGenres.add(genreTranslated.getValue().toString());
                                }
                                if (genreTranslated.getKey().equals("fr")) {
                                    frGenres.add(genreTranslated.getValue().toString());
                                }

                            }
                        }

                        // Everything put into this editor, including the defaults below, is
                        // written only by the commit in the Next handler, so the defaults are
                        // saved together with the chosen country.
                        final SharedPreferences.Editor editor = getSharedPreferences("Settings", MODE_PRIVATE).edit();
                        // With no country list for the locale's language, it falls back to English
                        // and loads again; for example, a locale of "de" with no Countries/de
                        // node.
                        if (!keysListCountries.isEmpty()) {
                            if (shPreferences().getString("Country", "").length() <= 0) {
                                // A one-element array lets the click listener below change the
                                // chosen index.
                                final int[] i = new int[1];
                                final TextView selectCountryTextView = findViewById(R.id.selectCountryTextView);
                                selectCountryTextView.setVisibility(View.VISIBLE);
                                final _MyAdapter adapter = new _MyAdapter(ActivityMain.this, keysListCountries, shPreferences().getString("Country", ""), 0);
                                final Button buttonNext = findViewById(R.id.buttonNext);
                                // Next works in two passes. The first pass saves the chosen
                                // country, creates its folder and clicks itself. In the second
                                // pass the country is set, so it creates the database, stores the
                                // translations and calls sync, which now takes the station-sync
                                // branch.
                                buttonNext.setOnClickListener(new View.OnClickListener() {
                                    @SuppressLint("CommitPrefEdits")
                                    @Override
                                    public void onClick(View v) {
                                        if (shPreferences().getString("Country", "").length() > 0) {
                                            databaseHandler = new _DatabaseHandler(ActivityMain.this, shPreferences().getString("Country", ""));
                                            databaseHandler.addTranslation(enCountries, arCountries, esCountries, frCountries);
                                            databaseHandler.addTranslation(enGenres, arGenres, esGenres, frGenres);
                                            relativeLayoutSplash.setVisibility(View.VISIBLE);
                                            buttonNext.setVisibility(View.INVISIBLE);
                                            sync();
                                        } else {
                                            // i[0] comes from the last tapped row; Next is made
                                            // visible only by such a tap.
                                            if (keysListCountries.get(i[0]).length() > 0) {
                                                editor.putString("Country", valueList.get(i[0]));

                                                // The country's data folder is created here;
                                                // countryDataDir is set only if the folder now
                                                // exists.
                                                File file = new File(myDir + File.separator + valueList.get(i[0]) + File.separator);

                                                file.mkdirs();

                                                if (file.exists() && file.isDirectory()) {
                                                    countryDataDir = file.getAbsolutePath();
                                                }
                                                // commit writes synchronously, so it has finished
                                                // before the self-click reads the Country setting
                                                // back.
                                                editor.commit();
                                                v.performClick();
                                            }
                                        }
                                    }
                                });
                                adapter.setDrawable(R.drawable.check);
                                if (shPreferences().getString("Country", "").length() > 0) {
                                    adapter.setSelected(keysListCountries.get(valueList.indexOf(shPreferences().getString("Country", ""))));
                                }

                                adapter.setOnItemClickListener(new _MyAdapter.ClickListener() {
                                    @Override
                                    public void onItemClick(int position, View v, TextView textView, List<TextView> otherTextViews, RelativeLayout relativeLayoutOfBackground, List<RelativeLayout> otherRelativeLayoutOfBackgrounds) {
                                        int index;
                                        // A negative position means the row is found by its text.
                                        if (position < 0) {
                                            index = keysListCountries.indexOf(textView.getText().toString());
                                        } else {
                                            index = position;
                                        }
                                        i[0] = index;
                                        adapter.setSelected(textView.getText().toString());
                                        selectCountryTextView.setText(getString(R.string.selected_country, textView.getText().toString()));
                                        buttonNext.setVisibility(View.VISIBLE);
                                        adapter.notifyDataSetChanged();

                                    }

                                    @Override
                                    public void onItemLongClick(int position, View v, TextView textView) {

                                    }
                                });
                                recyclerViewCountries.setAdapter(adapter);
                            }
                            editor.putBoolean("useLastPlayed", true);
                            editor.putBoolean("AutoPlay", true);
                            // Local logo caching defaults to off on API 13 and later, and to on
                            // below it.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                                editor.putBoolean("SaveImageLocally", false);
                            } else {
                                editor.putBoolean("SaveImageLocally", true);
                            }
                            editor.putBoolean("KeepScreenOn", true);
                            editor.putInt("kilobytes", 250);
                            editor.putBoolean("SyncWhenBack", false);
                            editor.putString("kilobytesString", "64 kb/s");
                            // Writes the firstRunFile marker, containing "false", into the
                            // internal folder.
                            createFile(new File(myDir, "firstRunFile"), "false");
                        } else {
                            language = "en";
                            sync();

                        }
                    }

                    @Override
                    public void onCancelled(FirebaseError error) {
                        exception(null, getString(R.string.problem_connecting), getString(R.string.retry), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialogInterface.dismiss();
                                sync();
                            }
                        });
                    }
                });
            } else {
                exception(null, getString(R.string.problem_connecting), getString(R.string.retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                        sync();
                    }
                });
            }
        } else {
            // Station sync runs only when online, a country is saved and no stations are loaded.
            // If the database already holds stations for that country, setPath loads them instead
            // of fetching.
            if (isNetworkAvailable() && shPreferences().getString("Country", "").length() > 0 && arrayStations.isEmpty()) {
                if (databaseHandler != null) {
                    // createTable is called when the handler was opened for a different country
                    // than the saved one.
                    if (!databaseHandler.getCountry().equals(shPreferences().getString("Country", ""))) {
                        databaseHandler.createTable(shPreferences().getString("Country", ""));
                    }
                    if (databaseHandler.getAllStationsNamesOfSpecificTable(shPreferences().getString("Country", ""), true).size() > 0) {
                        setPath();
                        return;
                    }
                } else {
                    databaseHandler = new _DatabaseHandler(this, shPreferences().getString("Country", ""));
                }
                // Shows the sync screen with its three progress rows.
                goFrom(stationsInclude, splashInclude, false);


                final TextView textViewSync = findViewById(R.id.textViewStat);
                textViewSync.setText(R.string.fetching_data);
                textViewSync.setTextColor(ContextCompat.getColor(getApplicationContext(),
                        R.color.colorNotActiveText));
                textViewSync.setVisibility(View.VISIBLE);
                TextView textViewSyncingData = findViewById(R.id.textViewSyncingData);
                final ProgressBar foreverData = findViewById(R.id.progressBarInfiniteData);
                final TextView textViewSyncingImage = findViewById(R.id.textViewSyncingImage);
                final ProgressBar foreverImage = findViewById(R.id.progressBarInfiniteImage);
                final TextView textViewSyncingGenre = findViewById(R.id.textViewSyncingGenre);
                final ProgressBar foreverGenre = findViewById(R.id.progressBarInfiniteGenre);

                // The three steps start together, but getGenres retries every second until the
                // links are in, and getImages until the genres are in as well, so the database is
                // filled in that order.
                try {
                    final Firebase base = new Firebase("https://" + shPreferences().getString("Country", "") + "1server.firebaseio.com/");

                    getNamesAndLinks(base, onClickListener, textViewSyncingData, foreverData);

                    getGenres(base, onClickListener, textViewSyncingGenre,

                            foreverGenre);

                    getImages(base, onClickListener, textViewSyncingImage, foreverImage);
                } catch (Exception e) {
                    _Reporter.exception("ActivityMain.sync().fetching_data...", e);
                }
            } else if (!isNetworkAvailable()) {
                exception(null, getString(R.string.problem_connecting), getString(R.string.retry), onClickListener);
            } else {
                getAllLocalFiles(shPreferences().getString("Country", ""));
            }
        }


    }

    /**
     * Back first leaves selection mode on the open list. Otherwise, on a list screen with nothing
     * playing it closes the activity; on the player with nothing playing it returns to the lists;
     * while playing it stops the stream but keeps WasPlaying. Outside the first case, any
     * recording being played back is stopped too.
     */
    @Override
    public void onBackPressed() {
        if ((visible == 3 && (allRecordsMyAdapter != null) && allRecordsMyAdapter.isInHighlightingMode() || visible == 1 && (allFavouritesMyAdapter != null) && allFavouritesMyAdapter.isInHighlightingMode() || visible == 0 && (allRecentMyAdapter != null) && allRecentMyAdapter.isInHighlightingMode())) {

            if ((visible == 3) && ((allRecordsMyAdapter != null) && allRecordsMyAdapter.isInHighlightingMode())) {
                allRecordsMyAdapter.setHighlightingMode(false);
                allRecs(false);
            } else if ((visible == 1) && ((allFavouritesMyAdapter != null) && allFavouritesMyAdapter.isInHighlightingMode())) {
                allFavouritesMyAdapter.setHighlightingMode(false);
                allFavourites(false);
            } else if ((visible == 0) && ((allRecentMyAdapter != null) && allRecentMyAdapter.isInHighlightingMode())) {
                allRecentMyAdapter.setHighlightingMode(false);
                allRecent(false);
            }
        } else {
            if (!(_Constants.getPlayerState().equals("Playing")) && !(playerInclude.getVisibility() == View.VISIBLE)) {

                super.onBackPressed();
            } else if (!(_Constants.getPlayerState().equals("Playing")) && (playerInclude.getVisibility() == View.VISIBLE)) {
                goFrom(playerInclude, stationsInclude, false);

            } else if (_Constants.getPlayerState().equals("Playing")) {
                stop(false);
            }
            if (mediaPlayerRecordings.isPlaying()) {
                mediaPlayerRecordings.stop();
                mediaPlayerRecordings.reset();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the stream and any active recording, then stops the service before clearing the
        // running flag.
        fabStop.performClick();
        if (_Constants.getRecordingState().equals("rec_recording")) {
            fabStopRecord.performClick();
        }
        serviceIntent.setAction("action.stopforeground");
        stopService(serviceIntent);
        _Constants.mainActivityIsRunning = false;
        super.onDestroy();
    }

    /**
     * Volume keys go through the on-screen buttons, so the bar and the stream volume stay in step.
     * Returning true consumes the key, so the system's own volume change does not also happen.
     */
    @Override
    public boolean onKeyDown(int keyCode, @SuppressWarnings("NullableProblems") KeyEvent event) {
        boolean isOk = true;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            fabSoundDown.performClick();
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            fabSoundUp.performClick();
        } else {
            isOk = super.onKeyDown(keyCode, event);
        }
        return isOk;
    }

    /**
     * Routes to the right screen for the saved country. If the handler was opened for another
     * country, it switches table and folder and syncs. If the country matches and its stations are
     * in the database but not loaded, it loads them, which calls back here. Once they are loaded,
     * it counts a use, picks the start index and shows the player or a list. With no country or no
     * database, it shows the splash screen and syncs; with a matching but empty country table,
     * none of the branches runs.
     */
    public void setPath() {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = getResources().getConfiguration().getLocales().get(0);
        } else {
            //noinspection deprecation
            locale = getResources().getConfiguration().locale;
        }
        // The language is taken from the locale only once; a fallback set by sync is kept.
        if (language == null) {
            language = locale.getLanguage();
        }
        String country = shPreferences().getString("Country", "");
        if (country.length() > 0 && databaseHandler != null && databaseHandler.getCountry().length() > 0) {
            if (!databaseHandler.getCountry().equals(country)) {
                if (databaseHandler.getAllStationsNamesOfSpecificTable(shPreferences().getString("Country", ""), true).isEmpty()) {
                    goFrom(playerInclude, splashInclude, false);
                }
                countryDataDir = new File(myDir + File.separator + country + File.separator).getAbsolutePath();
                databaseHandler.setTABLE_COUNTRY(shPreferences().getString("Country", ""));
                sync();
            } else if (databaseHandler.getCountry().equals(country) && !databaseHandler.getAllStationsNamesOfSpecificTable(shPreferences().getString("Country", ""), true).isEmpty() && arrayStations.isEmpty()) {

                getAllLocalFiles(country);
            } else if (databaseHandler.getCountry().equals(country) && !databaseHandler.getAllStationsNamesOfSpecificTable(shPreferences().getString("Country", ""), true).isEmpty() && !arrayStations.isEmpty()) {

                // Uses counts each time stations are ready. The rating dialog appears on every
                // tenth use, for example at uses 10, 20 and 30, until Rated is set.
                shPreferences().edit().putInt("Uses", shPreferences().getInt("Uses", 0) + 1).apply();
                // useLastPlayed chooses between the saved index and the first station.
                if (shPreferences().getBoolean("useLastPlayed", true)) {
                    currentSelected = shPreferences().getInt("LastPlayedStationIndex", 0);
                } else {
                    currentSelected = 0;
                }
                myDir = this.getFilesDir().getAbsolutePath();
                textViewStationName.setText(arrayStations.get(currentSelected));
                if (!shPreferences().getBoolean("Rated", false)) {
                    if (shPreferences().getInt("Uses", 0) % 10 == 0) {
                        showRateUsDialog();
                    }
                }
                // WasPlaying, set by play() and cleared by stop(true), reopens the player on the
                // saved station. Otherwise the lists open on recent, or on all stations when no
                // recent station belongs to this country.
                if (shPreferences().getBoolean("WasPlaying", false)) {
                    goFrom(stationsInclude, playerInclude, true);
                    setToPlay(arrayStations.get(currentSelected));
                } else {
                    goFrom(splashInclude, stationsInclude, true);
                    if (this.recent_or_favourite_OfCurrentCountry("recent", false).isEmpty()) {
                        allStations(false);
                        showAndHide(2, false);
                    } else {
                        allRecent(false);
                        showAndHide(0, false);
                    }
                }
            }
        } else {

            goFrom(playerInclude, splashInclude, false);
            countryDataDir = new File(myDir + File.separator + country + File.separator).getAbsolutePath();
            sync();
        }
    }

    /**
     * Stops through the service: "action.stop" plus an empty action while Playing, then
     * "action.reset" in every state. The preparing bar is finished at once, and setSharedPref
     * clears WasPlaying.
     */
    void stop(boolean setSharedPref) {
        if (_Constants.getPlayerState().equals("Playing")) {
            serviceDoThis("action.stop");
            serviceDoThis("");
        }
        serviceDoThis("action.reset");
        setBarProgress(100, true);
        if (setSharedPref) {
            shPreferences().edit().putBoolean("WasPlaying", false).apply();
        }
    }

    /**
     * Updates the elapsed-time label every second while Playing, from _Constants.sharedDuration.
     * Any other state hides the label, shows zero and unbolds the name, which ends the loop.
     */
    private void getTime(int after) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (_Constants.getPlayerState().equals("Playing")) {
                    textViewStationState.setVisibility(View.VISIBLE);
                    textViewStationState.setText(getTimeString(_Constants.sharedDuration));
                    getTime(1000);
                } else {
                    textViewStationState.setVisibility(View.INVISIBLE);
                    textViewStationState.setText(R.string.zero);
                    textViewStationName.setTypeface(Typeface.DEFAULT);
                }
            }
        }, after);

    }

    /**
     * A length in milliseconds as mm:ss, zero-padded, for getTime and the recordings list; hours
     * appear only from 3600000 ms.
     */
    private String getTimeString(long s) {
        StringBuilder r = new StringBuilder();
        // UTC keeps any time-zone offset out, so the length reads directly as hours, minutes and
        // seconds. For example, 65000 gives 01:05 and 3723000 gives 01:02:03.
        java.util.Calendar time = java.util.Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        time.setTime(new Time(s));
        if (s >= 3600000) {
            if ((time.get(Calendar.HOUR_OF_DAY) < 10)) {
                r.append("0");
            }
            r.append(String.valueOf(time.get(Calendar.HOUR_OF_DAY)));
            r.append(":");
        }

        if ((time.get(Calendar.MINUTE) < 10)) {
            r.append("0");
        }
        r.append(String.valueOf(time.get(Calendar.MINUTE)));
        r.append(":");
        if ((time.get(Calendar.SECOND) < 10)) {
            r.append("0");
        }
        r.append(String.valueOf(time.get(Calendar.SECOND)));
        return r.toString();

    }

    /**
     * Swaps two views with a slide. With isRev true it moves forward (old view out to the left,
     * new one in from the right); false moves backward. After 200 ms, once the player is laid out,
     * it fits the volume bar beside the sound-up button.
     */
    private void goFrom(final ViewGroup from, final ViewGroup to, Boolean isRev) {
        if (isRev) {
            from.startAnimation(outToLeftAnimation(null));
            from.setVisibility(View.GONE);

            to.setVisibility(View.VISIBLE);
            to.startAnimation(inFromRightAnimation(null));
        } else {
            from.startAnimation(outToRightAnimation(null));
            from.setVisibility(View.GONE);
            to.setVisibility(View.VISIBLE);
            to.startAnimation(inFromLeftAnimation(null));
        }
        // onPrepareOptionsMenu shows the menu only on the station lists, so it is built again.
        invalidateOptionsMenu();
        if (to == playerInclude) {
            if (!_Constants.getPlayerState().equals("Playing") && !_Constants.getPlayerState().equals("Prepared")) {
                // Recording stays disabled on the player until the stream is Playing or Prepared;
                // the state poller enables it.
                fabStartRecord.setEnabled(false);
            }
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if (to == playerInclude) {
                    // top is the sound-up button's top minus how much the bar's width exceeds the
                    // button's width. Below the pad size, the info area shrinks to weight 0.8 and
                    // the body grows to 3.2, and a negative top becomes 0. For example, top 40,
                    // bar width 300 and button width 56 give 40 - 244 = -204, so the weights
                    // change and the margin is 0.
                    int top = fabSoundUp.getTop() - (progressBarVolume.getWidth() - fabSoundUp.getWidth());
                    if (top < getResources().getDimensionPixelOffset(R.dimen.pad)) {

                        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) findViewById(R.id.relativeLayoutInfo).getLayoutParams();
                        LinearLayout.LayoutParams pBody = (LinearLayout.LayoutParams) findViewById(R.id.body).getLayoutParams();
                        p.weight = 0.8f;
                        pBody.weight = 3.2f;

                        findViewById(R.id.relativeLayoutInfo).setLayoutParams(p);
                        findViewById(R.id.body).setLayoutParams(pBody);
                    }
                    if (top < 0) {
                        top = 0;
                    }
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) progressBarVolume.getLayoutParams();
                    layoutParams.setMargins(getResources().getDimensionPixelOffset(R.dimen.pad), top, getResources().getDimensionPixelOffset(R.dimen.pad), top);
                    progressBarVolume.setLayoutParams(layoutParams);
                }
            }
        }, 200);


    }

    /**
     * The same swap without animation. Its margin step uses top as computed, without the weight
     * change or the clamp to 0.
     */
    private void goFromWithoutAnimation(final ViewGroup from, final ViewGroup to) {

        from.setVisibility(View.GONE);

        to.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if (to == playerInclude) {
                    int top = fabSoundUp.getTop() - (progressBarVolume.getWidth() - fabSoundUp.getWidth());
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) progressBarVolume.getLayoutParams();
                    layoutParams.setMargins(getResources().getDimensionPixelOffset(R.dimen.pad), top, getResources().getDimensionPixelOffset(R.dimen.pad), top);
                    progressBarVolume.setLayoutParams(layoutParams);
                }
            }
        }, 200);


    }

    /**
     * Filters the open list by query, ignoring case. Names containing the query are shown; if
     * there are none, the stations whose translated genre contains it are shown instead. For
     * example, "jazz" with no matching name lists the stations of a Jazz genre. An empty query
     * matches every row.
     */
    private void filter(String query) {
        if (visible == 0 && allRecentMyAdapter != null) {
            List<String> searchInitialNames = new ArrayList<>();
            List<String> searchInitialGenres = new ArrayList<>();
            for (String st : this.databaseHandler.getAllStationsNamesOfSpecificTable("recent", true)) {
                if (st.toLowerCase().contains(query.toLowerCase())) {
                    searchInitialNames.add(st);
                }
                if (this.databaseHandler.getTranslationOf(databaseHandler.getStationByName(st, "recent").getGenre(), language).toLowerCase().contains(query.toLowerCase())) {
                    searchInitialGenres.add(st);
                }
            }
            if (!searchInitialNames.isEmpty()) {
                allRecentMyAdapter.updateList(searchInitialNames);
            } else {
                allRecentMyAdapter.updateList(searchInitialGenres);
            }
        } else if (visible == 1 && allFavouritesMyAdapter != null) {
            List<String> searchInitialNames = new ArrayList<>();
            List<String> searchInitialGenres = new ArrayList<>();
            for (String station : this.databaseHandler.getAllStationsNamesOfSpecificTable("favourites", true)) {
                if (station.toLowerCase().contains(query.toLowerCase())) {
                    searchInitialNames.add(station);
                }
                if (this.databaseHandler.getTranslationOf(databaseHandler.getStationByName(station, "favourites").getGenre(), language).toLowerCase().contains(query.toLowerCase())) {
                    searchInitialGenres.add(station);
                }
            }
            if (!searchInitialNames.isEmpty()) {
                allFavouritesMyAdapter.updateList(searchInitialNames);
            } else {
                allFavouritesMyAdapter.updateList(searchInitialGenres);
            }
        } else if (visible == 2 && myAdapter != null) {
            List<_Station> searchInitialNames = new ArrayList<>();
            List<_Station> searchInitialGenres = new ArrayList<>();
            for (_Station station : this.databaseHandler.getAllStations()) {
                if (station.getName().toLowerCase().contains(query.toLowerCase())) {
                    searchInitialNames.add(station);
                }
                if (this.databaseHandler.getTranslationOf(station.getGenre(), language).toLowerCase().contains(query.toLowerCase())) {
                    searchInitialGenres.add(station);
                }
            }
            if (!searchInitialNames.isEmpty()) {
                myAdapter.updateList(names(searchInitialNames));
            } else {
                myAdapter.updateList(names(searchInitialGenres));
            }
        } else if (visible == 3 && allRecordsMyAdapter != null) {
            List<String> searchInitialNames = new ArrayList<>(), searchInitialAlters = new ArrayList<>();
            for (String st : listRecordings(0)) {
                if (st.toLowerCase().contains(query.toLowerCase())) {
                    searchInitialNames.add(st);
                }
                // Recording names also match with spaces written as underscores, so "my show"
                // finds my_show. These matches are used only when no plain match exists.
                if (st.toLowerCase().contains(query.toLowerCase().replace(" ", "_"))) {
                    searchInitialAlters.add(st);
                }
            }
            if (!searchInitialNames.isEmpty()) {
                allRecordsMyAdapter.updateList(searchInitialNames);
            } else {
                allRecordsMyAdapter.updateList(searchInitialAlters);
            }
        }
    }

    /**
     * Polls the service's player state every 100 ms. `current` is the state already handled: while
     * it is unchanged nothing is redone, and a new state is handled once before the method calls
     * itself with it, which resumes polling. Each pass also publishes the current station name to
     * _Constants.
     */
    private void getMediaPlayerState(final String current) {
        if (!arrayStations.isEmpty()) {
            _Constants.setMedia_name(arrayStations.get(currentSelected));
        }
        if (current.equals(_Constants.getPlayerState())) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getMediaPlayerState(current);
                }
            }, 100);
            return;
        }
        switch (_Constants.getPlayerState()) {
            case "Playing":

                setBarProgress(100, false);
                // The name is bold only when the shown station is the one playing. Otherwise the
                // back button appears after 100 ms when AutoPlay is off.
                if (shPreferences().getInt("LastPlayedStationIndex", 0) == currentSelected) {
                    textViewStationName.setTypeface(Typeface.DEFAULT_BOLD);
                    fabBackToPlaying.setVisibility(View.INVISIBLE);
                } else {
                    textViewStationName.setTypeface(Typeface.DEFAULT);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!shPreferences().getBoolean("AutoPlay", true) && shPreferences().getInt("LastPlayedStationIndex", 0) != currentSelected) {
                                fabBackToPlaying.setVisibility(View.VISIBLE);
                            }
                        }
                    }, 100);
                }
                fabStartRecord.setEnabled(true);
                if (snackbar != null && snackbar.isShown()) {
                    snackbar.dismiss();
                }
                // The clock starts here; at "Prepared" the state is not "Playing" yet.
                getTime(0);

                getMediaPlayerState("Playing");

                break;
            // Preparing the stream happens in the service, but starting playback is driven from
            // here. The first poll that sees "Prepared" calls play(), which sends "action.play".
            case "Prepared":
                textViewStationState.setText(R.string.zero);
                textViewStationName.setTypeface(Typeface.DEFAULT);
                fabStartRecord.setEnabled(true);

                // play() runs once per Prepared, because the next poll treats Prepared as handled.
                play();
                getTime(0);
                getMediaPlayerState("Prepared");
                break;
            case "Preparing":

                // The radio starting to prepare stops any recording playback, the counterpart of
                // a recording's playback stopping the radio in allRecs().
                if (mediaPlayerRecordings.isPlaying()) {
                    mediaPlayerRecordings.stop();
                    mediaPlayerRecordings.reset();
                }
                // Starts the creeping preparing bar and the spinner.
                setBarProgress(0, false);
                textViewStationName.setTypeface(Typeface.DEFAULT);

                fabStartRecord.setEnabled(false);
                switchActivation(fabPlay, fabPlay);
                getMediaPlayerState("Preparing");
                break;
            case "Stopped":
                // Stopped, Paused, Reset and Error close the stream's UI in much the same way: the
                // bar is hidden at once, the screen may sleep again, a running recording is
                // stopped through its button, and play is offered again.
                setBarProgress(100, true);
                fabBackToPlaying.setVisibility(View.INVISIBLE);
                if (shPreferences().getBoolean("KeepScreenOn", true)) {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                // getRecorderState shows the stop-record button only in rec_recording, so the
                // visibility check limits this to a recording in progress.
                if (_Constants.getRecordingState().equals("rec_recording") || _Constants.getRecordingState().equals("rec_preparing")) {
                    if (fabStopRecord.getVisibility() == View.VISIBLE) {
                        fabStopRecord.performClick();
                    }
                }
                fabStartRecord.setEnabled(false);
                _Constants.setSharedDuration(0);
                textViewStationState.setText(R.string.zero);
                textViewStationName.setTypeface(Typeface.DEFAULT);
                switchActivation(fabPlay, fabStop);

                getMediaPlayerState("Stopped");
                break;
            case "Paused":
                setBarProgress(100, true);
                fabBackToPlaying.setVisibility(View.INVISIBLE);
                if (shPreferences().getBoolean("KeepScreenOn", true)) {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                if (_Constants.getRecordingState().equals("rec_recording") || _Constants.getRecordingState().equals("rec_preparing")) {
                    if (fabStopRecord.getVisibility() == View.VISIBLE) {
                        fabStopRecord.performClick();
                    }
                }
                fabStartRecord.setEnabled(false);
                textViewStationState.setText(R.string.zero);
                textViewStationName.setTypeface(Typeface.DEFAULT);
                switchActivation(fabPlay, fabStop);
                getMediaPlayerState("Paused");
                break;
            case "Reset":
                setBarProgress(100, true);
                fabBackToPlaying.setVisibility(View.INVISIBLE);
                if (shPreferences().getBoolean("KeepScreenOn", true)) {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                if (_Constants.getRecordingState().equals("rec_recording") || _Constants.getRecordingState().equals("rec_preparing")) {
                    if (fabStopRecord.getVisibility() == View.VISIBLE) {
                        fabStopRecord.performClick();
                    }
                }
                fabStartRecord.setEnabled(false);
                textViewStationState.setText(R.string.zero);
                textViewStationName.setTypeface(Typeface.DEFAULT);
                switchActivation(fabPlay, fabStop);
                getMediaPlayerState("Reset");
                break;
            case "Error":
                setBarProgress(100, true);
                fabBackToPlaying.setVisibility(View.INVISIBLE);
                if (shPreferences().getBoolean("KeepScreenOn", true)) {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                if (_Constants.getRecordingState().equals("rec_recording") || _Constants.getRecordingState().equals("rec_preparing")) {
                    if (fabStopRecord.getVisibility() == View.VISIBLE) {
                        fabStopRecord.performClick();
                    }
                }
                fabStartRecord.setEnabled(false);
                _Constants.setSharedDuration(0);
                textViewStationState.setText(R.string.zero);
                textViewStationName.setTypeface(Typeface.DEFAULT);
                // A message left by the service is reported, shown once in a note, then cleared so
                // the next Error pass does not repeat it.
                if (_Constants.receiveMessage(true).length() > 0) {
                    _Reporter.issue("ActivityMain.getMediaPlayerState().error", _Constants.receiveMessage(true));
                    note(R.drawable.alert, _Constants.receiveMessage(true), 3000);
                    _Constants.sendMessage("", true);
                }
                switchActivation(fabPlay, fabStop);
                getMediaPlayerState("Error");
                break;
            // An unknown state is polled again with the same `current`.
            default:
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getMediaPlayerState(current);
                    }
                }, 100);
                break;


        }
    }

    /**
     * Polls the recording state the same way getMediaPlayerState polls the player, swapping the
     * record buttons and starting or stopping the pulse on the stop button.
     */
    private void getRecorderState(final String current) {
        TextView textViewStationRecordingState = findViewById(R.id.textViewStationRecordingState);
        if (current.equals(_Constants.getRecordingState())) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getRecorderState(current);
                }
            }, 100);
            return;
        }
        switch (_Constants.getRecordingState()) {
            case "rec_ready":
                setBarProgress(100, true);

                textViewStationRecordingState.setVisibility(View.INVISIBLE);
                fabStopRecord.clearAnimation();
                fabStopRecord.setVisibility(View.INVISIBLE);
                fabStartRecord.setVisibility(View.VISIBLE);
                getRecorderState("rec_ready");
                break;
            case "rec_recording":

                setBarProgress(100, true);
                textViewStationRecordingState.setVisibility(View.VISIBLE);

                fabStopRecord.setVisibility(View.VISIBLE);

                fabStartRecord.setVisibility(View.INVISIBLE);

                ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 1.04f, 1f, 1.04f, Animation.RELATIVE_TO_SELF, 0.3f, Animation.RELATIVE_TO_SELF, 0.3f);
                scaleAnimation.setDuration(1000);
                scaleAnimation.setInterpolator(new BounceInterpolator());
                fabStopRecord.setImageResource(R.drawable.rec);
                // The pulse lasts until clearAnimation() in one of the other states.
                scaleAnimation.setRepeatCount(Animation.INFINITE);
                fabStopRecord.startAnimation(scaleAnimation);
                getRecorderState("rec_recording");
                break;
            case "rec_success":
                setBarProgress(100, false);
                textViewStationRecordingState.setVisibility(View.INVISIBLE);
                fabStopRecord.clearAnimation();
                fabStopRecord.setVisibility(View.INVISIBLE);
                fabStartRecord.setVisibility(View.VISIBLE);
                getRecorderState("rec_success");
                break;
            case "rec_error":
                setBarProgress(100, true);
                // On an error, the stop button's handler runs, which deletes the partial file and
                // re-arms a fresh recorder.
                fabStopRecord.performClick();
                textViewStationRecordingState.setVisibility(View.INVISIBLE);
                fabStopRecord.clearAnimation();
                fabStopRecord.setVisibility(View.INVISIBLE);
                fabStartRecord.setVisibility(View.VISIBLE);
                getRecorderState("rec_error");
                break;
            case "rec_preparing":
                // rec_preparing starts the creeping bar while the start button stays shown.
                setBarProgress(0, false);
                textViewStationRecordingState.setVisibility(View.INVISIBLE);
                fabStopRecord.clearAnimation();
                fabStopRecord.setVisibility(View.INVISIBLE);
                fabStartRecord.setVisibility(View.VISIBLE);
                getRecorderState("rec_preparing");
                break;

            default:
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getRecorderState(current);
                    }
                }, 100);
                break;

        }

    }

    @Override
    protected void onRestart() {
        // When SyncWhenBack is set, stops playback and reloads the stations from scratch through
        // setPath, clearing the flag first.
        if (shPreferences().getBoolean("SyncWhenBack", false)) {
            fabStop.performClick();
            arrayStations.clear();
            tasks.clear();
            imageViewStationLogo.setImageResource(0);
            getSharedPreferences("Settings", MODE_PRIVATE).edit().putBoolean("SyncWhenBack", false).apply();
            setPath();
        }
        _Constants.setActivityVisible(true);
        serviceIntent.setAction("action.stopforeground");
        AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        progressBarVolume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        progressBarVolume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        super.onRestart();
    }

    @Override
    protected void onResume() {
        // The same reload as in onRestart; whichever runs first clears the flag, so the reload
        // happens once.
        if (shPreferences().getBoolean("SyncWhenBack", false)) {
            fabStop.performClick();
            arrayStations.clear();
            tasks.clear();
            imageViewStationLogo.setImageResource(0);
            getSharedPreferences("Settings", MODE_PRIVATE).edit().putBoolean("SyncWhenBack", false).apply();
            setPath();
        }
        _Constants.setActivityVisible(true);
        serviceIntent.setAction("action.stopforeground");
        AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        progressBarVolume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        progressBarVolume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Asks the service to go foreground only when the activity is already marked hidden and a
        // stream is playing.
        boolean playing = _Constants.getPlayerState().equals("Playing");
        if (!_Constants.isActivityVisible() & playing) {
            serviceDoThis("action.startforeground");
        }
        _Constants.setActivityVisible(false);
        super.onPause();
    }

    @Override
    protected void onStop() {
        // The activity is marked hidden before the check, so a playing stream is handed to the
        // foreground service when the activity stops.
        _Constants.setActivityVisible(false);
        boolean playing = _Constants.getPlayerState().equals("Playing");
        if (!_Constants.isActivityVisible() & playing) {
            serviceDoThis("action.startforeground");
        }
        super.onStop();
    }

    @Override
    protected void onStart() {
        // Marks the activity visible again and re-reads the stream volume into the bar.
        _Constants.setActivityVisible(true);
        serviceIntent.setAction("action.stopforeground");
        AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        progressBarVolume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        progressBarVolume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        super.onStart();
    }

    /**
     * Returns the .mp3 whose name less ".mp3", as listRecordings(0) shows it, is `recorded` or its
     * lower-case form, or null when storage is not mounted or the folder is missing.
     */
    @Nullable
    private File recordedFile(String recorded) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && recordingsSavingPlace.isDirectory()) {
            for (File rFile : recordingsSavingPlace.listFiles()) {
                // Every ".mp3" is stripped from the file name before comparing with the name or
                // its lower-case form, and the .mp3 ending is still required. For example, "Show"
                // finds Show.mp3 or show.mp3.
                if ((rFile.getName().replace(".mp3", "").equals(recorded) || rFile.getName().replace(".mp3", "").equals(recorded.toLowerCase())) && rFile.getName().endsWith(".mp3")) {
                    return rFile;
                }
            }
        }
        return null;
    }

    /**
     * Moves the recording's progress bar to the player position every 10 ms while it plays; the
     * loop ends when playback stops.
     */
    private void timeOfRec(int after, final ProgressBar p) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mediaPlayerRecordings.isPlaying()) {
                    p.setProgress(mediaPlayerRecordings.getCurrentPosition());
                    timeOfRec(10, p);
                }
            }
        }, after);
    }

    /**
     * Sends a command to ServiceNotification by setting the shared intent's action. From Android
     * 8.0 startForegroundService is used, and a service started that way has to call
     * startForeground within a few seconds.
     */
    private void serviceDoThis(String doThis) {

        while (serviceIntent == null) {
            serviceIntent = new Intent(this, ServiceNotification.class);
        }
        serviceIntent.setAction(doThis);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ActivityMain.this.startForegroundService(serviceIntent);
        } else {
            ActivityMain.this.startService(serviceIntent);
        }
    }

    /**
     * Shows a custom snackbar. The default text is hidden and the note layout is inserted first,
     * with the given icon (0 keeps the layout's own), text and a duration in milliseconds; tapping
     * it dismisses it. It is kept in the snackbar field so the Playing state and the sync menu can
     * dismiss it.
     */
    private void note(@DrawableRes int icon, String text, int duration) {
        snackbar = Snackbar.make(linearLayout, "", Snackbar.LENGTH_LONG);
        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
        TextView textView = layout.findViewById(R.id.snackbar_text);
        textView.setVisibility(View.INVISIBLE);
        final View snackView = getLayoutInflater().inflate(R.layout.note, null);
        TextView textViewTop = snackView.findViewById(R.id.noteText);
        if (icon != 0) {
            ImageView imageView = snackView.findViewById(R.id.noteIcon);
            imageView.setImageResource(icon);
        }
        snackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
            }
        });
        textViewTop.setText(text);
        layout.setPadding(0, 0, 0, 0);
        layout.setBackgroundResource(R.color.colorPrimary);
        layout.addView(snackView, 0);
        snackbar.setDuration(duration);
        snackbar.show();
    }

    /**
     * Returns the sync screen to its waiting look: grey labels, spinners visible, check marks
     * removed and the country hint hidden.
     */
    private void resetViews() {

        TextView textViewSyncingData = findViewById(R.id.textViewSyncingData);
        final ProgressBar foreverData = findViewById(R.id.progressBarInfiniteData);
        textViewSyncingData.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorNotActiveText));
        foreverData.setVisibility(View.VISIBLE);
        textViewSyncingData.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        TextView textViewSyncingImage = findViewById(R.id.textViewSyncingImage);
        final ProgressBar foreverImage = findViewById(R.id.progressBarInfiniteImage);
        foreverImage.setVisibility(View.VISIBLE);
        textViewSyncingImage.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorNotActiveText));
        textViewSyncingImage.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        TextView textViewSyncingGenre = findViewById(R.id.textViewSyncingGenre);
        final ProgressBar foreverGenre = findViewById(R.id.progressBarInfiniteGenre);
        foreverGenre.setVisibility(View.VISIBLE);
        textViewSyncingGenre.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorNotActiveText));
        textViewSyncingGenre.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        TextView selectCountryTextView = findViewById(R.id.selectCountryTextView);
        selectCountryTextView.setText(R.string.selected_country);
        selectCountryTextView.setVisibility(View.INVISIBLE);
    }

    public SharedPreferences shPreferences() {
        return this.getSharedPreferences("Settings", MODE_PRIVATE);
    }

    /**
     * Station names in list order.
     */
    private List<String> names(List<_Station> list) {
        List<String> strings = new ArrayList<>();
        for (_Station c : list) {
            strings.add(c.getName());
        }
        return strings;
    }

    /**
     * Sync step one reads Links, where each child is a station keyed by name that holds either
     * several link children or a single link. New names are added to the database; stations
     * already there are left unchanged. Any exception ends the loop early, but the step is still
     * marked done.
     */
    private void getNamesAndLinks(final Firebase base, final DialogInterface.OnClickListener onClickListener, final TextView textViewSyncingData, final ProgressBar foreverData) {
        base.child("Links").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                ProgressBar p = findViewById(R.id.progressBarSyncingData);

                p.setProgress(0);
                relativeLayoutSplash.setVisibility(View.VISIBLE);
                p.setVisibility(View.VISIBLE);
                try {
                    if (dataSnapshot.exists() && dataSnapshot.hasChildren()) {

                        p.setMax(Math.round(dataSnapshot.getChildrenCount()) - 1);
                        for (DataSnapshot stationData : dataSnapshot.getChildren()) {

                            // Each station puts the sync screen back if the lists were showing.
                            if (splashInclude.getVisibility() != View.VISIBLE) {
                                goFrom(stationsInclude, splashInclude, false);
                            }
                            // A station with children takes all of them as URLs, in node order; a
                            // leaf value becomes URL 0. For example, {A: {0: u1, 1: u2}, B: u3}
                            // gives A with [u1, u2] and B with [u3].
                            if (stationData.getChildrenCount() > 0) {
                                List<String> links = new ArrayList<>();
                                for (DataSnapshot linkData : stationData.getChildren()) {
                                    links.add(linkData.getValue().toString());
                                }
                                _Station ch = new _Station(stationData.getKey());
                                ch.setUrls(links);
                                if (!databaseHandler.containsName(stationData.getKey())) {
                                    databaseHandler.addStation(ch);
                                }

                            } else {
                                _Station ch = new _Station(stationData.getKey());

                                ch.setUrl(0, stationData.getValue().toString());
                                if (!databaseHandler.containsName(stationData.getKey())) {
                                    databaseHandler.addStation(ch);
                                }
                            }
                            p.setProgress(p.getProgress() + 1);
                        }
                    }
                } catch (Exception ignored) {
                } finally {
                    p.setProgress(0);
                    p.setVisibility(View.GONE);
                }
                textViewSyncingData.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
                foreverData.setVisibility(View.GONE);
                textViewSyncingData.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.check);
                doneData = true;
                done();
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                ActivityMain.this.exception(null, getString(R.string.problem_connecting), getString(R.string.retry), onClickListener);
            }
        });
    }

    /**
     * Sync step two. After doneData it reads Genre, which maps station names to genres stored
     * untranslated, and updates only stations already in the database. Until the links are done it
     * retries every second.
     */
    private void getGenres(final Firebase base, final DialogInterface.OnClickListener onClickListener, final TextView textViewSyncingGenre, final ProgressBar foreverGenre


    ) {
        if (doneData)
            base.child("Genre").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    //Genre
                    ProgressBar p = findViewById(R.id.progressBarSyncingGenre);
                    if (dataSnapshot.exists() && dataSnapshot.hasChildren()) {

                        p.setVisibility(View.VISIBLE);
                        p.setMax(Math.round(dataSnapshot.getChildrenCount()) - 1);

                        for (DataSnapshot data : dataSnapshot.getChildren()) {
                            if (splashInclude.getVisibility() != View.VISIBLE) {
                                goFrom(stationsInclude, splashInclude, false);
                            }
                            if (databaseHandler.containsName(data.getKey())) {
                                _Station ch = databaseHandler.getStationByName(data.getKey(), null);
                                ch.setGenre(data.getValue().toString());
                                databaseHandler.updateStation(ch);
                            }
                            p.setProgress(p.getProgress() + 1);
                        }
                    }
                    p.setProgress(0);
                    p.setVisibility(View.GONE);
                    relativeLayoutSplash.setVisibility(View.VISIBLE);
                    textViewSyncingGenre.setTextColor(ContextCompat.getColor(getApplicationContext(),
                            R.color.colorAccent));
                    foreverGenre.setVisibility(View.GONE);
                    textViewSyncingGenre.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.check);
                    doneGenres = true;
                    done();
                }

                @Override
                public void onCancelled(FirebaseError firebaseError) {
                    ActivityMain.this.exception(null, getString(R.string.problem_connecting), getString(R.string.retry), onClickListener);

                }
            });
        else
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getGenres(base, onClickListener, textViewSyncingGenre,
                            foreverGenre
                    );
                }
            }, 1000);
    }

    /**
     * Sync step three. After links and genres, it stores each station's image URL from IMG and
     * hands the snapshot to downloadImages, which sets doneImages when the files are saved. It
     * retries every second until both earlier steps are done.
     */
    private void getImages(final Firebase base, final DialogInterface.OnClickListener onClickListener, final TextView textViewSyncingImage, final ProgressBar foreverImage
    ) {
        if (doneData && doneGenres)
            base.child("IMG").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    for (DataSnapshot data : dataSnapshot.getChildren()) {

                        if (splashInclude.getVisibility() != View.VISIBLE) {
                            goFrom(stationsInclude, splashInclude, false);
                        }
                        if (databaseHandler.containsName(data.getKey())) {
                            _Station ch = databaseHandler.getStationByName(data.getKey(), null);
                            ch.setImageUrl(data.getValue().toString());
                            databaseHandler.updateStation(ch);
                        }
                    }
                    downloadImages(dataSnapshot, textViewSyncingImage, relativeLayoutSplash,

                            foreverImage);
                }


                @Override
                public void onCancelled(FirebaseError firebaseError) {
                    ActivityMain.this.exception(null, getString(R.string.problem_connecting), getString(R.string.retry), onClickListener);

                }
            });
        else
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getImages(base, onClickListener, textViewSyncingImage, foreverImage
                    );
                }
            }, 1000);
    }

    /**
     * Shows all stations of the country. Genre tabs are built again from the current country's
     * genres, with "All" first, and the currently selected station is highlighted and scrolled
     * into view.
     */
    private void allStations(boolean animate) {

        // The open list's header gets a 2 px bottom padding and the others none, marking which
        // list is open.
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setTitle(R.string.all_stations);
        }

        relativeLayoutAllStations.setPadding(0, 0, 0, 2);
        relativeLayoutRecent.setPadding(0, 0, 0, 0);
        relativeLayoutFavourites.setPadding(0, 0, 0, 0);
        relativeLayoutRecordings.setPadding(0, 0, 0, 0);

        RecyclerView recyclerViewAllStations = findViewById(R.id.recyclerViewAllStations);
        recyclerViewAllStations.setLayoutManager(new LinearLayoutManager(this));
        // The adapter lists arrayStations and marks the current station as selected.
        myAdapter = new _MyAdapter(this, arrayStations, arrayStations.get(currentSelected), 1);
        myAdapter.setDrawable(R.drawable.play);
        myAdapter.setBackground(0);
        // Tabs and their listeners are removed before rebuilding, so a rebuild does not stack
        // listeners from earlier calls.
        toolBarGenresAllStations.removeAllTabs();
        toolBarGenresAllStations.clearOnTabSelectedListeners();
        if (databaseHandler.hasGenres()) {
            toolBarGenresAllStations.setVisibility(View.VISIBLE);
            toolBarGenresAllStations.setTabMode(TabLayout.MODE_SCROLLABLE);
            List<String> list = new ArrayList<>();
            // Genres come untranslated from the database and are shown in the current language.
            // "All" goes first, and empty or missing translations get no tab.
            for (String genreUntranslated : databaseHandler.getAllStationsGenres(false)) {
                list.add(databaseHandler.getTranslationOf(genreUntranslated, language));
            }
            list.add(0, databaseHandler.getTranslationOf("All", language));
            for (String genre : list) {
                if (genre != null && genre.length() > 0) {
                    final TabLayout.Tab btn = toolBarGenresAllStations.newTab();
                    btn.setText(genre);
                    // One listener is added per tab, and each filters by the selected tab's text;
                    // "All" clears the filter with an empty query.
                    toolBarGenresAllStations.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                        @Override
                        public void onTabSelected(TabLayout.Tab tab) {

                            if (!tab.getText().toString().equals(databaseHandler.getTranslationOf("All", language))) {
                                filter(tab.getText().toString());
                            } else {
                                filter("");
                            }

                        }

                        @Override
                        public void onTabUnselected(TabLayout.Tab tab) {

                        }

                        @Override
                        public void onTabReselected(TabLayout.Tab tab) {

                        }
                    });
                    toolBarGenresAllStations.addTab(btn);

                    // Selecting the All tab runs the listeners and shows every station.
                    if (btn.getText().toString().equals(databaseHandler.getTranslationOf("All", language))) {
                        btn.select();
                    }
                }
            }
        }

        myAdapter.setOnItemClickListener(new _MyAdapter.ClickListener() {
            @Override
            public void onItemClick(int position, View v, TextView textView, List<TextView> otherTextViews, RelativeLayout relativeLayoutOfBackground, List<RelativeLayout> otherRelativeLayoutOfBackgrounds) {

                // Tapping the selected station opens the player, and loads it only if nothing is
                // playing or starting, so a playing stream continues. Tapping another station
                // stops playback, selects it and loads it into the player.
                if (textView.getText().toString().equals(myAdapter.getSelected())) {
                    if (!_Constants.getPlayerState().equals("Playing") && !_Constants.getPlayerState().equals("Preparing") && !_Constants.getPlayerState().equals("Prepared")) {
                        setToPlay(textView.getText().toString());
                        currentSelected = arrayStations.indexOf(textView.getText().toString());
                    }
                    goFrom(stationsInclude, playerInclude, true);
                    myAdapter.notifyDataSetChanged();
                } else {

                    if (_Constants.getPlayerState().equals("Playing")) {
                        fabStop.performClick();
                    }
                    if (shPreferences().getBoolean("AutoPlay", true)) {
                        if (!(_Constants.getPlayerState().equals("Stopped")) || !(_Constants.getPlayerState().equals("Reset")) || !(_Constants.getPlayerState().equals("Error"))) {
                            fabStop.performClick();
                        }
                    }
                    myAdapter.setSelected(textView.getText().toString());
                    currentSelected = arrayStations.indexOf(textView.getText().toString());

                    goFrom(stationsInclude, playerInclude, true);
                    setToPlay(textView.getText().toString());
                    myAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onItemLongClick(int position, View v, TextView textView) {

            }
        });

        recyclerViewAllStations.setAdapter(myAdapter);
        // Scrolls so the current station is in view.
        recyclerViewAllStations.scrollToPosition(myAdapter.getSelectedIndex());
        // The open list's header is not clickable; the other three are.
        relativeLayoutAllStations.setClickable(false);
        relativeLayoutRecordings.setClickable(true);
        relativeLayoutRecent.setClickable(true);
        relativeLayoutFavourites.setClickable(true);
        showAndHide(2, animate);

    }

    /**
     * Shows the recent list, or a message when none of this country's stations has been played.
     * The adapter is rebuilt only when the list is not empty.
     */
    private void allRecent(boolean animate) {
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setTitle(R.string.recent);
        }

        relativeLayoutRecent.setPadding(0, 0, 0, 2);
        relativeLayoutAllStations.setPadding(0, 0, 0, 0);
        relativeLayoutFavourites.setPadding(0, 0, 0, 0);
        relativeLayoutRecordings.setPadding(0, 0, 0, 0);

        final RelativeLayout relativeLayoutOfClearButtons = findViewById(R.id.relativeLayoutRecentStationsListOfClearButtons);


        RecyclerView recyclerViewRecent = findViewById(R.id.recyclerViewRecent);

        LinearLayoutManager manager = new LinearLayoutManager(this);
        recyclerViewRecent.setLayoutManager(manager);
        // Recent stations of this country, in reverse table order.
        final List<String> recentList = this.recent_or_favourite_OfCurrentCountry("recent", true);
        final _TextViewWithImages textViewNoRecent = findViewById(R.id.textViewNoRecent);
        textViewNoRecent.setText(R.string.no_recent);
        if (recentList.isEmpty()) {
            textViewNoRecent.setVisibility(View.VISIBLE);
        } else {
            textViewNoRecent.setVisibility(View.GONE);

            allRecentMyAdapter = new _MyAdapter(ActivityMain.this, recentList, arrayStations.get(currentSelected), 1);
            allRecentMyAdapter.setDrawable(R.drawable.play);
            allRecentMyAdapter.setBackground(0);
            // Each row is flagged by whether the station is also a favourite.
            if (!recentList.isEmpty()) {
                for (String s : recentList) {
                    if (this.databaseHandler.containsName(s, "favourites")) {
                        allRecentMyAdapter.setMap(s, true);
                    } else {
                        allRecentMyAdapter.setMap(s, false);
                    }
                }
            }

            allRecentMyAdapter.setOnItemClickListener(new _MyAdapter.ClickListener() {
                @Override
                public void onItemClick(int position, View v, TextView textView, List<TextView> otherTextViews, RelativeLayout relativeLayoutOfBackground, List<RelativeLayout> otherRelativeLayoutOfBackgrounds) {

                    // In selection mode a tap toggles the row's highlight instead of playing.
                    if (!allRecentMyAdapter.isInHighlightingMode()) {
                        if (textView.getText().toString().equals(allRecentMyAdapter.getSelected())) {
                            if (!_Constants.getPlayerState().equals("Playing") && !_Constants.getPlayerState().equals("Preparing") && !_Constants.getPlayerState().equals("Prepared")) {
                                setToPlay(textView.getText().toString());
                                currentSelected = arrayStations.indexOf(textView.getText().toString());
                            }
                            goFrom(stationsInclude, playerInclude, true);
                            allRecentMyAdapter.notifyDataSetChanged();
                        } else {
                            if (_Constants.getPlayerState().equals("Playing")) {
                                fabStop.performClick();
                            }
                            if (shPreferences().getBoolean("AutoPlay", true)) {
                                if (!(_Constants.getPlayerState().equals("Stopped")) || !(_Constants.getPlayerState().equals("Reset")) || !(_Constants.getPlayerState().equals("Error"))) {
                                    fabStop.performClick();
                                }
                            }

                            currentSelected = arrayStations.indexOf(textView.getText().toString());

                            goFrom(stationsInclude, playerInclude, true);
                            setToPlay(arrayStations.get(currentSelected));
                            allRecentMyAdapter.notifyDataSetChanged();
                        }
                    } else {
                        if (!allRecentMyAdapter.isHighlighted(textView.getText().toString())) {
                            allRecentMyAdapter.addToHighlighted(textView.getText().toString());
                        } else {
                            allRecentMyAdapter.deleteFromHighlighted(textView.getText().toString());
                        }
                    }
                }

                @Override
                public void onItemLongClick(int position, View v, TextView textView) {
                    // A long press enters selection mode, shows the clear buttons and highlights
                    // the pressed row.
                    ActivityMain.this.allRecentMyAdapter.setHighlightingMode(true);
                    relativeLayoutOfClearButtons.setVisibility(View.VISIBLE);
                    if (!allRecentMyAdapter.isHighlighted(textView.getText().toString())) {
                        allRecentMyAdapter.addToHighlighted(textView.getText().toString());
                    }
                }
            });

            recyclerViewRecent.setAdapter(allRecentMyAdapter);
            recyclerViewRecent.scrollToPosition(allRecentMyAdapter.getSelectedIndex());
            if (allRecentMyAdapter.isInHighlightingMode()) {
                relativeLayoutOfClearButtons.setVisibility(View.VISIBLE);
            } else {
                relativeLayoutOfClearButtons.setVisibility(View.GONE);
            }
        }
        relativeLayoutAllStations.setClickable(true);
        relativeLayoutRecordings.setClickable(true);
        relativeLayoutRecent.setClickable(false);
        relativeLayoutFavourites.setClickable(true);
        showAndHide(0, animate);
    }

    /**
     * Builds the recordings list from the .mp3 files, each with its length read from the file's
     * metadata, or shows a message when there are none or storage is not mounted. Tapping a row
     * plays it in mediaPlayerRecordings and stops the radio; the progress bar follows playback.
     */
    private void allRecs(boolean animate) {
        final _TextViewWithImages textViewProblemRecordings = findViewById(R.id.textViewProblemRecordings);
        final ProgressBar p = findViewById(R.id.progressBarRecordings);

        relativeLayoutRecordings.setPadding(0, 0, 0, 2);
        relativeLayoutRecent.setPadding(0, 0, 0, 0);
        relativeLayoutFavourites.setPadding(0, 0, 0, 0);
        relativeLayoutAllStations.setPadding(0, 0, 0, 0);

        final RelativeLayout relativeLayoutOfClearButtons = findViewById(R.id.relativeLayoutRecordingsListOfClearButtons);

        RecyclerView RecordingsRecyclerView = findViewById(R.id.recyclerViewRecordings);
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setTitle(R.string.recordings);
        }

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            textViewProblemRecordings.setText(R.string.no_recordings);
            if (listRecordings(0).isEmpty()) {
                textViewProblemRecordings.setVisibility(View.VISIBLE);
                if (allRecordsMyAdapter != null) {
                    allRecordsMyAdapter.notifyDataSetChanged();
                }
                relativeLayoutOfClearButtons.setVisibility(View.GONE);
                RecordingsRecyclerView.setVisibility(View.GONE);
            } else {

                textViewProblemRecordings.setVisibility(View.GONE);
                relativeLayoutOfClearButtons.setVisibility(View.VISIBLE);
                RecordingsRecyclerView.setVisibility(View.VISIBLE);
                RecordingsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
                allRecordsMyAdapter = new _MyAdapter(this, listRecordings(0), "", 2);


                for (String s : listRecordings(0)) {
                    // Each file's duration metadata is in milliseconds and is shown through
                    // getTimeString. A file whose metadata cannot be read is reported and gets no
                    // length string.
                    if (recordedFile(s).exists()) {
                        MediaMetadataRetriever metaRet = new MediaMetadataRetriever();
                        try (FileInputStream inputStream = new FileInputStream(recordedFile(s).getAbsolutePath())) {
                            metaRet.setDataSource(inputStream.getFD());
                            String out = metaRet.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            allRecordsMyAdapter.addAdditionalString(s, getTimeString(Long.parseLong(out)));
                        } catch (Exception e) {
                            _Reporter.exception("ActivityMain.allRecs().MediaMetadataRetriever", e);
                        } finally {
                            // release() declares IOException from API 29 on.
                            try {metaRet.release();} catch (IOException ignored) {}
                        }

                    }
                }
                allRecordsMyAdapter.setBackground(R.color.colorPrimaryShady2);
                allRecordsMyAdapter.setOnItemClickListener(new _MyAdapter.ClickListener() {

                    @Override
                    public void onItemClick(final int position, final View v, final TextView textView, final List<TextView> otherTextViews, final RelativeLayout relativeLayoutOfBackground, final List<RelativeLayout> otherRelativeLayoutOfBackgrounds) {

                        if (!allRecordsMyAdapter.isInHighlightingMode()) {
                            // The tapped row's own name, as a search may have filtered the list.
                            Uri rUri = Uri.fromFile(recordedFile(textView.getText().toString()));
                            try {
                                if (mediaPlayerRecordings.isPlaying()) {
                                    mediaPlayerRecordings.stop();
                                }
                                // reset() returns the player to idle, which setDataSource
                                // requires, also after an earlier playback finished or failed.
                                mediaPlayerRecordings.reset();
                                mediaPlayerRecordings.setDataSource(getApplicationContext(), rUri);

                                mediaPlayerRecordings.prepareAsync();
                                mediaPlayerRecordings.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                                    @Override
                                    public boolean onError(MediaPlayer mp, int what, int extra) {
                                        RecordingsRecyclerView.setAdapter(allRecordsMyAdapter);
                                        allRecordsMyAdapter.notifyDataSetChanged();
                                        p.setProgress(0);
                                        p.setVisibility(View.GONE);
                                        return true;
                                    }
                                });
                                mediaPlayerRecordings.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                                    @Override
                                    public void onPrepared(MediaPlayer mp) {
                                        // The radio stream is stopped once the recording is ready,
                                        // so the two do not play together.
                                        fabStop.performClick();

                                        p.setVisibility(View.VISIBLE);
                                        p.setProgress(0);
                                        p.setMax(mediaPlayerRecordings.getDuration());

                                        timeOfRec(0, p);
                                        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                        mediaPlayerRecordings.start();

                                    }
                                });
                                // On completion the player is reset for the next tap and the bar
                                // is hidden.
                                mediaPlayerRecordings.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                                    @Override
                                    public void onCompletion(MediaPlayer mp) {
                                        mp.reset();
                                        p.setProgress(0);
                                        p.setVisibility(View.GONE);
                                        RecordingsRecyclerView.setAdapter(allRecordsMyAdapter);
                                        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                    }
                                });
                            } catch (Exception e) {

                                RecordingsRecyclerView.setAdapter(allRecordsMyAdapter);
                                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                p.setProgress(0);
                                p.setVisibility(View.GONE);
                                // Retry stops the radio and repeats this tap.
                                exception(null, getString(R.string.problem_playing_rec), getString(R.string.retry), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        p.setProgress(0);
                                        p.setVisibility(View.GONE);
                                        fabStop.performClick();
                                        onItemClick(position, v, textView, otherTextViews, relativeLayoutOfBackground, otherRelativeLayoutOfBackgrounds);
                                    }
                                });
                            }
                        } else {
                            if (!allRecordsMyAdapter.isHighlighted(textView.getText().toString())) {
                                allRecordsMyAdapter.addToHighlighted(textView.getText().toString());
                            } else {
                                allRecordsMyAdapter.deleteFromHighlighted(textView.getText().toString());
                            }
                            p.setProgress(0);
                            p.setVisibility(View.GONE);
                        }
                    }

                    @Override

                    public void onItemLongClick(int position, View v, TextView textView) {
                        ActivityMain.this.allRecordsMyAdapter.setHighlightingMode(true);

                        relativeLayoutOfClearButtons.setVisibility(View.VISIBLE);
                        p.setProgress(0);
                        p.setVisibility(View.GONE);
                        if (!allRecordsMyAdapter.isHighlighted(textView.getText().toString())) {
                            allRecordsMyAdapter.addToHighlighted(textView.getText().toString());
                        }
                    }
                });

                RecordingsRecyclerView.setAdapter(allRecordsMyAdapter);
                if (allRecordsMyAdapter.isInHighlightingMode()) {
                    relativeLayoutOfClearButtons.setVisibility(View.VISIBLE);
                } else {
                    relativeLayoutOfClearButtons.setVisibility(View.GONE);
                }

            }
        } else {
            textViewProblemRecordings.setText(R.string.problem_sd_two);
            textViewProblemRecordings.setVisibility(View.VISIBLE);
            relativeLayoutOfClearButtons.setVisibility(View.GONE);
            RecordingsRecyclerView.setVisibility(View.GONE);
            p.setProgress(0);
            p.setVisibility(View.GONE);
        }
        relativeLayoutAllStations.setClickable(true);
        relativeLayoutRecordings.setClickable(false);

        relativeLayoutRecent.setClickable(true);
        relativeLayoutFavourites.setClickable(true);
        showAndHide(3, animate);
    }

    /**
     * Builds the favourites list from the favourites table, limited to this country's stations and
     * in reverse table order like recent, with the same tap, selection and long-press handling.
     */
    private void allFavourites(boolean animate) {

        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setTitle(R.string.favourites);
        }

        relativeLayoutRecent.setPadding(0, 0, 0, 0);
        relativeLayoutAllStations.setPadding(0, 0, 0, 0);
        relativeLayoutFavourites.setPadding(0, 0, 0, 2);
        relativeLayoutRecordings.setPadding(0, 0, 0, 0);

        final RelativeLayout relativeLayoutOfClearButtons = findViewById(R.id.relativeLayoutFavouritesStationsListOfClearButtons);

        RecyclerView recyclerViewFavourites = findViewById(R.id.recyclerViewFavourites);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        recyclerViewFavourites.setLayoutManager(manager);
        final List<String> favourites = this.recent_or_favourite_OfCurrentCountry("favourites", true);
        allFavouritesMyAdapter = new _MyAdapter(ActivityMain.this, favourites, arrayStations.get(currentSelected), 1);
        allFavouritesMyAdapter.setDrawable(R.drawable.play);
        allFavouritesMyAdapter.setBackground(0);
        final _TextViewWithImages textViewNoFavourites = findViewById(R.id.textViewNoFavourites);
        textViewNoFavourites.setText(R.string.no_favourites);
        if (favourites.isEmpty()) {
            textViewNoFavourites.setVisibility(View.VISIBLE);
        } else {
            textViewNoFavourites.setVisibility(View.GONE);
        }

        allFavouritesMyAdapter.setOnItemClickListener(new _MyAdapter.ClickListener() {
            @Override
            public void onItemClick(int position, View v, TextView textView, List<TextView> otherTextViews, RelativeLayout relativeLayoutOfBackground, List<RelativeLayout> otherRelativeLayoutOfBackgrounds) {

                if (!allFavouritesMyAdapter.isInHighlightingMode()) {
                    if (textView.getText().toString().equals(allFavouritesMyAdapter.getSelected())) {
                        if (!_Constants.getPlayerState().equals("Playing") && !_Constants.getPlayerState().equals("Preparing") && !_Constants.getPlayerState().equals("Prepared")) {
                            setToPlay(textView.getText().toString());
                            currentSelected = arrayStations.indexOf(textView.getText().toString());
                        }
                        goFrom(stationsInclude, playerInclude, true);
                        allFavouritesMyAdapter.notifyDataSetChanged();
                    } else {
                        // Unlike the other lists, a tap on another favourite stops only a Playing
                        // stream and does not check AutoPlay first.
                        if (_Constants.getPlayerState().equals("Playing")) {
                            fabStop.performClick();
                        }
                        currentSelected = arrayStations.indexOf(textView.getText().toString());
                        goFrom(stationsInclude, playerInclude, true);
                        setToPlay(arrayStations.get(currentSelected));
                        allFavouritesMyAdapter.notifyDataSetChanged();
                    }
                } else {
                    if (!allFavouritesMyAdapter.isHighlighted(textView.getText().toString())) {
                        allFavouritesMyAdapter.addToHighlighted(textView.getText().toString());
                    } else {
                        allFavouritesMyAdapter.deleteFromHighlighted(textView.getText().toString());
                    }


                }
            }

            @Override
            public void onItemLongClick(int position, View v, TextView textView) {
                ActivityMain.this.allFavouritesMyAdapter.setHighlightingMode(true);
                relativeLayoutOfClearButtons.setVisibility(View.VISIBLE);
                if (!allFavouritesMyAdapter.isHighlighted(textView.getText().toString())) {
                    allFavouritesMyAdapter.addToHighlighted(textView.getText().toString());
                }
            }
        });

        recyclerViewFavourites.setAdapter(allFavouritesMyAdapter);
        recyclerViewFavourites.scrollToPosition(allFavouritesMyAdapter.getSelectedIndex());
        relativeLayoutAllStations.setClickable(true);
        relativeLayoutRecordings.setClickable(true);
        relativeLayoutRecent.setClickable(true);
        relativeLayoutFavourites.setClickable(false);

        if (allFavouritesMyAdapter.isInHighlightingMode()) {
            relativeLayoutOfClearButtons.setVisibility(View.VISIBLE);
        } else {
            relativeLayoutOfClearButtons.setVisibility(View.GONE);

        }
        showAndHide(1, animate);

    }

    /**
     * Shows list `to` and hides the open one. With animation, a higher index slides in from the
     * right and a lower one from the left; equal indices, or no animation, swap without sliding.
     * For example, going from recent (0) to all stations (2) slides forward. On the first call
     * visible becomes `to`, so the list is simply shown.
     */
    private void showAndHide(int to, boolean animate) {
        if (visible == -1) {
            visible = to;
        }
        if (animate) {
            if (visible > to) {

                goFrom(relativeLayouts.get(visible), relativeLayouts.get(to), false);
            } else if (visible < to) {
                goFrom(relativeLayouts.get(visible), relativeLayouts.get(to), true);
            } else {
                goFromWithoutAnimation(relativeLayouts.get(visible), relativeLayouts.get(to));

            }
        } else {
            goFromWithoutAnimation(relativeLayouts.get(visible), relativeLayouts.get(to));
        }
        if (visible != to) {
            // Changing lists clears the search box, which needs the search view from
            // onCreateOptionsMenu. This runs before visible is updated, so any filter it triggers
            // still sees the old index.
            searchViewAndroidActionBar.setQuery("", true);
        }
        visible = to;

        if (to != 3) {
            findViewById(R.id.textViewProblemRecordings).setVisibility(View.GONE);
        }else if (to != 1) {
            findViewById(R.id.textViewNoFavourites).setVisibility(View.GONE);
        }
    }

    /**
     * Steps to the previous station, wrapping from the first to the last; with five stations,
     * index 0 becomes 4. The name changes when its slide-out ends. With AutoPlay the stream is
     * stopped, so setToPlay's delayed play starts the new station.
     */
    public void previous(View e) {

        if (currentSelected > 0) {
            currentSelected--;
        } else {
            currentSelected = arrayStations.size() - 1;
        }
        setToPlay(arrayStations.get(currentSelected));
        textViewStationName.startAnimation(outToRightAnimation(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                textViewStationName.setText(arrayStations.get(currentSelected));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        }));
        if (shPreferences().getBoolean("AutoPlay", true)) {
            if (!(_Constants.getPlayerState().equals("Stopped")) || !(_Constants.getPlayerState().equals("Reset")) || !(_Constants.getPlayerState().equals("Error"))) {
                fabStop.performClick();
            }
        } else if (_Constants.getPlayerState().equals("Playing") && (shPreferences().getInt("LastPlayedStationIndex", 0) != currentSelected)) {
            fabBackToPlaying.setVisibility(View.VISIBLE);
            textViewStationName.setTypeface(Typeface.DEFAULT);

        } else if (_Constants.getPlayerState().equals("Playing") && shPreferences().getInt("LastPlayedStationIndex", 0) == currentSelected) {
            fabBackToPlaying.setVisibility(View.INVISIBLE);
            textViewStationName.setTypeface(Typeface.DEFAULT_BOLD);
        }


    }

    /**
     * Steps to the next station, wrapping from the last back to index 0; otherwise the same as
     * previous().
     */
    public void next(View e) {
        if (currentSelected < arrayStations.size() - 1) {
            currentSelected++;
        } else {
            currentSelected = 0;
        }
        setToPlay(arrayStations.get(currentSelected));
        textViewStationName.startAnimation(outToLeftAnimation(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                textViewStationName.setText(arrayStations.get(currentSelected));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        }));
        if (shPreferences().getBoolean("AutoPlay", true)) {
            if (!(_Constants.getPlayerState().equals("Stopped")) || !(_Constants.getPlayerState().equals("Reset")) || !(_Constants.getPlayerState().equals("Error"))) {
                fabStop.performClick();
            }
        } else if (_Constants.getPlayerState().equals("Playing") && (shPreferences().getInt("LastPlayedStationIndex", 0) != currentSelected)) {
            fabBackToPlaying.setVisibility(View.VISIBLE);
            textViewStationName.setTypeface(Typeface.DEFAULT);
        } else if (_Constants.getPlayerState().equals("Playing") && shPreferences().getInt("LastPlayedStationIndex", 0) == currentSelected) {
            fabBackToPlaying.setVisibility(View.INVISIBLE);
            textViewStationName.setTypeface(Typeface.DEFAULT_BOLD);
        }

    }

    /**
     * Leaves the player for the lists and rebuilds the last open list, or recent when none has
     * been opened yet.
     */
    public void menu(View e) {
        goFrom(playerInclude, stationsInclude, false);
        if (visible <= 0) {
            allRecent(false);
        } else if (visible == 1) {
            allFavourites(false);
        } else if (visible == 2) {
            allStations(false);
        } else if (visible == 3) {
            allRecs(false);
        }
    }

    /**
     * Shows the station's name, genre, country and shared rating. The dialog opens when the rating
     * read returns an existing value or is cancelled. Report asks for a note and writes it under
     * Reports, together with the device's ANDROID_ID, the stream index, the Android SDK level, the
     * language with the use count, and both _Reporter logs.
     */
    public void about(View e) {

        View view = View.inflate(this, R.layout.about_dialog, null);


        final TextView textViewLikes = view.findViewById(R.id.textViewLikes);

        final Firebase base = new Firebase("https://" + shPreferences().getString("Country", "") + "1server.firebaseio.com/");

        String genre = (" "+ getString(R.string.station_genre, databaseHandler.getTranslationOf(databaseHandler.getStationByName(arrayStations.get(currentSelected), null).getGenre(), language)));

        ((TextView) view.findViewById(R.id.textViewName_about)).setText(getString(R.string.station_name, arrayStations.get(currentSelected) + genre));
        ((TextView) view.findViewById(R.id.textViewCountry_about)).setText(getString(R.string.station_country, databaseHandler.getTranslationOf(shPreferences().getString("Country", ""), language)));
        final AlertDialog d = new AlertDialog.Builder(ActivityMain.this)
                .setView(view)
                .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })

                .setPositiveButton(R.string.report, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final StringBuilder additional = new StringBuilder();
                        final EditText editText = new EditText(ActivityMain.this);
                        new AlertDialog.Builder(ActivityMain.this)
                                .setView(editText)
                                .setMessage(R.string.term)
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).setPositiveButton(R.string.report_add, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        additional.append(editText.getEditableText().toString());
                                        // The report key is the station name plus the current date
                                        // and time, so reports sent at different times get
                                        // different nodes.
                                        Firebase specialBase = base.child("Reports").child(arrayStations.get(currentSelected) + " Time: " + new Date(System.currentTimeMillis()).toString());


                                        specialBase.child("ID").setValue(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                                        specialBase.child("indexLink").setValue(_Constants.selectedIndex);
                                        specialBase.child("versionAndroid").setValue(Build.VERSION.SDK_INT);
                                        specialBase.child("versionApp").setValue("8.0");
                                        specialBase.child("u").setValue(language + shPreferences().getInt("Uses", 0));
                                        specialBase.child("info").setValue(additional.toString());
                                        specialBase.child("Reporter issue log").setValue(_Reporter.readThis(0));
                                        specialBase.child("Reporter exception log").setValue(_Reporter.readThis(1));
                                        dialog.dismiss();
                                    }
                                }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    // The thanks toast appears on any dismissal, including after
                                    // Cancel.
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        Toast.makeText(ActivityMain.this, R.string.thanks, Toast.LENGTH_SHORT).show();
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        Toast.makeText(ActivityMain.this, R.string.thanks, Toast.LENGTH_SHORT).show();
                                    }
                                }).create().show();
                    }
                }).create();
        base.child("Ratings").child(arrayStations.get(currentSelected)).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot.exists()) {
                    textViewLikes.setText(getString(R.string.station_rating, dataSnapshot.getValue().toString()));
                    d.show();
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {

                d.show();
            }
        });

    }

    /**
     * Reads the recent or favourites table and keeps only stations of the current country, that
     * is, those in arrayStations; reverse prepends each name, inverting table order. For example,
     * a table [A, B, C] with A and C in this country gives [C, A] reversed and [A, C] otherwise.
     */
    private List<String> recent_or_favourite_OfCurrentCountry(String r_o_f, boolean reverse) {
        List<String> r_o_f_list = new ArrayList<>();
        if (arrayStations != null && (databaseHandler.getAllStationsNamesOfSpecificTable(r_o_f, true) != null)) {
            for (String one_recent_or_one_favourite : this.databaseHandler.getAllStationsNamesOfSpecificTable(r_o_f, true)) {
                if (arrayStations.contains(one_recent_or_one_favourite)) {
                    if (reverse) {
                        r_o_f_list.add(0, one_recent_or_one_favourite);
                    } else {
                        r_o_f_list.add(one_recent_or_one_favourite);
                    }
                }
            }
        }
        return r_o_f_list;
    }

    /**
     * Adds the language's question mark: Arabic appends the Arabic question mark, Spanish wraps
     * the text in ¿ and ?, and all others append ?. For example, in Spanish "Delete x" becomes
     * "¿Delete x?".
     */
    private String questionMark(String jomla) {
        String e;
        switch (language) {
            case "ar":
                e = jomla + "؟";
                break;
            case "es":
                e = "¿" + jomla + "?";
                break;
            default:
                e = jomla + "?";
                break;
        }
        return e;
    }

    /**
     * Drives the preparing bar. Progress 0 shows the spinner and starts a loop that adds 1 or 2
     * every 100 ms until just under 97, such as 0, 2, 3, 5. Progress 100 fills the bar and hides
     * the spinner, at once or after 500 ms. The loop ends when the bar is hidden, reaches 100, or
     * has moved by 3 or more through other code, as when loading(false) sets it to 0.
     */
    public void setBarProgress(final int progress, final boolean isNow) {
        if (progress == 0) {
            progressBarPreparing.setProgress(progress);
            loading(true);
        }
        if (progress == 100) {
            progressBarPreparing.setProgress(progress);
            if (!isNow) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loading(false);
                    }
                }, 500);
            } else {
                loading(false);
            }
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (progressBarPreparing.getProgress() < 100 && progressBarPreparing.getVisibility() == View.VISIBLE) {

                        if (progress >= 0 && (progress - progressBarPreparing.getProgress()) < 3 && progress < 97 && progressBarPreparing.getVisibility() == View.VISIBLE) {
                            progressBarPreparing.setProgress(progress);
                            int ran = new Random().nextInt(2) + 1;
                            setBarProgress(progress + ran, isNow);
                        } else if ((progress - progressBarPreparing.getProgress()) >= 3) {
                            loading(false);
                        }
                    }
                }
            }, 100);

        }


    }

    /**
     * Builds the search view. Each text change filters the open list; on the all-stations list it
     * first selects tab 0, which runs that tab's listener, then filters by the typed text.
     * Submitting only removes focus.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        MenuItem searchViewItem = menu.findItem(R.id.action_search);
        searchViewAndroidActionBar = (SearchView) MenuItemCompat.getActionView(searchViewItem);
        searchViewAndroidActionBar.setQueryHint(this.getString(R.string.search));
        EditText searchEditText = searchViewAndroidActionBar.findViewById(R.id.search_src_text);
        searchEditText.setTextColor(ContextCompat.getColor(this,R.color.colorPrimaryDark));
        searchEditText.setHintTextColor(ContextCompat.getColor(this,R.color.colorNotActiveText));
        searchViewAndroidActionBar.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchViewAndroidActionBar.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (visible == 2) {
                    toolBarGenresAllStations.getTabAt(0).select();
                }
                filter(newText);
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Menu is shown only while the stations list is visible
        return !(stationsInclude.getVisibility() != View.VISIBLE);
    }

    /**
     * Items are told apart by their order attribute, not their id: 1 does nothing, 2 opens
     * settings and stops the stream, 3 resyncs, 4 opens the station submission page, 5 shows
     * about, and 6 shares a text.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        switch (item.getOrder()) {
            case 1:
                break;
            case 2:
                startActivity(new Intent(this, ActivitySettings.class));
                fabStop.performClick();
                break;
            case 4:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://radroid.example/submit-your-channel/")));
                break;
            case 5:
                new AlertDialog.Builder(ActivityMain.this)
                        .setTitle(R.string.about)
                        .setIcon(R.mipmap.alleza_laucher)
                        .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setMessage(R.string.about_text)
                        .show();
                break;
            case 6:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT,
                        getString(R.string.message_to_share));
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                break;
            case 3:
                note(R.drawable.refresh, getString(R.string.establishing_connection), 5000);
                try {
                    // Resync first deletes the country's cached files. Then, if the server lists
                    // more stations than are loaded, or an IMG count different from the cached
                    // file count, it reruns the three sync steps and reloads. With the cache just
                    // cleared, any non-empty IMG node counts as different.
                    File[] files = new File(countryDataDir).listFiles();

                    for (File file : files) {
                        //noinspection ResultOfMethodCallIgnored
                        file.delete();
                    }
                } catch (Exception e) {
                    _Reporter.exception("ActivityMain.onOptionsItemSelected(item).case 3(sync).File(countryDataDir).listFiles().deleteAllFiles", e);
                }
                if (isNetworkAvailable()) {
                    final Firebase base = new Firebase("https://" + shPreferences().getString("Country", "") + "1server.firebaseio.com/");
                    base.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {

                            if ((dataSnapshot.child("Links").getChildrenCount() > arrayStations.size()) || (dataSnapshot.child("IMG").getChildrenCount() != new File(countryDataDir).listFiles().length)) {
                                final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        sync();
                                    }
                                };
                                // The connection note is closed once the comparison leads to a
                                // reload, and also when the read is cancelled.
                                snackbar.dismiss();

                                final TextView textViewSyncingData = findViewById(R.id.textViewSyncingData);
                                final ProgressBar foreverData = findViewById(R.id.progressBarInfiniteData);
                                final TextView textViewSyncingImage = findViewById(R.id.textViewSyncingImage);
                                final ProgressBar foreverImage = findViewById(R.id.progressBarInfiniteImage);
                                final TextView textViewSyncingGenre = findViewById(R.id.textViewSyncingGenre);
                                final ProgressBar foreverGenre = findViewById(R.id.progressBarInfiniteGenre);
                                getNamesAndLinks(base, onClickListener, textViewSyncingData, foreverData);

                                getGenres(base, onClickListener, textViewSyncingGenre,

                                        foreverGenre);

                                getImages(base, onClickListener, textViewSyncingImage, foreverImage);
                                // Takes two off the use counter before the reload, when it is
                                // above 1.
                                if (shPreferences().getInt("Uses", 0) > 1) {
                                    shPreferences().edit().putInt("Uses", shPreferences().getInt("Uses", 0) - 2).apply();
                                }
                                sync();
                                fabStop.performClick();
                                arrayStations.clear();
                                tasks.clear();
                                imageViewStationLogo.setImageResource(0);
                                getSharedPreferences("Settings", MODE_PRIVATE).edit().putBoolean("SyncWhenBack", false).apply();
                                setPath();
                            }
                        }

                        @Override
                        public void onCancelled(FirebaseError firebaseError) {
                            snackbar.dismiss();
                        }
                    });
                } else {

                    note(R.drawable.alert, getString(R.string.problem_connecting), 2000);
                }

                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void showRateUsDialog() {
        new AlertDialog.Builder(ActivityMain.this)
                .setMessage(R.string.go_rate)
                .setTitle(R.string.do_you)
                .setIcon(R.drawable.like_filled)
                .setNeutralButton(R.string.i_did, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        shPreferences().edit().putBoolean("Rated", true).apply();
                    }
                }).setNegativeButton(R.string.close, null).setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.radroid")));
                shPreferences().edit().putBoolean("Rated", true).apply();
            }
        }).create().show();
    }

    /**
     * Removes the highlighted rows of the list whose delete button was pressed, after a
     * confirmation. Stations leave the favourites or recent table; recordings are deleted as
     * files. Then selection mode ends and the list is rebuilt. Nothing happens unless that list is
     * in selection mode with at least one highlighted row.
     */
    public void deleteSelected(View v) {
        if (v.getId() == R.id.button_delete_selected_favourites) {
            if (allFavouritesMyAdapter != null && !this.databaseHandler.getAllStationsNamesOfSpecificTable("favourites", true).isEmpty() && allFavouritesMyAdapter.isInHighlightingMode() && !allFavouritesMyAdapter.getHighlighted_strings().isEmpty()) {

                final AlertDialog yes_no_dialog = new AlertDialog.Builder(this)
                        .setMessage(R.string.remove_selected)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog_, int which) {

                                dialog_.dismiss();
                            }
                        })
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog_, int which) {

                                for (String fav : allFavouritesMyAdapter.getHighlighted_strings()) {
                                    if (databaseHandler.getStationByName(fav, null) != null) {
                                        databaseHandler.deleteStation(databaseHandler.getStationByName(fav, null), "favourites");
                                    }
                                }
                                allFavouritesMyAdapter.setHighlightingMode(false);
                                allFavourites(false);
                            }
                        }).create();
                ColorDrawable back = new ColorDrawable(ContextCompat.getColor(this, R.color.colorPrimary));
                InsetDrawable inset = new InsetDrawable(back, 0);
                yes_no_dialog.getWindow().setBackgroundDrawable(inset);
                yes_no_dialog.show();
            }
        } else if (v.getId() == R.id.button_delete_selected_recent) {
            if (allRecentMyAdapter != null && !this.databaseHandler.getAllStationsNamesOfSpecificTable("recent", true).isEmpty() && allRecentMyAdapter.isInHighlightingMode() && !allRecentMyAdapter.getHighlighted_strings().isEmpty()) {

                final AlertDialog yes_no_dialog = new AlertDialog.Builder(this)
                        .setMessage(R.string.remove_selected)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog_, int which) {

                                dialog_.dismiss();
                            }
                        })
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog_, int which) {

                                for (String rec : allRecentMyAdapter.getHighlighted_strings()) {
                                    if (databaseHandler.getStationByName(rec, null) != null) {
                                        databaseHandler.deleteStation(databaseHandler.getStationByName(rec, null), "recent");
                                    }
                                }
                                allRecentMyAdapter.setHighlightingMode(false);
                                allRecent(false);
                            }
                        }).create();
                ColorDrawable back = new ColorDrawable(ContextCompat.getColor(this, R.color.colorPrimary));
                InsetDrawable inset = new InsetDrawable(back, 0);
                yes_no_dialog.getWindow().setBackgroundDrawable(inset);
                yes_no_dialog.show();

            }
        } else if (v.getId() == R.id.button_delete_selected_recordings) {
            if (!listRecordings(1).isEmpty() && allRecordsMyAdapter != null && allRecordsMyAdapter.isInHighlightingMode() && !allRecordsMyAdapter.getHighlighted_strings().isEmpty()) {
                final AlertDialog yes_no_dialog = new AlertDialog.Builder(this)
                        .setMessage(R.string.remove_selected)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog_, int which) {

                                dialog_.dismiss();
                            }
                        })
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog_, int which) {

                                for (String rec : allRecordsMyAdapter.getHighlighted_strings()) {
                                    if (recordedFile(rec).exists()) {
                                        recordedFile(rec).delete();
                                    }
                                }
                                allRecordsMyAdapter.setHighlightingMode(false);
                                allRecs(false);
                            }
                        }).create();

                ColorDrawable back = new ColorDrawable(ContextCompat.getColor(this, R.color.colorPrimary));
                InsetDrawable inset = new InsetDrawable(back, 0);
                yes_no_dialog.getWindow().setBackgroundDrawable(inset);
                yes_no_dialog.show();
            }
        }
    }

    /**
     * Highlights every name in the matching table, or every recording, including rows hidden by a
     * search.
     */
    public void selectAll(View v) {
        if (v.getId() == R.id.button_select_all_favourites) {
            if (allFavouritesMyAdapter != null && allFavouritesMyAdapter.isInHighlightingMode() && !this.databaseHandler.getAllStationsNamesOfSpecificTable("favourites", true).isEmpty()) {
                allFavouritesMyAdapter.highlightAll(this.databaseHandler.getAllStationsNamesOfSpecificTable("favourites", true));
            }
        } else if (v.getId() == R.id.button_select_all_recent) {
            if (allRecentMyAdapter != null && allRecentMyAdapter.isInHighlightingMode() && !this.databaseHandler.getAllStationsNamesOfSpecificTable("recent", true).isEmpty()) {
                allRecentMyAdapter.highlightAll(this.databaseHandler.getAllStationsNamesOfSpecificTable("recent", true));
            }
        } else if (v.getId() == R.id.button_select_all_recordings) {
            if (allRecordsMyAdapter != null && allRecordsMyAdapter.isInHighlightingMode() && !listRecordings(0).isEmpty()) {
                allRecordsMyAdapter.highlightAll(listRecordings(0));
            }
        }
    }

    /**
     * Rebuilds the matching list, which creates a new adapter when the list has rows.
     */
    public void cancel(View v) {
        if (v.getId() == R.id.button_cancel_favourites) {
            allFavourites(false);
        } else if (v.getId() == R.id.button_cancel_recent) {
            allRecent(false);
        } else if (v.getId() == R.id.button_cancel_recordings) {
            allRecs(false);
        }
    }

    /**
     * Shows or hides the spinner. Hiding it also sets the preparing bar to 0, which ends
     * setBarProgress's loop on its next tick.
     */
    void loading(boolean loading) {
        if (loading) {
            findViewById(R.id.progressBarInfinitePreparing).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.progressBarInfinitePreparing).setVisibility(View.GONE);
            progressBarPreparing.setProgress(0);
        }
    }
}
