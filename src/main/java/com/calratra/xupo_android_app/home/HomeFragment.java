package com.calratra.xupo_android_app.home;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calratra.xupo_android_app.LocalSettings;
import com.calratra.xupo_android_app.NetworkUtils;
import com.calratra.xupo_android_app.R;
import com.calratra.xupo_android_app.XupoApplication;
import com.calratra.xupo_android_app.backgroundService.XupoUpdaterService;
import com.calratra.xupo_android_app.logger.BatteryPerfmon;
import com.calratra.xupo_android_app.logger.EventRecord;
import com.calroren.sdk.LupoDevice;
import com.calroren.sdk.callback.DeviceCallback;
import com.calroren.sdk.listener.DeviceListener;
import com.calroren.sdk.listener.DeviceStateListener;

import java.util.Random;

import timber.log.Timber;

/**
 * The main user view for the Xupo.
 * Each fragment holds a reference to a LupoDevice it is responsible for.
 */

public class HomeFragment extends Fragment implements DeviceListener, DeviceStateListener {

    //region Home Fragment Variables
    private ImageView deviceImage;
    private TextView rangeText;
    private ImageView rangeImage;
    private int position;
    private TextView nameText;
    private TextView instructionText;

    /**
     * onActivityCreated() replaces this once a device is attached, so a fragment without one keeps this prefix.
     */
    private String logPrefix = "home.HomeFragment( NoXupo ): ";
    private final Animation fadeOutAnimation = new AlphaAnimation(1, 0.1f);
    private final Animation fadeInAnimation = new AlphaAnimation(0.1f, 1);
    /**
     * Limits the low battery warning to once per connection; only showOutOfRange clears it.
     */
    private boolean lowBatteryWarned = false;
    /**
     * Set when the 20 s timeout ends the alarm, and cleared again at the start of every
     * startAlarmTimeout.
     */
    private boolean alarmTimedOut = false;
    private CountDownTimer alarmTimer;
    /**
     * Stays 0 until the first successful read, and updateDeviceImage treats 0 as the strongest
     * signal.
     */
    private int rssi;
    private boolean inRange = false;
    private boolean hasDevice = false;
    private String deviceAddress;
    private int pollCounter;
    private com.calroren.sdk.LupoDevice device;

    private final Handler handler = new Handler();
    /**
     * Runs every 250 ms. The counter climbs from 0 to 10 before a read, so RSSI and the logo
     * refresh on every 11th run, about every 2.75 s. The instruction text updates on every run.
     */
    private final Runnable pollRunnable = new Runnable() {
        @SuppressLint("RestrictedApi")
        @Override
        public void run() {
            if (pollCounter == 10) {
                pollCounter = 0;
                if (device.getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
                    if(isResumed() && isVisible()) {
                        readRssi();
                        updateDeviceImage(LocalSettings.loadColour(deviceAddress));
                    }

                }
            } else {
                pollCounter++;
            }
            updateInstructionText();

            // Reschedules itself only while isResumed() holds. Once it does not, the loop ends until onResume()
            // posts it again.
            if (isResumed()) {
                handler.postDelayed(this, 250);
            }
        }
    };
    //endregion

    //region Constructors

   /**
     * Default constructor, used when no Xupo is attached.
     */
    public HomeFragment() {
        // A fragment re-created by the framework from saved state also comes through this
        // constructor, so it starts with no device until onActivityCreated() reads its arguments back.
        setDevice(null);
        hasDevice = false;
    }

    /**
     * Private Constructor used to create the fragment with the specified device.
     * Used via newInstance() to generate a fragment.
     *
     * @param device   The device to monitor and interact with
     * @param position The position in the list of devices.
     */
    @SuppressLint("ValidFragment")
    private HomeFragment(com.calroren.sdk.LupoDevice device, int position) {
        setDevice(device);
        this.position = position;
        hasDevice = true;
    }

