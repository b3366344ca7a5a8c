/*
 * Robolectric tests of the trip map (MapaTrajetoActivity), its attachment viewer (GeoFotoActivity)
 * and the live tracking map (MapaRastreioActivity). Each test records track rows with the
 * TrajetosTest helpers, opens a screen with the extras the real caller passes, and waits for the
 * map to draw. It then checks markers, polylines, text views, dialogs and started intents. The
 * tests share the application's JIMI database, its preferences, the Globals fields and the
 * shadowed Geocoder declared below.
 */
package net.telvovel.jimi;

import static net.telvovel.jimi.TrajetosTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** The trip map (MapaTrajetoActivity), its geo photos (GeoFotoActivity) and the live tracking map (MapaRastreioActivity). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapaTrajetoTest.GeocoderComEndereco.class)
public class MapaTrajetoTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The localized "until" word padded with spaces, used to build the expected "start until end"
     * texts.
     */
    private final String ate = " " + app.getString(R.string.txt_ate) + " ";

    /** Every Geocoder the screens create finds one address. */
    @Implements(Geocoder.class)
    public static class GeocoderComEndereco {
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            Address a = new Address(java.util.Locale.getDefault());
            a.setAddressLine(0, "Rua A, 10");
            a.setAddressLine(1, "Centro");
            a.setLocality("Campinas");
            a.setCountryName("Brasil");
            return Collections.singletonList(a);
        }
    }

    /** The day before: drives 08:00-08:06 at 10 m/s and 08:30-08:36 at 30 m/s (above the 100 km/h limit). */
    private static List<String> doisTrechos() {
        // Seven rows per stretch span 08:00-08:06 and 08:30-08:36, so the two stretches hold 14
        // rows in all.
        List<String> l = trecho("08:00", 7, "10.0");
        l.addAll(trecho("08:30", 7, "30.0"));
        return l;
    }

    /** As TrajetosFragment opens the user's day (both intervals chosen). */
    private MapaTrajetoActivity abrirMapa(String fim, String... contato) {
        ArrayList<HashMap<String, String>> paradas = new ArrayList<>();
        // The two stops mirror the two stretches. Each map carries INFO as display text, INI and
        // FIM as its bounds.
        for (String[] p : new String[][]{{"08:00:00", "08:06:00"}, {"08:30:00", "08:36:00"}}) {
            HashMap<String, String> m = new HashMap<>();
            m.put("INFO", p[0] + " - " + p[1]);
            m.put("INI", p[0]);
            m.put("FIM", p[1]);
            paradas.add(m);
        }
        // With no contact array, the contact extras fall back to the user's own server directory
        // and IMEI, so the map loads the user's own track. With one, index 0 is the name, 1 the
        // directory and 2 the IMEI that gravar also writes under.
        Intent it = new Intent(app, MapaTrajetoActivity.class).putExtra("origem", "").putExtra("nome", "").putExtra("data", dia(1, "dd/MM/yyyy"))
                .putExtra("hora_ini", "08:00:00").putExtra("hora_fim", fim).putExtra("paradas", paradas)
                .putExtra("contato", contato.length > 0 ? contato[0] : "").putExtra("dir_contato", contato.length > 0 ? contato[1] : Globals.v_dirServidor)
                .putExtra("imei_contato", contato.length > 0 ? contato[2] : Globals.v_IMEI);
        return Robolectric.buildActivity(MapaTrajetoActivity.class, it).setup().get();
    }

    private static GoogleMap desenhado(MapaTrajetoActivity tela) {
        // The first polyline is treated as the sign that the track has been drawn, so assertions
        // never read a half-loaded map.
        GoogleMap g = mapa(tela, R.id.ver_mapa_trajeto_mapa);
        Conta.esperar(() -> !g.getPolylines().isEmpty());
        return g;
    }

    private Marker marcador(GoogleMap g, Object titulo) {
        // titulo is either a string resource id or a literal title. The first marker with that
        // title is returned, or null, so tests can also assert that a marker is absent.
        String t = titulo instanceof Integer ? app.getString((Integer) titulo) : titulo.toString();
        for (Marker m : g.getMarkers()) if (t.equals(m.getTitle())) return m;
        return null;
    }

    private static void clicar(Activity tela, int id) {
        tela.findViewById(id).performClick();
        // Idling runs the handlers the click posted before the test checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags a thumb of the range bar from one fraction of its track to another. */
    private static void arrastar(View barra, double de, double ate) {
        // The thumb inset is taken as 12 dp, and a fraction maps onto the track between the
        // insets. For example, a 500 px bar at density 1 gives raio 12, and fraction 0.5 gives x =
        // 12 + 0.5 × 476 = 250.
        float raio = 12 * barra.getResources().getDisplayMetrics().density, y = barra.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        int[] acoes = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // DOWN is sent at the "de" fraction, then MOVE and UP at the "ate" fraction, all at the
        // same timestamp t and at the bar's vertical centre.
        for (int i = 0; i < 3; i++)
            barra.dispatchTouchEvent(MotionEvent.obtain(t, t, acoes[i], (float) (raio + (i == 0 ? de : ate) * (barra.getWidth() - 2 * raio)), y, 0));
    }

    @Test
    public void mapaDoTrajetoMostraParadasEstatisticasEHoras() {
        ativada();
        // The rows are kept here so the expected distance can be recomputed from them below.
        List<String> l = doisTrechos();
        gravar(Globals.v_IMEI, 1, l);
        MapaTrajetoActivity tela = abrirMapa("08:36:00");
        GoogleMap g = desenhado(tela);

        assertEquals("08:00:00", marcador(g, R.string.txt_ini_traj).getSnippet());
        assertEquals("08:36:00", marcador(g, R.string.txt_fim_traj).getSnippet());
        // The stop lasts from the end of the first stretch, 08:06, to the start of the second,
        // 08:30, which is 24 minutes.
        assertEquals("Hora: 08:06:00 - Tempo : 00:24:00h", marcador(g, R.string.txt_parada_traj).getSnippet());
        // 13 is one fewer than the 14 recorded rows.
        assertEquals(13, g.getPolylines().size());
        assertEquals(dia(1, "dd/MM/yyyy"), texto(tela, R.id.ver_mapa_trajeto_tvwDataSel));
        assertEquals("08:00:00" + ate + "08:36:00", texto(tela, R.id.ver_mapa_trajeto_tvwHoraSel));
        float dist = 0;
        float[] r = new float[1];
        // Sums the distances between consecutive rows, where field 1 is latitude and field 2
        // longitude. The jump from 08:06 to 08:30 is included. "%.2f" uses the default locale,
        // matching the screen's formatting.
        for (int i = 1; i < l.size(); i++) {
            String[] a = l.get(i - 1).split("\\|"), b = l.get(i).split("\\|");
            Location.distanceBetween(Double.parseDouble(b[1]), Double.parseDouble(b[2]), Double.parseDouble(a[1]), Double.parseDouble(a[2]), r);
            dist += r[0];
        }
        String distancia = String.format("%.2f m", dist);
        assertEquals(distancia, texto(tela, R.id.ver_mapa_trajeto_tvwiDist));
        // The average speed of 20 m/s is the mean of the two stretch speeds, 10 and 30. The total
        // time of 36 minutes runs from 08:00 to 08:36, stop included.
        assertEquals("20.00 m/s", texto(tela, R.id.ver_mapa_trajeto_tvwiVeloc));
        assertEquals("00:36:00", texto(tela, R.id.ver_mapa_trajeto_tvwiTempo));

        clicar(tela, R.id.ver_mapa_trajeto_btnPainel);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(distancia, ((TextView) info.findViewById(R.id.info_rastreio_tvwDist)).getText().toString());
        // The info panel shows the same distance and a maximum of 30 m/s, the faster stretch.
        assertEquals("30.00 m/s", ((TextView) info.findViewById(R.id.info_rastreio_tvwVelMax)).getText().toString());

        // commit() writes synchronously, so the second map reads both preferences. With them on,
        // the stop marker is gone and per-time markers such as 08:02:00 and 08:31:00 appear.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_paradas_rastro", true).putBoolean("pref_horas_rastro", true).commit();
        GoogleMap g2 = desenhado(abrirMapa("08:36:00"));
        assertNull(marcador(g2, R.string.txt_parada_traj));
        assertNotNull(marcador(g2, "08:02:00"));
        assertNotNull(marcador(g2, "08:31:00"));
    }

    @Test
    public void paradasVizinhasEBarraDeIntervaloMudamOPeriodo() {
        ativada();
        gravar(Globals.v_IMEI, 1, doisTrechos());
        MapaTrajetoActivity tela = abrirMapa("08:36:00");
        GoogleMap g = desenhado(tela);
        // The opened period already starts at the first stop and ends at the last, so "earlier
        // start" and "later end" are disabled.
        assertFalse(tela.findViewById(R.id.ver_mapa_trajeto_btnMenosHoraIni).isEnabled());
        assertFalse(tela.findViewById(R.id.ver_mapa_trajeto_btnMaisHoraFim).isEnabled());

        // "Later start" moves the start to the next stop, 08:30:00, which is the last one, so the
        // button disables itself and "earlier start" becomes enabled.
        clicar(tela, R.id.ver_mapa_trajeto_btnMaisHoraIni);
        Conta.esperar(() -> "08:30:00".equals(texto(tela, R.id.ver_mapa_trajeto_tvwHoraIni)));
        assertEquals("08:30:00" + ate + "08:36:00", texto(tela, R.id.ver_mapa_trajeto_tvwHoraSel));
        assertFalse(tela.findViewById(R.id.ver_mapa_trajeto_btnMaisHoraIni).isEnabled());
        assertTrue(tela.findViewById(R.id.ver_mapa_trajeto_btnMenosHoraIni).isEnabled());

        View barra = ((ViewGroup) tela.findViewById(R.id.ver_mapa_trajeto_rangerBar)).getChildAt(0);
        // Idling lets pending layout work run, so the bar has a width and height before arrastar
        // computes coordinates from them.
        shadowOf(Looper.getMainLooper()).idle();
        arrastar(barra, 0, 0.5);
        Conta.esperar(() -> "08:34:00".equals(texto(tela, R.id.ver_mapa_trajeto_tvwHoraIni)) && marcador(g, R.string.txt_ini_traj) != null);
        // After a drag, the selected-period label shows HH:mm instead of HH:mm:ss.
        assertEquals("08:34" + ate + "08:37", texto(tela, R.id.ver_mapa_trajeto_tvwHoraSel));
        assertEquals("08:34:00", marcador(g, R.string.txt_ini_traj).getSnippet());

        arrastar(barra, 0.5, 1);
        // Dragging the same thumb on from the middle to the end selects a period with no rows,
        // which brings up the no-data dialog.
        assertEquals(app.getString(R.string.txt_msg_sem_dados), dialogo());
    }

    @Test
    public void botoesDoMapaRotaTipoPainelCompartilharEAjuda() {
        ativada();
        gravar(Globals.v_IMEI, 1, doisTrechos());
        MapaTrajetoActivity tela = abrirMapa("08:36:00");
        GoogleMap g = desenhado(tela);

        // The route button shows the first and last coordinates of the track and adds one
        // polyline, making 14.
        clicar(tela, R.id.ver_mapa_trajeto_btnCaminho);
        Conta.esperar(() -> tela.findViewById(R.id.ver_mapa_trajeto_llyInfoRota).getVisibility() == View.VISIBLE);
        assertEquals("-23.980000,-47.080000" + ate + "-24.016000,-47.116000", texto(tela, R.id.ver_mapa_trajeto_tvwDescRota));
        assertEquals(14, g.getPolylines().size());

        // The map opens in satellite mode, and the map button switches it to normal.
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, g.getMapType());
        clicar(tela, R.id.ver_mapa_trajeto_btnMapa);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, g.getMapType());

        clicar(tela, R.id.ver_mapa_trajeto_btnPnInfo);
        // The info panel button shows the info layout and hides the control layout.
        assertEquals(View.VISIBLE, tela.findViewById(R.id.ver_mapa_trajeto_llyInfo).getVisibility());
        assertEquals(View.GONE, tela.findViewById(R.id.ver_mapa_trajeto_lnlControle).getVisibility());

        clicar(tela, R.id.ver_mapa_trajeto_btnCompartilha);
        Intent it = shadowOf(tela).getNextStartedActivity();
        assertEquals(ContatosActivity.class.getName(), it.getComponent().getClassName());
        assertEquals("E", it.getStringExtra("modo_uso"));
        assertEquals("rst", it.getStringExtra("tipo"));
        // The share key has the form #date#IMEI#server#start#end#, with the times as HH:mm.
        assertEquals("#" + dia(1, "dd/MM/yyyy") + "#" + Globals.v_IMEI + "#" + Globals.v_dirServidor + "#08:00#08:37#", it.getStringExtra("chve"));

        clicar(tela, R.id.ver_mapa_trajeto_btnAjuda);
        assertEquals("trajeto_mapa.php", shadowOf(tela).getNextStartedActivity().getStringExtra("doc"));
    }

    @Test
    public void navegacaoEnderecoEVoltaParaODia() {
        ativada();
        // Fine location is needed for the navigation button, since this class does not grant it in
        // an @Before method.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gravar(Globals.v_IMEI, 1, doisTrechos());
        // A stretch recorded today, so the trip list reached by Back has a row for today as well.
        gravar(Globals.v_IMEI, 0, trecho("07:00", 3, "1.0"));
        // These Globals values are the position used for the distance-to-start label. Its expected
        // value is computed from them, not from the simulated GPS fix.
        Globals.v_latitude = "-24.02";
        Globals.v_longitude = "-47.12";
        MapaTrajetoActivity tela = abrirMapa("08:36:00");
        GoogleMap g = desenhado(tela);

        Marker inicio = marcador(g, R.string.txt_ini_traj);
        // Clicking the start marker adds the geocoded address to its snippet.
        g.clickMarker(inicio);
        assertEquals("08:00:00\n\n" + app.getString(R.string.txt_local) + ":Rua A, 10, Campinas, Brasil", inicio.getSnippet());

        clicar(tela, R.id.ver_mapa_trajeto_btnNavega);
        Location gps = new Location(LocationManager.GPS_PROVIDER);
        gps.setLatitude(-23.9);
        gps.setLongitude(-47.0);
        gps.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(gps);
        // The fix delivered to the location listener moves the current-location marker to -23.9.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-23.9, marcador(g, R.string.txt_local_atu).getPosition().latitude, 1e-9);
        float[] r = new float[1];
        Location.distanceBetween(-24.02, -47.12, -23.98, -47.08, r);
        assertEquals(new java.text.DecimalFormat("0.00").format(r[0]) + "m", texto(tela, R.id.ver_mapa_trajeto_tvwDistIni));
        // A second click on the navigation button turns navigation off and removes the
        // current-location marker.
        clicar(tela, R.id.ver_mapa_trajeto_btnNavega);
        assertNull(marcador(g, R.string.txt_local_atu));

        // Back reopens the trip list for the day that was shown and finishes the map.
        tela.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent volta = shadowOf(tela).getNextStartedActivity();
        assertEquals(dia(1, "dd/MM/yyyy"), volta.getStringExtra("data"));
        assertTrue(tela.isFinishing());
        TrajetosActivity dias = abrir(volta);
        // Row 1 of the list is today's entry from the day-0 stretch, and the pager stays on page
        // 0.
        assertEquals(dia(0, "dd/MM/yyyy"), dias.listaRegistros.get(1).get("INFO"));
        assertEquals(0, dias.mViewPager.getCurrentItem());
    }

    @Test
    public void posicaoAtualDoContatoACada15s() {
        ativada();
        // Contact c has six live rows at one per minute from 10:00; contact s has none. Both get
        // the same track for yesterday.
        String[] c = contato(0, trecho("10:00", 6, "5.0")), s = contato(0, new ArrayList<>());
        gravar(c[2], 1, doisTrechos());
        gravar(s[2], 1, doisTrechos());
        MapaTrajetoActivity tela = abrirMapa("08:36:00", c);
        GoogleMap g = desenhado(tela);

        clicar(tela, R.id.ver_mapa_trajeto_btnAtual);
        assertEquals(app.getString(R.string.txt_rastreio_atualiza_ativado), ShadowToast.getTextOfLatestToast());
        Conta.esperar(() -> marcador(g, R.string.txt_ult_atualizacao) != null);
        // 10:05:00 is the last of c's six rows.
        assertEquals(dia(0, "dd/MM/yyyy") + " 10:05:00", marcador(g, R.string.txt_ult_atualizacao).getSnippet());
        clicar(tela, R.id.ver_mapa_trajeto_btnAtual);
        assertEquals(app.getString(R.string.txt_rastreio_atualiza_desativado), ShadowToast.getTextOfLatestToast());

        MapaTrajetoActivity sem = abrirMapa("08:36:00", s);
        desenhado(sem);
        clicar(sem, R.id.ver_mapa_trajeto_btnAtual);
        assertEquals(app.getString(R.string.txt_msg_sem_info), dialogo());
        // Clicks again after the no-info dialog; nothing is asserted about this second click.
        clicar(sem, R.id.ver_mapa_trajeto_btnAtual);
    }

    /** A photo or audio file taken by the user (MainScreenActivity names them <IMEI>_<ddMMyyyyHHmmss>). */
    private static String midia(String nome) throws Exception {
        // Files go under the external storage folder .telvovel/geomidia. A real 8x8 JPEG is
        // written so the viewers can decode it, and the name is returned to embed in a track row.
        File pasta = new File(Environment.getExternalStorageDirectory().getPath() + "/.telvovel/geomidia/");
        pasta.mkdirs();
        try (FileOutputStream o = new FileOutputStream(new File(pasta, nome))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        return nome;
    }

    private Intent tocarAnexo(GoogleMap g, MapaTrajetoActivity tela, String tipo, String lat, String lng) {
        // Attachment markers are titled type#IMEI#date#lat#lng. Clicking the marker and then its
        // info window starts the viewer.
        g.clickMarker(marcador(g, tipo + "#" + Globals.v_IMEI + "#" + dia(1, "dd/MM/yyyy") + "#" + lat + "#" + lng));
        g.clickInfoWindow();
        return shadowOf(tela).getNextStartedActivity();
    }

    @Test
    public void anexosDoTrajetoAbremFotosEAudio() throws Exception {
        ativada();
        String p = Globals.v_IMEI + "_" + dia(1, "ddMMyyyy");
        List<String> l = trecho("08:00", 7, "10.0");
        l.add("08:03:30|-23.9835|-47.0835|0.0|" + midia(p + "080330.jpg") + "|I");
        l.add("08:03:40|-23.9835|-47.0835|0.0|" + midia(p + "080340.jpg") + "|I");
        l.add("08:04:30|-23.9845|-47.0845|0.0|" + midia(p + "080430.jpg") + "|I");
        l.add("08:05:30|-23.9855|-47.0855|0.0|" + midia(p + "080530.3gp") + "|A");
        gravar(Globals.v_IMEI, 1, l);
        // ShadowMediaPlayer can only play a data source it has media info for, here 1000 ms. The
        // create listener captures the player the screen builds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(Environment.getExternalStorageDirectory().getPath()
                + "/.telvovel/geomidia/" + p + "080530.3gp")), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer[] tocando = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mp, s) -> tocando[0] = mp);
        // An end time of 08:06:00 limits the period to the stretch that holds the attachments.
        MapaTrajetoActivity tela = abrirMapa("08:06:00");
        GoogleMap g = desenhado(tela);

        Intent it = tocarAnexo(g, tela, "I", "-23.9835", "-47.0835");
        GeoFotoActivity grade = Robolectric.buildActivity(GeoFotoActivity.class, it).setup().get();
        GridView gv = grade.findViewById(R.id.geo_foto_gridView);
        // Two photos at one point open a grid sorted by time. Picking one sends an ACTION_VIEW
        // intent with a FileProvider URI and read permission, and the grid stays open.
        assertEquals(2, gv.getCount());
        assertEquals("08:03:30", ((GeoFotoItem) gv.getItemAtPosition(0)).getTitle());
        assertEquals("08:03:40", ((GeoFotoItem) gv.getItemAtPosition(1)).getTitle());
        gv.performItemClick(gv.getChildAt(1), 1, 1);
        Intent ver = shadowOf(grade).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, ver.getAction());
        assertEquals("content://net.telvovel.jimi.fileprovider/externo/.telvovel/geomidia/" + p + "080340.jpg", ver.getData().toString());
        assertTrue((ver.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertFalse(grade.isFinishing());

        // A point with one photo opens that photo directly and finishes the viewer.
        GeoFotoActivity uma = Robolectric.buildActivity(GeoFotoActivity.class, tocarAnexo(g, tela, "I", "-23.9845", "-47.0845")).setup().get();
        assertTrue(shadowOf(uma).getNextStartedActivity().getData().toString().endsWith(p + "080430.jpg"));
        assertTrue(uma.isFinishing());

        tocarAnexo(g, tela, "A", "-23.9855", "-47.0855");
        // Tapping the audio marker starts playback, and release() frees the shadow player
        // afterwards.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(tocando[0]).getState());
        tocando[0].release();
    }

    /** The live tracking map as the contact options grid (OpcoesContatoFragment) starts it: cell "Rastrear contato". */
    private MapaRastreioActivity rastrear(String[] c) {
        // A plain Activity hosts the options grid. Seven cells, all enabled, are built, and cell 3
        // is clicked. The intent it starts is replayed into MapaRastreioActivity.
        Activity opcoes = Robolectric.buildActivity(Activity.class).setup().get();
        new CustomGridViewActivityOpcoes(opcoes, new CharSequence[7], new Drawable[7], new Boolean[]{true, true, true, true, true, true, true},
                new String[]{c[0], "Fulano", c[1], c[2]}).getView(3, null, new GridView(opcoes)).performClick();
        return Robolectric.buildActivity(MapaRastreioActivity.class, shadowOf(opcoes).getNextStartedActivity()).setup().get();
    }

    /** A point the user made for the contact (HIS_PONTO_CONTATO_JIMI), radius 150 m. */
    private void ponto(String imei, String nome, String tipo, String lat, String lng) {
        // Inserts the row directly into the JIMI database as key/value pairs: a 150 m radius,
        // active flag "S", requested by the user's own IMEI.
        SQLiteDatabase db = app.openOrCreateDatabase("JIMI", 0, null);
        ContentValues cv = new ContentValues();
        String[] v = {"COD_IMEI_PJI", imei, "NOM_PTO_PJI", nome, "DESC_PTO_PJI", nome + "!", "COD_COORD_LAT_PJI", lat, "COD_COORD_LONG_PJI", lng,
                "VLR_DSTC_PJI", "150", "STA_ATV_PJI", "S", "COD_IMEI_SOL_PJI", Globals.v_IMEI, "COD_TIPO_PJI", tipo};
        for (int i = 0; i < v.length; i += 2) cv.put(v[i], v[i + 1]);
        db.insert("HIS_PONTO_CONTATO_JIMI", null, cv);
        db.close();
    }

    @Test
    public void rastreioAoVivoMostraPosicaoCercasERota() throws Exception {
        // ativada()'s result is passed to Conta.pagar. rastreioAoVivoSemCompraOuSemPosicao shows
        // the invite-refusal dialog when this step is skipped.
        Conta.pagar(ativada());
        List<String> fixos = trecho("10:00", 2, "5.0");
        // The second row gets an extra SMS field, and the snippet checked below ends with the
        // no-data-connection text.
        fixos.set(1, fixos.get(1) + "|SMS");
        String[] c = contato(0, fixos);
        // One fence point (CER) and one route point (ROT_NV). Two circles are expected, and the
        // route runs from the contact's position to the Cliente point at -23.7.
        ponto(c[2], "Casa", "CER", "-23.6", "-46.7");
        ponto(c[2], "Cliente", "ROT_NV", "-23.7", "-46.8");

        MapaRastreioActivity tela = rastrear(c);
        GoogleMap g = mapa(tela, R.id.mapa_rastreio_mapa);
        Conta.esperar(() -> !g.getPolylines().isEmpty());
        Marker eu = marcador(g, R.string.txt_local_atu);
        assertEquals(-24.101, eu.getPosition().latitude, 1e-9);
        assertNotNull(marcador(g, "Casa"));
        assertEquals("Cliente!", marcador(g, "Cliente").getSnippet());
        assertEquals(2, g.getCircles().size());
        List<LatLng> rota = g.getPolylines().get(0).getPoints();
        assertEquals(-24.101, rota.get(0).latitude, 1e-5);
        assertEquals(-23.7, rota.get(rota.size() - 1).latitude, 1e-5);

        g.clickMarker(eu);
        // 18.00 Km/h is the row speed of 5.0 m/s × 3.6. 10:01:00 is the time of the second row.
        assertTrue(eu.getSnippet().startsWith("Em " + dia(0, "dd/MM/yyyy") + " 10:01:00\n\n" + app.getString(R.string.txt_velocidade) + ": 18.00 Km/h\n"));
        assertTrue(eu.getSnippet().endsWith(": 80%\n\n" + app.getString(R.string.txt_local) + ": Rua A, 10, Campinas, Brasil\n\nSEM CONEXÃO DE DADOS"));

        clicar(tela, R.id.mapa_rastreio_btnModoMapa);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, g.getMapType());
        // A newer position is sent for the contact. The refresh button must move the
        // current-location marker to -23.55.
        enviar(c, 0, Collections.singletonList("10:30:00|-23.55|-46.65|0"));
        clicar(tela, R.id.mapa_rastreio_btnAtualizar);
        Conta.esperar(() -> marcador(g, R.string.txt_local_atu) != null && marcador(g, R.string.txt_local_atu).getPosition().latitude == -23.55);
    }

    @Test
    public void rastreioAoVivoSemCompraOuSemPosicao() throws Exception {
        String eu = ativada();
        String[] c = contato(0, new ArrayList<>());
        // Without the pagar step, the screen shows the no-invite dialog and closes once it is
        // confirmed.
        MapaRastreioActivity recusado = rastrear(c);
        assertEquals(app.getString(R.string.txt_msg_sem_convite), dialogo());
        ok();
        assertTrue(recusado.isFinishing());

        Conta.pagar(eu);
        // After pagar, a contact with no rows gets the no-info dialog, and the screen stays open.
        MapaRastreioActivity tela = rastrear(c);
        assertEquals(app.getString(R.string.txt_msg_sem_info), dialogo());
        assertFalse(tela.isFinishing());
    }

    @Test
    public void rastreioSemRespostaDoServidorAvisaAFalha() throws Exception {
        ativada();
        String[] c = contato(0, new ArrayList<>());
        // ver_aut.php is made to fail with a timeout. Conta.rede() sits in finally, so it is
        // reached even if the dialog assertion fails.
        Conta.falhar("ver_aut.php", new java.net.SocketTimeoutException("TIMEOUT"));
        MapaRastreioActivity tela = rastrear(c);
        try {
            assertEquals(app.getString(R.string.txt_msg_falha), dialogo());
        } finally {
            Conta.rede();
        }
        ok();
        assertTrue(tela.isFinishing());
    }

    @Test
    public void atualizacaoDoContatoDuranteACargaDoTrajeto() {
        ativada();
        String[] c = contato(0, trecho("10:00", 6, "5.0"));
        gravar(c[2], 1, doisTrechos());
        MapaTrajetoActivity tela = abrirMapa("08:36:00", c);
        desenhado(tela);
        List<Runnable> fila = Collections.synchronizedList(new ArrayList<>());
        // Async tasks are queued in a synchronized list instead of running, so the loads can be
        // held back and then released in order.
        ShadowPausedAsyncTask.overrideExecutor(fila::add);
        View barra = ((ViewGroup) tela.findViewById(R.id.ver_mapa_trajeto_rangerBar)).getChildAt(0);
        shadowOf(Looper.getMainLooper()).idle();
        arrastar(barra, 0, 0.5);
        // The drag starts a period load, which shows a progress dialog.
        Dialog carga = ShadowDialog.getLatestDialog();
        assertTrue(carga.isShowing());
        clicar(tela, R.id.ver_mapa_trajeto_btnAtual);
        // A live-update click made while that load is pending queues a second task. The test waits
        // until both tasks are queued.
        Conta.esperar(() -> fila.size() == 2);
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The executor override is removed, then both tasks run in queue order. The progress
        // dialog must be closed once they finish.
        for (Runnable r : new ArrayList<>(fila)) r.run();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(carga.isShowing());
        clicar(tela, R.id.ver_mapa_trajeto_btnAtual);
    }

    @Test
    public void navegacaoDeixaGpsEBussolaQuandoATelaSai() {
        ativada();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SensorManager sensores = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // An orientation sensor is registered so the compass listener has something to attach to.
        shadowOf(sensores).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        gravar(Globals.v_IMEI, 1, doisTrechos());
        // The activity is rebuilt through its own controller, reusing abrirMapa's intent, so the
        // test can drive pause, resume and destroy.
        ActivityController<MapaTrajetoActivity> c = Robolectric.buildActivity(MapaTrajetoActivity.class, abrirMapa("08:36:00").getIntent()).setup();
        desenhado(c.get());
        clicar(c.get(), R.id.ver_mapa_trajeto_btnNavega);
        assertEquals(1, gps.getLocationUpdateListeners().size());
        assertEquals(1, shadowOf(sensores).getListeners().size());

        // Pausing must drop both the GPS and sensor listeners, and resuming must register one of
        // each again. After destroy, no GPS listener is left.
        c.pause();
        assertEquals(0, gps.getLocationUpdateListeners().size());
        assertEquals(0, shadowOf(sensores).getListeners().size());
        c.resume();
        assertEquals(1, gps.getLocationUpdateListeners().size());
        assertEquals(1, shadowOf(sensores).getListeners().size());
        c.pause().stop().destroy();
        assertEquals(0, gps.getLocationUpdateListeners().size());
    }

    @Test
    public void fotoUnicaDoPontoAbreOArquivoQueExiste() throws Exception {
        ativada();
        String p = Globals.v_IMEI + "_" + dia(1, "ddMMyyyy");
        List<String> l = trecho("08:00", 3, "10.0");
        l.add("08:01:30|-23.9835|-47.0835|0.0|" + midia(p + "080130.jpg") + "|I");
        // Both photo rows sit at the same point, but this file is never written, so one existing
        // photo remains at that point.
        l.add("08:01:40|-23.9835|-47.0835|0.0|" + p + "080140.jpg|I");
        gravar(Globals.v_IMEI, 1, l);
        String ponto = "I#" + Globals.v_IMEI + "#" + dia(1, "dd/MM/yyyy") + "#";

        GeoFotoActivity uma = Robolectric.buildActivity(GeoFotoActivity.class, new Intent(app, GeoFotoActivity.class).putExtra("params", ponto + "-23.9835#-47.0835")).setup().get();
        // The viewer opens the existing file directly. A point with no attachments starts nothing.
        assertTrue(shadowOf(uma).getNextStartedActivity().getData().toString().endsWith(p + "080130.jpg"));
        GeoFotoActivity nenhuma = Robolectric.buildActivity(GeoFotoActivity.class, new Intent(app, GeoFotoActivity.class).putExtra("params", ponto + "-23.9#-47.0")).setup().get();
        assertNull(shadowOf(nenhuma).getNextStartedActivity());
    }
}
