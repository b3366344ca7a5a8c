/*
 * Receives a broadcast and, when the intent's data string contains this app's package name,
 * restarts ServiceJimi by stopping it and then starting it, and writes a log entry through Geral.
 * Any exception, including one from a null data string, is only logged.
 */
package net.telvovel.jimi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PackageReceiver extends BroadcastReceiver
{
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	try{
                //Check if the broadcast is for our application (remember multiple apps may hook into this action)
                if (intent.getDataString().contains(context.getPackageName())) { 
                	Intent i = new Intent (context, ServiceJimi.class);
                	context.stopService(i);
                	context.startService(i);
                	Geral.gravarArquivoLog(context, "SERVICO", "Service DJIMI foi reiniciado após instalação/atualização");
                }
        	}catch(Exception e){
        		Log.e("JIMI","err999000-"+e.getMessage());
        	}
        }
}
