/*
 * Lists the contacts that have an account name, each with a checkbox showing whether it belongs to
 * one group, and turns each checkbox click into a change in REL_GRUPO_CONTATO_JIMI. onCreate reads
 * the group id and name from the intent extras, binds the views and calls carrega. carrega queries
 * CAD_CONTATO_JIMI with a correlated membership count and fills arrContatos, the model behind the
 * adapter. Each checkbox reads and writes the MEMBRO flag in that model, so rows keep their state
 * while scrolling without a new query. atualiza writes to the local database on the calling
 * thread, then runs the Geral updates on a background task.
 */
package net.telvovel.jimi;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/** Membros de um grupo: marca ou desmarca cada contato da conta (REL_GRUPO_CONTATO_JIMI). */
public class GrupoContatosActivity extends AppCompatActivity {

    private ListView lstContatos;
    private ArrayList<HashMap<String, String>> arrContatos = new ArrayList<>();
    /**
     * Stays an empty string if the extra is absent, in which case the query binds "" and a contact
     * shows as a member only if a relation row with an empty group id exists.
     */
    private String iden_grupo = "";
    private String desc_grupo = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_grupo_contatos);
            Geral.gravarArquivoLog(this, "TELA", "Entrou na tela de contatos do grupo");

            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                if (extras.getString("iden_grupo") != null) iden_grupo = extras.getString("iden_grupo");
                if (extras.getString("desc_grupo") != null) desc_grupo = extras.getString("desc_grupo");
            }

            ((TextView) findViewById(R.id.grupo_contatos_txtGrupo)).setText(desc_grupo);
            lstContatos = (ListView) findViewById(R.id.grupo_contatos_lstContatos);
            lstContatos.setEmptyView(findViewById(R.id.grupo_contatos_txtVazio));

            carrega();
        } catch (Exception e) {
            Log.e("JIMI", "err046001-" + e.getMessage());
        }
    }

    /** Carrega os contatos da conta, marcando os que pertencem ao grupo */
    private void carrega() {
        SQLiteDatabase myDB = null;
        try {
            myDB = getApplicationContext().openOrCreateDatabase("JIMI", Context.MODE_PRIVATE, null);

            String sql = " SELECT NOM_APEL_USER_CJI, NOM_USER_CJI, COD_IMEI_CJI, " +
                    " (SELECT COUNT(*) FROM REL_GRUPO_CONTATO_JIMI WHERE NUM_IDEN_RGJ = ? " +
                    "   AND NOM_APEL_USER_RGJ = NOM_APEL_USER_CJI) MEMBRO " +
                    " FROM CAD_CONTATO_JIMI WHERE NOM_APEL_USER_CJI IS NOT NULL ORDER BY NOM_APEL_USER_CJI ";
            Cursor q = myDB.rawQuery(sql, new String[]{iden_grupo});

            arrContatos.clear();
            while (q.moveToNext()) {
                HashMap<String, String> map = new HashMap<>();
                map.put("CONTA", q.getString(0));
                // Null name or IMEI become "" so the adapter shows blank text and a later insert
                // stores "" rather than null.
                map.put("NOME", q.isNull(1) ? "" : q.getString(1));
                map.put("IMEI", q.isNull(2) ? "" : q.getString(2));
                map.put("MEMBRO", q.getInt(3) > 0 ? "S" : "N");
                arrContatos.add(map);
            }
            q.close();

            lstContatos.setAdapter(new SimpleAdapter(this, arrContatos, R.layout.activity_grupo_contatos_itens,
                    new String[]{"CONTA", "NOME"},
                    new int[]{R.id.itens_grupo_contatos_txtContato, R.id.itens_grupo_contatos_txtNome}) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View row = super.getView(position, convertView, parent);
                    CheckBox chk = (CheckBox) row.findViewById(R.id.itens_grupo_contatos_chkMembro);
                    // Rows are recycled, so the position tag and the listener are reset on every
                    // getView call to make a click act on the contact currently shown.
                    chk.setTag(position);
                    chk.setChecked("S".equals(arrContatos.get(position).get("MEMBRO")));
                    // onClick só vem do usuário; o setChecked acima não dispara nada
                    chk.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            HashMap<String, String> item = arrContatos.get((Integer) v.getTag());
                            boolean marcado = ((CheckBox) v).isChecked();
                            // The model is updated first so a row redrawn after scrolling shows
                            // the new state.
                            item.put("MEMBRO", marcado ? "S" : "N");
                            atualiza(item.get("CONTA"), item.get("IMEI"), marcado);
                        }
                    });
                    return row;
                }
            });
        } catch (Exception e) {
            Log.e("JIMI", "err046002-" + e.getMessage());
        } finally {
            // Closing in finally releases the database even when the query throws.
            if (myDB != null) myDB.close();
        }
    }

    /** Inclui ou exclui o contato do grupo; cercas e site em segundo plano */
    private void atualiza(final String conta, String imei, final boolean incluir) {
        try {
            SQLiteDatabase myDB = getApplicationContext().openOrCreateDatabase("JIMI", Context.MODE_PRIVATE, null);
            // Deleting before the optional insert keeps at most one relation row per contact and
            // group, and unchecking removes every matching row, duplicates included.
            myDB.execSQL(" DELETE FROM REL_GRUPO_CONTATO_JIMI WHERE NUM_IDEN_RGJ = ? AND NOM_APEL_USER_RGJ = ? ",
                    new Object[]{iden_grupo, conta});
            if (incluir) {
                myDB.execSQL(" INSERT INTO REL_GRUPO_CONTATO_JIMI (NUM_IDEN_RGJ, NOM_APEL_USER_RGJ, COD_IMEI_RGJ) VALUES (?, ?, ?) ",
                        new Object[]{iden_grupo, conta, imei});
            }
            myDB.close();
        } catch (Exception e) {
            Log.e("JIMI", "err046003-" + e.getMessage());
            // Returning here skips the background updates when the local write failed.
            return;
        }

        // Runs only after the local commit; an exception in atualizaCercaGrupo skips
        // atualizaGrupoSite, and the error is only logged, never shown on screen.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Geral.atualizaCercaGrupo(GrupoContatosActivity.this, iden_grupo, conta, incluir);
                    Geral.atualizaGrupoSite(GrupoContatosActivity.this, iden_grupo);
                } catch (Exception e) {
                    Log.e("JIMI", "err046004-" + e.getMessage());
                }
                return null;
            }
        }.execute();
    }
}
