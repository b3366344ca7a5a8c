/*
 * Lists the places within 500 km of a position passed in the starting intent. They are read from a
 * pipe-separated text file on external storage, which is downloaded as a zip and unzipped first
 * when it is absent. onCreate either starts DownloadTask, whose onPostExecute calls
 * carregaDados(0) once the download finished and the folder exists, or calls carregaDados
 * directly. carregaDados parses the file off the UI thread into the municipios list of string
 * maps, and its onPostExecute has setItensList wrap that list in a SimpleAdapter that the search
 * box filters. Tapping a row opens a two-choice dialog that launches navigation or
 * MapaRotaActivity for that place, and the options menu switches between distance order and file
 * order by reloading the file.
 */
package net.telvovel.jimi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class CidadesProximasActivity extends AppCompatActivity {
    /**
     * Rows shown in the list, one map per place in range, with string values under MUN_AUX, MUN,
     * UF, LAT, LNG, ALT, DIST, DIST_FMT and ANG. Every carregaDados run rebuilds it, and the
     * adapter and the timeline logic in getView read it.
     */
    private ArrayList<HashMap<String, String>> municipios;
    /**
     * Null until the first load finishes, which is why the search watcher checks it before
     * filtering.
     */
    private SimpleAdapter saCidades;
    /**
     * Static, so it is shared by every instance of the activity; it holds the busy dialog of the
     * latest carregaDados run, which that run's onPostExecute dismisses.
     */
    private static ProgressDialog progressDialog;
    /**
     * Current position in degrees, the origin of every distance and bearing and of the route
     * started from the row dialog. These are boxed Doubles that stay null unless the intent
     * carries extras.
     */
    private Double lat_atu, lng_atu;
    private ListView lstCidades;
    private EditText edtPesquisa;

    /**
     * Full path of the place file, set in onCreate before either loading path runs.
     */
    private String municipio_BR = "";

    CharSequence[] csLista = null;

    /**
     * True while the list is in distance order; the menu handler reads it to pick the order of the
     * next load.
     */
    private boolean ordDistancia = true;

    /**
     * Zip archive fetched when the place file is absent; its last path segment becomes the local
     * zip name.
     */
    private static String file_url = "https://www.downloads.example/servweb/android/djimi/BR_Localidades.zip";
    /**
     * Download dialog, configured by iniciaDownload and then shown, updated and dismissed by
     * DownloadTask's callbacks.
     */
    private ProgressDialog mProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.activity_cidades_proximas);

            Geral.gravarArquivoLog(this, "TELA", "Entrou na tela de cidades próximas");

            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // Bundle.getDouble returns 0.0 for a missing key, so extras without "lat" or "lng"
                // give a coordinate of 0.0.
                lat_atu = extras.getDouble("lat");
                lng_atu = extras.getDouble("lng");
            }

            lstCidades = (ListView) this.findViewById(R.id.cidades_proximas_lstCidades);
            edtPesquisa = (EditText) this.findViewById(R.id.cidades_proximas_txtTexto);

            // The text file is expected in the same .telvovel folder that the zip is downloaded to
            // and unzipped into.
            municipio_BR = Environment.getExternalStorageDirectory().getPath() + "/.telvovel/" + "BR_Localidades.txt";
            File fltexto = new File(municipio_BR);
             // A missing file starts the download, whose success path loads the data itself; an
             // existing file is loaded at once in distance order (option 0).
             if (!fltexto.exists()) {
                 //download do arquivo zip
                 iniciaDownload(file_url);
             } else {
                 carregaDados(0);
             }

            edtPesquisa.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                // Spaces are stripped from the query so it can still match MUN_AUX, which holds
                // multi-word names with their spaces removed; SimpleAdapter's filter tests the
                // query against the values bound to the row views.
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // When user changed the Text; the list has no adapter until the first load ends
                    if (saCidades != null)
                        saCidades.getFilter().filter(s.toString().replace(" ", ""));
                }
            });

            ordDistancia = true;

        } catch (Exception e) {
            // Any failure during setup is only logged, and the activity stays open with whatever
            // was set up before the error.
            Log.e("JIMI", "err059001-" + e.getMessage());
        }
    }

    /**
     * vOpcoes 0 sorts the rows by ascending distance; any other value keeps the order of the
     * file's lines. Each call starts a new AsyncTask and rereads the whole file.
     */
    private void carregaDados(int vOpcoes) {
        try {
            new AsyncTask<Void, Object, String>() {
                @Override
                protected void onPreExecute() {
                    // The indeterminate dialog is shown on the UI thread before the background
                    // parsing begins.
                    progressDialog = ProgressDialog.show(CidadesProximasActivity.this, "", getString(R.string.txt_processando), true);
                    super.onPreExecute();
                }

                @Override
                protected String doInBackground(Void... voids) {
                    try {
                        BufferedReader reader = null;
                        File file = new File(municipio_BR);
                        StringBuilder text = new StringBuilder();
                        // The list is replaced at the start so a reload never appends to old rows;
                        // if reading fails midway, the rows parsed so far are what setItensList
                        // shows.
                        municipios = new ArrayList<HashMap<String, String>>();

                        String line;
                        reader = new BufferedReader(new FileReader(file));

                        HashMap<String, String> map;
                        String[] cPartes;
                        float[] results = new float[1];

                        while ((line = reader.readLine()) != null) {
                            line = line.trim();
                            // Fields are split on '|': 1 is the URL-encoded name, 2 the
                            // URL-encoded state, 3 and 4 latitude and longitude in decimal
                            // degrees, 5 the altitude, and field 0 is unused. A line with fewer
                            // than six fields or a non-numeric value throws and ends the whole
                            // load with "ERRO".
                            cPartes = line.split("\\|");
                            // distanceBetween writes the distance in meters into results[0]; the
                            // same one-element array is reused for every line.
                            Location.distanceBetween(lat_atu, lng_atu, Double.parseDouble(cPartes[3]), Double.parseDouble(cPartes[4]), results);
                            float meters = results[0];
                            // Meters to kilometers, e.g. 123456.7 m becomes 123.4567 km.
                            Double AUX_distancia = meters / 1000d;
                            Double AUX_angulo = angleFromCoordinate(lat_atu, lng_atu, Double.parseDouble(cPartes[3]), Double.parseDouble(cPartes[4]));

                            Double altitude = Double.parseDouble(cPartes[5].trim());

                            //Montagem do objeto para a lista
                            if (meters <= 500000) {
                                map = new HashMap<String, String>();

                                // The space test runs on the raw field before decoding. Only names
                                // containing a space get a MUN_AUX value, the decoded name with
                                // every space removed, so "Nova Vila" gives "NovaVila".
                                if (cPartes[1].trim().indexOf(" ") != -1) {
                                    map.put("MUN_AUX", URLDecoder.decode(cPartes[1].trim(), "UTF-8").replace(" ", ""));
                                } else {
                                    map.put("MUN_AUX", "");
                                }

                                map.put("MUN", URLDecoder.decode(cPartes[1].trim(), "UTF-8"));
                                map.put("UF", URLDecoder.decode(cPartes[2].trim(), "UTF-8"));
                                map.put("LAT", cPartes[3].trim());
                                map.put("LNG", cPartes[4].trim());
                                // intValue truncates and Double.toString of that int adds ".0", so
                                // an altitude of 812.6 is shown as "812.0 m" after the label.
                                map.put("ALT", getString(R.string.txt_altitude) + ": " + Double.toString(altitude.intValue()) + " m");
                                // Raw meters are kept only for the distance sort; DIST is not
                                // bound to any row view.
                                map.put("DIST", Double.toString(meters));
                                // Truncated, not rounded: 123.4567 km gives intValue 123 and then
                                // "≅ 123.0 Km".
                                map.put("DIST_FMT", "\u2245 " + Double.toString(AUX_distancia.intValue()) + " Km");
                                // The bearing is truncated to whole degrees the same way, so 270.9
                                // shows as "270.0º".
                                map.put("ANG", Double.toString(AUX_angulo.intValue()) + "\u00BA");
                                municipios.add(map);
                            }
                        }

                        reader.close();

                        if (vOpcoes == 0) {
                            // Compares the parsed DIST values; a parse failure is logged and the
                            // two rows count as equal.
                            Comparator<HashMap<String, String>> comparaDistancia = new Comparator<HashMap<String, String>>() {
                                public int compare(HashMap<String, String> map1, HashMap<String, String> map2) {
                                    int x=0;
                                    try {
                                        Double x1 = Double.parseDouble(map1.get("DIST"));
                                        Double x2 = Double.parseDouble(map2.get("DIST"));
                                        x = Double.compare(x1, x2);
                                    } catch (Exception e) {
                                        Log.e("JIMI", "err009004.1-" + e.getMessage());
                                    }
                                    return x;
                                }
                            };

                            // Nearest place first.
                            Collections.sort(municipios, comparaDistancia);
                        }

                        return "OK";

                    } catch (IOException e) {
                        // IOException covers a missing or unreadable file; both failure paths
                        // return "ERRO", which onPostExecute does not inspect.
                        Log.i("JIMI", "Arquivo nao encontrado.");
                        return "ERRO";
                    } catch (Exception e) {
                        Log.e("JIMI", "err059004.1-" + e.getMessage());
                        return "ERRO";
                    }
                }

                protected void onPostExecute(String result) {
                    // The adapter is rebuilt whatever the result, so a failed load shows an empty
                    // or partial list.
                    progressDialog.dismiss();
                    setItensList();
                    super.onPostExecute(result);
                }

            }.execute();
        } catch (Exception e) {
            Log.e("JIMI", "err059004-" + e.getMessage());
        }
    }

    private void setItensList() {
        try {
            // A new adapter is built on every load, so it starts unfiltered even if the search box
            // still holds text.
            saCidades = new SimpleAdapter(this, municipios,
                    R.layout.activity_cidades_proximas_itens,
                    new String[]{"MUN_AUX", "MUN", "UF", "DIST_FMT", "ANG", "ALT"},
                    new int[]{R.id.itens_cidades_proximas_txtCidadeAux, R.id.itens_cidades_proximas_txtCidade,
                            R.id.itens_cidades_proximas_txtUF, R.id.itens_cidades_proximas_txtDist,
                            R.id.itens_cidades_proximas_txtAngulo, R.id.itens_cidades_proximas_txtAlt
                    }) {
                // After the superclass binds the six text fields, the row's timeline segments and
                // click handler are set up.
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    try {
                        final RelativeLayout lnlCidades = (RelativeLayout) view.findViewById(R.id.itens_cidades_proximas_lnlItens);
                        // The position goes into the tag so the click handler can find the row; it
                        // indexes the adapter's current, possibly filtered, data, which is also
                        // what getItem in showPopupMenu reads.
                        lnlCidades.setTag(Integer.valueOf(position));
                        View timeLine = view.findViewById(R.id.itens_localiza_vwTimeLine);
                        View timeLineIni = view.findViewById(R.id.itens_localiza_vwTimeLine_ini);
                        View timeLineFim = view.findViewById(R.id.itens_localiza_vwTimeLine_fim);

                        // Defaults are reset on every bind because recycled views may still carry
                        // the first-row or last-row settings.
                        timeLineIni.setVisibility(View.GONE);
                        timeLine.setVisibility(View.VISIBLE);
                        timeLineFim.setVisibility(View.GONE);

                        // The first row shows the start segment, the last row the end segment and
                        // the others the middle one; a one-row list takes only the first branch.
                        if (position == 0) {
                            // Primeiro registro
                            timeLineIni.setVisibility(View.VISIBLE);
                            timeLine.setVisibility(View.GONE);
                            timeLineFim.setVisibility(View.GONE);
                        } else {
                            // This compares against the size of the full municipios list, not the
                            // filtered count.
                            if (position == (municipios.size() - 1)) {
                                // ultimo registro
                                timeLineIni.setVisibility(View.GONE);
                                timeLine.setVisibility(View.GONE);
                                timeLineFim.setVisibility(View.VISIBLE);
                            }
                        }

                        // The listener is attached on each bind and captures this row's layout,
                        // whose tag carries the position.
                        lnlCidades.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                try {
                                    showPopupMenu(lnlCidades);
                                } catch (Exception e) {
                                    Log.e("JIMI", "err059005.2-" + e.getMessage());
                                }
                            }
                        });
                    } catch (Exception e) {
                        Log.e("JIMI", "err059005.1-" + e.getMessage());
                    }
                    return view;
                }
            };

            lstCidades.setAdapter(saCidades);
        } catch (Exception e) {
            Log.e("JIMI", "err059005-" + e.getMessage());
        }
    }

    /**
     * Returns the initial great-circle bearing from point 1 to point 2 in degrees, counted
     * counter-clockwise from north. Two points on the equator with the destination to the east
     * give y = sin(dLon) > 0 and x = 0, so atan2 gives 90, which stays 90 and then becomes 270.
     * Due north gives 0, which becomes 360, so results fall in (0, 360].
     */
    private double angleFromCoordinate(double lat1, double long1, double lat2, double long2) {
        double iAngRet = 0, dLon;
        try {
            dLon = Math.toRadians(long2 - long1);
            lat1 = Math.toRadians(lat1);
            lat2 = Math.toRadians(lat2);
            double y = Math.sin(dLon) * Math.cos(lat2);
            double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
            double brng = Math.atan2(y, x);

            brng = Math.toDegrees(brng);
            // Adding 360 before the modulo maps atan2's -180..180 range into 0..360, e.g. -90
            // becomes 270.
            brng = (brng + 360) % 360;
            // Reverses the direction of the count, so a clockwise 90 becomes 270.
            brng = 360 - brng;

            iAngRet = brng;
        } catch (Exception e) {
            Log.e("JIMI", "err059006-" + e.getMessage());
        }

        return iAngRet;
    }

    private void showPopupMenu(View v) {
        Integer position = (Integer) v.getTag();
        final HashMap<String, String> registro = (HashMap<String, String>) saCidades.getItem(position.intValue());

        final List<CharSequence> itens = new ArrayList<CharSequence> ();

        // The click handler matches the chosen text against these same resources rather than using
        // the indices noted here.
        itens.add(getString(R.string.txt_nav_coord)); //0
        itens.add(getString(R.string.txt_coord)); //1

        final CharSequence[] itensAux = itens.toArray(new CharSequence[itens.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(registro.get("MUN"));
        builder.setItems(itensAux, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                try {
                    if (itensAux[item].equals(getString(R.string.txt_nav_coord))) { //Navegacao
                        // Both coordinates must be non-empty. The google.navigation URI goes to
                        // whichever app handles it, and if none does, startActivity throws and the
                        // catch below only logs it.
                        if (registro.get("LAT").length() > 0
                                && registro.get("LNG").length() > 0) {
                            Intent navigation = new Intent(android.content.Intent.ACTION_VIEW,
                                    Uri.parse("google.navigation:q=" + registro.get("LAT") + "," + registro.get("LNG")));

                            startActivity(navigation);
                        }
                    } else if (itensAux[item].equals(getString(R.string.txt_coord))) {
                        if (registro.get("LAT").length() > 0
                                && registro.get("LNG").length() > 0) {
                            // The shared Globals position is filled with the current position only
                            // when both values are empty, so existing values are kept.
                            if (Globals.v_latitude.length() <= 0
                                    && Globals.v_longitude.length() <= 0) {
                                Globals.v_latitude = Double.toString(lat_atu);
                                Globals.v_longitude = Double.toString(lng_atu);
                            }

                            // The route screen gets the current position as origin, the row's
                            // coordinates as destination, and the altitude and bearing as the
                            // already formatted display text.
                            Intent routeViewer = new Intent(CidadesProximasActivity.this, MapaRotaActivity.class);
                            routeViewer.putExtra("lat_orig", Double.toString(lat_atu));
                            routeViewer.putExtra("lng_orig", Double.toString(lng_atu));
                            routeViewer.putExtra("lat_dest", registro.get("LAT"));
                            routeViewer.putExtra("lng_dest", registro.get("LNG"));
                            routeViewer.putExtra("altitude", registro.get("ALT"));
                            routeViewer.putExtra("angulo", registro.get("ANG"));
                            startActivity(routeViewer);
                        }
                    }
                } catch (Exception e) {
                    Log.e("JIMI", "err059007-" + e.getMessage());
                }
            }
        });
        AlertDialog alert = builder.create();

        if(itensAux.length > 0) {
            alert.show();
        }
    }

    /**
     * execute runs onPreExecute synchronously on the UI thread, which shows the dialog configured
     * above. The cancel listener added afterwards is in place before any user input, since that
     * input is handled on the same thread.
     */
    private void iniciaDownload(final String vUrl) {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.txt_download_mapa));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // A cancelable dialog lets the back key cancel it, which in turn cancels the task.
        mProgressDialog.setCancelable(true);
        // execute this when the downloader must be fired
        final DownloadTask downloadTask = new DownloadTask(CidadesProximasActivity.this);
        downloadTask.execute(vUrl);

        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // cancel(true) also interrupts the worker thread, and the read loop checks
                // isCancelled after each chunk.
                downloadTask.cancel(true);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_cidades, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Each tap reloads the file in the other order, distance (0) or file order (1). The flag
        // flips as soon as the load starts, not when it ends.
        if (id == R.id.action_cidades_ordenar) {
            try {
                if (ordDistancia) {
                    //Ordena por Cidade
                    carregaDados(1);
                    ordDistancia = false;
                } else {
                    carregaDados(0);
                    ordDistancia = true;
                }
            } catch (Exception e) {
                Log.e("JIMI", "err059008-" + e.getMessage());
                // False is returned only on an exception; otherwise the call falls through to the
                // superclass.
                return false;
            }
        }


        return super.onOptionsItemSelected(item);
    }

    // usually, subclasses of AsyncTask are declared inside the activity
