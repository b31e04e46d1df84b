/*
 * A scrolling panel of four controls (record, marker, drawing, loop) is inflated from one layout,
 * colored, shown or hidden by what the player core allows, and its clicks are forwarded to a
 * listener or to the core. Loop state lives in fields: a window in milliseconds around the
 * playback position, which is converted to nanoseconds for the preview calls, and the listener is
 * told each new window. The player and the listener are used without null checks in bindUI,
 * updateConfiguration and several click paths, so setPlayer and setOnMoreButtonsLayoutListener
 * must be called first. bindUI ends by calling setupUI, which attaches the click handlers.
 */
package com.braderel.playerlib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.braderel.coreplayer.Player;

public class MoreButtonsLayout extends ScrollView {
    private ImageView mRecordImageView;
    private ImageView mMarkerImageView;
    private ImageView mDrawingImageView;
    private ImageView mLoopImageView;
    private LinearLayoutCompat mRecordLinearLayout;
    private LinearLayoutCompat mMarkerLinearLayout;
    private LinearLayoutCompat mDrawingLinearLayout;
    private LinearLayoutCompat mLoopLinearLayout;
    private TextView mRecordTextView;
    private TextView mMarkerTextView;
    private TextView mDrawingTextView;
    private TextView mLoopTextView;
    private OnMoreButtonsLayoutListener mOnMoreButtonsLayoutListener;
    private RichPlayer mPlayer;
    private int mPrimaryColor = ConfigAppUi.VOGO_BLUE;
    private int mSecondaryColor = Color.WHITE;
    private boolean drawingBtnIsSelected = false;
    /**
     * True while a loop preview runs. It decides whether a loop click cancels or starts a loop,
     * and how the loop button is colored.
     */
    private boolean isPlayingHightLight = false;
    /**
     * Half-widths of the loop window on each side of the position. loopArround averages them, and
     * dragging an edge sets both to the drag distance.
     */
    private long loopBefore_ms = 2000;
    private long loopAfter_ms = 2000;
    /**
     * A value of 0 in both edges means no loop. bindUI and checkSeekOutOfLoop test both for
     * nonzero.
     */
    private long startLoopTimestamp_ms = 0;
    private long endLoopTimestamp_ms = 0;
    /**
     * Multiplier from milliseconds to the nanoseconds that the preview calls take: 1 ms is
     * 1,000,000 ns.
     */
    private long msToNanoSeconds = 1000000;

    public MoreButtonsLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void setPlayer(RichPlayer player) {
        this.mPlayer = player;
    }

    public void setOnMoreButtonsLayoutListener(OnMoreButtonsLayoutListener onMoreButtonsLayoutListener) {
        this.mOnMoreButtonsLayoutListener = onMoreButtonsLayoutListener;
    }

