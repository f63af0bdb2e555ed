/*
 * Callback pair with separate connected and disconnected notifications, taking no arguments.
 */
package com.calroren.sdk.callback;

public interface ServiceCallback {
  public void onConnected();
  public void onDisconnected();
}
