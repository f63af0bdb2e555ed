/*
 * Sets up process-wide state when the app starts: the application context used by static helpers
 * such as LocalSettings and SplashActivity, and the Timber tree. The two typefaces are loaded from
 * assets on first request and then cached. The context and the typefaces only work after onCreate
 * has run. addPressEffect and getVersionName are small shared helpers for views and package info.
 */
package com.calratra.xupo_android_app;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import timber.log.Timber;

/**
 * The application: holds the app context for code that has no other, and the app's fonts; plants
 * the Timber tree that hands the app's log lines to android.util.Log.
 */
public class XupoApplication extends Application {

    @SuppressLint("StaticFieldLeak")
    private static Context appContext;
    private static Typeface futuraTypeface;
    private static Typeface museoTypeface;

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context lives as long as the process, so keeping it in a static field
        // does not hold any activity alive.
        appContext = getApplicationContext();
        // A tree is planted only when none exists, so each log line reaches Log once rather than
        // once per tree.
        if (Timber.treeCount() == 0) Timber.plant(new Timber.DebugTree());
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static Typeface getFuturaTypeface() {
        // Loaded once and reused; each createFromAsset call would read the font file again.
        if (futuraTypeface == null) {
            futuraTypeface = Typeface.createFromAsset(appContext.getAssets(), "fonts/Futura.ttf");
        }
        return futuraTypeface;
    }

    public static Typeface getMuseoTypeface() {
        if (museoTypeface == null) {
            museoTypeface = Typeface.createFromAsset(appContext.getAssets(), "fonts/Museo.ttf");
        }
        return museoTypeface;
    }

    /**
     * Dims the view while it is pressed. The touch is not consumed, so clicks still reach the view.
     */
    @SuppressLint("ClickableViewAccessibility")
    public static void addPressEffect(View view) {
        // setOnTouchListener replaces any touch listener already on the view.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.5f);
                        break;
                    case MotionEvent.ACTION_UP:
                    // CANCEL also restores the alpha, e.g. when a scrolling parent takes over the
                    // gesture after the press began.
                    case MotionEvent.ACTION_CANCEL:
                        v.setAlpha(1f);
                        break;
                }
                return false;
            }
        });
    }

    public static String getVersionName(PackageInfo packageInfo) {
        return packageInfo.versionName;
    }
}
