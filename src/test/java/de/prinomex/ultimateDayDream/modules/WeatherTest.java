package de.prinomex.ultimateDayDream.modules;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import de.prinomex.ultimateDayDream.AppHost;
import de.prinomex.ultimateDayDream.DayDream;
import de.prinomex.ultimateDayDream.R;
import de.prinomex.ultimateDayDream.config.WeatherConfig;
import de.prinomex.ultimateDayDream.stubs.WeatherServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The weather module shows the stand-in services' answers; WeatherConfig stores settings. */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

    private final WeatherServer server = new WeatherServer("key");

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(WeatherModule.class, "instance", null);
        WeatherModule.clearCache();
        server.start();
        AppHost.app().getSharedPreferences("config", 0).edit().putBoolean("Weather_enabled", true).commit();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Sets the module up for a city whose name has spaces and starts the dream. */
    private static ActivityController<DayDream> dream(final String key, final int provider, final boolean celsius) {
        AppHost.app().getSharedPreferences("weather", 0).edit().putString("api_key", key)
                .putString("woeid", "Mo i Rana").putInt("provider", provider).putBoolean("celcius", celsius).commit();
        return AppHost.start(DayDream.class);
    }

    /** The module row, once the weather shows in it. */
    private static TextView label(final ActivityController<DayDream> d) throws InterruptedException {
        final LinearLayout row = (LinearLayout) d.get().findViewById(R.id.daydream_modules);
        AppHost.idleUntil(() -> row.getChildCount() > 0, 10000);
        return (TextView) row.getChildAt(0);
    }

    @Test
    public void bothProvidersShowTemperatureAndIconAndTheCacheServes() throws Exception {
        final ActivityController<DayDream> first = dream("key", 0, true);
        assertEquals("-4 \u00b0C", label(first).getText().toString());
        assertEquals(R.drawable.ic_weather_snow,
                shadowOf(label(first).getCompoundDrawables()[0]).getCreatedFromResId());
        // the next module refresh, within the interval, takes the cached answer
        AppHost.idle(Duration.ofMinutes(30));
        assertEquals("-4 \u00b0C", label(first).getText().toString());
        assertEquals(1, server.requestCount());
        first.pause().stop().destroy();

        WeatherModule.clearCache();
        assertEquals("24 \u00b0F", label(dream("key", 1, false)).getText().toString());
    }

    @Test
    public void withoutCityTheLastKnownLocationIsAsked() throws Exception {
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        final ShadowLocationManager lm = shadowOf((LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE));
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // a fix near Madrid, ten minutes old
        final Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(40.42);
        fix.setLongitude(-3.7);
        fix.setTime(System.currentTimeMillis() - 600000);
        lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        AppHost.app().getSharedPreferences("weather", 0).edit().putString("api_key", "key").putBoolean("celcius", true).commit();
        assertEquals("30 \u00b0C", label(AppHost.start(DayDream.class)).getText().toString());
    }

    @Test
    public void failureRetriesWithDoublingBackoff() throws Exception {
        final SharedPreferences state = PreferenceManager.getDefaultSharedPreferences(AppHost.app());
        dream("wrong", 0, true);
        AppHost.idleUntil(() -> state.getInt("state_weather_last_backoff_millis", 0) == 30000, 10000);
        assertEquals(1, server.requestCount());
        AppHost.idle(Duration.ofSeconds(30));
        AppHost.idleUntil(() -> state.getInt("state_weather_last_backoff_millis", 0) == 60000, 10000);
        assertEquals(2, server.requestCount());
    }

    @Test
    public void configStoresWhatTheUserSets() {
        final Activity config = AppHost.start(WeatherConfig.class).get();
        // warning, °C, provider, limit, key, static location, ...
        final ViewGroup main = (ViewGroup) ((ViewGroup) config.findViewById(android.R.id.content)).getChildAt(0);
        final SharedPreferences p = config.getSharedPreferences("weather", 0);
        final CheckBox celsius = (CheckBox) main.getChildAt(1), city = (CheckBox) main.getChildAt(5);

        celsius.performClick();
        assertEquals(celsius.isChecked(), p.getBoolean("celcius", !celsius.isChecked()));
        ((Spinner) main.getChildAt(2)).setSelection(1);
        AppHost.idle(Duration.ofMillis(100));
        assertEquals(1, p.getInt("provider", 0));
        ((EditText) main.getChildAt(4)).setText("my-key");
        assertEquals("my-key", p.getString("api_key", null));

        city.performClick();
        final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Madrid");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(Duration.ofMillis(100));
        assertEquals("Madrid", p.getString("woeid", null));
        assertEquals(config.getString(R.string.use_static_location) + ": Madrid", city.getText().toString());
    }
}
