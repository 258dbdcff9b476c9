/*
 * Stand-in for Android's own HttpURLConnection (the okhttp-based one of the platform), where
 * Robolectric leaves the JDK's. Android sends a request without body (a GET) as it is and ignores
 * setChunkedStreamingMode(); the JDK's connection instead turns getInputStream() into a write
 * ("cannot write to a URLConnection if doOutput=false"), so DreamUtils.openUrlConnection could not
 * read anything. install() puts a handler for "http" URLs in front of the JDK's that does as
 * Android does; all else is the JDK's connection (proxy settings included).
 */
package de.prinomex.ultimateDayDream.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.List;
import java.util.Map;

/**
 * Handler for "http" URLs that hands out Android-like connections.
 */
public final class AndroidHttp extends URLStreamHandler implements URLStreamHandlerFactory {

    /**
     * Made before the factory is set, so it holds the JDK's own handler; new URL(jdk, spec) uses it.
     */
    private final URL jdk;

    private AndroidHttp(final URL jdk) {
        this.jdk = jdk;
    }

    /**
     * Sets the handler once per JVM (a later Robolectric sandbox finds it already set).
     */
    public static synchronized void install() {
        try {
            URL.setURLStreamHandlerFactory(new AndroidHttp(new URL("http://127.0.0.1/")));
        } catch (final Error alreadySet) {
            // the JVM keeps the handler of the first call
        } catch (final MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public URLStreamHandler createURLStreamHandler(final String protocol) {
        return "http".equals(protocol) ? this : null;
    }

    @Override
    protected URLConnection openConnection(final URL u) throws IOException {
        return new Connection(u, (HttpURLConnection) new URL(jdk, u.toString()).openConnection());
    }

    @Override
    protected URLConnection openConnection(final URL u, final Proxy p) throws IOException {
        return new Connection(u, (HttpURLConnection) new URL(jdk, u.toString()).openConnection(p));
    }

    /**
     * The JDK's connection, but chunked streaming only applies to a request that has a body.
     */
    private static final class Connection extends HttpURLConnection {
        private final HttpURLConnection c;
        private int chunk = -1;

        Connection(final URL u, final HttpURLConnection c) {
            super(u);
            this.c = c;
        }

        @Override
        public void setChunkedStreamingMode(final int chunkLength) {
            chunk = chunkLength;
        }

        @Override
        public void setDoOutput(final boolean doOutput) {
            c.setDoOutput(doOutput);
        }

        @Override
        public boolean getDoOutput() {
            return c.getDoOutput();
        }

        /**
         * Only chunked mode reaches the JDK's connection here, since setFixedLengthStreamingMode
         * is not passed on. The JDK's connection then buffers the body and sends its own
         * Content-Length, whereas Android streams the body at the fixed length it was given.
         */
        @Override
        public OutputStream getOutputStream() throws IOException {
            if (chunk != -1) c.setChunkedStreamingMode(chunk);
            return c.getOutputStream();
        }

        @Override
        public void setUseCaches(final boolean useCaches) {
            c.setUseCaches(useCaches);
        }

        @Override
        public void setRequestProperty(final String key, final String value) {
            c.setRequestProperty(key, value);
        }

        @Override
        public void addRequestProperty(final String key, final String value) {
            c.addRequestProperty(key, value);
        }

        @Override
        public String getRequestProperty(final String key) {
            return c.getRequestProperty(key);
        }

        @Override
        public void setRequestMethod(final String method) throws java.net.ProtocolException {
            c.setRequestMethod(method);
        }

        @Override
        public String getRequestMethod() {
            return c.getRequestMethod();
        }

        @Override
        public void setConnectTimeout(final int timeout) {
            c.setConnectTimeout(timeout);
        }

        @Override
        public void setReadTimeout(final int timeout) {
            c.setReadTimeout(timeout);
        }

        @Override
        public void setInstanceFollowRedirects(final boolean follow) {
            c.setInstanceFollowRedirects(follow);
        }

        @Override
        public void connect() throws IOException {
            c.connect();
            connected = true;
        }

        @Override
        public void disconnect() {
            c.disconnect();
        }

        @Override
        public boolean usingProxy() {
            return c.usingProxy();
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return c.getInputStream();
        }

        @Override
        public InputStream getErrorStream() {
            return c.getErrorStream();
        }

        @Override
        public int getResponseCode() throws IOException {
            return c.getResponseCode();
        }

        @Override
        public String getResponseMessage() throws IOException {
            return c.getResponseMessage();
        }

        @Override
        public String getHeaderField(final String name) {
            return c.getHeaderField(name);
        }

        @Override
        public String getHeaderField(final int n) {
            return c.getHeaderField(n);
        }

        @Override
        public String getHeaderFieldKey(final int n) {
            return c.getHeaderFieldKey(n);
        }

        @Override
        public Map<String, List<String>> getHeaderFields() {
            return c.getHeaderFields();
        }
    }
}
