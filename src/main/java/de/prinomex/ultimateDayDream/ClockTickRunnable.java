/*
 * Finishes the fade-out half of a minute tick: writes the current time in SlideshowOreo.timeFormat
 * into the clock view, then hands a one-second animation on that view to AnimationHelper with a
 * ClockFadeRunnable as its follow-up.
 */
package de.prinomex.ultimateDayDream;

import android.widget.TextView;

import de.prinomex.ultimateDayDream.compat.AnimationHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

class ClockTickRunnable implements Runnable {
    final TextView clockView;

    ClockTickRunnable(SlideshowOreo slideshowOreo, TextView clockView) {
        this.clockView = clockView;
    }

    @Override
    public void run() {
        clockView.setText(
                new SimpleDateFormat(SlideshowOreo.timeFormat)
                        .format(new Date(System.currentTimeMillis())));
        AnimationHelper.runAnimation(
                clockView.animate().setDuration(1000),
                new ClockFadeRunnable(this));
    }
}
