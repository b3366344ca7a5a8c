/*
 * Robolectric tests that feed server pushes through Conta.push into the push handler, then check
 * the local JIMI database, notifications, broadcasts and dialogs that result; later tests open the
 * management report screen. Each test starts from preparar with a newly activated account. Push
 * handling runs on a worker thread, so assertions wait through Conta.esperar, which pumps the main
 * looper until a condition holds or 20 s pass. The helpers botao and ultimoBroadcast press the
 * newest dialog's button and find the last broadcast sent with a given action.
 */
package net.telvovel.jimi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** Commands from the server (service-order fences, device commands, route deviation) and the management report. */
@RunWith(RobolectricTestRunner.class)
public class ComandosGestaoTest {
    /**
     * One-element JSON array of a service order; %s takes extra fields, either empty or a leading
     * comma plus NOME_CERCA and TIPO_CERCA, which replace the fence name and type stored from the
     * order.
     */
    private static final String OS = "[{\"LATITUDE_OS\":\"-23.55\",\"LONGITUDE_OS\":\"-46.63\",\"ENDERECO_OS\":\"RUA A, 10\","
            + "\"DIST_CERCA\":\"80\",\"CEL_ALERTA\":\"1199\",\"CONTATO_ALERTA\":\"ANA\",\"LOS_OS\":\"77\"%s}]";
    private Application app;
    private NotificationManager nm;

    @Before
    public void preparar() {
        // Clearing the started activities and services left over from activation means later
        // peekNext calls see only what the test itself triggered.
        app = RuntimeEnvironment.getApplication();
        nm = app.getSystemService(NotificationManager.class);
        Conta.ativada();
        shadowOf(app).clearNextStartedActivities();
        shadowOf(app).clearStartedServices();
    }

    // --- job 4: service-order fences (CercaReceiver), through the push handler

