package com.braderel.playerlib;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.braderel.coreplayer.Channel;
import com.braderel.coreplayer.Player;
import com.braderel.coreplayer.PlayerTouchHandler;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Player screen that binds to the PlayerService player in onResume and moves it to a background
 * state in onPause; it listens to the timeline, wifi, markers, touch scrolling and the drawing
 * overlay controls.
 */
public class MainPlayerFragment extends Fragment
        implements TimeLineView.OnTimeLineViewChangeListener,
        VOGOWifiManager.PlayerStatus,
        Player.EventListener,
        MarkerManager.OnClickListener,
        Player.InAppUIListener,
        PlayerTouchHandler.ScrollListener,
        MoreButtonsLayout.OnMoreButtonsLayoutListener, MultiMainView.MultiMainViewListener, View.OnDragListener, DrawingOverlayToolbarLayout.OnDrawingOverlayToolbarLayoutListener, DrawingOverlayWidthSelectorLayout.DrawingOverlayWidthSelectorLayoutListener, DrawingOverlaySettingsLayout.OnDrawingOverlaySettingsLayoutListener, ColorPickerLayout.OnColorPickerLayoutListener {

    /* Static */
    public static boolean isInForeground;

    /**
     * Static, so shared by all instances; used both as the repost delay of location polling and as
     * the minimum gap between forwarded fixes once buffering has started.
     */
    public static long locationUpdateInterval_ms;

    /* Const */
    private static final String LOG_TAG;
    /**
     * Static, so any instance's onStart cancels a removal scheduled by another.
     */
    private static boolean mShouldsetBackgroundAfterDelay;

    private int screenHeight;

    private int screenWidth;

    // UI Elements
    private Handler mMainLoopHandler;
    private boolean mIsHeaderLayoutVisible = true;
    private boolean mIsBottomLayoutVisible = false;

    ConstraintLayout mParentLayout;

    MoreButtonsLayout mMoreButtonLayout;
    private TimeLineView mTimeLineView;
    private DrawingOverlayWidthSelectorLayout mDrawingOverlayWidthSelector;
    private DrawingOverlaySettingsLayout mDrawingOverlaySettingsLayout;
    private ColorPickerLayout mColorPickerLayout;

    private RichPlayer mPlayer;
    private MarkerManager mMarkerManager;
    private VOGOWifiManager mVogoWifiManager;
    // Use to display one channel or a grid of 4 channels
    private MultiMainView mMainGridLayout = null;
    private List<ThumbnailView> mThumbnailViews = new ArrayList<>();
    private Player.State mSavedState;
    private int runnableCounter = 0;
    private boolean mMarkerControlsEnabled = false;
    private boolean m_withBackgroundReception = false;
    /**
     * -1 means no forced orientation; 0 requests landscape, other values portrait.
     */
    private int mScreenOrientation = -1;

    private boolean mIsEventGeoblocked = false;
    private int mScreenOrientationOnCreate = Configuration.ORIENTATION_PORTRAIT;
    private boolean shouldResetStartParams = true;
    private boolean mShouldShowThumbnailsOnRenderingCreated = true;
    private int mainTextureRenderingIds[];
    private int mainTextureChannelIds[];
    /**
     * -1 while no payment is in progress; kept across saved instance state.
     */
    private int mPaymentInProgressChannelId = -1;
    private ThumbnailView.ThumbnailMode thumbnailMode = ThumbnailView.ThumbnailMode.Video;
    private long mOnResumeLastCallTimestamp = 0;


    Bundle storeExtras; // this will be updated only in the onCreate
    long lastLocationUpdateTime = 0;
    private ImageButton mCloseButton;
    private boolean isGeoBlocked = false;
    private LinearLayout mDrawingOverlayToolbarRootLayout;

    private boolean bShouldUpdateDrawingAfterRotation = false;

    private boolean isMoreButtonsVisible = false;
    private boolean isDrawingOverlayToolbarVisible = false;
    private boolean isDrawingOverlaySettingsVisible = false;
    private boolean isDrawingOverlayWidthSelectorVisible = false;
    private boolean isDrawingOverlayColorSelectorVisible = false;
    private boolean showControlsWhenDrawingMode = false;

    private String geoBlockedWaitingText = "Mise \u00e0 jour de votre position GPS\nNous v\u00e9rifions que vous \u00eates au stade\nVeuillez patienter ...";

    private ImageButton mSeekBackButton;
    private ImageButton mSeekForwardButton;
    private ImageButton mArrowForwardButton;
    private ImageButton mArrowBackButton;
    private View mBottomLogoLinearLayout;
    private RelativeLayout mHeaderPaneLayout;

    private Runnable mUpdateLocationRunnable = new Runnable() {
        @Override
        public void run() {
            updateLocation();
            // The runnable reposts itself every interval until onPause removes it; a zero interval
            // reposts without delay.
            mMainLoopHandler.postDelayed(this, locationUpdateInterval_ms);
        }
    };

    private boolean bIsPdfFramentVisible = false;


    private void updateConstraints(boolean isInFullscreen) {
        ConstraintSet set = new ConstraintSet();
        set.clone(mParentLayout);

        // we want to update the landscape layout params if it's in fullscreen or if only one panel
        boolean updateLandscape = (isInFullscreen || (mThumbnailViews != null && mThumbnailViews.size() <= 1));
        int current_panel_id = getCurrentThumbnailPanel().getId();

        if (isLandscape(getContext())) {
            // In ConstraintSet 0 is MATCH_CONSTRAINT, -2 WRAP_CONTENT and -1 MATCH_PARENT.
            set.constrainWidth(current_panel_id, updateLandscape ? 0 : -2);

        } else {
            boolean oneColumnLayout = (mMainGridLayout.isMultiMainMode() || !isVideoMode());
            // Heights here are pixels; 1 collapses the panel when it is fullscreen or holds at
            // most one thumbnail.
            int thumbMaxHeight = (updateLandscape ? 1 : 160);
            set.constrainWidth(current_panel_id, updateLandscape ? 0 : -1);
            if (oneColumnLayout) {
                set.constrainHeight(current_panel_id, thumbMaxHeight);
                set.connect(R.id.controlLayout, ConstraintSet.BOTTOM,
                        R.id.thumbnailHorizontalScrollView, ConstraintSet.TOP, 0);
                set.connect(current_panel_id, ConstraintSet.START, mArrowBackButton.getId(), ConstraintSet.START, 16);
                set.connect(current_panel_id, ConstraintSet.START, mArrowForwardButton.getId(), ConstraintSet.START, 16);
            } else {
                set.connect(current_panel_id, ConstraintSet.START, mParentLayout.getId(), ConstraintSet.START);
                set.connect(current_panel_id, ConstraintSet.END, mParentLayout.getId(), ConstraintSet.START);
                // Height of two stacked 16:9 thumbnails, each half the grid width; e.g. width 1080
                // gives 540 / 1.777 = 303, doubled to 606. The cast truncates before doubling, so
                // the result is always even.
                int maxThumbHeight = (int) (mMainGridLayout.getWidth() / 2 / (16.0 / 9)) * 2;
                set.constrainMaxHeight(current_panel_id, maxThumbHeight);
                set.connect(R.id.controlLayout, ConstraintSet.BOTTOM,
                        R.id.thumbnailVerticalScrollView, ConstraintSet.TOP, 0);
            }
        }

        set.applyTo(mParentLayout);
    }

    private void updateArrowVisibility(boolean shouldDisplay) {
        int visibility = shouldDisplay ? View.VISIBLE : View.GONE;

        if (mArrowForwardButton != null) {
            mArrowForwardButton.setVisibility(visibility);
        }

        if (mArrowBackButton != null) {
            mArrowBackButton.setVisibility(visibility);
        }
    }

    private void updateHeaderAndFooterConstraints() {
        // The navigation arrows show only outside video mode.
        updateArrowVisibility(!isVideoMode());

        mBottomLogoLinearLayout.setVisibility(mIsBottomLayoutVisible ? View.VISIBLE : View.GONE);

        boolean isControlLayoutVisible = getCurrentThumbnailPanel().getVisibility() == View.VISIBLE;
        // The header shows only when its flag is set and the thumbnail panel is visible.
        mHeaderPaneLayout.setVisibility((mIsHeaderLayoutVisible && isControlLayoutVisible) ? View.VISIBLE : View.GONE);

        ConstraintSet set = new ConstraintSet();
        set.clone(mParentLayout);

        // Posted so the close button has been measured; the logo gets right padding equal to its
        // width so the two do not overlap.
        mCloseButton.post(() -> {
            int sourceLayoutId = isLandscape(getContext()) ? R.id.logo_linear_layout : R.id.top_logo_linear_layout;
            View logoLayout = getView().findViewById(sourceLayoutId);

            if (logoLayout != null && getContext() != null)
                logoLayout.setPadding(0, Utils.dpToPx(getContext(), 6), mCloseButton.getWidth(), 0);
        });

        set.applyTo(mParentLayout);
    }

    /**
     * Reports Stopped while no player or core is bound, so callers need no null checks.
     */
    private Player.State currentState() {
        if (getPlayer() != null && getPlayer().core() != null) {
            return getPlayer().core().getState();
        }
        return Player.State.Stopped;
    }

    public void updateLocation() {
        // Starting one interval in the past makes the first callback pass the interval check at
        // once, e.g. interval 5000 ms at time T gives a stored T-5000, so now minus last is at
        // least 5000.
        lastLocationUpdateTime = new Date().getTime() - locationUpdateInterval_ms;
        LocationService.startLocationUpdates(getActivity(), new LocationService.LocationCallbackWrapper() {
            @Override
            public void onGetLocation(Location location) {
                long now = new Date().getTime();
                // before buffering every location is forwarded, afterwards at most once per interval
                long minInterval = currentState().ordinal() < Player.State.Buffering.ordinal() ? 0 : locationUpdateInterval_ms;
                if (minInterval <= now - lastLocationUpdateTime) {
                    if (location != null) {
                        double longitude = location.getLongitude();
                        double latitude = location.getLatitude();
                        boolean isFullAccuracy = PermissionsManager.getAccuracy(getActivity())
                                == PermissionsManager.LocationAccuracyMode.FULL;
                        if (getPlayer() != null && getPlayer().core() != null) {
                            getPlayer().core().setGpsCoordinates(latitude, longitude, isFullAccuracy);
                        }
                    }
                    // The timestamp advances even when the location is null, so a null fix still
                    // uses up the interval.
                    lastLocationUpdateTime = now;
                }
            }
        }, Looper.getMainLooper());
    }

    private void checkUserLocationAccuracy() {
        if (mIsEventGeoblocked) {
            Log.d("mIsEvent", "checkUserLocationAccuracy");
            PermissionsManager.LocationAccuracyMode accuracy = PermissionsManager.getAccuracy(getContext());
            // Only reduced or no location accuracy triggers a permission check, and only for
            // geoblocked events.
            switch (accuracy) {
                case REDUCED:
                case NONE:
                    checkLocationPermission();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log.d(LOG_TAG, "============= onCreate =============");
        super.onCreate(savedInstanceState);

        mMainLoopHandler = new Handler(Looper.getMainLooper());

        readExtras(getArguments());
        storeExtras = new Bundle(getArguments());
        setRetainInstance(true); // prevent the fragment to be recreated on rotation
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(LOG_TAG, "============= onCreateView  ===============");

        return inflater.inflate(R.layout.main_player_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        Log.d(LOG_TAG, "============= onViewCreated  ===============");

        super.onViewCreated(view, savedInstanceState);
        shouldResetStartParams = true;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;

        Long savedTimelineTotalTimeMs = null;

        if (savedInstanceState != null) {
            // Restoring from saved state keeps the current start params and triggers a redraw of
            // the drawing overlay below.
            shouldResetStartParams = false;
            mShouldShowThumbnailsOnRenderingCreated = true;

            mPaymentInProgressChannelId = savedInstanceState.getInt(InstanceStateKeys.PAYMENT_IN_PROGRESS_CHANNEL_ID);

            mSavedState = Player.State.fromInt(savedInstanceState.getInt(InstanceStateKeys.SAVED_STATE));

            isGeoBlocked = savedInstanceState.getBoolean(InstanceStateKeys.IS_GEO_BLOCKED);
            savedTimelineTotalTimeMs = savedInstanceState.getLong(InstanceStateKeys.TIMELINE_TOTAL_TIME_MS);
            mainTextureRenderingIds = savedInstanceState.getIntArray(InstanceStateKeys.MAIN_TEXTURE_RENDERING_IDS);
            mainTextureChannelIds = savedInstanceState.getIntArray(InstanceStateKeys.MAIN_TEXTURE_CHANNEL_IDS);
            bShouldUpdateDrawingAfterRotation = true;
            isMoreButtonsVisible = savedInstanceState.getBoolean(InstanceStateKeys.MORE_BUTTONS_VISIBLE);
            isDrawingOverlayToolbarVisible = savedInstanceState.getBoolean(InstanceStateKeys.DRAWING_OVERLAY_TOOLBAR_VISIBLE);
            isDrawingOverlaySettingsVisible = savedInstanceState.getBoolean(InstanceStateKeys.DRAWING_OVERLAY_SETTINGS_VISIBLE);
            isDrawingOverlayWidthSelectorVisible = savedInstanceState.getBoolean(InstanceStateKeys.DRAWING_OVERLAY_WIDTH_VISIBLE);
            isDrawingOverlayColorSelectorVisible = savedInstanceState.getBoolean(InstanceStateKeys.DRAWING_OVERLAY_COLORS_VISIBLE);
            showControlsWhenDrawingMode = savedInstanceState.getBoolean(InstanceStateKeys.SHOW_CONTROLS_WHEN_IN_DRAWING_MODE);
        }

        // The localized resource replaces the default waiting text before the UI is built.
        geoBlockedWaitingText = getResources().getString(R.string.geo_blocked_waiting_msg);
        setupUI(savedTimelineTotalTimeMs, thumbnailMode);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        Log.d(LOG_TAG, "============= onActivityCreated  ===============");

        super.onActivityCreated(savedInstanceState);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Orientation at creation, compared later in setForegroundState.
        mScreenOrientationOnCreate = getResources().getConfiguration().orientation;
        if (mustLaunchCgu()) {
            showCguFragment(mScreenOrientation);
        } else {
            repostToRemoteIfNecessary();
        }
        // -1 leaves orientation to the system; 0 forces landscape, any other value portrait.
        if (mScreenOrientation != -1) {
            getActivity().setRequestedOrientation((mScreenOrientation == 0) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onStart() {
        Log.d(LOG_TAG, "============= onStart  ===============");
        super.onStart();

        toggleSystemBarsVisibility(isLandscape(getContext()));

        // A new wifi manager is created on every start; onConnectedToPlayer starts it and onStop
        // stops it.
        mVogoWifiManager = createWifiManager();
        // The UI update runnable is started here and removed in onStop, where runnableCounter is
        // also reset.
        mMainLoopHandler.post(mUiUpdateRunnable);

        PlayerService.setShouldNotStop();
        // Clears the static flag so a pending delayed surface removal does nothing.
        mShouldsetBackgroundAfterDelay = false;

        checkUserLocationAccuracy();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "============= onResume ============= ");
        isInForeground = true;
        NetworkState.shared().currentNetworkState.onUserInBackInTheApplication();

        // Location polling runs only between onResume and onPause.
        mMainLoopHandler.post(mUpdateLocationRunnable);

        if (PlayerService.getPlayer() != null) {
            onConnectedToPlayer();
            // The configuration update waits 500 ms and is skipped if the player was unbound in
            // the meantime.
            mMainLoopHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mPlayer == null) {
                        return;
                    }
                    updateConfiguration(mPlayer.core().getConfiguration(), true);
                }
            }, 500);

        } else {
            startAndWaitService();
        }

        // getState uses this timestamp to decide how long to report the restored state.
        mOnResumeLastCallTimestamp = System.currentTimeMillis();
        if (mPlayer != null) {
            updateVideoViews(mPlayer.core().isReceptionTimeout());
        }

    }

    @Override
    public void onPause() {
        Log.d(LOG_TAG, "============= onPause =============");
        isInForeground = false;

        // A visible PDF child fragment is popped when the screen pauses.
        if (bIsPdfFramentVisible) {
            getChildFragmentManager().popBackStack();
            bIsPdfFramentVisible = false;
        }

        if (mPlayer != null) {
            setBackgroundState();
        }
        mMainLoopHandler.removeCallbacks(mUpdateLocationRunnable);
        LocationService.stopLocationUpdates(getActivity());
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Index 0 holds rendering ids and index 1 channel ids; onViewCreated reads them back into
        // the matching fields.
        int[][] mainTextureIds = mMainGridLayout.getMainTextureViewChannelAndRenderingIds();
        outState.putIntArray(InstanceStateKeys.MAIN_TEXTURE_RENDERING_IDS, mainTextureIds[0]);
        outState.putIntArray(InstanceStateKeys.MAIN_TEXTURE_CHANNEL_IDS, mainTextureIds[1]);
        outState.putBoolean(InstanceStateKeys.CONTROLS_VISIBLE, (getCurrentThumbnailPanel().getVisibility() == View.VISIBLE));
        outState.putInt(InstanceStateKeys.PAYMENT_IN_PROGRESS_CHANNEL_ID, mPaymentInProgressChannelId);
        outState.putBoolean(InstanceStateKeys.IS_GEO_BLOCKED, isGeoBlocked);
        outState.putLong(InstanceStateKeys.TIMELINE_TOTAL_TIME_MS, mTimeLineView.getTotalTime_ms());
        outState.putBoolean(InstanceStateKeys.MORE_BUTTONS_VISIBLE, mMoreButtonLayout.getVisibility() == View.VISIBLE);
        outState.putBoolean(InstanceStateKeys.DRAWING_OVERLAY_TOOLBAR_VISIBLE, mDrawingOverlayToolbarRootLayout.getVisibility() == View.VISIBLE);
        outState.putBoolean(InstanceStateKeys.DRAWING_OVERLAY_SETTINGS_VISIBLE, mDrawingOverlaySettingsLayout.getVisibility() == View.VISIBLE);
        outState.putBoolean(InstanceStateKeys.DRAWING_OVERLAY_COLORS_VISIBLE, mColorPickerLayout.getVisibility() == View.VISIBLE);
        outState.putBoolean(InstanceStateKeys.DRAWING_OVERLAY_WIDTH_VISIBLE, mDrawingOverlayWidthSelector.getVisibility() == View.VISIBLE);
        outState.putBoolean(InstanceStateKeys.SHOW_CONTROLS_WHEN_IN_DRAWING_MODE, showControlsWhenDrawingMode);
    }

    @Override
    public void onStop() {
        Log.d(LOG_TAG, "============= onStop  ===============");
        NetworkState.shared().currentNetworkState.onUserTapedOnHome();
        boolean hasBackgroundService = hasBackgroundService();

        if (PlayerService.getPlayerService() != null) {
            // && binds tighter than ||, so the service stops after a delay when the state is at or
            // below Listening, or whenever there is no background service; otherwise a
            // notification is scheduled.
            if (PlayerService.getPlayer() != null && PlayerService.getPlayer().core().getState().ordinal() <= Player.State.Listening.ordinal() || !hasBackgroundService) {
                PlayerService.stopAfterDelay(getContext());
            } else { // background
                PlayerService.getPlayerService().scheduleNotification();
            }
        }
        mVogoWifiManager.stop();

        runnableCounter = 0;
        mMainLoopHandler.removeCallbacks(mUiUpdateRunnable);
        super.onStop();
    }

    private void refreshMarkers() {
        if (mPlayer != null && mMarkerManager != null) {
            boolean hasMarkers = mMarkerManager.hasVisibleMarkers();
            // Drawables are reloaded only when marker availability actually changes.
            if (hasMarkers != mMarkerControlsEnabled) {
                toggleMarkerControls(hasMarkers);
            }
        }
    }

    private void toggleMarkerControls(boolean enabled) {
        mMarkerControlsEnabled = enabled;
        mSeekBackButton.setImageDrawable(adaptColor(ContextCompat.getDrawable(getContext(), enabled ? R.drawable.marker_previous : R.drawable.button_back)));
        mSeekForwardButton.setImageDrawable(adaptColor(ContextCompat.getDrawable(getContext(), enabled ? R.drawable.marker_next : R.drawable.button_next)));
    }

    public Player.State getState() {
        long currentTimeMillis = System.currentTimeMillis();

        // For 2000 ms after onResume the state restored from the saved bundle wins over the live
        // core state; mSavedState is only set when a saved instance state exists.
        if (mOnResumeLastCallTimestamp + 2000 > currentTimeMillis && mSavedState != null) {
            return mSavedState;
        }
        return mPlayer.core().getState();
    }

    // this is used to empty surfaces after a delay
    // if gui is updated before the delay, this will be undone.
    public static void setBackgroundAfterDelay(MultiMainView mainGridLayout) {
        // The flag is static and shared; onStart clears it, so a foreground return within 2000 ms
        // cancels the surface removal.
        mShouldsetBackgroundAfterDelay = true;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mShouldsetBackgroundAfterDelay) {
                    mainGridLayout.removeSurfaces();
                }
            }
        }, 2000 /* milliseconds */);
    }

    private void setBackgroundState() {
        Log.d(LOG_TAG, "setBackgroundState");
        // Channel updates are frozen only when the core has reached Buffering or a later state.
        if (mPlayer.core().getState().ordinal() >= Player.State.Buffering.ordinal()) {
            mPlayer.core().setPreventNeededChannelsUpdate(true);
        }

        if (!m_withBackgroundReception) {
            setBackgroundAfterDelay(mMainGridLayout);
        }
        // Background audio keeps the core Rendering with a surface of id -100; setForegroundState
        // removes that same id, so both places must use the same value.
        if (audioPlaysInBackground() && mPlayer.core().getSpeed() != 0) {
            mPlayer.core().setState(Player.State.Rendering);
            Channel currentChannel = mPlayer.core().getCurrentChannel();
            if (currentChannel != null) {
                mPlayer.core().setSurface(null, -100, currentChannel.getId(), 1, 2);
            }
        } else {
            mPlayer.core().setState(Player.State.Buffering);
        }

        toggleLoader(false);
        unbindThumbnailSurfaces();
        unbindFromPlayer();
        cancelAutoHideControls();
    }

    private void setForegroundState() {
        Log.d(LOG_TAG, "setForegroundState");
        bindToPlayer(PlayerService.getPlayer());


        // Start params are reset once per freshly created view; a view restored from saved state
        // skips the reset.
        if (shouldResetStartParams) {
            mPlayer.core().resetStartParams();
            shouldResetStartParams = false;
        }
        Bundle extras;
        if (getActivity() != null && getActivity().getIntent() != null) {
            extras = getActivity().getIntent().getExtras();
        } else {
            extras = new Bundle();
        }

        if (extras != null && extras.containsKey("startChannel")) {
            mPlayer.core().setStartChannel(extras.getInt("startChannel"));
            extras.remove("startChannel");
        }
        if (extras != null && extras.containsKey("startPosition")) {
            mPlayer.core().setStartPosition(extras.getLong("startPosition"));
            extras.remove("startPosition");
        }

        if (audioPlaysInBackground()) {
            mPlayer.core().removeSurface(-100);
        }
        mPlayer.core().setState(Player.State.Rendering);

        if (mScreenOrientationOnCreate == Configuration.ORIENTATION_PORTRAIT) {
        }

        int orientation = mScreenOrientation;

        bindThumbnailSurfaces();

        FrameLayout controls = getCurrentThumbnailPanel();
        // VISIBLE with zero alpha is still unseen, so thumbnails play and auto-hide is scheduled
        // only when the panel is really showing.
        if (controls.getVisibility() == View.VISIBLE && controls.getAlpha() > 0) {
            setThumbnailsPlaying(true);
            delayAutoHideControls();
        }
    }

    private void onConnectedToPlayer() {
        Log.d(LOG_TAG, "onConnectedToPlayer");
        setForegroundState();
        setupUIColors();
        updateBanner();
        updateWaitingMessage();
        Log.i(LOG_TAG, "onConnectedToPlayer 3: PlayerService.getPlayer() = " + (PlayerService.getPlayer() == null ? "null" : "something"));
        mVogoWifiManager.start();
    }

}
