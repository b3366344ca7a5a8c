/*
 * Drives the contact-locating screen, the contacts map and the per-contact speed-limit screen end
 * to end under Robolectric, against whatever server Conta talks to. Each test first registers
 * contact phones with contato(), then the user with usuario(), and only then opens screens through
 * abrir(), so every screen starts with the data already on the server. Globals holds the identity
 * of whichever phone registered last, which is why contato() copies it out before the next
 * registration. Waits go through Conta.esperar, and network faults or held requests are injected
 * with Conta.falhar or OkHttp interceptors on Conta.cliente().
 */
package net.telvovel.jimi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.squareup.okhttp.FormEncodingBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Locating contacts, the contacts map and a contact's speed limit; the contacts' positions reach the server as their phones send them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderTeste.class)
public class LocalizaContatosTest {
    /**
     * Each pair is {latitude, longitude} as strings, the form guardaCoordenadaEnvio takes; the
     * tests assert Santos sorts before Campinas in the list and that the route runs from Santos to
     * Campinas.
     */
    private static final String[] CAMPINAS = {"-22.9056", "-47.0608"}, SANTOS = {"-23.9608", "-46.3336"};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller opened through abrir() is kept here so that fechar() can pause it after the
     * test.
     */
    private final List<ActivityController<?>> telas = new ArrayList<>();
    /**
     * Written by the getMapAsync callback in mapa() and rotaBuscadaSemPrenderATela, and read by
     * the marker, circle and polyline assertions.
     */
    private GoogleMap mapa;

