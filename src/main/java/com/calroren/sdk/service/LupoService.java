/*
 * Android bound service that owns the GATT connections to Lupo devices and runs their operations
 * one at a time per device. Callers enqueue Task objects by device id, and TaskRunner starts one.
 * The matching BluetoothGattCallback method then reports the result to the LupoDevice and calls
 * taskComplete to start the next task. Connections are registered in devices by address so
 * callbacks can find their LupoDevice, and service discovery runs one connection at a time through
 * pendingGatts on the main-thread handler. taskFailed sends a task that could not run back through
 * the same callbacks with status 1000, and a disconnect clears that device's queue, current task
 * and pending discovery.
 */
package com.calroren.sdk.service;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;

import com.calroren.sdk.LupoDevice;
import com.calroren.sdk.log.LogglyLogger;
import com.calroren.sdk.service.request.CharacteristicTask;
import com.calroren.sdk.service.request.DescriptorTask;
import com.calroren.sdk.util.BleUtils;

public class LupoService extends Service {
    private static final String BLE_SERVICE = "Lupo Service";

    private BluetoothManager bluetoothManager;
    /**
     * Registered devices keyed by Bluetooth address. Each GATT callback resolves its LupoDevice
     * here and logs and drops events for addresses that are not registered.
     */
    private HashMap<String, LupoDevice> devices;
    /**
     * Connections waiting for service discovery. Only the head entry is being discovered, and
     * onServicesDiscovered removes it and schedules the next. A disconnect removes its entry.
     */
    private ArrayList<BluetoothGatt> pendingGatts = new ArrayList<>();
    /**
     * Per device id, true while a task is in flight. A missing entry means idle, and enqueueTask
     * treats it the same as false.
     */
    private HashMap<String, Boolean> taskRunning;
    /**
     * Per device id, the task whose GATT callback is awaited. Callbacks read it to tag the result
     * with the task id and to recover the command, value or flag for writes.
     */
    private HashMap<String, Task> currentTask;
    /**
     * Per device id, the tasks waiting behind the current one, in FIFO order. These maps use the
     * device id while devices uses the address, so callbacks go from address to LupoDevice to
     * getDeviceId().
     */
    private HashMap<String, ArrayDeque<Task>> taskQueues;
    /**
     * Bound to the main looper, so the discovery runnables that touch pendingGatts run on the main
     * thread.
     */
    private Handler handler;
    private Binder binder = new LocalBinder();

