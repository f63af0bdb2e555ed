// Stands for Facebook's AccessToken (sign-in service, not rebuilt): the token a login delivers.
package com.facebook;

public class AccessToken {

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
