package net.telvovel.jimi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.android.vending.billing.BuyActivity;
import com.android.vending.billing.Loja;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class CompraTest {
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
}