    /**
     * A client in the same process casts the IBinder from onBind to this type and calls getService
     * to reach this instance directly, as LupoServiceConnection does.
     */
    public class LocalBinder extends Binder {
        LupoService getService() {
            return LupoService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate () {
        super.onCreate();

        handler = new Handler(Looper.getMainLooper());

        devices = new HashMap<>(2);
        taskQueues = new HashMap<>();
        taskRunning = new HashMap<>();
        currentTask = new HashMap<>();

        // Used in connectToDevice to ask the system for the link state of a device whose GATT was
        // just opened.
        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        LogglyLogger.verbose(BLE_SERVICE, "onCreate");
    }

    @Override
    public void onDestroy() {
        stopSelf();
        LogglyLogger.verbose(BLE_SERVICE, "onDestroy");
        super.onDestroy();
    }

    /**
     * Appends the task to its device's queue and, when nothing is running for that device, polls
     * it straight back off and starts it. Example: on an idle device task A is added, polled and
     * run at once, leaving the queue empty. A task B enqueued before A's callback finds running
     * true and waits until taskComplete polls it.
     */
    public void enqueueTask(Task task) {
        LogglyLogger.verbose(BLE_SERVICE, "executeTask", "DeviceId - " + task.getDeviceId());

        ArrayDeque<Task> tasks = taskQueues.get(task.getDeviceId());
        if ( tasks ==  null ) {
            tasks = new ArrayDeque<>();
            taskQueues.put(task.getDeviceId(), tasks);
        }

        tasks.add(task);

        // Kick off queue processing if a task isn't currently running
        Boolean running = taskRunning.get(task.getDeviceId());
        if ( running == null || !running ) {
            // The device was idle, so the head of the queue is the task just added.
            Task t = tasks.poll();
            currentTask.put(task.getDeviceId(), t);

            new TaskRunner(this, t).execute(new Void[0]);
            // While this flag is true, new tasks only queue, until a GATT callback (real or faked
            // by taskFailed) reaches taskComplete.
            taskRunning.put(task.getDeviceId(), true);
        }
    }

    /**
     * Starts the next queued task of the device, or clears its task state
     * when the queue is empty
     * @param deviceId
     */
    private void taskComplete(String deviceId) {
        LogglyLogger.verbose(BLE_SERVICE, "taskComplete", "DeviceId - " + deviceId);

        ArrayDeque<Task> tasks = taskQueues.get(deviceId);
        // Called from the GATT callbacks after each result is dispatched, so a device's next
        // operation starts only after the previous one has reported back.
        Task task = tasks.poll();

        if ( task != null ) {
            currentTask.put(deviceId, task);
            new TaskRunner(this, task).execute(new Void[0]);
            taskRunning.put(deviceId, true);
        } else {
            // Removing both entries returns the device to idle, so the next enqueueTask starts its
            // task immediately.
            currentTask.remove(deviceId);
            taskRunning.remove(deviceId);
        }
    }

    /**
     * Called by TaskRunner when a task reports it did not succeed. Instead of advancing the queue
     * itself, it calls the matching callback with a placeholder characteristic or descriptor built
     * from the task's UUID and status 1000. The failure is then posted to the device and
     * taskComplete runs exactly as for a real result.
     */
    protected void taskFailed(Task task) {
        LogglyLogger.error(BLE_SERVICE, "Task failed - " + task.getDeviceId() + " " + task.getUuid());

        final LupoDevice lupo = task.getDevice();
        // Status 1000 marks a task that failed to run
        switch (task.getOperation()) {
            case Task.OPERATION_CHARACTERISTIC_WRITE: {
                // 1000 is not GATT_SUCCESS, so onCharacteristicWrite takes its failure branch. The
                // command and value it reports come from the task, not from this empty
                // characteristic.
                gattCallback.onCharacteristicWrite(lupo.getGatt(), new BluetoothGattCharacteristic(task.getUuid(), 0, 0), 1000);
                break;
            }

            case Task.OPERATION_CHARACTERISTIC_READ: {
                gattCallback.onCharacteristicRead(lupo.getGatt(), new BluetoothGattCharacteristic(task.getUuid(), 0, 0), 1000);
                break;
            }

            case Task.OPERATION_DESCRIPTOR_WRITE: {
                // onDescriptorWrite checks for 1000 explicitly because this placeholder descriptor
                // has no parent characteristic to hand back.
                gattCallback.onDescriptorWrite(lupo.getGatt(), new BluetoothGattDescriptor(task.getUuid(), 0), 1000);
                break;
            }
        }
    }

    /**
     * Handles three cases. If a GATT exists and the device is connected, it only re-reports
     * STATE_CONNECTED. If a GATT exists but the link is down, it calls connect() and waits for
     * onConnectionStateChange. If there is no GATT yet, it opens one with connectGatt. In that
     * last case, when the system already reports the device connected, it reports CONNECTING and
     * queues discovery itself, or reports connected at once when services are cached.
     */
    public void connectToDevice(LupoDevice lupo, boolean autoConnect) {
        LogglyLogger.verboseWithDevice(BLE_SERVICE, "connectToDevice", lupo);

        BluetoothGatt xGatt = lupo.getGatt();

        if ((xGatt != null) && (lupo.getConnectionState() == BluetoothProfile.STATE_CONNECTED)) {
            // lupo is already connected to BLEService
            LogglyLogger.debugWithDevice(BLE_SERVICE, "Already connected", lupo);

            // Re-sending CONNECTED lets the caller's listener continue without opening a new
            // connection.
            lupo.onConnectionStateChanged(BluetoothProfile.STATE_CONNECTED);
            return;

        } else {
            // lupo is not connected to BLEService
            LogglyLogger.debugWithDevice(BLE_SERVICE, "Not already connected", lupo, "Current connection state - " + BleUtils.connectionStateName(lupo.getConnectionState()));

            if ( xGatt != null ) {
                LogglyLogger.debug(BLE_SERVICE, "Xupo has a connection");
                // Reuses the existing client. The outcome arrives in onConnectionStateChange,
                // which needs the devices entry added at the end of this method.
                xGatt.connect();
            } else {
                LogglyLogger.debug(BLE_SERVICE, "creating new Xupo gatt connection (autoConnect:false)");
                xGatt = lupo.getDevice().connectGatt(lupo.getContext(), false, gattCallback);
                // connectGatt returns before the link is up, so STATE_CONNECTED here means the
                // link is already established.
                int state = bluetoothManager.getConnectionState(lupo.getDevice(), BluetoothProfile.GATT);
                lupo.setGatt(xGatt);
                if(state == BluetoothProfile.STATE_CONNECTED){
                    // device already connected
                    LogglyLogger.debug(BLE_SERVICE, "Device already connected");
                    LogglyLogger.debug(BLE_SERVICE, "Lupo Address:" + lupo.getAddress() );
                    // This must happen before discovery, because onServicesDiscovered reports no
                    // state for addresses missing from devices.
                    devices.put(lupo.getAddress(), lupo);

                    lupo.onConnectionStateChanged( BluetoothProfile.STATE_CONNECTING );
                    // With no cached services the GATT joins the discovery queue. Discovery is
                    // posted now only if this GATT is the sole entry; otherwise
                    // onServicesDiscovered reaches it in turn.
                    if(xGatt.getServices().size()==0){
                        pendingGatts.add(xGatt);
                        if (pendingGatts.size()==1){
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The head is read when the runnable runs, not when it is
                                    // posted, because a disconnect can change or empty the list in
                                    // between.
                                    BluetoothGatt gatt = pendingGatts.isEmpty() ? null : pendingGatts.get(0);
                                    if (gatt != null ){
                                        gatt.discoverServices();
                                    }
                                }
                            });
                        }
                        // Returns early because devices already holds this entry, and the final
                        // state is reported by onServicesDiscovered.
                        return;
                    }else{
                        // service are already discovered
                        lupo.onConnectionStateChanged( state );
                    }


                }
            }
        }

