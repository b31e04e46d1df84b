/*
 * Collects the stateless helpers the player's screens call: dialogs that report back through the
 * small callback interfaces declared here, conversions between Windows and Android colours,
 * parsing of the events' local date strings, loading drawables from files or from resources named
 * after them, and a GET request that answers on the main thread. Nothing here keeps state between
 * calls. The notification texts come from LocalStorageManager, and the permission and location
 * checks come from LocationService. The dialog helpers need a context that can show a window.
 */
package com.braderel.playerlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.util.Patterns;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.braderel.coreplayer.ToolKit;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers of the player's screen: dialogs, colours, dates, drawables, notifications' texts
 * and HTTP requests.
 */
public class ToolKitExtended extends ToolKit {
    private static final String LOG_TAG = ToolKitExtended.class.getSimpleName();

    /**
     * The format of the events' start and end times, in the device's time zone.
     */
    private static final String EVENT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * The push notification type of the welcome message; other types are marker types.
     */
    public static final String notification_welcome_key = "welcome";

    public interface StringSetter {
        void setString(String value);
    }

    public interface ConnectionHandler {
        void onOk();

        void onError();
    }

    /**
     * Answer of RequestHttp, always delivered on the main thread.
     */
    public interface StringRequestHandler {
        void onResponse(String response);

        void onError();
    }

    /**
     * Maps an item to another of the same type; map uses it for strings only.
     */
    public interface IFunction<T> {
        T apply(T item);
    }

    public interface IPredicate<T> {
        boolean apply(T item);
    }

