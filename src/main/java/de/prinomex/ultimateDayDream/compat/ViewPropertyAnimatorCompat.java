package de.prinomex.ultimateDayDream.compat;

import android.view.ViewPropertyAnimator;

/**
 * Class to handle some new methods in the {@link ViewPropertyAnimator}
 */
public abstract class ViewPropertyAnimatorCompat {

    /**
     * Wrappers over API 16 methods; callers must check the SDK level first, as AnimationHelper
     * does.
     */
    static ViewPropertyAnimator setEndAction(final ViewPropertyAnimator v, final Runnable action) {
        return v.withEndAction(action);
    }

    static ViewPropertyAnimator enableHardwareLayer(final ViewPropertyAnimator animation) {
        return animation.withLayer();
    }
}
