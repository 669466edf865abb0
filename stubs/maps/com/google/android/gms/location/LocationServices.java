/*
 * Stand-in for the fused location provider of Google Play services (com.google.android.gms.location),
 * written for this project: only the members the app calls.
 */
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
