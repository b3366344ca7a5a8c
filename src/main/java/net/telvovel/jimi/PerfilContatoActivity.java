/*
 * Shows the profile of the contact named by Globals.sContatoPerfil and lets the user toggle its
 * location flag; for a new contact it also lets the user pick a group and then save or discard the
 * contact. onCreate binds the views and keeps the edit fields disabled. It then starts a
 * background task that refreshes the contact through Geral.onAtualizaInfoAmigo and fills string
 * fields and a bitmap through onCarregaInfos. That task's onPostExecute copies those values into
 * the views, enables them and clears the first flag, so later checkbox changes are written by
 * onLiberaLocalizacao. Each database action opens the private "JIMI" database into the shared cn
 * field. Back and cancel end in atualizaContato, which syncs the contact and finishes the screen.
 */
package net.telvovel.jimi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;


public class PerfilContatoActivity extends AppCompatActivity {

    /**
     * Profile edit fields; they start disabled through onDisableComponentes and are enabled only
     * when the loading task has filled them.
     */
    private EditText edtNome;
    private EditText edtOrganizacao;
    private EditText edtCelular;
    private EditText edtMensPessoal;
    private EditText edtObs;
    private CheckBox chkLocalizacao;
    private ImageView imgFoto;
    private TextView txtPerfilNome;
    private Button btnCancelar;
    private Button btnSalvar;
    private EditText edtGrupo;
    /**
     * Holds the save and cancel buttons; it is visible only when novo_contato is "S".
     */
    private TableLayout tblBotoes;
    /**
     * Shared by every background task on this screen: each task assigns it in onPreExecute and
     * dismisses it in onPostExecute, so only the dialog shown last is reachable through it.
     */
    ProgressDialog progressDialog;

    /**
     * Database handle shared by all methods; each user reopens it, so it refers to whichever
     * handle was opened last.
     */
    private SQLiteDatabase cn = null;
    private Context context = this;
    /**
     * Cursor over the contact row, set by onCarregaInfos; the local cursor in the group picker
     * shadows it.
     */
    private Cursor c = null;

    private String SQL_STATEMENT = "";
    /**
     * Contact values read by onCarregaInfos; each stays an empty string when no row is found or
     * its column is null, and sImei is written into the group link on save.
     */
    private String sImei = "";
    private String sDir = "";
    private String sNome = "";
    private String sOrganizacao = "";
    private String sCelular = "";
    private String sMensPessoal = "";
    private String sObs = "";
    /**
     * "S" or "N" location flag. sLocalizacaoInic keeps the value loaded from the row so onKeyDown
     * can compare against it; both stay "N" when no row is found.
     */
    private String sLocalizacao = "N";
    private String sLocalizacaoInic = "N";
    /**
     * Per-contact folder where the contact's picture is looked up.
     */
    private String _path = "";
    /**
     * True until the loaded data has been shown, so the setChecked call made while loading does
     * not trigger a database write.
     */
    private boolean first = true;
    private Bitmap bitmap = null;
    /**
     * Set on the background thread when the refresh reports "TIMEOUT"; read in onPostExecute to
     * show the failure dialog.
     */
    private boolean timeout = false;
    /**
     * Group names offered by the picker, with the "none" text in slot 0.
     */
    CharSequence[] csLista = null;
    /**
     * "S" when the screen is opened for a newly added contact: the buttons and the group field are
     * then shown and the back key is swallowed.
     */
    private String novo_contato = "N";
    /**
     * When false, finishing this screen also starts ContatosActivity in "C" mode.
     */
    private boolean tela_opcoes = true;


