// Stands for GoogleDirection's Step (a directions server's answer, not rebuilt): a stretch from a start to an
// end location, travelled in transit or walking.
package com.akexorcist.googledirection.model;

import com.google.android.gms.maps.model.LatLng;

public class Step {

    public static final String TRANSIT = "TRANSIT";
    public static final String WALKING = "WALKING";

    private final LatLng startLocation, endLocation;
    private final String travelMode;

    public Step(LatLng startLocation, LatLng endLocation, String travelMode) {
        this.startLocation = startLocation;
        this.endLocation = endLocation;
        this.travelMode = travelMode;
    }

    public LatLng getStartLocation() {
        return startLocation;
    }

    public LatLng getEndLocation() {
        return endLocation;
    }

    public String getTravelMode() {
        return travelMode;
    }
}
