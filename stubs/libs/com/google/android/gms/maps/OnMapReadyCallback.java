package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps Android API (play-services-maps is not served here).
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
