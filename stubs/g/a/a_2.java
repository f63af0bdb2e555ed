package g.a;

import android.util.Log;

/**
 * Stands for the app's logger under its short name: a verbose, b debug, c info, d warn, e error,
 * each with a message and optional format arguments, handed on to android.util.Log.
 */
public class a_2 {
    private static final String TAG = "Xupo";

    public static void a(String message, Object... args) {
        Log.v(TAG, format(message, args));
    }

    public static void b(String message, Object... args) {
        Log.d(TAG, format(message, args));
    }

    public static void c(String message, Object... args) {
        Log.i(TAG, format(message, args));
    }

    public static void d(String message, Object... args) {
        Log.w(TAG, format(message, args));
    }

    public static void e(String message, Object... args) {
        Log.e(TAG, format(message, args));
    }

    private static String format(String message, Object... args) {
        return args.length == 0 ? message : String.format(message, args);
    }
}
