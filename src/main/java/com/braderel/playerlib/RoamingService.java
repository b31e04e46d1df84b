/*
 * Polls on the main thread: onCreate posts a runnable that reads the roaming settings in
 * ConfigAppUi, may ask for a scan, and posts itself again every ten seconds until onDestroy
 * removes it. ConfigAppUi is read on every check, so changes there take effect on the next check
 * without a restart.
 */
package com.braderel.playerlib;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

/**
 * Runs while VOGOWifiManager is started. With software roaming on, it asks for a Wi-Fi scan every
 * SCAN_INTERVAL_MS while the level of the current access point (ConfigAppUi.currentRSSI, kept by
 * the player's UI loop) is below ConfigAppUi.roamingMinLevel. VOGOWifiManager receives the scan
 * results and moves to an access point at least ConfigAppUi.roamingThreshold dB stronger.
 */
public class RoamingService extends Service {
    private static final String LOG_TAG = RoamingService.class.getSimpleName();
    // Android throttles scans, so asking more often would bring no more results.
    private static final long SCAN_INTERVAL_MS = 10000;

    private Handler mHandler;
    private WifiManager mWifiManager;

    private final Runnable mRoamingCheckRunnable = new Runnable() {
        @Override
        public void run() {
            // A currentRSSI of 0 means no level read yet, which is above any minimum level.
            if (ConfigAppUi.withSoftwareRoaming && ConfigAppUi.currentRSSI < ConfigAppUi.roamingMinLevel) {
                Log.i(LOG_TAG, "RSSI " + ConfigAppUi.currentRSSI + " dB below " + ConfigAppUi.roamingMinLevel + " dB: scanning for a better AP");
                mWifiManager.startScan();
            }
            // Posts itself again whether or not a scan was asked for, so the loop runs for the
            // whole life of the service.
            mHandler.postDelayed(this, SCAN_INTERVAL_MS);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The main looper is used, so the service needs no thread of its own for a check this
        // short.
        mHandler = new Handler(Looper.getMainLooper());
        // Started once per service, however many times startService is called.
        mHandler.post(mRoamingCheckRunnable);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // VOGOWifiManager starts it again when needed, so the system does not restart it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Without this, the runnable would keep posting itself after the service stops and would
        // keep the service referenced.
        mHandler.removeCallbacks(mRoamingCheckRunnable);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding gives no interface; the service is meant to be started.
        return null;
    }
}
