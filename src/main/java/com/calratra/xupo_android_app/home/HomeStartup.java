/*
 * Asks each stored Xupo to connect when the home screen sets up its buttons, but only while
 * Bluetooth is on.
 */
package com.calratra.xupo_android_app.home;

import android.bluetooth.BluetoothAdapter;

import com.calroren.sdk.LupoDevice;
import com.calroren.sdk.LupoManager;

/**
 * Start-up work for the home screen, run whenever its buttons are set up (on create and on every
 * resume) with the SDK ready.
 */
class HomeStartup {

    /**
     * Connects every saved Xupo again, such as one the add wizard disconnected to reconnect as a
     * stored device. Xupos already connected or connecting are left as they are.
     */
    static void init() {
        // With Bluetooth off no connect is tried; the next setup, on resume, tries again.
        if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            for (LupoDevice xupo : LupoManager.getInstance().getDevices()) {
                xupo.connect();
            }
        }
    }
}
