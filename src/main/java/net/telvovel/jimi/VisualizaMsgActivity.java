/*
 * Shows one conversation stored in CAD_MENSAGEM_JIMI, or a read-only list of invitations or points
 * when Globals.sVMsgTipo is "aut" or "pnt". The user can send text or a recorded voice note to
 * Globals.sVMsgApel. The intent extras preset the next message with a key, an attachment or a
 * shared trajectory; a successful send that is not a voice note clears them. Tapping a row opens
 * what that message refers to. carrega rebuilds the list on create, after each successful send and
 * on each STATUS_MSG broadcast reporting a new message. The database stays open from onCreate
 * until onDestroy.
 */
package net.telvovel.jimi;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class VisualizaMsgActivity extends AppCompatActivity {

    /**
     * Opened in onCreate, used by carrega and abrir, and closed in onDestroy.
     */
    private SQLiteDatabase myDB = null;
    private ListView lstMsg;
    private EditText edtTexto;
    private ImageButton btnMic;
    /**
     * Rows kept in list order; abrir looks them up by tapped position, so carrega replaces this
     * list and the adapter together.
     */
    private ArrayList<HashMap<String, String>> arrMsgs = new ArrayList<HashMap<String, String>>();
    private StatusServiceReceiver statusReceiver;
    /**
     * Non-null only while a recording is in progress; the microphone button uses this to choose
     * between starting and stopping.
     */
    private MediaRecorder gravador = null;
    private ProgressDialog progressDialog;
    // tipo/chve/anexo vêm do chamador e vão na próxima mensagem enviada ("rst" = trajeto compartilhado)
    private String tipo = "", chve = "", anexo = "", telaExec = "", arqAudio = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_visualiza_msg);
            Geral.gravarArquivoLog(this, "TELA", "Entrou na tela de visualizar mensagens");

            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // nz turns missing extras into "", so the later equals and startsWith calls never
                // see null.
                tipo = nz(extras.getString("tipo"));
                chve = nz(extras.getString("chve"));
                anexo = nz(extras.getString("anexo"));
                telaExec = nz(extras.getString("telaExec"));
            }
            Globals.sEnvioApel = "";
            Globals.sEnvioMsg = "";
            Globals.bEnvioEnc = false;

            lstMsg = (ListView) findViewById(R.id.visualiza_msg_lstMsg);
            edtTexto = (EditText) findViewById(R.id.visualiza_msg_edtTexto);
            btnMic = (ImageButton) findViewById(R.id.visualiza_msg_btnMic);

            if (Globals.sVMsgTipo.equals("aut") || Globals.sVMsgTipo.equals("pnt")) {
                // Convites e pontos: só leitura
                setTitle(Globals.sVMsgTipo.equals("aut") ? "Convites" : "Pontos");
                findViewById(R.id.visualiza_msg_lnlEnvio).setVisibility(View.GONE);
            } else {
                // Only the upper-case "@GMAIL.COM" suffix is removed from the contact name.
                setTitle(Globals.sVMsgApel.replace("@GMAIL.COM", ""));
            }
            if (Globals.imgAmigo != null && getSupportActionBar() != null) {
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                getSupportActionBar().setIcon(new BitmapDrawable(getResources(), Globals.imgAmigo));
            }

            myDB = getApplicationContext().openOrCreateDatabase("JIMI", MODE_PRIVATE, null);
            carrega();

            findViewById(R.id.visualiza_msg_btnEnviar).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The message type is "rst" only when the screen opened with tipo "rst";
                    // otherwise it is "msg", carrying whatever chve and anexo are still preset.
                    enviar(edtTexto.getText().toString().trim(), tipo.equals("rst") ? "rst" : "msg", chve, anexo);
                }
            });
            btnMic.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (gravador == null) gravar();
                    else pararGravacao(true);
                }
            });
            lstMsg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    abrir(arrMsgs.get(position));
                }
            });

            statusReceiver = new StatusServiceReceiver();
            // Registered here and unregistered in onDestroy; it lets new messages refresh the list
            // while the screen is open.
            registerReceiver(statusReceiver, new IntentFilter("net.telvovel.JIMI.action.STATUS_MSG"));

            if (anexo.startsWith("TEXT#LBR#")) {
                // Nine characters is the length of "TEXT#LBR#", so "TEXT#LBR#abc" puts "abc" in
                // the box. Clearing anexo makes it go out as plain text.
                edtTexto.setText(anexo.substring(9));
                anexo = "";
            } else if (anexo.length() > 0) {
                // Only the file name is shown; anexo keeps the full path, which is sent as the
                // attachment.
                edtTexto.setText(new File(anexo).getName());
            } else if (tipo.equals("rst")) {
                // The key fields are account, date, IMEI, directory, start hour and end hour, the
                // same order abrir reads; six fields are needed.
                String[] c = chve.split("#");
                edtTexto.setText("Trajeto de " + c[0].replace("@GMAIL.COM", "") + " em " + c[1] + " das " + c[4] + " às " + c[5]);
            }

            // Opening with tipo "rot" starts recording at once, so the next microphone tap sends
            // the voice note.
            if (tipo.equals("rot")) gravar();
        } catch (Exception e) {
            Log.e("JIMI", "err058001-" + e.getMessage());
        }
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    // Lista as mensagens da conversa (ou os convites / pontos) e marca a conversa como lida
    private void carrega() {
        try {
            String sql = " SELECT NOM_USER_ENV_MJI, DTA_SITU_MJI, DES_MENS_MJI, NOM_ANEXO_MJI, COD_TIPO_MJI, NUM_CHVE_MJI, STA_ERR_MJI " +
                    " FROM CAD_MENSAGEM_JIMI WHERE ";
            String[] args;
            // The invitations view lists both "aut" and "saut" messages.
            if (Globals.sVMsgTipo.equals("aut")) {
                sql += "COD_TIPO_MJI IN (?, ?)";
                args = new String[]{"aut", "saut"};
            } else if (Globals.sVMsgTipo.equals("pnt")) {
                sql += "COD_TIPO_MJI = ?";
                args = new String[]{"pnt"};
            } else {
                // Messages sent by or to the contact, compared case-insensitively, of the three
                // conversation types.
                sql += "(UPPER(NOM_USER_ENV_MJI) = UPPER(?) OR UPPER(NOM_USER_REC_MJI) = UPPER(?)) AND COD_TIPO_MJI IN (?, ?, ?)";
                args = new String[]{Globals.sVMsgApel, Globals.sVMsgApel, "msg", "rot", "rst"};
                myDB.execSQL("UPDATE CAD_CONTATO_JIMI SET STA_COL_01_RESV_CJI = ? WHERE UPPER(NOM_APEL_USER_CJI) = UPPER(?)",
                        new Object[]{"N", Globals.sVMsgApel});
            }
            // Rows come in ascending NUM_IDEN_MJI, and arrMsgs keeps that order for the positions
            // abrir uses.
            Cursor c = myDB.rawQuery(sql + " ORDER BY NUM_IDEN_MJI", args);
            arrMsgs = new ArrayList<HashMap<String, String>>();
            while (c.moveToNext()) {
                HashMap<String, String> m = new HashMap<String, String>();
                String env = nz(c.getString(0));
                m.put("CAB", (env.equalsIgnoreCase(Globals.sUsuario) ? "Você" : env.replace("@GMAIL.COM", "")) + " - " + nz(c.getString(1))
                        + ("S".equals(c.getString(6)) ? " (não enviada)" : ""));
                m.put("ANEXO", nz(c.getString(3)));
                // A message with no text shows "Anexo: " and the attachment's file name; ANEXO is
                // stored first so it can be read here.
                m.put("MSG", nz(c.getString(2)).length() > 0 ? nz(c.getString(2)) : "Anexo: " + new File(m.get("ANEXO")).getName());
                m.put("TIPO", nz(c.getString(4)));
                m.put("CHVE", nz(c.getString(5)));
                m.put("ENV", env);
                arrMsgs.add(m);
            }
            c.close();
            lstMsg.setAdapter(new SimpleAdapter(this, arrMsgs, android.R.layout.simple_list_item_2,
                    new String[]{"CAB", "MSG"}, new int[]{android.R.id.text1, android.R.id.text2}));
        } catch (Exception e) {
            Log.e("JIMI", "err058002-" + e.getMessage());
        }
    }

    // Abre o que a mensagem traz: trajeto, áudio/arquivo, cartão de contato, pedido de autorização, ponto
    private void abrir(HashMap<String, String> m) {
        try {
            String t = m.get("TIPO"), ch = m.get("CHVE");
            // Built even for an empty ANEXO, but only used when the attachment is not empty.
            File arq = new File(m.get("ANEXO"));
            Intent it = null;
            // "rst" is tested first, so a trajectory message opens TrajetosActivity even when it
            // also carries an attachment.
            if (t.equals("rst")) {
                String[] c = ch.split("#");
                it = new Intent(this, TrajetosActivity.class);
                it.putExtra("origem", "msg");
                it.putExtra("contato", c[0]);
                it.putExtra("nome", c[0].replace("@GMAIL.COM", ""));
                it.putExtra("data", c[1]);
                it.putExtra("imei_contato", c[2]);
                it.putExtra("dir_contato", c[3]);
                it.putExtra("hora_ini", c[4]);
                it.putExtra("hora_fim", c[5]);
            } else if (m.get("ANEXO").length() > 0) {
                // A missing file only shows a toast and starts nothing.
                if (!arq.exists()) {
                    Toast.makeText(this, R.string.txt_arquivo_nao_encontrado, Toast.LENGTH_SHORT).show();
                } else if (t.equals("rot")) {
                    // Voice notes play in place with a synchronous prepare; the player releases
                    // itself when playback ends.
                    final MediaPlayer mp = new MediaPlayer();
                    mp.setDataSource(arq.getPath());
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer p) {
                            p.release();
                        }
                    });
                    mp.prepare();
                    mp.start();
                } else {
                    it = new Intent(Intent.ACTION_VIEW);
                    // The file is shared through Geral.getUriForFile with read permission, and its
                    // MIME type comes from the file extension.
                    it.setDataAndType(Geral.getUriForFile(this, arq), MimeTypeMap.getSingleton()
                            .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(arq.getName())));
                    it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            } else if (t.equals("msg") && ch.length() > 0 && !ch.equalsIgnoreCase(m.get("ENV"))) {
                // Cartão de contato: perfil se já é contato, senão a lista de contatos para adicioná-lo
                Cursor c = myDB.rawQuery("SELECT NOM_APEL_USER_CJI FROM CAD_CONTATO_JIMI WHERE UPPER(NOM_APEL_USER_CJI) = UPPER(?)", new String[]{ch});
                if (c.moveToFirst()) {
                    Globals.sContatoPerfil = c.getString(0);
                    it = new Intent(this, PerfilContatoActivity.class);
                    it.putExtra("novo_contato", "N");
                    it.putExtra("tela_opcoes", true);
                } else {
                    Toast.makeText(this, "Adicione o contato " + ch.replace("@GMAIL.COM", ""), Toast.LENGTH_LONG).show();
                    it = contatos();
                }
                c.close();
            } else if (t.equals("saut")) {
                // An answered invitation ("saut") opens the contact list.
                it = contatos();
            } else if (t.equals("pnt")) {
                it = new Intent(this, ListarPontosActivity.class);
            }
            // Types with nothing to open leave it null, so a tap does nothing.
            if (it != null) startActivity(it);
        } catch (Exception e) {
            Log.e("JIMI", "err058003-" + e.getMessage());
        }
    }

    private Intent contatos() {
        Intent it = new Intent(this, ContatosActivity.class);
        it.putExtra("modo_uso", "");
        it.putExtra("grupo", "");
        return it;
    }

    private void enviar(final String texto, final String tipoEnv, final String chveEnv, final String anexoEnv) {
        // A send with neither text nor attachment is ignored; voice notes pass with empty text and
        // the audio path.
        if (texto.length() == 0 && anexoEnv.length() == 0) return;
        new AsyncTask<Void, Object, String>() {
            @Override
            protected void onPreExecute() {
                progressDialog = ProgressDialog.show(VisualizaMsgActivity.this, "", getString(R.string.txt_processando), false);
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(Void... params) {
                try {
                    // The send runs off the UI thread; any exception turns into "NOK" and a
                    // failure toast.
                    Geral.enviarMsg(VisualizaMsgActivity.this, chveEnv, Globals.sVMsgApel, "", texto,
                            anexoEnv, tipoEnv, "", "", "", "", true, false);
                    return "OK";
                } catch (Exception e) {
                    Log.e("JIMI", "err058004-" + e.getMessage());
                    return "NOK";
                }
            }

            @Override
            protected void onPostExecute(String result) {
                progressDialog.dismiss();
                if (result.equals("OK")) {
                    // After a voice note the presets are kept, so text being typed and any pending
                    // key or attachment survive the recording.
                    if (!tipoEnv.equals("rot")) {
                        edtTexto.setText("");
                        tipo = "";
                        chve = "";
                        anexo = "";
                    }
                    // The list is reloaded so the sent message appears.
                    carrega();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.txt_msg_falha_envio, Toast.LENGTH_SHORT).show();
                }
                super.onPostExecute(result);
            }
        }.execute();
    }

    // Grava a mensagem de voz; o segundo toque no microfone para e envia
    private void gravar() {
        try {
            File dir = new File(Globals._path + ".telvovel/audio/");
            dir.mkdirs();
            // The file name is this device's IMEI plus the current time, e.g.
            // IMEI_ddMMyyyyHHmmss.3gp, under .telvovel/audio.
            arqAudio = dir.getPath() + "/" + Globals.v_IMEI + "_" +
                    new SimpleDateFormat("ddMMyyyyHHmmss", Locale.getDefault()).format(new Date()) + ".3gp";
            // MediaRecorder needs this exact order: source, format, encoder, output file, prepare,
            // start.
            gravador = new MediaRecorder();
            gravador.setAudioSource(MediaRecorder.AudioSource.MIC);
            gravador.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            gravador.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            gravador.setOutputFile(arqAudio);
            gravador.prepare();
            gravador.start();
            btnMic.setImageResource(android.R.drawable.ic_media_pause);
            Toast.makeText(this, "Gravando... toque no microfone para enviar.", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // After a failure the recorder is released and set to null, so the next tap starts a
            // new attempt.
            if (gravador != null) gravador.release();
            gravador = null;
            Log.e("JIMI", "err058005-" + e.getMessage());
        }
    }

    private void pararGravacao(boolean envia) {
        try {
            // If stop fails, for example when recording stopped with no data, the file is not
            // sent.
            gravador.stop();
        } catch (Exception e) {
            envia = false;
            Log.e("JIMI", "err058006-" + e.getMessage());
        }
        gravador.release();
        gravador = null;
        btnMic.setImageResource(android.R.drawable.ic_btn_speak_now);
        // The voice note goes out as "rot" with empty text and no key, using the recorded path as
        // its attachment.
        if (envia) enviar("", "rot", "", arqAudio);
    }

    @Override
    public void onBackPressed() {
        // Opening MensagensActivity before finishing returns the user to the message list when the
        // screen was opened from there.
        if (telaExec.equals("MENSAGENS")) startActivity(new Intent(this, MensagensActivity.class));
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver, stops any recording without sending, then closes the database
        // that carrega uses.
        if (statusReceiver != null) unregisterReceiver(statusReceiver);
        if (gravador != null) pararGravacao(false);
        if (myDB != null) myDB.close();
        super.onDestroy();
    }

    // Recarrega ao chegar mensagem nova (STATUS_MSG com NOVA_MSG = "S")
    public class StatusServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Other values of NOVA_MSG leave the list as it is.
            if ("S".equals(intent.getStringExtra("net.telvovel.JIMI.NOVA_MSG"))) carrega();
        }
    }
}
