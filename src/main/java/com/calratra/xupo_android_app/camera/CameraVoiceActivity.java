/*
 * Handles a voice-started photo request. On Android M and later, outside a voice interaction it
 * forwards the same intent to another camera package. Inside one it either selects the first
 * device from LupoManager and starts CameraLaunchActivity when Snap-It is unlocked, or opens
 * PerksActivity when it is not. finish() is called at the end of onCreate on every path, so the
 * activity shows no content of its own.
 */
package com.calratra.xupo_android_app.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.calratra.xupo_android_app.CurrentXupoHolder;
import com.calratra.xupo_android_app.LocalSettings;
import com.calratra.xupo_android_app.unlock_it.PerksActivity;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.calroren.sdk.LupoDevice;
import com.calroren.sdk.LupoManager;

import logging.core.AppLogger;

/**
 * NewApi lint is silenced because isVoiceInteraction is guarded by the SDK version check below.
 */
@SuppressLint("NewApi")
public class CameraVoiceActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.calratra.xupo_android_app.camera.CameraVoiceActivity");
        super.onCreate(savedInstanceState);

        Intent startIntent = getIntent();

        // For pre-23 phones, voice interaction service functionality
        // cannot be used since the feature was introduced in Android M.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                startIntent != null) {

            // If the app is using VoiceInteractor, we can verify that it is
            // still an active session.
            if (!isVoiceInteraction()) {
                // There is no active session so we will forward the request on
                // to the generic photo capture app.
                AppLogger.error("camera.CameraVoiceActivity", "Not voice interaction");
                // Clearing the component and setting a package makes the intent implicit again,
                // limited to that package; setFlags replaces any flags it arrived with.
                startIntent.setComponent(null);
                startIntent.setPackage("com.google.android.GoogleCamera");
                startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startIntent);
            }
            // Runs only when the intent was not forwarded above.
            else if (LocalSettings.isSnapItUnlocked()) {
                if(!LupoManager.getInstance().getDevices().isEmpty()){
                    // With several devices, only the first in the manager's list becomes the
                    // current one.
                    CurrentXupoHolder.setXupo((LupoDevice) LupoManager.getInstance().getDevices().get(0));
                    AppLogger.debug("camera.CameraVoiceActivity","Opening camera launch activity");
                    startActivity(new Intent(this, CameraLaunchActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                else {
                    Toast.makeText(this,"No Xupos found",Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this,"Snap it not unlocked.",Toast.LENGTH_SHORT).show();
                startActivity(new Intent(this, PerksActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
        // Reached on every path, including before Android M or with a null intent, where nothing
        // else is started.
        finish();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.calratra.xupo_android_app.camera.CameraVoiceActivity");
        super.onStart();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.calratra.xupo_android_app.camera.CameraVoiceActivity");
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
