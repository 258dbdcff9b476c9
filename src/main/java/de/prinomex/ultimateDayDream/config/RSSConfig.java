/*
 * Edits how the RSS feature looks and behaves, all in the "rss" preferences. This covers colours,
 * text sizes, bold or light style for title, text and details, the feed list, timing and item
 * count values, and showing it on the clock view. onResume fills every widget from stored values
 * or defaults, and onPause calls saveSettings to write them back, so each visit loads, edits and
 * saves without a separate save step. Colour buttons keep their colour in the view tag, which the
 * picker both reads and updates. A start mode box, where shown, also changes "startMode" in the
 * shared "config" preferences.
 */
package de.prinomex.ultimateDayDream.config;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import de.prinomex.lib.colorpicker.ColorPickerDialog;
import de.prinomex.ultimateDayDream.R;

public class RSSConfig extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config_rss);
        // All five colour buttons share one click handler, which tells them apart by view id.
        findViewById(R.id.bgcolor).setOnClickListener(this);
        findViewById(R.id.textcolor).setOnClickListener(this);
        findViewById(R.id.titlecolor).setOnClickListener(this);
        findViewById(R.id.detailscolor).setOnClickListener(this);
        findViewById(R.id.clockviewcolor).setOnClickListener(this);
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.bgcolor:
            case R.id.textcolor:
            case R.id.detailscolor:
            case R.id.clockviewcolor:
            case R.id.titlecolor:
                // The picker starts from the colour held in the button's tag, or white when no tag
                // is set yet.
                ColorPickerDialog picker =
                        new ColorPickerDialog(this,
                                findViewById(view.getId()).getTag() == null ? Color.WHITE : ((Integer) findViewById(
                                        view.getId()).getTag()).intValue());
                // With the alpha slider shown, a picked colour may include transparency in its int
                // value.
                picker.setAlphaSliderVisible(true);
                picker.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {

                    @Override
                    public void onColorChanged(int color) {
                        // The tag is the colour store: saveSettings reads it and the next picker
                        // starts from it, while the background only displays it.
                        findViewById(view.getId()).setTag(Integer.valueOf(color));
                        view.setBackgroundColor(color);
                        view.setTag(Integer.valueOf(color));
                    }
                });
                picker.show();
                break;
        }
    }

    /**
     * Writes every widget back to the "rss" preferences through one editor applied once, then
     * updates the start mode in "config".
     */
    private void saveSettings() {
        SharedPreferences.Editor e = getSharedPreferences("rss", MODE_PRIVATE).edit();
        // Each number is parsed in its own try, so one bad field skips only its own key, and the
        // value already stored for that key stays.
        try {
            e.putFloat("titleSize",
                    Float.parseFloat(((EditText) findViewById(R.id.titlesize)).getText().toString()));
        } catch (NumberFormatException nfe) {
        }
        try {
            e.putFloat("textSize",
                    Float.parseFloat(((EditText) findViewById(R.id.textsize)).getText().toString()));
        } catch (NumberFormatException nfe) {
        }
        try {
            e.putFloat("detailsSize",
                    Float.parseFloat(((EditText) findViewById(R.id.detailsize)).getText().toString()));
        } catch (NumberFormatException nfe) {
        }
        try {
            e.putFloat("clockview_textsize",
                    Float.parseFloat(((EditText) findViewById(R.id.clockviewtextsize)).getText().toString()));
        } catch (NumberFormatException nfe) {
        }
        try {
            int t = Integer.parseInt(((EditText) findViewById(R.id.delay)).getText().toString());
            // Zero or negative whole numbers are treated like unparsable text: "0" in the delay
            // field keeps the stored delay. The size fields have no such check.
            if (t <= 0) throw new NumberFormatException();
            e.putInt("delay", t);
        } catch (NumberFormatException nfe) {
        }
        try {
            int t = Integer.parseInt(((EditText) findViewById(R.id.update)).getText().toString());
            if (t <= 0) throw new NumberFormatException();
            e.putInt("update", t);
        } catch (NumberFormatException nfe) {
        }
        try {
            int t = Integer.parseInt(((EditText) findViewById(R.id.items)).getText().toString());
            if (t <= 0) throw new NumberFormatException();
            e.putInt("itemsToLoad", t);
        } catch (NumberFormatException nfe) {
        }

        // Feeds are typed one per line and stored on one line joined by "@@", so lines a and b
        // become "a@@b". trim first drops blank lines at the start and end, and onResume turns
        // "@@" back into line breaks.
        e.putString("feeds",
                ((EditText) findViewById(R.id.feeds)).getText().toString().trim().replace("\n", "@@"));
        // The tags are Integers set in onResume or by the picker, so these casts read the chosen
        // colours.
        e.putInt("bgColor", (Integer) findViewById(R.id.bgcolor).getTag());
        e.putInt("titleColor", (Integer) findViewById(R.id.titlecolor).getTag());
        e.putInt("textColor", (Integer) findViewById(R.id.textcolor).getTag());
        e.putInt("detailsColor", (Integer) findViewById(R.id.detailscolor).getTag());
        e.putInt("clockviewColor", (Integer) findViewById(R.id.clockviewcolor).getTag());
        // Bold and light are saved as separate keys; ExclusiveCheckListener keeps at most one of
        // each pair checked.
        e.putBoolean("titleBold", ((CheckBox) findViewById(R.id.boldtitle)).isChecked());
        e.putBoolean("textBold", ((CheckBox) findViewById(R.id.boldtext)).isChecked());
        e.putBoolean("detailsBold", ((CheckBox) findViewById(R.id.detailsbold)).isChecked());
        e.putBoolean("titleLight", ((CheckBox) findViewById(R.id.titlelight)).isChecked());
        e.putBoolean("textLight", ((CheckBox) findViewById(R.id.textlight)).isChecked());
        e.putBoolean("detailsLight", ((CheckBox) findViewById(R.id.detailslight)).isChecked());
        e.putBoolean("showOnClockView", ((CheckBox) findViewById(R.id.showonclock)).isChecked());
        e.apply();
        // The start mode lives in the "config" preferences, not "rss". Checked stores "rss", and
        // unchecked turns an "rss" mode into "clock"; another mode, such as "slideshow", stays.
        final SharedPreferences config = getSharedPreferences("config", MODE_PRIVATE);
        final boolean rssMode = ((CheckBox) findViewById(R.id.startmode)).isChecked();
        if (rssMode || config.getString("startMode", "clock").equals("rss"))
            config.edit().putString("startMode", rssMode ? "rss" : "clock").apply();
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveSettings();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each colour is shown as the button background and also put in the tag, where
        // saveSettings and the picker read it.
        final SharedPreferences p = getSharedPreferences("rss", MODE_PRIVATE);
        findViewById(R.id.textcolor).setBackgroundColor(p.getInt("textColor", Color.WHITE));
        findViewById(R.id.textcolor).setTag(p.getInt("textColor", Color.WHITE));
        findViewById(R.id.titlecolor).setBackgroundColor(p.getInt("titleColor", Color.WHITE));
        findViewById(R.id.titlecolor).setTag(p.getInt("titleColor", Color.WHITE));
        findViewById(R.id.bgcolor).setBackgroundColor(p.getInt("bgColor", Color.BLACK));
        findViewById(R.id.bgcolor).setTag(p.getInt("bgColor", Color.BLACK));
        findViewById(R.id.detailscolor).setBackgroundColor(p.getInt("detailsColor", Color.WHITE));
        findViewById(R.id.detailscolor).setTag(p.getInt("detailsColor", Color.WHITE));
        findViewById(R.id.clockviewcolor).setBackgroundColor(p.getInt("clockviewColor", Color.WHITE));
        findViewById(R.id.clockviewcolor).setTag(p.getInt("clockviewColor", Color.WHITE));
        ((EditText) findViewById(R.id.textsize)).setText(String.valueOf(p.getFloat("textSize", 25f)));
        ((EditText) findViewById(R.id.titlesize)).setText(String.valueOf(p.getFloat("titleSize", 50f)));
        ((EditText) findViewById(R.id.detailsize)).setText(String.valueOf(p.getFloat("detailsSize", 20f)));
        ((EditText) findViewById(R.id.feeds)).setText(p.getString("feeds",
                "http://feeds.reuters.com/Reuters/worldNews").replace("@@", "\n"));
        ((EditText) findViewById(R.id.delay)).setText(String.valueOf(
                p.getInt("delay", 30)));
        ((EditText) findViewById(R.id.update)).setText(String.valueOf(
                p.getInt("update", 60)));
        ((EditText) findViewById(R.id.items)).setText(String.valueOf(
                p.getInt("itemsToLoad", 20)));
        ((EditText) findViewById(R.id.clockviewtextsize)).setText(String.valueOf(
                p.getFloat("clockview_textsize", 18f)));
        CheckBox showOnClock = (CheckBox) findViewById(R.id.showonclock);
        // The clock-view section is shown only while "show on clock" is on, and the listener below
        // keeps it in step when the box changes.
        findViewById(R.id.cv).setVisibility(p.getBoolean("showOnClockView", false) ? View.VISIBLE :
                View.GONE);
        showOnClock.setChecked(p.getBoolean("showOnClockView", false));
        showOnClock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                findViewById(R.id.cv).setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        CheckBox titleBold = (CheckBox) findViewById(R.id.boldtitle);
        CheckBox textBold = (CheckBox) findViewById(R.id.boldtext);
        CheckBox detailsBold = (CheckBox) findViewById(R.id.detailsbold);
        CheckBox titleLight = (CheckBox) findViewById(R.id.titlelight);
        CheckBox textLight = (CheckBox) findViewById(R.id.textlight);
        CheckBox detailsLight = (CheckBox) findViewById(R.id.detailslight);
        // Listeners are attached before the stored states are set, so loading applies the
        // exclusion too. With no saved light key, titleLight defaults to true, which unchecks a
        // stored titleBold of true.
        titleBold.setOnCheckedChangeListener(new ExclusiveCheckListener(titleLight));
        textBold.setOnCheckedChangeListener(new ExclusiveCheckListener(textLight));
        detailsBold.setOnCheckedChangeListener(new ExclusiveCheckListener(detailsLight));
        textLight.setOnCheckedChangeListener(new ExclusiveCheckListener(textBold));
        titleLight.setOnCheckedChangeListener(new ExclusiveCheckListener(titleBold));
        detailsLight.setOnCheckedChangeListener(new ExclusiveCheckListener(detailsBold));
        titleBold.setChecked(p.getBoolean("titleBold", false));
        textBold.setChecked(p.getBoolean("textBold", false));
        detailsBold.setChecked(p.getBoolean("detailsBold", false));
        // Title, text and details default to light, as the RSS pages read them.
        titleLight.setChecked(p.getBoolean("titleLight", true));
        textLight.setChecked(p.getBoolean("textLight", true));
        detailsLight.setChecked(p.getBoolean("detailsLight", true));

        CheckBox startMode = (CheckBox) findViewById(R.id.startmode);
        // The start mode box is shown and filled only below Android 8.1 (O_MR1); from that release
        // on it is hidden.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1)
            startMode.setChecked(
                    getSharedPreferences("config", MODE_PRIVATE).getString("startMode",
                            "clock").equals("rss"));
        else startMode.setVisibility(View.GONE);
    }

    /**
     * Checking one box unchecks its partner, while unchecking does nothing, so both may be off.
     * The partner's own listener then sees false and changes nothing, so the pair never loops.
     */
    private class ExclusiveCheckListener implements CompoundButton.OnCheckedChangeListener {

        private final CheckBox otherCheckBox;

        public ExclusiveCheckListener(CheckBox otherCheckBox) {
            this.otherCheckBox = otherCheckBox;
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (isChecked) otherCheckBox.setChecked(false);
        }
    }
}
