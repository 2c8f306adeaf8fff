package com.ralmenex.driver.stubs;

import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.HashSet;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Corrects Robolectric's LocationManager for this app: Robolectric refuses GpsStatus listeners on
 * every SDK above 30, while Android refuses them only to apps that target an SDK above 30. An app
 * targeting 30 or lower adds and removes them, as on a device. Registered in robolectric.properties.
 */
@Implements(LocationManager.class)
public class GpsStatusShadow extends ShadowLocationManager {
    private final Set<GpsStatus.Listener> listeners = new HashSet<>();

    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > 30) {
            return super.addGpsStatusListener(listener);
        }
        // Listeners are only kept in this set and never called in this shadow, unlike Android,
        // which reports GPS status changes to registered listeners.
        return listeners.add(listener) || true;
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > 30) {
            super.removeGpsStatusListener(listener);
        }
        listeners.remove(listener);
    }
}
