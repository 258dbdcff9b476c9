/*
 * Builds the weather settings screen from views made in code and saves each change straight into
 * the "weather" preferences: temperature unit, provider, personal API key, a static city name and
 * the update interval. The provider spinner and the static-location checkbox are linked, since
 * picking another provider unchecks the box and its listener then deletes the stored city. The
 * city is typed into a dialog held in a field so onDestroy can close it. A red location-permission
 * warning is hidden while a city is set and shown again when it is cleared.
 */
package de.prinomex.ultimateDayDream.config;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import de.prinomex.ultimateDayDream.R;
import de.prinomex.ultimateDayDream.modules.WeatherModule;
import de.prinomex.ultimateDayDream.util.DreamUtils;

import java.util.Locale;

/**
 * Configuation activity for the weather module
 */
public class WeatherConfig extends Activity {

    /**
     * Builds the weather settings. Each control saves to the "weather" preferences at once, and
     * most also call WeatherModule.clearCache so the module picks up the change.
     */
    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout main = new LinearLayout(this);
        main.setOrientation(LinearLayout.VERTICAL);
        main.setPadding(10, 10, 10, 10);
        final SharedPreferences prefs = getSharedPreferences("weather", Context.MODE_PRIVATE);
        final Editor editor = prefs.edit();

