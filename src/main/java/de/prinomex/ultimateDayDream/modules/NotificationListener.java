/*
 * Receives posted and removed status bar notifications from the system. While a day dream is
 * running, it turns them into ItemKey values for the NotificationModule registered through
 * register. State lives in static fields shared with callers: instance is the bound listener used
 * by activeNotifications, and listener plus store are set by register and released by unregister.
 * A preference flag written in onBind and onUnbind lets onCreate restore instance when the service
 * had been bound before.
 */
package de.prinomex.ultimateDayDream.modules;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import de.prinomex.ultimateDayDream.DayDream;
import de.prinomex.ultimateDayDream.util.IgnoreListDatabase;
import de.prinomex.ultimateDayDream.util.ItemKey;

/**
 * Installed NotificationListenerService
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationListener extends NotificationListenerService {

    // singleton instance to read out the current notifications list
    private static NotificationListener instance;
    /**
     * Set by register and cleared by unregister; both forwarding paths check it for null before
     * use.
     */
    private static NotificationModule listener;
    private static IgnoreListDatabase store;

    /**
     * Forwards only when a module is registered, the priority is above PRIORITY_MIN and the
     * package is not on the ignore list. register sets store together with listener, so the
     * listener check comes before the isIgnored call. Group keys exist only from API 21, so older
     * versions pass null.
     */
    private void forwardNotification(StatusBarNotification statusBarNotification) {
        if (listener != null && statusBarNotification.getNotification().priority > Notification.PRIORITY_MIN &&
            !store.isIgnored(statusBarNotification.getPackageName())) {
            ItemKey item =
                    new ItemKey(statusBarNotification.getId(),
                            statusBarNotification.getPackageName(),
                            statusBarNotification.getNotification().icon,
                            statusBarNotification.getNotification().iconLevel,
							statusBarNotification.getNotification().number,
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? statusBarNotification.getGroupKey() : null);
            listener.updateNotification(item);
        }
    }

    public static StatusBarNotification[] activeNotifications() {
        // Returns an empty array rather than null while no listener instance exists, so callers
        // can iterate without a null check.
        return instance == null ? new StatusBarNotification[0] : instance.getActiveNotifications();
    }

    public static NotificationListener register(NotificationModule notificationModule, Context
            context) {
        listener = notificationModule;
        store = new IgnoreListDatabase(context);
        store.open();

        // The returned instance may still be null if the system has not created or bound the
        // listener yet; the module is stored either way.
        return instance;
    }

    public static void unregister() {
        listener = null;
        // store is null if register was never called.
        if (store != null) {
            store.close();
        }
    }

    void forwardActiveNotifications() {
        try {
            StatusBarNotification[] active = getActiveNotifications();
            // getActiveNotifications can return null, in which case nothing is forwarded.
            if (active == null) {
                return;
            }
            for (StatusBarNotification sbn : active) {
                forwardNotification(sbn);
            }
        } catch (SecurityException e) {
            // notification access not granted
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding makes this the shared instance and saves enabled=true, so a later onCreate
        // restores it.
        instance = this;
        getSharedPreferences("notificationlistener", MODE_PRIVATE).edit()
                .putBoolean("enabled", true).apply();
        return super.onBind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The flag reflects the last onBind or onUnbind, so a recreated service becomes the
        // instance before it is bound again.
        if (getSharedPreferences("notificationlistener", MODE_PRIVATE).getBoolean("enabled",
                false)) {
            instance = this;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification statusBarNotification) {
        // Notifications are dropped while no day dream is running.
        if(!DayDream.running) return;
        forwardNotification(statusBarNotification);
    }

    @Override
    public void onNotificationRemoved(final StatusBarNotification statusBarNotification) {
        if(!DayDream.running) return;
        if (listener != null) {
            try {
                // Only the id, package, icon and group key are filled into the removal key. The
                // icon falls back to 0 when the notification is missing, and iconLevel and number
                // are always 0.
                ItemKey item =
                        new ItemKey(statusBarNotification.getId(),
                                statusBarNotification.getPackageName(),
                                statusBarNotification.getNotification() != null ?
                                        statusBarNotification.getNotification().icon :
                                        0,
                                0, 0, Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                                        ? statusBarNotification.getGroupKey()
                                        : null);
                listener.removeNotification(item);
            } catch (Exception e) {
                // failures on removal are ignored
            }
        }
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Clears the shared instance and the saved flag, so activeNotifications returns an empty
        // array and onCreate no longer restores it.
        instance = null;
        getSharedPreferences("notificationlistener", MODE_PRIVATE).edit()
                .putBoolean("enabled", false).apply();
        return super.onUnbind(intent);
    }
}
