/*
 * Turns an event's centre and radius into a Play services geofence and wraps it in a request that
 * fires at once if the device is already inside. It also provides the single broadcast
 * PendingIntent that every request is registered with. Callers pass the request and intent to the
 * geofencing client themselves, and getErrorString turns its failures into log text.
 */
package com.braderel.playerlib;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingRequest;

/**
 * Builds the geofences of the events, their requests and the intent that brings their transitions
 * to GeofenceBroadcastReceiver.
 */
public class GeofenceHelper {
    private Context mContext;

    public GeofenceHelper(Context context) {
        mContext = context;
    }

    /**
     * A circle of radius metres around the event, kept until removed.
     */
    public Geofence getGeofence(String id, Double latitude, Double longitude, float radius, int transitionTypes) {
        // A transition reports this request id back, so the id must tell the events apart.
        // transitionTypes is a mask of Geofence transition flags.
        return new Geofence.Builder()
                .setRequestId(id)
                .setCircularRegion(latitude, longitude, radius)
                .setTransitionTypes(transitionTypes)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build();
    }

    /**
     * A device already inside the geofence when it is added gets an enter transition.
     */
    public GeofencingRequest geofencingRequest(Geofence geofence) {
        return new GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .addGeofence(geofence)
                .build();
    }

    /**
     * The same intent for every geofence, so adding one more does not replace the others. Play
     * services fills in the transition, so from Android 12 it must be mutable.
     */
    public PendingIntent getPendingIntent() {
        Intent intent = new Intent(mContext, GeofenceBroadcastReceiver.class);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        // Request code 0 with an identical intent always resolves to the same PendingIntent, and
        // FLAG_UPDATE_CURRENT keeps that one instead of creating another.
        return PendingIntent.getBroadcast(mContext, 0, intent, flags);
    }

    /**
     * The geofence status name for a Play services failure, the exception's message otherwise.
     */
    public String getErrorString(Exception e) {
        if (e instanceof ApiException) {
            return GeofenceStatusCodes.getStatusCodeString(((ApiException) e).getStatusCode());
        }
        // May be null when the exception carries no message.
        return e.getLocalizedMessage();
    }
}
