/*
 * Runs a full-screen camera: onResume builds a CameraPreview inside the camera_view container and
 * onPause releases and removes it, so the camera is held only while the screen is in front. A
 * picture is taken when the device held by CurrentXupoHolder reports a button press. takePicture
 * autofocuses when it can. onPictureTaken then rotates the image, mirrors it for facing 1, saves a
 * JPEG, registers it with the media scanner and shows it as a thumbnail. A touch focuses, the
 * volume keys zoom and tapping the thumbnail opens a gallery chooser, while losing the device or
 * the camera routes to HomeActivity, CameraLaunchActivity or SignInActivity.
 */
package com.calratra.xupo_android_app.camera;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.calratra.xupo_android_app.CurrentXupoHolder;
import com.calratra.xupo_android_app.LocalSettings;
import com.calratra.xupo_android_app.NetworkUtils;
import com.calratra.xupo_android_app.R;
import com.calratra.xupo_android_app.home.HomeActivity;
import com.calratra.xupo_android_app.home.XupoDataManager;
import com.calratra.xupo_android_app.logger.EventRecord;
import com.calratra.xupo_android_app.sign_in.SignInActivity;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.calroren.sdk.LupoDevice;
import com.calroren.sdk.listener.CompletionCallback;

import logging.core.AppLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The activity is its own shutter and JPEG callback for Camera.takePicture, so onShutter plays the
 * click and onPictureTaken handles the data; the deprecation warning is suppressed because
 * android.hardware.Camera is deprecated.
 */
