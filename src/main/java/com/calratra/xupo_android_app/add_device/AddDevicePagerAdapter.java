package com.calratra.xupo_android_app.add_device;

import android.support.v4.a.i;
import android.support.v4.app.FragmentManager;
import android.support.v4.a.r;

/**
 * Add Xupo wizard pages.
 */
class AddDevicePagerAdapter extends r {

    AddDevicePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int b() {
        // Must equal the number of cases below. Any other position gets null.
        return 3;
    }

    @Override
    public i a(int position) {
        // Each call builds a new fragment. The order matches the indices used by
        // AddDeviceActivity's show*Page methods.
        switch (position) {
            case 0:
                return new ScanFeedbackFragment();
            case 1:
                return new ConnectFragment();
            case 2:
                return new DeviceSetupFragment();
        }
        return null;
    }

}
