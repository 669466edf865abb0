/*
 * Stand-in for the fused location provider of Google Play services (com.google.android.gms.location),
 * written for this project: only the members the app calls.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {

    public abstract void onLocationResult(LocationResult locationResult);
}
