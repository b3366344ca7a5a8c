/*
 * Robolectric tests that open ContatosActivity the way the app does and then check what it shows
 * and does. The activity is opened in list mode "C", in send mode "E", or from a shared
 * ACTION_SEND intent. Each test reads the list adapter, the alert dialogs, the toasts, the started
 * intents, the database rows and the server's answers. The helpers chain together for each step.
 * menu or pesquisar opens an AlertDialog, escolher picks an item by its text, and sim presses the
 * positive button. Each of these idles the main looper so the next dialog or toast appears. contas
 * sets up two accounts before every test: eu is the activated one and outro is the contact under
 * test.
 */
package net.telvovel.jimi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;

/** Contacts list, search and add, a contact's actions, send mode and share sheet (ContatosActivity). */
@RunWith(RobolectricTestRunner.class)
public class ContatosTest {
    /**
     * Comes from the static app(), so every test instance reads the application Robolectric built
     * for that test.
     */
    private final Application app = app();
    private String eu, outro;

    @Before
    public void contas() {
        // eu becomes the signed-in account. Started activities are cleared so that
        // getNextStartedActivity later only returns what this test started.
        eu = Conta.ativada();
        outro = Conta.outra();
        shadowOf(app).clearNextStartedActivities();
    }

    @Test
    public void listaMostraContatoEFiltra() throws Exception {
        // The profile is written before the contact is added, so the row can show its name and
        // phone.
        Conta.perfil(outro, "Maria Souza", "11999990000");
        Geral.adicionaContato(app, outro, "", "", true);
        ContatosActivity t = abrir(principal());
        View l = linha(t, 0);
        assertEquals(outro, texto(l, R.id.amigos_txtApelido));
        assertEquals("Maria Souza", texto(l, R.id.amigos_txtNome));
        assertEquals("11999990000", texto(l, R.id.amigos_txtTelefone));
        // The row's picture must be a BitmapDrawable, or the cast fails; its bitmap is expected to
        // be 7 pixels wide.
        assertEquals(7, ((BitmapDrawable) ((ImageView) l.findViewById(R.id.amigos_imgAmigo)).getDrawable()).getBitmap().getWidth());

        EditText filtro = t.findViewById(R.id.amigos_txtTexto);
        // The filter matches on the name column: "Souza" keeps the one row and "Pedro" keeps none.
        filtro.setText("Souza");
        assertEquals(1, total(t));
        filtro.setText("Pedro");
        assertEquals(0, total(t));
        // The text filter is cleared so that each menu filter below starts from the full list.
        filtro.setText("");
        // Each pair is a filter menu id and the row count expected for one unblocked contact that
        // holds no authorisation. Blocked, released and permits give 0 rows; not released, not
        // permitted and all give 1.
        int[][] menus = {{R.id.action_contato_bloqueado, 0}, {R.id.action_contato_nao_liberado_ver_trajeto, 1},
                {R.id.action_contato_liberado_ver_trajeto, 0}, {R.id.action_contato_permite_ver_trajeto, 0},
                {R.id.action_contato_nao_permite_ver_trajeto, 1}, {R.id.action_contato_todos, 1}};
        for (int[] m : menus) {
            shadowOf(t).clickMenuItem(m[0]);
            assertEquals(m[1], total(t));
        }
        shadowOf(t).clickMenuItem(R.id.action_contato_ajuda);
        // The help item starts a screen whose "doc" extra names the page for this list.
        assertEquals("contatos.php", shadowOf(t).getNextStartedActivity().getStringExtra("doc"));
        shadowOf(t).clickMenuItem(R.id.action_contatos_comprar);
        assertEquals(CompraActivity.class.getName(), shadowOf(t).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pesquisaAdicionaContatoEBaixaFoto() throws Exception {
        Conta.perfil(outro, "Maria Souza", "11999990000");
        ContatosActivity t = abrir(principal());
        EditText txt = t.findViewById(R.id.amigos_txtTexto);
        // A three-letter term is turned down at once with the txt_contato_digitos toast, before
        // any search.
        txt.setText("abc");
        t.findViewById(R.id.amigos_btnLocal).performClick();
        assertEquals(txt(R.string.txt_contato_digitos), ShadowToast.getTextOfLatestToast());
        // A term that matches no account gives the not-found toast. The test waits for it because
        // the search replies later.
        txt.setText("ZZZZ9999");
        t.findViewById(R.id.amigos_btnLocal).performClick();
        esperarToast(R.string.msg_contato_nao_encontrado);

        // pesquisar types the first 13 characters of outro.
        AlertDialog achados = pesquisar(t, outro);
        // The only item is the account with "@GMAIL.COM" removed, then a newline, then the profile
        // name.
        assertEquals(Arrays.asList(outro.replace("@GMAIL.COM", "") + "\nMaria Souza"), Arrays.asList(shadowOf(achados).getItems()));
        shadowOf(achados).clickOnItem(0);
        // Choosing the found account finishes the list before the profile screen's intent can be
        // read.
        Conta.esperar(t::isFinishing);
        Intent perfil = shadowOf(t).getNextStartedActivity();
        assertEquals(PerfilContatoActivity.class.getName(), perfil.getComponent().getClassName());
        // The profile opens flagged as a new contact "S" and without the options screen, and
        // Globals.sContatoPerfil holds the account.
        assertEquals("S", perfil.getStringExtra("novo_contato"));
        assertFalse(perfil.getBooleanExtra("tela_opcoes", true));
        assertEquals(outro, Globals.sContatoPerfil);
        assertEquals("Maria Souza", Conta.valor("SELECT NOM_USER_CJI FROM CAD_CONTATO_JIMI WHERE NOM_APEL_USER_CJI = ?", outro));
        // verificaImg no longer answers "N" for the contact's folder under Globals._path, so the
        // photo was written there.
        assertNotEquals("N", Geral.verificaImg(Globals._path + ".telvovel/jimi/" + outro + "/", outro));
    }

    @Test
    public void menuDoContatoControlesEnviaSolicitaEExclui() {
        Geral.adicionaContato(app, outro, "", "", false);
        ContatosActivity t = abrir(principal());
        // The menu is read from row 0's dialog and the item is found by its text.
        escolher(menu(t), R.string.txt_controles);
        Intent op = shadowOf(t).getNextStartedActivity();
        assertEquals(OpcoesContatoActivity.class.getName(), op.getComponent().getClassName());
        assertEquals(outro, op.getStringExtra("apel_contato"));

        // After the confirm, sending the contact opens send mode with the same three extras that
        // envio builds: "E", "cnt" and the key.
        escolher(menu(t), R.string.txt_enviar_contato);
        sim(dialogo());
        Intent envio = shadowOf(t).getNextStartedActivity();
        assertEquals(Arrays.asList("E", "cnt", outro), Arrays.asList(envio.getStringExtra("modo_uso"), envio.getStringExtra("tipo"), envio.getStringExtra("chve")));

        escolher(menu(t), R.string.txt_solic_autoriza);
        sim(dialogo());
        esperarToast(R.string.txt_msg_solic_enviada);

        // Deleting removes the row from the adapter and from CAD_CONTATO_JIMI, so the query
        // returns null.
        escolher(menu(t), R.string.txt_excluir);
        sim(dialogo());
        esperarToast(R.string.txt_msg_cnv_rst4);
        assertEquals(0, total(t));
        assertNull(Conta.valor("SELECT NOM_APEL_USER_CJI FROM CAD_CONTATO_JIMI"));
    }

    @Test
    public void concedeERevogaRastreioComSenha() {
        Geral.adicionaContato(app, outro, "", "", false);
        ContatosActivity t = abrir(principal());
        // Confirming the authorisation question opens the password dialog, which is read as the
        // latest dialog.
        escolher(menu(t), R.string.txt_autorizar_localizacao);
        sim(dialogo());
        Dialog senha = ShadowDialog.getLatestDialog();
        ((EditText) senha.findViewById(R.id.senha_permiss_cad_edt_senha)).setText("1234");
        ((EditText) senha.findViewById(R.id.senha_permiss_cad_edt_senha_conf)).setText("4321");
        // "1234" against "4321" fails the confirmation with msg_senha_conf, and the same dialog
        // stays open for the retry.
        senha.findViewById(R.id.senha_permiss_cad_btnConfirma).performClick();
        assertEquals(txt(R.string.msg_senha_conf), ShadowToast.getTextOfLatestToast());
        ((EditText) senha.findViewById(R.id.senha_permiss_cad_edt_senha_conf)).setText("1234");
        senha.findViewById(R.id.senha_permiss_cad_btnConfirma).performClick();
        assertEquals(txt(R.string.txt_msg_lib_loc_cont), shadowOf(dialogo()).getMessage().toString());
        // A grant stores "S", keeps the password in COD_COL_01_RESV_CJI, and queues an 'aut'
        // message to outro with STA_ERR_MJI "N".
        assertEquals("S", Conta.valor("SELECT STA_AUTO_LOC_CJI FROM CAD_CONTATO_JIMI"));
        assertEquals("1234", Conta.valor("SELECT COD_COL_01_RESV_CJI FROM CAD_CONTATO_JIMI"));
        assertEquals("N", Conta.valor("SELECT STA_ERR_MJI FROM CAD_MENSAGEM_JIMI WHERE COD_TIPO_MJI = 'aut' AND NOM_USER_REC_MJI = ?", outro));
        assertTrue(outroMeVe());

        // Revoking asks for the stored password; "0000" is refused with txt_senha_invalida.
        escolher(menu(t), R.string.txt_bloquear_localizacao);
        sim(dialogo());
        Dialog confere = ShadowDialog.getLatestDialog();
        ((EditText) confere.findViewById(R.id.senha_permiss_edt_senha)).setText("0000");
        confere.findViewById(R.id.senha_permiss_btnConfirma).performClick();
        assertEquals(txt(R.string.txt_senha_invalida), ShadowToast.getTextOfLatestToast());
        ((EditText) confere.findViewById(R.id.senha_permiss_edt_senha)).setText("1234");
        confere.findViewById(R.id.senha_permiss_btnConfirma).performClick();
        esperarToast(R.string.txt_msg_blq_loc_cont);
        // A revoke clears the status to an empty string, not to null.
        assertEquals("", Conta.valor("SELECT STA_AUTO_LOC_CJI FROM CAD_CONTATO_JIMI"));
        assertFalse(outroMeVe());
    }

    @Test
    public void concedeSemSenhaEBloqueiaDesbloqueia() {
        Geral.adicionaContato(app, outro, "", "", false);
        ContatosActivity t = abrir(principal());
        escolher(menu(t), R.string.txt_autorizar_localizacao);
        // The negative answer grants without a password; the bare dialogo() then waits for the
        // follow-up alert.
        dialogo().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        dialogo();
        assertTrue(outroMeVe());
        assertNull(Conta.valor("SELECT COD_COL_01_RESV_CJI FROM CAD_CONTATO_JIMI"));

        // Blocking hides the row from the default list, and the server answers outro's messages
        // with BLQ.
        escolher(menu(t), R.string.txt_bloquear);
        sim(dialogo());
        esperarToast(R.string.txt_msg_blq_loc_cont);
        assertEquals(0, total(t));
        assertEquals("BLQ", mensagemDoOutro());
        assertFalse(outroMeVe());
        // out of the list, so the search offers it again, and adding it says it exists
        shadowOf(pesquisar(t, outro)).clickOnItem(0);
        assertEquals(txt(R.string.msg_cont_existe), shadowOf(dialogo()).getMessage().toString());

        // Only the blocked filter shows the row. Once unblocked, the row leaves that filter, so
        // the test waits for the count to reach 0.
        shadowOf(t).clickMenuItem(R.id.action_contato_bloqueado);
        escolher(menu(t), R.string.txt_desbloquear);
        sim(dialogo());
        Conta.esperar(() -> total(t) == 0);
        shadowOf(t).clickMenuItem(R.id.action_contato_todos);
        assertEquals(1, total(t));
        assertEquals("OK", mensagemDoOutro());
    }

    @Test
    public void autorizacaoDoContatoPorPushEntraNoFiltroComOlho() {
        Geral.adicionaContato(app, outro, "", "", false);
        // A simulated 'aut' push from outro. The test waits until its device code is stored in
        // COD_IMEI_AGRUD_CJI before opening the list.
        Conta.push(outro, "aut", "", "", "", "", "359000000000001");
        Conta.esperar(() -> "359000000000001".equals(Conta.valor("SELECT COD_IMEI_AGRUD_CJI FROM CAD_CONTATO_JIMI")));
        ContatosActivity t = abrir(principal());
        // The filter menu is inflated into a PopupMenu only to read its item title.
        Menu filtros = new PopupMenu(t, t.findViewById(R.id.amigos_lstAmigos)).getMenu();
        t.getMenuInflater().inflate(R.menu.menu_contatos, filtros);
        assertEquals("Liberaram o trajeto", filtros.findItem(R.id.action_contato_permite_ver_trajeto).getTitle().toString());
        shadowOf(t).clickMenuItem(R.id.action_contato_permite_ver_trajeto);
        assertEquals(1, total(t));
        // A contact who allowed tracking shows the eye icon, and its menu no longer offers the
        // request for authorisation.
        assertEquals(View.VISIBLE, linha(t, 0).findViewById(R.id.amigos_img_olho_grupo).getVisibility());
        assertFalse(Arrays.asList(shadowOf(menu(t)).getItems()).contains(txt(R.string.txt_solic_autoriza)));

        // A 'blq' push clears both the date and the device code, so the contact moves from
        // "permits" to "does not permit".
        Conta.push(outro, "blq", "", "", "", "", "359000000000001");
        Conta.esperar(() -> Conta.valor("SELECT DTA_AGRUD_CJI FROM CAD_CONTATO_JIMI") == null
                && Conta.valor("SELECT COD_IMEI_AGRUD_CJI FROM CAD_CONTATO_JIMI") == null);
        shadowOf(t).clickMenuItem(R.id.action_contato_permite_ver_trajeto);
        assertEquals(0, total(t));
        shadowOf(t).clickMenuItem(R.id.action_contato_nao_permite_ver_trajeto);
        assertEquals(View.GONE, linha(t, 0).findViewById(R.id.amigos_img_olho_grupo).getVisibility());
        assertTrue(Arrays.asList(shadowOf(menu(t)).getItems()).contains(txt(R.string.txt_solic_autoriza)));
    }

    @Test
    public void modoEnvioMensagemEContato() {
        // A third account lets the send mode show one contact being sent and another as the
        // addressee.
        String terceiro = Conta.outra();
        Geral.adicionaContato(app, outro, "", "", false);
        Geral.adicionaContato(app, terceiro, "", "", false);
        // a new message (MensagensActivity)
        ContatosActivity t = abrir(envio("", ""));
        assertEquals(View.VISIBLE, t.findViewById(R.id.amigos_txtEscolha).getVisibility());
        assertEquals(2, total(t));
        // Tapping a contact opens VisualizaMsgActivity and stores the nickname in
        // Globals.sVMsgApel.
        assertEquals(VisualizaMsgActivity.class.getName(), tocar(t, outro).getComponent().getClassName());
        assertEquals(outro, Globals.sVMsgApel);
        // the contact being sent is not offered as the addressee
        t = abrir(envio("cnt", terceiro));
        assertEquals(1, total(t));
        // The single row is outro. Tapping it sends terceiro's card, shows txt_msg_contato_enviado
        // and finishes the list.
        linha(t, 0).performClick();
        esperarToast(R.string.txt_msg_contato_enviado);
        assertTrue(t.isFinishing());
    }

    @Test
    public void compartilhaTextoEArquivoConformeARede() throws Exception {
        Geral.adicionaContato(app, outro, "", "", false);
        Intent texto = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Olá");
        // The manifest must route a plain-text ACTION_SEND to this activity. Picking a contact
        // then passes the text after a "TEXT#LBR#" prefix.
        assertEquals(ContatosActivity.class.getName(), app.getPackageManager().resolveActivity(texto, 0).activityInfo.name);
        assertEquals("TEXT#LBR#Olá", tocar(abrir(texto), outro).getStringExtra("anexo"));

        File arq = new File(app.getCacheDir(), "video.mp4");
        try (RandomAccessFile f = new RandomAccessFile(arq, "rw")) {
            // setLength makes a 600 KiB (614400-byte) file without writing any content.
            f.setLength(600 * 1024);
        }
        Intent arquivo = new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(arq));
        rede(ConnectivityManager.TYPE_WIFI);
        // On Wi-Fi the file's path itself is passed on as "anexo".
        assertEquals(arq.getPath(), tocar(abrir(arquivo), outro).getStringExtra("anexo"));
        rede(ConnectivityManager.TYPE_MOBILE);
        // On mobile the 614400-byte file exceeds the 524288-byte limit in the toast, so the
        // activity finishes at once and picks nothing.
        assertTrue(abrir(arquivo).isFinishing());
        assertEquals(txt(R.string.txt_limite_anx).replace("#LIM_ARQ#", "524288").replace("#TIPO_CON#", "2G/3G"),
                ShadowToast.getTextOfLatestToast());
    }

    /**
     * Replaces the active network with a connected one of the given ConnectivityManager type.
     */
    private void rede(int tipo) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, tipo, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Has the other user's phone our permission to track us (the server's answer to them). */
    private boolean outroMeVe() {
        // The param is "LBR##" followed by outro, "##", eu and "#"; any answer that begins with
        // "S#" counts as permission.
        return Conta.servidor("ver_aut.php", "param", "LBR##" + outro + "##" + eu + "#").startsWith("S#");
    }

