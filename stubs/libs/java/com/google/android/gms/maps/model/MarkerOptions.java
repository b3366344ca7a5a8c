// Stand-in for Play services' MarkerOptions: icon, anchor and rotation are accepted, nothing is drawn.
package com.google.android.gms.maps.model;

/**
 * Icon, anchor and rotation are thrown away, whereas Play services keeps them for its getters.
 */
public final class MarkerOptions {
    LatLng posicao;
    String titulo;
    String snippet;

    public MarkerOptions position(LatLng latlng) {
        posicao = latlng;
        return this;
    }

    public MarkerOptions title(String title) {
        titulo = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        return this;
    }

    public MarkerOptions rotation(float rotation) {
        return this;
    }
}
