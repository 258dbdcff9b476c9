/*
 * Stores ignored apps as package and display-name rows in a SQLite table named "ignore". open()
 * must be called before any other method, because it is the only place that assigns database.
 * close() releases that same handle. On first creation the table is seeded with two rows.
 */
package de.prinomex.ultimateDayDream.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLLite database to store ignored apps
 */
public class IgnoreListDatabase extends SQLiteOpenHelper {

    private SQLiteDatabase database;

    public IgnoreListDatabase(final Context context) {
        super(context, "ignore", null, 1);
    }

    public void addIgnored(final String packageName, final String appName) {
        ContentValues insert = new ContentValues();
        insert.put("package", packageName);
        insert.put("name", appName);
        // package is the primary key, so inserting a package that is already present fails, and
        // SQLiteDatabase.insert reports that by returning -1 instead of throwing.
        database.insert("ignore", null, insert);
    }

    public boolean isIgnored(final String packageName) {
        Cursor result = database.query("ignore", new String[]{"package"}, "package = ?",
                new String[]{packageName}, null, null, null, "1");
        boolean ret = result.getCount() > 0;
        result.close();
        return ret;
    }

    public void removeIgnored(final String packageName) {
        database.delete("ignore", "package = ?", new String[]{packageName});
    }

    @Override
    public void close() {
        database.close();
    }

    public Cursor queryAll() {
        // The caller owns the returned cursor and must close it.
        return database
                .query("ignore", new String[]{"package", "name"}, null, null, null, null, "name ASC");
    }

    public void open() {
        database = getWritableDatabase();
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE ignore (package STRING PRIMARY KEY, name STRING)");
        ContentValues insert = new ContentValues();
        insert.put("package", "com.google.android.gm");
        insert.put("name", "Gmail");
        db.insert("ignore", null, insert);
        // put overwrites the earlier values for the same keys, so the reused ContentValues inserts
        // the second row with its new values.
        insert.put("package", "android");
        insert.put("name", "Android System");
        db.insert("ignore", null, insert);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Version 1 last version so far
    }
}
