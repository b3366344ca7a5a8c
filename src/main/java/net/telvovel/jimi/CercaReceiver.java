/*
 * Receives broadcasts whose extras carry tipo "BSRV", an acao and a JSON array, and updates points
 * through Geral on a background AsyncTask. For INSERT, each array entry becomes a point with a
 * distance, saved by Geral.inserirPonto. Points of type OS_SRV also raise a navigation
 * notification with id 11. For any other acao, each entry's LOS_OS names a point removed by
 * Geral.apagarPonto, and notification 11 is cancelled.
 */
package net.telvovel.jimi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class CercaReceiver extends BroadcastReceiver 
{
    @Override
    public void onReceive(final Context context, Intent intent) 
    {
    	
    	try{
        	
    		if(intent != null && intent.getExtras()!=null)
        	{
     
        	    Bundle recebe= intent.getExtras();
        	    // Only tipo "BSRV" is handled. If tipo is absent, the resulting null dereference
        	    // is caught by the outer catch and logged.
        	    if (recebe.getString("tipo").equals("BSRV")){
        	    
	        	    final String acao = recebe.getString("acao");
	        	    String sJSONArray = recebe.getString("json");
	        	    // The JSON is parsed on the receiving thread, so malformed input is logged
	        	    // before any task starts.
	        	    final JSONArray jsonArray = new JSONArray(sJSONArray);
	        	     
	        	    
	        	    
	        	    // Any acao other than INSERT is treated as a delete.
	        	    if (acao.equals("INSERT")){
	        	    	new AsyncTask<Void, Object, Void>() {
	        	    	@Override
	    		        protected void onPreExecute() {
	    		            super.onPreExecute();
	    		            
	    		        }
	    	    	
	    		        @Override
	    		        protected Void doInBackground(Void... params) {
	    		        	try{
						String LatitudeSRV = "";
						String LongitudeSRV = "";
						String EnderecoSRV = "";
						String Distancia = "";
						String Celular = "";
						String Contato = "";
						String LOS = "";
						String NomeCerca = "";
						String Tipo = "";
    						
						// getString throws if any of the six required keys is missing. That ends
						// the loop, so entries after the bad one are not processed.
						for (int i = 0; i < jsonArray.length(); i++){
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							LatitudeSRV = jsonObject.getString("LATITUDE_OS");
							LongitudeSRV = jsonObject.getString("LONGITUDE_OS");
							EnderecoSRV = jsonObject.getString("ENDERECO_OS");
							Distancia = jsonObject.getString("DIST_CERCA");
							Celular = jsonObject.getString("CEL_ALERTA");
							Contato = jsonObject.getString("CONTATO_ALERTA");
							
							if (jsonObject.isNull("LOS_OS")) {
								LOS = "";
							} else {
								LOS = jsonObject.getString("LOS_OS");
							}

							// The name defaults to "LOS:" plus the LOS value; for example, LOS_OS
							// 123 gives "LOS:123". The delete branch builds the same name, so it
							// finds points that were inserted without NOME_CERCA.
							NomeCerca = "LOS:" + LOS;
							if (jsonObject.has("NOME_CERCA")) {
								NomeCerca = jsonObject.getString("NOME_CERCA");
							}
							
							// TIPO_CERCA defaults to "OS_SRV", and only that type raises the
							// navigation notification.
							Tipo = "OS_SRV";
							if (jsonObject.has("TIPO_CERCA")) {
								Tipo = jsonObject.getString("TIPO_CERCA");
							}
							
							Geral.inserirPonto(context, Globals.v_IMEI, "", NomeCerca ,  "SERVIÇO - " + EnderecoSRV, LatitudeSRV, LongitudeSRV, Distancia, "S", Globals.v_IMEI, "N", Tipo, Celular, Contato, "", true);
							
							if (Tipo.equals("OS_SRV")){
								Geral.criarNotificacao(context, 11, "",  "DJIMI", "Navegando até a LOS: "+LOS, "Toque para cancelar", LOS);
							}
       					}
    		        	
    		        	}catch(Exception e){ Log.e("JIMI","err047001.1-"+e.getMessage());}
    		            return null;
    		        }
    	    		
					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
					}
        	    	}.execute();
	        	    }else{
	        	    	new AsyncTask<Void, Object, Void>() {
	        	    	@Override
	    		        protected void onPreExecute() {
	    		            super.onPreExecute();
	    		            
	    		        }
	    	    	
	    		        @Override
	    		        protected Void doInBackground(Void... params) {
	    		        	try{
	    						
							for (int i = 0; i < jsonArray.length(); i++){
								JSONObject jsonObject = jsonArray.getJSONObject(i);
								String os = jsonObject.getString("LOS_OS");
								Geral.apagarPonto(context, null,"", Globals.v_IMEI, "LOS:" + os, Globals.v_IMEI, true, false);
								// Notification id 11 is cancelled once for each entry; it is the
								// one id used on insert.
								Geral.cancelaNotification(context, 11);
      					}
						
    		        	
    		        	}catch(Exception e){ Log.e("JIMI","err047001.2-"+e.getMessage());}
    		            return null;
    		        }
    	    		
					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
					}
        	    	}.execute();
	        	    	
	        	    }
        	   }
            	
        	
        	}
		}catch(Exception e){ Log.e("JIMI","err047001-"+e.getMessage());}
    }
    
    
}
