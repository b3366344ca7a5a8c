/*
 * Shows the contact groups stored in the local SQLite database "JIMI" as an expandable list, with
 * one parent row per group and its member contacts as child rows. From this list the user can
 * create a group, delete a group, remove a contact from a group, or open a group in
 * GrupoContatosActivity. carrega reads CAD_GRUPO_JIMI and, for each group, joins
 * REL_GRUPO_CONTATO_JIMI with CAD_CONTATO_JIMI to fill two index-aligned lists, then setItensList
 * wraps them in a SimpleExpandableListAdapter whose row views attach the click handlers. Each
 * change writes to the database, saves the list state in stateLista, reloads through carrega and
 * passes the group id to backup. The myDB field is shared: every operation opens it and closes it
 * again on the UI thread.
 */
package net.telvovel.jimi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleExpandableListAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Loading, adapter callbacks and menus all work through the fields below, so carrega must run
 * before the adapter or the menus read them.
 */
@SuppressWarnings({"JavaDoc", "ConstantConditions"})
public class GruposActivity extends AppCompatActivity {

    // Static, so every instance of the activity shares this view reference; setItensList replaces
    // its adapter on each reload.
    private static ExpandableListView lstGrupos;
    SimpleExpandableListAdapter saGrupos;

    // arrGrupos holds one map per group (keys IDEN and DESC), and arrContatos holds that group's
    // list of child maps at the same index; the adapter pairs them by position, so both lists must
    // keep the same length.
    ArrayList arrGrupos;
    // Reassigned for each group inside carrega's loop, and then stored as that group's element of
    // arrContatos.
    ArrayList arrRegistros;
    ArrayList arrContatos;

    // Number of membership rows counted over all groups in the last carrega, so a contact in two
    // groups counts twice; the menus show the contacts entry only when it is above zero.
    private int tot_cont = 0;

    // Expansion and scroll state of the list, saved before each reload and restored after the new
    // adapter is set, so a reload does not collapse the groups the user had open; being static, it
    // is shared across instances.
    public static Parcelable stateLista;

