/*
 * Decides whether the Bluetooth stack needs a reset and carries one out, logging a GATT report for
 * every known device along the way. shouldResetBluetooth limits itself by time using
 * lastRefreshTime. It returns true only when at least two devices are known and every one of them
 * reports state 0 or 1. refreshBluetooth turns Wi-Fi off, asks the first device's GATT to refresh
 * its cache, disables the adapter, schedules a polling loop that re-enables it, and turns Wi-Fi
 * back on. Only the polling loop's success branch moves lastRefreshTime forward, so every check
 * runs in full until a refresh succeeds.
 */
package com.calratra.xupo_android_app.backgroundService;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.calratra.xupo_android_app.XupoApplication;
import com.calratra.xupo_android_app.home.XupoDataManager;
import com.calratra.xupo_android_app.logger.EventRecord;
import com.calroren.sdk.LupoDevice;
import com.calroren.sdk.LupoManager;
import logging.core.AppLogger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class BluetoothRefresher {

    /**
     * Counts the re-enable rounds made by the current polling loop. It is static, so a second
     * reset started while one is still polling shares this counter and sets it back to zero.
     */
    private static int refreshAttempts;
    // Chosen so that the very first check is never skipped
    private static long lastRefreshTime = -1437 * 10 * 1000;

    /**
     * Returns false without looking at any device until 240 * 1000 * 60 = 14,400,000 ms have
     * passed since lastRefreshTime. With the initial value of -14,370,000, the threshold is 30,000
     * ms after the epoch, so the first call always goes ahead. This method never updates
     * lastRefreshTime itself.
     */
    static boolean shouldResetBluetooth() {

        long currentTime = System.currentTimeMillis();

        // Check at most once every 4 hours after the last successful refresh
        if (currentTime >= lastRefreshTime + (240 * 1000 * 60)) {

            AppLogger.info("BackgroundService.BluetoothRefresher:  Checking if BT Reset is required.");
            ArrayList<LupoDevice> lupos = LupoManager.getInstance().getDevices();

            // An empty device list gives false, just as any call inside the 4-hour window does.
            if (!lupos.isEmpty()) {
                int disconnectCount = 0;

                // Log each device; with more than one device, count those disconnected or still connecting
                for (LupoDevice lupo : lupos) {
                    logGattReport(lupo);
                    // The size test keeps disconnectCount at 0 when there is a single device, so
                    // one device alone never triggers a reset (0 >= 1 is false). With three
                    // devices in states 0, 1, 0 the count is 3 and 3 >= 3 is true; with states 0,
                    // 2, 1 the count is 2 and the result is false. Every device is still logged
                    // whatever its state.
                    if (lupos.size() > 1 && (lupo.getConnectionState() == 0 || lupo.getConnectionState() == 1)) {
                        disconnectCount += 1;
                    }
                }

                // If all devices are disconnected or connecting, return true
                return disconnectCount >= lupos.size();
            }
        }

        return false;
    }

    /**
     * Disables the adapter and returns at once. Re-enabling happens through a Handler bound to the
     * calling thread's Looper, so this must run on a thread that has one. The first check runs at
     * 800 ms, followed by up to 30 enable-and-retry rounds 500 ms apart, so failure is logged at
     * 800 + 30 * 500 = 15,800 ms.
     */
    private static void resetBluetooth() {

        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        btAdapter.disable();

        final Handler handler = new Handler();
        refreshAttempts = 0;  // Reset counter, just in case.

        AppLogger.info("BackgroundService.BluetoothRefresher: Resetting bluetooth");

        // Delay, then attempt to turn bluetooth back on!
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

                // Success is judged only by isEnabled at the moment of the check. No enable() is
                // issued before the first check, so a success at 800 ms means the adapter was
                // already on again by then.
                if (btAdapter.isEnabled()) {
                    // Successfully refreshed
                    BluetoothRefresher.lastRefreshTime = System.currentTimeMillis();
                    AppLogger.info("BackgroundService.BluetoothRefresher:  Bluetooth refresh completed.");

                    // Record a refresh event for each device
                    ArrayList<LupoDevice> lupos = LupoManager.getInstance().getDevices();
                    for (LupoDevice lupo : lupos) {
                        if (lupo != null) {
                            // Saves one "B/T REFRESH" event for each non-null device, tagged with
                            // that device's id.
                            XupoDataManager.saveEvent(new EventRecord(lupo.getDeviceId(), "B/T REFRESH"));
                        }
                    }
                } else if (refreshAttempts < 30) {
                    // Not enabled yet, try again (up to 30 more attempts, 500 ms apart)
                    refreshAttempts += 1;
                    btAdapter = BluetoothAdapter.getDefaultAdapter();
                    btAdapter.enable();
                    // Re-posts this same Runnable, so refreshAttempts counts rounds across posts.
                    // The check made with refreshAttempts at 30 falls through to the error branch.
                    handler.postDelayed(this, 500);
                } else {
                    AppLogger.error("BackgroundService.BluetoothRefresher:  Failed to refresh bluetooth. Attempts made: " + refreshAttempts);
                }
            }
        }, 800);  // Give the adapter time to turn off.
    }

    /**
     * Uses the application context's WifiManager. If that service is unavailable, nothing happens
     * and nothing is logged; the result of setWifiEnabled is ignored.
     */
    private static void setWifiState(boolean enable) {

        WifiManager wifiManager = (WifiManager) XupoApplication.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wifiManager != null) {
            wifiManager.setWifiEnabled(enable);

            AppLogger.info("BackgroundService.BluetoothRefresher:  WiFi Enabled: " + enable);
        }
    }

    /**
     * Refreshes only the GATT of the first device in the list. With no devices, or a null GATT on
     * that device, this does nothing beyond logging the opening message.
     */
    private static void clearBluetoothCache() {

        AppLogger.info("BackgroundService.BluetoothRefresher:  Attempting to clear Bluetooth cache.");

        if (!LupoManager.getInstance().getDevices().isEmpty()) {  // Need at least one device to get a gatt
            BluetoothGatt gatt = LupoManager.getInstance().getDevices().get(0).getGatt();
            if (gatt != null) {

                // Calls BluetoothGatt's hidden refresh method via reflection
                try {
                    // refresh is not part of the public BluetoothGatt API, so it is looked up by
                    // name at run time. Reflection failures and anything the call throws land in
                    // the catch below and are logged, not rethrown.
                    Method method = gatt.getClass().getMethod("refresh");
                    if (method != null) {
                        // The Boolean result sets the log level: null logs a warning, true logs
                        // info, and false logs an error.
                        Boolean str = (Boolean) method.invoke(gatt);
                        if (str == null) {
                            AppLogger.warn("BackgroundService.BluetoothRefresher:  Ambiguous cache-clearing result. Cache may or may not have been cleared");
                        } else if (str) {
                            AppLogger.info("BackgroundService.BluetoothRefresher:  Cache was successfully cleared");
                        } else {
                            AppLogger.error("BackgroundService.BluetoothRefresher: Cache clearing called but failed, Cache not cleared.");
                        }
                    } else {
                        AppLogger.error("BackgroundService.BluetoothRefresher:  Could not find cache-clearing method, cache not cleared.");
                    }
                } catch (Exception e) {
                    AppLogger.error("BackgroundService.BluetoothRefresher:  Exception occurred while clearing cache, error: " + e.getMessage());
                }
            }
        }
    }

    /**
     * resetBluetooth returns right after disabling the adapter and scheduling the loop, so Wi-Fi
     * is turned back on before the delayed re-enable runs. The cache is cleared while the adapter
     * is still on.
     */
    public static void refreshBluetooth() {
        setWifiState(false);
        clearBluetoothCache();
        resetBluetooth();
        setWifiState(true);
    }

    // Logs the gatt services, characteristics and descriptors of the given device.
    public static void logGattReport(LupoDevice xupo) {

        // Builds one multi-line string per device and logs it in a single info call. A null device
        // or a missing GATT logs a warning instead.
        if (xupo != null) {

            BluetoothGatt gatt = xupo.getGatt();
            String gattLog = "";
            String deviceId = xupo.getDeviceId();
            String gattState;
            String xupoState;

            if (gatt != null) {

                // Record connection state; -1 marks a missing BluetoothManager
                BluetoothManager btManager = (BluetoothManager) XupoApplication.getAppContext().getSystemService(Context.BLUETOOTH_SERVICE);
                // The report shows two states: the system's GATT-profile state for the device, and
                // the device object's own 0/1/2 code.
                int conectionState = btManager != null ? btManager.getConnectionState(xupo.getDevice(), BluetoothProfile.GATT) : -1;
                gattState = connectionStateToString(conectionState);
                xupoState = xupoStateName(xupo.getConnectionState());
                // An empty service list is reported as "No Services Found." rather than walked.
                List<BluetoothGattService> serviceList = gatt.getServices();

                if (!serviceList.isEmpty()) {
                    for (BluetoothGattService s : serviceList) {
                        // Type 0 is BluetoothGattService.SERVICE_TYPE_PRIMARY; any other type is
                        // labelled Secondary.
                        gattLog += ((s.getType() == 0) ? "Primary" : "Secondary") + " Service: " + serviceUuidName(s.getUuid().toString());

                        // Put each service's characteristic into the log
                        if (s.getCharacteristics().isEmpty()) {
                            gattLog += " - No Characteristics. \n";
                        } else {
                            gattLog += "\n";
                            for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                                // Properties form a bit mask, but propertyToString matches whole
                                // values. A characteristic with several bits set, such as Read 2
                                // plus Notify 16 = 18, therefore prints "Unknown Property 18".
                                gattLog += "Characteristic: " + characteristicUuidName(c.getUuid().toString()) + " Properties: " + propertyToString(c.getProperties()) + "\n";

                                // Put each characteristic's descriptors into the log
                                for (BluetoothGattDescriptor d : c.getDescriptors()) {
                                    gattLog += "Descriptor: " + descriptorUuidName(d.getUuid().toString()) + "\n";
                                }
                            }
                        }
                    }
                } else {
                    gattLog += "No Services Found.\n";
                }
                AppLogger.info("BackgroundService.BluetoothRefresher: Gatt Report: " + "\n" + "Xupo: " + deviceId + " Gatt exists. State: " + gattState + " Xupo State: " + xupoState + "\n" + gattLog);

            } else {
                AppLogger.warn("BackgroundService.BluetoothRefresher: Gatt Report: " + "\n" + "Xupo: " + deviceId + " Gatt does not exist!" + "\n");
            }
        } else {
            AppLogger.warn("BackgroundService.BluetoothRefresher: Xupo was null!");
        }
    }

    /**
     * Maps BluetoothProfile states to labels. The value -1 is the sentinel set in logGattReport
     * when no BluetoothManager was available.
     */
    private static String connectionStateToString(int state) {
        switch (state) {
            case BluetoothProfile.STATE_CONNECTED:
                return "Connected";
            case BluetoothProfile.STATE_CONNECTING:
                return "Connecting";
            case BluetoothProfile.STATE_DISCONNECTING:
                return "Disconnecting";
            case -1:
                return "Unknown, BluetoothManager was null.";
            case BluetoothProfile.STATE_DISCONNECTED:
                return "Disconnected";
            default:
                return "Unknown State: " + state;
        }
    }

    // Return the name of the Service Uuid in question if known.
    private static String serviceUuidName(String uuid) {
        // Matches the exact lowercase form that UUID.toString produces. Any other service falls
        // through to a label that carries the raw UUID.
        switch (uuid) {
            case "00001800-0000-1000-8000-00805f9b34fb":
                return "S1 - Unknown Service";
            case "00001801-0000-1000-8000-00805f9b34fb":
                return "S2 - Unknown Service";
            case "52233523-b000-47c5-a6a9-b1833f23b0f2":
                return "S3 - Xupo Service";
            default:
                return "Unknown UUID: " + uuid;
        }
    }

    // Returns the name matching the characteristic's UUID.
    private static String characteristicUuidName(String uuid) {

        // Matching works the same way as for services: it is exact and case-sensitive, and
        // unmatched values echo the raw UUID.
        switch (uuid) {
            case "00002a00-0000-1000-8000-00805f9b34fb":
                return "Unknown Characteristic 1 ";
            case "00002a01-0000-1000-8000-00805f9b34fb":
                return "Unknown Characteristic 2 ";
            case "00002a04-0000-1000-8000-00805f9b34fb":
                return "Unknown Characteristic 3 ";
            case "52233523-b011-47c5-a6a9-b1833f23b0f2":
                return "Button Notification Characteristic";
            case "52233523-b021-47c5-a6a9-b1833f23b0f2":
                return "Battery Notification Characteristic";
            case "52233523-b031-47c5-a6a9-b1833f23b0f2":
                return "Xupo Configuration Characteristic";
            case "52233523-b051-47c5-a6a9-b1833f23b0f2":
                return "Alarm Configuration Characteristic";
            case "52233523-b001-47c5-a6a9-b1833f23b0f2":
                return "Unknown Characteristic 4";
            case "52233523-b041-47c5-a6a9-b1833f23b0f2":
                return "Custom Advertising Packet Characteristic";
            default:
                return "Unknown UUID: " + uuid;
        }
    }

    // Returns the name matching the xupo descriptor's UUID.
    private static String descriptorUuidName(String uuid) {

        switch (uuid) {

            case "00002902-0000-1000-8000-00805f9b34fb":
                return "Client config";

            default:
                return "Unknown Descriptor: " + uuid;
        }
    }

    // Returns the name matching the characteristic's property.
    private static String propertyToString(int property) {

        // Only 0 or a value with exactly one of the listed bits set gets a name.
        switch (property) {

            case 128:
                return "Extended Props Property";
            case 1:
                return "Broadcast Property";
            case 64:
                return "Signed Write Property";
            case 32:
                return "Indicate Property";
            case 0:
                return "No properties";
            case 2:
                return "Read Property";
            case 16:
                return "Notify Property";
            case 8:
                return "Write Property";
            case 4:
                return "Write(No Response) Property";
            default:
                return "Unknown Property " + property;
        }
    }

    // Returns the name matching the lupo's state constant.
    private static String xupoStateName (int state) {

        // Uses the same 0/1/2 codes that shouldResetBluetooth counts as disconnected (0) or
        // connecting (1).
        switch (state) {
            case 0:
                return "Disconnected";
            case 1:
                return "Connecting";
            case 2:
                return "Connected";
            default:
                return "Unknown";
        }
    }
}
