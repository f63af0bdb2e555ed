/*
 * Converts the raw battery value a Xupo reports into a level from 0 to 100, with one static
 * method.
 */
package com.calratra.xupo_android_app.home;

/**
 * Turns the Xupo's battery reading into a percentage.
 */
public class BatteryLevel {

    /**
     * A coin cell reads about 3000 mV when new and is spent at about 2000 mV.
     */
    private static final int FULL_MILLIVOLTS = 3000;
    private static final int EMPTY_MILLIVOLTS = 2000;

    /**
     * Firmware from 0x14 on reports millivolts, which are scaled between empty and full, e.g.
     * 2500 mV gives 50. Earlier firmware reports the percentage itself, which is returned as it is.
     *
     * @param raw the battery reading of the Xupo
     * @return the battery level, 0 to 100
     */
    public static int toBatteryPercent(int raw) {
        // Values up to 100 count as a percentage, so any millivolt reading must lie above 100.
        if (raw <= 100) {
            return raw;
        }
        // Readings outside 2000 to 3000 mV are clamped, e.g. 3100 gives 110 and then 100, and 1900
        // gives -10 and then 0. Integer division truncates, so 2555 gives 55.
        int percent = (raw - EMPTY_MILLIVOLTS) * 100 / (FULL_MILLIVOLTS - EMPTY_MILLIVOLTS);
        return Math.max(0, Math.min(100, percent));
    }
}
