package com.google.firebase.perf.network;

import okhttp3.Call;
import okhttp3.Callback;

/**
 * Plain stand-in for Firebase Performance's OkHttp wrapper: enqueue only enqueues the call, no
 * metrics are taken.
 */
public class FirebasePerfOkHttpClient {

    public static void enqueue(Call call, Callback callback) {
        call.enqueue(callback);
    }
}
