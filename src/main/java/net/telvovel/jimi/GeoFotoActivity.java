/*
 * Shows a grid of the photos recorded at one coordinate. onCreate splits the params extra on #,
 * installs the click handler and calls carregarGaleria. carregarGaleria queries
 * HIS_COORDENADA_JIMI in a database named by ident and date for file names at the given latitude
 * and longitude. Each existing file under the external .telvovel/geomidia folder is loaded as a
 * bitmap and added to the grid. Tapping a cell, or having exactly one photo, opens the file in an
 * external image viewer.
 */
package net.telvovel.jimi;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.io.File;
import java.util.ArrayList;

public class GeoFotoActivity extends AppCompatActivity {

    ProgressDialog    progressDialog;
    private GridView           gridView;
    private GeoFotoGridViewAdapter gridAdapter;
    /**
     * Filled by carregarGaleria in query order and read by both the grid adapter and the one-photo
     * shortcut.
     */
    ArrayList<GeoFotoItem> imageItems;

    String imei ="";
    String latitude;
    String longitude;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_geo_foto);

            // Checa parâmetros de inicialização
            String[] arrPar = null;

            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                String parametros = extras.getString("params");
                // params is expected as x#ident#data#lat#lng, and field 0 is not read. Without
                // extras, arrPar stays null and the next line throws; the catch logs it and the
                // grid is never filled.
                arrPar = parametros.split("#");
            }

            String identImg = arrPar[1];
            String dataFoto = arrPar[2];
            String latitude = arrPar[3];
            String longitude = arrPar[4];

            // Percorrer HIS_COORDENADA_JIMI conforme identificador e busca imagens do banco para mostrar
            gridView = (GridView) findViewById(R.id.geo_foto_gridView);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    GeoFotoItem item = (GeoFotoItem) parent.getItemAtPosition(position);

                    File fileImg = new File(item.getFileName());
                    // Geral.getUriForFile turns the cell's stored path into a Uri, and the
                    // read-permission flag lets the viewer app open it.
                    Uri pathuri = Geral.getUriForFile(GeoFotoActivity.this, fileImg);

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(pathuri, "image/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);
                }
            });

            // Carregar imagens
            carregarGaleria(identImg,dataFoto,latitude,longitude);

        } catch (Exception ex) {
            Log.e("JIMI","err048001-" + ex.getMessage());
        }
    }

    private void carregarGaleria(String ident, String data,String lat,String lng) {
        SQLiteDatabase db = null;

        String fileName = "";

        try
        {
            // The name joins ident and data with slashes removed, e.g. ident X and data ab/cd open
            // RST_X_abcd. A missing file is created empty, and then the query fails and is logged.
            db = this.openOrCreateDatabase("RST_" + ident + "_" + data.replace("/",""), MODE_PRIVATE, null);
            String stSqlH = " SELECT NOM_ARQ_HRJ FROM HIS_COORDENADA_JIMI " +
                    " WHERE   NUM_COORD_LAT_HRJ   = ?" +
                    "   AND   NUM_COORD_LONG_HRJ  = ?" +
                    "   AND   NOM_ARQ_HRJ IS NOT NULL " +
                    " ORDER BY NUM_IDEN_HRJ";
            // Latitude and longitude are bound as string arguments to the two placeholders, in
            // that order.
            Cursor cursor = db.rawQuery(stSqlH, new String[] { lat, lng });

            if (cursor != null) {
                // Cria conteudo
                imageItems = new ArrayList<GeoFotoItem>();

                // The cursor starts at position -1, so the first pass moves to the first row; for
                // an empty result isAfterLast is already true and the loop is skipped.
                while (!cursor.isAfterLast()) {

                    if (cursor.getPosition() == -1)
                        cursor.moveToFirst();

                    fileName = cursor.getString(cursor.getColumnIndex("NOM_ARQ_HRJ"));
                    fileName = Environment.getExternalStorageDirectory().getPath() + "/.telvovel/geomidia/" + fileName;

                    File arquivo = new File(fileName);
                    // Rows whose file is missing are skipped, so the grid can have fewer cells
                    // than the query returned rows.
                    if (arquivo.exists()) {
                        String nomArq = arquivo.getName();
                        nomArq = nomArq.replace(ident + "_","").replace(".jpg","");
                        // After ident_ and .jpg are removed, the first eight characters are
                        // dropped and the next six are shown as xx:xx:xx, e.g. dddddddd123045
                        // gives 12:30:45. Shorter names throw, which ends the whole load.
                        nomArq = nomArq.substring(8,10) + ":" + nomArq.substring(10,12) + ":" + nomArq.substring(12,14);

                        Bitmap bitmap = BitmapFactory.decodeFile(arquivo.getAbsolutePath());
                        imageItems.add(new GeoFotoItem(bitmap, nomArq,fileName));
                    }
                    cursor.moveToNext();
                }
            }

            // Mostra o conteudo
            gridAdapter = new GeoFotoGridViewAdapter(this,R.layout.activity_geo_foto_itens,imageItems);
            gridView.setAdapter(gridAdapter);

        }catch(Exception e){
            if (db != null) {
                db.close();
            }
            Log.e("JIMI","err048002-" + e.getMessage());
        }finally{
            if (db != null) {

                db.close();
            }

            // Com uma imagem, abre direto no visualizador
            if (gridAdapter != null && gridAdapter.getCount() == 1) {
                File arquivo = new File(imageItems.get(0).getFileName());
                Uri pathuri = Geral.getUriForFile(this, arquivo);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(pathuri, "image/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                startActivity(intent);
                finish();
            }
        }
    }
}
