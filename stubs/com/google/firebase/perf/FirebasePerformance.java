// Stands for Firebase Performance (metrics): a plain stand-in keeping the stopped traces in memory.
package com.google.firebase.perf;

import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebasePerformance {

    /**
     * Stopped traces are kept here in memory rather than sent to Firebase.
     */
    private static final List<Trace> traces = Collections.synchronizedList(new ArrayList<Trace>());

    private static final FirebasePerformance instance = new FirebasePerformance();

    private FirebasePerformance() { }

    public static FirebasePerformance getInstance() {
        return instance;
    }

    public Trace newTrace(String name) {
        return new Trace(name);
    }

    public static Trace startTrace(String name) {
        Trace trace = new Trace(name);
        trace.start();
        return trace;
    }

    /** Stand-in only: the traces stopped so far, in order; Trace.stop adds to it. */
    public static List<Trace> getTraces() {
        return traces;
    }
}
