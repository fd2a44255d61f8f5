/*
 * Runs radio playback as an Android service: each start intent carries an action string from
 * _Constants.ACTION, and onStartCommand dispatches it to the one MediaPlayer created in onCreate.
 * Player position and state are written into static fields of _Constants, which is how the rest of
 * the app reads them. Preparing is asynchronous: prepareAsync leads to an onPrepared listener that
 * starts playback after a short delay. The error listener restarts the service with
 * PREPARE_AND_PLAY_ACTION, moving on to the next URL after stream errors. The foreground
 * notification built by showNotification sends its button taps back to this same service as
 * further intents.
 */
package alleza.Radroid;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import java.io.IOException;

public class ServiceNotification extends Service {
    /**
     * Last intent delivered to onStartCommand; the error listener reads its action to decide
     * whether to react, and reuses the same intent object to restart the service.
     */
    Intent the_intent;

    /**
     * Single player for the life of the service; onDestroy releases it and sets it to null, and
     * both onStartCommand and the delayed start after onPrepared check for that null.
     */
    private MediaPlayer mp;

    @Override
    public void onCreate() {

        // Given a default intent targeting this service before any command arrives; it carries no
        // action until onStartCommand replaces it.
        the_intent=new Intent(this,ServiceNotification.class);

        mp = new MediaPlayer();
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {


                // Errors that arrive after a stop, reset or reset-and-stop command cause no state
                // change and no restart, since those commands end playback themselves.
                if(!the_intent.getAction().equals(_Constants.ACTION.STOP_ACTION)&&!the_intent.getAction().equals(_Constants.ACTION.RESET_ACTION)&&!the_intent.getAction().equals(_Constants.ACTION.RESET_AND_STOP_ACTION)) {



                    if(what==MediaPlayer.MEDIA_INFO_BUFFERING_START&&extra==0) {
                        _Constants.setPlayerState(_Constants.playerStates.preparing);
                    }
                    if(what==MediaPlayer.MEDIA_INFO_BUFFERING_END&&extra==0){
                        _Constants.setPlayerState(_Constants.playerStates.playing);
                    }
                    // When the media server dies, the service stops itself and starts again 500 ms
                    // later with PREPARE_AND_PLAY_ACTION, keeping selectedIndex unchanged so the
                    // same URL is retried. From Android O on, startForegroundService is used, and
                    // the restarted service must then call startForeground, which onCreate does
                    // through showNotification.
                    if(what==MediaPlayer.MEDIA_ERROR_SERVER_DIED){
                        stopSelf();
                        _Constants.setPlayerState(_Constants.playerStates.error);
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                the_intent.setAction(_Constants.ACTION.PREPARE_AND_PLAY_ACTION);

                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                    startForegroundService(the_intent);
                                }else {
                                    startService(the_intent);
                                }

                            }
                        }, 500);
                    }

                    // on a stream error, fall back to the next url if there is one
                    if(extra==MediaPlayer.MEDIA_ERROR_TIMED_OUT||extra==MediaPlayer.MEDIA_ERROR_MALFORMED||extra==MediaPlayer.MEDIA_ERROR_IO||extra==MediaPlayer.MEDIA_ERROR_UNSUPPORTED) {
                        // The message text is resolved through _Constants.sharedContext. Example:
                        // with three URLs and selectedIndex 1, 3 > 2 holds, so the index becomes 2
                        // and a restart is queued; at index 2, 3 > 3 fails, so no restart is
                        // queued and the state stays error.
                        _Constants.setPlayerState(_Constants.playerStates.error);
                        _Constants.sendMessage(R.string.problem_playing,true);

                        if (_Constants.media_urls.size() > _Constants.selectedIndex + 1) {
                            _Constants.selectedIndex = _Constants.selectedIndex + 1;
                            stopSelf();
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    the_intent.setAction(_Constants.ACTION.PREPARE_AND_PLAY_ACTION);

                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                        startForegroundService(the_intent);
                                    }else {
                                        startService(the_intent);
                                    }

                                }
                            }, 500);

                        }

                    }

                    // Same URL fallback as the stream-error case, applied to an unknown error
                    // reported with a system-level extra code.
                    if(what==MediaPlayer.MEDIA_ERROR_UNKNOWN&&extra==MediaPlayer.MEDIA_ERROR_SYSTEM) {
                        _Constants.setPlayerState(_Constants.playerStates.error);
                        _Constants.sendMessage(R.string.problem_playing,true);

                        if (_Constants.media_urls.size() > _Constants.selectedIndex + 1) {
                            _Constants.selectedIndex = _Constants.selectedIndex + 1;
                            stopSelf();
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    the_intent.setAction(_Constants.ACTION.PREPARE_AND_PLAY_ACTION);

                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                        startForegroundService(the_intent);
                                    }else {
                                        startService(the_intent);
                                    }

                                }
                            }, 500);

                        }

                    }

                }
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // a completion listener.
                return true;
            }
        });

        mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {

                // Buffering pauses and resumes are mirrored into the shared state as preparing and
                // playing; every other info code leaves the state as it is.
                switch (what) {
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                       _Constants.setPlayerState(_Constants.playerStates.preparing);
                        break;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                        _Constants.setPlayerState(_Constants.playerStates.playing);
                        break;

                    default:
                        break;
                }

                return false;
            }
        });

        // From Android O on, a service started through startForegroundService must enter the
        // foreground promptly, so the notification is posted as soon as the service is created.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            showNotification();
        }

    }

    @Override
    public void onDestroy() {

        // stop is called only while playing. reset and release are each wrapped on their own, so a
        // failure in one is reported without skipping the other, and the finally block still drops
        // the player and removes the notification.
        if(mp.isPlaying()) {
            mp.stop();
        }
        try {mp.reset();}catch (Exception ex){ _Reporter.exception("ServiceNotification.onDestroy().mp.reset()", ex);}
        try {mp.release();}catch (Exception e){ _Reporter.exception("ServiceNotification.onDestroy().mp.release()", e);}finally {
            mp = null;
            stopForeground(true);
        }

        super.onDestroy();
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; it does not accept bindings.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {


            // Stored before dispatch so that later error callbacks see the latest command.
            the_intent=intent;

            // Commands are ignored once onDestroy has released the player. An action that matches
            // no branch does nothing, and any exception thrown inside a branch is reported by the
            // outer catch while the method still returns START_STICKY.
            if(mp!=null) {

                if (intent.getAction().equals(_Constants.ACTION.STARTFOREGROUND_ACTION)) {
                    showNotification();
                } else if (intent.getAction().equals(_Constants.ACTION.STOPFOREGROUND_ACTION)) {
                    stopForeground(true);
                } else if (intent.getAction().equals(_Constants.ACTION.PLAY_ACTION)) {
                    // Resumes a prepared or paused player. The position timer restarts from 0 and
                    // keeps polling once a second for as long as the state stays playing.
                    mp.start();
                    _Constants.setSharedDuration(0);
                    time(0);
                    _Constants.setPlayerState(_Constants.playerStates.playing);
                    showAct();

                } else if (intent.getAction().equals(_Constants.ACTION.STOP_ACTION)) {
                    mp.stop();
                    _Constants.setPlayerState(_Constants.playerStates.stopped);

                } else if (intent.getAction().equals(_Constants.ACTION.PAUSE_ACTION)) {
                    mp.pause();
                    _Constants.setPlayerState(_Constants.playerStates.paused);


                } else if (intent.getAction().equals(_Constants.ACTION.PREPARE_AND_PLAY_ACTION)) {
                    _Constants.setPlayerState(_Constants.playerStates.preparing);
                    try {
                        // setDataSource needs an idle player, so a paused, stopped or prepared one
                        // is reset first. selectedIndex must be below media_urls.size(). Either
                        // failure is reported here, and prepareAsync still runs.
                        mp.reset();
                        mp.setDataSource(_Constants.media_urls.get(_Constants.selectedIndex));
                    } catch (Exception e) {
                        _Reporter.issue("ServiceNotification.onStartCommand().PREPARE_AND_PLAY_ACTION.mp.setDataSource()", _Constants.media_name + " (" + _Constants.selectedIndex + ") |" + e);
                    }
                    // Setting a new listener replaces any earlier one, so only the latest prepare
                    // request schedules a start.
                    mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            _Constants.setPlayerState(_Constants.playerStates.prepared);
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    // Playback starts 300 ms after preparation, unless a stop,
                                    // reset or the service's end came in between. The
                                    // notification is rebuilt only when the activity is hidden.
                                    if (mp == null || !(_Constants.getPlayerState().equals(_Constants.playerStates.prepared) || _Constants.getPlayerState().equals(_Constants.playerStates.playing))) {
                                        return;
                                    }
                                    mp.start();
                                    _Constants.setPlayerState(_Constants.playerStates.playing);
                                    _Constants.setSharedDuration(0);
                                    time(0);
                                    if (!_Constants.isActivityVisible()) {
                                        showNotification();
                                    }
                                }
                            }, 300);
                        }
                    });

                    // Preparation runs without blocking the caller; the state stays preparing
                    // until onPrepared sets it to prepared.
                    mp.prepareAsync();

                } else if (intent.getAction().equals(_Constants.ACTION.PREPARE_ACTION)) {

                    // Prepares without starting: once prepared, the state rests at prepared and
                    // playback waits for a PLAY_ACTION.
                    _Constants.setPlayerState(_Constants.playerStates.preparing);
                    try {
                        mp.setDataSource(_Constants.media_urls.get(_Constants.selectedIndex));
                    } catch (IOException e) {
                        _Reporter.issue("ServiceNotification.onStartCommand().PREPARE_ACTION.mp.setDataSource()", _Constants.media_name + " |" + e);
                    }
                    mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            _Constants.setPlayerState(_Constants.playerStates.prepared);
                        }
                    });

                    mp.prepareAsync();


                } else if (intent.getAction().equals(_Constants.ACTION.RESET_ACTION)) {
                    // Below Android O the foreground notification is removed as well; from O on it
                    // stays posted.
                    mp.reset();
                    _Constants.setPlayerState(_Constants.playerStates.reset);
                    if(Build.VERSION.SDK_INT<Build.VERSION_CODES.O) {
                        stopForeground(true);
                    }
                } else if (intent.getAction().equals(_Constants.ACTION.RESET_AND_STOP_ACTION)) {
                    // The state passes through stopped to reset, and the notification is then
                    // rebuilt; because the state is no longer playing, it shows the play button
                    // again.
                    mp.stop();
                    _Constants.setPlayerState(_Constants.playerStates.stopped);
                    mp.reset();
                    _Constants.setPlayerState(_Constants.playerStates.reset);
                    showNotification();
                } else if (intent.getAction().equals(_Constants.ACTION.SHOW_ACTIVITY_ACTION)) {
                    // Reached through the notification's show button as well as from other
                    // callers.
                    showAct();
                    if(Build.VERSION.SDK_INT<Build.VERSION_CODES.O) {
                        stopForeground(true);
                    }
                }
            }
        } catch (Exception ex) {_Reporter.exception("ServiceNotification.onStartCommand().generalException", ex);}
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }


    /**
     * Copies the playback position in ms into sharedDuration: the first read happens after
     * duration ms, then every 1000 ms while the state is playing. Any other state ends the loop,
     * and a later start begins a new one with time(0).
     */
    void time(int duration) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (_Constants.getPlayerState().equals(_Constants.playerStates.playing)) {
                    _Constants.setSharedDuration(mp.getCurrentPosition());
                    time(1000);
                }
            }
        }, duration);
    }


    /**
     * Builds the collapsed and expanded custom views, points their buttons at intents for this
     * service, and posts the result with startForeground. The layout depends on the player state
     * at the moment of the call, so it is rebuilt after state changes.
     */
    private void showNotification() {

        RemoteViews views = new RemoteViews(this.getPackageName(), R.layout.big_not_notification);
        RemoteViews bigViews = new RemoteViews(this.getPackageName(), R.layout.big_notification);

        views.setViewVisibility(R.id.icon, View.VISIBLE);
        views.setViewVisibility(R.id.status_bar_album_art, View.GONE);

        // getBitmap falls back to the launcher icon whenever a context is set, so this resource
        // branch runs only when there is neither a stored bitmap nor a context.
        if (_Constants.getBitmap() != null) {
            bigViews.setImageViewBitmap(R.id.status_bar_album_art, _Constants.getBitmap());
        } else {
            bigViews.setImageViewResource(R.id.status_bar_album_art, R.mipmap.alleza_laucher);
        }

        Intent intentCloseNotification = new Intent(this, ServiceNotification.class);
        intentCloseNotification.setAction(_Constants.ACTION.STOPFOREGROUND_ACTION);
        // All these pending intents share request code 1 but differ in action, so the system keeps
        // them apart and FLAG_UPDATE_CURRENT refreshes each one in place.
        PendingIntent pendingIntentCloseNotification = PendingIntent.getService(getApplicationContext(), 1, intentCloseNotification,PendingIntent.FLAG_UPDATE_CURRENT);

        Intent intentShow = new Intent(this, ServiceNotification.class);
        intentShow.setAction(_Constants.ACTION.SHOW_ACTIVITY_ACTION);
        PendingIntent pendingIntentShow = PendingIntent.getService(getApplicationContext(), 1, intentShow,PendingIntent.FLAG_UPDATE_CURRENT);

        Intent intentPlay = new Intent(this, ServiceNotification.class);
        intentPlay.setAction(_Constants.ACTION.PREPARE_AND_PLAY_ACTION);
        PendingIntent pendingIntentPlay = PendingIntent.getService(getApplicationContext(), 1, intentPlay,PendingIntent.FLAG_UPDATE_CURRENT);

        Intent intentStop = new Intent(this, ServiceNotification.class);
        intentStop.setAction(_Constants.ACTION.RESET_AND_STOP_ACTION);
        PendingIntent pendingIntentStop = PendingIntent.getService(getApplicationContext(), 1, intentStop,PendingIntent.FLAG_UPDATE_CURRENT);

        Intent intentPause = new Intent(this, ServiceNotification.class);
        intentPause.setAction(_Constants.ACTION.PAUSE_ACTION);
        PendingIntent.getService(getApplicationContext(), 1, intentPause,PendingIntent.FLAG_UPDATE_CURRENT);

        views.setTextViewText(R.id.textViewNotificationDuration, getString(R.string.click_to_show_act, _Constants.media_name));

        bigViews.setOnClickPendingIntent(R.id.closeButton, pendingIntentCloseNotification);

        bigViews.setOnClickPendingIntent(R.id.showButton, pendingIntentShow);


        // The play/stop button follows the state: while playing it sends RESET_AND_STOP_ACTION and
        // shows the stop icon; in any other state it sends PREPARE_AND_PLAY_ACTION and shows the
        // play icon.
        if (_Constants.getPlayerState().equals(_Constants.playerStates.playing)) {

            views.setOnClickPendingIntent(R.id.playStopButton, pendingIntentStop);
            views.setImageViewResource(R.id.playStopButton, R.drawable.stop_note);

            bigViews.setOnClickPendingIntent(R.id.playStopButton, pendingIntentStop);
            bigViews.setImageViewResource(R.id.playStopButton, R.drawable.stop_note);
        }else{

            views.setOnClickPendingIntent(R.id.playStopButton, pendingIntentPlay);
            views.setImageViewResource(R.id.playStopButton, R.drawable.play_note);
            bigViews.setOnClickPendingIntent(R.id.playStopButton, pendingIntentPlay);

            bigViews.setImageViewResource(R.id.playStopButton, R.drawable.play_note);


        }


        views.setTextViewText(R.id.name, _Constants.media_name);

        bigViews.setTextViewText(R.id.name, _Constants.media_name);

        // using the same tag and Id causes the new notification to replace an existing one

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService
                    (Context.NOTIFICATION_SERVICE);

            String channelId = getString(R.string.app_name);
            // Creating a channel whose id already exists does not add a second one, so this can
            // run on every rebuild; the channel has no sound.
            NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(channelId);
            channel.setSound(null,null);
            notificationManager.createNotificationChannel(channel);

            Notification.Builder notification = new Notification.Builder(this,channelId);
            notification.setOngoing(true);
            notification.setWhen(0);
            notification.setCustomContentView(views);
            notification.setCustomBigContentView(bigViews);

            // The small icon follows the same state test as the play/stop button.
            if(_Constants.getPlayerState().equals(_Constants.playerStates.playing))
                notification.setSmallIcon(R.drawable.play_note);
            else
                notification.setSmallIcon(R.drawable.stop_note);

            startForeground(_Constants.id,notification.build());

        }else {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
            mBuilder.setOngoing(true);
            mBuilder.setWhen(0);
            mBuilder.setSmallIcon(R.mipmap.alleza_laucher);
            // Custom views are used from Honeycomb on; older versions get a plain text
            // notification that opens the activity through SHOW_ACTIVITY_ACTION when tapped.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                mBuilder.setContent(views);
                mBuilder.setCustomBigContentView(bigViews);
                startForeground(_Constants.id, mBuilder.build());
            } else {
                mBuilder.setContentIntent(pendingIntentShow);
                mBuilder.setContentText(getString(R.string.click_to_show_act, _Constants.media_name));
                mBuilder.setContentTitle(_Constants.media_name);
                startForeground(_Constants.id, mBuilder.getNotification());
            }
        }
    }

    public void showAct(){
        // Opens ActivityMain only when it is not already visible, starting it through the shared
        // context. NEW_TASK is needed because the start does not come from an activity, and
        // CLEAR_TOP clears any activities above an existing instance.
        if(!_Constants.isActivityVisible()) {

            Intent intentShow = new Intent(ServiceNotification.this, ActivityMain.class);
            intentShow.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intentShow.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            _Constants.sharedContext.startActivity(intentShow);

            if(Build.VERSION.SDK_INT<Build.VERSION_CODES.O) {
                stopForeground(true);
            }

        }
    }

}
