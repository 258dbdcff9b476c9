package de.prinomex.ultimateDayDream;

import android.os.Handler;

/**
 * Scheduler for triggering the refresh callback on a regular basis
 */
public class PeriodicRefresher {

    /**
     * Bound to the looper of the thread that loads this class.
     */
    private static final Handler handler = new Handler();
    private static PeriodicRefresher instance;
    /**
     * Each getInstance call replaces the callback, so only the last caller gets refreshes.
     */
    private static RefreshCallback callback;

    private PeriodicRefresher() {

    }

    private final Runnable refreshTask = new Runnable() {

        @Override
        public void run() {
            callback.onRefresh();
            // Reposts itself every 1,800,000 ms. Calling start twice without stop runs two chains,
            // and stop removes both.
            handler.postDelayed(this, 30 * 60 * 1000); // 30 min
        }
    };

    /**
     * Gets an initialized PeriodicRefresher object.
     *
     * @param c the callback that will be notified
     * @return the PeriodicRefresher object
     */
    public static PeriodicRefresher getInstance(RefreshCallback c) {
        PeriodicRefresher.callback = c;
        if (instance == null) {
            instance = new PeriodicRefresher();
        }
        return instance;
    }

    /**
     * Runs the refresh task now and then every 30 minutes.
     */
    void start() {
        handler.post(refreshTask);
    }

    /**
     * Cancels the scheduled refresh task (if there is one)
     */
    void stop() {
        handler.removeCallbacks(refreshTask);
    }
}
