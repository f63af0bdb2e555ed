/*
 * Data object for one reported location of a Xupo. Firebase writes and reads it by reflection,
 * which @Keep protects from code shrinking. The constructor taking a device id is used for
 * writing, and the setters fill in the rest. Fields left unset keep Java defaults: 0, false or
 * null.
 */
package com.calratra.xupo_android_app.logger;

import android.support.annotation.Keep;

/**
 * Creates the location object class for firebase. The stored keys come from the getter names and
 * are the ones XupoDataManager reads back: deviceId, firmware, lost, userId, latitude, longitude
 * and timestamp.
 */
@Keep
public class LocationRecord {

    // Fields
    private String deviceId;
    private int firmware;
    private boolean lost;
    private String userId;
    private float hAccuracy;
    private double latitude;
    private double longitude;
    private long timestamp;

    public LocationRecord() { } //Needs an empty constructor for firebase to retrieve.

    public LocationRecord(String deviceId) {
        // Only deviceId is set here; it has no setter, so code cannot change it after
        // construction.
        this.deviceId = deviceId;
    }

    public String getDeviceId() { return deviceId; }

    public int getFirmware() { return firmware; }
    public void setFirmwareVersion(int firmware) { this.firmware = firmware; }

    /**
     * A boolean getter with the is prefix gives the stored key lost.
     */
    public boolean isLost() { return lost; }
    public void setLost(boolean lost) { this.lost = lost; }

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }

    public float gethAccuracy() { return hAccuracy; }
    public void sethAccuracy(float hAccuracy) { this.hAccuracy = hAccuracy; }

    public double getLatitude() { return latitude; }
    public void setLatitude(double latitude) { this.latitude = latitude; }

    public double getLongitude() { return longitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }

    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }

}
