/*
 * Builds the General settings page: two check boxes mirror boolean keys in the "config"
 * preferences and write each change straight back, and three buttons open the RSS settings, the
 * Slideshow settings and the system dream settings. The fragment itself handles all three button
 * clicks and tells them apart by view id.
 */
package de.prinomex.ultimateDayDream.config;

import android.support.v4.app.Fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Toast;

import de.prinomex.ultimateDayDream.R;
import de.prinomex.ultimateDayDream.compat.DreamSettings;

/**
 * The General page (tab 0): "exitOnTimeClick" and "chargingdelay" in "config", and buttons to the
 * RSS settings, the Slideshow settings and the system's daydream settings.
 */
public class GeneralFragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Inflated without attaching it, because the pager adds the returned view itself.
        final View root = inflater.inflate(R.layout.config_general, container, false);
        final SharedPreferences prefs =
                getActivity().getSharedPreferences("config", Context.MODE_PRIVATE);

        // Each box is set from the stored value before its listener is attached, and writes the
        // value again on every change.
        bindCheckBox((CheckBox) root.findViewById(R.id.exitontimeclick), prefs, "exitOnTimeClick");
        bindCheckBox((CheckBox) root.findViewById(R.id.chargingdelay), prefs, "chargingdelay");

        root.findViewById(R.id.rsssettings).setOnClickListener(this);
        root.findViewById(R.id.slideshowsettings).setOnClickListener(this);
        root.findViewById(R.id.dreamsettings).setOnClickListener(this);
        return root;
    }

    /**
     * Binds one box to one boolean key; the listener keeps the preferences and the key, so later
     * taps keep writing to the same entry.
     */
    private static void bindCheckBox(final CheckBox box, final SharedPreferences prefs,
                                     final String key) {
        // A key that was never stored reads as false, so both options start unchecked.
        box.setChecked(prefs.getBoolean(key, false));
        box.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // apply writes in the background, and the new value can be read from the same
                // preferences object at once.
                prefs.edit().putBoolean(key, isChecked).apply();
            }
        });
    }

    @Override
    public void onClick(final View view) {
        // Any other id falls through the switch and is ignored.
        switch (view.getId()) {
            case R.id.rsssettings:
                startActivity(new Intent(getActivity(), RSSConfig.class));
                break;
            case R.id.slideshowsettings:
                startActivity(new Intent(getActivity(), SlideshowConfig.class));
                break;
            case R.id.dreamsettings:
                // Not every device has a screen for the daydream settings.
                try {
                    // The action string comes from DreamSettings, so this page does not depend on
                    // which action name the device uses.
                    startActivity(new Intent(DreamSettings.getDreamSettingsAction()));
                } catch (final ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), R.string.no_dream_settings, Toast.LENGTH_SHORT)
                            .show();
                }
                break;
        }
    }
}
