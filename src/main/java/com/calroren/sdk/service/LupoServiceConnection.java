/*
 * Binds to LupoService in the same process and hands the live instance to the LupoServiceManager
 * singleton, then detaches it when the system reports the service gone. bind() calls bindService
 * with BIND_AUTO_CREATE only while bound is false.
 */
package com.calroren.sdk.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

import com.calroren.sdk.LupoServiceManager;

public class LupoServiceConnection implements ServiceConnection {
    // Messenger for communicating with the Lupo service.
    private Messenger messenger;

    // Flag indicating whether the Lupo service is connected.
    private boolean bound;

    private LupoService boundService;

    public LupoServiceConnection(Messenger messenger) {
        this.messenger = messenger;
        bound = false;
    }

    public void onServiceConnected(ComponentName className,
                                   IBinder service) {
        bound = true;
        // The cast holds only for an in-process bind, where the IBinder is the LocalBinder
        // returned by onBind.
        LupoService.LocalBinder binder = (LupoService.LocalBinder)service;
        boundService = binder.getService();

        LupoServiceManager.getInstance().attach(boundService);
    }

    public void onServiceDisconnected(ComponentName className) {
        boundService = null;
        bound = false;

        LupoServiceManager.getInstance().detach();
    }

    /**
     * BIND_AUTO_CREATE creates the service on demand. bound is set later in onServiceConnected,
     * not here.
     */
    public void bind(Context context) {
        if ( !bound ) {
            context.bindService(new Intent(context, LupoService.class), this, Context.BIND_AUTO_CREATE);
        }
    }

    public boolean isBound() {
        return this.bound;
    }
}
