/*
 * Builds a management report screen. On start it loads contacts from the local JIMI SQLite
 * database, optionally limited to one group, and posts the qualifying names to a server script.
 * The names that script sends back are shown in a checkable list. Choosing generate from the menu
 * packs the picked date, the chkEu flag and the checked contacts into a string delimited by '#'
 * and '|'. It then runs Geral.enviarEventos in the background and posts that string base64-encoded
 * to a second script, whose OK reply carries a PDF that is saved under _path and opened in a
 * viewer. The async steps and menu handlers share state through the fields objList, grupo,
 * dados_envio and file_name.
 */
package net.telvovel.jimi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * The async tasks, dialogs and menu handlers read values that the others set, so that state lives
 * in the fields below rather than in locals.
 */
public class GestaoActivity extends AppCompatActivity {

    /**
     * Opened at the start of each database operation and closed when it ends: in onPostExecute of
     * the loading task, or in the finally block of the group menu branch.
     */
    private SQLiteDatabase myDB = null;

    /**
     * Null until a load returns at least one contact; generate reads the selected items from this
     * adapter's list, so before that the generate branch ends in its catch and returns false.
     */
    CustomAdapter dataAdapter = null;
    /**
     * Static and reassigned in every onPreExecute; each onPostExecute dismisses whichever dialog
     * is stored at that moment.
     */
    private static ProgressDialog progressDialog;
    /**
     * Set in onPreExecute of the report task, then used both to write the downloaded PDF and to
     * open it, so both steps refer to the same run's file.
     */
    private String file_name = "";

    double total = 0;
    /**
     * Empty means all contacts; otherwise it holds the group name picked in the menu dialog and is
     * bound as the query parameter in carregaCompartilhamento.
     */
    private String grupo = "";

    /**
     * onCreate stores the date with a midnight time suffix, but the generate branch rebuilds it
     * without the time, and only that form goes into dados_envio.
     */
    private String data_ini = "";
    /**
     * Rebuilt from scratch on each generate and read later, on a background thread, by
     * geraRelatorio.
     */
    private String dados_envio = "";

    /**
     * Folder on external storage where the report PDFs are written and from which they are opened.
     */
    private final String _path = Environment.getExternalStorageDirectory()+"/Relatorios_DJIMI/";

    /**
     * Replaced with a new list at the start of each load and again when the server answers OK;
     * displayListView reads it on the UI thread after the load finishes.
     */
    private ArrayList<ObjCompartilha> objList = null;

    /**
     * Hold today's date at start so the picker can be initialised; the generate branch overwrites
     * them with the picked date.
     */
    private int cyear;
    private int cmonth;
    private int cday;

    private ListView listView;

    private DatePicker dtpData;
    private CheckBox chkEu;
    private CheckBox chkTodos;

