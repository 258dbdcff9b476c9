/*
 * Shared contract for weather sources: fetch by location or city, then map condition codes to
 * drawables.
 */
package de.prinomex.ultimateDayDream.modules.weather;

import android.location.Location;

public interface WeatherProvider {

    WeatherInfo getWeather(Location l);

    int getIconResource(int code);

    WeatherInfo getWeatherByCity(String city);
}
