/*
 * Lets the user set how the screen dims: a dim-to-zero switch, an optional light sensor threshold
 * with a live reading, and an overlay alpha slider over a preview in the main screen's background
 * and time colours. The values sit in static fields, load from the "dim" preferences in onCreate,
 * change through the widget listeners and are written back in onPause. Dim-to-zero has no key of
 * its own. It is stored as screenBrightness, 0 when on and 0.1 otherwise, and onResume reruns
 * setDimToZero from it so the window matches the checkbox.
 */
package de.prinomex.ultimateDayDream.config;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import de.prinomex.ultimateDayDream.R;

/**
 * Settings for dimming: screen brightness, light sensor threshold and overlay alpha
 */
public class DimConfig extends Activity {

    /**
     * Static, so the values are shared by every instance of this screen; in screenBrightness,
     * anything at or below 0.01 counts as dim-to-zero being on.
     */
    private static float screenBrightness;
    private static float overlayAlpha;
    /**
     * Zero or less (-1 as set here) means the light sensor trigger is off; only a positive value
     * checks the box and shows the threshold row.
     */
    private static float lightThreshold;
    /**
     * Seconds left before brightness drops to zero; 3 starts a countdown and 100 marks it
     * cancelled, which the runnable reads on its next tick.
     */
    private static int countdown;
    /**
     * Runs the countdown. Each start or cancel first drops the steps that an earlier one posted.
     */
    private final Handler handler = new Handler();
    /**
     * Stays null when the device has no light sensor, so onDestroy only unregisters a listener
     * that was registered.
     */
    private SensorEventListener sensorListener;

