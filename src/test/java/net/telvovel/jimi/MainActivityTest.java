/*
 * Robolectric tests of where MainActivity sends the user at launch. Each test first sets up the
 * application state: granted permissions, the automatic-time setting, and the activation and
 * profile flags saved through SettingsHelper. It then builds the activity from a launcher intent
 * and checks the next activity or service it started and whether it is finishing. The @Before
 * method runs before every test, so every test starts from the same granted, auto-time baseline
 * unless it overrides a setting.
 */
package net.telvovel.jimi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;

    @Before
    public void preparar() {
        app = RuntimeEnvironment.getApplication();
        // All of these permissions are granted up front, so no test's routing depends on whether a
        // permission is missing.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // AUTO_TIME = 1 is the baseline. Only relogioManualPedeAjusteDaData overwrites it with 0
        // to reach the date prompt.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
    }

    private MainActivity iniciar() {
        // ACTION_MAIN with CATEGORY_LAUNCHER is the intent a home-screen tap sends. setup() drives
        // the activity through create, start and resume before it is returned.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        return c.setup().get();
    }

    @Test
    public void instalacaoNovaVaiParaRegistro() {
        // Nothing has been saved yet, so the launch routes to registration through a custom
        // action. resolveActivity confirms that action maps to RegistroActivity, and no service is
        // started.
        MainActivity tela = iniciar();
        Intent prox = shadowOf(tela).getNextStartedActivity();
        assertEquals("net.telvovel.TELAREGISTRO", prox.getAction());
        assertEquals(RegistroActivity.class.getName(),
                app.getPackageManager().resolveActivity(prox, 0).activityInfo.name);
        assertTrue(tela.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void relogioManualPedeAjusteDaData() {
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 0);
        // With automatic time off, the launch shows the date dialog and starts nothing until the
        // user answers.
        MainActivity tela = iniciar();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.txt_msg_data_atual), shadowOf(d).getMessage().toString());
        assertNull(shadowOf(tela).getNextStartedActivity());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the button click before the started
        // intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(tela).getNextStartedActivity().getAction());
        assertTrue(tela.isFinishing());
    }

    @Test
    public void ativadoVaiParaTelaPrincipalEIniciaServico() {
        // Activation saved as "S" together with a saved profile leads to the main screen and also
        // starts ServiceJimi.
        SettingsHelper.saveAtivou(app, "S");
        SettingsHelper.saveGravouPerfil(app, true);
        MainActivity tela = iniciar();
        assertEquals("net.telvovel.MAINSCREEN", shadowOf(tela).getNextStartedActivity().getAction());
        assertEquals(ServiceJimi.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void ativadoSemPerfilAbrePerfilEmAtivacao() {
        // Activation without a saved profile opens PerfilActivity with the "ativacao" extra set to
        // true.
        SettingsHelper.saveAtivou(app, "S");
        Intent prox = shadowOf(iniciar()).getNextStartedActivity();
        assertEquals(PerfilActivity.class.getName(), prox.getComponent().getClassName());
        assertTrue(prox.getBooleanExtra("ativacao", false));
    }
}
