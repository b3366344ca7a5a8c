/*
 * Shows the device's location in three groups and opens a map for any of them. The first group
 * comes from this activity's own GPS listener. The second comes from latitude/longitude strings
 * held in Globals. The third comes from the network coordinates in Globals. onCreate binds the
 * views and fills the network group once. onResume registers a MyLocationInfoGPS listener and
 * onPause removes it. Each fix then refreshes all three groups, the speed in the unit chosen in
 * preferences, and the last-update time. Each of the three buttons passes its group's displayed
 * latitude and longitude to MapaAnexoActivity.
 */
package net.telvovel.jimi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;

public class InfoGpsActivity extends AppCompatActivity{
    /**
     * Both are created in onResume and used again in onPause. A new listener instance is made on
     * every resume, and removeUpdates must get that same instance or updates keep arriving after
     * the screen is hidden.
     */
    private LocationManager mlocManager;
    private LocationListener mlocListener;
    /**
     * First group, written only from the fixes this screen receives itself.
     */
    private TextView txtLat, txtLon, txtVeloc, txtAlti, txtSat;
    /**
     * Second group, copied from Globals.v_latitude and Globals.v_longitude on each fix.
     */
    private TextView txtLat2, txtLon2;
    /**
     * Third group and the last-update label: the network coordinates and the Globals GPS
     * timestamp.
     */
    private TextView txtLat3 = null, txtLon3 = null, txtUltAtu = null;
    private TextView txtVeloc2 = null, txtAlti2 = null, txtSat2 = null;

