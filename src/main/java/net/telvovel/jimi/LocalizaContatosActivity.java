/*
 * Shows the user's contacts with their latest reported positions, the distance and estimated
 * travel time to each, and lets the user search, filter by group, sort and mark rows. ativaTimer,
 * called from onStart and onResume, posts a BuscaLocalizacao task to the UI thread every 30
 * seconds unless one is already running. Its worker calls carregaCoordContatos, which reads
 * contacts and a base point from the local JIMI SQLite database, sends the contact list to the
 * server through compactaEnviaPontos, and turns the reply into listaRegistros, a parallel
 * arrMarcados mark list and a new SimpleAdapter. The task's onPostExecute installs that adapter,
 * reapplies the search filter and shows the timeout or empty-list dialogs. Row clicks flip marks,
 * and two marks start a BuscaRotas route lookup; the options menu passes marked rows to the map,
 * options and speed screens.
 */
package net.telvovel.jimi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Several fields are written by the BuscaLocalizacao worker thread (listaRegistros, arrMarcados,
 * saLocaliza, dir_contato, timeout, myDB) and read on the UI thread by the row handlers, the menu
 * and onPostExecute.
 */
public class LocalizaContatosActivity extends AppCompatActivity {

    ListView lstUsuarios;
    /**
     * Shared by both AsyncTask classes: each onPreExecute stores a newly shown dialog here, and
     * each onPostExecute dismisses whatever dialog the field holds at that moment.
     */
    ProgressDialog progressDialog;
    /**
     * Scratch reference for the row being built in carregaCoordContatos and atualizaCoord. Each
     * row gets a fresh HashMap before it is filled, so rows already added to listaRegistros are
     * not changed by later rows.
     */
    HashMap<String, String> map;
    /**
     * Rebuilt on every load by carregaCoordContatos and installed on lstUsuarios by
     * BuscaLocalizacao.onPostExecute; the search box filters this adapter.
     */
    private SimpleAdapter saLocaliza;
    /**
     * Polling timer. It is cancelled and purged before ativaTimer replaces it, and also on pause,
     * on the back key and before each dialog that finishes the activity.
     */
    private Timer tmAtualiza = null;
    SQLiteDatabase myDB = null;
    /**
     * Items of the choice dialog that is currently open: either the group names, with the "all
     * contacts" text at index 0, or the two sort options. The dialog's click handler reads this
     * array by item index.
     */
    CharSequence[] csLista = null;
    /**
     * One map per contact row, keyed by column names such as COD_IMEI_CJI, NOM_APEL, LAT, LONG,
     * DIST and VELOC. After each load it is in the order chosen by ordenacao, and its indices
     * match arrMarcados.
     */
    ArrayList<HashMap<String, String>> listaRegistros = new ArrayList<HashMap<String, String>>();
    /**
     * Rows handed to the map screen. Globals.listaCoordContatos is set to this same object, so
     * clearing it here also empties the list that global refers to.
     */
    ArrayList<HashMap<String, String>> listaSelecao = new ArrayList<HashMap<String, String>>();
    private EditText edtPesquisa;
    /**
     * When non-empty and no group is selected, the load asks only for this one contact instead of
     * all contacts.
     */
    private String imei_contato = "";
    /**
     * Built by the load as "#imei|dir|nickname" records for every contact except the current user,
     * and sent to the server. When it is empty, onPostExecute shows the no-contacts dialog.
     */
    private String dir_contato = "";
    private String _path = "";
    /**
     * Coordinates and speed of the first and second marked rows, in list order. The row click
     * handler fills them and passes them to BuscaRotas.
     */
    private String latAmigo1 = "", longAmigo1 = "", velocAmigo1 = "";
    private String latAmigo2 = "", longAmigo2 = "", velocAmigo2 = "";
    /**
     * Null until the first load builds it, so onPrepareOptionsMenu checks for null before counting
     * marks.
     */
    private ArrayList<Integer> arrMarcados;
    private int totMarc = 0;
    private int index = -1;
    /**
     * Device position read once in onCreate. Both values 0.0 mean no fix was available;
     * verDistancia then returns 0 for rows that have no base point.
     */
    private Double latAtual = 0.0, longAtual = 0.0;
    /**
     * Set by compactaEnviaPontos on the worker thread and read by BuscaLocalizacao.onPostExecute
     * to choose the failure dialog.
     */
    private boolean timeout = false;
    /**
     * Name of the selected group, or "" for all contacts. The timer polls and the sort reload pass
     * it again, so a chosen filter persists across refreshes.
     */
    private String grupo = "";
    /**
     * Route texts written by the BuscaRotas worker and shown by its onPostExecute; dist_rota_txt
     * below is the distance counterpart.
     */
    String duracao_rota_txt = "";
    String dist_rota_txt = "";
    /**
     * 0 sorts by distance and 1 by display nickname; these are the only two values the sort dialog
     * can set.
     */
    private int ordenacao = 0;
    /**
     * True from BuscaLocalizacao.onPreExecute until its onPostExecute, so a timer tick that
     * arrives while a load is running is skipped instead of stacking a second task.
     */
    private boolean buscando_posicao = false;


    /**
     * Sets the layout, wires the search filter and reads the device position. It does not load the
     * list: the first load comes from the timer started in onStart, whose first run has no delay.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.activity_localiza);
            Geral.gravarArquivoLog(this, "TELA", "Entrou na tela de localização");

            lstUsuarios = (ListView) findViewById(R.id.localiza_lstUsuarios);

            edtPesquisa = (EditText) findViewById(R.id.localiza_edtPesq);
            edtPesquisa.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {

                    // SimpleAdapter's filter runs asynchronously and keeps rows whose bound text
                    // values, or a word inside them, start with the typed text.
                    saLocaliza.getFilter().filter(s.toString());

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // Contact photos live under this folder in one subfolder per contact, named by the
            // contact's login nickname.
            _path = Globals._path + ".telvovel/jimi/";

            imei_contato = Globals.v_imei_pto;
            // getGPS returns {0.0, 0.0} when no enabled provider has a last known fix.
            double[] coord = getGPS();

            latAtual = coord[0];
            longAtual = coord[1];

            if (tmAtualiza != null) {
                tmAtualiza.cancel();
                tmAtualiza.purge();
            }
        } catch (Exception e) {
            Log.e("JIMI", "err009001-" + e.getMessage());
        }

    }

    /**
     * Uses only cached positions and does not request a new fix. The enabled providers are tried
     * from the last to the first, and the first non-null fix wins; with providers [A, B], B is
     * asked first and A only if B has none.
     */
    private double[] getGPS() {
        LocationManager lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = lm.getProviders(true);

        Location l = null;

        for (int i = providers.size() - 1; i >= 0; i--) {
            l = lm.getLastKnownLocation(providers.get(i));
            if (l != null) break;
        }

        double[] gps = new double[2];
        if (l != null) {
            gps[0] = l.getLatitude();
            gps[1] = l.getLongitude();
        }

        return gps;

    }

