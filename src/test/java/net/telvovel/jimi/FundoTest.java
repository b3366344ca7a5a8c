/*
 * Robolectric tests of the background work. They start ServiceJimi the way MainActivity does,
 * simulate location fixes through the shadow LocationManager, and send device broadcasts. Results
 * are read from the Globals fields, the SQLite databases through consulta, the server through
 * Geral.execPHP against SERVIDOR, and log_djimi.txt through log(). difundir sends a broadcast and
 * idles the main looper. entregar calls the one receiver the manifest declares for an intent that
 * carries data. executar runs a service that stops itself and waits for that stop. preparar grants
 * the permissions and resets the tracking flag and latitudes in Globals before each test, since
 * those are static fields.
 */
package net.telvovel.jimi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.squareup.okhttp.FormEncodingBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The background: ServiceJimi, its alarm and activity recognition, and the device and package receivers. */
@RunWith(RobolectricTestRunner.class)
public class FundoTest {
    /**
     * The base that every script name passed to Geral.execPHP in these tests is joined to.
     */
    static final String SERVIDOR = "https://www.servidor.example/servweb/android/djimi/";
    private Application app;
    private LocationManager lm;

    @Before
    public void preparar() {
        app = RuntimeEnvironment.getApplication();
        // Location, phone state and SMS are granted, so the service can take fixes, read the
        // device code and send fence SMS.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS);
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Globals.permiteRastreio = true;
        Globals.v_latitude = Globals.v_latitude_net = "";
    }

    /** The service as MainActivity starts it. */
    private ServiceController<ServiceJimi> servico() {
        // create() then startCommand(0, 1), with flags 0 and start id 1.
        return Robolectric.buildService(ServiceJimi.class, new Intent(app, ServiceJimi.class)).create().startCommand(0, 1);
    }

