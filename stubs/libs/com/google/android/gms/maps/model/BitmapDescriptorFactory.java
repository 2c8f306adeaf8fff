package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps Android API (play-services-maps is not served here).
 */
public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    /**
     * Works even before the maps are initialised, unlike the real factory, which fails then.
     */
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
