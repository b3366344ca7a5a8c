/*
 * Robolectric tests that drive the fence screens through their UI by clicking menus, list rows,
 * dialog items and buttons, then checking what resulted. They check the row stored in
 * HIS_PONTO_CONTATO_JIMI, the next started intent, the latest dialog message or the latest toast.
 * The screens pass data through intents and the static Globals fields, so preparar resets those
 * fields and each test seeds the JIMI database directly through its helpers. Where one screen
 * starts the next, the test builds that next activity from the captured intent, following the same
 * path the app takes. Asynchronous work is awaited through Conta.esperar or by idling the main
 * looper.
 */
package net.telvovel.jimi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Fences: the list (ListarPontosActivity), the form (CriarPontoActivity) and the map picker (MapaPontoActivity). */
@RunWith(RobolectricTestRunner.class)
public class CercasTest {
    /**
     * CONTATO is the contact's nickname, used in CAD_CONTATO_JIMI, in the picker extras and as the
     * sender of pushes; IMEI_CONTATO is that contact's device id and is the owner IMEI of the
     * contact's fences.
     */
    private static final String CONTATO = "AMIGO@GMAIL.COM", IMEI_CONTATO = "J900";
    private Application app;
    /**
     * The device's own IMEI; own fences are inserted with it in both IMEI arguments, while a
     * contact's fence pairs IMEI_CONTATO with it.
     */
    private String eu;

    @Before
    public void preparar() {
        app = RuntimeEnvironment.getApplication();
        Conta.ativada();
        // Read only after Conta.ativada(), so it reflects the Globals state that call leaves.
        eu = Globals.v_IMEI;
        // A fixed current position; the first test expects these exact strings in the coordinate
        // columns of a fence created here.
        Globals.v_latitude = "-23.5";
        Globals.v_longitude = "-46.6";
        // Stationary by default; the first test raises it to 20 to get a type E fence.
        Globals.v_veloc = 0;
        // Globals fields are static and outlive a single test, so the saved list state is cleared
        // to keep one test from shaping the next.
        Globals.stateLstCerca = null;
        // Drops intents left queued by earlier tests, so proxima() sees only what this test
        // started.
        shadowOf(app).clearNextStartedActivities();
    }

    // --- job 1: the fence list

    @Test
    public void criaCercaNaPosicaoAtualEListaEmSuasCercas() {
        ListarPontosActivity tela = lista();
        // Creating at the current position finishes the list, and the single new row must read
        // type L, radius 50, status S and the coordinates from preparar.
        shadowOf(tela).clickMenuItem(R.id.action_listar_pontos_cri_ptp_atu);
        assertTrue(tela.isFinishing());
        assertEquals("L|50|S|-23.5|-46.6", ponto("COD_TIPO_PJI", "VLR_DSTC_PJI", "STA_ATV_PJI", "COD_COORD_LAT_PJI", "COD_COORD_LONG_PJI"));
        // Reopened from the intent the finishing list started, so the new fence appears under the
        // own-fences heading with the active icon.
        tela = iniciar(ListarPontosActivity.class, proxima());
        assertEquals("SUAS CERCAS", grupo(tela, 0).get("APEL_VISU"));
        assertEquals(R.drawable.ico_pto_ativo, icone(tela, 0));

        Globals.v_veloc = 20f;   // in motion: type E, radius at least 500 m
        shadowOf(tela).clickMenuItem(R.id.action_listar_pontos_cri_ptp_atu);
        // Filtered on type E because the type L fence from the first click is still in the table.
        assertEquals("E|500", Conta.valor("SELECT COD_TIPO_PJI||'|'||VLR_DSTC_PJI FROM HIS_PONTO_CONTATO_JIMI WHERE COD_TIPO_PJI = 'E'"));
    }

