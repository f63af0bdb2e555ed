package com.twitter.sdk.android.core;

/**
 * Stand-in for Twitter Kit's TwitterException under its mangled name.
 */
public class w extends TwitterException {

    public w(String message) {
        super(message);
    }
}
