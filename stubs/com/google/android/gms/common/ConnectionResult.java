// Stands for Google Play services' ConnectionResult (not rebuilt): the result code that means available and
// connected.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
