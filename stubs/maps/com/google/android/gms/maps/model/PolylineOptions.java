/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps), written for this project:
 * only the members the app calls, and the getters the stand-in's MapView draws from.
 */
package com.google.android.gms.maps.model;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

    private final List<LatLng> mPoints = new ArrayList<>();
    private float mWidth = 10;
    private int mColor = Color.BLACK;
    private boolean mGeodesic;

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            mPoints.add(point);
        }
        return this;
    }

    /** In screen pixels. */
    public PolylineOptions width(float width) {
        mWidth = width;
        return this;
    }

    public PolylineOptions color(int color) {
        mColor = color;
        return this;
    }

    /** Draws each segment along the great circle instead of straight on the map. */
    public PolylineOptions geodesic(boolean geodesic) {
        mGeodesic = geodesic;
        return this;
    }

    public List<LatLng> getPoints() {
        return mPoints;
    }

    public float getWidth() {
        return mWidth;
    }

    public int getColor() {
        return mColor;
    }

    public boolean isGeodesic() {
        return mGeodesic;
    }
}
