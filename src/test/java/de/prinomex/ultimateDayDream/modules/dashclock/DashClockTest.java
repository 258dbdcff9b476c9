package de.prinomex.ultimateDayDream.modules.dashclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import de.prinomex.ultimateDayDream.AppHost;
import de.prinomex.ultimateDayDream.DayDream;
import de.prinomex.ultimateDayDream.R;
import de.prinomex.ultimateDayDream.config.Configuration;
import de.prinomex.ultimateDayDream.modules.DashClockModule;
import de.prinomex.ultimateDayDream.stubs.StandInExtension;

import java.time.Duration;
import java.util.List;

/**
 * DashClock extensions on the modules page and in the dream, with the stand-in extension.
 */
@RunWith(RobolectricTestRunner.class)
public class DashClockTest {

    private Application app;

    @Before
    public void reset() {
        app = AppHost.app();
        DashClockRegistry.release();
        AppHost.resetDream();
    }

    /** Native graphics decode a resource as Android does: an XML drawable gives no bitmap. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void enabledExtensionShowsItsStatusInTheDreamAndClickOpensItsIntent() throws Exception {
        final StandInExtension ext = StandInExtension.install(app);
        final Configuration config = AppHost.start(Configuration.class).get();
        config.getActionBar().setSelectedNavigationItem(2);
        AppHost.idle(Duration.ofMillis(100));
        final View box = find(config.getWindow().getDecorView(), StandInExtension.LABEL);
        assertTrue(box instanceof CheckBox);
        box.performClick();

        final DayDream dream = AppHost.start(DayDream.class).get();
        assertTrue(ext.awaitUpdates(1, 5000));
        AppHost.idle(Duration.ofMillis(100));
        final View status = find(dream.findViewById(R.id.daydream_modules),
                ext.getLastPublished().status());
        assertNotNull(((BitmapDrawable) ((TextView) status).getCompoundDrawables()[0]).getBitmap());
        status.performClick();
        final Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(ext.getLastPublished().clickIntent().getData(), started.getData());
    }

    @Test
    public void onlyEnabledExtensionsAreBoundAndPauseUnbindsThem() throws Exception {
        final StandInExtension ext = StandInExtension.install(app);
        StandInExtension.register(app, new ComponentName("org.example.other", "org.example.other.Ext"));
        final ComponentName cn = new ComponentName(app, StandInExtension.class);
        app.getSharedPreferences("config", 0).edit().putBoolean(cn + "_enabled", true).commit();

        final ActivityController<DayDream> dream = AppHost.start(DayDream.class);
        assertTrue(ext.awaitUpdates(1, 5000));
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        dream.pause();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void dashClockItselfIsLeftOutAndRelativeSettingsAreExpanded() {
        StandInExtension.register(app, new ComponentName("net.nurik.roman.dashclock",
                "com.google.android.apps.dashclock.phone.MissedCallsExtension"));
        StandInExtension.install(app);
        final List<DashClockModule> all = DashClockRegistry.getAllExtensions(app);
        assertEquals(1, all.size());
        assertEquals(new ComponentName(app, StandInExtension.class), all.get(0).componentName);
        assertEquals(new ComponentName(app.getPackageName(),
                app.getPackageName() + StandInExtension.SETTINGS_ACTIVITY), all.get(0).settings);
    }

    /** The first view below root that shows the text. */
    private static View find(final View root, final String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                final View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
