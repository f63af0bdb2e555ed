package c.a.a.a.a.a;

import android.bluetooth.le.ScanRecord;

/**
 * Stands for the scanner compat library's scan record under its short name: c() the raw bytes.
 * Hands on to android.bluetooth.le.ScanRecord.
 */
public class j {
    private final ScanRecord record;

    j(ScanRecord record) {
        this.record = record;
    }

    public byte[] c() {
        return record.getBytes();
    }
}
