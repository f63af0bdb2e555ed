/*
 * Shows the static connecting page, inflating its layout without attaching it to the container;
 * the activity shows this page while a device connects.
 */
package com.calratra.xupo_android_app.add_device;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calratra.xupo_android_app.R;

/**
 * Second wizard page, shown while connecting.
 */
public class ConnectFragment extends Fragment {

    public ConnectFragment() {
        // blank
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // display page two
        return inflater.inflate(R.layout.fragment_add_device_page_2, container, false);
    }
}
