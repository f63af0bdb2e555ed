/*
 * Wraps a notification switch for one characteristic of the service as a Task. execute() finds the
 * service, the characteristic and its client config descriptor on the device's GATT connection. It
 * changes the phone-side notification setting first, and only if that is accepted does it write
 * the enable or disable value to the descriptor. isSuccessful() reports whether both steps were
 * accepted, and it is false until execute() has run.
 */
package com.calroren.sdk.service.request;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.calroren.sdk.GattUuids;
import com.calroren.sdk.LupoDevice;
import com.calroren.sdk.service.Task;

import java.util.UUID;

/**
 * Turns notifications of a characteristic of the Lupo service on or off, on the phone and through
 * its client config descriptor on the device. getUuid is the characteristic's UUID.
 */
public class DescriptorTask implements Task {
    private LupoDevice device;
    private long id;
    private UUID uuid;
    private boolean flag;
    private boolean successful;

    public DescriptorTask(LupoDevice device, long id, UUID uuid, boolean flag) {
        this.device = device;
        this.id = id;
        this.uuid = uuid;
        this.flag = flag;
    }

    @Override public LupoDevice getDevice() { return device; }
    @Override public long getId() { return id; }
    @Override public String getDeviceId() { return device.getDeviceId(); }
    @Override public UUID getUuid() { return uuid; }
    @Override public int getOperation() { return OPERATION_DESCRIPTOR_WRITE; }

    public boolean getFlag() { return flag; }

    /**
     * Fails without a GATT connection or when the service, characteristic or descriptor was not
     * discovered.
     */
    @Override
    public void execute() {
        BluetoothGatt gatt = device.getGatt();
        BluetoothGattService service = gatt == null ? null : gatt.getService(GattUuids.CharacteristicUuids.serviceUuid);
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(uuid);
        BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic.getDescriptor(GattUuids.CharacteristicUuids.clientConfigUuid);

        // The null check on descriptor also covers a null gatt, service or characteristic, because
        // each lookup falls through to null. The local setting is applied first, and when
        // setCharacteristicNotification returns false the descriptor write is skipped.
        if (descriptor == null || !gatt.setCharacteristicNotification(characteristic, flag)) {
            successful = false;
            return;
        }

        descriptor.setValue(flag ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        // True means the descriptor write was started, not that the device confirmed it.
        successful = gatt.writeDescriptor(descriptor);
    }

    @Override public boolean isSuccessful() { return successful; }
}
