/*
 * Shows and edits the signed-in user's profile: name, mobile number, personal message,
 * organization, notes and a photo. onCreate wires the views and starts a background load,
 * onCarregaInfo, which fills shared fields either from a remote PHP endpoint, while the profile is
 * not yet flagged as recorded, or from the CAD_JIMI table of the local JIMI SQLite database. The
 * camera and gallery paths both end by putting a 140x145 rounded bitmap into the shared bitmap
 * field and setting savePhoto and dataFoto. salvar checks the name and runs onSalvaInfo in the
 * background, which updates the local row, writes the photo file and posts the profile; the server
 * reply in retorno then decides what the screen does next.
 */
package net.telvovel.jimi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

/**
 * Fields are shared between the UI thread and the AsyncTask background methods: onCarregaInfo and
 * onSalvaInfo assign them off the UI thread, and each task's onPostExecute reads them back on the
 * UI thread. Almost every handler catches any exception and only logs it under a numbered tag, so
 * a failure leaves fields as they were.
 */
public class PerfilActivity extends AppCompatActivity {

    //dados do banco de dados
    private SQLiteDatabase myDB = null;

    EditText edtNome;
    EditText edtCelular;
    EditText edtMsgPessoal;
    EditText edtOrg;
    EditText edtObs;

    ImageView imgFoto;
    ImageView imgFotoVisu;
    Button btnCapturar;
    Button btnCarregar;
    Button btnSalvar;

    /**
     * Per-user photo directory ending in a slash, assigned by onCarregaInfo on the background
     * thread; the camera file name in _foto is built from it.
     */
    protected String _path;
    /**
     * Set by onPhotoTaken; saved and restored with the instance state so a camera photo survives
     * recreation of the activity.
     */
    protected boolean _taken;
    /**
     * Path of the camera output file, _path plus "foto.jpg"; startCameraActivity hands it to the
     * camera and onPhotoTaken decodes it.
     */
    protected String _foto = "";
    protected String _fotoToSave = "";

    private String sql = null;
    private Cursor c = null;
    private String selectedImagePath = "";
    private String sDir = null;
    /**
     * Empty means no new photo to store. onPhotoTaken sets "CAP" and a gallery pick sets "CAR";
     * onSalvaInfo writes a photo file only when it is non-empty and copies the full-size original
     * only for "CAR".
     */
    private String savePhoto = "";
    /**
     * Server reply from the save; the save task's onPostExecute treats "TIMEOUT" and "OK"
     * specially and any other text as a failure.
     */
    private String retorno = "";
    private Bitmap bmpAtual = null;

    private String sNome = "";
    private String sCelular = "";
    private String sMsgPessoal = "";
    private String sOrg = "";
    private String sObs = "";
    /**
     * Twelve-character stamp built from calendar as day, month, year, hour and minute, padded with
     * Geral.Lpad to widths 2, 2, 4, 2 and 2; it names the stored photo file and is sent as
     * DATAIMG.
     */
    private String dataFoto = "";
    /**
     * Read from the local row and written back unchanged by the UPDATE; never shown or edited
     * here.
     */
    private String sSenha = "";
    /**
     * Taken from the launching intent. When true the save button is shown, the phone field hidden,
     * the back key is not consumed, and a successful save opens the main screen and help. When
     * false, saving goes through the menu and back closes the screen.
     */
    private boolean ativacao = false;

    Dialog dialog1;
    /**
     * Created once in onCreate; both dataFoto builders read their fields from this same instance.
     */
    private Calendar calendar;

    //progress dialog (processos longos)
    ProgressDialog progressDialog;

    private GoogleApiClient client;

    protected static final String PHOTO_TAKEN = "photo_taken";

