// Stands for Twitter Kit's TwitterSession under its mangled name.
package com.twitter.sdk.android.core;

public class y extends TwitterSession {

    public y(TwitterAuthToken authToken) {
        super(authToken);
    }
}