    /**
     * Speed unit key read from the lst_medida preference. It is "M", "KM" or "MI", and falls back
     * to "M" when the preference is unset.
     */
    private String medida = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_info_gps);
            Geral.gravarArquivoLog(this, "TELA", "Entrou na tela de informações do GPS");
            // There are three buttons, one per coordinate group, and each opens the map for its
            // own group.
            Button btnOk = (Button) findViewById(R.id.info_gps_btnOk);
            Button btnOk2 = (Button) findViewById(R.id.info_gps_btnOk2);
            Button btnOk3 = (Button) findViewById(R.id.info_gps_btnOk3);
            txtLat = (TextView) findViewById(R.id.info_gps_tvwLat);
            txtLon = (TextView) findViewById(R.id.info_gps_tvwLong);
            txtVeloc = (TextView) findViewById(R.id.info_gps_tvwVeloc);
            txtAlti = (TextView) findViewById(R.id.info_gps_tvwAlt);
            txtSat = (TextView) findViewById(R.id.info_gps_tvwSat);
            txtSat2 = (TextView) findViewById(R.id.info_gps_tvwSat2);


            txtLat2 = (TextView) findViewById(R.id.info_gps_tvwLat2);
            txtLon2 = (TextView) findViewById(R.id.info_gps_tvwLong2);
            txtVeloc2 = (TextView) findViewById(R.id.info_gps_tvwVeloc2);
            txtAlti2 = (TextView) findViewById(R.id.info_gps_tvwAlt2);

            txtLat3 = (TextView) findViewById(R.id.info_gps_tvwLat3);
            txtLon3 = (TextView) findViewById(R.id.info_gps_tvwLong3);

            txtUltAtu = (TextView) findViewById(R.id.info_gps_tvwUltAtu);

            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Both fields must hold text. Before the first fix they are empty, so the
                        // toast is shown instead of opening the map. The coordinates travel as the
                        // displayed strings, with SEL set to "N".
                        if (txtLat.getText().toString().length() > 0 && txtLon.getText().toString().length() > 0) {
                            Intent it = new Intent(InfoGpsActivity.this, MapaAnexoActivity.class);
                            it.putExtra("LAT", txtLat.getText().toString());
                            it.putExtra("LON", txtLon.getText().toString());
                            it.putExtra("SEL", "N");
                            startActivity(it);
                        } else {
                            Toast.makeText(getApplicationContext(), InfoGpsActivity.this.getString(R.string.txt_msg_info_coord), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Log.e("JIMI", "err018001.1-" + e.getMessage());
                    }
                }
            });

            btnOk2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Same check for the Globals group, which is only filled once a fix
                        // arrives.
                        if (txtLat2.getText().toString().length() > 0 && txtLon2.getText().toString().length() > 0) {
                            Intent it = new Intent(InfoGpsActivity.this, MapaAnexoActivity.class);
                            it.putExtra("LAT", txtLat2.getText().toString());
                            it.putExtra("LON", txtLon2.getText().toString());
                            it.putExtra("SEL", "N");
                            startActivity(it);
                        } else {
                            Toast.makeText(getApplicationContext(), InfoGpsActivity.this.getString(R.string.txt_msg_info_coord), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Log.e("JIMI", "err018001.2-" + e.getMessage());
                    }
                }
            });

            btnOk3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Same check for the network group. buscaCoordNet fills it in onCreate, so
                        // it can be non-empty before any GPS fix.
                        if (txtLat3.getText().toString().length() > 0 && txtLon3.getText().toString().length() > 0) {
                            Intent it = new Intent(InfoGpsActivity.this, MapaAnexoActivity.class);
                            it.putExtra("LAT", txtLat3.getText().toString());
                            it.putExtra("LON", txtLon3.getText().toString());
                            it.putExtra("SEL", "N");
                            startActivity(it);
                        } else {
                            Toast.makeText(getApplicationContext(), InfoGpsActivity.this.getString(R.string.txt_msg_info_coord), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Log.e("JIMI", "err018001.3-" + e.getMessage());
                    }
                }
            });
            // Fills the network fields at once so they show values before the first GPS fix.
            buscaCoordNet();
        } catch (Exception e) {
            Log.e("JIMI", "err018001-" + e.getMessage());
        }
    }

    /**
     * Copies the network latitude and longitude strings, plus the Globals altitude and precision,
     * into their fields. It is called from onCreate and again at the start of each fix, so these
     * fields refresh only as often as GPS fixes arrive.
     */
    private void buscaCoordNet(){
        try{
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            medida = prefs.getString("lst_medida", "M");

            // The fraction settings force exactly two decimals: 3.5 shows as 3.50 and 2.468 as
            // 2.47. The decimal separator follows the device locale.
            DecimalFormat format = new DecimalFormat("#.##");
            format.setMinimumFractionDigits(2);
            format.setMaximumFractionDigits(2);

            txtLat3.setText(Globals.v_latitude_net);
            txtLon3.setText(Globals.v_longitude_net);
            txtAlti2.setText(format.format(Globals.v_alti));
            txtSat2.setText(format.format(Globals.v_precisao));
        } catch (Exception e) {
            Log.e("JIMI", "err018001.4-" + e.getMessage());
        }
    }
    /* Request GPS updates when the activity is resumed */
    @Override
    protected void onResume() {
        super.onResume();
        mlocManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        mlocListener = new MyLocationInfoGPS();
        // A minimum time and distance of 0 ask for every GPS fix as soon as it arrives.
        // Registering from the main thread means callbacks also run on the main thread, so the
        // listener can touch views directly.
        mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mlocListener);
    }

    /* Remove the locationlistener updates when Activity is paused */
    @Override
    protected void onPause() {
        super.onPause();
        // The lifecycle always runs onResume before onPause, so both fields are set here. Removing
        // the listener stops GPS use while the screen is not visible.
        mlocManager.removeUpdates(mlocListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_info_gps, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Help opens AjudaActivity with the document name status_gps.php.
        if (id == R.id.action_info_gps_ajuda) {
            try {
                Intent it = new Intent(this, AjudaActivity.class);
                it.putExtra("doc", "status_gps.php");
                startActivity(it);
                return true;
            }
            catch(Exception e) {
                Log.e("JIMI", "err018001.3-"+e.getMessage());
                return false;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /* Class My Location Listener */
    class MyLocationInfoGPS implements LocationListener {
        @Override
        public void onLocationChanged(Location loc){
            try{
                // Refreshes the network fields first, then overwrites the remaining fields from
                // this fix and from Globals.
                buscaCoordNet();

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(InfoGpsActivity.this);
                medida = prefs.getString("lst_medida", "M");

                DecimalFormat format = new DecimalFormat("#.##");
                format.setMinimumFractionDigits(2);
                format.setMaximumFractionDigits(2);
                // Latitude and longitude use Double.toString at full precision, unlike the
                // two-decimal fields. These strings are what the first button sends to the map.
                txtLat.setText( Double.toString(loc.getLatitude()) );
                txtLon.setText( Double.toString(loc.getLongitude()) );
                // Location accuracy radius in meters, shown in the first group's satellite field.
                txtSat.setText(format.format(loc.getAccuracy()));



                txtLat2.setText(Globals.v_latitude);
                txtLon2.setText(Globals.v_longitude);

                // In Android's DateFormat, kk is the hour of day from 1 to 24.
                txtUltAtu.setText(DateFormat.format("dd/MM/yyyy kk:mm:ss", Globals.v_data_gps));

                // Both speeds are in m/s and are scaled for the chosen unit. For example, 10 m/s
                // shows as 10.00 m/s, 36.00 Km/h or 22.37 Mph. Any other unit value leaves both
                // speed fields unchanged.
                if (medida.equals("M")) {
                    txtVeloc.setText( format.format(loc.getSpeed()) + " m/s" );
                    txtVeloc2.setText( format.format(Globals.v_veloc) + " m/s" );
                } else if (medida.equals("KM")) {
                    // Multiplying by 3.6 converts m/s to km/h: 3600 seconds per hour divided by
                    // 1000 meters per km.
                    txtVeloc.setText( format.format(loc.getSpeed() * 3.60d) + " Km/h" );
                    txtVeloc2.setText( format.format(Globals.v_veloc * 3.60d) + " Km/h" );
                } else if (medida.equals("MI")) {
                    txtVeloc.setText( format.format(loc.getSpeed() * 2.23693629d) + " Mph" );
                    txtVeloc2.setText(format.format(Globals.v_veloc * 2.23693629d) + " Mph");
                }
                // Altitude in meters from the fix; Location reports 0.0 when the fix carries no
                // altitude.
                txtAlti.setText( format.format(loc.getAltitude()) );
                txtAlti2.setText( format.format(Globals.v_alti) );
                txtSat2.setText( format.format(Globals.v_precisao) );
            }catch(Exception e){
                Log.e("JIMI", "err018002-"+e.getMessage());
            };
        }

        /**
         * Provider on/off and status changes are ignored, so the fields keep their last values.
         */
        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }


}
