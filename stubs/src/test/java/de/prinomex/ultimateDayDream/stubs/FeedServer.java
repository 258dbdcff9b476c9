/*
 * Stand-in for the web sites the app reads: the RSS/Atom feeds that the user enters in RSSConfig
 * and the http images of online albums. A loopback HTTP server that serves the files of
 * stubs/data/feeds/ by path (news.rss, blog.atom, latin1.rss) and the images that stubs/data/feeds/images.txt
 * lists, drawn at start into a temporary folder; any other path gives 404.
 */
package de.prinomex.ultimateDayDream.stubs;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import okio.Buffer;

/**
 * Serves feeds and images on http://127.0.0.1:port/.
 */
public final class FeedServer {

    /**
     * Relative to the project folder, where Maven runs the tests.
     */
    public static final File DATA = new File("stubs/data/feeds");

    private MockWebServer server;
    private File images;

    /**
     * Draws the images, starts the server and returns its base URL (with the trailing slash).
     */
    public String start() throws IOException {
        AndroidHttp.install();
        images = Files.createTempDirectory("feedserver").toFile();
        final BufferedReader list = new BufferedReader(new FileReader(new File(DATA, "images.txt")));
        try {
            for (String line = list.readLine(); line != null; line = list.readLine()) {
                final String[] f = line.trim().split("\\s+");
                if (f.length < 5 || f[0].startsWith("#")) continue;
                writeImage(new File(images, f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]),
                        Integer.parseInt(f[3], 16), Integer.parseInt(f[4]));
            }
        } finally {
            list.close();
        }
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(final RecordedRequest request) {
                return serve(request.getUrl().pathSegments());
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        return url("");
    }

    /**
     * The URL of a path below the server root, e.g. url("news.rss").
     */
    public String url(final String path) {
        return "http://127.0.0.1:" + server.getPort() + "/" + path;
    }

    public void shutdown() {
        server.close();
        delete(images);
    }

    private MockResponse serve(final java.util.List<String> segments) {
        final String path = String.join("/", segments);
        if (segments.contains("..") || path.isEmpty()) return notFound(path);
        File file = new File(DATA, path);
        if (!file.isFile()) file = new File(images, path);
        if (!file.isFile() || file.getName().equals("images.txt")) return notFound(path);
        final String name = file.getName();
        // a feed's XML declaration gives its encoding
        final String type = name.endsWith(".rss") ? "application/rss+xml"
                : name.endsWith(".atom") ? "application/atom+xml"
                : name.endsWith(".png") ? "image/png"
                : name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
        try {
            return new MockResponse.Builder().code(200).setHeader("Content-Type", type)
                    .body(new Buffer().write(Files.readAllBytes(file.toPath()))).build();
        } catch (final IOException e) {
            return new MockResponse.Builder().code(500).body(String.valueOf(e)).build();
        }
    }

    private static MockResponse notFound(final String path) {
        return new MockResponse.Builder().code(404).setHeader("Content-Type", "text/plain")
                .body("Not found: /" + path).build();
    }

    /**
     * Writes a small picture (a colour with a lighter diagonal band) as PNG or JPEG, by the file's
     * ending. A JPEG gets an EXIF block with the given orientation (1 normal, 3 = 180°, 6 = 90°,
     * 8 = 270°) unless it is 0. Tests can also use this for local album folders.
     */
    public static File writeImage(final File file, final int width, final int height,
                                  final int rgb, final int exifOrientation) throws IOException {
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, Math.abs(x - y) < width / 8 ? rgb | 0x808080 : rgb);
            }
        }
        final boolean png = file.getName().toLowerCase().endsWith(".png");
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, png ? "png" : "jpg", out);
        byte[] bytes = out.toByteArray();
        if (!png && exifOrientation != 0) {
            // APP1 "Exif", big-endian TIFF with one IFD entry: 0x0112 Orientation, SHORT, 1 value
            final byte[] app1 = {(byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0,
                    'M', 'M', 0, 42, 0, 0, 0, 8, 0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1,
                    0, (byte) exifOrientation, 0, 0, 0, 0, 0, 0};
            final byte[] jpeg = new byte[bytes.length + app1.length];
            System.arraycopy(bytes, 0, jpeg, 0, 2); // SOI
            System.arraycopy(app1, 0, jpeg, 2, app1.length);
            System.arraycopy(bytes, 2, jpeg, 2 + app1.length, bytes.length - 2);
            bytes = jpeg;
        }
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static void delete(final File f) {
        final File[] children = f.listFiles();
        if (children != null) {
            for (final File c : children) delete(c);
        }
        f.delete();
    }
}
