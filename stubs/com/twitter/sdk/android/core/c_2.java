// Stands for Twitter Kit's Callback under its mangled name: a(result) is success, a(exception) failure.
package com.twitter.sdk.android.core;

public abstract class c_2<T> {

    public abstract void a(k<T> result);

    public abstract void a(w exception);
}
