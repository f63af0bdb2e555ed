// Stands for Google Play services' LocationRequest (not rebuilt): the interval, fastest interval and priority
// FusedLocationProviderApi hands on to LocationManager. The mangled names are a() for create, a(int) for
// setPriority and a(long) for setInterval.
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval = 60 * 60 * 1000L;
    long fastestInterval = -1;
    int priority;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public static LocationRequest a() {
        return create();
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest a(long millis) {
        return setInterval(millis);
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest a(int priority) {
        return setPriority(priority);
    }
}
