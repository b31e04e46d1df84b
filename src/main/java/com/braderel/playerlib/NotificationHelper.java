/*
 * Sets up its channel when constructed, then builds and posts each notification with the
 * application's icon, expandable text and a random id.
 */
package com.braderel.playerlib;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.Random;

/**
 * Posts notifications on a high-importance channel of its own.
 */
public class NotificationHelper {
    private static final String CHANNEL_ID = "VOGO_HIGH_PRIORITY_NOTIFICATION_ID";
    private static final String CHANNEL_NAME = "Vogo High Priority Channel";

    private final Context mContext;
    private final NotificationManager mNotificationManager;

    public NotificationHelper(Context context) {
        mContext = context;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist from Android 8. Creating one that already exists keeps the existing
        // channel, so each new helper reuses it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH));
        }
    }

    public void sendHighPriorityNotification(String title, String body) {
        // Channel importance governs from Android 8; the priority set here is what older versions
        // use.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setSmallIcon(mContext.getApplicationInfo().icon)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true);
        // A random id keeps each notification separate; only a repeated id would replace an
        // earlier one.
        mNotificationManager.notify(new Random().nextInt(), builder.build());
    }
}
