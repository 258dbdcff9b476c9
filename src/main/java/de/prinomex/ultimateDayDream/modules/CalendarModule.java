/*
 * Lists upcoming event instances from the calendars chosen in the "calendar" preferences, one
 * styled text line per event in a vertical layout. createContent returns the cached layout and
 * rebuilds it through loadEvents when there is none or it is over 30 minutes old. A calendar
 * provider-change broadcast, and a handler task posted for the start of the earliest timed event,
 * both clear the cached layout and ask the host to refresh. The next createContent then reloads.
 * attach creates the static handler and task that loadEvents posts, so it has to run before the
 * first load.
 */
package de.prinomex.ultimateDayDream.modules;

import android.support.v4.content.ContextCompat;
import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.prinomex.ultimateDayDream.R;
import de.prinomex.ultimateDayDream.RefreshCallback;
import de.prinomex.ultimateDayDream.config.CalendarConfig;
import de.prinomex.ultimateDayDream.config.ModulesFragment;
import de.prinomex.ultimateDayDream.util.DreamUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

/**
 * Module to show upcoming calendar events
 */
public class CalendarModule extends Module {

    /**
     * Static, shared across instances; created in attach on the thread that calls it.
     */
    private static Handler handler;
    /**
     * Clears the cached layout and calls the callback given to attach; posted by loadEvents and
     * removed in detach.
     */
    private static Runnable refreshTask;
    /**
     * Cached event list. Null makes createContent reload, and loadEvents sets it to null when the
     * query returns no rows.
     */
    private LinearLayout layout;

    /**
     * Clearing the layout before onRefresh makes the following createContent reload instead of
     * reusing stale events.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            layout = null;
            if (host != null) host.onRefresh();
        }
    };
    private static Module instance;
    /**
     * Time of the last loadEvents call; createContent compares it against a 30-minute limit.
     */
    private static long lastUpdate;

    private CalendarModule() {
        super(R.string.calendar, R.string.shows_upcoming_appointments,
                new ComponentName("de.prinomex.ultimateDayDream",
                        "de.prinomex.ultimateDayDream.config.CalendarConfig"), "Calendar");
    }

    static Module getInstance() {
        if (instance == null) {
            instance = new CalendarModule();
        }
        return instance;
    }

    /**
     * Builds and caches a new layout, or null when no events fall in the window. When "cals" is
     * unset it queries nothing and returns the current layout unchanged.
     */
    private LinearLayout loadEvents() {

        final SharedPreferences p = host.asContext().getSharedPreferences("calendar", Context.MODE_PRIVATE);

        // The stored value is inserted directly into the IN (...) clause of the query; null means
        // no calendars are chosen.
        String calendars = p.getString("cals", null);
        if (calendars != null) {
            // Days to milliseconds, 2 days by default (172,800,000 ms), computed in long.
            final long lookaheadtime =
                    (long) p.getInt("lookaheadtime", 2) * 3600 * 24 * 1000;

            // The query window runs from now to now plus the lookahead, for example 2 days ahead
            // by default.
            long now = System.currentTimeMillis();
            long max = now + lookaheadtime;
            long nextEvent = Long.MAX_VALUE;
            TimeZone tz = TimeZone.getDefault();

            Uri.Builder eventsUriBuilder = CalendarContract.Instances.CONTENT_URI.buildUpon();
            // The Instances URI takes the window start and end in milliseconds as two path
            // segments.
            ContentUris.appendId(eventsUriBuilder, now);
            ContentUris.appendId(eventsUriBuilder, max);
            // Columns by index: 0 title, 1 begin, 2 all-day flag. Rows without a title or marked
            // deleted are excluded, and rows are ordered by begin time.
            Cursor cursor = host.asContext().getContentResolver()
                    .query(eventsUriBuilder.build(),
                            new String[]{CalendarContract.Instances.TITLE,
                                    CalendarContract.Instances.BEGIN,
                                    CalendarContract.Instances.ALL_DAY},
                            CalendarContract.Instances.CALENDAR_ID + " IN (" + calendars + ") AND " +
                                    CalendarContract.Instances.TITLE + " NOT NULL AND " +
                                    CalendarContract.Events.DELETED + " != 1", null,
                            CalendarContract.Instances.BEGIN + " ASC");
            // An empty result clears the layout, so events that have passed no longer show.
            if (null != cursor && cursor.getCount() > 0) {
                cursor.moveToFirst();

                // Each load builds a fresh layout; the previous one is discarded.
                layout = new LinearLayout(host.asContext());
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setPadding(0, 0, 0, 10);

                List<CalendarEvent> events = new ArrayList<>(cursor.getCount());
                long time;
                boolean allDay;
                do {
                    // The begin time is read as a string and parsed to milliseconds.
                    time = Long.parseLong(cursor.getString(1));
                    allDay = "1".equals(cursor.getString(2));

                    // All-day instances start at midnight UTC; subtracting the zone offset moves
                    // them to local midnight. In UTC+2, 00:00 UTC minus 7,200,000 ms is 22:00 UTC
                    // the day before, which is 00:00 local. Only timed events set nextEvent.
                    if (allDay)     // timestamp in UTC -> adjust to timezone
                        time -= tz.getOffset(time);
                    else
                        nextEvent = Math.min(nextEvent, time);

                    events.add(new CalendarEvent(time, cursor.getString(0), allDay));
                } while (cursor.moveToNext());

                // Sorted again because the all-day shift can move those events ahead of timed
                // events that the query placed earlier.
                Collections.sort(events, new Comparator<CalendarEvent>() {
                    @Override
                    public int compare(final CalendarEvent lhs, final CalendarEvent rhs) {
                        return Long.compare(lhs.startTime, rhs.startTime);
                    }
                });

                boolean scroll = p.getBoolean("scroll", true);

                for (int i = 0; i < events.size(); i++) {
                    final CalendarEvent e = events.get(i);

                    final TextView textView = new TextView(host.asContext());

                    // Labels the day as today, as tomorrow (when the start minus one day is
                    // today), or else with the "dateformat" preference or CalendarConfig's default
                    // format.
                    if (DateUtils.isToday(e.startTime)) {
                        textView.setText(host.asContext().getString(R.string.today));
                    } else if (DateUtils.isToday(e.startTime - 24L * 3600L * 1000L)) {
                        textView.setText(host.asContext().getString(R.string.tomorrow));
                    } else {
                        textView.setText(
                                new SimpleDateFormat(
                                        p.getString("dateformat", CalendarConfig.defaultDateFormat))
                                        .format(e.startTime));
                    }

                    // The time is appended only for timed events; a "timeformat" preference
                    // replaces the 24- or 12-hour default, so 14:05 shows as "14:05" or "02:05
                    // PM".
                    if (!e.allDay) {
                        // "hh" is the 1-12 hour field of SimpleDateFormat, and "a" the AM/PM marker.
                        textView.append(", " + new SimpleDateFormat(
                                p.getString("timeformat", android.text.format.DateFormat
                                        .is24HourFormat(host.asContext()) ? "HH:mm" : "hh:mm a"))
                                .format(e.startTime));
                    }

                    textView.append(" - " + e.title);

                    textView.setSingleLine();
                    // Marquee scrolling only runs while the view is selected, hence
                    // setSelected(true) along with the scrolling and focus settings.
                    if (scroll) {
                        textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                        textView.setHorizontallyScrolling(true);
                        textView.setFocusableInTouchMode(true);
                        textView.setSelected(true);
                        textView.setHorizontalFadingEdgeEnabled(true);
                    }
                    // Defaults apply when unset: size 16, white text, font index 2, normal weight.
                    textView.setTextSize(p.getFloat("datesize", 16));
                    textView.setTextColor(p.getInt("date", Color.WHITE));
                    textView.setShadowLayer(1, 0, 0, Color.BLACK);
                    textView.setTypeface(DreamUtils.getTypeface(host.asContext().getAssets(),
                            p.getInt("datefont", 2)),
                            p.getBoolean("datebold", false) ? Typeface.BOLD : Typeface.NORMAL);

                    layout.addView(textView);
                }
            } else {
                // No matching rows clears the cache, so createContent returns null until events
                // exist.
                layout = null;
            }

            // The cursor is closed whether or not it had rows.
            if (null != cursor) {
                cursor.close();
            }

            // Reloads when the earliest timed event begins, so an event that has started drops off
            // the list. Without a timed event there is nothing to wait for (a delay up to
            // Long.MAX_VALUE would overflow and reload at once, over and over).
            if (nextEvent != Long.MAX_VALUE && nextEvent > System.currentTimeMillis()) {
                handler.postDelayed(refreshTask, nextEvent - System.currentTimeMillis());
            }
        }

        return layout;
    }