@SuppressWarnings("deprecation")
public class CameraMainActivity extends AppCompatActivity implements Camera.PictureCallback, Camera.ShutterCallback {
    /**
     * Replaced on each resume and each camera switch; its camera field is checked for null by
     * takePicture and isAutoFocusAvailable before use.
     */
    private CameraPreview cameraPreview;
    private RelativeLayout cameraContainer;
    /**
     * Angle in degrees that onPictureTaken rotates the decoded JPEG by, set by applyOrientation;
     * for example Surface.ROTATION_0 gives 90.
     */
    private int orientation;
    private ImageView lastPhotoView;
    private MediaPlayer shutterSound = null;
    /**
     * Either 0 or 1, toggled by switchCamera and passed to each new CameraPreview; onPictureTaken
     * mirrors pictures taken while it is 1.
     */
    private int cameraFacing = 0;
    /**
     * Set by onUserLeaveHint and never cleared here; afterwards device button presses are ignored
     * and the next onResume hands off to CameraLaunchActivity.
     */
    private boolean leftApp = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.calratra.xupo_android_app.camera.CameraMainActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.camera_toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            // A null title leaves the toolbar without title text.
            getSupportActionBar().setTitle((CharSequence) null);
        }

        HomeActivity.logLaunch("Snap-It > CameraView");

        ImageView btnReturnFromCam = (ImageView) findViewById(R.id.btnReturnFromCam);
        btnReturnFromCam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnToHome();
            }
        });

        // The btnTakePic button toggles the camera facing; pictures themselves are triggered by
        // the device button listener set below.
        ImageView btnTakePic = (ImageView) findViewById(R.id.btnTakePic);
        btnTakePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchCamera();
            }
        });

        lastPhotoView = (ImageView) findViewById(R.id.imgLastPhoto);
        // Keeps the thumbnail above the preview, which onResume inserts at child index 0.
        lastPhotoView.bringToFront();
        lastPhotoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openGallery();
            }
        });

        // Needs lastPhotoView assigned first, since it may set the thumbnail bitmap.
        loadLastPhoto();

        // Without a held device no picture can be triggered, so the screen goes home; onCreate
        // still runs to the end after finish(), only the button listener is skipped.
        LupoDevice xupo = CurrentXupoHolder.getXupo();
        if (xupo == null) {
            returnToHome();
            Toast.makeText(this, "Xupo not found!", Toast.LENGTH_SHORT).show();
        } else {
            // Each device button press takes a picture unless the user has left the app.
            xupo.setButtonListener(new CompletionCallback() {
                @Override
                public void onComplete(LupoDevice xupo) {
                    if (!leftApp)
                        takePicture();
                }
            });
        }

        cameraContainer = (RelativeLayout) findViewById(R.id.camera_view);
        // Only a touch-down on a camera that supports auto focus starts a one-shot focus and is
        // consumed; other touch events pass on.
        cameraContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN && isAutoFocusAvailable()) {
                    try {
                        cameraPreview.camera.autoFocus(null);
                    }catch (NullPointerException ex){
                        AppLogger.error("camera.CameraMainActivity: Null pointer on autoFocus, Error: "+ex.getMessage());
                        openCameraLaunch();
                    }
                    return true;
                }
                return false;
            }
        });

        // Always called with 0, which sets orientation to 90 and leaves the thumbnail unrotated.
        applyOrientation(0);
    }


    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK)
            returnToHome();
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
            cameraPreview.zoomIn();
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
            cameraPreview.zoomOut();
        return true;
    }


    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Fires when the user leaves by Home or a switch to another app; onResume then reroutes
        // and device button presses stop taking pictures.
        leftApp = true;
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.calratra.xupo_android_app.camera.CameraMainActivity");
        super.onResume();

        if (CurrentXupoHolder.getXupo() == null) {
            returnToHome();
        }

        // After the user has left, the camera setup restarts through CameraLaunchActivity, which
        // finishes this activity.
        if (leftApp) {
            openCameraLaunch();
        }

        // A fresh preview with the current facing is built on each resume, at index 0 below the
        // overlay buttons; onPause released and removed the one before.
        cameraPreview = new CameraPreview(this, cameraFacing, CameraPreview.ScaleMode.FitToParent);
        cameraPreview.setFocusable(true);
        cameraPreview.setFocusableInTouchMode(true);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        cameraContainer.addView(cameraPreview, 0, params);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is freed while the screen is away; onResume builds a new preview.
        cameraPreview.release();
        // Removing the view leaves the container without a preview, so onResume's insert at index
        // 0 does not stack previews.
        cameraContainer.removeView(cameraPreview);
    }

    /**
     * True only when a camera is open and FOCUS_MODE_AUTO is listed; a null list from
     * getSupportedFocusModes counts as unsupported.
     */
    private boolean isAutoFocusAvailable() {
        if (cameraPreview.camera == null) {
            return false;
        }
        List<String> supportedFocusModes = cameraPreview.camera.getParameters().getSupportedFocusModes();
        return supportedFocusModes != null && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
    }

    private void returnToHome() {
        Intent intent = new Intent(this, HomeActivity.class);
        // SINGLE_TOP reuses HomeActivity if it is already on top of the task instead of stacking
        // another copy; this screen finishes either way.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }


    private void openCameraLaunch() {
        Intent intent = new Intent(this, CameraLaunchActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Flips cameraFacing between 0 and 1, then releases and removes the old preview before a
     * preview for the new facing is added at index 0.
     */
    private void switchCamera() {
        if (cameraFacing == 0)
            cameraFacing = 1;
        else
            cameraFacing = 0;
        cameraPreview.release();
        cameraContainer.removeView(cameraPreview);
        cameraPreview = null;
        cameraPreview = new CameraPreview(this, cameraFacing, CameraPreview.ScaleMode.FitToParent);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        cameraContainer.addView(cameraPreview, 0, params);
    }

    /**
     * Returns silently when no camera is open, and signs the user out when storage permission is
     * missing. With auto focus the shot is taken only after a successful focus, so a failed focus
     * drops it; otherwise it is taken at once. RuntimeExceptions from the camera are logged and
     * stored as events rather than thrown.
     */
    private void takePicture() {
        if (cameraPreview.camera == null) {
            return;
        }

        AppLogger.debug("camera.CameraMainActivity: Taking picture..");
        XupoDataManager.saveEvent(new EventRecord(CurrentXupoHolder.getXupo().getDeviceId(), "Snap-It:Taking picture."));

        if (!NetworkUtils.hasPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            signOut();
            AppLogger.warn("camera.CameraMainActivity: Read permissions denied.");
            Toast.makeText(this, "Read Permissions denied.", Toast.LENGTH_SHORT).show();
            return;
        }

        if (isAutoFocusAvailable()) {
            cameraPreview.camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    if (success) {
                        try {
                            // This activity serves as both shutter and JPEG callback; the raw-data
                            // callback is null.
                            cameraPreview.camera.takePicture(CameraMainActivity.this, null, CameraMainActivity.this);
                        } catch (RuntimeException e) {
                            AppLogger.error("camera.CameraMainActivity: Failed to take picture, Error: " + e.getMessage());
                            XupoDataManager.saveEvent(new EventRecord(CurrentXupoHolder.getXupo().getDeviceId(), "Snap-It:Picture failed, Error: " + e.getMessage()));
                        }
                    }
                }
            });
        } else {
            try {
                cameraPreview.camera.takePicture(this, null, this);
            } catch (RuntimeException e) {
                AppLogger.error("camera.CameraMainActivity: Failed to take picture, Error: " + e.getMessage());
                XupoDataManager.saveEvent(new EventRecord(CurrentXupoHolder.getXupo().getDeviceId(), "Snap-It:Picture failed, Error: " + e.getMessage()));
            }
        }
    }

    /**
     * Builds a thumbnail whose longer side is at most 150 px: a bounds-only decode reads the size,
     * then a sampled decode is scaled to the exact target. Example: 4000x3000 gives scaleFactor
     * 26.67 and target 150x112; floor 26 rounds to sample size 16, so the file is decoded at about
     * a sixteenth before the final scale. Images under 150 px keep factor 1 and are decoded at
     * full size.
     */
    private static Bitmap loadScaledBitmap(String imagePath) {
        BitmapFactory.Options bfo = new BitmapFactory.Options();
        bfo.inJustDecodeBounds = true;
        if (imagePath == null) {
            return null;
        }
        BitmapFactory.decodeFile(imagePath, bfo);
        float maxSize = 150.0f;
        int largestDim = Math.max(bfo.outWidth, bfo.outHeight);
        float scaleFactor;
        if (largestDim < maxSize) {
            scaleFactor = 1.0f;
        } else {
            scaleFactor = largestDim / maxSize;
        }
        int targetWidth = (int) (bfo.outWidth / scaleFactor);
        int targetHeight = (int) (bfo.outHeight / scaleFactor);
        // Rounding down to a power of two keeps the sampled image at least as large as the target,
        // so createScaledBitmap only shrinks it.
        int powerOf2ScaleFactor = Integer.highestOneBit((int) Math.floor(scaleFactor));
        if (powerOf2ScaleFactor == 0) {
            powerOf2ScaleFactor = 1;
        }
        bfo.inSampleSize = powerOf2ScaleFactor;
        bfo.inScaled = true;
        bfo.inJustDecodeBounds = false;
        Bitmap scaledBitmap = BitmapFactory.decodeFile(imagePath, bfo);

        return Bitmap.createScaledBitmap(scaledBitmap, targetWidth, targetHeight, true);
    }

    /**
     * Returns a new filtered bitmap rotated by angle degrees; createBitmap fits the bounds to the
     * result, so a 90 degree turn swaps width and height.
     */
    private static Bitmap rotateBitmap(Bitmap srcBitmap, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);
    }

    /**
     * A -1 x scale flips the image left to right, without filtering, and the result is given the
     * default density.
     */
    private static Bitmap mirrorBitmap(Bitmap srcBitmap) {
        Matrix matrix = new Matrix();
        matrix.preScale(-1.0f, 1.0f);
        Bitmap flippedBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, false);
        flippedBitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        return flippedBitmap;
    }

    /**
     * Registers the saved file so gallery apps and loadLastPhoto can see it. The media scanner
     * adds it, as the media store refuses an insert naming the file's path (_data) since Android 10.
     */
    private static void insertIntoMediaStore(String imagePath, Context context) {
        MediaScannerConnection.scanFile(context, new String[]{imagePath}, new String[]{"image/jpeg"}, null);
    }

    @SuppressWarnings("SameParameterValue")
    private void applyOrientation(int rotation) {
        switch (rotation) {
            case Surface.ROTATION_0:
                orientation = 90;
                setPreviewRotation(0);
                break;
            case Surface.ROTATION_90:
                orientation = 180;
                setPreviewRotation(-90);
                break;
            case Surface.ROTATION_180:
                orientation = -90;
                setPreviewRotation(180);
                break;
            default:
                orientation = 0;
                setPreviewRotation(90);
        }
    }

    private void setPreviewRotation(int rotation) {
        if (lastPhotoView == null)
            return;
        // Pivots at the centre so the thumbnail turns in place; before layout the width and height
        // are 0, which puts the pivot at the top-left.
        lastPhotoView.setPivotX(lastPhotoView.getWidth() / 2);
        lastPhotoView.setPivotY(lastPhotoView.getHeight() / 2);
        lastPhotoView.setRotation(rotation);
    }

    /**
     * Increments the stored counter on every call, so it must run once per saved photo; it returns
     * true on counts 5, 10, 15 and so on.
     */
    private boolean isSharePromptDue() {
        LocalSettings.incrementPhotoCounter();
        return LocalSettings.getPhotocounter() % 5 == 0;
    }

    private void shareFile(File file) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/jpg");
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        startActivity(Intent.createChooser(shareIntent, "Share image using"));
    }

    /**
     * Shows the newest media store image, ordered by DATE_TAKEN descending, as the thumbnail;
     * column 1 of the projection is DATA, the file path. A row whose file no longer exists leaves
     * the thumbnail unchanged, and without storage permission only a toast is shown.
     */
    private void loadLastPhoto() {
        if (NetworkUtils.hasPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            final String[] projection = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.MIME_TYPE};
            Cursor historyImagesCursor = getApplicationContext().getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                    MediaStore.Images.Media.DATE_TAKEN + " DESC");
            if (historyImagesCursor != null && historyImagesCursor.moveToFirst()) {
                String lastImagePath = historyImagesCursor.getString(1);
                if ((new File(lastImagePath)).exists()) {
                    Bitmap bm = loadScaledBitmap(lastImagePath);
                    lastPhotoView.setImageBitmap(bm);
                }
            }
            if (historyImagesCursor != null)
                historyImagesCursor.close();
        } else {
            Toast.makeText(this, "Unable to load images, Read permission denied.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clearing the held device means later screens find no device; SignInActivity starts and this
     * screen finishes.
     */
    private void signOut() {
        CurrentXupoHolder.setXupo(null);
        startActivity(new Intent(this, SignInActivity.class));
        finish();
    }

    /**
     * Opens a chooser over apps registered in CATEGORY_APP_GALLERY.
     */
    private void openGallery() {
        HomeActivity.logLaunch("Snap-It > CameraView > Gallery");

        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_APP_GALLERY);
        startActivity(Intent.createChooser(intent, "Gallery"));
    }

    @Override
    public void onPictureTaken(byte[] bb, Camera camera) {
        if (bb == null) {
            return;
        }
        Bitmap bitmapPicture = BitmapFactory.decodeByteArray(bb, 0, bb.length);
        try {
            bitmapPicture = rotateBitmap(bitmapPicture, orientation);
        } catch (OutOfMemoryError e) {
            AppLogger.error("camera.CameraMainActivity: Out Of Memory, Error: "+e.getMessage());
            Toast.makeText(CameraMainActivity.this, "Warning, out of memory! Cannot rotate image.", Toast.LENGTH_SHORT).show();
        }
        if (cameraFacing == 1) {
            bitmapPicture = mirrorBitmap(bitmapPicture);
            if (orientation == 90 || orientation == -90) {
                bitmapPicture = rotateBitmap(bitmapPicture,180.0f);
            }
        }
        try {
            String root = Environment.getExternalStorageDirectory().toString();
            File myDir = new File(root, "XupoPhotos");
            //noinspection ResultOfMethodCallIgnored
            myDir.mkdirs();
            String fName = "xupo" + System.currentTimeMillis() + ".jpg";
            File file = new File(myDir, fName);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmapPicture.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
            }
            Toast.makeText(this, "Image Saved", Toast.LENGTH_LONG).show();
            insertIntoMediaStore(file.getAbsolutePath(), this);
            // The full-size bitmap is recycled once written; the thumbnail is decoded again from
            // the saved file.
            bitmapPicture.recycle();

            Bitmap bm = loadScaledBitmap(file.getAbsolutePath());
            lastPhotoView.setImageBitmap(bm);
            AppLogger.info("camera.CameraMainActivity: Picture saved.");

            XupoDataManager.saveEvent(new EventRecord(CurrentXupoHolder.getXupo().getDeviceId(), "Snap-It:Picture saved."));

            // Every fifth saved photo opens the share chooser for the new file.
            if (isSharePromptDue()) {
                shareFile(file);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            AppLogger.info("camera.CameraMainActivity: Picture failed, Error: " + e.getMessage());
        }
        cameraPreview.camera.startPreview();
    }

    @Override
    public void onShutter() {
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Clicks only when the notification stream volume is above 0; the player is created once
        // and reused, and MediaPlayer.create returns null when it cannot load the file, so the
        // start is guarded.
        if (audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
            if (shutterSound == null)
                shutterSound = MediaPlayer.create(CameraMainActivity.this, Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
            if (shutterSound != null)
                shutterSound.start();
        }
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.calratra.xupo_android_app.camera.CameraMainActivity");
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the cached shutter player, if one was created.
        if (shutterSound != null)
            shutterSound.release();
    }
}
