/*
 * Lets the user pick a point on a map and a radius around it, then opens CriarPontoActivity with
 * that choice; the coordinates travel in Globals.v_latitude_sel and Globals.v_longitude_sel, not
 * in the intent. A point comes from a map tap, from an address search through Geocoder, or, when
 * the intent names a contact, from that contact's position. In the contact flow, validaContato
 * checks permission with the server and asks for a fresh coordinate. It then waits up to 6 seconds
 * for a "CCRD" broadcast, and either the broadcast or that timeout calls criarCercaCont.
 * criarCercaCont uses a position already in Globals or fetches the last known one with
 * posicaoAtual. pontoInical redraws the circle from the Globals selection and needs vMap, so
 * everything that draws waits for onMapReady.
 */
package net.telvovel.jimi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;
import java.util.List;

public class MapaPontoActivity extends FragmentActivity implements OnMapReadyCallback {

    /**
     * Null until onMapReady assigns it. Every drawing path (taps, search picks, pontoInical) uses
     * this instance.
     */
    private GoogleMap vMap;
    /**
     * Centre of the circle last drawn by pontoInical.
     */
    private LatLng p;
    /**
     * Point chosen from the address search list. It is also written to Globals as the selection.
     */
    private LatLng pt;
    /**
     * Set by pontoInical to the drawn point, so that each map-tap redraw can put the yellow marker
     * back after vMap.clear().
     */
    private LatLng p_contato = null;
    /**
     * 0 while the search bar is hidden, 1 while it is shown; the search-mode button toggles it.
     */
    private int modo = 0;
    /**
     * 1 means satellite, 0 means normal. It starts at 1 to match the satellite type that
     * onMapReady sets.
     */
    private int modo_mapa = 1;
    /**
     * Copied from the "local" extra and passed back unchanged to CriarPontoActivity.
     */
    private boolean v_local = false;
    /**
     * A non-empty value switches on the contact flow: the broadcast receiver is registered and
     * onMapReady calls validaContato.
     */
    private String contato = "";
    private String nome = "";
    private String imei = "";
    private String dir = "";
    /**
     * Built in validaContato as "#" + imei + "|" + dir. It is the argument that criarCercaCont
     * hands to posicaoAtual.
     */
    private String dir_cont = "";
    /**
     * The registration of this screen. Every exit path, and onDestroy, unregisters it and sets it
     * to null.
     */
    private StatusServiceReceiver statusReceiver;
    /**
     * arrPesq and csLista are parallel: index i of the dialog label list belongs to index i of
     * this list.
     */
    private ArrayList<Address> arrPesq;
    private CharSequence[] csLista;
    private Double lat_pesq;
    private Double lon_pesq;
    private Geocoder gc;
    private TextView tvwData;

    /**
     * Static and shared by both tasks in validaContato and by posicaoAtual. Each show replaces the
     * reference, so dismiss closes the dialog opened most recently.
     */
    private static ProgressDialog progressDialog;
    /**
     * The "searching coordinate" dialog. It is dismissed either by the 6-second runnable or by the
     * receiver on "CCRD".
     */
    private static ProgressDialog progressDialogCoord;
    /**
     * handlerCoord and runnableCoord hold the pending timeout. The receiver removes the runnable
     * so that the broadcast, not the delay, triggers criarCercaCont.
     */
    Handler handlerCoord = new Handler();
    Runnable runnableCoord;

    /**
     * Text radius in metres. onCreate overwrites it from preferences, and alteraDist uses it as
     * the lowest radius it accepts.
     */
    private String raio_padrao = "50";

