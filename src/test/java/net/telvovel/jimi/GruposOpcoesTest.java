/*
 * Robolectric tests for the group screens, the SOS contact list, a contact's control grid and the
 * contact profile. Each is checked through the app's SQLite database, the intents it starts and
 * the groups section of the account's backup on the server. The @Before step sets up accounts and
 * adds two of them as contacts, and the helpers drive dialogs and screens the way the app opens
 * them. Several tests wait on background work with Conta.esperar, and three switch the default
 * locale to Turkish, which the @After method puts back.
 */
package net.telvovel.jimi;

import static net.telvovel.jimi.ContatosTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/** Groups, SOS contacts, a contact's controls and profile. */
@RunWith(RobolectricTestRunner.class)
public class GruposOpcoesTest {
    private final Application app = app();
    private String eu, outro, terceiro;

    @Before
    public void contas() {
        // outro and terceiro are added as the two contacts; clearing started activities keeps
        // setup's intents out of each test's checks.
        eu = Conta.ativada();
        outro = Conta.outra();
        terceiro = Conta.outra();
        Geral.adicionaContato(app, outro, "", "", false);
        Geral.adicionaContato(app, terceiro, "", "", false);
        shadowOf(app).clearNextStartedActivities();
    }

    @Test
    public void gruposCriaMembrosRemoveEExclui() {
        ActivityController<GruposActivity> c = Robolectric.buildActivity(GruposActivity.class, new Intent(app, GruposActivity.class)).setup();
        GruposActivity g = c.get();
        Intent membros = novoGrupo(g, "Casa");
        assertEquals("Casa", membros.getStringExtra("desc_grupo"));
        String iden = membros.getStringExtra("iden_grupo");
        // The created group's id in the members intent must match the row stored under its name.
        assertEquals(iden, Conta.valor("SELECT NUM_IDEN_CGJ FROM CAD_GRUPO_JIMI WHERE DES_GRU_CGJ = 'Casa'"));
        // A two-letter name is refused with the no-name message, and CASA is refused as existing,
        // so the duplicate check ignores case.
        novoGrupo(g, "ab");
        assertEquals(txt(R.string.msg_sem_nome_grupo), ShadowToast.getTextOfLatestToast());
        novoGrupo(g, "CASA");
        assertEquals(txt(R.string.msg_grupo_existe), ShadowToast.getTextOfLatestToast());

        GrupoContatosActivity m = Robolectric.buildActivity(GrupoContatosActivity.class, membros).setup().get();
        ListView l = m.findViewById(R.id.grupo_contatos_lstContatos);
        // Row 0 is tapped once and row 1 three times (on, off, on), which leaves both contacts as
        // members and two relation rows.
        for (int i : new int[]{0, 1, 1, 1}) l.getAdapter().getView(i, null, l).findViewById(R.id.itens_grupo_contatos_chkMembro).performClick();
        assertEquals("2", Conta.valor("SELECT COUNT(*) FROM REL_GRUPO_CONTATO_JIMI WHERE NUM_IDEN_RGJ = ?", iden));
        // Membership must also reach the server backup: the wait ends once both contact names show
        // up in its groups section.
        Conta.esperar(() -> grupoNoServidor().contains(outro) && grupoNoServidor().contains(terceiro));

        // Pausing and resuming reloads the list, which now shows two members under the group and
        // offers the menu option for the by-contact view.
        c.pause().resume();
        ExpandableListView lst = g.findViewById(R.id.grupos_lstGrupos);
        assertEquals(2, lst.getExpandableListAdapter().getChildrenCount(0));
        assertTrue(opcaoContatos(g));
        lst.getExpandableListAdapter().getGroupView(0, false, null, lst).findViewById(R.id.itens_grupos_btnEdita).performClick();
        assertEquals(iden, shadowOf(g).getNextStartedActivity().getStringExtra("iden_grupo"));

        // That menu option finishes this screen and opens the by-contact view, which holds one
        // entry per contact.
        shadowOf(g).clickMenuItem(R.id.action_grupos_contatos);
        assertTrue(g.isFinishing());
        ContatosGruposActivity cg = Robolectric.buildActivity(ContatosGruposActivity.class, shadowOf(g).getNextStartedActivity()).setup().get();
        ExpandableListView lc = cg.findViewById(R.id.contatos_grupos_lstContatos);
        ExpandableListAdapter a = lc.getExpandableListAdapter();
        assertEquals(2, a.getGroupCount());
        assertEquals("Casa", ((TextView) a.getChildView(0, 0, true, null, lc).findViewById(R.id.itens_itens_contatos_txtGrupo)).getText().toString());
        // Removing the first contact's Casa entry drops that contact from the view, leaving one.
        a.getChildView(0, 0, true, null, lc).findViewById(R.id.itens_itens_contatos_btnRemove).performClick();
        assertEquals(1, lc.getExpandableListAdapter().getGroupCount());
        // Back from the by-contact view goes to the groups screen.
        cg.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(GruposActivity.class.getName(), shadowOf(cg).getNextStartedActivity().getComponent().getClassName());

        // A freshly built groups screen reflects the removal; removing the last member hides the
        // menu option and clears the contact addresses from the server section.
        g = Robolectric.buildActivity(GruposActivity.class, new Intent(app, GruposActivity.class)).setup().get();
        lst = g.findViewById(R.id.grupos_lstGrupos);
        assertEquals(1, lst.getExpandableListAdapter().getChildrenCount(0));
        lst.getExpandableListAdapter().getChildView(0, 0, true, null, lst).findViewById(R.id.itens_itens_grupos_btnRemove).performClick();
        assertEquals(0, lst.getExpandableListAdapter().getChildrenCount(0));
        assertFalse(opcaoContatos(g));
        Conta.esperar(() -> !grupoNoServidor().contains("@GMAIL.COM"));
        // a group that still has a fence is kept
        exec("INSERT INTO HIS_PONTO_CONTATO_JIMI (NUM_IDEN_PJI, STA_ATV_PJI, DES_GRU_PJI) VALUES (1, 'A', 'Casa')");
        // The check matches HIS_PONTO_CONTATO_JIMI rows on the group name in DES_GRU_PJI. Once
        // that row is gone, the second attempt removes the group, its table row and its server
        // section.
        excluir(lst);
        assertEquals(txt(R.string.msg_existe_cerca_grupo_del), ShadowToast.getTextOfLatestToast());
        exec("DELETE FROM HIS_PONTO_CONTATO_JIMI");
        excluir(lst);
        assertEquals(0, lst.getExpandableListAdapter().getGroupCount());
        assertNull(Conta.valor("SELECT DES_GRU_CGJ FROM CAD_GRUPO_JIMI"));
        Conta.esperar(() -> grupoNoServidor().isEmpty());
    }

