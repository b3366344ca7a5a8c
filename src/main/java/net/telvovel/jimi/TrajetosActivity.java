/*
 * Lists the route days of a contact, or of the user, as swipeable tabs with one TrajetosFragment
 * per day. onCreate reads the intent extras. When origem is "msg" it downloads a single route
 * through DownloadTrajeto and forwards to MapaTrajetoActivity; otherwise it builds the list
 * directly, or first asks the server in validaContato whether the contact may be viewed.
 * updateDisplay runs carregarLista off the UI thread to fill the shared listaRegistros from local
 * database names and, when online, from the server's day list, then wires adapter, tabs and page
 * listener and selects the requested or last day. Fields set in onCreate are read later by the
 * adapter and both background tasks.
 */
package net.telvovel.jimi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Identity fields below are written once in onCreate and then read by the background tasks, the
 * adapter and the forwarding callback, so they must be set before updateDisplay or validaContato
 * runs.
 */
public class TrajetosActivity extends AppCompatActivity {
    private Context _context;
    /**
     * Shared by both AsyncTasks: each onPreExecute replaces it with a new dialog and the matching
     * onPostExecute dismisses it.
     */
    ProgressDialog progressDialog;
    CustomPagerAdapter mCustomPagerAdapter;
    ViewPager mViewPager;
    PagerSlidingTabStrip tabs;
    HashMap<String, String> map;
    /**
     * Set by carregarLista: true when there is no connection or the server answers TIMEOUT or SEM,
     * in which case the tabs come from local databases alone.
     */
    private boolean offline = false;
    /**
     * Empty defaults let the length and equals checks below run when an extra is absent;
     * dir_contato and imei_contato are assigned straight from the extras and can therefore become
     * null.
     */
    private String contato = "";
    private String nome = "";
    private String dir_contato = "";
    private String imei_contato = "";
    private String data_traj = "";
    private String origem = "";
    /**
     * One map per tab with keys INFO (a dd/MM/yyyy day), TIPO ("L" when a local database exists
     * for that day, "R" otherwise) and COMP ("S" or "N"); cleared and refilled by carregarLista on
     * a worker thread, then read on the UI thread and by the adapter.
     */
    ArrayList<HashMap<String, String>> listaRegistros = new ArrayList<HashMap<String, String>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_trajetos);

            Geral.gravarArquivoLog(this, "TELA", "Entrou na tela de trajetos");

            TextView tvwContato = (TextView) findViewById(R.id.trajetos_tvwContato);
            // Both labels stay hidden unless a non-empty contato extra arrives below.
            tvwContato.setVisibility(View.GONE);
            TextView tvwNome = (TextView) findViewById(R.id.trajetos_tvwNome);
            tvwNome.setVisibility(View.GONE);

            _context = this;

            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // A blank contato means the user's own routes; nome is copied without a check and
                // may be null.
                if ((extras.getString("contato") != null) && (extras.getString("contato").length() > 0)) {
                    tvwContato.setVisibility(View.VISIBLE);
                    tvwContato.setText(extras.getString("contato"));
                    contato = extras.getString("contato");
                    tvwNome.setVisibility(View.VISIBLE);
                    tvwNome.setText(extras.getString("nome"));
                    nome = extras.getString("nome");
                }
                if ((extras.getString("origem") != null) && (extras.getString("origem").length() > 0)) {
                    origem = extras.getString("origem");
                }
                if ((extras.getString("data") != null) && (extras.getString("data").length() > 0)) {
                    data_traj = extras.getString("data");
                }
                dir_contato = extras.getString("dir_contato");
                imei_contato = extras.getString("imei_contato");
            }
            // origem can only be "msg" when extras was non-null, so the extras reads inside this
            // branch do not hit a null Bundle.
            if (origem.equals("msg")) {
                if (!Geral.internetConnection(this))
                    Toast.makeText(this, R.string.txt_msg_semconexao, Toast.LENGTH_LONG).show();
                else {
                    String hora_ini = extras.getString("hora_ini");
                    String hora_fim = extras.getString("hora_fim");

                    // Runs once the download finishes: it hands the same contact, day and hour
                    // window to the map screen and finishes this activity so it does not remain in
                    // the back stack.
                    DownloadTrajetoInterface downloadTrajetoInterface = new DownloadTrajetoInterface() {
                        public void onPostDownloadTrajeto() {
                            Intent intent = new Intent(TrajetosActivity.this, MapaTrajetoActivity.class);
                            intent.putExtra("origem", origem);
                            intent.putExtra("contato", contato);
                            intent.putExtra("nome", nome);
                            intent.putExtra("data", data_traj);
                            intent.putExtra("hora_ini", hora_ini);
                            intent.putExtra("hora_fim", hora_fim);
                            intent.putExtra("imei_contato", imei_contato);
                            intent.putExtra("dir_contato", dir_contato);
                            intent.putExtra("paradas", listaRegistros);
                            TrajetosActivity.this.startActivity(intent);
                            TrajetosActivity.this.finish();
                        }
                    };

                    DownloadTrajeto dt = new DownloadTrajeto(TrajetosActivity.this);
                    dt.setCallback(downloadTrajetoInterface);
                    // Positional arguments: the order imei, directory, day and the two constants
                    // must match what DownloadTrajeto reads.
                    dt.execute(imei_contato, dir_contato, data_traj, "000000", "S");
                }
            } else {
                // Empty contato shows the user's own list with key PESSOAL_PG; a contact first
                // goes through the permission check in validaContato.
                if (contato.length() <= 0) {
                    updateDisplay("PESSOAL_PG");
                } else
                    validaContato(contato);
            }
        } catch (Exception e) {
            // Any setup failure is only logged, leaving the screen in whatever state it reached.
            Log.e("JIMI", "err011006-" + e.getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * chave is handed to carregarLista, where PESSOAL_PG and CONTATO_PG mark every day COMP "S"
     * and any other key derives COMP from the day's age.
     */
    private void updateDisplay(final String chave) {
        new AsyncTask<Void, Object, Void>() {
            @Override
            protected void onPreExecute() {
                TrajetosActivity.this.progressDialog = ProgressDialog.show(TrajetosActivity.this, "", getString(R.string.txt_prog_info));
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Runs on the worker thread, so listaRegistros and offline are written here
                    // before onPostExecute reads them on the UI thread.
                    carregarLista(chave);
                } catch (Exception e) {
                    Log.e("JIMI", "err011006.1-" + e.getMessage());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void arg) {
                try {
                    TrajetosActivity.this.progressDialog.dismiss();
                    // With an empty list no adapter is set and the pager stays blank, though the
                    // progress dialog is still dismissed.
                    if ((listaRegistros != null) && (listaRegistros.size() > 0)) {
                        mCustomPagerAdapter = new CustomPagerAdapter(getSupportFragmentManager(), _context, listaRegistros);
                        if (mCustomPagerAdapter != null) {
                            mViewPager = (ViewPager) findViewById(R.id.trajetos_pager);
                            mViewPager.setAdapter(mCustomPagerAdapter);

                            // Converts 4 dp to pixels for the current screen, e.g. 8 px at a
                            // density of 2.0.
                            int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());

                            mViewPager.setPageMargin(pageMargin);
                            tabs = (PagerSlidingTabStrip) findViewById(R.id.trajetos_pager_title_strip);
                            tabs.setViewPager(mViewPager);
                            final int color = Color.parseColor("#229CDC");
                            tabs.setIndicatorColor(color);
                            tabs.setIndicatorHeight(8);
                            tabs.notifyDataSetChanged();

                            // Page 0 is loaded explicitly because onPageSelected does not fire for
                            // the page shown first; instantiateItem returns the fragment the
                            // adapter already holds for that position or creates it through
                            // getItem.
                            mViewPager.postDelayed(new Runnable() {
                                public void run() {
                                    try {
                                        int pos = 0;
                                        TrajetosFragment primaryItem = (TrajetosFragment) mCustomPagerAdapter.instantiateItem(mViewPager, pos);
                                        if (primaryItem != null) {
                                            primaryItem.loadData();
                                        }
                                    } catch (Exception e) {
                                        Log.e("JIMI", "err011006.2-" + e.getMessage());
                                    }
                                }
                            }, 100);

                            // Each selection loads the chosen page's data, including when a page
                            // already loaded is shown again.
                            mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                                public void onPageScrollStateChanged(int arg0) {
                                }

                                public void onPageScrolled(int arg0, float arg1, int arg2) {
                                }

                                public void onPageSelected(int position) {
                                    try {
                                        TrajetosFragment primaryItem = (TrajetosFragment) mCustomPagerAdapter.instantiateItem(mViewPager, position);
                                        if (primaryItem != null) {
                                            primaryItem.loadData();
                                        }
                                    } catch (Exception e) {
                                        Log.e("JIMI", "err011006.3-" + e.getMessage());
                                    }
                                }
                            });
                            // With a requested day, the first tab whose INFO equals it is selected
                            // after the delay; when no tab matches, the pager remains on page 0.
                            if (data_traj.length() > 0) {
                                for (int i = 0; i < listaRegistros.size(); i++) {
                                    HashMap<String, String> hm = listaRegistros.get(i);
                                    if (hm.get("INFO").equals(data_traj)) {
                                        final int p = i;
                                        mViewPager.postDelayed(new Runnable() {
                                            public void run() {
                                                try {
                                                    mViewPager.setCurrentItem(p, true);
                                                    mViewPager.requestFocus();
                                                    mViewPager.getAdapter().notifyDataSetChanged();
                                                } catch (Exception e) {
                                                    Log.e("JIMI", "err011006.4-" + e.getMessage());
                                                }
                                            }
                                        }, 100);
                                        break;
                                    }
                                }
                            } else {
                                // Without a requested day the last tab is selected: offline that
                                // is the newest local day after the ascending date sort, online it
                                // is the first entry the server sent, because carregarLista walks
                                // the server list backwards.
                                final int p = listaRegistros.size() - 1;
                                mViewPager.postDelayed(new Runnable() {
                                    public void run() {
                                        try {
                                            mViewPager.setCurrentItem(p, true);
                                            mViewPager.requestFocus();
                                            mViewPager.getAdapter().notifyDataSetChanged();
                                        } catch (Exception e) {
                                            Log.e("JIMI", "err011006.5-" + e.getMessage());
                                        }
                                    }
                                }, 100);
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("JIMI", "err011006.6-" + e.getMessage());
                }
                super.onPostExecute(arg);
            }
        }.execute();
    }

    /**
     * Builds one TrajetosFragment per list entry, passing the day plus the activity's identity
     * fields as arguments; FragmentPagerAdapter keeps created fragments in the FragmentManager, so
     * getItem is called only for positions without one.
     */
    class CustomPagerAdapter extends FragmentPagerAdapter {
        Context mContext;
        /**
         * Holds the same list object as listaRegistros, so later refills by carregarLista change
         * what this adapter reports.
         */
        ArrayList<HashMap<String, String>> _datas;

        public CustomPagerAdapter(FragmentManager supportFragmentManager, Context context, ArrayList<HashMap<String, String>> dados) {
            super(supportFragmentManager);
            this.mContext = context;
            this._datas = dados;
        }

        public Fragment getItem(int i) {
            try {
                Fragment f = new TrajetosFragment();
                Bundle bundle = new Bundle();
                // A missing INFO, TIPO or COMP key makes toString throw, and the catch below then
                // returns a fragment with no arguments.
                bundle.putString("INFO", _datas.get(i).get("INFO").toString());
                bundle.putString("TIPO", _datas.get(i).get("TIPO").toString());
                bundle.putString("COMP", _datas.get(i).get("COMP").toString());
                // Identity values are read at the moment the fragment is first created, not when
                // the adapter is built.
                bundle.putString("IMEI", imei_contato);
                bundle.putString("DIR", dir_contato);
                bundle.putString("CONTATO", contato);
                bundle.putString("NOME", nome);
                bundle.putInt("POSITION", i);
                f.setArguments(bundle);
                return f;
            } catch (Exception e) {
                Log.e("JIMI", "err011010-" + e.getMessage());
                return new TrajetosFragment();
            }
        }

        @Override
        public int getCount() {
            try {
                return _datas.size();
            } catch (Exception e) {
                Log.e("JIMI", "err011011-" + e.getMessage());
                // Zero pages when the list cannot be read.
                return 0;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            try {
                // The tab label is the day string itself; an empty label is used if the entry
                // cannot be read.
                return _datas.get(position).get("INFO").toString();
            } catch (Exception e) {
                Log.e("JIMI", "err011012-" + e.getMessage());
                return "";
            }
        }
    }

    /**
     * Fills listaRegistros for the chosen key: local days come from database file names, the
     * online list comes from the server, and each day is tagged by whether a local copy exists.
     */
    private void carregarLista(String chave) {
        try {
            // 30 is the fallback; a non-blank pref_qtd_dias replaces it and is sent to the server
            // as text without being parsed.
            String qtd_dias = "30";
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TrajetosActivity.this);

            String ultcm = prefs.getString("pref_qtd_dias", "30");
            if ((ultcm != null) && (ultcm.trim().length() > 0))
                qtd_dias = ultcm;

            int i = 0;

            String[] databasesNames = _context.databaseList();
            // The alphabetical sort of names does not order the days by date; the comparator below
            // re-sorts them.
            Arrays.sort(databasesNames);

            List<String> databases = new ArrayList<String>();

            // Local databases are named RST_<imei>_<ddMMyyyy>
            for (String db : databasesNames) {
                // Matches names containing "RST_<imei>_" and skips journal files; the last 8
                // characters are split 2/2/4, so a suffix 12345678 becomes 12/34/5678.
                if ((db.contains("RST_" + imei_contato + "_")) && (!db.contains("journal"))) {
                    String dt = db.substring(db.length() - 8, db.length());
                    String d = dt.substring(0, 2) + "/" + dt.substring(2, 4) + "/" + dt.substring(4, 8);
                    databases.add(d);
                }
            }

            // Orders days ascending by parsing each as dd/MM/yyyy; if either string fails to
            // parse, plain string comparison decides that pair.
            Collections.sort(databases, new Comparator<String>() {
                public int compare(String s1, String s2) {
                    SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
                    int c = 0;
                    try {
                        Date date1 = format.parse(s1);
                        Date date2 = format.parse(s2);
                        c = date1.compareTo(date2);
                    } catch (Exception e) {
                        e.printStackTrace();
                        c = s1.compareTo(s2);
                    }
                    return c;
                }
            });

            String[] rotas = null;
            // Cleared before refilling so repeated calls do not duplicate tabs.
            listaRegistros.clear();

            offline = false;

            if (!Geral.internetConnection(this))
                offline = true;
            else {
                String dt = "";
                // The placeholders are replaced into "LBR#h#d#d2#qtd": h is P when dir_contato
                // equals Globals.v_dirServidor and C otherwise, d2 is empty, giving two adjacent
                // separators, and qtd is the day count; the result is Base64-encoded and posted as
                // field "params".
                String param = "LBR#`h`#`d`#`d2`#`qtd`";
                param = param.replace("`h`", (dir_contato.equals(Globals.v_dirServidor)) ? "P" : "C");
                param = param.replace("`d`", dir_contato);
                param = param.replace("`d2`", dt);
                param = param.replace("`qtd`", qtd_dias);
                byte[] bytesParams = param.getBytes();
                String base64Params = Base64.encodeBytes(bytesParams, 2);

                RequestBody formBody = new FormEncodingBuilder().add("params", Geral.nullEmpty(base64Params)).build();
                String response = Geral.execPHP(this, "https://www.servidor-rastreio.example/servweb/android/djimi/", "trajeto_filtro.php", formBody).toString();

                // The reply is split on #: TIMEOUT or SEM switch to offline mode, and OK means the
                // second field is Base64 that decodes to the #-separated list of days replacing
                // rotas.
                rotas = response.split("\\#");
                if (rotas[0].equals("TIMEOUT"))
                    offline = true;
                else if (rotas[0].equals("SEM"))
                    offline = true;
                else if (rotas[0].equals("OK")) {
                    byte[] decodedBytes = Base64.decode(rotas[1]);
                    String decodedDados = new String(decodedBytes);
                    rotas = decodedDados.split("\\#");
                }
            }
            // Offline: every local day is listed in ascending order, all marked TIPO L and COMP S.
            if (offline) {
                // Without the server list, show only the days stored locally
                int startPoint = databases.size() - 1;
                for (i = 0; i <= startPoint; i++) {
                    map = new HashMap<String, String>();
                    map.put("INFO", databases.get(i));
                    map.put("TIPO", "L");
                    map.put("COMP", "S");
                    listaRegistros.add(map);
                }
            } else {
                boolean temp = false;
                int count = rotas.length;
                int count2 = databases.size();
                int j = 0;
                // Walks the server list from last to first and, for each day, searches the local
                // days linearly; e.g. server days a#b with only b stored locally yields tabs b (L)
                // then a (R).
                for (i = count - 1; i >= 0; i--) {
                    temp = false;
                    for (j = 0; j < count2; j++) {
                        if (databases.get(j).equals(rotas[i])) {
                            temp = true;
                            break;
                        }
                    }
                    // Both known keys mark every entry COMP S regardless of the day's age.
                    if (chave.equals("CONTATO_PG") || (chave.equals("PESSOAL_PG"))) {
                        map = new HashMap<String, String>();
                        map.put("INFO", rotas[i]);
                        if (temp)
                            map.put("TIPO", "L");
                        else
                            map.put("TIPO", "R");
                        map.put("COMP", "S");
                        listaRegistros.add(map);
                    } else {
                        map = new HashMap<String, String>();

                        map.put("INFO", rotas[i]);
                        if (temp)
                            map.put("TIPO", "L");
                        else
                            map.put("TIPO", "R");

                        // COMP is derived from the day's age: whole days between now and the
                        // parsed day, by integer division by 86,400,000 ms, below 3 give S, e.g.
                        // 2.5 days gives 2 and S, while 3 days gives N.
                        Date dataHoje = new Date();
                        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

                        Date data = null;
                        try {
                            data = formatter.parse(rotas[i]);
                            long diasEntreDatas = (dataHoje.getTime() - data.getTime()) / (1000 * 60 * 60 * 24);
                            // Narrows the long day count to Integer through its decimal string.
                            Integer diasComp = Integer.parseInt(String.valueOf(diasEntreDatas));
                            if (diasComp < 3)
                                map.put("COMP", "S");
                            else
                                map.put("COMP", "N");
                        } catch (Exception e) {
                        }
                        // If the day fails to parse, the map is added without a COMP key, and
                        // getItem then falls back to an argument-less fragment for that tab.
                        listaRegistros.add(map);
                    }
                }
            }
        } catch (Exception e) {
            // A failure is only logged; entries added before it stay in listaRegistros and are
            // shown.
            Log.e("JIMI", "err011007-" + e.getMessage());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_filtro_rastreio_data, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The help item opens AjudaActivity with doc "trajeto.php"; every other item is left to
        // the superclass.
        if (id == R.id.action_filtro_rastreio_data_ajuda) {
            try {
                Intent intent = new Intent(this, AjudaActivity.class);
                intent.putExtra("doc", "trajeto.php");
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Log.e("JIMI", "err011006.2-" + e.getMessage());
                return false;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void validaContato(final String pDir) {
        try {
            if (!pDir.contains("@GMAIL.COM")) {
                Globals.v_dir_contato = "";
                updateDisplay("CONTATO_PG");
            } else {
                final Context context = this;
                new AsyncTask<Void, Object, String[]>() {
                    @Override
                    protected void onPreExecute() {
                        TrajetosActivity.this.progressDialog = ProgressDialog.show(TrajetosActivity.this, "", getString(R.string.txt_processando), false);
                        super.onPreExecute();
                    }

                    @Override
                    protected String[] doInBackground(Void... params) {
                        try {
                            String tipo_usu = SettingsHelper.getTipoUsu(TrajetosActivity.this);
                            String cod_tipo_usu = SettingsHelper.getCodTipoUsu(TrajetosActivity.this);

                            // Fills "LBR#h#u#d#d2#d3#s" with the server directory, user,
                            // dir_contato, the checked contact pDir, user type and its code;
                            // unlike carregarLista it is sent unencoded as field "param".
                            String param = "LBR#`h`#`u`#`d`#`d2`#`d3`#`s`";
                            param = param.replace("`h`", String.valueOf(Globals.v_dirServidor));
                            param = param.replace("`u`", String.valueOf(Globals.sUsuario));
                            param = param.replace("`d`", dir_contato);
                            param = param.replace("`d2`", pDir);
                            param = param.replace("`d3`", String.valueOf(tipo_usu));
                            param = param.replace("`s`", String.valueOf(cod_tipo_usu));
                            RequestBody formBody = new FormEncodingBuilder().add("param", param).build();

                            String response = Geral.execPHP(TrajetosActivity.this, "https://www.servidor-rastreio.example/servweb/android/djimi/", "ver_aut.php", formBody).toString();
                            // The second field S or N is stored for pDir through
                            // Geral.setStatusPermiss; a reply without a second field throws and
                            // lands in the catch below.
                            String[] dados = response.split("\\#");
                            if (dados[1].equals("S"))
                                Geral.setStatusPermiss(context, pDir, true);
                            else if (dados[1].equals("N"))
                                Geral.setStatusPermiss(context, pDir, false);
                            return dados;
                        } catch (Exception e) {
                            Log.e("JIMI", "err011009.1-" + e.getMessage());
                            // "#".split("\\#") yields an empty array because trailing empty
                            // strings are dropped, so onPostExecute sees no status and shows the
                            // failure dialog.
                            return "#".split("\\#");
                        }
                    }

                    @Override
                    protected void onPostExecute(String[] dados) {
                        TrajetosActivity.this.progressDialog.dismiss();
                        // Fewer than two fields gives an empty status, which falls through to the
                        // failure branch.
                        String status = (dados.length > 1) ? dados[1] : "";
                        // S loads the contact's list; N and any other status show a non-cancelable
                        // dialog whose OK button finishes the activity, so there is no other way
                        // past it.
                        if (status.equals("S")) {
                            // contato is non-empty here because validaContato is only reached from
                            // onCreate when contato has a value, and pDir is that same string.
                            if (contato.length() > 0) {
                                Globals.v_dir_contato = "";
                                updateDisplay("CONTATO_PG");
                            }
                        } else if (status.equals("N")) {
                            if (contato.length() > 0) {
                                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        TrajetosActivity.this.finish();
                                    }
                                };
                                AlertDialog.Builder builder = new AlertDialog.Builder(TrajetosActivity.this);
                                builder.setMessage(getString(R.string.txt_msg_sem_convite)).setTitle(R.string.txt_informacao).setCancelable(false).setPositiveButton("OK", dialogClickListener).show();
                            }
                        } else {
                            if (contato.length() > 0) {
                                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        TrajetosActivity.this.finish();
                                    }
                                };
                                AlertDialog.Builder builder = new AlertDialog.Builder(TrajetosActivity.this);
                                builder.setMessage(getString(R.string.txt_msg_falha)).setTitle(R.string.txt_informacao).setCancelable(false).setPositiveButton("OK", dialogClickListener).show();
                            }
                        }
                        super.onPostExecute(dados);
                    }
                }.execute();
            }
        } catch (Exception e) {
            Log.e("JIMI", "err011009-" + e.getMessage());
        }
    }
}