    @Test
    public void criarSemGpsOuSemPosicaoSoAvisa() {
        ListarPontosActivity tela = lista();
        LocationManager lm = app.getSystemService(LocationManager.class);
        // With the GPS provider off, the menu only shows a dialog, and that dialog's positive
        // button opens the location settings.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(tela).clickMenuItem(R.id.action_listar_pontos_cri_ptp_atu);
        assertEquals(app.getString(R.string.txt_msg_sem_gps), mensagem());
        botao(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, proxima().getAction());

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // GPS is back on but there is no latitude, so a different warning appears; the count of 0
        // shows neither attempt stored a row.
        Globals.v_latitude = "";
        shadowOf(tela).clickMenuItem(R.id.action_listar_pontos_cri_ptp_atu);
        assertEquals(app.getString(R.string.txt_msg_info_coord), mensagem());
        assertEquals("0", ponto("COUNT(*)"));
    }

    @Test
    public void dialogoDoPontoMostraNavegaEditaERemove() {
        pontoProprio("CASA", "");
        ListarPontosActivity tela = lista();
        // Ver mapa starts MapaActivity and leaves the point's latitude in Globals.v_latitude_sel;
        // navigation then builds a google.navigation URI from latitude and longitude.
        tocar(tela, 0, R.string.txt_ver_mapa);
        assertEquals(MapaActivity.class.getName(), proxima().getComponent().getClassName());
        assertEquals("-23.5", Globals.v_latitude_sel);
        tocar(tela, 0, R.string.txt_navega_ponto);
        assertEquals("google.navigation:q=-23.5,-46.6", proxima().getDataString());

        tocar(tela, 0, R.string.txt_editar_ponto);
        Intent editar = proxima();
        // Editing an own point opens the form with local=true and telaExec=CERCAS, and the list
        // finishes.
        assertEquals(CriarPontoActivity.class.getName() + "|true|CERCAS", editar.getComponent().getClassName() + "|"
                + editar.getBooleanExtra("local", false) + "|" + editar.getStringExtra("telaExec"));
        assertTrue(tela.isFinishing());

        // A new list is needed because the previous one is already finishing.
        tela = lista();
        tocar(tela, 0, R.string.txt_remover);
        assertEquals(app.getString(R.string.txt_msg_rem_ponto_sel), mensagem());
        botao(AlertDialog.BUTTON_POSITIVE);
        // The removal completes after the click handler, so the test waits for the list to finish
        // before counting rows; the list then starts itself again.
        Conta.esperar(tela::isFinishing);
        assertEquals("0", ponto("COUNT(*)"));
        assertEquals(ListarPontosActivity.class.getName(), proxima().getComponent().getClassName());
    }

    @Test
    public void pontoDeContatoPendenteAtualizaAoConfirmarEPosicaoSemInfo() {
        contato();
        pontoContato();
        ListarPontosActivity tela = lista();
        assertEquals("AMIGO", grupo(tela, 0).get("APEL_VISU"));
        // A contact's fence that is still unconfirmed shows the pending icon even though it was
        // inserted with status S.
        assertEquals(R.drawable.ico_pto_pendente2, icone(tela, 0));

        // The contact's device confirms the fence: STATUS_PONTO reloads the list in place.
        Conta.push(CONTATO, "rpto", "", "", "", "I#" + ponto("NUM_IDEN_PJI") + "#S", IMEI_CONTATO);
        // The pushed payload is I#<NUM_IDEN_PJI of the only fence>#S; the wait rebuilds the same
        // row each time, so it passes once the open list reloads with the active icon.
        Conta.esperar(() -> icone(tela, 0) == R.drawable.ico_pto_ativo);

        // The contact's position comes from coord_atu.php; the server has none.
        tocar(tela, 0, R.string.txt_ver_mapa);
        // With no position on the server, only the no-info dialog appears and no activity starts.
        Conta.esperar(() -> app.getString(R.string.txt_msg_sem_info).equals(mensagem()));
        assertNull(proxima());
    }

