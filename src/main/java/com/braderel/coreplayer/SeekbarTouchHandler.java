/*
 * Keeps a SeekBar in step with the player position and turns user drags on it into absolute epoch
 * seeks. While the player is Rendering, a main-looper runnable refreshes the bar every 300 ms, and
 * position events refresh it too; the Stopped state cancels the polling. Touching the bar saves
 * the speed and pauses playback, and releasing it restores that speed. unbind stops polling and
 * detaches both listeners.
 */
package com.braderel.coreplayer;

import android.content.Context;
import android.os.Handler;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

import org.json.JSONObject;

public class SeekbarTouchHandler implements SeekBar.OnSeekBarChangeListener, Player.EventListener {

    Player mPlayer;
    AppCompatSeekBar mSeekbar;
    boolean mHandleSeekbarListener;
    Handler mHandler;

    public SeekbarTouchHandler(Context context, Player player, AppCompatSeekBar seekBar, boolean handleSeekbarListener) {
        mHandleSeekbarListener = handleSeekbarListener;

        mPlayer = player;
        mPlayer.addEventListener(this);
        mSeekbar = seekBar;

        // When false, this object is not registered on the SeekBar, so its seek-bar callbacks run
        // only if the owner forwards them.
        if (mHandleSeekbarListener)
            mSeekbar.setOnSeekBarChangeListener(this);

        mHandler = new Handler(context.getMainLooper());
    }

    public void unbind() {
        mHandler.removeCallbacks(mUiUpdateRunnable);

        if (mHandleSeekbarListener)
            mSeekbar.setOnSeekBarChangeListener(null);
        mPlayer.removeEventListener(this);
    }

    private Runnable mUiUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            if (mPlayer != null)
                updateSeekbar();
            // Reschedules itself, so the refresh continues until removeCallbacks runs in unbind or
            // on the Stopped state.
            mHandler.postDelayed(this, 300);
        }
    };

    private boolean mIsScrolling = false;

    private void updateSeekbar() {
        // Skipped during a user drag so polling does not move the thumb under the finger.
        if (mIsScrolling)
            return;

        long totalDuration_ms = mPlayer.getTotalDuration();
        // Live streams and a zero duration pin the thumb at the end, which also avoids dividing by
        // zero below.
        if (mPlayer.isLive() || totalDuration_ms == 0) {
            mSeekbar.setProgress(mSeekbar.getMax());
            return;
        }

        // Example: buffer start 10000, position 40000, total 60000 and max 1000 give offset 30000,
        // ratio 0.5 and progress 500.
        long currentOffset_ms = mPlayer.getCurrentPosition() - mPlayer.getBufferMinAbsoluteTimestamp();

        double ratio = (double) currentOffset_ms / totalDuration_ms;
        long progress = (long) (mSeekbar.getMax() * ratio);
        mSeekbar.setProgress((int) progress);
    }

    void onPositionChanged() {
        updateSeekbar();
    }

    void onStateChanged() {
        // Each call in the Rendering state posts the runnable once more.
        if (mPlayer.getState() == Player.State.Rendering)
            mHandler.post(mUiUpdateRunnable);
        else if (mPlayer.getState() == Player.State.Stopped)
            mHandler.removeCallbacks(mUiUpdateRunnable);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            long totalDuration_ms = mPlayer.getTotalDuration();
            long minEpoch_ms = mPlayer.getBufferMinAbsoluteTimestamp();

            // Inverse of updateSeekbar: progress 250 of 1000, with total 60000 and buffer start
            // 10000, gives 10000 + 15000 = 25000 ms epoch. Multiplying before dividing keeps
            // precision in integer math.
            long value = minEpoch_ms + (totalDuration_ms * progress) / seekBar.getMax();

            mPlayer.seek(value, true, false, Player.SeekMode.Epoch_ms);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        startScrolling();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        stopScrolling();
    }

    private long mStartScrollPosition = 0;

    public long getStartScrollPosition() {
        return mStartScrollPosition;
    }

    public boolean isScrolling() {
        return mIsScrolling;
    }

    private void startScrolling() {
        if (mIsScrolling == false) {
            mIsScrolling = true;
            mStartScrollPosition = mPlayer.getCurrentPosition();
            mNonScrollSpeed = mPlayer.getSpeed();
            mPlayer.setSpeed(0);
        }
    }

    private int mNonScrollSpeed = 0;

    private void stopScrolling() {
        if (mIsScrolling == true) {
            mIsScrolling = false;
            mPlayer.setSpeed(mNonScrollSpeed);
        }
    }


    @Override
    public void onEvent(Player player, Player.EventType eventType, JSONObject value) {
        switch (eventType) {
            case StateChanged:
                onStateChanged();
                break;
            case PositionChanged:
                onPositionChanged();
                // Position events also rerun the state check, which reposts the polling runnable
                // while rendering.
                onStateChanged();
                break;
        }
    }
}
