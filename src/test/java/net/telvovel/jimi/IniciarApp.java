package net.telvovel.jimi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The host: on a phone Android starts the app; here this class does Android's part alone, and no app logic. It starts
 * MainActivity as the launcher does, allows the permissions the app asks for as its user would, keeps the clock automatic,
 * follows each activity the app starts, prints each screen it reaches and saves it as a PNG under target/telas/.
 * Run it with the README's start command (it is no test of its own: surefire runs it only when named).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IniciarApp {

    @Test
    public void iniciar() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        Intent proxima = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, MainActivity.class.getName());
        for (int passo = 1; proxima != null && passo <= 10; passo++) {
            Class<? extends Activity> classe = classeDe(app, proxima);
            if (classe == null) {
                System.out.println("O app abre uma tela de fora dele: " + proxima);
                break;
            }
            Activity tela = Robolectric.buildActivity(classe, proxima).setup().get();
            permitir(app, tela);
            ShadowLooper.idleMainLooper();
            mostrar(tela, passo);
            proxima = proximaTela(app, tela);
        }
    }

    /** The next activity the app started; the system's permission dialog was answered already. */
    private static Intent proximaTela(Application app, Activity tela) {
        Intent i;
        do {
            i = shadowOf(tela).getNextStartedActivity();
            if (i == null) i = shadowOf(app).getNextStartedActivity();
        } while (i != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.getAction()));
        return i;
    }

    /** The user taps "Ok" on the app's explanation and allows every permission that the system then asks for. */
    private static void permitir(Application app, Activity tela) throws Exception {
        Dialog dialogo = ShadowDialog.getLatestDialog();
        if (dialogo instanceof AlertDialog && dialogo.isShowing() && pedePermissao(tela)) {
            ((AlertDialog) dialogo).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
        org.robolectric.shadows.ShadowActivity.PermissionsRequest pedido = shadowOf(tela).getLastRequestedPermission();
        if (pedido == null) return;
        shadowOf(app).grantPermissions(pedido.requestedPermissions);
        int[] resultados = new int[pedido.requestedPermissions.length];
        tela.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, resultados);
        ShadowLooper.idleMainLooper();
    }

    private static boolean pedePermissao(Activity tela) throws Exception {
        PackageInfo info = tela.getPackageManager().getPackageInfo(tela.getPackageName(), PackageManager.GET_PERMISSIONS);
        for (String p : info.requestedPermissions) {
            if (tela.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classeDe(Application app, Intent intent) throws Exception {
        ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
        if (ri == null || !app.getPackageName().equals(ri.activityInfo.packageName)) return null;
        return (Class<? extends Activity>) Class.forName(ri.activityInfo.name);
    }

    private static void mostrar(Activity tela, int passo) throws Exception {
        View raiz = tela.getWindow().getDecorView();
        StringBuilder textos = new StringBuilder();
        juntarTextos(raiz, textos);
        Dialog dialogo = ShadowDialog.getLatestDialog();
        if (dialogo != null && dialogo.isShowing()) juntarTextos(dialogo.getWindow().getDecorView(), textos.append(" | diálogo:"));
        System.out.println("TELA " + passo + ": " + tela.getClass().getSimpleName() + " — " + tela.getTitle() + textos);
        File pasta = new File("target/telas");
        pasta.mkdirs();
        int w = raiz.getWidth() > 0 ? raiz.getWidth() : 480, h = raiz.getHeight() > 0 ? raiz.getHeight() : 800;
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        raiz.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream(new File(pasta, passo + "-" + tela.getClass().getSimpleName() + ".png"))) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void juntarTextos(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(" [").append(((TextView) v).getText()).append("]");
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) juntarTextos(((ViewGroup) v).getChildAt(i), sb);
        }
    }
}
