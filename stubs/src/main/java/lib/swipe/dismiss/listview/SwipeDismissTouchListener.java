/*
 * Stand-in for the outside swipe-to-dismiss library (lib.swipe.dismiss.listview), which no package
 * registry serves. Set on a ListView as its touch listener: a row swiped sideways (further than
 * half the list's width, or flung) slides out and is reported to DismissCallbacks.onDismiss; a
 * shorter move snaps the row back. makeScrollListener() stops swipes while the list scrolls.
 */
package lib.swipe.dismiss.listview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Touch listener that lets the user dismiss the rows of a ListView with a horizontal swipe.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {

    /**
     * Asked whether a row may go, and told when rows went.
     */
    public interface DismissCallbacks {
        /**
         * @return whether the row at this adapter position may be swiped away
         */
        boolean canDismiss(int position);

        /**
         * @param listView               the list the rows belong to
         * @param reverseSortedPositions the adapter positions of the dismissed rows, highest first
         */
        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private final ListView listView;
    private final DismissCallbacks callbacks;
    private final int slop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private final long animationTime;

    /** Width of the list when the touch started; rows are as wide as the list. */
    private int viewWidth = 1;
    private float downX;
    private float downY;
    private boolean swiping;
    private int swipingSlop;
    private VelocityTracker velocityTracker;
    private int downPosition;
    private View downView;
    /** True while the list scrolls: no swipe starts then. */
    private boolean paused;

    /**
     * @param listView  the list whose rows can be dismissed
     * @param callbacks asked and told about dismissals
     */
    public SwipeDismissTouchListener(final ListView listView, final DismissCallbacks callbacks) {
        final ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        this.slop = vc.getScaledTouchSlop();
        this.minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        this.maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        this.animationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        this.listView = listView;
        this.callbacks = callbacks;
    }

    /**
     * @return a scroll listener to set on the same list, so that scrolling does not start a swipe
     */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final AbsListView view, final int scrollState) {
                paused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem,
                                 final int visibleItemCount, final int totalItemCount) {
                // nothing to do here
            }
        };
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (paused) {
                    return false;
                }
                viewWidth = Math.max(1, listView.getWidth());
                downView = findRow((int) event.getX(), (int) event.getY());
                if (downView != null) {
                    downPosition = listView.getPositionForView(downView);
                    if (downPosition != AbsListView.INVALID_POSITION && callbacks.canDismiss(downPosition)) {
                        downX = event.getX();
                        downY = event.getY();
                        velocityTracker = VelocityTracker.obtain();
                        velocityTracker.addMovement(event);
                    } else {
                        downView = null;
                    }
                }
                // the list still gets the touch for clicks and scrolling
                return false;
            }

            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker == null || paused) {
                    break;
                }
                velocityTracker.addMovement(event);
                final float dx = event.getX() - downX;
                final float dy = event.getY() - downY;
                if (!swiping && Math.abs(dx) > slop && Math.abs(dy) < Math.abs(dx) / 2) {
                    swiping = true;
                    swipingSlop = dx > 0 ? slop : -slop;
                    listView.requestDisallowInterceptTouchEvent(true);
                    // the list stops its own handling (pressed state, scrolling) of this touch
                    final MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    listView.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (swiping) {
                    downView.setTranslationX(dx - swipingSlop);
                    downView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(dx) / viewWidth)));
                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (velocityTracker == null) {
                    break;
                }
                velocityTracker.addMovement(event);
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                final float dx = event.getX() - downX;
                final float vx = velocityTracker.getXVelocity();
                final float vy = velocityTracker.getYVelocity();
                boolean dismiss = false;
                if (swiping && Math.abs(dx) > viewWidth / 2f) {
                    dismiss = true;
                } else if (swiping && Math.abs(vx) >= minFlingVelocity && Math.abs(vy) < Math.abs(vx)) {
                    // a fling counts only in the direction the row was dragged
                    dismiss = (vx < 0) == (dx < 0);
                }
                final boolean wasSwiping = swiping;
                if (dismiss) {
                    slideOut(downView, downPosition, dx > 0);
                } else if (swiping) {
                    snapBack(downView);
                }
                reset();
                return wasSwiping;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (velocityTracker == null) {
                    break;
                }
                if (swiping) {
                    snapBack(downView);
                }
                reset();
                break;
            }
        }
        return false;
    }

    /**
     * @return the visible row under the point (list coordinates), or null
     */
    private View findRow(final int x, final int y) {
        final Rect rect = new Rect();
        for (int i = 0; i < listView.getChildCount(); i++) {
            final View child = listView.getChildAt(i);
            child.getHitRect(rect);
            if (rect.contains(x, y)) {
                return child;
            }
        }
        return null;
    }

    private void reset() {
        velocityTracker.recycle();
        velocityTracker = null;
        downView = null;
        downPosition = AbsListView.INVALID_POSITION;
        swiping = false;
    }

    private void snapBack(final View row) {
        row.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
    }

    /**
     * Moves the row out of the list to one side, then reports it and restores the row view,
     * which the list reuses for other items.
     */
    private void slideOut(final View row, final int position, final boolean toRight) {
        row.animate().translationX(toRight ? viewWidth : -viewWidth).alpha(0).setDuration(animationTime)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        row.animate().setListener(null);
                        callbacks.onDismiss(listView, new int[]{position});
                        row.setTranslationX(0);
                        row.setAlpha(1);
                    }
                });
    }
}
