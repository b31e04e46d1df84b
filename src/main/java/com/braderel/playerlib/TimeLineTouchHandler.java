/*
 * Links a TimeLineView and a Player in both directions. PositionChanged events from the player
 * move the timeline's position unless the user is dragging. A drag start saves the playback speed
 * and sets it to 0, each progress change seeks, and the drag end restores the saved speed. The
 * constructor registers with the player, and optionally with the view, and unbind undoes both.
 */
package com.braderel.playerlib;

import android.content.Context;

import com.braderel.coreplayer.Player;

import org.json.JSONObject;

public class TimeLineTouchHandler implements TimeLineView.OnTimeLineViewChangeListener, Player.EventListener {

    private static final long DELAY = 300;
    private boolean mIsScrolling = false;
    private int mNonScrollSpeed = 0;
    private long mStartScrollPosition = 0;

    Player mPlayer;
    TimeLineView timeLineView;
    /**
     * True when this handler installed itself as the view's listener, so unbind clears only what
     * it set.
     */
    boolean mHandleTimeLineListener;

    public TimeLineTouchHandler(final Context context, Player player, TimeLineView tlView, boolean handleTimeLineListener) {
        mHandleTimeLineListener = handleTimeLineListener;
        mPlayer = player;
        mPlayer.addEventListener(this);

        timeLineView = tlView;
        if (handleTimeLineListener) {
            timeLineView.setOnTimeLineViewChangeListener(this);
        }
    }

    public void unbind() {
        if (mHandleTimeLineListener) {
            timeLineView.setOnTimeLineViewChangeListener(null);
        }
        mPlayer.removeEventListener(this);
    }

    public void updateTimelineSlider() {
        // Skipped while dragging so player updates don't pull the slider away from the position
        // the user is dragging to.
        if (!mIsScrolling) {
            timeLineView.setCurrentPosition(mPlayer.getCurrentPosition());
        }
    }

    void onPositionChanged() {
        updateTimelineSlider();
    }

    public boolean isScrolling() {
        return mIsScrolling;
    }

    public long getStartScrollPosition() {
        return mStartScrollPosition;
    }

    private void startScrolling() {

        // The guard stops a repeated start from overwriting the saved speed with the 0 set here,
        // and keeps the start position from the first touch.
        if (!mIsScrolling) {
            mIsScrolling = true;
            mStartScrollPosition = mPlayer.getCurrentPosition();

            // Save speed
            mNonScrollSpeed = mPlayer.getSpeed();

            // Set playback to 0.
            mPlayer.setSpeedTargets(0, Player.RENDERING_TYPE_MAIN);
        }
    }

    private void stopScrolling() {
        // Only a drag that has started restores the speed, so a stop without a start leaves
        // playback as it is.
        if (mIsScrolling) {
            mIsScrolling = false;
            // Restore saved speed.
            mPlayer.setSpeedTargets(mNonScrollSpeed, Player.RENDERING_TYPE_ANY);
        }
    }

    @Override
    public void onEvent(Player sender, Player.EventType eventType, JSONObject eventData) {
        // Other event types are ignored.
        switch (eventType)
        {
            case PositionChanged:
                onPositionChanged();
                break;
        }
    }

    @Override
    public void onProgressChanged(TimeLineView timeLineView, long newPosition) {
        // Positions from the view are passed on as epoch milliseconds.
        mPlayer.seek(newPosition, true, false, Player.SeekMode.Epoch_ms);
    }

    @Override
    public void onStartTrackingTouch(TimeLineView timeLineView) {
        startScrolling();
    }

    @Override
    public void onStopTrackingTouch(TimeLineView timeLineView) {
        stopScrolling();
    }

    @Override
    public void onMoveLoopLimits(long halfLoopDuration_ms, boolean isStart, long newStartLoopTimestamps_ms, long newEndLoopTimestamps_ms) {

    }
}
