package com.braderel.playerlib;
import android.Manifest;
import android.animation.ValueAnimator;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.DragEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import com.braderel.coreplayer.Player;
import com.braderel.coreplayer.PlayerTouchHandler;
import com.braderel.coreplayer.SeekbarTouchHandler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

public class MainPlayerFragment extends Fragment implements TimeLineView.OnTimeLineViewChangeListener, VOGOWifiManager.PlayerStatus, Player.EventListener, MarkerManager.OnClickListener, Player.InAppUIListener, PlayerTouchHandler.ScrollListener, MoreButtonsLayout.OnMoreButtonsLayoutListener, MultiMainView.MultiMainViewListener, View.OnDragListener, DrawingOverlayToolbarLayout.OnDrawingOverlayToolbarLayoutListener, DrawingOverlayWidthSelectorLayout.DrawingOverlayWidthSelectorLayoutListener, DrawingOverlaySettingsLayout.OnDrawingOverlaySettingsLayoutListener, ColorPickerLayout.OnColorPickerLayoutListener {

    /**
     * The tag begins with a non-printing character, so fragment lookups must use this constant
     * rather than a typed literal.
     */
    public final static String FRAGMENT_TAG = "\ufe0fMainPlayerFragment";
    private final static String LOG_TAG = MainPlayerFragment.class.getSimpleName();

    protected static final int PERMISSION_ID_FINE_LOCATION = 114;
    protected static final int PERMISSION_ID_WRITE_EXTERNAL_STORAGE = 112;
    private static final int  BACKGROUND_AUDIO_RENDERING= -100;
    /**
     * 2 * 60 * 1000 = 120000 ms, which is two minutes between location updates.
     */
    public static long locationUpdateInterval_ms = 2 * 60 * 1000;
    public static boolean isInForeground = false;
    private static boolean mShouldsetBackgroundAfterDelay = false;
    private static final String FRAGMENT_PDF_RENDERER_BASIC = "pdf_renderer_basic";

    private int screenWidth, screenHeight;
    public boolean mIsFullScreen = false;

    private boolean mIsFullScreenAllowed = false;
    private boolean mIsHeaderLayoutVisible = true;
    private boolean mIsBottomLayoutVisible = false;

    private boolean isArrowUp = true;

    private SensorStateChangeActions mSensorStateChanges;

    private RichPlayer mPlayer;
    private SeekbarTouchHandler mSeekbarTouchHandler;
    private TimeLineTouchHandler mTimeLineTouchHandler;
    private Timer controlViewTimer = new Timer();

    private MultiMainView mMainGridLayout = null;

    private List<ThumbnailView> mThumbnailViews = new ArrayList<>();

    private int runnableCounter = 0;

    ConstraintLayout mParentLayout;
    private ProgressBar mProgressBar;
    ConstraintLayout mSeekbarLayout;
    TouchListeningConstraintLayout mControlLayout;
    MoreButtonsLayout mMoreButtonLayout;
    ConstraintLayout mMarkerContainerView;
    private TextView mDebugTextView;
    private RelativeLayout mHeaderPaneLayout;

    private ImageButton mArrowBackButton,mArrowForwardButton, mMoreButton, mFullScreenButton, mToggleControlsLayoutButton;
    private ImageView mImageVogo;
    private ImageButton mPlayButton;
    private TimeLineView mTimeLineView;
    private View mArrowDownView;
    private ImageButton mCloseButton;
    private ImageButton mSeekForwardButton;
    private ImageButton mSeekBackButton;
    private FrameLayout mDocumentLayout;
    private ImageView mDocumentImage;

    private ImageButton mSlowMotionButton;

    protected FrameLayout getCurrentThumbnailPanel()
    {
        return mThumbnailListMode == ThumbnailListMode.VERTICAL ? mThumbnailVerticalScrollView : mThumbnailHorizontalScrollView;
    }

