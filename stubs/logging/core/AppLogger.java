/*
 * Forwards messages straight to android.util.Log under a fixed tag unless one is passed.
 */
package logging.core;

import android.util.Log;

/**
 * Stands for the app's logger (logging.core.AppLogger), handed on to android.util.Log.
 */
public class AppLogger {
    private static final String TAG = "Xupo";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
