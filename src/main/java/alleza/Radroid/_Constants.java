/*
 * Holds process-wide static state shared between the playback service and the rest of the app: URL
 * list and selected index, media name, playback position, activity visibility, context, cover
 * bitmap, error messages, and player and recorder states. States are plain strings from the nested
 * annotation types and are compared with equals. The ACTION strings name the commands the service
 * dispatches on.
 */
package alleza.Radroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;
import java.util.List;

public class _Constants {

    /**
     * Alternate URLs for the current media; selectedIndex picks the one to play and must stay
     * below size().
     */
    public static List<String> media_urls = new ArrayList<>();
    public static int selectedIndex=0;
    public static String media_name="";
    /**
     * Playback position in ms, written by the service's timer and set back to 0 on each start.
     */
    public static long sharedDuration=0;
    private static boolean activityVisible;
    /**
     * Must be set before sendMessage(int, boolean) is called, since that overload uses it directly
     * to resolve the string resource.
     */
    public static Context sharedContext;
    public static boolean mainActivityIsRunning=false;
    /**
     * Notification id passed to startForeground, so each rebuilt notification replaces the
     * previous one.
     */
    public static int id=211;

    private static String messagePlayerError="";
    private static String messageRecorderError="";

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void setActivityVisible(boolean activityVisible) {
        _Constants.activityVisible = activityVisible;
    }

    /**
     * Keeps only the latest message for the player (true) or the recorder (false); each call
     * overwrites the previous one.
     */
    public static void sendMessage(String msg,boolean playerorRecorder)
    {
        if (playerorRecorder){
            messagePlayerError=msg;
        }else{
            messageRecorderError=msg;
        }

    }


    public static void sendMessage(int msg,boolean playerorRecorder)
    {
        if (playerorRecorder){
            messagePlayerError=sharedContext.getString(msg);
        }else{
            messageRecorderError=sharedContext.getString(msg);
        }

    }

    /**
     * Returns the last stored message, or an empty string if none has been set yet.
     */
    public static String receiveMessage(boolean playerorRecorder)
    {

        return playerorRecorder?messagePlayerError:messageRecorderError;
    }


    public static void setMedia_name(String media_name) {
        _Constants.media_name = media_name;
    }

    public static void setSharedDuration(long sharedDuration) {
        _Constants.sharedDuration = sharedDuration;
    }


    /**
     * Empty until the first setPlayerState call, so at startup it matches none of the playerStates
     * values.
     */
    private static String playerState = "";
    private static String recorderState = "";

    public static String getPlayerState(){return playerState;}

    public static void setPlayerState(String state){playerState=state;}

    private static Bitmap bitmap=null;

    /**
     * Returns the stored bitmap if one is set. Otherwise it decodes the launcher icon anew on each
     * call when a context is available, and returns null when there is none.
     */
    public static Bitmap getBitmap(){
        if(bitmap==null&&sharedContext!=null){
            return BitmapFactory.decodeResource(sharedContext.getResources(),R.mipmap.alleza_laucher);
        }else if(bitmap!=null) {
            return bitmap;
        }else{
            return null;
        }
    }

    public static void setBitmap(Bitmap bitmapin){
        bitmap = bitmapin;
    }

    public static void setRecorderState(String state){recorderState=state;}

    public static String getRecordingState(){return recorderState;}


    public @interface recordingState {
        String preparing ="rec_preparing";
        String ready="rec_ready";
        String recording="rec_recording";
        String success="rec_success";
        String error="rec_error";
    }



    /**
     * Values kept in playerState; the annotation type serves only as a holder for constant
     * strings.
     */
    public @interface playerStates {
        String playing ="Playing";
        String paused="Paused";
        String preparing="Preparing";
        String prepared="Prepared";
        String stopped="Stopped";
        String reset="Reset";
        String error="Error";
    }



    public @interface ACTION {
        String STARTFOREGROUND_ACTION = "action.startforeground";
        String STOPFOREGROUND_ACTION = "action.stopforeground";
        String SHOW_ACTIVITY_ACTION = "action.show.activity";
        String PLAY_ACTION = "action.play";
        String PREPARE_ACTION = "action.prepare";
        String PREPARE_AND_PLAY_ACTION = "action.prepareandplay";
        String STOP_ACTION = "action.stop";
        String PAUSE_ACTION = "action.pause";
        String RESET_ACTION = "action.reset";
        String RESET_AND_STOP_ACTION = "action.stopandreset";
    }


}
