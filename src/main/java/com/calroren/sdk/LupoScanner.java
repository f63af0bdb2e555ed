/*
 * Runs a time-limited Bluetooth LE scan for advertisers named exactly one of two allowed names,
 * and turns each result into a LupoDevice. Raw results are posted to a handler on the main looper.
 * There ScanResultTask builds the device, remembers paired ones in discoveredNames and hands
 * unpaired ones to the current ScanListener. startScan arms a delayed stop before it starts the
 * scanner. Either that timer or stopScan ends the scan, calls onScanStopped and clears the
 * listener.
 */
package com.calroren.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import com.calroren.sdk.callback.ScanListener;
import com.calroren.sdk.log.LogglyLogger;
import com.calroren.sdk.util.BleUtils;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

class LupoScanner implements BluetoothAdapter.LeScanCallback {

  private static LupoScanner instance;
  private static Context appContext;
  private final int scanTimeout = (int) TimeUnit.SECONDS.toMillis(10);

  private boolean scanning;

  private final String[] allowedNames = { "Lupo", "Xupo" };

  private BluetoothLeScannerCompat bleScanner;
  private ScanCallback scanCallback;
  private ArrayList<ScanFilter> filters;
  private ScanSettings scanSettings;
  /**
   * Timeout in milliseconds, 10000 by default; it is read each time startScan arms the stop timer.
   */
  private int stopDelay = (int) TimeUnit.SECONDS.toMillis(10);
  private Handler handler;

  /**
   * Device ids of paired devices seen in scans, each kept only once; ScanResultTask fills it and
   * getDiscoveredNames trims it.
   */
  private ArrayList<String> discoveredNames = new ArrayList<>();

  private ScanListener listener;

  private LupoScanner(Context context) {
    // Scan results and the stop timer run on the main thread through this handler.
    handler = new Handler(context.getMainLooper());
    appContext = context.getApplicationContext();
    scanning = false;
    initScanner();
  }

  public static LupoScanner getInstance(Context context) {
    // Created on the first call only, so the context of any later call is ignored.
    if (instance == null) {
      instance = new LupoScanner(context);
    }

    return instance;
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  private void initScanner() {
    filters = new ArrayList<>();
    // One name filter per allowed name; a result passes when any filter matches, so only those two
    // exact names are reported.
    for (String name: allowedNames) {
      filters.add(new ScanFilter.Builder().setDeviceName(name).build());
    }

    // Low latency mode with a report delay of 0 delivers each match at once through onScanResult
    // rather than in batches. ALL_MATCHES reports every advertisement, not only the first one per
    // device.
    scanSettings = new ScanSettings.Builder()
        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
        .setReportDelay(0L)
        .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
        .build();

    bleScanner = BluetoothLeScannerCompat.getScanner();

    scanCallback = new ScanCallback() {
      @Override
      public void onScanResult(int callbackType, ScanResult result) {
        // Passes the raw advertisement bytes to the main thread, so device parsing and listener
        // calls happen there.
        handler.post(new ScanResultTask(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes()));
      }

      @Override
      public void onScanFailed(int errorCode) {
        // Any call of onScanFailed ends the current scan through stopScan, which also notifies the
        // listener once.
        super.onScanFailed(errorCode);
        stopScan();
      }
    };
  }

  /**
   * Takes milliseconds; a new value applies from the next startScan, because a running scan's
   * timer is already posted.
   */
  public void setStopDelay(int stopDelay) {
    this.stopDelay = stopDelay;
  }

  /**
   * Timer end of a scan, doing the same steps as stopScan except removing itself. Clearing the
   * listener keeps results still queued on the handler from being reported to it.
   */
  private Runnable stopRunnable = new Runnable() {
    @Override
    public void run() {
      scanning = false;
      bleScanner.stopScan(scanCallback);

      if (listener != null) listener.onScanStopped();
      listener = null;
    }
  };

  public void startScan(ScanListener listener) {
    // A second call while scanning is ignored, and its listener is not stored.
    if (scanning) return;

    this.listener = listener;

    // Stops scanning after a pre-defined scan period.
    handler.postDelayed(stopRunnable, stopDelay);

    if (bleScanner == null) { bleScanner = BluetoothLeScannerCompat.getScanner(); }
    bleScanner.startScan(filters, scanSettings, scanCallback);

    scanning = true;
  }

  public void stopScan() {
    // Does nothing when no scan is running, so repeated calls notify the listener only once.
    if (!scanning) return;

    // Cancels the pending timer so it cannot end a later scan early.
    handler.removeCallbacks(stopRunnable);

    bleScanner.stopScan(scanCallback);

    scanning = false;

    if (listener != null) listener.onScanStopped();

    listener = null;
  }

  public ArrayList<String> getDiscoveredNames() {

    // Drops the ids of devices LupoManager already holds, so the list keeps paired devices seen in
    // scans but not yet managed. The returned list is the field itself, not a copy.
    for (LupoDevice device: LupoManager.getInstance().getDevices()) {
      String name = device.getDeviceId();
      if (discoveredNames.contains(name)) {
        discoveredNames.remove(name);
      }
    }

    return discoveredNames;
  }

  public boolean isScanning() {
    return scanning;
  }

  /**
   * Filters names here because this path has no ScanFilter; accepted results go through the same
   * ScanResultTask as onScanResult.
   */
  @Override
  public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
    String deviceName = bluetoothDevice.getName();
    if (isAllowedName(deviceName)) {
      Log.wtf("Raw Data", BleUtils.toHex(scanRecord));
      handler.post(new ScanResultTask(bluetoothDevice, rssi, scanRecord));
    } else {
      LogglyLogger.verbose("LupoScanner", "Invalid Device name: ", deviceName);
    }
  }

  private boolean isAllowedName(String name) {
    // Null or empty names are rejected, and the match is exact and case sensitive.
    if (TextUtils.isEmpty(name)) return false;

    for(String allowed: allowedNames) {
      if (allowed.equals(name)) {
        return true;
      }
    }

    return false;
  }

  private class ScanResultTask implements Runnable {

    private BluetoothDevice device;
    private byte[] scanRecord;

    public ScanResultTask(BluetoothDevice device, int rssi, byte[] scanRecord) {
      this.device = device;
      this.scanRecord = scanRecord;
    }

    @Override
    public void run() {
      final LupoDevice lupoDevice = new LupoDevice(appContext, device, scanRecord);

      // Devices with no id, or reporting version 17, are dropped before the paired check.
      if (TextUtils.isEmpty(lupoDevice.getDeviceId()) || lupoDevice.getVersion() == 17) return;

      // Already paired devices are only remembered, not reported
      if (lupoDevice.isPaired()) {
        String deviceId = lupoDevice.getDeviceId();
        if (!discoveredNames.contains(deviceId)) {
          discoveredNames.add(deviceId);
        }
      } else {
        // Unpaired devices get the current service, which stays null until attach has run on the
        // service manager.
        lupoDevice.setService(LupoServiceManager.getInstance().getService());

        // Null once the scan has stopped, so results that were queued before the stop are not
        // reported.
        if (listener != null) {
          listener.onDeviceFound(lupoDevice);
        }
      }
    }
  }

}
