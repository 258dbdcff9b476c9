/*
 * Checks the alarm and battery module buttons and the filtering done by Module.getEnabledModules.
 * Before each test, the static instance of AlarmModule and the dream state are cleared. The dream
 * helper writes "<key>_enabled" flags into the shared "config" preferences, starts a DayDream and
 * returns its module row. Clicks are checked through the shadow application's queue of started
 * activities. The alarm test runs in a fixed order: the first click opens the platform clock,
 * AlarmConfig saves another app, and only a newly started dream uses that saved app.
 */
package de.prinomex.ultimateDayDream.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.prinomex.ultimateDayDream.AppHost;
import de.prinomex.ultimateDayDream.DayDream;
import de.prinomex.ultimateDayDream.R;
import de.prinomex.ultimateDayDream.config.AlarmConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The alarm and battery modules in the dream and which modules the dream shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ModulesTest {

    private final Application app = AppHost.app();
    /**
     * Reassigned in reset, so every test reads the same "config" file through a fresh reference.
     */
    private SharedPreferences config;

    @Before
    public void reset() {
        // AlarmModule keeps a static instance, and the saved clock app is only read when a module
        // attaches to a new dream, so it has to be cleared between tests.
        ReflectionHelpers.setStaticField(AlarmModule.class, "instance", null);
        AppHost.resetDream();
        config = app.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    /** Starts the dream with the given modules enabled; gives its module row. */
    private View dream(final String... keys) {
        // commit writes synchronously, so the dream started on the next line already sees the
        // flags. Called with no keys, this starts a new dream with whatever flags are already
        // stored.
        for (final String key : keys) config.edit().putBoolean(key + "_enabled", true).commit();
        return AppHost.start(DayDream.class).get().findViewById(R.id.daydream_modules);
    }

    private static TextView first(final View row) {
        // Assumes that the first child of the row is a TextView, which holds for the alarm and
        // battery buttons.
        return (TextView) ((ViewGroup) row).getChildAt(0);
    }

    private Intent started() {
        // Each call takes the next intent off the queue, so a second call returns the next
        // activity started, not the same one.
        return shadowOf(app).getNextStartedActivity();
    }

    /** The next alarm shows; a click opens a known clock app, or once AlarmConfig has
     * an app, that one (read when the module attaches to a new dream). */
    @Test
    public void alarmShowsNextAlarmAndOpensClockApp() throws Exception {
        // The platform clock is registered without a launcher filter, while org.example.clock gets
        // one, so the two can be told apart by the component that a click starts.
        final ComponentName deskClock =
                new ComponentName("com.android.deskclock", "com.android.deskclock.AlarmClock");
        final ComponentName clock = new ComponentName("org.example.clock", "org.example.Main");
        final IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(deskClock);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(clock);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(clock, launcher);
        // With checkActivities on, starting an activity that doesn't resolve throws, so each click
        // must target a component registered above.
        shadowOf(app).checkActivities(true);
        // The alarm is one hour ahead. The expected text uses the same pattern as the device's
        // 12/24-hour setting, for example "EE HH:mm" for weekday and time on a 24-hour device.
        final long t = System.currentTimeMillis() + 3600000;
        app.getSystemService(AlarmManager.class).setAlarmClock(new AlarmManager.AlarmClockInfo(t, null),
                PendingIntent.getBroadcast(app, 0, new Intent("alarm"), PendingIntent.FLAG_IMMUTABLE));
        final TextView button = first(dream("Alarm"));
        assertEquals(new SimpleDateFormat(android.text.format.DateFormat.is24HourFormat(app)
                ? "EE HH:mm" : "EE hh:mm aa").format(new Date(t)), button.getText().toString());
        button.performClick();
        assertEquals(deskClock, started().getComponent());

        final AlarmConfig alarmConfig = AppHost.start(AlarmConfig.class).get();
        alarmConfig.findViewById(R.id.app).performClick();
        // The app list loads in the background, so this waits up to 10000 ms for a dialog that
        // contains the apps view.
        AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.apps) != null, 10000);
        final ViewGroup apps = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.apps);
        // Each row carries its ResolveInfo as its tag, and the loop clicks the row whose activity
        // is org.example.Main.
        for (int i = 0; i < apps.getChildCount(); i++) {
            final View v = apps.getChildAt(i);
            if (((ResolveInfo) v.getTag()).activityInfo.name.equals("org.example.Main")) v.performClick();
        }
        assertEquals("org.example.clock",
                app.getSharedPreferences("alarm", 0).getString("package", null));
        // a second click in the same visit opens the picker again
        final Dialog picker = ShadowDialog.getLatestDialog();
        alarmConfig.findViewById(R.id.app).performClick();
        AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != picker, 10000);
        assertNotSame(picker, ShadowDialog.getLatestDialog());
        // dream() with no keys starts a new DayDream with the alarm flag still set, and the
        // attaching module reads the package saved under "alarm", so this click opens the clock
        // app's launcher activity.
        first(dream()).performClick();
        assertEquals(clock, started().getComponent());
    }

    /** The battery percent (level of scale, at most 100) and a click opens power usage. */
    @Test
    public void batteryShowsPercentAndOpensPowerUsage() {
        // Sent as a sticky broadcast so that the module receives the current value when it
        // registers. The level is 45 of a scale of 50, which gives 45 / 50 = 90%.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
        final TextView button = first(dream("Battery"));
        assertEquals("90%", button.getText().toString());
        button.performClick();
        assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY, started().getAction());
    }

    /**
     * Keys come back in the order that getEnabledModules returns them, and the assertions depend
     * on that order.
     */
    private List<String> enabledKeys() {
        final List<String> keys = new ArrayList<String>();
        for (final Module m : Module.getEnabledModules(app)) keys.add(m.key);
        return keys;
    }

    /** The dream shows the modules that are enabled, supported (not on a TV) and permitted. */
    @Test
    public void enabledModulesAreSupportedEnabledAndPermitted() {
        for (final String key : new String[]{"Battery", "Calendar", "Missed Calls"}) {
            config.edit().putBoolean(key + "_enabled", true).commit();
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG,
                Manifest.permission.READ_PHONE_STATE);
        // Calendar stays out until READ_CALENDAR is granted, even though its flag is set.
        assertEquals(Arrays.asList("Battery"), enabledKeys());
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        assertEquals(Arrays.asList("Battery", "Calendar"), enabledKeys());
        // In television mode Battery is dropped and Calendar remains.
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(android.content.res.Configuration.UI_MODE_TYPE_TELEVISION);
        assertEquals(Arrays.asList("Calendar"), enabledKeys());
    }
}
