// Stands for Facebook's LoginManager (sign-in service, not rebuilt). A login is an activity started for result
// with REQUEST_CODE; when that result is handed to the CallbackManager, RESULT_OK delivers the stand-in
// account's token to the registered callback, any other result cancels; logInWithReadPermissions starts that
// activity from an activity or a fragment.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {

    static final int REQUEST_CODE = 0xface;
    static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    static final String STAND_IN_TOKEN = "facebook-stand-in-token";

    private static final LoginManager instance = new LoginManager();
    /** The session the last login opened, null once logged out. */
    private static AccessToken currentAccessToken;

    public static LoginManager getInstance() {
        return instance;
    }

    /**
     * The permissions are ignored here; the library asks for them in the login request.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(ACTION_LOGIN), REQUEST_CODE);
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        fragment.startActivityForResult(new Intent(ACTION_LOGIN), REQUEST_CODE);
    }

    public void logOut() {
        currentAccessToken = null;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                // The result intent is ignored here, while the library reads the login outcome and
                // token from it.
                if (resultCode == Activity.RESULT_OK) {
                    currentAccessToken = new AccessToken(STAND_IN_TOKEN);
                    callback.onSuccess(new LoginResult(currentAccessToken));
                } else {
                    callback.onCancel();
                }
            }
        });
    }
}
