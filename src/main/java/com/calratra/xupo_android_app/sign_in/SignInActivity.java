/*
 * Hosts a two-page sign-in pager: page 0 is shown while no Firebase user is signed in and page 1
 * once one is. The pager's fragments call the public and package-private methods to create users,
 * sign in by e-mail, Facebook or Twitter, and request password resets. Each call completes
 * asynchronously and, on success, moves the pager through showCorrectPage. An auth state listener,
 * added in onStart and removed in onStop, also moves the pager on sign-in and sign-out.
 * passwordResetSent is static and read through getPasswordResetSent; onCreate and each successful
 * sign-in set it back to false.
 */
package com.calratra.xupo_android_app.sign_in;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.WindowManager;
import android.widget.Toast;

import com.calratra.xupo_android_app.R;
import com.calratra.xupo_android_app.home.HomeActivity;
import com.calratra.xupo_android_app.logger.UserDataManager;
import com.facebook.AccessToken;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.TwitterAuthProvider;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.twitter.sdk.android.core.TwitterSession;
import timber.log.Timber;

public class SignInActivity extends AppCompatActivity {

    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener authStateListener;
    /**
     * Static, so every instance shares one value; it is set back to false in onCreate and after
     * each successful sign-in.
     */
    private static boolean passwordResetSent;
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.calratra.xupo_android_app.sign_in.SignInActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        passwordResetSent = false;

        Toolbar toolbar = findViewById(R.id.signin_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle((CharSequence) null);
        }

