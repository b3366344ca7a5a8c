// Stand-in for Play services' PolylineOptions: the points are kept, width and colour accepted, nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PolylineOptions {
    private final List<LatLng> pontos = new ArrayList<>();

    public PolylineOptions add(LatLng... points) {
        Collections.addAll(pontos, points);
        return this;
    }

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng p : points) pontos.add(p);
        return this;
    }

    public PolylineOptions width(float width) {
        return this;
    }

    public PolylineOptions color(int color) {
        return this;
    }

    public List<LatLng> getPoints() {
        return pontos;
    }
}
