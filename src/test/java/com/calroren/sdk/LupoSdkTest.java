/*
 * Drives the SDK's public jobs end to end on Robolectric's paused main looper, with FakeXupoTag
 * answering as the tag. setUp prepares the host and calls start, which initializes LupoManager;
 * calling start again models an app restart. SDK callbacks and listeners append to heard, so
 * assertions check both what happened and in what order. Time moves only through idle or runUntil,
 * which lets a test cut in between steps, such as disconnecting before an answer is delivered. The
 * later tests check PacketParser, BleUtils, WriteCharacteristicTask, Loggly posting and storage
 * directly.
 */
package com.calroren.sdk;

import static android.bluetooth.BluetoothProfile.STATE_CONNECTED;
import static android.bluetooth.BluetoothProfile.STATE_DISCONNECTED;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

import com.calroren.sdk.callback.*;
import com.calroren.sdk.listener.*;
import com.calroren.sdk.log.LogglyLogger;
import com.calroren.sdk.service.Task;
import com.calroren.sdk.service.TaskRunner;
import com.calroren.sdk.task.WriteCharacteristicTask;
import com.calroren.sdk.util.BleUtils;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCloseGuard;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.TimeUnit;

/** The SDK's jobs as the app joins them, against FakeXupoTag, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LupoSdkTest {
    /**
     * The default tag's address and advertised id; the other tags differ only in the last byte.
     */
    static final String A1 = "AA:00:00:00:00:01", ID = "0A0B0C0D0E01";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Strings name events and Booleans are command results; tests clear it before the part they
     * check.
     */
    final List<Object> heard = new ArrayList<>();
    /**
     * Records only the success flag of each command callback.
     */
    final DeviceCallback result = (device, ok) -> heard.add(ok);
    LupoManager manager;

    @Before public void setUp() {
        SdkHost.prepare(app);
        start();
    }

    void start() {
        LupoManager.initialize(app, new ServiceCallback() {
            @Override public void onConnected() { heard.add("sdk up"); }
            @Override public void onDisconnected() { heard.add("sdk down"); }
        });
        // Lets the service connection callback run, adding "sdk up" to heard, before the instance
        // is fetched.
        idle(0);
        manager = LupoManager.getInstance();
    }

    static void idle(long millis) {
        // Advances the paused main looper's clock and runs every task due by then; idle(0) runs
        // only what is already due, such as the fake's posted answers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Scans as the add wizard does: the unpaired tags found, by id. */
    Map<String, LupoDevice> scan() {
        Map<String, LupoDevice> found = new HashMap<>();
        manager.startScan(new ScanListener() {
            @Override public void onDeviceFound(LupoDevice device) { found.put(device.getDeviceId(), device); }
            @Override public void onScanStopped() { heard.add("scan stopped"); }
        });
        idle(0);
        return found;
    }

    /**
     * Runs one task at a time until the condition holds, so a test can act at an exact point in a
     * callback chain; it returns at once if the condition already holds.
     */
    static void runUntil(java.util.function.BooleanSupplier done) {
        while (!done.getAsBoolean()) shadowOf(Looper.getMainLooper()).runOneTask();
    }

    LupoDevice connect(FakeXupoTag tag) {
        tag.inRange();
        LupoDevice device = scan().get(tag.id);
        manager.stopScan();
        // Cleared after the scan so that only connection events remain; 1200 ms of looper time
        // then lets the connect complete.
        heard.clear();
        device.setConnectionListener(new DeviceStateListener() {
            @Override public void onConnecting(LupoDevice d) { heard.add("connecting"); }
            @Override public void onConnected(LupoDevice d) { heard.add("connected"); }
            @Override public void onDisconnected(LupoDevice d) { heard.add("disconnected"); }
            @Override public void onDisconnecting(LupoDevice d) { heard.add("disconnecting"); }
        });
        device.connect();
        idle(1200);
        return device;
    }

    @Test public void scanReportsUnpairedTagsAndKeepsPairedIdsForAfterStopScan() {
        // Tag 1 is unsaved, tag 2 advertises saved, tag 3 has another name and advertises only
        // after the scan starts, and tag 4 uses the version-17 layout; only tag 1 is reported.
        new FakeXupoTag(A1, ID, 0x14).inRange();
        FakeXupoTag paired = new FakeXupoTag("AA:00:00:00:00:02", "0A0B0C0D0E02", 0x14);
        paired.saved = true;
        paired.inRange();
        FakeXupoTag other = new FakeXupoTag("AA:00:00:00:00:03", "0A0B0C0D0E03", 0x14);
        other.name = "Tile";
        new FakeXupoTag("AA:00:00:00:00:04", "0A0B0C0D0E04", 17).inRange();

        Map<String, LupoDevice> found = scan();
        // Its advert reaches the running scan, yet found stays at one entry.
        other.inRange();
        idle(0);
        assertTrue(manager.isScanning());
        assertEquals(Collections.singleton(ID), found.keySet());
        assertEquals(0x14, found.get(ID).getVersion());
        assertSame(app, found.get(ID).getContext());
        // While scanning no paired ids are returned; after stopScan the saved tag's id is.
        assertNull(manager.getAddresses());

        // After 10 s the scan has stopped by itself and told the listener, with no stopScan call.
        idle(10000);
        assertFalse(manager.isScanning());
        assertEquals(asList("sdk up", "scan stopped"), heard);
        manager.stopScan();
        assertEquals(asList("0A0B0C0D0E02"), manager.getAddresses());
    }

    @Test public void connectsAndOnlyADropReconnects() {
        FakeXupoTag tag = new FakeXupoTag(A1, ID, 0x14);
        LupoDevice device = connect(tag);
        assertEquals(STATE_CONNECTED, device.getConnectionState());
        assertEquals(asList("connecting", "connected"), heard);
        device.setDeviceListener(new DeviceListener() {
            @Override public void onButtonPressed(LupoDevice d) { }
            @Override public void onRangeLost(LupoDevice d) { heard.add("range lost"); }
        });

        // The drop reports range lost and disconnected; the SDK's reconnect is then held by the
        // fake until the tag is back.
        tag.drop();
        idle(0);
        assertEquals(STATE_DISCONNECTED, device.getConnectionState());
        tag.inRange();
        // The connected state returns exactly 1000 ms of looper time after inRange: not yet at
        // 999, but at 1000.
        idle(999);
        assertEquals(STATE_DISCONNECTED, device.getConnectionState());
        idle(1);
        assertEquals(STATE_CONNECTED, device.getConnectionState());

        device.disconnect();
        idle(5000);
        // The reconnect passed through connecting and connected, and a disconnect by the app ends
        // with disconnecting and clears the link.
        assertEquals(asList("connecting", "connected", "range lost", "disconnected", "connecting", "connected", "disconnecting"), heard);
        assertNull(device.getGatt());

        device.connect();
        idle(1200);
        tag.drop();
        idle(500);
        device.disconnect(); // before the reconnect queued by the drop
        tag.inRange();
        idle(5000);
        // The reconnect queued by the drop must not revive the link, even with the tag back in
        // range.
        assertNull(device.getGatt());
    }

    @Test public void discoveryGoesOnAfterATagDropsOrIsDisconnectedDuringIt() {
        FakeXupoTag tag = new FakeXupoTag(A1, ID, 0x14).inRange();
        new FakeXupoTag("AA:00:00:00:00:02", "0A0B0C0D0E02", 0x14).inRange();
        Map<String, LupoDevice> found = scan();
        manager.stopScan();
        LupoDevice a = found.get(ID), b = found.get("0A0B0C0D0E02");
        a.connect();
        idle(0);
        tag.drop(); // before its discovery, which then goes unanswered
        // The fake never answers a's discovery, yet b is connected after this, so a lost discovery
        // does not stall the other tag.
        idle(2000);
        tag.inRange();
        b.connect();
        idle(2500);
        assertEquals(asList(STATE_CONNECTED, STATE_CONNECTED), asList(a.getConnectionState(), b.getConnectionState()));

        a.disconnect();
        b.disconnect();
        idle(0);
        a.connect();
        b.connect();
        // Runs tasks only until a's services are listed, so a.disconnect() comes in the middle of
        // discovery.
        runUntil(() -> !a.getGatt().getServices().isEmpty());
        a.disconnect(); // its discovery is answered after it left the service
        idle(2500);
        // b still ends connected although a's discovery answer comes after a left.
        assertEquals(STATE_CONNECTED, b.getConnectionState());
    }

    @Test public void commandsGoOneAtATimeWithTheirBytes() {
        FakeXupoTag tag = new FakeXupoTag(A1, ID, 0x14);
        LupoDevice device = connect(tag);
        heard.clear();
        // Five commands are issued back to back without running the looper.
        device.beep2(result);
        device.startAlarm(result);
        device.stopAlarm(result);
        device.setSavedStatus(true, result);
        device.setCallTune((byte) 1, result);
        // Only the first command has reached the tag; the rest wait until its answer is delivered.
        assertEquals(1, tag.written.size());
        idle(0);
        // Each command's bytes in issue order: beep2 writes 05 01, stopAlarm 02 00 and
        // setCallTune(1) 0E 01.
        assertEquals(asList("0501", "0001", "0200", "0601", "0E01"), tag.written);
        assertEquals(asList(true, true, true, true, true), heard);
        // setSavedStatus(true) marks the device paired.
        assertTrue(device.isPaired());

        device.disconnect();
        device.beep2(result);
        // With no link the beep fails through the callback at once, as the sixth entry of heard,
        // without running the looper.
        assertEquals(false, heard.get(5));

        device.connect();
        idle(1200);
        int sent = tag.written.size();
        device.beep2(result);
        device.disconnect(); // before the beep is answered
        idle(0);
        device.connect();
        idle(1200);
        device.beep2(result);
        idle(0);
        // Exactly two beeps since the reconnect, the unanswered one and the new one, so the
        // unanswered write did not block later commands.
        assertEquals(asList("0501", "0501"), tag.written.subList(sent, tag.written.size()));
    }

    @Test public void aTaskRunnerStartedWithoutArgumentsRunsItsTask() {
        // A proxy Task records each method called and answers true for boolean methods, null
        // otherwise.
        Task task = (Task) Proxy.newProxyInstance(Task.class.getClassLoader(), new Class<?>[] {Task.class}, (proxy, method, args) -> {
            heard.add(method.getName());
            return method.getReturnType() == boolean.class ? true : null;
        });
        heard.clear();
        new TaskRunner(null, task).execute();
        idle(0);
        // With a null first argument the runner still calls execute and then isSuccessful.
        assertEquals(asList("execute", "isSuccessful"), heard);
    }

    @Test public void batteryAndRssiReachTheCallback() throws InterruptedException {
        FakeXupoTag tag = new FakeXupoTag(A1, ID, 0x14);
        // 0x154 needs two bytes, which version 0x14 sends low byte first; the version-0x10 tag
        // below sends one byte, so its value fits in 0x54.
        tag.battery = 0x154;
        tag.rssi = -42;
        LupoDevice device = connect(tag);
        FakeXupoTag older = new FakeXupoTag("AA:00:00:00:00:02", "0A0B0C0D0E02", 0x10);
        older.battery = 0x54;
        LupoDevice olderDevice = connect(older);
        heard.clear();

        device.readLupoValue(result);
        device.readRssi(result);
        olderDevice.readLupoValue(result);
        idle(0);
        assertEquals(asList(true, true, true), heard);
        assertEquals(0x154, device.getDistance());
        assertEquals(-42, device.getRssi());
        assertEquals(0x54, olderDevice.getDistance());

        heard.clear();
        LupoDevice[] loaded = new LupoDevice[1];
        // Built on a worker thread with no link, so both reads below have nothing to read from.
        Thread worker = new Thread(() -> loaded[0] = new LupoDevice(app)); // as saved tags may load
        worker.start();
        worker.join();
        loaded[0].readRssi(null);
        loaded[0].readRssi(result);
        // The null callback is accepted without a throw, and the real one is told false.
        assertEquals(asList(false), heard);
    }

    @Test public void connectingEnablesTheButtonAndAPressReachesTheListeners() {
        FakeXupoTag tag = new FakeXupoTag(A1, ID, 0x14);
        LupoDevice device = connect(tag);
        heard.clear();
        device.setButtonListener(d -> heard.add("button listener"));
        device.setDeviceListener(new DeviceListener() {
            @Override public void onButtonPressed(LupoDevice d) { heard.add("device listener"); }
            @Override public void onRangeLost(LupoDevice d) { }
        });

        // Connecting enabled the button notification, and the device's stored values record it.
        assertTrue(device.toValues().getAsBoolean("lupobuttonnotification"));
        tag.pressButton();
        idle(0);
        // Only the device listener hears the press; the button listener set above is not called.
        assertEquals(asList("device listener"), heard);

        device.disconnect();
        idle(0);
        device.connect();
        // Stops as soon as the state is connected, before the remaining connect steps run.
        runUntil(() -> device.getConnectionState() == STATE_CONNECTED);
        device.disconnect(); // before the button's descriptor write is answered
        idle(0);
        // A descriptor write answered after the disconnect must not bring the link back.
        assertNull(device.getGatt());
    }

    @Test public void savedTagsOutliveARestartAndConnectOnStart() {
        FakeXupoTag tag = new FakeXupoTag(A1, ID, 0x14);
        tag.inRange();
        LupoDevice device = scan().get(ID);
        manager.stopScan();
        device.setName("Keys");
        manager.addDevice(device);
        assertTrue(manager.hasDevice(ID));
        device.setName("Car keys");
        // The name set before addDevice is stored; updateDevice saves the later rename and returns
        // true for a stored device.
        assertTrue(manager.updateDevice(device));

        start();
        // The restart loads the saved tag from storage and connects it within 1200 ms.
        idle(1200);
        LupoDevice saved = manager.getDevices().get(0);
        assertEquals(1, manager.getDevices().size());
        assertEquals("Car keys", saved.getName());
        assertEquals(tag.address, saved.getAddress());
        assertEquals(STATE_CONNECTED, saved.getConnectionState());

        assertTrue(manager.removeDevice(saved));
        assertFalse(manager.hasDevice(ID));
        start();
        assertTrue(manager.getDevices().isEmpty());
        // No Cursor appears among CloseGuard errors, so the storage reads closed their cursors.
        assertFalse(ShadowCloseGuard.getErrors().toString().contains("Cursor"));
    }

    @Test public void logLinesPostToLogglyOnlyWhenEnabled() throws Exception {
        MockWebServer server = new MockWebServer();
        // Two canned answers are queued for the requests below.
        server.enqueue(new MockResponse().setBody("ok"));
        server.enqueue(new MockResponse().setBody("ok"));
        server.start();
        try {
            System.setProperty("loggly.url", server.url("/inputs/").toString());
            // The property is set first so the restarted SDK posts to the mock server.
            start();
            // Sent before enabling, so it must never reach the server.
            LogglyLogger.info("Job", "off");
            LogglyLogger.setEnabled(true);
            // Verbose lines are not posted even when enabled; the other three levels are.
            LogglyLogger.verbose("Job", "never");
            LogglyLogger.info("Job", "i");
            LogglyLogger.debug("Job", "d", "detail");
            LogglyLogger.error("Job", "e");

            Set<String> lines = new HashSet<>();
            for (int i = 0; i < 3; i++) {
                RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
                assertEquals("POST", request.getMethod());
                assertTrue(request.getPath().startsWith("/inputs/xupo-android/tag/android_xupo_"));
                // Collected in a set because the three posts may arrive in any order; the header
                // list prints as [level, tag].
                lines.add(request.getHeaders().values("X-LOGGLY-TAG") + request.getBody().readUtf8());
            }
            assertEquals(new HashSet<>(asList("[info, Job]i", "[debug, Job]d\ndetail", "[error, Job]e")), lines);
            // No fourth request arrives.
            assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS));
            Thread.sleep(700); // two answers read and handed to the callback
            LogglyLogger.info("Job", "again");
            // A sequence number of 1 means the second request on its connection, so the connection
            // was reused.
            assertEquals(1, server.takeRequest(5, TimeUnit.SECONDS).getSequenceNumber()); // on an answered connection
        } finally {
            // Logging is switched off again so later tests post nothing.
            LogglyLogger.setEnabled(false);
            server.shutdown();
        }
    }

    @Test public void packetParserReadsTheLayoutItsVersionSelects() {
        // Records built by scanRecord with the saved flag set: the id is read for the Xupo 0x14,
        // Lupo 0x10 and Lupo 17 records and is null for the Xupo 17, 0x13 and 9 ones.
        PacketParser xupo = parse("Xupo", 0x14);
        assertEquals(ID, xupo.getId());
        assertEquals(0x14, xupo.getVersion());
        assertTrue(xupo.isSaved());
        assertEquals(ID, parse("Lupo", 0x10).getId());
        // The saved flag follows the record's byte, so a record written unsaved reads false.
        assertFalse(new PacketParser(null, FakeXupoTag.scanRecord("Xupo", ID, 0x10, false)).isSaved());
        PacketParser legacy = parse("Lupo", 17);
        assertEquals(ID, legacy.getId());
        assertTrue(legacy.isSaved());
        assertNull(parse("Xupo", 17).getId());
        assertNull(parse("Xupo", 0x13).getId());
        assertNull(parse("Xupo", 9).getId());
    }

    static PacketParser parse(String name, int version) {
        return new PacketParser(null, FakeXupoTag.scanRecord(name, ID, version, true));
    }

    @Test public void bleUtilsFormats() {
        assertEquals("0AFF", BleUtils.toHex(new byte[] {0x0A, (byte) 0xFF}));
        // Bytes are read big-endian: 01 02 is 1 × 256 + 2 = 258.
        assertEquals(258, BleUtils.toInt(new byte[] {1, 2}));
        // A set top bit gives a negative result, so four bytes fill a signed int.
        assertTrue(BleUtils.toInt(new byte[] {(byte) 0x80, 0, 0, 0}) < 0);
        assertEquals("CONNECTED[2]", BleUtils.connectionStateName(2));
        // An unknown state is named with its number rather than failing.
        assertEquals("UNKNOWN STATE[9]", BleUtils.connectionStateName(9));
        UUID battery = GattUuids.CharacteristicUuids.readUuid;
        assertEquals("Battery level: " + battery, BleUtils.uuidName(battery));
        assertTrue(BleUtils.uuidName(UUID.randomUUID()).startsWith("Unknown UUID: "));
    }

    @Test public void onlyWrittenKeys4_6_8ChangeTheDevice() {
        LupoDevice device = new LupoDevice(app);
        // Key 4 sets the accel config to 3 and key 8 the options config to 5; key 6 with a false
        // last argument leaves the device unpaired.
        new WriteCharacteristicTask(device, 1L, (byte) 4, 3, true).run();
        new WriteCharacteristicTask(device, 2L, (byte) 8, 5, true).run();
        new WriteCharacteristicTask(device, 3L, (byte) 6, 1, false).run();
        new WriteCharacteristicTask(device, 4L, (byte) 5, 9, true).run();
        ContentValues values = device.toValues();
        assertEquals(3, (int) values.getAsInteger("lupoaccelconfig"));
        assertEquals(5, (int) values.getAsInteger("lupooptionsconfig"));
        assertFalse(device.isPaired());
        new WriteCharacteristicTask(device, 5L, (byte) 6, 1, true).run();
        assertTrue(device.isPaired());
    }

    @Test public void bluetoothOffDisconnectsSavedTagsAndOnReconnectsThem() {
        LupoDevice device = connect(new FakeXupoTag(A1, ID, 0x14));
        manager.addDevice(device);
        Intent change = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
        // The same Intent is reused; the second putExtra overwrites the state before the second
        // broadcast.
        app.sendBroadcast(change.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle(5000);
        assertNull(device.getGatt());
        // Bluetooth off leaves the saved tag with neither a link nor a device.
        assertNull(device.getDevice());
        app.sendBroadcast(change.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle(1200);
        // Turning Bluetooth on reconnects the saved tag within 1200 ms.
        assertEquals(STATE_CONNECTED, device.getConnectionState());
    }

    @Test public void aDropWhileBluetoothIsOffIsNotRetried() {
        FakeXupoTag tag = new FakeXupoTag(A1, ID, 0x14);
        LupoDevice device = connect(tag);
        // The drop happens while the adapter is disabled, so the SDK must not queue a reconnect
        // for it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        tag.drop();
        idle(0);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        tag.inRange();
        idle(5000);
        // Even after Bluetooth returns and the tag is in range, no link is made.
        assertNull(device.getGatt());
        assertNotEquals(STATE_CONNECTED, device.getConnectionState());
    }

    @Test public void storageHasEmptyAndMissingCases() {
        assertTrue(manager.getDevices().isEmpty());
        assertFalse(manager.hasDevice(ID));
        LupoDevice unsaved = new LupoDevice(app);
        // A device never added can be neither updated nor removed; both calls return false.
        assertFalse(manager.updateDevice(unsaved));
        assertFalse(manager.removeDevice(unsaved));
    }
}
