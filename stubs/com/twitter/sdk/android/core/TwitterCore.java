// Stands for Twitter Kit's TwitterCore (sign-in service, not rebuilt). a() is getInstance, f()
// getSessionManager.
package com.twitter.sdk.android.core;

public class TwitterCore {

    private static final TwitterCore instance = new TwitterCore();
    private static final SessionManager<y> sessionManager = new SessionManager<>();

    public static TwitterCore a() {
        return instance;
    }

    public SessionManager<y> f() {
        return sessionManager;
    }
}
