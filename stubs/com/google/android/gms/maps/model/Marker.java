// Stands for Google Maps' Marker (maps renderer, not rebuilt): a marker on a GoogleMap; remove takes it off
// that map.
package com.google.android.gms.maps.model;

import java.util.Collection;

public class Marker {

    private final MarkerOptions options;
    private final Collection<Marker> map;

    public Marker(MarkerOptions options, Collection<Marker> map) {
        this.options = options;
        this.map = map;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }

    public void remove() {
        map.remove(this);
    }
}
