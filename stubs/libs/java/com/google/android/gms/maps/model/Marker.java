// Stand-in for Play services' Marker: a marker kept by the stand-in GoogleMap.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/**
 * Keeps its fields for the stub GoogleMap, but changing alpha or position alters nothing on
 * screen, since nothing is drawn.
 */
public final class Marker {
    private final GoogleMap mapa;
    private LatLng posicao;
    private String titulo;
    private String snippet;
    private float alfa = 1.0F;

    public Marker(GoogleMap mapa, MarkerOptions o) {
        this.mapa = mapa;
        posicao = o.posicao;
        titulo = o.titulo;
        snippet = o.snippet;
    }

    public LatLng getPosition() {
        return posicao;
    }

    public void setPosition(LatLng latlng) {
        posicao = latlng;
    }

    public String getTitle() {
        return titulo;
    }

    public void setTitle(String title) {
        titulo = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public float getAlpha() {
        return alfa;
    }

    public void setAlpha(float alpha) {
        alfa = alpha;
    }

    public boolean isInfoWindowShown() {
        return mapa.getInfoWindowMarker() == this;
    }

    public void hideInfoWindow() {
        if (isInfoWindowShown()) mapa.hideInfoWindow();
    }

    public void remove() {
        hideInfoWindow();
        mapa.getMarkers().remove(this);
    }
}