    @Test
    public void semConexaoSoEditaPontoLocalConformeOProprioPonto() {
        contato();
        pontoProprio("CASA", "");
        pontoContato();
        // No active network from here on, so only some points can be edited.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ListarPontosActivity tela = lista();   // own fences first, then the contact's

        // With both ids cleared, the contact's point (group 1) cannot be edited offline: a toast
        // appears and nothing starts.
        Globals.v_imei_sol_pto = Globals.v_imei_pto = "";
        tocar(tela, 1, R.string.txt_editar_ponto);
        assertEquals(app.getString(R.string.txt_msg_semconexao), ShadowToast.getTextOfLatestToast());
        assertNull(proxima());

        Globals.v_imei_sol_pto = eu;   // as left by a contact's point chosen before
        Globals.v_imei_pto = IMEI_CONTATO;
        // The own point still opens the form offline although the globals name the contact, so the
        // choice follows the tapped point and not those leftover values.
        tocar(tela, 0, R.string.txt_editar_ponto);
        assertEquals(CriarPontoActivity.class.getName(), proxima().getComponent().getClassName());
    }

    @Test
    public void filtraPorGrupo() {
        grupoEquipe();
        pontoProprio("BASE", "EQUIPE");
        pontoProprio("CASA", "");
        ListarPontosActivity tela = lista();
        // Before filtering, both fences sit in group 0.
        assertEquals(2, adaptador(tela).getChildrenCount(0));
        // Choosing a group name keeps only that group's fences, the individual option keeps the
        // fence with no group, and the all option brings both back.
        escolher(tela, R.id.action_listar_pontos_filtrar_grupo, "EQUIPE");
        assertEquals("[BASE]", nomes(tela));
        escolher(tela, R.id.action_listar_pontos_filtrar_grupo, app.getString(R.string.txt_filtro_cerca_ind));
        assertEquals("[CASA]", nomes(tela));
        escolher(tela, R.id.action_listar_pontos_filtrar_grupo, app.getString(R.string.txt_filtro_cerca_todas));
        assertEquals("[BASE, CASA]", nomes(tela));
    }

    // --- jobs 2 and 3: the map picker and the form

    @Test
    public void cercaPeloMapaSalvaPeloFormulario() {
        ListarPontosActivity lista = lista();
        // Help opens a page whose doc extra names cerca.php.
        shadowOf(lista).clickMenuItem(R.id.action_listar_pontos_ajuda);
        assertEquals("cerca.php", proxima().getStringExtra("doc"));
        shadowOf(lista).clickMenuItem(R.id.action_listar_pontos_cri_ptp_map);
        MapaPontoActivity mapa = iniciar(MapaPontoActivity.class, proxima());
        // A map click picks -22.9,-43.2; concluding finishes the picker and leaves Globals.v_novo
        // set.
        mapa(mapa).clickMap(new LatLng(-22.9, -43.2));
        mapa.findViewById(R.id.ponto_mapa_btnConcluir).performClick();
        assertTrue(mapa.isFinishing() && Globals.v_novo);

        // The form, started from the picker's intent, shows the picked latitude and a default
        // radius of 50.
        CriarPontoActivity form = iniciar(CriarPontoActivity.class, proxima());
        assertEquals("-22.9", ((TextView) form.findViewById(R.id.criar_ponto_txt_latitude)).getText().toString());
        assertEquals("50", texto(form, R.id.criar_ponto_edt_dist).getText().toString());
        texto(form, R.id.criar_ponto_edt_nome).setText("PRAIA");
        texto(form, R.id.criar_ponto_edt_dist).setText("120");
        marcar(form, R.id.criar_ponto_chk_info_aprox, true);
        shadowOf(form).clickMenuItem(R.id.action_criar_ponto_salvar);
        Conta.esperar(form::isFinishing);
        // Saved as active, with eu as both owner and requester because the fence is the device's
        // own.
        assertEquals("PRAIA|-22.9|-43.2|120|S|" + eu + "|" + eu, ponto("NOM_PTO_PJI", "COD_COORD_LAT_PJI", "COD_COORD_LONG_PJI",
                "VLR_DSTC_PJI", "STA_ATV_PJI", "COD_IMEI_PJI", "COD_IMEI_SOL_PJI"));
    }

