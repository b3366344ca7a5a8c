/*
 * Shows a driving route on a Google map between an origin given by the caller and a destination
 * that either comes with the launching intent or is spoken by the user and turned into coordinates
 * through a list of geocoded addresses. onCreate reads the extras and wires the buttons.
 * onMapReady centres the map on the origin, then either starts BuscaRotas at once or opens voice
 * capture. onActivityResult turns the spoken text or the returned coordinates into
 * lat_dest/lng_dest and starts BuscaRotas. BuscaRotas fetches the route JSON on a worker thread,
 * fills the shared route fields and polyline, then draws the line, the markers and the info panel
 * on the UI thread, while a handler timer hides the option bar after four seconds without use.
 */
package net.telvovel.jimi;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps all route state in instance fields shared between the UI callbacks and the BuscaRotas
 * task.
 */
public class MapaRotaActivity extends FragmentActivity implements OnMapReadyCallback {

    /**
     * Request code passed to startActivityForResult in capturaDestino and matched in
     * onActivityResult; any other code is ignored there.
     */
    private static final int GO_TO_ROUTE = 0;

    /**
     * Created in BuscaRotas.onPreExecute and dismissed in onPostExecute.
     */
    ProgressDialog progressDialog;
    /**
     * Assigned only in onMapReady; the map-type button and BuscaRotas dereference it, so they rely
     * on the map already being ready.
     */
    private GoogleMap vMap;
    private Context _context;
    /**
     * Written on the worker thread from the origin and destination points and read in
     * onPostExecute to frame the camera.
     */
    LatLngBounds latlng_bounds;

    /**
     * Route summary shown by carregaPainelRota; BuscaRotas resets these before each search and
     * fills them from the response.
     */
    private String nome_rota = "", duracao_rota_txt = "", dist_rota_txt = "";
    private PolylineOptions v_polyline_route = null;
    int dist_rota = 0;
    /**
     * Coordinates are kept as strings and parsed with Double.parseDouble where a LatLng is needed;
     * the destination is empty until one is known, and the length checks test for that.
     */
    private String lat_orig = "", lng_orig = "", lat_dest = "", lng_dest = "";
    /**
     * Optional extras: angulo and altitude appear in the info line only when both are non-empty,
     * and somente_ver equal to "S" hides the navigation and destination buttons.
     */
    private String angulo = "", altitude = "", somente_ver = "";

    private ImageButton btnMapa, btnNavega, btnDestino, btnAjuda;
    private LinearLayout llyOpcoes, llyRota;
    /**
     * mRunnable holds the pending hide task so that ativaTempoOpcoes can cancel it before posting
     * a new one.
     */
    private Handler mHandler = new Handler();
    private Runnable mRunnable;
    /**
     * modo_opcoes is true while the option bar is shown; map taps toggle it and the hide timer
     * clears it.
     */
    private boolean modo_navega = false, modo_opcoes = false;
    /**
     * 1 means satellite and 0 means normal; it starts at 1 to match the satellite type set in
     * onMapReady.
     */
    private int modo_mapa = 1;

