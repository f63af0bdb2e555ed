package com.calroren.sdk.listener;

import com.calroren.sdk.LupoDevice;

/**
 * Listener for handling callbacks for device connection state changes
 */
public interface DeviceStateListener {
    /**
     * Called when connection state changes to connecting
     * @param device the source device
     */
    void onConnecting(LupoDevice device);

    /**
     * Called when connection state changes to disconnected
     * @param device the source device
     */
    void onDisconnected(LupoDevice device);

    /**
     * Called when connection state changes to connected
     * @param device the source device
     */
    void onConnected(LupoDevice device);

    /**
     * Called when connection state changes to disconnecting
     * @param device the source device
     */
    void onDisconnecting(LupoDevice device);
}
