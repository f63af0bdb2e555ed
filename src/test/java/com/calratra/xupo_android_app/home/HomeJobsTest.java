/*
 * Drives HomeActivity and the screens it opens in Robolectric against fake tags. Setup starts the
 * SDK, signs a user in and saves one in-range tag through a real scan and connect. Each test then
 * starts home and acts through taps, menus, spoken results or tag button presses, using idle to
 * advance the main looper's clock so timed work runs. Tag writes are read from tag.written, which
 * startHome empties so that only writes made after home opened are compared. Static state in the
 * app classes is reset before each test because it outlives a single test.
 */
package com.calratra.xupo_android_app.home;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.calratra.xupo_android_app.CurrentXupoHolder;
import com.calratra.xupo_android_app.LocalSettings;
import com.calratra.xupo_android_app.R;
import com.calratra.xupo_android_app.SplashActivity;
import com.calratra.xupo_android_app.add_device.AddDeviceActivity;
import com.calratra.xupo_android_app.camera.CameraLaunchActivity;
import com.calratra.xupo_android_app.check_it.CheckActivity;
import com.calratra.xupo_android_app.intro.StartActivity;
import com.calratra.xupo_android_app.sign_in.AccountSettingsActivity;
import com.calratra.xupo_android_app.sign_in.SignInActivity;
import com.calratra.xupo_android_app.unlock_it.PerksActivity;
import com.calroren.sdk.FakeXupoTag;
import com.calroren.sdk.LupoDevice;
import com.calroren.sdk.LupoManager;
import com.calroren.sdk.SdkHost;
import com.calroren.sdk.callback.ScanListener;
import com.google.firebase.auth.FirebaseAuth;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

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
import java.util.Set;

import static java.util.Arrays.asList;

