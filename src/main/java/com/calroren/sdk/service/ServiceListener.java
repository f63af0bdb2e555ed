package com.calroren.sdk.service;

/**
 * Notifies object that implements it when a service has
 * attached and detached. This is for classes who need
 * to be aware of what is attached to the LupoServiceManager
 */
public interface ServiceListener {
    /**
     * Receives the bound service instance. detach follows when that binding is lost.
     */
    public void attach(LupoService service);
    public void detach();
}
