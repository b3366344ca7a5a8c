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
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** Fences: the list (ListarPontosActivity), the form (CriarPontoActivity) and the map picker (MapaPontoActivity). */
@RunWith(RobolectricTestRunner.class)
public class CercasTest {
    private static final String CONTATO = "AMIGO@GMAIL.COM", IMEI_CONTATO = "J900", DIR_CONTATO = "D900";
    private Application app;
    private String eu;

    @Before
    public void preparar() {
        app = RuntimeEnvironment.getApplication();
        Conta.ativada();
        eu = Globals.v_IMEI;
        Globals.v_latitude = "-23.5";
        Globals.v_longitude = "-46.6";
        Globals.v_veloc = 0;
        Globals.stateLstCerca = null;
        shadowOf(app).clearNextStartedActivities();
    }

    // --- job 1: the fence list

    @Test
    public void criaCercaNaPosicaoAtualEListaEmSuasCercas() {
        ListarPontosActivity tela = lista();
        shadowOf(tela).clickMenuItem(R.id.action_listar_pontos_cri_ptp_atu);
        assertTrue(tela.isFinishing());
        assertEquals("L|50|S|-23.5|-46.6", valor("SELECT COD_TIPO_PJI||'|'||VLR_DSTC_PJI||'|'||STA_ATV_PJI||'|'||COD_COORD_LAT_PJI||'|'||COD_COORD_LONG_PJI FROM HIS_PONTO_CONTATO_JIMI"));
        tela = iniciar(ListarPontosActivity.class, shadowOf(tela).getNextStartedActivity());
        ExpandableListAdapter a = adaptador(tela);
        assertEquals("SUAS CERCAS", ((java.util.Map<?, ?>) a.getGroup(0)).get("APEL_VISU"));
        assertEquals(R.drawable.ico_pto_ativo, icone(tela, 0, 0));

        // In motion (over 16 m/s) the fence is of type E, with a radius of at least 500 m.
        Globals.v_veloc = 20f;
        shadowOf(tela).clickMenuItem(R.id.action_listar_pontos_cri_ptp_atu);
        assertEquals("E|500", valor("SELECT COD_TIPO_PJI||'|'||VLR_DSTC_PJI FROM HIS_PONTO_CONTATO_JIMI WHERE COD_TIPO_PJI = 'E'"));
    }