    /**
     * Current profile picture. The load, the camera path and the gallery pick replace it, the
     * preview dialog shows it, and onSalvaInfo scales and stores it.
     */
    private Bitmap bitmap;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     */
    private static final int SELECT_PICTURE = 1;
    private static final int CAPTURE_PICTURE = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_perfil);

            //grava no LOG
            Geral.gravarArquivoLog(this, "TELA", "Entrou na tela de perfil");

            // Extras can be null when the activity is started without any; ativacao then stays
            // false and sNome stays empty.
            Bundle extras = getIntent().getExtras();

            if (extras != null) {
                ativacao = extras.getBoolean("ativacao");
                sNome = extras.getString("nome", "");
            }

            edtNome = (EditText) findViewById(R.id.perfil_edtNome);
            edtCelular = (EditText)findViewById(R.id.perfil_edtCelular);
            edtMsgPessoal = (EditText)findViewById(R.id.perfil_edtMensagem);
            edtOrg = (EditText)findViewById(R.id.perfil_edtOrganizacao);
            edtObs = (EditText)findViewById(R.id.perfil_edtObs);
            imgFoto = (ImageView)findViewById(R.id.perfil_imgFoto);
            btnSalvar = (Button)findViewById(R.id.perfil_btnSalvar);

            // Mode switch: outside activation the phone field is shown and saving is only
            // reachable through the menu item. onPostExecute later hides the phone field again if
            // it loads empty.
            if (!ativacao) {
                btnSalvar.setVisibility(View.GONE);
                edtCelular.setVisibility(View.VISIBLE);
                SettingsHelper.getCodTipoUsu(PerfilActivity.this);
            } else {
                btnSalvar.setVisibility(View.VISIBLE);
                edtCelular.setVisibility(View.GONE);
            }

            /*** BOTÃO SALVAR */
            btnSalvar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        // salvar does its own name check and returns early, so this handler only
                        // guards against exceptions.
                        salvar();
                    }catch (Exception e) {
                        Log.e("JIMI", "err019001.10-" + e.getMessage());
                    }
                }
            });

            /*** IMAGEVIEW */
            imgFoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {

                        //monta o dialog
                        dialog1 = new Dialog(PerfilActivity.this);
                        dialog1.setContentView(R.layout.activity_perfil_visualiza_img);
                        dialog1.setCancelable(false);
                        dialog1.setTitle(R.string.txt_vis_img);

                        //monta a imagem
                        if (bitmap!=null){
                            imgFotoVisu = (ImageView)dialog1.findViewById(R.id.visualiza_img_imgView);
                            imgFotoVisu.setImageBitmap(bitmap);
                            imgFotoVisu.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog1.dismiss();
                                }
                            });
                            dialog1.show();
                        }


                    }catch (Exception e){
                        Log.e("JIMI", "err019001.1-" + e.getMessage());
                    }
                }
            });

            /*** BOTÃO CAPTURAR */
            btnCapturar = (Button)findViewById(R.id.perfil_btnCapturar);
            btnCapturar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {

                        // Relies on _path, which the background load assigns; the camera result
                        // comes back with CAPTURE_PICTURE.
                        _foto = _path + "foto.jpg";
                        _fotoToSave = _foto;
                        startCameraActivity();

                    }catch (Exception e){
                        Log.e("JIMI", "err019001.5-" + e.getMessage());
                    }
                }
            });

            /*** BOTÃO CARREGAR */
            btnCarregar = (Button)findViewById(R.id.perfil_btnCarregar);
            btnCarregar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {

                        // Picks any image type through a chooser; the chosen Uri is resolved in
                        // onActivityResult under SELECT_PICTURE.
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_PICK);
                        startActivityForResult(Intent.createChooser(intent,PerfilActivity.this.getString(R.string.txt_sel_foto)),SELECT_PICTURE);

                    }catch (Exception e){
                        Log.e("JIMI", "err019001.6-" + e.getMessage());
                    }
                }
            });

            calendar = Calendar.getInstance();

            // onCarregaInfo only assigns fields and decodes the bitmap off the UI thread;
            // onPostExecute copies them into the views on the UI thread. The progress dialog opens
            // in onPreExecute and is dismissed first in onPostExecute.
            new AsyncTask<Void, Object, Void>() {
                @Override
                protected void onPreExecute() {
                    progressDialog = ProgressDialog.show(PerfilActivity.this, "",
                            PerfilActivity.this.getString(R.string.txt_prog_info));
                    super.onPreExecute();
                }

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        onCarregaInfo();
                    }catch (Exception e){
                        Log.e("JIMI", "err019001.7-" + e.getMessage());
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(final Void result) {
                    try {
                        progressDialog.dismiss();

                        edtNome.setText(sNome);
                        edtCelular.setText(sCelular);
                        // Hides the phone field whenever the loaded number is empty, overriding
                        // the visibility chosen from ativacao; in activation mode, a stored number
                        // makes the field visible again.
                        if (edtCelular.getText().length()<=0) {
                            edtCelular.setVisibility(View.GONE);
                        } else {
                            edtCelular.setVisibility(View.VISIBLE);
                        }
                        edtMsgPessoal.setText(sMsgPessoal);
                        edtOrg.setText(sOrg);
                        edtObs.setText(sObs);
                        imgFoto.setImageBitmap(bitmap);
                        // A photo restored after recreation wins over the stored one this load
                        // decoded meanwhile.
                        if (_taken) onPhotoTaken();

                    }catch (Exception e){
                        Log.e("JIMI", "err019001.8-" + e.getMessage());
                    }
                    super.onPostExecute(result);
                }
            }.execute();

        }catch (Exception e){
            Log.e("JIMI", "err019001-" + e.getMessage());
        }

        // Built after the try block, so client exists for onStart and onStop even when the setup
        // above threw.
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    //--------------------------------------------------------
    private void onCarregaInfo(){
        try{

            // Creates the per-user folder under external storage so the photo lookup and the later
            // file writes have a directory to use.
            _path = Environment.getExternalStorageDirectory() + "/.telvovel/jimi/" + Globals.sUsuario + "/";
            File file = new File(_path);
            if (!file.exists()) {
                file.mkdirs();
            }

            //verifica se já gravou o registro pessoal e foto local
            //se não, precisa ir buscar no servidor
            if (!SettingsHelper.getGravouPerfil(this)) {

                RequestBody formBody = new FormEncodingBuilder()
                        .add("APELIDO", Geral.nullEmpty(Globals.sUsuario))
                        .build();
                // The reply is split on "|" and read at indexes 0, 2, 4, 6, 7, 8 and 9. For
                // example "OK|x|Ana|x|999|x|Hi|Org|Note|d" gives sNome "Ana" (when no name came in
                // the extras), sCelular "999", sMsgPessoal "Hi", sOrg "Org", sObs "Note" and sDir
                // "d". A shorter OK reply throws, and the outer catch only logs it.
                String[] sr = Geral.execPHP(getBaseContext(),  "https://www.servidor.example/servweb/android/djimi/", "adicionar_jimi.php", formBody).toString().split("\\|");
                if (sr[0].equals("OK")) {
                    // A name passed in the intent extras takes precedence over the server's name
                    // on this path; the local-table path below overwrites it.
                    if (sNome.length()<=0) {
                        sNome = sr[2].trim();
                    }
                    sCelular = sr[4].trim();
                    sMsgPessoal = sr[6].trim();
                    sOrg = sr[7].trim();
                    sObs = sr[8].trim();
                    sDir = sr[9].trim();

                    //carrega a imagem do aparelho
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 4;
                    if (bitmap!=null) {
                        bitmap.recycle();
                    }

                    // The code treats "N" as no stored image and any other value as a file name
                    // inside _path.
                    String src = Geral.verificaImg(_path, Globals.sUsuario );
                    if (!src.equals("N")) {
                        // Sampled to the 140x145 thumbnail size: the stored file may be the
                        // full-size gallery original.
                        bitmap = Geral.decodeSampledBitmapFromFile(new File(_path + src), 140, 145);
                    } else {
                        // Falls back to the bundled drawable so the views always get a bitmap
                        // after a successful reply.
                        bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.amigo);
                    }

                }

            } else {

                // Local source, used once a save has set the flag.
                myDB = getApplicationContext().openOrCreateDatabase("JIMI", Context.MODE_PRIVATE, null);
                sql = "";
                sql = " SELECT * FROM CAD_JIMI ";
                sql += " WHERE NOM_APEL_USER_JIM = ? ";

                // The user name is bound as a parameter rather than joined into the SQL; only the
                // first matching row is read.
                c = myDB.rawQuery(sql, new String[]{String.valueOf(Globals.sUsuario)});
                if (c != null)
                {
                    // Position the cursor at the first row.
                    if (c.moveToFirst())
                    {

                        sNome = c
                                .getString(c.getColumnIndex("NOM_USER_JIM"));
                        sCelular = c
                                .getString(c.getColumnIndex("NUM_FONE_CEL_JIM"));
                        sMsgPessoal = c
                                .getString(c.getColumnIndex("DES_MENS_JIM"));
                        sOrg = c
                                .getString(c.getColumnIndex("NOM_ORG_JIM"));
                        sObs = c
                                .getString(c.getColumnIndex("DES_OBS_JIM"));
                        sDir = c
                                .getString(c.getColumnIndex("DES_DIR_JIM"));
                        sSenha =  c
                                .getString(c.getColumnIndex("NUM_SENHA_JIM"));

                        // Keeps the password field non-null so the UPDATE in onSalvaInfo binds an
                        // empty string rather than null.
                        if (sSenha==null) {
                            sSenha = "";
                        }

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 4;
                        if (bitmap!=null) {
                            bitmap.recycle();
                        }
                        String src = Geral.verificaImg(_path, Globals.sUsuario );
                        if (!src.equals("N")) {
                            bitmap = Geral.decodeSampledBitmapFromFile(new File(_path + src), 140, 145);
                        } else {
                            bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.amigo);
                        }

                    }
                }

                if (!c.isClosed()) {
                    c.close();
                }

            }

        }catch (Exception e){
            Log.e("JIMI", "err019002-" + e.getMessage());
        }
    }

    /*** grava no banco de dados local */
    private void onSalvaInfo(){
        try{

            if (!Globals.sUsuario.equals("")) {

                //atualiza no banco de dados local
                myDB = getApplicationContext().openOrCreateDatabase("JIMI", Context.MODE_PRIVATE, null);
                sql = "";
                sql  =  " UPDATE CAD_JIMI SET ";
                sql += " 	NOM_USER_JIM = ?, ";
                sql += " 	DES_MENS_JIM = ?, ";
                sql += " 	DES_OBS_JIM = ?, ";
                sql += " 	NOM_ORG_JIM = ?, ";
                sql += " 	NUM_FONE_CEL_JIM = ?, ";
                sql += " 	NUM_SENHA_JIM = ? ";
                sql += " WHERE NOM_APEL_USER_JIM = ? ";
                // The bound values follow the order of the placeholders: name, message, notes,
                // organization, phone, password, then the user key in the WHERE clause.
                myDB.execSQL(sql, new Object[]{
                        edtNome.getText().toString().trim(),
                        edtMsgPessoal.getText().toString().trim(),
                        edtObs.getText().toString().trim(),
                        edtOrg.getText().toString().trim(),
                        edtCelular.getText().toString().trim(),
                        sSenha,
                        Globals.sUsuario});
                // "N" is sent as PARAM when no new photo was chosen; otherwise it is replaced by
                // the encoded image.
                String tmp = "N";

                //grava foto local (se houver)
                if (!savePhoto.equals("")) {

                    // Removes the user's previous stored image before the new file is written.
                    Geral.deleteImg(_path, Globals.sUsuario);

                    // The bitmap is scaled to 140x145 and compressed as PNG, where the quality
                    // argument has no effect, and the bytes are Base64-encoded; the same text is
                    // written to disk and sent as PARAM.
                    bitmap = Bitmap.createScaledBitmap(bitmap, 140, 145, true);
                    ByteArrayOutputStream blob = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 80, blob);
                    tmp =  Base64.encodeBytes(blob.toByteArray(), 1);

                    // File name is the user, a dash, the twelve-character dataFoto and ".jpg".
                    Base64.decodeToFile(tmp, _path + Globals.sUsuario + "-" + dataFoto + ".jpg");

                    //salva a imagem em tamanho real na pasta
                    if (savePhoto.equals("CAR")) {
                        // For gallery picks the thumbnail file just written is overwritten by the
                        // full-size original under the same name, which is why the load decodes it
                        // sampled.
                        copyFile(selectedImagePath, _path + Globals.sUsuario + "-" + dataFoto + ".jpg");
                    }
                }

                //grava no servidor de imagens
                RequestBody formBody = new FormEncodingBuilder()
                        .add("NOME", Geral.nullEmpty(edtNome.getText().toString().trim()))
                        .add("EMAIL", "@")
                        .add("MSGPESSOAL",  Geral.nullEmpty(edtMsgPessoal.getText().toString().trim()))
                        .add("OBS",  Geral.nullEmpty(edtObs.getText().toString().trim()))
                        .add("ORG",  Geral.nullEmpty(edtOrg.getText().toString().trim()))
                        .add("CELULAR", Geral.nullEmpty(edtCelular.getText().toString().trim()))
                        .add("USUARIO", Geral.nullEmpty(Globals.sUsuario))
                        .add("PARAM",  Geral.nullEmpty(tmp))
                        .add("DATAIMG", Geral.nullEmpty(dataFoto))
                        .add("DIR", Geral.nullEmpty(sDir))
                        .build();
                // Stores the reply as text; the flag below is set once this call returns without
                // throwing, so later loads read the local table.
                retorno = Geral.execPHP(getBaseContext(),  "https://www.servidor.example/servweb/android/djimi/", "atualiza_info_jimi.php", formBody).toString();

                //atualiza no servidor ok!
                SettingsHelper.saveGravouPerfil(this, true);

            }

        }catch (Exception e){
            Log.e("JIMI", "err019003-" + e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode, final Intent data) {
        // Cancelled or failed results are ignored for both request codes.
        if (resultCode == RESULT_OK) {
            try {
                if (requestCode==SELECT_PICTURE){

                    // getPath returns "" when it cannot resolve the Uri; new File("").exists() is
                    // false, so that case ends in the not-found toast.
                    selectedImagePath = getPath(data.getData());
                    if (!new File(selectedImagePath).exists()){
                        Toast.makeText(PerfilActivity.this, R.string.txt_arquivo_nao_encontrado, Toast.LENGTH_LONG).show();
                    } else {

                        _fotoToSave = selectedImagePath;

                        savePhoto = "CAR";

                        //monta o dialog
                        dialog1 = new Dialog(PerfilActivity.this);
                        dialog1.setContentView(R.layout.activity_perfil_visualiza_img);
                        dialog1.setCancelable(true);
                        dialog1.setTitle(R.string.txt_vis_img);

                        // Decodes at a quarter of each dimension, then scales to the 140x145
                        // thumbnail and rounds the corners, the same steps as onPhotoTaken.
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 4;
                        bitmap = BitmapFactory.decodeFile(selectedImagePath, options);
                        bitmap = Bitmap.createScaledBitmap(bitmap, 140, 145, true);
                        bitmap = Geral.getRoundedCornerBitmap(bitmap);
                        imgFoto.setImageBitmap(bitmap);

                        imgFotoVisu = (ImageView)dialog1.findViewById(R.id.visualiza_img_imgView);
                        imgFotoVisu.setImageBitmap(bitmap);
                        imgFotoVisu.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog1.dismiss();
                            }
                        });

                        dialog1.show();

                        // Same stamp as in onPhotoTaken, read from the calendar created in
                        // onCreate.
                        dataFoto = Geral.Lpad(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)), "0", 2)
                                +
                                Geral.Lpad(String.valueOf(calendar.get(Calendar.MONTH)), "0", 2)
                                +
                                Geral.Lpad(String.valueOf(calendar.get(Calendar.YEAR)), "0", 4)
                                +
                                Geral.Lpad(String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)), "0", 2)
                                +
                                Geral.Lpad(String.valueOf(calendar.get(Calendar.MINUTE)), "0", 2);

                    }
                } else if (requestCode==CAPTURE_PICTURE) {
                    // The camera wrote its output to _foto through EXTRA_OUTPUT, so the returned
                    // intent is not read.
                    onPhotoTaken();
                }
            }catch (Exception e){
                Log.e("JIMI", "err019004-" + e.getMessage());
            }
        }
    }

    /**
     * Resolves a content Uri to a file path through the MediaStore DATA column. managedQuery ties
     * the cursor to the activity's lifecycle. Any failure, including a null cursor or an empty
     * result, is logged and yields "".
     */
    public String getPath(Uri uri) {
        String s = "";
        try{
            String[] projection = { MediaStore.Images.Media.DATA };
            Cursor cursor = managedQuery(uri, projection, null, null, null);
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            s = cursor.getString(column_index);
        } catch (Exception e) {
            Log.e("JIMI", "err019005-" + e.getMessage());
        }
        return s;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try{
            // Remembers that a photo was taken and its file, so the preview can be rebuilt after
            // the activity is recreated.
            outState.putBoolean("photo_taken", _taken);
            outState.putString("foto", _foto);
        } catch (Exception e) {
            Log.e("JIMI", "err019006-" + e.getMessage());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        try{
            // Decodes the camera file saved in onSaveInstanceState again.
            _foto = savedInstanceState.getString("foto", _foto);
            if (savedInstanceState.getBoolean("photo_taken")) {
                onPhotoTaken();
            }
        } catch (Exception e) {
            Log.e("JIMI", "err019007-" + e.getMessage());
        }
    }

    /**
     * Turns _foto into a shareable Uri through Geral.getUriForFile and grants read and write
     * access so the camera app can write the full-size photo there.
     */
    protected void startCameraActivity() {
        try {
            Uri u = Geral.getUriForFile(this, new File(_foto));
            Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            it.putExtra(MediaStore.EXTRA_OUTPUT, u);
            it.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(it, CAPTURE_PICTURE);
        }catch (Exception e){
            Log.e("JIMI", "err019008-" + e.getMessage());
        }
    }

    /**
     * Called from the camera result, from state restore and after the initial load. It decodes
     * _foto, marks the photo as taken with savePhoto "CAP", recycles the previous bitmap and
     * stamps dataFoto.
     */
    protected void onPhotoTaken() {
        try{

            _taken = true;
            savePhoto = "CAP";

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 4;

			/* limpa a imagem da mémória (se houver) */
            if (bitmap!=null) {
                bitmap.recycle();
            }

            // Sampled by 4 in each dimension before scaling down to the 140x145 thumbnail.
            bitmap = BitmapFactory.decodeFile(_foto, options);
            bitmap = Bitmap.createScaledBitmap(bitmap, 140, 145, true);
            bitmap = Geral.getRoundedCornerBitmap(bitmap);
            imgFoto.setImageBitmap(bitmap);

            dataFoto = Geral.Lpad(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)), "0", 2)
                    +
                    Geral.Lpad(String.valueOf(calendar.get(Calendar.MONTH)), "0", 2)
                    +
                    Geral.Lpad(String.valueOf(calendar.get(Calendar.YEAR)), "0", 4)
                    +
                    Geral.Lpad(String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)), "0", 2)
                    +
                    Geral.Lpad(String.valueOf(calendar.get(Calendar.MINUTE)), "0", 2);

        }catch (Exception e){
            Log.e("JIMI", "err019009-" + e.getMessage());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back closes the screen outside activation; during activation it returns false, leaving
        // the key unconsumed by this method.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (!ativacao) {
                this.finish();
                return true;
            } else {
                return false;
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Copies the file in 1024-byte chunks until read returns -1. A missing input is logged under
     * its own tag, and other errors fall to the outer catch.
     */
    private void copyFile(String inputPath, String outputPath) {
        try{

            File file = new File(outputPath);
            if (!file.exists()) {
                file.mkdirs();
            }

            InputStream in = null;
            OutputStream out = null;
            try {

                in = new FileInputStream(inputPath);
                out = new FileOutputStream(outputPath);

                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                in.close();
                in = null;

                // write the output file
                out.flush();
                out.close();
                out = null;

            }  catch (FileNotFoundException fnfe1) {
                Log.e("JIMI", "err019010-" + fnfe1.getMessage());
            }
        } catch (Exception e) {
            Log.e("JIMI", "err019011-" + e.getMessage());
        }

    }

    private void salvar() {

        // Empty name: shows a hint, focuses the field and starts no save.
        if (edtNome.getText().toString().equals("")) {
            Toast.makeText(getBaseContext(),R.string.txt_inf_nome, Toast.LENGTH_SHORT).show();
            edtNome.requestFocus();
            return;
        } else {

            // Same pattern as the load task: the progress dialog brackets the background save, and
            // onPostExecute reads retorno on the UI thread.
            new AsyncTask<Void, Object, Void>() {
                @Override
                protected void onPreExecute() {
                    progressDialog = ProgressDialog
                            .show(PerfilActivity.this,
                                    "",
                                    PerfilActivity.this
                                            .getString(R.string.txt_prog_salv));
                    super.onPreExecute();
                }

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        onSalvaInfo();
                    }catch (Exception e){
                        Log.e("JIMI", "err019001.3-" + e.getMessage());
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(final Void result) {
                    try {
                        progressDialog.dismiss();

                        // "TIMEOUT" shows an alert and keeps the screen open; "OK" leaves; any
                        // other reply shows an error toast and keeps the user's edits.
                        if (retorno.equals("TIMEOUT")) {
                            //alerta de erro
                            AlertDialog.Builder dlg = new AlertDialog.Builder(
                                    PerfilActivity.this);
                            dlg.setTitle(PerfilActivity.this
                                    .getString(R.string.txt_msg_falha));
                            dlg.setNeutralButton("OK", null);
                            dlg.show();
                        } else {
                            if (retorno.equals("OK")) {

                                if (!ativacao) {
                                    PerfilActivity.this.finish();
                                } else {
                                    // Activation flow: opens the main screen through its action
                                    // string, then the help screen with an empty doc, and closes
                                    // this one.
                                    PerfilActivity.this.startActivity(new Intent("net.telvovel.MAINSCREEN"));
                                    Intent it = new Intent(PerfilActivity.this,
                                            AjudaActivity.class);
                                    it.putExtra("doc", "");
                                    PerfilActivity.this.startActivity(it);
                                    PerfilActivity.this.finish();
                                }
                            } else {
                                Toast.makeText(getBaseContext(),R.string.txt_msg_err_slv, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }catch (Exception e){
                        Log.e("JIMI", "err019001.4-" + e.getMessage());
                    }
                    super.onPostExecute(result);
                }
            }.execute();
        }
    }

    // MENU

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_perfil, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The menu save runs the same salvar path as the button; help opens with the profile page
        // document.
        if (id == R.id.action_perfil_salvar) {
            salvar();
            return true;
        } else if (id == R.id.action_perfil_ajuda) {
            Intent it = new Intent(PerfilActivity.this,
                    AjudaActivity.class);
            it.putExtra("doc", "perfil.php");
            startActivity(it);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onStart() {
        super.onStart();

        // Connects the client and starts an App Indexing view action; onStop ends an equal action
        // before disconnecting.
        client.connect();
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "Perfil Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://net.telvovel.jimi/http/host/path")
        );
        AppIndex.AppIndexApi.start(client, viewAction);
    }

    @Override
    public void onStop() {
        super.onStop();

        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "Perfil Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://net.telvovel.jimi/http/host/path")
        );
        // Ends the view action while still connected, then disconnects.
        AppIndex.AppIndexApi.end(client, viewAction);
        client.disconnect();
    }
}
