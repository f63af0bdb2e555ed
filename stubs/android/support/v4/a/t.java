package android.support.v4.a;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Stands for the support library's FragmentStatePagerAdapter (android.support.v4.app) under the
 * short names the app overrides: the real adapter asks them for its pages, count and positions.
 */
public abstract class t extends FragmentStatePagerAdapter {

    public t(FragmentManager fm) {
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

    @Override
    public int getItemPosition(Object object) {
        return a(object);
    }

    /** getItem */
    public abstract i a(int position);

    /** getCount */
    public abstract int b();

    /** getItemPosition */
    public int a(Object object) {
        return super.getItemPosition(object);
    }
}
