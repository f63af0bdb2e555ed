/*
 * Runs five readiness checks and shows a pass or fail icon for each: Android version, Bluetooth
 * on, an active network, location permission plus the location setting, and notifications allowed.
 * Each call also logs a Gatt report for every saved device. refreshStatus runs the check methods,
 * which store their results in fields; it then combines those fields, and statusChecked lets a
 * later call reuse them. Half a second after the activity is created the fragment reads the status
 * again. If every check passed, it hands control to CheckActivity half a second later; otherwise
 * it names the first problem in a toast.
 */
package com.calratra.xupo_android_app.check_it;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.calratra.xupo_android_app.LocalSettings;
import com.calratra.xupo_android_app.LocationUtils;
import com.calratra.xupo_android_app.R;
import com.calratra.xupo_android_app.backgroundService.BluetoothRefresher;
import com.calratra.xupo_android_app.backgroundService.XupoUpdaterService;
import com.calroren.sdk.LupoDevice;
import com.calroren.sdk.LupoManager;

import java.util.ArrayList;

import timber.log.Timber;

public class CheckFragment extends Fragment {

    /**
     * One status icon per check, bound in onCreateView. refreshStatus sets their images, so it
     * must not run before they are bound.
     */
    private ImageView compatIcon;
    private ImageView bluetoothIcon;
    private ImageView internetIcon;
    private ImageView permissionsIcon;
    private ImageView notificationsIcon;
    /**
     * While true, refreshStatus skips the five checks and reuses the last results held in the
     * fields. Each resume and the go-ahead path clear it so the next refresh checks again.
     */
    private boolean statusChecked = false;

    /**
     * Last results of the check methods. Each check method writes its own field, and refreshStatus
     * combines these fields rather than its local copies, so a call that skips the checks still
     * returns a result.
     */
    private boolean androidOk;
    private boolean bluetoothOk;
    private boolean internetOk;
    private boolean permissionsOk;
    private boolean notificationsOk;

