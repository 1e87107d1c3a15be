// Stand-in for Google Maps (play-services-maps), not served to this build.
package com.google.android.gms.maps.model;

/** A polyline kept in memory by the stand-in GoogleMap; nothing is drawn. */
public final class Polyline {
    private final PolylineOptions options;

    public Polyline(PolylineOptions options) {
        this.options = options;
    }
}
