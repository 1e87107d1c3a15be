// Stand-in for Google Maps (play-services-maps), not served to this build.
package com.google.android.gms.maps.model;

/** A marker kept in memory by the stand-in GoogleMap; nothing is drawn. */
public final class Marker {
    private final LatLng position;
    private final String title;
    private final String snippet;
    private BitmapDescriptor icon;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options) {
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
    }

    public LatLng getPosition() { return position; }

    public String getTitle() { return title; }

    public String getSnippet() { return snippet; }

    public void setIcon(BitmapDescriptor icon) { this.icon = icon; }

    public void showInfoWindow() { infoWindowShown = true; }

    public boolean isInfoWindowShown() { return infoWindowShown; }
}
