/*
 * Keeps the player screen's settings in static fields that any activity or service reads and
 * writes directly. SyncPreferences ties part of them to a private preferences file. Its first call
 * in the process lays the stored values over the in-code defaults, and every call, that first one
 * included, writes the current values back. Lists are stored as JSON array strings.
 * checkUnlockDebug derives bWithDebugOptions from m_debugHash and runs again whenever the hash is
 * loaded.
 */
package com.braderel.playerlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Settings of the player's screen shared by its activities and services. The debug menu's choices
 * are kept in shared preferences by SyncPreferences; the others live for the process only.
 */
public class ConfigAppUi {
    private static final String LOG_TAG = ConfigAppUi.class.getSimpleName();

    private static final String PREFERENCES_NAME = "VogoConfigAppUi";
    private static final String DEBUG_HASH_KEY = "debugHash";
    private static final String DISPLAY_STATISTICS_OPTIONS_KEY = "displayStatisticsOptions";
    private static final String LOGGING_TO_FILE_KEY = "isLoggingToFile";
    private static final String LOG_FILTER_KEY = "logFilter";
    private static final String IPADDR_CONFIG_KEY = "ipaddrConfig";
    private static final String IPADDR_CONTENT_KEY = "ipaddrContent";
    private static final String VOGO_EVENTS_PROJECT_KEY = "vogoEventsProject";
    private static final String PREFERED_SSIDS_KEY = "preferedSSIDs";

    /**
     * The lowercase MD5 hex digest the debug menu's unlock entry must match.
     */
    private static final String UNLOCK_DEBUG_HASH = "273de17eb6e82e98316b24d548ea8f9d";

    /**
     * The default primary colour, as an Android ARGB value.
     */
    public static final int VOGO_BLUE = 0xFF0A8FD8;

    /**
     * The multicast address the configuration is listened for on, unless the caller gives another.
     */
    private static final String DEFAULT_LISTENING_IP = "234.0.1.98";

    /**
     * Set by checkUnlockDebug only; the debug menu shows its entries when true.
     */
    public static boolean bWithDebugOptions = false;
    /**
     * The lowercase MD5 hex digest of the text last entered in the debug menu's unlock prompt.
     */
    public static String m_debugHash = "";
    public static boolean isLoggingToFile = false;
    /**
     * The statistics options by debug menu group: content type (Video = 1, Audio = 3), channel
     * (all = 0, current = -1), time (FEC window, 0 = from start) and the option bits 1, 2 and 4.
     */
    public static int[] m_displayStatisticsOptions = {1, 0, 0, 0};
    /**
     * Statistics are shown when not 0.
     */
    public static int m_bDisplayStatistics = 0;
    public static String m_logFilter = "";
    public static String m_ipaddrConfig = DEFAULT_LISTENING_IP;
    public static String m_ipaddrContent = DEFAULT_LISTENING_IP;
    public static int m_vogoEventsProject = 0;
    public static boolean m_hasShownBackgroundNotification = false;

    public static boolean withSoftwareRoaming = false;
    /**
     * In dB: how much stronger another access point must be before roaming to it.
     */
    public static int roamingThreshold = 10;
    /**
     * In dBm.
     */
    public static int roamingMinLevel = -70;
    public static int currentRSSI = 0;
    /**
     * Whether the Wi-Fi connection dialog may still be shown.
     */
    public static boolean mAskAutoconnect = true;
    /**
     * Entries are "ssid" or "ssid//password".
     */
    public static String[] m_szPreferedSSIDs = new String[0];

    /**
     * A per-process flag, so a new process loads the stored settings again on its first
     * SyncPreferences call.
     */
    private static boolean sPreferencesLoaded = false;

    /**
     * Sets bWithDebugOptions from whether m_debugHash matches the unlock hash.
     */
    public static void checkUnlockDebug() {
        // Any mismatch, including a hash never entered, hides the debug entries.
        bWithDebugOptions = UNLOCK_DEBUG_HASH.equals(m_debugHash);
    }

