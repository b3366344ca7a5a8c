/*
 * Shows a set of tracked contacts on a map. Once the map is ready, onMapReady reads the group's
 * base point from the local SQLite database and starts BuscaLocalizacao. That task sends the
 * contacts' identifiers to the server on a background thread and builds listaCoordContatosAtual.
 * On the UI thread, desenharMapa then draws the base point, geofences, contact markers, this
 * device's own marker and an optional route, and fits the camera to all of them. A Timer re-runs
 * the fetch every 30 seconds. The steps share the base-point fields, the bounds builder, the
 * contact list and the timeout flag.
 */
package net.telvovel.jimi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapaContatosActivity extends FragmentActivity  implements OnMapReadyCallback {
    /**
     * Holds this device's own marker so that meuLocal can remove the previous one before adding a
     * new one.
     */
    private Marker local_marker;
    private GoogleMap vMap;
    private LatLng p_local;
    /**
     * Request payload built by carregaCoordContatos. It is rebuilt from empty on every fetch as a
     * sequence of "#imei|dir|nickname" entries.
     */
    private String dir_contato = "";
    private String imei_contato = "";
    /**
     * Starts true to match the timer that onStart and onResume start. The refresh button flips it
     * and starts or cancels the timer to match.
     */
    private boolean modo_atualiza = true;
    private int marcado = 0;
    /**
     * 0 means the normal map type and 1 means satellite. The map-type button toggles between them.
     */
    private int modo_mapa= 0;
    private  String path="";
    /**
     * Built from latlng_bounds_builder at the end of desenharMapa and used for the final camera
     * fit.
     */
    LatLngBounds latlng_bounds;
    /**
     * A new builder is created in each BuscaLocalizacao.onPreExecute, so points from an earlier
     * refresh never widen the current fit. carregaCoordContatos, desenharMapa and meuLocal all add
     * points to it.
     */
    LatLngBounds.Builder latlng_bounds_builder ;
    /**
     * Base point of the current group, filled by onMapReady from the first row flagged
     * STA_BASE_PJI = 'S'. Empty strings mean there is no base point, and every user checks the
     * lengths before parsing.
     */
    String pto_bs_nome ="";    String pto_bs_lat = "";    String pto_bs_long = "";
    SQLiteDatabase myDB = null;
    LatLng p;
    /**
     * Written by compactaEnviaPontos on the background thread and read by
     * BuscaLocalizacao.onPostExecute. When true, a failure dialog replaces the map redraw.
     */
    Boolean timeout = false;
    /**
     * Group filter taken from the intent. An empty value selects rows whose DES_GRU_PJI is null or
     * empty, in both the base-point query and the fence query.
     */
    private String grupo = "";
    /**
     * Route mode. With one contact, a route is drawn from that contact to this device; with two
     * contacts, it is drawn between them.
     */
    private Boolean rotas = false;
    HashMap<String, String> map;
    /**
     * Filled on the background thread by carregaCoordContatos and read on the UI thread by
     * desenharMapa. It is cleared at the start of each fetch and sorted by ascending DIST, so
     * index 0 is the nearest contact.
     */
    private ArrayList<HashMap<String, String>> listaCoordContatosAtual = new ArrayList<HashMap<String, String>>();

    /**
     * Checked on each timer tick before a new BuscaLocalizacao is started.
     */
    private boolean buscando_posicao = false;
    /**
     * Refresh timer. A cancelled Timer cannot be rescheduled, so ativaTimer always creates a fresh
     * one.
     */
    private Timer tmAtualiza = null;



    /**
     * Wires the two toolbar buttons and requests the map asynchronously. The map is not ready when
     * this returns, and all drawing starts from onMapReady.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{


            setContentView(R.layout.activity_mapa_contatos);
            Geral.gravarArquivoLog(MapaContatosActivity.this, "TELA", "Entrou na tela de mapa de localização");
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                marcado = extras.getInt("MARCADO");
                rotas = extras.getBoolean("ROTAS");
                grupo = extras.getString("GRUPO");
            }

            // Copies the selected contact's IMEI from the shared Globals.
            imei_contato = Globals.v_imei_pto;
            ImageButton button = (ImageButton) findViewById(R.id.ver_mapa_contatos_btnModoMapa);
            final ImageButton btnatualiza = (ImageButton) findViewById(R.id.ver_mapa_contatos_btnAtualiza);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        ImageButton button = (ImageButton) findViewById(R.id.ver_mapa_contatos_btnModoMapa);
                        // Toggles between normal and satellite. The icon shows the layer that will
                        // be used next.
                        if(MapaContatosActivity.this.modo_mapa == 0){
                            modo_mapa = 1;
                            vMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                            button.setImageDrawable(getResources().getDrawable(R.drawable.ic_camada_b));
                        }else {
                            modo_mapa = 0;
                            vMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            button.setImageDrawable(getResources().getDrawable(R.drawable.ic_camada_l));
                        }
                    }catch (Exception v_err021003_1)
                    {
                        Log.e("JIMI", "err021003.1-" + v_err021003_1.getMessage());
                    }

                }

            });

            btnatualiza.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        // When refresh is turned back on, ativaTimer schedules with zero delay, so
                        // a fetch starts at once instead of after 30 seconds.
                        if(!MapaContatosActivity.this.modo_atualiza) {
                            modo_atualiza = true;
                            ativaTimer();
                            Toast.makeText(MapaContatosActivity.this,getString(R.string.txt_rastreio_atualiza_ativado),Toast.LENGTH_LONG).show();
                            btnatualiza.setImageDrawable(getResources().getDrawable(R.drawable.ic_rastreio_l));
                        }else{
                            modo_atualiza = false;
                            // Turning refresh off stops future ticks. A fetch that is already
                            // running still finishes and redraws.
                            if (tmAtualiza != null) {
                                tmAtualiza.cancel();
                                tmAtualiza.purge();
                            }
                            Toast.makeText(MapaContatosActivity.this,getString(R.string.txt_rastreio_atualiza_desativado),Toast.LENGTH_LONG).show();
                            btnatualiza.setImageDrawable(getResources().getDrawable(R.drawable.ic_rastreio_b));
                        }
                    }catch (Exception v_err021003_2)
                    {
                        Log.e("JIMI", "err021003.2-" + v_err021003_2.getMessage());
                    }

                }
            });

            // Clears any timer left from an earlier instance state. onStart runs after this method
            // and starts a new one.
            if (tmAtualiza != null) {
                tmAtualiza.cancel();
                tmAtualiza.purge();
            }

            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.ver_mapa_contatos_mapa);
            // onMapReady is called back on the main thread once the map exists. It sets vMap and
            // starts the first fetch.
            mapFragment.getMapAsync(this);

        }catch (Exception v_err021004)
        {
            Log.e("JIMI", "err021004-" + v_err021004.getMessage());
        }

    }
    /**
     * Redraws the whole map from the current fields: the base point, the fences of a single
     * contact, the contact markers, this device's marker, the route task and the final camera fit.
     * It must run on the UI thread after vMap is set and after latlng_bounds_builder has been
     * created for this fetch.
     */
    private void desenharMapa(){
        try{
            // Removes every marker, circle and polyline from the previous refresh, so each cycle
            // draws from scratch rather than stacking duplicates.
            vMap.clear();

            // The base point is drawn as a yellow marker and added to the bounds only when its
            // name and both coordinates are non-empty.
            if(pto_bs_nome.length() > 0 && pto_bs_lat.length() > 0 && pto_bs_long.length() > 0 ) {
                String[] parts = {pto_bs_lat, pto_bs_long};
                p = new LatLng(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
                latlng_bounds_builder.include(p);
                Double Lat = Double.parseDouble(pto_bs_lat);
                Double Long = Double.parseDouble(pto_bs_long);

                LatLng loc = new LatLng(Lat, Long);

                vMap.addMarker(new MarkerOptions().position(loc)
                        .title(getString(R.string.txt_inf_base))
                        .snippet(getString(R.string.txt_not_ponto) + ": " + pto_bs_nome)
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW)));

                CameraUpdate upd = CameraUpdateFactory.newLatLng(loc);
                vMap.moveCamera(upd);

                CameraUpdate zoom = CameraUpdateFactory.zoomTo(16);
                vMap.animateCamera(zoom);
            }

            int size = listaCoordContatosAtual.size();
            // Geofences are drawn only when exactly one contact is shown. Each contact's fences
            // are keyed by that contact's nickname.
            if(size == 1){
                String vNOM_APEL= listaCoordContatosAtual.get(0).get("NOM_APEL_USER_CJI").toString();
                desenharCercas(vNOM_APEL);
            }
            for (int i = 0; i <size; i++)
            {
                HashMap<String, String> coord = listaCoordContatosAtual.get(i);
                String vNOM_APEL= coord.get("NOM_APEL_USER_CJI").toString();
                Double v_Lat = Double.parseDouble(coord.get("LAT"));
                Double v_Long = Double.parseDouble(coord.get("LONG"));

                // Looks for a photo stored under a folder named after the contact's nickname. The
                // "N" result from Geral.verificaImg is treated as "no photo", and the bundled logo
                // is used instead.
                String path = Globals._path + ".telvovel/jimi/"+vNOM_APEL +"/";
                String img = Geral.verificaImg(path, vNOM_APEL);
                Bitmap bmImg;
                if(!img.equals("N")) {
                    bmImg = BitmapFactory.decodeFile(path + img);
                }else{
                    bmImg = BitmapFactory.decodeResource(getResources(), R.drawable.logo64);
                }
                // Builds a 160x160 marker: an orange pin with the contact's photo cropped into a
                // circle above it.
                Bitmap mark =getMarkerBitmap(bmImg,160,160,R.drawable.orange_marker);

                String  message ="";
                // When both global arrival strings are non-empty, they replace this contact's own
                // DIST_FMT and TEMPO in the snippet. Every contact's snippet then shows the same
                // shared values.
                if(Globals.sPrevisaoAmg.length() > 0 && Globals.sDistAmg.length() >0){
                    message = coord.get("NOM_USER_CJI").toString() + "\n" + Globals.sDistAmg + "\n" +  coord.get("VELOC_FMT").toString() + "\n" + coord.get("BATERIA").toString() + "\n" + coord.get("ALTITUDE").toString() +"\n" + "\n" + getString(R.string.txt_prev_cheg_amg) + "\n" + Globals.sPrevisaoAmg +"\n" +"\n" + getString(R.string.txt_atualizado) + "\n" + coord.get("DATA").toString() ;
                }else{
                    message = coord.get("NOM_USER_CJI").toString() + "\n" + coord.get("DIST_FMT").toString() + "\n" +  coord.get("VELOC_FMT").toString() + "\n" + coord.get("BATERIA").toString()  + "\n" + coord.get("ALTITUDE").toString() +"\n" +"\n" + getString(R.string.txt_prev_cheg) + "\n" + coord.get("TEMPO").toString() +"\n" +"\n" + getString(R.string.txt_atualizado) + "\n" + coord.get("DATA").toString() ;

                }
                LatLng loc = new LatLng(v_Lat,v_Long );

                // The camera jumps to each contact in turn. These moves are overridden by the
                // bounds fit at the end of the method.
                CameraUpdate upd = CameraUpdateFactory.newLatLng(loc);
                vMap.moveCamera(upd);

                vMap.addMarker(new MarkerOptions().position(loc)
                        .title(vNOM_APEL)
                        .snippet(message)
                        .icon(BitmapDescriptorFactory.fromBitmap(mark)));

                CameraUpdate upd0 = CameraUpdateFactory.newLatLng(loc);
                vMap.moveCamera(upd0);

                CameraUpdate zoom = CameraUpdateFactory.zoomTo(16);
                vMap.animateCamera(zoom);
            }
            // This device's marker is drawn in normal mode, or in route mode with exactly one
            // contact. With two contacts in route mode, it is neither drawn nor added to the
            // bounds.
            if((rotas && size == 1) || !rotas){
                meuLocal();
            }

            // Only one or two contacts produce a route; any other count draws none. With two
            // contacts, the route goes from the nearer (index 0) to the farther, because the list
            // is sorted by distance.
            if(rotas){
                if(size == 1){
                    HashMap<String, String> coord = listaCoordContatosAtual.get(0);
                    Double v_Lat = Double.parseDouble(coord.get("LAT"));
                    Double v_Long = Double.parseDouble(coord.get("LONG"));
                    LatLng p1 = new LatLng(v_Lat,v_Long );

                    // The route task draws its line when it finishes; the map fitting below does
                    // not wait for it. The route runs from the single contact to this device's position.
                    new BuscaRotas().execute(Double.toString(p1.latitude), Double.toString(p1.longitude), Globals.v_latitude, Globals.v_longitude);
                }else{
                    if(size == 2){
                        HashMap<String, String> coord = listaCoordContatosAtual.get(0);
                        Double v_Lat = Double.parseDouble(coord.get("LAT"));
                        Double v_Long = Double.parseDouble(coord.get("LONG"));
                        LatLng p1 = new LatLng(v_Lat,v_Long );

                        HashMap<String, String> coord2 = listaCoordContatosAtual.get(1);
                        Double v_Lat2 = Double.parseDouble(coord2.get("LAT"));
                        Double v_Long2 = Double.parseDouble(coord2.get("LONG"));
                        LatLng p2 = new LatLng(v_Lat2,v_Long2 );
                        // Each BuscaRotas runs independently and adds its polyline whenever it
                        // finishes. A route from an earlier refresh is removed by the next
                        // vMap.clear().
                        new BuscaRotas().execute(Double.toString(p1.latitude), Double.toString(p1.longitude), Double.toString(p2.latitude), Double.toString(p2.longitude));
                    }
                }
            }else{
                int cont = listaCoordContatosAtual.size();
                for (int i = 0; i <cont; i++)
                {

                    LatLng l_base = null;
                    if(pto_bs_nome.length() > 0 && pto_bs_lat.length() > 0 && pto_bs_long.length() > 0 ){
                        l_base = new LatLng(Double.parseDouble(pto_bs_lat), Double.parseDouble(pto_bs_long));
                    }else{
                        if(Globals.v_latitude.length() > 0 && Globals.v_longitude.length() > 0 ){
                            l_base = new LatLng(Double.parseDouble(Globals.v_latitude), Double.parseDouble(Globals.v_longitude));
                        }
                    }
                    if(l_base != null){
                        HashMap<String, String> coord = listaCoordContatosAtual.get(i);
                        Double v_Lat = Double.parseDouble(coord.get("LAT"));
                        Double v_Long = Double.parseDouble(coord.get("LONG"));
                        LatLng p1 = new LatLng(v_Lat,v_Long );
                    }
                }
            }

            CameraUpdate zoom = CameraUpdateFactory.zoomTo(16);
            vMap.animateCamera(zoom);

            // build() throws if no point was included. In that case the catch below logs the
            // error, and the map keeps the zoom-16 camera set above.
            latlng_bounds  = latlng_bounds_builder.build();
            int padding = 50; // offset from edges of the map in pixels
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;
            // The fit area is the screen shrunk by 500 px in each dimension, with a 5 px inner
            // padding. On a 1080x1920 screen, for example, the points are fitted into a 580x1420
            // region.
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(latlng_bounds,screenWidth-(padding*10),screenHeight-(padding*10),5);
            vMap.animateCamera(cu);

        }catch (Exception v_err021005){
            Log.e("JIMI", "err021005-" + v_err021005.getMessage());
        }

    }
    /**
     * Draws each active geofence the current device has defined for one contact as a filled circle
     * with a centred marker. It opens and closes its own database handle; the local myDB hides the
     * field of the same name.
     */
    private void desenharCercas(String v_nom_apel){
        SQLiteDatabase myDB = null;
        Context context = getApplicationContext();
        myDB = context.openOrCreateDatabase("JIMI", Context.MODE_PRIVATE, null);
        Cursor v_dados = null;
        try{
            String nom_ponto ="";
            // Resolves the contact's IMEI from the nickname inside the query. Only active points
            // (STA_ATV_PJI = 'S') requested by this device's IMEI (Globals.v_IMEI) are returned.
            String v_sql = " SELECT NOM_PTO_PJI, COD_COORD_LAT_PJI, COD_COORD_LONG_PJI, VLR_DSTC_PJI  FROM HIS_PONTO_CONTATO_JIMI A  WHERE COD_IMEI_PJI = (SELECT COD_IMEI_CJI FROM CAD_CONTATO_JIMI WHERE NOM_APEL_USER_CJI = ?) " ;
            v_sql = v_sql + " AND STA_ATV_PJI = 'S'  AND COD_IMEI_SOL_PJI = ?";
            String[] v_args;
            // With a group, the group name is bound as a third argument. Without one, the extra
            // condition takes no argument, so the array has two entries.
            if(grupo.length() > 0){
                v_sql = v_sql + " AND DES_GRU_PJI = ?";
                v_args = new String[]{v_nom_apel, Globals.v_IMEI, grupo};
            }else{
                v_sql = v_sql + " AND (DES_GRU_PJI IS NULL OR DES_GRU_PJI = '')";
                v_args = new String[]{v_nom_apel, Globals.v_IMEI};
            }
            v_dados = myDB.rawQuery(v_sql, v_args);

            if (v_dados != null) {
                // For an empty result, isAfterLast() is already true and nothing is drawn.
                // Otherwise the first pass moves the cursor from position -1 to the first row.
                while (v_dados.isAfterLast() == false) {
                    if (v_dados.getPosition() == -1) { v_dados.moveToFirst(); }

                    nom_ponto =  v_dados.getString(v_dados.getColumnIndex("NOM_PTO_PJI"));

                    String Lat_ponto = v_dados.getString(v_dados.getColumnIndex("COD_COORD_LAT_PJI"));
                    String Long_ponto = v_dados.getString(v_dados.getColumnIndex("COD_COORD_LONG_PJI"));
                    double distance= v_dados.getDouble(v_dados.getColumnIndex("VLR_DSTC_PJI"));
                    LatLng point = new LatLng(Double.parseDouble(Lat_ponto), Double.parseDouble(Long_ponto));

                    // VLR_DSTC_PJI is used as the circle radius. Map circle radii are in metres.
                    vMap.addCircle(new CircleOptions().radius(distance).strokeColor(Color.YELLOW).strokeWidth(0).fillColor(0xbfd8d8df).center(point));
                    // Anchor 0.5/0.5 centres the icon on the fence point, rather than placing the
                    // icon's bottom on it.
                    vMap.addMarker(new MarkerOptions().position(point).title(nom_ponto).anchor(Float.parseFloat("0.5"),Float.parseFloat("0.5")) .icon(BitmapDescriptorFactory.fromResource(R.drawable.marca_c)));
                    v_dados.moveToNext();
                }
            }

        }catch(Exception v_err021006)
        { Log.e("JIMI", "err021006-"+v_err021006.getMessage()); }
        finally
        {
            // The finally block closes the cursor and the database even when a row fails to parse.
            if (v_dados != null && !v_dados.isClosed()) {  v_dados.close(); }
            myDB.close();
        }

    }

    /**
     * Draws this device's position from Globals.v_latitude/v_longitude and adds it to the bounds.
     * When either coordinate string is empty, nothing is drawn or included.
     */
    private void meuLocal() {

        try{
            if(Globals.v_latitude.length() > 0 && Globals.v_longitude.length() > 0 ) {
                p_local = new LatLng(Double.parseDouble(Globals.v_latitude), Double.parseDouble(Globals.v_longitude));
                latlng_bounds_builder.include(p_local);

                CameraUpdate upd = CameraUpdateFactory.newLatLng(p_local);
                vMap.moveCamera(upd);

                // This zoom-18 animation is superseded by the bounds fit that desenharMapa runs
                // afterwards.
                CameraPosition cp = new CameraPosition.Builder().target(p_local).zoom(18).build();
                vMap.animateCamera(CameraUpdateFactory.newCameraPosition(cp));

                // Keeps a single own-position marker when this is called again without an
                // intervening clear().
                if (local_marker != null) {
                    local_marker.remove();
                }
                path = Globals._path + ".telvovel/jimi/" + Globals.sUsuario + "/";
                String img = Geral.verificaImg(path, Globals.sUsuario);
                Bitmap bmImg;
                if(!img.equals("N")){
                    bmImg = BitmapFactory.decodeFile(path + img);
                }else{
                    bmImg = BitmapFactory.decodeResource(getResources(), R.drawable.logo64);
                }
                // Same marker composition as for the contacts, but with the blue pin, so this
                // device stands out from the orange contact markers.
                Bitmap mark =getMarkerBitmap(bmImg,160,160,R.drawable.blue_marker);
                local_marker = vMap.addMarker(new MarkerOptions()
                        .position(p_local)
                        .title(getString(R.string.txt_meu_local))
                        .icon(BitmapDescriptorFactory.fromBitmap(mark)));
            }
        }catch (Exception e){
            Log.e("JIMI", "err021007-"+e.getMessage());
        }
    }

    /**
     * Layers a pin image and a circular crop of v_bmImg into a new v_width x v_height bitmap. The
     * photo is drawn 28 px higher so that it sits in the pin's head. It returns null if any step
     * throws.
     */
    public Bitmap getMarkerBitmap(Bitmap v_bmImg,int v_width, int v_height, int pin) {
        try {
            Bitmap result = Bitmap.createBitmap(v_width, v_height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);

            Bitmap bm_marca = BitmapFactory.decodeResource(getResources(), pin);
            Drawable d1 = new BitmapDrawable(bm_marca);
            Drawable d2 = new BitmapDrawable(getRoundedBitmap(v_bmImg, v_width, v_height));
            // The pin is stretched to the full output size, while the photo keeps the same size
            // but is shifted up by 28 px.
            d1.setBounds(0, 0, v_width, v_height);
            d2.setBounds(0, 0 - 28, v_width, v_height - 28);
            d1.draw(canvas);
            d2.draw(canvas);

            // The decoded pin can be recycled here because its pixels have already been drawn into
            // result.
            bm_marca.recycle();
            return result;
        } catch (Exception e) {
            Log.e("JIMI", "err021008-" + e.getMessage());
            return null;
        }
    }

    /**
     * Cuts a circle out of bitmap into a new v_w x v_h image. The input bitmap is recycled, so
     * callers must not use it afterwards. It returns null on failure.
     */
    private Bitmap getRoundedBitmap(Bitmap bitmap, int v_w,int v_h) {
        try{
            Bitmap v_SaidaImg = Bitmap.createBitmap(v_w, v_h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(v_SaidaImg);
            final Paint paint = new Paint();
            // The same rect is used as both source and destination, so pixels are copied without
            // scaling. With 160x160, the rect is (16,16)-(160,160).
            final Rect rect = new Rect((int) Math.round(v_w * .1), (int) Math.round(v_h * .1), v_w, v_h);

            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(Color.WHITE);
            // A white circle of radius v_w/4 is drawn at the centre. For 160x160, that is radius
            // 40 at (80,80), so source pixels from about 40 to 120 on each axis stay visible.
            canvas.drawCircle(v_w / 2, v_h / 2, v_w / 4, paint);
            // SRC_IN keeps the source pixels only where the circle made the canvas opaque;
            // everything outside the circle stays transparent.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);
            bitmap.recycle();

            return v_SaidaImg;
        }catch (Exception e){
            Log.e("JIMI", "err021009-"+e.getMessage());
            return null;
        }
    }
    /**
     * Sends the contact list to the server and interprets the '#'-separated reply. For "OK", it
     * returns the Base64-decoded second field. For "TIMEOUT", it sets timeout. For "SEM", it shows
     * a dialog offering to close the screen. For any other reply it returns the raw text, and on
     * an exception it returns "".
     */
    private String compactaEnviaPontos(Context v_c, String v_dir)
    {
        String v_param = "";
        String v_resultCompactaEnviaPontos = "";
        String v_retorno = "";
        try {

            // The "LBR" prefix is followed by the "#imei|dir|nickname" list built in
            // carregaCoordContatos.
            v_param = "LBR" + v_dir;
            String v_paramBase64 = Base64.encodeBytes(v_param.getBytes(), 2);

            //Abre conexão com servidor e passa parametros por posto
            RequestBody v_body = new FormEncodingBuilder()
                    .add("params", Geral.nullEmpty(v_paramBase64))
                    .add("dir", Geral.nullEmpty(Globals.v_dirServidor))
                    .build();

            String v_url = "https://www.servidor.example/servweb/android/djimi/";

            v_resultCompactaEnviaPontos = Geral.execPHP(v_c, v_url, "local_atual_contatos.php", v_body).toString();
            v_retorno = v_resultCompactaEnviaPontos;
            String[] v_vetor = v_resultCompactaEnviaPontos.split("\\#");
            // Resets the flag on every call, so an earlier timeout does not block the next
            // successful refresh.
            timeout = false;

            if (v_vetor[0].equals("TIMEOUT")) { timeout = true; }
            else{
                // carregaCoordContatos uses the result only if its own first '#' field is "OK", so
                // the decoded payload is expected in that same form.
                if (v_vetor[0].equals("OK")) { v_retorno = new String(Base64.decode(v_vetor[1])); }
                else {
                    if (v_vetor[0].equals("SEM")) {
                        DialogInterface.OnClickListener v_dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the positive button acts: it stops the refresh timer before
                                // closing the activity, so no tick restarts a fetch afterwards.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    if (tmAtualiza != null) {
                                        tmAtualiza.cancel();
                                        tmAtualiza.purge();
                                    }
                                    finish();
                                }
                            }
                        };
                        // This runs in doInBackground, so the dialog is built on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder v_builder = new AlertDialog.Builder(MapaContatosActivity.this);
                                v_builder.setMessage(getString(R.string.txt_msg_sem_info)).setPositiveButton(getString(R.string.txt_sim), v_dialogClickListener).show();
                            }
                        });
                    }
                }
            }

        }catch(Exception v_err021010){
            Log.e("JIMI", "err021010-" + v_err021010.getMessage());
            v_retorno = "";
        }
        return v_retorno;
    }
    /**
     * Runs on the background thread of BuscaLocalizacao. It builds the request from
     * Globals.listaCoordContatos, calls compactaEnviaPontos, and turns each reply line into a map
     * of display values in listaCoordContatosAtual, sorted by distance. Every returned position
     * widens the bounds, but only connected contacts found in CAD_CONTATO_JIMI are added to the
     * list.
     */
    public void carregaCoordContatos(){
        try {

            String v_SQL = "";
            final String[] vetor_linhas_coord;
            SQLiteDatabase db = getApplicationContext().openOrCreateDatabase("JIMI", Context.MODE_PRIVATE, null);
            Cursor v_dados = null;
            String imei;
            String v_nom_apel;
            String sta_conectado;
            final ArrayList<HashMap<String, String>> listaCoordCont = Globals.listaCoordContatos;
            int cont = listaCoordCont.size();
            dir_contato = "";
            for (int i = 0; i <cont; i++)
            {
                HashMap<String, String> coord = listaCoordCont.get(i);
                imei=coord.get("COD_IMEI_CJI").toString();
                String dir=coord.get("DES_DIR_CJI").toString();
                v_nom_apel=coord.get("NOM_APEL_USER_CJI").toString();
                // For two contacts, for example, this produces "#111|d1|ana#222|d2|bob", with a
                // leading '#' before each entry.
                dir_contato = dir_contato + "#" +  imei +"|"+ dir +"|"+ v_nom_apel;

            }

            //Descobri as coordenadas
            String v_car_coord = compactaEnviaPontos(this, dir_contato);

            vetor_linhas_coord = v_car_coord.split("\\#");
            // Cleared before the reply is checked, so a timeout, a "SEM" reply or an error leaves
            // an empty list for desenharMapa.
            listaCoordContatosAtual.clear();
            if(vetor_linhas_coord[0].equals("OK")) {
                // Index 0 holds the "OK" marker, and each later element describes one contact.
                for (int i = 1, l = vetor_linhas_coord.length; i < l; i++) {
                    String bat;
                    String alt;
                    String vel;
                    String dist;
                    String data;
                    String tempo;
                    String dir_get;
                    // Fields by index are: 0 IMEI, 1 connection flag, 2 timestamp, 3 latitude, 4
                    // longitude, 5 speed, 6 battery and 8 altitude. A line with fewer than nine
                    // fields throws and ends the whole loop through the outer catch.
                    String[] vetor = vetor_linhas_coord[i].split("\\|");

                    imei = vetor[0];
                    sta_conectado = vetor[1];
                    dir_get = vetor[2];
                    final String lat = vetor[3];
                    final String lon = vetor[4];
                    vel = vetor[5];
                    bat = vetor[6];
                    alt = vetor[8];

                    // The position is included in the bounds before the connection flag is
                    // checked, so disconnected contacts still affect the camera fit even though
                    // they get no marker.
                    latlng_bounds_builder.include(new LatLng(Double.parseDouble(lat), Double.parseDouble(lon)));
                    if (sta_conectado.equals("S")) {
                        v_SQL = " SELECT * FROM CAD_CONTATO_JIMI A WHERE A.COD_IMEI_CJI = ?";
                        v_dados = db.rawQuery(v_SQL, new String[]{imei});
                        if (v_dados != null) {
                            if (v_dados.isAfterLast() == false) {
                                if (v_dados.getPosition() == -1) { v_dados.moveToFirst(); }
                                int imeiID = v_dados.getColumnIndex("COD_IMEI_CJI");
                                int nomeID = v_dados.getColumnIndex("NOM_USER_CJI");
                                int nom_apelID = v_dados.getColumnIndex("NOM_APEL_USER_CJI");
                                double distancia;
                                //Distancia e previsao de chegada ate o ponto base, ou ate a posicao atual quando nao tem ponto
                                if (pto_bs_lat.length() > 0 && pto_bs_long.length() > 0) {
                                    // With a base point, the distance is from the contact to the
                                    // base, and the arrival time uses only the contact's own
                                    // speed.
                                    distancia = verDistancia(lat, lon, pto_bs_lat, pto_bs_long);
                                    dist = getString(R.string.txt_dist) + " " +Geral.formataDistancia(this,distancia);
                                    tempo =  Geral.tempoChegada(distancia, Float.parseFloat(vel)) +"h" ;
                                    data = Geral.formataData(dir_get);
                                }else{
                                    distancia = verDistancia(lat, lon, null, null);
                                    dist = getString(R.string.txt_dist) + " " + Geral.formataDistancia(this,distancia);
                                    // Without a base point, the distance is to this device, and
                                    // the device's speed Globals.v_veloc is added to the contact's
                                    // speed.
                                    tempo =  Geral.tempoChegada(distancia, Globals.v_veloc + Float.parseFloat(vel)) +"h" ;
                                    data = Geral.formataData(dir_get);
                                }

                                // The speed arrives in m/s and is shown in km/h: "10" becomes 10 ×
                                // 3.6 = 36 km/h.
                                long velocidade = Math.round(Float.parseFloat(vel) * 3.6);

                                String vel_fmt = getString(R.string.txt_velocidade) + ": " + velocidade +" Km/h";
                                alt = getString(R.string.txt_altitude) + ": " +  alt +"m";
                                bat = getString(R.string.txt_bateria) + ": " + bat + "%";

                                map = new HashMap<String, String>();
                                map.put("COD_IMEI_CJI", v_dados.getString(imeiID));
                                // A null name is stored as "" so that the snippet concatenation in
                                // desenharMapa never sees null.
                                map.put("NOM_USER_CJI", v_dados.getString(v_dados.getColumnIndex("NOM_USER_CJI")) == null ? "" : v_dados.getString(v_dados.getColumnIndex("NOM_USER_CJI")));
                                map.put("NOM_APEL_USER_CJI", v_dados.getString(nom_apelID));
                                map.put("NOM_APEL", v_dados.getString(nom_apelID).replace("@GMAIL.COM", ""));
                                map.put("LAT", lat);
                                map.put("LONG", lon);
                                map.put("DIST", Double.toString(distancia));
                                map.put("DIST_FMT", dist);
                                map.put("TEMPO", tempo);
                                map.put("DATA", data);
                                map.put("VELOC", vel);
                                map.put("VELOC_FMT", vel_fmt);
                                map.put("BATERIA", alt);
                                map.put("ALTITUDE", bat);

                                listaCoordContatosAtual.add(map);
                            }
                            // The per-row cursor is closed before the next reply line reuses
                            // v_dados.
                            if (v_dados != null && !v_dados.isClosed()) { v_dados.close(); }
                        }
                    }
                }
            }
            // Sorts in ascending order of numeric DIST, so desenharMapa's index 0 is the nearest
            // contact. If either value fails to parse, the pair is treated as equal.
            Comparator<HashMap<String, String>> comparator = new Comparator<HashMap<String, String>>() {
                @Override
                public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
                    try {
                        return Double.compare(Double.parseDouble(lhs.get("DIST")) ,Double.parseDouble( rhs.get("DIST")));
                    }catch (Exception e)
                    {  Log.e("JIMI", "err021010.1-"+e.getMessage());
                        return Double.compare(0,0); }}};
            Collections.sort(listaCoordContatosAtual, comparator);

        }catch(Exception v_err021010){
            Log.e("JIMI", "err021010-"+v_err021010.getMessage());
        }
    }


    /**
     * Returns the distance in metres from (lat_ref, long_ref) to (v_lat, v_long). If the reference
     * is null, it uses this device's position instead. It returns 0 when no reference is available
     * or when any coordinate fails to parse.
     */
    private double verDistancia(String v_lat, String v_long, String lat_ref, String long_ref)
    {
        double v_distancia = 0;
        try{
            float [] dist = new float[1];
            Location loc1 = new Location("reverseGeocoded");
            if( lat_ref != null && long_ref != null){
                // Location.distanceBetween writes the distance into dist[0], in metres.
                Location.distanceBetween(Double.parseDouble(lat_ref), Double.parseDouble(long_ref), Double.parseDouble(v_lat), Double.parseDouble(v_long), dist);
                v_distancia = dist[0];
            }else {
                // If only one device coordinate is set, parsing the empty one throws, and the
                // catch returns 0.
                if (Globals.v_latitude.length() > 0 || Globals.v_longitude.length() > 0) {
                    Location.distanceBetween(Double.parseDouble(Globals.v_latitude), Double.parseDouble(Globals.v_longitude), Double.parseDouble(v_lat), Double.parseDouble(v_long), dist);
                    v_distancia = dist[0];
                }
            }
        }catch (Exception v_err021013){
            Log.e("JIMI", "err021013-"+v_err021013.getMessage());
            v_distancia = 0;
        }
        return v_distancia;
    }

    /**
     * Stores the map, installs the info-window adapter and a reverse-geocoding click handler,
     * loads the group's base point, then starts the first fetch. Everything that draws depends on
     * vMap being set here.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {
            vMap = googleMap;
            vMap.setInfoWindowAdapter(new PopupAdapterMarker(this,getLayoutInflater()));
            vMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener(){
                @Override
                public boolean onMarkerClick(Marker marker) {
                    try {

                        // The address is looked up only once per marker. After the first click,
                        // the snippet contains the txt_local label, and this check skips the
                        // lookup.
                        if(!marker.getSnippet().contains(getString(R.string.txt_local))) {

                            String snippet = marker.getSnippet();
                            Geocoder geocoder = new Geocoder(MapaContatosActivity.this);

                            List<Address> addressList = null;
                            // A single nearest address is requested for the marker's position.
                            // Geocoder may return an empty list, which the check below handles.
                            addressList = geocoder.getFromLocation(
                                    marker.getPosition().latitude, marker.getPosition().longitude, 1);

                            if (addressList != null && addressList.size() > 0) {
                                Address address = addressList.get(0);

                                String local = String.format("%s, %s, %s",
                                        // Esta é a sua rua, número, ...
                                        address.getMaxAddressLineIndex() > 0 ? address.getAddressLine(0) : "",
                                        // Locality is usually a city
                                        address.getLocality(),
                                        // O país onde estamos
                                        address.getCountryName());

                                marker.setSnippet(snippet + "\n\n" + getString(R.string.txt_local) + ":" + local);
                            }
                        }

                    } catch (Exception v_err021004_2) {
                        Log.e("JIMI", "err021004.2-" + v_err021004_2.getMessage());
                    }
                    // Returning false keeps the map's default click behaviour, which centres the
                    // marker and opens its info window with the updated snippet.
                    return false;
                }
            });
            myDB = getApplicationContext().openOrCreateDatabase("JIMI", Context.MODE_PRIVATE, null);
            String v_sql = "";
            String[] v_args = null;
            // With no group, the query has no placeholders, and v_args stays null.
            if(grupo.length() > 0) {
                v_sql = " SELECT * FROM HIS_PONTO_CONTATO_JIMI A WHERE STA_BASE_PJI = 'S'";
                v_sql = v_sql + " AND DES_GRU_PJI = ?";
                v_args = new String[]{grupo};
            }else {
                v_sql = " SELECT * FROM HIS_PONTO_CONTATO_JIMI A WHERE STA_BASE_PJI = 'S'";
                v_sql = v_sql + " AND (DES_GRU_PJI IS NULL OR DES_GRU_PJI = '')";
            }

            Cursor v_dados = myDB.rawQuery(v_sql, v_args);

            if (v_dados != null) {
                // Only the first base row is read. Any other rows flagged as base for the same
                // group are ignored.
                if (v_dados.isAfterLast() == false) {
                    if (v_dados.getPosition() == -1) { v_dados.moveToFirst(); }
                    pto_bs_nome = v_dados.getString(v_dados.getColumnIndex("NOM_PTO_PJI"));
                    pto_bs_lat = v_dados.getString(v_dados.getColumnIndex("COD_COORD_LAT_PJI"));
                    pto_bs_long = v_dados.getString(v_dados.getColumnIndex("COD_COORD_LONG_PJI"));

                    v_dados.moveToNext();
                }
            }
            if (!v_dados.isClosed()) {  v_dados.close(); }
            myDB.close();
            // The first fetch of positions starts only after the base point is known, because
            // distances and arrival times depend on it.
            new BuscaLocalizacao().execute();

        }catch (Exception v_err021015){
            Log.e("JIMI", "err021015-" + v_err021015.getMessage());
        }
    }

    /**
     * One refresh cycle. It shows a progress dialog, creates a new bounds builder, loads positions
     * off the UI thread, then either reports a server timeout or redraws the map.
     */
    private class BuscaLocalizacao extends AsyncTask<String, Void, String> {
        ProgressDialog progressDialog ;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(MapaContatosActivity.this, "",getString(R.string.txt_buscando_local), false);
            progressDialog.setCancelable(true);

            // Must be created before doInBackground, which adds points to it from
            // carregaCoordContatos.
            latlng_bounds_builder = new LatLngBounds.Builder();
        }



        @Override
        protected String doInBackground(String... params) {
            try{
                // Database and network work run on the background thread. The results reach the UI
                // through the fields listaCoordContatosAtual and timeout.
                carregaCoordContatos();

            }catch (Exception v_err021011)
            {
                Log.e("JIMI", "err021011-" + v_err021011.getMessage());
            }
            return null;
        }
        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();

            // On a timeout, nothing is redrawn, and the dialog's OK button stops the timer and
            // closes the screen.
            if(timeout){
                DialogInterface.OnClickListener TratarClique = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(which == DialogInterface.BUTTON_NEUTRAL) {
                            if (tmAtualiza != null) {
                                tmAtualiza.cancel();
                                tmAtualiza.purge();
                            }
                            MapaContatosActivity.this.finish();
                        }
                    }
                };

