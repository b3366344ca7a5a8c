package net.telvovel.jimi;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

// Rotinas comuns: log, estado do aparelho, servidor, formatação, contatos, cercas, mensagens e SOS.
public class Geral {

    private static final String SERVIDOR = "https://www.servidor.example/servweb/android/djimi/";
    private static final String CANAL = "djimi";
    private static final String COLS_CONTATO = "COD_IMEI_CJI, NOM_USER_CJI, NOM_APEL_USER_CJI, NUM_FONE_CEL_CJI, COD_EMAIL_CJI, " +
            "DES_MENS_CJI, DES_OBS_CJI, STA_AGRUD_CJI, COD_IMEI_AGRUD_CJI, DTA_AGRUD_CJI, NOM_ORG_CJI, DES_DIR_CJI, DES_GRU_CJI, " +
            "DES_AREA_CJI, DES_SUB_AREA_CJI, STA_AUTO_LOC_CJI, COD_COL_01_RESV_CJI, COD_COL_02_RESV_CJI, DTA_COL_01_RESV_CJI, " +
            "DTA_COL_02_RESV_CJI, STA_COL_01_RESV_CJI, STA_COL_02_RESV_CJI, STA_COL_03_RESV_CJI";
    private static final String COLS_PONTO = "NUM_IDEN_PJI, COD_IMEI_PJI, NOM_PTO_PJI, DESC_PTO_PJI, COD_COORD_LAT_PJI, " +
            "COD_COORD_LONG_PJI, VLR_DSTC_PJI, STA_ATV_PJI, VLR_DSTC_ATU_PJI, COD_IMEI_SOL_PJI, STA_BASE_PJI, COD_TIPO_PJI, " +
            "COD_COL_01_RESV_PJI, COD_COL_02_RESV_PJI, DTA_COL_01_RESV_PJI, DTA_COL_02_RESV_PJI, STA_COL_01_RESV_PJI, " +
            "STA_COL_02_RESV_PJI, STA_COL_03_RESV_PJI, DES_GRU_PJI";
    private static final String COLS_VELOC = "NUM_IDEN_VEL, COD_IMEI_ORIG_VEL, COD_IMEI_DEST_VEL, VLR_VELOC_MAX_VEL, " +
            "VLR_VELOC_ATU_VEL, STA_ATV_VEL, COD_COORD_LAT_VEL, COD_COORD_LONG_VEL";

    private static final OkHttpClient cliente = new OkHttpClient();

    static {
        cliente.setConnectTimeout(20, TimeUnit.SECONDS);
        cliente.setReadTimeout(40, TimeUnit.SECONDS);
        cliente.setWriteTimeout(40, TimeUnit.SECONDS);
    }

    //////////////////////////////////////////////////////////////////////////// Log e estado do aparelho

    public static void gravarArquivoLog(Context ctx, String categoria, String texto) {
        try {
            synchronized (Geral.class) {
                File f = new File(ctx.getFilesDir(), "log_djimi.txt");
                if (f.length() > 512 * 1024) f.delete();
                FileWriter w = new FileWriter(f, true);
                w.write(agora("dd/MM/yyyy HH:mm:ss") + "|" + categoria + "|" + texto + "\n");
                w.close();
            }
        } catch (Exception e) {
            Log.e("JIMI", "err090001-" + e.getMessage());
        }
    }

    public static boolean internetConnection(Context ctx) {
        NetworkInfo ni = redeAtiva(ctx);
        return ni != null && ni.isConnected();
    }

