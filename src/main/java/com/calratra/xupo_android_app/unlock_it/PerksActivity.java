/*
 * Shows the perks screen for a signed-in user: an invite code built from their profile, an invite
 * button, a rating bar and a link to the unlockables screen. Points live in LocalSettings. A
 * rating adds 50 once, and a successful invite flow adds 100 plus 10 per invitation, with the user
 * record uploaded through XupoUpdaterService after each. Rating sets rateSubmitted and opens an
 * e-mail chooser, and onResume pays the reward when the user comes back. Every navigation method
 * starts its target and then finishes this activity, so Perks does not stay on the back stack.
 */
package com.calratra.xupo_android_app.unlock_it;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calratra.xupo_android_app.LocalSettings;
import com.calratra.xupo_android_app.R;
import com.calratra.xupo_android_app.backgroundService.XupoUpdaterService;
import com.calratra.xupo_android_app.home.HomeActivity;
import com.calratra.xupo_android_app.sign_in.AccountSettingsActivity;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.perf.metrics.AppStartTrace;
import logging.core.AppLogger;

/**
 * Handles the UI for the Perks Area, where invites and unlocks are accessible.
 */

public class PerksActivity extends AppCompatActivity {

    /**
     * Set by the rating listener just before the feedback chooser opens, and read in onResume so
     * the reward is paid once the user returns. It is a plain field, so it holds only for this
     * activity instance.
     */
    private boolean rateSubmitted = false;

