package com.calratra.xupo_android_app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.ActivityCompat;

public class NetworkUtils {

    /**
     * Checks whether a runtime permission has been granted.
     *
     * @param permString the permission to check.
     * @return <code>true</code> if the permission is granted, <code>false</code> otherwise.
     */
    public static boolean hasPermission(String permString) {
        // Uses the application context, so no activity is needed. Any result other than
        // PERMISSION_GRANTED gives false.
        return ActivityCompat.checkSelfPermission(XupoApplication.getAppContext(), permString) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Checks if there is data connectivity, e.g. Wi-Fi or LTE.
     *
     * @return <code> true</code> if device has a network active and connected. <code>false</code> otherwise.
     */
    public static boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) XupoApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active, and that counts as not connected.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
