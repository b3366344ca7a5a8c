package net.telvovel.jimi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.vending.billing.BuyActivity;
import com.android.vending.billing.Loja;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

/**
 * The purchase screen against the billing stand-in, and the print station, started behind MainActivity's products check;
 * Robolectric's Bluetooth shadows are the printer.
 */
@RunWith(RobolectricTestRunner.class)
public class CompraImpressaoTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void lojaSemPagamento() {
        Loja.pago(false);
    }

    /** Opens the purchase screen as the main screen does and waits for the billing service to list the product. */
    private CompraActivity abrir() {
        CompraActivity tela = Robolectric.buildActivity(CompraActivity.class, new Intent(app, CompraActivity.class)).setup().get();
        View comprar = tela.findViewById(R.id.compartilha_btn_mensal);
        Conta.esperar(() -> comprar.getVisibility() == View.VISIBLE);
        return tela;
    }

    /** Taps the buy button; Android runs the Play Store's buy screen and hands its answer back. */
    private void comprar(CompraActivity tela) {
        tela.findViewById(R.id.compartilha_btn_mensal).performClick();
        ShadowActivity.IntentSenderRequest pedido = shadowOf(tela).getLastIntentSenderRequest();
        pedido.send();
        BuyActivity loja = Robolectric.buildActivity(BuyActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(tela).callOnActivityResult(pedido.requestCode, shadowOf(loja).getResultCode(), shadowOf(loja).getResultIntent());
    }

    private String historico(CompraActivity tela) {
        shadowOf(tela).clickMenuItem(R.id.action_compartilha_historico);
        HistoricoPagActivity h = Robolectric.buildActivity(HistoricoPagActivity.class, shadowOf(tela).getNextStartedActivity()).setup().get();
        return ((ListView) h.findViewById(R.id.historico_pag_lstPag)).getAdapter().getItem(0).toString();
    }

    @Test
    public void compraNaoConcluidaDeixaSemAssinatura() {
        Conta.ativada();
        CompraActivity tela = abrir();
        assertEquals("https://www.app-vendor.example/doc/djimi/comprar.php?p1=PLACEHOLDER_KEY",
                shadowOf((WebView) tela.findViewById(R.id.webview)).getLastLoadedUrl());
        SettingsHelper.saveAssinatura(app, true);
        android.app.Dialog antes = ShadowDialog.getLatestDialog();
        comprar(tela);
        assertFalse(SettingsHelper.getAssinatura(app));
        assertEquals(antes, ShadowDialog.getLatestDialog());
        assertEquals("Nenhum pagamento", historico(tela));
        shadowOf(tela).clickMenuItem(R.id.action_compartilha_ajuda);
        assertEquals("compartilha.php", shadowOf(tela).getNextStartedActivity().getStringExtra("doc"));
    }

    @Test
    public void compraPagaAtivaAssinaturaEInformaServidor() throws Exception {
        String conta = Conta.ativada();
        Loja.pago(true);
        CompraActivity tela = abrir();
        comprar(tela);
        assertTrue(SettingsHelper.getAssinatura(app));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(d).getMessage().toString().startsWith("Obrigado por comprar a assinatura"));
        Conta.esperar(() -> logServidor().contains("compra (nada concedido)") && logServidor().contains("apel=" + conta));
        assertEquals("Assinatura DJIMI ativa", historico(tela));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tela.isFinishing());
    }

    private static String logServidor() {
        try {
            return new String(Files.readAllBytes(Paths.get("stubs/server/target/servidor.log")), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    //////////////////////////////////////////////////////////////////////// Print station

    private BluetoothSocket impressora;
    private String conta;

    /** A fresh process, an activated account, Bluetooth off, a P25 (switched on or off) and another device paired. */
    private ImpressaoP25Activity estacao(boolean ligada) throws Exception {
        Globals.mConnector = null; // a fresh process
        Globals.printError = false;
        Globals.totRec = 0;
        Globals.totImp = 0;
        conta = Conta.ativada();
        BluetoothDevice p25 = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(p25).setName("P25-B");
        shadowOf(p25).setBondState(BluetoothDevice.BOND_BONDED);
        BluetoothDevice fone = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(fone).setName("Fone");
        BluetoothAdapter adaptador = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adaptador).setEnabled(false);
        shadowOf(adaptador).setBondedDevices(new HashSet<>(Arrays.asList(fone, p25)));
        impressora = p25.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        if (!ligada) impressora.close();
        Intent i = new Intent("net.telvovel.TELAIMPRESSAO");
        assertEquals(ImpressaoP25Activity.class.getName(), app.getPackageManager().resolveActivity(i, 0).activityInfo.name);
        return Robolectric.buildActivity(ImpressaoP25Activity.class, i).setup().get();
    }

    private static String texto(ImpressaoP25Activity tela, int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    private static void conectar(ImpressaoP25Activity tela) {
        tela.findViewById(R.id.btn_connect).performClick();
        Conta.esperar(() -> texto(tela, R.id.btn_connect).equals("Desconectar"));
    }

    /** A print job pushed by the server (tipo IMR, desc = Base64 of the printer's bytes). */
    private static void trabalho(String dados) {
        Conta.push("CAIXA@GMAIL.COM", "IMR", dados, "", "", "", "");
    }

    private byte[] impresso() throws IOException {
        InputStream in = shadowOf(impressora).getOutputStreamSink();
        byte[] b = new byte[in.available()];
        assertEquals(b.length, in.read(b, 0, b.length));
        return b;
    }

    @Test
    public void estacaoLigaBluetoothConectaAP25EImprimeTeste() throws Exception {
        ImpressaoP25Activity tela = estacao(true);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        Spinner lista = tela.findViewById(R.id.sp_device);
        assertEquals(1, lista.getCount());
        assertEquals("P25-B", lista.getSelectedItem());
        Conta.esperar(() -> texto(tela, R.id.txt_info).equals("Não encontrado cadastro de :\n" + conta));

        conectar(tela);
        assertEquals("RECEBIDOS: 0", texto(tela, R.id.txt_recebidos));
        assertEquals("IMPRESSOS: 0", texto(tela, R.id.txt_impressos));

        tela.findViewById(R.id.btn_test).performClick();
        Conta.esperar(() -> texto(tela, R.id.txt_impressos).equals("IMPRESSOS: 1"));
        byte[] q = impresso();
        assertArrayEquals(new byte[]{0x55, 0x66, 0x77, (byte) 0x88, 68, (byte) (q.length - 8), 0}, Arrays.copyOf(q, 7));
        assertTrue(new String(q, StandardCharsets.ISO_8859_1).contains("\u001ba1\u001b!\u0000\u001bR\u0000TESTE DE IMPRESSAO\n\n"));

        tela.findViewById(R.id.btn_connect).performClick();
        assertEquals("Conectar", texto(tela, R.id.btn_connect));
        assertFalse(Globals.mConnector.isConnected());
    }

    @Test
    public void trabalhoRecebidoPorPushEImpressoEContado() throws Exception {
        ImpressaoP25Activity tela = estacao(true);
        conectar(tela);
        trabalho("CUPOM 1\n");
        Conta.esperar(() -> texto(tela, R.id.txt_impressos).equals("IMPRESSOS: 1"));
        assertEquals("RECEBIDOS: 1", texto(tela, R.id.txt_recebidos));
        assertEquals("CUPOM 1\n", new String(impresso(), StandardCharsets.ISO_8859_1));
    }

    @Test
    public void impressoraDesligadaNaoConectaENadaSeImprime() throws Exception {
        ImpressaoP25Activity tela = estacao(false);
        Button conectar = tela.findViewById(R.id.btn_connect);
        Dialog antes = ShadowDialog.getLatestDialog();
        conectar.performClick();
        Conta.esperar(() -> ShadowDialog.getLatestDialog() != antes && !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(Globals.mConnector.isConnected());
        assertEquals("Conectar", conectar.getText().toString());

        tela.findViewById(R.id.btn_test).performClick();
        assertEquals("Não conectado na impressora!", ShadowToast.getTextOfLatestToast());

        trabalho("CUPOM 2\n");
        Conta.esperar(() -> texto(tela, R.id.txt_recebidos).equals("RECEBIDOS: 1") && Globals.printError);
        assertEquals("Conectar", conectar.getText().toString());
        assertEquals(0, Globals.totImp);
    }

    /** The station opened once more (again from the menu, or recreated on rotation) in the same process. */
    private static ImpressaoP25Activity outraEstacao() {
        return Robolectric.buildActivity(ImpressaoP25Activity.class, new Intent("net.telvovel.TELAIMPRESSAO")).setup().get();
    }

    @Test
    public void estacaoAbertaDeNovoMostraAConexao() throws Exception {
        estacao(true);
        ImpressaoP25Activity tela = outraEstacao();
        conectar(tela);
        assertEquals("RECEBIDOS: 0", texto(tela, R.id.txt_recebidos));
    }

    @Test
    public void estacaoAnteriorFechadaNaoTiraOsAvisosDaNova() throws Exception {
        estacao(true);
        org.robolectric.android.controller.ActivityController<ImpressaoP25Activity> anterior =
                Robolectric.buildActivity(ImpressaoP25Activity.class, new Intent("net.telvovel.TELAIMPRESSAO")).setup();
        ImpressaoP25Activity tela = outraEstacao();
        anterior.destroy();
        trabalho("CUPOM 3\n");
        Conta.esperar(() -> texto(tela, R.id.txt_recebidos).equals("RECEBIDOS: 1"));
    }

    @Test
    public void aparelhoPareadoSemNomeNaoImpedeAEstacao() throws Exception {
        estacao(true);
        BluetoothAdapter adaptador = BluetoothAdapter.getDefaultAdapter();
        java.util.Set<BluetoothDevice> pareados = new HashSet<>(adaptador.getBondedDevices());
        pareados.add(ShadowBluetoothDevice.newInstance("00:11:22:33:44:77"));
        shadowOf(adaptador).setBondedDevices(pareados);
        Globals.mConnector = null;
        ImpressaoP25Activity tela = outraEstacao();
        assertEquals("P25-B", ((Spinner) tela.findViewById(R.id.sp_device)).getSelectedItem());
        conectar(tela);
    }

    @Test
    public void respostaDeErroDoCadastroNaoDerrubaAEstacao() throws Exception {
        Conta.falhar("ver_usuario_print.php", new IOException("sem rede"));
        try {
            ImpressaoP25Activity tela = estacao(true);
            java.util.concurrent.CountDownLatch fim = new java.util.concurrent.CountDownLatch(1);
            android.os.AsyncTask.SERIAL_EXECUTOR.execute(fim::countDown);
            assertTrue(fim.await(20, java.util.concurrent.TimeUnit.SECONDS));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(conta, texto(tela, R.id.txt_info));
        } finally {
            Conta.rede();
        }
    }

    @Test
    public void trabalhoAntesDaEstacaoNaoImpedeConectar() throws Exception {
        estacao(true);
        Globals.mConnector = null; // the process started again; a print job arrives before the station opens
        trabalho("CUPOM 4\n");
        Conta.esperar(() -> Globals.printError);
        ImpressaoP25Activity tela = outraEstacao();
        conectar(tela);
    }

    @Test
    public void semBluetoothOTesteAvisaQueNaoHaConexao() throws Exception {
        Globals.mConnector = null;
        Globals.printError = false;
        Conta.ativada();
        org.robolectric.shadows.ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ImpressaoP25Activity tela = outraEstacao();
        assertEquals("Bluetooth não é suportado neste dispositivo!", ShadowToast.getTextOfLatestToast());
        tela.findViewById(R.id.btn_test).performClick();
        assertEquals("Não conectado na impressora!", ShadowToast.getTextOfLatestToast());
    }
}
