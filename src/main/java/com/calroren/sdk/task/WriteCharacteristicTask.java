/*
 * Finishes a characteristic write. The connection's callback is taken from the device. On success,
 * the written value is copied into the device field chosen by the key byte and then logged. The
 * callback is told the outcome whether or not the write succeeded.
 */
package com.calroren.sdk.task;

import com.calroren.sdk.LupoDevice;
import com.calroren.sdk.callback.DeviceCallback;
import com.calroren.sdk.log.LogglyLogger;

public class WriteCharacteristicTask implements Runnable {
    private LupoDevice device;
    private Long connectionId;
    private byte key;
    private int value;
    private boolean success;

    public WriteCharacteristicTask(LupoDevice device, Long connectionId, byte key, int value, boolean success) {
        this.device = device;
        this.connectionId = connectionId;
        this.key = key;
        this.value = value;
        this.success = success;
    }

    @Override
    public void run() {
        // removeCallback is called before success is checked, so the same lookup happens for
        // failed writes too.
        DeviceCallback callback = device.removeCallback(connectionId);

        if (success) {
            // key of the config value that was written
            switch(key) {
                // Keys 4, 6 and 8 select the accelerometer config, the paired flag and the options
                // config. Any other key changes nothing on the device, yet the callback below
                // still fires.
                case 4:
                    device.setAccelConfig(value);
                    LogglyLogger.debug("Characteristic Write Callback", device.getDeviceId() + ": Accelerometer config written",
                            "Value - " + value);
                    break;
                case 6:
                    device.setPaired(value);
                    LogglyLogger.debug("Characteristic Write Callback", device.getDeviceId() + ": Saved flag written",
                            "Value - " + value);
                    break;
                case 8:
                    device.setOptionsConfig(value);
                    LogglyLogger.debug("Characteristic Write Callback", device.getDeviceId() + ": Config options written",
                            "Value - " + value);
                    break;
            }
        }

        if (callback != null) {
            callback.onDeviceUpdate(device, success);
        }
    }
}