    @Test
    public void mapaSemEscolhaERaioMenorQueOPadraoSaoRecusados() {
        // With no point chosen, concluding only shows a dialog and the picker stays open.
        Globals.v_latitude_sel = Globals.v_longitude_sel = "";
        MapaPontoActivity mapa = iniciar(MapaPontoActivity.class, new Intent(app, MapaPontoActivity.class).putExtra("local", true));
        mapa.findViewById(R.id.ponto_mapa_btnConcluir).performClick();
        assertEquals(app.getString(R.string.txt_msg_coord_mapa), mensagem());
        assertFalse(mapa.isFinishing());

        // 30 m is refused with a toast; 200 m is accepted and becomes the radius of the circle
        // drawn on the next map click.
        raio(mapa, "30");
        assertEquals(app.getString(R.string.txt_msg_pto_invalido), ShadowToast.getTextOfLatestToast());
        raio(mapa, "200");
        mapa(mapa).clickMap(new LatLng(-22.9, -43.2));
        assertEquals(200.0, mapa(mapa).getCircles().get(0).getRadius(), 0);
    }

    @Test
    public void formularioRecusaSemNomeRaioPequenoGrupoSemBaseEBaseRepetida() {
        pontoProprio("BASE", "");
        SQLiteDatabase db = app.openOrCreateDatabase("JIMI", 0, null);
        // Makes the existing fence a base, so a second base is refused later.
        db.execSQL("UPDATE HIS_PONTO_CONTATO_JIMI SET STA_BASE_PJI = 'S'");
        db.close();
        Globals.v_novo = true;
        Globals.v_latitude_sel = "-22.9";
        Globals.v_longitude_sel = "-43.2";
        // A new fence with a picked point; each invalid save below leaves a warning and stores
        // nothing.
        CriarPontoActivity form = iniciar(CriarPontoActivity.class, new Intent(app, CriarPontoActivity.class).putExtra("local", true));
        shadowOf(form).clickMenuItem(R.id.action_criar_ponto_salvar);
        // A missing name is reported in a dialog, while the later checks use toasts.
        assertEquals(app.getString(R.string.txt_nome_cerca), mensagem());
        texto(form, R.id.criar_ponto_edt_nome).setText("OUTRA");
        texto(form, R.id.criar_ponto_edt_dist).setText("10");
        salvar(form, R.string.txt_msg_pto_invalido);
        texto(form, R.id.criar_ponto_edt_dist).setText("60");
        // A group without base checked is refused.
        texto(form, R.id.criar_ponto_edt_grupo).setText("EQUIPE");
        salvar(form, R.string.msg_cerca_base);
        texto(form, R.id.criar_ponto_edt_grupo).setText("");
        // With no group, checking base collides with the existing base.
        marcar(form, R.id.criar_ponto_chk_base, true);
        salvar(form, R.string.msg_cerca_base_existe);
        // Still only the seeded row, and the form stays open.
        assertEquals("1", ponto("COUNT(*)"));
        assertFalse(form.isFinishing());
    }

