/*
 * Keeps one LupoDevice in a process-wide static field: setXupo replaces it, and getXupo returns
 * the last value set, or null before any set.
 */
package com.calratra.xupo_android_app;

import android.annotation.SuppressLint;

import com.calroren.sdk.LupoDevice;

/**
 * Static storage for the current Xupo.
 */
public class CurrentXupoHolder {

    @SuppressLint("StaticFieldLeak")
    private static LupoDevice xupo;

    public static void setXupo(LupoDevice newXupo) {
        xupo = newXupo;
    }

    public static LupoDevice getXupo() {
        return xupo;
    }

}
