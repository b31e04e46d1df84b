package com.braderel.playerlib;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.pm.ActivityInfo;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;

import com.braderel.coreplayer.Channel;
import com.braderel.coreplayer.Player;
import com.braderel.coreplayer.PlayerTouchHandler;
import java.io.File;
import org.json.JSONObject;

public class MainPlayerFragment extends Fragment
        implements TimeLineView.OnTimeLineViewChangeListener, VOGOWifiManager.PlayerStatus, Player.EventListener,
        MarkerManager.OnClickListener,
        Player.InAppUIListener,
        PlayerTouchHandler.ScrollListener,
        MoreButtonsLayout.OnMoreButtonsLayoutListener,
        MultiMainView.MultiMainViewListener,
        View.OnDragListener,
        DrawingOverlayToolbarLayout.OnDrawingOverlayToolbarLayoutListener,
        DrawingOverlayWidthSelectorLayout.DrawingOverlayWidthSelectorLayoutListener,
        DrawingOverlaySettingsLayout.OnDrawingOverlaySettingsLayoutListener, ColorPickerLayout.OnColorPickerLayoutListener {

    private static final String LOG_TAG = MainPlayerFragment.class.getSimpleName();

    /**
     * Two-step rotation states read by the orientation listener. A WATCH state waits for the
     * device to reach the forced orientation, and the matching SWITCH state waits for it to turn
     * back before the requested orientation is released.
     */
    private enum SensorStateChangeActions {
        WATCH_FOR_LANDSCAPE_CHANGES, SWITCH_FROM_LANDSCAPE_TO_STANDARD,
        WATCH_FOR_POTRAIT_CHANGES, SWITCH_FROM_POTRAIT_TO_STANDARD
    }

    private MultiMainView mMainGridLayout = null;
    private RichPlayer mPlayer;
    private Handler mMainLoopHandler;

    private TimeLineView mTimeLineView;
    private MarkerManager mMarkerManager;

    // authorize full screen
    private boolean mIsFullScreenAllowed = false;
    private boolean mIsEventGeoblocked = false;
    private boolean mShouldShowThumbnailsOnRenderingCreated = true;

    private OrientationEventListener sensorEvent;

    // thumbnail mode.
    private ThumbnailView.ThumbnailMode thumbnailMode = ThumbnailView.ThumbnailMode.Video;


    TouchListeningConstraintLayout mControlLayout; // container of contols
    private TextView mSyncLabel;        // top left display of desync
    private TimeLineTouchHandler mTimeLineTouchHandler;
    private TextView mControlSyncLabel; // bottom left display of desync
    private TextView mSyncLabelComplement; // bottom left display of desync
    private TextView mDebugTextView; // top right debug stat display

    private boolean m_alreadyAskedMediaStoragePermissions = false; // media store permission can be prompted only once
    private int[] mainTextureRenderingIds, mainTextureChannelIds;

    private boolean bIsPdfFramentVisible = false;
    private FrameLayout mDocumentLayout;
    private ImageView mDocumentImage;

    MoreButtonsLayout mMoreButtonLayout;

    private DrawingOverlaySettingsLayout mDrawingOverlaySettingsLayout;
    private DrawingOverlayToolbarLayout mDrawingOverlayToolbarLayout;
    private SensorStateChangeActions mSensorStateChanges;

    private void bindToPlayer(RichPlayer player) {
        Log.d(LOG_TAG, "bindToPlayer");
        // Binding needs a player. Callers get an exception rather than a half-initialised
        // fragment.
        if (player == null) {
            throw new IllegalArgumentException("Can not bind to a null Player !");
        }

        mPlayer = player;

        Log.d("width" ,"width : "  + player.core().getDrawOverlayDrawWidth());

        mPlayer.core().addEventListener(this);

        // set a link to the window in the player
        if (getActivity() != null) {
            mPlayer.core().setWindow(getActivity().getWindow());
            String jsonConfig = loadJSONConfigurationFile(getActivity().getIntent());
            if (jsonConfig != null && !jsonConfig.isEmpty()) {
                Log.i(LOG_TAG, "Set manual configuration : " + jsonConfig);
                mPlayer.core().setConfiguration(jsonConfig);
            }
        }

        // initialise the main views with the pending rendering and channel ids
        mMainGridLayout.initMultiMainView(this, mainTextureRenderingIds, mainTextureChannelIds);

        if (mMainGridLayout != null && mDrawingOverlayToolbarLayout != null) {
            MainTextureView mainTextureView = mMainGridLayout.getMainViewAtIndex(0);
            if (mainTextureView != null) {
                mDrawingOverlayToolbarLayout.setCurrentRenderingId(mainTextureView.getRenderingId());
            }
        }

        // The pending ids are used once by initMultiMainView. Clearing them means a later bind
        // passes null unless new ids are stored first.
        mainTextureRenderingIds = null;
        mainTextureChannelIds = null;

        mMainGridLayout.setMainTextureViewsParent(this, this);

        mTimeLineView.mPlayer = getPlayer().core();
        mMoreButtonLayout.setPlayer(mPlayer);
        mDrawingOverlaySettingsLayout.setPlayer(mPlayer);
        mDrawingOverlayToolbarLayout.setPlayer(mPlayer);


        // Setup markers and other prepared informations
        mTimeLineView.setMarkerManager(mMarkerManager);
        setMatchTimeJson();
        mMarkerManager.setMarkers(mPlayer.core().getMarkers());


        // set scroll listener
        mTimeLineTouchHandler = new TimeLineTouchHandler(getContext(), getPlayer().core(), mTimeLineView, false);
        if (mPlayer != null && mPlayer.core() != null) {
            mPlayer.core().setWithThumbnails(-1);
        }
        // The thumbnail mode is recomputed at bind time only if the player is already buffering.
        // Later changes come through the event handlers.
        if (currentState() == Player.State.Buffering) {
            updateDynamicallyThumbnailMode();
        }

    }

    /**
     * Order matters: the touch handler is released before the listener is removed. Afterwards
     * mPlayer is null, so code that calls mPlayer.core() must not run until the next bind.
     */
    private void unbindFromPlayer() {

        Log.i(LOG_TAG, "unbindFromPlayer");
        mTimeLineTouchHandler.unbind();
        mTimeLineTouchHandler = null;

        mPlayer.core().removeEventListener(this);
        mPlayer = null;
    }

    private boolean isScrolling() {
        TimeLineTouchHandler timeline = mTimeLineTouchHandler;

        if (timeline != null && timeline.isScrolling()) {
            return true;
        }

        MultiMainView mainGrid = mMainGridLayout;
        return mainGrid.isMainTextureViewsScrolling();
    }


    private long getStartScrollPosition() {
        // The timeline's scroll wins. Otherwise the first scrolling main view supplies the
        // position, and 0 means nothing is scrolling.
        if (mTimeLineTouchHandler.isScrolling()) {
            return mTimeLineTouchHandler.getStartScrollPosition();
        }

        MultiMainView mainGrid = mMainGridLayout;
        for (MainTextureView mainView : mainGrid.getMainTextureViews()) {
            if (mainView.isScrolling()) {
                return mainView.mPlayerTouchHandler.getStartScrollPosition();
            }
        }
        return 0;
    }

    @Override
    public void onScrollStarted() {
        cancelAutoHideControls();
    }

    @Override
    public void onScrollStopped() {
        delayAutoHideControls();
    }

    @Override
    public void onSwipeUp(final int renderingId) {

        MultiMainView multiMainView = mMainGridLayout;

        // Swipe-to-dismiss applies only in multi-main mode. A single main view ignores it.
        if (multiMainView.isMultiMainMode()) {
            Log.d("onFling", "renderingId: " + renderingId);
            final MainTextureView mainTextureView = multiMainView.getMainTextureView(renderingId);

            Log.d("onFling", "renderingId: mainTextureView.getBottom()" + mainTextureView.getBottom());
            // Slides the view up by its own bottom coordinate, so its lower edge ends at the top
            // of the parent after 500 ms.
            ObjectAnimator translationY = ObjectAnimator.ofFloat(mainTextureView, "translationY", -mainTextureView.getBottom());
            translationY.setDuration(500);
            translationY.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mMainGridLayout.removeVideoFromMultiMain(renderingId, 0);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

            });
            translationY.start();

        }
    }

    public void updateSyncLabel() {

        RichPlayer player = getPlayer();

        // The live wording is asked for only while neither the timeline nor any main view is being
        // scrolled.
        boolean isLiveLabelDisplayed = !isScrolling();
        String desyncLabel = player.getDesyncLabel(isLiveLabelDisplayed, 0);

        String[] desyncLabelTokens = desyncLabel.split("\n");

        String desyncMain = desyncLabelTokens[0];
        String desyncComplement = "";

        mSyncLabel.setText(desyncMain);
        mControlSyncLabel.setText(getContext().getString(R.string.video_live));

        StringBuilder sb = new StringBuilder();
        // Line one goes to the top label and the rest become the complement. For example,
        // "A\nB\nC" gives main "A" and complement "B\nC". A label with no newline leaves the
        // complement empty.
        if (desyncLabelTokens.length > 1) {
            sb.append(desyncLabelTokens[1]);

            for (int index = 2; index < desyncLabelTokens.length; ++index) {
                sb.append("\n");
                sb.append(desyncLabelTokens[index]);
            }

            desyncComplement = sb.toString();
        }
        mSyncLabelComplement.setText(desyncComplement);
        // The extra desync lines show only while rendering and only when there are any.
        mSyncLabelComplement.setVisibility((desyncComplement.isEmpty() ||  mPlayer.core().getState() != Player.State.Rendering) ? View.INVISIBLE : View.VISIBLE);
        mSyncLabel.setTextColor(getPlayer().getDesyncLabelColor());
        mControlSyncLabel.setTextColor(getPlayer().getDesyncLabelColor());
    }

    public void updateStats() {
        if (ConfigAppUi.m_bDisplayStatistics != 0) {
            // Reads the first four entries of the options array, so it must hold at least four
            // values.
            mDebugTextView.setText(
                    mPlayer.core().getDebugInfos(
                            ConfigAppUi.m_displayStatisticsOptions[0],
                            ConfigAppUi.m_displayStatisticsOptions[1],
                            ConfigAppUi.m_displayStatisticsOptions[2],
                            ConfigAppUi.m_displayStatisticsOptions[3]
                    )
            );
            mDebugTextView.setVisibility(View.VISIBLE);
        } else {
            mDebugTextView.setVisibility(View.GONE);
        }
    }


    private void initialiseSensor(final boolean autoEnableEvent) {

        sensorEvent = new OrientationEventListener(getContext(), SensorManager.SENSOR_DELAY_NORMAL) {

            @Override
            public void onOrientationChanged(final int orientation) {

                // A null state makes every sensor reading a no-op, so the listener only acts after
                // a WATCH state has been set.
                if (getActivity() != null && mSensorStateChanges != null && isAutoRotationEnable()) {
                    // Landscape means 60 to 120 or 240 to 300 degrees. The user has now physically
                    // turned the device to match the forced landscape.
                    if (mSensorStateChanges == SensorStateChangeActions.WATCH_FOR_LANDSCAPE_CHANGES &&
                            ((orientation >= 60 && orientation <= 120) || (orientation >= 240 && orientation <= 300))) {

                        mSensorStateChanges = SensorStateChangeActions.SWITCH_FROM_LANDSCAPE_TO_STANDARD;

                    } else if (mSensorStateChanges == SensorStateChangeActions.SWITCH_FROM_LANDSCAPE_TO_STANDARD &&
                            (orientation <= 40 || orientation >= 320)) {
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        mSensorStateChanges = null;
                        sensorEvent.disable();
                    } else if (mSensorStateChanges == SensorStateChangeActions.WATCH_FOR_POTRAIT_CHANGES &&
                            ((orientation >= 300 && orientation <= 359) || (orientation >= 0 && orientation <= 45))) {
                        mSensorStateChanges = SensorStateChangeActions.SWITCH_FROM_POTRAIT_TO_STANDARD;
                    } else if (mSensorStateChanges == SensorStateChangeActions.SWITCH_FROM_POTRAIT_TO_STANDARD &&
                            ((orientation <= 300 && orientation >= 240) || (orientation <= 130 && orientation >= 60))) {
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        mSensorStateChanges = null;
                        sensorEvent.disable();
                    }
                }
            }
        };
        // When false, the listener is built but stays off until enable() is called elsewhere.
        if (autoEnableEvent) {
            sensorEvent.enable();
        }
    }

    private void onDisplayAsked(JSONObject data) {

         Log.d(LOG_TAG, "onDisplayAsked");
        String path = data.optString("Filename", "");
        boolean isImageVisible = false;
        boolean isDisplayed = data.optBoolean("displayAsked", false);
        // The extension test is case-insensitive and checks only the ending without a dot, e.g.
        // "Report.PDF" is a PDF.
        boolean isPdf = path.toLowerCase().endsWith("pdf");
        if (path.toLowerCase().endsWith("png") || path.toLowerCase().endsWith("jpg") || path.toLowerCase().endsWith("jpeg")) {
            isImageVisible = true;
        }

        // Any PDF shown earlier is popped first, so at most one PDF fragment sits in the document
        // layout.
        if (bIsPdfFramentVisible) {
            getChildFragmentManager().popBackStack();
            bIsPdfFramentVisible = false;
        }


        if (!path.isEmpty()) {
            File file = new File(path);
            if (isPdf) {
                    PdfRendererBasicFragment pdfFrag = new PdfRendererBasicFragment();
                pdfFrag.setZoomTouchListener(new PdfRendererBasicFragment.TouchListener() {

                    @Override
                    public void onTouchEvent(MotionEvent event) {
                        int action = event.getAction();

                        // Masking drops the pointer index bits, so only the first finger down
                        // toggles the controls. Moves and ups are ignored.
                        if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                            if (mPlayer == null) return;

                            //show hide control
                            FrameLayout thumbnailPanel = getCurrentThumbnailPanel();

                            if (thumbnailPanel.getVisibility() == View.VISIBLE) {
                                hideControls();
                            } else {
                                showControlsWithAutoHide();
                            }
                        }
                    }
                });
                Bundle args = new Bundle();
                args.putString("filename", path);
                pdfFrag.setArguments(args);
                // Added to the back stack so that popBackStack above can remove it on the next
                // display request.
                getChildFragmentManager().beginTransaction()
                        .add(R.id.documentLayout, pdfFrag, "pdf_renderer_basic")
                        .addToBackStack(null)
                        .commit();
                        bIsPdfFramentVisible = true;
            } else if (isImageVisible) {
                // Only the file name, not the full path, is passed to the drawable lookup.
                mDocumentImage.setImageDrawable(ToolKitExtended.getDrawable(getContext(), file.getName()));
            }
        }
        mDocumentImage.setVisibility(isImageVisible ? View.VISIBLE : View.GONE);
        // The container's visibility follows "displayAsked" alone. With an empty path, it can be
        // shown with the image hidden and no PDF.
        mDocumentLayout.setVisibility(isDisplayed ? View.VISIBLE : View.GONE);
    }


    // update the sub title view
    private void onSubtitleReceived(JSONObject data) {
        Log.d(LOG_TAG, "onSubtitleReceived");
        // retrieve values
        String text = data.optString("text");
        int color = ToolKitExtended.WindowToAndroidColor(data.optInt("color"));
        // Missing fields read as 0. A zero delay hides the subtitle on the next pass of the
        // message loop.
        int size = data.optInt("size");
        int delay = data.optInt("display_delay");

        Log.i(LOG_TAG, "received subtitles " + text + " col " + color + " size " + size + " delay " + delay);
        // show the subtitle
        final TextView ftv = (TextView) getView().findViewById(R.id.subtitle);
        ftv.setVisibility(View.VISIBLE);
        ftv.setText(text);
        ftv.setTextColor(color);
        // Eight is added to the received size before it is used as the text size.
        ftv.setTextSize(size + 8);

        ftv.postDelayed(new Runnable() {
            @Override
            public void run() {
                ftv.setVisibility(View.GONE);
            }
        }, delay);
    }

    @Override
    public void onProgressChanged(TimeLineView seekBar, long progress) {
        if (mTimeLineTouchHandler != null)
            mTimeLineTouchHandler.onProgressChanged(seekBar, progress);
    }

    @Override
    public void onStartTrackingTouch(TimeLineView tlv) {
        if (mTimeLineTouchHandler != null)
            mTimeLineTouchHandler.onStartTrackingTouch(tlv);
    }

    @Override
    public void onStopTrackingTouch(TimeLineView tlv) {
        if (mTimeLineTouchHandler != null)
            mTimeLineTouchHandler.onStopTrackingTouch(tlv);
    }

    @Override
    public void onMoveLoopLimits(long currentLoopTimeLineStart, boolean locked, long loopDisplayStartPosition, long loopDisplayEndPosition) {
        mMoreButtonLayout.onMoveLoopLimits(currentLoopTimeLineStart, locked, loopDisplayStartPosition, loopDisplayEndPosition);
    }

    private void checkMediaPermissions() {
        Log.d(LOG_TAG, "checkMediaPermissions");
        // Asked at most once per fragment instance. The flag is set before the request, so a
        // denial is not prompted again.
        if (m_alreadyAskedMediaStoragePermissions) {
            return;
        }

        m_alreadyAskedMediaStoragePermissions = true;

        String message = "Access to storage is needed to save video clips or pictures";
        String title = "Save clips";
        askPermission(new VOGOWifiManager.PermissionHandler() {
            @Override
            public void onGranted() { }

            @Override
            public void onDenied() { }
        }, Manifest.permission.WRITE_EXTERNAL_STORAGE, 112, message, title);

    }

    private void checkLocationPermission() {

        String msg = getTextFrom(R.string.geo_blocked_auth_msg);
        String title = getTextFrom(R.string.geo_blocked_auth_title);

        askPermission(new VOGOWifiManager.PermissionHandler() {
            @Override
            public void onGranted() {
            }

            @Override
            public void onDenied() {
                // Denial sends the user to the settings dialog only when the event is geoblocked.
                // Otherwise it is silent.
                if (mIsEventGeoblocked) {

                    String refusedTitle = getContext().getString(R.string.refused_location_title);
                    String refusedMsg = getContext().getString(R.string.refused_location_fine_msg);

                    PermissionsManager.showSettingsDialog(getContext(), refusedTitle, refusedMsg, false);
                }
            }
        }, Manifest.permission.ACCESS_FINE_LOCATION, 114, msg, title);
    }

    // the configuration has changed
    void onConfigChangedEvent(JSONObject data) {
        Log.d(LOG_TAG, "onConfigChangedEvent");
        updateConfiguration(data);
    }

    void updateConfiguration(JSONObject data) {
        updateConfiguration(data, false);
    }

    void updateConfiguration(JSONObject data, boolean mustUpdateMarkers) {
        mPlayer.updateConfiguration(data);
        // read the roaming and full screen properties
        updateProperties(data);

        // display the player skin
        setupUIColors();

        updateBanner();

        JSONObject json = mPlayer.core().getConfigurationDiff();
        // Markers are reloaded when the caller forces it or when the configuration diff contains a
        // "Markers" key.
        if (mustUpdateMarkers ||
                (json != null && json.has("Markers"))) {
            mMarkerManager.setMarkers(mPlayer.core().getMarkers());
            refreshMarkers();
        }

        mMoreButtonLayout.updateConfiguration();

        // hide if channels aren't replayable
        if (!mPlayer.core().canReplay()) {
            mControlLayout.setVisibility(View.GONE);
        }

        // request permissions if necessary
        if (mPlayer.core().canRecord() && Build.VERSION.SDK_INT <= 28) {
            checkMediaPermissions();
        }

    }

    void onChannelsChangedEvent(JSONObject data) {
        Log.d(LOG_TAG, "onChannelsChangedEvent");
        currentState();
        updateDynamicallyThumbnailMode();
        updateThumbnails(true);
        mMainGridLayout.onChannelsChanged(data);
        mShouldShowThumbnailsOnRenderingCreated = true;
    }

    void onCurrentChannelChanged() {
        Log.d(LOG_TAG, "onCurrentChannelChanged");
        updateSelectedThumbnail();
    }

    void onSpeedChanged(JSONObject data) {
        Log.d(LOG_TAG, "onSpeedChanged");
        MultiMainView mainGrid = mMainGridLayout;
        mainGrid.invalidateMainTextureViews();
        updateSyncLabel();
        updateControlButtons();
    }

    void onPositionChanged(JSONObject data) {
        Log.d(LOG_TAG, "onPositionChanged");
        updateSyncLabel();
    }

    void updateProperties(JSONObject properties) {
        Log.d(LOG_TAG, "updateProperties");
        // Only keys that are present overwrite the current values. A key with the wrong type
        // throws, which leaves earlier keys applied and skips the rest.
        try {
            if (properties.has("WithRoaming"))
                ConfigAppUi.withSoftwareRoaming = properties.getBoolean("WithRoaming");
            if (properties.has("RoamingThreshold"))
                ConfigAppUi.roamingThreshold = properties.getInt("RoamingThreshold");
            if (properties.has("RoamingMinLevel"))
                ConfigAppUi.roamingMinLevel = properties.getInt("RoamingMinLevel");
            if (properties.has("FullScreen"))
                mIsFullScreenAllowed = properties.getBoolean("FullScreen");

        } catch (Exception ex) {
            // ignore parsing exceptions
        }
    }

    void onPlayerTooOldButCompatibleEvent() {

        // Posted through the main-loop handler so the toast is shown on that handler's thread.
        mMainLoopHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainPlayerFragment.this.getContext(), MainPlayerFragment.this.getString(R.string.PlayerTooOldButCompatible, getApplicationName(MainPlayerFragment.this.getContext())), Toast.LENGTH_LONG).show();
            }
        });

    }

    private void onContentChangedEvent(JSONObject data) {
        Log.d(LOG_TAG, "onContentChangedEvent");
        mPlayer.updateConfiguration(data);
        updateBanner();
        setMatchTimeJson();
    }

    /**
     * Skipped when unbound or when the player has no match-time JSON, which keeps the timeline's
     * previous value.
     */
    private void setMatchTimeJson() {
        if (mPlayer != null && mPlayer.core().getMatchTimeJSON() != null)
            mTimeLineView.setMatchTimeJson(mPlayer.core().getMatchTimeJSON());
    }

    /**
     * Event for update adapt to real time rendering state changes.
     */
    private void onStreamRenderingChanged(JSONObject data) {

        // A missing renderingId reads as -1. Only main rendering ids can toggle the loader.
        int renderingId = data.optInt("renderingId", -1);
        MultiMainView mainGrid = mMainGridLayout;

        if(!mainGrid.isMainRenderingId(renderingId)) {
            return;
        }

        boolean isWaiting = data.optBoolean("isWaiting", false);

        toggleLoader(isWaiting);
    }

    public boolean shouldBeVideoMode() {
        boolean shouldBeVideoMode = isVideoMode();
        // Only the first channel is inspected. With no channels, the current isVideoMode() result
        // stands.
        if (mPlayer != null && mPlayer.core() != null && mPlayer.core().getChannels(false).size() > 0) {
            boolean isLowRes = ((Channel) mPlayer.core().getChannels(false).get(0)).isWithLowRes();
            boolean isRetransmitOnly = mPlayer.core().isPlayerWithRetransmitOnly();
            // A first channel without low-res on a retransmit-only player forces non-video mode.
            // Any other case with channels gives video mode.
            if (!isLowRes && isRetransmitOnly) {
                return false;
            }
            shouldBeVideoMode = true;
        }
        return shouldBeVideoMode;
    }

    @SuppressWarnings("StaticFieldLeak")
    private void updateDynamicallyThumbnailMode() {
        if (mPlayer.core() != null && mPlayer.core().getChannels(false).size() > 0) {
            // Video thumbnails are used only with a single main view. Multi-main always uses
            // InfosVertical. Nothing changes when there are no channels.
            if (shouldBeVideoMode() && !mMainGridLayout.isMultiMainMode())
                thumbnailMode = ThumbnailView.ThumbnailMode.Video;
            else thumbnailMode = ThumbnailView.ThumbnailMode.InfosVertical;
            updateThumbnailMode(true);
            updateThumbnails(true);
            setUIColorOnThumbnailModeChange();
            updateConstraints(mMainGridLayout.isMosaicMode(0));
        }
    }
}
