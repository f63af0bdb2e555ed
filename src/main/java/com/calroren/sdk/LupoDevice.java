package com.calroren.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.calroren.sdk.callback.DeviceCallback;
import com.calroren.sdk.db.BaseRecord;
import com.calroren.sdk.listener.CompletionCallback;
import com.calroren.sdk.listener.DeviceListener;
import com.calroren.sdk.listener.DeviceStateListener;
import com.calroren.sdk.listener.NoOpStateListener;
import com.calroren.sdk.task.DescriptorWriteTask;
import com.calroren.sdk.task.NotificationTask;
import com.calroren.sdk.task.ReadCharacteristicTask;
import com.calroren.sdk.task.StateChangeTask;
import com.calroren.sdk.task.WriteCharacteristicTask;
import com.calroren.sdk.log.LogglyLogger;
import com.calroren.sdk.service.LupoService;
import com.calroren.sdk.service.request.CharacteristicTask;
import com.calroren.sdk.service.request.DescriptorTask;
import com.calroren.sdk.service.request.ReadRequest;
import com.calroren.sdk.util.BleUtils;
import com.calroren.sdk.util.DeviceConfig;

import java.util.HashMap;
import java.util.UUID;

/**
 * A saved or scanned device. It is persisted through fromValues and toValues. Pending results are
 * kept in pendingCallbacks under a System.nanoTime() key per request, except RSSI reads, which
 * always use key 0.
 */
public class LupoDevice extends BaseRecord {

    private LupoService service;
    private BluetoothDevice device;
    private BluetoothGatt gatt;

    private DeviceStatus status;
    private DeviceConfig config;
    private Context context;
    private String color;
    //Handler used to execute device callbacks on application thread
    private Handler handler;
    private String name;
    private int rssi;
    private HashMap<String, CompletionCallback> buttonListeners;
    private HashMap<Long, DeviceCallback> pendingCallbacks;

    private DeviceStateListener connectionListener;
    private DeviceListener deviceListener;

    private int connectionState;
    private int hardwareMode;
    private boolean busy;

    private int distance;
    private int accelConfig;
    private int optionsConfig;
    private boolean buttonNotify;
    private boolean distanceNotify;
    private boolean motionNotify;
    private boolean xNotify;
    private boolean yNotify;
    private boolean zNotify;
    private boolean linkReady;
    private String address;

    private boolean autoConnect;
    /**
     * Counts connect() calls that reached the service. It is reset to 0 when connect() finds a
     * connection already up or in progress.
     */
    private int retryCount = 0;
    private int retryLimit = 3;

    private boolean idle = true;
    /**
     * Passed to service.connectToDevice. It becomes true after the first successful connection, on
     * a scheduled reconnect, and for devices loaded from storage.
     */
    private boolean reconnecting = false;
    /**
     * True while a reconnectTask is queued, so that a second DISCONNECTED event does not queue
     * another.
     */
    private boolean reconnectPending = false;

    private LupoDevice() {

    }

    public LupoDevice(Context context) {
        this.context = context;
        handler = new Handler(Looper.getMainLooper());
        status = new DeviceStatus();

        distanceNotify = false;
        motionNotify = false;
        buttonNotify = false;
        linkReady = false;

        autoConnect = true;
        connectionState = BluetoothProfile.STATE_DISCONNECTED;
        config = new DeviceConfig(0,0,0);

        name = "Xupo";
        color = "Black";

        // Stays -1 until setDistance supplies a reading.
        distance = -1;
        busy = false;
        connectionListener = new NoOpStateListener();
        buttonListeners = new HashMap<>();
        pendingCallbacks = new HashMap<>();

        accelConfig = 0;
        optionsConfig = 7;
    }

    /**
     * Used for scan results. The device must be assigned before the new DeviceStatus so that the
     * parser receives it, and the address is taken from it for later lookups.
     */
    protected LupoDevice(Context context, BluetoothDevice device, byte[] record) {
        this(context);
        this.device = device;
        status = new DeviceStatus(device);
        address = device.getAddress();
        status.parseStatus(record);
    }

