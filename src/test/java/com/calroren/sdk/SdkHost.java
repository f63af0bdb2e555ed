/*
 * One static call readies a Robolectric Application for the SDK under test, and each step changes
 * state the SDK reads as it starts, so it has to run before any SDK code in a test.
 */
package com.calroren.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;

import com.calroren.sdk.service.LupoService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the host's part that Robolectric leaves out before LupoManager.initialize: Bluetooth on and
 * its permissions granted (as Android grants scan and connect to a target of 30 or less that
 * declares BLUETOOTH and BLUETOOTH_ADMIN), binding LupoService answered with the service's own
 * binder, AsyncTask work run in place (GATT answers then come on the main looper, see
 * FakeXupoTag), the scanner singleton dropped as in a new process, and Loggly pointed at a closed
 * local port.
 */
public final class SdkHost {

    public static void prepare(Application app) {
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // getDefaultAdapter gives the shadowed adapter, so this enabled state is what SDK code
        // sees when it asks whether Bluetooth is on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        // setupService runs the service's create step, so the binder handed out below comes from a
        // live instance.
        LupoService service = Robolectric.setupService(LupoService.class);
        // Any bindService for this exact component then connects to this binder instead of
        // starting another service.
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, LupoService.class), service.onBind(null));

        // With Runnable::run, execute runs each task on the calling thread, so its background work
        // is done before execute returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The field is found by name through reflection, so renaming it in LupoScanner breaks this
        // setup only at run time.
        ReflectionHelpers.setStaticField(LupoScanner.class, "instance", null);
        // A system property lasts for the whole JVM, not just the current test.
        System.setProperty("loggly.url", "http://localhost:9/inputs/");
    }
}
