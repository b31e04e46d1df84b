/*
 * Lets one listener watch every touch over this scroll view: each event is reported before
 * super.dispatchTouchEvent runs, so the listener also sees the drags the view intercepts to
 * scroll.
 */
package com.braderel.playerlib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView that tells its listener of every touch event it dispatches,
 * whether or not a child handles it.
 */
public class TouchListeningHorizontalScrollView extends HorizontalScrollView {
    /**
     * Null until setTouchListener is called; while null, nothing is reported.
     */
    private ViewGroupTouchListener mTouchListener;

    public TouchListeningHorizontalScrollView(Context context) {
        super(context);
    }

    public TouchListeningHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTouchListener(ViewGroupTouchListener touchListener) {
        mTouchListener = touchListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        if (mTouchListener != null) {
            mTouchListener.onTouchEvent(motionEvent);
        }
        // The listener has no effect on dispatch; the result is the scroll view's own.
        return super.dispatchTouchEvent(motionEvent);
    }
}
