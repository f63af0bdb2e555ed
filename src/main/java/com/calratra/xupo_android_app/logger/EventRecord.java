/*
 * Data object for one app event sent to Firebase; its getters give the stored keys deviceId, event
 * and timestamp, and @Keep stops code shrinking from removing them.
 */
package com.calratra.xupo_android_app.logger;

import android.support.annotation.Keep;

/**
 * Creates the event object class for firebase: one line of text about a Xupo, with the time it was made
 */
@Keep
public class EventRecord {

    // Fields
    private String deviceId;
    private String event;
    private long timestamp;

    public EventRecord(String deviceId, String event) {
        setDeviceId(deviceId);
        setEvent(event);
        // Stamped at creation with the phone's clock in milliseconds since the Unix epoch, so the
        // time is when the record was built, not when it was stored.
        setTimestamp(System.currentTimeMillis());
    }

    public String getDeviceId() { return deviceId; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }

    public String getEvent() { return event; }
    public void setEvent(String event) { this.event = event; }

    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }

}
