/*
 * Works out the visible region and screen points from the camera and view size; unlike the real
 * projection, it has no fromScreenLocation, and its visible region ignores tilt and bearing, which
 * this camera does not have.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Stand-in for the Google Maps Android API: the visible region, and where a place is shown in the
 * view, worked out from the camera and the map view's size on the Web Mercator plane (the world is
 * 256 dp wide at zoom 0).
 */
public final class Projection {
    static final double TILE = 256;

    private final CameraPosition camera;
    private final float widthDp;
    private final float heightDp;
    private final float density;

    Projection(CameraPosition camera, float widthDp, float heightDp, float density) {
        this.camera = camera;
        this.widthDp = widthDp;
        this.heightDp = heightDp;
        this.density = density;
    }

    public VisibleRegion getVisibleRegion() {
        double scale = TILE * Math.pow(2, camera.zoom);
        double halfWidth = Math.min(widthDp / 2 / scale, 0.5);
        double halfHeight = heightDp / 2 / scale;
        double x = x(camera.target.longitude);
        double y = y(camera.target.latitude);
        LatLng southwest = new LatLng(latitude(y + halfHeight), longitude(x - halfWidth));
        LatLng northeast = new LatLng(latitude(y - halfHeight), longitude(x + halfWidth));
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    /** The pixel of the view that shows a place. */
    public Point toScreenLocation(LatLng location) {
        double scale = TILE * Math.pow(2, camera.zoom);
        double x = widthDp / 2 + (x(location.longitude) - x(camera.target.longitude)) * scale;
        double y = heightDp / 2 + (y(location.latitude) - y(camera.target.latitude)) * scale;
        return new Point((int) Math.round(x * density), (int) Math.round(y * density));
    }

    /** Longitude to the plane's x, 0 at 180 W and 1 at 180 E. */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude to the plane's y, 0 at the north edge and 1 at the south edge. */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360 - 180;
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
