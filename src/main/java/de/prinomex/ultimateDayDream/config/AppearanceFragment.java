/*
 * Builds an appearance settings screen. It inflates the layout, fills each control from the
 * "config" preferences, and wires the controls so that changes redraw a live preview through
 * updatePreview. The preview reads its values straight from the controls: text colors are kept as
 * Integer tags on the color swatches, and the target views are cached in static fields that
 * onPause clears. Text sizes, colors, fonts, bold flags and formats are written back only by
 * saveSettings when the fragment pauses. Background choices are written at once by
 * BackgroundSpinnerListener, BackgroundColorListener and onActivityResult, which share the static
 * backgroundColor and initialSelectionHandled fields.
 */
package de.prinomex.ultimateDayDream.config;

import android.support.v4.app.Fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.prinomex.dateFormatSpinner.DateFormatSpinner;
import de.prinomex.lib.colorpicker.ColorPickerDialog;
import de.prinomex.ultimateDayDream.R;
import de.prinomex.ultimateDayDream.util.DreamUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * UI to configure the appearance
 */
public class AppearanceFragment extends Fragment implements View.OnClickListener {
    /**
     * Preview views are cached in static fields and looked up only while null, so they must be
     * cleared whenever the layout they came from goes away (see onPause), or later updates would go to
     * stale views.
     */
    private static TextView timeView;
    private static TextView dateView;
    private static TextView moduleView;
    private static View previewLayout;

    /**
     * Preview background: the stored bgColor while the saved mode is 0, otherwise 0, which is
     * fully transparent. It is written by BackgroundSpinnerListener, BackgroundColorListener and
     * onActivityResult, and read by updatePreview.
     */
    static int backgroundColor;

    /**
     * Chosen once, at class load, from the default locale. The US gets the month before the day,
     * for example a weekday followed by "Mar/05". Other locales get the day number, a dot and the
     * full month name.
     */
    public static final String DEFAULT_DATE_FORMAT =
            Locale.getDefault().equals(Locale.US) ? "EEEE, MMM/dd" : "EEEE, d. MMMM";

    /**
     * The order must match the stored "background" mode. BackgroundSpinnerListener opens a color
     * picker for position 0, treats 1 as no fill, and launches the image chooser for 2.
     */
    private static final int[] BACKGROUND_LABEL_IDS =
            {R.string.color, R.string.system_wallpaper, R.string.image};

    /**
     * Spinner positions, not names, are stored as timeFont and dateFont and passed to
     * DreamUtils.getTypeface, so reordering this array changes what saved settings mean.
     */
    public static final String[] FONT_NAMES = new String[] {"Roboto", "Roboto Light", "AndroidClock"};

    /**
     * Lets BackgroundSpinnerListener ignore the selection callback caused by restoring the saved
     * mode. It is reset to false each time onCreateView builds a new view.
     */
    static boolean initialSelectionHandled = false;

