package com.google.firebase.perf.network;

import d.e_2;
import d.f_2;

/**
 * Plain stand-in for Firebase Performance's OkHttp wrapper: enqueue only enqueues the call, no
 * metrics are taken.
 */
public class FirebasePerfOkHttpClient {

    public static void enqueue(e_2 call, f_2 callback) {
        call.a(callback);
    }
}
