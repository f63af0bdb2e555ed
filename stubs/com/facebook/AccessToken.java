// Stands for Facebook's AccessToken (sign-in service, not rebuilt): the token a login delivers. b() is
// getToken.
package com.facebook;

public class AccessToken {

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String b() {
        return token;
    }
}
