package net.telvovel.jimi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.squareup.okhttp.FormEncodingBuilder;

import java.util.Map;
import java.util.TreeMap;

// Baixa do servidor o trajeto de um aparelho num dia para RST_<imei>_<ddMMyyyy>.HIS_COORDENADA_JIMI.
// execute(imei, dir, "dd/MM/yyyy", hora inicial "HHmmss", "S" = consulta o servidor | "N" = só o banco local)
public class DownloadTrajeto extends AsyncTask<String, Void, Void> {

    private final Context context;
    private DownloadTrajetoInterface callback;

    public DownloadTrajeto(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setCallback(DownloadTrajetoInterface callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(String... p) {
        if (!"S".equals(p[4])) return null;
        SQLiteDatabase db = null;
        try {
            String data = p[2].replace("/", "");
            String r = Geral.execPHP(context, "https://www.servidor.example/servweb/android/djimi/", "baixa_trajeto.php",
                    new FormEncodingBuilder().add("CHAVE", "LBR").add("imei", Geral.nullEmpty(p[0]))
                            .add("dir", Geral.nullEmpty(p[1])).add("data", data).add("hora", p[3]).build()).toString();
            if (!r.startsWith("OK#")) return null;
            String[] linhas = new String(Base64.decode(r.substring(3)), "UTF-8").split("\n");

            // Pontos locais e do servidor, sem repetição e em ordem de hora (NUM_IDEN_HRJ é a ordem de leitura)
            db = Geral.abrirBancoTrajeto(context, p[0], data);
            TreeMap<String, String[]> pontos = new TreeMap<String, String[]>();
            Cursor c = db.rawQuery("SELECT DTA_INC_HRJ, NUM_COORD_LAT_HRJ, NUM_COORD_LONG_HRJ, VLR_VELOC_HRJ FROM HIS_COORDENADA_JIMI WHERE NOM_ARQ_HRJ IS NULL", null);
            while (c.moveToNext())
                pontos.put(c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2), new String[]{c.getString(0), c.getString(1), c.getString(2), c.getString(3)});
            c.close();

            db.beginTransaction();
            try {
                for (String l : linhas) {
                    String[] f = l.trim().split("\\|", -1);
                    if (f.length < 6) continue;
                    if (f[4].equals("-")) {
                        pontos.put(f[0] + "|" + f[1] + "|" + f[2], f);
                    } else if (DatabaseUtils.queryNumEntries(db, "HIS_COORDENADA_JIMI", "NOM_ARQ_HRJ = ?", new String[]{f[4]}) == 0) {
                        db.insert("HIS_COORDENADA_JIMI", null, linha(f, f[4], f[5]));
                    }
                }
                db.delete("HIS_COORDENADA_JIMI", "NOM_ARQ_HRJ IS NULL", null);
                for (Map.Entry<String, String[]> e : pontos.entrySet())
                    db.insert("HIS_COORDENADA_JIMI", null, linha(e.getValue(), null, null));
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            Log.e("JIMI", "err070001-" + e.getMessage());
        } finally {
            if (db != null) db.close();
        }
        return null;
    }

    private static ContentValues linha(String[] f, String arq, String sta) {
        ContentValues cv = new ContentValues();
        cv.put("DTA_INC_HRJ", f[0]);
        cv.put("NUM_COORD_LAT_HRJ", f[1]);
        cv.put("NUM_COORD_LONG_HRJ", f[2]);
        cv.put("VLR_VELOC_HRJ", f[3]);
        cv.put("NOM_ARQ_HRJ", arq);
        cv.put("STA_ARQ_HRJ", sta);
        return cv;
    }

    @Override
    protected void onPostExecute(Void v) {
        if (callback != null) callback.onPostDownloadTrajeto();
    }
}
