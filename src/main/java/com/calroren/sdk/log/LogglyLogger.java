/*
 * Posts log messages over HTTP to a Loggly input endpoint and can also echo them to logcat. init
 * must run first: it creates the single instance, the shared OkHttpClient and the post URL, which
 * is built from a token resource and the device's ANDROID_ID. Until init runs, every static level
 * method returns without doing anything. Each level method goes through dispatch, which appends
 * the detail lines, posts the text asynchronously through send, and then prints it to logcat when
 * that switch is on.
 */
package com.calroren.sdk.log;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.calroren.sdk.LupoDevice;
import com.calroren.sdk.ResourceIds;

import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class LogglyLogger {
    private static LogglyLogger instance;
    private String token;

    private static OkHttpClient client;
    private static String url;

    /**
     * A level is posted only when its first letter appears here, so info, debug and error pass,
     * while verbose ('v') is never sent, though it can still reach logcat.
     */
    private String allowedLevels = "ide";

    private static boolean logToLogcat;
    private static boolean enabled;

    private LogglyLogger(String token) {
        this.token = token;
    }

    public static void init(Context context) {
        String token = context.getString(ResourceIds.StringIds.loggly_id);

        instance = new LogglyLogger(token);
        client = new OkHttpClient()
                .newBuilder()
                .connectTimeout(20L, TimeUnit.SECONDS)
                .build();

        // The ANDROID_ID goes into the URL path as a tag, so each install's posts carry their own
        // identifier, e.g. android_xupo_ followed by the id.
        String tag = "android_xupo_" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // The system property loggly.url replaces the base address, e.g. with a local test server.
        url = System.getProperty("loggly.url", "https://logs-01.loggly.com/inputs/") + token + "/tag/" + tag + "/";
    }

    private boolean isLoggable(String level) {
        // Only the first character of the level is compared, so "debug" matches on 'd' and
        // "verbose" fails on 'v'.
        return allowedLevels.indexOf(level.charAt(0)) >= 0;
    }

    private void send(String level, String tag, String body, Callback callback) {
        if (!enabled)
            return;

        if (!isLoggable(level))
            return;

        if (callback == null) {
            callback = new EmptyCallback();
        }

        RequestBody requestBody = RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), body);
        // addHeader appends rather than replaces, so the request carries two X-LOGGLY-TAG headers:
        // the level and the caller's tag.
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .addHeader("X-LOGGLY-TAG", level)
                .addHeader("X-LOGGLY-TAG", tag)
                .build();

        // The call is enqueued, so this method returns at once and the outcome arrives later on
        // the callback, off the caller's thread.
        FirebasePerfOkHttpClient.enqueue(client.newCall(request), callback);
    }

    private void printLog(String level, String tag, String body) {
        // Any level string other than these four prints nothing.
        switch (level) {
            case "info":
                Log.i(tag, body);
                break;
            case "error":
                Log.e(tag, body);
                break;
            case "debug":
                Log.d(tag, body);
                break;
            case "verbose":
                Log.v(tag, body);
                break;
        }
    }

    /**
     * Each detail becomes its own line, e.g. body "x" with details "a" and "b" becomes "x\na\nb".
     * Logcat printing does not depend on enabled or on allowedLevels, so a message can be printed
     * even when it is never posted.
     */
    private void dispatch(String level, String tag, String body, String... details) {
        for (String detail : details) {
            body += "\n" + detail;
        }

        send(level, tag, body, null);
        if (logToLogcat) {
            printLog(level, tag, body);
        }
    }

    private void dispatchWithDevice(String level, String tag, String body, LupoDevice device, String... details) {
        // The device id and firmware version go after the body and before any detail lines.
        body += "\nDevice Id  : " + device.getDeviceId() +
                "\nFW Version : " + device.getVersion();

        if (instance != null)
            instance.dispatch(level, tag, body, details);
    }

    public static void debug(String tag, String body, String... details) {
        if (instance != null)
            instance.dispatch("debug", tag, body, details);
    }

    public static void debugWithDevice(String tag, String body, LupoDevice device, String... details) {
        if (instance != null)
            instance.dispatchWithDevice("debug", tag, body, device, details);
    }

    public static void info(String tag, String body, String... details) {
        if (instance != null)
            instance.dispatch("info", tag, body, details);
    }

    public static void infoWithDevice(String tag, String body, LupoDevice device, String... details) {
        if (instance != null)
            instance.dispatchWithDevice("info", tag, body, device, details);
    }

    public static void error(String tag, String body, String... details) {
        if (instance != null)
            instance.dispatch("error", tag, body, details);
    }

    public static void verbose(String tag, String body, String... details) {
        if (instance != null)
            instance.dispatch("verbose", tag, body, details);
    }

    public static void verboseWithDevice(String tag, String body, LupoDevice device, String... details) {
        if (instance != null)
            instance.dispatchWithDevice("verbose", tag, body, device, details);
    }

    public static void setLogcatEnabled(boolean enabled) {
        LogglyLogger.logToLogcat = enabled;
    }

    /**
     * The enabled flag starts false, so send drops every message until this is called with true;
     * logcat output is unaffected by it.
     */
    public static void setEnabled(boolean flag) {
        LogglyLogger.enabled = flag;
    }
}
