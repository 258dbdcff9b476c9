/*
 * Stand-in for the gallery's online photo provider (authority
 * "com.google.android.gallery3d.GooglePhotoProvider"), which no device here has: its "albums"
 * (_id, title, album_type) and "photos" (album_id, content_url: the http URL of the picture, here
 * on stubs FeedServer) as SlideshowConfig, SlideshowActivity and SlideshowOreo query them.
 */
package de.prinomex.ultimateDayDream.stubs;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.List;

/**
 * Online albums and their photos over two SQLite tables.
 */
public class PhotoProviderStub extends SqlProvider {

    public static final String AUTHORITY = "com.google.android.gallery3d.GooglePhotoProvider";
    public static final Uri ALBUMS = Uri.parse("content://" + AUTHORITY + "/albums");
    public static final Uri PHOTOS = Uri.parse("content://" + AUTHORITY + "/photos");

    /**
     * Installs a new, empty provider under its authority.
     */
    public static PhotoProviderStub register() {
        return Robolectric.setupContentProvider(PhotoProviderStub.class, AUTHORITY);
    }

    @Override
    protected String[] schema() {
        return new String[]{
                "CREATE TABLE albums (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, album_type TEXT, "
                        + "date_updated INTEGER)",
                "CREATE TABLE photos (_id INTEGER PRIMARY KEY AUTOINCREMENT, album_id INTEGER NOT NULL, "
                        + "title TEXT, content_url TEXT, content_type TEXT, date_taken INTEGER)"
        };
    }

    @Override
    protected String table(final Uri uri, final List<String> where, final List<String> args) {
        final List<String> path = path(uri, where, args);
        if (path.size() != 1) return null;
        return path.get(0).equals("albums") ? "albums" : path.get(0).equals("photos") ? "photos" : null;
    }

    /**
     * Adds an album; returns its _id (the app stores it as "picasa_<id>").
     */
    public long addAlbum(final String title, final String albumType) {
        final ContentValues v = new ContentValues();
        v.put("title", title);
        v.put("album_type", albumType);
        v.put("date_updated", System.currentTimeMillis());
        return ContentUris.parseId(insert(ALBUMS, v));
    }

    /**
     * Adds a photo at the given http URL to an album; returns its _id.
     */
    public long addPhoto(final long albumId, final String contentUrl) {
        final ContentValues v = new ContentValues();
        v.put("album_id", albumId);
        v.put("title", contentUrl.substring(contentUrl.lastIndexOf('/') + 1));
        v.put("content_url", contentUrl);
        v.put("content_type", contentUrl.endsWith(".png") ? "image/png" : "image/jpeg");
        v.put("date_taken", System.currentTimeMillis());
        return ContentUris.parseId(insert(PHOTOS, v));
    }
}
