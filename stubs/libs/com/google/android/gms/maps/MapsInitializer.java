package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

/**
 * Stand-in for the Google Maps Android API: there is nothing to initialise.
 */
public final class MapsInitializer {
    private MapsInitializer() {
    }

    /**
     * Never checks for Google Play services, so it always reports success.
     */
    public static int initialize(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