    @Test
    public void seletorDeCercaOfereceGrupos() {
        novoGrupo(Robolectric.buildActivity(GruposActivity.class, new Intent(app, GruposActivity.class)).setup().get(), "Casa");
        // the fence screen's picker (CriarPontoActivity)
        ContatosActivity t = abrir(new Intent(app, ContatosActivity.class).putExtra("modo_uso", "PG").putExtra("tipo", "").putExtra("chve", "").putExtra("grupo", ""));
        // PG mode lists the two contacts plus the group Casa, three rows in all, and tapping the
        // group returns its name as the result.
        assertEquals(3, total(t));
        tocar(t, "Casa");
        assertEquals(Activity.RESULT_OK, shadowOf(t).getResultCode());
        assertEquals("Casa", shadowOf(t).getResultIntent().getStringExtra("returnedData"));
    }

    @Test
    public void sosEscolheContatoListaEExclui() {
        // Configura opens it; an empty list opens the picker at once
        ContatosSosActivity s = Robolectric.buildActivity(ContatosSosActivity.class, new Intent(app, ContatosSosActivity.class)).setup().get();
        // With no SOS contacts stored, creating the screen starts the picker for a result in P
        // mode, and that mode hides the local button.
        Intent pick = shadowOf(s).getNextStartedActivityForResult().intent;
        assertEquals("P", pick.getStringExtra("modo_uso"));
        ContatosActivity t = abrir(pick);
        assertEquals(View.GONE, t.findViewById(R.id.amigos_btnLocal).getVisibility());
        tocar(t, outro);
        assertEquals(outro, shadowOf(t).getResultIntent().getStringExtra("returnedData"));
        // Feeding the picker's result back adds the contact; feeding the same result again shows
        // the already-registered message and adds nothing.
        shadowOf(s).receiveResult(pick, Activity.RESULT_OK, shadowOf(t).getResultIntent());
        ListView l = s.findViewById(R.id.contatos_sos_lstContatos);
        assertEquals(1, l.getAdapter().getCount());
        assertEquals(outro, ((TextView) l.getAdapter().getView(0, null, l).findViewById(R.id.itens_contatos_sos_txtDesc)).getText().toString());
        shadowOf(s).receiveResult(pick, Activity.RESULT_OK, shadowOf(t).getResultIntent());
        assertEquals(txt(R.string.msg_existe_cadastro_sos), ShadowToast.getTextOfLatestToast());
        assertEquals(1, l.getAdapter().getCount());

        // Removing the only entry clears the table and, since the list is empty again, starts the
        // picker once more.
        l.getAdapter().getView(0, null, l).findViewById(R.id.itens_contatos_sos_btnRemove).performClick();
        assertEquals(0, l.getAdapter().getCount());
        assertNull(Conta.valor("SELECT DES_USER_CAJ FROM CAD_CONTATO_ALERTA_JIMI"));
        assertEquals(ContatosActivity.class.getName(), shadowOf(s).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void controlesSemPagamentoSoAsOpcoesLivres() {
        // controles opens the screen with no extras, so the first page belongs to primeiro().
        OpcoesContatoActivity o = controles();
        TextView aviso = o.findViewById(R.id.frag_opcoes_permiss_local);
        assertEquals(View.VISIBLE, aviso.getVisibility());
        assertEquals("Sem permissão de localização", aviso.getText().toString());
        GridView grade = o.findViewById(R.id.frag_opcoes_grid_view);
        ListAdapter a = grade.getAdapter();
        assertEquals(7, a.getCount());
        // Without payment, only cells 0, 1 and 6 of the seven are enabled, and the contact's
        // STA_COL_02_RESV_CJI flag is N.
        for (int i = 0; i < 7; i++) assertEquals(i == 0 || i == 1 || i == 6, a.isEnabled(i));
        assertEquals("N", Conta.valor("SELECT STA_COL_02_RESV_CJI FROM CAD_CONTATO_JIMI WHERE NOM_APEL_USER_CJI = ?", primeiro()));

        // Cell 3 is disabled, so tapping it starts nothing. Cell 0 opens the profile and records
        // the contact in Globals.sContatoPerfil, and cell 6 opens help.
        a.getView(3, null, grade).performClick();
        assertNull(shadowOf(o).getNextStartedActivity());
        a.getView(0, null, grade).performClick();
        assertEquals(PerfilContatoActivity.class.getName(), shadowOf(o).getNextStartedActivity().getComponent().getClassName());
        assertEquals(primeiro(), Globals.sContatoPerfil);
        a.getView(6, null, grade).performClick();
        assertEquals(AjudaActivity.class.getName(), shadowOf(o).getNextStartedActivity().getComponent().getClassName());

        shadowOf(o).clickMenuItem(R.id.action_opcoes_contato_comprar);
        // The buy option passes the current contact as apelido.
        assertEquals(primeiro(), shadowOf(o).getNextStartedActivity().getStringExtra("apelido"));
        // search: the picked contact's page is shown
        shadowOf(o).clickMenuItem(R.id.action_opcoes_contato_pesquisa);
        Intent pick = shadowOf(o).getNextStartedActivityForResult().intent;
        assertEquals("P", pick.getStringExtra("modo_uso"));
        // Returning the second contact's name from the picker moves the pager to page 1; idling
        // 200 ms lets the posted page change run before the check.
        shadowOf(o).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("returnedData", segundo()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, o.mViewPager.getCurrentItem());
        // The new page must also finish loading, seen as its grid gaining an adapter.
        Conta.esperar(() -> ((GridView) o.mViewPager.getChildAt(1).findViewById(R.id.frag_opcoes_grid_view)).getAdapter() != null);
    }

    @Test
    public void controlesPagoLiberamRastreio() throws Exception {
        Conta.pagar(eu);
        OpcoesContatoActivity o = controles();
        assertEquals(View.GONE, o.findViewById(R.id.frag_opcoes_permiss_local).getVisibility());
        GridView grade = o.findViewById(R.id.frag_opcoes_grid_view);
        // With the account paid, all seven cells are enabled and the flag is S.
        for (int i = 0; i < 7; i++) assertTrue(grade.getAdapter().isEnabled(i));
        assertEquals("S", Conta.valor("SELECT STA_COL_02_RESV_CJI FROM CAD_CONTATO_JIMI WHERE NOM_APEL_USER_CJI = ?", primeiro()));
        Class<?>[] telas = {TrajetosActivity.class, MapaRastreioActivity.class, MapaPontoActivity.class, VelocidadeActivity.class};
        // Cells 2 to 5 open telas[i - 2] in order; cell 5 passes the contact as apel_contato and
        // the others pass it as contato.
        for (int i = 2; i <= 5; i++) {
            grade.getAdapter().getView(i, null, grade).performClick();
            Intent it = shadowOf(o).getNextStartedActivity();
            assertEquals(telas[i - 2].getName(), it.getComponent().getClassName());
            assertEquals(primeiro(), it.getStringExtra(i == 5 ? "apel_contato" : "contato"));
        }
    }

    @Test
    public void perfilAtualizaDadosFotoELocalizacao() throws Exception {
        // After Conta.perfil stores a name and phone for outro, the profile opened from the
        // controls shows them with a photo 7 pixels wide and hides the group table.
        Conta.perfil(outro, "Maria Lima", "11888880000");
        PerfilContatoActivity p = perfil(outro, "N", true);
        assertEquals("Maria Lima", ((EditText) p.findViewById(R.id.perfil_cont_edtNome)).getText().toString());
        assertEquals("11888880000", ((EditText) p.findViewById(R.id.perfil_cont_edtCelular)).getText().toString());
        assertEquals(7, ((BitmapDrawable) ((ImageView) p.findViewById(R.id.perfil_cont_imgFoto)).getDrawable()).getBitmap().getWidth());
        assertEquals(View.GONE, p.findViewById(R.id.perfil_cont_TableLayout02).getVisibility());
        CheckBox loc = p.findViewById(R.id.perfil_cont_txt_localizacao);
        assertFalse(loc.isChecked());
        // Ticking location sets STA_AGRUD_CJI to S for that contact.
        loc.performClick();
        assertEquals("S", Conta.valor("SELECT STA_AGRUD_CJI FROM CAD_CONTATO_JIMI WHERE NOM_APEL_USER_CJI = ?", outro));
        // Back finishes the screen once its work ends, without opening another screen.
        p.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Conta.esperar(p::isFinishing);
        assertNull(shadowOf(p).getNextStartedActivity());
        // the list now shows the message icon
        ContatosActivity t = abrir(principal());
        for (int i = 0; i < total(t); i++) {
            View l = linha(t, i);
            assertEquals(texto(l, R.id.amigos_txtApelido).equals(outro) ? View.VISIBLE : View.GONE, l.findViewById(R.id.amigos_img_msg_grupo).getVisibility());
        }
    }

    @Test
    public void perfilDeContatoNovoSalvaGrupoOuCancela() {
        novoGrupo(Robolectric.buildActivity(GruposActivity.class, new Intent(app, GruposActivity.class)).setup().get(), "Casa");
        PerfilContatoActivity p = perfil(outro, "S", false);
        // A newly added contact shows the group table, and back is consumed without finishing, so
        // the user must save or cancel.
        assertEquals(View.VISIBLE, p.findViewById(R.id.perfil_cont_TableLayout02).getVisibility());
        assertTrue(p.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(p.isFinishing());
        EditText grupo = p.findViewById(R.id.perfil_cont_edtGrupo);
        // An ACTION_UP touch on the group field opens the choice dialog, with the none entry first
        // and then each group, so item 1 is Casa.
        grupo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        AlertDialog grupos = dialogo();
        assertEquals(Arrays.asList(txt(R.string.txt_nenhum), "Casa"), Arrays.asList(shadowOf(grupos).getItems()));
        shadowOf(grupos).clickOnItem(1);
        assertEquals("Casa", grupo.getText().toString());
        // Saving adds outro to the group and opens the contact list filtered to Casa, which holds
        // one contact.
        p.findViewById(R.id.perfil_cont_btnSalvar).performClick();
        Conta.esperar(p::isFinishing);
        assertEquals(outro, Conta.valor("SELECT NOM_APEL_USER_RGJ FROM REL_GRUPO_CONTATO_JIMI"));
        Intent lista = shadowOf(p).getNextStartedActivity();
        assertEquals("Casa", lista.getStringExtra("grupo"));
        assertEquals(1, total(abrir(lista)));

        p = perfil(terceiro, "S", false);
        // Cancelling a new contact deletes its CAD_CONTATO_JIMI row and opens the list with an
        // empty group filter.
        p.findViewById(R.id.perfil_cont_btnCancelar).performClick();
        Conta.esperar(p::isFinishing);
        assertNull(Conta.valor("SELECT NOM_APEL_USER_CJI FROM CAD_CONTATO_JIMI WHERE NOM_APEL_USER_CJI = ?", terceiro));
        assertEquals("", shadowOf(p).getNextStartedActivity().getStringExtra("grupo"));
    }

    // --- helpers

    /** Types the name in the new-group dialog and confirms; returns the members screen it opens. */
    private static Intent novoGrupo(GruposActivity g, String nome) {
        shadowOf(g).clickMenuItem(R.id.action_grupos_novo_grupo);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.novo_grupo_edt_nome)).setText(nome);
        d.findViewById(R.id.novo_grupo_btnConfirma).performClick();
        // Gives null when the name is refused, because then no screen is started.
        return shadowOf(g).getNextStartedActivity();
    }

    private static boolean opcaoContatos(GruposActivity g) {
        // A throwaway PopupMenu supplies a Menu, so the screen's own create and prepare callbacks
        // decide the item's visibility without a real action bar.
        Menu menu = new android.widget.PopupMenu(g, g.findViewById(R.id.grupos_lstGrupos)).getMenu();
        g.onCreateOptionsMenu(menu);
        g.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.action_grupos_contatos).isVisible();
    }

