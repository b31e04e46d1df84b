/*
 * Handles geofence transition broadcasts. It decodes the GeofencingEvent from the intent and looks
 * up the stored event whose id matches the first triggering geofence's request id. It then acts on
 * the transition type: enter registers for remote notifications for that event when
 * ToolKitExtended.isInRightTime allows it, exit unregisters, and dwell shows a toast and a
 * high-priority notification with the triggering coordinates. When no event matches, enter and
 * exit do nothing.
 */
package com.braderel.playerlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.List;

public class GeofenceBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "GeofenceBroadcastReceiver";
    NotificationHelper notificationHelper;
    @Override
    public void onReceive(Context context, Intent intent) {

        List<Geofence> triggeringGeofences;
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // A new helper is built from the receiving context on every broadcast, replacing the one
        // from the previous call.
        notificationHelper = new NotificationHelper(context);
        if (geofencingEvent.hasError()) {
            Log.d(TAG, "onReceive error");
            return;
        }
        triggeringGeofences = geofencingEvent.getTriggeringGeofences();
        for (Geofence item: triggeringGeofences) {
            Log.d(TAG, "onReceive geofence" + item.getRequestId());

        }


        int transition = geofencingEvent.getGeofenceTransition();
        ArrayList<Event> eventsArr = VogoNotificationManager.getEventsFromLocalStorage(context);
        // Only the first triggering geofence is used; its request id must parse as an int to be
        // compared with event ids, so a non-numeric id throws NumberFormatException here.
        Integer index = findEventIndex(eventsArr ,Integer.parseInt(triggeringGeofences.get(0).getRequestId()));
        Event event = null;
        if(index != null ) {
            event = eventsArr.get(index);
        }
        // Stays empty when no event matched, so the dwell toast then shows only the transition
        // name.
        String eventString = "";
        if(event != null) {
            eventString = "Name: " + event.getName() + " ID: " + event.getId() ;
        }
        switch (transition) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                if(event != null) {
                    boolean rightTime = ToolKitExtended.isInRightTime(3,event.getStart_time() , event.getEnd_time() );
                    Log.d("rightTime", "rightTime: " + rightTime);
                    if(rightTime) {
                        APICallMethods.registerForRemoteNotifForEvent(context,event.getId(),Geofence.GEOFENCE_TRANSITION_ENTER,event.getServer_url());

                    }
                }
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                if(event != null) {
                    APICallMethods.unregisterForRemoteNotifForEvent(context,event.getId(),Geofence.GEOFENCE_TRANSITION_EXIT,event.getServer_url());
                }
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                Toast.makeText(context, "GEOFENCE_TRANSITION_DWELL "+eventString, Toast.LENGTH_SHORT).show();
                notificationHelper.sendHighPriorityNotification("notificaton GEOFENCE_TRANSITION_DWELL",""  + "Latitude: "+
                        geofencingEvent.getTriggeringLocation().getLatitude() +
                        " Longitude: "+geofencingEvent.getTriggeringLocation().getLongitude());
                break;
        }
    }

    /**
     * Linear search that returns the index of the first event whose id equals id, or null when
     * nothing matches or the list is empty. Because i is also advanced after the match, the result
     * is i-1: for ids [4, 7, 9] and id 7, the match sets go to false at i=1, i becomes 2, and 1 is
     * returned.
     */
    public Integer findEventIndex(ArrayList<Event> eventsArr, int id) {
        boolean go = true;
        int i = 0;
        while (go && eventsArr.size() > i) {
            if(eventsArr.get(i).getId() == id){
                go = false;
            }
            i++;
        }
        if(!go) {
            return i-1;
        } else {
            return null;
        }

    }
}
