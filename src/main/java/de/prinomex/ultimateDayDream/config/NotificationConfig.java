/*
 * Manages the list of apps whose notifications are ignored and a checkbox for tinting notification
 * icons saved in the "config" preferences. The list is kept in IgnoreListDatabase and shown as
 * "label (package)" strings. onResume reads all stored rows into the adapter and wires
 * swipe-to-dismiss. The add button picks an app through AppPickerTask, and the add-current button
 * takes the packages of the notifications that NotificationListener reports as active. Each add or
 * removal opens the database, changes the adapter and the stored row together, and closes it
 * again. Removal recovers the package from the display string, so that format links the list to
 * the database.
 */
package de.prinomex.ultimateDayDream.config;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;

import de.prinomex.ultimateDayDream.R;
import de.prinomex.ultimateDayDream.modules.NotificationListener;
import de.prinomex.ultimateDayDream.util.AppPickerTask;
import de.prinomex.ultimateDayDream.util.IgnoreListDatabase;

import java.util.ArrayList;
import java.util.List;

import lib.swipe.dismiss.listview.SwipeDismissTouchListener;

public class NotificationConfig extends Activity implements View.OnClickListener {

    /**
     * Built in onResume, which runs before any click or swipe, and shared by both add paths and
     * the swipe callback so the list and the database change together.
     */
    private ArrayAdapter<String> adapter;

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.addcurrent:
                // Only this app's own "notificationlistener" preference is consulted; when it is
                // not true, the user is sent to the system listener settings instead of adding
                // anything.
                if (!getSharedPreferences("notificationlistener", MODE_PRIVATE)
                        .getBoolean("enabled", false)) {
                    startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                    Toast.makeText(this, "Notification Listener not active", Toast.LENGTH_SHORT).show();
                } else {
                    StatusBarNotification[] sbn = NotificationListener.activeNotifications();
                    if (sbn == null) return;
                    IgnoreListDatabase db = new IgnoreListDatabase(this);
                    db.open();
                    PackageManager pm = getPackageManager();
                    for (StatusBarNotification s : sbn) {
                        // Kept as "?" when the package cannot be resolved to an installed app.
                        String name = "?";
                        try {
                            name = pm.getApplicationInfo(s.getPackageName(), 0).loadLabel(pm).toString();
                        } catch (PackageManager.NameNotFoundException ignored) {
                        }
                        // addIgnored runs before the next isIgnored check, so two notifications
                        // from one package add a single entry.
                        if (!db.isIgnored(s.getPackageName())) {
                            adapter.add(name + " (" + s.getPackageName() + ")");
                            db.addIgnored(s.getPackageName(), name);
                        }
                    }
                    adapter.notifyDataSetChanged();
                    db.close();
                }
                break;
            case R.id.add:
                final AppPickerTask pt = new AppPickerTask(this);
                pt.setClickListener(new AppPickerTask.AppClickListener() {
                    @Override
                    public void onItemSelected(ResolveInfo selectedApp) {
                        String name = selectedApp.loadLabel(getPackageManager()).toString();
                        IgnoreListDatabase db = new IgnoreListDatabase(NotificationConfig.this);
                        db.open();
                        // A package already on the list is not shown a second time.
                        if (!db.isIgnored(selectedApp.activityInfo.packageName)) {
                            adapter.add(name + " (" + selectedApp.activityInfo.packageName + ")");
                            adapter.notifyDataSetChanged();
                            db.addIgnored(selectedApp.activityInfo.packageName, name);
                        }
                        db.close();
                        // The dialog closes whether or not the pick was new.
                        pt.dismissDialog();
                    }
                });
                pt.execute();
                break;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config_notification);
        findViewById(R.id.add).setOnClickListener(this);
        findViewById(R.id.addcurrent).setOnClickListener(this);
        CheckBox tint = findViewById(R.id.tint);
        // Tinting defaults to on for Android 5.0 (Lollipop) and later.
        tint.setChecked(getSharedPreferences("config", MODE_PRIVATE)
                .getBoolean("tintNotificationIcons",
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP));
        tint.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                getSharedPreferences("config", MODE_PRIVATE)
                        .edit().putBoolean("tintNotificationIcons", isChecked).apply();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // The listener check is repeated on each return to this screen; when the flag is not set,
        // it opens the settings and closes this screen.
        if (!getSharedPreferences("notificationlistener", MODE_PRIVATE)
                .getBoolean("enabled", false)) {
            startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
            finish();
        }

        IgnoreListDatabase db = new IgnoreListDatabase(this);
        db.open();
        // Column 0 is read as the package and column 1 as the label, giving rows in the same
        // "label (package)" form that the add paths use.
        Cursor apps = db.queryAll();
        apps.moveToFirst();
        List<String> data = new ArrayList<>(apps.getCount() + 2);
        while (!apps.isAfterLast()) {
            data.add(apps.getString(1) + " (" + apps.getString(0) + ")");
            apps.moveToNext();
        }
        apps.close();
        db.close();
        final ListView ignoreList = findViewById(R.id.networks);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, android.R.id.text1, data);
        ignoreList.setAdapter(adapter);

        SwipeDismissTouchListener touchListener = new SwipeDismissTouchListener(
                ignoreList, new SwipeDismissTouchListener.DismissCallbacks() {
            @Override
            public boolean canDismiss(int position) {
                // Every row can be swiped away.
                return true;
            }

            @Override
            public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                // Positions arrive highest first, so removing one never shifts the index of
                // another still to be removed.
                for (int p : reverseSortedPositions) {
                    String name = adapter.getItem(p);
                    adapter.remove(name);
                    IgnoreListDatabase db = new IgnoreListDatabase(NotificationConfig.this);
                    db.open();
                    // Takes the text between the last "(" and the final character: "Foo (beta)
                    // (org.example.foo)" gives "org.example.foo", so a label with its own
                    // parentheses still works.
                    db.removeIgnored(name.substring(name.lastIndexOf("(") + 1, name.length() - 1));
                    db.close();
                }
                adapter.notifyDataSetChanged();
            }
        });
        ignoreList.setOnTouchListener(touchListener);
        ignoreList.setOnScrollListener(touchListener.makeScrollListener());
    }
}
