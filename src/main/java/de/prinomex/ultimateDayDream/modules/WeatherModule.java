/*
 * Shows the current weather as one label button in the dream. The provider, unit, city id and
 * update interval come from the "weather" preferences and are held in static fields. attach reads
 * these settings and starts a task that calls refresh once per interval. createView returns a
 * button built from a cached result while it is fresher than the interval. Otherwise it starts a
 * fetch, either by city id on a worker thread or by device location, and returns an empty view.
 * When a fetch finishes on the main thread it clears the retry backoff and calls refresh, or if it
 * failed, schedules a retry whose delay doubles each time and is stored in the default
 * preferences.
 */
package de.prinomex.ultimateDayDream.modules;

import android.support.v4.content.ContextCompat;
import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;

import de.prinomex.ultimateDayDream.DayDream;
import de.prinomex.ultimateDayDream.R;
import de.prinomex.ultimateDayDream.RefreshCallback;
import de.prinomex.ultimateDayDream.config.ModulesFragment;
import de.prinomex.ultimateDayDream.modules.weather.OpenWeatherMapProvider;
import de.prinomex.ultimateDayDream.modules.weather.WeatherInfo;
import de.prinomex.ultimateDayDream.modules.weather.WeatherProvider;
import de.prinomex.ultimateDayDream.modules.weather.WeatherstackProvider;
import de.prinomex.ultimateDayDream.util.DreamUtils;

import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Module showing the weather
 */
public class WeatherModule extends Module {

    /**
     * Chosen in attach from the "provider" preference: 0 gives WeatherstackProvider and any other
     * value gives OpenWeatherMapProvider, both built with the stored API key.
     */
    private static WeatherProvider provider;
    public static boolean useCelsius;
    public static XmlPullParserFactory xmlParserFactory;
    /**
     * The "woeid" preference; when null, the weather is looked up by the device's location
     * instead.
     */
    private static String locationId;
    private static Handler refreshHandler;
    /**
     * Written by worker threads and read on the main thread, so it is volatile; null means nothing
     * cached, which makes the next createView fetch again.
     */
    private static volatile WeatherInfo cachedWeather;
    private static volatile long cacheTime;
    /**
     * At least 30 because attach clamps it; it sets both the cache lifetime and the refresh
     * period.
     */
    private static int updateIntervalMinutes;

    static {
        try {
            xmlParserFactory = XmlPullParserFactory.newInstance();
            xmlParserFactory.setNamespaceAware(true);
        } catch (XmlPullParserException e) {
            // factory stays null if unavailable
        }
    }

    /**
     * Asks getBestProvider for an enabled location provider with low power use, coarse accuracy
     * and no cost.
     */
    private final static Criteria criteria;
    static {
        criteria = new Criteria();
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setCostAllowed(false);
    }
    private static Module instance;
    /**
     * True while locationListener is registered for a single update, so stopLocationUpdates
     * unregisters it only once.
     */
    private boolean locationRequested = false;

    private WeatherModule() {
        super(R.string.weather, R.string.shows_current_weather_on_your_location, new ComponentName(
                "de.prinomex.ultimateDayDream", "de.prinomex.ultimateDayDream.config.WeatherConfig"),
                "Weather");
    }

    /**
     * Makes the next createView fetch fresh data, as long as the network is available.
     */
    public static void clearCache() {
        cachedWeather = null;
    }

    /**
     * The single instance is created on the first call and reused afterwards.
     */
    static Module getInstance() {
        if (instance == null) {
            instance = new WeatherModule();
        }
        return instance;
    }
    
