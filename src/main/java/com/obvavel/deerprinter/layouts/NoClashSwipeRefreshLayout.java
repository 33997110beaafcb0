/*
 * Extends SwipeRefreshLayout so that a mostly horizontal drag stays with the child views instead
 * of starting a pull to refresh. Each gesture's start point is saved on DOWN. Once a move passes
 * the touch slop sideways and is wider than it is tall, a flag makes every later move return false
 * without asking the base class, until the next DOWN, UP or CANCEL.
 */
package com.obvavel.deerprinter.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class NoClashSwipeRefreshLayout extends SwipeRefreshLayout {
    private final int mTouchSlop;

    private float startX, startY;
    private boolean mIsVpDragger;
    public NoClashSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startY = event.getY();//get touch event initial offsets
                startX = event.getX();
                mIsVpDragger = false;//reset tag at the start of events chain
                break;
            case MotionEvent.ACTION_MOVE:
                if (mIsVpDragger) {
                    return false;//if viewpager already swiped don't intercept event
                }
                final float y = event.getY();
                final float x = event.getX();
                final float xDiff = Math.abs(x - startX);
                final float yDiff = Math.abs(y - startY);

                // With a slop of 16, moving 20 right and 5 down gives an xDiff of 20, which is
                // over both 16 and 5, so the child keeps the gesture; moving 5 right and 30 down
                // falls through to super.
                if (xDiff > mTouchSlop && xDiff > yDiff) {
                    mIsVpDragger = true;//rise tag that say to our system that viewpager swiped now
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsVpDragger = false;
                break;
        }
        return super.onInterceptTouchEvent(event);
    }
}
