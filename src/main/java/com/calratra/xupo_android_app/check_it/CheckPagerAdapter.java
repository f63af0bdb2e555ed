package com.calratra.xupo_android_app.check_it;

import android.support.v4.a.i;
import android.support.v4.app.FragmentManager;
import android.support.v4.a.r;

/**
 * Position 1 gives ResetFragment and every other position gives CheckFragment. The count of 2
 * matches pages 0 and 1 used by CheckActivity.
 */
class CheckPagerAdapter extends r {
    CheckPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public i a(int position) {
        if (position != 1) {
            return new CheckFragment();
        }
        return new ResetFragment();
    }

    @Override
    public int b() {
        return 2;
    }
}