    public CheckFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_check_it, container, false);
        compatIcon = rootView.findViewById(R.id.imgCompatStatus);
        bluetoothIcon = rootView.findViewById(R.id.imgBTStatus);
        internetIcon = rootView.findViewById(R.id.imgWifiStatus);
        permissionsIcon = rootView.findViewById(R.id.imgPermissionsStatus);
        notificationsIcon = rootView.findViewById(R.id.imgNoticeStatus);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Handler checkHandler = new Handler();
        checkHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If onResume has already checked by the time this runs, statusChecked is true and
                // the stored fields are used instead of a fresh check.
                if (refreshStatus()) { //all good
                    Handler go = new Handler();
                    go.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // getActivity is null once the fragment is detached, so a user who
                            // left during the delay triggers nothing.
                            CheckActivity activity = (CheckActivity) getActivity();
                            if (activity != null) {
                                // When the soft-refresh setting is on, the restart dialog is
                                // skipped and the reset steps show directly. Otherwise
                                // CheckActivity first offers a full adapter restart.
                                boolean useSoftReset = LocalSettings.isBtRefreshEnabled();
                                if(!useSoftReset) {
                                    activity.confirmBluetoothReset();
                                } else {
                                    activity.showResetPage();
                                }
                                // Clears the cache so that the next refresh runs the checks again.
                                statusChecked = false;
                            }
                        }
                    }, 500);
                } else if (getContext() != null) {
                    // Only the first failing check gets a toast, in this order. A notifications
                    // failure on its own shows no toast, nor does a fragment already detached.
                    if (!androidOk) {
                        Toast.makeText(getContext(), "Your Android version may not be supported.", Toast.LENGTH_SHORT).show();
                    } else if (!internetOk) {
                        Toast.makeText(getContext(), "Please enable the internet and try again.", Toast.LENGTH_SHORT).show();
                    } else if (!bluetoothOk) {
                        Toast.makeText(getContext(), "Please enable Bluetooth and try again.", Toast.LENGTH_SHORT).show();
                    } else if (!permissionsOk) {
                        Toast.makeText(getContext(), "Please ensure all permissions and location settings are enabled.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }, 500);
    }

    /**
     * Reruns the five checks on each resume, so a Bluetooth, internet or permission change made
     * elsewhere shows on return. The Gatt report is logged every time.
     */
    @Override
    public void onResume() {
        super.onResume();
        statusChecked = false;
        refreshStatus();
    }


    private boolean refreshStatus() {
        // Runs before the cache test, so a Gatt report is written even when the checks are
        // skipped.
        checkGatt();
        boolean statusOk = true;
        if (!statusChecked) {
            boolean compatibilityOk = checkCompatibility();
            if (compatibilityOk) {
                compatIcon.setImageResource(R.drawable.icon_in_range);
                Timber.d("check_it.CheckFragment: Compatibility - OK");
            } else {
                compatIcon.setImageResource(R.drawable.icon_out_of_range);
                Timber.e("check_it.CheckFragment: Compatibility - FAIL");
            }
            // These locals only drive the icons. The check method stores the same value in the
            // field of the same name, and the final test reads that field.
            boolean bluetoothOk = checkBluetooth();
            if (bluetoothOk) {
                bluetoothIcon.setImageResource(R.drawable.icon_in_range);
                Timber.d("check_it.CheckFragment: Bluetooth - OK");
            } else {
                bluetoothIcon.setImageResource(R.drawable.icon_out_of_range);
                Timber.e("check_it.CheckFragment: Bluetooth - FAIL");
            }
            boolean internetOk = checkInternet();
            if (internetOk) {
                internetIcon.setImageResource(R.drawable.icon_in_range);
                Timber.d("check_it.CheckFragment: Internet - OK");
            } else {
                internetIcon.setImageResource(R.drawable.icon_out_of_range);
                Timber.e("check_it.CheckFragment: Internet - FAIL");
            }
            boolean permissionsOk = checkPermissions();
            if (permissionsOk) {
                permissionsIcon.setImageResource(R.drawable.icon_in_range);
                Timber.d("check_it.CheckFragment: Permissions - OK");
            } else {
                permissionsIcon.setImageResource(R.drawable.icon_out_of_range);
                Timber.e("check_it.CheckFragment: Permissions - FAIL");
            }
            boolean notificationsOk = checkNotifications();
            if (notificationsOk) {
                notificationsIcon.setImageResource(R.drawable.icon_in_range);
                Timber.d("check_it.CheckFragment: Notifications - OK");
            } else {
                notificationsIcon.setImageResource(R.drawable.icon_out_of_range);
                Timber.e("check_it.CheckFragment: Notifications - FAIL");
            }

            // Logs whether the background updater service is enabled. It is not one of the five
            // checks and does not affect the result.
            Timber.i("check_it.CheckFragment:  Keep It enabled: " + XupoUpdaterService.isServiceEnabled());

            statusChecked = true;
        }
        // Any single failure, a notifications failure alone included, makes the result false, so
        // the go-ahead path needs all five checks to pass.
        if (!androidOk || !bluetoothOk || !internetOk || !permissionsOk || !notificationsOk) {
            statusOk = false;
        }
        return statusOk;
    }

    private void checkGatt() {//get details from each GattServer

        Timber.i("check_it.CheckFragment:  Checking gatt on all Xupos.");
        ArrayList<LupoDevice> xupos = LupoManager.getInstance().getDevices();
        for (LupoDevice xupo : xupos) {
            Timber.i("check_it.CheckFragment:  Checking Gatt details on Xupo:" + xupo.getDeviceId() );
            BluetoothRefresher.logGattReport(xupo);
        }
    }

    private boolean checkCompatibility() {
        int API = Build.VERSION.SDK_INT;
        // Passes only above API 19: API 19 fails, while 20 and 21 pass.
        androidOk = API > 19;
        Timber.d("check_it.CheckFragment: Android version: " + API + " (" +Build.VERSION.RELEASE + ")");
        return androidOk;
    }

    private boolean checkBluetooth() {
        bluetoothOk = BluetoothAdapter.getDefaultAdapter().isEnabled();
        return bluetoothOk;
    }

    private boolean checkInternet() {
        // Needs an attached context. A null active network, or one that is not connected, counts
        // as a failure.
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        internetOk = activeNetwork != null && activeNetwork.isConnected();
        return internetOk;
    }

    private boolean checkPermissions() {
        // The permission and the device's location setting must both be on; if either is off, the
        // check fails.
        permissionsOk = LocationUtils.hasLocationPermission() && LocationUtils.isLocationEnabled(getActivity());
        return permissionsOk;
    }

    private boolean checkNotifications() {
        // Fails when notifications are turned off for the app.
        notificationsOk = NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
        return notificationsOk;
    }
}