    /**
     * Group names for the chooser dialog: index 0 is the all-contacts label and the rest follow
     * cursor order, so the clicked index maps straight to a name.
     */
    private CharSequence[] csLista;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try {

            setContentView(R.layout.activity_gestao);

            Geral.gravarArquivoLog(GestaoActivity.this, "TELA", "Entrou na tela de relatório de gestão");

            // Creating the folder here gives the report download a place to write into later.
            File file = new File(_path);
            if (!file.exists()){
                file.mkdirs();
            }

            dtpData = (DatePicker) findViewById(R.id.gestao_data);

            chkEu = (CheckBox) findViewById(R.id.gestao_chk_eu);
            chkTodos = (CheckBox) findViewById(R.id.gestao_chk_todos);

            listView = (ListView) findViewById(R.id.gestao_listview);

            //pega a data atual
            final Calendar c = Calendar.getInstance();
            cyear = c.get(Calendar.YEAR);
            cmonth = c.get(Calendar.MONTH);
            cday = c.get(Calendar.DAY_OF_MONTH);

            // The picker month is zero-based, so month index 2 and day 5 become "05/03/" followed
            // by the year.
            data_ini = String.format("%02d", dtpData.getDayOfMonth())+"/"+String.format("%02d",(dtpData.getMonth() + 1))+"/"+Integer.toString(dtpData.getYear()) +" 00:00:00";

            // Sets the picker to today; the listener is empty, so the picker is only read when a
            // report is generated.
            dtpData.init(cyear, cmonth, cday,
                    new DatePicker.OnDateChangedListener() {
                        public void onDateChanged(DatePicker view,
                                                  int year,
                                                  int monthOfYear,
                                                  int dayOfMonth) {
                        }
                    });

            // Starts the first load with grupo still empty, which means all contacts.
            carregaCompartilhamento();

            chkTodos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {

                        // Only rows currently on screen exist as child views, and each row's root
                        // is cast to RelativeLayout, so this loop toggles just the visible
                        // checkboxes.
                        for (int i = 0; i < listView.getChildCount(); i++) {

                            RelativeLayout relativeLayout = (RelativeLayout) listView.getChildAt(i);
                            CheckBox ch = (CheckBox) relativeLayout.findViewById(R.id.gestao_itens_checkbox);
                            ch.setChecked(chkTodos.isChecked());

                        }

                        // Sets the flag on every item so that rows drawn later by getView match.
                        // The adapter's list holds the same objects, so the change is visible to
                        // generate.
                        for (int i = 0; i < objList.size(); i++) {
                            objList.get(i).setSelected(chkTodos.isChecked());
                        }

                    } catch (Exception err) {

                        Log.e("JIMI", "err063001.1-" + err.getMessage());

                    }

                }
            });

        } catch (Exception err) {

            Log.e("JIMI", "err063001-" + err.getMessage());

        }

    }

    /**
     * Loads the list in two passes. First it collects eligible names from the local table and
     * posts them to the server. Then, for each name the server returns, it reads the contact
     * details again locally.
     */
    private void carregaCompartilhamento(){

        new AsyncTask<Void, Object, String>() {

            @Override
            protected void onPreExecute() {

                // The database is opened on the UI thread before the background work starts and is
                // closed in onPostExecute.
                myDB = getApplicationContext().openOrCreateDatabase("JIMI", Context.MODE_PRIVATE, null);

                progressDialog = ProgressDialog.show(GestaoActivity.this, "", getString(R.string.txt_processando), true);

                super.onPreExecute();
            }
            @Override
            protected String doInBackground(Void... params) {

                String param = "";
                String query = "";

                try {

                    // Names are appended as "name#" after a leading '#', so names a and b give
                    // "#a#b#".
                    String strList = "#";

                    objList = new ArrayList<>();

                    // With a group, the subquery joins REL_GRUPO_CONTATO_JIMI to CAD_GRUPO_JIMI on
                    // NUM_IDEN to find the members of that group; grupo is passed as the ?
                    // argument rather than pasted into the SQL.
                    query = (grupo.length() > 0?
                            " SELECT DES_DIR_CJI, NOM_APEL_USER_CJI FROM CAD_CONTATO_JIMI "+
                                    " WHERE NOM_APEL_USER_CJI IN ("+
                                    "        SELECT R.NOM_APEL_USER_RGJ FROM REL_GRUPO_CONTATO_JIMI R, CAD_GRUPO_JIMI G "+
                                    "              WHERE G.DES_GRU_CGJ = ? "+
                                    "              AND G.NUM_IDEN_CGJ = R.NUM_IDEN_RGJ) ":
                            " SELECT DES_DIR_CJI, NOM_APEL_USER_CJI FROM CAD_CONTATO_JIMI ");

                    query += " ORDER BY NOM_APEL_USER_CJI";

                    Cursor c = myDB.rawQuery(query, grupo.length() > 0 ? new String[]{grupo} : null);

                    if (c != null) {

                        if (c.moveToFirst()) {
                            do {

                                // Keeps a name only if it is non-null, is not the current user, is
                                // not the fixed support address and contains "@GMAIL.COM"; the
                                // comparisons are case-sensitive.
                                if ((c.getString(c.getColumnIndex("NOM_APEL_USER_CJI")) != null)
                                        && (!c.getString(c.getColumnIndex("NOM_APEL_USER_CJI")).equals(Globals.sUsuario))
                                        && (!c.getString(c.getColumnIndex("NOM_APEL_USER_CJI")).equals("SUPORTE@MAIL.EXAMPLE"))
                                        && (c.getString(c.getColumnIndex("NOM_APEL_USER_CJI")).contains("@GMAIL.COM"))) {

                                    strList += c.getString(c.getColumnIndex("NOM_APEL_USER_CJI")) + "#";

                                }

                            } while (c.moveToNext());
                        }

                    }

                    if (!c.isClosed()) {
                        c.close();
                    }

                    if (strList.length() > 0) {

                        // For server folder d and names a and b, param becomes "LBR#d##a#b#", with
                        // a doubled '#' because strList already starts with one.
                        param = "LBR#"+Globals.v_dirServidor+"#"+strList;

                        RequestBody builder = new FormEncodingBuilder()
                                .add("param", param)
                                .build();

                        String ret = "https://www.servidor.example/servweb/android/djimi/";
                        String arq = "ver_lic_lista.php";

                        ret = Geral.execPHP(GestaoActivity.this, ret, arq, builder).toString();

                        // The reply is split on '#'. The first piece must be OK, and each later
                        // piece holds '|'-separated fields of which only the first, the contact
                        // name, is used.
                        String split[] = ret.split("\\#");

                        if (split[0].equals("OK")) {

                            int total = split.length;

                            objList = new ArrayList<>();

                            // Starts at 1 to skip the status piece.
                            for (int i = 1; i < total; i++) {

                                String[] split2 = split[i].split("\\|");

                                query = " SELECT COD_IMEI_CJI, DES_DIR_CJI, NOM_USER_CJI FROM CAD_CONTATO_JIMI A"+
                                        "   WHERE NOM_APEL_USER_CJI = ? ";

                                Cursor cursor = myDB.rawQuery(query, new String[]{split2[0]});
                                cursor.moveToFirst();

                                String imei = (cursor.getString(cursor.getColumnIndex("COD_IMEI_CJI")) != null) ? cursor.getString(cursor.getColumnIndex("COD_IMEI_CJI")) : "";
                                String dir = (cursor.getString(cursor.getColumnIndex("DES_DIR_CJI")) != null) ? cursor.getString(cursor.getColumnIndex("DES_DIR_CJI")) : "";
                                String nome = (cursor.getString(cursor.getColumnIndex("NOM_USER_CJI")) != null) ? cursor.getString(cursor.getColumnIndex("NOM_USER_CJI")) : "";

                                // Only contacts with a non-empty IMEI are listed; each one enters
                                // with type "CMP", empty extra fields and selected set to false.
                                if (imei.length() > 0) {

                                    ObjCompartilha objCompartilha = new ObjCompartilha(split2[0],
                                            nome,
                                            imei,
                                            dir,
                                            "CMP",
                                            "",
                                            "",
                                            false);

                                    objList.add(objCompartilha);

                                }

                                if (!cursor.isClosed()) {
                                    cursor.close();
                                }

                            }

                        }


                    }


                } catch (Exception err) {

                    // Any failure returns "ERRO", but onPostExecute does not look at the result,
                    // so whatever objList holds is still displayed.
                    Log.e("JIMI", "err063001.2-" + err.getMessage());

                    return "ERRO";

                }

                return "OK";
            }

            @Override
            protected void onPostExecute(String err) {

                // Dismisses the dialog and closes the database before building the list, whatever
                // the background step returned.
                progressDialog.dismiss();

                if (myDB.isOpen()) {
                    myDB.close();
                }

                displayListView();

                super.onPostExecute(err);

            }

        }.execute();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_gestao, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if (id == R.id.action_gestao_gerar) {

            try {

                // Snapshots the picker so the report uses the date showing at the moment generate
                // is tapped.
                cyear = dtpData.getYear();
                cmonth = dtpData.getMonth();
                cday = dtpData.getDayOfMonth();

                data_ini = String.format("%02d", dtpData.getDayOfMonth())+"/"+String.format("%02d",(dtpData.getMonth() + 1))+"/"+Integer.toString(dtpData.getYear());

                // pTodos is "S" when chkEu is checked and "N" otherwise.
                String pTodos = (!chkEu.isChecked()? "N" : "S");

                // Header layout: "LBR#date|flag|#user||imei|serverdir#". Each selected contact
                // then appends "contato|nome|imei|dir#".
                dados_envio = "LBR#"+data_ini+"|"+pTodos+"|"+"#"+Globals.sUsuario+"||"+Globals.v_IMEI+"|"+Globals.v_dirServidor+"#";


                //recupera os contatos selecionados

                ArrayList<ObjCompartilha> objList1 = dataAdapter.objList;

                // Counts the checked contacts taken from the adapter's list, whose items are the
                // same objects toggled by the checkboxes and by select-all.
                int totSel = 0;

                for (int i=0; i < objList1.size(); i++) {

                    ObjCompartilha objCompartilha = objList1.get(i);

                    if (objCompartilha.isSelected()) {

                        totSel++;

                        dados_envio += objCompartilha.getContato()+"|"+
                                objCompartilha.getNome()+"|"+
                                objCompartilha.getImei()+"|"+
                                objCompartilha.getDir()+
                                "#";
                    }

                }

                // A report needs at least one checked contact or chkEu checked; otherwise only a
                // toast is shown.
                if ((totSel > 0) || (chkEu.isChecked())) {
                    enviaDados();
                } else {

                    Toast.makeText(getApplicationContext(), getString(R.string.msg_sel_cont_rel), Toast.LENGTH_LONG).show();

                }

            } catch (Exception err) {

                Log.e("JIMI", "err063007.1-" + err.getMessage());

                return false;

            }

        } else if (id == R.id.action_gestao_grupos){

            // Starts at 1 because slot 0 of csLista holds the all-contacts label.
            int i = 1;

            try {

                // Opened here and closed in the finally block below, even when an exception is
                // caught.
                myDB = getApplicationContext().openOrCreateDatabase("JIMI", Context.MODE_PRIVATE, null);

                String query = " SELECT * FROM CAD_GRUPO_JIMI ORDER BY NUM_IDEN_CGJ ";

                Cursor c = myDB.rawQuery(query, null);

                if (c != null) {

                    // One slot per group plus the label slot, so three groups give an array of
                    // length 4.
                    csLista = new CharSequence[c.getCount()+1];

                    csLista[0] = getString(R.string.txt_todos_contatos);

                    // A fresh cursor sits at position -1, so the check below moves it to the first
                    // row on the first pass; each pass then copies one DES_GRU_CGJ name and
                    // advances.
                    while (!c.isAfterLast()) {

                        if (c.getPosition() == -1) {
                            c.moveToFirst();
                        }

                        int s = c.getColumnIndex("DES_GRU_CGJ");
                        String nome = c.getString(s);

                        csLista[i] = nome;

                        c.moveToNext();

                        i++;
                    }

                }

                if (!c.isClosed()) {
                    c.close();
                }

                if (csLista.length > 0) {

                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.txt_grupo))
                            .setItems(csLista, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    try {

                                        // Picking the label clears the filter and picking a group
                                        // sets it; both reload the list, and
                                        // carregaCompartilhamento opens its own database
                                        // connection.
                                        if (csLista[which].toString().equals(getString(R.string.txt_todos_contatos))) {
                                            grupo = "";
                                            carregaCompartilhamento();
                                        } else {
                                            grupo = csLista[which].toString();
                                            carregaCompartilhamento();
                                        }

                                    } catch (Exception err) {

                                        Log.e("JIMI", "err009001.3.2-" + err.getMessage());

                                    }

                                }
                            })
                            .setNeutralButton(getString(R.string.txt_voltar), null)
                            .show();

                } else {

                    Toast.makeText(getApplicationContext(), R.string.msg_nenhum_grupo, Toast.LENGTH_SHORT).show();
                }

            } catch (Exception err) {

                Log.e("JIMI", "err063007.2-" + err.getMessage());

                return false;

            } finally {

                // Runs right after the dialog is shown, before any choice is made; a choice
                // reloads through carregaCompartilhamento, which opens the database again itself.
                if (myDB != null)
                    myDB.close();
            }

            return true;

        }

        return super.onOptionsItemSelected(item);

    }

    /**
     * With results, it attaches a new adapter over objList. With none, it clears the list, and
     * only when no group filter is set does it show a non-cancelable notice whose OK closes the
     * screen.
     */
    private void displayListView() {

        try {

            if (objList.size() > 0) {

                dataAdapter = new CustomAdapter(this,
                        R.layout.activity_gestao_itens, objList);

                listView.setAdapter(dataAdapter);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    }
                });


            } else {

                listView.setAdapter(null);

                // With a group filter, an empty result just leaves the list blank, so the user can
                // pick another group.
                if (grupo.length() <= 0) {

                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:

                                    try {

                                        finish();

                                    } catch (Exception err) {

                                        Log.e("JIMI", "err063003.1-" + err.getMessage());

                                    }

                                    break;
                            }

                        }
                    };

                    android.app.AlertDialog.Builder builder;

                    builder = new android.app.AlertDialog.Builder(GestaoActivity.this);
                    builder.setMessage(getString(R.string.msg_sem_compartilhado))
                            .setTitle(R.string.txt_aviso)
                            .setPositiveButton("OK", dialogClickListener)
                            .setCancelable(false)
                            .show();

                }

            }

        } catch (Exception err) {

            Log.e("JIMI", "err063003-" + err.getMessage());

        }

    }

    /**
     * Keeps its own list holding the same ObjCompartilha objects as the list it was built from;
     * getView reads rows from that list.
     */
    private class CustomAdapter extends ArrayAdapter<ObjCompartilha> {

        private ArrayList<ObjCompartilha> objList = new ArrayList<ObjCompartilha>();

        public CustomAdapter(Context context, int textViewResourceId, ArrayList<ObjCompartilha> objList) {

            super(context, textViewResourceId, objList);

            this.objList.addAll(objList);

        }

        private class ViewHolder {

            TextView cabecalho;
            CheckBox contato;
            RelativeLayout linha;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            CustomAdapter.ViewHolder holder = null;

            try {

                // Rows are inflated once and then recycled. The click listener reads its item from
                // the checkbox tag, so it stays correct when a recycled row shows another item.
                if (convertView == null) {

                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    convertView = vi.inflate(R.layout.activity_gestao_itens, null);

                    holder = new CustomAdapter.ViewHolder();

                    holder.contato = (CheckBox) convertView.findViewById(R.id.gestao_itens_checkbox);

                    holder.cabecalho = (TextView) convertView.findViewById(R.id.gestao_itens_txtcabecalho);

                    holder.linha = (RelativeLayout) convertView.findViewById(R.id.gestao_itens_layout);

                    convertView.setTag(holder);

                    holder.contato.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {

                            try {

                                CheckBox cb = (CheckBox) v;

                                // The tag is reset on every bind below, so this is the item
                                // currently shown in the row.
                                ObjCompartilha objCompartilha = (ObjCompartilha) cb.getTag();

                                objCompartilha.setSelected(cb.isChecked());

                            } catch (Exception err) {

                                Log.e("JIMI", "err063004.1-" + err.getMessage());

                            }

                        }

                    });

                } else {

                    holder = (CustomAdapter.ViewHolder) convertView.getTag();

                }

                ObjCompartilha objContato = objList.get(position);

                // Every bind resets background, visibility, text and checked state, because a
                // recycled row still carries the previous item's values.
                holder.linha.setBackgroundColor(Color.parseColor("#ffffff"));

                holder.contato.setVisibility(View.VISIBLE);

                holder.cabecalho.setVisibility(View.VISIBLE);

                holder.contato.setText(objContato.getContato());
                // The tag ties the checkbox to the current item so that the listener updates the
                // right object.
                holder.contato.setTag(objContato);

                holder.cabecalho.setText(objContato.getNome());

                // The checked state comes from the model, so the selection survives scrolling.
                if (objContato.isSelected()) {

                    holder.contato.setChecked(true);

                } else {

                    holder.contato.setChecked(false);

                }

            } catch (Exception err) {

                Log.e("JIMI", "err063004-" + err.getMessage());

            }

            return convertView;

        }

    }

    /**
     * Runs Geral.enviarEventos off the UI thread, then starts geraRelatorio from onPostExecute, so
     * the report request only begins after that call has ended, even if it threw.
     */
    private void enviaDados(){

        new AsyncTask<Void, Object, Void>() {

            @Override
            protected void onPreExecute() {

                // The dialog is cancelable, but cancelling only hides it; the task keeps running.
                progressDialog = ProgressDialog.show(GestaoActivity.this, "", getString(R.string.txt_processando), false);
                progressDialog.setCancelable(true);

                super.onPreExecute();
            }
            @Override
            protected Void doInBackground(Void... params) {

                try {

                        Geral.enviarEventos(GestaoActivity.this);

                } catch (Exception err) {

                    Log.e("JIMI", "err063005.1-" + err.getMessage());

                }

                return null;
            }

            @Override
            protected void onPostExecute(Void params) {

                try {

                    progressDialog.dismiss();

                    geraRelatorio();

                } catch (Exception err) {

                    Log.e("JIMI", "err063005.2-" + err.getMessage());

                }

                super.onPostExecute(params);
            }

        }.execute();


    }

    /**
     * Posts dados_envio to the report script and saves the returned PDF under _path, then opens it
     * with an ACTION_VIEW intent if the file exists.
     */
    private void geraRelatorio(){

        new AsyncTask<Void, Object, Void>() {

            @Override
            protected void onPreExecute() {

                progressDialog = ProgressDialog.show(GestaoActivity.this, "", getString(R.string.txt_processando), false);
                progressDialog.setCancelable(true);

                super.onPreExecute();

                // file_name is taken from the current time plus ".pdf" and is set before the
                // background step that writes it.
                Date noDate = new Date();
                String tpStamp = "ddMMyyyyhhHHmmss";
                SimpleDateFormat sdf = new SimpleDateFormat(tpStamp);
                Calendar dateTime = Calendar.getInstance();
                dateTime.setTime(noDate);
                String sNowTime = sdf.format(dateTime.getTime());

                file_name = sNowTime+".pdf";

            }
            @Override
            protected Void doInBackground(Void... params) {

                try {

                    // The payload goes out base64-encoded, as a single form field named str_dados.
                    String dadosCript = Base64.encodeBytes(dados_envio.getBytes(), 2);

                    RequestBody builder = new FormEncodingBuilder()
                            .add("str_dados", Geral.nullEmpty(dadosCript))
                            .build();

                    String ret = "https://www.servidor.example/servweb/android/djimi/";
                    String arq = "rel_gestao.php";

                    ret = Geral.execPHP(GestaoActivity.this, ret, arq, builder).toString();

                    if (ret != null){

                        String sResu[] = ret.split("\\#");

                        // On an OK reply, piece 1 is base64 file content that is decoded straight
                        // into _path plus file_name; any other reply writes nothing.
                        if (sResu[0].equals("OK")){

                            Base64.decodeToFile(sResu[1], _path + file_name);

                        }

                    }

                } catch (Exception err) {

                    Log.e("JIMI", "err063006.1-" + err.getMessage());

                }

                return null;
            }

            @Override
            protected void onPostExecute(Void params) {

                try {

                    progressDialog.dismiss();

                    // Whether the file exists is the only success test, so any earlier failure
                    // ends in the error toast.
                    File file = new File(_path + file_name);

                    if (file.exists()) {

                        // The file's URI comes from Geral.getUriForFile and is sent with the PDF
                        // MIME type, so a viewer app opens it.
                        Uri path = Geral.getUriForFile(GestaoActivity.this, new File(_path + file_name));
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setDataAndType(path, "application/pdf");
                        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(i);

                    } else {

                        Toast.makeText(getApplicationContext(), getString(R.string.msg_erro_rel), Toast.LENGTH_LONG).show();

                    }

                } catch (Exception err) {

                    Log.e("JIMI", "err063006.2-" + err.getMessage());

                }

                super.onPostExecute(params);
            }

        }.execute();


    }

}
