package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult (not rebuilt): the result code that means
 * available and connected.
 */
public class ConnectionResult {

    public static final int SUCCESS = 0;
}
