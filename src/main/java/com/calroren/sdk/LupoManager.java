package com.calroren.sdk;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.calroren.sdk.callback.ScanListener;
import com.calroren.sdk.callback.ServiceCallback;
import com.calroren.sdk.db.DeviceDao;
import com.calroren.sdk.log.LogglyLogger;
import com.calroren.sdk.service.LupoService;

import java.util.ArrayList;

/**
 * A process-wide singleton. getInstance returns null until initialize has run, and each initialize
 * call builds a new instance that registers another receiver.
 */
public class LupoManager implements ScanListener {

    //Singleton instance of lupo manager
    private static LupoManager instance;

    //Application context
    private Context context;

    //Store and manage lupos in local database
    private DeviceDao storage;

    //List of saved lupo objects
    private ArrayList<LupoDevice> devices;

    //Get addresses of lupos available to pair
    private ArrayList<String> addresses;

    //Object used to start and stop the service to scan for bluetooth devices
    private LupoScanner scanner;

    //Service connected to bluetooth device
    private LupoService service;
    private LupoServiceManager serviceHelper;

    //Handler used to execute device callbacks on application thread
    private Handler handler;

    //Callback to return results from scan
    private ScanListener scanListener;

    //Callback to return service-related information
    private ServiceCallback managerListener;

    //Boolean to indicate if bluetooth is enabled
    private boolean bluetoothOn;

