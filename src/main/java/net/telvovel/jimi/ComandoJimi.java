/*
 * Receives command broadcasts and dispatches on the "command" extra. GPS_PROVIDER sets
 * Globals.permiteRastreio from the "action" extra. SINC runs Geral's upload calls on a background
 * thread, then starts ServiceJimi if it is not running. CONNECT_PRINT and DISCONNECT_PRINT hand
 * the device address to a new P25Printer. SEND_PRINT writes Base64-decoded bytes through
 * Globals.mConnector and answers with a broadcast on the action named by "intent_resp". Unknown
 * commands fall through with no effect, and errors in the outer dispatch are only logged.
 */
package net.telvovel.jimi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

public class ComandoJimi  extends BroadcastReceiver {
	
	@Override
	public void onReceive(final Context context, Intent intent) {
		try
		{
			// Intents without extras are dropped before any key is read.
			if(intent == null || intent.getExtras() == null) return;
				
			Bundle extras = intent.getExtras();
			String comando = extras.getString("command");
			
			if(comando.equals("GPS_PROVIDER"))			
			{
				// Only the exact value "ENABLE" turns permiteRastreio on; any other action value
				// turns it off.
				if(extras.getString("action").equals("ENABLE"))
				{
					Globals.permiteRastreio = true;
				}
				else
				{
					Globals.permiteRastreio = false;				
				}			
			}
			else if(comando.equals("SINC"))
			{
				// The uploads run in doInBackground, off the main thread; onReceive returns while
				// the task is still running.
				new AsyncTask<Void, Object, String>() 
	            {			            
					@Override 
					protected void onPreExecute() 
					{
						super.onPreExecute();
					}
					
					@Override 
					protected String doInBackground(Void... arg0) 
					{					    
					    try
					    {
					    	// Coordinates are always sent, while messages and logs depend on
					    	// SettingsHelper flags. The order is coordinates, messages, then logs,
					    	// so an exception in an earlier step skips the later ones; it is
					    	// logged with code err054001.1.
					    	Geral.enviarCoordenadas(context);

							if(SettingsHelper.getMsgEnv(context)) {
								Geral.enviaMensagens(context);
							}
				
							if(SettingsHelper.getLogEnv(context)) {
								Geral.enviaLogs(context);
							}
					    }
				        catch (Exception e)
				        {
							Log.e("JIMI", "err054001.1-" + e.getMessage());
							Geral.gravarArquivoLog(context, "ERRO", "err054001.1-" + e.getMessage());
						}

				        return "";
					} 
					
					@Override 
		            protected void onPostExecute(final String response) 
					{
						// This runs after doInBackground even when the sync failed, because that
						// exception is caught there. The service is started and the start is
						// recorded only when Geral reports it as not running.
						if(!Geral.isMyServiceRunning(context))
						{
							 Intent myIntent = new Intent(context, ServiceJimi.class);
							 context.startService(myIntent);
							 
							 Geral.gravarArquivoLog(context, "SERVICO", "Service DJIMI foi iniciado por Broadcast");
						}
						
						super.onPostExecute(response);		            
					}
					
			    }.execute();
			}
			else if(comando.equals("CONNECT_PRINT"))
			{
				String device_addr = extras.getString("device_addr");
				String intent_resp = extras.getString("intent_resp");
				
				// The connection and any reply on intent_resp are left to P25Printer; this
				// receiver sends nothing for this command.
				new P25Printer(context, device_addr, intent_resp).connect();	
			}
			else if(comando.equals("DISCONNECT_PRINT"))
			{
				String device_addr = extras.getString("device_addr");
				String intent_resp = extras.getString("intent_resp");
				
				new P25Printer(context, device_addr, intent_resp).disconnect();	
			}
			else if(comando.equals("SEND_PRINT"))
			{
				// msg stays empty on success, so the OK reply carries an empty "msg" extra.
				String msg = "";
				String pagina = extras.getString("pagina");
				extras.getString("imei");
				String intent_resp = extras.getString("intent_resp");
				
				try
				{
					// If decoding or sendData throws, the catch below replies on the same
					// intent_resp action with status ERRO and the exception message instead.
					byte[] byteArray = Base64.decode(pagina, Base64.DEFAULT);
					Globals.mConnector.sendData(byteArray);

					Intent broadcast = new Intent();
					broadcast.setAction(intent_resp);
					broadcast.putExtra("status","OK");
					broadcast.putExtra("msg",msg);

					context.sendBroadcast(broadcast); 
				}
				catch(Exception e)
				{
					Intent broadcast = new Intent();
					broadcast.setAction(intent_resp);
					broadcast.putExtra("status","ERRO");
					broadcast.putExtra("msg",e.getMessage());

					context.sendBroadcast(broadcast); 
				}
			}
		}
		catch(Exception e)
		{
			Log.e("JIMI", "err054001-" + e.getMessage());
		}
	}	
};
