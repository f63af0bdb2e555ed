// Stands for Firebase Performance under its mangled name: the one FirebasePerformance.
package com.google.firebase.perf;

import com.google.firebase.perf.metrics.Trace;

public class a_2 extends FirebasePerformance {

    private static final a_2 instance = new a_2();

    private a_2() { }

    /** getInstance */
    public static a_2 a() {
        return instance;
    }

    /** newTrace */
    public Trace b(String name) {
        return new Trace(name);
    }
}