    // Opened and closed again by carrega and by each click handler rather than held open for the
    // activity's lifetime.
    private SQLiteDatabase myDB = null;

    ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_grupos);
            Geral.gravarArquivoLog(this, "TELA", "Entrou na tela de grupos");
            lstGrupos = (ExpandableListView) findViewById(R.id.grupos_lstGrupos);
            saGrupos = null;
            // Captures the state of the still-empty list, which replaces any state saved by an
            // earlier instance, so the first load starts with every group collapsed.
            stateLista = lstGrupos.onSaveInstanceState();

            // onResume also calls carrega, so a fresh start loads the data twice.
            carrega();

        }
        catch (Exception e) {
            Log.e("JIMI", "err044001-" + e.getMessage());
        }
    }


    /****************************************************************************
     *
     *    Carrega contatos euivalentes aos grupos
     *
     * **************************************************************************/
    private void carrega() {
        try {
            // The handle opened here is closed in the finally block, even when a query throws.
            myDB = getApplicationContext().openOrCreateDatabase("JIMI", Context.MODE_PRIVATE, null);

            arrGrupos = new ArrayList();
            arrGrupos.clear();
            arrContatos = new ArrayList();
            arrContatos.clear();
            // Counting restarts from zero because the loop below adds one per contact row.
            tot_cont = 0;

            // Ordering by id fixes group positions, which the click handlers later turn back into
            // rows through the adapter.
            String sql = " SELECT * FROM CAD_GRUPO_JIMI " +
                    " ORDER BY NUM_IDEN_CGJ ";

            Cursor g = myDB.rawQuery(sql, null);

            if (g != null && g.moveToFirst()) {

                // The list is made visible only when at least one group exists; nothing in this
                // method hides it again.
                lstGrupos.setVisibility(View.VISIBLE);
                do {

                    HashMap<String, Object> mapGrupo = new HashMap<String, Object>();
                    // DESC is shown in the group row; IDEN is read back by the edit and delete
                    // handlers.
                    mapGrupo.put("IDEN", g.getString(g.getColumnIndex("NUM_IDEN_CGJ")));
                    mapGrupo.put("DESC", g.getString(g.getColumnIndex("DES_GRU_CGJ")));
                    arrGrupos.add(mapGrupo);

                    arrRegistros = new ArrayList();
                    arrRegistros.clear();

                    String q_iden = g.getString(g.getColumnIndex("NUM_IDEN_CGJ"));
                    // Contacts are matched to the group through the account nickname
                    // (NOM_APEL_USER), not through a contact id.
                    sql = "SELECT NOM_USER_CJI, NOM_APEL_USER_CJI FROM REL_GRUPO_CONTATO_JIMI, CAD_CONTATO_JIMI " +
                            " WHERE NUM_IDEN_RGJ=" + q_iden + " AND NOM_APEL_USER_CJI = NOM_APEL_USER_RGJ ";
                    Cursor q = myDB.rawQuery(sql, null);

                    // A group with no members still gets an empty child list in the else branch,
                    // which keeps arrContatos aligned with arrGrupos.
                    if ((q != null) && (q.getCount() > 0)) {

                        while (!q.isAfterLast()) {

                            // A new cursor sits at position -1, so this moves it to row 0 once.
                            // Example with 2 rows: -1 becomes 0, read, next 1, read, next 2 is
                            // after last, so the loop stops after 2 children and tot_cont rises by
                            // 2.
                            if (q.getPosition() == -1)
                                q.moveToFirst();

                            int c1 = q.getColumnIndex("NOM_APEL_USER_CJI");
                            int c2 = q.getColumnIndex("NOM_USER_CJI");

                            HashMap<String, String> mapRegistro = new HashMap<String, String>();

                            // NULL columns become empty strings, so the adapter shows blank text
                            // instead of failing.
                            mapRegistro.put("CONTA", ((q.isNull(c1)) ? "" : q.getString(c1)));
                            mapRegistro.put("NOME", ((q.isNull(c2)) ? "" : q.getString(c2)));
                            // Each child carries its group id so the remove handler can delete the
                            // membership without looking up the parent row.
                            mapRegistro.put("IDEN", q_iden);

                            arrRegistros.add(mapRegistro);

                            q.moveToNext();
                            tot_cont++;
                        }
                        // Adiciona lista com registros de um grupo
                        arrContatos.add(arrRegistros);
                    } else
                        arrContatos.add(new ArrayList());

                    if (!q.isClosed()) {
                        q.close();
                    }

                } while (g.moveToNext());
            }

            // The group cursor is closed whether or not it returned rows.
            if (!g.isClosed()) {
                g.close();
            }

            // Builds the adapter from the lists just filled; the database is closed afterwards by
            // the finally block, and setItensList does not use it.
            setItensList();

        } catch (Exception e) {
            Log.e("JIMI", "err044001-" + e.getMessage());
        } finally {
            if (myDB != null) {
                myDB.close();
            }
        }
    }


    /****************************************************************************
     *
     *    Seta a lista de grupos de contatos
     *
     * **************************************************************************/
    private void setItensList() {

        try {

            // Group rows bind DESC to the description text; child rows bind CONTA and NOME to the
            // contact and name texts.
            saGrupos = new SimpleExpandableListAdapter(this, arrGrupos,
                    R.layout.activity_grupos_itens,
                    new String[]{"DESC"},
                    new int[]{R.id.itens_grupos_txtDesc},
                    arrContatos,
                    R.layout.activity_grupos_itens_itens,
                    new String[]{"CONTA", "NOME"},
                    new int[]{R.id.itens_itens_grupos_txtContato, R.id.itens_itens_grupos_txtNome}) {
                // preencher dados conforme item posicionado -------------------------------

                @Override
                public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

                    // The row may be a recycled view, so tags and listeners are set again on every
                    // call to point at the current groupPosition.
                    View row = super.getGroupView(groupPosition, isExpanded, convertView, parent);
                    try {

                        ImageView alteraGrupo = (ImageView) row.findViewById(R.id.itens_grupos_btnEdita);
                        ImageView excluiGrupo = (ImageView) row.findViewById(R.id.itens_grupos_btnExclui);
                        RelativeLayout item_ac = (RelativeLayout) row.findViewById(R.id.itens_grupos_lnlItens);

                        // The position is stored as a tag and read back in the click handlers,
                        // because the handlers outlive this call.
                        item_ac.setTag(groupPosition);
                        alteraGrupo.setTag(groupPosition);
                        excluiGrupo.setTag(groupPosition);

                        alteraGrupo.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                try {

                                    // The tag is converted to text and back to an int to find the
                                    // group's map; IDEN and DESC fall back to empty strings when
                                    // missing.
                                    HashMap<String, String> item = (HashMap<String, String>) saGrupos.getGroup(Integer.parseInt(v.getTag().toString()));

                                    Intent intent = new Intent(GruposActivity.this, GrupoContatosActivity.class);

                                    intent.putExtra("iden_grupo", ((item.get("IDEN") == null) ? "" : item.get("IDEN")));
                                    intent.putExtra("desc_grupo", ((item.get("DESC") != null) ? item.get("DESC") : ""));

                                    startActivity(intent);
                                } catch (Exception e) {
                                    Log.e("JIMI", "err041003.2-" + e.getMessage());
                                }
                            }
                        });

                        excluiGrupo.setOnClickListener(new View.OnClickListener() {
                            public void onClick(final View v) {

                                // One listener serves both dialog buttons; only the positive
                                // button acts, and the negative button just lets the dialog close.
                                DialogInterface.OnClickListener dialogo = new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        if (id == DialogInterface.BUTTON_POSITIVE) {

                                            try {

                                                HashMap<String, String> item = (HashMap<String, String>) saGrupos.getGroup(Integer.parseInt(v.getTag().toString()));

                                                String qIden = (item.get("IDEN") == null) ? "" : item.get("IDEN");
                                                String qDesc = "";

                                                myDB = getApplicationContext().openOrCreateDatabase("JIMI", Context.MODE_PRIVATE, null);

                                                // The description is read again from the database by
                                                // id because points are linked to a group by
                                                // description, not by id.
                                                String sql = " SELECT DES_GRU_CGJ FROM CAD_GRUPO_JIMI " +
                                                        " WHERE NUM_IDEN_CGJ = " + qIden;

                                                Cursor q = myDB.rawQuery(sql, null);

                                                if (q != null && q.moveToFirst()) {

                                                    qDesc = q.getString(q.getColumnIndex("DES_GRU_CGJ"));
                                                }

                                                if (!q.isClosed()) {
                                                    q.close();
                                                }

                                                // Verifica se existe algum ponto definido para o grupo
                                                int qTotal = 0;
                                                // Points are tied to a group by its description,
                                                // compared with both sides upper-cased by SQLite,
                                                // not by its id; rows with status 'D' do not count.
                                                sql = " SELECT COUNT(*) TOTAL FROM HIS_PONTO_CONTATO_JIMI " +
                                                        " WHERE STA_ATV_PJI <> 'D' AND UPPER(DES_GRU_PJI) = UPPER(?)";

                                                Cursor g = myDB.rawQuery(sql, new String[]{qDesc});

                                                if (g != null && g.moveToFirst()) {
                                                    qTotal = g.getInt(g.getColumnIndex("TOTAL"));
                                                }

                                                if (!g.isClosed()) {
                                                    g.close();
                                                }

                                                // Deletion is refused while any active point uses
                                                // the group; the database is closed here because
                                                // this path returns before the normal close.
                                                if (qTotal > 0) {
                                                    myDB.close();
                                                    Toast.makeText(getApplicationContext(), getString(R.string.msg_existe_cerca_grupo_del), Toast.LENGTH_LONG).show();
                                                    return;
                                                }


                                                // Membership rows are removed before the group row,
                                                // so no REL_GRUPO_CONTATO_JIMI rows point at a group
                                                // that no longer exists.
                                                sql = " DELETE FROM REL_GRUPO_CONTATO_JIMI " +
                                                        " WHERE NUM_IDEN_RGJ = " + qIden;
                                                myDB.execSQL(sql);

                                                sql = " DELETE FROM CAD_GRUPO_JIMI " +
                                                        " WHERE NUM_IDEN_CGJ = " + qIden;
                                                myDB.execSQL(sql);

                                                myDB.close();

                                                // Guarda a situação da lista

                                                stateLista = lstGrupos.onSaveInstanceState();

                                                // carrega opens and closes its own handle, which is
                                                // why myDB was closed just before.
                                                carrega();

                                                // Runs after the reload; backup works on a
                                                // background thread and only uses the id.
                                                backup(qIden);

                                            } catch (Exception e) {
                                                // A failure while logging is caught too, so nothing
                                                // escapes the dialog callback.
                                                try {
                                                    Log.e("JIMI", "err041003.4-" + e.getMessage());
                                                } catch (Exception e2) {
                                                    Log.e("JIMI", "err044003.5-" + e2.getMessage());
                                                }
                                            }
                                        }
                                    }
                                };

                                // Not cancelable, so only the Sim or Não button closes the
                                // confirmation.
                                AlertDialog.Builder builder = new AlertDialog.Builder(GruposActivity.this);
                                builder.setMessage(getString(R.string.txt_excluir_grupo)).setTitle(R.string.txt_confirmar)
                                        .setCancelable(false)
                                        .setPositiveButton(R.string.txt_sim, dialogo)
                                        .setNegativeButton(R.string.txt_nao, dialogo).show();

                            }
                        });


                    } catch (Exception e) {
                        Log.e("JIMI", "err044003.1-" + e.getMessage());
                    }

                    return row;

                }

                @Override
                public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View view, ViewGroup parent) {

                    // Passing null instead of the recycled view makes the base adapter build a new
                    // child row every time, so tags and listeners are always set on a fresh view.
                    View row = super.getChildView(groupPosition, childPosition, isLastChild,
                            null, parent);
                    try {


                        ImageView removeContato = (ImageView) row.findViewById(R.id.itens_itens_grupos_btnRemove);

                        removeContato.setTag(groupPosition);

                        // Keyed tags hold both positions because getChild needs the group index
                        // and the child index.
                        removeContato.setTag(R.id.tag_group_position, groupPosition);
                        removeContato.setTag(R.id.tag_child_position, childPosition);

                        removeContato.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                try {

                                    // The positions come from the tags, and getChild returns the
                                    // map built in carrega, holding IDEN, CONTA and NOME.
                                    HashMap<String, String> item = (HashMap<String, String>) saGrupos.getChild(Integer.parseInt(v.getTag(R.id.tag_group_position).toString()), Integer.parseInt(v.getTag(R.id.tag_child_position).toString()));

                                    String qIden = (item.get("IDEN") == null) ? "" : item.get("IDEN");
                                    String qConta = (item.get("CONTA") == null) ? "" : item.get("CONTA");

                                    // Exclui permissão de tracking para ponto de interesse nos gps dos contatos associados ao grupo
                                    Geral.atualizaCercaGrupo(GruposActivity.this, qIden, qConta, false);

                                    // Atualiza tabela local de grupo de contatos
                                    myDB = getApplicationContext().openOrCreateDatabase("JIMI", Context.MODE_PRIVATE, null);

                                    // The call to Geral.atualizaCercaGrupo with false comes before
                                    // this local delete. Only the membership row for this group
                                    // and account is removed; the contact itself stays in
                                    // CAD_CONTATO_JIMI.
                                    String sql = " DELETE FROM REL_GRUPO_CONTATO_JIMI " +
                                            " WHERE NUM_IDEN_RGJ = " + qIden + " AND NOM_APEL_USER_RGJ = ? ";
                                    myDB.execSQL(sql, new Object[]{qConta});

                                    myDB.close();

                                    // Guarda a situação da lista

                                    stateLista = lstGrupos.onSaveInstanceState();

                                    // Recarregar lista ...
                                    carrega();
                                    // Backup online
                                    backup(qIden);

                                } catch (Exception e) {
                                    // Any failure is only logged, so the list is not reloaded in
                                    // that case.
                                    Log.e("JIMI", "err041003.3-" + e.getMessage());
                                }
                            }
                        });


                    } catch (Exception e) {
                        Log.e("JIMI", "err044003.4-" + e.getMessage());
                    }

                    return row;

                }
            };
        } catch (Exception e) {
            Log.e("JIMI", "err044003-" + e.getMessage());
        } finally {
            lstGrupos.setAdapter(saGrupos);
            if (stateLista != null) {
                lstGrupos.onRestoreInstanceState(stateLista);
            }

        }
    }


    /****************************************************************************
     *
     *    Salva dados de grupo no site
     *
     * **************************************************************************/
    private void backup(final String iden) {
        // Runs Geral.atualizaGrupoSite off the UI thread for one group id; the pre and post steps
        // only call super, no result is returned, and failures are only logged.
        new AsyncTask<Void, Object, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... params) {

                try {
                    Geral.atualizaGrupoSite(GruposActivity.this, iden);

                } catch (Exception e) {
                    Log.e("JIMI", "err044004" + e.getMessage());
                }

                return null;
            }

            @Override
            protected void onPostExecute(final Void unused) {
                super.onPostExecute(unused);
            }
        }.execute();
    }


    /********************************************************************
     * <p/>
     * controle do menu popup
     * <p/>
     ********************************************************************/
    private void showPopupMenuMain(final View v) {
        // Builds a popup with item ids 0 to 2 in display order; the contacts entry (id 1) is added
        // only when tot_cont is above zero.
        PopupMenu popup;
        popup = new PopupMenu(this, v);

        Menu menu_itens = popup.getMenu();

        menu_itens.add(0, 0, 0, getString(R.string.txt_novo_grupo));

        if (tot_cont > 0) {
            menu_itens.add(0, 1, 1, getString(R.string.txt_contatos));
        }
        menu_itens.add(0, 2, 2, getString(R.string.txt_ajuda));

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                item.getItemId();
                return false;
            }
        });

        popup.show();
    }


    /****************************************************************************
     *
     *   Controle de opções do menu
     *
     * **************************************************************************/
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Assumes the contacts action is the second item of menu_grupos; it is hidden by default
        // and shown only when the last load counted at least one contact.
        menu.getItem(1).setVisible(false);
        if (tot_cont > 0) {
            menu.getItem(1).setVisible(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }


    /****************************************************************************
     *
     *     Cria menu principal
     *
     * **************************************************************************/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returning true makes the menu show; visibility is then adjusted in onPrepareOptionsMenu.
        getMenuInflater().inflate(R.menu.menu_grupos, menu);
        return true;
    }


    /****************************************************************************
     *
     *     Trata opções do menu opcional
     *
     * **************************************************************************/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_grupos_novo_grupo) {

            try {

                // A full-screen translucent theme is used, and the window is then shrunk to wrap
                // its content.
                final Dialog d = new Dialog(GruposActivity.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
                d.setTitle(getString(R.string.txt_nome_grupo));
                d.setContentView(R.layout.popup_novo_grupo);
                d.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

                final EditText edtGrupo = (EditText) d.findViewById(R.id.novo_grupo_edt_nome);
                Button btnConfirma = (Button) d.findViewById(R.id.novo_grupo_btnConfirma);

                edtGrupo.setTextColor(Color.BLACK);

                btnConfirma.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        try {

                            // Names need at least three characters, counting spaces: "ab" is
                            // rejected with a toast, "abc" is accepted.
                            if (edtGrupo.getText().length() > 2) {

                                String qGrupo = edtGrupo.getText().toString();

                                myDB = getApplicationContext().openOrCreateDatabase("JIMI", Context.MODE_PRIVATE, null);

                                String sql = " SELECT NUM_IDEN_CGJ FROM CAD_GRUPO_JIMI " +
                                        " WHERE UPPER(DES_GRU_CGJ) = UPPER(?)";

                                // The duplicate check ignores case, so "Casa" and "CASA" count as
                                // the same group; both sides go through the same SQLite UPPER.
                                Cursor q = myDB.rawQuery(sql, new String[]{qGrupo});

                                // An empty qIden means no group with that name in any letter case
                                // exists, so the insert may go ahead.
                                String qIden = "";
                                if (q != null && q.moveToFirst()) {
                                    qIden = q.getString(q.getColumnIndex("NUM_IDEN_CGJ"));
                                }

                                if (!q.isClosed()) {
                                    q.close();
                                }

                                // For a duplicate name the dialog stays open, so the user can type
                                // another name.
                                if (qIden.length() > 0) {
                                    myDB.close();
                                    Toast.makeText(getApplicationContext(), R.string.msg_grupo_existe, Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                sql = " INSERT INTO CAD_GRUPO_JIMI " +
                                        " (DES_GRU_CGJ) " +
                                        "  VALUES (?) ";
                                // Only the description is inserted; the id is assigned by the
                                // database.
                                myDB.execSQL(sql, new Object[]{qGrupo});

                                // The new id is looked up by exact description. Because the check
                                // above found no match in any case, no other row can match here,
                                // so this finds the row just inserted.
                                sql = " SELECT NUM_IDEN_CGJ FROM CAD_GRUPO_JIMI " +
                                        " WHERE DES_GRU_CGJ = ?";

                                q = myDB.rawQuery(sql, new String[]{qGrupo});

                                String iden = "";
                                if (q != null && q.moveToFirst()) {
                                    iden = q.getString(q.getColumnIndex("NUM_IDEN_CGJ"));
                                }

                                if (!q.isClosed()) {
                                    q.close();
                                }

                                myDB.close();

                                // Guarda a situação da lista

                                stateLista = lstGrupos.onSaveInstanceState();

                                //Recarregar a lista
                                carrega();
                                // backup is called even when no id was found, in which case it
                                // gets an empty string.
                                backup(iden);

                                // The dialog is closed only when the new id was found, after
                                // GrupoContatosActivity is started to add members to the group.
                                if (iden.length() > 0) {

                                    Intent i = new Intent(GruposActivity.this, GrupoContatosActivity.class);
                                    i.putExtra("iden_grupo", iden);
                                    i.putExtra("desc_grupo", qGrupo);
                                    startActivity(i);
                                    d.dismiss();

                                }


                            } else {
                                Toast.makeText(getApplicationContext(), R.string.msg_sem_nome_grupo, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Log.e("JIMI", "err044001.2-" + e.getMessage());
                            // On an error the dialog is closed so it is not left open in a
                            // half-done state.
                            d.dismiss();
                        }

                    }
                });

                // Keeps the soft keyboard open so the name can be typed at once.
                d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

                d.show();

                return true;

            } catch (Exception e) {
                Log.e("JIMI", "err044001.1-" + e.getMessage());
                return false;
            }
        }

        if (id == R.id.action_grupos_contatos) {
            try {
                // This activity is finished after starting ContatosGruposActivity, so Back does
                // not return to it.
                Intent i = new Intent(this, ContatosGruposActivity.class);
                startActivity(i);
                finish();
                return true;

            } catch (Exception e) {
                Log.e("JIMI", "err044001.2-" + e.getMessage());
                return false;
            }
        }

        if (id == R.id.action_grupos_ajuda) {
            try {
                Intent i = new Intent(this, AjudaActivity.class);
                // The help screen receives the page name through the "doc" extra.
                i.putExtra("doc", "grupos.php");
                startActivity(i);
                return true;

            } catch (Exception e) {
                Log.e("JIMI", "err044001.3-" + e.getMessage());
                return false;
            }
        }


        // Items not handled above go to the default handling.
        return super.onOptionsItemSelected(item);
    }


    /****************************************************************************
     *
     *     on Resume
     *
     * **************************************************************************/
    @Override
    public void onResume() {
        super.onResume();

        // Reloads when the activity comes back, for example from GrupoContatosActivity, so
        // membership changes made there show up; stateLista is not saved again here, so the last
        // saved expansion state is the one restored.
        carrega();
    }


}