/** Home with saved tags: pages, menus, Find It, Call It, Say It, the tutorial and the tag settings screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    /**
     * Device id of the tag saved in setup, and the key that tests use to read or change its stored
     * settings.
     */
    static final String ID = "0A0B0C0D0E01";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The fake tag that tests move in and out of range, press, and read writes from; xupo is the
     * SDK's device for it, and page and CurrentXupoHolder checks compare it by identity.
     */
    FakeXupoTag tag;
    LupoDevice xupo;

    /**
     * Runs every main-looper task due within millis of simulated time; idle(0) runs only what is
     * already due, so timed steps such as the 15 s switch to out of range need the matching wait.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The SDK started as the launcher starts it, and a tag added as the add wizard adds it. */
    @Before public void savedTagInRange() {
        SdkHost.prepare(app);
        // Location is granted before anything starts; only MapItJobsTest exercises a denied grant.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // ShadowMediaPlayer rejects data sources it has no info for, so the default alarm sound is
        // registered as lasting 1000 ms with no preparation delay, which lets the phone ring in
        // the Call It tests.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // These statics keep their values between tests in the same Robolectric sandbox, so each
        // one is reset: sdkReady is cleared before initSdk, current and ringing drop any leftover
        // alarm or ringing tag, and the tutorial flags start unset.
        ReflectionHelpers.setStaticField(SplashActivity.class, "sdkReady", false);
        ReflectionHelpers.setStaticField(AlarmPlayer.class, "current", null);
        ReflectionHelpers.<Set<?>>getStaticField(FindIt.class, "ringing").clear();
        for (String flag : new String[] {"findActive", "callActive", "mapActive", "skipped"}) {
            ReflectionHelpers.setStaticField(TutorialDialog.class, flag, false);
        }
        // idle(0) runs whatever initSdk posted before the tag is scanned.
        SplashActivity.initSdk();
        idle(0);
        // Creates and signs in a user; without one, home sends the user to SignInActivity, as
        // withoutASignedInUserHomeOpensSignIn shows.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@mail.example", "secret1");
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ann@mail.example", "secret1");
        // The tag is put in range before the scan so that save can find it.
        tag = new FakeXupoTag("AA:00:00:00:00:01", ID, 0x14).inRange();
        xupo = save(tag, "Keys", "blue");
    }

    /**
     * Adds a tag the way the add wizard does: it scans until the device with the fake's id is
     * reported, stops the scan, connects, waits 1200 ms of looper time, stores the settings and
     * registers the device with LupoManager. If the scan reports no match within idle(0), found[0]
     * stays null and connect throws a NullPointerException. The fifth settings argument turns Find
     * It on; aTapAsksToEnableFindItWhenOffAndOpensTheMapWhileFar passes false there.
     */
    LupoDevice save(final FakeXupoTag device, String name, String colour) {
        // A one-element array, so the anonymous listener can store the match.
        final LupoDevice[] found = new LupoDevice[1];
        LupoManager.getInstance().startScan(new ScanListener() {
            @Override public void onDeviceFound(LupoDevice scanned) { if (scanned.getDeviceId().equals(device.id)) found[0] = scanned; }
            @Override public void onScanStopped() { }
        });
        idle(0);
        LupoManager.getInstance().stopScan();
        found[0].connect();
        // The same 1200 ms wait the tests use for a reconnect to finish.
        idle(1200);
        LocalSettings.saveSettings(device.id, name, colour, 0, true, true, true);
        LupoManager.getInstance().addDevice(found[0]);
        return found[0];
    }

    /**
     * Starts home with the first-run tutorial off, then empties the tag's write log so assertions
     * see only writes made from this point on.
     */
    ActivityController<HomeActivity> startHome() {
        LocalSettings.setFirstRun(false);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        idle(0);
        tag.written.clear();
        return home;
    }

    /**
     * Pops the next started activity from Robolectric's queue and names it: the component class
     * for an explicit intent, otherwise the action and data, such as ACTION_VIEW with the buy
     * link, or the speech action with null. Each call consumes one intent and throws a
     * NullPointerException when none was started.
     */
    static String next(Activity activity) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        return started.getComponent() == null ? started.getAction() + " " + started.getDataString() : started.getComponent().getClassName();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Returns the resource id the tag image's drawable was created from, so tests compare R.mipmap
     * ids rather than bitmaps.
     */
    static int image(View view) {
        return shadowOf(((ImageView) view.findViewById(R.id.imgXupoFound)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Dispatches a press and a release at the view's centre so its touch handling runs, then idles
     * so any work those events posted runs.
     */
    static void tap(View view) {
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        }
        idle(0);
    }

    /**
     * Feeds home the result a speech recognizer would return, under request code 100, with the one
     * phrase as the only match.
     */
    static void say(HomeActivity home, String words) {
        home.onActivityResult(100, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(asList(words))));
        idle(0);
    }

    /**
     * Finds the page fragment showing the given device, matched by object identity, and returns
     * its view; returns null if no page matches.
     */
    static View page(HomeActivity home, LupoDevice device) {
        for (Fragment page : home.getSupportFragmentManager().getFragments()) {
            if (page instanceof HomeFragment && ((HomeFragment) page).getDevice() == device) return page.getView();
        }
        return null;
    }

    @Test public void homeShowsAPagePerSavedTagWithItsNameAndColourImageForItsSignal() {
        // At -70 the Keys page shows blue image 3, and at -85 the Bag page shows green image 2;
        // idle(6000) gives home time to take these signal readings.
        tag.rssi = -70;
        FakeXupoTag bag = new FakeXupoTag("AA:00:00:00:00:02", "0A0B0C0D0E02", 0x14).inRange();
        bag.rssi = -85;
        LupoDevice bagXupo = save(bag, "Bag", "green");
        HomeActivity home = startHome().get();
        idle(6000);
        View keys = page(home, xupo), second = page(home, bagXupo);
        assertEquals(asList("Keys", "Tap to find Keys", "In range"), asList(text(keys, R.id.txtXupoName), text(keys, R.id.txtHomeTapInstruct), text(keys, R.id.txtRange)));
        assertEquals(R.mipmap.img_xupo_blue_3, image(keys));
        assertEquals("Bag", text(second, R.id.txtXupoName));
        assertEquals(R.mipmap.img_xupo_green_2, image(second));
    }

    @Test public void thePageFollowsTheTagSearchingFarConnectingAndNear() {
        ActivityController<HomeActivity> controller = startHome();
        View home = controller.get().getWindow().getDecorView();
        // Dropping the tag shows Searching… at once; only after 15 s without it does the page say
        // Out of range with image 0, and a return to range shows within 2 s.
        tag.drop();
        idle(0);
        assertEquals("Searching…", text(home, R.id.txtRange));
        idle(15000);
        assertEquals("Out of range", text(home, R.id.txtRange));
        assertEquals(R.mipmap.img_xupo_blue_0, image(home));
        tag.inRange();
        idle(2000);
        assertEquals("In range", text(home, R.id.txtRange));

        // A lost connection is retried when home resumes: Connecting… shows right after resume,
        // and In range shows again after the 1200 ms connect wait.
        xupo.disconnect();
        idle(1200);
        controller.pause().resume();
        idle(0);
        assertEquals("Connecting…", text(home, R.id.txtRange));
        idle(1200);
        assertEquals("In range", text(home, R.id.txtRange));
        assertEquals(BluetoothProfile.STATE_CONNECTED, xupo.getConnectionState());
    }

    @Test public void aRecreatedHomeKeepsTheTagPage() {
        // recreate rebuilds home from saved state; no activity may be started, and the page must
        // still show the tag.
        ActivityController<HomeActivity> controller = startHome().recreate();
        idle(0);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        assertEquals("In range", text(page(controller.get(), xupo), R.id.txtRange));
    }

    @Test public void withoutASignedInUserHomeOpensSignIn() {
        // Once signed out, home starts sign-in and finishes itself.
        FirebaseAuth.getInstance().signOut();
        HomeActivity home = startHome().get();
        assertEquals(SignInActivity.class.getName(), next(home));
        assertTrue(home.isFinishing());
    }

    @Test public void aLowBatteryWarnsWithoutAnEarlierRecord() {
        // 2050 is low enough to raise the warning toast naming the tag while home starts.
        tag.battery = 2050;
        startHome();
        assertEquals("Keys has low battery!", ShadowToast.getTextOfLatestToast());
    }

    @Test public void backClosesTheDrawerThenCollapsesTheButtonsThenLeaves() throws InterruptedException {
        LocalSettings.setSnapItUnlocked(true);
        LocalSettings.setSayItUnlocked(true);
        HomeActivity home = startHome().get();
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // The drawer is opened without animation, so only the close needs frames.
        drawer.openDrawer(GravityCompat.START, false);
        home.onBackPressed();
        idle(1000);
        drawer.computeScroll(); // a drawn frame ends the closing slide
        idle(0);
        assertFalse(home.isFinishing());
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // Holding the camera button reveals the voice button; the first back press then hides it,
        // and a further back press finishes home.
        View camera = home.findViewById(R.id.fabCamera), voice = home.findViewById(R.id.fabVoice);
        camera.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Thread.sleep(600); // the press is timed by the wall clock
        camera.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(View.VISIBLE, voice.getVisibility());
        home.onBackPressed();
        assertFalse(home.isFinishing());
        assertEquals(View.GONE, voice.getVisibility());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test public void withoutTagsTheAddImageOpensTheAddWizard() {
        // With no saved tag, the page shows img_xupo_gone, and clicking that image opens the add
        // wizard.
        LupoManager.getInstance().removeDevice(xupo);
        HomeActivity home = startHome().get();
        assertEquals(R.mipmap.img_xupo_gone, image(home.getWindow().getDecorView()));
        home.findViewById(R.id.imgXupoFound).performClick();
        assertEquals(AddDeviceActivity.class.getName(), next(home));
    }

    @Test public void theDrawerAndMenuOpenTheirScreensAndLogOutSignsOut() {
        HomeActivity home = startHome().get();
        Menu drawer = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
        // items and opened pair by index, so both arrays must keep the same order and length.
        int[] items = {R.id.nav_perks, R.id.nav_acc_settings, R.id.nav_intro, R.id.nav_help, R.id.nav_add_xupo, R.id.nav_buy_now, R.id.nav_faq};
        String[] opened = {PerksActivity.class.getName(), AccountSettingsActivity.class.getName(), StartActivity.class.getName(),
                CheckActivity.class.getName(), AddDeviceActivity.class.getName(), Intent.ACTION_VIEW + " http://localhost/xupo/buy", Intent.ACTION_VIEW + " http://localhost/xupo/faq"};
        for (int i = 0; i < items.length; i++) {
            drawer.performIdentifierAction(items[i], 0);
            assertEquals(opened[i], next(home));
        }
        // With Snap It and Say It locked, both menu items open the perks screen; once unlocked,
        // they open the camera and the speech recognizer.
        shadowOf(home).clickMenuItem(R.id.SnapIt);
        assertEquals(PerksActivity.class.getName(), next(home));
        shadowOf(home).clickMenuItem(R.id.SayIt);
        assertEquals(PerksActivity.class.getName(), next(home));
        LocalSettings.setSnapItUnlocked(true);
        LocalSettings.setSayItUnlocked(true);
        shadowOf(home).clickMenuItem(R.id.SnapIt);
        assertEquals(CameraLaunchActivity.class.getName(), next(home));
        shadowOf(home).clickMenuItem(R.id.SayIt);
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH + " null", next(home));

        // An active Twitter session is set so that logging out can be seen clearing it along with
        // the Firebase user.
        TwitterCore.getInstance().getSessionManager().setActiveSession(new TwitterSession(new TwitterAuthToken("token", "secret")));
        shadowOf(home).clickMenuItem(R.id.action_logout);
        assertEquals(SignInActivity.class.getName(), next(home));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(TwitterCore.getInstance().getSessionManager().getActiveSession());
    }

    @Test public void tappingTheTagImageRingsTheTagAndEveryThirdRingOffersAShare() {
        HomeActivity home = startHome().get();
        View image = home.findViewById(R.id.imgXupoFound);
        // Tap 1 writes 0001 and changes the instruction text; tap 2 appends 0200.
        tap(image);
        assertEquals(asList("0001"), tag.written);
        assertEquals("Ringing your Xupo, tap to stop", text(home.getWindow().getDecorView(), R.id.txtHomeTapInstruct));
        tap(image);
        assertEquals(asList("0001", "0200"), tag.written);
        // Taps 3 to 5 ring, stop and ring again; the share chooser appears only on tap 5, the
        // third ring, and wraps a text containing the tag name and #Xupo and ending with the buy
        // link.
        tap(image);
        tap(image);
        assertNull(shadowOf(home).getNextStartedActivity());
        tap(image);
        Intent share = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        String message = share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(message, message.contains("Keys") && message.contains("#Xupo") && message.endsWith(" http://localhost/xupo/buy"));
    }

    @Test public void aTapAsksToEnableFindItWhenOffAndOpensTheMapWhileFar() {
        // A fifth argument of false turns Find It off, so the tap writes nothing and asks the user
        // to enable it. After 15 s out of range, a tap opens the map for this same device, passed
        // through CurrentXupoHolder.
        LocalSettings.saveSettings(ID, "Keys", "blue", 0, false, true, true);
        HomeActivity home = startHome().get();
        View image = home.findViewById(R.id.imgXupoFound);
        tap(image);
        assertTrue(tag.written.isEmpty());
        assertEquals("Please enable Find it in your settings.", ShadowToast.getTextOfLatestToast());
        tag.drop();
        idle(15000);
        tap(image);
        assertEquals(MapViewActivity.class.getName(), next(home));
        assertSame(xupo, CurrentXupoHolder.getXupo());
    }

    @Test public void sayItFindRingsTheTagUntilTheTimeout() {
        HomeActivity home = startHome().get();
        // The phrase names the tag Keys in lower case and rings it; after 20 s with no stop, the
        // 0200 write follows.
        say(home, "Where are my keys");
        assertEquals(asList("0001"), tag.written);
        idle(20000);
        assertEquals(asList("0001", "0200"), tag.written);
    }

    @Test public void sayItRunsAddSnapAndSettingsOnTheNamedTagAndAsksForANameOtherwise() {
        HomeActivity home = startHome().get();
        // Each phrase picks a command and, where needed, the tag named in it. Add, snap and
        // settings start their screens, and settings places the tag in CurrentXupoHolder. Find
        // without a name starts nothing and asks for the name, while find for a tag that has
        // dropped opens the map instead of ringing it.
        say(home, "Add a new Xupo");
        assertEquals(AddDeviceActivity.class.getName(), next(home));
        say(home, "Snap it with my keys");
        assertEquals(CameraLaunchActivity.class.getName(), next(home));
        say(home, "Open keys settings");
        assertEquals(SettingsActivity.class.getName(), next(home));
        assertSame(xupo, CurrentXupoHolder.getXupo());
        say(home, "Find it");
        assertNull(shadowOf(home).getNextStartedActivity());
        assertTrue(ShadowToast.showedToast("Could not find Xupo, please say the name of your Xupo with the command."));
        tag.drop();
        idle(0);
        say(home, "Where are my keys");
        assertEquals(MapViewActivity.class.getName(), next(home));
    }

    @Test public void theTagButtonRingsThePhoneAndVolumeDownStopsIt() {
        HomeActivity home = startHome().get();
        // A press of the fake tag's button makes Call It ring the phone; home consumes volume down
        // and stops the ringing.
        tag.pressButton();
        idle(0);
        assertTrue(CallIt.isCalling());
        assertTrue(home.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertFalse(CallIt.isCalling());
    }

    @Test public void aPressWhileFindItRingsStopsFindItAndASecondPressStopsTheCall() {
        HomeActivity home = startHome().get();
        // The first press while Find It is ringing only stops it, appending 0200 without a call;
        // the next press starts a call, and the third ends it.
        tap(home.findViewById(R.id.imgXupoFound));
        tag.pressButton();
        idle(0);
        assertEquals(asList("0001", "0200"), tag.written);
        assertFalse(CallIt.isCalling());
        tag.pressButton();
        idle(0);
        assertTrue(CallIt.isCalling());
        tag.pressButton();
        idle(0);
        assertFalse(CallIt.isCalling());
    }

    @Test public void aTagTheAlarmCannotReachIsNotRinging() {
        // After drop and idle(0) the tag is searching, not yet out of range; toggling Find It then
        // neither marks it active nor writes to it.
        tag.drop();
        idle(0);
        FindIt.toggle(xupo);
        assertFalse(FindIt.isActive(xupo));
        assertTrue(tag.written.isEmpty());
    }

    @Test public void theFirstRunTutorialChainsFindCallAndMap() {
        // Built without startHome, so first run is still on and the tutorial starts, and
        // tag.written is not cleared. The chain is timed: Well done! shows 3 s after find is
        // stopped, the Call it dialog 5 s later, the call ends 3 s after it rings, the Map it
        // dialog comes within 7 s, and first run turns off only 3 s after OK opens the map.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle(0);
        FragmentManager dialogs = home.getSupportFragmentManager();
        assertNotNull(dialogs.findFragmentByTag("tutorial_find_it"));
        View image = home.findViewById(R.id.imgXupoFound);
        tap(image);
        tap(image);
        idle(3000);
        assertEquals("Well done!", ShadowToast.getTextOfLatestToast());
        assertFalse(FindIt.isActive(xupo));
        idle(5000);
        assertNotNull(dialogs.findFragmentByTag("tutorial_Call_it"));
        tag.pressButton();
        idle(0);
        assertTrue(CallIt.isCalling());
        idle(3000);
        assertFalse(CallIt.isCalling());
        idle(7000);
        dialogs.findFragmentByTag("tutorial_Map_it").getView().findViewById(R.id.btnTryOK).performClick();
        assertEquals(MapViewActivity.class.getName(), next(home));
        assertTrue(LocalSettings.isFirstRun());
        idle(3000);
        assertFalse(LocalSettings.isFirstRun());
    }

    @Test public void skippingTheTutorialEndsItForGood() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle(0);
        // Skip on the first dialog stops the chain: no Call it dialog follows the find, and a
        // fresh home shows no find-it dialog.
        home.getSupportFragmentManager().findFragmentByTag("tutorial_find_it").getView().findViewById(R.id.btnTrySkip).performClick();
        View image = home.findViewById(R.id.imgXupoFound);
        tap(image);
        tap(image);
        idle(10000);
        assertNull(home.getSupportFragmentManager().findFragmentByTag("tutorial_Call_it"));
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle(0);
        assertNull(again.getSupportFragmentManager().findFragmentByTag("tutorial_find_it"));
    }

    /**
     * Opens settings from the home menu, checks the intent's target and builds SettingsActivity
     * from that same intent, so it sees what home passed.
     */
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
        // Renames the tag, picks green and switches Call It off, then saves; settings finishes,
        // and both the stored colour and the device's name change.
        name.setText("Car keys");
        settings.findViewById(R.id.btnSettingsGreen).performClick();
        ((Switch) settings.findViewById(R.id.swSettingsCallIt)).setChecked(false);
        settings.findViewById(R.id.btnSettingsSave).performClick();
        assertTrue(settings.isFinishing());
        assertEquals("green", LocalSettings.loadColour(ID));
        assertEquals("Car keys", LupoManager.getInstance().getDevices().get(0).getName());

        // Home reads the new name on resume, and the tag's button no longer starts a call but asks
        // the user to enable Call it.
        controller.pause().resume();
        idle(0);
        assertEquals("Car keys", ((TextView) home.findViewById(R.id.txtXupoName)).getText().toString());
        tag.pressButton();
        idle(0);
        assertFalse(CallIt.isCalling());
        assertEquals("Please enable Call it in your settings.", ShadowToast.getTextOfLatestToast());

        xupo.setSavedStatus(true, null);
        idle(0);
        settings = openSettings(home);
        // Removal needs the confirmation dialog's positive button; afterwards LupoManager has no
        // device with ID, and the final save shows the same tag can be added again.
        settings.findViewById(R.id.btnSettingsRemove).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(settings.isFinishing());
        assertTrue(LupoManager.getInstance().getDevices().isEmpty());
        assertFalse(LupoManager.getInstance().hasDevice(ID));
        assertEquals(ID, save(tag, "Keys", "blue").getDeviceId());
    }
}