    public int getVersion() { return status.getVersion(); }
    public boolean isPaired() { return status.isPaired(); }

    /**
     * Get the bluetooth address of the device.
     * @return String object containing the bluetooth address of the device.
     */
    public String getAddress() { return address; }

    /**
     * Get the lupo name.
     * @return String object containing the lupo name.
     */
    public String getName() { return name; }

    /**
     * Change the lupo name.
     * @param name - New name of the lupo.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Set the color of the lupo.
     * @param color - String object containing color of the lupo.
     */
    public void setColor(String color) {
        this.color = color;
    }

    /**
     * Get the device ID of the lupo.
     * @return String object containing the device ID.
     */
    public String getDeviceId() {
        return status.getDeviceId();
    }

    /**
     * Get the android representation of this device.
     * @return BluetoothDevice object representing android BLE device.
     */
    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Receive the RSSI value of this device and execute callback if one is pending.
     * @param rssi - RSSI value of this device.
     */
    public void onRssiRead(int rssi) {
        this.rssi = rssi;

        // Runs on the handler. Only one RSSI request can be pending because key 0 is shared, so a
        // second readRssi before the result replaces the first callback.
        handler.post(new Runnable() {
            @Override
            public void run() {
                //Get the pending request for this operation if one exists
                DeviceCallback callback = pendingCallbacks.remove(0L);

                //If a request is waiting then give it the return value
                if (callback != null) {
                    callback.onDeviceUpdate(LupoDevice.this, true);
                }
            }
        });
    }

    /**
     * Get the RSSI value retrieved from the latest read operation.
     * @return RSSI value retrieved in last read operation.
     */
    public int getRssi() { return rssi; }

    /**
     * Read the RSSI value of device and queue callback to execute afterwards
     * @param callback - DeviceCallback implementation to execute when RSSI read is complete.
     */
    public void readRssi(DeviceCallback callback) {
        //Create key and put the callback in the map
        pendingCallbacks.put(0L, callback);

        //Report failure right away if the read could not be started
        if (gatt == null || !gatt.readRemoteRssi()) {
            // When gatt is null or the read cannot be started, the callback stored above is taken
            // back out and, if one was given, gets false at once.
            pendingCallbacks.remove(0L);
            if (callback != null) {
                callback.onDeviceUpdate(this, false);
            }
        }
    }

    /**
     * Does nothing until setService has been called, and does nothing while connected or
     * connecting. Otherwise it starts a new attempt through the service and re-enables
     * autoConnect.
     */
    public void connect() {
        //If there is no service instance, return
        if (service == null) {
            LogglyLogger.debug("Lupo", "Failed to connect lupo: " + getDeviceId() + " lupoService was null.");
            return;
        }

        LogglyLogger.debug("Lupo", "connect lupo: " + getDeviceId());

        //If there is already a connection in progress, return
        if (connectionState == BluetoothProfile.STATE_CONNECTED || connectionState == BluetoothProfile.STATE_CONNECTING) {
            retryCount = 0;
            LogglyLogger.debug("Lupo", "Already connected/connecting to " + getDeviceId());
            return;
        }

        //Set connection state to disconnected
        connectionState = BluetoothProfile.STATE_DISCONNECTED;

        if(device == null) {
            // The device is null after loading from storage or after disconnectAll, so it is
            // resolved again from the stored address.
            device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        }

        service.connectToDevice(this, reconnecting);

        idle = false;
        retryCount++;
        autoConnect = true;
    }

