package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * Stand-in for the Google Maps Android API: a change of camera, applied by GoogleMap.moveCamera
 * and animateCamera.
 */
public final class CameraUpdate {
    interface Change {
        CameraPosition apply(GoogleMap map);
    }

    private final Change change;

    CameraUpdate(Change change) {
        this.change = change;
    }

    CameraPosition apply(GoogleMap map) {
        return change.apply(map);
    }
}
