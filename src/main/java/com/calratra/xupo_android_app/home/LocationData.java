/*
 * Holds one position reading for a named device: coordinates, horizontal accuracy and a timestamp.
 * Both constructors go through setValues and setAllKnown, so every instance starts not lost, with
 * its time, coordinate and accuracy flags set to known. Only the four package-private getters
 * expose values.
 */
package com.calratra.xupo_android_app.home;

public class LocationData {

    private String deviceName;
    private long timestamp;

    private boolean lost;
    private boolean timeKnown;
    private boolean coordsKnown;
    private boolean accuracyKnown;

    private float accuracy;
    private double latitude;
    private double longitude;

    /**
     * Passes a timestamp of 0, which setTimestamp replaces with the current time in seconds.
     */
    LocationData(String deviceName, double latitude, double longitude, float accuracy) {
        this.setDeviceName(deviceName);
        this.setValues(0, latitude, longitude, accuracy, false);
        this.setAllKnown();
    }

    /**
     * A non-zero timestamp is stored as given, while a 0 passed here is still replaced by the
     * current time.
     */
    public LocationData(String deviceName, double latitude, double longitude, float accuracy, long timestamp) {
        this.setDeviceName(deviceName);
        this.setValues(timestamp, latitude, longitude, accuracy, false);
        this.setAllKnown();
    }

    private void setValues(long timestamp, double latitude, double longitude, float accuracy, boolean lost) {
        this.setTimestamp(timestamp);
        this.setLatitude(latitude);
        this.setLongitude(longitude);
        this.setAccuracy(accuracy);
        this.setLost(lost);
    }

    private void setAllKnown() {
        this.setAccuracyKnown(true);
        this.setCoordsKnown(true);
        this.setTimeKnown(true);
    }

    long getTimestamp() {
        return timestamp;
    }

    double getLatitude() {
        return latitude;
    }

    double getLongitude() {
        return longitude;
    }

    float getAccuracy() {
        return accuracy;
    }

    // A timestamp of 0 means the current time, in seconds
    private void setTimestamp(Long timestamp) {
        // The Long parameter is unboxed for this comparison. The fallback divides milliseconds by
        // 1000 with integer division, so 5,999 ms gives 5 s.
        if (timestamp == 0) {
            this.timestamp = (System.currentTimeMillis() / 1000);
        } else {
            this.timestamp = timestamp;
        }
    }

    private void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    private void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    private void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    private void setLost(boolean lost) {
        this.lost = lost;
    }

    private void setAccuracyKnown(boolean accuracyKnown) {
        this.accuracyKnown = accuracyKnown;
    }

    private void setCoordsKnown(boolean coordsKnown) {
        this.coordsKnown = coordsKnown;
    }

    private void setTimeKnown(boolean timeKnown) {
        this.timeKnown = timeKnown;
    }

    private void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }
}
