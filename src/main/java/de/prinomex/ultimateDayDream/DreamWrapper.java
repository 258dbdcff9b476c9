/*
 * Serves as the dream entry point the system starts: once dreaming begins it records itself in a
 * static field and launches DayDream in a new task. Two paths end it. When Android stops the
 * dream, onDreamingStopped or onDetachedFromWindow calls DayDream.stopDream; when DayDream ends
 * it, stopDream calls finishInstance. The static field is cleared before either path acts, so each
 * side runs only once.
 */
package de.prinomex.ultimateDayDream;

import android.content.Intent;
import android.service.dreams.DreamService;

import de.prinomex.ultimateDayDream.compat.DreamFinisher;

/**
 * The dream Android starts. It only opens the {@link DayDream} activity; ending the dream from
 * DayDream finishes this service, and when Android stops the dream, DayDream closes too.
 */
public class DreamWrapper extends DreamService {

    /**
     * The running dream, so DayDream.stopDream can finish it; null when none runs.
     */
    private static DreamWrapper dream;

    /**
     * Finishes the running dream, if there is one. The reference is cleared first, so the stop
     * callbacks that follow do not end the dream a second time.
     */
    static void finishInstance() {
        final DreamWrapper d = dream;
        dream = null;
        if (d != null) DreamFinisher.finishDream(d);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Interactive so that touches reach the dream instead of waking the device, and fullscreen
        // to hide the system bars.
        setInteractive(true);
        setFullscreen(true);
    }

    @Override
    public void onDreamingStarted() {
        super.onDreamingStarted();
        dream = this;
        // Starting an activity from a service context requires the new-task flag.
        startActivity(new Intent(this, DayDream.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public void onDreamingStopped() {
        super.onDreamingStopped();
        closeDayDream();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Both stop callbacks call this; the second finds the field already cleared and does
        // nothing.
        closeDayDream();
    }

    /**
     * Android stopped the dream: everything it opened closes. Does nothing when the dream was
     * already ended through DayDream.stopDream.
     */
    private void closeDayDream() {
        if (dream == this) {
            dream = null;
            DayDream.stopDream();
        }
    }
}
