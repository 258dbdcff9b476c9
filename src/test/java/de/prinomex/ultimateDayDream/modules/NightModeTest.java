/*
 * Checks the night mode module and DimConfig, using the "dim" preferences and a shadow light
 * sensor. setUp clears the module's static instance and enables "NightMode_enabled" in "config".
 * The helpers read the window's screenBrightness, the last view added to the content frame (the
 * dim overlay) and push lux readings to every registered sensor listener. The light sensor exists
 * only in the shadow SensorManager after addSensor, so the first test dims without any threshold
 * logic and the others add it first.
 */
package de.prinomex.ultimateDayDream.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import de.prinomex.ultimateDayDream.AppHost;
import de.prinomex.ultimateDayDream.DayDream;
import de.prinomex.ultimateDayDream.R;
import de.prinomex.ultimateDayDream.config.DimConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * The night mode module dims the dream's window (and RSSActivity's), with the light
 * threshold only in the dark; DimConfig's countdown and sensor controls.
 */
@RunWith(RobolectricTestRunner.class)
public class NightModeTest {

    /**
     * A shadow instance that receives events only once a test adds it to the SensorManager.
     */
    private final Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);

    @Before
    public void setUp() {
        AppHost.resetDream();
        // NightModeModule keeps a static instance, and leaving it set would carry one test's dream
        // into the next.
        ReflectionHelpers.setStaticField(NightModeModule.class, "instance", null);
        AppHost.app().getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                .putBoolean("NightMode_enabled", true).commit();
    }

    private static float brightness(final Activity a) {
        // -1 is WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, which means the window
        // follows the system brightness.
        return a.getWindow().getAttributes().screenBrightness;
    }

    private static View lastContent(final Activity a) {
        // The overlay is appended to the content frame, so the last child is taken to be the
        // overlay.
        final ViewGroup content = a.findViewById(android.R.id.content);
        return content.getChildAt(content.getChildCount() - 1);
    }

    private void sense(final float lux) {
        // Builds a light event with the single value lux and sends it to every registered
        // listener.
        shadowOf(AppHost.app().getSystemService(SensorManager.class)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[]{lux}).build());
    }

    @Test
    public void dimsDreamWithOverlayAndUndimsOnPause() {
        // Only alpha is set, and with no threshold stored the dream dims as soon as it starts. 0.1
        // is the brightness used without a "screenBrightness" value, the same value that DimConfig
        // keeps after a cancelled countdown.
        dimPrefs().edit().putFloat("alpha", 0.3f).commit();
        final ActivityController<DayDream> dream = AppHost.start(DayDream.class);
        assertEquals(0.1f, brightness(dream.get()), 0.001);
        assertTrue(DayDream.dimScreen);
        final View overlay = lastContent(dream.get());
        assertEquals(0.3f, overlay.getAlpha(), 0.001);
        assertEquals(Color.BLACK, ((ColorDrawable) overlay.getBackground()).getColor());

        // Pausing undoes everything: brightness returns to -1, DayDream.dimScreen goes false and
        // the overlay is detached.
        dream.pause();
        assertEquals(-1f, brightness(dream.get()), 0.001);
        assertFalse(DayDream.dimScreen);
        assertEquals(null, overlay.getParent());

        // With an empty feed list RSSActivity finishes, but it is started first, so it still
        // receives the overlay at the stored alpha of 0.3.
        AppHost.app().getSharedPreferences("rss", Context.MODE_PRIVATE).edit()
                .putString("feeds", "").commit();
        assertEquals(0.3f, lastContent(AppHost.start(RSSActivity.class).get()).getAlpha(), 0.001);
    }

    @Test
    public void thresholdDimsOnlyInTheDark() {
        shadowOf(AppHost.app().getSystemService(SensorManager.class)).addSensor(light);
        // With a threshold of 10 lux the dream starts undimmed. A reading of 5 is below 10, so
        // brightness becomes the stored 0. A reading of 50 is at or above 10, so the dim is
        // lifted.
        dimPrefs().edit().putFloat("lightThreshold", 10).putFloat("screenBrightness", 0).commit();
        final DayDream dream = AppHost.start(DayDream.class).get();
        assertFalse(DayDream.dimScreen);
        sense(5);
        assertEquals(0f, brightness(dream), 0.001);
        assertTrue(DayDream.dimScreen);
        sense(50);
        assertFalse(DayDream.dimScreen);
    }

    @Test
    public void dimConfigCountsDownToZeroAndSavesSensorThreshold() {
        shadowOf(AppHost.app().getSystemService(SensorManager.class)).addSensor(light);
        final ActivityController<DimConfig> c = AppHost.start(DimConfig.class);
        final DimConfig config = c.get();
        final TextView countdown = config.findViewById(R.id.zerocountdown);
        // The countdown starts at 3. After 1 s it shows 2 while brightness is still 0.1, and after
        // a further 2.1 s (3.1 s in total) it hides and brightness reaches 0.
        config.findViewById(R.id.dimtozero).performClick();
        assertEquals(config.getString(R.string.dim_to_zero_warning, 3), countdown.getText());
        AppHost.idle(Duration.ofSeconds(1));
        assertEquals(config.getString(R.string.dim_to_zero_warning, 2), countdown.getText());
        assertEquals(0.1f, brightness(config), 0.001);
        AppHost.idle(Duration.ofMillis(2100));
        assertEquals(View.GONE, countdown.getVisibility());
        assertEquals(0f, brightness(config), 0.001);

        // The light sensor toggle shows the sensor layout, which displays each new reading through
        // the current_sensor_value string.
        config.findViewById(R.id.lightsensor).performClick();
        assertEquals(View.VISIBLE, config.findViewById(R.id.sensorlayout).getVisibility());
        sense(7);
        assertEquals(config.getString(R.string.current_sensor_value, 7f),
                ((TextView) config.findViewById(R.id.current)).getText());
        ((EditText) config.findViewById(R.id.thresholdValue)).setText("12.5");
        // Pausing saves the typed threshold of 12.5 and the brightness of 0 that the finished
        // countdown reached.
        c.pause();
        assertEquals(12.5f, dimPrefs().getFloat("lightThreshold", 0), 0.001);
        assertEquals(0f, dimPrefs().getFloat("screenBrightness", 1), 0.001);
        c.stop().destroy();
        // Destroy must unregister the sensor listener, so the shadow manager ends with no
        // listeners.
        assertTrue(shadowOf(AppHost.app().getSystemService(SensorManager.class)).getListeners().isEmpty());
    }

    @Test
    public void cancelledCountdownKeepsBrightnessAndARestartCountsFromThree() {
        final ActivityController<DimConfig> c = AppHost.start(DimConfig.class);
        final View box = c.get().findViewById(R.id.dimtozero);
        // The clicks start and cancel the countdown, then start it again after 500 ms. 2 s later,
        // which is less than 3 s after the restart, brightness is still 0.1.
        box.performClick();
        box.performClick();
        AppHost.idle(Duration.ofMillis(500));
        box.performClick();
        AppHost.idle(Duration.ofSeconds(2));
        assertEquals(0.1f, brightness(c.get()), 0.001);
        // This fourth click cancels the second countdown, so even 120 s later nothing reaches 0
        // and pausing saves 0.1.
        box.performClick();
        AppHost.idle(Duration.ofSeconds(120));
        c.pause();
        assertEquals(0.1f, dimPrefs().getFloat("screenBrightness", 1), 0.001);
    }

    private static SharedPreferences dimPrefs() {
        return AppHost.app().getSharedPreferences("dim", Context.MODE_PRIVATE);
    }
}
