/*
 * Simulates a tag at the level of Robolectric's Bluetooth shadows, so the SDK's real scanning and
 * GATT code run unchanged against it. The constructor builds one primary service and registers
 * linkUp as the device's connection interceptor. linkUp wraps the SDK's GattCallback in an inner
 * callback that records or alters each answer before reposting it on the main looper. inRange()
 * replaces the tag's single advert in the shadow scanner and releases any connect held while out
 * of range. Tests must run the looper before any answer arrives, and may set the public fields
 * before the next advert or read.
 */
package com.calroren.sdk;

import static android.bluetooth.BluetoothGattCharacteristic.*;
import static com.calroren.sdk.GattUuids.CharacteristicUuids.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.*;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.calroren.sdk.GattUuids.ExtendedUuids.SettingUuids;
import com.calroren.sdk.util.BleUtils;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.*;

/**
 * Stands in for the Xupo tag (the Bluetooth LE key tag) through Robolectric's Bluetooth shadows.
 * In range it advertises a scan record in the layout PacketParser reads for its version (17: the
 * legacy "Lupo" layout, else the Xupo one) and takes GATT connections: the Xupo service is
 * discovered, commands are written (kept in written, as hex), the battery value (B021) and RSSI
 * are read, client config descriptors are written, and pressButton() notifies the button. Answers
 * come later on the main looper, as a device's would. drop() leaves range; a connect then waits
 * until inRange() again. Call SdkHost.prepare first.
 */
public class FakeXupoTag {
    /**
     * id must be exactly 12 hex digits: scanRecord parses it two digits at a time, so
     * "0A0B0C0D0E01" becomes the bytes 0A 0B 0C 0D 0E 01.
     */
    public final String address, id; // id: the six id bytes as 12 hex digits
    public final int version;
    public String name;
    public boolean saved;            // advertised; a saved-status write sets it and advertises it anew
    public int battery = 2950;       // mV, a healthy battery; one byte before version 0x14, two (little-endian) from it
    public int rssi = -60;
    /**
     * Every characteristic write in arrival order as upper-case hex, e.g. "0501"; tests compare
     * slices of it to check both the bytes and the order of commands.
     */
    public final List<String> written = new ArrayList<>();

    private final BluetoothDevice device;
    /**
     * The one service offered to every link, so each connection sees the same characteristic and
     * descriptor objects.
     */
    private final BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    /**
     * Every answer is posted here rather than given on the caller's stack, so nothing reaches the
     * SDK until a test runs the main looper.
     */
    private final Handler air = new Handler(Looper.getMainLooper());
    /**
     * The latest link; pressButton and drop act on it only while the shadow reports it connected.
     */
    private BluetoothGatt gatt;
    /**
     * The SDK's own callback taken from the latest link, kept so pressButton can notify it
     * directly.
     */
    private BluetoothGattCallback phone;
    /**
     * The advert now held by the shadow scanner, kept so inRange and drop can remove exactly this
     * entry.
     */
    private ScanResult advert;
    /**
     * Gates whether a connected state is delivered at once and whether service discovery is
     * answered at all.
     */
    private boolean near;
    /**
     * A connected-state answer withheld while out of range; inRange posts it once and then clears
     * it.
     */
    private Runnable heldConnect;

    public FakeXupoTag(String address, String id, int version) {
        this.address = address;
        this.id = id;
        this.version = version;
        name = version == 17 ? "Lupo" : "Xupo";
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // Every connectGatt to this address is routed to linkUp, which is where each new link is
        // wired to the fake.
        shadowOf(device).setGattConnectionInterceptor(this::linkUp);
        // Write-only characteristics for commands, aux and saved status; their writes reach
        // onCharacteristicWrite in the wrapper below.
        for (UUID uuid : new UUID[] {commandUuid, auxUuid, SettingUuids.savedStatusUuid}) {
            service.addCharacteristic(new BluetoothGattCharacteristic(uuid, PROPERTY_WRITE, PERMISSION_WRITE));
        }
        service.addCharacteristic(new BluetoothGattCharacteristic(readUuid, PROPERTY_READ, PERMISSION_READ));
        // The readable characteristic starts empty; onCharacteristicRead sets its value on every
        // read.
        service.getCharacteristic(readUuid).setValue(new byte[0]);
        // Each notifying characteristic gets a client config descriptor for the SDK to write;
        // pressButton checks the button's one.
        for (UUID uuid : new UUID[] {buttonNotifyUuid, distanceNotifyUuid, motionNotifyUuid, xNotifyUuid, yNotifyUuid, zNotifyUuid}) {
            BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(uuid, PROPERTY_NOTIFY, PERMISSION_READ);
            notify.addDescriptor(new BluetoothGattDescriptor(clientConfigUuid, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(notify);
        }
    }

    /** Advertises to running and later scans, and lets a waiting connect complete. */
    public FakeXupoTag inRange() {
        near = true;
        ShadowBluetoothLeScanner scanner = scanner();
        // Removing the previous advert first keeps at most one entry for this tag, so later scans
        // see a changed name or saved flag instead of the old record.
        adverts(scanner).remove(advert);
        final ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(scanRecord(name, id, version, saved)), rssi, 0);
        advert = result;
        scanner.addScanResult(result);
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            // A scan without filters (the scanner library filters in software here) takes every advert.
            if (scan.scanFilters() == null || scan.scanFilters().isEmpty() || scan.scanFilters().stream().anyMatch(filter -> filter.matches(result))) {
                // Delivered with callback type 1, the all-matches type, and posted so it arrives
                // only when the looper runs.
                air.post(() -> scan.scanCallback().onScanResult(1, result));
            }
        }
        // Posted after the adverts, so a held connect completes on the same looper pass that
        // delivers the new scan results.
        if (heldConnect != null) air.post(heldConnect);
        heldConnect = null;
        return this;
    }