        // The warning is added only on API 23+, without coarse location permission and with no
        // city saved; otherwise permissionWarning stays null, which is why later uses check it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED && prefs.getString("woeid", null) == null) {
            permissionWarning = new TextView(this);
            permissionWarning.setText(R.string.weather_no_permission);
            permissionWarning.setTextColor(Color.RED);
            main.addView(permissionWarning);
        }

        CheckBox cb = new CheckBox(this);
        cb.setText(R.string.show_temperature_in_c);
        cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                editor.putBoolean("celcius", isChecked).apply();
                WeatherModule.clearCache();
            }
        });
        // Defaults to Celsius unless the device locale's country is "US".
        cb.setChecked(prefs.getBoolean("celcius", !Locale.getDefault().getCountry().equals("US")));
        main.addView(cb);


        // Created early so the provider listener can refer to staticLoc before it is set up and
        // added.
        final CheckBox staticLoc = new CheckBox(this);
        final Spinner provider = new Spinner(this);
        final TextView apiLimit = new TextView(this);

        final EditText apiKeyInput = new EditText(this);
        apiKeyInput.setHint(R.string.pers_api_key);
        String persApiKey = prefs.getString("api_key", null);
        // A stored key of five characters or fewer is not put in the field, though it stays in
        // preferences.
        if (persApiKey != null && persApiKey.length() > 5) {
            apiKeyInput.setText(persApiKey);
        }
        apiKeyInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before,
                                      final int count) {}

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                          final int after) {}

            @Override
            public void afterTextChanged(final Editable s) {
                try {
                    // Every keystroke saves the current text, so clearing the field stores an
                    // empty string.
                    editor.putString("api_key", s.toString()).apply();
                } catch (NumberFormatException e) {
                    // ignore
                }
            }
        });
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.weatherprovider, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        provider.setAdapter(adapter);
        // The selection is restored before the listener is set; the compare at the top of the
        // listener then ignores a report of the unchanged position, so opening the screen does not
        // clear the city.
        provider.setSelection(prefs.getInt("provider", 0));
        provider.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view,
                                       final int position, final long id) {
                if (prefs.getInt("provider", 0) != position) {
                    editor.putInt("provider", position).apply();
                    // Unchecking fires the staticLoc listener, which removes "woeid" and clears
                    // the cache, so switching provider always drops the saved city.
                    staticLoc.setChecked(false);
                    WeatherModule.clearCache();
                }
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
                // ignore
            }
        });
        main.addView(provider);
        apiLimit.setText(R.string.api_limit);
        apiLimit.setTextColor(Color.RED);
        // 10 dp in pixels, reused as padding for both notice texts.
        int dp10 = (int) DreamUtils.dpToPx(this, 10);
        apiLimit.setPadding(dp10, dp10, dp10, dp10);
        main.addView(apiLimit);
        main.addView(apiKeyInput);

        final String woeid = prefs.getString("woeid", null);
        staticLoc.setText(R.string.use_static_location);
        if (woeid != null) {
            staticLoc.append(": " + woeid);
        }
        // Restored before the listener is attached, so opening the screen with a saved city does
        // not pop up the dialog.
        staticLoc.setChecked(woeid != null);
        staticLoc.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView,
                                         final boolean isChecked) {
                // The box stays checked only when OK is pressed with text. Cancel, back, or OK on
                // an empty field all reach onCancel, which unchecks it, and the else branch then
                // removes any saved city.
                if (isChecked) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(WeatherConfig.this);
                    final EditText input = new EditText(WeatherConfig.this);
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    builder.setTitle(R.string.enter_city_name);
                    builder.setView(input).setPositiveButton(android.R.string.ok, new
                                    DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(final DialogInterface dialog,
                                                            final int which) {
                                            // Any non-empty text is saved as typed; it is not
                                            // checked against a list of cities.
                                            if (input.getText().toString().length() < 1) {
                                                dialog.cancel();
                                            } else {
                                                editor.putString("woeid",
                                                        input.getText().toString()).apply();
                                                WeatherModule.clearCache();
                                                dialog.dismiss();
                                                // The label is rebuilt from the resource, so a
                                                // second city replaces the old suffix instead of
                                                // adding to it.
                                                buttonView.setText(getString(R.string
                                                        .use_static_location)
                                                        + ": " + input.getText().toString());
                                                // Matches the rule used when the screen is built: no
                                                // warning while a city is saved.
                                                if (permissionWarning != null) {
                                                    permissionWarning.setVisibility(View.GONE);
                                                }
                                            }
                                        }
                                    })
                            .setNegativeButton(android.R.string.cancel,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(final DialogInterface dialog,
                                                            final int which) {
                                            dialog.cancel();
                                        }
                                    })
                            .setOnCancelListener(new OnCancelListener() {
                                @Override
                                public void onCancel(final DialogInterface dialog) {
                                    buttonView.setChecked(false);
                                    if (permissionWarning != null) {
                                        permissionWarning.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                    // Kept in the field so onDestroy can close it; each check of the box replaces
                    // the previous reference.
                    dialog = builder.create();
                    dialog.show();
                } else {
                    buttonView.setText(R.string.use_static_location);
                    editor.remove("woeid").apply();
                    WeatherModule.clearCache();
                }
            }
        });
        main.addView(staticLoc);

        LinearLayout intervalRow = new LinearLayout(this);
        intervalRow.setOrientation(LinearLayout.HORIZONTAL);
        TextView t = new TextView(this);
        t.setText(R.string.update_interval_in_minutes);
        intervalRow.addView(t);
        EditText e = new EditText(this);
        // Default interval is 60 minutes.
        e.setText(String.valueOf(prefs.getInt("update", 60)));
        e.setInputType(InputType.TYPE_CLASS_NUMBER);
        e.setSelectAllOnFocus(true);
        e.setGravity(Gravity.CENTER_HORIZONTAL);
        e.setEms(4);
        e.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before,
                                      final int count) {}

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                          final int after) {}

            @Override
            public void afterTextChanged(final Editable s) {
                try {
                    // Values under 30 and non-numbers are dropped and the last valid value stays
                    // saved; typing "120" passes "1" and "12", both ignored, before "120" is
                    // stored.
                    int num = Integer.parseInt(s.toString());
                    if (num < 30) {
                        throw new NumberFormatException("Value has to be >= 30");
                    } else {
                        editor.putInt("update", num).apply();
                    }
                } catch (NumberFormatException e) {
                    // ignore
                }
            }
        });
        intervalRow.addView(e);
        main.addView(intervalRow);

        TextView api = new TextView(this);
        api.setText(R.string.weater_api);
        api.setPadding(dp10, dp10, dp10, dp10);
        main.addView(api);
        setContentView(main);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A city dialog still open closes with the screen.
        if (dialog != null) dialog.dismiss();
    }

    /**
     * The most recently created city dialog, or null if none was opened.
     */
    private Dialog dialog;
    /**
     * Null unless the warning was added in onCreate.
     */
    private TextView permissionWarning;
}