    @Override
    void onEnabledChanged(final ModulesFragment fragment, final CompoundButton button) {
        // Enabling the module on Marshmallow or later without READ_CALENDAR adds a permission
        // checkbox to the fragment.
        super.onEnabledChanged(fragment, button);
        if (button.isChecked() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(fragment.getContext(), Manifest.permission.READ_CALENDAR) !=
                        PackageManager.PERMISSION_GRANTED) {
            fragment.addPermissionCheckbox(new String[]{Manifest.permission.READ_CALENDAR}, button);
        }
    }

    @Override
    public boolean hasPermission(final Context c) {
        return super.hasPermission(c) && Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                ContextCompat.checkSelfPermission(c, Manifest.permission.READ_CALENDAR) ==
                        PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void attach(final RefreshCallback refreshCallback) {
        super.attach(refreshCallback);
        // Recreated on each attach so it calls the current callback; being static, it replaces any
        // previous task.
        refreshTask = new Runnable() {
            @Override
            public void run() {
                layout = null;
                refreshCallback.onRefresh();
            }
        };
        handler = new Handler();
        // Matches provider-change broadcasts for content URIs with the calendar authority, so
        // edits to any calendar trigger a reload.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_PROVIDER_CHANGED);

        intentFilter.addDataScheme("content");
        intentFilter.addDataAuthority("com.android.calendar", null);
        host.asContext().registerReceiver(receiver, intentFilter);
    }

    @Override
    public void detach() {
        // Removes the pending reload before the cache is dropped, so no task fires after detach.
        handler.removeCallbacks(refreshTask);
        layout = null;
        try {
            host.asContext().unregisterReceiver(receiver);
        } catch (final Exception e) {
            // receiver was not registered
        }
    }

    @Override
    public View createContent() {
        // Reloads when there is no layout or when more than 1,800,000 ms (30 minutes) have passed
        // since lastUpdate.
        if (layout == null || System.currentTimeMillis() - lastUpdate > 30 * 60 * 1000) {
            // reload if there is no layout yet or it is older than 30 min
            layout = loadEvents();
            lastUpdate = System.currentTimeMillis();
        }
        return layout;
    }

    /**
     * One event instance: the start time (already shifted for all-day events), the title, and the
     * all-day flag; sorted by startTime.
     */
    private class CalendarEvent {
        private final String title;
        private final boolean allDay;
        private final long startTime;

        CalendarEvent(final long startTime, final String title, final boolean allDay) {
            this.title = title;
            this.allDay = allDay;
            this.startTime = startTime;
        }
    }
}
