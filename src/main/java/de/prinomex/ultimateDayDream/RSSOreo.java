/*
 * Runs a full-screen screensaver that shows RSS feed items as pages in a fading ViewFlipper.
 * onAttachedToWindow builds the UI and the periodic update task. onDreamingStarted runs that task
 * once; it loads feeds on a background thread and reposts itself every "update" minutes until
 * onDreamingStopped removes it. Each load fetches over the network when a connection is active,
 * otherwise it calls parser.loadItems, then rebuilds the pages on the main thread. Touches on any
 * page go through one shared GestureDetector: horizontal flings flip pages, a single tap opens the
 * page's link, and a double tap may end the dream.
 */
package de.prinomex.ultimateDayDream;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.service.dreams.DreamService;
import android.text.format.DateUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import de.prinomex.ultimateDayDream.util.DreamUtils;
import de.prinomex.ultimateDayDream.util.RssFeedParser;

import java.util.Date;
import java.util.List;

public class RSSOreo extends DreamService implements WindowHost {

    /**
     * Created when the service is constructed, so it posts to that thread's looper. It carries
     * both updateRunnable and hideUiRunnable, which lets onDreamingStopped and the touch listener
     * cancel their pending posts.
     */
    private final Handler handler = new Handler();
    /**
     * Assigned in onAttachedToWindow; loadFeeds, hideUiRunnable and the gesture listener all use
     * it, so they depend on that method having run first.
     */
    private ViewFlipper flipper;
    private GestureDetector gestureDetector;

    /**
     * Built at the end of onAttachedToWindow and run directly by onDreamingStarted, so the window
     * must be attached before dreaming starts.
     */
    private Runnable updateRunnable;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Interactive mode lets touches reach the views instead of ending the dream, which the
        // fling and tap handling below need.
        setInteractive(true);
        setFullscreen(true);
        final SharedPreferences prefs = getSharedPreferences("rss", MODE_PRIVATE);

        // Show a progress bar while the feeds are loading
        LinearLayout ll = new LinearLayout(this);
        ll.setGravity(Gravity.CENTER);
        ll.addView(new ProgressBar(RSSOreo.this));
        ll.setBackgroundColor(prefs.getInt("bgColor", Color.BLACK));
        setContentView(ll);

        flipper = new ViewFlipper(this);
        ViewFlipper.LayoutParams fullScreenParam = new ViewFlipper.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        flipper.setLayoutParams(fullScreenParam);
        flipper.setBackgroundColor(prefs.getInt("bgColor", Color.BLACK));
        // Only the visible page is measured, so pages of very different heights don't force layout
        // of every child on each flip.
        flipper.setMeasureAllChildren(false);

        // Set in/out flipping animations
        Animation fadeInAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        // New pages fade in over 2 s while the old one fades out in 1 s.
        fadeInAnimation.setDuration(2000);
        Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        fadeOutAnimation.setDuration(1000);
        flipper.setInAnimation(fadeInAnimation);
        flipper.setOutAnimation(fadeOutAnimation);
        // "delay" is stored in seconds; the default 30 gives 30000 ms between automatic flips.
        flipper.setFlipInterval(prefs.getInt("delay", 30) * 1000);
        flipper.startFlipping();

        // The listener holds this same flipper, so gestures always act on the page currently
        // shown.
        gestureDetector = new GestureDetector(this, new FlipGestureListener(flipper));
        setContentView(flipper);

