package android.support.v4.a;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Stands for the support library's FragmentPagerAdapter (android.support.v4.app) under the short
 * names the app overrides: the real adapter asks them for its pages and count.
 */
public abstract class r extends FragmentPagerAdapter {

    public r(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return a(position);
    }

    @Override
    public int getCount() {
        return b();
    }

    /** getItem */
    public abstract i a(int position);

    /** getCount */
    public abstract int b();
}
