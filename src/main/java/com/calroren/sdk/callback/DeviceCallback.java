/*
 * Callback that receives an updated LupoDevice together with an isPair flag.
 */
package com.calroren.sdk.callback;

import com.calroren.sdk.LupoDevice;

public interface DeviceCallback {
  public void onDeviceUpdate(LupoDevice device, boolean isPair);
}
