/*
 * Keeps a stored list of location events in step with the device's geofences. monitorGeofences is
 * the entry point. With location permission it removes the geofences for every stored id, reloads
 * the stored events that have not ended, merges the incoming JSON events into them, registers one
 * geofence per event and saves the merged list. The context, geofencing client and helper are
 * static fields set by the constructor, so the static clearGeofences depends on an instance having
 * been built first. Without permission, the incoming data waits in instance fields until
 * onPermissionsGranted replays it.
 */
package com.braderel.playerlib;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VogoNotificationManager implements PermissionsManager.PermissionCallbacks {
    /**
     * Being static, these three are overwritten by each new instance and shared with every other
     * instance and with the static methods.
     */
    private static Context appContext;
    private static GeofencingClient geofencingClient;
    private static GeofenceHelper geofenceHelper;
    private final boolean shouldAskLocationPermissions;
    private static final String LOG_TAG = VogoNotificationManager.class.getSimpleName();
    /**
     * These hold the arguments of a monitorGeofences call made before permission was granted; an
     * empty eventString means nothing is pending.
     */
    private String eventString = "";
    private String serverUrl = "";

    public VogoNotificationManager(Context context, boolean shouldAskLocationPermissions) {
        Log.d(LOG_TAG, "VogoNotificationManager");
        geofencingClient = LocationServices.getGeofencingClient(context);
        geofenceHelper = new GeofenceHelper(context);
        appContext = context;
        this.shouldAskLocationPermissions = shouldAskLocationPermissions;
        // Permission is requested at construction only when asking is enabled; otherwise a later
        // monitorGeofences without permission can at most show a dialog.
        if (shouldAskLocationPermissions) {
            PermissionsManager.checkPermissions(context, true);
        }
    }

    /**
     * Reads the raw stored JSON without filtering by end time, so geofences of ended events are
     * removed too. If the data is missing or empty it returns early, and if any entry fails to
     * parse nothing is removed at all.
     */
    public static void clearGeofences(Context context) {
        String events = LocalStorageManager.getPreference(context, Preferences.EVENTS_DATA_KEY);
        if (events == null || events.isEmpty()) {
            return;
        }
        List<String> ids = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(events);
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = (JSONObject) array.get(i);
                // Ids become strings because addGeofence registers each geofence under
                // String.valueOf of the event id.
                ids.add(String.valueOf(json.getInt("id")));
            }
            Log.d("clearGeofences", "clearGeofences" + ids);

            geofencingClient.removeGeofences(ids);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans linearly and returns the position of the first event whose id equals eventId, or -1 if
     * there is none.
     */
    public static int findFirstIndex(ArrayList<Event> events, int eventId) {
        for (int i = 0; i < events.size(); i++) {
            Event event = events.get(i);
            if (event.getId() == eventId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Merges incoming events into the stored list and registers a geofence for each. Stored events
     * the incoming data does not mention are registered again, because monitorGeofences removed
     * them all first. Example: stored ids [4, 7, 9] and incoming ids [7, 12] give [4, 7', 9, 12]
     * with flags [true, false, true], so 4 and 9 are re-registered. On a JSONException the list is
     * returned as far as it got, and the stored events it did not refresh are re-registered too.
     */
    public ArrayList<Event> addOrUpdateEvents(Context context, ArrayList<Event> events, String eventsData, String serverUrl) {
        // Only positions below this count are stored events; events appended during the merge have
        // no flag and are registered in the loop below.
        int numberOfEvents = events.size();
        // Marks stored events that were not refreshed by the incoming data
        boolean[] notRefreshed = new boolean[numberOfEvents];
        Arrays.fill(notRefreshed, true);
        try {
            JSONArray array = new JSONArray(eventsData);
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = (JSONObject) array.get(i);
                Event event = new Event(
                        json.getInt("id"),
                        json.getInt("radius"),
                        json.getString("start_time"),
                        json.getString("end_time"),
                        json.getDouble("latitude"),
                        json.getDouble("longitude"),
                        json.getString("name"),
                        serverUrl
                );

                // Every incoming event is registered whether or not it was stored before, though
                // addGeofence skips any with radius 0.
                addGeofence(String.valueOf(event.getId()), event.getLatitude(), event.getLongitude(), event.getRadius(), Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT);

                // The lookup also sees events appended earlier in this loop, so a repeated
                // incoming id replaces its own earlier copy. Example: 3 stored events and incoming
                // ids [12, 12] append 12 at index 3, then overwrite index 3, leaving no flag to
                // clear.
                int index = findFirstIndex(events, event.getId());
                if (index == -1) {
                    events.add(event);
                } else {
                    events.set(index, event);
                    if (index < numberOfEvents) {
                        notRefreshed[index] = false;
                    }
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // events.get(i) still finds the stored events at their original positions, because the
        // merge only sets existing slots or appends.
        for (int i = 0; i < numberOfEvents; i++) {
            Event element = events.get(i);
            if (notRefreshed[i]) {
                addGeofence(String.valueOf(element.getId()), element.getLatitude(), element.getLongitude(), element.getRadius(), Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT);

            }
        }
        return events;
    }

    /**
     * Replaces the first event whose id equals insertEvent's id, or appends it; unlike
     * addOrUpdateEvents, it registers no geofence.
     */
    public static void addOrUpdateEvent(ArrayList<Event> events, Event insertEvent, String serverUrl) {
        for (int i = 0; i < events.size(); i++) {
            Event event = events.get(i);
            if (event.getId().equals(insertEvent.getId())) {
                events.set(i, insertEvent);
                return;
            }
        }
        events.add(insertEvent);
    }

    public static ArrayList<Event> getEvents(String data, String defaultServerUrl, boolean onlyFutureEvents) {
        ArrayList<Event> events = new ArrayList<>();
        if (data == null || data.isEmpty()) {
            return events;
        }
        try {
            Date todayDate = new Date();
            JSONArray array = new JSONArray(data);
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = (JSONObject) array.get(i);
                String endtime = json.getString("end_time");
                if (onlyFutureEvents) {
                    // An entry is dropped when ToolKitExtended.getDifferenceDate between its
                    // end_time and now is zero or less; this check runs before the other fields
                    // are read.
                    long difference = ToolKitExtended.getDifferenceDate(endtime, todayDate);
                    if (difference <= 0) {
                        continue;
                    }
                }
                Integer id = json.getInt("id");
                Integer radius = json.getInt("radius");
                String starttime = json.getString("start_time");
                Double latitude = json.getDouble("latitude");
                Double longitude = json.getDouble("longitude");
                String name = json.getString("name");

                String serverUrl;
                // An empty defaultServerUrl means each entry must carry its own server_url, and a
                // missing one raises a JSONException that stops parsing.
                if (defaultServerUrl.isEmpty()) {
                    serverUrl = json.getString("server_url");
                } else {
                    serverUrl = defaultServerUrl;
                }

                Event event = new Event(id, radius, starttime, endtime, latitude, longitude, name, serverUrl);

                events.add(event);

            }
        } catch (JSONException e) {
            // On a parse error the events read so far are returned, so one bad entry silently
            // drops it and every entry after it.
            e.printStackTrace();
        }
        return events;
    }

    public static ArrayList<Event> getEventsFromLocalStorage(Context context) {
        String events = LocalStorageManager.getPreference(context, Preferences.EVENTS_DATA_KEY);
        // The empty default makes each stored event keep its own server_url, and true drops ended
        // events, so they are neither re-registered nor saved back by monitorGeofences.
        return getEvents(events, "", true);
    }

    public void monitorGeofences(String eventsData, String serverUrl) {
        Log.d("monitorGeofences", "monitorGeofences");
        boolean hasLocationPermissions = PermissionsManager.hasLocationPermissions(appContext, true);
        if (hasLocationPermissions) {
            // This must run before the reload and save, while storage still holds the old id list;
            // the merge then registers every kept event again from scratch.
            clearGeofences(appContext);
            ArrayList<Event> events = getEventsFromLocalStorage(appContext);
            events = addOrUpdateEvents(appContext, events, eventsData, serverUrl);
            LocalStorageManager.saveEvents(appContext, events);
        } else if (shouldAskLocationPermissions) {
            // Only the latest pending call is kept; an earlier unanswered call's data is
            // overwritten here.
            this.eventString = eventsData;
            this.serverUrl = serverUrl;
            PermissionsManager.checkPermissions(appContext, false);
        } else if (appContext instanceof Activity) {
            ((Activity) appContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog dialog = new AlertDialog.Builder(appContext)
                            .setTitle("Location Permission Needed")
                            .setMessage("This app needs the Location permission, please accept to use location functionnality ")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                // Both buttons only dismiss; neither requests permission nor
                                // retries the monitoring.
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create();
                    dialog.show();
                }
            });
        }
    }

    public void addGeofence(String id, Double latitude, Double longitude, float radius, int transitionTypes) {
        // A zero radius means no geofence is registered for the event, and nothing is logged.
        if (radius == 0) {
            return;
        }
        Log.d("addGeofence", "addGeofence: " + id);
        Geofence geofence = geofenceHelper.getGeofence(id, latitude, longitude, radius, transitionTypes);
        GeofencingRequest geofencingRequest = geofenceHelper.geofencingRequest(geofence);
        PendingIntent pendingIntent = geofenceHelper.getPendingIntent();

        // Permission is checked again here because GeofencingClient.addGeofences requires fine
        // location. Without it the event is skipped silently, though it is still saved by
        // monitorGeofences.
        if (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Registration finishes asynchronously, after this method and the caller's save have
            // returned; success and failure are only logged.
            geofencingClient.addGeofences(geofencingRequest, pendingIntent)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void unused) {
                            Log.d(LOG_TAG, "onSuccessGeofence Added");
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            String errorMessage = geofenceHelper.getErrorString(e);
                            Log.d(LOG_TAG, "onFailure" + errorMessage);
                        }
                    });
        }
    }

    @Override
    public void onPermissionsGranted(Context context, int requestCode, List<String> grantedPermissions) {
        // Pending data is replayed only when location permission is really held and a call is
        // waiting. The fields are cleared after the replay, which has already run synchronously by
        // then.
        if (PermissionsManager.hasLocationPermissions(context, false)) {
            if (!this.eventString.isEmpty()){
                monitorGeofences(this.eventString, this.serverUrl);
                this.serverUrl = "";
                this.eventString ="";
            }
        }
    }

    /**
     * A denial leaves any pending data in place, so a later grant can still replay it.
     */
    @Override
    public void onPermissionsDenied(Context context, int requestCode, List<String> deniedPermissions) {
    }
}
