/*
 * Fades the clock held by a ClockTickRunnable back to half opacity over one second, the last step
 * of each minute's clock update.
 */
package de.prinomex.ultimateDayDream;

import de.prinomex.ultimateDayDream.compat.AnimationHelper;

class ClockFadeRunnable implements Runnable {
    final ClockTickRunnable clockTickRunnable;

    ClockFadeRunnable(ClockTickRunnable clockTickRunnable) {
        this.clockTickRunnable = clockTickRunnable;
    }

    @Override
    public void run() {
        AnimationHelper.runAnimation(
                clockTickRunnable.clockView.animate().alpha(0.5f)
                        .setDuration(1000), null);
    }
}
