package c.a.a.a.a.a;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

/**
 * Stands for the scanner compat library's scan result under its short name: a() device, b() scan
 * record, c() rssi. Hands on to android.bluetooth.le.ScanResult.
 */
public class k {
    private final ScanResult result;

    k(ScanResult result) {
        this.result = result;
    }

    public BluetoothDevice a() {
        return result.getDevice();
    }

    public j b() {
        return new j(result.getScanRecord());
    }

    public int c() {
        return result.getRssi();
    }
}
