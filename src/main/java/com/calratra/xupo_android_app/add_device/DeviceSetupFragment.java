/*
 * Collects a name and one of four colours for the device the wizard connected, then saves it.
 * onCreateView wires the name field and the colour buttons to the deviceName and color fields.
 * onActivityCreated takes the device from AddDeviceActivity and writes those fields back into the
 * view. saveXupo stores local settings, names and colours the device, and asks it to record its
 * saved state. Only when that callback reports success is the device beeped, added to LupoManager,
 * announced with a sticky XupoAddedEvent, and the activity finished. A battery reading is logged
 * at the same time, and the tracking suspension is lifted at once.
 */
package com.calratra.xupo_android_app.add_device;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.calratra.xupo_android_app.LocalSettings;
import com.calratra.xupo_android_app.R;
import com.calratra.xupo_android_app.XupoApplication;
import com.calratra.xupo_android_app.backgroundService.XupoUpdaterService;
import com.calratra.xupo_android_app.event.XupoAddedEvent;
import com.calratra.xupo_android_app.home.BatteryLevel;
import com.calratra.xupo_android_app.home.XupoDataManager;
import com.calratra.xupo_android_app.logger.EventRecord;
import com.calroren.sdk.LupoDevice;
import com.calroren.sdk.LupoManager;
import com.calroren.sdk.callback.DeviceCallback;

import timber.log.Timber;

/**
 * Set the name and color, and save the added Xupo
 *
 */
public class DeviceSetupFragment extends Fragment {

    private EditText nameField;
    private ImageView preview;
    /**
     * One of "blue", "orange", "green" or "black"; refreshFields applies it, so the default
     * preview is black.
     */
    private String color = "black";
    /**
     * Shown as the initial name by refreshFields and replaced by every edit.
     */
    private String deviceName = "Xupo";
    /**
     * Taken from the activity in onActivityCreated; saveXupo and finishAdding dereference it.
     */
    private LupoDevice xupo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // display page three
        View view = inflater.inflate(R.layout.fragment_add_device_page_3, container, false);

        // Find and set preview image
        preview = view.findViewById(R.id.imgAdd3);

        // Apply default value
        nameField = view.findViewById(R.id.txtAdd3EnterName);

