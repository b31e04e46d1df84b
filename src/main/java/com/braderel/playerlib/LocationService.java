/*
 * Wraps the fused location provider for one-off and continuous location reads, handing each result
 * to a LocationCallbackWrapper. The client, the request and the active callback are static and
 * shared by all callers, and each is created lazily. Only one continuous subscription exists at a
 * time, because startLocationUpdates removes the previous callback before registering a new one.
 * Both read paths first check that device location is on and that fine or coarse permission is
 * granted, reporting null otherwise, and they turn mock-provider fixes into null.
 */
package com.braderel.playerlib;

import android.Manifest.permission;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.location.LocationManagerCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

public class LocationService {

    private static FusedLocationProviderClient mFusedLocationClient;
    private static LocationRequest mLocationRequest;
    private static LocationCallback locationCallback;

    /**
     * Created lazily from the first context passed in; contexts passed in later calls are not
     * used.
     */
    public static FusedLocationProviderClient getmFusedLocationClient(Context context) {
        if (mFusedLocationClient == null) {
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        }
        return mFusedLocationClient;
    }


    /**
     * Built once and reused: high accuracy, updates targeted every 5000 ms but no faster than
     * every 3000 ms, and only after at least 1 metre of movement. Below Android S the older setter
     * API expresses the same values.
     */
    public static LocationRequest getmLocationRequest() {
        if (mLocationRequest == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                mLocationRequest = new LocationRequest.Builder(LocationRequest.PRIORITY_HIGH_ACCURACY, 5000)
                        .setMinUpdateIntervalMillis(3000)
                        .setMinUpdateDistanceMeters(1.0f)
                        .build();
            }else{
                mLocationRequest = LocationRequest.create()
                        .setInterval(5000)
                        .setFastestInterval(3000)
                        .setSmallestDisplacement(1.0f)
                        .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            }
        }
        return mLocationRequest;
    }

    /**
     * Does nothing before the first start; after removal the field still holds the old callback.
     */
    static void stopLocationUpdates(Context context) {
        if (locationCallback != null) {
            getmFusedLocationClient(context).removeLocationUpdates(locationCallback);
        }
    }

    public interface LocationCallbackWrapper {
        public void onGetLocation(Location location);
    }
    static void startLocationUpdates(Context context, LocationCallbackWrapper locationCallbackWrapper, Looper looper) {

        if (isLocationEnabled(context) && (ActivityCompat.checkSelfPermission(context, permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(context, permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            // Removing the earlier callback first keeps a second start from leaving two
            // subscriptions that deliver to different wrappers.
            stopLocationUpdates(context);
            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(@NonNull LocationResult locationResult) {
                    super.onLocationResult(locationResult);
                    Location location = locationResult.getLastLocation();
                    Location trueLocation = checkMockLocation(location);
                    locationCallbackWrapper.onGetLocation(trueLocation);
                }
            };
            // Results arrive on the given looper; the wrapper receives the latest fix of each
            // batch, or null if that fix was mocked.
            getmFusedLocationClient(context).requestLocationUpdates(getmLocationRequest(), locationCallback,
                    looper);
        } else {
            // Called synchronously, so the wrapper can receive null before this method returns.
            locationCallbackWrapper.onGetLocation(null);
        }
    }

    private static Location checkMockLocation(Location location) {
        if(location != null && location.isFromMockProvider()){
            return  null;
        }
        return  location;
    }

    public static void getLastKnowLocation(Context context, final LocationCallbackWrapper locationCallbackWrapper) {
        if (isLocationEnabled(context) && (ActivityCompat.checkSelfPermission(context, permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(context, permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            // The context must be an Activity, because the cast throws otherwise; binding the
            // listener to the activity drops the callback once the activity stops. The last
            // location can itself be null when none is cached.
            getmFusedLocationClient(context).getLastLocation()
                    .addOnSuccessListener((Activity) context, new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            Location trueLocation = checkMockLocation(location);
                            locationCallbackWrapper.onGetLocation(trueLocation);
                        }
                    });
        } else {
            locationCallbackWrapper.onGetLocation(null);
        }
    }

    /**
     * True only if every listed permission is granted; an empty array yields true.
     */
    static boolean hasPermissions(Context context, String[] permissions) {
        boolean hasAllPermissions = true;
        for (String permission : permissions) {
            hasAllPermissions = hasAllPermissions && (ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED);
        }
        return hasAllPermissions;
    }

    /**
     * Before Android Q, background access came with the foreground grant, so true is returned
     * without any check, even when location is off.
     */
    static boolean hasForegroundAndBackgroundLocation(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return isLocationEnableForApp(context) && (ActivityCompat.checkSelfPermission(context, permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED);
        }
        else {
            return true;
        }
    }

    /**
     * Requires fine permission; coarse alone is not enough here, unlike in the read methods.
     */
    static boolean isLocationEnableForApp(Context context) {
        return (isLocationEnabled(context) && (ActivityCompat.checkSelfPermission(context, permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED));
    }

    /**
     * Reads the device-wide location setting, independent of any app permission.
     */
    static boolean isLocationEnabled(Context context) {
        LocationManager mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return LocationManagerCompat.isLocationEnabled(mLocationManager);
    }


}
