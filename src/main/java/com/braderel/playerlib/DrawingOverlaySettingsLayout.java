package com.braderel.playerlib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Settings panel for how long drawings stay on the overlay: either permanently or for a
 * slider-chosen duration. The choice is persisted through LocalStorageManager and pushed to the
 * player core.
 */
public class DrawingOverlaySettingsLayout extends ConstraintLayout {

    public interface OnDrawingOverlaySettingsLayoutListener {
        void onCloseDrawingOverlaySettingLayout();
    }

    private OnDrawingOverlaySettingsLayoutListener mDrawingOverlaySettingLayoutListener;
    private RichPlayer mPlayer;

    private SeekBar mSeekbar;
    private RadioButton mDurationRadioButton;
    private RadioButton mPermanentRadioButton;
    private TextView mDisplayDurationTextView;
    private ImageButton mCloseButton;

    /**
     * Used only while no player is set; the getters prefer the player's colors.
     */
    private int mPrimaryColor = ConfigAppUi.VOGO_BLUE;
    private int mSecondaryColor = Color.WHITE;

    public DrawingOverlaySettingsLayout(Context context) {
        super(context);
        init(context);
    }

    public DrawingOverlaySettingsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void setDrawingOverlaySettingLayoutListener(OnDrawingOverlaySettingsLayoutListener drawingOverlaySettingLayoutListener) {
        mDrawingOverlaySettingLayoutListener = drawingOverlaySettingLayoutListener;
    }

    /**
     * Pushes the stored permanent/duration choice and the stored duration to the core as soon as a
     * player is attached, so the native side matches storage even before bindUI. A null player or
     * core is skipped.
     */
    public void setPlayer(RichPlayer player) {
        mPlayer = player;

        boolean isPermanentSelected = LocalStorageManager.isPermanentDurationSelected(getContext());
        if (mPlayer != null && mPlayer.core() != null) {
            mPlayer.core().setDrawingOverlayPermanentCanvas(isPermanentSelected);
            mPlayer.core().setDrawingOverlayCanvasDuration(LocalStorageManager.getDurationTimeMs(getContext()));
        }
    }

    private void init(Context context) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.drawing_overlay_settings_layout, this, true);
        mSeekbar = rootView.findViewById(R.id.seekBar);
        mDurationRadioButton = rootView.findViewById(R.id.durationRadioButton);
        mPermanentRadioButton = rootView.findViewById(R.id.permanentRadioButton);
        mDisplayDurationTextView = rootView.findViewById(R.id.displayDurationTextView);
        mCloseButton = rootView.findViewById(R.id.closeButton);
    }

    public int getPrimaryColor() {
        if(mPlayer != null)
            return mPlayer.getPrimaryColor();
        return mPrimaryColor;
    }

    public int getSecondaryColor() {
        if(mPlayer != null)
            return mPlayer.getSecondaryColor();
        return mSecondaryColor;
    }

    public void setColors(int primaryColor, int secondaryColor) {
        mPrimaryColor = primaryColor;
        mSecondaryColor = secondaryColor;
    }

    /**
     * Listeners are bound before setProgress, so onProgressChanged refreshes the duration label
     * whenever the stored value differs from the current progress. setChecked does not fire the
     * click listeners, so restoring the radio buttons writes nothing back to storage.
     */
    public void bindUI() {
        // Bind listeners
        setUpListeners();

        resetRadioButtonsSelection(); // reset radio buttons selection in case of breakeven with slider

        // Set radio buttons selection according to data in the local storage
        boolean isPermanentSelected = LocalStorageManager.isPermanentDurationSelected(getContext());
        if (isPermanentSelected) {
            mPermanentRadioButton.setChecked(true);
        } else {
            mDurationRadioButton.setChecked(true);
        }
        if (mPlayer != null && mPlayer.core() != null)
            mPlayer.core().setDrawingOverlayPermanentCanvas(isPermanentSelected);

        // Get the stored duration time (ms)
        int durationMs = LocalStorageManager.getDurationTimeMs(getContext());
        // Set the value to the slider
        mSeekbar.setProgress(durationMs);
    }

    /**
     * The tint comes from getPrimaryColor(), so it follows the player's color once a player is
     * set.
     */
    public void setupUIColors(int primaryColor, int secondaryColor) {
        mSeekbar.getProgressDrawable().setColorFilter(getPrimaryColor(), PorterDuff.Mode.SRC_IN);
        mSeekbar.getThumb().setColorFilter(getPrimaryColor(), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Requires setPlayer to have been given a player whose core() is non-null.
     */
    public void selectDurationRadioButton() {
        // Deselect the permanent option & select the duration one
        mPermanentRadioButton.setChecked(false);
        mDurationRadioButton.setChecked(true);

        // Tells jni that the canvas won't be permanent
        mPlayer.core().setDrawingOverlayPermanentCanvas(false);
        // Store the info (permanent or duration) in the local storage
        LocalStorageManager.setPermanentDurationSelected(getContext(), false);
    }

    public void setUpListeners() {
        mCloseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A listener must have been set before the close button can be tapped.
                mDrawingOverlaySettingLayoutListener.onCloseDrawingOverlaySettingLayout();
            }
        });

        mSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Rounds down to a 100 ms step for the label only, for example 1250 becomes 1200.
                // Nothing is stored until tracking stops.
                progress = (progress / 100) * 100;
                mDisplayDurationTextView.setText(progress + " ms");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Touching the slider implies a timed canvas, so duration mode is selected first.
                selectDurationRadioButton();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Store the new duration in the local storage
                int durationMs = seekBar.getProgress();
                // Uses the same rounding as the label, so the stored and applied duration matches
                // what was shown; for example 2399 becomes 2300.
                durationMs = (durationMs / 100) * 100;
                LocalStorageManager.setDurationTimeMs(getContext(), durationMs);
                // Set the new duration to the jni
                mPlayer.core().setDrawingOverlayCanvasDuration(durationMs);
            }
        });

        mDurationRadioButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDurationRadioButton();
            }
        });

        // Mirror of selectDurationRadioButton: updates both buttons, the core and storage together
        // so the three never disagree.
        mPermanentRadioButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deselect the duration option & select the permanent one
                mDurationRadioButton.setChecked(false);
                mPermanentRadioButton.setChecked(true);

                // Tells jni that the canvas will be permanent
                mPlayer.core().setDrawingOverlayPermanentCanvas(true);
                // Store the info (permanent or duration) in the local storage
                LocalStorageManager.setPermanentDurationSelected(getContext(), true);
            }
        });
    }

    /**
     * Clears both buttons so that bindUI can then check exactly one from storage.
     */
    public void resetRadioButtonsSelection() {
        mDurationRadioButton.setChecked(false);
        mPermanentRadioButton.setChecked(false);
    }
}
