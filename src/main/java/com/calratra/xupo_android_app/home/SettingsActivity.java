/*
 * Edits the Xupo held by CurrentXupoHolder. onCreate fills the name, colour preview and switches
 * from LocalSettings. The colour buttons change only the color field and the preview until Save
 * writes everything to LocalSettings and to the SDK's device record. Remove first marks the Xupo
 * unsaved on the device, then drops it from the SDK and clears the current Xupo. Both Save and
 * Remove close the activity.
 */
package com.calratra.xupo_android_app.home;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.Toast;

import com.calratra.xupo_android_app.CurrentXupoHolder;
import com.calratra.xupo_android_app.LocalSettings;
import com.calratra.xupo_android_app.R;
import com.calroren.sdk.LupoDevice;
import com.calroren.sdk.LupoManager;
import com.calroren.sdk.callback.DeviceCallback;

import logging.core.AppLogger;

/**
 * Settings of the current Xupo: its name, colour and the Find It, Call It and Map It switches.
 * The Xupo can also be removed here.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * The Xupo being edited, taken once in onCreate; it is not null once onCreate gets past the
     * check below.
     */
    private LupoDevice xupo;
    /**
     * The colour picked on screen, starting from the stored one; only saveSettings stores it.
     */
    private String color;

    private EditText nameField;
    private ImageView preview;
    private Switch findItSwitch;
    private Switch callItSwitch;
    private Switch mapItSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        xupo = CurrentXupoHolder.getXupo();
        // Without a Xupo none of the fields below could be filled, so onCreate stops here.
        if (xupo == null) {
            AppLogger.warn("home.SettingsActivity: No Xupo selected, closing settings.");
            Toast.makeText(this, R.string.settings_no_xupo, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        String deviceId = xupo.getDeviceId();
        HomeActivity.logLaunch("Settings");

        // Views are looked up before setColor runs, since setColor draws into preview.
        nameField = (EditText) findViewById(R.id.txtSettingsName);
        preview = (ImageView) findViewById(R.id.imgSettingsXupo);
        findItSwitch = (Switch) findViewById(R.id.swSettingsFindIt);
        callItSwitch = (Switch) findViewById(R.id.swSettingsCallIt);
        mapItSwitch = (Switch) findViewById(R.id.swSettingsMapIt);

        nameField.setText(LocalSettings.loadName(deviceId));
        setColor(LocalSettings.loadColour(deviceId));
        findItSwitch.setChecked(LocalSettings.loadFindIt(deviceId));
        callItSwitch.setChecked(LocalSettings.loadCallIt(deviceId));
        mapItSwitch.setChecked(LocalSettings.loadMapIt(deviceId));

        // Each button only changes the colour on screen; nothing is stored until Save.
        setColorButton(R.id.btnSettingsBlue, "blue");
        setColorButton(R.id.btnSettingsOrange, "orange");
        setColorButton(R.id.btnSettingsGreen, "green");
        setColorButton(R.id.btnSettingsBlack, "black");

        findViewById(R.id.btnSettingsSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSettings();
            }
        });

        findViewById(R.id.btnSettingsRemove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(SettingsActivity.this, R.style.alertDialog)
                        .setMessage(R.string.settings_remove_confirm)
                        .setCancelable(true)
                        .setPositiveButton(R.string.settings_remove_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                removeXupo();
                            }
                        })
                        .setNegativeButton(R.string.settings_cancel, null)
                        .show();
            }
        });
    }

    /**
     * buttonColor is final, so each listener made here keeps its own colour value.
     */
    private void setColorButton(int buttonId, final String buttonColor) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setColor(buttonColor);
            }
        });
    }

    /**
     * Shows the Xupo image in the chosen colour.
     */
    private void setColor(String newColor) {
        color = newColor;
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
            // Black and any unknown colour string both show the black image, matching loadColour's
            // default.
            default:
                preview.setImageResource(R.mipmap.img_xupo_black_4);
                break;
        }
    }

    /**
     * Stores the settings, also on the Xupo's own record, and returns to home.
     */
    private void saveSettings() {
        String deviceId = xupo.getDeviceId();
        String name = nameField.getText().toString();
        // The stored battery reading is passed back unchanged. saveSettings overwrites lastBat,
        // and a 0 would start a new battery record for an existing Xupo.
        LocalSettings.saveSettings(deviceId, name, color, LocalSettings.loadLastBat(deviceId),
                findItSwitch.isChecked(), callItSwitch.isChecked(), mapItSwitch.isChecked());
        // The SDK's device copy gets the same name and colour, and updateDevice stores it.
        xupo.setName(name);
        xupo.setColor(color);
        LupoManager.getInstance().updateDevice(xupo);
        AppLogger.info("home.SettingsActivity: Settings saved for " + LocalSettings.getXupoDetails(deviceId));
        finish();
    }

    /**
     * Disconnects the Xupo and removes it from the saved Xupos, then returns to home.
     */
    private void removeXupo() {
        AppLogger.info("home.SettingsActivity: Removing " + LocalSettings.getXupoDetails(xupo.getDeviceId()));
        // Unsaved on the Xupo first, so a scan offers it again; removed from the phone even when
        // the Xupo can't be written
        xupo.setSavedStatus(false, new DeviceCallback() {
            @Override
            public void onDeviceUpdate(LupoDevice device, boolean unsaved) {
                LupoManager.getInstance().removeDevice(xupo);
                // Clears the selection, so the removed Xupo is no longer the current one.
                CurrentXupoHolder.setXupo(null);
                // finish runs in the callback, so the screen stays open until the Xupo answers.
                finish();
            }
        });
    }
}
