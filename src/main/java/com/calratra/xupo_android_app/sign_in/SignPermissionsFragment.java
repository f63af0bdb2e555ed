/*
 * Shows a permissions step with switches for Bluetooth, location, storage and camera. Flipping a
 * switch enables or disables the Bluetooth adapter or asks for the matching runtime permission.
 * onCreateView attaches the listeners and then sets each switch from the current device state.
 * onResume shows the storage and camera rows once LocalSettings reports the feature unlocked. The
 * start button moves on through SignInActivity only when Bluetooth and location are both on,
 * permitted and enabled.
 */
package com.calratra.xupo_android_app.sign_in;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.Toast;

import com.calratra.xupo_android_app.LocalSettings;
import com.calratra.xupo_android_app.LocationUtils;
import com.calratra.xupo_android_app.NetworkUtils;
import com.calratra.xupo_android_app.R;
import com.calratra.xupo_android_app.XupoApplication;

public class SignPermissionsFragment extends Fragment {
    /**
     * Each handler reads its switch's state when it runs, so it acts on the value the switch has
     * just taken.
     */
    private Switch bluetoothSwitch, locationSwitch, storageSwitch, cameraSwitch;
    private LinearLayout storageLayout, cameraLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_sign_permissions, container, false);
        ImageButton tempBtn = (ImageButton) view.findViewById(R.id.btnStart);
        XupoApplication.addPressEffect(tempBtn);
        tempBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                proceedIfReady();
            }
        });

        bluetoothSwitch = (Switch) view.findViewById(R.id.switchBluetooth);
        bluetoothSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Without an adapter the switch can still change state, but only a toast follows.
                if (BluetoothAdapter.getDefaultAdapter() != null)
                    toggleBluetooth();
                else
                    Toast.makeText(getContext(), "Bluetooth not supported on this device!", Toast.LENGTH_LONG).show();
            }
        });

        locationSwitch = (Switch) view.findViewById(R.id.switchLocation);
        locationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                requestLocationPermission();
            }
        });

        storageSwitch = (Switch) view.findViewById(R.id.switchWrite);
        storageSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                requestStoragePermission();
            }
        });

        cameraSwitch = (Switch) view.findViewById(R.id.switchCamera);
        cameraSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                requestCameraPermission();
            }
        });

        // Rows for the optional storage and camera switches. updateSnapItVisibility is the only
        // place here that changes their visibility.
        storageLayout = (LinearLayout) view.findViewById(R.id.linWrite);
        cameraLayout = (LinearLayout) view.findViewById(R.id.linCamera);

        // Prepare the switches
        if(BluetoothAdapter.getDefaultAdapter() != null)
            bluetoothSwitch.setChecked(BluetoothAdapter.getDefaultAdapter().isEnabled());
        else
            bluetoothSwitch.setChecked(false);
        // These setChecked calls run after the listeners are attached. A switch whose state
        // differs from the layout's therefore fires its listener here: for example, a granted
        // permission checks the switch, and requestLocationPermission then finds nothing to ask.
        locationSwitch.setChecked(LocationUtils.hasLocationPermission());
        storageSwitch.setChecked(NetworkUtils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        cameraSwitch.setChecked(NetworkUtils.hasPermission(Manifest.permission.CAMERA));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Visibility is checked again every time onResume() runs, so unlocking takes effect on the next
        // call.
        updateSnapItVisibility();
    }

    /**
     * Only ever shows the rows and nothing here hides them again, so the layout decides how the
     * locked state looks.
     */
    private void updateSnapItVisibility() {
        if(LocalSettings.isSnapItUnlocked()) {
            storageLayout.setVisibility(View.VISIBLE);
            cameraLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Follows the switch state: checked enables the adapter and unchecked disables it. The
     * listener calls this only after confirming that an adapter exists.
     */
    private void toggleBluetooth() {
        if(bluetoothSwitch.isChecked())
            BluetoothAdapter.getDefaultAdapter().enable();
        else
            BluetoothAdapter.getDefaultAdapter().disable();
    }

    /**
     * When the switch is checked, fine location is requested with code 1, and only if it is not
     * yet granted. When the switch is unchecked, a request is still sent, with code 0.
     */
    private void requestLocationPermission() {
        if(locationSwitch.isChecked()) {
            if (!LocationUtils.hasLocationPermission())
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        }

    }

    /**
     * Unchecking does nothing here. Turning the switch on asks for storage, and only if it is not
     * already granted.
     */
    private void requestStoragePermission() {
        if(storageSwitch.isChecked()) {
            if (!NetworkUtils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    /**
     * Same pattern as storage: a request with code 1 is sent only when the switch turns on and the
     * camera is not yet granted.
     */
    private void requestCameraPermission() {
        if(cameraSwitch.isChecked()) {
            if (!NetworkUtils.hasPermission(android.Manifest.permission.CAMERA))
                ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.CAMERA}, 1);
        }
    }

    private void proceedIfReady() {
        // Only the bluetooth and location switches gate progress. Storage and camera are optional.
        // A switch counts only with an adapter or a granted permission behind it, since a missing
        // adapter or a refused request leaves it on.
        if(bluetoothSwitch.isChecked() && BluetoothAdapter.getDefaultAdapter() != null
                && locationSwitch.isChecked() && LocationUtils.hasLocationPermission()) {
            // Location must also be switched on in the device settings; otherwise a dialog is
            // shown instead of moving on.
            if(LocationUtils.isLocationEnabled(getActivity()))
                ((SignInActivity) getActivity()).openHomeIfSignedIn();
            else
                LocationUtils.showLocationDisabledDialog(getActivity());
        } else
            Toast.makeText(getContext(), "Please ensure you have turned on bluetooth and location services", Toast.LENGTH_SHORT).show();
    }
}
