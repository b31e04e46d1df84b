/*
 * Static helpers for the player SDK: a blocking JSON POST with optional basic authentication, and
 * an AsyncTask that runs it off the main thread and passes the response text to a callback.
 * Further helpers describe the device, locale, app version and Wi-Fi link, and a few format
 * strings, times and timers. The POST never throws to its caller: any exception or non-200 reply
 * yields an empty string, which the default callback fails to parse as JSON and only logs. One
 * private SharedPreferences file holds a per-install identifier and a success flag.
 */
package com.braderel.coreplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.text.format.Formatter;
import android.util.Base64;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Timer;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ToolKit {

    /**
     * Expects execute(url, json) with a String URL first and a JSONObject body second; the casts
     * in doInBackground throw otherwise.
     */
    public static class HttpAsyncTask extends AsyncTask<Object, Void, String> {
        public interface PostExecuteHandler {
            public void onPostExecute(String result);
        }

        PostExecuteHandler mHandler = null;
        public HttpAsyncTask(PostExecuteHandler handler) {
            mHandler = handler;
        }

        /**
         * Writes a flag to shared preferences when the response parses and has a "data" key; an
         * empty result from a failed POST throws JSONException and is only logged.
         */
        public static class DefaultPostExecuteHandler implements PostExecuteHandler {
            Context mContext = null;
            public DefaultPostExecuteHandler(Context context) {
                mContext = context;
            }

            @Override
            public void onPostExecute(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.has("data")) {

                        SharedPreferences sharedPref = mContext.getSharedPreferences("VogoTSharedPref", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString("datasuccess", "datasuccess");
                        editor.commit();
                    }
                } catch (JSONException e) {
                    Log.i(LOG_TAG, "onPostExecute / json parsing failed");

                }
            }
        }

        /**
         * Set by POSTBasicAuthent before execute; the Authorization header is sent only when both
         * are non-null.
         */
        String basicAuthenLogin = null;
        String basicAuthenPassword = null;

        @Override
        protected String doInBackground(Object... params) {
            String url = (String) params[0];
            JSONObject json = (JSONObject) params[1];
            String result = (basicAuthenLogin != null && basicAuthenPassword != null) ?
                    ToolKit.POST(url, json, basicAuthenLogin, basicAuthenPassword) :
                    ToolKit.POST(url, json);
            return result;
        }

        /**
         * AsyncTask calls this on the main thread after doInBackground, so the handler may touch
         * the UI.
         */
        protected void onPostExecute(String result) {
            mHandler.onPostExecute(result);
        }
    }

    private static final String LOG_TAG = ToolKit.class.getSimpleName();

    /**
     * readLine strips line terminators, so multi-line bodies come back joined without newlines.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        while ((line = bufferedReader.readLine()) != null)
            result += line;
        inputStream.close();
        return result;
    }

    public static String getPlayerConnector() {
        // The native call may return null; callers always get a string.
        String result = JNILoader.nativePlayerConnector();
        if (result == null)
            result = "";
        return result;
    }

    public static String POST(String url, JSONObject json) {
        return POST(url, json, null, null);
    }

    public static String POST(String url, JSONObject json, String basicAuthenLogin, String basicAuthenPassword) {
        InputStream inputStream = null;
        String result = "";
        Log.d(LOG_TAG, "POST to : " + url + " - JSON: " + json.toString());
        try {
            URL connectUrl = new URL(url);
            // The connection is wrapped for Firebase Performance monitoring and is still used as a
            // plain HttpURLConnection.
            HttpURLConnection urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(connectUrl.openConnection());

            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setUseCaches(false);
            // Connect and read each time out after 10 seconds; a timeout lands in the catch and
            // yields an empty result.
            urlConnection.setConnectTimeout(10000); //set timeout to 10 seconds
            urlConnection.setReadTimeout(10000);

            //accept json response
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            if (basicAuthenLogin != null && basicAuthenPassword != null) {
                String basicAuthenTicket = basicAuthenLogin + ":" + basicAuthenPassword;
                // NO_WRAP keeps the encoded credentials on one line, as a header value requires;
                // getBytes uses the platform default charset.
                String basicAuth = "Basic " + Base64.encodeToString(basicAuthenTicket.getBytes(), Base64.NO_WRAP);
                urlConnection.setRequestProperty("Authorization", basicAuth);
            }
            urlConnection.connect();

            OutputStream out = urlConnection.getOutputStream();
            out.write(json.toString().getBytes("UTF-8"));
            out.close();

            // Only status 200 is read, so any other code, including other 2xx codes, leaves the
            // result empty.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                inputStream = urlConnection.getInputStream();
                result = convertInputStreamToString(inputStream);
            } else {
                Log.i(LOG_TAG, "failed request:" + urlConnection.getResponseMessage());
                System.out.println();
            }
        } catch (Exception e) {
            // Every exception, from a malformed URL to an I/O error, is reported to the caller as
            // an empty string.
            Log.i(LOG_TAG, "failed exception :" + e.getLocalizedMessage());
        }
        Log.i(LOG_TAG, "result :" + result);

        return result;
    }

    public static void POSTBasicAuthent(String url, String basicAuthenLogin, String basicAuthenPassword, JSONObject json, Context context) {
        HttpAsyncTask httpAsyncTask = new ToolKit.HttpAsyncTask(new ToolKit.HttpAsyncTask.DefaultPostExecuteHandler(context));
        httpAsyncTask.basicAuthenLogin = basicAuthenLogin;
        httpAsyncTask.basicAuthenPassword = basicAuthenPassword;
        httpAsyncTask.execute(url, json);
    }

    public static void postJSONAsync(String url, JSONObject json, Context context) {
        new HttpAsyncTask(new HttpAsyncTask.DefaultPostExecuteHandler(context)).execute(url, json);
    }

    public static void postJSONAsync(String url, JSONObject json, HttpAsyncTask.PostExecuteHandler handler) {
        new HttpAsyncTask(handler).execute(url, json);
    }

    /**
     * Creates a random UUID on the first call and stores it, so later calls return the same value;
     * commit writes synchronously.
     */
    public static String GenerateUUID(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("VogoTSharedPref", Context.MODE_PRIVATE);
        String token = sharedPref.getString("deviceid", null);

        if (token == null) {
            token = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("deviceid", token);
            editor.commit();
        }
        return token;
    }

    public static String capitalize(String s) {
        // Only the first character changes: "abc" becomes "Abc".
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public static String GetDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The check is case-sensitive: maker "acme" with model "Acme X1" gives "Acme Acme X1".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    public static String GetBundleVersion(Context context) {
        String version = "";

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }

    public static String GetOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String GetVersionName(Context context) {
        // A version name set on ConfigApp takes precedence over the "sdk-" prefixed resource
        // string.
        if (ConfigApp.sVersionName == null)
            return "sdk-" + context.getResources().getString(R.string.vogo_version_name);
        return ConfigApp.sVersionName;
    }

    public static String GetOSType() {
        return "Android";
    }

    public static String GetCountryCode() {
        // Returns the whole locale string, such as "fr_FR", with language and country, not only a
        // country code.
        return Locale.getDefault().toString();
    }

    public static String sanitizeString(String string) {
        // Keeps only ASCII letters and digits: "Wi-Fi 5G!" becomes "WiFi5G".
        return string.replaceAll("[^A-Za-z0-9]", "");
    }

    public static boolean isValidBSSID(String bssid) {
        return (bssid != null && bssid.isEmpty() == false && bssid.equals("00:00:00:00:00:00") == false);
    }

    public static String timeSinceEpochToString(Long time_since_epoch_ms) {
        // Formats in the default time zone and drops the date; a null argument throws on unboxing.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        Date date = new Date(time_since_epoch_ms);
        return sdf.format(date);
    }

    public static String durationMsToString(Long duration_ms) {
        // 125000 ms gives 2 min and 5 s, shown as "2:05"; hours are not split out, so 3725000
        // gives "62:05", and leftover milliseconds are truncated.
        long min = duration_ms / (60 * 1000);
        long sec = (duration_ms % (60 * 1000)) / 1000;
        return String.format(Locale.getDefault(), "%d:%02d", min, sec);
    }


    public static int ieee80211_frequency_to_channel(int frequency) {
        // 2484 MHz is off the 5 MHz grid; the formula below would give (2484 - 2407) / 5 = 15.
        if (frequency == 2484)
            return 14;

        // In the 2.4 GHz band (2412 - 2407) / 5 = 1; above it, 5180 / 5 - 1000 = 36.
        return (frequency < 2484) ? ((frequency - 2407) / 5) : frequency / 5 - 1000;
    }

    public static String convertCStringToJniSafeString(byte[] bytes) {
        String result = "";
        try {
            // Malformed UTF-8 sequences become replacement characters rather than failing; the
            // catch only covers the charset lookup.
            result = new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            Log.e(LOG_TAG, "Couldn't convert the jbyteArray to jstring");
        }
        return result;
    }

    /**
     * Always returns null, so callers write timer = cleanAndPurge(timer) to drop their reference;
     * purge clears cancelled tasks from the queue.
     */
    public static Timer cleanAndPurge(Timer timer) {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        return timer;
    }

    /**
     * Fields start at zero and empty strings, and keep those values when no valid connection is
     * found.
     */
    public static class VOGOWifiInfo {
        public int m_iWifiRssi ;
        public int m_iWifiLinkspeed;
        public String m_szSSID;
        public String m_szBSSID;
        public String m_szDetailsBSSID;
        public String m_szIpAdress;

        public VOGOWifiInfo(){
            m_iWifiRssi = 0;
            m_iWifiLinkspeed = 0;
            m_szSSID = "";
            m_szBSSID = "";
            m_szDetailsBSSID = "";
            m_szIpAdress = "";
        }
    }

    public static VOGOWifiInfo getVOGOWifiInfo(WifiInfo wifiInfo) {

        VOGOWifiInfo vogoWifiInfo = new VOGOWifiInfo();

        // Fields are filled only when the Wi-Fi info has a non-empty, non-zero BSSID; otherwise
        // the defaults are returned.
        if (wifiInfo != null && ToolKit.isValidBSSID(wifiInfo.getBSSID()))
        {
            vogoWifiInfo.m_iWifiRssi = wifiInfo.getRssi();
            vogoWifiInfo.m_iWifiLinkspeed = wifiInfo.getLinkSpeed();
            // Converts the int IPv4 address into dotted form.
            vogoWifiInfo.m_szIpAdress =  Formatter.formatIpAddress(wifiInfo.getIpAddress());
            vogoWifiInfo.m_szSSID = wifiInfo.getSSID();
            vogoWifiInfo.m_szBSSID = wifiInfo.getBSSID();
            // A channel label such as "Ch36", derived from the frequency.
            vogoWifiInfo.m_szDetailsBSSID = "Ch"+ToolKit.ieee80211_frequency_to_channel(wifiInfo.getFrequency());

        }
        return vogoWifiInfo;
    }

    private void listNics() {
        try {
            // Logs each network interface and each of its addresses at debug level; any exception
            // ends the listing silently.
            Enumeration nets = NetworkInterface.getNetworkInterfaces();

            while (nets.hasMoreElements()) {
                NetworkInterface nic = (NetworkInterface) nets.nextElement();
                Log.d(LOG_TAG, "NICS: " + nic.toString());
                Enumeration addresses = nic.getInetAddresses();

                InetAddress iNetAddress;
                while (addresses.hasMoreElements()) {
                    iNetAddress = (InetAddress) addresses.nextElement();
                    Log.d(LOG_TAG, "NICS iNetAddress: " + iNetAddress.toString());
                }
            }
        } catch (Exception e) {
        }
    }
}