    /**
     * Prefixes the contact records with "LBR", Base64-encodes them, posts them as "params"
     * together with the server directory, and splits the reply on '#'. "OK" returns the decoded
     * second token, and the caller requires that decoded text to begin with its own OK token.
     * "TIMEOUT" sets the timeout flag; "SEM" also shows a dialog; in those cases and any other
     * reply, the raw reply is returned, and an exception returns "".
     */
    private String compactaEnviaPontos(Context ctx, String sFormulario) {
        String sResultado = "";

        try {
            String parametros = Base64.encodeBytes(("LBR" + sFormulario).getBytes(), 2);
            String sResposta = Geral.execPHP(
                    ctx,
                    "https://www.servidor.example/servweb/android/djimi/",
                    "local_atual_contatos.php",
                    new FormEncodingBuilder()
                            .add("params", Geral.nullEmpty(parametros))
                            .add("dir", Geral.nullEmpty(Globals.v_dirServidor))
                            .build()
            ).toString();
            sResultado = sResposta;

            String[] sResultados = sResposta.split("\\#");
            // Reset on every call so a timeout from an earlier poll does not linger into this one.
            timeout = false;
            if (sResultados[0].equals("TIMEOUT")) {
                timeout = true;
            } else if (sResultados[0].equals("OK")) {
                sResultado = new String(Base64.decode(sResultados[1]));
            } else if (sResultados[0].equals("SEM")) {

                // Only the positive button acts: it stops polling and closes the screen.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            if (tmAtualiza != null) {
                                tmAtualiza.cancel();
                                tmAtualiza.purge();
                            }
                            finish();
                        }
                    }
                };

                // This runs on the load's worker thread, so the dialog is shown on the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        new AlertDialog.Builder(LocalizaContatosActivity.this).setMessage(getString(R.string.txt_msg_sem_info)).setPositiveButton(
                                getString(R.string.txt_sim), dialogClickListener).show();
                    }
                });
            }

        } catch (Exception ex) {
            Log.e("JIMI", "err009002-" + ex.getMessage());
            sResultado = "";
        }

        return sResultado;

    }

    /**
     * Runs on the BuscaLocalizacao worker thread. It selects the contacts, builds dir_contato,
     * reads the base point, queries the server, builds one row per returned contact, sorts the
     * rows and creates a new adapter. An early return or an exception leaves saLocaliza as it was,
     * so onPostExecute reinstalls the previous adapter (null before the first successful load).
     */
    public void carregaCoordContatos(String grupo) {
        try {

            myDB = getApplicationContext().openOrCreateDatabase("JIMI", Context.MODE_PRIVATE, null);

            String sSQL = "";
            String[] sArgs = null;
            // With no group and a fixed contact, only that contact is read; with no group and no
            // fixed contact, every contact is read; with a group, only contacts whose login
            // nickname appears in that group's relation rows are read, matched by the group's
            // description.
            if (grupo.length() <= 0) {
                if (imei_contato.length() > 0) {
                    sSQL = " SELECT COD_IMEI_CJI, DES_DIR_CJI, NOM_APEL_USER_CJI FROM CAD_CONTATO_JIMI A " +
                            "WHERE A.COD_IMEI_CJI = ? ";
                    sArgs = new String[]{imei_contato};
                } else {
                    sSQL = " SELECT COD_IMEI_CJI, DES_DIR_CJI, NOM_APEL_USER_CJI FROM CAD_CONTATO_JIMI A ";
                }
            } else {
                sSQL = " SELECT COD_IMEI_CJI, DES_DIR_CJI, NOM_APEL_USER_CJI FROM CAD_CONTATO_JIMI A " +
                        "WHERE A.NOM_APEL_USER_CJI IN (" +
                        "       SELECT R.NOM_APEL_USER_RGJ FROM REL_GRUPO_CONTATO_JIMI R, CAD_GRUPO_JIMI G " +
                        " WHERE G.DES_GRU_CGJ = ? AND G.NUM_IDEN_CGJ = R.NUM_IDEN_RGJ) ";
                sArgs = new String[]{grupo};
            }
            Cursor c = myDB.rawQuery(sSQL, sArgs);
            dir_contato = "";

            if (c != null) {
                // A fresh cursor sits at position -1, so the first pass moves it to the first row.
                // An empty cursor reports isAfterLast, so the loop is skipped.
                while (!c.isAfterLast()) {

                    if (c.getPosition() == -1) {
                        c.moveToFirst();
                    }

                    // The logged-in user's own entry (Globals.sUsuario) is left out, so the user
                    // is never sent as one of their contacts.
                    if (!(c.getString(c.getColumnIndex("NOM_APEL_USER_CJI")).equals(Globals.sUsuario))) {

                        int iNomApel = c.getColumnIndex("NOM_APEL_USER_CJI");
                        int iDir = c.getColumnIndex("DES_DIR_CJI");
                        int iImei = c.getColumnIndex("COD_IMEI_CJI");

                        // For two contacts the result is "#111|d1|ana#222|d2|bia". The leading '#'
                        // comes from prefixing every record.
                        dir_contato += "#" + c.getString(iImei) +
                                "|" + c.getString(iDir) +
                                "|" + c.getString(iNomApel);

                    }

                    c.moveToNext();
                }
            }

            if (!c.isClosed()) c.close();

            // No contacts besides the user: nothing is sent and the lists and adapter are left as
            // they were; onPostExecute sees the empty dir_contato.
            if (dir_contato.length() <= 0) {
                return;
            }

            sArgs = null;
            // The base point is a row with STA_BASE_PJI 'S': one with no group when no group is
            // selected, otherwise one for the selected group. Only the first matching row is read;
            // with none, lat and lng stay "" and distances are measured from the device instead.
            if (grupo.length() <= 0) {
                sSQL = " SELECT COD_COORD_LAT_PJI, COD_COORD_LONG_PJI FROM HIS_PONTO_CONTATO_JIMI A " +
                        "WHERE STA_BASE_PJI = 'S' AND (DES_GRU_PJI IS NULL OR DES_GRU_PJI = '')";
            } else {
                sSQL = " SELECT COD_COORD_LAT_PJI, COD_COORD_LONG_PJI FROM HIS_PONTO_CONTATO_JIMI A " +
                        "WHERE STA_BASE_PJI = 'S' AND DES_GRU_PJI = ?";
                sArgs = new String[]{grupo};
            }

            Cursor cur = myDB.rawQuery(sSQL, sArgs);
            String lat = "", lng = "";

            if (cur != null) {
                if (!cur.isAfterLast()) {
                    if (cur.getPosition() == -1) {
                        cur.moveToFirst();
                    }
                    int iLat = cur.getColumnIndex("COD_COORD_LAT_PJI");
                    int iLng = cur.getColumnIndex("COD_COORD_LONG_PJI");

                    lat = cur.getString(iLat);
                    lng = cur.getString(iLng);

                    cur.moveToNext();
                }

            }
            if (!cur.isClosed()) cur.close();

            String sFormulario = dir_contato;
            String sResultado = compactaEnviaPontos(this, sFormulario);

            // An empty or non-OK reply gives sRegistros[0] other than "OK", so the list ends up
            // empty. For example, "" splits into [""].
            String[] sRegistros = sResultado.split("\\#");
            double dDist = 0.0;

            // The rows and the mark list are rebuilt together, with one mark added per row, so an
            // index into one is valid in the other. The rows go into a new list, so the list shown
            // until onPostExecute sets the new adapter is not changed by this worker. The selection
            // list is emptied too.
            arrMarcados = new ArrayList<Integer>();
            listaRegistros = new ArrayList<HashMap<String, String>>();
            listaSelecao.clear();
            arrMarcados.clear();

            if (sRegistros[0].equals("OK")) {
                // Records start at index 1. Fields are 0 imei, 1 show flag, 2 date, 3 latitude, 4
                // longitude, 5 speed, 6 battery and 8 altitude. A record with fewer than nine
                // fields throws, and the catch at the end skips the sort and the new adapter for
                // the whole load.
                for (int i = 1; i < sRegistros.length; i++) {

                    String[] resultado = sRegistros[i].split("\\|");
                    // This local shadows the field of the same name, so the field that limits the
                    // query to one contact is left unchanged.
                    String imei_contato = resultado[0];
                    String mostra_dados = resultado[1];

                    String data = resultado[2];
                    String latitude = resultado[3];
                    String longitude = resultado[4];
                    String veloc = resultado[5];
                    String bateria = resultado[6];
                    String altitude = resultado[8];
                    String dist_fmt = "";

                    String sSQLCadastro = " SELECT * FROM CAD_CONTATO_JIMI A " +
                            "WHERE A.COD_IMEI_CJI = ?";

                    // Names and server directory come from the local contact table. A returned
                    // imei that is not stored locally produces no row and no mark.
                    Cursor c_cadastro = myDB.rawQuery(sSQLCadastro, new String[]{imei_contato});

                    if (c_cadastro != null) {
                        if (!c_cadastro.isAfterLast()) {

                            if (c_cadastro.getPosition() == -1) {
                                c_cadastro.moveToFirst();
                            }

                            int iImei = c_cadastro.getColumnIndex("COD_IMEI_CJI");
                            int iNome = c_cadastro.getColumnIndex("NOM_USER_CJI");
                            int iNome_Apel = c_cadastro.getColumnIndex("NOM_APEL_USER_CJI");
                            int iDir = c_cadastro.getColumnIndex("DES_DIR_CJI");

                            // With a base point, the distance is from the base to the contact and
                            // the arrival time uses the contact's own speed. Without one (the else
                            // branch), the distance is from the device and the time uses
                            // Globals.v_veloc plus the contact's speed.
                            if (lat.length() > 0 && lng.length() > 0) {
                                dDist = verDistancia(latitude, longitude, lat, lng);
                                dist_fmt = getString(R.string.txt_dist) + " " + Geral.formataDistancia(this, dDist);
                                // Float.parseFloat throws on an empty or non-numeric speed, which
                                // ends the whole load in the outer catch.
                                String sTempoChegada = Geral.tempoChegada(dDist, Float.parseFloat(veloc)) + "h";
                                String sData = Geral.formataData(data);

                                map = new HashMap<String, String>();

                                map.put("COD_IMEI_CJI", c_cadastro.getString(iImei));

                                map.put("NOM_USER_CJI", c_cadastro.getString(iNome));

                                map.put("NOM_APEL_USER_CJI", c_cadastro.getString(iNome_Apel));

                                // The display fields are filled only when the server's show flag
                                // is "S". Otherwise the row carries just its ids and no DIST, so
                                // distance sorting treats it as equal to every row and getView
                                // shows it without the speed panel and the running icon.
                                if (mostra_dados.equals("S")) {
                                    // The display nickname is the stored one with a fixed
                                    // uppercase e-mail suffix removed. String.replace is
                                    // case-sensitive, so a lowercase suffix stays.
                                    map.put("NOM_APEL", c_cadastro.getString(iNome_Apel).replace("@GMAIL.COM", ""));
                                    map.put("LAT", latitude);
                                    map.put("LONG", longitude);
                                    map.put("DIST", Double.toString(dDist));
                                    map.put("DIST_FMT", dist_fmt);
                                    map.put("TEMPO", sTempoChegada);
                                    map.put("DATA", sData);
                                    map.put("VELOC", veloc);
                                    float velocidadeMedia = Float.parseFloat(veloc);
                                    // Multiplying by 3.6 turns metres per second into km/h before
                                    // rounding; for example, 12.5 gives 45.0 and is shown as "45
                                    // Km/h".
                                    double velocKmH = velocidadeMedia * 3.6;
                                    String velocidadeString = String.valueOf(Math.round(velocKmH));
                                    map.put("VELOC_FMT", (getString(R.string.txt_velocidade) + ": " + velocidadeString + " Km/h"));
                                    // BATERIA holds the altitude text and ALTITUDE the battery
                                    // text. The adapter maps BATERIA to the altitude view and
                                    // ALTITUDE to the battery view, so each value lands in the
                                    // view of its own kind.
                                    map.put("BATERIA", getString(R.string.txt_altitude) + ": " + altitude + "m");
                                    map.put("ALTITUDE", getString(R.string.txt_bateria) + ": " + bateria + "%");

                                    // The speed limit is looked up for the pair (this device's
                                    // Globals.v_IMEI, the contact's imei). VELOC_LIM gets the
                                    // stored limit only when STA_ATV_VEL is "S"; with no row, an
                                    // inactive row or a null limit, it is "", and getView then
                                    // hides the speed panel.
                                    String sValorLimite = "0";
                                    String sStaAtivo = "N";

                                    String sSQLVeloc = " SELECT * FROM CAD_VELOC_CONTATO  " +
                                            "WHERE COD_IMEI_ORIG_VEL = ? " +
                                            " AND COD_IMEI_DEST_VEL = ?";
                                    Cursor c_Veloc = myDB.rawQuery(sSQLVeloc, new String[]{
                                            String.valueOf(Globals.v_IMEI), String.valueOf(c_cadastro.getString(iImei))});

                                    if (c_Veloc != null) {
                                        if (c_Veloc.moveToFirst()) {
                                            sValorLimite = c_Veloc.getString(c_Veloc.getColumnIndex("VLR_VELOC_MAX_VEL")) == null ? "" : c_Veloc.getString(c_Veloc.getColumnIndex("VLR_VELOC_MAX_VEL"));
                                            sStaAtivo = c_Veloc.getString(c_Veloc.getColumnIndex("STA_ATV_VEL")) == null ? "N" : c_Veloc.getString(c_Veloc.getColumnIndex("STA_ATV_VEL"));
                                        }
                                    }

                                    if (!c_Veloc.isClosed()) c_Veloc.close();

                                    if (sStaAtivo.equals("S")) {
                                        map.put("VELOC_LIM", sValorLimite);
                                    } else {
                                        map.put("VELOC_LIM", "");
                                    }

                                }

                                // The server directory and ids are stored even when the show flag
                                // is not "S", so the speed and options screens can still be opened
                                // for such rows.
                                map.put("DES_DIR_CJI", c_cadastro.getString(iDir));

                                listaRegistros.add(map);
                                // Exactly one unmarked entry per added row keeps arrMarcados
                                // aligned with listaRegistros.
                                arrMarcados.add(0);

                            } else {

                                // No base point: passing null destinations makes verDistancia
                                // measure from the device's position read in onCreate.
                                dDist = verDistancia(latitude, longitude, null, null);
                                dist_fmt = getString(R.string.txt_dist) + " " + Geral.formataDistancia(this, dDist);
                                // Here the arrival time uses the device's own speed plus the
                                // contact's, unlike the base-point branch.
                                String sTempoChegada = Geral.tempoChegada(dDist, Globals.v_veloc + Float.parseFloat(veloc)) + "h";
                                String sData = Geral.formataData(data);

                                map = new HashMap<String, String>();

                                map.put("COD_IMEI_CJI", c_cadastro.getString(iImei));

                                map.put("NOM_USER_CJI", c_cadastro.getString(iNome));

                                map.put("NOM_APEL_USER_CJI", c_cadastro.getString(iNome_Apel));

                                if (mostra_dados.equals("S")) {
                                    map.put("NOM_APEL", c_cadastro.getString(iNome_Apel).replace("@GMAIL.COM", ""));
                                    map.put("LAT", latitude);
                                    map.put("LONG", longitude);
                                    map.put("DIST", Double.toString(dDist));
                                    map.put("DIST_FMT", dist_fmt);
                                    map.put("TEMPO", sTempoChegada);
                                    map.put("DATA", sData);
                                    map.put("VELOC", veloc);
                                    float velocidadeMedia = Float.parseFloat(veloc);
                                    double velocKmH = velocidadeMedia * 3.6;
                                    String velocidadeString = String.valueOf(Math.round(velocKmH));
                                    map.put("VELOC_FMT", (getString(R.string.txt_velocidade) + ": " + velocidadeString + " Km/h"));
                                    map.put("BATERIA", getString(R.string.txt_altitude) + ": " + altitude + "m");
                                    map.put("ALTITUDE", getString(R.string.txt_bateria) + ": " + bateria + "%");
                                    String sValorLimite = "0";
                                    String sStaAtivo = "N";

                                    String sSQLVeloc = " SELECT * FROM CAD_VELOC_CONTATO  " +
                                            "WHERE COD_IMEI_ORIG_VEL = ? " +
                                            " AND COD_IMEI_DEST_VEL = ?";
                                    Cursor c_Veloc = myDB.rawQuery(sSQLVeloc, new String[]{
                                            String.valueOf(Globals.v_IMEI), String.valueOf(c_cadastro.getString(iImei))});

                                    if (c_Veloc != null) {
                                        if (c_Veloc.moveToFirst()) {
                                            sValorLimite = c_Veloc.getString(c_Veloc.getColumnIndex("VLR_VELOC_MAX_VEL")) == null ? "" : c_Veloc.getString(c_Veloc.getColumnIndex("VLR_VELOC_MAX_VEL"));
                                            sStaAtivo = c_Veloc.getString(c_Veloc.getColumnIndex("STA_ATV_VEL")) == null ? "N" : c_Veloc.getString(c_Veloc.getColumnIndex("STA_ATV_VEL"));
                                        }
                                    }

                                    if (!c_Veloc.isClosed()) c_Veloc.close();

                                    if (sStaAtivo.equals("S")) {
                                        map.put("VELOC_LIM", sValorLimite);
                                    } else {
                                        map.put("VELOC_LIM", "");
                                    }
                                }
                                map.put("DES_DIR_CJI", c_cadastro.getString(iDir));

                                listaRegistros.add(map);
                                arrMarcados.add(0);

                            }

                        }

                        if (!c_cadastro.isClosed()) c_cadastro.close();
                    }

                }
            }

            // Orders rows by ascending DIST. Double.compare returns -1, 0 or 1, so the cast keeps
            // the sign. A row without DIST makes parsing throw and compares as equal to any other
            // row.
            Comparator<HashMap<String, String>> comparator = new Comparator<HashMap<String, String>>() {
                @Override
                public int compare(HashMap<String, String> h1, HashMap<String, String> h2) {
                    double dRet = 0.0;

                    try {
                        dRet = Double.compare(Double.parseDouble(h1.get("DIST")),
                                Double.parseDouble(h2.get("DIST")));
                        return (int) dRet;

                    } catch (Exception ex) {
                        Log.e("JIMI", "err009004-" + ex.getMessage());
                        return Double.compare(0.0, 0.0);
                    }

                }
            };

            // Orders rows by display nickname, ignoring case. The int from compareToIgnoreCase
            // passes through a double unchanged; rows without NOM_APEL compare as equal.
            Comparator<HashMap<String, String>> comparatorAlf = new Comparator<HashMap<String, String>>() {
                @Override
                public int compare(HashMap<String, String> h1, HashMap<String, String> h2) {
                    double dRet = 0.0;

                    try {
                        dRet = h1.get("NOM_APEL").compareToIgnoreCase(h2.get("NOM_APEL"));
                        return (int) dRet;

                    } catch (Exception ex) {
                        Log.e("JIMI", "err009004-" + ex.getMessage());
                        return Double.compare(0.0, 0.0);
                    }

                }
            };

            // Collections.sort is stable, so rows that compare equal, including rows without DIST
            // or NOM_APEL, keep the order in which the server returned them.
            if (ordenacao == 0) {
                Collections.sort(listaRegistros, comparator);
            } else if (ordenacao == 1) {
                Collections.sort(listaRegistros, comparatorAlf);
            }

            // Keys bind to view ids by position in the two arrays. A key that is missing from a
            // row, as in rows with the show flag off, is bound as empty text.
            saLocaliza = new SimpleAdapter(this,
                    listaRegistros,
                    R.layout.activity_localiza_itens,
                    new String[]{"NOM_APEL", "NOM_USER_CJI", "DIST_FMT", "TEMPO", "DATA", "VELOC_LIM",
                            "VELOC_FMT", "BATERIA", "ALTITUDE"},
                    new int[]{R.id.itens_localiza_txtApelido, R.id.itens_localiza_txtNome,
                            R.id.itens_localiza_txtDist, R.id.itens_localiza_txtTempo,
                            R.id.itens_localiza_txtData, R.id.itens_localiza_txtLimVeloc,
                            R.id.itens_localiza_txtVeloc, R.id.itens_localiza_txtAltitude,
                            R.id.itens_localiza_txtBateria}) {
                // After the default text binding, it sets the photo, the speed panel, the
                // proximity icon, the click handlers and the mark background for the row at this
                // filtered position.
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    try {

                        ImageView imgFoto = (ImageView) view.findViewById(R.id.itens_localiza_imgFoto);
                        ImageView imgCorrendo = (ImageView) view.findViewById(R.id.itens_localiza_imgCorrendo);
                        RelativeLayout lnlItens = (RelativeLayout) view.findViewById(R.id.itens_localiza_lnlItens);
                        LinearLayout lnlVel = (LinearLayout) view.findViewById(R.id.itens_localiza_lnlVeloc);

                        // The tags hold the position in the adapter's filtered view, and each
                        // handler reads them back to find its row.
                        lnlItens.setTag(position);

                        // getItem returns the row as filtered, so this map is the row actually
                        // shown at this position.
                        final HashMap<String, String> map = (HashMap<String, String>) lstUsuarios.getAdapter().getItem(position);
                        String sNomeUser = map.get("NOM_APEL_USER_CJI");

                        final String sImei = map.get("COD_IMEI_CJI");
                        // A result of "N" selects the bundled default picture; any other value is
                        // a file name inside the contact's photo folder.
                        String sImg_retorno = Geral.verificaImg(_path + sNomeUser + "/", sNomeUser);
                        String sVeloc = map.get("VELOC_LIM");

                        lnlVel.setTag(position);

                        if (sVeloc != null && sVeloc.length() > 0) {
                            lnlVel.setVisibility(View.VISIBLE);
                        } else {
                            lnlVel.setVisibility(View.GONE);
                        }

                        if (!sImg_retorno.equals("N")) {
                            // The file is decoded again each time the row is bound.
                            Bitmap bmp = BitmapFactory.decodeFile(_path + sNomeUser + "/" + sImg_retorno);
                            imgFoto.setImageBitmap(bmp);
                        } else {
                            imgFoto.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.amigo));

                        }

                        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(LocalizaContatosActivity.this);
                        // The "pref_distancia" preference is stored as a string and defaults to
                        // 200. The running icon shows when the row's DIST is at or below it, in
                        // the same units returned by verDistancia (metres); a row without DIST
                        // never shows it.
                        Double distAproxima = Double.parseDouble(SP.getString("pref_distancia", "200"));
                        String sDist = map.get("DIST");

                        // With the preference at 200, a DIST of "150.0" shows the icon and "250.0"
                        // hides it. INVISIBLE keeps the icon's space in the layout.
                        if (sDist != null && Double.parseDouble(sDist) <= distAproxima) {
                            imgCorrendo.setVisibility(View.VISIBLE);
                        } else {
                            imgCorrendo.setVisibility(View.INVISIBLE);
                        }

                        // Opens the speed-limit screen with the row's ids. The panel is only
                        // visible when the row has a limit.
                        lnlVel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    index = Integer.parseInt(v.getTag().toString());
                                    final HashMap<String, String> map = (HashMap<String, String>) lstUsuarios.getAdapter().getItem(index);

                                    Intent it = new Intent(LocalizaContatosActivity.this, VelocidadeActivity.class);

                                    it.putExtra("apel_contato", map.get("NOM_APEL_USER_CJI"));
                                    it.putExtra("dir_contato", map.get("DES_DIR_CJI"));
                                    it.putExtra("imei_contato", map.get("COD_IMEI_CJI"));
                                    it.putExtra("nome_contato", map.get("NOM_USER_CJI"));

                                    startActivity(it);


                                } catch (Exception ex) {
                                    Log.e("JIMI", "err009005.4-" + ex.getMessage());
                                }

                            }
                        });

                        // A long press offers one action, navigating to the contact. The
                        // navigation intent is sent only when LAT and LONG are non-empty; a row
                        // without them ends in the handler's catch and nothing opens.
                        lnlItens.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                try {
                                    index = Integer.parseInt(v.getTag().toString());
                                    final HashMap<String, String> map = (HashMap<String, String>) lstUsuarios.getAdapter().getItem(index);

                                    final CharSequence[] itensAux = {
                                            getString(R.string.txt_navega_amigo)
                                    };

                                    android.content.DialogInterface.OnClickListener listenerOpcoes =
                                            new android.content.DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                                    int item) {
                                                    try {
                                                        if (itensAux[item]
                                                                .equals(getString(R.string.txt_navega_amigo))) {
                                                            if (map.get("LAT")
                                                                    .length() > 0
                                                                    && map.get("LONG")
                                                                    .length() > 0) {

                                                                // The navigation URI carries the destination as
                                                                // "lat,lng" taken from the row.
                                                                Intent i = new Intent(
                                                                        android.content.Intent.ACTION_VIEW,
                                                                        Uri.parse("google.navigation:q="
                                                                                + map.get("LAT")
                                                                                + ","
                                                                                + map.get("LONG")));
                                                                startActivity(i);
                                                            }
                                                        }

                                                    } catch (Exception e) {
                                                        Log.e("JIMI", "err009005.3-" + e.getMessage());
                                                    }
                                                }

                                            };

                                    AlertDialog.Builder builder = new AlertDialog.Builder(LocalizaContatosActivity.this);
                                    builder.setTitle(R.string.txt_oq_fazer);
                                    builder.setItems(itensAux, listenerOpcoes);
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                } catch (Exception ex) {
                                    Log.e("JIMI", "err009005.2-" + ex.getMessage());
                                }

                                return true;
                            }
                        });

                        lnlItens.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {

                                try {
                                    // arrMarcados holds one entry per row of listaRegistros, 0 for
                                    // unmarked and 1 for marked. The tag set in getView is the
                                    // row's position in the adapter's filtered view, so the row is
                                    // looked up in listaRegistros for its index. Each click flips the
                                    // entry, so the row's background and the stored mark always
                                    // change together.
                                    int iReg = listaRegistros.indexOf(lstUsuarios.getAdapter().getItem(Integer.parseInt(view.getTag().toString())));
                                    if (arrMarcados.get(iReg) % 2 == 0) {
                                        arrMarcados.set(iReg, 1);
                                        view.setBackgroundColor(Color.parseColor("#FFFACD"));
                                    } else {
                                        arrMarcados.set(iReg, 0);
                                        view.setBackgroundColor(Color.parseColor("#FFFFFF"));
                                    }

                                    HashMap<String, String> mapAux;

                                    // Recounts every mark and takes the first two marked rows in
                                    // list order as friend 1 and friend 2. For marks [0,1,0,1],
                                    // friend 1 is row 1, friend 2 is row 3 and totMarc is 2; with
                                    // three marks totMarc is 3 and the panel hides.
                                    int iTotItens = arrMarcados.size() - 1;
                                    totMarc = 0;
                                    for (int i = 0; i <= iTotItens; i++) {
                                        if (arrMarcados.get(i) == 1) {
                                            totMarc++;

                                            if (totMarc == 1) {
                                                mapAux = listaRegistros.get(i);
                                                latAmigo1 = mapAux.get("LAT");
                                                longAmigo1 = mapAux.get("LONG");
                                                velocAmigo1 = mapAux.get("VELOC");
                                            } else if (totMarc == 2) {
                                                mapAux = listaRegistros.get(i);
                                                latAmigo2 = mapAux.get("LAT");
                                                longAmigo2 = mapAux.get("LONG");
                                                velocAmigo2 = mapAux.get("VELOC");
                                            }

                                        }

                                    }

                                    LinearLayout lnlAmigos = (LinearLayout) findViewById(R.id.localiza_lnlAmigos);

                                    // Exactly two marks shows the route panel between the two
                                    // friends.
                                    if (totMarc == 2) {
                                        lnlAmigos.setVisibility(View.VISIBLE);
                                        // The route lookup runs only when exactly two rows are
                                        // marked; its onPostExecute shows the result.
                                        new BuscaRotas().execute(latAmigo1, longAmigo1, latAmigo2, longAmigo2);
                                    } else {
                                        // Any other count hides the panel and clears the route
                                        // texts stored in Globals.
                                        lnlAmigos.setVisibility(View.GONE);
                                        Globals.sDistAmg = "";
                                        Globals.sPrevisaoAmg = "";
                                    }

                                    // Makes onPrepareOptionsMenu run again, so the menu follows
                                    // the new mark count.
                                    invalidateOptionsMenu();

                                } catch (Exception ex) {
                                    Log.e("JIMI", "err009005.1-" + ex.getMessage());
                                }

                            }
                        });

                        // Recycled views keep their old background, so the colour is always reset
                        // from the row's stored mark, kept at its index in listaRegistros.
                        if (arrMarcados.get(listaRegistros.indexOf(map)) == 1) {
                            lnlItens.setBackgroundColor(Color.parseColor("#FFFACD"));
                        } else {
                            lnlItens.setBackgroundColor(Color.parseColor("#FFFFFF"));
                        }
                    } catch (Exception ex) {
                        Log.e("JIMI", "err009005-" + ex.getMessage());
                    }

                    return view;
                }
            };

        } catch (Exception ex) {
            Log.e("JIMI", "err009003-" + ex.getMessage());
        }
    }

    /**
     * Returns the straight-line distance in metres from Location.distanceBetween. With a
     * destination, it measures from that point; without one, it measures from the device position
     * read in onCreate, or returns 0 when that position is unknown. A parse failure also returns
     * 0, so such rows sort with the nearest.
     */
    private double verDistancia(String lati, String longit, String latDestino, String lngDestino) {

        try {
            if (latDestino != null && lngDestino != null) {
                // These Location objects only carry coordinates; the provider name is just a
                // label.
                Location loc1 = new Location("reverseGeocoded");
                loc1.setLatitude(Double.parseDouble(latDestino));
                loc1.setLongitude(Double.parseDouble(lngDestino));

                float distanceInMeters = 0;
                float[] result = new float[1];

                Location loc2 = new Location("reverseGeocoded");
                loc2.setLatitude(Double.parseDouble(lati));
                loc2.setLongitude(Double.parseDouble(longit));

                result = new float[1];
                Location.distanceBetween(loc1.getLatitude(), loc1.getLongitude(),
                        loc2.getLatitude(), loc2.getLongitude(),
                        result);
                distanceInMeters = result[0];

                return distanceInMeters;
            } else {
                if (latAtual != 0.0 && longAtual != 0.0) {
                    Location loc1 = new Location("reverseGeocoded");
                    loc1.setLatitude(latAtual);
                    loc1.setLongitude(longAtual);

                    float distanceInMeters = 0;
                    float[] result = new float[1];

                    Location loc2 = new Location("reverseGeocoded");
                    loc2.setLatitude(Double.parseDouble(lati));
                    loc2.setLongitude(Double.parseDouble(longit));

                    result = new float[1];
                    Location.distanceBetween(loc1.getLatitude(), loc1.getLongitude(),
                            loc2.getLatitude(), loc2.getLongitude(),
                            result);

                    distanceInMeters = result[0];
                    return distanceInMeters;
                } else {
                    return 0.0;
                }

            }

        } catch (Exception ex) {
            Log.e("JIMI", "err009006-" + ex.getMessage());
            return 0.0;
        }
    }

    /**
     * Replaces one row with a single-contact position held in Globals. The status "nocoord" or
     * "nogps" only shows a toast; "ok" with non-empty coordinates rebuilds the row at pos and
     * redraws the list.
     */
    private void atualizaCoord(String pos) {
        if (Globals.v_res_cont_atu.equals("nocoord")) {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_info_sem_coord), Toast.LENGTH_LONG).show();
        } else if (Globals.v_res_cont_atu.equals("nogps")) {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_info_sem_gps), Toast.LENGTH_LONG).show();
        } else if (Globals.v_res_cont_atu.equals("ok")) {
            String sLat = Globals.v_lat_cont_atu;
            String sLng = Globals.v_lng_cont_atu;
            Float flVeloc = Globals.v_veloc_cont_atu;

            if (sLat.length() > 0 && sLng.length() > 0) {
                // pos is used both for the adapter's filtered getItem and for listaRegistros.set,
                // so it names the same row in both only while the search filter is empty.
                final HashMap<String, String> mapItem = (HashMap<String, String>) lstUsuarios.getAdapter().getItem(Integer.parseInt(pos));

                // Its own handle: the load's worker uses the field myDB.
                SQLiteDatabase myDB = getApplicationContext().openOrCreateDatabase("JIMI", Context.MODE_PRIVATE, null);

                String lat = "", lng = "";
                String sSQLBase = "";
                String[] sArgs = null;

                // Same base-point rule as the load: a row with STA_BASE_PJI 'S' for the current
                // group, or with no group, and only the first such row is read.
                if (grupo.length() <= 0) {
                    sSQLBase = " SELECT COD_COORD_LAT_PJI, COD_COORD_LONG_PJI FROM HIS_PONTO_CONTATO_JIMI A " +
                            "WHERE STA_BASE_PJI = 'S' AND (DES_GRU_PJI IS NULL OR DES_GRU_PJI = '')";
                } else {
                    sSQLBase = " SELECT COD_COORD_LAT_PJI, COD_COORD_LONG_PJI FROM HIS_PONTO_CONTATO_JIMI A " +
                            "WHERE STA_BASE_PJI = 'S' AND DES_GRU_PJI = ?";
                    sArgs = new String[]{grupo};
                }

                Cursor cur = myDB.rawQuery(sSQLBase, sArgs);

                if (cur != null) {
                    if (!cur.isAfterLast()) {
                        if (cur.getPosition() == -1) {
                            cur.moveToFirst();
                        }
                        int iLat = cur.getColumnIndex("COD_COORD_LAT_PJI");
                        int iLng = cur.getColumnIndex("COD_COORD_LONG_PJI");

                        lat = cur.getString(iLat);
                        lng = cur.getString(iLng);
                        cur.moveToNext();
                    }

                }
                if (!cur.isClosed()) cur.close();


                String tempoChegada = "";
                String dist_fmt = "";
                String dataFormatada = "";
                double dDist = 0.0;


                // Same two cases as the load, but the shown date is the current time formatted as
                // ddMMyyyykkmmss instead of the server's date.
                if (lat.length() > 0 && lng.length() > 0) {
                    dDist = verDistancia(sLat, sLng, lat, lng);
                    dist_fmt = getString(R.string.txt_dist) + " " + Geral.formataDistancia(this, dDist);
                    tempoChegada = Geral.tempoChegada(dDist, flVeloc) + "h";
                    dataFormatada = Geral.formataData(DateFormat.format("ddMMyyyykkmmss", new java.util.Date()).toString());
                } else {
                    dDist = verDistancia(sLat, sLng, null, null);
                    dist_fmt = getString(R.string.txt_dist) + " " + Geral.formataDistancia(this, dDist);
                    tempoChegada = Geral.tempoChegada(dDist, Globals.v_veloc + flVeloc) + "h";
                    dataFormatada = Geral.formataData(DateFormat.format("ddMMyyyykkmmss", new java.util.Date()).toString());
                }

                // The rebuilt row lacks VELOC_FMT, VELOC_LIM, BATERIA, ALTITUDE and DES_DIR_CJI,
                // so after the refresh those views are blank and the speed panel is hidden.
                map = new HashMap<String, String>();

                map.put("COD_IMEI_CJI", mapItem.get("COD_IMEI_CJI"));

                map.put("NOM_USER_CJI", mapItem.get("NOM_USER_CJI"));

                map.put("NOM_APEL_USER_CJI", mapItem.get("NOM_APEL_USER_CJI"));

                map.put("NOM_APEL", mapItem.get("NOM_APEL"));
                map.put("LAT", sLat);
                map.put("LONG", sLng);
                map.put("DIST", Double.toString(dDist));
                map.put("DIST_FMT", dist_fmt);
                map.put("TEMPO", tempoChegada);
                map.put("DATA", dataFormatada);
                map.put("VELOC", Float.toString(flVeloc));

                // The mark at this index in arrMarcados is left as it was, so the row keeps its
                // marked state.
                listaRegistros.set(Integer.parseInt(pos), map);
                saLocaliza.notifyDataSetChanged();

                // Closing database connection
                if (myDB != null) {
                    myDB.close();
                }

            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_localiza, menu);
        return true;
    }

    /**
     * Recounts the marks. Menu item 1 is shown only with one or two marks; items 0 and 2 to 5 are
     * shown in both branches. Items are addressed by their position in menu_localiza.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            if (arrMarcados != null) {
                int iTotItens = arrMarcados.size() - 1;
                totMarc = 0;
                for (int i = 0; i <= iTotItens; i++) {
                    if (arrMarcados.get(i) == 1) {
                        totMarc++;
                    }

                }
            }

            // One or two marked rows: every item, including item 1, is made visible.
            if (totMarc == 1 || totMarc == 2) {
                menu.getItem(0).setVisible(true);
                menu.getItem(1).setVisible(true);

                menu.getItem(2).setVisible(true);
                menu.getItem(3).setVisible(true);
                menu.getItem(4).setVisible(true);
                menu.getItem(5).setVisible(true);

            } else {
                menu.getItem(0).setVisible(true);
                menu.getItem(1).setVisible(false);

                menu.getItem(2).setVisible(true);
                menu.getItem(3).setVisible(true);
                menu.getItem(4).setVisible(true);
                menu.getItem(5).setVisible(true);

            }

        } catch (Exception ex) {
            Log.e("JIMI", "err009001.5.1-" + ex.getMessage());
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Every branch reads arrMarcados or listaRegistros by the index of a marked row, so both lists
     * must still be the pair built by the same load.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        HashMap<String, String> map;
        int iMarcado=-1;

        // The options screen needs exactly one marked row: zero or more than one shows a toast.
        // iMarcado ends as the index of the last marked row, which is the only one when the count
        // is 1.
        if (id == R.id.action_localiza_opcoes) {
            iMarcado=-1;
            int iTotItens = arrMarcados.size() - 1;
            int iMaisUm = 0;
            for (int i = 0; i <= iTotItens; i++) {
                if (arrMarcados.get(i) == 1) {
                    iMaisUm++;
                    iMarcado=i;
                }
            }

            if (iMaisUm <= 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.msg_cont_marca_controle), Toast.LENGTH_SHORT).show();
                return true;
            } else if (iMaisUm > 1) {
                Toast.makeText(getApplicationContext(), getString(R.string.msg_cont_marca_um_controle), Toast.LENGTH_SHORT).show();
                return true;

            } else {
                // The marked row's ids and names are passed to the contact options screen.
                map=listaRegistros.get(iMarcado);
                Intent it = new Intent(LocalizaContatosActivity.this, OpcoesContatoActivity.class);

                it.putExtra("apel_contato", map.get("NOM_APEL_USER_CJI").toString());
                it.putExtra("dir_contato", map.get("DES_DIR_CJI"));
                it.putExtra("imei_contato", map.get("COD_IMEI_CJI"));
                it.putExtra("nome_contato", map.get("NOM_USER_CJI"));

                startActivity(it);

            }

        } else if (id == R.id.action_localiza_filtrar_grupo) {
            // Its own handle: the load's worker uses the field myDB.
            SQLiteDatabase myDB = null;
            try {
                myDB = getApplicationContext().openOrCreateDatabase("JIMI", Context.MODE_PRIVATE, null);

                String sSQL = "";
                sSQL = " SELECT * FROM CAD_GRUPO_JIMI ORDER BY NUM_IDEN_CGJ ";
                Cursor c = myDB.rawQuery(sSQL, null);

                if (c != null) {
                    // One slot more than the number of groups, for the "all contacts" entry at
                    // index 0; with two groups the array is ["all", g1, g2].
                    csLista = new CharSequence[c.getCount() + 1];

                    csLista[0] = getString(R.string.txt_todos_contatos);

                    int i = 1;

                    while (!c.isAfterLast()) {

                        if (c.getPosition() == -1) {
                            c.moveToFirst();
                        }

                        int iDesGrupo = c.getColumnIndex("DES_GRU_CGJ");
                        csLista[i] = c.getString(iDesGrupo);

                        i++;
                        c.moveToNext();
                    }

                }

                if (!c.isClosed()) c.close();

                if (csLista.length > 0) {
                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.txt_grupo))
                            .setItems(csLista, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int item) {
                                    try {
                                        // The choice is recognised by its text. "All contacts"
                                        // reloads with "" and clears grupo; any other item reloads
                                        // with that group name and stores it for later polls.
                                        if (csLista[item].toString().equals(getString(R.string.txt_todos_contatos))) {
                                            new BuscaLocalizacao().execute("");
                                            grupo = "";
                                        } else {
                                            new BuscaLocalizacao().execute(csLista[item].toString());
                                            grupo = csLista[item].toString();
                                        }

                                    } catch (Exception e) {
                                        Log.e("JIMI", "err009001.3.2-" + e.getMessage());
                                    }
                                }
                            })
                            .setNeutralButton(getString(R.string.txt_voltar), null)
                            .show();

                } else {
                    Toast.makeText(getApplicationContext(), R.string.msg_nenhum_grupo, Toast.LENGTH_SHORT).show();

                }

            } catch (Exception ex) {
                Log.e("JIMI", "err009001.3-" + ex.getMessage());
                return false;
            } finally {
                // Closing database connection
                if (myDB != null) {
                    // This runs as soon as the dialog is shown; the dialog only holds the strings
                    // already copied into csLista.
                    myDB.close();
                }

            }
            return true;

        } else if (id == R.id.action_localiza_ver_mapa) {
            try {
                // Sends the marked rows in list order. With no marks, every row is sent in reverse
                // list order. MARCADO carries the count of marked rows, which is 0 when all rows
                // are sent.
                listaSelecao.clear();
                iMarcado=0;

                int iTotItens = arrMarcados.size() - 1;
                for (int i = 0; i <= iTotItens; i++) {
                    if (arrMarcados.get(i) == 1) {
                        map = listaRegistros.get(i);
                        listaSelecao.add(map);

                        iMarcado=iMarcado+1;

                    }

                }

                if(iMarcado==0){
                    while (iTotItens>=0){
                        map = listaRegistros.get(iTotItens);
                        listaSelecao.add(map);

                        iTotItens=iTotItens-1;
                    }
                }

                // The rows reach the map screen through this global reference, not through the
                // intent.
                Globals.listaCoordContatos = listaSelecao;

                Intent it = new Intent(LocalizaContatosActivity.this, MapaContatosActivity.class);
                it.putExtra("MARCADO", iMarcado);
                it.putExtra("ROTAS", false);
                it.putExtra("GRUPO", grupo);

                startActivity(it);
                return true;

            } catch (Exception ex) {
                Log.e("JIMI", "err009001.1-" + ex.getMessage());
                return false;
            }

        } else if (id == R.id.action_localiza_ver_rota) {
            try {
                // Same selection as the map action; ROTAS true asks the map screen for routes.
                listaSelecao.clear();
                iMarcado=0;

                int iTotItens = arrMarcados.size() - 1;
                for (int i = 0; i <= iTotItens; i++) {
                    if (arrMarcados.get(i) == 1) {
                        map = listaRegistros.get(i);
                        listaSelecao.add(map);

                        iMarcado=iMarcado+1;

                    }

                }

                if(iMarcado==0){
                    while (iTotItens>=0){
                        map = listaRegistros.get(iTotItens);
                        listaSelecao.add(map);

                        iTotItens=iTotItens-1;
                    }
                }

                Globals.listaCoordContatos = listaSelecao;

                Intent it = new Intent(LocalizaContatosActivity.this, MapaContatosActivity.class);
                it.putExtra("MARCADO", iMarcado);
                it.putExtra("ROTAS", true);
                it.putExtra("GRUPO", grupo);

                startActivity(it);
                return true;

            } catch (Exception ex) {
                Log.e("JIMI", "err009001.2-" + ex.getMessage());
                return false;
            }

        } else if (id == R.id.action_localiza_ordenar) {
            try {
                // The two options map to ordenacao by their index: 0 sorts by distance, 1 by
                // nickname.
                csLista = new CharSequence[2];

                csLista[0] = getString(R.string.txt_ord_dist);
                csLista[1] = getString(R.string.txt_ord_cont);

                if (csLista.length > 0) {
                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.txt_ordenar))
                            .setItems(csLista, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int item) {
                                    try {
                                        // The reload and the later timer polls use the current group.
                                        ordenacao = item;

                                        new BuscaLocalizacao().execute(grupo);

                                    } catch (Exception e) {
                                        Log.e("JIMI", "err009001.3.2-" + e.getMessage());
                                    }
                                }
                            })
                            .setNeutralButton(getString(R.string.txt_voltar), null)
                            .show();

                }
                return true;

            } catch (Exception ex) {
                Log.e("JIMI", "err009001.3-" + ex.getMessage());
                return false;
            }

        } else if (id == R.id.action_localiza_ajuda) {
            try {
                Intent it = new Intent(LocalizaContatosActivity.this, AjudaActivity.class);
                // The help screen receives the document name to show.
                it.putExtra("doc", "localizar.php");
                startActivity(it);
                return true;

            } catch (Exception ex) {
                Log.e("JIMI", "err009001.4-" + ex.getMessage());
                return false;
            }

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops polling while the screen is not in the foreground; onResume starts a new timer.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (tmAtualiza != null) {
            tmAtualiza.cancel();
            tmAtualiza.purge();
        }

    }

    /**
     * Stops polling before the default back handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (tmAtualiza != null) {
                tmAtualiza.cancel();
                tmAtualiza.purge();
            }

        }

        return super.onKeyDown(keyCode, event);

    }

    /**
     * onStart and onResume both call ativaTimer; since it cancels any existing timer first, a
     * start followed by a resume leaves one timer running.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ativaTimer();
        invalidateOptionsMenu();
    }

    @Override
    protected void onStart() {
        super.onStart();
        ativaTimer();
    }

    /**
     * java.util.Timer runs the task on its own thread at a fixed delay of 30 s, the first run
     * right away. A cancelled Timer cannot schedule again, so a new one is created each time. The
     * UI-thread hop lets the AsyncTask start there and reads buscando_posicao on the same thread
     * that sets it.
     */
    private void ativaTimer() {
        try {
            if (tmAtualiza != null) {
                tmAtualiza.cancel();
                tmAtualiza.purge();
            }
            tmAtualiza = new Timer();

            tmAtualiza.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs every 30 seconds
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if(!buscando_posicao){
                                new BuscaLocalizacao().execute(grupo);
                            }

                        }
                    });
                }
            }, 0, 30000);

        } catch (Exception e) {
            Log.e("JIMI", "err009001.0-" + e.getMessage());
        }
    }

    /**
     * Looks up a driving route between the two marked friends; params are lat1, lng1, lat2, lng2.
     * The worker returns "OK" with the texts stored in fields, or null on any failure or non-OK
     * status.
     */
    private class BuscaRotas extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            // Showing progress dialog
            progressDialog = ProgressDialog.show(LocalizaContatosActivity.this, "",
                    getString(R.string.txt_buscando_rota), false);
            progressDialog.setCancelable(true);

        }

        @Override
        protected String doInBackground(String... params) {
            String sRetorno = null;

            try {
                String sURL = "https://www.servidor.example/servweb/android/djimi/" +
                        "buscar_rota.php" +
                        "?chave=YOUR_MAPS_KEY" +
                        "&origin=" + params[0] + "," + params[1] +
                        "&destination=" + params[2] + "," + params[3] +
                        "&mode=driving"+
                        "&language=pt-BR";

                OkHttpClient client = new OkHttpClient();

                Request request = new Request.Builder()
                        .url(sURL)
                        .build();
                Response response = client.newCall(request).execute();

                // The response body is read as a string; an empty body leaves sRetorno null.
                String responseBody = response.body().string();
                if (responseBody != null) {

                    if (responseBody.length() > 0) {

                        JSONObject jsonObject = new JSONObject(responseBody);
                        String sStatus = jsonObject.getString("status");

                        // Only status "OK" is read. With several routes, the loop overwrites the
                        // texts, so the last route's first leg is shown.
                        if (sStatus.equals("OK")) {
                            JSONArray array = jsonObject.getJSONArray("routes");

                            for (int i = 0; i < array.length(); i++) {
                                JSONObject route = array.getJSONObject(i);
                                JSONObject leg = route
                                        .getJSONArray("legs")
                                        .getJSONObject(0);
                                JSONArray steps = leg.getJSONArray("steps");

                                duracao_rota_txt = leg.getJSONObject("duration").getString("text");
                                dist_rota_txt = leg.getJSONObject("distance").getString("text");

                            }

                            sRetorno = "OK";

                        }

                    }

                }

            } catch (Exception e) {
                Log.e("JIMI", "err009007-" + e.getMessage());
                sRetorno = null;

            }

            return sRetorno;
        }

        // Executed after the complete execution of doInBackground() method
        @Override
        protected void onPostExecute(String sRetorno) {
            // On a null result, the route panel keeps whatever text it showed before.
            progressDialog.dismiss();

            if (sRetorno != null) {
                if (sRetorno.equals("OK")) {
                    TextView txtDist = (TextView) findViewById(R.id.localiza_txtDistAmg);
                    TextView txtTempo = (TextView) findViewById(R.id.localiza_txtTempoAmg);

                    txtDist.setText(getString(R.string.txt_dist) + " " + dist_rota_txt);
                    txtTempo.setText(duracao_rota_txt);

                    // The route texts are also copied into Globals; the row handler clears them
                    // when the mark count leaves two.
                    Globals.sDistAmg = dist_rota_txt;
                    Globals.sPrevisaoAmg = duracao_rota_txt;

                }
            }

            super.onPostExecute(sRetorno);
        }
    } // fim da classe BuscaRotas

    /**
     * Its single parameter is the group name, "" for all contacts.
     */
    private class BuscaLocalizacao extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            // Set before the worker starts, so a timer tick arriving now skips its poll.
            buscando_posicao = true;
            // Showing progress dialog
            progressDialog = ProgressDialog.show(LocalizaContatosActivity.this, "",
                    getString(R.string.txt_buscando_local), false);
            progressDialog.setCancelable(true);

        }

        @Override
        protected String doInBackground(String... params) {

            try {
                // carregaCoordContatos catches its own exceptions, so this worker returns normally
                // and onPostExecute runs.
                carregaCoordContatos(params[0]);
            } catch (Exception e) {
                Log.e("JIMI", "err009001.2-" + e.getMessage());
            }

            return null;
        }

        // Executed after the complete execution of doInBackground() method
        @Override
        protected void onPostExecute(String sRetorno) {
            try {
                progressDialog.dismiss();
                // Installs the adapter the worker built, or the previous one when the load
                // returned early or failed.
                lstUsuarios.setAdapter(saLocaliza);

                progressDialog.dismiss();

                // The new adapter starts unfiltered, so the search text still in the box is
                // applied again.
                if (edtPesquisa.getText().toString().trim().length() > 0) {
                    saLocaliza.getFilter()
                            .filter(edtPesquisa.getText().toString().trim());

                }
                // Cleared only after the adapter is installed, which lets the next timer tick
                // start a new load.
                buscando_posicao = false;
                invalidateOptionsMenu();

                // The checks run in order: a server timeout shows the failure dialog; otherwise no
                // contacts shows a dialog that closes the screen; otherwise, with a known device
                // position and an empty list, a message closes the screen; with no device
                // position, only a toast is shown.
                if (timeout) {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Only the neutral OK button is set, so it stops polling and
                                // closes the screen.
                                if (which == DialogInterface.BUTTON_NEUTRAL) {

                                    if (tmAtualiza != null) {
                                        tmAtualiza.cancel();
                                        tmAtualiza.purge();
                                    }

                                    finish();

                                }
                            } catch (Exception e) {
                                Log.e("JIMI", "err009001.4-" + e.getMessage());
                            }

                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(LocalizaContatosActivity.this);
                    builder.setTitle(getString(R.string.txt_msg_falha));
                    builder.setNeutralButton("OK", dialogClickListener);
                    builder.show();
                } else {
                    // dir_contato is empty only when no contact other than the user was found, in
                    // which case the worker returned before contacting the server.
                    if (dir_contato.length() <= 0) {
                        DialogInterface.OnClickListener dialogClickListener = new
                                DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            try {
                                                if (tmAtualiza != null) {
                                                    tmAtualiza.cancel();
                                                    tmAtualiza.purge();

                                                }
                                                finish();
                                            } catch (Exception e) {
                                                Log.e("JIMI", "err009001.5-" + e.getMessage());
                                            }

                                        }
                                    }
                                };

                        new AlertDialog.Builder(LocalizaContatosActivity.this).setMessage(
                                getString(R.string.txt_msg_sem_amigos_rst))
                                .setCancelable(false).setPositiveButton("Ok",
                                dialogClickListener).show();

                    } else if (latAtual != 0.0 && longAtual != 0.0) {

                        // Reached when contacts exist but none produced a row, for example a
                        // non-OK reply or records with unknown imeis.
                        if (listaRegistros.size() <= 0) {
                            DialogInterface.OnClickListener dialogClickListener = new
                                    DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                                try {
                                                    finish();

                                                } catch (Exception ex) {
                                                    Log.e("JIMI", "err005001.2-" + ex.getMessage());
                                                }
                                            }
                                        }
                                    };

                            AlertDialog.Builder builder = new AlertDialog.Builder(LocalizaContatosActivity.this);
                            builder.setMessage(getString(R.string.msg_cont_coord_compart)).setCancelable(
                                    false).setPositiveButton("OK", dialogClickListener);
                            AlertDialog alerta = builder.create();
                            alerta.show();

                        }


                    } else {
                        // No device position: the list is shown as loaded, with a toast instead of
                        // any empty-list dialog.
                        Toast.makeText(getBaseContext(), R.string.txt_msg_loc_msg1, Toast.LENGTH_LONG).show();
                    }
                }


            } catch (Exception e) {
                Log.e("JIMI", "err009001.3-" + e.getMessage());
            }

            super.onPostExecute(sRetorno);
        }
    } // fim da classe BuscaLocalizacao
}
