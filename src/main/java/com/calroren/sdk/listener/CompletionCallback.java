package com.calroren.sdk.listener;

import com.calroren.sdk.LupoDevice;

/**
 * Listener called back with the source device
 */
public interface CompletionCallback {
    /**
     * Called with the device that was handled
     * @param device the source device
     */
    void onComplete(LupoDevice device);
}
