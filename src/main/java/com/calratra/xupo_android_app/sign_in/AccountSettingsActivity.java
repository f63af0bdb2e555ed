/*
 * Lets a signed-in user link or unlink Facebook and Twitter sign-in to their Firebase account, and
 * shows whether the account's e-mail is verified, with a dialog to resend the verification mail.
 * onCreate sets each switch from the user's provider list and attaches click listeners that call
 * the link or unlink method for that provider. Linking runs the provider's own login, turns its
 * token into a Firebase credential kept in pendingCredential, links it, and on failure tries
 * signing in with that credential instead. Login results come back through onActivityResult, which
 * passes them to both SDKs. The async callbacks then set each switch to match the outcome.
 */
package com.calratra.xupo_android_app.sign_in;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.calratra.xupo_android_app.R;
import com.calratra.xupo_android_app.home.HomeActivity;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.TwitterAuthProvider;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import timber.log.Timber;

import java.util.Arrays;

public class AccountSettingsActivity extends AppCompatActivity {

    /**
     * One client for the activity's lifetime, so onActivityResult reaches the same client that
     * authorize started.
     */
    private final TwitterAuthClient twitterAuthClient = new TwitterAuthClient();
    /**
     * Created in onCreate; it has to exist before linkFacebook registers its callback and before
     * any result reaches onActivityResult.
     */
    private CallbackManager facebookCallbackManager;
    private final FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
    /**
     * Shared by the link attempt and its sign-in retry; each new link attempt for either provider
     * overwrites it.
     */
    private AuthCredential pendingCredential;
    private Switch facebookSwitch, twitterSwitch;
    private LinearLayout verifiedLayout;
    private ImageView verifiedImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Records this activity's onCreate time for the Firebase Performance start trace; onResume
        // and onStart do the same for their own stages.
        AppStartTrace.setLauncherActivityOnCreateTime("com.calratra.xupo_android_app.sign_in.AccountSettingsActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_settings);

        Toolbar toolbar = findViewById(R.id.account_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // Clears the title text so the toolbar shows only its layout content.
            getSupportActionBar().setTitle((CharSequence) null);
        }

        HomeActivity.logLaunch("Account Settings");
        // Must run before any Facebook login starts, since both the callback registration and
        // result forwarding use it.
        facebookCallbackManager = CallbackManager.Factory.create();

        ((ImageView) findViewById(R.id.btnReturnFromAccountSettings)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goHome();
            }
        });

        facebookSwitch = findViewById(R.id.swfacebook);
        twitterSwitch = findViewById(R.id.swtwitter);
        // setChecked does not fire the click listeners, so restoring switch state here never
        // starts a link or unlink.
        refreshLinkedProviders();

        // The switch has already toggled when the click listener runs, so checked means the user
        // asked to link and unchecked means unlink.
        facebookSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (facebookSwitch.isChecked()) {
                    linkFacebook();
                }
                else {
                    unlinkFacebook();
                }
            }
        });

        twitterSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (twitterSwitch.isChecked()) {
                    linkTwitter();
                }
                else  {
                    unlinkTwitter();
                }
            }
        });

        verifiedLayout = findViewById(R.id.linVerified);
        TextView txtVerifyUsername = findViewById(R.id.txtVerifyUsername);
        // getCurrentUser() is used without a check here and in the methods below, so a signed-in
        // user is a precondition. Accounts without an e-mail, such as a Twitter-only sign-in, fall
        // back to the display name.
        String currentUsername = FirebaseAuth.getInstance().getCurrentUser().getEmail();
        if (currentUsername == null) {
            currentUsername = FirebaseAuth.getInstance().getCurrentUser().getDisplayName();
        }
        txtVerifyUsername.setText(currentUsername);
        verifiedImage = findViewById(R.id.imgVerified);
        // Shows a first status right away; onResume repeats the reload.
        updateVerificationStatus();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.calratra.xupo_android_app.sign_in.AccountSettingsActivity");
        super.onResume();
        // Reloads on every return to the screen, so a verification done outside the app is picked
        // up.
        updateVerificationStatus();
    }

    /**
     * Matches provider IDs exactly, the same strings that the unlink methods pass. It only turns
     * switches on, so a provider missing from the list leaves its switch as the layout set it.
     */
    private void refreshLinkedProviders() {
        for (UserInfo userInfo : FirebaseAuth.getInstance().getCurrentUser().getProviderData()) {
            if (userInfo.getProviderId().equals("facebook.com")) {
                facebookSwitch.setChecked(true);
            }

            if (userInfo.getProviderId().equals("twitter.com")) {
                twitterSwitch.setChecked(true);
            }
        }
    }

    private void updateVerificationStatus() {
        // The flag is read once the reload has finished; before that it holds the cached value.
        FirebaseAuth.getInstance().getCurrentUser().reload().addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                // The reload task's success is not checked, so if the reload fails the cached flag
                // decides the image.
                if (FirebaseAuth.getInstance().getCurrentUser().isEmailVerified()) {
                    verifiedImage.setImageResource(R.mipmap.img_verified);
                    verifiedImage.setContentDescription(getText(R.string.verification_button) + " user is already verified.");
                } else {
                    verifiedImage.setImageResource(R.mipmap.img_unverified);
                    verifiedImage.setContentDescription(getText(R.string.verification_button) + " user not verified.");

                    verifiedLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The dialog has a Send button only; being cancelable, back or an
                            // outside tap closes it without sending.
                            AlertDialog.Builder alert = new AlertDialog.Builder(AccountSettingsActivity.this, R.style.alertDialog);
                            alert.setMessage("Would you like to send another verification e-mail?").setCancelable(true).setPositiveButton("Send", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    sendVerificationEmail();
                                }
                            });

                            AlertDialog signInDialog = alert.create();
                            signInDialog.show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Only success gives feedback (a toast and a log line); a failed send shows nothing.
     */
    private void sendVerificationEmail() {
        FirebaseAuth.getInstance().getCurrentUser().sendEmailVerification().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    showToast("Verification e-mail sent.");
                    Timber.d("menu.AccountSettingsActivity: Verification e-mail sent.");
                }
            }
        });
    }

    private void linkFacebook() {
        Timber.d("menu.AccountSettingsActivity: Linking with Facebook..");
        // The callback is registered again on each link attempt and must be in place before the
        // login starts. The login result reaches it through onActivityResult and
        // facebookCallbackManager.
        LoginManager.getInstance().registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult loginResult) {
                Timber.i("menu.AccountSettingsActivity: connectFacebook.onSuccess..");
                // The token becomes a Firebase credential, stored in the field so the retry below
                // can use the same one.
                pendingCredential = FacebookAuthProvider.getCredential(loginResult.getAccessToken().getToken());
                firebaseAuth.getCurrentUser().linkWithCredential(pendingCredential).addOnCompleteListener(AccountSettingsActivity.this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        // A failed retry turns the switch off and reports the accounts as
                        // registered separately. If the retry succeeds, the switch keeps the
                        // state the user clicked.
                        if (!task.isSuccessful()) {
                            //Unable to link accounts together, try the credential on its own..
                            firebaseAuth.getCurrentUser();
                            // If this sign-in succeeds, Firebase's current user becomes the
                            // account tied to the Facebook credential.
                            firebaseAuth.signInWithCredential(pendingCredential).addOnCompleteListener(AccountSettingsActivity.this, new OnCompleteListener<AuthResult>() {
                                @Override
                                public void onComplete(Task<AuthResult> retry) {
                                    if (!retry.isSuccessful()) {
                                        Timber.e("menu.AccountSettingsActivity: Failed to link accounts, already registered separately. Error, " + retry.getException().getMessage());
                                        showToast("Failed to link accounts, already registered separately.");
                                        facebookSwitch.setChecked(false);
                                    }
                                }
                            });
                        } else {
                            // The click already checked the switch; setting it here confirms the
                            // linked state.
                            facebookSwitch.setChecked(true);
                            Timber.v("menu.AccountSettingsActivity: Successfully linked with Facebook.");
                        }
                    }
                });
            }

            @Override
            public void onCancel() {
                Timber.v("menu.AccountSettingsActivity: Facebook login canceled.");
                // Cancel and error both uncheck the switch, because the user's click left it
                // checked.
                facebookSwitch.setChecked(false);
            }

            @Override
            public void onError(FacebookException error) {
                Timber.e("menu.AccountSettingsActivity: Facebook login error:" + error.getMessage());
                facebookSwitch.setChecked(false);
            }
        });
        // Starts the Facebook login with the public_profile and email read permissions.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
    }

    private void unlinkFacebook() {
        // Unlinks by the same provider ID string that refreshLinkedProviders matches.
        FirebaseAuth.getInstance().getCurrentUser().unlink("facebook.com").addOnCompleteListener(AccountSettingsActivity.this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    //Account unlinked successfully..
                    facebookSwitch.setChecked(false);
                } else {
                    Timber.e("menu.AccountSettingsActivity: Failed to unlink account: " + task.getException());
                    showToast("Failed to unlink account: " + task.getException().getMessage());
                    // Re-checks the switch because the user's click unchecked it, though the
                    // provider is still linked.
                    facebookSwitch.setChecked(true);
                }
            }
        });
    }

    private void showToast(String message) {
        // Uses the application context, so the toast does not depend on this activity still being
        // shown.
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    private void linkTwitter() {
        Timber.d("menu.AccountSettingsActivity: Linking with Twitter..");
        // Starts the Twitter login; its result comes back through onActivityResult to
        // twitterAuthClient, which then calls success or failure.
        twitterAuthClient.authorize(this, new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                // The session is read from the SDK's session manager instead of from result.
                TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession(); //Get session object..
                // Twitter credentials need both the OAuth token and its secret.
                pendingCredential = TwitterAuthProvider.getCredential(session.getAuthToken().token, session.getAuthToken().secret);
                firebaseAuth.getCurrentUser().linkWithCredential(pendingCredential).addOnCompleteListener(AccountSettingsActivity.this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        // Unlike the Facebook branch, this branch ends with the switch off whether
                        // or not the retry succeeds.
                        if (!task.isSuccessful()) {
                            //Unable to link accounts together, try the credential on its own..
                            firebaseAuth.getCurrentUser();
                            firebaseAuth.signInWithCredential(pendingCredential).addOnCompleteListener(AccountSettingsActivity.this, new OnCompleteListener<AuthResult>() {
                                @Override
                                public void onComplete(Task<AuthResult> retry) {
                                    if (!retry.isSuccessful()) {
                                        Timber.e("menu.AccountSettingsActivity: Failed to link accounts, already registered separately. Error, " + retry.getException().getMessage());
                                        showToast("Failed to link accounts, already registered separately.");
                                        twitterSwitch.setChecked(false);
                                    }
                                }
                            });
                            // This runs as soon as the retry is started, not after it completes.
                            twitterSwitch.setChecked(false);
                        } else {
                            twitterSwitch.setChecked(true);
                            Timber.v("menu.AccountSettingsActivity: Successfully linked with Twitter.");
                        }
                    }
                });
            }

            @Override
            public void failure(TwitterException exception) {
                Timber.e("menu.AccountSettingsActivity: Twitter login error:" + exception.getMessage(), exception);
                twitterSwitch.setChecked(false);
            }
        });
    }

    private void unlinkTwitter() {
        // Unlike unlinkFacebook, success here also shows an "Account unlinked." toast.
        FirebaseAuth.getInstance().getCurrentUser().unlink("twitter.com").addOnCompleteListener(AccountSettingsActivity.this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    //Account unlinked successfully..
                    showToast("Account unlinked.");
                    twitterSwitch.setChecked(false);
                } else {
                    Timber.e("menu.AccountSettingsActivity: Failed to unlink account: " + task.getException());
                    showToast("Failed to unlink account: " + task.getException().getMessage());
                    twitterSwitch.setChecked(true);
                }
            }
        });
    }

    /**
     * SINGLE_TOP reuses HomeActivity if it is already at the top of the task, and finish() removes
     * this screen from the back stack.
     */
    private void goHome() {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed to both SDKs, so whichever login flow is running gets its own
        // result.
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        twitterAuthClient.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.calratra.xupo_android_app.sign_in.AccountSettingsActivity");
        super.onStart();
    }
}
