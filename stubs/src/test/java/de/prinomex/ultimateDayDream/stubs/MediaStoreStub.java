/*
 * Stand-in for Android's media store (authority "media"), which Robolectric lacks: the images
 * table of MediaStore.Images.Media (content://media/<volume>/images/media) with each image's path
 * (_data), bucket (its folder: bucket_id, bucket_display_name), name, type, size and dates, as
 * SlideshowConfig's local albums and the picture chooser query it.
 */
package de.prinomex.ultimateDayDream.stubs;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.List;

/**
 * The media store's images over one SQLite table.
 */
public class MediaStoreStub extends SqlProvider {

    /**
     * Installs a new, empty media store under "media".
     */
    public static MediaStoreStub register() {
        return Robolectric.setupContentProvider(MediaStoreStub.class, MediaStore.AUTHORITY);
    }

    @Override
    protected String[] schema() {
        return new String[]{
                "CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume_name TEXT NOT NULL, "
                        + "_data TEXT, _display_name TEXT, title TEXT, _size INTEGER, mime_type TEXT, "
                        + "bucket_id INTEGER, bucket_display_name TEXT, date_added INTEGER, "
                        + "date_modified INTEGER, datetaken INTEGER, width INTEGER, height INTEGER, "
                        + "orientation INTEGER NOT NULL DEFAULT 0)"
        };
    }

    @Override
    protected String table(final Uri uri, final List<String> where, final List<String> args) {
        final List<String> path = path(uri, where, args);
        if (path.size() != 3 || !path.get(1).equals("images") || !path.get(2).equals("media")) return null;
        where.add("volume_name = ?");
        args.add(path.get(0));
        return "images";
    }

    /**
     * Adds an image file of the external volume, as the media scanner would; its bucket is its
     * folder. Returns its _ID.
     */
    public long addImage(final File file) {
        final String name = file.getName();
        final File folder = file.getAbsoluteFile().getParentFile();
        final ContentValues v = new ContentValues();
        v.put("volume_name", MediaStore.VOLUME_EXTERNAL);
        v.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        v.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        v.put(MediaStore.Images.Media.TITLE, name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        v.put(MediaStore.Images.Media.SIZE, file.length());
        v.put(MediaStore.Images.Media.MIME_TYPE, name.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg");
        v.put(MediaStore.Images.Media.BUCKET_ID, folder.getAbsolutePath().toLowerCase().hashCode());
        v.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, folder.getName());
        v.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        v.put(MediaStore.Images.Media.DATE_MODIFIED, file.lastModified() / 1000);
        v.put(MediaStore.Images.Media.DATE_TAKEN, file.lastModified());
        return ContentUris.parseId(insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v));
    }
}
