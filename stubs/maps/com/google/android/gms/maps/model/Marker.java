/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps), written for this project:
 * only the members the app calls, and the getters the stand-in's MapView draws from. A marker on a
 * GoogleMap: it lives in the map's marker list and asks the map to redraw when it changes.
 */
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {

    private final Collection<Marker> mOwner;
    private final Runnable mOnChange;
    private LatLng mPosition;
    private BitmapDescriptor mIcon;
    private boolean mVisible = true;

    /** Built by GoogleMap.addMarker, which passes its marker list and its redraw. */
    public Marker(MarkerOptions options, Collection<Marker> owner, Runnable onChange) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        mPosition = options.getPosition();
        mIcon = options.getIcon();
        mOwner = owner;
        mOnChange = onChange;
        mOwner.add(this);
        mOnChange.run();
    }

    public void setPosition(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        mPosition = position;
        mOnChange.run();
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
        mOnChange.run();
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
        mOnChange.run();
    }

    public void remove() {
        mOwner.remove(this);
        mOnChange.run();
    }

    public LatLng getPosition() {
        return mPosition;
    }

    /** Null for the default pin. */
    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    public boolean isVisible() {
        return mVisible;
    }
}
