package net.telvovel.jimi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.firebase.iid.FirebaseInstanceId;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The home-screen widget, the push messages and the push token. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetPushTest.Lancador.class)
public class WidgetPushTest {

    /**
     * Stands in for the system's widget service, which Robolectric lacks: an update for the provider goes to each of its widgets;
     * a partial update changes only what it holds on each widget's views.
     */
    @Implements(AppWidgetManager.class)
    public static class Lancador extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provedor, RemoteViews vistas) {
            updateAppWidget(getAppWidgetIds(provedor), vistas);
        }

        @Implementation
        protected void partiallyUpdateAppWidget(int[] ids, RemoteViews vistas) {
            for (int id : ids) vistas.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
        }
    }

    private Application app;

    @Before
    @After
    public void preparar() {
        app = RuntimeEnvironment.getApplication();
        if (Globals.tmEnvioSOS != null) Globals.tmEnvioSOS.cancel();
        if (Globals.tmEnvioSosCerca != null) Globals.tmEnvioSosCerca.cancel();
        Globals.sosAtivo = Globals.sosCercaAtivo = false;
        Globals.totEnvioMSG = Globals.contEnvioSos = 0;
    }

    private View widget() {
        AppWidgetManager awm = AppWidgetManager.getInstance(app);
        return shadowOf(awm).getViewFor(shadowOf(awm).createWidget(JimiWidget.class, R.layout.widget));
    }

    private static int icone(View w, int id) {
        return shadowOf(((ImageView) w.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String texto(View w) {
        return ((TextView) w.findViewById(R.id.widget_sos_txt_msg)).getText().toString();
    }

    private void clicar(View w, int id) {
        w.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An SOS contact, saved as ContatosSosActivity saves it, whose device is registered on the server. */
    private void contatoSOS() {
        String outro = Conta.nova();
        FundoTest.outroAparelho(app, outro);
        SQLiteDatabase db = app.openOrCreateDatabase("JIMI", 0, null);
        db.execSQL("INSERT INTO CAD_CONTATO_ALERTA_JIMI (NOM_USER_CAJ, DES_USER_CAJ, STA_TIPO_CONT_CAJ, COD_TIPO_CAJ, COD_CHVE_CAJ) " +
                "VALUES (?, ?, ?, 'SOS', '')", new Object[]{"Outro", outro, "S"});
        db.close();
    }

    // Job 5: the SOS point button turns the point on at the current position and off again.
    @Test
    public void widgetLigaEDesligaPontoSOS() {
        Conta.ativada();
        contatoSOS();
        Globals.v_latitude = "-23.5";
        Globals.v_longitude = "-46.6";
        View w = widget();
        assertEquals(R.drawable.ic_cerca_sos_in, icone(w, R.id.widget_sos_btnponto));
        clicar(w, R.id.widget_sos_btnponto);
        assertEquals(app.getString(R.string.txt_msg_pto_sos_at), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_cerca_sos_at, icone(w, R.id.widget_sos_btnponto));
        assertTrue(Geral.verPontoSOS(app));
        assertTrue(Globals.sosCercaAtivo);
        clicar(w, R.id.widget_sos_btnponto);
        assertEquals(app.getString(R.string.txt_msg_pto_sos_in), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_cerca_sos_in, icone(w, R.id.widget_sos_btnponto));
        assertFalse(Geral.verPontoSOS(app));
        assertFalse(Globals.sosCercaAtivo);
    }

    // Job 5: the siren sends the SOS to the SOS contacts; the count shows on the widget; a second press stops it.
    @Test
    public void widgetSireneEnviaSOSEContaMensagens() {
        Conta.ativada();
        contatoSOS();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_ativa_sos", true).commit();
        View w = widget();
        assertEquals(app.getString(R.string.txt_qtd_msg).replace("#QTD#", "0"), texto(w));
        clicar(w, R.id.widget_sos_btnsos);
        assertEquals(R.drawable.ic_sirene_at, icone(w, R.id.widget_sos_btnsos));
        Conta.esperar(() -> Globals.totEnvioMSG == 1);
        assertTrue(Globals.sosAtivo);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, JimiWidget.class).putExtra(
                AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(app).getAppWidgetIds(new ComponentName(app, JimiWidget.class))));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.txt_qtd_msg).replace("#QTD#", "1"), texto(w));
        clicar(w, R.id.widget_sos_btnsos);
        assertFalse(Globals.sosAtivo);
        assertEquals(R.drawable.ic_sirene_in, icone(w, R.id.widget_sos_btnsos));
        assertEquals(app.getString(R.string.txt_qtd_msg).replace("#QTD#", "0"), texto(w));
    }

    // With SOS off in the settings the siren only tells so; the settings button opens the quick settings.
    @Test
    public void widgetSemSOSAvisaEConfiguracaoAbre() {
        View w = widget();
        clicar(w, R.id.widget_sos_btnsos);
        assertEquals(app.getString(R.string.txt_msg_sem_sos), ShadowToast.getTextOfLatestToast());
        assertFalse(Globals.sosAtivo);
        assertEquals(R.drawable.ic_sirene_in, icone(w, R.id.widget_sos_btnsos));
        clicar(w, R.id.widget_sos_btnconfig);
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Configura.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getBooleanExtra("expressa", false));
    }

    /** A push as the server relays a message (envia_mensagem.php): its text Base64-encoded. */
    private Intent push(String tipo, String texto, String chave) {
        return new Intent(app, FirebaseMessagingService.class).putExtra("chv", "ICOMSG").putExtra("orig", "AMIGO@GMAIL.COM")
                .putExtra("tipo", tipo).putExtra("data", "18122026101500").putExtra("anexo", "").putExtra("lat", "-23.5")
                .putExtra("lng", "-46.6").putExtra("desc", java.util.Base64.getEncoder().encodeToString(texto.getBytes()))
                .putExtra("chve", chave).putExtra("gcmid", "J1").putExtra("idmo", "-");
    }

    /** Starts the push service as Firebase does; returns the broadcast with this action. */
    private Intent receber(Intent push, String acao) {
        FundoTest.executar(FirebaseMessagingService.class, push);
        assertNotNull(acao, difundido(acao));
        return difundido(acao);
    }

    private Intent difundido(String acao) {
        for (Intent i : shadowOf(app).getBroadcastIntents()) if (acao.equals(i.getAction())) return i;
        return null;
    }

    // Job 7: the company apps' types go out as their broadcasts, with the message text.
    @Test
    public void pushDasEmpresasViraBroadcast() {
        String[][] casos = {{"BSRV", "net.telvovel.ReceiverAtendimento", "chave"}, {"MSRV", "net.telvovel.servico.ReceiverMsg", "data"},
                {"DMED", "net.telvovel.medicao.ReceiverMsg", "data"}, {"MIUR", "br.com.telvovel.iuris.ReceiverMsg", "data"},
                {"MPLV", "br.com.telvovel.plugview.ReceiverMsg", "data"}};
        for (String[] c : casos) {
            Intent b = receber(push(c[0], "texto " + c[0], "K1"), c[1]);
            assertEquals("texto " + c[0], b.getStringExtra(c[2]));
        }
        Intent msrv = difundido("net.telvovel.servico.ReceiverMsg");
        assertEquals("K1", msrv.getStringExtra("chve"));
        assertTrue(msrv.getBooleanExtra("producao", false));
        for (String tipo : new String[]{"GSA", "GGS"}) {
            shadowOf(app).clearBroadcastIntents();
            Intent b = receber(push(tipo, "x", "CMD1"), "br.com.telvovel.gsa.COMANDO");
            assertEquals(tipo, b.getStringExtra("tipo"));
            assertEquals("CMD1", b.getStringExtra("command"));
        }
    }

    // Job 7: a print job counts, tells the print screen, and goes to the printer (none connected here).
    @Test
    public void pushDeImpressaoVaiParaImpressora() {
        int antes = Globals.totRec;
        Globals.mConnector = null;
        receber(push("IMR", "\u001bIMPRIMIR", ""), "net.telvovel.JIMI.action.STATUS_PRINT");
        List<Intent> b = shadowOf(app).getBroadcastIntents();
        assertTrue(b.get(0).getBooleanExtra("net.telvovel.JIMI.PRINT", false));
        assertTrue(b.get(1).getBooleanExtra("net.telvovel.JIMI.PRINT_DISCONNECT", false));
        assertEquals(antes + 1, Globals.totRec);
        assertTrue(Globals.printError);
    }

    // Job 7: UALT asks the server for the user's company data (refused here: nothing saved) and tells the main screen.
    @Test
    public void pushUALTAtualizaUsuario() {
        Conta.ativada();
        Intent b = receber(push("CMD", "", "UALT#1"), "net.telvovel.JIMI.action.STATUS_MAIN");
        assertEquals("APL", b.getStringExtra("net.telvovel.JIMI.MAIN"));
        assertEquals("", SettingsHelper.getProdutos(app));
    }

    // Job 7: other types are messages for Geral.recebeMensagens; a set-up address goes to GSA only for its users.
    @Test
    public void pushMensagemEConfiguracaoGSA() {
        String conta = Conta.ativada();
        receber(push("msg", "http://local.example", ""), "net.telvovel.JIMI.action.STATUS_MSG");
        assertEquals(List.of("AMIGO@GMAIL.COM|" + conta + "|http://local.example|N"), FundoTest.consulta(app, "JIMI",
                "SELECT NOM_USER_ENV_MJI || '|' || NOM_USER_REC_MJI || '|' || DES_MENS_MJI || '|' || STA_LIDO_MJI FROM CAD_MENSAGEM_JIMI"));
        SettingsHelper.saveProdutos(app, "DJIMI#GSA");
        Intent b = receber(push("msg", "http://local.example", ""), "br.com.telvovel.gsa.COMANDO");
        assertEquals("CFG", b.getStringExtra("tipo"));
        assertEquals("http://local.example", b.getStringExtra("command"));
        assertEquals(1, FundoTest.consulta(app, "JIMI", "SELECT 1 FROM CAD_MENSAGEM_JIMI").size());
    }

    // Pushes that are not app messages are ignored.
    @Test
    public void pushSemChaveICOMSGIgnorado() {
        FundoTest.executar(FirebaseMessagingService.class, push("BSRV", "x", "").putExtra("chv", "OUTRO"));
        assertEquals("[]", shadowOf(app).getBroadcastIntents().toString());
    }

    // Job 7: a new token is saved to the server; only then is it kept, so that the main screen tries again.
    @Test
    public void tokenVaiParaOServidor() {
        Conta.ativada();
        FundoTest.executar(FirebaseInstanceIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), SettingsHelper.getFirebaseToken(app));
    }

    @Test
    public void tokenRecusadoNaoEGuardado() {
        Globals.sUsuario = "DESCONHECIDO@GMAIL.COM";
        Globals.v_IMEI = "J0";
        FundoTest.executar(FirebaseInstanceIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"));
        assertEquals("", SettingsHelper.getFirebaseToken(app));
    }

    // as on a device, a full update rebuilds the widget's views; a button works again after a click.
    @Test
    public void botaoDoWidgetFuncionaDepoisDeUmClique() {
        AppWidgetManager awm = AppWidgetManager.getInstance(app);
        shadowOf(awm).setAlwaysRecreateViewsDuringUpdate(true);
        try {
            int id = shadowOf(awm).createWidget(JimiWidget.class, R.layout.widget);
            clicar(shadowOf(awm).getViewFor(id), R.id.widget_sos_btnconfig);
            assertNotNull(shadowOf(app).getNextStartedActivity());
            clicar(shadowOf(awm).getViewFor(id), R.id.widget_sos_btnconfig);
            assertNotNull(shadowOf(app).getNextStartedActivity());
        } finally {
            shadowOf(awm).setAlwaysRecreateViewsDuringUpdate(false);
        }
    }
}