    /**
     * Order matters here. The database must exist before saved devices are listed, and devices
     * must be loaded before the service can become ready, because onServiceReady iterates them.
     */
    private LupoManager(Context context, ServiceCallback listener) {
        this.context = context;
        this.managerListener = listener;

        //Create handler to execute tasks on application thread
        handler = new Handler(Looper.getMainLooper());

        //Create database used to store lupo information
        DeviceDao.initDatabase(context);
        storage = new DeviceDao();

        //Initialize logger
        LogglyLogger.init(context);

        //Get saved devices from storage
        devices = storage.listDevices(context);

        //Initialize lupo service helper
        LupoServiceManager.init(context, this);

        //Get android ble scanner
        scanner = LupoScanner.getInstance(context);

        LogglyLogger.info("Lupo Manager", "LupoManager created");

        //Start lupo service and bind to it
        serviceHelper = LupoServiceManager.getInstance();
        // Devices receive the service only in onServiceReady, once the bind completes.
        serviceHelper.startLupoService();
        serviceHelper.bindToService(context);

        //Listen to changes in bluetooth status
        BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
            // RuntimeExceptions are caught so that one failing device cannot break broadcast
            // handling.
            @Override public void onReceive(Context context, Intent intent) {
                try {
                    String action = intent.getAction();

                    //Handle state change
                    if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                        // Intermediate states such as TURNING_ON and TURNING_OFF, and a missing
                        // extra (-1), are ignored.
                        final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

                        if (state == BluetoothAdapter.STATE_OFF) {
                            bluetoothOn = false;
                            disconnectAll();

                        } else if (state == BluetoothAdapter.STATE_ON) {
                            bluetoothOn = true;
                            // connectAll is posted to the main-looper handler rather than run
                            // inside onReceive.
                            handler.post(new Runnable() {
                                @Override public void run() {
                                    connectAll();
                                }
                            });
                        }
                    }

                } catch (RuntimeException error) {
                    Log.e("Lupo Manager", "Failed on bluetooth state change, error: " + error.getMessage(), error);
                }
            }
        };

        context.registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    public static void initialize(Context context, ServiceCallback listener) {
        // Only the application context is kept, so an activity passed in is not retained.
        instance = new LupoManager(context.getApplicationContext(), listener);
    }

    /**
     * Get singleton instance of lupo manager.
     * @return LupoManager instance of this class.
     */
    public static LupoManager getInstance() {
        return instance;
    }

    /**
     * Get saved lupo devices.
     * @return ArrayList containing saved LupoDevice objects.
     */
    public ArrayList<LupoDevice> getDevices() { return devices; }

    /**
     * Set how long a scan runs before it stops itself.
     * @param stopDelay The scan's length in milliseconds.
     */
    public void setStopDelay(int stopDelay) {
        scanner.setStopDelay(stopDelay);
    }

    /**
     * Add a lupo device to the database.
     * @param device LupoDevice object that represents paired lupo device.
     */
    public void addDevice(LupoDevice device) {
        // There is no duplicate check, so adding the same device twice lists it twice. hasDevice
        // can be used first to check storage.
        devices.add(device);
        storage.saveDevice(device);

        Log.i("Lupo Manager", device.getDeviceId() + " saved to disk");
    }

    public boolean updateDevice(LupoDevice device) {
        boolean status = storage.updateDevice(device);

        //Log result
        if (status) {
            Log.i("Lupo Manager", device.getDeviceId() + "  updated on disk");

        } else {
            Log.e("Lupo Manager", device.getDeviceId() + "  updated failed");
        }

        return status;
    }

    /**
     * Remove a lupo device from the database.
     * @param device LupoDevice object to delete from database.
     * @return Boolean object representing if removal of lupo device was successful or not.
     */
    public boolean removeDevice(LupoDevice device) {
        //Disconnect lupo
        device.disconnect();

        //Remove Lupo from array list and database
        devices.remove(device);
        boolean status = storage.deleteDevice(device);

        //Log result
        if (status) {
            Log.i("Lupo Manager", device.getDeviceId() + " removed from disk");

        } else {
            Log.e("Lupo Manager", device.getDeviceId() + " could not be removed from disk");
        }

        return status;
    }

    /**
     * Start a new BLE scan to discover nearby lupo devices.
     * @param listener ScanListener object to receive devices that are found during scan.
     */
    public void startScan(ScanListener listener) {
        //Return if already scanning
        if (scanner.isScanning()) {
            //Log message
            Log.i("Lupo Manager", "Scan already started");
            return;
        }

        //Initialize scan listener (to receive lupo that are found in scan)
        scanListener = listener;

        //Start scanning
        scanner.startScan(this);
    }

    /**
     * Check if device is scanning for lupo devices.
     * @return True if device is scanning for Lupo devices, false otherwise.
     */
    public boolean isScanning() { return scanner.isScanning(); }

    /**
     * Stop the ongoing scan mode.
     */
    public void stopScan() {
        //Stop scanning
        scanner.stopScan();

        //Get names of newly discovered lupo devices
        LupoScanner lupoScanner = LupoScanner.getInstance(context);
        // The address list is refreshed only when a scan is stopped here, and it stays null before
        // the first stop.
        addresses = lupoScanner.getDiscoveredNames();
    }

    /**
     * Get a list of addresses of lupo devices discovered in last scan.
     * @return String ArrayList containing address of lupo devices discovered in last scan.
     */
    public ArrayList<String> getAddresses() { return addresses; }

    /**
     * Perform specific action once lupo service connection is made.
     */
    public void onServiceReady() {
        LogglyLogger.info("Lupo Manager", "Lupo service initialised");

        service = serviceHelper.getService();

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if(bluetoothAdapter != null) {
            bluetoothOn = bluetoothAdapter.isEnabled();
        } else {
            bluetoothOn = false;
        }

        //Set service helper for each device
        for (LupoDevice device: devices) {
            device.setService(service);
        }

        if(bluetoothOn) {
            connectAll();
        }

        managerListener.onConnected();
    }

    /**
     * Service manager encountered an error during initialization
     */
    public void onServiceFailed() {
        //Notify the state callback of disconnection
        LogglyLogger.info("Lupo Manager", "Lupo service initialisation failed");
        managerListener.onDisconnected();
    }

    /**
     * Connect to all saved and paired lupo devices.
     */
    private void connectAll() {
        // Guarded as well because the posted call can run after Bluetooth has turned off again.
        if(!bluetoothOn) {
            return;
        }

        //Connect to all devices that are cached
        for (LupoDevice device: devices) {
            device.connect();
        }
    }

    private void disconnectAll() {
        //Disconnect all paired lupo devices
        for (LupoDevice device : devices) {
            if (device != null) {
                device.disconnect();
                // Clearing the device also resets its button and link flags. connect() later
                // resolves the device again from its address.
                device.setDevice(null);
            }
        }
    }

    @Override
    public void onDeviceFound(LupoDevice lupoDevice) {
        // Found devices are forwarded only after startScan has set a listener. A startScan call
        // made while a scan is already running keeps the earlier listener.
        if (scanListener != null) {
            scanListener.onDeviceFound(lupoDevice);
            LogglyLogger.infoWithDevice("Lupo Manager", "New lupo found", lupoDevice);
        }
    }

    @Override
    public void onScanStopped() {
        if (scanListener != null) {
            scanListener.onScanStopped();
        }
    }

    public boolean hasDevice(String address) {
        // Queries storage, not the in-memory device list.
        return storage.findDevice(context, address) != null;
    }
}
