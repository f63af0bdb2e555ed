/*
 * Robolectric tests for the Check It screen and the Contact Us form. The @Before method starts the
 * SDK, grants location, signs in, marks the first run done, empties the database's eventRecords
 * and fixes the device's ANDROID_ID. Each test sets Bluetooth, network, permission or notification
 * state through shadows, opens CheckActivity and lets its one-second timer run, then reads the
 * five status icons, the pager page, the dialog and the toasts. events() reads back what the
 * screens wrote under the tag's ID.
 */
package com.calratra.xupo_android_app.check_it;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.calratra.xupo_android_app.LocalSettings;
import com.calratra.xupo_android_app.R;
import com.calratra.xupo_android_app.SplashActivity;
import com.calratra.xupo_android_app.home.HomeActivity;
import com.calroren.sdk.FakeXupoTag;
import com.calroren.sdk.LupoDevice;
import com.calroren.sdk.LupoManager;
import com.calroren.sdk.SdkHost;
import com.calroren.sdk.callback.ScanListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Check It (status checks, Bluetooth reset, reset checklist) and Contact Us, for a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class CheckItJobsTest {
    static final String ID = "0A0B0C0D0E01";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by the scan callback in saveTag(), and null in tests that never call it.
     */
    LupoDevice xupo;

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Before public void signedInWithTheSdkStarted() {
        SdkHost.prepare(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ReflectionHelpers.setStaticField(SplashActivity.class, "sdkReady", false);
        SplashActivity.initSdk();
        idle(0);
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@mail.example", "secret1");
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ann@mail.example", "secret1");
        LocalSettings.setFirstRun(false);
        // Emptying the records lets events() and the frequency count see only this test's writes.
        FirebaseDatabase.getInstance().getReference("eventRecords").removeValue();
        // Fixes the value that the mail body prints after "XupoID:".
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
    }

    /** A tag saved as the add wizard saves it. */
    void saveTag() {
        // The fake is not kept; only its presence in range matters, so the scan finds a device.
        new FakeXupoTag("AA:00:00:00:00:01", ID, 0x14).inRange();
        LupoManager.getInstance().startScan(new ScanListener() {
            @Override public void onDeviceFound(LupoDevice device) { xupo = device; }
            @Override public void onScanStopped() { }
        });
        // The scan callback runs here; without it xupo would still be null at addDevice.
        idle(0);
        LupoManager.getInstance().stopScan();
        LupoManager.getInstance().addDevice(xupo);
    }

    void softReset(boolean on) {
        // commit() writes synchronously, so the flag is set before the screen is built; in these
        // tests false leads to the reset dialog and true to the checklist page.
        app.getSharedPreferences("XupoSettings", Context.MODE_PRIVATE).edit().putBoolean("btRefresh", on).commit();
    }

    /** Home's drawer item opens Check It; its checks run and move on after a second. */
    CheckActivity openCheckItFromHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle(0);
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_help, 0);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(CheckActivity.class.getName(), open.getComponent().getClassName());
        return startCheck(open);
    }

    CheckActivity startCheck(Intent open) {
        ShadowToast.reset();
        // A null intent is allowed and means the screen was opened without extras.
        CheckActivity check = Robolectric.buildActivity(CheckActivity.class, open).setup().get();
        // Gives the checks and their one-second timer time to run and act.
        idle(1000);
        return check;
    }

    /**
     * Page 0 holds the status checks and page 1 the reset checklist.
     */
    static int page(CheckActivity check) {
        return ((ViewPager) check.findViewById(R.id.vpCheckIt)).getCurrentItem();
    }

    static String icons(CheckActivity check) {
        String icons = "";
        for (int id : new int[] {R.id.imgCompatStatus, R.id.imgBTStatus, R.id.imgWifiStatus, R.id.imgPermissionsStatus, R.id.imgNoticeStatus}) {
            int drawable = shadowOf(((ImageView) check.findViewById(id)).getDrawable()).getCreatedFromResId();
            // Icons come in the order compat, Bluetooth, Wi-Fi, permissions and notice, so "in out
            // in in in" means only the Bluetooth check failed; any other drawable gives "?".
            icons += drawable == R.drawable.icon_in_range ? "in " : drawable == R.drawable.icon_out_of_range ? "out " : "? ";
        }
        return icons.trim();
    }

    static void assertWentHome(android.app.Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // Going home must also close the screen, not just start home on top of it.
        assertTrue(activity.isFinishing());
    }

    /** The events saved for the tag, as the database keeps them. */
    static List<String> events() {
        final List<String> events = new ArrayList<>();
        // A single read of eventRecords/ID whose result is delivered only when the looper runs.
        FirebaseDatabase.getInstance().getReference("eventRecords").child(ID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) {
                for (DataSnapshot record : snapshot.getChildren()) {
                    // Each record must be a map with an "event" string, or the cast fails.
                    events.add((String) ((Map<?, ?>) record.getValue()).get("event"));
                }
            }
            @Override public void onCancelled(DatabaseError error) { }
        });
        // Without this idle the list would be returned empty.
        idle(0);
        return events;
    }

    @Test public void checkItPassesThenResetsBluetoothAndGoesHome() {
        saveTag();
        softReset(false);
        CheckActivity check = openCheckItFromHome();
        assertEquals("in in in in in", icons(check));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // All five checks passing with btRefresh off leads to the reset offer rather than the
        // checklist.
        assertEquals("Would you like to reset bluetooth?", shadowOf(dialog).getMessage());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        // Confirming turns Bluetooth off at once, shows the toast and logs exactly one reset
        // event.
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals("Resetting Bluetooth, please wait..", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Collections.frequency(events(), "B/T RESET"));
        // After 1600 ms Bluetooth is back on and the screen has gone home.
        idle(1600);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertWentHome(check);
    }

    @Test public void contactUsMailsTheReportWithTheSavedTagsAndGoesHome() {
        saveTag();
        softReset(true);
        CheckActivity check = openCheckItFromHome();
        // With btRefresh on, the passing checks move to the checklist page instead of showing the
        // dialog.
        assertEquals(1, page(check));
        ((CheckBox) check.findViewById(R.id.cbResetBT)).setChecked(true);
        ((CheckBox) check.findViewById(R.id.cbResetXupo)).setChecked(true);
        ((CheckBox) check.findViewById(R.id.cbResetApp)).setChecked(true);
        check.findViewById(R.id.btnSendFeedback).performClick();
        // Three of the four boxes are not enough: the button only toasts and starts nothing.
        assertEquals("Please ensure you have completed the above steps first.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(check).getNextStartedActivity());
        ((CheckBox) check.findViewById(R.id.cbResetPhone)).setChecked(true);
        check.findViewById(R.id.btnSendFeedback).performClick();
        Intent open = shadowOf(check).getNextStartedActivity();
        assertTrue(check.isFinishing());

        ActivityController<ContactUsActivity> controller = Robolectric.buildActivity(ContactUsActivity.class, open).setup();
        ContactUsActivity contact = controller.get();
        // The chosen report type sets the subject suffix, here "Map It", and the prefix of the
        // logged event.
        contact.findViewById(R.id.rbMapit).performClick();
        ((EditText) contact.findViewById(R.id.txtUserFeedback)).setText("The map shows the wrong place");
        contact.findViewById(R.id.btnSaveReport).performClick();
        Intent chooser = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals("Xupo Android App: Report - Map It", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body is the user's text followed by the device lines and the saved tags' IDs in
        // brackets.
        assertEquals("The map shows the wrong place\n\n Xupo Android App v1.0\n Phone: " + Build.MANUFACTURER + " - " + Build.MODEL
                + "\n Android OS: " + Build.VERSION.SDK_INT + "\n XupoID: a1b2c3d4\n Saved Xupo:  [" + ID + "] ",
                mail.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(events().contains("USER REPORT: Map It - The map shows the wrong place"));

        // Coming back to the form after the mail app sends the user home.
        controller.pause().stop().restart().resume();
        assertWentHome(contact);
    }

    @Test public void theReturnButtonStepsBackFromTheChecklistThenGoesHome() {
        softReset(false);
        CheckActivity check = openCheckItFromHome();
        // Declining the reset moves to the checklist page.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals(1, page(check));
        // The first press only steps back a page; the second press leaves for home.
        check.findViewById(R.id.btnReturnFromCheck).performClick();
        assertEquals(0, page(check));
        assertNull(shadowOf(check).getNextStartedActivity());
        check.findViewById(R.id.btnReturnFromCheck).performClick();
        assertWentHome(check);
    }

    @Test public void onlyTheFirstFailingCheckGetsItsToastAndNothingMovesOn() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the real network can be restored later in this test.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        CheckActivity check = startCheck(null);
        // Network, Bluetooth and permissions fail together, yet only one toast appears, and it is
        // the internet one, even though the Bluetooth icon comes earlier in the row.
        assertEquals("in out out out in", icons(check));
        assertEquals("Please enable the internet and try again.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        startCheck(null);
        // With the network back, the next failing check gets the toast.
        assertEquals("Please enable Bluetooth and try again.", ShadowToast.getTextOfLatestToast());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        startCheck(null);
        assertEquals("Please ensure all permissions and location settings are enabled.", ShadowToast.getTextOfLatestToast());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        check = startCheck(null);
        // Notifications off marks only the notice icon; it shows no toast or dialog and leaves the
        // screen on page 0.
        assertEquals("in in in in out", icons(check));
        assertEquals(0, ShadowToast.shownToastCount());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, page(check));
    }

    /** Bluetooth turned on while away: the checks run again on return; leaving within 500 ms of a failing check is no crash. */
    @Test public void returningRerunsTheChecksAndLeavingEarlyShowsNoToast() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ActivityController<CheckActivity> controller = Robolectric.buildActivity(CheckActivity.class).setup();
        idle(1000);
        assertEquals("in out in in in", icons(controller.get()));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Returning runs the checks again, so the Bluetooth icon turns in without a new screen.
        controller.pause().stop().restart().start().resume();
        assertEquals("in in in in in", icons(controller.get()));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ShadowToast.reset();
        // Destroyed before the looper runs, so the timer's failure toast for Bluetooth must not
        // appear.
        Robolectric.buildActivity(CheckActivity.class).setup().pause().stop().destroy();
        idle(1000);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    /** No e-mail app: the toast, and the form stays; with one, the body says no tags are saved. */
    @Test public void withoutSavedTagsTheBodySaysNoneAndWithoutAnEmailAppTheFormStays() {
        ActivityController<ContactUsActivity> controller = Robolectric.buildActivity(ContactUsActivity.class).setup();
        ContactUsActivity contact = controller.get();
        // Makes a start with no matching activity fail, which stands in the test for a phone with
        // no e-mail app.
        shadowOf(app).checkActivities(true);
        contact.findViewById(R.id.btnSaveReport).performClick();
        assertEquals("Please install an E-mail client.", ShadowToast.getTextOfLatestToast());
        // With no mail sent, a pause and resume leave the form open instead of going home.
        controller.pause().resume();
        assertNull(shadowOf(contact).getNextStartedActivity());
        assertFalse(contact.isFinishing());

        shadowOf(app).checkActivities(false);
        contact.findViewById(R.id.btnSaveReport).performClick();
        Intent mail = shadowOf(contact).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Xupo Android App: Report - Find It", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // With no saved tags the body ends in "[None]"; the default report type gives "Find It".
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n XupoID: a1b2c3d4\n Saved Xupo: [None]"));
    }
}
