/*
 * Shows RSS feed items full screen as a ViewFlipper that flips on a timer, with one scrollable
 * page per item; GestureListener handles swipes, taps and double taps. onCreate builds the flipper
 * and its system UI handling and defines updateTask. onResume sets window and brightness options,
 * applies night mode dimming and runs updateTask, which calls loadFeeds and reposts itself.
 * onPause cancels that task and undims. loadFeeds reads the feed list and style settings from the
 * rss preferences, gets items on a worker thread and rebuilds the pages on the UI thread. The
 * static activity field lets finishInstance close the most recently created instance.
 */
package de.prinomex.ultimateDayDream.modules;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import de.prinomex.ultimateDayDream.DayDream;
import de.prinomex.ultimateDayDream.WindowHost;
import de.prinomex.ultimateDayDream.util.DreamUtils;
import de.prinomex.ultimateDayDream.util.RssFeedParser;
import de.prinomex.ultimateDayDream.util.RssFeedParser.FeedItem;

import java.util.Date;
import java.util.List;

/**
 * Displays RSS feed items as daydream or lockscreen activity
 */
public class RSSActivity extends Activity implements WindowHost {

    /**
     * Runs the hide-UI task and the periodic update task on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Created in onCreate and first run in onResume, so it exists by the time onResume calls it.
     */
    private Runnable updateTask;
    private ViewFlipper flipper;
    private GestureDetector gestureDetector;
    /**
     * Used only before API 19, where sticky immersive mode is unavailable; after its delay it
     * hides the navigation bar again.
     */
    private final Runnable hideUiTask = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            flipper.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    };
    /**
     * Static and non-null only when night mode was enabled at the last onResume, so onPause undims
     * only what was dimmed.
     */
    private static NightModeModule nightModule;
    /**
     * Holds the last instance whose onCreate ran, for finishInstance.
     */
    private static Activity activity;

    public static void finishInstance() {
        // Does nothing when no instance has been created.
        if (activity != null) activity.finish();
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        private final ViewFlipper flipper;

        public GestureListener(ViewFlipper flipper) {
            this.flipper = flipper;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // A fling with more than 200 px of vertical travel counts as scrolling and is
                // ignored. Otherwise a flip needs at least 100 px of horizontal travel and a
                // horizontal speed above 50 px/s. For example, moving from x 400 to x 250 is 150
                // px to the left and shows the next page; the reverse move shows the previous one.
                if (Math.abs(e1.getY() - e2.getY()) > 200) {
                    return false;
                }
                if ((e1.getX() - e2.getX()) > 100 && Math.abs(velocityX) > 50) {
                    flipper.showNext();
                } else if ((e2.getX() - e1.getX()) > 100 && Math.abs(velocityX) > 50) {
                    flipper.showPrevious();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returns true even when no flip happened, so the fling is always reported as handled.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            try {
                // The current page's tag holds the item link set in loadFeeds; a missing view or
                // tag ends in the NullPointerException caught below.
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse((String) flipper.getCurrentView().getTag())
                );
                try {
                    // If no app can open the link, a toast names it instead of the activity
                    // crashing.
                    startActivity(i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET));
                } catch (ActivityNotFoundException e1) {
                    Toast.makeText(asContext(), "No app found to handle uri " +
                            flipper.getCurrentView().getTag(), Toast.LENGTH_LONG).show();
                }
            } catch (NullPointerException npe) {
                // current view has no tag - ignoring
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent ev) {
            // Reads the config preferences, not the rss ones; the dream stops only when
            // exitOnTimeClick is set.
            if (getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean
                    ("exitOnTimeClick", false)) {
                DayDream.stopDream();
            }
            return super.onDoubleTap(ev);
        }
    }

    private void loadFeeds() {
        final SharedPreferences prefs = getSharedPreferences("rss", Context.MODE_PRIVATE);
        // The Handler binds to the calling thread, which is the UI thread both from onResume and
        // from updateTask, so results posted through it run where views may be changed.
        final Handler uiHandler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Load the feeds
                String feeds = prefs.getString("feeds", "http://feeds.reuters.com/Reuters" +
                        "/worldNews@@http://www.theverge.com/rss/index.xml");
                // A missing feed list, or one shorter than 5 characters, counts as no feeds. The
                // default is two feed addresses joined by @@.
                if (feeds == null || feeds.length() < 5) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(RSSActivity.this, "No RSS feeds added yet", Toast
                                    .LENGTH_SHORT).show();
                        }
                    });
                    finish();
                    return;
                }
                final RssFeedParser parser =
                        new RssFeedParser(feeds, prefs.getInt("itemsToLoad", 20));
                final List<FeedItem> items;
                ConnectivityManager connMgr =
                        (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                // Feeds are fetched only when the active network is available and connected;
                // otherwise the parser's loadItems is used.
                if (connMgr.getActiveNetworkInfo() != null && connMgr.getActiveNetworkInfo()
                        .isAvailable() &&
                        connMgr.getActiveNetworkInfo().isConnected()) {
                    // loading from internet
                    items = parser.fetchFeeds(RSSActivity.this);
                } else {
                    // no connection
                    items = parser.loadItems(RSSActivity.this);
                }
                uiHandler.post(new Runnable() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void run() {
                        // Null items means loading failed, and an empty list means nothing to
                        // show; both cases close the activity after a toast.
                        if (items != null) {
                            if (items.size() <= 0) {
                                Toast.makeText(RSSActivity.this, "No items found", Toast
                                        .LENGTH_SHORT).show();
                                finish();
                                return;
                            }
                            // A published date equal to the epoch marks an item with no usable
                            // date, so no relative time is appended for it.
                            Date epoch = new Date(0L);
                            LayoutParams fullscreen =
                                    new LayoutParams(LayoutParams.MATCH_PARENT,
                                            LayoutParams.MATCH_PARENT);
                            // Existing pages are cleared, so each reload replaces the flipper's
                            // pages rather than adding to them.
                            flipper.removeAllViews();
                            for (int i = 0; i < items.size(); i++) {
                                FeedItem item = items.get(i);
                                ScrollView sv = new ScrollView(RSSActivity.this);
                                LinearLayout content = new LinearLayout(RSSActivity.this);
                                content.setOrientation(LinearLayout.VERTICAL);
                                content.setPadding(5, 5, 5, 5);

                                TextView title = new TextView(RSSActivity.this);
                                title.setText(item.title);
                                // Each text block takes its size, color, light and bold settings
                                // from the rss preferences. Size defaults are 50 for title, 25 for
                                // text and 20 for details, and all colors default to white.
                                title.setTextSize(prefs.getFloat("titleSize", 50));
                                title.setTextColor(prefs.getInt("titleColor", Color.WHITE));
                                // The typeface index is 1 when the light flag is set and 0
                                // otherwise; the bold flag picks the style passed alongside it.
                                title.setTypeface(DreamUtils.getTypeface(getAssets(),
                                        prefs.getBoolean("titleLight", true) ? 1 : 0),
                                        prefs.getBoolean("titleBold", false) ? Typeface.BOLD :
                                                Typeface.NORMAL);
                                content.addView(title);

                                TextView text = new TextView(RSSActivity.this);
                                text.setPadding(0, 20, 0, 0);
                                text.setText(item.description);
                                text.setTextSize(prefs.getFloat("textSize", 25));
                                text.setTextColor(prefs.getInt("textColor", Color.WHITE));
                                text.setTypeface(DreamUtils.getTypeface(getAssets(),
                                        prefs.getBoolean("textLight", true) ? 1 : 0),
                                        prefs.getBoolean("textBold", false) ? Typeface.BOLD :
                                                Typeface.NORMAL);
                                content.addView(text);

                                TextView details = new TextView(RSSActivity.this);
                                details.setPadding(0, 20, 0, 0);
                                details.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
                                details.setText(item.feedTitle);
                                if (item.published != null && !item.published.equals(epoch)) {
                                    // Appends a span rounded to minutes; for example, a date five
                                    // minutes in the past gives text like 5 minutes ago.
                                    details.append(" - " +
                                                    DateUtils.getRelativeTimeSpanString(
                                                            item.published.getTime(),
                                                            System.currentTimeMillis(),
                                                            DateUtils.MINUTE_IN_MILLIS)
                                    );
                                }
                                details.setTextSize(prefs.getFloat("detailsSize", 20));
                                details.setTextColor(prefs.getInt("detailsColor", Color.WHITE));
                                details.setTypeface(DreamUtils.getTypeface(getAssets(),
                                        prefs.getBoolean("detailsLight", true) ? 1 : 0),
                                        prefs.getBoolean("detailsBold", false) ? Typeface.BOLD :
                                                Typeface.NORMAL);
                                details.setLayoutParams(fullscreen);
                                content.addView(details);

                                // onSingleTapUp reads this tag to open the item's link.
                                sv.setTag(item.link);
                                sv.addView(content);
                                sv.setVerticalFadingEdgeEnabled(true);
                                sv.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        // Before API 19, every touch restarts the 60 second timer
                                        // that hides the navigation bar again.
                                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                            handler.removeCallbacks(hideUiTask);
                                            handler.postDelayed(hideUiTask, 60000);
                                        }
                                        // When the detector reports an event as handled, the
                                        // ScrollView does not receive it; events it leaves
                                        // unhandled still scroll the page.
                                        return gestureDetector.onTouchEvent(event);
                                    }
                                });
                                flipper.addView(sv);
                            }
                        } else {
                            Toast.makeText(RSSActivity.this, "Can not load RSS feed", Toast
                                    .LENGTH_SHORT).show();
                            finish();
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public Context asContext() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("Lucid", "oncreate");
        // Recorded so finishInstance can close this instance.
        activity = this;
        final SharedPreferences prefs = getSharedPreferences("rss", Context.MODE_PRIVATE);

        // Set the loading animation
        LinearLayout ll = new LinearLayout(this);
        ll.setGravity(Gravity.CENTER);
        ll.addView(new ProgressBar(this));
        ll.setBackgroundColor(prefs.getInt("bgColor", Color.BLACK));

        setContentView(ll);

        flipper = new ViewFlipper(this);
        flipper.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        flipper.setBackgroundColor(prefs.getInt("bgColor", Color.BLACK));

        flipper.setMeasureAllChildren(false);

        Animation in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        // The incoming page fades in over 2 s while the outgoing one fades out over 1 s.
        in.setDuration(2000);
        Animation out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        out.setDuration(1000);

        flipper.setInAnimation(in);
        flipper.setOutAnimation(out);
        // delay is in seconds; the default of 30 gives a flip every 30000 ms.
        flipper.setFlipInterval(prefs.getInt("delay", 30) * 1000);
        flipper.startFlipping();
        gestureDetector = new GestureDetector(this, new GestureListener(flipper));

        setContentView(flipper);

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // pre-kitkat: hide the system ui again after it became visible
            flipper.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @SuppressLint("InlinedApi")
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // When the system UI becomes fully visible, it returns to low profile after 2
                    // s. Once in low profile, hideUiTask hides the navigation bar 60 s later.
                    if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                flipper.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                            }
                        }, 2000);
                    } else if (visibility == View.SYSTEM_UI_FLAG_LOW_PROFILE) {
                        handler.postDelayed(hideUiTask, 60000);
                    }
                }
            });
        }

        // Sticky immersive mode lets the navigation bar reappear briefly on a swipe and then hide
        // itself again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // kitkat mode
            flipper.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            flipper.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }

        // Loads at once, then repeats every update minutes; the default of 60 gives 60 × 60000 =
        // 3,600,000 ms between loads.
        updateTask = new Runnable() {
            @Override
            public void run() {
                loadFeeds();
                handler.postDelayed(this, prefs.getInt("update", 60) * 60000);
            }
        };
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e("Lucid", "onpause");
        // Cancels the next scheduled reload; onResume restarts the cycle with an immediate load.
        handler.removeCallbacks(updateTask);
        if (nightModule != null) {
            nightModule.undim(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("Lucid", "onresume");
        // Marks the dream as running, so NotificationListener forwards notifications again.
        DayDream.running = true;
        SharedPreferences prefs = getSharedPreferences("config", Context.MODE_PRIVATE);
        nightModule = NightModeModule.getInstance();
        // The module's key plus _enabled in the config preferences decides whether to dim. If it
        // is not set, the field is cleared so onPause skips undim.
        if (prefs.getBoolean(nightModule.key + "_enabled", false)) {
            nightModule.dim(RSSActivity.this);
        } else {
            nightModule = null;
        }
        Window w = getWindow();
        // These flags let the activity show over the lock screen, dismiss the keyguard, turn the
        // screen on and keep it on.
        w.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (DayDream.dimScreen) {
            int currentSystemBrightness = 100;
            try {
                // System brightness from 0 to 255 is scaled to a percentage plus one; for example,
                // 128 gives round(50.2) + 1 = 51. If the setting is missing, the value stays at
                // 100.
                currentSystemBrightness =
                        Math.round(
                                Settings.System.getInt(getContentResolver(),
                                        Settings.System.SCREEN_BRIGHTNESS) * 100 / 255f) + 1;
            } catch (Settings.SettingNotFoundException e) {
                // ignored
            }
            // Above 10 the window is dimmed to 0.1. A system value of 24 or lower gives at most 10
            // and leaves the window brightness unchanged.
            if (currentSystemBrightness > 10) {
                WindowManager.LayoutParams lp = w.getAttributes();
                lp.screenBrightness = 0.1f;
                w.setAttributes(lp);
            }
        }

        // Runs the first load directly; updateTask then schedules its own repeats.
        updateTask.run();
    }
}
