/*
 * Fetches current weather over HTTP in XML form, reads the temperature and condition code into a
 * WeatherInfo, and maps those codes to drawables. getWeather and getWeatherByCity only build a
 * request URL and pass it to requestWeather, which opens the connection, pull-parses the document
 * and disconnects. The unit system is read from WeatherModule.useCelsius each time a URL is built,
 * so a changed setting applies from the next request. Any failure during fetch or parse yields
 * null instead of an exception.
 */
package de.prinomex.ultimateDayDream.modules.weather;

import android.location.Location;
import android.net.Uri;

import de.prinomex.ultimateDayDream.R;
import de.prinomex.ultimateDayDream.modules.WeatherModule;
import de.prinomex.ultimateDayDream.util.DreamUtils;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import org.xmlpull.v1.XmlPullParser;

/**
 * Weather provider using api.openweathermap.org
 */
public class OpenWeatherMapProvider implements WeatherProvider {

    private final String apiKey;

    public OpenWeatherMapProvider(final String key) {
        // A null key is replaced by a fixed default string, so every request URL still carries an
        // appid value.
        this.apiKey = key != null ? key : "YOUR_OPENWEATHERMAP_API_KEY";
    }

    private WeatherInfo requestWeather(final String url) {
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = DreamUtils.openUrlConnection(url);
            XmlPullParser xpp = WeatherModule.xmlParserFactory.newPullParser();

            xpp.setInput(new InputStreamReader(urlConnection.getInputStream()));
            int eventType = xpp.getEventType();
            // temperature starts at Integer.MIN_VALUE and code at 0, so a document without a
            // temperature or weather tag still returns an object with those values.
            final WeatherInfo info = new WeatherInfo();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && "temperature".equals(xpp.getName())) {
                    // Attributes are scanned from last to first, so if "value" appears twice, the
                    // first one in document order is written last and wins.
                    for (int i = xpp.getAttributeCount() - 1; i >= 0; i--) {
                        if ("value".equals(xpp.getAttributeName(i))) {
                            // Parsing as a float and then taking intValue truncates toward zero,
                            // e.g. "21.7" gives 21 and "-3.9" gives -3.
                            info.temperature = Float.valueOf(xpp.getAttributeValue(i)).intValue();
                        }
                    }
                } else if (eventType == XmlPullParser.START_TAG && "weather".equals(xpp.getName())) {
                    for (int i = xpp.getAttributeCount() - 1; i >= 0; i--) {
                        if ("number".equals(xpp.getAttributeName(i))) {
                            // A non-numeric "number" attribute throws NumberFormatException, which
                            // the catch below turns into a null result.
                            info.code = Integer.parseInt(xpp.getAttributeValue(i));
                        }
                    }
                }
                eventType = xpp.next();

            }
            return info;
        } catch (final Exception e) {
            // Network, parser and number-format errors all end here, so the caller only sees null.
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                // Runs on both the success and the failure path, so the connection is released
                // even when parsing throws.
                urlConnection.disconnect();
            }
        }
        return null;
    }

    @Override
    public WeatherInfo getWeather(Location l) {
        // Coordinates are appended as Java doubles, e.g. lat=52.52&lon=13.405. Units follow
        // WeatherModule.useCelsius at the moment of the call.
        return requestWeather("http://api.openweathermap.org/data/2.5/weather?lat=" + l
                .getLatitude() + "&lon=" + l.getLongitude() + "&mode=xml&units=" +
                (WeatherModule.useCelsius ? "metric" : "imperial") + "&appid=" + apiKey);
    }

    @Override
    public int getIconResource(final int code) {
        // Any code not listed, including the 0 left when no weather tag was parsed, falls through
        // to ic_weather_clear.
        switch (code) {
            case 800:
            case 900:
            case 901:
            case 904:
                // sunny
                return R.drawable.ic_weather_sunny;
            case 801:
                // partly cloudy
                return R.drawable.ic_weather_partly_cloudy;
            case 802:
            case 803:
            case 804:
                // cloudy
                return R.drawable.ic_weather_cloudy;
            case 701:
            case 711:
            case 721:
            case 731:
            case 741:
                // foggy
                return R.drawable.ic_weather_foggy;
            case 200:
            case 201:
            case 202:
            case 210:
            case 211:
            case 212:
            case 221:
            case 230:
            case 231:
            case 232:
            case 300:
            case 301:
            case 302:
            case 310:
            case 311:
            case 312:
            case 321:
            case 500:
            case 501:
            case 502:
            case 503:
            case 504:
            case 511:
            case 520:
            case 521:
            case 522:
            case 902:
            case 905:
            case 906:
                // rainy
                return R.drawable.ic_weather_raining;
            case 600:
            case 601:
            case 602:
            case 611:
            case 621:
            case 903:
                // snowy
                return R.drawable.ic_weather_snow;
            default:
                return R.drawable.ic_weather_clear;
        }
    }

    @Override
    public WeatherInfo getWeatherByCity(final String cityId) {
        // cityId is URL-encoded, so a name with spaces or "&" stays one parameter.
        return requestWeather("http://api.openweathermap.org/data/2.5/weather?q=" + Uri.encode(cityId) +
                "&mode=xml&units=" + (WeatherModule.useCelsius ? "metric" : "imperial") + "&appid=" +
                apiKey);
    }
}
