package alleza.Radroid;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * One station table per country plus "recent" and "favourites", all with the same columns, and a
 * translation table. Rows keep insertion order through the autoincrement id. Station tables are
 * made on the first write, so reading a missing table gives empty results.
 */
class _DatabaseHandler extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "stations.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_TRANSLATION = "translation";
    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_URLS = "urls";
    private static final String KEY_GENRE = "genre";
    private static final String KEY_IMAGE = "image";
    /**
     * Columns of the translation table, one per language. They double as the accepted language
     * codes of getTranslationOf.
     */
    private static final List<String> LANGUAGES = Arrays.asList("en", "ar", "es", "fr");

    /**
     * Table that the calls naming no table use.
     */
    private String TABLE_COUNTRY;

    public _DatabaseHandler(Context context, String country) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        setTABLE_COUNTRY(country);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db, "recent");
        createTable(db, "favourites");
        createTranslationTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists so far.
    }

    public String getCountry() {
        return TABLE_COUNTRY;
    }

    public void setTABLE_COUNTRY(String country) {
        TABLE_COUNTRY = country == null ? "" : country;
    }

    /**
     * Does nothing when the table is already there.
     */
    public synchronized void createTable(String table) {
        createTable(getWritableDatabase(), table);
    }

    /**
     * The given database may have been closed by another caller meanwhile; a fresh one is used
     * then.
     */
    public synchronized boolean tableExists(SQLiteDatabase db, String table) {
        if (table == null || table.length() == 0) {
            return false;
        }
        if (db == null || !db.isOpen()) {
            db = getReadableDatabase();
        }
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{table});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    public synchronized void addStation(_Station station) {
        SQLiteDatabase db = getWritableDatabase();
        createTable(db, TABLE_COUNTRY);
        db.insert(quote(TABLE_COUNTRY), null, values(station));
    }

    /**
     * Finds the row by name in the current table and rewrites its URLs, genre and image URL.
     */
    public synchronized void updateStation(_Station station) {
        if (station == null || station.getName() == null || !tableExists(getReadableDatabase(), TABLE_COUNTRY)) {
            return;
        }
        ContentValues values = values(station);
        values.remove(KEY_NAME);
        getWritableDatabase().update(quote(TABLE_COUNTRY), values, KEY_NAME + " = ?", new String[]{station.getName()});
    }

    public synchronized boolean containsName(String name) {
        return containsName(name, TABLE_COUNTRY);
    }

    public synchronized boolean containsName(String name, String table) {
        return getStationByName(name, table) != null;
    }

    /**
     * A null table means the current one. Gives null when the table or the station is missing.
     */
    public synchronized _Station getStationByName(String name, String table) {
        if (table == null) {
            table = TABLE_COUNTRY;
        }
        if (name == null || !tableExists(getReadableDatabase(), table)) {
            return null;
        }
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM " + quote(table) + " WHERE " + KEY_NAME + " = ? ORDER BY " + KEY_ID + " LIMIT 1", new String[]{name});
        try {
            return cursor.moveToFirst() ? station(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Removes every row of that name. A null station is ignored.
     */
    public synchronized void deleteStation(_Station station, String table) {
        if (station == null || station.getName() == null || !tableExists(getReadableDatabase(), table)) {
            return;
        }
        getWritableDatabase().delete(quote(table), KEY_NAME + " = ?", new String[]{station.getName()});
    }

    /**
     * Keeps one row per name: an existing row is deleted and the station added again, so it moves
     * to the end. Recent is shown newest first by reversing this order.
     */
    public synchronized void addStationToSpecificTable(_Station station, String table) {
        if (station == null || station.getName() == null || table == null || table.length() == 0) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        createTable(db, table);
        db.beginTransaction();
        try {
            db.delete(quote(table), KEY_NAME + " = ?", new String[]{station.getName()});
            db.insert(quote(table), null, values(station));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public synchronized List<_Station> getAllStations() {
        return getAllStationsOfSpecificTable(TABLE_COUNTRY);
    }

    /**
     * In insertion order. A missing table gives an empty list.
     */
    public synchronized List<_Station> getAllStationsOfSpecificTable(String table) {
        List<_Station> stations = new ArrayList<>();
        if (!tableExists(getReadableDatabase(), table)) {
            return stations;
        }
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM " + quote(table) + " ORDER BY " + KEY_ID, null);
        try {
            while (cursor.moveToNext()) {
                stations.add(station(cursor));
            }
        } finally {
            cursor.close();
        }
        return stations;
    }

    /**
     * Insertion order when ascending, newest first otherwise. A missing table gives an empty list.
     */
    public synchronized List<String> getAllStationsNamesOfSpecificTable(String table, boolean ascending) {
        List<String> names = new ArrayList<>();
        if (!tableExists(getReadableDatabase(), table)) {
            return names;
        }
        Cursor cursor = getReadableDatabase().rawQuery("SELECT " + KEY_NAME + " FROM " + quote(table) + " ORDER BY " + KEY_ID + (ascending ? " ASC" : " DESC"), null);
        try {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return names;
    }

    /**
     * True when a station of the current table has a non-empty genre.
     */
    public synchronized boolean hasGenres() {
        return !getAllStationsGenres(false).isEmpty();
    }

    /**
     * Non-empty genres of the current table in station order. Without repeats each genre comes
     * once, at its first station.
     */
    public synchronized List<String> getAllStationsGenres(boolean withRepeats) {
        List<String> genres = new ArrayList<>();
        if (!tableExists(getReadableDatabase(), TABLE_COUNTRY)) {
            return genres;
        }
        Cursor cursor = getReadableDatabase().rawQuery("SELECT " + KEY_GENRE + " FROM " + quote(TABLE_COUNTRY) + " WHERE " + KEY_GENRE + " IS NOT NULL AND " + KEY_GENRE + " <> '' ORDER BY " + KEY_ID, null);
        try {
            while (cursor.moveToNext()) {
                genres.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return withRepeats ? genres : new ArrayList<>(new LinkedHashSet<>(genres));
    }

    /**
     * Row i holds entry i of each list; a shorter list leaves "" there. A row that is already
     * stored is not added again.
     */
    public synchronized void addTranslation(List<String> en, List<String> ar, List<String> es, List<String> fr) {
        List<List<String>> lists = Arrays.asList(en, ar, es, fr);
        int rows = 0;
        for (List<String> list : lists) {
            if (list != null) {
                rows = Math.max(rows, list.size());
            }
        }
        SQLiteDatabase db = getWritableDatabase();
        createTranslationTable(db);
        db.beginTransaction();
        try {
            for (int i = 0; i < rows; i++) {
                ContentValues values = new ContentValues();
                String[] args = new String[LANGUAGES.size()];
                for (int l = 0; l < LANGUAGES.size(); l++) {
                    List<String> list = lists.get(l);
                    args[l] = (list != null && i < list.size() && list.get(i) != null) ? list.get(i) : "";
                    values.put(LANGUAGES.get(l), args[l]);
                }
                Cursor cursor = db.rawQuery("SELECT " + KEY_ID + " FROM " + quote(TABLE_TRANSLATION) + " WHERE en = ? AND ar = ? AND es = ? AND fr = ?", args);
                boolean stored;
                try {
                    stored = cursor.moveToFirst();
                } finally {
                    cursor.close();
                }
                if (!stored) {
                    db.insert(quote(TABLE_TRANSLATION), null, values);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The word is looked up in every language, ignoring ASCII case. Gives the word itself when no
     * row or no entry for that language exists, and "" for a null word.
     */
    public synchronized String getTranslationOf(String word, String language) {
        if (word == null) {
            return "";
        }
        if (language == null || !LANGUAGES.contains(language) || !tableExists(getReadableDatabase(), TABLE_TRANSLATION)) {
            return word;
        }
        Cursor cursor = getReadableDatabase().rawQuery("SELECT " + language + " FROM " + quote(TABLE_TRANSLATION)
                + " WHERE en = ? COLLATE NOCASE OR ar = ? COLLATE NOCASE OR es = ? COLLATE NOCASE OR fr = ? COLLATE NOCASE"
                + " ORDER BY " + KEY_ID + " LIMIT 1", new String[]{word, word, word, word});
        try {
            if (cursor.moveToFirst() && cursor.getString(0) != null && cursor.getString(0).length() > 0) {
                return cursor.getString(0);
            }
        } finally {
            cursor.close();
        }
        return word;
    }

    private void createTable(SQLiteDatabase db, String table) {
        if (table == null || table.length() == 0) {
            return;
        }
        db.execSQL("CREATE TABLE IF NOT EXISTS " + quote(table) + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_NAME + " TEXT, " + KEY_URLS + " TEXT, " + KEY_GENRE + " TEXT, " + KEY_IMAGE + " TEXT)");
    }

    private void createTranslationTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + quote(TABLE_TRANSLATION) + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "en TEXT, ar TEXT, es TEXT, fr TEXT)");
    }

    /**
     * Table names can't be parameters, so they are quoted as SQL identifiers.
     */
    private static String quote(String table) {
        return "\"" + table.replace("\"", "\"\"") + "\"";
    }

    private static ContentValues values(_Station station) {
        ContentValues values = new ContentValues();
        values.put(KEY_NAME, station.getName());
        values.put(KEY_URLS, station.getUrlsAsString());
        values.put(KEY_GENRE, station.getGenre());
        values.put(KEY_IMAGE, station.getImageUrl());
        return values;
    }

    private static _Station station(Cursor cursor) {
        _Station station = new _Station(cursor.getString(cursor.getColumnIndexOrThrow(KEY_NAME)));
        String urls = cursor.getString(cursor.getColumnIndexOrThrow(KEY_URLS));
        if (urls != null) {
            station.setUrls(urls);
        }
        station.setGenre(cursor.getString(cursor.getColumnIndexOrThrow(KEY_GENRE)));
        station.setImageUrl(cursor.getString(cursor.getColumnIndexOrThrow(KEY_IMAGE)));
        return station;
    }
}
