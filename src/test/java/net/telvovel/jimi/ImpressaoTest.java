package net.telvovel.jimi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

/** The print station, started behind MainActivity's products check; Robolectric's Bluetooth shadows are the printer. */
@RunWith(RobolectricTestRunner.class)
public class ImpressaoTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BluetoothDevice p25;
    private BluetoothSocket impressora;
    private String conta;

    @Before
    public void preparar() throws Exception {
        Globals.mConnector = null; // a fresh process
        Globals.printError = false;
        Globals.totRec = 0;
        Globals.totImp = 0;
        conta = Conta.ativada();
        p25 = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(p25).setName("P25-B");
        shadowOf(p25).setBondState(BluetoothDevice.BOND_BONDED);
        BluetoothDevice fone = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(fone).setName("Fone");
        BluetoothAdapter adaptador = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adaptador).setEnabled(false);
        shadowOf(adaptador).setBondedDevices(new HashSet<>(Arrays.asList(fone, p25)));
        impressora = p25.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    private ImpressaoP25Activity abrir() {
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

    /** A print job pushed by the server (FCM → FirebaseMessagingService, tipo IMR). */
    private void trabalho(byte[] dados) {
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("chv", "ICOMSG").putExtra("orig", "CAIXA@GMAIL.COM")
                .putExtra("tipo", "IMR").putExtra("data", "").putExtra("anexo", "").putExtra("lat", "").putExtra("lng", "")
                .putExtra("desc", java.util.Base64.getEncoder().encodeToString(dados)).putExtra("chve", "")
                .putExtra("gcmid", "").putExtra("idmo", "-");
        Robolectric.buildService(FirebaseMessagingService.class, push).create().startCommand(0, 1);
    }

    private byte[] impresso() throws IOException {
        InputStream in = shadowOf(impressora).getOutputStreamSink();
        byte[] b = new byte[in.available()];
        assertEquals(b.length, in.read(b, 0, b.length));
        return b;
    }

    @Test
    public void estacaoLigaBluetoothConectaAP25EImprimeTeste() throws Exception {
        ImpressaoP25Activity tela = abrir();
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
        ImpressaoP25Activity tela = abrir();
        conectar(tela);
        byte[] cupom = "CUPOM 1\n".getBytes(StandardCharsets.ISO_8859_1);
        trabalho(cupom);
        Conta.esperar(() -> texto(tela, R.id.txt_impressos).equals("IMPRESSOS: 1"));
        assertEquals("RECEBIDOS: 1", texto(tela, R.id.txt_recebidos));
        assertArrayEquals(cupom, impresso());
    }

    @Test
    public void impressoraDesligadaNaoConectaENadaSeImprime() throws Exception {
        shadowOf(impressora).setConnectException(new IOException("desligada"));
        impressora.close();
        ImpressaoP25Activity tela = abrir();
        Button conectar = tela.findViewById(R.id.btn_connect);
        Dialog antes = ShadowDialog.getLatestDialog();
        conectar.performClick();
        Conta.esperar(() -> ShadowDialog.getLatestDialog() != antes && !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(Globals.mConnector.isConnected());
        assertEquals("Conectar", conectar.getText().toString());

        tela.findViewById(R.id.btn_test).performClick();
        assertEquals("Não conectado na impressora!", ShadowToast.getTextOfLatestToast());

        trabalho("CUPOM 2\n".getBytes(StandardCharsets.ISO_8859_1));
        Conta.esperar(() -> texto(tela, R.id.txt_recebidos).equals("RECEBIDOS: 1") && Globals.printError);
        assertEquals("Conectar", conectar.getText().toString());
        assertEquals(0, Globals.totImp);
    }
}
