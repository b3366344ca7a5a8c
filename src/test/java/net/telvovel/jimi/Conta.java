package net.telvovel.jimi;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.CheckBox;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.squareup.okhttp.OkHttpClient;

import okio.Buffer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Test helper: the user's side of the app, against the server replacement (accounts are new for each test). */
final class Conta {
    private Conta() {}

    /** A new account name, unknown to the server until it is registered. */
    static String nova() {
        return ("T" + UUID.randomUUID().toString().replace("-", "").substring(0, 12) + "@gmail.com").toUpperCase();
    }

    /** Registers the account as its user does: terms ticked, sign-in, activation. Returns the registration screen. */
    static RegistroActivity registrar(String conta) {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        RegistroActivity tela = Robolectric.buildActivity(RegistroActivity.class, new Intent("net.telvovel.TELAREGISTRO")).setup().get();
        ((CheckBox) tela.findViewById(R.id.ac_registro_chkAceite)).setChecked(true);
        tela.findViewById(R.id.sign_in_button).performClick();
        Intent escolha = shadowOf(tela).getNextStartedActivityForResult().intent;
        shadowOf(tela).receiveResult(escolha, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, conta.toLowerCase()));
        esperar(tela::isFinishing);
        return tela;
    }

    /** An activated account with its profile saved, loaded into Globals as ServiceJimi does. */
    static String ativada() {
        esquecerPastas();
        String conta = nova();
        registrar(conta);
        Application app = RuntimeEnvironment.getApplication();
        SettingsHelper.saveGravouPerfil(app, true);
        Geral.lerAtivacao(app, true);
        return conta;
    }

    /** Each test has new storage folders, but FileProvider keeps the first test's in a static cache: empty it. */
    static void esquecerPastas() {
        try {
            java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The first column of the query's first row in the local database JIMI, or null. */
    static String valor(String sql, String... args) {
        try (android.database.sqlite.SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("JIMI", 0, null);
             android.database.Cursor c = db.rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** A request of another phone to the server replacement (form fields as name, value pairs); the reply's text. */
    static String servidor(String script, String... campos) {
        com.squareup.okhttp.FormEncodingBuilder f = new com.squareup.okhttp.FormEncodingBuilder();
        for (int i = 0; i < campos.length; i += 2) f.add(campos[i], campos[i + 1]);
        return Geral.execPHP(RuntimeEnvironment.getApplication(), "https://www.servidor.example/servweb/android/djimi/", script, f.build()).toString();
    }

    /**
     * The server answers every account unpaid (ver_aut.php field 1 "N"); test code alone shows this account's answers as paid,
     * to reach what lies behind that check. Interceptors stay for the test class: the accounts are new for each test.
     */
    static void pagar(String conta) throws Exception {
        cliente().interceptors().add(c -> {
            com.squareup.okhttp.Response r = c.proceed(c.request());
            if (!c.request().httpUrl().encodedPath().endsWith("/ver_aut.php")) return r;
            Buffer b = new Buffer();
            c.request().body().writeTo(b);
            String[] p = URLDecoder.decode(b.readUtf8().replaceFirst("^(.*&)?param=([^&]*).*$", "$2"), "UTF-8").split("#", -1);
            String[] f = r.body().string().split("#", -1);
            if (p.length > 2 && p[2].equalsIgnoreCase(conta) && f.length > 1) f[1] = "S";
            return r.newBuilder().body(com.squareup.okhttp.ResponseBody.create(null, String.join("#", f))).build();
        });
    }

    /** Runs the main looper until the condition holds (background tasks reply through it); 20 s at most. */
    static void esperar(BooleanSupplier condicao) {
        long fim = System.currentTimeMillis() + 20000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicao.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < fim);
        throw new AssertionError("a condição não se cumpriu em 20 s");
    }

    /** A push from the server, as FirebaseMessagingService receives it (desc = Base64 of the text); handled on a worker thread. */
    static void push(String orig, String tipo, String texto, String lat, String lng, String chve, String gcmid) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), FirebaseMessagingService.class).putExtra("chv", "ICOMSG")
                .putExtra("orig", orig).putExtra("tipo", tipo).putExtra("data", "").putExtra("anexo", "").putExtra("lat", lat)
                .putExtra("lng", lng).putExtra("desc", Base64.encodeBytes(texto.getBytes(), 0)).putExtra("chve", chve)
                .putExtra("gcmid", gcmid).putExtra("idmo", "-");
        Robolectric.buildService(FirebaseMessagingService.class, i).create().startCommand(0, 1);
    }

    /** Registers another user's account on the server; Globals keep the account registered first (CAD_JIMI's first row). */
    static String outra() {
        String conta = nova();
        registrar(conta);
        Geral.lerAtivacao(RuntimeEnvironment.getApplication(), true);
        return conta;
    }

    /** The account's phone saves its profile (name, mobile and a 7x5 photo) on the server, as PerfilActivity does. */
    static void perfil(String conta, String nome, String celular) throws Exception {
        java.io.ByteArrayOutputStream foto = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(7, 5, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", foto);
        com.squareup.okhttp.RequestBody f = new com.squareup.okhttp.FormEncodingBuilder().add("NOME", nome).add("CELULAR", celular)
                .add("USUARIO", conta).add("PARAM", java.util.Base64.getEncoder().encodeToString(foto.toByteArray()))
                .add("DATAIMG", "20240101120000").build();
        if (!Geral.execPHP(RuntimeEnvironment.getApplication(), "https://www.servidor.example/servweb/android/djimi/", "atualiza_info_jimi.php", f)
                .toString().equals("OK")) throw new AssertionError("perfil não gravado");
    }

    /** Until rede(): the app's requests to the script fail with erro, as a dead link would (SocketTimeoutException: TIMEOUT). */
    static void falhar(String script, IOException erro) throws Exception {
        cliente().interceptors().add(c -> {
            if (c.request().httpUrl().encodedPath().endsWith("/" + script)) throw erro;
            return c.proceed(c.request());
        });
    }

    /** Until rede(): the forms the app posts to the script, decoded ("campo=valor&..."), as they leave. */
    static List<String> ouvir(String script) throws Exception {
        List<String> l = Collections.synchronizedList(new ArrayList<>());
        cliente().interceptors().add(c -> {
            if (c.request().httpUrl().encodedPath().endsWith("/" + script)) {
                Buffer b = new Buffer();
                c.request().body().writeTo(b);
                l.add(URLDecoder.decode(b.readUtf8(), "UTF-8"));
            }
            return c.proceed(c.request());
        });
        return l;
    }

    /** The network works again. */
    static void rede() throws Exception {
        cliente().interceptors().clear();
    }

    /** The app's HTTP client (Geral.cliente), for interceptors that last until rede(). */
    static OkHttpClient cliente() throws Exception {
        Field f = Geral.class.getDeclaredField("cliente");
        f.setAccessible(true);
        return (OkHttpClient) f.get(null);
    }
}