    public static boolean isValidEmail(String email) {
        // The null check comes first, so null gives false instead of reaching the matcher.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Shows a dialog with the message and an OK button.
     */
    public static void BasicError(String title, String message, Context context) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Asks for a text starting from initialValue; OK hands it to the setter, Cancel drops it.
     */
    public static void PromptString(Context context, final StringSetter setter, String title, String initialValue) {
        // Created fresh for each prompt; the listener captures it and reads the text only when OK
        // is pressed.
        final EditText input = new EditText(context);
        input.setSingleLine(true);
        input.setText(initialValue);
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel or back calls nothing, so the setter is never told that the
                        // prompt was dropped.
                        setter.setString(input.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * The lowercase hex MD5 digest of the UTF-8 bytes of value.
     */
    public static String MD5(String value) throws NoSuchAlgorithmException {
        // MD5 always yields 16 bytes, so the result is always 32 characters long.
        byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        // %02x on a byte formats its unsigned value with a leading zero: -1 gives ff and 10 gives
        // 0a.
        for (byte b : digest)
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /**
     * Windows colours are 0x00BBGGRR and carry no alpha, so the Android colour is opaque. For
     * example 0x00FF8040 gives 0xFF4080FF.
     */
    public static int WindowToAndroidColor(int windowColor) {
        // Only the low 24 bits are read, so anything in the top byte is ignored.
        int red = windowColor & 0xFF;
        int green = (windowColor >> 8) & 0xFF;
        int blue = (windowColor >> 16) & 0xFF;
        return Color.rgb(red, green, blue);
    }

    /**
     * The alpha is dropped: 0xFF4080FF gives 0x00FF8040.
     */
    public static int AndroidToWindowColor(int androidColor) {
        // Inverse of WindowToAndroidColor apart from alpha: a round trip returns the colour with
        // alpha forced to 0xFF.
        return Color.red(androidColor) | (Color.green(androidColor) << 8) | (Color.blue(androidColor) << 16);
    }

    private static Date parseEventDate(String date) throws ParseException {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe;
        // Locale.US keeps the digits ASCII whatever the device language, and the default time zone
        // applies.
        return new SimpleDateFormat(EVENT_DATE_FORMAT, Locale.US).parse(date);
    }

    /**
     * Whether now lies between hoursBeforeStart hours before start and end, both included. An
     * unreadable date gives false.
     */
    public static boolean isInRightTime(int hoursBeforeStart, String start, String end) {
        try {
            long now = System.currentTimeMillis();
            // Multiplying in long keeps large hour counts from overflowing int: 2 hours gives
            // 7,200,000 ms, so an event starting at 20:00:00 is in time from 18:00:00 on.
            long from = parseEventDate(start).getTime() - hoursBeforeStart * 3600L * 1000L;
            // && short-circuits, so the end is parsed only once now has passed the lower bound; in
            // either case an unreadable end gives false.
            return from <= now && now <= parseEventDate(end).getTime();
        } catch (ParseException e) {
            Log.e(LOG_TAG, "isInRightTime: " + e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * The milliseconds from now to end, negative once end is past. An unreadable date gives 0.
     */
    public static long getDifferenceDate(String end, Date now) {
        try {
            // For an end one hour after now this gives 3,600,000; a parse failure also returns 0.
            return parseEventDate(end).getTime() - now.getTime();
        } catch (ParseException e) {
            Log.e(LOG_TAG, "getDifferenceDate: " + e.getLocalizedMessage());
            return 0;
        }
    }

    /**
     * Looks a drawable up by the file name of path, without its extension: "icons/logo.png" finds
     * R.drawable.logo. Gives defaultResId when path is empty or names no drawable.
     */
    public static int getResourceIdFromPath(Context context, String path, int defaultResId) {
        if (path == null || path.isEmpty())
            return defaultResId;
        // getName drops the folders, so "a/b/logo.png" and "logo.png" both look up logo.
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading dot, so ".logo" is looked up whole; a name without a dot is used
        // unchanged.
        if (dot > 0)
            name = name.substring(0, dot);
        // getIdentifier answers 0 when no drawable of that name exists in this package, hence the
        // fallback.
        int resId = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        return resId != 0 ? resId : defaultResId;
    }

    /**
     * The image of the file at path, or else the drawable its name finds; null when neither.
     */
    public static Drawable getDrawable(Context context, String path) {
        return getDrawable(context, 0, path, null);
    }

    /**
     * The image of the file at path, read at most maxPx wide and high when maxPx is given, or else
     * the drawable its name finds, or else defaultResId's drawable (null for 0).
     */
    public static Drawable getDrawable(Context context, int defaultResId, String path, Integer maxPx) {
        if (path != null && !path.isEmpty()) {
            // A path that is not an existing file skips decoding and goes straight to the name
            // lookup.
            if (new File(path).isFile()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                if (maxPx != null) {
                    // This first decode only reads the size into outWidth and outHeight and
                    // returns no bitmap.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, options);
                    int sampleSize = 1;
                    // Doubles the sample size until the longer side fits: 3000x2000 with maxPx
                    // 1000 tries 1 (3000), then 2 (1500), then 4 (750), so the image is read at
                    // about 750x500.
                    while (Math.max(options.outWidth, options.outHeight) / sampleSize > maxPx)
                        sampleSize *= 2;
                    // Fresh options turn inJustDecodeBounds off for the real decode.
                    options = new BitmapFactory.Options();
                    options.inSampleSize = sampleSize;
                }
                Bitmap bitmap = BitmapFactory.decodeFile(path, options);
                // A file that fails to decode falls through to the resource lookup instead of
                // returning null.
                if (bitmap != null)
                    return new BitmapDrawable(context.getResources(), bitmap);
            }
            // The default here is 0, so a miss falls through to defaultResId below instead of
            // returning early.
            int resId = getResourceIdFromPath(context, path, 0);
            if (resId != 0)
                return ContextCompat.getDrawable(context, resId);
        }
        return defaultResId != 0 ? ContextCompat.getDrawable(context, defaultResId) : null;
    }

    /**
     * Null gives null. A drawable without a size is drawn on a 1x1 bitmap.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null)
            return null;
        // A BitmapDrawable that has a bitmap is returned without drawing; any other drawable is
        // rendered at its intrinsic size.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
            return ((BitmapDrawable) drawable).getBitmap();
        // The intrinsic size is -1 for drawables that have none, such as a plain colour, so it is
        // clamped to at least 1.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds must be set before draw, or the drawable draws into whatever bounds it had
        // before.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * A copy of bitmap framed by borderPx pixels of color on each side.
     */
    public static Bitmap addBorder(Bitmap bitmap, int borderPx, int color) {
        // The config falls back to ARGB_8888 when getConfig gives null. A 100x50 bitmap with
        // borderPx 4 gives a 108x58 result.
        Bitmap bordered = Bitmap.createBitmap(bitmap.getWidth() + 2 * borderPx, bitmap.getHeight() + 2 * borderPx, bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bordered);
        // The whole canvas is filled first, so the border colour also shows through the source's
        // transparent pixels.
        canvas.drawColor(color);
        canvas.drawBitmap(bitmap, borderPx, borderPx, null);
        return bordered;
    }

    /**
     * The title and message the host application set for this type of push notification; an unset
     * part is "".
     */
    public static String[] getNotifOverrideInfos(Context context, String type) {
        // equals is called on the constant, so a null type takes the generic branch without
        // throwing.
        if (notification_welcome_key.equals(type))
            return new String[]{LocalStorageManager.getPushNotificationWelcomeTitle(context), LocalStorageManager.getPushNotificationWelcomeMessage(context)};
        // Every type other than welcome gets an empty title and the same stored message.
        return new String[]{"", LocalStorageManager.getPushNotificationMessage(context)};
    }

    /**
     * The default title (the application's name) and message for this type of push notification.
     */
    public static String[] getNotifInfos(Context context, String type) {
        // The application's label from its manifest, read again on each call.
        String title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        if (notification_welcome_key.equals(type))
            return new String[]{title, "Welcome! You will be notified of this event's highlights."};
        return new String[]{title, "A new highlight is available. Tap to watch it."};
    }

    public static List<String> map(List<String> list, IFunction<String> function) {
        // Builds a new list in input order; the input list is not modified here.
        List<String> result = new ArrayList<>();
        for (String item : list)
            result.add(function.apply(item));
        return result;
    }

    public static <T> List<T> filter(List<T> list, IPredicate<T> predicate) {
        // Keeps the matching items, in their original order, in a new list.
        List<T> result = new ArrayList<>();
        for (T item : list) {
            if (predicate.apply(item))
                result.add(item);
        }
        return result;
    }

    public static boolean hasPermission(Context context, String permission) {
        return LocationService.hasPermissions(context, new String[]{permission});
    }

    /**
     * With location services on, onOk runs at once. Otherwise a dialog offers the location
     * settings: on return to the activity, onOk runs if they were turned on and onError if not;
     * refusing the dialog runs onError.
     */
    public static void promptToEnableLocation(final Activity activity, final ConnectionHandler handler) {
        // When location is already on, onOk runs before this method returns and no dialog appears.
        if (LocationService.isLocationEnabled(activity)) {
            handler.onOk();
            return;
        }
        // The dialog is not cancelable, so back cannot close it; one of the two buttons must
        // choose a path.
        new AlertDialog.Builder(activity)
                .setTitle("Location")
                .setMessage("Finding the venue's Wi-Fi needs the location services. Please turn them on.")
                .setCancelable(false)
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final Application application = activity.getApplication();
                        // Registered before the settings screen opens so that the return to this
                        // activity is caught; the identity check ignores the resumes of other
                        // activities.
                        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                            @Override
                            public void onActivityResumed(Activity resumed) {
                                if (resumed != activity) return;
                                // Unregistered on the first matching resume, so the handler runs
                                // once and later resumes do nothing.
                                application.unregisterActivityLifecycleCallbacks(this);
                                if (LocationService.isLocationEnabled(activity))
                                    handler.onOk();
                                else
                                    handler.onError();
                            }

                            @Override
                            public void onActivityCreated(Activity a, Bundle savedInstanceState) {}

                            @Override
                            public void onActivityStarted(Activity a) {}

                            @Override
                            public void onActivityPaused(Activity a) {}

                            @Override
                            public void onActivityStopped(Activity a) {}

                            @Override
                            public void onActivitySaveInstanceState(Activity a, Bundle outState) {}

                            @Override
                            public void onActivityDestroyed(Activity a) {}
                        });
                        // Leaving the location settings screen resumes the activity, which fires
                        // the check above.
                        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.onError();
                    }
                })
                .show();
    }

    /**
     * GETs url on a background thread and answers on the main thread: onResponse with the body
     * of a 200 answer, onError for any other status or a failure.
     */
    public static void RequestHttp(String url, Context context, final StringRequestHandler handler) {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                // Declared outside the try so that finally can disconnect it whatever happens.
                HttpURLConnection urlConnection = null;
                try {
                    // The Firebase performance library wraps the connection so the request is
                    // traced; a URL of another scheme fails the cast, and the catch turns that
                    // into onError.
                    urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(params[0]).openConnection());
                    urlConnection.setRequestMethod("GET");
                    // Caches are off so each call reaches the server; connecting and reading each
                    // wait at most 10 seconds.
                    urlConnection.setUseCaches(false);
                    urlConnection.setConnectTimeout(10000);
                    urlConnection.setReadTimeout(10000);
                    // Only 200 counts: another success code such as 204 also returns null and so
                    // leads to onError.
                    if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        Log.i(LOG_TAG, "RequestHttp failed: " + urlConnection.getResponseMessage());
                        return null;
                    }
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                    StringBuilder body = new StringBuilder();
                    String line;
                    // readLine strips line endings and each line gets '\n' back, so CRLF bodies
                    // come out with LF and a non-empty body always ends with a newline.
                    while ((line = reader.readLine()) != null)
                        body.append(line).append('\n');
                    reader.close();
                    return body.toString();
                } catch (Exception e) {
                    // Any failure, including a malformed URL or a timeout, becomes null and so
                    // onError.
                    Log.i(LOG_TAG, "RequestHttp failed: " + e.getLocalizedMessage());
                    return null;
                } finally {
                    if (urlConnection != null)
                        urlConnection.disconnect();
                }
            }

            @Override
            protected void onPostExecute(String result) {
                // Runs on the main thread, so both handler methods may touch views; null is the
                // failure marker from doInBackground.
                if (result != null)
                    handler.onResponse(result);
                else
                    handler.onError();
            }
        }.execute(url);
    }
}
