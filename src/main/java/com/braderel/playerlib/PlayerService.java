package com.braderel.playerlib;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.braderel.coreplayer.ConfigApp;
import com.braderel.coreplayer.Player;

import java.util.List;

import org.json.JSONObject;

/**
 * This class is responsible for providing a notification while the player is running in the background.
 * It also manages (via a singleton) the only player Object available (across the whole app).
 */
public class PlayerService extends Service implements Player.EventListener {

    private static final String LOG_TAG = PlayerService.class.getSimpleName();

    /**
     * Channel Id
     */
    private static final String PLAYER_NOTIFICATION_CHANNEL_ID = "Vogo.NotificationChannel.Player";
    private static final String OLD_NOTIFICATION_CHANNEL_ID = "VogoNotificationChannel";
    private static final String ACTION_START = "com.braderel.playerlib.action.START";
    private static final String ACTION_STOP = "com.braderel.playerlib.action.STOP";
    private static Context context;

    /**
     * This variable is @static" to allow access to if from outside the service without having
     * to bind it. It is private to prevent developers to have access to a Player Object which will
     * not be synced with the service except if it is the variable returned by <code>getPlayer()</code>
     */
    private static PlayerService mPlayerService;

    public interface ConfigurationUpdate {
        void onWifiPopupFeatureConfigUpdate();
    }

    private static ConfigurationUpdate listener;

    /**
     * The notification Id used for the Player service
     */
    public static final int PLAYER_SERVICE_NOTIFICATION_ID = 6875;

    /**
     * The one and only Player object
     */
    private RichPlayer mPlayer;

    /**
     * The icon displayed in the Player's dialog
     */
    private String mDialogIconPath;

    /**
     * The drawable used in the background notification (small icon)
     * @see NotificationCompat.Builder#setSmallIcon(int)
     */
    private String mNotificationIconPath;

    /**
     * The large icon displayed in the background notification (round or square icon)
     * @see NotificationCompat.Builder#setLargeIcon(Bitmap)
     */
    private String mLargeNotificationIconPath;

    /**
     * The message displayed when Player is running in the background
     */
    private String mBackgroundNotificationMessage;

    /**
     * The player title displayed inside player's dialog
     */
    private String mPlayerTitle;

    /**
     * The custom notification color
     * @see NotificationCompat.Builder#setColor(int)
     */
    private int mNotificationColor = 0;

    private String mServerUrl;
    private String mUsername;
    private String mPassword;

    private int mProjectId = 0;

    private String mJsonListeningIp = ConfigAppUi.m_ipaddrConfig;

    private int mRemoteEventId = 0;

    private int mCurrentColor;

    /**
     * Whether the vogo wifi should be left connected to the device if exiting with no internet
     */
    public static boolean mWifiMustBeDisconnectedOnQuit;

    /**
     * Holds the value of whether the service needs to be destroyed after delay or not.
     */
    private static boolean mShouldStopAfterDelay = false;

    /**
     * @return the {@link RichPlayer} singleton, or null if the service is not running
     */
    public static RichPlayer getPlayer() {
        // This returns null before the first start and after a stop.
        return (mPlayerService != null)? mPlayerService.mPlayer : null;
    }

    /**
     * @return the {@link PlayerService} singleton
     */
    public static PlayerService getPlayerService() {
        return mPlayerService;
    }

    /**
     * Used to start the Player service and display a notification while in background.
     * @see #handleActionStart(android.os.Bundle)
     * @see #stop(Context)
     * @param context The context
     * @param extras The {@link RichPlayer} initialization parameters and notification UI customization parameters (title, color, icons)
     */
    public static void start(Context context, Bundle extras) {
        Log.d(LOG_TAG, "start");
        PlayerService.context = context;
        Intent intent = new Intent(context, PlayerService.class);
        intent.setAction(ACTION_START);
        if (extras != null) {
            intent.putExtras(extras);
        }
        startPlayerService(intent, context);
    }

