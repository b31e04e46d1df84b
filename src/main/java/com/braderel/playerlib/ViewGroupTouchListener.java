/*
 * Callback of the touch listening layouts; since it returns void, it observes events but never
 * consumes them.
 */
package com.braderel.playerlib;

import android.view.MotionEvent;

/**
 * Told of every touch event a touch listening layout dispatches, before its children get it.
 */
public interface ViewGroupTouchListener {
    void onTouchEvent(MotionEvent motionEvent);
}
