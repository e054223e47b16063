// Stand-in for Google Maps' BitmapDescriptor: an image to draw a marker with.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** The image, for the map that draws it (not part of the real API, which hides it). */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