    /**
     * Clears autoConnect and reconnectPending and removes a queued reconnect. Reporting
     * DISCONNECTING before the service disconnects makes the later DISCONNECTED event see that
     * previous state, so no reconnect is scheduled.
     */
    public void disconnect() {
        //If there is no service instance, return
        if (service == null) {
            LogglyLogger.debug("Lupo", "Failed to disconnect lupo: " + getDeviceId() + " lupoService was null.");
            return;
        }

        LogglyLogger.debug("Lupo", "disconnect lupo: " + getDeviceId());

        //Clear auto-connect and pending reconnect flags, and the queued reconnect itself
        autoConnect = false;
        reconnectPending = false;
        handler.removeCallbacks(reconnectTask);

        onConnectionStateChanged(BluetoothProfile.STATE_DISCONNECTING);
        service.disconnectFromDevice(this);
        idle = true;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;

        if (this.device == null) {
            buttonNotify = false;
            linkReady = false;
        }
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    /**
     * The new state is stored before anything else. setupNotifications2 relies on this, because
     * checkConnected only accepts STATE_CONNECTED. Listeners are notified through the handler.
     */
    public void onConnectionStateChanged(int newState) {
        int prevState = connectionState;

        LogglyLogger.infoWithDevice("Lupo", " connection state changed",
                this,"From: " + BleUtils.connectionStateName(prevState)
                        + " To: " + BleUtils.connectionStateName(newState));

        //Update current connection state variable
        connectionState = newState;

        if(newState == BluetoothProfile.STATE_CONNECTED
                || newState == BluetoothGatt.STATE_CONNECTING) {
            if(newState == BluetoothProfile.STATE_CONNECTED) {
                reconnecting = true;
                setupNotifications2();
            }

            reconnectPending = false;
            // A connection that is up or in progress makes any queued reconnect unnecessary.
            handler.removeCallbacks(reconnectTask);

        }else if(newState == BluetoothProfile.STATE_DISCONNECTED) {

            // Only a drop that did not pass through DISCONNECTING, that is one not started by
            // disconnect(), triggers a retry.
            scheduleReconnect(prevState != BluetoothProfile.STATE_DISCONNECTING);

            // Such a drop also tells the device listener that the range was lost.
            final DeviceListener listener = deviceListener;
            if (prevState != BluetoothProfile.STATE_DISCONNECTING && listener != null) {
                handler.post(new Runnable() {
                    @Override public void run() {
                        listener.onRangeLost(LupoDevice.this);
                    }
                });
            }
        }

        //Notify state callback of new connection state, in StateChangeTask's codes: 0 connecting,
        //1 connected, 2 disconnected, 5 disconnecting
        handler.post(new StateChangeTask(this, connectionListener, new int[] {2, 0, 1, 5}[newState]));
    }

    /**
     * The button notification is queued as a descriptor write through the service. buttonNotify
     * becomes true only when that write's callback reports success, so the check below sees the
     * earlier value.
     */
    private void setupNotifications2() {
        Log.v("Lupo", getDeviceId() + ": setupNotifications()");

        setNotification(GattUuids.CharacteristicUuids.buttonNotifyUuid, true, new DeviceCallback() {
            @Override
            public void onDeviceUpdate(LupoDevice device, boolean success) {
                if(success) {
                    buttonNotify = true;
                }
            }
        });

        if (!buttonNotify) {
            // setCharacteristicNotification only enables local delivery on the phone; no
            // descriptor write is queued by this call.
            enableNotifications(GattUuids.CharacteristicUuids.buttonNotifyUuid);
        }

        // Versions below 16 get the button notification only.
        if(!isVersionSupported(null)) {
            return;
        }

        if (motionNotify) {
            enableNotifications(GattUuids.CharacteristicUuids.motionNotifyUuid);
        }

        if (distanceNotify) {
            enableNotifications(GattUuids.CharacteristicUuids.distanceNotifyUuid);
        }

        if (xNotify) {
            enableNotifications(GattUuids.CharacteristicUuids.xNotifyUuid);
        }

        if (yNotify) {
            enableNotifications(GattUuids.CharacteristicUuids.yNotifyUuid);
        }

        if (zNotify) {
            enableNotifications(GattUuids.CharacteristicUuids.zNotifyUuid);
        }
    }

    public Context getContext() { return context; }

    public void readLupoValue(DeviceCallback callback) {
        //Verify that device is connected, sending error to callback and returning if not
        if (!checkConnected(callback)) return;

        // The nanoTime value travels with the request and comes back through postNotify, so the
        // matching callback can be found and removed.
        long connectionId = System.nanoTime();
        pendingCallbacks.put(connectionId, callback);
        service.enqueueTask(new ReadRequest(this, connectionId, GattUuids.CharacteristicUuids.readUuid));
    }

    public int getDistance() { return distance; }

    protected void setService(LupoService service) {
        this.service = service;
    }

    /**
     * Versions from 16 (0x10) up count as supported, so 0x11 (17) passes. A callback, if given,
     * receives false on rejection.
     */
    private boolean isVersionSupported(DeviceCallback callback) {
        if (getVersion() < 16) {
            if(callback != null) {
                callback.onDeviceUpdate(this, false);
            }
            return false;
        }

        return true;
    }

    /**
     * Precondition: gatt is set and service discovery has found serviceUuid along with the
     * requested characteristic.
     */
    private void enableNotifications(UUID notificationUUID) {
        BluetoothGattService service = gatt.getService(GattUuids.CharacteristicUuids.serviceUuid);
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(notificationUUID);
        gatt.setCharacteristicNotification(characteristic, true);
    }

    private void setNotification(UUID notificationUUID, boolean enabled, DeviceCallback callback) {
        //Verify that device is connected, sending error to callback and returning if not
        if (!checkConnected(callback)) return;

        long connectionId = System.nanoTime();
        pendingCallbacks.put(connectionId, callback);
        service.enqueueTask(new DescriptorTask(this, connectionId, notificationUUID, enabled));
    }

    public void setConnectionListener(DeviceStateListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    public void setDeviceListener(DeviceListener deviceListener) {
        this.deviceListener = deviceListener;
        buttonListeners.remove(GattUuids.CharacteristicUuids.buttonNotifyUuid.toString());
    }

    public DeviceListener getDeviceListener() { return deviceListener; }

    public void setButtonListener(CompletionCallback buttonListener) {
        LogglyLogger.verbose("Lupo", getDeviceId() + ": setButtonListener");

        buttonListeners.put(GattUuids.CharacteristicUuids.buttonNotifyUuid.toString(), buttonListener);
    }

    public void setSavedStatus(boolean paired, DeviceCallback callback) {
        LogglyLogger.verbose("Lupo", getDeviceId() + ": setSavedStatus " + paired);

        // Example: for version 0x11 this sends {0x06, 0x01} or {0x06, 0x00} to commandUuid. For
        // other versions it sends {0x06, 0x01} or {0x00, 0x00} to savedStatusUuid.
        byte value = (byte)(paired ? 0x01 : 0x00);

        if (getVersion() == 0x11) {
            writeCommand((byte) 0x06, value, callback);

        } else {
            writeUuidCommand(GattUuids.ExtendedUuids.SettingUuids.savedStatusUuid, (byte) (paired ? 0x06 : 0x00), value, callback);
        }
    }

    /** Set siren to beep for specified amount of times
     * @param count Number of times to beep
     * @param callback DeviceCallback
     */
    public void beepCount(int count, DeviceCallback callback) {
        LogglyLogger.verbose("Lupo", getDeviceId() + ": beep(count: " + count + ")");
        // Other versions return here without calling the callback.
        if (getVersion() != 0x11) return;

        // count is truncated to one byte, so for example 200 is sent as 0xC8, and 256 as 0.
        writeCommand((byte) 0x02, (byte) count, callback);
    }

    /** Set siren to beep once
     * @param callback DeviceCallback
     */
    public void beep2(DeviceCallback callback) {
        LogglyLogger.verbose("Lupo", getDeviceId() + ": beep");

        // Version 0x11 sends {0x02, 0x01} through beepCount. Other versions send {0x05, 0x01}.
        if (getVersion() == 0x11) {
            beepCount(1, callback);
        } else {

            writeCommand((byte) 0x05, (byte) 0x01, callback);
        }
    }

    public void startAlarm(DeviceCallback callback) {
        LogglyLogger.verbose("Lupo", getDeviceId() + ": startAlarm");

        // Version 0x11 uses one identifier, 0x01, with value 1 or 0 for start and stop. Other
        // versions use 0x00 to start and 0x02 to stop.
        if (getVersion() == 0x11) {
            writeCommand((byte) 0x01, (byte) 0x01, callback);
        } else {

            writeCommand((byte) 0x00, (byte) 0x01, callback);
        }
    }

    public void stopAlarm(DeviceCallback callback) {
        LogglyLogger.verbose("Lupo", getDeviceId() + ": stopAlarm");

        if (getVersion() == 0x11) {
            writeCommand((byte) 0x01, (byte) 0x00, callback);
        } else {
            writeCommand((byte) 0x02, (byte) 0x00, callback);
        }
    }

    /**
     * The post methods hand service results to tasks on the handler, so device callbacks run on
     * its thread.
     */
    public void postNotify(Long connectionId, BluetoothGattCharacteristic characteristic, boolean success) {
        handler.post(new ReadCharacteristicTask(this, connectionId, characteristic, success));
    }

    public void postNotifyWithFlag(Long connectionId, BluetoothGattCharacteristic characteristic, boolean enabled, boolean success) {
        handler.post(new DescriptorWriteTask(this, connectionId, characteristic, enabled, success));
    }

    public void postWrite(Long connectionId, byte key, int value, boolean success) {
        handler.post(new WriteCharacteristicTask(this, connectionId, key, value, success));
    }

    public void postCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        handler.post(new NotificationTask(this, characteristic));
    }

    public void setCallTune(byte tune, DeviceCallback callback) {
        LogglyLogger.verbose("Lupo", getDeviceId() + ": setCallTune", "Value - " + tune);

        // Tune 1 maps to 0x0e and tune 2 to 0x0f; any other value maps to 0x0d. The tune itself is
        // the second byte, so tune 5 sends {0x0d, 0x05}.
        switch (tune) {
            case 0x01:
                writeCommand((byte) 0x0e, tune, callback);
                break;

            case 0x02:
                writeCommand((byte) 0x0f, tune, callback);
                break;

            //Default tune
            case 0x00:
            default:
                writeCommand((byte) 0x0d, tune, callback);
                break;
        }
    }

    /**
     * The payload is always two bytes, {identifier, value}. The callback is stored before
     * enqueueing so that the result can find it. When not connected, nothing is stored and the
     * callback gets false.
     */
    private void writeUuidCommand(UUID characteristicUuid, byte identifier, byte value, DeviceCallback callback) {
        //Verify that device is connected, sending error to callback and returning if not
        if (!checkConnected(callback)) return;

        long connectionId = System.nanoTime();
        pendingCallbacks.put(connectionId, callback);

        byte[] command = new byte[] { identifier, value };
        service.enqueueTask(new CharacteristicTask(this, connectionId, characteristicUuid, command));
    }

    private void writeCommand(byte identifier, byte value, DeviceCallback callback) {
        //Verify that device is connected, sending error to callback and returning if not
        if (!checkConnected(callback)) return;

        long connectionId = System.nanoTime();
        pendingCallbacks.put(connectionId, callback);

        byte[] command = new byte[] { identifier, value };
        service.enqueueTask(new CharacteristicTask(this, connectionId, GattUuids.CharacteristicUuids.commandUuid, command));
    }

    /**
     * Check if android device is connected, sending callback false if not
     * @param callback DeviceCallback
     * @return Boolean representing device connection status. True, device is connected. False
     * otherwise
     */
    protected boolean checkConnected(DeviceCallback callback) {
        if(connectionState == BluetoothProfile.STATE_CONNECTED) {
            return true;
        }

        if(callback != null) {
            callback.onDeviceUpdate(this, false);
        }

        return false;
    }

    public CompletionCallback getButtonListener(String key) { return buttonListeners.get(key); }
    public DeviceCallback getCallback(Long connectionId) { return pendingCallbacks.get(connectionId); }
    public DeviceCallback removeCallback(Long connectionId) { return pendingCallbacks.remove(connectionId); }

    /**
     * Does nothing if a connection came up or started before the delay ran out. connect() still
     * returns early without a service.
     */
    private Runnable reconnectTask = new Runnable() {
        @Override public void run() {
            if(connectionState != BluetoothProfile.STATE_CONNECTED
                    && connectionState != BluetoothProfile.STATE_CONNECTING) {
                LogglyLogger.info("Lupo", getDeviceId() + " Reconnecting");

                reconnecting = true;
                connect();

                reconnectPending = false;
            }
        }
    };

    /**
     * With Bluetooth off, no retry is queued and disconnect() clears autoConnect. Otherwise at
     * most one retry is queued, one second (1000 ms) after the drop.
     */
    private void scheduleReconnect(boolean attemptReconnect) {
        if(!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            disconnect();
            return;
        }

        if(!attemptReconnect || reconnectPending) {
            return;
        }

        handler.removeCallbacks(reconnectTask);
        handler.postDelayed(reconnectTask, 1000);
        reconnectPending = true;
    }

    public DeviceConfig getConfig() { return config; }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public void setAccelConfig(int accelConfig) { this.accelConfig = accelConfig; }
    public void setOptionsConfig(int optionsConfig) { this.optionsConfig = optionsConfig; }

    public void setButtonNotify(boolean buttonNotify) { this.buttonNotify = buttonNotify; }
    public void setDistanceNotify(boolean distanceNotify) { this.distanceNotify = distanceNotify; }
    public void setMotionNotify(boolean motionNotify) { this.motionNotify = motionNotify; }
    public void setXNotify(boolean xNotify) { this.xNotify = xNotify; }
    public void setYNotify(boolean yNotify) { this.yNotify = yNotify; }
    public void setZNotify(boolean zNotify) { this.zNotify = zNotify; }

    public void setPaired(int paired) {
        // Any positive value means paired, and 0 or a negative value means not paired.
        status.setPaired(paired > 0);
    }

    public void setHardwareMode(int hardwareMode) { this.hardwareMode = hardwareMode; }

    /**
     * Every column read here must be present, because a missing integer or boolean is unboxed from
     * null and throws. The device stays null until connect() resolves it from the address.
     */
    @Override public void fromValues(ContentValues values) {
        setRowId(values.getAsLong("_id"));
        status = new DeviceStatus();
        status.setDeviceId(values.getAsString("lupodeviceid"));
        status.setVersion(values.getAsInteger("lupodeviceversion"));
        status.setPaired(values.getAsBoolean("lupodevicepaired"));

        address = values.getAsString("lupodeviceaddress");
        name = values.getAsString("luponame");
        color = values.getAsString("lupocolor");

        // Always false after loading, whatever lupobuttonnotification holds, so the next
        // connection enables it again.
        buttonNotify = false;
        distanceNotify = values.getAsBoolean("lupodistancenotification");
        motionNotify = values.getAsBoolean("lupomotionnotification");
        xNotify = values.getAsBoolean("lupoxnotification");
        yNotify = values.getAsBoolean("lupoynotification");
        zNotify = values.getAsBoolean("lupoznotification");
        accelConfig = values.getAsInteger("lupoaccelconfig");
        optionsConfig = values.getAsInteger("lupooptionsconfig");

        reconnecting = true;
    }

    /**
     * Column names must match those read in fromValues. The row id is not written here.
     */
    @Override public ContentValues toValues() {
        ContentValues values = new ContentValues();
        values.put("lupodeviceid", status.getDeviceId());
        values.put("lupodeviceversion", status.getVersion());
        values.put("lupodeviceaddress", address);
        values.put("lupodevicepaired", status.isPaired());
        values.put("luponame", name);
        values.put("lupocolor", color);
        values.put("lupobuttonnotification", buttonNotify);
        values.put("lupodistancenotification", distanceNotify);
        values.put("lupomotionnotification", motionNotify);
        values.put("lupoaccelconfig", accelConfig);
        values.put("lupoxnotification", xNotify);
        values.put("lupoynotification", yNotify);
        values.put("lupoznotification", zNotify);
        values.put("lupooptionsconfig", optionsConfig);

        return values;
    }
}
