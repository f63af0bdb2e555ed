/*
 * Robolectric tests of the add-device wizard driven with a FakeXupoTag. Each test starts with the
 * SDK initialised as the launcher does it, location granted, the event bus and the tracking flag
 * reset, and a new unsaved tag out of range. Tests then put the tag in range and drive the
 * wizard's pager, buttons and permission callbacks. They assert the page shown, the scanning
 * state, the commands written to the tag and what got stored. Helpers read the current pager page,
 * send taps and advance the main looper.
 */
package com.calratra.xupo_android_app.add_device;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calratra.xupo_android_app.LocalSettings;
import com.calratra.xupo_android_app.R;
import com.calratra.xupo_android_app.SplashActivity;
import com.calratra.xupo_android_app.backgroundService.XupoUpdaterService;
import com.calratra.xupo_android_app.event.XupoAddedEvent;
import com.calratra.xupo_android_app.home.HomeActivity;
import com.calroren.sdk.FakeXupoTag;
import com.calroren.sdk.LupoDevice;
import com.calroren.sdk.LupoManager;
import com.calroren.sdk.SdkHost;
import com.calroren.sdk.callback.ScanListener;
import com.google.firebase.auth.FirebaseAuth;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static java.util.Arrays.asList;

/** The add wizard scans, connects, names and colours the new tag, saves it, and home shows it. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceJobsTest {
    /**
     * Device id of the tag; after a save the colour, the manager entry and the home page are
     * looked up under it.
     */
    static final String ID = "0A0B0C0D0E07";
    final Application app = RuntimeEnvironment.getApplication();
    FakeXupoTag tag;

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The SDK started as the launcher starts it, location granted, an unsaved tag not yet in range. */
    @Before public void host() {
        SdkHost.prepare(app);
        // sdkReady is static and carries over between tests, so it is reset before initSdk.
        ReflectionHelpers.setStaticField(SplashActivity.class, "sdkReady", false);
        // With the default instance nulled, EventBus.getDefault builds a new bus, so subscribers
        // and sticky events from earlier tests are gone.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        // Tracking starts unsuspended so that the checks that the wizard suspends and later
        // resumes it actually mean something.
        XupoUpdaterService.setTrackingSuspended(false);
        SplashActivity.initSdk();
        idle(0);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        tag = new FakeXupoTag("AA:00:00:00:00:07", ID, 0x14);
    }

    static boolean trackingSuspended() {
        return ReflectionHelpers.getStaticField(XupoUpdaterService.class, "trackingSuspended");
    }

    static int page(AddDeviceActivity wizard) {
        return ((ViewPager) wizard.findViewById(R.id.vpAddDevice)).getCurrentItem();
    }

    static void tap(AddDeviceActivity wizard) {
        long now = SystemClock.uptimeMillis();
        // A down event and an up event at (10, 10) with the same time form one tap on the pager.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            wizard.findViewById(R.id.vpAddDevice).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
        }
    }

    /** Opens the wizard with the tag in range and waits until it is connected on the setup page. */
    AddDeviceActivity connected() {
        tag.inRange();
        AddDeviceActivity wizard = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        // 1.5 seconds of looper time is enough for the scan to find the tag, connect to it and
        // move the pager to page 2, the setup page.
        idle(1500);
        assertEquals(2, page(wizard));
        return wizard;
    }

    @Test public void homeAddsTheNewTagAndShowsItsPage() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@mail.example", "secret1");
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ann@mail.example", "secret1");
        LocalSettings.setFirstRun(false);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        idle(0);
        // The click on the found-tag image starts the wizard. Home is then paused and stopped as
        // it would be behind the wizard, and it is restarted at the end.
        home.get().findViewById(R.id.imgXupoFound).performClick();
        Intent open = shadowOf(home.get()).getNextStartedActivity();
        home.pause().stop();

        AddDeviceActivity wizard = Robolectric.buildActivity(AddDeviceActivity.class, open).setup().get();
        idle(200);
        assertTrue(LupoManager.getInstance().isScanning());
        assertTrue(trackingSuspended());
        assertEquals("Scanning.", ((TextView) wizard.findViewById(R.id.txtScanFeedback)).getText().toString());

        // 3000 is the battery value the tag reports, and the log check below expects it to count
        // as a new battery at 100/100.
        tag.battery = 3000;
        tag.inRange();
        idle(0);
        // Finding the tag stops the scan and shows page 1 at once; page 2 follows only once the
        // connection completes.
        assertFalse(LupoManager.getInstance().isScanning());
        assertEquals(1, page(wizard));
        idle(1500);
        assertEquals(2, page(wizard));

        ((EditText) wizard.findViewById(R.id.txtAdd3EnterName)).setText("Keys");
        wizard.findViewById(R.id.btnOrange).performClick();
        ImageView preview = wizard.findViewById(R.id.imgAdd3);
        assertEquals(R.mipmap.img_xupo_orange_4, shadowOf(preview.getDrawable()).getCreatedFromResId());
        wizard.findViewById(R.id.btnAdd3Save).performClick();
        idle(1000);
        // Saving writes two commands in this order, and the tag records them as hex strings.
        assertEquals(asList("0601", "0501"), tag.written);
        assertTrue(tag.saved);
        assertTrue(wizard.isFinishing());
        assertFalse(trackingSuspended());
        assertEquals("orange", LocalSettings.loadColour(ID));
        assertTrue(LupoManager.getInstance().hasDevice(ID));
        assertNotNull(EventBus.getDefault().getStickyEvent(XupoAddedEvent.class));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("New Xupo added with new battery, level: 100/100")));

        // Restarting home takes the sticky XupoAddedEvent and shows the new tag's name.
        home.restart().resume();
        idle(1500);
        assertNull(EventBus.getDefault().getStickyEvent(XupoAddedEvent.class));
        assertEquals("Keys", ((TextView) home.get().findViewById(R.id.txtXupoName)).getText().toString());
    }

    @Test public void aTapOnTheFirstPageStopsAndRestartsTheScan() {
        // With no tag in range the first page keeps scanning. One tap stops the scan, the feedback
        // text changes within 600 ms of looper time, and a second tap starts the scan again.
        AddDeviceActivity wizard = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        tap(wizard);
        assertFalse(LupoManager.getInstance().isScanning());
        idle(600);
        assertEquals("Scan stopped. Tap to scan again.", ((TextView) wizard.findViewById(R.id.txtScanFeedback)).getText().toString());
        tap(wizard);
        assertTrue(LupoManager.getInstance().isScanning());
    }

    @Test public void aTagAlreadySavedIsIgnored() {
        // The same tag is scanned and added to the manager first, so to the wizard it is already
        // saved.
        LupoDevice[] saved = new LupoDevice[1];
        LupoManager.getInstance().startScan(new ScanListener() {
            @Override public void onDeviceFound(LupoDevice device) { saved[0] = device; }
            @Override public void onScanStopped() { }
        });
        tag.inRange();
        idle(0);
        LupoManager.getInstance().stopScan();
        LupoManager.getInstance().addDevice(saved[0]);

        AddDeviceActivity wizard = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        idle(1500);
        // 1.5 seconds would take a new tag to the setup page; here nothing is selected, the wizard
        // is still on page 0, and the scan is still running.
        assertNull(wizard.getSelectedXupo());
        assertEquals(0, page(wizard));
        assertTrue(LupoManager.getInstance().isScanning());
    }

    @Test public void aDisconnectGoesBackToTheFirstPage() {
        AddDeviceActivity wizard = connected();
        // Once the connection drops, the wizard is back on page 0 without any wait.
        tag.drop();
        idle(0);
        assertEquals(0, page(wizard));
    }

    @Test public void aFailedSaveKeepsTheSetupPage() {
        AddDeviceActivity wizard = connected();
        // Making characteristic writes on this tag's GATT fail makes the save fail. The toast is
        // shown, the wizard stays on the setup page, and neither the tag nor the manager stores
        // anything.
        shadowOf(wizard.getSelectedXupo().getGatt()).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
        wizard.findViewById(R.id.btnAdd3Save).performClick();
        idle(1000);
        assertEquals("Device could not be saved, please try again", ShadowToast.getTextOfLatestToast());
        assertFalse(wizard.isFinishing());
        assertEquals(2, page(wizard));
        assertFalse(tag.saved);
        assertTrue(LupoManager.getInstance().getDevices().isEmpty());
    }

    @Test public void cancelAndBackDisconnectTheUnsavedTagAndResumeTracking() {
        AddDeviceActivity wizard = connected();
        wizard.findViewById(R.id.btnAddCancel).performClick();
        idle(1000);
        assertTrue(wizard.isFinishing());
        // A null GATT on the selected device shows that it was disconnected.
        assertNull(wizard.getSelectedXupo().getGatt());
        assertFalse(trackingSuspended());

        // A new wizard is connected again to check the back press the same way.
        wizard = connected();
        wizard.onBackPressed();
        idle(1000);
        assertTrue(wizard.isFinishing());
        assertNull(wizard.getSelectedXupo().getGatt());
        assertFalse(trackingSuspended());
    }

    @Test public void withoutBluetoothItAsksToEnableItAndScansOnceOn() {
        // With Bluetooth off, setup asks for it through ACTION_REQUEST_ENABLE instead of scanning;
        // turning it on and cycling pause and resume starts the scan.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ActivityController<AddDeviceActivity> wizard = Robolectric.buildActivity(AddDeviceActivity.class).setup();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(wizard.get()).getNextStartedActivity().getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        wizard.pause().resume();
        assertTrue(LupoManager.getInstance().isScanning());
    }

    @Test public void aDeniedLocationPermissionClosesIt() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AddDeviceActivity wizard = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, shadowOf(wizard).getLastRequestedPermission().requestedPermissions);
        // Robolectric does not answer permission requests, so request code 1 and a denied result
        // are delivered by hand.
        wizard.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Permissions denied.", ShadowToast.getTextOfLatestToast());
        assertTrue(wizard.isFinishing());
        assertFalse(trackingSuspended());
    }
}
