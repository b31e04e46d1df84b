package com.braderel.playerlib;

import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import com.braderel.coreplayer.Player;
import com.braderel.coreplayer.PlayerTouchHandler;
import java.util.Timer;
import java.util.TimerTask;

public class MainPlayerFragment extends Fragment implements
		TimeLineView.OnTimeLineViewChangeListener,
		VOGOWifiManager.PlayerStatus, Player.EventListener,
		MarkerManager.OnClickListener, Player.InAppUIListener,
		PlayerTouchHandler.ScrollListener, MoreButtonsLayout.OnMoreButtonsLayoutListener,
		MultiMainView.MultiMainViewListener, View.OnDragListener,
		DrawingOverlayToolbarLayout.OnDrawingOverlayToolbarLayoutListener,
		DrawingOverlayWidthSelectorLayout.DrawingOverlayWidthSelectorLayoutListener,
		DrawingOverlaySettingsLayout.OnDrawingOverlaySettingsLayoutListener,
		ColorPickerLayout.OnColorPickerLayoutListener {
	private static final String LOG_TAG;
	private RichPlayer mPlayer;

	TouchListeningConstraintLayout mControlLayout;
	private TouchListeningScrollView mThumbnailVerticalScrollView;

	private LinearLayout mDrawingOverlayToolbarRootLayout;
	private DrawingOverlaySettingsLayout mDrawingOverlaySettingsLayout;
	private ImageButton mToggleDrawingOverlaySettingsButton;
	private ImageButton mToggleControlsLayoutButton;

	private LinearLayout mThumbnailVerticalLayout;
	private LinearLayout mThumbnailHorizontalLayout;

	private LinearLayoutCompat mControlButtonsBar;

	private MarkerManager mMarkerManager;
	MoreButtonsLayout mMoreButtonLayout;
	private MultiMainView mMainGridLayout = null;

	private View mWaitingMessageContainerView;

	private int screenHeight;
	private int screenWidth;
	private int mScreenOrientation = -1;
	private boolean mIsStandalone = false;
	private boolean showControlsWhenDrawingMode = false;

	/*
	 * details overlay
	 */
	private View mArrowDownView;
	private ImageButton mCloseButton;
	private ImageButton mCloseDrawingToolbarButton;
	private ImageButton mFullScreenButton;
	private GradientDrawable mCloseBackground;


	/*
	 * thumbnail scroller (bottom) overlay
	 */
	private TouchListeningHorizontalScrollView mThumbnailHorizontalScrollView;
	private ImageButton mButtonsToggleScroll;

	/**
	 * details overlay
	 */
	private boolean mIsHeaderLayoutVisible = true;
	/**
	 * thumbnail scroller (bottom) overlay
	 */
	private boolean isArrowUp = true;


	/*
	 * center sync indicator
	 */
	private ViewGroup mSyncLabelContainer;
	private TextView mControlSyncLabel;

	private TextView mDebugTextView;

	/*
	 * control layout
	 */
	private ImageButton mArrowBackButton;
	private ImageButton mArrowForwardButton;

	private ImageButton mSeekBackButton;
	private ImageButton mSeekForwardButton;
	private ImageButton mPlayButton;
	private ImageButton mSlowMotionButton;
	private ImageButton mMoreButton;

	/*
	 * bottom time line
	 */
	private TimeLineView mTimeLineView;

	private Timer controlViewTimer = new Timer();

	/**
	 * Sums getLeft() up the parent chain and stops below the root view, so the result is relative
	 * to the root; every parent must be a View for the cast to hold.
	 */
	private int getRelativeLeft(View myView) {
		if (myView.getParent() == myView.getRootView())
			return myView.getLeft();
		else
			return myView.getLeft() + getRelativeLeft((View) myView.getParent());
	}

	private int getRelativeTop(View myView) {
		if (myView.getParent() == myView.getRootView())
			return myView.getTop();
		else
			return myView.getTop() + getRelativeTop((View) myView.getParent());
	}

	/**
	 * Both edges are inclusive: a view at left 100 with width 50 matches any x from 100 to 150.
	 */
	private boolean isInside(View view, float x1, float y1) {
		int x2 = getRelativeLeft(view);
		int y2 = getRelativeTop(view);
		return x2 <= x1 && x1 <= x2 + view.getWidth() && y2 <= y1 && y1 <= y2 + view.getHeight();
	}

	private void setupUIVisibility() {
		// INVISIBLE keeps the close button's space in the layout; it shows only when the header is
		// visible and the fragment is not standalone.
		int sefVisibility = mIsHeaderLayoutVisible && !mIsStandalone ? View.VISIBLE : View.INVISIBLE;
		int changeOrientationVisibility = mScreenOrientation == -1 ? View.VISIBLE : View.GONE; // only if undetermined


		mControlLayout.setVisibility(View.GONE);

		mMoreButtonLayout.setupUIVisibility();

		mCloseButton.setVisibility(sefVisibility);

		mButtonsToggleScroll.setVisibility(View.GONE);

		mFullScreenButton.setVisibility(changeOrientationVisibility);

		// A new MarkerManager is created on every call, replacing the previous one.
		mMarkerManager = new MarkerManager(getContext(), this);
		toggleMarkerControls(false);

		// The cast requires the close button background to be a GradientDrawable, otherwise it
		// throws ClassCastException.
		mCloseBackground = (GradientDrawable) mCloseButton.getBackground();

		// The icon is the opposite of the flag: arrow_down while isArrowUp is true.
		mButtonsToggleScroll.setImageDrawable(
				adaptColor(
						ResourcesCompat.getDrawable(getResources(),
								isArrowUp ? R.drawable.arrow_down : R.drawable.arrow_up,
								null)));

		mThumbnailVerticalScrollView.setVisibility(View.INVISIBLE);
		// The horizontal panel, its layout and the down arrow may be absent from the layout, so
		// they are null-checked; the vertical ones are not.
		if (mThumbnailHorizontalScrollView != null)
			mThumbnailHorizontalScrollView.setVisibility(View.INVISIBLE);
		mThumbnailVerticalLayout.setVisibility(View.INVISIBLE);
		if (mThumbnailHorizontalLayout != null)
			mThumbnailHorizontalLayout.setVisibility(View.INVISIBLE);
		if (mArrowDownView != null)
			mArrowDownView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Cancels all currently scheduled control hidings, and schedules a new one.
	 */
	private void delayAutoHideDrawingControlView() {
		if (controlViewTimer != null) {
			controlViewTimer.cancel();
			controlViewTimer.purge();
		}
		// A cancelled java.util.Timer cannot schedule again, so a fresh Timer is needed each time.
		controlViewTimer = new Timer();
		controlViewTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The task runs on the Timer thread after 5 seconds and only hides controls that
				// are currently shown in drawing mode in landscape.
				if (showControlsWhenDrawingMode && isLandscape(getContext())) {
					setControlVisibilityAnimationRunnable(buildControlViewVisibilityAnimationRunnable(false, 300));
					// The flag is flipped back so the toggle button icon and the next toggle match
					// the hidden state.
					showControlsWhenDrawingMode = !showControlsWhenDrawingMode;
					if (mToggleControlsLayoutButton != null)
						mToggleControlsLayoutButton.setImageDrawable(
								adaptColor(
										ContextCompat.getDrawable(getContext(),
												!showControlsWhenDrawingMode ? R.drawable.visibility_on : R.drawable.visibility_off)));
				}
			}
		}, 5 * 1000); // delay
	}

	private void toggleControlViewVisibility() {
		// The current flag is the target visibility, so callers must flip
		// showControlsWhenDrawingMode before calling this.
		setControlViewVisibilityAnimationRunnable(buildControlViewVisibilityAnimationRunnable(showControlsWhenDrawingMode, 300));
		delayAutoHideDrawingControlView();
	}

	private void setControlLayoutVisibilityWhenDrawing() {
		if (mToggleControlsLayoutButton == null)
			return;

		// The flag is flipped first so the icon and the animation both use the new state;
		// visibility_on is shown while controls are hidden.
		showControlsWhenDrawingMode = !showControlsWhenDrawingMode;
		mToggleControlsLayoutButton.setImageDrawable(
				adaptColor(
						ContextCompat.getDrawable(getContext(),
								!showControlsWhenDrawingMode ? R.drawable.visibility_on : R.drawable.visibility_off)));
		toggleControlViewVisibility();
	}

	void toggleViewVisibility(View view) {
		// Only VISIBLE counts as shown; an INVISIBLE view becomes VISIBLE, and a shown one becomes
		// GONE.
		int visibility = view.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
		view.setVisibility(visibility);
	}

	private void setupUIListeners() {
		Boolean isVertical = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

		ImageButton.OnClickListener syncLabellerClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The loop is cancelled before returning to live.
				mMoreButtonLayout.cancelLoop(currentState());
				mPlayer.core().backToLive();
			}
		};
		mCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (getActivity() != null)
					getActivity().onBackPressed();
			}
		});

		mCloseDrawingToolbarButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// close
				mDrawingOverlayToolbarRootLayout.setVisibility(View.GONE);
				mMoreButtonLayout.onDrawingClicked();
			}
		});
		mToggleDrawingOverlaySettingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleViewVisibility(mDrawingOverlaySettingsLayout);
				// Opening or closing the settings panel turns drawing off on the grid.
				mMainGridLayout.setCanDrawingOverlay(false);
			}
		});

		if (mToggleControlsLayoutButton != null) {
			mToggleControlsLayoutButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MainPlayerFragment.this.setControlLayoutVisibilityWhenDrawing();
				}
			});
		}

		mDrawingOverlayToolbarRootLayout.setOnTouchListener(new View.OnTouchListener() {
			private float dX;
			private float dY;
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// Stores the offset between the toolbar and the finger in raw coordinates
						// so the toolbar keeps its grab point while it moves.
						dX = view.getX() - event.getRawX();
						dY = view.getY() - event.getRawY();
						return true;
					case MotionEvent.ACTION_MOVE:
						// move
						float newX = event.getRawX() + dX;
						float newY = event.getRawY() + dY;
						// handle bounds
						int offsetFix = isLandscape(getContext()) ? 0 : view.getWidth();
						if ( newX < 0 ) {
							newX = 0;
						}
						else if (newX + offsetFix > MainPlayerFragment.this.screenWidth) {
							newX = MainPlayerFragment.this.screenWidth - offsetFix;
						}
						if ( newY < 0 ) {
							newY = 0;
						}
						else if (newY + view.getHeight() > MainPlayerFragment.this.screenHeight) {
							newY = MainPlayerFragment.this.screenHeight - view.getHeight();
						}
						// no animations during touch mode
						mDrawingOverlayToolbarRootLayout
								.animate()
								.x(newX)
								.y(newY)
								.setDuration(0)
								.start();
						// Positions are recomputed for both flag values after every move.
						updateDrawingLayoutsPositions(true);
						updateDrawingLayoutsPositions(false);
						return true;
					// Other actions are not consumed, so ACTION_UP reaches any other handlers.
					default:
						return false;
				}
			}
		});

		mSyncLabelContainer.setOnClickListener(syncLabellerClickListener);
		mControlSyncLabel.setOnClickListener(syncLabellerClickListener);

		mSeekBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onSeekBackClick();
			}
		});
		mSeekForwardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onSeekForwardClick();
			}
		});

		mPlayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int speed = mPlayer.core().getSpeed();
				if (mPlayer != null) {
					// Toggles speed between 0 and 100; drawing permission is then re-evaluated for
					// the new speed.
					mPlayer.core().setSpeed(speed == 0 ? 100 : 0);
				}
				mMainGridLayout.setCanDrawingOverlay(canDraw());
			}
		});

		mSlowMotionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int speed = mPlayer.core().getSpeed();
				if (mPlayer != null) {
					// 0 or 100 goes to 40; any other speed, including 40, goes to 100.
					mPlayer.core().setSpeed(speed == 100 || speed == 0 ? 40 : 100);
				}
			}
		});

		mButtonsToggleScroll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// onArrowClick gets the state before the flip, and the icon is chosen from it too.
				onArrowClick(isArrowUp, false);

				mButtonsToggleScroll.setImageDrawable(
						adaptColor(
								ResourcesCompat.getDrawable(getResources(),
										isArrowUp ? R.drawable.arrow_down : R.drawable.arrow_up,
										null),
								getPrimaryColor()));
				isArrowUp = !isArrowUp;
				delayAutoHideControls();
			}
		});
		// we want the arrows on the thumbnail panel only on the portrait layout
		if (isVertical) {
			mArrowBackButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onArrowClick(true, true);
				}
			});

			mArrowForwardButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onArrowClick(false, true);
				}
			});
		}

		mFullScreenButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				forceToggleOrientation();
			}
		});

		mMoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleViewVisibility(mMoreButtonLayout);
			}
		});

		// DOWN shows faded controls again, closes the more-buttons layout when the touch lands
		// outside it and stops auto-hiding; UP or CANCEL schedules the hide again.
		ViewGroupTouchListener cancelDelayedHideTouchListener = new ViewGroupTouchListener() {
			@Override
			public void onTouchEvent(MotionEvent motionEvent) {
				boolean playerTouch;
				switch (motionEvent.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
						// controls were faded out: show them again
						if (mControlLayout.getAlpha() != 1.0f)
							showControlsWithAutoHide();

						if (!isInside(mMoreButtonLayout, motionEvent.getRawX(), motionEvent.getRawY()))
							mMoreButtonLayout.setVisibility(View.GONE);

						cancelAutoHideControls();

						if (isDrawingModeAndLandscape())
							delayAutoHideDrawingControlView();

						// A touch counts as a player touch only when it is outside the button bar,
						// the time line, the current thumbnail panel and the sync label.
						playerTouch = !isInside(mControlButtonsBar, motionEvent.getRawX(), motionEvent.getRawY())
								&& !isInside(mTimeLineView, motionEvent.getRawX(), motionEvent.getRawY())
								&& !isInside(getCurrentThumbnailPanel(), motionEvent.getRawX(), motionEvent.getRawY())
								&& !isInside(mControlSyncLabel, motionEvent.getRawX(), motionEvent.getRawY());
						if (playerTouch)
							onDebugTrickClick();
						break;
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
						delayAutoHideControls();
						break;
				}
			}
		};
		mControlLayout.setTouchListener(cancelDelayedHideTouchListener);

		if (mThumbnailVerticalScrollView != null)
			mThumbnailVerticalScrollView.setTouchListener(cancelDelayedHideTouchListener);
		if (mThumbnailHorizontalScrollView != null)
			mThumbnailHorizontalScrollView.setTouchListener(cancelDelayedHideTouchListener);

		View.OnTouchListener trickTouchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.d("debug", "TrickTouchListener");

				switch (event.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
						onDebugTrickClick();
						break;
				}

				// Returning false lets the touch continue to the view's own handling.
				return false;
			}
		};
		View.OnClickListener trickClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onDebugTrickClick();
			}
		};
		// getView() must be non-null here, so this runs only after the fragment view exists.
		getView().findViewById(R.id.imageVogo).setOnClickListener(trickClickListener);
		getView().findViewById(R.id.mainLogo).setOnClickListener(trickClickListener);
		mWaitingMessageContainerView.setOnTouchListener(trickTouchListener);
		mDebugTextView.setOnTouchListener(trickTouchListener);

		setUpDrawingToolDetailsClickListeners();
	}

	public void setupUIColors() {
		Log.d(LOG_TAG, "setupUIColors");

		// 200 of 255 gives the current button backgrounds partial transparency.
		mPlayButton.getBackground().setAlpha(200);
		mSlowMotionButton.getBackground().setAlpha(200);
		mSeekBackButton.getBackground().setAlpha(200);
		mSeekForwardButton.getBackground().setAlpha(200);
		mMoreButton.getBackground().setAlpha(200);

		// Outside portrait, unless isVogoscopeFlavor() is true, the primary and secondary colors
		// swap roles between border and icon.
		int borderColor = isLandscape(getContext()) && !isVogoscopeFlavor() ? getSecondaryColor() : getPrimaryColor();
		int primaryColor = isLandscape(getContext()) && !isVogoscopeFlavor() ? getPrimaryColor() : getSecondaryColor();
		mMoreButtonLayout.setupUIColors(borderColor, primaryColor);
		mDrawingOverlaySettingsLayout.setupUIColors(borderColor, primaryColor);

		mPlayButton.setBackground(makeSelector(getResources().getColor(R.color.darker_gray), borderColor));
		mSlowMotionButton.setBackground(makeSelector(getResources().getColor(R.color.darker_gray), borderColor));
		mSeekBackButton.setBackground(makeSelector(getResources().getColor(R.color.darker_gray), borderColor));
		mSeekForwardButton.setBackground(makeSelector(getResources().getColor(R.color.darker_gray), borderColor));
		mMoreButton.setBackground(makeSelector(getResources().getColor(R.color.darker_gray), borderColor));

		mPlayButton.setImageDrawable(adaptColor(mPlayButton.getDrawable(), primaryColor));
		mSlowMotionButton.setImageDrawable(adaptColor(mSlowMotionButton.getDrawable(), primaryColor));
		mSeekBackButton.setImageDrawable(adaptColor(mSeekBackButton.getDrawable(), primaryColor));
		mSeekForwardButton.setImageDrawable(adaptColor(mSeekForwardButton.getDrawable(), primaryColor));
		mMoreButton.setImageDrawable(adaptColor(mMoreButton.getDrawable(), primaryColor));

		mMainGridLayout.invalidateMainTextureViews();

		// SRC_IN paints the icon shape entirely in primaryColor while keeping its alpha.
		mSeekBackButton.setColorFilter(new PorterDuffColorFilter(primaryColor, PorterDuff.Mode.SRC_IN));
		mSeekForwardButton.setColorFilter(new PorterDuffColorFilter(primaryColor, PorterDuff.Mode.SRC_IN));
		mPlayButton.setColorFilter(new PorterDuffColorFilter(primaryColor, PorterDuff.Mode.SRC_IN));
		mSlowMotionButton.setColorFilter(new PorterDuffColorFilter(primaryColor, PorterDuff.Mode.SRC_IN));
		if (mButtonsToggleScroll != null)
			DrawableCompat.setTint(mButtonsToggleScroll.getDrawable(), getPlayer().getPrimaryColor());

		if (mArrowBackButton != null)
			mArrowBackButton.setColorFilter(new PorterDuffColorFilter(getPlayer().getPrimaryColor(), PorterDuff.Mode.SRC_IN));
		if (mArrowForwardButton != null)
			mArrowForwardButton.setColorFilter(new PorterDuffColorFilter(getPlayer().getPrimaryColor(), PorterDuff.Mode.SRC_IN));

		setUIColorOnThumbnailModeChange();
		setupWaitingViews();

		if (mTimeLineView != null) {
			mTimeLineView.setMatchSegmentColor(getPrimaryColor());
			mTimeLineView.setLoopColor(getPrimaryColor());
		}
	}

}
