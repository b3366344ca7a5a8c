/*
 * Exercises the main screen and the screens it opens under Robolectric: grid targets, position
 * reading, account checks, fences, SOS, menu, settings, help, recommending by SMS and the custom
 * keyboard. preparar grants permissions, mounts storage, posts a battery level and clears the
 * position globals. limpar restores the network and cancels the SOS timers and counters that
 * Globals keeps between tests. abrir builds a screen and idles the main looper so posted work runs
 * before any assertion. post and outroAparelho act as a second phone talking to the same server
 * through Geral.execPHP.
 */
package net.telvovel.jimi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;

/** Main screen (grid, account check, menu), settings, help, recommend and the custom keyboard. */
@RunWith(RobolectricTestRunner.class)
public class TelaPrincipalTest {
    private Application app;

    @Before
    public void preparar() {
        app = RuntimeEnvironment.getApplication();
        // Granted before each test, so the screens opened below find these permissions already
        // given.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // Pictures and app folders are written to external storage, which must report as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A sticky broadcast stays available to later readers of the battery state, so the screens
        // find level 80.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80));
        Globals._path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        // Cleared so that a position left over from an earlier test does not count as a fix.
        Globals.v_latitude = Globals.v_longitude = "";
    }

    @After
    public void limpar() throws Exception {
        Conta.rede();
        // The SOS timers are static and would otherwise keep running after the test. Cancelling
        // them and resetting the flag and the message counter keeps the next test's counts
        // starting from zero.
        if (Globals.tmEnvioSOS != null) Globals.tmEnvioSOS.cancel();
        if (Globals.tmEnvioSosCerca != null) Globals.tmEnvioSosCerca.cancel();
        Globals.sosAtivo = false;
        Globals.totEnvioMSG = 0;
    }

