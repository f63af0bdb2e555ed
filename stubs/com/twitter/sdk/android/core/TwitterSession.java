// Stands for Twitter Kit's TwitterSession (sign-in service, not rebuilt). a() is getAuthToken.
package com.twitter.sdk.android.core;

public class TwitterSession {

    private final TwitterAuthToken authToken;

    public TwitterSession(TwitterAuthToken authToken) {
        this.authToken = authToken;
    }

    public TwitterAuthToken a() {
        return authToken;
    }
}
