/*
 * Shows every contact that belongs to at least one group as an expandable list, with the contact
 * as the parent row and its groups as the children, and lets the user remove a contact from one
 * group. onCreate captures the list state and calls carrega, which reads the local "JIMI" SQLite
 * database into two parallel lists and passes them to setItensList to build the adapter. A child's
 * remove button deletes the link row, saves the list state, reloads through carrega and then
 * pushes the group to the server in the background through backup. The myDB field is opened and
 * closed around each step rather than held open, and the static stateLista carries expansion and
 * scroll state across reloads.
 */
package net.telvovel.jimi;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SimpleExpandableListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * ContatosGruposActivity
 * Descrição: Lista os contatos vinculados aos grupos de contatos
 */
public class ContatosGruposActivity extends AppCompatActivity {

    /* Componentes */
    private static ExpandableListView lstContatos;
    /**
     * arrContatos holds one map per contact, with keys CONTA and NOME. arrGrupos holds that
     * contact's list of group maps at the same index. arrRegistros is only the list being filled
     * for the current contact.
     */
    ArrayList arrContatos, arrGrupos, arrRegistros;
    /**
     * Rebuilt on every reload; the remove handler reads children back from it by position.
     */
    SimpleExpandableListAdapter saContatos;
    ProgressDialog progressDialog;
    /**
     * Static, so the saved state is shared by every instance of this screen and outlives any one
     * activity object.
     */
    public static Parcelable stateLista;
    /**
     * The click handler and carrega both assign this field, and each closes it when its step is
     * done.
     */
    private SQLiteDatabase myDB = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_contatos_grupos);

            //log
            Geral.gravarArquivoLog(this, "TELA", "Entrou na tela de contatos X grupos");

            //obtem o componente da lista de contatos
            lstContatos = (ExpandableListView)findViewById(R.id.contatos_grupos_lstContatos);
            saContatos = null;
            // Taken from the list before any adapter is set, so the first restore in setItensList
            // starts from this fresh state instead of one left in the static field by an earlier
            // visit.
            stateLista = lstContatos.onSaveInstanceState();
            carrega();
        } catch (Exception err){
            Log.e("JIMI", "err045001-" + err.getMessage());
        }
    }

    /**
     * Creates both lists anew on every call, so reloading after a removal never duplicates rows.
     * For each distinct contact it runs a second query for that contact's groups, which makes one
     * query plus one more per contact.
     */
    private void carrega() {
        try {
            // CARREGA O BANCO DE DADOS
            myDB = getApplicationContext().openOrCreateDatabase("JIMI", Context.MODE_PRIVATE, null);

            arrGrupos = new ArrayList();
            arrGrupos.clear();
            arrContatos = new ArrayList();
            arrContatos.clear();

            //selecione todos os contatos que estão vinculados a um grupo
            String sql = " SELECT DISTINCT NOM_USER_CJI, NOM_APEL_USER_CJI FROM " +
                    " REL_GRUPO_CONTATO_JIMI, CAD_CONTATO_JIMI " +
                    " WHERE NOM_APEL_USER_CJI = NOM_APEL_USER_RGJ ";
            // The join keeps only contacts whose nickname appears in REL_GRUPO_CONTATO_JIMI.
            // DISTINCT makes a contact that is in three groups appear once instead of three times.
            Cursor cursor = myDB.rawQuery(sql, null);
            if(cursor != null) {
                if(cursor.moveToFirst()) {
                    // The list is made visible only when at least one row exists; with no rows its
                    // visibility stays as the layout sets it.
                    lstContatos.setVisibility(View.VISIBLE);
                    do {
                        //preenche a lista com o contato
                        HashMap<String, String> map = new HashMap<>();

                        // Null columns become empty strings, so the adapter always finds both keys
                        // and shows blank text.
                        int indexConta = cursor.getColumnIndex("NOM_APEL_USER_CJI");
                        int indexContat = cursor.getColumnIndex("NOM_USER_CJI");

                        //apelido e nome do contato
                        if(!cursor.isNull(indexConta) ) {
                            map.put("CONTA", cursor.getString(indexConta));
                        }
                        else{
                            map.put("CONTA", "");
                        }

                        if(!cursor.isNull(indexContat) ) {
                            map.put("NOME", cursor.getString(indexContat));
                        }
                        else{
                            map.put("NOME", "");
                        }


                        //adiciona o contato a lista
                        arrContatos.add(map);

                        //preenche a lista de registros que lista os grupos do contato
                        arrRegistros = new ArrayList();
                        arrRegistros.clear();

                        //GRUPOS DO CONTATO
                        //a lista de grupos esta relacionada na tabela REL_GRUPO_CONTATO_JIMI
                        sql = " SELECT NUM_IDEN_CGJ, DES_GRU_CGJ, NOM_APEL_USER_RGJ FROM " +
                                " REL_GRUPO_CONTATO_JIMI, CAD_GRUPO_JIMI " +
                                " WHERE NOM_APEL_USER_RGJ=? AND " +
                                " NUM_IDEN_CGJ = NUM_IDEN_RGJ ";
                        // The current outer row's nickname is bound as the parameter, so each
                        // contact gets only its own links, joined to their rows in CAD_GRUPO_JIMI.
                        Cursor cursorSub = myDB.rawQuery(sql, new String[] {cursor.getString(cursor.getColumnIndex("NOM_APEL_USER_CJI"))});
                        // A new cursor sits at position -1, so the first pass moves it to row 0,
                        // and each later pass advances it until isAfterLast. With zero rows
                        // getCount is 0, the loop never runs and the child list stays empty. With
                        // two groups the loop adds two maps and stops when the second move passes
                        // the end.
                        while ((cursorSub != null) && (cursorSub.getCount() > 0) && (!cursorSub.isAfterLast())) {
                            if (cursorSub.getPosition() == -1) {
                                cursorSub.moveToFirst();
                            }
                            //preenche a lista com o grupos
                            HashMap<String, String> mapRegistros = new HashMap<>();

                            //registro do grupo
                            mapRegistros.put("IDEN", cursorSub.getString(cursorSub.getColumnIndex("NUM_IDEN_CGJ")));
                            mapRegistros.put("DESC", cursorSub.getString(cursorSub.getColumnIndex("DES_GRU_CGJ")));
                            // CONTA is kept in each child so the remove handler can delete the
                            // exact link without consulting the parent row.
                            mapRegistros.put("CONTA", cursorSub.getString(cursorSub.getColumnIndex("NOM_APEL_USER_RGJ")));

                            arrRegistros.add(mapRegistros);

                            cursorSub.moveToNext();
                        }
                        //adiciona a lista de registros a lista de grupos
                        arrGrupos.add(arrRegistros);

                        if(!cursorSub.isClosed()){
                            cursorSub.close();
                        }
                    } while (cursor.moveToNext());
                } //FIM IF CURSOR
            } //FIM IF CURSOR
            if(!cursor.isClosed()){
                cursor.close();
            }

            //atualiza a lista que exibe os grupos
            setItensList();
        } catch (Exception err){
            Log.e("JIMI", "err045001-" + err.getMessage());
        } finally {
            // FINALIZA O MYDB
            if (myDB != null) {
                // Runs after an exception as well, so a failed load still releases the database
                // handle.
                myDB.close();
            }
        }
    }

    /**
     * Binds CONTA and NOME to the parent row's two text views and DESC to the child row's text
     * view. IDEN and CONTA stay in the child map unseen, for use by the remove button.
     */
    private void setItensList(){
        try {
            //atualiza a lista de contatos
            saContatos = new SimpleExpandableListAdapter(
                    this,
                    arrContatos,
                    R.layout.activity_contatos_grupos_itens,
                    new String[] {"CONTA", "NOME"},
                    new int[] {R.id.itens_contatos_txtApelido, R.id.itens_contatos_txtContato},
                    arrGrupos,
                    R.layout.activity_contatos_grupos_itens_itens,
                    new String[] {"DESC"},
                    new int[] {R.id.itens_itens_contatos_txtGrupo}){
                @Override
                 public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
                    // Passing null instead of convertView makes the superclass inflate a new child
                    // view each time, so every row gets its own button and listener for its
                    // current positions.
                    convertView = super.getChildView(groupPosition, childPosition, isLastChild, null, parent);
                    try {
                        ImageView btn = (ImageView) convertView.findViewById(R.id.itens_itens_contatos_btnRemove);
                        btn.setTag(groupPosition);

                        // Group and child positions are stored under separate resource-id keys so
                        // one view can carry both; the click handler reads exactly these two keys
                        // back.
                        btn.setTag(R.id.tag_group_position, groupPosition);
                        btn.setTag(R.id.tag_child_position, childPosition);

                        btn.setOnClickListener(new View.OnClickListener(){
                            @Override
                            public void onClick(View v) {
                                try {
                                    //obtem a posição atual do registro da lista ao clicar no botão
                                    int groupPosition = Integer.parseInt(v.getTag(R.id.tag_group_position).toString());
                                    int chilPosition = Integer.parseInt(v.getTag(R.id.tag_child_position).toString());

                                    //obtem os valores da posição
                                    HashMap<String, String> childitem = (HashMap<String, String>) saContatos.getChild(groupPosition, chilPosition);
                                    // A missing value becomes an empty string instead of null.
                                    String IDEN = (childitem.get("IDEN") == null ? "" : childitem.get("IDEN"));
                                    String CONTA = (childitem.get("CONTA") == null ? "" : childitem.get("CONTA"));

                                    //atualiza a cerca do grupo
                                    Geral.atualizaCercaGrupo(ContatosGruposActivity.this, IDEN, CONTA, false);

                                    // CARREGA O BANCO DE DADOS
                                    myDB = getApplicationContext().openOrCreateDatabase("JIMI", Context.MODE_PRIVATE, null);

                                    //EXECUTA A INSTRUÇÃO DE DELETE
                                    String sql =
                                            " DELETE FROM REL_GRUPO_CONTATO_JIMI " +
                                            " WHERE NUM_IDEN_RGJ = " + IDEN + " AND " +
                                            " NOM_APEL_USER_RGJ = ? ";
                                    // Removes only the link between this group and this nickname;
                                    // the contact and group rows stay. The id is written into the
                                    // SQL text, while the nickname is bound as a parameter.
                                    myDB.execSQL(sql, new Object[] {CONTA});

                                    // FINALIZA O MYDB
                                    if (myDB != null) {
                                        myDB.close();
                                    }

                                    //salva o estado da lista
                                    stateLista = lstContatos.onSaveInstanceState();

                                    //recarrega a lista
                                    carrega();

                                    //backup
                                    backup(IDEN);
                                } catch (Exception err) {
                                    Log.e("JIMI", "err041003.3-" + err.getMessage());
                                }
                            }
                        });
                    } catch (Exception err) {
                        Log.e("JIMI", "err045003.4-" + err.getMessage());
                    }
                    return convertView;
              }
            };
        } catch (Exception err){
            Log.e("JIMI", "err045003-" + err.getMessage());
        }  finally {
            // Placed in finally so the list gets an adapter even if building it threw. Restoring
            // the state afterwards reapplies expansion and scroll to the new data.
            lstContatos.setAdapter(saContatos); //atribui o adapter ao componente
            if (stateLista != null) {
                lstContatos.onRestoreInstanceState(stateLista);
            }
        }
    }

    /** Efetua o backup do grupo_JIMI no servidor */
    private void backup(final String IDEN){
        // doInBackground runs the server update on a worker thread. The pre and post hooks only
        // call super, so nothing on screen changes when it finishes, and a failure is only logged.
        new AsyncTask<Void, Object, Void>(){

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    //atualiza o site
                    Geral.atualizaGrupoSite(ContatosGruposActivity.this, IDEN);
                } catch (Exception err){
                    Log.e("JIMI", "err045004" + err.getMessage());
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void o) {
                super.onPostExecute(o);
            }
        }.execute();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always opens GruposActivity and finishes this screen; the super call still runs
        // afterwards with the same key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent i = new Intent(ContatosGruposActivity.this, GruposActivity.class);
            startActivity(i);

            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_contatos_grupo, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_contatos_grupo_ajuda) {
            try{
                //abre a activity de ajuda
                Intent i = new Intent(ContatosGruposActivity.this, AjudaActivity.class);
                // The doc extra tells AjudaActivity which help page to open for this screen.
                i.putExtra("doc", "grupos_contatos.php");
                startActivity(i);

                return true;
            } catch (Exception err){
                Log.e("JIMI", "err044001.1-" + err.getMessage());
                return false;
            }
        }

        return super.onOptionsItemSelected(item);
    }
}
