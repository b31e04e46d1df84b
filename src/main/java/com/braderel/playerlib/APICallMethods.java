/*
 * Sends device and user data to the events server as JSON posts. Every body starts from
 * deviceJson's uuid and device type, and apiUrl builds every URL with the player connector as
 * token. The two per-event calls share postEventRegistration and differ only in their path.
 * Nothing waits for the answer, so callers get no result back; a JSON error is logged and that
 * post is skipped.
 */
package com.braderel.playerlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.braderel.coreplayer.ToolKit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls to the events server. Each posts its JSON asynchronously through ToolKit; the answer is
 * only logged, except createOrUpdateUser's, which ToolKit's default handler records as
 * "datasuccess".
 */
public class APICallMethods {
    private static final String LOG_TAG = APICallMethods.class.getSimpleName();

    /**
     * One stateless handler is shared by every call whose answer only needs logging.
     */
    private static final ToolKit.HttpAsyncTask.PostExecuteHandler LOG_RESULT_HANDLER = new ToolKit.HttpAsyncTask.PostExecuteHandler() {
        @Override
        public void onPostExecute(String result) {
            Log.d(LOG_TAG, "answer: " + result);
        }
    };

    /**
     * Appends the path and the token query to the base as given, with no slash added or removed:
     * base B, path "/user/createOrUpdateUser" and connector T give
     * "B/user/createOrUpdateUser?api_token=T".
     */
    private static String apiUrl(String baseUrl, String path) {
        return baseUrl + path + "?api_token=" + ToolKit.getPlayerConnector();
    }

    private static JSONObject deviceJson(Context context) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("uuid", ToolKit.GenerateUUID(context));
        json.put("deviceType", ToolKit.GetOSType());
        return json;
    }

    /**
     * Registers the device's push token with the default events server.
     */
    public static void registerForRemoteNotif(Context context, String fcmToken) {
        try {
            JSONObject json = deviceJson(context);
            // Here the token comes from the caller, while the per-event calls read the stored one.
            json.put("token", fcmToken);
            ToolKit.postJSONAsync(apiUrl(context.getString(R.string.events_server_url), "/notification/registerDevice"), json, LOG_RESULT_HANDLER);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "registerForRemoteNotif: " + e.getLocalizedMessage());
        }
    }

    /**
     * Asks the event's server to send the event's push notifications to this device. transition is
     * the geofence transition that triggered the call.
     */
    public static void registerForRemoteNotifForEvent(Context context, Integer eventId, int transition, String serverUrl) {
        postEventRegistration(context, eventId, transition, apiUrl(serverUrl, "/notification/registerDeviceForEvent"));
    }

    /**
     * Asks the event's server to stop sending the event's push notifications to this device.
     */
    public static void unregisterForRemoteNotifForEvent(Context context, Integer eventId, int transition, String serverUrl) {
        postEventRegistration(context, eventId, transition, apiUrl(serverUrl, "/notification/unregisterDeviceForEvent"));
    }

    private static void postEventRegistration(Context context, Integer eventId, int transition, String url) {
        try {
            JSONObject json = deviceJson(context);
            // JSONObject.put with a null value removes the key. So when the stored token is null
            // the body is sent without "token", and a null eventId is left out the same way.
            json.put("token", LocalStorageManager.getPreference(context, Preferences.DEVICE_TOKEN_KEY));
            json.put("eventId", eventId);
            json.put("transition", transition);
            ToolKit.postJSONAsync(url, json, LOG_RESULT_HANDLER);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "postEventRegistration: " + e.getLocalizedMessage());
        }
    }

    /**
     * Posts the terms form's stored values, with basic authentication when both credentials are
     * given. A successful answer is recorded as "datasuccess" in the shared preferences.
     */
    public static void createOrUpdateUser(Context context, String baseUrl, String basicAuthenLogin, String basicAuthenPassword) {
        // The same put rule holds here: a form value never stored reads as null, and its key is
        // left out of the body.
        SharedPreferences settings = context.getSharedPreferences("VogoTSharedPref", Context.MODE_PRIVATE);
        try {
            JSONObject json = deviceJson(context);
            json.put("email", settings.getString("email", null));
            json.put("zipcode", settings.getString("zipcode", null));
            json.put("birthday", settings.getString("birthday", null));
            json.put("sex", settings.getString("sex", null));
            json.put("deviceCountry", ToolKit.GetCountryCode());
            String url = apiUrl(baseUrl, "/user/createOrUpdateUser");
            // Basic authentication needs both credentials; with either one missing, the body is
            // posted without it.
            if (basicAuthenLogin != null && basicAuthenPassword != null)
                ToolKit.POSTBasicAuthent(url, basicAuthenLogin, basicAuthenPassword, json, context);
            else
                ToolKit.postJSONAsync(url, json, context);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "createOrUpdateUser: " + e.getLocalizedMessage());
        }
    }
}
