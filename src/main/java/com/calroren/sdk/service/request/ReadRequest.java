/*
 * Starts a read of one characteristic of the service as a Task for a given device and task id;
 * this class stores only whether the read was started, never the value that is read.
 */
package com.calroren.sdk.service.request;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.calroren.sdk.GattUuids;
import com.calroren.sdk.LupoDevice;
import com.calroren.sdk.service.Task;

import java.util.UUID;

/**
 * Reads a characteristic of the Lupo service.
 */
public class ReadRequest implements Task {
    private LupoDevice device;
    private long id;
    private UUID uuid;
    private boolean successful;

    public ReadRequest(LupoDevice device, long id, UUID uuid) {
        this.device = device;
        this.id = id;
        this.uuid = uuid;
    }

    @Override public LupoDevice getDevice() { return device; }
    @Override public long getId() { return id; }
    @Override public String getDeviceId() { return device.getDeviceId(); }
    @Override public UUID getUuid() { return uuid; }
    @Override public int getOperation() { return OPERATION_CHARACTERISTIC_READ; }

    /**
     * Fails without a GATT connection or when the service or characteristic was not discovered.
     */
    @Override
    public void execute() {
        BluetoothGatt gatt = device.getGatt();
        BluetoothGattService service = gatt == null ? null : gatt.getService(GattUuids.CharacteristicUuids.serviceUuid);
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(uuid);

        // The && short-circuits, so readCharacteristic runs only once the lookup chain has found
        // the characteristic. False covers a missing connection, service or characteristic and
        // Android refusing the read. True only means the read was started, and the value arrives
        // through the GATT callback.
        successful = characteristic != null && gatt.readCharacteristic(characteristic);
    }

    @Override public boolean isSuccessful() { return successful; }
}