    @Before
    public void preparar() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        posicaoDoAparelho(true);
        // Speed and the route distance and prediction are cleared so that a wait on sDistAmg
        // cannot be met by a value left over from an earlier test.
        Globals.v_veloc = 0;
        Globals.sDistAmg = "";
        Globals.sPrevisaoAmg = "";
    }

    @After
    public void fechar() throws Exception {
        for (ActivityController<?> c : telas) c.pause();
        // This is the same call the timeout test makes right after Conta.falhar, so each test ends
        // back on the normal network.
        Conta.rede();
    }

    /** The phone's last fix in São Paulo (LocationManager, and Globals as ServiceJimi keeps it), or none. */
    private void posicaoDoAparelho(boolean tem) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(-23.5505);
        l.setLongitude(-46.6333);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With tem false the provider stays enabled but reports no last fix, and the Globals
        // copies below are emptied to match; this is the case that ends in the txt_msg_loc_msg1
        // toast.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, tem ? l : null);
        Globals.v_latitude = tem ? "-23.5505" : "";
        Globals.v_longitude = tem ? "-46.6333" : "";
    }

    /** The contact's own phone: registered and, given a position, one fix at 10 m/s queued and sent as ServiceJimi does. {account, dir, imei}. */
    private String[] contato(String[] posicao) {
        String conta = Conta.ativada();
        if (posicao != null) {
            // The fix is recorded as 10 m/s, 80% battery and 700 m altitude; the list later shows
            // these as 36 Km/h (10 × 3.6), Bateria: 80% and Altitude: 700.0m.
            Geral.guardaCoordenadaEnvio(app, System.currentTimeMillis(), posicao[0], posicao[1], 10f, 80, 700, "GPS");
            Geral.enviarCoordenadas(app);
        }
        // The directory and IMEI are copied out now, because the next Conta.ativada() call, for
        // the user or another contact, replaces them in Globals.
        String[] c = {conta, Globals.v_dirServidor, Globals.v_IMEI};
        // The local JIMI database is dropped so that the next phone registered in this JVM starts
        // empty; from here on, the contact's data exists only on the server.
        app.deleteDatabase("JIMI");
        return c;
    }

    /** The user: registered, the contacts added; with permitido, each contact lets the user locate them (as their ContatosActivity asks). */
    private void usuario(boolean permitido, String[]... contatos) {
        Conta.ativada();
        for (String[] c : contatos) {
            Geral.adicionaContato(app, c[0], "", "", false);
            // Fields run LBR#LIB#, then the user's directory, the user's account, the contact's
            // directory and the contact's account, each ending in '#'.
            // contatoQueDeixouDeCompartilharAvisaEFechaOMapa sends the same layout with BLQ to
            // take the permission back.
            if (permitido) Geral.execPHP(app, "https://www.servidor.example/servweb/android/djimi/", "permiss_lic.php", new FormEncodingBuilder()
                    .add("param", "LBR#LIB#" + Globals.v_dirServidor + "#" + Globals.sUsuario + "#" + c[1] + "#" + c[0] + "#").build());
        }
    }

    private <T extends Activity> T abrir(Class<T> classe, Intent intent) {
        // setup() runs the activity through create, start and resume before the test touches its
        // views.
        ActivityController<T> c = Robolectric.buildActivity(classe, intent).setup();
        telas.add(c);
        return c.get();
    }

    /** As MainScreenActivity opens it. */
    private LocalizaContatosActivity localizar() {
        // v_imei_pto is emptied before each open, as MainScreenActivity does before starting the
        // locate screen.
        Globals.v_imei_pto = "";
        return abrir(LocalizaContatosActivity.class, new Intent(app, LocalizaContatosActivity.class));
    }

    private ListView lista(Activity tela, int linhas) {
        ListView l = tela.findViewById(R.id.localiza_lstUsuarios);
        // The list counts as loaded only when the adapter holds the expected number of rows and
        // the latest dialog has closed; counting alone could be met while the load is still on
        // screen.
        Conta.esperar(() -> l.getAdapter() != null && l.getAdapter().getCount() == linhas && !dialogo().isShowing());
        return l;
    }

    private static View linha(ListView l, int i) {
        // Builds a new row view from the adapter, not the one on screen, so clicks on it reach
        // whatever listeners the adapter attaches in getView.
        return l.getAdapter().getView(i, null, l);
    }

    private static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private void mapa(MapaContatosActivity tela, int marcadores) {
        // Cleared first so that the wait below cannot be met by the map of a screen opened earlier
        // in the same test.
        mapa = null;
        ((SupportMapFragment) tela.getSupportFragmentManager().findFragmentById(R.id.ver_mapa_contatos_mapa)).getMapAsync(m -> mapa = m);
        Conta.esperar(() -> mapa != null && mapa.getMarkers().size() == marcadores && !dialogo().isShowing());
    }

    private Marker marcador(String titulo) {
        for (Marker m : mapa.getMarkers()) if (titulo.equals(m.getTitle())) return m;
        // Fails the test with the title that was looked for, rather than returning null.
        throw new AssertionError("sem marcador " + titulo);
    }

    private static AlertDialog dialogo() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void esperarMensagem(int id) {
        // String.valueOf makes a null message compare as the text "null", so the wait keeps
        // polling instead of throwing while no message is set.
        Conta.esperar(() -> dialogo().isShowing() && app.getString(id).equals(String.valueOf(shadowOf(dialogo()).getMessage())));
    }

    @Test
    public void localizaContatoComFotoFiltroNavegacaoELimite() throws Exception {
        String[] b = contato(CAMPINAS);
        usuario(true, b);
        // The photo file is named <account>-1.png inside the account's folder under Globals._path;
        // the 30×20 size asserted on the row's ImageView shows the row loaded this exact file.
        File pasta = new File(Globals._path + ".telvovel/jimi/" + b[0]);
        pasta.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(pasta, b[0] + "-1.png"))) {
            Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Stores an 80 km/h limit with status S for this contact; the row's limit column then
        // reads 80, and the speed screen opens showing 80 with the picker disabled.
        Geral.setarVeloc(app, Globals.v_IMEI, b[2], "80", "", "S", "", "", false);

        LocalizaContatosActivity tela = localizar();
        ListView l = lista(tela, 1);
        View v = linha(l, 0);
        // The nickname shown is the account without its "@GMAIL.COM" suffix.
        String apelido = b[0].replace("@GMAIL.COM", "");
        // Worked through: 83757.73 m at 36 km/h is 83.758 / 36 ≈ 2.327 h, which is 2 h 19.6 min,
        // shown as 02:19h, so the minutes are cut rather than rounded.
        assertEquals(apelido + "|Distância: 83757.73m|02:19h|Velocidade: 36 Km/h|Altitude: 700.0m|Bateria: 80%|80", String.join("|",
                texto(v, R.id.itens_localiza_txtApelido), texto(v, R.id.itens_localiza_txtDist), texto(v, R.id.itens_localiza_txtTempo),
                texto(v, R.id.itens_localiza_txtVeloc), texto(v, R.id.itens_localiza_txtAltitude), texto(v, R.id.itens_localiza_txtBateria),
                texto(v, R.id.itens_localiza_txtLimVeloc)));
        Bitmap foto = ((BitmapDrawable) ((ImageView) v.findViewById(R.id.itens_localiza_imgFoto)).getDrawable()).getBitmap();
        assertEquals("30x20", foto.getWidth() + "x" + foto.getHeight());

        EditText pesquisa = tela.findViewById(R.id.localiza_edtPesq);
        // A text that matches no nickname empties the list; the first four letters of the nickname
        // bring the single row back.
        pesquisa.setText("XYZ");
        Conta.esperar(() -> l.getAdapter().getCount() == 0);
        pesquisa.setText(apelido.substring(0, 4));
        Conta.esperar(() -> l.getAdapter().getCount() == 1);

        v.performLongClick();
        // The first item of the long-click menu starts turn-by-turn navigation to the contact's
        // Campinas coordinates.
        shadowOf(dialogo()).clickOnItem(0);
        assertEquals("google.navigation:q=-22.9056,-47.0608", shadowOf(tela).getNextStartedActivity().getData().toString());

        v.findViewById(R.id.itens_localiza_lnlVeloc).performClick();
        Intent it = shadowOf(tela).getNextStartedActivity();
        // Tapping the limit area of the row starts the speed screen for this contact's IMEI and
        // server directory.
        assertEquals(b[2] + "|" + b[1], it.getStringExtra("imei_contato") + "|" + it.getStringExtra("dir_contato"));
        NumberPicker picker = abrir(VelocidadeActivity.class, it).findViewById(R.id.velocidade_edtVeloc);
        assertEquals(80, picker.getValue());
        assertFalse(picker.isEnabled());
    }

    @Test
    public void mapaDoContatoMarcadoComEnderecoDoMarcador() {
        String[] b = contato(CAMPINAS);
        usuario(true, b);
        LocalizaContatosActivity tela = localizar();
        linha(lista(tela, 1), 0).performClick();
        shadowOf(tela).clickMenuItem(R.id.action_localiza_ver_mapa);
        Intent it = shadowOf(tela).getNextStartedActivity();
        // Marking one contact and choosing the map sends MARCADO 1 with ROTAS false; the route
        // item further on sends ROTAS true.
        assertEquals("1 false", it.getIntExtra("MARCADO", -1) + " " + it.getBooleanExtra("ROTAS", true));
        // The list screen is paused, as it would be once the map opens over it.
        telas.get(0).pause();

        MapaContatosActivity m = abrir(MapaContatosActivity.class, it);
        // Two markers are expected: the contact and the phone's own position, which is asserted at
        // the São Paulo latitude below.
        mapa(m, 2);
        Marker contato = marcador(b[0]);
        assertEquals("-22.9056,-47.0608", contato.getPosition().latitude + "," + contato.getPosition().longitude);
        assertTrue(contato.getSnippet().contains("Distância: 83757.73m\nVelocidade: 36 Km/h\nAltitude: 700.0m\nBateria: 80%\n\n"
                + app.getString(R.string.txt_prev_cheg) + "\n02:19h"));
        assertEquals(-23.5505, marcador(app.getString(R.string.txt_meu_local)).getPosition().latitude, 1e-9);

        GeocoderTeste.responder("Praça Rui Barbosa", "Campinas", -22.9056, -47.0608);
        mapa.clickMarker(contato);
        // The marker is clicked twice, and the split count of 2 proves the geocoded "Local:" line
        // was added only once.
        mapa.clickMarker(contato);
        assertTrue(contato.getSnippet().endsWith("\n\nLocal:Praça Rui Barbosa, Campinas, Brasil"));
        assertEquals(2, contato.getSnippet().split("Local:").length);

        m.findViewById(R.id.ver_mapa_contatos_btnModoMapa).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, mapa.getMapType());
        m.findViewById(R.id.ver_mapa_contatos_btnAtualiza).performClick();
        // The refresh button only shows a toast saying that refresh is turned off.
        assertEquals(app.getString(R.string.txt_rastreio_atualiza_desativado), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void doisContatosMarcadosRotaEntreElesEControles() {
        String[] b = contato(CAMPINAS), c = contato(SANTOS);
        usuario(true, b, c);
        LocalizaContatosActivity tela = localizar();
        ListView l = lista(tela, 2);
        View santos = linha(l, 0), campinas = linha(l, 1);
        // Row 0 is the Santos contact c, even though b was registered first.
        assertEquals(c[0].replace("@GMAIL.COM", ""), texto(santos, R.id.itens_localiza_txtApelido));

        shadowOf(tela).clickMenuItem(R.id.action_localiza_opcoes);
        // With no row marked, the options item only shows a toast.
        assertEquals(app.getString(R.string.msg_cont_marca_controle), ShadowToast.getTextOfLatestToast());
        santos.performClick();
        shadowOf(tela).clickMenuItem(R.id.action_localiza_opcoes);
        Intent opcoes = shadowOf(tela).getNextStartedActivity();
        assertEquals(OpcoesContatoActivity.class.getName(), opcoes.getComponent().getClassName());
        assertEquals(c[0] + "|" + c[2], opcoes.getStringExtra("apel_contato") + "|" + opcoes.getStringExtra("imei_contato"));

        campinas.performClick();
        shadowOf(tela).clickMenuItem(R.id.action_localiza_opcoes);
        // With two rows marked, options refuses, because it needs exactly one; the route item is
        // what accepts two.
        assertEquals(app.getString(R.string.msg_cont_marca_um_controle), ShadowToast.getTextOfLatestToast());
        shadowOf(tela).clickMenuItem(R.id.action_localiza_ver_rota);
        Intent rota = shadowOf(tela).getNextStartedActivity();
        assertEquals("2 true", rota.getIntExtra("MARCADO", -1) + " " + rota.getBooleanExtra("ROTAS", false));
        telas.get(0).pause();
        // The route between the two marks is looked up in the background.
        Conta.esperar(() -> !Globals.sDistAmg.isEmpty());
        assertEquals(View.VISIBLE, tela.findViewById(R.id.localiza_lnlAmigos).getVisibility());
        // The distance text uses a comma as its decimal mark, "138,8 km", as the route lookup
        // returned it.
        assertEquals("138,8 km", Globals.sDistAmg);
        assertEquals("Distância: 138,8 km", ((TextView) tela.findViewById(R.id.localiza_txtDistAmg)).getText().toString());
        assertEquals(Globals.sPrevisaoAmg, ((TextView) tela.findViewById(R.id.localiza_txtTempoAmg)).getText().toString());

        MapaContatosActivity m = abrir(MapaContatosActivity.class, rota);
        mapa(m, 2);
        Conta.esperar(() -> mapa.getPolylines().size() > 0);
        // The first point of the polyline is Santos and the second is Campinas, the same order as
        // the two rows.
        assertEquals(-23.9608, mapa.getPolylines().get(0).getPoints().get(0).latitude, 1e-5);
        assertEquals(-22.9056, mapa.getPolylines().get(0).getPoints().get(1).latitude, 1e-5);
        assertTrue(marcador(b[0]).getSnippet().contains("138,8 km"));
    }

    private void grupo(int id, String nome, String... contatos) {
        // Groups are written straight into the app's tables, one row per group and one row per
        // member nickname; Trabalho is left with no members.
        SQLiteDatabase db = app.openOrCreateDatabase("JIMI", 0, null);
        db.execSQL("INSERT INTO CAD_GRUPO_JIMI (NUM_IDEN_CGJ, DES_GRU_CGJ) VALUES (?, ?)", new Object[]{id, nome});
        for (String c : contatos)
            db.execSQL("INSERT INTO REL_GRUPO_CONTATO_JIMI (NUM_IDEN_RGJ, NOM_APEL_USER_RGJ) VALUES (?, ?)", new Object[]{id, c});
        db.close();
    }

    @Test
    public void grupoComPontoBaseECercaMantidoAoOrdenar() {
        String[] b = contato(CAMPINAS);
        usuario(true, b);
        grupo(1, "Familia", b[0]);
        grupo(2, "Trabalho");
        // Casa belongs to the user's own IMEI and Escola to the contact's, both in group Familia,
        // with radii of 100 and 250.
        Geral.inserirPonto(app, Globals.v_IMEI, "", "Casa", "", "-23.1857", "-46.8978", "100", "S", Globals.v_IMEI, "S", "", "", "", "Familia", true);
        Geral.inserirPonto(app, b[2], "", "Escola", "", "-22.91", "-47.07", "250", "S", Globals.v_IMEI, "N", "", "", "", "Familia", true);

        LocalizaContatosActivity tela = localizar();
        ListView l = lista(tela, 1);
        assertEquals("Distância: 83757.73m", texto(linha(l, 0), R.id.itens_localiza_txtDist));
        shadowOf(tela).clickMenuItem(R.id.action_localiza_filtrar_grupo);
        assertEquals("[Todos os contatos, Familia, Trabalho]", Arrays.toString(shadowOf(dialogo()).getItems()));
        shadowOf(dialogo()).clickOnItem(1);
        lista(tela, 1);
        // Once the group is chosen, the distance drops from 83757.73 m to 35231.93 m, so it is no
        // longer measured from the phone's fix; 35.232 km at 36 km/h is 0.979 h, about 58.7 min,
        // shown as 00:58h.
        assertEquals("Distância: 35231.93m|00:58h", texto(linha(l, 0), R.id.itens_localiza_txtDist) + "|" + texto(linha(l, 0), R.id.itens_localiza_txtTempo));
        shadowOf(tela).clickMenuItem(R.id.action_localiza_ordenar);
        // Sorting by item 1 keeps the group filter, which the GRUPO extra below confirms.
        shadowOf(dialogo()).clickOnItem(1);
        lista(tela, 1);
        shadowOf(tela).clickMenuItem(R.id.action_localiza_ver_mapa);
        Intent it = shadowOf(tela).getNextStartedActivity();
        assertEquals("Familia", it.getStringExtra("GRUPO"));

        // Four markers are expected: the base point, Escola, the contact and the phone's own
        // position.
        mapa(abrir(MapaContatosActivity.class, it), 4);
        assertEquals(app.getString(R.string.txt_not_ponto) + ": Casa", marcador(app.getString(R.string.txt_inf_base)).getSnippet());
        assertEquals(-22.91, marcador("Escola").getPosition().latitude, 1e-9);
        // The first circle drawn has Escola's 250 m radius.
        assertEquals(250, mapa.getCircles().get(0).getRadius(), 1e-9);
        assertTrue(marcador(b[0]).getSnippet().contains("Distância: 35231.93m"));

        shadowOf(tela).clickMenuItem(R.id.action_localiza_filtrar_grupo);
        shadowOf(dialogo()).clickOnItem(2);
        // Trabalho has no members, so choosing it shows the same no-contacts message as a user
        // with no contacts at all.
        esperarMensagem(R.string.txt_msg_sem_amigos_rst);
    }

    @Test
    public void semContatosSemPosicaoCompartilhadaTimeoutESemPosicaoPropria() throws Exception {
        // A contact phone that registers but never sends a fix.
        String[] b = contato(null);
        usuario(false);
        LocalizaContatosActivity tela = localizar();
        // With no contacts, the screen shows the no-contacts message, and its positive button
        // finishes the activity.
        esperarMensagem(R.string.txt_msg_sem_amigos_rst);
        dialogo().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tela.isFinishing());

        // The contact is now added, but it never granted permission and has no fix, so the list
        // stays empty and the sharing message appears.
        Geral.adicionaContato(app, b[0], "", "", false);
        tela = localizar();
        esperarMensagem(R.string.msg_cont_coord_compart);
        assertEquals(0, ((ListView) tela.findViewById(R.id.localiza_lstUsuarios)).getAdapter().getCount());
        dialogo().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tela.isFinishing());

        // A timeout on the contacts query brings up a failure dialog, checked by its title; its
        // neutral button closes the screen.
        Conta.falhar("local_atual_contatos.php", new SocketTimeoutException());
        tela = localizar();
        Conta.esperar(() -> dialogo().isShowing() && app.getString(R.string.txt_msg_falha).equals(String.valueOf(shadowOf(dialogo()).getTitle())));
        dialogo().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tela.isFinishing());
        Conta.rede();

        // With no fix for the phone itself, the screen reports this with a toast, not a dialog.
        posicaoDoAparelho(false);
        localizar();
        Conta.esperar(() -> app.getString(R.string.txt_msg_loc_msg1).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Returns the stored limit and its status joined by a space, such as "80 A", or null when
     * there is no row from this phone to that IMEI.
     */
    private String limite(String imeiContato) {
        SQLiteDatabase db = app.openOrCreateDatabase("JIMI", 0, null);
        Cursor c = db.rawQuery("SELECT VLR_VELOC_MAX_VEL, STA_ATV_VEL FROM CAD_VELOC_CONTATO WHERE COD_IMEI_ORIG_VEL = ? AND COD_IMEI_DEST_VEL = ?",
                new String[]{Globals.v_IMEI, imeiContato});
        String r = c.moveToFirst() ? c.getString(0) + " " + c.getString(1) : null;
        c.close();
        db.close();
        return r;
    }

    @Test
    public void limiteDeVelocidadeConfirmadoPeloContatoEDesligadoSemResposta() {
        String[] b = contato(null);
        usuario(false, b);
        VelocidadeActivity tela = abrir(VelocidadeActivity.class, new Intent(app, VelocidadeActivity.class).putExtra("apel_contato", b[0])
                .putExtra("nome_contato", "").putExtra("dir_contato", b[1]).putExtra("imei_contato", b[2]));
        NumberPicker picker = tela.findViewById(R.id.velocidade_edtVeloc);
        // The picker starts at 120 when no limit is stored yet.
        assertEquals(120, picker.getValue());
        picker.setValue(0);
        tela.findViewById(R.id.velocidade_ligar).performClick();
        assertEquals(app.getString(R.string.msg_velocidade_menor_zero), ShadowToast.getTextOfLatestToast());
        // A zero value is refused with a toast, and no row is written.
        assertEquals(null, limite(b[2]));

        picker.setValue(80);
        tela.findViewById(R.id.velocidade_ligar).performClick();
        esperarMensagem(R.string.msg_ativa_veloc);
        // The limit is stored as pending, status A, until the contact answers.
        assertEquals("80 A", limite(b[2]));
        // The contact's phone answers with an "rvel" push carrying S; the status becomes S, the
        // picker locks and the waiting dialog closes.
        Conta.push(b[0], "rvel", "", "", "", "S", b[2]);
        Conta.esperar(() -> !picker.isEnabled());
        assertFalse(dialogo().isShowing());
        assertEquals("80 S", limite(b[2]));
        // Eleven seconds later the latest toast is still the one from the zero attempt, so no
        // timeout message fired after the confirmation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(app.getString(R.string.msg_velocidade_menor_zero), ShadowToast.getTextOfLatestToast());

        tela.findViewById(R.id.velocidade_ligar).performClick();
        esperarMensagem(R.string.msg_ativa_veloc);
        // Pressing again turns the limit off, and the stored status ends in N.
        assertTrue(limite(b[2]).endsWith(" N"));
        // With no answer from the contact, the waiting dialog closes after ten seconds and the
        // confirmation toast is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(dialogo().isShowing());
        assertEquals(app.getString(R.string.msg_velocidade_confirma), ShadowToast.getTextOfLatestToast());
    }

    // --- the load's worker, the marks and the route lookup

    @Test
    public void semInformacaoDoServidorOfereceFecharATela() {
        String[] b = contato(null);
        usuario(false, b);
        LocalizaContatosActivity tela = localizar();
        esperarMensagem(R.string.msg_cont_coord_compart);
        AlertDialog sem = null;
        // Two dialogs are open together here: the latest carries the sharing message, so the
        // no-information dialog is searched for among every dialog shown.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.isShowing()
                    && app.getString(R.string.txt_msg_sem_info).equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) sem = (AlertDialog) d;
        assertTrue(sem != null);
        sem.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tela.isFinishing());
    }

    @Test
    public void novaConsultaNaoMudaAsLinhasMostradasAntesDeTerminar() throws Exception {
        String[] b = contato(CAMPINAS);
        usuario(true, b);
        LocalizaContatosActivity tela = localizar();
        ListView l = lista(tela, 1);
        // The private adapter field is read so the test can tell when a new query has replaced the
        // adapter.
        java.lang.reflect.Field adaptador = LocalizaContatosActivity.class.getDeclaredField("saLocaliza");
        adaptador.setAccessible(true);
        Object mostrado = adaptador.get(tela);
        Conta.falhar("local_atual_contatos.php", new java.io.IOException("sem rede"));
        shadowOf(tela).clickMenuItem(R.id.action_localiza_ordenar);
        shadowOf(dialogo()).clickOnItem(0);
        long fim = System.currentTimeMillis() + 20000;
        while (adaptador.get(tela) == mostrado && System.currentTimeMillis() < fim) Thread.sleep(20);
        // At the moment of the swap, the ListView still shows the old single row; only after that
        // does the failed query leave the list empty.
        assertEquals(1, l.getAdapter().getCount());
        Conta.esperar(() -> l.getAdapter().getCount() == 0);
    }

    @Test
    public void marcaComFiltroValeParaOContatoMostrado() {
        String[] b = contato(CAMPINAS), c = contato(SANTOS);
        usuario(true, b, c);
        LocalizaContatosActivity tela = localizar();
        ListView l = lista(tela, 2);
        ((EditText) tela.findViewById(R.id.localiza_edtPesq)).setText(b[0].replace("@GMAIL.COM", ""));
        Conta.esperar(() -> l.getAdapter().getCount() == 1);
        linha(l, 0).performClick();
        shadowOf(tela).clickMenuItem(R.id.action_localiza_opcoes);
        // After filtering, row 0 is Campinas, and the options screen gets b's account, not that of
        // Santos, which was row 0 before the filter.
        assertEquals(b[0], shadowOf(tela).getNextStartedActivity().getStringExtra("apel_contato"));
    }

    @Test
    public void segundaMarcaNaoEsperaAConsultaEmCurso() throws Exception {
        String[] b = contato(CAMPINAS), c = contato(SANTOS);
        usuario(true, b, c);
        LocalizaContatosActivity tela = localizar();
        ListView l = lista(tela, 2);
        View santos = linha(l, 0), campinas = linha(l, 1);
        santos.performClick();
        java.util.concurrent.CountDownLatch chegou = new java.util.concurrent.CountDownLatch(1), solta = new java.util.concurrent.CountDownLatch(1);
        // The interceptor holds each contacts query for up to 5 s, until solta is released; chegou
        // signals that the request has reached it.
        Conta.cliente().interceptors().add(ch -> {
            if (ch.request().httpUrl().encodedPath().endsWith("/local_atual_contatos.php")) {
                chegou.countDown();
                try {
                    solta.await(5, java.util.concurrent.TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new java.io.IOException(e);
                }
            }
            return ch.proceed(ch.request());
        });
        shadowOf(tela).clickMenuItem(R.id.action_localiza_ordenar);
        shadowOf(dialogo()).clickOnItem(0);
        assertTrue(chegou.await(20, java.util.concurrent.TimeUnit.SECONDS));
        long inicio = System.currentTimeMillis();
        campinas.performClick();
        // Measured while the re-sort query is held; the touch must return in under 2 s.
        long duracao = System.currentTimeMillis() - inicio;
        solta.countDown();
        assertTrue("o toque esperou " + duracao + " ms", duracao < 2000);
        // After the release, the marks on both rows still give the Santos–Campinas route distance.
        Conta.esperar(() -> "138,8 km".equals(Globals.sDistAmg));
    }

    @Test
    public void contatoSemDadosLiberadosPodeSerMarcado() throws Exception {
        String[] b = contato(CAMPINAS);
        usuario(true, b);
        Conta.cliente().interceptors().add(ch -> {
            com.squareup.okhttp.Response r = ch.proceed(ch.request());
            if (!ch.request().httpUrl().encodedPath().endsWith("/local_atual_contatos.php")) return r;
            // split with -1 keeps empty trailing fields, so the join below rebuilds the same '#'
            // layout; only the second field is Base64-decoded, has "|S|" swapped for "|N|", and is
            // encoded again.
            String[] f = r.body().string().split("#", -1);
            if (f.length > 1) f[1] = java.util.Base64.getEncoder().encodeToString(
                    new String(java.util.Base64.getDecoder().decode(f[1])).replace("|S|", "|N|").getBytes());
            return r.newBuilder().body(com.squareup.okhttp.ResponseBody.create(null, String.join("#", f))).build();
        });
        LocalizaContatosActivity tela = localizar();
        ListView l = lista(tela, 1);
        linha(l, 0).performClick();
        shadowOf(tela).clickMenuItem(R.id.action_localiza_opcoes);
        assertEquals(b[0], shadowOf(tela).getNextStartedActivity().getStringExtra("apel_contato"));
    }

    /** The locate screen with the one contact b, marked; the intent of the map screen that the menu item opens. */
    private Intent mapaDoUnicoContato(int item, String[] b) {
        usuario(true, b);
        LocalizaContatosActivity tela = localizar();
        linha(lista(tela, 1), 0).performClick();
        shadowOf(tela).clickMenuItem(item);
        Intent it = shadowOf(tela).getNextStartedActivity();
        // The list screen is paused before the caller opens the map.
        telas.get(0).pause();
        return it;
    }

    /** Route mode with one contact: the map is drawn while the route is still being fetched (its task held until released). */
    @Test
    public void rotaBuscadaSemPrenderATela() {
        Intent it = mapaDoUnicoContato(R.id.action_localiza_ver_rota, contato(CAMPINAS));
        CountDownLatch rota = new CountDownLatch(1);
        // Each AsyncTask runs on its own thread; a task submitted from inside desenharMapa waits
        // up to 3 s for the latch, so the route stays held while the markers are drawn.
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            boolean daRota = Arrays.stream(new Throwable().getStackTrace()).anyMatch(f -> f.getMethodName().equals("desenharMapa"));
            new Thread(() -> {
                try {
                    if (daRota) rota.await(3, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    return;
                }
                r.run();
            }).start();
        });
        MapaContatosActivity m = abrir(MapaContatosActivity.class, it);
        mapa = null;
        ((SupportMapFragment) m.getSupportFragmentManager().findFragmentById(R.id.ver_mapa_contatos_mapa)).getMapAsync(g -> mapa = g);
        Conta.esperar(() -> mapa != null && mapa.getMarkers().size() == 2);
        // Both markers are present while no polyline exists yet, so the map was drawn without
        // waiting for the route.
        assertTrue(mapa.getPolylines().isEmpty());
        rota.countDown();
        Conta.esperar(() -> !mapa.getPolylines().isEmpty());
    }

    @Test
    public void contatoQueDeixouDeCompartilharAvisaEFechaOMapa() {
        String[] b = contato(CAMPINAS);
        Intent it = mapaDoUnicoContato(R.id.action_localiza_ver_mapa, b);
        // The server receives BLQ in place of LIB, taking back the contact's permission before the
        // map opens.
        Conta.servidor("permiss_lic.php", "param", "LBR#BLQ#" + Globals.v_dirServidor + "#" + Globals.sUsuario + "#" + b[1] + "#" + b[0] + "#");

        MapaContatosActivity m = abrir(MapaContatosActivity.class, it);
        // The map finds no shared data, shows the no-information message, and its positive button
        // finishes the activity.
        esperarMensagem(R.string.txt_msg_sem_info);
        dialogo().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(m.isFinishing());
    }

    private Intent telaDeLimite(String[] b) {
        // Carries the same four extras that the list screen's limit tap sends.
        return new Intent(app, VelocidadeActivity.class).putExtra("apel_contato", b[0]).putExtra("nome_contato", "")
                .putExtra("dir_contato", b[1]).putExtra("imei_contato", b[2]);
    }

    @Test
    public void telaDeLimiteFechadaDuranteAEspera() {
        String[] b = contato(null);
        usuario(false, b);
        ActivityController<VelocidadeActivity> c = Robolectric.buildActivity(VelocidadeActivity.class, telaDeLimite(b)).setup();
        c.get().findViewById(R.id.velocidade_ligar).performClick();
        esperarMensagem(R.string.msg_ativa_veloc);
        // The screen is destroyed while it waits for the contact's answer.
        c.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // No toast appears after 11 s, so the wait did not report back to the destroyed screen.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void duasTelasDeLimiteAbertasGuardamCadaUmaOSeu() {
        String[] b = contato(null), c = contato(null);
        usuario(false, b, c);
        ActivityController<VelocidadeActivity> um = Robolectric.buildActivity(VelocidadeActivity.class, telaDeLimite(b)).setup();
        Robolectric.buildActivity(VelocidadeActivity.class, telaDeLimite(c)).setup();
        ((NumberPicker) um.get().findViewById(R.id.velocidade_edtVeloc)).setValue(90);
        um.get().findViewById(R.id.velocidade_ligar).performClick();
        esperarMensagem(R.string.msg_ativa_veloc);
        assertEquals("90 A", limite(b[2]));
    }
}
