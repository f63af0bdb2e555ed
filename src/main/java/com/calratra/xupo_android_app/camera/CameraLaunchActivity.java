/*
 * Launch screen for the camera feature. The camera screen opens either when the user taps the
 * camera area or when a one-second timer fires, and the shared launchHandled flag lets only the
 * first of these act. The tap path checks for camera hardware and permission and otherwise returns
 * home; the timer checks only permission and otherwise goes to sign-in. The exits to home or
 * sign-in clear CurrentXupoHolder and finish this activity, while opening the camera leaves it on
 * the back stack.
 */
package com.calratra.xupo_android_app.camera;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.calratra.xupo_android_app.CurrentXupoHolder;
import com.calratra.xupo_android_app.R;
import com.calratra.xupo_android_app.home.HomeActivity;
import com.calratra.xupo_android_app.sign_in.SignInActivity;
import logging.core.AppLogger;

public class CameraLaunchActivity extends AppCompatActivity {

    /**
     * Set by whichever of the tap or the timer runs first; once it is set, the timer does nothing.
     * Taps are still handled every time, because the click listener never reads this flag.
     */
    private boolean launchHandled = false;
    /**
     * Created along with the activity on the main thread, so the timer runs on the main Looper and
     * can start activities and show toasts.
     */
    private final Handler h = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Records launcher lifecycle timestamps for the Firebase Performance app-start trace;
        // onStart and onResume do the same.
        com.google.firebase.perf.metrics.AppStartTrace.setLauncherActivityOnCreateTime("com.calratra.xupo_android_app.camera.CameraLaunchActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_launch);

        Toolbar toolbar = (Toolbar) findViewById(R.id.cameraLaunch_toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar()!=null){
            getSupportActionBar().setTitle(null);
        }

        ImageView openMenu = (ImageView) findViewById(R.id.btnOpenMenu);
        openMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnToHome();
            }
        });


        HomeActivity.logLaunch("Snap-It");

        LinearLayout linCamera = (LinearLayout) findViewById(R.id.linCamera);
        linCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set before the checks so the timer cannot also launch, even when this tap ends
                // up returning home.
                launchHandled = true;
                if (hasCamera()) {
                    if (com.calratra.xupo_android_app.NetworkUtils.hasPermission(android.Manifest.permission.CAMERA)) {
                        openCameraMain();
                    } else {
                        // Permissions missing.
                        AppLogger.warn("camera.CameraLaunchActivity: Camera permissions denied.");
                        showToast("Camera Permissions denied.");
                        returnToHome();
                    }
                } else {
                    // Camera feature not contained in device.
                    AppLogger.warn("camera.CameraLaunchActivity: Camera not found.");
                    showToast("No camera detected.");
                    returnToHome();
                }
            }
        });

        // Auto-launch after 1000 ms. launchHandled makes the timer act at most once per instance,
        // and not after a tap, nor once the screen is finishing or destroyed. Without camera
        // permission it goes to sign-in, while the tap path returns home.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!launchHandled && !isFinishing()){
                    launchHandled=true;
                    if (com.calratra.xupo_android_app.NetworkUtils.hasPermission(android.Manifest.permission.CAMERA)) {
                        // Unlike the tap path, this one skips hasCamera and checks only the
                        // permission.
                        openCameraMain();
                    } else {
                        // Permissions missing.
                        goToSignIn();
                        AppLogger.warn("camera.CameraLaunchActivity: Camera permissions denied.");
                        showToast("Camera Permissions denied.");
                    }
                }
            }
        },1000);


    }

    private void goToSignIn(){
        CurrentXupoHolder.setXupo(null);
        startActivity(new Intent(this,SignInActivity.class));
        finish();
    }

    private void showToast(String textToShow){
        Toast.makeText(getApplicationContext(),textToShow,Toast.LENGTH_SHORT).show();
    }



    // Returns true if the device has any camera.
    private boolean hasCamera() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /**
     * FLAG_ACTIVITY_SINGLE_TOP reuses HomeActivity if it is already at the top of the task instead
     * of stacking a new copy.
     */
    private void returnToHome() {
        CurrentXupoHolder.setXupo(null);
        Intent intent = new Intent(this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Does not finish this activity, so pressing back on the camera screen returns here.
     * launchHandled stays true, so the timer will not reopen the camera.
     */
    private void openCameraMain() {
        Intent intent = new Intent(this, CameraMainActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        com.google.firebase.perf.metrics.AppStartTrace.setLauncherActivityOnResumeTime("com.calratra.xupo_android_app.camera.CameraLaunchActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        com.google.firebase.perf.metrics.AppStartTrace.setLauncherActivityOnStartTime("com.calratra.xupo_android_app.camera.CameraLaunchActivity");
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // Drops the timer if the activity is destroyed within the first second, so it cannot start
        // an activity from a destroyed screen.
        h.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
