package com.twitter.sdk.android.core;

/**
 * Stand-in for Twitter Kit's TwitterSession under its mangled name.
 */
public class y extends TwitterSession {

    public y(TwitterAuthToken authToken) {
        super(authToken);
    }
}