    private static void excluir(ExpandableListView lst) {
        lst.getExpandableListAdapter().getGroupView(0, false, null, lst).findViewById(R.id.itens_grupos_btnExclui).performClick();
        // Group 0's delete button asks for confirmation, which sim answers.
        sim(dialogo());
    }

    private static void exec(String sql) {
        // Opens the same JIMI database the screens query, so rows written here are seen by them.
        android.database.sqlite.SQLiteDatabase db = app().openOrCreateDatabase("JIMI", 0, null);
        db.execSQL(sql);
        db.close();
    }

    /** The groups section of the account's backup on the server. */
    private static String grupoNoServidor() {
        String r = Conta.servidor("restaura_backup.php", "params", "#" + Globals.v_dirServidor + "#");
        // A reply without the OK# prefix gives an empty string.
        if (!r.startsWith("OK#")) return "";
        // The rest is Base64. Splitting with limit -1 keeps empty sections, so the groups part
        // stays at index 2.
        return new String(java.util.Base64.getDecoder().decode(r.substring(3))).split("#@R@#", -1)[2];
    }

    /** As MainScreenActivity opens the controls: no extras, first page shown. */
    private OpcoesContatoActivity controles() {
        OpcoesContatoActivity o = Robolectric.buildActivity(OpcoesContatoActivity.class, new Intent(app, OpcoesContatoActivity.class)).setup().get();
        // Idling lets main-thread tasks posted during setup run, and the wait then lasts until the
        // first page's grid has an adapter.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Conta.esperar(() -> ((GridView) o.findViewById(R.id.frag_opcoes_grid_view)).getAdapter() != null);
        return o;
    }