    @SuppressWarnings("deprecation")
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back unregisters the receiver before the default handling closes the screen. Resetting
        // the field to null stops onDestroy from unregistering the same instance again.
        if (keyCode== KeyEvent.KEYCODE_BACK) {
            if (statusReceiver != null) { unregisterReceiver(statusReceiver); statusReceiver = null; }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Covers exits that do not go through the back key or the dialog buttons. The null check
        // makes it a no-op when another path already unregistered.
        if (statusReceiver != null) { unregisterReceiver(statusReceiver); statusReceiver = null; }
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_mapa_ponto);
            Geral.gravarArquivoLog(this, "TELA", "Entrou na tela de mapa");
            // Both contact labels start hidden and are shown only when a non-empty "contato" extra
            // arrives.
            TextView tvwContato = (TextView) findViewById(R.id.ponto_mapa_tvwContato);
            tvwContato.setVisibility(View.GONE);
            TextView tvwNome = (TextView) findViewById(R.id.ponto_mapa_tvwNome);
            tvwNome.setVisibility(View.GONE);
            Bundle param;
            param = getIntent().getExtras();
            // With no extras, v_local stays false and contato stays empty, so no receiver is
            // registered and onMapReady skips validaContato.
            if (param != null) {
                v_local = param.getBoolean("local");
                if (param.getString("contato") != null && param.getString("contato").length() > 0) {
                    tvwContato.setVisibility(View.VISIBLE);
                    tvwContato.setText(param.getString("contato"));
                    contato = param.getString("contato");
                    tvwNome.setVisibility(View.VISIBLE);
                    tvwNome.setText(param.getString("nome"));
                    nome = param.getString("nome");
                    imei = param.getString("imei");
                    dir = param.getString("dir");
                    // The receiver is needed only in contact mode, because only that flow waits
                    // for the coordinate broadcast.
                    IntentFilter mainFilter = new IntentFilter("net.telvovel.JIMI.action.STATUS_MAPA_PONTO");
                    statusReceiver = new StatusServiceReceiver();
                    registerReceiver(statusReceiver, mainFilter);
                }
            }
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MapaPontoActivity.this);
            // The chained assignment gives both the working radius and the minimum the stored
            // preference value, "50" by default. For example, a preference of "80" starts the
            // circle at 80 m and alteraDist then rejects anything below 80.
            Globals.v_dist = raio_padrao = pref.getString("pref_raio_cerca", "50");
            ImageButton btnConcluir = (ImageButton) findViewById(R.id.ponto_mapa_btnConcluir);
            ImageButton btnDist = (ImageButton) findViewById(R.id.ponto_mapa_btnDist);
            ImageButton btnPesq = (ImageButton) findViewById(R.id.ponto_mapa_btnPesq);
            ImageButton btnModoPesquisa = (ImageButton) findViewById(R.id.ponto_mapa_btnModoPesq);
            ImageButton btnModoMapa = (ImageButton) findViewById(R.id.ponto_mapa_btnModoMapa);
            tvwData = (TextView) findViewById(R.id.ponto_mapa_tvwData);
            tvwData.setVisibility(View.GONE);
            gc = new Geocoder(this);
            btnConcluir.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // Finishing needs a selected point, meaning both Globals strings are
                        // non-empty. Otherwise a warning is shown and the screen stays open.
                        if (Globals.v_latitude_sel.length() > 0 && Globals.v_longitude_sel.length() > 0) {
                            Globals.v_novo = true;
                            Intent it = new Intent(MapaPontoActivity.this, CriarPontoActivity.class);
                            it.putExtra("local", v_local);
                            it.putExtra("contato", contato);
                            it.putExtra("nome", nome);
                            it.putExtra("telaExec", "MAPA");
                            startActivity(it);
                            // Unregisters before finish() so that onDestroy finds the field null
                            // and does nothing.
                            if (statusReceiver != null) { unregisterReceiver(statusReceiver); statusReceiver = null; }
                            finish();
                        } else {
                            AlertDialog.Builder alerta = new AlertDialog.Builder(MapaPontoActivity.this);
                            alerta.setTitle(R.string.txt_aviso);
                            alerta.setMessage(R.string.txt_msg_coord_mapa);
                            alerta.setNeutralButton("Ok", null);
                            alerta.show();
                        }
                    } catch (Exception erro) {
                        Log.e("JIMI", "err012004.1-" + erro.getMessage());
                    }
                }
            });
            btnDist.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        alteraDist();
                    } catch (Exception erro) {
                        Log.e("JIMI", "err012004.2-" + erro.getMessage());
                    }
                }
            });
            btnModoPesquisa.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        RelativeLayout llyPesq = (RelativeLayout) findViewById(R.id.ponto_mapa_llyPesq);
                        EditText txtPesq = (EditText) findViewById(R.id.ponto_mapa_txtLocaliza);
                        ImageButton btnModoPesquisa = (ImageButton) findViewById(R.id.ponto_mapa_btnModoPesq);
                        // Opening the search bar also clears the previous query. Closing it keeps
                        // the text, but that text is cleared the next time the bar opens.
                        if (modo == 0) {
                            modo = 1;
                            llyPesq.setVisibility(View.VISIBLE);
                            txtPesq.setText("");
                            btnModoPesquisa.setImageDrawable(getResources().getDrawable(R.drawable.ic_lupa_l));
                        } else {
                            modo = 0;
                            llyPesq.setVisibility(View.GONE);
                            btnModoPesquisa.setImageDrawable(getResources().getDrawable(R.drawable.ic_lupa_b));
                        }
                    } catch (Exception erro) {
                        Log.e("JIMI", "err012004.3-" + erro.getMessage());
                    }
                }
            });
            btnModoMapa.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        ImageButton btnModoMapa = (ImageButton) findViewById(R.id.ponto_mapa_btnModoMapa);
                        // Starting from modo_mapa 1 (satellite), the first press switches to the
                        // normal map and the next press returns to satellite.
                        if (modo_mapa == 0) {
                            modo_mapa = 1;
                            vMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                            btnModoMapa.setImageDrawable(getResources().getDrawable(R.drawable.ic_camada_b));
                        } else {
                            modo_mapa = 0;
                            vMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            btnModoMapa.setImageDrawable(getResources().getDrawable(R.drawable.ic_camada_l));
                        }
                    } catch (Exception erro) {
                        Log.e("JIMI", "err012004.6-" + erro.getMessage());
                    }
                }
            });
            btnPesq.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        EditText txtPesq = (EditText) findViewById(R.id.ponto_mapa_txtLocaliza);
                        final String pPesquisa = txtPesq.getText().toString();
                        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Hides the keyboard before the search so the results dialog is not
                        // covered.
                        inputManager.hideSoftInputFromWindow(txtPesq.getWindowToken(),0);
                        // This asks for up to 5 matches, on a worker thread; the results are
                        // shown on the UI thread. csLista and arrPesq are filled in the same order
                        // so that the list position picked later indexes the same Address.
                        Geral.buscarEnderecos(MapaPontoActivity.this, gc, pPesquisa, "err012004.4-", new Geral.EnderecosEncontrados() {
                            public void mostrar(final List<Address> lstEnd) throws Exception {
                        arrPesq = new ArrayList<Address>();
                        csLista = new CharSequence[lstEnd.size()];
                        // No matches: the alert is shown and the method returns before any list
                        // dialog is built. arrPesq and csLista are left empty.
                        if (lstEnd.size() == 0){
                            AlertDialog.Builder alerta = new AlertDialog.Builder(MapaPontoActivity.this);
                            alerta.setIcon(0)
                                    .setTitle(getString(R.string.txt_informacao))
                                    .setPositiveButton("Ok", null)
                                    .setMessage(getString(R.string.txt_msg_sem_endereco));
                            alerta.create().show();
                            return;
                        }
                        for (int i=0; i<lstEnd.size(); i++){
                            Address ender = lstEnd.get(i);
                            String endereco = ender.getAddressLine(0) + " - " + ender.getAddressLine(1) + " - " + ender.getCountryName();
                            csLista[i] = endereco;
                            arrPesq.add(ender);
                        }
                        AlertDialog.Builder alerta = new AlertDialog.Builder(MapaPontoActivity.this);
                        alerta.setTitle(getString(R.string.txt_msg_endereco))
                                .setItems(csLista, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int position) {
                                        try {
                                            // The tapped position indexes arrPesq directly, which
                                            // works because the labels were added in the same loop
                                            // order.
                                            Address posicao = arrPesq.get(position);
                                            lat_pesq = posicao.getLatitude();
                                            lon_pesq = posicao.getLongitude();
                                            pt = new LatLng(lat_pesq, lon_pesq);
                                            CameraUpdate yourLocation = CameraUpdateFactory.newLatLng(pt);
                                            vMap.moveCamera(yourLocation);
                                            // The clear runs after the camera move and removes the
                                            // old circle and markers. Unlike the map-tap path,
                                            // this path does not redraw the contact marker.
                                            vMap.clear();
                                            float dist = 0;
                                            try {
                                                // A radius text that does not parse, such as "abc",
                                                // falls back to 50 m and shows a toast.
                                                // Globals.v_dist itself is left unchanged.
                                                dist = Float.parseFloat(Globals.v_dist);
                                            } catch (NumberFormatException e) {
                                                dist = 50;
                                                Toast.makeText(getBaseContext(), getString(R.string.txt_msg_dist_errada), Toast.LENGTH_SHORT).show();
                                            }
                                            // The selection is stored as Double.toString text. For
                                            // example, a latitude of -23.5 becomes "-23.5", which
                                            // pontoInical can parse back.
                                            Globals.v_latitude_sel = Double.toString(pt.latitude);
                                            Globals.v_longitude_sel = Double.toString(pt.longitude);
                                            // desenha circulo
                                            vMap.addCircle(new CircleOptions()
                                                    .radius(dist)
                                                    .strokeColor(Color.YELLOW)
                                                    .strokeWidth(0)
                                                    .fillColor(0xbfd8d8df)
                                                    .center(pt));
                                            // The zoom animation runs after the instant move, so
                                            // the view ends centred on the chosen address at zoom
                                            // 16.
                                            CameraUpdate exLoc = CameraUpdateFactory.zoomTo(16);
                                            vMap.animateCamera(exLoc);
                                        } catch (Exception erro) {
                                            Log.e("JIMI", "err012004.5-" + erro.getMessage());
                                        }
                                    }
                                }).setNeutralButton(getString(R.string.txt_voltar),null)
                                .setIcon(android.R.drawable.ic_input_add);
                        alerta.show();
                            }
                        });
                    } catch (Exception erro) {
                        Log.e("JIMI", "err012004.4-" + erro.getMessage());
                    }
                }
            });
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.ponto_mapa_mapa);
            // The map arrives later in onMapReady. Until then vMap is null, and the button
            // handlers that touch it end in their catch blocks.
            mapFragment.getMapAsync(this);
        } catch (Exception e) {
            Log.e("JIMI", "err012004-" + e.getMessage());
        }
    }

    /**
     * Clears the map and zooms to 16. When the Globals selection is non-empty, it parses the
     * selection, draws the radius circle and a yellow marker there, and recentres. With an empty
     * selection the map is only cleared and zoomed. A parse failure is not caught here; it
     * propagates to the caller's catch.
     */
    private void pontoInical() {
        vMap.clear();
        CameraUpdate exLoc = CameraUpdateFactory.zoomTo(16);
        vMap.animateCamera(exLoc);
        String lat = Globals.v_latitude_sel;
        String lon = Globals.v_longitude_sel;
        if (lat.length() > 0 && lon.length() > 0) {
            double dLat = Double.parseDouble(lat);
            double dLon = Double.parseDouble(lon);
            float dist = 0;
            p = new LatLng(dLat, dLon);
            // Kept so that later map taps can redraw this marker after they clear the map.
            p_contato = p;
            try {
                dist = Float.parseFloat(Globals.v_dist);
            } catch (NumberFormatException e) {
                dist = 50;
                Toast.makeText(getBaseContext(), getString(R.string.txt_msg_dist_errada), Toast.LENGTH_SHORT).show();
            }
            vMap.addCircle(new CircleOptions()
                    .radius(dist)
                    .strokeColor(Color.YELLOW)
                    .strokeWidth(0)
                    .fillColor(0xbfd8d8df)
                    .center(p));
            if (p_contato != null) {
                vMap.addMarker(new MarkerOptions().position(p_contato).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW)));
            }
            // Moves the camera to the point first and then animates the zoom, so the zoom starts
            // at zoom 16 over the new centre rather than the old one.
            exLoc = CameraUpdateFactory.newLatLng(p);
            vMap.moveCamera(exLoc);
            exLoc = CameraUpdateFactory.zoomTo(16);
            vMap.animateCamera(exLoc);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_ponto_mapa, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Only the distance item is handled here; other items go to the default handling.
            switch (item.getItemId()) {
                case R.id.mnu_distancia:
                    alteraDist();
                    return true;
            }
            return super.onOptionsItemSelected(item);
        } catch (Exception e) {
            Log.e("JIMI", "err012005-" + e.getMessage());
            return true;
        }
    }

    /**
     * Opens a numeric input prefilled with Globals.v_dist. An empty entry changes nothing. A value
     * below raio_padrao shows a toast and keeps the old radius. Any other value becomes
     * Globals.v_dist. For example, with raio_padrao "50", "30" is rejected and "120" is stored.
     * The circle already on the map is not redrawn; the new radius takes effect on the next draw.
     */
    private void alteraDist() {
        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(getString(R.string.txt_msg_entre_dist));
            final EditText input = new EditText(this);
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            input.setText(Globals.v_dist);
            alert.setView(input);
            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (input.getText().length()>0) {
                        if (Double.parseDouble(input.getText().toString())<Double.parseDouble(raio_padrao)){
                            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.txt_msg_pto_invalido), Toast.LENGTH_LONG);
                            toast.show();
                            input.requestFocus();
                        } else {
                            Globals.v_dist = input.getText().toString();
                        }
                    }
                    // The keyboard is hidden in both outcomes, because the dialog closes either
                    // way.
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(input.getWindowToken(),0);
                }
            });
            alert.setNegativeButton(getString(R.string.txt_cancelar), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(input.getWindowToken(),0);
                }
            });
            alert.show();
        } catch (Exception e) {
            Log.e("JIMI", "err012006-" + e.getMessage());
        }
    }

    /**
     * Runs in two stages. First a server permission check is made for the contact. When it is
     * granted, a coordinate request is sent, and then the screen waits up to 6 seconds for the
     * "CCRD" broadcast. Denial or failure shows a dialog that can't be cancelled, and its OK
     * button unregisters the receiver and closes the screen.
     */
    private void validaContato(final String pContato) {
        try {
            new AsyncTask<Void, Object, String[]>() {

                @Override
                protected void onPreExecute() {
                    progressDialog = ProgressDialog.show(MapaPontoActivity.this, "", getString(R.string.txt_processando), false);
                    super.onPreExecute();
                }

                @Override
                protected String[] doInBackground(Void... params) {
                    String[] resposta;
                    try {
                        String tipoUsu = SettingsHelper.getTipoUsu(MapaPontoActivity.this);
                        String codTipoUsu = SettingsHelper.getCodTipoUsu(MapaPontoActivity.this);
                        // The request is one "#"-separated string: "LBR", server folder, user,
                        // dir, contact, user type and its code. It is posted as the form field
                        // "param".
                        String parans = "LBR#" + Globals.v_dirServidor + "#" + Globals.sUsuario + "#" + dir.toString() + "#" + pContato + "#" + tipoUsu + "#" + codTipoUsu;
                        RequestBody body = new FormEncodingBuilder().add("param", parans).build();
                        resposta = Geral.execPHP(MapaPontoActivity.this, "https://www.servidor.example/servweb/android/djimi/", "ver_aut.php", body).toString().split("\\#");
                        // Only field 1 of the "#"-split reply matters. For example, "x#S" splits
                        // to ["x","S"] and records permission as granted; any other value records
                        // it as refused.
                        if (resposta[1].equals("S")) {
                            Geral.setStatusPermiss(MapaPontoActivity.this, pContato, true);
                        } else {
                            Geral.setStatusPermiss(MapaPontoActivity.this, pContato, false);
                        }
                        return resposta;
                    } catch (Exception e) {
                        Log.e("JIMI", "err006009-" + e.getMessage());
                    }
                    String parans = "#";
                    // On any failure the result is "#" split with limit -1, which gives ["",""].
                    // That makes result[1] the empty string, so onPostExecute takes the generic
                    // failure branch.
                    resposta = parans.split("\\#", -1);
                    return resposta;
                }

                @Override
                protected void onPostExecute(String[] result) {
                    progressDialog.dismiss();
                    if (result[1].equals("S")) {
                        // Prepares the argument posicaoAtual needs if the fresh coordinate does
                        // not arrive.
                        dir_cont = "#" + imei + "|" + dir;
                        // Clears the contact coordinates so that criarCercaCont sees them empty
                        // unless they are filled again before it runs.
                        Globals.v_lat_cont_atu = "";
                        Globals.v_lng_cont_atu = "";
                        final int tempo_espera = 4;
                        // Atualizando a coordenada
                        new AsyncTask<Void, Object, Void>() {
                            @Override
                            protected void onPreExecute() {
                                progressDialog = ProgressDialog.show(MapaPontoActivity.this, "", getString(R.string.txt_processando), false);
                                super.onPreExecute();
                            }

                            @Override
                            protected Void doInBackground(Void... params) {
                                try {
                                    // The value sent is the current time in milliseconds plus
                                    // 4000, as text. For example, 1000000 becomes "1004000".
                                    long lCodigo = System.currentTimeMillis() + 4000;
                                    String speriodo = Long.toString(lCodigo);
                                    Geral.enviarMsg(MapaPontoActivity.this, "", "", imei, speriodo, "", "crd", "", "", "","", false, false);
                                } catch (Exception e) {
                                    Log.e("JIMI", "err006003.4-" + e.getMessage());
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                progressDialog.dismiss();
                                // Abre a tela de progresso e fica aguardando
                                progressDialogCoord = ProgressDialog.show(MapaPontoActivity.this, "", getString(R.string.msg_buscando_coord), false);
                                runnableCoord = new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialogCoord.dismiss();
                                        criarCercaCont(contato);
                                    }
                                };
                                handlerCoord = new Handler();
                                handlerCoord.postDelayed(runnableCoord, 6000);
                                super.onPostExecute(result);
                            }
                        } .execute();

                    } else {
                        // "N" gets its own message. Both dialogs can't be cancelled, so the only
                        // way out is OK, which closes the screen.
                        if (result[1].equals("N")) {
                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The receiver is unregistered from several exit
                                    // paths. The null check plus reset keeps unregisterReceiver
                                    // from being called twice on the same instance.
                                    if (statusReceiver != null) { unregisterReceiver(statusReceiver); statusReceiver = null; }
                                    finish();
                                }
                            };
                            AlertDialog.Builder builder = new AlertDialog.Builder(MapaPontoActivity.this);
                            builder.setMessage(getString(R.string.txt_msg_sem_convite))
                                    .setTitle(R.string.txt_informacao)
                                    .setCancelable(false)
                                    .setPositiveButton("OK", listener).show();
                        } else {
                            // Reached for any reply other than "S" or "N", including the empty
                            // value produced by a failed request.
                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if (statusReceiver != null) { unregisterReceiver(statusReceiver); statusReceiver = null; }
                                    finish();
                                }
                            };
                            AlertDialog.Builder builder = new AlertDialog.Builder(MapaPontoActivity.this);
                            builder.setMessage(getString(R.string.txt_msg_falha))
                                    .setTitle(R.string.txt_informacao)
                                    .setCancelable(false)
                                    .setPositiveButton("OK", listener).show();
                        }
                    }
                    super.onPostExecute(result);
                }
            }.execute();
        } catch (Exception e) {
            Log.e("JIMI", "err012008-" + e.getMessage());
        }
    }

    /**
     * Prefers a contact position already held in Globals.v_lat_cont_atu and v_lng_cont_atu. It
     * copies that position into the selection, records the imei and redraws. When either value is
     * empty, it fetches the last known position from the server with posicaoAtual instead.
     */
    private void criarCercaCont(String sContato) {
        String v_lat;
        String v_lon;
        try {
            v_lat = Globals.v_lat_cont_atu;
            v_lon = Globals.v_lng_cont_atu;
            if (v_lat.length()>0 && v_lon.length()>0) {
                Globals.v_latitude_sel = v_lat;
                Globals.v_longitude_sel = v_lon;
                Globals.v_imei_sol_pto = imei;
                pontoInical();
            } else {
                posicaoAtual geraCoord = new posicaoAtual();
                geraCoord.execute(dir_cont);
            }
        } catch (Exception e) {
            Log.e("JIMI", "err012007-" + e.getMessage());
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {
            // Everything after this line relies on vMap, so it must be assigned first.
            vMap=googleMap;
            vMap.setInfoWindowAdapter(new PopupAdapterMarker(this, getLayoutInflater()));
            vMap.clear();
            // Matches the initial modo_mapa of 1.
            vMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            vMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng pp) {
                    try {
                        vMap.clear();
                        float dist = 0;
                        try {
                            dist = Float.parseFloat(Globals.v_dist);
                        } catch (NumberFormatException e) {
                            dist = 50;
                            Toast.makeText(getBaseContext(), getString(R.string.txt_msg_dist_errada), Toast.LENGTH_SHORT).show();
                        }
                        Globals.v_latitude_sel = Double.toString(pp.latitude);
                        Globals.v_longitude_sel = Double.toString(pp.longitude);
                        // desenha circulo
                        vMap.addCircle(new CircleOptions()
                                .radius(dist)
                                .strokeColor(Color.YELLOW)
                                .strokeWidth(0)
                                .fillColor(0xbfd8d8df)
                                .center(pp));
                        if (p_contato != null) {
                            vMap.addMarker(new MarkerOptions().position(p_contato).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW)));
                        }
                    } catch (Exception e) {
                        Log.e("JIMI", "err012007-" + e.getMessage());
                    }
                }
            });
            // Draws any selection already present in Globals before the contact flow starts. The
            // contact flow can then replace it.
            pontoInical();
            // validaContato starts only after the map is ready, because its later callbacks call
            // pontoInical on vMap.
            if  (contato.length() > 0) {
                validaContato(contato);
            }
        } catch (Exception e) {
            Log.e("JIMI", "err012011-" + e.getMessage());
        }
    }

    /**
     * This task fetches the contact's last known position from the server. doInBackground returns
     * "TIMEOUT" (also when the request throws), "SEM", "" or the decoded payload.
     */
    private class posicaoAtual extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(MapaPontoActivity.this, "", getString(R.string.txt_buscando_local), false);
            progressDialog.setCancelable(true);
        }

        @Override
        protected String doInBackground(String... strings) {
            String param = "TIMEOUT";
            try {
                String[] resposta;
                // The argument is dir_cont. The request text joins it with slashes removed, a "|",
                // and it again unchanged. For example, "#I|d/x" gives "LBR##I|dx|#I|d/x", which is
                // then Base64-encoded and sent as "params".
                String sCoord = "#"+strings[0].replace("/", "")+"|"+strings[0];
                String pParam = "LBR"+sCoord;
                pParam = Base64.encodeBytes(pParam.getBytes(), 2);
                RequestBody body = new FormEncodingBuilder().add("params", Geral.nullEmpty(pParam)).build();
                resposta = Geral.execPHP(getBaseContext(), "https://www.servidor.example/servweb/android/djimi/", "coord_atu.php", body).toString().split("\\#");
                // The reply is split on "#". "OK" returns field 1 Base64-decoded, "TIMEOUT" and
                // "SEM" pass through as markers, and anything else becomes "".
                if (resposta[0].equals("TIMEOUT")) {
                    return param;
                } else {
                    if (resposta[0].equals("OK")) {
                        return new String(Base64.decode(resposta[1]));
                    } else {
                        if (resposta[0].equals("SEM")) {
                            return "SEM";
                        } else {
                            return "";
                        }
                    }
                }
            }catch (Exception e) {
                Log.e("JIMI", "err012010-" + e.getMessage());
            }
            return param;
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            try {
                // The date label is hidden first and shown again only when a valid position is
                // accepted below.
                tvwData.setVisibility(View.GONE);
                String[] resp = result.split("\\#");
                if (result.equals("TIMEOUT")) {
                    AlertDialog.Builder alerta = new AlertDialog.Builder(MapaPontoActivity.this);
                    alerta.setTitle(R.string.txt_aviso);
                    alerta.setMessage(R.string.txt_msg_semconexao);
                    alerta.setNeutralButton("Ok", null);
                    alerta.show();
                } else {
                    if (result.equals("SEM")) {
                        AlertDialog.Builder alerta = new AlertDialog.Builder(MapaPontoActivity.this);
                        alerta.setTitle(R.string.txt_aviso);
                        alerta.setMessage(R.string.txt_msg_sem_info);
                        alerta.setNeutralButton("Ok", null);
                        alerta.show();
                    } else {
                        // The decoded payload is split on "#" and then field 1 on "|". In
                        // "OK#x|d|-23.5|-46.6", field 1 is the date given to Geral.formataData,
                        // field 2 the latitude and field 3 the longitude. An empty result matches
                        // no branch and changes nothing.
                        if (resp[0].equals("OK")) {
                            String[] posicao = resp[1].split("\\|");
                            String sLat = posicao[2];
                            String sLong = posicao[3];
                            // A latitude shorter than two characters, such as "" or "0", counts as
                            // no position. The selection then falls back to Globals.v_latitude and
                            // Globals.v_longitude, with a toast.
                            if (sLat.length()>1) {
                                Globals.v_latitude_sel = sLat;
                                Globals.v_longitude_sel = sLong;
                                tvwData.setText(getString(R.string.txt_local_atualizado)+" "+Geral.formataData(posicao[1]));
                                tvwData.setVisibility(View.VISIBLE);
                            } else {
                                Toast.makeText(MapaPontoActivity.this, R.string.txt_sem_coord_cerca, Toast.LENGTH_LONG).show();
                                Globals.v_latitude_sel = Globals.v_latitude;
                                Globals.v_longitude_sel = Globals.v_longitude;
                            }
                            Globals.v_imei_sol_pto = imei;
                            // The redraw uses whichever selection was just stored.
                            pontoInical();
                        }
                    }
                }
            }catch (Exception e) {
                Log.e("JIMI", "err012010.1-" + e.getMessage());
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Registered only in contact mode, for the STATUS_MAPA_PONTO action. Only the "CCRD" value of
     * the extra does anything; any other value is ignored.
     */
    public class StatusServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String MsgRetorno = intent.getStringExtra("net.telvovel.JIMI.MAPA_PONTO");
                if (MsgRetorno.equals("CCRD")) {
                    // Cancels the pending 6-second runnable so the timeout does not close the
                    // dialog or call criarCercaCont a second time after this reply.
                    handlerCoord.removeCallbacks(runnableCoord);
                    progressDialogCoord.dismiss();
                    // criar geofence
                    if (Globals.v_res_cont_atu.equals("bloq")) {
                        Toast toast = Toast.makeText(MapaPontoActivity.this, R.string.msg_contato_bloq, Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                    criarCercaCont(contato);
                }
            }catch (Exception e) {
                Log.e("JIMI", "err012009-" + e.getMessage());
            }
        }
    }

}