    private static Location posicao(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    private void gps(boolean ligado) {
        LocationManager lm = app.getSystemService(LocationManager.class);
        // Either enabled with a last fix at -23.55, -46.63, or disabled with no last fix at all.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, ligado);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, ligado ? posicao(-23.55, -46.63) : null);
    }

    private static <T extends Activity> T abrir(Class<T> classe, Intent it) {
        T tela = Robolectric.buildActivity(classe, it).setup().get();
        // Idling runs whatever the screen posted to the main looper during setup, such as dialogs,
        // before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
        return tela;
    }

    private static MainScreenActivity principal() {
        return abrir(MainScreenActivity.class, new Intent("net.telvovel.MAINSCREEN"));
    }

    private static AlertDialog alerta() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String titulo() {
        // Returns the empty string when the latest dialog has no title, so the polled comparisons
        // below never compare against null.
        CharSequence t = shadowOf(ShadowDialog.getLatestDialog()).getTitle();
        return t == null ? "" : t.toString();
    }

    private static void responder(int botao) {
        alerta().getButton(botao).performClick();
        // The click handler may post more work, and idling lets that work run before the caller
        // checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent tocar(MainScreenActivity tela, int item) {
        ((GridView) tela.findViewById(R.id.main_grid_view)).performItemClick(null, item, 0);
        return shadowOf(tela).getNextStartedActivity();
    }

    private static String classe(Intent i) {
        // getShortClassName gives ".Name" for classes in the app package, and substring(1) drops
        // the leading dot.
        return i.getComponent().getShortClassName().substring(1);
    }

    private int contar(String banco, String sql, String... args) {
        // Opens the named database, creating it if it is missing. Returns the first column of the
        // first row, or 0 when the query yields no row; try-with-resources closes both the
        // database and the cursor.
        try (SQLiteDatabase db = app.openOrCreateDatabase(banco, 0, null); Cursor c = db.rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /** The other phone's request to the server. */
    private static String post(String script, String... campos) {
        FormEncodingBuilder f = new FormEncodingBuilder();
        // campos holds name and value pairs in turn, so its length must be even.
        for (int i = 0; i < campos.length; i += 2) f.add(campos[i], campos[i + 1]);
        // Sends the form through the app's own request method to the server base and returns the
        // reply body as text.
        return Geral.execPHP(RuntimeEnvironment.getApplication(), "https://www.servidor.example/servweb/android/djimi/", script, f.build()).toString();
    }

    /** Another phone registers the account: its directory and device key. */
    private static String[] outroAparelho(String conta) {
        // The '#'-separated key carries the account and a number built from System.nanoTime, so
        // each call registers as a different device. Reply fields 1 and 2 are returned.
        String[] r = post("registro.php", "chave", "LBR#" + conta + "#35" + System.nanoTime() + "#-#-#-#-#-#8888#").split("#");
        return new String[]{r[1], r[2]};
    }

    @Test
    public void telaPrincipalMontaAGradeLeAPosicaoEAbreCadaTela() throws Exception {
        Conta.ativada();
        gps(true);
        MainScreenActivity tela = principal();
        GridView grade = tela.findViewById(R.id.main_grid_view);
        assertEquals(app.getString(R.string.gw_controles),
                ((TextView) grade.getAdapter().getView(0, null, grade).findViewById(R.id.android_gridview_text)).getText().toString());
        // The last known GPS fix is read during setup and lands in the latitude global as text.
        assertEquals("-23.55", Globals.v_latitude);
        // The valid-date setting is stamped with today's date in ddMMyyyy form.
        assertEquals(DateFormat.format("ddMMyyyy", new Date()).toString(), SettingsHelper.getDataValida(app));
        // The first alert is about battery optimisation; agreeing opens the system settings page
        // for this package.
        assertEquals(app.getString(R.string.msg_bateria_otimizada), shadowOf(alerta()).getMessage().toString());
        responder(AlertDialog.BUTTON_POSITIVE);
        assertEquals("package:" + app.getPackageName(), shadowOf(tela).getNextStartedActivity().getDataString());
        // A new simulated fix (latitude -22.9, longitude -43.2) must become the position that the
        // grid items pass on below.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(posicao(-22.9, -43.2));
        shadowOf(Looper.getMainLooper()).idle();

        // The expected target for each of the 17 grid positions, in order. Without a paid
        // subscription, positions 2, 7, 8 and 12 all lead to CompraActivity.
        String[] telas = {"OpcoesContatoActivity", "ContatosActivity", "CompraActivity", "GruposActivity", "PerfilActivity",
                "MensagensActivity", "CidadesProximasActivity", "CompraActivity", "CompraActivity", "LocalizaContatosActivity",
                "AjudaActivity", "MapaRotaActivity", "CompraActivity", "GestaoActivity", "Configura", "AjudaActivity", "IndicarActivity"};
        assertEquals(telas.length, grade.getAdapter().getCount());
        Intent[] it = new Intent[telas.length];
        // tocar returns each started intent, which is kept for the extra checks below.
        for (int i = 0; i < telas.length; i++) assertEquals(telas[i], classe(it[i] = tocar(tela, i)));
        assertEquals("C", it[1].getStringExtra("modo_uso"));
        assertFalse(it[4].getBooleanExtra("ativacao", true));
        assertEquals(-22.9, it[6].getDoubleExtra("lat", 0), 1e-9);
        assertEquals("emergencia.php", it[10].getStringExtra("doc"));
        assertEquals("-43.2", it[11].getStringExtra("lng_orig"));
        assertEquals("djimi.php", it[15].getStringExtra("doc"));
        // The help screen opened from position 15 loads the page named by its doc extra.
        assertTrue(pagina(abrir(AjudaActivity.class, it[15])).contains("<h1>djimi</h1>"));

        // A finish_activity broadcast must close the main screen once the looper has run.
        app.sendBroadcast(new Intent("finish_activity"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tela.isFinishing());
    }

    @Test
    public void assinaturaPagaAbreTrajetosECercasEGuardaAFotoGeoUmaVez() throws Exception {
        Conta.ativada();
        // With the subscription saved, positions 7, 8 and 12 no longer lead to the purchase
        // screen.
        SettingsHelper.saveAssinatura(app, true);
        gps(false);
        MainScreenActivity tela = principal();
        // With GPS off, the screen starts the location settings for a result. That request is kept
        // so it can be answered at the end.
        Intent ajuste = shadowOf(tela).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, ajuste.getAction());
        // Position 7 passes this device's own directory and IMEI as the contact to show.
        Intent trajetos = tocar(tela, 7);
        assertEquals(Globals.v_dirServidor, trajetos.getStringExtra("dir_contato"));
        assertEquals(Globals.v_IMEI, trajetos.getStringExtra("imei_contato"));
        assertEquals("ListarPontosActivity", classe(tocar(tela, 8)));
        // Position 12 with GPS off and no position shows the no-GPS alert instead of the camera.
        tocar(tela, 12);
        assertEquals(app.getString(R.string.txt_msg_sem_gps), shadowOf(alerta()).getMessage().toString());

        gps(true);
        Globals.v_latitude = "-23.55";
        Globals.v_longitude = "-46.63";
        // With GPS on and a position set, the same item starts the camera.
        tocar(tela, 12);
        Intent camera = shadowOf(tela).getNextStartedActivityForResult().intent;
        Uri saida = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output Uri is either a file Uri or a content Uri under the /externo/ path. Both are
        // mapped to the file in external storage that the camera should write.
        File foto = "file".equals(saida.getScheme()) ? new File(saida.getPath())
                : new File(Environment.getExternalStorageDirectory(), saida.getPath().substring("/externo/".length()));
        try (FileOutputStream out = new FileOutputStream(foto)) {
            Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(tela).receiveResult(camera, Activity.RESULT_OK, new Intent());
        // Records go into a per-day database named RST_ plus the IMEI plus an underscore and
        // today's ddMMyyyy date.
        String banco = "RST_" + Globals.v_IMEI + "_" + DateFormat.format("ddMMyyyy", new Date());
        String sql = "SELECT COUNT(*) FROM HIS_COORDENADA_JIMI WHERE NOM_ARQ_HRJ = ? AND STA_ARQ_HRJ = 'I'";
        assertEquals(1, contar(banco, sql, foto.getName()));
        // Answering the earlier location-settings request must not store the picture a second
        // time, so the count stays at 1.
        shadowOf(tela).receiveResult(ajuste, Activity.RESULT_OK, new Intent());
        assertEquals(1, contar(banco, sql, foto.getName()));
    }

    @Test
    public void contaNaoReconhecidaPerguntaEApagaSoComConfirmacao() {
        String conta = Conta.ativada();
        // A device id different from the registered one makes the main screen raise the mismatch
        // alert.
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        MainScreenActivity tela = principal();
        // The alert appears later, so the test polls until the latest dialog has that title.
        Conta.esperar(() -> titulo().equals(app.getString(R.string.msg_tit_imei_dif)));
        String msg = shadowOf(alerta()).getMessage().toString();
        // The message names both the device id and the account.
        assertTrue(msg.contains("356938035643809") && msg.contains(conta));
        // Declining closes the screen but keeps the activation, since lerAtivacao still returns
        // true.
        responder(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(tela.isFinishing());
        assertTrue(Geral.lerAtivacao(app, false));

        // With no device id and the directory in the local record overwritten, the no-directory
        // alert comes up instead.
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(null);
        try (SQLiteDatabase db = app.openOrCreateDatabase("JIMI", 0, null)) {
            db.execSQL("UPDATE CAD_JIMI SET DES_DIR_JIM = 'D0'");
        }
        Geral.lerAtivacao(app, true);
        tela = principal();
        Conta.esperar(() -> titulo().equals(app.getString(R.string.msg_tit_sem_dir)));
        // Accepting starts MainActivity, finishes this screen, deletes the JIMI database and marks
        // the app as not activated.
        responder(AlertDialog.BUTTON_POSITIVE);
        assertEquals("MainActivity", classe(shadowOf(tela).getNextStartedActivity()));
        assertTrue(tela.isFinishing());
        assertFalse(app.getDatabasePath("JIMI").exists());
        assertEquals("N", SettingsHelper.getAtivou(app));
    }

    @Test
    public void cercaApagadaPeloContatoSaiDoAparelho() {
        Conta.ativada();
        // A second account on another device; its device key goes into one of the point's fields.
        String[] outro = outroAparelho(Conta.nova());
        // Point 77 is stored locally for this device, with the other device's key among its
        // fields.
        Geral.inserirPonto(app, Globals.v_IMEI, "77", "Casa", "", "-23.5", "-46.6", "100", "S", outro[1], "N", "", "", "", "", true);
        String linha = "77|" + Globals.v_IMEI + "|Casa|null|-23.5|-46.6|100|S|null|" + outro[1] + "|N|";
        // The other device posts the same record with acao E, using the literal text null for
        // optional fields, and the server must answer OK.
        assertEquals("OK", post("sinc_ponto.php", "dir", outro[0], "imei", Globals.v_IMEI, "acao", "E", "dados", Base64.encodeBytes(linha.getBytes(), 0)));
        String sql = "SELECT COUNT(*) FROM HIS_PONTO_CONTATO_JIMI WHERE NUM_IDEN_PJI = 77";
        assertEquals(1, contar("JIMI", sql));
        // Opening the main screen must remove the point locally; the wait polls the row count
        // until it reaches zero.
        principal();
        Conta.esperar(() -> contar("JIMI", sql) == 0);
    }

    @Test
    public void sosDoMenuAvisaOsContatosDeSos() throws Exception {
        Conta.ativada();
        String amigo = Conta.nova();
        // The friend is registered on another device, so the server knows it as a destination.
        outroAparelho(amigo);
        try (SQLiteDatabase db = app.openOrCreateDatabase("JIMI", 0, null)) {
            // The friend is listed as an SOS contact straight in the local alert table.
            db.execSQL("INSERT INTO CAD_CONTATO_ALERTA_JIMI (NOM_USER_CAJ, DES_USER_CAJ, COD_TIPO_CAJ) VALUES ('Amigo', ?, 'SOS')", new Object[]{amigo});
        }
        Globals.v_latitude = "-23.55";
        Globals.v_longitude = "-46.63";
        MainScreenActivity tela = principal();
        shadowOf(tela).clickMenuItem(R.id.action_sos);
        View sirene = ShadowDialog.getLatestDialog().findViewById(R.id.widget_sos_btnsos);
        View ponto = ShadowDialog.getLatestDialog().findViewById(R.id.widget_sos_btnponto);
        // With the SOS preference off, the siren button only shows a toast.
        sirene.performClick();
        assertEquals(app.getString(R.string.txt_msg_sem_sos), ShadowToast.getTextOfLatestToast());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_ativa_sos", true).commit();
        // Conta.ouvir collects the bodies of later requests to envia_mensagem.php for the check
        // below.
        List<String> envios = Conta.ouvir("envia_mensagem.php");
        sirene.performClick();
        // The wait ends once one message is counted; the body must name the friend as dest and
        // carry tipo sos.
        Conta.esperar(() -> Globals.totEnvioMSG == 1);
        assertTrue(envios.get(0).contains("&dest=" + amigo + "&") && envios.get(0).contains("&tipo=sos&"));
        // A second press turns SOS off again.
        sirene.performClick();
        assertFalse(Globals.sosAtivo);

        // The point button toggles as well: the first press shows the activated toast and the
        // second the deactivated one.
        ponto.performClick();
        assertEquals(app.getString(R.string.txt_msg_pto_sos_at), ShadowToast.getTextOfLatestToast());
        ponto.performClick();
        assertEquals(app.getString(R.string.txt_msg_pto_sos_in), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuMostraInformacoesEGpsEEscondeOsAppsDaEmpresa() {
        String conta = Conta.ativada();
        MainScreenActivity tela = principal();
        // A PopupMenu provides a real Menu to inflate main into, so onPrepareOptionsMenu can be
        // called directly and each item's visibility read.
        Menu menu = new PopupMenu(tela, tela.findViewById(R.id.main_grid_view)).getMenu();
        tela.getMenuInflater().inflate(R.menu.main, menu);
        tela.onPrepareOptionsMenu(menu);
        // Of the first ten items, only the first three are visible.
        for (int i = 0; i < 10; i++) assertEquals(i < 3, menu.getItem(i).isVisible());

        shadowOf(tela).clickMenuItem(R.id.action_informacoes);
        Dialog info = ShadowDialog.getLatestDialog();
        // The information dialog shows the account after its label, and the user line is hidden.
        assertEquals(app.getString(R.string.txt_conta_jimi) + " " + conta, ((TextView) info.findViewById(R.id.menu_txtMail)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.menu_txtUsuario).getVisibility());
        shadowOf(tela).clickMenuItem(R.id.action_ativar_gps);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(tela).getNextStartedActivity().getAction());
        // Hidden without products; chosen all the same, it finds no version file on the server.
        shadowOf(tela).clickMenuItem(R.id.action_atualizar_medicao);
        // The update runs in the background, so the test waits for the version error toast.
        Conta.esperar(() -> app.getString(R.string.txt_erro_versao).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void configuracoesCorrigemORaioEVaoAoServidor() throws Exception {
        Conta.ativada();
        Configura tela = abrir(Configura.class, new Intent(app, Configura.class).putExtra("expressa", false));
        assertEquals(app.getString(R.string.txt_msg_sms_sos), tela.findPreference("pref_msg_sos").getSummary().toString());
        Preference contatos = tela.findPreference("pref_cont_sos"), gps = tela.findPreference("pref_gps");
        assertEquals(app.getString(R.string.cfg_sum_cont_sos), contatos.getSummary().toString());
        // Each click goes through the preference's own listener, which starts the SOS contacts
        // screen and the GPS info screen in turn.
        contatos.getOnPreferenceClickListener().onPreferenceClick(contatos);
        assertEquals("ContatosSosActivity", classe(shadowOf(tela).getNextStartedActivity()));
        gps.getOnPreferenceClickListener().onPreferenceClick(gps);
        assertEquals("InfoGpsActivity", classe(shadowOf(tela).getNextStartedActivity()));

        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(app);
        ((EditTextPreference) tela.findPreference("pref_raio_cerca")).setText("10");
        assertEquals(app.getString(R.string.msg_min_cerca), ShadowToast.getTextOfLatestToast());
        assertEquals("50", p.getString("pref_raio_cerca", ""));
        ((EditTextPreference) tela.findPreference("pref_raio_sos")).setText("120");
        // Listening starts before Back, so the backup request sent on leaving the screen is
        // captured.
        List<String> backup = Conta.ouvir("backup_prefs.php");
        tela.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Conta.esperar(() -> !backup.isEmpty());
        // The preferences are wiped and then restored from the server. restoreUserPrefs is retried
        // inside the wait until the saved SOS radius of 120 comes back.
        p.edit().clear().commit();
        Conta.esperar(() -> {
            Geral.restoreUserPrefs(app);
            return "120".equals(p.getString("pref_raio_sos", ""));
        });
    }

    /** The page that the help screen loaded, as the server gives it (status 200). */
    private static String pagina(AjudaActivity tela) throws Exception {
        // Takes the URL the WebView was last told to load and fetches it with a plain OkHttp call;
        // the call fails the test unless the status is 200.
        String url = shadowOf((WebView) tela.findViewById(R.id.webview)).getLastLoadedUrl();
        Response r = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
        assertEquals(200, r.code());
        return r.body().string();
    }

    @Test
    public void ajudaPedeAPaginaDaTela() throws Exception {
        AjudaActivity tela = abrir(AjudaActivity.class, new Intent(app, AjudaActivity.class).putExtra("doc", "perfil.php"));
        // The doc extra names the page that is appended to the help base URL, followed by its p1
        // parameter.
        assertEquals("https://www.docs-host.example/doc/djimi/perfil.php?p1=YOUR_DOC_KEY", shadowOf((WebView) tela.findViewById(R.id.webview)).getLastLoadedUrl());
        assertTrue(pagina(tela).contains("<h1>perfil</h1>"));
        // The close button finishes the help screen.
        tela.findViewById(R.id.btnFechar).performClick();
        assertTrue(tela.isFinishing());
        // An empty doc extra falls back to the welcome page.
        tela = abrir(AjudaActivity.class, new Intent(app, AjudaActivity.class).putExtra("doc", ""));
        assertTrue(shadowOf((WebView) tela.findViewById(R.id.webview)).getLastLoadedUrl().startsWith("https://www.docs-host.example/doc/djimi/bemvindo.php"));
    }

    @Test
    public void indicarEnviaOLinkPorSms() {
        // Must run before SmsManager is used in this test.
        comSms();
        IndicarActivity tela = abrir(IndicarActivity.class, new Intent(app, IndicarActivity.class));
        // With no number typed, Next only shows the invalid-phone toast.
        tela.findViewById(R.id.ac_indicar_btnProximo).performClick();
        assertEquals(app.getString(R.string.msg_telefone_invalido), ShadowToast.getTextOfLatestToast());
        ((EditText) tela.findViewById(R.id.ac_indicar_txtDDD)).setText("11");
        ((EditText) tela.findViewById(R.id.ac_indicar_txtFone)).setText("987654321");
        tela.findViewById(R.id.ac_indicar_btnProximo).performClick();
        ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        // The area code and the number are joined without separators; the message is the store
        // link sent as a single part.
        assertEquals("11987654321", sms.getDestinationAddress());
        assertEquals(java.util.Arrays.asList("https://play.google.com/store/apps/details?id=net.telvovel.jimi"), sms.getParts());
        assertEquals(app.getString(R.string.txt_indicado), shadowOf(alerta()).getMessage().toString());
    }

    @Test
    public void tecladoApareceAoFimDaAnimacaoEEntregaAsTeclas() {
        IndicarActivity tela = abrir(IndicarActivity.class, new Intent(app, IndicarActivity.class));
        // Built with a null attribute set, outside any layout.
        CustomKeyboardView teclado = new CustomKeyboardView(tela, null);
        teclado.setVisibility(View.GONE);
        AlphaAnimation animacao = new AlphaAnimation(0, 1);
        animacao.setDuration(10);
        // The view stays hidden until the animation ends. A transformation taken at the start time
        // leaves it GONE, and one taken 20 ms later, past the 10 ms duration, makes it VISIBLE.
        teclado.showWithAnimation(animacao);
        animacao.getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
        assertEquals(View.GONE, teclado.getVisibility());
        animacao.getTransformation(AnimationUtils.currentAnimationTimeMillis() + 20, new Transformation());
        assertEquals(View.VISIBLE, teclado.getVisibility());

        EditText ddd = tela.findViewById(R.id.ac_indicar_txtDDD);
        ddd.requestFocus();
        // The listener built on the activity types into its focused field. The one built on a
        // fragment attached to the same activity reaches the same field, so 1 then 2 give "12".
        new BasicOnKeyboardActionListener(tela).onKey(KeyEvent.KEYCODE_1, null);
        Fragment fragmento = new Fragment();
        tela.getSupportFragmentManager().beginTransaction().add(fragmento, "f").commitNow();
        new BasicOnKeyboardActionListener(fragmento).onKey(KeyEvent.KEYCODE_2, null);
        assertEquals("12", ddd.getText().toString());
        // A listener built on a Dialog types into the field that has focus in that dialog's
        // window.
        Dialog dialogo = new Dialog(tela);
        EditText campo = new EditText(tela);
        dialogo.setContentView(campo);
        dialogo.show();
        shadowOf(Looper.getMainLooper()).idle();
        campo.requestFocus();
        new BasicOnKeyboardActionListener(dialogo).onKey(KeyEvent.KEYCODE_3, null);
        assertEquals("3", campo.getText().toString());
    }

    // an emptied radius goes back to the minimum; the settings screen does not crash.
    @Test
    public void raioApagadoVoltaAoMinimo() {
        // Opened without the expressa extra, unlike the settings test above.
        Configura tela = abrir(Configura.class, new Intent(app, Configura.class));
        ((EditTextPreference) tela.findPreference("pref_raio_cerca")).setText("");
        assertEquals("50", PreferenceManager.getDefaultSharedPreferences(app).getString("pref_raio_cerca", ""));
    }

    // an update picked in the menu asks the server in the background; the menu does not wait for the reply.
    @Test
    public void atualizarPeloMenuNaoEsperaOServidor() throws Exception {
        Conta.ativada();
        MainScreenActivity tela = principal();
        java.util.concurrent.CountDownLatch liberar = new java.util.concurrent.CountDownLatch(1);
        java.util.concurrent.atomic.AtomicBoolean respondeu = new java.util.concurrent.atomic.AtomicBoolean();
        // An interceptor on the shared client holds the MEDICAO.json request until the latch is
        // released, for at most 5 seconds, then sets the flag and lets the request go on.
        Conta.cliente().interceptors().add(c -> {
            if (c.request().httpUrl().encodedPath().endsWith("/MEDICAO.json")) {
                com.google.common.util.concurrent.Uninterruptibles.awaitUninterruptibly(liberar, 5, java.util.concurrent.TimeUnit.SECONDS);
                respondeu.set(true);
            }
            return c.proceed(c.request());
        });
        shadowOf(tela).clickMenuItem(R.id.action_atualizar_medicao);
        // If the menu waited for the reply, the click would return only after the latch timeout,
        // with the flag already set. It must still be false here.
        assertFalse(respondeu.get());
        // Releasing the latch lets the request go on and fail, which shows the version error.
        liberar.countDown();
        Conta.esperar(() -> app.getString(R.string.txt_erro_versao).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The phone sends SMS: Robolectric has no SMS service, so the platform's default one (subscription 0) stands in. */
    private static void comSms() {
        // The cache flag is turned on so that the ISms instance set next is the one used.
        org.robolectric.util.ReflectionHelpers.setStaticField(TelephonyManager.class, "sServiceHandleCacheEnabled", true);
        org.robolectric.util.ReflectionHelpers.setStaticField(TelephonyManager.class, "sISms", new com.android.internal.telephony.ISms.Default());
    }

    @Test
    public void indicarEnviaTextoLongoEmPartes() {
        comSms();
        IndicarActivity tela = abrir(IndicarActivity.class, new Intent(app, IndicarActivity.class));
        // Twelve copies of a 26-character sentence make 312 characters, more than one SMS holds,
        // so the send has to split the text.
        String texto = String.join("", java.util.Collections.nCopies(12, "Baixe e use comigo o app. "));
        ((EditText) tela.findViewById(R.id.ac_indicar_txtTexto)).setText(texto);
        ((EditText) tela.findViewById(R.id.ac_indicar_txtDDD)).setText("11");
        ((EditText) tela.findViewById(R.id.ac_indicar_txtFone)).setText("987654321");
        tela.findViewById(R.id.ac_indicar_btnProximo).performClick();
        ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("11987654321", sms.getDestinationAddress());
        assertTrue(sms.getParts().size() > 1);
        // Joining the parts gives back the typed text unchanged.
        assertEquals(texto, String.join("", sms.getParts()));
    }
}
