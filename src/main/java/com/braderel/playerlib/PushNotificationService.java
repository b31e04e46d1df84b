/*
 * Receives Firebase Cloud Messaging data messages for the library and turns them into either
 * geofence monitoring or a system notification. The static init registers a separate FirebaseApp,
 * fetches the device token and hands it to the server and to local storage. The system later
 * creates a service instance that reaches onMessageReceived. That instance shares the static
 * manager and permission flag set by init, and rebuilds the manager if it is missing. Marker
 * messages are parsed to JSON, titled from stored override or default texts, and posted with a
 * PendingIntent that opens MainPlayer with the event's extras.
 */
package com.braderel.playerlib;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public class PushNotificationService extends FirebaseMessagingService {
    /**
     * init registers its FirebaseApp under this name so the host app's default Firebase instance
     * is left as it is, and looks the name up before creating it.
     */
    static final String FIREBASE_APP_NAME = "secondary";
    final String CHANNEL_ID = "VOGO_NOTIFICATION_ID";
    final String CHANNEL_NAME = "Vogo Events Channel";
    /**
     * onMessageReceived handles only data messages whose "category" equals this value; any other
     * message is simply passed on to the superclass.
     */
    final String VOGO_SDK_CATEGORY = "vogoSDKNotification";
    /**
     * Static so that the manager built in init is visible to the service instance the system
     * creates for incoming messages; it is null in a process where init has not run yet.
     */
    public static VogoNotificationManager vogoNotificationManager;
    /**
     * Kept from init so initVogoNotifManagerIfNecessary can rebuild the manager with the same
     * setting; stays false in a process where init never ran.
     */
    public static boolean checkPermissions;
    NotificationManager mNotificationManager;

    @Override
    public void onNewToken(@NonNull  String token) {
        super.onNewToken(token);
    }

    public static void setPushNotificationWelcomeTitle(Context context, String welcome_notif_title) {
        LocalStorageManager.savePushNotificationWelcomeTitle(context, welcome_notif_title);
    }

    public static void setPushNotificationWelcomeMessage(Context context, String welcome_notif_message) {
        LocalStorageManager.savePushNotificationWelcomeMessage(context, welcome_notif_message);
    }

    public static void setPushNotificationMessage(Context context, String notif_message) {
        LocalStorageManager.savePushNotificationMessage(context, notif_message);
    }

    /**
     * Replaces the static manager on every call, then fetches the token asynchronously, so
     * registration with the server happens some time after this method returns.
     */
    public static void init(Context context, String appId, String projectId, String apiKey, boolean checkPermissions) {
        vogoNotificationManager = new VogoNotificationManager(context, checkPermissions);
        PushNotificationService.checkPermissions = checkPermissions;
        FirebaseOptions options = new FirebaseOptions.Builder()
            .setApiKey(apiKey)
            .setApplicationId(appId)
            .setProjectId(projectId)
            .build();

        // check that a Firebase app with the given name has not already been created
        boolean fireBaseSecondaryCreated = false;
        FirebaseApp app = null;
        // FirebaseApp.initializeApp throws when the name is already in use, so a second call to
        // init reuses the app created by the first one.
        List<FirebaseApp> apps = FirebaseApp.getApps(context);
        for (FirebaseApp firebaseApp : apps) {
            if (firebaseApp.getName().equals(FIREBASE_APP_NAME)) {
                app = firebaseApp;
                fireBaseSecondaryCreated = true;
                break;
            }
        }

        // maybe initialize secondary app
        if (!fireBaseSecondaryCreated) {
            app = FirebaseApp.initializeApp(context, options, FIREBASE_APP_NAME);
        }

        // get firebase messaging instance with given app
        FirebaseMessaging firebaseMessaging;
        // Falls back to the default Firebase instance only if no named app could be obtained.
        if (app != null) {
            firebaseMessaging = app.get(FirebaseMessaging.class);
        } else {
            firebaseMessaging = FirebaseMessaging.getInstance();
        }

        // get device token and register for remote notifications
        firebaseMessaging.getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                // On failure the error is logged and nothing is registered or stored; a later init
                // call retries.
                if (!task.isSuccessful()) {
                    Log.w("Notif error", "Fetching FCM 0registration token failed", task.getException());
                    return;
                }

                // Get new FCM registration token
                String deviceToken = task.getResult();
                // The token goes to the server first and is then saved under DEVICE_TOKEN_KEY for
                // later reads.
                APICallMethods.registerForRemoteNotif(context, deviceToken);
                LocalStorageManager.savePreference(context, Preferences.DEVICE_TOKEN_KEY, deviceToken);
                Log.d("Notif onComplete", "FCM registration token received");
            }
        });
    }

    public static void onRequestPermissionsResult(Context context, int requestCode, String[] permissions, int[] grantResults) {
        // Passes the static manager, which is null if init was never called in this process.
        PermissionsManager.onRequestPermissionsResult(context, requestCode, permissions, grantResults, vogoNotificationManager);
    }

    /**
     * The system can start this service in a fresh process without init, so any use of the manager
     * here must go through this check first.
     */
    public void initVogoNotifManagerIfNecessary() {
        if (vogoNotificationManager == null) {
            vogoNotificationManager = new VogoNotificationManager(getApplicationContext(), checkPermissions);
        }
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        String category = message.getData().get("category");
        if (category != null && category.equals(VOGO_SDK_CATEGORY)) {
            String events = message.getData().get("events");
            String marker = message.getData().get("marker");
            String serverUrl = message.getData().get("server_url");
            buildNotification(events, marker, serverUrl);
        }
        // The superclass is still called after the library's own handling, for every message.
        super.onMessageReceived(message);
    }

    /**
     * Non-empty "events" always win: the message then only drives geofence monitoring. A "marker"
     * is used only when events are null or empty, and with neither present nothing happens.
     */
    private void buildNotification(String events, String marker, String serverUrl) {
        if (events != null && !events.isEmpty()) {
            initVogoNotifManagerIfNecessary();
            vogoNotificationManager.monitorGeofences(events, serverUrl);
        }
        else {
            if (marker != null) {
                // A malformed marker yields null JSON. The json.getString below then throws inside
                // the try, title stays null and no notification is posted, although buildIntent
                // has already built the launch-app intent.
                JSONObject json = getJsonFromString(marker);
                PendingIntent intent = buildIntent(json);
                String message = null;
                String title = null;
                int effectType = 0;
                String type = null;

                try {
                    type = json.getString("type");
                    String []overrideInfos = ToolKitExtended.getNotifOverrideInfos(getApplicationContext(), type);
                    String []defaultInfos = ToolKitExtended.getNotifInfos(getApplicationContext(), type);

                    // Both lookups must give a title and a message. An empty override falls back
                    // to the default: override {"", "Hi"} with default {"Goal", "Score"} gives the
                    // title "Goal" and the message "Hi".
                    if (defaultInfos.length > 1 && overrideInfos.length > 1) {
                        title = overrideInfos[0].isEmpty() ? defaultInfos[0] : overrideInfos[0];
                        message = overrideInfos[1].isEmpty() ? defaultInfos[1] : overrideInfos[1];
                    }
                    // The same "type" key is read twice, as text for the lookups and as a number
                    // for the marker icon: "type":3 gives type "3" and effectType 3. If this read
                    // fails, the title is already set, so the notification is still posted with
                    // effectType 0.
                    effectType = json.getInt("type");
                } catch(Exception exception) {
                    Log.e("exception ::: ", exception.toString());
                }

                // Without a title nothing is posted, which covers every parse or lookup failure
                // above.
                if (title != null) {
                    mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    // The channel is created on every notification; Android ignores a repeat call
                    // for a channel id that already exists.
                    createChannel(CHANNEL_ID, CHANNEL_NAME, mNotificationManager);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);
                    builder.setContentTitle(title)
                        .setContentText(message)
                        .setCategory(NotificationCompat.CATEGORY_EVENT)
                        .setSmallIcon(getApplicationContext().getApplicationInfo().icon)
                        .setContentIntent(intent)
                        .setAutoCancel(true);

                    // The welcome notification has no large icon; every other type gets its marker
                    // icon with a 20-pixel black border.
                    if (!type.equals(ToolKitExtended.notification_welcome_key)) {
                        MarkerType markerType = MarkerType.fromOrdinal(effectType);
                        Bitmap markerIcon = BitmapFactory.decodeResource(getApplicationContext().getResources(), markerType.getIconResId());
                        Bitmap borderedIcon = ToolKitExtended.addBorder(markerIcon, 20, Color.BLACK);
                        builder.setLargeIcon(borderedIcon);
                    }

                    // A random id makes each notification a new entry instead of replacing the
                    // last one, unless the same random value repeats.
                    mNotificationManager.notify(new Random().nextInt(), builder.build());
                }
            }
        }
    }

    private static void createChannel(String channelId, String channelName, NotificationManager notificationManager){
        // Channels exist only from API 26, so below that this does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH));
        }
    }

    /**
     * Returns null instead of throwing, and buildIntent and buildNotification both expect that
     * null.
     */
    private JSONObject getJsonFromString(String marker) {
        JSONObject json = null;
        try {
            json = new JSONObject(marker);
            Log.d("My App", json.toString());
        } catch (Throwable t) {
            Log.e("My App", "Could not parse malformed JSON: \"" + marker + "\"");
        }

        return json;
    }

    private PendingIntent buildIntent(JSONObject json){
        Intent intent;
        if (json == null) {
            // With no marker JSON the notification just opens the host app's launch activity.
            intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        } else {
            intent = new Intent(getApplicationContext(), MainPlayer.class);

            try {
                String username = LocalStorageManager.getVsUserEmail(getApplicationContext());
                String password = LocalStorageManager.getVsUserPassword(getApplicationContext());

                intent.putExtra("CguHidden", true);
                // Extras are added in order. A missing "server_url", "eventId" or
                // "inStadiumTimeCode" throws here, and the intent keeps only the extras already
                // put.
                intent.putExtra("vogoEventsBaseUrl", json.getString("server_url"));
                int eventId = json.getInt("eventId");
                long inStadiumTimeCode = json.getLong("inStadiumTimeCode");

                // Stored credentials are attached only when both values are non-empty.
                if (username != null && !username.isEmpty() && password != null && !password.isEmpty()) {
                    intent.putExtra("username", username);
                    intent.putExtra("password", password);
                }

                int inStadiumChannel = json.getInt("inStadiumChannel");
                intent.putExtra("remoteId", eventId);
                intent.putExtra("jsonListeningIp", "234.0.1.98");
                intent.putExtra("startChannel", inStadiumChannel);
                // "startPosition" is set only for a positive time code, so 0 or a negative value
                // leaves the player to pick its own start.
                if (inStadiumTimeCode > 0) {
                    intent.putExtra("startPosition", inStadiumTimeCode);
                }
            } catch (Exception exception) {
                Log.e("exception ::: ", exception.toString());
            }
        }

        // A random request code gives each notification its own PendingIntent. With a shared code
        // and an equal intent, FLAG_UPDATE_CURRENT would overwrite the extras of an earlier
        // notification. Android 12 and later require the mutability flag to be stated.
        return PendingIntent.getActivity(getApplicationContext(), new Random().nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }
}
