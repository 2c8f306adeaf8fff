package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps Android API (play-services-maps is not served here): what a new marker looks like.
 */
public final class MarkerOptions {
    LatLng position;
    String title;
    BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    /** Where the icon sits on the point; nothing is drawn here, so it is not kept. */
    public MarkerOptions anchor(float u, float v) {
        return this;
    }
}
