/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps), written for this project:
 * only the members the app calls. The view the layouts hold: onCreate makes its GoogleMap, which
 * getMapAsync hands over on the main thread. It draws a plain placeholder map: a tile grid, the
 * circles, polylines and markers at their places for the camera (Web Mercator, the world 256 dp
 * wide at zoom 0), and, while resumed with my-location on, the GPS fix from LocationManager.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a placeholder map instead of map tiles: a plain background and a tile grid, then the map's
 * circles, polylines and visible markers in that fixed order, then the GPS fix. Unlike the
 * library's MapView, which is a FrameLayout, this is a plain View. onCreate makes the GoogleMap
 * and posts it on the main looper to each getMapAsync callback that was waiting for it. onResume
 * and onPause turn GPS listening on and off through updateMyLocation, and onDestroy drops the map.
 */
public class MapView extends View {

    static final float TILE_DP = 256;

    /** Geodesic segments are drawn as pieces of at most this many metres. */
    private static final double GEODESIC_STEP_METERS = 100_000;

    private static final double EARTH_RADIUS_METERS = 6371009;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> mPending = new ArrayList<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private GoogleMap mMap;
    private boolean mResumed;
    private LocationListener mLocationListener;
    private Location mMyLocation;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        MapsInitializer.initialize(context);
    }

    public void onCreate(Bundle savedInstanceState) {
        if (mMap == null) {
            mMap = new GoogleMap(this);
        }
        for (OnMapReadyCallback callback : mPending) {
            deliver(callback);
        }
        mPending.clear();
    }

    /** Before onCreate the callback waits for the map. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (mMap == null) {
            mPending.add(callback);
        } else {
            deliver(callback);
        }
    }

    private void deliver(final OnMapReadyCallback callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mMap != null) {
                    callback.onMapReady(mMap);
                }
            }
        });
    }

    public void onResume() {
        mResumed = true;
        updateMyLocation();
    }

    public void onPause() {
        mResumed = false;
        updateMyLocation();
    }

    /** Stops the location updates and drops the map and any hand-over still pending. */
    public void onDestroy() {
        mResumed = false;
        updateMyLocation();
        mHandler.removeCallbacksAndMessages(null);
        mPending.clear();
        if (mMap != null) {
            mMap.clear();
            mMap = null;
        }
    }

    public void onLowMemory() {
        MapsInitializer.release();
    }

    /** Listens to the GPS while resumed with my-location on. */
    void updateMyLocation() {
        boolean listen = mResumed && mMap != null && mMap.isMyLocationEnabled();
        LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if (listen && mLocationListener == null) {
            mLocationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    mMyLocation = location;
                    invalidate();
                }
            };
            try {
                mMyLocation = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, mLocationListener, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                // Permission withdrawn or no GPS on this device: no fix is shown.
                mLocationListener = null;
            }
        } else if (!listen && mLocationListener != null) {
            manager.removeUpdates(mLocationListener);
            mLocationListener = null;
        }
        if (!listen) {
            mMyLocation = null;
        }
        invalidate();
    }

    /** Share of the world's width west of the point, from 0 at -180 degrees. */
    static double worldX(LatLng point) {
        return (point.longitude + 180) / 360;
    }

    /** Share of the world's height north of the point (Web Mercator). */
    static double worldY(LatLng point) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, point.latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng fromWorld(double x, double y) {
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(latitude, x * 360 - 180);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xEE, 0xEA, 0xE0));
        if (mMap == null) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        CameraPosition camera = mMap.getCameraPosition();
        double world = TILE_DP * density * Math.pow(2, camera.zoom);
        double centerX = worldX(camera.target) * world;
        double centerY = worldY(camera.target) * world;

        // Tile grid, so that moves and zooms show.
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(density);
        mPaint.setColor(Color.rgb(0xD0, 0xCB, 0xBE));
        float tile = TILE_DP * density;
        float startX = (float) (((getWidth() / 2.0 - centerX) % tile + tile) % tile);
        float startY = (float) (((getHeight() / 2.0 - centerY) % tile + tile) % tile);
        for (float x = startX; x < getWidth(); x += tile) {
            canvas.drawLine(x, 0, x, getHeight(), mPaint);
        }
        for (float y = startY; y < getHeight(); y += tile) {
            canvas.drawLine(0, y, getWidth(), y, mPaint);
        }

        for (Circle circle : mMap.mCircles) {
            float[] center = toScreen(circle.getCenter(), world, centerX, centerY);
            // Scales the radius by the latitude of the centre alone and draws a round circle on
            // screen, where the library draws the circle on the Earth's surface, which Mercator
            // stretches away from the equator.
            double metersPerPixel = Math.cos(Math.toRadians(circle.getCenter().latitude)) * 2 * Math.PI * EARTH_RADIUS_METERS / world;
            float radius = (float) (circle.getRadius() / metersPerPixel);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(circle.getFillColor());
            canvas.drawCircle(center[0], center[1], radius, mPaint);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(circle.getStrokeWidth());
            mPaint.setColor(circle.getStrokeColor());
            canvas.drawCircle(center[0], center[1], radius, mPaint);
        }

        mPaint.setStyle(Paint.Style.STROKE);
        for (Polyline polyline : mMap.mPolylines) {
            List<LatLng> points = polyline.getPoints();
            mPath.reset();
            for (int i = 0; i < points.size(); i++) {
                LatLng point = points.get(i);
                if (i == 0) {
                    float[] xy = toScreen(point, world, centerX, centerY);
                    mPath.moveTo(xy[0], xy[1]);
                    continue;
                }
                LatLng previous = points.get(i - 1);
                int steps = 1;
                if (polyline.isGeodesic()) {
                    steps = Math.max(1, (int) Math.ceil(SphericalUtil.computeDistanceBetween(previous, point) / GEODESIC_STEP_METERS));
                }
                for (int s = 1; s <= steps; s++) {
                    LatLng along = s == steps ? point : SphericalUtil.interpolate(previous, point, s / (double) steps);
                    float[] xy = toScreen(along, world, centerX, centerY);
                    mPath.lineTo(xy[0], xy[1]);
                }
            }
            mPaint.setStrokeWidth(polyline.getWidth());
            mPaint.setColor(polyline.getColor());
            canvas.drawPath(mPath, mPaint);
        }

        for (Marker marker : mMap.mMarkers) {
            if (!marker.isVisible()) {
                continue;
            }
            Bitmap icon = marker.getIcon() != null ? marker.getIcon().getBitmap() : MapsInitializer.defaultPin(getContext());
            float[] xy = toScreen(marker.getPosition(), world, centerX, centerY);
            // Anchored at the middle of the image's bottom edge.
            canvas.drawBitmap(icon, xy[0] - icon.getWidth() / 2f, xy[1] - icon.getHeight(), null);
        }

        if (mMyLocation != null) {
            float[] xy = toScreen(new LatLng(mMyLocation.getLatitude(), mMyLocation.getLongitude()), world, centerX, centerY);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.WHITE);
            // A plain dot, without the accuracy circle that the library's my-location layer shows
            // around the fix.
            canvas.drawCircle(xy[0], xy[1], 9 * density, mPaint);
            mPaint.setColor(Color.rgb(0x42, 0x85, 0xF4));
            canvas.drawCircle(xy[0], xy[1], 7 * density, mPaint);
        }
    }

    /** Screen position of a point, taking the copy of the world nearest the camera. */
    private float[] toScreen(LatLng point, double world, double centerX, double centerY) {
        double dx = worldX(point) * world - centerX;
        if (dx > world / 2) {
            dx -= world;
        } else if (dx < -world / 2) {
            dx += world;
        }
        double dy = worldY(point) * world - centerY;
        return new float[]{(float) (getWidth() / 2.0 + dx), (float) (getHeight() / 2.0 + dy)};
    }
}
