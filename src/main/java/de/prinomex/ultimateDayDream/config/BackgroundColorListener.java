/*
 * Takes the color chosen in the background color picker, stores it as the preview background and
 * under "bgColor", and redraws the preview through the spinner listener's fragment and root view.
 */
package de.prinomex.ultimateDayDream.config;

import de.prinomex.lib.colorpicker.ColorPickerDialog;

class BackgroundColorListener implements ColorPickerDialog.OnColorChangedListener {

    final BackgroundSpinnerListener backgroundSpinnerListener;

    BackgroundColorListener(final BackgroundSpinnerListener backgroundSpinnerListener) {
        this.backgroundSpinnerListener = backgroundSpinnerListener;
    }

    @Override
    public void onColorChanged(final int color) {
        backgroundSpinnerListener.appearanceFragment.backgroundColor = color;
        backgroundSpinnerListener.preferences.edit().putInt("bgColor", color).apply();
        backgroundSpinnerListener.appearanceFragment.updatePreview(backgroundSpinnerListener.root);
    }
}
