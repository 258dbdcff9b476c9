package de.prinomex.ultimateDayDream;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.util.Calendar;

/**
 * Scheduler for triggering updates on time ticks and on day changes.
 */
public class TimeTickScheduler {

    private static final Handler handler = new Handler();
    private static TimeTickScheduler instance;
    /**
     * Replaced by every getInstance call. The receiver and daily task check it for null.
     */
    private static ClockHost callback;
    private static BroadcastReceiver tickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (callback != null) {
                callback.onMinuteTick();
            }
        }
    };

    private TimeTickScheduler() {

    }

    private final Runnable dailyTask = new Runnable() {

        @Override
        public void run() {
            if (callback != null) {
                callback.onDayChanged();
            }
            handler.postDelayed(this, 24 * 60 * 60 * 1000); // 1 day
        }
    };

    /**
     * Gets an initialized TimeTickScheduler object.
     *
     * @param c the callback that will be notified
     * @return the TimeTickScheduler object
     */
    public static TimeTickScheduler getInstance(ClockHost c) {
        TimeTickScheduler.callback = c;
        if (instance == null) {
            instance = new TimeTickScheduler();
        }
        return instance;
    }

    /**
     * Registers for time ticks and schedules the day change task for the next midnight
     */
    public void start() {
        // ACTION_TIME_TICK arrives once per minute and only reaches receivers registered in code.
        callback.asContext().registerReceiver(tickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        // Sets hour and minute to 0 but keeps the current seconds and milliseconds. Starting at
        // 22:15:30, the first run is at 00:00:30, 1 h 45 min later.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0);
        c.add(Calendar.DAY_OF_MONTH, 1);
        handler.postDelayed(dailyTask, c.getTimeInMillis() - System.currentTimeMillis());
    }

    /**
     * Cancels the day change task and unregisters the tick receiver
     */
    public void stop() {
        // After this first removal, unregistering an unregistered receiver throws, which is caught
        // below.
        handler.removeCallbacks(dailyTask);
        try {
            callback.asContext().unregisterReceiver(tickReceiver);
        } catch (Exception e) {
            // was already unregistered
        }
    }
}
