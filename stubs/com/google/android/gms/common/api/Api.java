package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Api (not rebuilt): names an API a GoogleApiClient is built with.
 */
public class Api {
}
