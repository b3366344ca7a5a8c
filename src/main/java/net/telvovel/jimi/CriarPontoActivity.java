/*
 * Drives the create/edit screen for a geofence point ("cerca") stored in the local SQLite database
 * "JIMI". Globals.v_novo picks the mode. In new mode the form is seeded from Globals coordinates
 * and a reverse-geocoded address. In edit mode carregarDados loads the stored row and snapshots
 * its values into the *_old fields. Saving runs through onOptionsItemSelected, which checks the
 * radius and base-point rules before calling criarCercas or editarCercar. Both hand the values to
 * Geral on an AsyncTask and, when a group is set, repeat the call for each group member or
 * matching point.
 */
package net.telvovel.jimi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads the optional intent extras "local", "telaExec", "contato" and "nome"; the mode, the
 * coordinates and the point's identifiers come from Globals, not from the intent.
 */
public class CriarPontoActivity extends AppCompatActivity {

    TextView txt_lat;
    TextView txt_long;
    TextView txt_conv;
    TextView tvw_cont;
    TextView tvw_grupo_base;
    CheckBox chk_ativa;
    CheckBox chk_base;
    ImageView btn_limpa_contato;
    ImageView btn_limpa_grupo;
    EditText edt_nome;
    EditText edt_desc;
    EditText edt_dist;
    /**
     * edt_cont and edt_grupo are made read-only in onCreate, so their text changes only through
     * the contact picker result, the group dialog or the two clear buttons.
     */
    EditText edt_cont;
    EditText edt_grupo;

    ScrollView view;

    /**
     * Taken from the "local" extra; when true, the contact, group and base controls are shown,
     * otherwise they are hidden.
     */
    private boolean v_local = false;

    /**
     * Request code passed to startActivityForResult for the contact picker and matched again in
     * onActivityResult.
     */
    private static final int PICK_CONTACT_JIMI = 2;

    /**
     * Static and shared by the AsyncTasks in criarCercas and editarCercar; each task assigns it in
     * onPreExecute and dismisses it in onPostExecute.
     */
    private static ProgressDialog progressDialog;

    /**
     * Snapshot of the loaded values, filled only by carregarDados in edit mode and compared field
     * by field in editarCercar to detect changes; in new mode they stay null.
     */
    String dist_old;
    String nome_old;
    String desc_old;
    String cont_old;
    String grupo_old;
    String ativ_old;
    String base_old;
    String tipo_old;
    /**
     * Starts empty and is only read by the unchanged-form check in editarCercar.
     */
    String cel_old = "";

    /**
     * Minimum allowed radius as text; stays "50" unless new mode replaces it with the
     * "pref_raio_cerca" preference. Both the focus listener and the save path reject smaller
     * distances.
     */
    private String raio_padrao = "50";
    /**
     * Items of the group picker dialog, rebuilt on each call to escolherGrupo; index 0 always
     * holds the "none" entry.
     */
    CharSequence[] csLista = null;

