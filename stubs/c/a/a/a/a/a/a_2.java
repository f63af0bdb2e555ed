package c.a.a.a.a.a;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands for the scanner compat library's scanner under its short name: a() the scanner,
 * a(filters, settings, callback) startScan, a(callback) stopScan. Hands on to the default adapter's
 * android.bluetooth.le.BluetoothLeScanner, looked up at each call since it is null while Bluetooth
 * is off.
 */
public class a_2 {
    private static final a_2 instance = new a_2();

    public static a_2 a() {
        return instance;
    }

    public void a(List<i> filters, l settings, h callback) {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            callback.a(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
            return;
        }

        List<ScanFilter> scanFilters = new ArrayList<>();
        for (i filter : filters) {
            scanFilters.add(filter.filter);
        }
        scanner.startScan(scanFilters, settings.settings, callback.callback);
    }

    public void a(h callback) {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(callback.callback);
        }
    }
}
