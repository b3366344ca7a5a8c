/*
 * Manages the SOS contacts stored in CAD_CONTATO_ALERTA_JIMI: it lists them, removes one when its
 * button is tapped and adds one chosen in ContatosActivity. onCreate and every change go through
 * carrega, which reads the SOS rows into arrContatos and calls setItensList to bind it. When the
 * bound list is empty, setItensList opens the contact picker through adContato. The picked
 * nickname comes back in onActivityResult, which looks up the contact's name and passes both to
 * salvarContato. That method inserts a row only if the nickname has no SOS row yet, then reloads
 * the screen.
 */
package net.telvovel.jimi;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * ContatosSosActivity
 * Descrição: Lista todos os contatos da base de dados do sos
 */
public class ContatosSosActivity extends AppCompatActivity {

    /* Componentes */
    private static ListView lstContatos;

    /* Variáveis de componentes */
    ArrayList arrContatos;
    /**
     * Rebuilt by each carrega; the remove handler reads the row map back from it by position.
     */
    SimpleAdapter saContatos;

    /* Variáveis */
    private int PICK_CONTACT_JIMI = 0;
    /**
     * Used by carrega, onActivityResult and the remove handler, each opening and closing it;
     * salvarContato uses its own local handle instead.
     */
    private SQLiteDatabase myDB = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_contatos_sos);

            //log
            Geral.gravarArquivoLog(this, "TELA", "Entrou na tela de contatos do SOS");

            //obtem o componente da lista de contatos
            lstContatos = (ListView)findViewById(R.id.contatos_sos_lstContatos);
            carrega();
        } catch (Exception err){
            Log.e("JIMI", "err060001-" + err.getMessage());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_contatos_sos, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_contatos_sos_ad) {
            try {
                adContato();

                return true;
            } catch (Exception err){
                Log.e("JIMI", "err060001.2-" + err.getMessage());
                return false;
            }
        } else if (id == R.id.action_contatos_sos_ajuda) {
            try{
                //abre a activity de ajuda
                Intent i = new Intent(ContatosSosActivity.this, AjudaActivity.class);
                i.putExtra("doc", "contatos_sos.php");
                startActivity(i);

                return true;
            } catch (Exception err){
                Log.e("JIMI", "err060001.1-" + err.getMessage());
                return false;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens ContatosActivity in mode "P" with empty tipo, chve and grupo extras and waits for a
     * result, so the chosen contact returns through onActivityResult and is saved here.
     */
    public void adContato() {
        try {
            Intent i = new Intent(ContatosSosActivity.this, ContatosActivity.class);
            i.putExtra("modo_uso", "P");
            i.putExtra("tipo", "");
            i.putExtra("chve", "");
            i.putExtra("grupo", "");
            startActivityForResult(i, PICK_CONTACT_JIMI);
        } catch (Exception err){
            Log.e("JIMI", "err060002-" + err.getMessage());
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        try {
            //verifica se o resultado foi processado com sucesso e veio da escolha de contato
            if (resultCode == RESULT_OK && reqCode == PICK_CONTACT_JIMI) {
                //obtem o apelido do contato retornado
                String apelidorContato = data.getStringExtra("returnedData").toString();

                myDB = getApplicationContext().openOrCreateDatabase("JIMI", Context.MODE_PRIVATE, null);

                //CONSULTA O NOME DO CONTATO
                String sql = " SELECT NOM_USER_CJI FROM CAD_CONTATO_JIMI WHERE NOM_APEL_USER_CJI = ?";
                Cursor cursor = myDB.rawQuery(sql, new String[] {apelidorContato});
                // Stays empty when no contact row matches or its name is null, so the SOS row is
                // still saved, with a blank name.
                String nomeContato = "";
                //processa os registro
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        //obtem o nome do contato
                        if(cursor.getString(cursor.getColumnIndex("NOM_USER_CJI")) != null) {
                            nomeContato = cursor.getString(cursor.getColumnIndex("NOM_USER_CJI"));
                        }
                    }
                }
                //finaliza o cursor
                if (!cursor.isClosed()) {
                    cursor.close();
                }
                myDB.close();

                //salva o novo alerta
                salvarContato(this, nomeContato, apelidorContato, "J");
            } //finaliza o if
        } catch (Exception err){
            Log.e("JOBJIMI", "err060003-" + err.getMessage());
        }
        super.onActivityResult(reqCode, resultCode, data);
    }

    /**
     * Counts SOS rows for this nickname, inserts one only if there are none, and shows a message
     * otherwise. It returns true whenever no exception is thrown, including the duplicate case, so
     * the result does not tell whether a row was added. For example, a nickname that already has
     * one SOS row counts 1, shows the toast, inserts nothing and still returns true.
     */
    protected boolean salvarContato(Context context, String nome, String apelido, String stat) {
        boolean processado = false;
        // This local handle shadows the field, so opening and closing it here does not touch the
        // handle carrega uses.
        SQLiteDatabase myDB = null;
        String sql;
        try {
            // CARREGA O BANCO DE DADOS
            myDB = context.openOrCreateDatabase("JIMI", Context.MODE_PRIVATE, null);

            int valor = 0;
            //obtem o valor da base
            sql = " SELECT COUNT(*) TOTAL FROM CAD_CONTATO_ALERTA_JIMI WHERE DES_USER_CAJ = ? AND COD_TIPO_CAJ = 'SOS' ";
            Cursor cursor = myDB.rawQuery(sql, new String[] {apelido});
            if(cursor != null) {
                if (cursor.moveToFirst()) {
                    //obtem os componentes
                    valor = cursor.getInt(cursor.getColumnIndex("TOTAL"));
                }
            }
            if(!cursor.isClosed()){
                cursor.close();
            }

            //verifica se existe valor
            if(valor <= 0){
                // The type is fixed to SOS and the key to an empty string; only the name, nickname
                // and status come from the caller.
                sql =
                    " INSERT INTO CAD_CONTATO_ALERTA_JIMI (NOM_USER_CAJ, " +
                    "     DES_USER_CAJ, STA_TIPO_CONT_CAJ, COD_TIPO_CAJ, COD_CHVE_CAJ) " +
                    " VALUES (?, ?, ?, 'SOS', '') ";
                myDB.execSQL(sql, new Object[] {nome, apelido, stat});
            } else {
               Toast.makeText(getApplicationContext(), getString(R.string.msg_existe_cadastro_sos), Toast.LENGTH_LONG).show();
            }

            // Set after either branch, so false means only that an exception was raised.
            processado = true;
        } catch (Exception err) {
            Log.e("JIMI", "err060004-" + err.getMessage());
        } finally {
            // The database is closed before carrega runs, because carrega opens its own handle.
            // Reloading in finally refreshes the screen even when the save failed.
            if(myDB.isOpen()){
                myDB.close();
            }

            //recarrega a tela
            carrega();
        }

        return processado;
    }

    /**
     * Reads the SOS rows of CAD_CONTATO_ALERTA_JIMI, ordered by NUM_IDEN_CAJ. Each row becomes a
     * map with IDEN, NOME and DESC, and then the adapter is rebuilt.
     */
    private void carrega() {
        try {
            // CARREGA O BANCO DE DADOS
            myDB = getApplicationContext().openOrCreateDatabase("JIMI", Context.MODE_PRIVATE, null);

            arrContatos = new ArrayList();
            arrContatos.clear();
            String sql = " SELECT * FROM CAD_CONTATO_ALERTA_JIMI " +
                         " WHERE COD_TIPO_CAJ = 'SOS' " +
                         " ORDER BY NUM_IDEN_CAJ ";
            Cursor cursor = myDB.rawQuery(sql, null);
            if(cursor != null) {
                if(cursor.moveToFirst()) {
                    //usuário possui resultados, exibe a listagem
                    lstContatos.setVisibility(View.VISIBLE);
                    do {
                        //preenche a lista com o contato
                        HashMap<String, String> map = new HashMap<>();

                        //identificador
                        map.put("IDEN", cursor.getString(cursor.getColumnIndex("NUM_IDEN_CAJ")));
                        //nome do contato
                        map.put("NOME", cursor.getString(cursor.getColumnIndex("NOM_USER_CAJ")));
                        //apelido do contato
                        map.put("DESC", cursor.getString(cursor.getColumnIndex("DES_USER_CAJ")));

                        //adiciona a lista
                        arrContatos.add(map);
                    } while (cursor.moveToNext());
                }
            }
            if(!cursor.isClosed()){
                cursor.close();
            }

            //atualiza a lista de contatos
            setItensList();
        } catch (Exception err){
            Log.e("JIMI", "err060005-" + err.getMessage());
        } finally {
            // FINALIZA O MYDB
            if (myDB != null) {
                myDB.close();
            }
        }
    }

    private void setItensList(){
        try {
            // Binds NOME and DESC to the row's two text views; IDEN stays in the map only for the
            // remove button.
            saContatos = new SimpleAdapter(
                    this,
                    arrContatos,
                    R.layout.activity_contatos_sos_itens,
                    new String[] {"NOME", "DESC"},
                    new int[] {R.id.itens_contatos_sos_txtNome, R.id.itens_contatos_sos_txtDesc}){
                @Override
                 public View getView(int position, View convertView, ViewGroup parent) {
                    convertView = super.getView(position, convertView, parent);
                    try {
                        ImageView btn_remove = (ImageView) convertView.findViewById(R.id.itens_contatos_sos_btnRemove);
                        // The position is set on every getView call, so a recycled row's button
                        // always points at its current position when clicked.
                        btn_remove.setTag(position);

                        btn_remove.setOnClickListener(new View.OnClickListener(){
                            @Override
                            public void onClick(View v) {
                                try {
                                    //obtem a posição atual do registro da lista ao clicar no botão
                                    int position = Integer.parseInt(v.getTag().toString());
                                    HashMap<String, String> childitem = (HashMap<String, String>) saContatos.getItem(position);
                                    String IDEN = (childitem.get("IDEN") == null ? "" : childitem.get("IDEN"));

                                    // CARREGA O BANCO DE DADOS
                                    myDB = getApplicationContext().openOrCreateDatabase("JIMI", Context.MODE_PRIVATE, null);

                                    //EXECUTA A INSTRUÇÃO DE DELETE
                                    String sql =
                                            " DELETE FROM CAD_CONTATO_ALERTA_JIMI " +
                                                    " WHERE NUM_IDEN_CAJ = " + IDEN;
                                    // Deletes the row whose NUM_IDEN_CAJ equals the IDEN read from
                                    // the map; the reload below then redraws the list without it.
                                    myDB.execSQL(sql);

                                    // FINALIZA O MYDB
                                    if (myDB != null) {
                                        myDB.close();
                                    }

                                    //recarrega a lista
                                    carrega();
                                } catch (Exception err) {
                                    Log.e("JIMI", "err060006.2-" + err.getMessage());
                                }
                            }
                        });
                    } catch (Exception err) {
                        Log.e("JIMI", "err060006.1-" + err.getMessage());
                    }
                    return convertView;
                }
            };
        } catch (Exception err){
            Log.e("JIMI", "err060006-" + err.getMessage());
        }  finally {
            lstContatos.setAdapter(saContatos); //atribui o adapter ao componente

            //verifica se não existem sos
            if(lstContatos.getCount() <= 0){
                //chama o cadastro direto
                adContato();
            }
        }
    }
}
