/*
 * Stand-in for the outside date format spinner library (de.prinomex.dateFormatSpinner), which no
 * package registry serves. A Spinner over a list of SimpleDateFormat patterns for times and dates;
 * each row shows the current time in that pattern next to the pattern itself. getValue() gives
 * the chosen pattern; setValue() selects one and adds it first if it is not in the list, so a
 * saved custom pattern survives.
 */
package de.prinomex.dateFormatSpinner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.text.SimpleDateFormat;

/**
 * Spinner that picks a date/time pattern.
 */
public class DateFormatSpinner extends Spinner {

    /**
     * The patterns offered from the start: times first, then dates.
     */
    private static final String[] PATTERNS = {
            "HH:mm", "hh:mm", "H:mm", "h:mm", "KK:mm", "hh:mm a", "h:mm a", "HH:mm:ss", "hh:mm:ss",
            "EEEE, d. MMMM", "EEEE, MMM/dd", "EEEE, MMMM d", "EEEE, d MMMM", "EE, dd.MM.yyyy",
            "EE, MM/dd/yyyy", "dd.MM.yyyy", "MM/dd/yyyy", "yyyy-MM-dd", "d MMM yyyy", "MMM d, yyyy",
            "d. MMMM yyyy", "EEEE"
    };

    /**
     * One row: the pattern, shown with a sample of the current time.
     */
    private static final class Entry {
        final String pattern;

        Entry(final String pattern) {
            this.pattern = pattern;
        }

        @Override
        public String toString() {
            try {
                return new SimpleDateFormat(pattern).format(System.currentTimeMillis()) + "  (" + pattern + ")";
            } catch (final IllegalArgumentException e) {
                // not a valid pattern: show it as it is
                return pattern;
            }
        }
    }

    private final ArrayAdapter<Entry> adapter;

    public DateFormatSpinner(final Context context) {
        this(context, null);
    }

    public DateFormatSpinner(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        for (final String p : PATTERNS) {
            adapter.add(new Entry(p));
        }
        setAdapter(adapter);
    }

    /**
     * @return the selected pattern
     */
    public String getValue() {
        return adapter.getItem(getSelectedItemPosition()).pattern;
    }

    /**
     * Selects the given pattern; one that is not in the list is added to it first.
     */
    public void setValue(final String pattern) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).pattern.equals(pattern)) {
                setSelection(i);
                return;
            }
        }
        adapter.add(new Entry(pattern));
        setSelection(adapter.getCount() - 1);
    }
}
