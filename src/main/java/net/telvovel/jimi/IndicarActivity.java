/*
 * Sends an invitation to the app by SMS to a phone number typed as an area code plus a number. The
 * custom message is loaded from SettingsHelper and saved back before each send, so the last text
 * used is offered next time. The area code field moves focus to the number field after two
 * characters, and the send button checks the number, sends the messages, clears the fields and
 * confirms with a dialog.
 */
package net.telvovel.jimi;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class IndicarActivity extends AppCompatActivity {

    private Button btnEnvia;
    private EditText txtDDD, txtFone, txtIndica;
    /**
     * Holds the area code and number joined together for the current send.
     */
    private String fone = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
            setContentView(R.layout.activity_indicar);

            btnEnvia = (Button) findViewById(R.id.ac_indicar_btnProximo);
            txtDDD = (EditText) findViewById(R.id.ac_indicar_txtDDD);
            txtFone = (EditText) findViewById(R.id.ac_indicar_txtFone);
            txtIndica = (EditText) findViewById(R.id.ac_indicar_txtTexto);
            String msgIndica = SettingsHelper.getMsgIndica(this);
            txtIndica.setText(msgIndica);

            txtDDD.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    // Jumps to the number field once the area code holds two characters, such as
                    // "11"; typing further characters requests focus again.
                    if (s.length() >= 2)
                        txtFone.requestFocus();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });

            btnEnvia.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // Both fields must be non-empty and together hold at least 8 characters:
                        // "11" plus "987654" passes, while "11" plus "98765" fails and shows the
                        // invalid-phone toast.
                        if (txtDDD.getText().toString().length() > 0 && txtFone.getText().toString().length() > 0
                                && txtDDD.getText().length() + txtFone.getText().length() >= 8) {
                            // The custom text is saved before sending, so it is kept even if a
                            // send throws.
                            SettingsHelper.saveMsgIndica(IndicarActivity.this, txtIndica.getText().toString());
                            fone = txtDDD.getText().toString() + txtFone.getText().toString();
                            // Sent as separate SMS messages in fixed order: the greeting, the
                            // store link, then the optional custom text (in parts when longer than
                            // one SMS).
                            sendSMS(fone, "Olá, estou utilizando o DJIMI, acesse o link para conhecer:");
                            sendSMS(fone, "https://play.google.com/store/apps/details?id=net.telvovel.jimi");
                            if (txtIndica.getText().toString().length() > 0)
                                sendSMS(fone, txtIndica.getText().toString());
                            // The fields are cleared only after every send has returned without an
                            // exception, and focus goes back to the area code for the next number.
                            txtDDD.setText("");
                            txtFone.setText("");
                            txtDDD.requestFocus();
                            new android.app.AlertDialog.Builder(IndicarActivity.this)
                                    .setMessage(getString(R.string.txt_indicado))
                                    .setPositiveButton("Ok", null)
                                    .show();
                        } else
                            Toast.makeText(IndicarActivity.this, getString(R.string.msg_telefone_invalido), Toast.LENGTH_LONG).show();
                    } catch (Exception ex) {
                        // An exception thrown by a later send leaves any earlier messages already
                        // sent.
                        Log.e("JIMI","err.3.001.01-" + ex.getMessage());
                        Toast.makeText(IndicarActivity.this, getString(R.string.txt_msg_falha_envio), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } catch (Exception e) {
            Log.e("JIMI","err.3.001-" + e.getMessage());
        }
    }

    //---sends an SMS message to another device---
    protected void sendSMS(String phoneNumber, String messageText)
    {
        // Numbers shorter than 8 digits or empty texts are skipped; the caller lets only numbers
        // of 8 digits or more through. A text longer than one SMS is sent in parts.
        if (phoneNumber.length() >= 8 && messageText.length() > 0) {
            SmsManager sms = SmsManager.getDefault();
            // No sent or delivery intents are passed, so the outcome of each part is not reported
            // back to this screen.
            sms.sendMultipartTextMessage(phoneNumber, null, sms.divideMessage(messageText), null, null);
        }
    }
}
