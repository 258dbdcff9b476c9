/*
 * Shows a photo slideshow as an Android DreamService, with an optional clock overlay.
 * onAttachedToWindow gathers image paths from local folders and, on Wi-Fi or Ethernet, from a
 * content provider. It wires up the touch, seek bar and button controls and builds a background
 * thread without starting it. onDreamingStarted starts that thread and the clock, and
 * onDreamingStopped sets stopped and interrupts the thread. Each loop of the thread picks an
 * index, posts a BitmapLoadTask to the main thread and sleeps delaySeconds, and any interrupt cuts
 * the sleep short; each loaded bitmap cross-fades between two stacked ImageViews. The static
 * fields are shared by the thread, the UI listeners and the load task.
 */
package de.prinomex.ultimateDayDream;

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
import android.os.Handler;
import android.service.dreams.DreamService;
import android.text.format.DateFormat;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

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

public class SlideshowOreo extends DreamService implements ClockHost {

    /**
     * Index of the image loaded last. The slideshow thread rewrites it before each load, and
     * previous or a right fling subtract 2 so that the thread's next +1 lands one image back.
     */
    private static volatile int currentIndex = 0;
    /**
     * Built in onAttachedToWindow and started in onDreamingStarted; the next and previous buttons,
     * flings, the seek bar and failed loads interrupt it to end its current wait.
     */
    private static Thread slideshowThread;
    /**
     * Two stacked views for the cross-fade; onPostExecute treats the one with alpha above 0 as the
     * visible one.
     */
    private static ImageView imageFront, imageBack;

    /**
     * Set in onDreamingStopped so the thread leaves its loop and onPostExecute drops late bitmaps;
     * cleared again in onDreamingStarted.
     */
    private static volatile boolean stopped = false;
    /**
     * Seconds between images, stored as seek bar progress times 10; 0 means paused, and the thread
     * then polls instead of advancing.
     */
    private static volatile int delaySeconds;

    /**
     * Display size in pixels, read by BitmapLoadTask to choose a sample size; while it is still 0
     * the screenHeight < 1 check decodes at full size.
     */
    private static int screenWidth, screenHeight;

    /**
     * SimpleDateFormat pattern for the clock, set in onDreamingStarted and read by onMinuteTick
     * and ClockTickRunnable.
     */
    static String timeFormat;

