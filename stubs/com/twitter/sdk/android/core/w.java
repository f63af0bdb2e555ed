// Stands for Twitter Kit's TwitterException under its mangled name.
package com.twitter.sdk.android.core;

public class w extends TwitterException {

    public w(String message) {
        super(message);
    }
}
