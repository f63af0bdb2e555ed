/*
 * Robolectric tests of the background tracking service, the Bluetooth refresher and the cloud
 * records, using a FakeXupoTag, the location shadow and a database tree read through reflection.
 * Before each test the static state of the database, the data manager, the service and the
 * refresher is reset, and the clock is set to wall time. The SDK is then started, a user signed
 * in, and one tag scanned, connected, named and added. startHome opens home and starts the service
 * the way the system would. Tests then advance the main looper to run service passes and read
 * events, states and records back by path.
 */
package com.calratra.xupo_android_app.backgroundService;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.SystemClock;

import com.calratra.xupo_android_app.LocalSettings;
import com.calratra.xupo_android_app.R;
import com.calratra.xupo_android_app.SplashActivity;
import com.calratra.xupo_android_app.home.CallIt;
import com.calratra.xupo_android_app.home.HomeActivity;
import com.calratra.xupo_android_app.home.XupoDataManager;
import com.calratra.xupo_android_app.logger.BatteryRecord;
import com.calratra.xupo_android_app.logger.LocationRecord;
import com.calratra.xupo_android_app.logger.SignalRecord;
import com.calratra.xupo_android_app.logger.UserRecord;
import com.calroren.sdk.FakeXupoTag;
import com.calroren.sdk.LupoDevice;
import com.calroren.sdk.LupoManager;
import com.calroren.sdk.SdkHost;
import com.calroren.sdk.callback.ScanListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.perf.FirebasePerformance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The background service, the Bluetooth refresher and the cloud records. The app's classes are
 * instrumented so their clock is Robolectric's (set to now), moved by idling.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.calratra.xupo_android_app")
public class BackgroundJobsTest {
    /**
     * Ids of the saved tag and of a second tag used in the community, signal-history and multi-tag
     * cases.
     */
    static final String ID = "0A0B0C0D0E01", OTHER = "0A0B0C0D0E02";
    final Application app = RuntimeEnvironment.getApplication();
    FakeXupoTag tag;
    LupoDevice xupo;
    /**
     * Set by startHome on the first start of XupoUpdaterService; null until then.
     */
    XupoUpdaterService service;

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A tag scanned as the add wizard finds it. */
    static LupoDevice scan(FakeXupoTag tag) {
        // found.get(0) is the first device reported, so the scan must find at least one device.
        List<LupoDevice> found = new ArrayList<>();
        tag.inRange();
        LupoManager.getInstance().startScan(new ScanListener() {
            @Override public void onDeviceFound(LupoDevice device) { found.add(device); }
            @Override public void onScanStopped() { }
        });
        idle(0);
        LupoManager.getInstance().stopScan();
        return found.get(0);
    }

