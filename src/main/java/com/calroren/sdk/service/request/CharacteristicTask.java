/*
 * Wraps a single characteristic write as a Task. The constructor stores the device, a task id, the
 * target characteristic UUID and the raw command bytes. execute() finds the characteristic on the
 * device's current GATT connection and starts the write, and isSuccessful() then reports the
 * outcome. Before execute() has run, successful stays false.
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
 * Writes a two-byte command, {identifier, value}, to a characteristic of the Lupo service.
 */
public class CharacteristicTask implements Task {
    private LupoDevice device;
    private long id;
    private UUID uuid;
    private byte[] command;
    private boolean successful;

    public CharacteristicTask(LupoDevice device, long id, UUID uuid, byte[] command) {
        this.device = device;
        this.id = id;
        this.uuid = uuid;
        this.command = command;
    }

    @Override public LupoDevice getDevice() { return device; }
    @Override public long getId() { return id; }
    @Override public String getDeviceId() { return device.getDeviceId(); }
    @Override public UUID getUuid() { return uuid; }
    @Override public int getOperation() { return OPERATION_CHARACTERISTIC_WRITE; }

    /**
     * getCommand and getValue read the first two bytes, so command needs at least two, while
     * execute() writes the array at whatever length it has.
     */
    public byte getCommand() { return command[0]; }
    public byte getValue() { return command[1]; }

    /**
     * Fails without a GATT connection or when the service or characteristic was not discovered.
     */
    @Override
    public void execute() {
        BluetoothGatt gatt = device.getGatt();
        BluetoothGattService service = gatt == null ? null : gatt.getService(GattUuids.CharacteristicUuids.serviceUuid);
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(uuid);

        if (characteristic == null) {
            successful = false;
            return;
        }

        characteristic.setValue(command);
        // True only means Android accepted and started the write; the device's answer comes later
        // through the GATT callback.
        successful = gatt.writeCharacteristic(characteristic);
    }

    @Override public boolean isSuccessful() { return successful; }
}
