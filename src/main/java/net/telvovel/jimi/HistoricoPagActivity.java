package net.telvovel.jimi;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;

// Histórico de pagamentos: o app só guarda o estado da assinatura (SettingsHelper PAGO).
public class HistoricoPagActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_historico_pag);
            Geral.gravarArquivoLog(this, "TELA", "Entrou na tela de histórico de pagamentos");
            setTitle("Histórico de pagamentos");

            String item = SettingsHelper.getAssinatura(this) ? "Assinatura DJIMI ativa" : "Nenhum pagamento";
            ListView lstPag = (ListView) findViewById(R.id.historico_pag_lstPag);
            lstPag.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new String[]{item}));
        } catch (Exception e) {
            Log.e("JIMI", "err061001-" + e.getMessage());
        }
    }
}
