/*
 * Stand-in for the two weather services the weather module asks: Weatherstack
 * (https://api.weatherstack.com/current, JSON) and OpenWeatherMap
 * (http://api.openweathermap.org/data/2.5/weather, XML). It answers from the table of places in
 * stubs/data/weather/places.txt, by city name or by coordinates (the nearest place within one
 * degree), in the units asked for, and refuses a request without one of its API keys the way each
 * service does. The app calls the real host names, so start() points the JVM's proxy settings at
 * it: http.proxyHost for OpenWeatherMap; https.proxyHost for Weatherstack, where a small proxy
 * answers CONNECT and passes the tunnel to a TLS server with a certificate for api.weatherstack.com
 * that start() makes the JVM's HttpsURLConnection trust. shutdown() puts all back.
 */
package de.prinomex.ultimateDayDream.stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import okhttp3.HttpUrl;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * Weatherstack and OpenWeatherMap on 127.0.0.1, reached through the JVM's proxy settings.
 */
public final class WeatherServer {

    public static final String WEATHERSTACK_HOST = "api.weatherstack.com";
    private static final String[] PROXY_PROPERTIES =
            {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"};

    private static final class Place {
        String name;
        String country;
        double lat;
        double lon;
        double celsius;
        int weatherstackCode;
        int openWeatherMapCode;
    }

    private final Set<String> keys;
    private final List<Place> places = new ArrayList<>();
    private MockWebServer plain;
    private MockWebServer tls;
    private ServerSocket tunnels;
    private final Map<String, String> savedProperties = new HashMap<>();
    private SSLSocketFactory savedFactory;

    /**
     * @param keys the API keys the services accept (the same for both)
     */
    public WeatherServer(final String... keys) {
        this.keys = new HashSet<>(Arrays.asList(keys));
    }

    public void start() throws IOException {
        AndroidHttp.install();
        final BufferedReader in = new BufferedReader(new InputStreamReader(
                new FileInputStream(new File("stubs/data/weather/places.txt")), StandardCharsets.UTF_8));
        try {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                final String[] f = line.split(";");
                if (line.startsWith("#") || f.length < 7) continue;
                final Place p = new Place();
                p.name = f[0];
                p.country = f[1];
                p.lat = Double.parseDouble(f[2]);
                p.lon = Double.parseDouble(f[3]);
                p.celsius = Double.parseDouble(f[4]);
                p.weatherstackCode = Integer.parseInt(f[5]);
                p.openWeatherMapCode = Integer.parseInt(f[6]);
                places.add(p);
            }
        } finally {
            in.close();
        }

        final HeldCertificate root = new HeldCertificate.Builder().certificateAuthority(0)
                .commonName("WeatherServer stand-in CA").build();
        final HeldCertificate site = new HeldCertificate.Builder().commonName(WEATHERSTACK_HOST)
                .addSubjectAlternativeName(WEATHERSTACK_HOST).signedBy(root).build();
        final Dispatcher dispatcher = new Dispatcher() {
            @Override
            public MockResponse dispatch(final RecordedRequest request) {
                final HttpUrl url = request.getUrl();
                // Any other path gets 404, so while the proxy settings point here, any other plain
                // http request the JVM sends fails instead of being passed on as a real proxy
                // would.
                if ("/current".equals(url.encodedPath())) return weatherstack(url);
                if ("/data/2.5/weather".equals(url.encodedPath())) return openWeatherMap(url);
                return new MockResponse.Builder().code(404).body("Not found").build();
            }
        };
        final InetAddress loopback = InetAddress.getByName("127.0.0.1");
        plain = new MockWebServer();
        plain.setDispatcher(dispatcher);
        plain.start(loopback, 0);
        tls = new MockWebServer();
        tls.useHttps(new HandshakeCertificates.Builder().heldCertificate(site, root.certificate())
                .build().sslSocketFactory());
        tls.setDispatcher(dispatcher);
        tls.start(loopback, 0);
        tunnels = new ServerSocket(0, 50, loopback);
        daemon(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket client = tunnels.accept();
                        daemon(new Runnable() {
                            @Override
                            public void run() {
                                tunnel(client);
                            }
                        });
                    }
                } catch (final IOException closed) {
                    // shutdown
                }
            }
        });

        for (final String p : PROXY_PROPERTIES) savedProperties.put(p, System.getProperty(p));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(plain.getPort()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tunnels.getLocalPort()));
        savedFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(root.certificate()).build().sslSocketFactory());
    }

    /**
     * How many API requests both services got so far.
     */
    public int requestCount() {
        return plain.getRequestCount() + tls.getRequestCount();
    }

    public void shutdown() throws IOException {
        for (final String p : PROXY_PROPERTIES) {
            if (savedProperties.get(p) == null) System.clearProperty(p);
            else System.setProperty(p, savedProperties.get(p));
        }
        if (savedFactory != null) HttpsURLConnection.setDefaultSSLSocketFactory(savedFactory);
        tunnels.close();
        plain.close();
        tls.close();
    }

    /**
     * The https proxy: reads the CONNECT head and, for the Weatherstack host, joins the client to
     * the TLS server.
     */
    private void tunnel(final Socket client) {
        try {
            final InputStream in = client.getInputStream();
            final StringBuilder head = new StringBuilder();
            for (int c = in.read(); c != -1; c = in.read()) {
                head.append((char) c);
                if (head.length() > 8192 || head.toString().endsWith("\r\n\r\n")) break;
            }
            final String[] request = head.toString().split("\r\n", 2)[0].split(" ");
            final OutputStream out = client.getOutputStream();
            if (request.length < 2 || !"CONNECT".equals(request[0])) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        .getBytes(StandardCharsets.US_ASCII));
                client.close();
            } else if (!request[1].equalsIgnoreCase(WEATHERSTACK_HOST + ":443")) {
                out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        .getBytes(StandardCharsets.US_ASCII));
                client.close();
            } else {
                final Socket server = new Socket(InetAddress.getByName("127.0.0.1"), tls.getPort());
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                pipe(server, client);
                pipe(client, server);
            }
        } catch (final IOException e) {
            close(client);
        }
    }

    private static void pipe(final Socket from, final Socket to) {
        daemon(new Runnable() {
            @Override
            public void run() {
                final byte[] buffer = new byte[8192];
                try {
                    final InputStream in = from.getInputStream();
                    final OutputStream out = to.getOutputStream();
                    for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                        out.write(buffer, 0, n);
                        out.flush();
                    }
                } catch (final IOException e) {
                    // one side closed
                } finally {
                    close(from);
                    close(to);
                }
            }
        });
    }

    private static void daemon(final Runnable r) {
        final Thread t = new Thread(r, "WeatherServer");
        t.setDaemon(true);
        t.start();
    }

    private static void close(final Socket s) {
        try {
            s.close();
        } catch (final IOException e) {
            // already closed
        }
    }

    /**
     * "lat,lon" or a city name (with or without ", country").
     */
    private Place find(final String query) {
        if (query == null) return null;
        final String[] latLon = query.split(",");
        if (latLon.length == 2 && latLon[0].trim().matches("-?[0-9.]+") && latLon[1].trim().matches("-?[0-9.]+")) {
            return nearest(Double.parseDouble(latLon[0].trim()), Double.parseDouble(latLon[1].trim()));
        }
        for (final Place p : places) {
            if (p.name.equalsIgnoreCase(latLon[0].trim())) return p;
        }
        return null;
    }

    private Place nearest(final double lat, final double lon) {
        Place best = null;
        // Coordinates more than one degree from every listed place give null, so Weatherstack
        // answers 615 and OpenWeatherMap 404 here, whereas the real services give weather for any
        // valid coordinates.
        double bestDistance = 1.0;
        for (final Place p : places) {
            final double d = Math.hypot(p.lat - lat, p.lon - lon);
            if (d <= bestDistance) {
                best = p;
                bestDistance = d;
            }
        }
        return best;
    }

    /**
     * °C to the unit: "C", "F" or "K".
     */
    private static double convert(final double celsius, final char unit) {
        return unit == 'F' ? celsius * 9 / 5 + 32 : unit == 'K' ? celsius + 273.15 : celsius;
    }

    /**
     * Weatherstack answers errors with HTTP 200 and {"success":false,"error":{...}}.
     */
    private MockResponse weatherstack(final HttpUrl url) {
        final String key = url.queryParameter("access_key");
        final String units = url.queryParameter("units") == null ? "m" : url.queryParameter("units");
        if (key == null || key.isEmpty()) {
            return weatherstackError(101, "missing_access_key",
                    "You have not supplied an API Access Key. [Required format: access_key=YOUR_ACCESS_KEY]");
        } else if (!keys.contains(key)) {
            return weatherstackError(101, "invalid_access_key", "You have not supplied a valid API Access Key.");
        } else if (url.queryParameter("query") == null || url.queryParameter("query").isEmpty()) {
            return weatherstackError(601, "missing_query",
                    "Please specify a valid location identifier using the query parameter.");
        } else if (!units.matches("[mfs]")) {
            return weatherstackError(606, "invalid_unit", "You have specified an invalid unit.");
        }
        final Place p = find(url.queryParameter("query"));
        if (p == null) {
            return weatherstackError(615, "request_failed",
                    "Your API request failed. Please try again or contact support.");
        }
        final long temperature = Math.round(convert(p.celsius, units.equals("f") ? 'F' : units.equals("s") ? 'K' : 'C'));
        // The answer carries only request, location and a current part with temperature and
        // weather_code. The real service also sends fields such as weather_descriptions,
        // wind_speed, humidity and the location's timezone_id and localtime.
        return json(String.format(Locale.ROOT, "{\"request\":{\"type\":\"%s\",\"query\":\"%s, %s\","
                        + "\"language\":\"en\",\"unit\":\"%s\"},\"location\":{\"name\":\"%s\",\"country\":\"%s\","
                        + "\"lat\":\"%.3f\",\"lon\":\"%.3f\"},\"current\":{\"temperature\":%d,\"weather_code\":%d}}",
                url.queryParameter("query").matches("[-0-9., ]+") ? "LatLon" : "City", p.name, p.country,
                units, p.name, p.country, p.lat, p.lon, temperature, p.weatherstackCode));
    }

    private static MockResponse weatherstackError(final int code, final String type, final String info) {
        return json(String.format(Locale.ROOT,
                "{\"success\":false,\"error\":{\"code\":%d,\"type\":\"%s\",\"info\":\"%s\"}}", code, type, info));
    }

    private static MockResponse json(final String body) {
        return new MockResponse.Builder().code(200).setHeader("Content-Type", "application/json; Charset=UTF-8")
                .body(body).build();
    }

    /**
     * OpenWeatherMap: 401 without a valid appid, 404 for an unknown city; the answer in XML
     * (mode=xml), the temperature to two decimals in the "units" asked for (Kelvin by default).
     */
    private MockResponse openWeatherMap(final HttpUrl url) {
        final String key = url.queryParameter("appid");
        if (key == null || !keys.contains(key)) {
            return openWeatherMapError(401, "Invalid API key. Please see https://openweathermap.org/faq#error401 for more info.");
        }
        final Place p;
        if (url.queryParameter("q") != null) {
            // The country after a comma is dropped, so the first place in the table with that name
            // is found whatever its country, whereas the real service also matches the country
            // code.
            p = find(url.queryParameter("q").split(",")[0]);
        } else if (url.queryParameter("lat") != null && url.queryParameter("lon") != null) {
            try {
                p = nearest(Double.parseDouble(url.queryParameter("lat")), Double.parseDouble(url.queryParameter("lon")));
            } catch (final NumberFormatException e) {
                return openWeatherMapError(400, "wrong latitude");
            }
        } else {
            return openWeatherMapError(400, "Nothing to geocode");
        }
        if (p == null) return openWeatherMapError(404, "city not found");
        final String units = url.queryParameter("units") == null ? "standard" : url.queryParameter("units");
        final char unit = units.equals("metric") ? 'C' : units.equals("imperial") ? 'F' : 'K';
        final String unitName = unit == 'C' ? "celsius" : unit == 'F' ? "fahrenheit" : "kelvin";
        final double t = convert(p.celsius, unit);
        // Only city, temperature and weather are sent, with min and max equal to the value. The
        // real XML also has elements such as humidity, pressure, wind, clouds and lastupdate, and
        // its min and max can differ from the value.
        return new MockResponse.Builder().code(200).setHeader("Content-Type", "application/xml; charset=utf-8")
                .body(String.format(Locale.ROOT, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<current>"
                                + "<city name=\"%s\"><coord lon=\"%.2f\" lat=\"%.2f\"></coord><country>%s</country></city>"
                                + "<temperature value=\"%.2f\" min=\"%.2f\" max=\"%.2f\" unit=\"%s\"></temperature>"
                                + "<weather number=\"%d\"></weather></current>",
                        p.name, p.lon, p.lat, p.country, t, t, t, unitName, p.openWeatherMapCode)).build();
    }

    private static MockResponse openWeatherMapError(final int code, final String message) {
        return new MockResponse.Builder().code(code).setHeader("Content-Type", "application/xml; charset=utf-8")
                .body("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ClientError><cod>" + code + "</cod><message>"
                        + message + "</message></ClientError>").build();
    }
}
