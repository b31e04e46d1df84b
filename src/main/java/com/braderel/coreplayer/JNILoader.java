/*
 * Binds Java to the native player library. A static initializer loads two shared libraries and
 * then runs a native class setup. Almost every method is a native entry point that passes its call
 * into that library. Calls also go the other way: native code invokes onGenericPlayerEvent, which
 * hands the event type and message to the CallBackInterface given to the constructor. The
 * native_jni_data field is not touched by any Java code here.
 */
package com.braderel.coreplayer;

class JNILoader {

    static {
        // Runs once, when the class is first initialized. Both libraries must be loaded before
        // nativeClassInit can be bound and called, because it is itself a native method. If either
        // load fails, System.loadLibrary throws UnsatisfiedLinkError and class initialization
        // fails. Any later use of the class then throws NoClassDefFoundError.
        System.loadLibrary("gstreamer_android");
        System.loadLibrary("VogoLive");
        nativeClassInit();
    }

    // Used by native code
    private long native_jni_data;

    /**
     * Receives the native events. Only the constructor assigns it and only onGenericPlayerEvent
     * reads it.
     */
    private CallBackInterface m_cb;

    // Called from native code.
    public void onGenericPlayerEvent(int type, String message) {
        // Passes type and message through unchanged. If the constructor was given null, this
        // throws NullPointerException on whatever thread native code used for the call.
        m_cb.onGenericPlayerEvent(type, message);
    }

    /**
     * Implemented by the owner of this loader to receive native events. The int type and the
     * message are not interpreted anywhere on the Java side.
     */
    public static interface CallBackInterface {
        void onGenericPlayerEvent(int type, String message);
    }

    /**
     * The callback can only be supplied here because no setter exists. The libraries are already
     * loaded when this runs, since the static block completes before any constructor can execute.
     */
    public JNILoader(CallBackInterface cb) {
        m_cb = cb;
    }


    // Native functions
    private static native boolean nativeClassInit();
    public native void nativeSetStartChannel(int iStartChannel);
    public native boolean nativeIsConnectedToNetwork();
    public native void nativeSetConnectedToNetwork(boolean _connected);
    public native boolean nativeIsReceptionTimeout();
    public native boolean nativeIsLongReceptionTimeout();
    public native void nativeInit(); // Initialize native code
    public native void nativeFinalize(); // Shut down native code
    public native boolean nativeSetUrl(String url);
    public native void nativeSetUsername(String username, String password);
    public native boolean nativeSeek(long offset_ms);
    /**
     * Unlike nativeSeek, which takes only an offset, this takes a time, two notification switches
     * and an int mode. Callers encode the mode themselves, as this class defines no conversion
     * from an enum.
     */
    public native boolean nativeSeekEx(long time_ms, boolean notifyCurrentPos, boolean forceFlushEvent, int mode);
    public native boolean nativeStartRecording();
    public native boolean nativeStopRecording(String filename);
    public native void nativePlayerSetWithThumbnails(int playerIdx);

    public native boolean nativePlayPreview(long startTs, long endTs, boolean stopAtEnd);
    public native boolean nativeCanAddMarkers();
    public native void nativeAddMarkerSimple();
    public native void nativeAddMarker(String markerLabel, long posTimestamp, int markerType, boolean selectable);
    public native boolean nativeGoToMarkerByPos(long position);
    public native boolean nativeGoToNextMarker(boolean forward);
    public native String nativeGetMarkersList();
    public native long nativeGetBufferMinAbsoluteTimestamp();
    public native long nativeGetCurrentPosition();
    public native void nativeResetStartParams();
    public native String nativeGetEventName();
    public native String nativeGetEventPlace();
    /**
     * Latitude comes before longitude. Both are double, so swapped arguments still compile.
     */
    public native void nativeSetGpsCoordinates(double lat, double lon, boolean setThisPositionToEvent);
    public native boolean nativeSetSpeed(int speed);
    public native int nativeGetSpeed();
    public native boolean nativeSetSpeedTargets(int speed, int renderingTypes);
    /**
     * The first argument picks which target is returned, by the rendering type that
     * nativeSetSpeedTargets was given. It is the read-back counterpart of nativeSetSpeedTargets.
     */
    public native int nativeGetSpeedTargets(int renderingType, int min, int max);
    /**
     * Twelve positional arguments, ten of them String, so swapping two strings still compiles.
     * Only wifiRssi and wifiLinkSpeed are int; wifiChannel is passed as a String.
     */
    public native void nativeSetDeviceInfos(String deviceModel, String deviceUuid, String osType, String osVersion, String versionName, String countryCode, String ipAddress, String bssid, String ssid, int wifiRssi, String wifiChannel, int wifiLinkSpeed);
    public native void nativeSetStartPosition(long startPosition);
    public native int nativeGetLiveDesync();
    public native long nativeGetLivePosition();
    public native void nativeSetPaidChannel(int channelIndex, boolean isPaid);
    public native void nativeSetPreventNeededChannelsUpdate(boolean _prevent);
    public native int nativeGetCurrentChannel(int renderingId);
    public native boolean nativeSetCurrentChannel(int channelId, int renderingId);
    public native void nativeSetRemoteEventId(int remoteEventId);
    public native int nativeGetTotalDuration();
    public native int nativeGetState();
    public native boolean nativeSetState(int state);
    public native int nativeGetWidth();
    public native int nativeGetHeight();
    public native double nativeGetZoom(int renderingId);
    /**
     * zoomFactor, centerX and centerY are all double and are matched by position only.
     */
    public native boolean nativeSetZoom(int renderingId, double zoomFactor, double centerX, double centerY);
    public native boolean nativeMoveZoom(int renderingId, double x, double y);
    public native boolean nativeResetZoom(int renderingId);
    public native boolean nativeChangePreviewTimestamps(long startTs, long endTs);
    public native boolean nativeCancelPreview();
    
