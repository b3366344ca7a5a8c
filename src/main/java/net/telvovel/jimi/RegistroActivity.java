/*
 * Registers the device with a remote service after the user accepts the terms and signs in with a
 * Google account, then prepares the local SQLite store and restores the user's saved data. The
 * screen first checks Google Play Services. The sign-in button starts the Google sign-in flow, and
 * its result comes back through onActivityResult. A background task then runs ativaBanco off the
 * UI thread. ativaBanco creates the tables, posts a registration key, saves the reply in the
 * settings and the database, and calls restauraBackup. restauraBackup uses the same open database
 * handle, so it must run inside ativaBanco before the handle is closed.
 */
package net.telvovel.jimi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegistroActivity extends AppCompatActivity {

    /**
     * Shared by the inner task: onPreExecute creates it and onPostExecute dismisses it, so it is a
     * field rather than a local.
     */
    private ProgressDialog progressDialog;
    /**
     * Built at the end of onCreate and read later by the click listener. When Play Services is
     * missing, onCreate returns before the listener is set, so nothing reads it in that case.
     */
    private GoogleSignInClient mGoogleSignInClient;
    private File dir_jimi;
    /**
     * Request code for the sign-in screen; onActivityResult checks it to pass the returned intent
     * to handleSignInResult.
     */
    private int RC_SIGN_IN = 1000;
    /**
     * Opened in ativaBanco and closed in that method's finally block. restauraBackup writes
     * through this handle without opening it, which is why it is only called while ativaBanco
     * holds it open.
     */
    private SQLiteDatabase myDB = null;
    /**
     * Holds the Google display name from the last successful sign-in.
     */
    private String vNome = "";
    /**
     * Request code given to the Play Services error dialog; when a result comes back with this
     * code, onActivityResult closes the screen.
     */
    private int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private SignInButton btnRegistrar;
    private CheckBox chkAceite;
    /**
     * Starts as a fixed value that goes into the registration key. The first server reply replaces
     * it, and the new value is saved in the settings.
     */
    private String    empresa;
    /**
     * Like the three fields below, this starts empty in onCreate and is filled from the
     * registration reply before being saved in SettingsHelper.
     */
    private String    tipo_usu_sis;
    private String    cod_tipo_usu;
    private String    produtos;
    private String    usu_sis;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_registro );

        // Any result other than SUCCESS stops normal setup. Only SERVICE_VERSION_UPDATE_REQUIRED
        // gets the system's own resolution dialog; setup then continues below.
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if(result == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
                googleAPI.getErrorDialog(this, result,PLAY_SERVICES_RESOLUTION_REQUEST).show();

            } else {
                // Closes the screen when the user confirms, because sign-in cannot work without
                // Play Services.
                DialogInterface.OnClickListener aoFechar = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which==DialogInterface.BUTTON_POSITIVE) {
                            try {
                                finish();
                            }
                            catch (Exception e2) { Log.e("JIMI", "err02001.1-" + e2.getMessage());}
                        }
                    }
                };

                // The dialog cannot be cancelled, so the only way out is the OK button, which
                // finishes the activity.
                new AlertDialog.Builder(this).setMessage("Instale o Google Play Service para usar o DJIMI").
                        setCancelable(false).
                        setPositiveButton("Ok",aoFechar).
                        show();

                // Returning here skips the button listener and the sign-in client, so the screen
                // cannot register.
                return;
            }
        }



        Geral.gravarArquivoLog( this, "TELA", "Entrou na tela de registro" );

        btnRegistrar = findViewById(R.id.sign_in_button);
        chkAceite    = findViewById( R.id.ac_registro_chkAceite );

        // The fixed company value goes into the ninth slot of the registration key until the
        // server returns its own value.
        empresa = "8888";
        tipo_usu_sis = "";
        cod_tipo_usu = "";
        produtos = "";
        usu_sis = "";

        try{
            btnRegistrar.setOnClickListener( new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    try
                    {
                        // Registration is blocked until the terms checkbox is ticked; the dialog
                        // only informs, and the user stays on the screen.
                        if (!chkAceite.isChecked()) {
                            AlertDialog.Builder dlg = new AlertDialog.Builder( RegistroActivity.this );
                            dlg.setMessage( getString(R.string.msg_confirma_aceite));
                            dlg.setNeutralButton( "OK", null );
                            dlg.show();
                            return;
                        }

                        // Connectivity is checked before sign-in because registration needs
                        // several network calls. Without a connection, the dialog's OK closes the
                        // screen.
                        if (Geral.internetConnection( RegistroActivity.this )) {

                            // The sign-in result arrives later in onActivityResult under
                            // RC_SIGN_IN, not here.
                            Intent signInIntent = mGoogleSignInClient.getSignInIntent();

                            startActivityForResult(signInIntent, RC_SIGN_IN);

                        } else {
                            DialogInterface.OnClickListener aoFechar = new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        try {
                                            finish();
                                        } catch (Exception e2) {
                                            Log.e("JIMI", "err02006-" + e2.getMessage());
                                        }
                                    }

                                }
                            };

                            new android.app.AlertDialog.Builder(RegistroActivity.this).setMessage(getString(R.string.txt_msg_semconexao)).
                                    setCancelable(false).
                                    setPositiveButton("OK", aoFechar).
                                    show();
                        }
                    }catch( Exception e ){ Log.e( "JIMI", "err02005-" + e.getMessage() );}

                }
            } );

            // Asking for the email is required: the upper-cased email address becomes the user
            // identifier sent to ativaBanco.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build();

            mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        }
        catch (Exception e) {
            Log.e( "JIMI", "err02001-" + e.getMessage() );
        }

    }

    /**
     * Returns 0 on success, 1 when the server replies TIMEOUT, and 2 on any exception, including a
     * reply whose first field is not OK. It makes blocking network and database calls, so it runs
     * from AtivaJimi.doInBackground. Whatever the outcome, the finally block closes the database
     * and restarts ServiceJimi.
     */
    public Integer ativaBanco(String sUsuario) {
        Integer nRetorno = 1;

        try {
            // At least six entries are expected: indexes 0 to 5 go into the key and the CAD_JIMI
            // insert, and a shorter array throws, which ends in result 2.
            String[] dadosFone = Geral.infoFone(this);
            String    chave;

            // The database is opened through the application context under the name JIMI in
            // private mode; the finally block closes it.
            myDB = this.getApplicationContext().openOrCreateDatabase("JIMI", android.content.Context.MODE_PRIVATE, null);

            // IF NOT EXISTS lets registration run again on a device that already has the tables.
            // An existing table is left unchanged, even if its columns differ from this
            // definition.
            myDB.execSQL(" CREATE TABLE IF NOT EXISTS CAD_JIMI (" +
                    "NOM_APEL_USER_JIM VARCHAR, " +
                    " NOM_USER_JIM VARCHAR, " +
                    "DES_DIR_JIM VARCHAR, " +
                    "COD_IMEI_JIM VARCHAR, " +
                    " NOM_FABR_JIM VARCHAR, " +
                    "DES_MODL_JIM VARCHAR, " +
                    "DES_VER_JIM VARCHAR, " +
                    " COD_IMEI_CHIP_JIM VARCHAR, " +
                    "DES_OPER_CEL_JIM VARCHAR, " +
                    " COD_EMAIL_JIM VARCHAR, " +
                    "DES_MENS_JIM VARCHAR, " +
                    "DES_OBS_JIM VARCHAR, " +
                    " NOM_ORG_JIM VARCHAR, " +
                    "NUM_FONE_CEL_JIM VARCHAR, " +
                    "COD_IMEI_CEL_JIM VARCHAR, " +
                    " NUM_SENHA_JIM VARCHAR, " +
                    "COD_COL_01_RESV_JIM VARCHAR, " +
                    "COD_COL_02_RESV_JIM VARCHAR, " +
                    " DTA_COL_01_RESV_JIM VARCHAR, " +
                    "DTA_COL_02_RESV_JIM VARCHAR, " +
                    "STA_COL_01_RESV_JIM VARCHAR, " +
                    " STA_COL_02_RESV_JIM VARCHAR, " +
                    "STA_COL_03_RESV_JIM VARCHAR " +
                    "); "
                    );

            myDB.execSQL( "CREATE TABLE IF NOT EXISTS CAD_MENSAGEM_JIMI " +
                    "(NUM_IDEN_MJI INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    " COD_IMEI_ENV_MJI VARCHAR, " +
                    "COD_IMEI_REC_MJI VARCHAR, " +
                    "NOM_USER_ENV_MJI VARCHAR, " +
                    "NOM_USER_REC_MJI VARCHAR, " +
                    " DTA_SITU_MJI DATE, " +
                    "DES_MENS_MJI VARCHAR, " +
                    "NOM_ANEXO_MJI VARCHAR, " +
                    " COD_COORD_LAT_MJI VARCHAR, " +
                    "COD_COORD_LONG_MJI VARCHAR, " +
                    "STA_LIDO_MJI VARCHAR, " +
                    "COD_TIPO_MJI VARCHAR, " +
                    " STA_ERR_MJI VARCHAR, " +
                    "NUM_CHVE_MJI VARCHAR, " +
                    " COD_COL_01_RESV_MJI VARCHAR, " +
                    "COD_COL_02_RESV_MJI VARCHAR, " +
                    " DTA_COL_01_RESV_MJI VARCHAR, " +
                    "DTA_COL_02_RESV_MJI VARCHAR, " +
                    "STA_COL_01_RESV_MJI VARCHAR, " +
                    " STA_COL_02_RESV_MJI VARCHAR, " +
                    "STA_COL_03_RESV_MJI VARCHAR, " +
                    " COD_COORD_LAT_USU_MJI VARCHAR, " +
                    "COD_COORD_LONG_USU_MJI VARCHAR ) "
            );

            myDB.execSQL( "CREATE TABLE IF NOT EXISTS CAD_CONTATO_JIMI (" +
                    "    COD_IMEI_CJI VARCHAR, NOM_USER_CJI VARCHAR, " +
                    "   NOM_APEL_USER_CJI VARCHAR, NUM_FONE_CEL_CJI VARCHAR, COD_EMAIL_CJI VARCHAR, " +
                    "   DES_MENS_CJI VARCHAR, DES_OBS_CJI VARCHAR, STA_AGRUD_CJI VARCHAR, COD_IMEI_AGRUD_CJI VARCHAR, " +
                    "   DTA_AGRUD_CJI DATE, NOM_ORG_CJI VARCHAR, DES_DIR_CJI VARCHAR, " +
                    "   DES_GRU_CJI VARCHAR, DES_AREA_CJI VARCHAR, DES_SUB_AREA_CJI VARCHAR, " +
                    "   STA_AUTO_LOC_CJI VARCHAR, COD_COL_01_RESV_CJI VARCHAR, COD_COL_02_RESV_CJI VARCHAR, " +
                    "   DTA_COL_01_RESV_CJI VARCHAR, DTA_COL_02_RESV_CJI VARCHAR, STA_COL_01_RESV_CJI VARCHAR, " +
                    "   STA_COL_02_RESV_CJI VARCHAR, STA_COL_03_RESV_CJI VARCHAR " +
                    "); "
            );

            myDB.execSQL( "CREATE TABLE IF NOT EXISTS HIS_PONTO_CONTATO_JIMI " +
                    "   (NUM_IDEN_PJI INTEGER, COD_IMEI_PJI VARCHAR, " +
                    "   NOM_PTO_PJI VARCHAR, DESC_PTO_PJI VARCHAR, " +
                    "   COD_COORD_LAT_PJI VARCHAR, COD_COORD_LONG_PJI VARCHAR, " +
                    "   VLR_DSTC_PJI INTEGER, STA_ATV_PJI VARCHAR, VLR_DSTC_ATU_PJI FLOAT, " +
                    "   COD_IMEI_SOL_PJI VARCHAR, STA_BASE_PJI VARCHAR , COD_TIPO_PJI VARCHAR, " +
                    "   COD_COL_01_RESV_PJI VARCHAR, COD_COL_02_RESV_PJI VARCHAR, " +
                    "   DTA_COL_01_RESV_PJI VARCHAR, DTA_COL_02_RESV_PJI VARCHAR, STA_COL_01_RESV_PJI VARCHAR, " +
                    "   STA_COL_02_RESV_PJI VARCHAR, STA_COL_03_RESV_PJI VARCHAR, DES_GRU_PJI VARCHAR); "
            );

            myDB.execSQL( " CREATE TABLE IF NOT EXISTS CAD_EMAIL_JIMI " +
                    " (NOM_APEL_USER_EJI VARCHAR, DES_EMAIL_EJI VARCHAR, COD_COL_01_RESV_EJI VARCHAR, " +
                    "  DTA_COL_01_RESV_EJI VARCHAR, STA_COL_01_RESV_EJI VARCHAR ); "
            );

            myDB.execSQL("CREATE TABLE IF NOT EXISTS CAD_GRUPO_JIMI " +
                    "(NUM_IDEN_CGJ INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    " DES_GRU_CGJ VARCHAR); "
            );

            myDB.execSQL( " CREATE TABLE IF NOT EXISTS REL_GRUPO_CONTATO_JIMI " +
                    " (NUM_IDEN_RGJ INTEGER, NOM_APEL_USER_RGJ VARCHAR, COD_IMEI_RGJ VARCHAR); "
            );

            myDB.execSQL( "CREATE TABLE IF NOT EXISTS CAD_VELOC_CONTATO " +
                    "(NUM_IDEN_VEL INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    " COD_IMEI_ORIG_VEL VARCHAR, COD_IMEI_DEST_VEL VARCHAR, VLR_VELOC_MAX_VEL FLOAT, VLR_VELOC_ATU_VEL FLOAT, " +
                    " STA_ATV_VEL VARCHAR, COD_COORD_LAT_VEL VARCHAR, COD_COORD_LONG_VEL VARCHAR ); "
            );

            myDB.execSQL( "CREATE TABLE IF NOT EXISTS CAD_CONTATO_ALERTA_JIMI " +
                    "(NUM_IDEN_CAJ INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "NOM_USER_CAJ VARCHAR, DES_USER_CAJ VARCHAR, STA_TIPO_CONT_CAJ VARCHAR, " +
                    " COD_TIPO_CAJ VARCHAR, COD_CHVE_CAJ VARCHAR); "
            );

            myDB.execSQL(" CREATE TABLE IF NOT EXISTS HIS_EVENTO_JIMI " +
                    "(NUM_IDEN_HEJ INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "   COD_IMEI_CONT_HEJ VARCHAR, DES_EVEN_HEJ VARCHAR, COD_COORD_LAT_HEJ VARCHAR, " +
                    "  COD_COORD_LONG_HEJ VARCHAR, COD_TIPO_HEJ VARCHAR, DTA_INC_HEJ DATE, COD_CHVE_01_HEJ VARCHAR, " +
                    "   COD_CHVE_02_HEJ VARCHAR, COD_CHVE_03_HEJ VARCHAR, NOM_APEL_USER_HEJ VARCHAR); "
            );

            // Schema version 8 is recorded only after every CREATE statement above has succeeded;
            // a failure before this line skips it.
            SettingsHelper.saveDatabaseVersion(this, 8);

            // The fields are joined with '#' after an "LBR" prefix. For example, user U, phone
            // fields p0 to p5 and company 8888 give "LBR#U#p0#p1#p2#p3#p4#p5#8888#".
            chave = "LBR#" + sUsuario + "#" + dadosFone[0] + "#" + dadosFone[1] + "#" + dadosFone[2] + "#" + dadosFone[3]  +
                    "#" + dadosFone[4] + "#" + dadosFone[5] + "#" + empresa + "#";

            final RequestBody paramets = new FormEncodingBuilder()
                    .add( "chave", chave )
                    .build();

            // Blocking HTTP call; the response body is returned as text for the '#' split below.
            StringBuilder stringBuilder = Geral.execPHP(getBaseContext(),"https://www.telvovel.com.br/servweb/android/djimi/", "registro.php", paramets );

            // Reply fields are read by position: 1 is the server directory, 2 is the stored
            // identifier, 3 to 6 are the user and company values, and 10 is the product list. A
            // reply with fewer than 11 fields throws and yields 2.
            String[] sRetorno = stringBuilder.toString().split("\\#");

            // A TIMEOUT reply returns 1 without throwing. The finally block still closes the
            // database and restarts the service.
            if (sRetorno[0].equals("TIMEOUT")) {
                nRetorno = 1;
                return nRetorno;
            }

            // The error text thrown here is only logged by the catch below; the caller sees only
            // the value 2.
            if (!sRetorno[0].equals("OK")) {
                throw new Exception( getString(R.string.txt_err_ativ));
            } else {
                usu_sis = sRetorno[3];
                empresa = sRetorno[4];
                tipo_usu_sis = sRetorno[5];
                cod_tipo_usu = sRetorno[6];
                produtos = sRetorno[10];

                String sDir = sRetorno[9];
                String mImei = sRetorno[2];
                String sql = " INSERT INTO CAD_JIMI (NOM_APEL_USER_JIM, DES_DIR_JIM, COD_IMEI_JIM, " +
                        "        NOM_FABR_JIM, DES_MODL_JIM, DES_VER_JIM, COD_IMEI_CHIP_JIM, DES_OPER_CEL_JIM, COD_IMEI_CEL_JIM) "
                        + " VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ? );";

                // The bind order matches the column list. The server's identifier goes to
                // COD_IMEI_JIM, and the device's dadosFone[0] goes to COD_IMEI_CEL_JIM, the last
                // column.
                myDB.execSQL( sql, new Object[]{ sUsuario, sRetorno[1], sRetorno[2],
                        dadosFone[1], dadosFone[2], dadosFone[3], dadosFone[4], dadosFone[5], dadosFone[0] } );

                // These globals are set before the restore and the prefs calls, so any code they
                // reach can already see the user and the server directory.
                Globals.sUsuario = sUsuario;
                Globals.v_dirServidor = sRetorno[1];

                // Its boolean result is not checked, so registration can still return 0 when
                // nothing was restored.
                restauraBackup(sRetorno[1]);

                // The SettingsHelper saves come after this call, so the values from this
                // registration reply are written last.
                Geral.restoreUserPrefs( this);

                SettingsHelper.saveEmpresa( this, empresa );
                SettingsHelper.saveTipoUsu( this, tipo_usu_sis );
                SettingsHelper.saveCodTipoUsu( this, cod_tipo_usu );
                SettingsHelper.saveUsuSis( this, usu_sis );
                SettingsHelper.saveProdutos( this, produtos );

                // A second request fetches the product list for this single account. Its '#'
                // delimiters match the format the server uses in its replies.
                final RequestBody paramets2 = new FormEncodingBuilder()
                        .add( "chave", "LBR" )
                        .add( "contas", "#" + sUsuario + "#" )
                        .add( "imei", dadosFone[0] )
                        .build();
                StringBuilder stringBuilder2 = Geral.execPHP(getBaseContext(),"https://www.telvovel.com.br/servweb/android/djimi/", "ver_produtos_sis.php", paramets2 );

                String[] sRetorno2 = stringBuilder2.toString().split("\\#");

                // The product list from the first reply is replaced only when this call answers
                // OK; otherwise that earlier value is saved again below.
                if (sRetorno2[0].equals("OK")) {
                    produtos = sRetorno2[1];
                }

                SettingsHelper.saveProdutos( this, produtos );
                // Backed up after the final product list is saved, so the backup holds the values
                // from this registration.
                Geral.backupUserPrefs(this );
                nRetorno = 0;
            }
        }
        catch( Exception e ) {
            // Every failure collapses to 2, and onPostExecute shows the database error dialog for
            // it.
            nRetorno = 2;
            Log.e("JIMI", "err02008-" + e.getMessage());
        }
        finally {
            // myDB stays null if opening failed, hence the check. Closing here also ends the
            // handle that restauraBackup used.
            if (myDB != null)
                myDB.close();

            // Stopping and then starting makes the service begin again with the new registration
            // data. This happens on every outcome, and the error path in onPostExecute stops it
            // again.
            Intent so = new Intent(this, ServiceJimi.class);
            this.stopService(so);
            this.startService(so);
            Geral.gravarArquivoLog(this, "SERVICO", "Service DJIMI foi iniciado após registro");
        }

        return nRetorno;
    }

    private boolean restauraBackup( String sDirUsuario ) {
        boolean bRetorno       = false;

        try {
             final RequestBody paramets3 = new FormEncodingBuilder()
                    .add( "params", "LBR#" + sDirUsuario + "#" )
                    .build();

            StringBuilder stringBuilder3 = Geral.execPHP(getBaseContext(),"https://www.telvovel.com.br/servweb/android/djimi/", "restaura_backup.php", paramets3 );
            String[] sRetorno3 = stringBuilder3.toString().split( "\\#" );

            if (sRetorno3[0].equals("OK")) {
                String[] qAux    = null;
                String[] qAux2   = null;
                String[] regInc  = null;
                // Field 1 of the reply carries the whole backup; a reply that is OK but has no
                // second field throws and makes the result false.
                String sDados = new String( Base64.decode(sRetorno3[1]) );
                sDados = sDados.replace("\n","");

                String[] q = sDados.split("\\#@R@#" );
                String contatos;
                String sColunas;

                // split always returns at least one element, so what this check really filters out
                // is an empty contacts section.
                if (q.length >= 1 && q[0].length() > 0) {
                    contatos = q[0];

                    // Rows are separated by "#@C@#" and fields by '|'.
                    qAux = contatos.split("\\#@C@#");

                    for (int i = 0; i < qAux.length; i++) {
                        try {
                            if (qAux[i].trim().length() > 0) {
                                // An empty field between bars becomes the text "null". The extra
                                // "null|" keeps the row's last element from being dropped by
                                // split. For example, "a||b|" becomes "a|null|b|null|", which
                                // splits into [a, null, b, null].
                                sColunas = qAux[i].replace("||", "|null|") + "null|";
                                regInc = sColunas.split("\\|");
                                String sql = "";
                                String m1,m2,m3,m4,m5,m6,m7,m8,m9,m10;
                                String m11, m12, m13, m14, m15, m16, m17, m18, m19, m20;
                                String m21, m22, m23;

                                // The first fifteen fields are read by index with no length check.
                                // A shorter row throws here, and the per-row catch skips it.
                                if (regInc[0].equals("null")) {
                                    m1 = "null";
                                } else {
                                    m1 = "'" + regInc[0] + "'";
                                }

                                if (regInc[1].equals("null")) {
                                    m2 = "null";
                                } else {
                                    m2 = "'" + regInc[1] + "'";
                                }

                                if (regInc[2].equals("null")) {
                                    m3 = "null";
                                } else {
                                    m3 = "'" + regInc[2] + "'";
                                }

                                if (regInc[3].equals("null")) {
                                    m4 = "null";
                                } else {
                                    m4 = "'" + regInc[3] + "'";
                                }

                                if (regInc[4].equals("null")) {
                                    m5 = "null";
                                } else {
                                    m5 = "'" + regInc[4] + "'";
                                }

                                if (regInc[5].equals("null")) {
                                    m6 = "null";
                                } else {
                                    m6 = "'" + regInc[5] + "'";
                                }

                                if (regInc[6].equals("null")) {
                                    m7 = "null";
                                } else {
                                    m7 = "'" + regInc[6] + "'";
                                }

                                if (regInc[7].equals("null")) {
                                    m8 = "null";
                                } else {
                                    m8 = "'" + regInc[7] + "'";
                                }

                                if (regInc[8].equals("null")) {
                                    m9 = "null";
                                } else {
                                    m9 = "'" + regInc[8] + "'";
                                }

                                if (regInc[9].equals("null")) {
                                    m10 = "null";
                                } else {
                                    m10 = "'" + regInc[9] + "'";
                                }

                                if (regInc[10].equals("null")) {
                                    m11 = "null";
                                } else {
                                    m11 = "'" + regInc[10] + "'";
                                }

                                if (regInc[11].equals("null")) {
                                    m12 = "null";
                                } else {
                                    m12 = "'" + regInc[11] + "'";
                                }

                                if (regInc[12].equals("null")) {
                                    m13 = "null";
                                } else {
                                    m13 = "'" + regInc[12] + "'";
                                }

                                if (regInc[13].equals("null")) {
                                    m14 = "null";
                                } else {
                                    m14 = "'" + regInc[13] + "'";
                                }

                                if (regInc[14].equals("null")) {
                                    m15 = "null";
                                } else {
                                    m15 = "'" + regInc[14] + "'";
                                }


                                // Fields 16 to 23 are optional. A missing one becomes "null" by
                                // the length checks, and any exception in this block skips the
                                // row.
                                try {
                                    if (regInc.length >= 16) {
                                        if (!regInc[15].equals( "null" )) {
                                            m16 = "'" + regInc[15] + "'";
                                        } else {
                                            m16 = "null";
                                        }
                                    } else {
                                        m16 = "null";
                                    }

                                    if (regInc.length>= 17 ) {
                                        if (!regInc[16].equals("null")) {
                                            m17 = "'" + regInc[16] + "'";
                                        } else {
                                            m17 = "null";
                                        }
                                    } else {
                                        m17 = "null";
                                    }

                                    if ( regInc.length >= 18) {
                                        if (!regInc[17].equals("null")) {
                                            m18 = "'" + regInc[17] + "'";
                                        } else {
                                            m18 = "null";
                                        }
                                    } else {
                                        m18 = "null";
                                    }

                                    if (regInc.length >= 19) {
                                        if (!regInc[18].equals("null")) {
                                            m19 = "'" + regInc[18] + "'";
                                        } else {
                                            m19 = "null";
                                        }
                                    } else {
                                        m19 = "null";
                                    }

                                    // Fields 20 and 21 are forced to null, matching the two
                                    // literal nulls bound in the insert below.
                                    m20 = "null";
                                    m21 = "null";
                                    if (regInc.length >= 22) {
                                        if (!regInc[21].equals("null")) {
                                            m22 = "'" + regInc[21] + "'";
                                        } else {
                                            m22 = "null";
                                        }
                                    } else {
                                        m22 = "null";
                                    }

                                    if (regInc.length >= 23) {
                                        if (!regInc[22].equals("null")) {
                                            m23 = "'" + regInc[22] + "'";
                                        } else {
                                            m23 = "null";
                                        }
                                    } else {
                                        m23 = "null";
                                    }
                                }
                                catch( Exception eTodos ) {
                                    Log.e("JIMI", "err02010.1-" + eTodos.getMessage());
                                    continue;
                                }

                                sql =  "INSERT INTO CAD_CONTATO_JIMI ("
                                        + "    COD_IMEI_CJI, NOM_USER_CJI, " +
                                        "   NOM_APEL_USER_CJI, NUM_FONE_CEL_CJI, COD_EMAIL_CJI, " +
                                        "   DES_MENS_CJI, DES_OBS_CJI, STA_AGRUD_CJI, COD_IMEI_AGRUD_CJI, " +
                                        "   DTA_AGRUD_CJI, NOM_ORG_CJI, DES_DIR_CJI, " +
                                        "   DES_GRU_CJI, DES_AREA_CJI, DES_SUB_AREA_CJI, " +
                                        "   STA_AUTO_LOC_CJI, COD_COL_01_RESV_CJI, COD_COL_02_RESV_CJI, " +
                                        "   DTA_COL_01_RESV_CJI, DTA_COL_02_RESV_CJI, STA_COL_01_RESV_CJI, " +
                                        "   STA_COL_02_RESV_CJI, STA_COL_03_RESV_CJI " +
                                        ") VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )" ;

                                // The values are bound through valorColuna, so a missing field or
                                // the text "null" is stored as SQL NULL, not as a string;
                                // positions 19 and 20 are always NULL.
                                myDB.execSQL(sql, new Object[]{
                                        valorColuna(regInc, 0), valorColuna(regInc, 1), valorColuna(regInc, 2),
                                        valorColuna(regInc, 3), valorColuna(regInc, 4), valorColuna(regInc, 5),
                                        valorColuna(regInc, 6), valorColuna(regInc, 7), valorColuna(regInc, 8),
                                        valorColuna(regInc, 9), valorColuna(regInc, 10), valorColuna(regInc, 11),
                                        valorColuna(regInc, 12), valorColuna(regInc, 13), valorColuna(regInc, 14),
                                        valorColuna(regInc, 15), valorColuna(regInc, 16), valorColuna(regInc, 17),
                                        valorColuna(regInc, 18), null, null,
                                        valorColuna(regInc, 21), valorColuna(regInc, 22) });

                                // Removing the quotes gives the raw third field, the value stored
                                // in NOM_APEL_USER_CJI. A folder path under Globals._path is built
                                // from it and passed to Geral.onAtualizaInfoAmigo.
                                if (m3.length() > 0) {
                                    String sDirUsuario2 = Globals._path + ".telvovel/jimi/" + m3.replace("'", "") + "/";
                                    Geral.onAtualizaInfoAmigo(this,m3.replace("'", ""), sDirUsuario2, false);
                                }
                            }
                        } catch (Exception eAux) {
                            Log.e("JIMI", "err02010.1-" + eAux.getMessage());
                        }
                    }
                }

                String sHistorico = "";
                // Unlike contacts, history fields replace the text "null" with an empty string, so
                // empty values are stored as '' rather than NULL.
                if (q.length >= 2 && q[1].length() > 0) {
                    sHistorico = q[1];

                    qAux = sHistorico.split("\\#@C@#");

                    for (int i = 0; i < qAux.length; i++) {
                        try {
                            if (qAux[i].trim().length() > 0) {
                                sColunas = qAux[i].replace( "||", "|null|" ) + "null|";
                                regInc = sColunas.split("\\|");

                                String sql = "";
                                // The first twelve fields are required; a shorter row throws and
                                // is skipped by the catch.
                                String m1 = regInc[0].replace("null", "");
                                String m2 = regInc[1].replace("null", "");
                                String m3 = regInc[2].replace("null", "");
                                String m4 = regInc[3].replace("null", "");
                                String m5 = regInc[4].replace("null", "");
                                String m6 = regInc[5].replace("null", "");
                                String m7 = regInc[6].replace("null", "");
                                String m8 = regInc[7].replace("null", "");
                                String m9 = regInc[8].replace("null", "");
                                String m10 = regInc[9].replace("null", "");
                                String m11 = regInc[10].replace("null", "");
                                String m12 = regInc[11].replace("null", "");
                                String m13 = "";
                                String m14 = "";
                                String m15 = "";
                                String m16 = "";
                                String m17 = "";
                                String m18 = "";
                                String m19 = "";
                                String m20 = "";

                                // The optional fields default to "". For example, a 12-field row
                                // splits into 13 elements with the appended null, so m13 to m20
                                // stay empty.
                                if (regInc.length > 13) {
                                    m13 = regInc[12].replace("null", "");
                                    m14 = regInc[13].replace("null", "");
                                    m15 = regInc.length > 14 ? regInc[14].replace("null", "") : "";
                                    m16 = regInc.length > 15 ? regInc[15].replace("null", "") : "";
                                    m17 = regInc.length > 16 ? regInc[16].replace("null", "") : "";
                                    m18 = regInc.length > 17 ? regInc[17].replace("null", "") : "";
                                    m19 = regInc.length > 18 ? regInc[18].replace("null", "") : "";
                                }

                                if (regInc.length > 19) {
                                    m20 = regInc[19].replace("null", "");
                                }

                                sql = "INSERT INTO HIS_PONTO_CONTATO_JIMI " +
                                        "   (NUM_IDEN_PJI, COD_IMEI_PJI, " +
                                        "   NOM_PTO_PJI, DESC_PTO_PJI, " +
                                        "   COD_COORD_LAT_PJI, COD_COORD_LONG_PJI, " +
                                        "   VLR_DSTC_PJI, STA_ATV_PJI, VLR_DSTC_ATU_PJI, " +
                                        "   COD_IMEI_SOL_PJI, STA_BASE_PJI , COD_TIPO_PJI, " +
                                        "   COD_COL_01_RESV_PJI, COD_COL_02_RESV_PJI, " +
                                        "   DTA_COL_01_RESV_PJI, DTA_COL_02_RESV_PJI, STA_COL_01_RESV_PJI, " +
                                        "   STA_COL_02_RESV_PJI, STA_COL_03_RESV_PJI, DES_GRU_PJI ) VALUES ( " +
                                        "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";

                                myDB.execSQL(sql, new Object[]{ m1, m2, m3, m4, m5, m6, m7, m8, m9, m10,
                                        m11, m12, m13, m14, m15, m16, m17, m18, m19, m20 });
                            }
                        } catch (Exception eAux) {
                            Log.e("JIMI", "err02010.2-" + eAux.getMessage());
                        }
                    }
                }

                String sGrupos = "";
                // Groups are separated by "#@I@#". Inside a group, the first "#@C@#" row holds the
                // group's id and name, and the rows after it list its members.
                if (q.length >= 3 && q[2].length() > 0) {

                    sGrupos = q[2];

                    qAux = sGrupos.split("\\#@I@#");

                    for (int i = 0; i < qAux.length; i++) {

                        if (qAux[i].trim().length() <= 0 )
                            continue;

                        qAux2 = qAux[i].split( "\\#@C@#" );

                        for (int i2 = 0; i2 < qAux2.length; i2++) {
                            try {
                                if (qAux2[i2].trim().length() > 0) {
                                    sColunas = qAux2[i2].replace("||", "|null|") + "null|";
                                    regInc = sColunas.split("\\|");

                                    String sql = "";
                                    Object[] valores;

                                    // The group id comes from the backup, not from AUTOINCREMENT,
                                    // so the member rows inserted next still refer to the right
                                    // group.
                                    if (i2 == 0) {
                                        String m1 = valorColuna(regInc, 0);
                                        String m2 = valorColuna(regInc, 1);

                                        sql = "INSERT INTO CAD_GRUPO_JIMI " +
                                                "   (NUM_IDEN_CGJ, DES_GRU_CGJ  ) VALUES ( ?, ? )" ;
                                        valores = new Object[]{ m1, m2 };

                                    } else {

                                        String m1 = valorColuna(regInc, 0);
                                        String m2 = valorColuna(regInc, 1);
                                        // Indexed directly rather than through valorColuna, so a
                                        // member row with fewer than three fields throws and only
                                        // that row is skipped.
                                        String m3 = regInc[2].equals("null") ? null : regInc[2];

                                        sql = "INSERT INTO REL_GRUPO_CONTATO_JIMI " +
                                                "   (NUM_IDEN_RGJ, NOM_APEL_USER_RGJ, COD_IMEI_RGJ  ) VALUES ( ?, ?, ? )" ;
                                        valores = new Object[]{ m1, m2, m3 };
                                    }

                                    myDB.execSQL(sql, valores);
                                }
                            } catch (Exception eAux) {
                                Log.e("JIMI", "err02010.3-" + eAux.getMessage());
                            }
                        }
                    }
                }

                String sVelocidade = "";
                // Speed entries use eight fixed fields. Like the history rows, "null" becomes an
                // empty string, and a row with fewer than eight fields is skipped.
                if (q.length >= 4 && q[3].length() > 0) {

                    sVelocidade = q[3];

                    qAux = sVelocidade.split("\\#@C@#");

                    for (int i = 0; i < qAux.length; i++) {
                        try {
                            if (qAux[i].trim().length() > 0) {
                                sColunas = qAux[i].replace( "||", "|null|" ) + "null|";
                                regInc = sColunas.split("\\|");

                                String sql = "";
                                String m1 = regInc[0].replace("null", "");
                                String m2 = regInc[1].replace("null", "");
                                String m3 = regInc[2].replace("null", "");
                                String m4 = regInc[3].replace("null", "");
                                String m5 = regInc[4].replace("null", "");
                                String m6 = regInc[5].replace("null", "");
                                String m7 = regInc[6].replace("null", "");
                                String m8 = regInc[7].replace("null", "");

                                sql = "INSERT INTO CAD_VELOC_CONTATO " +
                                        "   (NUM_IDEN_VEL, COD_IMEI_ORIG_VEL, " +
                                        "   COD_IMEI_DEST_VEL, VLR_VELOC_MAX_VEL, " +
                                        "   VLR_VELOC_ATU_VEL, STA_ATV_VEL, " +
                                        "   COD_COORD_LAT_VEL, COD_COORD_LONG_VEL ) VALUES ( ?, ?, ?, ?, ?, ?, ?, ? )" ;

                                myDB.execSQL(sql, new Object[]{ m1, m2, m3, m4, m5, m6, m7, m8 });
                            }
                        } catch (Exception eAux) {
                            Log.e("JIMI", "err02010.4-" + eAux.getMessage());
                        }
                    }
                }
            }

            // Set after all sections are processed, so true means only that no exception reached
            // this level.
            bRetorno = true;
        }
        catch( Exception e ) {
            Log.e("JIMI", "err02010-" + e.getMessage());
        }

        return bRetorno;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the two request codes this screen uses; any other code is ignored.
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (requestCode == RC_SIGN_IN) {

                // The sign-in result is read from the returned intent; handleSignInResult raises
                // the failure, if any, as an ApiException.
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                handleSignInResult( task );
            } else if (requestCode==PLAY_SERVICES_RESOLUTION_REQUEST) {
                // The result of the Play Services resolution dialog just closes the screen.
                finish();
            }
        } catch (Exception e) {
            Log.e("JIMI", "err02011-" + e.getMessage());
        }

    }

    /**
     * getResult throws ApiException when sign-in fails or is cancelled, and the user then sees its
     * status code. On success, the upper-cased email and the display name go to AtivaJimi. Other
     * failures, such as a missing email, are only logged.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {

        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            vNome = account.getDisplayName();
            new AtivaJimi().execute( account.getEmail().toUpperCase(), vNome );
        } catch (ApiException e) {
            AlertDialog.Builder dlg = new AlertDialog.Builder( RegistroActivity.this );
            dlg.setMessage("Não realizado autenticação na Conta Google - Código:" + e.getStatusCode() );
            dlg.setNeutralButton( "OK", null );
            dlg.show();
        }
        catch (Exception e) {
            Log.e("JIMI", "err02012-" + e.getMessage());
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu offers links to the terms of use and the privacy policy; onOptionsItemSelected
        // opens each URL in the viewer the system picks.
        getMenuInflater().inflate(R.menu.menu_registro, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        if (id == R.id.action_termos_uso ) {

            Intent i = new Intent(Intent.ACTION_VIEW);
            // The URLs come from string resources, so changing a link means changing the resource,
            // not this code.
            i.setData(Uri.parse(getString(R.string.url_termos)));
            startActivity(i);

            return true;
        }

        if (id == R.id.action_politica) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(getString(R.string.url_politica)));
            startActivity(i);

            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns null when the index is past the end or the field is the text "null", so optional
     * trailing columns bind as SQL NULL. For example, [a, null] gives "a" at 0, null at 1 and null
     * at 5.
     */
    private static String valorColuna(String[] registro, int indice) {
        if (indice >= registro.length || registro[indice].equals("null")) {
            return null;
        }
        return registro[indice];
    }

    /**
     * Deletes depth-first: children go before their folder, because File.delete does not remove a
     * directory that still has entries.
     */
    private void DeleteRecursive(File outFile) {
        if (outFile.isDirectory())
            for (File child : outFile.listFiles())
                DeleteRecursive(child);

        outFile.delete();
    }

    public static boolean isEmailValid(String email) {

        Pattern p = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(email);
        boolean isEmailIdValid = m.matches();

        return isEmailIdValid;
    }

    /**
     * Masks the size bits of screenLayout; LARGE and any larger size class count as a tablet.
     */
    private static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Runs ativaBanco on a background thread and turns its result code into the next screen or an
     * error dialog. It expects the email as the first argument and the display name as the second.
     */
    private class AtivaJimi extends AsyncTask<String, Void, Integer> {
        private String   nome = "";

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show( RegistroActivity.this, "",
                    getString(R.string.txt_registrando));

        }

        @Override
        protected Integer doInBackground(String... args) {
            if ( args.length >= 2 ) {
                // The name is kept in a field because onPostExecute puts it into the profile
                // screen's intent.
                nome = args[1];
            } else {
                nome = "";
            }

            // args[0] must be present; the email becomes the user identifier in the registration
            // key.
            return ativaBanco(args[0]);
        }

        @Override
        protected void onPostExecute(Integer nRetorno) {
            // The progress dialog is closed before any outcome dialog appears, on every path.
            progressDialog.dismiss();
            // On success the activation flag is saved as "S", the profile screen opens with the
            // ativacao flag and the name, and this screen closes so Back does not return to it.
            if (nRetorno == 0) {
                SettingsHelper.saveAtivou( RegistroActivity.this, "S" );

                Intent it = new Intent( RegistroActivity.this, PerfilActivity.class );
                it.putExtra("ativacao", true);
                it.putExtra("nome", nome );
                startActivity(it);
                finish();
            }else  if (nRetorno == 1) {
                AlertDialog.Builder dlg = new AlertDialog.Builder( RegistroActivity.this );
                dlg.setTitle( getString(R.string.txt_msg_falha));
                dlg.setNeutralButton( "OK", null );
                dlg.show();
            }else if (nRetorno == 2) {
                // After a failure, confirming stops the service that ativaBanco's finally block
                // had just started, then closes the screen.
                DialogInterface.OnClickListener aoFecharErro = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which==DialogInterface.BUTTON_POSITIVE) {
                            try {
                                Intent so = new Intent( RegistroActivity.this, ServiceJimi.class);
                                RegistroActivity.this.stopService(so);

                                finish();
                            }
                            catch (Exception e2) { Log.e("JIMI", "err02009-" + e2.getMessage());}
                        }
                    }
                };

                new android.app.AlertDialog.Builder(RegistroActivity.this).
                        setMessage( getString(R.string.txt_msg_erro_banco)).
                        setPositiveButton("OK",aoFecharErro).setCancelable(false).
                        show();
            }
        }
    }
}
