package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps Android API (play-services-maps is not served here): a source of map tiles. Nothing is
 * drawn or fetched here, so no tile is ever asked for.
 */
public interface TileProvider {
}