    @Test
    public void editaCercaEVoltaParaALista() {
        pontoProprio("CASA", "");
        ListarPontosActivity lista = lista();
        tocar(lista, 0, R.string.txt_editar_ponto);
        CriarPontoActivity form = iniciar(CriarPontoActivity.class, proxima());
        assertEquals("CASA", texto(form, R.id.criar_ponto_edt_nome).getText().toString());
        // Changing the group and the base flag of an existing fence at the same time is refused.
        texto(form, R.id.criar_ponto_edt_grupo).setText("EQUIPE");
        marcar(form, R.id.criar_ponto_chk_base, true);
        salvar(form, R.string.msg_cerca_base_grupo_nao_altera);
        texto(form, R.id.criar_ponto_edt_grupo).setText("");
        marcar(form, R.id.criar_ponto_chk_base, false);
        // With group and base restored, a rename saves and the form returns to the list.
        texto(form, R.id.criar_ponto_edt_nome).setText("CASA NOVA");
        shadowOf(form).clickMenuItem(R.id.action_criar_ponto_salvar);
        Conta.esperar(form::isFinishing);
        assertEquals(ListarPontosActivity.class.getName(), proxima().getComponent().getClassName());
        assertEquals("CASA NOVA", ponto("NOM_PTO_PJI"));
    }

    @Test
    public void formularioEscolheContatoEGrupoEVoltaParaALista() {
        grupoEquipe();
        Globals.v_novo = true;
        CriarPontoActivity form = iniciar(CriarPontoActivity.class, new Intent(app, CriarPontoActivity.class).putExtra("local", true).putExtra("telaExec", "CERCAS"));
        EditText cont = texto(form, R.id.criar_ponto_edt_contato);
        // The contact field reacts to an ACTION_UP touch by starting a picker for result with
        // modo_uso PG; the returnedData extra of the result fills the field.
        cont.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        ShadowActivity.IntentForResult pedido = shadowOf(form).getNextStartedActivityForResult();
        assertEquals("PG", pedido.intent.getStringExtra("modo_uso"));
        shadowOf(form).receiveResult(pedido.intent, Activity.RESULT_OK, new Intent().putExtra("returnedData", "11999990000"));
        assertEquals("11999990000", cont.getText().toString());

        texto(form, R.id.criar_ponto_edt_grupo).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The group chooser lists the none option first, followed by the rows of CAD_GRUPO_JIMI.
        assertEquals(Arrays.asList(app.getString(R.string.txt_nenhum), "EQUIPE"), Arrays.asList(shadowOf(d).getItems()));
        shadowOf(d).clickOnItem(1);
        assertEquals("EQUIPE", texto(form, R.id.criar_ponto_edt_grupo).getText().toString());

        shadowOf(form).clickMenuItem(R.id.action_criar_ponto_ajuda);
        assertEquals("cerca_dados.php", proxima().getStringExtra("doc"));
        // Back finishes the form, and with telaExec CERCAS the list is started again.
        form.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(form.isFinishing());
        assertEquals(ListarPontosActivity.class.getName(), proxima().getComponent().getClassName());
    }

    // --- job 3: a contact's fence (licence check ver_aut.php, then the contact's position)

    @Test
    public void cercaDeContatoSemAssinaturaFecha() {
        MapaPontoActivity mapa = mapaContato();
        // Without payment, the check ends in the no-invite dialog, and its positive button closes
        // the picker.
        Conta.esperar(() -> app.getString(R.string.txt_msg_sem_convite).equals(mensagem()));
        botao(AlertDialog.BUTTON_POSITIVE);
        assertTrue(mapa.isFinishing());
    }

