/*
 * Shows the user's contacts from the local SQLite database "JIMI", or a list of system users
 * fetched from the server, and runs per-contact actions from a popup menu: open controls, send a
 * contact, request authorization, allow or block tracking, block or unblock, and delete. carrega
 * builds the SQL for the current filter and search text and fills the parallel lists arrAmigos and
 * arr_img. setItensList then wraps them in a CustomAdapter, whose getView reads both lists by the
 * same position. A row tap reaches showPopupMenu, then menuOpcoes, montaMenu and eventosMenu,
 * whose actions post to server scripts in AsyncTasks, update CAD_CONTATO_JIMI and call carrega
 * again. The modo_uso extra ("E" send, "P"/"PG" pick, empty browse) must be read in onCreate
 * before the first carrega, since it changes which rows are added and what a tap does.
 */
package net.telvovel.jimi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The activity is reused in three ways. In browse mode, rows open the action menu. In send mode
 * ("E"), a tap forwards a message, attachment or contact to the tapped row. In pick modes ("P",
 * "PG"), the tapped name goes back to the caller through setResult.
 */
public class ContatosActivity extends AppCompatActivity {
    /**
     * The shared database handle. carrega opens it when it is null or closed, while insereContato,
     * adicionaManual, the group-filter menu and onDestroy close it. permissRastreio,
     * bloqueiaRastreio and the password and block handlers use it as it stands, so they depend on
     * an earlier carrega having reopened it.
     */
    private SQLiteDatabase myDB = null;
    /**
     * The shared cursor, reassigned by carrega, adicionaManual, permissRastreio, bloqueiaRastreio
     * and the group-filter menu. Each of them closes it after reading.
     */
    Cursor c = null;
    EditText txtTexto;
    ImageView btnPesq;
    ListView lstAmigos;
    /**
     * The rows behind the adapter, one HashMap per row. The keys are APELIDO, NOME, DIR, IMEI,
     * AGRUD, STA_AGRUD, STA_LOC, SENHA, FONE, PONTOS and STA_BLOQ, plus TRACKER for server users.
     * carrega replaces this list on every load.
     */
    ArrayList arrAmigos;
    /**
     * Filled alongside arrAmigos, holding one single-element list per row with the same HashMap
     * inside.
     */
    ArrayList arrItens;
    InputMethodManager imm;
    private Bitmap bitmap;
    /**
     * One bitmap per row, in the same order as arrAmigos. getView reads it with the adapter
     * position, so every path that adds a row to arrAmigos adds exactly one image here too.
     */
    private ArrayList<Bitmap> arr_img;
    /**
     * Static dialogs. Every AsyncTask in this class stores its spinner in progressDialog when it
     * starts and dismisses whatever progressDialog holds when it ends. progressDialogPermiss is
     * only checked and dismissed by StatusServiceReceiver.
     */
    private static ProgressDialog progressDialog, progressDialogAtualiza, progressDialogPermiss, progressDialogCoord;
    RadioGroup rbGrupo;
    RadioButton rbContatos;
    RadioButton rbUsuarios;
    TextView txtEscolha;
    Context context;
    CustomAdapter saAmigos;
    /**
     * The default avatar set by insereContato. It is handed to the profile screen through
     * Globals.bitmapAmigo after a contact is added.
     */
    private Bitmap img_nova;
    /**
     * Position of the row last acted on from the popup menu. It is copied to Globals.indexOfAmigo
     * when a new contact's profile opens.
     */
    private int index = -1;
    /**
     * Group name used by filter 7. Empty means every non-blocked contact, with no group
     * restriction.
     */
    private String grupo = "";
    /**
     * Apelido of the contact last inserted by insereContato. adicionaManual passes it to the
     * profile screen through Globals.sContatoPerfil.
     */
    private String novo_contato = "";
    private String _path = "";
    /**
     * Receives the image file name returned by Geral.verificaImg in carrega, where "N" means no
     * image exists for that contact.
     */
    private String aux = "";
    /**
     * Item array shared by the server search dialog (localizaContatos, GetDataTask) and the
     * group-filter dialog. Each click handler reads it at click time, so it always holds the list
     * from whichever dialog filled it last.
     */
    private CharSequence[] csLista;
    Handler handlerCoord = new Handler();
    Runnable runnableCoord;
    Handler handlerPermiss = new Handler();
    Runnable runnablePermiss;
    String sql = null;
    /**
     * Current list filter used by carrega: 1 all, 2 and 3 with or without a tracking device link,
     * 4 blocked, 5 and 6 with or without tracking allowed, 7 by group. The options menu sets it,
     * and onCreate sets it to 7 when a group extra arrives.
     */
    private Integer filtro_atual = 1;
    private String imei_cont = "";
    private String dir_cont = "";
    private String v_contato = "";
    /**
     * Static so onKeyDown and adicionaManual can unregister it before the screen closes. It is
     * registered only in browse mode and set back to null after unregistering, so it is never
     * unregistered twice.
     */
    private static StatusServiceReceiver statusReceiver;
    /**
     * While true, the back key restores the search field and icon instead of leaving the screen.
     * The search button and radio clicks set it back to false.
     */
    private boolean modo_web = false;
    /*Modos de Uso*/
    private String modo_uso = "";
    /**
     * Sending type from the "tipo" extra. "cnt" forwards a contact as a message and "rst" is also
     * read with a key, while other values are passed on to VisualizaMsgActivity unchanged.
     */
    private String tipoEnvio = "";
    /**
     * Key read with "rst" and "cnt". For "cnt" it is the apelido of the contact being forwarded,
     * which carrega leaves out of the list.
     */
    private String chveEnvio = "";
    /**
     * Shared payload. Text shares become "TEXT#LBR#" followed by the text, and stream shares
     * become the resolved file path. It is passed to VisualizaMsgActivity in send mode.
     */
    private String anexo = "";
    //parâmetros - limite de arquivos anexados
    private int lim_arq_net = 512 * 1024; //512 KBytes
    /**
     * 2 * 1024 * 1024 = 2097152 bytes, the attachment ceiling on Wi-Fi.
     */
    private int lim_arq_wifi = 2 * 1024 * 1024; //2 MBytes
    /**
     * Set to one of the two limits only when a shared stream arrives, and substituted into the
     * #LIM_ARQ# placeholder of the warning toasts as a byte count.
     */
    private int lim_arq = 0; //tamanho máximo do arquivo que poderá ser anexado
    /**
     * Connection label substituted into the #TIPO_CON# placeholder of the same toasts.
     */
    private String tipo_con = ""; //Tipo de conexão estabelecida
    private GoogleApiClient client;
    /**
     * User type from SettingsHelper. When it is non-empty, the contacts/users radio group is
     * shown, and the types "D", "I" and "E" trigger the licence check in insereContato.
     */
    private String tipoUsu = "";
    private String empresaUsu = "";
    private String usuSis = "";

