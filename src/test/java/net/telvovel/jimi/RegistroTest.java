/*
 * Drives the registration and profile screens under Robolectric, from ticking the terms and
 * picking a sign-in account, through the server call, to saving a name and a picture. Helpers
 * build each screen the way its caller opens it (tela, perfil) and fake the account picker and
 * camera replies (escolher, fotografar). Results are read back from the local database through
 * Conta.valor. preparar blanks the user fields in Globals and sets the storage path before every
 * test, and limpar calls Conta.rede after each one, so a failure set with Conta.falhar in one test
 * does not carry into the next. perfilSalvo chains the others: it registers, opens the profile
 * from the started intent, photographs and saves.
 */
package net.telvovel.jimi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

@RunWith(RobolectricTestRunner.class)
public class RegistroTest {
    /**
     * Set again in preparar before every test, then used for settings, strings and shadow lookups.
     */
    private Application app;

    @Before
    public void preparar() {
        app = RuntimeEnvironment.getApplication();
        // Globals fields are static and outlive a single test in the same JVM, so the user, server
        // directory and IMEI are all blanked; the chained assignment gives each of the three the
        // empty string.
        Globals.sUsuario = Globals.v_dirServidor = Globals.v_IMEI = "";
        // Picture and app folder paths are built by appending straight onto this base, as in _path
        // + ".telvovel", so it has to end with a slash.
        Globals._path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
    }

    @After
    public void limpar() throws Exception {
        // Runs even when a test fails midway, so a network failure injected with Conta.falhar is
        // cleared before the next test starts.
        Conta.rede();
    }

    /** The registration screen as MainActivity opens it, the terms ticked or not. */
    private static RegistroActivity tela(boolean aceite) {
        // setup() drives create, start and resume, so the view tree and listeners exist before the
        // checkbox is touched.
        RegistroActivity tela = Robolectric.buildActivity(RegistroActivity.class, new Intent("net.telvovel.TELAREGISTRO")).setup().get();
        ((CheckBox) tela.findViewById(R.id.ac_registro_chkAceite)).setChecked(aceite);
        return tela;
    }

