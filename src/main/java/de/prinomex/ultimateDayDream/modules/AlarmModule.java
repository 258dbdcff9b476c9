/*
 * Shows the next alarm as a label button, using the system's formatted next-alarm string and, when
 * that is empty on Lollipop or later, AlarmManager's next alarm time. attach registers a receiver
 * for alarm-change broadcasts that calls refresh. It also resolves a launch intent for the package
 * stored under "package" in the "alarm" preferences, and detach unregisters the receiver. A tap
 * opens that stored app, or else walks a fixed list of clock activities until one starts.
 */
package de.prinomex.ultimateDayDream.modules;

import android.app.AlarmManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import de.prinomex.ultimateDayDream.DayDream;
import de.prinomex.ultimateDayDream.R;
import de.prinomex.ultimateDayDream.RefreshCallback;
import de.prinomex.ultimateDayDream.compat.SystemCompat;
import de.prinomex.ultimateDayDream.util.DreamUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Module to show the next set alarm
 */
public class AlarmModule extends Module {

    /**
     * Set in attach from the stored package; null when none is stored or when the package manager
     * finds no launch activity for it.
     */
    private Intent launchIntent;
    /**
     * Created on the first getInstance call and returned by every later one.
     */
    private static Module instance;
    /**
     * The broadcast's contents are not read: any matching action just rebuilds the view through
     * refresh.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            refresh();
        }
    };

    /**
     * Private, so getInstance is the only way to obtain the module; passes the name and
     * description resources, the config activity and the id "Alarm".
     */
    private AlarmModule() {
        super(R.string.alarm, R.string.shows_the_next_set_alarm,
                new ComponentName("de.prinomex.ultimateDayDream",
                        "de.prinomex.ultimateDayDream.config.AlarmConfig"), "Alarm");
    }

    static Module getInstance() {
        if (instance == null) {
            instance = new AlarmModule();
        }
        return instance;
    }

    @Override
    protected boolean isSupported(final Context context) {
        // Hidden on devices that DreamUtils reports as televisions.
        return !DreamUtils.isTelevision(context);
    }

    @Override
    public void attach(final RefreshCallback callback) {
        super.attach(callback);
        final IntentFilter intentFilter = new IntentFilter();
        // Both the older string action and the AlarmManager constant are registered, so a device
        // sending either one triggers a refresh.
        intentFilter.addAction("android.intent.action.ALARM_CHANGED");
        intentFilter.addAction(AlarmManager.ACTION_NEXT_ALARM_CLOCK_CHANGED);
        // The same receiver object must be passed to unregisterReceiver in detach.
        host.asContext().registerReceiver(receiver, intentFilter);
        // Re-read on every attach, so a package chosen in the config activity takes effect the
        // next time the module attaches.
        String pkg = callback.asContext().getSharedPreferences("alarm", Context.MODE_PRIVATE)
                .getString("package", null);
        if (pkg != null) {
            launchIntent =
                    callback.asContext().getPackageManager().getLaunchIntentForPackage(pkg);
        } else {
            // no app chosen (any more): the known clock apps are tried again
            launchIntent = null;
        }

        // Draws once immediately instead of waiting for the first alarm broadcast.
        refresh();
    }

    @Override
    public void detach() {
        super.detach();
        // A failed unregister, such as for a receiver that was never registered, is swallowed so
        // detach always completes.
        try {
            host.asContext().unregisterReceiver(receiver);
        } catch (final Exception ignored) {
        }
    }

    @Override
    public View createView() {

        String alarmText;
        // A non-empty system string is shown exactly as the system formatted it.
        alarmText = Settings.System.getString(host.asContext().getContentResolver(),
                Settings.System.NEXT_ALARM_FORMATTED);
        // The fallback runs only when the string is null or empty and the API level is at least
        // 21.
        if ((alarmText == null || alarmText.length() == 0)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AlarmManager alarmManager =
                    (AlarmManager) host.asContext().getSystemService(Context.ALARM_SERVICE);
            long next = SystemCompat.getNextAlarmTime(alarmManager);
            // A next time of zero or in the past leaves the text empty, so the module shows the
            // empty view. Otherwise "EE HH:mm" gives text like "Mon 07:30", or with 12-hour clocks
            // "Mon 07:30 AM".
            if (next > System.currentTimeMillis()) {
                alarmText = new SimpleDateFormat(
                        android.text.format.DateFormat.is24HourFormat(host.asContext()) ?
                                "EE HH:mm" : "EE hh:mm aa").format(new Date(next));
            }
        }

        // The button is built only when one of the two sources produced text.
        if (alarmText != null && alarmText.length() != 0) {
            return super.createLabelButton(alarmText, R.drawable.alarms, new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // The chosen app is tried first; a successful start returns before the fixed
                    // list is used.
                    if (launchIntent != null) {
                        try {
                            host.asContext().startActivity(
                                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            return;
                        } catch (ActivityNotFoundException e) {
                               /* app not found - ignore */
                        }
                    }
                    // Package and activity pairs, tried in this order.
                    String[][] alarmApps = new String[][]{
                            {"com.google.android.deskclock", "com.android.deskclock.AlarmClock"},
                            {"com.google.android.deskclock", "com.android.deskclock.DeskClock"},
                            {"com.android.deskclock", "com.android.deskclock.AlarmClock"},
                            {"com.htc.android.worldclock",
                                    "com.htc.android.worldclock.WorldClockTabControl"},
                            {"com.motorola.blur.alarmclock",
                                    "com.motorola.blur.alarmclock.AlarmClock"},
                            {"com.sec.android.app.clockpackage",
                                    "com.sec.android.app.clockpackage.ClockPackage"}};

                    int appIndex = 0;
                    boolean success = false;
                    // Stops at the first startActivity that does not throw; if every entry throws,
                    // the tap does nothing.
                    while (!success && appIndex < alarmApps.length) {
                        try {
                            Intent intent = new Intent();
                            intent.setComponent(new ComponentName(alarmApps[appIndex][0],
                                    alarmApps[appIndex][1]));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            host.asContext().startActivity(intent);
                            success = true;
                        } catch (Throwable e) {
                               /* app not found - ignore */
                        }
                        appIndex++;
                    }
                }
            });
        }

        // With no alarm text, the shared empty view is returned.
        return DayDream.emptyView;
    }
}