    @Test
    public void ordemDeServicoCriaCercaENotificacaoQueParaANavegacao() {
        // The seventh argument of Conta.push carries the action: INSERT creates the fence, DELETE
        // removes it.
        Conta.push("CENTRAL", "BSRV", String.format(OS, ""), "", "", "INSERT", "");
        Conta.esperar(() -> Conta.valor("SELECT COUNT(*) FROM HIS_PONTO_CONTATO_JIMI").equals("1"));
        // All columns are joined into one string: the name is "LOS:" plus LOS_OS, the description
        // is "SERVIÇO - " plus the address, DIST_CERCA 80 becomes the distance, and the alert
        // mobile and contact go into the two reserve columns.
        assertEquals("LOS:77|SERVIÇO - RUA A, 10|OS_SRV|80|S|1199|ANA", Conta.valor("SELECT NOM_PTO_PJI||'|'||DESC_PTO_PJI||'|'||COD_TIPO_PJI||'|'"
                + "||VLR_DSTC_PJI||'|'||STA_ATV_PJI||'|'||COD_COL_01_RESV_PJI||'|'||COD_COL_02_RESV_PJI FROM HIS_PONTO_CONTATO_JIMI"));
        // Notification id 11 is the navigation notice for this order type.
        Conta.esperar(() -> shadowOf(nm).getNotification(11) != null);
        Notification n = shadowOf(nm).getNotification(11);
        assertEquals("Navegando até a LOS: 77", shadowOf(n).getContentText().toString());
        // The notification's tap intent is kept and used twice, once per answer to the navigation
        // dialog.
        Intent toque = shadowOf(n.contentIntent).getSavedIntent();

        ListarPontosActivity tela = Robolectric.buildActivity(ListarPontosActivity.class, toque).setup().get();
        assertEquals("Navegação LOS: 77", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        // Negative leaves the fence in place, so the row count stays 1.
        botao(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(tela.isFinishing());
        assertEquals("1", Conta.valor("SELECT COUNT(*) FROM HIS_PONTO_CONTATO_JIMI"));

        tela = Robolectric.buildActivity(ListarPontosActivity.class, toque).setup().get();
        // Positive deletes the fence row, cancels notification 11 and broadcasts a DEL for LOS 77.
        botao(AlertDialog.BUTTON_POSITIVE);
        assertTrue(tela.isFinishing());
        assertEquals("0", Conta.valor("SELECT COUNT(*) FROM HIS_PONTO_CONTATO_JIMI"));
        assertNull(shadowOf(nm).getNotification(11));
        Intent del = ultimoBroadcast("net.telvovel.servico.ReceiverCerca");
        assertEquals("DEL|77", del.getStringExtra("tipo") + "|" + del.getStringExtra("los"));
    }

    @Test
    public void ordemDeServicoApagaCercaEOutroTipoNaoNotifica() {
        Conta.push("CENTRAL", "BSRV", String.format(OS, ""), "", "", "INSERT", "");
        Conta.esperar(() -> shadowOf(nm).getNotification(11) != null);
        // The same order with DELETE removes both the row and the notification.
        Conta.push("CENTRAL", "BSRV", String.format(OS, ""), "", "", "DELETE", "");
        Conta.esperar(() -> Conta.valor("SELECT COUNT(*) FROM HIS_PONTO_CONTATO_JIMI").equals("0"));
        Conta.esperar(() -> shadowOf(nm).getNotification(11) == null);

        // With TIPO_CERCA POS_SRV the fence is stored under the given name and type, and no
        // notification 11 follows.
        Conta.push("CENTRAL", "BSRV", String.format(OS, ",\"NOME_CERCA\":\"CLIENTE\",\"TIPO_CERCA\":\"POS_SRV\""), "", "", "INSERT", "");
        Conta.esperar(() -> "CLIENTE|POS_SRV".equals(Conta.valor("SELECT NOM_PTO_PJI||'|'||COD_TIPO_PJI FROM HIS_PONTO_CONTATO_JIMI")));
        assertNull(shadowOf(nm).getNotification(11));
    }

    // --- job 4: device commands (ComandoJimi)

    @Test
    public void comandoDoServidorLigaRastreioESincroniza() {
        // Device commands travel in the action field as NAME#VALUE; DISABLE and ENABLE flip
        // Globals.permiteRastreio.
        Conta.push("CENTRAL", "CMD", "", "", "", "GPS_PROVIDER#DISABLE", "");
        Conta.esperar(() -> !Globals.permiteRastreio);
        Conta.push("CENTRAL", "CMD", "", "", "", "GPS_PROVIDER#ENABLE", "");
        Conta.esperar(() -> Globals.permiteRastreio);

        // A pending coordinate is stored first, so SINC has something to send; afterwards both the
        // coordinate and message tables are expected to be empty.
        Geral.guardaCoordenadaEnvio(app, System.currentTimeMillis(), "-23.5", "-46.6", 0f, 90, 700, "G");
        Conta.push("CENTRAL", "CMD", "", "", "", "SINC", "");
        Conta.esperar(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(ServiceJimi.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("0", Conta.valor("SELECT COUNT(*) FROM HIS_COORD_ENVIO_JIMI"));
        assertEquals("0", Conta.valor("SELECT COUNT(*) FROM CAD_MENSAGEM_JIMI"));
    }

    @Test
    public void impressaoSemImpressoraRespondeErro() {
        // With no printer connector the print command cannot run; the reply goes to the action
        // named in intent_resp, here with status ERRO.
        Globals.mConnector = null;
        app.sendBroadcast(new Intent("net.telvovel.jimi.COMANDO").setPackage(app.getPackageName()).putExtra("command", "SEND_PRINT")
                .putExtra("pagina", "QUJD").putExtra("intent_resp", "teste.RESP_PRINT"));
        // Idling the main looper delivers the broadcast and its reply.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ERRO", ultimoBroadcast("teste.RESP_PRINT").getStringExtra("status"));
    }

    // --- job 4: route deviation (ComandoRota)

    @Test
    public void desvioDeRotaPerguntaEResponde() {
        // A route-deviation push whose text is "X" is only stored as a message; no screen opens
        // for it.
        Conta.push("CENTRAL@GMAIL.COM", "drot", "X", "", "", "R#1#-23.5#", "J77");
        Conta.esperar(() -> Conta.valor("SELECT COUNT(*) FROM CAD_MENSAGEM_JIMI").equals("1"));
        assertNull(shadowOf(app).getNextStartedActivity());

        Conta.push("CENTRAL@GMAIL.COM", "drot", "Saiu da rota", "", "", "R#1#-23.5#", "J77");
        // Text "Saiu da rota" opens ComandoRota and marks the message with S in
        // COD_COL_01_RESV_MJI; the chave extra holds NUM_IDEN_MJI.
        Conta.esperar(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent it = shadowOf(app).getNextStartedActivity();
        assertEquals(ComandoRota.class.getName(), it.getComponent().getClassName());
        String id = it.getStringExtra("chave");
        assertEquals("S", Conta.valor("SELECT COD_COL_01_RESV_MJI FROM CAD_MENSAGEM_JIMI WHERE NUM_IDEN_MJI = " + id));

        ComandoRota tela = Robolectric.buildActivity(ComandoRota.class, it).setup().get();
        assertEquals(app.getString(R.string.msg_conf_desvia_rota), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // Confirming clears the mark to an empty string and sends a drot reply to the sender whose
        // key is what follows "R#1#" in the action, here "-23.5#".
        botao(AlertDialog.BUTTON_POSITIVE);
        assertEquals("", Conta.valor("SELECT COD_COL_01_RESV_MJI FROM CAD_MENSAGEM_JIMI WHERE NUM_IDEN_MJI = " + id));
        Conta.esperar(() -> "CENTRAL@GMAIL.COM|-23.5#".equals(Conta.valor("SELECT NOM_USER_REC_MJI||'|'||NUM_CHVE_MJI FROM CAD_MENSAGEM_JIMI "
                + "WHERE COD_TIPO_MJI = 'drot' AND NOM_USER_ENV_MJI = '" + Globals.sUsuario + "'")));

        // A second opening answered No only closes the screen.
        tela = Robolectric.buildActivity(ComandoRota.class, it).setup().get();
        botao(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(tela.isFinishing());
    }

    // --- job 5: the management report (ver_lic_lista.php is a licence check: the server refuses)

    @Test
    public void relatorioSemLicencaAvisaEFecha() {
        // A stored contact before opening; the licence check refuses, so a dialog that cannot be
        // cancelled appears and its OK button closes the screen.
        contato();
        GestaoActivity tela = gestao();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(shadowOf(d).isCancelable());
        botao(AlertDialog.BUTTON_POSITIVE);
        assertTrue(tela.isFinishing());
    }

    @Test
    public void relatorioDosContatosEscolhidosAbreOPdf() throws Exception {
        GestaoActivity tela = gestao();
        darLista(tela);
        ((DatePicker) tela.findViewById(R.id.gestao_data)).updateDate(2024, 0, 15);
        tela.findViewById(R.id.gestao_chk_todos).performClick();
        shadowOf(tela).clickMenuItem(R.id.action_gestao_gerar);
        Conta.esperar(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent ver = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + "|application/pdf|net.telvovel.jimi.fileprovider", ver.getAction() + "|" + ver.getType() + "|" + ver.getData().getAuthority());
        assertTrue((ver.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The PDF lies in Relatorios_DJIMI on external storage under the file name that ends the
        // FileProvider URI.
        File pdf = new File(android.os.Environment.getExternalStorageDirectory(), "Relatorios_DJIMI/" + ver.getData().getLastPathSegment());
        String texto = new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1");
        assertTrue(texto, texto.contains("Relatorio de gestao - 15/01/2024") && texto.contains("(Amigo \\(AMIGO@GMAIL.COM\\))"));
    }

    @Test
    public void relatorioSemEscolhaAvisaEGrupoVazioSoLimpaALista() throws Exception {
        SQLiteDatabase db = app.openOrCreateDatabase("JIMI", 0, null);
        // A group with no members, to be chosen below.
        db.execSQL("INSERT INTO CAD_GRUPO_JIMI (DES_GRU_CGJ) VALUES (?)", new Object[]{"EQUIPE"});
        db.close();
        GestaoActivity tela = gestao();
        darLista(tela);
        // With no contact ticked, generating only shows a toast.
        shadowOf(tela).clickMenuItem(R.id.action_gestao_gerar);
        assertEquals(app.getString(R.string.msg_sel_cont_rel), ShadowToast.getTextOfLatestToast());

        int dialogos = ShadowDialog.getShownDialogs().size();
        shadowOf(tela).clickMenuItem(R.id.action_gestao_grupos);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList(app.getString(R.string.txt_todos_contatos), "EQUIPE"), Arrays.asList(shadowOf(d).getItems()));
        // Item 0 is "all contacts"; item 1 is the empty group EQUIPE, which leaves the list
        // without an adapter.
        shadowOf(d).clickOnItem(1);
        ListView lista = tela.findViewById(R.id.gestao_listview);
        Conta.esperar(() -> lista.getAdapter() == null);
        assertEquals(dialogos + 2, ShadowDialog.getShownDialogs().size());  // the group chooser and the progress dialog
        assertFalse(tela.isFinishing());
    }

    // --- helpers

    private GestaoActivity gestao() {
        // Opening the screen starts the licence check; the helper waits until its refusal message
        // is showing.
        GestaoActivity tela = Robolectric.buildActivity(GestaoActivity.class, new Intent(app, GestaoActivity.class)).setup().get();
        // String.valueOf keeps a dialog with no message from throwing while the wait polls.
        Conta.esperar(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && app.getString(R.string.msg_sem_compartilhado)
                .equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
        return tela;
    }

    /** Test code only: the shared-contact list that the licence check would have given, shown as the screen shows it. */
    private static void darLista(GestaoActivity tela) throws Exception {
        // The refusal dialog is dismissed, then the private objList is filled and displayListView
        // runs by reflection, since the refused check leaves the list empty.
        ShadowDialog.getLatestDialog().dismiss();
        Field f = GestaoActivity.class.getDeclaredField("objList");
        f.setAccessible(true);
        f.set(tela, new ArrayList<>(Arrays.asList(new ObjCompartilha("AMIGO@GMAIL.COM", "Amigo", "J900", "D900", "CMP", "", "", false))));
        Method m = GestaoActivity.class.getDeclaredMethod("displayListView");
        m.setAccessible(true);
        m.invoke(tela);
    }

    private void contato() {
        // The contact row uses the same name, account and codes as the list entry in darLista.
        ContentValues cv = new ContentValues();
        cv.put("NOM_APEL_USER_CJI", "AMIGO@GMAIL.COM");
        cv.put("NOM_USER_CJI", "Amigo");
        cv.put("COD_IMEI_CJI", "J900");
        cv.put("DES_DIR_CJI", "D900");
        SQLiteDatabase db = app.openOrCreateDatabase("JIMI", 0, null);
        db.insert("CAD_CONTATO_JIMI", null, cv);
        db.close();
    }

    private Intent ultimoBroadcast(String acao) {
        Intent r = null;
        // Scans every broadcast and keeps the last one with the action; returns null when none
        // matches.
        for (Intent i : shadowOf(app).getBroadcastIntents()) if (acao.equals(i.getAction())) r = i;
        return r;
    }

    private static void botao(int qual) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(qual).performClick();
        // Idling runs the click's posted work, such as dismissing the dialog or finishing the
        // activity, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
