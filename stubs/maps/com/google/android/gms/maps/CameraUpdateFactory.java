/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps), written for this project:
 * only the members the app calls. The zoom levels are those of a Web Mercator map whose whole
 * world is 256 dp wide at zoom 0.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(int width, int height, float density) {
                return CameraPosition.fromLatLngZoom(latLng, zoom);
            }
        };
    }

    /** Fits the bounds in the map view less the padding; throws IllegalStateException while the view has no size. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(int width, int height, float density) {
                return fit(bounds, width, height, padding, density);
            }
        };
    }

    /** Fits the bounds in a box of the given size in pixels, less the padding. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(int mapWidth, int mapHeight, float density) {
                return fit(bounds, width, height, padding, density);
            }
        };
    }

    private static CameraPosition fit(LatLngBounds bounds, int width, int height, int padding, float density) {
        int availableWidth = width - 2 * padding;
        int availableHeight = height - 2 * padding;
        if (availableWidth <= 0 || availableHeight <= 0) {
            throw new IllegalStateException("Map size can't be 0: the map view has not been laid out yet, or the padding fills it");
        }
        double west = MapView.worldX(bounds.southwest);
        double spanX = MapView.worldX(bounds.northeast) - west;
        if (spanX < 0) {
            spanX += 1;
        }
        double north = MapView.worldY(bounds.northeast);
        double spanY = MapView.worldY(bounds.southwest) - north;
        double zoom = GoogleMap.MAX_ZOOM;
        if (spanX > 0) {
            zoom = Math.min(zoom, log2(availableWidth / (MapView.TILE_DP * density * spanX)));
        }
        if (spanY > 0) {
            zoom = Math.min(zoom, log2(availableHeight / (MapView.TILE_DP * density * spanY)));
        }
        LatLng center = MapView.fromWorld((west + spanX / 2) % 1, north + spanY / 2);
        return CameraPosition.fromLatLngZoom(center, (float) zoom);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
