// Stands for Facebook's LoginManager under its mangled name: a() is getInstance, a(manager, callback)
// registerCallback, a(fragment, permissions) logInWithReadPermissions, b() logOut.
package com.facebook.c;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.e_2;
import com.facebook.g_2;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Collection;

public class i extends LoginManager {

    private static final i instance = new i();

    public static i a() {
        return instance;
    }

    public void a(e_2 callbackManager, final g_2<k> callback) {
        registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                callback.a(new k(result.a()));
            }

            @Override
            public void onCancel() {
                callback.a();
            }

            @Override
            public void onError(FacebookException error) {
                callback.a(new com.facebook.i(error.getMessage()));
            }
        });
    }

    public void a(Fragment fragment, Collection<String> permissions) {
        fragment.startActivityForResult(new Intent(ACTION_LOGIN), REQUEST_CODE);
    }

    public void b() {
        currentAccessToken = null;
    }
}
