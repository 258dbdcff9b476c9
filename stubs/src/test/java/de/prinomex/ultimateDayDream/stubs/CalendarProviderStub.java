/*
 * Stand-in for Android's calendar provider (authority "com.android.calendar"), which Robolectric
 * lacks: CalendarContract.Calendars, Events and the Instances range URI
 * (Instances.CONTENT_URI/<begin>/<end>, as CalendarModule asks it), which gives the events of its
 * calendars that overlap the range, one instance per event (no repeating events).
 */
package de.prinomex.ultimateDayDream.stubs;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.CalendarContract;

import org.robolectric.Robolectric;

import java.util.List;

/**
 * The calendar provider over SQLite tables Calendars and Events and a view Instances.
 */
public class CalendarProviderStub extends SqlProvider {

    /**
     * Installs a new, empty provider under "com.android.calendar".
     */
    public static CalendarProviderStub register() {
        return Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarContract.AUTHORITY);
    }

    @Override
    protected String[] schema() {
        // Unlike Android's provider, which rejects an event insert that lacks eventTimezone or
        // lacks both dtend and duration, these tables accept such rows with NULL there. Instances
        // then ends a row without dtend at its start.
        return new String[]{
                "CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, "
                        + "account_type TEXT, calendar_displayName TEXT, calendar_color INTEGER, "
                        + "visible INTEGER NOT NULL DEFAULT 1, deleted INTEGER NOT NULL DEFAULT 0)",
                "CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER NOT NULL, "
                        + "title TEXT, description TEXT, eventLocation TEXT, dtstart INTEGER NOT NULL, "
                        + "dtend INTEGER, allDay INTEGER NOT NULL DEFAULT 0, eventTimezone TEXT, "
                        + "deleted INTEGER NOT NULL DEFAULT 0)",
                "CREATE VIEW Instances AS SELECT Events._id AS _id, Events._id AS event_id, Events.title AS title, "
                        + "Events.description AS description, Events.eventLocation AS eventLocation, "
                        + "Events.dtstart AS begin, COALESCE(Events.dtend, Events.dtstart) AS \"end\", "
                        + "Events.allDay AS allDay, Events.calendar_id AS calendar_id, Events.deleted AS deleted, "
                        + "Calendars.calendar_displayName AS calendar_displayName, "
                        + "Calendars.calendar_color AS calendar_color, Calendars.visible AS visible "
                        + "FROM Events JOIN Calendars ON Calendars._id = Events.calendar_id"
        };
    }

    @Override
    protected String table(final Uri uri, final List<String> where, final List<String> args) {
        final List<String> path = uri.getPathSegments();
        // instances/when/<begin>/<end>: the instances that overlap [begin, end]
        if (path.size() == 4 && path.get(0).equals("instances") && path.get(1).equals("when")) {
            // a view column made by an expression has no type, so the arguments are made numbers
            where.add("begin <= CAST(? AS INTEGER) AND \"end\" >= CAST(? AS INTEGER)");
            args.add(String.valueOf(Long.parseLong(path.get(3))));
            args.add(String.valueOf(Long.parseLong(path.get(2))));
            return "Instances";
        }
        final List<String> rest = path(uri, where, args);
        if (rest.size() != 1) return null;
        return rest.get(0).equals("calendars") ? "Calendars" : rest.get(0).equals("events") ? "Events" : null;
    }

    /**
     * Adds a calendar of a local account; returns its _ID.
     */
    public long addCalendar(final String displayName, final String accountName) {
        final ContentValues v = new ContentValues();
        v.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, displayName);
        v.put(CalendarContract.Calendars.ACCOUNT_NAME, accountName);
        v.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        return ContentUris.parseId(insert(CalendarContract.Calendars.CONTENT_URI, v));
    }

    /**
     * Adds an event from begin to end (millis; an all-day event runs from UTC midnight to UTC
     * midnight, as on Android); returns its _ID. Mark it deleted through
     * update(Events URI + id, {deleted: 1}).
     */
    public long addEvent(final long calendarId, final String title, final long begin, final long end,
                         final boolean allDay) {
        final ContentValues v = new ContentValues();
        v.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        v.put(CalendarContract.Events.TITLE, title);
        v.put(CalendarContract.Events.DTSTART, begin);
        v.put(CalendarContract.Events.DTEND, end);
        v.put(CalendarContract.Events.ALL_DAY, allDay ? 1 : 0);
        v.put(CalendarContract.Events.EVENT_TIMEZONE, allDay ? "UTC" : java.util.TimeZone.getDefault().getID());
        return ContentUris.parseId(insert(CalendarContract.Events.CONTENT_URI, v));
    }
}
