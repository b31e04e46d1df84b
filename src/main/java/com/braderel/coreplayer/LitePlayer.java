/*
 * Wraps a native streaming core behind the Player interface. Each public call forwards to
 * JNILoader when it exists and otherwise returns a neutral default: false, 0, an empty string,
 * null or Stopped. The constructor starts the core under a one-permit semaphore, and release or
 * finalization stops it and drops the JNILoader. Core events arrive in onGenericPlayerEvent and
 * are posted to the main looper, where internal handlers (channel lists, configuration, surfaces)
 * run before the registered listeners. SurfaceBinder ties TextureViews to rendering ids,
 * screen-mirroring rights hide or secure those views, and in-app purchases map pay tiers to SKUs
 * and keep a 24-hour unlock per channel in shared preferences.
 */
package com.braderel.coreplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.Window;
import android.view.WindowManager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Semaphore;

import org.freedesktop.gstreamer.GStreamer;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the native event sink, the public Player API, the connectivity listener for
 * MinimalWifiManager and the purchase listener for InApp, so all of those helpers call back into
 * this one object.
 */
class LitePlayer implements JNILoader.CallBackInterface, Player, MinimalWifiManager.ConnectivityChangeHandler, InApp.InAppCoreListener {
    /**
     * Sentinel passed to the core when any rendering will do. It is also the default when a
     * RenderingCreated event carries no renderingId, and onRenderingCreated ignores such events.
     */
    private static final int RENDERING_ID_ANY = -1;
    /**
     * Bytes per megabyte (1048576), used only to format log lines: 268435456 bytes logs as 256MB.
     */
    private final static long UNIT_MB = 1024 * 1024;


    protected Context mContext;
    /**
     * Listeners notified on the main looper after the internal handling of each core event; being
     * a HashSet, adding the same listener twice registers it once, and call order is not defined.
     */
    private Set<EventListener> mEventListeners = new HashSet<>();
    /**
     * Binders keyed by rendering id, at most one TextureView per rendering; bindSurface enforces
     * this by refusing an id that is already present.
     */
    private Map<Integer, SurfaceBinder> mSurfaceBinders = new HashMap<>();
    private boolean mHasGStreamerError = false;
    /**
     * Set once GStreamer.init succeeds, so a later startCoreFunctions does not initialize it
     * again.
     */
    private boolean mIsGStreamerInitialized = false;
    private ToolKit.VOGOWifiInfo mWifiInfo = new ToolKit.VOGOWifiInfo();
    protected MinimalWifiManager mMinimalWifiManager;
    /**
     * Channels keyed by id: mBufferedChannels holds what the core reports as buffered and
     * mAllChannels holds every channel. onChannelsChanged replaces both maps and stopCoreFunctions
     * empties both.
     */
    private Map<Integer, ChannelImp> mBufferedChannels = new TreeMap<>();
    private Map<Integer, ChannelImp> mAllChannels = new TreeMap<>();
    /**
     * Fair semaphore with one permit that serializes startCoreFunctions and stopCoreFunctions
     * around mCoreFunctionsRunning.
     */
    private Semaphore mCoreFunctionsSemaphore = new Semaphore(1, true);
    private boolean mCoreFunctionsRunning = false;
    /**
     * Native bridge. It is null before start and after stop, and every wrapper checks it before
     * calling.
     */
    private JNILoader jni;
    /**
     * Both handlers post to the application's main looper. mHandler is used for the purchase
     * dialog; mMainLoopHandler is used for events, surfaces, privacy actions and the periodic
     * updater.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());
    protected Handler mMainLoopHandler;

    private static final String LOG_TAG = "⚪LitePlayer";
    /**
     * SKUs for pay tiers 1 to 10, written by setPayTiers and read by payTiers and showInAppPopup;
     * a tier that is never set stays null.
     */
    private String tiers1;
    private String tiers2;
    private String tiers3;
    private String tiers4;
    private String tiers5;
    private String tiers6;
    private String tiers7;
    private String tiers8;
    private String tiers9;
    private String tiers10;
    private InApp inAppController;
    /**
     * Last configuration object received with a ConfigChanged event. Its event_id is sent with
     * purchase registrations, and it is reset to null on stop.
     */
    private JSONObject mLastJSON;
    /**
     * UI callbacks of the current purchase flow, replaced each time showInAppPopup starts a new
     * flow.
     */
    private Player.InAppUIListener inAppUIListener;
    /**
     * Cache of the stored purchase history, mapping a channel id written as text to an expiry time
     * in epoch milliseconds, also written as text.
     */
    private HashMap<String, String> mPurchaseHistory;
    /**
     * Window whose FLAG_SECURE the privacy listener toggles; while it is null, secureSurface and
     * unsecureSurface have no effect.
     */
    private Window activityWindow;
    /**
     * Privacy dialog shown while video is blocked, or null. The null check in blockVideo keeps a
     * second dialog from stacking on the first.
     */
    private AlertDialog alertDialogPrivacy;

    /**
     * Pushes fresh device and Wi-Fi details to the core and then reposts itself. It therefore runs
     * every 3000 ms from its first post in startCoreFunctions until stopCoreFunctions removes it.
     */
    private Runnable mPeriodicSessionInfoUpdater = new Runnable() {
        @Override
        public void run() {
            // Update session info
            updateSessionInfo();


            // 3secs loop
            mMainLoopHandler.postDelayed(this, 3000);
        }
    };

    /**
     * Rejects a null context before anything uses it. The handler and the Wi-Fi manager must exist
     * before startCoreFunctions, because that method starts the manager and posts on the handler.
     */
    LitePlayer(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Instanciating a Player on a null Context is not allowed.");
        }

        mContext = context;
        mMainLoopHandler = new Handler(mContext.getMainLooper());
        mMinimalWifiManager = new MinimalWifiManager(context, this);