    /**
     * Get the rotation needed to rotate the image to its upright orientation
     * according to the EXIF data
     *
     * @param imagePath the path to the image
     * @return the rotation in degree;
     */
    private static int getExifRotation(final String imagePath) {
        // Any failure reading the file or its EXIF data leaves this at 0, so the image is then
        // shown unrotated.
        int rotate = 0;
        try {

            File imageFile = new File(imagePath);
            ExifInterface exif = new ExifInterface(
                    imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            // Only the three plain rotations are mapped; mirrored orientations and a missing tag
            // (read as ORIENTATION_NORMAL) give 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }

        } catch (final Exception e) {
            e.printStackTrace();
        }
        return rotate;

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Interactive mode keeps a touch from ending the dream, so taps and swipes can drive the
        // controls.
        setInteractive(true);
        setFullscreen(true);

        LayoutInflater li =
                (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View v = li.inflate(R.layout.slideshow, null);

        imageFront = (ImageView) v.findViewById(R.id.image1);
        imageBack = (ImageView) v.findViewById(R.id.image2);

        // Zoom, folders, random, delay and clock come from the slideshow preference file; the
        // clock's look and exitOnTimeClick come from the config file.
        final SharedPreferences prefs = getSharedPreferences("slideshow", MODE_PRIVATE);
        // zoom defaults to true and keeps the scale type set in the layout; turning it off fits
        // the whole image with FIT_CENTER.
        if (!prefs.getBoolean("zoom", true)) {
            imageFront.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageBack.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        // Each entry is either a local directory path or a remote album id carrying the picasa_
        // prefix.
        Set<String> folders = prefs.getStringSet("folders", new HashSet<String>());

        boolean wifi;
        {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo aNet = cm.getActiveNetworkInfo();
            // Only an available, connected Wi-Fi or Ethernet network counts; on mobile data or
            // with no network, remote albums are skipped.
            wifi = aNet != null && aNet.isAvailable() && aNet.isConnected() &&
                    (aNet.getType() == ConnectivityManager.TYPE_WIFI ||
                            aNet.getType() == ConnectivityManager.TYPE_ETHERNET);
        }

        Uri baseUri = new Uri.Builder()
                .scheme("content")
                .authority("com.google.android.gallery3d.GooglePhotoProvider")
                .appendPath("photos")
                .build();

        final List<String> paths = new ArrayList<>();

        for (String folder : folders) {
            if (folder.startsWith("picasa_")) {
                if (wifi) {
                    // Asks for the content_url column of the album whose id follows the prefix,
                    // e.g. the entry picasa_123 queries album_id = 123; the returned values are
                    // http URLs that BitmapLoadTask downloads.
                    Cursor c = getContentResolver()
                            .query(baseUri, new String[]{"content_url"},
                                    "album_id = ?", new String[]{folder.replace("picasa_", "")},
                                    null);
                    // A null cursor skips only this album; the other folders are still read.
                    if (c == null) continue;
                    if (c.moveToFirst()) {
                        do {
                            paths.add(c.getString(0));
                        } while (c.moveToNext());
                    }
                    c.close();
                }
            } else {
                File f = new File(folder);
                if (f.exists() && f.isDirectory()) {
                    // Takes only files directly in the folder whose names end in .png, .jpg or
                    // .jpeg in any letter case; subfolders are not searched.
                    final File[] images = f.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            if (pathname.isDirectory()) return false;
                            else {
                                final String name = pathname.getName().toLowerCase();
                                return name.endsWith(".png") || name.endsWith(".jpg") ||
                                        name.endsWith(".jpeg");
                            }
                        }
                    });
                    // listFiles returns null when the directory cannot be read.
                    if (images != null) {
                        for (File file : images) {
                            paths.add(file.getAbsolutePath());
                        }
                    }
                }
            }
        }
        // With no paths the dream ends at once. The message differs by whether remote albums could
        // have been read.
        if (paths.size() <= 0) {
            if (wifi) {
                Toast.makeText(this, "No images added", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this,
                        "No local images added and no WiFi connection available " +
                                "to load picasa images", Toast.LENGTH_LONG).show();
            }
            finish();
            return;
        }

        // Stored statically so BitmapLoadTask can compare image sizes against the screen.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        // A null Random selects sequential order; the slideshow thread branches on it.
        final Random random =
                prefs.getBoolean("random", false) ? new Random() : null;

        // Created on the main thread, so runnables posted from the slideshow thread start each
        // BitmapLoadTask there.
        final Handler handler = new Handler();

        slideshowThread = new Thread(new Runnable() {

            @Override
            public void run() {
                while (!stopped) {
                    try {
                        // Sequential mode adds 1 and wraps to 0 at the end, in one step, so a
                        // queued load never reads an index past the end. Random mode may pick
                        // the same image twice in a row.
                        currentIndex = random == null ? (currentIndex + 1) % paths.size()
                                : random.nextInt(paths.size());
                        if (currentIndex >= paths.size()) currentIndex = 0;

                        // currentIndex is read when the posted runnable runs, not when it is
                        // posted, so a previous or fling that happens in between changes which
                        // image loads.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                new BitmapLoadTask().execute(paths.get(currentIndex));
                            }
                        });

                        // E.g. a delay of 20 sleeps 20000 ms. An interrupt that arrives while the
                        // thread is not sleeping stays pending and makes this sleep throw at once,
                        // so a skip is not lost.
                        if (delaySeconds > 0) Thread.sleep(delaySeconds * 1000);

                        // While paused, the thread polls every 10 s. An interrupt from next,
                        // previous, the seek bar or the stop leaves the wait.
                        while (delaySeconds == 0) {
                            Thread.sleep(10000);
                        }
                    } catch (final InterruptedException e) {
                    }
                }
            }
        });

        final View controls = v.findViewById(R.id.controls);
        final View decorView = getWindow().getDecorView();
        // onHide hides the navigation bar once the controls have faded out; ControlsFader passes
        // it on only before KitKat, which has no immersive mode.
        final ControlsFader fader = new ControlsFader(controls, new Runnable() {

            @Override
            public void run() {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        });

        final GestureDetector detector = new GestureDetector(SlideshowOreo.this, fader);
        // Every touch on the frame is fed to the gesture detector and reported as handled.
        v.findViewById(R.id.frame).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                detector.onTouchEvent(event);
                return true;
            }
        });
        // The controls start visible and fade out after 5 s unless touched again.
        fader.scheduleHide();
        // Before KitKat, SystemUiListener dims the bars again whenever they reappear and shows the
        // controls with them; from KitKat, sticky immersive mode lets the navigation bar return
        // only briefly after a swipe.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            decorView.setOnSystemUiVisibilityChangeListener(
                    new SystemUiListener(this, decorView, fader));
        } else {
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }

        final TextView speedText = (TextView) v.findViewById(R.id.speedtext);
        final SeekBar seekBar = (SeekBar) v.findViewById(R.id.speed);
        // The bar counts in tens of seconds: the default delay of 20 gives progress 2.
        seekBar.setProgress(prefs.getInt("delay", 20) / 10);
        showDelayText(speedText, seekBar.getProgress());
        seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // A drag counts only while the controls are visible; otherwise the bar and
                        // its label go back to the current delay.
                        if (fader.visible) {
                            // E.g. progress 3 gives 30 s and progress 0 gives 0, which pauses the
                            // slideshow.
                            delaySeconds = seekBar.getProgress() * 10;
                            // The interrupt makes the thread load the next image at once and then
                            // wait with the new delay.
                            slideshowThread.interrupt();
                            fader.scheduleHide();
                            prefs.edit().putInt("delay", delaySeconds).apply();
                        } else {
                            seekBar.setProgress(delaySeconds / 10);
                            showDelayText(speedText, delaySeconds / 10);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Keeps the controls on screen while the thumb is held;
                        // onStopTrackingTouch schedules the hide again.
                        fader.cancelHide();
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        showDelayText(speedText, progress);
                    }
                });

        v.findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fader.scheduleHide();
                // Cutting the current wait short makes the thread advance one image now.
                slideshowThread.interrupt();
            }
        });

        v.findViewById(R.id.prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fader.scheduleHide();
                // Subtracting 2 offsets the thread's +1: index 5 becomes 3 and image 4 loads next;
                // from 0 or 1 it clamps to 0 and image 1 loads. In random mode the thread replaces
                // the value with a random pick anyway.
                currentIndex -= 2;
                if (currentIndex < 0) {
                    currentIndex = 0;
                }
                slideshowThread.interrupt();
            }
        });

        setContentView(v);
    }

    /**
     * Animate the fade in and fade out of the controls
     */
    class ControlsFader extends GestureDetector.SimpleOnGestureListener {
        private final View controls;
        private final Runnable onHide;
        /**
         * True from showControls until hideTask runs; the seek bar reads it to decide whether a
         * drag is applied.
         */
        private boolean visible = true;
        Handler handler = new Handler();
        Runnable hideTask = new Runnable() {

            @Override
            public void run() {
                visible = false;
                // Marks the controls hidden before the fade starts, so a seek bar drag ending
                // during the fade is already reverted.
                AnimationHelper.runAnimation(
                        controls.animate().alpha(0).setDuration(500),
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? onHide : null);
            }
        };

        public ControlsFader(View controls, Runnable onHide) {
            this.controls = controls;
            this.onHide = onHide;
        }

        private void cancelHide() {
            handler.removeCallbacks(hideTask);
        }

        private void scheduleHide() {
            // Removing first keeps at most one pending hide, so each call restarts the 5 s
            // countdown.
            handler.removeCallbacks(hideTask);
            handler.postDelayed(hideTask, 5000);
        }

        /**
         * Animate the controls to alpha 1
         */
        final void showControls() {
            visible = true;
            AnimationHelper.runAnimation(
                    controls.animate().alpha(1).setDuration(500).setStartDelay(0), null);
            scheduleHide();
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Double tap ends the dream only when exitOnTimeClick is set in the config
            // preferences.
            if (getSharedPreferences("config", MODE_PRIVATE)
                    .getBoolean("exitOnTimeClick", false)) finish();
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            // Any exception is logged and the fling is still reported as handled.
            try {
                // Swipes with more than 200 px of vertical travel are ignored.
                if (Math.abs(e1.getY() - e2.getY()) > 200) return false;
                // A leftward swipe over 100 px with horizontal speed above 50 skips ahead; a
                // rightward one goes back with the same minus-2 step as the previous button.
                if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 50) {
                    scheduleHide();
                    slideshowThread.interrupt();
                } else if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 50) {
                    scheduleHide();
                    currentIndex -= 2;
                    if (currentIndex < 0) {
                        currentIndex = 0;
                    }
                    slideshowThread.interrupt();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A single tap brings the controls back and restarts their 5 s hide timer.
            showControls();
            return true;
        }
    }

    /**
     * Turns seek bar progress, in tens of seconds, into a label: 0 gives "paused", 2 gives "20
     * sec", 6 gives "60 sec" since minutes start above 60, 9 gives "1 min 30 sec", and 12 gives "2
     * min " with a trailing space.
     */
    private void showDelayText(TextView text, int value) {
        if (value == 0) {
            text.setText("paused");
        } else {
            value = value * 10;
            if (value > 60) {
                int seconds = value % 60;
                if (seconds == 0) {
                    text.setText(value / 60 + " min ");
                } else {
                    text.setText(value / 60 + " min " + seconds + " sec");
                }
            } else {
                text.setText(value + " sec");
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Deletes the files in the cache directory, including the images BitmapLoadTask downloads;
        // a failed delete is ignored.
        for (File f : getCacheDir().listFiles()) {
            try {
                f.delete();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onDreamingStarted() {
        super.onDreamingStarted();
        // Reloads the delay each time dreaming starts, 20 s by default.
        delaySeconds = getSharedPreferences("slideshow", MODE_PRIVATE).getInt("delay", 20);
        stopped = false;
        try {
            // Thread.start throws if this thread object was ever started before; the catch ignores
            // that and any other exception.
            if (!slideshowThread.isAlive()) {
                slideshowThread.start();
            }
        } catch (Exception e1) {
            // already started
        }
        // The clock is switched on by the slideshow preferences but styled from the config
        // preferences.
        if (getSharedPreferences("slideshow", MODE_PRIVATE).getBoolean("clock", false)) {
            final SharedPreferences prefs = getSharedPreferences("config", MODE_PRIVATE);
            TextView clockView = (TextView) findViewById(R.id.time);
            if (clockView != null) {
                clockView.setBackgroundColor(prefs.getInt("bgColor", Color.BLACK));
                // Half opacity is the clock's resting level: each minute tick fades it to 0 and
                // back to 0.5.
                clockView.setAlpha(0.5f);

                // The default pattern follows the system 12/24-hour setting; KK gives hours 00 to
                // 11.
                timeFormat = prefs.getString("timeFormat",
                        DateFormat.is24HourFormat(this) ? "HH:mm" : "KK:mm");
                clockView.setTextColor(prefs.getInt("timeColor", Color.WHITE));
                clockView.setTextSize(prefs.getFloat("timeSize", 100));
                clockView.setTypeface(
                        DreamUtils.getTypeface(getAssets(), prefs.getInt("timeFont", 2)),
                        prefs.getBoolean("timeBold", false) ? Typeface.BOLD : Typeface.NORMAL);
                clockView.setText(
                        new SimpleDateFormat(timeFormat).format(new Date(System.currentTimeMillis())));
                clockView.setVisibility(View.VISIBLE);
                // Registers for minute ticks with this service as the ClockHost; onDreamingStopped
                // stops it when the clock preference is set.
                TimeTickScheduler.getInstance(this).start();
            }
        }
    }

    @Override
    public void onDreamingStopped() {
        super.onDreamingStopped();
        // stopped is set before the interrupt, so the woken thread sees it and leaves its loop
        // instead of loading another image.
        stopped = true;
        if (slideshowThread != null) {
            slideshowThread.interrupt();
        }
        if (getSharedPreferences("slideshow", MODE_PRIVATE).getBoolean("clock", false)) {
            TimeTickScheduler.getInstance(this).stop();
        }
    }

    /**
     * Turns one path into a Bitmap off the main thread, then cross-fades it in on the main thread;
     * http paths are downloaded into the cache directory first.
     */
    private class BitmapLoadTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... params) {
            String path = params[0];
            if (path.startsWith("http")) {
                // The cache file takes its name from the URL's last segment, e.g. a URL ending in
                // /a/b.jpg gives b.jpg in the cache directory, so different URLs with the same
                // last segment reuse one file.
                File output = new File(getCacheDir(), path.substring(path.lastIndexOf("/")));
                // Both streams are closed whether the copy succeeds or throws.
                try (InputStream in = new BufferedInputStream(
                            DreamUtils.openUrlConnection(path).getInputStream());
                     OutputStream out = new FileOutputStream(output)) {
                    DreamUtils.copyStream(in, out);
                    in.close();
                    out.close();
                    // From here on, path names the local copy, which the decode and the EXIF check
                    // both read.
                    path = output.getAbsolutePath();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed download gives null, which onPostExecute turns into an interrupt so
                    // the thread moves on.
                    return null;
                }
            }

            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            options.inJustDecodeBounds = true;
            // The bounds-only decode fills outWidth and outHeight without allocating pixels; when
            // the file cannot be decoded they are set to -1.
            BitmapFactory.decodeFile(path, options);
            int height = options.outHeight;
            int width = options.outWidth;
            options.inJustDecodeBounds = false;
            // Picks the largest power of two up to 16 that keeps both decoded sides at least
            // screen size. E.g. on a 1920x1080 screen a 6000x4000 image is at least twice the
            // screen but 4000 < 4320, so the sample is 2 and it decodes to 3000x2000; with no
            // screen size yet it decodes at full size.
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
                // Past 32 times the screen on both sides, the height ratio is used directly, e.g.
                // 40 for an image 40 screens tall; the decoder rounds it down to a power of two.
                options.inSampleSize = (int) Math.floor((float) height / screenHeight);
            }

            // dont use more than 20MB
            while (width * height * 4 / (options.inSampleSize * options.inSampleSize) >
                    20 * 1024 * 1024) {
                // Doubles until width*height*4 bytes over the sample squared is at most 20 MiB;
                // e.g. 8000x6000 is 192,000,000 bytes at sample 1, so it doubles from 1 to 2 to 4,
                // leaving 12,000,000 bytes.
                options.inSampleSize = options.inSampleSize * 2;
            }

            try {
                // A positive rotation decodes first and then copies the bitmap through a rotation
                // matrix; otherwise the decode alone is returned.
                int rotate = getExifRotation(path);
                if (rotate > 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotate);
                    Bitmap scaled = BitmapFactory.decodeFile(path, options);
                    // createBitmap may reject the bounds, retry with smaller ones
                    try {
                        return Bitmap.createBitmap(scaled, 0, 0, scaled.getWidth(),
                                scaled.getHeight(), matrix, true);
                    } catch (IllegalArgumentException e) {
                        try {
                            return Bitmap.createBitmap(scaled, 0, 0, scaled.getWidth() - 1,
                                    scaled.getHeight() - 1, matrix, true);
                        } catch (IllegalArgumentException e2) {
                            return Bitmap.createBitmap(scaled, 0, 0, height, width, matrix,
                                    true);
                        }
                    }
                } else {
                    return BitmapFactory.decodeFile(path, options);
                }
            } catch (Throwable t) {
                // Any failure, OutOfMemoryError included, returns null, and the thread then skips
                // to the next image.
                return null;
            }
        }

        @Override
        protected void onPostExecute(final Bitmap result) {
            // Bitmaps that arrive after dreaming stopped are dropped.
            if (!stopped) {
                if (result == null) {
                    slideshowThread.interrupt();
                } else {
                    // The opaque view fades out over 1 s while the other, holding the new bitmap,
                    // fades in; the outgoing view lets go of its bitmap when its fade ends, so the
                    // next result goes into that view.
                    if (imageFront.getAlpha() > 0) {
                        imageBack.setImageBitmap(result);
                        AnimationHelper.runAnimation(
                                imageFront.animate().alpha(0).setDuration(1000), new Runnable() {
                                    @Override
                                    public void run() {
                                        imageFront.setImageBitmap(null);
                                    }
                                });
                        AnimationHelper
                                .runAnimation(imageBack.animate().alpha(1).setDuration(1000), null);
                    } else {
                        imageFront.setImageBitmap(result);
                        AnimationHelper.runAnimation(
                                imageBack.animate().alpha(0).setDuration(1000), new Runnable() {
                                    @Override
                                    public void run() {
                                        imageBack.setImageBitmap(null);
                                    }
                                });
                        AnimationHelper
                                .runAnimation(imageFront.animate().alpha(1).setDuration(1000), null);
                    }
                }
            }
        }
    }

    @Override
    public void onMinuteTick() {
        // Before Jelly Bean the text is simply replaced. Otherwise the clock fades to 0 over 1 s,
        // then ClockTickRunnable sets the new time and ClockFadeRunnable returns it to 0.5.
        final TextView clockView = (TextView) findViewById(R.id.time);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            clockView.setText(new SimpleDateFormat(timeFormat).format(new Date(System.currentTimeMillis())));
        } else {
            AnimationHelper.runAnimation(
                    clockView.animate().alpha(0).setDuration(1000),
                    new ClockTickRunnable(this, clockView));
        }
    }

    @Override
    public void onDayChanged() {
    }

    @Override
    public Context asContext() {
        // TimeTickScheduler registers and unregisters its tick receiver on this Context.
        return this;
    }
}
