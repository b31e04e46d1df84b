/*
 * Lets one listener watch every touch over this layout: dispatchTouchEvent reports each event
 * first and then dispatches it as usual, so the listener also sees events that children consume.
 */
package com.braderel.playerlib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * A ConstraintLayout that tells its listener of every touch event it dispatches,
 * whether or not a child handles it.
 */
public class TouchListeningConstraintLayout extends ConstraintLayout {
    /**
     * Null until setTouchListener is called; while null, nothing is reported.
     */
    private ViewGroupTouchListener mTouchListener;

    public TouchListeningConstraintLayout(Context context) {
        super(context);
    }

    public TouchListeningConstraintLayout(Context context, AttributeSet attrs) {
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
        // The listener cannot consume an event; the result comes from normal dispatch only.
        return super.dispatchTouchEvent(motionEvent);
    }
}