    @Override
    protected void onResume() {

        AppStartTrace.setLauncherActivityOnResumeTime("com.calratra.xupo_android_app.unlock_it.PerksActivity");

        super.onResume();

        // The isRated check is what stops a second reward: after setRated, later resumes skip this
        // block even though rateSubmitted stays true. Example: a user holding 120 points comes
        // back from the chooser and ends with 170.
        if (rateSubmitted && !LocalSettings.isRated()) {
            LocalSettings.setRated();

            LocalSettings.setPointCount(LocalSettings.getPointCount() + 50);
            XupoUpdaterService.uploadUserRecord();

            if (LocalSettings.isFirstRun()) {
                LocalSettings.setFirstRun(false);
            }
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        AppStartTrace.setLauncherActivityOnCreateTime("com.calratra.xupo_android_app.unlock_it.PerksActivity");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_perks);

        // Initializes toolbar.
        Toolbar myToolbar = (Toolbar) findViewById(R.id.perks_toolbar);
        setSupportActionBar(myToolbar);
        // Runs only when getSupportActionBar() returns non-null.
        if (getSupportActionBar() != null) getSupportActionBar().setTitle((CharSequence) null);

        // Set Invite Code.
        TextView txtInviteCode = (TextView) findViewById(R.id.txtInviteCode);
        // When no user is signed in, getInviteCode has already started HomeActivity, finished this
        // activity and returned null.
        txtInviteCode.setText(getInviteCode());

        // Set Invite button.
        LinearLayout linInvite = (LinearLayout) findViewById(R.id.linInvite);
        linInvite.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                sendInvite();
            }
        });

        // Set Rate Bar behavior.
        RatingBar ratingBar = (RatingBar) findViewById(R.id.ratingBar);
        // A rated user gets a fixed, disabled five-star bar and no listener, so this screen cannot
        // pay the rating reward twice.
        if (LocalSettings.isRated()) {
            ratingBar.setRating(5f);
            ratingBar.setEnabled(false);
            TextView txtRate = (TextView) findViewById(R.id.txtRate);
            txtRate.setText(R.string.PerksRated);
        } else {
            ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {

                    // fromUser is false when the rating was changed by code, such as setRating, so
                    // only a touch by the user counts as a submission.
                    if (fromUser) {
                        rateSubmitted = true;
                        sendFeedback(rating);
                    } else {
                        AppLogger.d("menu.PerksActivity: Rating failed.");
                    }

                }
            });
        }

        // Set Back button.
        ImageView btnReturnFromPerks = (ImageView) findViewById(R.id.btnReturnFromPerks);
        btnReturnFromPerks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnToHome();
            }
        });

        // Set Unlock It button.
        ImageView btnPerkUnlock = (ImageView) findViewById(R.id.btnPerkUnlock);
        btnPerkUnlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUnlocks();
            }
        });

        // Logs action.
        HomeActivity.logLaunch("Perks");

        // The intro dialog appears on every creation of this screen until the user has rated.
        if (!LocalSettings.isRated()) showIntroDialog();

    }


    /**
     * Ask home activity to relaunch.
     */
    private void returnToHome() {

        Intent intent = new Intent(this, HomeActivity.class);
        // With FLAG_ACTIVITY_SINGLE_TOP, a HomeActivity already at the top of the task receives
        // the intent instead of a new copy being created. finish then drops Perks from the stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();

    }


    /**
     * Opens the in-app unlockables area.
     */
    private void openUnlocks() {

        FirebaseAuth.getInstance().getCurrentUser().reload();
        boolean isVerified = FirebaseAuth.getInstance().getCurrentUser().isEmailVerified();
        Intent intent;

        // Unverified users get a toast and are sent to account settings instead of the unlocks.
        // This screen finishes in both cases.
        if (isVerified) {
            intent = new Intent(this, UnlockActivity.class);
        } else {
            Toast.makeText(this, "Please verify your e-mail first.", Toast.LENGTH_LONG).show();
            intent = new Intent(this, AccountSettingsActivity.class);
        }

        startActivity(intent);
        finish();

    }


    /**
     * Retrieves or generates invite code.
     *
     * @return String containing the invite code.
     */
    private String getInviteCode() {

        String result;
        String uid;

        FirebaseUser user =
                FirebaseAuth.getInstance().getCurrentUser();

        if (user != null) {
            uid = user.getUid();

            String temp = user.getDisplayName();
            // The display name is preferred, and the e-mail is used only when the display name is
            // null. An empty display name is not replaced by the e-mail.
            if (temp == null) temp = user.getEmail();                  // Falls back if no username is set.

            if (temp != null && temp.length() > 0) {
                // The code is up to three leading characters of the name followed by the first
                // five characters of the uid. Example: name "Alexander" with uid "k3Fq9xYz" gives
                // "Ale" + "k3Fq9" = "Alek3Fq9", and the name "Al" gives "Alk3Fq9".
                result = temp.substring(0, Math.min(3, temp.length())) + uid.substring(0, 5);
            } else {
                // Both name and e-mail are missing or empty, so the fixed string resource is shown
                // instead of a personal code.
                result = getResources().getText(R.string.PerksUserCode).toString();
                AppLogger.e("menu.PerksActivity: Username was null! Default code shown.");
            }

        } else {
            AppLogger.d("menu.PerksActivity: User not logged in!");
            returnToHome();
            result = null;
        }

        return result;

    }


    /**
     * Triggers an Alert Dialog that describes this screen.
     */
    private void showIntroDialog() {

        AlertDialog.Builder adBuilder =
                new AlertDialog.Builder(this, R.style.alertDialog);
        // The OK listener is empty because the positive button already dismisses the dialog.
        // Cancelable lets Back or an outside tap close it too.
        adBuilder.setMessage(getResources().getText(R.string.PerksIntroMessage).toString())
                .setCancelable(true)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface diag, int id) {
                    }
                });

        AlertDialog alertDiag = adBuilder.create();
        alertDiag.show();

    }


    /**
     * E-mail for feedback.
     */
    private void sendFeedback(float rate) {
        // The float is concatenated directly, so four stars reads "( 4.0 / 5 )" and three and a
        // half reads "( 3.5 / 5 )".
        String subject = "Xupo Feedback ( " + rate + " / 5 )";

        Intent i = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle e-mail.
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{
                getResources().getText(R.string.supportEmail).toString()});
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        i.putExtra(Intent.EXTRA_TEXT, buildDeviceInfo());

        try {
            // Without an app that can take the intent, startActivity throws
            // ActivityNotFoundException. The catch turns that into a log entry and a toast.
            startActivity(Intent.createChooser(i,
                    getResources().getText(R.string.sendFeedback).toString()));
        } catch (ActivityNotFoundException ex) {
            AppLogger.e("menu.PerksActivity: Email error, no E-mail client detected. Error: "
                    + ex.getMessage());
            Toast.makeText(getApplicationContext(),
                    "Please install an E-mail client.", Toast.LENGTH_SHORT).show();
        }

    }


    /**
     * The lint suppression covers the ANDROID_ID read below. The text starts with the app version
     * only when the package info lookup succeeded, and otherwise with a single newline. It then
     * lists manufacturer, model, SDK level and the secure Android ID, each on its own line.
     */
    @SuppressLint("HardwareIds")
    private String buildDeviceInfo() {

        PackageInfo pInfo = null;

        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            AppLogger.e("menu.PerksActivity: NameNotFound, Error:" + e.getMessage());
        }

        String email = (pInfo != null) ? "\n\n Xupo Android App v" + pInfo.versionName : "\n";
        email += "\n Phone: " + Build.MANUFACTURER + " - " + Build.MODEL;
        email += "\n Android OS: " + Build.VERSION.SDK_INT;
        email += "\n XupoID: " + Settings.Secure.getString(
                getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        return email;

    }


    /**
     * Launches the invite flow.
     */
    private void sendInvite() {

        // Builds a Google Play services App Invite intent. Its request code 0 is the value
        // onActivityResult matches.
        Intent intent = new AppInviteInvitation.IntentBuilder("Invite a friend!")
                .setMessage("Join me with myXupo!")
                .setDeepLink(Uri.parse("android-app://com.calratra.xupo_android_app/http/"))
                .setCustomImage(Uri.parse("https://www.invites.example/wp-content/uploads/2016/12/selfie.png"))
                .setCallToActionText("Open Xupo")
                .build();
        startActivityForResult(intent, 0);

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 0) {
            // 100 points are added every time the invite flow returns with invites sent; a failed
            // or cancelled flow adds none. Each sent invite adds 10 more: 3 invites give 100 + 30
            // = 130.
            if (resultCode == RESULT_OK) {
                LocalSettings.setPointCount(LocalSettings.getPointCount() + 100);
                // getInvitationIds reads the IDs of the invitations sent from the result data. Its
                // length sets the per-invite bonus.
                String[] ids = AppInviteInvitation.getInvitationIds(resultCode, data);
                LocalSettings.setPointCount(LocalSettings.getPointCount() + (ids.length * 10));
            } else {
                Toast.makeText(this, "Failed or canceled invites", Toast.LENGTH_SHORT).show();
                AppLogger.e("menu.PerksActivity: Invites not sent.");
            }

            // Uploads the record whatever the result, even when no points were added.
            XupoUpdaterService.uploadUserRecord();
        }

    }


    @Override
    protected void onStart() {

        AppStartTrace.setLauncherActivityOnStartTime("com.calratra.xupo_android_app.unlock_it.PerksActivity");

        super.onStart();
    }

}