    public static boolean isWiFi(Context ctx) {
        NetworkInfo ni = redeAtiva(ctx);
        return ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo redeAtiva(Context ctx) {
        try {
            return ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isAirplaneMode(Context ctx) {
        return Settings.Global.getInt(ctx.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    public static boolean isLocationEnabledGPS(Context ctx) {
        try {
            return ((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isMyServiceRunning(Context ctx) {
        try {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo s : am.getRunningServices(Integer.MAX_VALUE))
                if (ServiceJimi.class.getName().equals(s.service.getClassName())) return true;
        } catch (Exception e) {
            Log.e("JIMI", "err090002-" + e.getMessage());
        }
        return false;
    }

    public static boolean isTimeAutomatic(Context ctx) {
        return Settings.Global.getInt(ctx.getContentResolver(), Settings.Global.AUTO_TIME, 1) == 1;
    }

    public static int verificaApp(Context ctx, String pacote) {
        try {
            return ctx.getPackageManager().getPackageInfo(pacote, 0).versionCode;
        } catch (Exception e) {
            return -1;
        }
    }

    // [0] id do aparelho, [1] fabricante, [2] modelo, [3] versão, [4] chip, [5] operadora
    public static String[] infoFone(Context ctx) {
        String[] r = {"", Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE, "", ""};
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            r[0] = String.valueOf(tm.getDeviceId());
        } catch (Exception e) {
            r[0] = nullEmpty(Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID));
        }
        try {
            r[4] = nullEmpty(tm.getSimSerialNumber());
        } catch (Exception e) {
            r[4] = "";
        }
        try {
            r[5] = nullEmpty(tm.getNetworkOperatorName());
        } catch (Exception e) {
            r[5] = "";
        }
        return r;
    }

    // Conta ativada (ATIVOU "S" e linha em CAD_JIMI); carregar = preenche Globals com a conta.
    public static boolean lerAtivacao(Context ctx, boolean carregar) {
        if (!"S".equals(SettingsHelper.getAtivou(ctx))) return false;
        SQLiteDatabase db = null;
        try {
            db = banco(ctx);
            Cursor c = db.rawQuery("SELECT NOM_APEL_USER_JIM, DES_DIR_JIM, COD_IMEI_JIM FROM CAD_JIMI", null);
            boolean ok = c.moveToFirst();
            if (ok && carregar) {
                Globals.sUsuario = nullEmpty(c.getString(0));
                Globals.v_dirServidor = nullEmpty(c.getString(1));
                Globals.v_IMEI = nullEmpty(c.getString(2));
            }
            c.close();
            return ok;
        } catch (Exception e) {
            Log.e("JIMI", "err090003-" + e.getMessage());
            return false;
        } finally {
            fecha(db);
        }
    }

    //////////////////////////////////////////////////////////////////////////// Servidor

    public static StringBuilder execPHP(Context ctx, String urlBase, String script, RequestBody form) {
        try {
            Response r = cliente.newCall(new Request.Builder().url(urlBase + script).post(form).build()).execute();
            String corpo = r.body().string();
            return new StringBuilder(r.isSuccessful() ? corpo : "ERRO");
        } catch (SocketTimeoutException e) {
            return new StringBuilder("TIMEOUT");
        } catch (Exception e) {
            Log.e("JIMI", "err090004-" + script + "-" + e.getMessage());
            return new StringBuilder("ERRO");
        }
    }

    public static String nullEmpty(String s) {
        return s == null ? "" : s;
    }

    private static String post(Context ctx, String script, String... campos) {
        FormEncodingBuilder f = new FormEncodingBuilder().add("CHAVE", "LBR");
        for (int i = 0; i + 1 < campos.length; i += 2) f.add(campos[i], nullEmpty(campos[i + 1]));
        return execPHP(ctx, SERVIDOR, script, f.build()).toString();
    }

    private static String b64(String s, int opcao) {
        return Base64.encodeBytes(nullEmpty(s).getBytes(StandardCharsets.UTF_8), opcao);
    }

    // Rede fora da thread de UI
    private static void emSegundoPlano(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) new Thread(r).start();
        else r.run();
    }

    private static void garanteConta(Context ctx) {
        if (nullEmpty(Globals.sUsuario).length() == 0 || nullEmpty(Globals.v_IMEI).length() == 0)
            lerAtivacao(ctx, true);
    }

    //////////////////////////////////////////////////////////////////////////// Formatação e geometria

    private static String agora(String formato) {
        return new SimpleDateFormat(formato, Locale.US).format(new Date());
    }

    // ddMMyyyyHHmmss -> dd/MM/yyyy HH:mm:ss
    public static String formataData(String d) {
        if (d == null || d.length() < 14) return nullEmpty(d);
        return d.substring(0, 2) + "/" + d.substring(2, 4) + "/" + d.substring(4, 8) + " " +
                d.substring(8, 10) + ":" + d.substring(10, 12) + ":" + d.substring(12, 14);
    }

    public static String formataDistancia(Context ctx, double metros) {
        String un = PreferenceManager.getDefaultSharedPreferences(ctx).getString("lst_medida", "M");
        DecimalFormat df = new DecimalFormat("0.00");
        if (un.equals("KM")) return df.format(metros * 0.001) + "Km";
        if (un.equals("MI")) return df.format(metros * 0.000621371192) + "Mi";
        return df.format(metros) + "m";
    }

    // Tempo de chegada "HH:mm" (o chamador acrescenta "h")
    public static String tempoChegada(double metros, float velocidade) {
        if (velocidade <= 0) return "--:--";
        long seg = Math.round(metros / velocidade);
        return String.format(Locale.US, "%02d:%02d", seg / 3600, (seg % 3600) / 60);
    }

    public static double verDistancia(String lat, String lng) {
        try {
            float[] r = new float[1];
            Location.distanceBetween(Double.parseDouble(Globals.v_latitude), Double.parseDouble(Globals.v_longitude),
                    Double.parseDouble(lat), Double.parseDouble(lng), r);
            return r[0];
        } catch (Exception e) {
            return 0;
        }
    }

    public static List<LatLng> decodePolyLine(String cod) {
        List<LatLng> pontos = new ArrayList<LatLng>();
        int[] pos = {0};
        int lat = 0, lng = 0;
        while (pos[0] < cod.length()) {
            lat += valorPolyLine(cod, pos);
            lng += valorPolyLine(cod, pos);
            pontos.add(new LatLng(lat / 1E5, lng / 1E5));
        }
        return pontos;
    }

    private static int valorPolyLine(String cod, int[] pos) {
        int b, desloc = 0, res = 0;
        do {
            b = cod.charAt(pos[0]++) - 63;
            res |= (b & 0x1f) << desloc;
            desloc += 5;
        } while (b >= 0x20 && pos[0] < cod.length());
        return (res & 1) != 0 ? ~(res >> 1) : (res >> 1);
    }

    // Minutos desde 0h -> "HH:mm" (zeros = hora com dois dígitos)
    public static String formatHoursAndMinutes(int minutos, boolean zeros) {
        String h = zeros ? String.format(Locale.US, "%02d", minutos / 60) : Integer.toString(minutos / 60);
        return h + ":" + String.format(Locale.US, "%02d", minutos % 60);
    }

    public static String fun_data(Context ctx, boolean comHora) {
        return agora(comHora ? "dd/MM/yyyy HH:mm:ss" : "dd/MM/yyyy");
    }

    public static String Lpad(String valor, String preenchimento, int tamanho) {
        String s = nullEmpty(valor);
        if (preenchimento == null || preenchimento.length() == 0) return s;
        while (s.length() < tamanho) s = preenchimento + s;
        return s;
    }

    //////////////////////////////////////////////////////////////////////////// Imagens e arquivos

    // Foto mais recente da conta na pasta, ou "N"
    public static String verificaImg(String pasta, String conta) {
        File[] arqs = new File(pasta).listFiles();
        if (arqs == null || conta == null) return "N";
        File ult = null;
        for (File f : arqs)
            if (f.isFile() && f.getName().toUpperCase(Locale.US).startsWith(conta.toUpperCase(Locale.US))
                    && (ult == null || f.lastModified() > ult.lastModified())) ult = f;
        return ult == null ? "N" : ult.getName();
    }

    public static void deleteImg(String pasta, String conta) {
        File[] arqs = new File(pasta).listFiles();
        if (arqs == null || conta == null) return;
        for (File f : arqs)
            if (f.isFile() && f.getName().toUpperCase(Locale.US).startsWith(conta.toUpperCase(Locale.US))) f.delete();
    }

    public static Bitmap decodeSampledBitmapFromFile(File arq, int largura, int altura) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(arq.getAbsolutePath(), o);
        int amostra = 1;
        while (o.outWidth / (amostra * 2) >= largura && o.outHeight / (amostra * 2) >= altura) amostra *= 2;
        o.inJustDecodeBounds = false;
        o.inSampleSize = amostra;
        return BitmapFactory.decodeFile(arq.getAbsolutePath(), o);
    }

    public static Bitmap getRoundedCornerBitmap(Bitmap bmp) {
        Bitmap saida = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(saida);
        Paint p = new Paint();
        p.setAntiAlias(true);
        float raio = Math.min(bmp.getWidth(), bmp.getHeight()) / 8f;
        canvas.drawRoundRect(new RectF(0, 0, bmp.getWidth(), bmp.getHeight()), raio, raio, p);
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bmp, 0, 0, p);
        return saida;
    }

    public static Uri getUriForFile(Context ctx, File arq) {
        try {
            return FileProvider.getUriForFile(ctx, "net.telvovel.jimi.fileprovider", arq);
        } catch (Exception e) {
            Log.e("JIMI", "err090005-" + e.getMessage());
            return Uri.fromFile(arq);
        }
    }

    // Banco do trajeto do dia: RST_<imei>_<ddMMyyyy>, tabela HIS_COORDENADA_JIMI (data aceita "dd/MM/yyyy")
    public static SQLiteDatabase abrirBancoTrajeto(Context ctx, String imei, String data) {
        SQLiteDatabase db = ctx.openOrCreateDatabase("RST_" + imei + "_" + data.replace("/", ""), Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS HIS_COORDENADA_JIMI (NUM_IDEN_HRJ INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "DTA_INC_HRJ VARCHAR, NUM_COORD_LAT_HRJ VARCHAR, NUM_COORD_LONG_HRJ VARCHAR, VLR_VELOC_HRJ VARCHAR, " +
                "NOM_ARQ_HRJ VARCHAR, STA_ARQ_HRJ VARCHAR)");
        return db;
    }

    public static void insereGeoMidia(Context ctx, String caminho) {
        SQLiteDatabase db = null;
        try {
            db = abrirBancoTrajeto(ctx, Globals.v_IMEI, agora("ddMMyyyy"));
            ContentValues cv = new ContentValues();
            cv.put("DTA_INC_HRJ", agora("yyyy-MM-dd HH:mm:ss"));
            cv.put("NUM_COORD_LAT_HRJ", Globals.v_latitude);
            cv.put("NUM_COORD_LONG_HRJ", Globals.v_longitude);
            cv.put("VLR_VELOC_HRJ", Float.toString(Globals.v_veloc));
            cv.put("NOM_ARQ_HRJ", new File(caminho).getName());
            cv.put("STA_ARQ_HRJ", caminho.toLowerCase(Locale.US).endsWith(".jpg") ? "I" : "A");
            db.insert("HIS_COORDENADA_JIMI", null, cv);
        } catch (Exception e) {
            Log.e("JIMI", "err090006-" + e.getMessage());
        } finally {
            fecha(db);
        }
    }

    //////////////////////////////////////////////////////////////////////////// Banco local

    private static SQLiteDatabase banco(Context ctx) {
        return ctx.openOrCreateDatabase("JIMI", Context.MODE_PRIVATE, null);
    }

    private static void fecha(SQLiteDatabase db) {
        if (db != null && db.isOpen()) db.close();
    }

    private static String consultaValor(SQLiteDatabase db, String sql, String... args) {
        Cursor c = db.rawQuery(sql, args);
        String v = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return v;
    }

    // Linha no formato de restaura_backup.php: campos separados e terminados por "|", nulo = "null"
    private static String linha(Cursor c) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < c.getColumnCount(); i++) sb.append(c.isNull(i) ? "null" : c.getString(i)).append('|');
        return sb.toString();
    }

    private static String linhaConsulta(SQLiteDatabase db, String sql, String... args) {
        Cursor c = db.rawQuery(sql, args);
        String v = c.moveToFirst() ? linha(c) : null;
        c.close();
        return v;
    }

    private static void enviaStatus(Context ctx, String acao, String extra, String valor) {
        Intent i = new Intent("net.telvovel.JIMI.action." + acao);
        i.putExtra("net.telvovel.JIMI." + extra, valor);
        i.setPackage(ctx.getPackageName());
        ctx.sendBroadcast(i);
    }

    //////////////////////////////////////////////////////////////////////////// Contatos e grupos

    public static void atualizaContatoSite(final Context ctx, final String conta) {
        emSegundoPlano(new Runnable() {
            public void run() {
                SQLiteDatabase db = null;
                try {
                    db = banco(ctx);
                    String l = linhaConsulta(db, "SELECT " + COLS_CONTATO + " FROM CAD_CONTATO_JIMI WHERE UPPER(NOM_APEL_USER_CJI) = UPPER(?)", conta);
                    fecha(db);
                    post(ctx, "sinc_contato.php", "dir", Globals.v_dirServidor, "conta", conta,
                            "acao", l == null ? "E" : "A", "dados", l == null ? "" : b64(l, 1));
                } catch (Exception e) {
                    Log.e("JIMI", "err090010-" + e.getMessage());
                } finally {
                    fecha(db);
                }
            }
        });
    }

    public static void atualizaGrupoSite(final Context ctx, final String iden) {
        if (iden == null || iden.length() == 0) return;
        emSegundoPlano(new Runnable() {
            public void run() {
                SQLiteDatabase db = null;
                try {
                    db = banco(ctx);
                    String l = linhaConsulta(db, "SELECT NUM_IDEN_CGJ, DES_GRU_CGJ FROM CAD_GRUPO_JIMI WHERE NUM_IDEN_CGJ = ?", iden);
                    if (l != null) {
                        Cursor c = db.rawQuery("SELECT NUM_IDEN_RGJ, NOM_APEL_USER_RGJ, COD_IMEI_RGJ FROM REL_GRUPO_CONTATO_JIMI WHERE NUM_IDEN_RGJ = ?", new String[]{iden});
                        while (c.moveToNext()) l += "#@C@#" + linha(c);
                        c.close();
                    }
                    fecha(db);
                    post(ctx, "sinc_grupo.php", "dir", Globals.v_dirServidor, "iden", iden,
                            "acao", l == null ? "E" : "A", "dados", l == null ? "" : b64(l, 1));
                } catch (Exception e) {
                    Log.e("JIMI", "err090011-" + e.getMessage());
                } finally {
                    fecha(db);
                }
            }
        });
    }

    // Retira (false) ou concede (true) ao contato as cercas deste aparelho ligadas ao grupo
    public static void atualizaCercaGrupo(final Context ctx, final String iden, final String conta, final boolean conceder) {
        emSegundoPlano(new Runnable() {
            public void run() {
                SQLiteDatabase db = null;
                try {
                    db = banco(ctx);
                    String grupo = consultaValor(db, "SELECT DES_GRU_CGJ FROM CAD_GRUPO_JIMI WHERE NUM_IDEN_CGJ = ?", iden);
                    String imei = consultaValor(db, "SELECT COD_IMEI_CJI FROM CAD_CONTATO_JIMI WHERE UPPER(NOM_APEL_USER_CJI) = UPPER(?)", conta);
                    if (grupo == null || imei == null || imei.length() == 0) return;
                    boolean local = imei.equals(Globals.v_IMEI);
                    if (!conceder) {
                        Cursor c = db.rawQuery("SELECT NUM_IDEN_PJI FROM HIS_PONTO_CONTATO_JIMI WHERE COD_IMEI_PJI = ? " +
                                "AND UPPER(DES_GRU_PJI) = UPPER(?) AND COD_IMEI_SOL_PJI = ? AND STA_ATV_PJI <> 'D'", new String[]{imei, grupo, Globals.v_IMEI});
                        List<String> ids = new ArrayList<String>();
                        while (c.moveToNext()) ids.add(c.getString(0));
                        c.close();
                        for (String id : ids) apagarPonto(ctx, db, id, imei, "", Globals.v_IMEI, local, false);
                    } else {
                        Cursor c = db.rawQuery("SELECT NOM_PTO_PJI, DESC_PTO_PJI, COD_COORD_LAT_PJI, COD_COORD_LONG_PJI, VLR_DSTC_PJI, " +
                                "STA_BASE_PJI, COD_TIPO_PJI, COD_COL_01_RESV_PJI, COD_COL_02_RESV_PJI FROM HIS_PONTO_CONTATO_JIMI " +
                                "WHERE UPPER(DES_GRU_PJI) = UPPER(?) AND COD_IMEI_SOL_PJI = ? AND COD_IMEI_PJI <> ? AND STA_ATV_PJI <> 'D' " +
                                "AND NOM_PTO_PJI NOT IN (SELECT NOM_PTO_PJI FROM HIS_PONTO_CONTATO_JIMI WHERE COD_IMEI_PJI = ? AND COD_IMEI_SOL_PJI = ?) " +
                                "GROUP BY NOM_PTO_PJI", new String[]{grupo, Globals.v_IMEI, imei, imei, Globals.v_IMEI});
                        List<String[]> pts = new ArrayList<String[]>();
                        while (c.moveToNext()) {
                            String[] p = new String[9];
                            for (int i = 0; i < 9; i++) p[i] = nullEmpty(c.getString(i));
                            pts.add(p);
                        }
                        c.close();
                        for (String[] p : pts)
                            inserirPonto(ctx, imei, "", p[0], p[1], p[2], p[3], p[4], "S", Globals.v_IMEI, p[5], p[6], p[7], p[8], grupo, local);
                    }
                } catch (Exception e) {
                    Log.e("JIMI", "err090012-" + e.getMessage());
                } finally {
                    fecha(db);
                }
            }
        });
    }

    // Campos de buscar_contato.php ("%" = vazio); null = não encontrado; menos de 11 campos = falha
    private static String[] buscaContato(Context ctx, String conta) {
        String[] p = post(ctx, "buscar_contato.php", "TEXTO", conta).split("\\|");
        if (!p[0].matches("\\d+")) return new String[]{p[0]};
        if (Integer.parseInt(p[0]) < 1) return null;
        for (int i = 0; i < p.length; i++) if (p[i].equals("%")) p[i] = "";
        return p;
    }

    public static void adicionaContato(Context ctx, String conta, String dir, String grupo, boolean comFoto) {
        SQLiteDatabase db = null;
        try {
            String[] p = buscaContato(ctx, conta);
            if (p == null || p.length < 11) return;
            String cdir = nullEmpty(dir).length() > 0 ? dir : p[3];
            db = banco(ctx);
            db.execSQL("INSERT INTO CAD_CONTATO_JIMI (COD_IMEI_CJI, NOM_USER_CJI, NOM_APEL_USER_CJI, NUM_FONE_CEL_CJI, DES_MENS_CJI, " +
                            "DES_OBS_CJI, NOM_ORG_CJI, DES_DIR_CJI, DES_GRU_CJI, STA_AGRUD_CJI, STA_AUTO_LOC_CJI) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 'N', 'N')",
                    new Object[]{p[4], p[2], p[1], p[5], p[7], p[8], p[9], cdir, nullEmpty(grupo)});
            fecha(db);
            post(ctx, "bloquear_contato.php", "param", "LIB#" + Globals.v_IMEI + "#" + Globals.v_dirServidor + "#" + p[1] + "#" + cdir + "#" + Globals.sUsuario + "#");
            atualizaContatoSite(ctx, p[1]);
            if (comFoto) onAtualizaInfoAmigo(ctx, p[1], Globals._path + ".telvovel/jimi/" + p[1] + "/", false);
            statusChangeContato(ctx, "S");
        } catch (Exception e) {
            Log.e("JIMI", "err090013-" + e.getMessage());
        } finally {
            fecha(db);
        }
    }

    public static void atualizaContato(Context ctx, String conta, String dir, String grupo, boolean comFoto) {
        SQLiteDatabase db = null;
        try {
            db = banco(ctx);
            db.execSQL("UPDATE CAD_CONTATO_JIMI SET DES_DIR_CJI = ?, DES_GRU_CJI = ? WHERE NOM_APEL_USER_CJI = ?",
                    new Object[]{nullEmpty(dir), nullEmpty(grupo), conta});
            fecha(db);
            atualizaContatoSite(ctx, conta);
            if (comFoto) onAtualizaInfoAmigo(ctx, conta, Globals._path + ".telvovel/jimi/" + conta + "/", true);
            statusChangeContato(ctx, "S");
        } catch (Exception e) {
            Log.e("JIMI", "err090014-" + e.getMessage());
        } finally {
            fecha(db);
        }
    }

    // Exclui no servidor e, se aceito, no aparelho (contato, grupos, cercas e limite de velocidade dados a ele)
    public static boolean excluiContato(Context ctx, String conta, String imei, String dir) {
        SQLiteDatabase db = null;
        try {
            if (!post(ctx, "sinc_contato.php", "dir", Globals.v_dirServidor, "conta", conta, "acao", "E", "dados", "").equals("OK"))
                return false;
            db = banco(ctx);
            Cursor c = db.rawQuery("SELECT DISTINCT NUM_IDEN_RGJ FROM REL_GRUPO_CONTATO_JIMI WHERE NOM_APEL_USER_RGJ = ?", new String[]{conta});
            List<String> grupos = new ArrayList<String>();
            while (c.moveToNext()) grupos.add(c.getString(0));
            c.close();
            db.execSQL("DELETE FROM REL_GRUPO_CONTATO_JIMI WHERE NOM_APEL_USER_RGJ = ?", new Object[]{conta});
            db.execSQL("DELETE FROM CAD_CONTATO_JIMI WHERE NOM_APEL_USER_CJI = ?", new Object[]{conta});
            if (nullEmpty(imei).length() > 0) {
                db.execSQL("DELETE FROM HIS_PONTO_CONTATO_JIMI WHERE COD_IMEI_PJI = ? AND COD_IMEI_SOL_PJI = ?", new Object[]{imei, Globals.v_IMEI});
                db.execSQL("DELETE FROM CAD_VELOC_CONTATO WHERE COD_IMEI_ORIG_VEL = ? AND COD_IMEI_DEST_VEL = ?", new Object[]{Globals.v_IMEI, imei});
            }
            fecha(db);
            for (String g : grupos) atualizaGrupoSite(ctx, g);
            statusChangeContato(ctx, "S");
            return true;
        } catch (Exception e) {
            Log.e("JIMI", "err090015-" + e.getMessage());
            return false;
        } finally {
            fecha(db);
        }
    }

    // Busca o perfil do contato (atualizaDados = grava os dados em CAD_CONTATO_JIMI) e a foto em pasta.
    public static String onAtualizaInfoAmigo(Context ctx, String conta, String pasta, boolean atualizaDados) {
        SQLiteDatabase db = null;
        try {
            String[] p = buscaContato(ctx, conta);
            if (p == null) return "SEM";
            if (p.length < 11) return "TIMEOUT";
            if (atualizaDados) {
                db = banco(ctx);
                db.execSQL("UPDATE CAD_CONTATO_JIMI SET NOM_USER_CJI = ?, NUM_FONE_CEL_CJI = ?, DES_MENS_CJI = ?, DES_OBS_CJI = ?, " +
                        "NOM_ORG_CJI = ? WHERE UPPER(NOM_APEL_USER_CJI) = UPPER(?)", new Object[]{p[2], p[5], p[7], p[8], p[9], conta});
                fecha(db);
            }
            String arq = p[10];
            if (arq.length() > 0 && !new File(pasta, arq).exists()) {
                String[] f = post(ctx, "foto_perfil.php", "DIR", Globals.v_dirServidor, "ARQ", arq).split("\\|");
                if (f[0].equals("OK") && f.length > 1) {
                    new File(pasta).mkdirs();
                    deleteImg(pasta, conta);
                    Base64.decodeToFile(f[1], new File(pasta, arq).getPath());
                }
            }
            return "OK";
        } catch (Exception e) {
            Log.e("JIMI", "err090016-" + e.getMessage());
            return "ERRO";
        } finally {
            fecha(db);
        }
    }

    // Permissão de rastrear o contato (STA_COL_02_RESV_CJI), válida por um dia (DTA_COL_01_RESV_CJI)
    public static void setStatusPermiss(Context ctx, String conta, boolean permite) {
        SQLiteDatabase db = null;
        try {
            ContentValues cv = new ContentValues();
            cv.put("STA_COL_02_RESV_CJI", permite ? "S" : "N");
            if (permite) cv.put("DTA_COL_01_RESV_CJI", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                    .format(new Date(System.currentTimeMillis() + 24L * 3600 * 1000)));
            db = banco(ctx);
            db.update("CAD_CONTATO_JIMI", cv, "UPPER(NOM_APEL_USER_CJI) = UPPER(?)", new String[]{conta});
        } catch (Exception e) {
            Log.e("JIMI", "err090017-" + e.getMessage());
        } finally {
            fecha(db);
        }
    }

    public static void statusChangeContato(Context ctx, String valor) {
        enviaStatus(ctx, "STATUS_CONTATO", "CONTATO", valor);
    }

    public static void statusChange(Context ctx, String valor) {
        enviaStatus(ctx, "STATUS_MSG", "NOVA_MSG", valor);
    }

    //////////////////////////////////////////////////////////////////////////// Preferências e token

    // Preferências da tela de configuração, linhas "chave=<tipo>:valor" (tipo s, b, i, l, f)
    public static void backupUserPrefs(final Context ctx) {
        emSegundoPlano(new Runnable() {
            public void run() {
                try {
                    garanteConta(ctx);
                    StringBuilder sb = new StringBuilder();
                    for (Map.Entry<String, ?> e : PreferenceManager.getDefaultSharedPreferences(ctx).getAll().entrySet()) {
                        Object v = e.getValue();
                        String t = v instanceof Boolean ? "b" : v instanceof Integer ? "i" : v instanceof Long ? "l"
                                : v instanceof Float ? "f" : v instanceof String ? "s" : null;
                        if (t != null) sb.append(e.getKey()).append('=').append(t).append(':')
                                .append(String.valueOf(v).replace('\n', ' ')).append('\n');
                    }
                    post(ctx, "backup_prefs.php", "dir", Globals.v_dirServidor, "dados", b64(sb.toString(), 1));
                } catch (Exception e) {
                    Log.e("JIMI", "err090020-" + e.getMessage());
                }
            }
        });
    }

    public static void restoreUserPrefs(Context ctx) {
        try {
            String[] r = post(ctx, "restaura_prefs.php", "dir", Globals.v_dirServidor).split("#");
            if (!r[0].equals("OK") || r.length < 2) return;
            SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
            for (String l : new String(Base64.decode(r[1]), StandardCharsets.UTF_8).split("\n")) {
                int i = l.indexOf('=');
                if (i <= 0 || l.length() < i + 3) continue;
                String k = l.substring(0, i), v = l.substring(i + 3);
                switch (l.charAt(i + 1)) {
                    case 'b': ed.putBoolean(k, Boolean.parseBoolean(v)); break;
                    case 'i': ed.putInt(k, Integer.parseInt(v)); break;
                    case 'l': ed.putLong(k, Long.parseLong(v)); break;
                    case 'f': ed.putFloat(k, Float.parseFloat(v)); break;
                    default: ed.putString(k, v);
                }
            }
            ed.commit();
        } catch (Exception e) {
            Log.e("JIMI", "err090021-" + e.getMessage());
        }
    }

    // Grava o token só depois que o servidor o aceita, para que a tela principal tente de novo.
    public static void saveFirebaseToken(final Context ctx, final String token) {
        emSegundoPlano(new Runnable() {
            public void run() {
                garanteConta(ctx);
                if (post(ctx, "atualiza_token.php", "apelido", Globals.sUsuario, "imei", Globals.v_IMEI, "token", token).equals("OK"))
                    SettingsHelper.saveFirebaseToken(ctx, token);
            }
        });
    }

    //////////////////////////////////////////////////////////////////////////// Cercas (HIS_PONTO_CONTATO_JIMI)
    // Cerca em outro aparelho (local = false): fica 'P' (inclusão) / 'E' (edição) / 'D' (exclusão) até a
    // resposta "rpto" do aparelho; o status pedido fica em STA_COL_01_RESV_PJI. Mensagem "pto":
    // chve = "I|A|E#id", texto = nome|desc|lat|lng|raio|ativo|base|tipo|celular|contato|grupo.

    private static String camposPonto(String... v) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < v.length; i++) sb.append(i > 0 ? "|" : "").append(nullEmpty(v[i]));
        return sb.toString();
    }

