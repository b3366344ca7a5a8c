/*
 * Lists the current user's conversations. A fixed first row starts a new message, and after it
 * comes each contact in CAD_CONTATO_JIMI that still has a message date, with a photo and a
 * new-message marker. classOpen runs carregaNovas on an AsyncTask, which rebuilds arrUsuarios,
 * arr_img and a new CustomAdapter; onPostExecute then attaches that adapter to the list. The
 * STATUS_MSG receiver and the long-press delete both call classOpen again. The myDB handle opened
 * in onCreate serves every load and is closed by the back key or by tapping a row, which sets
 * values in Globals and starts ContatosActivity or VisualizaMsgActivity before finishing.
 */
package net.telvovel.jimi;

import android.app.AlertDialog;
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class MensagensActivity extends AppCompatActivity {

    /**
     * Opened once in onCreate and read by every carregaNovas run on the background thread. The
     * long-press delete opens and closes its own local handle instead, so this one stays open for
     * the reload that follows.
     */
    private SQLiteDatabase myDB = null;
    /**
     * Set to this in onCreate. The row click handlers use it to build their intents.
     */
    Context context = null;
    ListView lstMensagens;
    /**
     * One map per list row, in display order. Keys are APELIDO, INFO, TIPO, NOVA and NOME; contact
     * rows also carry DIR.
     */
    ArrayList<HashMap<String, String>> arrUsuarios;
    /**
     * Scratch map reassigned for each row that carregaNovas builds; the finished maps live in
     * arrUsuarios.
     */
    HashMap<String, String> map;
    /**
     * Built on the background thread by carregaNovas and only handed to the ListView in
     * onPostExecute on the UI thread.
     */
    CustomAdapter saMensagens;
    /**
     * Holds the most recently shown load dialog. The outer catch in classOpen dismisses it.
     */
    ProgressDialog progressDialog;
    Cursor c = null;
    /**
     * Only the long-press delete handler writes this; carregaNovas declares its own local sql.
     */
    String sql;
    /**
     * Each instance has its own receiver, set to null whenever it is unregistered. Each exit path
     * and onDestroy check for null first, so unregisterReceiver runs at most once per registration.
     */
    private StatusServiceReceiver statusReceiver;
    /**
     * Cursor over the contact query. carregaNovas closes it once the loop ends.
     */
    Cursor c1 = null;
    /**
     * Per-row scratch: _path is the contact's photo folder and filtro is the value
     * Geral.verificaImg returns for it.
     */
    private String filtro = "", _path = "";
    private Bitmap bitmap;
    /**
     * Index-aligned with arrUsuarios: entry 0 belongs to the new-message row, and each later entry
     * to the contact row at the same position.
     */
    private ArrayList<Bitmap> arr_img = new ArrayList<Bitmap>();

    /**
     * Read from the "telaExec" extra; it stays empty when the intent has no extras.
     */
    String telaExec = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.activity_mensagens);
            Geral.gravarArquivoLog(this, "TELA", "Entrou na tela de mensagens");
            context = this;

            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                telaExec = extras.getString("telaExec");
            }

            lstMensagens = (ListView) findViewById(R.id.mensagens_lstMensagens);
            // Private database "JIMI", which holds both the contact table and the message table
            // used below.
            myDB = getApplicationContext().openOrCreateDatabase("JIMI", MODE_PRIVATE, null);

            classOpen();

            // Registered in onCreate and unregistered on the back key, when a row is tapped (both
            // paths also close myDB and finish the activity) or else in onDestroy.
            IntentFilter mStatusIntentFilter = new IntentFilter ("net.telvovel.JIMI.action.STATUS_MSG");
            statusReceiver = new StatusServiceReceiver ();
            //register the broadcast receiver
            registerReceiver(statusReceiver, mStatusIntentFilter);

        }catch (Exception e){
            Log.e("JIMI", "err007001-" + e.getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (statusReceiver != null) {
            unregisterReceiver(statusReceiver);
            statusReceiver = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        try {
            if (KeyEvent.KEYCODE_BACK == keyCode) {
                if (statusReceiver != null) {
                    unregisterReceiver(statusReceiver);
                    statusReceiver = null;
                }

                if (myDB != null)
                    myDB.close();

                // Both branches call finish(), so the value of telaExec does not change what
                // happens here.
                if (telaExec.equals("MENSAGENS")) {
                    finish();
                } else {
                    finish();
                }

                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }catch(Exception e){
            Log.e("JIMI", "err007002-" + e.getMessage());
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Loads the list off the UI thread. The list is hidden and a cancelable progress dialog is
     * shown until onPostExecute attaches the new adapter. This is called again after a delete and
     * on every STATUS_MSG broadcast with NOVA_MSG "S", so several loads can overlap; each load
     * dismisses its own dialog.
     */
    private void classOpen(){
        try{
            new AsyncTask<Void, Object, Void>() {
                // Local to this task so its onPostExecute dismisses the dialog it showed, even
                // when a later load has replaced progressDialog.
                ProgressDialog dialogo;

                @Override
                protected void onPreExecute() {
                    lstMensagens.setVisibility(ListView.GONE);
                    dialogo = progressDialog = ProgressDialog.show(MensagensActivity.this, "", getString(R.string.txt_prog_carreg));
                    // Cancelable only lets the user dismiss the dialog. The task keeps running,
                    // and onPostExecute still attaches the adapter and shows the list.
                    dialogo.setCancelable(true);
                    super.onPreExecute();
                }

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        // carregaNovas catches its own exceptions, so this catch only sees errors
                        // raised outside its try block.
                        carregaNovas();
                    }catch (Exception e){
                        Log.e("JIMI", "err007003.1-" + e.getMessage());
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    try{
                        dialogo.dismiss();

                        // Attaches whatever saMensagens holds now. Because the field is shared,
                        // overlapping loads hand over the adapter built by the most recent
                        // carregaNovas to finish.
                        lstMensagens.setAdapter(saMensagens);
                        lstMensagens.setVisibility(ListView.VISIBLE);
                        registerForContextMenu(lstMensagens);
                    }catch (Exception e){
                        Log.e("JIMI", "err014010.2-" + e.getMessage());
                        // Dismissing again on failure keeps the dialog from staying on screen when
                        // setAdapter or registerForContextMenu throws.
                        dialogo.dismiss();
                    }
                    super.onPostExecute(result);
                }

            }.execute();
        }catch(Exception e){
            Log.e("JIMI", "err007003-" + e.getMessage());
            progressDialog.dismiss();
        }
    }

    /**
     * Runs on the AsyncTask's background thread. It replaces arrUsuarios, arr_img and saMensagens
     * wholesale, and the adapter is only attached to the ListView in onPostExecute; each adapter
     * keeps the lists of its own load. Any failure is logged, and saMensagens keeps its previous
     * value or stays null.
     */
    private void carregaNovas(){
        try{
            // Fresh lists on every load. The adapter built by an earlier load keeps references to
            // its own lists, so they are not changed under it.
            arrUsuarios = new ArrayList<HashMap<String, String>>();
            map = new HashMap<String, String>();

            // Row 0 is the fixed new-message entry: TIPO "NEW", NOVA "N" and an empty NOME, which
            // getView uses to hide the name line.
            map.put("APELIDO", getString(R.string.txt_nva_msg));
            map.put("INFO", getString(R.string.txt_esc_nva));
            map.put("TIPO", "NEW");
            map.put("NOVA", "N");
            map.put("NOME", "");

            arr_img = new ArrayList<Bitmap>();

            // Placeholder image for row 0, so that row i of arrUsuarios and entry i of arr_img
            // refer to the same row. getView never shows it because it hides images at position 0.
            arr_img.add(BitmapFactory.decodeResource(getResources(), R.drawable.ico_prin_local));

            arrUsuarios.add(map);

            // Excludes the current user's own nickname, compared case-insensitively, and any
            // contact whose DTA_COL_02_RESV_CJI is null, which the long-press delete sets. Every
            // row has IDEN 1, so ORDER BY IDEN DESC does not set an order among rows. Column
            // positions are CONTATO 0, NOME 1, DIR 2, NOVA 3, DATA 4.
            String sql = " Select UPPER(NOM_APEL_USER_CJI) CONTATO, NOM_USER_CJI NOME, DES_DIR_CJI DIR, " +
                    "STA_COL_01_RESV_CJI NOVA, " +
                    "DTA_COL_02_RESV_CJI DATA, " +
                    "1 IDEN " +
                    " FROM CAD_CONTATO_JIMI " +
                    " WHERE UPPER(NOM_APEL_USER_CJI) <> UPPER(?) AND " +
                    "DTA_COL_02_RESV_CJI IS NOT NULL ORDER BY IDEN DESC ";

            c1 = myDB.rawQuery(sql, new String[]{String.valueOf(Globals.sUsuario)});
            if (c1 != null) {
                if (c1.moveToFirst()) {
                    do{
                        // Keeps a contact when at least one of NOME, DIR or NOVA (positions 1 to
                        // 3) is non-null. A row with all three null adds neither a map nor a
                        // bitmap, so the two lists stay aligned.
                        if (!c1.isNull(1) || !c1.isNull(2) || !c1.isNull(3)){
                            String objID = "";
                            // Null columns become "" so that getView's equals calls on these
                            // values never run on null. For example, a null NOVA is stored as ""
                            // and shows no new marker.
                            if (c1.getString(c1.getColumnIndex("CONTATO")) == null){
                                objID = "";
                            }else{
                                objID = c1.getString(c1.getColumnIndex("CONTATO"));
                            }

                            map = new HashMap<String, String>();

                            map.put("APELIDO", objID);
                            map.put("TIPO", "MEN");

                            if (c1.getString(c1.getColumnIndex("DATA")) == null){
                                map.put("INFO", "");
                            }else{
                                map.put("INFO", c1.getString(c1.getColumnIndex("DATA")));
                            }

                            if (c1.getString(c1.getColumnIndex("NOVA")) == null){
                                map.put("NOVA", "");
                            }else{
                                map.put("NOVA", c1.getString(c1.getColumnIndex("NOVA")));
                            }

                            if (c1.getString(c1.getColumnIndex("DIR")) == null){
                                map.put("DIR", "");
                            }else{
                                map.put("DIR", c1.getString(c1.getColumnIndex("DIR")));
                            }

                            if (c1.getString(c1.getColumnIndex("NOME")) == null){
                                map.put("NOME", "");
                            }else{
                                map.put("NOME", c1.getString(c1.getColumnIndex("NOME")));
                            }

                            arrUsuarios.add(map);

                            // Each contact's photo is looked up under Globals._path +
                            // ".telvovel/jimi/<nickname>/". When Geral.verificaImg returns "N" the
                            // bundled "amigo" drawable is used instead, so every kept row gets
                            // exactly one bitmap.
                            _path = Globals._path + ".telvovel/jimi/" + objID + "/";
                            filtro = Geral.verificaImg(_path, objID);

                            if (!filtro.equals("N")) {
                                // BitmapFactory.decodeFile returns null for a file it cannot read
                                // or decode. That null is still added, which keeps positions
                                // aligned, and setImageBitmap(null) shows no photo.
                                bitmap = BitmapFactory.decodeFile(_path + filtro);
                            }else{
                                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.amigo);
                            }

                            arr_img.add(bitmap);
                        }

                    }while (c1.moveToNext());
                }
                // Closed here on the background thread once the loop ends.
                if (!c1.isClosed()) {
                    c1.close();
                }
            }

            // The constructor reads arr_img at this moment, tying this adapter to the bitmaps
            // gathered by this same run.
            saMensagens = new CustomAdapter(this, R.layout.activity_mensagens_itens, arrUsuarios);

        }catch(Exception e){
            Log.e("JIMI", "err007004-" + e.getMessage());
        }
    }

    /**
     * Binds each row's map and bitmap to the item layout and attaches the tap and long-press
     * handlers that act on the row's position.
     */
    private class CustomAdapter extends ArrayAdapter<HashMap<String, String>> {
        private ArrayList<HashMap<String, String>> objList;
        private ArrayList<Bitmap> imgList;

        public CustomAdapter(Context context, int textViewResourceId,
                             ArrayList<HashMap<String, String>> objects) {
            super(context, textViewResourceId, objects);
            this.objList = objects;
            // Captured when the adapter is built, right after carregaNovas filled arr_img, rather
            // than read again when each row is drawn.
            this.imgList = arr_img;
        }

        /**
         * Cached in the row view's tag so a recycled row skips the findViewById lookups.
         */
        class ViewHolder {
            public TextView txtApelido;
            public TextView txtNome;
            public TextView txtMensagem;
            public ImageView imgFoto;
            public ImageView imgNova;
            public LinearLayout lineRoot;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            try {
                ViewHolder holder;

                // A new row is inflated and its holder stored as the tag. A recycled row reuses
                // the holder, and every field below is set again so no value carries over from the
                // row it showed before.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.activity_mensagens_itens, null);

                    holder = new ViewHolder();

                    holder.txtApelido = (TextView) convertView.findViewById(R.id.mensagens_txtApelido);
                    holder.txtNome = (TextView) convertView.findViewById(R.id.mensagens_txtNome);
                    holder.txtMensagem = (TextView) convertView.findViewById(R.id.mensagens_txtMensagem);
                    holder.imgFoto = (ImageView) convertView.findViewById(R.id.mensagens_imgFoto);
                    holder.imgNova = (ImageView) convertView.findViewById(R.id.mensagens_imgNova);
                    holder.lineRoot = (LinearLayout) convertView.findViewById(R.id.mensagens_lnlItens);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                HashMap<String, String> hItem = getItem(position);

                holder.txtApelido.setText(hItem.get("APELIDO"));
                holder.txtNome.setText(hItem.get("NOME"));
                holder.txtMensagem.setText(hItem.get("INFO"));

                // Photo and marker are hidden for row 0 and for rows whose nickname matches the
                // invitations or points label followed by " - JIMI".
                if (position == 0 || hItem.get("APELIDO").equals(getString(R.string.txt_convites) + " - JIMI") || hItem.get("APELIDO").equals(getString(R.string.txt_pontos) + " - JIMI")) {
                    holder.imgFoto.setVisibility(ImageView.GONE);
                    holder.imgNova.setVisibility(ImageView.GONE);
                } else if (position == 1 && hItem.get("TIPO").equals("PNT")) {
                    holder.imgFoto.setVisibility(ImageView.GONE);
                    holder.imgNova.setVisibility(ImageView.GONE);
                } else {
                    holder.imgFoto.setVisibility(ImageView.VISIBLE);
                    // imgList is the arr_img of this adapter's load, filled in step with its rows
                    // (the placeholder icon for row 0, then one bitmap per added contact), so the
                    // same position indexes both lists even while a later load fills arr_img.
                    holder.imgFoto.setImageBitmap(imgList.get(position));

                    // Only "S" shows the new marker; any other NOVA, including "", hides it. Both
                    // branches set visibility because the view may be recycled from a row that
                    // showed it.
                    if (hItem.get("NOVA").equals("S")) {
                        holder.imgNova.setVisibility(ImageView.VISIBLE);
                    }else{
                        holder.imgNova.setVisibility(ImageView.GONE);
                    }
                }

                // Rows with an empty name, such as row 0, hide the name line instead of leaving a
                // blank gap.
                if (holder.txtNome.getText().length() <= 0){
                    holder.txtNome.setVisibility(TextView.GONE);
                }else{
                    holder.txtNome.setVisibility(TextView.VISIBLE);
                }

                // New listeners are attached on every bind and capture the current position, so a
                // recycled view acts on the row it now shows.
                holder.lineRoot.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // Single-option menu. The handler compares the chosen entry to the same
                        // string resource to decide whether to delete.
                        final CharSequence itensAux[] = new CharSequence []{getString(R.string.txt_apagar_msgs)};

                        AlertDialog.Builder builder = new AlertDialog.Builder(MensagensActivity.this);
                        builder.setTitle(R.string.txt_oq_fazer);

                        builder.setItems(itensAux, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                try{
                                    HashMap<String, String> hAmigos = getItem(position);
                                    String sUsuario = hAmigos.get("APELIDO");

                                    if (itensAux[item].equals(getString(R.string.txt_apagar_msgs))){
                                        // This local handle shadows the field, so closing it below
                                        // leaves the activity's myDB open for the reload.
                                        SQLiteDatabase myDB = null;

                                        myDB = getApplicationContext().openOrCreateDatabase("JIMI", MODE_PRIVATE, null);

                                        // Clearing the date makes the carregaNovas filter (date IS
                                        // NOT NULL) drop this contact on reload, and NOVA 'N'
                                        // clears its marker. The DELETE then removes messages
                                        // where the contact is either sender or receiver, compared
                                        // case-insensitively.
                                        sql = "UPDATE CAD_CONTATO_JIMI SET DTA_COL_02_RESV_CJI = null, STA_COL_01_RESV_CJI = 'N' ";
                                        sql += " WHERE UPPER(NOM_APEL_USER_CJI) = UPPER(?) ";

                                        myDB.execSQL(sql, new Object[]{sUsuario});

                                        sql = "DELETE FROM CAD_MENSAGEM_JIMI WHERE UPPER(NOM_USER_REC_MJI) = UPPER(?) OR " +
                                                "    \tUPPER(NOM_USER_ENV_MJI) = UPPER(?) ";

                                        myDB.execSQL(sql, new Object[]{sUsuario, sUsuario});

                                        if (myDB != null)
                                            myDB.close();

                                        // Reloads after the changes are written and the local
                                        // handle is closed, so the list no longer shows this
                                        // contact.
                                        classOpen();
                                    }
                                }catch(Exception e){

                                    Log.e("JIMI", "err007004.3-" + e.getMessage());
                                }
                            }
                        });
                        AlertDialog salvar_midia = builder.create();
                        salvar_midia.show();

                        return true;
                    }
                });

                holder.lineRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent intent;
                            HashMap<String, String> hAmigos = getItem(position);
                            String sUsuario = hAmigos.get("APELIDO");

                            // Row 0 clears the pending send fields in Globals and opens
                            // ContatosActivity with modo_uso "E" and empty tipo, chve and grupo.
                            if (sUsuario.equals(getString(R.string.txt_nva_msg))) {
                                Globals.sEnvioApel = "";
                                Globals.sEnvioMsg = "";
                                Globals.bEnvioEnc = false;

                                // Unregistered before the database is closed and the activity
                                // finishes, so no STATUS_MSG broadcast can start a load against
                                // the closed handle.
                                if (statusReceiver != null) {
                                    unregisterReceiver (statusReceiver);
                                    statusReceiver = null;
                                }

                                intent = new Intent(context, ContatosActivity.class);
                                intent.putExtra("modo_uso", "E");
                                intent.putExtra("tipo", "");
                                intent.putExtra("chve", "");
                                intent.putExtra("grupo", "");

                                startActivity(intent);

                                if (myDB != null)
                                    myDB.close();

                                finish();
                            } else {
                                // Chooses the message type for VisualizaMsgActivity: "aut" for the
                                // invitations row, "pnt" for the points row, both with an empty
                                // nickname. Any other row gets "msg" and its own nickname.
                                if (sUsuario.equals(getString(R.string.txt_convites) + " - JIMI")) {
                                    Globals.sVMsgTipo = "aut";
                                    Globals.sVMsgApel = "";
                                } else if (sUsuario.equals(getString(R.string.txt_pontos) + " - JIMI")) {
                                    Globals.sVMsgTipo = "pnt";
                                    Globals.sVMsgApel = "";
                                } else {
                                    Globals.sVMsgTipo = "msg";
                                    Globals.sVMsgApel = sUsuario;
                                }

                                // Hands the row's photo to the next screen through Globals. It
                                // comes from imgList, the list that matches this adapter's rows.
                                Globals.imgAmigo = imgList.get(position);

                                intent = new Intent(context, VisualizaMsgActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("tipo", "");
                                intent.putExtra("chve", "");
                                intent.putExtra("anexo", "");
                                intent.putExtra("telaExec", "MENSAGENS");
                                // The nickname is also sent as the intent action, and telaExec
                                // "MENSAGENS" tells the next screen where it came from.
                                intent.setAction(sUsuario);

                                startActivity(intent);

                                if (statusReceiver != null) {
                                    unregisterReceiver(statusReceiver);
                                    statusReceiver = null;
                                }

                                if (myDB != null)
                                    myDB.close();

                                finish();
                            }
                        }catch (Exception e){
                            Log.e("JIMI", "err007004.2-" + e.getMessage());
                        }
                    }
                });

            }catch (Exception e){
                Log.e("JIMI", "err007004.1-" + e.getMessage());
            }

            // When an exception interrupts binding, the row is still returned as far as it had
            // been set up.
            return convertView;
        }

        @Override
        public int getCount() {
            return super.getCount();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_mensagens, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_mensagens_ajuda) {
            try {
                Intent intent = new Intent(this, AjudaActivity.class);
                intent.putExtra("doc", "mensagens.php");
                startActivity(intent);

                return true;
            }catch (Exception e){
                Log.e("JIMI", "err007001.1-" + e.getMessage());

                return false;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reloads the list when a broadcast with action net.telvovel.JIMI.action.STATUS_MSG carries
     * the extra net.telvovel.JIMI.NOVA_MSG equal to "S". A missing extra makes getStringExtra
     * return null, and the resulting exception is caught and logged.
     */
    public class StatusServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A receiver registered with registerReceiver and no Handler runs onReceive on the
                // main thread, so classOpen's execute() starts from the UI thread as AsyncTask
                // expects.
                if (intent.getStringExtra("net.telvovel.JIMI.NOVA_MSG").equals("S"))
                    classOpen();
            }catch(Exception e){
                Log.e("JIMI", "err014019-" + e.getMessage());
            }

        }
    }
}