    protected void setCurrentThumbnailPanel(ThumbnailListMode nextListMode)
    {
        // Switching to the mode already in use is a no-op.
        if(nextListMode == mThumbnailListMode)
            return;
        if(mThumbnailListMode == ThumbnailListMode.VERTICAL)
        {
            // If the target panel is not inflated yet, nothing changes and the current panel stays
            // shown.
            if(mThumbnailHorizontalScrollView == null) return;
            // The incoming panel inherits the outgoing panel's visibility and alpha, so switching
            // orientation does not show or hide the thumbnails.
            mThumbnailHorizontalScrollView.setVisibility(mThumbnailVerticalScrollView.getVisibility());
            mThumbnailHorizontalScrollView.setAlpha(mThumbnailVerticalScrollView.getAlpha());
            // hide vertical list
            mThumbnailVerticalScrollView.setVisibility(View.INVISIBLE);
            mThumbnailVerticalScrollView.setAlpha(0);
        }
        else
        {
            if(mThumbnailVerticalScrollView == null) return;
            mThumbnailVerticalScrollView.setVisibility(mThumbnailHorizontalScrollView.getVisibility());
            mThumbnailVerticalScrollView.setAlpha(mThumbnailHorizontalScrollView.getAlpha());
            // hide horizontal list
            mThumbnailHorizontalScrollView.setVisibility(View.INVISIBLE);
            mThumbnailHorizontalScrollView.setAlpha(0);
        }
    }

    protected LinearLayout getCurrentThumbnailLinearLayout()
    {
        return mThumbnailListMode == ThumbnailListMode.VERTICAL ? mThumbnailVerticalLayout : mThumbnailHorizontalLayout;
    }

    private ImageButton mButtonsToggleScroll;

    private View mBottomLogoLinearLayout;

    private LinearLayout mThumbnailHorizontalLayout;
    private LinearLayout mThumbnailVerticalLayout;

    private TouchListeningHorizontalScrollView mThumbnailHorizontalScrollView;
    private TouchListeningScrollView mThumbnailVerticalScrollView;

    private TextView mControlSyncLabel;
    private TextView mSyncLabel;
    private TextView mSyncLabelComplement;
    private ViewGroup mSyncLabelContainer;

    private MarkerManager mMarkerManager;

    private LinearLayoutCompat mControlButtonsBar, mLoopLinearLayout;

    private ImageButton mCloseDrawingToolbarButton;
    private ImageButton mToggleDrawingOverlaySettingsButton;
    private LinearLayoutCompat mDrawingLinearLayout;

    private DrawingOverlayToolbarLayout mDrawingOverlayToolbarLayout;
    private LinearLayout mDrawingOverlayToolbarRootLayout;
    private DrawingOverlaySettingsLayout mDrawingOverlaySettingsLayout;
    private DrawingOverlayWidthSelectorLayout mDrawingOverlayWidthSelector;
    private ColorPickerLayout mColorPickerLayout;

    private ProgressBar mWaitingMessageProgressBar;
    private TextView mWaitingMessageTextView;
    private TextView mRequestTextView;
    private View mWaitingMessageContainerView;
    private View mMainBackgroundView;
    private GradientDrawable mWaitingBackground;
    private GradientDrawable mCloseBackground;

    private VOGOWifiManager mVogoWifiManager;
    private Handler mMainLoopHandler;

    private String mBackgroundNotificationMessage;
    private String mConnectingText;
    private String mNotConnectedText;
    private String mQuitQuestionText;
    private String mDialogIconPath;
    private String mOtherPreferredSsid;
    private String mPlayerTitle;
    private String mVogoEventsBaseUrl;

    private Player.State mSavedState;
    private int[] mainTextureChannelIds;
    private int[] mainTextureRenderingIds;
    Bundle storeExtras;

    private enum ThumbnailListMode {
        HORIZONTAL,
        VERTICAL
    }

    private enum SensorStateChangeActions {
        WATCH_FOR_LANDSCAPE_CHANGES, SWITCH_FROM_LANDSCAPE_TO_STANDARD, WATCH_FOR_POTRAIT_CHANGES, SWITCH_FROM_POTRAIT_TO_STANDARD
    }

