/*
 * Collects a problem report. The user picks a feature area with a radio button and types feedback;
 * sendReport then records a USER REPORT event for each saved device and opens an e-mail chooser
 * addressed to support. The e-mail body puts the user's text ahead of the app version, phone
 * model, Android API level, the phone's Android ID and the IDs of the saved devices. Per-device
 * connection and battery details go to the log instead. awaitingEmailResult links the send to
 * onResume, so returning from the chooser leaves for home.
 */
package com.calratra.xupo_android_app.check_it;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.calratra.xupo_android_app.LocalSettings;
import com.calratra.xupo_android_app.R;
import com.calratra.xupo_android_app.XupoApplication;
import com.calratra.xupo_android_app.home.BatteryLevel;
import com.calratra.xupo_android_app.home.HomeActivity;
import com.calratra.xupo_android_app.home.XupoDataManager;
import com.calratra.xupo_android_app.logger.EventRecord;
import com.calratra.xupo_android_app.logger.LogFileHelper;
import com.calroren.sdk.LupoDevice;
import com.calroren.sdk.LupoManager;
import com.calroren.sdk.callback.DeviceCallback;

import java.util.ArrayList;

import timber.log.Timber;

public class ContactUsActivity extends AppCompatActivity {
    private EditText feedbackText;
    private RadioGroup choicesGroup;
    /**
     * Set just before the chooser starts and cleared if no e-mail app exists. While it is true,
     * the next onResume sends the user home.
     */
    private boolean awaitingEmailResult = false;

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs when the screen is first shown, when this is still false, so only a
        // return from the chooser calls goHome.
        if (awaitingEmailResult) { // returning from the e-mail chooser
            goHome();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_issue);
        Toolbar toolbar = findViewById(R.id.report_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle((CharSequence) null);
        }
        // Keeps the keyboard hidden when the screen opens, even though it has a text field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        HomeActivity.logLaunch("Check It > ContactUs");
        feedbackText = findViewById(R.id.txtUserFeedback);
        choicesGroup = findViewById(R.id.rbChoices);

