package android.support.v4.a;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

/**
 * Stands for the support library's FragmentActivity (android.support.v4.app.FragmentActivity)
 * under the short name the app calls.
 */
public class j extends FragmentActivity {

    /** getSupportFragmentManager */
    public FragmentManager f() {
        return getSupportFragmentManager();
    }
}
