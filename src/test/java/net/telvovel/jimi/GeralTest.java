/*
 * Robolectric tests for the shared helpers in Geral and for Base64. They cover the server call's
 * result codes and its timeout, compressed Base64 round trips, distance and arrival-time
 * formatting driven by the lst_medida preference, hour and date formatting, and polyline decoding.
 * The distance test rewrites the default preferences step by step, so the order of its steps
 * matters.
 */
package net.telvovel.jimi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;
import com.squareup.okhttp.FormEncodingBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** The shared rules that many jobs rest on: the server call, Base64 with compression, the formats, the polyline. */
@RunWith(RobolectricTestRunner.class)
public class GeralTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void execPHPDevolveARespostaDoServidorOuUmaFalha() {
        String conta = Conta.nova();
        String r = Geral.execPHP(app, "https://www.telvovel.com.br/servweb/android/djimi/", "registro.php",
                new FormEncodingBuilder().add("chave", "LBR#" + conta + "#ID1#F#M#15#SIM#OP#8888#").build()).toString();
        String[] campos = r.split("#");
        assertEquals("OK", campos[0]);
        // The registration reply, split on '#', must start with OK and repeat its second field in
        // its tenth.
        assertEquals(campos[1], campos[9]);
        // Expects NOK for ver_lic_sis.php and ERRO for a script that does not exist, so the two
        // outcomes give different codes.
        assertEquals("NOK", Geral.execPHP(app, "https://www.servidor.example/servweb/android/djimi/", "ver_lic_sis.php",
                new FormEncodingBuilder().add("chave", "LBR").build()).toString());
        assertEquals("ERRO", Geral.execPHP(app, "https://www.servidor.example/servweb/android/djimi/", "nao_existe.php",
                new FormEncodingBuilder().add("chave", "LBR").build()).toString());
    }

    @Test(timeout = 90000)
    public void execPHPDevolveTimeoutQuandoOServidorNaoResponde() throws Exception {
        // Port 0 lets the system pick a free port. The thread accepts the connection and then
        // sleeps 60 seconds without writing, so execPHP must give up and answer TIMEOUT before the
        // test's 90-second limit.
        try (ServerSocket mudo = new ServerSocket(0)) {
            Thread t = new Thread(() -> {
                try (Socket s = mudo.accept()) {
                    Thread.sleep(60000);
                } catch (Exception e) {
                    // fim do teste
                }
            });
            t.start();
            assertEquals("TIMEOUT", Geral.execPHP(app, "http://localhost:" + mudo.getLocalPort() + "/", "registro.php",
                    new FormEncodingBuilder().add("chave", "LBR").build()).toString());
            // Interrupting ends the sleep so the silent thread does not outlive the test.
            t.interrupt();
        }
    }

    @Test
    public void base64Opcao2CompactaEADecodificacaoDesfaz() throws Exception {
        String texto = "LBR#CONTA@GMAIL.COM#".repeat(40);
        String compacto = Base64.encodeBytes(texto.getBytes(StandardCharsets.UTF_8), 2);
        String simples = Base64.encodeBytes(texto.getBytes(StandardCharsets.UTF_8), 1);
        // Forty repeats of the same text compress well, so option 2's output must be under a
        // quarter of the length of option 1's and must hold no line breaks.
        assertTrue(compacto.length() < simples.length() / 4);
        assertFalse(compacto.contains("\n"));
        byte[] gz = java.util.Base64.getDecoder().decode(compacto);
        // After plain Base64 decoding, option 2's bytes start with 0x1f 0x8b, the gzip header.
        // Base64.decode undoes both layers for either form, whether it is given a String or ASCII
        // bytes.
        assertEquals(0x1f, gz[0] & 0xff);
        assertEquals(0x8b, gz[1] & 0xff);
        assertEquals(texto, new String(Base64.decode(compacto), StandardCharsets.UTF_8));
        assertEquals(texto, new String(Base64.decode(simples), StandardCharsets.UTF_8));
        assertArrayEquals(texto.getBytes(StandardCharsets.UTF_8), Base64.decode(compacto.getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void distanciaNaUnidadeEscolhidaETempoDeChegada() {
        // Swapping '.' for ',' keeps these assertions independent of the default locale's decimal
        // separator; with no lst_medida stored, 1500 reads as metres.
        assertEquals("1500,00m", Geral.formataDistancia(app, 1500).replace('.', ','));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lst_medida", "KM").commit();
        assertEquals("1,50Km", Geral.formataDistancia(app, 1500).replace('.', ','));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lst_medida", "MI").commit();
        // 1500 / 1609.344 ≈ 0.932, shown as 0,93 with the Mi suffix.
        assertEquals("0,93Mi", Geral.formataDistancia(app, 1500).replace('.', ','));
        // 27000 over 5 gives 5400, read as one hour thirty; a zero speed gives dashes instead of a
        // division by zero.
        assertEquals("01:30", Geral.tempoChegada(27000, 5f));
        assertEquals("--:--", Geral.tempoChegada(27000, 0f));
    }

    @Test
    public void horasEDatas() {
        assertEquals("08:30", Geral.formatHoursAndMinutes(510, true));
        // 510 minutes is 08:30, and 1440 stays 24:00 rather than wrapping to 00:00; the date
        // helper reads a 14-digit string of day, month, year, hour, minute and second.
        assertEquals("24:00", Geral.formatHoursAndMinutes(1440, true));
        assertEquals("05/03/2024 14:07:09", Geral.formataData("05032024140709"));
    }

    @Test
    public void polylineDecodificada() {
        List<LatLng> p = Geral.decodePolyLine("_p~iF~ps|U_ulLnnqC_mqNvxq`@");
        // The encoded line must decode to exactly three points matching the asserted coordinates
        // within 1e-6.
        assertEquals(3, p.size());
        assertEquals(38.5, p.get(0).latitude, 1e-6);
        assertEquals(-120.2, p.get(0).longitude, 1e-6);
        assertEquals(40.7, p.get(1).latitude, 1e-6);
        assertEquals(-120.95, p.get(1).longitude, 1e-6);
        assertEquals(43.252, p.get(2).latitude, 1e-6);
        assertEquals(-126.453, p.get(2).longitude, 1e-6);
    }
}
