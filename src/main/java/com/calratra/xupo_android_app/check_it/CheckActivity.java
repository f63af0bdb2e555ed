/*
 * Hosts a two-page troubleshooting flow in a ViewPager fed by CheckPagerAdapter: page 0 runs the
 * device checks and page 1 lists the reset steps. The fragments call back into the activity to
 * move to the reset page, to ask for a Bluetooth restart or to open the contact form. Each route
 * out of the activity finishes it, so it is not left on the back stack. Every resume returns the
 * pager to page 0, as does the back arrow when pressed on page 1, so the checks are what the user
 * sees first.
 */
package com.calratra.xupo_android_app.check_it;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.calratra.xupo_android_app.R;
import com.calratra.xupo_android_app.home.HomeActivity;
import com.calratra.xupo_android_app.home.XupoDataManager;
import com.calratra.xupo_android_app.logger.EventRecord;
import com.calroren.sdk.LupoDevice;
import com.calroren.sdk.LupoManager;

import java.util.ArrayList;

import timber.log.Timber;

public class CheckActivity extends AppCompatActivity {
    private ViewPager viewPager;
    /**
     * Created only when the user confirms a Bluetooth reset. The polling runnable reposts itself
     * through this field, so it must be assigned before the first postDelayed.
     */
    private Handler resetHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_it);
        Toolbar toolbar = findViewById(R.id.check_it_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // Blanks the toolbar title text.
            getSupportActionBar().setTitle((CharSequence) null);
        }

        CheckPagerAdapter pagerAdapter = new CheckPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.vpCheckIt);
        viewPager.setAdapter(pagerAdapter);
        HomeActivity.logLaunch("Check It");
        showCheckPage();

        ImageView btnReturn = findViewById(R.id.btnReturnFromCheck);
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back arrow works per page: on the checks page it leaves for home, and on the
                // reset page it steps back to the checks.
                if (viewPager.getCurrentItem() == 0) {
                    goHome();
                } else {
                    showCheckPage();
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lands on the checks page whenever the activity comes back, even if the user left from
        // the reset page.
        showCheckPage();
    }

    /**
     * Called from ResetFragment once all reset steps are ticked. Finishing here means that
     * pressing back from the contact form does not reopen the checks.
     */
    void openContactUs() {
        Intent contactUs = new Intent(CheckActivity.this, ContactUsActivity.class);
        startActivity(contactUs);
        finish();
    }

    private void showCheckPage() {
        viewPager.setCurrentItem(0);
    }

    void showResetPage() {
        viewPager.setCurrentItem(1);
    }

    private void goHome() {
        Intent nextActivity = new Intent(this, HomeActivity.class);
        nextActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(nextActivity);
        // Finishing drops this screen, so pressing back from home does not return to it.
        finish();
    }

    /**
     * Called by CheckFragment when all checks pass and the soft-refresh setting is off. A back
     * press or outside touch cancels the dialog, and that has the same effect as the Cancel
     * button: both fall back to the reset page.
     */
    void confirmBluetoothReset() {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Would you like to reset bluetooth?")
                    .setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showResetPage();
                }
            })
                    .setPositiveButton("Reset", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            //reset bluetooth
                            BluetoothAdapter.getDefaultAdapter().disable();
                            resetHandler = new Handler();
                            Timber.i("check_it.CheckActivity:  User resetting bluetooth");
                            Toast.makeText(CheckActivity.this, "Resetting Bluetooth, please wait..", Toast.LENGTH_LONG).show();

                            //For detailed logging
                            ArrayList<LupoDevice> allXupos = LupoManager.getInstance().getDevices();
                            for (LupoDevice deviceReported : allXupos) {
                                EventRecord eventRecord = new EventRecord(deviceReported.getDeviceId(), "B/T RESET");
                                XupoDataManager.saveEvent( eventRecord );
                            }
                            resetHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Polls every 800 ms. While the adapter reads as off, it
                                    // requests enable and checks again 800 ms later; the first
                                    // tick that finds it on sends the user home. Example: if the
                                    // adapter is off at 800 ms and on at 1600 ms, enable is called
                                    // once and the user goes home after about 1.6 s.
                                    if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                                        BluetoothAdapter.getDefaultAdapter().enable();
                                        resetHandler.postDelayed(this, 800);
                                    } else { //When confirmed reset bluetooth is on
                                        goHome();
                                    }
                                }
                            }, 800);
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            showResetPage();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
    }


}
