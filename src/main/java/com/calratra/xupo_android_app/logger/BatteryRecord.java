/*
 * Holds one battery reading for a device as a plain bean: current and previous levels, a stored
 * difference, a timestamp and the device id, each with a getter and setter and no validation.
 */
package com.calratra.xupo_android_app.logger;

import android.support.annotation.Keep;

@Keep
public class BatteryRecord {

    // Fields
    private int currentBattery;
    private int lastBattery;
    /**
     * Set independently of the two levels; nothing here keeps it equal to their difference.
     */
    private int batDifference;
    private long timestamp;
    private String deviceId;

    public int getCurrentBattery() {
        return currentBattery;
    }
    public void setCurrentBattery(int currentBattery) {
        this.currentBattery = currentBattery;
    }

    public int getLastBattery() {
        return lastBattery;
    }
    public void setLastBattery(int lastBattery) {
        this.lastBattery = lastBattery;
    }

    public int getBatDifference() {
        return batDifference;
    }
    public void setBatDifference(int batDifference) { this.batDifference = batDifference; }

    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }

    public String getDeviceId() { return deviceId; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }

}
