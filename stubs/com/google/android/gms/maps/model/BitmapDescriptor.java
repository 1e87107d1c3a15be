// Stand-in for Google Maps (play-services-maps), not served to this build.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** Marker image: a drawable resource id or a bitmap. */
public final class BitmapDescriptor {
    final int resourceId;
    final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }
}
