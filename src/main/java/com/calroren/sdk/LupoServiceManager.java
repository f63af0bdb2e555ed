/*
 * Holds the shared service manager, starts and binds LupoService, and relays attach and detach to
 * LupoManager as onServiceReady and onServiceFailed. init must run before getInstance, which
 * returns null until then.
 */
package com.calroren.sdk;

import android.content.Context;
import android.content.Intent;

import com.calroren.sdk.service.LupoService;
import com.calroren.sdk.service.LupoServiceConnection;
import com.calroren.sdk.service.ServiceListener;

public class LupoServiceManager implements ServiceListener {

  private static LupoServiceManager instance;

  private LupoServiceConnection serviceBinder;
  private LupoService service;

  private LupoManager manager;
  private Context context;
  private boolean bound;

  public LupoServiceManager(Context ctx, LupoManager manager) {
    this.manager = manager;
    this.context = ctx;
  }

  public void startLupoService() {
    final Intent intent = new Intent(context, LupoService.class);
    context.startService(intent);
  }

  public static void init(Context ctx, LupoManager manager) {
    // Each call replaces the previous instance.
    instance = new LupoServiceManager(ctx, manager);
  }

  public static LupoServiceManager getInstance() {
    return instance;
  }

  public void bindToService(Context context) {
    // A new connection is made only when none exists or the existing one reports itself unbound.
    if (serviceBinder == null ||!serviceBinder.isBound()) {
      serviceBinder = new LupoServiceConnection(null);
      serviceBinder.bind(context);
    }
  }

  public boolean isBound() {
    // Set only by attach and detach, separately from the binder's own state.
    return bound;
  }

  protected LupoService getService() {
    return service;
  }

  @Override
  public void attach(LupoService service) {
    this.service = service;
    bound = true;
    manager.onServiceReady();
  }

  @Override
  public void detach() {
    bound = false;
    manager.onServiceFailed();
  }
}
