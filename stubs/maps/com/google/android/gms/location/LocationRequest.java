/*
 * Stand-in for the fused location provider of Google Play services (com.google.android.gms.location),
 * written for this project: only the members the app calls. How often and how precisely fixes are
 * wanted; the fastest interval defaults to the interval.
 */
package com.google.android.gms.location;

import android.location.LocationManager;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long mInterval = 60 * 60 * 1000;
    private long mFastestInterval = -1;
    private int mPriority = PRIORITY_HIGH_ACCURACY;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        mFastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    /** The shortest time between two fixes handed on. */
    long getMinTimeMillis() {
        return mFastestInterval >= 0 ? mFastestInterval : mInterval;
    }

    /** The GPS for high accuracy, the network's fixes otherwise. */
    String getProvider() {
        return mPriority == PRIORITY_HIGH_ACCURACY ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
    }
}
