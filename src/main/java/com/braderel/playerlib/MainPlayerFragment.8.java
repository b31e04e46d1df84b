package com.braderel.playerlib;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;

import com.braderel.coreplayer.Channel;
import com.braderel.coreplayer.Player;
import com.braderel.coreplayer.PlayerTouchHandler;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

public class MainPlayerFragment extends Fragment implements TimeLineView.OnTimeLineViewChangeListener, VOGOWifiManager.PlayerStatus, Player.EventListener, MarkerManager.OnClickListener, Player.InAppUIListener, PlayerTouchHandler.ScrollListener, MoreButtonsLayout.OnMoreButtonsLayoutListener, MultiMainView.MultiMainViewListener, View.OnDragListener, DrawingOverlayToolbarLayout.OnDrawingOverlayToolbarLayoutListener, DrawingOverlayWidthSelectorLayout.DrawingOverlayWidthSelectorLayoutListener, DrawingOverlaySettingsLayout.OnDrawingOverlaySettingsLayoutListener, ColorPickerLayout.OnColorPickerLayoutListener {

	private final static String LOG_TAG = MainPlayerFragment.class.getSimpleName();
	
	/**
	 * startAndWaitService starts PlayerService only while this flag is true.
	 */
	public static boolean isInForeground = false;

	// Bundle-related strings
	private static final String BG_STRING_KEY = "background";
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

	private RichPlayer mPlayer;
	private VOGOWifiManager mVogoWifiManager;
	TouchListeningConstraintLayout mControlLayout;
	ConstraintLayout mParentLayout;
	MoreButtonsLayout mMoreButtonLayout;

	private ViewGroup mSyncLabelContainer;
	private View mMainBackgroundView;

	public boolean mIsFullScreen = false;
	private boolean mIsFullScreenAllowed = false;
	private boolean mIsHeaderLayoutVisible = true;

	private MultiMainView mMainGridLayout = null;
	private List<ThumbnailView> mThumbnailViews = new ArrayList<ThumbnailView>();
	private LinearLayout mDrawingOverlayToolbarRootLayout;
	private DrawingOverlayToolbarLayout mDrawingOverlayToolbarLayout;
	private DrawingOverlaySettingsLayout mDrawingOverlaySettingsLayout;
	private DrawingOverlayWidthSelectorLayout mDrawingOverlayWidthSelector;
	private ColorPickerLayout mColorPickerLayout;

	private String mVogoEventsBaseUrl;

	private String mPlayerTitle;
	private String mConnectingText;
	private String mNotConnectedText;
	private String mQuitQuestionText;
	private String mBackgroundImagePath = "";
	private String mOtherPreferredSsid;
	private String mDialogIconPath;

	private int mPrimaryColor = ConfigAppUi.VOGO_BLUE;
	private int mSecondaryColor = Color.WHITE;

	private boolean mIsDefaultTextHidden = false;

	private Handler mMainLoopHandler;
	private Player.State mSavedState;
	private String mBackgroundNotificationMessage;
	private boolean m_withwithBackgroundAudio = false;
	private boolean m_withBackgroundReception = false;
	private int mScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	private boolean mIsEventGeoblocked = false;
	private boolean mIsStandalone = false;

	private boolean mShouldShowThumbnailsOnRenderingCreated = true;
	private boolean isMoreButtonsVisible = false;
	private boolean isDrawingOverlayToolbarVisible = false;
	private  boolean isDrawingOverlaySettingsVisible = false;
	private boolean isDrawingOverlayWidthSelectorVisible = false;
	private boolean isDrawingOverlayColorSelectorVisible = false;

	long mLastRequestedPosition = 0;

	/**
	 * Once a player exists its color wins, so setPrimaryColor only changes the value returned
	 * before the player is set.
	 */
	public int getPrimaryColor() {
		if (mPlayer != null)
			return mPlayer.getPrimaryColor();
		return mPrimaryColor;
	}

