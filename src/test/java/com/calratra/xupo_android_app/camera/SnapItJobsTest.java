/*
 * Robolectric tests that drive the camera feature from the home menu, the launch screen and a
 * voice request through to a picture saved on disk. The @Before method starts the SDK and signs
 * in. It then finds, connects and saves a fake tag, grants the camera and storage permissions and
 * registers a back and a front camera. PhoneCamera replaces the real shutter with a fixed
 * synchronous JPEG, and snap() presses the tag's button and finds the new file by comparing the
 * media scanner's paths before and after. Posted work runs only when a test advances the main
 * looper with idle(), so every wait in these tests is explicit.
 */
package com.calratra.xupo_android_app.camera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calratra.xupo_android_app.CurrentXupoHolder;
import com.calratra.xupo_android_app.LocalSettings;
import com.calratra.xupo_android_app.R;
import com.calratra.xupo_android_app.SplashActivity;
import com.calratra.xupo_android_app.home.HomeActivity;
import com.calratra.xupo_android_app.sign_in.SignInActivity;
import com.calratra.xupo_android_app.unlock_it.PerksActivity;
import com.calroren.sdk.FakeXupoTag;
import com.calroren.sdk.LupoDevice;
import com.calroren.sdk.LupoManager;
import com.calroren.sdk.SdkHost;
import com.calroren.sdk.callback.ScanListener;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/** Snap It and its voice entry with a connected, saved tag; the phone's cameras are Robolectric's. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SnapItJobsTest.PhoneCamera.class)
public class SnapItJobsTest {
    /**
     * Shared by the fake tag and the saved settings, so the settings written in setup belong to
     * the device the scan finds.
     */
    static final String ID = "0A0B0C0D0E01";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The fake hardware whose pressButton() triggers every snap in these tests.
     */
    FakeXupoTag tag;
    /**
     * Assigned inside the scan callback, so it stays null until the looper runs after startScan.
     */
    LupoDevice xupo;

    /**
     * The phone's camera: Robolectric's ShadowCamera, focusing at once and shooting a 40x20 JPEG,
     * red in its top-left quarter and blue elsewhere (ShadowCamera hands on an empty one).
     */
    @Implements(Camera.class)
    public static class PhoneCamera extends ShadowCamera {
        /**
         * The shadowed Camera, handed back to the callbacks as their camera argument.
         */
        @RealObject Camera real;

        @Implementation protected void autoFocus(Camera.AutoFocusCallback callback) {
            // Posted rather than called directly, so focus only succeeds once a test idles the
            // looper; a null callback is ignored.
            if (callback != null) new Handler(Looper.getMainLooper()).post(() -> callback.onAutoFocus(true, real));
        }

        /**
         * Calls the shutter and then the JPEG callback synchronously and never calls raw, so the
         * shutter and jpeg callbacks must not be null.
         */
        @Implementation protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            Bitmap shot = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
            shot.eraseColor(Color.BLUE);
            // Red covers x 0..19 and y 0..9 of the 40x20 frame, which is half of each side and so
            // the top-left quarter.
            for (int x = 0; x < 20; x++) for (int y = 0; y < 10; y++) shot.setPixel(x, y, Color.RED);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Quality 100 keeps the colours close to pure red and blue, so the thresholds in red()
            // still hold after JPEG loss.
            shot.compress(Bitmap.CompressFormat.JPEG, 100, out);
            shutter.onShutter();
            jpeg.onPictureTaken(out.toByteArray(), real);
        }
    }

    /**
     * Advances the main looper's clock by millis and runs every task due by then; idle(0) runs
     * only what is already due.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The SDK started as the launcher starts it, a tag added as the add wizard adds it, two cameras. */
    @Before public void connectedSavedTag() {
        SdkHost.prepare(app);
        // Clearing the static flag and the current tag before initSdk starts each test from a
        // not-yet-ready launcher, instead of from what an earlier test left behind.
        ReflectionHelpers.setStaticField(SplashActivity.class, "sdkReady", false);
        CurrentXupoHolder.setXupo(null);
        SplashActivity.initSdk();
        // Runs the start-up work that initSdk posted.
        idle(0);
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@mail.example", "secret1");
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ann@mail.example", "secret1");
        tag = new FakeXupoTag("AA:00:00:00:00:01", ID, 0x14).inRange();
        LupoManager.getInstance().startScan(new ScanListener() {
            @Override public void onDeviceFound(LupoDevice device) { xupo = device; }
            @Override public void onScanStopped() { }
        });
        // The scan reports the in-range tag here, which sets xupo before stopScan and connect use
        // it.
        idle(0);
        LupoManager.getInstance().stopScan();
        xupo.connect();
        // Lets the connection's delayed steps run before the settings are saved and the device is
        // added.
        idle(1200);
        LocalSettings.saveSettings(ID, "Keys", "blue", 0, true, true, true);
        LupoManager.getInstance().addDevice(xupo);
        // Without these grants, the launch tests in this class show the denied toast or return
        // home instead of reaching the camera.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Camera.CameraInfo back = new Camera.CameraInfo(), front = new Camera.CameraInfo();
        // The back sensor at 90 degrees turns the 40x20 shot into a 20x40 picture, which is what
        // the thumbnail and rotation asserts expect.
        back.orientation = 90;
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // The front camera at 270 degrees, plus mirroring, puts the red block at the bottom right
        // instead of the top right.
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
    }

    /**
     * Follows real navigation: it checks that the started intent targets the expected screen and
     * then builds that screen from the same intent.
     */
    static <T extends Activity> T open(Intent intent, Class<T> screen) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The camera screen as home's Snap It opens it for the tag. */
    CameraMainActivity camera() {
        // Makes the tag current before the screen is created, as home's Snap It does.
        CurrentXupoHolder.setXupo(xupo);
        return Robolectric.setupActivity(CameraMainActivity.class);
    }

    /** Presses the tag's button and returns the picture saved and handed to the media scanner. */
    File snap() {
        // Taking the paths before the press means that, after it, exactly one new path must
        // appear, so one press has to save exactly one picture.
        Set<String> scanned = new HashSet<>(ShadowMediaScannerConnection.getSavedPaths());
        tag.pressButton();
        // 100 ms lets the posted autofocus callback run, which leads to takePicture, the save and
        // the scan.
        idle(100);
        Set<String> added = new HashSet<>(ShadowMediaScannerConnection.getSavedPaths());
        added.removeAll(scanned);
        assertEquals(1, added.size());
        return new File(added.iterator().next());
    }

    static boolean red(Bitmap picture, int x, int y) {
        int pixel = picture.getPixel(x, y);
        // Loose thresholds absorb JPEG and scaling drift, while a blue pixel still fails on both
        // tests.
        return Color.red(pixel) > 200 && Color.blue(pixel) < 60;
    }

    @Test public void snapItFromHomeTakesAPictureWithTheTagButton() {
        LocalSettings.setFirstRun(false);
        LocalSettings.setSnapItUnlocked(true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle(0);
        // Drops activities started while home was set up, so the next one read is the menu's.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(home).clickMenuItem(R.id.SnapIt);
        CameraLaunchActivity launch = open(shadowOf(home).getNextStartedActivity(), CameraLaunchActivity.class);
        // The launch screen waits: nothing is started at 900 ms, and the camera screen is started
        // by 1000 ms.
        idle(900);
        assertNull(shadowOf(launch).getNextStartedActivity());
        idle(100);
        CameraMainActivity camera = open(shadowOf(launch).getNextStartedActivity(), CameraMainActivity.class);

        File picture = snap();
        assertTrue(picture.exists());
        assertEquals("XupoPhotos", picture.getParentFile().getName());
        assertTrue(picture.getName().matches("xupo\\d+\\.jpg"));
        assertEquals("Image Saved", ShadowToast.getTextOfLatestToast());
        Bitmap thumbnail = ((BitmapDrawable) ((ImageView) camera.findViewById(R.id.imgLastPhoto)).getDrawable()).getBitmap();
        // 20 by 40 is the 40x20 shot turned by the back camera's 90 degrees.
        assertEquals(20, thumbnail.getWidth());
        assertEquals(40, thumbnail.getHeight());
    }

    @Test public void picturesAreTurnedAndTheFrontCamerasAreMirrored() {
        CameraMainActivity camera = camera();
        Bitmap picture = BitmapFactory.decodeFile(snap().getPath());
        assertEquals(20, picture.getWidth());
        // Turning 90 degrees clockwise maps (x, y) to (19 - y, x), so the red block x 0..19, y
        // 0..9 lands at x 10..19, y 0..19; (15, 5) is red and (5, 35) is not.
        assertTrue(red(picture, 15, 5));
        assertFalse(red(picture, 5, 35));

        // The same button switches to the front camera, id 1, as the next assert confirms.
        camera.findViewById(R.id.btnTakePic).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        picture = BitmapFactory.decodeFile(snap().getPath());
        // Turning 270 degrees maps (x, y) to (y, 39 - x), giving x 0..9 and y 20..39, and the
        // mirror flips x to 10..19, so (15, 35) is red and (15, 5) is not.
        assertTrue(red(picture, 15, 35));
        assertFalse(red(picture, 15, 5));
    }

    @Test public void everyFifthPictureOffersToShareIt() {
        CameraMainActivity camera = camera();
        // Pictures one to four start nothing; only the fifth starts the share.
        for (int i = 1; i < 5; i++) {
            snap();
            assertNull(shadowOf(camera).getNextStartedActivity());
        }
        File fifth = snap();
        // The started intent is a chooser wrapper, and the share itself is its EXTRA_INTENT.
        Intent share = shadowOf(camera).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(fifth), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test public void volumeKeysZoomTheThumbnailOpensTheGalleryAndBackGoesHome() {
        CameraMainActivity camera = camera();
        // Reads the private cameraPreview field to reach the Camera instance the screen opened.
        Camera device = ((CameraPreview) ReflectionHelpers.getField(camera, "cameraPreview")).camera;
        Camera.Parameters parameters = device.getParameters();
        // The shadow's parameters get zoom support and a ceiling of 2 here, so the key handling
        // has a limit to respect.
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", 2);
        parameters.setZoom(0);
        device.setParameters(parameters);
        for (int i = 0; i < 3; i++) camera.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        camera.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        // Three ups go 0, 1, 2 and then stay at 2 because of max-zoom, and one down gives 1, which
        // shows the clamp at the top.
        assertEquals(1, device.getParameters().getZoom());

        camera.findViewById(R.id.imgLastPhoto).performClick();
        // The thumbnail's click also goes through a chooser, and its wrapped intent carries the
        // app-gallery category.
        Intent gallery = shadowOf(camera).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(gallery.hasCategory(Intent.CATEGORY_APP_GALLERY));
        camera.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(HomeActivity.class.getName(), shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
        assertTrue(camera.isFinishing());
    }

    /** The screen turned off and on, on the back camera and then on the front one. */
    @Test public void aResumedCameraHasOneOpenPreviewUnderTheButtons() {
        CurrentXupoHolder.setXupo(xupo);
        ActivityController<CameraMainActivity> screen = Robolectric.buildActivity(CameraMainActivity.class).setup();
        RelativeLayout view = screen.get().findViewById(R.id.camera_view);
        for (int facing = 0; facing < 2; facing++) {
            CameraPreview old = ReflectionHelpers.getField(screen.get(), "cameraPreview");
            // A full off-and-on cycle; the asserts below need the old preview's camera released
            // and exactly one new preview in place.
            screen.pause().stop().restart().start().resume();
            assertNull(old.camera);
            assertEquals(4, view.getChildCount());
            // Index 0 is drawn first, so the preview lies beneath the three buttons among the four
            // children.
            assertTrue(view.getChildAt(0) instanceof CameraPreview);
            // The first pass switches to the front camera and the second switches back, so the
            // final snap uses the back camera after two cycles.
            view.findViewById(R.id.btnTakePic).performClick();
        }
        assertTrue(snap().exists());
    }

    /** Home's menu button within the first second, and the screen turned within it. */
    @Test public void theLaunchTimerActsOnlyForALiveScreen() {
        Robolectric.setupActivity(CameraLaunchActivity.class).findViewById(R.id.btnOpenMenu).performClick();
        // Leaving by the menu within the first second goes home at once, and the timer then starts
        // nothing at 1000 ms.
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        idle(1000);
        assertNull(shadowOf(app).getNextStartedActivity());

        // After recreate only one start follows: one camera screen, and the second read is null.
        Robolectric.buildActivity(CameraLaunchActivity.class).setup().recreate();
        idle(1000);
        assertEquals(CameraMainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Taps the launch screen and returns what it started, by then and a second later. */
    Intent tapLaunch(String toast) {
        // Resetting first means a null expected toast checks that the tap showed none at all.
        ShadowToast.reset();
        CameraLaunchActivity launch = Robolectric.setupActivity(CameraLaunchActivity.class);
        launch.findViewById(R.id.linCamera).performClick();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        Intent started = shadowOf(launch).getNextStartedActivity();
        idle(1000);
        // The tap's start is the only one; the timer adds nothing in the following second.
        assertNull(shadowOf(launch).getNextStartedActivity());
        return started;
    }

    @Test public void theLaunchNeedsACameraAndItsPermission() {
        // With camera denied, the timer path goes to sign-in with the denied toast.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        CameraLaunchActivity launch = Robolectric.setupActivity(CameraLaunchActivity.class);
        idle(1000);
        assertEquals(SignInActivity.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Camera Permissions denied.", ShadowToast.getTextOfLatestToast());

        // Without FEATURE_CAMERA_ANY the tap goes home with "No camera detected."; adding the
        // feature changes the toast to the permission one, and granting the permission reaches the
        // camera with no toast.
        assertEquals(HomeActivity.class.getName(), tapLaunch("No camera detected.").getComponent().getClassName());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        assertEquals(HomeActivity.class.getName(), tapLaunch("Camera Permissions denied.").getComponent().getClassName());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(CameraMainActivity.class.getName(), tapLaunch(null).getComponent().getClassName());
    }

    /** The assistant's "take a picture" request, in a voice session. */
    CameraVoiceActivity sayTakeAPicture() {
        Intent request = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA).addCategory(Intent.CATEGORY_VOICE);
        // The manifest must resolve the voice still-image intent to CameraVoiceActivity.
        assertEquals(CameraVoiceActivity.class.getName(), app.getPackageManager().resolveActivity(request, 0).activityInfo.name);
        ActivityController<CameraVoiceActivity> voice = Robolectric.buildActivity(CameraVoiceActivity.class, request);
        // Gives the activity a voice interactor before setup, so it runs as a voice session, and
        // it finishes during setup.
        shadowOf(voice.get()).initializeVoiceInteractor();
        assertTrue(voice.setup().get().isFinishing());
        return voice.get();
    }

    @Test public void voiceCaptureOpensTheCameraForTheFirstTag() {
        LocalSettings.setSnapItUnlocked(true);
        CameraLaunchActivity launch = open(shadowOf(sayTakeAPicture()).getNextStartedActivity(), CameraLaunchActivity.class);
        // The voice path makes the first saved tag the current one before the launch screen runs.
        assertSame(xupo, CurrentXupoHolder.getXupo());
        idle(1000);
        open(shadowOf(launch).getNextStartedActivity(), CameraMainActivity.class);
        assertTrue(snap().exists());
    }

    @Test public void voiceCaptureWhileLockedOpensPerksAndWithoutTagsSaysSo() {
        // With Snap It still locked, the request leads to Perks with a toast.
        open(shadowOf(sayTakeAPicture()).getNextStartedActivity(), PerksActivity.class);
        assertEquals("Snap it not unlocked.", ShadowToast.getTextOfLatestToast());

        LocalSettings.setSnapItUnlocked(true);
        LupoManager.getInstance().removeDevice(xupo);
        // With Snap It unlocked but its only tag removed, nothing is started and a toast says so.
        assertNull(shadowOf(sayTakeAPicture()).getNextStartedActivity());
        assertEquals("No Xupos found", ShadowToast.getTextOfLatestToast());
    }
}
