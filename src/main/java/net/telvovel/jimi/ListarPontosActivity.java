/*
 * Lists points and fences from the local SQLite database "JIMI" in an expandable list, one group
 * per contact with the user's own group first, optionally narrowed by a group filter.
 * carregarDados runs a contact query and then one point query per contact, filling listaAmigos,
 * listaPontos and arr_img at matching indices for a SimpleExpandableListAdapter whose child rows
 * open an action menu. Menu choices pass the chosen point to other screens through static Globals
 * fields, and Globals.stateLstCerca carries the list's scroll and expansion state across restarts.
 * After an edit, removal or new point the activity starts a fresh copy of itself and finishes; a
 * status broadcast or onResume reloads in place with the current filter.
 */
package net.telvovel.jimi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Fields are shared between the lifecycle methods, the adapter's callbacks and the two AsyncTasks;
 * only the doInBackground bodies run off the UI thread.
 */
public class ListarPontosActivity extends AppCompatActivity {

    /**
     * Single handle reused by every query path: carregarDados, the filter menu and the adapter's
     * name lookup each reopen it and close it in their own finally blocks, and the exit paths
     * close it again before finishing.
     */
    SQLiteDatabase myDB = null;
    /**
     * Contact pictures, one per group, in the same order as listaAmigos; getGroupView fetches by
     * groupPosition, so an insertion at index 0 in one list must be mirrored in the other.
     */
    private ArrayList<Bitmap> arr_img;
    private String _path = "";
    /**
     * Group data for the adapter: one HashMap per contact with the keys NOME, APEL, APEL_VISU,
     * IMEI and DIR.
     */
    ArrayList listaAmigos;
    /**
     * Child data for the adapter: a list of point maps per contact, where entry i belongs to
     * listaAmigos entry i, including an empty list for a contact whose point query found nothing.
     */
    ArrayList listaPontos;
    private Bitmap bitmap;
    /**
     * Scratch list for one contact's points; a new instance is created per contact because the
     * reference itself is stored in listaPontos.
     */
    ArrayList listaRegistros;
    HashMap map_amigos;
    private ExpandableListView lst_pontos;
    /**
     * Static, so the point-removal task and posicaoAtual, which each create it in onPreExecute and
     * dismiss it in onPostExecute, share one slot; only the most recent dialog is held.
     */
    private static ProgressDialog progressDialog;
    private TextView tvw_aviso;
    private TextView tvw_filtro;
    /**
     * Entries of the group-filter dialog: index 0 is the "all" label, index 1 the "no group"
     * label, and from index 2 onward the DES_GRU_CGJ names in NUM_IDEN_CGJ order.
     */
    CharSequence[] csLista = null;
    /**
     * Current filter passed to carregarDados: "" shows all points, "IND" only points without a
     * group, anything else is a group name; onResume and the receiver reuse it so a reload keeps
     * the user's choice.
     */
    private String grupo_filtro = "";
    /**
     * Static and reset to null after each unregisterReceiver call, so the several exit paths that
     * check it unregister the held instance at most once.
     */
    private static StatusServiceReceiver statusReceiver;
    /**
     * Both come from the "codigo" and "apelido_cont" extras; apelido_cont_cerca, when non-empty,
     * selects which groups carregarDados expands after loading.
     */
    private String codigo_cerca = "";
    private String apelido_cont_cerca = "";

    /**
     * Wires the layout, reads the launch extras, does the first load and registers the status
     * receiver; any exception is only logged, leaving whatever part of the screen was set up
     * before it.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.activity_pontos);

            Geral.gravarArquivoLog(this, "TELA", "Entrou na tela de cercas");


            lst_pontos=(ExpandableListView)findViewById(R.id.listar_pontos_lst_pontos);
            tvw_aviso = (TextView) findViewById(R.id.listar_pontos_tvwAviso);

            Bundle extras = getIntent().getExtras();

            // The "apelido_cont" extra is read only when "codigo" is present, so launching with
            // just "apelido_cont" leaves no group expanded.
            if(extras !=null){
                if(extras.getString("codigo") !=null) {
                    codigo_cerca = extras.getString("codigo");
                    apelido_cont_cerca = extras.getString("apelido_cont");
                }

                if(extras.getString("tipo") !=null) {
                    // A "NOT_OS" launch asks what to do with a running LOS navigation; both
                    // buttons finish this activity, so the list loaded below is only seen behind
                    // the dialog.
                    if (extras.getString("tipo").equals("NOT_OS")) {
                        final String los = extras.getString("los");
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("Navegação LOS: " + los);
                        builder.setMessage("Qual ação deseja realizar para a navegação em andamento?");
                        // Not cancelable, so back or an outside touch cannot dismiss it without
                        // picking Parar or Continuar.
                        builder.setCancelable(false);
                        builder.setPositiveButton("Parar",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        // Stopping broadcasts a "DEL" request carrying the LOS
                                        // code to the "net.telvovel.servico.ReceiverCerca" action,
                                        // then passes the point named "LOS:" plus that code, with
                                        // this device's IMEI as both monitored and requester, to
                                        // Geral.apagarPonto, and calls Geral.cancelaNotification
                                        // with id 11 before finishing.
                                        Intent mIntent = new Intent();
                                        mIntent.setAction("net.telvovel.servico.ReceiverCerca");
                                        mIntent.putExtra("tipo", "DEL");
                                        mIntent.putExtra("los", los);
                                        sendBroadcast(mIntent);

                                        Geral.apagarPonto(ListarPontosActivity.this, null, "", Globals.v_IMEI, "LOS:" + los, Globals.v_IMEI, true, false);

                                        Geral.cancelaNotification(ListarPontosActivity.this, 11);

                                        ListarPontosActivity.this.finish();
                                        return;
                                    }
                                }
                        );
                        builder.setNegativeButton("Continuar",
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int id) {
                                        ListarPontosActivity.this.finish();
                                        return;
                                    }
                                }
                        );
                        // show() returns at once, so onCreate continues into the data load and
                        // receiver registration while the dialog is open.
                        builder.show();
                    }
                }
            }

            // Base folder for contact pictures; carregarDados looks in a subfolder named after
            // each contact's apelido.
            _path=Globals._path+"/.telvovel/jimi/";

            // Initial load uses the empty filter, so all points; onResume runs right after and
            // loads the same data again.
            carregarDados(grupo_filtro);

            //Inicia receiver se houver atualizacao na lista de pontos
            IntentFilter mStatusIntentFilter = new IntentFilter(
                    "net.telvovel.JIMI.action.STATUS_PONTO");

            // A new receiver instance replaces the static one on every onCreate; the exit paths
            // unregister whichever instance the field holds at that time.
            statusReceiver = new StatusServiceReceiver();

            // Registers the StatusServiceReceiver and its intent filter
            registerReceiver(statusReceiver, mStatusIntentFilter);

        }catch(Exception erro){
            Log.e("JIMI", "err008002-" + erro.getMessage());
        }
    }

    /**
     * Reloads with the remembered filter on every return to the screen, so changes made in other
     * activities show up without a restart.
     */
    public void onResume(){
        super.onResume();

        try {

            carregarDados(grupo_filtro);

        } catch (Exception ex) {
            Log.e("JIMI", "err008003-" + ex.getMessage());
        }
    }


