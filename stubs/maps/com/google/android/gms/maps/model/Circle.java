/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps), written for this project:
 * only the members the app calls, and the getters the stand-in's MapView draws from. A circle on a
 * GoogleMap: it lives in the map's circle list and asks the map to redraw when it goes.
 */
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Circle {

    private final Collection<Circle> mOwner;
    private final Runnable mOnChange;
    private final CircleOptions mOptions;

    /** Built by GoogleMap.addCircle, which passes its circle list and its redraw. */
    public Circle(CircleOptions options, Collection<Circle> owner, Runnable onChange) {
        if (options.getCenter() == null) {
            throw new IllegalArgumentException("center cannot be null");
        }
        mOptions = new CircleOptions()
                .center(options.getCenter())
                .radius(options.getRadius())
                .fillColor(options.getFillColor())
                .strokeColor(options.getStrokeColor())
                .strokeWidth(options.getStrokeWidth());
        mOwner = owner;
        mOnChange = onChange;
        mOwner.add(this);
        mOnChange.run();
    }

    public void remove() {
        mOwner.remove(this);
        mOnChange.run();
    }

    public LatLng getCenter() {
        return mOptions.getCenter();
    }

    public double getRadius() {
        return mOptions.getRadius();
    }

    public int getFillColor() {
        return mOptions.getFillColor();
    }

    public int getStrokeColor() {
        return mOptions.getStrokeColor();
    }

    public float getStrokeWidth() {
        return mOptions.getStrokeWidth();
    }
}
