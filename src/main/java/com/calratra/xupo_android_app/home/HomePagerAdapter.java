package com.calratra.xupo_android_app.home;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.calroren.sdk.LupoDevice;

import java.util.ArrayList;

import timber.log.Timber;

/**
 * The paged adapter view used by the home interface to maintain multiple connections.
 * When an error occurs a blank xupo is returned in place.
 */

class HomePagerAdapter extends FragmentStatePagerAdapter {
    private final ArrayList<LupoDevice> devices;

    /**
     * Provides one page per Xupo for the user to view.
     *
     * @param fm      fragment manager.
     * @param devices the Xupos to show.
     */
    HomePagerAdapter(FragmentManager fm, ArrayList<LupoDevice> devices) {
        super(fm);
        // The list is kept by reference, so later changes the caller makes to it show up in the
        // page count and in page lookups.
        this.devices = devices;
    }

    /**
     * The amount of items to reflect in the adapter, based on the amount of devices.
     *
     * @return Amount of devices (minimum of 1)
     */
    @Override
    public int getCount() {
        // An empty list still yields one page, which getItem(position) turns into the no-Xupo page.
        return devices.size() < 1 ? 1 : devices.size();
    }

    /**
     * Fragment shown at the specified location in devices ArrayList.
     *
     * @param position The position of the fragment in the list.
     * @return The Xupo fragment.
     */
    @Override
    public Fragment getItem(int position) {
        LupoDevice device = null;
        // xupo not found!
        if (position == -1) {
            return HomeFragment.newInstance(null, position);
        }

        // xupo is found!
        try {
            // With an empty list, position 0 throws IndexOutOfBoundsException, which the
            // RuntimeException branch catches; device stays null and the no-Xupo fragment is
            // returned.
            device = devices.get(position);
        } catch (NullPointerException ex) {
            Timber.e("home.HomeAdapter: Null Xupo at position: " + position + " Xupos Size: " + devices.size() + " Error: " + ex.getMessage());
        } catch (RuntimeException ex) {
            // NullPointerException is caught first because it is itself a RuntimeException; the
            // reverse order would not compile.
            Timber.w("home.HomeAdapter: Runtime exception, " + position + " Xupos Size: " + devices.size() + " Error: " + ex.getMessage());
        }
        return HomeFragment.newInstance(device, position);
    }

    @Override
    public int getItemPosition(Object object) {
        LupoDevice device = ((HomeFragment)object).getDevice();
        int index = devices.indexOf(device);
        // -2 is the pager's "position none": the page gets recreated
        return  index >= 0 ? index : -2;
    }
}
