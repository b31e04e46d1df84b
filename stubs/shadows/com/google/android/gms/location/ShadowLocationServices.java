/*
 * Stand-in for Google Play services' fused location provider, which these machines lack (Play
 * services is a host program on the device, not rebuilt here). It is a Robolectric shadow of
 * LocationServices, registered in src/test/resources/robolectric.properties. Its client has only
 * the members LocationService calls, and answers from Android's own LocationManager: the newest last
 * known location of its providers, and their location updates handed on as LocationResults.
 * Play services runs beside the app on a device; here the device is Robolectric's application of
 * the moment, so each call asks that application's LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocationServices.class)
public class ShadowLocationServices {

    /** The LocationManager listener standing for each LocationCallback registered. */
    private static final Map<LocationCallback, LocationListener> sListeners = new HashMap<>();

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationProviderClient.class.getClassLoader(),
                new Class<?>[] {FusedLocationProviderClient.class}, (client, method, args) -> {
                    switch (method.getName() + (args == null ? 0 : args.length)) {
                        case "getLastLocation0":
                            // The task is already complete here, while the real getLastLocation
                            // task may finish later.
                            return Tasks.forResult(lastLocation());
                        case "requestLocationUpdates3":
                            if (args[1] instanceof LocationCallback) {
                                requestLocationUpdates((LocationRequest) args[0], (LocationCallback) args[1], (Looper) args[2]);
                                return Tasks.forResult(null);
                            }
                            break;
                        case "removeLocationUpdates1":
                            if (args[0] instanceof LocationCallback) {
                                LocationListener listener = sListeners.remove(args[0]);
                                if (listener != null) {
                                    locationManager().removeUpdates(listener);
                                }
                                return Tasks.forResult(null);
                            }
                            break;
                    }
                    // Object's own methods called on this proxy, such as equals, hashCode and
                    // toString, also end here and throw, unlike on a real client.
                    throw new UnsupportedOperationException(method.toString());
                });
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    private static Location lastLocation() {
        Location newest = null;
        for (String provider : locationManager().getProviders(true)) {
            Location location = locationManager().getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getElapsedRealtimeNanos() > newest.getElapsedRealtimeNanos())) {
                newest = location;
            }
        }
        return newest;
    }

    /** Updates from every enabled provider but the passive one, which only repeats the others. */
    private static void requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        LocationListener listener = location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        sListeners.put(callback, listener);
        for (String provider : locationManager().getProviders(true)) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                // Only the request's interval and minimum distance reach LocationManager; its
                // priority is ignored here, while the fused provider uses it to choose accuracy
                // and power.
                locationManager().requestLocationUpdates(provider, request.getIntervalMillis(),
                        request.getMinUpdateDistanceMeters(), listener, looper);
            }
        }
    }
}
