// Stands for Twitter Kit's TwitterSession (sign-in service, not rebuilt).
package com.twitter.sdk.android.core;

/**
 * No user id or name, unlike Twitter Kit's session.
 */
public class TwitterSession {

    private final TwitterAuthToken authToken;

    public TwitterSession(TwitterAuthToken authToken) {
        this.authToken = authToken;
    }

    public TwitterAuthToken getAuthToken() {
        return authToken;
    }
}
