/*
 * Shows one video rendering, sizes itself to the video's aspect ratio and turns touches into zoom,
 * pan, tap and double-tap actions on the core player. Each gesture path ends in a call that first
 * pushes the current view size to the core and then asks it to zoom, move or reset, keyed by
 * mRenderingId. When canDrawOverlay is set, the gesture detectors are skipped and each touch is
 * instead packed by createMouseClickMsg and sent to the core's overlay drawing. SetParent must run
 * before touches arrive, since getPlayer and the touch handler depend on the fragment it stores.
 */
package com.braderel.playerlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.View;

import com.braderel.coreplayer.Channel;
import com.braderel.coreplayer.Player;
import com.braderel.coreplayer.PlayerTouchHandler;

import java.util.ArrayList;
import java.util.List;

class MainTextureView extends TextureView {

  private static final String LOG_TAG = "MainTextureView";

  private static final int INVALID_POINTER_ID = -1;

  private Drawable mBackgroundDrawable;

  private android.view.ScaleGestureDetector mScaleDetector;

  private GestureDetector mGestureDetector;

  private int mRenderingId;

  // for zoom and pan
  private float mLastTouchX;

  private float mLastTouchY;
  protected boolean mIsFile = false;
  MainPlayerFragment playerFragment;
  PlayerTouchHandler mPlayerTouchHandler;
  private Channel mChannel;

  // for zoom and pan
  private int mActivePointerId = INVALID_POINTER_ID;

  /**
   * Unzoomed view size set in onMeasure, used to bound how far a zoomed picture may be panned.
   */
  private float mNormalWidth = 0;
  private float mNormalHeight = 0;

  // param computed
  private float mOriginalScale = 1;
  private float mXOffSet = 0;
  private float mYOffSet = 0;

  /**
   * Raw pan request for the current move, before boundOffset clamps it into mXOffSet and mYOffSet.
   */
  private float mLastxOffSet = 0;
  private float mLastyOffSet = 0;

  /**
   * -1 means no focus is latched yet; onScaleBegin resets it so each pinch picks up a new focus
   * point.
   */
  private float mLastFocusX = -1;
  private float mLastFocusY = -1;

  private String mDebugString = null;
  boolean mIsScaling = false;

  private float mFocusX;

  private float mFocusY;

  private Bitmap mBmpLogoVignetteOn = null;
  private Bitmap mBmpLogoVignetteOff = null;
  private Paint mThePaint = new Paint();
  public int mWndWidth;
  public int mWndHeight;

  /**
   * Bit flags, so values can be combined; UPDATE_ALL sets every low bit.
   */
  protected final int UPDATE_NONE = 0x0;

  protected final int UPDATE_CONTROL_PANEL = 0x1;

  protected final int UPDATE_THUMBNAIL_PANEL = 0x2;

  public void setCanDrawingOverlay(boolean canDrawingOverlay) {
    this.canDrawOverlay = canDrawingOverlay;
  }

  protected final int UPDATE_ALL = 0xFF;

  /**
   * When true, touches go to the core's overlay drawing instead of the zoom and pan gestures.
   */
  private boolean canDrawOverlay = false;
  private TextPaint mTextPaint = new TextPaint();

  public MainTextureView(Context context) {
    super(context);
    init(context);
  }

