/*
 * Shows a Google map for picking or viewing a location, and can draw a driving route between two
 * points. onCreate wires four buttons and asks for the map asynchronously. onMapReady then places
 * markers and sets the camera from the globals and the intent extras, and installs the
 * tap-to-select listener. Map taps and address-search picks both write the chosen point into
 * Globals.v_latitude_sel and Globals.v_longitude_sel, which the finish button reads before
 * returning RESULT_OK. When both the viewed point and the user's own position are known,
 * BuscaRotas downloads the route in the background and draws it as one polyline.
 */
package net.telvovel.jimi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own map callback, so onMapReady runs once the fragment's map is ready.
 * Fields such as vMap and gc are only usable after that.
 */
public class MapaAnexoActivity extends FragmentActivity implements
        OnMapReadyCallback {

    /**
     * Assigned only in onMapReady; the button listeners that use it assume the map has already
     * arrived.
     */
    private GoogleMap vMap;
    /**
     * Starting point parsed from Globals.v_latitude and Globals.v_longitude, used to centre the
     * camera before the intent extras are read.
     */
    private LatLng p;
    private Double lat_pesq, lon_pesq;
    ImageButton btnpesq, btnmodo, btnvoltar, btnmapa;
    /**
     * Search panel state: 0 hides the search row, 1 shows it. Each tap on btnmodo flips it.
     */
    private int modo = 0;
    /**
     * Map layer state: 0 is the normal map and 1 is satellite, flipped by btnmapa.
     */
    private int modo_mapa = 0;
    /**
     * True when the screen may select and return coordinates. It is set in onMapReady from the SEL
     * extra, or true when there are no extras, and it gates both map taps and the return path.
     */
    private boolean seleciona = false;

    /**
     * Any exception during setup is caught and logged under err023004, so a missing view leaves
     * the screen partly wired rather than crashing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        try {

            setContentView(R.layout.activity_mapa_anexo);

            Geral.gravarArquivoLog(MapaAnexoActivity.this, "TELA", "Entrou na tela de mapa");

            btnvoltar = (ImageButton) findViewById(R.id.mapa_anexo_btnConcluir);
            btnpesq = (ImageButton) findViewById(R.id.mapa_anexo_btnPesq);
            btnmodo = (ImageButton) findViewById(R.id.mapa_anexo_btnModoPesq);
            btnmapa = (ImageButton) findViewById(R.id.mapa_anexo_btnModoMapa);

            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.mapa_anexo_mapa);
            // The map arrives later in onMapReady. Until then vMap and gc stay null.
            mapFragment.getMapAsync(this);

            btnvoltar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {

                        // retorna a selecao somente se for para valer
                        if (seleciona){

                            // verificar se tem coordenadas
                            if (Globals.v_latitude_sel.length() > 0 && Globals.v_longitude_sel.length()>0) {
                                // Reuses the launching intent as the result. Only the marker
                                // string COORD is attached; the chosen coordinates themselves stay
                                // in the Globals fields.
                                Intent intent = getIntent();
                                intent.putExtra("returnedData", "COORD");
                                setResult(RESULT_OK, intent);

                                finish();
                            }
                            else{
                                // Select mode with no point chosen yet: the user is warned and the
                                // activity stays open.
                                AlertDialog.Builder dialog = new AlertDialog.Builder(
                                        MapaAnexoActivity.this);
                                dialog.setTitle(R.string.txt_aviso);
                                dialog.setMessage(R.string.txt_msg_coord_mapa);
                                dialog.setNeutralButton("Ok",
                                        null);
                                dialog.show();
                            }
                        }
                        // somente fechou o mapa
                        else {
                            finish();
                        }
                    } catch (Exception ex) {
                        // Errors in this handler are logged with a distinct code (err023004.1) so
                        // each listener can be told apart in the log.
                        Log.e("JIMI", "err023004.1-" + ex.getMessage());
                    }

                }
            });

            // Shows or hides the address-search row. The same view ids are looked up on every tap
            // instead of being cached.
            btnmodo.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {

                        // ibotao refers to the same view as btnmodo; its icon is swapped to show
                        // the current state.
                        RelativeLayout vPesq = (RelativeLayout) findViewById(R.id.mapa_anexo_llyPesq);
                        EditText texto = (EditText) findViewById(R.id.mapa_anexo_txtLocaliza);
                        ImageButton ibotao = (ImageButton) findViewById(R.id.mapa_anexo_btnModoPesq);

                        if (modo == 0) {
                            // mostrar opcao de pesquisa

                            modo = 1;

                            vPesq.setVisibility(View.VISIBLE);

                            // Opening the panel always clears any earlier search text.
                            texto.setText("");
                            ibotao.setImageDrawable(getResources().getDrawable(
                                    R.drawable.ic_lupa_l));
                        } else {
                            modo = 0;

                            vPesq.setVisibility(View.GONE);
                            ibotao.setImageDrawable(getResources().getDrawable(
                                    R.drawable.ic_lupa_b));

                        }
                    } catch (Exception e) {
                        Log.e("JIMI", "err023004.3-" + e.getMessage());
                    }
                }
            });

            // Switches between normal and satellite tiles. This needs vMap, so a tap before
            // onMapReady throws and is logged as err023004.6.
            btnmapa.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {

                        ImageButton ibotao = (ImageButton) findViewById(R.id.mapa_anexo_btnModoMapa);

                        if (modo_mapa == 0) {

                            modo_mapa = 1;
                            // Going from state 0 to 1 selects satellite tiles and shows the
                            // ic_camada_b icon; going back restores normal tiles and ic_camada_l.
                            vMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                            ibotao.setImageDrawable(getResources().getDrawable(
                                    R.drawable.ic_camada_b));
                        } else {
                            modo_mapa = 0;
                            vMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            ibotao.setImageDrawable(getResources().getDrawable(
                                    R.drawable.ic_camada_l));

                        }
                    } catch (Exception e) {
                        Log.e("JIMI", "err023004.6-" + e.getMessage());
                    }
                }
            });

            // Geocodes the typed text and lets the user pick one match from a list. The gc passed
            // in is created in onMapReady.
            btnpesq.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {

                        EditText texto = (EditText) findViewById(R.id.mapa_anexo_txtLocaliza);

                        final String localizacao = texto.getText().toString();
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        // The keyboard is closed before the search starts so it does not cover the
                        // results dialog.
                        imm.hideSoftInputFromWindow(texto.getWindowToken(), 0);

                        // This asks for at most 5 matches. The geocoder is asked on a worker
                        // thread; the results are shown on the UI thread.
                        Geral.buscarEnderecos(MapaAnexoActivity.this, gc, localizacao, "err023004.4-", new Geral.EnderecosEncontrados() {
                            // Rebuilds arrPesq and csLista on every search, so the index passed to
                            // the item click always matches the list that was shown.
                            public void mostrar(final List<Address> addresses) throws Exception {

                        // arrPesq and csLista are filled in the same loop, so position w in one
                        // matches position w in the other.
                        arrPesq = new ArrayList<Address>();
                        csLista = new CharSequence[addresses.size()];

                        // endereco (es) encontrado (s)?
                        if (addresses.size() == 0) {
                            new AlertDialog.Builder(MapaAnexoActivity.this)
                                    .setIcon(0)
                                    .setTitle(
                                            getString(R.string.txt_informacao))
                                    .setPositiveButton("Ok", null)
                                    .setMessage(
                                            getString(R.string.txt_msg_sem_endereco))
                                    .create().show();
                        } else {

                            // monta lista de enderecos encontrados

                            for (int w = 0; w < addresses.size(); w++) {
                                // Each list label joins the first two address lines and the
                                // country with " - ". For example "Rua A, 10", "Centro" and
                                // "Brasil" give "Rua A, 10 - Centro - Brasil"; a missing line
                                // shows up as the text null.
                                Address endereco_pesq = addresses.get(w);
                                String endereco_str = endereco_pesq
                                        .getAddressLine(0)
                                        + " - "
                                        + endereco_pesq.getAddressLine(1)
                                        + " - " + endereco_pesq.getCountryName();
                                csLista[w] = endereco_str;
                                arrPesq.add(endereco_pesq);
                            }

                            // fim da montagem da lista de enderecos
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    MapaAnexoActivity.this)
                                    .setTitle(
                                            getString(R.string.txt_msg_endereco))
                                    .setItems(csLista,
                                            new DialogInterface.OnClickListener() {
                                                // which is the tapped row, and it indexes arrPesq
                                                // because both arrays were built in the same order.
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                    try {
                                                        Address endereco_selec_pesq;
                                                        endereco_selec_pesq = arrPesq
                                                                .get(which);

                                                        // buscar pt
                                                        // coordenadas

                                                        lat_pesq = endereco_selec_pesq
                                                                .getLatitude();
                                                        lon_pesq = endereco_selec_pesq
                                                                .getLongitude();

                                                        // posicionar
                                                        // camera neste
                                                        // novo ponto
                                                        pt = new LatLng(
                                                                lat_pesq,
                                                                lon_pesq);

                                                        // Storing the pick here is what lets the finish
                                                        // button return it. Unlike a map tap, earlier
                                                        // markers are not cleared first.
                                                        Globals.v_latitude_sel = Double.toString(pt.latitude);
                                                        Globals.v_longitude_sel = Double.toString(pt.longitude);
                                                        // Azure is also the colour used for a map-tap
                                                        // selection, so both kinds of pick look the same.
                                                        vMap.addMarker(new MarkerOptions()
                                                                .position(pt)
                                                                .icon(BitmapDescriptorFactory
                                                                        .defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));

                                                        // The camera jumps to the point first, and then zoom
                                                        // level 16 is animated around it.
                                                        CameraUpdate center = CameraUpdateFactory.newLatLng(pt);
                                                        vMap.moveCamera(center);

                                                        CameraUpdate zoom = CameraUpdateFactory.zoomTo(16);
                                                        vMap.animateCamera(zoom);

                                                    } catch (Exception ex) {
                                                        Log.e("JIMI",
                                                                "err023004.5-"
                                                                        + ex.getMessage());
                                                    }

                                                }
                                            })
                                    .setNeutralButton(
                                            getString(R.string.txt_voltar),
                                            null)
                                    .setIcon(android.R.drawable.ic_input_add);
                            // The neutral Voltar button has no listener, so it only closes the
                            // list.
                            builder.show();
                        }
                            }
                        });
                    } catch (Exception e) {
                        Log.e("JIMI", "err023004.4-" + e.getMessage());
                    }
                }
            });

        }

        catch (Exception err) {
            Log.e("JIMI", "err023004-" + err.getMessage());
        }
    }

    /**
     * Builds a largura by altura bitmap showing the image cut to a circle of radius largura/4 at
     * the centre. Returns null if anything fails.
     */
    private Bitmap getRoundedBitmap(Bitmap image, int largura, int altura) {
        try {
            // ARGB_8888 keeps an alpha channel, so the area outside the circle stays transparent.
            Bitmap bmp = Bitmap.createBitmap(largura, altura, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            Paint p = new Paint();

            // For 160 x 160 the offsets are round(16.0) = 16 on both axes, giving rect
            // (16,16,160,160).
            double n = largura * 0.10;
            int vleft = (int) Math.round(n);
            double n2 = altura * 0.10;
            int vtop = (int) Math.round(n2);

            Rect rect = new Rect(vleft, vtop, largura, altura);

            p.setAntiAlias(true);
            // Starts from fully transparent pixels so that SRC_IN keeps the image only where the
            // circle is painted.
            c.drawARGB(0, 0, 0, 0);
            p.setColor(Color.WHITE);
            // For 160 x 160 the circle has centre (80,80) and radius 40. Integer division floors
            // odd sizes.
            c.drawCircle(largura / 2, altura / 2, largura / 4, p);
            // SRC_IN keeps the drawn image only where the destination already has paint, which is
            // the white circle.
            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            // The same rect is used as source and destination, so the image region from (16,16) is
            // drawn in place without scaling.
            c.drawBitmap(image, rect, rect, p);

            // The input bitmap is recycled here, so callers must not use foto again after passing
            // it in.
            image.recycle();
            return bmp;
        } catch (Exception e) {
            Log.e("JIMI", "err021009-" + e.getMessage());
        }
        // Reached only after an exception; the caller then wraps null in a BitmapDrawable.
        return null;
    }

    /**
     * Draws the marker_id pin resource stretched to largura by altura, then the circular photo
     * over it. Returns null on failure.
     */
    private Bitmap getMarkerBitmap(Bitmap foto, int largura, int altura, int marker_id) {
        Bitmap markerBMP;
        try {

            markerBMP = Bitmap.createBitmap(largura, altura,
                    Bitmap.Config.ARGB_8888);
            Canvas bmpCanvas = new Canvas(markerBMP);

            // The pin image is decoded fresh on each call and recycled at the end.
            Bitmap b = BitmapFactory.decodeResource(getResources(), marker_id);
            Drawable bPino, bmpFoto;

            // Wraps the decoded pin so it can be scaled to the canvas size by setBounds.
            bPino = new BitmapDrawable(b);

            // tira cantos da imagem
            Bitmap roundFoto = getRoundedBitmap(foto, (largura), (altura));

            // The rounded photo has the same size as the canvas, so its circle sits at the canvas
            // centre before the shift below.
            bmpFoto = new BitmapDrawable(roundFoto);
            bPino.setBounds(0, 0, largura, altura);
            // Shifting the photo up 28 px moves the circle from centre (80,80) to (80,52) for a
            // 160 x 160 marker, so it sits in the head of the pin.
            bmpFoto.setBounds(0, -28, largura, altura - 28);

            // Order matters: the pin is drawn first and the photo on top.
            bPino.draw(bmpCanvas);
            bmpFoto.draw(bmpCanvas);

            // Safe to recycle here because both drawables have already been drawn onto markerBMP.
            b.recycle();
            return markerBMP;
        } catch (Exception e) {
            Log.e("JIMI", "err021008-" + e.getMessage());
        }
        return null;
    }

    /**
     * Called by the map fragment once. Any exception, such as a missing LAT extra, is logged as
     * err023006 and skips the remaining steps, including the tap listener.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {

            String v_latitude, v_longitude;
            String sNome, sApelido, sLatitude, sLongitude, sIMEI, sSel, sLatOrig, sLonOrig;
            Boolean bServico;

            // From here on the button handlers and BuscaRotas can use the map.
            vMap = googleMap;
            // Marker info windows are drawn by PopupAdapterMarker instead of the default bubble.
            vMap.setInfoWindowAdapter(new PopupAdapterMarker(
                    MapaAnexoActivity.this, getLayoutInflater()));

            // Created here, so address search only works after the map is ready.
            gc = new Geocoder(this);

            // guarda coordenadas iniciais
            v_latitude = Globals.v_latitude;
            // An empty string in either global means no known position. That skips the initial
            // centring and the route.
            v_longitude = Globals.v_longitude;

            // zoom inicial
            vMap.animateCamera(CameraUpdateFactory.zoomTo(2));

            // localizacao inicial
            if (v_latitude.length() > 0 && v_longitude.length() > 0) {
                // The two values are copied into an array that is only read back on the next
                // lines.
                String[] sLatLon;
                sLatLon = new String[2];
                sLatLon[0] = v_latitude;
                sLatLon[1] = v_longitude;

                Double latitude = Double.parseDouble(sLatLon[0]);
                Double longitude = Double.parseDouble(sLatLon[1]);
                // p is used only for this first centring; later camera moves from the extras
                // replace it.
                p = new LatLng(latitude, longitude);

                // The camera jumps to p first, then animates to zoom 16 there. This replaces the
                // zoom-2 animation started just above.
                vMap.moveCamera(CameraUpdateFactory.newLatLng(p));
                vMap.animateCamera(CameraUpdateFactory
                        .newCameraPosition(new CameraPosition.Builder()
                                .target(p).zoom(16).build()));
            }

            // 1-normal; 2-satelite
            vMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

            // With no extras the screen acts as a plain picker: nothing is drawn and seleciona
            // becomes true.
            Bundle extras = getIntent().getExtras();

            // recupera dados da intent
            if (extras != null) {

                // LAT and LON must be present and numeric; parseDouble on null or on text throws.
                // LAT_ORIG, LON_ORIG and APELIDO may be absent.
                sIMEI = extras.getString("IMEI");
                sApelido = extras.getString("APELIDO");
                sNome = extras.getString("NOME");
                sLatitude = extras.getString("LAT");
                sLongitude = extras.getString("LON");
                sLatOrig = extras.getString("LAT_ORIG");
                sLonOrig = extras.getString("LON_ORIG");

                sSel = extras.getString("SEL");
                bServico = extras.getBoolean("SERVICO");

                // pt is the viewed point, and also the route's origin when a route is requested.
                pt = new LatLng(Double.parseDouble(sLatitude),
                        Double.parseDouble(sLongitude));

                vMap.moveCamera(CameraUpdateFactory.newLatLng(pt));
                vMap.animateCamera(CameraUpdateFactory
                        .newCameraPosition(new CameraPosition.Builder()
                                .target(pt).zoom(16).build()));

                String sPath;

                // posicoes de servico?
                if (bServico) {

                    // SERVICO set: only a green destination marker is drawn, with no photo marker
                    // and no route.
                    vMap.addMarker(new MarkerOptions()
                            .position(pt)
                            .title(getString(R.string.txt_destino))
                            .snippet(
                                    getString(R.string.txt_local_execucao_serv))
                            .icon(BitmapDescriptorFactory
                                    .defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));

                    vMap.moveCamera(CameraUpdateFactory.newLatLng(pt));
                    vMap.animateCamera(CameraUpdateFactory
                            .zoomTo(16));

                } else {

                    // With a nickname the marker shows that person's photo, looked up under
                    // Globals._path + ".telvovel/jimi/" + nickname in upper case + "/".
                    if (sApelido != null) {
                        // procura imagem do apelido
                        sPath = Globals._path + ".telvovel/jimi/"
                                + sApelido.toUpperCase() + "/";
                        // Geral.verificaImg returns "N" when it finds no image, and otherwise the
                        // file name inside sPath.
                        String nome_img_tmp = Geral.verificaImg(sPath,
                                sApelido.toUpperCase());
                        Bitmap bmFoto = null;
                        Bitmap bm;

                        if (!nome_img_tmp.equals("N")) {
                            bmFoto = BitmapFactory.decodeFile(sPath
                                    + nome_img_tmp);
                        } else {
                            // Without a stored photo the logo64 drawable is used, so the marker
                            // always has an image.
                            bmFoto = BitmapFactory.decodeResource(getResources(), R.drawable.logo64);
                        }

                        // Orange pin marks the viewed person; its title is the nickname and its
                        // snippet is the full name.
                        bm = getMarkerBitmap(bmFoto, 160, 160, R.drawable.orange_marker);

                        // utilizando apelido para identificar marker
                        vMap.addMarker(new MarkerOptions().position(
                                new LatLng(Double.parseDouble(sLatitude),
                                        Double.parseDouble(sLongitude)))
                                .title(sApelido)
                                .snippet(sNome)
                                .icon(BitmapDescriptorFactory.fromBitmap(bm)));
                    }
                    // sem apelido, sem imagem
                    else {
                        // No nickname: a plain yellow default marker with no title.
                        vMap.addMarker(new MarkerOptions().position(
                                new LatLng(Double.parseDouble(sLatitude),
                                        Double.parseDouble(sLongitude))).icon(
                                BitmapDescriptorFactory
                                        .defaultMarker(BitmapDescriptorFactory.HUE_YELLOW)));

                    }

                    pt = new LatLng(Double.parseDouble(sLatitude),
                            Double.parseDouble(sLongitude));

                    // Re-centres at zoom 16 on the viewed point after its marker is placed.
                    vMap.moveCamera(CameraUpdateFactory.newLatLng(pt));
                    vMap.animateCamera(CameraUpdateFactory
                            .newCameraPosition(new CameraPosition.Builder()
                                    .target(pt).zoom(16).build()));

                    // The user's own marker and the route are added only when the current position
                    // is known.
                    if (v_latitude.length() > 0 && v_longitude.length() > 0) {

                        // pt2 is the user's position and the route's destination.
                        pt2 = new LatLng(Double.parseDouble(v_latitude),
                                Double.parseDouble(v_longitude));
                        Bitmap bm;
                        Bitmap bmFoto = null;

                        // icone de usuario logado
                        sPath = Globals._path + ".telvovel/jimi/"
                                + Globals.sUsuario + "/";
                        // The user's photo is looked up the same way, in a folder named after
                        // Globals.sUsuario.
                        String nome_img_tmp = Geral.verificaImg(sPath,
                                Globals.sUsuario);

                        if (!nome_img_tmp.equals("N")) {
                            bmFoto = BitmapFactory.decodeFile(sPath
                                    + nome_img_tmp);
                        } else {
                            bmFoto = BitmapFactory.decodeResource(
                                    getResources(),
                                    R.drawable.logo64);
                        }

                        // adiciona marcador de localizacao corrente do
                        // usuario
                        bm = getMarkerBitmap(bmFoto, 160, 160, R.drawable.blue_marker);

                        // Blue photo marker for the user, titled with the txt_meu_local string.
                        vMap.addMarker(new MarkerOptions()
                                .position(
                                        new LatLng(Double.parseDouble(v_latitude), Double.parseDouble(v_longitude)))
                                                .title(getString(R.string.txt_meu_local))
                                .icon(BitmapDescriptorFactory
                                        .fromBitmap(bm)));

                        // buscar rota
                        if (pt2 != null) {

                            // The parameter order is origin lat, origin lon, destination lat,
                            // destination lon, which doInBackground reads back by index.
                            BuscaRotas buscaRota = new BuscaRotas();
                            // Coordinates travel as strings because the task's parameter type is
                            // String.
                            String[] params = new String[4];
                            params[0] = Double.toString(pt.latitude);
                            params[1] = Double.toString(pt.longitude);
                            params[2] = Double.toString(pt2.latitude);
                            params[3] = Double.toString(pt2.longitude);

                            // The route downloads in the background; onPostExecute draws it on
                            // the main looper.
                            buscaRota.execute(params);
                        }

                    }

                }

                // verifica coords de origem para
                // desenhar
                // no mapa
                if (sLatOrig != null && sLonOrig != null) {

                    // Empty strings are treated like missing values, so no origin marker is drawn.
                    if (sLatOrig.length() > 0 && sLonOrig.length()>0) {

                        // The origin marker is yellow, the same hue as the plain marker for an
                        // unnamed person.
                        pt_orig = new LatLng(Double.parseDouble(sLatOrig),
                                Double.parseDouble(sLonOrig));
                        vMap.addMarker(new MarkerOptions()
                                .position(pt_orig)
                                .title(getString(R.string.txt_origem))
                                .snippet(
                                        getString(R.string.txt_local_inicio_serv))

                                        .icon(BitmapDescriptorFactory
                                                .defaultMarker(BitmapDescriptorFactory.HUE_YELLOW)));

                        // Runs last, so when an origin exists the camera ends on it rather than on
                        // pt, until a route result moves it again.
                        vMap.moveCamera(CameraUpdateFactory.newLatLng(pt_orig));
                        vMap.animateCamera(CameraUpdateFactory
                                .newCameraPosition(new CameraPosition.Builder()
                                        .target(pt_orig)
                                        .zoom(16).build()));

                    }
                }

                // mapa somente consulta ??? S-sim habilita
                // selecionar e retornar coordenadas
                if (sSel.equals("S")) {
                    // SEL must be present whenever extras exist; a missing SEL makes equals throw
                    // here, and the tap listener below is never set.
                    seleciona = true;
                } else {
                    seleciona = false;
                    // View-only mode hides the search toggle and changes the finish icon to a
                    // door, and the finish button then just closes.
                    btnmodo.setVisibility(View.GONE);

                    btnvoltar.setImageDrawable(getResources().getDrawable(
                            R.drawable.ico_porta));
                }

            } else {
                // Opened without extras, so selection is allowed.
                seleciona = true;
            }

            // Installed after all markers, so taps in select mode can wipe them.
            vMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

                @Override
                public void onMapClick(LatLng latLng) {

                    try {

                        // In view-only mode taps are ignored.
                        if (seleciona) {
                            // clear() removes every marker and polyline, including the route and
                            // photo markers, so only the new pick remains.
                            vMap.clear();
                            vMap.addMarker(new MarkerOptions()
                                    .position(latLng)
                                    .icon(BitmapDescriptorFactory
                                            .defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));

                            // The same globals written by address search, which the finish button
                            // checks.
                            Globals.v_latitude_sel = Double.toString(latLng.latitude);
                            Globals.v_longitude_sel = Double.toString(latLng.longitude);
                        }
                    } catch (Exception e) {
                        Log.e("JIMI", "err023004-" + e.getMessage());
                    }

                }
            });

        } catch (Exception err) {
            Log.e("JIMI", "err023006-" + err.getMessage());
        }

    }

    /**
     * Bounds of the route's two end points. BuscaRotas writes it on the worker thread and reads it
     * in onPostExecute.
     */
    LatLngBounds latlng_bounds;
    /**
     * Shared by BuscaRotas: opened in onPreExecute and dismissed in onPostExecute.
     */
    ProgressDialog progressDialog;

    /**
     * The geocoder results behind the last list shown; item clicks index into it.
     */
    private ArrayList<Address> arrPesq;
    /**
     * The labels shown in the address list, one per entry of arrPesq.
     */
    private CharSequence[] csLista;

    private Geocoder gc;
    /**
     * pt is the viewed or searched point, pt2 the user's position, and pt_orig the optional origin
     * from the extras.
     */
    private LatLng pt, pt2, pt_orig;

    // faz download das rotas com LAT e LON de origem e destino
    private class BuscaRotas extends AsyncTask<String, Void, String> {

        /**
         * Collects every step's points into a single polyline. It is built in doInBackground and
         * added to the map in onPostExecute.
         */
        PolylineOptions v_polyline_route;

        @Override
        protected void onPreExecute() {

            // Cancelable, but cancelling only closes the dialog; the download keeps running and
            // onPostExecute still runs.
            progressDialog = ProgressDialog.show(MapaAnexoActivity.this, "",
                    getString(R.string.txt_buscando_rota), false);
            progressDialog.setCancelable(true);
        }

        @Override
        protected String doInBackground(String... params) {

            try {

                // Created afresh each run, so a reused task instance does not carry old points.
                v_polyline_route = new PolylineOptions();

                String vLat1, vLon1, vLat2, vLon2;

                // params must hold four numeric strings in origin then destination order; fewer
                // throw and the task returns null.
                vLat1 = params[0];
                vLon1 = params[1];
                vLat2 = params[2];
                vLon2 = params[3];

                // The bounds cover just the two end points, not the whole route path, so bends
                // outside that box may end up off screen.
                LatLngBounds.Builder builder = new LatLngBounds.Builder();

                builder.include(new LatLng(Double.parseDouble(vLat1),
                        Double.parseDouble(vLon1)));

                builder.include(new LatLng(Double.parseDouble(vLat2),
                        Double.parseDouble(vLon2)));

                // Built before the network call, so the bounds exist even if the download fails,
                // but onPostExecute only uses them on success.
                latlng_bounds = builder.build();

                // obtem json da requisicao
                String jsonGERAL;

                // The request carries origin and destination as "lat,lon", driving mode and pt-BR
                // language.
                String sURL;

                sURL ="https://www.rotas.example/servweb/android/djimi/buscar_rota.php?chave=YOUR_API_KEY" +
                        "&origin=" + vLat1 + "," +
                        vLon1 +
                        "&destination=" + vLat2 + "," +
                        vLon2 +
                        "&mode=driving" +
                        "&language=pt-BR";

                // obtem e guarda resposta do servidor na aplicacao
                OkHttpClient client = new OkHttpClient();
                // The call runs synchronously, which is allowed here because doInBackground runs
                // off the main thread.
                Request request = new Request.Builder()
                        .url(sURL)
                        .build();
                Response response = client.newCall(request).execute();
                // Reads the whole body as one string. A network error throws, is caught below and
                // yields null.
                jsonGERAL = response.body().string();

                // Returning null tells onPostExecute to skip drawing.
                if (jsonGERAL == null) {
                    return null;
                }
                // json vazio
                if (jsonGERAL.length() <= 0) {
                    // An empty body is treated the same as a failure.
                    return null;
                }

                // verifica status
                JSONObject jsonPrincipal = new JSONObject(jsonGERAL);
                // Any status other than OK, for example ZERO_RESULTS, returns null and nothing is
                // drawn.
                if (!jsonPrincipal.getString("status").equals("OK")) {
                    return null;

                } else {

                    // Every route in the array is appended to the same polyline, so several routes
                    // would be drawn joined end to end.
                    JSONArray routes = jsonPrincipal.getJSONArray("routes");

                    // loop - monta rotas do json
                    for (int i = 0; i < routes.length(); i++) {

                        // Only the first leg of each route is read, which covers a request with a
                        // single origin and destination.
                        JSONObject route = routes.getJSONObject(i);
                        // A route without legs makes getJSONObject(0) throw, and the whole task
                        // returns null.
                        JSONObject leg = route.getJSONArray("legs")
                                .getJSONObject(0);
                        // Steps are read in order, so the appended points follow the driving
                        // direction.
                        JSONArray steps = leg.getJSONArray("steps");
                        int stepCount = steps.length();

                        // For each step, its encoded points are decoded and appended in order to
                        // build the full path.
                        for (int j = 0; j < stepCount; j++) {
                            JSONObject step = steps.getJSONObject(j);
                            JSONObject start_loc = step
                                    .getJSONObject("start_location");

                            // decodifica pontos dos trechos
                            JSONObject polyline = step
                                    .getJSONObject("polyline");
                            // points holds the step's encoded polyline string, which
                            // Geral.decodePolyLine turns into coordinates.
                            String vString_polyline = polyline.getString("points");

                            // Points are appended unchanged, so the end of one step and the start
                            // of the next may appear twice, which draws the same.
                            List<LatLng> lLista = Geral.decodePolyLine(vString_polyline); // Decode the polyline.

                            // desenha polylines no mapa
                            v_polyline_route.addAll(lLista).width(8)
                                    .color(Color.BLUE);

                        }
                    }

                }
                // fim monta rotas

            } catch (Exception e) {
                // Any parse or network error is logged as err023005 and returns null, so nothing
                // is drawn.
                Log.e("JIMI", "err023005-" + e.getMessage());
                return null;
            }

            // OK is returned even when the routes array is empty; an empty polyline is then added
            // and draws nothing.
            return "OK";
        }

        @Override
        protected void onPostExecute(String result) {

            // Dismissed before the result checks so the dialog closes on both success and failure.
            progressDialog.dismiss();

            // Only the string OK from doInBackground means success.
            if (result != null) {
                if (result.equals("OK")) {
                    if (v_polyline_route != null) {
                        // Drawn in one call; a later map tap in select mode removes it through
                        // clear().
                        vMap.addPolyline(v_polyline_route);
                        // The camera box is the screen size minus 200 px on each axis. On a 1080 x
                        // 1920 screen that gives 880 x 1720, with 5 px padding around the bounds.
                        DisplayMetrics displayMetrics = getResources()
                                .getDisplayMetrics();
                        int width = displayMetrics.widthPixels;
                        int height = displayMetrics.heightPixels;
                        // The width and height overload can be used before the map has been laid
                        // out, unlike the padding-only form.
                        CameraUpdate position = CameraUpdateFactory
                                .newLatLngBounds(latlng_bounds, width - 200,
                                        height - 200, 5);
                        // This animation replaces the zoom-16 centring done in onMapReady.
                        vMap.animateCamera(position);

                    }
                }
            }
            // The base AsyncTask method is called last, after the map updates.
            super.onPostExecute(result);
        }
    }

}
