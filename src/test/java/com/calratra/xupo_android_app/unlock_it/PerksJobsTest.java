/*
 * Covers Perks and Unlock It with a freshly signed-up account per test. Points are earned through
 * the App Invites result and the rating bar and spent on the Unlock It list. They are checked both
 * in LocalSettings and in the userData record read back from the database. Results are handed back
 * to the activity that started them, and each asynchronous step is followed by idling the main
 * looper.
 */
package com.calratra.xupo_android_app.unlock_it;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.support.design.widget.NavigationView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.calratra.xupo_android_app.LocalSettings;
import com.calratra.xupo_android_app.R;
import com.calratra.xupo_android_app.SplashActivity;
import com.calratra.xupo_android_app.home.HomeActivity;
import com.calratra.xupo_android_app.logger.UserRecord;
import com.calratra.xupo_android_app.sign_in.AccountSettingsActivity;
import com.calroren.sdk.SdkHost;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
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

/** Perks and Unlock It: points come only from invites and the rating, and unlocks only from points. */
@RunWith(RobolectricTestRunner.class)
public class PerksJobsTest {
    /**
     * Incremented before each use, so the first signed-up address starts with perks1. The Facebook
     * test builds its token from the current count.
     */
    static int accounts;
    final Application app = RuntimeEnvironment.getApplication();
    String email;

    static void idle() {
        // Runs 100 ms of queued main-looper work so database reads and result handling finish
        // before asserting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** A signed-in user of their own (points uploaded by other tests stay under other uids), past the tutorial. */
    @Before public void signedInUser() {
        SdkHost.prepare(app);
        ReflectionHelpers.setStaticField(SplashActivity.class, "sdkReady", false);
        SplashActivity.initSdk();
        idle();
        email = "perks" + (++accounts) + "@mail.example";
        // Creating the account signs it in, which every later getCurrentUser call relies on.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1");
        LocalSettings.setFirstRun(false);
    }

    static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The App Invites screen sends the given invites (RESULT_OK) or is cancelled. */
    static void invite(PerksActivity perks, int result, String... ids) {
        perks.findViewById(R.id.linInvite).performClick();
        Intent sent = next(perks);
        assertEquals(AppInviteInvitation.ACTION_APP_INVITE, sent.getAction());
        shadowOf(perks).receiveResult(sent, result, new Intent().putExtra(AppInviteInvitation.EXTRA_INVITATION_IDS, ids));
        idle();
    }

    /** The user follows the verification link, then taps Unlock It. */
    static UnlockActivity openUnlock(PerksActivity perks) {
        // The e-mail is confirmed first, because an unconfirmed account is sent to account
        // settings instead, as unlockItNeedsAVerifiedEmail shows.
        FirebaseAuth.getInstance().confirmEmail(FirebaseAuth.getInstance().getCurrentUser().getEmail());
        perks.findViewById(R.id.btnPerkUnlock).performClick();
        Intent open = next(perks);
        assertEquals(UnlockActivity.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(UnlockActivity.class, open).setup().get();
    }

    /** Taps a row and the dialog's Unlock button. */
    static void buy(UnlockActivity unlock, int row) {
        ListView list = unlock.findViewById(R.id.listUnlockables);
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checks that the dialog's positive button is Unlock before pressing it.
        assertEquals("Unlock", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String cost(UnlockActivity unlock, int row) {
        return ((TextView) ((ListView) unlock.findViewById(R.id.listUnlockables)).getChildAt(row).findViewById(R.id.txtCost)).getText().toString();
    }

    /**
     * Reads the current user's userData node once. The one-element array lets the listener hand
     * its value out. The result stays null if nothing arrives during the idle.
     */
    static UserRecord uploaded() {
        final UserRecord[] record = new UserRecord[1];
        FirebaseDatabase.getInstance().getReference("userData").child(FirebaseAuth.getInstance().getCurrentUser().getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) { record[0] = snapshot.getValue(UserRecord.class); }
            @Override public void onCancelled(DatabaseError error) { }
        });
        idle();
        return record[0];
    }

    @Test public void perksFromTheDrawerShowTheCodeAndInvitesEarnPoints() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_perks, 0);
        PerksActivity perks = Robolectric.buildActivity(PerksActivity.class, next(home)).setup().get();
        idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // The invite code is the e-mail's first three characters followed by the uid's first five,
        // so a perks1 address gives "per" plus five uid characters.
        assertEquals(email.substring(0, 3) + user.getUid().substring(0, 5), text(perks, R.id.txtInviteCode));

        invite(perks, Activity.RESULT_OK, "i1", "i2", "i3");
        // Three invited ids give 130 points, both locally and in the uploaded record.
        assertEquals(130, LocalSettings.getPointCount());
        assertEquals(130, uploaded().getPerkPoints());
        // A cancelled invite only shows the failure toast, and points stay at 130 in both places.
        invite(perks, Activity.RESULT_CANCELED);
        assertEquals("Failed or canceled invites", ShadowToast.getTextOfLatestToast());
        assertEquals(130, LocalSettings.getPointCount());
        assertEquals(130, uploaded().getPerkPoints());
    }

