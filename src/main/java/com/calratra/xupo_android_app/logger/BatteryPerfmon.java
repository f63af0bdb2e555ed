/*
 * Reports device problems two ways at once. Each static method writes a Timber warning with the
 * device details LocalSettings returns for the given id, then records a Firebase Performance trace
 * under a fixed name. The five methods differ only in the message, the trace name and the counter
 * name.
 */
package com.calratra.xupo_android_app.logger;

import com.calratra.xupo_android_app.LocalSettings;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import timber.log.Timber;

public class BatteryPerfmon {

    public static void recordZeroBattery (String xupoId) {
        Timber.w("Logger.Perfmon:  Zero battery detected for " + LocalSettings.getXupoDetails(xupoId)); //Logger
        // A new trace is created and stopped within each call, so every report produces one short
        // trace whose counter reads 1. Counts are not accumulated in the app.
        Trace zeroBattTrace = FirebasePerformance.getInstance().newTrace("zero_battery"); //Firebase perfmon
        zeroBattTrace.start();
        zeroBattTrace.incrementCounter("zero_battery_count");
        zeroBattTrace.stop();
    }

    public static void recordBatteryDrop (String xupoId) {
        Timber.w("Logger.Perfmon:  Extreme battery loss detected for " + LocalSettings.getXupoDetails(xupoId));
        Trace batDropTrace = FirebasePerformance.getInstance().newTrace("battery_drop");
        batDropTrace.start();
        batDropTrace.incrementCounter("battery_drop_count");
        batDropTrace.stop();
    }

    public static void recordEarlyDeadBattery (String xupoId) {
        // The 10 percent and 3 month figures appear only in the log text. This method checks
        // neither and records whenever it is called.
        Timber.w("Logger.Perfmon: Battery below 10 percent in under 3 months, detected for " + LocalSettings.getXupoDetails(xupoId));
        Trace earlyDeadTrace = FirebasePerformance.getInstance().newTrace("early_dead_battery");
        earlyDeadTrace.start();
        earlyDeadTrace.incrementCounter("early_dead_battery_count");
        earlyDeadTrace.stop();
    }

    public static void recordStuckConnecting (String xupoId) {
        Timber.w("Logger.Perfmon:  Stuck in connecting state, " + LocalSettings.getXupoDetails(xupoId));
        Trace stuckConnectingTrace = FirebasePerformance.getInstance().newTrace("stuck_connecting");
        stuckConnectingTrace.start();
        stuckConnectingTrace.incrementCounter("stuck_connecting_count");
        stuckConnectingTrace.stop();
    }

    public static void recordDuplicateUuid (String xupoId) {
        Timber.w("Logger.Perfmon:  Duplicate Xupo UUID found, " + LocalSettings.getXupoDetails(xupoId));
        Trace duplicateUuidTrace = FirebasePerformance.getInstance().newTrace("duplicate_uuid");
        duplicateUuidTrace.start();
        duplicateUuidTrace.incrementCounter("duplicate_uuid_count");
        duplicateUuidTrace.stop();
    }

}