    /**
     * Rebuilds the whole list from the database for the given filter ("" all, "IND" ungrouped,
     * else a group name) and installs a new adapter; returns false only when an exception escapes,
     * which is logged, and true otherwise, including when nothing was found.
     */
    public boolean carregarDados(String filtro){

        try{
            // Opened here and closed in the finally block below.
            myDB = getApplicationContext().openOrCreateDatabase("JIMI", Context.MODE_PRIVATE, null);
            String sQuery = "";
            String[] sArgs = null;

            // Empty filter lists every contact that has at least one point not marked 'D'. "IND"
            // limits this to points with no group, and any other value is treated as a group name
            // bound as a parameter. The group and status conditions apply to both sides of the
            // OR on COD_IMEI_PJI.
            if(filtro.length() <= 0) {
                // Aliases NOME, APEL, IMEI and DIR are shared by both halves of the UNION so the
                // loop below reads either table the same way; UNION also drops rows whose four
                // values are identical in both tables.
                sQuery = " SELECT NOM_USER_JIM NOME, NOM_APEL_USER_JIM APEL, COD_IMEI_JIM IMEI, DES_DIR_JIM DIR " +
                        " FROM CAD_JIMI " +
                        " WHERE EXISTS (" +
                        "SELECT 1 FROM HIS_PONTO_CONTATO_JIMI " +
                        "       WHERE STA_ATV_PJI <> 'D' AND ((COD_IMEI_SOL_PJI = COD_IMEI_JIM AND COD_IMEI_PJI = COD_IMEI_SOL_PJI) " +
                        "       OR (COD_IMEI_PJI IS NULL OR COD_IMEI_PJI= ''))" +
                        ") " +
                        "UNION " +
                        " SELECT NOM_USER_CJI NOME, NOM_APEL_USER_CJI APEL, COD_IMEI_CJI IMEI, DES_DIR_CJI DIR" +
                        " FROM CAD_CONTATO_JIMI " +
                        " WHERE EXISTS (" +
                        "SELECT 1 FROM HIS_PONTO_CONTATO_JIMI " +
                        "       WHERE STA_ATV_PJI <> 'D' AND " +
                        "(COD_IMEI_PJI = COD_IMEI_CJI OR COD_IMEI_SOL_PJI = COD_IMEI_CJI)" +
                        " AND COD_IMEI_SOL_PJI = '" + Globals.v_IMEI + "' " +
                        ") ";
            }else if(filtro.equals("IND")){
                sQuery = " SELECT NOM_USER_JIM NOME, NOM_APEL_USER_JIM APEL, COD_IMEI_JIM IMEI, DES_DIR_JIM DIR " +
                        " FROM CAD_JIMI " +
                        " WHERE EXISTS (" +
                        "SELECT 1 FROM HIS_PONTO_CONTATO_JIMI " +
                        "       WHERE (DES_GRU_PJI IS NULL OR DES_GRU_PJI = '') AND STA_ATV_PJI <> 'D' AND ((COD_IMEI_SOL_PJI = COD_IMEI_JIM AND COD_IMEI_PJI = COD_IMEI_SOL_PJI) " +
                        "       OR (COD_IMEI_PJI IS NULL OR COD_IMEI_PJI= ''))" +
                        ") " +
                        "UNION " +
                        " SELECT NOM_USER_CJI NOME, NOM_APEL_USER_CJI APEL, COD_IMEI_CJI IMEI, DES_DIR_CJI DIR" +
                        " FROM CAD_CONTATO_JIMI " +
                        " WHERE EXISTS (" +
                        "SELECT 1 FROM HIS_PONTO_CONTATO_JIMI " +
                        "       WHERE (DES_GRU_PJI IS NULL OR DES_GRU_PJI = '') AND STA_ATV_PJI <> 'D' AND " +
                        "(COD_IMEI_PJI = COD_IMEI_CJI OR COD_IMEI_SOL_PJI = COD_IMEI_CJI)" +
                        " AND COD_IMEI_SOL_PJI = '" + Globals.v_IMEI + "' " +
                        ") ";
            }else{
                sQuery = " SELECT NOM_USER_JIM NOME, NOM_APEL_USER_JIM APEL, COD_IMEI_JIM IMEI, DES_DIR_JIM DIR " +
                        " FROM CAD_JIMI " +
                        " WHERE EXISTS (" +
                        "SELECT 1 FROM HIS_PONTO_CONTATO_JIMI " +
                        "       WHERE  DES_GRU_PJI = ? AND STA_ATV_PJI <> 'D' AND ((COD_IMEI_SOL_PJI = COD_IMEI_JIM AND COD_IMEI_PJI = COD_IMEI_SOL_PJI) " +
                        "       OR (COD_IMEI_PJI IS NULL OR COD_IMEI_PJI= ''))" +
                        ") " +
                        "UNION " +
                        " SELECT NOM_USER_CJI NOME, NOM_APEL_USER_CJI APEL, COD_IMEI_CJI IMEI, DES_DIR_CJI DIR" +
                        " FROM CAD_CONTATO_JIMI " +
                        " WHERE EXISTS (" +
                        "SELECT 1 FROM HIS_PONTO_CONTATO_JIMI " +
                        "       WHERE DES_GRU_PJI = ? AND STA_ATV_PJI <> 'D' AND " +
                        "(COD_IMEI_PJI = COD_IMEI_CJI OR COD_IMEI_SOL_PJI = COD_IMEI_CJI)" +
                        " AND COD_IMEI_SOL_PJI = '" + Globals.v_IMEI + "' " +
                        ") ";
                // The group name appears once in each UNION half, so it is bound twice: filtro
                // "Casa" gives {"Casa", "Casa"}. For "" and "IND" sArgs stays null because those
                // queries have no placeholders.
                sArgs = new String[]{filtro, filtro};
            }

            // Appended after the UNION, so it sorts the combined rows; the user's own row is later
            // moved to the front whatever its sorted place.
            sQuery += " ORDER BY NOM_APEL_USER_JIM";

            Cursor c = myDB.rawQuery(sQuery, sArgs);

            // Fresh lists on every call, so the previous adapter keeps its own lists; the clear
            // calls act on lists that are already empty.
            listaAmigos = new ArrayList<>();
            listaPontos = new ArrayList<>();
            listaAmigos.clear();
            listaPontos.clear();

            arr_img= new ArrayList<Bitmap>();

            if (c != null) {
                // Loop for a cursor starting at position -1: the first pass moves to row 0, and
                // each pass ends with moveToNext; an empty cursor reports isAfterLast at once, so
                // no group is built.
                while (!c.isAfterLast()) {
                    if (c.getPosition()==-1)
                        c.moveToFirst();

                    int nome = c.getColumnIndex("NOME");
                    int apel = c.getColumnIndex("APEL");
                    int imei = c.getColumnIndex("IMEI");
                    int dir = c.getColumnIndex("DIR");

                    map_amigos = new HashMap<String, String>();
                    // NOME shown in the group header: "" when null, the fixed label "Cercas e
                    // Pontos Base" for the row whose APEL equals Globals.sUsuario, otherwise the
                    // stored name.
                    if(c.isNull(nome)) {
                        map_amigos.put("NOME", "");
                    }else if(Globals.sUsuario.equals(c.getString(apel))){
                        map_amigos.put("NOME", "Cercas e Pontos Base");
                    }else{
                        map_amigos.put("NOME", c.getString(nome));
                    }

                    // APEL keeps the raw value, which is what the expansion search after loading
                    // compares against apelido_cont_cerca.
                    if(c.isNull(apel))
                        map_amigos.put("APEL", "");
                    else
                        map_amigos.put("APEL", c.getString(apel));

                    // APEL_VISU is the displayed apelido: "SUAS CERCAS" for the user's own row,
                    // otherwise the stored value with the upper-case mail suffix in the replace
                    // call removed; the match is case-sensitive, so a lower-case suffix stays.
                    if(c.isNull(apel))
                        map_amigos.put("APEL_VISU", "");
                    else if(c.getString(apel).equals(Globals.sUsuario)){
                        map_amigos.put("APEL_VISU", "SUAS CERCAS");
                    }else
                        map_amigos.put("APEL_VISU", c.getString(apel).replace("@GMAIL.COM",""));

                    if(c.isNull(imei))
                        map_amigos.put("IMEI", "");
                    else
                        map_amigos.put("IMEI", c.getString(imei));

                    if(c.isNull(imei))
                        map_amigos.put("DIR", "");
                    else
                        map_amigos.put("DIR", c.getString(dir));

                    // The user's own row goes to index 0 and all others are appended; arr_img and
                    // listaPontos below use the same test, so if the own row is read third it
                    // still lands at index 0 in all three lists and the indices stay aligned.
                    if(Globals.sUsuario.equals(c.getString(apel)))
                        listaAmigos.add(0, map_amigos);
                    else
                        listaAmigos.add(map_amigos);

                    // Geral.verificaImg is given the contact's folder and apelido; its answer "N"
                    // selects the bundled R.drawable.amigo picture, any other answer is used as a
                    // file name in that folder.
                    String apelido = c.getString(c.getColumnIndex("APEL"));
                    String img = Geral.verificaImg(_path+apelido+"/", apelido);
                    if(!img.equals("N"))
                        bitmap = BitmapFactory.decodeFile(_path+apelido+"/"+img);
                    else
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.amigo);

                    if(Globals.sUsuario.equals(c.getString(apel)))
                        arr_img.add(0, bitmap);
                    else
                        arr_img.add(bitmap);

                    // New list per contact, because this same object is added to listaPontos and
                    // must not collect the next contact's points.
                    listaRegistros = new ArrayList<HashMap<String, String>>();
                    listaRegistros.clear();

                    String imei_reg = c.getString(imei);
                    String sQueryPonto = "";
                    String[] sArgsPonto;

                    // For this device's own row the points are those where both monitored and
                    // requester are this device, and status 'D' is not excluded here; each filter
                    // adds the same group condition as the contact query.
                    if(imei_reg.equals(Globals.v_IMEI)) {
                        if (filtro.length() <= 0) {
                            sQueryPonto = "SELECT * FROM HIS_PONTO_CONTATO_JIMI WHERE COD_IMEI_PJI=? AND COD_IMEI_SOL_PJI=? ORDER BY NOM_PTO_PJI";
                            sArgsPonto = new String[]{imei_reg, imei_reg};
                        }else if(filtro.equals("IND")){
                            sQueryPonto = "SELECT * FROM HIS_PONTO_CONTATO_JIMI WHERE (DES_GRU_PJI IS NULL OR DES_GRU_PJI = '') AND COD_IMEI_PJI=? AND COD_IMEI_SOL_PJI=? ORDER BY NOM_PTO_PJI";
                            sArgsPonto = new String[]{imei_reg, imei_reg};
                        }else{
                            sQueryPonto = "SELECT * FROM HIS_PONTO_CONTATO_JIMI WHERE DES_GRU_PJI = ? AND COD_IMEI_PJI=? AND COD_IMEI_SOL_PJI=? ORDER BY NOM_PTO_PJI";
                            sArgsPonto = new String[]{filtro, imei_reg, imei_reg};
                        }
                    }else{
                        // For another contact, the points monitored on that contact and requested
                        // by this device, with status 'D' left out.
                        if (filtro.length() <= 0) {
                            sQueryPonto = "SELECT * FROM HIS_PONTO_CONTATO_JIMI WHERE COD_IMEI_PJI=? AND COD_IMEI_SOL_PJI ='" + Globals.v_IMEI + "' AND STA_ATV_PJI <> 'D'  ORDER BY NOM_PTO_PJI";
                            sArgsPonto = new String[]{imei_reg};
                        }else if(filtro.equals("IND")){
                            sQueryPonto = "SELECT * FROM HIS_PONTO_CONTATO_JIMI WHERE (DES_GRU_PJI IS NULL OR DES_GRU_PJI = '') AND  COD_IMEI_PJI=? AND COD_IMEI_SOL_PJI ='" + Globals.v_IMEI + "' AND STA_ATV_PJI <> 'D'  ORDER BY NOM_PTO_PJI";
                            sArgsPonto = new String[]{imei_reg};
                        }else{
                            sQueryPonto = "SELECT * FROM HIS_PONTO_CONTATO_JIMI WHERE DES_GRU_PJI = ? AND COD_IMEI_PJI=? AND COD_IMEI_SOL_PJI ='" + Globals.v_IMEI + "' AND STA_ATV_PJI <> 'D'  ORDER BY NOM_PTO_PJI";
                            sArgsPonto = new String[]{filtro, imei_reg};
                        }
                    }

                    Cursor cPonto = myDB.rawQuery(sQueryPonto, sArgsPonto);

                    // A contact with no points still gets an empty child list at the matching
                    // position, so listaPontos stays the same length as listaAmigos and arr_img.
                    if (cPonto == null || cPonto.getCount() <= 0) {
                        if(Globals.sUsuario.equals(c.getString(apel)))
                            listaPontos.add(0, new ArrayList<HashMap<String, String>>());
                        else
                            listaPontos.add(new ArrayList<HashMap<String, String>>());
                    }else {
                        // Same cursor loop pattern as the contact query, building one map per
                        // point row.
                        while (!cPonto.isAfterLast()) {
                            if (cPonto.getPosition() == -1)
                                cPonto.moveToFirst();

                            int num_iden_pto = cPonto.getColumnIndex("NUM_IDEN_PJI");
                            int nom_pto = cPonto.getColumnIndex("NOM_PTO_PJI");
                            int desc = cPonto.getColumnIndex("DESC_PTO_PJI");
                            int sta_at = cPonto.getColumnIndex("STA_ATV_PJI");
                            int imei_pto = cPonto.getColumnIndex("COD_IMEI_PJI");
                            int imei_sol = cPonto.getColumnIndex("COD_IMEI_SOL_PJI");
                            int sta_base = cPonto.getColumnIndex("STA_BASE_PJI");
                            int cod_coord_lat = cPonto.getColumnIndex("COD_COORD_LAT_PJI");
                            int cod_coord_long = cPonto.getColumnIndex("COD_COORD_LONG_PJI");
                            int cod_tipo = cPonto.getColumnIndex("COD_TIPO_PJI");
                            int grupo = cPonto.getColumnIndex("DES_GRU_PJI");

                            // Every column is copied as a string with null turned into "", so the
                            // adapter and the click handlers can call equals and length on any
                            // value without null checks.
                            HashMap item_ponto = new HashMap<String, String>();
                            if (cPonto.isNull(num_iden_pto))
                                item_ponto.put("NUM_IDEN_PJI", "");
                            else
                                item_ponto.put("NUM_IDEN_PJI", cPonto.getString(num_iden_pto));

                            if (cPonto.isNull(nom_pto))
                                item_ponto.put("NOM_PTO_PJI", "");
                            else
                                item_ponto.put("NOM_PTO_PJI", cPonto.getString(nom_pto));

                            if (cPonto.isNull(desc))
                                item_ponto.put("DESC_PTO_PJI", "");
                            else
                                item_ponto.put("DESC_PTO_PJI", cPonto.getString(desc));

                            if (cPonto.isNull(sta_at))
                                item_ponto.put("STA_ATV_PJI", "");
                            else
                                item_ponto.put("STA_ATV_PJI", cPonto.getString(sta_at));

                            if (cPonto.isNull(imei_pto))
                                item_ponto.put("COD_IMEI_PJI", "");
                            else
                                item_ponto.put("COD_IMEI_PJI", cPonto.getString(imei_pto));

                            if (cPonto.isNull(imei_sol))
                                item_ponto.put("COD_IMEI_SOL_PJI", "");
                            else
                                item_ponto.put("COD_IMEI_SOL_PJI", cPonto.getString(imei_sol));

                            if (cPonto.isNull(sta_base))
                                item_ponto.put("STA_BASE_PJI", "");
                            else
                                item_ponto.put("STA_BASE_PJI", cPonto.getString(sta_base));

                            if (cPonto.isNull(cod_coord_lat))
                                item_ponto.put("COD_COORD_LAT_PJI", "");
                            else
                                item_ponto.put("COD_COORD_LAT_PJI", cPonto.getString(cod_coord_lat));

                            if (cPonto.isNull(cod_coord_long))
                                item_ponto.put("COD_COORD_LONG_PJI", "");
                            else
                                item_ponto.put("COD_COORD_LONG_PJI", cPonto.getString(cod_coord_long));

                            if (cPonto.isNull(cod_tipo))
                                item_ponto.put("COD_TIPO_PJI", "");
                            else
                                item_ponto.put("COD_TIPO_PJI", cPonto.getString(cod_tipo));

                            // A non-empty group is stored with a "Grupo: " prefix for display, so
                            // this map value is not the raw name used by the filter; an empty or
                            // null group becomes "", which getChildView hides.
                            if (cPonto.isNull(grupo))
                                item_ponto.put("DES_GRU_PJI", "");
                            else {
                                if(cPonto.getString(grupo).length() > 0)
                                    item_ponto.put("DES_GRU_PJI", "Grupo: "+cPonto.getString(grupo));
                                else
                                    item_ponto.put("DES_GRU_PJI", "");
                            }

                            listaRegistros.add(item_ponto);
                            cPonto.moveToNext();
                        }

                        // The filled list is placed at index 0 for the user's own row, as in
                        // listaAmigos and arr_img.
                        if(Globals.sUsuario.equals(c.getString(apel)))
                            listaPontos.add(0, listaRegistros);
                        else
                            listaPontos.add(listaRegistros);
                    }

                    // Each contact's point cursor is closed before moving on, so only one is open
                    // at a time.
                    if (!cPonto.isClosed())
                        cPonto.close();

                    c.moveToNext();
                }
            }

            if (!c.isClosed())
                c.close();

            // Group rows show NOME and APEL_VISU; child rows list eight keys but seven view ids,
            // and the adapter binds by the id array, so STA_BASE_PJI is read instead from the map
            // text in getChildView.
            SimpleExpandableListAdapter mAdapter =new SimpleExpandableListAdapter(
                    this,
                    listaAmigos,
                    R.layout.activity_pontos_itens_amg,
                    new String[] {"NOME", "APEL_VISU"},
                    new int[] {R.id.pontos_txtNome, R.id.pontos_txtApelido},
                    listaPontos,
                    R.layout.activity_pontos_itens_pnt,
                    new String[] {"NUM_IDEN_PJI", "NOM_PTO_PJI", "DESC_PTO_PJI", "DES_GRU_PJI", "STA_ATV_PJI", "COD_IMEI_PJI", "COD_IMEI_SOL_PJI", "STA_BASE_PJI"},
                    new int[] {R.id.pontos_itens_txt_cod, R.id.pontos_itens_txt_nome, R.id.pontos_itens_txt_desc, R.id.pontos_itens_txt_grupo, R.id.pontos_itens_txt_sta_ativ, R.id.pontos_itens_txt_imei, R.id.pontos_itens_txt_imei_sol}

            ){
                // Passing null instead of the recycled view makes the super call inflate a new row
                // each time, so visibility changes, tags and the click listener set below never
                // carry over from another row.
                public View getChildView(final int groupPosition, final int childPosition, boolean b, View view, ViewGroup viewGroup) {
                    View v = super.getChildView(groupPosition, childPosition, b, null, viewGroup);

                    try{
                        final LinearLayout lnl_pontos = (LinearLayout) v.findViewById(R.id.pontos_itens_lnlPontos);

                        TextView desc = (TextView)v.findViewById(R.id.pontos_itens_txt_desc);
                        TextView grupo = (TextView)v.findViewById(R.id.pontos_itens_txt_grupo);

                        // Description and group lines are hidden unless the bound text is
                        // non-empty, so ungrouped or undescribed points take no extra space.
                        desc.setVisibility(View.GONE);
                        if(desc.getText().length() > 0)
                            desc.setVisibility(View.VISIBLE);

                        grupo.setVisibility(View.GONE);
                        if(grupo.getText().length() > 0)
                            grupo.setVisibility(View.VISIBLE);


                        // The row remembers its own group and child positions in tags so the click
                        // handler can fetch the current map from the adapter instead of capturing
                        // one.
                        lnl_pontos.setTag(R.id.tag_ponto1, groupPosition);
                        lnl_pontos.setTag(R.id.tag_ponto2, childPosition);
                        lnl_pontos.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {

                                    final HashMap<String, String> item = (HashMap<String, String>) lst_pontos.getExpandableListAdapter().getChild(
                                            Integer.parseInt(v.getTag(R.id.tag_ponto1).toString()),
                                            Integer.parseInt(v.getTag(R.id.tag_ponto2).toString()));

                                    final CharSequence[] itensAux;
                                    // Points whose COD_TIPO_PJI is POS_SRV, OS_SRV or SOS get only
                                    // map and navigation; all others also get edit and remove. The
                                    // choice is later matched by its text, since the two arrays
                                    // differ in length.
                                    if(item.get("COD_TIPO_PJI").equals("POS_SRV") || item.get("COD_TIPO_PJI").equals("OS_SRV") || item.get("COD_TIPO_PJI").equals("SOS"))
                                        itensAux = new CharSequence[]{getString(R.string.txt_ver_mapa), getString(R.string.txt_navega_ponto)};
                                    else
                                        itensAux = new CharSequence[]{getString(R.string.txt_ver_mapa), getString(R.string.txt_navega_ponto), getString(R.string.txt_editar_ponto), getString(R.string.txt_remover)};

                                    AlertDialog.Builder builder = new AlertDialog.Builder(ListarPontosActivity.this);
                                    builder.setTitle(R.string.txt_oq_fazer);
                                    builder.setItems(itensAux, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int item_sel) {
                                            try {

                                                // Re-reads the point from the adapter when the
                                                // choice is made, using the tags on the clicked
                                                // view.
                                                HashMap<String, String> itemPto = (HashMap<String, String>) lst_pontos.getExpandableListAdapter().getChild(
                                                        Integer.parseInt(v.getTag(R.id.tag_ponto1).toString()),
                                                        Integer.parseInt(v.getTag(R.id.tag_ponto2).toString()));

                                                if (itensAux[item_sel].equals(getString(R.string.txt_ver_mapa))) {
                                                    // Map view: the selected point's code and both IMEIs
                                                    // go into Globals for MapaActivity, and the selected
                                                    // position depends on whose point it is.
                                                    Globals.v_cod_ponto = itemPto.get("NUM_IDEN_PJI");
                                                    Globals.v_imei_sol_pto = itemPto.get("COD_IMEI_SOL_PJI");
                                                    Globals.v_imei_pto = itemPto.get("COD_IMEI_PJI");

                                                    // A point monitoring this device uses the device's
                                                    // last known coordinates, or "" for both when either
                                                    // is unknown.
                                                    if (Globals.v_imei_pto.equals(Globals.v_IMEI)) {
                                                        if (Globals.v_latitude.length() > 0 && Globals.v_longitude.length() > 0) {
                                                            Globals.v_latitude_sel = Globals.v_latitude;
                                                            Globals.v_longitude_sel = Globals.v_longitude;
                                                        } else {
                                                            Globals.v_latitude_sel = "";
                                                            Globals.v_longitude_sel = "";
                                                        }

                                                        startActivity(new Intent(ListarPontosActivity.this, MapaActivity.class));

                                                    } else {

                                                        // Any other point needs the monitored contact's
                                                        // position first: the group map's IMEI and DIR form
                                                        // "#IMEI|DIR", and posicaoAtual opens the map once
                                                        // the reply arrives.
                                                        HashMap<String, String> itemGrupo = (HashMap<String, String>) lst_pontos.getExpandableListAdapter().getGroup(
                                                                Integer.parseInt(v.getTag(R.id.tag_ponto1).toString()));

                                                        String info = "#" + (itemGrupo.get("IMEI")).toString() + "|" + (itemGrupo.get("DIR")).toString();
                                                        new posicaoAtual().execute(info);
                                                    }

                                                } else if (itensAux[item_sel].equals(getString(R.string.txt_editar_ponto))) {
                                                    // Editing and removing a point tracked on another
                                                    // device needs an internet connection. Local points,
                                                    // where requester equals tracked, work offline.
                                                    if (itemPto.get("COD_IMEI_SOL_PJI").equals(itemPto.get("COD_IMEI_PJI")) || Geral.internetConnection(ListarPontosActivity.this)) {

                                                    // Edit hands the point to CriarPontoActivity through
                                                    // Globals with v_novo false, saves the list state,
                                                    // and then unregisters the receiver, closes the
                                                    // database and finishes; the next visit creates a
                                                    // new instance that restores the saved state.
                                                    Globals.v_novo = false;
                                                    Globals.v_cod_ponto = itemPto.get("NUM_IDEN_PJI");
                                                    Globals.v_imei_sol_pto = itemPto.get("COD_IMEI_SOL_PJI");
                                                    Globals.v_imei_pto = itemPto.get("COD_IMEI_PJI");

                                                    Globals.stateLstCerca = lst_pontos.onSaveInstanceState();
                                                    Intent iPD = new Intent(ListarPontosActivity.this, CriarPontoActivity.class);
                                                    iPD.putExtra("local", true);
                                                    iPD.putExtra("telaExec", "CERCAS");
                                                    startActivity(iPD);

                                                    if (statusReceiver != null) {
                                                        unregisterReceiver(statusReceiver);
                                                        statusReceiver = null;
                                                    }

                                                    if(myDB != null)
                                                        myDB.close();
                                                    finish();

                                                    } else {
                                                        Toast.makeText(getApplicationContext(), getString(R.string.txt_msg_semconexao), Toast.LENGTH_LONG).show();
                                                        return;
                                                    }
                                                } else if (itensAux[item_sel].equals(getString(R.string.txt_remover))) {
                                                    // Removal stores the point's code and IMEIs in
                                                    // Globals before asking, and the confirmation
                                                    // handler reads them from there, not from itemPto.
                                                    Globals.v_cod_ponto = itemPto.get("NUM_IDEN_PJI");
                                                    Globals.v_imei_sol_pto = itemPto.get("COD_IMEI_SOL_PJI");
                                                    Globals.v_imei_pto = itemPto.get("COD_IMEI_PJI");
                                                    final String nome_pto = itemPto.get("NOM_PTO_PJI");

                                                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // Only the positive button acts; the negative one
                                                            // just closes the dialog.
                                                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                                                try {

                                                                // Same rule as editing: a point whose requester and
                                                                // monitored device are equal is removed without
                                                                // checking the connection.
                                                                if (Globals.v_imei_sol_pto.equals(Globals.v_imei_pto) || Geral.internetConnection(ListarPontosActivity.this)) {

                                                                    new AsyncTask<Void, Object, Void>() {
                                                                        @Override
                                                                        protected void onPreExecute() {
                                                                            progressDialog = ProgressDialog.show(ListarPontosActivity.this, "", getString(R.string.txt_processando));
                                                                            progressDialog.setCancelable(true);
                                                                            super.onPreExecute();
                                                                        }

                                                                        @Override
                                                                        protected Void doInBackground(Void... voids) {

                                                                            try{
                                                                                // The boolean argument is true for a point whose
                                                                                // requester equals its monitored device; failures
                                                                                // are logged and the list is still restarted in
                                                                                // onPostExecute.
                                                                                Geral.apagarPonto(ListarPontosActivity.this, null, Globals.v_cod_ponto, Globals.v_imei_pto, nome_pto, Globals.v_imei_sol_pto, Globals.v_imei_sol_pto.equals(Globals.v_imei_pto), false);
                                                                            }catch (Exception ex){
                                                                                Log.e("JIMI", "err008005.7-" + ex.getMessage());
                                                                            }

                                                                            return null;
                                                                        }

                                                                        @Override
                                                                        protected void onPostExecute(Void aVoid) {
                                                                            try{
                                                                                // After removal the screen restarts as a new
                                                                                // instance rather than reloading in place, saving
                                                                                // the list state first so the new instance can
                                                                                // restore it.
                                                                                progressDialog.dismiss();

                                                                                Globals.stateLstCerca = lst_pontos.onSaveInstanceState();
                                                                                startActivity(new Intent(ListarPontosActivity.this, ListarPontosActivity.class));

                                                                                if (statusReceiver != null) {
                                                                                    unregisterReceiver(statusReceiver);
                                                                                    statusReceiver = null;
                                                                                }

                                                                                if(myDB != null)
                                                                                    myDB.close();

                                                                                finish();
                                                                            }catch (Exception ex){
                                                                                Log.e("JIMI", "err008005.8-" + ex.getMessage());
                                                                            }
                                                                            super.onPostExecute(aVoid);
                                                                        }
                                                                    }.execute();

                                                                } else {
                                                                    Toast.makeText(getApplicationContext(), getString(R.string.txt_msg_semconexao), Toast.LENGTH_LONG).show();
                                                                    return;
                                                                }
                                                            } catch (Exception e) {
                                                                Log.e("JIMI", "err008005.4-" + e.getMessage());
                                                            }
                                                            }
                                                        }
                                                    };
                                                    new AlertDialog.Builder(ListarPontosActivity.this)
                                                            .setMessage(getString(R.string.txt_msg_rem_ponto_sel))
                                                            .setNegativeButton(getString(R.string.txt_nao), dialogClickListener)
                                                            .setPositiveButton(getString(R.string.txt_sim), dialogClickListener)
                                                            .show();

                                                } else if (itensAux[item_sel].equals(getString(R.string.txt_navega_ponto)) && itemPto.get("COD_COORD_LAT_PJI").length() > 0 && itemPto.get("COD_COORD_LONG_PJI").length() > 0) {

                                                    // Coordinates are passed as "lat,long" in a
                                                    // navigation URI, e.g. "-23.5" and "-46.6" give
                                                    // q=-23.5,-46.6, and the system resolves which
                                                    // installed app handles it.
                                                    Intent navigation = new Intent(android.content.Intent.ACTION_VIEW,
                                                            Uri.parse("google.navigation:q=" + itemPto.get("COD_COORD_LAT_PJI") + "," + itemPto.get("COD_COORD_LONG_PJI")));
                                                    startActivity(navigation);
                                                }
                                            } catch (Exception ex) {
                                                Log.e("JIMI", "err008005.3-" + ex.getMessage());
                                            }
                                        }
                                    });
                                    builder.create().show();
                                } catch (Exception ex) {
                                    Log.e("JIMI", "err008005.2-" + ex.getMessage());
                                }
                            }
                        });

                        ImageView img = (ImageView) v.findViewById(R.id.pontos_itens_img_ativ);
                        TextView txt_contato = (TextView) v.findViewById(R.id.pontos_itens_txt_contato);
                        TextView txt_contato_sol = (TextView) v.findViewById(R.id.pontos_itens_txt_contato_sol);
                        TextView txt_imei = (TextView) v.findViewById(R.id.pontos_itens_txt_imei);
                        TextView txt_imei_sol = (TextView) v.findViewById(R.id.pontos_itens_txt_imei_sol);

                        // When the row's contact line is empty it gets a label plus a name from
                        // the adapter's own carregarDados(String) below, the overload that returns
                        // an apelido, not the activity method with the same name.
                        if (txt_contato.getText().length() <= 0)
                            txt_contato.setText(getBaseContext().getString(R.string.txt_monitorado)+": "+carregarDados(txt_imei.getText().toString()));
                        if (txt_contato_sol.getText().length() <= 0)
                            txt_contato_sol.setText(getBaseContext().getString(R.string.txt_solicitante)+": "+carregarDados(txt_imei_sol.getText().toString()));


                        // HashMap.toString renders entries as "KEY=value" pairs, so the status
                        // tests below are substring searches on that text, e.g. a map with
                        // STA_ATV_PJI "S" and STA_BASE_PJI "S" gets the active base icon.
                        String textoItem = getChild(groupPosition, childPosition).toString();

                        // Status S is active (base variant when STA_BASE_PJI is S), P and E each
                        // have a pending icon, and any other value, including "", is inactive with
                        // its own base variant.
                        if (textoItem.contains("STA_ATV_PJI=S")){
                            if (textoItem.contains("STA_BASE_PJI=S"))
                                img.setImageResource(R.drawable.ico_pto_ativo_base);
                            else
                                img.setImageResource(R.drawable.ico_pto_ativo);

                        } else if (textoItem.contains("STA_ATV_PJI=P"))
                            img.setImageResource(R.drawable.ico_pto_pendente2);
                        else if (textoItem.contains("STA_ATV_PJI=E"))
                            img.setImageResource(R.drawable.ico_pto_pendente);
                        else {
                            if (textoItem.contains("STA_BASE_PJI=S")){
                                img.setImageResource(R.drawable.ico_pto_inativo_base);
                            }else
                                img.setImageResource(R.drawable.ico_pto_inativo);
                        }

                        // The icon is hidden for a point that monitors this device but was
                        // requested by another one.
                        if (textoItem.contains("COD_IMEI_PJI="+Globals.v_IMEI) && !textoItem.contains("COD_IMEI_SOL_PJI="+Globals.v_IMEI))
                            img.setVisibility(View.INVISIBLE);

                    }catch (Exception ex){
                        Log.e("JIMI", "err008005.1-" + ex.getMessage());
                    }
                    return v;
                }

                // Only adds the contact picture to the header; it relies on arr_img having an
                // entry at every group position.
                public View getGroupView(int groupPosition, boolean b, android.view.View view, android.view.ViewGroup viewGroup) {
                    View v = super.getGroupView(groupPosition, b, null, viewGroup);

                    try{
                        ImageView imgAmg = (ImageView)v.findViewById(R.id.pontos_imgAmigo);
                        imgAmg.setImageBitmap(arr_img.get(groupPosition));
                    }catch (Exception ex){
                        Log.e("JIMI", "err008005.5-" + ex.getMessage());
                    }

                    return v;
                }

                // Looks up a contact's apelido by IMEI in CAD_CONTATO_JIMI; when several rows
                // match the last one wins, and no match or an empty name falls back to
                // Globals.sUsuario. It reopens and closes the activity's shared myDB field.
                public String carregarDados(String imei){
                    String nome="";
                    try {
                        myDB = getBaseContext().openOrCreateDatabase("JIMI", Context.MODE_PRIVATE, null);

                        Cursor c = myDB.query("CAD_CONTATO_JIMI", new String[]{"NOM_APEL_USER_CJI"}, "COD_IMEI_CJI = ?", new String[]{imei}, null, null, null);

                        if (c != null) {
                            while (!c.isAfterLast()) {
                                if (c.getPosition() == -1)
                                    c.moveToFirst();

                                int nomeApel = c.getColumnIndex("NOM_APEL_USER_CJI");

                                nome = c.getString(nomeApel);

                                c.moveToNext();
                            }
                        }
                    }catch(Exception ex) {
                        Log.e("JIMI", "err008005.6-" + ex.getMessage());
                    }finally {
                        if(myDB != null)
                            myDB.close();

                        if(nome == null || nome.length() <= 0)
                            nome = Globals.sUsuario;
                    }
                    return nome;
                }
            };

            // No contacts means no groups; the list is hidden and the tvw_aviso notice shown
            // instead.
            if(mAdapter.isEmpty()){
                lst_pontos.setVisibility(View.GONE);
                tvw_aviso.setVisibility(View.VISIBLE);
            }else {

                tvw_aviso.setVisibility(View.GONE);

                lst_pontos.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();

                // Restores the scroll and expansion state saved before a restart or reload.
                if(Globals.stateLstCerca != null)
                    lst_pontos.onRestoreInstanceState(Globals.stateLstCerca);

                lst_pontos.setVisibility(View.VISIBLE);

                //Inicia painel no grupo escolhido.
                if (apelido_cont_cerca.length() > 0){
                    // Every group whose raw APEL contains apelido_cont_cerca is expanded, so a
                    // short value can match and open several groups.
                    for(int i=0; i<listaAmigos.size();i++) {

                        if(((String) ((HashMap) listaAmigos.get(i)).get("APEL")).contains(apelido_cont_cerca)) {
                            lst_pontos.expandGroup(i);
                        }
                    }
                }
            }

        }catch(Exception e){
            Log.e("JIMI", "err008004-" + e.getMessage());
            return false;

        }finally{
            // Closes the handle even when the build failed.
            if(myDB != null)
                myDB.close();
        }
        return true;
    }

    /**
     * On back, unregisters the receiver and closes the database before the default handling closes
     * the activity; other keys go straight to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                if (statusReceiver != null) {
                    unregisterReceiver(statusReceiver);
                    statusReceiver = null;
                }

                if(myDB != null)
                    myDB.close();

            } catch (Exception ex) {
                Log.e("JIMI", "err008008-" + ex.getMessage());
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_listar_pontos, menu);
        return true;
    }

    /**
     * Handles four menu actions; any other item goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_listar_pontos_filtrar_grupo) {
            try{
                myDB = getApplicationContext().openOrCreateDatabase("JIMI", Context.MODE_PRIVATE, null);
                // Group names for the filter come from CAD_GRUPO_JIMI ordered by NUM_IDEN_CGJ.
                Cursor c = myDB.rawQuery(" SELECT * FROM CAD_GRUPO_JIMI ORDER BY NUM_IDEN_CGJ ", null);

                if (c != null) {
                    // Two extra slots for the fixed "all" and "ungrouped" entries ahead of the
                    // group names, e.g. three groups give five entries.
                    csLista = new CharSequence[c.getCount() + 2];

                    csLista[0] = getString(R.string.txt_filtro_cerca_todas);
                    csLista[1] = getString(R.string.txt_filtro_cerca_ind);

                    int nRegistro = 2;
                    while (!c.isAfterLast()) {
                        if (c.getPosition() == -1)
                            c.moveToFirst();

                        int desGrupo = c.getColumnIndex("DES_GRU_CGJ");

                        csLista[nRegistro] = c.getString(desGrupo);

                        c.moveToNext();

                        nRegistro += 1;
                    }
                }

                if (!c.isClosed())
                    c.close();

                if (csLista.length > 0) {
                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.txt_grupo))
                            .setItems(csLista, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int item_sel) {
                                    try {

                                        // The choice is matched by its text, so a group whose name
                                        // equals one of the two fixed labels acts like that label.
                                        // The list is rebuilt first and grupo_filtro updated
                                        // after, so later reloads from onResume or the receiver
                                        // keep the chosen filter.
                                        if(csLista[item_sel].toString().equals(getString(R.string.txt_filtro_cerca_todas))) {
                                            carregarDados("");
                                            grupo_filtro = "";
                                        }else if(csLista[item_sel].toString().equals(getString(R.string.txt_filtro_cerca_ind))) {
                                            carregarDados("IND");
                                            grupo_filtro = "IND";
                                        }else {
                                            carregarDados(csLista[item_sel].toString());
                                            grupo_filtro = csLista[item_sel].toString();
                                        }
                                    } catch (Exception ex) {
                                        Log.e("JIMI", "err008010.1-" + ex.getMessage());
                                    }
                                }
                            })
                            .setNeutralButton(getString(R.string.txt_voltar), null).show();

                } else {
                    Toast.makeText(getApplicationContext(), R.string.msg_nenhum_grupo, Toast.LENGTH_SHORT).show();
                }
            }catch(Exception erro){
                Log.e("JIMI", "err008010-" + erro.getMessage());
                return false;
            }finally {
                if(myDB != null)
                    myDB.close();
            }
            return true;
        }else if (id == R.id.action_listar_pontos_cri_ptp_atu) {
            try{
                //VALIDA GPS
                if (!Geral.isLocationEnabledGPS(this)) {

                    // With GPS off, the dialog's only button opens the system location settings;
                    // no point is created.
                    DialogInterface.OnClickListener local = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE)
                                try {
                                    Intent iGPS = new Intent(
                                            android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivity(iGPS);
                                } catch (Exception erro) {
                                    Log.e("JIMI", "err01003-" + erro.getMessage());
                                }
                        }
                    };
                    new AlertDialog.Builder(this).setMessage(
                            getString(R.string.txt_msg_sem_gps)).setTitle(
                            R.string.txt_msg_gps_titulo).setPositiveButton(
                            "OK", local).setCancelable(false).show();

                } else if (Globals.v_latitude.length() > 0 && Globals.v_longitude.length() > 0) {
                    SharedPreferences prefGera = PreferenceManager.getDefaultSharedPreferences(this);
                    // Radius comes from the "pref_raio_cerca" preference, "50" when unset, kept as
                    // a string for Geral.inserirPonto.
                    String raio = prefGera.getString("pref_raio_cerca", "50");

                    // The pattern gives two-digit day and month, four-digit year, then hour 01 to
                    // 24, minutes and seconds: fourteen digits in all.
                    CharSequence sDt_hr = DateFormat.format("ddMMyyyykkmmss", new Date());
                    String data_hora = sDt_hr.toString();

                    String nom_pto = "";

                    Globals.v_latitude_sel = Globals.v_latitude;
                    Globals.v_longitude_sel = Globals.v_longitude;

                    String tipo = "L";
                    //Verifica se esta em movimento no momento da criacao.
                    if(Globals.v_veloc > 16f){
                        tipo = "E";
                        //Valida raio
                        if(Double.parseDouble(raio) < 500)
                            raio = "500";
                    }
                    // The new point is stored with this device as both monitored and requester,
                    // then the screen restarts as a new instance with the saved list state, as
                    // after an edit.
                    Globals.stateLstCerca = lst_pontos.onSaveInstanceState();
                    Geral.inserirPonto(getBaseContext(), Globals.v_IMEI, "", data_hora, nom_pto, Globals.v_latitude, Globals.v_longitude, raio, "S", Globals.v_IMEI, "N", tipo, "", "", "", true);

                    startActivity(new Intent(this, ListarPontosActivity.class));

                    if (statusReceiver != null) {
                        unregisterReceiver(statusReceiver);
                        statusReceiver = null;
                    }

                    if(myDB != null)
                        myDB.close();

                    finish();

                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.txt_informacao));
                    builder.setMessage(getString(R.string.txt_msg_info_coord));
                    builder.setNeutralButton("OK", null);
                    builder.show();
                }

            }catch(Exception erro){
                Log.e("JIMI", "err008001-"+erro.getMessage());
            }
            return true;
        }else if (id == R.id.action_listar_pontos_cri_ptp_map) {
            try{
                // Map-based creation marks this device as both monitored and requester and starts
                // MapaPontoActivity at the current coordinates; this screen stays open and
                // refreshes in onResume.
                Globals.v_imei_pto = Globals.v_IMEI;
                Globals.v_imei_sol_pto = Globals.v_IMEI;
                Globals.v_latitude_sel = Globals.v_latitude;
                Globals.v_longitude_sel = Globals.v_longitude;

                Intent iPD = new Intent(this, MapaPontoActivity.class);
                iPD.putExtra("local", true);
                startActivity(iPD);

            }catch(Exception ex){
                Log.e("JIMI", "err008002-"+ex.getMessage());
            }
            return true;
        }else if(id == R.id.action_listar_pontos_ajuda){
            try{
                // Opens AjudaActivity with the "doc" extra naming the help page for this screen.
                Intent iAjd = new Intent(ListarPontosActivity.this, AjudaActivity.class);
                iAjd.putExtra("doc", "cerca.php");
                startActivity(iAjd);

                return true;
            }catch(Exception ex) {
                Log.e("JIMI", "err008003-" + ex.getMessage());
                return false;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches a contact's latest position for the map view: the input is "#IMEI|DIR", the request
     * and decoding run off the UI thread, and onPostExecute sets the selected coordinates and
     * opens MapaActivity.
     */
    private class posicaoAtual extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(ListarPontosActivity.this, "", getString(R.string.txt_buscando_local), false);
            progressDialog.setCancelable(true);
        }

        @Override
        protected String doInBackground(String... data) {
            String sParam = "";
            String sRetorno = "";

            try {

                // The parameter is "#" plus the input without slashes, "|", then the unchanged
                // input, prefixed with "LBR": "#123|a/b" becomes "LBR##123|ab|#123|a/b".
                sParam = "#"+data[0].replace("/","")+"|"+data[0];
                sParam = "LBR"+sParam;

                // Encoded with the package's Base64 class and sent as the single "params" form
                // field after passing through Geral.nullEmpty.
                sParam = Base64.encodeBytes(sParam.getBytes(), 2);

                RequestBody formParam = new FormEncodingBuilder()
                        .add("params", Geral.nullEmpty(sParam))
                        .build();

                // Geral.execPHP posts the form to the coord_atu.php script and its reply is taken
                // as text.
                sRetorno = (Geral.execPHP(getBaseContext(), "https://api.servidor.example/servweb/android/djimi/", "coord_atu.php",formParam).toString());

                // Reply fields are split on '#': "TIMEOUT" maps to "TIMEOUT", "OK" to the
                // Base64-decoded second field, "SEM" to "SEM", and anything else to ""; an
                // exception yields null.
                String[] separaRetorno = sRetorno.split("\\#");

                if(!separaRetorno[0].equals("TIMEOUT")) {

                    if (separaRetorno[0].equals("OK")) {
                        sRetorno = new String(Base64.decode(separaRetorno[1]));
                    } else if (separaRetorno[0].equals("SEM")) {
                        sRetorno = "SEM";
                    } else {
                        sRetorno = "";
                    }
                }else{
                    sRetorno = "TIMEOUT";
                }
            }catch (Exception ex) {
                Log.e("JIMI", "err008006-" + ex.getMessage());
                sRetorno = null;
            }

            return sRetorno;

        }

        /**
         * Dismisses the shared progress dialog, then shows a notice for "TIMEOUT" or "SEM"; other
         * text is split on '#' again and only a first field "OK" opens the map, so "" does nothing
         * visible.
         */
        protected void onPostExecute(String result) {
            progressDialog.dismiss();

            // Falha na busca: nada a exibir
            if (result == null)
                return;

            String[] separaRetorno = result.split("\\#");
            if (result.equals("TIMEOUT")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ListarPontosActivity.this);
                builder.setTitle(R.string.txt_aviso);
                builder.setMessage(R.string.txt_msg_semconexao);
                builder.setNeutralButton("Ok", null);
                builder.show();
            }else if (result.equals("SEM")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ListarPontosActivity.this);
                builder.setTitle(R.string.txt_aviso);
                builder.setMessage(R.string.txt_msg_sem_info);
                builder.setNeutralButton("Ok", null);
                builder.show();
            }else if(separaRetorno[0].equals("OK")){
                if (separaRetorno.length > 1) {
                    // The second field is split on '|' and fields 2 and 3 are the coordinates:
                    // "OK#a|b|-23.5|-46.6" sets latitude "-23.5" and longitude "-46.6".
                    String[] separaInfo = separaRetorno[1].split("\\|");

                    String latitude = separaInfo[2];
                    String longitude = separaInfo[3];

                    // An empty latitude clears both selected values, so the map opens with no
                    // selected position, the same as a reply without a second field.
                    if(latitude.length() > 0){
                        Globals.v_latitude_sel = latitude;
                        Globals.v_longitude_sel = longitude;
                    }else{
                        Globals.v_latitude_sel = "";
                        Globals.v_longitude_sel = "";
                    }
                }else{
                    Globals.v_latitude_sel = "";
                    Globals.v_longitude_sel = "";
                }

                // Inicia aplicativo de mapa integrado
                startActivity(new Intent(ListarPontosActivity.this, MapaActivity.class));
            }

            super.onPostExecute(result);

        }
    }

    /**
     * Reloads the list when the status broadcast carries "S" in the "net.telvovel.JIMI.PONTO"
     * extra, saving the scroll and expansion state first so the rebuilt adapter restores it; a
     * missing extra makes pontoUpdate null, and the resulting exception is caught and logged.
     */
    public class StatusServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String pontoUpdate = intent.getStringExtra("net.telvovel.JIMI.PONTO");

                if(pontoUpdate.equals("S")){
                    Globals.stateLstCerca = lst_pontos.onSaveInstanceState();
                    carregarDados(grupo_filtro);
                }

            }catch(Exception e){
                Log.e("JIMI", "err008007-"+e.getMessage());

            }
        }
    }
}
