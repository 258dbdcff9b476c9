/*
 * Dims a window while the module is attached. Each WindowHost gets a Dimmer that lowers the window
 * brightness and lays a translucent black view over the content, using values from the "dim"
 * preferences. dim undims the host first, so calling it again replaces the old Dimmer and its
 * sensor listener instead of adding a second overlay. With a positive threshold and a light
 * sensor, the Dimmer listens and switches itself with each reading; otherwise it is switched on at
 * once. Dimmer.on and off also set the shared DayDream.dimScreen flag, and undim is the one place
 * that stops the listener.
 */
package de.prinomex.ultimateDayDream.modules;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import de.prinomex.ultimateDayDream.DayDream;
import de.prinomex.ultimateDayDream.R;
import de.prinomex.ultimateDayDream.RefreshCallback;
import de.prinomex.ultimateDayDream.WindowHost;

import java.util.HashMap;
import java.util.Map;

/**
 * Module to dim the screen: window brightness and a black overlay, as set in DimConfig, optionally
 * only while the light sensor reads below a threshold
 */
public class NightModeModule extends Module {

    /**
     * Created on first use by getInstance and kept for the life of the process.
     */
    private static NightModeModule instance;
    /**
     * The dimmed windows; the dream and RSSActivity each dim their own.
     */
    private final Map<WindowHost, Dimmer> dimmers = new HashMap<WindowHost, Dimmer>();

    private NightModeModule() {
        super(R.string.module_night_mode, R.string.module_night_mode_description,
                new ComponentName("de.prinomex.ultimateDayDream",
                        "de.prinomex.ultimateDayDream.config.DimConfig"), "NightMode");
    }

    static NightModeModule getInstance() {
        if (instance == null) {
            instance = new NightModeModule();
        }
        return instance;
    }

    @Override
    public void attach(final RefreshCallback refreshCallback) {
        super.attach(refreshCallback);
        // RefreshCallback is passed where a WindowHost is expected, so the callback that receives
        // refreshes is also the window that gets dimmed.
        dim(refreshCallback);
    }

    @Override
    public void detach() {
        super.detach();
        // Only the Dimmer of this host is removed; Dimmers of other hosts, such as one dimmed
        // directly through dim, stay until undim is called for them.
        if (host != null) undim(host);
    }

    /**
     * Dims the window of the host with the "dim" preferences. With a light threshold set, the
     * window is dimmed only while the light sensor reads below it.
     */
    public void dim(final WindowHost windowHost) {
        // Removing the earlier Dimmer first unregisters its listener and takes off its overlay, so
        // a repeated call applies the current preferences rather than stacking a second overlay.
        undim(windowHost);
        final Context context = windowHost.asContext();
        final SharedPreferences prefs = context.getSharedPreferences("dim", Context.MODE_PRIVATE);
        // Defaults are a brightness of 0.1, an overlay alpha of 0.5 and a threshold of -1, which
        // is not above 0 and so means the window is always dimmed.
        final Dimmer dimmer = new Dimmer(windowHost.getWindow(),
                prefs.getFloat("screenBrightness", 0.1f), prefs.getFloat("alpha", 0.5f),
                prefs.getFloat("lightThreshold", -1));
        dimmers.put(windowHost, dimmer);

        final SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        final Sensor light = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_LIGHT);
        // Without a sensor a threshold cannot be read, so the window is dimmed at once.
        if (dimmer.threshold > 0 && light != null) {
            // Stored so that undim can unregister exactly this listener; it stays null when no
            // listener was registered.
            dimmer.sensorManager = sm;
            // Nothing is dimmed until the first reading arrives. With a threshold of 5, a reading
            // of 3 calls on and a reading of 5 calls off.
            sm.registerListener(dimmer, light, SensorManager.SENSOR_DELAY_NORMAL);
        } else {
            dimmer.on();
        }
    }

    /**
     * Restores the window of the host and stops listening to the light sensor.
     */
    public void undim(final WindowHost windowHost) {
        // remove rather than get, so the host no longer maps to a Dimmer once it is undimmed.
        final Dimmer dimmer = dimmers.remove(windowHost);
        // Undimming a host that was never dimmed, or undimming it twice, does nothing.
        if (dimmer == null) return;
        if (dimmer.sensorManager != null) dimmer.sensorManager.unregisterListener(dimmer);
        // If the sensor never read below the threshold, dimmed is still false and off returns at
        // once.
        dimmer.off();
    }

    /**
     * Dims one window; as a light sensor listener it dims below the threshold and undims above.
     */
    private static class Dimmer implements SensorEventListener {

        private final Window window;
        /**
         * threshold is compared in the unit of the light sensor's first value, while brightness
         * goes straight into the window's screenBrightness.
         */
        private final float brightness, threshold;
        /**
         * One overlay per Dimmer, created once and added or removed as the state toggles.
         */
        private final View overlay;
        private SensorManager sensorManager;
        /**
         * Guards on and off, so repeated readings on the same side of the threshold don't add the
         * overlay again or rewrite the window attributes.
         */
        private boolean dimmed;

        Dimmer(final Window window, final float brightness, final float alpha,
               final float threshold) {
            this.window = window;
            this.brightness = brightness;
            this.threshold = threshold;
            // Created with the window's context so that it can be added to that window's content.
            overlay = new View(window.getContext());
            overlay.setBackgroundColor(Color.BLACK);
            overlay.setAlpha(alpha);
        }

        void on() {
            if (dimmed) return;
            dimmed = true;
            // dimScreen is a single static flag shared by all Dimmers, so with two dimmed windows
            // the last call to on or off decides its value.
            DayDream.dimScreen = true;
            // The parameters are read, changed and written back with setAttributes, because
            // changing the returned object alone is not applied to the window.
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.screenBrightness = brightness;
            window.setAttributes(lp);
            // Added last, the overlay lies over the content; it is not clickable, so touches
            // pass through to the views below.
            window.addContentView(overlay, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        void off() {
            if (!dimmed) return;
            dimmed = false;
            DayDream.dimScreen = false;
            WindowManager.LayoutParams lp = window.getAttributes();
            // BRIGHTNESS_OVERRIDE_NONE gives control of brightness back to the system setting.
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            window.setAttributes(lp);
            // Removes the overlay from the parent that addContentView put it in; the null check
            // skips this step when the overlay is no longer attached.
            if (overlay.getParent() != null) {
                ((ViewGroup) overlay.getParent()).removeView(overlay);
            }
        }

        @Override
        public void onSensorChanged(final SensorEvent event) {
            // Registered for the light sensor only, so values[0] is the light level in lux.
            if (event.values[0] < threshold) {
                // The comparison is strictly below, so a reading equal to the threshold counts as
                // bright.
                on();
            } else {
                off();
            }
        }

        /**
         * Accuracy changes are ignored; only the reading decides.
         */
        @Override
        public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
        }
    }
}
