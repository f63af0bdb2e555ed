// Stands for Firebase Auth's TwitterAuthProvider: a credential from a Twitter session's token and secret.
package com.google.firebase.auth;

public class TwitterAuthProvider {

    public static AuthCredential getCredential(String token, String secret) {
        // The secret is dropped here; Firebase's credential keeps both token and secret.
        return new AuthCredential("twitter.com", token);
    }
}
