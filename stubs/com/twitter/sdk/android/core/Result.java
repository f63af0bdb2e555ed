// Stands for Twitter Kit's Result (sign-in service, not rebuilt): what a login delivers.
package com.twitter.sdk.android.core;

/**
 * No response field, unlike Twitter Kit's Result.
 */
public class Result<T> {

    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
