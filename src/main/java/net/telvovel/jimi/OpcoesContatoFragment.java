/*
 * Fills one contact's page with photo, nickname, name and a seven-option grid whose location
 * options are greyed out and disabled unless a server check allows them. The pager's adapter puts
 * the contact's fields into arguments, which onCreateView copies into fields while it inflates
 * rootView; nothing more happens until the activity calls loadData. loadData runs
 * inicializaFragment, which binds the views, shows the photo and calls validaContato. That method
 * sends an HTTP form request off the main thread and records the permission through Geral;
 * onPostExecute then swaps the progress bar for the content and calls montarGrid. The views must
 * exist before loadData runs, since every step reads rootView or the views bound from it.
 */
package net.telvovel.jimi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Page showing one contact's photo, name and an option grid. Each instance holds its own page's
 * views, so a server check still running for one page updates only that page.
 */
public class OpcoesContatoFragment extends Fragment {

    private GridView androidGridView;
    private CharSequence[] gridViewString;
    /**
     * Set in onCreateView; inicializaFragment and montarGrid look up their views in it, so both
     * need onCreateView to have run first.
     */
    View rootView;
    private String _path = "";
    private Bitmap bitmap = null;
    private String imei_contato = "";
    private String nome_contato = "";
    private String dir_contato = "";
    private String apel_contato = "";
    private String apel_sel = "";
    /**
     * These hold fields 1 and 0 of the last server reply.
     */
    private String status_compra = "";
    private String status_autorizado = "";
    private ImageView imgFoto;
    private TextView txtApel;
    private TextView txtNome;
    private TextView txtPermissLocal;
    private TextView txtStatusCompra;
    private LinearLayout lnlContato;
    private ProgressBar prgContato;
    private static ImageButton btnTrajeto;
    private static ImageButton btnCerca;
    private static ImageButton btnPerfil;
    private static ImageButton btnVeloc;
    private static ImageButton btnRastreio;
    private static ImageButton btnMensagem;
    private static boolean m_iAmVisible = false;
    /**
     * Static, so all pages share one value; it reflects the most recent loadData call on any page.
     */
    private static boolean isViewShown = false;
    /**
     * Taken from the pager container in onCreateView; the background task and montarGrid use it
     * for settings and resources.
     */
    Context mContext;

