/*
 * Shows one contact's recorded track for a single day on a Google map, limited to an hour window
 * the user can narrow. After the map is ready, controleParadas and carregarIntervalo build a range
 * bar from vHoraIni/vHoraFim, and carregarRastreamento reads that window from a per-contact,
 * per-day SQLite file in the background. Those rows become geoPointsArray plus totals for distance
 * and speed, and desenharRastreioMapa turns them into coloured segments, stop markers, hour
 * markers, attachment markers and fence circles. Optional modes add to the drawn track: a live
 * position refresh every 15 seconds, a driving route fetched from a web service, and GPS and
 * compass navigation. All of these share the activity's fields; the desenhando flag keeps the map
 * from being drawn twice at once.
 */
package net.telvovel.jimi;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import net.telvovel.jimi.rangeseekbar.RangeSeekBar;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapaTrajetoActivity extends FragmentActivity implements OnMapReadyCallback {
	/**
	 * Declaracao de variaveis
	 */
    private TextView        tvwDistIni, tvwDistFim, tvwIntervalo, tvwData, tvwIni, tvwFim, tvwiDist, tvwiVelMed, tvwiTempo;
    /**
     * progressDialog is shared: carregarRastreamento and BuscaRotas each put a new dialog in it in
     * onPreExecute and dismiss it in onPostExecute. progressDialog2 belongs only to the drawing
     * task in desenharRastreioMapa.
     */
    ProgressDialog          progressDialog, progressDialog2;
	private GoogleMap       vMap = null;
	private PopupWindow     pwindo;
    /**
     * Both strings start with the date digits ddMMyyyy, so characters 8-10 are the hour and 10-12
     * the minutes. carregarIntervalo first fills them as ddMMyyyyHHmm; carregarRastreamento then
     * overwrites them with the 14-character ddMMyyyykkmmss times of the first and last rows read.
     */
    private String          ultima_hora = "", primeira_hora = "";
    /**
     * primeira_coord and ultima_coord are reset to null before each load, so a null ultima_coord
     * after loading means no rows matched the window. geo_atual is the navigation position that
     * the compass listener redraws.
     */
    private LatLng			primeira_coord, ultima_coord, geo_atual;
    /**
     * Start and end marker positions are saved after each draw, because navigation may swap the
     * two markers and has to put them back when it ends.
     */
    LatLng                  geo_fim_bk, geo_ini_bk;
    /**
     * Rebuilt on every carregarRastreamento run, in the cursor's row order. desenharRastreioMapa
     * and the camera-change redraw read it by index alongside tot_coords.
     */
    private ArrayList<RegistroGPS> geoPointsArray;
    /**
     * modo_mapa 1 means satellite, which matches the type set in onMapReady. modo_controle 1 means
     * the time-control panel is shown. tot_coords is the number of rows in the last query.
     */
    private int	            modo_mapa = 1, modo_controle = 1, tot_coords=0;
    /**
     * Route length taken from the route service's distance value; carregaPainelRota compares it
     * with dist_perc, which is in metres.
     */
    int                     dist_rota = 0;
    private double          veloc_zero = 0;
    /**
     * Treated as metres per second: the displays show them unchanged for unit "M" and multiply
     * them by 3.6 or 2.23693629 for km/h or mph.
     */
    Double                  veloc_max = 0.0, veloc_media = 0.0;
    /**
     * dist_perc is the sum of metre distances between consecutive rows. dist_media_ptos is that
     * sum divided by tot_coords; it spaces the hour markers along the track.
     */
    float                   dist_media_ptos = 0, dist_perc = 0;
    private LocationListener mlocListener;
    private LocationManager mlocManager;
    private RelativeLayout  rlyControle;
    private LinearLayout    llyDist, llyInfo, llyOpcoes, llyRota;
    private Context         _context;
    private SensorManager   sensorManager;
    private Sensor          sensor;
    private long            lastUpdate;
    private Button          btnFecharCtr, btnMenosHoraIni, btnMaisHoraIni, btnMenosHoraFim, btnMaisHoraFim;
    private ImageButton     btnInfo, btnAtual, btnCaminho, btnControle, btnPainel, btnMapa, btnNavega, btnCompartilha, btnAjuda;
    /**
     * snippetInicio and snippetFinal hold the start and end marker snippets while navigation
     * blanks them, and are restored when navigation ends.
     */
    private String origem="", contato="", nome="", ult_atu="", snippetInicio, snippetFinal="", duracao_rota_txt="", dist_rota_txt="",
	        nome_rota="";
    private Marker          markerInicio, markerFinal, myMarker, myMarkerSel;
    /**
     * Hour markers added while drawing are kept here so navigation can hide them (alpha 0) and
     * show them again (alpha 1).
     */
    private List<Marker>    markers_hora = new ArrayList<>();
    /**
     * previousZoomLevel holds the last zoom seen by the camera-change listener; the track is
     * redrawn only when the zoom differs from it.
     */
    private float			azimuth = 0, previousZoomLevel = -1;
    private SensorEventListener mySensorEventListener;
    /**
     * Fires the current-position request while live refresh is on; it is cancelled on pause, on
     * destroy and when the toggle is turned off.
     */
    private Timer           tmAtualiza = null;
    private boolean         modo_atualiza = false, modo_rotas = false, modo_opcoes = false, modo_navega = false,
	        modo_painel_info = false;
    /**
     * vHoraIni and vHoraFim are the window limits from the extras or the stop list. vHoraIniSel
     * and vHoraFimSel are the range-bar selection, appended after a "yyyy-MM-dd " date in the SQL
     * bounds.
     */
    private String          vData="", vHoraIni="", vHoraFim="", vHoraIniSel="", vHoraFimSel="";
    private String          imei_contato = "", dir_contato = "", retorno = "";
    /**
     * Opened and closed inside carregarRastreamento's background task.
     */
    private SQLiteDatabase  dbRst = null;
    /**
     * Set while a drawing task runs; desenharRastreioMapa ignores calls that arrive while it is
     * true instead of queuing them.
     */
    private boolean         desenhando = false;
    /**
     * Each entry holds an "INI" and a "FIM" time. controleParadas and the four hour buttons step
     * through the entries by index.
     */
    private ArrayList<HashMap<String, String>> vParadas = new ArrayList<HashMap<String, String>>();
    private int             posicao_atual_hora_ini = 0, posicao_atual_hora_fim = 0;
    /**
     * The pending auto-hide for the options panel, kept so that ativaTempoOpcoes can cancel it
     * before posting a new one.
     */
    private Runnable        mRunnable;
    private Handler         mHandler = new Handler();
    /**
     * True while a posicaoAtual request is running, so timer ticks during that time start no
     * second request.
     */
    private boolean         buscando_posicao=false;
    /**
     * The fetched route line, kept so each redraw can add it back after vMap.clear() while route
     * mode is on.
     */
    private PolylineOptions v_polyline_route = null;

    /**
     * Busca informacoes da WebService via PHP
     */
    private class posicaoAtual extends AsyncTask<String, Void, String> {
        // Its own dialog: the refresh can fire while the track loads with the shared one.
        ProgressDialog progressDialog;

        /**
         * Setting buscando_posicao here, on the main thread before the request starts, makes the
         * timer skip its next ticks until onPostExecute clears the flag.
         */
        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(MapaTrajetoActivity.this, "", getString(R.string.txt_processando), false);
            progressDialog.setCancelable(true);
	        buscando_posicao = true;
        }
        @Override
        protected String doInBackground(String... params) {
	        // Stays the result unless the server answers, so a reply whose first field is TIMEOUT
	        // ends up in the same no-connection dialog.
	        String result = "TIMEOUT";
            try {
                // The parameter is sent twice, once with slashes removed: for "ab/cd" the command
                // is "#abcd|ab/cd".
                String com = "#"+ params[0].replace("/","")+"|"+ params[0];
                String urlparams = Base64.encodeBytes(("LBR"+com).getBytes(), 2);
                RequestBody formBody = new FormEncodingBuilder().add("params", Geral.nullEmpty(urlparams)).build();
                // The reply is split on '#'. The first field picks the case: TIMEOUT, OK (the
                // second field is Base64 decoded and returned), SEM, or anything else, which
                // returns an empty string that onPostExecute ignores.
                String[] retornoWS = Geral.execPHP(getBaseContext(), "https://www.servidor-rastreio.example/servweb/android/djimi/",
                        "pos_atual.php", formBody).toString().split("\\#");
                if(retornoWS[0].equals("TIMEOUT")) return result;
                if(retornoWS[0].equals("OK")) return new String(Base64.decode(retornoWS[1]));
                if(retornoWS[0].equals("SEM")) return "SEM";
                return "";
            } catch (Exception e) {
		        Log.e("JIMI", "err022012-" + e.getMessage());
		        // A null result makes onPostExecute dismiss the dialog and return without showing
		        // anything.
		        return null;
            }
        }
        /**
         * Runs on the main thread. The decoded payload must itself begin with "OK#", followed by a
         * '|' separated record whose fields 1, 2 and 3 are time, latitude and longitude; other
         * text matches no branch.
         */
        protected void onPostExecute(String ok) {
	        buscando_posicao = false;
	        progressDialog.dismiss();
	        if(ok == null) return;
	        String[] vRet = ok.split("\\#");
	        if(ok.equals("TIMEOUT")) {
		        AlertDialog.Builder builder = new AlertDialog.Builder(MapaTrajetoActivity.this);
		        builder.setTitle(R.string.txt_aviso);
		        builder.setMessage(R.string.txt_msg_semconexao);
		        builder.setNeutralButton("Ok", null);
		        builder.show();
	        }
	        else if(ok.equals("SEM")) {
		        AlertDialog.Builder builder = new AlertDialog.Builder(MapaTrajetoActivity.this);
		        builder.setTitle(R.string.txt_aviso);
		        builder.setMessage(R.string.txt_msg_sem_info);
		        builder.setNeutralButton("Ok", null);
		        builder.show();
	        }
	        else if(vRet[0].equals("OK")) {
		        String vReg = vRet[1];
		        String[] vRegs = vReg.split("\\|");
                String hora     = vRegs[1];
                String latitude = vRegs[2];
                String longitude= vRegs[3];

                // Kept as "lat,lng" text for the most recent position.
                ult_atu = latitude +","+ longitude;

		        // Adds a new marker at the reported position, with Geral.formataData's rendering
		        // of the time as its snippet, and centres the camera there without changing the
		        // zoom.
		        LatLng geo1 = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
		        MarkerOptions options = new MarkerOptions().position(geo1)
				        .anchor(0.6f, 0.1f)
				        .title(getString(R.string.txt_ult_atualizacao))
				        .snippet(Geral.formataData(hora))
				        .icon(BitmapDescriptorFactory.fromResource(R.drawable.marca_b));
		        vMap.addMarker(options);

		        CameraUpdate update = CameraUpdateFactory.newLatLng(geo1);
		        vMap.moveCamera(update);
            }
	        super.onPostExecute(ok);
        }
    }

     /**
     * Desenha Rotas
     */
    private class BuscaRotas extends AsyncTask<String, Void, String>  {
        /**
         * Filled in onPreExecute, on the main thread, because map markers may only be read there;
         * doInBackground then builds the request from these strings.
         */
        String lat_ini_trajeto="",lng_ini_trajeto="",lat_fim_trajeto="",lnl_fim_trajeto="";
        @Override
	    protected void onPreExecute() {
	        // Cancelable, but cancelling only closes the dialog; the request keeps running and
	        // onPostExecute still draws its result.
	        progressDialog = ProgressDialog.show(MapaTrajetoActivity.this, "", getString(R.string.txt_buscando_rota), false);
	        progressDialog.setCancelable(true);

            lat_ini_trajeto = Double.toString(markerInicio.getPosition().latitude);
            lng_ini_trajeto = Double.toString(markerInicio.getPosition().longitude);
            lat_fim_trajeto = Double.toString(markerFinal.getPosition().latitude);
            lnl_fim_trajeto = Double.toString(markerFinal.getPosition().longitude);

	        // Route details are cleared first, so a failed request cannot leave an earlier route's
	        // name or distance on the panel.
	        nome_rota           = "";
            duracao_rota_txt    = "";
            dist_rota_txt       = "";
            dist_rota           = 0;
        }
        @Override
        protected String doInBackground(String... args) {
            try {
                // A fresh polyline object is made on each request; a success stores the new line
                // in the field that desenharRastreioMapa adds back after each clear.
                v_polyline_route = new PolylineOptions();

                // Origin and destination go in the query string as "lat,lng" pairs taken from the
                // start and end markers, with driving mode and Brazilian Portuguese text.
                String fullurl = "https://www.servidor-rastreio.example/servweb/android/djimi/buscar_rota.php?chave=YOUR_ROUTE_KEY&origin=" +
                        lat_ini_trajeto +"," + lng_ini_trajeto +"&destination=" + lat_fim_trajeto +"," + lnl_fim_trajeto +
                        "&mode=driving&language=pt-BR";

                OkHttpClient client = new OkHttpClient();
                Request.Builder builder = new Request.Builder();
                Request request = builder.url(fullurl).build();
                Response response = client.newCall(request).execute();
                ResponseBody body = response.body();
                String retornoWS = body.string();

                // An empty body or a status other than "OK" returns null, which onPostExecute
                // turns into the failure toast and switches route mode off.
                if(null == retornoWS) return null;
		        if(retornoWS.length() <= 0) return null;

                JSONObject json = new JSONObject(retornoWS);
                if(!json.getString("status").equals("OK")) return null;

                // Every returned route is processed: later routes overwrite the name, duration and
                // distance, and their points are added to the same blue line.
                JSONArray v_routes = json.getJSONArray("routes");
                for (int i = 0; i < v_routes.length(); i++) {
                    JSONObject jroute = v_routes.getJSONObject(i);
                    JSONObject bounds = jroute.getJSONObject("bounds");
                    bounds.getJSONObject("northeast");
                    bounds.getJSONObject("southwest");

                    // Only the first leg of each route is read; the start and end addresses,
                    // joined by the localized "to" text, become the panel title.
                    JSONObject leg = jroute.getJSONArray("legs").getJSONObject(0);
                    JSONArray v_steps = leg.getJSONArray("steps");
                    int l = v_steps.length();

                    nome_rota = leg.getString("start_address") +" "+ getString(R.string.txt_ate) +" "+ leg.getString("end_address");
                    duracao_rota_txt = leg.getJSONObject("duration").getString("text");
                    dist_rota_txt = leg.getJSONObject("distance").getString("text");
                    dist_rota = leg.getJSONObject("distance").getInt("value");

                    if (!jroute.getJSONArray("warnings").isNull(0))
                        jroute.getJSONArray("warnings").getString(0);

                    for(int z=0; z < l ;z++) {
                        JSONObject step = v_steps.getJSONObject(z);
                        JSONObject start_location = step.getJSONObject("start_location");
                        LatLng position = new LatLng(start_location.getDouble("lat"),start_location.getDouble("lng"));
                        List<LatLng> pticks = Geral.decodePolyLine(step.getJSONObject("polyline").getString("points"));
                        v_polyline_route.addAll(pticks).width(8).color(Color.BLUE);
                    }
                }
            } catch (Exception e) {
	            Log.e("JIMI", "err022014-" + e.getMessage());
                return null;
            }
            return "OK";
        }
        @Override
	    protected void onPostExecute(String result) {
	        // The shared progressDialog is dismissed here, so a track load that replaced it in the
	        // meantime has its dialog closed instead.
	        progressDialog.dismiss();

            // On failure the route toggle is reset to off, the route panel is hidden and the
            // button icon is set back to match.
            if(result == null) {
	            Toast.makeText(MapaTrajetoActivity.this, getString(R.string.msg_falha_rota),Toast.LENGTH_LONG).show();
                modo_rotas = false;
	            llyRota.setVisibility(View.GONE);
	            btnCaminho.setImageDrawable(getResources().getDrawable(R.drawable.ic_rota_b));
                return;
            }

            // Draws the route over the current track and opens the panel with its name, distance
            // and duration.
            if(result.equals("OK")) {
		        if(v_polyline_route != null) {
			        vMap.addPolyline(v_polyline_route);
			        carregaPainelRota();
		        }
            }
	        super.onPostExecute(result);
        }
    }

    /**
     * Busca imagem e áudio
     */
    private void carregarAnexos(){
        // Draws image and audio markers for the rows in the selected window that carry an
        // attachment file. Each marker title is type#imei#date#lat#lng, which the info-window
        // click listener in onMapReady splits to choose what to open.
        Cursor cc = null;
        // Local, since carregarRastreamento's background task uses the dbRst field meanwhile.
        SQLiteDatabase dbRst = null;
        try {
            // The file name is "RST_" plus the contact IMEI plus the date without slashes;
            // carregarRastreamento and carregarAudio build the same name, so all three read the
            // same day file.
            dbRst = _context.openOrCreateDatabase("RST_"+ imei_contato +"_"+ vData.replace("/",""),Context.MODE_PRIVATE,null);

            String vData2 = vData.replace("/", "");
            // Reorders the ddMMyyyy digits to yyyy-MM-dd, the form SQLite's Datetime accepts;
            // "DDMMYYYY" becomes "YYYY-MM-DD".
            String dtHR = vData2.substring(4, 8) +"-"+ vData2.substring(2, 4) +"-"+ vData2.substring(0, 2);

            // GROUP BY collapses repeated rows with the same type and position, so one marker is
            // drawn for each attachment type at each spot.
            String vSQL = " SELECT STA_ARQ_HRJ, NUM_COORD_LAT_HRJ, NUM_COORD_LONG_HRJ " +
                    " FROM HIS_COORDENADA_JIMI " +
                    " WHERE (Datetime(DTA_INC_HRJ) BETWEEN " +
                    "   Datetime(?) AND Datetime(?)) " +
                    " AND NOM_ARQ_HRJ IS NOT NULL " +
                    " GROUP BY STA_ARQ_HRJ, NUM_COORD_LAT_HRJ, NUM_COORD_LONG_HRJ " +
                    " ORDER BY NUM_IDEN_HRJ ";
            // BETWEEN includes both ends: the bounds are the reordered date plus the range bar's
            // start and end times.
            cc = dbRst.rawQuery(vSQL, new String[] { dtHR +" "+ vHoraIniSel, dtHR +" "+ vHoraFimSel });

            if (cc != null ) {
                // The cursor starts before the first row, so the first pass moves it to the first
                // row. An empty result already counts as after-last, so the loop body does not run
                // at all.
                while (cc.isAfterLast() == false) {
                    if (cc.getPosition() == -1) cc.moveToFirst();

                    String latitude         = cc.getString(cc.getColumnIndex("NUM_COORD_LAT_HRJ"));
                    String longitude        = cc.getString(cc.getColumnIndex("NUM_COORD_LONG_HRJ"));
                    String status_anexo     = cc.getString(cc.getColumnIndex("STA_ARQ_HRJ"));

                    // Rows with an empty latitude or longitude are skipped without a marker.
                    if((latitude.length() > 0) && (longitude.length() > 0)) {
	                    LatLng position = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));

                        // Status "I" gets the camera icon and "A" the audio icon; any other status
                        // adds nothing.
                        if(status_anexo.equals("I")==true) {
                            vMap.addMarker(new MarkerOptions().position(position)
                                    .title(status_anexo +"#"+ imei_contato +"#"+ vData +"#"+ latitude +"#"+ longitude)
                                    .anchor(Float.parseFloat("0.5"), Float.parseFloat("0.5"))
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.cam_marker)));
                        }
                        else if(status_anexo.equals("A")==true) {
                            vMap.addMarker(new MarkerOptions().position(position)
		                            .title(status_anexo +"#"+ imei_contato +"#"+ vData +"#"+ latitude +"#"+ longitude)
		                            .anchor(Float.parseFloat("0.5"), Float.parseFloat("0.5"))
		                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.aud_marker)));
                        }
                    }
                    cc.moveToNext();
                }
            }
        }
        catch (Exception e) { Log.e("JIMI", "err022002-" + e.getMessage()); }
        finally { if (cc != null && !cc.isClosed()) cc.close(); dbRst.close(); }
    }

    /**
     * Plays the first audio attachment recorded at exactly the given coordinates that exists on
     * storage. The coordinates come from a marker title built from the same columns, so the text
     * matches the stored values.
     */
    private void carregarAudio(String imei_contato, String vData, String latitude, String longitude) {
	    SQLiteDatabase dbRst2 = null;
	    try {
			dbRst2 = openOrCreateDatabase("RST_"+ imei_contato +"_"+ vData.replace("/",""), Context.MODE_PRIVATE, null);

		    // Coordinates are compared as stored text, and only rows with status 'A' that name a
		    // file qualify, in insertion order.
		    String vSQL = " SELECT NOM_ARQ_HRJ" +
				    " FROM HIS_COORDENADA_JIMI" +
				    " WHERE " +
				    "   NUM_COORD_LAT_HRJ   = ? " +
				    "   AND   NUM_COORD_LONG_HRJ  = ? " +
				    "   AND   NOM_ARQ_HRJ IS NOT NULL  " +
				    "   AND   STA_ARQ_HRJ = 'A'" +
				    " ORDER BY NUM_IDEN_HRJ";
		    Cursor cc = dbRst2.rawQuery(vSQL, new String[] { latitude, longitude });
		    if(cc != null) {
			    while(cc.isAfterLast() == false) {
				    if(cc.getPosition() == -1) cc.moveToFirst();

				    String nom_arq_log = cc.getString(cc.getColumnIndex("NOM_ARQ_HRJ"));
				    // Files are looked up by their stored name in the hidden geomidia folder on
				    // external storage; rows whose file is missing are passed over.
				    String dir_file = Environment.getExternalStorageDirectory().getPath()+"/.telvovel/geomidia/"+ nom_arq_log;

				    File file   = new File(dir_file);
				    // The first playable file starts on the music stream and the loop ends, so at
				    // most one clip plays per tap.
				    if(file.exists()) {
					    Uri uri = Uri.parse(dir_file);
					    MediaPlayer mediaPlayer = new MediaPlayer();
					    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					    mediaPlayer.setDataSource(getApplicationContext(), uri);
					    mediaPlayer.prepare();
					    mediaPlayer.start();
					    break;
				    }
				    cc.moveToNext();
			    }
		    }
	    }
	    catch (Exception e) { if(dbRst2 != null) { dbRst2.close(); }  Log.e("JIMI", "err022003-" + e.getMessage()); }
	    finally {  if(dbRst2 != null) { dbRst2.close(); } }
    }

    /**
     * Carrega o intervalo de localizacao
     */
    private void carregarIntervalo(){
        // Rebuilds the range bar for the vHoraIni-vHoraFim window and then loads the track. The
        // background step does nothing, so all the work runs on the main thread in onPreExecute
        // and onPostExecute.
        try {
            new AsyncTask<Void,Void,Void>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
		            // Date digits followed by the hour digits: for vHoraIni "08:30" the string
		            // ends in "0830", so characters 8-12 give 08 and 30.
		            primeira_hora =  vData.replace("/","")+vHoraIni.replace(":","");
		            ultima_hora   =  vData.replace("/","")+vHoraFim.replace(":","");
                }
                @Override
                protected Void doInBackground(Void... params) {
                    return null;
                }
                @Override
                protected void onPostExecute(Void result) {
                    try {
	                    // Coloca o rangebar vaga
	                    final LinearLayout layout = (LinearLayout) findViewById(R.id.ver_mapa_trajeto_rangerBar);
		                // The earlier range bar is removed, so each call leaves exactly one bar in
		                // the layout.
		                layout.removeAllViews();

	                    // Limits are minutes since midnight: 08:30 gives 8*60+30 = 510. The end
	                    // gets one minute more, so 17:45 gives 1066 and that whole minute falls
	                    // inside the selection.
	                    int min_ini = (Integer.parseInt(primeira_hora.substring(8,10))*60) +
			                    Integer.parseInt(primeira_hora.substring(10,12));
	                    int min_fim = (Integer.parseInt(ultima_hora.substring(8,10))*60) +
			                    Integer.parseInt(ultima_hora.substring(10,12)) + 1;

		                vHoraIniSel = Geral.formatHoursAndMinutes(min_ini, true);
		                vHoraFimSel = Geral.formatHoursAndMinutes(min_fim, true);

		                // The bar starts with its whole range selected, so the first load covers
		                // the full window.
		                RangeSeekBar<Integer> seekBar = new RangeSeekBar<>(_context);

                        seekBar.setRangeValues(min_ini, min_fim);
	                    seekBar.setSelectedMinValue(min_ini);
	                    seekBar.setSelectedMaxValue(min_fim);
	                    vHoraIniSel = Geral.formatHoursAndMinutes(min_ini, true);
	                    vHoraFimSel = Geral.formatHoursAndMinutes(min_fim, true);

                        // Adiciona listener
                        seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
                            @Override
                            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
	                            tvwData.setText(vData);
	                            tvwIntervalo.setText(Geral.formatHoursAndMinutes(minValue, true) +" "+ getString(R.string.txt_ate) +
                                        " "+ Geral.formatHoursAndMinutes(maxValue, true));
		                        vHoraIniSel = Geral.formatHoursAndMinutes(minValue, true);
		                        vHoraFimSel = Geral.formatHoursAndMinutes(maxValue, true);
		                        carregarRastreamento();
                            }
                        });

                        layout.addView(seekBar);

	                    tvwData.setText(vData);
	                    // formataHora with full=false shows HH:mm:00 for both limits.
	                    tvwIntervalo.setText(formataHora(primeira_hora, false) +" "+ getString(R.string.txt_ate) +" "+
			                    formataHora(ultima_hora, false));

                        carregarRastreamento();
                    }
                    catch (Exception e) { Log.e("JIMI", "err022013.2-" + e.getMessage()); }
                    super.onPostExecute(result);
                }
            }.execute();
        }
        catch (Exception e) { Log.e("JIMI", "err022013-" + e.getMessage()); }
    }

    /**
     * Carrega rastreamento dos arquivos SQLN de rastreamento
     */
    private void carregarRastreamento() {
        // Reads the selected window's plain position rows in the background, fills geoPointsArray
        // and the distance and speed totals, then moves the camera and calls desenharRastreioMapa.
        // It also starts a new route request when route mode is on.
        try {
	        TextView tvwData = (TextView) findViewById(R.id.ver_mapa_trajeto_tvwData);
	        tvwData.setText(vData);

            new AsyncTask<Void,Integer,Void>() {
                @Override
                protected void onPreExecute() {
	                // The dialog cannot be cancelled, so the user waits until every row has been
	                // read.
	                progressDialog = new ProgressDialog(MapaTrajetoActivity.this);
	                progressDialog.setMessage(getString(R.string.msg_aguarde_montando_trajeto));
	                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	                progressDialog.setMax(100);
	                progressDialog.setCancelable(false);
	                progressDialog.show();

                    super.onPreExecute();
                }
                @Override
	            protected void onProgressUpdate(Integer... count) {
	                progressDialog.setMax(count[1]);
	                progressDialog.setProgress(count[0]);
	            }
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        dbRst = _context.openOrCreateDatabase("RST_"+ imei_contato +"_"+ vData.replace("/",""),Context.MODE_PRIVATE,null);

	                    // vData is ddMMyyyy once the slashes are removed, split into day, month
	                    // and year for the SQL bounds.
	                    String vDTA = vData.replace("/", "");
                        String dia    = vDTA.substring(0, 2);
                        String mes    = vDTA.substring(2, 4);
                        String ano    = vDTA.substring(4, 8);
                        String hora   = "00";
                        String minuto = "00";
                        String segundo= "00";
                        // Cleared before the query, so an empty window leaves ultima_coord null
                        // and onPostExecute shows the no-data message.
                        geoPointsArray = new ArrayList<>();
                        primeira_coord = null; ultima_coord = null;
                        // Only rows without an attachment file are read; attachment rows are drawn
                        // separately by carregarAnexos. GROUP BY drops exact duplicates.
                        String vSQL = " SELECT DTA_INC_HRJ, NUM_COORD_LAT_HRJ, NUM_COORD_LONG_HRJ, VLR_VELOC_HRJ " +
                                " FROM HIS_COORDENADA_JIMI " +
                                " WHERE (Datetime(DTA_INC_HRJ) BETWEEN " +
                                "   Datetime(?) AND Datetime(?))  " +
                                " AND NOM_ARQ_HRJ IS NULL " +
                                " GROUP BY DTA_INC_HRJ, NUM_COORD_LAT_HRJ, NUM_COORD_LONG_HRJ, VLR_VELOC_HRJ " +
                                " ORDER BY NUM_IDEN_HRJ";
                        Cursor cc = dbRst.rawQuery(vSQL, new String[] { ano +"-"+ mes +"-"+ dia +" "+ vHoraIniSel,
                                ano +"-"+ mes +"-"+ dia +" "+ vHoraFimSel });
                        if(cc != null) {
	                        int x = 0;
	                        tot_coords = cc.getCount();
	                        if(tot_coords > 0) {
		                        // The totals are reset only when rows exist; with zero rows they
		                        // keep the previous load's values.
		                        veloc_max       = 0.0;
		                        veloc_media     = 0.0;
		                        dist_perc       = 0;

		                        cc.moveToFirst();
                                while(true) {
	                                x++;
	                                publishProgress(x, tot_coords);

	                                String data_hora = cc.getString(cc.getColumnIndex("DTA_INC_HRJ"));
	                                String latitude = cc.getString(cc.getColumnIndex("NUM_COORD_LAT_HRJ"));
	                                String longitude = cc.getString(cc.getColumnIndex("NUM_COORD_LONG_HRJ"));
	                                String velocidade = cc.getString(cc.getColumnIndex("VLR_VELOC_HRJ"));

	                                SimpleDateFormat simpleDate;
	                                simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	                                String datainc = "";
	                                // datainc becomes ddMMyyyykkmmss (14 characters). If the
	                                // stored time cannot be parsed it stays empty, and hora_reg
	                                // below keeps that empty value.
	                                try { datainc = DateFormat.format("ddMMyyyykkmmss", simpleDate.parse(data_hora)).toString(); }
	                                catch(Exception e) { Log.e("JIMI", "err022001.2-"+e.getMessage()); }

	                                LatLng ltlgPos = new LatLng(Double.parseDouble(latitude),Double.parseDouble(longitude));

	                                // A single-row result is both first and last, so start and end
	                                // become the same point and time.
	                                if(cc.isFirst()) {
		                                primeira_hora = datainc;
		                                primeira_coord = ltlgPos;
	                                }
	                                if(cc.isLast()) {
		                                ultima_hora = datainc;
		                                ultima_coord = ltlgPos;
	                                }
	                                // For every row after the first, the cursor steps back to read
	                                // the previous coordinate, adds the metres between the two
	                                // points to dist_perc, and steps forward again. Three points
	                                // 100 m apart add up to 200 m.
	                                if (!cc.isFirst()) {
		                                cc.moveToPrevious();
		                                String data_hora_ant = cc.getString(cc.getColumnIndex("DTA_INC_HRJ"));
		                                String latitude_ant = cc.getString(cc.getColumnIndex("NUM_COORD_LAT_HRJ"));
		                                String longitude_ant = cc.getString(cc.getColumnIndex("NUM_COORD_LONG_HRJ"));

		                                try { DateFormat.format("ddMMyyyykkmmss", simpleDate.parse(data_hora_ant)).toString(); }
		                                catch(Exception e) { Log.e("JIMI", "err022001.3-"+e.getMessage()); }

		                                LatLng ltlg_fim = new LatLng(Double.parseDouble(latitude_ant),Double.parseDouble(longitude_ant));

		                                float[] result = new float[1];
		                                Location.distanceBetween(ltlgPos.latitude, ltlgPos.longitude, ltlg_fim.latitude,
				                                ltlg_fim.longitude, result);

		                                dist_perc = dist_perc + result[0];
		                                DecimalFormat df = new DecimalFormat("#.##");
		                                df.setMinimumFractionDigits(2); df.setMaximumFractionDigits(2);

		                                cc.moveToNext();
	                                }

	                                // The average is built as each speed divided by tot_coords, so
	                                // it ends as the mean: speeds 10, 20 and 30 give 3.33 + 6.67 +
	                                // 10 = 20.
	                                Double dVeloc = Double.parseDouble(velocidade);
	                                if(dVeloc > veloc_max) veloc_max = dVeloc;
	                                veloc_media = veloc_media + (dVeloc/tot_coords);

	                                String hora_reg = datainc;
                                    // Characters 8-14 of the ddMMyyyykkmmss string give the clock
                                    // time: a string ending in "143005" gives "14:30:05".
                                    if(datainc.length() == 14) {
                                        hora     = datainc.substring(8,10);
                                        minuto   = datainc.substring(10,12);
                                        segundo  = datainc.substring(12,14);
                                        hora_reg = hora +":"+ minuto +":"+ segundo;
                                    }

	                                // Altitude is passed as 0.0, and the velocity text is parsed
	                                // again for the record.
	                                geoPointsArray.add(new RegistroGPS(ltlgPos, datainc, Double.parseDouble(velocidade), hora_reg, 0.0));

                                    // At the last row the mean spacing is computed before leaving
                                    // the loop: 1500 m over 30 rows gives 50 m.
                                    if(cc.moveToNext() == false) {
                                        if(tot_coords > 0) {
                                            dist_media_ptos = dist_perc / tot_coords;
                                        }
                                        break;
                                    }
                                }
                            }
                        }

                        if (cc != null && !cc.isClosed()) cc.close();
                    }
                    catch (Exception e) {
	                    Log.e("JIMI", "err022001.1-"+ e.getMessage());
                    }
                    finally {
                        // Runs after both success and failure, so the day file is closed before
                        // onPostExecute.
                        if(dbRst != null) dbRst.close();
                    }
                    return null;
                }
                @Override
                protected void onPostExecute(Void result) {
                   try {
                        progressDialog.dismiss();
                        // ultima_coord stays null when no row matched, and then a no-data dialog
                        // is shown instead of a drawing.
                        if(retorno.trim().equals("NOK") || ultima_coord == null) {
		                    AlertDialog.Builder builder = new AlertDialog.Builder(MapaTrajetoActivity.this);
		                    builder.setMessage(R.string.txt_msg_sem_dados).setTitle(R.string.txt_informacao)
				                    .setPositiveButton("OK", null).setCancelable(false).show();
                        }
                        else {
		                    // These views are looked up here, before desenharRastreioMapa writes
		                    // to them. The camera-change redraw waits until tvwIni is non-null,
		                    // which only happens after a load that found rows.
		                    tvwIni = (TextView) findViewById(R.id.ver_mapa_trajeto_tvwHoraIni);
		                    tvwFim = (TextView) findViewById(R.id.ver_mapa_trajeto_tvwHoraFim);
		                    tvwiDist = (TextView) findViewById(R.id.ver_mapa_trajeto_tvwiDist);
		                    tvwiVelMed = (TextView) findViewById(R.id.ver_mapa_trajeto_tvwiVeloc);
		                    tvwiTempo = (TextView) findViewById(R.id.ver_mapa_trajeto_tvwiTempo);

		                    CameraUpdate update = CameraUpdateFactory.newLatLng(ultima_coord);
		                    vMap.moveCamera(update);

		                    float zoom;
		                    // Zoom depends on tot_coords*15: under 20000 gives 15, 20000-99999
		                    // gives 10, and 100000 or more gives 7. So 1000 rows zoom to 15, 2000
		                    // rows to 10 and 7000 rows to 7.
		                    if (tot_coords * 15 >= 20000) {
			                    if (tot_coords * 15 >= 20000 && tot_coords * 15 < 100000)
				                    zoom = 10;
			                    else
				                    zoom = 7;
		                    } else {
			                    zoom = 15;
		                    }

		                    update = CameraUpdateFactory.zoomTo(zoom);
		                    vMap.animateCamera(update);
		                    // Recording the zoom here means the camera-change listener sees no
		                    // change when the animation arrives at this level, and does not draw a
		                    // second time.
		                    previousZoomLevel = zoom;

		                    desenharRastreioMapa(geoPointsArray, dist_media_ptos, zoom, true);

		                    // Route mode stays on across reloads, so a new route between the new
		                    // start and end is requested when a connection is available; without
		                    // one, route mode is switched off.
		                    if(modo_rotas) {
			                    if(Geral.internetConnection(MapaTrajetoActivity.this)) {
				                    if (markerInicio != null && markerFinal != null) {
					                    new BuscaRotas().execute("");
				                    }
			                    } else {
				                    modo_rotas = false;
				                    llyRota.setVisibility(View.GONE);
				                    btnCaminho.setImageDrawable(getResources().getDrawable(R.drawable.ic_rota_b));

				                    Toast.makeText(MapaTrajetoActivity.this, getString(R.string.txt_msg_semconexao_rotas), Toast.LENGTH_LONG).show();
			                    }
		                    }
                        }
                    }
                    catch (Exception e) {
	                    Log.e("JIMI","err022007.2-"+ e.getMessage());
                    }
                    super.onPostExecute(result);
                }
            }.execute();
        }
        catch (Exception e) { Log.e("JIMI","err022007-"+ e.getMessage()); }
    }

    /**
     * Formata hora
     */
    private String formataHora(String vHora, boolean full){
        // Reads the time from a ddMMyyyy-prefixed string: with full=false the result is HH:mm:00
        // and needs 12 characters, with full=true it is HH:mm:ss and needs 14. A shorter input
        // throws and returns "00:00".
        try {
            String hora   = "00:00";
            if (!full) {
                hora = vHora.substring(8,10)+":"+ vHora.substring(10,12) +":00";
            }
            else {
                hora = vHora.substring(8,10)+":"+ vHora.substring(10,12) +":"+ vHora.substring(12,14);
            }
            return hora;
        }
        catch(Exception e) {Log.e("JIMI","err022008-"+e.getMessage());}
        return "00:00";
    }

    /**
     * Overrides
     */
    @Override
    public void onBackPressed() {
        // A popup, when present, is dismissed, and the back press ends there; otherwise the
        // default back handling runs.
        if (pwindo != null) {
            if (pwindo.isShowing()) { pwindo.dismiss(); }
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled here and true is returned, so the framework's default back handling does
        // not run. A popup is closed first; then the screen either finishes (origin "msg") or goes
        // back to TrajetosActivity with the same contact, date and device extras.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (pwindo != null) {
                if (pwindo.isShowing()) { pwindo.dismiss(); }
                pwindo = null;
                return true;
            }
            if(origem.equals("msg")) {
                finish();
            }
            else {
                Intent i = new Intent(MapaTrajetoActivity.this, TrajetosActivity.class);
                i.putExtra("origem", origem);
                i.putExtra("contato", contato);
                i.putExtra("nome", nome);
                i.putExtra("data", vData);
                i.putExtra("imei_contato", imei_contato);
                i.putExtra("dir_contato", dir_contato);
                startActivity(i);
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Verifica se existe a apicativo
     */
    public boolean existeApp(String packagename) {
        // Compares the given name with the package name of each installed application and returns
        // true at the first exact match.
        List<ApplicationInfo> packages;
        PackageManager pm = getPackageManager();
        packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packages) {
            if( packagename.equals(packageInfo.packageName) ) return true;
        }
        return false;
    }

    /**
     * Desenha Cercas
     */
    private void desenharCercas() {
        // Draws each active point saved for this contact and the current device from the shared
        // "JIMI" database: a filled circle with the stored radius in metres, plus a centred marker
        // titled with the point's name.
        Cursor cc = null;
        SQLiteDatabase db = getApplicationContext().openOrCreateDatabase("JIMI",Context.MODE_PRIVATE,null);

        try {
            String vSQL = " SELECT NOM_PTO_PJI, COD_COORD_LAT_PJI, COD_COORD_LONG_PJI, VLR_DSTC_PJI " +
                    " FROM HIS_PONTO_CONTATO_JIMI A " +
                    " WHERE COD_IMEI_PJI = ? AND STA_ATV_PJI = 'S' " +
                    " AND COD_IMEI_SOL_PJI = ?";

            // The contact key is dir_contato without slashes; the requesting device is
            // Globals.v_IMEI as text.
            cc = db.rawQuery(vSQL, new String[] { dir_contato.replace("/",""), String.valueOf(Globals.v_IMEI) });

            if (cc != null ) {
                while (cc.isAfterLast() == false) {
                    if (cc.getPosition() == -1) cc.moveToFirst();

                    String  nom_ponto   = cc.getString(cc.getColumnIndex("NOM_PTO_PJI"));
                    String  latitude    = cc.getString(cc.getColumnIndex("COD_COORD_LAT_PJI"));
                    String  longitude   = cc.getString(cc.getColumnIndex("COD_COORD_LONG_PJI"));
                    double  radius      = cc.getDouble(cc.getColumnIndex("VLR_DSTC_PJI"));

                    LatLng latLng  = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));

                    // The circle has a zero-width stroke, so only the translucent grey fill is
                    // visible.
                    vMap.addCircle(new CircleOptions().radius(radius).strokeColor(Color.YELLOW).strokeWidth(0)
		                    .fillColor(0xbfd8d8df).center(latLng));
                    vMap.addMarker(new MarkerOptions().position(latLng)
		                    .title(nom_ponto)
		                    .anchor(Float.parseFloat("0.5"), Float.parseFloat("0.5"))
		                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.marca_c)));
                    cc.moveToNext();
                }
            }
        }
        catch(Exception e)  { Log.e("JIMI", "err022011-"+e.getMessage()); }
        finally { if (cc != null && !cc.isClosed()) cc.close(); db.close(); }
    }

    /**
     * Desenha rastreio no mapa
     */
    private void desenharRastreioMapa(List<RegistroGPS> rastreioPos, float distancia_ptos, float zoomLevel, boolean adapta_zoom) {
        // Draws the loaded track on a cleared map. onPreExecute redraws the start, end and
        // attachment markers and fills the info panel; doInBackground builds stop markers and
        // coloured segments and passes them to onProgressUpdate, which adds them on the main
        // thread; onPostExecute adds fences and the route and optionally fits the camera.
        if(rastreioPos == null) return;

        try {
            // Calls made while a drawing is running are dropped, not queued; the camera-change
            // listener will redraw again on the next zoom change.
            if(!desenhando) {
                new AsyncTask<Void,Object,Void>() {
                    // The unit and limit preferences are read when the task is built and again in
                    // onPreExecute, so both the panel and the segment colours use current
                    // settings.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MapaTrajetoActivity.this);
                    String medida     = prefs.getString("lst_medida", "M");
                    String medida_vel = prefs.getString("lst_medida_vel", "KMH");
                    String limite_vel = prefs.getString("pref_lim_veloc", "100");
                    Boolean exibe_horas   = prefs.getBoolean("pref_horas_rastro", false);
                    @Override
                    protected void onPreExecute() {
	                    try {
		                    progressDialog2 = new ProgressDialog(MapaTrajetoActivity.this);
		                    progressDialog2.setMessage(getString(R.string.txt_desenhando_trajeto));
		                    progressDialog2.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		                    progressDialog2.setMax(geoPointsArray.size());
		                    progressDialog2.setCancelable(false);
		                    progressDialog2.setProgressNumberFormat(null);
		                    progressDialog2.setProgressPercentFormat(null);
		                    progressDialog2.show();

                            desenhando = true;
                            // vMap.clear() removes every marker, circle and line, which is why
                            // attachments, fences and the route line are added again during this
                            // same drawing.
                            vMap.clear();
		                    carregarAnexos();

		                    // Marca o marcador de inicio
	                        tvwIni.setText(formataHora(primeira_hora, true));
	                        markerInicio = vMap.addMarker(new MarkerOptions()
			                        .position(primeira_coord)
			                        .title(getString(R.string.txt_ini_traj))
			                        .snippet(formataHora(primeira_hora, true))
			                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ico_inicio)));

		                    // Marca o marcador final
	                        tvwFim.setText(formataHora(ultima_hora, true));
	                        markerFinal = vMap.addMarker(new MarkerOptions()
			                        .position(ultima_coord)
			                        .title(getString(R.string.txt_fim_traj))
			                        .snippet(formataHora(ultima_hora, true))
			                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ico_fim)));

		                    medida      = prefs.getString("lst_medida", "M");
		                    medida_vel  = prefs.getString("lst_medida_vel", "KMH");
		                    limite_vel  = prefs.getString("pref_lim_veloc", "100");
		                    exibe_horas = prefs.getBoolean("pref_horas_rastro", false);

		                    DecimalFormat df = new DecimalFormat("#.##");
		                    df.setMinimumFractionDigits(2); df.setMaximumFractionDigits(2);

		                    // Distance is in metres and speed in m/s. "KM" multiplies by 0.001 and
		                    // 3.6, "MI" by 0.000621371192 and 2.23693629; any other unit leaves
		                    // the labels unchanged. With "KM", 12345 m shows as 12.35 (in the
		                    // locale's number format).
		                    if(medida.equals("M")) {
			                    tvwiDist.setText(df.format(dist_perc) +" m");
			                    tvwiVelMed.setText(df.format(veloc_media) +" m/s");
		                    }
		                    else if(medida.equals("KM")) {
			                    tvwiDist.setText(df.format((dist_perc * 0.001)) +" Km");
			                    tvwiVelMed.setText(df.format(veloc_media *3.6) +" Km/h");
		                    }
		                    else if(medida.equals("MI")) {
			                    tvwiDist.setText(df.format((dist_perc * 0.000621371192)) +" Mi");
			                    tvwiVelMed.setText(df.format(veloc_media * 2.23693629) +" Mph");
		                    }

		                    // Horas percorridas
		                    SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss",  Locale.getDefault());
		                    Date date1  = new Date(System.currentTimeMillis());
		                    Date date2  = new Date(System.currentTimeMillis());
		                    try {
			                    date1 = format.parse(tvwIni.getText().toString());
			                    date2 = format.parse(tvwFim.getText().toString());
		                    } catch (Exception e) { Log.d("JIMI", e.getMessage()); }

		                    // Elapsed time is end minus start label: 08:15:00 to 10:47:30 is 9150
		                    // s, shown as 02:32:30. If parsing fails, both dates fall back to the
		                    // current time and the result is about 00:00:00.
		                    long un_segundo = 1000L; long msegundos = date2.getTime() - date1.getTime();
		                    long totalSegundos = msegundos / un_segundo;
		                    long segundos   = (totalSegundos % 60);
		                    long minutos    = (totalSegundos % 3600) / 60;
		                    long horas      = (totalSegundos / 3600);

		                    String segundos2 = Integer.toString((int) segundos);
		                    String minutos2  = Integer.toString((int) minutos);
		                    String horas2    = Integer.toString((int) horas);

		                    if (segundos2.length() < 2) segundos2 = "0"+segundos2;
		                    if (minutos2.length()  < 2) minutos2  = "0"+minutos2;
		                    if (horas2.length()   <  2) horas2    = "0"+horas2;

		                    tvwiTempo.setText(horas2+":"+minutos2+":"+segundos2);

		                    // Saved after the markers are placed, so that navigation can later
		                    // restore these exact positions.
		                    geo_ini_bk = markerInicio.getPosition();
						    geo_fim_bk = markerFinal.getPosition();
	                    }
	                    catch (Exception e) {
		                    Log.e("JIMI","err022004-"+ e.getMessage());
	                    }

                        super.onPreExecute();
                    }

	                @Override
	                protected void onProgressUpdate(Object... values) {
		                try {
			                // values[0] selects the kind: 0 adds a segment and updates progress, 1
			                // adds a stop marker and updates progress, 2 adds an hour marker and
			                // records it in markers_hora. values[2] and values[3] are the progress
			                // position and total.
			                if((Integer)values[0] == 0) {
				                progressDialog2.setMax((Integer) values[3]);
				                progressDialog2.setProgress((Integer) values[2]);
				                vMap.addPolyline((PolylineOptions) values[1]);
			                } else
			                if((Integer)values[0] == 1) {
				                progressDialog2.setMax((Integer) values[3]);
				                progressDialog2.setProgress((Integer) values[2]);
				                vMap.addMarker((MarkerOptions) values[1]);
			                }
			                else
			                if((Integer)values[0] == 2) {
				                Marker marker = vMap.addMarker((MarkerOptions) values[1]);
				                markers_hora.add(marker);
			                }
		                }
		                catch (Exception e) {
			                Log.e("JIMI","err022005-"+ e.getMessage());
		                }
		                super.onProgressUpdate(values);
	                }

                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            // Stops are computed when the "pref_paradas_rastro" preference is
                            // false, which is its default here.
                            Boolean paradas = Boolean.valueOf(PreferenceManager.getDefaultSharedPreferences(MapaTrajetoActivity.this).getBoolean("pref_paradas_rastro", false));
	                        if(!paradas) {
		                        String hr_parada = "";
		                        String hr_anterior = "";
		                        LatLng geo_parada = null;
		                        // The first and last indexes are skipped so that every point
		                        // examined has both a previous and a next neighbour; times are
		                        // compared as HH:mm:ss of the same day.
		                        for (int z = 1; z < (tot_coords); z++) {
			                        String hr = geoPointsArray.get(z).getHora();

			                        if (z != 1 && z != (tot_coords - 1)) {        // Inicio e final do trajeto
				                        String hr_anterior2 = geoPointsArray.get(z - 1).getHora();
				                        String hr_posterior = geoPointsArray.get(z + 1).getHora();
				                        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
				                        Date t1 = format.parse(hr_anterior2);
				                        Date t2 = format.parse(hr);
				                        Date t3 = format.parse(hr_posterior);

				                        long diff_a = (t2.getTime() - t1.getTime());    // Diferenca com registro anterior
				                        long diff_p = (t3.getTime() - t2.getTime());    // Diferenca com registro posterior

				                        long hours_a = TimeUnit.MILLISECONDS.toHours(diff_a);
				                        long minutes_a = TimeUnit.MILLISECONDS.toMinutes(diff_a) % 60L;

				                        long hours_p = TimeUnit.MILLISECONDS.toHours(diff_p);
				                        long minutes_p = TimeUnit.MILLISECONDS.toMinutes(diff_p) % 60L;

				                        // A gap of 2 minutes or more (or any full hour) after a
				                        // point, with a short gap before it, marks where a stop
				                        // begins. A long gap before a point and a short gap after
				                        // it marks where movement resumes. Hours are tested
				                        // separately because the minute counts are taken modulo
				                        // 60.
				                        if ((minutes_p >= 2 || hours_p > 0) && (minutes_a < 2 && hours_a <= 0)) {
					                        hr_parada   = hr;
					                        geo_parada  = geoPointsArray.get(z).getLatLng();
					                        hr_anterior = "";
				                        } else if ((minutes_a >= 2 || hours_a > 0) && (minutes_p < 2 && hours_p <= 0)) {
					                        hr_anterior = hr;
				                        }

				                        // Once both ends are known, the stop lasts from the
				                        // previous point to this one. Fixes at 10:00:30 and
				                        // 10:01:00, then 10:25:00 and 10:25:30, give a marker at
				                        // the 10:01:00 spot lasting 00:24:00.
				                        if (hr_anterior.length() > 0 && hr_parada.length() > 0) {
					                        format = new SimpleDateFormat("HH:mm:ss");
					                        Date t10 = format.parse(hr_anterior2);
					                        Date t20 = format.parse(hr);

					                        long diff = (t20.getTime() - t10.getTime());
					                        long seconds = TimeUnit.MILLISECONDS.toSeconds(diff) % 60;
					                        long minutes = TimeUnit.MILLISECONDS.toMinutes(diff) % 60;
					                        long hours = TimeUnit.MILLISECONDS.toHours(diff);

					                        MarkerOptions mop = null;
					                        if (geo_parada != null) {
						                        mop = new MarkerOptions().position(geo_parada)
								                        .title(getString(R.string.txt_parada_traj))
								                        .snippet("Hora: " + hr_parada + " - Tempo : " + String.format("%02d", hours) + ":" +
										                        String.format("%02d", minutes) + ":" + String.format("%02d", seconds) + "h")
								                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.marca_a));
					                        }

					                        // Stop markers go through publishProgress, because
					                        // markers may only be added on the main thread.
					                        if(mop != null) { publishProgress(1, mop, z, tot_coords); }
					                        hr_anterior = "";
					                        hr_parada = "";
					                        geo_parada = null;
				                        }
			                        }
		                        }
	                        }

                            List<RegistroGPS> rastro = rastreioPos;

                            // ctr is the number of segments between hour markers: a mean spacing
                            // of 50 m gives round(1000/50) = 20. A spacing of 0 gives
                            // round(Infinity), which is Integer.MAX_VALUE, so no hour markers
                            // appear.
                            int x = 0, ctr = (Math.round(1000/distancia_ptos));
                            double ct_velocidade = 0;
                            // The limit is converted to m/s to match the stored speeds: 100 km/h
                            // becomes 27.78. An unknown unit leaves it at 0, so any segment whose
                            // two ends are both moving is drawn red.
                            if(medida_vel.equals("KMH"))      ct_velocidade = (Double.parseDouble(limite_vel) / 3.6);
                            else if(medida_vel.equals("MS"))  ct_velocidade = (Double.parseDouble(limite_vel));
                            else if(medida_vel.equals("MPH")) ct_velocidade = (Double.parseDouble(limite_vel) / 2.23693629);
                            int pulsos  = 1;
                            int size    = rastro.size() - 1;
		                    // Points are skipped only for large tracks, those where tot_coords*15
		                    // reaches 20000 (1334 rows or more). The step is 1 point at zoom 19 or
		                    // closer and rises to 30 points below zoom 14, so 3000 rows at zoom 13
		                    // become about 100 segments.
		                    if(tot_coords * 15 >= 20000) {
			                    if(zoomLevel >= 19)             { pulsos = 1; }
			                    else if(zoomLevel >= 18 &&
					                    zoomLevel < 19)     { pulsos = 2; }
			                    else if(zoomLevel >= 17 &&
					                    zoomLevel < 18)     { pulsos = 4; }
			                    else if((zoomLevel >= 16) &&
					                    (zoomLevel < 17))   { pulsos = 6; }
			                    else if((zoomLevel >= 15) &&
					                    (zoomLevel < 16))   { pulsos = 8; }
			                    else if((zoomLevel >= 14) &&
					                    (zoomLevel < 15))   { pulsos = 15; }
			                    else if(zoomLevel < 14)         { pulsos = 30; }
		                    }

                            // The track is drawn as separate two-point segments, sampling every
                            // pulsos-th point, so each segment can get its own colour. z_fim is
                            // clamped to the last index, and the loop stops once the last point
                            // has been joined.
                            for(int z = 0; z <= size; z += pulsos){
                                int z_fim = 0;
                                // The end index is clamped to the last point: with size 10 and
                                // step 4, the segments are 0-4, 4-8 and 8-10.
                                if((z + pulsos) >= size) { z_fim = size; } else { z_fim = z + pulsos; }

                                x++;

	                            LatLng geoPoint = rastro.get(z).getLatLng();
	                            LatLng geoPoint1= rastro.get(z_fim).getLatLng();

                                PolylineOptions ctPoo;
                                // A segment is red only when both of its end points exceed the
                                // limit; otherwise it is amber (0xffffc100).
                                if((rastro.get(z).getVeloc() > ct_velocidade) &&
			                            (rastro.get(z_fim).getVeloc() > ct_velocidade)) {
                                    ctPoo = new PolylineOptions().add(geoPoint, geoPoint1).width(8).color(Color.RED);
                                    publishProgress(0, ctPoo, z, size);
                                }
                                else {
                                    ctPoo = new PolylineOptions().add(geoPoint, geoPoint1).width(8).color(0xffffc100);
                                    publishProgress(0, ctPoo, z, size);
                                }

                                if(exibe_horas) {
	                                // With hour display on, every ctr-th segment puts a marker at
	                                // its start point, titled with that point's HH:mm:ss time.
	                                if (x == ctr) {
		                                MarkerOptions mop = new MarkerOptions().position(geoPoint)
				                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.marca))
				                                .title(rastro.get(z).getHora());
		                                publishProgress(2, mop, z);
		                                x = 0;
	                                }
                                }
                                if (z_fim == size) { break; }
                            }
                        }
                        catch (Exception e) {
	                        Log.e("JIMI","err022006-"+ e.getMessage());
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        try {
	                        // Fences are drawn after the track because the clear in onPreExecute
	                        // removed the previous ones.
	                        desenharCercas();

	                        if(modo_rotas && (v_polyline_route != null)) {
		                        vMap.addPolyline(v_polyline_route);
		                        llyRota.setVisibility(View.VISIBLE);
	                        }

	                        // Fits the start and end markers into a box 200 px smaller than the
	                        // display in each direction, with 5 px of padding. The camera-change
	                        // redraw passes false here so that its own redraw does not move the
	                        // camera again.
	                        if(adapta_zoom) {
		                        //Ajusta o zoom
		                        final LatLngBounds.Builder builder = new LatLngBounds.Builder();

		                        builder.include(markerInicio.getPosition()); builder.include(markerFinal.getPosition());
		                        final LatLngBounds bounds = builder.build();
		                        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		                        CameraUpdate newLatLngBound = CameraUpdateFactory.newLatLngBounds(bounds,
				                        displayMetrics.widthPixels - 200, displayMetrics.heightPixels - 200, 5);
		                        vMap.animateCamera(newLatLngBound);
	                        }
	                        progressDialog2.dismiss();
	                        // Cleared last, after all map updates, so the next requested redraw
	                        // can run.
	                        desenhando = false;
                        }
                       catch (Exception e) {
	                        Log.e("JIMI","err022006.1-"+ e.getMessage());
                       }
                        super.onPostExecute(result);
                    }
                }.execute();
            }
        }
        catch (Exception e) { Log.e("JIMI","err022010-"+ e.getMessage()); }
    }

    /**
     * Inicializa tela
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the screen's extras, looks up the views and wires every button. Loading the data
        // only begins after getMapAsync calls onMapReady.
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_mapa_trajeto);

            Geral.gravarArquivoLog(this, "TELA", "Entrou na tela de trajetos");

            _context = this;

            // Recebe parametros
            Bundle bundle = this.getIntent().getExtras();
            // Without extras every field keeps its initial empty value, and vParadas keeps its
            // empty list.
            if (bundle != null) {
                origem          = bundle.getString("origem");
                contato         = bundle.getString("contato");
                nome            = bundle.getString("nome");
                vData           = bundle.getString("data");
                vHoraIni        = bundle.getString("hora_ini");
                vHoraFim        = bundle.getString("hora_fim");
                imei_contato    = bundle.getString("imei_contato");
                dir_contato     = bundle.getString("dir_contato");
                vParadas    = (ArrayList<HashMap<String, String>>)bundle.getSerializable("paradas");
            }

            // Variaveis locais
            btnInfo         = (ImageButton) findViewById(R.id.ver_mapa_trajeto_btnPnInfo);
            btnAtual        = (ImageButton) findViewById(R.id.ver_mapa_trajeto_btnAtual);
            btnFecharCtr    = (Button)      findViewById(R.id.ver_mapa_trajeto_btnPnFechar);
            btnMenosHoraIni = (Button)      findViewById(R.id.ver_mapa_trajeto_btnMenosHoraIni);
            btnMaisHoraIni  = (Button)      findViewById(R.id.ver_mapa_trajeto_btnMaisHoraIni);
            btnMenosHoraFim = (Button)      findViewById(R.id.ver_mapa_trajeto_btnMenosHoraFim);
            btnMaisHoraFim  = (Button)      findViewById(R.id.ver_mapa_trajeto_btnMaisHoraFim);
            btnCaminho      = (ImageButton) findViewById(R.id.ver_mapa_trajeto_btnCaminho);
            btnControle     = (ImageButton) findViewById(R.id.ver_mapa_trajeto_btnControle);
            btnPainel       = (ImageButton) findViewById(R.id.ver_mapa_trajeto_btnPainel);
            btnMapa         = (ImageButton) findViewById(R.id.ver_mapa_trajeto_btnMapa);
            btnNavega       = (ImageButton) findViewById(R.id.ver_mapa_trajeto_btnNavega);
            btnCompartilha  = (ImageButton) findViewById(R.id.ver_mapa_trajeto_btnCompartilha);
            btnAjuda        = (ImageButton) findViewById(R.id.ver_mapa_trajeto_btnAjuda);
            llyDist         = (LinearLayout)findViewById(R.id.ver_mapa_trajeto_llyInfoDist);
            llyInfo         = (LinearLayout)findViewById(R.id.ver_mapa_trajeto_llyInfo);
            llyOpcoes       = (LinearLayout)findViewById(R.id.ver_mapa_trajeto_llyOpcoes);
            rlyControle     = (RelativeLayout)findViewById(R.id.ver_mapa_trajeto_lnlControle);
            llyRota         = (LinearLayout)findViewById(R.id.ver_mapa_trajeto_llyInfoRota);
	        tvwDistIni      = (TextView)    findViewById(R.id.ver_mapa_trajeto_tvwDistIni);
	        tvwDistFim      = (TextView)    findViewById(R.id.ver_mapa_trajeto_tvwDistFim);
	        tvwIntervalo    = (TextView)    findViewById(R.id.ver_mapa_trajeto_tvwHoraSel);
	        tvwData         = (TextView)    findViewById(R.id.ver_mapa_trajeto_tvwDataSel);

            //Fecha Controles
            btnFecharCtr.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    modo_controle = 0;
                    DisplayMetrics display = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(display);
                    int displayHeight = display.heightPixels; int displayWidth  = display.widthPixels;
                    rlyControle.animate().translationY(displayHeight-5).translationX(-(displayWidth/2)-5)
                            .scaleXBy(1).scaleX(0).scaleYBy(1).scaleY(0).alpha(0).setDuration(500).setListener(
                            new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    rlyControle.setVisibility(View.GONE);
                                }
                            });
                    btnControle.setImageDrawable(getResources().getDrawable(R.drawable.ic_relogio_b));
                }
            });

            //Botao ir Menos hora inicio
            btnMenosHoraIni.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
	                    // Moves the start to the previous stop's "INI" time. Going past the first
	                    // entry throws inside the try and is only logged; controleParadas then
	                    // recalculates which buttons are enabled, and carregarIntervalo reloads
	                    // the window.
	                    HashMap<String, String> map = vParadas.get(posicao_atual_hora_ini - 1);
	                    vHoraIni                    = map.get("INI").toString();
	                    controleParadas();
	                    carregarIntervalo();
	                }
	                catch (Exception e) {
		                Log.e("JIMI","err022001.16-"+e.getMessage());
	                }
	            }
	        });

            //Botao ir Mais hora inicio
            btnMaisHoraIni.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
	                try {
                    	// Moves the start to the next stop's "INI" time; an index past the end
                    	// throws and is only logged.
                    	HashMap<String, String> map = vParadas.get(posicao_atual_hora_ini + 1);
                    	vHoraIni                    = map.get("INI").toString();
                    	controleParadas();
                    	carregarIntervalo();
	                }
	                catch (Exception e) {
		                Log.e("JIMI","err022001.17-"+e.getMessage());
	                }
                }
            });

            //Botao ir Menos hora fim
            btnMenosHoraFim.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
	                try {
                    	// Moves the end to the previous stop's "FIM" time, with the same
                    	// recalculation and reload as the start buttons.
                    	HashMap<String, String> map = vParadas.get(posicao_atual_hora_fim - 1);
                    	vHoraFim = map.get("FIM").toString();
                    	controleParadas();
                    	carregarIntervalo();
	                }
	                catch (Exception e) {
		                Log.e("JIMI","err022001.18-"+e.getMessage());
	                }
                }
            });

            //Botao ir Mais hora fim
            btnMaisHoraFim.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
				try {
					// Moves the end to the next stop's "FIM" time, with the same recalculation and
					// reload.
					HashMap<String, String> map = vParadas.get(posicao_atual_hora_fim + 1);
					vHoraFim = map.get("FIM").toString();
					controleParadas();
					carregarIntervalo();
				}
				catch (Exception e) {
					Log.e("JIMI","err022001.19-"+e.getMessage());
				}
                }
            });

            //Ativar Atualizacao
            btnAtual.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
	                ativaTempoOpcoes();

	                // The timer fires at once and then every 15000 ms. It posts to the UI thread,
	                // because the request task is started from there, and starts no request while
	                // one is still running.
	                if(!modo_atualiza) {
                        modo_atualiza = true;
                        tmAtualiza = new Timer();
                        tmAtualiza.schedule(new TimerTask() {
                            public void run() {
                                runOnUiThread(new Runnable() {
	                                public void run() {
		                                if(!buscando_posicao) new posicaoAtual().execute(dir_contato);
	                                }
                                });
                            }
                        }, 0, 15000);
                        Toast.makeText(MapaTrajetoActivity.this, getString(R.string.txt_rastreio_atualiza_ativado),
		                        Toast.LENGTH_LONG).show();
                        btnAtual.setImageDrawable(getResources().getDrawable(R.drawable.ic_rastreio_l));
                    }
                    else {
                        modo_atualiza = false;
	                    // A cancelled Timer cannot be scheduled again, so turning refresh back on
	                    // creates a new one.
	                    if(tmAtualiza != null) { tmAtualiza.cancel(); tmAtualiza.purge(); }
                        Toast.makeText(MapaTrajetoActivity.this, getString(R.string.txt_rastreio_atualiza_desativado),
		                        Toast.LENGTH_LONG).show();
                        btnAtual.setImageDrawable(getResources().getDrawable(R.drawable.ic_rastreio_b));
                    }
                }
            });

            // Ativar trajeto por rotas
            btnCaminho.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
	                try {
		                ativaTempoOpcoes();

                        // Turning routes off redraws the track; the clear removes the route line,
                        // and modo_rotas being false stops it from being added back. Turning
                        // routes on fetches a route only when connected and both end markers
                        // exist.
                        if (modo_rotas) {
                            modo_rotas = false;
                            llyRota.setVisibility(View.GONE);
                            btnCaminho.setImageDrawable(getResources().getDrawable(R.drawable.ic_rota_b));
	                        // Desenha Rastreamento no mapa
	                        desenharRastreioMapa(geoPointsArray, dist_media_ptos, vMap.getCameraPosition().zoom,
			                        true);
                        } else {
                            modo_rotas = true;
                            btnCaminho.setImageDrawable(getResources().getDrawable(R.drawable.ic_rota_l));
		                    if (Geral.internetConnection(MapaTrajetoActivity.this)) {
			                    if (markerInicio != null && markerFinal != null) {
				                    new BuscaRotas().execute("");
			                    }
		                    } else {
			                    modo_rotas = false;
			                    llyRota.setVisibility(View.GONE);
			                    btnCaminho.setImageDrawable(getResources().getDrawable(R.drawable.ic_rota_b));

			                    Toast.makeText(MapaTrajetoActivity.this, getString(R.string.txt_msg_semconexao_rotas), Toast.LENGTH_LONG).show();
		                    }
                        }
	                }
	                catch (Exception e) {
		                Log.e("JIMI","err022001.8-"+e.getMessage());
	                }
	            }
	        });

            // Controle do tempo
            btnControle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
	                try {
		                ativaTempoOpcoes();

                        // Showing the time controls also closes the info panel, and reverses the
                        // hide animation by growing the panel back to full size and opacity.
                        if (modo_controle == 0) {
                            modo_controle = 1;
                            if(modo_painel_info) {
	                            llyInfo.setVisibility(View.GONE);
	                            btnInfo.setImageDrawable(getResources().getDrawable(R.drawable.ic_info_b));
	                            modo_painel_info = false;
                            }
                            DisplayMetrics display = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(display);
                            rlyControle.setVisibility(View.VISIBLE);
                            rlyControle.animate().translationY(0).translationX(0).scaleXBy(0).scaleX(1).scaleYBy(0)
		                            .scaleY(1).alpha(1).setDuration(500).setListener(
				                    new AnimatorListenerAdapter() {
					                    @Override
					                    public void onAnimationEnd(Animator animation) { super.onAnimationEnd(animation);
						                    rlyControle.setVisibility(View.VISIBLE); }
				                    });
                            btnControle.setImageDrawable(getResources().getDrawable(R.drawable.ic_relogio_l));
                        }
                        else {
                            modo_controle = 0;
                            DisplayMetrics display = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(display);
                            int displayHeight = display.heightPixels; int displayWidth = display.widthPixels;
                            rlyControle.animate().translationY(displayHeight-5).translationX(-(displayWidth/2)-5)
		                            .scaleXBy(1).scaleX(0).scaleYBy(1).scaleY(0).alpha(0).setDuration(500).setListener(
				                    new AnimatorListenerAdapter() {
					                    @Override
					                    public void onAnimationEnd(Animator animation) {super.onAnimationEnd(animation);
						                    rlyControle.setVisibility(View.GONE); }
				                    });

                            btnControle.setImageDrawable(getResources().getDrawable(R.drawable.ic_relogio_b));
                        }
                    }
	                catch (Exception e) {
		                Log.e("JIMI","err022001.9-"+e.getMessage());
	                }
                }
            });

            // Navegação
            btnNavega.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
	                try {
		                ativaTempoOpcoes();

                        // Navigation blanks the end-marker snippets and shows the distances from
                        // Geral.verDistancia. If the end point's value is smaller, the two markers
                        // swap positions, so the start marker always holds the endpoint with the
                        // smaller value; the position marker and camera (zoom 16) go there.
                        if(!modo_navega) {
                            modo_navega = true;
                            btnNavega.setImageDrawable(getResources().getDrawable(R.drawable.ic_navega_l));
                            if(modo_painel_info) llyDist.setVisibility(View.VISIBLE);

                            snippetInicio   = markerInicio.getSnippet();
                            snippetFinal    = markerFinal.getSnippet();
                            markerInicio.hideInfoWindow(); markerFinal.hideInfoWindow();
                            markerInicio.setTitle(getString(R.string.txt_ini_traj));
                            markerInicio.setSnippet("");
                            markerFinal.setTitle(getString(R.string.txt_fim_traj));
                            markerFinal.setSnippet("");

                            double dist_ini = Geral.verDistancia(Double.toString(markerInicio.getPosition().latitude),
		                            Double.toString(markerInicio.getPosition().longitude));
                            double dist_fim = Geral.verDistancia(Double.toString(markerFinal.getPosition().latitude),
		                            Double.toString(markerFinal.getPosition().longitude));

	                        tvwDistIni.setText(Geral.formataDistancia(MapaTrajetoActivity.this, dist_ini));
	                        tvwDistFim.setText(Geral.formataDistancia(MapaTrajetoActivity.this, dist_fim));

                            if(dist_ini <= dist_fim) {
	                            markerInicio.setPosition(geo_ini_bk);
	                            markerFinal.setPosition(geo_fim_bk);
                            }
                            else {
	                            markerInicio.setPosition(geo_fim_bk);
	                            markerFinal.setPosition(geo_ini_bk);
                            }

	                        if(myMarker != null) myMarker.remove();
                            myMarker = vMap.addMarker(new MarkerOptions()
		                            .position(markerInicio.getPosition())
		                            .rotation(azimuth)
		                            .title(getString(R.string.txt_local_atu))
		                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.ico_nav_orienta)));
                            geo_atual = myMarker.getPosition();

                            CameraUpdate update = CameraUpdateFactory.newLatLng(markerInicio.getPosition());
                            vMap.moveCamera(update);

                            update = CameraUpdateFactory.zoomTo(16);
                            vMap.animateCamera(update);

		                    // Hour markers are hidden by alpha, not removed, so they can be shown
		                    // again when navigation ends.
		                    int size = markers_hora.size();
		                    for(int y=0; y < size; y++) {
			                    markers_hora.get(y).setAlpha(0);
			                    markers_hora.get(y).hideInfoWindow();
		                    }

                            mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                            mlocListener = new MyLocationInfoGPS();

                            // GPS updates are requested with no minimum time or distance. The
                            // orientation sensor, when the device has one, feeds the azimuth used
                            // to rotate the position marker.
                            mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
		                            0, 0, mlocListener);

                            //Sensor para azimuth
                            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                            sensor        = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);

                            if (sensor != null) {
                                sensorManager.registerListener(mySensorEventListener, sensor,
		                                SensorManager.SENSOR_DELAY_NORMAL);
                            }
                        }
                        else {
	                        // Ending navigation undoes every step in reverse: hour markers shown
	                        // again, GPS and sensor listeners removed, position marker removed,
	                        // snippets and saved positions put back.
	                        llyDist.setVisibility(View.GONE);

	                        int size = markers_hora.size();
	                        for(int y=0; y < size; y++) {
		                        markers_hora.get(y).setAlpha(1);
		                        markers_hora.get(y).hideInfoWindow();
	                        }
                            modo_navega = false;
                            btnNavega.setImageDrawable(getResources().getDrawable(R.drawable.ic_navega_b));
                            mlocManager.removeUpdates(mlocListener);
                            if (sensor != null) {
	                            sensorManager.unregisterListener(mySensorEventListener);
                            }
                            if(myMarker != null) myMarker.remove();

	                        markerInicio.hideInfoWindow(); markerFinal.hideInfoWindow();
                            markerInicio.setSnippet(snippetInicio); markerFinal.setSnippet(snippetFinal);
                            markerInicio.setPosition(geo_ini_bk); markerFinal.setPosition(geo_fim_bk);
                        }

                        if(myMarkerSel != null) myMarkerSel.remove();
	                }
	                catch (Exception e) {
		                Log.e("JIMI","err022001.10-"+e.getMessage());
	                }
                }
            });

            // Habilita mudar tipos de mapa
            btnMapa.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
	                try {
		                ativaTempoOpcoes();
		                // Mapa ou Satélite
                        if(modo_mapa == 0) {
                            modo_mapa = 1;
                            vMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                            btnMapa.setImageDrawable(getResources().getDrawable(R.drawable.ic_camada_b));
                        }
                        else {
                            modo_mapa = 0;
                            vMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            btnMapa.setImageDrawable(getResources().getDrawable(R.drawable.ic_camada_l));
                        }
	                }
	                catch (Exception e) {
		                Log.e("JIMI","err022001.11-"+e.getMessage());
	                }
                }
            });

            //Habilita  informacoes
            btnInfo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
	                try {
		                ativaTempoOpcoes();

                        // The info panel and the time-control panel are not shown together; the
                        // distance row appears only during navigation.
                        if(!modo_painel_info) {
                            modo_painel_info = true;
	                        llyInfo.setVisibility(View.VISIBLE);

	                        if(modo_controle == 1) rlyControle.setVisibility(View.GONE);
                            if(modo_navega) llyDist.setVisibility(View.VISIBLE);
                            else llyDist.setVisibility(View.GONE);

                            btnInfo.setImageDrawable(getResources().getDrawable(R.drawable.ic_info_l));
                        }
                        else {
                            modo_painel_info = false;
	                        llyDist.setVisibility(View.GONE);
	                        llyInfo.setVisibility(View.GONE);

	                        if(modo_controle == 1) rlyControle.setVisibility(View.VISIBLE);

                            btnInfo.setImageDrawable(getResources().getDrawable(R.drawable.ic_info_b));
                        }
                    }
	                catch (Exception e) {
		                Log.e("JIMI","err022001.12-"+e.getMessage());
	                }
                }
            });

            //Habilita painel
            btnPainel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
	                try {
		                ativaTempoOpcoes();

                        // The dialog converts totals using the distance unit preference, while the
                        // limit text is shown in the speed unit preference: "KMH" shows as Km/h,
                        // "MS" as m/s, "MPH" as Mph.
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MapaTrajetoActivity.this);
                        String medida       = prefs.getString("lst_medida", "M");
                        String limite_vel   = prefs.getString("pref_lim_veloc", "100");
                        String medida_vel   = prefs.getString("lst_medida_vel", "KMH");

                        final DecimalFormat df = new DecimalFormat("#.##");
                        df.setMinimumFractionDigits(2); df.setMaximumFractionDigits(2);

		                final Dialog dialog = new Dialog(MapaTrajetoActivity.this);
		                dialog.setContentView(R.layout.dialog_info_rastreio);
		                dialog.setTitle(getString(R.string.txt_informacoes));
		                dialog.setCancelable(true);

                        TextView tvwDist        = (TextView) dialog.findViewById(R.id.info_rastreio_tvwDist);
                        TextView tvwVelMax      = (TextView) dialog.findViewById(R.id.info_rastreio_tvwVelMax);
                        TextView tvwVelMedia    = (TextView) dialog.findViewById(R.id.info_rastreio_tvwVelMedia);
                        TextView tvwVelUltra    = (TextView) dialog.findViewById(R.id.info_rastreio_tvwVelLimite);
                        TextView tvwVelNormal   = (TextView) dialog.findViewById(R.id.info_rastreio_tvwVelNormal);

                        if(medida_vel.equals("KMH")) {
                            medida_vel = "Km/h";
                        }
                        else if(medida_vel.equals("MS")) {
                            medida_vel = "m/s";
                        }
                        else if(medida_vel.equals("MPH")) {
                            medida_vel = "Mph";
                        }

                        tvwVelUltra.setText(getString(R.string.txt_veloc_ultra) +" "+ limite_vel +" "+ medida_vel +".");
                        tvwVelNormal.setText(getString(R.string.txt_veloc_normal) +" "+ limite_vel +" "+ medida_vel +".");
		                // The same conversions as the info panel: metres and m/s as stored, times
		                // 0.001 and 3.6 for "KM", times 0.000621371192 and 2.23693629 for "MI".
		                if(medida.equals("M")) {
			                tvwDist.setText(df.format(dist_perc) + " m");
			                tvwVelMax.setText(df.format(veloc_max) +" m/s");
			                tvwVelMedia.setText(df.format(veloc_media) +" m/s");
		                }
                        else if(medida.equals("KM")) {
                            double distKM = dist_perc * 0.001;
                            tvwDist.setText(df.format(distKM) +" Km");
	                        tvwVelMax.setText(df.format((veloc_max * 3.6)) +" Km/h");
	                        tvwVelMedia.setText(df.format((veloc_media * 3.6)) +" Km/h");
                        }
                        else if(medida.equals("MI")) {
                            double distMI = dist_perc * 0.000621371192;
			                tvwDist.setText(df.format(distMI) +" Mi");
			                tvwVelMax.setText(df.format((veloc_max * 2.23693629)) +" Mph");
			                tvwVelMedia.setText(df.format((veloc_media * 2.23693629)) +" Mph");
                        }

		                dialog.show();
	                }
	                catch(Exception e) { Log.e("JIMI","err022001.13-"+e.getMessage()); }
                }
            });

            // Compartilha trajeto encontrado
            btnCompartilha.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
	                try {
		                ativaTempoOpcoes();
						Intent intent = new Intent(MapaTrajetoActivity.this, ContatosActivity.class);

		                intent.putExtra("modo_uso", "E");
		                intent.putExtra("grupo", "");
		                intent.putExtra("tipo", "rst");
		                // The share key joins contact, date, device IMEI, contact folder and the
		                // selected start and end times with '#', and ends with a trailing '#'.
		                intent.putExtra("chve", contato +"#"+ vData +"#"+ imei_contato +"#"+ dir_contato +"#"+ vHoraIniSel +
				                "#"+ vHoraFimSel +"#");
		                startActivity(intent);
	                }
	                catch (Exception e) {
		                Log.e("JIMI","err022001.14-"+e.getMessage());
	                }
                }
            });

            // Ajuda
            btnAjuda.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
	                try {
		                ativaTempoOpcoes();
		                Intent intent = new Intent(MapaTrajetoActivity.this, AjudaActivity.class);
		                intent.putExtra("doc", "trajeto_mapa.php");
		                startActivity(intent);
	                }
	                catch (Exception e) {
		                Log.e("JIMI","err022001.15-"+e.getMessage());
	                }
                }
            });

            // The live-refresh button appears only when a contact was passed in the extras.
            if(contato.length() <= 0) btnAtual.setVisibility(View.GONE);
            else btnAtual.setVisibility(View.VISIBLE);

            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
		            .findFragmentById(R.id.ver_mapa_trajeto_mapa);
            // onMapReady runs later, after the map exists; it registers the map listeners and
            // starts the first load.
            mapFragment.getMapAsync(this);
        }
        catch (Exception e) { Log.e("JIMI","err022001-"+ e.getMessage()); }

        // Built outside the try, so onStart and onStop always have a client even when the screen
        // setup above failed.
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Navigation listens to the GPS and the compass again after a pause.
        if(modo_navega) {
            mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mlocListener);
            if (sensor != null) sensorManager.registerListener(mySensorEventListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    protected void onPause() {
	    // GPS and compass listeners are released while paused, and onResume registers them again.
	    // The refresh timer is cancelled without changing modo_atualiza.
	    super.onPause();
	    if(modo_navega) {
		    mlocManager.removeUpdates(mlocListener);
		    if (sensor != null) sensorManager.unregisterListener(mySensorEventListener);
	    }
	    if(tmAtualiza != null) { tmAtualiza.cancel(); tmAtualiza.purge(); }
    }

    @Override
    protected void onDestroy() {
        // Cancels the refresh timer so no further ticks post work to a destroyed activity.
        if(tmAtualiza != null) { tmAtualiza.cancel(); tmAtualiza.purge(); }
        super.onDestroy();
    }

    /**
     *	Atualiza modo de atualizacao de informacoes de localizacao
     */
    class MyLocationInfoGPS implements LocationListener  {
        /**
         * Each GPS fix replaces the position marker (rotated by the latest azimuth), centres the
         * camera on it, and refreshes the two distance labels for the start and end markers.
         */
        @Override
        public void onLocationChanged(Location location) {
            try {
                geo_atual  = new LatLng(location.getLatitude(), location.getLongitude());

                if(myMarker != null) myMarker.remove();
                myMarker = vMap.addMarker(new MarkerOptions()
		                .position(geo_atual)
		                .rotation(azimuth)
		                .title(getString(R.string.txt_local_atu))
		                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ico_nav_orienta)));
                CameraUpdate update = CameraUpdateFactory.newLatLng(geo_atual);
                vMap.moveCamera(update);

                if(myMarkerSel != null) myMarkerSel.remove();

                double dist_ini = Geral.verDistancia(Double.toString(markerInicio.getPosition().latitude),
		                Double.toString(markerInicio.getPosition().longitude));
                double dist_fim = Geral.verDistancia(Double.toString(markerFinal.getPosition().latitude),
		                Double.toString(markerFinal.getPosition().longitude));
                tvwDistIni.setText(Geral.formataDistancia(MapaTrajetoActivity.this, dist_ini));
                tvwDistFim.setText(Geral.formataDistancia(MapaTrajetoActivity.this, dist_fim));
            }
            catch (Exception e) {  Log.e("JIMI", "err018002-" + e.getMessage()); }
        }
        /**
         * Provider changes are ignored; updates simply stop arriving when GPS is off.
         */
        public void onProviderDisabled(String provider) {}
        public void onProviderEnabled(String provider)  {}
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {
            // The map's info windows are drawn by PopupAdapterMarker instead of the default
            // window.
            vMap = googleMap;
            vMap.setInfoWindowAdapter(new PopupAdapterMarker(this, getLayoutInflater()));

            vMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
	                try {
                        // Only attachment markers have '#' in their title
                        // (type#imei#date#lat#lng). Image markers open GeoFotoActivity with the
                        // whole title; audio markers play the clip stored at that position.
                        if(marker.getTitle().contains("#")==true) {
		                    String[]   vTitle       = marker.getTitle().split("#");
	                        String imei_contato     = vTitle[1];
	                        String vData            = vTitle[2];
	                        String latitude         = vTitle[3];
	                        String longitude        = vTitle[4];

                            if(marker.getTitle().contains("I#")==true) {
	                            Intent intent = new Intent(MapaTrajetoActivity.this, GeoFotoActivity.class);
	                            intent.putExtra("params", marker.getTitle());
	                            startActivity(intent);
                            }
                            else if(marker.getTitle().contains("A#")==true) {
	                            carregarAudio(imei_contato, vData, latitude, longitude);
                            }
                        }
	                }
	                catch (Exception e) {
		                Log.e("JIMI","err022001.1-"+e.getMessage());
	                }
                }
            });

	    vMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
		@Override
                public boolean onMarkerClick(Marker marker) {
	            try {
                    // Markers whose title has no '#' and whose snippet lacks the localized "local"
                    // label get the first reverse-geocoded address appended. Adding the label
                    // means this happens once per marker. Returning false keeps the default
                    // behaviour, which opens the info window.
                    if(marker.getTitle().contains("#")==false && marker.getSnippet().contains(getString(R.string.txt_local))==false) {
			            String snippet = marker.getSnippet();
			            Geocoder geocoder = new Geocoder(MapaTrajetoActivity.this);
			            List<Address> addresses = geocoder.getFromLocation(marker.getPosition().latitude, marker.getPosition().longitude, 1);
			            if (addresses != null && addresses.size() > 0) {
				            Address address = addresses.get(0);
				            String addressText = String.format("%s, %s, %s", address.getMaxAddressLineIndex() > 0 ? address.getAddressLine(0) : "", address.getLocality(), address.getCountryName());
				            marker.setSnippet(snippet +"\n\n"+ getString(R.string.txt_local) +":"+ addressText);
			            }
		            }
		        }
		        catch (Exception e) {
		            Log.e("JIMI","err022001.5-"+e.getMessage());
		        }

		        return false;
		    }
	    });

            // Initial zoom 10 and satellite type, which matches modo_mapa's starting value of 1.
            vMap.animateCamera(CameraUpdateFactory.zoomTo(10));
            vMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);

            // The track is redrawn only when the zoom changes after a load that found rows;
            // adapta_zoom false keeps this redraw from moving the camera and setting off the
            // listener again.
            vMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition camPos) {
		    // Redesenha o rastreamento quando o zoom muda
		    if (previousZoomLevel != camPos.zoom && geoPointsArray != null && tvwIni != null) {
			desenharRastreioMapa (geoPointsArray, dist_media_ptos, camPos.zoom, false);
		    }

		    previousZoomLevel = camPos.zoom;
		}
            });

            // A map tap toggles the options bar with a 500 ms fade. After it has faded in, the
            // 4-second auto-hide timer is started.
            vMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
	                try {
                        if(modo_opcoes) {
                            modo_opcoes = false;
	                        llyOpcoes.animate().alphaBy(1).alpha(0).setDuration(500).setListener(
			                        new AnimatorListenerAdapter() {
				                        @Override
				                        public void onAnimationEnd(Animator animation) {super.onAnimationEnd(animation);
					                        llyOpcoes.setVisibility(View.GONE); }
			                        });
                        } else {
	                        modo_opcoes = true;
	                        llyOpcoes.setVisibility(View.VISIBLE); llyOpcoes.setAlpha(0);
	                        llyOpcoes.animate().alphaBy(0).alpha(1).setDuration(500).setListener(
			                        new AnimatorListenerAdapter() {
				                        @Override
				                        public void onAnimationEnd(Animator animation) {super.onAnimationEnd(animation);
					                        llyOpcoes.setVisibility(View.VISIBLE); ativaTempoOpcoes(); }
			                        });
                        }
	                }
	                catch (Exception e) {
		                Log.e("JIMI","err022001.7-"+e.getMessage());
	                }
                }
            });

            //Carrega hora inicial e final
	        controleParadas();
            // Button states are set from the current start and end times before the first load,
            // and the load itself starts here, after vMap exists.
            carregarIntervalo();
        }
        catch (Exception e) {
	        Log.e("JIMI", "err022017-" + e.getMessage());
        }
    }

    /*****************************************************************/
    /*                          Geral                                */
    /*****************************************************************/
    /**
     * Mensagem que o usuario tem x segundo para cliclar em opcoes do mapa
     */
    private void ativaTempoOpcoes() {
        // Each call cancels any pending hide and schedules a new one 4000 ms later, so each tap on
        // an option gives the bar another 4 seconds before it fades out.
        try {
            mHandler.removeCallbacks(mRunnable);
            mRunnable = new Runnable() {
                public void run() {
	                modo_opcoes = false;
	                llyOpcoes.animate().alphaBy(1).alpha(0).setDuration(500).setListener(
			                new AnimatorListenerAdapter() {
				                @Override
				                public void onAnimationEnd(Animator animation) {super.onAnimationEnd(animation);
					                llyOpcoes.setVisibility(View.GONE); }
			                });
                }
            };
            mHandler.postDelayed(mRunnable, 4000);
        }
        catch (Exception e) {
	        Log.e("JIMI", "err022015-" + e.getMessage());
        }
    }

    /**
     * Controla paradas quanto ao horário
     */
    private void controleParadas() {
        // Finds the first stop whose "INI" equals vHoraIni and the first whose "FIM" equals
        // vHoraFim. Without a match the earlier index stays (initially 0).
        try {
	        for(int z=0; z < vParadas.size(); z++) {
		        HashMap<String, String> map = vParadas.get(z);
		        if(map.get("INI").equals(vHoraIni)) {
			        posicao_atual_hora_ini = z;
			        break;
		        }
	        }

	        for(int z=0; z < vParadas.size(); z++) {
		        HashMap<String, String> map = vParadas.get(z);
		        if(map.get("FIM").equals(vHoraFim)) {
			        posicao_atual_hora_fim = z;
			        break;
		        }
	        }

	        // Every button is disabled first, so with zero or one stop all four stay off.
	        btnMenosHoraIni.setEnabled(false);
	        btnMaisHoraIni.setEnabled(false);
	        btnMenosHoraFim.setEnabled(false);
	        btnMaisHoraFim.setEnabled(false);

	        // Buttons at either edge of the list are turned off. Then the start may not move past
	        // the end, nor the end before the start: with 5 stops and both indexes at 2, the start
	        // can only go back and the end can only go forward.
	        if(vParadas.size() > 1) {
		        if (posicao_atual_hora_ini == 0) {
			        btnMenosHoraIni.setEnabled(false);
			        btnMaisHoraIni.setEnabled(true);
		        }
		        else if (posicao_atual_hora_ini == vParadas.size() - 1) {
			        btnMenosHoraIni.setEnabled(true);
			        btnMaisHoraIni.setEnabled(false);
		        } else {
			        btnMenosHoraIni.setEnabled(true);
			        btnMaisHoraIni.setEnabled(true);
		        }

		        if (posicao_atual_hora_fim == 0) {
			        btnMenosHoraFim.setEnabled(false);
			        btnMaisHoraFim.setEnabled(true);
		        }
		        else if (posicao_atual_hora_fim == vParadas.size() - 1) {
			        btnMenosHoraFim.setEnabled(true);
			        btnMaisHoraFim.setEnabled(false);
		        } else {
			        btnMenosHoraFim.setEnabled(true);
			        btnMaisHoraFim.setEnabled(true);
		        }

		        if (posicao_atual_hora_ini >= posicao_atual_hora_fim) {
			        btnMaisHoraIni.setEnabled(false);
		        }
		        if (posicao_atual_hora_fim <= posicao_atual_hora_ini) {
			        btnMenosHoraFim.setEnabled(false);
		        }
	        }
        }
        catch (Exception e) {
	        Log.e("JIMI", "err022016-" + e.getMessage());
        }
    }

    /**
     * Carrega painel de rota
     */
    private void carregaPainelRota() {
        // Shows the route name and "distance duration". The toast says which is shorter: a
        // recorded dist_perc below the route's metres gives the "smaller" message, and equal or
        // greater gives the other.
        llyRota.setVisibility(View.VISIBLE);

        TextView tvwDescRota = (TextView) findViewById(R.id.ver_mapa_trajeto_tvwDescRota);
        TextView tvwDistRota = (TextView) findViewById(R.id.ver_mapa_trajeto_tvwDistRota);

        tvwDescRota.setText(nome_rota);
        tvwDistRota.setText(dist_rota_txt +" "+ duracao_rota_txt);

        if(dist_perc < dist_rota) Toast.makeText(this, getString(R.string.msg_menor_rota), Toast.LENGTH_LONG).show();
        else Toast.makeText(this, getString(R.string.msg_maior_rota), Toast.LENGTH_LONG).show();
    }
    /**
     *	Classe de objetos de registros de GPS
     */
    class RegistroGPS {
        /**
         * One track point: position, speed in the stored unit, ddMMyyyykkmmss text, HH:mm:ss time
         * and an altitude that carregarRastreamento fills with 0.0.
         */
        private LatLng  _latlng;
        private Double  _veloc, _alt;
        private String  _data, _hora;

        public RegistroGPS(LatLng latLng, String data, Double veloc, String hora, Double alt) {
            try {
                _latlng = latLng; _data = data; _veloc = veloc; _hora = hora; _alt = alt;
            } catch (Exception e) {
	            Log.e("JIMI", "err022009-" + e.getMessage());
            }
        }

        public LatLng getLatLng() {
            return _latlng;
        }
        public Double getVeloc() { return _veloc; }
        public String getHora() {
            return _hora;
        }
        public Double getAltitude() {
            return _alt;
        }
        public String getData() {
            return _data;
        }
    }

    /**
     * usado para recebe orientacoes
     */
    {
        // Created by an instance initializer, so the listener exists before onCreate registers it.
        // Orientation values[0] is the azimuth in degrees; it is stored on every event, but the
        // marker is redrawn at most every 200 ms and only once the map and a navigation position
        // exist.
        mySensorEventListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                azimuth = event.values[0];

                long curTime = System.currentTimeMillis();
                if ((curTime - lastUpdate) < 200) { return; }

                lastUpdate = curTime;
                if(vMap == null) return;
                if(geo_atual == null) return;

                if(myMarker != null) myMarker.remove();
                myMarker = vMap.addMarker(new MarkerOptions()
                                .position(geo_atual)
                                .rotation(azimuth)
			                    .title(getString(R.string.txt_local_atu))
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ico_nav_orienta))
                );
            }
            public void onAccuracyChanged(Sensor sensor, int accuracy) {}
        };
    }

    @Override
    public void onStart() {
        super.onStart();
        // The client is connected before the indexing view starts; onStop ends the same action
        // before it disconnects.
        client.connect();
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "MapaTrajeto Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://net.telvovel.jimi/http/host/path")
        );
        AppIndex.AppIndexApi.start(client, viewAction);
    }

    @Override
    public void onStop() {
        super.onStop();

        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "MapaTrajeto Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://net.telvovel.jimi/http/host/path")
        );
        // The action ended here is built the same way as the one started in onStart.
        AppIndex.AppIndexApi.end(client, viewAction);
        client.disconnect();
    }

    /**
     * Cliente da API de App Indexing
     */
    private GoogleApiClient client;
}
