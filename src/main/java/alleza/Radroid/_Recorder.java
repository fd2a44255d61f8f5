/*
 * Records an internet radio stream into a new mp3 file as a background AsyncTask. doInBackground
 * picks a free file name and reads the stream in 2000-byte chunks, sleeping after each chunk for a
 * time derived from the stream's bit rate, then writes each chunk out. Progress strings go to
 * onProgressUpdate on the UI thread, which shows elapsed time and Snackbar notes. The recording
 * state lives in _Constants and changes through setState; the adapter reads it to draw row icons.
 * Before execute() the caller fills activity, linearLayout, link, recordedDir, recordName and a
 * fallback duration.
 */
package alleza.Radroid;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.annotation.DrawableRes;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

class _Recorder extends AsyncTask<String, String, String> {

    public Activity activity;
    public Context context;
    public SharedPreferences prefs;
    public LinearLayout linearLayout;
    /**
     * finalName becomes the file path once a chunk has been read. recordedDir must be an existing
     * directory, since the result of listFiles() is iterated directly.
     */
    public String link, finalName, recordedDir, recordName;
    /**
     * Milliseconds slept per chunk. It is replaced from the bit rate when one can be read;
     * otherwise the preset stays, and 0 means no sleep and no elapsed time.
     */
    public int duration;
    File recordedFile;
    /**
     * Sum of sleeps, not wall time, because each chunk adds duration. Example: duration 125 over
     * 16 chunks gives 2000 ms, shown as 00:02.
     */
    private long elapsedTime = 0;
    private List<String> sameName = new ArrayList<>();

    @Override
    protected void onPreExecute() {
        setState("rec_ready");
    }

    @Override
    protected String doInBackground(String... sUrl) {
        setState("rec_ready");

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

            String[] permissions = new String[]{Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.INTERNET};

            // The returned flag is not read, and requestPermissions only asks without waiting, so
            // recording goes on either way.
            checkPermissions(permissions);
        }

        setState("rec_preparing");
        publishProgress(activity.getString(R.string.preparing_station));