    @Test
    public void cercaDeContatoNaPosicaoQueEleResponde() throws Exception {
        // With payment in place, the picker goes on to ask the contact's device for its position.
        Conta.pagar(Globals.sUsuario);
        Globals.v_imei_pto = IMEI_CONTATO;   // left by "Ver mapa" on one of the contact's points
        MapaPontoActivity mapa = mapaContato();
        esperarCoordenada();
        // An rcrd push with ok and coordinates answers that request, and the picker stores the
        // coordinates in Globals.v_latitude_sel and v_longitude_sel.
        Conta.push(CONTATO, "rcrd", "ok", "-22.95", "-43.21", "0.0", IMEI_CONTATO);
        Conta.esperar(() -> "-22.95".equals(Globals.v_latitude_sel));
        mapa.findViewById(R.id.ponto_mapa_btnConcluir).performClick();
        Intent it = proxima();
        // Concluding on a contact's fence passes the contact and local=false to the form.
        assertEquals(CONTATO + "|false", it.getStringExtra("contato") + "|" + it.getBooleanExtra("local", true));

        // The fence is stored as pending and sent to the contact's device.
        CriarPontoActivity form = iniciar(CriarPontoActivity.class, it);
        texto(form, R.id.criar_ponto_edt_nome).setText("ESCOLA");
        marcar(form, R.id.criar_ponto_chk_info_aprox, true);
        shadowOf(form).clickMenuItem(R.id.action_criar_ponto_salvar);
        Conta.esperar(form::isFinishing);
        // Stored with the contact as owner, eu as requester, status P and S in STA_COL_01_RESV_PJI
        // from the approximate-info box.
        assertEquals(IMEI_CONTATO + "|" + eu + "|P|S|-22.95", ponto("COD_IMEI_PJI", "COD_IMEI_SOL_PJI", "STA_ATV_PJI", "STA_COL_01_RESV_PJI", "COD_COORD_LAT_PJI"));
    }

