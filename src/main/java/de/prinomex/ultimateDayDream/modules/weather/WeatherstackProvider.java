/*
 * Fetches current weather as JSON over HTTPS and maps its weather codes to drawables. Both public
 * lookups send a single query string to requestWeather, as "lat,lon" for a location or as the city
 * text. buildUrl encodes that string and adds the key and units. The whole response body is read
 * into memory, and the temperature and weather_code are taken from its "current" object. Any
 * failure returns null.
 */
package de.prinomex.ultimateDayDream.modules.weather;

import android.location.Location;
import android.net.Uri;

import de.prinomex.ultimateDayDream.R;
import de.prinomex.ultimateDayDream.modules.WeatherModule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import org.json.JSONObject;

public class WeatherstackProvider implements WeatherProvider {

    private final String apiKey;

    public WeatherstackProvider(final String key) {
        // A null key is replaced by a fixed default string, so the URL always has an access_key
        // value.
        this.apiKey = key != null ? key : "YOUR_WEATHERSTACK_ACCESS_KEY";
    }

    /**
     * query is URL-encoded. It is either "lat,lon" or a city name. "m" selects metric units and
     * "f" selects Fahrenheit.
     */
    private String buildUrl(final String query) {
        return "https://api.weatherstack.com/current?access_key=" + apiKey + "&query=" +
                Uri.encode(query) + "&units=" + (WeatherModule.useCelsius ? "m" : "f");
    }

    private WeatherInfo requestWeather(final String query) {
        BufferedReader reader = null;
        try {
            URL url = new URL(buildUrl(query));
            reader = new BufferedReader(new InputStreamReader(url.openStream()));
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine drops line breaks, so the pieces are joined without them; for JSON this is
            // harmless because breaks are only whitespace.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            // The finally block closes the reader again, which covers the case where an exception
            // hits before this line.
            reader.close();
            // A response with no "current" object makes get throw JSONException, which the catch
            // turns into null.
            JSONObject json = (JSONObject) new JSONObject(sb.toString()).get("current");
            final WeatherInfo result = new WeatherInfo();
            // getInt throws when the key is missing or its value cannot be read as a number, and
            // that also ends in null.
            result.temperature = json.getInt("temperature");
            result.code = json.getInt("weather_code");
            return result.temperature > Integer.MIN_VALUE ? result : null;
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        return null;
    }

    @Override
    public WeatherInfo getWeather(Location l) {
        // A location becomes, e.g., "52.52,13.405", and buildUrl encodes its comma.
        return requestWeather(l.getLatitude() + "," + l.getLongitude());
    }

    @Override
    public int getIconResource(final int code) {
        // Codes not listed here fall through to ic_weather_clear.
        switch (code) {
            case 176:
            case 200:
            case 293:
            case 296:
            case 299:
            case 302:
            case 305:
            case 308:
            case 353:
            case 356:
            case 359:
            case 386:
            case 389:
                // rainy
                return R.drawable.ic_weather_raining;
            case 227:
            case 230:
            case 179:
            case 326:
            case 329:
            case 332:
            case 335:
            case 338:
            case 350:
            case 317:
            case 320:
            case 362:
            case 365:
            case 368:
            case 371:
            case 374:
            case 377:
            case 182:
            case 311:
            case 314:
            case 392:
            case 395:
                // snowy
                return R.drawable.ic_weather_snow;
            case 119:
                // clouds
                return R.drawable.ic_weather_cloudy;
            case 116:
            case 122:
                // partly cloudy
                return R.drawable.ic_weather_partly_cloudy;
            case 143:
            case 248:
            case 260:
            case 281:
            case 284:
            case 266:
            case 263:
            case 185:
                // fog
                return R.drawable.ic_weather_foggy;
            case 113:
                // sunny
                return R.drawable.ic_weather_sunny;
            default:
                return R.drawable.ic_weather_clear;
        }
    }

    @Override
    public WeatherInfo getWeatherByCity(final String city) {
        // The city text is passed unchanged because buildUrl does the encoding.
        return requestWeather(city);
    }
}