    /**
     * Checking and unchecking dim-to-zero both first set the window to brightness 0.1. Checking
     * then shows a warning and ticks once per second; unchecking hides the warning and leaves 0.1
     * in place.
     */
    private void setDimToZero(final boolean zero) {
        handler.removeCallbacksAndMessages(null);
        final TextView tv = findViewById(R.id.zerocountdown);
        final Window w = getWindow();
        WindowManager.LayoutParams lp = w.getAttributes();
        screenBrightness = 0.1f;
        lp.screenBrightness = screenBrightness;
        w.setAttributes(lp);
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                // Trace from 3: after one second it is 2 and the warning shows 2, after two
                // seconds 1, after three seconds 0, when the window goes to brightness 0 and no
                // further step is posted.
                countdown--;
                if (countdown <= 0) {
                    Window w = getWindow();
                    WindowManager.LayoutParams lp = w.getAttributes();
                    screenBrightness = 0f;
                    lp.screenBrightness = screenBrightness;
                    w.setAttributes(lp);
                    tv.setVisibility(View.GONE);
                } else if (countdown < 99) {
                    // A cancel sets 100, which the decrement above makes 99, so a cancelled
                    // countdown stops here.
                    tv.setText(getString(R.string.dim_to_zero_warning, countdown));
                    handler.postDelayed(this, 1000);
                }
            }
        };
        if (zero) {
            countdown = 3;
            tv.setText(getString(R.string.dim_to_zero_warning, countdown));
            tv.setVisibility(View.VISIBLE);
            handler.postDelayed(r, 1000);
        } else {
            countdown = 100;
            handler.removeCallbacks(r);
            tv.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config_dim);

        final SharedPreferences prefs = getSharedPreferences("dim", MODE_PRIVATE);

        // Keeps the screen on and lets it show over the lock screen, so the brightness and overlay
        // can be judged while editing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        screenBrightness = prefs.getFloat("screenBrightness", 0.1f);
        lightThreshold = prefs.getFloat("lightThreshold", -1);

        CheckBox dimToZero = findViewById(R.id.dimtozero);
        // a brightness at (almost) zero means dim-to-zero is active
        dimToZero.setChecked(!(screenBrightness > 0.01));
        // Attached after setChecked, so restoring the stored state does not start or cancel a
        // countdown; onResume does that instead.
        dimToZero.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                setDimToZero(isChecked);
            }
        });

        SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor light = sm.getDefaultSensor(Sensor.TYPE_LIGHT);
        final LinearLayout sensorlayout = findViewById(R.id.sensorlayout);
        final CheckBox lightsensor = findViewById(R.id.lightsensor);
        if (light != null) {
            final TextView currentView = findViewById(R.id.current);
            final EditText thresholdView = findViewById(R.id.thresholdValue);
            if (lightThreshold > 0) {
                thresholdView.setText(String.valueOf(lightThreshold));
            }
            thresholdView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                              final int after) {
                }

                @Override
                public void onTextChanged(final CharSequence s, final int start, final int before,
                                          final int count) {
                }

                @Override
                public void afterTextChanged(final Editable s) {
                    // An empty field turns the trigger off with -1. Text that does not parse as a
                    // float, such as a lone "-", leaves the last valid threshold unchanged.
                    if (thresholdView.getText().toString().length() > 0) {
                        try {
                            lightThreshold = Float.parseFloat(thresholdView.getText().toString());
                        } catch (NumberFormatException nfe) {
                        }
                    } else {
                        lightThreshold = -1;
                    }
                }
            });
            sensorListener = new SensorEventListener() {
                @Override
                public void onSensorChanged(final SensorEvent event) {
                    if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
                        currentView.setText(getString(R.string.current_sensor_value, event.values[0]));
                    }
                }

                @Override
                public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
                }
            };
            sm.registerListener(sensorListener, light, SensorManager.SENSOR_DELAY_NORMAL);
            // Unchecking clears the threshold to -1. Checking only reveals the field and sets no
            // value, so the threshold stays off until the text is edited.
            lightsensor.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                    sensorlayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    if (!isChecked) {
                        lightThreshold = -1;
                    }
                }
            });
            lightsensor.setChecked(lightThreshold > 0);
            sensorlayout.setVisibility(lightThreshold > 0 ? View.VISIBLE : View.GONE);
        } else {
            sensorlayout.setVisibility(View.GONE);
            lightsensor.setVisibility(View.GONE);
        }


        SeekBar alphaSlider = findViewById(R.id.alphaslider);
        overlayAlpha = prefs.getFloat("alpha", 0.5f);
        // The slider runs against alpha: a stored alpha of 0.5 gives progress 50 and 0.2 gives 80,
        // so moving right makes the overlay more transparent.
        alphaSlider.setProgress(100 - ((int) (overlayAlpha * 100)));
        final View overlay = findViewById(R.id.overlay);
        alphaSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Reverse of the mapping above for progress 0 to 100: progress 80 gives alpha 0.2,
                // and progress 0 gives a fully opaque overlay.
                overlayAlpha = (100 - progress) / 100f;
                overlay.setAlpha(overlayAlpha);
            }
        });
        final TextView previewText = findViewById(R.id.previewtext);
        final SharedPreferences mainPrefs = getSharedPreferences("config", MODE_PRIVATE);
        previewText.setBackgroundColor(mainPrefs.getInt("bgColor", Color.BLACK));
        previewText.setTextColor(mainPrefs.getInt("timeColor", Color.WHITE));

        // setProgress ran before the slider listener was attached, so the loaded alpha is applied
        // to the overlay here.
        overlay.setAlpha(overlayAlpha);

    }


    @Override
    protected void onPause() {
        super.onPause();
        // Writes all three values on every pause. Brightness only reaches 0 when the countdown
        // ends, so leaving within three seconds of checking dim-to-zero stores 0.1.
        SharedPreferences.Editor e = getSharedPreferences("dim", MODE_PRIVATE).edit();
        e.putFloat("alpha", overlayAlpha);
        e.putFloat("screenBrightness", screenBrightness);
        e.putFloat("lightThreshold", lightThreshold);
        e.apply();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The sensor listener registered in onCreate ends with the screen.
        if (sensorListener != null) {
            ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(sensorListener);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the stored brightness is zero, this restarts the countdown from 3, so returning to
        // the screen dims it again after three seconds.
        setDimToZero(!(screenBrightness > 0.01));
    }
}
