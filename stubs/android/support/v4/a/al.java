package android.support.v4.a;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

/**
 * Stands for the support library's NotificationManagerCompat (android.support.v4.app, a final
 * class) under the short names the app calls, handing on to it.
 */
public class al {
    private final NotificationManagerCompat manager;

    private al(NotificationManagerCompat manager) {
        this.manager = manager;
    }

    /** from */
    public static al a(Context context) {
        return new al(NotificationManagerCompat.from(context));
    }

    /** areNotificationsEnabled */
    public boolean a() {
        return manager.areNotificationsEnabled();
    }
}
