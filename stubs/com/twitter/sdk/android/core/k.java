package com.twitter.sdk.android.core;

/**
 * Stand-in for Twitter Kit's Result under its mangled name.
 */
public class k<T> extends Result<T> {

    public k(T data) {
        super(data);
    }
}