    /** Sign-in: the user picks the account in the picker, or leaves it (null). */
    private static void escolher(RegistroActivity tela, String conta) {
        tela.findViewById(R.id.sign_in_button).performClick();
        // The click has to start the account picker for a result; the test takes that request back
        // so the reply below is routed to it.
        Intent escolha = shadowOf(tela).getNextStartedActivityForResult().intent;
        // A null account means the picker was dismissed: RESULT_CANCELED with no data. Otherwise
        // the reply is RESULT_OK with the chosen name under AccountManager.KEY_ACCOUNT_NAME.
        shadowOf(tela).receiveResult(escolha, conta == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                conta == null ? null : new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, conta));
    }

    private static String mensagem() {
        // Reads the message of whichever dialog was shown last, so call it only after the screen
        // has put up its alert.
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    private String cadJimi(String coluna) {
        // The column name is concatenated into the SQL text, so only literal column names from
        // these tests belong here.
        return Conta.valor("SELECT " + coluna + " FROM CAD_JIMI");
    }

    @Test
    public void registroAtivaAContaEAbreOPerfil() {
        String conta = Conta.nova();
        // registrar runs the whole sign-in path and returns the registration screen; the next
        // activity that screen started is the profile.
        RegistroActivity tela = Conta.registrar(conta);
        assertEquals("S", SettingsHelper.getAtivou(app));
        assertEquals(conta, cadJimi("NOM_APEL_USER_JIM"));
        // Only the first character of the directory the server assigns is checked, so the rest may
        // change from run to run.
        assertTrue(cadJimi("DES_DIR_JIM").startsWith("D"));
        assertEquals("8888", SettingsHelper.getEmpresa(app));
        // The profile is opened in activation mode, so the ativacao extra must be true; the false
        // default would fail the check if the extra were missing.
        assertTrue(shadowOf(tela).getNextStartedActivity().getBooleanExtra("ativacao", false));
        // Registration also starts the background service, which is read from the application's
        // started-service queue, not the activity's.
        assertEquals(ServiceJimi.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void semAceiteOuSemRedeNaoRegistraETermosAbremPeloMenu() {
        RegistroActivity tela = tela(false);
        tela.findViewById(R.id.sign_in_button).performClick();
        // With the terms unticked, the sign-in button only shows the confirm-terms alert and
        // starts nothing.
        assertEquals(app.getString(R.string.msg_confirma_aceite), mensagem());
        assertNull(shadowOf(tela).getNextStartedActivity());
        // Each of the terms and policy menu items opens its URL string resource as the intent
        // data.
        shadowOf(tela).clickMenuItem(R.id.action_termos_uso);
        assertEquals(app.getString(R.string.url_termos), shadowOf(tela).getNextStartedActivity().getDataString());
        shadowOf(tela).clickMenuItem(R.id.action_politica);
        assertEquals(app.getString(R.string.url_politica), shadowOf(tela).getNextStartedActivity().getDataString());

        // Removing the active network before a new screen is built makes the sign-in click show
        // the no-connection alert instead of the picker.
        shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        tela = tela(true);
        tela.findViewById(R.id.sign_in_button).performClick();
        assertEquals(app.getString(R.string.txt_msg_semconexao), mensagem());
        assertNull(shadowOf(tela).getNextStartedActivity());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Pressing OK finishes the screen. The test waits for it with Conta.esperar instead of
        // checking right after the click.
        Conta.esperar(tela::isFinishing);
    }

    private static void esperarResposta() {
        // The registration call shows a ProgressDialog while it runs. The wait ends once some
        // other dialog, such as the result alert, is the latest one, or once there is none.
        Conta.esperar(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
    }

    @Test
    public void registroSemRespostaPodeSerRepetido() throws Exception {
        // A read timeout on registro.php must leave the account not activated and the screen open,
        // so the user can try again.
        Conta.falhar("registro.php", new SocketTimeoutException());
        String conta = Conta.nova();
        RegistroActivity tela = tela(true);
        escolher(tela, conta);
        esperarResposta();
        // This failure is recognised by the dialog title, not by its message.
        assertEquals(app.getString(R.string.txt_msg_falha), shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
        assertFalse(tela.isFinishing());
        assertEquals("N", SettingsHelper.getAtivou(app));

        // With the network restored, the same account on the same screen completes the activation
        // and closes the screen.
        Conta.rede();
        escolher(tela, conta);
        Conta.esperar(tela::isFinishing);
        assertEquals("S", SettingsHelper.getAtivou(app));
    }

    @Test
    public void contaNaoEscolhidaOuRecusadaNaoAtiva() throws Exception {
        RegistroActivity tela = tela(true);
        escolher(tela, null);
        // Cancelling the picker shows an alert whose message ends with a code number.
        assertTrue(mensagem().endsWith("Código:12501"));

        // A refused connection, unlike the timeout above, gives the database error message, and
        // the screen closes after OK.
        Conta.falhar("registro.php", new ConnectException());
        escolher(tela, Conta.nova());
        esperarResposta();
        assertEquals(app.getString(R.string.txt_msg_erro_banco), mensagem());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Conta.esperar(tela::isFinishing);
        assertEquals("N", SettingsHelper.getAtivou(app));
    }

    /** The profile screen as its starter opens it, once its load is done. */
    private static PerfilActivity perfil(Intent it) {
        PerfilActivity tela = Robolectric.buildActivity(PerfilActivity.class, it).setup().get();
        // progressDialog covers the profile load. The helper returns only after it is dismissed,
        // so later clicks reach a fully loaded screen.
        Conta.esperar(() -> !tela.progressDialog.isShowing());
        return tela;
    }

    /** The user takes a picture: the camera app writes it where it was asked to. */
    private static void fotografar(PerfilActivity tela) throws Exception {
        tela.findViewById(R.id.perfil_btnCapturar).performClick();
        // The capture button must start the camera intent for a result; its action is checked
        // before anything is written.
        Intent camera = shadowOf(tela).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // _foto is the file the activity asked the camera to fill. The test writes a 400 by 300
        // JPEG there itself, then replies RESULT_OK with an empty intent, so the picture can only
        // reach the activity through that file.
        try (FileOutputStream out = new FileOutputStream(tela._foto)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(tela).receiveResult(camera, Activity.RESULT_OK, new Intent());
    }

    /** Registers the account and saves its profile with a name and a picture, as a new user does. */
    private PerfilActivity perfilSalvo(String conta, String nome) throws Exception {
        // The profile intent comes from the registration screen's started activities, so it
        // carries the extras set during activation.
        PerfilActivity tela = perfil(shadowOf(Conta.registrar(conta)).getNextStartedActivity());
        fotografar(tela);
        ((EditText) tela.findViewById(R.id.perfil_edtNome)).setText(nome);
        // Saving is expected to finish the profile screen once the save is done.
        tela.findViewById(R.id.perfil_btnSalvar).performClick();
        Conta.esperar(tela::isFinishing);
        return tela;
    }

    @Test
    public void perfilDaAtivacaoSalvaComFotoEAbreATelaPrincipal() throws Exception {
        String conta = Conta.nova();
        PerfilActivity tela = perfilSalvo(conta, "Ana Teste");
        assertEquals("Ana Teste", cadJimi("NOM_USER_JIM"));
        assertTrue(SettingsHelper.getGravouPerfil(app));
        // getNextStartedActivity takes intents off a queue, so this call and the next one read two
        // successive starts: first one with an empty doc extra, then the main screen.
        assertEquals("", shadowOf(tela).getNextStartedActivity().getStringExtra("doc"));
        assertEquals("net.telvovel.MAINSCREEN", shadowOf(tela).getNextStartedActivity().getAction());
        // Exactly one picture whose name starts with the account and a dash is left in the profile
        // folder.
        assertEquals(1, new File(tela._path).list((d, n) -> n.startsWith(conta + "-")).length);
    }

    /** A new phone: no database, settings or files of the app. */
    private void novaInstalacao() {
        app.deleteDatabase("JIMI");
        // commit, not apply, so the cleared settings are written before the next step reads them.
        app.getSharedPreferences("JIMI", 0).edit().clear().commit();
        // Removes the app's folder under the storage root, pictures included.
        apagar(new File(Globals._path + ".telvovel"));
        // Without this, the static fields would carry the previous account into the next
        // registration.
        Globals.sUsuario = Globals.v_dirServidor = Globals.v_IMEI = "";
    }

    private static void apagar(File f) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion.
        // Children are deleted first because a folder must be empty before it can be deleted.
        // Deletion results are ignored.
        File[] filhos = f.listFiles();
        if (filhos != null) for (File x : filhos) apagar(x);
        f.delete();
    }


    @Test
    public void novaInstalacaoRecebeOPerfilEOsContatosDoServidor() throws Exception {
        String amigo = Conta.nova(), conta = Conta.nova();
        // The friend saves a profile first, so the server holds its name and picture.
        perfilSalvo(amigo, "Amigo Teste");
        novaInstalacao();
        perfilSalvo(conta, "Conta Teste");
        // The active account is read back before the contact is added.
        Geral.lerAtivacao(app, true);
        // adicionaContato runs on a separate thread, and join blocks until it has finished, so the
        // contact is stored before the next wipe.
        Thread t = new Thread(() -> Geral.adicionaContato(app, amigo, "", "", false));
        t.start();
        t.join();

        // After a second wipe, registering the same account again must bring back from the server
        // the contact's name and exactly one picture.
        novaInstalacao();
        Conta.registrar(conta);
        assertEquals("Amigo Teste", Conta.valor("SELECT NOM_USER_CJI FROM CAD_CONTATO_JIMI WHERE NOM_APEL_USER_CJI = ?", amigo));
        String[] fotos = new File(Globals._path + ".telvovel/jimi/" + amigo + "/").list();
        assertTrue(fotos != null && fotos.length == 1 && fotos[0].startsWith(amigo + "-"));

        // The permissions are granted before MainActivity starts. The test then expects its next
        // activity to be the profile, filled with the name stored on the server.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        MainActivity inicio = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        PerfilActivity tela = perfil(shadowOf(inicio).getNextStartedActivity());
        assertEquals("Conta Teste", ((EditText) tela.findViewById(R.id.perfil_edtNome)).getText().toString());
    }

    @Test
    public void perfilEditadoPedeNomeETentaDeNovoSemResposta() throws Exception {
        Conta.ativada();
        PerfilActivity tela = perfil(new Intent(app, PerfilActivity.class).putExtra("ativacao", false));
        // Outside activation the save button is hidden, and saving goes through the menu item.
        assertEquals(android.view.View.GONE, tela.findViewById(R.id.perfil_btnSalvar).getVisibility());
        // Tapping the picture opens dialog1 with the enlarged image; tapping that image is the
        // next step of this path.
        tela.findViewById(R.id.perfil_imgFoto).performClick();
        assertTrue(tela.dialog1.isShowing());
        tela.dialog1.findViewById(R.id.visualiza_img_imgView).performClick();

        // Saving with an empty name only shows a toast asking for the name.
        shadowOf(tela).clickMenuItem(R.id.action_perfil_salvar);
        assertEquals(app.getString(R.string.txt_inf_nome), ShadowToast.getTextOfLatestToast());
        ((EditText) tela.findViewById(R.id.perfil_edtNome)).setText("Novo Nome");
        // A timeout on atualiza_info_jimi.php shows the failure alert and keeps the screen open
        // for another try.
        Conta.falhar("atualiza_info_jimi.php", new SocketTimeoutException());
        shadowOf(tela).clickMenuItem(R.id.action_perfil_salvar);
        Conta.esperar(() -> !tela.progressDialog.isShowing());
        assertEquals(app.getString(R.string.txt_msg_falha), shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
        assertFalse(tela.isFinishing());

        Conta.rede();
        shadowOf(tela).clickMenuItem(R.id.action_perfil_salvar);
        Conta.esperar(tela::isFinishing);
        // A fresh profile screen loads the new name, which shows the change was stored.
        PerfilActivity outra = perfil(new Intent(app, PerfilActivity.class).putExtra("ativacao", false));
        assertEquals("Novo Nome", ((EditText) outra.findViewById(R.id.perfil_edtNome)).getText().toString());
    }

    @Test
    public void fotoDaGaleriaGuardaOOriginal() throws Exception {
        Conta.ativada();
        File original = new File(Globals._path, "galeria.jpg");
        try (FileOutputStream out = new FileOutputStream(original)) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The provider answers every query with one row whose DATA column holds the test file's
        // path, so the activity can turn the gallery Uri into a file.
        ContentProvider galeria = new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
                MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
                c.addRow(new Object[]{original.getPath()});
                return c;
            }
            public String getType(Uri u) { return "image/jpeg"; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        };
        // Registered under the media authority, so the content Uri below is resolved by this
        // provider.
        ShadowContentResolver.registerProviderInternal("media", galeria);
        PerfilActivity tela = perfil(new Intent(app, PerfilActivity.class).putExtra("ativacao", false));
        tela.findViewById(R.id.perfil_btnCarregar).performClick();
        Intent escolha = shadowOf(tela).getNextStartedActivityForResult().intent;
        // The provider ignores the id at the end of the Uri; any id gives the same file.
        shadowOf(tela).receiveResult(escolha, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertTrue(tela.dialog1.isShowing());
        ((EditText) tela.findViewById(R.id.perfil_edtNome)).setText("Com Galeria");
        shadowOf(tela).clickMenuItem(R.id.action_perfil_salvar);
        Conta.esperar(tela::isFinishing);
        // After Conta.ativada, Globals.sUsuario holds the account, so the saved pictures are the
        // files prefixed by it.
        File[] salvas = new File(tela._path).listFiles((d, n) -> n.startsWith(Globals.sUsuario + "-"));
        assertEquals(1, salvas.length);
        // The byte length matches the original, so the file was kept as picked and not re-encoded.
        assertEquals(original.length(), salvas[0].length());
    }

    @Test
    public void restauracaoLeCercaSemOsCamposOpcionais() throws Exception {
        String conta = Conta.nova();
        Conta.registrar(conta);
        // A pipe-separated point record. It starts with id 7 and this account's IMEI, carries the
        // name checked below, and leaves fields empty (the doubled separator and the trailing one)
        // so the optional fields are absent.
        String linha = "7|" + cadJimi("COD_IMEI_JIM") + "|Escola|Portão|-23.5|-46.6|100|A|0||N|1|a|b|c|";
        // The record is Base64-encoded from its UTF-8 bytes so the accented character survives,
        // and it is posted with this account's own directory and IMEI.
        Conta.servidor("sinc_ponto.php", "dir", cadJimi("DES_DIR_JIM"), "imei", cadJimi("COD_IMEI_JIM"), "acao", "I",
                "dados", java.util.Base64.getEncoder().encodeToString(linha.getBytes("UTF-8")));
        // After a wipe, registering the same account must restore point 7 into
        // HIS_PONTO_CONTATO_JIMI.
        novaInstalacao();
        Conta.registrar(conta);
        assertEquals("Escola", Conta.valor("SELECT NOM_PTO_PJI FROM HIS_PONTO_CONTATO_JIMI WHERE NUM_IDEN_PJI = 7"));
    }

    @Test
    public void fotoTiradaSobreviveARotacao() throws Exception {
        Conta.ativada();
        org.robolectric.android.controller.ActivityController<PerfilActivity> c =
                Robolectric.buildActivity(PerfilActivity.class, new Intent(app, PerfilActivity.class).putExtra("ativacao", false)).setup();
        // Waits for the profile load to finish, the same way perfil does.
        Conta.esperar(() -> !c.get().progressDialog.isShowing());
        c.get().findViewById(R.id.perfil_btnCapturar).performClick();
        Intent camera = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        // A solid red picture lets the check after rotation tell the photo apart from any default
        // image.
        Bitmap vermelho = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        vermelho.eraseColor(android.graphics.Color.RED);
        try (FileOutputStream out = new FileOutputStream(c.get()._foto)) {
            vermelho.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(c.get()).receiveResult(camera, Activity.RESULT_OK, new Intent());
        // recreate destroys and rebuilds the activity, as a rotation does. c.get() then returns
        // the new instance, which must still show the photo just taken.
        c.recreate();
        PerfilActivity tela = c.get();
        Conta.esperar(() -> !tela.progressDialog.isShowing());
        Bitmap foto = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) tela.findViewById(R.id.perfil_imgFoto)).getDrawable()).getBitmap();
        // JPEG compression shifts pixel values slightly, so the centre pixel is checked against
        // ranges (red above 200, green below 60), not exact values.
        int cor = foto.getPixel(foto.getWidth() / 2, foto.getHeight() / 2);
        assertTrue(android.graphics.Color.red(cor) > 200 && android.graphics.Color.green(cor) < 60);
    }

    @Test
    public void fotoGuardadaGrandeAbreReduzida() throws Exception {
        Conta.ativada();
        File pasta = new File(Globals._path + ".telvovel/jimi/" + Globals.sUsuario + "/");
        pasta.mkdirs();
        // A 2000 by 1500 picture is stored directly in the account's profile folder, named with
        // the account and a dash like the saved ones.
        try (FileOutputStream out = new FileOutputStream(new File(pasta, Globals.sUsuario + "-010120241200.jpg"))) {
            Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        PerfilActivity tela = perfil(new Intent(app, PerfilActivity.class).putExtra("ativacao", false));
        tela.findViewById(R.id.perfil_imgFoto).performClick();
        Bitmap foto = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) tela.dialog1.findViewById(R.id.visualiza_img_imgView)).getDrawable()).getBitmap();
        // The enlarged view must be scaled down to at most 500 pixels wide.
        assertTrue(foto.getWidth() <= 500);
    }
}