    /**
     * Returns null for null input; otherwise returns the same icon tinted flat grey.
     */
    public static Drawable convertDrawableToGrayScale(Drawable drawable) {
        if (drawable == null)
            return null;

        try {
            // Convert any colorful drawable to a gray scale drawable.
            Drawable res = drawable.mutate();
            // mutate above gives this drawable its own state, so the filter does not tint other
            // drawables loaded from the same resource; SRC_IN keeps the icon's alpha shape and
            // paints every visible pixel grey.
            res.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);

            return res;
        } catch (Exception e) {
            Log.e("JIMI", "err0550007-" + e.getMessage());
            // On failure the original, coloured icon is returned.
            return drawable;
        }
    }

    /**
     * Sets the button's enabled state and gives it the resource icon, swapped for its grey version
     * when the button is disabled.
     */
    private void setImageButtonEnabled(Context ctx, boolean enabled, ImageButton item, int iconResId) {
        try {
            item.setEnabled(enabled);
            Drawable originalIcon = ctx.getResources().getDrawable(iconResId);
            Drawable icon = enabled ? originalIcon : convertDrawableToGrayScale(originalIcon);
            item.setImageDrawable(icon);
        } catch (Exception e) {
            Log.e("JIMI", "err0550006-" + e.getMessage());
        }
    }

    /**
     * Picks the same icon as setImageButtonEnabled without touching a button; on failure it
     * returns null, and montarGrid places that null in its icon list.
     */
    private Drawable convertGray(Context ctx, boolean enabled, int iconResId) {
        try {
            Drawable originalIcon = ctx.getResources().getDrawable(iconResId);
            Drawable icon = enabled ? originalIcon : convertDrawableToGrayScale(originalIcon);

            return icon;
        } catch (Exception e) {
            Log.e("JIMI", "err0550006-" + e.getMessage());

            return null;
        }
    }

    /**
     * Asks the server whether this contact's location options may be used, off the main thread,
     * and updates the page with the answer; inicializaFragment passes apel_contato as apelido.
     */
    public void validaContato(final String apelido) {
        try {
            final Context context = this.mContext;

            new AsyncTask<Void, Object, String[]>() {
                @Override
                protected void onPreExecute() {
                    // The content is hidden and the progress bar shown until onPostExecute
                    // reverses both.
                    lnlContato.setVisibility(View.GONE);
                    prgContato.setVisibility(View.VISIBLE);
                }

                @Override
                protected String[] doInBackground(Void... params) {
                    String sRetPHP = "";
                    try {
                        String _tipo_ver = SettingsHelper.getTipoUsu(mContext);
                        String _cod_ver = SettingsHelper.getCodTipoUsu(mContext);

                        // The request is one "#"-joined string: LBR, server directory, signed-in
                        // user, contact directory, nickname, user type and type code; a "#" inside
                        // any value would shift the fields after it.
                        String v_param = "LBR#" + Globals.v_dirServidor + "#" + Globals.sUsuario +
                                "#" + dir_contato.toString() +
                                "#" + apelido +
                                "#" + _tipo_ver +
                                "#" + _cod_ver;

                        RequestBody formBody = new FormEncodingBuilder()
                                .add("param", v_param)
                                .build();

                        sRetPHP = Geral.execPHP(mContext,
                                "https://www.servidor.example/servweb/android/djimi/", "ver_aut.php", formBody).toString();

                        // The reply is read as "#"-separated fields: "A#S#B" gives {"A","S","B"},
                        // and field 1 equal to "S" stores a granted permission for the nickname. A
                        // reply with no "#" has one field, so sAut[1] throws and the fallback
                        // below is returned.
                        String[] sAut = sRetPHP.split("\\#");

                        if (sAut[1].equals("S")) {
                            Geral.setStatusPermiss(context, apelido, true);
                        } else {
                            Geral.setStatusPermiss(context, apelido, false);
                        }

                        return sAut;
                    } catch (Exception e) {
                        Log.e("JIMI", "err0550005.1-" + e.getMessage());
                        // Java's split drops trailing empty strings, so "#" splits to an empty
                        // array; onPostExecute's first index then throws into its catch after the
                        // progress bar is hidden, and no grid is built.
                        return "#".split("\\#");
                    }
                }

                @Override
                protected void onPostExecute(String[] s) {
                    try {
                        lnlContato.setVisibility(View.VISIBLE);
                        prgContato.setVisibility(View.GONE);

                        // A first field of "TIMEOUT" shows the connection message and builds no
                        // grid.
                        if (s[0].equals("TIMEOUT")) {
                            txtPermissLocal.setVisibility(View.VISIBLE);
                            txtPermissLocal.setText("Não foi possível carregar, verifique sua conexão!");
                        } else {
                            SimpleDateFormat sDtHr = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                            SimpleDateFormat sDtHrString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                            status_compra = s[1];
                            status_autorizado = s[0];

                            // s[2] must exist: a two-field reply throws here before montarGrid
                            // runs. The parse is tried only for exactly 19 characters, the length
                            // of a yyyy-MM-dd HH:mm:ss value, and a value of that length that does
                            // not match the pattern also throws.
                            if (s[2].length() == 19)
                                sDtHr.format(sDtHrString.parse(s[2]));

                            // "S" gives a fully enabled grid; any other value greys out the four
                            // location options and shows the no-permission text.
                            if (s[1].equals("S")) {
                                txtPermissLocal.setVisibility(View.GONE);
                                montarGrid(true);
                            } else {
                                montarGrid(false);
                                txtPermissLocal.setVisibility(View.VISIBLE);
                                txtPermissLocal.setText("Sem permissão de localização");
                                txtStatusCompra.setText("");
                            }
                        }
                    } catch (Exception e) {
                        Log.e("JIMI", "err0550005.2-" + e.getMessage());
                    }

                    super.onPostExecute(s);
                }
            }.execute();
        } catch (Exception e) {
            Log.e("JIMI", "err0550005-" + e.getMessage());
        }
    }

    /**
     * Builds three parallel lists in one order: profile, message, route, tracking, fence, speed,
     * help. Index i of each list describes grid cell i, so a new entry must go at the same
     * position in all three. Entries 2 to 5 follow _compra, and the rest are always active.
     */
    private void montarGrid(boolean _compra) {
        try {
            List<Drawable> iconList = new ArrayList<>();
            List<CharSequence> titleList = new ArrayList<>();
            List<Boolean> enabledList = new ArrayList<>();

            iconList.add(getResources().getDrawable(R.drawable.ic_perfil_azul));
            iconList.add(getResources().getDrawable(R.drawable.ic_mensagem_azul));
            iconList.add(convertGray(mContext, _compra, R.drawable.ic_trajeto_azul));
            iconList.add(convertGray(mContext, _compra, R.drawable.ic_rastreio_azul));
            iconList.add(convertGray(mContext, _compra, R.drawable.ic_cerca_azul));
            iconList.add(convertGray(mContext, _compra, R.drawable.ic_veloc_azul));
            iconList.add(getResources().getDrawable(R.drawable.ic_ajuda_azul));

            titleList.add(getString(R.string.txt_perfil));
            titleList.add(getString(R.string.txt_mensagem));
            titleList.add(getString(R.string.txt_rastrear));
            titleList.add(getString(R.string.txt_rastrear_contato));
            titleList.add(getString(R.string.txt_criar_cerca));
            titleList.add(getString(R.string.txt_velocidade_contato));
            titleList.add(getString(R.string.txt_ajuda));

            enabledList.add(true);
            enabledList.add(true);
            enabledList.add(_compra);
            enabledList.add(_compra);
            enabledList.add(_compra);
            enabledList.add(_compra);
            enabledList.add(true);

            Drawable[] icons = iconList.toArray(new Drawable[iconList.size()]);
            gridViewString = titleList.toArray(new CharSequence[titleList.size()]);
            Boolean[] enabled = enabledList.toArray(new Boolean[enabledList.size()]);

            // Contact fields go to the grid adapter in the order nickname, name, directory, IMEI.
            String[] arrContato = {apel_contato, nome_contato, dir_contato, imei_contato};

            CustomGridViewActivityOpcoes adapterViewAndroid = new CustomGridViewActivityOpcoes(mContext, gridViewString, icons, enabled, arrContato);
            androidGridView = (GridView) rootView.findViewById(R.id.frag_opcoes_grid_view);
            androidGridView.setAdapter(adapterViewAndroid);
        } catch (Exception e) {
            Log.e("JIMI", "err0050008-" + e.getMessage());
        }
    }

    /**
     * The framework needs a public no-argument constructor to re-create the fragment; the data
     * arrive through setArguments instead.
     */
    public OpcoesContatoFragment() {
    }

    /**
     * Called on every loadData, so each call looks the views up again, reloads the photo and
     * repeats the server request.
     */
    private void inicializaFragment() {
        try {
            txtApel = (TextView) rootView.findViewById(R.id.frag_opcoes_contato_apelido);
            txtNome = (TextView) rootView.findViewById(R.id.frag_opcoes_contato_nome);
            imgFoto = (ImageView) rootView.findViewById(R.id.frag_opcoes_contato_foto);
            txtStatusCompra = (TextView) rootView.findViewById(R.id.frag_opcoes_status_compra);
            txtPermissLocal = (TextView) rootView.findViewById(R.id.frag_opcoes_permiss_local);
            lnlContato = (LinearLayout) rootView.findViewById(R.id.frag_lnl_contato);
            prgContato = (ProgressBar) rootView.findViewById(R.id.frag_prg_contato);

            // Both status texts are hidden and the content replaced by the progress bar until
            // validaContato's reply arrives.
            txtStatusCompra.setVisibility(View.GONE);
            txtPermissLocal.setVisibility(View.GONE);
            lnlContato.setVisibility(View.GONE);
            prgContato.setVisibility(View.VISIBLE);

            // The nickname is shown without a trailing "@GMAIL.COM"; the replace is
            // case-sensitive.
            txtApel.setText(apel_contato.replace("@GMAIL.COM", ""));
            txtNome.setText(nome_contato);

            // Each contact has its own photo folder: Globals._path + ".telvovel/jimi/" + nickname
            // + "/".
            _path = Globals._path + ".telvovel/jimi/" + apel_contato + "/";

            String sFile = Geral.verificaImg(_path, apel_contato);

            // A result of "N" selects the bundled default picture; any other result is taken as a
            // file name in that folder and decoded with the sizes 60 and 100.
            if (!sFile.equals("N")) {
                bitmap = Geral.decodeSampledBitmapFromFile(new File(_path + sFile), 60, 100);
            } else {
                bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.amigo);
            }
            imgFoto.setImageBitmap(bitmap);

            validaContato(apel_contato);
        } catch (Exception e) {
            Log.e("JIMI", "err0550013-" + e.getMessage());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_opcoes_contato, container, false);

        try {
            // container is the pager when the adapter adds this fragment; a null container or
            // missing arguments throws into the catch and leaves apel_contato empty, so loadData
            // then does nothing.
            mContext = container.getContext();
            Bundle args = getArguments();
            imei_contato = args.getString("IMEI");
            nome_contato = args.getString("NOME");
            dir_contato = args.getString("DIR");
            apel_contato = args.getString("APELIDO");
        } catch (Exception e) {
            Log.e("JIMI", "err0550012-" + e.getMessage());
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Called by the activity when the page is first shown or selected; an empty nickname means the
     * arguments were never read, so the views are left untouched.
     */
    public void loadData() {
        try {
            if (apel_contato.length() > 0) {
                inicializaFragment();

                isViewShown = true;
            } else {
                isViewShown = false;
            }
        } catch (Exception e) {
            Log.e("JIMI", "err0550013-" + e.getMessage());
        }
    }
}
