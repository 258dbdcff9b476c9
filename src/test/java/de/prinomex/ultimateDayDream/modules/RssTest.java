/*
 * Checks the pages that RSSActivity and the RSSOreo dream build from two feeds served by
 * FeedServer, which is started before each test and shut down after it. The feeds are stored as
 * one "feeds" string in the "rss" preferences, with the two URLs joined by "@@". The loader puts
 * one page per item into the ViewFlipper that is the first child of the window's content. The
 * helpers wait for those pages and check that a tap on the newest page opens its item's link.
 */
package de.prinomex.ultimateDayDream.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ViewFlipper;

import de.prinomex.ultimateDayDream.AppHost;
import de.prinomex.ultimateDayDream.RSSOreo;
import de.prinomex.ultimateDayDream.stubs.FeedServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** The RSS pages of RSSActivity and the RSSOreo dream, from the stand-in feed server. */
@RunWith(RobolectricTestRunner.class)
public class RssTest {

    private static final String RHUBARB = "Rhubarb & strawberry crumble";
    /** Robolectric marks windows visible (as a screen shows them) only when asked. */
    private static final String VISIBLE = "robolectric.areWindowsMarkedVisible";
    /**
     * A new server for each test instance, started in setUp and shut down in tearDown.
     */
    private final FeedServer server = new FeedServer();

    @Before
    public void setUp() throws Exception {
        server.start();
    }

    @After
    public void tearDown() {
        server.shutdown();
        // Clearing the property keeps the visible-window setting of one test from reaching the
        // next.
        System.clearProperty(VISIBLE);
    }

    private void feeds() {
        AppHost.app().getSharedPreferences("rss", 0).edit()
                .putString("feeds", server.url("news.rss") + "@@" + server.url("blog.atom")).commit();
    }

    /** The window's flipper, once the loader filled it. */
    private static ViewFlipper pages(final Window window) throws InterruptedException {
        // The loader fills the flipper off the main thread, so this waits up to 15 s for the first
        // page.
        final ViewFlipper flipper = (ViewFlipper) ((ViewGroup) window.findViewById(android.R.id.content)).getChildAt(0);
        AppHost.idleUntil(() -> flipper.getChildCount() > 0, 15000);
        return flipper;
    }

    /** A tap on the newest page opens its item's link. */
    private static void assertTapOpensTheLink(final View v) {
        final long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart count as a tap, not a fling.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        final Intent view = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://blog.example.test/2024/05/rhubarb-crumble", view.getDataString());
    }

    @Test
    public void pagePerItemTapOpensLinkOfflineTheCacheServes() throws Exception {
        feeds();
        final Activity online = AppHost.start(RSSActivity.class).get();
        final ViewFlipper flipper = pages(online.getWindow());
        // Nine pages in total, one for each item of the two feeds.
        assertEquals(9, flipper.getChildCount());
        // newest item of both feeds first: title, text, feed title and age ("May 4, 2024")
        final List<String> page = AppHost.texts(flipper.getCurrentView());
        assertEquals(RHUBARB, page.get(0));
        assertEquals("A quick crumble with the first rhubarb of the year \u2013 ready in 40 minutes.", page.get(1));
        assertTrue(page.get(2), page.get(2).matches("Garden & Kitchen Diary - .*2024"));

        assertTapOpensTheLink(flipper.getCurrentView());

        online.finish();
        // Without an active network the second activity can't fetch, so the same nine pages have
        // to come from what the first load cached.
        shadowOf((ConnectivityManager) AppHost.app().getSystemService(Activity.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        final ViewFlipper offline = pages(AppHost.start(RSSActivity.class).get().getWindow());
        assertEquals(9, offline.getChildCount());
        assertEquals(RHUBARB, AppHost.texts(offline.getCurrentView()).get(0));
    }

    @Test
    public void pagesFlipOnTheirOwnAndOnASwipeAndReload() throws Exception {
        feeds();
        // A delay of 5 s between flips and an update interval of 1 min. The property is set before
        // the start so that the window is marked visible, and only this test needs the pages to
        // move on their own.
        AppHost.app().getSharedPreferences("rss", 0).edit().putInt("delay", 5).putInt("update", 1).commit();
        System.setProperty(VISIBLE, "true");
        final ViewFlipper flipper = pages(AppHost.start(RSSActivity.class).get().getWindow());
        final View first = flipper.getCurrentView();
        // After 5 s the flipper has moved on its own from page 0 to page 1.
        AppHost.idle(Duration.ofSeconds(5));
        assertEquals(1, flipper.getDisplayedChild());
        // a leftward fling on the page shows the next one
        final View v = flipper.getCurrentView();
        final long t = SystemClock.uptimeMillis();
        // Five events 20 ms apart that move from x 400 to x 100 in steps of 75 px form a leftward
        // fling, which moves the flipper from page 1 to page 2.
        for (int i = 0; i <= 4; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, i == 0 ? MotionEvent.ACTION_DOWN
                    : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 400 - i * 75, 100, 0));
        }
        assertEquals(2, flipper.getDisplayedChild());
        // after "update" minutes the feeds load again into new pages
        AppHost.idle(Duration.ofMinutes(1));
        AppHost.idleUntil(() -> flipper.getChildAt(0) != first, 15000);
        assertEquals(9, flipper.getChildCount());
        assertTrue(flipper.getChildAt(0) != first);
    }

    @Test
    public void noFeedsToastAndFinish() throws Exception {
        // An empty feeds string counts as no feeds, so the activity shows a toast and finishes.
        AppHost.app().getSharedPreferences("rss", 0).edit().putString("feeds", "").commit();
        final Activity activity = AppHost.start(RSSActivity.class).get();
        AppHost.idleUntil(() -> ShadowToast.getLatestToast() != null, 5000);
        assertEquals("No RSS feeds added yet", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dreamShowsThePagesAndATapOpensTheLink() throws Exception {
        feeds();
        // The dream's window holds the same flipper layout, so the same wait and tap check apply
        // to it.
        final ViewFlipper flipper = pages(AppHost.startDream(RSSOreo.class).getWindow());
        assertEquals(RHUBARB, AppHost.texts(flipper.getCurrentView()).get(0));
        assertTapOpensTheLink(flipper.getCurrentView());
    }
}