    @Test public void unlockItSpendsEnoughPointsAndTooFewChangeNothing() {
        PerksActivity perks = Robolectric.setupActivity(PerksActivity.class);
        invite(perks, Activity.RESULT_OK, "i1", "i2", "i3");
        UnlockActivity unlock = openUnlock(perks);
        assertEquals("130", text(unlock, R.id.txtPoints));
        assertEquals("50 points", cost(unlock, 0));
        assertEquals("100 points", cost(unlock, 1));
        assertEquals("100 points", cost(unlock, 2));

        // Row 0 is Snap It: 130 − 50 leaves 80, the unlock is stored and uploaded, and the screen
        // finishes into Home.
        buy(unlock, 0);
        assertEquals(80, LocalSettings.getPointCount());
        assertTrue(LocalSettings.isSnapItUnlocked());
        assertTrue(unlock.isFinishing());
        assertEquals(HomeActivity.class.getName(), next(unlock).getComponent().getClassName());
        assertTrue(uploaded().getSnapItUnlocked());

        unlock = Robolectric.setupActivity(UnlockActivity.class);
        assertEquals("80", text(unlock, R.id.txtPoints));
        assertEquals("Unlocked", cost(unlock, 0));
        // Say It in row 2 costs 100, more than the 80 left. Only the toast appears, and the
        // points, flag, label and screen stay untouched.
        buy(unlock, 2);
        assertEquals("Not enough points for Say It", ShadowToast.getTextOfLatestToast());
        assertEquals(80, LocalSettings.getPointCount());
        assertFalse(LocalSettings.isSayItUnlocked());
        assertFalse(unlock.isFinishing());
        assertEquals("100 points", cost(unlock, 2));

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        // Home shows the camera button once Snap It is unlocked.
        assertEquals(View.VISIBLE, home.findViewById(R.id.fabCamera).getVisibility());
    }

    @Test public void exactPointsUnlockSayItAndHomesMenuFollows() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        // Before Say It is unlocked, its menu item opens Perks.
        shadowOf(home).clickMenuItem(R.id.SayIt);
        PerksActivity perks = Robolectric.buildActivity(PerksActivity.class, next(home)).setup().get();
        // An OK result with no ids leaves exactly the 100 points Say It costs, so the purchase
        // ends at 0.
        invite(perks, Activity.RESULT_OK);
        buy(openUnlock(perks), 2);
        assertEquals(0, LocalSettings.getPointCount());
        assertTrue(LocalSettings.isSayItUnlocked());

        shadowOf(home).clickMenuItem(R.id.SayIt);
        // Once Say It is unlocked, the same menu item starts speech recognition.
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, next(home).getAction());
    }

    /** A user's tap on the bar at that share of its width. */
    static void rate(RatingBar bar, float share) {
        // Presses and releases at one point 50 ms apart, with y fixed at 1 and x at the given
        // share of the width. A share of 0.85 gives the 4.5 rating asserted below.
        long t = SystemClock.uptimeMillis();
        float x = bar.getWidth() * share;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 1, 0));
    }

    @Test public void ratingSendsFeedbackAndGivesFiftyOnceOnReturn() {
        ActivityController<PerksActivity> controller = Robolectric.buildActivity(PerksActivity.class).setup();
        PerksActivity perks = controller.get();
        rate(perks.findViewById(R.id.ratingBar), 0.85f);
        // Rating starts a chooser whose EXTRA_INTENT is the feedback mail, with the rating in its
        // subject.
        Intent mail = next(perks).getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("Xupo Feedback ( 4.5 / 5 )", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("support@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // Leaving for the mail app gives nothing yet. The 50 points arrive only on restart and
        // resume.
        controller.pause().stop();
        assertEquals(0, LocalSettings.getPointCount());
        controller.restart().start().resume();
        assertEquals(50, LocalSettings.getPointCount());
        assertEquals(50, uploaded().getPerkPoints());

        // A second rating still starts the mail but adds no points after the round trip.
        rate(perks.findViewById(R.id.ratingBar), 0.45f);
        assertNotNull(next(perks));
        controller.pause().stop().restart().start().resume();
        assertEquals(50, LocalSettings.getPointCount());

        // Earlier dialogs are cleared so the null check sees only the new screen's. A rated user
        // gets no dialog, a disabled bar and the thanks text.
        ShadowAlertDialog.reset();
        perks = Robolectric.setupActivity(PerksActivity.class);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(perks.findViewById(R.id.ratingBar).isEnabled());
        assertEquals("Thanks for rating!", text(perks, R.id.txtRate));
    }

    @Test public void unlockItNeedsAVerifiedEmail() {
        PerksActivity perks = Robolectric.setupActivity(PerksActivity.class);
        perks.findViewById(R.id.btnPerkUnlock).performClick();
        assertEquals(AccountSettingsActivity.class.getName(), next(perks).getComponent().getClassName());
        assertEquals("Please verify your e-mail first.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void anAccountWithoutANameGetsTheResourceCode() {
        // The Facebook credential signs in a second account, whose invite code is the fixed
        // XUPOFRIEND text instead of the e-mail-plus-uid form.
        FirebaseAuth.getInstance().signInWithCredential(FacebookAuthProvider.getCredential("fb-token-" + accounts));
        PerksActivity perks = Robolectric.setupActivity(PerksActivity.class);
        assertEquals("XUPOFRIEND", text(perks, R.id.txtInviteCode));
    }
}