        // The page indexes 0 and 1 used throughout refer to this adapter's pages.
        SignInPagerAdapter signInPagerAdapter = new SignInPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.vpSignIn);
        viewPager.setAdapter(signInPagerAdapter);

        // Sets firebaseAuth and authStateListener, which onStart, onResume and the sign-in methods
        // all use.
        initAuthListener();
        HomeActivity.logLaunch("Sign In");
        checkPlayServices();
    }

    private void initAuthListener() {
        //Initialize the authStateListener
        firebaseAuth = FirebaseAuth.getInstance();
        // Firebase calls this once on registration with the current state, and again on each
        // sign-in or sign-out.
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();

                if (user != null) {
                    if (user.getEmail() != null) {
                        Timber.d("sign_in.SignInActivity: SignIn, User sucessfully signed in:" + user.getEmail());
                    } else {
                        Timber.d("sign_in.SignInActivity: SignIn, User sucessfully signed in:" + user.getDisplayName());
                    }
                    showCorrectPage();
                } else {
                    Timber.d("sign_in.SignInActivity: SignIn, User successfully signed out.");
                    // Moves to page 0 without animation, unlike showCorrectPage.
                    viewPager.setCurrentItem(0);
                }
            }
        };
    }

    public void createUser(String email, String password) {
        // On success Firebase signs the new user in, so the pager moves to page 1 before the local
        // data is saved and the verification mail is sent.
        firebaseAuth.createUserWithEmailAndPassword(email, password).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                if (!task.isSuccessful()) {
                    // Shows the whole exception string, not only its message as the sign-in
                    // failure does.
                    Toast.makeText(SignInActivity.this, "Unable to create new user: " + task.getException(), Toast.LENGTH_SHORT).show();
                    Timber.e("sign_in.SignInActivity: SignIn, Failed to create new user. Error:" + task.getException());
                } else {
                    Toast.makeText(SignInActivity.this, "Success", Toast.LENGTH_SHORT).show();
                    showCorrectPage();
                    UserDataManager.saveLocalUserData();

                    //Send verification email..
                    firebaseAuth.getCurrentUser().sendEmailVerification().addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            // A failed verification send is neither logged nor shown.
                            if (task.isSuccessful()) {
                                Timber.d("sign_in.SignInActivity: Verification e-mail sent.");
                            }
                        }
                    });
                }
            }
        });
    }

    //Sign in user with email/password
    public void signInWithEmail(String email, String password) {
        // The listener is added without an activity, so it stays registered after the activity
        // stops.
        firebaseAuth.signInWithEmailAndPassword(email, password).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                if (!task.isSuccessful()) {
                    Toast.makeText(SignInActivity.this, "Unable to Sign in:" + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                    Timber.e("sign_in.SignInActivity: SignIn, Failed to sign in user, Error:" + task.getException().getMessage());
                } else {
                    onSignInSuccess();
                }
            }
        });
    }

    public void sendPasswordReset(String email) {
        firebaseAuth.sendPasswordResetEmail(email).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    Toast.makeText(SignInActivity.this, "Password reset sent.", Toast.LENGTH_SHORT).show();
                    // The flag is set only on success; a failed request leaves it unchanged and
                    // shows nothing.
                    SignInActivity.passwordResetSent = true;
                }
            }
        });
    }

    void signInWithFacebook(AccessToken accessToken) {
        // Builds the Firebase credential from the Facebook access token string alone.
        AuthCredential credential = FacebookAuthProvider.getCredential(accessToken.getToken());
        firebaseAuth.signInWithCredential(credential).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                if (!task.isSuccessful()) {
                    Timber.e("sign_in.SignInActivity: SignIn, Failed to sign in (Facebook) user, Error:" + task.getException());
                    Toast.makeText(SignInActivity.this, "Authentication failed: " + task.getException().getMessage(), Toast.LENGTH_LONG).show();
                } else {
                    onSignInSuccess();
                }
            }
        });
    }

    void signInWithTwitter(TwitterSession session) {
        // Twitter credentials need both the session's OAuth token and its secret.
        AuthCredential credential = TwitterAuthProvider.getCredential(session.getAuthToken().token, session.getAuthToken().secret);
        firebaseAuth.signInWithCredential(credential).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                if (!task.isSuccessful()) {
                    Timber.e("sign_in.SignInActivity: SignIn, Failed to sign in (Twitter) user, Error:" + task.getException());
                    Toast.makeText(SignInActivity.this, "Authentication failed:" + task.getException().getMessage(), Toast.LENGTH_LONG).show();
                } else {
                    onSignInSuccess();
                }
            }
        });
    }

    private void onSignInSuccess() {
        Toast.makeText(this, "Welcome back!", Toast.LENGTH_SHORT).show();
        // The auth state listener may also move the pager for the same sign-in; both calls lead to
        // page 1.
        showCorrectPage();
        passwordResetSent = false;
    }

    //Set current page based on user auth status
    private void showCorrectPage() {
        // With a signed-in user the pager animates to page 1; with none it goes back to page 0.
        if (firebaseAuth.getCurrentUser() != null) {
            viewPager.setCurrentItem(1, true);
        } else {
            viewPager.setCurrentItem(0, true);
        }
    }

    public void openHomeIfSignedIn() {
        // Stays on this screen with a toast until a user is signed in.
        if (firebaseAuth.getCurrentUser() == null) {
            Toast.makeText(this, "Please log in first", Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(this, HomeActivity.class);
            // SINGLE_TOP reuses HomeActivity if it is already on top, and finish() removes the
            // sign-in screen from the back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        }
    }

    public static boolean getPasswordResetSent() {
        return passwordResetSent;
    }

    private void checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        Integer result = googleAPI.isGooglePlayServicesAvailable(this);
        // The boxed Integer is unboxed for this comparison against the int constant.
        if (result != ConnectionResult.SUCCESS) {
            // Request code 0; the dialog may be null, so it is only shown when one is returned.
            Dialog errorDialog = googleAPI.getErrorDialog(this, result, 0);
            if (errorDialog != null) {
                errorDialog.show();
            }
        }
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.calratra.xupo_android_app.sign_in.SignInActivity");
        super.onResume();
        if (firebaseAuth.getCurrentUser() != null) {
            // With a user already signed in it jumps straight to page 1 and keeps the soft
            // keyboard hidden.
            viewPager.setCurrentItem(1);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } else {
            viewPager.setCurrentItem(0);
        }
    }

    @Override
    public void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.calratra.xupo_android_app.sign_in.SignInActivity");
        super.onStart();
        // Paired with the removal in onStop, so the pager is only moved while the activity is
        // visible.
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (authStateListener != null) {
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 is handled; an empty grantResults array counts as denied.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Timber.v("sign_in.SignInActivity: ACCESS_FINE_LOCATION permission: Granted");
            } else {
                Toast.makeText(getApplicationContext(), "Permissions denied.", Toast.LENGTH_SHORT).show();
                Timber.w("sign_in.SignInActivity: ACCESS_FINE_LOCATION permission: Denied (Unable to scan)");
            }
        }
    }

    //Forward the result to the first fragment
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager != null) {
            // Every result goes to the first fragment the manager lists, so that fragment has to
            // handle the login results.
            Fragment fragment = fragmentManager.getFragments().get(0);
            fragment.onActivityResult(requestCode, resultCode, data);
        } else {
            Timber.d("sign_in.SignInActivity: Twitter fragment is null");
        }
    }
}
