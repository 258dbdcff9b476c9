package de.prinomex.ultimateDayDream.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.prinomex.ultimateDayDream.AppHost;
import de.prinomex.ultimateDayDream.stubs.FeedServer;
import de.prinomex.ultimateDayDream.util.RssFeedParser.FeedItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

/** RssFeedParser: dates, the per-feed limit, entities; the feeds are read as a fetch cached them. */
@RunWith(RobolectricTestRunner.class)
public class RssFeedParserTest {

    private static List<FeedItem> load(final int limit, final String... feeds) throws Exception {
        for (int i = 0; i < feeds.length; i++) {
            Files.write(new File(AppHost.app().getExternalCacheDir(), "DayDream_rss_cache_" + i).toPath(),
                    feeds[i].getBytes("UTF-8"));
        }
        return new RssFeedParser(feeds.length == 1 ? "u" : "u@@v", limit).loadItems(AppHost.app());
    }

    private static String item(final String title, final String dateTag, final String date) {
        return "<item><title>" + title + "</title><" + dateTag + ">" + date + "</" + dateTag + "></item>";
    }

    @Test
    public void datesOfRssAndAtom() throws Exception {
        final List<FeedItem> rss = load(20, "<rss><channel><title>N</title>"
                + item("a", "pubDate", "Fri, 03 May 2024 18:15:00 +0200")
                + item("b", "pubDate", "Thu, 02 May 2024 16:00:00 GMT")
                + item("c", "pubDate", "tomorrow") + "</channel></rss>");
        assertEquals(Date.from(Instant.parse("2024-05-03T16:15:00Z")), rss.get(0).published);
        assertEquals(Date.from(Instant.parse("2024-05-02T16:00:00Z")), rss.get(1).published);
        // no RSS date: now
        assertTrue(Math.abs(rss.get(2).published.getTime() - System.currentTimeMillis()) < 60000);

        final List<FeedItem> atom = load(20, "<feed><title>B</title><updated>2024-05-05T00:00:00Z</updated>"
                + item("d", "updated", "2024-05-04T07:35:00+02:00") + item("e", "updated", "sometime") + "</feed>");
        // an RFC 3339 offset does not parse: hours and minutes are kept, the zone is dropped
        assertEquals(Date.from(LocalDateTime.parse("2024-05-04T07:35").atZone(ZoneId.systemDefault()).toInstant()),
                atom.get(0).published);
        // no Atom date: epoch, so it sorts last
        assertEquals(new Date(0), atom.get(1).published);
    }

    @Test
    public void fetchedFeedIsCachedInItsEncodingWithItsLineBreaks() throws Exception {
        final FeedServer server = new FeedServer();
        server.start();
        try {
            final RssFeedParser parser = new RssFeedParser(server.url("latin1.rss"), 20);
            final FeedItem item = parser.fetchFeeds(AppHost.app()).get(0);
            assertEquals("M\u00f6wen am Hafen", item.title);
            // a text over two lines keeps the break between its words
            assertEquals("Sie kreisen am Morgen.", item.description);
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void limitIsPerFeedAndItemsSortNewestFirst() throws Exception {
        final List<FeedItem> items = load(2,
                "<rss><channel><title>N</title>" + item("n1", "pubDate", "Wed, 01 May 2024 10:00:00 GMT")
                        + item("n2", "pubDate", "Fri, 03 May 2024 10:00:00 GMT")
                        + item("n3", "pubDate", "Sat, 04 May 2024 10:00:00 GMT") + "</channel></rss>",
                "<feed><title>B</title>" + item("b1", "updated", "2024-05-02T10:00:00+00:00")
                        + item("b2", "updated", "2024-04-30T10:00:00+00:00")
                        + item("b3", "updated", "2024-05-05T10:00:00+00:00") + "</feed>");
        final StringBuilder got = new StringBuilder();
        for (final FeedItem i : items) got.append(i.title).append(i.feedTitle).append(' ');
        assertEquals("n2N b1B n1N b2B ", got.toString());
    }

    @Test
    public void entitiesAndMarkupBecomePlainText() throws Exception {
        final FeedItem i = load(20, "<rss><channel><title>A &amp;amp; B</title><item><title>Caf&amp;eacute; "
                + "&amp;lt;i&amp;gt;M&amp;#252;hle&amp;lt;/i&amp;gt; &amp;lt; 3</title><link>http://x/1</link>"
                + "<description><![CDATA[<p>22:40 &amp; <b>23:30</b> &ndash; go</p><img src=\"x.jpg\"/>]]>"
                + "</description></item></channel></rss>").get(0);
        assertEquals("A & B", i.feedTitle);
        assertEquals("Caf\u00e9 M\u00fchle < 3", i.title);
        assertEquals("22:40 & 23:30 \u2013 go", i.description);
        assertEquals("http://x/1", i.link);
    }
}
