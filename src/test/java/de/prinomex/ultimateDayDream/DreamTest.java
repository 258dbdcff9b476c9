/*
 * Robolectric tests of the clock dream from start to stop. Each test clears static app state,
 * writes the preferences it needs into the "config" or "rss" file, and then either starts
 * DreamWrapper through AppHost.startDream and follows the activities it launches, or starts
 * DayDream directly. Checks read views by id, and time checks accept the time at the start of the
 * step or at the check. The feed tests run a local FeedServer that is shut down in finally. Looper
 * time is advanced by hand, so timers such as the half-hourly redraw run without real waiting.
 */
package de.prinomex.ultimateDayDream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import de.prinomex.ultimateDayDream.modules.RSSActivity;
import de.prinomex.ultimateDayDream.modules.SlideshowActivity;
import de.prinomex.ultimateDayDream.stubs.FeedServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

/**
 * The clock dream: DreamWrapper opens DayDream, which shows the styled clock and the
 * modules, opens the start mode's screen, and ends everything on stop.
 */
@RunWith(RobolectricTestRunner.class)
public class DreamTest {

    @Before
    public void reset() {
        // Runs before each test so that statics left by the previous test, such as
        // DayDream.running, don't change the result.
        AppHost.resetDream();
    }

    private static SharedPreferences.Editor config() {
        // Returns an editor; each test ends its chain with commit so the values are written before
        // the activity reads them.
        return AppHost.app().getSharedPreferences("config", Context.MODE_PRIVATE).edit();
    }

    /**
     * The app reads the wall clock: what it shows must be the time at since or now.
     */
    private static void assertShowsTime(final String format, final long since, final TextView v) {
        final String shown = v.getText().toString();
        // The minute may change between the start and the check, so either time passes. With since
        // at 09:59:59 and the check at 10:00:00, both "09:59" and "10:00" are accepted.
        assertTrue(shown, shown.equals(new SimpleDateFormat(format).format(new Date(since)))
                || shown.equals(new SimpleDateFormat(format).format(new Date())));
    }

