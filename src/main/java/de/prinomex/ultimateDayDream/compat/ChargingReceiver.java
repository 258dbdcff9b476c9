/*
 * Reacts to power broadcasts. On connection it clears any pending delayed stop and, before Jelly
 * Bean MR1, opens the WillStartSoon countdown. On disconnection while the dream runs, it stops the
 * dream at once, or, when the "chargingdelay" preference is true, 10 seconds later unless power
 * returns in between.
 */
package de.prinomex.ultimateDayDream.compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import de.prinomex.ultimateDayDream.DayDream;

/**
 * Listens for power connections and disconnections; stops the dream on disconnection,
 * optionally after a delay.
 */
public class ChargingReceiver extends BroadcastReceiver {

    /**
     * Static so a later connection broadcast, handled by another receiver instance, can cancel a
     * stop that a disconnection scheduled; the delayed runnable reads it when it fires.
     */
    private static boolean stopPending;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
            stopPending = false;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
                context.startActivity(new Intent(context,
                        WillStartSoon.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED) && DayDream.running) {
            boolean delay =
                    context.getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean(
                            "chargingdelay", false);
            if (!delay) {
                DayDream.stopDream();
            } else {
                stopPending = true;
                // The Handler posts to the thread handling the broadcast; 10000 ms matches the 10
                // seconds shown in the toast.
                new Handler().postDelayed(new Runnable() {

                    public void run() {
                        if (stopPending) DayDream.stopDream();
                    }
                }, 10000);
                Toast.makeText(context, "Power disconnected\nStopping Daydream in 10 sec",
                        Toast.LENGTH_LONG).show();
            }
        }
    }
}
