/*
 * Supplies the wizard's fragments by position: 0 scan feedback, 1 connecting, 2 setup.
 * AddDeviceActivity moves between them with setCurrentItem.
 */
package com.calratra.xupo_android_app.add_device;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Add Xupo wizard pages.
 */
class AddDevicePagerAdapter extends FragmentPagerAdapter {

    AddDevicePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new ScanFeedbackFragment();
            case 1:
                return new ConnectFragment();
            case 2:
                return new DeviceSetupFragment();
        }
        // getCount of 3 keeps the pager to positions 0 to 2, so this null is not reached through
        // the pager.
        return null;
    }

}
