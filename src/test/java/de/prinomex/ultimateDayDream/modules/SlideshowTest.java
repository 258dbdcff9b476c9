/*
 * Checks the slideshow in SlideshowActivity and in the SlideshowOreo dream, using image files
 * written into a temporary folder. Each image is 30 px high and its width is read from characters
 * 1–2 of its name, so the bitmap width shows which file is in front. The folder, the delay and the
 * clock setting go into the "slideshow" preferences before anything starts. The front picture is
 * read from whichever of two cross-fading ImageViews is visible. The slide thread is a static
 * field, so it is reset before each test and joined after it, and two tests check that pausing or
 * stopping the dream ends it.
 */
package de.prinomex.ultimateDayDream.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import de.prinomex.ultimateDayDream.AppHost;
import de.prinomex.ultimateDayDream.R;
import de.prinomex.ultimateDayDream.SlideshowOreo;
import de.prinomex.ultimateDayDream.stubs.FeedServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

/** SlideshowActivity and the SlideshowOreo dream show the chosen folder's images. */
@RunWith(RobolectricTestRunner.class)
public class SlideshowTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ActivityController<SlideshowActivity> controller;

    @Before
    public void setUp() {
        // The index fields are static and survive between tests in the same JVM, so each test
        // resets them to start at the first image.
        ReflectionHelpers.setStaticField(SlideshowActivity.class, "index", 0);
        ReflectionHelpers.setStaticField(SlideshowOreo.class, "currentIndex", 0);
    }

    @After
    public void tearDown() throws InterruptedException {
        // Pausing ends the slide thread, and the join of up to 15 s keeps it from running into the
        // next test.
        if (controller != null) controller.pause();
        final Thread t = ReflectionHelpers.getStaticField(SlideshowActivity.class, "slideThread");
        if (t != null) t.join(15000);
    }

    /** Writes images w x 30 (EXIF orientation 6 for a .jpg) and chooses their folder. */
    private String folder(final String... names) throws Exception {
        final File dir = tmp.newFolder();
        for (final String n : names) {
            // For "p40.png" the width is 40 and the height 30. The last argument is the EXIF
            // orientation 6, which the helper writes only for a .jpg.
            FeedServer.writeImage(new File(dir, n), Integer.parseInt(n.substring(1, 3)), 30, 0x336699, 6);
        }
        return dir.getPath();
    }

    /** Chooses the folder at the slowest speed, so only the buttons step. */
    private static void choose(final String folder, final boolean clock) {
        // A delay of 360 is the slowest speed, so in the activity tests only the buttons change
        // the picture.
        AppHost.app().getSharedPreferences("slideshow", 0).edit().putStringSet("folders",
                Collections.singleton(folder)).putInt("delay", 360).putBoolean("clock", clock).commit();
    }

    private Window start(final boolean clock, final String folder) {
        choose(folder, clock);
        controller = AppHost.start(SlideshowActivity.class);
        return controller.get().getWindow();
    }

    /** The picture in front, once a new one arrived and faded in. */
    private static Bitmap shown(final Window w, final Bitmap before) throws InterruptedException {
        // Waits up to 15 s for a bitmap other than before, then 1.5 s for its fade-in to finish.
        AppHost.idleUntil(() -> front(w) != null && front(w) != before, 15000);
        AppHost.idle(Duration.ofMillis(1500));
        return front(w);
    }

    /** The picture in front after 3 s of loading and fading. */
    private static Bitmap settled(final Window w) throws InterruptedException {
        // A condition that is never true makes idleUntil run its whole 1500 ms.
        AppHost.idleUntil(() -> false, 1500);
        AppHost.idle(Duration.ofMillis(1500));
        return front(w);
    }

    private static Bitmap front(final Window w) {
        // image1 is checked first. A view counts as in front only if it is partly visible and
        // holds a bitmap.
        for (final int id : new int[]{R.id.image1, R.id.image2}) {
            final ImageView v = (ImageView) w.findViewById(id);
            if (v.getAlpha() > 0 && v.getDrawable() instanceof BitmapDrawable) {
                return ((BitmapDrawable) v.getDrawable()).getBitmap();
            }
        }
        return null;
    }

    @Test
    public void buttonsAndSpeedBarStepThroughTheFolderUnderTheClock() throws Exception {
        // Widths of 40, 50 and 60 make every picture distinct. Next moves to a new width, and prev
        // returns to the first.
        final Window w = start(true, folder("p40.png", "p50.png", "p60.png"));
        final Bitmap first = shown(w, null);
        w.findViewById(R.id.next).performClick();
        final Bitmap second = shown(w, first);
        assertNotEquals(first.getWidth(), second.getWidth());
        w.findViewById(R.id.prev).performClick();
        assertEquals(first.getWidth(), shown(w, second).getWidth());
        final TextView time = (TextView) w.findViewById(R.id.time);
        assertEquals(TextView.VISIBLE, time.getVisibility());
        assertTrue(time.getText().toString().matches("\\d\\d:\\d\\d"));

        final SeekBar bar = (SeekBar) w.findViewById(R.id.speed);
        // The listener is called around setProgress in the same order as during a user drag. The
        // stored delay is progress × 10, so 9 gives 90 and 0 gives 0, which shows as "paused".
        final SeekBar.OnSeekBarChangeListener user = shadowOf(bar).getOnSeekBarChangeListener();
        for (final int progress : new int[]{9, 0}) {
            user.onStartTrackingTouch(bar);
            bar.setProgress(progress);
            user.onStopTrackingTouch(bar);
            assertEquals(progress * 10, AppHost.app().getSharedPreferences("slideshow", 0).getInt("delay", -1));
        }
        assertEquals("paused", ((TextView) w.findViewById(R.id.speedtext)).getText().toString());
        // Stopping the drag makes the slideshow step once, so this waits until that step has
        // settled before the next click is measured.
        final Bitmap last = settled(w); // after the bar's own step
        w.findViewById(R.id.next).performClick();
        assertNotEquals(last.getWidth(), shown(w, last).getWidth());
        // paused, the slide thread still ends with the screen, so the next one starts its own
        controller.pause();
        // Even while paused, the slide thread must end within 5 s of the pause.
        assertEnds(ReflectionHelpers.getStaticField(SlideshowActivity.class, "slideThread"));
    }

    private static void assertEnds(final Thread t) throws InterruptedException {
        t.join(5000);
        assertFalse(t.isAlive());
    }

    @Test
    public void exifRotationIsApplied() throws Exception {
        final Bitmap b = shown(start(false, folder("p60.jpg")), null);
        // EXIF orientation 6 means a 90° rotation, so the 60×30 file is shown 30 wide and 60 tall.
        assertEquals("30x60", b.getWidth() + "x" + b.getHeight());
    }

    @Test
    public void noImagesToastAndEnd() throws Exception {
        // An empty folder makes SlideshowActivity finish inside onCreate with a toast, so only
        // create is run.
        choose(folder(), false);
        // Android goes no further than onCreate with an activity that finished there
        assertTrue(Robolectric.buildActivity(SlideshowActivity.class).create().get().isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No local images added"));
    }

    @Test
    public void dreamShowsTheImagesStepsWhilePausedAndEnds() throws Exception {
        choose(folder("p40.png", "p50.png"), false);
        // A delay of 0 pauses the dream, yet next still has to step from the 40-wide to the
        // 50-wide picture.
        AppHost.app().getSharedPreferences("slideshow", 0).edit().putInt("delay", 0).commit();
        final SlideshowOreo dream = AppHost.startDream(SlideshowOreo.class);
        try {
            final Bitmap first = shown(dream.getWindow(), null);
            dream.findViewById(R.id.next).performClick();
            assertNotEquals(first.getWidth(), shown(dream.getWindow(), first).getWidth());
        } finally {
            // Stopping in finally means the thread is told to end even if an assertion fails, and
            // afterwards slideshowThread must end within 5 s.
            dream.onDreamingStopped();
        }
        assertEnds(ReflectionHelpers.getStaticField(SlideshowOreo.class, "slideshowThread"));
    }
}