    @Test
    public void criarSemGpsOuSemPosicaoSoAvisa() {
        ListarPontosActivity tela = lista();
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(tela).clickMenuItem(R.id.action_listar_pontos_cri_ptp_atu);
        assertEquals(app.getString(R.string.txt_msg_sem_gps), mensagem());
        botao(AlertDialog.BUTTON_POSITIVE);
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(tela).getNextStartedActivity().getAction());

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Globals.v_latitude = "";
        shadowOf(tela).clickMenuItem(R.id.action_listar_pontos_cri_ptp_atu);
        assertEquals(app.getString(R.string.txt_msg_info_coord), mensagem());
        assertEquals("0", valor("SELECT COUNT(*) FROM HIS_PONTO_CONTATO_JIMI"));
        assertFalse(tela.isFinishing());
    }

    @Test
    public void dialogoDoPontoMostraNavegaEditaERemove() {
        pontoProprio("CASA", "");
        ListarPontosActivity tela = lista();
        tocar(tela, 0, 0, R.string.txt_ver_mapa);
        assertEquals(MapaActivity.class.getName(), shadowOf(tela).getNextStartedActivity().getComponent().getClassName());
        assertEquals("-23.5", Globals.v_latitude_sel);

        tocar(tela, 0, 0, R.string.txt_navega_ponto);
        assertEquals("google.navigation:q=-23.5,-46.6", shadowOf(tela).getNextStartedActivity().getDataString());

        tocar(tela, 0, 0, R.string.txt_editar_ponto);
        Intent editar = shadowOf(tela).getNextStartedActivity();
        assertEquals(CriarPontoActivity.class.getName(), editar.getComponent().getClassName());
        assertTrue(editar.getBooleanExtra("local", false));
        assertEquals("CERCAS", editar.getStringExtra("telaExec"));
        assertFalse(Globals.v_novo);
        assertTrue(tela.isFinishing());

        tela = lista();
        tocar(tela, 0, 0, R.string.txt_remover);
        assertEquals(app.getString(R.string.txt_msg_rem_ponto_sel), mensagem());
        botao(AlertDialog.BUTTON_POSITIVE);
        Conta.esperar(tela::isFinishing);
        assertEquals("0", valor("SELECT COUNT(*) FROM HIS_PONTO_CONTATO_JIMI"));
        assertEquals(ListarPontosActivity.class.getName(), shadowOf(tela).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pontoDeContatoPendenteAtualizaAoConfirmarEPosicaoSemInfo() {
        contato();
        Geral.inserirPonto(app, IMEI_CONTATO, "", "ESCOLA", "", "-23.6", "-46.7", "100", "S", eu, "N", "", "", "", "", false);
        ListarPontosActivity tela = lista();
        assertEquals(CONTATO.replace("@GMAIL.COM", ""), ((java.util.Map<?, ?>) adaptador(tela).getGroup(0)).get("APEL_VISU"));
        assertEquals(R.drawable.ico_pto_pendente2, icone(tela, 0, 0));

        // The contact's device confirms the fence: STATUS_PONTO reloads the list in place.
        String id = valor("SELECT NUM_IDEN_PJI FROM HIS_PONTO_CONTATO_JIMI");
        Conta.push(CONTATO, "rpto", "", "", "", "I#" + id + "#S", IMEI_CONTATO);
        Conta.esperar(() -> icone(tela, 0, 0) == R.drawable.ico_pto_ativo);

        // The contact's position comes from coord_atu.php; the server has none.
        tocar(tela, 0, 0, R.string.txt_ver_mapa);
        Conta.esperar(() -> app.getString(R.string.txt_msg_sem_info).equals(mensagem()));
        assertNull(shadowOf(tela).getNextStartedActivity());
    }

    @Test
    public void semConexaoSoEditaPontoLocalConformeOProprioPonto() {
        contato();
        pontoProprio("CASA", "");
        Geral.inserirPonto(app, IMEI_CONTATO, "", "ESCOLA", "", "-23.6", "-46.7", "100", "S", eu, "N", "", "", "", "", false);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ListarPontosActivity tela = lista();
        int proprio = "SUAS CERCAS".equals(((java.util.Map<?, ?>) adaptador(tela).getGroup(0)).get("APEL_VISU")) ? 0 : 1;

        Globals.v_imei_sol_pto = Globals.v_imei_pto = "";
        tocar(tela, 1 - proprio, 0, R.string.txt_editar_ponto);
        assertEquals(app.getString(R.string.txt_msg_semconexao), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(tela).getNextStartedActivity());

        Globals.v_imei_sol_pto = eu;
        Globals.v_imei_pto = IMEI_CONTATO;
        tocar(tela, proprio, 0, R.string.txt_editar_ponto);
        assertEquals(CriarPontoActivity.class.getName(), shadowOf(tela).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void filtraPorGrupo() {
        SQLiteDatabase db = app.openOrCreateDatabase("JIMI", 0, null);
        db.execSQL("INSERT INTO CAD_GRUPO_JIMI (DES_GRU_CGJ) VALUES (?)", new Object[]{"EQUIPE"});
        db.close();
        pontoProprio("BASE", "EQUIPE");
        pontoProprio("CASA", "");
        ListarPontosActivity tela = lista();
        assertEquals(2, adaptador(tela).getChildrenCount(0));
        escolherGrupo(tela, "EQUIPE");
        assertEquals(1, adaptador(tela).getChildrenCount(0));
        assertEquals("BASE", ((java.util.Map<?, ?>) adaptador(tela).getChild(0, 0)).get("NOM_PTO_PJI"));
        escolherGrupo(tela, app.getString(R.string.txt_filtro_cerca_ind));
        assertEquals("CASA", ((java.util.Map<?, ?>) adaptador(tela).getChild(0, 0)).get("NOM_PTO_PJI"));
        escolherGrupo(tela, app.getString(R.string.txt_filtro_cerca_todas));
        assertEquals(2, adaptador(tela).getChildrenCount(0));
    }

    // --- jobs 2 and 3: the map picker and the form

    @Test
    public void cercaPeloMapaSalvaPeloFormulario() {
        ListarPontosActivity lista = lista();
        shadowOf(lista).clickMenuItem(R.id.action_listar_pontos_ajuda);
        assertEquals("cerca.php", shadowOf(lista).getNextStartedActivity().getStringExtra("doc"));
        shadowOf(lista).clickMenuItem(R.id.action_listar_pontos_cri_ptp_map);
        MapaPontoActivity mapa = iniciar(MapaPontoActivity.class, shadowOf(lista).getNextStartedActivity());
        mapa(mapa).clickMap(new LatLng(-22.9, -43.2));
        mapa.findViewById(R.id.ponto_mapa_btnConcluir).performClick();
        assertTrue(mapa.isFinishing());
        Intent it = shadowOf(mapa).getNextStartedActivity();
        assertEquals("MAPA", it.getStringExtra("telaExec"));
        assertTrue(Globals.v_novo);

        CriarPontoActivity form = iniciar(CriarPontoActivity.class, it);
        assertEquals("-22.9", ((TextView) form.findViewById(R.id.criar_ponto_txt_latitude)).getText().toString());
        assertEquals("50", texto(form, R.id.criar_ponto_edt_dist).getText().toString());
        texto(form, R.id.criar_ponto_edt_nome).setText("PRAIA");
        texto(form, R.id.criar_ponto_edt_dist).setText("120");
        marcar(form, R.id.criar_ponto_chk_info_aprox, true);
        shadowOf(form).clickMenuItem(R.id.action_criar_ponto_salvar);
        Conta.esperar(form::isFinishing);
        assertEquals("PRAIA|-22.9|-43.2|120|S|" + eu + "|" + eu,
                valor("SELECT NOM_PTO_PJI||'|'||COD_COORD_LAT_PJI||'|'||COD_COORD_LONG_PJI||'|'||VLR_DSTC_PJI||'|'||STA_ATV_PJI||'|'||COD_IMEI_PJI||'|'||COD_IMEI_SOL_PJI FROM HIS_PONTO_CONTATO_JIMI"));
    }

    @Test
    public void mapaSemEscolhaERaioMenorQueOPadraoSaoRecusados() {
        Globals.v_latitude_sel = Globals.v_longitude_sel = "";
        MapaPontoActivity mapa = iniciar(MapaPontoActivity.class, new Intent(app, MapaPontoActivity.class).putExtra("local", true));
        mapa.findViewById(R.id.ponto_mapa_btnConcluir).performClick();
        assertEquals(app.getString(R.string.txt_msg_coord_mapa), mensagem());
        assertFalse(mapa.isFinishing());

        mapa.findViewById(R.id.ponto_mapa_btnDist).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(d).getView()).setText("30");
        botao(AlertDialog.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.txt_msg_pto_invalido), ShadowToast.getTextOfLatestToast());
        assertEquals("50", Globals.v_dist);
        mapa.findViewById(R.id.ponto_mapa_btnDist).performClick();
        d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(d).getView()).setText("200");
        botao(AlertDialog.BUTTON_POSITIVE);
        mapa(mapa).clickMap(new LatLng(-22.9, -43.2));
        assertEquals(200.0, mapa(mapa).getCircles().get(0).getRadius(), 0);
    }

    @Test
    public void formularioRecusaSemNomeRaioPequenoGrupoSemBaseEBaseRepetida() {
        pontoProprio("BASE", "");
        SQLiteDatabase db = app.openOrCreateDatabase("JIMI", 0, null);
        db.execSQL("UPDATE HIS_PONTO_CONTATO_JIMI SET STA_BASE_PJI = 'S'");
        db.close();
        Globals.v_novo = true;
        Globals.v_latitude_sel = "-22.9";
        Globals.v_longitude_sel = "-43.2";
        CriarPontoActivity form = iniciar(CriarPontoActivity.class, new Intent(app, CriarPontoActivity.class).putExtra("local", true).putExtra("telaExec", "MAPA"));
        shadowOf(form).clickMenuItem(R.id.action_criar_ponto_salvar);
        assertEquals(app.getString(R.string.txt_nome_cerca), mensagem());
        texto(form, R.id.criar_ponto_edt_nome).setText("OUTRA");
        texto(form, R.id.criar_ponto_edt_dist).setText("10");
        shadowOf(form).clickMenuItem(R.id.action_criar_ponto_salvar);
        assertEquals(app.getString(R.string.txt_msg_pto_invalido), ShadowToast.getTextOfLatestToast());
        texto(form, R.id.criar_ponto_edt_dist).setText("60");
        texto(form, R.id.criar_ponto_edt_grupo).setText("EQUIPE");
        shadowOf(form).clickMenuItem(R.id.action_criar_ponto_salvar);
        assertEquals(app.getString(R.string.msg_cerca_base), ShadowToast.getTextOfLatestToast());
        texto(form, R.id.criar_ponto_edt_grupo).setText("");
        marcar(form, R.id.criar_ponto_chk_base, true);
        shadowOf(form).clickMenuItem(R.id.action_criar_ponto_salvar);
        assertEquals(app.getString(R.string.msg_cerca_base_existe), ShadowToast.getTextOfLatestToast());
        assertEquals("1", valor("SELECT COUNT(*) FROM HIS_PONTO_CONTATO_JIMI"));
        assertFalse(form.isFinishing());
    }

    @Test
    public void editaCercaEVoltaParaALista() {
        pontoProprio("CASA", "");
        ListarPontosActivity lista = lista();
        tocar(lista, 0, 0, R.string.txt_editar_ponto);
        CriarPontoActivity form = iniciar(CriarPontoActivity.class, shadowOf(lista).getNextStartedActivity());
        assertEquals("CASA", texto(form, R.id.criar_ponto_edt_nome).getText().toString());
        texto(form, R.id.criar_ponto_edt_grupo).setText("EQUIPE");
        marcar(form, R.id.criar_ponto_chk_base, true);
        shadowOf(form).clickMenuItem(R.id.action_criar_ponto_salvar);
        assertEquals(app.getString(R.string.msg_cerca_base_grupo_nao_altera), ShadowToast.getTextOfLatestToast());
        texto(form, R.id.criar_ponto_edt_grupo).setText("");
        marcar(form, R.id.criar_ponto_chk_base, false);
        texto(form, R.id.criar_ponto_edt_nome).setText("CASA NOVA");
        shadowOf(form).clickMenuItem(R.id.action_criar_ponto_salvar);
        Conta.esperar(form::isFinishing);
        assertEquals(ListarPontosActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        assertEquals("CASA NOVA", valor("SELECT NOM_PTO_PJI FROM HIS_PONTO_CONTATO_JIMI"));
    }

    @Test
    public void formularioEscolheContatoEGrupoEVoltaParaALista() {
        SQLiteDatabase db = app.openOrCreateDatabase("JIMI", 0, null);
        db.execSQL("INSERT INTO CAD_GRUPO_JIMI (DES_GRU_CGJ) VALUES (?)", new Object[]{"EQUIPE"});
        db.close();
        Globals.v_novo = true;
        CriarPontoActivity form = iniciar(CriarPontoActivity.class, new Intent(app, CriarPontoActivity.class).putExtra("local", true).putExtra("telaExec", "CERCAS"));
        EditText cont = texto(form, R.id.criar_ponto_edt_contato);
        cont.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
        org.robolectric.shadows.ShadowActivity.IntentForResult pedido = shadowOf(form).getNextStartedActivityForResult();
        assertEquals("PG", pedido.intent.getStringExtra("modo_uso"));
        shadowOf(form).receiveResult(pedido.intent, Activity.RESULT_OK, new Intent().putExtra("returnedData", "11999990000"));
        assertEquals("11999990000", cont.getText().toString());

        texto(form, R.id.criar_ponto_edt_grupo).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList(app.getString(R.string.txt_nenhum), "EQUIPE"), Arrays.asList(shadowOf(d).getItems()));
        shadowOf(d).clickOnItem(1);
        assertEquals("EQUIPE", texto(form, R.id.criar_ponto_edt_grupo).getText().toString());

        shadowOf(form).clickMenuItem(R.id.action_criar_ponto_ajuda);
        assertEquals("cerca_dados.php", shadowOf(form).getNextStartedActivity().getStringExtra("doc"));
        form.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        assertTrue(form.isFinishing());
        assertEquals(ListarPontosActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
    }

    // --- job 3: a contact's fence (licence check ver_aut.php, then the contact's position)

    @Test
    public void cercaDeContatoSemAssinaturaFecha() {
        MapaPontoActivity mapa = mapaContato();
        Conta.esperar(() -> app.getString(R.string.txt_msg_sem_convite).equals(mensagem()));
        botao(AlertDialog.BUTTON_POSITIVE);
        assertTrue(mapa.isFinishing());
    }

    @Test
    public void cercaDeContatoNaPosicaoQueEleResponde() throws Exception {
        Conta.pagar(Globals.sUsuario);
        Globals.v_imei_pto = IMEI_CONTATO;   // left by "Ver mapa" on one of the contact's points
        MapaPontoActivity mapa = mapaContato();
        esperarCoordenada();
        Conta.push(CONTATO, "rcrd", "ok", "-22.95", "-43.21", "0.0", IMEI_CONTATO);
        Conta.esperar(() -> "-22.95".equals(Globals.v_latitude_sel));
        assertEquals(IMEI_CONTATO, Globals.v_imei_sol_pto);
        mapa.findViewById(R.id.ponto_mapa_btnConcluir).performClick();
        Intent it = shadowOf(mapa).getNextStartedActivity();
        assertEquals(CONTATO, it.getStringExtra("contato"));
        assertFalse(it.getBooleanExtra("local", true));

        // The fence is stored as pending and sent to the contact's device.
        CriarPontoActivity form = iniciar(CriarPontoActivity.class, it);
        texto(form, R.id.criar_ponto_edt_nome).setText("ESCOLA");
        marcar(form, R.id.criar_ponto_chk_info_aprox, true);
        shadowOf(form).clickMenuItem(R.id.action_criar_ponto_salvar);
        Conta.esperar(form::isFinishing);
        assertEquals(IMEI_CONTATO + "|" + eu + "|P|S|-22.95",
                valor("SELECT COD_IMEI_PJI||'|'||COD_IMEI_SOL_PJI||'|'||STA_ATV_PJI||'|'||STA_COL_01_RESV_PJI||'|'||COD_COORD_LAT_PJI FROM HIS_PONTO_CONTATO_JIMI"));
    }

    @Test
    public void contatoQueBloqueiaOuNaoRespondeUsaOServidor() throws Exception {
        Conta.pagar(Globals.sUsuario);
        mapaContato();
        esperarCoordenada();
        Conta.push(CONTATO, "rcrd", "bloq", "", "", "0", IMEI_CONTATO);
        Conta.esperar(() -> app.getString(R.string.msg_contato_bloq).equals(ShadowToast.getTextOfLatestToast()));

        // No answer in 6 s: the last position on the server (coord_atu.php), which has none.
        mapaContato();
        esperarCoordenada();
        shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS);
        Conta.esperar(() -> app.getString(R.string.txt_msg_sem_info).equals(mensagem()));
    }

    // --- helpers

    private <T extends Activity> T iniciar(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    private ListarPontosActivity lista() {
        return iniciar(ListarPontosActivity.class, new Intent(app, ListarPontosActivity.class));
    }

    private MapaPontoActivity mapaContato() {
        return iniciar(MapaPontoActivity.class, new Intent(app, MapaPontoActivity.class).putExtra("contato", CONTATO)
                .putExtra("nome", "Amigo").putExtra("dir", DIR_CONTATO).putExtra("imei", IMEI_CONTATO).putExtra("local", false));
    }

    /** The request went to the contact's device and the screen waits for the answer. */
    private void esperarCoordenada() {
        Conta.esperar(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()
                && app.getString(R.string.msg_buscando_coord).equals(String.valueOf(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage())));
    }

    private GoogleMap mapa(MapaPontoActivity tela) {
        GoogleMap[] m = new GoogleMap[1];
        ((SupportMapFragment) tela.getSupportFragmentManager().findFragmentById(R.id.ponto_mapa_mapa)).getMapAsync(x -> m[0] = x);
        shadowOf(Looper.getMainLooper()).idle();
        return m[0];
    }

    private void contato() {
        ContentValues cv = new ContentValues();
        cv.put("NOM_APEL_USER_CJI", CONTATO);
        cv.put("NOM_USER_CJI", "Amigo");
        cv.put("COD_IMEI_CJI", IMEI_CONTATO);
        cv.put("DES_DIR_CJI", DIR_CONTATO);
        SQLiteDatabase db = app.openOrCreateDatabase("JIMI", 0, null);
        db.insert("CAD_CONTATO_JIMI", null, cv);
        db.close();
    }

    private void pontoProprio(String nome, String grupo) {
        Geral.inserirPonto(app, eu, "", nome, "", "-23.5", "-46.6", "50", "S", eu, "N", "L", "", "", grupo, true);
    }

    private String valor(String sql) {
        SQLiteDatabase db = app.openOrCreateDatabase("JIMI", 0, null);
        try (Cursor c = db.rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            db.close();
        }
    }

    private static ExpandableListAdapter adaptador(ListarPontosActivity tela) {
        return ((ExpandableListView) tela.findViewById(R.id.listar_pontos_lst_pontos)).getExpandableListAdapter();
    }

    private static View linha(ListarPontosActivity tela, int grupo, int filho) {
        ExpandableListView l = tela.findViewById(R.id.listar_pontos_lst_pontos);
        return l.getExpandableListAdapter().getChildView(grupo, filho, false, null, l);
    }

    private static int icone(ListarPontosActivity tela, int grupo, int filho) {
        return shadowOf(((ImageView) linha(tela, grupo, filho).findViewById(R.id.pontos_itens_img_ativ)).getDrawable()).getCreatedFromResId();
    }

    /** Taps the point's row and picks an option of its dialog. */
    private void tocar(ListarPontosActivity tela, int grupo, int filho, int opcao) {
        linha(tela, grupo, filho).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(d).clickOnItem(Arrays.asList(shadowOf(d).getItems()).indexOf(app.getString(opcao)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void escolherGrupo(ListarPontosActivity tela, String grupo) {
        shadowOf(tela).clickMenuItem(R.id.action_listar_pontos_filtrar_grupo);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(d).clickOnItem(Arrays.asList(shadowOf(d).getItems()).indexOf(grupo));
    }

    private static void marcar(Activity tela, int id, boolean v) {
        ((android.widget.CheckBox) tela.findViewById(id)).setChecked(v);
    }

    private static void botao(int qual) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(qual).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static EditText texto(Activity tela, int id) {
        return tela.findViewById(id);
    }

    private static String mensagem() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? String.valueOf(shadowOf((AlertDialog) d).getMessage()) : null;
    }
}
