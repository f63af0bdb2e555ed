// Stands for Firebase Auth's AuthCredential: a sign-in provider and the account id that provider vouches for.
package com.google.firebase.auth;

/**
 * Firebase's class also offers getProvider; this one keeps provider and account id only in package
 * fields.
 */
public class AuthCredential {

    final String provider;
    final String accountId;

    AuthCredential(String provider, String accountId) {
        this.provider = provider;
        this.accountId = accountId;
    }
}