    /** The other user writes to us: BLQ while we block them. */
    private String mensagemDoOutro() {
        // The reply string is returned as the server gives it; the tests compare it with "BLQ" or
        // "OK".
        return Conta.servidor("envia_mensagem.php", "orig", outro, "dest", eu, "tipo", "msg", "desc", "b2k=");
    }

    private static AlertDialog menu(ContatosActivity t) {
        // The current latest dialog is remembered so that dialogo waits for a newer one instead of
        // returning a stale menu.
        Dialog antes = ShadowDialog.getLatestDialog();
        linha(t, 0).performClick();
        return dialogo(antes);
    }

    private static AlertDialog pesquisar(ContatosActivity t, String conta) {
        Dialog antes = ShadowDialog.getLatestDialog();
        ((EditText) t.findViewById(R.id.amigos_txtTexto)).setText(conta.substring(0, 13));
        t.findViewById(R.id.amigos_btnLocal).performClick();
        return dialogo(antes);
    }

    private static Intent envio(String tipo, String chve) {
        return new Intent(app(), ContatosActivity.class).putExtra("modo_uso", "E").putExtra("tipo", tipo).putExtra("chve", chve).putExtra("grupo", "");
    }

    // --- shared with GruposOpcoesTest

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static ContatosActivity abrir(Intent i) {
        // setup() takes the activity through create, start and resume until it is visible, so its
        // views and list are filled.
        return Robolectric.buildActivity(ContatosActivity.class, i).setup().get();
    }

