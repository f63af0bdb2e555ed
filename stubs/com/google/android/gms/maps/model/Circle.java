// Stands for Google Maps' Circle (maps renderer, not rebuilt): a circle on a GoogleMap; remove takes it off
// that map.
package com.google.android.gms.maps.model;

import java.util.Collection;

public class Circle {

    private final CircleOptions options;
    private final Collection<CircleOptions> map;

    public Circle(CircleOptions options, Collection<CircleOptions> map) {
        this.options = options;
        this.map = map;
    }

    public void remove() {
        map.remove(options);
    }
}
