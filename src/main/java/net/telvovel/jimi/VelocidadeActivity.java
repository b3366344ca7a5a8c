/*
 * Shows one contact's nickname, name and photo with a speed picker and a toggle button that turns
 * a speed limit for that contact on or off. onCreate reads the contact extras, loads the stored
 * limit and status from the local CAD_VELOC_CONTATO table through carregaDados, and registers a
 * receiver for the STATUS_VELOC broadcast. A button press sends the new setting on a background
 * task, then shows a waiting dialog that a 10-second timer closes with a toast. A broadcast whose
 * extra is "S" closes that dialog early, cancels the timer and reloads the table. The shared field
 * status_veloc picks both the button's action and its icon, with "N" for off, "S" for on and "A"
 * for awaiting confirmation.
 */
package net.telvovel.jimi;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class VelocidadeActivity extends AppCompatActivity {
    private NumberPicker edtVeloc;
    private ImageButton btnVelocLigar;

    private TextView txtApel, txtNome;
    private ImageView imgFoto;
    private ProgressDialog progressDialog, progressDialogCoord;
    private StatusServiceReceiver statusReceiver;

    private String dir_contato = "";
    private String apel_contato = "";
    private String imei_contato = "";
    private String nome_contato = "";
    private String _path = "";
    private Bitmap bitmap = null;
    /**
     * Starts as "N" and is only overwritten by carregaDados when a row exists, so a contact with
     * no stored row behaves as off.
     */
    private String status_veloc = "N";
    /**
     * Stored maximum speed as text, empty when there is no row or the column is null; carregaDados
     * parses it into the picker.
     */
    private String vlr_veloc = "";

    /**
     * Timeout task and its handler are replaced on every send, so later removeCallbacks calls act
     * on the newest pair only.
     */
    Runnable runnableCoord;
    Handler handlerCoord = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_velocidade);
            Geral.gravarArquivoLog(this, "TELA", "Entrou na tela de velocidade");

            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                dir_contato = extras.getString("dir_contato");
                imei_contato = extras.getString("imei_contato");
                apel_contato = extras.getString("apel_contato");
                nome_contato = extras.getString("nome_contato");
            }

            //Precisa bater com a string do activity_velocidade.xml
            txtApel = (TextView) findViewById(R.id.velocidade_apelido);
            txtNome = (TextView) findViewById(R.id.velocidade_nome);
            imgFoto = (ImageView) findViewById(R.id.velocidade_foto);
            btnVelocLigar = (ImageButton) findViewById(R.id.velocidade_ligar);
            edtVeloc = (NumberPicker) findViewById(R.id.velocidade_edtVeloc);
            // Range 0 to 220; zero is allowed in the picker but rejected when the user tries to
            // turn the limit on.
            edtVeloc.setMaxValue(220);
            edtVeloc.setMinValue(0);
            txtApel.setText(apel_contato);
            txtNome.setText(nome_contato);

            // The photo folder is per contact, keyed by nickname, for example
            // <base>.telvovel/jimi/ana/.
            _path = Globals._path + ".telvovel/jimi/" + apel_contato + "/";
            // A result of "N" makes the code fall back to the bundled drawable; any other result
            // is used as a file name inside _path.
            String nomeImg = Geral.verificaImg(_path, apel_contato);
            if (!nomeImg.equals("N")) {
                bitmap = Geral.decodeSampledBitmapFromFile(new File(_path + nomeImg), 60, 100);
            } else {
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.amigo);
            }
            imgFoto.setImageBitmap(bitmap);

            btnVelocLigar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        //Desligado
                        if (status_veloc.equals("N")) {
                            if (edtVeloc.getValue() <= 0) {
                                Toast.makeText(getApplicationContext(), getString(R.string.msg_velocidade_menor_zero), Toast.LENGTH_LONG).show();
                            } else {
                                // The neutral icon stands for "waiting"; the on or off icon only
                                // returns when carregaDados runs again from the receiver.
                                btnVelocLigar.setImageDrawable(getResources().getDrawable(R.drawable.ic_veloc));
                                ativarVelocAsync(Integer.toString(edtVeloc.getValue()), "S");
                            }
                            //Ligado
                        } else if (status_veloc.equals("S")) {
                            btnVelocLigar.setImageDrawable(getResources().getDrawable(R.drawable.ic_veloc));
                            ativarVelocAsync("", "N");
                            //Aguardando confirmação
                        } else if (status_veloc.equals("A")) {
                            btnVelocLigar.setImageDrawable(getResources().getDrawable(R.drawable.ic_veloc));
                            ativarVelocAsync("", "N");
                        }
                    } catch (Exception e) {
                        Log.e("JIMI", "err0560001.1-" + e.getMessage());
                    }
                }
            });

            // Must run after the views are found, because it sets the picker value, its enabled
            // state and the button icon.
            carregaDados();

            // The action string has to match the one the sender broadcasts, or no confirmation
            // ever arrives and only the timeout closes the dialog.
            IntentFilter statusIntentFilter = new IntentFilter("net.telvovel.JIMI.action.STATUS_VELOC");
            statusReceiver = new VelocidadeActivity.StatusServiceReceiver();

            // The receiver is registered only here and unregistered on the back key or in
            // onDestroy, whichever comes first.
            registerReceiver(statusReceiver, statusIntentFilter);

        } catch (Exception e) {
            Log.e("JIMI", "err0560001-" + e.getMessage());
        }
    }

    /**
     * Sends a speed setting in three stages: a cancelable processing dialog on the UI thread, then
     * setarVeloc and a history record with type "VLC" off the UI thread, then a second dialog that
     * either the 10 s timer or the receiver closes; veloc is empty when turning off.
     */
    private void ativarVelocAsync(final String veloc, final String status) {
        new AsyncTask<Void, Object, Void>() {
            final int tempo_espera = 8;

            @Override
            protected void onPreExecute() {
                progressDialog = ProgressDialog.show(VelocidadeActivity.this, "", getString(R.string.txt_processando), false);
                progressDialog.setCancelable(true);
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Geral.setarVeloc(getBaseContext(), Globals.v_IMEI, imei_contato, veloc, "", status, "", "", true);

                    Geral.gravarHistorico(getBaseContext(), imei_contato, "",
                            "Configuração de limite de velocidade.",
                            "", "", "VLC",
                            veloc, "",
                            status, "");

                } catch (Exception e) {
                    // Failures are only logged; onPostExecute still runs, so the waiting dialog
                    // and the confirmation toast appear even when the send failed.
                    Log.e("JIMI", "err0560002.1-" + e.getMessage());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void param) {
                progressDialog.dismiss();
                try {
                    progressDialog.dismiss();
                    // This dialog is shown without a cancel setting, so the user cannot dismiss
                    // it; only the timer or the receiver closes it.
                    progressDialogCoord = ProgressDialog.show(VelocidadeActivity.this, "", getString(R.string.msg_ativa_veloc), false);
                    runnableCoord = new Runnable() {
                        public void run() {
                            progressDialogCoord.dismiss();
                            Toast.makeText(getApplicationContext(), getString(R.string.msg_velocidade_confirma), Toast.LENGTH_LONG).show();
                        }
                    };

                    handlerCoord = new Handler();
                    // 1000 * 10 = 10,000 ms before the dialog closes and the confirmation toast
                    // shows.
                    handlerCoord.postDelayed(runnableCoord, 1000 * 10);

                } catch (Exception e) {
                    Log.e("JIMI", "err0560002.2-" + e.getMessage());
                }
                super.onPostExecute(param);
            }
        }.execute();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back unregisters early and clears the field, so onDestroy skips a second unregister,
        // which Android would reject with an IllegalArgumentException.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (statusReceiver != null) {
                unregisterReceiver(statusReceiver);
                statusReceiver = null;
            }
        }
        return super.onKeyDown(keyCode, event);

    }

    @Override
    protected void onDestroy() {
        // Leaving by any other way than back: the receiver and the pending 10 s timeout go too.
        if (statusReceiver != null) {
            unregisterReceiver(statusReceiver);
            statusReceiver = null;
        }
        handlerCoord.removeCallbacks(runnableCoord);
        super.onDestroy();
    }

    /**
     * Reads the first row for the pair (own IMEI, contact IMEI) and reflects it in the picker and
     * button icon.
     */
    private void carregaDados() {
        try {
            SQLiteDatabase db = openOrCreateDatabase("JIMI", Context.MODE_PRIVATE, null);

            // Cleared first so a missing row falls through to the default speed below.
            vlr_veloc = "";
            Cursor cursor = db.rawQuery(" SELECT * FROM CAD_VELOC_CONTATO "
                    + " WHERE COD_IMEI_ORIG_VEL = ?"
                    + " AND COD_IMEI_DEST_VEL = ?",
                    new String[]{String.valueOf(Globals.v_IMEI), String.valueOf(imei_contato)});
            if (cursor != null && cursor.moveToFirst()) {
                // A null speed becomes "" and a null status becomes "N".
                vlr_veloc = cursor.getString(cursor.getColumnIndex("VLR_VELOC_MAX_VEL")) == null ? "" : cursor.getString(cursor.getColumnIndex("VLR_VELOC_MAX_VEL"));
                status_veloc = cursor.getString(cursor.getColumnIndex("STA_ATV_VEL")) == null ? "N" : cursor.getString(cursor.getColumnIndex("STA_ATV_VEL"));
            }
            if (!cursor.isClosed())
                cursor.close();

            if (db.isOpen())
                db.close();

            // No stored speed shows 120 as a starting suggestion; a non-numeric stored value makes
            // parseInt throw, and the catch leaves the picker and icon as they were.
            if (vlr_veloc.length() <= 0)
                edtVeloc.setValue(120);
            else
                edtVeloc.setValue(Integer.parseInt(vlr_veloc));

            // Locked by default and unlocked only for "N", so the limit can be edited only while
            // it is off.
            edtVeloc.setEnabled(false);
            if (status_veloc.equals("N")) {
                btnVelocLigar.setImageDrawable(getResources().getDrawable(R.drawable.ic_veloc_off));
                edtVeloc.setEnabled(true);
            } else if (status_veloc.equals("S")) {
                btnVelocLigar.setImageDrawable(getResources().getDrawable(R.drawable.ic_veloc_on));
            } else if (status_veloc.equals("A")) {
                btnVelocLigar.setImageDrawable(getResources().getDrawable(R.drawable.ic_veloc));
            }

        } catch (Exception e) {
            Log.e("JIMI", "err0560004-" + e.getMessage());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_velocidade, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_velocidade_ajuda) {
            try {
                Intent intent = new Intent(this, AjudaActivity.class);
                intent.putExtra("doc", "velocidade.php");
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Log.e("JIMI", "err0560005-" + e.getMessage());
                return false;
            }
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Handles the confirmation broadcast; extras other than "S" are ignored and the waiting dialog
     * keeps running until its timeout.
     */
    public class StatusServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getStringExtra("net.telvovel.JIMI.VELOC").equals("S")) {
                    // Cancelling the timer first stops the 10 s toast from appearing after a real
                    // confirmation.
                    handlerCoord.removeCallbacks(runnableCoord);
                    progressDialogCoord.dismiss();
                    // Reloading turns the neutral icon back into the on or off icon for the
                    // confirmed status.
                    carregaDados();
                }
            } catch (Exception e) {
                Log.e("JIMI", "err0560003-" + e.getMessage());
            }
        }
    }

}