    @Test
    public void contatoQueBloqueiaOuNaoRespondeUsaOServidor() throws Exception {
        Conta.pagar(Globals.sUsuario);
        mapaContato();
        esperarCoordenada();
        // A bloq answer ends with a toast only.
        Conta.push(CONTATO, "rcrd", "bloq", "", "", "0", IMEI_CONTATO);
        Conta.esperar(() -> app.getString(R.string.msg_contato_bloq).equals(ShadowToast.getTextOfLatestToast()));

        // No answer in 6 s: the last position on the server (coord_atu.php), which has none.
        mapaContato();
        esperarCoordenada();
        // Advancing the main looper by 6 s lets the unanswered request time out.
        shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS);
        Conta.esperar(() -> app.getString(R.string.txt_msg_sem_info).equals(mensagem()));
    }

    // --- helpers

    private <T extends Activity> T iniciar(Class<T> c, Intent i) {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views and menu are ready.
        return Robolectric.buildActivity(c, i).setup().get();
    }

    private ListarPontosActivity lista() {
        return iniciar(ListarPontosActivity.class, new Intent(app, ListarPontosActivity.class));
    }

    private Intent proxima() {
        // Returns null when nothing was started, which the tests use to show that a tap started no
        // activity.
        return shadowOf(app).getNextStartedActivity();
    }

    private MapaPontoActivity mapaContato() {
        // The extras for a contact's fence: nickname, name, dir, device IMEI and local=false.
        return iniciar(MapaPontoActivity.class, new Intent(app, MapaPontoActivity.class).putExtra("contato", CONTATO)
                .putExtra("nome", "Amigo").putExtra("dir", "D900").putExtra("imei", IMEI_CONTATO).putExtra("local", false));
    }

    /** The request went to the contact's device and the screen waits for the answer. */
    private void esperarCoordenada() {
        // All three checks are needed, so that an older dialog, a closed one or another progress
        // message does not end the wait.
        Conta.esperar(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()
                && app.getString(R.string.msg_buscando_coord).equals(String.valueOf(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage())));
    }

    private GoogleMap mapa(MapaPontoActivity tela) {
        // The map is delivered through a callback, so a one-element array carries it out of the
        // lambda; idling the looper runs the callback before the array is read.
        GoogleMap[] m = new GoogleMap[1];
        ((SupportMapFragment) tela.getSupportFragmentManager().findFragmentById(R.id.ponto_mapa_mapa)).getMapAsync(x -> m[0] = x);
        shadowOf(Looper.getMainLooper()).idle();
        return m[0];
    }

    private static void raio(MapaPontoActivity mapa, String metros) {
        // Opens the radius dialog, types the metres into its EditText view and confirms.
        mapa.findViewById(R.id.ponto_mapa_btnDist).performClick();
        ((EditText) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).setText(metros);
        botao(AlertDialog.BUTTON_POSITIVE);
    }

    private void contato() {
        ContentValues cv = new ContentValues();
        // The same nickname, name, IMEI and dir as the extras in mapaContato.
        cv.put("NOM_APEL_USER_CJI", CONTATO);
        cv.put("NOM_USER_CJI", "Amigo");
        cv.put("COD_IMEI_CJI", IMEI_CONTATO);
        cv.put("DES_DIR_CJI", "D900");
        SQLiteDatabase db = app.openOrCreateDatabase("JIMI", 0, null);
        db.insert("CAD_CONTATO_JIMI", null, cv);
        db.close();
    }

    private void grupoEquipe() {
        SQLiteDatabase db = app.openOrCreateDatabase("JIMI", 0, null);
        db.execSQL("INSERT INTO CAD_GRUPO_JIMI (DES_GRU_CGJ) VALUES (?)", new Object[]{"EQUIPE"});
        db.close();
    }

    private void pontoProprio(String nome, String grupo) {
        // An own fence at the preparar coordinates, with eu in both IMEI arguments; grupo is a
        // group name or empty.
        Geral.inserirPonto(app, eu, "", nome, "", "-23.5", "-46.6", "50", "S", eu, "N", "L", "", "", grupo, true);
    }

    private void pontoContato() {
        // The contact's fence: IMEI_CONTATO as owner and eu as requester, at another position with
        // radius 100.
        Geral.inserirPonto(app, IMEI_CONTATO, "", "ESCOLA", "", "-23.6", "-46.7", "100", "S", eu, "N", "", "", "", "", false);
    }

    private String ponto(String... colunas) {
        // Joins the columns with '|' in SQL, so one string compares several fields; it is used
        // while the table holds one row, or with an aggregate such as COUNT(*).
        return Conta.valor("SELECT " + String.join("||'|'||", colunas) + " FROM HIS_PONTO_CONTATO_JIMI");
    }

    private static ExpandableListAdapter adaptador(ListarPontosActivity tela) {
        return ((ExpandableListView) tela.findViewById(R.id.listar_pontos_lst_pontos)).getExpandableListAdapter();
    }

    private static Map<?, ?> grupo(ListarPontosActivity tela, int i) {
        // Group items are maps; the tests read their APEL_VISU and NOME keys.
        return (Map<?, ?>) adaptador(tela).getGroup(i);
    }

    private static String nomes(ListarPontosActivity tela) {
        // Names of group 0's children in adapter order, e.g. [BASE, CASA].
        String[] n = new String[adaptador(tela).getChildrenCount(0)];
        for (int i = 0; i < n.length; i++) n[i] = (String) ((Map<?, ?>) adaptador(tela).getChild(0, i)).get("NOM_PTO_PJI");
        return Arrays.toString(n);
    }

    private static View linha(ListarPontosActivity tela, int grupo) {
        ExpandableListView l = tela.findViewById(R.id.listar_pontos_lst_pontos);
        // Builds group's first child row afresh from the adapter, so each call reflects the data
        // at that moment.
        return l.getExpandableListAdapter().getChildView(grupo, 0, false, null, l);
    }

    private static int icone(ListarPontosActivity tela, int grupo) {
        // Identifies the status icon by the drawable resource it was created from.
        return shadowOf(((ImageView) linha(tela, grupo).findViewById(R.id.pontos_itens_img_ativ)).getDrawable()).getCreatedFromResId();
    }

    /** Taps the group's first point and picks an option of its dialog. */
    private void tocar(ListarPontosActivity tela, int grupo, int opcao) {
        linha(tela, grupo).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Finds the option by its text, so the test does not depend on where the option sits in
        // the dialog.
        shadowOf(d).clickOnItem(Arrays.asList(shadowOf(d).getItems()).indexOf(app.getString(opcao)));
        // Runs work the option posted to the main looper before the test checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void escolher(Activity tela, int menu, String item) {
        shadowOf(tela).clickMenuItem(menu);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(d).clickOnItem(Arrays.asList(shadowOf(d).getItems()).indexOf(item));
    }

    private void salvar(CriarPontoActivity form, int aviso) {
        shadowOf(form).clickMenuItem(R.id.action_criar_ponto_salvar);
        // The save must fail with exactly this toast.
        assertEquals(app.getString(aviso), ShadowToast.getTextOfLatestToast());
    }

    private static void marcar(Activity tela, int id, boolean v) {
        ((CheckBox) tela.findViewById(id)).setChecked(v);
    }

    private static void botao(int qual) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(qual).performClick();
        // Idles the looper so the button's posted effects run before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static EditText texto(Activity tela, int id) {
        return tela.findViewById(id);
    }

    private static String mensagem() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null when the latest dialog is not an AlertDialog or is closed, so a stale
        // message never matches.
        return d instanceof AlertDialog && d.isShowing() ? String.valueOf(shadowOf((AlertDialog) d).getMessage()) : null;
    }

    // --- the list: a contact without a nickname

    @Test
    public void contatoComNomeSemApelidoEntraNaLista() {
        SQLiteDatabase db = app.openOrCreateDatabase("JIMI", 0, null);
        // No nickname is set, so the group is named from NOM_USER_CJI through the NOME key.
        db.execSQL("INSERT INTO CAD_CONTATO_JIMI (NOM_USER_CJI, COD_IMEI_CJI, DES_DIR_CJI) VALUES ('Amigo', ?, 'D900')", new Object[]{IMEI_CONTATO});
        db.close();
        pontoContato();
        ListarPontosActivity tela = lista();
        assertEquals("Amigo|[ESCOLA]", grupo(tela, 0).get("NOME") + "|" + nomes(tela));
        assertEquals(R.drawable.ico_pto_pendente2, icone(tela, 0));
    }

    @Test
    public void mapaDeContatoFechadoSemVoltarLiberaOReceptor() {
        org.robolectric.android.controller.ActivityController<MapaPontoActivity> c = Robolectric.buildActivity(MapaPontoActivity.class,
                new Intent(app, MapaPontoActivity.class).putExtra("contato", CONTATO).putExtra("nome", "Amigo").putExtra("dir", "D900")
                        .putExtra("imei", IMEI_CONTATO).putExtra("local", false)).setup();
        Conta.esperar(() -> app.getString(R.string.txt_msg_sem_convite).equals(mensagem()));
        // Destroying the picker without pressing back must still unregister its STATUS_MAPA_PONTO
        // receiver.
        c.pause().stop().destroy();
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .noneMatch(r -> r.intentFilter.hasAction("net.telvovel.JIMI.action.STATUS_MAPA_PONTO")));
    }

    @Test
    @org.robolectric.annotation.Config(shadows = GeocoderTeste.class)
    public void mapaPesquisaEnderecoSemPrenderOToque() {
        // GeocoderTeste is given a single answer for the search.
        GeocoderTeste.responder("Praça Rui Barbosa", "Campinas", -22.9056, -47.0608);
        MapaPontoActivity mapa = iniciar(MapaPontoActivity.class, new Intent(app, MapaPontoActivity.class).putExtra("local", true));
        mapa.findViewById(R.id.ponto_mapa_btnModoPesq).performClick();
        texto(mapa, R.id.ponto_mapa_txtLocaliza).setText("Campinas");
        int antes = ShadowDialog.getShownDialogs().size();
        mapa.findViewById(R.id.ponto_mapa_btnPesq).performClick();
        // No new dialog right after the click shows the search does not hold the main thread; the
        // result list appears later.
        assertEquals(antes, ShadowDialog.getShownDialogs().size());
        Conta.esperar(() -> ShadowDialog.getShownDialogs().size() > antes);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        // Picking the first result stores its coordinates as the selected point.
        assertEquals("-22.9056|-47.0608", Globals.v_latitude_sel + "|" + Globals.v_longitude_sel);
    }
}
