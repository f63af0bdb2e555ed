/*
 * Runs after a notification-descriptor write finishes and brings the device's notify flags in line
 * with the result. On success it sets the one flag whose characteristic UUID matches and then
 * passes the device to LupoManager.updateDevice. Whether or not the write succeeded, the
 * per-connection callback is told the outcome, after any update. The callback is fetched with
 * getCallback, whereas the read and write tasks use removeCallback.
 */
package com.calroren.sdk.task;

import android.bluetooth.BluetoothGattCharacteristic;

import com.calroren.sdk.GattUuids;
import com.calroren.sdk.LupoDevice;
import com.calroren.sdk.LupoManager;
import com.calroren.sdk.callback.DeviceCallback;
import com.calroren.sdk.log.LogglyLogger;

public class DescriptorWriteTask implements Runnable {
    private LupoDevice device;
    private Long connectionId;
    private String uuid;
    private boolean enabled;
    private boolean success;

    public DescriptorWriteTask(LupoDevice device, Long connectionId, BluetoothGattCharacteristic characteristic, boolean enable, boolean success) {
        this.device = device;
        this.connectionId = connectionId;
        this.uuid = characteristic.getUuid().toString();
        this.success = success;
        this.enabled = enable;
    }

    @Override
    public void run() {
        if (success) {
            applyNotification(uuid);
            // This runs even when no UUID matches, so the manager is handed the device although no
            // flag changed.
            LupoManager.getInstance().updateDevice(device);
        }

        DeviceCallback callback = device.getCallback(connectionId);

        if (callback != null) {
            callback.onDeviceUpdate(device, success);
        }
    }

    private void applyNotification(String uuid) {
        String tag = enabled ? "enabled" : "disabled";

        // UUIDs are compared as strings ignoring case, so upper- and lower-case forms both match.
        // A UUID that matches none of the six leaves every flag as it was.
        if (uuid.equalsIgnoreCase(GattUuids.CharacteristicUuids.buttonNotifyUuid.toString())) {
            device.setButtonNotify(enabled);
            // Only the button message includes the device id; the other five log only the flag
            // name and state.
            LogglyLogger.debug("Descriptor Write Callback", device.getDeviceId() + ": Button notification " + tag);
        } else if (uuid.equalsIgnoreCase(GattUuids.CharacteristicUuids.motionNotifyUuid.toString())) {
            device.setMotionNotify(enabled);
            LogglyLogger.debug("Descriptor Write Callback","Movement notification " + tag);
        } else if (uuid.equalsIgnoreCase(GattUuids.CharacteristicUuids.distanceNotifyUuid.toString())) {
            device.setDistanceNotify(enabled);
            LogglyLogger.debug("Descriptor Write Callback", "Shake notification " + tag);
        } else if (uuid.equalsIgnoreCase(GattUuids.CharacteristicUuids.xNotifyUuid.toString())) {
            device.setXNotify(enabled);
            LogglyLogger.debug("Descriptor Write Callback", "X notification " + tag);
        } else if (uuid.equalsIgnoreCase(GattUuids.CharacteristicUuids.yNotifyUuid.toString())) {
            device.setYNotify(enabled);
            LogglyLogger.debug("Descriptor Write Callback", "Y notification " + tag);
        } else if (uuid.equalsIgnoreCase(GattUuids.CharacteristicUuids.zNotifyUuid.toString())) {
            device.setZNotify(enabled);
            LogglyLogger.debug("Descriptor Write Callback", "Z notification " + tag);
        }
    }
}
