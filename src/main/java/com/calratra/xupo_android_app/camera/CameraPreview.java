/*
 * Opens a camera in the constructor and sizes the view to the preview's aspect ratio in onMeasure.
 * It starts the preview when its surface is created, through the SurfaceHolder callback registered
 * at the end of the constructor. Every camera method checks camera for null, so a preview whose
 * camera failed to open, or was released, stays an inert view. release runs when called directly
 * or when the surface is destroyed; it stops the preview, frees the camera and hides the view.
 */
package com.calratra.xupo_android_app.camera;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import logging.core.AppLogger;

import java.io.IOException;

/**
 * Snap It's preview: opens the camera with the given id and shows its picture. camera stays null
 * when the camera cannot be opened, and is set back to null by release().
 */
@SuppressWarnings("deprecation")
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    public enum ScaleMode {
        FitToParent // As large as the parent allows, keeping the preview's aspect ratio
    }

    /**
     * Public, so callers reach the same camera object; like the methods here, they must check it
     * for null.
     */
    public Camera camera;
    private final ScaleMode scaleMode;
    /**
     * Degrees the preview was turned by; onMeasure uses it to decide whether the preview's width
     * and height swap on screen.
     */
    private int displayOrientation;

    public CameraPreview(Activity activity, int cameraId, ScaleMode scaleMode) {
        super(activity);
        this.scaleMode = scaleMode;
        try {
            // Camera.open throws RuntimeException when the camera is busy or missing; the catch
            // then leaves camera null.
            camera = Camera.open(cameraId);
            displayOrientation = getDisplayOrientation(activity, cameraId);
            camera.setDisplayOrientation(displayOrientation);
        } catch (RuntimeException e) {
            AppLogger.error("camera.CameraPreview: Failed to open camera " + cameraId + ", Error: " + e.getMessage());
        }
        // Registered even when opening failed; surfaceCreated then returns at once.
        getHolder().addCallback(this);
    }

    // Turns the preview to match the screen, the front camera's picture being mirrored
    private static int getDisplayOrientation(Activity activity, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // Stays 0 for ROTATION_0, the one case the switch does not list.
        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        // e.g. a front camera mounted at 270 on an upright screen gives (360 - 270) % 360 = 90; a
        // back camera mounted at 90 on a screen turned 90 gives (90 - 90 + 360) % 360 = 0.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            return (360 - (info.orientation + degrees) % 360) % 360;
        return (info.orientation - degrees + 360) % 360;
    }

    public void zoomIn() {
        zoom(1);
    }

    public void zoomOut() {
        zoom(-1);
    }

    // Moves the zoom by the given steps, within 0 and the camera's largest zoom
    private void zoom(int steps) {
        if (camera == null)
            return;
        Camera.Parameters parameters = camera.getParameters();
        if (!parameters.isZoomSupported())
            return;
        // Clamped to 0..getMaxZoom(), so a step past either end leaves the zoom where it is, e.g.
        // zoomIn at a maximum of 30 keeps 30.
        parameters.setZoom(Math.max(0, Math.min(parameters.getMaxZoom(), parameters.getZoom() + steps)));
        camera.setParameters(parameters);
    }

    /**
     * Stops the preview and frees the camera for the next preview. A released preview hides
     * itself, so one added after it shows through.
     */
    public void release() {
        if (camera != null) {
            // The preview is stopped before the camera is released. After release the object must
            // not be used again, hence the null.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        // Hidden even when no camera was held.
        setVisibility(GONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (camera != null && scaleMode == ScaleMode.FitToParent) {
            Camera.Size size = camera.getParameters().getPreviewSize();
            // Turned by 90 or 270 degrees, the preview's width runs along the screen's height
            double ratio = displayOrientation % 180 == 0
                    ? (double) size.width / size.height : (double) size.height / size.width;
            // Shrinks whichever side is too long for the ratio. A 640x480 preview turned 90
            // degrees gives a ratio of 0.75; in a 1080x1920 parent, 1080 is not more than 1920 ×
            // 0.75 = 1440, so height becomes 1080 / 0.75 = 1440 and the view measures 1080x1440.
            if (width > height * ratio)
                width = (int) (height * ratio);
            else
                height = (int) (width / ratio);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera == null)
            return;
        try {
            // setPreviewDisplay needs an existing surface and must come before startPreview, which
            // is why both run here and not in the constructor.
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            AppLogger.error("camera.CameraPreview: Failed to show the preview, Error: " + e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The preview keeps the size and orientation it started with
    }

    // The activity left the screen: the camera is freed, and the next onResume builds a new preview
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        release();
    }
}