    private String primeiro() {
        // The lesser of the two contact names by String.compareTo is taken as the first page's
        // contact, and segundo takes the greater.
        return outro.compareTo(terceiro) < 0 ? outro : terceiro;
    }

    private String segundo() {
        return outro.compareTo(terceiro) < 0 ? terceiro : outro;
    }

    /** As the controls' profile cell (novo "N", opções true) or the contact just added (novo "S", opções false) open it. */
    private PerfilContatoActivity perfil(String conta, String novo, boolean opcoes) {
        // The profile screen reads its contact from this global, so it is set before the screen is
        // built; the screen counts as ready once its name field is enabled.
        Globals.sContatoPerfil = conta;
        PerfilContatoActivity p = Robolectric.buildActivity(PerfilContatoActivity.class, new Intent(app, PerfilContatoActivity.class)
                .putExtra("novo_contato", novo).putExtra("tela_opcoes", opcoes)).setup().get();
        Conta.esperar(() -> p.findViewById(R.id.perfil_cont_edtNome).isEnabled());
        return p;
    }

    // Java's default-locale upper case and SQLite's UPPER differ on a Turkish phone ("i" -> "İ" / "I").
    @Test
    public void grupoComCercaNaoEExcluidoEmTurco() {
        java.util.Locale.setDefault(new java.util.Locale("tr", "TR"));
        // Under a Turkish locale, deleting a group named Lista must still find its fence row and
        // keep the group.
        GruposActivity g = Robolectric.buildActivity(GruposActivity.class, new Intent(app, GruposActivity.class)).setup().get();
        novoGrupo(g, "Lista");
        exec("INSERT INTO HIS_PONTO_CONTATO_JIMI (NUM_IDEN_PJI, STA_ATV_PJI, DES_GRU_PJI) VALUES (1, 'A', 'Lista')");
        excluir(g.findViewById(R.id.grupos_lstGrupos));
        assertEquals(txt(R.string.msg_existe_cerca_grupo_del), ShadowToast.getTextOfLatestToast());
        assertEquals("Lista", Conta.valor("SELECT DES_GRU_CGJ FROM CAD_GRUPO_JIMI"));
    }

