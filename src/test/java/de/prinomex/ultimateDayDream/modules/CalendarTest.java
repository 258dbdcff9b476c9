/*
 * Tests the calendar module end to end: events go into a stub calendar provider, DayDream shows
 * them in its content area, and CalendarConfig chooses calendars and the look-ahead. setUp syncs
 * Robolectric's SystemClock with the real clock, clears the module's static instance, grants
 * READ_CALENDAR and registers two calendars whose ids go into the "calendar" preferences. Events
 * are placed relative to today, so results read "Tomorrow" whatever day the test runs. Loading in
 * the dream happens off the main path, so the tests wait with idleUntil before reading texts.
 */
package de.prinomex.ultimateDayDream.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.CalendarContract.Events;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import de.prinomex.ultimateDayDream.AppHost;
import de.prinomex.ultimateDayDream.DayDream;
import de.prinomex.ultimateDayDream.R;
import de.prinomex.ultimateDayDream.config.CalendarConfig;
import de.prinomex.ultimateDayDream.stubs.CalendarProviderStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Arrays;

/** The calendar module lists the chosen calendars' upcoming events; CalendarConfig picks them. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    private SharedPreferences prefs;
    private CalendarProviderStub provider;
    private long personal, work;

    @Before
    public void setUp() {
        // the framework's clock (DateUtils.isToday) starts at 1970 here; the app reads the real one
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // The static instance is cleared so the module is built afresh from this test's
        // preferences and provider.
        ReflectionHelpers.setStaticField(CalendarModule.class, "instance", null);
        prefs = AppHost.app().getSharedPreferences("calendar", 0);
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_CALENDAR);
        provider = CalendarProviderStub.register();
        personal = provider.addCalendar("Personal", "me@example.org");
        work = provider.addCalendar("Work", "me@work.example");
    }

    @Test
    public void dreamListsUpcomingEventsOfTheChosenCalendars() throws Exception {
        final LocalDate tomorrow = LocalDate.now().plusDays(1);
        // Timed events use local 10:00 tomorrow, while the all-day event starts at UTC midnight,
        // as CalendarContract stores all-day events.
        final long ten = tomorrow.atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        final long midnight = tomorrow.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        provider.addEvent(personal, "Dentist", ten, ten + 3600000L, false);
        // The all-day event spans exactly one day of 86400000 ms.
        provider.addEvent(personal, "Holiday", midnight, midnight + 86400000L, true);
        // This event is in the Work calendar, which is not chosen, so it is not listed.
        provider.addEvent(work, "Board meeting", ten, ten, false);
        // Seven days ahead lies outside the default look-ahead, so it is not listed.
        provider.addEvent(personal, "Next week", ten + 7 * 86400000L, ten + 7 * 86400000L, false);
        final ContentValues deleted = new ContentValues();
        deleted.put(Events.DELETED, 1);
        // The event is inserted and then marked DELETED = 1, so the module leaves it out.
        provider.update(ContentUris.withAppendedId(Events.CONTENT_URI,
                provider.addEvent(personal, "Cancelled", ten, ten, false)), deleted, null, null);
        // Only Personal is chosen, and "HH:mm" makes the time read 10:00.
        prefs.edit().putString("cals", String.valueOf(personal)).putString("timeformat", "HH:mm").commit();
        AppHost.app().getSharedPreferences("config", 0).edit().putBoolean("Calendar_enabled", true).commit();

        final ViewGroup content = (ViewGroup) AppHost.start(DayDream.class).get().findViewById(R.id.daydream_content);
        // Up to 5000 ms is allowed for the events to load and appear.
        AppHost.idleUntil(() -> content.getChildCount() > 0, 5000);
        // The all-day event comes before the timed one on the same day.
        assertEquals(Arrays.asList("Tomorrow - Holiday", "Tomorrow, 10:00 - Dentist"), AppHost.texts(content));

        // once none are left, the half-hourly reload shows none
        provider.update(Events.CONTENT_URI, deleted, null, null);
        // Zeroing lastUpdate makes the next check due, and the 30 minutes of idling run that
        // reload.
        ReflectionHelpers.setStaticField(CalendarModule.class, "lastUpdate", 0L);
        AppHost.idle(Duration.ofMinutes(30));
        assertEquals(0, AppHost.texts(content).size());
    }

    @Test
    public void thirtyDaysAheadListsEventsOfTheMonthWithTheirTimeOfDay() throws Exception {
        // The 12-hour system setting turns 20:00 into 08:00 PM.
        Settings.System.putString(AppHost.app().getContentResolver(), Settings.System.TIME_12_24, "12");
        // Day 27 at 20:00 lies within the 30-day look-ahead set below.
        final long later = LocalDate.now().plusDays(27).atTime(20, 0).atZone(ZoneId.systemDefault())
                .toInstant().toEpochMilli();
        provider.addEvent(personal, "Concert", later, later, false);
        prefs.edit().putString("cals", String.valueOf(personal)).commit();
        final ActivityController<CalendarConfig> c = AppHost.start(CalendarConfig.class);
        ((EditText) c.get().findViewById(R.id.lookaheadtime)).setText("30");
        // Pausing CalendarConfig stores the look-ahead of 30.
        c.pause();
        AppHost.app().getSharedPreferences("config", 0).edit().putBoolean("Calendar_enabled", true).commit();

        final ViewGroup content = (ViewGroup) AppHost.start(DayDream.class).get().findViewById(R.id.daydream_content);
        AppHost.idleUntil(() -> content.getChildCount() > 0, 5000);
        // The text before the comma is the date, which varies with the day the test runs.
        assertTrue(AppHost.texts(content).get(0).endsWith(", 08:00 PM - Concert"));
    }

    @Test
    public void configStoresTheChosenCalendars() {
        // Only Work is chosen beforehand, so its box starts checked.
        prefs.edit().putString("cals", String.valueOf(work)).commit();
        final ActivityController<CalendarConfig> c = AppHost.start(CalendarConfig.class);
        final ViewGroup cals = (ViewGroup) c.get().findViewById(R.id.cals);
        // Each row is labelled with the calendar name followed by its account in parentheses.
        assertEquals(Arrays.asList("Personal (me@example.org)", "Work (me@work.example)"), AppHost.texts(cals));
        final CheckBox first = (CheckBox) cals.getChildAt(0), second = (CheckBox) cals.getChildAt(1);
        assertTrue(!first.isChecked() && second.isChecked());
        // Checking Personal and unchecking Work leaves only Personal's id, stored as a decimal
        // string.
        first.performClick();
        second.performClick();
        c.pause();
        assertEquals(String.valueOf(personal), prefs.getString("cals", null));
        // After resume the boxes keep their state, so one more click on Personal leaves no
        // calendar chosen.
        c.resume();
        first.performClick();
        c.pause();
        // none chosen: nothing stored, so the module queries nothing
        assertFalse(prefs.contains("cals"));
    }
}