        // dim the system UI again 2 seconds after it became visible
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            flipper.setOnSystemUiVisibilityChangeListener(
                    new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // Visible bars are dimmed again 2 s later; once dimmed, hideUiRunnable
                            // hides the navigation bar after a further 60 s.
                            if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        flipper.setSystemUiVisibility
                                                (View.SYSTEM_UI_FLAG_LOW_PROFILE);
                                    }
                                }, 2000);
                            } else if (visibility == View.SYSTEM_UI_FLAG_LOW_PROFILE) {
                                handler.postDelayed(hideUiRunnable, 60000);
                            }
                        }
                    });
        }
        // hide the navigation controls (sticky immersive on API 19+), otherwise dim them
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Sticky immersive lets a swipe from the edge show the bars briefly, then hides them
            // again by itself.
            flipper.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else {
            flipper.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }

        // "update" is in minutes; the default 60 reposts after 3,600,000 ms. The preference is
        // read on every run, so a change applies from the next schedule on.
        updateRunnable = new Runnable() {
            @Override
            public void run() {
                loadFeeds();
                handler.postDelayed(this, prefs.getInt("update", 60) * 60000);
            }
        };
    }

    @Override
    public void onDreamingStarted() {
        super.onDreamingStarted();
        // Runs the first load at once; loadFeeds only starts a thread, so this call returns
        // quickly.
        updateRunnable.run();
    }

    @Override
    public void onDreamingStopped() {
        super.onDreamingStopped();
        // Cancels the next scheduled load only; a load thread already started still posts its
        // result.
        handler.removeCallbacks(updateRunnable);
    }

    /**
     * A field, so it exists from construction and the same instance can be removed and reposted to
     * restart its 60 s timer.
     */
    private final Runnable hideUiRunnable = new Runnable() {
        @Override
        public void run() {
            flipper.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    };

    @SuppressWarnings("deprecation")
    private void loadFeeds() {
        final SharedPreferences prefs = getSharedPreferences("rss", MODE_PRIVATE);
        // Bound to the calling thread, the main thread when reached through updateRunnable, so the
        // Runnables posted from the worker thread touch views on the main thread.
        final Handler uiHandler = new Handler();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // The default value holds two feed entries used while nothing has been saved.
                String feeds = prefs.getString("feeds",
                        "http://feeds.reuters.com/Reuters/worldNews@@http://www.theverge" +
                                ".com/rss/index.xml");
                // A null or shorter-than-5-character value counts as no feeds: a toast is shown
                // and the dream ends.
                if (feeds == null || feeds.length() < 5) {
                    // No feeds defined yet
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(RSSOreo.this, "No RSS feeds added yet", Toast
                                    .LENGTH_SHORT).show();
                        }
                    });
                    finish();
                    return;
                }
                // At most "itemsToLoad" items (default 20) are requested from the parser.
                final RssFeedParser parser = new RssFeedParser(feeds, prefs.getInt("itemsToLoad",
                        20));
                final ConnectivityManager cm =
                        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                // The network is used only when active network info exists and reports both
                // available and connected; any other case falls back to parser.loadItems.
                final List<RssFeedParser.FeedItem> list =
                        cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable
                                () && cm.getActiveNetworkInfo().isConnected() ? parser.fetchFeeds
                                (RSSOreo.this) : parser.loadItems(RSSOreo.this);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null list means loading failed and an empty list means no items; both
                        // show a toast and end the dream.
                        if (list != null) { // feeds have been loaded
                            if (list.size() <= 0) {
                                Toast.makeText(RSSOreo.this, "No items found", Toast
                                        .LENGTH_SHORT).show();
                                finish();
                                return;
                            }
                            // A published date equal to Date(0) is treated like a missing date, so
                            // no age is appended.
                            Date epoch = new Date(0L);
                            FrameLayout.LayoutParams fullscreen = new FrameLayout.LayoutParams(ViewGroup
                                    .LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
                                    .MATCH_PARENT);
                            // Old pages are dropped first; without this every periodic reload
                            // would append another full set of pages.
                            flipper.removeAllViews();
                            // Each item becomes a ScrollView holding a vertical stack of title,
                            // description and details, so long descriptions can be scrolled.
                            for (int i = 0; i < list.size(); i++) { // go through list
                                RssFeedParser.FeedItem current = list.get(i);
                                ScrollView sv = new ScrollView(RSSOreo.this);
                                LinearLayout ll = new LinearLayout(RSSOreo.this);
                                ll.setOrientation(LinearLayout.VERTICAL);
                                ll.setPadding(5, 5, 5, 5);
                                TextView tTitle = new TextView(RSSOreo.this);
                                tTitle.setText(current.title);
                                tTitle.setTextSize(prefs.getFloat("titleSize", 50));
                                tTitle.setTextColor(prefs.getInt("titleColor", Color.WHITE));
                                // The last argument is the style: bold when titleBold is set.
                                tTitle.setTypeface(DreamUtils.getTypeface(getAssets(),
                                        (prefs.getBoolean("titleLight", true) ? 1 : 0)), (prefs
                                        .getBoolean("titleBold", false) ? Typeface.BOLD
                                        : Typeface.NORMAL));
                                ll.addView(tTitle);
                                TextView tDescription = new TextView(RSSOreo.this);
                                tDescription.setPadding(0, 20, 0, 0);
                                tDescription.setText(current.description);
                                tDescription.setTextSize(prefs.getFloat("textSize", 25));
                                tDescription.setTextColor(prefs.getInt("textColor", Color.WHITE));
                                tDescription.setTypeface(DreamUtils.getTypeface(getAssets(),
                                        (prefs.getBoolean("textLight", true) ? 1 : 0)), (prefs
                                        .getBoolean("textBold", false) ? Typeface.BOLD
                                        : Typeface.NORMAL));
                                ll.addView(tDescription);

                                TextView tDetails = new TextView(RSSOreo.this);
                                tDetails.setPadding(0, 20, 0, 0);
                                tDetails.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
                                tDetails.setText(current.feedTitle);
                                // Appends a minute-resolution relative age: an item published 5
                                // minutes before now shows as the feed title followed by " - 5
                                // minutes ago".
                                if (current.published != null && !current.published.equals(epoch)) {
                                    // published date is known
                                    tDetails.append(" - " + DateUtils.getRelativeTimeSpanString
                                            (current.published.getTime(), System
                                                    .currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));
                                }
                                tDetails.setTextSize(prefs.getFloat("detailsSize", 20));
                                tDetails.setTextColor(prefs.getInt("detailsColor", Color.WHITE));
                                tDetails.setTypeface(DreamUtils.getTypeface(getAssets(),
                                        (prefs.getBoolean("detailsLight", true) ? 1 : 0)), (prefs
                                        .getBoolean("detailsBold", false) ? Typeface.BOLD
                                        : Typeface.NORMAL));
                                // One MATCH_PARENT params object is reused for every details view
                                // across all pages.
                                tDetails.setLayoutParams(fullscreen);
                                ll.addView(tDetails);
                                // The link is kept as the page's tag; onSingleTapUp reads it from
                                // the flipper's current view.
                                sv.setTag(current.link);
                                sv.addView(ll);
                                sv.setVerticalFadingEdgeEnabled(true);
                                sv.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        // Before KitKat, each touch restarts the 60 s timer, so
                                        // the navigation bar is hidden only after 60 s without
                                        // touches.
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                            handler.removeCallbacks(hideUiRunnable);
                                            handler.postDelayed(hideUiRunnable, 60000);
                                        }
                                        // Every touch is fed to the shared detector, and its
                                        // result decides whether the touch counts as consumed.
                                        return gestureDetector.onTouchEvent(event);
                                    }

                                });
                                flipper.addView(sv);
                            }
                        } else {
                            Toast.makeText(RSSOreo.this, "Can not load RSS feed", Toast.LENGTH_SHORT)
                                    .show();
                            finish();
                        }
                    }

                });
            }
        });
        t.start();
    }

    /**
     * An inner class, so it reaches the service's preferences, startActivity and finish.
     */
    private class FlipGestureListener extends GestureDetector.SimpleOnGestureListener {

        private final ViewFlipper flipper;

        public FlipGestureListener(ViewFlipper flipper) {
            this.flipper = flipper;
        }

        @Override
        public boolean onDoubleTap(final MotionEvent e) {
            // This flag is read from the "config" preferences, not the "rss" ones used for
            // display.
            SharedPreferences prefs = getSharedPreferences("config", MODE_PRIVATE);
            if (prefs.getBoolean("exitOnTimeClick", false)) {
                RSSOreo.this.finish();
            }
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            try {
                // Uri.parse throws NullPointerException on a null tag, and so does a missing
                // current view; both are swallowed and the tap still counts as handled.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse((String) flipper
                        .getCurrentView().getTag()));
                // NEW_TASK is required because the activity is started from a service context
                // rather than an activity.
                startActivity(i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
                        | Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (NullPointerException ignore) {
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            try {
                // A vertical drift over 200 px is not a flip. Otherwise, e.g. a move from x=600 to
                // x=400 with velocityX -800 gives 200 > 100 and 800 > 50, so the next page is
                // shown.
                if (Math.abs(e1.getY() - e2.getY()) > 200) {
                    return false;
                }
                if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 50) {
                    flipper.showNext();
                } else if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 50) {
                    flipper.showPrevious();
                }
            } catch (Exception e) {
                // Any exception is only logged, and the fling is still reported as handled.
                e.printStackTrace();
            }
            return true;
        }

    }

    @Override
    public Context asContext() {
        // Gives WindowHost users the service itself as their Context.
        return RSSOreo.this;
    }

}
