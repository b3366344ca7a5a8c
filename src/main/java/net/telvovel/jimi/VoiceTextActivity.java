/*
 * Listens for one spoken phrase and hands it back to the caller, while also listing saved
 * addresses that can be returned as a route target or saved as a fence point. onCreate stops early
 * with a toast when speech recognition or a recognition service is missing; otherwise it fills the
 * list from SettingsHelper.getEnderecos and starts recognition through initSpeech. Partial results
 * update the title text, and the final result goes into "returnedData" with RESULT_OK before the
 * activity finishes. On a recognition error the mic button reappears so the user can run
 * initSpeech again. Tapping a list row opens a two-choice dialog built by menuOpcoes and handled
 * by eventosMenu.
 */
package net.telvovel.jimi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.github.zagum.speechrecognitionview.RecognitionProgressView;
import com.github.zagum.speechrecognitionview.adapters.RecognitionListenerAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class VoiceTextActivity extends AppCompatActivity {
    private ListView lstEnderecos;
    private ImageButton btnMic;
    private TextView tvwTexto;
    private SpeechRecognizer speech;
    final int GO_TO_SPEAK = 0;
    private SimpleAdapter saEnderecos;
    /**
     * Rows are maps read by the keys ENDERECO, LAT and LNG.
     */
    private ArrayList arrEnderecos;
    /**
     * Colors and maximum bar heights in dp for the five bars of the recognition animation, paired
     * by index.
     */
    int[] colors = {
            Color.parseColor("#3063A5"),
            Color.parseColor("#4682B4"),
            Color.parseColor("#62B1F6"),
            Color.parseColor("#3063A5"),
            Color.parseColor("#4682B4")
    };
    int[] heights = {60, 76, 58, 80, 55};
    /**
     * Prompt text shown at start and restored on each retry.
     */
    String titulo = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_voicetext);

            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                titulo = extras.getString("titulo");
            }

            // Both early returns leave the screen open with no list and no recognition running.
            if (!SpeechRecognizer.isRecognitionAvailable(this)) {
                Toast.makeText(getBaseContext(), "Serviço de reconhecimento de voz não disponível neste dispositivo!", Toast.LENGTH_LONG).show();
                return;
            }

            // Second check: at least one installed service must answer the recognition service
            // interface.
            Intent checkRecognizerIntent = new Intent(RecognitionService.SERVICE_INTERFACE);
            List<ResolveInfo> resolveInfos = getPackageManager().queryIntentServices(checkRecognizerIntent, 0);
            if (resolveInfos.size() <= 0) {
                Toast.makeText(getBaseContext(), "Não foi selecionado nenhum serviço de voz, verifique suas configurações no Android em 'Idioma e Texto' > 'Entrada de Texto por Voz', e escolha uma opção!", Toast.LENGTH_LONG).show();
                return;
            }

            tvwTexto = (TextView) findViewById(R.id.voicetext_tvwTexto);
            btnMic = (ImageButton) findViewById(R.id.voicetext_btnmic);
            // Hidden while listening; only onError shows it again.
            btnMic.setVisibility(View.GONE);

            tvwTexto.setText(titulo);

            lstEnderecos = (ListView) findViewById(R.id.voicetext_lstEnderecos);
            arrEnderecos = new ArrayList();
            // The empty list created above is replaced; a null result falls back to an empty list
            // so the adapter always has data.
            arrEnderecos = SettingsHelper.getEnderecos(VoiceTextActivity.this);
            if (arrEnderecos == null)
                arrEnderecos = new ArrayList();

            try {
                saEnderecos = new SimpleAdapter(this, arrEnderecos, R.layout.activity_voice_hist_itens,
                        new String[]{"ENDERECO"},
                        new int[]{R.id.itens_voice_hist_txtEndereco}) {

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View vi = super.getView(position, convertView, parent);

                        try {
                            //Guarda a posição no Tag para recuperar o item clicado
                            LinearLayout linearLayout = (LinearLayout) vi.findViewById(R.id.itens_voice_hist_lnlEndereco);
                            linearLayout.setTag(position);
                            linearLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View vi) {
                                    try {
                                        // The tag is parsed back to an int to fetch the row's map
                                        // from the adapter.
                                        HashMap<String, String> item = (HashMap<String, String>) saEnderecos.getItem(Integer.parseInt(vi.getTag().toString()));
                                        menuOpcoes(item, Integer.parseInt(vi.getTag().toString()));
                                    } catch (Exception e) {
                                        Log.e("JIMI", "err057001.4-" + e.getMessage());
                                    }

                                }
                            });

                        } catch (Exception e) {
                            Log.e("JIMI", "err057001.3-" + e.getMessage());
                        }

                        return vi;
                    }
                };
            } finally {
                lstEnderecos.setAdapter(saEnderecos);
                saEnderecos.notifyDataSetChanged();
            }

            btnMic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // A retry hides the button, restores the prompt and builds a fresh
                        // recognizer.
                        btnMic.setVisibility(View.GONE);
                        tvwTexto.setText(titulo);
                        initSpeech();
                    } catch (Exception e) {
                        Log.e("JIMI", "err057001.2-" + e.getMessage());
                    }
                }
            });

            initSpeech();

        } catch (Exception e) {
            Log.e("JIMI", "err057001-" + e.getMessage());
        }
    }

    /**
     * Shows the first hypothesis; when end is true it also returns that text to the caller and
     * closes the screen.
     */
    private void showResults(Bundle bundle, boolean end) {
        try {
            ArrayList<String> data = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (data.size() > 0) {
                tvwTexto.setText(data.get(0));
            }

            if (end) {
                // The launching intent is reused as the result, so the extras the caller sent,
                // such as titulo, travel back with it.
                Intent returnIntent = getIntent();
                returnIntent.putExtra("returnedData", data.get(0));
                setResult(RESULT_OK, returnIntent);

                finish();
            }
        } catch (Exception e) {
            Log.e("JIMI", "err057002-" + e.getMessage());
        }
    }

    /**
     * Destroys any previous recognizer first so only one listens at a time, then starts a
     * free-form session that reports partial results and at most one final result.
     */
    private void initSpeech() {
        try {
            if (speech != null) {
                speech.destroy();
            }
            speech = SpeechRecognizer.createSpeechRecognizer(this);
            final Intent speechRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            // One result means data.get(0) in showResults is the only hypothesis.
            speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getPackageName());
            // Without this flag onPartialResults would not be called and the title text would only
            // change at the end.
            speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);

            final RecognitionProgressView recognitionProgressView = (RecognitionProgressView) findViewById(R.id.recognition_view);
            // Recognition events reach the adapter below through the progress view, which is tied
            // to this recognizer.
            recognitionProgressView.setSpeechRecognizer(speech);
            recognitionProgressView.setVisibility(View.VISIBLE);
            recognitionProgressView.setRecognitionListener(new RecognitionListenerAdapter() {
                @Override
                public void onResults(Bundle results) {
                    showResults(results, true);
                }

                @Override
                public void onPartialResults(Bundle results) {
                    showResults(results, false);
                }

                @Override
                public void onError(int error) {
                    try {
                        // On any error listening stops, the mic button and a not-recognized
                        // message appear, and the animation is stopped and hidden.
                        speech.stopListening();
                        btnMic.setVisibility(View.VISIBLE);
                        tvwTexto.setText(getString(R.string.txt_voz_nao_reconhece));

                        recognitionProgressView.stop();
                        recognitionProgressView.setVisibility(View.GONE);

                    } catch (Exception e) {
                        Log.e("JIMI", "err057001.1-" + e.getMessage());
                    }
                }
            });

            recognitionProgressView.setColors(colors);
            recognitionProgressView.setBarMaxHeightsInDp(heights);
            // The animation starts before listening so the bars are already moving when the first
            // sound arrives.
            recognitionProgressView.play();

            speech.startListening(speechRecognizerIntent);

        } catch (Exception e) {
            Log.e("JIMI", "err057003-" + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        // Releases the recognizer so it does not outlive the activity.
        try {
            if (speech != null) {
                speech.destroy();

            }
        } catch (Exception e) {
            Log.e("JIMI", "err057004-" + e.getMessage());
        }
        super.onDestroy();
    }

    /**
     * Offers two fixed actions, view route and create fence, for the tapped row; pos is passed
     * through so the handler can fetch the row again.
     */
    private void menuOpcoes(HashMap<String, String> item, int pos) {
        List listaItens = new ArrayList<>();
        listaItens.add(getString(R.string.txt_ver_rota));
        listaItens.add(getString(R.string.txt_criar_cerca));

        CharSequence[] cs = (CharSequence[]) listaItens.toArray(new CharSequence[listaItens.size()]);
        eventosMenu(item.get("ENDERECO").toUpperCase(Locale.getDefault()), cs, pos);
    }

    /**
     * Chooses the action by comparing the chosen label with the string resources, not by its
     * index.
     */
    private void eventosMenu(String nome, final CharSequence[] itensAux, final int pos) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.txt_oq_fazer));

        builder.setItems(itensAux, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The 'which' argument contains the index position
                // of the selected item

                if (itensAux[which].equals(getString(R.string.txt_ver_rota))) {
                    try {
                        HashMap<String, String> item = (HashMap<String, String>) saEnderecos.getItem(pos);
                        // Missing keys become empty strings rather than null extras.
                        String lat = item.get("LAT") == null ? "" : item.get("LAT");
                        String lng = item.get("LNG") == null ? "" : item.get("LNG");
                        String endereco = item.get("ENDERECO") == null ? "" : item.get("ENDERECO");

                        Intent returnIntent = getIntent();
                        returnIntent.putExtra("returnedData", "");
                        returnIntent.putExtra("endereco", endereco);
                        returnIntent.putExtra("latitude", lat);
                        returnIntent.putExtra("longitude", lng);
                        setResult(RESULT_OK, returnIntent);

                        finish();

                    } catch (Exception e) {
                        Log.e("JIMI", "err057005.1-" + e.getMessage());
                    }
                } else if (itensAux[which].equals(getString(R.string.txt_criar_cerca))) {
                    try {
                        HashMap<String, String> item = (HashMap<String, String>) saEnderecos.getItem(pos);
                        String endereco = item.get("ENDERECO") == null ? "" : item.get("ENDERECO");
                        String lat = item.get("LAT") == null ? "" : item.get("LAT");
                        String lng = item.get("LNG") == null ? "" : item.get("LNG");

                        // Pattern gives two-digit day, month, year in four digits, hour in 1 to
                        // 24, minute and second, so each fence name carries the moment it was
                        // created.
                        CharSequence dt = DateFormat.format("ddMMyyyykkmmss", new Date());

                        // Saves a fence point under the own IMEI with the row's address and
                        // coordinates; the screen stays open and only a toast confirms it.
                        Geral.inserirPonto(VoiceTextActivity.this, Globals.v_IMEI, "", "Rota:" + dt.toString(),
                                endereco, lat, lng, "100", "S",
                                Globals.v_IMEI, "N", "", "", "", "", true);

                        Toast.makeText(VoiceTextActivity.this, getString(R.string.msg_nova_rota_cerca), Toast.LENGTH_LONG).show();

                    } catch (Exception e) {
                        Log.e("JIMI", "err057005.2-" + e.getMessage());
                    }

                } else if (itensAux[which].equals(getString(R.string.txt_ver_rota))) {
                }
            }
        });

        AlertDialog alert1 = builder.create();
        // The dialog is shown only when there are options; menuOpcoes always passes two.
        if (itensAux.length > 0)
            alert1.show();

    }
}
