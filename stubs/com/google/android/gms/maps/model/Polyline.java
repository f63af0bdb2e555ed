// Stands for Google Maps' Polyline (maps renderer, not rebuilt): a line on a GoogleMap; remove takes it off
// that map.
package com.google.android.gms.maps.model;

import java.util.Collection;
import java.util.List;

public class Polyline {

    private final PolylineOptions options;
    private final Collection<Polyline> map;

    public Polyline(PolylineOptions options, Collection<Polyline> map) {
        this.options = options;
        this.map = map;
    }

    public List<LatLng> getPoints() {
        return options.points;
    }

    public void remove() {
        map.remove(this);
    }
}
