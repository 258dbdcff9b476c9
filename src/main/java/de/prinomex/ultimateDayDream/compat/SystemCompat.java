/*
 * Reads system state through newer APIs: the trigger time of the next alarm clock and whether the
 * "zen_mode" (Do Not Disturb) setting is active.
 */
package de.prinomex.ultimateDayDream.compat;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.content.Context;
import android.provider.Settings;

@SuppressLint("NewApi")
public abstract class SystemCompat {

    // returns -1 if no alarm is set
    public static long getNextAlarmTime(final AlarmManager alarmMgr) {
        try {
            // getNextAlarmClock returns null when no alarm is set, and the resulting
            // NullPointerException becomes -1.
            return alarmMgr.getNextAlarmClock().getTriggerTime();
        } catch (NullPointerException e) {
            return -1;
        }
    }

    public static boolean isZenModeEnabled(final Context context) {
        // Any value above 0 counts as enabled; a missing setting counts as off.
        try {
            return Settings.Global.getInt(context.getContentResolver(),
                    "zen_mode") > 0;
        } catch (Settings.SettingNotFoundException e) {
            return false;
        }
    }
}
