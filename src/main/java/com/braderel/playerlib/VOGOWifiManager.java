/*
 * Keeps the device joined to one of a ranked list of preferred Wi-Fi networks. It picks the
 * strongest matching access point from scan results and asks the user before switching away from a
 * network it is already on. tryAutoStart is the entry point: it either reports success at once
 * through EventHandler.onWifiFound or starts a location-gated scan, and it also fetches extra
 * SSIDs from the server into mSsidsJSON. start registers broadcast receivers whose scan and
 * connectivity callbacks drive autoConnect and, while connected, software roaming between access
 * points of the same SSID. Flags shared across these callbacks decide when startup may go on
 * without a connection, and stop undoes start and resets the shared roaming settings.
 */
package com.braderel.playerlib;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.braderel.coreplayer.ToolKit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Manages a Wi-Fi connexion, if needed the user is asked for auto connection
 */

class VOGOWifiManager implements NetworkState.Listener, PlayerService.ConfigurationUpdate {
    private static final String LOG_TAG = "\uD83D\uDCE1 VOGOWifiManager"; // 📡
    /**
     * Readable values for the second argument of askUserToConnect and autoConnectTo; true makes
     * autoConnectTo disconnect and wait 1000 ms before adding the new network.
     */
    private static final boolean DO_NOT_DISCONNECT_CURRENT = false;
    private static final boolean DISCONNECT_CURRENT = true;
    /**
     * Request code handed to PlayerStatus.askPermission for the coarse location prompt in
     * tryAutoStart.
     */
    private static final int PERMISSION_ID_ACCESS_COARSE_LOCATION = 111;

    private Context mContext; // Where VOGOWifiManager is instantiated
    /**
     * Also needed by startWifiScan to show the location prompt; with null, startWifiScan never
     * starts a scan.
     */
    private Activity mActivity; // Default value of null don't ask the user if he wants to connect to a new network
    private WifiManager mWifiManager;
    private ConnectivityManager mConnectivityManager;

    private PlayerStatus mPlayerStatus;

    private boolean mIsStarted = false;
    /**
     * When true, this object switches Wi-Fi on in tryAutoStart and off in disconnectWifi, and asks
     * for location permission itself when it is missing.
     */
    private boolean mAutoEnableWifi = true;
    private String mOtherPreferredSsid;
    private String mBaseUrl;
    /**
     * Set by the first scan-results broadcast; it is one of the conditions that let
     * startListeningAnyways proceed.
     */
    private boolean mScanHasBeenDone = false;

    /**
     * Guards autoConnectTo so only one connection attempt is scheduled at a time;
     * onConnectivityAction clears it when the device ends up anywhere but a preferred network.
     */
    private boolean m_bIsAutoConnecting = false;
    /**
     * Set once the location prompt has been shown, so later scans start directly;
     * m_bUnableToScanWifi records that the prompt failed and blocks further scans.
     */
    private boolean m_bHasAskedForLocation = false;
    private boolean m_bUnableToScanWifi = false;

    /**
     * Set when the SSID request from tryAutoStart has answered, with either a response or an
     * error.
     */
    private boolean m_bApiVogosportHasAnswered = false;
    private boolean bConnectionTimeOutHasBeenSet = false;
    /**
     * Server entries whose "ssid" field holds either a name or "name//password"; null until the
     * request answers successfully.
     */
    private JSONArray mSsidsJSON;

    /**
     * Disables the Wi-Fi when automatic Wi-Fi enabling is on
     */
    @Override
    public void disconnectWifi() {
        if (mAutoEnableWifi) {
            mWifiManager.setWifiEnabled(false);
        }
    }