    public native void nativeSetWithSwap(boolean enable);
    public native void nativeSetAvailableMemory(boolean isSwap, long memory);
    public native boolean nativeCanReplay();
    public native boolean nativeCanRecord();

    public native boolean nativeIsPlayerTooOld();

    public native boolean nativeIsPlayerOldButCompatible();

    public native boolean nativeIsPlayerWithRetransmitOnly();
    public native void nativeSetDebugOptions(int options);
    /**
     * Overloaded by the four-argument native below. For overloaded natives, the library must
     * export each one under the long JNI name that includes its argument signature, or register
     * them with RegisterNatives.
     */
    public native String nativeGetDebugString();
    /**
     * Same as the no-argument form, with the four reception statistics options for the debug
     * output.
     */
    public native String nativeGetDebugString(int contentType, int channel, int fecWindow, int optionFlags);
    public native void nativeAddTemporaryDebugMsg(String msg, int seconds);
    public native void nativeSetVogoEventsProject(int _vogo_event_project);
    public native String nativeGetServerIp();

    public native String nativeGetConfigJSON();

    public native boolean nativeSetConfiguration(String configuration);

    public native String nativeGetConfigJSONDiff();

    public native String nativeGetChannels(boolean withOnlyAvailable);

    public native void nativeUpdateClickedPosDrawingOverlay(long mouseClickMsg, double clickedPoint_x, double clickedPoint_y, int renderingId);
    public native void nativeEnableDrawingOverlay(boolean _enable);
    public native void nativeSetDelDrawOverlaySelectedShape(int renderingId);
    public native void nativeSetDrawOverlaySelectMode(boolean _enableSelMode);
    public native void nativeSetDrawOverlayColor(int _color);
    public native int nativeGetDrawOverlayColor();
    public native void nativeSetDrawOverlayDrawWidth(int _width);
    public native int nativeGetDrawOverlayDrawWidth();
    public native void nativeSetDrawOverlayShape(int _shape);
    public native int nativeGetDrawOverlayShape();
    public native boolean nativeIsDrawOverlayInSelMode();
    public native void nativeClearDrawOverlay();
    public native void nativeSetDrawingOverlayParam(boolean enable);
    public native void nativeSetDrawingOverlayPermanentCanvas(boolean enable);
    public native boolean nativeGetDrawingOverlayPermanentCanvas();
    public native void nativeSetDrawingOverlayCanvasDuration(int duration);
    public native int nativeGetDrawingOverlayCanvasDuration();

    public native void nativeSetListenRemoteControls(boolean allow);
    public native boolean nativeGetListenRemoteControls();
    /**
     * Takes a long, so the mask has room for 64 bits, twice the width of the int option flags in
     * Player.
     */
    public native boolean nativeSetRenderingMask(long mask);
    public native long nativeGetRenderingMask();
    public native Object nativeGetView(int renderingId);
    /**
     * renderingType and renderingOptions are separate ints. The surface crosses as a plain Object,
     * so its type is not checked by the compiler at this call.
     */
    public native void nativeSetView(int renderingId, int channelId, int renderingType, int renderingOptions, Object surface);
    public native void nativeRemoveView(int renderingId);
    public native boolean nativeSetViewSize(int renderingId, int surfaceWidth, int surfaceHeight);
    public native String nativeGetMatchTimeJSON();
    public native long nativeGetTimeStampMsToMatchTime(long ts_ms);
    public native String nativeGetLastSubtitlesJSON();
    
    public native boolean nativeSetLogoFilePath(String filename);
    public native String nativeGetLogoFilePath();
    public native boolean nativeTakeSnapshot(String filename);
    
    public native boolean nativeIsLive();
    
    
    public native boolean nativeAreStreamsSynchronized();
    public native boolean nativeBackToLive();
    
    public native String nativeGetListeningIp();
    public native boolean nativeSetListeningIp(String listeningIp);

    
    public native boolean nativeIsWaiting(int mainId);

    // Static functions
    public static native String nativePlayerConnector();

    /**
     * A plain Java method despite its prefix, so the library does not provide it. It passes true
     * for withOnlyAvailable.
     */
    public String nativeGetChannels() {
        return nativeGetChannels(true);
    }

    public native boolean nativeIsRecording();
}
