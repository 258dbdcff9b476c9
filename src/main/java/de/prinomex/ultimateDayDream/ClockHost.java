/*
 * Callbacks for minute ticks and day changes, plus a Context.
 */
package de.prinomex.ultimateDayDream;

import android.content.Context;

public interface ClockHost {

    public void onMinuteTick();

    public void onDayChanged();

    public Context asContext();
}
