/*
 * Test helpers that drive the app under Robolectric. resetDream clears static state that the app
 * keeps between tests. start and followStartedActivity build activities from explicit or recorded
 * intents. startDream creates a DreamService, gives it an activity's window by reflection and runs
 * its attach and start callbacks. idle and idleUntil advance the paused main looper so that posted
 * work and timers run, and texts and screenshot read what a window shows.
 */
package de.prinomex.ultimateDayDream;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.service.dreams.DreamService;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.prinomex.ultimateDayDream.modules.RSSActivity;
import de.prinomex.ultimateDayDream.modules.SlideshowActivity;
import de.prinomex.ultimateDayDream.modules.dashclock.DashClockRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the parts of Android that Robolectric leaves to the caller: it starts the app's activities
 * that the app asked for, gives a dream the window of an activity (as Android 15 does with its
 * DreamActivity), and reads what a window shows.
 */
public final class AppHost {

    private AppHost() {
    }

    /**
     * Robolectric keeps the static fields of the app's classes from one test to the next, where
     * Android would start a fresh process: the dream's are cleared.
     */
    public static void resetDream() {
        DayDream.running = false;
        DayDream.dimScreen = false;
        // The private static fields are set by name, so renaming one in the app breaks these calls
        // at run time rather than at compile time.
        ReflectionHelpers.setStaticField(DayDream.class, "instance", null);
        ReflectionHelpers.setStaticField(DreamWrapper.class, "dream", null);
        ReflectionHelpers.setStaticField(RSSActivity.class, "activity", null);
        ReflectionHelpers.setStaticField(SlideshowActivity.class, "activity", null);
        ReflectionHelpers.setStaticField(DashClockRegistry.class, "extensionCache", null);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static <T extends Activity> ActivityController<T> start(final Class<T> cls) {
        // setup runs create, start, postCreate, resume and visible, so the activity is fully shown
        // when it is returned.
        return Robolectric.buildActivity(cls, new Intent(app(), cls)).setup();
    }

    /**
     * Starts the next activity that the app asked for, when it is one of the app's own; null when
     * there is none.
     */
    @SuppressWarnings("unchecked")
    public static ActivityController<Activity> followStartedActivity() throws ClassNotFoundException {
        // Each call takes the next intent from the app's queue of started activities, so repeated
        // calls follow a chain of starts.
        final Intent intent = shadowOf(app()).getNextStartedActivity();
        // An empty queue, an implicit intent or an intent for another package gives null; a
        // foreign intent is still taken off the queue.
        if (intent == null || intent.getComponent() == null
                || !intent.getComponent().getPackageName().equals(app().getPackageName())) {
            return null;
        }
        final Class<? extends Activity> cls =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // The recorded intent is passed on so that the activity sees its extras.
        return (ActivityController<Activity>) Robolectric.buildActivity(cls, intent).setup();
    }

    /**
     * Starts a dream as Android does: its window is that of a started activity.
     */
    public static <T extends DreamService> T startDream(final Class<T> cls) {
        // Only create is run on the service; the rest of the dream lifecycle is played by hand
        // below.
        final T dream = Robolectric.buildService(cls).create().get();
        // a dream's activity has no title bar
        final ActivityController<Activity> host = Robolectric.buildActivity(Activity.class);
        // The theme is set before setup creates the window, because a theme applied later would
        // not change the window already made.
        host.get().setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        final Activity window = host.setup().get();
        // mWindow and mActivity are private fields of DreamService; filling them makes getWindow
        // and the dream's activity refer to this real window.
        ReflectionHelpers.setField(DreamService.class, dream, "mWindow", window.getWindow());
        ReflectionHelpers.setField(DreamService.class, dream, "mActivity", window);
        // Called in the order Android uses: first attached to the window, then dreaming started.
        dream.onAttachedToWindow();
        dream.onDreamingStarted();
        // 100 ms of looper time lets the work the dream posted run before the caller looks.
        idle(Duration.ofMillis(100));
        return dream;
    }

    public static void idle(final Duration duration) {
        // idleFor moves Robolectric's clock forward, so timers due within the duration fire
        // without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * Runs the main looper until the worker threads that posted to it are done, at most for the
     * given time.
     */
    public static void idleUntil(final java.util.function.BooleanSupplier done, final long millis)
            throws InterruptedException {
        // Real time, not looper time, bounds the wait, because the worker threads run on the real
        // clock.
        final long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives worker threads time to post, since idling the looper alone
            // does not make them progress.
            Thread.sleep(20);
        }
        // A last idle runs anything posted just before done turned true or the time ran out.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The texts of the visible text views below root, in layout order.
     */
    public static List<String> texts(final View root) {
        final List<String> texts = new ArrayList<String>();
        collect(root, texts);
        return texts;
    }

    private static void collect(final View v, final List<String> texts) {
        // A hidden view hides its children too, so the whole subtree is skipped.
        if (v.getVisibility() != View.VISIBLE) return;
        // Empty texts are left out, so a blank label adds no entry.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            texts.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }

    /**
     * Draws the window of the activity into a PNG file.
     */
    public static File screenshot(final Activity activity, final File file) throws IOException {
        final View root = activity.getWindow().getDecorView();
        // A window that is not laid out yet has a width or height of 0; the minimum of 1 keeps
        // createBitmap from throwing.
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()),
                Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
