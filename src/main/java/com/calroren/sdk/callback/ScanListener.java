/*
 * Receives unpaired devices found by LupoScanner and a notice when scanning ends.
 */
package com.calroren.sdk.callback;

import com.calroren.sdk.LupoDevice;

public interface ScanListener {
  public void onDeviceFound(LupoDevice device);
  public void onScanStopped();
}
