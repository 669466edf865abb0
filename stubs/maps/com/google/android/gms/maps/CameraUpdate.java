/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps), written for this project:
 * only the members the app calls. A camera move made by CameraUpdateFactory; GoogleMap works out
 * the new position from the map view's size in pixels and its density.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {

    CameraUpdate() {
    }

    abstract CameraPosition apply(int width, int height, float density);
}