    private static void sincPonto(Context ctx, String imeiPonto, String acao, String linha) {
        post(ctx, "sinc_ponto.php", "dir", Globals.v_dirServidor, "imei", imeiPonto, "acao", acao, "dados", b64(linha, 1));
    }

    public static void inserirPonto(final Context ctx, final String imeiPonto, String id, String nome, String descricao,
                                    String lat, String lng, String raio, String ativo, String imeiSolicitante, String base,
                                    String tipo, String celular, String contato, String grupo, final boolean local) {
        SQLiteDatabase db = null;
        try {
            db = banco(ctx);
            String cod = nullEmpty(id);
            if (cod.length() == 0) {
                Cursor c = db.rawQuery("SELECT MAX(NUM_IDEN_PJI) FROM HIS_PONTO_CONTATO_JIMI", null);
                long max = c.moveToFirst() ? c.getLong(0) : 0;
                c.close();
                cod = Long.toString(Math.max(max + 1, System.currentTimeMillis()));
            } else {
                db.delete("HIS_PONTO_CONTATO_JIMI", "NUM_IDEN_PJI = ? AND COD_IMEI_PJI = ?", new String[]{cod, imeiPonto});
            }
            ContentValues cv = new ContentValues();
            cv.put("NUM_IDEN_PJI", cod);
            cv.put("COD_IMEI_PJI", imeiPonto);
            cv.put("NOM_PTO_PJI", nome);
            cv.put("DESC_PTO_PJI", descricao);
            cv.put("COD_COORD_LAT_PJI", lat);
            cv.put("COD_COORD_LONG_PJI", lng);
            cv.put("VLR_DSTC_PJI", raio);
            cv.put("STA_ATV_PJI", local ? ativo : "P");
            cv.put("COD_IMEI_SOL_PJI", imeiSolicitante);
            cv.put("STA_BASE_PJI", base);
            cv.put("COD_TIPO_PJI", tipo);
            cv.put("COD_COL_01_RESV_PJI", celular);
            cv.put("COD_COL_02_RESV_PJI", contato);
            cv.put("DES_GRU_PJI", grupo);
            if (!local) cv.put("STA_COL_01_RESV_PJI", ativo);
            db.insert("HIS_PONTO_CONTATO_JIMI", null, cv);
            final String linha = linhaConsulta(db, "SELECT " + COLS_PONTO + " FROM HIS_PONTO_CONTATO_JIMI WHERE NUM_IDEN_PJI = ? AND COD_IMEI_PJI = ?", cod, imeiPonto);
            final String campos = camposPonto(nome, descricao, lat, lng, raio, ativo, base, tipo, celular, contato, grupo);
            final String fCod = cod;
            emSegundoPlano(new Runnable() {
                public void run() {
                    sincPonto(ctx, imeiPonto, "I", linha);
                    if (!local) postaMensagem(ctx, "", imeiPonto, campos, "", "pto", "", "", "I#" + fCod);
                }
            });
            enviaStatus(ctx, "STATUS_PONTO", "PONTO", "S");
        } catch (Exception e) {
            Log.e("JIMI", "err090030-" + e.getMessage());
        } finally {
            fecha(db);
        }
    }

