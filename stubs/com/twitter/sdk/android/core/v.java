// Stands for Twitter Kit's TwitterCore under its mangled name; it shares TwitterCore's sessions.
package com.twitter.sdk.android.core;

public class v extends TwitterCore {

    private static final v instance = new v();

    public static v a() {
        return instance;
    }
}
