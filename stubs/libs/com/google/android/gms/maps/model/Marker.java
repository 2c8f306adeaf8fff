package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Stand-in for the Google Maps Android API (play-services-maps is not served here): a marker kept in its map's list
 * until it is removed.
 */
public final class Marker {
    private final String title;
    private final List<Marker> map;
    private LatLng position;

    /** Made by GoogleMap.addMarker. */
    public Marker(MarkerOptions options, List<Marker> map) {
        this.title = options.title;
        this.position = options.position;
        this.map = map;
    }

    public String getTitle() {
        return title;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void remove() {
        map.remove(this);
    }
}