    /**
     * Reads the launch intent to choose the mode and filter, binds the views and listeners, loads
     * the list once, and registers the contact-change receiver in browse mode. Any exception
     * inside the try is only logged, so the screen can come up partly set up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            //******************************************************************************************************************************
            Geral.gravarArquivoLog(ContatosActivity.this, "TELA", "Entrou na tela de contatos");
            //******************************************************************************************************************************
            setContentView(R.layout.activity_contatos);
            context = this;
            Intent iMsg = getIntent();
            /*Tratar o share para arquivos*/
            String action = iMsg.getAction();
            String type = iMsg.getType();
            Uri uri = null;
            if (Intent.ACTION_SEND.equals(action) && type != null) {
                /*Entrou de modo de envio de mensagem*/
                modo_uso = "E";
                // The action is already known to equal ACTION_SEND here, so only the presence of
                // EXTRA_TEXT chooses between a text share and a stream share.
                if (action.equalsIgnoreCase(Intent.ACTION_SEND) && iMsg.hasExtra(Intent.EXTRA_TEXT)) {
                    anexo = "TEXT#LBR#" + iMsg.getStringExtra(Intent.EXTRA_TEXT);
                } else {
                    // For a stream share, the Uri is turned into a file path by FileUtil.getPath,
                    // and the size limit is picked from the connection type.
                    uri = iMsg.getParcelableExtra(Intent.EXTRA_STREAM);
                    if (uri != null) {
                        anexo = FileUtil.getPath(this, uri);
                /*Tratamento para verificar o tipo de conexão*/
                        if (Geral.isWiFi(this)) {
                            lim_arq = lim_arq_wifi;
                            tipo_con = "Wi-Fi";
                        } else {
                            lim_arq = lim_arq_net;
                            tipo_con = "2G/3G";
                        }
                        // The path is checked twice below. A missing file reports length 0, so it
                        // shows only the not-found toast and never the size toast.
                        File arquivoFinal = new File(anexo);
                    /*Arquivo não lido*/
                        if (!arquivoFinal.exists()) {
                            Toast.makeText(getApplicationContext(), getString(R.string.msg_arquivo_nao_encontrado).replace("#LIM_ARQ#", Integer.toString(lim_arq)).replace("#TIPO_CON#", tipo_con), Toast.LENGTH_LONG).show();
                            // finish() only asks the system to close the activity. onCreate keeps
                            // running to the end, binding views and loading the list before the
                            // screen goes away.
                            finish();
                        }
                        if (arquivoFinal.length() > lim_arq) {
                            Toast.makeText(getApplicationContext(), getString(R.string.txt_limite_anx).replace("#LIM_ARQ#", Integer.toString(lim_arq)).replace("#TIPO_CON#", tipo_con), Toast.LENGTH_LONG).show();
                            finish();
                        }
                 /*Fim do tratamento para verificar tipo de arquivo a ser anexado*/
                    }
                }
            } else {
                // The app's own callers, such as the send-contact flow in eventosMenu, pass
                // "modo_uso", "tipo", "chve" and "grupo". "tipo" is read only in send mode.
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    modo_uso = extras.getString("modo_uso");
                    if (modo_uso.equals("E")) {
                /*Recupera Tipo de Envio*/
                        tipoEnvio = extras.getString("tipo");
                        if (tipoEnvio.equals("rst")) {
                            chveEnvio = extras.getString("chve");
                        } else if (tipoEnvio.equals("cnt")) {
                            chveEnvio = extras.getString("chve");
                        }
                    }
            /*FILTRO POR GRUPO*/
                    grupo = extras.getString("grupo");
                    if (grupo.trim().length() > 0) {
                        filtro_atual = 7;
                    }
                }
            }
            imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            lstAmigos = (ListView) findViewById(R.id.amigos_lstAmigos);
            txtTexto = (EditText) findViewById(R.id.amigos_txtTexto);
            btnPesq = (ImageView) findViewById(R.id.amigos_btnLocal);
            txtEscolha = (TextView) findViewById(R.id.amigos_txtEscolha);
            rbGrupo = (RadioGroup) findViewById(R.id.amigos_rgroup);
            rbContatos = (RadioButton) findViewById(R.id.amigos_rb_contatos);
            rbUsuarios = (RadioButton) findViewById(R.id.amigos_rb_usuarios);
            // Settings are read once here. localizaContatos sends tipoUsu and empresaUsu, and
            // insereContato reads tipoUsu.
            tipoUsu = SettingsHelper.getTipoUsu(this);
            empresaUsu = SettingsHelper.getEmpresa(this);
            usuSis = SettingsHelper.getUsuSis(this);
            /*Usuário avançado tem Radio Button para optar entre contatos ou usuários*/
            if (tipoUsu.length() > 0) {
                rbGrupo.setVisibility(View.VISIBLE);
            } else {
                rbGrupo.setVisibility(View.GONE);
            }
            // In send and pick modes, the server search button is hidden and the txtEscolha prompt
            // is shown, because the list is only used to choose a target.
            if ((modo_uso.equals("E")) || (modo_uso.equals("P")) || (modo_uso.equals("PG"))) {
                //Modo de envio de mensagem
                btnPesq.setVisibility(View.GONE);
                txtEscolha.setVisibility(View.VISIBLE);
            } else {
                btnPesq.setVisibility(View.VISIBLE);
                txtEscolha.setVisibility(View.GONE);
            }
            // Server search needs more than 3 characters. GetDataTask reads the field in
            // onPreExecute, which execute() runs on this thread before returning, so the text is
            // captured before setText("") clears it. Clearing the field then fires the
            // TextWatcher, which reloads the local list with empty text.
            btnPesq.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        if (txtTexto.getText().toString().length() > 3) {
                            new GetDataTask().execute();
                            modo_web = false;
                            txtTexto.setHint(getString(R.string.txt_filtrar_contatos));
                            txtTexto.setText("");
                        } else {
                            Toast.makeText(ContatosActivity.this, R.string.txt_contato_digitos, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        Log.e("JIMI", "err006001.2" + "-" + e.getMessage());
                    }
                }
            });
            //******************************************************************************************************************************
            txtTexto.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        carrega(filtro_atual, txtTexto.getText().toString());
                    } catch (Exception e) {
                        Log.e("JIMI", "err006001.3" + e.getMessage());
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The text turns red under 4 characters and black from 4 on, matching the
                    // more-than-3 rule of the search button.
                    if (txtTexto.getText().toString().length() >= 4) {
                        txtTexto.setTextColor(Color.BLACK);
                    } else {
                        txtTexto.setTextColor(Color.RED);
                    }
                }
            });
            // Switching to contacts restores the search button outside send and pick modes. The
            // list is reloaded either way: by clearing a non-empty field, which fires the
            // TextWatcher, or by calling carrega directly when the field is already empty.
            rbContatos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        RadioButton rbTest = (RadioButton) v;
                        if (rbTest.isChecked()) {
                            if ((modo_uso.equals("E")) || (modo_uso.equals("P")) || (modo_uso.equals("PG"))) {
                                btnPesq.setVisibility(View.GONE);
                            } else {
                                btnPesq.setVisibility(View.VISIBLE);
                            }
                            txtTexto.setHint(getString(R.string.txt_filtrar_contatos));
                            if (txtTexto.getText().length() > 0) {
                                txtTexto.setText("");
                            } else {
                                carrega(filtro_atual, txtTexto.getText().toString());
                            }
                        }
                    } catch (Exception e) {
                        Log.e("JIMI", "err006001.4" + "-" + e.getMessage());
                    }
                }
            });
            // Switching to users always hides the server search button. Clearing the field, or the
            // direct carrega call, leads to carrega with empty text, which fetches the user list
            // from the server.
            rbUsuarios.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        RadioButton rbTest = (RadioButton) v;
                        if (rbTest.isChecked()) {
                            btnPesq.setVisibility(View.GONE);
                            txtTexto.setHint(getString(R.string.txt_filtrar_usuarios));
                            if (txtTexto.getText().length() > 0) {
                                txtTexto.setText("");
                            } else {
                                carrega(filtro_atual, txtTexto.getText().toString());
                            }
                        }
                    } catch (Exception e) {
                        Log.e("JIMI", "err006001.5" + "-" + e.getMessage());
                    }
                }
            });
            //******************************************************************************************************************************
            saAmigos = null;
            txtTexto.setText("");
            // carrega builds each avatar path from _path, so it has to be set before the first
            // load.
            _path = Globals._path + ".telvovel/jimi/";
            // The initial load always uses filter 1. onResume, which follows onCreate, reloads
            // with filtro_atual.
            carrega(1, txtTexto.getText().toString());
            //******************************************************************************************************************************
    /*Atualiza a lista de contatos se chegar contato novo*/
            if (!((modo_uso.equals("E")) || (modo_uso.equals("P")) || (modo_uso.equals("PG")))) {
                IntentFilter mStatusIntentFilter = new IntentFilter("net.telvovel.JIMI.action.STATUS_CONTATO");
                statusReceiver = new StatusServiceReceiver();
                registerReceiver(statusReceiver, mStatusIntentFilter);
            }
        } catch (Exception e) {
            Log.e("JIMI", "err006001" + "-" + e.getMessage());
        }
        // The App Indexing client is built outside the try, so onStart and onStop always find a
        // client even if setup above threw.
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    //******************************************************************************************************************************

    @Override
    protected void onResume() {
        // Reloads each time the screen returns to the foreground, for example after a profile,
        // options or message screen changed the contact table.
        try {
            carrega(filtro_atual, txtTexto.getText().toString());
        } catch (Exception e) {
            Log.e("JIMI", "err006002.01" + "-" + e.getMessage());
        }
        super.onResume();
    }

    //******************************************************************************************************************************

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (myDB != null) {
            myDB.close();
        }
    }

    //******************************************************************************************************************************
    private void carrega(Integer filtro, String texto) {
        try {
            // Other methods close myDB after their work, so every load checks and reopens the
            // handle first.
            if (myDB == null || !myDB.isOpen()) {
                myDB = getApplicationContext().openOrCreateDatabase("JIMI", MODE_PRIVATE, null);
            }
            //******************************************************************************************************************************
            ArrayList<Bitmap> arr_img_lista = arr_img;
            arr_img = null;
            arrAmigos = new ArrayList();
            arrItens = new ArrayList<ArrayList<HashMap<String, String>>>();
            arr_img = new ArrayList<Bitmap>();
            if (rbContatos.isChecked()) {
                //Escapa aspas simples do texto digitado antes de montar o SQL
                texto = texto.replace("'", "''");
                // Filter 1 matches the text anywhere in the apelido or name. Filters 2 to 6 match
                // the apelido only from its start, while the name is still matched anywhere. The
                // phone is matched from its start in every filter. For example, "ana" finds
                // MARIANA@... under filter 1 but not under filter 2.
                if (filtro == 1) {
                    //Todos
                    if (texto.trim().length() > 0) {
                        sql = " SELECT * FROM CAD_CONTATO_JIMI WHERE (NOM_APEL_USER_CJI like '%" + texto + "%' OR NOM_USER_CJI like '%" + texto + "%' OR  NUM_FONE_CEL_CJI like '" + texto + "%') " + "AND STA_COL_03_RESV_CJI IS NULL  ";
                    } else {
                        // STA_COL_03_RESV_CJI = 'S' marks a blocked contact, so the "IS NULL" test
                        // keeps blocked contacts out of filters 1, 2, 3 and 7.
                        sql = " SELECT * FROM CAD_CONTATO_JIMI WHERE STA_COL_03_RESV_CJI IS NULL  ";
                    }
                } else if (filtro == 2) {
                    //Permite ver trajeto
                    if (texto.trim().length() > 0) {
                        // A non-null COD_IMEI_AGRUD_CJI means the contact has a linked device,
                        // which getView also shows with the eye icon.
                        sql = " SELECT * FROM CAD_CONTATO_JIMI WHERE (NOM_APEL_USER_CJI like '" + texto + "%' OR NOM_USER_CJI like '%" + texto + "%' OR  NUM_FONE_CEL_CJI like '" + texto + "%') " + "AND COD_IMEI_AGRUD_CJI IS NOT NULL AND STA_COL_03_RESV_CJI IS NULL ";
                    } else {
                        sql = " SELECT * FROM CAD_CONTATO_JIMI WHERE COD_IMEI_AGRUD_CJI IS NOT NULL AND STA_COL_03_RESV_CJI IS NULL ";
                    }
                    //******************************************************************************************************************************
                } else if (filtro == 3) {
                    //Não permite ver trajeto
                    if (texto.trim().length() > 0) {
                        sql = " SELECT * FROM CAD_CONTATO_JIMI WHERE (NOM_APEL_USER_CJI like '" + texto + "%' OR NOM_USER_CJI like '%" + texto + "%' OR  NUM_FONE_CEL_CJI like '" + texto + "%') " + "AND COD_IMEI_AGRUD_CJI IS NULL AND STA_COL_03_RESV_CJI IS NULL ";
                    } else {
                        sql = " SELECT * FROM CAD_CONTATO_JIMI WHERE COD_IMEI_AGRUD_CJI IS NULL AND STA_COL_03_RESV_CJI IS NULL  ";
                    }
                    //******************************************************************************************************************************
                } else if (filtro == 4) {
                    //Bloqueados
                    if (texto.trim().length() > 0) {
                        // Filter 4 lists only contacts marked 'S' in STA_COL_03_RESV_CJI, which
                        // the block action in eventosMenu sets.
                        sql = " SELECT * FROM CAD_CONTATO_JIMI WHERE (NOM_APEL_USER_CJI like '" + texto + "%' OR NOM_USER_CJI like '%" + texto + "%' OR  NUM_FONE_CEL_CJI like '" + texto + "%') " + "AND STA_COL_03_RESV_CJI = 'S' ";
                    } else {
                        sql = " SELECT * FROM CAD_CONTATO_JIMI WHERE STA_COL_03_RESV_CJI = 'S'  ";
                    }
                    //******************************************************************************************************************************
                } else if (filtro == 5) {
                    //Liberado Rastreio
                    if (texto.trim().length() > 0) {
                        // Filter 5 lists contacts whose STA_AUTO_LOC_CJI is 'S', the value
                        // permissRastreio writes.
                        sql = " SELECT * FROM CAD_CONTATO_JIMI WHERE (NOM_APEL_USER_CJI like '" + texto + "%' OR NOM_USER_CJI like '%" + texto + "%' OR  NUM_FONE_CEL_CJI like '" + texto + "%') " + "AND STA_AUTO_LOC_CJI = 'S'   ";
                    } else {
                        sql = " SELECT * FROM CAD_CONTATO_JIMI WHERE STA_AUTO_LOC_CJI = 'S'  ";
                    }
                    //******************************************************************************************************************************
                } else if (filtro == 6) {
                    //Não Liberado Rastreio
                    if (texto.trim().length() > 0) {
                        // Filter 6 is the complement of filter 5: NULL, empty and any value other
                        // than 'S' all count as not allowed, so contacts cleared by
                        // bloqueiaRastreio appear here.
                        sql = " SELECT * FROM CAD_CONTATO_JIMI WHERE (NOM_APEL_USER_CJI like '" + texto + "%' OR NOM_USER_CJI like '%" + texto + "%' OR  NUM_FONE_CEL_CJI " + "like '" + texto + "%') AND (STA_AUTO_LOC_CJI IS NULL OR STA_AUTO_LOC_CJI <> 'S')  ";
                    } else {
                        sql = " SELECT * FROM CAD_CONTATO_JIMI WHERE (STA_AUTO_LOC_CJI IS NULL OR STA_AUTO_LOC_CJI <> 'S') ";
                    }
                } else if (filtro == 7) {
                    // With a group, the contact's apelido must appear in REL_GRUPO_CONTATO_JIMI
                    // for the group whose DES_GRU_CGJ equals the name. The two tables are joined
                    // on NUM_IDEN, and the group name is quote-escaped separately because it was
                    // not part of texto.
                    if (grupo.length() > 0) {
                        if (texto.trim().length() > 0) {
                            sql = " SELECT * FROM CAD_CONTATO_JIMI WHERE (" + "NOM_APEL_USER_CJI like '%" + texto + "%' OR " + "NOM_USER_CJI like '%" + texto + "%' OR  " + "NUM_FONE_CEL_CJI like '" + texto + "%') " + "AND STA_COL_03_RESV_CJI IS NULL " + "\tAND NOM_APEL_USER_CJI IN (" + "        SELECT R.NOM_APEL_USER_RGJ FROM REL_GRUPO_CONTATO_JIMI R, CAD_GRUPO_JIMI G " + " WHERE G.DES_GRU_CGJ ='" + grupo.replace("'", "''") + "' AND G.NUM_IDEN_CGJ = R.NUM_IDEN_RGJ) ";
                        } else {
                            sql = " SELECT * FROM CAD_CONTATO_JIMI WHERE STA_COL_03_RESV_CJI IS NULL  " + "\tAND NOM_APEL_USER_CJI IN (" + "        SELECT R.NOM_APEL_USER_RGJ FROM REL_GRUPO_CONTATO_JIMI R, CAD_GRUPO_JIMI G " + " WHERE G.DES_GRU_CGJ ='" + grupo.replace("'", "''") + "' AND G.NUM_IDEN_CGJ = R.NUM_IDEN_RGJ) ";
                        }
                    } else {
                        // With no group, filter 7 gives the same rows as filter 1, but without the
                        // group rows that filter 1 adds in send mode.
                        if (texto.trim().length() > 0) {
                            sql = " SELECT * FROM CAD_CONTATO_JIMI WHERE (NOM_APEL_USER_CJI like '%" + texto + "%' OR NOM_USER_CJI like '%" + texto + "%' OR  NUM_FONE_CEL_CJI like '" + texto + "%') AND STA_COL_03_RESV_CJI IS NULL ";
                        } else {
                            sql = " SELECT * FROM CAD_CONTATO_JIMI WHERE STA_COL_03_RESV_CJI IS NULL ";
                        }
                    }
                }
                // Every branch above ends in a WHERE clause, so this AND applies to all filters.
                // It keeps only apelidos ending in GMAIL.COM, and SQLite LIKE ignores ASCII case
                // here.
                sql = sql + " AND NOM_APEL_USER_CJI LIKE '%GMAIL.COM'";
                //Retira da lista o contato que está sendo enviado
                if (tipoEnvio.equals("cnt")) {
                    if (chveEnvio.length() > 0) {
                        sql = sql + "AND NOM_APEL_USER_CJI NOT LIKE '%" + chveEnvio.replace("'", "''") + "%'";
                    }
                }
                sql = sql + "  ORDER BY NOM_APEL_USER_CJI";
                c = myDB.rawQuery(sql, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        lstAmigos.setVisibility(View.VISIBLE);
                        do {
                            //******************************************************************************************************************************
                            if (!c.getString(c.getColumnIndex("NOM_APEL_USER_CJI")).equals(Globals.sUsuario)) {
                                // Mapeamento
                                final HashMap registro = new HashMap();
                                //******************************************************************************************************************************
                                registro.put("APELIDO", c.getString(c.getColumnIndex("NOM_APEL_USER_CJI")));
                                // NULL columns are turned into "" or "N" so getView and montaMenu
                                // can call toString and equals on these values without null
                                // checks.
                                registro.put("NOME", c.getString(c.getColumnIndex("NOM_USER_CJI")) == null ? "" : c.getString(c.getColumnIndex("NOM_USER_CJI")));
                                registro.put("DIR", c.getString(c.getColumnIndex("DES_DIR_CJI")));
                                registro.put("IMEI", c.getString(c.getColumnIndex("COD_IMEI_CJI")));
                                registro.put("AGRUD", c.getString(c.getColumnIndex("COD_IMEI_AGRUD_CJI")));
                                registro.put("STA_AGRUD", c.getString(c.getColumnIndex("STA_AGRUD_CJI")) == null ? "N" : c.getString(c.getColumnIndex("STA_AGRUD_CJI")));
                                registro.put("STA_LOC", c.getString(c.getColumnIndex("STA_AUTO_LOC_CJI")) == null ? "N" : c.getString(c.getColumnIndex("STA_AUTO_LOC_CJI")));
                                registro.put("SENHA", c.getString(c.getColumnIndex("COD_COL_01_RESV_CJI")) == null ? "" : c.getString(c.getColumnIndex("COD_COL_01_RESV_CJI")));
                                registro.put("FONE", c.getString(c.getColumnIndex("NUM_FONE_CEL_CJI")) == null ? "" : c.getString(c.getColumnIndex("NUM_FONE_CEL_CJI")));
                                // Counts the contact's points in HIS_PONTO_CONTATO_JIMI, joined
                                // through the IMEI and ignoring rows with STA_ATV_PJI 'D'.
                                // COUNT(*) returns one row even when nothing matches, so PONTOS is
                                // "0" in that case, and getView hides the point icon for "0".
                                String sSql = " SELECT COUNT(*) PONTOS FROM HIS_PONTO_CONTATO_JIMI P, CAD_CONTATO_JIMI C " + "  WHERE P.COD_IMEI_PJI = C.COD_IMEI_CJI " + "      AND P.STA_ATV_PJI <> 'D' " + "     AND UPPER(NOM_APEL_USER_CJI) = UPPER(?)";
                                Cursor c1 = myDB.rawQuery(sSql, new String[]{c.getString(c.getColumnIndex("NOM_APEL_USER_CJI"))});
                                if (c1 != null) {
                                    if (c1.moveToFirst()) {
                                        registro.put("PONTOS", c1.getString(c1.getColumnIndex("PONTOS")));
                                    } else {
                                        registro.put("PONTOS", "0");
                                    }
                                } else {
                                    registro.put("PONTOS", "0");
                                }
                                registro.put("STA_BLOQ", c.getString(c.getColumnIndex("STA_COL_03_RESV_CJI")) == null ? "" : c.getString(c.getColumnIndex("STA_COL_03_RESV_CJI")));
                                //******************************************************************************************************************************
                                if (!c1.isClosed()) c1.close();
                                arrAmigos.add(registro);
                                ArrayList itens = new ArrayList<HashMap<String, String>>();
                                itens.add(registro);
                                arrItens.add(itens);
                                //******************************************************************************************************************************
                                String sApel = c.getString(c.getColumnIndex("NOM_APEL_USER_CJI"));
                                String arquivo = _path + sApel + "/";
                                if ((aux = Geral.verificaImg(arquivo, sApel)).equals("N")) {
                                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.amigo);
                                } else {
                                    bitmap = BitmapFactory.decodeFile(_path + sApel + "/" + aux);
                                }
                                arr_img.add(bitmap);
                                // *************************************************************************************************************************
                            }
                        } while (c.moveToNext());
                    }
                }
                if (!c.isClosed()) {
                    c.close();
                }
            /*Oferece a opção de enviar mensagem para um grupo de contatos definido anteriormente*/
                if ((filtro == 1) && ((modo_uso.equals("E")) || (modo_uso.equals("PG")))) {
                    //Dados do grupo
                    sql = " SELECT * FROM CAD_GRUPO_JIMI ORDER BY DES_GRU_CGJ ";
                    c = myDB.rawQuery(sql, null);
                    if (c != null) {
                        if (c.moveToFirst()) {
                            lstAmigos.setVisibility(View.VISIBLE);
                            do {
                                // Mapeamento
                                final HashMap registro = new HashMap();
                                registro.put("APELIDO", c.getString(c.getColumnIndex("DES_GRU_CGJ")));
                                registro.put("NOME", getString(R.string.txt_grupo));
                                registro.put("DIR", "");
                                registro.put("IMEI", "");
                                registro.put("AGRUD", "");
                                registro.put("STA_AGRUD", "N");
                                registro.put("STA_LOC", "N");
                                registro.put("SENHA", "");
                                registro.put("FONE", "");
                                registro.put("PONTOS", "0");
                                registro.put("STA_BLOQ", "");
                                arrAmigos.add(registro);
                                ArrayList itens = new ArrayList<HashMap<String, String>>();
                                itens.add(registro);
                                arrItens.add(itens);
                                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.amigo);
                                arr_img.add(bitmap);
                                // *************************************************************************************************************************
                            } while (c.moveToNext());
                        }
                    }
                    if (!c.isClosed()) c.close();
                }
                // Contacts mode finishes by rebuilding the adapter over the new lists.
                setItensList();
            } else {
                // Users mode. arrAmigos is the new empty list created above, so an empty search
                // starts the server list from nothing.
                arrAmigos.clear();
                if (texto.length() <= 0) {
                    //Consulta no servidor a lista de usuários do sistema
                    new AsyncTask<Void, Object, String>() {
                        @Override
                        protected void onPreExecute() {
                            // The spinner is not cancelable, so the user waits until onPostExecute
                            // dismisses it.
                            progressDialog = ProgressDialog.show(ContatosActivity.this, "", getString(R.string.txt_processando), false);
                            super.onPreExecute();
                        }

                        @Override
                        protected String doInBackground(Void... params) {
                            try {
                                String usuSis = SettingsHelper.getUsuSis(ContatosActivity.this);
                                String empresa = SettingsHelper.getEmpresa(ContatosActivity.this);
                                // The form carries the fixed key "LBR", the system user and the
                                // company taken from settings at the moment of the call.
                                RequestBody formBody = new FormEncodingBuilder().add("CHAVE", "LBR").add("USU", usuSis).add("EMP", empresa).build();
                                StringBuilder lista = Geral.execPHP(ContatosActivity.this.context, "https://www.servidor.example/servweb/android/djimi/", "lista_usu_sis.php", formBody);
                                return lista.toString();
                            } catch (Exception e) {
                                Log.e("JIMI", "err006002.01" + "-" + e.getMessage());
                                return "";
                            }
                        }

                        @Override
                        protected void onPostExecute(String result) {
                            try {
                                progressDialog.dismiss();
                                if (result != null) {
                                    String itens[] = null;
                                    // The reply is '#'-separated, with "OK" first and then one
                                    // user per entry, whose fields are split on '|'. Fields 1 to 4
                                    // are the apelido, name, phone and tracker code, and field 0
                                    // is not read. For example, "OK#7|A@X|Ana|999|123456789012345"
                                    // gives one row whose 15-character TRACKER shows the tracker
                                    // icon.
                                    itens = result.split("\\#");
                                    if (itens[0].equals("OK")) {
                                        for (int i = 1; i < itens.length; i++) {
                                            String aCampos[] = itens[i].split("\\|");
                                            // Mapeamento
                                            final HashMap registro = new HashMap();
                                            registro.put("APELIDO", aCampos[1]);
                                            registro.put("NOME", aCampos[2]);
                                            registro.put("DIR", "");
                                            registro.put("IMEI", "");
                                            registro.put("AGRUD", "");
                                            registro.put("STA_AGRUD", "N");
                                            registro.put("STA_LOC", "N");
                                            registro.put("SENHA", "");
                                            registro.put("FONE", aCampos[3]);
                                            registro.put("PONTOS", "0");
                                            registro.put("STA_BLOQ", "");
                                            registro.put("TRACKER", aCampos[4]);
                                            arrAmigos.add(registro);
                                            ArrayList itensLista = new ArrayList<HashMap<String, String>>();
                                            itensLista.add(registro);
                                            arrItens.add(itensLista);
                                            // Every server user gets the default avatar, which
                                            // keeps arr_img aligned with the rows.
                                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.amigo);
                                            arr_img.add(bitmap);
                                        }
                                    } else {
                                        Toast.makeText(getApplicationContext(), R.string.msg_erro_lista_usuarios, Toast.LENGTH_SHORT).show();
                                    }
                                }
                                // Called even when the reply was not "OK", so the list is rebuilt
                                // empty instead of keeping stale rows.
                                setItensList();
                            } catch (Exception e) {
                                Log.e("JIMI", "err006002.02" + "-" + e.getMessage());
                            }
                            super.onPostExecute(result);
                        }
                    }.execute();
                } else {
                    //Só filtra a lista de usuários já mostrada: as imagens dela continuam
                    arr_img = arr_img_lista;
                    saAmigos.getFilter().filter(texto);
                }
            }
        } catch (Exception e) {
            Log.e("JIMI", "err006002" + "-" + e.getMessage());
        }
    }

    //******************************************************************************************************************************
    private void setItensList() {
        try {
            saAmigos = new CustomAdapter(this, R.layout.activity_contatos_itens, arrAmigos);
        } finally {
            lstAmigos.setAdapter(saAmigos);
            saAmigos.notifyDataSetChanged();
            if (Globals.stateLstAmigos != null)
                lstAmigos.onRestoreInstanceState(Globals.stateLstAmigos);
        }
    }

    //******************************************************************************************************************************
    private boolean insereContato(String params[]) {
        boolean flg = false;
        try {
            if (Integer.parseInt(params[0]) >= 1) {
                String aux = params[1].equals("%") ? "" : params[1];
                novo_contato = aux;
                final String sApel = aux;
                aux = params[2].equals("%") ? "" : params[2];
                final String sNom = aux;
                aux = params[3].equals("%") ? "" : params[3];
                final String sDir = aux;
                aux = params[4].equals("%") ? "" : params[4];
                final String sImei = aux;
                aux = params[5].equals("%") ? "" : params[5];
                final String sFone = aux;
                aux = params[7].equals("%") ? "" : params[7];
                final String sObs = aux;
                aux = params[8].equals("%") ? "" : params[8];
                final String sOrg = aux;
                aux = params[9].equals("%") ? "" : params[9];
                final String sOrgDir = aux;
                aux = params[10].equals("%") ? "" : params[10];
                final String sArqFoto = aux;
                // The default avatar is prepared here and later handed to the profile screen as
                // Globals.bitmapAmigo.
                img_nova = BitmapFactory.decodeResource(getResources(), R.drawable.amigo);
                aux = Globals._path + ".telvovel/jimi/";
                // Both the base folder and the contact's own folder are created, because the photo
                // is written into the contact's folder.
                new File(aux).mkdirs();
                aux = aux + sApel + "/";
                new File(aux).mkdirs();
                final String sPathPerfil = aux;
                // adicionaManual opened myDB just before calling, but it is checked again because
                // the insert needs an open handle.
                if (!myDB.isOpen()) {
                    myDB = getApplicationContext().openOrCreateDatabase("JIMI", MODE_PRIVATE, null);
                }
                // Values bind by position: sObs goes to DES_MENS_CJI, sOrg to DES_OBS_CJI, sOrgDir
                // to NOM_ORG_CJI and sDir to DES_DIR_CJI. Both status flags start as 'N'.
                sql = " INSERT INTO CAD_CONTATO_JIMI " + " (COD_IMEI_CJI, NOM_USER_CJI, NOM_APEL_USER_CJI,   NUM_FONE_CEL_CJI, DES_MENS_CJI, DES_OBS_CJI," + "   NOM_ORG_CJI, DES_DIR_CJI, STA_AGRUD_CJI, STA_AUTO_LOC_CJI)" + "   VALUES (?, ?, ?, ?, ?, ?, ?, ?, 'N','N')";
                myDB.execSQL(sql, new Object[]{sImei, sNom, sApel, sFone, sObs, sOrg, sOrgDir, sDir});
                final String imei = Globals.v_IMEI;
                String v_dir_p = Globals.v_dirServidor;
                RequestBody formBody = null;
                // Sends a "LIB" request to bloquear_contato.php with this device's IMEI, the
                // server dir, the new apelido, its dir and the user. Its reply is not checked.
                formBody = new FormEncodingBuilder().add("param", "LIB#" + imei + "#" + v_dir_p + "#" + sApel + "#" + sDir + "#" + Globals.sUsuario + "#").build();
                StringBuilder lista = Geral.execPHP(context, "https://www.servidor.example/servweb/android/djimi/", "bloquear_contato.php", formBody);
                lista.toString();
                //******************************************************************************************************************************
                //CONSULTAR A PERMISSÃO DE RESTREAR OS CONTATOS NO GED
                if ((sApel.contains("@GMAIL.COM")) && ((tipoUsu.equals("D")) || (tipoUsu.equals("I")) || (tipoUsu.equals("E")))) {
                    String tipoUsuSis = SettingsHelper.getTipoUsu(ContatosActivity.this);
                    String codTipoUsu = SettingsHelper.getCodTipoUsu(ContatosActivity.this);
                    String parametros = "LBR#" + Globals.v_dirServidor + "#" + Globals.sUsuario + "#" + sDir.toString() + "#" + sApel + "#" + tipoUsuSis + "#" + codTipoUsu;
                    RequestBody formBodyLic = new FormEncodingBuilder().add("param", parametros).build();
                    StringBuilder lista_autoriz = Geral.execPHP(ContatosActivity.this, "https://www.servidor.example/servweb/android/djimi/", "ver_lic_sis.php", formBodyLic);
                    String resposta_lic = "";
                    resposta_lic = lista_autoriz.toString();
                    String aRet[] = resposta_lic.split("\\#");
                    if (aRet[0].equals("OK")) {
                        Geral.setStatusPermiss(context, sApel.toString(), true);
                    } else if (aRet[0].equals("NOK")) {
                        Geral.setStatusPermiss(context, sApel.toString(), false);
                    }
                }
                //******************************************************************************************************************************
                Geral.atualizaContatoSite(ContatosActivity.this, sApel);
                //******************************************************************************************************************************
                String nomFoto = Geral.verificaImg(sPathPerfil, Globals.sUsuario);
                //Verifica se a foto já existe
                File myDir = new File(sPathPerfil + nomFoto);
                if ((nomFoto.equals("N")) || (!myDir.exists())) {
                    // foto_perfil.php replies "OK|<base64>". The second field is decoded into the
                    // contact's folder under the photo file name. sPathPerfil already ends in '/',
                    // so the path contains a double slash.
                    RequestBody formBody2 = new FormEncodingBuilder().add("CHAVE", "LBR").add("DIR", Globals.v_dirServidor).add("ARQ", Geral.nullEmpty(sArqFoto)).build();
                    StringBuilder listaAux = Geral.execPHP(getBaseContext(), "https://www.servidor.example/servweb/android/djimi/", "foto_perfil.php", formBody2);
                    String aux2[] = listaAux.toString().split("\\|");
                    if (aux2[0].equals("OK")) {
                        Base64.decodeToFile(aux2[1], sPathPerfil + "/" + sArqFoto);
                    }
                }
            }
            // The result is true whenever nothing threw, including a count below 1. adicionaManual
            // only calls this after checking the count and ignores the return value.
            flg = true;
        } catch (Exception e) {
            flg = false;
            Log.e("JIMI", "err006004" + "-" + e.getMessage());
        } finally {
            // Closing here leaves myDB closed for adicionaManual's own finally block and for the
            // next carrega, which reopens it.
            if (myDB != null) {
                myDB.close();
            }
        }
        return flg;
    }

    //******************************************************************************************************************************
    private void adicionaManual(final String email_novo) {
        //Consulta se o usuário existe ()
        new AsyncTask<Void, Object, String>() {
            @Override
            protected void onPreExecute() {
                progressDialog = ProgressDialog.show(ContatosActivity.this, "", getString(R.string.txt_processando), false);
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(Void... params) {
                String retorno = "";
                String existe = "N";
                try {
                    // The database is opened on the background thread and stored in the shared
                    // field, which insereContato then reuses.
                    myDB = getApplicationContext().openOrCreateDatabase("JIMI", MODE_PRIVATE, null);
                    sql = " SELECT NOM_APEL_USER_CJI FROM CAD_CONTATO_JIMI ";
                    c = myDB.rawQuery(sql, null);
                    if (c != null) {
                        if (c.moveToFirst()) {
                            do {
                                // The duplicate test upper-cases both sides with the default
                                // locale and stops at the first match.
                                if (email_novo.toUpperCase(Locale.getDefault()).equals(c.getString(c.getColumnIndex("NOM_APEL_USER_CJI")).toUpperCase(Locale.getDefault()))) {
                                    existe = "S";
                                    break;
                                }
                            } while (c.moveToNext());
                        }
                    }
                    if (!c.isClosed()) {
                        c.close();
                    }
                    if (existe.equals("S")) {
                        retorno = "EXISTE";
                    } else {
                        RequestBody formBody2 = new FormEncodingBuilder().add("CHAVE", "LBR").add("TEXTO", Geral.nullEmpty(email_novo)).build();
                        StringBuilder listaAux = Geral.execPHP(getBaseContext(), "https://www.servidor.example/servweb/android/djimi/", "buscar_contato.php", formBody2);
                        // The reply is '|'-separated. A first field of "TIMEOUT" is reported as
                        // such, and otherwise it is read as a number. A non-numeric first field
                        // throws NumberFormatException, which ends as ERRO.
                        String aux2[] = listaAux.toString().split("\\|");
                        if (!aux2[0].equals("TIMEOUT")) {
                            if (Integer.parseInt(aux2[0]) >= 1) {
                                insereContato(aux2);
                                retorno = "OK";
                            } else {
                                retorno = "NAOENCONTRADO";
                            }
                        } else {
                            retorno = "TIMEOUT";
                        }
                    }
                } catch (Exception e) {
                    retorno = "ERRO";
                    Log.e("JIMI", "err006004" + "-" + e.getMessage());
                } finally {
                    if (myDB != null) {
                        myDB.close();
                    }
                }
                return retorno;
            }

            @Override
            protected void onPostExecute(String result) {
                progressDialog.dismiss();
                if (result.equals("EXISTE")) {
                    txtTexto.setText("");
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(ContatosActivity.this);
                    alertDialog.setMessage(getString(R.string.msg_cont_existe)).setCancelable(false).setPositiveButton("OK", null);
                    AlertDialog alert = alertDialog.create();
                    alert.show();
                } else if (result.equals("TIMEOUT")) {
                    AlertDialog.Builder alertadd = new AlertDialog.Builder(ContatosActivity.this);
                    alertadd.setTitle(getString(R.string.txt_msg_falha));
                    alertadd.setNeutralButton("OK", null);
                    alertadd.show();
                } else if (result.equals("NAOENCONTRADO")) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(ContatosActivity.this);
                    alertDialog.setMessage(getString(R.string.msg_cont_nao_encontrado)).setCancelable(false).setPositiveButton("OK", null);
                    AlertDialog alert = alertDialog.create();
                    alert.show();
                } else if (result.equals("OK")) {
                    Toast.makeText(ContatosActivity.this, R.string.txt_msg_add, Toast.LENGTH_SHORT).show();
                    Globals.sContatoPerfil = novo_contato;
                    Globals.indexOfAmigo = index;
                    Globals.bitmapAmigo = img_nova;
                    Intent iPerfil = new Intent(ContatosActivity.this, PerfilContatoActivity.class);
                    iPerfil.putExtra("novo_contato", "S");
                    iPerfil.putExtra("tela_opcoes", false);
                    startActivity(iPerfil);
                    Globals.stateLstAmigos = lstAmigos.onSaveInstanceState();
                    if (!((modo_uso.equals("E")) || (modo_uso.equals("P")) || (modo_uso.equals("PG")))) {
                        if (statusReceiver != null) {
                            unregisterReceiver(statusReceiver);
                            statusReceiver = null;
                        }
                    }
                    txtTexto.setText("");
                    finish();
                }
                super.onPostExecute(result);
            }
        }.execute();
    }

    //******************************************************************************************************************************
    private void permissRastreio(final String apelido) {
        try {
            new AsyncTask<Void, Object, String>() {
                @Override
                protected void onPreExecute() {
                    // The spinner is indeterminate and, unlike the others here, is shown with the
                    // indeterminate flag set.
                    progressDialog = ProgressDialog.show(ContatosActivity.this, "", getString(R.string.txt_processando), true);
                    super.onPreExecute();
                }

                @Override
                protected String doInBackground(Void... params) {
                    try {
                        sql = " SELECT DES_DIR_CJI FROM CAD_CONTATO_JIMI A " + "  WHERE NOM_APEL_USER_CJI = ? ";
                        c = myDB.rawQuery(sql, new String[]{apelido});
                        c.moveToFirst();
                        String v_dir_p = "";
                        if (c.getString(c.getColumnIndex("DES_DIR_CJI")) != null) {
                            v_dir_p = c.getString(c.getColumnIndex("DES_DIR_CJI"));
                        }
                        if (!c.isClosed()) c.close();
                        //******************************************************************************************************************************
                        final String imei = "LBR#LIB#" + v_dir_p + "#" + apelido + "#" + Globals.v_dirServidor + "#" + Globals.sUsuario + "#";
                        RequestBody formBody = null;
                        formBody = new FormEncodingBuilder().add("param", imei).build();
                        StringBuilder lista = Geral.execPHP(context, "https://www.servidor.example/servweb/android/djimi/", "permiss_lic.php", formBody);
                        String aRetorno = lista.toString();
                        String res[] = aRetorno.split("\\#");
                        if (res[0].equals("OK")) {
                            sql = " SELECT * FROM CAD_JIMI A " + "  WHERE NOM_APEL_USER_JIM = ? ";
                            // Reads the user's own row from CAD_JIMI to get the name into sNome.
                            c = myDB.rawQuery(sql, new String[]{Globals.sUsuario});
                            c.moveToFirst();
                            String sNome = "";
                            if (c.getString(c.getColumnIndex("NOM_USER_JIM")) != null) {
                                sNome = c.getString(c.getColumnIndex("NOM_USER_JIM"));
                            }
                            if (!c.isClosed()) c.close();
                            // The case-insensitive UPDATE matches the contact however its apelido
                            // was stored. Filter 5 lists the contact afterwards.
                            sql = "UPDATE CAD_CONTATO_JIMI SET STA_AUTO_LOC_CJI = 'S' WHERE UPPER(NOM_APEL_USER_CJI) = UPPER(?) ";
                            myDB.execSQL(sql, new Object[]{apelido});
                            //******************************************************************************************************************************
                            Geral.statusChangeContato(ContatosActivity.this, "S");
                            //******************************************************************************************************************************
                            Geral.atualizaContatoSite(ContatosActivity.this, apelido);
                            //******************************************************************************************************************************
                            Geral.enviarMsg(context, "", apelido, "", getString(R.string.msg_usuario_autorizou),
                                    "", "aut", "", "", "", "",
                                    true, false);
                            return "OK";
                        } else {
                            return "ERRO";
                        }
                    } catch (Exception e) {
                        Log.e("JIMI", "err006005.1" + "-" + e.getMessage());
                        return "ERRO";
                    }
                }

                @Override
                protected void onPostExecute(String result) {
                    //******************************************************************************************************************************
                    progressDialog.dismiss();
                    // A success opens an information dialog, and any other result shows the
                    // generic tracking-error toast.
                    if (result.equals("OK")) {
                        new AlertDialog.Builder(ContatosActivity.this).setMessage(getString(R.string.txt_msg_lib_loc_cont)).setTitle(R.string.txt_informacao).setPositiveButton("OK", null).show();
                    } else {
                        Toast toast = null;
                        toast = Toast.makeText(getApplicationContext(), R.string.txt_msg_erro_loc_cont, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    super.onPostExecute(result);
                }
            }.execute();
        } catch (Exception e) {
            Log.e("JIMI", "err006005" + "-" + e.getMessage());
        }
    }

    //******************************************************************************************************************************
    private void bloqueiaRastreio(final String apelido) {
        try {
            new AsyncTask<Void, Object, String>() {
                @Override
                protected void onPreExecute() {
                    progressDialog = ProgressDialog.show(ContatosActivity.this, "", getString(R.string.txt_processando), true);
                    super.onPreExecute();
                }

                @Override
                protected String doInBackground(Void... params) {
                    try {
                        sql = " SELECT DES_DIR_CJI FROM CAD_CONTATO_JIMI A " + "  WHERE NOM_APEL_USER_CJI = ? ";
                        c = myDB.rawQuery(sql, new String[]{apelido});
                        c.moveToFirst();
                        String v_dir_p = "";
                        if (c.getString(c.getColumnIndex("DES_DIR_CJI")) != null) {
                            v_dir_p = c.getString(c.getColumnIndex("DES_DIR_CJI"));
                        }
                        if (!c.isClosed()) c.close();
                        //******************************************************************************************************************************
                        final String imei = "LBR#BLQ#" + v_dir_p + "#" + apelido + "#" + Globals.v_dirServidor + "#" + Globals.sUsuario + "#";
                        RequestBody formBody = null;
                        formBody = new FormEncodingBuilder().add("param", imei).build();
                        StringBuilder lista = Geral.execPHP(context, "https://www.servidor.example/servweb/android/djimi/", "permiss_lic.php", formBody);
                        String aRetorno = lista.toString();
                        String res[] = aRetorno.split("\\#");
                        if (res[0].equals("OK")) {
                            sql = " SELECT * FROM CAD_JIMI A " + "  WHERE NOM_APEL_USER_JIM = ? ";
                            c = myDB.rawQuery(sql, new String[]{Globals.sUsuario});
                            c.moveToFirst();
                            String sNome = "";
                            if (c.getString(c.getColumnIndex("NOM_USER_JIM")) != null) {
                                sNome = c.getString(c.getColumnIndex("NOM_USER_JIM"));
                            }
                            if (!c.isClosed()) c.close();
                            //Desabilita envio de coordenadas para o contato
                            sql = "UPDATE CAD_CONTATO_JIMI SET STA_AUTO_LOC_CJI = ''," + " DTA_AGRUD_CJI = ? " + "WHERE UPPER(NOM_APEL_USER_CJI) = UPPER(?) ";
                            myDB.execSQL(sql, new Object[]{Geral.fun_data(ContatosActivity.this, true), apelido});
                            //******************************************************************************************************************************
                            Geral.statusChangeContato(ContatosActivity.this, "S");
                            //******************************************************************************************************************************
                            //Atualizar aqui a data do bloqueio do rastreio
                            Geral.atualizaContatoSite(ContatosActivity.this, apelido);
                            Geral.enviarMsg(context, "", apelido, "", Geral.fun_data(ContatosActivity.this, true),
                                    "", "blq", "", "", "", "",
                                    false, false);
                            //******************************************************************************************************************************
                            Geral.atualizaContatoSite(ContatosActivity.this, apelido);
                            return "OK";
                        } else {
                            return "ERRO";
                        }
                    } catch (Exception e) {
                        Log.e("JIMI", "err006006.1" + "-" + e.getMessage());
                        return "ERRO";
                    }
                }

                @Override
                protected void onPostExecute(String result) {
                    progressDialog.dismiss();
                    if (result.equals("OK")) {
                        Toast.makeText(getApplicationContext(), R.string.txt_msg_blq_loc_cont, Toast.LENGTH_LONG).show();
                    } else {
                        Toast toast = null;
                        toast = Toast.makeText(getApplicationContext(), R.string.txt_msg_erro_loc_cont, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    super.onPostExecute(result);
                }
            }.execute();
        } catch (Exception e) {
            Log.e("JIMI", "err006006" + "-" + e.getMessage());
        }
    }

    //******************************************************************************************************************************
    private void localizaContatos(String texto) {
        try {
            RequestBody formBody = new FormEncodingBuilder().add("CHAVE", "LBR").add("TEXTO", Geral.nullEmpty(texto)).add("USUARIO", Geral.nullEmpty(Globals.sUsuario)).add("TIPO_USU", tipoUsu).add("EMPRESA", empresaUsu).build();
            StringBuilder lista = Geral.execPHP(this, "https://www.servidor.example/servweb/android/djimi/", "pesquisa_contato.php", formBody);
            String aLista[] = lista.toString().split("\\#");
            if (aLista[0].equals("OK")) {
                // The decoded bytes become text with the platform default charset before being
                // split into entries.
                String sDecod = new String(Base64.decode(aLista[1]));
                if (sDecod.trim().length() > 0) {
                    aLista = sDecod.split("\\#");
                    int tot = aLista.length;
                    int tot_contatos_user = arrAmigos.size();
                    Boolean flg = false;
                    String aItens[] = null;
                    int nTotal = 0;
                    for (int x = 0; x < tot; x++) {
                        aItens = aLista[x].split("\\|");
                        flg = false;
                    /* Itera a lista para verificar se contato já existe no grupo */
                        for (int i = 0; i < tot_contatos_user; i++) {
                            // The match is exact and case-sensitive against the APELIDO of the
                            // rows currently in arrAmigos, so the check depends on which filter is
                            // loaded.
                            if (((String) ((HashMap) arrAmigos.get(i)).get("APELIDO")).equals(aItens[0])) {
                                flg = true;
                                break;
                            }
                        }
                        if (!flg) nTotal++;
                    }
                    csLista = new CharSequence[nTotal];
                    nTotal = 0;
                    for (int x = 0; x < tot; x++) {
                        aItens = aLista[x].split("\\|");
                        flg = false;
                    /* Itera a lista para verificar se contato já existe no grupo */
                        for (int i = 0; i < tot_contatos_user; i++) {
                            if (((String) ((HashMap) arrAmigos.get(i)).get("APELIDO")).equals(aItens[0])) {
                                flg = true;
                                break;
                            }
                        }
                        if (!flg) {
                            // The @GMAIL.COM suffix is removed for display. GetDataTask's click
                            // handler adds it back by taking the text before the newline.
                            csLista[nTotal] = aItens[0].replace("@GMAIL.COM", "") + "\n" + aItens[1];
                            nTotal++;
                        }
                    }
                } else {
                    csLista = new CharSequence[0];
                }
            } else {
                csLista = new CharSequence[0];
            }
        } catch (Exception e) {
            Log.e("JIMI", "err006007" + "-" + e.getMessage());
            csLista = new CharSequence[0];
        }
    }

    //******************************************************************************************************************************
    private class GetDataTask extends AsyncTask<Void, Void, String> {
        String contato = "";

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(ContatosActivity.this, "", getString(R.string.txt_processando), false);
            contato = txtTexto.getText().toString();
        }

        @Override
        protected String doInBackground(Void... params) {
            localizaContatos(contato);
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // localizaContatos sets csLista on every path, to the matches or to an empty array, so
            // its length decides between the choice dialog and the not-found toast.
            if (csLista.length > 0) {
                ContextThemeWrapper ctw = new ContextThemeWrapper(ContatosActivity.this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
                new AlertDialog.Builder(ctw).setTitle(getString(R.string.txt_contatos_encontrados)).setItems(csLista, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        try {
                            txtTexto.setText("");
                            if (!(csLista[item].toString().substring(0, csLista[item].toString().indexOf("\n")).trim() + "@GMAIL.COM").equals(Globals.sUsuario)) {
                                String escolhido = csLista[item].toString();
                                adicionaManual(escolhido.substring(0, escolhido.indexOf("\n")).trim() + "@GMAIL.COM");
                            }
                        } catch (Exception e) {
                            Log.e("JIMI", "err006008" + "-" + e.getMessage());
                        }
                    }
                }).setNeutralButton(getString(R.string.txt_voltar), null).setIcon(android.R.drawable.ic_input_add).show();
            } else {
                Toast.makeText(getApplicationContext(), R.string.msg_contato_nao_encontrado, Toast.LENGTH_SHORT).show();
            }
            // The spinner is dismissed after the dialog or toast has been shown.
            progressDialog.dismiss();
            super.onPostExecute(result);
        }
    }

    //******************************************************************************************************************************
    @Override
    public void onStart() {
        // The App Indexing view action starts here and ends in onStop, and the client connects and
        // disconnects in the same pair.
        super.onStart();
        client.connect();
        Action viewAction = Action.newAction(Action.TYPE_VIEW,
                "Contatos Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://net.telvovel.jimi/http/host/path")
        );
        AppIndex.AppIndexApi.start(client, viewAction);
    }

    //******************************************************************************************************************************
    @Override
    public void onStop() {
        super.onStop();

        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "Contatos Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://net.telvovel.jimi/http/host/path")
        );
        AppIndex.AppIndexApi.end(client, viewAction);
        client.disconnect();
    }

    //******************************************************************************************************************************
    public class StatusServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String contato = intent.getStringExtra("net.telvovel.JIMI.CONTATO");
                if (contato.equals("S")) {
                    if (progressDialogPermiss != null) {
                        handlerPermiss.removeCallbacks(runnablePermiss);
                        progressDialogPermiss.dismiss();
                    }
                    // Clearing the field fires the TextWatcher, and the explicit carrega that
                    // follows reloads again, so the list is rebuilt at least once even when the
                    // field was already empty.
                    saAmigos = null;
                    txtTexto.setText("");
                    _path = Globals._path + ".telvovel/jimi/";
                    carrega(filtro_atual, txtTexto.getText().toString());
                }
            } catch (Exception e) {
                Log.e("JIMI", "err006099" + "-" + e.getMessage());
            }
        }
    }

    //******************************************************************************************************************************
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                if (modo_web) {
                    btnPesq.setImageDrawable(getResources().getDrawable(R.drawable.ic_contato_add));
                    modo_web = false;
                    txtTexto.setHint(getString(R.string.txt_filtrar_contatos));
                    txtTexto.setText("");
                    return true;
                } else {
                    if (!((modo_uso.equals("E")) || (modo_uso.equals("P")) || (modo_uso.equals("PG")))) {
                        if (statusReceiver != null) {
                            unregisterReceiver(statusReceiver);
                            statusReceiver = null;
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("JIMI", "err006100" + "-" + e.getMessage());
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Adapter over the row maps. Each view shows the name, apelido and phone with the image from
     * arr_img at the same position, and uses modo_uso to decide what a tap on the row does.
     */
    private class CustomAdapter extends ArrayAdapter<HashMap<String, String>> {
        private ArrayList<HashMap<String, String>> objList;

        public CustomAdapter(Context context, int textViewResourceId, ArrayList<HashMap<String, String>> objects) {
            super(context, textViewResourceId, objects);
            this.objList = objects;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            try {
                ViewHolder holder;
                // New views are inflated and their children cached in a ViewHolder under the
                // R.string.TAG_HOLDER tag. Recycled views get their holder back from that tag.
                if (convertView == null) {
                    LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = vi.inflate(R.layout.activity_contatos_itens, null);
                    holder = new ViewHolder();
                    //Começo dos elementos
                    holder.imgAmigo = (ImageView) convertView.findViewById(R.id.amigos_imgAmigo);
                    holder.imgPonto = (ImageView) convertView.findViewById(R.id.amigos_img_ponto_grupo);
                    holder.imgOlho = (ImageView) convertView.findViewById(R.id.amigos_img_olho_grupo);
                    holder.imgMsg = (ImageView) convertView.findViewById(R.id.amigos_img_msg_grupo);
                    holder.tvwFone = (TextView) convertView.findViewById(R.id.amigos_txtTelefone);
                    holder.tvwNome = (TextView) convertView.findViewById(R.id.amigos_txtNome);
                    holder.tvwApelido = (TextView) convertView.findViewById(R.id.amigos_txtApelido);
                    holder.lnlIcones = (LinearLayout) convertView.findViewById(R.id.amigos_lnlIcones);
                    holder.rlyMicrofone = (RelativeLayout) convertView.findViewById(R.id.amigos_rlyMicrofone);
                    holder.rlyTracker = (RelativeLayout) convertView.findViewById(R.id.amigos_rlyTracker);
                    // rllAmigo and lnlAmigoItens both point to the view with id
                    // amigos_lnlAmigoItens. A view keeps only one click listener, so in modes "E",
                    // "P" and "PG" the listener set further down replaces the popup-menu listener.
                    holder.rllAmigo = (RelativeLayout) convertView.findViewById(R.id.amigos_lnlAmigoItens);
                    holder.lnlAmigoItens = (RelativeLayout) convertView.findViewById(R.id.amigos_lnlAmigoItens);
                    //Fim dos elementos
                    convertView.setTag(R.string.TAG_HOLDER, holder);
                } else {
                    holder = (ViewHolder) convertView.getTag(R.string.TAG_HOLDER);
                }
        /*Tratamento para definir as CLASSES e elementos a serem visíveis e invisíveis*/
                if (rbContatos.isChecked()) {
                    holder.lnlIcones.setVisibility(View.VISIBLE);
                } else {
                    holder.lnlIcones.setVisibility(View.GONE);
                }
        /*Fim do tratamento para definir as CLASSES e elementos a serem visíveis e invisíveis*/
                HashMap<String, String> usuario = getItem(position);
                // The image is read by position from arr_img, so arr_img must have an entry for
                // this position in the same order as the adapter's rows.
                holder.imgAmigo.setImageBitmap(arr_img.get(position));
                holder.tvwApelido.setText(usuario.get("APELIDO").toString());
                holder.tvwNome.setText(usuario.get("NOME").toString());
                holder.tvwFone.setText(usuario.get("FONE").toString());
                /*Tracker Existe apenas na lista de usuários, e não na lista de contatos*/
                /*Envio de Radio apenas para lista de contatos*/
                if (rbContatos.isChecked()) {
                    holder.rlyMicrofone.setVisibility(View.VISIBLE);
                    holder.rlyTracker.setVisibility(View.GONE);
                } else {
                    holder.rlyMicrofone.setVisibility(View.GONE);
                    holder.rlyTracker.setVisibility(View.GONE);
                    if (usuario.get("TRACKER") != null) {
                        if (usuario.get("TRACKER").toString().length() >= 15) {
                            holder.rlyTracker.setVisibility(View.VISIBLE);
                        }
                    }
                }
                holder.rlyMicrofone.setTag(position);
                /*Eventos sobre as Imagens*/
                //Click sobre icone do TRACKER
                holder.rlyTracker.setTag(position);
                // The tracker icon opens TrajetosActivity, passing the TRACKER value as both the
                // contact dir and the IMEI, after clearing Globals.v_dir_contato.
                holder.rlyTracker.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View v) {
                        try {
                            final HashMap<String, String> registro = getItem(position);
                            Globals.v_dir_contato = "";
                            Intent intent = new Intent(ContatosActivity.this, TrajetosActivity.class);
                            intent.putExtra("contato", registro.get("APELIDO").toString());
                            intent.putExtra("nome", registro.get("NOME").toString());
                            intent.putExtra("dir_contato", registro.get("TRACKER").toString());
                            intent.putExtra("imei_contato", registro.get("TRACKER").toString());
                            startActivity(intent);
                        } catch (Exception e) {
                            Log.e("JIMI", "err0550001.3" + "-" + e.getMessage());
                        }
                    }
                });
                //Click sobre o icone de microfone para enviar mensagem por voz
                holder.rlyMicrofone.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View v) {
                        try {
                            final HashMap<String, String> registro = getItem(position);
                            Globals.sVMsgTipo = "rot";
                            Globals.sVMsgApel = registro.get("APELIDO").toString();
                            Intent iVisualiza = new Intent(ContatosActivity.this, VisualizaMsgActivity.class);
                            iVisualiza.putExtra("tipo", "rot");
                            iVisualiza.putExtra("chve", "");
                            iVisualiza.putExtra("anexo", "");
                            iVisualiza.putExtra("telaExec", "");
                            startActivity(iVisualiza);
                            finish();
                        } catch (Exception e) {
                            Log.e("JIMI", "err006003.13" + "-" + e.getMessage());
                        }
                    }
                });
                /*Eventos sobre as Imagens*/
                /* Tratamento de mostrar ou não o telefone */
                if (usuario.get("FONE") != null) {
                    holder.tvwFone.setVisibility(View.VISIBLE);
                } else {
                    holder.tvwFone.setVisibility(View.INVISIBLE);
                }
                /*Tratamento de mostrar ou não o olho*/
                if (usuario.get("AGRUD") != null) {
                    if (usuario.get("AGRUD").length() > 0) {
                        holder.imgOlho.setVisibility(View.VISIBLE);
                    } else {
                        holder.imgOlho.setVisibility(View.GONE);
                    }
                } else {
                    holder.imgOlho.setVisibility(View.GONE);
                }
                /*Tratamento para mostrar ou não mensagem*/
                if (usuario.get("STA_AGRUD").toString().equals("S")) {
                    holder.imgMsg.setVisibility(View.VISIBLE);
                } else {
                    holder.imgMsg.setVisibility(View.GONE);
                }
                /* Mostra o ícone de pontos quando o contato possui pontos */
                if (usuario.get("PONTOS").toString().equals("0")) {
                    holder.imgPonto.setVisibility(View.GONE);
                } else {
                    holder.imgPonto.setVisibility(View.VISIBLE);
                }
                // In browse mode, a tap on the row opens the action menu for this position.
                holder.rllAmigo.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View v) {
                        try {
                            showPopupMenu(position);
                        } catch (Exception e) {
                            Log.e("JIMI", "err006003.12" + "-" + e.getMessage());
                        }
                    }
                });
                // In send mode, a tap either forwards a contact, as a background message with the
                // sender and contact substituted into the text, or opens the message screen. The
                // screen closes afterwards in both cases.
                if (modo_uso.equals("E")) {
                    holder.lnlAmigoItens.setOnClickListener(new View.OnClickListener() {
                        public void onClick(final View v) {
                            try {
                                final HashMap<String, String> registro = getItem(position);
                                Globals.sVMsgTipo = "msg";
                                // Enviar um contato ou uma mensagem normal...
                                if (tipoEnvio.equals("cnt")) {
                                    Globals.sVMsgApel = registro.get("APELIDO").toString();
                                    new AsyncTask<Void, Object, String>() {
                                        @Override
                                        protected void onPreExecute() {
                                            progressDialog = ProgressDialog.show(ContatosActivity.this, "", getString(R.string.txt_processando), false);
                                            super.onPreExecute();
                                        }

                                        @Override
                                        protected String doInBackground(Void... params) {
                                            try {
                                                Geral.enviarMsg(context, chveEnvio, Globals.sVMsgApel, "",
                                                        getString(R.string.msg_usuario_enviado).replace("#NOM_USER_JIM#", Globals.sUsuario).replace("#CONTATO#", chveEnvio),
                                                        "", "msg", "", "", Globals.sUsuario, "",
                                                        false, false);
                                                return "OK";
                                            } catch (Exception e) {
                                                Log.e("JIMI", "err006003.14.1" + "-" + e.getMessage());
                                                return "NOK";
                                            }
                                        }

                                        @Override
                                        protected void onPostExecute(String result) {
                                            //******************************************************************************************************************************
                                            progressDialog.dismiss();
                                            if (result.equals("OK")) {
                                                Toast.makeText(getApplicationContext(), R.string.txt_msg_contato_enviado, Toast.LENGTH_SHORT).show();
                                            } else {
                                                Toast.makeText(getApplicationContext(), R.string.txt_msg_falha_envio, Toast.LENGTH_SHORT).show();
                                            }
                                            finish();
                                            super.onPostExecute(result);
                                        }
                                    }.execute();
                                } else {
                                    // A NOME holding an @GMAIL.COM address is used as the target
                                    // instead of the APELIDO. Otherwise the APELIDO is the target,
                                    // which for group rows is the group name.
                                    if (registro.get("NOME").contains("@GMAIL.COM")) {
                                        Globals.sVMsgApel = registro.get("NOME").toString();
                                    } else {
                                        Globals.sVMsgApel = registro.get("APELIDO").toString();
                                    }
                                    Intent iVisualiza = new Intent(ContatosActivity.this, VisualizaMsgActivity.class);
                                    iVisualiza.putExtra("tipo", tipoEnvio);
                                    iVisualiza.putExtra("chve", chveEnvio);
                                    iVisualiza.putExtra("anexo", anexo);
                                    iVisualiza.putExtra("telaExec", "");
                                    startActivity(iVisualiza);
                                    finish();
                                }
                            } catch (Exception e) {
                                Log.e("JIMI", "err006003.8.1" + "-" + e.getMessage());
                            }
                        }
                    });
                } else if ((modo_uso.equals("P")) || (modo_uso.equals("PG"))) {
                    //Retorna o contato para a tela de procura de contato
                    holder.lnlAmigoItens.setOnClickListener(new View.OnClickListener() {
                        public void onClick(final View v) {
                            try {
                                final HashMap<String, String> registro = getItem(position);
                                final Intent returnIntent = getIntent();
                                if (registro.get("NOME").contains("@GMAIL.COM")) {
                                    returnIntent.putExtra("returnedData", registro.get("NOME").toString());
                                } else {
                                    returnIntent.putExtra("returnedData", registro.get("APELIDO").toString());
                                }
                                setResult(RESULT_OK, returnIntent);
                                finish();
                            } catch (Exception e) {
                                Log.e("JIMI", "err006003.8.2" + "-" + e.getMessage());
                            }
                        }
                    });
                }
            } catch (Exception e) {
                Log.e("JIMI", "err006003.8" + "-" + e.getMessage());
            }
            return convertView;
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        class ViewHolder {
            public LinearLayout lnlIcones;
            public RelativeLayout rlyMicrofone;
            public RelativeLayout rlyTracker;
            public ImageView imgOlho;
            public ImageView imgMsg;
            public ImageView imgPonto;
            public ImageView imgAmigo;
            public TextView tvwNome;
            public TextView tvwFone;
            public TextView tvwApelido;
            public RelativeLayout rllAmigo;
            public RelativeLayout lnlAmigoItens;
        }
    }

    //
    private void montaMenu(HashMap<String, String> registro, int index_usu, boolean msg_envio) {
        final HashMap<String, String> registro_temp = registro;
        CharSequence[] itens;
        if (msg_envio) {
            List<String> aTemp = new ArrayList<>();
            aTemp.add(getString(R.string.txt_controles));
            aTemp.add(getString(R.string.txt_enviar_contato));
            aTemp.add(getString(R.string.txt_excluir));
            itens = aTemp.toArray(new CharSequence[aTemp.size()]);
        } else {
            List<String> aTemp = new ArrayList<>();
            aTemp.add(getString(R.string.txt_controles));
            aTemp.add(getString(R.string.txt_enviar_contato));
            if (registro_temp.get("AGRUD") == null) {
                aTemp.add(getString(R.string.txt_solic_autoriza));
            } else {
                if (registro_temp.get("AGRUD").length() <= 0) {
                    aTemp.add(getString(R.string.txt_solic_autoriza));
                }
            }
            if (registro_temp.get("STA_LOC").toString().equals("S")) {
                aTemp.add(getString(R.string.txt_bloquear_localizacao));
            } else {
                aTemp.add(getString(R.string.txt_autorizar_localizacao));
            }
            if (registro_temp.get("STA_BLOQ").toString().equals("S")) {
                aTemp.add(getString(R.string.txt_desbloquear));
            } else {
                aTemp.add(getString(R.string.txt_bloquear));
            }
            aTemp.add(getString(R.string.txt_excluir));
            itens = aTemp.toArray(new CharSequence[aTemp.size()]);
        }
        // The menu title is the upper-cased apelido, and eventosMenu removes @GMAIL.COM from it.
        eventosMenu(registro.get("APELIDO").toUpperCase(Locale.getDefault()), itens, index_usu);
    }

    //******************************************************************************************************************************
    private void menuOpcoes(final HashMap<String, String> registro, final int index_usu) {
        final String sContato = registro.get("APELIDO").toUpperCase(Locale.getDefault());
        if (sContato.contains("@GMAIL.COM")) {
            new AsyncTask<Void, Object, String>() {
                @Override
                protected void onPreExecute() {
                    progressDialog = ProgressDialog.show(ContatosActivity.this, "", getString(R.string.txt_processando), false);
                    super.onPreExecute();
                }

                @Override
                protected String doInBackground(Void... params) {
                    String result = "";
                    try {
                        RequestBody formBody = new FormEncodingBuilder().add("CHAVE", "LBR").add("APEL", sContato).build();
                        StringBuilder lista = Geral.execPHP(ContatosActivity.this, "https://www.servidor.example/servweb/android/djimi/", "valida_djuni.php", formBody);
                        result = lista.toString();
                    } catch (Exception e) {
                        Log.e("JIMI", "err006101.01" + "-" + e.getMessage());
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(String result) {
                    try {
                        progressDialog.dismiss();
                        if (result != null) {
                            //OK#RETORNO
                            String aRetorno[] = result.split("\\#");
                            if (aRetorno[0].equals("OK")) {
                                if (aRetorno.length >= 2) {
                                    if (aRetorno[1].equals("0")) {
                                        montaMenu(registro, index_usu, false);
                                    } else {
                                        montaMenu(registro, index_usu, true);
                                    }
                                } else {
                                    montaMenu(registro, index_usu, false);
                                }
                            } else {
                                //Não conseguiu validar: usa o menu completo
                                montaMenu(registro, index_usu, false);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("JIMI", "err006002.02" + "-" + e.getMessage());
                    }
                    super.onPostExecute(result);
                }
            }.execute();
        } else {
            Globals.sVMsgTipo = "msg";
            if (registro.get("NOME").contains("@GMAIL.COM")) {
                Globals.sVMsgApel = registro.get("NOME").toUpperCase(Locale.getDefault());
            } else {
                Globals.sVMsgApel = registro.get("APELIDO").toUpperCase(Locale.getDefault());
            }
            Intent iVisualiza = new Intent(ContatosActivity.this, VisualizaMsgActivity.class);
            iVisualiza.putExtra("tipo", "");
            iVisualiza.putExtra("chve", "");
            iVisualiza.putExtra("anexo", "");
            iVisualiza.putExtra("telaExec", "");
            startActivity(iVisualiza);
        }
    }

    //
    private void eventosMenu(String apel, final CharSequence[] itensAux, int index_usu) {
        final int index_usu_temp = index_usu;
        AlertDialog.Builder builder = new AlertDialog.Builder(ContatosActivity.this);
        builder.setTitle(apel.replace("@GMAIL.COM", "")).setItems(itensAux, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Controls: addresses without @GMAIL.COM open the message screen, and other rows
                // open OpcoesContatoActivity with the contact's apelido, dir, IMEI and name.
                if ((itensAux[item]).equals(getString(R.string.txt_controles))) {
                    try {
                        Globals.stateLstAmigos = lstAmigos.onSaveInstanceState();
                        index = index_usu_temp;
                        imm.hideSoftInputFromWindow(txtTexto.getWindowToken(), 0);
                        HashMap<String, String> registro = saAmigos.getItem(index_usu_temp);
                        String sContato = registro.get("APELIDO").toString();
                        if (!sContato.toUpperCase(Locale.getDefault()).contains("@GMAIL.COM")) {
                            Globals.sVMsgTipo = "msg";
                            Globals.sVMsgApel = sContato.toUpperCase(Locale.getDefault());
                            Intent iVisualiza = new Intent(ContatosActivity.this, VisualizaMsgActivity.class);
                            iVisualiza.putExtra("tipo", "");
                            iVisualiza.putExtra("chve", "");
                            iVisualiza.putExtra("anexo", "");
                            iVisualiza.putExtra("telaExec", "");
                            startActivity(iVisualiza);
                        } else {
                            Intent iCont = new Intent(ContatosActivity.this, net.telvovel.jimi.OpcoesContatoActivity.class);
                            iCont.putExtra("apel_contato", sContato);
                            iCont.putExtra("dir_contato", registro.get("DIR").toString());
                            iCont.putExtra("imei_contato", registro.get("IMEI").toString());
                            iCont.putExtra("nome_contato", registro.get("NOME").toString());
                            startActivity(iCont);
                        }
                    } catch (Exception e) {
                        Log.e("JIMI", "err006003.1" + "-" + e.getMessage());
                    }
                } else if ((itensAux[item]).equals(getString(R.string.txt_enviar_contato))) {
                    try {
                        Globals.stateLstAmigos = lstAmigos.onSaveInstanceState();
                        index = index_usu_temp;
                        imm.hideSoftInputFromWindow(txtTexto.getWindowToken(), 0);
                        final String apelido = saAmigos.getItem(index_usu_temp).get("APELIDO").toString();
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        //Abre a lista de contatos para escolher o destinatário
                                        Intent intentContato = new Intent(context, ContatosActivity.class);
                                        intentContato.putExtra("modo_uso", "E");
                                        intentContato.putExtra("tipo", "cnt");
                                        intentContato.putExtra("chve", apelido);
                                        intentContato.putExtra("grupo", "");
                                        startActivity(intentContato);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        //No button clicked
                                        break;
                                }
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(ContatosActivity.this);
                        builder.setMessage(getString(R.string.msg_enviar_contato)).setNegativeButton(getString(R.string.txt_nao), dialogClickListener).setPositiveButton(getString(R.string.txt_sim), dialogClickListener).show();
                    } catch (Exception e) {
                        Log.e("JIMI", "err006003.0" + "-" + e.getMessage());
                    }
                } else if ((itensAux[item]).equals(getString(R.string.txt_solic_autoriza))) {
                    try {
                        final String apelido = saAmigos.getItem(index_usu_temp).get("APELIDO").toString();
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        new AsyncTask<Void, Object, String>() {
                                            @Override
                                            protected void onPreExecute() {
                                                progressDialog = ProgressDialog.show(ContatosActivity.this, "", getString(R.string.txt_processando), false);
                                                super.onPreExecute();
                                            }

                                            @Override
                                            protected String doInBackground(Void... params) {
                                                try {
                                                    Geral.enviarMsg(context, "", apelido, "",
                                                            getString(R.string.msg_usuario_solic_aut).replace("#NOM_USER_JIM#", Globals.sUsuario),
                                                            "", "saut", "", "", Globals.sUsuario, "", false, false);
                                                    return "OK";
                                                } catch (Exception e) {
                                                    Log.e("JIMI", "err006003.14.1" + "-" + e.getMessage());
                                                    return "NOK";
                                                }
                                            }

                                            @Override
                                            protected void onPostExecute(String result) {
                                                //******************************************************************************************************************************
                                                progressDialog.dismiss();
                                                if (result.equals("OK")) {
                                                    Toast.makeText(getApplicationContext(), R.string.txt_msg_solic_enviada, Toast.LENGTH_SHORT).show();
                                                } else {
                                                    Toast.makeText(getApplicationContext(), R.string.txt_msg_falha_envio, Toast.LENGTH_SHORT).show();
                                                }
                                                super.onPostExecute(result);
                                            }
                                        }.execute();
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        //No button clicked
                                        break;
                                }
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(ContatosActivity.this);
                        builder.setMessage(getString(R.string.txt_msg_envia_solic)).setNegativeButton(getString(R.string.txt_nao), dialogClickListener).setPositiveButton(getString(R.string.txt_sim), dialogClickListener).show();
                    } catch (Exception e) {
                        Log.e("JIMI", "err006003.14" + "-" + e.getMessage());
                    }
                } else if (((itensAux[item]).equals(getString(R.string.txt_bloquear_localizacao))) || ((itensAux[item]).equals(getString(R.string.txt_autorizar_localizacao)))) {
                    try {
                        Globals.stateLstAmigos = lstAmigos.onSaveInstanceState();
                        index = index_usu_temp;
                        imm.hideSoftInputFromWindow(txtTexto.getWindowToken(), 0);
                        HashMap<String, String> registro = saAmigos.getItem(index_usu_temp);
                        final String apelido = registro.get("APELIDO").toString();
                        final String senha_permiss = registro.get("SENHA").toString();
                        if (!apelido.toUpperCase(Locale.getDefault()).contains("@GMAIL.COM")) {
                            if (!apelido.toUpperCase(Locale.getDefault()).contains("@GMAIL.COM")) {
                                Globals.sVMsgTipo = "msg";
                                Globals.sVMsgApel = apelido.toUpperCase(Locale.getDefault());
                                Intent iVisualiza = new Intent(ContatosActivity.this, VisualizaMsgActivity.class);
                                iVisualiza.putExtra("tipo", "");
                                iVisualiza.putExtra("chve", "");
                                iVisualiza.putExtra("anexo", "");
                                iVisualiza.putExtra("telaExec", "");
                                startActivity(iVisualiza);
                            }
                        } else {
                            // Revoking: after confirmation, if SENHA is non-empty the typed text
                            // must equal it exactly before bloqueiaRastreio runs. A wrong entry
                            // only shows a toast and keeps the dialog open.
                            if (registro.get("STA_LOC").toString().equals("S")) {
                                //**********************************************************************************************************************
                                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                try {
                                                    if (senha_permiss.length() > 0) {
                                                        final Dialog dialog_senha = new Dialog(ContatosActivity.this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
                                                        dialog_senha.setTitle(getString(R.string.txt_senha_permiss));
                                                        dialog_senha.setContentView(R.layout.dialog_senha_permiss);
                                                        dialog_senha.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                                                        dialog_senha.getWindow().setGravity(Gravity.TOP);
                                                        WindowManager.LayoutParams params = dialog_senha.getWindow().getAttributes();
                                                        // Top gravity with a y offset of 120 places the
                                                        // password dialog near the top of the screen, so the
                                                        // always-visible keyboard does not cover it.
                                                        params.y = 120;
                                                        dialog_senha.getWindow().setAttributes(params);
                                                        final EditText edtSenha = (EditText) dialog_senha.findViewById(R.id.senha_permiss_edt_senha);
                                                        Button btnConfirma = (Button) dialog_senha.findViewById(R.id.senha_permiss_btnConfirma);
                                                        btnConfirma.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(final View v) {
                                                                try {
                                                                    if (edtSenha.getText().toString().equals(senha_permiss)) {
                                                                        bloqueiaRastreio(apelido);
                                                                        dialog_senha.dismiss();
                                                                        imm.hideSoftInputFromWindow(edtSenha.getWindowToken(), 0);
                                                                    } else {
                                                                        Toast.makeText(getApplicationContext(), R.string.txt_senha_invalida, Toast.LENGTH_SHORT).show();
                                                                    }
                                                                } catch (Exception e) {
                                                                    Log.e("JIMI", "err006003.9" + "-" + e.getMessage());
                                                                }
                                                            }
                                                        });
                                                        dialog_senha.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                                        dialog_senha.show();
                                                    } else {
                                                        bloqueiaRastreio(apelido);
                                                    }
                                                } catch (Exception e) {
                                                    Toast.makeText(getApplicationContext(), R.string.txt_msg_cnv_rst5, Toast.LENGTH_SHORT).show();
                                                    Log.e("JIMI", "err006003.4" + "-" + e.getMessage());
                                                }
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                //No button clicked
                                                break;
                                        }
                                    }
                                };
                                AlertDialog.Builder builder = new AlertDialog.Builder(ContatosActivity.this);
                                builder.setMessage(getString(R.string.txt_msg_canc_rast)).setNegativeButton(getString(R.string.txt_nao), dialogClickListener).setPositiveButton(getString(R.string.txt_sim), dialogClickListener).show();
                            } else {
                                // Granting: "yes" asks for a password and its confirmation, "no"
                                // clears COD_COL_01_RESV_CJI to NULL. Both paths end in
                                // permissRastreio.
                                try {
                                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    try {
                                                        //Condicao para definir senha de acesso ao contato
                                                        final Dialog dialog_senha = new Dialog(ContatosActivity.this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
                                                        dialog_senha.setTitle(getString(R.string.txt_senha_permiss));
                                                        dialog_senha.setContentView(R.layout.dialog_senha_permiss_cad);
                                                        dialog_senha.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                                                        dialog_senha.getWindow().setGravity(Gravity.TOP);
                                                        WindowManager.LayoutParams params = dialog_senha.getWindow().getAttributes();
                                                        params.y = 80;
                                                        dialog_senha.getWindow().setAttributes(params);
                                                        final EditText edtSenha = (EditText) dialog_senha.findViewById(R.id.senha_permiss_cad_edt_senha);
                                                        final EditText edtSenhaConf = (EditText) dialog_senha.findViewById(R.id.senha_permiss_cad_edt_senha_conf);
                                                        Button btnConfirma = (Button) dialog_senha.findViewById(R.id.senha_permiss_cad_btnConfirma);
                                                        btnConfirma.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(final View v) {
                                                                try {
                                                                    // Only equality of the two fields is checked, so two
                                                                    // empty fields store "". An empty SENHA later skips
                                                                    // the password prompt when revoking.
                                                                    if (edtSenha.getText().toString().equals(edtSenhaConf.getText().toString())) {
                                                                        sql = " UPDATE CAD_CONTATO_JIMI SET " + "COD_COL_01_RESV_CJI = ?  WHERE UPPER(NOM_APEL_USER_CJI) = UPPER(?) ";
                                                                        myDB.execSQL(sql, new Object[]{edtSenha.getText().toString(), apelido});
                                                                        dialog_senha.dismiss();
                                                                        imm.hideSoftInputFromWindow(edtSenhaConf.getWindowToken(), 0);
                                                                        permissRastreio(apelido);
                                                                    } else {
                                                                        Toast.makeText(getApplicationContext(), R.string.msg_senha_conf, Toast.LENGTH_SHORT).show();
                                                                    }
                                                                } catch (Exception e) {
                                                                    Log.e("JIMI", "err006003.8" + "-" + e.getMessage());
                                                                }
                                                            }
                                                        });
                                                        dialog_senha.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                                        dialog_senha.show();
                                                    } catch (Exception e) {
                                                        Log.e("JIMI", "err006003.7" + "-" + e.getMessage());
                                                    }
                                                    break;
                                                case DialogInterface.BUTTON_NEGATIVE: //No button clicked
                                                    sql = " UPDATE CAD_CONTATO_JIMI SET " + "COD_COL_01_RESV_CJI = null   WHERE UPPER(NOM_APEL_USER_CJI) = UPPER(?) ";
                                                    myDB.execSQL(sql, new Object[]{apelido});
                                                    permissRastreio(apelido);
                                                    break;
                                            }
                                        }
                                    };
                                    AlertDialog.Builder builder = new AlertDialog.Builder(ContatosActivity.this);
                                    builder.setMessage(getString(R.string.txt_msg_conf_senha_permiss)).setNegativeButton(getString(R.string.txt_nao), dialogClickListener).setPositiveButton(getString(R.string.txt_sim), dialogClickListener).show();
                                } catch (Exception e) {
                                    Log.e("JIMI", "err006003.6" + "-" + e.getMessage());
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e("JIMI", "err006003.4" + "-" + e.getMessage());
                    }
                } else if (((itensAux[item]).equals(getString(R.string.txt_desbloquear))) || ((itensAux[item]).equals(getString(R.string.txt_bloquear)))) {
                    try {
                        Globals.stateLstAmigos = lstAmigos.onSaveInstanceState();
                        index = index_usu_temp;
                        imm.hideSoftInputFromWindow(txtTexto.getWindowToken(), 0);
                        HashMap<String, String> registro = saAmigos.getItem(index_usu_temp);
                        final String apelido = registro.get("APELIDO").toString();
                        final String dir = registro.get("DIR").toString();
                        if (registro.get("STA_BLOQ").toString().equals("S")) {
                            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            new AsyncTask<Void, Object, Boolean>() {
                                                @Override
                                                protected void onPreExecute() {
                                                    progressDialog = ProgressDialog.show(ContatosActivity.this, "", getString(R.string.txt_processando), false);
                                                    super.onPreExecute();
                                                }

                                                @Override
                                                protected Boolean doInBackground(Void... params) {
                                                    try {
                                                        String v_dir_p = Globals.v_dirServidor;
                                                        //***********************************************************************
                                                        final String parametros = "LIB#" + Globals.v_IMEI + "#" + v_dir_p + "#" + apelido + "#" + dir + "#" + Globals.sUsuario + "#";
                                                        //***********************************************************************
                                                        RequestBody formBody = null;
                                                        formBody = new FormEncodingBuilder().add("param", parametros).build();
                                                        StringBuilder lista = Geral.execPHP(context, "https://www.servidor.example/servweb/android/djimi/", "bloquear_contato.php", formBody);
                                                        if (!lista.toString().split("\\#")[0].equals("OK")) {
                                                            return false;
                                                        }
                                                        //Atualiza o status do bloqueio do contato
                                                        sql = " UPDATE CAD_CONTATO_JIMI SET " + "STA_COL_03_RESV_CJI = null " + "  WHERE UPPER(NOM_APEL_USER_CJI) = UPPER(?) ";
                                                        myDB.execSQL(sql, new Object[]{apelido});
                                                        //***********************************************************************************************************************************************************************************************************************
                                                        Geral.atualizaContatoSite(ContatosActivity.this, apelido);
                                                        //***********************************************************************************************************************************************************************************************************************
                                                    } catch (Exception e) {
                                                        Log.e("JIMI", "err006003.11" + "-" + e.getMessage());
                                                        return false;
                                                    }
                                                    return true;
                                                }

                                                @Override
                                                protected void onPostExecute(Boolean result) {
                                                    progressDialog.dismiss();
                                                    if (result != null) {
                                                        if (!result) {
                                                            Toast.makeText(getApplicationContext(), R.string.txt_msg_erro_liberar_contato, Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                    // The list is reloaded after an unblock whether it
                                                    // succeeded or not. The failure toast comes first.
                                                    carrega(filtro_atual, txtTexto.getText().toString());
                                                    super.onPostExecute(result);
                                                }
                                            }.execute();
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            break;
                                    }
                                }
                            };
                            AlertDialog.Builder builder = new AlertDialog.Builder(ContatosActivity.this);
                            builder.setMessage(getString(R.string.txt_msg_desbloquear)).setNegativeButton(getString(R.string.txt_nao), dialogClickListener).setPositiveButton(getString(R.string.txt_sim), dialogClickListener).show();
                        } else {
                            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            new AsyncTask<Void, Object, String>() {
                                                @Override
                                                protected void onPreExecute() {
                                                    progressDialog = ProgressDialog.show(ContatosActivity.this, "", getString(R.string.txt_processando), false);
                                                    super.onPreExecute();
                                                }

                                                @Override
                                                protected String doInBackground(Void... params) {
                                                    try {
                                                        //***********************************************************************************************************************************************************************************************************************
                                                        final String parametros = "LBR#" + Globals.v_IMEI + "#" + Globals.v_dirServidor + "#" + apelido + "#" + dir + "#" + Globals.sUsuario + "#";
                                                        RequestBody formBody = null;
                                                        formBody = new FormEncodingBuilder().add("param", parametros).build();
                                                        StringBuilder lista = Geral.execPHP(context, "https://www.servidor.example/servweb/android/djimi/", "bloquear_contato.php", formBody);
                                                        if (lista.toString().split("\\#")[0].equals("OK")) {
                                                            sql = " UPDATE CAD_CONTATO_JIMI SET " + "STA_COL_03_RESV_CJI = 'S'   WHERE UPPER(NOM_APEL_USER_CJI) = UPPER(?) ";
                                                            myDB.execSQL(sql, new Object[]{apelido});
                                                            //***********************************************************************************************************************************************************************************************************************
                                                            Geral.atualizaContatoSite(ContatosActivity.this, apelido);
                                                            //***********************************************************************************************************************************************************************************************************************
                                                            return "OK";
                                                        }
                                                        return "NOK";
                                                    } catch (Exception e) {
                                                        Log.e("JIMI", "err006003.11" + "-" + e.getMessage());
                                                        return "NOK";
                                                    }
                                                }

                                                @Override
                                                protected void onPostExecute(String result) {
                                                    progressDialog.dismiss();
                                                    if (result.equals("OK")) {
                                                        carrega(filtro_atual, txtTexto.getText().toString());
                                                        // Blocking reloads the list and then calls
                                                        // bloqueiaRastreio, so a blocked contact also loses
                                                        // tracking permission.
                                                        bloqueiaRastreio(apelido);
                                                    } else {
                                                        Toast.makeText(getApplicationContext(), R.string.txt_msg_erro_bloq_contato, Toast.LENGTH_SHORT).show();
                                                    }
                                                    super.onPostExecute(result);
                                                }
                                            }.execute();
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE: //No button clicked
                                            break;
                                    }
                                }
                            };
                            AlertDialog.Builder builder = new AlertDialog.Builder(ContatosActivity.this);
                            builder.setMessage(getString(R.string.txt_msg_bloquear)).setNegativeButton(getString(R.string.txt_nao), dialogClickListener).setPositiveButton(getString(R.string.txt_sim), dialogClickListener).show();
                        }
                    } catch (Exception e) {
                        Log.e("JIMI", "err006003.10" + "-" + e.getMessage());
                    }
                } else if ((itensAux[item]).equals(getString(R.string.txt_excluir))) {
                    try {
                        Globals.stateLstAmigos = lstAmigos.onSaveInstanceState();
                        index = index_usu_temp;
                        imm.hideSoftInputFromWindow(txtTexto.getWindowToken(), 0);
                        final HashMap<String, String> registro = saAmigos.getItem(index_usu_temp);
                        final String apelido = registro.get("APELIDO").toString();
                        final String dir_contato = registro.get("DIR").toString();
                        final String imei_contato = registro.get("IMEI").toString();
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        //Yes button clicked
                                        new AsyncTask<Void, Object, String>() {
                                            @Override
                                            protected void onPreExecute() {
                                                progressDialog = ProgressDialog.show(ContatosActivity.this, "", getString(R.string.txt_processando), false);
                                                super.onPreExecute();
                                            }

                                            @Override
                                            protected String doInBackground(Void... params) {
                                                try {
                                                    if (!Geral.excluiContato(ContatosActivity.this, apelido, imei_contato, dir_contato)) {
                                                        return "NOK";
                                                    } else {
                                                        return "OK";
                                                    }
                                                } catch (Exception e) {
                                                    Log.e("JIMI", "err006003.3" + "-" + e.getMessage());
                                                    return "NOK";
                                                }
                                            }

                                            @Override
                                            protected void onPostExecute(String result) {
                                                progressDialog.dismiss();
                                                if (!result.equals("OK")) {
                                                    Toast.makeText(getApplicationContext(), R.string.txt_msg_cnv_rst5, Toast.LENGTH_SHORT).show();
                                                } else {
                                                    carrega(filtro_atual, txtTexto.getText().toString());
                                                    Toast.makeText(getApplicationContext(), R.string.txt_msg_cnv_rst4, Toast.LENGTH_SHORT).show();
                                                }
                                                super.onPostExecute(result);
                                            }
                                        }.execute();
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        //No button clicked
                                        break;
                                }
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(ContatosActivity.this);
                        builder.setMessage(getString(R.string.txt_msg_excluir)).setNegativeButton(getString(R.string.txt_nao), dialogClickListener).setPositiveButton(getString(R.string.txt_sim), dialogClickListener).show();
                    } catch (Exception e) {
                        Log.e("JIMI", "err006003.5" + "-" + e.getMessage());
                    }
                }
            }
        });
        AlertDialog alert = builder.create();
        // The dialog is shown only when there are items. montaMenu always supplies at least three.
        if (itensAux.length > 0) {
            alert.show();
        }
    }

    //
    private void showPopupMenu(final int posicao) {
        HashMap<String, String> registro_temp = saAmigos.getItem(posicao);
        //monta o menu
        menuOpcoes(registro_temp, posicao);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_contatos, menu);
        return true;
    }

    /**
     * Each filter item stores the filter number and reloads. The group item builds a list whose
     * first entry is "all contacts", followed by every group ordered by NUM_IDEN_CGJ. Any choice
     * from that list sets filter 7.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_contato_todos) {
            //Consulta todos os contatos da lista
            filtro_atual = 1;
            carrega(filtro_atual, txtTexto.getText().toString());
            return true;
        } else if (id == R.id.action_contato_filtrar_grupo) {
            // Lista os grupos para filtrar
            try {
                myDB = getApplicationContext().openOrCreateDatabase("JIMI", MODE_PRIVATE, null);
                c = myDB.rawQuery(" SELECT * FROM CAD_GRUPO_JIMI ORDER BY NUM_IDEN_CGJ ", null);
                if (c != null) {
                    // The array has one extra slot for the "all contacts" entry. With no groups,
                    // the cursor reports isAfterLast at once, and the list holds just that entry.
                    csLista = new CharSequence[c.getCount() + 1];
                    int nCont = 1;
                    String sGrupo;
                    csLista[0] = getString(R.string.txt_todos_contatos);
                    while (!c.isAfterLast()) {
                        // A fresh cursor sits before the first row at position -1, so the first
                        // pass moves it onto the first row before reading.
                        if (c.getPosition() == -1) {
                            c.moveToFirst();
                        }
                        sGrupo = c.getString(c.getColumnIndex("DES_GRU_CGJ"));
                        csLista[nCont] = sGrupo;
                        c.moveToNext();
                        nCont++;
                    }
                }
                if (!c.isClosed()) {
                    c.close();
                }
                if (csLista.length > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.txt_grupo)).setItems(csLista, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            try {
                                if (csLista[item].toString().equals(getString(R.string.txt_todos_contatos))) {
                                    //Todos os contatos do JIMI
                                    filtro_atual = 7;
                                    grupo = "";
                                    carrega(filtro_atual, txtTexto.getText().toString());
                                } else {
                                    //Um Grupo específico
                                    filtro_atual = 7;
                                    grupo = csLista[item].toString();
                                    carrega(filtro_atual, txtTexto.getText().toString());
                                }
                            } catch (Exception e) {
                                Log.e("JIMI", "err009001.3.2" + "-" + e.getMessage());
                            }
                        }
                    }).setNeutralButton(getString(R.string.txt_voltar), null).show();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.msg_nenhum_grupo, Toast.LENGTH_SHORT).show();
                }
                return true;
            } catch (Exception e) {
                Log.e("JIMI", "err009001.3" + "-" + e.getMessage());
                return false;
            } finally {
                // The handle is closed when the menu handler returns, before the user picks a
                // group. carrega reopens it when the choice reloads the list.
                if (myDB != null) {
                    myDB.close();
                }
            }
        } else if (id == R.id.action_contato_permite_ver_trajeto) {
            filtro_atual = 2;
            carrega(filtro_atual, txtTexto.getText().toString());
            return true;
        } else if (id == R.id.action_contato_nao_permite_ver_trajeto) {
            filtro_atual = 3;
            carrega(filtro_atual, txtTexto.getText().toString());
            return true;
        } else if (id == R.id.action_contato_bloqueado) {
            filtro_atual = 4;
            carrega(filtro_atual, txtTexto.getText().toString());
            return true;
        } else if (id == R.id.action_contato_liberado_ver_trajeto) {
            filtro_atual = 5;
            carrega(filtro_atual, txtTexto.getText().toString());
            return true;
        } else if (id == R.id.action_contato_nao_liberado_ver_trajeto) {
            filtro_atual = 6;
            carrega(filtro_atual, txtTexto.getText().toString());
            return true;
        } else if (id == R.id.action_contato_ajuda) {
            try {
                // Help opens AjudaActivity with the page name "contatos.php".
                Intent intent = new Intent(this, net.telvovel.jimi.AjudaActivity.class);
                intent.putExtra("doc", "contatos.php");
                startActivity(intent);
            } catch (Exception e) {
                Log.e("JIMI", "err006001.5" + "-" + e.getMessage());
            }
            return true;
        } else if (id == R.id.action_contatos_comprar) {
            try {
                Intent it = new Intent(this, net.telvovel.jimi.CompraActivity.class);
                startActivity(it);
            } catch (Exception e) {
                Log.e("JIMI", "err006001.6" + "-" + e.getMessage());
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