    /**
     * The first call in the process loads the stored settings; every call then stores the current
     * ones.
     */
    public static void SyncPreferences(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Loading must come before saving; saving first would overwrite the stored settings with
        // the in-code defaults.
        if (!sPreferencesLoaded) {
            sPreferencesLoaded = true;
            loadPreferences(preferences);
        }
        savePreferences(preferences);
    }

    private static void loadPreferences(SharedPreferences preferences) {
        // Each current value is the default of its read, so a key never stored keeps the in-code
        // value. On a first run, for example, m_ipaddrConfig stays at the default multicast
        // address.
        m_debugHash = preferences.getString(DEBUG_HASH_KEY, m_debugHash);
        // Runs right after the hash is read, so the debug entries match the restored hash and not
        // the initial one.
        checkUnlockDebug();
        isLoggingToFile = preferences.getBoolean(LOGGING_TO_FILE_KEY, isLoggingToFile);
        m_logFilter = preferences.getString(LOG_FILTER_KEY, m_logFilter);
        m_ipaddrConfig = preferences.getString(IPADDR_CONFIG_KEY, m_ipaddrConfig);
        m_ipaddrContent = preferences.getString(IPADDR_CONTENT_KEY, m_ipaddrContent);
        m_vogoEventsProject = preferences.getInt(VOGO_EVENTS_PROJECT_KEY, m_vogoEventsProject);
        // A JSONException here stops the rest of this block. A malformed options string leaves the
        // SSIDs unread, while the values loaded above are kept.
        try {
            String options = preferences.getString(DISPLAY_STATISTICS_OPTIONS_KEY, null);
            if (options != null) {
                JSONArray array = new JSONArray(options);
                // Copies only as many entries as both arrays hold. A stored "[3,-1,0]" changes the
                // first three options and keeps the fourth; extra stored entries are ignored.
                for (int i = 0; i < array.length() && i < m_displayStatisticsOptions.length; i++)
                    m_displayStatisticsOptions[i] = array.getInt(i);
            }
            String ssids = preferences.getString(PREFERED_SSIDS_KEY, null);
            if (ssids != null) {
                JSONArray array = new JSONArray(ssids);
                // The list is swapped in only once every entry is read, so a read that fails
                // partway leaves the previous list whole.
                String[] preferedSSIDs = new String[array.length()];
                for (int i = 0; i < array.length(); i++)
                    preferedSSIDs[i] = array.getString(i);
                m_szPreferedSSIDs = preferedSSIDs;
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "SyncPreferences: stored settings unreadable: " + e.getLocalizedMessage());
        }
    }

    private static void savePreferences(SharedPreferences preferences) {
        // Builds both lists as JSON array strings, the form loadPreferences parses back.
        JSONArray options = new JSONArray();
        for (int option : m_displayStatisticsOptions)
            options.put(option);
        JSONArray ssids = new JSONArray();
        for (String ssid : m_szPreferedSSIDs)
            ssids.put(ssid);

        // All keys go in one edit. apply writes the file in the background, so this returns before
        // the write is done.
        preferences.edit()
                .putString(DEBUG_HASH_KEY, m_debugHash)
                .putBoolean(LOGGING_TO_FILE_KEY, isLoggingToFile)
                .putString(LOG_FILTER_KEY, m_logFilter)
                .putString(IPADDR_CONFIG_KEY, m_ipaddrConfig)
                .putString(IPADDR_CONTENT_KEY, m_ipaddrContent)
                .putInt(VOGO_EVENTS_PROJECT_KEY, m_vogoEventsProject)
                .putString(DISPLAY_STATISTICS_OPTIONS_KEY, options.toString())
                .putString(PREFERED_SSIDS_KEY, ssids.toString())
                .apply();
    }
}
