package de.prinomex.ultimateDayDream.util;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.TypedValue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class DreamUtils {

    /**
     * Checks for an active network connection
     *
     * @param context {@link android.content.Context} for accessing system services
     * @return true if a active network connection is found
     */
    public static boolean isNetworkAvailable(final Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService may return null, which counts as no network.
        NetworkInfo netInfo = cm == null ? null : cm.getActiveNetworkInfo();
        // The active network must be both available and connected.
        return netInfo != null && netInfo.isAvailable() && netInfo.isConnected();
    }

    /**
     * Reads the given {@link java.io.InputStream} and writes the contents into the given {@link java.io.OutputStream}
     *
     * @param is
     * @param os
     * @return True if the stream was successfully copied
     */
    public static boolean copyStream(InputStream is, OutputStream os) {
        // Copies 1024 bytes per read until end of stream. Both streams are closed only when the
        // copy finishes; after an IOException the caller still has to close them.
        final int buffer_size = 1024;
        byte[] bytes = new byte[buffer_size];
        try {
            while (true) {
                int count = is.read(bytes);
                if (count == -1)
                    break;
                os.write(bytes, 0, count);
            }
            os.close();
            is.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Converts dp to pixel for the given {@link android.content.Context}
     *
     * @param c  the {@link android.content.Context} to get the display metrics from
     * @param dp the enter in dp which should be converted
     * @return the dp value in pixel
     */
    public static float dpToPx(final Context c, final float dp) {
        // For example, 16 dp on a screen with density 2.0 gives 32 px.
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, c.getResources().getDisplayMetrics()
        );
    }

    /**
     * Gets the correct typeface. The light font variant will always be used
     *
     * @param mgr  an {@link android.content.res.AssetManager} used to get the asset font from the assets folder
     * @param font the font to get (system/google/handwriting)
     * @return a {@link android.graphics.Typeface}
     */
    public static Typeface getTypeface(final AssetManager mgr, int font) {
        Typeface tf = null;
        String name = null;
        // 1 selects the light Google font, 2 the handwriting asset, and any other value plain
        // sans-serif.
        switch (font) {
            case 1: // google:
                // From API 16 the system provides sans-serif-light; older versions load the Roboto
                // asset instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) name = "sans-serif-light";
                else tf = Typeface.createFromAsset(mgr, "Roboto-Light.ttf");
            break;
            case 2: // handwriting:
                tf = Typeface.createFromAsset(mgr, "AndroidClock.ttf");
            break;
            default: // sans-serif
                name = "sans-serif";
            break;
        }
        // Only the system-font cases leave tf null and set a name to create it from.
        if (tf == null) tf = Typeface.create(name, Typeface.NORMAL);
        return tf;
    }

    /**
     * Checks the current runtime mode to determine if the app is currently running on a Google TV or Android TV system
     *
     * @param c {@link android.content.Context} used to get the {@link android.app.UiModeManager}
     * @return true if app is running on a TV. False otherwise
     */
    public static boolean isTelevision(final Context c) {
        UiModeManager uiManager = (UiModeManager) c.getSystemService(Context.UI_MODE_SERVICE);
        // Returns false when the UI mode service is not available.
        return uiManager != null &&
                uiManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * Open an URL connection with proper default settings
     *
     * @param url String with the URL to open
     * @return the opened and connected connection instance
     */
    public static HttpURLConnection openUrlConnection(String url) throws IOException {
        URL u = new URL(url);
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        c.setUseCaches(false);
        // A chunk length of 0 selects the default chunk size.
        c.setChunkedStreamingMode(0);
        c.setRequestProperty("User-Agent", "Lucid Daydream");
        // Connects before returning, so callers can read the response right away.
        c.connect();
        return c;
    }
}
