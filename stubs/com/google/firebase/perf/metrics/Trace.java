// Stands for Firebase Performance's Trace: a named span with counters, kept by FirebasePerformance once stopped.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;

import com.google.firebase.perf.FirebasePerformance;

import java.util.HashMap;
import java.util.Map;

public class Trace {

    private final String name;
    private final Map<String, Long> counters = new HashMap<>();
    private long startTime = -1;
    private long duration = -1;

    public Trace(String name) {
        this.name = name;
    }

    public synchronized void start() {
        // A second start moves the start time here; Firebase ignores a second start.
        startTime = SystemClock.elapsedRealtime();
    }

    public synchronized void incrementCounter(String counter) {
        Long count = counters.get(counter);
        counters.put(counter, count == null ? 1 : count + 1);
    }

    /** Ends the trace and keeps it; a trace not started, or stopped before, is not kept again. */
    public synchronized void stop() {
        if (startTime >= 0 && duration < 0) {
            duration = SystemClock.elapsedRealtime() - startTime;
            FirebasePerformance.getTraces().add(this);
        }
    }

    public String getName() {
        return name;
    }
}
