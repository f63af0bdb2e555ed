/*
 * Turns an integer connection state into the matching DeviceStateListener call for one device.
 */
package com.calroren.sdk.task;

import com.calroren.sdk.LupoDevice;
import com.calroren.sdk.listener.DeviceStateListener;

public class StateChangeTask implements Runnable {
    private LupoDevice device;
    private DeviceStateListener listener;
    private int state;

    public StateChangeTask(LupoDevice device, DeviceStateListener listener, int state) {
        this.device = device;
        this.listener = listener;
        this.state = state;
    }

    @Override
    public void run() {
        // SDK-internal state codes
        switch (state) {
            // Codes 0, 1, 2 and 5 go to onConnecting, onConnected, onDisconnected and
            // onDisconnecting. Any other code, such as 3 or 4, calls nothing.
            case 0:
                listener.onConnecting(device);
                break;
            case 1:
                listener.onConnected(device);
                break;
            case 2:
                listener.onDisconnected(device);
                break;
            case 5:
                listener.onDisconnecting(device);
                break;
        }
    }
}
