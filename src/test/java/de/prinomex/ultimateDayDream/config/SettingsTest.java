/*
 * Tests the Configuration activity, whose ViewPager holds the General, Appearance and Modules
 * pages and is switched by action-bar tabs or, on large landscape screens, by a side list. Each
 * test starts the activity through AppHost, moves to a page with page(), and checks either the
 * "config" preferences or the next queued activity start. reset clears the static savedPage and
 * the static views held by AppearanceFragment, so every test opens at the first page without views
 * left over from an earlier activity. started() takes intents off Robolectric's queue of started
 * activities one at a time, so successive calls walk through the starts in order.
 */
package de.prinomex.ultimateDayDream.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import de.prinomex.dateFormatSpinner.DateFormatSpinner;
import de.prinomex.picturechooser.Main;
import de.prinomex.ultimateDayDream.AppHost;
import de.prinomex.ultimateDayDream.DayDream;
import de.prinomex.ultimateDayDream.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The settings app: Configuration with its General, Appearance and Modules pages.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private SharedPreferences config;

    @Before
    public void reset() {
        // The saved page is static; without resetting it, a test would reopen at the page the
        // previous test left.
        ReflectionHelpers.setStaticField(Configuration.class, "savedPage", 0);
        AppHost.resetDream();
        // These static view fields would otherwise still refer to views of a previous test's
        // activity.
        for (final String f : new String[]{"timeView", "dateView", "moduleView", "previewLayout"}) {
            ReflectionHelpers.setStaticField(AppearanceFragment.class, f, null);
        }
        config = AppHost.app().getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    /** Opens the settings at a page and gives its view. */
    private static View page(final Activity a, final int pos) {
        ((ViewPager) a.findViewById(R.id.viewpager)).setCurrentItem(pos, false);
        // Idling lets the fragment manager attach the page's fragment before it is looked up by
        // tag.
        idle();
        // The "android:switcher:<pager id>:<position>" tag is how the support FragmentPagerAdapter
        // names its fragments.
        return ((FragmentActivity) a).getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + pos).getView();
    }

    private static void idle() {
        AppHost.idle(Duration.ofMillis(10));
    }

    /**
     * Gives the tab labels as a list string, for example "[General, Appearance, Modules]", or "[]"
     * when there are no tabs.
     */
    private static String tabs(final Activity a) {
        final List<CharSequence> tabs = new ArrayList<CharSequence>();
        for (int i = 0; i < a.getActionBar().getTabCount(); i++) {
            tabs.add(a.getActionBar().getTabAt(i).getText());
        }
        return tabs.toString();
    }

    /**
     * Each call removes the intent from the queue and returns null once none is left.
     */
    private static Intent started() {
        return shadowOf(AppHost.app()).getNextStartedActivity();
    }

    private static String startedClass() {
        return started().getComponent().getClassName();
    }

    /** Three tabs that move the pager, and the menu starts the dream. */
    @Test
    public void tabsMovePagerAndMenuStartsDream() {
        final Configuration c = AppHost.start(Configuration.class).get();
        assertEquals("[General, Appearance, Modules]", tabs(c));
        // Selecting the third tab moves the pager to item 2.
        c.getActionBar().selectTab(c.getActionBar().getTabAt(2));
        assertEquals(2, ((ViewPager) c.findViewById(R.id.viewpager)).getCurrentItem());

        // The menu is filled by the activity itself, and its first item starts the dream.
        final Menu menu = new RoboMenu(c);
        c.onCreateOptionsMenu(menu);
        c.onOptionsItemSelected(menu.getItem(0));
        assertEquals(DayDream.class.getName(), startedClass());
    }

    /** A television has no General tab, and leaving the settings starts the dream. */
    @Test
    public void televisionHidesGeneralAndStartsDreamOnLeave() {
        // Television mode is set before the start, so Configuration builds only two tabs and page
        // 0 is Appearance, which has the time size field.
        shadowOf((UiModeManager) AppHost.app().getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(android.content.res.Configuration.UI_MODE_TYPE_TELEVISION);
        final ActivityController<Configuration> c = AppHost.start(Configuration.class);
        assertEquals("[Appearance, Modules]", tabs(c.get()));
        assertNotNull(page(c.get(), 0).findViewById(R.id.timesize));
        assertNull(started());
        // Leaving the settings on a television starts DayDream and finishes Configuration.
        c.pause().stop();
        assertEquals(DayDream.class.getName(), startedClass());
        assertTrue(c.get().isFinishing());
    }

    /** On a large landscape screen a side list replaces the tabs. */
    @Test
    @Config(qualifiers = "large-land")
    public void largeLandscapeListMovesPager() {
        final Configuration c = AppHost.start(Configuration.class).get();
        final ListView list = (ListView) c.findViewById(R.id.listView1);
        // With the "large-land" qualifiers the three pages are rows of listView1, and no tabs
        // exist.
        assertEquals(3, list.getCount());
        assertEquals("[]", tabs(c));
        shadowOf(list).performItemClick(2);
        assertEquals(2, ((ViewPager) c.findViewById(R.id.viewpager)).getCurrentItem());
    }

    /** The General boxes write "config", its buttons open the other settings. */
    @Test
    public void generalPageStoresBoxesAndOpensSettings() {
        final View general = page(AppHost.start(Configuration.class).get(), 0);
        ((CheckBox) general.findViewById(R.id.exitontimeclick)).performClick();
        ((CheckBox) general.findViewById(R.id.chargingdelay)).performClick();
        // Each box writes its key at once, so no pause is needed before reading.
        assertTrue(config.getBoolean("exitOnTimeClick", false));
        assertTrue(config.getBoolean("chargingdelay", false));

        // Each button queues one start, and started() consumes them in click order.
        general.findViewById(R.id.rsssettings).performClick();
        assertEquals(RSSConfig.class.getName(), startedClass());
        general.findViewById(R.id.slideshowsettings).performClick();
        assertEquals(SlideshowConfig.class.getName(), startedClass());
        general.findViewById(R.id.dreamsettings).performClick();
        assertEquals("android.settings.DREAM_SETTINGS", started().getAction());
    }

    /** The preview follows the controls, pausing saves them but no broken format;
     * the background is the wallpaper at once, an image once the chooser gives one. */
    @Test
    public void appearancePreviewFollowsAndPauseSaves() {
        final ActivityController<Configuration> c = AppHost.start(Configuration.class);
        final View root = page(c.get(), 1);
        final TextView time = (TextView) root.findViewById(R.id.time);
        ((EditText) root.findViewById(R.id.timesize)).setText("42");
        ((CheckBox) root.findViewById(R.id.timebold)).performClick();
        ((Spinner) root.findViewById(R.id.timefont)).setSelection(0);
        ((DateFormatSpinner) root.findViewById(R.id.timeformat)).setValue("HH:mm:ss");
        ((DateFormatSpinner) root.findViewById(R.id.dateformat)).setValue("EEE qq");
        // The picker has the same layout as in the RSS test, so child 3 is the R row; the last
        // child is OK.
        root.findViewById(R.id.timecolor).performClick();
        final ViewGroup picker = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.content)).getChildAt(0);
        ((SeekBar) ((ViewGroup) picker.getChildAt(3)).getChildAt(1)).setProgress(0);
        picker.getChildAt(picker.getChildCount() - 1).performClick();
        idle();
        // The size is given in sp, so 42 becomes 42 times scaledDensity pixels.
        final float density = root.getResources().getDisplayMetrics().scaledDensity;
        assertEquals(42 * density, time.getTextSize(), 0.01);
        assertEquals(Typeface.BOLD, time.getTypeface().getStyle());
        // "HH:mm:ss" always gives 8 characters, such as 09:05:33.
        assertEquals(8, time.getText().length());
        // With red set to 0 the result is Color.CYAN, 0xff00ffff, so alpha, green and blue stay at
        // ff.
        assertEquals(Color.CYAN, time.getCurrentTextColor());

        // Pausing saves valid values, while the date format "EEE qq" is rejected with a toast and
        // its key is not written.
        c.pause();
        assertEquals(42f, config.getFloat("timeSize", 0), 0);
        assertTrue(config.getBoolean("timeBold", false));
        assertEquals(0, config.getInt("timeFont", 2));
        assertEquals("HH:mm:ss", config.getString("timeFormat", null));
        assertEquals(Color.CYAN, config.getInt("timeColor", 0));
        assertFalse(config.contains("dateFormat"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Invalid format:"));

        final Spinner background = (Spinner) root.findViewById(R.id.backgroundspinner);
        // Choice 1 is stored at once; choice 2 first opens the picture chooser, and is stored only
        // after a result arrives.
        background.setSelection(1);
        idle();
        assertEquals(1, config.getInt("background", 0));
        background.setSelection(2);
        idle();
        final Intent chooser = started();
        assertEquals(Main.class.getName(), chooser.getComponent().getClassName());
        // The chooser's result carries the image path in "imgPath", and on its return both
        // background 2 and that path are stored.
        shadowOf(c.get()).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra("imgPath", "/sdcard/a.jpg"));
        assertEquals(2, config.getInt("background", 0));
        assertEquals("/sdcard/a.jpg", config.getString("backgroundImagePath", null));
    }

    /**
     * findViewsWithText matches substrings regardless of case, so only a CheckBox whose whole text
     * equals the label is taken; it gives null when none does.
     */
    private static CheckBox box(final View root, final String text) {
        final ArrayList<View> found = new ArrayList<View>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (final View v : found) {
            if (v instanceof CheckBox && ((CheckBox) v).getText().toString().equals(text)) {
                return (CheckBox) v;
            }
        }
        return null;
    }


    /** The supported modules are listed; Calendar without READ_CALENDAR gets a
     * permission box and refusing unchecks it; Battery, once checked, shows in the dream. */
    @Test
    public void modulesPageEnablesModules() {
        final Configuration c = AppHost.start(Configuration.class).get();
        final View modules = page(c, 2);
        final List<String> texts = AppHost.texts(modules);
        assertTrue(texts.containsAll(Arrays.asList("Alarm", "Battery", "Calendar", "Weather")));
        // Missed calls is not among the listed modules.
        assertFalse(texts.contains("Missed calls"));
        box(modules, "Battery").performClick();
        assertTrue(config.getBoolean("Battery_enabled", false));

        final CheckBox calendar = box(modules, "Calendar");
        calendar.performClick();
        // Checking Calendar without READ_CALENDAR adds a "Grant permission" box, and clicking that
        // box asks for the permission.
        box(modules, "Grant permission").performClick();
        final ShadowActivity.PermissionsRequest request = shadowOf(c).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CALENDAR, request.requestedPermissions[0]);
        c.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // A denied request unchecks the box and stores Calendar_enabled as false; the default of
        // true in the read shows the key was written.
        assertFalse(calendar.isChecked());
        assertFalse(config.getBoolean("Calendar_enabled", true));

        // The sticky broadcast at level 57 of scale 100 appears as "57%" in the dream, since
        // Battery was enabled above.
        AppHost.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100));
        final DayDream dream = AppHost.start(DayDream.class).get();
        assertTrue(AppHost.texts(dream.findViewById(R.id.daydream_modules)).contains("57%"));
    }
}
