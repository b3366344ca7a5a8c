/*
 * Runs the app's main screen: a grid of tiles that open the app's own screens or launch companion
 * packages, plus an options menu, an SOS panel and photo or audio capture. onCreate calls
 * validacoesGerais, which restarts ServiceJimi when the session globals are empty, asks about
 * battery optimisation and GPS, builds the location client, creates storage folders on a worker
 * thread, starts the background tasks that check the account, sync contacts and tidy the local
 * database, and then builds the grid. Location callbacks keep mCurrentLocation up to date, and
 * several tiles read it. ValidaVersaoApp, execApp and iniciaDownload together check a companion
 * app's published version, then download its APK or launch it. _path_midia carries the capture
 * target from capturarFoto or capturarAudio to onActivityResult.
 */
package net.telvovel.jimi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.iid.FirebaseInstanceId;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own fused-location client callback and location listener. The client is created in
 * validacoesGerais, connected in onStart and disconnected in onStop. Updates run between
 * onConnected or onResume and onPause.
 */
public class MainScreenActivity extends AppCompatActivity
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener
{
    /**
     * Request codes that onActivityResult compares to tell a finished photo capture (0) from an
     * audio recording (1). A result that matches neither is ignored.
     */
    private static final int CAPTURE_PICTURE = 0;
    private static final int CAPTURE_AUDIO = 1;
    private static final int ADMIN_OPTION = 3;
    /**
     * Handle used only by the start-up thread in validacoesGerais, which opens the database and
     * closes it in its finally block. SincronizaContatos declares its own local handle with the
     * same name.
     */
    private SQLiteDatabase myDB = null;
    /**
     * Full path of the media file being captured. capturarFoto or capturarAudio sets it before
     * starting the external activity. onActivityResult reads it to find or place the file, and
     * clears it to an empty string when the capture is cancelled.
     */
    private String _path_midia = "";
    private String nome_arq_midia = "";
    /**
     * Shared decode options. The start-up thread sets inSampleSize to 4 here, but ReduzBitmap
     * builds its own local options, so photo resizing does not read this field.
     */
    private BitmapFactory.Options options = new BitmapFactory.Options();
    GridView androidGridView;
    /**
     * Built up by the start-up thread one folder at a time. It ends as the per-user folder under
     * .telvovel/jimi/, with a trailing slash.
     */
    private String path = "";
    private File file;
    ProgressDialog mProgressDialog;
    /**
     * Busy flag for the version check. ValidaVersaoApp sets it in onPreExecute, and its
     * onPostExecute or the follow-up dialog buttons set it back to false.
     */
    boolean loadingData = false;
    /**
     * Tile labels in the same order as the grid icons, filled by definirMenuGrid. The click
     * listener reads the label at the tapped position and compares it with string resources, so a
     * tile's action depends on its label text, not on where it sits in the grid.
     */
    CharSequence[] gridViewString;
    /**
     * Registered at the end of validacoesGerais and unregistered and nulled when the back key is
     * pressed. The null check there stops it being unregistered twice.
     */
    StatusServiceReceiver statusReceiver = null;

    /**
     * Fused-location client and request. buildGoogleApiClient and createLocationRequest fill them
     * in, and onLocationChanged retunes the request's intervals.
     */
    protected GoogleApiClient mGoogleApiClient;
    protected LocationRequest mLocationRequest;
    /**
     * Latest fix, set from getLastLocation in onConnected and from each onLocationChanged. The
     * nearby-cities and route tiles refuse to open while it is null.
     */
    protected Location mCurrentLocation;
    protected String mLastUpdateTime;
    /**
     * Normal polling: 240000 ms is 4 minutes, and the fastest interval is half of that, 120000 ms
     * or 2 minutes.
     */
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 240000;
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;

    /**
     * Polling while the battery is charging or full: 120000 ms is 2 minutes, with a fastest
     * interval of 60000 ms or 1 minute.
     */
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS_CHARGE = 120000;
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS_CHARGE = UPDATE_INTERVAL_IN_MILLISECONDS_CHARGE / 2;

    private static final int REQUEST_CODE = 0;

    /**
     * Passed to startResolutionForResult when the location settings need a change.
     * onActivityResult only acts on the two capture codes, so the outcome of that settings dialog
     * is not handled there.
     */
    protected static final int REQUEST_CHECK_SETTINGS = 2;
    /**
     * Finishes this activity when any sender broadcasts the action "finish_activity". It is
     * registered in onCreate and unregistered on the back key.
     */
    private BroadcastReceiver broadcast_reciever_app = null;

    private int totContasGoogle = 0;
    /**
     * Latest fix as a map coordinate, refreshed by updateUI whenever mCurrentLocation is not null.
     */
    private LatLng p_local;

    /**
     * Spinner shown by ValidaVersaoApp while it fetches version data, and dismissed in its
     * onPostExecute.
     */
    ProgressDialog progressDialog;

    /**
     * Account list sent to the product check in SincronizaContatos. It is set there to the current
     * user followed by a '#'.
     */
    private String contasGoogle;

    //////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The layout must be set before validacoesGerais runs, because definirMenuGrid looks up
        // the grid view with findViewById.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        try
        {
            // Does all start-up work. Its own try/catch logs failures, so the receiver and token
            // steps below still run if it fails partway.
            validacoesGerais();
            broadcast_reciever_app = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    String action = intent.getAction();
                    if (action.equals("finish_activity"))
                        finish();
                }
            };

            // The receiver is registered after validacoesGerais, so a "finish_activity" broadcast
            // sent during start-up checks is not seen.
            registerReceiver(broadcast_reciever_app, new IntentFilter("finish_activity"));

            // The instance token is written through Geral only when it differs from the stored
            // copy, which avoids a save on every launch. Any exception here, including from the
            // token call, is caught and logged below.
            String fbToken = FirebaseInstanceId.getInstance().getToken();
            if (!fbToken.equals(SettingsHelper.getFirebaseToken(this)))
                Geral.saveFirebaseToken(this, fbToken);
        }
        catch (Exception e)
        {
            Log.e("JIMI", "err005000.01-" + e.getMessage());
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        try
        {
            // Items 0 to 2 are always shown. Items 3 to 9 start hidden, and each is shown only
            // when its product code appears in the stored product string and the matching package
            // passes verificaApp with a result of 0 or more. The indices follow the item order in
            // R.menu.main.
            menu.getItem(0).setVisible(true);
            menu.getItem(1).setVisible(true);
            menu.getItem(2).setVisible(true);

            menu.getItem(3).setVisible(false); // Medição
            menu.getItem(4).setVisible(false); // Serviço
            menu.getItem(5).setVisible(false); // Plugin
            menu.getItem(6).setVisible(false); // GSA
            menu.getItem(7).setVisible(false); // GGS
            menu.getItem(8).setVisible(false); // IUR
            menu.getItem(9).setVisible(false); // PLV

            String conf = SettingsHelper.getProdutos(this);
            // contains matches substrings. For example, a product string "MDM#SRM" with the
            // medicao package installed shows item 3 and item 4, and a string without "MDM" keeps
            // item 3 hidden whatever is installed.
            if ((conf.contains("MDM")) && (Geral.verificaApp(this, "net.telvovel.medicao") >= 0))
                menu.getItem(3).setVisible(true);

            if ((conf.contains("SRM")) && (Geral.verificaApp(this, "net.telvovel.servico") >= 0))
                menu.getItem(4).setVisible(true);

            if ((conf.contains("RCM")) && (Geral.verificaApp(this, "net.telvovel.paytoo") >= 0))
                menu.getItem(5).setVisible(true);

            if ((conf.contains("GSA")) && (Geral.verificaApp(this, "br.com.telvovel.gsa") >= 0))
                menu.getItem(6).setVisible(true);

            if ((conf.contains("GGS")) && (Geral.verificaApp(this, "br.com.telvovel.ggs") >= 0))
                menu.getItem(7).setVisible(true);

            if ((conf.contains("IUR")) && (Geral.verificaApp(this, "br.com.telvovel.iuris") >= 0))
                menu.getItem(8).setVisible(true);

            if ((conf.contains("PLV")) && (Geral.verificaApp(this, "br.com.telvovel.plugview") >= 0))
                menu.getItem(9).setVisible(true);
        }
        catch (Exception e)
        {
            Log.e("JIMI", "err005000.12-" + e.getMessage());
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        try
        {
            // If inflation throws, the error is logged and the superclass decides whether a menu
            // is shown. On success it returns true so the inflated menu is displayed.
            getMenuInflater().inflate(R.menu.main, menu);
        }
        catch (Exception e)
        {
            Log.e("JIMI", "err005000.13-" + e.getMessage());
            return super.onCreateOptionsMenu(menu);
        }
        return true;
    }

    ////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The SOS and update branches do not return early, so they fall through to the superclass
        // result. The info and GPS branches return their own value.
        int id = item.getItemId();
        if (id == R.id.action_sos)
            telaSOS();
        else if (id == R.id.action_informacoes)
        {
            try
            {
                // Full-screen translucent dialog that shows the system user (if any), the logged
                // account from Globals.sUsuario, and a hint about the current network.
                Dialog customDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
                customDialog.setTitle(getString(R.string.txt_informacao));
                customDialog.setContentView(R.layout.info);
                customDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT);
                customDialog.setCancelable(true);
                TextView txt_mail = (TextView) customDialog.findViewById(R.id.menu_txtMail);
                TextView txt_usuario = (TextView) customDialog.findViewById(R.id.menu_txtUsuario);
                TextView txt_dica = (TextView) customDialog.findViewById(R.id.menu_txtDica);

                // The system-user row is hidden entirely when no system user is stored, rather
                // than shown empty.
                if (SettingsHelper.getUsuSis(this).length() > 0)
                    txt_usuario.setText("Usuário do Sistema: " + SettingsHelper.getUsuSis(this));
                else
                    txt_usuario.setVisibility(View.GONE);
                txt_mail.setText(getString(R.string.txt_conta_jimi) + " " + Globals.sUsuario);

                // On Wi-Fi it shows the SSID with its surrounding quotes removed: "\"Office\""
                // becomes Office. Otherwise it names the mobile network type.
                if (Geral.isWiFi(this))
                {
                    WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(
                            Context.WIFI_SERVICE);
                    String netwrokSSID = wifiManager.getConnectionInfo().getSSID();
                    txt_dica.setText("Wi-Fi: " + netwrokSSID.replace("\"", ""));
                }
                else
                {
                    TelephonyManager Tel = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
                    int tipo = Tel.getNetworkType();
                    // Each known TelephonyManager network type maps to its own label. A type not
                    // listed here leaves the hint text at whatever the layout defines.
                    switch (tipo)
                    {
                        case (TelephonyManager.NETWORK_TYPE_1xRTT):
                            txt_dica.setText(getString(R.string.txt_1xRTT));
                            break;
                        case (TelephonyManager.NETWORK_TYPE_CDMA):
                            txt_dica.setText(getString(R.string.txt_CDMA));
                            break;
                        case (TelephonyManager.NETWORK_TYPE_EDGE):
                            txt_dica.setText(getString(R.string.txt_EDGE));
                            break;
                        case (TelephonyManager.NETWORK_TYPE_EHRPD):
                            txt_dica.setText(getString(R.string.txt_eHRPD));
                            break;
                        case (TelephonyManager.NETWORK_TYPE_EVDO_0):
                            txt_dica.setText(getString(R.string.txt_EVDOrev0));
                            break;
                        case (TelephonyManager.NETWORK_TYPE_EVDO_A):
                            txt_dica.setText(getString(R.string.txt_EVDOrevA));
                            break;
                        case (TelephonyManager.NETWORK_TYPE_EVDO_B):
                            txt_dica.setText(getString(R.string.txt_EVDOrevB));
                            break;
                        case (TelephonyManager.NETWORK_TYPE_GPRS):
                            txt_dica.setText(getString(R.string.txt_GPRS));
                            break;
                        case (TelephonyManager.NETWORK_TYPE_HSDPA):
                            txt_dica.setText(getString(R.string.txt_HSDPA));
                            break;
                        case (TelephonyManager.NETWORK_TYPE_HSPA):
                            txt_dica.setText(getString(R.string.txt_HSPA));
                            break;
                        case (TelephonyManager.NETWORK_TYPE_HSUPA):
                            txt_dica.setText(getString(R.string.txt_HSUPA));
                            break;
                        case (TelephonyManager.NETWORK_TYPE_IDEN):
                            txt_dica.setText(getString(R.string.txt_iDen));
                            break;
                        case (TelephonyManager.NETWORK_TYPE_LTE):
                            txt_dica.setText(getString(R.string.txt_LTE));
                            break;
                        case (TelephonyManager.NETWORK_TYPE_UMTS):
                            txt_dica.setText(getString(R.string.txt_UMTS));
                            break;
                        case (TelephonyManager.NETWORK_TYPE_HSPAP):
                            txt_dica.setText(getString(R.string.txt_HSPAMais));
                            break;
                        case (TelephonyManager.NETWORK_TYPE_UNKNOWN):
                            txt_dica.setText(getString(R.string.txt_Unknown));
                            break;
                    }
                }

                customDialog.show();
                return true;
            }
            catch (Exception e)
            {
                Log.e("JIMI", "err005001.10-" + e.getMessage());
                return false;
            }
        }
        else if (id == R.id.action_ativar_gps)
        {
            // Opens the system location settings so the user can turn on GPS.
            startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            return true;
        }
        else if (id == R.id.action_atualizar_medicao)
        {
            // The company code returned here is not used. ValidaVersaoApp reads it again itself.
            SettingsHelper.getEmpresa(this);
            // Arguments are context, package, the app name (which also names the .json and .apk
            // files on the server), executa=false and producao=true. With executa false, a current
            // app only gets an "up to date" toast, and an outdated one gets a download offer.
            new ValidaVersaoApp().execute(this, "net.telvovel.medicao", "MEDICAO", false, true);
        }
        else if (id == R.id.action_atualizar_servico)
        {
            new ValidaVersaoApp().execute(this, "net.telvovel.servico", "SERVICO", false, true);

        }
        else if (id == R.id.action_atualizar_plugin)
        {
            new ValidaVersaoApp().execute(this, "net.telvovel.paytoo", "PLUGIN", false, true);

        }
        else if (id == R.id.action_atualizar_gsa)
        {
            new ValidaVersaoApp().execute(this, "br.com.telvovel.gsa", "ICOLIBRAGSA", false, true);
        }
        else if (id == R.id.action_atualizar_ggs)
        {
            new ValidaVersaoApp().execute(this, "br.com.telvovel.ggs", "ICOLIBRAGGS", false, true);
        }
        else if (id == R.id.action_atualizar_iuris)
        {
            new ValidaVersaoApp().execute(this, "br.com.telvovel.iuris", "ICOLIBRAIURIS", false, true);
        }
        else if (id == R.id.action_atualizar_plugview)
        {
            new ValidaVersaoApp().execute(this, "br.com.telvovel.plugview", "PLUGVIEW", false, true);
        }

        return super.onOptionsItemSelected(item);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////
    private void validacoesGerais()
    {
        // Start-up checks and setup, run once from onCreate. Modal prompts are queued first, then
        // the location client is built, and only if external storage is mounted does it go on to
        // folders, background tasks, the grid and the status receiver.
        try
        {
            // A null user or server folder in Globals means the service did not initialise. If
            // lerAtivacao says the device was activated, the service is stopped and started again
            // so it reloads them. onResume repeats this same check.
            if ((Globals.sUsuario == null) || (Globals.v_dirServidor == null))
            {
                // Erro na inicialização - reiniciar serviço
                if ((Geral.lerAtivacao(this, false)))
                {
                    Intent myIntent = new Intent(this, ServiceJimi.class);
                    stopService(myIntent);
                    startService(myIntent);
                    Geral.gravarArquivoLog(this, "SERVICO", "Service DJIMI foi reiniciado");
                }
            }
            else
            {
                // Values that are present but empty count as an account that is not yet set up,
                // and get the same restart when lerAtivacao reports activation.
                if ((Globals.sUsuario.length() <= 0) || (Globals.v_dirServidor.length() <= 0))
                {
                    // Conta não ativada - reiniciar serviço
                    if ((Geral.lerAtivacao(this, false)))
                    {
                        Intent myIntent = new Intent(this, ServiceJimi.class);
                        stopService(myIntent);
                        startService(myIntent);
                        Geral.gravarArquivoLog(this, "SERVICO", "Service DJIMI foi reiniciado");
                    }
                }
            }

            // DOZE MODE
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                // From Android 6 on, if the app is subject to battery optimisation, a
                // non-cancellable dialog asks the user to exempt it. OK opens the system request
                // screen for this package.
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                String packageName = getApplicationContext().getPackageName();
                if (!pm.isIgnoringBatteryOptimizations(packageName))
                {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    try
                                    {
                                        Intent intent = new Intent();
                                        // The package: URI names this app, so the system dialog
                                        // offers the exemption for this package only.
                                        intent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                        intent.setData(Uri.parse("package:" + packageName));
                                        startActivity(intent);
                                    }
                                    catch (Exception e)
                                    {
                                        Log.e("JIMI", "err005001.4-" + e.getMessage());
                                    }

                                    break;
                                }
                            }
                        }
                    };

                    // Only a positive button is provided and cancelling is disabled, so OK is the
                    // only way to close this dialog.
                    AlertDialog.Builder constructor = new AlertDialog.Builder(this);
                    constructor.setMessage(getString(R.string.msg_bateria_otimizada))
                            .setTitle(R.string.txt_aviso).setPositiveButton("OK", dialogClickListener)
                            .setCancelable(false).show();
                }
            }

            // With the SRM product active, GPS is required. If it is off, OK opens the location
            // settings and finishes this screen, so the user comes back to a fresh start once GPS
            // is on.
            if (SettingsHelper.getProdutos(this).contains("SRM"))
            {
                if (!Geral.isLocationEnabledGPS(this))
                {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    try
                                    {
                                        Intent intent = new Intent(
                                                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        startActivity(intent);
                                        finish();
                                    }
                                    catch (Exception e)
                                    {
                                        Log.e("JIMI", "err005001.2-" + e.getMessage());
                                    }

                                    break;
                                }
                            }
                        }
                    };

                    AlertDialog.Builder constructor = new AlertDialog.Builder(this);
                    constructor.setMessage(getString(R.string.txt_msg_gps_psj))
                            .setTitle(R.string.txt_msg_gps_titulo).setPositiveButton("OK", dialogClickListener)
                            .setCancelable(false).show();
                }
            }

            // Builds the client before onStart runs, because onStart calls connect on it. If
            // building fails, the exception from connect in onStart is caught and logged there.
            buildGoogleApiClient();

            // Without mounted external storage nothing past this point runs. There is no grid, no
            // background task and no status receiver, and OK simply finishes the activity.
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                try
                                {
                                    finish();
                                }
                                catch (Exception e)
                                {
                                    Log.e("JIMI", "err005001.3-" + e.getMessage());
                                }
                                break;
                            }
                        }
                    }
                };

                AlertDialog.Builder constructor = new AlertDialog.Builder(this);
                constructor.setMessage(getString(R.string.txt_msg_sdcard))
                        .setTitle(R.string.txt_msg_sdcard_tit).setPositiveButton("OK", dialogClickListener)
                        .setCancelable(false).show();
            }
            else
            {
                // Worker thread so that folder creation and the database read stay off the UI
                // thread. It runs in parallel with the rest of this method, so Globals.v_IMEI may
                // not be set yet when the grid first appears.
                Thread t = new Thread("INICIALIZA_JIMI")
                {
                    public void run()
                    {
                        try
                        {
                            options.inSampleSize = 4;
                            path = Globals._path;
                            // Creates .telvovel, .telvovel/jimi, .telvovel/jimi/anexo and then the
                            // per-user folder. If Globals._path ends with "/" and the user is
                            // "ana", path ends as ".../.telvovel/jimi/ana/". mkdirs does nothing
                            // when a folder already exists.
                            path += ".telvovel";
                            file = new File(path);
                            file.mkdirs();

                            path += "/jimi";
                            file = new File(path);
                            file.mkdirs();

                            file = new File(path + "/anexo");
                            file.mkdirs();

                            path += "/" + Globals.sUsuario;
                            file = new File(path);
                            file.mkdirs();

                            path += "/";

                            Cursor c;
                            // Looks up the current user's row in CAD_JIMI and copies its
                            // COD_IMEI_JIM into Globals.v_IMEI. The trajectory tile and capture
                            // file names use that value later. If no row matches, the global is
                            // left unchanged.
                            myDB = getApplicationContext().openOrCreateDatabase("JIMI", Context.MODE_PRIVATE, null);
                            String sql = " SELECT * " + " FROM CAD_JIMI " + " WHERE NOM_APEL_USER_JIM = ? ";

                            c = myDB.rawQuery(sql, new String[]{String.valueOf(Globals.sUsuario)});
                            if (c != null)
                            {
                                if (c.moveToFirst())
                                    Globals.v_IMEI = c.getString(c
                                            .getColumnIndex("COD_IMEI_JIM"));
                            }

                            // The cursor is closed here while the database is closed in finally.
                            // An exception before this line leaves the cursor to be released along
                            // with the database.
                            if (!c.isClosed())
                                c.close();
                        }
                        catch (Exception erro)
                        {
                            Log.e("JIMI", "err047001.0-" + erro.getMessage());
                        }
                        finally
                        {
                            if (myDB != null)
                            {
                                if (myDB.isOpen())
                                    myDB.close();
                            }
                        }
                    }
                };
                t.start();

                // Verifica se app foi ativado
                ValidaPermissao get_info = new ValidaPermissao();
                // Account check against the server. The stored server folder is passed as
                // params[0] and becomes part of the request message, and the task's result code
                // picks which blocking dialog, if any, is shown.
                get_info.execute(Globals.v_dirServidor);

                // Work that runs once per calendar day. Today is formatted as ddMMyyyy and
                // compared with the stored validation date, and the date is saved only after the
                // tasks have been started, so a second launch on the same day skips this block.
                String today = DateFormat.format("ddMMyyyy", new Date()).toString();
                if (!today.equals(SettingsHelper.getDataValida(this)))
                {
                    ValidaPontos vPontos = new ValidaPontos();
                    // Validates the friends' points through Geral on a background thread. Its
                    // result is not used here.
                    vPontos.execute(today);

                    // Sincroniza Agenda
                    if (SettingsHelper.getUsuSis(this).length() > 0)
                    {
                        // Contact sync only makes sense for a linked system user, so it is skipped
                        // when no system user is stored.
                        SincronizaContatos execSync = new SincronizaContatos();
                        execSync.execute(today);
                    }

                    // Grava informações de todos os apps instalados
                    try
                    {
                        // Logs each installed package name under "INSTALADO". A failure to list
                        // packages is logged as an error and does not stop the date from being
                        // saved.
                        List<ApplicationInfo> lst = getPackageManager().getInstalledApplications(
                                PackageManager.GET_META_DATA);
                        for (ApplicationInfo packageInfo : lst)
                            Geral.gravarArquivoLog(this, "INSTALADO", packageInfo.packageName);
                    }
                    catch (Exception e)
                    {
                        Geral.gravarArquivoLog(this, "ERRO", "Erro ao ler aplicativos instalados " + e.getMessage());
                    }

                    SettingsHelper.saveDataValida(this, today);
                }

                Context context = getApplicationContext();
                String msgDica = getString(R.string.msg_dica);

                // Shows a long hint toast on every successful start and clears the Globals.sNotif
                // flag.
                Toast.makeText(context, msgDica, Toast.LENGTH_LONG).show();
                Globals.sNotif = false;

                // If the profile has not been saved yet, PerfilActivity opens on top of this
                // screen. The grid below is still built so it is ready when the user returns.
                if (!SettingsHelper.getGravouPerfil(this))
                    startActivity(new Intent(MainScreenActivity.this, PerfilActivity.class));
                // Must run before the listener is set, because it is what assigns androidGridView.
                // If it fails, androidGridView stays null and the next call throws into this
                // method's catch.
                definirMenuGrid();
                androidGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    // Dispatches by comparing the tapped label with each string resource in turn.
                    // Labels with no matching branch do nothing, and any exception from a branch
                    // is logged.
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id2)
                    {
                        try
                        {
                            if (gridViewString[position].equals(getString(R.string.gw_indicar)))
                            {
                                Intent INTELA2 = new Intent(MainScreenActivity.this, IndicarActivity.class);
                                startActivity(INTELA2);
                            }
                            else if (gridViewString[position].equals(getString(R.string.gw_comprar)))
                            {
                                Intent INTELA2 = new Intent(MainScreenActivity.this, CompraActivity.class);
                                startActivity(INTELA2);
                            }
                            else if (gridViewString[position].equals(getString(R.string.gw_controles)))
                            {
                                Intent INTELA2 = new Intent(MainScreenActivity.this, OpcoesContatoActivity.class);
                                startActivity(INTELA2);
                            }
                            else if (gridViewString[position].equals(getString(R.string.gw_contatos)))
                            {
                                // The contacts screen opens in mode "C" with an empty group
                                // filter.
                                Intent INTELA2 = new Intent(MainScreenActivity.this, ContatosActivity.class);
                                INTELA2.putExtra("modo_uso", "C");
                                INTELA2.putExtra("grupo", "");
                                startActivity(INTELA2);
                            }
                            else if (gridViewString[position].equals(getString(R.string.gw_grupos)))
                                startActivity(new Intent(MainScreenActivity.this, GruposActivity.class));
                            else if (gridViewString[position].equals(getString(R.string.gw_perfil)))
                            {
                                Intent INTPERFIL = new Intent(MainScreenActivity.this, PerfilActivity.class);
                                INTPERFIL.putExtra("ativacao", false);
                                startActivity(INTPERFIL);
                            }
                            else if (gridViewString[position].equals(getString(R.string.gw_mensagens)))
                                startActivity(new Intent(MainScreenActivity.this, MensagensActivity.class));
                            else if (gridViewString[position].equals(getString(R.string.gw_cidades)))
                            {
                                // Both this tile and the route tile need a fix. With none yet they
                                // show a toast and stop instead of passing coordinates on.
                                if (mCurrentLocation == null)
                                {
                                    Toast.makeText(getBaseContext(), R.string.txt_msg_info_coord, Toast.LENGTH_LONG)
                                            .show();
                                    return;
                                }
                                Intent INTELA2 = new Intent(MainScreenActivity.this,
                                        CidadesProximasActivity.class);
                                INTELA2.putExtra("lat", mCurrentLocation.getLatitude());
                                INTELA2.putExtra("lng", mCurrentLocation.getLongitude());
                                startActivity(INTELA2);
                            }
                            else if (gridViewString[position].equals(getString(R.string.gw_trajeto)))
                            {
                                // The trajectory, fences and photo tiles are gated by
                                // validaAssinatura, which sends the user to the purchase screen
                                // when it returns false.
                                if (!validaAssinatura())
                                    return;
                                Intent INTELA2 = new Intent(MainScreenActivity.this, TrajetosActivity.class);
                                INTELA2.putExtra("dir_contato", Globals.v_dirServidor);
                                INTELA2.putExtra("imei_contato", Globals.v_IMEI);
                                startActivity(INTELA2);
                            }
                            else if (gridViewString[position].equals(getString(R.string.gw_cercas)))
                            {
                                if (!validaAssinatura())
                                    return;
                                startActivity(new Intent(MainScreenActivity.this, ListarPontosActivity.class));
                            }
                            else if (gridViewString[position].equals(getString(R.string.gw_localizar)))
                            {
                                // Clears the shared point IMEI before opening the locate screen,
                                // so that screen does not start from an earlier selection.
                                Globals.v_imei_pto = "";
                                startActivity(new Intent(MainScreenActivity.this, LocalizaContatosActivity.class));
                            }
                            else if (gridViewString[position].equals(getString(R.string.gw_status_gps)))
                                startActivity(new Intent(MainScreenActivity.this, InfoGpsActivity.class));
                            else if (gridViewString[position].equals(getString(R.string.gw_gestao)))
                            {
                                Intent INTELA2 = new Intent(MainScreenActivity.this, GestaoActivity.class);
                                startActivity(INTELA2);
                            }
                            else if (gridViewString[position].equals(getString(R.string.gw_config)))
                            {
                                Intent INTELA2 = new Intent(MainScreenActivity.this, Configura.class);
                                INTELA2.putExtra("expressa", false);
                                startActivity(INTELA2);
                            }
                            else if (gridViewString[position].equals(getString(R.string.gw_ajuda)))
                            {
                                Intent INTELA2 = new Intent(MainScreenActivity.this, AjudaActivity.class);
                                // The help and emergency tiles open the same help activity, told
                                // apart only by the document name extra.
                                INTELA2.putExtra("doc", "djimi.php");
                                startActivity(INTELA2);
                            }
                            else if (gridViewString[position].equals(getString(R.string.gw_emergencia)))
                            {
                                Intent INTELA2 = new Intent(MainScreenActivity.this, AjudaActivity.class);
                                INTELA2.putExtra("doc", "emergencia.php");
                                startActivity(INTELA2);
                            }
                            else if (gridViewString[position].equals(getString(R.string.gw_falar_rota)))
                            {
                                if (mCurrentLocation == null)
                                {
                                    Toast.makeText(getBaseContext(), R.string.txt_msg_info_coord, Toast.LENGTH_LONG)
                                            .show();
                                    return;
                                }
                                Intent INTELA2 = new Intent(MainScreenActivity.this, MapaRotaActivity.class);
                                // The origin is the current fix as strings. The destination fields
                                // are empty, so the route screen has no destination to start from.
                                INTELA2.putExtra("lat_orig", Double.toString(mCurrentLocation.getLatitude()));
                                INTELA2.putExtra("lng_orig", Double.toString(mCurrentLocation.getLongitude()));
                                INTELA2.putExtra("lat_dest", "");
                                INTELA2.putExtra("lng_dest", "");
                                startActivity(INTELA2);
                            }
                            else if (gridViewString[position].equals(getString(R.string.gw_anexar_foto)))
                            {
                                if (!validaAssinatura())
                                    return;
                                // A photo needs a subscription or system user, GPS switched on,
                                // and non-empty global coordinates, checked in that order. Each
                                // failure shows its own prompt and stops before capturarFoto.
                                if (!Geral.isLocationEnabledGPS(MainScreenActivity.this))
                                {
                                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            switch (which)
                                            {
                                                case DialogInterface.BUTTON_POSITIVE:
                                                {
                                                    try
                                                    {
                                                        Intent intent = new Intent(
                                                                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                                        startActivity(intent);
                                                    }
                                                    catch (Exception e)
                                                    {
                                                        Log.e("JIMI", "err005004.1.1-" + e.getMessage());
                                                    }

                                                    break;
                                                }
                                            }
                                        }
                                    };

                                    AlertDialog.Builder constructor = new AlertDialog.Builder(MainScreenActivity.this);
                                    constructor.setMessage(getString(R.string.txt_msg_sem_gps))
                                            .setTitle(R.string.txt_msg_gps_titulo).setPositiveButton("OK", dialogClickListener)
                                            .setCancelable(false).show();
                                    return;
                                }
                                // The coordinates come from Globals rather than mCurrentLocation.
                                // onConnected fills them only while they are empty, so they may
                                // still be blank right after GPS is turned on.
                                if ((Globals.v_latitude.length() <= 0) || (Globals.v_longitude.length() <= 0))
                                {
                                    Toast.makeText(MainScreenActivity.this,
                                            getString(R.string.txt_msg_sem_coordenadas), Toast.LENGTH_LONG).show();
                                    return;
                                }

                                capturarFoto();
                            }
                            else if (gridViewString[position].equals(getString(R.string.gw_medicao)))
                            {
                                // Airplane mode only triggers a warning toast. The app launch
                                // below still goes ahead.
                                if (Geral.isAirplaneMode(MainScreenActivity.this))
                                    Toast.makeText(MainScreenActivity.this, getString(R.string.msg_modo_aviao),
                                            Toast.LENGTH_LONG).show();

                                // Users of type "D" launch the companion with producao=false and
                                // see an internal-access toast. Everyone else launches with
                                // producao=true.
                                if (SettingsHelper.getTipoUsu(MainScreenActivity.this).equals("D"))
                                {
                                    SettingsHelper.getEmpresa(MainScreenActivity.this);
                                    execApp(MainScreenActivity.this, "net.telvovel.medicao", "MEDICAO", false, false);
                                    Toast.makeText(MainScreenActivity.this, "Usuário Interno - Acesso DESENV",
                                            Toast.LENGTH_LONG).show();
                                }
                                else
                                {
                                    SettingsHelper.getEmpresa(MainScreenActivity.this);
                                    execApp(MainScreenActivity.this, "net.telvovel.medicao", "MEDICAO", false, true);
                                }
                            }
                            else if (gridViewString[position].equals(getString(R.string.gw_servico)))
                            {
                                if (Geral.isAirplaneMode(MainScreenActivity.this))
                                    Toast.makeText(MainScreenActivity.this, getString(R.string.msg_modo_aviao),
                                            Toast.LENGTH_LONG).show();

                                if (SettingsHelper.getTipoUsu(MainScreenActivity.this).equals("D"))
                                {
                                    execApp(MainScreenActivity.this, "net.telvovel.servico", "SERVICO", false, false);
                                    Toast.makeText(MainScreenActivity.this, "Usuário Interno - Acesso DESENV",
                                            Toast.LENGTH_LONG).show();
                                }
                                else
                                    execApp(MainScreenActivity.this, "net.telvovel.servico", "SERVICO", false, true);
                            }
                            else if (gridViewString[position].equals(getString(R.string.gw_plugin)))
                            {
                                if (Geral.isAirplaneMode(MainScreenActivity.this))
                                    Toast.makeText(MainScreenActivity.this, getString(R.string.msg_modo_aviao),
                                            Toast.LENGTH_LONG).show();

                                if (SettingsHelper.getTipoUsu(MainScreenActivity.this).equals("D"))
                                {
                                    execApp(MainScreenActivity.this, "net.telvovel.paytoo", "PLUGIN", false, false);
                                    Toast.makeText(MainScreenActivity.this, "Usuário Interno - Acesso DESENV",
                                            Toast.LENGTH_LONG).show();
                                }
                                else
                                    execApp(MainScreenActivity.this, "net.telvovel.paytoo", "PLUGIN", false, true);
                            }
                            else if (gridViewString[position].equals(getString(R.string.gw_remote)))
                            {
                                // Opens the print screen and finishes this one, so pressing back
                                // there does not return here.
                                Intent INTELA2 = new Intent(MainScreenActivity.this, ImpressaoP25Activity.class);
                                startActivity(INTELA2);
                                finish();
                            }
                            else if (gridViewString[position].equals(getString(R.string.gw_gsa)))
                            {
                                if (Geral.isAirplaneMode(MainScreenActivity.this))
                                    Toast.makeText(MainScreenActivity.this, getString(R.string.msg_modo_aviao),
                                            Toast.LENGTH_LONG).show();

                                execApp(MainScreenActivity.this, "br.com.telvovel.gsa", "ICOLIBRAGSA", false, true);
                            }
                            else if (gridViewString[position].equals(getString(R.string.gw_ggs)))
                            {
                                if (Geral.isAirplaneMode(MainScreenActivity.this))
                                    Toast.makeText(MainScreenActivity.this, getString(R.string.msg_modo_aviao),
                                            Toast.LENGTH_LONG).show();

                                execApp(MainScreenActivity.this, "br.com.telvovel.ggs", "ICOLIBRAGGS", false, true);
                            }
                            else if (gridViewString[position].equals(getString(R.string.gw_iuris)))
                            {
                                if (Geral.isAirplaneMode(MainScreenActivity.this))
                                    Toast.makeText(MainScreenActivity.this, getString(R.string.msg_modo_aviao),
                                            Toast.LENGTH_LONG).show();

                                if (SettingsHelper.getTipoUsu(MainScreenActivity.this).equals("D"))
                                {
                                    execApp(MainScreenActivity.this, "br.com.telvovel.iuris", "ICOLIBRAIURIS", false, false);
                                    Toast.makeText(MainScreenActivity.this, "Usuário Interno - Acesso DESENV",
                                            Toast.LENGTH_LONG).show();
                                }
                                else
                                    execApp(MainScreenActivity.this, "br.com.telvovel.iuris", "ICOLIBRAIURIS", false, true);
                            }
                            else if ((gridViewString[position].equals(getString(R.string.gw_plugview))))
                            {
                                if (Geral.isAirplaneMode(MainScreenActivity.this))
                                    Toast.makeText(MainScreenActivity.this, getString(R.string.msg_modo_aviao),
                                            Toast.LENGTH_LONG).show();

                                execApp(MainScreenActivity.this, "br.com.telvovel.plugview", "PLUGVIEW", false, true);
                            }
                        }
                        catch (Exception erro)
                        {
                            Log.e("JIMI", "err005004.0-" + erro.getMessage());
                        }
                    }
                });

                // Listens for the STATUS_MAIN broadcast while the activity is alive. It is
                // unregistered by the back-key handler.
                IntentFilter statusIntentFilter = new IntentFilter("net.telvovel.JIMI.action.STATUS_MAIN");
                statusReceiver = new StatusServiceReceiver();
                registerReceiver(statusReceiver, statusIntentFilter);

            }
        }
        catch (Exception e)
        {
            Log.e("JIMI", "err005004-" + e.getMessage());
        }
    }

    /**
     * Synchronized so that two callers cannot build clients at the same time. It also builds the
     * request and starts the settings check, which talks to the client before it has connected.
     */
    protected synchronized void buildGoogleApiClient()
    {
        try
        {
            mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
            createLocationRequest();
        }
        catch (Exception e)
        {
            Log.e("JIMI", "err005002.1-" + e.getMessage());
        }
    }

    protected void createLocationRequest()
    {
        try
        {
            // High-accuracy request using the normal intervals. onLocationChanged later switches
            // these values when charging state changes.
            mLocationRequest = new LocationRequest();
            mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
            mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            LocationSettingsRequest.Builder builder = new
                    LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
            // setAlwaysShow asks Play services to show the enable-location dialog even if the user
            // has dismissed it before.
            builder.setAlwaysShow(true);

            LocationSettingsRequest locationSettingsRequest = builder.build();
            PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, locationSettingsRequest);
            result.setResultCallback(new ResultCallback<LocationSettingsResult>()
            {
                @Override
                public void onResult(LocationSettingsResult result)
                {
                    Status status = result.getStatus();
                    LocationSettingsStates states = result.getLocationSettingsStates();
                    // Only RESOLUTION_REQUIRED is acted on, by showing the system dialog.
                    // Satisfied settings and settings that cannot be changed get no action. A
                    // failure to start the dialog is swallowed.
                    switch (status.getStatusCode())
                    {
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            try
                            {
                                status.startResolutionForResult(MainScreenActivity.this, REQUEST_CHECK_SETTINGS);
                            }
                            catch (IntentSender.SendIntentException e)
                            {
                            }
                            break;
                    }
                }
            });
        }
        catch (Exception e)
        {
            Log.e("JIMI", "err005002.2-" + e.getMessage());
        }
    }

    /**
     * Registers this activity as the listener with the current mLocationRequest, so interval
     * changes made in onLocationChanged take effect at the next call. The caller must already be
     * connected.
     */
    protected void startLocationUpdates()
    {
        try
        {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
        catch (Exception e)
        {
            Log.e("JIMI", "err005000.03-" + e.getMessage());
        }
    }

    /**
     * Unregisters this listener. It is called from onPause, onStop and from onLocationChanged when
     * tracking is not allowed.
     */
    protected void stopLocationUpdates()
    {
        try
        {
            if (mGoogleApiClient != null)
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
        catch (Exception e)
        {
            Log.e("JIMI", "err005000.04-" + e.getMessage());
        }
    }

    /**
     * Connecting leads to onConnected, which starts the updates. A null client from a failed build
     * throws here, and the catch logs it.
     */
    protected void onStart()
    {
        super.onStart();
        try
        {
            mGoogleApiClient.connect();
        }
        catch (Exception e)
        {
            Log.e("JIMI", "err005000.02-" + e.getMessage());
        }
    }

    /**
     * Restarts updates only if the client is already connected. On a first resume, onConnected
     * does that job instead once the connection arrives.
     */
    public void onResume()
    {
        super.onResume();
        try
        {
            if (mGoogleApiClient != null)
            {
                if (mGoogleApiClient.isConnected())
                    startLocationUpdates();
            }


            // Starts the background service whenever Geral reports it is not running, and logs
            // that it was started.
            if (!Geral.isMyServiceRunning(this))
            {
                Intent myIntent = new Intent(this, ServiceJimi.class);
                startService(myIntent);
                Geral.gravarArquivoLog(this, "SERVICO", "Service DJIMI foi iniciado");
            }

            // Same recovery as in validacoesGerais, repeated on each resume so that a service that
            // lost its session is restarted after the user returns to this screen.
            if ((Globals.sUsuario == null) || (Globals.v_dirServidor == null))
            {
                // Erro na inicialização - reiniciar serviço
                if ((Geral.lerAtivacao(this, false)))
                {
                    Intent myIntent = new Intent(this, ServiceJimi.class);
                    stopService(myIntent);
                    startService(myIntent);
                    Geral.gravarArquivoLog(this, "SERVICO", "Service DJIMI foi reiniciado");
                }
            }
            else
            {
                if ((Globals.sUsuario.length() <= 0) || (Globals.v_dirServidor.length() <= 0))
                {
                    // Conta não ativada - reiniciar serviço
                    if ((Geral.lerAtivacao(this, false)))
                    {
                        Intent myIntent = new Intent(this, ServiceJimi.class);
                        stopService(myIntent);
                        startService(myIntent);
                        Geral.gravarArquivoLog(this, "SERVICO", "Service DJIMI foi reiniciado");
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.e("JIMI", "err005000.03-" + e.getMessage());
        }
    }

    /**
     * Updates are stopped while the screen is in the background, and only when the client is
     * connected.
     */
    protected void onPause()
    {
        super.onPause();

        if (mGoogleApiClient != null)
        if (mGoogleApiClient.isConnected())
        stopLocationUpdates();
    }

    /**
     * Stops updates before disconnecting, because removeLocationUpdates needs the client that is
     * still connected.
     */
    protected void onStop()
    {
        super.onStop();
        try
        {
            stopLocationUpdates();
            if (mGoogleApiClient != null)
                mGoogleApiClient.disconnect();
        }
        catch (Exception e)
        {
            Log.e("JIMI", "err005000.04-" + e.getMessage());
        }
    }

    @Override

    public void onConnected(Bundle connectionHint)
    {
        try
        {
            // Starts updates, then seeds a fix from getLastLocation only when none has arrived
            // yet. The global coordinates are filled only when they are empty, so values already
            // set by the service are kept. A null last location throws, and the error is logged.
            startLocationUpdates();
            if (mCurrentLocation == null)
            {
                mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                mLastUpdateTime = java.text.DateFormat.getTimeInstance().format(new Date());
                if ((Globals.v_latitude.length() <= 0) || (Globals.v_longitude.length() <= 0))
                {
                    Globals.v_latitude = Double.toString(mCurrentLocation.getLatitude());
                    Globals.v_longitude = Double.toString(mCurrentLocation.getLongitude());
                }
                updateUI();
            }
        }
        catch (Exception e)
        {
            Log.e("JIMI", "err005000.05-" + e.getMessage());
        }
    }

    @Override
    public void onLocationChanged(Location location)
    {
        try
        {
            // Passing a null receiver to registerReceiver returns the last sticky battery
            // broadcast without subscribing, which is enough to read the charging status.
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus = this.registerReceiver(null, ifilter);
            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL;

            // Charging or full selects the 2-minute interval, anything else the 4-minute one. The
            // change is written to the shared request and takes effect the next time
            // startLocationUpdates registers it.
            if (isCharging)
            {
                mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS_CHARGE);
                mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS_CHARGE);
            }
            else
            {
                mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
                mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
            }

            mCurrentLocation = location;
            mLastUpdateTime = java.text.DateFormat.getTimeInstance().format(new Date());

            // When tracking is not allowed, updates stop after this fix is stored. The fix still
            // reaches updateUI.
            if (!Globals.permiteRastreio)
                stopLocationUpdates();
            updateUI();
        }
        catch (Exception e)
        {
            Log.e("JIMI", "err005000.06-" + e.getMessage());
        }
    }

    @Override
    public void onConnectionSuspended(int cause)
    {
        try
        {
            // A suspended connection is simply reconnected, and onConnected will restart the
            // updates.
            mGoogleApiClient.connect();
        }
        catch (Exception e)
        {
            Log.e("JIMI", "err005000.07-" + e.getMessage());
        }

    }

    @Override
    public void onConnectionFailed(ConnectionResult result)
    {
        // Connection failures are only logged with their error code. No resolution is attempted.
        Log.e("JIMI", "err005003-Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
    }

    /**
     * Returns a circular Bitmap for the Marker from a given Bitmap,
     * drawn inside a circle on a transparent background.
     *
     * @param bitmap the original Bitmap
     * @param width  width of the resulting Bitmap
     * @param height height of the resulting Bitmap
     * @return a circular Bitmap
     */
    private Bitmap getRoundedBitmap(Bitmap bitmap, int width, int height)
    {
        Bitmap scaledBitmap;
        try
        {
            // Draws a white circle centred in a width-by-height canvas with radius width/4, then
            // paints the source with SRC_IN so only pixels inside the circle stay. For 100x100:
            // centre (50,50), radius 25, and rect (10,10)-(100,100). The input bitmap is recycled,
            // so callers must not use it afterwards.
            scaledBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(scaledBitmap);
            Paint paint = new Paint();

            double leftD = (width * 0.1);
            int left = (int) Math.round(leftD);
            double topD = (height * 0.1);
            int top = (int) Math.round(topD);

            Rect rect = new Rect(left, top, width, height);

            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(width / 2, height / 2, width / 4, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            // The same rect is used as source and destination, so the source is copied pixel for
            // pixel without scaling. Only its area from (10% of width, 10% of height) onward is
            // used, and the circle then clips that area.
            canvas.drawBitmap(bitmap, rect, rect, paint);
            bitmap.recycle();
            return scaledBitmap;
        }
        catch (Exception e)
        {
            Log.e("JIMI", "err005000.08-" + e.getMessage());
            return null;
        }
    }

    /**
     * Draws the marker image with the given Bitmap, cut in a circle, on top of it.
     *
     * @param bitmap the original Bitmap
     * @param pxlx   width of the marker in pixels
     * @param pxly   height of the marker in pixels
     * @return the marker Bitmap
     */
    public Bitmap getMarkerBitmap(Bitmap bitmap, int pxlx, int pxly)
    {
        try
        {
            // define the dimension of the new bitmap holding the marker and the image cut in circle
            Bitmap finalBitmap = Bitmap.createBitmap(pxlx, pxly, Bitmap.Config.ARGB_8888);
            // draw the bitmap in the canvas
            Canvas canvas = new Canvas(finalBitmap);

            // Get the images to be used to draw on the canvas.
            // the marker needs to be drawn first.
            Bitmap marker_original = BitmapFactory.decodeResource(this.getResources(), R.drawable.blue_marker);
            // The marker fills the whole canvas, and the circular photo is drawn on top with its
            // bounds moved up by 28 px. For pxly 120 the photo spans from -28 to 92 vertically, so
            // it sits in the marker's upper part.
            Drawable markerDrawable = new BitmapDrawable(marker_original);
            Drawable photoDrawable = new BitmapDrawable(getRoundedBitmap(bitmap, pxlx, pxly));

            // vertical offset of the photo inside the marker
            int desloc = 28;
            // set the bounds of each Drawable
            markerDrawable.setBounds(0, 0, pxlx, pxly);
            photoDrawable.setBounds(0, -desloc, pxlx, pxly - desloc);
            // draw the markerDrawable first, then the other on top
            markerDrawable.draw(canvas);
            photoDrawable.draw(canvas);
            // Only the decoded marker resource is recycled here. The caller's bitmap was already
            // recycled inside getRoundedBitmap.
            marker_original.recycle();

            return finalBitmap;
        }
        catch (Exception e)
        {
            Log.e("JIMI", "err005000.09-" + e.getMessage());
            return null;
        }
    }

    /**
     * Atualiza a coordenada.
     */
    private void updateUI()
    {
        try
        {
            // Copies the latest fix into p_local and leaves it unchanged while there is no fix.
            if (mCurrentLocation != null)
                p_local = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
        }
        catch (Exception e)
        {
            Log.e("JIMI", "err005002.2-" + e.getMessage());
        }
    }

    private void iniciaDownload(final String urldown)
    {
        try
        {
            // Downloads an APK and then opens the installer. onPreExecute names the target after
            // the last URL segment under the .telvovel folder, so ".../MEDICAO.apk" becomes
            // "<external storage>/.telvovel/MEDICAO.apk". A copy from an earlier download is
            // deleted first.
            AsyncTask<Void, Object, Void> DL_Asyn = new AsyncTask<Void, Object, Void>()
            {
                private ProgressBarDownload mPgAguarde;
                private String ROTINA_PUBLISH;
                private String filename = "";

                @Override
                protected void onPreExecute()
                {
                    try
                    {
                        String[] urlParts = urldown.split("/");
                        filename = Environment.getExternalStorageDirectory().getPath() + "/.telvovel/"
                                + urlParts[urlParts.length - 1];
                        File xFile = new File(filename);
                        if (xFile.exists())
                            xFile.delete();

                        // Non-cancellable progress dialog that stays up until onPostExecute
                        // dismisses it.
                        mPgAguarde = new ProgressBarDownload(MainScreenActivity.this, "Aguarde", "Download...");
                        mPgAguarde.initialize();
                        mPgAguarde.setCancelable(false);
                        mPgAguarde.show();
                    }
                    catch (Exception e)
                    {
                        Log.e("JIMI", "err005007.1-" + e.getMessage());
                    }
                    super.onPreExecute();
                }

                @Override
                protected Void doInBackground(Void... params)
                {
                    try
                    {
                        // Waits one second before starting the download, and does all transfer
                        // work in onDownloadAPK on the background thread.
                        mPgAguarde.setProgressDescricao("Download do Aplicativo");
                        Thread.sleep(1000);
                        onDownloadAPK();
                    }
                    catch (Exception e)
                    {
                        Log.e("JIMI", "err005007.2-" + e.getMessage());
                    }

                    return null;
                }

                @Override
                protected void onProgressUpdate(Object... values)
                {
                    try
                    {
                        // Progress arrives as (number, tag). "MAXIMO" sets the bar's maximum and
                        // "PROGRESS" sets its current value. Both are parsed from the value's
                        // string form.
                        switch (values[1].toString())
                        {
                            case "MAXIMO":
                                mPgAguarde.setMax(Integer.parseInt(values[0].toString()));
                                break;
                            case "PROGRESS":
                                int progress = Integer.parseInt(values[0].toString());
                                mPgAguarde.setValueProgress(progress);
                                break;
                        }
                    }
                    catch (Exception e)
                    {
                        Log.e("JIMI", "err005007.3-" + e.getMessage());
                    }

                    super.onProgressUpdate(values);
                }

                @Override
                protected void onPostExecute(Void result)
                {
                    try
                    {
                        mPgAguarde.dismiss();

                        // doInBackground returns null on every path, so this always takes the
                        // install branch.
                        if (result != null)
                        {
                            Toast.makeText(
                                    MainScreenActivity.this,
                                    getString(R.string.txt_falha_download) + " "
                                            + result, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            if (filename != null)
                            {
                                // From Android 7 on, the file is shared through a content URI from
                                // Geral.getUriForFile with ACTION_INSTALL_PACKAGE and read
                                // permission. Older versions use ACTION_VIEW with the APK MIME
                                // type.
                                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) // Nougat - Android 7.0
                                {
                                    Uri apkUri = Geral.getUriForFile(MainScreenActivity.this, new File(filename));
                                    Intent intent;
                                    intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    intent.setData(apkUri);
                                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    startActivity(intent);
                                }
                                else
                                {
                                    Uri apkUri = Geral.getUriForFile(MainScreenActivity.this, new File(filename));
                                    Intent promptInstall = new Intent(Intent.ACTION_VIEW);
                                    promptInstall.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    promptInstall.setDataAndType(apkUri, "application/vnd.android.package-archive");
                                    promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(promptInstall);
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        Log.e("JIMI", "err005007.4-" + e.getMessage());
                    }

                    super.onPostExecute(result);
                }

                // Opens the connection, reports the size as the bar maximum, then copies the body
                // in 4096-byte reads, reporting the running total after each read. When the server
                // gives no length (0 or less), 10024 is used as the maximum. The streams and the
                // connection are closed in finally.
                private void onDownloadAPK()
                {
                    HttpURLConnection conexao = null;
                    InputStream entrada = null;
                    OutputStream saida = null;

                    try
                    {
                        URL url = new URL(urldown);

                        conexao = (HttpURLConnection) url.openConnection();
                        conexao.connect();

                        // getting file length.
                        int lenghtOfFile = conexao.getContentLength();
                        if (lenghtOfFile <= 0)
                            lenghtOfFile = 10024;

                        ROTINA_PUBLISH = "MAXIMO";
                        publishProgress(lenghtOfFile, ROTINA_PUBLISH);
                        try
                        {
                            Thread.sleep(1000);
                        }
                        catch (Exception e)
                        {
                            Log.e("JIMI", "err005007.5-" + e.getMessage());
                        }

                        // input stream to read file
                        entrada = conexao.getInputStream();

                        // Output stream to write file
                        saida = new FileOutputStream(filename);

                        byte data[] = new byte[4096];
                        long total = 0;
                        int count;

                        // A cancelled task closes the input and leaves the loop. The partial file
                        // is kept and closed in finally.
                        while ((count = entrada.read(data)) != -1)
                        {
                            // allow canceling
                            if (isCancelled())
                            {
                                entrada.close();
                                break;
                            }

                            // total counts bytes received so far. For example, a 10000-byte body
                            // read in blocks of 4096, 4096 and 1808 reports 4096, 8192 and 10000.
                            total += count;
                            // publishing the progress....
                            if (lenghtOfFile > 0)
                                publishProgress((int) total, "PROGRESS");

                            // writing data to file
                            saida.write(data, 0, count);
                        }
                    }
                    catch (Exception e)
                    {
                        Log.e("JIMI", "err005007.8-" + e.getMessage());
                    }
                    finally
                    {
                        try
                        {
                            if (saida != null)
                                saida.close();

                            if (entrada != null)
                                entrada.close();
                        }
                        catch (IOException ignored)
                        {
                        }

                        if (conexao != null)
                            conexao.disconnect();
                    }
                }
            };

            DL_Asyn.execute();

        }
        catch (Exception e)
        {
            Log.e("JIMI", "err005007-" + e.getMessage());
        }
    }

    /**************************************** Executa Aplicativo ************************************************************************************/
    private void execApp(final Context context, final String pkg, final String app, final boolean executa, final boolean producao)
    {
        try
        {
            // Runs a companion app. If this app is marked as outdated ("N"), the user is only
            // offered the store listing for it. Otherwise the behaviour depends on whether the
            // companion is installed and on executa.
            String atualizado = SettingsHelper.getAtualizado(context);
            if (atualizado.equals("N"))
            {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (which == DialogInterface.BUTTON_POSITIVE)
                        {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                                    .parse("https://play.google.com/store/apps/details?id=net.telvovel.jimi&hl=pt_BR"));
                            startActivity(intent);
                        }
                    }
                };

                AlertDialog mmdialog = new AlertDialog.Builder(context)
                        .setMessage(getString(R.string.txt_djimi_desatualizado))
                        .setPositiveButton(getString(R.string.txt_atualizar), dialogClickListener)
                        .setNegativeButton(getString(R.string.txt_cancelar), dialogClickListener).show();
            }
            else
            {
                // Installed (verificaApp is not -1). With executa, it launches at once. Without
                // executa, it checks the version first when on Wi-Fi (ValidaVersaoApp with
                // executa=true), or launches directly on mobile data.
                if (Geral.verificaApp(this, pkg) != -1)
                {
                    if (executa)
                    {
                        Geral.gravarArquivoLog(this, "APP", "Executando App:" + app);
                        // The companion is started through the implicit action "<package>.MAIN"
                        // with the account, company, producao flag, this app's version and domain
                        // extras. CLEAR_TASK together with NEW_TASK starts it in a fresh task.
                        Intent it = new Intent(pkg + ".MAIN");
                        it.putExtra("appexec", "net.telvovel.jimi");
                        it.putExtra("conta", Globals.sUsuario);
                        it.putExtra("empresa", SettingsHelper.getEmpresa(this));
                        it.putExtra("producao", producao);
                        it.putExtra("versao", Geral.verificaApp(this, this.getPackageName()));
                        // GPS coordinates are sent when both are present. Otherwise the
                        // network-based ones from Globals are sent instead.
                        if ((Globals.v_latitude.length() > 0) && (Globals.v_longitude.length() > 0))
                        {
                            it.putExtra("latitude", Globals.v_latitude);
                            it.putExtra("longitude", Globals.v_longitude);
                        }
                        else
                        {
                            it.putExtra("latitude", Globals.v_latitude_net);
                            it.putExtra("longitude", Globals.v_longitude_net);
                        }

                        it.putExtra("dominio1", "https://www.app-vendor.example/");
                        it.putExtra("dominio2", "https://www.app-vendor-mirror.example/");
                        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(it);
                    }
                    else
                    {
                        if (Geral.isWiFi(this))
                        {
                            ValidaVersaoApp MyAsyncTask = new ValidaVersaoApp();
                            MyAsyncTask.execute(this, pkg, app, true, producao);
                        }
                        else
                        {
                            // On mobile data, the plugin package is not launched directly when the
                            // medicao package is installed. A message tells the user to open it
                            // from that app instead.
                            if (pkg.equals("net.telvovel.paytoo") && Geral.verificaApp(this, "net.telvovel.medicao") >= 0) {
                                AlertDialog mmdialog1 = new AlertDialog.Builder(context).setMessage(
                                        "Acesse este aplicativo através do aplicativo MEDIÇÃO!").setNegativeButton("Ok", null).show();
                                return;
                            }
                            Geral.gravarArquivoLog(this, "APP", "Executando App:" + app);
                            Intent it = new Intent(pkg + ".MAIN");
                            it.putExtra("appexec", "net.telvovel.jimi");
                            it.putExtra("conta", Globals.sUsuario);
                            it.putExtra("empresa", SettingsHelper.getEmpresa(this));
                            it.putExtra("producao", producao);
                            it.putExtra("versao", Geral.verificaApp(this, this.getPackageName()));
                            if ((Globals.v_latitude.length() > 0) && (Globals.v_longitude.length() > 0))
                            {
                                it.putExtra("latitude", Globals.v_latitude);
                                it.putExtra("longitude", Globals.v_longitude);
                            }
                            else
                            {
                                it.putExtra("latitude", Globals.v_latitude_net);
                                it.putExtra("longitude", Globals.v_longitude_net);
                            }

                            it.putExtra("dominio1", "https://www.app-vendor.example/");
                            it.putExtra("dominio2", "https://www.app-vendor-mirror.example/");
                            it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(it);
                        }
                    }
                }
                else
                {
                    // Not installed. With executa, the store listing for the package opens.
                    // Without it, a Yes/No dialog offers to download the APK from the vendor
                    // server.
                    if (executa)
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                .parse("https://play.google.com/store/apps/details?id=" + pkg)));
                    else
                    {
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        try
                                        {
                                            if (!Geral.internetConnection(MainScreenActivity.this))
                                                Toast.makeText(MainScreenActivity.this,
                                                        R.string.txt_nao_instalado_net, Toast.LENGTH_LONG).show();
                                            else
                                            {
                                                // MEDICAO uses a per-company file: company code
                                                // "0103" downloads MEDICAO_0103.apk and any other
                                                // company downloads MEDICAO.apk. Other apps always
                                                // download "<app>.apk".
                                                if (app.equals("MEDICAO"))
                                                {
                                                    if (SettingsHelper.getEmpresa(MainScreenActivity.this).equals("0103"))
                                                    {
                                                        iniciaDownload("https://www.app-vendor.example/arquivos/android/"
                                                                + app + "_0103.apk");
                                                    }
                                                    else
                                                    {
                                                        iniciaDownload("https://www.app-vendor.example/arquivos/android/"
                                                                + app + ".apk");
                                                    }
                                                }
                                                else
                                                    iniciaDownload("https://www.app-vendor.example/arquivos/android/"
                                                            + app + ".apk");
                                            }
                                        }
                                        catch (Exception e)
                                        {
                                            Log.e("JIMI", "err005009-" + e.getMessage());
                                        }

                                        // Both answers clear the busy flag, whether the download
                                        // started or not.
                                        loadingData = false;
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        loadingData = false;
                                        break;
                                }

                            }
                        };

                        AlertDialog mmdialog = new AlertDialog.Builder(context)
                                .setMessage(getString(R.string.txt_nao_instalado))
                                .setNegativeButton(getString(R.string.txt_nao), dialogClickListener)
                                .setPositiveButton(getString(R.string.txt_sim), dialogClickListener)
                                .show();
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.e("JIMI", "err005007-" + e.getMessage());
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back unregisters both receivers and finishes. Nulling each field prevents a second
        // unregister, which would throw. Other keys go to the superclass.
        try
        {
            if (keyCode == KeyEvent.KEYCODE_BACK)
            {
                if (statusReceiver != null) {
                    unregisterReceiver(statusReceiver);
                    statusReceiver = null;
                }
                if (broadcast_reciever_app != null) {
                    unregisterReceiver(broadcast_reciever_app);
                    broadcast_reciever_app = null;
                }
                finish();
                return true;
            }

            return super.onKeyDown(keyCode, event);
        }
        catch (Exception e)
        {
            Log.e("JIMI", "err005003-" + e.getMessage());
            return super.onKeyDown(keyCode, event);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    public class StatusServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                // Reads the status text sent with the STATUS_MAIN broadcast under the key
                // "net.telvovel.JIMI.MAIN".
                String erro = intent.getStringExtra("net.telvovel.JIMI.MAIN");
                erro.equals("APL");
            }
            catch (Exception e)
            {
                Log.e("JIMI", "err006099-" + e.getMessage());
            }
        }
    }

    private void capturarFoto()
    {
        try
        {
            // The photo is named "<IMEI>_<ddMMyyyy plus hour, minute and second>.jpg" inside
            // .telvovel/geomidia, whose folder is created if missing. Two captures in the same
            // second would get the same name.
            CharSequence data = DateFormat.format("ddMMyyyykkmmss", new java.util.Date());
            nome_arq_midia = Globals.v_IMEI + "_" + data.toString() + ".jpg";
            _path_midia = Environment.getExternalStorageDirectory().getPath() + "/.telvovel/geomidia/"
                    + nome_arq_midia;
            File xFile = new File(
                    Environment.getExternalStorageDirectory().getPath() + "/.telvovel/geomidia/");

            if (!xFile.exists())
                xFile.mkdirs();

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera writes straight to _path_midia through the shared URI, with read and
            // write grants. onActivityResult then looks for the file at that path.
            Uri imageFileUri = Geral.getUriForFile(this, new File(_path_midia));
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);
            intent.setFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            startActivityForResult(intent, CAPTURE_PICTURE);
        }
        catch (Exception erro)
        {
            Log.e("JIMI", "err005006-" + erro.getMessage());
        }
    }

    private void capturarAudio()
    {
        try
        {
            // The name uses the same pattern with .3gp. The recorder chooses where to save, and
            // onActivityResult moves the result to _path_midia.
            CharSequence data = DateFormat.format("ddMMyyyykkmmss", new java.util.Date());
            nome_arq_midia = Globals.v_IMEI + "_" + data.toString() + ".3gp";

            _path_midia = Environment.getExternalStorageDirectory().getPath() + "/.telvovel/geomidia/"
                    + nome_arq_midia;
            File xFile = new File(
                    Environment.getExternalStorageDirectory().getPath() + "/.telvovel/geomidia/");

            if (!xFile.exists())
                xFile.mkdirs();

            Intent audioIntent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
            audioIntent.putExtra(
                    android.provider.MediaStore.EXTRA_SIZE_LIMIT, 10000);
            startActivityForResult(audioIntent, CAPTURE_AUDIO);

        }
        catch (Exception erro)
        {
            Log.e("JIMI", "err005010-" + erro.getMessage());
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        try
        {
            // Only RESULT_OK is processed. Any other result clears _path_midia, so a later result
            // cannot reuse a stale path.
            if (resultCode == Activity.RESULT_OK)
            {
                if (requestCode == CAPTURE_PICTURE)
                {
                    File file = new File(_path_midia);
                    if (file.exists())
                    {
                        // Shrinks the photo in place to roughly 800x600 or smaller before
                        // Geral.insereGeoMidia registers it, so only the reduced file is recorded.
                        ReduzBitmap(_path_midia, _path_midia, 800, 600);
                        Geral.insereGeoMidia(this, _path_midia);
                    }
                }
                else if (requestCode == CAPTURE_AUDIO)
                {
                    // The recording's content URI is resolved to a file path by getPath, then
                    // renamed to _path_midia. The recording is registered only if a file then
                    // exists at the new path.
                    Uri audioUri = intent.getData();
                    File src = new File(getPath(audioUri));
                    File dst = new File(_path_midia);
                    src.renameTo(dst);
                    File audio3gp = new File(_path_midia);
                    if (audio3gp.exists())
                        Geral.insereGeoMidia(this, _path_midia);
                }
            }
            else
                _path_midia = "";
        }
        catch (Exception e)
        {
            Log.e("JIMI", "err005007-" + e.getMessage());
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    private void ReduzBitmap(String xFile, String xDestino, int largura, int altura)
    {
        try
        {
            // A bounds-only decode reads the size without allocating pixels. The larger of the two
            // rounded-up ratios becomes inSampleSize. For 3264x2448 at 800x600: scaleW =
            // ceil(4.08) = 5 and scaleH = ceil(4.08) = 5, so 5 is used, which BitmapFactory may
            // round down to a power of two.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(xFile, options);

            int scaleH = (int) Math.ceil((float) options.outHeight / altura);
            int scaleW = (int) Math.ceil((float) options.outWidth / largura);
            if (scaleH > 1 || scaleW > 1)
            {
                if (scaleH > scaleW)
                    options.inSampleSize = scaleH;
                else
                    options.inSampleSize = scaleW;
            }

            options.inJustDecodeBounds = false;

            // The second decode applies the sample size, and the result is written back as JPEG at
            // quality 100. Here the destination is the source file.
            Bitmap bitmapScaled = BitmapFactory.decodeFile(xFile, options);
            FileOutputStream out = new FileOutputStream(xDestino);
            bitmapScaled.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        catch (Exception e)
        {
            Log.e("JIMI", "err048008-" + e.getMessage());
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////
    public String getPath(Uri uri)
    {
        try
        {
            // Looks up the media DATA column, the file path, for the URI and returns the first
            // row. Any failure returns an empty string.
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = managedQuery(uri, projection, null, null, null);
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        }
        catch (Exception erro)
        {
            Log.e("JIMI", "err005011-" + erro.getMessage());
            return "";
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    private void telaSOS()
    {
        try
        {
            // Builds the SOS panel from the widget layout. The alert and point buttons are shown
            // and the config button is hidden.
            final Dialog customDialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Light_Panel);
            customDialog.setContentView(R.layout.widget);
            customDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

            ImageButton btnPontoSOS = (ImageButton) customDialog.findViewById(R.id.widget_sos_btnponto);
            ImageButton btnAlertaSOS = (ImageButton) customDialog.findViewById(R.id.widget_sos_btnsos);
            ImageButton btnConfigSOS = (ImageButton) customDialog.findViewById(R.id.widget_sos_btnconfig);
            TextView txtMsg = (TextView) customDialog.findViewById(R.id.widget_sos_txt_msg);

            btnAlertaSOS.setVisibility(View.VISIBLE);
            btnPontoSOS.setVisibility(View.VISIBLE);
            btnConfigSOS.setVisibility(View.GONE);

            // Icons show the current state: sirene_at when SOS is active or the SOS point exists,
            // the "_in" variants otherwise.
            if (!Globals.sosAtivo)
                btnAlertaSOS.setImageDrawable(getResources().getDrawable(R.drawable.ic_sirene_in));
            else
                btnAlertaSOS.setImageDrawable(getResources().getDrawable(R.drawable.ic_sirene_at));

            if (Geral.verPontoSOS(this))
                btnPontoSOS.setImageDrawable(getResources().getDrawable(R.drawable.ic_cerca_sos_at));
            else
                btnPontoSOS.setImageDrawable(getResources().getDrawable(R.drawable.ic_cerca_sos_in));

            // The counter text replaces #QTD# with Globals.totEnvioMSG, so 3 messages sent shows
            // the template with 3 in it.
            txtMsg.setText(getString(R.string.txt_qtd_msg).replace("#QTD#", Integer.toString(Globals.totEnvioMSG)));

            btnAlertaSOS.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        // Pressing while active turns SOS off: the send timer is cancelled, both
                        // counters return to 0 and the label and icon are reset.
                        if (Globals.sosAtivo)
                        {
                            if (Globals.tmEnvioSOS != null)
                                Globals.tmEnvioSOS.cancel();
                            Globals.sosAtivo = false;
                            Globals.contEnvioSos = 0;
                            Globals.totEnvioMSG = 0;

                            txtMsg.setText(getString(R.string.txt_qtd_msg).replace("#QTD#", Integer.toString(Globals.totEnvioMSG)));
                            btnAlertaSOS.setImageDrawable(getResources().getDrawable(R.drawable.ic_sirene_in));
                        }
                        else
                        {
                            // Turning SOS on requires the preference "pref_ativa_sos". If it is
                            // off, a toast explains and the widget refresh is skipped. If it is
                            // on, the icon changes only when Geral.enviarSOS reports success.
                            boolean sos = PreferenceManager.getDefaultSharedPreferences(MainScreenActivity.this).getBoolean("pref_ativa_sos", false);

                            if (sos)
                            {
                                if (Geral.enviarSOS(MainScreenActivity.this, 1))
                                    btnAlertaSOS.setImageDrawable(getResources().getDrawable(R.drawable.ic_sirene_at));
                            }
                            else
                            {
                                Toast.makeText(MainScreenActivity.this, getString(R.string.txt_msg_sem_sos), Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        // Refreshes the home-screen widgets so they show the same SOS state as
                        // this panel.
                        updateMyWidgets(MainScreenActivity.this);
                    }
                    catch (Exception e)
                    {
                        Log.e("JIMI", "err005012-" + e.getMessage());
                    }
                }
            });

            btnPontoSOS.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        // Toggles the SOS point. Removing it also cancels the fence timer, clears
                        // the fence-active flag and resets the counters. Each change updates the
                        // icon and shows a toast only when Geral.pontoSOS reports success.
                        if (Geral.verPontoSOS(MainScreenActivity.this))
                        {
                            if (Geral.pontoSOS(MainScreenActivity.this, false))
                            {
                                Toast.makeText(MainScreenActivity.this, getString(R.string.txt_msg_pto_sos_in), Toast.LENGTH_LONG).show();
                                if (Globals.tmEnvioSosCerca != null)
                                    Globals.tmEnvioSosCerca.cancel();
                                Globals.sosCercaAtivo = false;
                                Globals.contEnvioCerca = 0;
                                Globals.totEnvioMSG = 0;

                                txtMsg.setText(getString(R.string.txt_qtd_msg).replace("#QTD#", Integer.toString(Globals.totEnvioMSG)));
                                btnPontoSOS.setImageDrawable(getResources().getDrawable(R.drawable.ic_cerca_sos_in));
                            }
                        }
                        else
                        {
                            if (Geral.pontoSOS(MainScreenActivity.this, true))
                            {
                                Toast.makeText(MainScreenActivity.this, getString(R.string.txt_msg_pto_sos_at), Toast.LENGTH_LONG).show();
                                btnPontoSOS.setImageDrawable(getResources().getDrawable(R.drawable.ic_cerca_sos_at));
                            }
                        }
                        updateMyWidgets(MainScreenActivity.this);
                    }
                    catch (Exception e)
                    {
                        Log.e("JIMI", "err005013-" + e.getMessage());
                    }
                }
            });

            customDialog.show();
        }
        catch (Exception e)
        {
            Log.e("JIMI", "err005000.14-" + e.getMessage());
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    private static void updateMyWidgets(Context context)
    {
        try
        {
            // Collects the ids of every JimiWidget instance and calls onUpdate on a new JimiWidget
            // object directly, so the widgets redraw without waiting for a system broadcast.
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisWidget = new ComponentName(context, JimiWidget.class);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

            JimiWidget myWidget = new JimiWidget();
            myWidget.onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds);
        }
        catch (Exception e)
        {
            Log.e("JIMI", "err005000.15-" + e.getMessage());
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    private class ValidaPermissao extends AsyncTask<String, Void, Integer>
    {
        /**
         * Obtained when the task is created on the UI thread. It is used for the device id in the
         * request and in the IMEI mismatch message.
         */
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE); // Recupera IMEI
        String imei_registrado = "";

        protected void onPreExecute()
        {
            try
            {
                // The app starts out marked as current ("S"). doInBackground may switch it to "N"
                // when the server reports a newer version.
                SettingsHelper.saveAtualizado(MainScreenActivity.this, "S");

                IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                // Logs an entry line with this app's version, battery level from the sticky
                // battery intent, and whether internet and GPS are available. The Play services
                // version is logged on the next line.
                Intent batteryStatus = registerReceiver(null, ifilter);

                String bateria = "Bateria: " + Integer.toString(batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1));
                String net = "Internet: NÃO";
                String gps = "GPS: NÃO";
                if (Geral.internetConnection(MainScreenActivity.this))
                    net = "Internet: SIM";
                if (Geral.isLocationEnabledGPS(MainScreenActivity.this))
                    gps = "GPS: SIM";

                int versaoAtual = Geral.verificaApp(MainScreenActivity.this, getPackageName());
                Geral.gravarArquivoLog(MainScreenActivity.this, "INFORMACAO", "Entrou v" + versaoAtual + " - " + bateria + " - " + net + " - " + gps);

                int versaoServices = Geral.verificaApp(MainScreenActivity.this, "com.google.android.gms");
                Geral.gravarArquivoLog(MainScreenActivity.this, "INFORMACAO", "PlayServices v" + versaoServices);
            }
            catch (Exception e)
            {
                Log.e("JIMI", "err005007.55-" + e.getMessage());
            }
        }

        @Override
        protected Integer doInBackground(String... params)
        {
            try
            {
                // versao.php replies "OK#<version>". For "OK#57" with this app at 55, a
                // notification is posted. The app is marked outdated only when the stored
                // validation date is not today, so it is not blocked twice on the same day.
                RequestBody formBody = new FormEncodingBuilder().build();

                String rawString = Geral.execPHP(getBaseContext(), "https://www.app-vendor.example/servweb/android/djimi/",
                        "versao.php", formBody).toString();
                String[] str = rawString.split("\\#");
                if (str[0].equals("OK"))
                {
                    int versaoAtual = Geral.verificaApp(MainScreenActivity.this, getPackageName());
                    int versaoPHP = Integer.parseInt(str[1]);

                    if (versaoAtual < versaoPHP)
                    {
                        Geral.criarNotificacao(MainScreenActivity.this, 12, "Atualização",
                                "Atualização DJIMI", "Nova Versão Disponível", "Atualize o DJIMI no Play Store!", "");
                        String today = DateFormat.format("ddMMyyyy", new java.util.Date()).toString();
                        if (!today.equals(SettingsHelper.getDataValida(MainScreenActivity.this)))
                            SettingsHelper.saveAtualizado(MainScreenActivity.this, "N");
                        else
                            SettingsHelper.saveAtualizado(MainScreenActivity.this, "S");
                    }
                }
            }
            catch (Exception e)
            {
                Log.e("JIMI", e.getMessage());
            }

            SQLiteDatabase database = getApplicationContext().openOrCreateDatabase("JIMI", Context.MODE_PRIVATE, null);
            int retorno_ok = 0;
            try
            {
                // Sends "<key>#<server folder>#<device id>#<user>#" as the single form field
                // "params".
                String mensagem = "YOUR_API_KEY" + "#" + params[0] + "#" + telephonyManager.getDeviceId() + "#" + Globals.sUsuario + "#";
                RequestBody formBody = new FormEncodingBuilder().add("params", Geral.nullEmpty(mensagem)).build();

                String rawString = Geral.execPHP(getBaseContext(), "https://www.app-vendor.example/servweb/android/djimi/", "valida_conta.php", formBody).toString();
                // Reply fields are split on '#'. [0] gives the status: DIR_INVALID gives 1,
                // IMEI_INVALID gives 2, anything else 0. [1] is the registered IMEI, and [3]=="S"
                // asks for removed fences. [4]=="IN" overrides everything with -1, meaning
                // blocked. A reply with fewer than five fields throws, and the catch keeps the
                // current code.
                String[] retorno = rawString.split("\\#");

                imei_registrado = retorno[1];

                if (retorno[0].equals("DIR_INVALID"))
                    retorno_ok = 1;
                else if (retorno[0].equals("IMEI_INVALID"))
                    retorno_ok = 2;
                else
                    retorno_ok = 0;

                if (retorno[4].equals("IN"))
                    retorno_ok = -1;

                if (retorno[3].equals("S"))
                {
                    // cercas_excluidas.php replies with records split by "#@R@#" after a leading
                    // "OK". Each record is split on '#', and fields 0, 2 and 1 are passed to
                    // Geral.apagarPonto in that order.
                    formBody = new FormEncodingBuilder().add("CHAVE", "YOUR_API_KEY").add("DIR", Geral.nullEmpty(Globals.v_dirServidor)).build();
                    rawString = Geral.execPHP(getBaseContext(), "https://www.app-vendor.example/servweb/android/djimi/", "cercas_excluidas.php", formBody).toString();
                    String[] str = rawString.split("#@R@#");
                    if (str[0].equals("OK"))
                    {
                        for (int i = 1, tot = str.length; i < tot; i++)
                        {
                            String[] dados = str[i].split("#");
                            Geral.apagarPonto(getBaseContext(), null, dados[0], "", dados[2], dados[1], true, false);
                        }
                    }
                }

                // Every field from index 4 onward is used as an IMEI. Its grouping columns are
                // cleared in CAD_CONTATO_JIMI and all point requests where it is the requester or
                // the target are deleted.
                if (retorno.length > 4)
                {
                    // Retirando contatos de Agrupar
                    for (int i = 4, x = retorno.length; i < x; i++)
                    {
                        database.execSQL(" UPDATE CAD_CONTATO_JIMI " +
                                " SET COD_IMEI_AGRUD_CJI = null, " +
                                " DTA_AGRUD_CJI = null " +
                                "  WHERE COD_IMEI_CJI = ?", new Object[]{retorno[i]});
                        // Excluir todas as solicitações
                        database.execSQL(" DELETE FROM HIS_PONTO_CONTATO_JIMI " +
                                " WHERE COD_IMEI_SOL_PJI = ? " +
                                "   OR COD_IMEI_PJI = ? ", new Object[]{retorno[i], retorno[i]});
                    }
                }

                // Rows marked 'D' are deleted only when at least one row with another status
                // exists, so a table holding nothing but 'D' rows is left intact.
                database.execSQL(" DELETE FROM HIS_PONTO_CONTATO_JIMI " +
                        "  WHERE STA_ATV_PJI = 'D' " +
                        "  AND EXISTS (SELECT 1 FROM HIS_PONTO_CONTATO_JIMI WHERE STA_ATV_PJI <> 'D') ");

                // When verificaApp gives 0 or less for the service package, its POS_SRV points are
                // removed.
                if (Geral.verificaApp(MainScreenActivity.this, "net.telvovel.servico") <= 0)
                    database.execSQL(" DELETE FROM HIS_PONTO_CONTATO_JIMI " +
                            " WHERE COD_TIPO_PJI = 'POS_SRV' ");

                // Contacts flagged 'S' carry an expiry date in yyyy-MM-dd HH:mm:ss form. Once now
                // is past it, the flag is set to 'N' by case-insensitive nickname and the change
                // is sent through Geral.atualizaContatoSite.
                String sql = " SELECT NOM_APEL_USER_CJI, DTA_COL_01_RESV_CJI FROM CAD_CONTATO_JIMI WHERE STA_COL_02_RESV_CJI = 'S' ";
                Cursor c = database.rawQuery(sql, null);
                if (c != null)
                {
                    if (c.moveToFirst())
                    {
                        do
                        {
                            String apelido = c.getString(c.getColumnIndex("NOM_APEL_USER_CJI"));
                            String data_res = c.getString(c.getColumnIndex("DTA_COL_01_RESV_CJI"));
                            Date hoje = new Date();
                            Date data_aux;

                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                            data_aux = sdf.parse(data_res);
                            if (hoje.getTime() > data_aux.getTime())
                            {
                                // Atualiza Contato
                                sql = " UPDATE CAD_CONTATO_JIMI " +
                                        " SET STA_COL_02_RESV_CJI = 'N' " +
                                        " WHERE UPPER(NOM_APEL_USER_CJI) = UPPER(?) ";
                                database.execSQL(sql, new Object[]{apelido});
                                Geral.atualizaContatoSite(getBaseContext(), apelido);
                            }
                        } while (c.moveToNext());
                    }
                }

                if (!c.isClosed())
                    c.close();
            }
            catch (Exception erro)
            {
                Log.e("JIMI", "err005005-" + erro.getMessage());
            }
            finally
            {
                // The database is closed whatever happened above. The return code is still the one
                // set before any failure.
                if (database != null)
                    database.close();
            }

            return retorno_ok;
        }

        protected void onPostExecute(Integer status)
        {
            try
            {
                // -1 (blocked), 1 (invalid server folder) and 2 (IMEI mismatch) each stop the
                // service and show a non-cancellable dialog. Confirming deletes the JIMI database,
                // clears the activation and profile flags and relaunches the app. 0 does nothing.
                if (status == -1)
                {
                    // Bloqueado
                    Intent myIntent = new Intent(MainScreenActivity.this, ServiceJimi.class);
                    stopService(myIntent);

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainScreenActivity.this);
                    builder.setTitle(getString(R.string.txt_aviso));
                    builder.setMessage(getString(R.string.msg_bloqueado));
                    builder.setCancelable(false);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            deleteDatabase("JIMI"); //Apaga Banco
                            // Limpa Parâmetros
                            SettingsHelper.saveAtivou(MainScreenActivity.this, "N");
                            SettingsHelper.saveGravouPerfil(MainScreenActivity.this, false);

                            Context context = getBaseContext();
                            // The launch intent for this package, with CLEAR_TOP, restarts the app
                            // from its entry screen, and this screen finishes.
                            Intent mStartActivity = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(mStartActivity);
                            finish();
                        }
                    });
                    builder.show();
                }
                else if (status == 1)
                {
                    // Diretório Servidor Inválido
                    Intent myIntent = new Intent(MainScreenActivity.this, ServiceJimi.class);
                    stopService(myIntent);

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainScreenActivity.this);
                    builder.setTitle(getString(R.string.msg_tit_sem_dir));
                    builder.setMessage(getString(R.string.msg_sem_dir));
                    builder.setCancelable(false);
                    builder.setPositiveButton(getString(R.string.txt_sim), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            deleteDatabase("JIMI"); //Apaga Banco
                            // Limpa Parâmetros
                            SettingsHelper.saveAtivou(MainScreenActivity.this, "N");
                            SettingsHelper.saveGravouPerfil(MainScreenActivity.this, false);

                            Context context = getBaseContext();
                            Intent mStartActivity = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(mStartActivity);
                            finish();
                        }
                    });
                    builder.setNegativeButton(getString(R.string.txt_nao), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            finish();
                        }
                    });

                    builder.show();
                }
                else if (status == 2)
                {
                    // IMEI Inválido
                    Intent myIntent = new Intent(MainScreenActivity.this, ServiceJimi.class);
                    stopService(myIntent);

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainScreenActivity.this);
                    builder.setTitle(getString(R.string.msg_tit_imei_dif));
                    // Fills the message with the registered IMEI from the server, this device's id
                    // and the account name.
                    builder.setMessage(getString(R.string.msg_imei_dif)
                            .replace("##IMEI##", imei_registrado)
                            .replace("##IMEIATU##", telephonyManager.getDeviceId())
                            .replace("##CONTA##", Globals.sUsuario));
                    builder.setCancelable(false);
                    builder.setPositiveButton(getString(R.string.txt_sim), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            deleteDatabase("JIMI"); //Apaga Banco
                            // Limpa Parâmetros
                            SettingsHelper.saveAtivou(MainScreenActivity.this, "N");
                            SettingsHelper.saveGravouPerfil(MainScreenActivity.this, false);

                            Context context = getBaseContext();
                            Intent mStartActivity = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(mStartActivity);
                            finish();
                        }
                    });
                    builder.setNegativeButton(getString(R.string.txt_nao), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            finish();
                        }
                    });
                    builder.show();
                }
            }
            catch (Exception e)
            {
                Log.e("JIMI", "err005007.57-" + e.getMessage());
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////
    private class ValidaPontos extends AsyncTask<String, Void, Void>
    {
        protected void onPreExecute()
        {
        }

        @Override
        protected Void doInBackground(String... params)
        {
            try
            {
                // Runs Geral.validaPontosAmigos off the UI thread. Errors are only logged.
                Geral.validaPontosAmigos(MainScreenActivity.this);
            }
            catch (Exception e)
            {
                Log.e("JIMI", "err005005.5-" + e.getMessage());
            }

            return null;
        }

        protected void onPostExecute(Void result)
        {
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////
    private class SincronizaContatos extends AsyncTask<String, Void, Void>
    {
        protected void onPreExecute()
        {
        }

        @Override
        protected Void doInBackground(String... params)
        {
            // Three calls in order: validate the system user and save its settings, refresh the
            // product list, then sync contacts from the system-user list. A failure in any of them
            // skips the rest, through the single catch.
            SQLiteDatabase myDB = null;
            try
            {
                /////////////////////////////////////////////////////
                // Valida usuário do sistema
                RequestBody formBody = new FormEncodingBuilder()
                        .add("chave", "YOUR_API_KEY")
                        .add("usu", Globals.sUsuario)
                        .build();

                String rawString = Geral.execPHP(getBaseContext(), "https://www.app-vendor.example/servweb/android/djimi/",
                        "ver_usuario_sis.php", formBody).toString();
                String[] str = rawString.split("\\#");
                if (str[0].equals("OK"))
                {
                    String usuario = str[1];
                    String empresa = str[2];
                    String tipo_usu = str[3];
                    String cod_tipo_usu = str[4];
                    String produtos = str[6];

                    SettingsHelper.saveEmpresa(getBaseContext(), empresa);
                    SettingsHelper.saveTipoUsu(getBaseContext(), tipo_usu);
                    SettingsHelper.saveCodTipoUsu(getBaseContext(), cod_tipo_usu);
                    SettingsHelper.saveUsuSis(getBaseContext(), usuario);
                    SettingsHelper.saveProdutos(getBaseContext(), produtos);
                    SettingsHelper.saveUsuValidado(getBaseContext(), true);

                    Geral.backupUserPrefs(getBaseContext());
                }

                ////////////////////////////////////////////////////////
                // Verifica produtos do usuário
                contasGoogle = Globals.sUsuario + "#";
                // Field 0 of Geral.infoFone is sent as the IMEI. The products from this second
                // reply replace the ones just saved.
                String[] dados = Geral.infoFone(MainScreenActivity.this);

                formBody = new FormEncodingBuilder()
                        .add("chave", "YOUR_API_KEY")
                        .add("contas", contasGoogle)
                        .add("imei", dados[0])
                        .build();

                rawString = Geral.execPHP(getBaseContext(), "https://www.app-vendor.example/servweb/android/djimi/",
                        "ver_produtos_sis.php", formBody).toString();
                str = rawString.split("\\#");
                if (str[0].equals("OK"))
                {
                    String produtos = str[1];
                    SettingsHelper.saveProdutos(getBaseContext(), produtos);

                    Geral.backupUserPrefs(getBaseContext());
                }

                ///////////////////////////////////////////////////////////
                myDB = getApplicationContext().openOrCreateDatabase("JIMI", Context.MODE_PRIVATE, null);
                formBody = new FormEncodingBuilder()
                        .add("CHAVE", "YOUR_API_KEY")
                        .add("USUARIO", Geral.nullEmpty(SettingsHelper.getUsuSis(MainScreenActivity.this)))
                        .build();

                rawString = Geral.execPHP(MainScreenActivity.this, "https://www.app-vendor.example/servweb/android/djimi/", "sinc_usu_sis.php", formBody)
                        .toString();
                str = rawString.split("\\#");
                if (str[0].equals("OK"))
                {
                    // Field 1 is decoded with Base64.decode. The result is a '#'-separated list of
                    // friends, each as "nickname|user|dir|imei|group|state|state", and an
                    // all-blank result is skipped.
                    String result = new String(Base64.decode(str[1]));
                    if (result.trim().length() > 0)
                    {
                        String[] rawAmigos = result.split("\\#");
                        for (String dadosAmigo : rawAmigos)
                        {
                            String[] amigo = dadosAmigo.split("\\|");
                            String apelido = amigo[0];
                            String usuario = amigo[1];
                            String dir = amigo[2];
                            String imei = amigo[3];
                            String grupo = amigo[4];

                            // Two counts per friend: does the nickname exist locally, and does it
                            // exist with the same user name.
                            String sql_busca_usu = " SELECT COUNT(*) TOTAL " +
                                    " FROM CAD_CONTATO_JIMI " +
                                    " WHERE NOM_APEL_USER_CJI = ?";
                            Cursor c = myDB.rawQuery(sql_busca_usu, new String[]{apelido});
                            c.moveToFirst();

                            boolean existeAmigo = false;
                            if (c.getInt(c.getColumnIndex("TOTAL")) > 0)
                                existeAmigo = true;

                            if (!c.isClosed())
                                c.close();

                            sql_busca_usu = " SELECT COUNT(*) TOTAL " +
                                    " FROM CAD_CONTATO_JIMI " +
                                    " WHERE NOM_APEL_USER_CJI = ? " +
                                    " AND NOM_USER_CJI = ?";
                            c = myDB.rawQuery(sql_busca_usu, new String[]{apelido, usuario});
                            c.moveToFirst();
                            boolean mesmoNome = false;
                            if (c.getInt(c.getColumnIndex("TOTAL")) > 0)
                                mesmoNome = true;

                            if (!c.isClosed())
                                c.close();

                            // If the friend exists and both states are "AT", it is updated. If it
                            // exists with the same user but is not fully "AT", it is deleted. If
                            // it does not exist and both states are "AT", it is added. Any other
                            // case is left alone.
                            if (existeAmigo)
                            {
                                if ((amigo[5].equals("AT")) && (amigo[6].equals("AT")))
                                    // Atualiza Contato
                                    Geral.atualizaContato(MainScreenActivity.this, apelido, dir, grupo, false);
                                else if (mesmoNome)
                                {
                                    // Excluir Amigo
                                    Geral.excluiContato(MainScreenActivity.this, apelido, imei, dir);
                                }
                            }
                            else
                            {
                                if ((amigo[5].equals("AT")) && (amigo[6].equals("AT")))
                                    Geral.adicionaContato(getBaseContext(), apelido, "", "", false);
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                Log.e("JIMI", "err005005.6-" + e.getMessage());
            }
            finally
            {
                if (myDB != null)
                    if (myDB.isOpen())
                        myDB.close();
            }

            return null;
        }

        protected void onPostExecute(Void v)
        {
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    private void definirMenuGrid()
    {
        // Builds tiles for the product codes found in the stored string (MDM, SRM, RCM, GSA, GGS,
        // IUR, PLV, in that order), then 17 fixed tiles. The icon and label lists are paired by
        // index, so both must change together. For example, "MDM#GSA" gives 19 tiles with the
        // measurement tile first.
        try
        {
            List<Integer> GridViewImages = new ArrayList<Integer>();
            List<String> GridViewText = new ArrayList<String>();

            String ic = SettingsHelper.getProdutos(this);
            if (ic.contains("MDM"))
            {
                GridViewImages.add(R.drawable.ic_medicao);
                GridViewText.add(getString(R.string.gw_medicao));
            }

            if (ic.contains("SRM"))
            {
                GridViewImages.add(R.drawable.ic_servico);
                GridViewText.add(getString(R.string.gw_servico));
            }

            if (ic.contains("RCM"))
            {
                GridViewImages.add(R.drawable.ic_plugin);
                GridViewText.add(getString(R.string.gw_plugin));
            }

            ic.contains("IRM");

            if (ic.contains("GSA"))
            {
                GridViewImages.add(R.drawable.ic_gsa);
                GridViewText.add(getString(R.string.gw_gsa));
            }

            if (ic.contains("GGS"))
            {
                GridViewImages.add(R.drawable.ic_ggs);
                GridViewText.add(getString(R.string.gw_ggs));
            }

            if (ic.contains("IUR"))
            {
                GridViewImages.add(R.drawable.ic_iuris);
                GridViewText.add(getString(R.string.gw_iuris));
            }

            if (ic.contains("PLV"))
            {
                GridViewImages.add(R.drawable.ic_plugview);
                GridViewText.add(getString(R.string.gw_plugview));
            }

            GridViewImages.add(R.drawable.ic_gw_controles);
            GridViewImages.add(R.drawable.ic_gw_contato);
            GridViewImages.add(R.drawable.ic_gw_comprar);
            GridViewImages.add(R.drawable.ic_gw_grupos);
            GridViewImages.add(R.drawable.ic_gw_perfil);
            GridViewImages.add(R.drawable.ic_gw_mensagens);
            GridViewImages.add(R.drawable.ic_gw_cidades);
            GridViewImages.add(R.drawable.ic_gw_trajeto);
            GridViewImages.add(R.drawable.ic_gw_cerca);
            GridViewImages.add(R.drawable.ic_gw_localizar);
            // The ic_gw_sos icon is paired by position with the gw_emergencia label.
            GridViewImages.add(R.drawable.ic_gw_sos);
            GridViewImages.add(R.drawable.ic_gw_rota);
            GridViewImages.add(R.drawable.ic_gw_foto);
            GridViewImages.add(R.drawable.ic_gw_gestao);
            GridViewImages.add(R.drawable.ic_gw_config);
            GridViewImages.add(R.drawable.ic_gw_ajuda);
            GridViewImages.add(R.drawable.ic_gw_indicar);

            GridViewText.add(getString(R.string.gw_controles));
            GridViewText.add(getString(R.string.gw_contatos));
            GridViewText.add(getString(R.string.gw_comprar));
            GridViewText.add(getString(R.string.gw_grupos));
            GridViewText.add(getString(R.string.gw_perfil));
            GridViewText.add(getString(R.string.gw_mensagens));
            GridViewText.add(getString(R.string.gw_cidades));
            GridViewText.add(getString(R.string.gw_trajeto));
            GridViewText.add(getString(R.string.gw_cercas));
            GridViewText.add(getString(R.string.gw_localizar));
            GridViewText.add(getString(R.string.gw_emergencia));
            GridViewText.add(getString(R.string.gw_falar_rota));
            GridViewText.add(getString(R.string.gw_anexar_foto));
            GridViewText.add(getString(R.string.gw_gestao));
            GridViewText.add(getString(R.string.gw_config));
            GridViewText.add(getString(R.string.gw_ajuda));
            GridViewText.add(getString(R.string.gw_indicar));

            Integer[] GRID_images = GridViewImages.toArray(new Integer[GridViewImages.size()]);
            gridViewString = GridViewText.toArray(new CharSequence[GridViewText.size()]);

            // The adapter receives the label and icon arrays. gridViewString is kept so the click
            // listener can read the tapped label.
            CustomGridViewActivity adapterViewAndroid = new CustomGridViewActivity(this, gridViewString, GRID_images);
            androidGridView = (GridView) findViewById(R.id.main_grid_view);
            androidGridView.setAdapter(adapterViewAndroid);
        }
        catch (Exception e)
        {
            Log.e("JIMI", "err005014-" + e.getMessage());
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////
    private boolean validaAssinatura()
    {
        // A stored system user or an active subscription allows the action. Otherwise the purchase
        // screen opens and false is returned, so the caller stops.
        if (SettingsHelper.getUsuSis(this).length() > 0)
            return true;

        if (SettingsHelper.getAssinatura(MainScreenActivity.this))
            return true;

        startActivity(new Intent(MainScreenActivity.this, CompraActivity.class));
        return false;
    }

    /////////////////////////////////////////////////////////////////////////////////////
    private class ValidaVersaoApp extends AsyncTask<Object, Void, Integer>
    {
        /**
         * Filled from the execute arguments in doInBackground and read later in onPostExecute and
         * its dialog.
         */
        String pkg = "";
        String app;
        boolean executa = true;
        boolean producao = true;
        Context context = null;

        protected void onPreExecute()
        {
            // The spinner can be cancelled by the user, but the task keeps running and
            // onPostExecute still dismisses it.
            progressDialog = ProgressDialog.show(MainScreenActivity.this, "",
                    getString(R.string.txt_processando));
            progressDialog.setCancelable(true);
            loadingData = true;
        }

        @Override
        protected Integer doInBackground(Object... params)
        {
            // Arguments must be passed in this order: Context, package, app name, executa,
            // producao. A different order or type fails the casts and the task crashes.
            context = (Context) params[0];
            pkg = (String) params[1];
            app = (String) params[2];
            executa = (boolean) params[3];
            producao = (boolean) params[4];

            Geral.gravarArquivoLog(MainScreenActivity.this, "APP", "Validando App:" + app);

            try
            {
                RequestBody formBody = new FormEncodingBuilder()
                        .build();

                // Fetches "<app>.json" and takes its versionCode. When a company code is stored
                // and the file lists "empresas", a matching codEmp replaces it with that entry's
                // versionCodeMax, and the last match wins. For
                // {"versionCode":"40","empresas":[{"codEmp":"0103","versionCodeMax":"38"}]} with
                // company 0103, the result is 38.
                String str = Geral.execPHP(context, "https://www.app-vendor.example/arquivos/android/", app + ".json", formBody).toString();
                String versionCode;
                try
                {
                    JSONObject json = new JSONObject(str);
                    versionCode = json.getString("versionCode");

                    String codEmp = SettingsHelper.getEmpresa(MainScreenActivity.this);
                    if (codEmp.trim().length() > 0)
                    {
                        if (json.has("empresas"))
                        {
                            JSONArray arr = json.getJSONArray("empresas");
                            for (int n = 0; n < arr.length(); n++)
                            {
                                JSONObject objEmpresa = arr.getJSONObject(n);
                                if (objEmpresa.getString("codEmp").equals(codEmp))
                                    versionCode = objEmpresa.getString("versionCodeMax");
                            }
                        }
                    }
                }
                catch (JSONException e)
                {
                    // Malformed JSON or a non-numeric version gives -4, and a failed fetch gives
                    // -6. Any other value is the published version code.
                    return -4;
                }

                try
                {
                    return Integer.parseInt(versionCode);
                }
                catch (Exception e)
                {
                    return -4;
                }

            }
            catch (Exception e)
            {
                Log.e("JIMI", "err005008-" + e.getMessage());
                return -6;
            }
        }

        protected void onPostExecute(Integer status)
        {
            // -4 shows a version-error toast and -6 only clears the busy flag. Any other value is
            // compared with the installed version of the package.
            progressDialog.dismiss();
            loadingData = false;
            if (status == -1)
                loadingData = false;
            if (status == -2)
                loadingData = false;
            else if (status == -3)
            {
                Toast.makeText(getApplicationContext(),
                        R.string.txt_controle_versao, Toast.LENGTH_SHORT).show();
                loadingData = false;
            }
            else if (status == -4)
            {
                Toast.makeText(getApplicationContext(), R.string.txt_erro_versao, Toast.LENGTH_SHORT)
                        .show();
                loadingData = false;
            }
            else if (status == -5)
            {
                Toast.makeText(getApplicationContext(),
                        R.string.txt_controle_versao, Toast.LENGTH_SHORT).show();
                loadingData = false;
            }
            else if (status == -6)
                loadingData = false;
            else
            {
                // An installed version lower than the published one gets a dialog whose Ok
                // downloads the APK, named the same way as in execApp. Otherwise executa decides
                // between launching and showing an "already current" toast.
                int versaoAtual = Geral.verificaApp(MainScreenActivity.this, pkg);
                if (versaoAtual < status)
                {
                    progressDialog.dismiss();
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    try
                                    {
                                        if (app.equals("MEDICAO"))
                                        {
                                            if (SettingsHelper.getEmpresa(MainScreenActivity.this).equals("0103"))
                                                iniciaDownload("https://www.app-vendor.example/arquivos/android/"
                                                        + app + "_0103.apk");
                                            else
                                                iniciaDownload("https://www.app-vendor.example/arquivos/android/"
                                                        + app + ".apk");
                                        }
                                        else
                                            iniciaDownload("https://www.app-vendor.example/arquivos/android/" + app
                                                    + ".apk");
                                    }
                                    catch (Exception e)
                                    {
                                        Log.e("JIMI", "err005007.2-" + e.getMessage());
                                    }

                                    loadingData = false;
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    loadingData = false;
                                    break;
                            }

                        }
                    };

                    AlertDialog mmdialog = new AlertDialog.Builder(context)
                            .setMessage(getString(R.string.txt_nova_versao))
                            .setPositiveButton("Ok", dialogClickListener).show();
                }
                else if (executa)
                {
                    // The plugin package is not launched here when the medicao package is
                    // installed. A message points the user to that app instead.
                    if (pkg.equals("net.telvovel.paytoo") && Geral.verificaApp(MainScreenActivity.this, "net.telvovel.medicao") >= 0) {
                        AlertDialog mmdialog1 = new AlertDialog.Builder(context).setMessage(
                                "Acesse este aplicativo através do aplicativo MEDIÇÃO!").setNegativeButton("Ok", null).show();
                        return;
                    }

                    Geral.gravarArquivoLog(MainScreenActivity.this, "APP", "Executando App:" + app);
                    // Launches the companion with the same extras and flags that execApp uses for
                    // a direct launch.
                    Intent it = new Intent(pkg + ".MAIN");
                    it.putExtra("appexec", "net.telvovel.jimi");
                    it.putExtra("conta", Globals.sUsuario);
                    it.putExtra("empresa", SettingsHelper.getEmpresa(MainScreenActivity.this));
                    it.putExtra("producao", producao);
                    it.putExtra("versao", Geral.verificaApp(MainScreenActivity.this, getPackageName()));
                    if ((Globals.v_latitude.length() > 0) && (Globals.v_longitude.length() > 0))
                    {
                        it.putExtra("latitude", Globals.v_latitude);
                        it.putExtra("longitude", Globals.v_longitude);
                    }
                    else
                    {
                        it.putExtra("latitude", Globals.v_latitude_net);
                        it.putExtra("longitude", Globals.v_longitude_net);
                    }

                    it.putExtra("dominio1", "https://www.app-vendor.example/");
                    it.putExtra("dominio2", "https://www.app-vendor-mirror.example/");
                    it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(it);
                }
                else
                {
                    // Shown when the version is current and executa is false, as with the update
                    // actions in the options menu.
                    Toast.makeText(getApplicationContext(), getString(R.string.msg_aplicativo_esta_atual),
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