    private void posicao(String provedor, double lat, double lng, float veloc) {
        Location l = new Location(provedor);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setSpeed(veloc);
        l.setAltitude(760);
        l.setAccuracy(8);
        l.setTime(System.currentTimeMillis());
        // The looper clock moves one minute before the fix is stamped, so consecutive fixes are a
        // minute apart in elapsedRealtime. Idling afterwards delivers the fix to the listeners.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns column 0 of every row as a string and always closes the database. Any exception,
     * such as a missing table, returns the single entry "sem tabela", so isEmpty is then false.
     */
    static List<String> consulta(Context ctx, String banco, String sql, String... args) {
        List<String> r = new ArrayList<>();
        SQLiteDatabase db = ctx.openOrCreateDatabase(banco, 0, null);
        try (Cursor c = db.rawQuery(sql, args)) {
            while (c.moveToNext()) r.add(c.getString(0));
        } catch (Exception e) {
            return Collections.singletonList("sem tabela");
        } finally {
            db.close();
        }
        return r;
    }

    /** Registers another user's device on the server; returns its IMEI. */
    static String outroAparelho(Context ctx, String conta) {
        // The chave is "LBR#", the account, then seven "#". The device code is the third
        // "#"-separated field of the reply, and fewer fields throw.
        String r = Geral.execPHP(ctx, SERVIDOR, "registro.php", new FormEncodingBuilder().add("chave", "LBR#" + conta + "#######").build()).toString();
        return r.split("#")[2];
    }

    private static String hoje(String formato) {
        // Locale.US keeps the date digits in a fixed form for database names and log text.
        return new SimpleDateFormat(formato, Locale.US).format(new Date());
    }

    private List<String> log() throws Exception {
        File f = new File(app.getFilesDir(), "log_djimi.txt");
        List<String> r = new ArrayList<>();
        // Everything up to and including the first '|' is dropped. A line with no '|' gives
        // indexOf -1 and is kept whole, and a missing file gives an empty list.
        if (f.exists()) for (String l : Files.readAllLines(f.toPath())) r.add(l.substring(l.indexOf('|') + 1));
        return r;
    }

    /** Starts a service that ends itself when its work is done, as Android does, and waits for that end. */
    static void executar(Class<? extends Service> classe, Intent intent) {
        Service s = Robolectric.buildService(classe, intent).create().startCommand(0, 1).get();
        // Waits until the service has called stopSelf, so its broadcasts and writes are done.
        Conta.esperar(() -> shadowOf(s).isStoppedBySelf());
    }

    private Intent proximoServico(Class<?> classe) {
        Intent i;
        // Started-service intents are consumed in order. Those of other classes are discarded, and
        // null means none is left.
        while ((i = shadowOf(app).getNextStartedService()) != null)
            if (i.getComponent().getClassName().equals(classe.getName())) return i;
        return null;
    }

    // Job 1: started, the service loads the account; a GPS fix reaches Globals, the day track and the server.
    @Test
    public void servicoCarregaContaEGuardaPosicao() {
        String conta = Conta.ativada();
        // Clearing these shows that the service itself loads the account and device code on start.
        Globals.sUsuario = Globals.v_IMEI = Globals.v_dirServidor = "";
        servico();
        assertEquals(conta, Globals.sUsuario);
        String imei = Globals.v_IMEI;
        assertFalse(imei.isEmpty());

        posicao(LocationManager.GPS_PROVIDER, -23.55, -46.63, 12.5f);
        assertEquals("-23.55", Globals.v_latitude);
        assertEquals("-46.63", Globals.v_longitude);
        assertEquals(12.5f, Globals.v_veloc, 0);
        assertEquals(760, Globals.v_alti, 0);
        assertEquals(8, Globals.v_precisao, 0);
        assertTrue(Globals.v_data_gps > 0);
        // The day's track on the server must answer "OK#", and the local queue
        // HIS_COORD_ENVIO_JIMI must empty once sent.
        Conta.esperar(() -> trajetoNoServidor(imei).startsWith("OK#"));
        Conta.esperar(() -> consulta(app, "JIMI", "SELECT 1 FROM HIS_COORD_ENVIO_JIMI").isEmpty());
        // The day database is named RST_, the device code, "_", and the date as ddMMyyyy; it holds
        // exactly one fix.
        assertEquals(Collections.singletonList("-23.55|-46.63|12.5"), consulta(app, "RST_" + imei + "_" + hoje("ddMMyyyy"),
                "SELECT NUM_COORD_LAT_HRJ || '|' || NUM_COORD_LONG_HRJ || '|' || VLR_VELOC_HRJ FROM HIS_COORDENADA_JIMI"));
    }

    private String trajetoNoServidor(String imei) {
        return Geral.execPHP(app, SERVIDOR, "baixa_trajeto.php", new FormEncodingBuilder().add("dir", Globals.v_dirServidor)
                .add("imei", imei).add("data", hoje("ddMMyyyy")).build()).toString();
    }

    // Network fixes fill only the network position; with tracking turned off (ComandoJimi) fixes are ignored.
    @Test
    public void posicaoDaRedeERastreioDesligado() {
        servico();
        // A network fix fills only the _net latitude, and GPS fixes after permiteRastreio is
        // turned off leave v_latitude empty.
        posicao(LocationManager.NETWORK_PROVIDER, -22.9, -43.2, 0);
        assertEquals("-22.9", Globals.v_latitude_net);
        assertEquals("", Globals.v_latitude);
        Globals.permiteRastreio = false;
        posicao(LocationManager.GPS_PROVIDER, -22.9, -43.2, 0);
        assertEquals("", Globals.v_latitude);
    }

    // Job 1: a fence of this device raises its alert when the device crosses it, once per crossing.
    @Test
    public void cercaAlertaAoEntrarESair() {
        String conta = Conta.ativada();
        // A second registered account supplies the device code that receives the fence messages.
        String outro = Conta.nova(), imeiOutro = outroAparelho(app, outro);
        servico();
        Geral.inserirPonto(app, Globals.v_IMEI, "", "Casa", "", "-23.5", "-46.6", "100", "S", imeiOutro, "N", "L",
                "11988887777", "", "", true);
        // Four fixes: outside, inside, still inside, outside. The two inside fixes make a single
        // stay, so exactly one entry and one exit event are expected.
        posicao(LocationManager.GPS_PROVIDER, -23.51, -46.6, 0);
        posicao(LocationManager.GPS_PROVIDER, -23.5, -46.6, 0);
        posicao(LocationManager.GPS_PROVIDER, -23.5003, -46.6, 0);
        posicao(LocationManager.GPS_PROVIDER, -23.52, -46.6, 0);
        String eventos = "SELECT DES_EVEN_HEJ FROM HIS_EVENTO_JIMI WHERE COD_TIPO_HEJ = 'CER' ORDER BY NUM_IDEN_HEJ";
        Conta.esperar(() -> consulta(app, "JIMI", eventos).size() == 2);
        assertEquals(List.of("Entrou na cerca Casa", "Saiu da cerca Casa"), consulta(app, "JIMI", eventos));
        String msgs = "SELECT DES_MENS_MJI || '|' || COD_IMEI_REC_MJI || '|' || STA_ERR_MJI FROM CAD_MENSAGEM_JIMI WHERE COD_TIPO_MJI = 'pnt' ORDER BY NUM_IDEN_MJI";
        Conta.esperar(() -> consulta(app, "JIMI", msgs).size() == 2);
        assertEquals(List.of(conta + ": Entrou na cerca Casa|" + imeiOutro + "|N", conta + ": Saiu da cerca Casa|" + imeiOutro + "|N"),
                consulta(app, "JIMI", msgs));
        // The SMS goes to the phone given with the fence, and the last one sent carries the exit
        // text.
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("11988887777", sms.getDestinationAddress());
        assertEquals(conta + ": Saiu da cerca Casa", sms.getText());
    }

    // Job 1 and 3: stopped, the service announces it; AndroidReceiver starts it again, and it loads the account again.
    @Test
    public void paradoReiniciaPeloAndroidReceiver() throws Exception {
        String conta = Conta.ativada();
        ServiceController<ServiceJimi> s = servico();
        // Started services are cleared so the restart intent found below is the one sent after
        // destroy.
        shadowOf(app).clearStartedServices();
        // After destroy, fixes no longer reach Globals, and the last log line records the forced
        // restart.
        s.destroy();
        posicao(LocationManager.GPS_PROVIDER, -23.5, -46.6, 0);
        assertEquals("", Globals.v_latitude);
        Intent reinicio = proximoServico(ServiceJimi.class);
        List<String> l = log();
        assertEquals("SERVICO|Service DJIMI foi reiniciado após fechamento forçado.", l.get(l.size() - 1));
        Globals.sUsuario = "";
        // Starting the service with the restart intent must load the account again.
        Robolectric.buildService(ServiceJimi.class, reinicio).create().startCommand(0, 1);
        assertEquals(conta, Globals.sUsuario);
    }

    // AndroidReceiver leaves a running service alone.
    @Test
    public void killServiceComServicoRodandoNaoReinicia() throws Exception {
        ActivityManager.RunningServiceInfo rodando = new ActivityManager.RunningServiceInfo();
        rodando.service = new ComponentName(app, ServiceJimi.class);
        // The ActivityManager reports ServiceJimi as running, so KillService starts nothing and
        // logs nothing.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(rodando));
        difundir(new Intent("net.telvovel.jimi.KillService").setPackage(app.getPackageName()));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(log().isEmpty());
    }

    // Job 2: the alarm the service schedules sends the pending events, with a network.
    @Test
    public void alarmeEnviaEventos() throws Exception {
        Conta.ativada();
        servico();
        Geral.gravarHistorico(app, Globals.v_IMEI, "", "Entrou na cerca Casa", "-23.5", "-46.6", "CER", "1", "E", "Casa", "");
        ShadowAlarmManager.ScheduledAlarm alarme = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The repeating alarm interval is 15 minutes: 15 × 60 × 1000 = 900000 ms.
        assertEquals(15 * 60 * 1000L, alarme.interval);
        // Firing the alarm's PendingIntent must send the pending event and empty HIS_EVENTO_JIMI.
        alarme.operation.send();
        Conta.esperar(() -> consulta(app, "JIMI", "SELECT 1 FROM HIS_EVENTO_JIMI").isEmpty());
    }

    // Job 2: without a network the events wait for the next alarm.
    @Test
    public void alarmeSemRedeGuardaEventos() {
        Conta.ativada();
        Geral.gravarHistorico(app, Globals.v_IMEI, "", "SOS", "", "", "SOS", "", "", "", "");
        // With no active network, AlarmReceiver leaves the one SOS event in the table.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        difundir(new Intent(app, AlarmReceiver.class));
        assertEquals(1, consulta(app, "JIMI", "SELECT 1 FROM HIS_EVENTO_JIMI").size());
    }

    // Job 6: the service asks for activity recognition; a result becomes a MOVIMENTO broadcast with its label (none without one).
    @Test
    public void reconhecimentoDeAtividadeDifundeMovimento() {
        // An intent without a recognition result makes the service finish without a MOVIMENTO
        // broadcast.
        executar(RecognitionIntentService.class, new Intent(app, RecognitionIntentService.class));
        assertNull(movimento());
        servico();
        shadowOf(app).clearStartedServices();
        // After a fix, the service starts RecognitionIntentService with a result, which is taken
        // from the queue and run.
        posicao(LocationManager.GPS_PROVIDER, -23.5, -46.6, 4f);
        Intent resultado = proximoServico(RecognitionIntentService.class);
        executar(RecognitionIntentService.class, resultado);
        Intent m = movimento();
        assertEquals(app.getString(R.string.txt_em_bicicleta), m.getStringExtra("activity"));
        assertEquals(DetectedActivity.ON_BICYCLE, m.getIntExtra("type", -1));
        assertTrue(m.getIntExtra("confidence", -1) > 0);
    }

    private Intent movimento() {
        // The first MOVIMENTO broadcast sent in this test, or null when there was none.
        for (Intent i : shadowOf(app).getBroadcastIntents()) if ("net.telvovel.JIMI.MOVIMENTO".equals(i.getAction())) return i;
        return null;
    }

    // Job 3: the device events Android broadcasts are written to the log.
    @Test
    public void eventosDoAparelhoVaoParaOLog() throws Exception {
        // The sticky battery intent gives level 14, which the low-battery log line reports.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 14));
        for (String acao : new String[]{Intent.ACTION_POWER_CONNECTED, Intent.ACTION_POWER_DISCONNECTED, Intent.ACTION_REBOOT,
                Intent.ACTION_SHUTDOWN, Intent.ACTION_DEVICE_STORAGE_LOW, Intent.ACTION_DATE_CHANGED, Intent.ACTION_BATTERY_LOW})
            difundir(new Intent(acao));
        // Airplane mode is switched on and then off, and each change is logged once.
        for (int aviao : new int[]{1, 0}) {
            Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, aviao);
            difundir(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        }
        // The log order follows the broadcast order, and the date line uses today's date as
        // dd/MM/yyyy.
        assertEquals(List.of("USB|Conectado no carregador.", "USB|Desconectado do carregador.", "REINICIADO|O aparelho foi reiniciado",
                "DESLIGADO|O aparelho foi desligado", "ARMAZENAMENTO|A espaço de armazenamento do aparelho está acabando",
                "DATA|A data do aparelho foi alterada para " + hoje("dd/MM/yyyy"),
                "BATERIA|A bateria do aparelho está acabando, nível:14", "AVIAO|O modo avião foi ligado.", "AVIAO|O modo avião foi desligado."), log());
    }

    // GPS on and off are logged once per change.
    @Test
    public void gpsLigadoEDesligadoUmaVezPorMudanca() throws Exception {
        // The first entry may reflect the provider's state before the loop and is dropped when it
        // is "Desligado". The repeated true and false values must add no lines.
        for (boolean ligado : new boolean[]{false, true, true, false, false}) {
            shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, ligado);
            difundir(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        }
        List<String> l = log();
        if (l.get(0).endsWith("Desligado")) l = l.subList(1, l.size());
        assertEquals(List.of("GPS|GPS Ligado", "GPS|GPS Desligado"), l);
    }

    // The connection kind: Wi-Fi with its name, mobile with operator and generation, or none.
    @Test
    public void conexaoVaiParaOLog() throws Exception {
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifi = wm.getConnectionInfo();
        // The SSID is set in quotes, and the log shows the name without them.
        shadowOf(wifi).setSSID("\"Casa\"");
        shadowOf(wm).setConnectionInfo(wifi);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkOperatorName("Operadora");
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int tipo : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE, -1}) {
            // The type -1 stands for no active network at all.
            shadowOf(cm).setActiveNetworkInfo(tipo < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    tipo, 0, true, NetworkInfo.State.CONNECTED));
            difundir(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        assertEquals(List.of("CONEXAO|Conectado no Wifi: Casa", "CONEXAO|Conectado na Internet : Operadora - 4G",
                "CONEXAO|Sem conexão com a Internet"), log());
    }

