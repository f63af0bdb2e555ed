/*
 * Runs a three-page wizard that scans over Bluetooth for a device LupoManager does not already
 * hold, connects to it, and moves the pager as connection callbacks arrive. onCreate builds the
 * pager, restarts scanning and asks for location permission. onResume restarts scanning when
 * location, permission and Bluetooth all allow it, and onStop stops it. onDeviceFound keeps the
 * first unknown device as selectedXupo, stops the scan and connects. onConnecting, onConnected and
 * onDisconnected then show pages 1, 2 and 0. The cancel, back, permission-denied and
 * missing-manager exits call setTrackingSuspended(false), undoing what startScan set.
 */
package com.calratra.xupo_android_app.add_device;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.calratra.xupo_android_app.LocalSettings;
import com.calratra.xupo_android_app.LocationUtils;
import com.calratra.xupo_android_app.R;
import com.calratra.xupo_android_app.backgroundService.BluetoothRefresher;
import com.calratra.xupo_android_app.backgroundService.XupoUpdaterService;
import com.calratra.xupo_android_app.home.HomeActivity;
import com.calratra.xupo_android_app.home.XupoDataManager;
import com.calratra.xupo_android_app.logger.EventRecord;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.calroren.sdk.LupoDevice;
import com.calroren.sdk.LupoManager;
import com.calroren.sdk.callback.ScanListener;
import com.calroren.sdk.listener.DeviceStateListener;

import timber.log.Timber;

/**
 * Wizard to find, connect, setup/save a new Xupo
 */

public class AddDeviceActivity extends AppCompatActivity implements ScanListener, DeviceStateListener {

    /**
     * Page indexes follow AddDevicePagerAdapter: 0 scan, 1 connect, 2 setup.
     */
    private ViewPager viewPager;
    /**
     * Set only in onDeviceFound and null until then, which is why cancel, back and the event
     * logging check it first; DeviceSetupFragment reads it through getSelectedXupo.
     */
    private LupoDevice selectedXupo;
    private LupoManager xupoManager;

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.calratra.xupo_android_app.add_device.AddDeviceActivity");
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.calratra.xupo_android_app.add_device.AddDeviceActivity");

