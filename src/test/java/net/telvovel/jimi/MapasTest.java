/*
 * Robolectric tests that drive the map screens from the user's side: the route screen fed by a
 * spoken or saved destination, the nearby-towns list with its download, the GPS info screen, the
 * attached-point map and the fence map. Each test opens real activities with `abrir`, waits for
 * the asynchronous `GoogleMap` through `mapa`, and then reads the map's markers, polylines and
 * circles back through that shared `mapa` field. The geocoder is replaced by the `GeocoderTeste`
 * shadow, whose answers a test sets with `responder` before the search runs. `preparar` resets the
 * current position and the geocoder's answers before every test. Several tests swap the background
 * executor of `AsyncTask` to control when network work runs.
 */
package net.telvovel.jimi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** The route to a spoken or chosen destination, nearby towns, GPS info, the attached map and a fence point's map. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderTeste.class)
public class MapasTest {
    /**
     * Distance and time text expected under the route whenever a route between the preset position
     * and the Campinas point is drawn.
     */
    private static final String ROTA_SP_CAMPINAS = "84,0 km 1 h 41 min";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by `mapa` once the fragment hands over its map; the helpers below all read it, so they
     * only work after `mapa` has run for the current screen.
     */
    private GoogleMap mapa;

    @Before
    public void preparar() {
        // Location and audio permissions are granted up front so the screens neither ask for them
        // nor fail on open.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO);
        // Current position read by the screens as the route origin and as "my location"; several
        // expected strings below are built from these two values.
        Globals.v_latitude = "-23.5505";
        Globals.v_longitude = "-46.6333";
        // A fresh empty answer list makes the geocoder find nothing until a test calls
        // `responder`, so answers never leak between tests.
        GeocoderTeste.enderecos = new ArrayList<>();
    }

    private static <T extends Activity> T abrir(Class<T> classe, Intent intent) {
        // `setup()` runs the activity through create, start and resume, so layouts and listeners
        // exist when the test reads views.
        return Robolectric.buildActivity(classe, intent).setup().get();
    }

    private void mapa(FragmentActivity tela, int id) {
        // Cleared first so the wait cannot pass on the map of a screen opened earlier in the same
        // test.
        mapa = null;
        ((SupportMapFragment) tela.getSupportFragmentManager().findFragmentById(id)).getMapAsync(m -> mapa = m);
        Conta.esperar(() -> mapa != null);
    }

    private void rotaDesenhada() {
        // One polyline on the map is taken as the sign that the route has arrived and been drawn.
        Conta.esperar(() -> mapa.getPolylines().size() == 1);
    }

    /** Position of the newest marker with this title. */
    private String marcador(String titulo) {
        // Walks from the end so the newest marker with the title wins. `String.valueOf` turns a
        // null title into "null" on both sides, so `marcador(null)` finds an untitled marker. The
        // result is "lat,lng", e.g. "-22.9056,-47.0608".
        for (int i = mapa.getMarkers().size() - 1; i >= 0; i--) {
            Marker m = mapa.getMarkers().get(i);
            if (String.valueOf(titulo).equals(String.valueOf(m.getTitle()))) return m.getPosition().latitude + "," + m.getPosition().longitude;
        }
        throw new AssertionError("sem marcador " + titulo);
    }

    private static AlertDialog dialogo() {
        // The latest dialog is cast to `AlertDialog`; callers use it only after an action that
        // opens one.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String texto(View v, int... ids) {
        StringBuilder sb = new StringBuilder();
        // Joins the texts of the given views with "|" and no leading separator, e.g. two views
        // showing "A" and "B" give "A|B".
        for (int id : ids) sb.append(sb.length() > 0 ? "|" : "").append(((TextView) v.findViewById(id)).getText());
        return sb.toString();
    }

    private static String texto(Activity a, int... ids) {
        return texto(a.getWindow().getDecorView(), ids);
    }