  public MainTextureView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public MainTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context);
  }

  public Channel getChannel() {
    return mChannel;
  }

  public void setChannel(Channel mChannel) {
    this.mChannel = mChannel;
  }

  /**
   * Long press is turned off so a held finger still reaches the scroll and tap callbacks as
   * ordinary movement.
   */
  private void init(Context context) {
    mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    mGestureDetector = new GestureDetector(context, new SwipeGestureDetector(this));
    mGestureDetector.setIsLongpressEnabled(false);
  }

  public void setChannelIsFile(boolean isFile) {
    mIsFile = isFile;
  }

  /**
   * Returns false until SetParent has created the touch handler.
   */
  public boolean isScrolling() {
    if (mPlayerTouchHandler != null) {
      return mPlayerTouchHandler.isScrolling();
    }
    return false;
  }

  @Override
  public void setSelected(boolean selected) {
    super.setSelected(selected);
    invalidate();
  }

  public int getRenderingId() {
    return mRenderingId;
  }

  public void setRenderingId(int id) {
    mRenderingId = id;
  }

  /**
   * The touch handler is built from the fragment's player, so the fragment must already hold a
   * player here, or getPlayer().core() fails.
   */
  public void SetParent(MainPlayerFragment mainPlayerFragment, Channel channel,
      PlayerTouchHandler.ScrollListener scrollListener, int renderingId) {
    playerFragment = mainPlayerFragment;
    mRenderingId = renderingId;
    mPlayerTouchHandler =
        new PlayerTouchHandler(getContext(), getPlayer().core(), scrollListener, mRenderingId);

    mChannel = channel;
  }

  /**
   * Showing the image does nothing if no drawable was stored, leaving the current background in
   * place.
   */
  public void setBackgroundImageVisibility(boolean visible) {
    if (visible) {
      if (mBackgroundDrawable != null) {
        setBackground(mBackgroundDrawable);
      }
    } else {
      setBackgroundColor(Color.TRANSPARENT);
    }
  }

  public void setBackgroundImageDrawable(Drawable d) {
    mBackgroundDrawable = d;
  }

  /**
   * Stores the chosen size in mWndWidth and mWndHeight, and as the unzoomed size for panning. For
   * example, an AT_MOST width of 1000, an EXACTLY height of 500 and an 854x480 video give a width
   * of 500 * 854 / 480 = 889, then min(889, 1000) = 889, and a height of 500.
   */
  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);

    mWndWidth = 0;
    mWndHeight = 0;

    int videoWidth;
    int videoHeight;

    // Video size, with a minimum of 854x480
    RichPlayer player = getPlayer();
    videoWidth = player != null ? player.core().getVideoWidth() : 0;
    videoHeight = player != null ? player.core().getVideoHeight() : 0;
    videoWidth = Math.max(videoWidth, 854);
    videoHeight = Math.max(videoHeight, 480);

    if (widthMode == MeasureSpec.AT_MOST) {
      if (heightMode == MeasureSpec.EXACTLY) {
        mWndWidth = (heightSize * videoWidth / (videoHeight == 0 ? 1 : videoHeight));
        mWndWidth = Math.min(mWndWidth, widthSize);
      } else {
        mWndWidth = widthSize;
      }
    } else if (widthMode == MeasureSpec.EXACTLY) {
      mWndWidth = widthSize;
    } else if (widthMode == MeasureSpec.UNSPECIFIED) {
      mWndWidth = videoWidth;
    }

    if (heightMode == MeasureSpec.AT_MOST) {
      if (widthMode == MeasureSpec.EXACTLY) {
        mWndHeight = (widthSize * videoHeight / (videoWidth != 0 ? videoWidth : 1));
        mWndHeight = Math.min(mWndHeight, heightSize);
      } else {
        mWndHeight = heightSize;
      }
    } else if (heightMode == MeasureSpec.EXACTLY) {
      mWndHeight = heightSize;
    } else if (heightMode == MeasureSpec.UNSPECIFIED) {
      mWndHeight = videoHeight;
    }

    // When both sides are only upper bounds, shrink one side so the box keeps the video's aspect
    // ratio. heightForWidth is the height that matches the current width, and widthForHeight is
    // the width that matches the current height. For example, a 1000x1000 bound with an 854x480
    // video gives heightForWidth = 562, so the height becomes 562.
    if (heightMode == MeasureSpec.AT_MOST && widthMode == MeasureSpec.AT_MOST) {
      int heightForWidth = (mWndWidth * videoHeight) / videoWidth;
      int widthForHeight = (mWndHeight * videoWidth) / videoHeight;

      if (heightForWidth < mWndHeight) {
        mWndHeight = heightForWidth;
      } else {
        mWndWidth = widthForHeight;
      }
    }

    mNormalWidth = mWndWidth;
    mNormalHeight = mWndHeight;
    // Ratio of view width to video width at zoom 1, e.g. 889 / 854 for the example above.
    mOriginalScale = mNormalWidth / videoWidth;
    setMeasuredDimension(mWndWidth, mWndHeight);
  }

  /**
   * Returns false and ignores the event when there is no player or no channels; otherwise it
   * always returns true, so the view keeps getting the rest of the gesture.
   */
  @Override public boolean onTouchEvent(MotionEvent event) {

    RichPlayer player = getPlayer();

    if (player == null) {
      return false;
    } else {
      if (this.playerFragment.getPlayer().core().getChannels().isEmpty()) {
        return false;
      } else {
        if (!canDrawOverlay) {
          // All three detectors see every event in normal mode; the switch below then adds the
          // panning bookkeeping.
          mScaleDetector.onTouchEvent(event);
          mGestureDetector.onTouchEvent(event);
          mPlayerTouchHandler.onTouchEvent(event);
        }
        final int viewWidth = this.getWidth();
        final int viewHeight = this.getHeight();
        // Touch position as a fraction of the view, e.g. x = 300 on a 1200-wide view gives 0.25;
        // only the overlay calls use it.
        float propX = event.getX() / viewWidth;
        float propY = event.getY() / viewHeight;
        final Player corePlayer = this.getPlayer().core();

        int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {

          case MotionEvent.ACTION_DOWN: {
            // Any touch first closes the extra-buttons panel if it is open.
            if (this.playerFragment.mMoreButtonLayout.getVisibility() == View.VISIBLE) {
              this.playerFragment.toggleViewVisibility(this.playerFragment.mMoreButtonLayout);
            }
            if (canDrawOverlay) {
              // The size is pushed only on DOWN; later MOVE and UP overlay calls rely on it.
              getPlayer().core().setViewSize(mRenderingId, this.getWidth(), this.getHeight());
              corePlayer.updateClickedPosDrawingOverlay(createMouseClickMsg(513, event.getX(),
                  event.getY()), propX, propY, this.getRenderingId());
            } else {
              mIsScaling = false;
              mLastTouchX = event.getX();
              mLastTouchY = event.getY();
              mActivePointerId = event.getPointerId(0);
            }
            break;
          }
          case MotionEvent.ACTION_MOVE: {
            if (canDrawOverlay) {
              corePlayer.updateClickedPosDrawingOverlay(
                  createMouseClickMsg(512, event.getX(), event.getY()), propX, propY,
                  this.getRenderingId());
            } else {
              final int pointerIndex = event.findPointerIndex(mActivePointerId);
              final float x = event.getX(pointerIndex);
              final float y = event.getY(pointerIndex);
              // Only move if the ScaleGestureDetector isn't processing a gesture.
              if (!mScaleDetector.isInProgress()) {
                // Panning only applies while zoomed; at zoom 1 the finger position is still
                // tracked so a later zoom starts from fresh deltas.
                if (getPlayer().core().getZoom(mRenderingId) != 1.0) {
                  final float dx = x - mLastTouchX;
                  final float dy = y - mLastTouchY;
                  // Offsets are the negated finger delta; computePan negates again, so a 30 px
                  // drag to the right moves the zoom by +30 px.
                  mLastxOffSet = -dx;
                  mLastyOffSet = -dy;
                  boundOffset();
                  computePan();
                }
              }
              mLastTouchX = x;
              mLastTouchY = y;
            }
            break;
          }
          case MotionEvent.ACTION_UP: {
            if (canDrawOverlay) {
              corePlayer.updateClickedPosDrawingOverlay(
                  createMouseClickMsg(514, event.getX(), event.getY()), propX, propY,
                  this.getRenderingId());
            } else {
              mActivePointerId = INVALID_POINTER_ID;
            }
            break;
          }
          case MotionEvent.ACTION_CANCEL: {
            if (canDrawOverlay) {
              corePlayer.updateClickedPosDrawingOverlay(
                  createMouseClickMsg(514, event.getX(), event.getY()), propX, propY,
                  this.getRenderingId());
            } else {
              mActivePointerId = INVALID_POINTER_ID;
            }
            break;
          }

          case MotionEvent.ACTION_POINTER_UP: {
            if (canDrawOverlay) {
              corePlayer.updateClickedPosDrawingOverlay(
                  createMouseClickMsg(514, event.getX(), event.getY()), propX, propY,
                  this.getRenderingId());
            } else {
              // Extract the index of the pointer that left the touch sensor
              final int pointerIndex =
                  (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
              final int pointerId = event.getPointerId(pointerIndex);
              if (pointerId == mActivePointerId) {
                // This was our active pointer going up. Choose a new
                // active pointer and adjust accordingly.
                final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                mLastTouchX = event.getX(newPointerIndex);
                mLastTouchY = event.getY(newPointerIndex);
                mActivePointerId = event.getPointerId(newPointerIndex);
              }
            }
            break;
          }
        }

        return true;
      }
    }
  }

  /**
   * Limits the pan to half the extra size gained by zooming. For example, a width of 1000 at zoom
   * 2 gives maxXOffset = (2000 - 1000) / 2 = 500, so a request of -700 becomes -500; at zoom 1
   * both limits are 0.
   */
  private void boundOffset() {

    float maxXOffset =
        (float) (mNormalWidth * getPlayer().core().getZoom(mRenderingId) - mNormalWidth) / 2.0f;
    float maxYOffset =
        (float) (mNormalHeight * getPlayer().core().getZoom(mRenderingId) - mNormalHeight) / 2.0f;

    if (mLastxOffSet > maxXOffset) {
      mLastxOffSet = maxXOffset;
    }
    if (mLastxOffSet < -maxXOffset) {
      mLastxOffSet = -maxXOffset;
    }
    if (mLastyOffSet > maxYOffset) {
      mLastyOffSet = maxYOffset;
    } else if (mLastyOffSet < -maxYOffset) {
      mLastyOffSet = -maxYOffset;
    }

    mXOffSet = mLastxOffSet;
    mYOffSet = mLastyOffSet;
  }

  /**
   * Skips all work when already at zoom 1; otherwise it clears pan and focus state before the core
   * resets, so the next pinch or drag starts clean.
   */
  public void resetZoom() {
    if (getPlayer().core().getZoom(mRenderingId) == 1.0) {
      return;
    }

    mXOffSet = 0;
    mYOffSet = 0;

    mLastxOffSet = 0;
    mLastyOffSet = 0;
    mLastFocusX = -1;
    mLastFocusY = -1;

    getPlayer().core().setViewSize(mRenderingId, this.getWidth(), this.getHeight());
    getPlayer().core().resetZoom(mRenderingId);
    invalidate();
  }

  /**
   * Sends the clamped pan to the core as a fraction of the view size. For example, an offset of
   * -30 on a 1000-wide view becomes panX = 30 and a move of 0.03; an offset of 0.4 becomes panX =
   * -0.4, raised to -1, so a move of -0.001.
   */
  public void computePan() {
    float panX = -mXOffSet;
    float panY = -mYOffSet;

    // Keep a move at least one pixel in each direction it has; an axis without a move stays still
    if (panX != 0 && panX < 1 && panX > -1) {
      panX = Math.copySign(1, panX);
    }
    if (panY != 0 && panY < 1 && panY > -1) {
      panY = Math.copySign(1, panY);
    }
    getPlayer().core().setViewSize(mRenderingId, this.getWidth(), this.getHeight());
    getPlayer().core().moveZoom(mRenderingId, panX / this.getWidth(),
        panY / this.getHeight());
  }

  /**
   * Logs and returns null when either the fragment or its player is missing, so callers that may
   * run early check for null first.
   */
  public RichPlayer getPlayer() {
    if (playerFragment == null) {
      Log.e(LOG_TAG, "mMainPlayer is NULL");
      return null;
    }
    if (playerFragment.getPlayer() == null) {
      Log.e(LOG_TAG, "mMainPlayer.mPlayer() is NULL");
      return null;
    } else {
      return playerFragment.getPlayer();
    }
  }

  /**
   * Keeps the core's idea of the view size in step with layout, before the superclass handles the
   * change.
   */
  @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    RichPlayer player = getPlayer();
    if (player != null) {
      player.core().setViewSize(mRenderingId, w, h);
    }
    super.onSizeChanged(w, h, oldw, oldh);
  }

  /**
   * Pinch zoom: each onScale sends the core the scale factor for that event with the focus as a
   * fraction of the view.
   */
  private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    @Override public boolean onScaleBegin(ScaleGestureDetector detector) {
      mLastFocusX = -1;
      mLastFocusY = -1;
      return true;
    }

    @Override public boolean onScale(ScaleGestureDetector detector) {

      if (getPlayer() == null) {
        return false;
      }

      mIsScaling = true;
      // The focus is taken only on the first scale event of a pinch and reused after that, so the
      // zoom stays centred on where the pinch began even if the fingers drift.
      if (mLastFocusX == -1) mFocusX = detector.getFocusX();
      if (mLastFocusY == -1) mFocusY = detector.getFocusY();
      mLastFocusX = mFocusX;
      mLastFocusY = mFocusY;

      float prop_focus_x = mFocusX / MainTextureView.this.getWidth();
      float prop_focus_y = mFocusY / MainTextureView.this.getHeight();

      // ScaleGestureDetector reports the change since the previous scale event, not since the
      // pinch began.
      double scale = mScaleDetector.getScaleFactor();

      getPlayer().core()
          .setViewSize(mRenderingId, MainTextureView.this.getWidth(), MainTextureView.this.getHeight());
      getPlayer().core().setZoom(mRenderingId, scale, prop_focus_x, prop_focus_y);

      invalidate();

      return true;
    }
  }

  /**
   * Handles single-finger gestures: scroll checks, double tap to reset zoom, and single tap to
   * toggle the controls.
   */
  private class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {
    MainTextureView mTextureView;

    public SwipeGestureDetector(MainTextureView mainTextureView) {
      mTextureView = mainTextureView;
    }

    /**
     * Every branch returns false, so scrolls are never consumed here; the checks only decide
     * whether canReplay is called, which needs no pinch, zoom 1 and a single pointer in both
     * events.
     */
    @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
        float distanceY) {
      if (getPlayer() == null) {
        return false;
      }
      if (MainTextureView.this.playerFragment.getPlayer().core().getChannels().isEmpty()) {
        return false;
      } else if (!MainTextureView.this.mScaleDetector.isInProgress()
          && !mIsScaling
          && getPlayer().core().getZoom(mRenderingId) == 1.0
          && e1.getPointerCount() <= 1
          && e2.getPointerCount() <= 1) {
        MainTextureView.this.playerFragment.getPlayer().core().canReplay();
        return false;
      }
      return false;
    }

    /**
     * Returning true marks the gesture as handled from its first touch.
     */
    @Override public boolean onDown(MotionEvent event) {
      return true;
    }

    /**
     * Resets zoom before telling the fragment, so the fragment sees the view at zoom 1.
     */
    @Override public boolean onDoubleTap(MotionEvent event) {
      if (getPlayer() == null) {
        return false;
      }
      resetZoom();
      playerFragment.onMainViewDoubleTapped(mTextureView);
      return true;
    }

    @Override public boolean onSingleTapUp(MotionEvent event) {
      if (getPlayer() == null) {
        return false;
      }
      // Only single-pointer taps toggle the controls, hiding them if shown and otherwise showing
      // them with auto-hide.
      if (event.getPointerCount() == 1) {
        if (playerFragment.mControlLayout.getVisibility() == View.VISIBLE) {
          playerFragment.hideControls();
        } else {
          playerFragment.showControlsWithAutoHide();
        }
        invalidate();
      }
      return true;
    }
  }

  /**
   * Reusable drawing helpers kept in one place so repeated draws can reuse filters and text
   * layouts instead of building new ones.
   */
  private class OnDrawVariables {

    ColorFilterCache mSecondaryColorFilter = new ColorFilterCache();

    ColorFilterCache mPrimaryColorFilter = new ColorFilterCache();

    LayoutCache mLayoutCache = new LayoutCache();
    LayoutCache mLayoutCacheButton = new LayoutCache();

    RectF mRect = new RectF();

    List<String> mLines = new ArrayList<>();

    public OnDrawVariables() {}

    public StaticLayout getStaticLayout(String text, int maxWidth, int textSize) {
      return mLayoutCache.getStaticLayout(text, maxWidth, textSize);
    }

    public StaticLayout getStaticLayoutButton(String text, int maxWidth, int textSize) {
      return mLayoutCacheButton.getStaticLayout(text, maxWidth, textSize);
    }

    /**
     * Keeps one SRC_IN filter and rebuilds it only when the colour changes; the null check covers
     * the first call, when mFilterColor is still 0.
     */
    public class ColorFilterCache {

      int mFilterColor;

      PorterDuffColorFilter mFilter;

      public PorterDuffColorFilter get(int filterColor) {
        if (filterColor != mFilterColor || mFilter == null) {
          mFilterColor = filterColor;
          mFilter = new PorterDuffColorFilter(mFilterColor, PorterDuff.Mode.SRC_IN);
        }
        return mFilter;
      }
    }

    private class LayoutCache {
      public String mStaticLayoutText;

      public int mStaticLayoutWidth;

      public int mStaticLayoutTextSize;

      public StaticLayout mStaticLayout;

      public LayoutCache() {}

      /**
       * Rebuilds the layout only when the text, width or size differs from the last call, and
       * otherwise returns the same instance. The text must not be null, since equals is called on
       * it.
       */
      public StaticLayout getStaticLayout(String text, int maxWidth, int textSize) {
        if (!text.equals(mStaticLayoutText)
            || maxWidth != mStaticLayoutWidth
            || textSize != mStaticLayoutTextSize) {
          mStaticLayout =
              new StaticLayout(text, mTextPaint, maxWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f,
                  false);
          mStaticLayoutText = text;
          mStaticLayoutWidth = maxWidth;
          mStaticLayoutTextSize = textSize;
        }
        return mStaticLayout;
      }
    }
  }

  /**
   * One shared set of drawing helpers for the view's whole life.
   */
  private OnDrawVariables mOnDraw = new OnDrawVariables();

  /**
   * Packs an action code and a position into one long: the action in bits 48 to 63, x in bits 16
   * to 31 and y in bits 0 to 15, each cut to 16 bits. For example, action 1 at x = 10.7, y = 20
   * gives (1 << 48) | (10 << 16) | 20, with x cut to 10.
   */
  public long createMouseClickMsg(long actionType, double x, double y) {
    int intx = 0xFFFF & (int) x;
    int inty = 0xFFFF & (int) y;
    return (0xFFFF & actionType) << 48 | (intx << 16) | inty;
  }
}
