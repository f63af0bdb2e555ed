/*
 * Picks the app's first screen once the Lupo SDK is connected. onCreate starts the SDK and posts
 * sdkWaiter, which polls the static sdkReady flag that the SDK's ServiceCallback sets and clears.
 * Once the flag is true, openNextScreen chooses home, intro or sign-in and closes the splash.
 * onDestroy removes any pending poll, so a closed splash never starts another screen.
 */
package com.calratra.xupo_android_app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.calratra.xupo_android_app.home.HomeActivity;
import com.calratra.xupo_android_app.intro.StartActivity;
import com.calratra.xupo_android_app.sign_in.SignInActivity;
import com.calroren.sdk.LupoManager;
import com.calroren.sdk.callback.ServiceCallback;
import com.google.firebase.auth.FirebaseAuth;

import logging.core.AppLogger;

/**
 * The launcher. Starts the SDK, waits until its service is up, then opens home for a signed-in
 * user, the intro on a first run, and sign-in otherwise.
 */
public class SplashActivity extends AppCompatActivity {

    /**
     * Set by the SDK once its service is bound, cleared when the service is lost.
     */
    private static boolean sdkReady = false;

    /**
     * Created on the main thread with the activity, so sdkWaiter runs there and may start
     * activities.
     */
    private final Handler handler = new Handler();
    /**
     * Checks every 500 ms until the SDK is ready, then routes on.
     */
    private final Runnable sdkWaiter = new Runnable() {
        @Override
        public void run() {
            // The first check runs straight from onCreate. If the SDK is already connected, e.g.
            // from an earlier launch in the same process, the next screen opens without a 500 ms
            // wait.
            if (isSdkReady()) {
                openNextScreen();
            } else {
                handler.postDelayed(this, 500);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initSdk();
        handler.post(sdkWaiter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(sdkWaiter);
    }

    /**
     * Starts the SDK unless its service is already up.
     */
    public static void initSdk() {
        // The flag is static and outlives the activity, so a later launch while the service stays
        // bound does not initialize the SDK again.
        if (isSdkReady()) {
            return;
        }
        AppLogger.info("SplashActivity: Starting Lupo SDK.");
        LupoManager.initialize(XupoApplication.getAppContext(), new ServiceCallback() {
            @Override
            public void onConnected() {
                AppLogger.info("SplashActivity: Lupo service ready.");
                sdkReady = true;
            }

            @Override
            public void onDisconnected() {
                AppLogger.warn("SplashActivity: Lupo service lost.");
                sdkReady = false;
            }
        });
    }

    public static boolean isSdkReady() {
        return sdkReady;
    }

    private void openNextScreen() {
        Class<?> next;
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            next = HomeActivity.class;
        } else if (LocalSettings.isFirstRun()) {
            next = StartActivity.class;
        } else {
            next = SignInActivity.class;
        }
        startActivity(new Intent(this, next));
        // finish removes the splash from the back stack, so Back from the next screen does not
        // return here.
        finish();
    }
}