    @Test
    public void grupoRepetidoNaoDuplicaEmTurco() {
        java.util.Locale.setDefault(new java.util.Locale("tr", "TR"));
        GruposActivity g = Robolectric.buildActivity(GruposActivity.class, new Intent(app, GruposActivity.class)).setup().get();
        novoGrupo(g, "Lista");
        // Creating Lista a second time starts no screen and leaves one group row.
        assertNull(novoGrupo(g, "Lista"));
        assertEquals(txt(R.string.msg_grupo_existe), ShadowToast.getTextOfLatestToast());
        assertEquals("1", Conta.valor("SELECT COUNT(*) FROM CAD_GRUPO_JIMI"));
    }

    @Test
    public void perfilDeContatoNovoSalvaGrupoEmTurco() {
        java.util.Locale.setDefault(new java.util.Locale("tr", "TR"));
        novoGrupo(Robolectric.buildActivity(GruposActivity.class, new Intent(app, GruposActivity.class)).setup().get(), "Lista");
        // Saving a new contact into Lista must still write the relation row.
        PerfilContatoActivity p = perfil(outro, "S", false);
        p.findViewById(R.id.perfil_cont_edtGrupo).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(dialogo()).clickOnItem(1);
        p.findViewById(R.id.perfil_cont_btnSalvar).performClick();
        Conta.esperar(p::isFinishing);
        assertEquals(outro, Conta.valor("SELECT NOM_APEL_USER_RGJ FROM REL_GRUPO_CONTATO_JIMI"));
    }