        // Listening for name text changes
        nameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Keeps deviceName equal to whatever the field holds, including an empty string,
                // so saving uses the latest text.
                deviceName = nameField.getText().toString();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Find color buttons
        ImageView blueButton = view.findViewById(R.id.btnBlue);
        // Each colour button stores the colour, updates the preview and appends the colour word to
        // the preview's content description for accessibility services.
        blueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setColor("blue");
                preview.setContentDescription(getString(R.string.xupo_preview_image) + " blue");
            }
        });

        ImageView orangeButton = view.findViewById(R.id.btnOrange);
        orangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setColor("orange");
                preview.setContentDescription(getString(R.string.xupo_preview_image) + " orange");
            }
        });

        ImageView greenButton = view.findViewById(R.id.btnGreen);
        greenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setColor("green");
                preview.setContentDescription(getString(R.string.xupo_preview_image) + " green");
            }
        });

        ImageView blackButton = view.findViewById(R.id.btnBlack);
        blackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setColor("black");
                preview.setContentDescription(getString(R.string.xupo_preview_image) + " black");
            }
        });

        // Find save button
        ImageButton saveButton = view.findViewById(R.id.btnAdd3Save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveXupo();
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs once the host activity exists, so the cast and getSelectedXupo can be used here;
        // the cast requires AddDeviceActivity as the host.
        super.onActivityCreated(savedInstanceState);

        // Find the add activity
        AddDeviceActivity addActivity = (AddDeviceActivity) getActivity();

        // Get the selected device
        xupo = addActivity.getSelectedXupo();

        // Set default values
        refreshFields();

        // Move focus from the first button
        nameField.requestFocus();
    }

    /**
     * Set the last saved field values
     */
    private void refreshFields() {
        // setText fires the TextWatcher, which copies the same text back into deviceName.
        nameField.setText(deviceName);
        setColor(color);
    }

    /**
     * Set new color in preview
     *
     * @param newColor Xupo color
     */
    private void setColor(String newColor) {
        // Set color option
        color = newColor;
        // An unknown value is still stored in color but leaves the previous image unchanged.
        switch (color) {
            case "blue":
                preview.setImageResource(R.mipmap.img_xupo_blue_4);
                break;
            case "orange":
                preview.setImageResource(R.mipmap.img_xupo_orange_4);
                break;
            case "green":
                preview.setImageResource(R.mipmap.img_xupo_green_4);
                break;
            case "black":
                preview.setImageResource(R.mipmap.img_xupo_black_4);
                break;
        }
    }

    /**
     * Save Xupo with current settings, then finish
     */
    private void saveXupo() {
        // Tell the user saving has started
        Toast.makeText(getContext(), "Saving, Please wait.", Toast.LENGTH_SHORT).show();

        // Save the new Xupo to settings
        LocalSettings.saveSettings(xupo.getDeviceId(), deviceName, color, 0, true, true, true);
        // The local settings above are written before the device confirms, so they remain even if
        // the saved-status callback reports failure.
        xupo.setColor(color);
        xupo.setName(deviceName);

        // Check for successful pairing before returning
        xupo.setSavedStatus(true, new DeviceCallback() {
            @Override
            public void onDeviceUpdate(LupoDevice storedXupo, boolean saved) {
                // saved carries the device's answer; only a true value completes the wizard.
                if (saved) {
                    // Beep the new Xupo
                    storedXupo.beep2((DeviceCallback) null);

                    // Add the device to manager
                    LupoManager lManager = LupoManager.getInstance();
                    // The field xupo, not the callback argument, is what the manager receives.
                    lManager.addDevice(xupo);
                    // A sticky post is kept by EventBus, so a subscriber that registers after this
                    // activity closes still receives it.
                    org.greenrobot.eventbus.EventBus.getDefault().postSticky(new XupoAddedEvent());

                    // Save the first event in the log
                    XupoDataManager.saveEvent(new EventRecord(storedXupo.getDeviceId(), "NEW XUPO ADDED"));
                    Timber.i("add_device.AddFragment3: " + storedXupo.getDeviceId() + " added, - Save state:" + storedXupo.isPaired());

                    // Finish
                    finishAdding();
                } else {
                    // On failure the page stays open and the user can tap save again.
                    XupoDataManager.saveEvent(new EventRecord(storedXupo.getDeviceId(), "ERROR: Failed to save Xupo."));
                    Toast.makeText(XupoApplication.getAppContext(), "Device could not be saved, please try again", Toast.LENGTH_SHORT).show();
                    Timber.w("add_device.AddFragment3: Xupo could not be saved.");
                }
            }
        });

        // Check battery life remaining
        xupo.readLupoValue(new DeviceCallback() {
            @Override
            public void onDeviceUpdate(LupoDevice storedXupo, boolean saved) {
                // The getDistance value read by readLupoValue is converted to a percentage. Above
                // 96 logs as a new battery: 97 logs at info level, 96 as a warning.
                int levelVal = BatteryLevel.toBatteryPercent(storedXupo.getDistance());
                if (levelVal > 96) {
                    Timber.i("add_device.AddFragment3:  New Xupo added with new battery, level: " + levelVal + "/100");
                } else {
                    Timber.w("add_device.AddFragment3:  New Xupo added with used battery, level: " + levelVal + "/100");
                }
            }
        });

        // Cleared immediately, without waiting for either callback to return.
        XupoUpdaterService.setTrackingSuspended(false);
    }

    /**
     * Reached only after a successful save. getActivity is null once the fragment is detached, and
     * the catch logs that case instead of crashing.
     */
    private void finishAdding() {
        // Get the parent activity
        AddDeviceActivity addDialog = (AddDeviceActivity) getActivity();

        // Disconnect selectedXupo, ready to reconnect as a stored device.
        if (!xupo.isPaired()) xupo.disconnect();

        // Finish the activity
        try {
            addDialog.finish();
        } catch (NullPointerException npe) {
            Timber.e("add_device.AddFragment3:  AddActivity was null, Error: " + npe.getMessage());
        }
    }
}
