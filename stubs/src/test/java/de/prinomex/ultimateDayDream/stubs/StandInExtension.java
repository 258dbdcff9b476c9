/*
 * Stand-in for a DashClock extension, which on a device is a service in another app. A real
 * DashClockExtension (dashclock-api 2.0.0): bound through its IExtension binder, on each update it
 * publishes data it computes (the current time "HH:mm" as status, a clock icon that is a bitmap,
 * as extensions publish, a click intent that views that time in the calendar, visible). install()
 * registers it with Robolectric's package manager as Android finds an installed extension (a
 * service with the extension action and its metadata) and makes a bindService for it reach a
 * created instance of the service.
 */
package de.prinomex.ultimateDayDream.stubs;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A DashClock extension that publishes the current time.
 */
public class StandInExtension extends DashClockExtension {

    /** The label the package manager gives the extension (its title on the modules page). */
    public static final String LABEL = "Stand-in clock";
    public static final String DESCRIPTION = "Shows the current time";
    /** Relative, as extensions declare it in their metadata. */
    public static final String SETTINGS_ACTIVITY = ".ExampleSettings";
    public static final int ICON = android.R.drawable.ic_menu_recent_history;

    private int updates;
    private int lastReason = -1;
    private ExtensionData lastPublished;

    @Override
    protected void onUpdateData(final int reason) {
        long now = System.currentTimeMillis();
        ExtensionData data = new ExtensionData()
                .visible(true)
                .icon(ICON)
                .status(new SimpleDateFormat("HH:mm", Locale.US).format(new Date(now)))
                .expandedTitle(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(now)))
                .expandedBody("Update " + (updates + 1))
                .clickIntent(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("content://com.android.calendar/time/" + now)));
        publishUpdate(data);
        synchronized (this) {
            updates++;
            lastReason = reason;
            lastPublished = data;
            notifyAll();
        }
    }

    /** How many updates this extension has published. */
    public synchronized int getUpdateCount() {
        return updates;
    }

    /** The reason (DashClockExtension.UPDATE_REASON_*) of the last update, -1 before any. */
    public synchronized int getLastReason() {
        return lastReason;
    }

    /** The data last published to the host, null before any. */
    public synchronized ExtensionData getLastPublished() {
        return lastPublished;
    }

    /**
     * Waits until this extension has published at least count updates. Updates run on the
     * extension's own thread (as DashClockExtension does), so a caller on the main thread waits
     * here and then runs its main looper for what the host posted.
     *
     * @return whether count updates were published within the timeout
     */
    public synchronized boolean awaitUpdates(final int count, final long timeoutMillis)
            throws InterruptedException {
        long startNanos = System.nanoTime();
        while (updates < count) {
            long left = timeoutMillis - (System.nanoTime() - startNanos) / 1000000L;
            if (left <= 0) return false;
            wait(left);
        }
        return true;
    }

    /**
     * Registers an extension service under the given component with the package manager as an
     * installed extension: a service with the extension action and the metadata extensions declare
     * (protocolVersion 2, worldReadable, description, a relative settingsActivity). Nothing is bound
     * to it; see install() for one that can be bound.
     */
    public static ServiceInfo register(final Context context, final ComponentName cn) {
        ServiceInfo info = new ServiceInfo();
        info.packageName = cn.getPackageName();
        info.name = cn.getClassName();
        info.nonLocalizedLabel = LABEL;
        info.exported = true;
        info.permission = DashClockExtension.PERMISSION_READ_EXTENSION_DATA;
        Bundle metaData = new Bundle();
        metaData.putInt("protocolVersion", 2);
        metaData.putBoolean("worldReadable", true);
        metaData.putString("description", DESCRIPTION);
        metaData.putString("settingsActivity", SETTINGS_ACTIVITY);
        info.metaData = metaData;
        Shadows.shadowOf(context.getPackageManager()).addOrUpdateService(info);
        Shadows.shadowOf(context.getPackageManager())
                .addIntentFilterForService(cn, new IntentFilter(DashClockExtension.ACTION_EXTENSION));
        return info;
    }

    /**
     * Installs this extension in the app's own package (register()), creates the service and makes
     * a bindService with the extension action and its component hand out the service's binder, as
     * Android does on binding another app's service.
     *
     * @return the created service
     */
    public static StandInExtension install(final Context context) {
        ComponentName cn = new ComponentName(context.getPackageName(), StandInExtension.class.getName());
        register(context, cn);
        Intent bindIntent = new Intent(DashClockExtension.ACTION_EXTENSION).setComponent(cn);
        // created after register(): onCreate reads the metadata (worldReadable) from the package manager
        StandInExtension service =
                Robolectric.buildService(StandInExtension.class, bindIntent).create().get();
        // onBind runs only once, here, and every later bindService with this intent gets that same
        // binder. The service's onBind and onUnbind are not called again, unlike a bound service
        // on a device, where the system calls them as clients bind and unbind.
        IBinder binder = service.onBind(bindIntent);
        Shadows.shadowOf((Application) context.getApplicationContext())
                .setComponentNameAndServiceForBindServiceForIntent(bindIntent, cn, binder);
        return service;
    }
}