	/**
	 * Once a player exists its color wins, so setSecondaryColor only changes the value returned
	 * before the player is set.
	 */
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
		return ToolKitExtended.getResourceIdFromPath(getContext(), mDialogIconPath, R.drawable.vogo);
	}

	public void setDialogIcon(String path) {
		mDialogIconPath = path;
	}

	public void setPlayerTitle(String title) {
		mPlayerTitle = title;
	}

	public String getPlayerTitle() {
		// Falls back to a string resource, so the fragment must be attached when the title is
		// unset.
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
		// When unset, the default text joins two string resources with a newline.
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

	/**
	 * Only keys present in the bundle overwrite the current values. Absent keys keep the field
	 * defaults or earlier setter values.
	 */
	private void readExtras(Bundle extras) {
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
			// The events base URL falls back to the string resource only when a bundle is given. A
			// null bundle leaves it, and every other field, unchanged.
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

	/**
	 * updateVideoViews must run before mSavedState is overwritten. It then fires on entering
	 * Rendering and also on the first change away from Rendering, because mSavedState still holds
	 * the previous state at this point.
	 */
	private void onStateChanged(Player.State oldState, Player.State newState) {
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
		// Hides the layouts whenever the old state was Rendering, which includes a Rendering to
		// Rendering change.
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
		// Missing keys default to 0 before being mapped through Player.State.fromInt.
		int oldIntState = changes.optInt("previousState", 0), intState = changes.optInt("state", 0);
		Player.State oldState = Player.State.fromInt(oldIntState), newState = Player.State.fromInt(intState);
		onStateChanged(oldState, newState);
	}

	/**
	 * Marks the thumbnail whose channel id matches rendId as created. Views without a channel are
	 * skipped, and only views with rendering enabled can keep allViewsReady false. With no
	 * thumbnails allViewsReady stays true, so the one-shot control display is used up, yet the
	 * method returns false.
	 */
	private boolean onRenderingCreatedWithId(int rendId) {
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
			// Runs once per fragment because the flag is cleared below. After 500 ms the controls
			// are either hidden at once in landscape drawing mode or shown after 1000 ms with a
			// 10000 ms auto-hide.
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
		int rendId = changes.optInt("renderingId", 0);
		// A rendering id owned by a main texture view restores each pending overlay visibility
		// flag, and each flag is cleared after use so it applies only once. Any other id is
		// treated as a thumbnail.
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
			// Outside video mode, a created main view lifts the hold on needed-channel updates.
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
		mLastRequestedPosition = changes.optLong("requestedPosition", 0);
		// A requested position of 0 uses seek factor 5. Any other position uses 15.
		mMainGridLayout.setMainTextureViewsSeekFactor(mLastRequestedPosition == 0 ? 5 : 15);
		updateLoadingViews();
	}

	private void cleanupUiIfNecessary() {
		Log.d(LOG_TAG, "cleanupUiIfNecessary");
		mMainGridLayout.setMainTextureViewsBackgroundImageVisibility(true);
		// An empty change set is passed to onDisplayAsked.
		onDisplayAsked(new JSONObject());
	}

	private void setBackgroundDrawable(String bgString) {
		mBackgroundImagePath = bgString;
	}

	private void startAndWaitService() {
		Log.d(LOG_TAG, "startAndWaitService");
		cleanupUiIfNecessary();
		LocationService.getLastKnowLocation(getActivity(), new LocationService.LocationCallbackWrapper() {
			@Override
			public void onGetLocation(Location location) {
				double longitude = 0;
				double latitude = 0;
				// A null location is sent as longitude 0 and latitude 0.
				if (location != null) {
					longitude = location.getLongitude();
					latitude = location.getLatitude();
				}
				Bundle b = getArguments();
				// When the fragment has no arguments, a new bundle is used so the service still
				// gets the location extras.
				if (b == null) {
					b = new Bundle();
				}
				boolean isPrecise = (PermissionsManager.getAccuracy(getActivity()) == PermissionsManager.LocationAccuracyMode.FULL);
				b.putDouble("longitude", longitude);
				b.putDouble("latitude", latitude);
				b.putBoolean("isPrecise", isPrecise);
				// The service is started only while the fragment is in the foreground.
				if(isInForeground) {
					PlayerService.start(getContext(), b);
				}
				// The check is posted rather than run inline, then retried every 200 ms with no
				// limit until PlayerService.getPlayer() is non-null. This happens even when the
				// service was not started above.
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
				// A null SSID on either side counts as unchanged. The SSID is recorded before the
				// early return, so SSIDs seen while disconnected still count for the next change
				// check.
				boolean same = mLastWifiFoundSSID == null || ssid == null || mLastWifiFoundSSID == ssid;
				if (!same)
					Log.i(LOG_TAG, String.format("onWifiFound: SSID changed from %s to %s", mLastWifiFoundSSID, ssid));
				mLastWifiFoundSSID = ssid;

				Log.i(LOG_TAG, String.format("onWifiFound: connected=%b", connected));
				if (!connected || mPlayer == null)
					return;

				mPlayer.core().setConnectedToNetwork(true);
				// A restart happens only when there is no configuration and the SSID changed.
				// Setting Stopped and then Rendering forces the player through a full restart.
				if (mPlayer.core().getConfiguration() == null && !same) {
					Log.i(LOG_TAG, String.format("onWifiFound: null configuration, SSID changed: restart"));
					mPlayer.core().setState(Player.State.Stopped);
					mPlayer.core().setState(Player.State.Rendering);
				}
			}
		}, this, getContext(), new VOGOWifiManager.Logger() {
			@Override
			public void log(String msg) {
				// Messages are dropped while there is no player.
				if (mPlayer != null)
				    mPlayer.core().addTemporaryDebugMsg(msg, 10000);
			}
		}, getActivity(), false, mVogoEventsBaseUrl);
		// The preferred SSID is passed on only when one was given.
		if (mOtherPreferredSsid != null)
			vogo.setOtherPreferredSSID(mOtherPreferredSsid);
        return vogo;
	}

	private void setAudioInBackground(boolean flag) {
		this.m_withwithBackgroundAudio = flag;
	}

	private void setBackgroundReception(boolean flag) {
		this.m_withBackgroundReception = flag;
	}

	private boolean audioPlaysInBackground() {
		return this.m_withwithBackgroundAudio;
	}

	public boolean isFullScreenAllowed() {
		return mIsFullScreenAllowed;
	}

	protected void showControlsWithAutoHide() {
		showControlsWithAutoHide(400, 5000);
	}

	protected void onMainViewDoubleTapped(MainTextureView mainTextureView) {
		mMainGridLayout.onMultiMainDoubleTapped(mainTextureView);
		toggleFullScreen();
	}

	protected void toggleFullScreen() {
		if (mPlayer == null) return;
		boolean landscape = isLandscape(getContext());
		// Fullscreen toggling only happens in landscape when neither video mode nor drawing mode
		// is active.
		if (landscape && !isVideoMode() && !isDrawingMode()) {
			setControlVisibilityAnimationRunnable(buildControlVisibilityAnimationRunnable(mIsFullScreen, 300, true));
			updateCloseButtonConstraint();
		}
	}

	void updateWaitingContainerConstraints() {
		ConstraintSet set = new ConstraintSet();
		set.clone(mParentLayout);

		// In video mode or landscape the waiting message is centered on the whole parent.
		// Otherwise it is centered on the grid.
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
		ConstraintSet set = new ConstraintSet();
		set.clone(mParentLayout);

		// In video mode the close button follows header visibility. Otherwise it stays in the
		// header unless fullscreen, where it is pinned to the parent top with its bottom
		// constraint cleared.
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
		// Controls are shown unless drawing in landscape. Auto-hide is scheduled only in landscape
		// outside drawing mode.
		if (mPlayer != null)
			setControlVisibilityAnimationRunnable(buildControlVisibilityAnimationRunnable(!isDrawingModeAndLandscape(), delayMillis));
		if (isLandscape(getContext()) && !isDrawingMode())
			delayAutoHideControls(autoHideDelayMillis);
	}

	protected void hideControls() {
		// The no-argument form checks landscape too, so it never hides controls in portrait.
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
		// Cancelling first keeps at most one pending auto-hide, so each call restarts the
		// countdown.
		cancelAutoHideControls();
		mMainLoopHandler.postDelayed(mAutoHideControlsRunnable, delayMillis);
	}

	protected void cancelAutoHideControls() {
		mMainLoopHandler.removeCallbacks(mAutoHideControlsRunnable);
	}

	private Runnable mAutoHideControlsRunnable = new Runnable() {
		@Override
		public void run() {
			// Auto-hide is skipped unless mPaymentInProgressChannelId is -1.
			if (getPlayer() != null && mPaymentInProgressChannelId == -1)
				hideControls(500);
		}
	};

	private Runnable mControlVisibilityAnimationRunnable = null;

	public void setControlVisibilityAnimationRunnable(Runnable runnable)
	{
		// A still-pending animation runnable is removed, so only the latest requested visibility
		// change runs.
		if (mControlVisibilityAnimationRunnable != null)
			mMainLoopHandler.removeCallbacks(mControlVisibilityAnimationRunnable);

		mControlVisibilityAnimationRunnable = runnable;
		mMainLoopHandler.post(mControlVisibilityAnimationRunnable);
	}
}
