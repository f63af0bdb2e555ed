package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps' OnMapReadyCallback (maps renderer, not rebuilt).
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
