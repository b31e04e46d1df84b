/*
 * Hosts the player screen: it binds to the RichPlayer held by PlayerService, receives the player's
 * events through onEvent and turns them into updates of the main video grid, the channel
 * thumbnails, the waiting message, the timeline, the markers and the drawing overlay tools. The
 * lifecycle drives the binding: onCreate reads the arguments, onViewCreated restores saved UI
 * flags and binds the views, onResume binds to an existing player or starts the service and polls
 * until one exists, and onPause moves the player into a background state and unbinds. A Handler on
 * the main looper runs a 50 ms UI refresh loop between onStart and onStop and a location refresh
 * between onResume and onPause. It also runs the control show and hide animations, which are
 * posted as replaceable runnables and hidden again by a cancellable auto-hide task. Thumbnail
 * surfaces, the player listener and the timeline touch handler exist only while a player is bound,
 * so several handlers check mPlayer before using it.
 */
package com.braderel.playerlib;
import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import com.braderel.coreplayer.Channel;
import com.braderel.coreplayer.Marker;
import com.braderel.coreplayer.Player;
import com.braderel.coreplayer.PlayerTouchHandler;
import com.braderel.coreplayer.SeekbarTouchHandler;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each implemented interface makes this fragment the callback target of one collaborator: the
 * timeline, the Wi-Fi manager, the player's event and in-app flows, the marker list, scroll
 * gestures on the main views, the more-buttons panel, the multi-view grid, drag and drop on the
 * grid, and the four drawing overlay panels.
 */
public class MainPlayerFragment extends Fragment implements TimeLineView.OnTimeLineViewChangeListener, VOGOWifiManager.PlayerStatus, Player.EventListener, MarkerManager.OnClickListener, Player.InAppUIListener, PlayerTouchHandler.ScrollListener, MoreButtonsLayout.OnMoreButtonsLayoutListener, MultiMainView.MultiMainViewListener, View.OnDragListener, DrawingOverlayToolbarLayout.OnDrawingOverlayToolbarLayoutListener, DrawingOverlayWidthSelectorLayout.DrawingOverlayWidthSelectorLayoutListener, DrawingOverlaySettingsLayout.OnDrawingOverlaySettingsLayoutListener, ColorPickerLayout.OnColorPickerLayoutListener {

    /**
     * Tag under which showCguFragment adds the CGU fragment to the container this fragment leaves.
     */
    public final static String FRAGMENT_TAG = "\ufe0fMainPlayerFragment";
    private final static String LOG_TAG = MainPlayerFragment.class.getSimpleName();

    /**
     * Request codes passed to askPermission; onRequestPermissionsResult uses them to find the
     * handler stored for that request.
     */
    protected static final int PERMISSION_ID_FINE_LOCATION = 114;
    protected static final int PERMISSION_ID_WRITE_EXTERNAL_STORAGE = 112;
    /**
     * Rendering id under which setBackgroundState registers a null surface with audio for the
     * current channel, and which setForegroundState removes again when the screen returns.
     */
    private static final int  BACKGROUND_AUDIO_RENDERING= -100;
    /**
     * 2 * 60 * 1000 = 120000 ms. mUpdateLocationRunnable reposts itself after this delay, and
     * updateLocation uses it as the minimum gap between forwarded fixes once the player has
     * reached Buffering. It is static and public, so a change applies to every instance.
     */
    public static long locationUpdateInterval_ms = 2 * 60 * 1000;
	
	/**
	 * Set true in onResume and false in onPause; the location callback in startAndWaitService
	 * starts PlayerService only while it is true.
	 */
	public static boolean isInForeground = false;
    /**
     * Static flag shared with setBackgroundAfterDelay: that method sets it and its delayed task
     * removes the grid surfaces only if it is still true 2 s later, and onStart clears it so
     * returning in time keeps the surfaces.
     */
    private static boolean mShouldsetBackgroundAfterDelay = false;
    private static final String FRAGMENT_PDF_RENDERER_BASIC = "pdf_renderer_basic";

    /**
     * Display size in pixels measured in onViewCreated; used to clamp the dragged drawing toolbar
     * and to size the toolbar in landscape.
     */
    private int screenWidth, screenHeight;
    /**
     * Flipped by buildControlVisibilityAnimationRunnable each time it includes the thumbnail panel
     * in an animation, and reset to false by updateThumbnailMode.
     */
    public boolean mIsFullScreen = false;

    // authorize full screen
    private boolean mIsFullScreenAllowed = false;
    /**
     * Computed by updateHeaderAndBottomVisibilty and updateBanner; the control animation adds the
     * header and bottom logo to the views it fades only when these are true.
     */
    private boolean mIsHeaderLayoutVisible = true;
    private boolean mIsBottomLayoutVisible = false;

    /**
     * Which icon the scroll-toggle button shows; its click handler flips it after scrolling.
     */
    private boolean isArrowUp = true;

    /**
     * Step of the orientation state machine run by initialiseSensor; null means no
     * forced-orientation release is pending.
     */
    private SensorStateChangeActions mSensorStateChanges;

    private RichPlayer mPlayer;
    private SeekbarTouchHandler mSeekbarTouchHandler;
    private TimeLineTouchHandler mTimeLineTouchHandler;
    /**
     * Replaced by a new Timer on each delayAutoHideDrawingControlView call, because a cancelled
     * Timer cannot schedule further tasks.
     */
    private Timer controlViewTimer = new Timer();
    // Use to display one channel or a grid of 4 channels
    private MultiMainView mMainGridLayout = null;

    /**
     * One view per channel, in the same order as the player's channel list; updateThumbnails
     * compares ids index by index to decide whether to rebuild.
     */
    private List<ThumbnailView> mThumbnailViews = new ArrayList<>();

    /**
     * Tick count of mUiUpdateRunnable; reset to 0 in onStop so the next loop starts with a full
     * refresh.
     */
    private int runnableCounter = 0;

    ConstraintLayout mParentLayout;
    private ProgressBar mProgressBar;
    ConstraintLayout mSeekbarLayout;


    TouchListeningConstraintLayout mControlLayout; // container of contols
    MoreButtonsLayout mMoreButtonLayout;
    ConstraintLayout mMarkerContainerView;
    private TextView mDebugTextView; // top right debug stat display
    private RelativeLayout mHeaderPaneLayout;

    private ImageButton mArrowBackButton,mArrowForwardButton, mMoreButton, mFullScreenButton, mToggleControlsLayoutButton;
    private ImageView mImageVogo;
    private ImageButton mPlayButton;

	/*
	 * bottom time line
	 */
	private TimeLineView mTimeLineView;
    private View mArrowDownView;
    private ImageButton mCloseButton;
    private ImageButton mSeekForwardButton;
    private ImageButton mSeekBackButton;
    private FrameLayout mDocumentLayout;
    private ImageView mDocumentImage;

    private ImageButton mSlowMotionButton;

    private ImageButton mButtonsToggleScroll;

    private View mBottomLogoLinearLayout;

    private LinearLayout mThumbnailHorizontalLayout;
    private LinearLayout mThumbnailVerticalLayout;

    private TouchListeningHorizontalScrollView mThumbnailHorizontalScrollView;
    private TouchListeningScrollView mThumbnailVerticalScrollView;
    private TextView mControlSyncLabel; // bottom left display of desync
    private TextView mSyncLabel;        // top left display of desync
    private TextView mSyncLabelComplement; // bottom left display of desync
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

    /**
     * Player state restored from the saved bundle and then updated on each state change; getState
     * returns it instead of the live state during the first 2 s after onResume.
     */
    private Player.State mSavedState;
    /**
     * Main view ids restored from the saved bundle; bindToPlayer hands them to initMultiMainView
     * once and then sets both arrays to null.
     */
    private int[] mainTextureChannelIds;
    private int[] mainTextureRenderingIds;


    Bundle storeExtras; // this will be updated only in the onCreate

    private ThumbnailListMode mThumbnailListMode = ThumbnailListMode.HORIZONTAL;
    private OrientationEventListener orientationEventListener;
    private OrientationEventListener orientationListener;

    private double viewAspetRatio = 1.7777777777777777;
    private boolean mMarkerControlsEnabled = false;
    private String mBackgroundImagePath = "";
    private int mPrimaryColor = ConfigAppUi.VOGO_BLUE;
	private int mSecondaryColor = Color.WHITE;
    private boolean mIsDefaultTextHidden = false;
    private boolean m_withBackgroundAudio = false;
    private boolean m_withBackgroundReception = false;
    /**
     * -1 means the arguments gave no orientation. onActivityCreated locks landscape for 0 and
     * portrait for any other value, and setupUIVisibility shows the orientation button only for
     * -1.
     */
    private int mScreenOrientation = -1;
    private boolean mIsEventGeoblocked = false;
    private boolean mIsStandalone = false;
    /**
     * Orientation read in onActivityCreated from the current configuration.
     */
    private int mScreenOrientationOnCreate = Configuration.ORIENTATION_PORTRAIT;
    /**
     * True on a fresh view, false when onViewCreated restores saved state; setForegroundState
     * calls resetStartParams only when it is true and then clears it.
     */
    private boolean shouldResetStartParams = true;
    /**
     * One-shot flag: once every thumbnail rendering exists, onRenderingCreatedWithId shows the
     * controls and clears it; onChannelsChangedEvent and a restore arm it again.
     */
    private boolean mShouldShowThumbnailsOnRenderingCreated = true;
    /**
     * Channel whose purchase popup is open, or -1. While set, mAutoHideControlsRunnable keeps the
     * controls shown; it returns to -1 when reloadChannelCell runs or when updateThumbnails finds
     * that channel buffered.
     */
    private int mPaymentInProgressChannelId = -1;

    // thumbnail mode.
    private ThumbnailView.ThumbnailMode thumbnailMode = ThumbnailView.ThumbnailMode.Video;
    /**
     * Wall-clock time of the last onResume; getState compares against it.
     */
    private long mOnResumeLastCallTimestamp = 0;
    /**
     * Time of the last fix forwarded to the player. updateLocation backdates it by one interval so
     * the first fix after a call always passes the gap check.
     */
    long lastLocationUpdateTime = 0;
    /**
     * Set by the GeoBlocked event and restored from saved state; while true, updateWaitingMessage
     * replaces any non-empty message with geoBlockedWaitingText.
     */
    private boolean isGeoBlocked = false;
    private boolean bShouldUpdateDrawingAfterRotation = false;
    /**
     * The UI panel flags saved in onSaveInstanceState. onRenderingCreated reads each one once a
     * main view has its rendering, reopens that panel and clears the flag, so each is applied at
     * most once per restore.
     */
    private boolean isMoreButtonsVisible = false;
    private boolean isDrawingOverlayToolbarVisible = false;
    private boolean isDrawingOverlaySettingsVisible = false;
    private boolean isDrawingOverlayWidthSelectorVisible = false;
    private boolean isDrawingOverlayColorSelectorVisible = false;
    /**
     * Whether the controls are shown while drawing in landscape; also chooses the visibility_on or
     * visibility_off icon of the toggle button.
     */
    private boolean showControlsWhenDrawingMode = false;
    /**
     * Replaced in onViewCreated by the geo_blocked_waiting_msg string resource, so the resource
     * text is what the user sees.
     */
    private String geoBlockedWaitingText = "Mise \u00e0 jour de votre position GPS\nNous v\u00e9rifions que vous \u00eates au stade\nVeuillez patienter ...";

    // Periodically refreshes the device location
    private Runnable mUpdateLocationRunnable = new Runnable() {
        @Override
        public void run() {
            updateLocation();
            // The runnable reposts itself, so it runs every locationUpdateInterval_ms from the
            // post in onResume until onPause removes it.
            mMainLoopHandler.postDelayed(this, locationUpdateInterval_ms);
        }
    };

