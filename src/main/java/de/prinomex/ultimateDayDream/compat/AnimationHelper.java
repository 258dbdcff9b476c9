/*
 * Starts a ViewPropertyAnimator. From Jelly Bean on it also renders through a hardware layer and
 * runs the end action when the animation ends; on older versions the end action runs at once,
 * before the animation starts.
 */
package de.prinomex.ultimateDayDream.compat;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.ViewPropertyAnimator;

/**
 * Wrapper class to start animations
 */
public abstract class AnimationHelper {

    @SuppressLint("NewApi")
    public static void runAnimation(final ViewPropertyAnimator animation, final Runnable endAction) {
        // withLayer and withEndAction exist only from Jelly Bean on, so older versions cannot
        // attach them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ViewPropertyAnimatorCompat.enableHardwareLayer(animation);
            if (endAction != null) ViewPropertyAnimatorCompat.setEndAction(animation, endAction);
        } else if (endAction != null) endAction.run();
        animation.start();
    }
}
