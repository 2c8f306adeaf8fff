package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps Android API (play-services-maps is not served here): a marker's image, by its resource.
 */
public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