    private ThumbnailListMode mThumbnailListMode = ThumbnailListMode.HORIZONTAL;
    private OrientationEventListener orientationEventListener;
    private OrientationEventListener sensorEvent;

    /**
     * This is 16 / 9.
     */
    private double viewAspetRatio = 1.7777777777777777;
    private boolean mMarkerControlsEnabled = false;
    private String mBackgroundImagePath = "";
    private int mPrimaryColor = ConfigAppUi.VOGO_BLUE;
    private int mSecondaryColor = -1;
    private boolean mIsDefaultTextHidden = false;
    private boolean m_withwithBackgroundAudio = false;
    private boolean m_withBackgroundReception = false;
    private int mScreenOrientation = -1;
    private boolean mIsEventGeoblocked = false;
    private boolean mIsStandalone = false;
    private int mScreenOrientationOnCreate = 1;
    private boolean shouldResetStartParams = true;
    private boolean mShouldShowThumbnailsOnRenderingCreated = true;
    private int mPaymentInProgressChannelId = -1;
    private ThumbnailView.ThumbnailMode thumbnailMode = ThumbnailView.ThumbnailMode.Video;
    private long mOnResumeLastCallTimestamp = 0;
    long lastLocationUpdateTime = 0;
    private boolean isGeoBlocked = false;
    private boolean bShouldUpdateDrawingAfterRotation = false;
    private boolean isMoreButtonsVisible = false;
    private boolean isDrawingOverlayToolbarVisible = false;
    private boolean isDrawingOverlaySettingsVisible = false;
    private boolean isDrawingOverlayWidthSelectorVisible = false;
    private boolean isDrawingOverlayColorSelectorVisible = false;
    private boolean showControlsWhenDrawingMode = false;
    private String geoBlockedWaitingText = "Mise \u00e0 jour de votre position GPS\nNous v\u00e9rifions que vous \u00eates au stade\nVeuillez patienter ...";

    // Periodically refreshes the device location
    private Runnable mUpdateLocationRunnable = new Runnable() {
        @Override
        public void run() {
            updateLocation();
            // The runnable reschedules itself, so there is one location update every
            // locationUpdateInterval_ms until it is removed from the handler.
            mMainLoopHandler.postDelayed(this, locationUpdateInterval_ms);
        }
    };