    public static void editarPonto(final Context ctx, final String imeiPonto, final String codPonto, String imeiSolicitante,
                                   String nome, String descricao, String raio, String ativo, String base, String celular,
                                   String contato, String grupo, final boolean local) {
        SQLiteDatabase db = null;
        try {
            db = banco(ctx);
            ContentValues cv = new ContentValues();
            cv.put("NOM_PTO_PJI", nome);
            cv.put("DESC_PTO_PJI", descricao);
            cv.put("VLR_DSTC_PJI", raio);
            cv.put("STA_ATV_PJI", local ? ativo : "E");
            cv.put("STA_BASE_PJI", base);
            cv.put("COD_COL_01_RESV_PJI", celular);
            cv.put("COD_COL_02_RESV_PJI", contato);
            cv.put("DES_GRU_PJI", grupo);
            if (!local) cv.put("STA_COL_01_RESV_PJI", ativo);
            String[] args = {codPonto, imeiPonto};
            db.update("HIS_PONTO_CONTATO_JIMI", cv, "NUM_IDEN_PJI = ? AND COD_IMEI_PJI = ?", args);
            Cursor c = db.rawQuery("SELECT " + COLS_PONTO + " FROM HIS_PONTO_CONTATO_JIMI WHERE NUM_IDEN_PJI = ? AND COD_IMEI_PJI = ?", args);
            if (c.moveToFirst()) {
                final String linha = linha(c);
                final String campos = camposPonto(nome, descricao, c.getString(4), c.getString(5), raio, ativo, base,
                        c.getString(11), celular, contato, grupo);
                emSegundoPlano(new Runnable() {
                    public void run() {
                        sincPonto(ctx, imeiPonto, "A", linha);
                        if (!local) postaMensagem(ctx, "", imeiPonto, campos, "", "pto", "", "", "A#" + codPonto);
                    }
                });
            }
            c.close();
            enviaStatus(ctx, "STATUS_PONTO", "PONTO", "S");
        } catch (Exception e) {
            Log.e("JIMI", "err090031-" + e.getMessage());
        } finally {
            fecha(db);
        }
    }

