/*
 * Shows a map for a stored contact point or, when no point code is given, for the position held in
 * Globals. onCreate copies the intent extras into Globals. carregarDados then reads the point's
 * coordinates and radius from the local JIMI SQLite database into fields. onMapReady uses those
 * fields to center the camera, draw the radius circle and mark the selected position, then starts
 * BuscaRotas. BuscaRotas requests a driving route from a web service off the main thread, builds
 * one polyline from the step polylines in the JSON reply, and adds it to the map in onPostExecute.
 */
package net.telvovel.jimi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapaActivity extends FragmentActivity implements OnMapReadyCallback {

    /**
     * Shared with BuscaRotas: it is shown in onPreExecute and dismissed in onPostExecute.
     */
    ProgressDialog progressDialog;
    /**
     * Assigned in onMapReady; the map-type button and BuscaRotas.onPostExecute use it afterwards.
     */
    private GoogleMap vMap;
    /**
     * Point the camera centers on and the route destination; stays null until onMapReady parses
     * both coordinate strings.
     */
    private LatLng center;
    /**
     * Coordinates as text, filled by carregarDados; while either is empty, onMapReady draws
     * nothing and only sets zoom and map type.
     */
    private String latitude = "";
    private String longitude = "";
    /**
     * Circle radius in metres, since CircleOptions.radius takes metres; read from VLR_DSTC_PJI, or
     * 0 when there is no point code.
     */
    private Float distancia;
    /**
     * 1 means satellite and 0 normal; it starts at 1 to match the satellite type onMapReady sets,
     * so the first tap switches to the normal map.
     */
    private int modo_mapa = 1;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_mapa);

            Geral.gravarArquivoLog(MapaActivity.this, "TELA", "Entrou na tela de mapa");

            // Extras overwrite the globals only when present; otherwise the values already in
            // Globals are used.
            final Bundle extras = getIntent().getExtras();
            if (extras != null) {
                Globals.v_cod_ponto = extras.getString("cod_ponto");
                Globals.v_latitude_sel = extras.getString("lat_pto");
                Globals.v_longitude_sel = extras.getString("lon_pto");
            }

            // Runs synchronously before the map is requested, so the coordinate fields are filled
            // by the time onMapReady reads them.
            carregarDados(Globals.v_cod_ponto);

            ImageButton btnModoMapa = (ImageButton) findViewById(R.id.ver_mapa_btnModoMapa);
            btnModoMapa.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        ImageButton bt = (ImageButton) findViewById(R.id.ver_mapa_btnModoMapa);
                        // Each tap flips between the two map types and swaps the icon to match;
                        // for example modo_mapa 1 becomes 0, shows the normal map and sets the
                        // mapa drawable.
                        if (modo_mapa == 0) {
                            modo_mapa = 1;
                            vMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                            bt.setImageDrawable(getResources().getDrawable(R.drawable.mapa_at));
                        } else {
                            modo_mapa = 0;
                            vMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            bt.setImageDrawable(getResources().getDrawable(R.drawable.mapa));
                        }
                    } catch (Exception e) {
                        Log.e("JIMI", "err015003.1-" + e.getMessage());
                    }
                }
            });

            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.ver_mapa_mapa);
            // Calls back onMapReady on this activity once the map is available.
            mapFragment.getMapAsync(this);
        } catch (Exception e) {
            Log.e("JIMI", "err015003-" + e.getMessage());
        }
    }

    /**
     * A non-empty code other than "0" is looked up in HIS_PONTO_CONTATO_JIMI by NUM_IDEN_PJI. An
     * empty or "0" code takes the current position from Globals with radius 0. A null code makes
     * length() throw, which is only logged and leaves the fields empty.
     */
    public void carregarDados(String p_cod_ponto){
        SQLiteDatabase vSqLite = null;
        Cursor vC1 = null;
        try {
            if ((p_cod_ponto.length() > 0) && (!p_cod_ponto.equals("0"))) {
                ArrayList<String> distInfo = new ArrayList<String>();

                vSqLite = getApplicationContext().openOrCreateDatabase("JIMI", MODE_PRIVATE, null);
                vC1 = vSqLite.query("HIS_PONTO_CONTATO_JIMI", new String[]{"COD_COORD_LAT_PJI", "COD_COORD_LONG_PJI", "VLR_DSTC_PJI"}, "NUM_IDEN_PJI = ?", new String[]{p_cod_ponto}, null, null, null);

                distInfo.clear();

                if ((p_cod_ponto.equals("0")) || (vC1.getCount() > 0)) {
                    if (vC1 != null) {
                        // Only the first matching row is read; a fresh cursor sits before the
                        // first row at position -1, so it must be moved before getString.
                        if (vC1.getPosition() == -1) {
                            vC1.moveToFirst();
                        }
                        latitude = vC1.getString(vC1.getColumnIndex("COD_COORD_LAT_PJI"));
                        longitude = vC1.getString(vC1.getColumnIndex("COD_COORD_LONG_PJI"));
                        distancia = vC1.getFloat(vC1.getColumnIndex("VLR_DSTC_PJI"));
                    }
                } else {
                    // No point found: tell the user and close the screen on OK
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                finish();
                            }
                        }
                    };
                    // show() returns at once, so the method ends with the coordinates still empty
                    // and the map shows nothing until the user taps OK and the activity finishes.
                    new AlertDialog.Builder(this).setMessage(getString(R.string.txt_msg_sem_ponto)).setPositiveButton("OK", dialogClickListener).show();
                }
            } else {
                latitude = Globals.v_latitude;
                longitude = Globals.v_longitude;
                distancia = 0.0F;
            }
        } catch (Exception e) {
            Log.e("JIMI", "err015005-" + e.getMessage());
        } finally {
            // Closing in finally releases the cursor and database on success, on the no-row path
            // and after an exception.
            if (vC1 != null) {
                vC1.close();
            }
            if (vSqLite != null) {
                vSqLite.close();
            }
        }
    }

    /**
     * Centers on the loaded point at zoom 16 and clears the map. It then draws the radius circle,
     * only for a real point code, and a yellow marker at the selected position. That marker's
     * title and snippet give the distance to the point, or the current-location texts when there
     * is no point code. Finally it starts the route fetch from the selected position to the point.
     * Any parse or map error is logged, and the remaining drawing steps are skipped.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        try {
            vMap = map;
            // Custom info window used for the markers added below.
            vMap.setInfoWindowAdapter(new PopupAdapterMarker(MapaActivity.this, getLayoutInflater()));

            if ((latitude.length() > 0) && (longitude.length() > 0)) {
                String[] latlong = {latitude, longitude};
                double lat = Double.parseDouble(latlong[0]);
                double lng = Double.parseDouble(latlong[1]);
                center = new LatLng(lat, lng);

                vMap.moveCamera(CameraUpdateFactory.newLatLng(center));
                vMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(center).zoom(16).build()));

                // clear() removes earlier overlays; it runs before the circle and marker are
                // added, so it does not erase them.
                vMap.clear();

                if ((Globals.v_cod_ponto.length() > 0) && (!Globals.v_cod_ponto.equals("0"))) {
                    vMap.addCircle(new CircleOptions().radius(distancia).strokeColor(0xFFFFFF00).strokeWidth(0).fillColor(0xBFD8D8DF).center(center));
                }

                if ((Globals.v_latitude_sel.length() > 0) && (Globals.v_longitude_sel.length() > 0)) {
                    float[] results = new float[1];
                    Location locationA = new Location("reverseGeocoded");
                    // distanceBetween writes the distance in metres from the selected position to
                    // the point into results[0]; two points about 0.001 degrees of latitude apart
                    // give roughly 111 m.
                    Location.distanceBetween(Double.parseDouble(Globals.v_latitude_sel), Double.parseDouble(Globals.v_longitude_sel), Double.parseDouble(latitude), Double.parseDouble(longitude), results);

                    String dist_atu_ponto = getString(R.string.txt_dist) + " " + Geral.formataDistancia(MapaActivity.this, results[0]);
                    LatLng location = new LatLng(Double.parseDouble(Globals.v_latitude_sel), Double.parseDouble(Globals.v_longitude_sel));

                    if ((Globals.v_cod_ponto.length() > 0) && (!Globals.v_cod_ponto.equals("0"))) {
                        vMap.addMarker(new MarkerOptions().position(location).title(getString(R.string.txt_dist_atu_ponto)).snippet(dist_atu_ponto).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW)));
                    } else {
                        vMap.addMarker(new MarkerOptions().position(location).title(getString(R.string.txt_meu_local)).snippet(getString(R.string.txt_pos_atu)).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW)));
                    }

                    LatLng origin = new LatLng(Double.parseDouble(Globals.v_latitude_sel), Double.parseDouble(Globals.v_longitude_sel));
                    // The route is fetched in the background; onPostExecute adds the polyline on the
                    // main thread once it arrives.
                    new BuscaRotas().execute(Double.toString(origin.latitude), Double.toString(origin.longitude), Double.toString(center.latitude), Double.toString(center.longitude));

                }
            }

            // Applied even when no coordinates were loaded, so the map still opens at zoom 16.
            vMap.animateCamera(CameraUpdateFactory.zoomTo(16));
            // With no coordinates loaded, center is still null and there is no position to show.
            if (center != null)
                vMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(center).zoom(16).build()));
            // Satellite matches the initial modo_mapa value of 1, keeping the button state and the
            // map type in step.
            vMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        }catch (Exception e){
            Log.e("JIMI", "err015006-" + e.getMessage());
        }
    }

    /**
     * Takes origin latitude, origin longitude, destination latitude and destination longitude as
     * strings. It returns "OK" only when the reply was parsed, and null for an empty reply, a
     * status other than OK, or any exception.
     */
    private class BuscaRotas extends AsyncTask<String, Void, String> {
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs after it on
         * the main thread.
         */
        PolylineOptions v_polyline_route;

        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(MapaActivity.this, "", getString(R.string.txt_buscando_rota), false);
            // Cancelable lets the user dismiss the dialog with back; the request itself keeps
            // running and onPostExecute still follows.
            progressDialog.setCancelable(true);
        }

        protected String doInBackground(String... params) {
            try {
                v_polyline_route = new PolylineOptions();

                // Construit la connexion http
                String url = "https://www.rotas.example/servweb/android/djimi/buscar_rota.php?chave=YOUR_API_KEY&origin=" + params[0] + "," + params[1] + "&destination=" + params[2] + "," + params[3] + "&mode=driving&language=pt-BR";
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder().url(url).build();
                // A blocking call is allowed here because doInBackground runs on a worker thread;
                // a network failure throws into the catch and the task returns null.
                String s = client.newCall(request).execute().body().string();
                String out = null;

                if (s == null) {
                    return out;
                }

                if (s.length() <= 0) {
                    return out;
                }

                //parser json
                JSONObject obj = new JSONObject(s);
                JSONObject polyObj;
                String status = obj.getString("status");
                // Any other status returns null, so onPostExecute draws no route.
                if (status.equals("OK")) {
                    JSONArray routeArray = obj.getJSONArray("routes");

                    for (int i = 0; i < routeArray.length(); i++) {
                        JSONObject routes = routeArray.getJSONObject(i);
                        JSONArray legs = routes.getJSONArray("legs");

                        for (int j = 0; j < 1; j++) {
                            JSONObject leg = legs.getJSONObject(j);
                            JSONArray jSteps= leg.getJSONArray("steps");

                            int numJSteps = jSteps.length();

                            for (int k=0;k < numJSteps;k++){
                                JSONObject step = jSteps.getJSONObject(k);
                                JSONObject newLoc = step.getJSONObject("start_location");
                                polyObj = step.getJSONObject("polyline");
                                List<LatLng> decodedPath = Geral.decodePolyLine(polyObj.getString("points"));
                                // Each step's encoded points are decoded by Geral.decodePolyLine
                                // and appended in step order, forming one continuous line; width
                                // and color are set again on every step with the same values.
                                v_polyline_route.addAll(decodedPath).width(8).color(Color.BLUE);
                            }
                        }
                    }
                } else {
                    return null;
                }
                out = "OK";
                return out;
            } catch (Exception e) {
                Log.e("JIMI", "err015004-" + e.getMessage());
            }
            return null;
        }

        protected void onPostExecute(String result) {
            // Dismissed before the result is checked, so the dialog also closes on failure.
            progressDialog.dismiss();

            // The polyline is added only after a successful parse; on null the map keeps only the
            // circle and marker.
            if ((result != null) && (result.equals("OK"))) {
                if (v_polyline_route != null) {
                    vMap.addPolyline(v_polyline_route);
                }
            }
            super.onPostExecute(result);
        }
    }

}
