/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps), written for this project:
 * only the members the app calls, and the getters the stand-in's MapView draws from. A line on a
 * GoogleMap: it lives in the map's polyline list and asks the map to redraw when it changes.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polyline {

    private final Collection<Polyline> mOwner;
    private final Runnable mOnChange;
    private List<LatLng> mPoints;
    private final float mWidth;
    private final int mColor;
    private final boolean mGeodesic;

    /** Built by GoogleMap.addPolyline, which passes its polyline list and its redraw. */
    public Polyline(PolylineOptions options, Collection<Polyline> owner, Runnable onChange) {
        mPoints = new ArrayList<>(options.getPoints());
        mWidth = options.getWidth();
        mColor = options.getColor();
        mGeodesic = options.isGeodesic();
        mOwner = owner;
        mOnChange = onChange;
        mOwner.add(this);
        mOnChange.run();
    }

    public void setPoints(List<LatLng> points) {
        mPoints = new ArrayList<>(points);
        mOnChange.run();
    }

    public void remove() {
        mOwner.remove(this);
        mOnChange.run();
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(mPoints);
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