        // layout
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device);

        // toolbar
        Toolbar toolbar = findViewById(R.id.add_device_toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar can return null, so the title is cleared only when an action bar
        // exists.
        if (getSupportActionBar() != null) getSupportActionBar().setTitle((CharSequence) null);

        HomeActivity.logLaunch("Add Device");

        // viewpager
        AddDevicePagerAdapter adapter = new AddDevicePagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.vpAddDevice);
        viewPager.setAdapter(adapter);

        // xupo manager
        xupoManager = LupoManager.getInstance();
        // Without a manager nothing can be scanned, so the wizard reports it, lifts the tracking
        // suspension and closes; the return skips the touch, cancel and permission setup below.
        if (xupoManager == null) {
            Timber.e("add_device.AddDeviceActivity:Xupo Manager was null!");
            Toast.makeText(this, "Could not access Xupo Manager, please check settings and try again.",
                    Toast.LENGTH_LONG).show();
            XupoUpdaterService.setTrackingSuspended(false);
            finish();
            return;
        }

        // Start scanning automatically
        xupoManager.setStopDelay(30000);

        // Stopping a scan that is already running lets startScan begin a new one with this
        // activity as its ScanListener.
        if (xupoManager.isScanning()) xupoManager.stopScan();
        startScan();

        // On the scan page, each finger-up toggles scanning: it stops a running scan or starts a
        // new one. Returning true consumes the touch, so the pager does not handle swipes and
        // pages change only through setCurrentItem.
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (viewPager.getCurrentItem() == 0) {
                        if (xupoManager.isScanning())
                            xupoManager.stopScan();
                        else startScan();
                    }
                }
                return true;
            }
        });

        // Set the cancel button
        ImageView cancel = findViewById(R.id.btnAddCancel);
        // Cancel disconnects the selected device even when it is paired, unlike onBackPressed,
        // which disconnects only unpaired ones.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedXupo != null) selectedXupo.disconnect();
                XupoUpdaterService.setTrackingSuspended(false);
                finish();
            }
        });

        // Ask for location access, needed to scan
        if (!LocationUtils.hasLocationPermission()) {
            // Only fine location is requested, under request code 1, which
            // onRequestPermissionsResult checks; hasLocationPermission needs coarse as well.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 1);
        }
    }

    /**
     * Disconnect a device that has not been saved yet, then close the wizard
     */
    @Override
    public void onBackPressed() {
        // A device that is already paired stays connected. super.onBackPressed is not called, so
        // finish alone closes the wizard.
        try {
            if (selectedXupo != null && !selectedXupo.isPaired())
                selectedXupo.disconnect();
            XupoUpdaterService.setTrackingSuspended(false);
            finish();
        } catch (NullPointerException npe) {
            Timber.e("Null object, Error: " + npe.getMessage());
        }
    }

    @Override
    public void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.calratra.xupo_android_app.add_device.AddDeviceActivity");
        super.onResume();

        // start scan again
        viewPager.setCurrentItem(0);
        // Every resume, including a return from the settings page or the Bluetooth prompt, resets
        // the wizard to the scan page. It rescans only if no scan is running and location is on,
        // permission is granted and Bluetooth is enabled.
        if (!xupoManager.isScanning()) if (LocationUtils.isLocationEnabled(this))
            if (LocationUtils.hasLocationPermission())
                if (BluetoothAdapter.getDefaultAdapter().isEnabled())
                    startScan();
    }

    /**
     * Kill the scan if the activity is closed or pushed off screen
     */
    @Override
    public void onStop() {
        super.onStop();
        // The scan is stopped only while Bluetooth is on.
        if (BluetoothAdapter.getDefaultAdapter().isEnabled())
            if (xupoManager.isScanning())
                xupoManager.stopScan();
    }

    /**
     * With Bluetooth off, this shows the system enable prompt instead; its result is not handled
     * here, and onResume retries the scan when the activity returns.
     */
    private void startScan() {
        if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            // before start scanning make sure tracking is suspended
            XupoUpdaterService.setTrackingSuspended(true);

            if (xupoManager == null) xupoManager = LupoManager.getInstance();

            try {
                // Passing this activity routes onDeviceFound and onScanStopped here. The start
                // event is logged only when a device is already selected, so the first scan logs
                // nothing.
                xupoManager.startScan(this);
                Timber.i("add_device.AddDeviceActivity:Scanning started.");
                // log this event
                if (selectedXupo != null)
                    XupoDataManager.saveEvent(new EventRecord(selectedXupo.getDeviceId(), "B/T SCAN START"));
            } catch (NullPointerException npe) {
                Timber.e("add_device.AddDeviceActivity:Null pointer. Xupo Manager not ready, Error: " + npe.getMessage());
            }
        } else {
            // ask the user to enable Bluetooth
            Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBTIntent, 1);
        }
    }

    /**
     * The three show methods log the step and animate the pager to index 0, 1 or 2.
     */
    private void showAddPage() {
        HomeActivity.logLaunch("Add Device > [1] Add");
        viewPager.setCurrentItem(0, true);
    }

    private void showConnectPage() {
        HomeActivity.logLaunch("Add Device > [2] Connect");
        viewPager.setCurrentItem(1, true);
    }

    private void showSetupPage() {
        HomeActivity.logLaunch("Add Device > [3] Setup");
        viewPager.setCurrentItem(2, true);
    }

    /**
     * Package-private for DeviceSetupFragment; returns null until onDeviceFound picks a device.
     */
    LupoDevice getSelectedXupo() {
        return selectedXupo;
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // The result belongs to the single fine-location request, so grantResults[0] is that
        // answer. An empty array, as from a cancelled request, counts as a denial and closes the
        // wizard.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (LocationUtils.isLocationEnabled(this)) {
                    startScan();
                } else {
                    LocationUtils.showLocationDisabledDialog(this);
                }
            } else {
                Toast.makeText(this, "Permissions denied.", Toast.LENGTH_SHORT).show();
                Timber.w("add_device.AddDeviceActivity:ACCESS_FINE_LOCATION permission: Denied (Unable to scan)");
                XupoUpdaterService.setTrackingSuspended(false);
                finish();
            }
        }
    }

    /**
     * Devices the manager already holds are ignored. Stopping the scan keeps a later result from
     * replacing selectedXupo, and the listener is set before connect() so the connecting callback
     * reaches this activity.
     */
    @Override
    public void onDeviceFound(LupoDevice scannedDevice) {
        // Connect if this is a new Xupo
        if (!xupoManager.hasDevice(scannedDevice.getDeviceId())) {
            XupoDataManager.saveEvent(new EventRecord(scannedDevice.getDeviceId(), "NEW XUPO FOUND"));

            // Set an observer
            scannedDevice.setConnectionListener(this);
            selectedXupo = scannedDevice;
            xupoManager.stopScan();

            // Connect to the new Xupo
            scannedDevice.connect();
        }
    }

    /**
     * Logged only once a device has been selected.
     */
    @Override
    public void onScanStopped() {
        if (selectedXupo != null)
            XupoDataManager.saveEvent(new EventRecord(selectedXupo.getDeviceId(), "B/T SCAN STOPPED"));
    }

    /**
     * Returns to the scan page without restarting the scan; a tap on that page starts it again.
     */
    @Override
    public void onDisconnected(LupoDevice xupo) {
        // xupo not reachable
        XupoDataManager.saveEvent(new EventRecord(xupo.getDeviceId(), "NEW XUPO DISCONNECTED"));
        Timber.v("add_device.AddDeviceActivity:Xupo disconnected: " + LocalSettings.getXupoDetails(xupo.getDeviceId()));
        // Reset the page
        showAddPage();
    }

    /**
     * A completed connection opens the setup page, where the name and colour are entered.
     */
    @Override
    public void onConnected(LupoDevice connectedXupo) {
        // xupo connected
        XupoDataManager.saveEvent(new EventRecord(connectedXupo.getDeviceId(), "NEW XUPO CONNECTED"));
        Timber.v("add_device.AddDeviceActivity:Xupo connected: " + LocalSettings.getXupoDetails(connectedXupo.getDeviceId()));
        // ready to setup
        showSetupPage();
    }

    /**
     * The GATT report is logged before the pager moves to the connect page.
     */
    @Override
    public void onConnecting(LupoDevice xupo) {
        // xupo connecting
        XupoDataManager.saveEvent(new EventRecord(xupo.getDeviceId(), "NEW XUPO CONNECTING"));
        Timber.v("add_device.AddDeviceActivity:Xupo connecting: " + LocalSettings.getXupoDetails(xupo.getDeviceId()));
        BluetoothRefresher.logGattReport(xupo);
        // Move to the connect page
        showConnectPage();
    }

    /**
     * Ignored; the page changes only when onDisconnected arrives.
     */
    @Override
    public void onDisconnecting(LupoDevice discoveredXupo) {
    }
}
