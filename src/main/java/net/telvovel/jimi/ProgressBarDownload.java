/*
 * Wraps a horizontal ProgressDialog that shows a download's progress. initialize must run before
 * any other method, because every other method uses the dialog it creates. Only the message can be
 * changed from a background thread; the other setters act on the dialog directly.
 */
package net.telvovel.jimi;

import android.app.Activity;
import android.app.ProgressDialog;

// Diálogo de progresso de download (bytes recebidos / total).
public class ProgressBarDownload {

    private final Activity activity;
    private final String titulo;
    private final String mensagem;
    private ProgressDialog dialogo;

    public ProgressBarDownload(Activity activity, String titulo, String mensagem) {
        this.activity = activity;
        this.titulo = titulo;
        this.mensagem = mensagem;
    }

    public void initialize() {
        dialogo = new ProgressDialog(activity);
        dialogo.setTitle(titulo);
        dialogo.setMessage(mensagem);
        dialogo.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // A null format hides the "progress/max" numbers beside the bar, leaving only the
        // percentage.
        dialogo.setProgressNumberFormat(null);
    }

    public void setCancelable(boolean cancelavel) {
        dialogo.setCancelable(cancelavel);
    }

    public void show() {
        dialogo.show();
    }

    public void dismiss() {
        // The isShowing check lets dismiss be called when the dialog was never shown or is already
        // closed.
        if (dialogo.isShowing()) dialogo.dismiss();
    }

    // Pode ser chamado fora da thread de UI
    public void setProgressDescricao(final String descricao) {
        // The change is posted to the UI thread because views may only be updated there.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                dialogo.setMessage(descricao);
            }
        });
    }

    public void setMax(int max) {
        dialogo.setMax(max);
    }

    public void setValueProgress(int valor) {
        dialogo.setProgress(valor);
    }
}
