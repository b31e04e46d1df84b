/*
 * Keeps the screen and the Wi-Fi radio fully awake, keeps multicast reception open, and reports
 * connectivity changes to a handler supplied by the caller. start acquires a full wake lock, a
 * high-performance Wi-Fi lock and a multicast lock, then registers a receiver for connectivity
 * broadcasts. stop undoes these steps in reverse order. Each broadcast triggers a fresh check of
 * the active network, and the result goes to the ConnectivityChangeHandler given to the
 * constructor.
 */
package com.braderel.coreplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.util.Log;

class MinimalWifiManager {

	/**
	 * Used only by the register and unregister logs. The lock messages log under the separate tag
	 * "VOGOLive".
	 */
	private static final String LOG_TAG = MinimalWifiManager.class.getSimpleName();

	private BroadcastReceiver mWifiReceiver;
	private WifiManager mWifiManager;
	private PowerManager mPowerManager;
	private PowerManager.WakeLock mWakeLock;
	private WifiManager.WifiLock mWifiFullLock;
	private WifiManager.MulticastLock mMulticastLock;
	private ConnectivityManager mConnectivityManager;
	private Context mContext;
	private ConnectivityChangeHandler mConnectivityChangeHandler;

	public MinimalWifiManager(Context context, ConnectivityChangeHandler handler) {
		mContext = context;
		mWifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		mConnectivityManager = (ConnectivityManager) mContext.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		mConnectivityChangeHandler = handler;
	}

	/**
	 * Locks are taken before the receiver is registered. Connectivity broadcasts are sticky, so
	 * the handler can be called right after registration, and by then the radio is already held
	 * awake.
	 */
	public void start() {
		aquireLocks();
		
		registerWifiServices();
	}
	
	public void stop() {
		unregisterWifiServices();
		
		releaseLocks();
	}

	/**
	 * getActiveNetworkInfo returns null when there is no default network, which yields false
	 * rather than an exception.
	 */
	public boolean isConnected() {
		final NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}
	
	public WifiInfo getConnectionInfo() {
		return mWifiManager.getConnectionInfo();
	}
	
	/**
	 * The locks have no timeout and stay held until releaseLocks runs. A failed acquire is only
	 * logged, so start continues either way.
	 */
	private void aquireLocks() {
		if (mPowerManager != null) {
			mWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "vogoplayer:WakeLockTag");
			mWakeLock.acquire();
			if (mWakeLock.isHeld()) {
				Log.d("VOGOLive", "Wake Lock Acquired OK");
			} else {
				Log.w("VOGOLive", "Failed to acquire Wake Lock");
			}
		}

		mWifiFullLock = mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "vogoplayer:VOGOWifiLock");
		mWifiFullLock.acquire();
		if (mWifiFullLock.isHeld()) {
			Log.d("VOGOLive", "Wifi HIGH PERF Lock Acquired OK");
		} else {
			Log.w("VOGOLive", "Failed to acquire Wifi HIGH PREF lock");
		}

		mMulticastLock = mWifiManager.createMulticastLock("vogoplayer:VOGOMulticastlock");
		// Must be set before acquire. With reference counting off, a single release() drops the
		// lock no matter how many times acquire() ran.
		mMulticastLock.setReferenceCounted(false);
		mMulticastLock.acquire();
		if (mMulticastLock.isHeld()) {
			Log.d("VOGOLive", "Wifi Multicast Lock Acquired OK");
		} else {
			Log.w("VOGOLive", "Failed to acquire Wifi multicast lock");
		}
	}
	
	private void releaseLocks() {
		// mMulticastLock is only assigned in aquireLocks, so calling stop before start skips every
		// release. The isHeld checks avoid releasing a lock that is not held, which the platform
		// can reject with an exception.
		if (mMulticastLock != null) {
			if (mMulticastLock.isHeld()) {
				mMulticastLock.release();
			}

			if (mWifiFullLock.isHeld()) {
				mWifiFullLock.release();
			}

			if (mWakeLock.isHeld()) {
				mWakeLock.release();
			}
		}
	}

	private void registerWifiServices() {
		Log.i(LOG_TAG, "registerWifiServices");
		
		mWifiReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Ignores the intent's extras and asks ConnectivityManager again, so every
				// broadcast reports the current state.
				mConnectivityChangeHandler.onConnectivityChanged(isConnected());
			}
		};

		mContext.registerReceiver(mWifiReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	private void unregisterWifiServices() {
		Log.i(LOG_TAG, "unregisterWifiServices");
		
		// The receiver exists only after registerWifiServices has run, so this check skips
		// unregistering when start never ran.
		if (mWifiReceiver != null) {
			mContext.unregisterReceiver(mWifiReceiver);
		}
	}

	interface ConnectivityChangeHandler {
		void onConnectivityChanged(boolean isConnected);
	}
}
