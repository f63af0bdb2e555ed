// Stands for Google Play services' LocationRequest (not rebuilt): the interval, fastest interval and priority
// FusedLocationProviderApi hands on to LocationManager.
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval = 60 * 60 * 1000L;
    long fastestInterval = -1;
    /**
     * Defaults to 0 here, while the library defaults to balanced power accuracy.
     */
    int priority;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}