    /** The phone has a speech recognition service. */
    private void comReconhecimentoDeVoz() {
        // A resolvable service for the recognition interface makes the platform report that speech
        // recognition is available, so the voice screen starts a recognizer.
        ResolveInfo ri = new ResolveInfo();
        ri.serviceInfo = new ServiceInfo();
        ri.serviceInfo.packageName = "com.exemplo.voz";
        ri.serviceInfo.name = "com.exemplo.voz.Reconhecedor";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), ri);
    }

    private static Bundle fala(String texto) {
        Bundle b = new Bundle();
        // Results are packed under the key the recognizer listener reads, as a one-item list.
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(texto)));
        return b;
    }

    /** As MainScreenActivity opens it: origin at the current position, no destination. */
    private MapaRotaActivity rotaSemDestino() {
        // Empty destination extras are what make the route screen ask for a destination by voice
        // instead of drawing a route.
        MapaRotaActivity rota = abrir(MapaRotaActivity.class, new Intent(app, MapaRotaActivity.class).putExtra("lat_orig", "-23.5505")
                .putExtra("lng_orig", "-46.6333").putExtra("lat_dest", "").putExtra("lng_dest", ""));
        mapa(rota, R.id.ver_mapa_rota_mapa);
        return rota;
    }

    @Test
    public void rotaAteODestinoFalado() {
        comReconhecimentoDeVoz();
        MapaRotaActivity rota = rotaSemDestino();
        // Opening the route screen without a destination has already launched the voice screen for
        // a result; the test opens that same intent itself.
        IntentForResult voz = shadowOf(rota).getNextStartedActivityForResult();
        VoiceTextActivity tela = abrir(VoiceTextActivity.class, voz.intent);
        assertEquals(app.getString(R.string.txt_fale_endereco), texto(tela, R.id.voicetext_tvwTexto));
        SpeechRecognizer reconhecedor = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // A partial result replaces the prompt at once; the final result then finishes the voice
        // screen with the text in "returnedData".
        shadowOf(reconhecedor).triggerOnPartialResults(fala("Campi"));
        assertEquals("Campi", texto(tela, R.id.voicetext_tvwTexto));
        shadowOf(reconhecedor).triggerOnResults(fala("Campinas"));
        assertTrue(tela.isFinishing());
        assertEquals("Campinas", shadowOf(tela).getResultIntent().getStringExtra("returnedData"));

        // The geocoder's answer must be set before the result reaches the route screen, which
        // searches the spoken text.
        GeocoderTeste.responder("Praça Rui Barbosa", "Campinas", -22.9056, -47.0608);
        shadowOf(rota).receiveResult(voz.intent, Activity.RESULT_OK, shadowOf(tela).getResultIntent());
        Conta.esperar(() -> ShadowDialog.getLatestDialog() != null);
        // The single geocoder hit is offered as "street - city - country" in a list dialog.
        assertEquals("[Praça Rui Barbosa - Campinas - Brasil]", Arrays.toString(shadowOf(dialogo()).getItems()));
        shadowOf(dialogo()).clickOnItem(0);
        rotaDesenhada();
        assertEquals("-23.5505,-46.6333", marcador(app.getString(R.string.txt_ini_traj)));
        assertEquals("-22.9056,-47.0608", marcador(app.getString(R.string.txt_fim_traj)));
        // The description prints both points with six decimals, e.g. -23.5505 as -23.550500.
        assertEquals("-23.550500,-46.633300 " + app.getString(R.string.txt_ate) + " -22.905600,-47.060800|" + ROTA_SP_CAMPINAS,
                texto(rota, R.id.ver_mapa_rota_tvwDescRota, R.id.ver_mapa_rota_tvwDistRota));
        ArrayList<HashMap<String, String>> salvos = SettingsHelper.getEnderecos(app);
        // The chosen address is stored in the saved list with an empty field between city and
        // country, shown as the extra " - " gap.
        assertEquals("Praça Rui Barbosa - Campinas -   - Brasil|-22.9056", salvos.get(0).get("ENDERECO") + "|" + salvos.get(0).get("LAT"));

        rota.findViewById(R.id.ver_mapa_rota_btnNavega).performClick();
        // The navigate button hands the destination coordinates to navigation as a
        // `google.navigation:q=` URI.
        assertEquals("google.navigation:q=-22.9056,-47.0608", shadowOf(rota).getNextStartedActivity().getData().toString());
    }

    @Test
    public void enderecoSalvoCercaEFalasSemDestino() {
        // Activates an account for this phone; the fence row inserted below is checked against
        // `Globals.v_IMEI`.
        Conta.ativada();
        comReconhecimentoDeVoz();
        HashMap<String, String> salvo = new HashMap<>();
        salvo.put("ENDERECO", "Praça Rui Barbosa - Campinas");
        salvo.put("LAT", "-22.9056");
        salvo.put("LNG", "-47.0608");
        // Saves one address so the voice screen lists it under the microphone.
        SettingsHelper.saveEnderecos(app, new ArrayList<>(List.of(salvo)));
        MapaRotaActivity rota = rotaSemDestino();
        IntentForResult voz = shadowOf(rota).getNextStartedActivityForResult();
        VoiceTextActivity tela = abrir(VoiceTextActivity.class, voz.intent);
        // A no-match error shows the retry prompt and keeps the microphone button visible.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals(app.getString(R.string.txt_voz_nao_reconhece), texto(tela, R.id.voicetext_tvwTexto));
        assertEquals(View.VISIBLE, tela.findViewById(R.id.voicetext_btnmic).getVisibility());

        ListView lista = tela.findViewById(R.id.voicetext_lstEnderecos);
        // The row view is built straight from the adapter, because a detached list holds no child
        // views to click.
        View linha = lista.getAdapter().getView(0, null, lista);
        linha.performClick();
        // Item 1 of the row's dialog turns the saved address into a fence point instead of a
        // destination.
        shadowOf(dialogo()).clickOnItem(1);
        assertEquals(app.getString(R.string.msg_nova_rota_cerca), ShadowToast.getTextOfLatestToast());
        SQLiteDatabase db = app.openOrCreateDatabase("JIMI", 0, null);
        Cursor c = db.rawQuery("SELECT NOM_PTO_PJI, COD_COORD_LAT_PJI, VLR_DSTC_PJI, COD_IMEI_PJI FROM HIS_PONTO_CONTATO_JIMI", null);
        // The new fence point is named with a "Rota:" prefix, sits at the saved latitude with
        // radius 100 and belongs to this phone.
        assertTrue(c.moveToFirst() && c.getString(0).startsWith("Rota:"));
        assertEquals("-22.9056 100 " + Globals.v_IMEI, c.getString(1) + " " + c.getString(2) + " " + c.getString(3));
        c.close();
        db.close();
        linha.performClick();
        // Item 0 picks the address as the destination: the result carries an empty "returnedData"
        // and the coordinates in separate extras, so no geocoding is needed.
        shadowOf(dialogo()).clickOnItem(0);
        assertTrue(tela.isFinishing());
        Intent escolha = shadowOf(tela).getResultIntent();
        assertEquals("|-22.9056", escolha.getStringExtra("returnedData") + "|" + escolha.getStringExtra("latitude"));

        // Blank speech of three spaces is treated as not understood and asks the user to try
        // again.
        shadowOf(rota).receiveResult(voz.intent, Activity.RESULT_OK, new Intent().putExtra("returnedData", "   "));
        assertEquals(app.getString(R.string.txt_msg_fala_nao_reconhece), shadowOf(dialogo()).getTitle().toString());
        dialogo().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button's action is posted to the main looper, so the queue is run before
        // checking that the voice screen was launched again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VoiceTextActivity.class.getName(), shadowOf(rota).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // Feeding back the earlier choice draws the route straight from its coordinates.
        shadowOf(rota).receiveResult(voz.intent, Activity.RESULT_OK, escolha);
        rotaDesenhada();
        assertEquals(ROTA_SP_CAMPINAS, texto(rota, R.id.ver_mapa_rota_tvwDistRota));
        // Cancelling the voice screen leaves no destination, so the route screen closes.
        shadowOf(rota).receiveResult(voz.intent, Activity.RESULT_CANCELED, null);
        assertTrue(rota.isFinishing());
    }

    @Test
    public void cidadesProximasComDistanciaDirecaoERota() {
        // The data folder must exist before opening, or the download fails as the next test shows.
        File pasta = new File(Environment.getExternalStorageDirectory(), ".telvovel");
        pasta.mkdirs();
        CidadesProximasActivity tela = abrir(CidadesProximasActivity.class, new Intent(app, CidadesProximasActivity.class)
                .putExtra("lat", -23.5505).putExtra("lng", -46.6333));
        ListView lista = tela.findViewById(R.id.cidades_proximas_lstCidades);
        // The list is complete once all 17 towns near the given position are loaded, after
        // download and extraction.
        Conta.esperar(() -> lista.getAdapter() != null && lista.getAdapter().getCount() == 17);
        ProgressDialog download = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        // The download dialog ends at progress 100, and the extracted text file is left in the
        // folder.
        assertEquals(app.getString(R.string.txt_download_mapa) + " 100", shadowOf(download).getMessage() + " " + download.getProgress());
        assertTrue(new File(pasta, "BR_Localidades.txt").exists());
        int[] campos = {R.id.itens_cidades_proximas_txtCidade, R.id.itens_cidades_proximas_txtUF, R.id.itens_cidades_proximas_txtDist,
                R.id.itens_cidades_proximas_txtAngulo, R.id.itens_cidades_proximas_txtAlt};
        // Each row shows town, state, approximate distance, bearing from the position and
        // altitude; rows 3 and 4 are checked for exact values.
        assertEquals("Santos|SP|≅ 54.0 Km|213.0º|Altitude: 2.0 m", texto(lista.getAdapter().getView(3, null, lista), campos));
        assertEquals("Campinas|SP|≅ 83.0 Km|31.0º|Altitude: 680.0 m", texto(lista.getAdapter().getView(4, null, lista), campos));

        shadowOf(tela).clickMenuItem(R.id.action_cidades_ordenar);
        // The sort menu reorders the list so that Campinas moves to row 1.
        Conta.esperar(() -> texto(lista.getAdapter().getView(1, null, lista), campos[0]).equals("Campinas"));
        ((EditText) tela.findViewById(R.id.cidades_proximas_txtTexto)).setText("Campi");
        // Typing in the search box filters the towns by name; "Campi" leaves only Campinas.
        Conta.esperar(() -> lista.getAdapter().getCount() == 1);
        lista.getAdapter().getView(0, null, lista).performClick();
        assertEquals("Campinas", shadowOf(dialogo()).getTitle().toString());
        // Item 1 of the town's dialog opens the route screen with the town as destination and its
        // bearing in the "angulo" extra.
        shadowOf(dialogo()).clickOnItem(1);
        Intent it = shadowOf(tela).getNextStartedActivity();
        assertEquals("-22.9056 31.0º", it.getStringExtra("lat_dest") + " " + it.getStringExtra("angulo"));

        MapaRotaActivity rota = abrir(MapaRotaActivity.class, it);
        mapa(rota, R.id.ver_mapa_rota_mapa);
        rotaDesenhada();
        // With a destination in the extras the route screen starts nothing else, unlike the voice
        // flow.
        assertNull(shadowOf(rota).getNextStartedActivity());
        // The info line joins the bearing and altitude carried over from the towns list.
        assertEquals("31.0º - Altitude: 680.0 m|" + ROTA_SP_CAMPINAS, texto(rota, R.id.ver_mapa_rota_tvwInfo, R.id.ver_mapa_rota_tvwDistRota));
    }

    @Test
    public void cidadesProximasSemPastaFalhaODownload() {
        // Runs without the data folder, so the download cannot create its file.
        assertFalse(new File(Environment.getExternalStorageDirectory(), ".telvovel").exists());
        abrir(CidadesProximasActivity.class, new Intent(app, CidadesProximasActivity.class).putExtra("lat", -23.5505).putExtra("lng", -46.6333));
        Conta.esperar(() -> ShadowToast.getTextOfLatestToast() != null);
        // The failure is reported in a toast that carries the exception's class name after the
        // failure text.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.txt_falha_download) + " java.io.FileNotFoundException"));
    }

    @Test
    public void infoGpsMostraAsPosicoesEAbreOMapa() {
        // Speeds are shown in kilometres per hour under this setting.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lst_medida", "KM").commit();
        // Earlier readings kept in globals; they appear in the second column next to the new fix.
        Globals.v_veloc = 5;
        Globals.v_alti = 760;
        Globals.v_precisao = 8;
        Globals.v_latitude_net = "-23.55";
        InfoGpsActivity tela = abrir(InfoGpsActivity.class, new Intent(app, InfoGpsActivity.class));
        // Before any fix only the network latitude is shown, and the OK button only warns that
        // there are no coordinates yet.
        assertEquals("-23.55", texto(tela, R.id.info_gps_tvwLat3));
        tela.findViewById(R.id.info_gps_btnOk).performClick();
        assertEquals(app.getString(R.string.txt_msg_info_coord), ShadowToast.getTextOfLatestToast());

        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(-22.9);
        l.setLongitude(-47.06);
        l.setSpeed(10);
        l.setAltitude(650);
        l.setAccuracy(5);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A simulated fix from the enabled GPS provider fills the first column: 10 m/s shows as 10
        // × 3.6 = 36.00 Km/h, and the stored 5 shows as 18.00 Km/h.
        shadowOf(lm).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("-22.9|-47.06|36.00 Km/h|650.00|5.00|-23.5505|18.00 Km/h|760.00|8.00", texto(tela, R.id.info_gps_tvwLat, R.id.info_gps_tvwLong,
                R.id.info_gps_tvwVeloc, R.id.info_gps_tvwAlt, R.id.info_gps_tvwSat, R.id.info_gps_tvwLat2, R.id.info_gps_tvwVeloc2,
                R.id.info_gps_tvwAlt2, R.id.info_gps_tvwSat2));
        tela.findViewById(R.id.info_gps_btnOk).performClick();
        Intent it = shadowOf(tela).getNextStartedActivity();
        assertEquals(MapaAnexoActivity.class.getName(), it.getComponent().getClassName());
        // With a fix, OK opens the attached map at the fix's position with selection mode "N".
        assertEquals("-22.9|-47.06|N", it.getStringExtra("LAT") + "|" + it.getStringExtra("LON") + "|" + it.getStringExtra("SEL"));
    }

    private MapaAnexoActivity anexo(String sel) {
        MapaAnexoActivity tela = abrir(MapaAnexoActivity.class, new Intent(app, MapaAnexoActivity.class)
                .putExtra("LAT", "-22.9").putExtra("LON", "-47.06").putExtra("SEL", sel));
        mapa(tela, R.id.mapa_anexo_mapa);
        return tela;
    }

    @Test
    public void mapaAnexoMostraOPontoComRotaAteOUsuario() {
        // In show mode the map draws a route from the point to the user, an untitled marker at the
        // point and a "my location" marker at the preset position.
        MapaAnexoActivity tela = anexo("N");
        rotaDesenhada();
        assertEquals("-22.9,-47.06", marcador(null));
        assertEquals("-23.5505,-46.6333", marcador(app.getString(R.string.txt_meu_local)));
        assertEquals(View.GONE, tela.findViewById(R.id.mapa_anexo_btnModoPesq).getVisibility());
        // A tap on the map adds nothing in show mode; the count stays at the two markers.
        mapa.clickMap(new LatLng(-22.95, -47.1));
        assertEquals(2, mapa.getMarkers().size());
        tela.findViewById(R.id.mapa_anexo_btnModoMapa).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, mapa.getMapType());
        // Closing in show mode returns no result intent.
        tela.findViewById(R.id.mapa_anexo_btnConcluir).performClick();
        assertTrue(tela.isFinishing());
        assertNull(shadowOf(tela).getResultIntent());
    }

    @Test
    public void mapaAnexoEscolheUmPontoPesquisadoOuTocado() {
        // No point selected yet, so Conclude must refuse.
        Globals.v_latitude_sel = "";
        MapaAnexoActivity tela = anexo("S");
        tela.findViewById(R.id.mapa_anexo_btnConcluir).performClick();
        // Without a selection Conclude only shows a message and the screen stays open.
        assertEquals(app.getString(R.string.txt_msg_coord_mapa), shadowOf(dialogo()).getMessage().toString());
        assertFalse(tela.isFinishing());

        tela.findViewById(R.id.mapa_anexo_btnModoPesq).performClick();
        assertEquals(View.VISIBLE, tela.findViewById(R.id.mapa_anexo_llyPesq).getVisibility());
        ((EditText) tela.findViewById(R.id.mapa_anexo_txtLocaliza)).setText("Lugar Nenhum");
        // With no geocoder answers the search reports that no address was found.
        pesquisar(tela, R.id.mapa_anexo_btnPesq);
        assertEquals(app.getString(R.string.txt_msg_sem_endereco), shadowOf(dialogo()).getMessage().toString());
        GeocoderTeste.responder("Praça Rui Barbosa", "Campinas", -22.9056, -47.0608);
        pesquisar(tela, R.id.mapa_anexo_btnPesq);
        assertEquals("[Praça Rui Barbosa - Campinas - Brasil]", Arrays.toString(shadowOf(dialogo()).getItems()));
        shadowOf(dialogo()).clickOnItem(0);
        // Choosing a search hit places the untitled marker there and stores it as the selected
        // point in the globals.
        assertEquals("-22.9056,-47.0608", marcador(null));
        assertEquals("-22.9056|-47.0608", Globals.v_latitude_sel + "|" + Globals.v_longitude_sel);

        mapa.clickMap(new LatLng(-22.95, -47.1));
        // A tap in pick mode moves the single marker and replaces the selection instead of adding
        // a second marker.
        assertEquals(1, mapa.getMarkers().size());
        assertEquals("-22.95|-47.1", Globals.v_latitude_sel + "|" + Globals.v_longitude_sel);
        tela.findViewById(R.id.mapa_anexo_btnConcluir).performClick();
        assertTrue(tela.isFinishing());
        // With a selection Conclude finishes with `RESULT_OK` and "COORD" in "returnedData".
        assertEquals(Activity.RESULT_OK + " COORD", shadowOf(tela).getResultCode() + " " + shadowOf(tela).getResultIntent().getStringExtra("returnedData"));
    }

    @Test
    public void cercaNoMapaComRaioDistanciaERota() {
        Conta.ativada();
        // Inserts a fence point of radius 150 owned by this phone; its generated id is read back
        // so the map screen can load it.
        Geral.inserirPonto(app, Globals.v_IMEI, "", "Casa", "", "-23.55", "-46.63", "150", "S", Globals.v_IMEI, "N", "", "", "", "", true);
        SQLiteDatabase db = app.openOrCreateDatabase("JIMI", 0, null);
        Cursor c = db.rawQuery("SELECT NUM_IDEN_PJI FROM HIS_PONTO_CONTATO_JIMI", null);
        c.moveToFirst();
        Globals.v_cod_ponto = c.getString(0);
        c.close();
        db.close();
        // The selected position, a little off the fence centre, is where the distance marker goes.
        Globals.v_latitude_sel = "-23.56";
        Globals.v_longitude_sel = "-46.64";
        MapaActivity tela = abrir(MapaActivity.class, new Intent(app, MapaActivity.class));
        mapa(tela, R.id.ver_mapa_mapa);
        rotaDesenhada();
        // The fence is drawn as a circle of the stored radius around the stored point.
        assertEquals("150.0 -23.55", mapa.getCircles().get(0).getRadius() + " " + mapa.getCircles().get(0).getCenter().latitude);
        assertEquals("-23.56,-46.64", marcador(app.getString(R.string.txt_dist_atu_ponto)));
        // The first marker's snippet shows the distance between the point and the selection in
        // metres, with two decimals.
        assertEquals("Distância: 1506.32m", mapa.getMarkers().get(0).getSnippet());

        // An id with no stored point makes the screen show a message and close once it is
        // confirmed.
        Globals.v_cod_ponto = "999";
        tela = abrir(MapaActivity.class, new Intent(app, MapaActivity.class));
        assertEquals(app.getString(R.string.txt_msg_sem_ponto), shadowOf(dialogo()).getMessage().toString());
        dialogo().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The close after the button runs from the main looper queue.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tela.isFinishing());
    }

    // --- nearby towns: the search box and the download

    @Test
    public void cidadesProximasAceitaPesquisaDuranteODownload() {
        // Folder created so the download can write.
        new File(Environment.getExternalStorageDirectory(), ".telvovel").mkdirs();
        org.robolectric.android.util.concurrent.PausedExecutorService fundo = new org.robolectric.android.util.concurrent.PausedExecutorService();
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(fundo);   // the download waits for runAll
        CidadesProximasActivity tela = abrir(CidadesProximasActivity.class, new Intent(app, CidadesProximasActivity.class)
                .putExtra("lat", -23.5505).putExtra("lng", -46.6333));
        ((EditText) tela.findViewById(R.id.cidades_proximas_txtTexto)).setText("Campi");
        for (int i = 0; i < 2; i++) {   // the download, then the reading of the towns
            fundo.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Towns listed after both steps show that the search typed during the download did not
        // block loading.
        assertTrue(((ListView) tela.findViewById(R.id.cidades_proximas_lstCidades)).getAdapter().getCount() > 0);
    }

    @Test
    public void cidadesProximasComDownloadRecusadoNaoExtraiZipIncompleto() throws Exception {
        File pasta = new File(Environment.getExternalStorageDirectory(), ".telvovel");
        pasta.mkdirs();
        // The zip left by an earlier download cut midway: its first half.
        java.io.ByteArrayOutputStream bz = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(bz)) {
            z.putNextEntry(new java.util.zip.ZipEntry("BR_Localidades.txt"));
            // 2000 lines make the entry large enough that half of the bytes ends inside its data.
            for (int i = 0; i < 2000; i++) z.write((i + "|Cidade" + i + "|SP|-23." + i + "|-46." + i + "|" + i + "\n").getBytes());
        }
        java.nio.file.Files.write(new File(pasta, "BR_Localidades.zip").toPath(), Arrays.copyOf(bz.toByteArray(), bz.size() / 2));
        // The download address is a static field, changed by reflection so the request fails.
        java.lang.reflect.Field url = CidadesProximasActivity.class.getDeclaredField("file_url");
        url.setAccessible(true);
        Object original = url.get(null);
        url.set(null, "https://www.downloads.example/outra/BR_Localidades.zip");   // the server answers 404
        try {
            abrir(CidadesProximasActivity.class, new Intent(app, CidadesProximasActivity.class).putExtra("lat", -23.5505).putExtra("lng", -46.6333));
            Conta.esperar(() -> ShadowToast.getTextOfLatestToast() != null);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.txt_falha_download) + " Server returned HTTP 404"));
            // A failed download must not extract the partial zip left in the folder, so no text
            // file appears.
            assertFalse(new File(pasta, "BR_Localidades.txt").exists());
        } finally {
            // Restored in `finally` because the static field would otherwise stay changed for
            // later tests.
            url.set(null, original);
        }
    }

    /** Taps search and waits for the geocoder's answer, a new dialog. */
    private static void pesquisar(Activity tela, int botao) {
        // The dialog shown before the tap is kept so the wait ends only when a different one
        // appears.
        android.app.Dialog antes = ShadowDialog.getLatestDialog();
        tela.findViewById(botao).performClick();
        Conta.esperar(() -> ShadowDialog.getLatestDialog() != antes);
    }

    /** A slow network: background tasks start only after countDown() (10 s at most). */
    private static java.util.concurrent.CountDownLatch redeLenta() {
        // Single count: one `countDown` releases every waiting task at once.
        java.util.concurrent.CountDownLatch rede = new java.util.concurrent.CountDownLatch(1);
        java.util.concurrent.ExecutorService fila = java.util.concurrent.Executors.newCachedThreadPool();
        // Each background task runs on its own pool thread and blocks on the latch first. After 10
        // s it runs anyway; if interrupted it returns without running.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(r -> fila.execute(() -> {
            try {
                rede.await(10, java.util.concurrent.TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return;
            }
            r.run();
        }));
        return rede;
    }

    /** The screen is up and shows the route search while the route is still on its way. */
    private void rotaABuscar() {
        // The progress dialog must already show and no route be drawn, proving the screen opened
        // while the network was still held.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(mapa.getPolylines().isEmpty());
    }

    @Test
    public void mapaDaPosicaoMostraABuscaDaRotaSemEsperarARede() {
        java.util.concurrent.CountDownLatch rede = redeLenta();
        // Point id "0", with the selection set below, is the setup this screen opens with while
        // the route is fetched.
        Globals.v_cod_ponto = "0";
        Globals.v_latitude_sel = "-23.56";
        Globals.v_longitude_sel = "-46.64";
        mapa(abrir(MapaActivity.class, new Intent(app, MapaActivity.class)), R.id.ver_mapa_mapa);
        rotaABuscar();
        // Releasing the network lets the route request finish and draw.
        rede.countDown();
        rotaDesenhada();
    }

    @Test
    public void mapaAnexoMostraABuscaDaRotaSemEsperarARede() {
        java.util.concurrent.CountDownLatch rede = redeLenta();
        anexo("N");
        rotaABuscar();
        rede.countDown();
        rotaDesenhada();
    }

    @Test
    public void mapaAnexoPesquisaSemPrenderOToque() {
        GeocoderTeste.responder("Praça Rui Barbosa", "Campinas", -22.9056, -47.0608);
        MapaAnexoActivity tela = anexo("S");
        tela.findViewById(R.id.mapa_anexo_btnModoPesq).performClick();
        ((EditText) tela.findViewById(R.id.mapa_anexo_txtLocaliza)).setText("Campinas");
        int antes = ShadowDialog.getShownDialogs().size();
        tela.findViewById(R.id.mapa_anexo_btnPesq).performClick();
        // No new dialog right after the tap: the geocoder search runs in the background instead of
        // on the tap.
        assertEquals(antes, ShadowDialog.getShownDialogs().size());
        Conta.esperar(() -> ShadowDialog.getShownDialogs().size() > antes);
        assertEquals("[Praça Rui Barbosa - Campinas - Brasil]", Arrays.toString(shadowOf(dialogo()).getItems()));
    }

    @Test
    public void rotaSemDestinoNosExtrasPedeODestinoPorVoz() {
        // The destination extras are missing altogether here, not empty.
        MapaRotaActivity rota = abrir(MapaRotaActivity.class, new Intent(app, MapaRotaActivity.class).putExtra("lat_orig", "-23.5505")
                .putExtra("lng_orig", "-46.6333"));
        mapa(rota, R.id.ver_mapa_rota_mapa);
        // A missing destination is handled like an empty one: the voice screen is asked for.
        assertEquals(VoiceTextActivity.class.getName(), shadowOf(rota).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void destinoFaladoProcuradoSemPrenderATela() {
        comReconhecimentoDeVoz();
        GeocoderTeste.responder("Praça Rui Barbosa", "Campinas", -22.9056, -47.0608);
        MapaRotaActivity rota = rotaSemDestino();
        IntentForResult voz = shadowOf(rota).getNextStartedActivityForResult();
        shadowOf(rota).receiveResult(voz.intent, Activity.RESULT_OK, new Intent().putExtra("returnedData", "Campinas"));
        // No dialog yet when the result arrives; the search for the spoken text finishes later.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        Conta.esperar(() -> !ShadowDialog.getShownDialogs().isEmpty());
        assertEquals("[Praça Rui Barbosa - Campinas - Brasil]", Arrays.toString(shadowOf(dialogo()).getItems()));
    }
}
