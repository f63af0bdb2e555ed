/*
 * Runs the app's background service, polling every 1.5 seconds for each paired Xupo. On each pass
 * it reports signal and connection changes, makes hourly battery and user reports, saves a
 * device's location when it drops its connection, and runs community Bluetooth scans. It keeps a
 * Google API client for fused location updates. Most state is static, so other classes steer the
 * loop through static setters such as setActive, setKeepRunning and setTrackingSuspended. onCreate
 * must run first: it connects the location client, loads the device list and posts both
 * splashWaiter and pollRunnable.
 */
package com.calratra.xupo_android_app.backgroundService;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.calratra.xupo_android_app.LocalSettings;
import com.calratra.xupo_android_app.R;
import com.calratra.xupo_android_app.SplashActivity;
import com.calratra.xupo_android_app.XupoApplication;
import com.calratra.xupo_android_app.home.AddressLookup;
import com.calratra.xupo_android_app.home.BatteryLevel;
import com.calratra.xupo_android_app.home.CallIt;
import com.calratra.xupo_android_app.home.HomeActivity;
import com.calratra.xupo_android_app.home.LocationData;
import com.calratra.xupo_android_app.home.XupoDataManager;
import com.calratra.xupo_android_app.logger.BatteryPerfmon;
import com.calratra.xupo_android_app.logger.BatteryRecord;
import com.calratra.xupo_android_app.logger.EventRecord;
import com.calratra.xupo_android_app.logger.SignalRecord;
import com.calratra.xupo_android_app.logger.UserDataManager;
import com.calratra.xupo_android_app.logger.UserRecord;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.auth.FirebaseAuth;
import com.calroren.sdk.LupoDevice;
import com.calroren.sdk.LupoManager;
import timber.log.Timber;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class XupoUpdaterService extends Service
        implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    // Google API components
    private static Location lastLocation;

    /**
     * Now minus 600000 plus 60000 ms makes the 10-minute check (lastBtRefreshTime + 600000 < now)
     * first pass 60 seconds after the class loads.
     */
    private static long lastBtRefreshTime = System.currentTimeMillis() - 600000 + 60000; // Refresh 1 minute after start

    /**
     * These flags are static so the static setters can change them from outside the service.
     * fullScan picks the scan phase: true means wait about 28 s and then start a scan, false means
     * stop the running scan after about 2 s. active gates the whole poll body.
     */
    private static boolean
            keepRunning = true,
            trackingSuspended = false,
            foreground,
            serviceEnabled,
            locationConnected,
            fullScan = true,
            active;

    /**
     * Latch so reportBluetoothDisabled logs and uploads only once for each period with Bluetooth
     * off; the poll clears it whenever the adapter is enabled.
     */
    private static boolean bluetoothDisabledReported = false;

    /**
     * Devices seen in the connected state (2). When one leaves that state its location is saved
     * once and it is removed, so it must connect again before another save.
     */
    private final ArrayList<LupoDevice> locationTracked = new ArrayList<>();
    /**
     * xupos comes from LupoManager.getDevices() and is reloaded by refreshDevices. connectedXupos
     * holds the devices that already have a button listener attached, so each is attached only
     * once.
     */
    private static ArrayList<LupoDevice>
            xupos,
            connectedXupos;
    /**
     * Static so getCurrentLocation, which is static, can query it. It is replaced by
     * connectApiClient only when not connected or connecting.
     */
    private static GoogleApiClient apiClient;

    /**
     * deviceId mapped to "HIGH", "MEDIUM", "LOW" or "NO". It is created lazily in reportSignal and
     * written on each RSSI callback.
     */
    private HashMap<String, String> signalLevels;

    /**
     * deviceId mapped to whether the reconnection signal has been uploaded. The poll seeds false,
     * the first connected signal sets true, and a disconnect upload resets it to false.
     * reportSignal unboxes get() here, so each device needs an entry first.
     */
    private HashMap<String, Boolean> reconnectUploaded;

    /**
     * Set by the constructor so static methods like refreshDevices can reach the running service.
     * It stays null before the system creates the service.
     */
    private static XupoUpdaterService instance;

    // Handler for background tasks
    private Handler handler = new Handler();

    // Volume comparison - Used for cancelling Call It when the volume is lowered
    private int volumeLevel = 10;

    // For foreground mode scheduler
    private AlarmManager alarmManager;
    /**
     * Built by scheduleAlarm and cancelled by stopForegroundMode. Both use the same service intent
     * and request code 0, so the cancel matches the scheduled alarm.
     */
    private PendingIntent alarmIntent;
    /**
     * deviceId mapped to the number of consecutive RSSI callbacks seen in the connecting state.
     * Above 10 it triggers a Bluetooth refresh. reportSignal unboxes get(), so
     * initConnectionCounts must have added every device.
     */
    private HashMap<String, Integer> connectAttempts;
    /**
     * Wall-clock ms of the last scan phase change. Both the 2 s stop delay and the 28 s restart
     * delay are measured from it.
     */
    private long lastScanTime;

    // Battery reporting
    private long lastBatteryReport = System.currentTimeMillis() - 3600000 + 60000; // Report 1 minute after startup

    /**
     * Truncates to whole seconds, e.g. 12345678 ms gives 12345. Battery, location and lost-record
     * timestamps use this unit.
     */
    private static long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    // Service start delay. Make sure to initialise the SDK beforehand
    private final Runnable splashWaiter = new Runnable() {
        @Override
        public void run() {
            // Checks every 500 ms until the SDK is ready and LupoManager.getInstance() returns non-null. It only
            // sets active and does not load xupos.
            if (SplashActivity.isSdkReady() && LupoManager.getInstance() != null) {
                setActive(true);
            } else {
                // Because it re-posts itself until both checks pass, active stays false until
                // then, and the poll loop does no work before that.
                handler.postDelayed(splashWaiter, 500);
            }
        }
    };
    /**
     * The early return keeps the poll, which calls this on every pass while locationConnected is
     * false, from building a new client during a pending connect. The builder registers this
     * service for the callbacks, and onConnected then starts location updates.
     */
    private void connectApiClient() {
        if (apiClient != null && (apiClient.isConnected() || apiClient.isConnecting()))
            return;
        apiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        apiClient.connect();
    }

    /*
        ######################
        SECTION: App Restarter
        ######################
    */

    // Restart - Rebuilds default data when the SDK was not ready on creation
    private final Runnable restartRunnable = new Runnable() {
        // Reached only when onCreate's device setup threw. Once the SDK is ready it repeats that
        // setup: load devices, register the volume receiver and zero the connect counts. On
        // another null manager it re-initialises the SDK and retries in 500 ms.
        @Override
        public void run() {
            if (SplashActivity.isSdkReady()) {
                Timber.w("home.XupoUpdaterService: Service restarted. Re-setting up Updater service.");
                setActive(true);
                LupoManager lupoManager = LupoManager.getInstance();
                try {
                    xupos = lupoManager.getDevices();
                    registerVolumeReceiver();
                    initConnectionCounts();
                } catch (NullPointerException e) {
                    Timber.e("home.XupoUpdaterService: LupoManager is null again.. Error: " + e.getMessage());
                    SplashActivity.initSdk();
                    handler.postDelayed(restartRunnable, 500);
                }
            } else {
                // Posts splashWaiter rather than itself. On this path, once the SDK becomes ready,
                // only active is set and xupos is not reloaded here.
                handler.postDelayed(splashWaiter, 500); // Try again after 500ms
            }
        }
    };

    /**
     * Main loop. It syncs foreground mode, runs the hourly reports, makes a per-device pass, then
     * handles the 10-minute Bluetooth refresh, lost-device lookups, the scan phases and the
     * 5-minute location flush, and then re-posts itself. When active is false nothing runs and
     * nothing is re-posted, so the loop ends.
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            if (active) {
                // Brings foreground mode in line with serviceEnabled. The foreground flag stops
                // these calls from repeating on every pass.
                if (serviceEnabled && !foreground)
                    startForegroundMode();
                if (!serviceEnabled && foreground)
                    stopForegroundMode();
                // Both are in ms: 3600000 is one hour between battery/user reports, and 600000 is
                // ten minutes between Bluetooth refresh checks.
                boolean
                        timeToReportBattery = (lastBatteryReport + 3600000) < System.currentTimeMillis(),
                        timeToRefreshBt = (lastBtRefreshTime + 600000) < System.currentTimeMillis();
                if (timeToReportBattery) {
                    uploadUserRecord();
                }
                if (xupos != null) {
                    for (LupoDevice xupo : xupos) {
                        if (timeToReportBattery) {
                            reportBattery(xupo);
                        }

                        // Updated user - Xupo connectivity log
                        if (!reconnectUploaded.containsKey(xupo.getDeviceId())) {
                            reconnectUploaded.put(xupo.getDeviceId(), false);
                        }

                        // Signal report
                        if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                            reportSignal(xupo);
                            XupoUpdaterService.bluetoothDisabledReported = false;
                        } else {
                            reportBluetoothDisabled();
                        }

                        // Attach button listeners
                        if (!connectedXupos.contains(xupo) && !keepRunning) {
                            attachButtonListener(xupo);
                            connectedXupos.add(xupo);
                        }
                        // Location tracking needs the fused client. Until onConnected sets the
                        // flag, each pass retries connectApiClient, which returns at once while a
                        // connect is pending.
                        if (locationConnected)
                            updateLocationTracking(xupo);
                        else
                            connectApiClient();
                    }

                    // Updated after the loop so every device in this pass gets its battery report
                    // before the hour restarts.
                    if (timeToReportBattery)
                        lastBatteryReport = System.currentTimeMillis();
                    // lastBtRefreshTime moves on even when shouldResetBluetooth declines, so the
                    // next check waits another full ten minutes.
                    if (timeToRefreshBt && BluetoothAdapter.getDefaultAdapter().isEnabled()
                            && LocalSettings.isBtRefreshEnabled()) {
                        lastBtRefreshTime = System.currentTimeMillis();
                        if (BluetoothRefresher.shouldResetBluetooth())
                            BluetoothRefresher.refreshBluetooth();
                    }
                    // Runs on every pass. When community tracking is on, it starts a new thread
                    // each time.
                    uploadLostXupos();
                    // Community scanning runs only when it is not suspended, is enabled in
                    // settings, has Bluetooth on, and the service is either kept running or in
                    // foreground.
                    if (!trackingSuspended && LocalSettings.isCommunityTracking() && BluetoothAdapter.getDefaultAdapter().isEnabled()
                        && (keepRunning || foreground)) {
                        // Two-phase cycle, e.g. a scan starts at t=0 (fullScan false). The first
                        // pass after t=2 s stops it and sets fullScan true. The first pass 28 s
                        // after the last stamp starts the next scan. With the 1.5 s poll this
                        // gives about 30 s per cycle.
                        if (!fullScan && lastScanTime + 2000 < System.currentTimeMillis())
                            resumeScan();
                        if (fullScan && lastScanTime + 28000 < System.currentTimeMillis())
                            startBluetoothScan();
                        // 300000 ms is five minutes. Because lastCommunityUpdate starts at 0, the
                        // first eligible pass flushes at once.
                        if (lastCommunityUpdate + 300000 < System.currentTimeMillis()) {
                            XupoDataManager.flushPendingLocations();
                            lastCommunityUpdate = System.currentTimeMillis();
                        }
                    }
                    // The re-post sits inside the xupos != null branch. With a null list the
                    // service stops itself if keepRunning is false, and otherwise the loop simply
                    // ends.
                    handler.postDelayed(pollRunnable, 1500); // Run every 1.5 seconds
                } else if (!keepRunning) {
                    stopSelf();
                }
            }
        }
    };

    /*
        ########################
        SECTION: Community Scans
        ########################
    */
    private long lastCommunityUpdate;

    /**
     * Starts one SDK scan whose results are read when it stops. It returns early, leaving the
     * phase unchanged, only when there is no Bluetooth adapter.
     */
    private void startBluetoothScan() {
        if (BluetoothAdapter.getDefaultAdapter() == null)
            return;

        // Set before the checks below, so a failed attempt (Bluetooth off or null manager) still
        // moves to the stop phase and retries after one full cycle.
        fullScan = false;

        lastScanTime = System.currentTimeMillis();
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled() || LupoManager.getInstance() == null) {
            if (LupoManager.getInstance() == null)
                Timber.i("home.XupoUpdaterService:  Failed to scan for nearby Xupos, Lupo Manager null.");
            else
                Timber.i("home.XupoUpdaterService:  Failed to scan for nearby Xupos, B/T disabled.");
            return;
        }
        LupoManager m = LupoManager.getInstance();
        // Ends here when the SDK already has a scan running. fullScan is already false, so the
        // next phase stops that scan.
        if (m.isScanning()) // Do not scan if service is already scanning
            return;

        // onDeviceFound is left empty. Found addresses are read in bulk from
        // LupoManager.getAddresses() in reportNearby once the scan stops.
        m.startScan(new com.calroren.sdk.callback.ScanListener() {
            @Override
            public void onDeviceFound(LupoDevice lupoDevice) {

            }

            @Override
            public void onScanStopped() {
                // Restamps at stop time so the 28 s wait before the next scan counts from the end
                // of this scan.
                lastScanTime = System.currentTimeMillis();
                reportNearby();
            }
        });
    }

    /**
     * Switches back to the waiting phase and stops the current scan. The SDK's onScanStopped
     * callback then calls reportNearby.
     */
    private void resumeScan() {
        fullScan = true;
        lastScanTime = System.currentTimeMillis();
        LupoManager m = LupoManager.getInstance();
        m.stopScan();
    }

    /*
        ########################
        SECTION: Hourly BatReport
        ########################
    */
    private void reportBattery(final LupoDevice xupo) {
        // Only connected devices (state 2) are read. The callback compares the new reading with
        // the stored one, logs a first/loss/unchanged/gain event by the sign of the difference,
        // and saves the new reading as the base for the next hourly run. A NullPointerException
        // from the device is logged and ignored.
        try {
            if (xupo.getConnectionState() == 2) { // Connected
                xupo.readLupoValue(new com.calroren.sdk.callback.DeviceCallback() {
                    @Override
                    public void onDeviceUpdate(LupoDevice device, boolean success) {
                        if (success) {
                            // Get battery data
                            String deviceId = device.getDeviceId();
                            // The reading comes from getDistance() and is treated as mV. A
                            // positive batDifference is a loss, e.g. lastBat 3000 and currentBat
                            // 2950 give 50 lost.
                            int
                                    currentBat = device.getDistance(),
                                    lastBat = LocalSettings.loadLastBat(deviceId),
                                    batDifference = lastBat - currentBat;
                            long
                                    currentTimestamp = currentTimeSeconds(),
                                    lastRecordTime = LocalSettings.loadLastBatTime(deviceId),
                                    timeDifference;

                            if (lastRecordTime == 0) // First use
                                timeDifference = currentTimestamp - lastBat;
                            else
                                timeDifference = currentTimestamp - lastRecordTime;

                            // Percent form of the same reading, used only for the zero-battery
                            // check further down.
                            int accuracyThreshold = BatteryLevel.toBatteryPercent(device.getDistance());
                            // Seconds divided by 60 gives whole minutes, the unit the log and
                            // event text print, e.g. 3600 s gives 60.
                            long timeDiffHours = timeDifference / 60;

                            // True when the stored lastBat is 0, because batDifference is then
                            // -currentBat; e.g. lastBat 0 and currentBat 2900 give |-2900| ==
                            // 2900.
                            if (Math.abs(batDifference) == currentBat ) {
                                Timber.i("home.XupoUpdaterService: Battery Data: "
                                        + LocalSettings.getXupoDetails(deviceId)
                                        + ": New record started. Current battery: " + currentBat + " mV");
                                XupoDataManager.saveEvent(new EventRecord(deviceId,
                                        " FIRST BATTERY REPORT: " + currentBat + "mV."));
                            } else if (batDifference > 0) {
                                Timber.i("home.XupoUpdaterService: Battery Data: "
                                        + LocalSettings.getXupoDetails(deviceId) + ": lost "
                                        + batDifference + "(mV) over " + timeDiffHours + " minutes. Current battery: " + currentBat + " mV");
                                XupoDataManager.saveEvent(new EventRecord(deviceId,
                                        " BATTERY REPORT: " + currentBat + "mV, "
                                                + "lost " + batDifference + "mV " + "over " + timeDiffHours + " minutes."));
                            } else if (batDifference == 0) {
                                Timber.i("home.XupoUpdaterService: Battery Data: "
                                        + LocalSettings.getXupoDetails(deviceId) + ":  " + "Battery level unchanged "
                                        + "over " + timeDiffHours + " minutes. Current battery: " + currentBat + " mV");
                                XupoDataManager.saveEvent(new EventRecord(deviceId,
                                        " BATTERY REPORT: "
                                                + currentBat + "mV, "
                                                + "Battery level unchanged "
                                                + "over " + timeDiffHours + " minutes."));
                            } else {
                                Timber.i("home.XupoUpdaterService: Battery Data: "
                                        + LocalSettings.getXupoDetails(deviceId) + ": gain "
                                        + Math.abs(batDifference) + "(mV) " + "over " + timeDiffHours
                                        + " minutes. Current battery: " + currentBat + " mV");
                                XupoDataManager.saveEvent(new EventRecord(deviceId,
                                        " BATTERY REPORT: "
                                                + currentBat + "mV, " + "gained "
                                                + Math.abs(batDifference) + "mV " + "over " + timeDiffHours + " minutes."));
                            }

                            if (accuracyThreshold <= 0) { // If battery reaches 0, logged as diagnostic
                                BatteryPerfmon.recordZeroBattery(deviceId);
                            }

                            // Update data
                            LocalSettings.saveLastBat(deviceId, currentBat);
                            // Persisted per device so the next hourly report measures against this
                            // reading and time.
                            LocalSettings.saveLastBatTime(deviceId, currentTimestamp);

                            // Save the battery record
                            BatteryRecord record = new BatteryRecord();
                            record.setDeviceId(deviceId);
                            record.setCurrentBattery(currentBat);
                            record.setLastBattery(lastBat);
                            record.setTimestamp(currentTimestamp);
                            record.setBatDifference(batDifference);
                            XupoDataManager.saveBatteryRecord(deviceId, record);

                            // Flags a steep drop, e.g. lastBat 3000 and currentBat 2700 give 300 ≥
                            // 255. With 7200 s elapsed that is 120 minutes, which is ≤ 360 (six
                            // hours), so the drop is recorded.
                            if (batDifference >= 255 && timeDiffHours <= 360) {
                                BatteryPerfmon.recordBatteryDrop(deviceId);
                            }
                        }
                    }
                });
            }
        } catch (NullPointerException e) {
            Timber.e("home.XupoUpdaterService: Null pointer, error: " + e.getMessage());
        }
    }

    /*
        #########################
        SECTION: Community scans
        #########################
    */
    private void reportNearby() { // Called after a scan is completed
        ArrayList<String> nearbyXupos = LupoManager.getInstance().getAddresses();
        if (nearbyXupos != null) {
            // One current-seconds stamp is passed with every address in this batch.
            long howLongAgo = currentTimeSeconds();
            for (String address : nearbyXupos) {
                XupoDataManager.loadLostRecord(address, howLongAgo);
            }
            nearbyXupos.clear();
        }
    }
    /*
        ############################
        SECTION: Forground mode (CB)
        ############################
    */

    private void initConnectionCounts() {
        // Replaces the map, so every device restarts at 0 and devices no longer in xupos are
        // dropped. A null xupos throws NullPointerException, which onCreate and restartRunnable
        // catch.
        connectAttempts = new HashMap<>();
        for (LupoDevice x : xupos) {
            connectAttempts.put(x.getDeviceId(), 0);
        }
    }

    /**
     * Posts notification id 1 that opens HomeActivity as single top, and uses the transparent icon
     * on Lollipop and later. It then arms the 20-minute restart alarm and sets foreground so the
     * poll does not call this again.
     */
    private void startForegroundMode() {

        Intent notificationIntent = new Intent(this, HomeActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.icon_service_trans)
                .setContentTitle(getResources().getText(R.string.serviceTitle))
                .setContentText(getResources().getText(R.string.serviceDesc))
                .setContentIntent(pendingIntent)
                .build();
        else
            notification = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.icon_service_opaq)
                    .setContentTitle(getResources().getText(R.string.serviceTitle))
                    .setContentText(getResources().getText(R.string.serviceDesc))
                    .setContentIntent(pendingIntent)
                    .build();
        startForeground(1, notification);
        scheduleAlarm();
        foreground = true;
        Timber.i("home.XupoUpdaterService:  Foreground mode activated.");
    }

    /**
     * foreground is cleared only when an AlarmManager was obtained and the alarm cancelled.
     * Otherwise it stays true and the next poll whose serviceEnabled is false tries again.
     */
    private void stopForegroundMode() {
            if (foreground) {
            stopForeground(true);
                if (alarmManager == null)
                    alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            if (alarmManager != null) {
                alarmManager.cancel(alarmIntent);
                foreground = false;
            }
            Timber.i("home.XupoUpdaterService:  Foreground mode deactivated.");
        }

    }

    /**
     * One-shot RTC_WAKEUP alarm 20 minutes ahead that starts this service through a PendingIntent.
     * Setting an alarm with the same PendingIntent replaces the earlier one, so repeated
     * foreground starts keep only one pending.
     */
    private void scheduleAlarm() {
                if (alarmManager == null)
                    alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

                Intent alarmServiceIntent = new Intent(this, XupoUpdaterService.class);
        alarmIntent = PendingIntent.getService(this, 0, alarmServiceIntent, 0);
        Calendar calendar = Calendar.getInstance();
        long currentTime;
        currentTime = System.currentTimeMillis();
        calendar.setTimeInMillis(currentTime);
        calendar.add(Calendar.MINUTE, 20); // Restart in 20 minutes

        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
    }

    /**
     * Listens for volume changes so a lowered volume can cancel Call It. onDestroy unregisters it
     * and catches the failure if it was never registered.
     */
    private void registerVolumeReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
        registerReceiver(volumeReceiver, filter);
    }

    /**
     * Clearing with null first leaves only the new callback attached. Each press flips CallIt and
     * logs the state it ends in.
     */
    private void attachButtonListener(final LupoDevice xupo) {
        xupo.setButtonListener((com.calroren.sdk.listener.CompletionCallback) null); // Remove previous registration
        xupo.setButtonListener(new com.calroren.sdk.listener.CompletionCallback() {
            @Override
            public void onComplete(LupoDevice lupoDevice) {
                CallIt.toggle();
                if (CallIt.isCalling())
                    XupoDataManager.saveEvent(new EventRecord(lupoDevice.getDeviceId(),
                            "BUTTON PRESS (Call ON)"));
                else
                    XupoDataManager.saveEvent(new EventRecord(lupoDevice.getDeviceId(),
                            "BUTTON PRESS (Call OFF)"));
            }
        });
    }
    /*
        ##############################
        SECTION: Data connection check
        ##############################
    */
    // Saves the location of a Xupo once it leaves the connected state
    private void updateLocationTracking(LupoDevice xupo) {
        // E.g. seen connected, the device is added. On a later pass in state 0 or 1 its location
        // is saved and it is removed, so further disconnected passes save nothing.
        if (xupo.getConnectionState() == 2) { // Connected
            if (!locationTracked.contains(xupo))
                locationTracked.add(xupo);
        } else if (locationTracked.contains(xupo)) {
            saveXupoLocation(xupo);
            locationTracked.remove(xupo);
        }
    }

    /**
     * Reads RSSI for any device not in state 0 and records the state, band and value through an
     * async callback. For state 0 it logs one DISCONNECTED event per transition and uploads and
     * clears the stored signals. When exactly one signal is stored, it uploads once per
     * reconnection.
     */
    private void reportSignal(final LupoDevice xupo) {
        final String deviceId = xupo.getDeviceId();

        if (signalLevels == null)
            signalLevels = new HashMap<>();

        if (connectAttempts == null)
            initConnectionCounts();
        // States seen here: 0 disconnected, 1 connecting, 2 connected. Every other non-zero state
        // takes the connected branch in the callback.
        if (xupo.getConnectionState() != 0) { // 0: disconnected
            try {
                xupo.readRssi(new com.calroren.sdk.callback.DeviceCallback() {
                    @Override
                    public void onDeviceUpdate(LupoDevice device, boolean success) {

                        SignalRecord record = new SignalRecord();
                        record.setDeviceId(deviceId);
                        String signalLevel = "NO";
                        record.setSignal(device.getRssi());
                        record.setTimestamp(System.currentTimeMillis());

                        // E.g. the eleventh consecutive connecting callback makes attempts 11,
                        // which is > 10. It records a stuck connection, refreshes Bluetooth and
                        // resets the count to 0.
                        if (device.getConnectionState() == 1) { // 1: connecting
                            BluetoothRefresher.logGattReport(device);
                            XupoDataManager.saveEvent(new EventRecord(deviceId, "CONNECTING"));
                            record.setState("CONNECTING");

                            // Unboxing needs an entry for the device, which initConnectionCounts
                            // provides.
                            int attempts = connectAttempts.get(deviceId);
                            connectAttempts.remove(deviceId);
                            attempts++;
                            Timber.w("home.XupoUpdaterService:  Connecting state, recorded " + attempts + " times for " + deviceId);
                            if (attempts > 10) {
                                BatteryPerfmon.recordStuckConnecting(deviceId);
                                BluetoothRefresher.refreshBluetooth();
                                connectAttempts.put(deviceId, 0);
                            } else {
                                connectAttempts.put(deviceId, attempts);
                            }
                        } else if (device.getConnectionState() != 0) {
                            // The CONNECTED event is logged only when the state changed, but the
                            // count resets on every connected callback.
                            if (XupoDataManager.isStateChanged(deviceId, "CONNECTED")) {
                                Timber.i("home.XupoUpdaterService:  Sending connected event.");
                                BluetoothRefresher.logGattReport(device);
                                XupoDataManager.saveEvent(new EventRecord(deviceId, "CONNECTED"));
                            }
                            record.setState("CONNECTED");
                            connectAttempts.remove(deviceId);
                            connectAttempts.put(deviceId, 0);
                        }

                        // Bands: above -60 is HIGH (e.g. -50), above -85 is MEDIUM (e.g. -70),
                        // else LOW (e.g. -90). A failed read keeps "NO" while still saving the
                        // record.
                        if (success) {
                            if (record.getSignal() > -60)
                                signalLevel = "HIGH";
                            else if (record.getSignal() > -85)
                                signalLevel = "MEDIUM";
                            else
                                signalLevel = "LOW";
                        }
                        boolean found = false;

                        // Updates the matching entry in place, otherwise adds it below, so each
                        // device keeps one band.
                        for (Map.Entry o : signalLevels.entrySet()) {
                            Map.Entry entry = (Map.Entry) o;
                            if (((String)entry.getKey()).equals(record.getDeviceId())){
                                entry.setValue(signalLevel);
                                found = true;
                            }
                        }
                        if (!found)
                            signalLevels.put(record.getDeviceId(), signalLevel);
                        XupoDataManager.saveSignal(record);
                    }
                });
            } catch (NullPointerException e) {
                Timber.w("home.XupoUpdaterService: reportSignal failed, Xupo may have closed. Error: " + e.getMessage());
            }
        }

        if (xupo.getConnectionState() == 0) {
            if (XupoDataManager.isStateChanged(deviceId, "DISCONNECTED") // Disconnect signal not previously saved
                    && XupoDataManager.getSignalCount(deviceId)>0) { // Ignore first disconnect state
                BluetoothRefresher.logGattReport(xupo);
                XupoDataManager.saveEvent(new EventRecord(deviceId, "DISCONNECTED"));
                SignalRecord record = new SignalRecord();
                record.setDeviceId(deviceId);
                record.setTimestamp(System.currentTimeMillis());
                record.setState("DISCONNECTED");
                record.setSignal(-100);
                Timber.v("home.XupoUpdaterService: " + record.getState() + "  state, recorded for " + deviceId);
                connectAttempts.remove(deviceId);
                connectAttempts.put(deviceId, 0);
                // With the adapter on, the disconnect record is saved, the batch uploaded, the
                // local records cleared and the reconnect flag reset. This makes the next
                // connection's first signal count as 1.
                if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    XupoDataManager.saveSignal(record);
                    // Upload signals
                    XupoDataManager.sendSignals(deviceId);
                    // Remove records
                    XupoDataManager.removeSignals(deviceId);
                    Timber.i("home.XupoUpdaterService:  Uploading signals for, " + deviceId + " following disconnect");
                    reconnectUploaded.put(deviceId, false);
                }
            }
        } else if (XupoDataManager.getSignalCount(deviceId)==1) { // Send after first connection of pair
            if (!reconnectUploaded.get(deviceId)) {
                reconnectUploaded.put(deviceId, true);
                XupoDataManager.sendSignals(deviceId);
                Timber.i("home.XupoUpdaterService:  Uploading reconnection signal for, " + deviceId);
            }
        }
    }

    /**
     * Runs once per Bluetooth-off period for every device. It logs DISCONNECTED, saves a
     * "BLUETOOTH DISABLED" record at -100, then uploads and clears each device's signals.
     */
    private void reportBluetoothDisabled() {
        if (!bluetoothDisabledReported) {
            bluetoothDisabledReported = true;
            for (LupoDevice xupo: xupos) {
                String deviceId = xupo.getDeviceId();
                BluetoothRefresher.logGattReport(xupo);
                XupoDataManager.saveEvent(new EventRecord(deviceId, "DISCONNECTED"));
                SignalRecord record = new SignalRecord();
                record.setDeviceId(deviceId);
                record.setTimestamp(System.currentTimeMillis());
                record.setState("BLUETOOTH DISABLED");
                record.setSignal(-100);
                Timber.v("home.XupoUpdaterService: " + record.getState() + " state, recorded for " + deviceId);
                connectAttempts.remove(deviceId);
                // Zeroing here means connecting callbacks seen before Bluetooth went off don't add
                // up toward the >10 refresh after it comes back.
                connectAttempts.put(deviceId, 0);    // Reset connection count to avoid triggering BT refresh
                XupoDataManager.saveSignal(record);
                XupoDataManager.sendSignals(deviceId);
                XupoDataManager.removeSignals(deviceId);
                Timber.i("home.XupoUpdaterService:  Uploading signals for, " + deviceId + " following bluetooth disconnect");
            }
        }
    }

    /*
        #############
        SECTION: Init
        #############
    */
    public XupoUpdaterService() {
        // The system creates the service, so this makes that object reachable through getInstance
        // and refreshDevices.
        instance = this;
    }

    /**
     * While true, the poll skips the whole community scan and flush branch.
     */
    public static void setTrackingSuspended(boolean setSuspended) {
        trackingSuspended = setSuspended;
    }

    /**
     * Loads the device list if it is still null, then on a new thread fetches the last known
     * location of each device marked lost. The thread does this only while keepRunning or
     * foreground is set.
     */
    public static void uploadLostXupos() {
        if (LocalSettings.isCommunityTracking()) {
            if (xupos == null)
                xupos = LupoManager.getInstance().getDevices();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (keepRunning || foreground)
                        for (LupoDevice xupo : xupos) {
                            String deviceId = xupo.getDeviceId();
                            if (LocalSettings.isLost(deviceId)) {
                                XupoDataManager.loadLastLocation(deviceId);
                            }
                        }
                }
            }).start();
        }
    }

    /**
     * Stamps the current fused location (seconds) into local settings, requests an address lookup
     * and saves a LocationData record. A null location, or a NullPointerException such as one from
     * a null apiClient in getCurrentLocation, marks the location as not saved.
     */
    public static void saveXupoLocation(LupoDevice xupo) {
        String deviceId = xupo.getDeviceId();
        try {
            Location lastKnownLocation = getCurrentLocation();
            if (lastKnownLocation != null) {
                Double
                        latitude = lastKnownLocation.getLatitude(),
                        longitude = lastKnownLocation.getLongitude();
                float accuracy = lastKnownLocation.getAccuracy();
                long timestamp = currentTimeSeconds();
                LocalSettings.saveCoordinates(deviceId, latitude, longitude, timestamp);
                AddressLookup.resolveAddress(deviceId);
                XupoDataManager.saveLocation(xupo, new LocationData(
                        LocalSettings.loadName(deviceId), latitude, longitude, accuracy, timestamp
                ));
                LocalSettings.setLocationSaved(deviceId, true);
            } else {
                Timber.e("home.XupoUpdaterService: Location not stored, currentPosition is null.");
                LocalSettings.setLocationSaved(deviceId, false);
            }
        } catch (NullPointerException e) {
            Timber.e("home.XupoUpdaterService: Location was null. Error: " + e.getMessage());
            LocalSettings.setLocationSaved(deviceId, false);
        }
    }

    /**
     * Warns once per device until the warned flag is cleared elsewhere. The notification is posted
     * through startForeground with id 2, so it becomes the service's foreground notification.
     */
    public void notifyLowBattery(String deviceId) {
        if (!LocalSettings.getBatteryWarned(deviceId)) {
            Intent mainIntent = new Intent(this, HomeActivity.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            String xupoName = LocalSettings.loadName(deviceId);
            PendingIntent intent = PendingIntent.getActivity(this, 0, mainIntent, 0);
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.setBigContentTitle(xupoName + " " + getResources().getText(R.string.LowBatTitle));
            style.bigText(getResources().getText(R.string.LowBatMsg));

            Notification notification;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                notification = new NotificationCompat.Builder(XupoApplication.getAppContext())
                        .setSmallIcon(R.drawable.icon_notify_low_bat_trans)
                        .setStyle(style)
                        .setContentIntent(intent)
                        .build();
            else
                notification = new NotificationCompat.Builder(XupoApplication.getAppContext())
                        .setSmallIcon(R.drawable.icon_notify_low_bat_opaq)
                        .setStyle(style)
                        .setContentIntent(intent)
                        .build();
            LocalSettings.setBatteryWarned(deviceId, true);
            startForeground(2, notification);
        }
    }

    /**
     * Acts only for a device marked lost. It vibrates for 300 ms, posts a notification, logs
     * MARKED FOUND and clears the lost flag, so later calls for the same device do nothing.
     */
    public static void notifyXupoFound(String deviceId) {
        Context c = XupoApplication.getAppContext();

        if (LocalSettings.isLost(deviceId)) {
            Vibrator v = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null)  v.vibrate(300);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(c, "XupoFound");
            mBuilder.setAutoCancel(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                mBuilder.setSmallIcon(R.drawable.icon_notify_trans);
            else
                mBuilder.setSmallIcon(R.drawable.icon_notify_opaq);
            mBuilder.setContentTitle((CharSequence) (LocalSettings.loadName(deviceId) + " has connected!"));
            mBuilder.setContentText("A lost Xupo has reconnected with your phone.");
            mBuilder.setWhen(System.currentTimeMillis());

            XupoDataManager.saveEvent(new EventRecord(deviceId, "MARKED FOUND"));

            Intent resultIntent = new Intent(c, HomeActivity.class);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(c, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);

            // Same id as in notifyXupoUpdated, so a found or updated notification replaces
            // whichever of the two was shown before.
            int mNotificationId = 957384602;
            NotificationManager mNotifyMgr =
                    (NotificationManager) c.getSystemService(NOTIFICATION_SERVICE);
            if (mNotifyMgr != null)
                mNotifyMgr.notify(mNotificationId, mBuilder.build());
            LocalSettings.setLost(deviceId, false);
        }
    }

    /**
     * Unlike notifyXupoFound, it leaves the lost flag set, so every community update for a lost
     * device notifies again.
     */
    public static void notifyXupoUpdated(String deviceId) {
        Context c = XupoApplication.getAppContext();

        if (LocalSettings.isLost(deviceId)) {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(c, "XupoLost");
            mBuilder.setAutoCancel(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                mBuilder.setSmallIcon(R.drawable.icon_track_update_trans);
            else
                mBuilder.setSmallIcon(R.drawable.icon_track_update_opaq);
            mBuilder.setContentTitle((CharSequence) (LocalSettings.loadName(deviceId) + " has updated"));
            mBuilder.setContentText("Position updated by the Xupo community!");
            mBuilder.setWhen(System.currentTimeMillis());

            Intent resultIntent = new Intent(c, HomeActivity.class);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(c, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);

            int mNotificationId = 957384602;
            NotificationManager mNotifyMgr =
                    (NotificationManager) c.getSystemService(NOTIFICATION_SERVICE);
            if (mNotifyMgr != null)
                mNotifyMgr.notify(mNotificationId, mBuilder.build());
        }
    }

    /**
     * When keeping and already in foreground, it pulls the next Bluetooth refresh to 60 s away:
     * now minus 600000 plus 60000 passes the 10-minute check one minute later.
     */
    public static void setKeepRunning(boolean keep) {

        if (keep && foreground)
            lastBtRefreshTime = System.currentTimeMillis() - 600000 + 60000; // Refresh bluetooth 1 minute after going to foreground mode

        keepRunning = keep;
    }

    /**
     * Reads the persisted setting. The poll compares it with foreground to start or stop
     * foreground mode.
     */
    public static void loadServiceEnabled() {
        serviceEnabled = LocalSettings.isServiceEnabled();
        Timber.d("home.XupoUpdaterService: , Keep it enabled: " + serviceEnabled);
    }

    public static boolean isServiceEnabled(){
        return serviceEnabled;
    }

    /**
     * Gate for the poll loop. It is set true by splashWaiter or restartRunnable once the SDK is
     * ready.
     */
    public static void setActive(boolean active) {
        XupoUpdaterService.active = active;
    }

    public static boolean isRunning() {
        return active;
    }

    // Reloads the Xupo list after one is added, with a connection count for each
    public static void refreshDevices() {
        xupos = LupoManager.getInstance().getDevices();
        if (instance != null)
            instance.initConnectionCounts();
    }

    /**
     * Sent by the poll each hour. With no signed-in Firebase user nothing is built or saved.
     */
    public static void uploadUserRecord() {
        if (FirebaseAuth.getInstance().getCurrentUser() != null) { // User valid
            String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
            UserRecord record = new UserRecord(userId);
            record.setPerkPoints(LocalSettings.getPointCount());
            record.setSnapItUnlocked(LocalSettings.isSnapItUnlocked());
            record.setTrackItUnlocked(LocalSettings.isTrackItUnlocked());
            record.setSayItUnlocked(LocalSettings.isSayItUnlocked());
            record.setFindCount(LocalSettings.getFindItcounter());
            record.setCallCount(LocalSettings.getCallItcounter());
            record.setMapcount(LocalSettings.getMapItcounter());
            record.setXupoPhotos(LocalSettings.getPhotocounter());
            UserDataManager.saveUserRecord(userId, record);
        }
    }

    public static XupoUpdaterService getInstance() {
        return instance;
    }

    /*
        ##################
        SECTION: SERVICE I/O
        ##################
    */

    public static Location getCurrentLocation() {
        // Returns null until the client connects. Otherwise it asks the fused API for its last
        // location and caches it in lastLocation. A null apiClient throws here.
        if (!apiClient.isConnected())
            return null;
        lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
        return lastLocation;
    }

    /*
        ##########################
        SECTION: BroadcastReceiver
        ##########################
    */
    private final BroadcastReceiver volumeReceiver = new BroadcastReceiver() {
        // The stream value is read from the extras under the key in R.string.volumeStream. E.g.
        // with volumeLevel 10 and a call running, a value of 7 stops Call It and leaves 10 stored.
        // With no call running, the new value is stored.
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            int value = (int) bundle.get(getString(R.string.volumeStream));
            if (CallIt.isCalling() && volumeLevel > value) {
                CallIt.stopCallIt();
            } else {
                volumeLevel = value;
            }
        }
    };

    /*
        ############
        SECTION: Service lifecycle
        ############
    */
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can't bind; the service is driven only by starts and its
        // own handler.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY makes the system recreate the service after it is killed. Alarm restarts
        // land here too, but all setup happens in onCreate.
        return START_STICKY;
    }

    /**
     * Order matters: the location client connects first, splashWaiter is posted before
     * pollRunnable with the same 1.5 s delay so it runs first, and the maps the poll uses are
     * created before the poll starts.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        connectApiClient();

        // A fresh Handler on the thread running onCreate, which posts all the runnables below.
        handler = new Handler();
        handler.postDelayed(splashWaiter, 1500);
        loadServiceEnabled();
        lastBatteryReport = currentTimeSeconds();

        LupoManager lupoManager = LupoManager.getInstance();
        connectedXupos = new ArrayList<>();
        // Tracks whether the reconnection signal was uploaded for each Xupo
        reconnectUploaded = new HashMap<>();
        // A null LupoManager throws on getDevices, so registration and counts are skipped and
        // redone by restartRunnable after re-initialising the SDK.
        try {
            xupos = lupoManager.getDevices();
            registerVolumeReceiver();
            initConnectionCounts();
        } catch (NullPointerException e) {
            Timber.e("home.XupoUpdaterService: LupoManager is null. Error: " + e.getMessage());
            SplashActivity.initSdk();
            handler.postDelayed(restartRunnable, 500);
        }
        // The poll loop starts only for a signed-in user; otherwise a toast is shown and the
        // service stays idle.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) { // User valid
            UserDataManager.loadUserData(FirebaseAuth.getInstance().getCurrentUser().getUid());
            handler.postDelayed(pollRunnable, 1500); // Start loop after 1.5 secs
        } else {
            Toast.makeText(this, "Please log in.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroy() {
        // Saves a final "App Closed" record at -100 for each device, then uploads and clears its
        // signals before shutdown.
        if (xupos != null && xupos.size() > 0) {
            for (LupoDevice xupo : xupos) {
                SignalRecord record = new SignalRecord();
                record.setDeviceId(xupo.getDeviceId());
                record.setTimestamp(System.currentTimeMillis());
                record.setSignal(-100);
                record.setState("App Closed");
                Timber.i("home.XupoUpdaterService:  Reporting App closed for " + record.getDeviceId());
                XupoDataManager.saveSignal(record);
                XupoDataManager.sendSignals(record.getDeviceId());
                XupoDataManager.removeSignals(record.getDeviceId());
            }
        }
        super.onDestroy();
        try {
            unregisterReceiver(volumeReceiver);
        } catch (RuntimeException e) {
            Timber.e("home.XupoUpdaterService:  Failed  to unregister receiver, error: " + e.getMessage());
        }
        // Ends the whole app process, so the static state here and in other classes is lost with
        // it.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /*
    ##########################################
    Background Location tracking code
    ##########################################
    */

    @Override
    public void onConnected(Bundle bundle) {
        // Requests high-accuracy updates every 60 s, delivered to onLocationChanged, and then lets
        // the poll start location tracking. A missing permission shows a toast. An
        // IllegalStateException retries through connectApiClient.
        try {
            LocationRequest mLocationRequest = LocationRequest.create();
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            mLocationRequest.setInterval(60 * 1000L);
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, mLocationRequest, this);
            locationConnected = true;
        } catch (SecurityException e) {
            Timber.e("home.XupoUpdaterService: Location permission missing, error:" + e.getMessage());
            Toast.makeText(getApplicationContext(), "Warning, Location permissions are required for Bluetooth scanning.", Toast.LENGTH_LONG).show();
        } catch (IllegalStateException e) {
                Timber.e("home.XupoUpdaterService: Reinitialising GoogleApiClient, error: " + e.getMessage());
                connectApiClient();
        }

    }

    @Override
    public void onConnectionSuspended(int i) {
        Timber.d("home.XupoUpdaterService: , GoogleAPI connection suspended");
        locationConnected = false;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Timber.e("home.XupoUpdaterService: , GoogleAPI connection failed");
        locationConnected = false;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Keeps the newest fix. getCurrentLocation still overwrites it with the fused API's last
        // location when called.
        if (location != null) {
            lastLocation = location;
        }
    }
}
