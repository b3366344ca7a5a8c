/*
 * Splash entry screen that gates the app before handing off to another screen. On Android M and
 * later it first collects any missing runtime permissions through a dialog and the system request,
 * and re-checks them when the result comes back. Once every permission is held, or on older
 * versions straight away, inicializaDJIMI runs. It requires automatic network time and otherwise
 * sends the user to the date settings. It then chooses the next screen from the stored activation,
 * product and profile settings. ativaServico starts ServiceJimi, or restarts it when its login
 * data is missing or the stored validity date is not today.
 */
package net.telvovel.jimi;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.format.DateFormat;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MainActivity extends Activity {
    /**
     * Request code passed to requestPermissions and matched when the result arrives.
     */
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;
    /**
     * Counts permission results received, so the refusal dialog appears only once.
     */
    int num_valida = 0;

    /**
     * Each result for this request code re-checks every permission rather than reading
     * grantResults.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS: {
                num_valida++;
                verificaPermissoes(false);
            }
        }
    }

    /**
     * Adds the permission to the list only if it is not yet granted, so the list ends up holding
     * just the ones still to ask for.
     */
    private boolean addPermission(List<String> permissionsList, String permission) {
        if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
        }
        return true;
    }

    /**
     * Checks seven permissions and acts on what is still missing. With verificaPrimeiraVez true,
     * an explanatory dialog's Ok button triggers the system request. With it false (after a
     * result), a dialog tells the user the permissions were not granted and closes the app. When
     * nothing is missing, startup continues. Below Android M it does nothing, so onCreate handles
     * that case itself.
     */
    private void verificaPermissoes(boolean verificaPrimeiraVez){
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                final List<String> permissionsList = new ArrayList<String>();

                addPermission(permissionsList, Manifest.permission.ACCESS_FINE_LOCATION);
                addPermission(permissionsList, Manifest.permission.ACCESS_COARSE_LOCATION);
                addPermission(permissionsList, Manifest.permission.READ_PHONE_STATE);
                addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                addPermission(permissionsList, Manifest.permission.READ_EXTERNAL_STORAGE);
                addPermission(permissionsList, Manifest.permission.CAMERA);
                addPermission(permissionsList, Manifest.permission.RECORD_AUDIO);

                if (permissionsList.size() > 0) {
                    DialogInterface.OnClickListener ok = null;
                    // The dialog cannot be cancelled, so the only way forward is the system
                    // permission request.
                    if (verificaPrimeiraVez) {
                        ok = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        try {
                                            ActivityCompat.requestPermissions(MainActivity.this, permissionsList.toArray(new String[permissionsList.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                                        } catch (Exception e) {
                                            Log.e("JIMI", "err01000.2-" + e.getMessage());
                                        }
                                        break;
                                }
                            }
                        };

                        new AlertDialog.Builder(this)
                                .setMessage(getString(R.string.txt_msg_permissao_manual))
                                .setCancelable(false)
                                .setPositiveButton("Ok", ok)
                                .show();
                    } else {
                        // After the first result num_valida is 1 and the closing dialog is shown.
                        // On any later result nothing is shown and the splash stays open.
                        if (num_valida <= 1) {
                            ok = new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            MainActivity.this.finish();
                                            break;
                                    }
                                }
                            };

                            new AlertDialog.Builder(this)
                                    .setMessage(getString(R.string.txt_msg_permissao_manual_nao_concedida))
                                    .setCancelable(false)
                                    .setPositiveButton("Ok", ok)
                                    .show();
                        }
                    }
                } else {
                    // Every permission is granted, so startup continues.
                    inicializaDJIMI();
                }
            }
        } catch (Exception ex) {
            Log.e("JIMI", "err01000.1-" + ex.getMessage());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_splash);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                verificaPermissoes(true);
            } else {
                inicializaDJIMI();
            }
        } catch(Exception e) {
            Log.e("JIMI", "err01000-"+e.getMessage());
        }
    }

    private void inicializaDJIMI() {
        try {
            // With a manual clock, the user is sent to the date settings and this screen finishes;
            // the app has to be opened again after the change.
            if (!Geral.isTimeAutomatic(this)) {
                DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                try {
                                    startActivity(new Intent(android.provider.Settings.ACTION_DATE_SETTINGS));
                                    MainActivity.this.finish();
                                } catch (Exception e) {
                                    Log.e("JIMI", "err01000.3-" + e.getMessage());
                                }
                                break;
                        }
                    }
                };

                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.txt_msg_data_atual))
                        .setCancelable(false)
                        .setPositiveButton("Ok", ok)
                        .show();
            } else {
                // Activated installs with "IRM" in the product list go to the print screen. Others
                // go to the main screen if a profile was saved, or to PerfilActivity in activation
                // mode if not. The service is started on all three paths. Installs that are not
                // activated go to registration without starting the service.
                if (SettingsHelper.getAtivou(this).equals("S")) {
                    if (SettingsHelper.getProdutos(this).contains("IRM")) {
                        startActivity(new Intent("net.telvovel.TELAIMPRESSAO"));
                        ativaServico();
                    } else {
                        if (SettingsHelper.getGravouPerfil(this)) {
                            startActivity(new Intent("net.telvovel.MAINSCREEN"));
                            ativaServico();
                        } else {
                            ativaServico();
                            Intent i = new Intent(MainActivity.this, PerfilActivity.class);
                            i.putExtra("ativacao", true);
                            startActivity(i);
                        }
                    }
                } else {
                    startActivity(new Intent("net.telvovel.TELAREGISTRO"));
                }

                // Finishing the splash keeps Back from returning to it. This is not reached on the
                // clock path, where the dialog's button calls finish instead.
                finish();
            }
        } catch(Exception e) {
            Log.e("JIMI", "err01000.00-"+e.getMessage());
        }
    }

    /**
     * Starts ServiceJimi if it is not running. A running service is restarted (stop, then start)
     * when the user or server directory in Globals is null or empty, or when the stored validity
     * date is not today. Otherwise it is left alone.
     */
    private void ativaServico() {
        try {
            if (!Geral.isMyServiceRunning(this)) {
                startService(new Intent(this, ServiceJimi.class));
                Geral.gravarArquivoLog(this, "SERVICO", "Service DJIMI foi iniciado");
            } else {
                if ((Globals.sUsuario == null) || (Globals.v_dirServidor == null)) {
                    Intent intent = new Intent(this, ServiceJimi.class);
                    stopService(intent);
                    startService(intent);
                    Geral.gravarArquivoLog(this, "SERVICO", "Service DJIMI foi reiniciado");
                } else {
                    if ((Globals.sUsuario.length() > 0) && (Globals.v_dirServidor.length() > 0)) {
                        // Today is formatted as day, month and four-digit year with no separators,
                        // and compared as text with the date kept by SettingsHelper.
                        CharSequence data = DateFormat.format("ddMMyyyy", new Date());
                        if (!data.toString().equals(SettingsHelper.getDataValida(this))) {
                            Intent intent = new Intent(this, ServiceJimi.class);
                            stopService(intent);
                            startService(intent);
                            Geral.gravarArquivoLog(this, "SERVICO", "Service DJIMI foi reiniciado");
                        }
                    } else {
                        Intent intent = new Intent(this, ServiceJimi.class);
                        stopService(intent);
                        startService(intent);
                        Geral.gravarArquivoLog(this, "SERVICO", "Service DJIMI foi reiniciado");
                    }
                }
            }
        } catch (Exception e) {
            Log.e("JIMI", "err01001.00-"+e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
