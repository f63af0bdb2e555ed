/*
 * Supplies the two CheckActivity pages: the check fragment at position 0 and the reset fragment at
 * position 1.
 */
package com.calratra.xupo_android_app.check_it;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

class CheckPagerAdapter extends FragmentPagerAdapter {
    CheckPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than 1 gets a CheckFragment.
        if (position != 1) {
            return new CheckFragment();
        }
        return new ResetFragment();
    }

    @Override
    public int getCount() {
        return 2;
    }
}
