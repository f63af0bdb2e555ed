/*
 * Ties Call It to AlarmPlayer: the phone is calling exactly while the alarm player plays, and a
 * toggle starts or stops it.
 */
package com.calratra.xupo_android_app.home;

import com.calratra.xupo_android_app.LocalSettings;
import com.calratra.xupo_android_app.XupoApplication;

/**
 * Call It: a press of the Xupo's button rings the phone, through {@link AlarmPlayer}.
 */
public class CallIt {

    /**
     * Rings the phone, or stops it ringing.
     */
    public static void toggle() {
        if (isCalling()) {
            stopCallIt();
        } else {
            AlarmPlayer.play(XupoApplication.getAppContext());
            // Counted each time toggle starts the alarm, never on a stop.
            LocalSettings.incrementCallItCounter();
        }
    }

    public static boolean isCalling() {
        return AlarmPlayer.isPlaying();
    }

    public static void stopCallIt() {
        AlarmPlayer.stop();
    }
}
