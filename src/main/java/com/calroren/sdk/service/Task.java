/*
 * Contract for one queued GATT operation on one device. LupoService keys queues by getDeviceId,
 * tags results with getId, and uses getOperation to choose what taskFailed reports.
 */
package com.calroren.sdk.service;

import java.util.UUID;

import com.calroren.sdk.LupoDevice;

public interface Task {
    public static final int OPERATION_CHARACTERISTIC_WRITE = 1;
    public static final int OPERATION_CHARACTERISTIC_READ = 2;
    public static final int OPERATION_DESCRIPTOR_WRITE = 3;

    LupoDevice getDevice();
    long getId();
    String getDeviceId();
    UUID getUuid();
    int getOperation();

    void execute();
    boolean isSuccessful();
}
