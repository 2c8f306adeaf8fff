package com.google.android.gms.maps.model;

import java.net.URL;

/**
 * Stand-in for the Google Maps Android API (play-services-maps is not served here): tiles named by URL.
 */
public abstract class UrlTileProvider implements TileProvider {
    /** Tiles of width x height pixels; nothing is fetched, so the size is not kept. */
    public UrlTileProvider(int width, int height) {
    }

    public abstract URL getTileUrl(int x, int y, int zoom);
}