    /** As MainScreenActivity opens the list. */
    static Intent principal() {
        return new Intent(app(), ContatosActivity.class).putExtra("modo_uso", "C").putExtra("grupo", "");
    }

    /**
     * Builds a fresh row view from the adapter with no view to reuse, so it reflects the adapter's
     * current data and filter.
     */
    static View linha(ContatosActivity t, int i) {
        ListView l = t.findViewById(R.id.amigos_lstAmigos);
        return l.getAdapter().getView(i, null, l);
    }

    static int total(ContatosActivity t) {
        // Counts rows after the text or menu filter, not the stored contacts.
        return ((ListView) t.findViewById(R.id.amigos_lstAmigos)).getAdapter().getCount();
    }

    static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Taps the row of that nickname (send or pick mode); returns the screen it opens. */
    static Intent tocar(ContatosActivity t, String conta) {
        for (int i = 0; i < total(t); i++) {
            View l = linha(t, i);
            if (texto(l, R.id.amigos_txtApelido).equals(conta)) {
                l.performClick();
                assertTrue(t.isFinishing());
                return shadowOf(t).getNextStartedActivity();
            }
        }
        throw new AssertionError(conta + " não está na lista");
    }

    static AlertDialog dialogo() {
        return dialogo(null);
    }

    /** The newest alert on screen (progress dialogs aside), other than antes. */
    static AlertDialog dialogo(Dialog antes) {
        Conta.esperar(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != antes && d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing();
        });
        // The latest dialog is read again after the wait. A dialog opened in between would be
        // returned instead.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void escolher(AlertDialog d, int item) {
        // The item is looked up by its resource text. A missing item fails with that text before
        // any click, and the looper is idled so the click's handlers run.
        int i = Arrays.asList(shadowOf(d).getItems()).indexOf(txt(item));
        assertTrue(txt(item) + " fora do menu", i >= 0);
        shadowOf(d).clickOnItem(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void sim(AlertDialog d) {
        // Idling after the click lets the dialog's work post its toast or next dialog.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void esperarToast(int id) {
        // Waits until the most recent toast equals the string; older toasts with the same text
        // also satisfy it.
        Conta.esperar(() -> txt(id).equals(ShadowToast.getTextOfLatestToast()));
    }

    static String txt(int id) {
        return app().getString(id);
    }

    // --- search reply, database handle and the users list

    /** Until Conta.rede(): the script's reply to the app is corpo. */
    private static void responder(String script, String corpo) throws Exception {
        Conta.cliente().interceptors().add(c -> {
            com.squareup.okhttp.Response r = c.proceed(c.request());
            if (!c.request().httpUrl().encodedPath().endsWith("/" + script)) return r;
            return r.newBuilder().body(com.squareup.okhttp.ResponseBody.create(null, corpo)).build();
        });
    }

    @Test
    public void pesquisaComRespostaIncompletaNaoEncontra() throws Exception {
        // A reply of just "OK", with no fields after it, must give the not-found toast.
        responder("pesquisa_contato.php", "OK");
        try {
            ContatosActivity t = abrir(principal());
            ((EditText) t.findViewById(R.id.amigos_txtTexto)).setText("ZZZZ9999");
            t.findViewById(R.id.amigos_btnLocal).performClick();
            esperarToast(R.string.msg_contato_nao_encontrado);
        } finally {
            Conta.rede();
        }
    }

    @Test
    public void filtroUsaAMesmaBaseAberta() throws Exception {
        Geral.adicionaContato(app, outro, "", "", false);
        ContatosActivity t = abrir(principal());
        // myDB is read by reflection. After the filter changes again, it must be either the same
        // object or the earlier handle must be closed.
        java.lang.reflect.Field f = ContatosActivity.class.getDeclaredField("myDB");
        f.setAccessible(true);
        EditText filtro = t.findViewById(R.id.amigos_txtTexto);
        filtro.setText("T");
        android.database.sqlite.SQLiteDatabase antes = (android.database.sqlite.SQLiteDatabase) f.get(t);
        filtro.setText("TX");
        assertTrue(f.get(t) == antes || !antes.isOpen());
    }

    @Test
    public void filtroDaListaDeUsuariosMostraAsLinhas() throws Exception {
        // The user type is saved as "E" before the activity opens, so the user-list option can be
        // chosen.
        SettingsHelper.saveTipoUsu(app, "E");
        // One user line in the fields the list script returns, rows separated by "|" after
        // "OK#1|".
        responder("lista_usu_sis.php", "OK#1|" + outro + "|Maria Souza|11999990000|-");
        try {
            ContatosActivity t = abrir(principal());
            t.findViewById(R.id.amigos_rb_usuarios).performClick();
            Conta.esperar(() -> total(t) == 1);
            ((EditText) t.findViewById(R.id.amigos_txtTexto)).setText("a");
            // The text filter posts its work to the main looper, so the test idles before reading
            // row 0 and its picture.
            shadowOf(Looper.getMainLooper()).idle();
            View l = linha(t, 0);
            assertEquals(outro, texto(l, R.id.amigos_txtApelido));
            assertNotNull(((ImageView) l.findViewById(R.id.amigos_imgAmigo)).getDrawable());
        } finally {
            Conta.rede();
        }
    }
}
