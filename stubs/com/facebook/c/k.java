// Stands for Facebook's LoginResult under its mangled name.
package com.facebook.c;

import com.facebook.AccessToken;
import com.facebook.login.LoginResult;

public class k extends LoginResult {

    public k(AccessToken accessToken) {
        super(accessToken);
    }
}
