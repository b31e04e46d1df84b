/*
 * Persists the library's settings in one private SharedPreferences file, through typed save and
 * get helpers that every feature-specific accessor routes through. Event lists round-trip as a
 * Gson JSON string under a single key. Credentials, push notification texts and shape selection
 * settings are stored as plain values under keys from Preferences. Writes use apply(), so the next
 * read in the same process sees a value at once while the disk write finishes in the background.
 */
package com.braderel.playerlib;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;

public class LocalStorageManager {

    //Region Events
    public static void saveEvents(Context context, ArrayList<Event> events) {
        // The whole list is serialised into one JSON array string, which replaces whatever was
        // stored under the key before.
        Gson gson = new Gson();
        String json = gson.toJson(events);
        savePreference(context, Preferences.EVENTS_DATA_KEY, json);
    }

    public static Event[] getEvents(Context context) {
        // When nothing has been saved, getPreference yields an empty string and Gson returns null
        // for it, so callers get a null array rather than an empty one.
        String json = getPreference(context, Preferences.EVENTS_DATA_KEY);
        Gson gson = new Gson();
        return gson.fromJson(json, Event[].class);
    }
    //End Region

    //Region Preferences
    public static void savePreference(Context context, String key, int value) {
        // Every helper opens the same file name, and each save fetches its own Editor, so separate
        // saves become separate apply() batches.
        SharedPreferences.Editor preferences = context.getSharedPreferences("VogoTSharedPref", Context.MODE_PRIVATE).edit();
        if(preferences != null) {
            preferences.putInt(key, value);
            preferences.apply();
        }
    }

    public static void savePreference(Context context, String key, boolean value) {
        SharedPreferences.Editor preferences = context.getSharedPreferences("VogoTSharedPref", Context.MODE_PRIVATE).edit();
        if(preferences != null) {
            preferences.putBoolean(key, value);
            preferences.apply();
        }
    }

    public static void savePreference(Context context, String key, String value) {
        SharedPreferences.Editor preferences = context.getSharedPreferences("VogoTSharedPref", Context.MODE_PRIVATE).edit();
        if(preferences != null) {
            preferences.putString(key, value);
            preferences.apply();
        }
    }

    /**
     * Returns defaultValue for a key that was never written; a key stored under another type makes
     * getInt throw ClassCastException.
     */
    public static int getPreferenceInt(Context context, String key, int defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences("VogoTSharedPref", Context.MODE_PRIVATE);
        if(preferences != null) {
            return preferences.getInt(key, defaultValue);
        }
        else {
            return 0;
        }
    }

    /**
     * Missing keys read as false, so a flag that was never set counts as off.
     */
    public static boolean getPreferenceBool(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences("VogoTSharedPref", Context.MODE_PRIVATE);
        if(preferences != null) {
            return preferences.getBoolean(key, false);
        }
        else {
            return false;
        }
    }

    /**
     * Missing keys read as an empty string, which the wrappers below return unchanged.
     */
    public static String getPreference(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences("VogoTSharedPref", Context.MODE_PRIVATE);
        if(preferences != null) {
            return preferences.getString(key, "");
        }
        else {
            return "";
        }
    }
    //End Region

    //Region Vogo Email & Password Preferences
    public static String getVsUserEmail(Context context) {
        return getPreference(context, Preferences.VS_USER_EMAIL_KEY);
    }

    public static String getVsUserPassword(Context context) {
        return getPreference(context, Preferences.VS_USER_PASSWORD_KEY);
    }

    /**
     * Stores the pair as two independent string entries, each written by its own save call;
     * neither value is checked or transformed here.
     */
    public static void saveVsUserCredentials(Context context, String email, String password) {
        savePreference(context, Preferences.VS_USER_EMAIL_KEY, email);
        savePreference(context, Preferences.VS_USER_PASSWORD_KEY, password);
    }
    //End Region

    //Region Push Notification Preferences
    public static String getPushNotificationWelcomeTitle(Context context) {
        return getPreference(context, Preferences.PUSH_NOTIF_WELCOME_TITLE_KEY);
    }

    public static void savePushNotificationWelcomeTitle(Context context, String welcomeTitle) {
        savePreference(context, Preferences.PUSH_NOTIF_WELCOME_TITLE_KEY, welcomeTitle);
    }

    public static String getPushNotificationWelcomeMessage(Context context) {
        return getPreference(context, Preferences.PUSH_NOTIF_WELCOME_MESSAGE_KEY);
    }

    public static void savePushNotificationWelcomeMessage(Context context, String message) {
        savePreference(context, Preferences.PUSH_NOTIF_WELCOME_MESSAGE_KEY, message);
    }

    public static String getPushNotificationMessage(Context context) {
        return getPreference(context, Preferences.PUSH_NOTIF_MESSAGE_KEY);
    }

    public static void savePushNotificationMessage(Context context, String message) {
        savePreference(context, Preferences.PUSH_NOTIF_MESSAGE_KEY, message);
    }
    //End Region

    //Region Color Selection Mode
    public static boolean isPermanentDurationSelected(Context context) {
        return getPreferenceBool(context, Preferences.IS_PERMANENT_DURATION_SELECTED_KEY);
    }

    public static void setPermanentDurationSelected(Context context, boolean isPermanentDuration) {
        savePreference(context, Preferences.IS_PERMANENT_DURATION_SELECTED_KEY, isPermanentDuration);
    }

    /**
     * Falls back to Preferences.DURATION_TIME_MS_DEFAULT_VALUE_MS when no duration was saved,
     * unlike the shape getters, which default to 0.
     */
    public static int getDurationTimeMs(Context context) {
        return getPreferenceInt(context, Preferences.DURATION_TIME_MS_KEY, Preferences.DURATION_TIME_MS_DEFAULT_VALUE_MS);
    }

    public static void setDurationTimeMs(Context context, int durationTimeMs) {
        savePreference(context, Preferences.DURATION_TIME_MS_KEY, durationTimeMs);
    }

    /**
     * Returns 0 when no shape was saved, so 0 also serves as the unset value.
     */
    public static int getSelectedShape(Context context) {
        return getPreferenceInt(context, Preferences.SELECTED_SHAPE_KEY, 0);
    }

    public static void setSelectedShape(Context context, int shape) {
        savePreference(context, Preferences.SELECTED_SHAPE_KEY, shape);
    }

    /**
     * Reads the flag written by setSelectMode; it is false until first set.
     */
    public static boolean isInSelectMode(Context context) {
        return getPreferenceBool(context, Preferences.SHAPE_SELECTED_MODE_KEY);
    }

    public static void setSelectMode(Context context, boolean isSelectMode) {
        savePreference(context, Preferences.SHAPE_SELECTED_MODE_KEY, isSelectMode);
    }

    /**
     * Width and colour follow the same pattern: an int under its own key, 0 until saved.
     */
    public static int getSelectedWidth(Context context) {
        return getPreferenceInt(context, Preferences.SHAPE_SELECTED_WIDTH_KEY, 0);
    }

    public static void setSelectedWidth(Context context, int width) {
        savePreference(context, Preferences.SHAPE_SELECTED_WIDTH_KEY, width);
    }

    public static int getSelectedColor(Context context) {
        return getPreferenceInt(context, Preferences.SHAPE_SELECTED_COLOR_KEY, 0);
    }

    public static void setSelectedColor(Context context, int color) {
        savePreference(context, Preferences.SHAPE_SELECTED_COLOR_KEY, color);
    }
    //End Region
}
