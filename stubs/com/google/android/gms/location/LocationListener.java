// Stands for Google Play services' fused LocationListener (not rebuilt).
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
