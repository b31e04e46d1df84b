/*
 * Drives the location permission flow in steps: checkPermissions requests what is still missing,
 * the host activity passes the system's answer to onRequestPermissionsResult, and that method
 * sorts it and calls the caller's PermissionCallbacks. Each call asks for at most one step, so
 * reaching the background location needs a second checkPermissions call once the foreground
 * permission is granted. hasLocationPermissions and getAccuracy only read the current state.
 * showSettingsDialog leads the user to the settings page when asking again no longer helps.
 */
package com.braderel.playerlib;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for and checks the location permissions the geofences and the geo-blocked events need.
 * The results come back through the host activity, which hands them to onRequestPermissionsResult.
 */
public class PermissionsManager {
    private static final String LOG_TAG = PermissionsManager.class.getSimpleName();
    /**
     * Distinct request codes let the result handler tell the foreground step from the background
     * one; both reach the callbacks unchanged.
     */
    private static final int PERMISSION_ID_LOCATION = 115;
    private static final int PERMISSION_ID_BACKGROUND_LOCATION = 116;

    public enum LocationAccuracyMode {FULL, REDUCED, NONE}

    /**
     * Asks for what is missing, one step at a time: the foreground location first, then, when
     * withBackground is set, the background location (Android 11 refuses both in one request).
     * Only an Activity can ask, so with another context nothing is asked.
     */
    public static void checkPermissions(Context context, boolean withBackground) {
        if (!(context instanceof Activity)) {
            Log.d(LOG_TAG, "checkPermissions: no activity to ask from");
            return;
        }
        // Only the fine permission is checked, so a user who holds just the coarse one is asked
        // again here.
        if (!LocationService.hasPermissions(context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION})) {
            // Coarse is asked together with fine so that, where the system lets the user pick an
            // approximate location, the request can still grant something.
            ActivityCompat.requestPermissions((Activity) context,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    PERMISSION_ID_LOCATION);
        } else if (withBackground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && !LocationService.hasPermissions(context, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION})) {
            // Reached only once fine is already held; below API level 29 the background permission
            // does not exist, so nothing is asked.
            ActivityCompat.requestPermissions((Activity) context,
                    new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                    PERMISSION_ID_BACKGROUND_LOCATION);
        }
    }

    /**
     * True when location is on and the fine location is granted, plus, when withBackground is set,
     * the background location.
     */
    public static boolean hasLocationPermissions(Context context, boolean withBackground) {
        // Both parts rely on LocationService; when withBackground is false the second check is
        // skipped.
        return LocationService.isLocationEnableForApp(context)
                && (!withBackground || LocationService.hasForegroundAndBackgroundLocation(context));
    }

    /**
     * Splits the results into granted and denied permissions; each callback runs only when its
     * list is not empty.
     */
    public static void onRequestPermissionsResult(Context context, int requestCode, String[] permissions, int[] grantResults, PermissionCallbacks callbacks) {
        List<String> grantedPermissions = new ArrayList<>();
        List<String> deniedPermissions = new ArrayList<>();
        // permissions[i] is paired with grantResults[i]; an empty array calls neither callback.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                grantedPermissions.add(permissions[i]);
            } else {
                deniedPermissions.add(permissions[i]);
            }
        }
        // Granted is reported before denied, so a mixed answer, for example coarse granted while
        // fine is denied, reaches both callbacks in that order.
        if (!grantedPermissions.isEmpty()) {
            callbacks.onPermissionsGranted(context, requestCode, grantedPermissions);
        }
        if (!deniedPermissions.isEmpty()) {
            callbacks.onPermissionsDenied(context, requestCode, deniedPermissions);
        }
    }

    /**
     * FULL with the fine location, REDUCED with the coarse one only (the approximate location of
     * Android 12), NONE without either.
     */
    public static LocationAccuracyMode getAccuracy(Context context) {
        // Fine is tested first so that holding both permissions reports FULL rather than REDUCED.
        if (LocationService.hasPermissions(context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION})) {
            return LocationAccuracyMode.FULL;
        }
        if (LocationService.hasPermissions(context, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION})) {
            return LocationAccuracyMode.REDUCED;
        }
        return LocationAccuracyMode.NONE;
    }

    /**
     * A refused permission can only be granted again from the application's settings page, which
     * the positive button opens.
     */
    public static void showSettingsDialog(final Context context, String title, String message, boolean cancelable) {
        // The context must be able to show a dialog, in practice an Activity; cancelable decides
        // whether back or a tap outside may close it without a choice.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A package: URI built from this application's own name opens its details
                        // page, where permissions are switched on.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", context.getPackageName(), null));
                        context.startActivity(intent);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * Implemented by the caller of onRequestPermissionsResult; both lists are new on each call and
     * keep the order of the permissions array.
     */
    public interface PermissionCallbacks {
        void onPermissionsGranted(Context context, int requestCode, List<String> grantedPermissions);

        void onPermissionsDenied(Context context, int requestCode, List<String> deniedPermissions);
    }
}