    /**
     * Reads every setting straight from the controls under root and applies it to the preview. It
     * can run while onCreateView is still filling controls, because setting the size text fires
     * the text watcher. The color swatches must therefore already hold their Integer tags, since
     * unboxing a null tag would throw.
     */
    final void updatePreview(final View root) {
        if (timeView == null) {
            timeView =
                    (TextView) root.findViewById(R.id.time);
        }
        if (dateView == null) {
            dateView =
                    (TextView) root.findViewById(R.id.date);
        }
        if (moduleView == null) {
            moduleView =
                    (TextView) root.findViewById(R.id.module);
        }
        if (previewLayout == null) {
            previewLayout = root.findViewById(R.id.previewlayout);
        }
        // A size that is not a number, such as an empty field while the user is typing, leaves the
        // previous size in place.
        try {
            timeView.setTextSize(Float.parseFloat(
                    ((EditText) root.findViewById(R.id.timesize)).getText().toString()));
        } catch (final NumberFormatException e) {
            // ignore
        }
        try {
            dateView.setTextSize(Float.parseFloat(
                    ((EditText) root.findViewById(R.id.datesize)).getText().toString()));
        } catch (final NumberFormatException e) {
            // ignore
        }
        try {
            moduleView.setTextSize(Float.parseFloat(
                    ((EditText) root.findViewById(R.id.modulesize)).getText().toString()));
        } catch (final NumberFormatException e) {
            // ignore
        }

        // Colors come from the Integer tag on each swatch, which is set in onCreateView and
        // updated by the color picker in onClick.
        timeView.setTextColor(
                (int) root.findViewById(R.id.timecolor).getTag());
        dateView.setTextColor(
                (int) root.findViewById(R.id.datecolor).getTag());
        moduleView.setTextColor(
                        (int) root.findViewById(R.id.modulescolor).getTag());
        // The icon beside the module text is tinted with the module color using SRC_ATOP, which
        // keeps the drawable's alpha but replaces its color.
        final Drawable d = getResources().getDrawable(R.drawable.sms);
        d.setColorFilter((int) root.findViewById(R.id.modulescolor).getTag(),
                PorterDuff.Mode.SRC_ATOP);
        // This runs after the module text size is applied, so the square icon is one line high at
        // the new size and scales with the text.
        d.setBounds(0, 0, moduleView.getLineHeight(), moduleView.getLineHeight());
        moduleView.setCompoundDrawables(d, null, null, null);
        // The spinner position selects the font in FONT_NAMES order, and the bold checkbox picks
        // the style.
        timeView.setTypeface(
                DreamUtils.getTypeface(getActivity().getAssets(),
                        ((Spinner) root.findViewById(R.id.timefont)).getSelectedItemPosition()),
                ((CheckBox) root.findViewById(R.id.timebold)).isChecked() ? Typeface.BOLD : Typeface.NORMAL);
        dateView.setTypeface(
                DreamUtils.getTypeface(getActivity().getAssets(),
                        ((Spinner) root.findViewById(R.id.datefont)).getSelectedItemPosition()),
                ((CheckBox) root.findViewById(R.id.datebold)).isChecked() ? Typeface.BOLD : Typeface.NORMAL);
        // An invalid pattern makes SimpleDateFormat throw, so the preview keeps its last text;
        // saveSettings reports the error when the fragment pauses.
        try {
            timeView.setText(new SimpleDateFormat(((DateFormatSpinner)root.findViewById(R.id.timeformat)).getValue())
                    .format(System.currentTimeMillis()));
        } catch (final Exception e) {
            // ignore
        }
        try {
            dateView.setText(new SimpleDateFormat(((DateFormatSpinner)root.findViewById(R.id.dateformat)).getValue())
                    .format(System.currentTimeMillis()));
        } catch (final Exception e) {
            // ignore
        }
        previewLayout.setBackgroundColor(backgroundColor);
    }

    /**
     * Writes the controls' current values into the "config" preferences, skipping any value that
     * fails to parse so that the previously stored value survives. It is called only from onPause.
     */
    private void saveSettings() {
        final SharedPreferences.Editor prefs =
                getActivity().getSharedPreferences("config", Context.MODE_PRIVATE).edit();
        // Example: a date size field holding "30.0" stores 30f, while an empty field stores
        // nothing.
        try {
            prefs.putFloat("dateSize",
                    Float.parseFloat(((EditText) getView().findViewById(R.id.datesize)).getText().toString()));
        } catch (final NumberFormatException e) {
            // ignore
        }
        try {
            prefs.putFloat("timeSize",
                    Float.parseFloat(((EditText) getView().findViewById(R.id.timesize)).getText().toString()));
        } catch (final NumberFormatException e) {
            // ignore
        }
        try {
            prefs.putFloat("modulesSize",
                    Float.parseFloat(((EditText) getView().findViewById(R.id.modulesize)).getText().toString()));
        } catch (final NumberFormatException e) {
            // ignore
        }
        // These tags always exist here, because onCreateView sets all three before anything can
        // read them.
        prefs.putInt("dateColor", (int) getView().findViewById(R.id.datecolor).getTag());
        prefs.putInt("timeColor", (int) getView().findViewById(R.id.timecolor).getTag());
        prefs.putInt("modulesColor", (int) getView().findViewById(R.id.modulescolor).getTag());
        prefs.putBoolean("dateBold", ((CheckBox) getView().findViewById(R.id.datebold)).isChecked());
        prefs.putBoolean("timeBold", ((CheckBox) getView().findViewById(R.id.timebold)).isChecked());
        prefs.putInt("timeFont", ((Spinner) getView().findViewById(R.id.timefont)).getSelectedItemPosition());
        prefs.putInt("dateFont", ((Spinner) getView().findViewById(R.id.datefont)).getSelectedItemPosition());
        // Each format is checked by formatting the current time before it is stored. A pattern
        // that SimpleDateFormat rejects is not saved, and the user sees a toast with the localized
        // message followed by the exception text.
        final String df = ((DateFormatSpinner)getView().findViewById(R.id.dateformat)).getValue();
        try {
            new SimpleDateFormat(df).format(System.currentTimeMillis());
            prefs.putString("dateFormat", df);
        } catch (final Exception e) {
            Toast.makeText(getActivity(),
                    getString(R.string.invalid_format) +
                    ' ' +
                    e.getMessage(), Toast.LENGTH_LONG).show();
        }
        final String tf = ((DateFormatSpinner)getView().findViewById(R.id.timeformat)).getValue();
        try {
            new SimpleDateFormat(tf).format(System.currentTimeMillis());
            prefs.putString("timeFormat", tf);
        } catch (final Exception e) {
            Toast.makeText(getActivity(),
                    getString(R.string.invalid_format) +
                            ' ' +
                            e.getMessage(), Toast.LENGTH_LONG).show();
        }
        // apply writes asynchronously, so pausing does not wait on storage.
        prefs.apply();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 42 is the request code BackgroundSpinnerListener uses for the image chooser. A cancelled
        // or failed result changes nothing.
        if (requestCode == 42 && resultCode == Activity.RESULT_OK) {
            final String imgPath = data.getStringExtra("imgPath");
            // Mode 2 is stored here rather than in the spinner listener, which returns early for
            // position 2. The mode therefore switches to image only once a path has come back.
            getActivity().getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                    .putInt("background", 2).putString("backgroundImagePath", imgPath).apply();
            // An image background shows no fill in the preview.
            backgroundColor = 0;
            updatePreview(getView());
        }
    }

