/*
 * Handles a value-changed notification from a device. The first byte of the value is read as an
 * unsigned 8-bit number. For the X, Y and Z characteristics it is stored in the device's
 * DeviceConfig. For the button characteristic it becomes the hardware mode and is logged. A
 * CompletionCallback registered for that UUID is called afterwards, whichever characteristic sent
 * the notification.
 */
package com.calroren.sdk.task;

import android.bluetooth.BluetoothGattCharacteristic;

import com.calroren.sdk.GattUuids;
import com.calroren.sdk.LupoDevice;
import com.calroren.sdk.listener.CompletionCallback;
import com.calroren.sdk.listener.DeviceListener;
import com.calroren.sdk.log.LogglyLogger;
import com.calroren.sdk.util.DeviceConfig;

import java.util.UUID;

public class NotificationTask implements Runnable {
    private LupoDevice device;
    private BluetoothGattCharacteristic characteristic;

    public NotificationTask(LupoDevice device, BluetoothGattCharacteristic characteristic) {
        this.device = device;
        this.characteristic = characteristic;
    }

    @Override
    public void run() {
        final UUID charUuid = characteristic.getUuid();
        final String uuid = charUuid.toString();

        DeviceConfig config = device.getConfig();
        // The button listener is looked up by UUID string before the branches, because it also
        // decides whether the device listener hears a press.
        CompletionCallback listener = device.getButtonListener(uuid);

        if (uuid.equalsIgnoreCase(GattUuids.CharacteristicUuids.xNotifyUuid.toString())) {
            // FORMAT_UINT8 yields 0 to 255, so a byte 0xFF is read as 255, not -1.
            int value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            config.setX(value);
        } else if (uuid.equalsIgnoreCase(GattUuids.CharacteristicUuids.yNotifyUuid.toString())) {
            int value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            config.setY(value);
        } else if (uuid.equalsIgnoreCase(GattUuids.CharacteristicUuids.zNotifyUuid.toString())) {
            int value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            config.setZ(value);
        } else if (uuid.equalsIgnoreCase(GattUuids.CharacteristicUuids.buttonNotifyUuid.toString())) {
            int value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            device.setHardwareMode(value);
            LogglyLogger.debug("Notification", device.getDeviceId() + ": Button pushed", "Value - " + value);

            // The device listener and a button listener share the press: the one set last takes it.
            DeviceListener deviceListener = device.getDeviceListener();
            // The device listener is called only when no button listener is registered for this
            // UUID; when one is registered, it alone receives the press below.
            if (deviceListener != null && listener == null) {
                deviceListener.onButtonPressed(device);
            }
        }

        if (listener != null) {
            listener.onComplete(device);
        }
    }
}
