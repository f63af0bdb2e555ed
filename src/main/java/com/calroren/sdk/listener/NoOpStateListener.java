/*
 * Implements every DeviceStateListener method with an empty body, so it can be passed where a
 * listener is required but no reaction to state changes is wanted.
 */
package com.calroren.sdk.listener;

import com.calroren.sdk.LupoDevice;

public class NoOpStateListener implements DeviceStateListener {
    @Override
    public void onConnecting(LupoDevice device) {

    }

    @Override
    public void onDisconnected(LupoDevice device) {

    }

    @Override
    public void onConnected(LupoDevice device) {

    }

    @Override
    public void onDisconnecting(LupoDevice device) {

    }
}
