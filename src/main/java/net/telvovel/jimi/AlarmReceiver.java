/*
 * Broadcast receiver that, when fired and the device has an internet connection, runs
 * Geral.enviarEventos on a background AsyncTask, off the main thread. Without a connection it does
 * nothing.
 */
package net.telvovel.jimi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver 
{
    @Override
    public void onReceive(final Context context, Intent intent) 
    {
    	try{
    		if (Geral.internetConnection(context)) {
    		     // onReceive returns right after execute, so the sending continues after the
    		     // receiver call has ended.
    		     new AsyncTask<Void, Object, Void>() {

		        @Override
		        protected void onPreExecute() {
		            super.onPreExecute();
		            
		        }

		        @Override
		        protected Void doInBackground(Void... params) {
		        	try{
		        		Geral.enviarEventos(context);
		        	
		        	}catch(Exception e){ Log.e("JIMI","err069001.1-"+e.getMessage());}
		            return null;
		        }

		        @Override
		        protected void onPostExecute(Void result) {
		        	super.onPostExecute(result);
		        }
		    	
		    }.execute();
    		}
    	}catch(Exception e){ Log.e("JIMI","err069001-"+e.getMessage());}
    }
    
    
}
