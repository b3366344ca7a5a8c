/*
 * Runs a Bluetooth printer link. The constructor switches the adapter on, picks the bonded device
 * whose address equals the given MAC, and makes sure one shared connector exists in Globals, with
 * a listener that reports each connection event. Results go out as broadcasts to the action passed
 * in, with "status" and "msg" extras, and an empty action turns all reporting off. connect() bonds
 * the device first if it is unbonded, then toggles the connector: it connects when idle and
 * disconnects when already connected. The connector is shared by the whole process, so every
 * instance uses it and may replace it.
 */
package net.telvovel.jimi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Set;

public class P25Printer {

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothDevice device = null;
    private Context context    ;
	private String intent_response = "";

    /**
     * If no bonded device matches mac, device stays null, and the exception connect() then meets
     * is caught and reported as ERRO.
     */
    public P25Printer(Context mycontext, final String mac, String intent_response_)
    {
		try {
			this.context = mycontext;
			this.intent_response = intent_response_;
			
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			turnBluetoothOn();
			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
			
			// If there are paired devices
			if (pairedDevices != null && pairedDevices.size() > 0)
			{
			   for (BluetoothDevice d : pairedDevices)
			   {
			       // The match is exact and case-sensitive on the address string. If several
			       // devices match, the last one in iteration order wins.
			       if (d.getAddress().equals(mac))
			           device = d;
			   }
			}
			
			// After a flagged print error, the old connector is disconnected and dropped so that
			// the block below builds a new one.
			if(Globals.printError){
				if (Globals.mConnector.isConnected())
					Globals.mConnector.disconnect();
				Globals.mConnector = null;
			}
			
			// A listener is attached only when a connector is built. An existing connector keeps
			// the listener, and so the response action and context, of the instance that created
			// it.
			if (Globals.mConnector == null)
					Globals.mConnector = new P25Connector(new P25Connector.P25ConnectionListener() {
	
					 @Override
					 public void onStartConnecting() {}
	
					 @Override
					 public void onConnectionSuccess() {
						 Log.i("JIMI", "Conectado impressora");
						 enviaResp("OK", "Conectado");
					 }
	
					 @Override
					 public void onConnectionFailed(String error) {
						 try {
							 Globals.mConnector.disconnect();
							 enviaResp("ERRO", "Conexão Falhou");
						 } catch (Exception e) {
							 Log.e("JIMI","err899001.1-"+e.getMessage());
						 }
					 }
	
					 @Override
					 public void onConnectionCancelled() {
						 try {
							 Globals.mConnector.disconnect();
							 enviaResp("ERRO", "Conexão Cancelada");
						 } catch (Exception e) {
							 Log.e("JIMI","err899001.2-"+e.getMessage());
						 }										
					 }
	
					 @Override
					 public void onDisconnected() {
						 enviaResp("OK", "Desconectado");
					 }
					});
		} catch (P25ConnectionException e) {
			enviaResp("ERRO", e.getMessage());
			e.printStackTrace();
		}
	}
    
    private void enviaResp(String status, String msg) {
    	// An empty action means no reply is wanted, so nothing is broadcast.
    	if (this.intent_response.length()>0){
			Intent intent = new Intent();
			intent.setAction(this.intent_response);
			intent.putExtra("status",status);
			intent.putExtra("msg",msg);			
			this.context.sendBroadcast(intent);
    	}
	}

	public void turnBluetoothOn() {
        try 
        {
        	// The constructor calls this, so construction does not return until the adapter
        	// reports that it is enabled.
        	mBluetoothAdapter.enable();
            // Wait until the adapter reports it is enabled
            while (!mBluetoothAdapter.isEnabled()) {
            }

		} catch (Exception e) {
            Log.e("JIMI","err899001-"+e.getMessage());
			enviaResp("ERRO", e.getMessage());
		}
    }


    public void connect(){
    	try{
   			// An unbonded device is bonded first. If bonding fails, the failure is reported and
   			// the method returns without touching the connector.
   			if(device.getBondState() == BluetoothDevice.BOND_NONE){//Tenta parear
				try {
					createBond(device);
				} catch (Exception e1) {
					enviaResp("ERRO", e1.getMessage());
					return;
				} 
			}
			
			// This acts as a toggle, so calling connect on a live link disconnects it.
			if (!Globals.mConnector.isConnected()){
				Globals.mConnector.connect(device);
			}else{
				Globals.mConnector.disconnect();
			}
    	} catch(Exception e){
    		enviaResp("ERRO", e.getMessage());
    		Log.e("JIMI","err899004-"+e.getMessage());
    		return;
    	}    					
    }

    public void disconnect(){
    	try{
			// When the link is not connected, nothing happens and no broadcast is sent.
			if (Globals.mConnector.isConnected()){
				Globals.mConnector.disconnect();
			}
    	} catch(Exception e){
    		enviaResp("ERRO", e.getMessage());
    		Log.e("JIMI","err899004-"+e.getMessage());
    		return;
    	}    					
    }
	
  	private void createBond(BluetoothDevice btDevice)
  	        throws Exception
  	{
  	        try {
  	            // createBond is called through reflection. Any failure is broadcast, logged and
  	            // rethrown, which makes connect stop before it reaches the connector.
  	            Class class1 = Class.forName("android.bluetooth.BluetoothDevice");
  	            Method method = class1.getMethod("createBond");
  	            method.invoke(btDevice);
  	        } catch (Exception e) {
  	            enviaResp("ERRO", e.getMessage());
  	            Log.e("JIMI","err899005-"+e.getMessage());
  	            throw e;
  	        }
  	}	
	
}
