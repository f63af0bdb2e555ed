/*
 * Plain bean for one signal sample of a device: a signal reading, a state text, a timestamp and
 * the device id, each with a getter and setter.
 */
package com.calratra.xupo_android_app.logger;

import android.support.annotation.Keep;

@Keep
public class SignalRecord {

    // Fields
    private int signal;
    private String state;
    private long timestamp;
    private String deviceId;

    public int getSignal() { return signal; }
    public void setSignal(int signal) { this.signal = signal; }

    public String getState() { return state; }
    public void setState(String state) { this.state = state; }

    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }

    public String getDeviceId() { return deviceId; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }

}
