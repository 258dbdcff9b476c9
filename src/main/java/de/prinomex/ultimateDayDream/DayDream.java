/*
 * Runs the clock screen of the dream: onCreate reads the "config" preferences once to style the
 * time and date, picks the background, may start the RSS ticker, and on the first creation may
 * open the RSS pages or the slideshow on top. onResume attaches the enabled modules and starts the
 * refresh and minute schedulers, which call back into onRefresh, onMinuteTick and onDayChanged;
 * onPause stops them and detaches the modules in the reverse direction. The static flags and the
 * static instance are shared with the other activities, the receivers and DreamWrapper, and
 * stopDream is the single exit that closes all of them.
 */
package de.prinomex.ultimateDayDream;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.prinomex.ultimateDayDream.config.AppearanceFragment;
import de.prinomex.ultimateDayDream.modules.Module;
import de.prinomex.ultimateDayDream.modules.RSSActivity;
import de.prinomex.ultimateDayDream.modules.SlideshowActivity;
import de.prinomex.ultimateDayDream.util.DreamUtils;
import de.prinomex.ultimateDayDream.util.RssFeedParser;
import de.prinomex.ultimateDayDream.util.RssFeedParser.FeedItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The clock dream: time and date in the Appearance styles over the chosen background, the enabled
 * modules in a row with their content below, and optionally the titles of the RSS feeds. Started
 * by DreamWrapper, the settings menu and WillStartSoon.
 */
public class DayDream extends Activity implements RefreshCallback, ClockHost {

    /**
     * True while the dream runs. NotificationListener drops notifications otherwise and
     * ChargingReceiver only stops a running dream. RSSActivity sets it too.
     */
    public static boolean running;
    /**
     * What a module returns when it has nothing to show. It is never added to the layout.
     */
    public static View emptyView;
    /**
     * True while the night mode module dims the screen; RSSActivity and SlideshowActivity read it.
     */
    public static boolean dimScreen;
    /**
     * Set by SlideshowActivity.
     */
    public static boolean slideshowActive;
    /**
     * This static reference lets stopDream close the activity from outside.
     */
    private static DayDream instance;

    /**
     * The modules attached in onResume, in the order of the module row.
     */
    private final List<Module> modules = new ArrayList<Module>();
    /**
     * Found in onCreate and later only written by onMinuteTick and onDayChanged; the two patterns
     * are read once in onCreate, so a changed format shows only after the activity is created
     * again.
     */
    private TextView timeView, dateView;
    private String timeFormat, dateFormat;

