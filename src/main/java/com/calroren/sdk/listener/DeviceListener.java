package com.calroren.sdk.listener;

import com.calroren.sdk.LupoDevice;

/**
 * Listener for handling callbacks for events of a device
 */
public interface DeviceListener {
    /**
     * Called when the device's button notification arrives
     * @param device the source device
     */
    void onButtonPressed(LupoDevice device);

    /**
     * Called when the connection drops without disconnect() having been called
     * @param device the source device
     */
    void onRangeLost(LupoDevice device);
}
