/*
 * Lets the user pick a bonded Bluetooth printer whose name contains "P25", connect to it or
 * disconnect from it, print a test line and watch the received and printed counters. On creation
 * it registers a status broadcast receiver, switches Bluetooth on, fills the spinner from bonded
 * devices, and reuses or rebuilds the connector kept in Globals. The connector's listener updates
 * the dialogs and button of the latest screen through a static field. The connect button toggles
 * the connection, and the receiver applies disconnect requests and counter refreshes sent as
 * broadcasts. A background task asks a web service for the user's registration and shows it in the
 * info text.
 */
package net.telvovel.jimi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;

import net.telvovel.jimi.pockdata.PocketPos;
import net.telvovel.jimi.util.Printer;

public class ImpressaoP25Activity extends Activity {
    /** Each instance registers and unregisters its own receiver. */
    private StatusServiceReceiver statusReceiver;

    /**
     * The screen created last. The shared connector outlives the screen that built it, so its
     * listener reaches the dialogs and button of this screen through this field.
     */
    private static ImpressaoP25Activity atual;

    private Button mConnectBtn;
    private Button mTestBtn;

    /**
     * mRecTvw and mImpTvw show the received and printed totals, which are always read from
     * Globals.totRec and Globals.totImp rather than kept here.
     */
    private TextView mTvwInfo, mRecTvw,mImpTvw;
    /**
     * Shown and dismissed by the connector listener through atual, not by the code of this
     * instance directly.
     */
    private ProgressDialog mConnectingDlg;
    private ProgressDialog mProgressDlg;
    private Spinner mDeviceSp;