    /**
     * Ends the whole dream: this activity, RSSActivity, SlideshowActivity and the DreamWrapper.
     */
    public static void stopDream() {
        // Cleared before anything is finished, so the flag is already false while the finish
        // callbacks of the other components run.
        running = false;
        // Null when no clock activity exists, for instance when only DreamWrapper is running;
        // finish only schedules the close, and onDestroy clears the reference later.
        if (instance != null) instance.finish();
        RSSActivity.finishInstance();
        SlideshowActivity.finishActivity();
        DreamWrapper.finishInstance();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A newer DayDream replaces an older one here; onDestroy clears the static state only
        // while it still points to this activity.
        instance = this;
        running = true;
        // Created before any module is asked for a view.
        emptyView = new View(this);
        emptyView.setVisibility(View.GONE);

        // Must come before setContentView, since Android rejects a window feature requested after
        // the content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Fullscreen, kept on and shown over the keyguard, as a dream is.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        setContentView(R.layout.daydream);

        // "config" is the preferences file that the Appearance and General pages write; every
        // value below has a default, so a fresh install still shows a white clock on black.
        final SharedPreferences prefs = getSharedPreferences("config", Context.MODE_PRIVATE);

        timeView = (TextView) findViewById(R.id.time);
        // The default follows the system setting: at 14:05, "HH:mm" shows 14:05 while "hh:mm"
        // shows 02:05, with no AM/PM marker.
        timeFormat = prefs.getString("timeFormat",
                DateFormat.is24HourFormat(this) ? "HH:mm" : "hh:mm");
        timeView.setTextColor(prefs.getInt("timeColor", Color.WHITE));
        // The float goes to setTextSize as scaled pixels, so 100 for the time and 30 for the date
        // follow the user's font scale.
        timeView.setTextSize(prefs.getFloat("timeSize", 100));
        // The stored font index goes to DreamUtils.getTypeface, with 2 as the default for the time
        // and 1 for the date; bold is applied as a style on top of that typeface.
        timeView.setTypeface(DreamUtils.getTypeface(getAssets(), prefs.getInt("timeFont", 2)),
                prefs.getBoolean("timeBold", false) ? Typeface.BOLD : Typeface.NORMAL);
        timeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // A tap on the time ends the dream only when the exitOnTimeClick preference is set.
                if (getSharedPreferences("config", Context.MODE_PRIVATE)
                        .getBoolean("exitOnTimeClick", false)) {
                    stopDream();
                }
            }
        });

        dateView = (TextView) findViewById(R.id.date);
        dateFormat = prefs.getString("dateFormat", AppearanceFragment.DEFAULT_DATE_FORMAT);
        dateView.setTextColor(prefs.getInt("dateColor", Color.WHITE));
        dateView.setTextSize(prefs.getFloat("dateSize", 30));
        dateView.setTypeface(DreamUtils.getTypeface(getAssets(), prefs.getInt("dateFont", 1)),
                prefs.getBoolean("dateBold", false) ? Typeface.BOLD : Typeface.NORMAL);

        // 0 colour, 1 system wallpaper, 2 image, as AppearanceFragment stores it.
        final int background = prefs.getInt("background", 0);
        final ImageView backgroundView = (ImageView) findViewById(R.id.daydream_background);
        // In the wallpaper and colour cases the image view stays empty, so it does not cover what
        // lies behind it.
        if (background == 1) {
            // The system shows its wallpaper behind a transparent window that asks for it.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } else if (background == 2) {
            // The file at the path the Appearance page stored is decoded each time the activity is
            // created.
            backgroundView.setImageBitmap(
                    BitmapFactory.decodeFile(prefs.getString("backgroundImagePath", null)));
        } else {
            // Any other stored value, 0 included, paints the root with "bgColor", which defaults
            // to black.
            findViewById(R.id.daydream_root).setBackgroundColor(prefs.getInt("bgColor", Color.BLACK));
        }

        // The ticker is read from the separate "rss" preferences and stays hidden unless
        // showOnClockView is set there.
        if (getSharedPreferences("rss", Context.MODE_PRIVATE).getBoolean("showOnClockView", false)) {
            loadFeedTitles();
        }

        // The start mode opens the RSS pages or the slideshow over the clock, once per dream.
        if (savedInstanceState == null) {
            // Any value other than "rss" or "slideshow", the default "clock" included, leaves only
            // the clock showing.
            final String startMode = prefs.getString("startMode", "clock");
            if (startMode.equals("rss")) {
                startActivity(new Intent(this, RSSActivity.class));
            } else if (startMode.equals("slideshow")) {
                startActivity(new Intent(this, SlideshowActivity.class));
            }
        }
    }

    /**
     * Loads the feeds in a worker thread as RSSActivity does and shows their titles as a ticker
     * below the date, in the clock view colour and size of the RSS settings.
     */
    private void loadFeedTitles() {
        // Colour, size, feed list and item count all come from the "rss" file, not from "config".
        final SharedPreferences prefs = getSharedPreferences("rss", Context.MODE_PRIVATE);
        final TextView rssView = (TextView) findViewById(R.id.daydream_rss);
        rssView.setTextColor(prefs.getInt("clockviewColor", Color.WHITE));
        rssView.setTextSize(prefs.getFloat("clockview_textsize", 18));
        // Created on the UI thread so the titles can be posted back from the loader thread.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String feeds = prefs.getString("feeds", "http://feeds.reuters.com/Reuters" +
                        "/worldNews@@http://www.theverge.com/rss/index.xml");
                // A value shorter than 5 characters counts as no feeds configured.
                if (feeds == null || feeds.length() < 5) return;
                // The whole stored string is handed to RssFeedParser, together with the number of
                // items to load, which defaults to 20.
                final RssFeedParser parser =
                        new RssFeedParser(feeds, prefs.getInt("itemsToLoad", 20));
                // Offline the titles come from the cache of the last load.
                final List<FeedItem> items = DreamUtils.isNetworkAvailable(DayDream.this)
                        ? parser.fetchFeeds(DayDream.this) : parser.loadItems(DayDream.this);
                // Nothing loaded: the ticker stays hidden.
                if (items == null || items.isEmpty()) return;
                // The titles are joined with a spaced separator: items A, B and C give "A  +++  B
                // +++  C".
                final StringBuilder titles = new StringBuilder();
                for (FeedItem item : items) {
                    if (titles.length() > 0) titles.append("  +++  ");
                    titles.append(item.title);
                }
                // Views may only be changed on the UI thread, so the finished text goes through
                // the handler made in onCreate instead of being set from this worker thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        rssView.setText(titles);
                        rssView.setVisibility(View.VISIBLE);
                        // A marquee only runs while its view is selected.
                        rssView.setSelected(true);
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        running = true;
        // Each module is added once attached, so a refresh that a module asks for while attaching
        // only reaches the modules attached before it.
        for (final Module m : Module.getEnabledModules(this)) {
            m.attach(this);
            modules.add(m);
        }
        // Redraws the modules now and every 30 min.
        PeriodicRefresher.getInstance(this).start();
        TimeTickScheduler.getInstance(this).start();
        // Both are called directly so the time and date appear at once instead of waiting for the
        // first tick or day change.
        onMinuteTick();
        onDayChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The schedulers stop before the modules detach, and the list is emptied so the next
        // onResume attaches a fresh set without attaching any module twice.
        TimeTickScheduler.getInstance(this).stop();
        PeriodicRefresher.getInstance(this).stop();
        for (final Module m : modules) {
            m.detach();
        }
        modules.clear();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // An older activity destroyed after a newer one was created must not clear the newer one's
        // reference or mark its dream as stopped.
        if (instance == this) {
            instance = null;
            running = false;
        }
    }

    /**
     * Rebuilds the module row and the module content below it.
     */
    @Override
    public void onRefresh() {
        // Called through Module.refresh and the periodic refresher; each call throws the old views
        // away and asks every attached module for new ones.
        final LinearLayout row = (LinearLayout) findViewById(R.id.daydream_modules);
        final LinearLayout content = (LinearLayout) findViewById(R.id.daydream_content);
        row.removeAllViews();
        content.removeAllViews();
        for (final Module m : modules) {
            final View view = m.createView();
            // Null and emptyView are both left out, so a module may show only a row button, only
            // content, or both.
            if (view != null && view != emptyView) row.addView(view);
            final View moduleContent = m.createContent();
            if (moduleContent != null && moduleContent != emptyView) content.addView(moduleContent);
        }
    }

    @Override
    public void onRefreshStart() {
        // nothing to prepare, onRefresh rebuilds everything
    }

    @Override
    public void onMinuteTick() {
        // A new formatter is built from the stored pattern on every tick; with "HH:mm" at 9:07 in
        // the evening the text becomes 21:07.
        timeView.setText(new SimpleDateFormat(timeFormat).format(new Date(System.currentTimeMillis())));
    }

    @Override
    public void onDayChanged() {
        // Runs on resume and whenever the scheduler reports a new day, so the date changes at
        // midnight without a restart.
        dateView.setText(new SimpleDateFormat(dateFormat).format(new Date(System.currentTimeMillis())));
    }

    @Override
    public Context asContext() {
        return this;
    }
}