    @Test
    public void perfilDeContatoVoltaSoAposSincronizar() {
        PerfilContatoActivity p = perfil(outro, "N", true);
        // Back, sent as a key down and up pair, keeps the screen open with the progress dialog
        // shown. The screen finishes, and the dialog closes, once syncing ends.
        p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(p.isFinishing());
        assertTrue(p.progressDialog.isShowing());
        Conta.esperar(p::isFinishing);
        assertFalse(p.progressDialog.isShowing());
    }

    @Test
    public void sosListaSoContatosSos() {
        // A CAD_CONTATO_ALERTA_JIMI row with type OUT is left out of the list, which then counts
        // as empty and starts the picker.
        exec("INSERT INTO CAD_CONTATO_ALERTA_JIMI (NOM_USER_CAJ, DES_USER_CAJ, STA_TIPO_CONT_CAJ, COD_TIPO_CAJ, COD_CHVE_CAJ) VALUES ('', 'X@GMAIL.COM', 'J', 'OUT', '')");
        ContatosSosActivity s = Robolectric.buildActivity(ContatosSosActivity.class, new Intent(app, ContatosSosActivity.class)).setup().get();
        assertEquals(0, ((ListView) s.findViewById(R.id.contatos_sos_lstContatos)).getAdapter().getCount());
        assertEquals("P", shadowOf(s).getNextStartedActivityForResult().intent.getStringExtra("modo_uso"));
    }

