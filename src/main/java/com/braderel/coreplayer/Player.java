/*
 * Defines the contract of the player and the constants that callers and implementations share. Its
 * methods cover surfaces, position and seeking, channels, recording, markers, zoom, the drawing
 * overlay and configuration. Renderings are addressed by int ids, with main renderings numbered
 * from MAIN_RENDERING_ID. Each rendering is set up with a type value and a bit set of option
 * flags. State converts to and from the ints 0 to 3, and events reach callers through
 * EventListener as an EventType with a JSONObject payload.
 */
package com.braderel.coreplayer;

import android.app.Activity;
import android.view.TextureView;
import android.view.Window;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public interface Player {

    int CHANNEL_AUTO_SELECT = -111;

    /**
     * Interface fields are implicitly public static final, so this is a constant even without
     * final.
     */
    static int MAIN_RENDERING_ID = 1000;

    /**
     * Maps a zero-based index to a main rendering id: index 0 gives 1000 and index 3 gives 1003.
     * As a static interface method it must be called as Player.GetMainRenderingId, because
     * implementing classes do not inherit it.
     */
    static int GetMainRenderingId(int index) {
        return index + MAIN_RENDERING_ID;
    }

    enum State {
        Stopped, Listening, Buffering, Rendering;

        /**
         * Inverse of toInt. The numbers follow declaration order, so 2 gives Buffering. Any value
         * outside 0 to 3, such as 4 or -1, throws IllegalArgumentException.
         */
        public static State fromInt(int i) {
            switch (i) {
                case 0:
                    return State.Stopped;
                case 1:
                    return State.Listening;
                case 2:
                    return State.Buffering;
                case 3:
                    return State.Rendering;
                default:
                    throw new IllegalArgumentException("Unknown state value. Add missing switch case.");
            }
        }

        public static int toInt(State state) {
            switch (state) {
                case Stopped:
                    return 0;
                case Listening:
                    return 1;
                case Buffering:
                    return 2;
                case Rendering:
                    return 3;
            }

            // The compiler does not treat a switch over an enum without default as exhaustive, so
            // this throw is required after the switch. A null state throws NullPointerException at
            // the switch and never gets here.
            throw new IllegalArgumentException("Unknown state value. Add missing switch case.");
        }
    }

    /**
     * Only names are given here. Unlike State, no int conversion is defined for these.
     */
    enum SeekMode {
        Offset_ms, Pipeline_ms, Epoch_ms
    }

    /**
     * No explicit numbers are attached to these, so ordinal() follows declaration order. Inserting
     * a constant shifts the ordinal of every constant after it.
     */
    enum EventType {
        ConfigChanged,
        ChannelsChanged,
        StateChanged,
        PlayerTooOldButCompatible,
        ContentChanged,
        SubtitlesReceived,
        StreamRenderingChanged,
        TimeoutInBackground,
        CurrentChannelChanged,
        SpeedChanged,
        PositionChanged,
        RecordFileCreated,
        PreviewEnded,
        GetAvailableMemory,
        DisplayAsked,
        Progress,
        RenderingCreated,
        Error,
        IoRetransmitIn,
        VolCommandAsked,
        DrawOverlayColorWidthChanged,
        RequestedPositionChanged,
        GeoBlocked,
        TargetTrackingChannelChanged,
        SignalBarsChanged,
        TranscodingProgress,
        CancelLoop,
        ConnectionChanged,
        SimulateUserAction,
        RenderingDestroyed,
        RenderingWillBeDestroyed
    }

    /**
     * Type values are bits too. MAIN | THUMBNAILS = 0x03 lies inside 0xFF, so masking either type
     * with ANY gives a nonzero result.
     */
    int RENDERING_TYPE_ANY = 0xFF;

    int RENDERING_TYPE_MAIN = 0x01;
    int RENDERING_TYPE_THUMBNAILS = 0x02;

    /**
     * Option flags live in a separate space from the type values, although RENDERING_WITH_VIDEO
     * shares the value 0x01 with RENDERING_TYPE_MAIN. Each flag here is a distinct single bit, so
     * they combine with | without overlap. The highest, 0x8000000, still fits a signed int.
     */
    int RENDERING_WITH_VIDEO = 0x01;

    int RENDERING_WITH_AUDIO = 0x02;

    int RENDERING_WITH_TIME_OVERLAY = 0x10;

    int RENDERING_WITH_ZOOM = 0x04;

    int RENDERING_WITH_LOGO_OVERLAY = 0x400;

    int RENDERING_WITH_LAST_SAMPLE = 0x40;

    int RENDERING_WITH_SUBTITLES = 0x08;

    int RENDERING_WITH_TARGET_TRACKING = 0x100000;

    int RENDERING_WITH_RECORDING = 0x1000;

    int RENDERING_WITH_LINE_VISION = 0x2000;

    int RENDERING_WITH_CENSOR = 0x800;

    int RENDERING_WITH_QUEUE = 0x80000;

    int RENDERING_WITH_AUTO_REDUCE_RESOLUTION = 0x20;

    int RENDERING_WITH_SOUNDGRAPH = 0x100;

    int RENDERING_WITH_DECODEBIN = 0x200;

    int RENDERING_WITH_DRAWING_OVERLAY = 0x10000;

    int RENDERING_WITH_FPS_LIMITER = 0x8000000;

    int RENDERING_WITH_SOFTWARE_DECODING = 0x8000;

    int RENDERING_WITH_GRID_OVERLAY = 0x200000;

    int RENDERING_WITH_ADAPTATIVE = 0x400000;

    int RENDERING_WITH_CHANNEL_NAME_OVERLAY = 0x80;

    int RENDERING_WITH_FAKE_PIPELINE = 0x40000;

    int RENDERING_WITH_FAKESINK = 0x4000;

    int RENDERING_WITH_OFFSET_PLAY = 0x800000;

    int RENDERING_WITHOUT_CONVERT = 0x1000000;

    int RENDERING_WITH_COMPOSITOR = 0x2000000;

    int RENDERING_WITH_COMPOSITOR_VERTICAL = 0x4000000;

    /**
     * Thumbnails get video only, with no other option bit set. By contrast,
     * RENDERING_MAIN_VIDEO_OPTIONS below works out to 0x01|0x02|0x04|0x40|0x400|0x1000|0x10000 =
     * 0x11447.
     */
    int RENDERING_THUMBNAIL_VIDEO_OPTIONS = RENDERING_WITH_VIDEO;

    // Default options of the main rendering
    int RENDERING_MAIN_VIDEO_OPTIONS = RENDERING_WITH_VIDEO | RENDERING_WITH_AUDIO | RENDERING_WITH_ZOOM | RENDERING_WITH_LAST_SAMPLE |
            RENDERING_WITH_LOGO_OVERLAY | RENDERING_WITH_RECORDING | RENDERING_WITH_DRAWING_OVERLAY;

    String EVENT_STATE = "state";

    String EVENT_PREVIOUS_STATE = "previousState";

    String EVENT_RENDERING_ID = "renderingId";

    String EVENT_CHANNELS = "channels";

    /**
     * Same string as EVENT_SUBTITLE_CHANNEL, so a lookup through either constant reads the same
     * key.
     */
    String EVENT_CURRENT_CHANNEL = "channel";

    /**
     * Its name lacks the GENERIC_ prefix used by its counterpart on the next line, though both are
     * ordinary string constants.
     */
    String EVENT_DATA_CHANNELS_CHANGED_REMOVED = "RemovedChannels";
    String GENERIC_EVENT_DATA_CHANNELS_CHANGED_ADDED = "AddedChannels";

    String EVENT_IS_SWAP = "memoryIsSwap";

    String EVENT_SWAP_PATH = "swapPath";

    String EVENT_FILENAME = "Filename";

    String EVENT_SPEED = "speed";

    String EVENT_DISPLAY_ASKED = "displayAsked";

    String EVENT_ERROR_TEXT = "errorText";

    String EVENT_STREAM_RENDERING_IS_WAITING = "isWaiting";

    String EVENT_SUBTITLE_TEXT = "text";

    String EVENT_SUBTITLE_COLOR = "color";

    String EVENT_SUBTITLE_CHANNEL = "channel";

    String EVENT_SUBTITLE_SIZE = "size";

    String EVENT_SUBTITLE_DISPLAY_DELAY = "display_delay";

    String EVENT_SUBTITLE_HORZ_POS = "horz_pos";

    String EVENT_SUBTITLE_VERT_POS = "vert_pos";

    /**
     * Gets the player that raised the event, so one listener can serve several players.
     */
    interface EventListener {
        void onEvent(Player player, EventType eventType, final JSONObject event);
    }

    interface InAppUIListener {

        String titleForInAppPopup(Channel channel);

        void reloadChannelCell(Channel channel);
    }

    void addEventListener(EventListener handler);

    void showInAppPopup(Activity activity, Channel channel, InAppUIListener uilistener);

    void removeEventListener(EventListener handler);

    void setListenRemoteControls(boolean listenRemoteControls);

    boolean getListenRemoteControls();

    void clearEventListeners();

    void setStartChannel(final int channel);

    boolean isConnectedToNetwork();

    void setConnectedToNetwork(final boolean connected);

    boolean isReceptionTimeout();

    void release();

    /**
     * Same as the five-argument form, but with no renderingOptions argument.
     */
    boolean setSurface(final TextureView textureView, final int renderingId, final int channelId, final int renderingType);

    boolean setSurface(final TextureView textureView, final int renderingId, final int channelId, final int renderingType, final int renderingOptions);

    void removeSurface(final int renderingId);

    void setUrl(final String streamUrl);

    void setUsername(final String username, final String password);

    boolean playPreview(long startTs, long endTs, boolean stopAtEnd);

    boolean cancelPreview();

    boolean changePreviewTimestamps(long startTs, long endTs);

    boolean canAddMarkers();

    public boolean nativeAddMarkerSimple();

    void addTemporaryDebugMsg(String msg, int seconds);

    boolean addMarker(String label, long posTimestamp, int markerType, boolean selectable);

    boolean setCurrentChannel(final Channel channel, int renderingId);

    long getCurrentPosition();

    boolean goToMarkerByPos(long position);

    boolean goToNextMarker(boolean forward);

    boolean seek(final long offset_ms);

    /**
     * Unlike the one-argument form, this one states the unit of time_ms through SeekMode and
     * controls notification and flushing.
     */
    boolean seek(final long time_ms, boolean notifyCurrentPos, boolean forceFlushEvent, SeekMode mode);

    boolean startRecord();

    boolean stopRecord(String filename);

    boolean takeSnapshot(String filename);

    boolean canRecord();

    boolean canReplay();

    void setWithThumbnails(final int playerIdx);

    void setPaidChannel(final Channel chan, boolean paid);

    void setStartPosition(final long position);

    void setPreventNeededChannelsUpdate(final boolean prevent);

    void setRemoteEventId(final int vogoEventId);

    void setGpsCoordinates(final double lat, final double lon, boolean setThisPositionToEvent);

    JSONObject getConfiguration();

    long getBufferMinAbsoluteTimestamp();

    /**
     * The no-argument overload below takes no filter flag.
     */
    List<? extends Channel> getChannels(boolean onlyAvailable);

    List<? extends Channel> getChannels();

    List<Marker> getMarkers();

    boolean setSpeed(final int speed);

    int getSpeed();

    boolean setSpeedTargets(final int speed, final int renderingTypes);

    int getSpeedTargets(int renderingType, int min, int max);

    void setDebugOptions(int debugOptions);

    String getDebugInfos();

    int getLiveDesynchronization();

    String getDebugInfos(int contentType, int channel, int fecWindow, int optionFlags);

    void setConfiguration(String configuration);

    void updateClickedPosDrawingOverlay(long mouseClickMsg, double clickedPoint_x, double clickedPoint_y, int renderingId);

    void enableDrawingOverlay(boolean _enable);

    void setDelDrawOverlaySelectedShape(int renderingId);

    void setDrawOverlaySelectMode(boolean _enableSelMode);

    void setDrawOverlayColor(int _color);

    int getDrawOverlayColor();

    void setDrawOverlayDrawWidth(int _width);

    int getDrawOverlayDrawWidth();

    boolean isDrawOverlayInSelMode();

    int getDrawOverlaySelShape();

    String getEventName();

    String getEventPlace();

    void clearDrawOverlay();

    void setDrawingOverlayParam(boolean enable);

    void setDrawingOverlayPermanentCanvas(boolean enable);

    boolean getDrawingOverlayPermanentCanvas();

    void setDrawingOverlayCanvasDuration(int duration);

    int getDrawingOverlayCanvasDuration();

    void toggleDrawingOverlayParam(boolean enable);

    Channel getCurrentChannel();

    TextureView getSurface();

    TextureView getSurface(int renderingId);

    String payTiers(final int channelIndex);

    boolean channelIsAlreadyPurchased(final Channel channel);

    void setDrawOverlayShape(int _shape);

    JSONObject getConfigurationDiff();

    void setVogoEventsProject(int vogoEventProject);

    boolean setRenderingMask(final long mask);

    long getRenderingMask();

    int getVideoHeight();

    int getVideoWidth();

    boolean moveZoom(int renderingId, double x, double y);

    boolean resetZoom(int renderingId);

    boolean isRecording();

    JSONArray getMatchTimeJSON();

    void resetStartParams();

    void setPayTiers(int channelIndex, String encodedTimers);

    void setWindow(Window window);

    double getZoom(int renderingId);

    boolean setZoom(int renderingId, double zoomFactor, double centerX, double centerY);

    boolean isPlayerWithRetransmitOnly();

    int getTotalDuration();

    /**
     * Takes the enum, while the native side exchanges ints. State.toInt and fromInt define the
     * numbers 0 to 3 for that exchange.
     */
    boolean setState(State state);

    State getState();

    long getTimeStampMsToMatchTime(long ts_ms);

    long getLivePosition();

    boolean setViewSize(int renderingId, int width, int height);

    void setListeningIP(String listeningIp);

    boolean isTooOld();

    boolean isLive();

    boolean backToLive();

    /**
     * Takes no rendering id, unlike the native nativeIsWaiting, which is given one.
     */
    boolean isWaiting();
}
