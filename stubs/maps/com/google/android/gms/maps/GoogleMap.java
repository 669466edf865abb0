/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps), written for this project:
 * only the members the app calls. The map a MapView hands to getMapAsync: it keeps the camera and
 * the markers, polylines and circles added to it, and has the view redraw them; animateCamera
 * moves the camera at once.
 */
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    static final float MIN_ZOOM = 2;
    static final float MAX_ZOOM = 21;

    private final MapView mView;
    private final UiSettings mUiSettings = new UiSettings();
    final List<Marker> mMarkers = new ArrayList<>();
    final List<Polyline> mPolylines = new ArrayList<>();
    final List<Circle> mCircles = new ArrayList<>();
    private final Runnable mRedraw = new Runnable() {
        @Override
        public void run() {
            mView.invalidate();
        }
    };
    private CameraPosition mCamera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);
    private boolean mMyLocationEnabled;

    GoogleMap(MapView view) {
        mView = view;
    }

    /** Shows the device's GPS fix while the view is resumed; needs a location permission. */
    public void setMyLocationEnabled(boolean enabled) {
        Context context = mView.getContext();
        if (enabled && !granted(context, Manifest.permission.ACCESS_FINE_LOCATION)
                && !granted(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        mMyLocationEnabled = enabled;
        mView.updateMyLocation();
    }

    private static boolean granted(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public void moveCamera(CameraUpdate update) {
        float density = mView.getResources().getDisplayMetrics().density;
        CameraPosition camera = update.apply(mView.getWidth(), mView.getHeight(), density);
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, camera.zoom));
        mCamera = CameraPosition.fromLatLngZoom(camera.target, zoom);
        mView.invalidate();
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options, mMarkers, mRedraw);
    }

    public Polyline addPolyline(PolylineOptions options) {
        return new Polyline(options, mPolylines, mRedraw);
    }

    public Circle addCircle(CircleOptions options) {
        return new Circle(options, mCircles, mRedraw);
    }

    /** Removes every marker, polyline and circle. */
    public void clear() {
        mMarkers.clear();
        mPolylines.clear();
        mCircles.clear();
        mView.invalidate();
    }
}
