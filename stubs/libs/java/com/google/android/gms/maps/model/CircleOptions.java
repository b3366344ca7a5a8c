// Stand-in for Play services' CircleOptions: centre and radius are kept, colours accepted, nothing is drawn.
package com.google.android.gms.maps.model;

public final class CircleOptions {
    private LatLng centro;
    private double raio;

    public CircleOptions center(LatLng center) {
        centro = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        raio = radius;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        return this;
    }

    public CircleOptions fillColor(int color) {
        return this;
    }

    public LatLng getCenter() {
        return centro;
    }

    public double getRadius() {
        return raio;
    }
}