    @Test
    public void dreamShowsStyledClockAndModules() throws Exception {
        // A sticky battery broadcast of 81 out of 100 lets the battery module, enabled below, show
        // "81%".
        AppHost.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 81).putExtra(BatteryManager.EXTRA_SCALE, 100));
        config().putString("timeFormat", "HH:mm").putString("dateFormat", "dd.MM.yyyy")
                .putInt("timeColor", Color.RED).putFloat("timeSize", 80).putBoolean("timeBold", true)
                .putInt("bgColor", Color.BLUE).putBoolean("Battery_enabled", true).commit();
        final long since = System.currentTimeMillis();
        AppHost.startDream(DreamWrapper.class);
        // The dream service starts DayDream as an activity, and the test follows that intent to
        // get it.
        final Activity dream = AppHost.followStartedActivity().get();
        AppHost.idle(Duration.ofMillis(100));

        final TextView time = dream.findViewById(R.id.time);
        assertShowsTime("HH:mm", since, time);
        assertEquals(Color.RED, time.getCurrentTextColor());
        // timeSize is in sp, so the expected pixel size is 80 times scaledDensity; at a
        // scaledDensity of 1.5 that is 120 px.
        assertEquals(80 * dream.getResources().getDisplayMetrics().scaledDensity,
                time.getTextSize(), 0.01);
        // Bold may come from a bold typeface or from fake bold on the paint, so either passes.
        assertTrue(time.getTypeface().getStyle() == Typeface.BOLD || time.getPaint().isFakeBoldText());
        assertShowsTime("dd.MM.yyyy", since, (TextView) dream.findViewById(R.id.date));
        assertEquals(Color.BLUE,
                ((ColorDrawable) dream.findViewById(R.id.daydream_root).getBackground()).getColor());
        assertTrue(AppHost.texts(dream.findViewById(R.id.daydream_modules)).contains("81%"));
    }

    @Test
    public void wallpaperBackgroundShowsThroughTheWindow() throws Exception {
        config().putInt("background", 1).commit();
        AppHost.startDream(DreamWrapper.class);
        final Activity dream = AppHost.followStartedActivity().get();
        assertTrue((dream.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER) != 0);
    }

    @Test
    public void startModeOpensRssOrSlideshowOverTheClock() {
        AppHost.start(DayDream.class);
        // Without a startMode, DayDream starts no other activity.
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
        config().putString("startMode", "rss").commit();
        // Each start of DayDream adds at most one intent to the queue, and it is read right away,
        // so the checks don't see each other's intents.
        AppHost.start(DayDream.class);
        assertEquals(RSSActivity.class.getName(),
                shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());
        config().putString("startMode", "slideshow").commit();
        AppHost.start(DayDream.class);
        assertEquals(SlideshowActivity.class.getName(),
                shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tapOnTimeEndsDreamOnlyWhenExitOnTimeClickIsSet() {
        final Activity dream = AppHost.start(DayDream.class).get();
        dream.findViewById(R.id.time).performClick();
        // Without exitOnTimeClick, a tap leaves the activity running.
        assertFalse(dream.isFinishing());
        // The flag is read at click time, so changing the preference on the running activity takes
        // effect without a restart.
        config().putBoolean("exitOnTimeClick", true).commit();
        dream.findViewById(R.id.time).performClick();
        assertTrue(dream.isFinishing());
        assertFalse(DayDream.running);
    }

    @Test
    public void minuteTickUpdatesTheTime() throws Exception {
        config().putString("timeFormat", "HH:mm:ss").commit();
        final TextView time = AppHost.start(DayDream.class).get().findViewById(R.id.time);
        // Sleeping for over a second makes the seconds differ from the first draw, so the check
        // shows that the tick redrew the time.
        Thread.sleep(1100);
        final long since = System.currentTimeMillis();
        AppHost.app().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        // idle delivers the broadcast to its receiver on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertShowsTime("HH:mm:ss", since, time);
    }

    @Test
    public void stopEndsDayDreamItsScreenAndTheDreamService() throws Exception {
        final FeedServer feeds = new FeedServer();
        feeds.start();
        try {
            AppHost.app().getSharedPreferences("rss", Context.MODE_PRIVATE).edit()
                    .putString("feeds", feeds.url("news.rss")).commit();
            config().putString("startMode", "rss").commit();
            final DreamWrapper service = AppHost.startDream(DreamWrapper.class);
            final Activity dream = AppHost.followStartedActivity().get();
            // DayDream starts RSSActivity because startMode is rss; this follows that second
            // intent.
            final Activity rss = AppHost.followStartedActivity().get();
            // The feed loads on a worker thread, so the test waits up to 5 seconds for the RSS
            // screen to show some text.
            AppHost.idleUntil(() -> !AppHost.texts(rss.getWindow().getDecorView()).isEmpty(), 5000);
            assertFalse(rss.isFinishing());
            // One static call must end all three activities: DayDream, the RSS screen and the
            // activity that holds the dream service's window.
            DayDream.stopDream();
            assertTrue(dream.isFinishing());
            assertTrue(rss.isFinishing());
            // The service's window belongs to the activity made by AppHost.startDream, so its
            // context is that activity.
            assertTrue(((Activity) service.getWindow().getContext()).isFinishing());
            assertFalse(DayDream.running);
        } finally {
            feeds.shutdown();
        }
    }

    @Test
    public void feedTitlesShowOnTheClockInTheirStyle() throws Exception {
        final FeedServer feeds = new FeedServer();
        feeds.start();
        try {
            // showOnClockView puts the feed titles into the clock screen's text view, in the
            // colour and size given here.
            AppHost.app().getSharedPreferences("rss", Context.MODE_PRIVATE).edit()
                    .putString("feeds", feeds.url("news.rss")).putBoolean("showOnClockView", true)
                    .putInt("clockviewColor", Color.GREEN).putFloat("clockview_textsize", 22)
                    .commit();
            final Activity dream = AppHost.start(DayDream.class).get();
            final TextView titles = dream.findViewById(R.id.daydream_rss);
            AppHost.idleUntil(() -> titles.getText().length() > 0, 5000);
            // The title comes from the feed that FeedServer serves at news.rss.
            assertTrue(titles.getText().toString().contains("Ferry timetable changes"));
            assertEquals(Color.GREEN, titles.getCurrentTextColor());
            assertEquals(22 * dream.getResources().getDisplayMetrics().scaledDensity,
                    titles.getTextSize(), 0.01);
        } finally {
            feeds.shutdown();
        }
    }

    @Test
    public void modulesRedrawEveryHalfHourAndTheDateAtMidnight() throws Exception {
        // The date is formatted down to milliseconds so that it differs on every redraw, which the
        // final check depends on.
        config().putBoolean("Alarm_enabled", true).putString("dateFormat", "HH:mm:ss.SSS").commit();
        final Activity dream = AppHost.start(DayDream.class).get();
        final ViewGroup row = dream.findViewById(R.id.daydream_modules);
        final TextView date = dream.findViewById(R.id.date);
        final String firstDate = date.getText().toString();
        // No alarm is set yet, so the alarm module shows nothing.
        assertEquals(0, row.getChildCount());
        // a new alarm sends no broadcast that the module hears: the half-hourly redraw shows it
        AppHost.app().getSystemService(AlarmManager.class).setAlarmClock(
                new AlarmManager.AlarmClockInfo(System.currentTimeMillis() + 3600000, null),
                PendingIntent.getBroadcast(AppHost.app(), 0, new Intent("alarm"),
                        PendingIntent.FLAG_IMMUTABLE));
        // After 29 minutes of looper time no redraw has run yet, so the new alarm is not shown.
        AppHost.idle(Duration.ofMinutes(29));
        assertEquals(0, row.getChildCount());
        // The thirtieth minute triggers the redraw, which now finds the alarm.
        AppHost.idle(Duration.ofMinutes(1));
        assertEquals(1, row.getChildCount());
        // Makes sure the real clock moves on by a few milliseconds, so a redrawn date cannot match
        // the first text.
        Thread.sleep(5);
        // A day of looper time passes midnight at least once, so the date redraw must have run.
        AppHost.idle(Duration.ofHours(24));
        assertFalse(firstDate.equals(date.getText().toString()));
    }
}
