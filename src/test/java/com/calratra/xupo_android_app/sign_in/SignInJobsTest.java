/*
 * Runs sign-up, sign-in, password reset, social login, the permissions page and account settings
 * against the process-wide FirebaseAuth instance. Before each test the SDK is started again and
 * every account and sent e-mail is cleared, so tests cannot see each other's users. The helpers
 * fill the two fields, click, advance the main looper, then read the latest toast, the ViewPager
 * page or the current user's provider ids. Social logins are answered by feeding a result back to
 * the activity that started them, and account settings are always reached through the home drawer.
 */
package com.calratra.xupo_android_app.sign_in;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;

import com.calratra.xupo_android_app.LocalSettings;
import com.calratra.xupo_android_app.R;
import com.calratra.xupo_android_app.SplashActivity;
import com.calratra.xupo_android_app.home.HomeActivity;
import com.calratra.xupo_android_app.intro.StartActivity;
import com.calroren.sdk.SdkHost;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.UserInfo;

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
import java.util.List;

import static java.util.Arrays.asList;

/** Sign up, sign in, password reset and the permissions page, and account settings. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {
    static final String ANN = "ann@mail.example";
    final Application app = RuntimeEnvironment.getApplication();
    final FirebaseAuth auth = FirebaseAuth.getInstance();

    /**
     * Runs the next 500 ms of main-looper work, so auth callbacks, page changes and dialogs settle
     * before a test asserts.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The SDK started as the launcher starts it; the auth stand-in's accounts live in the process, so start from none. */
    @Before public void host() {
        SdkHost.prepare(app);
        // The flag is set back to false before initSdk, so every test calls it with the flag
        // cleared rather than with whatever an earlier test left there.
        ReflectionHelpers.setStaticField(SplashActivity.class, "sdkReady", false);
        SplashActivity.initSdk();
        // The test signs out first, then empties the account and sent-e-mail lists through
        // reflection, so sign-ups and getSentEmails start from nothing.
        auth.signOut();
        ((List<?>) ReflectionHelpers.getField(auth, "accounts")).clear();
        ((List<?>) ReflectionHelpers.getField(auth, "sentEmails")).clear();
        LocalSettings.setFirstRun(false);
        // Snap It starts locked because the permissions page hides the camera row until it is
        // unlocked.
        LocalSettings.setSnapItUnlocked(false);
        idle();
    }

    /**
     * Idling after setup lets the first auth check run: a signed-in user lands on page 1 and
     * anyone else on page 0.
     */
    SignInActivity signIn() {
        SignInActivity signIn = Robolectric.setupActivity(SignInActivity.class);
        idle();
        return signIn;
    }

    static int page(Activity signIn) {
        return ((ViewPager) signIn.findViewById(R.id.vpSignIn)).getCurrentItem();
    }

    /**
     * Both fields are always overwritten, so passing an empty string tests an empty field. The
     * returned text is the newest toast in the process, so a click that shows no toast returns the
     * older one.
     */
    static String press(Activity signIn, int button, String email, String password) {
        ((EditText) signIn.findViewById(R.id.txtUsername)).setText(email);
        ((EditText) signIn.findViewById(R.id.txtPassword)).setText(password);
        signIn.findViewById(button).performClick();
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Returns provider ids in getProviderData order, e.g. password, facebook.com, twitter.com
     * after two links. It throws a NullPointerException when nobody is signed in.
     */
    static List<String> providers() {
        List<String> names = new ArrayList<>();
        for (UserInfo info : FirebaseAuth.getInstance().getCurrentUser().getProviderData()) {
            names.add(info.getProviderId());
        }
        return names;
    }

    /** Answers the login the screen started (Facebook or Twitter stand-in) as its user would. */
    static void answerLogin(Activity activity, int resultCode) {
        // Returns the given code with an empty data intent to the activity that was started for a
        // result. RESULT_OK completes the login and RESULT_CANCELED aborts it.
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(login, resultCode, new Intent());
        idle();
    }

    @Test public void introSignUpSendsTheVerificationAndShowsThePermissionsPage() {
        StartActivity intro = Robolectric.setupActivity(StartActivity.class);
        intro.findViewById(R.id.txtSkipButton).performClick();
        // The screen is built from the intent the intro's skip started, so it opens exactly as it
        // would from the intro.
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, shadowOf(intro).getNextStartedActivity()).setup().get();
        idle();
        assertEquals(0, page(signIn));
        assertEquals("Success", press(signIn, R.id.btnSignUp, ANN, "secret12"));
        assertEquals(ANN, auth.getCurrentUser().getEmail());
        assertEquals(1, page(signIn));
        // Sent e-mails are recorded as kind:address strings, and one sign-up sends exactly one
        // verification.
        assertEquals(asList("verification:" + ANN), auth.getSentEmails());
    }

    @Test public void eachValidationMessageInItsOrder() {
        SignInActivity signIn = signIn();
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = network.getActiveNetworkInfo();
        // With no active network, even the empty fields get the connectivity message, so that
        // check runs before any field check. The saved NetworkInfo is put back afterwards.
        shadowOf(network).setActiveNetworkInfo(null);
        assertEquals("Please check you are connected to the internet in order to log in.", press(signIn, R.id.btnSignUp, "", ""));
        shadowOf(network).setActiveNetworkInfo(connected);
        assertEquals("Please enter your e-mail address", press(signIn, R.id.btnSignUp, "", "secret12"));
        assertEquals("Invalid E-mail address.", press(signIn, R.id.btnSignUp, "ann", "secret12"));
        assertEquals("Please enter your password.", press(signIn, R.id.btnSignUp, ANN, ""));
        // "secret" has 6 characters, one short of the minimum of 7. It goes through the sign-in
        // button, so sign-in enforces the length rule too.
        assertEquals("Passwords must be at least 7 characters long.", press(signIn, R.id.btnSignIn, ANN, "secret"));
        // None of the failed presses signed anyone in or left page 0.
        assertNull(auth.getCurrentUser());
        assertEquals(0, page(signIn));
    }

    @Test public void wrongPasswordThenOneResetEmailThenSignIn() {
        // The account exists but is signed out, so the screen opens on the form.
        auth.createUserWithEmailAndPassword(ANN, "secret12");
        auth.signOut();
        SignInActivity signIn = signIn();
        assertEquals("Unable to Sign in:The password is wrong.", press(signIn, R.id.btnSignIn, ANN, "secret99"));
        assertNull(auth.getCurrentUser());
        assertEquals("Password reset sent.", press(signIn, R.id.txtForgotPass, ANN, ""));
        // A second reset request for the same address gets a toast and no second e-mail, as the
        // single password-reset entry shows.
        assertEquals("Reset e-mail already sent, please check your spam folders.", press(signIn, R.id.txtForgotPass, ANN, ""));
        assertEquals(asList("password-reset:" + ANN), auth.getSentEmails());
        assertEquals("Welcome back!", press(signIn, R.id.btnSignIn, ANN, "secret12"));
        assertEquals(1, page(signIn));
    }

    @Test public void facebookAndTwitterSignInReachTheSignedInPage() {
        SignInActivity signIn = signIn();
        signIn.findViewById(R.id.linFacebook).performClick();
        answerLogin(signIn, Activity.RESULT_OK);
        assertEquals(asList("facebook.com"), providers());
        assertEquals(1, page(signIn));

        // Signing out while the screen is open sends it back to page 0 once idled, so the page
        // follows auth changes, not only the screen's own logins.
        auth.signOut();
        idle();
        assertEquals(0, page(signIn));
        signIn.findViewById(R.id.linTwitter).performClick();
        answerLogin(signIn, Activity.RESULT_OK);
        assertEquals(asList("twitter.com"), providers());
        assertEquals(1, page(signIn));
    }

    @Test public void permissionsPageGatesHomeOnBluetoothLocationAndSignIn() {
        // Creating the account signs the ANN user in before the screen starts, so it opens
        // straight on the permissions page.
        auth.createUserWithEmailAndPassword(ANN, "secret12");
        SignInActivity signIn = signIn();
        Switch bluetooth = signIn.findViewById(R.id.switchBluetooth), location = signIn.findViewById(R.id.switchLocation);
        assertEquals(1, page(signIn));
        // Bluetooth starts on and location off, so Start is refused until location is on. The
        // camera row stays hidden while Snap It is locked.
        assertTrue(bluetooth.isChecked());
        assertFalse(location.isChecked());
        assertFalse(signIn.findViewById(R.id.linCamera).isShown());
        signIn.findViewById(R.id.btnStart).performClick();
        assertEquals("Please ensure you have turned on bluetooth and location services", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(signIn).getNextStartedActivity());

        location.performClick();
        assertEquals(asList(Manifest.permission.ACCESS_FINE_LOCATION),
                asList(shadowOf(signIn).getLastRequestedPermission().requestedPermissions));
        // Still refused: the switch is on but the permission is not, so home does not open.
        signIn.findViewById(R.id.btnStart).performClick();
        assertFalse(signIn.isFinishing());
        // Start opens Home and finishes the screen only once both location permissions are
        // granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        signIn.findViewById(R.id.btnStart).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());
        assertTrue(signIn.isFinishing());

        auth.signOut();
        // With Snap It unlocked and nobody signed in, the new screen opens on page 0, so the test
        // moves it to page 1 by hand to reach the write and camera rows.
        LocalSettings.setSnapItUnlocked(true);
        signIn = signIn();
        ((ViewPager) signIn.findViewById(R.id.vpSignIn)).setCurrentItem(1, false);
        assertTrue(signIn.findViewById(R.id.linWrite).isShown());
        assertTrue(signIn.findViewById(R.id.linCamera).isShown());
        signIn.findViewById(R.id.switchCamera).performClick();
        assertEquals(asList(Manifest.permission.CAMERA), asList(shadowOf(signIn).getLastRequestedPermission().requestedPermissions));
        // Without a signed-in user, Start answers with the log-in toast whatever the switches
        // show.
        signIn.findViewById(R.id.btnStart).performClick();
        assertEquals("Please log in first", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Reaches account settings through the home drawer entry, as a user would. Returns the
     * controller so a test can pause and resume the screen.
     */
    ActivityController<AccountSettingsActivity> accountSettingsFromHome() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        idle();
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_acc_settings, 0);
        // The screen is built from the intent Home started, so it receives whatever that intent
        // carries.
        ActivityController<AccountSettingsActivity> settings =
                Robolectric.buildActivity(AccountSettingsActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        idle();
        return settings;
    }

    @Test public void accountSettingsLinkUnlinkAndVerification() {
        auth.createUserWithEmailAndPassword(ANN, "secret12");
        ActivityController<AccountSettingsActivity> controller = accountSettingsFromHome();
        AccountSettingsActivity settings = controller.get();
        Switch facebook = settings.findViewById(R.id.swfacebook), twitter = settings.findViewById(R.id.swtwitter);
        ImageView verified = settings.findViewById(R.id.imgVerified);
        // A password-only account starts with both switches off and the unverified icon.
        assertFalse(facebook.isChecked() || twitter.isChecked());
        assertEquals(R.mipmap.img_unverified, shadowOf(verified.getDrawable()).getCreatedFromResId());

        facebook.performClick();
        answerLogin(settings, Activity.RESULT_OK);
        twitter.performClick();
        answerLogin(settings, Activity.RESULT_OK);
        assertTrue(facebook.isChecked() && twitter.isChecked());
        // Each successful link adds its provider after password, in the order linked.
        assertEquals(asList("password", "facebook.com", "twitter.com"), providers());
        // A second settings screen reads the links from the account, not from the first screen's
        // switches.
        AccountSettingsActivity again = Robolectric.setupActivity(AccountSettingsActivity.class);
        assertTrue(((Switch) again.findViewById(R.id.swfacebook)).isChecked() && ((Switch) again.findViewById(R.id.swtwitter)).isChecked());

        // Clicking a switch that is on unlinks that provider. Both unlinks are idled together and
        // leave only password.
        facebook.performClick();
        twitter.performClick();
        idle();
        assertFalse(facebook.isChecked() || twitter.isChecked());
        assertEquals(asList("password"), providers());

        // The verified row asks for confirmation, and only the positive button sends the
        // verification e-mail.
        settings.findViewById(R.id.linVerified).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Verification e-mail sent.", ShadowToast.getTextOfLatestToast());
        assertEquals(asList("verification:" + ANN), auth.getSentEmails());
        // Confirming the address alone changes nothing on screen. The icon turns to verified only
        // after a pause and resume make the screen read the account again.
        auth.confirmEmail(ANN);
        controller.pause().resume();
        idle();
        assertEquals(R.mipmap.img_verified, shadowOf(verified.getDrawable()).getCreatedFromResId());
    }

    @Test public void cancelledOrRefusedLinksTurnTheSwitchBackOff() {
        SignInActivity signIn = signIn();
        // A Twitter-only account is signed up first, so its credential is already registered when
        // the ANN user later tries to link it.
        signIn.findViewById(R.id.linTwitter).performClick();
        answerLogin(signIn, Activity.RESULT_OK);
        auth.signOut();
        auth.createUserWithEmailAndPassword(ANN, "secret12");
        AccountSettingsActivity settings = accountSettingsFromHome().get();
        Switch facebook = settings.findViewById(R.id.swfacebook), twitter = settings.findViewById(R.id.swtwitter);

        // A cancelled login leaves the switch off and links nothing.
        facebook.performClick();
        answerLogin(settings, Activity.RESULT_CANCELED);
        assertFalse(facebook.isChecked());
        twitter.performClick();
        answerLogin(settings, Activity.RESULT_CANCELED);
        assertFalse(twitter.isChecked());
        // The Twitter account signed up on its own above cannot be linked to Ann's.
        twitter.performClick();
        answerLogin(settings, Activity.RESULT_OK);
        assertFalse(twitter.isChecked());
        // The refused credential signed in on its own, which is no failure.
        assertEquals(asList("twitter.com"), providers());
        assertNotEquals("Failed to link accounts, already registered separately.", ShadowToast.getTextOfLatestToast());
    }

    /** Facebook's refused link: the credential signs in its own account, and the switch stays on. */
    @Test public void aRefusedFacebookLinkSignsInItsOwnAccount() {
        SignInActivity signIn = signIn();
        signIn.findViewById(R.id.linFacebook).performClick();
        answerLogin(signIn, Activity.RESULT_OK);
        auth.signOut();
        auth.createUserWithEmailAndPassword(ANN, "secret12");
        AccountSettingsActivity settings = accountSettingsFromHome().get();
        Switch facebook = settings.findViewById(R.id.swfacebook);
        facebook.performClick();
        answerLogin(settings, Activity.RESULT_OK);
        // Unlike the Twitter case, the switch ends up on while the current user is the Facebook
        // account alone, with no password provider.
        assertTrue(facebook.isChecked());
        assertEquals(asList("facebook.com"), providers());
    }
}
