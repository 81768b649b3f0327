package com.valvodex.generic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.OverScroller;

/**
 * A list row: its first child is the content, its second the menu that a swipe uncovers.
 * The menu is laid out beside the content (on the right for direction 1, on the left for -1) and
 * the row scrolls by the menu's width to show it. SwipeMenuRecyclerView drives the swipe.
 */
public class SwipeMenuLayout extends FrameLayout {
    public static final int DIRECTION_LEFT = 1;
    public static final int DIRECTION_RIGHT = -1;
    private static final int ANIMATION_DURATION = 250;

    private boolean swipeEnable = true;
    private int swipeDirection = DIRECTION_LEFT;
    private boolean open;
    private OverScroller openScroller;
    private OverScroller closeScroller;
    private OverScroller activeScroller;

    public SwipeMenuLayout(Context context) {
        this(context, null);
    }

    public SwipeMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        openScroller = new OverScroller(context);
        closeScroller = new OverScroller(context);
    }

    public void setSwipeEnable(boolean enable) {
        swipeEnable = enable;
    }

    public boolean isSwipeEnable() {
        return swipeEnable;
    }

    public void setSwipeDirection(int direction) {
        swipeDirection = direction;
    }

    public void setOpenInterpolator(Interpolator interpolator) {
        openScroller = new OverScroller(getContext(), interpolator);
    }

    public void setCloseInterpolator(Interpolator interpolator) {
        closeScroller = new OverScroller(getContext(), interpolator);
    }

    /** The state the row is in or moving to: open once released past half the menu. */
    public boolean isOpen() {
        return open;
    }

    /** Whether any of the menu shows. */
    public boolean isScrolled() {
        return getScrollX() != 0;
    }

    public View getContentView() {
        return getChildAt(0);
    }

    public View getMenuView() {
        return getChildAt(1);
    }

    private int getOpenScrollX() {
        View menu = getMenuView();
        return menu == null ? 0 : swipeDirection * menu.getWidth();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        getContentView().layout(0, 0, width, height);
        View menu = getMenuView();
        if (menu != null) {
            int menuWidth = menu.getMeasuredWidth();
            int menuLeft = swipeDirection == DIRECTION_LEFT ? width : -menuWidth;
            menu.layout(menuLeft, 0, menuLeft + menuWidth, height);
        }
        if (open) scrollTo(getOpenScrollX(), 0);
    }

    /** Moves the row by a finger's dx, keeping it between closed and fully open. */
    void swipeBy(int dx) {
        int openX = getOpenScrollX();
        int x = getScrollX() - dx;
        x = openX > 0 ? Math.max(0, Math.min(openX, x)) : Math.min(0, Math.max(openX, x));
        stopAnimation();
        scrollTo(x, 0);
    }

    /** Settles a released row: open when more than half of the menu shows. */
    void settle() {
        if (Math.abs(getScrollX()) * 2 > Math.abs(getOpenScrollX())) smoothOpenMenu();
        else smoothCloseMenu();
    }

    public void smoothOpenMenu() {
        open = true;
        animateTo(openScroller, getOpenScrollX());
    }

    public void smoothCloseMenu() {
        open = false;
        animateTo(closeScroller, 0);
    }

    public void closeMenu() {
        open = false;
        stopAnimation();
        scrollTo(0, 0);
    }

    private void animateTo(OverScroller scroller, int x) {
        stopAnimation();
        activeScroller = scroller;
        scroller.startScroll(getScrollX(), 0, x - getScrollX(), 0, ANIMATION_DURATION);
        postOnAnimation(animationStep);
    }

    private void stopAnimation() {
        if (activeScroller != null) activeScroller.abortAnimation();
        activeScroller = null;
        removeCallbacks(animationStep);
    }

    /** One frame of the open or close animation. */
    private final Runnable animationStep = new Runnable() {
        @Override
        public void run() {
            if (activeScroller != null && activeScroller.computeScrollOffset()) {
                scrollTo(activeScroller.getCurrX(), 0);
                postOnAnimation(this);
            }
        }
    };

    /** A row leaving the list (recycled for another volume) comes back closed. */
    @Override
    protected void onDetachedFromWindow() {
        closeMenu();
        super.onDetachedFromWindow();
    }
}
