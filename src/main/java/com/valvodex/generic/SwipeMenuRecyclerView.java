/*
 * Intercepts touches to decide whether a gesture on a row is a horizontal swipe. Once it is, the
 * list owns the rest of the gesture, passing each move to the row's swipeBy and calling settle on
 * release. The down point, last x, touched row, its adapter position and the swiping flag are set
 * on ACTION_DOWN and read by later events. Other gestures go to RecyclerView's own handling. The
 * interpolators are only stored and returned here.
 */
package com.valvodex.generic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Interpolator;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A list whose rows (SwipeMenuLayout) swipe open to show their menu. A horizontal drag on a row
 * that allows swiping moves it; on release it opens or closes. Touching another row closes the
 * open one. The listener hears when a row's swipe starts and ends, with its adapter position.
 */
public class SwipeMenuRecyclerView extends RecyclerView {
    /**
     * Both calls carry the adapter position taken when the row was touched down.
     */
    public interface OnSwipeListener {
        void onSwipeStart(int position);

        void onSwipeEnd(int position);
    }

    private Interpolator openInterpolator;
    private Interpolator closeInterpolator;
    private OnSwipeListener onSwipeListener;

    /**
     * Minimum horizontal travel before a drag can become a swipe.
     */
    private final int touchSlop;
    /**
     * The down point decides direction; lastX is the previous handled x, so each move passes only
     * its own step.
     */
    private float downX;
    private float downY;
    private float lastX;
    private SwipeMenuLayout touchView;
    private int touchPosition = NO_POSITION;
    private boolean swiping;

    public SwipeMenuRecyclerView(Context context) {
        this(context, null);
    }

    public SwipeMenuRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public Interpolator getOpenInterpolator() {
        return openInterpolator;
    }

    public void setOpenInterpolator(Interpolator interpolator) {
        openInterpolator = interpolator;
    }

    public Interpolator getCloseInterpolator() {
        return closeInterpolator;
    }

    public void setCloseInterpolator(Interpolator interpolator) {
        closeInterpolator = interpolator;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        onSwipeListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                swiping = false;
                View child = findChildViewUnder(ev.getX(), ev.getY());
                // A touch on anything other than a SwipeMenuLayout leaves touchView null, so no
                // swipe can start.
                SwipeMenuLayout row = child instanceof SwipeMenuLayout ? (SwipeMenuLayout) child : null;
                // Only one row is open at a time.
                for (int i = 0; i < getChildCount(); i++) {
                    View other = getChildAt(i);
                    if (other != row && other instanceof SwipeMenuLayout && ((SwipeMenuLayout) other).isScrolled())
                        ((SwipeMenuLayout) other).smoothCloseMenu();
                }
                touchView = row;
                touchPosition = row == null ? NO_POSITION : getChildAdapterPosition(row);
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                // A swipe is claimed only past the slop and when more horizontal than vertical;
                // with a slop of 8, dx 12 and dy 5 claims, while dx 12 and dy 15 leaves the
                // gesture to scrolling.
                if (!swiping && touchView != null && touchView.isSwipeEnable()
                        && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    swiping = true;
                    // Reset to the claim point, so the slop travel is not applied to the row.
                    lastX = ev.getX();
                    getParent().requestDisallowInterceptTouchEvent(true);
                    if (onSwipeListener != null) onSwipeListener.onSwipeStart(touchPosition);
                    return true;
                }
                break;
        }
        // While swiping, every later event is intercepted and reaches onTouchEvent.
        return swiping || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!swiping) return super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // The step is truncated to whole pixels, and swipeBy keeps the row between closed
                // and fully open.
                touchView.swipeBy((int) (ev.getX() - lastX));
                lastX = ev.getX();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Cleared before settling so the next gesture starts unclaimed.
                swiping = false;
                touchView.settle();
                if (onSwipeListener != null) onSwipeListener.onSwipeEnd(touchPosition);
                break;
        }
        return true;
    }
}