    // Sem código, apaga pelo nome; os IMEIs não vazios restringem. bancoAberto pode ser null.
    public static void apagarPonto(final Context ctx, SQLiteDatabase bancoAberto, String codPonto, String imeiPonto,
                                   String nome, String imeiSolicitante, final boolean local, boolean b) {
        SQLiteDatabase db = bancoAberto;
        try {
            if (db == null) db = banco(ctx);
            String where = nullEmpty(codPonto).length() > 0 ? "NUM_IDEN_PJI = ?" : "NOM_PTO_PJI = ?";
            List<String> args = new ArrayList<String>();
            args.add(nullEmpty(codPonto).length() > 0 ? codPonto : nullEmpty(nome));
            if (nullEmpty(imeiPonto).length() > 0) {
                where += " AND COD_IMEI_PJI = ?";
                args.add(imeiPonto);
            }
            if (nullEmpty(imeiSolicitante).length() > 0) {
                where += " AND COD_IMEI_SOL_PJI = ?";
                args.add(imeiSolicitante);
            }
            String[] a = args.toArray(new String[0]);
            Cursor c = db.rawQuery("SELECT " + COLS_PONTO + " FROM HIS_PONTO_CONTATO_JIMI WHERE " + where, a);
            final List<String[]> apagados = new ArrayList<String[]>();
            while (c.moveToNext()) apagados.add(new String[]{c.getString(0), c.getString(1), linha(c)});
            c.close();
            if (apagados.isEmpty()) return;
            if (local) {
                db.delete("HIS_PONTO_CONTATO_JIMI", where, a);
            } else {
                ContentValues cv = new ContentValues();
                cv.put("STA_ATV_PJI", "D");
                db.update("HIS_PONTO_CONTATO_JIMI", cv, where, a);
            }
            emSegundoPlano(new Runnable() {
                public void run() {
                    for (String[] p : apagados) {
                        sincPonto(ctx, p[1], "E", p[2]);
                        if (!local) postaMensagem(ctx, "", p[1], "", "", "pto", "", "", "E#" + p[0]);
                    }
                }
            });
            enviaStatus(ctx, "STATUS_PONTO", "PONTO", "S");
        } catch (Exception e) {
            Log.e("JIMI", "err090032-" + e.getMessage());
        } finally {
            if (bancoAberto == null) fecha(db);
        }
    }

    // Reenvia aos aparelhos dos contatos as cercas ainda pendentes ('P', 'E', 'D')
    public static void validaPontosAmigos(Context ctx) {
        SQLiteDatabase db = null;
        try {
            garanteConta(ctx);
            db = banco(ctx);
            Cursor c = db.rawQuery("SELECT NUM_IDEN_PJI, COD_IMEI_PJI, STA_ATV_PJI, NOM_PTO_PJI, DESC_PTO_PJI, COD_COORD_LAT_PJI, " +
                    "COD_COORD_LONG_PJI, VLR_DSTC_PJI, STA_COL_01_RESV_PJI, STA_BASE_PJI, COD_TIPO_PJI, COD_COL_01_RESV_PJI, " +
                    "COD_COL_02_RESV_PJI, DES_GRU_PJI FROM HIS_PONTO_CONTATO_JIMI WHERE COD_IMEI_SOL_PJI = ? AND COD_IMEI_PJI <> ? " +
                    "AND STA_ATV_PJI IN ('P', 'E', 'D')", new String[]{Globals.v_IMEI, Globals.v_IMEI});
            List<String[]> pend = new ArrayList<String[]>();
            while (c.moveToNext()) {
                String sta = c.getString(2);
                String acao = sta.equals("P") ? "I" : sta.equals("E") ? "A" : "E";
                String campos = acao.equals("E") ? "" : camposPonto(c.getString(3), c.getString(4), c.getString(5), c.getString(6),
                        c.getString(7), c.getString(8), c.getString(9), c.getString(10), c.getString(11), c.getString(12), c.getString(13));
                pend.add(new String[]{c.getString(1), campos, acao + "#" + c.getString(0)});
            }
            c.close();
            fecha(db);
            for (String[] p : pend) postaMensagem(ctx, "", p[0], p[1], "", "pto", "", "", p[2]);
        } catch (Exception e) {
            Log.e("JIMI", "err090033-" + e.getMessage());
        } finally {
            fecha(db);
        }
    }

    // Aplica neste aparelho um comando "pto" e devolve a resposta "rpto"
    private static void aplicaPonto(Context ctx, String orig, String imeiOrig, String chave, String texto) {
        String[] k = chave.split("#");
        String[] f = texto.split("\\|", -1);
        String resp;
        if (k[0].equals("E")) {
            apagarPonto(ctx, null, k[1], Globals.v_IMEI, "", imeiOrig, true, false);
            resp = "E#" + k[1];
        } else if (k[0].equals("I")) {
            inserirPonto(ctx, Globals.v_IMEI, k[1], f[0], f[1], f[2], f[3], f[4], f[5], imeiOrig, f[6], f[7], f[8], f[9], f[10], true);
            resp = "I#" + k[1] + "#" + f[5];
        } else {
            editarPonto(ctx, Globals.v_IMEI, k[1], imeiOrig, f[0], f[1], f[4], f[5], f[6], f[8], f[9], f[10], true);
            resp = "A#" + k[1] + "#" + f[5];
        }
        postaMensagem(ctx, orig, imeiOrig, "", "", "rpto", "", "", resp);
    }

    //////////////////////////////////////////////////////////////////////////// SOS

    private static List<String> contatosSOS(Context ctx) {
        List<String> contas = new ArrayList<String>();
        SQLiteDatabase db = null;
        try {
            db = banco(ctx);
            Cursor c = db.rawQuery("SELECT DES_USER_CAJ FROM CAD_CONTATO_ALERTA_JIMI WHERE COD_TIPO_CAJ = 'SOS'", null);
            while (c.moveToNext()) if (c.getString(0) != null) contas.add(c.getString(0));
            c.close();
        } catch (Exception e) {
            Log.e("JIMI", "err090040-" + e.getMessage());
        } finally {
            fecha(db);
        }
        return contas;
    }

    private static void alertaSOS(Context ctx, List<String> contas, String texto) {
        String lat = Globals.v_latitude, lng = Globals.v_longitude;
        String msg = texto + (lat.length() > 0 ? " https://maps.google.com/?q=" + lat + "," + lng : "");
        for (String conta : contas) postaMensagem(ctx, conta, "", msg, "", "sos", lat, lng, "");
    }

    // Envia pref_msg_sos aos contatos SOS agora e a cada "minutos"
    public static boolean enviarSOS(Context ctx, int minutos) {
        try {
            final Context app = ctx.getApplicationContext();
            final List<String> contas = contatosSOS(app);
            if (contas.isEmpty()) return false;
            final String texto = PreferenceManager.getDefaultSharedPreferences(app).getString("pref_msg_sos", app.getString(R.string.txt_msg_sms_sos));
            if (Globals.tmEnvioSOS != null) Globals.tmEnvioSOS.cancel();
            Globals.tmEnvioSOS = new Timer();
            Globals.tmEnvioSOS.schedule(new TimerTask() {
                public void run() {
                    alertaSOS(app, contas, texto);
                    Globals.contEnvioSos++;
                    Globals.totEnvioMSG++;
                }
            }, 0, Math.max(1, minutos) * 60000L);
            Globals.sosAtivo = true;
            return true;
        } catch (Exception e) {
            Log.e("JIMI", "err090041-" + e.getMessage());
            return false;
        }
    }