    // UI loop: every 50 ms updates the timeline slider, every third tick the labels, stats and markers
    private Runnable mUiUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            if (mPlayer != null) {
                // With runnableCounter starting at 0 this branch runs on ticks 0, 3, 6 and so on;
                // the reset below keeps it at 0 so the counter cycles 1, 2, 3 instead of growing.
                // At 50 ms per tick, labels, stats, RSSI and markers refresh every 150 ms while
                // the slider moves every 50 ms.
                if (runnableCounter % 3 == 0) {
                    updateSyncLabel();
                    if (ConfigAppUi.m_bDisplayStatistics != 0) updateStats();
                    // RSSI is copied into the shared ConfigAppUi on each refresh; mVogoWifiManager
                    // is created in onStart before this loop is posted.
                    ConfigAppUi.currentRSSI = mVogoWifiManager.getRSSI();
                    if (runnableCounter != 0) runnableCounter = 0;
                    refreshMarkers();
                }
                runnableCounter++;
                if (mTimeLineTouchHandler != null) mTimeLineTouchHandler.updateTimelineSlider();
            }
            // Reposted even without a player, so the loop keeps running from onStart until onStop
            // removes it.
            mMainLoopHandler.postDelayed(this, 50);
        }
    };

    /**
     * Debug tap counter for onDebugTrickClick: taps no more than 350 ms apart add up, and the
     * tenth toggles the statistics display.
     */
    private int m_iNbDebugTrick = 0;
    private long m_LastDebugTrickTime = 0;
    boolean mIsLoaderVisible = false;
    /**
     * Handler for each pending permission request code; a new request under the same code replaces
     * the older handler.
     */
    private Map<Integer, VOGOWifiManager.PermissionHandler> mPermissionHandlers = new HashMap<>();

    private boolean m_alreadyAskedMediaStoragePermissions = false; // media store permission can be prompted only once
    /**
     * True while a PDF viewer child fragment is on the back stack; onPause and the next
     * DisplayAsked event pop it and clear the flag.
     */
    private boolean bIsPdfFramentVisible = false;
    /**
     * Last position received from RequestedPositionChanged; 0 means no pending request, which also
     * selects seek factor 5 over 15.
     */
    long mLastRequestedPosition = 0;

    // Hides the controls unless a payment is in progress
    private Runnable mAutoHideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            // Posted and removed only through delayAutoHideControls and cancelAutoHideControls, so
            // at most one auto-hide is pending.
            if (getPlayer() != null && mPaymentInProgressChannelId == -1) hideControls(500);
        }
    };

    /**
     * Last posted control animation runnables, kept so that posting a new one first removes an
     * unstarted previous one.
     */
    private Runnable mControlVisibilityAnimationRunnable = null;
    private Runnable mControlViewVisibilityAnimationRunnable = null;
    /**
     * The running alpha animators; a new run cancels the old one, whose cancel callback applies
     * its end state before the new start.
     */
    private ValueAnimator mCurrentAlphaAnimation = null;
    private ValueAnimator mCurrentControlViewAlphaAnimation = null;

	// Bundle-related strings
	private static final String BG_STRING_KEY = "background";
	/**
	 * Argument keys read by readExtras from the fragment arguments.
	 */
	private static final String PRIMARY_COLOR_KEY = "primaryColor";
	private static final String SECONDARY_COLOR_KEY = "secondaryColor";
	private static final String NOT_CONNECTED_TEXT_KEY = "defaultText";
	private static final String DEFAULT_NOT_CONNECTED_TEXT_HIDDEN_KEY = "defaultTextHidden";
	private static final String QUIT_TEXT_KEY = "quitText";
	private static final String CONNECTING_TEXT_KEY = "connectingText";
	private static final String PLAYER_TITLE_KEY = "playerTitle";
	private static final String DIALOG_ICON_KEY = "dialogIcon";
	private static final String BACKGROUND_NOTIFICATION_MESSAGE_KEY = "backgroundNotificationMessage";
	private static final String PREFERRED_SSID_KEY = "preferredSSID";
	private static final String WITH_BACKGROUND_AUDIO_KEY = "withBackgroundAudio";
	private static final String WITH_BACKGROUND_RECEPTION_KEY = "withBackgroundReception";
	private static final String VOGO_EVENTS_BASE_URL_KEY = "vogoEventsBaseUrl";
	private static final String SCREEN_ORIENTATION_KEY = "screenOrientation";
	private static final String IS_EVENT_GEOBLOCKED_KEY = "isEventGeoblocked";
	private static final String IS_STANDALONE_KEY = "isStandalone";

    /**
     * ThumbnailListMode is an enum that defines the orientation of the layout.
     */
    private enum ThumbnailListMode {
        HORIZONTAL,
        VERTICAL
    }

    private enum SensorStateChangeActions {
        WATCH_FOR_LANDSCAPE_CHANGES, SWITCH_FROM_LANDSCAPE_TO_STANDARD,
        WATCH_FOR_POTRAIT_CHANGES, SWITCH_FROM_POTRAIT_TO_STANDARD
    }

	/**
	 * Bundle keys shared by onSaveInstanceState and onViewCreated; both sides must use the same
	 * key for each value.
	 */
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

	/**
	 * Lets the animation runnables pick Math.max when showing and Math.min when hiding, so an
	 * animated alpha only moves in the animation's direction.
	 */
	protected interface ValueComparator {
		int compare(int x, int y);
	}

    protected FrameLayout getCurrentThumbnailPanel()
    {
        // VERTICAL selects the vertical scroll view; HORIZONTAL selects the horizontal one.
        return mThumbnailListMode == ThumbnailListMode.VERTICAL ? mThumbnailVerticalScrollView : mThumbnailHorizontalScrollView;
    }

    protected void setCurrentThumbnailPanel(ThumbnailListMode nextListMode)
    {
        // Moves visibility and alpha from the active panel to the other one and hides the active
        // one. It does not change mThumbnailListMode, so setupThumbnailListMode assigns the new
        // mode after calling it.
        if(nextListMode == mThumbnailListMode)
            return;
        if(mThumbnailListMode == ThumbnailListMode.VERTICAL)
        {
            if(mThumbnailHorizontalScrollView == null) return;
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
        // The inner LinearLayout of the panel getCurrentThumbnailPanel returns; thumbnails are
        // added to it.
        return mThumbnailListMode == ThumbnailListMode.VERTICAL ? mThumbnailVerticalLayout : mThumbnailHorizontalLayout;
    }


    @Override
    public void onMainDisplayModeChange() {
        // The grid changed its display mode, so the thumbnail mode and layout are recomputed
        // through the same path as a channel change.
        updateDynamicallyThumbnailMode();
    }

    @Override
    public void onMosaicModeChange(boolean isMosaic) {
        // In mosaic mode the thumbnail panel is laid out as if full screen and the scroll arrows
        // are hidden; leaving mosaic restores both.
        updateConstraints(isMosaic);
        updateArrowVisibility(!isMosaic);
    }

    @Override
    public void onBeginMainViewsAddOrRemove() {
        // Runs before the grid adds or removes a main view, so the selection highlight follows the
        // grid's contents.
        updateSelectedThumbnail();
    }

    @Override
    public void onFinishMainViewsAddOrRemove() {

        // After the grid changes, the drawing toolbar targets the rendering of the first main
        // view, if there is one.
        if (mMainGridLayout != null) {
            MainTextureView firstMainView = mMainGridLayout.getMainViewAtIndex(0);
            if (firstMainView != null) mDrawingOverlayToolbarLayout.setCurrentRenderingId(firstMainView.getRenderingId());
        }
    }

    @Override
    public boolean onDrag(View view, DragEvent event) {
        int action = event.getAction();

        switch (action) {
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
                // Local state is the view passed to startDragAndDrop, which also carries the
                // channel id in its tag; a drop without it is ignored.
                if (draggedView == null) break;

                int channelId = 0;
                Object tag = draggedView.getTag();
                // The tag is the Integer channel id set in startDragAndDrop; a drop from a view
                // without a tag adds nothing.
                if (tag != null) channelId = (int) tag;
                else break;

                final int channelId2 = channelId;
                MainPlayerFragment fragment = this;
                // The grid change is posted so it runs after this drop callback has returned.
                mMainLoopHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mMainGridLayout.addVideoToMultiMain(channelId2, getPlayer().core(),fragment, fragment);
                    }
                });

                break;

            case DragEvent.ACTION_DRAG_STARTED:
                Log.d("DragEvent","DragEvent: DragEvent.ACTION_DRAG_STARTED");
            default:
                break;
        }
        return true;
    }

    private void updateGridLayoutUI(boolean isDragEntered) {

        // Dragging over the grid gives it 2 px of padding over a vogoblue background, which shows
        // as a border; 0 px over black removes it.
        int border_width_px = (isDragEntered) ? 2 : 0;

        int background_color = (isDragEntered) ? getResources().getColor(R.color.vogoblue) : getResources().getColor(R.color.black);

        mMainGridLayout.setBackgroundColor(background_color);
        mMainGridLayout.setPadding(border_width_px,border_width_px,border_width_px,border_width_px);
    }

    @Override
    public void setStartAndEndLoopTimestamps(long startLoopTimestamp, long endLoopTimestamp) {
        // Loop bounds come from the more-buttons panel and are drawn on the timeline.
        mTimeLineView.setStartAndEndLoopTimestamps(startLoopTimestamp, endLoopTimestamp);
    }

    @Override
    public void onRecordButtonDidClick() {
        android.util.Log.d(LOG_TAG, "recordButtonDidClick");
        // On API 28 and below writing to shared storage needs WRITE_EXTERNAL_STORAGE. The
        // once-only flag is cleared so checkMediaPermissions asks again, and the click does not
        // start a recording; the user has to press again after granting.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && !ToolKitExtended.hasPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            m_alreadyAskedMediaStoragePermissions = false;
            checkMediaPermissions();
            return;
        }
        toggleRecordAndShare();
    }

    @Override
    public void onMarkerClicked() {
        // Reloads the marker list from the player into the marker manager.
        mMarkerManager.setMarkers(mPlayer.core().getMarkers());
    }

    @Override
    public void setCurrentPosition(long currentPositionInSeconds) {
        // Forwards a position in seconds to the timeline.
        mTimeLineView.setCurrentPosition(currentPositionInSeconds);
    }

    @Override
    public void onDrawingActive(boolean isDrawing) {
        updateHeaderAndBottomVisibilty();
        // In landscape, drawing mode hides the controls at once (0 ms delay).
        if(isLandscape(getContext())) hideControls(0);

        boolean isSettingsLayoutVisible = mDrawingOverlaySettingsLayout.getVisibility() == View.VISIBLE ? true : false;
        mMainGridLayout.setCanDrawingOverlay(!isSettingsLayoutVisible && isDrawing);
        if(isDrawing) mMoreButtonLayout.setVisibility(View.GONE);

        if (isDrawing && mPlayer.core().getSpeed() != 0) mPlayer.core().setSpeed(0);

        mPlayer.core().toggleDrawingOverlayParam(isDrawing);

        mDrawingOverlayToolbarLayout.applyDrawingOverlaysParamsFromLocalStorage();
        mDrawingOverlayToolbarRootLayout.setVisibility(isDrawing ? View.VISIBLE : View.GONE);
    }

    public void updateDrawingLayoutsPositions(final boolean isWidthSelector) {

        final View view = isWidthSelector ? mDrawingOverlayWidthSelector : mColorPickerLayout;
        boolean isVisible = view.getVisibility() == View.VISIBLE;
        final ImageButton updateLayoutButton = isWidthSelector ? mDrawingOverlayToolbarLayout.getDrawSelectedWidthButton() : mDrawingOverlayToolbarLayout.getDrawColorSelectButton();

        // A hidden selector keeps its margins.
        if (!isVisible) return;

        view.post(new Runnable() {
            @Override
            public void run() {
                int viewSelectorWidth = view.getWidth();
                // Half the height difference between button and selector centers the selector on
                // the button: a 40 px button and a 100 px selector give -30, raising the selector
                // 30 px above the button's top.
                int btnHeightDiff = (int) ((updateLayoutButton.getHeight() - view.getHeight()) * 0.5);

                int scrollPosition = mDrawingOverlayToolbarLayout.getScrollPosition();
                // A scroll of 0 stays 0; any other scroll is raised to at least the toolbar's top.
                scrollPosition = (scrollPosition != 0) ? Math.max(mDrawingOverlayToolbarLayout.getScrollPosition(), mDrawingOverlayToolbarRootLayout.getTop()) : 0;

                int widthLayoutLeftPos = (int) (mDrawingOverlayToolbarRootLayout.getLeft() + mDrawingOverlayToolbarRootLayout.getTranslationX());
                int widthLayoutTopPos = (int) (mDrawingOverlayToolbarRootLayout.getTop() + mDrawingOverlayToolbarRootLayout.getTranslationY() - scrollPosition ) + mDrawingOverlayToolbarLayout.getTop() + updateLayoutButton.getTop() + btnHeightDiff;

                int realLeft = widthLayoutLeftPos - viewSelectorWidth;
                realLeft = realLeft < 0 ? widthLayoutLeftPos + mDrawingOverlayToolbarRootLayout.getWidth() : realLeft;
                // The selector is never placed above the top of the toolbar.
                int realTop = Math.max(mDrawingOverlayToolbarRootLayout.getTop(), widthLayoutTopPos);


                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                mlp.setMargins(realLeft, realTop, 0, 0);
                view.setLayoutParams(mlp);
            }
        });
    }

    @Override
    public void onShowWidthSelectorLayout(DrawingOverlayWidthSelectorLayout.CircleSelected circleSelected) {

        // A null selection keeps the selector's current circle and only toggles its visibility.
        if (circleSelected != null) mDrawingOverlayWidthSelector.selectCircle(circleSelected);
        toggleViewVisibility(mDrawingOverlayWidthSelector);
        updateDrawingLayoutsPositions(true);
    }

    @Override
    public void onTakeScreenshotBegin() {
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && !ToolKitExtended.hasPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            m_alreadyAskedMediaStoragePermissions = false;
            checkMediaPermissions();
            return;
        }

        // getPath(false) returns an app-specific Pictures path ending in "/vogo-<seconds>.png".
        String path = getPath(false);
        mPlayer.core().takeSnapshot(path);

        // The lookahead split keeps "/vogo..." as the second piece:
        // ".../Pictures/vogo-1700000000.png" gives "/vogo-1700000000.png", and removing "/" gives
        // the display name.
        String[] trimmedPath = path.split("(?=/vogo)");
        // A snapshot that could not be saved is not announced.
        if (saveMediaToGallery(this.getContext(), trimmedPath[1].replace("/",""), path, false) != null)
            Toast.makeText(this.getContext(), getString(R.string.snapShotCreated), Toast.LENGTH_LONG).show();
    }

    @Override
    public void openColorPicker() {
        // Toggles the color picker and moves it beside its toolbar button.
        toggleViewVisibility(mColorPickerLayout);
        updateDrawingLayoutsPositions(false);
    }

    @Override
    public void onDrawingToolScrolling() {
        // Keeps an open selector attached to its button while the toolbar scrolls; if both were
        // open only the width selector would move.
        if (mDrawingOverlayWidthSelector != null && mDrawingOverlayWidthSelector.getVisibility() == View.VISIBLE) updateDrawingLayoutsPositions(true);
        else if (mColorPickerLayout != null && mColorPickerLayout.getVisibility() == View.VISIBLE) updateDrawingLayoutsPositions(false);
    }

    @Override
    public void onDrawingOverlayWidthSelectionChanged(int newDrawWidth) {
        // The new width goes to the player and the toolbar, and the selector closes after one
        // choice.
        mPlayer.core().setDrawOverlayDrawWidth(newDrawWidth);
        mDrawingOverlayToolbarLayout.setSelectedWidth(newDrawWidth);
        mDrawingOverlayWidthSelector.setVisibility(View.GONE);
    }

    @Override
    public void onCloseDrawingOverlaySettingLayout() {
        // Closing the settings can allow drawing again, so canDraw is evaluated anew.
        mDrawingOverlaySettingsLayout.setVisibility(View.GONE);
        mMainGridLayout.setCanDrawingOverlay(canDraw());
    }

    @Override
    public void onColorSelected(String colorValue) {
        // The chosen color goes to the toolbar and the picker closes after one choice.
        mDrawingOverlayToolbarLayout.setDrawingSelectedColor(colorValue);
        mColorPickerLayout.setVisibility(View.GONE);
    }

    RichPlayer getPlayer() {
        return mPlayer;
    }


    private void updateConstraints(boolean isInFullscreen) {
        // Edits the parent's constraints for the active thumbnail panel and applies them in one
        // step. The panel is treated as collapsed when full screen or when it holds at most one
        // thumbnail. In landscape only the width changes. In portrait a one-column panel
        // (multi-view or document mode) is 1 px tall when collapsed and 160 otherwise and sits
        // between the arrows, while the two-column video grid spans the parent with a height cap.
        ConstraintSet set = new ConstraintSet();
        set.clone(mParentLayout);

        // we want to update the landscape layout params if it's in fullscreen or if only one panel
        boolean updateLandscape = (isInFullscreen || (mThumbnailViews != null && mThumbnailViews.size() <= 1));
        int current_panel_id = getCurrentThumbnailPanel().getId();

        if (isLandscape(getContext())) {
            set.constrainWidth(current_panel_id, updateLandscape ? ConstraintSet.MATCH_CONSTRAINT : ConstraintSet.WRAP_CONTENT);

        } else {
            boolean oneColumnLayout = (mMainGridLayout.isMultiMainMode() || !isVideoMode());
            int thumbMaxHeight = (updateLandscape ? 1 : 160);
            set.constrainWidth(current_panel_id, updateLandscape ? ConstraintSet.MATCH_CONSTRAINT : ViewGroup.LayoutParams.MATCH_PARENT);
            if (oneColumnLayout) {
                set.constrainHeight(current_panel_id, thumbMaxHeight);
                set.connect(R.id.controlLayout, ConstraintSet.BOTTOM,
                        R.id.thumbnailHorizontalScrollView, ConstraintSet.TOP, 0);
                set.connect(current_panel_id, ConstraintSet.START, mArrowBackButton.getId(), ConstraintSet.START, 16);
                set.connect(current_panel_id, ConstraintSet.END, mArrowForwardButton.getId(), ConstraintSet.END, 16);
            } else {
                set.connect(current_panel_id, ConstraintSet.START, mParentLayout.getId(), ConstraintSet.START);
                set.connect(current_panel_id, ConstraintSet.END, mParentLayout.getId(), ConstraintSet.END);
                // Cap of two rows of 16:9 thumbnails, each half the grid's width. For a grid 1080
                // wide: 1080 / 2 = 540, 540 / (16 / 9) = 303.75, truncated to 303, times 2 = 606.
                int maxThumbHeight = (int) (mMainGridLayout.getWidth() / 2 / (16.0 / 9)) * 2;
                set.constrainMaxHeight(current_panel_id, maxThumbHeight);
                set.connect(R.id.controlLayout, ConstraintSet.BOTTOM,
                        R.id.thumbnailVerticalScrollView, ConstraintSet.TOP, 0);
            }
        }

        set.applyTo(mParentLayout);
    }

    private void updateArrowVisibility(boolean shouldDisplay) {
        // Shared by the mosaic callback and header updates; arrows missing from the layout are
        // skipped.
        int visibility = shouldDisplay ? View.VISIBLE : View.GONE;

        if (mArrowForwardButton != null) {
            mArrowForwardButton.setVisibility(visibility);
        }

        if (mArrowBackButton != null) {
            mArrowBackButton.setVisibility(visibility);
        }
    }

    private void updateHeaderAndFooterConstraints() {
        // Scroll arrows are shown only outside video mode, and the header only while the thumbnail
        // panel is visible.
        updateArrowVisibility(!isVideoMode());

        mBottomLogoLinearLayout.setVisibility(mIsBottomLayoutVisible ? View.VISIBLE : View.GONE);

        boolean isControlLayoutVisible = getCurrentThumbnailPanel().getVisibility() == View.VISIBLE;
        mHeaderPaneLayout.setVisibility((mIsHeaderLayoutVisible && isControlLayoutVisible) ? View.VISIBLE : View.GONE);

        ConstraintSet set = new ConstraintSet();
        set.clone(mParentLayout);

        // Posted so the close button has been measured. The logo row gets right padding equal to
        // the button's width, keeping logos out from under it; landscape and portrait layouts use
        // different logo rows.
        mCloseButton.post(() -> {
            int sourceLayoutId = isLandscape(getContext()) ? R.id.logo_linear_layout : R.id.top_logo_linear_layout;
            View logoLayout = getView().findViewById(sourceLayoutId);

            if (logoLayout != null && getContext() != null)
                logoLayout.setPadding(0, Utils.dpToPx(getContext(), 6), mCloseButton.getWidth(), 0);
        });

        set.applyTo(mParentLayout);
    }

    private Player.State currentState() {
        // Stopped stands in for the state while no player is bound, so callers can compare
        // ordinals without checking for null.
        if (getPlayer() != null && getPlayer().core() != null) {
            return getPlayer().core().getState();
        }
        return Player.State.Stopped;
    }

    public void updateLocation() {
        // Backdating by one interval means the first fix after this call passes the gap check
        // whatever the state.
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
                    // The timer restarts even for a null location, so a null fix also uses up the
                    // interval.
                    lastLocationUpdateTime = now;
                }
            }
        }, Looper.getMainLooper());
    }

    private void checkUserLocationAccuracy() {
        // Only geoblocked events check accuracy; REDUCED or NONE triggers a fine location
        // permission request through askPermission.
        if (mIsEventGeoblocked) {
            Log.d("mIsEvent", "checkUserLocationAccuracy");
            PermissionsManager.LocationAccuracyMode accuracy = PermissionsManager.getAccuracy(getContext());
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
        // Sets up the main-looper Handler that every later post uses, before anything is posted.
        // The arguments are applied through readExtras and copied into storeExtras, which the
        // debug context menu receives.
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
            // A restored view must not reset the player's start channel and position, and it
            // re-arms the one-shot display of the controls.
            shouldResetStartParams = false;
            mShouldShowThumbnailsOnRenderingCreated = true;

            mPaymentInProgressChannelId = savedInstanceState.getInt(InstanceStateKeys.PAYMENT_IN_PROGRESS_CHANNEL_ID);

            mSavedState = Player.State.fromInt(savedInstanceState.getInt(InstanceStateKeys.SAVED_STATE));

            isGeoBlocked = savedInstanceState.getBoolean(InstanceStateKeys.IS_GEO_BLOCKED);
            // getLong returns 0 when the key is absent, so on any restore the timeline total is a
            // non-null value, possibly 0.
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

        geoBlockedWaitingText = getResources().getString(R.string.geo_blocked_waiting_msg);
        setupUI(savedTimelineTotalTimeMs, thumbnailMode);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        Log.d(LOG_TAG, "============= onActivityCreated  ===============");

        super.onActivityCreated(savedInstanceState);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mScreenOrientationOnCreate = getResources().getConfiguration().orientation;
        if (mustLaunchCgu()) {
            showCguFragment(mScreenOrientation);
        } else {
            repostToRemoteIfNecessary();
        }
        if (mScreenOrientation != -1) {
            getActivity().setRequestedOrientation((mScreenOrientation == 0) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onStart() {
        Log.d(LOG_TAG, "============= onStart  ===============");
        super.onStart();

        toggleSystemBarsVisibility(isLandscape(getContext()));

        // A new Wi-Fi manager is created on each start and stopped in onStop, so it only runs
        // while the fragment is started.
        mVogoWifiManager = createWifiManager();
        // Starts the 50 ms UI loop, which runs until onStop removes it.
        mMainLoopHandler.post(mUiUpdateRunnable);

        PlayerService.setShouldNotStop();
        // Clearing the flag cancels the effect of a setBackgroundAfterDelay still pending from an
        // earlier background transition.
        mShouldsetBackgroundAfterDelay = false;

        checkUserLocationAccuracy();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "============= onResume ============= ");
        isInForeground = true;
        NetworkState.shared().currentNetworkState.onUserInBackInTheApplication();

        mMainLoopHandler.post(mUpdateLocationRunnable);

        if (PlayerService.getPlayer() != null) {
            onConnectedToPlayer();
            mMainLoopHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The fragment may have been paused and unbound during the 500 ms wait.
                    if (mPlayer == null) {
                        return;
                    }
                    updateConfiguration(mPlayer.core().getConfiguration(), true);
                }
            }, 500);

        } else {
            startAndWaitService();
        }

        mOnResumeLastCallTimestamp = System.currentTimeMillis();
        // mPlayer is non-null here only when the player already existed; the polling path updates
        // the views after connecting.
        if (mPlayer != null) {
            updateVideoViews(mPlayer.core().isReceptionTimeout());
        }

    }

    @Override
    public void onPause() {
        Log.d(LOG_TAG, "============= onPause =============");
        isInForeground = false;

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
        outState.putInt(InstanceStateKeys.SAVED_STATE, Player.State.toInt(currentState()));
    }

    @Override
    public void onStop() {
        Log.d(LOG_TAG, "============= onStop  ===============");
        NetworkState.shared().currentNetworkState.onUserTapedOnHome();
        boolean hasBackgroundService = hasBackgroundService();

        if (PlayerService.getPlayerService() != null) {
            if (PlayerService.getPlayer() != null && PlayerService.getPlayer().core().getState().ordinal() <= Player.State.Listening.ordinal() || !hasBackgroundService) {
                PlayerService.stopAfterDelay(getContext());
            } else { // background
                PlayerService.getPlayerService().scheduleNotification();
            }
        }
        mVogoWifiManager.stop();

        // Resetting the counter makes the next loop's first tick a full refresh.
        runnableCounter = 0;
        mMainLoopHandler.removeCallbacks(mUiUpdateRunnable);
        super.onStop();
    }

    private void refreshMarkers() {
        // Switches the seek buttons only when marker visibility changes, so the icons are not
        // reloaded on each 150 ms refresh.
        if (mPlayer != null && mMarkerManager != null) {
            boolean hasMarkers = mMarkerManager.hasVisibleMarkers();
            if (hasMarkers != mMarkerControlsEnabled) {
                toggleMarkerControls(hasMarkers);
            }
        }
    }

    private void toggleMarkerControls(boolean enabled) {
        // The seek buttons jump between markers while enabled and by 15 s otherwise
        // (onSeekBackClick and onSeekForwardClick read the flag); their icons change to match.
        mMarkerControlsEnabled = enabled;
        mSeekBackButton.setImageDrawable(adaptColor(ContextCompat.getDrawable(getContext(), enabled ? R.drawable.marker_previous : R.drawable.button_back)));
        mSeekForwardButton.setImageDrawable(adaptColor(ContextCompat.getDrawable(getContext(), enabled ? R.drawable.marker_next : R.drawable.button_next)));
    }

    public Player.State getState() {
        // For 2000 ms after onResume the saved state is returned, if there is one. For example,
        // with onResume at 10000 ms a call at 11500 ms gets the saved state (12000 > 11500) and a
        // call at 12500 ms gets the live player state.
        long currentTimeMillis = System.currentTimeMillis();

        if (mOnResumeLastCallTimestamp + 2000 > currentTimeMillis && mSavedState != null) {
            return mSavedState;
        }
        return mPlayer.core().getState();
    }

    // this is used to empty surfaces after a delay
    // if gui is updated before the delay, this will be undone.
    public static void setBackgroundAfterDelay(MultiMainView mainGridLayout) {
        // The task removes the surfaces of the grid passed in, 2000 ms later, only if nothing has
        // cleared the static flag by then.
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
        // Moves the bound player into background mode and releases everything tied to the views.
        // From Buffering on, the player stops updating its needed channels. Without background
        // reception the main surfaces are removed after 2 s. With background audio and playback
        // running, the player stays in Rendering through a surface-less audio rendering of the
        // current channel; otherwise it drops to Buffering.
        Log.d(LOG_TAG, "setBackgroundState");
        if (mPlayer.core().getState().ordinal() >= Player.State.Buffering.ordinal()) {
            mPlayer.core().setPreventNeededChannelsUpdate(true);
        }

        if (!m_withBackgroundReception) {
            setBackgroundAfterDelay(mMainGridLayout);
        }
        if (audioPlaysInBackground() && mPlayer.core().getSpeed() != 0) {
            mPlayer.core().setState(Player.State.Rendering);
            Channel currentChannel = mPlayer.core().getCurrentChannel();
            if (currentChannel != null) {
                mPlayer.core().setSurface(null, BACKGROUND_AUDIO_RENDERING, currentChannel.getId(), Player.RENDERING_TYPE_MAIN, Player.RENDERING_WITH_AUDIO);
            }
        } else {
            mPlayer.core().setState(Player.State.Buffering);
        }

        toggleLoader(false);
        // Thumbnail surfaces are released while mPlayer is still set, because
        // unbindThumbnailSurfaces returns early once unbindFromPlayer has cleared it.
        unbindThumbnailSurfaces();
        unbindFromPlayer();
        cancelAutoHideControls();
    }

    private void setForegroundState() {
        // Binds to the service player and puts it back in Rendering with this fragment's surfaces.
        // Start channel and position from the activity intent are applied once and removed from
        // the intent, so later resumes do not seek again. The background audio rendering is
        // removed before Rendering is set.
        Log.d(LOG_TAG, "setForegroundState");
        bindToPlayer(PlayerService.getPlayer());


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
            getActivity().getIntent().removeExtra("startChannel");
        }
        if (extras != null && extras.containsKey("startPosition")) {
            mPlayer.core().setStartPosition(extras.getLong("startPosition"));
            getActivity().getIntent().removeExtra("startPosition");
        }

        if (audioPlaysInBackground()) {
            mPlayer.core().removeSurface(BACKGROUND_AUDIO_RENDERING);
        }
        mPlayer.core().setState(Player.State.Rendering);

        if (mScreenOrientationOnCreate == Configuration.ORIENTATION_PORTRAIT) {
        }

        int orientation = mScreenOrientation;

        // Thumbnails bound here render at once; they start playing only if their panel is shown
        // and not fully transparent.
        bindThumbnailSurfaces();

        FrameLayout controls = getCurrentThumbnailPanel();
        if (controls.getVisibility() == View.VISIBLE && controls.getAlpha() > 0) {
            setThumbnailsPlaying(true);
            delayAutoHideControls();
        }
    }

    private void onConnectedToPlayer() {
        Log.d(LOG_TAG, "onConnectedToPlayer");
        // Binding must come first: the color, banner and waiting message updates read mPlayer. The
        // Wi-Fi manager then starts and tries its automatic start.
        setForegroundState();
        setupUIColors();
        updateBanner();
        updateWaitingMessage();
        Log.i(LOG_TAG, "onConnectedToPlayer 3: PlayerService.getPlayer() = " + (PlayerService.getPlayer() == null ? "null" : "something"));
        mVogoWifiManager.start();
        mVogoWifiManager.tryAutoStart();
    }

    Map<Integer, Channel> getChannels() {
        // Map keyed by channel id; if two channels shared an id, the later one would be kept.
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
        // Dispatches each player event to its handler; params may be null and are then logged as
        // an empty string.
        if (getContext() == null) // Discard events when the fragment is detached
            return;
        String paramsText = (params != null) ? params.toString() : "";
        Log.i(LOG_TAG, "onEvent " + eventType.toString() + " " + paramsText);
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
                    // getBoolean throws JSONException when the key is missing or not a boolean;
                    // the event is then only logged.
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
        // Only sets the text; visibility is left to updateWaitingMessage, which also substitutes
        // this text while the flag is set.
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

        if (NetworkState.shared().currentNetworkState.showWaitingMessageOnReconnect() || buffering) {
            waitingMessage = getConnectingText();
        } else if ((stopped || listening) && !isDefaultTextHidden()) {
            // Prefer the text sent in the server configuration when there is one
            waitingMessage = getPlayer().core().isTooOld() ?
                    getString(R.string.PlayerTooOld, MainPlayerFragment.getApplicationName(getContext()))
                    : (((confJson = mPlayer.core().getConfiguration()) != null && confJson.has("ZeroStreamsText")) ?
                    confJson.optString("ZeroStreamsText") : getNotConnectedText());
        }

        if (isGeoBlocked && !waitingMessage.isEmpty()) {
            waitingMessage = geoBlockedWaitingText;
        }

        if (waitingMessage.isEmpty()) {
            setWaitingMessageVisible(false);
        } else {
            setWaitingMessageVisible(true);
        }
        mWaitingMessageTextView.setText(waitingMessage);
    }

    private void setWaitingMessageVisible(boolean waitingMessageShown) {
        // Controls go fully transparent while a message is shown or while drawing in landscape.
        // Image alpha (0 to 255) dims the arrow and orientation buttons only while a message is
        // shown.
        float controlsAlpha = waitingMessageShown || isDrawingModeAndLandscape() ? 0 : 1;
        int imageAlpha = waitingMessageShown ? 0 : 255;

        mControlLayout.setAlpha(controlsAlpha);
        getCurrentThumbnailPanel().setAlpha(controlsAlpha);
        mBottomLogoLinearLayout.setAlpha(controlsAlpha);
        mSyncLabelComplement.setAlpha(controlsAlpha);
        mDocumentLayout.setAlpha(controlsAlpha);
        mSyncLabelContainer.setAlpha(controlsAlpha);
        mSyncLabel.setAlpha(controlsAlpha);
        mProgressBar.setAlpha(controlsAlpha);
        mRequestTextView.setAlpha(controlsAlpha);
        if (mArrowBackButton != null) {
            mArrowBackButton.setImageAlpha(imageAlpha);
        }
        if (mArrowForwardButton != null) {
            mArrowForwardButton.setImageAlpha(imageAlpha);
        }
        mFullScreenButton.setImageAlpha(imageAlpha);
        mMainBackgroundView.setVisibility(waitingMessageShown ? View.VISIBLE : View.GONE);
        mWaitingMessageContainerView.setVisibility(waitingMessageShown ? View.VISIBLE
                : View.GONE);
    }

    private boolean getJsonConfigBool(String key, boolean defaultValue) {
        // Reads from the service's player, not mPlayer, so it also works after unbindFromPlayer,
        // as in onStop.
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
        // Background service needs all of: a player, a session not marked ended, replay allowed,
        // reachable internet, and background reception enabled in the arguments.
        boolean hasInternetConnection = !NetworkState.shared().currentNetworkState.internetIsUnreachable();
        return PlayerService.getPlayer() != null && !hasSessionEnded() && PlayerService.getPlayer().core().canReplay() && hasInternetConnection && m_withBackgroundReception;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The menu is attached to the debug text view only while statistics are shown
        // (handleRegisterContextMenu).
        DebugMenu.onCreateContextMenu(getContext(), menu, v, menuInfo, mPlayer, storeExtras);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        DebugMenu.onContextItemSelected(menuItem);
        return true;
    }

    private boolean mustLaunchCgu() {
        // The terms screen is needed when terms are enabled and no email is stored in the
        // VogoTSharedPref preferences.
        String email = getContext().getSharedPreferences("VogoTSharedPref", Context.MODE_PRIVATE)
                .getString("email", null);
        boolean isUserRegisteredOnRemote = email != null;
        return !areCguDisabled() && !isUserRegisteredOnRemote;
    }

    private void repostToRemoteIfNecessary() {
        // No stored "datasuccess" entry means the last registration did not succeed, so the user
        // is sent again.
        if (areCguDisabled()) return;
        SharedPreferences prefs = getContext().getSharedPreferences("VogoTSharedPref", Context.MODE_PRIVATE);
        String datasuccess = prefs.getString("datasuccess", null);
        if (datasuccess == null) {
            Log.d(LOG_TAG, "Retry register user to remote");
            APICallMethods.createOrUpdateUser(getContext(), mVogoEventsBaseUrl, null, null);
        }
    }

    private boolean areCguDisabled() {
        // Terms are skipped for a Japanese default locale or when the CguHidden argument is true.
        String language = Locale.getDefault().getLanguage();
        Bundle arguments = getArguments();
        boolean isCguHidden = arguments != null && arguments.getBoolean("CguHidden", false);
        return language.equals("ja") || isCguHidden;
    }

    /**
     * Show CGUFragment
     */
    private void showCguFragment(int screenOrientation) {
        // The orientation is added to this fragment's own argument bundle, which is then given to
        // the CGU fragment. That fragment takes this one's place in the same container under the
        // same tag, without a back stack entry.
        Log.d(LOG_TAG, "Show CGU");
        Fragment cguFragment = new CGUFragment();
        Bundle bundle = getArguments();
        bundle.putInt("screenOrientation", screenOrientation);
        cguFragment.setArguments(bundle);
        FragmentActivity activity = getActivity();
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .remove(this)
                .add(((ViewGroup) getView().getParent()).getId(), cguFragment, FRAGMENT_TAG)
                .disallowAddToBackStack()
                .commit();
        activity.getFragmentManager().executePendingTransactions();
    }

    /*
     * Init UI
     */
    private void setupUI(Long totalTime, ThumbnailView.ThumbnailMode thumbnailMode) {
        // Order matters: views are bound first because every later step uses the fields.
        // setupUIVisibility creates the marker manager that bindToPlayer needs, and listeners are
        // attached last.
        Log.d(LOG_TAG, "setupUI");
        toggleSystemBarsVisibility(isLandscape(getContext()));
        bindUI(totalTime);
        updateThumbnailMode(false);
        setupUIVisibility();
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
        // Bottom logos show only in document mode outside multi-view and landscape drawing. The
        // header hides in multi-view or landscape drawing, shows in video mode only when a logo is
        // set, and always shows in document mode.
        boolean isVideoMode = this.isVideoMode();
        mIsBottomLayoutVisible = !isVideoMode && !mMainGridLayout.isMultiMainMode() && !isDrawingModeAndLandscape();
        if (mMainGridLayout.isMultiMainMode() || isDrawingModeAndLandscape()) {
            mIsHeaderLayoutVisible = false;
        } else if (isVideoMode) {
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
        // Video mode stays Video; document mode picks the horizontal or vertical info style from
        // the current rotation. The layout then follows: list direction, waiting views,
        // background, header and footer, close button and waiting container.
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
            // One-shot listener: after the first layout, the waiting box is set to three quarters
            // of the fragment's width (810 for a 1080 wide view) and the listener removes itself.
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (getView() != null) {
                        mWaitingMessageContainerView.getLayoutParams().width = 3 * getView().getWidth() / 4;
                    }
                    if (observer.isAlive()) {
                        observer.removeOnGlobalLayoutListener(this);
                    }
                }
            });
        }
        // A mode change always leaves full screen.
        mIsFullScreen = false;
        updateHeaderAndBottomVisibilty();
        updateCloseButtonConstraint();
        updateWaitingContainerConstraints();
    }

    /*
     * Assign variables to the corresponding views defined in the layout.
     */
    private void bindUI(Long totalTime) {
        // Looks up every view and registers this fragment as listener of its subpanels. A restored
        // timeline total is reapplied so the timeline has its length before the player is bound.
        mDebugTextView = getView().findViewById(R.id.debugTextView);
        mProgressBar = getView().findViewById(R.id.progressBar);
        mProgressBar.getIndeterminateDrawable().setColorFilter(new PorterDuffColorFilter(getSecondaryColor(), PorterDuff.Mode.SRC_IN));
        mWaitingMessageContainerView = getView().findViewById(R.id.waitingMessageContainerView);
        mWaitingMessageTextView = getView().findViewById(R.id.waitingMessageTextView);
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

        if (totalTime != null) {
            mTimeLineView.onTotalTimeChange(totalTime);
        }

        mToggleDrawingOverlaySettingsButton = getView().findViewById(R.id.toggleDrawingOverlaySettingsButton);

        mToggleControlsLayoutButton = getView().findViewById(R.id.toggleControlsLayoutButton);

        mCloseDrawingToolbarButton = getView().findViewById(R.id.closeDrawingToolbarButton);

        this.mMoreButtonLayout.bindUI();
        this.mMoreButtonLayout.setColors(this.getPrimaryColor(), this.getSecondaryColor());
        this.mDrawingOverlaySettingsLayout.bindUI();
        this.mDrawingOverlaySettingsLayout.setColors(this.getPrimaryColor(), this.getSecondaryColor());
        this.mDrawingOverlayToolbarLayout.bindUI();
        this.mDrawingOverlayWidthSelector.bindUI();

        // The toggle shows visibility_off while controls are kept visible in drawing mode,
        // matching setControlLayoutVisibilityWhenDrawing.
        if (mToggleControlsLayoutButton != null) {
            mToggleControlsLayoutButton.setImageDrawable(adaptColor(ContextCompat.getDrawable(getContext(), showControlsWhenDrawingMode ? R.drawable.visibility_off : R.drawable.visibility_on)));
        }

        setUpDrawingOverlayHeight();
    }

    private void setUpDrawingOverlayHeight() {
        // Landscape only: the toolbar gets the screen height minus three drawing button sizes and
        // 40 dp of margin. For example, a screen 1080 high with 48 px buttons and 40 dp coming to
        // 110 px gives 1080 - 144 - 110 = 826.
        if (isLandscape(getContext())) {
            ViewGroup.LayoutParams layoutParams = mDrawingOverlayToolbarLayout.getLayoutParams();
            int buttonHeight = (int) getResources().getDimension(R.dimen.drawing_overlay_button_size) * 3;
            int marginTopBottom = Utils.dpToPx(getContext(), 40);
            layoutParams.height = (screenHeight - buttonHeight - marginTopBottom);
            mDrawingOverlayToolbarLayout.setLayoutParams(layoutParams);
        }
    }

	private int getRelativeLeft(View myView) {
		// Adds each ancestor's left offset until the parent is the root view; scroll offsets and
		// translations are not included.
		if (myView.getParent() == myView.getRootView())
			return myView.getLeft();
		else
			return myView.getLeft() + getRelativeLeft((View) myView.getParent());
	}

	private int getRelativeTop(View myView) {
		// Same walk as getRelativeLeft, summing top offsets.
		if (myView.getParent() == myView.getRootView())
			return myView.getTop();
		else
			return myView.getTop() + getRelativeTop((View) myView.getParent());
	}

	private boolean isInside(View view, float x, float y) {
		// Bounds are inclusive on all four edges; isInside is given raw touch coordinates.
		int left = getRelativeLeft(view);
		int top = getRelativeTop(view);
		return left <= x && x <= left + view.getWidth() && top <= y && y <= top + view.getHeight();
	}

	private void setupUIVisibility() {
		// The close button is hidden in standalone mode or without a header; the orientation
		// button shows only when no orientation was given.
		int closeButtonVisibility = mIsHeaderLayoutVisible && !mIsStandalone ? View.VISIBLE : View.INVISIBLE;
		int changeOrientationVisibility = mScreenOrientation == -1 ? View.VISIBLE : View.GONE; // only if undetermined


		mControlLayout.setVisibility(View.GONE);

		mMoreButtonLayout.setupUIVisibility();

		mCloseButton.setVisibility(closeButtonVisibility);

		mButtonsToggleScroll.setVisibility(View.GONE);

		mFullScreenButton.setVisibility(changeOrientationVisibility);

		// The marker manager is created here and later used by bindToPlayer and the timeline, so
		// this must run before binding.
		mMarkerManager = new MarkerManager(getContext(), this);
		toggleMarkerControls(false);

		mCloseBackground = (GradientDrawable) mCloseButton.getBackground();

		mButtonsToggleScroll.setImageDrawable(
				adaptColor(
						ResourcesCompat.getDrawable(getResources(),
								isArrowUp ? R.drawable.arrow_down : R.drawable.arrow_up,
								null)));

		// Both thumbnail panels start invisible; updateThumbnails and the control animation reveal
		// them.
		mThumbnailVerticalScrollView.setVisibility(View.INVISIBLE);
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
		// 5 s after the last call, the task hides controls that are shown during landscape drawing
		// and sets the toggle icon back to visibility_on; each call restarts the 5 s.
		controlViewTimer = new Timer();
		controlViewTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The task fires on the Timer thread after 5 seconds and hands the work to the main
				// thread, which alone may change views. It only hides controls that are currently
				// shown in drawing mode in landscape.
				mMainLoopHandler.post(() -> {
					if (showControlsWhenDrawingMode && isLandscape(getContext())) {
						setControlVisibilityAnimationRunnable(buildControlViewVisibilityAnimationRunnable(false, 300));
						// The flag flips only after the hide animation has been posted, so the
						// runnable is built with false.
						showControlsWhenDrawingMode = !showControlsWhenDrawingMode;
						if (mToggleControlsLayoutButton != null)
							mToggleControlsLayoutButton.setImageDrawable(
									adaptColor(
											ContextCompat.getDrawable(getContext(),
													!showControlsWhenDrawingMode ? R.drawable.visibility_on : R.drawable.visibility_off)));
					}
				});
			}
		}, 5 * 1000); // delay
	}

	private void toggleControlViewVisibility() {
		// Animates the controls to match the current flag and restarts the 5 s auto-hide
		// countdown.
		setControlViewVisibilityAnimationRunnable(buildControlViewVisibilityAnimationRunnable(showControlsWhenDrawingMode, 300));
		delayAutoHideDrawingControlView();
	}

	private void setControlLayoutVisibilityWhenDrawing() {
		if (mToggleControlsLayoutButton == null)
			return;

		// Flips the flag first; the icon and the animation then follow the new value.
		showControlsWhenDrawingMode = !showControlsWhenDrawingMode;
		mToggleControlsLayoutButton.setImageDrawable(
				adaptColor(
						ContextCompat.getDrawable(getContext(),
								!showControlsWhenDrawingMode ? R.drawable.visibility_on : R.drawable.visibility_off)));
		toggleControlViewVisibility();
	}

	void toggleViewVisibility(View view) {
		// VISIBLE becomes GONE; INVISIBLE and GONE both become VISIBLE.
		int visibility = view.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
		view.setVisibility(visibility);
	}

	private void setupUIListeners() {
		// Attaches all click and touch handlers. The orientation at this moment decides whether
		// the thumbnail arrows get handlers, so a layout built in landscape has arrows that do
		// nothing.
		Boolean isVertical = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

		View.OnClickListener syncLabelClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Tapping the sync label cancels any loop and returns to the live position.
				mMoreButtonLayout.cancelLoop(currentState());
				mPlayer.core().backToLive();
			}
		};
		mCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Close acts as the activity's back press; a fragment with no activity ignores it.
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
				// Opening or closing settings stops drawing until the settings close (see
				// onCloseDrawingOverlaySettingLayout).
				toggleViewVisibility(mDrawingOverlaySettingsLayout);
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
			// Offset between the toolbar's position and the finger at ACTION_DOWN, kept so the
			// grabbed point stays under the finger during the drag.
			private float dX;
			private float dY;
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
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
						// Open selectors follow the toolbar as it moves.
						updateDrawingLayoutsPositions(true);
						updateDrawingLayoutsPositions(false);
						return true;
					default:
						return false;
				}
			}
		});

		mSyncLabelContainer.setOnClickListener(syncLabelClickListener);
		mControlSyncLabel.setOnClickListener(syncLabelClickListener);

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
				if (mPlayer != null) {
					int speed = mPlayer.core().getSpeed();
					// Toggles between paused (0) and normal speed (100); any other speed, such as
					// slow motion, pauses.
					mPlayer.core().setSpeed(speed == 0 ? 100 : 0);
				}
				// Drawing needs a paused player, so the allowance is reevaluated after each play
				// or pause.
				mMainGridLayout.setCanDrawingOverlay(canDraw());
			}
		});

		mSlowMotionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mPlayer != null) {
					int speed = mPlayer.core().getSpeed();
					// Normal or paused goes to 40 (slow motion); any other speed, including 40,
					// returns to 100.
					mPlayer.core().setSpeed(speed == 100 || speed == 0 ? 40 : 100);
				}
			}
		});

		mButtonsToggleScroll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// onArrowClick gets the state before the flip; the icon is the one of the state after
				// it (arrow_down while isArrowUp is true).
				onArrowClick(isArrowUp, false);

				mButtonsToggleScroll.setImageDrawable(
						adaptColor(
								ResourcesCompat.getDrawable(getResources(),
										isArrowUp ? R.drawable.arrow_up : R.drawable.arrow_down,
										null),
								getPrimaryColor()));
				// Flipped after the icon change, which is why the icon is chosen from the value
				// before the flip.
				isArrowUp = !isArrowUp;
				delayAutoHideControls();
			}
		});
		// we want the arrows on the thumbnail panel only on the portrait layout
		if (isVertical) {
			mArrowBackButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Left and right arrows give isLeft true and false; with horizontal true,
					// onArrowClick scrolls the horizontal panel to its start or end.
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

		ViewGroupTouchListener cancelDelayedHideTouchListener = new ViewGroupTouchListener() {
			// Shared by the control layout and both thumbnail panels. A touch down shows faded
			// controls, closes the more-buttons panel if the touch is outside it, stops auto-hide,
			// restarts the drawing timer in landscape drawing, and counts a debug tap when the
			// touch is outside the buttons, timeline, thumbnails and live label. Lifting or
			// cancelling re-arms the 5 s auto-hide.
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
			// Returns false so the touched view still handles the event itself; only the debug tap
			// is counted.
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.d("debug", "TrickTouchListener");

				switch (event.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
						onDebugTrickClick();
						break;
				}

				return false;
			}
		};
		View.OnClickListener trickClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onDebugTrickClick();
			}
		};
		getView().findViewById(R.id.imageVogo).setOnClickListener(trickClickListener);
		getView().findViewById(R.id.mainLogo).setOnClickListener(trickClickListener);
		mWaitingMessageContainerView.setOnTouchListener(trickTouchListener);
		mDebugTextView.setOnTouchListener(trickTouchListener);

		setUpDrawingToolDetailsClickListeners();
	}

	public void setupUIColors() {
		// Colors the control buttons from the player colors. In landscape the primary and
		// secondary colors swap roles, so borders use secondary and icons primary. The arrow and
		// scroll-toggle tints read getPlayer() directly, so this runs only while a player is
		// bound.
		Log.d(LOG_TAG, "setupUIColors");

		mPlayButton.getBackground().setAlpha(200);
		mSlowMotionButton.getBackground().setAlpha(200);
		mSeekBackButton.getBackground().setAlpha(200);
		mSeekForwardButton.getBackground().setAlpha(200);
		mMoreButton.getBackground().setAlpha(200);

		int borderColor = isLandscape(getContext()) && !isVogoscopeFlavor() ? getSecondaryColor() : getPrimaryColor();
		int iconColor = isLandscape(getContext()) && !isVogoscopeFlavor() ? getPrimaryColor() : getSecondaryColor();
		mMoreButtonLayout.setupUIColors(borderColor, iconColor);
		mDrawingOverlaySettingsLayout.setupUIColors(borderColor, iconColor);

		// Each button is a round selector: darker gray while pressed, border color otherwise.
		mPlayButton.setBackground(makeSelector(getResources().getColor(R.color.darker_gray), borderColor));
		mSlowMotionButton.setBackground(makeSelector(getResources().getColor(R.color.darker_gray), borderColor));
		mSeekBackButton.setBackground(makeSelector(getResources().getColor(R.color.darker_gray), borderColor));
		mSeekForwardButton.setBackground(makeSelector(getResources().getColor(R.color.darker_gray), borderColor));
		mMoreButton.setBackground(makeSelector(getResources().getColor(R.color.darker_gray), borderColor));

		mPlayButton.setImageDrawable(adaptColor(mPlayButton.getDrawable(), iconColor));
		mSlowMotionButton.setImageDrawable(adaptColor(mSlowMotionButton.getDrawable(), iconColor));
		mSeekBackButton.setImageDrawable(adaptColor(mSeekBackButton.getDrawable(), iconColor));
		mSeekForwardButton.setImageDrawable(adaptColor(mSeekForwardButton.getDrawable(), iconColor));
		mMoreButton.setImageDrawable(adaptColor(mMoreButton.getDrawable(), iconColor));

		mMainGridLayout.invalidateMainTextureViews();

		// SRC_IN paints the icon shape entirely in iconColor while keeping its alpha.
		mSeekBackButton.setColorFilter(new PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_IN));
		mSeekForwardButton.setColorFilter(new PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_IN));
		mPlayButton.setColorFilter(new PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_IN));
		mSlowMotionButton.setColorFilter(new PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_IN));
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






    public void setUIColorOnThumbnailModeChange()
    {
        boolean isVideoMode = isVideoMode();
        int ui_bg_color = isVideoMode || MainPlayerFragment.isVogoscopeFlavor() ? Color.BLACK : getPrimaryColor();
        int bg_secondary_color = isVideoMode || MainPlayerFragment.isVogoscopeFlavor() ? Color.BLACK : getSecondaryColor();
        int bgColor = MainPlayerFragment.isVogoscopeFlavor() ? Color.BLACK : getPrimaryColor();

        mThumbnailVerticalLayout.setBackgroundColor(ui_bg_color);


        if(isVideoMode)
            mThumbnailVerticalScrollView.setBackgroundColor(ui_bg_color);
        else // Only for landscape.
        {
            if(isLandscape(getContext()))
                mThumbnailVerticalScrollView.setBackgroundColor(bg_secondary_color);
        }
        if(mArrowDownView != null)
        {
            mArrowDownView.setBackgroundColor(bg_secondary_color);
        }
        mCloseButton.setImageDrawable(adaptColor(mCloseButton.getDrawable(), getSecondaryColor()));
        if(mIsHeaderLayoutVisible) getView().findViewById(R.id.headerPaneLayout).setBackgroundColor(bgColor);
        updateThumbnailColors();
    }
    private void setupWaitingViews() {
        // Video mode: dark box with no border, white text and a spinner. Document mode: box in the
        // secondary color with a 10 px primary border, primary text and no spinner. The close
        // button background changes with the mode as well.
        boolean isVideoMode = isVideoMode();

        mWaitingBackground = (GradientDrawable) getResources().getDrawable(isVideoMode ? R.drawable.waiting_message_background : R.drawable.waiting_message_background_vignette);
        mWaitingMessageContainerView.setBackground(mWaitingBackground);
        mWaitingBackground.setColor(isVideoMode ? getResources().getColor(R.color.waiting_bg) : getSecondaryColor());
        mWaitingBackground.setStroke(isVideoMode ? 0 : 10, getPrimaryColor());
        mWaitingMessageProgressBar.setVisibility(isVideoMode ? View.VISIBLE : View.GONE);
        mWaitingMessageTextView.setTextColor(isVideoMode ? getResources().getColor(R.color.white) : getPrimaryColor());
        if (mCloseBackground != null) {
            mCloseBackground.setColor(isVideoMode ? getResources().getColor(R.color.waiting_bg) : Color.BLACK);
            mCloseBackground.setStroke(isVideoMode ? 0 : 4, isVogoscopeFlavor() ? getSecondaryColor() : Color.BLACK);
        }
    }


    public static StateListDrawable makeSelector(int colorSelected, int colorNormal) {
        // Pressed state is added first because a StateListDrawable uses the first state set that
        // matches; the empty set matches any state and so acts as default.
        StateListDrawable res = new StateListDrawable();
        OvalShape ovalShape = new OvalShape();

        ShapeDrawable shapeDrawable = new ShapeDrawable(ovalShape);
        ShapeDrawable shapeDrawableSelected = new ShapeDrawable(ovalShape);

        shapeDrawable.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
        shapeDrawableSelected.setColorFilter(colorSelected, PorterDuff.Mode.SRC_IN);

        res.addState(new int[]{android.R.attr.state_pressed}, shapeDrawableSelected);
        res.addState(new int[0], shapeDrawable);
        return res;
    }

    private void onDebugTrickClick() {
        // The timing is checked in the posted runnable. A gap above 350 ms restarts the count, and
        // the tenth tap toggles statistics (0 to 1 or 1 to 0) and registers or unregisters the
        // debug menu. For example, ten taps 200 ms apart toggle it; a 400 ms gap restarts at 1.
        mMainLoopHandler.post(new Runnable() {
            @Override
            public void run() {
                if (System.currentTimeMillis() - m_LastDebugTrickTime > 350) {
                    m_iNbDebugTrick = 0;
                }

                m_iNbDebugTrick++;
                if (m_iNbDebugTrick >= 10) {
                    ConfigAppUi.m_bDisplayStatistics = (ConfigAppUi.m_bDisplayStatistics + 1) % 2;

                    updateStats();

                    handleRegisterContextMenu();

                    m_iNbDebugTrick = 0;
                }

                m_LastDebugTrickTime = System.currentTimeMillis();
            }
        });
    }


    private void handleRegisterContextMenu() {
        // Registered only while statistics are shown, so a long press opens the debug menu only
        // then.
        if (ConfigAppUi.m_bDisplayStatistics == 0) {
            unregisterForContextMenu(mDebugTextView);
        } else
            registerForContextMenu(mDebugTextView);
    }

    private void toggleLoader(boolean show) {
        // The flag is combined with scroll state in updateLoadingViews, which decides between the
        // spinner and the seek offset text.
        mIsLoaderVisible = show;
        updateLoadingViews();
    }

    public void updateVideoViews(boolean videoForceNotDisplayed) {
        // Shows or hides the video controls after a reception timeout change. A timeout hides the
        // panels, controls and spinner. The scroll toggle appears only in video mode, when the
        // thumbnails overflow, and when the state is above Buffering with replay allowed.
        if (videoForceNotDisplayed) // if video is forced off, hide the loading circle.
        {
            mProgressBar.setVisibility(View.GONE);
        }
        mMainGridLayout.invalidateMainTextureViews();

        boolean videoCanAttemptToDisplay = (getPlayer().core().getState().ordinal() > Player.State.Buffering.ordinal() && !videoForceNotDisplayed && getPlayer().core().canReplay());

        mHeaderPaneLayout.setVisibility(mIsHeaderLayoutVisible ? View.VISIBLE : View.GONE);
        getCurrentThumbnailPanel().setVisibility(videoForceNotDisplayed ? View.INVISIBLE : View.VISIBLE);

        if (mArrowDownView != null)
            mArrowDownView.setVisibility(videoForceNotDisplayed ? View.INVISIBLE : View.VISIBLE);
        mBottomLogoLinearLayout.setVisibility(mIsBottomLayoutVisible && !videoForceNotDisplayed ? View.VISIBLE : View.GONE);
        mControlLayout.setVisibility(videoForceNotDisplayed ? View.INVISIBLE : View.VISIBLE);

        if (mArrowForwardButton != null)
            mArrowForwardButton.setVisibility(videoForceNotDisplayed || isVideoMode() ? View.GONE : View.VISIBLE);
        if (mArrowForwardButton != null)
            mArrowBackButton.setVisibility(videoForceNotDisplayed || isVideoMode() ? View.GONE : View.VISIBLE);

        if (mButtonsToggleScroll != null)
            mButtonsToggleScroll.setVisibility(isVideoMode() && isScrollViewScrollable() && videoCanAttemptToDisplay ? View.VISIBLE : View.GONE);
    }

    private String deltaMsToString(long ms)
    {
        long deltaAbs = Math.abs(ms);
        int seconds = (int) (deltaAbs / 1000) % 60;
        int minutes = (int) ((deltaAbs / (1000 * 60)) % 60);
        int hours = (int) ((deltaAbs / (1000 * 60 * 60)));

        String timeStr;
        if (deltaAbs < 60000) {
            timeStr = String.format("%d", seconds);
        } else if (deltaAbs < 3600000) {
            timeStr = String.format("%d:%02d", minutes, seconds);
        } else {
            timeStr = String.format("%d:%02d:%02d", hours, minutes, seconds);
        }

        String sign = ms >= 0 ? "+" : "-";
        timeStr = sign + timeStr;
        if (deltaAbs < 60000)
            timeStr += "s";
        return timeStr;
    }

    private void updateLoadingViews() {
        // While the timeline or a main view is being scrolled and a position has been requested,
        // the offset from where the scroll began replaces the spinner. For example, requested
        // 90000 and start 30000 show "+1:00".
        if (mLastRequestedPosition != 0 && isScrolling()) {
            long deltaSeek = (mLastRequestedPosition - getStartScrollPosition());
            mRequestTextView.setVisibility(View.VISIBLE);
            mRequestTextView.setText(deltaMsToString(deltaSeek));
            mProgressBar.setVisibility(View.GONE);
        } else {
            mRequestTextView.setVisibility(View.GONE);
            mProgressBar.setVisibility(mIsLoaderVisible ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * Switches the system bars of the activity window.
     *
     * @param immersive if true, the navigation bar is hidden in sticky immersive mode; if false, the decor view
     *                  is made visible and the navigation bar is made translucent.
     */
    private void toggleSystemBarsVisibility(boolean immersive) {
        View decorView = requireActivity().getWindow().getDecorView();

        if (immersive) {
            // Sticky immersive hides the navigation bar until the user swipes, after which it
            // hides again by itself.
            int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

            decorView.setSystemUiVisibility(flags);
        } else {
            decorView.setVisibility(View.VISIBLE);

            Window win = requireActivity().getWindow();
            win.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    static boolean isLandscape(Context context) {
        // A detached fragment has no context and counts as portrait.
        if (context == null) return false;
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private void setupThumbnailListMode(boolean switchThumbnailList) {
        // Landscape or video mode lists thumbnails vertically, document portrait horizontally.
        // Panels are swapped only on refresh; the first setup only records the mode.
        ThumbnailListMode thumbnailListModeToSwitchTo = (isLandscape(getContext()) || isVideoMode()) ? ThumbnailListMode.VERTICAL : ThumbnailListMode.HORIZONTAL;
        
        if(switchThumbnailList){
            setCurrentThumbnailPanel(thumbnailListModeToSwitchTo);
        }
        mThumbnailListMode = thumbnailListModeToSwitchTo;
    }

    private void buildDragView(ThumbnailView thumbnailView, View ref) {
        // With a visible video texture, its current bitmap is copied into the shadow image and the
        // drag starts after that image has been laid out at the thumbnail's size; otherwise the
        // thumbnail view itself is the shadow.
        final int channelId = thumbnailView.getChannel().getId();
        if (thumbnailView.getTextureView().getVisibility() == View.VISIBLE) {
            ImageView shadow = getView().findViewById(R.id.shadowImage);
            shadow.setImageBitmap(thumbnailView.getTextureView().getBitmap());
            shadow.setLayoutParams(new ConstraintLayout.LayoutParams(thumbnailView.getWidth(), thumbnailView.getHeight()));
            shadow.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // One-shot: the listener removes itself so only the first layout starts a
                    // drag.
                    view.removeOnLayoutChangeListener(this);
                    startDragAndDrop(view, ref, channelId);
                }
            });
        } else {
            startDragAndDrop(thumbnailView, ref, channelId);
        }
    }

    private void startDragAndDrop(View shadowView, View draggedView, Object channelId) {
        // The clip data is empty; onDrag takes the dragged view from the local state and reads the
        // channel id from its tag.
        ClipData data = ClipData.newPlainText("", "");
        View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(shadowView);
        draggedView.setTag(channelId);
        draggedView.startDragAndDrop(data, shadowBuilder, draggedView, 0);
    }


    private void updateThumbnails(boolean forceRebuild) {
        // Check if the thumbnails have changed.
        List<? extends Channel> channels = getPlayer().core().getChannels();
        boolean channelsChanged = channels.size() != mThumbnailViews.size();
        if (channels.size() == mThumbnailViews.size()) {
            for (int i = 0; i < channels.size(); ++i) {
                if (channels.get(i).getId() != mThumbnailViews.get(i).getChannel().getId()) {
                    channelsChanged = true;
                    break;
                }
            }
        }

        if (channelsChanged || forceRebuild) {
            // Clear cached thumbnail.
            clearThumbnailViews();

            if (channels.size() == 0)
                return;

            LinearLayout linearLayout = getCurrentThumbnailLinearLayout();
            LinearLayout horizontalLayout = new LinearLayout(getContext());
            horizontalLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            horizontalLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setGravity(Gravity.CENTER);

            for (int i = 0; i < channels.size(); i++) {
                final Channel channel = channels.get(i);

                boolean locked = channel.getStatus() == Channel.Status.NotPurchased;
                // A locked channel shows loading only while its purchase is running; an unlocked
                // one shows loading until it is buffered.
                boolean loading = (locked && channel.getId() == mPaymentInProgressChannelId) // Buy: Show loading icon if the channel is locked and it is the channel for which the payment is being handled.
                        || (!locked && !channel.isBuffered()); // Play: Show loading icon if the channel is not locked and it is not ready for playback.


                final ThumbnailView thumbnailView = new ThumbnailView(getContext(), thumbnailMode, getPrimaryColor(), getSecondaryColor());
                thumbnailView.setChannel(channel);
                thumbnailView.setLoading(loading);
                thumbnailView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        final Channel channel = thumbnailView.getChannel();
                        if (channel == null) return false;
                        if (mMainGridLayout.isAlreadyInMultiMainViews(getPlayer().core(), channel.getId()))
                            return false;
                        buildDragView(thumbnailView, v);
                        mMainGridLayout.setOnDragListener(MainPlayerFragment.this);
                        return true;
                    }
                });
                thumbnailView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MainPlayerFragment.this.onThumbnailClicked(thumbnailView);
                    }
                });


                // A purchased channel that has buffered ends the pending payment and becomes the
                // current channel.
                if( channel.getId() == mPaymentInProgressChannelId && channel.isBuffered()){
                    // Payment in progress and channel is buffered.
                    mPaymentInProgressChannelId = -1;
                    getPlayer().core().setCurrentChannel(channel, channel.getId());
                }


                mThumbnailViews.add(thumbnailView);
                linearLayout.setOrientation(isVideoMode() || isLandscape(getContext()) ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams params;
                int width, height;
                // Video portrait: half the display width at 16:9, so a 1080 px display gives 540 x
                // 303. Video landscape: 220 dp or a quarter of the display width, whichever is
                // smaller. Document mode: 160 px high, 160 px wide horizontally or 83 dp wide
                // vertically.
                if (isVideoMode()) {
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    int displayWidth = displayMetrics.widthPixels;
                    double widthTmp;
                    if(!isLandscape(getContext()))
                    {
                        widthTmp = displayWidth / 2.;
                    }
                    else{
                        widthTmp = Math.min(Utils.dpToPx(getContext(),220),getResources().getDisplayMetrics().widthPixels/4);
                    }
                    height = (int) (widthTmp / (16. / 9.));
                    width = (int) widthTmp;
                } else {
                    height = 160;
                    switch (mThumbnailListMode){
                        case HORIZONTAL:
                            width = 160;
                            Log.d("HORIZONTAL", "HORIZONTAL");
                            break;
                        case VERTICAL:
                        default:
                            Log.d("VERTICAL", "VERTICAL");
                            width =  Utils.dpToPx(getContext(),83);
                            break;
                    }
                }

                params = new LinearLayout.LayoutParams(width, height);

                if (isVideoMode()) {
                    params.setMargins(0, 0, 0, 0);
                } else {
                    if(!isLandscape(getContext()) && thumbnailMode == ThumbnailView.ThumbnailMode.InfosVertical){
                        params.setMargins(1, 1, 20, 1);
                    }
                    else {
                        params.setMargins(3, 3, 3, 3);
                    }
                }
                thumbnailView.setLayoutParams(params);

                if (isLandscape(getContext()) || !isVideoMode()) {
                    linearLayout.addView(thumbnailView);
                } else {
                    // Portrait video mode: thumbnails are laid out two per row.
                    if (i % 2 == 0) {
                        horizontalLayout = new LinearLayout(getContext());
                        horizontalLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
                        horizontalLayout.addView(thumbnailView);
                        if (i == getChannels().size() - 1) {
                            linearLayout.addView(horizontalLayout);
                        }
                    } else {
                        horizontalLayout.addView(thumbnailView);
                        linearLayout.addView(horizontalLayout);
                    }
                }
            }

            linearLayout.setVisibility(View.VISIBLE);

            // Observe the layout and set the scroll buttons visibility.
            final ViewTreeObserver observer = linearLayout.getViewTreeObserver();
            // After layout, the scroll toggle shows only if the thumbnails overflow; otherwise it
            // is GONE in video mode and INVISIBLE in document mode. The listener removes itself
            // after one run.
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    mButtonsToggleScroll.setVisibility(isScrollViewScrollable() ? View.VISIBLE : (isVideoMode() ? View.GONE : View.INVISIBLE));
                    // Make sure the observer is still "alive" before removing it.
                    if (observer.isAlive())
                        observer.removeOnGlobalLayoutListener(this);
                }
            });

            bindThumbnailSurfaces();


            /* If the thumbnail panel is hidden (invisible), show it transparently so its new
             * layout gets calculated, and hide it again after 100ms if it is still transparent.
             */
            final FrameLayout thumbnailPanel = getCurrentThumbnailPanel();
            if(thumbnailPanel.getVisibility() == View.INVISIBLE){
                // A hidden panel is made visible at alpha 0 so its new content is laid out, unless
                // drawing in landscape, and is hidden again after 100 ms if nothing has faded it
                // in meanwhile.
                thumbnailPanel.setAlpha(0.0f);

                //Don't make it visible in drawing mode in landscape.
                if(!isDrawingModeAndLandscape()){
                    thumbnailPanel.setVisibility(View.VISIBLE);
                }

                mMainLoopHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(thumbnailPanel.getAlpha() == 0.0f){
                            thumbnailPanel.setVisibility(View.INVISIBLE);
                        }
                    }
                }, 100);
            }
            
            updateSelectedThumbnail();
        }
    }

    private void clearThumbnailViews() {
        // Surfaces are released before the views are dropped, since unbinding walks
        // mThumbnailViews.
        unbindThumbnailSurfaces();
        mThumbnailVerticalLayout.setVisibility(View.INVISIBLE);
        for (ThumbnailView thumbnailView : mThumbnailViews) {
            ViewParent staleParent = thumbnailView.getParent();
            // If the thumbnail view is attached to a parent, remove it.
            if (staleParent instanceof ViewGroup) {
                ViewGroup staleGroup = (ViewGroup) staleParent;
                staleGroup.removeView(thumbnailView);
            }
        }
        mThumbnailViews.clear();
    }

    protected void bindThumbnailSurfaces() {
        // Only video mode renders thumbnails. Each enabled thumbnail with a channel gets a surface
        // whose rendering id equals its channel id, the id that onRenderingCreatedWithId matches.
        if (getPlayer() == null)
            return;

        if (!isVideoMode())
            return;



        for (ThumbnailView thumbnailView : mThumbnailViews) {
            final Channel channel = thumbnailView.getChannel();
            if (!thumbnailView.isRenderingEnabled() || channel == null)
                continue;
            final int channelId = channel.getId();

            getPlayer().core().setSurface(thumbnailView.getTextureView(), channelId, channelId, Player.RENDERING_TYPE_THUMBNAILS);
        }
    }

    protected void unbindThumbnailSurfaces() {
        // Removes each enabled thumbnail's rendering by channel id and marks it not created, so
        // readiness is tracked again after rebinding.
        if (getPlayer() == null)
            return;
        for (ThumbnailView thumbnailView : mThumbnailViews) {
            final Channel channel = thumbnailView.getChannel();
            if (!thumbnailView.isRenderingEnabled() || channel == null)
                continue;

            final int channelId = channel.getId();

            getPlayer().core().removeSurface(channelId);

            thumbnailView.setRenderingCreated(false);
        }
    }

    private void setThumbnailsPlaying(boolean playing) {

        if (getPlayer() == null) return;

        int thumbnailSpeed = playing ? getPlayer().core().getSpeed() : 0;

        for (ThumbnailView thumbnailView : mThumbnailViews) {
            final int channelId = thumbnailView.getChannel().getId();
            if (getPlayer().core().getSpeedTargets(
                    Player.RENDERING_TYPE_THUMBNAILS, channelId, channelId) != thumbnailSpeed) {
                Log.d(LOG_TAG, "setThumbnailsPlaying: " + Integer.toString(thumbnailSpeed));
                getPlayer().core().setSpeedTargets(thumbnailSpeed, Player.RENDERING_TYPE_THUMBNAILS);
                break;
            }
        }

        final int renderingType = playing ? Player.RENDERING_TYPE_ANY : Player.RENDERING_TYPE_MAIN;
        mMainGridLayout.setMainTextureViewsRenderingType(renderingType);
    }

    private void updateThumbnailColors() {
        // Recolors only once the player has a current channel.
        if (getPlayer().core().getCurrentChannel() == null) return;

        for (ThumbnailView thumbnailView : mThumbnailViews) {
            thumbnailView.setColors(getPrimaryColor(), getSecondaryColor());
            thumbnailView.setThumbnailColors();
        }
    }

    private void updateSelectedThumbnail() {
        // In multi-view a thumbnail is selected when its channel is in the grid; otherwise only
        // the current channel's thumbnail is selected.
        final Player player = getPlayer().core();
        final Channel selectedChannel = player.getCurrentChannel();
        if (selectedChannel == null) return;

        final boolean isMultiMainViewMode = mMainGridLayout.isMultiMainMode();
        for (ThumbnailView thumbnailView : mThumbnailViews) {
            final Channel thumbnailChannel = thumbnailView.getChannel();

            final boolean isSelected =
                    isMultiMainViewMode ?
                        mMainGridLayout.isAlreadyInMultiMainViews(player, thumbnailChannel.getId()) :
                        thumbnailChannel != null && thumbnailChannel.getId() == selectedChannel.getId();
            thumbnailView.setSelected(isSelected);
        }
    }

    private void onThumbnailClicked(ThumbnailView tv){
        // select channel
        // Manage In App payment
        Channel channel = tv.getChannel();
        if (channel == null || getPlayer() == null) return;
        Channel currentChannel = getPlayer().core().getCurrentChannel();

        if (currentChannel != null && currentChannel.getId() == channel.getId()){
            // Reset zoom if the user clicks on the current displayed thumbnail
            mMainGridLayout.resetMainTextureViewsZoom();
            // Remove other main views if necessary and send back the main view associated to the current channel
            if (mMainGridLayout.isMultiMainMode()){
                mMainGridLayout.getRenderingIdAndRemoveOtherChannels(channel.getId());
            }
        } else
        if (channel.getStatus() == Channel.Status.NotPurchased){
            showControlsWithAutoHide();
            mPaymentInProgressChannelId = channel.getId();
            tv.setLoading(true);
            getPlayer().core().showInAppPopup(getActivity(), channel, this);
        } else  {
            // Remove other main views if necessary and send back the main view associated to the id of the channel to be reloaded
            int renderingId = mMainGridLayout.getRenderingIdAndRemoveOtherChannels(channel.getId());
            // Only reload channel when one part of the screen is covered
            if (!mMainGridLayout.isMultiMainMode()) getPlayer().core().setCurrentChannel(channel, renderingId);
        }
    }

    private ThumbnailView getThumbnailView(Channel channel){
        // Linear search by channel id; null when no thumbnail matches.
        for (ThumbnailView thumbnailView : mThumbnailViews) {
            Channel c = thumbnailView.getChannel();
            if (c != null && c.getId() == channel.getId()) return thumbnailView;
        }
        return null;
    }

    @Override
    public void reloadChannelCell(Channel channel) {
        ThumbnailView tv = getThumbnailView(channel);
        if (tv != null) tv.setLoading(false);
        mPaymentInProgressChannelId = -1;
    }

    @Override
    public String titleForInAppPopup(Channel channel) {
        return getResources().getString(R.string.title_in_app, channel.getTitle());
    }

    @Override
    public boolean isConnectedToVOGO() {
        // Both checks mean the player has reached Buffering or later.
        return mPlayer != null && mPlayer.core().getState().ordinal() >= Player.State.Buffering.ordinal();
    }

    @Override
    public boolean hasReceivedStreams() {
        return mPlayer != null && mPlayer.core().getState().ordinal() >= Player.State.Buffering.ordinal();
    }

    public String getTextFrom(@StringRes int id){
        return this.getResources().getString(id);
    }

    @Override
    public void askPermission(VOGOWifiManager.PermissionHandler handler,String permission, Integer requestCode, String permissionRationaleMsg, String permissionRationaleTitle) {
        if (ToolKitExtended.hasPermission(getContext(), permission)) {
            return;
        }
        mPermissionHandlers.put(requestCode, handler);
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission)) {
            mMainLoopHandler.post(new Runnable() {
                @Override
                public void run() {
                    AlertDialog dialog = new AlertDialog.Builder(getContext())
                            .setTitle(permissionRationaleTitle)
                            .setMessage(permissionRationaleMsg)
                            .setCancelable(true)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    MainPlayerFragment.this.requestPermissions(new String[]{permission}, requestCode);
                                }
                            })
                            .setNegativeButton(getTextFrom(R.string.dismiss), null)
                            .create();
                    dialog.show();
                }
            });
        } else {
            mMainLoopHandler.post(new Runnable() {
                @Override
                public void run() {
                    MainPlayerFragment.this.requestPermissions(new String[]{permission}, requestCode);
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && mPermissionHandlers.get(requestCode) != null) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mPermissionHandlers.get(requestCode).onGranted();
            } else {
                mPermissionHandlers.get(requestCode).onDenied();
            }
            mPermissionHandlers.remove(requestCode);
        }
    }

    public boolean isScrollViewScrollable(){
        // Scrollable means the inner layout is taller than its scroll view; heights are 0 until
        // layout.
        if (mThumbnailListMode == ThumbnailListMode.VERTICAL && mThumbnailVerticalScrollView != null && mThumbnailVerticalLayout != null)
            return mThumbnailVerticalLayout.getHeight() > mThumbnailVerticalScrollView.getHeight();
        else if (mThumbnailHorizontalScrollView != null && mThumbnailVerticalLayout != null)
            return mThumbnailHorizontalLayout.getHeight() > mThumbnailHorizontalScrollView.getHeight();
        return false;
    }

    private void setOtherPreferredSSID(String ssid) {
        // Stored so createWifiManager can apply it; passed on at once only if a manager already
        // exists.
        Log.d(LOG_TAG, "setOtherPreferredSSID");
        mOtherPreferredSsid = ssid;
        if (mVogoWifiManager != null) {
            mVogoWifiManager.setOtherPreferredSSID(ssid);
        }
    }

    private void shareVideo(Uri recordingUri) {
        // Shares the gallery item as a video with the player's hashtag text when one is set,
        // through the system chooser.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, recordingUri);

        // Set share text
        String shareText = getPlayer().getShareHashtag();
        if (!shareText.isEmpty()) {
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
        }

        intent.setType("video/*");
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.shareClip)));
    }

    void onRecordFileCreated(JSONObject jo) {
        Log.d(LOG_TAG, "onRecordFileCreated");
        String recordingPath = jo.optString("Filename");
        // The lookahead splits just before "/vogo" and keeps it in the next piece. For a name
        // built by getPath, ".../Movies/vogo-1700000000.mp4" gives "/vogo-1700000000.mp4", and
        // removing "/" gives the display name "vogo-1700000000.mp4". A name without that piece is
        // taken whole.
        String [] pathParts = recordingPath.split("(?=/vogo)");
        Uri recUri = saveMediaToGallery(getContext(), pathParts[pathParts.length - 1].replace("/", ""), recordingPath, true);
        // A clip that could not be saved is neither shared nor announced.
        if (recUri == null)
            return;

        // Shared only when the player allows sharing and the event carried a file name; otherwise
        // a toast announces the saved clip.
        if (mPlayer.canShare() && jo.has("Filename")) {
            shareVideo(recUri);
        }else {
            Toast.makeText(getContext(), getString(R.string.recordCreated), Toast.LENGTH_LONG).show();
        }

    }

    private String getRealPathFromURI(Context context, Uri contentUri) {
        // Without a cursor the URI's own path is used; otherwise the DATA column of the first row,
        // the entry's file path.
        Cursor cursor = context.getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null) {
            return contentUri.getPath();
        } else {
            try {
                cursor.moveToFirst();
                int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                return cursor.getString(index);
            } finally {
                cursor.close();
            }
        }
    }

    private Uri saveMediaToGallery(Context context, String filename, String filePath, boolean record) {
        // Creates a gallery entry (video/mp4 for recordings, image/png otherwise, date in
        // seconds), finds the file backing that entry, and moves the source file onto it. Returns
        // the entry's URI, or null on any failure, in which case the entry is deleted.
        Uri uri;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
            contentValues.put("description", filename);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, record ? "video/mp4" : "image/png");
            contentValues.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000L);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                uri = contentResolver.insert(record ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) : MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), contentValues);
            } else {
                uri = contentResolver.insert(record ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            }

            File sourceFile = new File(filePath);
            File destFile = new File(getRealPathFromURI(context, uri));

            // Replace the file created for the gallery entry with the recorded one
            try {
                // Opening the output stream makes the provider create the entry's file, which is
                // then deleted and replaced by renaming the source onto its path.
                OutputStream stream = contentResolver.openOutputStream(uri);
                boolean destDeleted = destFile.delete();
                // The outcome of delete is only logged; a failed rename removes the gallery entry,
                // and null is returned.
                boolean moved = sourceFile.renameTo(destFile);
                Log.d(LOG_TAG, "destFile is deleted: " + destDeleted);
                Log.d(LOG_TAG, "sourceFile is rename to destFile" + moved);
                stream.close();
                if (!moved)
                    throw new IOException("could not move " + filePath + " to the gallery");
            }catch (Exception e) {
                Log.e(LOG_TAG, "exception while writing video: ", e);
                contentResolver.delete(uri, null, null);
                uri = null;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Saving progress pic to gallery failed", e);
            uri = null;
        }

        return uri;
    }

    private void toggleRecordAndShare() {
        // Starts recording when idle; when recording, stops and gives the player a new Movies
        // path. The saved file returns later through the RecordFileCreated event, and the record
        // button color follows the new state.
        Log.d(LOG_TAG, "toggleRecordAndShare");
        if (mPlayer != null && mPlayer.core() != null) {
            boolean isRecording = mPlayer.core().isRecording();
            if (!isRecording) {
                mPlayer.core().startRecord();
            } else {
                String fullPath = getPath(true);
                Log.d("toggleRecordAndShare", "toggleRecordAndShare: fullPath" + fullPath);
                mPlayer.core().stopRecord(fullPath);
            }
            mMoreButtonLayout.updateRecordButtonColor(!isRecording);
        }
    }

    String getPath(boolean record) {

        String fileName = "vogo-" + Long.toString(System.currentTimeMillis() / 1000L);
        String DIRECTORY = record ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES;
        String ext = record ? ".mp4" : ".png";
        String path = getActivity().getExternalFilesDir(DIRECTORY).toString();
        fileName = fileName + ext;
        return path + "/" + fileName;
    }

    private void updateControlButtons(){
        // Play shows play while paused and pause otherwise; the slow button shows play during slow
        // motion (speed neither 0 nor 100), since pressing it then returns to 100.
        Log.d(LOG_TAG, "updateControlButtons");
        if (mPlayer == null) return;
        int speed = mPlayer.core().getSpeed();
        int color = isLandscape(getContext()) && !isVogoscopeFlavor()? getPrimaryColor() : getSecondaryColor();
        Drawable playDrawable =  ResourcesCompat.getDrawable(getResources(), speed==0 ? R.drawable.button_play : R.drawable.button_pause, null);
        playDrawable.setColorFilter(color,PorterDuff.Mode.SRC_ATOP);
        Drawable slowMotionDrawable =  ResourcesCompat.getDrawable(getResources(), speed!=0 && speed!=100 ? R.drawable.button_play : R.drawable.button_slow, null);
        slowMotionDrawable.setColorFilter(color,PorterDuff.Mode.SRC_ATOP);
        mPlayButton.setImageDrawable(playDrawable);
        mSlowMotionButton.setImageDrawable(slowMotionDrawable);
    }

    private Drawable adaptColor(Drawable drawable, int ... otherColor){
        // Uses the first extra color when one is given, else the secondary color in the other
        // flavor, else the primary color; the drawable is tinted in place and returned.
        int color = getPrimaryColor();

        if (otherColor.length > 0) color = otherColor[0];
        else if (isVogoscopeFlavor()) color = getSecondaryColor();

        Log.d(LOG_TAG, "adaptColor");
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }

    public void updateBanner(){
        // Refreshes header images from the player. In plain video mode the header is shown only
        // when a logo exists. An animated partner GIF replaces the four partner logos; the event
        // image is shown as a GIF or a static drawable.
        Log.i(LOG_TAG, "new content updating banners");

        if (mPlayer == null) return;
        CustomGifView customGifView=getView().findViewById(R.id.gifview);
        LinearLayout logoLayout = getView().findViewById(R.id.logo_linear_layout);

        if(isVideoMode() && !mMainGridLayout.isMultiMainMode() && !isDrawingModeAndLandscape()) {
            mIsHeaderLayoutVisible = !mPlayer.isLogoEmpty();
            updateCloseButtonConstraint();
            updateHeaderAndFooterConstraints();
        }

        if (mPlayer.getGifImageEnum() != RichPlayer.GifImageEnum.None) {
            logoLayout.setVisibility(View.INVISIBLE);
            customGifView.setVisibility(View.VISIBLE);
            customGifView.setGifInputStreams(mPlayer.getPartnerGifPath());
            setLogoListener(customGifView, null, mPlayer.getPartnerGifUrl(), true);
            customGifView.invalidate();
        } else {
            customGifView.setVisibility(View.INVISIBLE);
            logoLayout.setVisibility(View.VISIBLE);

            setupPartnerLogo(getView().findViewById(R.id.logo_partner1), mPlayer.getPartner1Drawable(), mPlayer.getPartner1Url());
            setupPartnerLogo(getView().findViewById(R.id.logo_partner2), mPlayer.getPartner2Drawable(), mPlayer.getPartner2Url());
            setupPartnerLogo(getView().findViewById(R.id.logo_partner3), mPlayer.getPartner3Drawable(), mPlayer.getPartner3Url());
            setupPartnerLogo(getView().findViewById(R.id.logo_partner4), mPlayer.getPartner4Drawable(), mPlayer.getPartner4Url());
        }

        CustomGifView customGifViewEvent=getView().findViewById(R.id.logo_evenement_gif);
        ImageView imageViewEvent = getView().findViewById(R.id.logo_evenement);

        if (mPlayer != null && mPlayer.getEventImagePath() != null && RichPlayer.isDrawableGif(mPlayer.getEventImagePath())) {
            customGifViewEvent.setVisibility(View.VISIBLE);
            imageViewEvent.setVisibility(View.GONE);
            customGifViewEvent.setGifInputStreams(mPlayer.getEventImagePath());
            customGifViewEvent.invalidate();
        } else {
            imageViewEvent.setVisibility(View.VISIBLE);
            imageViewEvent.setImageDrawable(mPlayer.getEventDrawable());
            customGifViewEvent.setVisibility(View.GONE);
        }
        ((ImageView) getView().findViewById(R.id.mainLogo)).setImageDrawable(mPlayer.getMainLogoDrawable());
    }

    private void setLogoListener(ImageView imageView, Drawable drawable, String url, boolean gif) {
        // A click opens the URL only when something is shown (a drawable or a GIF) and the URL is
        // not blank, and only if some activity can handle it; otherwise the click handler is
        // removed.
        if ((drawable != null || gif) && url != null && !url.trim().isEmpty()) {
            final Uri uri = Uri.parse(url);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (uri != null) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                            startActivity(intent);
                        }
                    }
                }
            });
        } else {
            imageView.setOnClickListener(null);
        }
    }

    private void setupPartnerLogo(ImageView iv, Drawable drawable, String url) {
        iv.setImageDrawable(drawable);
        setLogoListener(iv, drawable, url, false);
    }

    @Override
    public void onMarkerClick(Marker m) {
        if (mPlayer == null) return;
        mPlayer.core().goToMarkerByPos(m.getPos());
        mMoreButtonLayout.checkSeekOutOfLoop(currentState());
    }

    private void onArrowClick(Boolean isLeft, boolean horizontal){
        // Horizontal arrows on the horizontal panel scroll to its start or end; otherwise the
        // vertical panel scrolls to its top for isLeft true and its bottom for false.
        if (horizontal && getCurrentThumbnailPanel() == mThumbnailHorizontalScrollView)
            mThumbnailHorizontalScrollView.fullScroll( isLeft ? View.FOCUS_LEFT : View.FOCUS_RIGHT);
        else mThumbnailVerticalScrollView.fullScroll( isLeft ? View.FOCUS_UP : View.FOCUS_DOWN);
    }

    private void onSeekBackClick() {
        // With markers it jumps to the previous marker; otherwise it seeks back 15000 ms.
        if (mPlayer == null) return;
        if (mMarkerControlsEnabled){
            mPlayer.core().goToNextMarker(false);
        } else {
            mPlayer.core().seek(-15000L);
        }
        mMoreButtonLayout.checkSeekOutOfLoop(currentState());
    }

    private void onSeekForwardClick() {
        // With markers it jumps to the next marker; otherwise it seeks forward 15000 ms.
        if (mPlayer == null) return;
        if (mMarkerControlsEnabled){
            mPlayer.core().goToNextMarker(true);
        } else {
            mPlayer.core().seek(15000L);
        }
        mMoreButtonLayout.checkSeekOutOfLoop(currentState());
    }
    private boolean isAutoRotationEnable(){
        // True only when the system auto-rotate setting is 1; a missing setting reads as 0.
        if( getActivity() == null) return false;
        return  Settings.System.getInt(getActivity().getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0)
        == 1 && Settings.System.getInt(getActivity().getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0)
        == 1;
    }
    private void forceToggleOrientation(){
        // Locks the opposite orientation and arms the sensor state machine so the lock is released
        // later by physical rotation. The listener is created on first use and reenabled
        // afterwards.
        if(getActivity() == null) return;
        if(isLandscape(getContext())) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            mSensorStateChanges = SensorStateChangeActions.WATCH_FOR_POTRAIT_CHANGES;
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            mSensorStateChanges = SensorStateChangeActions.WATCH_FOR_LANDSCAPE_CHANGES;
        }
        if(orientationListener == null) {
            initialiseSensor(true);
        } else {
            orientationListener.enable();
        }
    }


    private String loadJSONConfigurationFile(Intent intent){
        // Reads a configuration file only for VIEW or MAIN intents with a file: URI. The path is
        // canonicalized and refused if it lies in the app's data directory. Any exception gives
        // null.
        if(intent == null) return null;
        String action = intent.getAction();
        if(action  == null) return null;
        if(action.compareTo(Intent.ACTION_VIEW) == 0 || action.compareTo(Intent.ACTION_MAIN) == 0){
            String scheme = intent.getScheme();
            if( scheme == null) return null;
            if(scheme.compareTo(ContentResolver.SCHEME_FILE) == 0){
                Uri data = intent.getData();
                if(data == null) return null;
                try{
                    String path = data.getPath();
                    if (path == null) return null;
                    String canonicalPath = new File(path).getCanonicalPath();
                    if (isInsideAppDataDir(canonicalPath)) return null;
                    return readText(canonicalPath);
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return null;
    }
    private boolean isInsideAppDataDir(String canonicalPath) throws IOException {
        // Without a context the answer is true, so the file is refused. The separator suffix
        // limits the match to real subpaths: with data dir "/data/x", "/data/x/a" matches while
        // "/data/xy" does not.
        Context context = getContext();
        if (context == null) return true;
        String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
        return canonicalPath.equals(dataDir) || canonicalPath.startsWith(dataDir + File.separator);
    }
    private String readText(String input) {
        // Copies the file byte by byte into memory and decodes it with the platform default
        // charset.
        File file = new File(input);
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int content;
        try {
            try {
                while ((content = fis.read()) != -1) {
                    bos.write(content);
                }
            } finally {
                fis.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return  bos.toString();
    }

    private void bindToPlayer(RichPlayer player) {
        // Binds the service player to this fragment: listener, window, optional configuration from
        // the intent, main views, subpanels, markers and the timeline touch handler. The restored
        // main view ids are used once and cleared, so a later bind starts from the player's own
        // state.
        Log.d(LOG_TAG, "bindToPlayer");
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
        // A player already at Buffering emits no Listening to Buffering change, so the thumbnail
        // mode is decided here.
        if (currentState() == Player.State.Buffering) {
            updateDynamicallyThumbnailMode();
        }

    }

    private void unbindFromPlayer() {

        Log.i(LOG_TAG, "unbindFromPlayer");
        mTimeLineTouchHandler.unbind();
        mTimeLineTouchHandler = null;

        mPlayer.core().removeEventListener(this);
        mPlayer = null;
    }

    private boolean isScrolling() {
        // Scrolling on the timeline or on any main view counts.
        TimeLineTouchHandler timeline = mTimeLineTouchHandler;

        if (timeline != null && timeline.isScrolling()) {
            return true;
        }

        return mMainGridLayout.isMainTextureViewsScrolling();
    }


    private long getStartScrollPosition() {
        // The timeline's start position wins; otherwise the first main view that is scrolling; 0
        // if none.
        if (mTimeLineTouchHandler.isScrolling()) {
            return mTimeLineTouchHandler.getStartScrollPosition();
        }

        for (MainTextureView mainView : mMainGridLayout.getMainTextureViews()) {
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

        if (mMainGridLayout.isMultiMainMode()) {
            Log.d("onFling", "renderingId: " + renderingId);
            final MainTextureView mainTextureView = mMainGridLayout.getMainTextureView(renderingId);

            Log.d("onFling", "renderingId: mainTextureView.getBottom()" + mainTextureView.getBottom());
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

        // The speed status (slow motion, pause) is asked for only while neither the timeline nor
        // any main view is being scrolled.
        boolean withSpeedStatus = !isScrolling();
        String desyncLabel = player.getDesyncLabel(withSpeedStatus, 0);

        String[] desyncLabelTokens = desyncLabel.split("\n");

        String desyncMain = desyncLabelTokens[0];
        String desyncComplement = "";

        mSyncLabel.setText(desyncMain);
        mControlSyncLabel.setText(getContext().getString(R.string.video_live));

        StringBuilder sb = new StringBuilder();
        if (desyncLabelTokens.length > 1) {
            sb.append(desyncLabelTokens[1]);

            for (int index = 2; index < desyncLabelTokens.length; ++index) {
                sb.append("\n");
                sb.append(desyncLabelTokens[index]);
            }

            desyncComplement = sb.toString();
        }
        mSyncLabelComplement.setText(desyncComplement);
        mSyncLabelComplement.setVisibility((desyncComplement.isEmpty() ||  mPlayer.core().getState() != Player.State.Rendering) ? View.INVISIBLE : View.VISIBLE);
        mSyncLabel.setTextColor(getPlayer().getDesyncLabelColor());
        mControlSyncLabel.setTextColor(getPlayer().getDesyncLabelColor());
    }

    public void updateStats() {
        // Statistics text uses four display options from ConfigAppUi; when statistics are off the
        // view is removed from layout.
        if (ConfigAppUi.m_bDisplayStatistics != 0) {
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

        orientationListener = new OrientationEventListener(getContext(), SensorManager.SENSOR_DELAY_NORMAL) {

            @Override
            public void onOrientationChanged(final int orientation) {

                if (getActivity() != null && mSensorStateChanges != null && isAutoRotationEnable()) {
                    if (mSensorStateChanges == SensorStateChangeActions.WATCH_FOR_LANDSCAPE_CHANGES &&
                            ((orientation >= 60 && orientation <= 120) || (orientation >= 240 && orientation <= 300))) {

                        mSensorStateChanges = SensorStateChangeActions.SWITCH_FROM_LANDSCAPE_TO_STANDARD;

                    } else if (mSensorStateChanges == SensorStateChangeActions.SWITCH_FROM_LANDSCAPE_TO_STANDARD &&
                            (orientation <= 40 || orientation >= 320)) {
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        mSensorStateChanges = null;
                        orientationListener.disable();
                    } else if (mSensorStateChanges == SensorStateChangeActions.WATCH_FOR_POTRAIT_CHANGES &&
                            ((orientation >= 300 && orientation <= 359) || (orientation >= 0 && orientation <= 45))) {
                        mSensorStateChanges = SensorStateChangeActions.SWITCH_FROM_POTRAIT_TO_STANDARD;
                    } else if (mSensorStateChanges == SensorStateChangeActions.SWITCH_FROM_POTRAIT_TO_STANDARD &&
                            ((orientation <= 300 && orientation >= 240) || (orientation <= 130 && orientation >= 60))) {
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        mSensorStateChanges = null;
                        orientationListener.disable();
                    }
                }
            }
        };
        if (autoEnableEvent) {
            orientationListener.enable();
        }
    }

    private void onDisplayAsked(JSONObject data) {

         Log.d(LOG_TAG, "onDisplayAsked");
        String path = data.optString("Filename", "");
        boolean isImageVisible = false;
        boolean isDisplayed = data.optBoolean("displayAsked", false);
        boolean isPdf = path.toLowerCase().endsWith("pdf");
        if (path.toLowerCase().endsWith("png") || path.toLowerCase().endsWith("jpg") || path.toLowerCase().endsWith("jpeg")) {
            isImageVisible = true;
        }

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

                        // A touch down on the PDF toggles the controls by the thumbnail panel's
                        // visibility.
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
                getChildFragmentManager().beginTransaction()
                        .add(R.id.documentLayout, pdfFrag, FRAGMENT_PDF_RENDERER_BASIC)
                        .addToBackStack(null)
                        .commit();
                        bIsPdfFramentVisible = true;
            } else if (isImageVisible) {
                // The file at path, or else the drawable its file name finds.
                mDocumentImage.setImageDrawable(ToolKitExtended.getDrawable(getContext(), file.getPath()));
            }
        }
        mDocumentImage.setVisibility(isImageVisible ? View.VISIBLE : View.GONE);
        mDocumentLayout.setVisibility(isDisplayed ? View.VISIBLE : View.GONE);
    }


    // update the sub title view
    private void onSubtitleReceived(JSONObject data) {
        // Shows one subtitle with its color and size plus 8, and hides it after display_delay ms;
        // a 0 delay hides it on the next loop pass.
        Log.d(LOG_TAG, "onSubtitleReceived");
        // retrieve values
        String text = data.optString("text");
        int color = ToolKitExtended.WindowToAndroidColor(data.optInt("color"));
        int size = data.optInt("size");
        int delay = data.optInt("display_delay");

        Log.i(LOG_TAG, "received subtitles " + text + " col " + color + " size " + size + " delay " + delay);
        // show the subtitle
        final TextView subtitleView = getView().findViewById(R.id.subtitle);
        subtitleView.setVisibility(View.VISIBLE);
        subtitleView.setText(text);
        subtitleView.setTextColor(color);
        subtitleView.setTextSize(size + 8);

        subtitleView.postDelayed(new Runnable() {
            @Override
            public void run() {
                subtitleView.setVisibility(View.GONE);
            }
        }, delay);
    }

    @Override
    public void onProgressChanged(TimeLineView seekBar, long progress) {
        // The timeline callbacks are dropped while no player is bound, since the handler exists
        // only between bind and unbind.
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
    public void onMoveLoopLimits(long halfLoopDuration_ms, boolean isStart, long newStartLoopTimestamps_ms, long newEndLoopTimestamps_ms) {
        mMoreButtonLayout.onMoveLoopLimits(halfLoopDuration_ms, isStart, newStartLoopTimestamps_ms, newEndLoopTimestamps_ms);
    }

    private void checkMediaPermissions() {
        // Asks at most once until onRecordButtonDidClick or onTakeScreenshotBegin clear the flag;
        // both handlers ignore the result, so the user repeats the action after granting.
        Log.d(LOG_TAG, "checkMediaPermissions");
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
        }, Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_ID_WRITE_EXTERNAL_STORAGE, message, title);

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
                if (mIsEventGeoblocked) {

                    String refusedTitle = getContext().getString(R.string.refused_location_title);
                    String refusedMsg = getContext().getString(R.string.refused_location_fine_msg);

                    PermissionsManager.showSettingsDialog(getContext(), refusedTitle, refusedMsg, false);
                }
            }
        }, Manifest.permission.ACCESS_FINE_LOCATION, PERMISSION_ID_FINE_LOCATION, msg, title);
    }

    // the configuration has changed
    void onConfigChangedEvent(JSONObject data) {
        Log.d(LOG_TAG, "onConfigChangedEvent");
        updateConfiguration(data);
    }

    void updateConfiguration(JSONObject data) {
        // Configuration events reuse the markers from the configuration diff only.
        updateConfiguration(data, false);
    }

    void updateConfiguration(JSONObject data, boolean mustUpdateMarkers) {
        // Applies a configuration in order: player model, shared properties, colors, banner,
        // markers when forced or when the diff has Markers, the more-buttons panel, control hiding
        // when replay is off, and the storage permission on API 28 and below when recording is
        // allowed.
        mPlayer.updateConfiguration(data);
        // read the roaming and full screen properties
        updateProperties(data);

        // display the player skin
        setupUIColors();

        updateBanner();

        JSONObject json = mPlayer.core().getConfigurationDiff();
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
        if (mPlayer.core().canRecord() && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            checkMediaPermissions();
        }

    }

    void onChannelsChangedEvent(JSONObject data) {
        // The mode is reevaluated, which can rebuild thumbnails, then they are rebuilt again for
        // the new list. The grid updates its views, and the one-shot display of controls is armed
        // for when the new renderings exist.
        Log.d(LOG_TAG, "onChannelsChangedEvent");
        currentState();
        updateDynamicallyThumbnailMode();
        updateThumbnails(true);
        mMainGridLayout.onChannelsChanged(data);
        mShouldShowThumbnailsOnRenderingCreated = true;
    }

    void onCurrentChannelChanged() {
        // Only the selection highlight depends on the current channel.
        Log.d(LOG_TAG, "onCurrentChannelChanged");
        updateSelectedThumbnail();
    }

    void onSpeedChanged(JSONObject data) {
        Log.d(LOG_TAG, "onSpeedChanged");
        // Speed changes redraw the main views and update the live label and the play and slow
        // icons.
        mMainGridLayout.invalidateMainTextureViews();
        updateSyncLabel();
        updateControlButtons();
    }

    void onPositionChanged(JSONObject data) {
        Log.d(LOG_TAG, "onPositionChanged");
        updateSyncLabel();
    }

    void updateProperties(JSONObject properties) {
        // Each property is optional. A wrong type throws inside the try, so properties read before
        // the bad one stay applied and later ones are skipped. The roaming values are static in
        // ConfigAppUi and shared by every user of it.
        Log.d(LOG_TAG, "updateProperties");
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

        // The toast is posted to the main loop so it can be shown whatever thread delivered the
        // event.
        mMainLoopHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainPlayerFragment.this.getContext(), MainPlayerFragment.this.getString(R.string.PlayerTooOldButCompatible, getApplicationName(MainPlayerFragment.this.getContext())), Toast.LENGTH_LONG).show();
            }
        });

    }

    private void onContentChangedEvent(JSONObject data) {
        // Content changes update the player model, the banner and the match time on the timeline.
        Log.d(LOG_TAG, "onContentChangedEvent");
        mPlayer.updateConfiguration(data);
        updateBanner();
        setMatchTimeJson();
    }

    private void setMatchTimeJson() {
        // The timeline keeps its previous match time when the player has none.
        if (mPlayer != null && mPlayer.core().getMatchTimeJSON() != null)
            mTimeLineView.setMatchTimeJson(mPlayer.core().getMatchTimeJSON());
    }

    /**
     * Event for update adapt to real time rendering state changes.
     */
    private void onStreamRenderingChanged(JSONObject data) {

        // Only renderings shown in a main view toggle the spinner; a missing id (-1) or a
        // thumbnail rendering is ignored.
        int renderingId = data.optInt("renderingId", -1);

        if(!mMainGridLayout.isMainRenderingId(renderingId)) {
            return;
        }

        boolean isWaiting = data.optBoolean("isWaiting", false);

        toggleLoader(isWaiting);
    }

    public boolean shouldBeVideoMode() {
        // With channels, false when the first channel has no low-res stream and the player is
        // retransmit only; true in all other cases. Without channels the current mode stands.
        boolean shouldBeVideoMode = isVideoMode();
        if (mPlayer != null && mPlayer.core() != null && mPlayer.core().getChannels(false).size() > 0) {
            boolean isLowRes = mPlayer.core().getChannels(false).get(0).isWithLowRes();
            boolean isRetransmitOnly = mPlayer.core().isPlayerWithRetransmitOnly();
            if (!isLowRes && isRetransmitOnly) {
                return false;
            }
            shouldBeVideoMode = true;
        }
        return shouldBeVideoMode;
    }

    /**
     * Chooses Video or InfosVertical from the channels and the grid mode (updateThumbnailMode
     * turns InfosVertical into InfosHorizontal in landscape), then rebuilds thumbnails, colors and
     * constraints. It calls mPlayer.core(), so it runs only while a player is bound; without
     * channels nothing changes.
     */
    @SuppressWarnings("StaticFieldLeak")
    private void updateDynamicallyThumbnailMode() {
        if (mPlayer.core() != null && mPlayer.core().getChannels(false).size() > 0) {
            if (shouldBeVideoMode() && !mMainGridLayout.isMultiMainMode())
                thumbnailMode = ThumbnailView.ThumbnailMode.Video;
            else thumbnailMode = ThumbnailView.ThumbnailMode.InfosVertical;
            updateThumbnailMode(true);
            updateThumbnails(true);
            setUIColorOnThumbnailModeChange();
            updateConstraints(mMainGridLayout.isMosaicMode(0));
        }
    }

	public int getPrimaryColor() {
		// Colors come from the bound player and fall back to the values from the arguments.
		if (mPlayer != null)
			return mPlayer.getPrimaryColor();
		return mPrimaryColor;
	}

	public int getSecondaryColor() {
		if (mPlayer != null)
			return mPlayer.getSecondaryColor();
		return mSecondaryColor;
	}

	public void setPrimaryColor(int color) {
		mPrimaryColor = color;
	}

	public void setSecondaryColor(int color) {
		mSecondaryColor = color;
	}

	public int getDialogIcon() {
		// Resource id found from the configured path, or R.drawable.vogo when the path gives none.
		return ToolKitExtended.getResourceIdFromPath(getContext(), mDialogIconPath, R.drawable.vogo);
	}

	public void setDialogIcon(String path) {
		mDialogIconPath = path;
	}

	public void setPlayerTitle(String title) {
		mPlayerTitle = title;
	}

	public String getPlayerTitle() {
		// The getters below fall back to string resources when the arguments gave no text.
		return mPlayerTitle != null ? mPlayerTitle : getString(R.string.app_name);
	}

	public void setConnectingText(String text) {
		mConnectingText = text;
	}

	public String getConnectingText() {
		return mConnectingText != null ? mConnectingText : getString(R.string.Connecting);
	}

	public boolean isDefaultTextHidden() {
		return mIsDefaultTextHidden;
	}

	public String getNotConnectedText() {
		return mNotConnectedText != null ? mNotConnectedText : (getString(R.string.join1) + "\n" + getString(R.string.join2));
	}

	public void setNotConnectedText(String notConnectedText) {
		mNotConnectedText = notConnectedText;
	}

	private String getBackgroundNotificationMessage() {
		return mBackgroundNotificationMessage != null ? mBackgroundNotificationMessage : getString(R.string.backgroundNotificationMessage);
	}

	private void setBackgroundNotificationMessage(String backgroundNotificationMessage) {
		mBackgroundNotificationMessage = backgroundNotificationMessage;
	}

	public void setQuitText(String quitText) {
		mQuitQuestionText = quitText;
	}

	private void readExtras(Bundle extras) {
		// Applies each argument that is present; absent keys keep the field defaults. The events
		// base URL is the one exception: it falls back to the events_server_url resource. A null
		// bundle leaves every field unchanged.
		Log.d(LOG_TAG, "readExtras");
		if(extras != null) {
			if (extras.containsKey(BG_STRING_KEY))
				setBackgroundDrawable(extras.getString(BG_STRING_KEY));
			if (extras.containsKey(PRIMARY_COLOR_KEY))
				setPrimaryColor(extras.getInt(PRIMARY_COLOR_KEY, 0));
			if (extras.containsKey(SECONDARY_COLOR_KEY))
				setSecondaryColor(extras.getInt(SECONDARY_COLOR_KEY,0));
			if (extras.containsKey(DEFAULT_NOT_CONNECTED_TEXT_HIDDEN_KEY))
				setDefaultTextHidden(extras.getBoolean(DEFAULT_NOT_CONNECTED_TEXT_HIDDEN_KEY, false));
			if (extras.containsKey(NOT_CONNECTED_TEXT_KEY))
				setNotConnectedText(extras.getString(NOT_CONNECTED_TEXT_KEY));
			if (extras.containsKey(QUIT_TEXT_KEY))
				setQuitText(extras.getString(QUIT_TEXT_KEY));
			if (extras.containsKey(CONNECTING_TEXT_KEY))
				setConnectingText(extras.getString(CONNECTING_TEXT_KEY));
			if (extras.containsKey(PLAYER_TITLE_KEY))
				setPlayerTitle(extras.getString(PLAYER_TITLE_KEY));
			if (extras.containsKey(DIALOG_ICON_KEY))
				setDialogIcon(extras.getString(DIALOG_ICON_KEY));
			if (extras.containsKey(BACKGROUND_NOTIFICATION_MESSAGE_KEY))
				setBackgroundNotificationMessage(extras.getString(BACKGROUND_NOTIFICATION_MESSAGE_KEY));
			if (extras.containsKey(PREFERRED_SSID_KEY))
				setOtherPreferredSSID(extras.getString(PREFERRED_SSID_KEY));
			if (extras.containsKey(WITH_BACKGROUND_AUDIO_KEY))
				setAudioInBackground(extras.getBoolean(WITH_BACKGROUND_AUDIO_KEY));
			if (extras.containsKey(WITH_BACKGROUND_RECEPTION_KEY))
				setBackgroundReception(extras.getBoolean(WITH_BACKGROUND_RECEPTION_KEY));
			if (extras.containsKey(VOGO_EVENTS_BASE_URL_KEY))
				mVogoEventsBaseUrl = extras.getString(VOGO_EVENTS_BASE_URL_KEY);
			else
				mVogoEventsBaseUrl = getString(R.string.events_server_url);
			if (extras.containsKey(SCREEN_ORIENTATION_KEY))
				mScreenOrientation = extras.getInt(SCREEN_ORIENTATION_KEY);
			if (extras.containsKey(IS_STANDALONE_KEY))
				mIsStandalone = extras.getBoolean(IS_STANDALONE_KEY);
			if (extras.containsKey(IS_EVENT_GEOBLOCKED_KEY))
				mIsEventGeoblocked = extras.getBoolean(IS_EVENT_GEOBLOCKED_KEY);
		}
	}

	private void onStateChanged(Player.State oldState, Player.State newState) {
		// mSavedState still holds the previous state here, so the video views refresh both on
		// entering and on leaving Rendering. Listening to Buffering is when streams appear, so the
		// thumbnail mode is decided then. Leaving Rendering hides controls, panel, sync label and
		// spinner and shows the background.
		if (newState == Player.State.Rendering || mSavedState == Player.State.Rendering)
			updateVideoViews(mPlayer.core().isReceptionTimeout());
		mSavedState = newState;
		if (oldState == Player.State.Listening && newState == Player.State.Buffering)
			updateDynamicallyThumbnailMode();
		updateWaitingMessage();
		if (newState == Player.State.Rendering){
			mMainBackgroundView.setVisibility(View.GONE);
			mSyncLabelContainer.setVisibility(getPlayer().core().canReplay() ? View.VISIBLE : View.INVISIBLE);
		} else {
			mMainBackgroundView.setVisibility(View.VISIBLE);
			mControlLayout.setVisibility(View.GONE);
			mSyncLabelContainer.setVisibility(View.INVISIBLE);
			getCurrentThumbnailPanel().setVisibility(View.INVISIBLE);
			toggleLoader(false);
		}
		updateDrawingOverlaySettings(oldState, newState);
	}

	// Hides the drawing overlay layouts when leaving the rendering state
	public void updateDrawingOverlaySettings(Player.State oldState, Player.State newState) {
		// Only a transition out of Rendering closes the panels; other transitions leave them as
		// they are.
		if(oldState == Player.State.Rendering){
			mMoreButtonLayout.setVisibility(View.GONE);
			mDrawingOverlayToolbarRootLayout.setVisibility(View.GONE);
			mDrawingOverlaySettingsLayout.setVisibility(View.GONE);
			mDrawingOverlayWidthSelector.setVisibility(View.GONE);
			mColorPickerLayout.setVisibility(View.GONE);
		}
	}

	public void onStateChanged(JSONObject changes) {
		Log.d(LOG_TAG, "onStateChanged");
		// Missing fields read as 0 and are converted by Player.State.fromInt.
		int oldIntState = changes.optInt("previousState", 0), intState = changes.optInt("state", 0);
		Player.State oldState = Player.State.fromInt(oldIntState), newState = Player.State.fromInt(intState);
		onStateChanged(oldState, newState);
	}

	private boolean onRenderingCreatedWithId(int rendId) {
		// Marks the thumbnail whose channel id equals the rendering id, the id given by
		// bindThumbnailSurfaces. When every enabled thumbnail has its rendering, the first time
		// since arming, controls are shown after 500 ms, or hidden while drawing in landscape.
		// Returns true only when ready and at least one thumbnail exists; an empty list counts as
		// ready but returns false.
		Log.i(LOG_TAG, "onRenderingCreatedWithId : " + rendId);
		boolean allViewsReady = true;
		for (ThumbnailView ttv : mThumbnailViews) {
			Channel chan = ttv.getChannel();
			if (chan == null) continue;
			if (chan.getId() == rendId) {
				ttv.setRenderingCreated(true);
			}
			if (!ttv.isRenderingCreated() && ttv.isRenderingEnabled()) {
				allViewsReady = false;
			}
		}
		if (allViewsReady && mShouldShowThumbnailsOnRenderingCreated) {
			mMainLoopHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (isDrawingModeAndLandscape()) {
						hideControls(0);
					} else
						showControlsWithAutoHide(1000, 10000);
				}
			}, 500);
			mShouldShowThumbnailsOnRenderingCreated = false;
		}
		return allViewsReady && mThumbnailViews.size() > 0;
	}

	private void onRenderingCreated(JSONObject changes) {
		// A rendering of a main view reopens each panel that was open before the restore, once,
		// and resumes drawing if the drawing button is selected. In document mode channel updates
		// are allowed again. A thumbnail rendering allows them once all thumbnails are ready.
		int rendId = changes.optInt("renderingId", 0);
		if (mMainGridLayout.getMainTextureView(rendId) != null) {
			if (isMoreButtonsVisible){
				mMoreButtonLayout.setVisibility(View.VISIBLE);
				isMoreButtonsVisible = false;
			}
			if (isDrawingOverlayToolbarVisible){
				mDrawingOverlayToolbarLayout.setPlayer(mPlayer);
				mMoreButtonLayout.setDrawingBtnIsSelected(true);
				isDrawingOverlayToolbarVisible = false;
			}
			if (isDrawingOverlaySettingsVisible){
				mDrawingOverlaySettingsLayout.setPlayer(mPlayer);
				mDrawingOverlaySettingsLayout.setVisibility(View.VISIBLE);
				mMainGridLayout.setCanDrawingOverlay(false);
				isDrawingOverlaySettingsVisible = false;
			}
			if (isDrawingOverlayWidthSelectorVisible){
				mDrawingOverlayWidthSelector.setVisibility(View.VISIBLE);
				updateDrawingLayoutsPositions(true);
				isDrawingOverlayWidthSelectorVisible = false;
			}
			if (isDrawingOverlayColorSelectorVisible){
				mColorPickerLayout.setVisibility(View.VISIBLE);
				updateDrawingLayoutsPositions(false);
				isDrawingOverlayColorSelectorVisible = false;
			}
			if(mMoreButtonLayout.isDrawingBtnIsSelected()){
				onDrawingActive(true);
			}
			if (!isVideoMode()) {
				mPlayer.core().setPreventNeededChannelsUpdate(false);
			}
		}  else if (onRenderingCreatedWithId(rendId)) {
			if (mThumbnailViews.size() > 0) {
				mPlayer.core().setPreventNeededChannelsUpdate(false);
			}
		}
	}
	
	private void onRequestedPositionChanged(JSONObject changes) {
		// 0 means no pending request; seeking on the main views then uses factor 5, and 15 while a
		// request is pending.
		mLastRequestedPosition = changes.optLong("requestedPosition", 0);
		mMainGridLayout.setMainTextureViewsSeekFactor(mLastRequestedPosition == 0 ? 5 : 15);
		updateLoadingViews();
	}

	private void cleanupUiIfNecessary() {
		Log.d(LOG_TAG, "cleanupUiIfNecessary");
		// Main view background images are shown and an empty DisplayAsked hides any document
		// before the service starts.
		mMainGridLayout.setMainTextureViewsBackgroundImageVisibility(true);
		onDisplayAsked(new JSONObject());
	}

	private void setBackgroundDrawable(String bgString) {
		mBackgroundImagePath = bgString;
	}

	private void startAndWaitService() {
		// Puts the last known location and its precision into the fragment's own argument bundle
		// and starts the service with it, if still in the foreground. It then polls every 200 ms
		// until the service exposes a player and connects. A null location is sent as 0, 0.
		Log.d(LOG_TAG, "startAndWaitService");
		cleanupUiIfNecessary();
		LocationService.getLastKnowLocation(getActivity(), new LocationService.LocationCallbackWrapper() {
			@Override
			public void onGetLocation(Location location) {
				double longitude = 0;
				double latitude = 0;
				if (location != null) {
					longitude = location.getLongitude();
					latitude = location.getLatitude();
				}
				Bundle b = getArguments();
				if (b == null) {
					b = new Bundle();
				}
				boolean isPrecise = (PermissionsManager.getAccuracy(getActivity()) == PermissionsManager.LocationAccuracyMode.FULL);
				b.putDouble("longitude", longitude);
				b.putDouble("latitude", latitude);
				b.putBoolean("isPrecise", isPrecise);
				if(isInForeground) {
					PlayerService.start(getContext(), b);
				}
				mMainLoopHandler.post(new Runnable() { /* wait until service is created enough */
					@Override
					public void run() {
						if (PlayerService.getPlayer() != null) {
							Log.i(LOG_TAG, "startAndWaitService: PlayerService.getPlayer() = " + (PlayerService.getPlayer() == null ? "null" : "something"));
							onConnectedToPlayer();
						} else {
							mMainLoopHandler.postDelayed(this, 200);
						}
					}
				});
			}
		});
	}

	private VOGOWifiManager createWifiManager()
	{
		VOGOWifiManager vogo = new VOGOWifiManager(new VOGOWifiManager.EventHandler() {
			protected String mLastWifiFoundSSID;

			@Override
			public void onWifiFound() {
				boolean connected = mVogoWifiManager.isConnected();
				String ssid = mVogoWifiManager.getSSID();
				boolean same = mLastWifiFoundSSID == null || ssid == null || mLastWifiFoundSSID.equals(ssid);
				if (!same)
					Log.i(LOG_TAG, String.format("onWifiFound: SSID changed from %s to %s", mLastWifiFoundSSID, ssid));
				mLastWifiFoundSSID = ssid;

				Log.i(LOG_TAG, String.format("onWifiFound: connected=%b", connected));
				if (!connected || mPlayer == null)
					return;

				mPlayer.core().setConnectedToNetwork(true);
				if (mPlayer.core().getConfiguration() == null && !same) {
					Log.i(LOG_TAG, String.format("onWifiFound: null configuration, SSID changed: restart"));
					mPlayer.core().setState(Player.State.Stopped);
					mPlayer.core().setState(Player.State.Rendering);
				}
			}
		}, this, getContext(), new VOGOWifiManager.Logger() {
			@Override
			public void log(String msg) {
				if (mPlayer != null)
				    mPlayer.core().addTemporaryDebugMsg(msg, 10000);
			}
		}, getActivity(), false, mVogoEventsBaseUrl);
		if (mOtherPreferredSsid != null)
			vogo.setOtherPreferredSSID(mOtherPreferredSsid);
        return vogo;
	}

	private void setAudioInBackground(boolean flag) {
		this.m_withBackgroundAudio = flag;
	}

	private void setBackgroundReception(boolean flag) {
		this.m_withBackgroundReception = flag;
	}

	private boolean audioPlaysInBackground() {
		return this.m_withBackgroundAudio;
	}

	public boolean isFullScreenAllowed() {
		return mIsFullScreenAllowed;
	}

	protected void showControlsWithAutoHide() {
		// Shows after 400 ms and hides again after 5000 ms.
		showControlsWithAutoHide(400, 5000);
	}

	protected void onMainViewDoubleTapped(MainTextureView mainTextureView) {
		// A double tap lets the grid react and then toggles full screen.
		mMainGridLayout.onMultiMainDoubleTapped(mainTextureView);
		toggleFullScreen();
	}

	protected void toggleFullScreen() {
		// Full screen toggles only in landscape document mode outside drawing. The current flag
		// becomes the target visibility, so leaving full screen shows the controls, and the extra
		// argument lets isFullScreenAllowed decide.
		if (mPlayer == null) return;
		boolean landscape = isLandscape(getContext());
		if (landscape && !isVideoMode() && !isDrawingMode()) {
			setControlVisibilityAnimationRunnable(buildControlVisibilityAnimationRunnable(mIsFullScreen, 300, true));
			updateCloseButtonConstraint();
		}
	}

	void updateWaitingContainerConstraints() {
		// The waiting box spans the whole parent in video mode or landscape and only the main grid
		// in document portrait.
		ConstraintSet set = new ConstraintSet();
		set.clone(mParentLayout);

		if (isVideoMode() || isLandscape(getContext())) {
			set.connect(R.id.waitingMessageContainerView, ConstraintSet.BOTTOM, R.id.parentLayout, ConstraintSet.BOTTOM, 0);
			set.connect(R.id.waitingMessageContainerView, ConstraintSet.TOP, R.id.parentLayout, ConstraintSet.TOP, 0);
		} else {
			set.connect(R.id.waitingMessageContainerView, ConstraintSet.BOTTOM, R.id.mainGridLayout, ConstraintSet.BOTTOM, 0);
			set.connect(R.id.waitingMessageContainerView, ConstraintSet.TOP, R.id.mainGridLayout, ConstraintSet.TOP, 0);
		}

		set.applyTo(mParentLayout);
	}

	void updateCloseButtonConstraint() {
		// The close button sits in the header when the header is shown in video mode, or outside
		// full screen in document mode; otherwise it is pinned to the parent's top.
		ConstraintSet set = new ConstraintSet();
		set.clone(mParentLayout);

		if ((shouldBeVideoMode() ? mIsHeaderLayoutVisible : !mIsFullScreen)) {
			set.connect(R.id.closeButton, ConstraintSet.TOP, R.id.headerPaneLayout, ConstraintSet.TOP, 0);
			set.connect(R.id.closeButton, ConstraintSet.BOTTOM, R.id.headerPaneLayout, ConstraintSet.BOTTOM, 0);
		}
		else {
			set.connect(R.id.closeButton, ConstraintSet.TOP, R.id.parentLayout, ConstraintSet.TOP, 0);
			set.clear(R.id.closeButton, ConstraintSet.BOTTOM);
		}
		set.applyTo(mParentLayout);
	}

	protected void showControlsWithAutoHide(int delayMillis, int autoHideDelayMillis) {
		// Shows the controls, or hides them while drawing in landscape. Auto-hide is scheduled
		// only in landscape outside drawing, so portrait controls stay up.
		if (mPlayer != null)
			setControlVisibilityAnimationRunnable(buildControlVisibilityAnimationRunnable(!isDrawingModeAndLandscape(), delayMillis));
		if (isLandscape(getContext()) && !isDrawingMode())
			delayAutoHideControls(autoHideDelayMillis);
	}

	protected void hideControls() {
		// Hiding is a landscape-only action; in portrait the controls stay.
		if (isLandscape(getContext()))
			hideControls(300);
	}

	protected void hideControls(int delayMillis) {
		if (mPlayer == null)
			return;
		if (isLandscape(getContext()))
			setControlVisibilityAnimationRunnable(buildControlVisibilityAnimationRunnable(false, delayMillis));
	}

	protected void delayAutoHideControls() {
		delayAutoHideControls(5000);
	}

	protected void delayAutoHideControls(int delayMillis) {
		// Canceling first keeps a single pending auto-hide, so the last call sets the deadline.
		cancelAutoHideControls();
		mMainLoopHandler.postDelayed(mAutoHideControlsRunnable, delayMillis);
	}

	protected void cancelAutoHideControls() {
		mMainLoopHandler.removeCallbacks(mAutoHideControlsRunnable);
	}

	public void setControlVisibilityAnimationRunnable(Runnable runnable)
	{
		if (mControlVisibilityAnimationRunnable != null)
			mMainLoopHandler.removeCallbacks(mControlVisibilityAnimationRunnable);

		mControlVisibilityAnimationRunnable = runnable;
		mMainLoopHandler.post(mControlVisibilityAnimationRunnable);
	}

	public void setControlViewVisibilityAnimationRunnable(Runnable runnable) {
		if (mControlViewVisibilityAnimationRunnable != null) {
			mMainLoopHandler.removeCallbacks(mControlViewVisibilityAnimationRunnable);
		}

		mControlViewVisibilityAnimationRunnable = runnable;
		mMainLoopHandler.post(mControlViewVisibilityAnimationRunnable);
	}

	/**
	 * Fades only the control layout. Alpha runs from 0 to 255 when showing and from 255 to 0 when
	 * hiding, and the comparator keeps it from moving against the direction: showing a view
	 * already at 0.6 (153) keeps 153 until the animation passes it. At the end the layout is
	 * VISIBLE or GONE.
	 */
	@SuppressWarnings("SameParameterValue")
	protected Runnable buildControlViewVisibilityAnimationRunnable(final boolean visible, final int duration) {
		final int startValue = visible
				? 0
				: 255;

		final int endValue = visible
				? 255
				: 0;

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

			private void updateControlAlpha(View view, int newAlpha) {
				int alpha = controlsAlphaComparator.compare(newAlpha, (int)(view.getAlpha() * 255));
				view.setAlpha(alpha / 255f);
			}

			@Override
			public void run() {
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
		// Builds the main show or hide animation. The views are chosen now, not when it runs, and
		// including the thumbnail panel flips mIsFullScreen at build time. The panel, header,
		// bottom logos, arrow and scroll toggle are included when full screen is allowed for this
		// call or in video mode, with more than one thumbnail and the player past Buffering. The
		// sync label fades in the opposite direction.
		final boolean syncLabelVisible = !visible;

		final boolean playerIsSetup = getPlayer() != null && getPlayer().core().getState().ordinal() > Player.State.Buffering.ordinal();
		final boolean updateSyncLabel = playerIsSetup && getPlayer().core().canReplay();
		final boolean updateThumbnailPanel = playerIsSetup && mThumbnailViews.size() > 1;

		final int startValue = visible ? 0 : 255;
		final int endValue = visible ? 255 : 0;

		final ArrayList<View> controlViews = new ArrayList<>();

		// Groups as ((extra argument and full screen allowed) or video mode) and more than one
		// thumbnail.
		if ((fullScreenCheckParams.length > 0 && isFullScreenAllowed() || shouldBeVideoMode()) && updateThumbnailPanel) {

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
				toggleControlViewVisibility();
			} else {
				controlViews.add(mControlLayout);
			}
			// The close button fades with the controls in full screen, or in video mode when
			// landscape or standalone; otherwise it is forced fully visible.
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
				mCloseButton.setAlpha(alpha / 255f);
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
								mSyncLabelContainer.setTranslationY(-mSyncLabel.getMeasuredHeight());
							}

							if (shouldBeVideoMode() || mIsFullScreen) {
								mCloseButton.setVisibility(visible && !mIsStandalone ? View.VISIBLE : View.INVISIBLE);
								updateControlAlpha(mCloseButton, startValue);
							}

							updateSyncLabelAlpha(endValue);
							// With an end alpha of 255 the container starts at translation 0, and
							// with 0 it starts one label height up.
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
							// The close button is never set GONE here; its visibility is handled
							// separately below.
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
							mSyncLabel.setVisibility(syncLabelVisible ? View.VISIBLE : View.INVISIBLE);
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
							// The label fades against the controls and slides up as they appear.
							// For example, with a 60 px label at animated value 128, label alpha
							// is 127 and translation is (int)(60 * 128 / -255) = -30.
							updateSyncLabelAlpha(255 - (Integer) valueAnimator.getAnimatedValue());
							updateSyncLabelContainerTranslationY((int)(mSyncLabel.getMeasuredHeight() * ((Integer) valueAnimator.getAnimatedValue() / -255f)));
						}
					}

				});

				mCurrentAlphaAnimation.start();
			}

		};
	}

	boolean isDrawingMode() {
		// Drawing counts as active while a restored toolbar is pending or the drawing button is
		// selected.
		return isDrawingOverlayToolbarVisible || (mMoreButtonLayout != null && mMoreButtonLayout.isDrawingBtnIsSelected());
	}

	public boolean isVideoMode() {
		return thumbnailMode == ThumbnailView.ThumbnailMode.Video;
	}

	public static String getApplicationName(Context context) {
		// Uses the label resource when there is one, otherwise the non-localized label.
		ApplicationInfo applicationInfo = context.getApplicationInfo();
		int labelRes = applicationInfo.labelRes;
		return labelRes == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(labelRes);
	}

	boolean canDraw() {
		// Drawing needs drawing mode, the settings panel GONE (INVISIBLE does not count) and a
		// bound player paused at speed 0.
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
