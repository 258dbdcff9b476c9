package de.prinomex.ultimateDayDream.util;

import android.content.Context;
import android.text.Html;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Helper for parsing RSSfeeds
 */
public class RssFeedParser extends DefaultHandler {

    public static class FeedItem implements Comparable<FeedItem> {
        public String title;
        public String link;
        public String description;
        public String feedTitle;
        public Date published;

        /**
         * Newer dates sort first, so a sorted list runs from newest to oldest; equal dates give 0.
         * If either published date is null, the exception is caught and 0 is returned.
         */
        @Override
        public int compareTo(FeedItem o) {
            try {
                return o.published.compareTo(published);
            } catch (Exception e) {
                return 0;
            }
        }

        @Override
        public String toString() {
            return title + ": " + published + "\n" + description;
        }
    }

    private String[] urls;
    private List<FeedItem> items;
    private StringBuilder textBuffer;
    private FeedItem currentItem;
    private int itemsLeft;
    private String feedTitle;
    /**
     * Static, so the limit passed to the most recently constructed parser applies to every
     * instance.
     */
    private static int maxItemCount;

    /**
     * Locale.ENGLISH lets day and month names parse whatever the device language is.
     */
    private static final SimpleDateFormat rfc822Format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
    private static final SimpleDateFormat isoSecondsFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz", Locale.ROOT);
    private static final SimpleDateFormat isoMinutesFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.ROOT);

    /**
     * @param url          the url of the XML file to fetch
     * @param maxItemCount The maximum item count for this feed
     */
    public RssFeedParser(String url, int maxItemCount) {
        // Several feeds can be given in one string separated by "@@"; "a@@b" yields the two URLs
        // "a" and "b".
        this.urls = url.split("@@");
        textBuffer = new StringBuilder();
        RssFeedParser.maxItemCount = maxItemCount;
        // Sized for the largest possible result; for example, 3 URLs with 10 items each gives 30.
        items = new ArrayList<>(maxItemCount * urls.length);
    }

    /**
     * Detect the encoding in which the feed has been fetched from the server
     *
     * @param url the full url of the feed
     * @return the encoding of the feed or null if it could not be detected
     * @throws IOException
     */
    private String detectEncoding(final String url) throws IOException {
        String enc = null;

        // Opens its own connection, so the feed is downloaded a second time just to read the XML
        // declaration.
        HttpURLConnection c = DreamUtils.openUrlConnection(url);
        InputStream input = c.getInputStream();

        InputStreamReader streamReader = new InputStreamReader(input);
        BufferedReader bufferedReader = new BufferedReader(streamReader);

        // Stops at the first line that declares an encoding. If none does, the whole response is
        // read and null is returned.
        for (String line = bufferedReader.readLine(); line != null && enc == null; line = bufferedReader.readLine()) {
            if (line.contains("encoding=\"")) {
                // 10 is the length of encoding=" so start points at the first character of the
                // name.
                int start = line.indexOf("encoding=\"", 0) + 10;
                enc = line.substring(start, line.indexOf("\"", start));
            } else if (line.contains("encoding='")) {
                int start = line.indexOf("encoding='", 0) + 10;
                enc = line.substring(start, line.indexOf("'", start));
            }
        }
        bufferedReader.close();
        streamReader.close();
        input.close();
        return enc;
    }

    /**
     * Parses the given file an adds the items to the items list
     *
     * @param cacheFile
     */
    private void parseFile(File cacheFile) {
        try {
            // Counts the item slots left in this file. It is reset per file so each feed
            // contributes up to maxItemCount items. feedTitle is also reset so one feed's title
            // never carries over to the next file.
            itemsLeft = maxItemCount; // maximum
            // number of items
            feedTitle = null; // reset feedTitle

            SAXParserFactory factory = SAXParserFactory.newInstance();
            if (factory != null) {
                try {
                    // feeds come from the network: do not resolve external entities
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (Exception e) {
                    // feature not supported by this parser
                }
                SAXParser parser = factory.newSAXParser();
                // This object is the SAX handler. Any failure is only printed; items added before
                // it stay in the list.
                parser.parse(cacheFile, this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @return a list of all FeedItems parsed from the cached files
     */
    public List<FeedItem> loadItems(Context context) {
        // Cache files are read in index order until the first missing one. Index 0 is always
        // attempted, and if it is absent the exception is only printed.
        File localFile = new File(context.getExternalCacheDir(), "DayDream_rss_cache_" + 0);
        int i = 0;
        do {
            parseFile(localFile);
            localFile = new File(context.getExternalCacheDir(), "DayDream_rss_cache_" + (++i));
        } while (localFile.exists());

        if (urls.length > 1) { // only sort if multiple urls
            try {
                Collections.sort(items);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // Text can arrive in several chunks, so it is collected here and then consumed and cleared
        // in endElement.
        textBuffer.append(ch, start, length);
    }

    /**
     * @param c {@link android.content.Context} used to get the external cache directory where the data is saved for later parsing
     * @return a list of all FeedItems or null in case of error
     */
    public List<FeedItem> fetchFeeds(Context c) {
        if (urls == null) return null;
        int cacheCounter = 0;
        for (String u : urls) {
            InputStream input = null;
            InputStreamReader streamReader = null;
            BufferedReader bufferedReader = null;
            OutputStreamWriter streamWriter = null;
            BufferedWriter bufferedWriter = null;
            try {
                // Drops any '@' left over from the split. For example, "a@@@b" splits into "a" and
                // "@b", which becomes "b".
                String url = u.replace("@", "");
                HttpURLConnection connection = DreamUtils.openUrlConnection(url);
                input = connection.getInputStream();
                String encoding = null;
                try {
                    encoding = detectEncoding(url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Without a declared encoding, the platform default charset is used.
                streamReader = encoding == null ? new InputStreamReader(input) : new InputStreamReader(input, encoding);
                // cacheCounter advances only after a successful fetch, so cache files stay
                // numbered without gaps and loadItems reads them all.
                final File localFile = new File(c.getExternalCacheDir(), "DayDream_rss_cache_" + cacheCounter);
                // Written in the encoding that its XML declaration gives the parser, else UTF-8.
                streamWriter = new OutputStreamWriter(new FileOutputStream(localFile),
                        encoding == null ? "UTF-8" : encoding);
                bufferedWriter = new BufferedWriter(streamWriter);
                bufferedReader = new BufferedReader(streamReader);
                String inputLine;

                // readLine strips line breaks, so each line is written back with one.
                while ((inputLine = bufferedReader.readLine()) != null) {
                    bufferedWriter.write(inputLine);
                    bufferedWriter.newLine();
                }
                bufferedReader.close();
                bufferedReader = null;
                streamReader.close();
                streamReader = null;
                input.close();
                input = null;
                // The writers are closed before parsing so the whole body is on disk.
                bufferedWriter.close();
                bufferedWriter = null;
                streamWriter.close();
                streamWriter = null;
                parseFile(localFile);
                cacheCounter++;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (bufferedReader != null) bufferedReader.close();
                    if (bufferedWriter != null) bufferedWriter.close();
                    if (streamReader != null) streamReader.close();
                    if (input != null) input.close();
                    if (streamWriter != null) streamWriter.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Cache files past those written now are left from an earlier run. They are removed, so
        // loadItems reads only this run's feeds.
        while (new File(c.getExternalCacheDir(), "DayDream_rss_cache_" + cacheCounter++).delete()) {
        }
        if (urls.length > 1) { // only sort if multiple urls
            try {
                Collections.sort(items);
            } catch (Exception e) {
            }
        }
        return items;
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // itemsLeft drops even for items that were not created, so once it reaches 0 no further
        // item in this file is stored.
        if (qName.equalsIgnoreCase("item") || qName.equalsIgnoreCase("entry")) {
            currentItem = null;
            itemsLeft--;
        } else if (qName.equalsIgnoreCase("title")) {
            if (currentItem != null) {
                // Markup left after unescaping is stripped. Outside an item, only the first title
                // is kept, as the feed title.
                currentItem.title = StringUtils.unescapeHtml(textBuffer.toString()).trim().replaceAll("\\<.*?>", "");
            } else if (feedTitle == null)
                feedTitle = StringUtils.unescapeHtml(textBuffer.toString()).trim().replaceAll("\\<.*?>", "");
        } else if (qName.equalsIgnoreCase("link")) {
            // startElement has already stored any href attribute; the element text is used only
            // when there was none.
            if (currentItem != null && currentItem.link == null)
                currentItem.link = textBuffer.toString().trim();
        } else if (qName.equalsIgnoreCase("description") ||
                qName.equalsIgnoreCase("summary") ||
                qName.equalsIgnoreCase("content")) {
            // Image tags are removed before the HTML is turned into plain text.
            if (currentItem != null)
                currentItem.description = StringUtils.unescapeHtml(Html
                        .fromHtml(textBuffer.toString().replaceAll("\\</?img.*?>", "")).toString())
                        .trim();
        } else if (qName.equalsIgnoreCase("pubDate")) {
            if (currentItem != null) {
                try {
                    // An unparsable RSS date becomes the current time, so the item sorts among the
                    // newest.
                    currentItem.published = rfc822Format.parse(textBuffer.toString().trim());
                } catch (ParseException e) {
                    currentItem.published = new Date(); // no date found:
                    // set to today
                    e.printStackTrace();
                }
            }
        } else if (qName.equalsIgnoreCase("published") ||
                qName.equalsIgnoreCase("updated")) {
            if (currentItem != null) {
                try {
                    // Atom dates. If this fails, the text is cut after 'T' and parsed again with
                    // the minutes-only format.
                    currentItem.published = isoSecondsFormat.parse(textBuffer.toString().trim());
                } catch (ParseException e) {
                    String s = textBuffer.toString().trim();
                    s = s.substring(0, s.indexOf("T") + 6); // retry with "HH:mm", without seconds and time zone
                    try {
                        currentItem.published = isoMinutesFormat.parse(s);
                    } catch (ParseException e1) {
                        // no date found: set to old
                        e1.printStackTrace();
                        // Unparsable Atom dates become epoch 0, so such items sort last.
                        currentItem.published = new Date(0);
                    }
                }
            }
        }
        // Cleared after every end tag so one element's text never leaks into the next.
        textBuffer.setLength(0); // clear
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (qName.equalsIgnoreCase("item") || qName.equalsIgnoreCase("entry")) {
            // Items beyond the per-file limit are not created. Their child elements then see a
            // null currentItem and are not stored on any item.
            if (itemsLeft > 0) {
                currentItem = new FeedItem();
                items.add(currentItem);
                // Only a feed title seen before this item starts is attached to it.
                currentItem.feedTitle = feedTitle;
            }
        } else if (qName.equalsIgnoreCase("link")) {
            if (currentItem != null) {
                currentItem.link = attributes.getValue("href");
            }
        }
    }
}
