/*
 * Shows the battery charge as a percentage label that opens the power usage screen when tapped.
 * attach registers a receiver for ACTION_BATTERY_CHANGED, and each broadcast calls refresh; detach
 * unregisters it. createView reads the current sticky battery intent directly rather than using
 * data from the receiver.
 */
package de.prinomex.ultimateDayDream.modules;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.view.View;

import de.prinomex.ultimateDayDream.R;
import de.prinomex.ultimateDayDream.RefreshCallback;
import de.prinomex.ultimateDayDream.util.DreamUtils;

/**
 * Battery module
 */
public class BatteryModule extends Module {

    /**
     * Each battery broadcast rebuilds the view through refresh; the level is then read again in
     * createView.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            refresh();
        }
    };
    /**
     * Created on the first getInstance call and shared afterwards.
     */
    private static Module instance;

    private BatteryModule() {
        // Passes no settings component, so this module has no config activity.
        super(R.string.battery, R.string.shows_the_battery_level, null, "Battery");
    }

    static Module getInstance() {
        if (instance == null) {
            instance = new BatteryModule();
        }
        return instance;
    }

    @Override
    protected boolean isSupported(final Context context) {
        // Hidden on devices that DreamUtils reports as televisions.
        return !DreamUtils.isTelevision(context);
    }

    @Override
    public void attach(final RefreshCallback refreshCallback) {
        super.attach(refreshCallback);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so it is delivered on registration as well
        // as on each later change.
        host.asContext().registerReceiver(receiver,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    public void detach() {
        super.detach();
        try {
            // Fails when the receiver was never registered; the exception is swallowed.
            host.asContext().unregisterReceiver(receiver);
        } catch (final Exception e) {
            // receiver was not registered
        }
    }

    @Override
    public View createView() {

        // Passing a null receiver returns the current sticky battery intent without registering
        // anything.
        Intent status = host.asContext().registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Integer percentage of level over scale, capped at 100: level 45 with scale 50 gives 45 *
        // 100 / 50 = 90, and level 150 with scale 100 gives 150, capped to 100.
        int batteryPercent = Math.min(100, (level * 100 / scale));

        return super.createLabelButton(batteryPercent + "%", R.drawable.battery,
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        try {
                            // The standard power usage action is tried first.
                            host.asContext().startActivity(
                                    new Intent(Intent.ACTION_POWER_USAGE_SUMMARY)
                                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        } catch (final Exception e1) {
                            try {
                                // If that throws, the Settings power usage activity is started by
                                // explicit component; if it is also missing, the tap does nothing.
                                host.asContext().startActivity(new Intent(Intent.ACTION_MAIN)
                                        .setComponent(new ComponentName("com.android.settings",
                                                "com.android.settings.fuelgauge" + ".PowerUsageSummary"))
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            } catch (final ActivityNotFoundException ignored) {
                            }
                        }
                    }
                });
    }
}
