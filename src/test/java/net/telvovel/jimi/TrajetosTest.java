/*
 * Robolectric tests for the tracked-days screen, the interval list of each day and a trip opened
 * from a shared message. The static helpers seed the per-day local SQLite database of an IMEI and
 * register another phone on the server, then upload its fixes. They also read dialogs and drive
 * the main looper. Each test first calls ativada, because the database path and the own-trips
 * intent both use Globals.v_IMEI and Globals.v_dirServidor. Each test then opens TrajetosActivity
 * with an intent and checks its tabs, its lists, its dialogs and the MapaTrajetoActivity intent it
 * starts.
 */
package net.telvovel.jimi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/** Tracked days (TrajetosActivity), a day's intervals (TrajetosFragment) and a trip shared by message. */
@RunWith(RobolectricTestRunner.class)
public class TrajetosTest {
    /**
     * Robolectric application, used to build intents, read string resources and reach system
     * services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Date `atras` days before today in the given pattern. Locale.US keeps the digits ASCII, and
     * Calendar.add rolls back across months, so the 1st minus one day becomes the previous month's
     * last day.
     */
    static String dia(int atras, String formato) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -atras);
        return new SimpleDateFormat(formato, Locale.US).format(c.getTime());
    }

    /** n fixes one minute apart from `inicio` ("HH:mm"), as "HH:mm:ss|lat|lng|speed"; the place follows the time. */
    static List<String> trecho(String inicio, int n, String veloc) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            LocalTime h = LocalTime.parse(inicio).plusMinutes(i);
            // Integer division gives minutes since midnight, scaled by 0.001. For example, 08:02
            // gives 28920 / 60 = 482, so d = 0.482, lat -23.982 and lng -47.082, and each later
            // minute moves the fix by another 0.001 degree.
            double d = h.toSecondOfDay() / 60 * 0.001;
            // LocalTime.toString omits zero seconds ("08:02"), so ":00" is appended to make
            // HH:mm:ss.
            l.add(h + ":00|" + (-23.5 - d) + "|" + (-46.6 - d) + "|" + veloc);
        }
        return l;
    }

    /** Rows of the day database as ServiceJimi and insereGeoMidia write them ("…|file|I" = attachment). */
    static void gravar(String imei, int atras, List<String> linhas) {
        // The database is picked by IMEI and by the day in ddMMyyyy form, so rows land under the
        // day that `atras` names.
        SQLiteDatabase db = Geral.abrirBancoTrajeto(RuntimeEnvironment.getApplication(), imei, dia(atras, "ddMMyyyy"));
        for (String l : linhas) {
            String[] f = l.split("\\|");
            ContentValues cv = new ContentValues();
            // The timestamp is the day in yyyy-MM-dd plus the row's time, for example "…
            // 08:00:00".
            cv.put("DTA_INC_HRJ", dia(atras, "yyyy-MM-dd") + " " + f[0]);
            cv.put("NUM_COORD_LAT_HRJ", f[1]);
            cv.put("NUM_COORD_LONG_HRJ", f[2]);
            cv.put("VLR_VELOC_HRJ", f[3]);
            // Only six-field rows carry a file name and status. semListaDoServidorMostraDiasLocais
            // passes such a row.
            if (f.length > 4) {
                cv.put("NOM_ARQ_HRJ", f[4]);
                cv.put("STA_ARQ_HRJ", f[5]);
            }
            db.insert("HIS_COORDENADA_JIMI", null, cv);
        }
        db.close();
    }

    static long linhas(String imei, int atras) {
        SQLiteDatabase db = Geral.abrirBancoTrajeto(RuntimeEnvironment.getApplication(), imei, dia(atras, "ddMMyyyy"));
        // Counts every row stored for that IMEI and day, so the tests can check what was kept
        // locally after loading from the server.
        long n = DatabaseUtils.queryNumEntries(db, "HIS_COORDENADA_JIMI");
        db.close();
        return n;
    }

    /** Another phone registered on the server: {account, DIR, IMEI}, with these fixes of day `atras` uploaded. */
    static String[] contato(int atras, List<String> linhas) {
        String conta = Conta.nova();
        // The reply is split on '#', and fields 1 and 2 are kept as DIR and IMEI. The random
        // eight-character part of the payload makes each call register a distinct phone.
        String[] r = Conta.servidor("registro.php", "chave", "LBR#" + conta + "#A" + UUID.randomUUID().toString().substring(0, 8) + "######").split("#");
        String[] c = {conta, r[1], r[2]};
        enviar(c, atras, linhas);
        return c;
    }

    /** Fixes uploaded by that phone; a fifth field is the fix type (default GPS). */
    static void enviar(String[] c, int atras, List<String> linhas) {
        StringBuilder b = new StringBuilder();
        for (String l : linhas) {
            // Appending "|GPS" guarantees a field at index 4. A line that already has a fifth
            // field keeps its own value there, and GPS moves to index 5 and is ignored.
            String[] f = (l + "|GPS").split("\\|");
            // One record per line: day in ddMMyyyy followed by the time without colons (e.g.
            // "100000"), then lat, lng and speed, the fixed 80 and 700, and the fix type.
            b.append(dia(atras, "ddMMyyyy")).append(f[0].replace(":", "")).append('|').append(f[1]).append('|').append(f[2]).append('|')
                    .append(f[3]).append("|80|700|").append(f[4]).append('\n');
        }
        // The whole batch is sent in one request, Base64-encoded, under the registered DIR and
        // account.
        Conta.servidor("envia_coordenadas.php", "dir", c[1], "apelido", c[0], "dados", Base64.encodeBytes(b.toString().getBytes(), 2));
    }

    /** Conta.ativada(), with the screens that registration started left behind. */
    static String ativada() {
        // The loop drains every queued started-activity intent, so later getNextStartedActivity
        // calls see only what the test itself triggers.
        String conta = Conta.ativada();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        return conta;
    }

    static GoogleMap mapa(FragmentActivity tela, int id) {
        // A one-element array lets the lambda store the map. Idling the main looper runs the
        // getMapAsync callback before the return; the method returns null if the callback did not
        // run.
        GoogleMap[] m = new GoogleMap[1];
        ((SupportMapFragment) tela.getSupportFragmentManager().findFragmentById(id)).getMapAsync(g -> m[0] = g);
        shadowOf(Looper.getMainLooper()).idle();
        return m[0];
    }

    static String texto(Activity tela, int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    static String dialogo() {
        // ProgressDialog extends AlertDialog, so it is excluded explicitly; otherwise a loading
        // spinner would be taken for the message dialog.
        Conta.esperar(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && ShadowDialog.getLatestDialog().isShowing());
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the click handler's effects, such as finishing the activity, before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static TrajetosActivity abrir(Intent it) {
        // setup drives create, start and resume. The method then waits for the pager and idles 300
        // ms of looper time so the first pages can attach.
        TrajetosActivity tela = Robolectric.buildActivity(TrajetosActivity.class, it).setup().get();
        Conta.esperar(() -> tela.mViewPager != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return tela;
    }

    /** The interval list of page `pos` once its day has loaded. */
    private ListView lista(TrajetosActivity tela, int pos) {
        ListView[] l = new ListView[1];
        Conta.esperar(() -> {
            // Each poll advances the looper 50 ms so the day can load and the page can be
            // attached.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // FragmentPagerAdapter tags its pages "android:switcher:<pagerId>:<position>".
            Fragment f = tela.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.trajetos_pager + ":" + pos);
            l[0] = f == null ? null : (ListView) f.getView().findViewById(R.id.frag_trajetos_lstHoras);
            // The page may not exist yet, and the adapter stays null until the day's intervals are
            // set.
            return l[0] != null && l[0].getAdapter() != null;
        });
        return l[0];
    }

    private static String item(ListView l, int pos, String campo) {
        // List items are HashMaps keyed by fields such as INFO, DIF, INI and FIM.
        return ((HashMap<?, ?>) l.getAdapter().getItem(pos)).get(campo).toString();
    }

    /** As the main screen opens the user's own trips. */
    private Intent proprios() {
        // The own-trips intent carries the user's DIR and IMEI but no "contato" extra.
        return new Intent(app, TrajetosActivity.class).putExtra("dir_contato", Globals.v_dirServidor).putExtra("imei_contato", Globals.v_IMEI);
    }

    @Test
    public void diasPropriosJuntamBancoLocalEServidor() throws Exception {
        ativada();
        // Yesterday gets seven local fixes, 08:00 to 08:06.
        gravar(Globals.v_IMEI, 1, trecho("08:00", 7, "10.0"));
        List<String> servidor = trecho("08:00", 7, "10.0");
        servidor.addAll(trecho("09:00", 7, "10.0"));
        // The first 14 entries go to yesterday: a repeat of the local 08:00 block plus 09:00 to
        // 09:06. The last two, at speed 3.0, go to two days ago.
        servidor.addAll(trecho("09:00", 2, "3.0"));
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        for (int i = 0; i < servidor.size(); i++) {
            String[] c = servidor.get(i).split("\\|");
            // i < 14 picks yesterday; entries 14 and 15 get day 2.
            Geral.guardaCoordenadaEnvio(app, f.parse(dia(i < 14 ? 1 : 2, "yyyy-MM-dd") + " " + c[0]).getTime(), c[1], c[2], Float.parseFloat(c[3]), 80, 700, "GPS");
        }
        Geral.enviarCoordenadas(app);

        TrajetosActivity tela = abrir(proprios());
        ViewGroup abas = (ViewGroup) ((ViewGroup) tela.findViewById(R.id.trajetos_pager_title_strip)).getChildAt(0);
        // Two tabs: yesterday first, then two days ago.
        assertEquals(2, abas.getChildCount());
        assertEquals(dia(1, "dd/MM/yyyy"), ((TextView) abas.getChildAt(0)).getText().toString());
        assertEquals(dia(2, "dd/MM/yyyy"), ((TextView) abas.getChildAt(1)).getText().toString());
        // TIPO L marks the day that has a local database, and R marks the day known only from the
        // server.
        assertEquals("L", tela.listaRegistros.get(0).get("TIPO"));
        assertEquals("R", tela.listaRegistros.get(1).get("TIPO"));
        assertEquals(1, tela.mViewPager.getCurrentItem());
        ListView remoto = lista(tela, 1);
        assertEquals(1, remoto.getCount());
        // The two fixes one minute apart form a single interval, 09:00 to 09:01.
        assertEquals("09:00:00 - 09:01:00", item(remoto, 0, "INFO"));

        abas.getChildAt(0).performClick();
        ListView local = lista(tela, 0);
        Conta.esperar(() -> local.getCount() == 2);
        assertEquals("08:00:00 - 08:06:00", item(local, 0, "INFO"));
        assertEquals("09:00:00 - 09:06:00", item(local, 1, "INFO"));
        // DIF is the gap between intervals: from 08:06 to 09:00 is 54 minutes.
        assertEquals("00:54:00h", item(local, 1, "DIF"));
        // Fourteen rows means the server's 09:00 block was added, while its repeated 08:00 block
        // was not stored twice.
        assertEquals(14, linhas(Globals.v_IMEI, 1));
    }

    @Test
    public void diasDeContatoPedemAutorizacaoPaga() throws Exception {
        String eu = ativada();
        String[] c = contato(1, trecho("10:00", 6, "5.0"));
        Intent it = new Intent(app, TrajetosActivity.class).putExtra("contato", c[0]).putExtra("nome", "Fulano")
                .putExtra("dir_contato", c[1]).putExtra("imei_contato", c[2]);

        // Without payment the activity shows the no-invitation message, and confirming it finishes
        // the screen.
        TrajetosActivity recusada = Robolectric.buildActivity(TrajetosActivity.class, it).setup().get();
        assertEquals(app.getString(R.string.txt_msg_sem_convite), dialogo());
        ok();
        assertTrue(recusada.isFinishing());

        Conta.pagar(eu);
        TrajetosActivity tela = abrir(it);
        assertEquals(c[0], texto(tela, R.id.trajetos_tvwContato));
        assertEquals(1, tela.listaRegistros.size());
        assertEquals("R", tela.listaRegistros.get(0).get("TIPO"));
        ListView l = lista(tela, 0);
        assertEquals("10:00:00 - 10:05:00", item(l, 0, "INFO"));
        // Opening the contact's day stores the six uploaded fixes under the contact's IMEI.
        assertEquals(6, linhas(c[2], 1));

        // A single tap on an interval starts the map with that interval's bounds and finishes the
        // list screen.
        l.getChildAt(0).performClick();
        Intent mapa = shadowOf(tela).getNextStartedActivity();
        assertEquals(MapaTrajetoActivity.class.getName(), mapa.getComponent().getClassName());
        assertEquals("10:00:00", mapa.getStringExtra("hora_ini"));
        assertEquals("10:05:00", mapa.getStringExtra("hora_fim"));
        assertEquals(c[2], mapa.getStringExtra("imei_contato"));
        assertTrue(tela.isFinishing());
    }

    @Test
    public void intervalosEscolhidosNaListaRoladaAbremOMapa() {
        ativada();
        List<String> l = new ArrayList<>();
        // There are 20 blocks of five fixes, one every 10 minutes from 06:00; i = 7, for example,
        // starts at 07:10. Each block spans four minutes.
        for (int i = 0; i < 20; i++) l.addAll(trecho(String.format("%02d:%02d", 6 + i / 6, i % 6 * 10), 5, "8.0"));
        gravar(Globals.v_IMEI, 1, l);

        TrajetosActivity tela = abrir(proprios());
        ListView lista = lista(tela, 0);
        assertEquals(20, lista.getCount());
        assertEquals("06:10:00 - 06:14:00", item(lista, 1, "INFO"));
        // From block 1's start (06:10) back to block 0's end (06:04) is six minutes.
        assertEquals("00:06:00h", item(lista, 1, "DIF"));
        lista.setSelection(19);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        int topo = lista.getFirstVisiblePosition();
        // After scrolling, child indexes differ from adapter positions, so the clicks below
        // subtract topo.
        assertTrue(topo > 3);

        // The clicks on positions 17 and 15 start nothing. The click on 18 then opens the map from
        // position 15's start to position 18's end.
        lista.getChildAt(17 - topo).performClick();
        lista.getChildAt(15 - topo).performClick();
        assertNull(shadowOf(tela).getNextStartedActivity());
        lista.getChildAt(18 - topo).performClick();
        Intent mapa = shadowOf(tela).getNextStartedActivity();
        assertEquals(item(lista, 15, "INI"), mapa.getStringExtra("hora_ini"));
        assertEquals(item(lista, 18, "FIM"), mapa.getStringExtra("hora_fim"));
        assertEquals(dia(1, "dd/MM/yyyy"), mapa.getStringExtra("data"));
        // The map receives one stop per interval, 20 in all.
        assertEquals(20, ((List<?>) mapa.getSerializableExtra("paradas")).size());
    }

    @Test
    public void semListaDoServidorMostraDiasLocais() {
        ativada();
        gravar(Globals.v_IMEI, 1, trecho("08:00", 3, "1.0"));
        // Day 3 holds only an attachment row ("…|file|I").
        gravar(Globals.v_IMEI, 3, Collections.singletonList("08:00:00|-23.5|-46.6|0.0|" + Globals.v_IMEI + "_x.jpg|I"));

        TrajetosActivity tela = abrir(proprios());
        assertEquals(2, tela.listaRegistros.size());
        // Day 3 sorts before yesterday, and the pager opens on the last page.
        assertEquals(dia(3, "dd/MM/yyyy"), tela.listaRegistros.get(0).get("INFO"));
        assertEquals("L", tela.listaRegistros.get(1).get("TIPO"));
        assertEquals(1, tela.mViewPager.getCurrentItem());
        assertEquals(0, lista(tela, 0).getCount());
        // Day 3 yields no intervals, so its page is empty and a dialog reports it.
        assertEquals(app.getString(R.string.txt_msg_sem_info_rst), dialogo());

        // With no active network, opening from a message only shows a toast: nothing is started
        // and the screen stays open.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        TrajetosActivity msg = Robolectric.buildActivity(TrajetosActivity.class, new Intent(app, TrajetosActivity.class)
                .putExtra("origem", "msg").putExtra("data", dia(1, "dd/MM/yyyy")).putExtra("imei_contato", "X").putExtra("dir_contato", "D")).setup().get();
        assertEquals(app.getString(R.string.txt_msg_semconexao), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(msg).getNextStartedActivity());
        assertFalse(msg.isFinishing());
    }

    @Test
    public void trajetoCompartilhadoBaixaODiaEAbreOMapaNoIntervalo() {
        ativada();
        String[] c = contato(2, trecho("10:00", 6, "5.0"));
        Intent it = new Intent(app, TrajetosActivity.class).putExtra("origem", "msg").putExtra("contato", c[0])
                .putExtra("nome", c[0].replace("@GMAIL.COM", "")).putExtra("data", dia(2, "dd/MM/yyyy"))
                .putExtra("imei_contato", c[2]).putExtra("dir_contato", c[1]).putExtra("hora_ini", "10:01").putExtra("hora_fim", "10:03");
        TrajetosActivity tela = Robolectric.buildActivity(TrajetosActivity.class, it).setup().get();
        // From a message the screen downloads the contact's day and then finishes itself.
        Conta.esperar(tela::isFinishing);
        assertEquals(6, linhas(c[2], 2));
        Intent mapa = shadowOf(tela).getNextStartedActivity();
        assertEquals("msg", mapa.getStringExtra("origem"));
        assertEquals("10:01", mapa.getStringExtra("hora_ini"));

        MapaTrajetoActivity m = Robolectric.buildActivity(MapaTrajetoActivity.class, mapa).setup().get();
        GoogleMap g = mapa(m, R.id.ver_mapa_trajeto_mapa);
        Conta.esperar(() -> !g.getPolylines().isEmpty());
        // The map screen shows the requested times "10:01" and "10:03" with seconds added.
        assertEquals("10:01:00 " + app.getString(R.string.txt_ate) + " 10:03:00", texto(m, R.id.ver_mapa_trajeto_tvwHoraSel));
        assertEquals("10:01:00", texto(m, R.id.ver_mapa_trajeto_tvwHoraIni));
        assertEquals("10:04:00", texto(m, R.id.ver_mapa_trajeto_tvwHoraFim));
        assertEquals(3, g.getPolylines().size());
    }
}