    /**
     * Holds only the bonded devices that passed the name filter in onCreate, in the same order as
     * the spinner entries, so the spinner's selected position indexes straight into this list in
     * connect.
     */
    private ArrayList<BluetoothDevice> mDeviceList = new ArrayList<BluetoothDevice>();
    private BluetoothAdapter mBluetoothAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_impressao);
        // Set before the connector is built or reused, so listener calls land on this screen even
        // when an earlier screen created the connector.
        atual = this;
        try {
            mTvwInfo = (TextView) findViewById(R.id.txt_info);
            mDeviceSp = (Spinner) findViewById(R.id.sp_device);
            mConnectBtn = (Button) findViewById(R.id.btn_connect);

            mTestBtn = (Button) findViewById(R.id.btn_test);
            mRecTvw = (TextView) findViewById(R.id.txt_recebidos);
            mImpTvw = (TextView) findViewById(R.id.txt_impressos);

            // Registered here and unregistered in onDestroy; broadcasts with this action carry the
            // disconnect and counter extras that StatusServiceReceiver reads.
            IntentFilter statusFilter = new IntentFilter("net.telvovel.JIMI.action.STATUS_PRINT");
            statusReceiver = new StatusServiceReceiver();
            ImpressaoP25Activity.this.registerReceiver(statusReceiver, statusFilter);
            mTvwInfo.setText(Globals.sUsuario);

            // Bluetooth
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            // Without an adapter only a toast is shown and no dialogs or connector are set up, but
            // the button listeners below are still attached.
            if (mBluetoothAdapter == null) {
                showUnsupported();
            } else {
                turnBluetoothOn();

                Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

                if (pairedDevices != null) {
                    if (pairedDevices.size() > 0) {
                        for (BluetoothDevice device : pairedDevices) {
                            // Only bonded devices whose name contains "P25" are offered; a device
                            // with a null name is skipped.
                            if (device.getName() != null && device.getName().trim().contains("P25")) {
                                mDeviceList.add(device);
                            }
                        }
                    }
                    // Called even when no P25 device matched, so the spinner gets an empty
                    // adapter.
                    updateDeviceList();
                }

            /*
		     * create progress dialog for bluetooth discovery
		     */
                mProgressDlg = new ProgressDialog(this);
                mProgressDlg.setMessage("Buscando Impressora...");
                mProgressDlg.setCancelable(false);
                // Cancelling stops any running discovery as well as closing the dialog.
                mProgressDlg.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancelar",
                        (dialog, which) -> {
                            dialog.dismiss();
                            mBluetoothAdapter.cancelDiscovery();
                        });

            /*
		     * create progress dialog for connect
		     */
                mConnectingDlg = new ProgressDialog(this);
                mConnectingDlg.setMessage("Conectando...");
                mConnectingDlg.setCancelable(false);

                // After a print error the shared connector is discarded and rebuilt below.
                if (Globals.printError) {
                    // A connected connector is disconnected before the reference is dropped, then
                    // the button is relabelled "Conectar".
                    if (Globals.mConnector != null && Globals.mConnector.isConnected()) Globals.mConnector.disconnect();
                    Globals.mConnector = null;
                    showDisconnected();
                }

                // The connector lives in Globals and outlives the activity; its listener reaches the
                // screen created last through atual.
                if (Globals.mConnector == null) {
                    Globals.mConnector = new P25Connector(new P25Connector.P25ConnectionListener() {
                        @Override
                        public void onStartConnecting() {
                            atual.mConnectingDlg.show();
                        }

                        @Override
                        public void onConnectionSuccess() {
                            atual.mConnectingDlg.dismiss();
                            atual.showConnected();
                        }

                        @Override
                        public void onConnectionFailed(String error) {
                            // A failed or cancelled attempt ends with an explicit disconnect; the
                            // button text is left as it was.
                            atual.mConnectingDlg.dismiss();
                            try {
                                Globals.mConnector.disconnect();
                            } catch (Exception ex) {
                                Log.e("JIMI", "err899001.1-" + ex.getMessage());
                            }
                        }

                        @Override
                        public void onConnectionCancelled() {
                            atual.mConnectingDlg.dismiss();
                            try {
                                Globals.mConnector.disconnect();
                            } catch (Exception ex) {
                                Log.e("JIMI", "err899001.2-" + ex.getMessage());
                            }
                        }

                        @Override
                        public void onDisconnected() {
                            atual.showDisconnected();
                        }
                    });
                } else {
                    // A connector kept from an earlier screen sets the initial state: if it is
                    // connected the counters and "Desconectar" are shown, otherwise "Conectar".
                    if (Globals.mConnector.isConnected()) {
                        mRecTvw.setText("RECEBIDOS: " + Integer.toString(Globals.totRec));
                        mImpTvw.setText("IMPRESSOS: " + Integer.toString(Globals.totImp));
                        showConnected();
                    } else showDisconnected();
                }
            }

            mConnectBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    connect();
                }
            });

            mTestBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // A test print is sent only while connected: Printer.printfont turns the text
                    // into printer bytes, PocketPos.FramePack wraps them, and Geral.sendDataPrint
                    // sends the frame.
                    if (Globals.mConnector != null && Globals.mConnector.isConnected()) {
                        byte[] bt = Printer.printfont("TESTE DE IMPRESSAO\n\n", (byte) 0x00, (byte) 0x31, (byte) 0x1a, (byte) 0x00);
                        byte[] newBuf = PocketPos.FramePack((byte) 68, bt, 0, bt.length);
                        Geral.sendDataPrint(ImpressaoP25Activity.this, newBuf, "");
                    } else showToast("Não conectado na impressora!");
                }
            });
            // Runs the account lookup in the background; its result replaces the user name put
            // into mTvwInfo above.
            new VerificaConta().execute("");
        }catch (Exception e){
            // Any exception during setup is only logged, so the steps after the failing one do not
            // run.
            Log.e("JIMI", "err899001-" + e.getMessage());
        }
    }

    /**
     * Waits up to 3 s for the adapter to report enabled, so the bonded devices can be listed; if
     * enabling fails or is refused, it gives up and the list stays empty.
     */
    public void turnBluetoothOn() {
        try {
            // When enable() returns false the wait is skipped; otherwise the loop checks at most
            // 30 times with 100 ms sleeps between checks.
            if (mBluetoothAdapter.enable())
                for (int i = 0; i < 30 && !mBluetoothAdapter.isEnabled(); i++)
                    Thread.sleep(100);
        }catch (Exception e){
            Log.e("JIMI", "err899001-" + e.getMessage());
        }
    }

    private void updateDeviceList() {
        try {
            // Entries are device names in mDeviceList order; the first is preselected, so connect
            // reads a valid position whenever the list is non-empty.
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                    this, R.layout.simple_spinner_item, getArray(mDeviceList));
            arrayAdapter
                    .setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
            mDeviceSp.setAdapter(arrayAdapter);
            mDeviceSp.setSelection(0);
        }catch (Exception e){
            Log.e("JIMI", "err899002-" + e.getMessage());
        }
    }

    /**
     * Returns one name per device in list order; a null list gives an empty array, and an
     * exception is logged and yields null.
     */
    private String[] getArray(ArrayList<BluetoothDevice> devices) {
        try {
            String[] strings = new String[]{};
            if (devices == null) {
                return strings;
            }
            strings = new String[devices.size()];

            for (int i = 0; i < strings.length; i++) {
                strings[i] = devices.get(i).getName();
            }

            return strings;
        }catch (Exception e){
            Log.e("JIMI", "err899003-" + e.getMessage());
            return null;
        }
    }

    private void connect() {
        try {
            // With no P25 device listed the click does nothing.
            if (mDeviceList == null || mDeviceList.size() == 0) {
                return;
            }

            BluetoothDevice device = mDeviceList.get(mDeviceSp
                    .getSelectedItemPosition());

            // An unbonded device is bonded first; if bonding throws, a toast is shown and the
            // method returns before connecting, otherwise connect runs as soon as the bond call
            // returns.
            if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                try {
                    createBond(device);
                } catch (Exception e) {
                    showToast("Erro ao parear dispositivo");
                    return;
                }
            }

            // The same button toggles the connection: it connects when idle, otherwise it
            // disconnects and relabels the button at once instead of waiting for onDisconnected.
            if (!Globals.mConnector.isConnected()) {
                Globals.mConnector.connect(device);
            } else {
                Globals.mConnector.disconnect();
                showDisconnected();
            }
        }catch (Exception e){
            Log.e("JIMI", "err899004-" + e.getMessage());
        }
    }

    /**
     * Calls BluetoothDevice.createBond through reflection; any failure is logged and rethrown so
     * connect can show its toast.
     */
    private void createBond(BluetoothDevice device) throws Exception {
        try {
            Class<?> class1 = Class.forName("android.bluetooth.BluetoothDevice");
            Method createBondMethod = class1.getMethod("createBond");
            createBondMethod.invoke(device);
        } catch (Exception e) {
            Log.e("JIMI", "err899005-" + e.getMessage());
            throw e;
        }
    }

    private void showUnsupported() {
        showToast("Bluetooth não é suportado neste dispositivo!");
    }

    /**
     * Uses the same counter text format as onCreate and the receiver.
     */
    private void showConnected() {
        mConnectBtn.setText("Desconectar");
        mRecTvw.setText("RECEBIDOS: " + Integer.toString(Globals.totRec));
        mImpTvw.setText("IMPRESSOS: " + Integer.toString(Globals.totImp));
    }

    private void showDisconnected() {
        mConnectBtn.setText("Conectar");
    }

    private void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG)
                .show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check and reset keep the receiver from being unregistered twice by the same
        // instance.
        if (statusReceiver != null) {
            unregisterReceiver(statusReceiver);
            statusReceiver = null;
        }
    }

    /**
     * Looks up the current user's printing registration and returns the reply split on '#', or
     * null after a timeout or an exception.
     */
    private class VerificaConta extends AsyncTask<String, Void, String[]> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String[] doInBackground(String... sUsu) {
            String[] sResp = null;
            try {
                // The form sends a fixed key together with the user name from Globals.sUsuario.
                RequestBody formBody = new FormEncodingBuilder()
                        .add("chave", "CHAVE_PLACEHOLDER")
                        .add("usu", Globals.sUsuario)
                        .build();
                String sRetorno = Geral.execPHP(ImpressaoP25Activity.this,
                        "https://www.servidor-app.example/servweb/android/djimi/",
                        "ver_usuario_print.php", formBody).toString();
                if (!sRetorno.equals("TIMEOUT")) {
                    // Example: "a#OK#b#c#d" splits into five fields, so the user and provider
                    // lines are shown; "a#NO" gives two fields and shows the not-found text.
                    sResp = sRetorno.split("\\#");
                }
            } catch (Exception e) {
                Log.e("JIMI", "err899008-" + e.getMessage());
                return null;
            }
            return sResp;
        }
        @Override
        protected void onPostExecute(String sResultado[]) {
            // A reply of a single field, such as "ERRO", changes nothing, as "TIMEOUT" does.
            if (sResultado != null && sResultado.length > 1) {
                // Expects a '#'-separated reply with "OK" at index 1 and the user and provider
                // fields at 2 to 4; a shorter reply counts as not found.
                if (sResultado.length > 4 && sResultado[1].equals("OK"))
                    mTvwInfo.setText("Usuário: " + sResultado[2] + "\n" +
                            "Prestador: " + sResultado[3] + " - " + sResultado[4]);
                else
                    mTvwInfo.setText("Não encontrado cadastro de :" +
                            "\n" + Globals.sUsuario);
            }
            super.onPostExecute(sResultado);
        }
    }

    /**
     * Runs on the main thread for each broadcast with the status action; both extras may be set in
     * one intent and are handled in order, disconnect first.
     */
    public class StatusServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getBooleanExtra("net.telvovel.JIMI.PRINT_DISCONNECT", false)){
                    Globals.mConnector.disconnect();
                    showDisconnected();
                }
                if (intent.getBooleanExtra("net.telvovel.JIMI.PRINT", false)) {
                    // Only redraws the counters from the totals already in Globals; the counts are
                    // not read from the intent.
                    mRecTvw.setText("RECEBIDOS: " + Integer.toString(Globals.totRec));
                    mImpTvw.setText("IMPRESSOS: " + Integer.toString(Globals.totImp));
                }
            } catch (Exception e) {
                Log.e("JIMI", "err899007-" + e.getMessage());
            }
        }
    }
}
