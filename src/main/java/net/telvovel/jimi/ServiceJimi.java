/*
 * Runs in the background and records the device's movement. Creating the service subscribes it to
 * GPS and network fixes and to activity recognition, and sets a repeating alarm for AlarmReceiver
 * every 15 minutes, starting one interval after creation. Each start command reloads the account
 * from CAD_JIMI into Globals. Network fixes only update the last network coordinates. Each GPS fix
 * updates Globals and is passed to a single-thread executor, which stores it in the day's
 * trajectory and the send queue, checks the device's fences and uploads the queue at most once a
 * minute.
 */
package net.telvovel.jimi;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognition;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Serviço de fundo: conta do aparelho em Globals, posição (GPS e rede), trajeto do dia, envio das posições,
// alertas das cercas do aparelho, reconhecimento de atividade e alarme de envio de eventos.
public class ServiceJimi extends Service implements LocationListener {

    /**
     * 15 × 60 × 1000 = 900000 ms; setInexactRepeating lets the system shift each delivery.
     */
    private static final long INTERVALO_ALARME = 15 * 60 * 1000L;
    /**
     * 60000 ms; registra compares this gap with ultEnvio before uploading again.
     */
    private static final long INTERVALO_ENVIO = 60 * 1000L;

    private LocationManager lm;
    /**
     * With a single thread, registra handles one fix at a time in arrival order, off the main
     * thread, so ultEnvio and the database writes never overlap.
     */
    private ExecutorService fila;
    /**
     * Starts at zero, so the first GPS fix that finds a connection always uploads.
     */
    private long ultEnvio = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        fila = Executors.newSingleThreadExecutor();
        lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        // GPS fixes come at most every 10 s and 10 m apart, network fixes every 60 s and 50 m;
        // both go to onLocationChanged.
        pedeLocalizacao(LocationManager.GPS_PROVIDER, 10000, 10);
        pedeLocalizacao(LocationManager.NETWORK_PROVIDER, 60000, 50);
        // Activity updates go every 60 s to RecognitionIntentService. The PendingIntent is mutable
        // so the recognition result can be added to it. A failure is only logged, so the alarm
        // below is still set.
        try {
            ActivityRecognition.getClient(this).requestActivityUpdates(60000, PendingIntent.getService(this, 0,
                    new Intent(this, RecognitionIntentService.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
        } catch (Exception e) {
            Log.e("JIMI", "err071001-" + e.getMessage());
        }
        ((AlarmManager) getSystemService(ALARM_SERVICE)).setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + INTERVALO_ALARME, INTERVALO_ALARME, PendingIntent.getBroadcast(this, 0,
                        new Intent(this, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Reloading on every start picks up an account saved since the last start. START_STICKY
        // asks the system to recreate the service after it is killed.
        carregaConta();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        try {
            lm.removeUpdates(this);
        } catch (Exception e) {
            Log.e("JIMI", "err071002-" + e.getMessage());
        }
        fila.shutdown();
        Intent i = new Intent("net.telvovel.jimi.KillService");
        // setPackage limits the KillService broadcast to receivers in this app.
        i.setPackage(getPackageName());
        sendBroadcast(i);
        super.onDestroy();
    }

    // Conta, diretório e IMEI de CAD_JIMI ("" sem registro)
    private void carregaConta() {
        Globals._path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        // The empty defaults stay when the table has no row or the query fails; an empty IMEI then
        // makes registra ignore every fix.
        String[] v = {"", "", ""};
        SQLiteDatabase db = null;
        try {
            db = openOrCreateDatabase("JIMI", MODE_PRIVATE, null);
            Cursor c = db.rawQuery("SELECT NOM_APEL_USER_JIM, DES_DIR_JIM, COD_IMEI_JIM FROM CAD_JIMI", null);
            // Only the first row is read; the three columns map in order to user, server directory
            // and IMEI.
            if (c.moveToFirst()) for (int i = 0; i < 3; i++) v[i] = Geral.nullEmpty(c.getString(i));
            c.close();
        } catch (Exception e) {
            Log.e("JIMI", "err071003-" + e.getMessage());
        } finally {
            // Closing in finally releases the database even when the query throws.
            if (db != null) db.close();
        }
        Globals.sUsuario = v[0];
        Globals.v_dirServidor = v[1];
        Globals.v_IMEI = v[2];
    }

    private void pedeLocalizacao(String provedor, long intervalo, float distancia) {
        try {
            // Each provider is requested separately, so a missing provider or permission is logged
            // and the other request still goes through.
            lm.requestLocationUpdates(provedor, intervalo, distancia, this);
        } catch (Exception e) {
            Log.e("JIMI", "err071004-" + provedor + "-" + e.getMessage());
        }
    }

    @Override
    public void onLocationChanged(Location loc) {
        if (!Globals.permiteRastreio) return;
        // Any provider other than GPS only refreshes the network coordinates; it is neither
        // recorded nor checked against fences.
        if (!LocationManager.GPS_PROVIDER.equals(loc.getProvider())) {
            Globals.v_latitude_net = Double.toString(loc.getLatitude());
            Globals.v_longitude_net = Double.toString(loc.getLongitude());
            return;
        }
        Globals.v_latitude = Double.toString(loc.getLatitude());
        Globals.v_longitude = Double.toString(loc.getLongitude());
        Globals.v_veloc = loc.getSpeed();
        Globals.v_alti = loc.getAltitude();
        Globals.v_precisao = loc.getAccuracy();
        Globals.v_data_gps = loc.getTime();
        // The queued task works on a copy made now, so it reads this fix's values whatever happens
        // to loc afterwards.
        final Location l = new Location(loc);
        fila.execute(new Runnable() {
            public void run() {
                registra(l);
            }
        });
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    // Grava a posição no trajeto do dia e na fila de envio, confere as cercas e envia as posições
    private void registra(Location l) {
        String imei = Globals.v_IMEI;
        if (imei.length() == 0) return;
        long agora = System.currentTimeMillis();
        String lat = Double.toString(l.getLatitude()), lng = Double.toString(l.getLongitude());
        SQLiteDatabase db = null;
        try {
            // The day's database is chosen from the current clock, so fixes after midnight go to
            // the next day's file.
            db = Geral.abrirBancoTrajeto(this, imei, new SimpleDateFormat("ddMMyyyy", Locale.US).format(new Date(agora)));
            ContentValues cv = new ContentValues();
            // The timestamp comes from the phone clock, not from the fix's GPS time.
            cv.put("DTA_INC_HRJ", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(agora)));
            cv.put("NUM_COORD_LAT_HRJ", lat);
            cv.put("NUM_COORD_LONG_HRJ", lng);
            cv.put("VLR_VELOC_HRJ", Float.toString(l.getSpeed()));
            db.insert("HIS_COORDENADA_JIMI", null, cv);
        } catch (Exception e) {
            Log.e("JIMI", "err071005-" + e.getMessage());
        } finally {
            if (db != null) db.close();
        }
        // The fix is still queued for sending when the trajectory insert fails, because that
        // failure is caught above.
        Geral.guardaCoordenadaEnvio(this, agora, lat, lng, l.getSpeed(), bateria(), l.getAltitude(), "GPS");
        verificaCercas(imei, l, lat, lng);
        // For example, with ultEnvio at 0 the first fix with internet uploads. A fix 59 s later
        // does not; one 60 s later does. Without a connection, ultEnvio is left unchanged, so the
        // next fix tries again.
        if (agora - ultEnvio >= INTERVALO_ENVIO && Geral.internetConnection(this)) {
            ultEnvio = agora;
            Geral.enviarCoordenadas(this);
        }
    }

    private int bateria() {
        try {
            // A null receiver returns the last sticky battery broadcast. The value is the raw
            // EXTRA_LEVEL, measured against EXTRA_SCALE; -1 means it could not be read.
            return registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)).getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        } catch (Exception e) {
            return -1;
        }
    }

    // Cercas ativas deste aparelho: a distância atual fica em VLR_DSTC_ATU_PJI; cruzar o raio gera o alerta
    private void verificaCercas(String imei, Location l, String lat, String lng) {
        // All rows are read and the cursor is closed before the loop issues UPDATEs on the same
        // table.
        List<String[]> cercas = new ArrayList<String[]>();
        SQLiteDatabase db = null;
        try {
            db = openOrCreateDatabase("JIMI", MODE_PRIVATE, null);
            Cursor c = db.rawQuery("SELECT NUM_IDEN_PJI, NOM_PTO_PJI, COD_COORD_LAT_PJI, COD_COORD_LONG_PJI, VLR_DSTC_PJI, " +
                    "VLR_DSTC_ATU_PJI, COD_IMEI_SOL_PJI, COD_COL_01_RESV_PJI, COD_COL_02_RESV_PJI FROM HIS_PONTO_CONTATO_JIMI " +
                    "WHERE COD_IMEI_PJI = ? AND STA_ATV_PJI = 'S'", new String[]{imei});
            while (c.moveToNext()) {
                String[] r = new String[9];
                for (int i = 0; i < 9; i++) r[i] = c.getString(i);
                cercas.add(r);
            }
            c.close();
            // Output holder for distanceBetween, reused for every fence; d[0] is the distance in
            // metres.
            float[] d = new float[1];
            for (String[] r : cercas) {
                try {
                    double raio = Double.parseDouble(r[4]);
                    Location.distanceBetween(l.getLatitude(), l.getLongitude(), Double.parseDouble(r[2]), Double.parseDouble(r[3]), d);
                    // The new distance is saved before the comparison, which uses the previous
                    // value already read into r[5].
                    db.execSQL("UPDATE HIS_PONTO_CONTATO_JIMI SET VLR_DSTC_ATU_PJI = ? WHERE NUM_IDEN_PJI = ? AND COD_IMEI_PJI = ?",
                            new Object[]{d[0], r[0], imei});
                    boolean dentro = d[0] <= raio;
                    // An alert fires only when the side changes. With a radius of 100, a stored
                    // 120 and a current 80 means "entered". A stored 80 and a current 90 gives no
                    // alert. A null stored distance, on the first check, only records the
                    // distance.
                    if (r[5] != null && (Double.parseDouble(r[5]) <= raio) != dentro)
                        alerta(r[0], Geral.nullEmpty(r[1]), Geral.nullEmpty(r[6]), Geral.nullEmpty(r[7]), Geral.nullEmpty(r[8]), dentro, lat, lng);
                } catch (NumberFormatException e) {
                    // A malformed number skips just this fence, and the others are still checked.
                    // A bad r[5] fails after the UPDATE, so the new distance is already stored.
                    Log.e("JIMI", "err071006-" + r[0] + "-" + e.getMessage());
                }
            }
        } catch (Exception e) {
            Log.e("JIMI", "err071007-" + e.getMessage());
        } finally {
            if (db != null) db.close();
        }
    }

    // Notificação e evento aqui; mensagem "pnt" ao solicitante e ao contato da cerca; SMS ao celular de alerta
    private void alerta(String cod, String nome, String imeiSol, String celular, String contato, boolean entrou, String lat, String lng) {
        String texto = (entrou ? "Entrou na cerca " : "Saiu da cerca ") + nome;
        String msg = Globals.sUsuario + ": " + texto;
        Geral.criarNotificacao(this, 13, texto, "DJIMI", texto, "", "");
        Geral.gravarHistorico(this, Globals.v_IMEI, "", texto, lat, lng, "CER", cod, entrou ? "E" : "S", nome, "");
        boolean enviou = false;
        // The requester gets no message when it is this device itself, and the contact gets none
        // when it is this user; the comparisons are case-insensitive only for the contact.
        if (imeiSol.length() > 0 && !imeiSol.equals(Globals.v_IMEI)) {
            Geral.enviarMsg(this, cod, "", imeiSol, msg, "", "pnt", lat, lng, "", "", true, false);
            enviou = true;
        }
        if (contato.length() > 0 && !contato.equalsIgnoreCase(Globals.sUsuario)) {
            Geral.enviarMsg(this, cod, contato, "", msg, "", "pnt", lat, lng, "", "", true, false);
            enviou = true;
        }
        // statusChange runs once, and only when at least one of the two messages was sent.
        if (enviou) Geral.statusChange(this, "S");
        // The SMS goes out whether or not any message was sent, and a failure is only logged.
        if (celular.length() > 0) {
            try {
                SmsManager.getDefault().sendTextMessage(celular, null, msg, null, null);
            } catch (Exception e) {
                Log.e("JIMI", "err071008-" + e.getMessage());
            }
        }
    }
}
