package c.a.a.a.a.a;

import android.bluetooth.le.ScanSettings;

/**
 * Stands for the scanner compat library's scan settings under its short name. Holds an
 * android.bluetooth.le.ScanSettings.
 */
public class l {
    final ScanSettings settings;

    l(ScanSettings settings) {
        this.settings = settings;
    }

    /**
     * Stands for the settings builder: a(int) setScanMode, a(long) setReportDelay, b(int)
     * setCallbackType, a() build.
     */
    public static class a_2 {
        private final ScanSettings.Builder builder = new ScanSettings.Builder();

        public a_2 a(int scanMode) {
            builder.setScanMode(scanMode);
            return this;
        }

        public a_2 a(long reportDelayMillis) {
            builder.setReportDelay(reportDelayMillis);
            return this;
        }

        public a_2 b(int callbackType) {
            builder.setCallbackType(callbackType);
            return this;
        }

        public l a() {
            return new l(builder.build());
        }
    }
}
