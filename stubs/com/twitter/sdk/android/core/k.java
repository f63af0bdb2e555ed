// Stands for Twitter Kit's Result under its mangled name.
package com.twitter.sdk.android.core;

public class k<T> extends Result<T> {

    public k(T data) {
        super(data);
    }
}
