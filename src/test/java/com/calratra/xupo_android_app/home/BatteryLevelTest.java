/*
 * Checks BatteryLevel.toBatteryPercent: 84 passes through as a percent, while millivolt readings
 * scale, 2500 giving 50, and 3200 and 1900 give 100 and 0.
 */
package com.calratra.xupo_android_app.home;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BatteryLevelTest {
    @Test public void millivoltsAreScaledAndOlderPercentReadingsKept() {
        assertEquals(84, BatteryLevel.toBatteryPercent(84));
        assertEquals(50, BatteryLevel.toBatteryPercent(2500));
        assertEquals(100, BatteryLevel.toBatteryPercent(3200));
        assertEquals(0, BatteryLevel.toBatteryPercent(1900));
    }
}
