package com.valvodex.generic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

/**
 * A list row: its first child is the content, its second the menu that a swipe uncovers.
 */
public class SwipeMenuLayout extends FrameLayout {
    public SwipeMenuLayout(Context context) {
        super(context);
    }

    public SwipeMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeEnable(boolean enable) {
    }

    public void setSwipeDirection(int direction) {
    }

    public void setOpenInterpolator(Interpolator interpolator) {
    }

    public void setCloseInterpolator(Interpolator interpolator) {
    }

    public boolean isOpen() {
        return false;
    }

    public boolean isScrolled() {
        return false;
    }

    public View getContentView() {
        return getChildAt(0);
    }
}
