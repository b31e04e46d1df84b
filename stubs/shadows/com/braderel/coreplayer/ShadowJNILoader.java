/*
 * Stand-in for the native player core (libgstreamer_android and libVogoLive behind JNILoader),
 * which no registry serves and which is not rebuilt here. It is a Robolectric shadow of
 * JNILoader, registered in src/test/resources/robolectric.properties. Plain: per JNILoader object
 * it keeps the values it is given and answers from them; it renders, decodes and receives nothing.
 * Its input is the event configuration (nativeSetConfiguration): the configuration is kept as
 * given, and its "channels" array is the channel list. Live is the clock (System.currentTimeMillis,
 * which in this instrumented package is Robolectric's clock, so it moves with the looper); the
 * buffer starts when the first configuration comes; seeks and the speed move the current position
 * inside it. Positions are in ms.
 * Events go back through JNILoader.onGenericPlayerEvent on the calling thread (LitePlayer posts
 * them to the main looper), with the type numbers of LitePlayer.eventTypeFromInt.
 */
package com.braderel.coreplayer;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(JNILoader.class)
public class ShadowJNILoader {
    private static final int CONFIG_CHANGED = 0, CHANNELS_CHANGED = 1, STATE_CHANGED = 2,
            CURRENT_CHANNEL_CHANGED = 8, SPEED_CHANGED = 9, POSITION_CHANGED = 10,
            RECORD_FILE_CREATED = 11, RENDERING_CREATED = 16;
    private static final int STOPPED = 0, LISTENING = 1;
    private static final int RENDERING_ID_ANY = -1;

    @RealObject
    private JNILoader realObject;

    private String mUrl, mUsername, mPassword, mListeningIp, mLogoFilePath, mDeviceInfos;
    private String mConfigurationString = "", mConfigurationDiff = "";
    private JSONObject mConfiguration = new JSONObject();
    private JSONArray mChannels = new JSONArray();
    private final Map<Integer, Boolean> mPaidChannels = new HashMap<>();
    private int mStartChannel, mRequestedState = STOPPED, mState = STOPPED, mSpeed = 100;
    private long mStartPosition, mBufferStart, mAnchorPosition, mAnchorClock;
    private long mPreviewStart, mPreviewEnd;
    private boolean mPreviewStopAtEnd, mConnected, mWithSwap, mPreventNeededChannelsUpdate;
    private final Map<Integer, Integer> mSpeedTargets = new HashMap<>();
    private int mCurrentChannel;
    private final Map<Integer, Integer> mChannelByRendering = new HashMap<>();
    private final Map<Integer, Object> mViews = new HashMap<>();
    private final Map<Integer, int[]> mViewSizes = new HashMap<>();
    private final Map<Integer, double[]> mZooms = new HashMap<>();
    private final List<JSONObject> mMarkers = new ArrayList<>();
    private boolean mRecording, mListenRemoteControls;
    private long mRenderingMask, mAvailableMemory, mAvailableSwap;
    private int mDebugOptions, mRemoteEventId, mEventsProject, mThumbnailsPlayer;
    private final Map<String, Long> mTemporaryDebugMessages = new HashMap<>();
    private double mLatitude, mLongitude;
    private boolean mGpsIsEventPosition;
    private boolean mDrawingOverlayEnabled, mDrawingOverlayParam, mDrawOverlaySelectMode, mPermanentCanvas;
    private int mDrawOverlayColor, mDrawOverlayWidth, mDrawOverlayShape, mCanvasDuration;
    private final List<double[]> mDrawnShapes = new ArrayList<>();

    @Implementation
    protected static boolean nativeClassInit() {
        return true;
    }

    @Implementation
    protected static String nativePlayerConnector() {
        // No connector token in the stand-in; ToolKit turns null into "".
        return null;
    }

    @Implementation
    protected void nativeInit() {
        moveTo(clock());
        mRequestedState = LISTENING;
        updateState();
    }

