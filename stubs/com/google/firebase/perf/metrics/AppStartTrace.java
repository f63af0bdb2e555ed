// Stands for Firebase Performance's AppStartTrace, whose calls the app's activities make in onCreate, onStart and
// onResume: the first onCreate to the first onResume is kept as the trace "_app_start".
package com.google.firebase.perf.metrics;

public class AppStartTrace {

    private static Trace appStart;

    public static synchronized void setLauncherActivityOnCreateTime(String activity) {
        if (appStart == null) {
            appStart = new Trace("_app_start");
            appStart.start();
        }
    }

    /**
     * An empty body: the onStart time is not recorded, unlike Firebase, which notes it.
     */
    public static void setLauncherActivityOnStartTime(String activity) {
    }

    public static synchronized void setLauncherActivityOnResumeTime(String activity) {
        if (appStart != null) {
            appStart.stop();
        }
    }
}