    /**
     * Steps run in a fixed order: read the extras, bind the views, set visibility, disable the
     * fields, register the listeners, and only then start the loading task whose onPostExecute
     * writes into those views. Any exception is logged and can leave the screen partly set up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_perfil_contato);
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // Both values are read only when extras exist; otherwise the defaults "N" and true
                // remain.
                novo_contato = extras.getString("novo_contato");

                tela_opcoes = extras.getBoolean("tela_opcoes");
            }


            Geral.gravarArquivoLog(this, "TELA", "Entrou na tela de perfil do contato");

            tblBotoes = (TableLayout) findViewById(R.id.perfil_cont_TableLayout02);
            txtPerfilNome = (TextView) findViewById(R.id.perfil_cont_txtPerfilName);
            txtPerfilNome.setText(context.getString(R.string.txt_perfil_cont).replace("##NOME##", Globals.sContatoPerfil.replace("@GMAIL.COM", "")));

            edtNome = (EditText) findViewById(R.id.perfil_cont_edtNome);
            edtOrganizacao = (EditText) findViewById(R.id.perfil_cont_edtOrganizacao);
            edtCelular = (EditText) findViewById(R.id.perfil_cont_edtCelular);
            edtMensPessoal = (EditText) findViewById(R.id.perfil_cont_edtMensagem);
            edtObs = (EditText) findViewById(R.id.perfil_cont_edtObs);
            imgFoto = (ImageView) findViewById(R.id.perfil_cont_imgFoto);
            btnSalvar = (Button) findViewById(R.id.perfil_cont_btnSalvar);
            btnCancelar = (Button) findViewById(R.id.perfil_cont_btnCancelar);
            edtGrupo = (EditText) findViewById(R.id.perfil_cont_edtGrupo);

            if (novo_contato.equals("S")) {
                tblBotoes.setVisibility(View.VISIBLE);
                edtGrupo.setVisibility(View.VISIBLE);
            } else {
                edtGrupo.setVisibility(View.GONE);
                tblBotoes.setVisibility(View.GONE);
            }

            chkLocalizacao = (CheckBox) findViewById(R.id.perfil_cont_txt_localizacao);
            // Looks up the platform's holo light checkbox drawable by name through the system
            // resources; getIdentifier yields 0 when no such drawable exists.
            int resId = Resources.getSystem().getIdentifier("btn_check_holo_light", "drawable", "android");
            chkLocalizacao.setButtonDrawable(resId);

            chkLocalizacao.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Skipped while first is true, so showing the loaded value does not write it
                    // straight back to the database.
                    if (!first) {
                        onLiberaLocalizacao(isChecked);
                    }
                }
            });

            // For example, a Globals._path of "/sdcard/" and a contact "ANA" give
            // "/sdcard/.telvovel/jimi/ANA/".
            _path = Globals._path + ".telvovel/jimi/" + Globals.sContatoPerfil + "/";

            onDisableComponentes();

            // Cancel deletes the contact row, matching the nickname case-insensitively, and then
            // hands over to atualizaContato, which syncs and closes the screen.
            btnCancelar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        cn = getApplicationContext().openOrCreateDatabase("JIMI", Context.MODE_PRIVATE, null);
                        String updateTable = " DELETE FROM CAD_CONTATO_JIMI   WHERE UPPER(NOM_APEL_USER_CJI) = UPPER(?) ";
                        cn.execSQL(updateTable, new Object[]{Globals.sContatoPerfil});

                        if (cn.isOpen()) {
                            cn.close();
                        }

                        // The sync starts after the delete has run and the handle is closed, so it
                        // sees the local row already removed.
                        atualizaContato();
                    } catch (Exception err) {
                        Log.e("JIMI", "err010001.4-" + err.getMessage());
                    }
                }
            });

            btnSalvar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        // Save links the contact to the chosen group off the UI thread, then
                        // closes the screen.
                        new AsyncTask<Void, Object, Boolean>() {
                            String grupo = "";

                            @Override
                            protected void onPreExecute() {

                                progressDialog = ProgressDialog.show(PerfilContatoActivity.this, "", getString(R.string.txt_processando), false);

                                // The group name is read in onPreExecute because that runs on the
                                // UI thread, where the view may be touched; doInBackground uses
                                // only this copy.
                                grupo = edtGrupo.getText().toString();

                                super.onPreExecute();
                            }

                            @Override
                            protected Boolean doInBackground(Void... voids) {

                                String updateTable, insertTable, sCodGrupo;
                                sCodGrupo = "";
                                Cursor crs;
                                boolean ret = true;

                                try {
                                    // A blank or all-space group skips every database step, and
                                    // the task just returns true.
                                    if (grupo.trim().length() > 0) {
                                        cn = getApplicationContext().openOrCreateDatabase("JIMI", Context.MODE_PRIVATE, null);

                                        String selectQuery = " SELECT NUM_IDEN_CGJ FROM CAD_GRUPO_JIMI WHERE UPPER(DES_GRU_CGJ) = UPPER(?)";
                                        crs = cn.rawQuery(selectQuery, new String[]{grupo});

                                        if (crs != null) {
                                            if (crs.moveToFirst()) {
                                                // Takes the id of the first group whose name matches
                                                // case-insensitively; sCodGrupo stays empty when
                                                // nothing matches.
                                                sCodGrupo = crs.getString(crs.getColumnIndex("NUM_IDEN_CGJ"));
                                            }
                                        }

                                        if (!crs.isClosed()) {
                                            crs.close();
                                        }

                                        // Removes any existing link between this contact and the
                                        // group before inserting, so saving the same group twice
                                        // still leaves one link row.
                                        updateTable = " DELETE FROM REL_GRUPO_CONTATO_JIMI  WHERE NUM_IDEN_RGJ = " + sCodGrupo + " AND NOM_APEL_USER_RGJ = ? ";
                                        cn.execSQL(updateTable, new Object[]{Globals.sContatoPerfil});

                                        insertTable = " INSERT INTO REL_GRUPO_CONTATO_JIMI  (NUM_IDEN_RGJ, NOM_APEL_USER_RGJ, COD_IMEI_RGJ) " +
                                                " VALUES (" + sCodGrupo + ", ?, ?) ";
                                        cn.execSQL(insertTable, new Object[]{Globals.sContatoPerfil, sImei});

                                        cn.close();

                                        // The group is synced only after the local link is written
                                        // and the handle closed.
                                        Geral.atualizaGrupoSite(PerfilContatoActivity.this, sCodGrupo);
                                    }
                                } catch (Exception err) {
                                    Log.e("JIMI", "err010001.5.1-" + err.getMessage());
                                    // A failure only turns the result to false; onPostExecute
                                    // ignores the result and finishes the screen in either case.
                                    ret = false;
                                }

                                return ret;
                            }

                            @Override
                            protected void onPostExecute(Boolean r) {

                                progressDialog.dismiss();

                                if (!tela_opcoes) {

                                    Intent intentMain = new Intent(PerfilContatoActivity.this, ContatosActivity.class);
                                    intentMain.putExtra("modo_uso", "C");
                                    // Passes the chosen group name, which may be empty, on to the
                                    // contacts list.
                                    intentMain.putExtra("grupo", grupo);
                                    PerfilContatoActivity.this.startActivity(intentMain);
                                }

                                PerfilContatoActivity.this.finish();

                                super.onPostExecute(r);
                            }
                        }.execute();


                    } catch (Exception err) {
                        Log.e("JIMI", "err010001.5-" + err.getMessage());
                    }
                }
            });

            // The group field acts as a picker: when the finger lifts, it lists every row of
            // CAD_GRUPO_JIMI ordered by id, with a "none" entry first.
            edtGrupo.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {

                    if (MotionEventCompat.getActionMasked(event) == android.view.MotionEvent.ACTION_UP) {
                        try {
                            cn = getApplicationContext().openOrCreateDatabase("JIMI", Context.MODE_PRIVATE, null);

                            String selectQuery = " SELECT * FROM CAD_GRUPO_JIMI ORDER BY NUM_IDEN_CGJ ";
                            Cursor c = cn.rawQuery(selectQuery, null);

                            int iCont = 1;

                            if (c != null) {
                                // The array is one longer than the row count so that slot 0 can
                                // hold "none"; for example, 3 groups give 4 entries, with the
                                // names in slots 1 to 3.
                                csLista = new CharSequence[(c.getCount() + 1)];
                                csLista[0] = getString(R.string.txt_nenhum);

                                // A fresh cursor sits at position -1, so the first pass moves it
                                // to row 0. Each pass then reads one name and advances until the
                                // cursor passes the last row.
                                while (!c.isAfterLast()) {
                                    if (c.getPosition() == -1) {
                                        c.moveToFirst();
                                    }

                                    int idxNom = c.getColumnIndex("DES_GRU_CGJ");

                                    csLista[iCont] = c.getString(idxNom);
                                    c.moveToNext();
                                    iCont++;
                                }
                            }

                            if (!c.isClosed()) {
                                c.close();
                            }
                            cn.close();

                            if (csLista.length > 0) {
                                new AlertDialog.Builder(PerfilContatoActivity.this)
                                        .setTitle(getString(R.string.txt_grupo))
                                        .setItems(csLista, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int item) {

                                                try {
                                                    // Choosing "none" clears the field, and save then
                                                    // skips the group step.
                                                    if (csLista[item].toString().equals(getString(R.string.txt_nenhum))) {
                                                        edtGrupo.setText("");
                                                    } else {
                                                        edtGrupo.setText(csLista[item].toString());
                                                    }
                                                } catch (Exception err) {
                                                    Log.e("JIMI", "err010001.1-" + err.getMessage());
                                                }
                                            }
                                        })
                                        .setNeutralButton(getString(R.string.txt_voltar), null)
                                        .show();
                            } else {
                                Toast.makeText(getApplicationContext(), R.string.msg_nenhum_grupo, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception err) {
                            Log.e("JIMI", "err010001.6-" + err.getMessage());
                        }
                    }
                    // Returning true for every event keeps the view's own touch handling from
                    // running, so tapping opens the list rather than the keyboard.
                    return true;
                }
            });

            // Loading task: the refresh and the local reads run in the background, and the views
            // are filled afterwards on the UI thread.
            new AsyncTask<Void, Object, Void>() {
                @Override
                protected void onPreExecute() {
                    progressDialog = ProgressDialog.show(PerfilContatoActivity.this, "", getString(R.string.txt_prog_info));
                    super.onPreExecute();
                }

                @Override
                protected Void doInBackground(Void... voids) {

                    try {
                        String retono = Geral.onAtualizaInfoAmigo(context, Globals.sContatoPerfil, _path, true);

                        timeout = false;
                        // On "TIMEOUT", onCarregaInfos is skipped, so the fields keep their empty
                        // defaults and the bitmap stays null.
                        if (retono.equals("TIMEOUT")) {
                            timeout = true;
                        } else {
                            onCarregaInfos();
                        }
                    } catch (Exception err) {
                        Log.e("JIMI", "err010001.1-" + err.getMessage());
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void r) {

                    try {
                        AlertDialog.Builder builder;
                        progressDialog.dismiss();

                        if (timeout) {
                            builder = new AlertDialog.Builder(PerfilContatoActivity.this);
                            builder.setTitle(PerfilContatoActivity.this.getString(R.string.txt_msg_falha));
                            builder.setNeutralButton("OK", null);
                            builder.show();
                        }

                        // Runs even after a timeout, so the fields are enabled showing whatever
                        // values were loaded, possibly empty.
                        edtNome.setText(sNome.trim());
                        edtCelular.setText(sCelular.trim());
                        edtMensPessoal.setText(sMensPessoal.trim());
                        edtOrganizacao.setText(sOrganizacao.trim());
                        edtObs.setText(sObs.trim());
                        imgFoto.setImageBitmap(bitmap);

                        if (sLocalizacao.equals("S")) {
                            chkLocalizacao.setChecked(true);
                        } else {
                            chkLocalizacao.setChecked(false);
                        }

                        // The fields are enabled before first is cleared, and the setChecked calls
                        // above ran while first was still true, so they caused no write.
                        onEnableComponentes();

                        first = false;
                    } catch (Exception err) {
                        Log.e("JIMI", "err010001.2-" + err.getMessage());
                    }

                    super.onPostExecute(r);
                }
            }.execute();


        } catch (Exception err) {
            Log.e("JIMI", "err010001-" + err.getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Runs on the background thread. It loads the contact picture, using the default amigo
     * drawable when Geral.verificaImg returns "N", and copies each non-null column of the contact
     * row into its string field; null columns keep their previous values. The bitmap is then
     * stored in Globals.bitmapAmigo whether or not a row was found.
     */
    private void onCarregaInfos() {
        try {
            cn = getApplicationContext().openOrCreateDatabase("JIMI", Context.MODE_PRIVATE, null);

            String fname = Geral.verificaImg(_path, Globals.sContatoPerfil);

            if (fname.equals("N")) {
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.amigo);
            } else {
                bitmap = BitmapFactory.decodeFile(_path + fname);
            }

            // Matches the nickname exactly, whereas the cancel delete compares it
            // case-insensitively.
            SQL_STATEMENT = "SELECT * FROM CAD_CONTATO_JIMI WHERE NOM_APEL_USER_CJI = ? ";

            c = cn.rawQuery(SQL_STATEMENT, new String[]{Globals.sContatoPerfil});

            if (c != null && c.moveToFirst()) {
                if (!c.isNull(c.getColumnIndex("NOM_USER_CJI"))) {
                    sNome = c.getString(c.getColumnIndex("NOM_USER_CJI"));
                }

                if (!c.isNull(c.getColumnIndex("NOM_ORG_CJI"))) {
                    sOrganizacao = c.getString(c.getColumnIndex("NOM_ORG_CJI"));
                }

                if (!c.isNull(c.getColumnIndex("NUM_FONE_CEL_CJI"))) {
                    sCelular = c.getString(c.getColumnIndex("NUM_FONE_CEL_CJI"));
                }

                if (!c.isNull(c.getColumnIndex("DES_MENS_CJI"))) {
                    sMensPessoal = c.getString(c.getColumnIndex("DES_MENS_CJI"));
                }

                if (!c.isNull(c.getColumnIndex("DES_OBS_CJI"))) {
                    sObs = c.getString(c.getColumnIndex("DES_OBS_CJI"));
                }

                if (!c.isNull(c.getColumnIndex("STA_AGRUD_CJI"))) {
                    sLocalizacao = c.getString(c.getColumnIndex("STA_AGRUD_CJI"));
                }

                if (!c.isNull(c.getColumnIndex("COD_IMEI_CJI"))) {
                    sImei = c.getString(c.getColumnIndex("COD_IMEI_CJI"));
                }

                if (!c.isNull(c.getColumnIndex("DES_DIR_CJI"))) {
                    sDir = c.getString(c.getColumnIndex("DES_DIR_CJI"));
                }

                // The baseline for onKeyDown is copied only when a row was read.
                sLocalizacaoInic = sLocalizacao;
            }

            Globals.bitmapAmigo = bitmap;

        } catch (Exception err) {
            Log.e("JIMI", "err010002-" + err.getMessage());
        } finally {
            if (cn.isOpen()) {
                cn.close();
            }

            if (!c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * Enables the loaded fields; the group field and buttons are left to the visibility set in
     * onCreate.
     */
    private void onEnableComponentes() {
        try {
            edtNome.setEnabled(true);
            edtOrganizacao.setEnabled(true);
            edtCelular.setEnabled(true);
            edtMensPessoal.setEnabled(true);
            edtObs.setEnabled(true);
            chkLocalizacao.setEnabled(true);
        } catch (Exception err) {
            Log.e("JIMI", "err010003-" + err.getMessage());
        }
    }

    private void onDisableComponentes() {
        try {
            edtNome.setEnabled(false);
            edtOrganizacao.setEnabled(false);
            edtCelular.setEnabled(false);
            edtMensPessoal.setEnabled(false);
            edtObs.setEnabled(false);
            chkLocalizacao.setEnabled(false);

        } catch (Exception err) {
            Log.e("JIMI", "err010004-" + err.getMessage());
        }
    }

    /**
     * Writes 'S' or 'N' to the contact row each time the checkbox changes after loading;
     * sLocalizacao itself is not updated here.
     */
    private void onLiberaLocalizacao(boolean iStatus) {
        try {
            cn = getApplicationContext().openOrCreateDatabase("JIMI", Context.MODE_PRIVATE, null);

            if (iStatus) {
                SQL_STATEMENT = "UPDATE CAD_CONTATO_JIMI SET STA_AGRUD_CJI = 'S' WHERE NOM_APEL_USER_CJI = ? ";

            } else {
                SQL_STATEMENT = "UPDATE CAD_CONTATO_JIMI SET STA_AGRUD_CJI = 'N' WHERE NOM_APEL_USER_CJI = ? ";

            }
            // The flag text is fixed in each statement, and only the nickname is bound as a
            // parameter.
            cn.execSQL(SQL_STATEMENT, new Object[]{Globals.sContatoPerfil});

        } catch (Exception err) {
            Log.e("JIMI", "err010005-" + err.getMessage());
        } finally {
            if (cn.isOpen()) {
                cn.close();
            }

            // The cursor is only set once the contact data has been loaded
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * For a new contact the back key is swallowed. For an existing one, the location flag is
     * written again if it differs from the loaded value and the contact is synced; the key is
     * consumed, and atualizaContato closes the screen when the sync ends.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Other keys fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            try {
                if (novo_contato.equals("S")) {
                    return true;
                }

                cn = getApplicationContext().openOrCreateDatabase("JIMI", Context.MODE_PRIVATE, null);

                // Writes the flag only when sLocalizacao differs from the value loaded in
                // onCarregaInfos.
                if (!sLocalizacaoInic.equals(sLocalizacao)) {
                    SQL_STATEMENT = "UPDATE CAD_CONTATO_JIMI SET STA_AGRUD_CJI = ? WHERE NOM_APEL_USER_CJI = ?";
                    cn.execSQL(SQL_STATEMENT, new Object[]{sLocalizacao, Globals.sContatoPerfil});
                }

                atualizaContato();
                return true;

            } catch (Exception err) {
                Log.e("JIMI", "err010006-" + err.getMessage());
            } finally {
                // Closes the handle right after atualizaContato has started its task; that task
                // uses the activity, not cn.
                if (cn != null) {
                    cn.close();
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes whichever handle cn last referred to.
        if (cn != null) {
            cn.close();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_perfil_contato, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The help item opens AjudaActivity and passes this screen's page name as "doc".
        if (id == R.id.action_perfil_contato_ajuda) {
            try {
                Intent ajudaIntent = new Intent(this, AjudaActivity.class);
                ajudaIntent.putExtra("doc", "perfil_contato.php");
                this.startActivity(ajudaIntent);
                return true;
            } catch (Exception err) {
                Log.e("JIMI", "err010001.3-" + err.getMessage());
                return false;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Syncs the contact through Geral.atualizaContatoSite in the background. Errors are only
     * logged, and the screen closes either way.
     */
    private void atualizaContato() {

        new AsyncTask<Void, Object, Void>() {
            @Override
            protected void onPreExecute() {
                progressDialog = ProgressDialog.show(PerfilContatoActivity.this, "", getString(R.string.txt_prog_salv));
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... voids) {

                try {
                    Geral.atualizaContatoSite(PerfilContatoActivity.this, Globals.sContatoPerfil);
                } catch (Exception err) {
                    Log.e("JIMI", "err010006.1-" + err.getMessage());
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void r) {

                progressDialog.dismiss();

                if (!tela_opcoes) {
                    Intent intentMain = new Intent(PerfilContatoActivity.this, ContatosActivity.class);
                    intentMain.putExtra("modo_uso", "C");
                    // Passes an empty group, unlike save, which passes the chosen one.
                    intentMain.putExtra("grupo", "");
                    PerfilContatoActivity.this.startActivity(intentMain);
                }

                PerfilContatoActivity.this.finish();

                super.onPostExecute(r);
            }
        }.execute();

    }
}