    /**
     * Used instead of the constructor when creating the fragment.
     * Sets the arguments for the fragment.
     *
     * @param device   The device to monitor and interact with
     * @param position The position in the list of devices.
     * @return Instance of the newly created HomeFragment.
     */
    public static HomeFragment newInstance(com.calroren.sdk.LupoDevice device, int position) {

        Bundle bundle = new Bundle();
        HomeFragment fragment;

        // Fragment with no Xupo
        if (device == null) {
            fragment = new HomeFragment();
        } else {
            // Fragment with Xupo
            fragment = new HomeFragment(device, position);
            // The key is the device's saved name and the value is its address. A fragment without
            // a device gets no arguments.
            bundle.putString(LocalSettings.loadName(device.getDeviceId()), device.getAddress());
            fragment.setArguments(bundle);
        }
        return fragment;
    }
    //endregion

    //region Fragment Lifecycle Callbacks
    //region Lifecycle Methods
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Get UI reference
        View view = inflater.inflate(R.layout.fragment_home_page_xupo, container, false);
        nameText = (TextView) view.findViewById(R.id.txtXupoName);
        deviceImage = (ImageView) view.findViewById(R.id.imgXupoFound);
        instructionText = (TextView) view.findViewById(R.id.txtHomeTapInstruct);
        rangeText = (TextView) view.findViewById(R.id.txtRange);
        rangeImage = (ImageView) view.findViewById(R.id.imgRange);
        return view;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Re-created from saved state: the device whose saved name keys its address in the arguments.
        if (!hasDevice && getArguments() != null) {
            for (LupoDevice saved : com.calroren.sdk.LupoManager.getInstance().getDevices()) {
                if (saved.getAddress().equals(getArguments().getString(LocalSettings.loadName(saved.getDeviceId())))) {
                    setDevice(saved);
                    hasDevice = true;
                }
            }
        }

