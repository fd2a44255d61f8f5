/*
 * A settings screen that loads options from the "Settings" preferences into checkboxes and
 * spinners, writes them back on save, or wipes them on reset. The country spinner is filled
 * asynchronously by connect() from a Firebase query for the device language, into two
 * index-aligned lists that onCreate shares with the save handler. Picking a different country also
 * resets the station index, creates a folder for that country and sets "SyncWhenBack". Every exit
 * passes through finish(), which starts ActivityMain if it is not running. Connection problems go
 * through exception(), whose retry button calls connect() again.
 */
package alleza.Radroid;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ActivitySettings extends AppCompatActivity {
    CheckBox checkBoxLastPlayed, checkBoxAutoPlay, checkBoxSaveImageLocally, checkBoxKeepScreenOn;
    Spinner spinnerKilobytes, spinnerCountries;
    Button buttonSave, backButtonSettings;
    /**
     * Holds the activity itself so the reset listener can own its dialog, since inside an
     * anonymous listener "this" is the listener.
     */
    Context context = this;
    TextView textViewResetToDefault;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Firebase needs the Android context set before connect() builds its database reference
        // below.
        Firebase.setAndroidContext(this);

        setContentView(R.layout.activity_settings);
        // exception() reports through _Reporter, also when ActivityMain has not run yet.
        _Reporter.myDir = getFilesDir().getAbsolutePath();

        checkBoxLastPlayed = findViewById(R.id.checkBoxLastPlayed);
        checkBoxAutoPlay = findViewById(R.id.checkBoxAutoPlay);
        checkBoxSaveImageLocally = findViewById(R.id.checkBoxSaveImageLocally);
        checkBoxKeepScreenOn = findViewById(R.id.checkBoxKeepScreenOn);

        spinnerKilobytes = findViewById(R.id.spinnerkilobytes);
        spinnerCountries = findViewById(R.id.spinnerCountries);
        textViewResetToDefault = findViewById(R.id.textViewResetToDefault);
        buttonSave = findViewById(R.id.buttonSave);
        backButtonSettings = findViewById(R.id.backButtonSettings);

        findViewById(R.id.textViewAbout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySettings.this);
                builder.setTitle(R.string.about)
                        .setIcon(R.mipmap.alleza_laucher)
                        .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .setMessage(R.string.about_text);
                builder.show();
            }
        });
        buttonEffect(buttonSave);
        buttonEffect(backButtonSettings);

        backButtonSettings.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrowleft128, 0, 0, 0);

        final SharedPreferences prefs = getSharedPreferences("Settings", Context.MODE_PRIVATE);

        boolean SaveImageLocally;
        // From HONEYCOMB_MR2 on, saving images locally defaults to off; older versions default to
        // on unless a value is stored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            SaveImageLocally = prefs.getBoolean("SaveImageLocally", false);
        } else {
            SaveImageLocally = prefs.getBoolean("SaveImageLocally", true);
        }

        final List<String> countriesKeys = new ArrayList<>();
        final List<String> countriesValues = new ArrayList<>();
        // The query is asynchronous, so both lists are still empty when onCreate returns and the
        // country spinner fills in later. The save handler reads the same list objects.
        connect(countriesKeys, countriesValues, prefs);
        checkBoxLastPlayed.setChecked(prefs.getBoolean("useLastPlayed", true));
        checkBoxAutoPlay.setChecked(prefs.getBoolean("AutoPlay", true));
        checkBoxSaveImageLocally.setChecked(SaveImageLocally);
        checkBoxKeepScreenOn.setChecked(prefs.getBoolean("KeepScreenOn", true));


        // A stored label that no spinner entry matches, ignoring case, falls back to position 0.
        spinnerKilobytes.setSelection(getIndex(spinnerKilobytes, prefs.getString("kilobytesString", "64 kb/s")));


        buttonSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = getSharedPreferences("Settings", Context.MODE_PRIVATE).edit();
                editor.putBoolean("useLastPlayed", checkBoxLastPlayed.isChecked());
                editor.putBoolean("AutoPlay", checkBoxAutoPlay.isChecked());
                editor.putBoolean("SaveImageLocally", checkBoxSaveImageLocally.isChecked());
                editor.putBoolean("KeepScreenOn", checkBoxKeepScreenOn.isChecked());
                editor.putBoolean("SyncWhenBack", false);
                // Only positions 0 and 1 map to an int (250 and 125). Any other position leaves
                // the stored "kilobytes" int as it was, while its label is still saved.
                if (spinnerKilobytes.getSelectedItemPosition() == 0)
                    editor.putInt("kilobytes", 250);
                else if (spinnerKilobytes.getSelectedItemPosition() == 1)
                    editor.putInt("kilobytes", 125);

                editor.putString("kilobytesString", spinnerKilobytes.getSelectedItem().toString());
                editor.putBoolean("Changed", false);
                // "Country" holds the value of the entry, the spinner shows its key
                if (spinnerCountries.getSelectedItem() != null && spinnerCountries.getSelectedItem().toString().length() > 0 && !prefs.getString("Country", "").equals(countriesValues.get(spinnerCountries.getSelectedItemPosition()))) {
                    editor.putString("Country", countriesValues.get(spinnerCountries.getSelectedItemPosition()));
                    editor.putInt("LastPlayedStationIndex", 0);
                    // mkdirs creates the folder for the new country value under the app files
                    // directory, together with any missing parents.
                    new File(getFilesDir().getAbsolutePath() + File.separator + countriesValues.get(spinnerCountries.getSelectedItemPosition()) + File.separator).mkdirs();
                    File firstRunFile = new File(getFilesDir().getAbsolutePath(), "firstRunFile");
                    if (firstRunFile.exists())
                        firstRunFile.delete();
                    editor.putBoolean("SyncWhenBack", true);
                }
                // commit writes synchronously, so the new values are stored before finish() may
                // start ActivityMain, which then reads them.
                editor.commit();
                finish();
            }
        });

        backButtonSettings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        textViewResetToDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(R.string.default_question);
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor editor = getSharedPreferences("Settings", Context.MODE_PRIVATE).edit();
                        // clear removes every key in "Settings", so each later read falls back to
                        // the default passed at its call site, such as true for "AutoPlay".
                        editor.clear();
                        editor.commit();
                        dialog.dismiss();
                        finish();
                    }
                });
                builder.show();
            }
        });
    }


    /**
     * Scans the items in order and returns the first whose text matches myString, ignoring case.
     * For example "64 KB/S" matches "64 kb/s". With no match it returns 0, so the first entry is
     * selected.
     */
    private int getIndex(Spinner spinner, String myString) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(myString)) {
                return i;
            }
        }
        return 0;
    }


    @Override
    public void finish() {
        // Save, back and a confirmed reset all end here. If ActivityMain is not running it is
        // started first, so closing settings leads back to the main screen.
        if (!_Constants.mainActivityIsRunning) {
            Intent intent = new Intent(getApplicationContext(), ActivityMain.class);
            startActivity(intent);
        }
        super.finish();
    }


    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A null result means there is no active network. Otherwise the network must report itself
        // connected.
        return networkInfo != null && networkInfo.isConnected();
    }


    private boolean isLast() {
        return getIntent().hasExtra(getPackageName() + "myself");
    }


    /**
     * Dims the pressed button by lowering its drawable's alpha. The save button uses its
     * background, and any other button uses its left compound drawable, which onCreate sets for
     * the back button.
     */
    public void buttonEffect(final Button button) {
        button.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                Drawable drawable;
                // Each other button must have a left compound drawable, since index 0 is read
                // without a check.
                if (button == buttonSave)
                    drawable = button.getBackground();
                else
                    drawable = button.getCompoundDrawables()[0];
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // Alpha 160 of 255 gives a partly transparent look while the finger is
                        // down.
                        drawable.setAlpha(160);
                        if (button == buttonSave) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                button.setBackground(drawable);
                            else
                                button.setBackgroundDrawable(drawable);
                        } else {
                            button.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        drawable.setAlpha(255);
                        if (button == buttonSave) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                button.setBackground(drawable);
                            else
                                button.setBackgroundDrawable(drawable);
                        } else {
                            button.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                        }
                        break;
                    }
                    // Every other action, such as move or cancel, also restores full opacity, so
                    // the dimming lasts only until the next event after the press.
                    default: {
                        drawable.setAlpha(255);
                        if (button == buttonSave) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                button.setBackground(drawable);
                            else
                                button.setBackgroundDrawable(drawable);
                        } else {
                            button.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                        }
                    }

                }
                // Returning false leaves the event unconsumed, so the button's click listener
                // still fires.
                return false;
            }
        });
    }

    private void exception(@Nullable Exception exception, String customExceptionText, String retry, @Nullable DialogInterface.OnClickListener onClickListener) {
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setIcon(R.drawable.alert);
        alertDialog.setTitle(R.string.error);
        // The dialog is pinned to the bottom of the window with the primary colour as a background
        // inset by 0.
        alertDialog.getWindow().setGravity(Gravity.BOTTOM);
        alertDialog.getWindow().setWindowAnimations(R.style.AppTheme_NoActionBar_PopupOverlay);
        ColorDrawable back = new ColorDrawable(ContextCompat.getColor(this, R.color.colorPrimary));
        InsetDrawable inset = new InsetDrawable(back, 0);
        alertDialog.getWindow().setBackgroundDrawable(inset);

        // The retry button is added only when the label is the app's own retry string and a
        // listener is given. Otherwise only the close button is shown.
        if (retry.equals(getString(R.string.retry)) && onClickListener != null)
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, retry, onClickListener);

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Theme/AppCompat related messages are neither shown nor reported
        if (customExceptionText.length() == 0 && exception != null && exception.getMessage() != null) {
            // With no custom text the exception is only reported and the dialog is never shown. A
            // null or empty message is neither reported nor shown.
            if (exception.getMessage().length() > 0 && !exception.getMessage().contains("AppCompat") && !exception.getMessage().startsWith("Your") && !exception.getMessage().contains("Theme") && !exception.getMessage().startsWith("your"))
                _Reporter.exception("ActivitySettings.exception().exception", exception);
        } else if (customExceptionText.length() > 0 && !customExceptionText.contains("AppCompat") && !customExceptionText.startsWith("Your") && !customExceptionText.contains("Theme") && !customExceptionText.startsWith("your")) {
            // Only custom text produces a visible dialog, and the same text is also reported as an
            // issue.
            alertDialog.setMessage(customExceptionText);
            _Reporter.issue("ActivitySettings.exception().customExceptionText", customExceptionText);
            alertDialog.show();
        }
    }


    void connect(final List<String> countriesKeys, final List<String> countriesValues, final SharedPreferences prefs) {
        if (isNetworkAvailable()) {
            // A fresh reference is created on each call, including each retry.
            Firebase mainBase = new Firebase("https://app-database.example/");

            Locale current;
            // From Android N on, the first of the configured locales is used. Older versions read
            // the single locale field. Only the language code picks the database child.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                current = getResources().getConfiguration().getLocales().get(0);
            else
                current = getResources().getConfiguration().locale;

            // A single-value listener reads the node once and does not stay subscribed to later
            // changes.
            mainBase.child("Countries/" + current.getLanguage()).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Each child with key K and value V lands at the same index in both lists. The
                    // keys are shown, and the values are what gets saved as "Country".
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        countriesKeys.add(snapshot.getKey());
                        countriesValues.add(snapshot.getValue().toString());
                    }

                    String[] countryNames = new String[countriesKeys.size()];
                    for (int i = 0; i < countriesKeys.size(); i++)
                        countryNames[i] = countriesKeys.get(i);

                    // With no children, no adapter is set. The spinner then stays empty and the
                    // save handler skips the country.
                    if (countriesKeys.size() > 0) {
                        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getApplicationContext(),
                                R.layout.spinner_item, countryNames);
                        arrayAdapter.setDropDownViewResource(R.layout.spinner_item);

                        spinnerCountries.setAdapter(arrayAdapter);

                        if (prefs.getString("Country", "").length() > 0) {
                            // The stored value is looked up among the values, and its key is then
                            // found in the adapter. Because the adapter holds the keys in list
                            // order, this is the same index unless a key repeats. A stored value
                            // absent from the new list leaves the default selection.
                            int countryIndex = countriesValues.indexOf(prefs.getString("Country", ""));
                            if (countryIndex >= 0) {
                                int spinnerPosition = arrayAdapter.getPosition(countriesKeys.get(countryIndex));
                                spinnerCountries.setSelection(spinnerPosition);
                            }
                        }
                    }
                }

                @Override
                public void onCancelled(FirebaseError firebaseError) {
                    // The retry calls connect() again with the same lists. A cancelled query adds
                    // nothing to them, so they are still empty when the retry runs.
                    exception(null, getString(R.string.problem_connecting), getString(R.string.retry), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            connect(countriesKeys, countriesValues, prefs);
                        }
                    });
                }
            });
        } else {
            // With no network, no query is made and the same retry dialog is shown at once.
            exception(null, getString(R.string.problem_connecting), getString(R.string.retry), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    connect(countriesKeys, countriesValues, prefs);
                }
            });
        }
    }
}
