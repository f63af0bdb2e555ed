/*
 * Finishes a characteristic read. The connection's callback is taken from the device with
 * removeCallback. On success, the read characteristic's value is stored as the distance, and the
 * command characteristic's value is logged as text. The callback hears the outcome whether or not
 * the read succeeded.
 */
package com.calroren.sdk.task;

import android.bluetooth.BluetoothGattCharacteristic;

import com.calroren.sdk.GattUuids;
import com.calroren.sdk.LupoDevice;
import com.calroren.sdk.callback.DeviceCallback;
import com.calroren.sdk.log.LogglyLogger;

import java.util.UUID;

public class ReadCharacteristicTask implements Runnable {
    private LupoDevice device;
    private Long connectionId;
    private BluetoothGattCharacteristic characteristic;
    private boolean success;

    public ReadCharacteristicTask(LupoDevice device, Long connectionId, BluetoothGattCharacteristic characteristic, boolean success) {
        this.device = device;
        this.connectionId = connectionId;
        this.characteristic = characteristic;
        this.success = success;
    }

    @Override
    public void run() {
        UUID charUuid = characteristic.getUuid();
        String uuid = charUuid.toString();
        DeviceCallback callback = device.removeCallback(connectionId);

        // On failure the value is not parsed and the device stays unchanged.
        if (!success) {
            if (callback != null) {
                callback.onDeviceUpdate(device, success);
            }
            return;
        }

        if (uuid.equalsIgnoreCase(GattUuids.CharacteristicUuids.readUuid.toString())) {
            // Firmware 0x14 (20) or newer sends the distance as two little-endian bytes, so 0x2C
            // 0x01 gives 300. Older firmware sends one byte, so the same data would give 44.
            if (device.getVersion() >= 0x14) {
                int value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                device.setDistance(value);
            } else {
                int value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                device.setDistance(value);
            }
        } else if (uuid.equalsIgnoreCase(GattUuids.CharacteristicUuids.commandUuid.toString())) {
            LogglyLogger.debug("Characteristic Read Callback", device.getDeviceId() + ": Config read",
                    "Value - " + characteristic.getStringValue(0));
        }

        if (callback != null) {
            callback.onDeviceUpdate(device, success);
        }
    }
}
