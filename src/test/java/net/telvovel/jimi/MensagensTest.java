/*
 * Robolectric tests of messaging between this phone's account and one contact. `contato` registers
 * the contact's account first, clears the local database, activates this phone and adds the
 * contact; messages then arrive through `push`, as if relayed by the server. `conversas` and
 * `lista` open the conversation list and wait for a given row count, where row 0 is always the
 * "new message" entry. `conversa` opens one conversation the way the contacts screen does, and
 * `item`/`itens` read the adapter's map items. Tests check notifications, read marks, sending text
 * and voice, unsent messages, deleting, shared routes and contact cards, and release of the list's
 * receiver.
 */
package net.telvovel.jimi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Conversations and messages: this phone's account talks to a contact whose phone registered with the server first. */
@RunWith(RobolectricTestRunner.class)
public class MensagensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The contact's phone registers with the server; then this phone registers its own account and adds the contact. */
    private String contato() {
        String b = Conta.nova();
        Conta.registrar(b);
        // The local database is deleted after the contact registers, so this phone's account
        // starts from an empty database.
        app.deleteDatabase("JIMI");
        Conta.ativada();
        // Adds the contact's account to this phone's contact list.
        Geral.adicionaContato(app, b, "", "", false);
        return b;
    }

    /** A message relayed by the server's push (envia_mensagem.php from the contact's phone). */
    private static void push(String orig, String tipo, String texto, String chve) {
        // The empty arguments and the "J0001" value are passed unchanged for every push in these
        // tests.
        Conta.push(orig, tipo, texto, "", "", chve, "J0001");
    }

    private MensagensActivity conversas(int linhas) {
        MensagensActivity tela = Robolectric.buildActivity(MensagensActivity.class, new Intent(app, MensagensActivity.class)).setup().get();
        lista(tela, linhas);
        return tela;
    }

    private static ListView lista(MensagensActivity tela, int linhas) {
        ListView l = tela.findViewById(R.id.mensagens_lstMensagens);
        // Waits for the list to be visible with exactly the expected rows, counting the
        // new-message row at position 0.
        Conta.esperar(() -> l.getVisibility() == View.VISIBLE && l.getAdapter().getCount() == linhas);
        // Lays the rows out as child views so `getChildAt` returns real rows.
        shadowOf(l).populateItems();
        return l;
    }

    /** Opens a conversation as the contacts screen does. */
    private VisualizaMsgActivity conversa(String apel, String tipo) {
        // These globals are what the conversation screen reads to know which contact and kind it
        // shows.
        Globals.sVMsgTipo = "msg";
        Globals.sVMsgApel = apel;
        Intent i = new Intent(app, VisualizaMsgActivity.class).putExtra("tipo", tipo).putExtra("chve", "").putExtra("anexo", "").putExtra("telaExec", "");
        return Robolectric.buildActivity(VisualizaMsgActivity.class, i).setup().get();
    }

    private static String item(VisualizaMsgActivity tela, int pos, String campo) {
        // Each adapter item is a map of fields such as "CAB" (header), "MSG" and "TIPO".
        return ((Map<?, ?>) ((ListView) tela.findViewById(R.id.visualiza_msg_lstMsg)).getAdapter().getItem(pos)).get(campo).toString();
    }

    private static int itens(VisualizaMsgActivity tela) {
        return ((ListView) tela.findViewById(R.id.visualiza_msg_lstMsg)).getAdapter().getCount();
    }

    private static void enviar(VisualizaMsgActivity tela, String texto, int itens) {
        ((TextView) tela.findViewById(R.id.visualiza_msg_edtTexto)).setText(texto);
        tela.findViewById(R.id.visualiza_msg_btnEnviar).performClick();
        // Waits until the conversation holds the given total number of items, not the number
        // added.
        Conta.esperar(() -> itens(tela) == itens);
    }

    @Test
    public void mensagemRecebidaPorPushEhNotificadaListadaELidaNaConversa() {
        String b = contato();
        MensagensActivity tela = conversas(1);
        // Before any message the only row is the new-message entry.
        View nova = ((ListView) tela.findViewById(R.id.mensagens_lstMensagens)).getChildAt(0);
        assertEquals("Nova mensagem", ((TextView) nova.findViewById(R.id.mensagens_txtApelido)).getText().toString());
        assertEquals("Escreva uma nova mensagem", ((TextView) nova.findViewById(R.id.mensagens_txtMensagem)).getText().toString());

        push(b, "msg", "Olá!", "");
        View linha = lista(tela, 2).getChildAt(1);
        assertEquals(b, ((TextView) linha.findViewById(R.id.mensagens_txtApelido)).getText().toString());
        // A received message adds a row for the sender with the unread badge.
        assertEquals(View.VISIBLE, linha.findViewById(R.id.mensagens_imgNova).getVisibility());
        // The notification with id 10 shows the message text and reopens the conversation list.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10);
        assertEquals("Olá!", shadowOf(n).getContentText().toString());
        assertEquals(MensagensActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        linha.findViewById(R.id.mensagens_lnlItens).performClick();
        // Tapping the row closes the list and opens the conversation, with the contact in the
        // intent's action and "MENSAGENS" as the calling screen.
        assertTrue(tela.isFinishing());
        Intent i = shadowOf(tela).getNextStartedActivity();
        assertEquals(b, i.getAction());
        assertEquals("MENSAGENS", i.getStringExtra("telaExec"));
        VisualizaMsgActivity conv = Robolectric.buildActivity(VisualizaMsgActivity.class, i).setup().get();
        // The title is the contact's account with the domain suffix cut off.
        assertEquals(b.replace("@GMAIL.COM", ""), conv.getTitle().toString());
        assertEquals("Olá!", item(conv, 0, "MSG"));

        push(b, "msg", "Tudo bem?", "");
        // A push while the conversation is open appears in it without reopening.
        Conta.esperar(() -> itens(conv) == 2);
        conv.onBackPressed();
        assertEquals(MensagensActivity.class.getName(), shadowOf(conv).getNextStartedActivity().getComponent().getClassName());
        linha = lista(conversas(2), 2).getChildAt(1);
        // The conversation was read, so the badge is gone on the reopened list.
        assertEquals(View.GONE, linha.findViewById(R.id.mensagens_imgNova).getVisibility());
    }

    @Test
    public void conversaEnviaTextoEMensagemDeVoz() {
        String b = contato();
        VisualizaMsgActivity conv = conversa(b, "");
        conv.findViewById(R.id.visualiza_msg_btnEnviar).performClick();
        // Main queue run so any posted work of the empty send is done before counting; nothing is
        // added.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, itens(conv));

        enviar(conv, "Oi, tudo bem?", 1);
        assertTrue(item(conv, 0, "CAB").startsWith("Você - "));
        // A message the server accepted has a "Você - " header with no unsent mark, and the input
        // box is cleared.
        assertTrue(!item(conv, 0, "CAB").contains("não enviada"));
        assertEquals("Oi, tudo bem?", item(conv, 0, "MSG"));
        assertEquals("", ((TextView) conv.findViewById(R.id.visualiza_msg_edtTexto)).getText().toString());
        View linha = lista(conversas(2), 2).getChildAt(1);
        assertEquals(b, ((TextView) linha.findViewById(R.id.mensagens_txtApelido)).getText().toString());
        // Sending adds the contact to the list, without a badge for one's own message.
        assertEquals(View.GONE, linha.findViewById(R.id.mensagens_imgNova).getVisibility());

        VisualizaMsgActivity voz = conversa(b, "rot");
        // Opening with kind "rot" starts recording at once; the microphone tap stops it and sends
        // the file.
        assertEquals("Gravando... toque no microfone para enviar.", ShadowToast.getTextOfLatestToast());
        voz.findViewById(R.id.visualiza_msg_btnMic).performClick();
        Conta.esperar(() -> itens(voz) == 2);
        assertEquals("rot", item(voz, 1, "TIPO"));
        // The voice message is listed as an attachment of a .3gp file.
        assertTrue(item(voz, 1, "MSG").matches("Anexo: .*\\.3gp"));
    }

    @Test
    public void mensagemParaContaQueOServidorNaoConheceFicaNaoEnviada() {
        Conta.ativada();
        // An account made but never registered is unknown to the server.
        VisualizaMsgActivity conv = conversa(Conta.nova(), "");
        enviar(conv, "Alguém aí?", 1);
        // The send fails on the server side and the item is kept, marked as unsent.
        assertTrue(item(conv, 0, "CAB").endsWith("(não enviada)"));
    }

    @Test
    public void apagarConversaTiraOContatoDaLista() {
        String b = contato();
        push(b, "msg", "Olá!", "");
        MensagensActivity tela = conversas(2);
        View linha = ((ListView) tela.findViewById(R.id.mensagens_lstMensagens)).getChildAt(1);
        // A long press opens the row's options; the first one deletes the conversation.
        linha.findViewById(R.id.mensagens_lnlItens).performLongClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Apagar mensagens", d.getListView().getAdapter().getItem(0).toString());
        shadowOf(d).clickOnItem(0);
        // Deleting leaves only the new-message row, and the conversation opens empty.
        lista(tela, 1);
        assertEquals(0, itens(conversa(b, "")));
    }

    @Test
    public void novaMensagemEscolheContatoAjudaEVoltar() {
        Conta.ativada();
        MensagensActivity tela = conversas(1);
        shadowOf(tela).clickMenuItem(R.id.action_mensagens_ajuda);
        Intent ajuda = shadowOf(tela).getNextStartedActivity();
        assertEquals(AjudaActivity.class.getName(), ajuda.getComponent().getClassName());
        // The help menu opens the help screen on the messages page.
        assertEquals("mensagens.php", ajuda.getStringExtra("doc"));

        ((ListView) tela.findViewById(R.id.mensagens_lstMensagens)).getChildAt(0).performClick();
        Intent i = shadowOf(tela).getNextStartedActivity();
        assertEquals(ContatosActivity.class.getName(), i.getComponent().getClassName());
        // Tapping the new-message row closes the list and opens contacts in mode "E" to choose a
        // recipient.
        assertEquals("E", i.getStringExtra("modo_uso"));
        assertTrue(tela.isFinishing());

        MensagensActivity outra = conversas(1);
        // The back key is consumed and closes the list.
        assertTrue(outra.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(outra.isFinishing());
    }

    @Test
    public void conversaAbreTrajetoCompartilhadoECartaoDeContato() {
        String b = contato();
        // A shared route is sent as kind "rst" with a "#"-separated key holding the contact, date,
        // two codes and the start and end times.
        push(b, "rst", "Trajeto", b + "#18/12/2025#J0001#D0001#08:00#09:30#");
        // A message whose key names another account, not among this phone's contacts.
        push(b, "msg", "Outro contato", "X@GMAIL.COM");
        VisualizaMsgActivity conv = conversa(b, "");
        Conta.esperar(() -> itens(conv) == 2);
        ListView l = conv.findViewById(R.id.visualiza_msg_lstMsg);
        // Starts made while opening are dropped so the next reads see only the clicks below.
        shadowOf(conv).clearNextStartedActivities();

        shadowOf(l).performItemClick(0);
        Intent t = shadowOf(conv).getNextStartedActivity();
        assertEquals(TrajetosActivity.class.getName(), t.getComponent().getClassName());
        // The route item opens the routes screen with the fields split out of the key.
        assertEquals("msg", t.getStringExtra("origem"));
        assertEquals(b, t.getStringExtra("contato"));
        assertEquals("18/12/2025", t.getStringExtra("data"));
        assertEquals("08:00", t.getStringExtra("hora_ini"));

        shadowOf(l).performItemClick(1);
        assertEquals(ContatosActivity.class.getName(), shadowOf(conv).getNextStartedActivity().getComponent().getClassName());
        // A card for an unknown account opens contacts and asks to add it, naming the account
        // without its domain.
        assertEquals("Adicione o contato X", ShadowToast.getTextOfLatestToast());

        String c = Conta.nova();
        // A card for an account already in the contacts opens its profile instead.
        push(c, "msg", "Veja este contato", b);
        VisualizaMsgActivity outra = conversa(c, "");
        Conta.esperar(() -> itens(outra) == 1);
        shadowOf((ListView) outra.findViewById(R.id.visualiza_msg_lstMsg)).performItemClick(0);
        Intent p = shadowOf(outra).getNextStartedActivity();
        assertEquals(PerfilContatoActivity.class.getName(), p.getComponent().getClassName());
        assertEquals(b, Globals.sContatoPerfil);
    }

    //////////////////////////////////////////////////////////////////////// The receiver

    @Test
    public void telaDestruidaSemVoltarLiberaOReceptor() {
        Conta.ativada();
        org.robolectric.android.controller.ActivityController<MensagensActivity> c =
                Robolectric.buildActivity(MensagensActivity.class, new Intent(app, MensagensActivity.class)).setup();
        lista(c.get(), 1);
        // Destroys the screen without the back path; no receiver of the list's status type may
        // stay registered afterwards.
        c.destroy();
        for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
            assertTrue(!(w.broadcastReceiver instanceof MensagensActivity.StatusServiceReceiver));
    }
}