// class.
// that way, you can easily modify the UI thread from here
    private class DownloadTask extends AsyncTask<String, Integer, String> {
        /**
         * The activity itself, used for the wake lock, string resources and toasts.
         */
        private Context context;
        /**
         * filename_zip is derived from the URL in doInBackground; filename_txt is the folder the
         * archive is unzipped into, which onPostExecute later checks.
         */
        private String filename_zip, filename_txt;

        public DownloadTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Both are cleared before the dialog shows and filled in doInBackground.
            filename_zip = "";
            filename_txt = "";

            mProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... sUrl) {
            // keep the CPU running while the file is downloaded
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running through the download and the unzip; the
            // outer finally releases it on every path, early returns included.
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            wl.acquire();
            // Set only after the last chunk is written, and it alone decides whether the unzip
            // runs.
            boolean baixado = false;
            try {
                InputStream input = null;
                OutputStream output = null;
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(sUrl[0]);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.connect();

                    String[] filename = sUrl[0].split("/");
                    // The local zip name comes from the last URL segment, for example
                    // ".../BR_Localidades.zip" gives "BR_Localidades.zip" inside the .telvovel
                    // folder.
                    filename_zip = Environment.getExternalStorageDirectory().getPath() + "/.telvovel/" + filename[(filename.length - 1)];

                    // expect HTTP 200 OK, so we don't mistakenly save error report
                    // instead of the file
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        // A non-200 response returns this text without saving anything, and
                        // onPostExecute shows it in the failure toast.
                        return "Server returned HTTP " + connection.getResponseCode()
                                + " " + connection.getResponseMessage();
                    }
                    // this will be useful to display download percentage
                    // might be -1: server did not report the length
                    int fileLength = connection.getContentLength();
                    // download the file
                    input = connection.getInputStream();
                    // Overwrites any existing file with the same name.
                    output = new FileOutputStream(filename_zip);

                    byte data[] = new byte[4096];
                    long total = 0;
                    int count;
                    while ((count = input.read(data)) != -1) {
                        // allow canceling with back button
                        if (isCancelled()) {
                            // Returning null here still runs both finally blocks, so the streams
                            // are closed; the partial file is not extracted.
                            return null;
                        }
                        // total is a long so total * 100 stays in range for files over about 21
                        // MB; 2048 of 8192 bytes publishes 25.
                        total += count;
                        // publishing the progress....
                        if (fileLength > 0)
                            // only if total length is known
                            publishProgress((int) (total * 100 / fileLength));
                        output.write(data, 0, count);
                    }
                    baixado = true;
                } catch (Exception e) {
                    // The exception text becomes the result shown in the toast, and baixado stays
                    // false, so nothing is unzipped.
                    return e.toString();
                } finally {
                    try {
                        if (output != null)
                            output.close();
                        if (input != null)
                            input.close();
                    } catch (IOException ignored) {
                    }

                    // The connection is closed only after both streams.
                    if (connection != null)
                        connection.disconnect();
                }
            } catch (Exception e) {
                Log.e("JIMI", "err059002-" + e.getMessage());
            } finally {
                wl.release();

                // the extraction runs only once the whole file was downloaded
                try {
                    // A failed, refused or cancelled download leaves the zip unextracted. Errors
                    // of the extraction are only logged.
                    filename_txt = Environment.getExternalStorageDirectory().getPath() + "/.telvovel/";
                    // Decompress receives the zip path and the target folder; the unzip runs only
                    // after a complete download, and its errors are only logged.
                    Decompress d = new Decompress(filename_zip, filename_txt);
                    if (baixado)
                        d.unzip();
                } catch(Exception e){
                    Log.e("JIMI","err059003-" + e.getMessage());
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // The first update switches the dialog from indeterminate to a 0..100 bar.
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setMax(100);
            mProgressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // Dismissed for any result; a cancelled task goes to AsyncTask's onCancelled instead
            // of this method.
            mProgressDialog.dismiss();

            if (result != null) {
                Toast.makeText(context,context.getString(R.string.txt_falha_download) + " " + result, Toast.LENGTH_LONG).show();
            } else {
                // filename_txt holds the folder path set in the finally block, so this tests that
                // the .telvovel folder exists, not the text file; when it does, the data is loaded
                // in distance order.
                if (filename_txt != null) {
                    File flArq = new File(filename_txt);
                    if (!flArq.exists()) {
                        Toast.makeText(context, context.getString(R.string.txt_falha_download) + " " + result, Toast.LENGTH_LONG).show();
                    } else {
                        carregaDados(0);
                    }
                }
            }
        }
    }
}