    /** Leaves range: the link drops and advertising stops. */
    public void drop() {
        near = false;
        adverts(scanner()).remove(advert);
        // Only a connected link is told of the disconnection, so a second drop, or one before any
        // connect, does nothing further.
        if (gatt != null && shadowOf(gatt).isConnected()) shadowOf(gatt).notifyDisconnection(address);
    }

    /** Notifies a button press, if linked and the phone enabled the button's notification. */
    public void pressButton() {
        BluetoothGattCharacteristic button = service.getCharacteristic(buttonNotifyUuid);
        byte[] config = button.getDescriptor(clientConfigUuid).getValue();
        // Until the phone has written the enable value, a press is lost without any callback.
        if (gatt != null && shadowOf(gatt).isConnected() && Arrays.equals(config, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            button.setValue(new byte[] {1});
            // Captured now so the posted callback reports the link the press happened on, even if
            // gatt is replaced before the looper runs.
            BluetoothGatt link = gatt;
            air.post(() -> phone.onCharacteristicChanged(link, button));
        }
    }

    /** Flags, the name, then manufacturer data: [company,] id, [spare,] saved flag, version. */
    public static byte[] scanRecord(String name, String id, int version, boolean saved) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Two AD structures in length-type-value form: flags (length 2, type 1, value 6), then the
        // complete local name (type 9), whose length byte counts the type plus the name, so "Xupo"
        // gives 5.
        out.writeBytes(new byte[] {2, 1, 6, (byte) (name.length() + 1), 9});
        out.writeBytes(name.getBytes());
        // Manufacturer data (type 0xFF, written as -1): legacy length 10 covers the type, 6 id
        // bytes, the saved flag and 2 version bytes; Xupo length 17 adds two zero company bytes
        // and five spare bytes.
        out.writeBytes(version == 17 ? new byte[] {10, -1} : new byte[] {17, -1, 0, 0});
        for (int i = 0; i < 12; i += 2) out.write(Integer.parseInt(id.substring(i, i + 2), 16));
        if (version != 17) out.writeBytes(new byte[] {0, 0, 0, 0, 0});
        // The version goes big-endian in two bytes, so 0x14 is written 00 14 and 17 is written 00
        // 11.
        out.writeBytes(new byte[] {(byte) (saved ? 1 : 0), (byte) (version >> 8), (byte) version});
        // Zero-padded to 62 bytes; ScanRecord.parseFromBytes stops at the first zero length byte.
        return Arrays.copyOf(out.toByteArray(), 62);
    }

    private static ShadowBluetoothLeScanner scanner() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    }

    private static Set<ScanResult> adverts(ShadowBluetoothLeScanner scanner) {
        // Reaches the shadow's private scanResults set by reflection, giving inRange and drop a
        // live set to remove this tag's advert from.
        return ReflectionHelpers.getField(scanner, "scanResults");
    }

    /** A new GATT connection from the phone: offer the service and answer over the air. */
    private void linkUp(BluetoothGatt newGatt) {
        // Replaces any earlier link, so after a reconnect pressButton and drop act on the newest
        // one.
        gatt = newGatt;
        ShadowBluetoothGatt link = shadowOf(newGatt);
        link.addDiscoverableService(service);
        // Allowing notification on every characteristic lets the SDK's
        // setCharacteristicNotification calls succeed on this link.
        service.getCharacteristics().forEach(link::allowCharacteristicNotification);
        BluetoothGattCallback sdk = phone = link.getGattCallback();
        link.setGattCallback(new BluetoothGattCallback() {
            @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                Runnable answer = () -> sdk.onConnectionStateChange(g, status, state);
                // A connected report while out of range waits in heldConnect for inRange; every
                // other state change, including a disconnection, is posted at once.
                if (state == BluetoothProfile.STATE_CONNECTED && !near) heldConnect = answer;
                else air.post(answer);
            }

            @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
                if (near) air.post(() -> sdk.onServicesDiscovered(g, status)); // a dead link gives no answer
            }

            @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] value = c.getValue();
                written.add(BleUtils.toHex(value));
                // The saved-status characteristic, or on a version-17 tag a command whose first
                // byte is 6, sets saved from the second byte ("0601" sets it true), and the tag
                // readvertises with the new flag.
                if (c.getUuid().equals(SettingUuids.savedStatusUuid) || (version == 17 && value[0] == 6)) {
                    saved = value[1] != 0;
                    inRange();
                }
                // Posted after inRange's scan results, so a running scan sees the new saved flag
                // no later than the SDK sees the write complete.
                air.post(() -> sdk.onCharacteristicWrite(g, c, status));
            }

            @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // Every read, whatever the characteristic, returns the battery: from version 0x14
                // two bytes, low first, so 0x154 gives 54 01; before it only the low byte, so 2950
                // (0x0B86) gives 0x86.
                c.setValue(version >= 0x14 ? new byte[] {(byte) battery, (byte) (battery >> 8)} : new byte[] {(byte) battery});
                air.post(() -> sdk.onCharacteristicRead(g, c, status));
            }

            @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                air.post(() -> sdk.onDescriptorWrite(g, d, status));
            }

            @Override public void onReadRemoteRssi(BluetoothGatt g, int ignored, int status) {
                // The shadow's RSSI argument is replaced by the rssi field, so a test sets the
                // value the SDK reads.
                air.post(() -> sdk.onReadRemoteRssi(g, rssi, status));
            }
        });
        // The wrapper is installed before connect(), so any state change the connect produces
        // already passes through it.
        newGatt.connect();
    }
}
