/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps), written for this project:
 * only the members the app calls, and the corners the stand-in's CameraUpdateFactory reads. The box
 * holding the points given to its Builder; across the 180th meridian when that box is narrower.
 */
package com.google.android.gms.maps.model;

public final class LatLngBounds {

    public final LatLng southwest;

    public final LatLng northeast;

    private LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public static final class Builder {

        private double mSouth = Double.POSITIVE_INFINITY;
        private double mNorth = Double.NEGATIVE_INFINITY;
        private double mWest = Double.NaN;
        private double mEast = Double.NaN;

        public Builder include(LatLng point) {
            mSouth = Math.min(mSouth, point.latitude);
            mNorth = Math.max(mNorth, point.latitude);
            double lng = point.longitude;
            if (Double.isNaN(mWest)) {
                mWest = lng;
                mEast = lng;
            } else if (!containsLongitude(lng)) {
                // Grows on the side that needs the shorter stretch to reach the point.
                if (degreesEastward(lng, mWest) < degreesEastward(mEast, lng)) {
                    mWest = lng;
                } else {
                    mEast = lng;
                }
            }
            return this;
        }

        /** Throws IllegalStateException when no point was included. */
        public LatLngBounds build() {
            if (Double.isNaN(mWest)) {
                throw new IllegalStateException("no included points");
            }
            return new LatLngBounds(new LatLng(mSouth, mWest), new LatLng(mNorth, mEast));
        }

        private boolean containsLongitude(double lng) {
            return mWest <= mEast ? mWest <= lng && lng <= mEast : mWest <= lng || lng <= mEast;
        }

        private static double degreesEastward(double from, double to) {
            return ((to - from) % 360 + 360) % 360;
        }
    }
}
