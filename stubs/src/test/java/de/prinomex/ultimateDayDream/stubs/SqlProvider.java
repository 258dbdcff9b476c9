/*
 * Base of the stand-ins for Android's content providers that Robolectric lacks (CalendarProviderStub,
 * MediaStoreStub, PhotoProviderStub): a ContentProvider over an in-memory SQLite database (Android's
 * own android.database.sqlite, as Robolectric runs it). A subclass names its tables and says which
 * table a URI means and which conditions the URI itself adds (a row id, a time range); query,
 * insert, update and delete then apply the caller's selection, arguments and sort order to it.
 */
package de.prinomex.ultimateDayDream.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A content provider answering with SQL over its own tables.
 */
public abstract class SqlProvider extends ContentProvider {

    private SQLiteOpenHelper helper;

    /**
     * The CREATE statements of the tables and views.
     */
    protected abstract String[] schema();

    /**
     * The table (or view) that the URI means, adding the URI's own conditions ("x = ?") and their
     * arguments; null for a URI the provider does not know.
     */
    protected abstract String table(Uri uri, List<String> where, List<String> args);

    /**
     * For URIs ending in a row id: adds "_id = ?" and gives the path without the id.
     */
    protected static List<String> path(final Uri uri, final List<String> where, final List<String> args) {
        final List<String> segments = new ArrayList<>(uri.getPathSegments());
        if (!segments.isEmpty() && TextUtils.isDigitsOnly(segments.get(segments.size() - 1))) {
            where.add("_id = ?");
            args.add(segments.remove(segments.size() - 1));
        }
        return segments;
    }

    @Override
    public boolean onCreate() {
        // no name: the database lives in memory as long as the provider
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(final SQLiteDatabase db) {
                for (final String sql : schema()) db.execSQL(sql);
            }

            @Override
            public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            }
        };
        return true;
    }

    /**
     * The table of the URI; where and args then hold the URI's conditions followed by the caller's.
     */
    private String resolve(final Uri uri, final String selection, final String[] selectionArgs,
                           final List<String> where, final List<String> args) {
        final String table = table(uri, where, args);
        if (table == null) throw new IllegalArgumentException("Unknown URI " + uri);
        if (!TextUtils.isEmpty(selection)) where.add("(" + selection + ")");
        if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        return table;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
                        final String[] selectionArgs, final String sortOrder) {
        final List<String> where = new ArrayList<>();
        final List<String> args = new ArrayList<>();
        final String table = resolve(uri, selection, selectionArgs, where, args);
        final Cursor c = helper.getReadableDatabase().query(table, projection,
                where.isEmpty() ? null : TextUtils.join(" AND ", where), args.toArray(new String[0]),
                null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        final String table = table(uri, new ArrayList<String>(), new ArrayList<String>());
        if (table == null) throw new IllegalArgumentException("Unknown URI " + uri);
        final long id = helper.getWritableDatabase().insertOrThrow(table, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
                      final String[] selectionArgs) {
        final List<String> where = new ArrayList<>();
        final List<String> args = new ArrayList<>();
        final String table = resolve(uri, selection, selectionArgs, where, args);
        final int n = helper.getWritableDatabase().update(table, values,
                where.isEmpty() ? null : TextUtils.join(" AND ", where), args.toArray(new String[0]));
        if (n > 0) getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        final List<String> where = new ArrayList<>();
        final List<String> args = new ArrayList<>();
        final String table = resolve(uri, selection, selectionArgs, where, args);
        final int n = helper.getWritableDatabase().delete(table,
                where.isEmpty() ? null : TextUtils.join(" AND ", where), args.toArray(new String[0]));
        if (n > 0) getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    /**
     * Closes the database; a test may call it when done.
     */
    @Override
    public void shutdown() {
        helper.close();
    }

    @Override
    public String getType(final Uri uri) {
        // Every URI gives null here, whereas Android's own providers, such as MediaStore and the
        // calendar provider, report a MIME type for the URIs they serve.
        return null;
    }
}
