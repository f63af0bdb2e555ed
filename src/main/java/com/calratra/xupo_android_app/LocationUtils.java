package com.calratra.xupo_android_app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

public class LocationUtils {

    /**
     * Checks if the permissions required to access location data have been granted at runtime.
     *
     * @return <code>true</code> if the permissions exist. <code>false</code> if they've been revoked.
     */
    public static boolean hasLocationPermission() {
        // Both coarse and fine location must be granted; if either one is missing or revoked, this
        // returns false.
        return NetworkUtils.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION) && NetworkUtils.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Checks the location service's settings.
     *
     * @return <code>true</code> if Location Service is set to any value except turned off. <code>false</code> if it is set to off.
     */
    public static boolean isLocationEnabled(Context context) {
        // The -1 default is used when the setting is absent. It differs from LOCATION_MODE_OFF, so
        // a missing setting counts as enabled.
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, -1) != Settings.Secure.LOCATION_MODE_OFF;
    }

    /**
     * Tells the user that location services are off, and offers to open the Location settings page to enable them.
     *
     * @param context The context used to show the dialog
     */
    public static void showLocationDisabledDialog(final Context context) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage("Location services need to be enabled in order to continue")
                .setPositiveButton("Enable", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only opens the system page. Nothing here checks the setting again when
                        // the user comes back.
                        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { /* Do nothing */ }
                }).create();
        dialog.show();
    }
}
