// Stand-in for Play services' CameraUpdate: a change that the stand-in GoogleMap applies at once.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    final LatLng alvo;
    final float zoom;
    final LatLngBounds limites;
    final int largura, altura, margem;

    CameraUpdate(LatLng alvo, float zoom, LatLngBounds limites, int largura, int altura, int margem) {
        this.alvo = alvo;
        this.zoom = zoom;
        this.limites = limites;
        this.largura = largura;
        this.altura = altura;
        this.margem = margem;
    }
}