    /**
     * Inflates the layout and restores each control from the preferences, falling back to built-in
     * defaults. The swatch tags are set first because setting the size text fires the watcher,
     * which calls updatePreview and unboxes those tags.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater,
                   final ViewGroup container,
                   final Bundle savedInstanceState) {
        final View root =
                inflater.inflate(R.layout.config_appearance, container, false);

        root.findViewById(R.id.datecolor).setOnClickListener(this);
        root.findViewById(R.id.timecolor).setOnClickListener(this);
        root.findViewById(R.id.modulescolor).setOnClickListener(this);
        final SharedPreferences prefs =
                getActivity().getSharedPreferences("config", Context.MODE_PRIVATE);

        // Each swatch holds its color twice: the background shows it, and the tag is what
        // updatePreview, saveSettings and onClick read.
        root.findViewById(R.id.timecolor).setBackgroundColor(
                prefs.getInt("timeColor", Color.WHITE));
        root.findViewById(R.id.timecolor)
                .setTag(prefs.getInt("timeColor", Color.WHITE));

        root.findViewById(R.id.datecolor).setBackgroundColor(
                prefs.getInt("dateColor", Color.WHITE));
        root.findViewById(R.id.datecolor)
                .setTag(prefs.getInt("dateColor", Color.WHITE));

        root.findViewById(R.id.modulescolor).setBackgroundColor(
                prefs.getInt("modulesColor", Color.WHITE));
        root.findViewById(R.id.modulescolor)
                .setTag(prefs.getInt("modulesColor", Color.WHITE));

        final DateFormatSpinner d = ((DateFormatSpinner)root.findViewById(R.id.dateformat));
        d.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updatePreview(root);
            }
        });
        d.setValue(prefs.getString("dateFormat", DEFAULT_DATE_FORMAT));

        final DateFormatSpinner t = ((DateFormatSpinner)root.findViewById(R.id.timeformat));
        t.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updatePreview(root);
            }
        });
        // The default time pattern follows the system 24-hour setting: at 14:05, "HH:mm" shows
        // 14:05 and "hh:mm" shows 02:05.
        t.setValue(
                prefs.getString("timeFormat", DateFormat.is24HourFormat(getActivity()) ? "HH:mm" : "hh:mm"));

        // One watcher is shared by all three size fields, and only afterTextChanged acts,
        // redrawing the whole preview.
        final TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(final CharSequence s,
                                      final int start,
                                      final int before,
                                      final int count) {
            }

            @Override
            public void beforeTextChanged(final CharSequence s,
                                          final int start,
                                          final int count,
                                          final int after) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                updatePreview(root);
            }
        };
        EditText e = (EditText) root.findViewById(R.id.datesize);
        e.addTextChangedListener(textWatcher);
        // The stored float is shown via Float.toString, so the default 30 appears as "30.0".
        e.setText(Float.valueOf(prefs.getFloat("dateSize", 30)).toString());

        e = (EditText) root.findViewById(R.id.timesize);
        e.addTextChangedListener(textWatcher);
        e.setText(Float.valueOf(prefs.getFloat("timeSize", 100)).toString());

        e = (EditText) root.findViewById(R.id.modulesize);
        e.addTextChangedListener(textWatcher);
        e.setText(Float.valueOf(prefs.getFloat("modulesSize", 25)).toString());

        // Reset before the background spinner is restored, so that the callback for this view's
        // first selection is swallowed.
        initialSelectionHandled = false;
        // Example: with background 0 and no bgColor stored this is Color.BLACK, and with mode 1 or
        // 2 it is 0.
        backgroundColor = prefs.getInt("background", 0) == 0 ? prefs
                .getInt("bgColor", Color.BLACK) : 0;
        // Labels are built in BACKGROUND_LABEL_IDS order, so spinner positions equal the stored
        // mode values.
        final ArrayAdapter<String> backgroundAdapter =
                new ArrayAdapter<String>(getActivity(),
                        android.R.layout.simple_spinner_item,
                        new String[] {
                                getString(BACKGROUND_LABEL_IDS[0]),
                                getString(BACKGROUND_LABEL_IDS[1]),
                                getString(BACKGROUND_LABEL_IDS[2])
                        });
        backgroundAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner backgroundSpinner =
                (Spinner) root.findViewById(R.id.backgroundspinner);
        backgroundSpinner.setAdapter(backgroundAdapter);
        // The listener is detached while the saved mode is selected and attached afterwards.
        // initialSelectionHandled covers the callback the spinner still delivers for that first
        // selection.
        backgroundSpinner.setOnItemSelectedListener(null);
        backgroundSpinner.setSelection(prefs.getInt("background", 0));
        backgroundSpinner.setOnItemSelectedListener(
                new BackgroundSpinnerListener(this, prefs, root));

        // One adapter over FONT_NAMES serves both font spinners. The defaults are position 2 for
        // the time and 1 for the date.
        final ArrayAdapter<String> fontAdapter =
                new ArrayAdapter<>(getActivity(),
                        android.R.layout.simple_spinner_item,
                        FONT_NAMES);
        fontAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner timefont = (Spinner) root.findViewById(R.id.timefont);
        final Spinner datefont = (Spinner) root.findViewById(R.id.datefont);
        timefont.setAdapter(fontAdapter);
        datefont.setAdapter(fontAdapter);
        timefont.setSelection(prefs.getInt("timeFont", 2));
        datefont.setSelection(prefs.getInt("dateFont", 1));

        final OnItemSelectedListener listener = new OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                updatePreview(root);
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
            }
        };
        timefont.setOnItemSelectedListener(listener);
        datefont.setOnItemSelectedListener(listener);

        final CheckBox dateBold = (CheckBox) root.findViewById(R.id.datebold);
        final CheckBox timeBold = (CheckBox) root.findViewById(R.id.timebold);
        // Checked states are restored before the listener is attached, so restoring them does not
        // trigger a preview update per box.
        dateBold.setChecked(prefs.getBoolean("dateBold", false));
        timeBold.setChecked(prefs.getBoolean("timeBold", false));
        final OnCheckedChangeListener cl = new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                updatePreview(root);
            }
        };
        dateBold.setOnCheckedChangeListener(cl);
        timeBold.setOnCheckedChangeListener(cl);

        // A final redraw once every control holds its restored value.
        updatePreview(root);
        return root;
    }

    /**
     * Settings are saved on every pause, then the cached preview views are dropped so that the
     * next onCreateView binds to its own layout.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveSettings();
        dateView = null;
        timeView = null;
        previewLayout = null;
        moduleView = null;
    }

    /**
     * Only the three text color swatches open a picker, starting from the swatch's tag or white if
     * there is none. Each change updates the swatch's fill and tag, so the preview shows it at
     * once and saveSettings stores it on pause.
     */
    @Override
    public void onClick(final View v) {
        final int id = v.getId();
        if (id == R.id.datecolor || id == R.id.modulescolor || id == R.id.timecolor) {
            final ColorPickerDialog cp = new ColorPickerDialog(getActivity(), v.getTag() != null ? (int) v.getTag() : Color.WHITE);
            cp.setAlphaSliderVisible(true);
            cp.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
                @Override
                public void onColorChanged(final int color) {
                    v.setBackgroundColor(color);
                    v.setTag(color);
                    updatePreview(getView());
                }
            });
            cp.show();
        }
    }

}
