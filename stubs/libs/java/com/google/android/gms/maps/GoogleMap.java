// Stand-in for Play services' GoogleMap. It keeps what the app adds and the camera, and draws nothing
// but a background. A tap (or a test through clickMarker / clickInfoWindow / clickMap) runs the
// app's listeners; a marker tap centres on the marker and opens its info window, as the real map does.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final List<Marker> marcadores = new ArrayList<>();
    private final List<CircleOptions> circulos = new ArrayList<>();
    private final List<PolylineOptions> linhas = new ArrayList<>();
    private final Handler principal = new Handler(Looper.getMainLooper());
    private CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(2).build();
    private int tipo = MAP_TYPE_NORMAL;
    private InfoWindowAdapter adaptador;
    private OnMapClickListener ouvinteMapa;
    private OnMarkerClickListener ouvinteMarcador;
    private OnInfoWindowClickListener ouvinteJanela;
    private OnCameraChangeListener ouvinteCamera;
    private Marker janela;
    private FrameLayout vista;
    private float densidade = 1;

    GoogleMap() {
    }

    View criarView(Context context) {
        densidade = context.getResources().getDisplayMetrics().density;
        vista = new FrameLayout(context) {
            private float x0, y0;

            @Override
            public boolean onTouchEvent(MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    x0 = e.getX();
                    y0 = e.getY();
                } else if (e.getAction() == MotionEvent.ACTION_UP && Math.hypot(e.getX() - x0, e.getY() - y0) < 16 * densidade) {
                    toque(e.getX(), e.getY());
                }
                return true;
            }
        };
        vista.setBackgroundColor(tipo == MAP_TYPE_SATELLITE ? 0xFF263238 : 0xFFE5E3DF);
        return vista;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker(this, options);
        marcadores.add(m);
        return m;
    }

    /**
     * Returns nothing, where the real map returns a Polyline; the options object itself is kept
     * and listed by getPolylines.
     */
    public void addPolyline(PolylineOptions options) {
        linhas.add(options);
    }

    /**
     * Returns nothing, where the real map returns a Circle.
     */
    public void addCircle(CircleOptions options) {
        circulos.add(options);
    }

    public void clear() {
        hideInfoWindow();
        marcadores.clear();
        circulos.clear();
        linhas.clear();
    }

    public void moveCamera(CameraUpdate update) {
        double zoom = camera.zoom;
        LatLng alvo = camera.target;
        if (update.limites != null) {
            LatLngBounds b = update.limites;
            double x1 = x(b.southwest.longitude), x2 = x(b.northeast.longitude);
            double y1 = y(b.southwest.latitude), y2 = y(b.northeast.latitude);
            alvo = new LatLng(latitude((y1 + y2) / 2), (b.southwest.longitude + b.northeast.longitude) / 2);
            double z = Math.min(log2((update.largura - 2.0 * update.margem) / (256 * (x2 - x1))),
                    log2((update.altura - 2.0 * update.margem) / (256 * (y1 - y2))));
            if (!Double.isNaN(z)) zoom = z;
        } else {
            if (update.alvo != null) alvo = update.alvo;
            if (!Float.isNaN(update.zoom)) zoom = update.zoom;
        }
        camera = new CameraPosition.Builder().target(alvo).zoom((float) Math.max(2, Math.min(21, zoom))).build();
        final CameraPosition c = camera;
        principal.post(() -> {
            if (ouvinteCamera != null) ouvinteCamera.onCameraChange(c);
        });
    }

    /**
     * No animation: the camera jumps at once and one onCameraChange is posted, unlike the real
     * map, which animates.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void setMapType(int type) {
        tipo = type;
        if (vista != null) vista.setBackgroundColor(tipo == MAP_TYPE_SATELLITE ? 0xFF263238 : 0xFFE5E3DF);
    }

    public int getMapType() {
        return tipo;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        adaptador = adapter;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        ouvinteMapa = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        ouvinteMarcador = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        ouvinteJanela = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        ouvinteCamera = listener;
    }

    /** The markers on the map, newest last. */
    public List<Marker> getMarkers() {
        return marcadores;
    }

    public List<CircleOptions> getCircles() {
        return circulos;
    }

    public List<PolylineOptions> getPolylines() {
        return linhas;
    }

    /** The marker whose info window is open, or null. */
    public Marker getInfoWindowMarker() {
        return janela;
    }

    public void hideInfoWindow() {
        janela = null;
        if (vista != null) vista.removeAllViews();
    }

    /** A tap on a marker: the app's listener, then (unless it returns true) centre and info window. */
    public void clickMarker(Marker m) {
        if (ouvinteMarcador != null && ouvinteMarcador.onMarkerClick(m)) return;
        moveCamera(CameraUpdateFactory.newLatLng(m.getPosition()));
        hideInfoWindow();
        if (adaptador == null && m.getTitle() == null) return;
        janela = m;
        if (vista == null) return;
        View v = adaptador == null ? null : adaptador.getInfoWindow(m);
        if (v == null) {
            View conteudo = adaptador == null ? null : adaptador.getInfoContents(m);
            if (conteudo == null) {
                TextView t = new TextView(vista.getContext());
                t.setText(m.getSnippet() == null ? m.getTitle() : m.getTitle() + "\n" + m.getSnippet());
                conteudo = t;
            }
            FrameLayout f = new FrameLayout(vista.getContext());
            f.setBackgroundColor(Color.WHITE);
            f.setPadding(8, 8, 8, 8);
            f.addView(solta(conteudo));
            v = f;
        }
        // The whole window is a live view here, and any click on it runs the info-window listener;
        // the real map shows only a rendered image of it.
        v.setOnClickListener(x -> clickInfoWindow());
        // Placed at the view centre, where the marker lies after the centring above, and not above
        // the marker's icon as on the real map.
        vista.addView(solta(v), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /** A tap on the open info window. */
    public void clickInfoWindow() {
        if (janela != null && ouvinteJanela != null) ouvinteJanela.onInfoWindowClick(janela);
    }

    /** A tap on the map away from markers. */
    public void clickMap(LatLng latLng) {
        hideInfoWindow();
        if (ouvinteMapa != null) ouvinteMapa.onMapClick(latLng);
    }

    private void toque(float px, float py) {
        double mundo = 256 * Math.pow(2, camera.zoom) * densidade;
        double cx = x(camera.target.longitude), cy = y(camera.target.latitude);
        for (int i = marcadores.size() - 1; i >= 0; i--) {
            Marker m = marcadores.get(i);
            if (m.getAlpha() == 0 || m.getPosition() == null) continue;
            double sx = (x(m.getPosition().longitude) - cx) * mundo + vista.getWidth() / 2.0;
            double sy = (y(m.getPosition().latitude) - cy) * mundo + vista.getHeight() / 2.0;
            if (Math.hypot(sx - px, sy - py) < 24 * densidade) {
                clickMarker(m);
                return;
            }
        }
        clickMap(new LatLng(latitude(cy + (py - vista.getHeight() / 2.0) / mundo),
                (cx + (px - vista.getWidth() / 2.0) / mundo) * 360 - 180));
    }

    private static View solta(View v) {
        if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
        return v;
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }

    // Web Mercator, world = 1 x 1, y grows southwards.
    private static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double y(double latitude) {
        double lat = Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude)));
        return 0.5 - Math.log(Math.tan(Math.PI / 4 + lat / 2)) / (2 * Math.PI);
    }

    private static double latitude(double y) {
        return Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2);
    }
}
