package c.a.a.a.a.a;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

/**
 * Stands for the scanner compat library's scan callback under its short name: a(type, result) a
 * result, a(code) a failure. Hands on from an android.bluetooth.le.ScanCallback.
 */
public abstract class h {
    final ScanCallback callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            a(callbackType, new k(result));
        }

        @Override
        public void onScanFailed(int errorCode) {
            a(errorCode);
        }
    };

    public void a(int callbackType, k result) {
    }

    public void a(int errorCode) {
    }
}
