// Stands for Firebase Auth's UserInfo: one sign-in provider linked to a user.
package com.google.firebase.auth;

/**
 * Only getProviderId here, unlike Firebase's fuller interface.
 */
public interface UserInfo {

    /** E.g. "password", "facebook.com" or "twitter.com". */
    String getProviderId();
}