        // add lupo for future operations
        devices.put(lupo.getAddress(), lupo);
    }

    /**
     * Drops the device's registration, pending discovery and task state, disconnects and closes
     * the GATT, then clears the device's references to it.
     */
    public void disconnectFromDevice(LupoDevice xupo) {
        BluetoothGatt xGatt = xupo.getGatt();

        if ( xGatt != null ) {
            // Clearing the task state here means a later enqueueTask for this device id starts
            // fresh instead of waiting behind a task that will never complete.
            devices.remove(xupo.getAddress());
            pendingGatts.remove(xGatt);
            taskRunning.remove(xupo.getDeviceId());
            currentTask.remove(xupo.getDeviceId());
            taskQueues.remove(xupo.getDeviceId());

            // Once closed, the GATT object is not reused. setGatt(null) below makes a later
            // connectToDevice open a new one through connectGatt.
            xGatt.disconnect();
            xGatt.close();

            xupo.setGatt(null);
            xupo.setDevice(null);

            LogglyLogger.verboseWithDevice(BLE_SERVICE, "disconnectFromDevice", xupo);
        } else {
            LogglyLogger.debugWithDevice(BLE_SERVICE, "Disconnect called on a null connection", xupo);
        }
    }

    /**
     *
     * Called when the user swipes your task from recents.
     *
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {

        // Disconnect from Lupos
        for( LupoDevice d : devices.values()) {
            // Teardown is delegated to each LupoDevice, and only devices present in devices are
            // reached.
            d.disconnect();
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: if the system kills the process, the service is not recreated until
        // something binds to it or starts it again.
        return START_NOT_STICKY;
    }

    /**
     * Shared by every GATT this service opens. Each method maps gatt.getDevice().getAddress() to a
     * registered LupoDevice before acting.
     */
    protected BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            LupoDevice lupo = devices.get(gatt.getDevice().getAddress());

            if ( lupo == null ) {
                LogglyLogger.debug(BLE_SERVICE, " onConnectionStateChange No Matching Lupo BTdevice Address: " + gatt.getDevice().getAddress());
                return;
            }
            // On connect the device is reported as CONNECTING. STATE_CONNECTED is sent only once
            // discovery succeeds or the services are already cached.
            if(newState == BluetoothProfile.STATE_CONNECTED){
                lupo.onConnectionStateChanged( BluetoothProfile.STATE_CONNECTING );
                if(gatt.getServices().size()==0){
                    pendingGatts.add(gatt);
                    if (pendingGatts.size()==1){
                        // The first discovery after a fresh connection waits 1200 ms. Later
                        // entries are started by onServicesDiscovered, not here.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                BluetoothGatt gatt = pendingGatts.isEmpty() ? null : pendingGatts.get(0);
                                if (gatt != null )
                                    gatt.discoverServices();
                            }
                        },1200);
                    }
                    return;
                }else {
                    lupo.onConnectionStateChanged(newState);
                }
            }else {
                // onConnectionStateChange is lupo specific
                if ( newState == BluetoothProfile.STATE_DISCONNECTED ) {
                    // A disconnect drops the queued and in-flight tasks and the running flag, so
                    // after a reconnect the next enqueueTask starts at once instead of waiting
                    // behind a lost task.
                    String id = lupo.getDeviceId();

                    taskRunning.remove(id);
                    currentTask.remove(id);
                    taskQueues.remove(id);
                    // A dead link gets no discovery answer, so it leaves the pending list.
                    pendingGatts.remove(gatt);
                }

                // Trigger the listener registered with device
                lupo.onConnectionStateChanged(newState);
            }

            LogglyLogger.infoWithDevice(BLE_SERVICE, "onConnectionStateChange", lupo, "New state - " + BleUtils.connectionStateName(newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            LupoDevice lupo = devices.get(gatt.getDevice().getAddress());

            if ( lupo == null ) {
                LogglyLogger.debug(BLE_SERVICE, " onServicesDiscovered No Matching Lupo BTdevice Address: " + gatt.getDevice().getAddress());
            } else if(status == BluetoothGatt.GATT_SUCCESS) {
                LogglyLogger.infoWithDevice(BLE_SERVICE, "Services discovery success", lupo);
                lupo.setBusy(true);
                lupo.onConnectionStateChanged(BluetoothProfile.STATE_CONNECTED);
            }else{
                LogglyLogger.infoWithDevice(BLE_SERVICE, "Services discovery failed", lupo);
                // A failed discovery is reported to the listener as DISCONNECTED.
                lupo.onConnectionStateChanged(BluetoothProfile.STATE_DISCONNECTED);
            }
            // The removal also runs for unregistered addresses, so an unknown GATT cannot stay at
            // the head and block the queue.
            pendingGatts.remove(gatt);
                if (pendingGatts.size()>0){
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BluetoothGatt gatt = pendingGatts.isEmpty() ? null : pendingGatts.get(0);
                            if (gatt != null )
                                gatt.discoverServices();
                        }
                    },1000);

            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Covers the placeholder call from taskFailed, which passes lupo.getGatt() and so may
            // pass null.
            if (gatt == null) {
                LogglyLogger.info(BLE_SERVICE, "Characteristic write failed because gatt was null.", "NULL", "Characteristic - " + BleUtils.uuidName(characteristic.getUuid()));
                return;
            }

            LupoDevice lupo = devices.get(gatt.getDevice().getAddress());

            if ( lupo == null ) {
                LogglyLogger.info(BLE_SERVICE, "Characteristic write failed because lupo was null.", "NULL", "Characteristic - " + BleUtils.uuidName(characteristic.getUuid()));
                return;
            }

            // Returns without posting a result or calling taskComplete.
            if ( lupo.getConnectionState() == BluetoothProfile.STATE_DISCONNECTED ) {
                LogglyLogger.infoWithDevice(BLE_SERVICE, "Characteristic read failed because lupo was discconnected.", lupo, "Characteristic - " + BleUtils.uuidName(characteristic.getUuid()));
                return;
            }

            boolean success = true;

            if ( status == BluetoothGatt.GATT_SUCCESS ) {
                LogglyLogger.infoWithDevice(BLE_SERVICE, "Characteristic read success", lupo, "Characteristic - " + BleUtils.uuidName(characteristic.getUuid()));
            } else {
                LogglyLogger.infoWithDevice(BLE_SERVICE, "Characteristic read failed", lupo, "Characteristic - " + BleUtils.uuidName(characteristic.getUuid()));
                success = false;
            }

            // Dispatch success or failure
            lupo.postNotify((currentTask.get(lupo.getDeviceId())).getId(), characteristic, success);

            // Trigger task completion so next task can run
            taskComplete(lupo.getDeviceId());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            LupoDevice lupo = devices.get(gatt.getDevice().getAddress());

            if ( lupo == null ) {
                LogglyLogger.info(BLE_SERVICE, "Characteristic write failed because lupo was null.", "NULL", "Characteristic - " + BleUtils.uuidName(characteristic.getUuid()));
                return;
            }

            if ( lupo.getConnectionState() == BluetoothProfile.STATE_DISCONNECTED ) {
                LogglyLogger.infoWithDevice(BLE_SERVICE, "Characteristic write failed because lupo was discconnected.", lupo, "Characteristic - " + BleUtils.uuidName(characteristic.getUuid()));
                return;
            }

            boolean success = true;

            if ( status == BluetoothGatt.GATT_SUCCESS ) {
                LogglyLogger.infoWithDevice(BLE_SERVICE, "Characteristic write success", lupo, "Characteristic - " + BleUtils.uuidName(characteristic.getUuid()));
            } else {
                LogglyLogger.infoWithDevice(BLE_SERVICE, "Characteristic write failed", lupo, "Characteristic - " + BleUtils.uuidName(characteristic.getUuid()));
                success = false;
            }

            // The command and value are taken from the task rather than from the characteristic,
            // which after a taskFailed call is an empty placeholder.
            Task t = currentTask.get(lupo.getDeviceId());
            byte command = ((CharacteristicTask)t).getCommand();
            byte value = ((CharacteristicTask)t).getValue();
            lupo.postWrite( t.getId(),
                    command,
                    value,
                    success);

            // Trigger task completion so next task can run
            taskComplete(lupo.getDeviceId());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications are not tasks, so they bypass the queue and never call taskComplete.
            LupoDevice lupo = devices.get(gatt.getDevice().getAddress());

            if ( lupo == null )
                return;

            LogglyLogger.infoWithDevice(BLE_SERVICE, "Characteristic changed", lupo, "Characteristic - " + BleUtils.uuidName(characteristic.getUuid()));

            lupo.postCharacteristicChanged(characteristic);
        }


        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Still calls taskComplete after logging, so tasks queued behind a descriptor read go
            // on to run.
            LupoDevice lupo = devices.get(gatt.getDevice().getAddress());

            if ( lupo == null ) {
                LogglyLogger.info(BLE_SERVICE, "Descriptor read failed because lupo was null.", "NULL", "Descriptor - " + BleUtils.uuidName(descriptor.getUuid()));
                return;
            }

            if ( lupo.getConnectionState() == BluetoothProfile.STATE_DISCONNECTED ) {
                LogglyLogger.infoWithDevice(BLE_SERVICE, "Descriptor read failed because lupo was discconnected.", lupo, "Descriptor - " + BleUtils.uuidName(descriptor.getUuid()));
                return;
            }

            // TODO: Implement onDescriptorRead

            LogglyLogger.infoWithDevice(BLE_SERVICE, "Descriptor read - NOT IMPLEMENTED", lupo);

            // Trigger task completion so next task can run
            taskComplete(lupo.getDeviceId());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            LupoDevice lupo = null;

            // gatt.getDevice() throws here when taskFailed passed a null GATT. The catch logs it
            // and returns without advancing the queue.
            try {
                lupo = devices.get(gatt.getDevice().getAddress());
            } catch (NullPointerException exc) {
                LogglyLogger.info(BLE_SERVICE, "Descriptor write failed because lupo was null.", "NULL", "Descriptor - " + BleUtils.uuidName(descriptor.getUuid()));
                LogglyLogger.error(BLE_SERVICE, "NullPointerException: " + exc.getMessage());
                return;
            }

            if ( lupo == null ) {
                LogglyLogger.info(BLE_SERVICE, "Descriptor write failed because lupo was null.", "NULL", "Descriptor - " + BleUtils.uuidName(descriptor.getUuid()));
                return;
            }

            if ( lupo.getConnectionState() == BluetoothProfile.STATE_DISCONNECTED ) {
                LogglyLogger.infoWithDevice(BLE_SERVICE, "Descriptor write failed because lupo was disconnected.", lupo, "Descriptor - " + BleUtils.uuidName(descriptor.getUuid()));
                return;
            }

            // The status decides what is posted. On GATT_SUCCESS or GATT_FAILURE it is the
            // descriptor's parent characteristic, for 1000 from taskFailed it is a placeholder
            // with the descriptor's UUID, and for any other status it is null. success is true
            // only for GATT_SUCCESS.
            BluetoothGattCharacteristic characteristic = null;
            boolean success = false;

            if ( status == BluetoothGatt.GATT_SUCCESS ) {
                characteristic = descriptor.getCharacteristic();

                LogglyLogger.infoWithDevice(BLE_SERVICE, "Descriptor write success", lupo, "Descriptor - " + BleUtils.uuidName(descriptor.getUuid()));
                success = true;
            } else if ( status == BluetoothGatt.GATT_FAILURE ) {
                // Send back the original failed characteristic
                characteristic = descriptor.getCharacteristic();

                LogglyLogger.infoWithDevice(BLE_SERVICE, "Descriptor write failed", lupo, "Descriptor - " + BleUtils.uuidName(descriptor.getUuid()));
            } else if (status==1000){
                // Failure reported by taskFailed when the task could not run
                characteristic = new BluetoothGattCharacteristic(descriptor.getUuid(),0,0);
                LogglyLogger.infoWithDevice(BLE_SERVICE, "Descriptor write task failed", lupo, "Descriptor - " + BleUtils.uuidName(descriptor.getUuid()));
            }

            // Dispatch success or failure
            DescriptorTask t = (DescriptorTask) currentTask.get(lupo.getDeviceId());
            // The flag comes from the DescriptorTask, so the requested flag is reported even when
            // the write failed.
            lupo.postNotifyWithFlag( t.getId(), characteristic, t.getFlag(), success );

            // Trigger task completion so next task can run
            taskComplete(lupo.getDeviceId());
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            LupoDevice lupo = devices.get(gatt.getDevice().getAddress());

            if ( lupo != null ) {
                if ( status == BluetoothGatt.GATT_SUCCESS ) {
                    lupo.onRssiRead(rssi);
                } else {
                    // A failed RSSI read is passed to the device as -1 instead of a measured
                    // value.
                    lupo.onRssiRead(-1);

                    LogglyLogger.infoWithDevice(BLE_SERVICE, "RSSI read failed", lupo);
                }
            }
        }

        // MTU changes and reliable-write completions are accepted and not acted on.
        @Override
        public void	onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        }

        @Override
        public void	onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        }

    };

}
