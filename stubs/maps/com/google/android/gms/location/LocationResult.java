/*
 * Stand-in for the fused location provider of Google Play services (com.google.android.gms.location),
 * written for this project: only the members the app calls. The fixes of one delivery, oldest first.
 */
package com.google.android.gms.location;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LocationResult {

    private final List<Location> mLocations;

    private LocationResult(List<Location> locations) {
        mLocations = Collections.unmodifiableList(new ArrayList<>(locations));
    }

    public static LocationResult create(List<Location> locations) {
        return new LocationResult(locations);
    }

    public List<Location> getLocations() {
        return mLocations;
    }
}
