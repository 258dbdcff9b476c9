/*
 * Lets other code switch page swiping on and off: while the flag set by setSwipeable is false,
 * touch and key events are refused before ViewPager sees them, so neither dragging nor arrow keys
 * change the page.
 */
package de.prinomex.ultimateDayDream.config;

import android.support.v4.view.ViewPager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class SwipeableViewPager extends ViewPager {

    private boolean swipeEnabled = true;

    public SwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The && short-circuits, so ViewPager's handler is not called at all while swiping is off.
        return this.swipeEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return this.swipeEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean executeKeyEvent(KeyEvent event) {
        return this.swipeEnabled && super.executeKeyEvent(event);
    }

    public void setSwipeable(boolean swipeable) {
        this.swipeEnabled = swipeable;
    }
}
