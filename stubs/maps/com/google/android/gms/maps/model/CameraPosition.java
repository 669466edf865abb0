/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps), written for this project:
 * only the members the app calls (fromLatLngZoom is the stand-in's own use). Where the camera looks
 * and its zoom level.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;

    public final float zoom;

    private CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static CameraPosition fromLatLngZoom(LatLng target, float zoom) {
        if (target == null) {
            throw new NullPointerException("null camera target");
        }
        return new CameraPosition(target, zoom);
    }
}
