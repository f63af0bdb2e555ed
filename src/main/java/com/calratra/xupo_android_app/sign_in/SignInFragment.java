/*
 * Builds the sign-in screen and turns each user action into a call on the hosting SignInActivity:
 * email sign-in, sign-up, password reset, Facebook login or Twitter login. onCreateView wires
 * every listener and stores the Facebook callback manager and the Twitter button. onActivityResult
 * later feeds the login results to those two objects, so it depends on the view having been
 * created first. validateInput checks email and password before either email action. Every path
 * casts getActivity() to SignInActivity, so the fragment must be hosted by that activity.
 */
package com.calratra.xupo_android_app.sign_in;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calratra.xupo_android_app.R;
import com.calratra.xupo_android_app.XupoApplication;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import timber.log.Timber;

import java.util.Arrays;

public class SignInFragment extends Fragment {

    private CallbackManager facebookCallbackManager;
    private TwitterLoginButton twitterButton;
    private EditText usernameField, passwordField;
    /**
     * Holds the last text of the username field, refreshed by the watcher after every edit.
     * validateInput checks the format of this value instead of re-reading the field.
     */
    private String email;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_sign_in, container, false);
        LinearLayout linFacebook;
        usernameField = (EditText) view.findViewById(R.id.txtUsername);
        usernameField.setTypeface(XupoApplication.getMuseoTypeface());
        // Copies the field into email after each change, so the later format check sees what is
        // currently typed.
        usernameField.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s) {
                email = usernameField.getText().toString();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            public void onTextChanged(CharSequence s, int start, int before, int count){}
        });

        passwordField = (EditText) view.findViewById(R.id.txtPassword);
        passwordField.setTypeface(XupoApplication.getMuseoTypeface());




        TextView tempTxt = (TextView) view.findViewById(R.id.txtForgotPass);
        tempTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This local shadows the email field and reads the view directly, so the reset
                // check does not depend on the watcher.
                String email = usernameField.getText().toString();
                if(email.isEmpty()) {
                    showToast("Please enter your e-mail address.");
                } else if(!isValidEmail(email)) {
                    showToast("Please check your e-mail address");
                    usernameField.requestFocus();
                } else {
                    // SignInActivity tracks whether a reset mail went out, so a second tap shows a
                    // reminder instead of calling sendPasswordReset again.
                    if(!SignInActivity.getPasswordResetSent())
                        ((SignInActivity) getActivity()).sendPasswordReset(email);
                    else
                        showToast("Reset e-mail already sent, please check your spam folders.");
                }
            }
        });


        ImageButton tempBtn = (ImageButton) view.findViewById(R.id.btnSignIn);
        tempBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign-in and sign-up share the same checks. A failed check has already shown a
                // toast and, for field problems, moved focus.
                if( validateInput() )
                    signIn();
            }
        });
        tempBtn = (ImageButton) view.findViewById(R.id.btnSignUp);
        tempBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( validateInput() )
                    signUp();
            }
        });

        // Facebook login
        facebookCallbackManager = CallbackManager.Factory.create();

        // Register a callback for the result
        LoginManager.getInstance().registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // On success the access token is handed to SignInActivity. Cancel and error are
                // only logged, so the user stays on this screen.
                Timber.i("sign_in.LogInFragment: Facebook login, Success.");
                ((SignInActivity)getActivity()).signInWithFacebook(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                Timber.v("sign_in.LogInFragment: Facebook login canceled.");
            }

            @Override
            public void onError(FacebookException error) {
                Timber.e("sign_in.LogInFragment: Facebook login error:" + error.getMessage());
            }
        });

        // The fragment is captured because inside the listener 'this' is the anonymous class.
        // Passing the fragment makes the login result return through this fragment's
        // onActivityResult.
        final Fragment fragment = this;
        linFacebook = (LinearLayout) view.findViewById(R.id.linFacebook);
        linFacebook.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Do custom login behavior
                LoginManager.getInstance().logInWithReadPermissions(fragment, Arrays.asList("public_profile", "email"));
            }
        });



        // Twitter login
        twitterButton = (TwitterLoginButton) view.findViewById(R.id.btnTwitLogin);
        // Clicks on the Twitter row are forwarded to this button, so the Twitter result arrives at
        // this callback.
        twitterButton.setCallback(new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                Timber.i("sign_in.LogInFragment: Twitter login, Success.");
                // The session passed on is read from the session manager, not taken from result.
                TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
                ((SignInActivity)getActivity()).signInWithTwitter(session);
            }

            @Override
            public void failure(TwitterException exception) {
                Timber.e("sign_in.LogInFragment: Twitter login error:" + exception.getMessage(), exception);
            }
        });

        LinearLayout linTwitter = (LinearLayout) view.findViewById(R.id.linTwitter);
        // The row acts as the visible control and simulates a click on the Twitter login button.
        linTwitter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Do custom login behavior
                twitterButton.callOnClick();
            }
        });


        // This only warns. The screen still loads offline, and validateInput checks the network
        // again at each tap.
        if (!isNetworkAvailable()) {
            showToast("Please connect to the internet to log in.");
        }

        return view;
    }

    /**
     * Shows a short toast using the fragment's context, so it needs the fragment to be attached.
     */
    private void showToast(String text) {
        Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
    }



    /**
     * Sends the raw field texts to SignInActivity. Its only caller runs validateInput first.
     */
    private void signUp() {
        ((SignInActivity)getActivity()).createUser(
                usernameField.getText().toString(),
                passwordField.getText().toString());
    }

    /**
     * Same inputs as signUp, but routed to email sign-in.
     */
    private void signIn() {
        ((SignInActivity)getActivity()).signInWithEmail(
                usernameField.getText().toString(),
                passwordField.getText().toString());
    }

    /**
     * Runs the checks in order and stops at the first failure, showing one toast per failure. The
     * network is checked first, so offline taps never reach the field checks.
     */
    private boolean validateInput() {
        if(isNetworkAvailable()) {
            if (usernameField.getText().toString().isEmpty()) {
                showToast("Please enter your e-mail address");
                usernameField.requestFocus();
                return false;
            } else if (!isValidEmail(email)) {
                showToast("Invalid E-mail address.");
                usernameField.requestFocus();
                return false;
            } else if (passwordField.getText().toString().isEmpty()) {
                showToast("Please enter your password.");
                passwordField.requestFocus();
                return false;
            } else if (passwordField.length() < 7) {
                showToast("Passwords must be at least 7 characters long.");
                passwordField.requestFocus();
                return false;
            } else {
                return true;
            }
        }
        else {
            showToast("Please check you are connected to the internet in order to log in.");
            return false;
        }
    }

    /**
     * TextUtils.isEmpty also treats null as empty, so a null target fails before the pattern runs.
     * The platform email pattern must match the whole text, not just a part.
     */
    private boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target)
                && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Any active network that reports connected counts. A null active network means offline.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass the activity result back to the Facebook & Twitter SDK
        super.onActivityResult(requestCode, resultCode, data);
        // Both SDKs receive every result regardless of request code. The two fields used here are
        // set only in onCreateView.
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        twitterButton.onActivityResult(requestCode, resultCode, data);
    }
}
