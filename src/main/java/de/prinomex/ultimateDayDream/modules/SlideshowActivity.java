/*
 * Runs a full-screen photo slideshow: onCreate collects image paths from the configured folders
 * (local .png/.jpg/.jpeg files, plus album entries from a gallery content provider when on Wi-Fi
 * or Ethernet), and onResume starts a background thread that advances a static index and posts an
 * ImageLoadTask to the UI thread for each slide. The task downloads http images into the cache
 * directory, decodes a subsampled and EXIF-rotated bitmap, and cross-fades it in over two stacked
 * image views. Next and previous buttons, flings and the speed seek bar steer the thread by
 * changing index or delay and interrupting its sleep. onPause sets the paused flag under a shared
 * lock so the loop exits, and an optional clock overlay is refreshed on minute ticks.
 */
package de.prinomex.ultimateDayDream.modules;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import de.prinomex.ultimateDayDream.ClockHost;
import de.prinomex.ultimateDayDream.DayDream;
import de.prinomex.ultimateDayDream.R;
import de.prinomex.ultimateDayDream.TimeTickScheduler;
import de.prinomex.ultimateDayDream.compat.AnimationHelper;
import de.prinomex.ultimateDayDream.util.DreamUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Also acts as a ClockHost, so the time tick scheduler can call onMinuteTick on it; most slideshow
 * state is static and is shared with any later instance.
 */
public class SlideshowActivity extends Activity implements ClockHost {

    /**
     * Guards paused, which the UI thread, the slide thread and onPostExecute all read or write.
     */
    private static final Object lock = new Object();
    /**
     * Position in imagePaths of the slide being shown; written by the slide thread and by the
     * previous handlers on the UI thread.
     */
    private static volatile int index;
    /**
     * Seconds between slides, always a multiple of 10 when set from the seek bar; 0 makes the loop
     * wait until interrupted.
     */
    private static volatile int delay;
    /**
     * Set by onPause and cleared by onResume; the loop rereads it after every step and stops once
     * it is true.
     */
    private static volatile boolean paused;
    /**
     * Filled in onCreate and used by the decoder to choose a sample size; the decoder falls back
     * to sample size 1 while screenHeight is below 1.
     */
    private static int screenWidth, screenHeight;
    /**
     * onResume only creates a new thread when this is null or no longer alive, so at most one
     * thread started here runs the loop.
     */
    private static Thread slideThread;
    /**
     * SimpleDateFormat pattern, set in onResume when the clock is enabled and read on every minute
     * tick.
     */
    static String timeFormat;
    /**
     * Latest instance created, kept so the static finishActivity can close it.
     */
    private static Activity activity;
    /**
     * Stacked views; whichever has a non-zero alpha holds the current slide, and the other takes
     * the next one.
     */
    private ImageView frontImage, backImage;
    private final List<String> imagePaths = new ArrayList<String>();

