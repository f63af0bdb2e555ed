package android.support.v7.app;

import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;

/**
 * Stands for the support library's AppCompatActivity (android.support.v7.app.AppCompatActivity)
 * under the short names the app calls.
 */
public class e_2 extends AppCompatActivity {

    /** setSupportActionBar */
    public void a(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }

    /** getSupportActionBar */
    public ActionBar g() {
        return getSupportActionBar();
    }

    /** getSupportFragmentManager */
    public FragmentManager f() {
        return getSupportFragmentManager();
    }
}
