package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps Android API (play-services-maps is not served here): a tile layer over the map.
 */
public final class TileOverlay {
    private final TileProvider tileProvider;

    /** Made by GoogleMap.addTileOverlay. */
    public TileOverlay(TileOverlayOptions options) {
        // Unlike the real overlay, it cannot be removed.
        this.tileProvider = options.tileProvider;
    }
}
