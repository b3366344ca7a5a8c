/*
 * Shows a swipeable pager with one page per stored contact whose nickname ends in GMAIL.COM,
 * leaving out the signed-in user, and can jump to a chosen contact. onCreate reads the chosen
 * contact from the extras. carregarContatos then fills arrContatos from the local SQLite table
 * and, in its finally block, ties CustomPagerAdapter and the pager to that list. Each page is an
 * OpcoesContatoFragment whose loadData is triggered here: for the first page after a short delay,
 * and for later pages when they are selected. A nickname picked from the search screen, or passed
 * in the extras, either scrolls to its page or, for a non-Gmail nickname, opens the message screen
 * and closes this one.
 */
package net.telvovel.jimi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class OpcoesContatoActivity extends AppCompatActivity {

    /**
     * Request code matched in onActivityResult to recognise the result of the contact search
     * screen.
     */
    private static final int PICK_CONTACT_OPTIONS = 0;
    /**
     * Extras of the contact the caller chose; apel_contato_sel decides in carregarContatos which
     * page is shown first.
     */
    String dir_contato_sel = "";
    String imei_contato_sel = "";
    String apel_contato_sel = "";
    String nome_contato_sel = "";
    /**
     * One map per contact with keys APELIDO, NOME, DIR and IMEI; the adapter receives this same
     * list object, so its order is the page order.
     */
    ArrayList<HashMap<String, String>> arrContatos;
    ViewPager mViewPager;
    CustomPagerAdapter mCustomPagerAdapter;
    int pos_contato;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.activity_opcoes_contato);

            // getExtras is null when the caller sent no extras, and the fields then keep their
            // empty defaults; with extras present but a key absent, getString yields null instead.
            Bundle bundle = this.getIntent().getExtras();
            if (bundle != null) {
                dir_contato_sel = bundle.getString("dir_contato");
                imei_contato_sel = bundle.getString("imei_contato");
                apel_contato_sel = bundle.getString("apel_contato");
                nome_contato_sel = bundle.getString("nome_contato");
            }

            Geral.gravarArquivoLog(this, "TELA", "Entrou na tela de opções do contato.");

            // carregarContatos builds the pager even when the query fails, because that setup sits
            // in its finally block.
            carregarContatos();
        } catch (Exception e) {
            Log.e("JIMI", "err.1.0550001-" + e.getMessage());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_opcoes_contato, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The search screen opens for a result in mode "P" with blank filters; the nickname it
        // returns arrives in onActivityResult.
        if (id == R.id.action_opcoes_contato_pesquisa) {
            Intent intentContatos = new Intent(this, ContatosActivity.class);
            intentContatos.putExtra("modo_uso", "P");
            intentContatos.putExtra("tipo", "");
            intentContatos.putExtra("chve", "");
            intentContatos.putExtra("grupo", "");
            startActivityForResult(intentContatos, PICK_CONTACT_OPTIONS);
        } else if (id == R.id.action_opcoes_contato_comprar) {
            Intent intentCompra = new Intent(this, CompraActivity.class);
            // Uses the page currently shown; with an empty contact list there is no page and the
            // purchase screen opens without a nickname, as from the main screen.
            if (!arrContatos.isEmpty())
                intentCompra.putExtra("apelido", arrContatos.get(mViewPager.getCurrentItem()).get("APELIDO").toString());
            startActivity(intentCompra);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // check that the result was ok
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case PICK_CONTACT_OPTIONS:
                    try {
                        // A null data intent or a missing extra makes this line throw; the catch
                        // below logs it and the page stays as it was.
                        String apelido = data.getStringExtra("returnedData").toString();
                        verOpcoesContato(apelido);
                    } catch (Exception e) {
                        Log.e("JIMI", "err.1.0550003-" + e.getMessage());
                    }
                    break;
            }
        }
    }

    /**
     * Sends a nickname either to the message screen or to its own page in the pager.
     */
    private void verOpcoesContato(String apelido) {
        try {
            if (!apelido.toUpperCase(Locale.getDefault()).contains("@GMAIL.COM")) {
                Globals.sVMsgTipo = "msg";
                Globals.sVMsgApel = apelido.toUpperCase(Locale.getDefault());

                Intent _intent_msgs = new Intent(this,
                        VisualizaMsgActivity.class);
                _intent_msgs.putExtra("tipo", "");
                _intent_msgs.putExtra("chve", "");
                _intent_msgs.putExtra("anexo", "");
                _intent_msgs.putExtra("telaExec", "");
                startActivity(_intent_msgs);
                // finish removes this screen from the back stack, so leaving the message screen
                // does not return to the contact pages.
                finish();
            } else {
                // Matching is exact and case-sensitive against the stored APELIDO; when no entry
                // matches, nothing happens.
                for (int i = 0; i < arrContatos.size(); i++) {
                    if (arrContatos.get(i).get("APELIDO").equals(apelido)) {
                        final int posicao = i;

                        // Posted 100 ms later instead of run at once. When called from
                        // carregarContatos, this lands after the first-page loadData that was
                        // posted there earlier with the same delay.
                        mViewPager.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mViewPager.setCurrentItem(posicao, true);
                                    mViewPager.requestFocus();
                                    // Moving to a different index fires onPageSelected, which is
                                    // what loads that page's content.
                                    mViewPager.getAdapter().notifyDataSetChanged();
                                } catch (Exception e) {
                                    Log.e("JIMI", "err.1.0550004.1-" + e.getMessage());
                                }
                            }
                        }, 100L);

                        break;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("JIMI", "err.1.0550004-" + e.getMessage());
        }
    }

    /**
     * Reads the contact list from the database, then builds the pager over it.
     */
    private void carregarContatos() {
        try {
            SQLiteDatabase sqlDBContato = getApplicationContext().openOrCreateDatabase("JIMI", Context.MODE_PRIVATE, null);
            arrContatos = new ArrayList<>();

            // LIKE is case-insensitive for ASCII in SQLite, so any letter case of gmail.com at the
            // end matches; ORDER BY sorts the pages by nickname.
            String sSqlContato = " SELECT * FROM CAD_CONTATO_JIMI WHERE STA_COL_03_RESV_CJI IS NULL" +
                    " AND NOM_APEL_USER_CJI LIKE '%GMAIL.COM' ORDER BY NOM_APEL_USER_CJI";

            Cursor crs = sqlDBContato.rawQuery(sSqlContato, null);

            if (crs != null && crs.moveToFirst()) {
                do {
                    // Drops the signed-in user's own row; the comparison is exact, so only a row
                    // stored with the same letter case as Globals.sUsuario is skipped.
                    if (!crs.getString(crs.getColumnIndex("NOM_APEL_USER_CJI")).equals(Globals.sUsuario)) {
                        HashMap<String, String> m_li = new HashMap<>();
                        m_li.put("APELIDO", crs.getString(crs.getColumnIndex("NOM_APEL_USER_CJI")));
                        // A null name becomes "" so that getItem's toString on NOME cannot fail;
                        // DIR and IMEI are stored as read and may be null.
                        m_li.put("NOME", (crs.getString(crs.getColumnIndex("NOM_USER_CJI")) == null) ? "" : crs.getString(crs.getColumnIndex("NOM_USER_CJI")));
                        m_li.put("DIR", crs.getString(crs.getColumnIndex("DES_DIR_CJI")));
                        m_li.put("IMEI", crs.getString(crs.getColumnIndex("COD_IMEI_CJI")));
                        arrContatos.add(m_li);
                    }
                } while (crs.moveToNext());
            }

            crs.close();
            sqlDBContato.close();
        } catch (Exception e) {
            Log.e("JIMI", "err.1.0550008-" + e.getMessage());
        } finally {
            try {
                mCustomPagerAdapter = new CustomPagerAdapter(getSupportFragmentManager(), this, arrContatos);
                mViewPager = (ViewPager) findViewById(R.id.opcoes_contato_pager);
                mViewPager.setAdapter(mCustomPagerAdapter);

                // ViewPager fires onPageSelected only on a page change, not for the page shown
                // first after setAdapter, so page 0 is loaded here explicitly after a delay.
                // instantiateItem returns the page's existing fragment or creates one through
                // getItem.
                mViewPager.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            OpcoesContatoFragment fragment = (OpcoesContatoFragment) mCustomPagerAdapter.instantiateItem(mViewPager, 0);
                            if (fragment != null) {
                                fragment.loadData();
                            }
                        } catch (Exception e) {
                            Log.e("JIMI", "err.1.0550008.2-" + e.getMessage());
                        }
                    }
                }, 100L);

                mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        try {
                            // Every selection calls loadData again, so returning to a page reloads
                            // its photo and repeats its server check.
                            OpcoesContatoFragment fragment = (OpcoesContatoFragment) mCustomPagerAdapter.instantiateItem(mViewPager, position);
                            if (fragment != null) {
                                fragment.loadData();
                            }
                        } catch (Exception e) {
                            Log.e("JIMI", "err.1.0550008.3-" + e.getMessage());
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });

                // A nickname passed in the extras takes the user straight to that contact's page,
                // or to the message screen for a non-Gmail nickname.
                if (apel_contato_sel.length() > 0) {
                    verOpcoesContato(apel_contato_sel);
                }
            } catch (Exception e) {
                Log.e("JIMI", "err.1.0550008.1-" + e.getMessage());
            }
        }
    }

    /**
     * Keeps the activity's list by reference, so a pager position is the same as the index into
     * arrContatos.
     */
    class CustomPagerAdapter extends FragmentPagerAdapter {
        Context mContext;
        ArrayList<HashMap<String, String>> _contatos;

        public CustomPagerAdapter(FragmentManager fm, Context _context, ArrayList<HashMap<String, String>> contatos) {
            super(fm);
            mContext = _context;
            _contatos = contatos;
        }

        @Override
        public Fragment getItem(int position) {
            try {
                Fragment fragment = new OpcoesContatoFragment();
                Bundle args = new Bundle();

                // Each field goes into the fragment's arguments, which OpcoesContatoFragment reads
                // in onCreateView; a null DIR or IMEI makes toString throw here.
                args.putString("APELIDO", _contatos.get(position).get("APELIDO").toString());
                args.putString("NOME", _contatos.get(position).get("NOME").toString());
                args.putString("DIR", _contatos.get(position).get("DIR").toString());
                args.putString("IMEI", _contatos.get(position).get("IMEI").toString());
                args.putInt("POSITION", position);
                fragment.setArguments(args);

                return fragment;
            } catch (Exception e) {
                Log.e("JIMI", "err.1.0550009-" + e.getMessage());

                // The fallback fragment has no arguments, so its onCreateView leaves the nickname
                // empty and its loadData does nothing.
                return new OpcoesContatoFragment();
            }
        }

        @Override
        public int getCount() {
            try {
                return _contatos.size();
            } catch (Exception e) {
                Log.e("JIMI", "err.1.0550010-" + e.getMessage());

                return 0;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            try {
                return _contatos.get(position).get("APELIDO").replace("@GMAIL.COM", "");
            } catch (Exception e) {
                Log.e("JIMI", "err.1.0550011-" + e.getMessage());

                return "";
            }
        }
    }
}