        // The start result is not kept here; a GStreamer failure is recorded in mHasGStreamerError
        // instead.
        startCoreFunctions();
    }

    /**
     * Stores the window that mirroring rights later flag as secure or clear. Set it before
     * playback for those flags to apply.
     */
    public void setWindow(Window window) {
        activityWindow = window;
    }

    /**
     * Resolves the channel's pay tier to its SKU, then creates an InApp controller that calls back
     * into onNewItem, onItemNotFound or the purchase result methods. A tier outside 1 to 10 yields
     * an empty SKU, so tier 11, for example, creates no controller and leaves the listener
     * unchanged.
     */
    public void showInAppPopup(Activity activity, final Channel channel, InAppUIListener listener){
        String itemSku = "";
        switch (channel.getPayTier()){
            case 1: itemSku = tiers1; break;
            case 2: itemSku = tiers2; break;
            case 3: itemSku = tiers3; break;
            case 4: itemSku = tiers4; break;
            case 5: itemSku = tiers5; break;
            case 6: itemSku = tiers6; break;
            case 7: itemSku = tiers7; break;
            case 8: itemSku = tiers8; break;
            case 9: itemSku = tiers9; break;
            case 10: itemSku = tiers10; break;
            default: itemSku = ""; break;
        }
        if(!"".equals(itemSku)){
            inAppUIListener = listener;
            inAppController = new InApp(activity, itemSku, this, channel);
        }
    }

    /**
     * Returns the SKU stored for a tier: null for a tier from 1 to 10 that was never set, and an
     * empty string for any tier outside that range.
     */
    public String payTiers(int tiers) {
        switch (tiers){
            case 1: return tiers1;
            case 2: return tiers2;
            case 3: return tiers3;
            case 4: return tiers4;
            case 5: return tiers5;
            case 6: return tiers6;
            case 7: return tiers7;
            case 8: return tiers8;
            case 9: return tiers9;
           case 10: return tiers10;
            default: return "";
        }
    }

    /**
     * Stores a SKU for tiers 1 to 10; any other tier is ignored without an error.
     */
    public void setPayTiers(int tiers, String itemSku){
        switch (tiers){
            case 1: tiers1 = itemSku; break;
            case 2: tiers2 = itemSku; break;
            case 3: tiers3 = itemSku; break;
            case 4: tiers4 = itemSku; break;
            case 5: tiers5 = itemSku; break;
            case 6: tiers6 = itemSku; break;
            case 7: tiers7 = itemSku; break;
            case 8: tiers8 = itemSku; break;
            case 9: tiers9 = itemSku; break;
            case 10: tiers10 = itemSku; break;
        }
    }

    /**
     * Stops the core when the object is collected without release having been called. A second
     * stop does nothing, because stopCoreFunctions returns early when the core is not running.
     */
    @Override
    protected void finalize() {
        release();
    }

    public void release() {
        stopCoreFunctions();
    }

    /**
     * Converts the state to the core's integer code; returns false when no core exists.
     */
    public boolean setState(State state) {
        return jni != null && jni.nativeSetState(stateToInt(state));
    }

    /**
     * Reports Stopped while no core exists; otherwise decodes the core's integer state.
     */
    public State getState() {
        if (jni != null) {
            return stateFromInt(jni.nativeGetState());
        } else {
            return State.Stopped;
        }
    }

    /**
     * When the core has reached Rendering, schedules a runnable that invalidates every bound
     * TextureView, first after 500 ms and then again while mCount++ < 10. Counts 0 through 9
     * repost, so it runs 11 times and ends about 5.5 s after the event. Other states do nothing,
     * and getState queries the core instead of reading the event object.
     */
    private void onStateChanged(JSONObject object) {
      if (getState() == State.Rendering) {
          // Invalidate the surfaces a few times once rendering has started
          mMainLoopHandler.postDelayed(new Runnable() {
              private int mCount = 0;
              @Override
              public void run() {
                  for (SurfaceBinder binder : mSurfaceBinders.values()) {
                      binder.mTextureView.invalidate();
                  }
                  if (mCount++ < 10) {
                      mMainLoopHandler.postDelayed(this, 500);
                  }
              }
          }, 500);
      }
    }

    /**
     * Fetches the latest subtitles from the core rather than from the event object. Returns null
     * without a core, because the empty fallback string fails to parse, and also on invalid JSON.
     */
    private JSONObject onSubtitlesChanged(JSONObject object) {
        JSONObject subtitles;

        try {
            String subtitlesJSONString = jni != null ? jni.nativeGetLastSubtitlesJSON() : "";
            subtitles = new JSONObject(subtitlesJSONString);
        } catch (Exception e) {
            subtitles = null;
        }

        return subtitles;
    }
    /**
     * Applies the mirroring right from a configuration object. A missing WithMirroring key counts
     * as true and authorizes mirroring, only an explicit false denies it, and a null object
     * changes nothing.
     */
    void checkRecordAndScreenMirroringRights(JSONObject object){
        if(object == null){
            return ;
        }
        Log.i(LOG_TAG, "checkRecordAndScreenMirroringRights");

        if (object.optBoolean("WithMirroring", true)){
            ViewingRights.screenMirroringState.onMirroringAuthorized();
        }else{
            ViewingRights.screenMirroringState.onMirroringDenied();
        }
    }

    /**
     * Starts the core once. A failure of GStreamer.init is the only case that returns false; any
     * other exception is swallowed, so a partly started core still returns true.
     */
    private boolean startCoreFunctions() {
        boolean bStarted = true;
        Log.d(LOG_TAG, "startCoreFunctions");
        try {
            Log.d(LOG_TAG, "*****************  ViewingRights.screenMirroringState");
            // Installs the privacy listener before the semaphore check, so even a call that finds
            // the core already running replaces ViewingRights.screenMirroringState.
            ViewingRights.screenMirroringState = new ViewingRights.ScreenMirroringStateUnknow(mContext, new ViewingRights.PrivacyModeListener() {
                // Tracks the last privacy action. STATE_UNSET lets the first blockVideo or
                // showVideo act, and repeating the current action returns at once, so repeated
                // denials post no extra work or dialogs.
                private final int STATE_BLOCKED = 0;
                private final int STATE_SHOWN = 1;
                private final int STATE_UNSET = -1;
                private int mCurrentState = STATE_UNSET;

                @Override
                public void blockVideo() {
                    if (mCurrentState == STATE_BLOCKED) {
                        return;
                    }
                    mCurrentState = STATE_BLOCKED;
                    Log.d(LOG_TAG, "Bock the video");

                    // On the main looper, hides every view by setting alpha to 0. The dialog takes
                    // the context of the last binder that has a TextureView, and no dialog appears
                    // when no view is bound.
                    mMainLoopHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // put your code in main thread
                            Context viewsContext = null;
                            for (SurfaceBinder binder : mSurfaceBinders.values()) {
                                if (binder.mTextureView != null) {
                                    binder.mTextureView.setAlpha(0.0f);
                                    viewsContext = binder.mTextureView.getContext();
                                }
                            }
                            if (viewsContext != null && alertDialogPrivacy == null) {
                                AlertDialog alertDialog = new AlertDialog.Builder(viewsContext)
                                        .setTitle("Private Content")
                                        .setMessage("Disable the screen mirroring to resume the video")
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .create();


                                // Back presses and outside touches cannot close the dialog; only
                                // showVideo cancels it.
                                alertDialog.setCancelable(false);
                                alertDialog.setCanceledOnTouchOutside(false);

                                alertDialogPrivacy = alertDialog;
                                alertDialogPrivacy.show();

                                Log.e(LOG_TAG, "Video view secured");
                            }
                        }
                    });
                }

                @Override
                public void showVideo() {
                    if (mCurrentState == STATE_SHOWN) {
                        return;
                    }
                    mCurrentState = STATE_SHOWN;
                    Log.d(LOG_TAG, "Show the video");

                    // Cancels the privacy dialog if it is showing and makes every bound view
                    // opaque again.
                    mMainLoopHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // put your code in main thread
                            if (alertDialogPrivacy != null && alertDialogPrivacy.isShowing()) {
                                alertDialogPrivacy.cancel();
                                alertDialogPrivacy = null;
                            }
                            for (SurfaceBinder binder: mSurfaceBinders.values()) {
                                if (binder.mTextureView != null) {
                                    binder.mTextureView.setAlpha(1.0f);
                                }
                            }
                        }
                    });
                };

                @Override
                public void secureSurface() {
                    // FLAG_SECURE keeps the window out of screenshots and non-secure displays. It
                    // is set on the main looper because window flags belong to the UI thread.
                    mMainLoopHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // put your code in main thread
                            if (activityWindow != null) {
                                Log.d(LOG_TAG, "secureSurface");
                                activityWindow.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
                            }
                        }
                    });
                }

                @Override
                public void unsecureSurface() {
                    // Runs on the calling thread, whereas secureSurface posts to the main looper.
                    if (activityWindow != null) {
                        activityWindow.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    }
                };
            });

            // The permit is held until the finally block, so the early return below still releases
            // it.
            mCoreFunctionsSemaphore.acquire(1);
            if (mCoreFunctionsRunning) {
                return true;
            }
            mCoreFunctionsRunning = true;

            // Order matters: the Wi-Fi manager starts before the core, nativeInit runs after
            // GStreamer init, and the logo path, swap and connectivity settings are applied only
            // after nativeInit.
            mMinimalWifiManager.start();


            jni = new JNILoader(this);

            if (!mIsGStreamerInitialized) {
                try {
                    GStreamer.init(mContext);
                    mIsGStreamerInitialized = true;
                } catch (Exception e) {
                    Log.e(LOG_TAG, "GStreamer Init Exception");
                    mHasGStreamerError = true;
                    bStarted = false;
                }
            }
            // Runs even when GStreamer failed to initialize; only the return value reports that
            // failure.
            jni.nativeInit();

            jni.nativeSetLogoFilePath(mContext.getFilesDir().getAbsolutePath() + "/");
            jni.nativeSetWithSwap(false);
            // The core starts out as disconnected; onConnectivityChanged from the Wi-Fi manager
            // later reports the real state.
            setConnectedToNetwork(false);
            updateSessionInfo();

            // The first run happens shortly after this post on the main looper, and later runs
            // follow every 3 seconds.
            mMainLoopHandler.post(mPeriodicSessionInfoUpdater);
        } catch (Exception e) {
            // NOP
        } finally {
            mCoreFunctionsSemaphore.release(1);
        }

        return bStarted;
    }

    /**
     * Stops the core and returns true on every path. It does nothing when the core is not running.
     * Otherwise it stops Wi-Fi monitoring, finalizes the native side and drops jni, so every
     * wrapper afterwards returns its default. It then empties both channel maps, forgets the last
     * configuration and removes the periodic updater, while keeping surface binders and listeners.
     */
    private boolean stopCoreFunctions() {
        Log.d(LOG_TAG, "stopCoreFunctions");
        boolean acquired = false;
        try {
            if (!mCoreFunctionsRunning) {
                return true;
            }
            acquired = true;

            mCoreFunctionsSemaphore.acquire(1);

            mMinimalWifiManager.stop();

            jni.nativeFinalize();
            jni = null;
            mBufferedChannels.clear();
            mAllChannels.clear();

            // Reset the JSON
            mLastJSON = null;

            mCoreFunctionsRunning = false;

            mMainLoopHandler.removeCallbacks(mPeriodicSessionInfoUpdater);
        } catch (Exception e) {
            // NOP
        } finally {
            if (acquired) {
                mCoreFunctionsSemaphore.release(1);
            }
        }
        return true;
    }

    /**
     * The core receives the seek mode as its ordinal, so reordering the SeekMode constants changes
     * what the core receives.
     */
    public boolean seek(long time_ms, boolean notifyCurrentPos, boolean forceFlushEvent, SeekMode mode) {
        return jni != null && jni.nativeSeekEx(time_ms, notifyCurrentPos, forceFlushEvent, mode.ordinal());
    }

    public boolean seek(long offset_ms) {
        return jni != null && jni.nativeSeek(offset_ms);
    }

    public void setGpsCoordinates(double latitude, double longitude, boolean isVehiclePosition) {
        if (jni != null) {
            jni.nativeSetGpsCoordinates(latitude, longitude, isVehiclePosition);
        }
    }

    public boolean  setSpeed(int speed) {
        return jni != null && jni.nativeSetSpeed(speed);
    }

    public boolean  setSpeedTargets(int speed, int renderingTypes) {
        return jni != null && jni.nativeSetSpeedTargets(speed, renderingTypes);
    }

    /**
     * Returns false without a core or with a null channel; only the channel id reaches the core.
     */
    @Override
    public boolean setCurrentChannel(Channel channel, int rendering) {
        return jni != null && channel != null && jni.nativeSetCurrentChannel(channel.getId(), rendering);
    }

    @Override
    public boolean backToLive() {
        return jni != null && jni.nativeBackToLive();
    }

    /**
     * Listeners are called on the main looper for each core event; adding one that is already
     * registered has no effect.
     */
    public void addEventListener(EventListener eventListener) {
        mEventListeners.add(eventListener);
    }

    public void clearEventListeners() {
        mEventListeners.clear();
    }

    public void removeEventListener(EventListener listener) {
        mEventListeners.remove(listener);
    }

    @Override
    public boolean isRecording() {
        return jni != null && jni.nativeIsRecording();
    }

    @Override
    public boolean canRecord() {
        return jni != null && jni.nativeCanRecord();
    }

    @Override
    public boolean canAddMarkers() {
        return jni != null && jni.nativeCanAddMarkers();
    }

    @Override
    public boolean isReceptionTimeout() {
        return jni != null && jni.nativeIsLongReceptionTimeout();
    }

    @Override
    public boolean cancelPreview() {
        return jni != null && jni.nativeCancelPreview();
    }

    @Override
    public boolean playPreview(long start, long end, boolean stopAtEnd) {
        return jni != null && jni.nativePlayPreview(start, end, stopAtEnd);
    }

    @Override
    public boolean changePreviewTimestamps(long start, long end) {
        return jni != null && jni.nativeChangePreviewTimestamps(start, end);
    }



    /**
     * Keeps the configuration for later purchase registration, then applies its mirroring right.
     */
    private void onConfigChanged(JSONObject object) {
        mLastJSON = object;
        checkRecordAndScreenMirroringRights (object);
    }

    /**
     * The core reports 0 when there is no current channel. The id is looked up in mAllChannels, so
     * a channel not yet loaded by onChannelsChanged yields null.
     */
    public Channel getCurrentChannel() {
        int channelId = jni != null ? jni.nativeGetCurrentChannel(RENDERING_ID_ANY) : 0;

        return channelId != 0 ? mAllChannels.get(channelId) : null;
    }

    /**
     * Reads the current Wi-Fi details into mWifiInfo even without a core, then pushes device and
     * network identity to the core. It runs at start and every 3 s after that.
     */
    private void updateSessionInfo() {
        mWifiInfo = ToolKit.getVOGOWifiInfo(mMinimalWifiManager.getConnectionInfo());

        if (jni != null) {
            jni.nativeSetDeviceInfos(ToolKit.GetDeviceModel(), ToolKit.GenerateUUID(mContext),
                    ToolKit.GetOSType(), ToolKit.GetOSVersion(), ToolKit.GetVersionName(mContext),
                    ToolKit.GetCountryCode(), mWifiInfo.m_szIpAdress, mWifiInfo.m_szBSSID,
                    mWifiInfo.m_szSSID, mWifiInfo.m_iWifiRssi, mWifiInfo.m_szDetailsBSSID,
                    mWifiInfo.m_iWifiLinkspeed);
        }
    }

    /**
     * Returns an empty string without a core.
     */
    public String getDebugInfos() {
        if (jni != null) {
            return jni.nativeGetDebugString();
        }

        return "";
    }

    public String getDebugInfos(int contentType, int channel, int fecWindow, int optionFlags) {
        if (jni != null) {
            return jni.nativeGetDebugString(contentType, channel, fecWindow, optionFlags);
        }

        return "";
    }

    /**
     * Passes a message with a time-to-live in milliseconds to the core; ignored without a core.
     */
    public void addTemporaryDebugMsg(String msg, int msTtl) {
        if (jni != null) {
            jni.nativeAddTemporaryDebugMsg(msg, msTtl);
        }
    }

    /**
     * Maps the core's event codes 0 to 30 in order. Any other code throws
     * IllegalArgumentException, which leaves onGenericPlayerEvent on the core's calling thread, so
     * each new native event needs a case here.
     */
    private static EventType eventTypeFromInt(int value) {
        switch (value) {
            case 0:	return EventType.ConfigChanged;
            case 1: return EventType.ChannelsChanged;
            case 2: return EventType.StateChanged;
            case 3: return EventType.PlayerTooOldButCompatible;
            case 4: return EventType.ContentChanged;
            case 5: return EventType.SubtitlesReceived;
            case 6: return EventType.StreamRenderingChanged;
            case 7: return EventType.TimeoutInBackground;
            case 8: return EventType.CurrentChannelChanged;
            case 9: return EventType.SpeedChanged;
            case 10: return EventType.PositionChanged;
            case 11: return EventType.RecordFileCreated;
            case 12: return EventType.PreviewEnded;
            case 13: return EventType.GetAvailableMemory;
            case 14: return EventType.DisplayAsked;
            case 15: return EventType.Progress;
            case 16: return EventType.RenderingCreated;
            case 17: return EventType.Error;
            case 18: return EventType.IoRetransmitIn;
            case 19: return EventType.VolCommandAsked;
            case 20: return EventType.DrawOverlayColorWidthChanged;
            case 21: return EventType.RequestedPositionChanged;
            case 22: return EventType.GeoBlocked;
            case 23: return EventType.TargetTrackingChannelChanged;
            case 24: return EventType.SignalBarsChanged;
            case 25: return EventType.TranscodingProgress;
            case 26: return EventType.CancelLoop;
            case 27: return EventType.ConnectionChanged;
            case 28: return EventType.SimulateUserAction;
            case 29: return EventType.RenderingDestroyed;
            case 30: return EventType.RenderingWillBeDestroyed;
        }
        throw new IllegalArgumentException("Unknown enum value!");
    }

    /**
     * Reloads both channel lists from the core and unlocks buffered channels that have an
     * unexpired purchase. It then adds the buffered map under "channels" to the event object so
     * listeners receive it.
     */
    private void onChannelsChanged(JSONObject object) {
        String channelsBufferedJSONString = jni != null ? jni.nativeGetChannels(true) : "";
        String channelsJSONString = jni != null ? jni.nativeGetChannels(false) : "";


        mBufferedChannels = ChannelImp.parseJsonArray(channelsBufferedJSONString);
        mAllChannels = ChannelImp.parseJsonArray(channelsJSONString);

        // Each check reloads the purchase history from preferences. A channel bought 10 hours ago
        // is still before its 24-hour expiry, so if the core reports it as unpaid it is marked
        // paid both in Java and in the core.
        for(Channel channel: mBufferedChannels.values()){
            if(channelIsAlreadyPurchased(channel) && channel.isPaid() == false){
                    Log.d(LOG_TAG, "🆕 Unlocking this channel because there is an purchase history");
                setPaidChannel(channel, true);
            }
        }

        // Runs after the unlocks, so the added map carries the updated paid flags. A null event
        // object makes put throw, and the catch swallows that.
        try {
            object.put("channels", mBufferedChannels);
        } catch (Exception e) {
            // NOP
        }
    }

    /**
     * Returns an object with a single entry, or an empty object if put rejects the value.
     */
    private JSONObject createJSONObject(String key, Object value) {
        JSONObject object = new JSONObject();
        try {
            object.put(key, value);
        } catch (Exception e) {
            // NOP
        }
        return object;
    }

    /**
     * Returns null for invalid JSON, including the empty string that callers pass when no core
     * exists.
     */
    private JSONArray createJSONArray(String json) {
        JSONArray array;

        try {
            array = new JSONArray(json);
        } catch (Exception e) {
            array = null;
        }

        return array;
    }

    /**
     * Returns null instead of throwing on any parse failure; an empty string yields null.
     */
    private JSONObject parseJSONOrNull(String json) {
        JSONObject object;

        try {
            object = new JSONObject(json);
        } catch (Exception e) {
            object = null;
        }

        return object;
    }

    /**
     * Free space of the data directory, computed as available blocks times block size. For
     * example, 1000 blocks of 4096 bytes give 4096000 bytes, which logs as 3MB.
     */
    private long getAvailableStorage(String path) {
        StatFs stats = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = stats.getBlockSizeLong();
        long availableMemory =  stats.getAvailableBlocksLong() * blockSize;
        Log.i(LOG_TAG, "availableStorage = " + (availableMemory / UNIT_MB) + "MB");
        return availableMemory;
    }

    /**
     * Heap headroom of this process: the maximum heap minus the part in use. With a 256 MB
     * maximum, 64 MB allocated and 16 MB of that free, 48 MB is in use and 208 MB is reported;
     * native allocations are not counted.
     */
    private long getAvailableMemory() {
        final Runtime runtime = Runtime.getRuntime();
        final long usedMemInBytes =  runtime.totalMemory() - runtime.freeMemory();
        final long maxHeapSizeInBytes = runtime.maxMemory();
        final long availableMemInBytes = maxHeapSizeInBytes - usedMemInBytes;
        Log.i(LOG_TAG, "availableMemory = " + (availableMemInBytes / UNIT_MB) + "MB");

        return availableMemInBytes;
    }

    /**
     * Answers the core's memory request. Heap headroom is always sent back as non-swap memory, and
     * free storage is sent as swap memory only when the request sets memoryIsSwap.
     */
    private void onGetAvailableMemory(JSONObject json) {
        boolean memoryIsSwap = json.optBoolean("memoryIsSwap", false);
        String swapPath = json.optString("swapPath", "");

        long cpuMemory = getAvailableMemory();
        jni.nativeSetAvailableMemory(false, cpuMemory);
        if (memoryIsSwap) {
            long swapMemory = getAvailableStorage(swapPath);
            jni.nativeSetAvailableMemory(true, swapMemory);
        }
    }

    /**
     * Entry point for native events. Every event except GetAvailableMemory is parsed and handled
     * on the main looper, first by its internal handler and then by each listener. Listeners
     * therefore see updated state such as the channel maps, paid flags and the added "channels"
     * entry, and they receive null when the JSON does not parse.
     */
    public void onGenericPlayerEvent(int type, final String fEventJsonString) {
        final EventType eventType = eventTypeFromInt(type);
        // Memory requests are answered directly on the calling thread
        if (eventType == EventType.GetAvailableMemory) {
            onGetAvailableMemory(parseJSONOrNull(fEventJsonString));
            return;
        }

        // Note 2: Firstly, we post the event on main loop (for specific treatment)
        mMainLoopHandler.post(new Runnable() {
            @Override
            public void run() {
                JSONObject object = parseJSONOrNull(fEventJsonString);

                // Note 4: we can do specific treatment regarding the event here
                switch (eventType) {
                    case CurrentChannelChanged: onCurrentChannelChanged(object); break;
                    case ChannelsChanged: onChannelsChanged(object); break;
                    case ConfigChanged: onConfigChanged(object); break;
                    case StateChanged: onStateChanged(object); break;
                    case SubtitlesReceived: onSubtitlesChanged(object); break;
                    case RenderingCreated: onRenderingCreated(object); break;
                }

                // Note 5: We can then call callbacks of Player API consumers
                for (EventListener listener: mEventListeners) {
                    listener.onEvent(LitePlayer.this, eventType, object);
                }
            }
        });
    }

    /**
     * Repaints every bound view so frames of the new channel show; the event payload is not used.
     */
    private void onCurrentChannelChanged(JSONObject object) {
        // Update display when current channel changed signal is triggered by core
        for (SurfaceBinder binder: mSurfaceBinders.values()) {
            binder.mTextureView.invalidate();
        }
    }

    /**
     * Only thumbnail renderings react: once the core creates the rendering, the view's current
     * pixel size is sent to it. Events without a renderingId, with an unknown id, or for a binder
     * whose type lacks the thumbnail bit are ignored.
     */
    private void onRenderingCreated(JSONObject object) {
        int renderingId = object.optInt("renderingId", RENDERING_ID_ANY);

        if (renderingId == RENDERING_ID_ANY) {
            return;
        }

        SurfaceBinder binder = mSurfaceBinders.get(renderingId);

        if (binder == null || ((binder.mType & RENDERING_TYPE_THUMBNAILS) == 0)) {
            return;
        }

        setViewSize(renderingId, binder.mTextureView.getWidth(), binder.mTextureView.getHeight());
    }

    @Override
    public void setStartChannel(int channel) {
        if (jni == null) {
            return;
        }

        jni.nativeSetStartChannel(channel);
    }

    @Override
    public void setStartPosition(long timestamp) {
        if (jni == null) {
            return;
        }

        jni.nativeSetStartPosition(timestamp);
    }

    @Override
    public void resetStartParams() {
        if (jni == null) {
            return;
        }

        jni.nativeResetStartParams();
    }


    /**
     * Equivalent to setSurface with options 0: unbinds the rendering's view, or clears the
     * rendering in the core when no binder exists.
     */
    @Override
    public void removeSurface(int rendering) {
        setSurface(null, rendering, 0, 0, 0);
    }

    /**
     * Attaches, replaces or detaches the view of a rendering. Options of 0, or a view other than
     * the current one, first unbind the old binder; if no binder exists, the rendering is cleared
     * in the core with a null surface. Nonzero options then either bind the view, when
     * RENDERING_WITH_VIDEO is set, or configure the rendering without a surface. Passing the
     * already bound view with nonzero options unbinds nothing, bindSurface refuses the existing
     * id, and the call returns false.
     */
    @Override
    public boolean setSurface(TextureView textureView, int rendering, int channel, int type, int options) {
        TextureView currentTextureView = getSurface(rendering);
        boolean didUnbind = false;

        // Unbind binder if needed
        if ((options == 0) || (currentTextureView != null && currentTextureView != textureView)) {
            if (mSurfaceBinders.containsKey(rendering)) {
                didUnbind = unbindSurface(rendering);
            } else if (jni != null) {
                jni.nativeSetView(rendering, 0, 0, 0, null);
                didUnbind = true;
            }
        }

        // Example of replacing view A with view B on rendering 1: A's binder is unbound and
        // removed above, then a new binder for B is created and bound here, and the call returns
        // true.
        if (options != 0) {
            if ((options & RENDERING_WITH_VIDEO) != 0) {
                return bindSurface(textureView, rendering, channel, type, options);
            } else if (jni != null) {
                jni.nativeSetView(rendering, channel, type, options, null);
                return true;
            }
        }

        return didUnbind;
    }

    /**
     * Derives options from the type. A null view, or a type other than main or thumbnails, gives
     * options of 0, which turns the call into a removal even when a view is passed.
     */
    @Override
    public boolean setSurface(TextureView v, int rendering, int channel, int type) {
        int options = v != null ? getRenderingOptions(type) : 0;
        return setSurface(v, rendering, channel, type, options);
    }

    @Override
    public TextureView getSurface() {
        return getSurface(MAIN_RENDERING_ID);
    }

    @Override
    public TextureView getSurface(int rendering) {
        SurfaceBinder binder = mSurfaceBinders.get(rendering);
        return binder != null ? binder.mTextureView : null;
    }

    /**
     * Refuses a null view or a rendering that already has a binder. The binder goes into the map
     * before bind, so a later destroy callback can find it by rendering id.
     */
    private boolean bindSurface(TextureView textureView, int rendering, int channel, int type, int options) {
        if (textureView == null) {
            return false;
        }

        if (mSurfaceBinders.containsKey(rendering)) {
            return false;
        }

        SurfaceBinder binder = new SurfaceBinder(textureView, rendering, channel, type, options);
        mSurfaceBinders.put(rendering, binder);
        binder.bind();
        return true;
    }

    /**
     * Returns false if the rendering had no binder; otherwise the core drops the view and the
     * binder is forgotten. Later callbacks from that view still reach the binder, but they cannot
     * rebind it because mBoundAsked stays false.
     */
    private boolean unbindSurface(int rendering) {
        if (!mSurfaceBinders.containsKey(rendering)) {
            return false;
        }

        mSurfaceBinders.get(rendering).unbind();
        mSurfaceBinders.remove(rendering);
        return true;
    }

    /**
     * Links one TextureView to one rendering. The core holds the Surface only while the
     * SurfaceTexture is available and the player has asked for binding; either can happen first,
     * and updateBind reconciles the two after each change.
     */
    private class SurfaceBinder implements TextureView.SurfaceTextureListener {
        private TextureView mTextureView;
        private int mRenderingId, mChannelId, mType, mOptions;
        private Surface mSurface = null;
        /**
         * mIsAvailable means the SurfaceTexture exists, mBoundAsked means the player wants the
         * view bound, and mIsBound means the core currently holds the surface.
         */
        private boolean mIsAvailable = false, mBoundAsked = false, mIsBound = false;
        /**
         * Set once the texture is destroyed, so that late callbacks from the same view are
         * dropped.
         */
        private boolean mDisableCallbacks = false;

        public SurfaceBinder(TextureView textureView, int renderingId, int channel, int type, int options) {
            mTextureView = textureView;
            mRenderingId = renderingId;
            mChannelId = channel;
            mType = type;
            mOptions = options;

            // Registered before the availability check, so no callback is missed between the two
            // steps.
            mTextureView.setSurfaceTextureListener(this);

            // Note: if the texture is already available, onSurfaceTextureAvailable
            //       will not be called by the view
            if (mTextureView.isAvailable()) {
                onSurfaceTextureAvailable(mTextureView.getSurfaceTexture(), mTextureView.getWidth(), mTextureView.getHeight());
            }
            // mBoundAsked is still false at this point, so this call never binds; binding waits
            // for bind() from bindSurface.
            updateBind(mTextureView.getHeight());
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            if (mDisableCallbacks) {
                return;
            }
            Log.i(LOG_TAG, "SurfaceTextureAvailable");
            mIsAvailable = true;
            // Wraps the texture in the Surface that nativeSetView hands to the core.
            mSurface = new Surface(surface);

            updateBind(height);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            if (mDisableCallbacks) {
                return;
            }

            Log.i(LOG_TAG, "SurfaceTextureSizeChanged " + width + " / " + height);

            // A size change never rebinds; while bound, it only reruns correctMainScreenSize with
            // the new height.
            updateBind(height);
        }

        /**
         * Unbinds and drops this binder from the player, then ignores every later callback for
         * this view. Nothing else holds the SurfaceTexture, so returning true lets the TextureView
         * release it.
         */
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            if (mDisableCallbacks) {
                return true;
            }
            Log.i(LOG_TAG, "SurfaceTextureDestroyed");
            LitePlayer.this.unbindSurface(mRenderingId);
            mDisableCallbacks = true;
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }

        /**
         * Brings the core in line with shouldBeBound, either by setting the view with the stored
         * ids, type, options and Surface, or by removing it. mIsBound follows the request even
         * when no core exists.
         */
        private void updateBind(int height) {
            boolean shouldBeBound = mIsAvailable && mBoundAsked;

            // Bind surface if needed
            if (!mIsBound && shouldBeBound) {
                if (jni != null) {
                    jni.nativeSetView(mRenderingId, mChannelId, mType, mOptions, mSurface);
                }
                mIsBound = true;
            }

            // Unbind surface if needed
            if (mIsBound && !shouldBeBound) {
                if (jni != null) {
                    jni.nativeRemoveView(mRenderingId);
                }
                mIsBound = false;
            }

            // correctMainScreenSize does nothing in this class; height is only forwarded to it.
            if (mIsBound) {
                correctMainScreenSize(height);
            }
        }

        private void unbind() {
            mBoundAsked = false;
            updateBind(mTextureView.getHeight());
        }

        /**
         * A bind request made before the texture exists is deferred until
         * onSurfaceTextureAvailable.
         */
        private void bind() {
            mBoundAsked = true;
            updateBind(mTextureView.getHeight());
        }

        protected void correctMainScreenSize(int height) {
        }
    }

    /**
     * Duration and video size come from the core and are 0 without one.
     */
    public int getTotalDuration() {
        return jni != null ? jni.nativeGetTotalDuration() : 0;
    }

    public int getVideoWidth() {
        return jni != null ? jni.nativeGetWidth() : 0;
    }

    public int getVideoHeight() {
        return jni != null ? jni.nativeGetHeight() : 0;
    }

    public boolean areStreamsSynchronized() {
        return jni != null && jni.nativeAreStreamsSynchronized();
    }

    public boolean canReplay() {
        return jni != null && jni.nativeCanReplay();
    }

    /**
     * True only when the core can replay and the current channel allows replay; false when there
     * is no current channel.
     */
    public boolean canReplayCurrent() {
        boolean result = false;

        Channel currentChannel = getCurrentChannel();
        if (canReplay() && currentChannel != null && currentChannel.canReplay()) {
            result = true;
        }

        return result;
    }
    /**
     * Returns null without a core, or when the core's JSON does not parse.
     */
    public JSONObject getConfiguration() {
        if (jni == null)  return null;
        return parseJSONOrNull(jni.nativeGetConfigJSON());
    }

    public JSONObject getConfigurationDiff() {
        if (jni == null)  return null;
        return parseJSONOrNull(jni.nativeGetConfigJSONDiff());
    }

    public String getEventName() {
        return jni != null ? jni.nativeGetEventName() : "";
    }
    public String getEventPlace() {
        return jni != null ? jni.nativeGetEventPlace() : "";
    }

    /**
     * Returns a copy of the buffered channels, so callers cannot change the maps, and later
     * reloads do not show up in the returned list.
     */
    @Override
    public List<? extends Channel> getChannels() {
        return new ArrayList<Channel>(mBufferedChannels.values());
    }

    @Override
    public List<? extends Channel> getChannels(boolean onlyBuffered) {
        return new ArrayList<Channel>((onlyBuffered ? mBufferedChannels : mAllChannels).values());
    }

    @Override
    public int getLiveDesynchronization() {
        return jni != null ? jni.nativeGetLiveDesync() : 0;
    }

    @Override
    public long getBufferMinAbsoluteTimestamp() {
        return jni != null ? jni.nativeGetBufferMinAbsoluteTimestamp() : 0;
    }


    @Override
    public boolean isLive() {
        return jni != null && jni.nativeIsLive();
    }

    /**
     * Queries the core's waiting flag with argument 0.
     */
    @Override
    public boolean isWaiting() {
        return jni != null && jni.nativeIsWaiting(0);
    }

    public double getZoom(int rendering) {
        return jni != null ? jni.nativeGetZoom(rendering) : 0.0;
    }

    /**
     * Zoom calls take a rendering id, so each view is zoomed on its own; each returns a neutral
     * value without a core.
     */
    public boolean setZoom(int rendering, double zoomFactor, double centerX, double centerY) {
        return jni != null && jni.nativeSetZoom(rendering, zoomFactor, centerX, centerY);
    }

    public boolean moveZoom(int rendering, double centerX, double centerY) {
        return jni != null && jni.nativeMoveZoom(rendering, centerX, centerY);
    }

    public boolean resetZoom(int rendering) {
        return jni != null && jni.nativeResetZoom(rendering);
    }

    /**
     * Also called by onRenderingCreated for thumbnail views.
     */
    public boolean setViewSize(int rendering, int width, int height) {
        return jni != null && jni.nativeSetViewSize(rendering, width, height);
    }

    public int getSpeed() {
        return jni != null ? jni.nativeGetSpeed() : 0;
    }

    public int getSpeedTargets(int renderingType, int min, int max) {
        return jni != null ? jni.nativeGetSpeedTargets(renderingType, min, max) : 0;
    }

    /**
     * Shows the purchase confirmation on the main looper, titled with the channel name and using a
     * message from inAppUIListener. Ok dismisses the dialog and calls buyItem on the controller
     * that reported the item, while Cancel asks the listener to redraw the channel cell. Back and
     * outside touches are disabled, so one of the two buttons closes it. Relies on the listener
     * set by showInAppPopup.
     */
    public void onNewItem(InApp controller, final Activity activity, String itemSku,  String itemName, final Channel channel){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                final InApp mInapp = controller;
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(channel.getTitle());
                builder.setMessage(inAppUIListener.titleForInAppPopup(channel));
                builder.setCancelable(false);

                builder.setPositiveButton(
                        "Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                mInapp.buyItem(channel);
                            }
                        }
                );

                builder.setNegativeButton(
                        "Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                inAppUIListener.reloadChannelCell(channel);
                                dialog.cancel();
                            }
                        }
                );

                AlertDialog alertDialog = builder.create();
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
            }
        });
    }

    /**
     * Runs on the calling thread. It refreshes the channel cell when a listener exists and shows
     * an error dialog whose message is the SKU; its Ok button only closes the dialog.
     */
    @Override
    public void onItemNotFound(InApp controller, final Activity activity, String itemSku, final Channel channel){
        Log.i(LOG_TAG, "onItemNotFound");
        if(inAppUIListener != null)
            inAppUIListener.reloadChannelCell(channel);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Error");
        builder.setMessage(itemSku);
        builder.setPositiveButton(
                "Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) { }
                }
        );

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Records a 24-hour unlock for the channel in preferences first, then marks it paid in Java
     * and in the core, so a later channel reload still finds it unlocked.
     */
    @Override

    public void onItemPurchaseSuccess(InApp controller, final Activity activity, final Channel channel){
        Log.i(LOG_TAG, "onItemPurchaseSuccess");
        saveItemLocaly(channel);
        setPaidChannel(channel, true);

    }

    /**
     * Registers a completed purchase with a remote endpoint. It sends the event id from the last
     * configuration (0 if absent), the channel id and tier, device type, UUID and country, and the
     * price and currency. ToolKit posts it asynchronously, with the player connector as the token.
     */
    public void onItemPurchaseBoughtOk(String purchaseId, final Channel channel, String currencySymbol, double productPrice){
        int eventId = mLastJSON.optInt("event_id", 0);
        int channelId = channel.getId();
        int payTier = channel.getPayTier();
        String deviceType = ToolKit.GetOSType();
        String deviceUUID = ToolKit.GenerateUUID(mContext);
        String deviceCountry = ToolKit.GetCountryCode();
        JSONObject jSONObject = new JSONObject();
        try{
            jSONObject.put("purchaseId",  purchaseId);
            jSONObject.put("deviceType", deviceType);
            jSONObject.put("eventId", eventId);
            jSONObject.put("channelId", channelId);
            jSONObject.put("tier", payTier);
            jSONObject.put("uuid", deviceUUID);
            jSONObject.put("deviceCountry", deviceCountry);
            jSONObject.put("price", productPrice);
            jSONObject.put("currency", currencySymbol);

            ToolKit.postJSONAsync("https://events.streamplayer.example/appPurchase/registerInAppPurchase?api_token=" + ToolKit.getPlayerConnector(), jSONObject, mContext);
        } catch (Exception e) {// Note: Silently ignore errors.

        }

    }

    /**
     * Call only while the core is running, because jni is used directly here; the flag is set both
     * on the Java channel and in the core.
     */
    public void setPaidChannel(Channel channel, boolean isPaid){
        Log.i(LOG_TAG, "setPaidChannel");

        channel.setPaid(isPaid);
        jni.nativeSetPaidChannel(channel.getId(), isPaid);
    }


    /**
     * Leaves the channel locked and only refreshes its cell.
     */
    @Override
    public void onItemPurchaseFailure(InApp controller, final Activity activity, final Channel channel){
        Log.i(LOG_TAG, "onItemPurchaseFailure");
        if(inAppUIListener != null)
            inAppUIListener.reloadChannelCell(channel);
    }

    public void setListeningIP(String listeningIP) {
        if (jni != null) {
            jni.nativeSetListeningIp(listeningIP);
        }
    }

    public void setUrl(String urlString) {
        if (jni != null) {
            jni.nativeSetUrl(urlString);
        }
    }

    /**
     * Passes the configuration string to the core unchanged; ignored without a core.
     */
    public void setConfiguration(String playerConfigString) {
        if (jni != null) {
            jni.nativeSetConfiguration(playerConfigString);
        }
    }

    /**
     * The integer mapping of states lives in State, so it has to match the codes the core uses.
     */
    private static State stateFromInt(int value) {
        return State.fromInt(value);
    }

    private static int stateToInt(State state) {
        return State.toInt(state);
    }

    public boolean isTooOld() {
        return jni != null && jni.nativeIsPlayerTooOld();
    }

    public boolean startRecord() {
        return jni != null && jni.nativeStartRecording();
    }

    public boolean stopRecord(String path) {
        return jni != null && jni.nativeStopRecording(path);
    }

    /**
     * Reads the flag back from the core, so it is false without a core even if the Wi-Fi manager
     * has seen a connection.
     */
    public boolean isConnectedToNetwork() {
        return jni != null && jni.nativeIsConnectedToNetwork();
    }

    public void setConnectedToNetwork(boolean isConnected) {
        if (jni != null) {
            jni.nativeSetConnectedToNetwork(isConnected);
        }
    }

    public void setVogoEventsProject(int projectId) {
        if (jni != null) {
            jni.nativeSetVogoEventsProject(projectId);
        }
    }

    public void setRemoteEventId(int eventId) {
        if (jni != null) {
            jni.nativeSetRemoteEventId(eventId);
        }
    }

    public void setUsername(String user, String password) {
        if (jni != null) {
            jni.nativeSetUsername(user, password);
        }
    }

    public void setDebugOptions(int flags) {
        if (jni != null) {
            jni.nativeSetDebugOptions(flags);
        }
    }

    /**
     * Callback from MinimalWifiManager that forwards connectivity to the core; ignored when no
     * core exists.
     */
    @Override
    public void onConnectivityChanged(boolean areWeConnected) {
        setConnectedToNetwork(areWeConnected);
    }

    @Override
    public long getLivePosition() {
        return jni != null ? jni.nativeGetLivePosition() : 0;
    }

    @Override
    public long getCurrentPosition() {
        return jni != null ? jni.nativeGetCurrentPosition() : 0;
    }

    /**
     * Returns true whenever a core exists; the outcome of the native call is not reported.
     */
    @Override
    public boolean addMarker(String label, long posTimestamp, int markerType, boolean selectable) {
        if (jni != null) {
            jni.nativeAddMarker(label, posTimestamp, markerType, selectable);
            return true;
        }
        return false;
    }

    @Override
    public boolean nativeAddMarkerSimple() {
        if (jni != null) {
            jni.nativeAddMarkerSimple();
            return true;
        }
        return false;
    }

    /**
     * Returns an empty list without a core or on invalid JSON. Entries that are not objects reach
     * Marker as null from optJSONObject.
     */
    @Override
    public List<Marker> getMarkers() {
        List<Marker> result = new ArrayList<>();
        JSONArray markers = createJSONArray(jni != null ? jni.nativeGetMarkersList() : "");

        if (markers != null) {
            for (int i = 0; i < markers.length(); i++) {
                result.add(new Marker(markers.optJSONObject(i)));
            }
        }

        return result;
    }

    public boolean goToNextMarker(boolean isForward) {
        if (jni == null) return false;
        return jni.nativeGoToNextMarker(isForward);
    }

    @Override
    public boolean goToMarkerByPos(long position) {
        if (jni == null) return false;
        return jni.nativeGoToMarkerByPos(position);
    }

    @Override
    public void setListenRemoteControls(boolean listenRemoteControls) {
        if (jni != null) {
            jni.nativeSetListenRemoteControls(listenRemoteControls);
        }
    }

    @Override
    public boolean getListenRemoteControls() {
        return jni != null && jni.nativeGetListenRemoteControls();
    }

    @Override
    public boolean isPlayerWithRetransmitOnly() {
        return jni != null && jni.nativeIsPlayerWithRetransmitOnly();
    }

    @Override
    public long getTimeStampMsToMatchTime(long ts_ms) {
        return jni != null ? jni.nativeGetTimeStampMsToMatchTime(ts_ms) : 0;
    }

    /**
     * Returns null without a core or on invalid JSON.
     */
    @Override
    public JSONArray getMatchTimeJSON() {
        if (jni == null) return null;
        return createJSONArray(jni.nativeGetMatchTimeJSON());
    }

    @Override
    public long getRenderingMask() {
        return jni != null ? jni.nativeGetRenderingMask() : 0;
    }

    @Override
    public boolean setRenderingMask(long mask) {
        return jni != null && jni.nativeSetRenderingMask(mask);
    }

    @Override
    public void updateClickedPosDrawingOverlay(long mouseClickMsg, double x, double y, int renderingId) {
        if (jni != null) {
            jni.nativeUpdateClickedPosDrawingOverlay(mouseClickMsg, x, y, renderingId);
        }
    }

    @Override
    public void enableDrawingOverlay(boolean enable) {
        if (jni != null) {
            jni.nativeEnableDrawingOverlay(enable);
        }
    }

    /**
     * Makes the same native call as setDrawingOverlayParam.
     */
    @Override
    public void toggleDrawingOverlayParam(boolean enable) {
        if (jni != null) {
            jni.nativeSetDrawingOverlayParam(enable);
        }
    }

    @Override
    public boolean isDrawOverlayInSelMode() {
        return jni != null && jni.nativeIsDrawOverlayInSelMode();
    }

    @Override
    public void setDrawOverlaySelectMode(boolean enableSelMode) {
        if (jni != null) {
            jni.nativeSetDrawOverlaySelectMode(enableSelMode);
        }
    }

    @Override
    public void setDrawOverlayShape(int shape) {
        if (jni != null) {
            jni.nativeSetDrawOverlayShape(shape);
        }
    }

    @Override
    public int getDrawOverlaySelShape() {
        return jni != null ? jni.nativeGetDrawOverlayShape() : 0;
    }

    @Override
    public int getDrawOverlayDrawWidth() {
        return jni != null ? jni.nativeGetDrawOverlayDrawWidth() : 0;
    }

    @Override
    public void setDrawOverlayDrawWidth(int width) {
        if (jni != null) {
            jni.nativeSetDrawOverlayDrawWidth(width);
        }
    }

    @Override
    public int getDrawOverlayColor() {
        return jni != null ? jni.nativeGetDrawOverlayColor() : 0;
    }

    @Override
    public void setDrawOverlayColor(int color) {
        if (jni != null) {
            jni.nativeSetDrawOverlayColor(color);
        }
    }

    @Override
    public void setDelDrawOverlaySelectedShape(int renderingId) {
        if (jni != null) {
            jni.nativeSetDelDrawOverlaySelectedShape(renderingId);
        }
    }

    @Override
    public void clearDrawOverlay() {
        if (jni != null) {
            jni.nativeClearDrawOverlay();
        }
    }

    @Override
    public void setDrawingOverlayParam(boolean enable) {
        if (jni != null) {
            jni.nativeSetDrawingOverlayParam(enable);
        }
    }

    @Override
    public boolean takeSnapshot(String path) {
        return jni != null && jni.nativeTakeSnapshot(path);
    }

    @Override
    public int getDrawingOverlayCanvasDuration() {
        return jni != null ? jni.nativeGetDrawingOverlayCanvasDuration() : 0;
    }

    @Override
    public void setDrawingOverlayCanvasDuration(int timeMs) {
        if (jni != null) {
            jni.nativeSetDrawingOverlayCanvasDuration(timeMs);
        }
    }

    @Override
    public boolean getDrawingOverlayPermanentCanvas() {
        return jni != null && jni.nativeGetDrawingOverlayPermanentCanvas();
    }

    @Override
    public void setDrawingOverlayPermanentCanvas(boolean forever) {
        if (jni != null) {
            jni.nativeSetDrawingOverlayPermanentCanvas(forever);
        }
    }


    private void fillChannels(){
    }

    /**
     * Stores an expiry of now plus 24 hours for the channel; a purchase at epoch 1000000 ms stores
     * channelId -> 87400000. The history is loaded first if not cached, any earlier entry for the
     * channel is overwritten, and the whole map is written back.
     */
    public void saveItemLocaly(Channel channel){
        Log.i(LOG_TAG, "saveItemLocaly)");


        if (mPurchaseHistory == null) {
            mPurchaseHistory = loadMap("inapp_history", mContext);
        }

        // Purchase expires 24 hours from now
        Date date = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        int moreTime = 24;

        c.add(Calendar.HOUR, moreTime);

        String dateInString = Long.valueOf(c.getTime().getTime()).toString();
        String departememId = Integer.valueOf(channel.getId()).toString();

        // channelId -> timestamp until which the purchase is valid
             mPurchaseHistory.put(departememId, dateInString);
        Log.d(LOG_TAG, "new history: )" + mPurchaseHistory);

        this.saveMap(mContext, "inapp_history", mPurchaseHistory);
    }

    /**
     * Reloads the history from preferences on every call, then compares now with the stored expiry
     * and returns true only strictly before it. With an expiry of 87400000, now at 50000000 gives
     * true and now at 87400000 gives false. A missing entry gives false, and a stored value that
     * is not a number makes parseLong throw.
     */
    public boolean channelIsAlreadyPurchased(Channel channel){
        mPurchaseHistory = loadMap("inapp_history", mContext);
        if (mPurchaseHistory == null) {
            return false;
        }

        String  departementId = String.valueOf(channel.getId());
        if (mPurchaseHistory.containsKey(departementId) == false) {
            return false;
        }

        long timestampPurchaseStr = Long.parseLong(mPurchaseHistory.get(departementId));
        Long timestampPurchase = Long.valueOf(timestampPurchaseStr);
        Date purchaseDate = new Date(timestampPurchase);

        Date date = new Date(); //now
        boolean alreadyPurchased = date.before(purchaseDate);
        Log.i(LOG_TAG, "channelIsAlreadyPurchased = " + alreadyPurchased + "-> (Now: " + date + "is before " + purchaseDate + ")");

        return alreadyPurchased;
    }

    /**
     * Serializes the map as a JSON object string under key in private preferences. commit writes
     * synchronously, and its result is returned.
     */
    public boolean saveMap(Context context,String key, HashMap<String, String> mapToSave ) {
        boolean retour = true;
        SharedPreferences pSharedPref = context.getSharedPreferences("VogoTSharedPref", Context.MODE_PRIVATE);
        if (pSharedPref != null){
            JSONObject jsonObject = new JSONObject(mapToSave);
            String jsonString = jsonObject.toString();
            SharedPreferences.Editor editor = pSharedPref.edit().putString(key,jsonString);
            retour = editor.commit();
            if (retour) {
                Log.d(LOG_TAG, "Shared preferences saved");
            } else {
                Log.e(LOG_TAG, "Shared preferences saving problem");
            }
        } else {
            Log.e(LOG_TAG, "Shared preferences is null, not saved");
            retour = false;
        }

        return retour;
    }

    /**
     * Reads back a map written by saveMap, parsing it with Jackson. A missing key or unparsable
     * JSON both yield an empty map, never null.
     */
    public  HashMap<String, String> loadMap(String key, Context context ) {

        SharedPreferences pSharedPref = context.getSharedPreferences("VogoTSharedPref", Context.MODE_PRIVATE);
        HashMap<String, String> outputMap = new HashMap<String, String>();

        String jsonString = pSharedPref.getString(key, null);
        if(jsonString == null){
            return outputMap;
        }

        ObjectMapper mapper = new ObjectMapper();
        TypeReference<HashMap<String,String>> typeRef
                = new TypeReference<HashMap<String,String>>() {};
        try {
            outputMap = mapper.readValue(jsonString, typeRef);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        return outputMap;
    }


    public void setPreventNeededChannelsUpdate(boolean prevent) {
        if (jni != null) {
            jni.nativeSetPreventNeededChannelsUpdate(prevent);
        }
    }

    public void setWithThumbnails(int thumbType){
        if (jni != null) {
            jni.nativePlayerSetWithThumbnails(thumbType);
        }
    }

    /**
     * Default options for each rendering type. Any other type gets 0, which setSurface treats as a
     * detach.
     */
    private static int getRenderingOptions(int type) {
        switch (type) {
            case RENDERING_TYPE_MAIN:
                return RENDERING_MAIN_VIDEO_OPTIONS;

            case RENDERING_TYPE_THUMBNAILS:
                return RENDERING_THUMBNAIL_VIDEO_OPTIONS;

            default:
                return 0;
        }

    }
}