    /**
     * Starts the PlayerService. From Oreo on, it is only started, as a foreground service,
     * while the player fragment is in the foreground.
     *
     * @param intent The intent of the service.
     * @param context The context to start it from.
     */
    static void startPlayerService(Intent intent, Context context) {
        // If the current sdk is higher or eq to Oreo, and the app is in foreground, we start it as a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                // On Oreo and later the intent is dropped when the player fragment is not in the
                // foreground, so nothing starts and no start or stop action runs.
                if(MainPlayerFragment.isInForeground) {
                    context.startForegroundService(intent);
                }
        } else {
            context.startService(intent);
        }
    }

    /**
     * Checks whether the MainPlayer activity is launched.
     *
     * @param context The context from where this call is being performed.
     * @return A boolean indicating whether the MainPlayer activity is launched.
     */
    public static boolean isForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the top task is inspected. An empty list counts as not in the foreground.
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        if (taskInfo.size() > 0) {
            return taskInfo.get(0).topActivity.getClassName().equals(MainPlayer.class.getName());
        }
        return false;
    }

    /**
     * Used to stop the Player service and remove notification
     * @see #handleActionStop()
     * @see #start(Context, Bundle)
     * @param context The context
     */
    public static void stop(Context context) {
        Log.d(LOG_TAG, "stop");
        Intent intent = new Intent(context, PlayerService.class);
        intent.setAction(ACTION_STOP);
        context.startService(intent);
    }

    /**
     * Stops the PlayerService after a delay of 2s.
     *
     * @param context The context from where this call is being performed.
     */
    public static void stopAfterDelay(final Context context) {
        // The flag is read when the runnable fires, not when it is posted. A setShouldNotStop call
        // within the 2000 ms cancels the stop, and a later stopAfterDelay call sets the flag
        // again.
        mShouldStopAfterDelay = true;

        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mShouldStopAfterDelay) {
                    stop(context);
                }
            }
        }, 2000);
    }

    /**
     * Sets the service to not shut down. Used when the MainPlayerFragment is launched as it means
     * it does not need to be shutdown.
     *
     */
    public static void setShouldNotStop() {
        mShouldStopAfterDelay = false;
    }

    public static void addConfigurationListener(ConfigurationUpdate configurationListener)
    {
        listener = configurationListener;
        // The listener is called straight away on registration, so configurationListener must not
        // be null. Only one listener is kept; a new one replaces the old.
        listener.onWifiPopupFeatureConfigUpdate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(LOG_TAG, "onStartCommand");
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_START.equals(action)) {
                handleActionStart(intent.getExtras());
            } else if (ACTION_STOP.equals(action)) {
                handleActionStop();
            }
        }
        // The service is not recreated after being killed. The null-intent branch covers the case
        // where the system delivers no intent.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Creates the player if needed and starts the notification service
     * @param extras Required by readExtras; bundle containing configuration parameters.
     */
    private void handleActionStart(Bundle extras) {

        // This is captured before readExtras. When the player already exists, a repeated start
        // only refreshes the fields read here; the core is not reconfigured and the notification
        // is not rebuilt.
        boolean playerAlreadyStarted = mPlayer != null;
        Log.d(LOG_TAG, "handleActionStart"+(playerAlreadyStarted? " Player already started":""));

        //Synchronises between activities
        ConfigAppUi.SyncPreferences(this);

        // The singleton is (re)assigned on every start, even when the player already exists.
        mPlayerService = this;

        readExtras(extras);

        if(!playerAlreadyStarted) {
            mPlayer = new RichPlayer(this);
            mPlayer.readExtras(extras);

            mPlayer.core().setUrl(mServerUrl);
            mPlayer.core().setListeningIP(mJsonListeningIp);
            mPlayer.core().setVogoEventsProject(mProjectId);
            if(mRemoteEventId!=0)
                mPlayer.core().setRemoteEventId(mRemoteEventId);
            if(mUsername != null && mPassword != null && mUsername.length() > 0 && mPassword.length() > 0)
                mPlayer.core().setUsername(mUsername,mPassword);
            mPlayer.core().addEventListener(this);
            //Show the notification
            startForegroundNotification(false);
        }
    }

    private void handleActionStop() {
        Log.d(LOG_TAG, "handleActionStop");

        //Synchronises between activities
        ConfigAppUi.SyncPreferences(this);

        // With no player, only the singleton is cleared. The service is neither stopped nor taken
        // out of the foreground.
        if(mPlayer!=null) {
            mPlayer.core().removeEventListener(this);

            mPlayer.core().release();
            mPlayer = null;
            // Passing true also removes the notification.
            stopForeground(true);
            stopSelf();
        }
        // This is cleared even when no player existed, so getPlayer returns null afterwards.
        mPlayerService = null;
    }

    /**
     * Adds the player notification channel and deletes the old one.
     *
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //Delete old default channels
            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);
            // This removes the channel used by earlier builds so that only the player channel is
            // left.
            notificationManager.deleteNotificationChannel(OLD_NOTIFICATION_CHANNEL_ID);

            //Add our custom channel
            CharSequence name = getString(R.string.app_name);
            // Low importance shows the notification without sound. Lights, vibration and the badge
            // are turned off as well.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(PLAYER_NOTIFICATION_CHANNEL_ID, name, importance);

            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setShowBadge(false);


            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Return the notification built, used by <code>startForegroundNotification</code>
     * @param context The application context, to get the resources
     * @param extras The Player extras containing the notification's PendingIntent which starts the player when clicked
     * @param message The message to display according to Player state (running or stopped)
     * @param title The title to display
     * @param icon_res The "small" icon we want to display
     * @param icon_large The "large" icon we want to display
     * @param colorForTheme The desired color of the notification
     * @param alertOnce Specifies whether this notification should be marked as the most important, vibrating if it is
     * @return a built Notification
     */
    private static Notification buildNotification(Context context, Bundle extras, String message, String title, int icon_res, Bitmap icon_large, int colorForTheme, boolean alertOnce) {
        // Without a provided intent, an empty one is used, so tapping the notification or play
        // still has a target.
        Intent playerRuntimeExtrasIntent = extras.getParcelable("notificationStartPlayerIntent");
        if(playerRuntimeExtrasIntent==null) {
            playerRuntimeExtrasIntent = new Intent();
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means every rebuild replaces the extras of the
        // same pending intent instead of adding another one.
        PendingIntent startPendingIntent = PendingIntent.getActivity(context, 0, playerRuntimeExtrasIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent stopIntent = new Intent(context, PlayerService.class);
        stopIntent.setAction(ACTION_STOP);
        PendingIntent stopPendingIntent = PendingIntent.getService(context, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, PLAYER_NOTIFICATION_CHANNEL_ID);
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setSmallIcon(icon_res);
        builder.setColor(colorForTheme);
        builder.addAction(R.drawable.notification_stop, context.getResources().getString(R.string.stopVogoService), stopPendingIntent);
        builder.addAction(R.drawable.notification_play, context.getResources().getString(R.string.startVogoService), startPendingIntent);
        // Compact view indexes 0 and 1 follow the addAction order: stop first, then play.
        builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(0,1));

        builder.setWhen(System.currentTimeMillis());
        builder.setLocalOnly(true);
        builder.setContentIntent(startPendingIntent);

        // On Oreo and later the channel importance and settings decide priority and vibration, so
        // these builder values only matter on older versions.
        builder.setPriority(NotificationCompat.PRIORITY_MAX);

        if(alertOnce) {
            builder.setPriority(4);
            builder.setDefaults(Notification.DEFAULT_VIBRATE);
            builder.setAutoCancel(true);
        }

        return builder.build();
    }

    /**
     * Simply displays a notification in foreground which can be clicked to resume the activity
     * @param alertOnce Specifies whether this notification should be marked as the most important, vibrating if it is
     */
    public void startForegroundNotification(boolean alertOnce) {

        // The flag is shared with showToastNotification. Whichever shows first uses up the single
        // alert for the whole process.
        boolean doAlert = alertOnce && !ConfigAppUi.m_hasShownBackgroundNotification;

        if(doAlert) {
            ConfigAppUi.m_hasShownBackgroundNotification = true;
        }

        createNotificationChannel();

        // This needs the player to be set already. handleActionStart assigns mPlayer before
        // calling this.
        Bundle extras = this.getPlayer().getExtras();
        Notification notif = buildNotification(this,
                extras,
                getBackgroundNotificationMessage(),
                getPlayerTitle(),
                getNotificationIcon(),
                getLargeNotificationIcon(),
                getNotificationColor(),
                doAlert);


        // From Q on, the foreground service type is taken from the types declared in the manifest.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(PLAYER_SERVICE_NOTIFICATION_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST);
        } else {
            startForeground(PLAYER_SERVICE_NOTIFICATION_ID, notif);
        }
    }

    /**
     * Reads the notification customization and player parameters from the bundle.
     * @param extras The bundle containing notification customization parameters
     */
    private void readExtras(Bundle extras) {
        // With null extras nothing here runs. mServerUrl and mJsonListeningIp keep their previous
        // values, so mServerUrl is null on a first start.
        if(extras!=null) {
            if(extras.containsKey("dialogIcon"))
                setDialogIcon(extras.getString("dialogIcon"));
            if(extras.containsKey("backgroundNotificationIcon"))
                setNotificationIcon(extras.getString("backgroundNotificationIcon"));
            if(extras.containsKey("backgroundNotificationIconLarge"))
                setLargeNotificationIcon(extras.getString("backgroundNotificationIconLarge"));
            if(extras.containsKey("backgroundNotificationMessage"))
                setBackgroundNotificationMessage(extras.getString("backgroundNotificationMessage"));
            // A color of 0 means "unset": getNotificationColor then falls back to the player's
            // primary color.
            if(extras.containsKey("backgroundNotificationColor"))
                setNotificationColor(extras.getInt("backgroundNotificationColor",0));
            if(extras.containsKey("playerTitle"))
                setPlayerTitle(extras.getString("playerTitle"));
            // A project id of 0 is treated as unset and is replaced below by the value already in
            // the configuration.
            if(extras.containsKey("vogoEventsProjectId")) {
                mProjectId = extras.getInt("vogoEventsProjectId",0);
                if(mProjectId!=0)
                    ConfigAppUi.m_vogoEventsProject = mProjectId;
            }
            if(extras.containsKey("remoteId"))
                mRemoteEventId = extras.getInt("remoteId",0);
            if(extras.containsKey("username"))
                mUsername = extras.getString("username","");
            if(extras.containsKey("password"))
                mPassword = extras.getString("password","");
            // Unlike the icon and message fields, the URL and IP are reset to their defaults
            // whenever their key is absent. A key with a null value also gets the default.
            if(extras.containsKey("vogoEventsBaseUrl"))
                mServerUrl = extras.getString("vogoEventsBaseUrl",getString(R.string.events_server_url));
            else
                mServerUrl = getString(R.string.events_server_url);
            if(extras.containsKey("jsonListeningIp"))
                mJsonListeningIp = extras.getString("jsonListeningIp", ConfigAppUi.m_ipaddrConfig);
            else
                mJsonListeningIp = ConfigAppUi.m_ipaddrConfig;
            // The chosen IP is written back to the shared configuration, so later starts without
            // the key reuse it.
            ConfigAppUi.m_ipaddrConfig = mJsonListeningIp;

            // Fall back to the project id already stored in the configuration.
            if(mProjectId==0)
                mProjectId = ConfigAppUi.m_vogoEventsProject;

            if (extras.containsKey("isStandalone") && extras.getBoolean("isStandalone")) {
                ConfigApp.sVersionName = getResources().getString(R.string.vogo_version_name);
            }

            if (extras.containsKey("leaveVogoWifiOnExitIfNoInternet") && extras.getBoolean("leaveVogoWifiOnExitIfNoInternet")) {
                // This flag is true only when the key is present and true; otherwise it is reset
                // to false. The listener is notified only in the true case.
                mWifiMustBeDisconnectedOnQuit = extras.getBoolean("leaveVogoWifiOnExitIfNoInternet");

                if(listener != null) {
                    listener.onWifiPopupFeatureConfigUpdate();
                }
            } else {
                mWifiMustBeDisconnectedOnQuit = false;
            }
        }
    }

    /**
     * @return the resource id of the notification icon configured
     */
    private int getNotificationIcon() {
        // This falls back to the bundled white logo when no path is set or it does not resolve.
        return ToolKitExtended.getResourceIdFromPath(this,mNotificationIconPath,R.drawable.vogo_logo_reducted_all_white);
    }

    private void setNotificationIcon(String iconPath) {
        mNotificationIconPath = iconPath;
    }

    /**
     * @return the notification large icon
     */
    private Bitmap getLargeNotificationIcon() {
        Drawable drawable = ToolKitExtended.getDrawable(this,mLargeNotificationIconPath); //icon from resources
        Bitmap bitmapicon = ToolKitExtended.drawableToBitmap(drawable); //converts drawable to bitmap
        // This falls back to the bundled logo when the configured drawable cannot be loaded or
        // converted.
        if(bitmapicon==null){
            bitmapicon = BitmapFactory.decodeResource(getResources(), R.drawable.vogo_logo_all_white);
        }
        return bitmapicon;
    }

    private void setLargeNotificationIcon(String iconPath) {
        mLargeNotificationIconPath = iconPath;
    }

    private String getBackgroundNotificationMessage() {
        return (mBackgroundNotificationMessage!=null)?mBackgroundNotificationMessage:getString(R.string.backgroundNotificationMessage);
    }

    private void setBackgroundNotificationMessage(String message) {
        mBackgroundNotificationMessage = message;
    }

    private int getDialogIcon() {
        return ToolKitExtended.getResourceIdFromPath(this,mDialogIconPath,R.drawable.vogo);
    }

    private void setDialogIcon(String iconPath) {
        mDialogIconPath = iconPath;
    }

    public int getNotificationColor() {
        // This needs a running player when no custom color is set.
        return (mNotificationColor!=0)?mNotificationColor: getPlayer().getPrimaryColor();
    }

    public void setNotificationColor(int notificationColor) {
        this.mNotificationColor = notificationColor;
    }

    public void setPlayerTitle(String playerTitle) {
        this.mPlayerTitle = playerTitle;
    }

    public String getPlayerTitle() {
        return (mPlayerTitle!=null)?mPlayerTitle:getString(R.string.app_name);
    }

    @Override
    public void onEvent(Player player, Player.EventType event, JSONObject data) {
        switch(event) {
            case ConfigChanged:
                mPlayer.updateConfiguration(data);
                //If the main color has changed, update notification with new color
                int currentColor = mPlayer.getPrimaryColor();
                // mCurrentColor starts at 0, so the first ConfigChanged with a nonzero primary
                // color always rebuilds the notification.
                if(currentColor != mCurrentColor) {
                    startForegroundNotification(false);
                    mCurrentColor = currentColor;
                }
                break;
            case TimeoutInBackground:
                // context is the one last passed to start(), not this service.
                if(!isForeground(context)) {
                    // Stopping goes through an intent, so the release happens in onStartCommand
                    // and not inside this callback.
                    stop(this);
                }
                break;
        }
    }

    /**
     * Shows the background notification message as a toast, only once.
     */
    public void showToastNotification() {

        // The flag is shared with startForegroundNotification, so the toast is skipped once an
        // alert notification has been shown.
        if(ConfigAppUi.m_hasShownBackgroundNotification) {
            return;
        }

        ConfigAppUi.m_hasShownBackgroundNotification = true;

        String message = getBackgroundNotificationMessage();
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Currently does nothing.
     */
    public void scheduleNotification() {

        if(ConfigAppUi.m_hasShownBackgroundNotification) {
            return;
        }
    }
}
