/*
 * Tracks, in a static set keyed by device id, which Xupos have their alarm on. The state is kept
 * here rather than read from the device. toggle flips it and isActive reports it for one Xupo.
 */
package com.calratra.xupo_android_app.home;

import com.calroren.sdk.LupoDevice;
import com.calroren.sdk.callback.DeviceCallback;

import java.util.HashSet;

/**
 * Find It: the Xupo's own alarm rings so it can be found.
 */
class FindIt {

    /**
     * Device ids of the Xupos whose alarm is on.
     */
    private static final HashSet<String> ringing = new HashSet<>();

    /**
     * Starts the Xupo's alarm, or stops it if it is on. An alarm the Xupo did not accept, e.g.
     * while it is not connected, does not count as on.
     */
    static void toggle(LupoDevice xupo) {
        final String deviceId = xupo.getDeviceId();
        if (ringing.remove(deviceId)) {
            // Passes no callback, so the Xupo counts as off at once, whatever its answer.
            xupo.stopAlarm(null);
        } else {
            // Marked before the Xupo answers, so a second toggle while the request is pending
            // sends a stop. The callback takes the mark off only on failure.
            ringing.add(deviceId);
            xupo.startAlarm(new DeviceCallback() {
                @Override
                public void onDeviceUpdate(LupoDevice device, boolean success) {
                    if (!success) {
                        ringing.remove(deviceId);
                    }
                }
            });
        }
    }

    static boolean isActive(LupoDevice xupo) {
        return ringing.contains(xupo.getDeviceId());
    }
}