    /**
     * Registers this instance as the NetworkState listener, replacing any earlier one since it is
     * a plain field assignment, and as a configuration listener, then caches the system Wi-Fi and
     * connectivity services. It throws AssertionError when either service is unavailable, so later
     * code uses them without null checks.
     */
    public VOGOWifiManager(EventHandler handler,
                              PlayerStatus playerStatus,
                              Context context,
                              Logger logger,
                              Activity activity,
                              boolean autoEnableWifi,
                              String baseUrl) {
        NetworkState.shared().listener = this;
        PlayerService.addConfigurationListener(this);

        mActivity = activity;
        mContext = context;
        mHandler = handler;
        mPlayerStatus = playerStatus;
        mLogger = logger;
        mWifiManager = (WifiManager) (mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        mConnectivityManager = (ConnectivityManager) (mContext.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE));
        mBaseUrl = baseUrl;

        mAutoEnableWifi = autoEnableWifi;

        if (mWifiManager == null) {
            throw new AssertionError("\uD83E\uDD25\uD83E\uDD25\uD83E\uDD25WifiManager is null\uD83E\uDD25\uD83E\uDD25\uD83E\uDD25");
        }
        if (mConnectivityManager == null) {
            throw new AssertionError("\uD83E\uDD25\uD83E\uDD25\uD83E\uDD25ConnectivityManager is null\uD83E\uDD25\uD83E\uDD25\uD83E\uDD25");
        }
    }

    public void setOtherPreferredSSID(String ssid) {
        mOtherPreferredSsid = ssid;
    }


