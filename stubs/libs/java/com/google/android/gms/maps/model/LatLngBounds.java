// Stand-in for Play services' LatLngBounds: the box around the included points.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    private LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public static final class Builder {
        private double sul = Double.POSITIVE_INFINITY, norte = Double.NEGATIVE_INFINITY;
        private double oeste = Double.POSITIVE_INFINITY, leste = Double.NEGATIVE_INFINITY;

        public Builder include(LatLng p) {
            sul = Math.min(sul, p.latitude);
            norte = Math.max(norte, p.latitude);
            // Plain min and max, with no wrap across the 180° meridian, unlike Play services'
            // builder.
            oeste = Math.min(oeste, p.longitude);
            leste = Math.max(leste, p.longitude);
            return this;
        }

        public LatLngBounds build() {
            if (sul > norte) throw new IllegalStateException("no included points");
            return new LatLngBounds(new LatLng(sul, oeste), new LatLng(norte, leste));
        }
    }
}