    private void init(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.more_button_layout, this, true);
        mRecordImageView = view.findViewById(R.id.recordImageView);
        mMarkerImageView = view.findViewById(R.id.markerImageView);
        mLoopImageView = view.findViewById(R.id.loopImageView);
        mDrawingImageView = view.findViewById(R.id.drawingImageView);
        mRecordLinearLayout = view.findViewById(R.id.recordLinearLayout);
        mMarkerLinearLayout = view.findViewById(R.id.markerLinearLayout);
        mLoopLinearLayout = view.findViewById(R.id.loopLinearLayout);
        mDrawingLinearLayout = view.findViewById(R.id.drawingLinearLayout);
        mRecordTextView = view.findViewById(R.id.recordTextView);
        mMarkerTextView = view.findViewById(R.id.markerTextView);
        mLoopTextView = view.findViewById(R.id.loopTextView);
        mDrawingTextView = view.findViewById(R.id.drawingTextView);
    }

    public boolean isDrawingBtnIsSelected() {
        return drawingBtnIsSelected;
    }

    /**
     * The player's color wins whenever a player is set, so values given to setColors only take
     * effect while mPlayer is null.
     */
    public int getPrimaryColor() {
        if(mPlayer != null){
            return  mPlayer.getPrimaryColor();
        }

        return mPrimaryColor;
    }

    public int getSecondaryColor() {

        if(mPlayer != null){
            return  mPlayer.getSecondaryColor();
        }

        return mSecondaryColor;
    }

    public void setColors(int primaryColor, int secondaryColor) {
        this.mPrimaryColor = primaryColor;
        this.mSecondaryColor = secondaryColor;
    }

    public void updateConfiguration() {
        // mPlayer must be non-null here. When a capability is false, both the icon and its row
        // become GONE, which also removes them from the layout.
        int visibiltyRecord = mPlayer.core().canRecord() ? VISIBLE : GONE;
        int visibilityMarker = mPlayer.core().canAddMarkers() ? VISIBLE : GONE;

        mRecordImageView.setVisibility(visibiltyRecord);
        mMarkerImageView.setVisibility(visibilityMarker);
        mRecordLinearLayout.setVisibility(visibiltyRecord);
        mMarkerLinearLayout.setVisibility(visibilityMarker);
    }

    public void bindUI() {
        // Reports the stored window to the listener, which is (0,0) when no loop exists. Then, if
        // a loop is stored, it restores the active flag and the red loop color before the clicks
        // are wired.
        mOnMoreButtonsLayoutListener.setStartAndEndLoopTimestamps(startLoopTimestamp_ms,endLoopTimestamp_ms);
        if (startLoopTimestamp_ms != 0 && endLoopTimestamp_ms != 0) {
            isPlayingHightLight = true;
             updateLoopButtonColor(false);
        }

        setupUI();
    }

    public void setDrawingBtnIsSelected(boolean drawingBtnIsSelected) {
        this.drawingBtnIsSelected = drawingBtnIsSelected;
    }

    public void onDrawingClicked() {
        // Toggles, tells the listener the new state, then recolors the drawing button to match.
        drawingBtnIsSelected = !drawingBtnIsSelected;
        mOnMoreButtonsLayoutListener.onDrawingActive(drawingBtnIsSelected);
        updateDrawingButtonColor(drawingBtnIsSelected);
    }

    public void setupUIColors(int primaryColor, int secondaryColor) {


        // Each background is a selector built from darker gray and the primary color. The alpha of
        // 200 out of 255 that follows makes those backgrounds slightly see-through.
        mMarkerImageView.setBackground(MainPlayerFragment.makeSelector(  getResources().getColor(R.color.darker_gray), primaryColor));
        mDrawingImageView.setBackground(MainPlayerFragment.makeSelector(  getResources().getColor(R.color.darker_gray), primaryColor));
        mLoopImageView.setBackground(MainPlayerFragment.makeSelector(  getResources().getColor(R.color.darker_gray), primaryColor));
        mRecordImageView.setBackground(MainPlayerFragment.makeSelector(  getResources().getColor(R.color.darker_gray), primaryColor));


        mRecordImageView.getBackground().setAlpha(200);
        mMarkerImageView.getBackground().setAlpha(200);
        mDrawingImageView.getBackground().setAlpha(200);
        mLoopImageView.getBackground().setAlpha(200);

        mMarkerImageView.setImageDrawable(adaptColor(mMarkerImageView.getDrawable(), secondaryColor));
        mMarkerTextView.setTextColor(secondaryColor);

        updateDrawingButtonColor(drawingBtnIsSelected);
        // The parameter is inverted, so passing !isPlayingHightLight gives red while a loop is
        // active.
        updateLoopButtonColor(!isPlayingHightLight);

        mRecordImageView.setColorFilter(new PorterDuffColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN));
        // Without a player core, the record icon keeps the secondary tint set just above.
        if(mPlayer != null && mPlayer.core() != null) {
            updateRecordButtonColor(mPlayer.core().isRecording());
        }

    }
    /**
     * Tints the given drawable in place and returns the same object, so that the result can go
     * straight into setImageDrawable.
     */
    private Drawable adaptColor(Drawable drawable, int newColor){
        DrawableCompat.setTint(drawable, newColor);
        return drawable;
    }

    public void setupUI() {
        mRecordLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnMoreButtonsLayoutListener.onRecordButtonDidClick();
            }
        });

        mMarkerLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a player, a marker click does nothing and the listener is not notified.
                if (mPlayer != null) {
                    mPlayer.core().nativeAddMarkerSimple();
                    mOnMoreButtonsLayoutListener.onMarkerClicked();
                }
            }
        });

        mDrawingLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDrawingClicked();
            }
        });

        mLoopLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A loop click toggles: it cancels an active loop, otherwise it starts one. Both
                // branches act only when the state is Rendering.
                if (isPlayingHightLight) {
                    cancelLoop(currentState());
                } else {
                    loopArround(currentState());
                }
            }
        });
    }

    public int getControlsColor(boolean isSelected) {
        // Red when selected. Otherwise the primary color in landscape outside the vogoscope
        // flavor, and the secondary color in every other case.
        int resultColor = getSecondaryColor();
        if (isSelected) {
            resultColor = getResources().getColor(R.color.red);
        } else {
            if (MainPlayerFragment.isLandscape(getContext()) && !MainPlayerFragment.isVogoscopeFlavor()) {
                resultColor = getPrimaryColor();
            }
        }
        return resultColor;
    }

    public void setupUIVisibility() {
        // Hides record and marker unconditionally. A later updateConfiguration can show them
        // again.
        mMarkerImageView.setVisibility(View.GONE);
        mRecordImageView.setVisibility(View.GONE);
        mRecordLinearLayout.setVisibility(View.GONE);
        mMarkerLinearLayout.setVisibility(View.GONE);
    }

    public void updateDrawingButtonColor(boolean isSelected) {
        int newColor = getControlsColor(isSelected);

        mDrawingImageView.setImageDrawable(adaptColor(mDrawingImageView.getDrawable(), newColor));
        mDrawingImageView.setColorFilter(new PorterDuffColorFilter(newColor, PorterDuff.Mode.SRC_IN));

        mDrawingTextView.setTextColor(newColor);
    }

    public    void updateRecordButtonColor(boolean isRecording) {
        int newColor = getControlsColor(isRecording);

        mRecordTextView.setTextColor(newColor);
        mRecordImageView.setImageDrawable(adaptColor(mRecordImageView.getDrawable(), newColor));
        mRecordImageView.setColorFilter(new PorterDuffColorFilter(newColor, PorterDuff.Mode.SRC_IN));

    }

    /**
     * Pass false while a loop is active and true when none is. False makes getControlsColor use
     * the selected (red) color.
     */
    public void updateLoopButtonColor(boolean noLoop) {
        int newColor = getControlsColor(!noLoop);

        mLoopTextView.setTextColor(newColor);
        mLoopImageView.setImageDrawable(adaptColor(mLoopImageView.getDrawable(), newColor));
        mLoopImageView.setColorFilter(new PorterDuffColorFilter(newColor, PorterDuff.Mode.SRC_IN));
    }

    private void loopArround(Player.State currentState) {
        // Only acts while rendering. Otherwise the click leaves the state unchanged.
        if (currentState == Player.State.Rendering) {
            long currentPosition = mPlayer.core().getCurrentPosition();
            // Equalizes both half-widths to their mean. For example, before 2000 and after 3000
            // both become 2500, which centers a 5000 ms window.
            loopAfter_ms = loopBefore_ms = (loopAfter_ms + loopBefore_ms) / 2;

            // Clamps the window to the buffered range. For example, at position 10,000 with
            // half-width 2000, buffer minimum 9,000 and live 11,500, the window becomes 9,000 to
            // 11,500.
            startLoopTimestamp_ms = Math.max(currentPosition - loopBefore_ms, mPlayer.core().getBufferMinAbsoluteTimestamp());
            endLoopTimestamp_ms = Math.min(currentPosition + loopAfter_ms, mPlayer.core().getLivePosition());

            mOnMoreButtonsLayoutListener.setStartAndEndLoopTimestamps(startLoopTimestamp_ms, endLoopTimestamp_ms);

            mPlayer.core().playPreview(startLoopTimestamp_ms * msToNanoSeconds, endLoopTimestamp_ms * msToNanoSeconds, true);
            // A speed of 0 is replaced by 100 before seeking.
            if(mPlayer.core().getSpeed() == 0){
                mPlayer.core().setSpeed(100);
            }
            // Jumps to the loop start, given as an epoch millisecond.
            mPlayer.core().seek(startLoopTimestamp_ms, true, true, Player.SeekMode.Epoch_ms
            );
            isPlayingHightLight = true;
            updateLoopButtonColor(false);
        }
    }

    /**
     * Reads the state from PlayerService's player, not from mPlayer. With no player there, it
     * returns Stopped, so loop clicks and cancels do nothing.
     */
    private Player.State currentState() {
        if (PlayerService.getPlayer() != null && PlayerService.getPlayer().core() != null) {
            return PlayerService.getPlayer().core().getState();
        } else {
            return Player.State.Stopped;

        }
    }

    public void cancelLoop(Player.State currentState) {
        // Only acts while rendering. It clears the edges back to the 0 sentinel, tells the
        // listener (0,0), stops the preview and restores the normal color.
        if (currentState == Player.State.Rendering) {
            isPlayingHightLight = false;
            startLoopTimestamp_ms = 0;
            endLoopTimestamp_ms = 0;
            mOnMoreButtonsLayoutListener.setStartAndEndLoopTimestamps(0, 0);
            mPlayer.core().cancelPreview();
            updateLoopButtonColor(true);
        }

    }

    public  void onMoveLoopLimits(long diff_ms, boolean isStart, long leftPos, long rightPos) {

        // The moved edge must stay on its side of the fixed one. When isStart is true,
        // the new leftPos is compared against the current end. Otherwise the current start is
        // compared against the new rightPos.
        if ((isStart ? leftPos : startLoopTimestamp_ms) < (isStart ? endLoopTimestamp_ms : rightPos)) {
            // A missing player or core skips all changes, including the listener update.
            if (mPlayer != null && mPlayer.core() != null) {

            Player player = mPlayer.core();
            if (isStart) {
                    // A start edge is rejected if it falls before the earliest buffered time or if
                    // it leaves a window of zero width.
                    if (leftPos < player.getBufferMinAbsoluteTimestamp() || rightPos - leftPos == 0) {
                    return;
                }

                    startLoopTimestamp_ms = leftPos;
                    loopBefore_ms = loopAfter_ms = diff_ms;
                } else {
                    // An end edge is rejected if either position passes the live position.
                    if (leftPos > player.getLivePosition() || rightPos > player.getLivePosition()) {
                    return;
                }

                endLoopTimestamp_ms = rightPos;
                loopAfter_ms = loopBefore_ms = diff_ms;
            }

            long playerPosition = player.getCurrentPosition();
                // If the start moved past the current position, seek is given the gap between the
                // two. The position read back is then sent to the listener.
                if (startLoopTimestamp_ms > playerPosition) {
                    long diff = (startLoopTimestamp_ms - playerPosition);
                    player.seek(diff);
                long newPosition = player.getCurrentPosition();

                mOnMoreButtonsLayoutListener.setCurrentPosition(newPosition);

            }
            // Both half-widths were just set to diff_ms, so halving their sum at the end leaves
            // each at diff_ms. For example, a diff of 1500 gives a sum of 3000, and each becomes
            // 1500 again.
            long diffSum = loopAfter_ms + loopBefore_ms;

            mOnMoreButtonsLayoutListener.setStartAndEndLoopTimestamps(startLoopTimestamp_ms, endLoopTimestamp_ms);
            // Sends the edited window to the running preview in nanoseconds. No new preview is
            // started and no seek to the start is made.
            player.changePreviewTimestamps(startLoopTimestamp_ms * msToNanoSeconds, (endLoopTimestamp_ms) * msToNanoSeconds);

            loopAfter_ms = loopBefore_ms = diffSum / 2;
            }

        }
    }

    public  void  checkSeekOutOfLoop(Player.State currentState) {
        // Runs only while a loop is active with both edges set.
        if(mPlayer != null && isPlayingHightLight && startLoopTimestamp_ms != 0 && endLoopTimestamp_ms != 0) {
            long currentPosition = mPlayer.core().getCurrentPosition();
            // The edges count as outside: a position exactly equal to the start or the end also
            // cancels. The cancel still requires currentState to be Rendering.
            if (currentPosition <= startLoopTimestamp_ms || currentPosition >= endLoopTimestamp_ms) {
                cancelLoop(currentState);
            }
        }
    }

    /**
     * Callbacks to the host: record and marker clicks, drawing on or off, the loop window in
     * milliseconds with (0,0) once cleared, and the position read back after a start-edge seek.
     */
    public interface OnMoreButtonsLayoutListener {
        void onRecordButtonDidClick();
        void onMarkerClicked();
        void onDrawingActive(boolean active);
        void  setStartAndEndLoopTimestamps(long startLoopTimestamp_ms, long endLoopTimestamp_ms);
        void  setCurrentPosition(long currentPosition);
    }
}
