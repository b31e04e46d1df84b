package com.braderel.playerlib;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.braderel.coreplayer.Channel;
import com.braderel.coreplayer.Player;
import com.braderel.coreplayer.PlayerTouchHandler;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainPlayerFragment extends Fragment
        implements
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

    private static final String LOG_TAG = MainPlayerFragment.class
            .getSimpleName();

    // UI components

    private TextView mDebugTextView;
    private View mMainBackgroundView;
    private ThumbnailView.ThumbnailMode thumbnailMode = ThumbnailView.ThumbnailMode.Video;
    private boolean isGeoBlocked = false;
    private String geoBlockedWaitingText = "Mise à jour de votre position GPS\nNous vérifions que vous êtes au stade\nVeuillez patienter ...";
    private RichPlayer mPlayer;
    private boolean m_withBackgroundReception = false;
    private MultiMainView mMainGridLayout = null;
    private boolean mIsBottomLayoutVisible = false;
    private boolean mIsHeaderLayoutVisible = true;
    ConstraintLayout mParentLayout;
    TouchListeningConstraintLayout mControlLayout;
    ConstraintLayout mSeekbarLayout;
    Bundle storeExtras;
    private LinearLayoutCompat mControlButtonsBar;
    private LinearLayoutCompat mLoopLinearLayout;

    private RelativeLayout mHeaderPaneLayout;
    private LinearLayout mDrawingOverlayToolbarRootLayout;
    private ImageButton mButtonsToggleScroll;
    private ImageButton mSlowMotionButton;
    private ImageButton mToggleControlsLayoutButton;
    public boolean mIsFullScreen = false;
    private ColorPickerLayout mColorPickerLayout;
    private DrawingOverlayToolbarLayout mDrawingOverlayToolbarLayout;
    private DrawingOverlayWidthSelectorLayout mDrawingOverlayWidthSelector;
    private DrawingOverlaySettingsLayout mDrawingOverlaySettingsLayout;
    private boolean showControlsWhenDrawingMode = false;

    private ImageButton mToggleDrawingOverlaySettingsButton;
    private ImageButton mCloseDrawingToolbarButton;
    private LinearLayoutCompat mDrawingLinearLayout;

    // widgets
    private TimeLineView mTimeLineView;
    private ImageButton mSeekForwardButton;
    private ImageButton mSeekBackButton;
    private ImageButton mPlayButton;
    private ImageButton mFullScreenButton;
    private ImageButton mCloseButton;
    private ImageButton mArrowForwardButton;
    private ImageButton mArrowBackButton;
    private ImageButton mMoreButton;
    private ImageView mDocumentImage;
    private FrameLayout mDocumentLayout;
    private View mWaitingMessageContainerView;
    private TextView mWaitingMessageTextView;
    private GradientDrawable mWaitingBackground;
    private ProgressBar mWaitingMessageProgressBar;
    private ProgressBar mProgressBar;
    private TextView mRequestTextView;
    private TextView mControlSyncLabel;
    private TextView mSyncLabel;
    private TextView mSyncLabelComplement;
    MoreButtonsLayout mMoreButtonLayout;
    private ViewGroup mSyncLabelContainer;
    private TouchListeningScrollView mThumbnailVerticalScrollView;
    private TouchListeningHorizontalScrollView mThumbnailHorizontalScrollView;
    private LinearLayout mThumbnailVerticalLayout, mThumbnailHorizontalLayout;
    private View mBottomLogoLinearLayout;
    private ImageView mImageVogo;
    private View mArrowDownView;

    private String mVogoEventsBaseUrl;

    private int screenHeight;

    /**
     * Builds a new map keyed by channel id on every call; if two channels share an id, the later
     * one wins.
     */
    Map<Integer, Channel> getChannels() {
        Map<Integer, Channel> channels = new HashMap<>();
        for (Channel channel : mPlayer
                .core()
                .getChannels()) {
            channels.put(channel.getId(), channel);
        }
        return channels;
    }

    // mPlayer callback
    @Override
    public void onEvent(Player player, Player.EventType eventType,
                        JSONObject params) {
        if (getContext() == null) // Discard events when the fragment is detached
            return;
        // Null params are logged as an empty string.
        String Strparams = (params != null) ? params.toString() : "";
        Log.i(LOG_TAG, "onEvent " + eventType.toString() + " " + Strparams);
        // Nothing follows the switch, so return and break both end the method.
        switch (eventType) {
            case StateChanged:
                onStateChanged(params);
                return;
            case ContentChanged:
                onContentChangedEvent(params);
                break;
            case StreamRenderingChanged:
                onStreamRenderingChanged(params);
                break;
            case RecordFileCreated:
                onRecordFileCreated(params);
                break;
            case TimeoutInBackground:
                try {
                    // A missing or non-boolean hasTimeout is only logged, and the video views are
                    // left unchanged.
                    boolean hasTimeout = params.getBoolean("hasTimeout");
                    updateVideoViews(hasTimeout);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case PositionChanged:
                onPositionChanged(params);
                break;
            case CurrentChannelChanged:
                onCurrentChannelChanged();
                return;
            case ChannelsChanged:
                onChannelsChangedEvent(params);
                return;
            case SpeedChanged:
                onSpeedChanged(params);
                break;
            case ConfigChanged:
                onConfigChangedEvent(params);
                break;
            case SubtitlesReceived:
                onSubtitleReceived(params);
                break;
            case PlayerTooOldButCompatible:
                onPlayerTooOldButCompatibleEvent();
                break;
            case DisplayAsked:
                onDisplayAsked(params);
                break;
            case RenderingCreated:
                onRenderingCreated(params);
                break;
            case RequestedPositionChanged:
                onRequestedPositionChanged(params);
                break;
            case GeoBlocked:
                onGeoBlocked();
                break;
            default:
                return;
        }
    }

    private void onGeoBlocked() {
        // Nothing here clears this flag, so every later non-empty waiting message shows the
        // location text.
        isGeoBlocked = true;
        mWaitingMessageTextView.setText(geoBlockedWaitingText);
    }

    private void updateWaitingMessage() {

        if (mPlayer == null) {
            return;
        }

        JSONObject confJson = null;

        Player.State state = mPlayer.core().getState();
        boolean stopped = state == Player.State.Stopped;
        boolean listening = (state == Player.State.Listening);
        boolean buffering = (state == Player.State.Buffering);

        String waitingMessage = "";

        // Message priority: reconnecting or buffering comes first, then stopped or listening
        // unless the default text is hidden. Every other state leaves the message empty, which
        // hides the waiting box.
        if (NetworkState.shared().currentNetworkState.showWaitingMessageOnReconnect() || buffering) {
            waitingMessage = getConnectingText();
        } else if ((stopped || listening) && !isDefaultTextHidden()) {
            // Prefer the text sent in the server configuration when there is one
            waitingMessage = getPlayer().core().isTooOld() ?
                    getString(R.string.PlayerTooOld, MainPlayerFragment.getApplicationName(getContext()))
                    : (((confJson = mPlayer.core().getConfiguration()) != null && confJson.has("ZeroStreamsText")) ?
                    confJson.optString("ZeroStreamsText") : getNotConnectedText());
        }

        // The location text only replaces a message that is already non-empty, so an empty message
        // still hides the waiting box while geo-blocked.
        if (isGeoBlocked && !waitingMessage.isEmpty()) {
            waitingMessage = geoBlockedWaitingText;
        }

        if (waitingMessage.isEmpty()) {
            // TOGGLE VIEW VISIBILITY
            toggleViewVisibility(false);
        } else {
            toggleViewVisibility(true);
        }
        mWaitingMessageTextView.setText(waitingMessage);
    }

    private void toggleViewVisibility(boolean toggleViz) {
        // Alpha is 0 (controls hidden) while a waiting message shows, or in landscape drawing
        // mode. setAlpha takes a 0 to 1 float, while setImageAlpha takes 0 to 255.
        float visibility = toggleViz || isDrawingModeAndLandscape() ? 0 : 1;
        int imageAlpha = toggleViz ? 0 : 255;

        mControlLayout.setAlpha(visibility);
        getCurrentThumbnailPanel().setAlpha(visibility);
        mBottomLogoLinearLayout.setAlpha(visibility);
        mSyncLabelComplement.setAlpha(visibility);
        mDocumentLayout.setAlpha(visibility);
        mSyncLabelContainer.setAlpha(visibility);
        mSyncLabel.setAlpha(visibility);
        mProgressBar.setAlpha(visibility);
        mRequestTextView.setAlpha(visibility);
        // The arrow buttons may be absent from the current layout, so they are null-checked; the
        // other views are used as bound.
        if (mArrowBackButton != null) {
            mArrowBackButton.setImageAlpha(imageAlpha);
        }
        if (mArrowForwardButton != null) {
            mArrowForwardButton.setImageAlpha(imageAlpha);
        }
        mFullScreenButton.setImageAlpha(imageAlpha);
        // The background view and the waiting box appear together, and only while a waiting
        // message is shown.
        mMainBackgroundView.setVisibility(toggleViz ? View.VISIBLE : View.GONE);
        mWaitingMessageContainerView.setVisibility(toggleViz ? View.VISIBLE
                : View.GONE);
    }

    /**
     * Reads the configuration of the service's player, not mPlayer. The default is returned when
     * there is no player, core, configuration or key.
     */
    private boolean getJsonConfigBool(String key, boolean defaultValue) {
        RichPlayer player = PlayerService.getPlayer();
        if (player != null && player.core() != null) {
            JSONObject conf = player.core().getConfiguration();
            return (conf != null) ? conf.optBoolean(key, defaultValue) : defaultValue;
        }
        return defaultValue;
    }

    private boolean hasSessionEnded() {
        return getJsonConfigBool("SessionEnded", false);
    }

    private boolean hasBackgroundService() {
        boolean hasInternetConnection = !NetworkState.shared().currentNetworkState.internetIsUnreachable();
        // Background reception needs a service player, a session that has not ended, replay
        // support, internet access and the background-reception option all at once.
        return PlayerService.getPlayer() != null && !hasSessionEnded() && PlayerService.getPlayer().core().canReplay() && hasInternetConnection && m_withBackgroundReception;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        DebugMenu.onCreateContextMenu(getContext(), menu, v, menuInfo, mPlayer, storeExtras);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        DebugMenu.onContextItemSelected(menuItem);
        // Every context menu selection is reported as handled, whatever DebugMenu did with it.
        return true;
    }

    private boolean mustLaunchCgu() {
        String email = getContext().getSharedPreferences("VogoTSharedPref", Context.MODE_PRIVATE)
                .getString("email", null);
        // A stored email counts as registration, so the CGU are shown only when none is stored and
        // they are not disabled.
        boolean isUserRegisteredOnRemote = email != null;
        return !areCguDisabled() && !isUserRegisteredOnRemote;
    }

    private void repostToRemoteIfNecessary() {
        if (areCguDisabled()) return;
        SharedPreferences prefs = getContext().getSharedPreferences("VogoTSharedPref", Context.MODE_PRIVATE);
        String datasuccess = prefs.getString("datasuccess", null);
        // No stored datasuccess means the earlier registration did not complete, so it is sent
        // again.
        if (datasuccess == null) {
            Log.d(LOG_TAG, "Retry register user to remote");
            APICallMethods.createOrUpdateUser(getContext(), mVogoEventsBaseUrl, null, null);
        }
    }

    private boolean areCguDisabled() {
        String language = Locale.getDefault().getLanguage();
        Bundle arguments = getArguments();
        boolean isCguHidden = arguments != null && arguments.getBoolean("CguHidden", false);
        // A Japanese default locale, or a true CguHidden argument, disables the CGU.
        return language.equals("ja") || isCguHidden;
    }

    /**
     * Show CGUFragment
     */
    private void showCguFragment(int screenOrientation) {
        Log.d(LOG_TAG, "Show CGU");
        Fragment cguFragment = new CGUFragment();
        Bundle bundle = getArguments();
        // This writes into this fragment's own arguments bundle and hands the same object to
        // CGUFragment, so both see screenOrientation. It needs the arguments to be non-null.
        bundle.putInt("screenOrientation", screenOrientation);
        cguFragment.setArguments(bundle);
        FragmentActivity activity = getActivity();
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // Swaps this fragment for CGUFragment in the same container, so this fragment's view must
        // still be attached to a parent ViewGroup.
        fragmentManager.beginTransaction()
                .remove(this)
                .add(((ViewGroup) getView().getParent()).getId(), cguFragment, "\ufe0fMainPlayerFragment")
                .disallowAddToBackStack()
                .commit();
        activity.getFragmentManager().executePendingTransactions();
    }

    /*
     * Init UI
     */
    private void setupUI(Long totalTime, ThumbnailView.ThumbnailMode thumbnailMode) {
        Log.d(LOG_TAG, "setupUI");
        // bindUI must run before the later steps, because they use the fields it assigns. System
        // bars are hidden in landscape.
        toggleSystemBarsVisibility(isLandscape(getContext()));
        bindUI(totalTime);
        updateThumbnailMode(false);
        setupUIVisibility();
        // In this flavor the logo image is cleared.
        if(isVogoscopeFlavor()){
            mImageVogo = getView().findViewById(R.id.imageVogo);
            mImageVogo.setImageDrawable(null);
        }
        clearThumbnailViews();
        setupUIListeners();
        handleRegisterContextMenu();
    }

    /*
     * Hide or show header/bottom layouts visibility depending on current mode.
     */
    private void updateHeaderAndBottomVisibilty() {
        boolean isVideoMode = this.isVideoMode();
        // The bottom layout shows only in document mode, outside multi-main view and outside
        // landscape drawing mode.
        mIsBottomLayoutVisible = !isVideoMode && !mMainGridLayout.isMultiMainMode() && !isDrawingModeAndLandscape();
        if (mMainGridLayout.isMultiMainMode() || isDrawingModeAndLandscape()) {
            mIsHeaderLayoutVisible = false;
        } else if (isVideoMode) {
            // In video mode the header shows only when the player has a logo.
            mIsHeaderLayoutVisible = mPlayer != null && !mPlayer.isLogoEmpty();
        } else {
            mIsHeaderLayoutVisible = true;
        }
        updateHeaderAndFooterConstraints();
    }

    /*
     * Hide or show elements depending on the current mode (video/document).
     */
    private void updateThumbnailMode(boolean isRefresh) {
        // In document mode the thumbnail mode follows orientation. In video mode the current value
        // is kept.
        if (!isVideoMode()) {
            thumbnailMode = isLandscape(getContext()) ? ThumbnailView.ThumbnailMode.InfosHorizontal : ThumbnailView.ThumbnailMode.InfosVertical;
        }

        setupThumbnailListMode(isRefresh);
        setupWaitingViews();

        if (thumbnailMode == ThumbnailView.ThumbnailMode.Video)
            mMainBackgroundView.setBackgroundColor(Color.BLACK);
        else {
            mMainBackgroundView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.background));
            final ViewTreeObserver observer = mWaitingMessageContainerView
                    .getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (getView() != null) {
                        // Sizes the waiting box to three quarters of the fragment width once it is
                        // known, e.g. 1080 px gives 810 px.
                        mWaitingMessageContainerView.getLayoutParams().width = 3 * getView().getWidth() / 4;
                    }
                    // Removing a listener from an observer that is no longer alive throws
                    // IllegalStateException, so the removal is skipped then. Otherwise the
                    // listener runs once, on the first layout pass.
                    if (observer.isAlive()) {
                        observer.removeOnGlobalLayoutListener(this);
                    }
                }
            });
        }
        // Every mode update leaves full screen, before header, footer and constraints are
        // recomputed from the new state.
        mIsFullScreen = false;
        updateHeaderAndBottomVisibilty();
        updateCloseButtonConstraint();
        updateWaitingContainerConstraints();
    }

    /*
     * Assign variables to the corresponding views defined in the layout.
     */
    private void bindUI(Long totalTime) {
        mDebugTextView = getView().findViewById(R.id.debugTextView);
        mProgressBar = getView().findViewById(R.id.progressBar);
        // SRC_IN keeps the spinner's shape and replaces its color with the secondary color.
        mProgressBar.getIndeterminateDrawable().setColorFilter(new PorterDuffColorFilter(getSecondaryColor(), PorterDuff.Mode.SRC_IN));
        mWaitingMessageContainerView = getView().findViewById(R.id.waitingMessageContainerView);
        mWaitingMessageTextView = getView().findViewById(R.id.waitingMessageTextView);
        // The container's background must be a GradientDrawable, or this cast throws
        // ClassCastException.
        mWaitingBackground = (GradientDrawable) mWaitingMessageContainerView.getBackground();

        mWaitingMessageProgressBar = getView().findViewById(R.id.waitingMessageProgressBar);
        mWaitingMessageProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.white), PorterDuff.Mode.SRC_IN);
        mMoreButtonLayout = getView().findViewById(R.id.moreButtonLayout);
        mDrawingOverlaySettingsLayout = getView().findViewById(R.id.drawingOverlaySettingsLayout);

        mRequestTextView = getView().findViewById(R.id.requestTextView);
        mRequestTextView.setVisibility(View.GONE);
        mButtonsToggleScroll = getView().findViewById(R.id.arrowDownImageButton);
        mArrowDownView = getView().findViewById(R.id.arrowDownView);
        mSyncLabelContainer = getView().findViewById(R.id.syncLabelContainer);
        mSyncLabel = getView().findViewById(R.id.syncLabel);
        mSyncLabelComplement = getView().findViewById(R.id.syncLabelComplement);
        mControlSyncLabel = getView().findViewById(R.id.controlSyncLabel);

        mColorPickerLayout = getView().findViewById(R.id.colorPickerLayout);

        mDocumentImage = getView().findViewById(R.id.documentImage);
        mDocumentImage.setVisibility(View.INVISIBLE);

        mDocumentLayout = getView().findViewById(R.id.documentLayout);
        mDocumentLayout.setBackgroundColor(Color.BLACK);
        mDocumentLayout.setVisibility(View.INVISIBLE);

        mMainGridLayout = getView().findViewById(R.id.mainGridLayout);
        mMainBackgroundView = getView().findViewById(R.id.mainBackgroundView);

        mTimeLineView = getView().findViewById(R.id.timeLineView);
        mArrowBackButton = getView().findViewById(R.id.arrowBackButton);
        mArrowForwardButton = getView().findViewById(R.id.arrowForwardButton);
        mMoreButton = getView().findViewById(R.id.moreButton);
        mHeaderPaneLayout = getView().findViewById(R.id.headerPaneLayout);
        mBottomLogoLinearLayout = getView().findViewById(R.id.bottom_logo_linearLayout);
        mTimeLineView.setOnTimeLineViewChangeListener(this);

        mMoreButtonLayout.setOnMoreButtonsLayoutListener(this);
        mDrawingOverlaySettingsLayout.setDrawingOverlaySettingLayoutListener(this);

        mControlLayout = getView().findViewById(R.id.controlLayout);
        mSeekBackButton = getView().findViewById(R.id.seekBackButton);
        mSeekForwardButton = getView().findViewById(R.id.seekForwardButton);
        mPlayButton = getView().findViewById(R.id.playButton);
        mSlowMotionButton = getView().findViewById(R.id.slowMotionButton);
        mFullScreenButton = getView().findViewById(R.id.fullScreenButton);
        mCloseButton = getView().findViewById(R.id.closeButton);
        mSeekbarLayout = getView().findViewById(R.id.seekbarLayout);
        mParentLayout = getView().findViewById(R.id.parentLayout);
        mThumbnailVerticalScrollView = getView().findViewById(R.id.thumbnailVerticalScrollView);
        mThumbnailHorizontalScrollView = getView().findViewById(R.id.thumbnailHorizontalScrollView);
        mThumbnailVerticalLayout = getView().findViewById(R.id.thumbnailVerticalLayout);
        mThumbnailHorizontalLayout = getView().findViewById(R.id.thumbnailHorizontalLayout);
        mControlButtonsBar = getView().findViewById(R.id.controlButtonsBar);
        mLoopLinearLayout = getView().findViewById(R.id.loopLinearLayout);
        mDrawingOverlayToolbarRootLayout = getView().findViewById(R.id.drawingOverlayToolbarRootLayout);
        mDrawingLinearLayout = getView().findViewById(R.id.drawingLinearLayout);
        mDrawingOverlayToolbarLayout = getView().findViewById(R.id.drawingOverlayToolLayout);
        mColorPickerLayout.setOnColorPickerLayoutListener(this);
        mDrawingOverlayToolbarLayout.setOnDrawingOverlayToolbarLayoutListener(this);
        mDrawingOverlayWidthSelector = getView().findViewById(R.id.drawingOverlayWidthSelector);
        mDrawingOverlayWidthSelector.setDrawingOverlayWidthSelectorLayoutListener(this);
        mDrawingOverlaySettingsLayout.setDrawingOverlaySettingLayoutListener(this);

        // A null total time leaves the timeline as it is.
        if (totalTime != null) {
            mTimeLineView.onTotalTimeChange(totalTime);
        }

        mToggleDrawingOverlaySettingsButton = getView().findViewById(R.id.toggleDrawingOverlaySettingsButton);

        mToggleControlsLayoutButton = getView().findViewById(R.id.toggleControlsLayoutButton);

        mCloseDrawingToolbarButton = getView().findViewById(R.id.closeDrawingToolbarButton);

        // The sub-layouts bind their own views first; colors are applied after that.
        this.mMoreButtonLayout.bindUI();
        this.mMoreButtonLayout.setColors(this.getPrimaryColor(), this.getSecondaryColor());
        this.mDrawingOverlaySettingsLayout.bindUI();
        this.mDrawingOverlaySettingsLayout.setColors(this.getPrimaryColor(), this.getSecondaryColor());
        this.mDrawingOverlayToolbarLayout.bindUI();
        this.mDrawingOverlayWidthSelector.bindUI();

        if (mToggleControlsLayoutButton != null) {
            // The icon reflects showControlsWhenDrawingMode: visibility_off while controls are
            // shown in drawing mode, visibility_on otherwise.
            mToggleControlsLayoutButton.setImageDrawable(adaptColor(ContextCompat.getDrawable(getContext(), showControlsWhenDrawingMode ? R.drawable.visibility_off : R.drawable.visibility_on)));
        }

        setUpDrawingOverlayHeight();
    }

    private void setUpDrawingOverlayHeight() {
        // Only landscape resizes the toolbar; in portrait it keeps the height from the layout.
        if (isLandscape(getContext())) {
            ViewGroup.LayoutParams layoutParams = mDrawingOverlayToolbarLayout.getLayoutParams();
            int buttonHeight = (int) getResources().getDimension(R.dimen.drawing_overlay_button_size) * 3;
            int marginTopBottom = Utils.dpToPx(getContext(), 40);
            // The height leaves room for three toolbar buttons and 40 dp of margin. The dimension
            // is truncated to int before it is tripled. For example, screenHeight 1080 px, a 126.0
            // px button and 105 px of margin give 1080 - 378 - 105 = 597 px. This relies on
            // screenHeight being set before bindUI runs.
            layoutParams.height = (screenHeight - buttonHeight - marginTopBottom);
            mDrawingOverlayToolbarLayout.setLayoutParams(layoutParams);
        }
    }

}