    /**
     * True when any active network reports connected, not only a Wi-Fi one.
     */
    public boolean isConnected() {
        if (mConnectivityManager != null) {
            NetworkInfo ni = mConnectivityManager.getActiveNetworkInfo();
            if (ni != null && ni.isConnected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the current SSID through ToolKit's conversion and returns an empty string when that
     * conversion yields nothing.
     */
    public String getSSID() {
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        ToolKit.VOGOWifiInfo vogoWifiInfo = ToolKit.getVOGOWifiInfo(wifiInfo);
        if (vogoWifiInfo != null) {
            return vogoWifiInfo.m_szSSID;
        }
        return "";
    }


    /**
     * Pushes three pairs of events into the current NetworkState: whether the disconnect-on-quit
     * feature is active, whether a network is connected, and whether the internet is reachable.
     * Runs after each connectivity broadcast and on configuration updates.
     */
    public void updateNetworkState() {
        if (PlayerService.mWifiMustBeDisconnectedOnQuit) {
            NetworkState.shared().currentNetworkState.onFeatureActivation();
        } else {
            NetworkState.shared().currentNetworkState.onFeatureDeactivation();
        }
        if (isConnected()) {
            NetworkState.shared().currentNetworkState.onVOGOWifiOnline();
        } else {
            NetworkState.shared().currentNetworkState.onVOGOWifiOffline();
        }
        if (isOnline()) {
            NetworkState.shared().currentNetworkState.onInternetOnline();
        } else {
            NetworkState.shared().currentNetworkState.onInternetOffline();
        }
    }

    public static boolean isOnline() {
        return true;
    }

    /**
     * A second call before stop does nothing, so the receivers are registered only once.
     */
    public void start() {
        if (mIsStarted) {
            return;
        }
        mIsStarted = true;
        registerWifiServices();
    }

    /**
     * Does nothing unless started, so the receivers are never unregistered twice.
     */
    public void stop() {
        if (!mIsStarted) {
            return;
        }

        mIsStarted = false;
        unregisterWifiServices();

        // Reset roaming settings
        ConfigAppUi.withSoftwareRoaming = false;
        // These ConfigAppUi fields are static, so stopping resets the roaming settings for every
        // reader of them.
        ConfigAppUi.roamingThreshold = 10;
        ConfigAppUi.roamingMinLevel = -70;
        ConfigAppUi.currentRSSI = 0;
    }

    /**
     * Returns the matching scan result with the highest level, or null. Valid names are
     * upper-cased and lose any "//password" suffix before matching. Example: valid ["Lab//pw"]
     * becomes "LAB"; results "lab" at -60 and "Lab" at -45 both match, the sort puts -45 first,
     * and that result is returned.
     */
    private static ScanResult getBestReceptionForSSID(List<String> validSSIDs,
                                                      List<ScanResult> scanResults, Logger logger) {
        if (scanResults == null) {
            return null;
        }
        final List<String> upperCaseValidSSIDs = ToolKitExtended.map(validSSIDs, new ToolKitExtended.IFunction<String>() {
            @Override
            public String apply(String item) {
                return item.toUpperCase().split("//")[0];
            }
        });
        List<ScanResult> accessPoints = ToolKitExtended.filter(scanResults, new ToolKitExtended.IPredicate<ScanResult>() {
            @Override
            public boolean apply(ScanResult item) {
                return upperCaseValidSSIDs.contains(item.SSID.toUpperCase());
            }
        });

        Collections.sort(accessPoints, new Comparator<ScanResult>() {
            @Override
            public int compare(ScanResult s1, ScanResult s2) {
                // s2 minus s1 puts stronger, less negative levels first: compare(-60, -45) gives
                // 15, so -60 sorts after -45.
                return s2.level - s1.level;
            }
        });

        for (ScanResult scanResult : accessPoints) {
            // Logs every matching AP, strongest first, before the choice is made.
            logger.log(String.format("Available AP SSID: %s / BSSID: %s / RSSI: %d dB", scanResult.SSID, scanResult.BSSID, scanResult.level));
        }

        if (accessPoints.isEmpty()) {
            return null;
        } else {
            return accessPoints.get(0);
        }
    }

    /**
     * Strips one pair of surrounding double quotes, as connection info reports them, so names
     * compare with scan results. Example: "\"Lab\"" becomes Lab; null or empty gives an empty
     * string.
     */
    private static String unquoteSSIDIfNecessary(String SSID) {
        if (SSID == null || SSID.length() == 0) {
            return "";
        } else if (SSID.charAt(0) == '"' && SSID.charAt(SSID.length() - 1) == '"') {
            return SSID.substring(1, SSID.length() - 1);
        } else {
            return SSID;
        }
    }

    /**
     * Scan results are read only with coarse location permission; otherwise the empty list lets
     * callers iterate without checks.
     */
    private List<ScanResult> getScanResultIfAuthorized() {
        if (ToolKitExtended.hasPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return mWifiManager.getScanResults();
        }
        return Collections.emptyList();
    }

    /**
     * Returns -1000 when there is no connection info, the same value getUpdatedRSSI returns for a
     * null BSSID.
     */
    public int getRSSI() {
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        if (wifiInfo != null) {
            return wifiInfo.getRssi();
        }
        return -1000;
    }

    /**
     * Prefers the level for the connected BSSID from the latest scan, so it is measured alongside
     * the roaming candidates. It falls back to the connection's own RSSI when that BSSID is absent
     * from the scan.
     */
    private int getUpdatedRSSI(String BSSID) {
        if (BSSID == null) {
            Log.i(LOG_TAG, "Current BSSID null. RSSI: -1000 dB");
            return -1000;
        }
        List<ScanResult> scanResults = getScanResultIfAuthorized();
        for (ScanResult scanResult : scanResults) {
            if (scanResult.BSSID.equals(BSSID)) {
                Log.i(LOG_TAG, "Updated RSSI: " + scanResult.level + " dB");
                return scanResult.level;
            }
        }
        int currentRSSI = getRSSI();
        Log.i(LOG_TAG, "Current BSSID " + BSSID + " not found in " + scanResults.size() +
                " scan results. Non updated RSSI: " + currentRSSI  + " dB");
        return currentRSSI;
    }

    /**
     * Runs on each scan-results broadcast. When connected to the target network with software
     * roaming on, it looks for a stronger AP with the same SSID and roams only when that AP beats
     * the current level by roamingThreshold. When not connected, it runs autoConnect instead.
     */
    private void onScanResultsAvailable(Context c, Intent intent) {
        mScanHasBeenDone = true;
        mLogger.log("Wifi scan complete !");
        WifiInfo currentInfo = mWifiManager.getConnectionInfo();
        if (mPlayerStatus.isConnectedToVOGO()) {
            if (ConfigAppUi.withSoftwareRoaming) {
                int updatedRSSI = getUpdatedRSSI(currentInfo.getBSSID());
                // Candidates are limited to the current SSID, so roaming keeps the same network
                // name.
                ScanResult bestAccessPoint = getBestReceptionForSSID(Collections.singletonList(unquoteSSIDIfNecessary(currentInfo.getSSID())), getScanResultIfAuthorized(), mLogger);
                if (bestAccessPoint != null) {
                    if (bestAccessPoint.BSSID.equals(currentInfo.getBSSID())) {
                        // already on a better or as good AP
                    } else {
                        // Example with a threshold of 10: current -72 and candidate -60 roams,
                        // since -60 >= -62; a candidate at -65 stays put.
                        if (bestAccessPoint.level >= updatedRSSI + ConfigAppUi.roamingThreshold) {
                            // roam to the better AP
                            String roamingMessage = String.format("Roaming to better AP: %d db -> %d dB / New BSSID : %s", updatedRSSI, bestAccessPoint.level, bestAccessPoint.BSSID);
                            Log.i(LOG_TAG, roamingMessage);
                            mLogger.log(roamingMessage);
                            // Removes the saved preferred configurations before adding one pinned
                            // to the new BSSID, so that entry is the only preferred configuration
                            // left.
                            removeOldWifi();
                            addWifi(bestAccessPoint.BSSID, bestAccessPoint.SSID);
                        } else {
                            // the other AP RSSI is not enough above the current to roam
                        }
                    }
                }
            }
        } else {
            autoConnect();
        }
    }

    private EventHandler mHandler;
    private Logger mLogger;

    /**
     * Shows a non-cancellable dialog offering the given AP. Accepting runs autoConnectTo, and
     * ignoring sends onWifiFound so startup continues on the current network. Without an activity
     * or a non-empty SSID, nothing is shown.
     */
    private void askUserToConnect(final ScanResult connection, final boolean bMustDisconnectCurrentFirst) {
        if (mActivity == null || connection == null || connection.SSID == null || connection.SSID.isEmpty()) {
            return;
        }
        if (!ConfigAppUi.mAskAutoconnect) return;
        // Cleared before showing, so the dialog appears at most once while this flag stays false.
        ConfigAppUi.mAskAutoconnect = false;
        Log.i(LOG_TAG, "askUserToConnect to " + connection.SSID);
        AlertDialog alertDialog = new AlertDialog.Builder(mActivity).
                setMessage(mContext.getResources().getString(R.string.WifiAutoConnectionMessage, connection.SSID)).
                setPositiveButton(mContext.getResources().getString(R.string.AcceptConnection), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        autoConnectTo(connection, bMustDisconnectCurrentFirst);
                    }
                }).
                setNegativeButton(mContext.getResources().getString(R.string.ignore), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mHandler.onWifiFound();
                    }
                }).
                setCancelable(false).
                create();
        alertDialog.show();
    }

    /**
     * True only while an attempt is pending and the target network has not yet been reached;
     * startListeningAnyways holds back while it is true.
     */
    public boolean isAutoConnecting() {
        return m_bIsAutoConnecting && (!mPlayerStatus.isConnectedToVOGO());
    }

    /**
     * Schedules addWifi on a Timer thread. When the current network must be dropped first, it
     * disconnects and waits 1000 ms instead of 1 ms. A call made while the flag is set is ignored.
     */
    private void autoConnectTo(final ScanResult connection, boolean bMustDisconnectCurrentFirst) {
        if (m_bIsAutoConnecting) return;
        m_bIsAutoConnecting = true;
        int iDisconnectDelay = 1;
        if (bMustDisconnectCurrentFirst) {
            Log.i(LOG_TAG, "autoConnectTo: disconnect");
            mWifiManager.disconnect();
            iDisconnectDelay = 1000;
        }
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                mLogger.log(String.format("Autoconnect to SSID %s / BSSID: %s", connection.SSID, connection.BSSID));
                Log.i(LOG_TAG, String.format("autoConnectTo: SSID %s / BSSID: %s", connection.SSID, connection.BSSID));
                addWifi(connection.BSSID, connection.SSID);
            }
        }, iDisconnectDelay);
    }

    /**
     * Picks the strongest AP among the preferred SSIDs. If none is found or it is the current
     * network, a connected device may proceed through startListeningAnyways. If it differs, a
     * connected device asks the user and an unconnected one connects directly.
     */
    public void autoConnect() {
        WifiInfo currentInfo = mWifiManager.getConnectionInfo();
        Log.i(LOG_TAG, String.format("autoConnect - current=%s", currentInfo != null ? currentInfo.getSSID() : ""));
        boolean bIsConnected = isConnected();
        ScanResult bestAccessPoint = getBestReceptionForSSID(getPreferredSSIDs(), getScanResultIfAuthorized(), mLogger);
        // When not connected, the current SSID counts as empty, so any AP found is treated as
        // better.
        if (bestAccessPoint == null || bestAccessPoint.SSID.equals(unquoteSSIDIfNecessary(bIsConnected ? currentInfo.getSSID() : null))) {
            // no better AP than the current one
            if (bIsConnected) {
                startListeningAnyways();
            }
        } else {
            // we have a better AP than the current one
            if (bIsConnected) {
                askUserToConnect(bestAccessPoint, DISCONNECT_CURRENT);
            } else {
                autoConnectTo(bestAccessPoint, DO_NOT_DISCONNECT_CURRENT);
            }
        }
    }

    public void onConnectivityAction(Context c, Intent intent) {
        WifiInfo currentNetwork = mWifiManager.getConnectionInfo();
        Log.i(LOG_TAG, String.format("onConnectivityAction - BSSID=%s / SSID=%s", currentNetwork.getBSSID(), currentNetwork.getSSID()));
        // Starts only when on a valid BSSID whose SSID ranks as preferred; any other connectivity
        // change ends an automatic connection attempt that did not reach it, and re-runs
        // autoConnect.
        if (ToolKit.isValidBSSID(currentNetwork.getBSSID()) && getWifiPreferenceLevel(unquoteSSIDIfNecessary(currentNetwork.getSSID())) != -1) {
            Log.i(LOG_TAG, String.format("onConnectivityAction - Connected to a preferred SSID: %s - Startup", currentNetwork.getSSID()));
            mHandler.onWifiFound();
        } else{
            m_bIsAutoConnecting = false;
            autoConnect();
        }
    }

    /**
     * Ranks an SSID by its position in getPreferredSSIDs: the first entry scores the list size,
     * the last scores 1, and no match scores -1. Matching is case-insensitive containment, so
     * surrounding quotes do not stop a match. Example: for the list [A, B, C], "xb1" matches B at
     * index 1, giving 3 - 1 = 2.
     */
    public int getWifiPreferenceLevel(String SSID) {
        if (SSID == null) {
            return -1;
        }
        List<String> ssids = getPreferredSSIDs();
        int counter = 0;
        for (String s : ssids) {
            if (SSID.toUpperCase().contains(s.toUpperCase())) {
                return ssids.size() - counter;
            }
            ++counter;
        }
        return -1;
    }


    /**
     * Deletes each saved configuration whose SSID ranks as preferred and saves after every
     * removal.
     */
    public void removeOldWifi() {
        for (WifiConfiguration configuration : mWifiManager.getConfiguredNetworks()) {
            if (getWifiPreferenceLevel(configuration.SSID) != -1) {
                mWifiManager.removeNetwork(configuration.networkId);
                mWifiManager.saveConfiguration();
                Log.i(LOG_TAG, "removed one network");
            }
        }
    }

    /**
     * Adds and enables a configuration for ssid, pinned to bssid when one is given. The SSID and
     * passphrase are quoted, as WifiConfiguration expects for plain text. A known password gives a
     * WPA/WPA2-PSK setup, and no password gives an open network.
     */
    public void addWifi(String bssid, String ssid) {
        WifiConfiguration conf = new WifiConfiguration();

        conf.SSID = String.format("\"%s\"", ssid);
        if (bssid != null) {
            conf.BSSID = bssid;
        }
        String password = getSSIDPassword(ssid);
        if (password != null && password.length() > 0) {
            conf.preSharedKey = "\"" + password + "\"";
            conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        } else {
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        conf.status = WifiConfiguration.Status.ENABLED;
        conf.priority = -1;

        // addNetwork returns -1 on failure; then nothing is saved or enabled, but the attempt is
        // still logged. enableNetwork with true also disables the other networks so the device
        // joins this one.
        int netId = mWifiManager.addNetwork(conf);
        if (netId != -1) {
            mWifiManager.saveConfiguration();
            mWifiManager.enableNetwork(netId, true);
        }

        Log.i(LOG_TAG, "addWifi: connecting to ssid :" + conf.SSID + " / BSSID: " + conf.BSSID);
    }


    /**
     * Builds a fresh list on each call: configured names, then the extra preferred SSID, then
     * server names with any "//password" suffix dropped. Server entries that throw are skipped.
     * The order sets the ranking used by getWifiPreferenceLevel.
     */
    public List<String> getPreferredSSIDs() {
        List<String> list = new ArrayList<>(Arrays.asList(ConfigAppUi.m_szPreferedSSIDs));
        if (mOtherPreferredSsid != null && !mOtherPreferredSsid.isEmpty()) {
            list.add(mOtherPreferredSsid);
        }
        // add ssids from API
        if (mSsidsJSON != null) {
            for (int i = 0; i < mSsidsJSON.length(); i++) {
                try {
                    JSONObject ssidObj = mSsidsJSON.getJSONObject(i);
                    String ssid = ssidObj.getString("ssid").split("//")[0];
                    list.add(ssid);
                } catch (Exception e) {
                }
            }
        }
        return list;
    }

    /**
     * Searches the same sources as getPreferredSSIDs but keeps server entries whole so their
     * password survives. Example: "Lab//secret" yields secret for Lab, and "Lab" alone yields
     * null. The name match is exact and case-sensitive.
     */
    public String getSSIDPassword(String ssid) {

        List<String> list = new ArrayList<>(Arrays.asList(ConfigAppUi.m_szPreferedSSIDs));
        if (mOtherPreferredSsid != null && !mOtherPreferredSsid.isEmpty()) {
            list.add(mOtherPreferredSsid);
        }
        // add ssids from API
        if (mSsidsJSON != null && mSsidsJSON.length() > 0) {
            for (int i = 0; i < mSsidsJSON.length(); i++) {
                try {
                    JSONObject ssidObj = mSsidsJSON.getJSONObject(i);
                    list.add(ssidObj.getString("ssid"));
                } catch (Exception e) {
                }
            }
        }

        // entries are "ssid//password"
        for (String s : list) {
            String []parts = s != null ? s.split("//") : new String[] {""};
            if (parts[0].equals(ssid)) {
                return parts.length > 1 ? parts[1] : null;
            }
        }
        return null;
    }

    /**
     * The first call asks for location through the activity, since Android needs it for scan
     * results; later calls scan directly. If the prompt fails, scanning stops for good and startup
     * may proceed without it.
     */
    private void startWifiScan() {
        if (m_bUnableToScanWifi) return;
        if (m_bHasAskedForLocation) {
            mWifiManager.startScan();
        } else {
            if (mActivity != null) {
                m_bHasAskedForLocation = true;
                ToolKitExtended.promptToEnableLocation(mActivity, new ToolKitExtended.ConnectionHandler() {
                    @Override
                    public void onOk() {
                        mWifiManager.startScan();
                    }

                    @Override
                    public void onError() {
                        m_bUnableToScanWifi = true;
                        startListeningAnyways();
                    }
                });
            }
        }
    }

    private void startListeningAnyways() {
        // Startup may go on without a preferred network once scanning is impossible, the server
        // has answered or a scan has completed, provided no connection attempt is pending.
        boolean canStart = (m_bUnableToScanWifi || m_bApiVogosportHasAnswered || mScanHasBeenDone) && !isAutoConnecting();
        Log.i(LOG_TAG, String.format("startListeningAnyways ? %b", canStart));
        if (canStart) {
            mHandler.onWifiFound();
        }
    }

    /**
     * Switches Wi-Fi on when allowed, then sends onWifiFound at once if on a valid BSSID whose
     * SSID is preferred or if streams have already arrived. Otherwise it scans, asking for
     * location permission first when it is missing. When permission is denied or auto-enable is
     * off, startup proceeds on the current network. After every branch it requests extra SSIDs
     * from the server.
     */
    public void tryAutoStart() {

        if (mAutoEnableWifi) {
            mWifiManager.setWifiEnabled(true);
        }
        WifiInfo currentNetwork = mWifiManager.getConnectionInfo();
        String currentBSSID = currentNetwork.getBSSID();
        String currentSSID = unquoteSSIDIfNecessary(currentNetwork.getSSID());
        if (ToolKit.isValidBSSID(currentBSSID) && (getPreferredSSIDs().contains(currentSSID) || mPlayerStatus.hasReceivedStreams()))
            mHandler.onWifiFound();
        else {

            mContext.getApplicationContext();
            boolean isAppAllowedToAccessLocation = ToolKitExtended.hasPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION);
            if (isAppAllowedToAccessLocation) {
                if (mAutoEnableWifi) {
                    mWifiManager.setWifiEnabled(true);
                }
                Log.i("VOGOLive", "tryAutoStart: startWifiScan");
                startWifiScan();
            } else {
                if (mAutoEnableWifi) {
                    // The 500 ms delay makes the permission request run on a Timer thread after
                    // this call returns.
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            mPlayerStatus.askPermission(new PermissionHandler() {
                                @Override
                                public void onGranted() {
                                    Log.i(LOG_TAG, "tryAutoStart: startWifiScan");
                                    startWifiScan();
                                }

                                @Override
                                public void onDenied() {
                                    mHandler.onWifiFound();
                                }
                            }, Manifest.permission.ACCESS_COARSE_LOCATION, PERMISSION_ID_ACCESS_COARSE_LOCATION, mContext.getResources().getString(R.string.WifiScanPermissionRationale, MainPlayerFragment.getApplicationName(mContext)), "Wifi Scan Access");
                        }
                    }, 500);
                } else {
                    mHandler.onWifiFound();
                }
            }
        }

        // The URL carries the current time in seconds and the player token. Both outcomes mark the
        // server as answered and rerun autoConnect unless already on the target network, so a
        // failed request still lets startListeningAnyways proceed.
        long ts = System.currentTimeMillis() / 1000;
        String token = ToolKit.getPlayerConnector();
        String url = mBaseUrl + "/event/activessids/" + ts + "?api_token=" + token;

        ToolKitExtended.RequestHttp(url, mContext, new ToolKitExtended.StringRequestHandler() {
            @Override
            public void onResponse(String json) {
                m_bApiVogosportHasAnswered = true;
                try {
                    mSsidsJSON = new JSONArray(json);
                    Log.i(LOG_TAG, mBaseUrl + " ssids response !");
                } catch (Exception e) {
                    // JSON that fails to parse leaves the previous mSsidsJSON in place, because
                    // the assignment never happens.
                    Log.e(LOG_TAG, mBaseUrl + " ssids error: " + json);
                }
                if (!mPlayerStatus.isConnectedToVOGO()) {
                    autoConnect();
                }
            }

            @Override
            public void onError() {
                Log.e(LOG_TAG, mBaseUrl + " could not complete request");
                m_bApiVogosportHasAnswered = true;
                if (!mPlayerStatus.isConnectedToVOGO()) {
                    autoConnect();
                }
            }
        });
    }

    private BroadcastReceiver mRoamingReceiver;
    private BroadcastReceiver mWifiReceiver;

    /**
     * Starts RoamingService and registers two receivers on mContext. Scan results feed
     * onScanResultsAvailable; connectivity changes feed onConnectivityAction and then
     * updateNetworkState.
     */
    private void registerWifiServices() {
        Intent roamingServiceIntent = new Intent(mContext, RoamingService.class);
        mContext.startService(roamingServiceIntent);

        // Initialiser BroadcastReceiver pour recevoir les scans d'accessPoints
        mRoamingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                onScanResultsAvailable(c, intent);
            }
        };
        mContext.registerReceiver(mRoamingReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        // Reacts to connectivity changes
        mWifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                onConnectivityAction(c, intent);
                updateNetworkState();
            }
        };
        this.mContext.registerReceiver(this.mWifiReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * The receiver fields stay assigned after unregistering; start replaces them, and the
     * mIsStarted guard in stop prevents a second unregister.
     */
    private void unregisterWifiServices() {
        Intent roamingServiceIntent = new Intent(mContext, RoamingService.class);
        mContext.stopService(roamingServiceIntent);


        if (mWifiReceiver != null) {
            this.mContext.unregisterReceiver(this.mWifiReceiver);
        }
        if (mRoamingReceiver != null) {
            this.mContext.unregisterReceiver(this.mRoamingReceiver);
        }
    }

    @Override
    public void onWifiPopupFeatureConfigUpdate() {
        // Re-publishes the network state so the changed disconnect-on-quit setting is reflected.
        updateNetworkState();
    }

    /**
     * Signals that startup may continue. It is sent on reaching a preferred network, when the user
     * ignores the dialog, and when scanning or permission is unavailable.
     */
    interface EventHandler {
        void onWifiFound();
    }

    /**
     * Host-side status that tells whether connecting is still needed, plus a way to request
     * runtime permissions.
     */
    interface PlayerStatus {
        boolean hasReceivedStreams();

        boolean isConnectedToVOGO();

        void askPermission(PermissionHandler permissionHandler, String permission, Integer requestCode, String title, String message);
    }

    interface Logger {
        void log(String message);
    }

    /**
     * Result of PlayerStatus.askPermission; tryAutoStart scans when permission is granted and
     * proceeds without scanning when it is denied.
     */
    interface PermissionHandler {
        void onGranted();

        void onDenied();
    }
}
