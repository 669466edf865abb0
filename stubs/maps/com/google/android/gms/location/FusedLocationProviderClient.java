/*
 * Stand-in for the fused location provider of Google Play services (com.google.android.gms.location),
 * written for this project: only the members the app calls. It hands on the fixes of Android's
 * LocationManager (the GPS provider for high accuracy), and answers getLastLocation with a
 * play-services-tasks Task. Both need a location permission, as with the real provider.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {

    private final LocationManager mLocationManager;
    private final Map<LocationCallback, LocationListener> mListeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        mLocationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The GPS's last known fix, or null when it has none. */
    public Task<Location> getLastLocation() {
        try {
            return Tasks.forResult(mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    /**
     * Calls back on the looper given, or on the calling thread's when it is null. A callback
     * registered again replaces its earlier request.
     */
    public void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }
        };
        mLocationManager.requestLocationUpdates(request.getProvider(), request.getMinTimeMillis(), 0, listener,
                looper != null ? looper : Looper.myLooper());
        mListeners.put(callback, listener);
    }

    public void removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = mListeners.remove(callback);
        if (listener != null) {
            mLocationManager.removeUpdates(listener);
        }
    }
}