    private GoogleApiClient client;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_mapa_rota);

            Geral.gravarArquivoLog(this, "TELA", "Entrou na tela de rotas");

            _context = this;
            // lat_orig and lng_orig are read without a default, while the destination extras
            // default to empty strings so that the later length checks can run.
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                this.lat_orig = extras.getString("lat_orig");
                this.lng_orig = extras.getString("lng_orig");
                this.lat_dest = extras.getString("lat_dest", "");
                this.lng_dest = extras.getString("lng_dest", "");

                // Each optional value is stored only when present, so these fields keep their
                // empty-string defaults for the later equals and length calls.
                if (extras.getString("angulo") != null)
                    this.angulo = extras.getString("angulo");
                if (extras.getString("altitude") != null)
                    this.altitude = extras.getString("altitude");
                if (extras.getString("somente_ver") != null)
                    this.somente_ver = extras.getString("somente_ver");
            }

            this.btnDestino = (ImageButton) findViewById(R.id.ver_mapa_rota_btnDestino);
            this.btnMapa = (ImageButton) findViewById(R.id.ver_mapa_rota_btnMapa);
            this.btnNavega = (ImageButton) findViewById(R.id.ver_mapa_rota_btnNavega);
            this.btnAjuda = (ImageButton) findViewById(R.id.ver_mapa_rota_btnAjuda);
            this.llyOpcoes = (LinearLayout) findViewById(R.id.ver_mapa_rota_llyOpcoes);
            this.llyRota = (LinearLayout) findViewById(R.id.ver_mapa_rota_llyInfoRota);

            if (this.somente_ver.equals("S")) {
                this.btnNavega.setVisibility(View.GONE);
                this.btnDestino.setVisibility(View.GONE);
            }

            this.btnNavega.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // Every button first restarts the auto-hide timer, so the option bar stays
                        // visible while the user keeps pressing buttons.
                        ativaTempoOpcoes();

                        if ((lat_dest.length() >= 0) && (lng_dest.length() > 0)) {
                            // The google.navigation URI with "lat,lng" asks an installed
                            // navigation app to start turn-by-turn guidance to the destination.
                            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("google.navigation:q=" + lat_dest + "," + lng_dest));
                            startActivity(intent);
                        } else {
                            Toast.makeText(MapaRotaActivity.this, MapaRotaActivity.this.getString(R.string.msg_sem_destino), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Log.e("JIMI", "err062001.1-" + e.getMessage());
                    }
                }
            });
            this.btnMapa.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        ativaTempoOpcoes();

                        // Alternates between satellite and normal map types and swaps the button
                        // icon to match.
                        if (modo_mapa == 0) {
                            modo_mapa = 1;
                            MapaRotaActivity.this.vMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                            MapaRotaActivity.this.btnMapa.setImageDrawable(MapaRotaActivity.this.getResources().getDrawable(R.drawable.ic_camada_b));
                        } else {
                            modo_mapa = 0;
                            MapaRotaActivity.this.vMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            MapaRotaActivity.this.btnMapa.setImageDrawable(MapaRotaActivity.this.getResources().getDrawable(R.drawable.ic_camada_l));
                        }
                    } catch (Exception e) {
                        Log.e("JIMI", "err062001.2-" + e.getMessage());
                    }
                }
            });

            this.btnAjuda.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        ativaTempoOpcoes();

                        // The help screen receives the page name for this screen through the "doc"
                        // extra.
                        Intent intent = new Intent(MapaRotaActivity.this, AjudaActivity.class);
                        intent.putExtra("doc", "rota_mapa.php");
                        startActivity(intent);
                    } catch (Exception e) {
                        Log.e("JIMI", "err062001.3-" + e.getMessage());
                    }
                }
            });

            this.btnDestino.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        ativaTempoOpcoes();
                        // Opens voice capture again; the chosen destination comes back through
                        // onActivityResult.
                        capturaDestino();
                    } catch (Exception e) {
                        Log.e("JIMI", "err062001.4-" + e.getMessage());
                    }
                }
            });

            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.ver_mapa_rota_mapa)).getMapAsync(this);
        } catch (Exception e) {
            // A failure during setup is only logged and the activity stays open.
            Log.e("JIMI", "err062001-" + e.getMessage());
        }

        // Built outside the try block, so it runs even when the setup above failed.
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    /**
     * Debounces the option bar: each call cancels the pending hide and schedules a new one, so
     * taps at 0 s and 3 s hide the bar at 7 s.
     */
    private void ativaTempoOpcoes() {
        try {
            mHandler.removeCallbacks(mRunnable);
            mRunnable = new Runnable() {
                @Override
                public void run() {
                    modo_opcoes = false;
                    // Fades the bar to transparent over 500 ms and then sets it to GONE so it no
                    // longer takes touches.
                    llyOpcoes.animate().alphaBy(1).alpha(0).setDuration(500).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            llyOpcoes.setVisibility(View.GONE);
                        }
                    });
                }
            };
            mHandler.postDelayed(mRunnable, 4 * 1000);
        } catch (Exception e) {
            Log.e("JIMI", "err062002-" + e.getMessage());
        }
    }

    public void onActivityResult(int reqCode, int resultCode, Intent data) {

        // Any result other than RESULT_OK, such as backing out of voice capture, closes this map
        // screen.
        if (resultCode == RESULT_OK) {
            switch (reqCode) {
                case GO_TO_ROUTE:
                    try {
                        // Non-empty text means a spoken address; empty text means the caller sent
                        // coordinates in "latitude"/"longitude" instead, which the outer else
                        // handles.
                        final String resultado = data.getStringExtra("returnedData");

                        if (resultado.length() > 0) {
                            // Text made only of whitespace counts as not recognised and leads to
                            // the retry dialog below.
                            if (resultado.trim().length() > 0) {
                                try {
                                    final Geocoder geocoder = new Geocoder(this);
                                    // Looks up at most 5 candidate addresses for the spoken text.
                                    // The lookup runs on a worker thread; the results are
                                    // shown on the UI thread.
                                    Geral.buscarEnderecos(MapaRotaActivity.this, geocoder, resultado, "err062003.1-", new Geral.EnderecosEncontrados() {
                                        public void mostrar(final List<Address> addresses) throws Exception {
                                    // arrPesq is filled in step with cs, so the index picked in
                                    // the list dialog maps back to the same Address.
                                    final ArrayList<Address> arrPesq = new ArrayList<Address>();

                                    final CharSequence[] cs = new CharSequence[addresses.size()];

                                    // With no addresses, an information dialog is shown; cs is
                                    // then empty, so the selection dialog below is skipped.
                                    if (addresses.size() == 0)
                                        new AlertDialog.Builder(MapaRotaActivity.this).setIcon(0).setTitle(getString(R.string.txt_informacao)).setPositiveButton("Ok", null)
                                                .setMessage(getString(R.string.txt_msg_sem_endereco)).create().show();

                                    else {
                                        for (int count = 0; count < addresses.size(); count++) {
                                            Address _adress = addresses.get(count);
                                            // String concatenation turns missing parts into
                                            // "null", and the replace collapses an interior gap;
                                            // for example "Rua A - null - 01000 - Brasil" becomes
                                            // "Rua A - 01000 - Brasil".
                                            String _endereco = _adress.getAddressLine(0) + " - " + _adress.getAddressLine(1) + " - " + _adress.getPostalCode() + " - " + _adress.getCountryName();
                                            _endereco = _endereco.replace("- null -", "-");

                                            cs[count] = _endereco;
                                            arrPesq.add(_adress);
                                        }
                                    }

                                    // The positive button ("speak again") reopens voice capture;
                                    // the negative button only closes the dialog.
                                    DialogInterface.OnClickListener dCliques = new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (which == DialogInterface.BUTTON_POSITIVE)
                                                capturaDestino();
                                        }
                                    };

                                    if (cs.length > 0)
                                    new AlertDialog.Builder(MapaRotaActivity.this)
                                            .setTitle(getString(R.string.txt_msg_endereco))
                                            .setItems(cs, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int item) {
                                                    try {
                                                        Address _adr = arrPesq.get(item);
                                                        String _endereco = _adr.getAddressLine(0) + " - " + _adr.getAddressLine(1) + " - " + _adr.getPostalCode() + " - " + _adr.getCountryName();
                                                        // Here every "null" is replaced by a space instead,
                                                        // so the label saved to history differs from the
                                                        // list label; for example "Rua A - null - 01000"
                                                        // becomes "Rua A -   - 01000".
                                                        _endereco = _endereco.replace("null", " ");

                                                        // The picked address replaces any earlier
                                                        // destination before the route search starts.
                                                        lat_dest = Double.toString(_adr.getLatitude());
                                                        lng_dest = Double.toString(_adr.getLongitude());

                                                        if ((lat_dest.length() >= 0) && (lng_dest.length() > 0)) {
                                                            ArrayList<HashMap<String, String>> arrEnd = new ArrayList<HashMap<String, String>>();
                                                            // Recent-address history, newest first; a null
                                                            // result is treated as an empty list.
                                                            arrEnd = SettingsHelper.getEnderecos(MapaRotaActivity.this);
                                                            if (arrEnd == null)
                                                                arrEnd = new ArrayList<HashMap<String, String>>();

                                                            // When the list already holds 10 or more entries,
                                                            // one entry is removed from the end (the oldest), so
                                                            // a full list of 10 stays at 10 after the new entry
                                                            // goes in at index 0.
                                                            if (arrEnd.size() >= 10) {
                                                                arrEnd.remove(arrEnd.size() - 1);
                                                            }

                                                            HashMap<String, String> mapEndereco = new HashMap<String, String>();
                                                            // Each history entry is a map with the keys
                                                            // ENDERECO, LAT and LNG, the format SettingsHelper
                                                            // stores.
                                                            mapEndereco.put("ENDERECO", _endereco);
                                                            mapEndereco.put("LAT", lat_dest);
                                                            mapEndereco.put("LNG", lng_dest);

                                                            arrEnd.add(0, mapEndereco);
                                                            SettingsHelper.saveEnderecos(MapaRotaActivity.this, arrEnd);

                                                            // BuscaRotas reads the origin and destination from
                                                            // the fields just set.
                                                            new BuscaRotas().execute("");
                                                        } else
                                                            Toast.makeText(MapaRotaActivity.this, MapaRotaActivity.this.getString(R.string.msg_sem_destino), Toast.LENGTH_LONG).show();

                                                    } catch (Exception e) {
                                                        Log.e("JIMI", "err062003.2-" + e.getMessage());
                                                    }
                                                }
                                            })
                                            .setNegativeButton(getString(R.string.txt_voltar), dCliques)
                                            .setPositiveButton(getString(R.string.txt_falar_novamente), dCliques)
                                            .setIcon(android.R.drawable.ic_input_add).show();

                                        }
                                    });
                                } catch (Exception e) {
                                    Log.e("JIMI", "err062003.1-" + e.getMessage());
                                }

                            } else {
                                // Same retry/close behaviour as the list dialog, but shown when
                                // the speech produced no usable text.
                                DialogInterface.OnClickListener dCliques = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == DialogInterface.BUTTON_POSITIVE)
                                            capturaDestino();
                                    }
                                };

                                new AlertDialog.Builder(this)
                                        .setTitle(getString(R.string.txt_msg_fala_nao_reconhece))
                                        .setNegativeButton(getString(R.string.txt_cancelar), dCliques)
                                        .setPositiveButton(getString(R.string.txt_falar_novamente), dCliques)
                                        .show();
                            }
                        } else {
                            // Coordinate path: a missing extra throws here, and the outer catch
                            // logs it without starting a search.
                            lat_dest = data.getStringExtra("latitude").toString();
                            lng_dest = data.getStringExtra("longitude").toString();

                            if ((lat_dest.length() >= 0) && (lng_dest.length() > 0)) {
                                new BuscaRotas().execute("");
                            }
                        }
                    } catch (Exception e) {
                        Log.e("JIMI", "err062003-" + e.getMessage());
                    }
                    break;

                default:
                    break;
            }
        } else {
            try {
                finish();
            } catch (Exception e) {
                Log.e("JIMI", "err062003-" + e.getMessage());
            }
        }

    }

    /**
     * Opens VoiceTextActivity with a prompt title; its result arrives in onActivityResult under
     * GO_TO_ROUTE.
     */
    private void capturaDestino() {
        try {
            Intent intent = new Intent(_context, VoiceTextActivity.class);
            intent.putExtra("titulo", getString(R.string.txt_fale_endereco));
            startActivityForResult(intent, GO_TO_ROUTE);
        } catch (Exception e) {
            Log.e("JIMI", "err062004-" + e.getMessage());
        }
    }

    /**
     * Shows the route panel with the route name, then the distance followed by the duration, e.g.
     * "12 km 20 min"; the info line appears only when both angulo and altitude are set, as "45 -
     * 800".
     */
    private void carregaPainelRota() {
        this.llyRota.setVisibility(View.VISIBLE);

        TextView tvwDescRota = (TextView) findViewById(R.id.ver_mapa_rota_tvwDescRota);
        TextView tvwDistRota = (TextView) findViewById(R.id.ver_mapa_rota_tvwDistRota);
        TextView tvwInfo = (TextView) findViewById(R.id.ver_mapa_rota_tvwInfo);

        tvwInfo.setVisibility(View.GONE);

        if ((angulo.length() > 0) && (altitude.length() > 0)) {
            tvwInfo.setVisibility(View.VISIBLE);
            tvwInfo.setText(angulo + " - " + altitude);
        }

        tvwDescRota.setText(nome_rota);
        tvwDistRota.setText(dist_rota_txt + " " + duracao_rota_txt);
    }

    /**
     * Zooms to 10, selects satellite to match modo_mapa, and centres on the origin; a non-numeric
     * or missing origin makes parseDouble throw, which is caught and logged.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {
            this.vMap = googleMap;
            this.vMap.animateCamera(CameraUpdateFactory.zoomTo(10.0F));
            this.vMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            this.vMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(Double.parseDouble(this.lat_orig), Double.parseDouble(this.lng_orig))));

            // Each map tap toggles the option bar: it fades out if shown, or fades in if hidden.
            this.vMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng _latLng) {
                try {
                    if (modo_opcoes) {
                        modo_opcoes = false;
                        llyOpcoes.animate().alphaBy(1).alpha(0).setDuration(500).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                llyOpcoes.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        modo_opcoes = true;

                        llyOpcoes.setVisibility(View.VISIBLE);
                        // Starting from alpha 0 lets the bar fade in over 500 ms; when the fade
                        // ends, the auto-hide timer starts.
                        llyOpcoes.setAlpha(0);
                        llyOpcoes.animate().alphaBy(0).alpha(1).setDuration(500).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);

                                llyOpcoes.setVisibility(View.VISIBLE);
                                ativaTempoOpcoes();
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.e("JIMI", "err062001.5-" + e.getMessage());
                }
            }
            });

            // Verifica se ja veio informado o destino
            if ((this.lat_dest.length() > 0) && (this.lat_dest.length() > 0)) {
                // When the intent already carried a destination, the route is searched at once;
                // otherwise voice capture opens so the user can name one.
                this.vMap.clear();

                if ((this.lat_dest.length() >= 0) && (this.lng_dest.length() > 0)) {
                    new BuscaRotas().execute("");
                }
            } else
                this.capturaDestino();

        } catch (Exception e) {
            // Any failure in map setup is only logged, leaving the map as it is.
            Log.e("JIMI", "err015006-" + e.getMessage());
        }
    }

    /**
     * AsyncTask whose onPreExecute and onPostExecute run on the UI thread and whose doInBackground
     * runs on a worker thread; the result is "OK" on success or null on any failure.
     */
    private class BuscaRotas extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(MapaRotaActivity.this, "", MapaRotaActivity.this.getString(R.string.txt_buscando_rota), false);
            // Back can dismiss the dialog, but the shown code does not cancel the task, so
            // onPostExecute still runs and draws the result.
            progressDialog.setCancelable(true);

            // Clearing the summary and the map means a failed search leaves neither the old route
            // nor the old markers behind.
            nome_rota = "";
            duracao_rota_txt = "";
            dist_rota_txt = "";
            dist_rota = 0;

            vMap.clear();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // The bounds cover only the two end points, not the route's path, so the camera
                // frames origin and destination.
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                LatLng origin = new LatLng(Double.parseDouble(lat_orig), Double.parseDouble(lng_orig));
                builder.include(origin);

                LatLng destin = new LatLng(Double.parseDouble(lat_dest), Double.parseDouble(lng_dest));
                builder.include(destin);

                latlng_bounds = builder.build();
                // A fresh PolylineOptions is built on each run so points from an earlier route are
                // not kept.
                v_polyline_route = new PolylineOptions();

                //Executa a Chamada WebService
                String urlChamada = "https://www.route-service.example/servweb/android/djimi/buscar_rota.php?chave=YOUR_API_KEY&origin=" + lat_orig + "," + lng_orig + "&destination=" + lat_dest + "," + lng_dest + "&mode=driving&language=pt-BR";

                // The request is blocking, which is acceptable here because it runs on the worker
                // thread; the URL carries both coordinate pairs plus fixed driving mode and pt-BR
                // language.
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder().url(urlChamada).build();
                Response response = client.newCall(request).execute();

                String resposta = response.body().string();
                // An empty body or a status other than "OK" returns null, which onPostExecute
                // reports as a route failure.
                if (resposta == null)
                    return null;
                if (resposta.length() <= 0)
                    return null;

                JSONObject jsonResposta = new JSONObject(resposta);

                if (!jsonResposta.getString("status").equals("OK"))
                    return null;

                JSONArray routesArr = jsonResposta.getJSONArray("routes");

                // Only the first leg of each route is read; the summary fields are overwritten per
                // route, so the last route's values remain, while the steps of all routes go into
                // one polyline.
                for (int i = 0; i < routesArr.length(); i++) {
                    JSONObject routesJsonObject = routesArr.getJSONObject(i);
                    JSONObject legsJsonObject = routesJsonObject.getJSONArray("legs").getJSONObject(0);
                    JSONArray stepsJsonArray = legsJsonObject.getJSONArray("steps");
                    int stepsTam = stepsJsonArray.length();

                    nome_rota = legsJsonObject.getString("start_address") + " " + getString(R.string.txt_ate) + " " + legsJsonObject.getString("end_address");
                    duracao_rota_txt = legsJsonObject.getJSONObject("duration").getString("text");
                    dist_rota_txt = legsJsonObject.getJSONObject("distance").getString("text");
                    // The numeric distance is stored as an int next to the text forms used by the
                    // panel.
                    dist_rota = legsJsonObject.getJSONObject("distance").getInt("value");

                    if (!routesJsonObject.getJSONArray("warnings").isNull(0))
                        routesJsonObject.getJSONArray("warnings").getString(0);

                    for (int j = 0; j < stepsTam; j++) {
                        JSONObject stepsJsonObject = stepsJsonArray.getJSONObject(j);
                        stepsJsonObject.getJSONObject("start_location");
                        JSONObject polyline = stepsJsonObject.getJSONObject("polyline");

                        // Each step carries an encoded polyline; Geral.decodePolyLine turns it
                        // into points, which are appended in step order to draw one continuous
                        // 8-pixel blue line.
                        List<LatLng> paradas = Geral.decodePolyLine(polyline.getString("points"));
                        v_polyline_route.addAll(paradas).width(8).color(Color.BLUE);
                    }
                }

                return "OK";
            } catch (Exception e) {
                // Any parse or network error is logged and turned into a null result.
                Log.e("JIMI", "err062005-" + e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(String _resultado) {
            progressDialog.dismiss();

            // A null result shows the failure toast and hides the route panel.
            if (_resultado == null) {
                Toast.makeText(MapaRotaActivity.this, getString(R.string.msg_falha_rota), Toast.LENGTH_LONG).show();
                llyRota.setVisibility(View.GONE);
            } else if (_resultado.equals("OK")) {
                if (v_polyline_route != null) {
                    vMap.addPolyline(v_polyline_route);
                    carregaPainelRota();
                }

                // Start and end markers use their own icons and titles.
                LatLng origin = new LatLng(Double.parseDouble(lat_orig), Double.parseDouble(lng_orig));
                vMap.addMarker(new MarkerOptions().position(origin).title(getString(R.string.txt_ini_traj)).icon(BitmapDescriptorFactory.fromResource(R.drawable.ico_inicio)));

                LatLng destin = new LatLng(Double.parseDouble(lat_dest), Double.parseDouble(lng_dest));
                vMap.addMarker(new MarkerOptions().position(destin).title(getString(R.string.txt_fim_traj)).icon(BitmapDescriptorFactory.fromResource(R.drawable.ico_fim)));

                // The camera moves to the origin first, then animates to fit both end points.
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(origin);
                vMap.moveCamera(cameraUpdate);

                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                int largPadr = displayMetrics.widthPixels;
                int altuPadr = displayMetrics.heightPixels;

                // The bounds are fitted inside a box 200 pixels smaller than the screen in each
                // direction, with 5 pixels of padding; on a 1080x1920 screen that box is 880x1720.
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(latlng_bounds, largPadr - 200, altuPadr - 200, 5);
                vMap.animateCamera(cu);
            }

            super.onPostExecute(_resultado);
        }
    }

}
