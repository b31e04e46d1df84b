/*
 * Turns horizontal drags on the video into relative seeks, and upward vertical flings into a
 * swipe-up callback, using a GestureDetector fed by onTouchEvent. The first scroll event of a
 * gesture pauses playback and saves the position and previous speed. Later scroll events of the
 * same gesture seek by millisecond offsets. The up or cancel event restores the saved speed, so
 * the handler needs the whole touch stream.
 */
package com.braderel.coreplayer;

import android.content.Context;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class PlayerTouchHandler implements GestureDetector.OnGestureListener
{
    /**
     * Lets the owner react to the pause and resume around a drag and to a swipe up; each call is
     * skipped when the listener is null.
     */
    public interface ScrollListener
    {
        void onScrollStarted();
        void onScrollStopped();
        void onSwipeUp(int rendering_id);
    }

    int mRenderingType = 1;
    private int mRenderingId;
    private long mDownEventTime = 0;
    private boolean mIsScrolling = false;
    private int mNonScrollSpeed = 0;
    /**
     * Milliseconds of seek per pixel of horizontal drag.
     */
    private int mSeekFactor = 5;
    /**
     * Minimum vertical travel in pixels, and with velocity_threshold minimum vertical speed in
     * pixels per second, for a fling to count as a swipe up.
     */
    private int threshold = 100;
    private int velocity_threshold = 100;


    private long mStartScrollPosition = 0;

    GestureDetector gestureDetector;
    Player mPlayer;
    ScrollListener mScrollListener;

    public PlayerTouchHandler(Context context, Player player, ScrollListener scrollListener, int rendering_id)
    {
        // Binding the detector's handler to the main looper makes its timing messages run on the
        // UI thread, whatever thread builds this object.
        Handler mainThreadHandler = new Handler(context.getMainLooper());
        gestureDetector = new GestureDetector(context, this, mainThreadHandler);
        mPlayer = player;
        mRenderingId = rendering_id;
        mScrollListener = scrollListener;
    }

    public void setSeekFactor(int seekFactor)
    {
        mSeekFactor = seekFactor;
    }

    public void setRenderingType( int i_rendering_type )
    {
        mRenderingType = i_rendering_type ;
    }

    public boolean isScrolling() {
        return mIsScrolling;
    }

    public boolean onTouchEvent(MotionEvent ev)
    {
        // GestureDetector has no end-of-scroll callback, so the finger lift (or a cancel, when a
        // parent takes the touch stream) is caught here to restore speed before the detector sees
        // the event.
        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL)
        {
            if (mIsScrolling)
                stopScrolling();
        }

        return gestureDetector.onTouchEvent(ev);
    }

    public long getStartScrollPosition()
    {
        return mStartScrollPosition;
    }

    private void startScrolling()
    {
        // The guard keeps repeated calls within one gesture from overwriting the saved speed with
        // the 0 set below.
        if (mIsScrolling == false)
        {
            mIsScrolling = true;
            mStartScrollPosition = mPlayer.getCurrentPosition();
            mNonScrollSpeed = mPlayer.getSpeed();
            // Only the main rendering is paused here, while stopScrolling restores the speed on
            // any rendering type.
            mPlayer.setSpeedTargets(0, Player.RENDERING_TYPE_MAIN);

            if (mScrollListener != null)
                mScrollListener.onScrollStarted();
        }
    }

    private void stopScrolling()
    {
        if (mIsScrolling == true)
        {
            mIsScrolling = false;
            mPlayer.setSpeedTargets(mNonScrollSpeed, Player.RENDERING_TYPE_ANY);

            if (mScrollListener != null)
                mScrollListener.onScrollStopped();
        }
    }

    @Override
    public boolean onDown(MotionEvent ev)
    {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent ev)
    {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent ev)
    {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent ev1, MotionEvent ev2, float distanceX, float distanceY)
    {
        if (ev1 == null)
            return false ;

        // A drag while zoomed is not treated as seeking; returning false leaves the gesture
        // unconsumed.
        if(mPlayer.getZoom(mRenderingId) != 1f)
            return false;

            // A new down time marks a new gesture: its first scroll event only pauses playback and
            // records the start position, without seeking.
            if (ev1.getDownTime() != mDownEventTime)
        {
            mDownEventTime = ev1.getDownTime();

            startScrolling();
            return true;
        }

        long seekDeltaMs = 0;
        if (ev1.getPointerCount() > 1 || ev2.getPointerCount() > 1)
            return false;

        // With a seek factor of 5, distanceX 3.7 truncates to 3 px and gives +15 ms; distanceX
        // -3.7 gives -15 ms. The sign follows distanceX, which is the previous position minus the
        // current one.
        int scrollDeltaSignedPx = (int) -distanceX;
        int scrollDeltaAbsPx = StrictMath.abs(scrollDeltaSignedPx);
        seekDeltaMs = distanceX < 0 ? scrollDeltaAbsPx * -1 : scrollDeltaAbsPx;
        seekDeltaMs *= mSeekFactor;
        // A result of exactly -1 is only reachable with a seek factor of 1 or -1.
        if (seekDeltaMs == -1)
            seekDeltaMs = -2;
        mPlayer.seek(seekDeltaMs, true, false, Player.SeekMode.Offset_ms);
        return true;
    }

    @Override
    public void onLongPress(MotionEvent ev)
    {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        if (e1 == null)
            return false ;

        float diffX = e2.getX() - e1.getX();
        float diffY = e2.getY() - e1.getY();

        // Example: diffX 30, diffY -250 and velocityY -900 count as a swipe up; a downward swipe
        // passes this test but triggers nothing.
        if (Math.abs(diffX) < Math.abs(diffY) && Math.abs(diffY) > threshold &&
                Math.abs(velocityY) > velocity_threshold)
        {

            if (diffY < 0 && mScrollListener != null)
                mScrollListener.onSwipeUp(mRenderingId);

        }
        // Any fling with a start event is consumed, swipe up or not.
        return true;
    }
}