        // Do we have a Xupo attached?
        if (hasDevice) {
            // hasDevice is true only when the private constructor or the arguments set a device,
            // so device is not null here.
            deviceAddress = device.getDeviceId();
            device.setDeviceListener(this);
            device.setConnectionListener(this);
            logPrefix = "home.HomeFragment" + LocalSettings.getXupoDetails(device.getDeviceId()) + ": ";
            nameText.setText(LocalSettings.loadName(deviceAddress));

            updateDeviceImage(LocalSettings.loadColour(deviceAddress));

            // Setup find / call instruction text.
            fadeOutAnimation.setDuration(250);
            fadeOutAnimation.setInterpolator(new LinearInterpolator());
            fadeInAnimation.setDuration(250);
            fadeInAnimation.setInterpolator(new LinearInterpolator());

            // This is required for the colour extraction when checking if cursor is on logo.
            deviceImage.setDrawingCacheEnabled(true);

            // Define actions for touching the logo
            deviceImage.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent e) {
                    if (e.getAction() == MotionEvent.ACTION_DOWN) {
                        // Returning true on ACTION_DOWN is what makes the view receive the
                        // matching ACTION_UP.
                        deviceImage.startAnimation(fadeOutAnimation);
                        return true;
                    }
                    else if (e.getAction() == MotionEvent.ACTION_UP) {
                        deviceImage.startAnimation(fadeInAnimation);
                        // checking if the Cursor is on Logo
                        Bitmap bm = Bitmap.createBitmap(v.getDrawingCache());

                        int pixel;

                        try {
                            // getPixel throws IllegalArgumentException when the finger is lifted
                            // outside the bitmap, and such a touch is ignored.
                            pixel = bm.getPixel((int) e.getX(), (int) e.getY());
                        } catch (IllegalArgumentException exception) {
                            Timber.e(logPrefix + ", Illegal Argument, trying again (with -1), Error: "+ exception.getMessage());
                            return false;
                        }

                        // A zero pixel is fully transparent, so the tap landed beside the logo
                        // shape and is not handled.
                        if (pixel == 0) {
                            return false;
                        } else  {

                            // If we're in range of the device.
                            if (inRange) {

                                // Find it is enabled.
                                if (LocalSettings.loadFindIt(deviceAddress)) {
                                    toggleFindIt();
                                }

                                // Find it is disabled
                                else {
                                    showToast("Please enable Find it in your settings.");
                                }
                            }

                            // We're out of range.
                            else {
                                // Map it is enabled
                                if (LocalSettings.loadMapIt(deviceAddress)) {
                                    openMap();
                                }
                                // Map it is disabled
                                else {
                                    showToast("Please enable Map it in your settings.");
                                }
                            }
                        }
                        return true;
                    } else {
                        // Default, propagate event
                        return false;
                    }
                }
            });

        }

        // Don't have a Xupo attached.
        else {
            deviceImage.setImageResource(R.mipmap.img_xupo_gone);

            // Tapping the image opens the add xupo screen.
            deviceImage.setOnClickListener(new View.OnClickListener() {
               @Override
                public void onClick(View v) {
                    ((HomeActivity) getActivity()).openAddDevice();
                }
            });

            // Position is still 0 here, because the no-device constructor never sets it, whatever
            // position was passed to newInstance.
            Timber.w(logPrefix + "Xupo " + position + " not found!");
        }
    }

    //endregion

    //region Set / Get
    public LupoDevice getDevice() {
        return device;
    }

    /**
     * Sets the device monitored by this fragment.
     */
    private void setDevice(LupoDevice device) {
        this.device = device;
    }
    //endregion

    //region Setup UI
    /**
     * The details, logo and status icon that are set when data becomes apparent.
     * OR when a user returns to this particular home fragment.
     */
    private void updateUi() {

        // Do we have a Xupo?
        if (hasDevice) {

            setDetailsVisible(true);
            nameText.setText(LocalSettings.loadName(deviceAddress));
            updateInstructionText();
            updateDeviceImage(LocalSettings.loadColour(deviceAddress));

            // Is Bluetooth enabled?
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                showOutOfRange();
            }

            // Bluetooth is enabled
            else {
                // Any state other than the three below leaves the range display unchanged.
                int state = device.getConnectionState();

                // Device is disconnected
                if (state == BluetoothProfile.STATE_DISCONNECTED || state == BluetoothProfile.STATE_DISCONNECTING) {
                    showSearching();
                }
                // Device is connected.
                else if (state == BluetoothProfile.STATE_CONNECTED) {
                    showConnected();
                }
                // Device is (attempting to) connect
                else if (state == BluetoothProfile.STATE_CONNECTING) {
                    showConnecting();
                }
            }
        }

        // No device attached to this fragment.
        else {
            // If the main list of devices is not empty.
            if ((com.calroren.sdk.LupoManager.getInstance().getDevices().size() > 0)) {

                // Xupo is null, main list has xupos, something is horribly wrong,
                if (device == null) {
                    Timber.e(logPrefix + ", UpdateUI: No xupo setup, xupo confirmed null.");
                    // Send user back to do getting started, might need better error handling here.
                    ((HomeActivity) getActivity()).returnToSplash();
                }
                // Xupo is linked here, swap over the UI
                else {
                    Timber.e(logPrefix + ", UpdateUI: No xupo setup, xupo exists. Resetting UI.");
                    // hasDevice is set first, so the recursive call takes the device branch and
                    // the recursion goes only one level deep.
                    hasDevice = true;
                    updateUi();
                }
            }

            // No Xupos have been added at launch.
            else {

                setDetailsVisible(false);
                deviceImage.setImageResource(R.mipmap.img_xupo_gone);
                deviceImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deviceImage.setImageAlpha(10);
                        ((HomeActivity) getActivity()).openAddDevice();
                    }
                });
            }
        }
    }

    private void showToast(String msg) {
        Toast.makeText(XupoApplication.getAppContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Sets the UI for a Xupo that is out of range or when Bluetooth is disabled,
     * and prepares this view for reconnection.
     */
    private void showOutOfRange() {

        rangeImage.setImageResource(R.drawable.icon_out_of_range);
        rangeImage.setVisibility(View.VISIBLE);
        rangeText.setText(R.string.range_far);
        rangeText.setTextColor(ContextCompat.getColor(XupoApplication.getAppContext(), R.color.xupoOrange));
        updateDeviceImage(LocalSettings.loadColour(deviceAddress));
        updateInstructionText();
        inRange = false;
        // Clearing this lets the next connection warn about low battery again.
        lowBatteryWarned = false;
    }

    /**
     * Used to set the UI when the Xupo is connected and in range.
     * Setup all foreground elements for the Xupo
     */
    private void showConnected() {
        Context context = getContext();

        /*
        * Notify the updater and the user when a lost xupo reconnects
        */
        if(LocalSettings.isLost(deviceAddress)) {
            XupoUpdaterService.notifyXupoFound(deviceAddress);
            showToast("A lost Xupo has reconnected!");
        }

        rangeImage.setImageResource(R.drawable.icon_in_range);
        rangeImage.setVisibility(View.VISIBLE);
        rangeText.setText(R.string.range_near);
        rangeText.setTextColor(ContextCompat.getColor(context, R.color.xupoGreen));

        inRange = true;

        // Re-register the state callbacks of the xupo.
        device.setConnectionListener((DeviceStateListener) null);
        device.setConnectionListener(this);

        // Read battery value from Xupo
        device.readLupoValue(new DeviceCallback() {
            @Override
            public void onDeviceUpdate(LupoDevice sender, boolean success) {
                if(success) {
                    int batteryPercent = BatteryLevel.toBatteryPercent(sender.getDistance());

                    Timber.d(logPrefix + ": Battery " + batteryPercent + " / 100");

                    /*
                    * Reset warning
                    */
                    if (batteryPercent > 10 && LocalSettings.getBatteryWarned(deviceAddress)) {
                        // Only a reading above 10 clears the stored flag; exactly 10 still counts
                        // as low.
                        LocalSettings.setBatteryWarned(deviceAddress, false);
                    }

                    /*
                    * Warn about battery if at or below 10%, once per connection.
                    * If a first low battery reading was stored, warn more strongly when it
                    * is still within about 3 months (7884000 seconds).
                    */
                    if (batteryPercent <= 10 && !lowBatteryWarned) {
                        // This is set before anything else, so a second reading in the same
                        // connection does not warn again.
                        lowBatteryWarned = true;
                        XupoDataManager.saveEvent(new EventRecord(sender.getAddress(), "LOW BATTERY ALERT(" + batteryPercent + "/100)"));
                        String xupoName = LocalSettings.loadName(deviceAddress);
                        XupoDataManager.loadBatteryTimestamp(deviceAddress, new XupoDataManager.TimestampCallback() {
                            @Override
                            public void onTimestampLoaded(long timestamp) {
                                // The stored time plus 7884000 s, about 91 days. Times are in
                                // seconds, to match currentTimeMillis()/1000 below. For example, a
                                // stored 1,000,000 gives 8,884,000.
                                long detectTime = timestamp + 7884000L;

                                // This exceeds 7884000 only when a positive timestamp was
                                // stored; otherwise only the plain warning is shown.
                                if (detectTime > 7884000L) {
                                    Timber.i(logPrefix + "Checking time: First(+3M):" + detectTime + " Current:" + System.currentTimeMillis() / 1000);
                                    // Being still before the deadline means the battery ran low
                                    // within about 3 months of the stored reading, so the stronger
                                    // alert and the service call follow.
                                    if (detectTime > System.currentTimeMillis() / 1000) {
                                        Timber.w(logPrefix + "Battery below 10 percent within 3 months.");
                                        BatteryPerfmon.recordEarlyDeadBattery(deviceAddress);
                                        XupoUpdaterService.getInstance().notifyLowBattery(deviceAddress);
                                        Toast.makeText(XupoApplication.getAppContext(), xupoName
                                                + " has low battery! Please use a quality cr2016 coin battery to replace. Contact our team: support@vendor.example for tips to change battery/purchase.",
                                                Toast.LENGTH_LONG).show();
                                    } else {
                                        Timber.i(logPrefix + " Low battery detected.");
                                        showToast(xupoName + " has low battery!");
                                    }
                                } else {
                                    showToast(xupoName + " has low battery!");
                                }
                            }
                        });
                    }

                }

            }
        });
    }

    /**
     * Waiting on the Bluetooth connection to the xupo to succeed.
     */
    private void showConnecting() {

        //Stop the find it, call it alarm.
        if (FindIt.isActive(device)) {
            toggleFindIt();
        }

        rangeImage.setVisibility(View.GONE);
        rangeText.setText(R.string.range_connecting);
        rangeText.setTextColor(ContextCompat.getColor(getContext(), R.color.xupoGreen));

        // Reset the in-range flag
        if (inRange) {
            inRange = false;
        }
    }

    /**
     * UI State for the xupo being out of range, i.e not connected.
     */
    private void showSearching() {

        // Stop find & call-it if this is active.
        if (FindIt.isActive(device)) {
            toggleFindIt();
        }

        rangeImage.setVisibility(View.GONE);
        rangeText.setText(R.string.range_searching);
        rangeText.setTextColor(Color.LTGRAY);

        inRange = false;

        // Wait 15s using main thread, then show out of range if still disconnected.
        Runnable timeOutHandler = new Runnable() {
            @Override
            public void run() {
                if (device.getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
                    if(isAdded()) {
                        showOutOfRange();
                    }
                }
            }
        };
        // Each call posts its own check. After 15 s it acts only if the state is exactly
        // DISCONNECTED and isAdded() holds, so a reconnection in between keeps the current display.
        handler.postDelayed(timeOutHandler, 15000);
    }

    /**
     * Sets all element visibilities to either visible or invisible based on input
     *
     * @param visible true to show the details, false to hide them
     */
    private void setDetailsVisible(boolean visible) {
        // GONE rather than INVISIBLE, so hidden details take no layout space.
        int visibility = visible ? View.VISIBLE : View.GONE;

        nameText.setVisibility(visibility);
        rangeImage.setVisibility(visibility);
        rangeText.setVisibility(visibility);
    }

    /**
     * Sets this items find it/call it indicator text
     */
    void updateInstructionText() {
        // The poll loop and the timers call this at any time, so it does nothing unless isAdded() and
        // isResumed() both hold.
        if (isAdded() && isResumed()) {
            if (FindIt.isActive(device)) {
                instructionText.setText(R.string.calling_text);
            } else {
                String deviceName = (String) getContext().getResources().getText(R.string.find_it_text) + " " + LocalSettings.loadName(deviceAddress);
                instructionText.setText(deviceName);
            }
        }
    }
    //endregion

    //region Find it
    /**
     * Delays to show messages on top of the pop up
     */
    private void finishFindTutorial() {
        Runnable demo = new Runnable() {
            @Override
            public void run() {
                TutorialDialog.setCallActive(true);
                showToast("Well done!");
                if (FindIt.isActive(device)) toggleFindIt();
            }
        };
        // Runs 3 s later: it marks the Call it tutorial step active, then stops the alarm if it
        // is still on.
        handler.postDelayed(demo, 3000);
    }

    private void readRssi() {
        try {
            device.readRssi(new DeviceCallback() {
                @Override
                public void onDeviceUpdate(LupoDevice sender, boolean success) {
                    // A failed read leaves the previous rssi in place.
                    if (success)
                        rssi = sender.getRssi();
                }
            });
        } catch (NullPointerException e) {
            Timber.e(logPrefix + " getRssi null pointer, Error: " + e.getMessage());
        }
    }

    /**
     * Delays the end of the call it tutorial step.
     */
    private void finishCallTutorial() {
        Runnable demo = new Runnable() {
            @Override
            public void run() {
                TutorialDialog.setMapActive(true);
                if (CallIt.isCalling()) {
                    CallIt.stopCallIt();
                    showToast("Well done!");
                }
            }
        };
        // Runs 3 s later: it marks the Map it step active and stops Call it if it is still
        // running. The toast shows only in that case.
        handler.postDelayed(demo, 3000);
    }

    /**
     * Waits up to 20 seconds before stopping the find it alarm.
     */
    private void startAlarmTimeout() {
        alarmTimedOut = false;
        if (alarmTimer != null) alarmTimer.cancel();
        // A 20 s timer with 1 s ticks, replacing the previous one. Once the alarm has been off for
        // more than 3 ticks (4 s) the timer cancels itself. If the alarm is still on at 20 s it is
        // turned off and alarmTimedOut is set.
        alarmTimer = new CountDownTimer(20000, 1000) {
            int ticks = 0;

            @Override
            public void onTick(long millisUntilFinished) {
                if (!FindIt.isActive(device)) {
                    ticks++;
                    if (ticks > 3) {
                        Timber.i(logPrefix + " Alarm Timeout: Cancelled");
                        this.cancel();
                        updateInstructionText();
                    }
                }
            }

            @Override
            public void onFinish() {
                if (FindIt.isActive(device)) {
                    Timber.i(logPrefix + "AlarmTimeout: Done!");
                    toggleFindIt();
                    alarmTimedOut = true;
                    updateInstructionText();
                }
            }
        }.start();
    }

    /**
     * Every call, including one that turns the alarm off, starts a new 20 s timeout timer in place
     * of the previous one.
     */
    void toggleFindIt() {
        FindIt.toggle(device);
        if (FindIt.isActive(device) && isResumed()) {
            // shouldShowShare runs first, so every activation is counted, with or without network.
            // alarmTimedOut is read before startAlarmTimeout clears it, so the first activation
            // after a timeout never opens the share chooser.
            if (shouldShowShare() && NetworkUtils.isNetworkConnected() && !alarmTimedOut) {
                shareFind();
            }
        } else {
            // Reached whenever the alarm is now off or isResumed() fails.
            if (TutorialDialog.isFindActive()) {
                finishFindTutorial();
            }
        }
        // Starts a timeout timer to automatically kill the find alarm after 20 seconds
        startAlarmTimeout();
    }

    /**
     * Say It's find: rings the Xupo as a tap on its logo does, unless it is ringing already.
     */
    void completeFind() {
        if (!FindIt.isActive(device)) toggleFindIt();
    }
    //endregion

    //region SDK Callbacks
    @Override
    public void onButtonPressed(com.calroren.sdk.LupoDevice device) {
        // The alarm check uses this fragment's device, while events are recorded under the address
        // of the device that reported the press.
        if (FindIt.isActive(this.device)) {
            toggleFindIt();
            XupoDataManager.saveEvent(new EventRecord(device.getAddress(), "BUTTON PRESS (Cancelled Alarm)"));
        } else {
            // A press only cancels an active alarm; otherwise it flips Call it when the setting
            // allows.
            if (LocalSettings.loadCallIt(deviceAddress)) {
                CallIt.toggle();
                // Record the new call it state
                if (CallIt.isCalling()) {
                    XupoDataManager.saveEvent(new EventRecord(device.getAddress(), "BUTTON PRESS (Call ON)"));
                } else {
                    XupoDataManager.saveEvent(new EventRecord(device.getAddress(), "BUTTON PRESS (Call OFF)"));
                }
                if (TutorialDialog.isCallActive()) {
                    finishCallTutorial();
                }
            } else {
                showToast("Please enable Call it in your settings.");
            }
        }
    }

    @Override
    public void onRangeLost(com.calroren.sdk.LupoDevice device) {
        // Acts only while in range, so repeated range-loss events do not start more 15 s checks.
        if (isAdded() && (inRange)) {
            showSearching();

        }
    }

    @Override
    public void onConnected(com.calroren.sdk.LupoDevice device) {
        if (isAdded()) {
            showConnected();
        }
    }

    @Override
    public void onConnecting(com.calroren.sdk.LupoDevice device) {
        if (isAdded()) {
            showConnecting();
        }
    }

    @Override
    public void onDisconnected(com.calroren.sdk.LupoDevice device) {
        if (isAdded()) {
            showSearching();
        }
    }

    /**
     * Nothing to do here; onDisconnected shows searching.
     */
    @Override
    public void onDisconnecting(com.calroren.sdk.LupoDevice device) {
    }
    //endregion
    //endregion

    //region Find it
    private boolean shouldShowShare() {
        // The counter goes up on every call, so this is true on every third call: at counts 3, 6,
        // 9 and so on.
        LocalSettings.incrementFindItCounter();
        return (LocalSettings.getFindItcounter()%3 == 0);
    }
    //endregion

    //region Map it

    private void openMap() {
        ((HomeActivity) getActivity()).openMapView();
    }
    //endregion
    //endregion

    //region Share Methods
    private void shareFind() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, buildShareMessage());
        startActivity(Intent.createChooser(intent, "Share via"));
    }

    private String buildShareMessage() {
        int[] txtToUse = new int[] {R.string.share_msg1, R.string.share_msg2, R.string.share_msg3};

        String xupoName = LocalSettings.loadName(deviceAddress);
        String hashtag = getResources().getText(R.string.hashtag).toString();
        Random random = new Random();
        // Gives 0 to 2, one index for each entry of txtToUse.
        int index = random.nextInt(3);
        CharSequence msg = getResources().getText(txtToUse[index]);

        // split takes a regular expression, and the parentheses only group, so the literal XUPO is
        // the separator. Each message must contain XUPO and # with text after each, or index 1 is
        // out of bounds. Text after a second marker is dropped.
        msg = msg.toString().split("(XUPO)")[0] + xupoName + msg.toString().split("(XUPO)")[1];
        // Only the # character is replaced. For "Found XUPO #tag" with the name Keys, the result
        // is "Found Keys " + hashtag + "tag".
        msg = msg.toString().split("#")[0] + hashtag + msg.toString().split("#")[1];

        // Append URL for completion
        return msg + " " + getString(R.string.BuyXupoPage);
    }


    /**
     * Picks the logo for the saved colour and the signal. Above -60 dBm gives level 4, -60 down to
     * above -80 level 3, -80 down to above -90 level 2, -90 and below level 1, and any state but
     * connected gives level 0. For example, -70 gives level 3 and -95 gives level 1.
     */
    private void updateDeviceImage(String color) {
        int colorProfile = device.getConnectionState();

        // A colour other than the four below leaves the image and its description unchanged.
        switch (color) {

            // Blue State icons
            case "blue":
                if (colorProfile == BluetoothProfile.STATE_CONNECTED) {
                    if(rssi > -60){
                        deviceImage.setImageResource(R.mipmap.img_xupo_blue_4);
                        deviceImage.setContentDescription("Xupo: " + LocalSettings.loadName(deviceAddress) + ", High signal");
                    }
                    else if(rssi <= -60 && rssi > -80){
                        deviceImage.setImageResource(R.mipmap.img_xupo_blue_3);
                        deviceImage.setContentDescription("Xupo: " + LocalSettings.loadName(deviceAddress) + ", Medium-high signal");
                    }
                    else if(rssi <= -80 && rssi > -90){
                        deviceImage.setImageResource(R.mipmap.img_xupo_blue_2);
                        deviceImage.setContentDescription("Xupo: " + LocalSettings.loadName(deviceAddress) + ", Medium-low signal");
                    }
                    else if(rssi <= -90){
                        deviceImage.setImageResource(R.mipmap.img_xupo_blue_1);
                        deviceImage.setContentDescription("Xupo: " + LocalSettings.loadName(deviceAddress) + ", Low signal");
                    }
                }
                else{
                    deviceImage.setImageResource(R.mipmap.img_xupo_blue_0);
                    deviceImage.setContentDescription("Xupo: " + LocalSettings.loadName(deviceAddress) + ", No signal");
                }
                break;

            // Orange State icons
            case "orange":
                if (colorProfile == BluetoothProfile.STATE_CONNECTED) {
                    if(rssi > -60){
                        deviceImage.setImageResource(R.mipmap.img_xupo_orange_4);
                        deviceImage.setContentDescription("Xupo: " + LocalSettings.loadName(deviceAddress) + ", High signal");
                    }
                    else if(rssi <= -60 && rssi > -80){
                        deviceImage.setImageResource(R.mipmap.img_xupo_orange_3);
                        deviceImage.setContentDescription("Xupo: " + LocalSettings.loadName(deviceAddress) + ", Medium-high signal");
                    }
                    else if(rssi <= -80 && rssi > -90){
                        deviceImage.setImageResource(R.mipmap.img_xupo_orange_2);
                        deviceImage.setContentDescription("Xupo: " + LocalSettings.loadName(deviceAddress) + ", Medium-low signal");
                    }
                    else if(rssi <= -90){
                        deviceImage.setImageResource(R.mipmap.img_xupo_orange_1);
                        deviceImage.setContentDescription("Xupo: " + LocalSettings.loadName(deviceAddress) + ", Low signal");
                    }
                }
                else{
                    deviceImage.setImageResource(R.mipmap.img_xupo_orange_0);
                    deviceImage.setContentDescription("Xupo: " + LocalSettings.loadName(deviceAddress) + ", No signal");
                }
                break;

            // Green State icons
            case "green":
                if (colorProfile == BluetoothProfile.STATE_CONNECTED) {
                    if(rssi > -60){
                        deviceImage.setImageResource(R.mipmap.img_xupo_green_4);
                        deviceImage.setContentDescription("Xupo: " + LocalSettings.loadName(deviceAddress) + ", High signal");
                    }
                    else if(rssi <= -60 && rssi > -80){
                        deviceImage.setImageResource(R.mipmap.img_xupo_green_3);
                        deviceImage.setContentDescription("Xupo: " + LocalSettings.loadName(deviceAddress) + ", Medium-high signal");
                    }
                    else if(rssi <= -80 && rssi > -90){
                        deviceImage.setImageResource(R.mipmap.img_xupo_green_2);
                        deviceImage.setContentDescription("Xupo: " + LocalSettings.loadName(deviceAddress) + ", Medium-low signal");
                    }
                    else if(rssi <= -90){
                        deviceImage.setImageResource(R.mipmap.img_xupo_green_1);
                        deviceImage.setContentDescription("Xupo: " + LocalSettings.loadName(deviceAddress) + ", Low signal");
                    }
                }
                else{
                    deviceImage.setImageResource(R.mipmap.img_xupo_green_0);
                    deviceImage.setContentDescription("Xupo: " + LocalSettings.loadName(deviceAddress) + ", No signal");
                }
                break;

            // Black State icons
            case "black":
                if (colorProfile == BluetoothProfile.STATE_CONNECTED) {
                    if(rssi > -60){
                        deviceImage.setImageResource(R.mipmap.img_xupo_black_4);
                        deviceImage.setContentDescription("Xupo: " + LocalSettings.loadName(deviceAddress) + ", High signal");
                    }
                    else if(rssi <= -60 && rssi > -80){
                        deviceImage.setImageResource(R.mipmap.img_xupo_black_3);
                        deviceImage.setContentDescription("Xupo: " + LocalSettings.loadName(deviceAddress) + ", Medium-high signal");
                    }
                    else if(rssi <= -80 && rssi > -90){
                        deviceImage.setImageResource(R.mipmap.img_xupo_black_2);
                        deviceImage.setContentDescription("Xupo: " + LocalSettings.loadName(deviceAddress) + ", Medium-low signal");
                    }
                    else if(rssi <= -90){
                        deviceImage.setImageResource(R.mipmap.img_xupo_black_1);
                        deviceImage.setContentDescription("Xupo: " + LocalSettings.loadName(deviceAddress) + ", Low signal");
                    }
                }
                else{
                    deviceImage.setImageResource(R.mipmap.img_xupo_black_0);
                    deviceImage.setContentDescription("Xupo: " + LocalSettings.loadName(deviceAddress) + ", No signal");
                }
                break;
        }
    }
    //endregion

    //region Fragment lifecycle
    @Override
    public void onResume() {
        super.onResume();

        // Poll rssi while visible
        if (device != null) {
            // Starts the poll loop 250 ms from now; only fragments with a device poll.
            handler.postDelayed(pollRunnable, 250);
        }

        // Updates the UI retrieving device colour information.
        updateUi();
    }
    //endregion
}
