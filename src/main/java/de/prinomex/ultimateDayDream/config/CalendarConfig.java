/*
 * Settings screen for the calendar module. onCreate adds a check box for each calendar the
 * calendar provider returns and fills the fields from the "calendar" preferences. The date-colour
 * button opens a colour picker, and onPause writes every field back. On Marshmallow or later
 * without READ_CALENDAR, or when no calendar exists, the screen closes right away. Each check box
 * carries its calendar id as its tag. The colour button carries its colour as an Integer tag,
 * which the picker and onPause read.
 */
package de.prinomex.ultimateDayDream.config;

import android.support.v4.content.ContextCompat;
import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import de.prinomex.lib.colorpicker.ColorPickerDialog;
import de.prinomex.ultimateDayDream.R;
import de.prinomex.ultimateDayDream.util.IdSet;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class CalendarConfig extends Activity implements View.OnClickListener {

    /**
     * Evaluated once, when the class loads. If the default locale's language has the same display
     * name as English, the pattern puts month before day ("MM/dd"); otherwise it puts day first
     * ("dd. MM.").
     */
    public final static String defaultDateFormat =
            Locale.getDefault().getDisplayLanguage().equals(Locale.ENGLISH.getDisplayLanguage()) ? "MM/dd"
                    : "dd. MM.";

    /**
     * Filled in cursor order, one box for each calendar row.
     */
    private CheckBox[] calendarBoxes;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From Marshmallow on, the calendar permission is granted at run time, so the screen
        // closes when it has not been granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat
                .checkSelfPermission(getApplicationContext(), Manifest.permission.READ_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {
            finish();
        } else {
            setContentView(R.layout.config_calendar);

            // The projection fixes the column indexes used below: 0 is the id, 1 the account name,
            // 2 the display name.
            final Cursor cursor = getContentResolver().query(
                    CalendarContract.Calendars.CONTENT_URI,
                    new String[]{CalendarContract.Calendars._ID,
                            CalendarContract.Calendars.ACCOUNT_NAME,
                            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME},
                    null, null, null);

            // A null cursor or one with no rows ends the screen with a message; the cursor is
            // closed first when it exists.
            if (cursor == null || cursor.getCount() <= 0) {
                if (cursor != null) cursor.close();
                Toast.makeText(this, "No calendars found on your device!", Toast.LENGTH_LONG)
                        .show();
                finish();
                return;
            } else {
                // The array is sized by the row count, and the do-while loop fills one index per
                // row, starting from the first row.
                calendarBoxes = new CheckBox[cursor.getCount()];

                cursor.moveToFirst();
                LinearLayout cals = (LinearLayout) findViewById(R.id.cals);
                int c = 0;
                do {
                    calendarBoxes[c] = new CheckBox(this);
                    // The label is display name then account, so a calendar "Work" in account "a"
                    // reads "Work (a)".
                    calendarBoxes[c].setText(cursor.getString(2) + " (" + cursor.getString(1)
                            + ")");
                    // The id is kept as a string tag so onCreate and onPause can match the box
                    // against the stored set.
                    calendarBoxes[c].setTag(cursor.getString(0));
                    cals.addView(calendarBoxes[c]);
                    c++;
                } while (cursor.moveToNext());
            }
            cursor.close();

            final EditText daysAheadText = (EditText) findViewById(R.id.lookaheadtime);

            findViewById(R.id.datecolor).setOnClickListener(this);

            final SharedPreferences prefs =
                    getSharedPreferences("calendar", Context.MODE_PRIVATE);
            // The stored ids come as one string under "cals"; a box is checked when its id is in
            // that set.
            final IdSet ids = new IdSet(prefs.getString("cals", null), 0);
            for (int i = 0; i < calendarBoxes.length; i++)
                calendarBoxes[i].setChecked(ids.contains((String) calendarBoxes[i].getTag()));
            // Defaults when nothing is stored: 2 days ahead, white date colour, size 16, font
            // index 2, scroll on. Time uses "HH:mm" in 24-hour mode, else "hh:mm a" (1 to 12, AM/PM).
            daysAheadText.setText(Integer.valueOf(prefs.getInt("lookaheadtime", 2)).toString());

            // The button shows the stored colour as its background.
            findViewById(R.id.datecolor)
                    .setBackgroundColor(prefs.getInt("date", Color.WHITE));
            // The same colour is kept as an Integer tag. The colour picker starts from this tag,
            // and onPause unboxes it for saving.
            findViewById(R.id.datecolor).setTag(Integer.valueOf(prefs.getInt("date", Color.WHITE)));
            ((EditText) findViewById(R.id.datesize))
                    .setText(Float.valueOf(prefs.getFloat("datesize", 16f)).toString());
            ((EditText) findViewById(R.id.dateformat))
                    .setText(prefs.getString("dateformat", defaultDateFormat));
            ((EditText) findViewById(R.id.timeformat))
                    .setText(prefs.getString("timeformat",
                            DateFormat.is24HourFormat(this) ? "HH:mm" : "hh:mm a"));

            ((CheckBox) findViewById(R.id.datebold))
                    .setChecked(prefs.getBoolean("datebold", false));

            // The font names are shared with AppearanceFragment, and the stored index selects one,
            // defaulting to 2.
            ArrayAdapter<String> adapter =
                    new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                            AppearanceFragment.FONT_NAMES);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            final Spinner dateFont = (Spinner) findViewById(R.id.datefont);
            dateFont.setAdapter(adapter);
            dateFont.setSelection(prefs.getInt("datefont", 2));

            ((CheckBox) findViewById(R.id.scroll)).setChecked(prefs.getBoolean("scroll", true));

        }

    }

    @Override
    public void onClick(final View v) {
        // The picker starts from the view's tagged colour, or from white when the view has no tag;
        // findViewById with the clicked view's id resolves to the clicked button.
        ColorPickerDialog colorPicker =
                new ColorPickerDialog(this, findViewById(v.getId()).getTag() != null ? ((Integer) findViewById(
                        v.getId()).getTag()).intValue() : Color.WHITE);
        colorPicker.setAlphaSliderVisible(true);
        colorPicker.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {

            @Override
            public void onColorChanged(int color) {
                // Tag and background change together, so onPause saves exactly the colour that is
                // shown.
                findViewById(v.getId()).setTag(Integer.valueOf(color));
                v.setBackgroundColor(color);
                v.setTag(Integer.valueOf(color));
            }
        });
        colorPicker.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SharedPreferences.Editor editor =
                getSharedPreferences("calendar", Context.MODE_PRIVATE).edit();

        // The saved set is rebuilt from the current box states: checked ids are added, unchecked
        // ones removed.
        IdSet ids = new IdSet(null, calendarBoxes.length);
        for (int i = 0; i < calendarBoxes.length; i++)
            if (calendarBoxes[i].isChecked()) ids.add((String) calendarBoxes[i].getTag());
            else ids.remove((String) calendarBoxes[i].getTag());
        editor.putString("cals", ids.toString());

        // If the text does not parse as a number, nothing is put for the key, so the previously
        // stored size stays in effect.
        try {
            editor.putFloat("datesize", Float
                    .parseFloat(((EditText) findViewById(R.id.datesize)).getText().toString()));
        } catch (NumberFormatException e) {
            // ignore
        }

        // Unboxes the colour tag set in onCreate or by the picker.
        editor.putInt("date", (Integer) findViewById(R.id.datecolor).getTag());

        // As with the size, text that is not an integer leaves the stored number of days ahead
        // unchanged.
        try {
            editor.putInt("lookaheadtime", Integer
                    .parseInt(((EditText) findViewById(R.id.lookaheadtime)).getText().toString()));
        } catch (NumberFormatException e) {
            // ignore
        }

        String dateformat = ((EditText) findViewById(R.id.dateformat)).getText().toString();
        // Formatting the current time once tests the pattern. If the pattern has an unknown
        // letter, SimpleDateFormat throws, the toast shows the message, and the old format is
        // kept.
        try {
            new SimpleDateFormat(dateformat).format(System.currentTimeMillis());
            editor.putString("dateformat", dateformat);
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.invalid_format) + " " + e.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
        String timeformat = ((EditText) findViewById(R.id.timeformat)).getText().toString();

        // Same trial formatting as for the date pattern, so an invalid time pattern is never
        // stored.
        try {
            new SimpleDateFormat(timeformat).format(System.currentTimeMillis());
            editor.putString("timeformat", timeformat);
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.invalid_format) + " " + e.getMessage(),
                    Toast.LENGTH_LONG).show();
        }

        editor.putBoolean("datebold", ((CheckBox) findViewById(R.id.datebold)).isChecked());

        editor.putInt("datefont",
                ((Spinner) findViewById(R.id.datefont)).getSelectedItemPosition());

        editor.putBoolean("scroll", ((CheckBox) findViewById(R.id.scroll)).isChecked());

        // apply writes in the background, so onPause does not wait for disk.
        editor.apply();
    }
}