    /**
     * Maps the EXIF orientation tag to clockwise degrees, 90, 180 or 270; every other value, a
     * missing tag or any exception gives 0, so the image is decoded unrotated.
     */
    private static int getExifRotation(final String path) {
        int rotate = 0;
        try {
            File f = new File(path);
            ExifInterface exif = new ExifInterface(f.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotate;
    }

    /**
     * Does nothing until some instance has run onCreate.
     */
    public static void finishActivity() {
        if (activity != null)
            activity.finish();
    }

    /**
     * Shows the controls overlay on a tap, fades it out after 5 seconds without input, turns
     * horizontal flings into next and previous, and may stop the dream on a double tap.
     */
    class ControlsGestureListener extends GestureDetector.SimpleOnGestureListener {

        private final View controls;
        private final Runnable hideSystemUi;
        /**
         * Starts true because the overlay is visible when the layout is created; the seek bar
         * listener reads it to decide whether a drag counts.
         */
        private boolean controlsVisible = true;

        public ControlsGestureListener(final View controls, final Runnable hideSystemUi) {
            this.controls = controls;
            this.hideSystemUi = hideSystemUi;
        }

        /**
         * Created on the UI thread together with the listener, so hideRunnable also runs there.
         */
        Handler hideHandler = new Handler();
        /**
         * Below KitKat the navigation bar is hidden again after the fade, because the immersive
         * sticky flag set in onCreate applies only from KitKat on.
         */
        Runnable hideRunnable = new Runnable() {
            @SuppressLint("NewApi")
            @Override
            public void run() {
                controlsVisible = false;
                AnimationHelper.runAnimation(controls.animate().alpha(0).setDuration(500),
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT
                                ? hideSystemUi : null);
            }
        };

        private void cancelHide() {
            hideHandler.removeCallbacks(hideRunnable);
        }

        /**
         * Removing the pending runnable first means repeated calls restart the 5 second countdown
         * instead of queuing several hides.
         */
        private void scheduleHide() {
            hideHandler.removeCallbacks(hideRunnable);
            hideHandler.postDelayed(hideRunnable, 5000);
        }

        /**
         * Fades the overlay back in over 500 ms and restarts the hide countdown.
         */
        final void showControls() {
            controlsVisible = true;
            AnimationHelper.runAnimation(controls.animate().alpha(1).setDuration(500).setStartDelay(0),
                    null);
            scheduleHide();
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            showControls();
            return true;
        }

        /**
         * A fling with more than 200 px of vertical travel is rejected. A swipe of over 100 px to
         * the left means next: the interrupt cuts the sleep short, so the loop advances at once. A
         * swipe to the right means previous: index drops by 2 because the loop adds 1 before
         * loading, e.g. showing 5, set to 3, loop loads 4. At index 1 the clamp gives 0, so the
         * loop loads 1 again. Any exception is printed and the fling is still consumed.
         */
        @Override
        public boolean onFling(MotionEvent start, MotionEvent finish, float velocityX,
                               float velocityY) {
            try {
                if (Math.abs(start.getY() - finish.getY()) > 200) {
                    return false; // too much up-down
                }
                if (start.getX() - finish.getX() > 100 && Math.abs(velocityX) > 50) {
                    scheduleHide();
                    slideThread.interrupt();
                } else if (finish.getX() - start.getX() > 100 && Math.abs(velocityX) > 50) {
                    scheduleHide();
                    index = Math.max(index - 2, 0);
                    slideThread.interrupt();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        /**
         * The "exitOnTimeClick" flag is read from the "config" preferences, not from the slideshow
         * ones.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (getSharedPreferences("config", MODE_PRIVATE)
                    .getBoolean("exitOnTimeClick", false)) {
                DayDream.stopDream();
            }
            return super.onDoubleTap(e);
        }
    }

    /**
     * Each seek bar step is 10 seconds. Progress 7 gives 70 s and shows "1 min 10 sec", 12 gives
     * 120 s and "2 min ", 6 gives exactly 60, which is not above 60 and shows "60 sec", and 0
     * shows "paused".
     */
    private void updateSpeedText(final TextView speedText, final int progress) {
        if (progress == 0) {
            speedText.setText("paused");
        } else if (progress * 10 > 60) {
            int rest = (progress * 10) % 60;
            if (rest == 0)
                speedText.setText((progress * 10) / 60 + " min ");
            else
                speedText.setText((progress * 10) / 60 + " min " + rest + " sec");
        } else {
            speedText.setText(progress * 10 + " sec");
        }
    }

    /**
     * Before Jelly Bean the text is simply replaced. Otherwise it fades to 0 over one second, the
     * text is swapped, a one-second animation with no target property is chained, and then it
     * fades back to the 0.5 alpha that onResume sets.
     */
    @Override
    public void onMinuteTick() {
        final TextView time = (TextView) findViewById(R.id.time);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            time.setText(new SimpleDateFormat(timeFormat).format(new Date(System.currentTimeMillis())));
        } else {
            AnimationHelper.runAnimation(time.animate().alpha(0).setDuration(1000),
                    new Runnable() {
                        @Override
                        public void run() {
                            time.setText(new SimpleDateFormat(timeFormat).format(new Date(System.currentTimeMillis())));
                            AnimationHelper.runAnimation(time.animate().setDuration(1000), new Runnable() {
                                @Override
                                public void run() {
                                    AnimationHelper.runAnimation(time.animate().alpha(.5f).setDuration(1000), null);
                                }
                            });
                        }
                    });
        }
    }

    @Override
    public void onDayChanged() {
    }

    @Override
    public Context asContext() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.slideshow);
        frontImage = (ImageView) findViewById(R.id.image1);
        backImage = (ImageView) findViewById(R.id.image2);

        // With the default zoom=true the layout's own scale type is kept; false switches both
        // views to FIT_CENTER so each whole image stays visible.
        final SharedPreferences prefs = getSharedPreferences("slideshow", MODE_PRIVATE);
        boolean zoom = prefs.getBoolean("zoom", true);
        if (!zoom) {
            frontImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            backImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }

        // Entries starting with "picasa_" are album ids; every other entry is treated as a
        // directory path.
        final Set<String> folders = prefs.getStringSet("folders", new HashSet<String>());
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo active = cm.getActiveNetworkInfo();
        // Only Wi-Fi or Ethernet counts as connected, so albums are skipped on mobile data or with
        // no network.
        final boolean connected = active != null && active.isAvailable() && active.isConnected() &&
                (active.getType() == ConnectivityManager.TYPE_WIFI
                        || active.getType() == ConnectivityManager.TYPE_ETHERNET);
        Uri contentUri = new Uri.Builder().scheme("content")
                .authority("com.google.android.gallery3d.GooglePhotoProvider")
                .appendPath("photos").build();
        for (String folder : folders) {
            if (folder.startsWith("picasa_")) {
                if (connected) {
                    // Each row whose album_id equals the entry with the prefix removed adds its
                    // content_url; a null cursor skips the folder.
                    Cursor cursor =
                            getContentResolver().query(contentUri, new String[]{"content_url"},
                                    "album_id = ?",
                                    new String[]{folder.replace("picasa_", "")},
                                    null);
                    if (cursor == null)
                        continue;
                    if (cursor.moveToFirst()) {
                        do {
                            imagePaths.add(cursor.getString(0));
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
            } else {
                // Lists one directory level only and keeps files whose extension matches
                // case-insensitively; listFiles returns null when the directory cannot be read.
                File f = new File(folder);
                if (f.exists() && f.isDirectory()) {
                    File[] files = f.listFiles(new FileFilter() {
                        public boolean accept(File p) {
                            if (p.isDirectory())
                                return false;
                            String nameLower = p.getName().toLowerCase();
                            if (nameLower.endsWith(".png") || nameLower.endsWith(".jpg") ||
                                    nameLower.endsWith(".jpeg")) {
                                return true;
                            }
                            return false;
                        }
                    });
                    if (files != null) {
                        for (File file : files) {
                            imagePaths.add(file.getAbsolutePath());
                        }
                    }
                }
            }
        }
        // With nothing to show, the message depends on connectivity, and the method returns before
        // any controls or the slide thread are set up.
        if (imagePaths.size() <= 0) {
            if (connected)
                Toast.makeText(this, "No images added", Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(this,
                        "No local images added and no WiFi connection available to load picasa images",
                        Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        final Display display = getWindowManager().getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        final View controls = findViewById(R.id.controls);
        final View decorView = getWindow().getDecorView();
        // Used below KitKat to hide the navigation bar once the controls have faded.
        final Runnable hideSystemUi = new Runnable() {
            @SuppressLint("NewApi")
            public void run() {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        };

        final ControlsGestureListener gestureListener =
                new ControlsGestureListener(controls, hideSystemUi);
        final GestureDetector detector = new GestureDetector(this, gestureListener);

        // Returning true for every event makes the frame receive the whole gesture, which the
        // detector needs in order to recognise flings and double taps.
        findViewById(R.id.frame).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                detector.onTouchEvent(event);
                return true;
            }
        });

        // The controls are visible at start, so the first 5 second hide countdown begins here.
        gestureListener.scheduleHide();

        // Below KitKat, when the system bars reappear, they are dimmed to low profile after 2
        // seconds and the controls are shown; from KitKat on, immersive sticky mode hides the
        // navigation bar instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            decorView.setOnSystemUiVisibilityChangeListener
                    (new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        decorView.setSystemUiVisibility(
                                                View.SYSTEM_UI_FLAG_LOW_PROFILE);
                                    }
                                }, 2000);
                                gestureListener.showControls();
                            }
                        }
                    });
        } else {
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }

        final TextView speedText = (TextView) findViewById(R.id.speedtext);
        SeekBar speed = (SeekBar) findViewById(R.id.speed);
        // The stored delay is in seconds, so it is divided by 10 to get a seek bar step; the
        // default of 20 gives progress 2.
        speed.setProgress(prefs.getInt("delay", 20) / 10);
        updateSpeedText(speedText, speed.getProgress());
        speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
                // Stops the hide countdown while dragging so the controls don't fade mid-drag.
                gestureListener.cancelHide();
            }

