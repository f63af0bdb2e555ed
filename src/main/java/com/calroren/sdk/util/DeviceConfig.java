/*
 * Mutable holder for three ints, x, y and z, given at construction and replaceable one at a time
 * through the setters.
 */
package com.calroren.sdk.util;

/**
 * The last x, y and z values the device notified, one unsigned byte each.
 */
public class DeviceConfig {
    private int x;
    private int y;
    private int z;

    public DeviceConfig(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setX(int x) { this.x = x; }
    public void setY(int y) { this.y = y; }
    public void setZ(int z) { this.z = z; }
}
