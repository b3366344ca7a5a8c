package net.telvovel.jimi;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

/**
 * Grade de opções de um contato (OpcoesContatoFragment): perfil, mensagem, trajetos, rastreio,
 * cerca, velocidade, ajuda, nessa ordem. Células desabilitadas ficam esmaecidas e sem clique;
 * o clique das demais é tratado aqui.
 */
public class CustomGridViewActivityOpcoes extends BaseAdapter {
    private Context mContext;
    private final CharSequence[] titulos;
    private final Drawable[] icones;
    private final Boolean[] habilitado;
    // conta, nome, dir, imei
    private final String[] contato;

    public CustomGridViewActivityOpcoes(Context context, CharSequence[] titulos, Drawable[] icones, Boolean[] habilitado, String[] contato) {
        mContext = context;
        this.titulos = titulos;
        this.icones = icones;
        this.habilitado = habilitado;
        this.contato = contato;
    }

    @Override
    public int getCount() {
        return titulos.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return habilitado[position];
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = LayoutInflater.from(mContext).inflate(R.layout.gridview_layout, parent, false);
        }
        ((TextView) v.findViewById(R.id.android_gridview_text)).setText(titulos[position]);
        ((ImageView) v.findViewById(R.id.android_gridview_image)).setImageDrawable(icones[position]);

        boolean ativo = isEnabled(position);
        v.setAlpha(ativo ? 1f : 0.4f);
        v.setOnClickListener(ativo ? new View.OnClickListener() {
            public void onClick(View view) {
                abrirOpcao(position);
            }
        } : null);
        v.setClickable(ativo);
        return v;
    }

    private void abrirOpcao(int position) {
        try {
            Intent it;
            switch (position) {
                case 0: // Perfil
                    Globals.sContatoPerfil = contato[0];
                    it = new Intent(mContext, PerfilContatoActivity.class);
                    it.putExtra("novo_contato", "N");
                    it.putExtra("tela_opcoes", true);
                    break;
                case 1: // Mensagem
                    Globals.sVMsgTipo = "msg";
                    Globals.sVMsgApel = contato[0].toUpperCase(Locale.getDefault());
                    it = new Intent(mContext, VisualizaMsgActivity.class);
                    it.putExtra("tipo", "");
                    it.putExtra("chve", "");
                    it.putExtra("anexo", "");
                    it.putExtra("telaExec", "");
                    break;
                case 2: // Trajetos
                    it = new Intent(mContext, TrajetosActivity.class);
                    it.putExtra("contato", contato[0]);
                    it.putExtra("nome", contato[1]);
                    it.putExtra("dir_contato", contato[2]);
                    it.putExtra("imei_contato", contato[3]);
                    break;
                case 3: // Rastrear contato
                    it = new Intent(mContext, MapaRastreioActivity.class);
                    it.putExtra("contato", contato[0]);
                    it.putExtra("dir", contato[2]);
                    it.putExtra("imei", contato[3]);
                    break;
                case 4: // Criar cerca
                    it = new Intent(mContext, MapaPontoActivity.class);
                    it.putExtra("contato", contato[0]);
                    it.putExtra("nome", contato[1]);
                    it.putExtra("dir", contato[2]);
                    it.putExtra("imei", contato[3]);
                    it.putExtra("local", false);
                    break;
                case 5: // Velocidade
                    it = new Intent(mContext, VelocidadeActivity.class);
                    it.putExtra("apel_contato", contato[0]);
                    it.putExtra("nome_contato", contato[1]);
                    it.putExtra("dir_contato", contato[2]);
                    it.putExtra("imei_contato", contato[3]);
                    break;
                default: // Ajuda
                    it = new Intent(mContext, AjudaActivity.class);
                    it.putExtra("doc", "opcoes_contato.php");
            }
            mContext.startActivity(it);
        } catch (Exception e) {
            Log.e("JIMI", "err0550010-" + e.getMessage());
        }
    }
}
