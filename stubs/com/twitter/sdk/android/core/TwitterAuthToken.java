// Stands for Twitter Kit's TwitterAuthToken (sign-in service, not rebuilt): b is the token, c the secret.
package com.twitter.sdk.android.core;

public class TwitterAuthToken {

    public final String b;
    public final String c;

    public TwitterAuthToken(String token, String secret) {
        this.b = token;
        this.c = secret;
    }
}
