/*
 * Starts the feed and weather stub servers and fills the stub calendar, media store and photo
 * providers, then writes the shared preferences that point the app at them. The servers are kept
 * in static fields because stopAll, called later from Launch, has to shut them down. Server URLs
 * are only stored after the servers start, and the module switches are written last from the
 * modules system property.
 */
package de.prinomex.ultimateDayDream;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import de.prinomex.ultimateDayDream.stubs.CalendarProviderStub;
import de.prinomex.ultimateDayDream.stubs.FeedServer;
import de.prinomex.ultimateDayDream.stubs.MediaStoreStub;
import de.prinomex.ultimateDayDream.stubs.PhotoProviderStub;
import de.prinomex.ultimateDayDream.stubs.StandInExtension;
import de.prinomex.ultimateDayDream.stubs.WeatherServer;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

/**
 * Brings up the stand-ins of stubs/ for a run of the launcher and points the app at them: the
 * feed server (the "rss" feeds), the weather services (key and city of "weather"), the calendar,
 * media store and photo providers with a few entries, a charging battery and the stand-in
 * DashClock extension. -Dmodules=Battery,Weather,... enables those modules.
 */
public final class StandIns {

    /**
     * One key is given both to the weather server and to the app's "weather" preferences, so the
     * two sides use the same value.
     */
    private static final String WEATHER_KEY = "stand-in-key";
    /**
     * Stays null until startAll runs, which lets stopAll work even if startAll failed early.
     */
    private static FeedServer feeds;
    private static WeatherServer weather;

    private StandIns() {
    }

    public static void startAll(final Application app) throws Exception {
        // Each server is started before its url() results are written into preferences.
        feeds = new FeedServer();
        feeds.start();
        weather = new WeatherServer(WEATHER_KEY);
        weather.start();
        // The feed URLs are joined with "@@", the separator the RSS settings split on.
        app.getSharedPreferences("rss", Context.MODE_PRIVATE).edit()
                .putString("feeds", feeds.url("news.rss") + "@@" + feeds.url("blog.atom")).apply();
        app.getSharedPreferences("weather", Context.MODE_PRIVATE).edit()
                .putString("api_key", WEATHER_KEY).putString("woeid", "Berlin").apply();
        // Without these grants the calendar and media store lookups would be refused.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR,
                Manifest.permission.READ_EXTERNAL_STORAGE);

        final CalendarProviderStub calendar = CalendarProviderStub.register();
        // The returned calendar id is what goes into the "cals" preference below, as a decimal
        // string.
        final long personal = calendar.addCalendar("Personal", "me@example.org");
        final long now = System.currentTimeMillis();
        // One event starts 2 hours from now and the other 26 hours from now, so the calendar shows
        // one entry soon and one about a day later.
        calendar.addEvent(personal, "Dentist", now + 2 * 3600000L, now + 3 * 3600000L, false);
        calendar.addEvent(personal, "Dinner with Anna", now + 26 * 3600000L, now + 28 * 3600000L,
                false);
        app.getSharedPreferences("calendar", Context.MODE_PRIVATE).edit()
                .putString("cals", String.valueOf(personal)).apply();

        // The images go into a fresh temp folder, and that folder's absolute path is what
        // "folders" selects for the slideshow.
        final File pictures = Files.createTempDirectory("pictures").toFile();
        final MediaStoreStub media = MediaStoreStub.register();
        media.addImage(FeedServer.writeImage(new File(pictures, "beach.png"), 120, 80, 0x2d9cdb, 0));
        media.addImage(FeedServer.writeImage(new File(pictures, "forest.jpg"), 120, 80, 0x219653, 6));
        final PhotoProviderStub photos = PhotoProviderStub.register();
        final long album = photos.addAlbum("Harbour", "Picasa");
        photos.addPhoto(album, feeds.url("images/harbour-1.jpg"));
        photos.addPhoto(album, feeds.url("images/harbour-3.png"));
        final Set<String> folders = new HashSet<String>();
        folders.add(pictures.getAbsolutePath());
        app.getSharedPreferences("slideshow", Context.MODE_PRIVATE).edit()
                .putStringSet("folders", folders).apply();

        // The sticky broadcast reports level 81 of scale 100, which reads as 81% to anyone
        // registering for battery changes.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 81).putExtra(BatteryManager.EXTRA_SCALE, 100));
        StandInExtension.install(app);

        // For -Dmodules=Battery,Weather this sets Battery_enabled and Weather_enabled in "config".
        // With no property the split yields one empty string, which is skipped.
        for (final String key : System.getProperty("modules", "").split(",")) {
            if (!key.isEmpty()) {
                app.getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                        .putBoolean(key + "_enabled", true).apply();
            }
        }
    }

    /**
     * Each server is checked for null, so this is harmless after a startAll that failed or never
     * ran.
     */
    public static void stopAll() throws Exception {
        if (feeds != null) feeds.shutdown();
        if (weather != null) weather.shutdown();
    }
}
