package com.calratra.xupo_android_app.sign_in;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

class SignInPagerAdapter extends FragmentPagerAdapter {

    SignInPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Positions 0 and 1 map to the two pages. Anything else returns null, so getCount() must stay in step
     * with these cases.
     */
    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0: return new SignInFragment();
            case 1: return new SignPermissionsFragment();
            default: return null;
        }
    }

    @Override
    public int getCount() {
        return 2;
    }
}