    // UI loop: every 50 ms updates the timeline slider, every third tick the labels, stats and markers
    private Runnable mUiUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            if (mPlayer != null) {
                // runnableCounter cycles through 0, 1, 2. Tick 0 refreshes the labels, stats, RSSI
                // and markers, so that work runs about every 150 ms while the slider moves every
                // 50 ms.
                if (runnableCounter % 3 == 0) {
                    updateSyncLabel();
                    if (ConfigAppUi.m_bDisplayStatistics != 0) updateStats();
                    ConfigAppUi.currentRSSI = mVogoWifiManager.getRSSI();
                    // Resetting here and incrementing below makes the next value 1, not 0, so the
                    // slow work stays on every third tick.
                    if (runnableCounter != 0) runnableCounter = 0;
                    refreshMarkers();
                }
                runnableCounter++;
                if (mTimeLineTouchHandler != null) mTimeLineTouchHandler.updateTimelineSlider();
            }
            // This reposts even when mPlayer is null, so the loop keeps running until its
            // callbacks are removed from mMainLoopHandler.
            mMainLoopHandler.postDelayed(this, 50);
        }
    };

    private int m_iNbDebugTrick = 0;
    private long m_LastDebugTrickTime = 0;
    boolean mIsLoaderVisible = false;
    private Map<Integer, VOGOWifiManager.PermissionHandler> mPermissionHandlers = new HashMap<>();
    private boolean m_alreadyAskedMediaStoragePermissions = false;
    private boolean bIsPdfFramentVisible = false;
    long mLastRequestedPosition = 0;

    // Hides the controls unless a payment is in progress
    private Runnable mAutoHideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            // -1 means no payment in progress. While a payment is in progress, the controls stay
            // visible.
            if (getPlayer() != null && mPaymentInProgressChannelId == -1) hideControls(500);
        }
    };

    private Runnable mControlVisibilityAnimationRunnable = null;
    private Runnable mControlViewVisibilityAnimationRunnable = null;
    private ValueAnimator mCurrentAlphaAnimation = null;
    private ValueAnimator mCurrentControlViewAlphaAnimation = null;


    @Override
    public void onMainDisplayModeChange() {
        updateDynamicallyThumbnailMode();
    }

    @Override
    public void onMosaicModeChange(boolean isMosaic) {
        // In mosaic mode the constraints change and the navigation arrows are hidden. They come
        // back when mosaic mode is left.
        updateConstraints(isMosaic);
        updateArrowVisibility(!isMosaic);
    }

    @Override
    public void onBeginMainViewsAddOrRemove() {
        updateSelectedThumbnail();
    }

    @Override
    public void onFinishMainViewsAddOrRemove() {

        if (mMainGridLayout != null) {
            MainTextureView firstMainView = mMainGridLayout.getMainViewAtIndex(0);
            // The drawing toolbar always targets the rendering id of the first main view after
            // views are added or removed.
            if (firstMainView != null) mDrawingOverlayToolbarLayout.setCurrentRenderingId(firstMainView.getRenderingId());
        }
    }

    @Override
    public boolean onDrag(View view, DragEvent event) {
        int dragEvent = event.getAction();

        switch (dragEvent) {
            case DragEvent.ACTION_DRAG_ENTERED:
                Log.d("DragEvent","DragEvent: DragEvent.ACTION_DRAG_ENTERED");
                break;

            case DragEvent.ACTION_DRAG_LOCATION:
                Log.d("DragEvent","DragEvent: DragEvent.ACTION_DRAG_LOCATION");
                updateGridLayoutUI(true);
                break;

            case DragEvent.ACTION_DRAG_EXITED:
                updateGridLayoutUI(false);
                Log.d("DragEvent","DragEvent: DragEvent.ACTION_DRAG_EXITED : ");

                break;

            case DragEvent.ACTION_DRAG_ENDED:
                updateGridLayoutUI(false);
                break;

            case DragEvent.ACTION_DROP:
                updateGridLayoutUI(false);

                // Gets the item containing the dragged data
                View draggedView = (View) event.getLocalState();
                if (draggedView == null) break;

                int channelId = 0;
                Object tag = draggedView.getTag();
                // This unboxing cast requires the dragged view's tag to be an Integer channel id.
                // Any other tag type throws ClassCastException.
                if (tag != null) channelId = (int) tag;
                else break;

                final int channelId2 = channelId;
                MainPlayerFragment fragment = this;
                // The add is posted to the main loop, so the grid changes after this drag event
                // has finished dispatching.
                mMainLoopHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mMainGridLayout.addVideoToMultiMain(channelId2, getPlayer().core(),fragment, fragment);
                    }
                });

                break;

            // ACTION_DRAG_STARTED falls through to default. Returning true for it is what keeps
            // this view receiving the rest of the drag events.
            case DragEvent.ACTION_DRAG_STARTED:
                Log.d("DragEvent","DragEvent: DragEvent.ACTION_DRAG_STARTED");
            default:
                break;
        }
        // Every action is reported as handled, including a drop with no local state or no tag.
        return true;
    }

    private void updateGridLayoutUI(boolean isDragEntered) {

        // The 2 px padding lets the background colour show as a border around the grid while a
        // drag is over it.
        int border_width_px = (isDragEntered) ? 2 : 0;

        int background_color = (isDragEntered) ? getResources().getColor(R.color.vogoblue) : getResources().getColor(R.color.black);

        mMainGridLayout.setBackgroundColor(background_color);
        mMainGridLayout.setPadding(border_width_px,border_width_px,border_width_px,border_width_px);
    }

    @Override
    public void setStartAndEndLoopTimestamps(long startLoopTimestamp, long endLoopTimestamp) {
        mTimeLineView.setStartAndEndLoopTimestamps(startLoopTimestamp, endLoopTimestamp);
    }

    @Override
    public void onRecordButtonDidClick() {
        android.util.Log.d(LOG_TAG, "recordButtonDidClick");
        // On API 28 and lower, writing to shared storage needs WRITE_EXTERNAL_STORAGE. Clearing
        // the flag makes checkMediaPermissions ask again. Nothing is recorded on this tap, so the
        // user has to tap again after granting.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && !ToolKitExtended.hasPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            m_alreadyAskedMediaStoragePermissions = false;
            checkMediaPermissions();
            return;
        }
        toggleRecordAndShare();
    }

    @Override
    public void onMarkerClicked() {
        mMarkerManager.setMarkers(mPlayer.core().getMarkers());
    }

    @Override
    public void setCurrentPosition(long currentPositionInSeconds) {
        mTimeLineView.setCurrentPosition(currentPositionInSeconds);
    }

    @Override
    public void onDrawingActive(boolean isDrawing) {
        updateHeaderAndBottomVisibilty();
        if(isLandscape(getContext())) hideControls(0);

        // Drawing on the grid is allowed only while the settings layout is hidden.
        boolean isColorSelectorVisible = mDrawingOverlaySettingsLayout.getVisibility() == View.VISIBLE ? true : false;
        mMainGridLayout.setCanDrawingOverlay(!isColorSelectorVisible && isDrawing);
        if(isDrawing) mMoreButtonLayout.setVisibility(View.GONE);

        // Playback is paused by setting speed 0 whenever drawing starts.
        if (isDrawing && mPlayer.core().getSpeed() != 0) mPlayer.core().setSpeed(0);

        mPlayer.core().toggleDrawingOverlayParam((boolean) (isDrawing));

        mDrawingOverlayToolbarLayout.applyDrawingOverlaysParamsFromLocalStorage();
        mDrawingOverlayToolbarRootLayout.setVisibility(isDrawing ? View.VISIBLE : View.GONE);
    }

    public void updateDrawingLayoutsPositions(final boolean isWidthSelector) {

        final View view = isWidthSelector ? mDrawingOverlayWidthSelector : mColorPickerLayout;
        boolean isVisible = view.getVisibility() == View.VISIBLE;
        final ImageButton updateLayoutButton = isWidthSelector ? mDrawingOverlayToolbarLayout.getDrawSelectedWidthButton() : mDrawingOverlayToolbarLayout.getDrawColorSelectButton();

        if (!isVisible) return;

        // This is deferred with post so that getWidth and getHeight return laid-out sizes rather
        // than 0 for a view that just became visible.
        view.post(new Runnable() {
            @Override
            public void run() {
                int viewSelectorWidth = view.getWidth();
                // Half the height difference centres the selector on its button. For example, a 48
                // px button and a 120 px selector give (48 - 120) * 0.5 = -36.
                int btnHeightDiff = (int) ((updateLayoutButton.getHeight() - view.getHeight()) * 0.5);

                int scrollPosition = mDrawingOverlayToolbarLayout.getScrollPosition();
                // A nonzero scroll offset is raised to at least the toolbar root's top. A zero
                // offset stays 0.
                scrollPosition = (scrollPosition != 0) ? Math.max(mDrawingOverlayToolbarLayout.getScrollPosition(), mDrawingOverlayToolbarRootLayout.getTop()) : 0;

                int widthLayoutLeftPos = (int) (mDrawingOverlayToolbarRootLayout.getLeft() + mDrawingOverlayToolbarRootLayout.getTranslationX());
                int widthLayoutTopPos = (int) (mDrawingOverlayToolbarRootLayout.getTop() + mDrawingOverlayToolbarRootLayout.getTranslationY() - scrollPosition ) + mDrawingOverlayToolbarLayout.getTop() + updateLayoutButton.getTop() + btnHeightDiff;

                // The selector goes to the left of the toolbar by default.
                int realLeft = widthLayoutLeftPos - viewSelectorWidth;
                // If placing it on the left would go past the left edge, it goes on the right
                // instead. For example, a toolbar at left 100 with a 150 px selector gives -50, so
                // it moves to 100 + toolbar width.
                realLeft = realLeft < 0 ? widthLayoutLeftPos + mDrawingOverlayToolbarRootLayout.getWidth() : realLeft;
                // The selector is never placed above the toolbar root's top edge.
                int realTop = Math.max(mDrawingOverlayToolbarRootLayout.getTop(), widthLayoutTopPos);


                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                // The position is applied as top and left margins, so the parent must lay this
                // view out from its top-left corner.
                mlp.setMargins(realLeft, realTop, 0, 0);
                view.setLayoutParams(mlp);
            }
        });
    }

    @Override
    public void onShowWidthSelectorLayout(DrawingOverlayWidthSelectorLayout.CircleSelected circleSelected) {

        if (circleSelected != null) mDrawingOverlayWidthSelector.selectCircle(circleSelected);
        toggleViewVisibility(mDrawingOverlayWidthSelector);
        // The position is updated after toggling, and updateDrawingLayoutsPositions does nothing
        // if the selector ended up hidden.
        updateDrawingLayoutsPositions(true);
    }

    @Override
    public void onTakeScreenshotBegin() {
        // This uses the same permission rule as recording: without the permission on API 28 or
        // lower, no snapshot is taken on this call.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && !ToolKitExtended.hasPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            m_alreadyAskedMediaStoragePermissions = false;
            checkMediaPermissions();
            return;
        }

        String path = getPath(false);
        mPlayer.core().takeSnapshot(path);

        // The lookahead split keeps "/vogo" at the start of the second piece. For example,
        // "/storage/x/vogo/a.jpg" gives ["/storage/x", "/vogo/a.jpg"], and stripping the slashes
        // gives "vogoa.jpg". The path must contain "/vogo" after its first character; otherwise
        // there is no second piece and index 1 throws.
        String[] trimmedPath = path.split("(?=/vogo)");
        saveMediaToGallery(this.getContext(), trimmedPath[1].replace("/",""), path, false);

        Toast.makeText(this.getContext(), getString(R.string.snapShotCreated), Toast.LENGTH_LONG).show();
    }

    @Override
    public void openColorPicker() {
        toggleViewVisibility(mColorPickerLayout);
        updateDrawingLayoutsPositions(false);
    }

    @Override
    public void onDrawingToolScrolling() {
        // This keeps whichever selector is open aligned with the toolbar while it scrolls. The
        // width selector is checked first.
        if (mDrawingOverlayWidthSelector != null && mDrawingOverlayWidthSelector.getVisibility() == View.VISIBLE) updateDrawingLayoutsPositions(true);
        else if (mColorPickerLayout != null && mColorPickerLayout.getVisibility() == View.VISIBLE) updateDrawingLayoutsPositions(false);
    }

    @Override
    public void onDrawingOverlayWidthSelectionChanged(int newDrawWidth) {
        mPlayer.core().setDrawOverlayDrawWidth(newDrawWidth);
        mDrawingOverlayToolbarLayout.setSelectedWidth(newDrawWidth);
        mDrawingOverlayWidthSelector.setVisibility(View.GONE);
    }

    @Override
    public void onCloseDrawingOverlaySettingLayout() {
        mDrawingOverlaySettingsLayout.setVisibility(View.GONE);
        // When the settings panel closes, drawing permission is recomputed from canDraw() rather
        // than restored to its earlier value.
        mMainGridLayout.setCanDrawingOverlay((boolean) (canDraw()));
    }

    @Override
    public void onColorSelected(String colorValue) {
        mDrawingOverlayToolbarLayout.setDrawingSelectedColor(colorValue);
        mColorPickerLayout.setVisibility(View.GONE);
    }

    RichPlayer getPlayer() {
        return mPlayer;
    }

}
