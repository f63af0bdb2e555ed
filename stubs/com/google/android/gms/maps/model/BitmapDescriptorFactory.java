// Stands for Google Maps' BitmapDescriptorFactory (maps renderer, not rebuilt).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public class BitmapDescriptorFactory {

    /**
     * Works without the maps being initialized, unlike the library's, which then throws.
     */
    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