    /**
     * Gives no retry when no host is attached. The delay starts at 30000 ms and doubles on each
     * failure (60000, then 120000 ms), because the last delay is kept in the default preferences
     * until a successful fetch removes it.
     */
    private void scheduleRetry() {
        if (host == null) return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.asContext());
        int lastErrorDelayMillis = prefs.getInt("state_weather_last_backoff_millis", 0);
        if (lastErrorDelayMillis > 0) {
            lastErrorDelayMillis *= 2;
        } else {
            // first error retry after 30s
            lastErrorDelayMillis = 30000;
        }
        prefs.edit().putInt("state_weather_last_backoff_millis", lastErrorDelayMillis).apply();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        }, lastErrorDelayMillis);
    }

    @Override
    void onEnabledChanged(ModulesFragment modulesFragment, CompoundButton compoundButton) {
        super.onEnabledChanged(modulesFragment, compoundButton);

        // Location permission is only requested at runtime from Android M on, and only when no
        // city id is set.
        if (compoundButton.isChecked() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            SharedPreferences prefs = modulesFragment.getActivity()
                    .getSharedPreferences("weather", Context.MODE_PRIVATE);
            String woeid = prefs.getString("woeid", null);
            if (woeid == null && ContextCompat.checkSelfPermission(modulesFragment.getActivity(),
                    Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                modulesFragment.addPermissionCheckbox(new String[] {
                        Manifest.permission.ACCESS_COARSE_LOCATION
                }, null);
            }
        }
    }

    @Override
    public boolean hasPermission(Context c) {
        // Besides the base check, it passes when running below M, when a city id is set, or when
        // coarse location is granted, because each of these lets createView get weather.
        return super.hasPermission(c) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                (c.getSharedPreferences("weather", Context.MODE_PRIVATE).getString("woeid", null) != null) ||
                (ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED));
    }

    @Override
    public void attach(RefreshCallback windowHost) {
        super.attach(windowHost);
        SharedPreferences prefs = host.asContext().getSharedPreferences("weather", Context.MODE_PRIVATE);
        // When the preference is unset, Celsius is used unless the default locale's country is
        // "US".
        useCelsius = prefs.getBoolean("celcius", !Locale.getDefault().getCountry().equals("US"));
        locationId = prefs.getString("woeid", null);
        final String apiKey = prefs.getString("api_key", null);
        provider = prefs.getInt("provider", 0) == 0 ? new WeatherstackProvider(apiKey) : new OpenWeatherMapProvider(apiKey);
        // A stored value of 15 becomes 30 here, so the cache and refresh period never drop below
        // 30 minutes.
        updateIntervalMinutes = Math.max(30, prefs.getInt("update", 60));
        refreshHandler = new Handler();
        // Runs at once, so the first refresh happens at attach time and the next is posted one
        // interval later.
        refreshTask.run();
    }

    @Override
    public void detach() {
        // A pending single location request ends with the dream; the next attach asks again.
        stopLocationUpdates();
        super.detach();
        // Stops the repeating refresh so that it does not keep firing after the dream ends.
        if (refreshHandler != null) refreshHandler.removeCallbacks(refreshTask);
    }

    @Override
    public View createView() {
        // With a 60 minute interval the cache counts as fresh for up to 3,599,999 ms after
        // cacheTime.
        if (cachedWeather != null &&
                System.currentTimeMillis() - cacheTime < (updateIntervalMinutes * 60000 - 1)) {
            View button;
            // If the result carries a description, that text is shown with a help icon and no
            // click action instead of a temperature.
            if (cachedWeather.description != null) {
                button = createLabelButton(cachedWeather.description, R.drawable.help, null);
            } else {
                // Integer.MIN_VALUE marks a missing temperature, which gives an empty label.
                String temp =
                        cachedWeather.temperature > Integer.MIN_VALUE ? String
                                .valueOf(cachedWeather.temperature) + (useCelsius ? " °C" : " °F") :
                                "";
                button = createLabelButton(temp,
                        provider.getIconResource(cachedWeather.code), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    host.asContext().startActivity(
                                            new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse("https://www.google.com/search?q" +
                                                            "=weather"))
                                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                } catch (ActivityNotFoundException anf) {
                                    // no browser installed?
                                }
                            }
                        });
            }
            return button;
        } else if (!DreamUtils.isNetworkAvailable(host.asContext())) {
            // no network, don't query
            return DayDream.emptyView;
        }

        // A fetch by location needs the coarse permission on M and later; a fetch by city id does
        // not.
        if (locationId == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat
                .checkSelfPermission(host.asContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // no location set and no permission, nothing to do...
            return DayDream.emptyView;
        }

        // Bound to the thread that calls createView, so the results posted from the worker threads
        // run on that thread.
        final Handler handler = new Handler();

        if (locationId != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The shared cache is replaced even with null on failure, so a failed fetch
                    // also clears an older result.
                    cachedWeather = provider.getWeatherByCity(locationId);

                    if (cachedWeather != null) {
                        cacheTime = System.currentTimeMillis();
                    }
                    handler.post(new Runnable() {
                        public void run() {
                            if (cachedWeather != null) {
                                // A success starts the next failure's backoff at 30 s again.
                                PreferenceManager.getDefaultSharedPreferences(host.asContext()).edit()
                                        .remove("state_weather_last_backoff_millis").apply();
                                refresh();
                            } else {
                                // error on download -> retry with backoff
                                scheduleRetry();
                            }
                        }
                    });
                }
            }).start();
        } else {
            final LocationManager locationManager =
                    (LocationManager) host.asContext().getSystemService(Context.LOCATION_SERVICE);
            // Passing true means only enabled providers are considered; null or empty means no
            // location source is on.
            String locationProvider = locationManager.getBestProvider(criteria, true);
            if (TextUtils.isEmpty(locationProvider))
                return DayDream.emptyView; // is there no location service enabled?
            final Location lastKnownLocation = locationManager.getLastKnownLocation(locationProvider);
            // A fix counts as usable when it is at most 1,500,000 ms (25 minutes) old; an older or
            // missing fix starts a single location request instead.
            boolean recentLastKnown = lastKnownLocation != null &&
                    (System.currentTimeMillis() - lastKnownLocation.getTime()) <= 1500000;

            if (recentLastKnown) {

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        cachedWeather = provider.getWeather(lastKnownLocation);
                        if (cachedWeather != null) {
                            cacheTime = System.currentTimeMillis();
                        }
                        handler.post(new Runnable() {
                            public void run() {
                                if (cachedWeather != null) {
                                    PreferenceManager.getDefaultSharedPreferences(host.asContext())
                                            .edit().remove("state_weather_last_backoff_millis").apply();
                                    refresh();
                                } else {
                                    // error on download -> retry with backoff
                                    scheduleRetry();
                                }
                            }
                        });
                    }
                }).start();

            } else {

                // Removes any earlier request first, so the listener is never registered twice.
                stopLocationUpdates();
                locationRequested = true;
                // A null looper delivers the callback on the calling thread's looper.
                locationManager.requestSingleUpdate(locationProvider, locationListener, null);

            }

        }

        // Every fetch path returns an empty view for now; the button appears on a later createView
        // once the cache is filled and refresh has run.
        return DayDream.emptyView;
    }

    private Runnable refreshTask = new Runnable() {

        @Override
        public void run() {
            refresh();
            // Reschedules itself, for example every 3,600,000 ms at a 60 minute interval, until
            // detach removes it.
            refreshHandler.postDelayed(this, updateIntervalMinutes * 60000);
        }
    };

    private void stopLocationUpdates() {
        if (locationRequested && null != host) {
            LocationManager locationManager =
                    (LocationManager) host.asContext().getSystemService(Context.LOCATION_SERVICE);
            locationManager.removeUpdates(locationListener);
            locationRequested = false;
        }
    }

    private LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            // The delivered location is not used here; createView reads getLastKnownLocation,
            // which now counts as recent, so it takes the fetch path.
            refresh();
            stopLocationUpdates();
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // A temporarily unavailable provider counts as a failed fetch: it backs off and drops
            // the pending request.
            if (status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
                scheduleRetry();
                stopLocationUpdates();
            }
        }
    };

}
