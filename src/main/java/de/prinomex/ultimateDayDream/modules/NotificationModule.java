/*
 * Shows one icon per active notification in a horizontal row, and tapping an icon opens the app
 * that posted it. NotificationListener feeds the module: on attach it registers with the listener
 * and asks it to forward the notifications already showing, and later changes arrive through
 * updateNotification and removeNotification. Those methods post to the main thread, change the
 * ordered items map and call refresh, after which createView builds the row anew from the map.
 * detach unregisters, drops pending posts and clears the map, so a later attach starts again from
 * what the listener forwards.
 */
package de.prinomex.ultimateDayDream.modules;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.prinomex.ultimateDayDream.DayDream;
import de.prinomex.ultimateDayDream.R;
import de.prinomex.ultimateDayDream.RefreshCallback;
import de.prinomex.ultimateDayDream.modules.dashclock.IconLoader;
import de.prinomex.ultimateDayDream.util.ItemKey;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Module to show the icons of the active notifications, forwarded by NotificationListener
 */
public class NotificationModule extends Module {

    /**
     * Created on first use by getInstance and typed as Module, so callers get the base type.
     */
    private static Module instance;
    /**
     * Active notifications in the order they were first posted; an update keeps the position and
     * replaces the value. Only touched on the main thread.
     */
    private final Map<ItemKey, ItemKey> items = new LinkedHashMap<ItemKey, ItemKey>();
    /**
     * The listener service calls in on a binder thread, so changes are posted to the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private NotificationModule() {
        super(R.string.module_notifications, R.string.module_notifications_description,
                new ComponentName("de.prinomex.ultimateDayDream",
                        "de.prinomex.ultimateDayDream.config.NotificationConfig"),
                "Notifications");
    }

    static Module getInstance() {
        if (instance == null) {
            instance = new NotificationModule();
        }
        return instance;
    }

    @Override
    protected boolean isSupported(final Context context) {
        // NotificationListenerService exists from JELLY_BEAN_MR2.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /**
     * Both the base check and the flag must hold. The flag defaults to false, so until
     * NotificationListener writes it the module reports no permission.
     */
    @Override
    public boolean hasPermission(final Context context) {
        // NotificationListener sets this flag while the system has it bound.
        return super.hasPermission(context) &&
                context.getSharedPreferences("notificationlistener", Context.MODE_PRIVATE)
                        .getBoolean("enabled", false);
    }

    @Override
    public void attach(final RefreshCallback refreshCallback) {
        super.attach(refreshCallback);
        // The listener is null while the system has not bound the service yet; its
        // notifications then arrive only as they are posted.
        NotificationListener listener = NotificationListener.register(this, host.asContext());
        if (listener != null) {
            listener.forwardActiveNotifications();
        }
    }

    @Override
    public void detach() {
        super.detach();
        NotificationListener.unregister();
        // Drops queued updates so that none runs after detach and refills items or calls refresh.
        handler.removeCallbacksAndMessages(null);
        // Cleared after the callbacks are removed, so the map stays empty until a later attach
        // forwards notifications again.
        items.clear();
    }

    /**
     * Adds or replaces a notification (name = package).
     */
    void updateNotification(final ItemKey item) {
        // Runs on the main thread, so items is never changed while createView iterates over it
        // there.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The item is also stored as the value because put on an existing key keeps the
                // old key object and only replaces the value. createView reads the values, so it
                // sees the newest item.
                items.put(item, item);
                refresh();
            }
        });
    }

    void removeNotification(final ItemKey item) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A key that is not in the map leaves the map unchanged, but refresh still runs.
                items.remove(item);
                refresh();
            }
        });
    }

    @Override
    public View createView() {
        // An empty map gives the shared empty view instead of an empty layout.
        if (items.isEmpty()) return DayDream.emptyView;

        final Context context = host.asContext();
        final SharedPreferences prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        final int color = prefs.getInt("modulesColor", Color.WHITE);
        // Same default as the tint box of NotificationConfig.
        final boolean tint = prefs.getBoolean("tintNotificationIcons",
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        // modulesSize is a text size in sp, so the icons match the text of the other modules.
        final int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                prefs.getFloat("modulesSize", 25), context.getResources().getDisplayMetrics());

        // With modulesSize 25 and a scaledDensity of 2, size is 50 px, so each icon view is 60 by
        // 50 px; the 10 extra pixels hold the 5 px padding on each side.
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        for (final ItemKey item : items.values()) {
            // The icon resource belongs to the posting package; an unknown icon falls back to the
            // app icon, and an unknown package gives no icon.
            final Drawable icon = IconLoader.loadIcon(context, new ComponentName(item.name, ""),
                    item.icon, null, size);
            // Icons that cannot be loaded are skipped, so such a notification takes no space in
            // the row.
            if (icon == null) continue;
            // The level picks the state of level-based drawables such as a LevelListDrawable;
            // other drawables ignore it.
            icon.setLevel(item.iconLevel);
            final ImageView view = new ImageView(context);
            view.setImageDrawable(icon);
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // SRC_ATOP paints the module colour over the icon's opaque pixels only, so the icon
            // keeps its shape.
            if (tint) view.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            view.setPadding(5, 0, 5, 0);
            view.setLayoutParams(new LinearLayout.LayoutParams(size + 10, size));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // item.name is the package, so a tap opens that app's launcher activity, not
                    // the notification's own intent. A package with no launcher activity makes the
                    // tap do nothing.
                    Intent launch = context.getPackageManager().getLaunchIntentForPackage(item.name);
                    if (launch == null) return;
                    try {
                        // FLAG_ACTIVITY_NEW_TASK lets the start work from a context that is not an
                        // activity.
                        context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } catch (final ActivityNotFoundException ignored) {
                    }
                }
            });
            layout.addView(view);
        }
        // If no icon loaded, the empty view is returned, just as for an empty map.
        return layout.getChildCount() > 0 ? layout : DayDream.emptyView;
    }
}
