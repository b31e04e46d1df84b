package com.braderel.playerlib;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.braderel.coreplayer.Player;
import com.braderel.coreplayer.PlayerTouchHandler;
import java.util.ArrayList;
import java.util.List;

public class MainPlayerFragment extends Fragment implements
		TimeLineView.OnTimeLineViewChangeListener,
		VOGOWifiManager.PlayerStatus,
		Player.EventListener,
		MarkerManager.OnClickListener,
		Player.InAppUIListener,
		PlayerTouchHandler.ScrollListener,
		MoreButtonsLayout.OnMoreButtonsLayoutListener,
		MultiMainView.MultiMainViewListener,
		View.OnDragListener,
		DrawingOverlayToolbarLayout.OnDrawingOverlayToolbarLayoutListener,
		DrawingOverlayWidthSelectorLayout.DrawingOverlayWidthSelectorLayoutListener,
		DrawingOverlaySettingsLayout.OnDrawingOverlaySettingsLayoutListener,
		ColorPickerLayout.OnColorPickerLayoutListener {

	TouchListeningConstraintLayout mControlLayout;
	private RichPlayer mPlayer;

	private ImageButton mCloseButton;

	private View mArrowDownView;
	private RelativeLayout mHeaderPaneLayout;
	private ViewGroup mSyncLabelContainer;
	private TextView mSyncLabel;

	MoreButtonsLayout mMoreButtonLayout;

	private DrawingOverlaySettingsLayout mDrawingOverlaySettingsLayout;

	public boolean mIsFullScreen = false;

	private boolean mIsHeaderLayoutVisible = true;
	private View mBottomLogoLinearLayout;
	private ImageButton mButtonsToggleScroll;
	private boolean mIsBottomLayoutVisible = false;
	private Handler mMainLoopHandler;

	private boolean mIsStandalone = false;

	private List<ThumbnailView> mThumbnailViews = new ArrayList<>();

	private boolean isDrawingOverlayToolbarVisible = false;

	/**
	 * This field and the one declared after the setter track separate animations, so starting one
	 * never cancels the other.
	 */
	private Runnable mControlViewVisibilityAnimationRunnable = null;
	private ValueAnimator mCurrentAlphaAnimation = null;

	/**
	 * Only the latest runnable stays pending: a previously posted one is removed before the new
	 * one is posted. The handler must already exist.
	 */
	public void setControlViewVisibilityAnimationRunnable(Runnable runnable) {
		if (mControlViewVisibilityAnimationRunnable != null) {
			mMainLoopHandler.removeCallbacks(mControlViewVisibilityAnimationRunnable);
		}

		mControlViewVisibilityAnimationRunnable = runnable;
		mMainLoopHandler.post(mControlViewVisibilityAnimationRunnable);
	}

	private ValueAnimator mCurrentControlViewAlphaAnimation = null;

	@SuppressWarnings("SameParameterValue")
	protected Runnable buildControlViewVisibilityAnimationRunnable(final boolean visible, final int duration) {
		final int startValue = visible
				? 0
				: 255;

		final int endValue = visible
				? 255
				: 0;

		return new Runnable() {

			// When showing, max keeps alpha from ever dropping. When hiding, min keeps it from
			// ever rising. Example: when showing, a view already at 153 stays at 153 while the
			// animated value is 100.
			private ValueComparator controlsAlphaComparator = visible
					? new ValueComparator() {
				@Override
				public int compare(int x, int y) {
					return Math.max(x, y);
				}
			}
					: new ValueComparator() {
				@Override
				public int compare(int x, int y) {
					return Math.min(x, y);
				}
			};

			private void updateControlAlpha(View view, int newAlpha) {
				// Current alpha is truncated to 0..255, so 0.5f becomes 127.
				int alpha = controlsAlphaComparator.compare(newAlpha, (int)(view.getAlpha() * 255));
				view.setAlpha(alpha / 255f);
			}

			@Override
			public void run() {
				// Cancelling fires the old listener's end-or-cancel step, which nulls this field
				// and applies the old end state. That happens before the new animator is assigned
				// below, so the null is overwritten.
				if (mCurrentControlViewAlphaAnimation != null) {
					mCurrentControlViewAlphaAnimation.cancel();
				}

				mCurrentControlViewAlphaAnimation = ValueAnimator.ofInt(startValue, endValue);
				mCurrentControlViewAlphaAnimation.setDuration(duration);

				final ArrayList<View> controlViews = new ArrayList<>();
				controlViews.add(mControlLayout);
				mCurrentControlViewAlphaAnimation.addListener(new Animator.AnimatorListener() {

					@Override
					public void onAnimationStart(Animator animator) {
						for (View view : controlViews) {
							// A hidden view is set to alpha 0 before it becomes visible, so it
							// fades in rather than appearing at its old alpha.
							if (view.getVisibility() != View.VISIBLE && visible) {
								view.setAlpha(0);
								view.setVisibility(View.VISIBLE);
							}

							updateControlAlpha(view, startValue);
						}
					}

					@Override
					public void onAnimationEnd(Animator animator) {
						onAnimationEndOrCancel(animator);
					}

					@Override
					public void onAnimationCancel(Animator animator) {
						onAnimationEndOrCancel(animator);
					}

					private void onAnimationEndOrCancel(Animator animator) {
						mCurrentControlViewAlphaAnimation = null;

						for (View view : controlViews) {
							if (view != mCloseButton) {
								// Hidden controls become GONE, so they release their layout space.
								view.setVisibility(visible ? View.VISIBLE : View.GONE);
								updateControlAlpha(view, endValue);
							}
						}
					}

					@Override
					public void onAnimationRepeat(Animator animator) {
						// No-op
					}

				});

				mCurrentControlViewAlphaAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

					@Override
					public void onAnimationUpdate(ValueAnimator valueAnimator) {
						for (View view : controlViews) {
							updateControlAlpha(view, (Integer) valueAnimator.getAnimatedValue());
						}
					}

				});

				mCurrentControlViewAlphaAnimation.start();
			}

		};
	}

	protected Runnable buildControlVisibilityAnimationRunnable(final boolean visible, final int duration, boolean... fullScreenCheckParams) {
		// The sync label always moves opposite to the controls, so its comparators are built from
		// this flag rather than from visible.
		final boolean syncLabelVisible = !visible;

		// This relies on the declaration order of Player.State. Any state declared after Buffering
		// counts as set up.
		final boolean playerIsSetup = getPlayer() != null && getPlayer().core().getState().ordinal() > Player.State.Buffering.ordinal();
		final boolean updateSyncLabel = playerIsSetup && getPlayer().core().canReplay();
		// The thumbnail panel is animated only when there is more than one thumbnail.
		final boolean updateThumbnailPanel = playerIsSetup && mThumbnailViews.size() > 1;

		final int startValue = visible ? 0 : 255;
		final int endValue = visible ? 255 : 0;

		// The views to animate are fixed when the runnable is built. Views that change visibility
		// state later are not picked up.
		final ArrayList<View> controlViews = new ArrayList<>();

		// && binds tighter than ||, so this reads ((vararg given && fullscreen allowed) || video
		// mode) && more than one thumbnail. Only the presence of a vararg counts; passing false
		// still qualifies.
		if ((fullScreenCheckParams.length > 0 && isFullScreenAllowed() || shouldBeVideoMode()) && updateThumbnailPanel) {

			// The fullscreen flag flips when the runnable is built, not when it runs. Building two
			// runnables without running either flips it twice.
			mIsFullScreen = !mIsFullScreen;

			controlViews.add(getCurrentThumbnailPanel());

			if (mIsHeaderLayoutVisible) {
				controlViews.add(mHeaderPaneLayout);
			}

			if (mIsBottomLayoutVisible) {
				controlViews.add(mBottomLogoLinearLayout);
			}

			if (mArrowDownView != null) {
				controlViews.add(mArrowDownView);
			}

			if (isScrollViewScrollable()) {
				controlViews.add(mButtonsToggleScroll);
			}
		}

		if (updateSyncLabel) {
			if (isDrawingModeAndLandscape()) {
				// In landscape drawing mode the control layout is toggled separately instead of
				// being faded here.
				toggleControlViewVisibility();
			} else {
				controlViews.add(mControlLayout);
			}
			// The close button fades with the controls only in fullscreen, or in video mode when
			// landscape or standalone. Otherwise it is forced fully opaque and visible.
			if (mIsFullScreen || (shouldBeVideoMode() && (isLandscape(getContext()) || mIsStandalone))) {
				controlViews.add(mCloseButton);
			} else {
				mCloseButton.setAlpha(1);
				mCloseButton.setVisibility(View.VISIBLE);
			}
		}

		return new Runnable() {

			private ValueComparator controlsAlphaComparator = visible
					? new ValueComparator() {
						@Override
						public int compare(int x, int y) {
							return Math.max(x, y);
						}
					}
					: new ValueComparator() {
						@Override
						public int compare(int x, int y) {
							return Math.min(x, y);
						}
					};

			private ValueComparator syncLabelAlphaComparator = syncLabelVisible
					? new ValueComparator() {
						@Override
						public int compare(int x, int y) {
							return Math.max(x, y);
						}
					}
					: new ValueComparator() {
						@Override
						public int compare(int x, int y) {
							return Math.min(x, y);
						}
					};

			private ValueComparator syncLabelTranslationYComparator = syncLabelVisible
					? new ValueComparator() {
						@Override
						public int compare(int x, int y) {
							return Math.max(x, y);
						}
					}
					: new ValueComparator() {
						@Override
						public int compare(int x, int y) {
							return Math.min(x, y);
						}
					};

			private void updateControlAlpha(View view, int newAlpha) {
				int alpha = controlsAlphaComparator.compare(newAlpha, (int)(view.getAlpha() * 255));
				view.setAlpha(alpha / 255f);
			}

			private void updateSyncLabelAlpha(int newAlpha) {
				int alpha = syncLabelAlphaComparator.compare(newAlpha, (int)(mSyncLabel.getAlpha() * 255));
				mSyncLabel.setAlpha(alpha / 255f);
			}

			private void updateCloseButtonAlpha(int newAlpha) {
				int alpha = syncLabelAlphaComparator.compare(newAlpha, (int)(mCloseButton.getAlpha() * 255));
				mSyncLabel.setAlpha(alpha / 255f);
			}

			private void updateSyncLabelContainerTranslationY(int newTranslationY) {
				int translationY = syncLabelTranslationYComparator.compare(newTranslationY, (int)(mSyncLabelContainer.getTranslationY()));
				mSyncLabelContainer.setTranslationY(translationY);
			}

			@Override
			public void run() {
				if (mCurrentAlphaAnimation != null) {
					mCurrentAlphaAnimation.cancel();
				}

				mCurrentAlphaAnimation = ValueAnimator.ofInt(startValue, endValue);
				mCurrentAlphaAnimation.setDuration(duration);


				mCurrentAlphaAnimation.addListener(new Animator.AnimatorListener() {

					@Override
					public void onAnimationStart(Animator animator) {
						for (View view : controlViews) {
							if (view.getVisibility() != View.VISIBLE && visible) {
								view.setAlpha(0);
								view.setVisibility(View.VISIBLE);
							}

							updateControlAlpha(view, startValue);
						}

						if (updateSyncLabel) {
							if (mSyncLabel.getVisibility() != View.VISIBLE && syncLabelVisible) {
								mSyncLabel.setAlpha(0);
								mSyncLabel.setVisibility(View.VISIBLE);
								// The label starts shifted up by its own height so it can slide
								// down into place.
								mSyncLabelContainer.setTranslationY(-mSyncLabel.getMeasuredHeight());
							}

							if (shouldBeVideoMode() || mIsFullScreen) {
								mCloseButton.setVisibility(visible && !mIsStandalone ? View.VISIBLE : View.INVISIBLE);
								updateControlAlpha(mCloseButton, startValue);
							}

							updateSyncLabelAlpha(endValue);
							// With endValue 0 and a height of 40 this gives -40. With endValue 255
							// it gives 0.
							updateSyncLabelContainerTranslationY((int)(mSyncLabel.getMeasuredHeight() * ((endValue / 255f) - 1)));
						}

						if (updateThumbnailPanel && visible) {
							setThumbnailsPlaying(true);
						}

					}

					@Override
					public void onAnimationEnd(Animator animator) {
						onAnimationEndOrCancel(animator);
					}

					@Override
					public void onAnimationCancel(Animator animator) {
						onAnimationEndOrCancel(animator);
					}

					private void onAnimationEndOrCancel(Animator animator) {
						mCurrentAlphaAnimation = null;

						for (View view : controlViews) {
							if (view != mCloseButton) {
								view.setVisibility(visible ? View.VISIBLE : View.GONE);
								updateControlAlpha(view, endValue);
							}
						}

						if (updateSyncLabel) {
							updateCloseButtonAlpha(endValue);

							if (isVideoMode()) {
								mCloseButton.setVisibility(visible && !mIsStandalone ? View.VISIBLE : View.INVISIBLE);
							}
							// INVISIBLE keeps the label's space in the layout, and its offset is
							// reset to 0 below.
							mSyncLabel.setVisibility(syncLabelVisible ? View.VISIBLE : View.INVISIBLE);
							// Through the label comparator this ends at 255 when the controls hide
							// and at 0 when they show.
							updateSyncLabelAlpha(startValue);
							mSyncLabelContainer.setTranslationY(0f);
						}

						if (updateThumbnailPanel && !visible) {
						}

					}

					@Override
					public void onAnimationRepeat(Animator animator) {
						// No-op
					}

				});

				mCurrentAlphaAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

					@Override
					public void onAnimationUpdate(ValueAnimator valueAnimator) {
						for (View view : controlViews) {
							updateControlAlpha(view, (Integer) valueAnimator.getAnimatedValue());
						}

						if (updateSyncLabel) {
							// Label alpha is the complement of the controls' alpha. An animated
							// value of 55 gives the label 200.
							updateSyncLabelAlpha(255 - (Integer) valueAnimator.getAnimatedValue());
							// The label is offset by height * value / -255. With a height of 40,
							// the value 255 gives -40 and the value 0 gives 0.
							updateSyncLabelContainerTranslationY((int)(mSyncLabel.getMeasuredHeight() * ((Integer) valueAnimator.getAnimatedValue() / -255f)));
						}
					}

				});

				mCurrentAlphaAnimation.start();
			}

		};
	}

	/**
	 * True while the drawing toolbar is shown or the drawing button in the more-buttons layout is
	 * selected.
	 */
	boolean isDrawingMode() {
		return isDrawingOverlayToolbarVisible || (mMoreButtonLayout != null && mMoreButtonLayout.isDrawingBtnIsSelected());
	}

	private enum SensorStateChangeActions {
		WATCH_FOR_LANDSCAPE_CHANGES,
		SWITCH_FROM_LANDSCAPE_TO_STANDARD,
		WATCH_FOR_POTRAIT_CHANGES,
		SWITCH_FROM_POTRAIT_TO_STANDARD
	}

	private enum ThumbnailListMode {
		HORIZONTAL,
		VERTICAL
	}

	private ThumbnailView.ThumbnailMode thumbnailMode = ThumbnailView.ThumbnailMode.Video;

	private static class InstanceStateKeys {
		private static String CONTROLS_VISIBLE = "CONTROLS_VISIBLE";
		private static String SAVED_STATE = "SAVED_STATE";
		private static String TIMELINE_TOTAL_TIME_MS = "TIMELINE_TOTAL_TIME_MS";

		private static String MAIN_TEXTURE_RENDERING_IDS = "MAIN_TEXTURE_RENDERING_IDS";
		private static String MAIN_TEXTURE_CHANNEL_IDS = "MAIN_TEXTURE_CHANNEL_IDS";
		private static String PAYMENT_IN_PROGRESS_CHANNEL_ID = "PAYMENT_IN_PROGRESS_CHANNEL_ID";

		private static String MORE_BUTTONS_VISIBLE = "MORE_BUTTONS_VISIBLE";
		private static String DRAWING_OVERLAY_TOOLBAR_VISIBLE = "DRAWING_OVERLAY_TOOLBAR_VISIBLE";

		private static String DRAWING_OVERLAY_SETTINGS_VISIBLE = "DRAWING_OVERLAY_SETTINGS_VISIBLE";

		private static String IS_GEO_BLOCKED = "IS_GEO_BLOCKED";

		private static String DRAWING_OVERLAY_COLORS_VISIBLE = "DRAWING_OVERLAY_COLORS_VISIBLE";
		private static String DRAWING_OVERLAY_WIDTH_VISIBLE = "DRAWING_OVERLAY_WIDTH_VISIBLE";

		private static String SHOW_CONTROLS_WHEN_IN_DRAWING_MODE = "SHOW_CONTROLS_WHEN_IN_DRAWING_MODE";
	}

	public boolean isVideoMode() {
		return thumbnailMode == ThumbnailView.ThumbnailMode.Video;
	}

	public static String getApplicationName(Context context) {
		ApplicationInfo applicationInfo = context.getApplicationInfo();
		int labelRes = applicationInfo.labelRes;
		// A labelRes of 0 means the label is held as literal text in nonLocalizedLabel rather than
		// as a string resource.
		return labelRes == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(labelRes);
	}

	/**
	 * This returns one of the two values, not a sign as java.util.Comparator does.
	 */
	protected interface ValueComparator {
		int compare(int x, int y);
	}

	/**
	 * Drawing requires drawing mode, the settings panel to be exactly GONE (INVISIBLE does not
	 * count), and playback speed to be exactly 0.
	 */
	boolean canDraw() {
		return isDrawingMode() && (mDrawingOverlaySettingsLayout != null && mDrawingOverlaySettingsLayout.getVisibility() == View.GONE) && mPlayer != null && (mPlayer.core() != null && mPlayer.core().getSpeed() == 0);
	}

	boolean isDrawingModeAndLandscape() {
		return isLandscape(getContext()) && isDrawingMode();
	}

	public void setDefaultTextHidden(final boolean isDefaultTextHidden) {}

	private void setUpDrawingToolDetailsClickListeners() {}

	public static boolean isVogoscopeFlavor() {
		return false;
	}
}