        // getBitRate returns 0 on any failure. Only a positive rate replaces duration, which also
        // keeps bitRateToDuration from dividing by zero.
        if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) && (getBitRate(link) > 0)){
            duration = bitRateToDuration(getBitRate(link));
        }

        // The name is normalised the same way here and below: spaces become underscores and
        // letters are lowercased. The count of existing files with that prefix picks the suffix,
        // raised until no file has that name. For example, two matches give "my_station (2) .mp3".
        for (File file: new File(recordedDir).listFiles()){
            if (file.getName().startsWith(recordName.replace(" ","_").toLowerCase())){
                sameName.add(file.getName());
            }
        }

        int free = sameName.size();
        do {
            recordedFile = new File(recordedDir, recordName.replace(" ","_").toLowerCase() + num(free++) +".mp3");
        } while (recordedFile.exists());


        int count;
        int total = 0;
        int previous = 0;

        // Each setup step below sets rec_error and reports on failure but does not return. Later
        // steps skip themselves when the object they need is null, so a failed connection still
        // creates an empty file and returns its path.
        URL url = null;
        try {
            url = new URL(link);
        } catch (MalformedURLException e) {
            setState("rec_error");
            // An empty message shows no note, because in the error state onProgressUpdate notes
            // only problem_record and problem_space.
            publishProgress("");
            _Reporter.exception("_Recorder.doInBackground()",e);
        }
        URLConnection connection = null;
        if (url != null) {
            try {
                connection = url.openConnection();
            } catch (IOException e) {
                setState("rec_error");
                publishProgress("");
                _Reporter.exception("_Recorder.doInBackground()",e);
            }
        }
        if (connection != null) {
            try {
                connection.connect();
            } catch (IOException e) {
                setState("rec_error");
                publishProgress("");
                _Reporter.exception("_Recorder.doInBackground()",e);
            }
        }


        InputStream input = null;
        if (connection != null) {
            try {
                input = new BufferedInputStream(connection.getInputStream());
            } catch (IOException e) {
                setState("rec_error");
                publishProgress("");
                _Reporter.exception("_Recorder.doInBackground()",e);
            }
        }


        OutputStream output = null;
        try {
            output = new FileOutputStream(recordedFile);
        } catch (FileNotFoundException e) {
            setState("rec_error");
            publishProgress("");
            _Reporter.exception("_Recorder.doInBackground()",e);
        }

        byte data[] = new byte[2000];
        if (input != null) {
            try {
                // read blocks until bytes arrive and returns -1 at the end of the stream. With a
                // 2000-byte buffer it never returns 0, so the loop ends only at end of stream, on
                // the space check or on an exception.
                while ((count = input.read(data)) > 0) {
                    total = total + count;
                    elapsedTime = elapsedTime + duration;
                    if (output != null) {
                        try {
                            output.write(data, 0, count);
                        } catch (IOException e) {
                            setState("rec_error");
                            publishProgress("");
                            _Reporter.exception("_Recorder.doInBackground()",e);
                        }
                    }
                    // Paces the loop at one chunk per duration. An interrupt here, such as from
                    // cancel(true), lands in the InterruptedException catch and goes straight to
                    // closing.
                    Thread.sleep(duration);
                    setState("rec_recording");
                    // The kbps figure comes from the duration. For example, 125 ms maps back to
                    // 128000, printed as 128 before the kilo suffix.
                    publishProgress(activity.getString(R.string.recording, recordedFile.getName()) +" "+ durationToBitRate(duration) / 1000 + activity.getString(R.string.kilo));
                    if ((previous > 0) && (count > 0)) {
                        setState("rec_recording");
                    }
                    previous = count;
                    finalName = recordedFile.getPath();

                    //Stop recording when the storage is full
                    if (count >= new File(recordedDir).getUsableSpace()) {
                        setState("rec_error");
                        publishProgress(activity.getString(R.string.problem_space));
                        break;
                    }
                }
                // A stream that ends gives count -1, so a finished broadcast is reported as a
                // recording problem. Leaving through the space break keeps count positive.
                if ((count < 0)) {
                    setState("rec_error");
                    publishProgress(activity.getString(R.string.problem_record));
                }

            } catch (IOException e) {
                setState("rec_error");
                publishProgress("");
                _Reporter.exception("_Recorder.doInBackground()",e);
            }catch (InterruptedException e){

            }
        }
        // The stream and the file are closed however the recording ended.
        try {
            if (output != null) {
                output.close();
            }
            if (input != null) {
                input.close();
            }
        } catch (IOException e) {
            _Reporter.exception("_Recorder.doInBackground()",e);
        }

        // The path is returned even after an error and points to whatever was written.
        return recordedFile.getAbsolutePath();
    }

    /**
     * Turns any state except rec_error into rec_success.
     */
    public void getResult(){
        if (!_Constants.getRecordingState().equals("rec_error")) {
            _Constants.setRecorderState("rec_success");
        }
    }

    /**
     * 0 gives an empty suffix; any other number goes in parentheses with a space on each side.
     */
    private String num(int number){
        String str = "";
        if (number != 0){
            str = " ("+number+") ";
        }
        return str;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        // Runs on the UI thread. The elapsed time is set first, and the preparing and error
        // branches below overwrite it with zero.
        TextView textViewStationRecordingState = activity.findViewById(R.id.textViewStationRecordingState);
        textViewStationRecordingState.setText(getTime(elapsedTime));
        // Notes depend on both the message and the stored state, which is read now, so a message
        // published earlier is checked against any newer state.
        if (values[0].equals(activity.getString(R.string.preparing_station)) && _Constants.getRecordingState().equals("rec_preparing")){
            textViewStationRecordingState.setText(R.string.zero);
            note(R.drawable.refresh, values[0], 2000);
        } else if (_Constants.getRecordingState().equals("rec_error")){

            textViewStationRecordingState.setText(R.string.zero);
            if (values[0].equals(activity.getString(R.string.problem_record)) || values[0].equals(activity.getString(R.string.problem_space))){
                note(R.drawable.alert, values[0], 3000);
            }

        } else if (values[0].contains(activity.getString(R.string.recording)) && _Constants.getRecordingState().equals("rec_recording")){
            note(R.drawable.rec, values[0], 2000);
        }
    }

    /**
     * Builds a Snackbar with its own text hidden and inserts the note layout at index 0; tapping
     * the note dismisses it. duration is in milliseconds and overrides LENGTH_LONG, and resourceId
     * 0 keeps the icon from the layout.
     */
    private void note(@DrawableRes int resourceId, String text, int duration){
        //Custom note view shown inside a Snackbar
        final Snackbar snackbar = Snackbar.make(linearLayout, "", Snackbar.LENGTH_LONG);
        Snackbar.SnackbarLayout snackView = (Snackbar.SnackbarLayout) snackbar.getView();

        TextView tv = snackView.findViewById(R.id.snackbar_text);
        tv.setVisibility(View.INVISIBLE);

        View noteView = activity.getLayoutInflater().inflate(R.layout.note, null);

        TextView textViewTop = noteView.findViewById(R.id.noteText);
        if (resourceId != 0){
            ImageView noteIcon = noteView.findViewById(R.id.noteIcon);
            noteIcon.setImageResource(resourceId);
        }
        noteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
            }
        });

        textViewTop.setText(text);

        snackView.setPadding(0,0,0,0);
        snackView.setBackgroundResource(R.color.colorPrimary);
        snackView.addView(noteView, 0);
        snackbar.setDuration(duration);


        snackbar.show();
    }

    private boolean checkPermissions(String[] neededPermissions) {

        List<String> listPermissionsNeeded = new ArrayList<>();
        boolean result;

        for (String p : neededPermissions) {
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(p);
            }
        }
        if (!listPermissionsNeeded.isEmpty()) {
            // Returns false as soon as any permission is missing, before the user has answered the
            // prompt.
            ActivityCompat.requestPermissions(activity, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 100);
            result = false;
        } else{
            result = true;
        }



        return result;
    }

    private String getTime(long millis){

        // The millis are read as a UTC time since the epoch, so the calendar fields give elapsed
        // hours, minutes and seconds, with hours wrapping after 24. Example: 3725000 gives
        // 01:02:05, and 65000 gives 01:05 because the hour part appears only from 3600000.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTime(new Time(millis));

        String zeroSecond = "";
        if (calendar.get(Calendar.SECOND) < 10){
            zeroSecond = "0"+String.valueOf(calendar.get(Calendar.SECOND));
        }else{
            zeroSecond = String.valueOf(calendar.get(Calendar.SECOND));
        }

        String zeroMinute = "";
        if (calendar.get(Calendar.MINUTE) < 10){
            zeroMinute = "0"+String.valueOf(calendar.get(Calendar.MINUTE));
        }else{
            zeroMinute = String.valueOf(calendar.get(Calendar.MINUTE));
        }

        String zeroHour = "";
        if (millis >= 1000 * 60 * 60){
            if (calendar.get(Calendar.HOUR_OF_DAY) < 10){
                zeroHour = "0"+calendar.get(Calendar.HOUR_OF_DAY);
            }else{
                zeroHour = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
            }
            zeroHour += ":";
        }




        return zeroHour +zeroMinute+":"+ zeroSecond;
    }

    public void setState(String state){
        // Writes only on change, so repeated calls in the read loop leave the stored state alone.
        if (!_Constants.getRecordingState().equals(state)) {
            _Constants.setRecorderState(state);
        }
    }

    int getBitRate(String songPath){
            int bit=0;
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
                try{
                    // Reads the bit rate reported for the remote stream. A missing value makes
                    // parseInt throw, and any exception leaves 0.
                    mmr.setDataSource(songPath,Collections.EMPTY_MAP);
                    String b =mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
                    bit = Integer.parseInt(b);

                    }
                catch(Exception e){}
                finally{
                    // release() declares IOException from API 29 on.
                    try{mmr.release();}catch(IOException e){}
                }
            }
            return bit;
    }

    /**
     * Sleep per read in ms, halving as the bit rate doubles. For example, 16000 gives 1000 and
     * 128000 gives 125. Rates not listed give 16000000 / in, for example 192000 gives 83.
     */
    int bitRateToDuration(int in){
        int time = 0;
        switch (in){
            case 1024000:
                time = (1000/64);
                break;
            case 512000:
                time = (1000/32);
                break;
            case 256000:
                time = 63;
                break;
            case 128000:
                time = (1000/8);
                break;
            case 64000:
                time = (1000/4);
                break;
            case 32000:
                time = (1000/2);
                break;
            case 16000:
                time = (1000/1);
                break;
            case 8000:
                time = 1000*2;
                break;
            case 4000:
                time = 1000*4;
                break;
            case 2000:
                time = 1000*8;
                break;
            case 1000:
                time = 1000*16;
                break;
            default:
                // A rate of 0 would throw ArithmeticException here; doInBackground only calls this
                // for positive rates.
                time = 16000000 / in;
        }
        return time;
    }

    /**
     * Inverse of bitRateToDuration, keyed by the integer results 15, 31 and 63. Any other duration
     * gives 16000000 / in, and 0 gives 0.
     */
    int durationToBitRate(int in){
        int bitRate = 0;
        switch (in){
            case 15:
                bitRate = 1024000;
                break;
            case 31:
                bitRate = 512000;
                break;
            case 63:
                bitRate = 256000;
                break;
            case 125:
                bitRate = 128000;
                break;
            case 250:
                bitRate = 64000;
                break;
            case 500:
                bitRate = 32000;
                break;
            case 1000:
                bitRate = 16000;
                break;
            case 2000:
                bitRate = 8000;
                break;
            case 4000:
                bitRate = 4000;
                break;
            case 8000:
                bitRate = 2000;
                break;
            case 16000:
                bitRate = 1000;
                break;
            default:
                bitRate = in == 0 ? 0 : 16000000 / in;
        }
        return bitRate;
    }

}
