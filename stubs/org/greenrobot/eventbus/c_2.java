package org.greenrobot.eventbus;

/**
 * Stands for EventBus (org.greenrobot.eventbus.EventBus) under the short names the app calls,
 * handing on to the default bus.
 */
public class c_2 {
    private static final c_2 instance = new c_2();

    /** getDefault */
    public static c_2 a() {
        return instance;
    }

    /** postSticky */
    public void d(Object event) {
        EventBus.getDefault().postSticky(event);
    }
}
