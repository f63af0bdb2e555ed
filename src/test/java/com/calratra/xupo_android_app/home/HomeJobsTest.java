package com.calratra.xupo_android_app.home;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.calratra.xupo_android_app.LocalSettings;
import com.calratra.xupo_android_app.R;
import com.calratra.xupo_android_app.SplashActivity;
import com.calroren.sdk.FakeXupoTag;
import com.calroren.sdk.LupoDevice;
import com.calroren.sdk.LupoManager;
import com.calroren.sdk.SdkHost;
import com.calroren.sdk.callback.ScanListener;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;

import static java.util.Arrays.asList;

/** Home with a saved tag in range: Find It through Say It, Call It, and the tag settings screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    static final String ID = "0A0B0C0D0E01";
    final Application app = RuntimeEnvironment.getApplication();
    FakeXupoTag tag;
    LupoDevice xupo;

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The SDK started as the launcher starts it, and a tag added as the add wizard adds it. */
    @Before public void savedTagInRange() {
        SdkHost.prepare(app);
        ReflectionHelpers.setStaticField(SplashActivity.class, "sdkReady", false);
        SplashActivity.initSdk();
        idle(0);
        FirebaseAuth.getInstance().b("ann@mail.example", "secret1");
        FirebaseAuth.getInstance().a("ann@mail.example", "secret1");
        tag = new FakeXupoTag("AA:00:00:00:00:01", ID, 0x14).inRange();
        LupoManager.getInstance().startScan(new ScanListener() {
            @Override public void onDeviceFound(LupoDevice device) { xupo = device; }
            @Override public void onScanStopped() { }
        });
        idle(0);
        LupoManager.getInstance().stopScan();
        xupo.connect();
        idle(1200);
        LocalSettings.saveSettings(ID, "Keys", "blue", 0, true, true, true);
        LupoManager.getInstance().addDevice(xupo);
    }

    ActivityController<HomeActivity> startHome() {
        LocalSettings.setFirstRun(false);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        idle(0);
        tag.written.clear();
        return home;
    }

    @Test public void sayItFindRingsTheTagUntilTheTimeout() {
        HomeActivity home = startHome().get();
        Intent said = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(asList("Where are my keys")));
        home.onActivityResult(100, Activity.RESULT_OK, said);
        idle(0);
        assertEquals(asList("0001"), tag.written);
        idle(20000);
        assertEquals(asList("0001", "0200"), tag.written);
    }

    @Test public void theTagButtonRingsThePhoneAndVolumeDownStopsIt() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        HomeActivity home = startHome().get();
        tag.pressButton();
        idle(0);
        assertTrue(CallIt.isCalling());
        assertTrue(home.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertFalse(CallIt.isCalling());
    }

    @Test public void aTagTheAlarmCannotReachIsNotRinging() {
        tag.drop();
        idle(0);
        FindIt.toggle(xupo);
        assertFalse(FindIt.isActive(xupo));
        assertTrue(tag.written.isEmpty());
    }

    @Test public void homeReconnectsASavedTagLeftDisconnected() {
        ActivityController<HomeActivity> home = startHome();
        xupo.disconnect();
        idle(1200);
        assertNotEquals(BluetoothProfile.STATE_CONNECTED, xupo.getConnectionState());
        home.pause().resume();
        idle(1200);
        assertEquals(BluetoothProfile.STATE_CONNECTED, xupo.getConnectionState());
    }

    SettingsActivity openSettings(HomeActivity home) {
        shadowOf(home).clickMenuItem(R.id.Settings);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
    }

    @Test public void settingsChangeWhatHomeReadsForTheTagAndRemoveIt() {
        ActivityController<HomeActivity> controller = startHome();
        HomeActivity home = controller.get();
        SettingsActivity settings = openSettings(home);
        EditText name = settings.findViewById(R.id.txtSettingsName);
        assertEquals("Keys", name.getText().toString());
        name.setText("Car keys");
        settings.findViewById(R.id.btnSettingsGreen).performClick();
        ((Switch) settings.findViewById(R.id.swSettingsCallIt)).setChecked(false);
        settings.findViewById(R.id.btnSettingsSave).performClick();
        assertTrue(settings.isFinishing());
        assertEquals("green", LocalSettings.loadColour(ID));
        assertEquals("Car keys", LupoManager.getInstance().getDevices().get(0).getName());

        controller.pause().resume();
        idle(0);
        assertEquals("Car keys", ((TextView) home.findViewById(R.id.txtXupoName)).getText().toString());
        tag.pressButton();
        idle(0);
        assertFalse(CallIt.isCalling());
        assertEquals("Please enable Call it in your settings.", ShadowToast.getTextOfLatestToast());

        settings = openSettings(home);
        settings.findViewById(R.id.btnSettingsRemove).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(settings.isFinishing());
        assertTrue(LupoManager.getInstance().getDevices().isEmpty());
        assertFalse(LupoManager.getInstance().hasDevice(ID));
    }
}