    /** The SDK started as the launcher starts it, a signed-in user and a tag added as the add wizard adds it. */
    @Before public void savedTagInRange() throws Exception {
        // Robolectric's clock starts at a fixed value; moving it to wall time makes timestamps
        // derived from it look current.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Nulling the static root empties the database tree between tests.
        ReflectionHelpers.setStaticField(Class.forName("com.google.firebase.database.LocalTree"), "root", null);
        // These static lists keep growing across tests, so each one gets a new empty list.
        for (String list : new String[] {"signalHistory", "pendingLocations", "lostDeviceIds"})
            ReflectionHelpers.setStaticField(XupoDataManager.class, list, new ArrayList<>());
        ReflectionHelpers.setStaticField(XupoDataManager.class, "lastBattery", null);
        // Only keepRunning is set true; foreground and locationConnected start false.
        for (String flag : new String[] {"keepRunning", "foreground", "locationConnected"})
            ReflectionHelpers.setStaticField(XupoUpdaterService.class, flag, flag.equals("keepRunning"));
        ReflectionHelpers.setStaticField(XupoUpdaterService.class, "apiClient", null);
        // lastRefreshTime is static, so it is set to the same value before every test.
        ReflectionHelpers.setStaticField(BluetoothRefresher.class, "lastRefreshTime", -1437 * 10 * 1000L);
        // CallIt is queried statically, so a call that an earlier test left running is stopped
        // first.
        if (CallIt.isCalling()) CallIt.stopCallIt();
        SdkHost.prepare(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Registers the default alarm sound with the media player shadow as 1000 ms long with no
        // preparation delay, so playing it does not fail.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        ReflectionHelpers.setStaticField(SplashActivity.class, "sdkReady", false);
        SplashActivity.initSdk();
        idle(0);
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@mail.example", "secret1");
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ann@mail.example", "secret1");
        tag = new FakeXupoTag("AA:00:00:00:00:01", ID, 0x14);
        // The first battery report and the first battery record both check this 2900.
        tag.battery = 2900;
        xupo = scan(tag);
        xupo.connect();
        idle(1200);
        xupo.setName("Keys");
        LocalSettings.saveSettings(ID, "Keys", "blue", 0, true, true, true);
        LupoManager.getInstance().addDevice(xupo);
        // Puts the phone's last fix at latitude 51.5, which is the value the dropped-tag and
        // community checks expect.
        here(51.5, -0.12);
    }

    /** Home opened: it asks for the service, which the host creates and starts; its loop runs a first pass. */
    ActivityController<HomeActivity> startHome() {
        LocalSettings.setFirstRun(false);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        Intent started;
        // Only the first start of XupoUpdaterService creates an instance; other start requests are
        // drained and ignored.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(XupoUpdaterService.class.getName()) && service == null) {
                service = Robolectric.setupService(XupoUpdaterService.class);
                service.onStartCommand(started, 0, 1);
            }
        }
        idle(3100);
        return home;
    }

    void here(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(SystemClock.uptimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    static void push(String path, Object record) {
        // push() gives each record its own child key, so records pile up under the path rather
        // than replace each other.
        FirebaseDatabase.getInstance().getReference(path).push().setValue(record);
    }

    /** The database stand-in's value at the path. */
    static Object at(String path) {
        return ReflectionHelpers.callStaticMethod(BackgroundJobsTest.class.getClassLoader(),
                "com.google.firebase.database.LocalTree", "read", ReflectionHelpers.ClassParameter.from(String.class, path));
    }

    /** One field of each record under the path, oldest first. */
    static List<Object> field(String path, String name) {
        List<Object> values = new ArrayList<>();
        Object records = at(path);
        // Each child under the path is read as a map of record fields; a path with nothing stored
        // gives an empty list.
        if (records != null) for (Object record : ((Map<?, ?>) records).values()) values.add(((Map<?, ?>) record).get(name));
        return values;
    }

    NotificationManager notices() { return app.getSystemService(NotificationManager.class); }

    static List<Object> events() { return field("eventRecords/" + ID, "event"); }

    static List<Object> states() { return field("signalRecords/" + ID, "state"); }

    /**
     * values must not be empty, or get(-1) throws.
     */
    static Object last(List<Object> values) { return values.get(values.size() - 1); }

    @Test public void homeStartsTheServiceWhichReportsAndSavesWhereTheTagDropped() {
        startHome();
        assertTrue(XupoUpdaterService.isRunning());
        assertEquals("Xupo is running", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());
        ShadowAlarmManager.ScheduledAlarm restart = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(XupoUpdaterService.class.getName(), shadowOf(restart.operation).getSavedIntent().getComponent().getClassName());
        // The restart alarm must fall 20 minutes (1,200,000 ms) after now, give or take 5 seconds.
        assertEquals(20 * 60000, restart.triggerAtTime - SystemClock.uptimeMillis(), 5000);
        // The first pass reports the 2900 mV set in setup and stores one battery record and one
        // CONNECTED state.
        assertTrue(events().contains(" FIRST BATTERY REPORT: 2900mV."));
        assertEquals(asList(2900L), field("batteryRecords/" + ID, "currentBattery"));
        assertEquals(asList("CONNECTED"), states());

        // After the drop, 1.5 seconds let the service record the disconnect and store the phone's
        // fix, 51.5, as the tag's location, locally and in its history.
        tag.drop();
        idle(1500);
        assertTrue(events().contains("DISCONNECTED"));
        assertEquals("DISCONNECTED", last(states()));
        assertEquals(51.5, LocalSettings.loadLat(ID), 0);
        assertTrue(LocalSettings.isLocationSaved(ID));
        assertEquals(asList(51.5), field("locationHistory/" + ID, "latitude"));

        // Bluetooth being off shows up as a state of its own on the next pass.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        idle(1500);
        assertEquals("BLUETOOTH DISABLED", last(states()));
    }

    @Test public void keepItOffLeavesForegroundModeAndClosingHomeStopsTheService() {
        ActivityController<HomeActivity> home = startHome();
        // Turning the service setting off and cycling home is enough to leave foreground mode and
        // cancel the restart alarm.
        LocalSettings.setServiceEnabled(false);
        home.pause().resume();
        idle(1500);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());

        home.pause().stop().destroy();
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The shadow only records stopSelf and does not call onDestroy, so it is called here to
        // reach the App Closed state.
        service.onDestroy();
        assertEquals("App Closed", last(states()));
    }

    @Test public void withTheAppClosedTheButtonTogglesCallItAndVolumeDownStopsIt() {
        // Home is destroyed first, so the button press is handled with the app closed.
        startHome().pause().stop().destroy();
        idle(1500);
        tag.pressButton();
        idle(0);
        assertTrue(CallIt.isCalling());
        assertEquals("BUTTON PRESS (Call ON)", last(events()));
        // A volume change broadcast, keyed by the app's volumeStream string, stops the running
        // call.
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION").putExtra(app.getString(R.string.volumeStream), 5));
        idle(0);
        assertFalse(CallIt.isCalling());

        // A new home is opened so the test can check that the button still starts a call while the
        // app is open.
        Robolectric.buildActivity(HomeActivity.class).setup();
        idle(0);
        tag.pressButton();
        idle(0);
        assertTrue(CallIt.isCalling());
    }

    @Test public void communityScansReportANearbyLostTagAndALostTagTakesItsNewerPlace() throws Exception {
        // Another user's lost record for the second tag, which is saved and in range, is what the
        // community scan reports against.
        LocationRecord theirs = new LocationRecord(OTHER);
        theirs.setLost(true);
        theirs.setUserId("bob");
        push("locationHistory/" + OTHER, theirs);
        FakeXupoTag other = new FakeXupoTag("AA:00:00:00:00:02", OTHER, 0x14);
        other.saved = true;
        other.inRange();
        startHome();
        // The own tag is marked lost, and a lost sighting is pushed at latitude 48.85 with
        // timestamp 1000. The local settings must take that place and time and post the update
        // notification.
        LocalSettings.setLost(ID, true);
        LocationRecord seen = new LocationRecord(ID);
        seen.setLost(true);
        seen.setLatitude(48.85);
        seen.setTimestamp(1000);
        push("locationHistory/" + ID, seen);
        // Real sleeps between looper passes give work done on other threads time to finish.
        for (int pass = 0; pass < 3; pass++) {
            idle(1500);
            Thread.sleep(200);
        }
        idle(0);
        assertEquals(48.85, LocalSettings.loadLat(ID), 0);
        assertEquals(1000, LocalSettings.loadTime(ID));
        Notification updated = shadowOf(notices()).getNotification(957384602);
        assertEquals("Keys has updated", shadowOf(updated).getContentTitle());
        LocalSettings.setLost(ID, false);

        // After five minutes of looper time the second tag's history holds the pushed record,
        // which has no latitude (0.0), and a new record at the phone's 51.5, both lost.
        idle(300000);
        assertEquals(asList(0.0, 51.5), field("locationHistory/" + OTHER, "latitude"));
        assertEquals(asList(true, true), field("locationHistory/" + OTHER, "lost"));
    }

    @Test public void aLostTagThatReconnectsAndALowBatteryEachNotifyOnce() {
        BatteryRecord first = new BatteryRecord();
        // The timestamp is in seconds, 30 days (2,592,000 s) before now.
        first.setTimestamp(SystemClock.uptimeMillis() / 1000 - 30 * 86400);
        push("batteryRecords/" + ID, first);
        startHome();
        tag.battery = 2050;
        tag.drop();
        // Twenty seconds after the drop the tag is marked lost. Reconnecting must post the found
        // notification and, since the battery is now 2050, a low-battery foreground notification
        // with id 2.
        idle(20000);
        LocalSettings.setLost(ID, true);
        tag.inRange();
        idle(3000);
        Notification found = shadowOf(notices()).getNotification(957384602);
        assertEquals("Keys has connected!", shadowOf(found).getContentTitle());
        Notification low = shadowOf(service).getLastForegroundNotification();
        assertEquals(2, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Keys battery low", shadowOf(low).getBigContentTitle());

        tag.drop();
        idle(20000);
        tag.inRange();
        idle(3000);
        // A second drop and reconnect leave the same low-battery notification object and only one
        // MARKED FOUND event, so each notice fires once.
        assertSame(low, shadowOf(service).getLastForegroundNotification());
        assertEquals(1, events().stream().filter("MARKED FOUND"::equals).count());
    }

    @Test public void repairFromTheHomeMenuCyclesWifiAndBluetoothAndGattReportsNameTheParts() {
        ActivityController<HomeActivity> home = startHome();
        // Repair turns Bluetooth off at once and back on within 1.3 seconds and records B/T
        // REFRESH. It also logs both WiFi states and the GATT layout by name.
        shadowOf(home.get()).clickMenuItem(R.id.Repair);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        idle(1300);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals("B/T REFRESH", last(events()));
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) log.append(item.msg).append('\n');
        assertTrue(log.toString().contains("WiFi Enabled: false\n"));
        assertTrue(log.toString().contains("WiFi Enabled: true\n"));
        assertTrue(log.toString().contains("Primary Service: S3 - Xupo Service\n"));
        assertTrue(log.toString().contains("Characteristic: Button Notification Characteristic Properties: Notify Property\nDescriptor: Client config\n"));
    }

    @Test public void theUserRecordGoesUpAndComesBackWithTheSavedTags() {
        String user = FirebaseAuth.getInstance().getCurrentUser().getUid();
        UserRecord saved = new UserRecord(user);
        saved.setPerkPoints(120);
        saved.setSnapItUnlocked(true);
        // The user record is written before home starts, so its points and unlocks are read back
        // into the local settings.
        FirebaseDatabase.getInstance().getReference("userData").child(user).setValue(saved);
        LocalSettings.incrementFindItCounter();
        startHome();
        assertEquals(120, LocalSettings.getPointCount());
        assertTrue(LocalSettings.isSnapItUnlocked());
        assertFalse(LocalSettings.isTrackItUnlocked());
        assertEquals(1L, at("userData/" + user + "/findCount"));
        assertEquals(120L, at("userData/" + user + "/perkPoints"));
        assertEquals("Keys", at("userData/" + user + "/SavedXupo/" + ID));

        // With no device left, the uploaded SavedXupo map holds only the None entry.
        LupoManager.getInstance().removeDevice(xupo);
        XupoUpdaterService.uploadUserRecord();
        assertEquals(Map.of("None", "N/A"), at("userData/" + user + "/SavedXupo"));
    }

    @Test public void batteryReportsTellLossUnchangedAndGainAndABigDropIsRecorded() {
        // A last battery of 3000 mV one hour (3600 s) ago against a report of 2700 gives "lost
        // 300mV over 60 minutes" and one battery_drop trace.
        LocalSettings.saveLastBat(ID, 3000);
        LocalSettings.saveLastBatTime(ID, SystemClock.uptimeMillis() / 1000 - 3600);
        tag.battery = 2700;
        // Traces are counted before the run, so the final check is for an increase of exactly one.
        long drops = FirebasePerformance.getTraces().stream().filter(t -> t.getName().equals("battery_drop")).count();
        startHome();
        // Zeroing lastBatteryReport lets the next pass report again at once. Each report compares
        // with the previous one, 2700 to 2700 and then 2700 to 2800, which is 1.5 seconds apart
        // and so 0 minutes.
        ReflectionHelpers.setField(service, "lastBatteryReport", 0L);
        idle(1500);
        tag.battery = 2800;
        ReflectionHelpers.setField(service, "lastBatteryReport", 0L);
        idle(1500);
        List<Object> reports = new ArrayList<>(events());
        reports.removeIf(event -> !((String) event).startsWith(" BATTERY"));
        assertEquals(asList(" BATTERY REPORT: 2700mV, lost 300mV over 60 minutes.",
                " BATTERY REPORT: 2700mV, Battery level unchanged over 0 minutes.",
                " BATTERY REPORT: 2800mV, gained 100mV over 0 minutes."), reports);
        assertEquals(drops + 1, FirebasePerformance.getTraces().stream().filter(t -> t.getName().equals("battery_drop")).count());
    }

    @Test public void signalLevelsFollowTheRssiAndTheHistoryKeepsTheLatestSeven() {
        startHome();
        Map<String, String> levels = ReflectionHelpers.getField(service, "signalLevels");
        // Going by the expected values, above -60 is HIGH, above -85 is MEDIUM and anything else
        // is LOW, so -60 and -85 fall to the lower level.
        for (int rssi : new int[] {-59, -60, -85}) {
            tag.rssi = rssi;
            idle(1500);
            assertEquals(rssi > -60 ? "HIGH" : rssi > -85 ? "MEDIUM" : "LOW", levels.get(ID));
        }

        for (int time = 1; time <= 9; time++) {
            SignalRecord record = new SignalRecord();
            record.setDeviceId(OTHER);
            // Signals alternate between -99 and -100 by timestamp parity. Each record is saved
            // twice with timestamps 1 to 9, and the history keeps seven, timestamps 3 to 9 once
            // each.
            record.setSignal(-100 + time % 2);
            record.setTimestamp(time);
            XupoDataManager.saveSignal(record);
            XupoDataManager.saveSignal(record);
        }
        assertEquals(7, XupoDataManager.getSignalCount(OTHER));
        XupoDataManager.sendSignals(OTHER);
        assertEquals(asList(3L, 4L, 5L, 6L, 7L, 8L, 9L), field("signalRecords/" + OTHER, "timestamp"));
        // No state was set on these records, yet the sent records carry one.
        assertEquals(asList("CONNECTED", "DISCONNECTED"), field("signalRecords/" + OTHER, "state").subList(0, 2));
    }

    @Test public void bluetoothIsResetOnlyWhenMoreThanOneTagIsDownAtMostEveryFourHours() {
        // One dropped tag alone does not call for a reset; a second added tag that is also down
        // does.
        tag.drop();
        idle(0);
        assertFalse(BluetoothRefresher.shouldResetBluetooth());
        FakeXupoTag second = new FakeXupoTag("AA:00:00:00:00:02", OTHER, 0x14);
        LupoDevice away = scan(second);
        second.drop();
        LupoManager.getInstance().addDevice(away);
        assertTrue(BluetoothRefresher.shouldResetBluetooth());

        // After a refresh, a reset stays blocked until the clock is four hours ahead.
        BluetoothRefresher.refreshBluetooth();
        idle(1300);
        assertFalse(BluetoothRefresher.shouldResetBluetooth());
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 4 * 3600000);
        assertTrue(BluetoothRefresher.shouldResetBluetooth());
    }

    @Test public void aNearbyTagsLostRecordIsQueuedOnceWithWhereThePhoneIsAndWhenItWasSeen() {
        startHome();
        LocationRecord found = new LocationRecord(OTHER);
        found.setUserId("bob");
        push("locationHistory/" + OTHER, found);
        // A record that is not lost is only read: after the flush its history still holds just the
        // pushed entry.
        XupoDataManager.loadLostRecord(OTHER, 1234);
        idle(0);
        XupoDataManager.flushPendingLocations();
        assertEquals(1, field("locationHistory/" + OTHER, "lost").size());

        LocationRecord lost = new LocationRecord(OTHER);
        lost.setLost(true);
        lost.setUserId("bob");
        lost.setFirmwareVersion(20);
        push("locationHistory/" + OTHER, lost);
        XupoDataManager.loadLostRecord(OTHER, 1234);
        idle(0);
        // Two calls for the same lost tag queue one record. The history ends with three entries,
        // and the last one holds the phone's latitude, the first call's time 1234, the owner's
        // user id and firmware 20.
        XupoDataManager.loadLostRecord(OTHER, 5678);
        idle(0);
        XupoDataManager.flushPendingLocations();
        String path = "locationHistory/" + OTHER;
        assertEquals(asList(true, 51.5, 1234L, "bob", 20L), asList(last(field(path, "lost")), last(field(path, "latitude")),
                last(field(path, "timestamp")), last(field(path, "userId")), last(field(path, "firmware"))));
        assertEquals(3, field(path, "lost").size());
    }
}