    // true: cria o ponto SOS na posição atual e avisa os contatos SOS quando sair do raio; false: remove-o
    public static boolean pontoSOS(Context ctx, boolean ativar) {
        SQLiteDatabase db = null;
        try {
            final Context app = ctx.getApplicationContext();
            if (!ativar) {
                db = banco(app);
                Cursor c = db.rawQuery("SELECT NUM_IDEN_PJI FROM HIS_PONTO_CONTATO_JIMI WHERE COD_TIPO_PJI = 'SOS' AND COD_IMEI_PJI = ?", new String[]{Globals.v_IMEI});
                List<String> ids = new ArrayList<String>();
                while (c.moveToNext()) ids.add(c.getString(0));
                c.close();
                for (String id : ids) apagarPonto(app, db, id, Globals.v_IMEI, "", Globals.v_IMEI, true, false);
                return true;
            }
            final String lat = Globals.v_latitude, lng = Globals.v_longitude;
            final List<String> contas = contatosSOS(app);
            if (lat.length() == 0 || lng.length() == 0 || contas.isEmpty()) return false;
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);
            final String raio = pref.getString("pref_raio_sos", "50");
            final String texto = pref.getString("pref_msg_sos_pto", app.getString(R.string.txt_msg_sms_sos_pto));
            inserirPonto(app, Globals.v_IMEI, "", "SOS", texto, lat, lng, raio, "S", Globals.v_IMEI, "N", "SOS", "", "", "", true);
            if (Globals.tmEnvioSosCerca != null) Globals.tmEnvioSosCerca.cancel();
            Globals.tmEnvioSosCerca = new Timer();
            Globals.tmEnvioSosCerca.schedule(new TimerTask() {
                public void run() {
                    try {
                        float[] d = new float[1];
                        Location.distanceBetween(Double.parseDouble(lat), Double.parseDouble(lng),
                                Double.parseDouble(Globals.v_latitude), Double.parseDouble(Globals.v_longitude), d);
                        if (d[0] > Double.parseDouble(raio)) {
                            alertaSOS(app, contas, texto);
                            Globals.contEnvioCerca++;
                            Globals.totEnvioMSG++;
                        }
                    } catch (Exception e) {
                        Log.e("JIMI", "err090042-" + e.getMessage());
                    }
                }
            }, 60000L, 60000L);
            Globals.sosCercaAtivo = true;
            return true;
        } catch (Exception e) {
            Log.e("JIMI", "err090043-" + e.getMessage());
            return false;
        } finally {
            fecha(db);
        }
    }

    public static boolean verPontoSOS(Context ctx) {
        SQLiteDatabase db = null;
        try {
            db = banco(ctx);
            return consultaValor(db, "SELECT 1 FROM HIS_PONTO_CONTATO_JIMI WHERE COD_TIPO_PJI = 'SOS' AND COD_IMEI_PJI = ? " +
                    "AND STA_ATV_PJI <> 'D'", Globals.v_IMEI) != null;
        } catch (Exception e) {
            return false;
        } finally {
            fecha(db);
        }
    }

    //////////////////////////////////////////////////////////////////////////// Mensagens
    // envia_mensagem.php: chve = chave, ou chaveAlternativa quando chave é vazia. gravar = guarda cópia em CAD_MENSAGEM_JIMI e a data no contato
    // (STA_ERR_MJI 'S' quando não enviada; enviaMensagens reenvia).

    public static void enviarMsg(final Context ctx, final String chave, final String conta, final String imei, final String texto,
                                 final String anexo, final String tipo, final String lat, final String lng, final String chaveAlternativa,
                                 String s10, final boolean gravar, boolean b2) {
        emSegundoPlano(new Runnable() {
            public void run() {
                garanteConta(ctx);
                String chve = nullEmpty(chave).length() > 0 ? chave : nullEmpty(chaveAlternativa);
                boolean ok = postaMensagem(ctx, conta, imei, texto, anexo, tipo, lat, lng, chve);
                if (!gravar) return;
                SQLiteDatabase db = null;
                try {
                    db = banco(ctx);
                    ContentValues cv = new ContentValues();
                    cv.put("COD_IMEI_ENV_MJI", Globals.v_IMEI);
                    cv.put("COD_IMEI_REC_MJI", imei);
                    cv.put("NOM_USER_ENV_MJI", Globals.sUsuario);
                    cv.put("NOM_USER_REC_MJI", conta);
                    cv.put("DTA_SITU_MJI", agora("yyyy-MM-dd HH:mm:ss"));
                    cv.put("DES_MENS_MJI", texto);
                    cv.put("NOM_ANEXO_MJI", anexo);
                    cv.put("COD_COORD_LAT_MJI", lat);
                    cv.put("COD_COORD_LONG_MJI", lng);
                    cv.put("STA_LIDO_MJI", "S");
                    cv.put("COD_TIPO_MJI", tipo);
                    cv.put("STA_ERR_MJI", ok ? "N" : "S");
                    cv.put("NUM_CHVE_MJI", chve);
                    db.insert("CAD_MENSAGEM_JIMI", null, cv);
                    db.execSQL("UPDATE CAD_CONTATO_JIMI SET DTA_COL_02_RESV_CJI = ? WHERE UPPER(NOM_APEL_USER_CJI) = UPPER(?)",
                            new Object[]{agora("dd/MM/yyyy HH:mm"), conta});
                    statusChange(ctx, "S");
                } catch (Exception e) {
                    Log.e("JIMI", "err090050-" + e.getMessage());
                } finally {
                    fecha(db);
                }
            }
        });
    }

    private static boolean postaMensagem(Context ctx, String conta, String imei, String texto, String anexo, String tipo,
                                         String lat, String lng, String chve) {
        String r = post(ctx, "envia_mensagem.php", "orig", Globals.sUsuario, "imei_orig", Globals.v_IMEI, "dest", conta,
                "imei_dest", imei, "tipo", tipo, "desc", b64(texto, 1), "anexo", anexo, "lat", lat, "lng", lng,
                "chve", chve, "data", agora("ddMMyyyyHHmmss"));
        return r.equals("OK") || r.equals("BLQ");
    }

    public static void enviaMensagens(Context ctx) {
        SQLiteDatabase db = null;
        try {
            garanteConta(ctx);
            db = banco(ctx);
            Cursor c = db.rawQuery("SELECT NUM_IDEN_MJI, NOM_USER_REC_MJI, COD_IMEI_REC_MJI, DES_MENS_MJI, NOM_ANEXO_MJI, COD_TIPO_MJI, " +
                    "COD_COORD_LAT_MJI, COD_COORD_LONG_MJI, NUM_CHVE_MJI FROM CAD_MENSAGEM_JIMI WHERE STA_ERR_MJI = 'S' AND NOM_USER_ENV_MJI = ?",
                    new String[]{Globals.sUsuario});
            List<String[]> pend = new ArrayList<String[]>();
            while (c.moveToNext()) {
                String[] m = new String[9];
                for (int i = 0; i < 9; i++) m[i] = nullEmpty(c.getString(i));
                pend.add(m);
            }
            c.close();
            for (String[] m : pend)
                if (postaMensagem(ctx, m[1], m[2], m[3], m[4], m[5], m[6], m[7], m[8]))
                    db.execSQL("UPDATE CAD_MENSAGEM_JIMI SET STA_ERR_MJI = 'N' WHERE NUM_IDEN_MJI = ?", new Object[]{m[0]});
        } catch (Exception e) {
            Log.e("JIMI", "err090051-" + e.getMessage());
        } finally {
            fecha(db);
        }
    }

    // Mensagem recebida por push. gcmid = IMEI de quem enviou. Tipos de protocolo (não gravados):
    // crd/rcrd (pedido e resposta de coordenada), vel/rvel (limite de velocidade), pto/rpto (cercas).
    public static void recebeMensagens(Context ctx, String orig, String tipo, String data, String anexo, String lat,
                                       String lng, String mensagem, String chave, String gcmid) {
        SQLiteDatabase db = null;
        try {
            garanteConta(ctx);
            orig = nullEmpty(orig);
            chave = nullEmpty(chave);
            mensagem = nullEmpty(mensagem);
            if (tipo.equals("crd")) {
                respondeCoordenada(ctx, orig, gcmid);
                return;
            }
            if (tipo.equals("rcrd")) {
                Globals.v_res_cont_atu = mensagem;
                Globals.v_lat_cont_atu = nullEmpty(lat);
                Globals.v_lng_cont_atu = nullEmpty(lng);
                try {
                    Globals.v_veloc_cont_atu = Float.parseFloat(chave);
                } catch (Exception e) {
                    Globals.v_veloc_cont_atu = 0;
                }
                enviaStatus(ctx, "STATUS_MAPA_PONTO", "MAPA_PONTO", "CCRD");
                return;
            }
            if (tipo.equals("vel")) {
                setarVeloc(ctx, gcmid, Globals.v_IMEI, mensagem, "", chave, lat, lng, false);
                postaMensagem(ctx, orig, gcmid, "", "", "rvel", "", "", chave);
                return;
            }
            if (tipo.equals("rvel")) {
                db = banco(ctx);
                db.execSQL("UPDATE CAD_VELOC_CONTATO SET STA_ATV_VEL = ? WHERE COD_IMEI_ORIG_VEL = ? AND COD_IMEI_DEST_VEL = ?",
                        new Object[]{chave, Globals.v_IMEI, gcmid});
                enviaStatus(ctx, "STATUS_VELOC", "VELOC", "S");
                return;
            }
            if (tipo.equals("pto")) {
                aplicaPonto(ctx, orig, gcmid, chave, mensagem);
                return;
            }
            if (tipo.equals("rpto")) {
                String[] k = chave.split("#");
                db = banco(ctx);
                if (k[0].equals("E"))
                    db.execSQL("DELETE FROM HIS_PONTO_CONTATO_JIMI WHERE NUM_IDEN_PJI = ? AND COD_IMEI_PJI = ?", new Object[]{k[1], gcmid});
                else
                    db.execSQL("UPDATE HIS_PONTO_CONTATO_JIMI SET STA_ATV_PJI = ? WHERE NUM_IDEN_PJI = ? AND COD_IMEI_PJI = ?", new Object[]{k[2], k[1], gcmid});
                enviaStatus(ctx, "STATUS_PONTO", "PONTO", "S");
                return;
            }

            if (tipo.equals("aut")) setStatusPermiss(ctx, orig, true);
            else if (tipo.equals("blq")) setStatusPermiss(ctx, orig, false);

            boolean desvio = tipo.equals("drot") && !mensagem.equals("X");
            Date quando;
            try {
                quando = new SimpleDateFormat("ddMMyyyyHHmmss", Locale.US).parse(data);
            } catch (Exception e) {
                quando = new Date();
            }
            db = banco(ctx);
            // Autorização do contato para ver o trajeto dele (COD_IMEI_AGRUD_CJI)
            if (tipo.equals("aut") || tipo.equals("blq"))
                db.execSQL("UPDATE CAD_CONTATO_JIMI SET COD_IMEI_AGRUD_CJI = ?, DTA_AGRUD_CJI = ? WHERE UPPER(NOM_APEL_USER_CJI) = UPPER(?)",
                        new Object[]{tipo.equals("aut") ? gcmid : null, tipo.equals("aut") ? fun_data(ctx, true) : null, orig});
            ContentValues cv = new ContentValues();
            cv.put("COD_IMEI_ENV_MJI", gcmid);
            cv.put("COD_IMEI_REC_MJI", Globals.v_IMEI);
            cv.put("NOM_USER_ENV_MJI", orig);
            cv.put("NOM_USER_REC_MJI", Globals.sUsuario);
            cv.put("DTA_SITU_MJI", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(quando));
            cv.put("DES_MENS_MJI", mensagem);
            cv.put("NOM_ANEXO_MJI", anexo);
            cv.put("COD_COORD_LAT_MJI", lat);
            cv.put("COD_COORD_LONG_MJI", lng);
            cv.put("STA_LIDO_MJI", "N");
            cv.put("COD_TIPO_MJI", tipo);
            cv.put("STA_ERR_MJI", "N");
            cv.put("NUM_CHVE_MJI", chave);
            if (desvio) cv.put("COD_COL_01_RESV_MJI", "S");
            long id = db.insert("CAD_MENSAGEM_JIMI", null, cv);
            db.execSQL("UPDATE CAD_CONTATO_JIMI SET DTA_COL_02_RESV_CJI = ?, STA_COL_01_RESV_CJI = 'S' WHERE UPPER(NOM_APEL_USER_CJI) = UPPER(?)",
                    new Object[]{new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(quando), orig});
            String nome = consultaValor(db, "SELECT NOM_USER_CJI FROM CAD_CONTATO_JIMI WHERE UPPER(NOM_APEL_USER_CJI) = UPPER(?)", orig);
            fecha(db);

            criarNotificacao(ctx, 10, mensagem, nullEmpty(nome).length() > 0 ? nome : orig, mensagem, "", "");
            statusChange(ctx, "S");
            if (desvio) {
                Intent i = new Intent(ctx, ComandoRota.class);
                i.putExtra("chave", Long.toString(id));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(i);
            }
        } catch (Exception e) {
            Log.e("JIMI", "err090052-" + e.getMessage());
        } finally {
            fecha(db);
        }
    }

    // Resposta "rcrd": texto ok / nogps / nocoord / bloq, lat, lng, chve = velocidade (m/s)
    private static void respondeCoordenada(Context ctx, String orig, String imeiOrig) {
        String st = "bloq", lat = "", lng = "";
        SQLiteDatabase db = null;
        try {
            db = banco(ctx);
            Cursor c = db.rawQuery("SELECT STA_AUTO_LOC_CJI, STA_COL_03_RESV_CJI FROM CAD_CONTATO_JIMI WHERE UPPER(NOM_APEL_USER_CJI) = UPPER(?)", new String[]{orig});
            boolean libera = c.moveToFirst() && "S".equals(c.getString(0)) && !"S".equals(c.getString(1));
            c.close();
            if (libera) {
                if (!isLocationEnabledGPS(ctx)) st = "nogps";
                else if (Globals.v_latitude.length() == 0) st = "nocoord";
                else {
                    st = "ok";
                    lat = Globals.v_latitude;
                    lng = Globals.v_longitude;
                }
            }
        } catch (Exception e) {
            Log.e("JIMI", "err090053-" + e.getMessage());
        } finally {
            fecha(db);
        }
        postaMensagem(ctx, orig, imeiOrig, st, "", "rcrd", lat, lng, Float.toString(Globals.v_veloc));
    }

    public static void gravaRegAtendRota(final Context ctx, final String usuario, final String texto) {
        emSegundoPlano(new Runnable() {
            public void run() {
                post(ctx, "grava_atend_rota.php", "apelido", usuario, "imei", Globals.v_IMEI, "texto", texto);
            }
        });
    }

    //////////////////////////////////////////////////////////////////////////// Velocidade, histórico e envios

    // Grava CAD_VELOC_CONTATO; enviar = pede ao aparelho do contato (fica 'A' até a confirmação "rvel")
    public static void setarVeloc(final Context ctx, String imeiOrigem, final String imeiDestino, final String velocMax,
                                  String velocAtual, final String status, final String lat, final String lng, boolean enviar) {
        SQLiteDatabase db = null;
        try {
            db = banco(ctx);
            ContentValues cv = new ContentValues();
            cv.put("COD_IMEI_ORIG_VEL", imeiOrigem);
            cv.put("COD_IMEI_DEST_VEL", imeiDestino);
            cv.put("VLR_VELOC_MAX_VEL", velocMax);
            cv.put("VLR_VELOC_ATU_VEL", velocAtual);
            cv.put("STA_ATV_VEL", enviar && "S".equals(status) ? "A" : status);
            cv.put("COD_COORD_LAT_VEL", lat);
            cv.put("COD_COORD_LONG_VEL", lng);
            String[] args = {imeiOrigem, imeiDestino};
            if (db.update("CAD_VELOC_CONTATO", cv, "COD_IMEI_ORIG_VEL = ? AND COD_IMEI_DEST_VEL = ?", args) == 0)
                db.insert("CAD_VELOC_CONTATO", null, cv);
            if (!enviar) return;
            final String l = linhaConsulta(db, "SELECT " + COLS_VELOC + " FROM CAD_VELOC_CONTATO WHERE COD_IMEI_ORIG_VEL = ? AND COD_IMEI_DEST_VEL = ?", args);
            emSegundoPlano(new Runnable() {
                public void run() {
                    post(ctx, "sinc_veloc.php", "dir", Globals.v_dirServidor, "imei_orig", Globals.v_IMEI, "imei_dest", imeiDestino, "dados", b64(l, 1));
                    postaMensagem(ctx, "", imeiDestino, velocMax, "", "vel", lat, lng, status);
                }
            });
        } catch (Exception e) {
            Log.e("JIMI", "err090060-" + e.getMessage());
        } finally {
            fecha(db);
        }
    }

    public static void gravarHistorico(Context ctx, String imei, String conta, String descricao, String lat, String lng,
                                       String tipo, String chave1, String chave2, String chave3, String s10) {
        SQLiteDatabase db = null;
        try {
            db = banco(ctx);
            ContentValues cv = new ContentValues();
            cv.put("COD_IMEI_CONT_HEJ", imei);
            cv.put("DES_EVEN_HEJ", descricao);
            cv.put("COD_COORD_LAT_HEJ", lat);
            cv.put("COD_COORD_LONG_HEJ", lng);
            cv.put("COD_TIPO_HEJ", tipo);
            cv.put("DTA_INC_HEJ", agora("yyyy-MM-dd HH:mm:ss"));
            cv.put("COD_CHVE_01_HEJ", chave1);
            cv.put("COD_CHVE_02_HEJ", chave2);
            cv.put("COD_CHVE_03_HEJ", chave3);
            cv.put("NOM_APEL_USER_HEJ", nullEmpty(conta).length() > 0 ? conta : Globals.sUsuario);
            db.insert("HIS_EVENTO_JIMI", null, cv);
        } catch (Exception e) {
            Log.e("JIMI", "err090061-" + e.getMessage());
        } finally {
            fecha(db);
        }
    }

    // Envia HIS_EVENTO_JIMI e apaga o que o servidor aceitou
    public static void enviarEventos(Context ctx) {
        SQLiteDatabase db = null;
        try {
            garanteConta(ctx);
            db = banco(ctx);
            Cursor c = db.rawQuery("SELECT NUM_IDEN_HEJ, DTA_INC_HEJ, COD_IMEI_CONT_HEJ, COD_TIPO_HEJ, DES_EVEN_HEJ, COD_COORD_LAT_HEJ, " +
                    "COD_COORD_LONG_HEJ, COD_CHVE_01_HEJ, COD_CHVE_02_HEJ, COD_CHVE_03_HEJ FROM HIS_EVENTO_JIMI ORDER BY NUM_IDEN_HEJ", null);
            StringBuilder sb = new StringBuilder();
            String ult = null;
            while (c.moveToNext()) {
                ult = c.getString(0);
                for (int i = 1; i < 10; i++) sb.append(i > 1 ? "|" : "").append(nullEmpty(c.getString(i)));
                sb.append('\n');
            }
            c.close();
            if (ult != null && post(ctx, "envia_eventos.php", "apelido", Globals.sUsuario, "imei", Globals.v_IMEI,
                    "dados", b64(sb.toString().trim(), 2)).equals("OK"))
                db.execSQL("DELETE FROM HIS_EVENTO_JIMI WHERE NUM_IDEN_HEJ <= ?", new Object[]{ult});
        } catch (Exception e) {
            Log.e("JIMI", "err090062-" + e.getMessage());
        } finally {
            fecha(db);
        }
    }

    // Posição a enviar por enviarCoordenadas (fila HIS_COORD_ENVIO_JIMI no banco JIMI)
    public static void guardaCoordenadaEnvio(Context ctx, long quando, String lat, String lon, float velocMs, int bateria,
                                             double alt, String tipo) {
        SQLiteDatabase db = null;
        try {
            db = bancoEnvio(ctx);
            ContentValues cv = new ContentValues();
            cv.put("DES_LINHA_CEJ", new SimpleDateFormat("ddMMyyyyHHmmss", Locale.US).format(new Date(quando)) + "|" +
                    lat + "|" + lon + "|" + velocMs + "|" + bateria + "|" + alt + "|" + nullEmpty(tipo));
            db.insert("HIS_COORD_ENVIO_JIMI", null, cv);
        } catch (Exception e) {
            Log.e("JIMI", "err090063-" + e.getMessage());
        } finally {
            fecha(db);
        }
    }

    private static SQLiteDatabase bancoEnvio(Context ctx) {
        SQLiteDatabase db = banco(ctx);
        db.execSQL("CREATE TABLE IF NOT EXISTS HIS_COORD_ENVIO_JIMI (NUM_IDEN_CEJ INTEGER PRIMARY KEY AUTOINCREMENT, DES_LINHA_CEJ VARCHAR)");
        return db;
    }

    public static void enviarCoordenadas(Context ctx) {
        SQLiteDatabase db = null;
        try {
            garanteConta(ctx);
            db = bancoEnvio(ctx);
            while (true) {
                Cursor c = db.rawQuery("SELECT NUM_IDEN_CEJ, DES_LINHA_CEJ FROM HIS_COORD_ENVIO_JIMI ORDER BY NUM_IDEN_CEJ LIMIT 500", null);
                StringBuilder sb = new StringBuilder();
                String ult = null;
                while (c.moveToNext()) {
                    ult = c.getString(0);
                    sb.append(sb.length() > 0 ? "\n" : "").append(c.getString(1));
                }
                c.close();
                if (ult == null || !post(ctx, "envia_coordenadas.php", "apelido", Globals.sUsuario, "imei", Globals.v_IMEI,
                        "dir", Globals.v_dirServidor, "dados", b64(sb.toString(), 2)).equals("OK")) break;
                db.execSQL("DELETE FROM HIS_COORD_ENVIO_JIMI WHERE NUM_IDEN_CEJ <= ?", new Object[]{ult});
            }
        } catch (Exception e) {
            Log.e("JIMI", "err090064-" + e.getMessage());
        } finally {
            fecha(db);
        }
    }

    // Envia o arquivo de log (separado em log_djimi.env até o servidor aceitar)
    public static void enviaLogs(Context ctx) {
        try {
            garanteConta(ctx);
            File env = new File(ctx.getFilesDir(), "log_djimi.env");
            synchronized (Geral.class) {
                if (!env.exists()) new File(ctx.getFilesDir(), "log_djimi.txt").renameTo(env);
            }
            if (!env.exists()) return;
            byte[] buf = new byte[(int) env.length()];
            FileInputStream in = new FileInputStream(env);
            int n = 0, r;
            while (n < buf.length && (r = in.read(buf, n, buf.length - n)) > 0) n += r;
            in.close();
            if (post(ctx, "envia_logs.php", "apelido", Globals.sUsuario, "imei", Globals.v_IMEI,
                    "dados", b64(new String(buf, 0, n, StandardCharsets.UTF_8), 2)).equals("OK"))
                env.delete();
        } catch (Exception e) {
            Log.e("JIMI", "err090065-" + e.getMessage());
        }
    }

    //////////////////////////////////////////////////////////////////////////// Notificações e impressão

    // id 11: navegação LOS (abre ListarPontosActivity), 12: versão nova (Play Store), outros: mensagens
    public static void criarNotificacao(Context ctx, int id, String aviso, String titulo, String texto, String subtexto, String extra) {
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CANAL) == null)
                nm.createNotificationChannel(new NotificationChannel(CANAL, "DJIMI", NotificationManager.IMPORTANCE_DEFAULT));
            Intent it;
            if (id == 11) {
                it = new Intent(ctx, ListarPontosActivity.class);
                it.putExtra("tipo", "NOT_OS");
                it.putExtra("los", extra);
            } else if (id == 12) {
                it = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + ctx.getPackageName()));
            } else {
                it = new Intent(ctx, MensagensActivity.class);
            }
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pi = PendingIntent.getActivity(ctx, id, it, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification n = new NotificationCompat.Builder(ctx, CANAL)
                    .setSmallIcon(R.drawable.logo64)
                    .setTicker(aviso)
                    .setContentTitle(titulo)
                    .setContentText(texto)
                    .setSubText(subtexto)
                    .setAutoCancel(id != 11)
                    .setContentIntent(pi)
                    .build();
            nm.notify(id, n);
        } catch (Exception e) {
            Log.e("JIMI", "err090070-" + e.getMessage());
        }
    }

    public static void cancelaNotification(Context ctx, int id) {
        try {
            ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
        } catch (Exception e) {
            Log.e("JIMI", "err090071-" + e.getMessage());
        }
    }

    public static void sendDataPrint(Context ctx, byte[] dados, String origem) {
        Intent i = new Intent("net.telvovel.JIMI.action.STATUS_PRINT");
        i.setPackage(ctx.getPackageName());
        try {
            Globals.mConnector.sendData(dados);
            Globals.totImp++;
            Globals.printError = false;
            i.putExtra("net.telvovel.JIMI.PRINT", true);
        } catch (Exception e) {
            Log.e("JIMI", "err090072-" + origem + "-" + e.getMessage());
            Globals.printError = true;
            i.putExtra("net.telvovel.JIMI.PRINT_DISCONNECT", true);
        }
        ctx.sendBroadcast(i);
    }

    // Endereços encontrados para um texto (thread de UI).
    public interface EnderecosEncontrados {
        void mostrar(List<Address> enderecos) throws Exception;
    }

    // Pede ao geocoder até 5 endereços para o texto numa thread de trabalho e os entrega a quem
    // pediu na thread de UI da tela. Uma falha em qualquer das duas é registrada com codErro.
    public static void buscarEnderecos(final Activity tela, final Geocoder gc, final String texto,
                                       final String codErro, final EnderecosEncontrados ouvinte) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    final List<Address> enderecos = gc.getFromLocationName(texto, 5);
                    tela.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                ouvinte.mostrar(enderecos);
                            } catch (Exception e) {
                                Log.e("JIMI", codErro + e.getMessage());
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.e("JIMI", codErro + e.getMessage());
                }
            }
        }).start();
    }
}
