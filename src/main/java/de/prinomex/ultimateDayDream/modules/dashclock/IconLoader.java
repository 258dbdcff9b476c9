/*
 * Loads an extension's icon as a Drawable. A content URI is used when one is given, otherwise a
 * resource id read from the extension's own package. The bitmap is shrunk by a power-of-two sample
 * factor until its height is near the requested size. Any exception falls back to the package's
 * application icon, or to null if that package cannot be found.
 */
package de.prinomex.ultimateDayDream.modules.dashclock;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

/**
 * Util class to load icon bitmaps from package resources
 */
public class IconLoader {

    public static Drawable loadIcon(Context c, ComponentName cn, int iconResId,
                                    Uri iconExtra, int size) {
        try {
            if (iconExtra != null) {
                return loadFromUri(c, iconExtra, size);
            }
            // Without a URI, a resource id of zero or less returns null directly, with no fallback
            // icon.
            if (iconResId <= 0) return null;
            // Reading the resource needs the other package's Resources, which come from a context
            // for that package.
            Resources res = c.createPackageContext(cn.getPackageName(), 0).getResources();

            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions, so the sample factor is chosen before any
            // pixels are decoded.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(res, iconResId, options);
            int sample = 1;
            // The factor doubles while half the height at the next step is still above size/2.
            // With height 512 and size 64, it goes 1, 2, 4, 8 and stops at 8, because 512/16 = 32
            // is not above 32, giving a bitmap 64 pixels high.
            while ((options.outHeight / (sample * 2)) > (size / 2)) {
                sample *= 2;
            }

            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
            return new BitmapDrawable(c.getResources(),
                    BitmapFactory.decodeResource(res, iconResId, options));
        } catch (Exception e) {
            try {
                return c.getPackageManager().getApplicationIcon(cn.getPackageName());
            } catch (PackageManager.NameNotFoundException notfound) {
                return null;
            }
        }
    }

    /**
     * An IOException propagates to loadIcon's catch, which falls back to the app icon. The
     * descriptor is read twice: once for bounds, once for pixels, and closed after.
     */
    private static Drawable loadFromUri(Context context, Uri uri, int size)
            throws IOException {
        try (ParcelFileDescriptor parcelFD =
                     context.getContentResolver().openFileDescriptor(uri, "r")) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(parcelFD.getFileDescriptor(), null, options);
            int sample = 1;
            // Uses the same power-of-two rule as loadIcon, applied to the height read from the
            // descriptor.
            while ((options.outHeight / (sample * 2)) > (size / 2)) {
                sample *= 2;
            }

            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
            return new BitmapDrawable(context.getResources(), BitmapFactory
                    .decodeFileDescriptor(parcelFD.getFileDescriptor(), null, options));
        }
    }
}