    /**
     * Taken from the "telaExec" extra; the value "CERCAS" makes the back key reopen
     * ListarPontosActivity.
     */
    String v_telaExec = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
   // All setup shares one try block, so an exception part-way through logs err016001 and leaves
   // later listeners and fields unset.
   try{
	   setContentView(R.layout.activity_criar_ponto);
       Geral.gravarArquivoLog(this, "TELA", "Entrou na tela de criação de cerca");

	   // The contact and name labels start hidden and are shown only when the "contato" extra is
	   // non-empty.
	   final TextView tvwContato = (TextView) findViewById(R.id.criar_ponto_tvwContato);

       tvwContato.setVisibility(View.GONE);

       final TextView tvwNome = (TextView) findViewById(R.id.criar_ponto_tvwNome);

       tvwNome.setVisibility(View.GONE);

       txt_lat  		= (TextView) findViewById(R.id.criar_ponto_txt_latitude);
       txt_long 		= (TextView) findViewById(R.id.criar_ponto_txt_longitude);
       txt_conv 		= (TextView) findViewById(R.id.criar_ponto_txt_converte);
       tvw_cont         = (TextView) findViewById(R.id.criar_ponto_tvw_cont);
       chk_ativa        = (CheckBox)findViewById(R.id.criar_ponto_chk_info_aprox);
       chk_base         = (CheckBox)findViewById(R.id.criar_ponto_chk_base);
       tvw_grupo_base   = (TextView)findViewById(R.id.criar_ponto_tvw_grupo_base);

       // Looks up a framework drawable by name in the system resources and applies it as the
       // button image of both checkboxes.
       int resID = Resources.getSystem().getIdentifier("btn_check_holo_light", "drawable", "android");

       chk_base.setButtonDrawable(resID);
       chk_ativa.setButtonDrawable(resID);

       edt_nome = (EditText)findViewById(R.id.criar_ponto_edt_nome);
       edt_desc = (EditText)findViewById(R.id.criar_ponto_edt_desc);
       edt_dist = (EditText)findViewById(R.id.criar_ponto_edt_dist);
       edt_cont = (EditText)findViewById(R.id.criar_ponto_edt_contato);
       edt_grupo= (EditText)findViewById(R.id.criar_ponto_edt_grupo);

       view 	= (ScrollView)findViewById(R.id.criar_ponto_scr_criar_ponto);

       btn_limpa_contato= (ImageView)findViewById(R.id.criar_ponto_btnRemove_contato);
       btn_limpa_grupo  = (ImageView)findViewById(R.id.criar_ponto_btnRemove_grupo);

       // Extras may be absent, in which case v_local stays false and v_telaExec stays empty.
       Bundle extras = getIntent().getExtras();

       if (extras != null) {

           v_local =  extras.getBoolean("local");
           v_telaExec = extras.getString("telaExec");


           if (extras.getString("contato")!=null) {
               if(extras.getString("contato").length() > 0){
                   tvwContato.setVisibility(View.VISIBLE);
                   tvwContato.setText(extras.getString("contato"));

                   tvwNome.setVisibility(View.VISIBLE);
                   tvwNome.setText(extras.getString("nome"));

               }
           }
       }

       // Each of the seven controls here is toggled together, so the local layout shows or hides
       // the whole contact/group/base block at once.
       if (v_local){

           edt_cont.setVisibility(View.VISIBLE);
           tvw_cont.setVisibility(View.VISIBLE);
           chk_base.setVisibility(View.VISIBLE);
           tvw_grupo_base.setVisibility(View.VISIBLE);
           edt_grupo.setVisibility(View.VISIBLE);
           btn_limpa_grupo.setVisibility(View.VISIBLE);
           btn_limpa_contato.setVisibility(View.VISIBLE);
       }else{
           edt_cont.setVisibility(View.GONE);
           tvw_cont.setVisibility(View.GONE);
           chk_base.setVisibility(View.GONE);
           tvw_grupo_base.setVisibility(View.GONE);
           edt_grupo.setVisibility(View.GONE);
           btn_limpa_grupo.setVisibility(View.GONE);
           btn_limpa_contato.setVisibility(View.GONE);
       }

       // Removing the key listener keeps the field clickable but blocks keyboard editing, which
       // forces the value through the picker.
       edt_cont.setClickable(true);
       edt_cont.setKeyListener(null);

        edt_grupo.setClickable(true);
        edt_grupo.setKeyListener(null);

       // On finger release, opens ContatosActivity in mode "PG" with empty tipo, chve and grupo
       // extras; the chosen value returns through onActivityResult. Returning true consumes every
       // touch, so the field does not take focus or show a cursor.
       edt_cont.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent arg1) {
		      switch (MotionEventCompat.getActionMasked(arg1)) {
		      case MotionEvent.ACTION_UP:

                  try{

                      Intent contactPickerIntent = new Intent( CriarPontoActivity.this, ContatosActivity.class);
                      contactPickerIntent.putExtra("modo_uso", "PG");
                      contactPickerIntent.putExtra("tipo", "");
                      contactPickerIntent.putExtra("chve", "");
                      contactPickerIntent.putExtra("grupo", "");
                      startActivityForResult(contactPickerIntent, PICK_CONTACT_JIMI);

                  }catch ( Exception e){
                      Log.e("JIMI", "err016001.2-" + e.getMessage() );
                  }

	              break;
                 }
		        return true;
		      }});


       // Same touch handling as the contact field, but a release opens the group list dialog built
       // by escolherGrupo.
       edt_grupo.setOnTouchListener(new View.OnTouchListener() {
           @Override
           public boolean onTouch(View v, MotionEvent arg1) {
               switch (MotionEventCompat.getActionMasked(arg1)) {
                   case MotionEvent.ACTION_UP:

                       try{

                           escolherGrupo();

                       }catch ( Exception e){
                           Log.e("JIMI", "err016001.3-" + e.getMessage() );
                       }

                       break;
               }
               return true;
           }});

       // Clearing only empties the text; the snapshot in cont_old is untouched, so editarCercar
       // sees the change.
       btn_limpa_contato.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {

                try{
                    edt_cont.setText("");

                } catch (Exception e) {
                    Log.e("JIMI", "err016001.7-" + e.getMessage());
                }

           }
       });

       btn_limpa_grupo.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {

                try{
                    edt_grupo.setText("");
                } catch (Exception e) {
                    Log.e("JIMI", "err016001.8-" + e.getMessage());
                }

           }
       });

       // New mode: the latitude and longitude come from the Globals selection, and the initial
       // distance comes from Globals.v_dist.
       if (Globals.v_novo){

           String v_latitude = Globals.v_latitude_sel;
           String v_longitude = Globals.v_longitude_sel;

           txt_lat.setText(v_latitude);
           txt_long.setText(v_longitude);

           String v_distancia = Globals.v_dist;

           edt_dist.setText(v_distancia);

           // Skipped when empty because Double.parseDouble("") would throw.
           if (v_distancia.length() > 0) {
               calculaDistancias(Double.parseDouble(v_distancia));
           }

           // The order matters: the field already shows the previous Globals.v_dist before the
           // preference overwrites it. For example, with Globals.v_dist "30" and a preference of
           // "50", the field shows 30; losing focus with 30 < 50 shows a toast and restores "50".
           SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
           raio_padrao = prefs.getString("pref_raio_cerca", "50");

           Globals.v_dist = raio_padrao;

           List<Address> addresses = null;

           // Reverse-geocodes the displayed coordinates, asking for one result; any failure,
           // including no geocoder service, only logs err016001.1 and leaves the description
           // empty.
           try {

               Geocoder geocoder = new Geocoder(this);
               addresses = geocoder.getFromLocation(Double.parseDouble(txt_lat.getText().toString())
                       , Double.parseDouble(txt_long.getText().toString())
                       , 1);

               if (addresses.size() > 0) {

                   Address address = addresses.get(0);

                   String endereco = "";

                   endereco = address.getAddressLine(0) + " - " + address.getAddressLine(1) + " - "
                           + address.getCountryName();

                   edt_desc.setText(endereco);

                   // Concatenation turns a missing address line into the text "null", so every
                   // "null" substring is stripped. For example, a missing second line leaves
                   // "Street - <empty> - Country" with the separators still present.
                   edt_desc.setText(edt_desc.getText().toString().replace("null", ""));

               }

           } catch (Exception e) {
               Log.e("JIMI", "err016001.1-" + e.getMessage() );
           }

       }else{

           // Edit mode loads the row whose NUM_IDEN_PJI equals Globals.v_cod_ponto.
           carregarDados( Globals.v_cod_ponto );

       }

       // Runs only when the field loses focus: a non-empty value below raio_padrao shows a toast
       // and is replaced by Globals.v_dist. The save path repeats this check because focus may
       // never leave the field.
       edt_dist.setOnFocusChangeListener(new View.OnFocusChangeListener() {
           @Override
           public void onFocusChange(View v, boolean hasFocus) {

               if (hasFocus==false){

                   if (edt_dist.getText().length() > 0){
                       if ( Double.parseDouble(edt_dist.getText().toString()) < Double.parseDouble((raio_padrao)) ) {

                           Toast.makeText( getApplicationContext(), getString(R.string.txt_msg_pto_invalido), Toast.LENGTH_LONG).show();
                           edt_dist.setText( Globals.v_dist );

                       }

                   }

               }

           }

       });

       }catch (Exception e ){
           Log.e("JIMI", "err016001-" + e.getMessage() );

       }
            
    }
 
	/**
	 * Converts a distance in meters to the unit in the "lst_medida" preference (default "M") and
	 * shows it with exactly two decimals in txt_conv. The decimal separator follows the default
	 * locale.
	 */
	public void calculaDistancias(double distancia){

        try{

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String tipo_medida = prefs.getString("lst_medida","M");

            DecimalFormat decimais = new DecimalFormat("#.##");
            decimais.setMinimumFractionDigits(2);
            decimais.setMaximumFractionDigits(2);

            // For example, 150 becomes "150.00m" for M, "0.15Km" for KM and "0.09Mi" for MI (150 ×
            // 0.000621371192 ≈ 0.0932). Any other unit value leaves txt_conv unchanged.
            if ( tipo_medida.equals("M")){

                txt_conv.setText(decimais.format(distancia) + "m");

            }else if (tipo_medida.equals("KM")){

                txt_conv.setText(decimais.format( distancia * 0.001 )+ "Km");

            }else if (tipo_medida.equals("MI")){

                txt_conv.setText(decimais.format( distancia * 0.000621371192 )+ "Mi");

            }


        }catch (Exception e){
            Log.e("JIMI", "err016003-" + e.getMessage() );
        }
    }

    /**
     * Fills the form from the stored point and records the loaded values for later change checks.
     * The cursor and the database are always closed in finally.
     */
    public void carregarDados(String idPonto) {

        ArrayList lista = new ArrayList();
        Cursor c = null;
        SQLiteDatabase db = null;

        try {

            db = getApplicationContext().openOrCreateDatabase("JIMI", Context.MODE_PRIVATE, null);

            // Selects the single point whose NUM_IDEN_PJI matches idPonto, which is inserted
            // directly into the where clause text.
            c = db.query("HIS_PONTO_CONTATO_JIMI"
                    , new String[]{"NOM_PTO_PJI", "DESC_PTO_PJI"
                            , "COD_COORD_LAT_PJI", "COD_COORD_LONG_PJI"
                            , "VLR_DSTC_PJI", "STA_ATV_PJI", "STA_BASE_PJI"
                            , "COD_TIPO_PJI", "COD_COL_01_RESV_PJI","COD_COL_02_RESV_PJI"
                            , "COD_IMEI_PJI", "COD_IMEI_SOL_PJI", "DES_GRU_PJI"}
                    , "NUM_IDEN_PJI = " + idPonto
                    , null, null, null, null);

            lista.clear();

            if (c != null) {

                // Positions the cursor on the first row. If the query returns no rows, moveToFirst
                // fails and the following getString calls throw, so the catch logs err016004 and
                // the form stays empty.
                boolean move_primeiro = (c.getPosition() == -1);
                if (move_primeiro) {
                    c.moveToFirst();
                }

                txt_lat.setText(c.getString(c.getColumnIndex("COD_COORD_LAT_PJI")));
                txt_long.setText(c.getString(c.getColumnIndex("COD_COORD_LONG_PJI")));
                edt_nome.setText(c.getString(c.getColumnIndex("NOM_PTO_PJI")));
                edt_desc.setText(c.getString(c.getColumnIndex("DESC_PTO_PJI")));
                edt_dist.setText(c.getString(c.getColumnIndex("VLR_DSTC_PJI")));
                edt_cont.setText(c.getString(c.getColumnIndex("COD_COL_02_RESV_PJI")));
                edt_grupo.setText(c.getString(c.getColumnIndex("DES_GRU_PJI")));

                String ativo = c.getString(c.getColumnIndex("STA_ATV_PJI"));
                String base = c.getString(c.getColumnIndex("STA_BASE_PJI"));
                String tipo = c.getString(c.getColumnIndex("COD_TIPO_PJI"));

                String imei_pto = c.getString(c.getColumnIndex("COD_IMEI_PJI"));
                String imei_sol_pto = c.getString(c.getColumnIndex("COD_IMEI_SOL_PJI"));

                // Only "S" checks the box; any other stored value unchecks it.
                if (ativo.equals("S")) {
                    chk_ativa.setChecked(true);
                } else {
                    chk_ativa.setChecked(false);
                }

                if (base.equals("S")) {
                    chk_base.setChecked(true);
                } else {
                    chk_base.setChecked(false);
                }

                if (edt_dist.getText().toString().length() > 0) {
                    calculaDistancias(Double.parseDouble(edt_dist.getText().toString()));
                }

                // The snapshot is taken from the widget text after filling, so editarCercar
                // compares values in the same form it will read them.
                dist_old = edt_dist.getText().toString();
                nome_old = edt_nome.getText().toString();
                desc_old = edt_desc.getText().toString();

                cont_old = edt_cont.getText().toString();
                grupo_old = edt_grupo.getText().toString();

                ativ_old = ativo;
                base_old = base;
                tipo_old = tipo;

                // The contact field is shown only when both the point's IMEI and the requester
                // IMEI match this device's Globals.v_IMEI. The block below can still hide it.
                if (imei_pto.equals(Globals.v_IMEI)&&imei_sol_pto.equals(Globals.v_IMEI)){
                    edt_cont.setVisibility(View.VISIBLE);
                    tvw_cont.setVisibility(View.VISIBLE);
                }else{
                    edt_cont.setVisibility(View.GONE);
                    tvw_cont.setVisibility(View.GONE);
                }

                final LinearLayout lv_info = (LinearLayout)findViewById(R.id.criar_ponto_lnl_info);
                final TextView tvw_info =(TextView)findViewById(R.id.criar_ponto_tvw_info);

                lv_info.setVisibility( View.GONE );

                // When the point belongs to another device (Globals.v_imei_pto differs) and has a
                // group, every input is disabled and the info banner explains that edits must go
                // through the group's base point. onPrepareOptionsMenu applies the same condition
                // to the menu.
                if (!Globals.v_imei_pto.equals(Globals.v_IMEI)) {

                    if (grupo_old.length() > 0) {
                        edt_nome.setEnabled(false);
                        edt_desc.setEnabled(false);
                        edt_dist.setEnabled(false);

                        edt_cont.setEnabled(false);
                        edt_grupo.setEnabled(false);

                        chk_ativa.setEnabled(false);
                        chk_base.setEnabled(false);

                        btn_limpa_contato.setEnabled(false);
                        btn_limpa_grupo.setEnabled(false);

                        lv_info.setVisibility( View.VISIBLE );
                        tvw_info.setText("Esta cerca pertence a um PONTO BASE vinculado ao GRUPO " + edt_grupo.getText().toString().toUpperCase() + ". " +
                                "Para alterar qualquer informação desta cerca, altere diretamente no PONTO BASE em SUAS CERCAS. ");

                    }

                }

                // Separately from the group case, any point owned by another device hides the
                // contact, group and base controls.
                if (!Globals.v_imei_pto.equals(Globals.v_IMEI)) {
                    edt_cont.setVisibility( View.GONE );
                    tvw_cont.setVisibility( View.GONE );
                    chk_base.setVisibility(View.GONE);
                    tvw_grupo_base.setVisibility(View.GONE);
                    edt_grupo.setVisibility(View.GONE);

                    btn_limpa_grupo.setVisibility(View.GONE);
                    btn_limpa_contato.setVisibility(View.GONE);
                }

            }

        } catch (Exception e) {
            Log.e("JIMI", "err016004-" + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                db.close();
            }
        }

    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
	 
	      // Only a successful result is handled; a cancelled picker leaves the contact field as it
	      // was.
	      if (resultCode == RESULT_OK) {

              try{

                  switch (reqCode) {
                      case (PICK_CONTACT_JIMI) :

                          // The picker returns its choice in the "returnedData" extra, which
                          // replaces the contact text.
                          String value = data.getStringExtra("returnedData");

                          edt_cont.setText( value );

                          break;

                  }

              }catch (Exception e ){
                  Log.e("JOBJIMI", "err016005-" + e.getMessage());
              }

	      }
	  }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        try{

            // Hides the menu item at index 0 under the same foreign-owner-with-group condition
            // that disables the form in carregarDados; in every other case it is shown.
            if (!Globals.v_imei_pto.equals(Globals.v_IMEI)) {

                if (grupo_old.length() > 0) {

                    menu.getItem(0).setVisible(false);

                }else{
                    menu.getItem(0).setVisible(true);
                }

            }else{
                menu.getItem(0).setVisible(true);
            }

        }catch (Exception e){
            Log.e("JIMI", "err016005.1-" + e.getMessage());
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_criar_ponto, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Save path: runs every validation in order and returns false on the first failure,
        // leaving the form open.
        if (id == R.id.action_criar_ponto_salvar) {

            try{

                // Hides the soft keyboard before any toast or dialog appears.
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edt_nome.getWindowToken(), 0);

                // The base flag is rebuilt as "S"/"N" so it can be compared with base_old in the
                // edit branch.
                String base = "";

                if (chk_base.isChecked()){
                    base = "S";
                }else{
                    base = "N";
                }

                // A name is required; an empty name skips all other checks and shows an
                // information dialog, and the method still returns true.
                if (edt_nome.getText().toString().length() > 0){

                    if (edt_dist.getText().length() > 0){
                        // Repeats the minimum-radius check, for example rejecting 20 when
                        // raio_padrao is "50".
                        if ( Double.parseDouble(edt_dist.getText().toString()) < Double.parseDouble((raio_padrao)) ) {

                            Toast.makeText( getApplicationContext(), getString(R.string.txt_msg_pto_invalido), Toast.LENGTH_LONG).show();
                            return false;

                        }

                    }

                    // A group can only be set on a base point, so a group without the base box
                    // checked is rejected.
                    if (edt_grupo.getText().toString().length() > 0 && !chk_base.isChecked()){

                        Toast.makeText( getApplicationContext(), getString(R.string.msg_cerca_base), Toast.LENGTH_LONG).show();
                        return false;

                    }

                    SQLiteDatabase db = null;
                    Cursor c = null;
                    db = getApplicationContext().openOrCreateDatabase("JIMI", Context.MODE_PRIVATE, null);

                    String sql = "";
                    String[] args = null;

                    // With a group, counts the non-deleted ('D') points whose group matches
                    // case-insensitively. Without a group, counts the base points that have no
                    // group. The result feeds the duplicate-base rules below.
                    if (edt_grupo.getText().toString().length() > 0){
                        sql = "  SELECT COUNT(*) TOTAL" +
                              " FROM HIS_PONTO_CONTATO_JIMI A " +
                              "   WHERE STA_ATV_PJI <> 'D' AND UPPER(DES_GRU_PJI) = ?";
                        args = new String[]{ edt_grupo.getText().toString().toUpperCase() };
                    }else{
                        sql = " SELECT COUNT(*) TOTAL" +
                              " FROM HIS_PONTO_CONTATO_JIMI A " +
                              " WHERE STA_BASE_PJI = 'S' AND (DES_GRU_PJI IS NULL OR DES_GRU_PJI = '') ";
                    }

                    // args is null for the ungrouped query, which has no placeholders.
                    c = db.rawQuery(sql, args);
                    c.moveToFirst();

                    // COUNT(*) always returns exactly one row, so moveToFirst lands on it even
                    // when the count is zero.
                    Integer qtd_base  = c.getInt(c.getColumnIndex("TOTAL"));

                    if (!c.isClosed()){
                        c.close();
                    }

                    if (db.isOpen()){
                        db.close();
                    }

                    if (Globals.v_novo){

                           // For a new point, any existing match blocks the save: a second point
                           // in the same group, or a second ungrouped base point. For example, a
                           // count of 1 with a group gives msg_cerca_base_existe_grupo; with no
                           // group and the base box unchecked, the save goes ahead.
                           if (qtd_base > 0){

                               if (edt_grupo.getText().toString().length() > 0){

                                   Toast.makeText( getApplicationContext(), getString(R.string.msg_cerca_base_existe_grupo), Toast.LENGTH_LONG).show();
                                   return false;

                               }

                               if (chk_base.isChecked()){

                                   Toast.makeText( getApplicationContext(), getString(R.string.msg_cerca_base_existe), Toast.LENGTH_LONG).show();
                                   return false;

                               }

                           }

                        criarCercas();

                    }else{

                        // For an existing point, the duplicate-base error appears only when the
                        // base flag was switched on in this edit, with no group, while another
                        // ungrouped base exists. A point that was already a base keeps base equal
                        // to base_old and passes.
                        if (!base.equals(base_old)
                                && qtd_base > 0
                                && edt_grupo.getText().toString().length() <= 0
                                && chk_base.isChecked())
                        {

                            Toast.makeText( getApplicationContext(), getString(R.string.msg_cerca_base_existe), Toast.LENGTH_LONG).show();
                            return false;

                        }

                        // The group of an existing point cannot change; any difference from
                        // grupo_old, including clearing it, is rejected.
                        if ( !edt_grupo.getText().toString().equals(grupo_old) ) {
                            Toast.makeText( getApplicationContext(),
                                    getString(R.string.msg_cerca_base_grupo_nao_altera), Toast.LENGTH_LONG).show();

                            return false;
                        }

                        editarCercar();

                    }

                }else{
                    AlertDialog.Builder alerta = new AlertDialog.Builder(this);

                    alerta.setTitle(getString(R.string.txt_informacao));
                    alerta.setMessage(getString(R.string.txt_nome_cerca));
                    alerta.setNeutralButton("OK", null);
                    alerta.show();

                }

                // True is returned as soon as the work is dispatched; the AsyncTask in criarCercas
                // or editarCercar finishes the activity later.
                return true;

            }catch (Exception e){
                Log.e("JIMI", "err016001.1-" + e.getMessage());
                return false;
            }

        }else if (id == R.id.action_criar_ponto_ajuda){

            try{

                // Opens the help screen with the document name "cerca_dados.php" as its "doc"
                // extra.
                Intent it = new Intent(this, AjudaActivity.class);
                it.putExtra( "doc", "cerca_dados.php" );
                startActivity(it);

                return true;

            }catch (Exception e){
                Log.e("JIMI", "err016001..3-" + e.getMessage());
                return false;
            }

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the group list from CAD_GRUPO_JIMI in NUM_IDEN_CGJ order and shows it as a dialog;
     * picking an item writes its name, or an empty string, into edt_grupo.
     */
    private void escolherGrupo() {

        SQLiteDatabase db = null;

        try {

            db = getApplicationContext().openOrCreateDatabase("JIMI", Context.MODE_PRIVATE, null);

            String sql = " SELECT * FROM CAD_GRUPO_JIMI ORDER BY NUM_IDEN_CGJ ";

            Cursor c;

            c = db.rawQuery(sql, null);

            int count = 0;

            if (c != null) {

                count = c.getCount();

                // The array has one extra slot so that index 0 can hold the "none" entry, with
                // groups filling indexes 1..count.
                csLista = new CharSequence[count+1];

                csLista[0] = getString(R.string.txt_nenhum);
                count = 1;

                // For an empty table, isAfterLast is already true, so the loop never runs and the
                // list holds only "none". Otherwise the first pass moves from position -1 to the
                // first row before reading.
                while (!c.isAfterLast()) {

                    boolean move_primeiro = (c.getPosition() == -1);

                    if (move_primeiro) {
                        c.moveToFirst();
                    }

                    int colunaId = c.getColumnIndex("DES_GRU_CGJ");

                    csLista[count] = c.getString(colunaId);

                    c.moveToNext();
                    count++;

                }

            }

            if (!c.isClosed()){
                c.close();
            }

            // The array always has at least the "none" entry here, so the dialog is shown even
            // when no groups exist.
            if (csLista.length > 0) {

                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.txt_grupo))
                        .setItems(csLista, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int i) {

                                try {

                                    // The selection is matched by text rather than index: the
                                    // "none" text clears the field, and any other item copies its
                                    // name.
                                    if (csLista[i].toString().equals(getString(R.string.txt_nenhum))){

                                        edt_grupo.setText("");

                                    }else{

                                        edt_grupo.setText(csLista[i].toString());

                                    }


                                } catch (Exception e) {
                                    Log.e("JIMI", "err016002.1-" + e.getMessage());
                                }
                            }
                        })
                        .setNeutralButton(getString(R.string.txt_voltar), null)
                        .show();

            }else{
                Toast.makeText(getApplicationContext(), R.string.msg_nenhum_grupo, Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            Log.e("JIMI", "err016002-" + e.getMessage());
        } finally {

            if (db != null) {
                db.close();
            }

        }

    }

    /**
     * Inserts a new point: first for Globals.v_imei_sol_pto, then, when a group is set, once more
     * for each contact in that group. The activity finishes afterwards even if an insert failed.
     */
    private void criarCercas(){

        try{

            String edt_nome_c,
                    edt_desc_c,
                    edt_lat_c,
                    edt_long_c,
                    edt_dist_c,
                    ativo,
                    base,
                    edt_cont_c ,
                    edt_grupo_c;

            // Checkbox states are turned into "S"/"N" on the UI thread; doInBackground only sees
            // the final copies made below.
            if (chk_ativa.isChecked()){
                ativo = "S";
            }else{
                ativo = "N";
            }

            if (chk_base.isChecked()){
                base = "S";
            }else{
                base = "N";
            }

            edt_nome_c	= edt_nome.getText().toString();
            edt_desc_c	= edt_desc.getText().toString();

            edt_lat_c	= txt_lat.getText().toString();
            edt_long_c	= txt_long.getText().toString();
            edt_dist_c	= edt_dist.getText().toString();

            edt_cont_c  = edt_cont.getText().toString();
            edt_grupo_c = edt_grupo.getText().toString();

            // The final copies exist because the anonymous AsyncTask can capture only effectively
            // final locals, and it must not read widgets from its worker thread.
            final String _nome  = edt_nome_c;
            final String _desc  = edt_desc_c;
            final String _lat   = edt_lat_c;
            final String _long  = edt_long_c;
            final String _dist  = edt_dist_c;
            final String v_ativo= ativo;
            final String _base  = base;
            final String _cont  = edt_cont_c;
            final String _grupo = edt_grupo_c;

            new AsyncTask<Void, Object, Void>() {

                @Override
                protected void onPreExecute() {

                    // The fourth argument makes the dialog non-indeterminate. It can be cancelled,
                    // but cancelling only closes the dialog and does not stop the task.
                    progressDialog = ProgressDialog.show(CriarPontoActivity.this , "", getString(R.string.txt_processando), false);

                    progressDialog.setCancelable(true);

                    super.onPreExecute();

                }

                @Override
                protected Void doInBackground(Void... params) {

                    try{

                        // The last argument tells Geral whether the requester IMEI is this device;
                        // the device IMEI is also passed as the creator.
                        Geral.inserirPonto(getBaseContext(), Globals.v_imei_sol_pto, "", _nome, _desc,
                                _lat, _long, _dist, v_ativo, Globals.v_IMEI, _base, "", "", _cont, _grupo,
                                Globals.v_imei_sol_pto.equals(Globals.v_IMEI) );

                        // For a grouped point, the same insert is repeated for each member.
                        // Members are found by joining contacts, groups and the group-contact
                        // relation on the upper-cased group name.
                        if (_grupo.length()>0){

                            SQLiteDatabase db = getBaseContext().openOrCreateDatabase("JIMI", Context.MODE_PRIVATE, null);

                            Cursor cUser = db.rawQuery("" +
                                    " SELECT C.NOM_APEL_USER_CJI, C.NOM_USER_CJI, C.DES_DIR_CJI,  " +
                                    " C.COD_IMEI_CJI, C.STA_AGRUD_CJI, C.COD_COL_02_RESV_CJI " +
                                    " FROM CAD_CONTATO_JIMI C, CAD_GRUPO_JIMI G, REL_GRUPO_CONTATO_JIMI R " +
                                    "WHERE UPPER(G.DES_GRU_CGJ) = ? " +
                                    " AND R.NUM_IDEN_RGJ = G.NUM_IDEN_CGJ " +
                                    " AND C.NOM_APEL_USER_CJI = R.NOM_APEL_USER_RGJ ",
                                    new String[]{ _grupo.toUpperCase( Locale.getDefault() ) });

                            // Each member's COD_IMEI_CJI becomes the requester IMEI of its copy,
                            // with the own-device flag set when it equals Globals.v_IMEI.
                            if (cUser!=null && cUser.moveToFirst()){

                                do {

                                    String v_imei_sol = cUser.getString(cUser.getColumnIndex("COD_IMEI_CJI"));

                                    Geral.inserirPonto(getBaseContext(), v_imei_sol, "", _nome, _desc,
                                            _lat, _long, _dist, v_ativo, Globals.v_IMEI, _base, "", "", _cont, _grupo,
                                            v_imei_sol.equals(Globals.v_IMEI) );


                                }while (   cUser.moveToNext() );

                            }

                            if (!cUser.isClosed()){
                                cUser.close();
                            }

                            if (db.isOpen()){
                                db.close();
                            }

                        }

                    }catch (Exception e){
                        Log.e("JIMI", "err016001.3-" + e.getMessage() );
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {

                    // The dialog is dismissed before the try and again inside it; finish() then
                    // closes the form.
                    progressDialog.dismiss();

                    try{

                        progressDialog.dismiss();

                        finish();

                    }catch (Exception e){
                        Log.e("JIMI", "err016001.4-" + e.getMessage() );
                    }

                    super.onPostExecute(result);
                }
            }.execute();

        }catch (Exception e){
            Log.e("JIMI", "err016003-" + e.getMessage());
        }
    }

    /**
     * Applies the form to an existing point. It leaves at once when nothing changed, refuses
     * foreign grouped points and points requested by another device, and otherwise runs the edit
     * in the background. Latitude and longitude are not among the values sent.
     */
    private void editarCercar(){

        try{

            String v_ativo = "";
            String v_base = "";
            String v_grupo = "";

            if ( chk_ativa.isChecked() ){
                v_ativo = "S";
            }else{
                v_ativo = "N";
            }

            if ( chk_base.isChecked() ){
                v_base = "S";
            }else{
                v_base = "N";
            }

            String v_dist,
                    v_nome,
                    v_desc,
                    v_cont;

            v_dist = edt_dist.getText().toString();
            v_desc = edt_desc.getText().toString();
            v_nome = edt_nome.getText().toString();

            v_cont  = edt_cont.getText().toString();
            v_grupo = edt_grupo.getText().toString();

            // Nothing changed only when distance, name, description, active flag, base flag,
            // contact and group all match the values captured in carregarDados.
            if (v_dist.equals(dist_old) &&
                    v_nome.equals(nome_old) &&
                    v_desc.equals(desc_old) &&
                    v_ativo.equals(ativ_old) &&
                    v_base.equals(base_old) &&
                    "".equals(cel_old) &&
                    v_cont.equals(cont_old) &&
                    v_grupo.equals(grupo_old) ){

                //nada foi alterado...sair...

                startActivity(new Intent(this, ListarPontosActivity.class));
                finish();

            }else{

                // A point owned by another device that carries a group cannot be edited here;
                // after the user confirms the message, the activity returns to the list.
                if (!Globals.v_imei_pto.equals(Globals.v_IMEI) && v_grupo.length() > 0) {

                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {

                                    case DialogInterface.BUTTON_POSITIVE:

                                        try{

                                            startActivity(new Intent(CriarPontoActivity.this, ListarPontosActivity.class));
                                            finish();

                                        }catch (Exception e){
                                            Log.e("JIMI", "err016002.1-" + e.getMessage());
                                        }
                                        break;

                                }
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(this);

                        builder.setMessage(getString(R.string.msg_cerca_pertence_grupo))
                                .setTitle(R.string.txt_informacao)
                                .setPositiveButton("OK", listener)
                                .setCancelable(false)
                                .show();

                }else{

                        // Only points whose requester IMEI is this device are edited; any other
                        // point gets the txt_msg_nao_edita message instead.
                        if (Globals.v_imei_sol_pto.equals(Globals.v_IMEI)){

                            final String _nome = v_nome;
                            final String _desc = v_desc;
                            final String _dist = v_dist;
                            final String _ativo= v_ativo;
                            final String _base = v_base;
                            final String _cont = v_cont;
                            final String _grupo= v_grupo;

                            new AsyncTask<Void, Object, Void>() {

                                @Override
                                protected void onPreExecute() {

                                    progressDialog = ProgressDialog.show(CriarPontoActivity.this , "", getString(R.string.txt_processando));

                                    progressDialog.setCancelable(true);

                                    super.onPreExecute();

                                }

                                @Override
                                protected Void doInBackground(Void... params) {

                                    try{

                                        // Edits the loaded point, identified by Globals.v_imei_pto
                                        // and Globals.v_cod_ponto. The flag says whether its
                                        // requester and owner IMEIs match.
                                        Geral.editarPonto(CriarPontoActivity.this, Globals.v_imei_pto,
                                                Globals.v_cod_ponto, Globals.v_imei_sol_pto, _nome, _desc,
                                                _dist, _ativo, _base, "", _cont, _grupo,
                                                Globals.v_imei_sol_pto.equals(Globals.v_imei_pto));

                                        // For a grouped point, the same values are then applied to
                                        // every non-deleted point in that group requested by this
                                        // device, found case-insensitively by group name.
                                        if (_grupo.length()>0){

                                            SQLiteDatabase db = getBaseContext().openOrCreateDatabase("JIMI", Context.MODE_PRIVATE, null);

                                            Cursor cUser = db.rawQuery("" +
                                                    " SELECT NUM_IDEN_PJI, COD_IMEI_PJI, COD_IMEI_SOL_PJI FROM HIS_PONTO_CONTATO_JIMI  " +
                                                    " WHERE COD_IMEI_SOL_PJI = ? " +
                                                    " AND UPPER(DES_GRU_PJI) = ? " +
                                                    " AND STA_ATV_PJI <> 'D' ",
                                                    new String[]{ Globals.v_IMEI, _grupo.toUpperCase() });

                                            if (cUser!=null && cUser.moveToFirst()){

                                                do {

                                                    String v_imei = cUser.getString(cUser.getColumnIndex("COD_IMEI_PJI"));
                                                    String v_num_iden = cUser.getString(cUser.getColumnIndex("NUM_IDEN_PJI"));

                                                    // Each matching row is edited under its own owner
                                                    // IMEI and NUM_IDEN_PJI, with the flag set when that
                                                    // owner is also the requester.
                                                    Geral.editarPonto(CriarPontoActivity.this, v_imei,
                                                            v_num_iden, Globals.v_imei_sol_pto, _nome, _desc,
                                                            _dist, _ativo, _base, "", _cont, _grupo,
                                                            Globals.v_imei_sol_pto.equals(v_imei));

                                                }while (   cUser.moveToNext() );

                                            }

                                            if (!cUser.isClosed()){
                                                cUser.close();
                                            }

                                            if (db.isOpen()){
                                                db.close();
                                            }

                                        }

                                    }catch (Exception e){
                                        Log.e("JIMI", "err016001.5-" + e.getMessage() );
                                    }

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {

                                    progressDialog.dismiss();

                                    try{

                                        progressDialog.dismiss();

                                        // After the background work, even a failed one, the dialog
                                        // is closed and the activity returns to the point list.
                                        startActivity(new Intent(CriarPontoActivity.this, ListarPontosActivity.class));
                                        finish();

                                    }catch (Exception e){
                                        Log.e("JIMI", "err016001.6-" + e.getMessage() );
                                    }

                                    super.onPostExecute(result);
                                }
                            }.execute();



                        }else{

                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    switch (which) {

                                        case DialogInterface.BUTTON_POSITIVE:

                                            try{

                                                startActivity(new Intent(CriarPontoActivity.this, ListarPontosActivity.class));
                                                finish();

                                            }catch (Exception e){
                                                Log.e("JIMI", "err016002.1-" + e.getMessage());
                                            }
                                            break;

                                    }
                                }
                            };

                            AlertDialog.Builder builder = new AlertDialog.Builder(this);

                            builder.setMessage(getString(R.string.txt_msg_nao_edita))
                                    .setTitle(R.string.txt_informacao)
                                    .setPositiveButton("OK", listener)
                                    .setCancelable(false)
                                    .show();

                        }

                }

            }

        }catch (Exception e){
            Log.e("JIMI", "err016003-" + e.getMessage());
        }

    }

    /**
     * On back, reopens the list only when the screen was launched from "CERCAS", then finishes.
     * super.onKeyDown still runs after finish().
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            try{

                if (v_telaExec.equals("CERCAS")){
                    startActivity(new Intent(this, ListarPontosActivity.class));
                }

                finish();

            }catch (Exception e){
                Log.e("JIMI", "err016004-" + e.getMessage());
            }

        }
        return super.onKeyDown(keyCode, event);
    }

}
