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
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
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
import java.net.SocketTimeoutException;

@RunWith(RobolectricTestRunner.class)
public class RegistroTest {
    private Application app;

    @Before
    public void preparar() {
        app = RuntimeEnvironment.getApplication();
        Globals.sUsuario = Globals.v_dirServidor = Globals.v_IMEI = "";
        Globals._path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
    }

    @After
    public void limpar() throws Exception {
        Conta.rede();
    }

    /** The registration screen as MainActivity opens it, with the terms ticked or not and the account picked. */
    private static RegistroActivity entrar(boolean aceite, String conta) {
        RegistroActivity tela = Robolectric.buildActivity(RegistroActivity.class, new Intent("net.telvovel.TELAREGISTRO")).setup().get();
        ((CheckBox) tela.findViewById(R.id.ac_registro_chkAceite)).setChecked(aceite);
        tela.findViewById(R.id.sign_in_button).performClick();
        if (conta != null) {
            Intent escolha = shadowOf(tela).getNextStartedActivityForResult().intent;
            shadowOf(tela).receiveResult(escolha, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, conta));
        }
        return tela;
    }

    private static String mensagem() {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    private String cadJimi(String coluna) {
        try (SQLiteDatabase db = app.openOrCreateDatabase("JIMI", 0, null); Cursor c = db.rawQuery("SELECT " + coluna + " FROM CAD_JIMI", null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void registroAtivaAContaEAbreOPerfil() {
        String conta = Conta.nova();
        RegistroActivity tela = Conta.registrar(conta);
        assertEquals("S", SettingsHelper.getAtivou(app));
        assertEquals(conta, cadJimi("NOM_APEL_USER_JIM"));
        assertEquals(Globals.v_dirServidor, cadJimi("DES_DIR_JIM"));
        assertTrue(Globals.v_dirServidor.startsWith("D"));
        assertEquals("8888", SettingsHelper.getEmpresa(app));
        Intent perfil = shadowOf(tela).getNextStartedActivity();
        assertEquals(PerfilActivity.class.getName(), perfil.getComponent().getClassName());
        assertTrue(perfil.getBooleanExtra("ativacao", false));
        assertEquals(ServiceJimi.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void semAceiteOuSemRedeNaoRegistra() {
        RegistroActivity tela = entrar(false, null);
        assertEquals(app.getString(R.string.msg_confirma_aceite), mensagem());
        assertNull(shadowOf(tela).getNextStartedActivity());

        shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        tela = entrar(true, null);
        assertEquals(app.getString(R.string.txt_msg_semconexao), mensagem());
        assertNull(shadowOf(tela).getNextStartedActivity());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Conta.esperar(tela::isFinishing);
    }

    @Test
    public void registroSemRespostaPodeSerRepetido() throws Exception {
        Conta.falhar("registro.php", new SocketTimeoutException());
        RegistroActivity tela = entrar(true, Conta.nova());
        Conta.esperar(() -> !((android.app.Dialog) ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        assertEquals(app.getString(R.string.txt_msg_falha), shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
        assertFalse(tela.isFinishing());
        assertEquals("N", SettingsHelper.getAtivou(app));
    }

    /** The profile screen as its starter opens it, once its load is done. */
    private static PerfilActivity perfil(Intent it) {
        PerfilActivity tela = Robolectric.buildActivity(PerfilActivity.class, it).setup().get();
        Conta.esperar(() -> !tela.progressDialog.isShowing());
        return tela;
    }

    /** The user takes a picture: the camera app writes it where it was asked to. */
    private static void fotografar(PerfilActivity tela) throws Exception {
        tela.findViewById(R.id.perfil_btnCapturar).performClick();
        Intent camera = shadowOf(tela).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        try (FileOutputStream out = new FileOutputStream(tela._foto)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(tela).receiveResult(camera, Activity.RESULT_OK, new Intent());
    }

    /** Registers the account and saves its profile with a name and a picture, as a new user does. */
    private PerfilActivity perfilSalvo(String conta, String nome) throws Exception {
        PerfilActivity tela = perfil(shadowOf(Conta.registrar(conta)).getNextStartedActivity());
        fotografar(tela);
        ((EditText) tela.findViewById(R.id.perfil_edtNome)).setText(nome);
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
        Intent ajuda = shadowOf(tela).getNextStartedActivity();
        assertEquals(AjudaActivity.class.getName(), ajuda.getComponent().getClassName());
        assertEquals("", ajuda.getStringExtra("doc"));
        assertEquals("net.telvovel.MAINSCREEN", shadowOf(tela).getNextStartedActivity().getAction());
        assertEquals(conta + "-", new File(tela._path).list((d, n) -> n.endsWith(".jpg") && !n.equals("foto.jpg"))[0].substring(0, conta.length() + 1));
    }

    /** A new phone: no database, settings or files of the app. */
    private void novaInstalacao() {
        app.deleteDatabase("JIMI");
        app.getSharedPreferences("JIMI", 0).edit().clear().commit();
        apagar(new File(Globals._path + ".telvovel"));
        Globals.sUsuario = Globals.v_dirServidor = Globals.v_IMEI = "";
    }

    private static void apagar(File f) {
        File[] filhos = f.listFiles();
        if (filhos != null) for (File x : filhos) apagar(x);
        f.delete();
    }

    private String contato(String conta, String coluna) {
        try (SQLiteDatabase db = app.openOrCreateDatabase("JIMI", 0, null);
             Cursor c = db.rawQuery("SELECT " + coluna + " FROM CAD_CONTATO_JIMI WHERE NOM_APEL_USER_CJI = ?", new String[]{conta})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void novaInstalacaoRecebeOPerfilEOsContatosDoServidor() throws Exception {
        String amigo = Conta.nova(), conta = Conta.nova();
        perfilSalvo(amigo, "Amigo Teste");
        novaInstalacao();
        perfilSalvo(conta, "Conta Teste");
        Geral.lerAtivacao(app, true);
        Thread t = new Thread(() -> Geral.adicionaContato(app, amigo, "", "", false));
        t.start();
        t.join();

        novaInstalacao();
        Conta.registrar(conta);
        assertEquals("Amigo Teste", contato(amigo, "NOM_USER_CJI"));
        String[] fotos = new File(Globals._path + ".telvovel/jimi/" + amigo + "/").list();
        assertTrue(fotos != null && fotos.length == 1 && fotos[0].startsWith(amigo + "-"));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        MainActivity inicio = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        PerfilActivity tela = perfil(shadowOf(inicio).getNextStartedActivity());
        assertEquals("Conta Teste", ((EditText) tela.findViewById(R.id.perfil_edtNome)).getText().toString());
    }

    @Test
    public void perfilEditadoPedeNomeETentaDeNovoSemResposta() throws Exception {
        Conta.ativada();
        PerfilActivity tela = perfil(new Intent(app, PerfilActivity.class).putExtra("ativacao", false));
        assertEquals(android.view.View.GONE, tela.findViewById(R.id.perfil_btnSalvar).getVisibility());
        tela.findViewById(R.id.perfil_imgFoto).performClick();
        assertTrue(tela.dialog1.isShowing());
        tela.dialog1.findViewById(R.id.visualiza_img_imgView).performClick();

        shadowOf(tela).clickMenuItem(R.id.action_perfil_salvar);
        assertEquals(app.getString(R.string.txt_inf_nome), ShadowToast.getTextOfLatestToast());
        ((EditText) tela.findViewById(R.id.perfil_edtNome)).setText("Novo Nome");
        Conta.falhar("atualiza_info_jimi.php", new SocketTimeoutException());
        shadowOf(tela).clickMenuItem(R.id.action_perfil_salvar);
        Conta.esperar(() -> !tela.progressDialog.isShowing());
        assertEquals(app.getString(R.string.txt_msg_falha), shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
        assertFalse(tela.isFinishing());

        Conta.rede();
        shadowOf(tela).clickMenuItem(R.id.action_perfil_salvar);
        Conta.esperar(tela::isFinishing);
        assertEquals("Novo Nome", cadJimi("NOM_USER_JIM"));
    }

    @Test
    public void fotoDaGaleriaGuardaOOriginal() throws Exception {
        Conta.ativada();
        File original = new File(Globals._path, "galeria.jpg");
        try (FileOutputStream out = new FileOutputStream(original)) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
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
        ShadowContentResolver.registerProviderInternal("media", galeria);
        PerfilActivity tela = perfil(new Intent(app, PerfilActivity.class).putExtra("ativacao", false));
        tela.findViewById(R.id.perfil_btnCarregar).performClick();
        Intent escolha = shadowOf(tela).getNextStartedActivityForResult().intent;
        shadowOf(tela).receiveResult(escolha, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertTrue(tela.dialog1.isShowing());
        ((EditText) tela.findViewById(R.id.perfil_edtNome)).setText("Com Galeria");
        shadowOf(tela).clickMenuItem(R.id.action_perfil_salvar);
        Conta.esperar(tela::isFinishing);
        File[] salvas = new File(tela._path).listFiles((d, n) -> n.startsWith(Globals.sUsuario + "-"));
        assertEquals(1, salvas.length);
        assertEquals(original.length(), salvas[0].length());
    }
}
