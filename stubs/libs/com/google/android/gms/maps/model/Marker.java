/*
 * Keeps a marker in its map's list; unlike the real marker, it has no snippet, info window,
 * visibility, dragging or way to change the icon.
 */
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.List;

/**
 * Stand-in for the Google Maps Android API (play-services-maps is not served here): a marker kept in its map's list
 * until it is removed.
 */
public final class Marker {
    /** The size of a marker without an icon of its own. */
    private static final float DEFAULT_ICON_DP = 32;

    private final String title;
    private final BitmapDescriptor icon;
    private final float anchorU;
    private final float anchorV;
    private final List<Marker> map;
    private LatLng position;

    /** Made by GoogleMap.addMarker. */
    public Marker(MarkerOptions options, List<Marker> map) {
        this.title = options.title;
        this.position = options.position;
        this.icon = options.icon;
        this.anchorU = options.anchorU;
        this.anchorV = options.anchorV;
        this.map = map;
    }

    public String getTitle() {
        return title;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void remove() {
        map.remove(this);
    }

    /** Not in the real API: whether a tap at (x, y) px falls on the icon when its anchor is shown at the given point. */
    public boolean isUnder(float x, float y, Point shownAt, Resources resources) {
        float width = DEFAULT_ICON_DP * resources.getDisplayMetrics().density;
        float height = width;
        if (icon != null) {
            Drawable image = resources.getDrawable(icon.resourceId);
            width = image.getIntrinsicWidth();
            height = image.getIntrinsicHeight();
        }
        float left = shownAt.x - anchorU * width;
        float top = shownAt.y - anchorV * height;
        return x >= left && x <= left + width && y >= top && y <= top + height;
    }
}