        //Setting the radio button fonts
        RadioButton radioButton1 = findViewById(R.id.rbFindit);
        radioButton1.setTypeface(XupoApplication.getFuturaTypeface());
        RadioButton radioButton2 = findViewById(R.id.rbCallit);
        radioButton2.setTypeface(XupoApplication.getFuturaTypeface());
        RadioButton radioButton3 = findViewById(R.id.rbMapit);
        radioButton3.setTypeface(XupoApplication.getFuturaTypeface());
        RadioButton radioButton4 = findViewById(R.id.rbUnlockit);
        radioButton4.setTypeface(XupoApplication.getFuturaTypeface());
        RadioButton radioButton5 = findViewById(R.id.rbConnectit);
        radioButton5.setTypeface(XupoApplication.getFuturaTypeface());
        ImageView btnReturn = findViewById(R.id.btnReturnFromReport);
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goHome();
            }
        });
        ImageView btnSaveReport = findViewById(R.id.btnSaveReport);
        XupoApplication.addPressEffect(btnSaveReport);
        btnSaveReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendReport();
            }
        });
        LogFileHelper.deleteLogFile();
    }

    private void goHome() {
        Intent nextActivity = new Intent(ContactUsActivity.this, HomeActivity.class);
        nextActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(nextActivity);
        finish();
    }

    private void sendReportEmail(String reportType, String reportMessage) {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

        // The message/rfc822 type limits the chooser to apps that take e-mail.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Xupo Android App: Report - " + reportType);
        emailIntent.putExtra(Intent.EXTRA_TEXT, buildReportBody(reportMessage));

        // Set before the chooser starts and undone in the catch, so it stays true only when a
        // chooser actually opened.
        awaitingEmailResult = true;

        try {
            Timber.v("check_it.ContactUsActivity: creating e-mail");
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (android.content.ActivityNotFoundException ex) {
            // No app can take the intent. Clearing the flag keeps a later resume on this form
            // instead of sending the user home.
            awaitingEmailResult = false;
            Timber.i("check_it.ContactUsActivity: Menu, Email error, no E-mail client detected. Error: " + ex.getMessage());
            Toast.makeText(getApplicationContext(), "Please install an E-mail client.", Toast.LENGTH_SHORT).show();
        }
    }

    private String buildReportBody(String reportMessage) {
        // Stays null if the package lookup fails, and then the version line is left out of the
        // body.
        PackageInfo pinfo = null;
        try {
            pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e("check_it.ContactUsActivity: NameNotFound, Error:" + e.getMessage());
        }
        String message = reportMessage + "\n";

        if (pinfo != null) {
            message += "\n Xupo Android App v" + pinfo.versionName;
        }
        message += "\n Phone: " + Build.MANUFACTURER + " - " + Build.MODEL;
        message += "\n Android OS: " + Build.VERSION.SDK_INT;
        // Labelled XupoID, but the value is the phone's Settings.Secure ANDROID_ID.
        message += "\n XupoID: " + Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        message += describeXupos();

        return message;
    }

    /**
     * Builds the saved-device line of the e-mail body. Example: devices A and B give a newline,
     * then " Saved Xupo:  [A]  [B] ", while an empty list gives the same prefix followed by
     * "[None]". Null entries are skipped. Each device's connection state and battery are written
     * only to the log, never to the returned text.
     */
    private String describeXupos() {
        ArrayList<LupoDevice> xupos = LupoManager.getInstance().getDevices();
        String description = "\n Saved Xupo: ";
        if (xupos.size() == 0) {
            return description + "[None]";
        }
        for (LupoDevice xupo : xupos) {
            if (xupo == null) {
                continue;
            }
            String id = xupo.getDeviceId();
            description += " [" + id + "] ";
            // Each listed state code gets a log line with its label. Unlisted codes, such as 4,
            // fall through to default, which logs the raw number.
            switch (xupo.getConnectionState()) {
                case 0:
                    Timber.d("check_it.ContactUsActivity: " + LocalSettings.getXupoDetails(id) + " Connection State: DISCONNECTED Battery Level: UNKNOWN");
                    break;
                case 1:
                    Timber.d("check_it.ContactUsActivity: " + LocalSettings.getXupoDetails(id) + " Connection State: CONNECTING Battery Level: UNKNOWN");
                    break;
                case 2:
                    // For a device in state 2 the value is read asynchronously. The callback later
                    // logs a battery percentage computed from getDistance, or NO RESPONSE, after
                    // this method has already returned its text.
                    xupo.readLupoValue(new DeviceCallback() {
                        @Override
                        public void onDeviceUpdate(LupoDevice lupoDevice, boolean responseReceived) {
                            if (responseReceived) {
                                int battery = BatteryLevel.toBatteryPercent(lupoDevice.getDistance());
                                Timber.d("check_it.ContactUsActivity: " + LocalSettings.getXupoDetails(id) + " Connection State: CONNECTED Battery Level: " + battery);
                            } else {
                                Timber.d("check_it.ContactUsActivity: " + LocalSettings.getXupoDetails(id) + " Connection State: CONNECTED Battery Level: NO RESPONSE");
                            }
                        }
                    });
                    break;
                case 3:
                    Timber.d("check_it.ContactUsActivity: " + LocalSettings.getXupoDetails(id) + " Connection State: DISCONNECTING Battery Level: UNKNOWN");
                    break;
                case 5:
                    Timber.d("check_it.ContactUsActivity: " + LocalSettings.getXupoDetails(id) + " Connection State: ATTEMPTING CONNECTION Battery Level: UNKNOWN");
                    break;
                case 1000:
                    Timber.d("check_it.ContactUsActivity: " + LocalSettings.getXupoDetails(id) + " Connection State: RECONNECT TIMEOUT Battery Level: UNKNOWN");
                    break;
                default:
                    Timber.d("check_it.ContactUsActivity: " + LocalSettings.getXupoDetails(id) + " Connection State: UNKNOWN ( " + xupo.getConnectionState() + ") Battery Level: UNKNOWN");
            }
        }

        return description;
    }

    private void sendReport() {
        // The label of the chosen radio button becomes the report type. The type and the feedback
        // go both into the per-device events and into the e-mail.
        int checkedButton = choicesGroup.getCheckedRadioButtonId();
        Timber.v("check_it.ContactUsActivity: SendEmail started, Choice: " + checkedButton);
        RadioButton choiceRadio = findViewById(checkedButton);
        StringBuilder feedback = new StringBuilder(feedbackText.getText().toString());
        String reportType = choiceRadio.getText().toString();

        ArrayList<LupoDevice> xupos = LupoManager.getInstance().getDevices();

        // Records one event per saved device, each with the same type and feedback. With no saved
        // devices nothing is recorded, but the e-mail is still offered.
        for (LupoDevice xupo : xupos) {
            EventRecord eventRecord = new EventRecord(xupo.getDeviceId(), "USER REPORT: " + reportType + " - " + feedback);
            XupoDataManager.saveEvent(eventRecord);
        }

        Timber.d("check_it.ContactUsActivity: E-mail intent opened. User may be having issues with " + reportType);
        sendReportEmail(reportType, feedback.toString());
    }


}
