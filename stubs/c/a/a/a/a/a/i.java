package c.a.a.a.a.a;

import android.bluetooth.le.ScanFilter;

/**
 * Stands for the scanner compat library's scan filter under its short name. Holds an
 * android.bluetooth.le.ScanFilter.
 */
public class i {
    final ScanFilter filter;

    i(ScanFilter filter) {
        this.filter = filter;
    }

    /**
     * Stands for the filter builder: a(name) setDeviceName, a() build.
     */
    public static class a_2 {
        private final ScanFilter.Builder builder = new ScanFilter.Builder();

        public a_2 a(String deviceName) {
            builder.setDeviceName(deviceName);
            return this;
        }

        public i a() {
            return new i(builder.build());
        }
    }
}
