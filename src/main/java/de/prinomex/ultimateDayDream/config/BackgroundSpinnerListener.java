/*
 * Reacts to choices in the background-mode spinner. Position 0 opens a color picker seeded from
 * the stored color, position 2 launches the image chooser activity for a result, and any other
 * position clears the preview background. Except for position 2, whose mode the fragment's
 * onActivityResult stores once an image comes back, the chosen position is saved as "background"
 * right away. The fragment, preferences and root view it holds are used again by
 * BackgroundColorListener.
 */
package de.prinomex.ultimateDayDream.config;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import de.prinomex.lib.colorpicker.ColorPickerDialog;
import de.prinomex.picturechooser.Main;
import de.prinomex.ultimateDayDream.R;

class BackgroundSpinnerListener implements AdapterView.OnItemSelectedListener {

    final AppearanceFragment appearanceFragment;
    final SharedPreferences preferences;
    final View root;

    BackgroundSpinnerListener(final AppearanceFragment appearanceFragment, final SharedPreferences prefs, final View root) {
        this.appearanceFragment = appearanceFragment;
        this.preferences = prefs;
        this.root = root;
    }

    @Override
    public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        // The first callback after the fragment builds its view comes from restoring the saved
        // mode, so it is swallowed rather than reopening the picker or chooser.
        if (!appearanceFragment.initialSelectionHandled) {
            appearanceFragment.initialSelectionHandled = true;
            return;
        }
        if (position == 0) {
            int currentColor = preferences.getInt("bgColor", Color.BLACK);
            if (Color.alpha(currentColor) < 255) {
                // set alpha to 255 for new colors
                currentColor =
                        Color.argb(255, Color.red(currentColor),
                                Color.green(currentColor),
                                Color.blue(currentColor));
            }
            // Example: a stored 0x80FF0000 is offered as 0xFFFF0000, and the visible alpha slider
            // still lets the user lower it.
            final ColorPickerDialog cp = new ColorPickerDialog(appearanceFragment.getActivity(), currentColor);
            cp.setAlphaSliderVisible(true);
            cp.setOnColorChangedListener(new BackgroundColorListener(this));
            cp.show();
        } else if (position == 2) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // 42 is the request code that the fragment's onActivityResult checks.
                appearanceFragment.startActivityForResult(new Intent(appearanceFragment.getContext(), Main.class), 42);
            } else {
                Toast.makeText(appearanceFragment.getContext(),
                        R.string.requires_jelly_bean, Toast.LENGTH_LONG).show();
            }
            return;
        } else {
            // 0 is fully transparent, so the preview shows no fill in this mode.
            appearanceFragment.backgroundColor = 0;
            appearanceFragment.updatePreview(root);
        }
        preferences.edit().putInt("background", position).apply();
    }

    @Override
    public void onNothingSelected(final AdapterView<?> parent) {
        // nothing to do here
    }
}