//              Adiciona o texto e o botão no AlertDialog
                AlertDialog.Builder alerta = new AlertDialog.Builder(MapaContatosActivity.this);
                alerta.setTitle(getString(R.string.txt_msg_falha));
                alerta.setNeutralButton("OK", TratarClique);
                alerta.show();
            }else{
                desenharMapa();
                super.onPostExecute(result);
            }
        }

    }

    /**
     * Fetches a driving route between two "lat,lng" pairs passed as four string parameters, and
     * adds it to the map as a blue polyline.
     */
    private class BuscaRotas extends AsyncTask<String, Void, String> {
        ProgressDialog progressDialog ;
        PolylineOptions v_polyline_route;


        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(MapaContatosActivity.this, "",getString(R.string.txt_buscando_rota), false);
            progressDialog.setCancelable(true);
        }

        @Override
        protected String doInBackground(String... params) {
            try {

                // All routes and steps are accumulated into this single PolylineOptions, which is
                // drawn as one line in onPostExecute.
                v_polyline_route = new PolylineOptions();
                String vSaida = "";
                String routeRequest = "https://www.servidor.example/servweb/android/djimi/buscar_rota.php?chave=CHAVE_API&origin=" + params[0] + "," + params[1] +"&destination="+ params[2] +","+params[3] +"&mode=driving&language=pt-BR";

                OkHttpClient v_client = new OkHttpClient();
                Request v_request = new Request.Builder().url(routeRequest).build();
                com.squareup.okhttp.Response v_response = v_client.newCall(v_request).execute();
                String respJson = v_response.body().string();
                vSaida = respJson;
                v_client = null;
                v_response = null;
                respJson = null;

                // An empty body is treated the same as a failed request.
                if (vSaida == null) { return null; } else { if (vSaida.length() <= 0) { return null; } }
                //Trata Json
                String status = "";
                JSONObject jRootObj = new JSONObject(vSaida);
                status = jRootObj.getString("status");
                //Recebi a lista
                if (status.equals("OK")) {
                    JSONArray jRoutes = jRootObj.getJSONArray("routes");
                    for (int i = 0; i < jRoutes.length(); i++) {
                        // Only the first leg of each route is read. Each step's encoded "points"
                        // string is decoded by Geral.decodePolyLine and appended, in order, to the
                        // single line.
                        JSONArray jLegs = ((JSONObject) jRoutes.get(i)).getJSONArray("legs");
                        JSONArray jSteps = ((JSONObject) jLegs.get(0)).getJSONArray("steps");
                        for (int k = 0, l = jSteps.length(); k < l; k++) {
                            JSONObject jStep = (JSONObject) jSteps.get(k);
                            JSONObject jStartLocation = jStep.getJSONObject("start_location");
                            JSONObject jPolyline = jStep.getJSONObject("polyline");
                            String polyline = jPolyline.getString("points");
                            List<LatLng> list = Geral.decodePolyLine(polyline);
                            Random rnd = new Random();
                            v_polyline_route.addAll(list).width(8).color(Color.BLUE);
                        }
                    }
                } else {
                    return null;
                }
                // "OK" is returned only when the status was OK and parsing finished. Any other
                // path returns null, and no line is drawn.
                return "OK";

            }catch(Exception v_err021014) {

                Log.e("JIMI", "err021014-" + v_err021014.getMessage());
                return null;
            }
        }
        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            if(result != null) {
                if (result.equals("OK")) {
                    if (v_polyline_route != null) {
                        vMap.addPolyline(v_polyline_route);
                    }
                }
            }
             super.onPostExecute(result);
        }
    }
    /**
     * Replaces any running timer with one that starts BuscaLocalizacao immediately and then every
     * 30 000 ms. onStart and onResume both call it, and each call replaces the previous timer.
     */
    private void ativaTimer(){
        try{
            if (tmAtualiza != null) {
                tmAtualiza.cancel();
                tmAtualiza.purge();
            }

            tmAtualiza = new Timer();
            tmAtualiza.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        // The tick runs on the Timer's own thread. Starting the
                                        // AsyncTask is moved to the UI thread, where its callbacks
                                        // and execute are meant to run.
                                        MapaContatosActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if(!buscando_posicao) {
                                                    new BuscaLocalizacao().execute();
                                                }
                                            }
                                        });
                                    }
                                },
                    0, 30000);
        }catch (Exception v_err021016){ Log.e("JIMI", "err021016.0-"+ v_err021016.getMessage());}

    }
    @Override
    protected void onPause() {
        super.onPause();
        // Stops refreshing while the screen is not in the foreground. onResume starts the timer
        // again.
        if (tmAtualiza != null) { tmAtualiza.cancel(); tmAtualiza.purge(); }
    }
    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        switch(keycode) {
            case KeyEvent.KEYCODE_BACK:
                // Cancels the timer before the default Back handling closes the activity, so no
                // tick starts a fetch on a finishing screen.
                if (tmAtualiza != null) { tmAtualiza.cancel(); tmAtualiza.purge(); }
                break;
        }

        return super.onKeyDown(keycode, e);
    }


    @Override
    protected void onStart(){
        super.onStart();
        // Starts refreshing as soon as the activity becomes visible. Its zero-delay first tick
        // comes in addition to the fetch that onMapReady starts.
        ativaTimer();
    }

    @Override
    protected void onResume(){
        super.onResume();
        ativaTimer();

        //Atualiza opção de menu
        invalidateOptionsMenu();

    }

}
