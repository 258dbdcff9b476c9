/*
 * Tests two settings screens through their views and the preferences they write. RSSConfig fills
 * its fields from "rss" when resumed and writes them back only on pause, so the test edits first
 * and pauses before checking. SlideshowConfig writes "slideshow" on every click, so no lifecycle
 * step is needed there. The slideshow test builds real image folders in a TemporaryFolder and
 * registers stub media store and photo providers that the screen lists as checkboxes.
 */
package de.prinomex.ultimateDayDream.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;

import de.prinomex.ultimateDayDream.AppHost;
import de.prinomex.ultimateDayDream.R;
import de.prinomex.ultimateDayDream.stubs.FeedServer;
import de.prinomex.ultimateDayDream.stubs.MediaStoreStub;
import de.prinomex.ultimateDayDream.stubs.PhotoProviderStub;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

/** RSSConfig loads on resume and saves on pause; SlideshowConfig stores changes at once. */
@RunWith(RobolectricTestRunner.class)
public class RssSlideshowConfigTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void rssConfigLoadsOnResumeAndSavesOnPause() {
        final SharedPreferences rss = AppHost.app().getSharedPreferences("rss", 0);
        final SharedPreferences config = AppHost.app().getSharedPreferences("config", 0);
        // A start mode from another page is stored first, to show that the hidden box on this page
        // does not overwrite it.
        config.edit().putString("startMode", "slideshow").commit();
        rss.edit().putString("feeds", "http://a/1.rss@@http://b/2.atom").putInt("delay", 45)
                .putBoolean("showOnClockView", true).commit();
        final ActivityController<RSSConfig> c = AppHost.start(RSSConfig.class);
        final Activity a = c.get();
        final EditText feeds = (EditText) a.findViewById(R.id.feeds), delay = (EditText) a.findViewById(R.id.delay);
        // Stored feeds are separated by "@@" and shown one per line.
        assertEquals("http://a/1.rss\nhttp://b/2.atom", feeds.getText().toString());
        assertEquals("45", delay.getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.cv).getVisibility());
        // the start mode is offered below API 27 only
        assertEquals(View.GONE, a.findViewById(R.id.startmode).getVisibility());

        feeds.setText(" http://c/3.rss\nhttp://d/4.rss\n");
        // A delay of 0 is not saved, so the earlier 45 stays.
        delay.setText("0");
        ((CheckBox) a.findViewById(R.id.showonclock)).setChecked(false);
        // the picker: preview, hex, then rows A, R, G, B of label and slider, then OK
        a.findViewById(R.id.bgcolor).performClick();
        // The dialog's content holds the picker layout, whose children are the preview, the hex
        // field, then the A, R, G and B rows, then OK; child 3 is therefore the R row and its
        // child 1 is the slider.
        final ViewGroup picker = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.content)).getChildAt(0);
        ((SeekBar) ((ViewGroup) picker.getChildAt(3)).getChildAt(1)).setProgress(0x80);
        // Child 6 is OK, which applies the colour.
        picker.getChildAt(6).performClick();
        // Pausing is what writes the fields into "rss".
        c.pause();

        assertEquals("http://c/3.rss@@http://d/4.rss", rss.getString("feeds", null));
        assertEquals(45, rss.getInt("delay", 0)); // 0 is no delay: kept
        // Red set to 0x80 gives 0xff800000, so alpha stays at ff and green and blue stay at 0.
        assertEquals(0xff800000, rss.getInt("bgColor", 0));
        assertFalse(rss.getBoolean("showOnClockView", true));
        // nothing was stored: the title stays light, as the pages show it
        assertTrue(rss.getBoolean("titleLight", false));
        // the hidden start-mode box leaves another page's mode alone
        assertEquals("slideshow", config.getString("startMode", null));
    }

    @Test
    public void slideshowConfigStoresEachChangeAtOnce() throws Exception {
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        final MediaStoreStub media = MediaStoreStub.register();
        // The local folder and one album are both named "Holiday", so two checkboxes carry that
        // text.
        final File holiday = tmp.newFolder("Holiday");
        media.addImage(FeedServer.writeImage(new File(holiday, "a.png"), 20, 20, 0, 0));
        media.addImage(FeedServer.writeImage(new File(tmp.newFolder("Garden"), "b.png"), 20, 20, 0, 0));
        final PhotoProviderStub photos = PhotoProviderStub.register();
        // named as the last local folder
        final long holidayAlbum = photos.addAlbum("Holiday", "Picasa");
        final long album = photos.addAlbum("Harbour", "Picasa");

        final Activity a = AppHost.start(SlideshowConfig.class).get();
        // box() takes the first match, so "Holiday" here checks the local folder; the album of the
        // same name is clicked below through the second match.
        for (final String box : new String[]{a.getString(R.string.zoom_in_to_fill_the_whole_screen),
                a.getString(R.string.random_image_ordering), a.getString(R.string.show_clock_overlay),
                "Holiday", "Harbour"}) {
            box(a, box).performClick();
        }
        final ArrayList<View> holidays = new ArrayList<View>();
        a.getWindow().getDecorView().findViewsWithText(holidays, "Holiday", View.FIND_VIEWS_WITH_TEXT);
        holidays.get(1).performClick();
        final SharedPreferences p = a.getSharedPreferences("slideshow", 0);
        // Zoom starts checked and one click turns it off, while random and clock start off and one
        // click turns them on.
        assertFalse(p.getBoolean("zoom", true));
        assertTrue(p.getBoolean("random", false) && p.getBoolean("clock", false));
        final Set<String> folders = p.getStringSet("folders", null);
        // The three entries are the Holiday folder path, picasa_ plus the Harbour album id, and
        // picasa_ plus the Holiday album id; Garden was never clicked.
        assertEquals(3, folders.size());
        assertTrue(folders.contains(holiday.getPath()) && folders.contains("picasa_" + album)
                && folders.contains("picasa_" + holidayAlbum));
        assertFalse(box(a, "Garden").isChecked());
    }

    /**
     * Returns the first view in tree order whose text matches; it throws if nothing matches or if
     * that view is not a CheckBox.
     */
    private static CheckBox box(final Activity a, final String text) {
        final ArrayList<View> found = new ArrayList<View>();
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return (CheckBox) found.get(0);
    }
}