    @Implementation
    protected void nativeFinalize() {
        mRequestedState = STOPPED;
        updateState();
    }

    // Configuration and channels

    @Implementation
    protected boolean nativeSetConfiguration(String configuration) {
        JSONObject config = parse(configuration);
        if (config == null) {
            return false;
        }
        JSONObject diff = new JSONObject();
        for (Iterator<String> keys = config.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!String.valueOf(config.opt(key)).equals(String.valueOf(mConfiguration.opt(key)))) {
                put(diff, key, config.opt(key));
            }
        }
        JSONArray channels = config.optJSONArray("channels");
        channels = channels != null ? channels : new JSONArray();
        Set<Integer> oldIds = ids(mChannels), newIds = ids(channels);
        boolean channelsChanged = !channels.toString().equals(mChannels.toString());
        mConfiguration = config;
        mConfigurationString = configuration;
        mConfigurationDiff = diff.toString();
        mChannels = channels;
        if (mBufferStart == 0) {
            mBufferStart = clock();
            if (mStartPosition != 0) {
                moveTo(clamp(mStartPosition));
            }
        }
        send(CONFIG_CHANGED, config);
        if (channelsChanged) {
            JSONArray added = new JSONArray(), removed = new JSONArray();
            for (int id : newIds) if (!oldIds.contains(id)) added.put(id);
            for (int id : oldIds) if (!newIds.contains(id)) removed.put(id);
            send(CHANNELS_CHANGED, json("AddedChannels", added, "RemovedChannels", removed));
        }
        if (!newIds.contains(mCurrentChannel)) {
            int channel = newIds.contains(mStartChannel) ? mStartChannel
                    : channels.length() > 0 ? channels.optJSONObject(0).optInt("id") : 0;
            selectChannel(channel, RENDERING_ID_ANY);
        }
        updateState();
        return true;
    }

    @Implementation
    protected String nativeGetConfigJSON() {
        return mConfigurationString;
    }

    @Implementation
    protected String nativeGetConfigJSONDiff() {
        return mConfigurationDiff;
    }

    @Implementation
    protected String nativeGetChannels(boolean withOnlyAvailable) {
        JSONArray result = new JSONArray();
        for (int i = 0; i < mChannels.length(); i++) {
            JSONObject channel = parse(mChannels.optJSONObject(i).toString());
            if (withOnlyAvailable && !channel.optBoolean("isBuffered", true)) {
                continue;
            }
            Boolean paid = mPaidChannels.get(channel.optInt("id"));
            if (paid != null) {
                put(channel, "Paid", paid);
            }
            result.put(channel);
        }
        return result.toString();
    }

    @Implementation
    protected void nativeSetPaidChannel(int channelIndex, boolean isPaid) {
        mPaidChannels.put(channelIndex, isPaid);
    }

    @Implementation
    protected void nativeSetPreventNeededChannelsUpdate(boolean _prevent) {
        mPreventNeededChannelsUpdate = _prevent;
    }

    @Implementation
    protected String nativeGetEventName() {
        return mConfiguration.optString("EventName");
    }

    @Implementation
    protected String nativeGetEventPlace() {
        return mConfiguration.optString("EventPlace");
    }

    @Implementation
    protected boolean nativeCanReplay() {
        return mConfiguration.optBoolean("CanReplay", true);
    }

    @Implementation
    protected boolean nativeCanRecord() {
        return mConfiguration.optBoolean("CanRecord", true);
    }

    @Implementation
    protected boolean nativeCanAddMarkers() {
        return mConfiguration.optBoolean("CanAddMarkers", true);
    }

    // Connection settings

    @Implementation
    protected boolean nativeSetUrl(String url) {
        mUrl = url;
        return true;
    }

    @Implementation
    protected String nativeGetServerIp() {
        String host = mUrl != null ? Uri.parse(mUrl).getHost() : null;
        return host != null ? host : "";
    }

    @Implementation
    protected void nativeSetUsername(String username, String password) {
        mUsername = username;
        mPassword = password;
    }

    @Implementation
    protected String nativeGetListeningIp() {
        return mListeningIp;
    }

    @Implementation
    protected boolean nativeSetListeningIp(String listeningIp) {
        mListeningIp = listeningIp;
        return true;
    }

    @Implementation
    protected boolean nativeIsConnectedToNetwork() {
        return mConnected;
    }

    @Implementation
    protected void nativeSetConnectedToNetwork(boolean _connected) {
        mConnected = _connected;
    }

    @Implementation
    protected boolean nativeIsReceptionTimeout() {
        // Fixed at false in this stub: with no stream received there is never a reception timeout,
        // so code waiting for one never sees it.
        return false;
    }

    @Implementation
    protected boolean nativeIsLongReceptionTimeout() {
        return false;
    }

    @Implementation
    protected void nativeSetRemoteEventId(int remoteEventId) {
        mRemoteEventId = remoteEventId;
    }

    @Implementation
    protected void nativeSetVogoEventsProject(int _vogo_event_project) {
        mEventsProject = _vogo_event_project;
    }

    @Implementation
    protected void nativeSetDeviceInfos(String deviceModel, String deviceUuid, String osType, String osVersion, String versionName, String countryCode, String ipAddress, String bssid, String ssid, int wifiRssi, String wifiChannel, int wifiLinkSpeed) {
        mDeviceInfos = Arrays.asList(deviceModel, deviceUuid, osType, osVersion, versionName,
                countryCode, ipAddress, bssid, ssid, wifiRssi, wifiChannel, wifiLinkSpeed).toString();
    }

    @Implementation
    protected void nativeSetGpsCoordinates(double lat, double lon, boolean setThisPositionToEvent) {
        mLatitude = lat;
        mLongitude = lon;
        mGpsIsEventPosition = setThisPositionToEvent;
    }

    @Implementation
    protected void nativeSetWithSwap(boolean enable) {
        mWithSwap = enable;
    }

    @Implementation
    protected void nativeSetAvailableMemory(boolean isSwap, long memory) {
        if (isSwap) {
            mAvailableSwap = memory;
        } else {
            mAvailableMemory = memory;
        }
    }

    @Implementation
    protected boolean nativeIsPlayerTooOld() {
        // The three player-version checks below all answer false here, so callers always take the
        // path for a current player.
        return false;
    }

    @Implementation
    protected boolean nativeIsPlayerOldButCompatible() {
        return false;
    }

    @Implementation
    protected boolean nativeIsPlayerWithRetransmitOnly() {
        return false;
    }

    // State, speed and positions

    @Implementation
    protected int nativeGetState() {
        return mState;
    }

    @Implementation
    protected boolean nativeSetState(int state) {
        mRequestedState = state;
        updateState();
        return true;
    }

    @Implementation
    protected boolean nativeIsWaiting(int mainId) {
        // mainId is ignored here: waiting means any state other than Rendering, for every
        // rendering alike.
        return mState != Player.State.toInt(Player.State.Rendering);
    }

    @Implementation
    protected boolean nativeSetSpeed(int speed) {
        moveTo(position());
        mSpeed = speed;
        send(SPEED_CHANGED, json("speed", speed));
        return true;
    }

    @Implementation
    protected int nativeGetSpeed() {
        return mSpeed;
    }

    /** Keeps the speed per target (the second argument). */
    @Implementation
    protected boolean nativeSetSpeedTargets(int speed, int renderingTypes) {
        mSpeedTargets.put(renderingTypes, speed);
        return true;
    }

    /** Answers the speed kept for the target the first argument names, else the speed. */
    @Implementation
    protected int nativeGetSpeedTargets(int renderingType, int min, int max) {
        // min and max are not applied here: a kept speed comes back as stored, without clamping.
        Integer speed = mSpeedTargets.get(renderingType);
        return speed != null ? speed : mSpeed;
    }

    @Implementation
    protected void nativeSetStartChannel(int iStartChannel) {
        mStartChannel = iStartChannel;
    }

    @Implementation
    protected void nativeSetStartPosition(long startPosition) {
        mStartPosition = startPosition;
    }

    @Implementation
    protected void nativeResetStartParams() {
        mStartChannel = 0;
        mStartPosition = 0;
    }

    @Implementation
    protected long nativeGetLivePosition() {
        return clock();
    }

    @Implementation
    protected long nativeGetCurrentPosition() {
        return position();
    }

    @Implementation
    protected long nativeGetBufferMinAbsoluteTimestamp() {
        return bufferMin();
    }

    @Implementation
    protected int nativeGetTotalDuration() {
        return (int) (clock() - bufferMin());
    }

    @Implementation
    protected int nativeGetLiveDesync() {
        return (int) (clock() - position());
    }

    @Implementation
    protected boolean nativeIsLive() {
        return position() >= clock();
    }

    @Implementation
    protected boolean nativeAreStreamsSynchronized() {
        // Always true here, since all positions come from one simulated clock and there are no
        // streams to drift apart.
        return true;
    }

    @Implementation
    protected boolean nativeBackToLive() {
        if (mSpeed != 100) {
            nativeSetSpeed(100);
        }
        return seekTo(clock());
    }

    /** A relative seek, in ms. */
    @Implementation
    protected boolean nativeSeek(long offset_ms) {
        return seekTo(position() + offset_ms);
    }

    /** mode is Player.SeekMode's ordinal: an offset, from the buffer start, or an epoch, in ms. */
    @Implementation
    protected boolean nativeSeekEx(long time_ms, boolean notifyCurrentPos, boolean forceFlushEvent, int mode) {
        // notifyCurrentPos and forceFlushEvent are ignored here: every seek sends
        // POSITION_CHANGED. Any mode other than 0 or 1 takes base 0, so time_ms is read as an
        // absolute epoch time.
        long base = mode == 0 ? position() : mode == 1 ? bufferMin() : 0;
        return seekTo(base + time_ms);
    }

    /** The preview loops the position between two timestamps given in ns. */
    @Implementation
    protected boolean nativePlayPreview(long startTs, long endTs, boolean stopAtEnd) {
        mPreviewStopAtEnd = stopAtEnd;
        return nativeChangePreviewTimestamps(startTs, endTs);
    }

    @Implementation
    protected boolean nativeChangePreviewTimestamps(long startTs, long endTs) {
        moveTo(position());
        mPreviewStart = startTs / 1000000;
        mPreviewEnd = endTs / 1000000;
        return true;
    }

    @Implementation
    protected boolean nativeCancelPreview() {
        moveTo(position());
        mPreviewStart = mPreviewEnd = 0;
        return true;
    }

    // Channels per rendering and views

    @Implementation
    protected int nativeGetCurrentChannel(int renderingId) {
        Integer channel = mChannelByRendering.get(renderingId);
        return channel == null || channel == Player.CHANNEL_AUTO_SELECT ? mCurrentChannel : channel;
    }

    @Implementation
    protected boolean nativeSetCurrentChannel(int channelId, int renderingId) {
        if (!ids(mChannels).contains(channelId)) {
            return false;
        }
        selectChannel(channelId, renderingId);
        return true;
    }

    @Implementation
    protected Object nativeGetView(int renderingId) {
        return mViews.get(renderingId);
    }

    /** Called as (rendering, channel, type, options, surface); options 0 removes the view. */
    @Implementation
    protected void nativeSetView(int renderingId, int channelId, int renderingType, int renderingOptions, Object surface) {
        if (renderingOptions == 0) {
            nativeRemoveView(renderingId);
            return;
        }
        mViews.put(renderingId, surface);
        mChannelByRendering.put(renderingId, channelId);
        send(RENDERING_CREATED, json("renderingId", renderingId));
    }

    @Implementation
    protected void nativeRemoveView(int renderingId) {
        mViews.remove(renderingId);
        mChannelByRendering.remove(renderingId);
    }

    @Implementation
    protected boolean nativeSetViewSize(int renderingId, int surfaceWidth, int surfaceHeight) {
        mViewSizes.put(renderingId, new int[] {surfaceWidth, surfaceHeight});
        return true;
    }

    /** No video is decoded, so there is no video size. */
    @Implementation
    protected int nativeGetWidth() {
        return 0;
    }

    @Implementation
    protected int nativeGetHeight() {
        return 0;
    }

    @Implementation
    protected void nativePlayerSetWithThumbnails(int playerIdx) {
        mThumbnailsPlayer = playerIdx;
    }

    @Implementation
    protected boolean nativeSetRenderingMask(long mask) {
        mRenderingMask = mask;
        return true;
    }

    @Implementation
    protected long nativeGetRenderingMask() {
        return mRenderingMask;
    }

    @Implementation
    protected double nativeGetZoom(int renderingId) {
        double[] zoom = mZooms.get(renderingId);
        return zoom != null ? zoom[0] : 1.0;
    }

    @Implementation
    protected boolean nativeSetZoom(int renderingId, double zoomFactor, double centerX, double centerY) {
        mZooms.put(renderingId, new double[] {nativeGetZoom(renderingId) * zoomFactor, centerX, centerY});
        return true;
    }

    @Implementation
    protected boolean nativeMoveZoom(int renderingId, double x, double y) {
        double[] zoom = mZooms.getOrDefault(renderingId, new double[] {1.0, 0.5, 0.5});
        mZooms.put(renderingId, new double[] {zoom[0], zoom[1] + x, zoom[2] + y});
        return true;
    }

    @Implementation
    protected boolean nativeResetZoom(int renderingId) {
        mZooms.remove(renderingId);
        return true;
    }

    // Markers

    @Implementation
    protected void nativeAddMarkerSimple() {
        mMarkers.add(json("id", mMarkers.size() + 1, "pos", position(), "duration", 0, "label", "",
                "type", 0, "deleted", false));
    }

    @Implementation
    protected void nativeAddMarker(String markerLabel, long posTimestamp, int markerType, boolean selectable) {
        mMarkers.add(json("id", mMarkers.size() + 1, "pos", posTimestamp, "duration", 0, "label", markerLabel,
                "type", markerType, "deleted", false, "selectable", selectable));
    }

    @Implementation
    protected String nativeGetMarkersList() {
        return new JSONArray(mMarkers).toString();
    }

    @Implementation
    protected boolean nativeGoToMarkerByPos(long position) {
        for (JSONObject marker : mMarkers) {
            if (marker.optLong("pos") == position) {
                return seekTo(position);
            }
        }
        return false;
    }

    /** Seeks to the nearest marker after (forward) or before the current position. */
    @Implementation
    protected boolean nativeGoToNextMarker(boolean forward) {
        long position = position();
        Long target = null;
        for (JSONObject marker : mMarkers) {
            long pos = marker.optLong("pos");
            if (forward ? pos > position && (target == null || pos < target)
                    : pos < position && (target == null || pos > target)) {
                target = pos;
            }
        }
        return target != null && seekTo(target);
    }

    @Implementation
    protected String nativeGetMatchTimeJSON() {
        return "";
    }

    /** No match time is known, so no timestamp maps to one. */
    @Implementation
    protected long nativeGetTimeStampMsToMatchTime(long ts_ms) {
        return 0;
    }

    @Implementation
    protected String nativeGetLastSubtitlesJSON() {
        return "";
    }

    // Recording and snapshots

    @Implementation
    protected boolean nativeStartRecording() {
        if (mRecording || !nativeCanRecord()) {
            return false;
        }
        mRecording = true;
        return true;
    }

    /** Writes the (empty) clip file at filename and reports it. */
    @Implementation
    protected boolean nativeStopRecording(String filename) {
        if (!mRecording) {
            return false;
        }
        mRecording = false;
        try (FileOutputStream clip = new FileOutputStream(filename)) {
            clip.flush();
        } catch (IOException e) {
            return false;
        }
        send(RECORD_FILE_CREATED, json("Filename", filename));
        return true;
    }

    @Implementation
    protected boolean nativeIsRecording() {
        return mRecording;
    }

    /** Writes a blank PNG frame of the first view's size at filename. */
    @Implementation
    protected boolean nativeTakeSnapshot(String filename) {
        int[] size = mViewSizes.isEmpty() ? new int[] {1, 1} : mViewSizes.values().iterator().next();
        Bitmap frame = Bitmap.createBitmap(Math.max(size[0], 1), Math.max(size[1], 1), Bitmap.Config.ARGB_8888);
        try (FileOutputStream file = new FileOutputStream(filename)) {
            return frame.compress(Bitmap.CompressFormat.PNG, 100, file);
        } catch (IOException e) {
            return false;
        }
    }

    @Implementation
    protected boolean nativeSetLogoFilePath(String filename) {
        mLogoFilePath = filename;
        return true;
    }

    @Implementation
    protected String nativeGetLogoFilePath() {
        return mLogoFilePath;
    }

    // Drawing overlay

    @Implementation
    protected void nativeUpdateClickedPosDrawingOverlay(long mouseClickMsg, double clickedPoint_x, double clickedPoint_y, int renderingId) {
        mDrawnShapes.add(new double[] {mouseClickMsg, clickedPoint_x, clickedPoint_y, renderingId});
    }

    @Implementation
    protected void nativeEnableDrawingOverlay(boolean _enable) {
        mDrawingOverlayEnabled = _enable;
    }

    /**
     * Called with a rendering id; deletes the last shape drawn on it: its touches back to the
     * press (513 in the message's top 16 bits) that began it.
     */
    @Implementation
    protected void nativeSetDelDrawOverlaySelectedShape(int renderingId) {
        for (int i = mDrawnShapes.size() - 1; i >= 0; i--) {
            double[] touch = mDrawnShapes.get(i);
            if (touch[3] == renderingId) {
                mDrawnShapes.remove(i);
                if (((long) touch[0] >>> 48) == 513) {
                    break;
                }
            }
        }
    }

    @Implementation
    protected void nativeSetDrawOverlaySelectMode(boolean _enableSelMode) {
        mDrawOverlaySelectMode = _enableSelMode;
    }

    @Implementation
    protected boolean nativeIsDrawOverlayInSelMode() {
        return mDrawOverlaySelectMode;
    }

    @Implementation
    protected void nativeSetDrawOverlayColor(int _color) {
        mDrawOverlayColor = _color;
    }

    @Implementation
    protected int nativeGetDrawOverlayColor() {
        return mDrawOverlayColor;
    }

    @Implementation
    protected void nativeSetDrawOverlayDrawWidth(int _width) {
        mDrawOverlayWidth = _width;
    }

    @Implementation
    protected int nativeGetDrawOverlayDrawWidth() {
        return mDrawOverlayWidth;
    }

    @Implementation
    protected void nativeSetDrawOverlayShape(int _shape) {
        mDrawOverlayShape = _shape;
    }

    @Implementation
    protected int nativeGetDrawOverlayShape() {
        return mDrawOverlayShape;
    }

    @Implementation
    protected void nativeClearDrawOverlay() {
        mDrawnShapes.clear();
    }

    @Implementation
    protected void nativeSetDrawingOverlayParam(boolean enable) {
        mDrawingOverlayParam = enable;
    }

    @Implementation
    protected void nativeSetDrawingOverlayPermanentCanvas(boolean enable) {
        mPermanentCanvas = enable;
    }

    @Implementation
    protected boolean nativeGetDrawingOverlayPermanentCanvas() {
        return mPermanentCanvas;
    }

    @Implementation
    protected void nativeSetDrawingOverlayCanvasDuration(int duration) {
        mCanvasDuration = duration;
    }

    @Implementation
    protected int nativeGetDrawingOverlayCanvasDuration() {
        return mCanvasDuration;
    }

    // Remote controls and debug

    @Implementation
    protected void nativeSetListenRemoteControls(boolean allow) {
        mListenRemoteControls = allow;
    }

    @Implementation
    protected boolean nativeGetListenRemoteControls() {
        return mListenRemoteControls;
    }

    @Implementation
    protected void nativeSetDebugOptions(int options) {
        mDebugOptions = options;
    }

    @Implementation
    protected void nativeAddTemporaryDebugMsg(String msg, int seconds) {
        mTemporaryDebugMessages.put(msg, clock() + seconds * 1000L);
    }

    @Implementation
    protected String nativeGetDebugString() {
        StringBuilder debug = new StringBuilder("state " + mState + ", speed " + mSpeed + ", position "
                + position() + ", live " + clock() + ", channels " + mChannels.length() + ", current "
                + mCurrentChannel + ", options " + mDebugOptions);
        for (Map.Entry<String, Long> message : mTemporaryDebugMessages.entrySet()) {
            if (message.getValue() > clock()) {
                debug.append('\n').append(message.getKey());
            }
        }
        return debug.toString();
    }

    @Implementation
    protected String nativeGetDebugString(int contentType, int channel, int fecWindow, int optionFlags) {
        return nativeGetDebugString();
    }

    // Helpers

    private static long clock() {
        return System.currentTimeMillis();
    }

    private long bufferMin() {
        return mBufferStart != 0 ? mBufferStart : clock();
    }

    private long clamp(long position) {
        return Math.max(Math.min(position, clock()), bufferMin());
    }

    /** The position moves at the speed from the last anchor, looping inside a preview. */
    private long position() {
        long position = mAnchorPosition + (clock() - mAnchorClock) * mSpeed / 100;
        if (mPreviewEnd > mPreviewStart && position >= mPreviewEnd) {
            position = mPreviewStart + (position - mPreviewStart) % (mPreviewEnd - mPreviewStart);
        }
        return clamp(position);
    }

    private void moveTo(long position) {
        mAnchorPosition = position;
        mAnchorClock = clock();
    }

    private boolean seekTo(long position) {
        moveTo(clamp(position));
        send(POSITION_CHANGED, json("position", mAnchorPosition));
        return true;
    }

    private void selectChannel(int channel, int rendering) {
        mCurrentChannel = channel;
        if (rendering != RENDERING_ID_ANY) {
            mChannelByRendering.put(rendering, channel);
        }
        send(CURRENT_CHANNEL_CHANGED, json("channel", channel, "renderingId", rendering));
    }

    /** Stopped when asked; otherwise Listening until channels come, then the state asked for. */
    private void updateState() {
        int state = mRequestedState == STOPPED ? STOPPED : mChannels.length() == 0 ? LISTENING : mRequestedState;
        if (state != mState) {
            int previousState = mState;
            mState = state;
            send(STATE_CHANGED, json("state", state, "previousState", previousState));
        }
    }

    private void send(int type, JSONObject message) {
        realObject.onGenericPlayerEvent(type, message.toString());
    }

    private static Set<Integer> ids(JSONArray channels) {
        Set<Integer> ids = new LinkedHashSet<>();
        for (int i = 0; i < channels.length(); i++) {
            ids.add(channels.optJSONObject(i).optInt("id"));
        }
        return ids;
    }

    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            return null;
        }
    }

    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (Exception e) {
            // NOP: keys are never null here
        }
    }

    private static JSONObject json(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            put(object, (String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return object;
    }
}
