/*
 * Checks that notifications reach the dream's module row and that NotificationConfig edits its
 * ignore list. setUp clears the static instances of NotificationModule and NotificationListener
 * and enables "Notifications_enabled". It then binds a NotificationListener, which is the object
 * the tests feed with posted, removed and active notifications. Every notification is posted under
 * this app's own package, so adding that package to IgnoreListDatabase hides them. The number of
 * icons shown is counted as the ImageViews in the row.
 */
package de.prinomex.ultimateDayDream.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.os.Process;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import de.prinomex.ultimateDayDream.AppHost;
import de.prinomex.ultimateDayDream.DayDream;
import de.prinomex.ultimateDayDream.R;
import de.prinomex.ultimateDayDream.config.NotificationConfig;
import de.prinomex.ultimateDayDream.util.IgnoreListDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * Notifications that NotificationListener receives show as icons in the dream, except
 * those of ignored apps; NotificationConfig edits the ignore list and the tint setting.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    /**
     * Used as both package and op package of every notification, and as the entry added to and
     * removed from the ignore list.
     */
    private final String pkg = AppHost.app().getPackageName();
    private NotificationListener listener;

    @Before
    public void setUp() {
        AppHost.resetDream();
        ReflectionHelpers.setStaticField(NotificationModule.class, "instance", null);
        ReflectionHelpers.setStaticField(NotificationListener.class, "instance", null);
        AppHost.app().getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                .putBoolean("Notifications_enabled", true).commit();
        // bound by the system once the user grants access; onBind sets "enabled"
        listener = Robolectric.buildService(NotificationListener.class).create().bind().get();
    }

    private StatusBarNotification sbn(final int id, final int priority) {
        // Channel "c", a fixed small icon and the given priority. The id is what makes two
        // notifications distinct.
        final Notification n = new Notification.Builder(AppHost.app(), "c")
                .setSmallIcon(R.drawable.flashlight).setPriority(priority).build();
        return new StatusBarNotification(pkg, pkg, id, null, Process.myUid(), 0, n,
                Process.myUserHandle(), null, 0);
    }

    private static View dreamRow() {
        final View row = AppHost.start(DayDream.class).get().findViewById(R.id.daydream_modules);
        // The 50 ms idle lets the attached module fill in its icons before the row is counted.
        AppHost.idle(Duration.ofMillis(50));
        return row;
    }

    /**
     * Counts an ImageView as one icon and does not look inside it. Other views count the
     * ImageViews beneath them.
     */
    private static int icons(final View v) {
        if (v instanceof ImageView) return 1;
        int n = 0;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                n += icons(((ViewGroup) v).getChildAt(i));
            }
        }
        return n;
    }

    @Test
    public void postedNotificationShowsUnlessIgnored() {
        final View row = dreamRow();
        final StatusBarNotification sbn = sbn(1, Notification.PRIORITY_DEFAULT);
        // Each post and removal is followed by a 50 ms idle, because the row is only updated after
        // the main looper runs.
        listener.onNotificationPosted(sbn);
        AppHost.idle(Duration.ofMillis(50));
        assertEquals(1, icons(row));
        listener.onNotificationRemoved(sbn);
        AppHost.idle(Duration.ofMillis(50));
        assertEquals(0, icons(row));

        final IgnoreListDatabase db = new IgnoreListDatabase(AppHost.app());
        // After the own package is ignored, a new post with id 2 adds no icon.
        db.open();
        db.addIgnored(pkg, "me");
        db.close();
        listener.onNotificationPosted(sbn(2, Notification.PRIORITY_DEFAULT));
        AppHost.idle(Duration.ofMillis(50));
        assertEquals(0, icons(row));
    }

    @Test
    public void activeNotificationsAboveMinPriorityShowOnAttach() {
        // Active notifications are read when the module attaches. The PRIORITY_MIN one is left
        // out, which gives one icon.
        shadowOf(listener).addActiveNotification(sbn(1, Notification.PRIORITY_DEFAULT));
        shadowOf(listener).addActiveNotification(sbn(2, Notification.PRIORITY_MIN));
        assertEquals(1, icons(dreamRow()));
    }

    @Test
    public void configAddsAppRemovesItBySwipeAndSetsTint() throws Exception {
        final Activity config = AppHost.start(NotificationConfig.class).get();
        final IgnoreListDatabase db = new IgnoreListDatabase(AppHost.app());
        db.open();
        // the app picker lists the launchable apps: this one
        config.findViewById(R.id.add).performClick();
        // The first dialog shown is the progress dialog, and the wait ends when a different dialog
        // (the loaded picker) replaces it.
        final Dialog progress = ShadowDialog.getLatestDialog();
        AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != progress, 5000);
        final ViewGroup apps = ShadowDialog.getLatestDialog().findViewById(R.id.apps);
        // This app is the only launchable one, so child 0 is its row.
        apps.getChildAt(0).performClick();
        assertTrue(db.isIgnored(pkg));

        // R.id.networks is the list of ignored apps in this layout.
        final ListView list = config.findViewById(R.id.networks);
        AppHost.idle(Duration.ofMillis(100));
        View entry = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            // An entry's first text ends with the package in parentheses. If no entry matches,
            // entry stays null and the swipe below throws.
            if (AppHost.texts(list.getChildAt(i)).get(0).endsWith("(" + pkg + ")")) {
                entry = list.getChildAt(i);
            }
        }
        final float y = entry.getTop() + entry.getHeight() / 2f;
        final long t = SystemClock.uptimeMillis();
        // The swipe consists of five events 20 ms apart at the entry's vertical centre. It starts
        // at x 10 and moves right by a fifth of the list width per step, up to 10 + 4/5 of the
        // width.
        for (int i = 0; i <= 4; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, i == 0 ? MotionEvent.ACTION_DOWN
                    : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE,
                    10 + i * list.getWidth() / 5f, y, 0));
        }
        // Waits 500 ms before checking that the swipe removed the package from the database and
        // left the two other entries.
        AppHost.idle(Duration.ofMillis(500));
        assertFalse(db.isIgnored(pkg));
        assertEquals(2, list.getAdapter().getCount()); // the two ignored by default
        db.close();

        // tintNotificationIcons defaults to true here, so a single click must store false.
        config.findViewById(R.id.tint).performClick();
        assertFalse(config.getSharedPreferences("config", Context.MODE_PRIVATE)
                .getBoolean("tintNotificationIcons", true));
    }
}