    private void difundir(Intent intent) {
        app.sendBroadcast(intent);
        // Idling lets the receivers finish before anything is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers a broadcast with data to the receivers the manifest declares for it, as Android does (Robolectric matches actions alone). */
    private void entregar(Intent intent) throws Exception {
        List<ResolveInfo> rs = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        // Exactly one receiver must match, including the intent's data. It is built with its
        // no-argument constructor and onReceive is called directly.
        assertEquals(1, rs.size());
        ((BroadcastReceiver) Class.forName(rs.get(0).activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(app, intent);
    }

    // Job 4: after the app's install or update the service restarts; other packages leave it alone.
    @Test
    public void atualizacaoDoAppReiniciaServico() throws Exception {
        // Another package's install stops nothing. Replacing this app's own package stops and
        // starts ServiceJimi and logs one line.
        entregar(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:br.com.outro.app")));
        assertNull(shadowOf(app).getNextStoppedService());
        entregar(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName())));
        assertEquals(ServiceJimi.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(ServiceJimi.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(List.of("SERVICO|Service DJIMI foi reiniciado após instalação/atualização"), log());
    }

    // the detected activity is broadcast to this app alone.
    @Test
    public void movimentoSoParaOProprioApp() {
        // A STILL result with confidence 90; the MOVIMENTO broadcast must be limited to this app's
        // package.
        executar(RecognitionIntentService.class, new Intent(app, RecognitionIntentService.class)
                .putExtra(ActivityRecognitionResult.EXTRA_TYPE, DetectedActivity.STILL).putExtra(ActivityRecognitionResult.EXTRA_CONFIDENCE, 90));
        assertEquals(app.getPackageName(), movimento().getPackage());
    }
}