            // A drag only counts while the controls are visible; otherwise the bar snaps back to
            // the current delay. An accepted value is stored in delay, the interrupt applies it at
            // once and also ends a zero-delay wait, and the value is saved.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (gestureListener.controlsVisible) {
                    delay = seekBar.getProgress() * 10;
                    slideThread.interrupt();
                    gestureListener.scheduleHide();
                    prefs.edit().putInt("delay", delay).apply();
                } else {
                    // restore original value
                    seekBar.setProgress(delay / 10);
                    updateSpeedText(speedText, delay / 10);
                }
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateSpeedText(speedText, progress);
            }
        });

        // Advances at once by cutting the current sleep short.
        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gestureListener.scheduleHide();
                slideThread.interrupt();
            }
        });

        // Subtracts 2 because the loop adds 1 before loading, so the previous image is shown.
        findViewById(R.id.prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gestureListener.scheduleHide();
                index = Math.max(index - 2, 0);
                slideThread.interrupt();
            }
        });
    }

    /**
     * The cache directory holds the images that ImageLoadTask downloaded; each file is deleted and
     * any error is ignored.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // delete picasa cache images
        for (File f : getCacheDir().listFiles()) {
            try {
                f.delete();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Setting paused under the lock and then interrupting wakes the thread so it rereads the flag
     * and leaves its loop; onPostExecute also drops bitmaps while paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        synchronized (lock) {
            paused = true;
            if (slideThread != null) {
                slideThread.interrupt();
            }
        }
        if (getSharedPreferences("slideshow", MODE_PRIVATE).getBoolean("clock", false)) {
            TimeTickScheduler.getInstance(this).stop();
        }
    }

    /**
     * The delay is reread from preferences on every resume, and random mode is fixed when the
     * thread is created.
     */
    @Override
    protected void onResume() {
        super.onResume();
        DayDream.slideshowActive = true;
        delay = getSharedPreferences("slideshow", MODE_PRIVATE).getInt("delay", 20);
        synchronized (lock) {
            paused = false;
            try {
                // If the old thread is still alive because it has not yet seen paused, it keeps
                // running with its own random setting and no new thread is started.
                if (slideThread == null || !slideThread.isAlive()) {
                    final Random random =
                            getSharedPreferences("slideshow", MODE_PRIVATE).getBoolean("random",
                                    false)
                                    ? new Random() : null;
                    // created on the UI thread so that the loader tasks start there
                    final Handler handler = new Handler();
                    slideThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            boolean run;
                            synchronized (lock) {
                                run = !paused;
                            }
                            while (run) {
                                try {
                                    // Index is static, so the position survives a new activity
                                    // instance. In sequential mode the first image shown is at
                                    // index 1, not 0.
                                    // The wrap is part of the one assignment, so a queued load
                                    // never reads an index past the end.
                                    index = random == null ? (index + 1) % imagePaths.size() :
                                            random.nextInt(imagePaths.size());
                                    if (index >= imagePaths.size()) {
                                        index = 0;
                                    }
                                    // The loader must be started on the UI thread, so it is posted
                                    // through the handler; the Runnable reads the static index
                                    // when it runs.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            new ImageLoadTask().execute(imagePaths.get(index));
                                        }
                                    });
                                    // Delay is in seconds. An interrupt lands in the catch below,
                                    // after which paused is checked and the next pass advances
                                    // index.
                                    if (delay > 0) {
                                        Thread.sleep(delay * 1000);
                                    }
                                    // While the speed is 0, the thread waits here. An
                                    // interrupt from next, previous, the seek bar or onPause
                                    // leaves the wait.
                                    while (delay == 0) {
                                        Thread.sleep(10000);
                                    }
                                } catch (InterruptedException e) {
                                    // do nothing
                                }
                                // Reread under the same lock that onPause uses to set the flag.
                                synchronized (lock) {
                                    run = !paused;
                                }
                            }
                        }
                    });
                    slideThread.start();
                }
            } catch (Exception e) {
                // ignore
            }
        }
        // Lets the slideshow show over the lock screen, turn the screen on and keep it on.
        Window w = getWindow();
        w.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // System brightness 0–255 is turned into a percent plus 1. For example 128 gives 50.2,
        // rounded to 50, plus 1 is 51, which is above 10, so the window is set to 0.1; 20 gives
        // 7.8, rounded to 8, plus 1 is 9, and it is left alone. If the setting is missing, the
        // value stays at 100 and the window is dimmed.
        if (DayDream.dimScreen) {
            int currentDim = 100; // in percent
            try {
                currentDim = Math.round(
                        Settings.System.getInt(getContentResolver(),
                                Settings.System.SCREEN_BRIGHTNESS) * 100 / 255F) + 1;
            } catch (Settings.SettingNotFoundException snfe) {
                // ignore, keep 100
            }
            if (currentDim > 10) {
                WindowManager.LayoutParams lp = w.getAttributes();
                lp.screenBrightness = 0.1f;
                w.setAttributes(lp);
            }
        }
        // Clock style comes from the "config" preferences. The default pattern follows the system
        // 24-hour setting, and "KK" is the 0–11 hour. The text is set right away so it does not
        // wait for the first tick.
        if (getSharedPreferences("slideshow", Activity.MODE_PRIVATE)
                .getBoolean("clock", false)) {
            final SharedPreferences preferences = getSharedPreferences("config", MODE_PRIVATE);

            final TextView time = (TextView) findViewById(R.id.time);
            time.setBackgroundColor(preferences.getInt("bgColor", Color.BLACK));
            time.setAlpha(0.5f);
            timeFormat = preferences.getString("timeFormat",
                    DateFormat.is24HourFormat(this) ? "HH:mm" : "KK:mm");
            time.setTextColor(preferences.getInt("timeColor", Color.WHITE));
            time.setTextSize(preferences.getFloat("timeSize", 100f));
            time.setTypeface(DreamUtils
                            .getTypeface(getAssets(), preferences.getInt("timeFont", 2)),
                    preferences.getBoolean("timeBold", false) ? Typeface.BOLD : Typeface.NORMAL);
            ((TextView) findViewById(R.id.time)).setText(new SimpleDateFormat(timeFormat).format(
                    new Date(System.currentTimeMillis())));
            time.setVisibility(View.VISIBLE);
            TimeTickScheduler.getInstance(this).start();
        }
    }

    /**
     * Loads one path or URL into a Bitmap off the UI thread, then cross-fades it in on the UI
     * thread.
     */
    public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... urls) {
            String url = urls[0];
            // An http URL is copied into the cache directory under its last path segment, and the
            // local copy is then decoded. On an IOException the result is null, which makes
            // onPostExecute skip the slide.
            if (url.startsWith("http")) {
                File cacheFile = new File(getCacheDir(), url.substring(url.lastIndexOf("/")));
                // Both streams are closed whether the copy succeeds or throws.
                try (InputStream input = new BufferedInputStream(DreamUtils.openUrlConnection(url)
                            .getInputStream());
                     OutputStream output = new FileOutputStream(cacheFile)) {
                    DreamUtils.copyStream(input, output);
                    input.close();
                    output.close();
                    url = cacheFile.getAbsolutePath();
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }

            }
            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(url, options);
            final int height = options.outHeight;
            final int width = options.outWidth;
            options.inJustDecodeBounds = false;

            // Picks a power of two from the smaller of the height and width ratios against the
            // screen. With a 1080x1920 screen, a 6000x8000 image is at least twice the screen in
            // both directions and at least four times, but its height is under eight times, so the
            // sample size is 4. Past 32 times, the sample size is the floored height ratio.
            if (screenHeight < 1 || height < screenHeight * 2 || width < screenWidth * 2) {
                options.inSampleSize = 1;
            } else if (height < screenHeight * 4 || width < screenWidth * 4) {
                options.inSampleSize = 2;
            } else if (height < screenHeight * 8 || width < screenWidth * 8) {
                options.inSampleSize = 4;
            } else if (height < screenHeight * 16 || width < screenWidth * 16) {
                options.inSampleSize = 8;
            } else if (height < screenHeight * 32 || width < screenWidth * 32) {
                options.inSampleSize = 16;
            } else {
                options.inSampleSize = (int)Math.floor(height / (float) screenHeight);
            }
            // Assumes 4 bytes per pixel and divides by the sample size squared. A 6000x4000 image
            // at sample size 1 needs 96,000,000 bytes, at 2 it needs 24,000,000, and at 4 it needs
            // 6,000,000, which is below 20,971,520, so it stops at 4.
            while (width * height * 4 / (options.inSampleSize * options.inSampleSize)
                    > 20971520)
            // keep the decoded bitmap below 20 MB
            {
                options.inSampleSize *= 2;
            }
            try {
                // A rotated image is decoded first and then copied through a rotation matrix with
                // filtering.
                int rotate = getExifRotation(url);
                if (rotate > 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotate);
                    Bitmap bm = BitmapFactory.decodeFile(url, options);
                    try {
                        return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix,
                                true);
                    } catch (IllegalArgumentException iae) {
                        // retry with a slightly smaller region, then with the original bounds
                        try {
                            return Bitmap.createBitmap(bm, 0, 0, bm.getWidth() - 1,
                                    bm.getHeight() - 1, matrix, true);
                        } catch (IllegalArgumentException iae2) {
                            return Bitmap.createBitmap(bm, 0, 0, height, width, matrix, true);
                        }
                    }
                } else {
                    return BitmapFactory.decodeFile(url, options);
                }
            } catch (Throwable t) {
                // can be out of memory error
                return null;
            }
        }

        /**
         * Bitmaps are dropped while paused. A null result interrupts the thread so the next slide
         * comes at once instead of after the full delay. Otherwise the new bitmap goes into the
         * hidden view, the visible view fades out over one second and then has its bitmap cleared,
         * and the hidden view fades in over the same second.
         */
        @Override
        protected void onPostExecute(final Bitmap bm) {
            boolean run;
            synchronized (lock) {
                run = !paused;
            }
            if (run) {
                if (bm == null) {
                    slideThread.interrupt();
                } else {
                    if (frontImage.getAlpha() > 0) {
                        backImage.setImageBitmap(bm);
                        AnimationHelper.runAnimation(
                                frontImage.animate().alpha(0).setDuration(1000), new Runnable() {
                                    @Override
                                    public void run() {
                                        frontImage.setImageBitmap(null);
                                    }
                                });
                        AnimationHelper.runAnimation(
                                backImage.animate().alpha(1).setDuration(1000), null);
                    } else {
                        frontImage.setImageBitmap(bm);
                        AnimationHelper.runAnimation(
                                backImage.animate().alpha(0).setDuration(1000), new Runnable() {
                                    @Override
                                    public void run() {
                                        backImage.setImageBitmap(null);
                                    }
                                });
                        AnimationHelper.runAnimation(
                                frontImage.animate().alpha(1).setDuration(1000), null);
                    }
                }
            }
        }
    }
}