    /** Tests that switch the phone's language leave it as it was. */
    private final java.util.Locale idioma = java.util.Locale.getDefault();

    /**
     * JUnit builds a new instance for each test, so idioma holds the locale from before that
     * test's changes.
     */
    @org.junit.After
    public void idioma() {
        java.util.Locale.setDefault(idioma);
    }

    // --- buying with no contacts, a page's check finishing after a swipe

    @Test
    public void comprarSemContatosAbreACompra() {
        // With every contact deleted, the buy option opens CompraActivity directly.
        exec("DELETE FROM CAD_CONTATO_JIMI");
        OpcoesContatoActivity o = Robolectric.buildActivity(OpcoesContatoActivity.class, new Intent(app, OpcoesContatoActivity.class)).setup().get();
        shadowOf(o).clickMenuItem(R.id.action_opcoes_contato_comprar);
        assertEquals(CompraActivity.class.getName(), shadowOf(o).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void verificacaoDaPaginaAnteriorTerminaNaPropriaPagina() throws Exception {
        java.util.concurrent.CountDownLatch solta = new java.util.concurrent.CountDownLatch(1);
        java.util.concurrent.atomic.AtomicBoolean primeira = new java.util.concurrent.atomic.AtomicBoolean(true);
        // The interceptor holds only the first ver_aut.php request, for up to 20 seconds, until
        // the latch opens. AtomicBoolean keeps that hold to a single request across network
        // threads, and InterruptedException is wrapped because an interceptor may throw only
        // IOException.
        Conta.cliente().interceptors().add(c -> {
            if (c.request().httpUrl().encodedPath().endsWith("/ver_aut.php") && primeira.getAndSet(false)) {
                try {
                    solta.await(20, java.util.concurrent.TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new java.io.IOException(e);
                }
            }
            return c.proceed(c.request());
        });
        try {
            OpcoesContatoActivity o = Robolectric.buildActivity(OpcoesContatoActivity.class, new Intent(app, OpcoesContatoActivity.class)).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // Swiping to page 1 while page 0's check is held, then releasing it, makes that check
            // finish after the swipe.
            o.mViewPager.setCurrentItem(1, false);
            solta.countDown();
            View[] pag = new View[2];
            // Fragments are matched to pages by their POSITION argument rather than by list order.
            for (android.support.v4.app.Fragment fr : o.getSupportFragmentManager().getFragments())
                pag[fr.getArguments().getInt("POSITION")] = fr.getView();
            View p0 = pag[0], p1 = pag[1];
            Conta.esperar(() -> ((GridView) p0.findViewById(R.id.frag_opcoes_grid_view)).getAdapter() != null
                    && ((GridView) p1.findViewById(R.id.frag_opcoes_grid_view)).getAdapter() != null);
            // Page 0's own progress view hides and its content shows, so the late result landed on
            // the page that asked for it.
            assertEquals(View.GONE, p0.findViewById(R.id.frag_prg_contato).getVisibility());
            assertEquals(View.VISIBLE, p0.findViewById(R.id.frag_lnl_contato).getVisibility());
        } finally {
            // Conta.rede runs in finally, so it runs even when an assertion fails.
            Conta.rede();
        }
    }
}
