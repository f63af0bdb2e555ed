/*
 * Holds one device's ID, version number and paired flag, filled either through setters or by
 * parsing a status byte array. parseStatus passes the bytes and the Bluetooth device to
 * PacketParser and copies ID, version and saved flag from it.
 */
package com.calroren.sdk;

import android.bluetooth.BluetoothDevice;

public class DeviceStatus {
    private BluetoothDevice device;
    private int version;
    private String deviceId;
    private boolean paired = false;

    public DeviceStatus() { }

    public DeviceStatus(BluetoothDevice device) {
        this();
        this.device = device;
    }

    public int getVersion() { return version; }
    public String getDeviceId() { return deviceId; }
    public boolean isPaired() { return paired; }
    public void setPaired(boolean paired) { this.paired = paired; }
    public void setVersion(int version) { this.version = version; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }

    /**
     * Overwrites all three fields at once. After the no-argument constructor the device is still
     * null, and that null is what PacketParser receives.
     */
    public void parseStatus(byte[] value) {
        PacketParser packet = new PacketParser(device, value);
        deviceId = packet.getId();
        version = packet.getVersion();
        paired = packet.isSaved();
    }
}
